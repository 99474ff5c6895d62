/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: keeps every factor-th sample of a mono signal, in phase across buffers.
 * Filter out what lies above the new Nyquist frequency first.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

public class Downsample extends AbstractSignalProcessor<AudioBuffer, AudioBuffer> {

    private final int factor;

    public Downsample(final int factor) {
        this.factor = factor;
    }

    @Override
    protected AudioBuffer processNext(final AudioBuffer buffer) {
        final float[] data = buffer.getData();
        final int frameNumber = buffer.getFrameNumber();
        // first index whose absolute frame number is a multiple of factor
        final int first = Math.floorMod(-frameNumber, factor);
        final int length = first >= data.length ? 0 : (data.length - first + factor - 1) / factor;
        if (length == 0) return null;
        final float[] out = new float[length];
        for (int i = 0; i < length; i++) out[i] = data[first + i * factor];
        return new RealAudioBuffer((frameNumber + first) / factor, out,
                Mono.withSampleRate(buffer.getAudioFormat(), buffer.getAudioFormat().getSampleRate() / factor));
    }
}
