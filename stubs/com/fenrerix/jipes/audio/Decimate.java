/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: lowers the sample rate of a mono signal by a factor, averaging each block of
 * factor samples (continuous across buffers).
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

public class Decimate<T extends AudioBuffer> extends AbstractSignalProcessor<T, T> {

    private final int factor;
    private float sum;
    private int count;

    public Decimate(final int factor) {
        this.factor = factor;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T processNext(final T buffer) {
        final float[] data = buffer.getData();
        final float[] out = new float[(count + data.length) / factor];
        // the first output sample of this buffer starts (count) samples before it
        final int frameNumber = (buffer.getFrameNumber() - count) / factor;
        int o = 0;
        for (final float v : data) {
            sum += v;
            if (++count == factor) {
                out[o++] = sum / factor;
                sum = 0;
                count = 0;
            }
        }
        if (out.length == 0) return null;
        return (T) new RealAudioBuffer(frameNumber, out,
                Mono.withSampleRate(buffer.getAudioFormat(), buffer.getAudioFormat().getSampleRate() / factor));
    }

    @Override
    public void reset() {
        super.reset();
        sum = 0;
        count = 0;
    }
}
