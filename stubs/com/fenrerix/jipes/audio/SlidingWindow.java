/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: cuts a mono signal into windows of windowLength samples, one every hopSize
 * samples. One input may give several windows. At the end of the stream the samples that no
 * window has started at yet give one last, zero-padded window.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import javax.sound.sampled.AudioFormat;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class SlidingWindow<T extends AudioBuffer> extends AbstractSignalProcessor<T, T> {

    private final int windowLength;
    private final int hopSize;
    private final Queue<T> windows = new ArrayDeque<T>();
    private float[] samples;
    private int size;
    /** frame number of samples[0] */
    private int firstFrame = -1;
    private AudioFormat format;
    private boolean flushed;

    public SlidingWindow(final int windowLength, final int hopSize) {
        this.windowLength = windowLength;
        this.hopSize = hopSize;
        this.samples = new float[windowLength * 2];
    }

    /** Adds the samples and returns the first complete window, queuing the others. */
    @Override
    protected T processNext(final T buffer) {
        final float[] data = buffer.getData();
        if (firstFrame < 0) firstFrame = buffer.getFrameNumber();
        format = buffer.getAudioFormat();
        if (size + data.length > samples.length) samples = Arrays.copyOf(samples, Math.max(samples.length * 2, size + data.length));
        System.arraycopy(data, 0, samples, size, data.length);
        size += data.length;
        while (size >= windowLength) windows.add(cut());
        return windows.poll();
    }

    @SuppressWarnings("unchecked")
    private T cut() {
        final float[] window = Arrays.copyOf(samples, windowLength);
        final T out = (T) new RealAudioBuffer(firstFrame, window, format);
        final int hop = Math.min(hopSize, size);
        System.arraycopy(samples, hop, samples, 0, size - hop);
        size -= hop;
        firstFrame += hop;
        return out;
    }

    @Override
    public void process(final T buffer) throws IOException {
        T window = processNext(buffer);
        while (window != null) {
            lastOut = window;
            signalProcessorSupport.process(window);
            window = windows.poll();
        }
    }

    @Override
    public void flush() throws IOException {
        final T last = lastWindow();
        if (last != null) {
            lastOut = last;
            signalProcessorSupport.process(last);
        }
        super.flush();
    }

    /** @return a zero-padded window for the samples no window has started at yet, once */
    private T lastWindow() {
        if (flushed || size == 0 || (lastOut != null && size <= windowLength - hopSize)) return null;
        flushed = true;
        return cut();
    }

    @Override
    public T read() throws IOException {
        T window = windows.poll();
        while (window == null) {
            final T buffer = getConnectedSource().read();
            if (buffer == null) return lastOut = lastWindow();
            window = processNext(buffer);
        }
        return lastOut = window;
    }

    @Override
    public void reset() {
        super.reset();
        windows.clear();
        size = 0;
        firstFrame = -1;
        flushed = false;
    }
}
