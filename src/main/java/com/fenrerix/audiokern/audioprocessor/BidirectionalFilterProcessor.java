package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.filter.Filter;
import com.fenrerix.audiokern.math.Floats;
import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.RealAudioBuffer;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Filters each frame forward and then backward with padding on both sides, then overlap-adds the
 * padded ends of neighbouring frames. Output lags input by one frame, so the last frame is only
 * emitted at end of input or on flush.
 */
public class BidirectionalFilterProcessor extends AbstractSignalProcessor<AudioBuffer, AudioBuffer> {

    private int frameLength;
    private int padding;
    private Filter filter;
    private float[] previousOverlap;
    private float[] overlap;
    private int paddingLength;
    private AudioFormat audioFormat;

    /**
     * Returns the filter.
     *
     * @return filter
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Sets the filter. There is no reset here, because of the flush-method the filter needs to keep
     * the state. The {@link #reset()} method will reset the filter as well, however.
     *
     * @param filter new filter
     */
    public void setFilter(final Filter filter) {
        this.filter = filter;
    }

    /**
     * Returns number of samples that is pre- and appended to the input buffers.
     * A value of 0 or less (the default) means that the length of the input
     * buffer is used.
     *
     * @return padding
     */
    public int getPadding() {
        return this.padding;
    }

    /**
     * Set number of samples that is pre- and appended to the input buffers.
     * A value of 0 or less (the default) means that the length of the input
     * buffer is used.
     *
     * @param padding new padding
     */
    public void setPadding(final int padding) {
        this.padding = padding;
    }

    @Override
    public void reset() {
        super.reset();
        if (filter != null) filter.reset();
        // A new stream starts without the frames held back from the last one.
        overlap = null;
        previousOverlap = null;
    }

    @Override
    protected AudioBuffer processNext(final AudioBuffer input) throws IOException {
        // Unused because read and process are overridden: each output also needs the following
        // filtered frame.
        throw new RuntimeException("This method in not implemented");
    }

    @Override
    public AudioBuffer read() throws IOException {
        final AudioBuffer in = getConnectedSource().read();
        final float[] inputFloats;
        if (in != null) {
            initFrame(in);
            inputFloats = filterForwardBackward(in);
            // The first frame only primes the buffer; nothing can be emitted until its successor
            // has been filtered.
            if (overlap == null) {
                overlap = inputFloats;
                // we need to read once more to be able to overlap-add
                return read();
            }
        } else {
            // end of audio
            if (overlap == null) return null;
            // At end of input, zeros take the place of the next frame, so the last buffered frame
            // gets no trailing contribution.
            inputFloats = new float[overlap.length];
        }
        final float[] outputFloats = overlapAdd(inputFloats);
        // Shift only after overlapAdd, which reads both the current overlap and previousOverlap.
        previousOverlap = overlap;
        if (in != null) overlap = inputFloats;
        else overlap = null;
        return new RealAudioBuffer(in != null ? in.getFrameNumber() : -1, outputFloats, audioFormat);
    }

    @Override
    public void process(final AudioBuffer input) throws IOException {
        initFrame(input);
        final float[] inputFloats = filterForwardBackward(input);
        if (overlap == null) {
            overlap = inputFloats;
            return;
        }
        final float[] outputFloats = overlapAdd(inputFloats);
        previousOverlap = overlap;
        overlap = inputFloats;
        this.lastOut = new RealAudioBuffer(input.getFrameNumber(), outputFloats, audioFormat);
        signalProcessorSupport.process(lastOut);
    }

    @Override
    public void flush() throws IOException {
        if (overlap != null) {
            // Emits the frame still held back, with zeros as its successor; clearing overlap keeps
            // a second flush from emitting it again.
            final float[] outputFloats = overlapAdd(new float[overlap.length]);
            overlap = null;
            this.lastOut = new RealAudioBuffer(-1, outputFloats, audioFormat);
            signalProcessorSupport.process(lastOut);
        }
        // what follows is flushed after it got the last frame
        super.flush();
    }

    private float[] filterForwardBackward(final AudioBuffer input) {
        final float[] inputFloats = input.getData();
        // Each pass starts from a cleared filter, so frames share no filter state; their padded
        // ends are joined by overlapAdd instead.
        filter.reset();
        final float[] forward = filter.filter(inputFloats, 0, inputFloats.length+paddingLength);
        // Filtering the reversed signal and reversing it back cancels the phase shift of the
        // forward pass.
        final float[] reversedForward = Floats.reverse(forward);
        filter.reset();
        final float[] backward = filter.filter(reversedForward, 0, reversedForward.length+paddingLength);
        final float[] reversedBackward = Floats.reverse(backward);
        return reversedBackward;
    }

    private void initFrame(final AudioBuffer frame) {
        this.audioFormat = frame.getAudioFormat();
        this.frameLength = frame.getData().length;
        // With padding 0 or less, each side is padded by the full frame length.
        if (padding <= 0) this.paddingLength = frameLength;
        else this.paddingLength = padding;
    }

    /**
     * Combines overlap with frame.
     * @param frame next filtered frame, whose start is added to the end of the result
     * @return overlap-added frame of the current frame length
     */
    private float[] overlapAdd(final float[] frame) {
        // A filtered frame is read as a head, a body and a tail. With frameLength 4 and
        // paddingLength 2, the body is overlap[2..5], the last 2 samples of previousOverlap are
        // added at 0..1, and frame[0..1] is added at 2..3. paddingLength must not exceed
        // frameLength, or the tail index goes negative.
        final float[] overlapAdded = new float[frameLength];
        System.arraycopy(overlap, paddingLength, overlapAdded, 0, overlapAdded.length);
        if (previousOverlap != null) {
            for(int i=0; i<paddingLength; i++) {
                overlapAdded[i] += previousOverlap[previousOverlap.length-paddingLength+i];
            }
        }
        for(int i=0; i<paddingLength; i++) {
            overlapAdded[overlapAdded.length-paddingLength+i] += frame[i];
        }
        return overlapAdded;
    }
}
