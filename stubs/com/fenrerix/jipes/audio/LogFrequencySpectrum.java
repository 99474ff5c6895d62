/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a spectrum with logarithmically spaced bins (constant Q), such as pitch or
 * chroma bins.
 */
package com.fenrerix.jipes.audio;

import javax.sound.sampled.AudioFormat;

public class LogFrequencySpectrum extends AbstractAudioBuffer implements AudioSpectrum {

    private final float q;
    private final float[] frequencies;

    public LogFrequencySpectrum(final int frameNumber, final float[] real, final float[] imaginary, final AudioFormat audioFormat,
                                final float q, final float[] frequencies) {
        super(frameNumber, real, orZeros(imaginary, real), audioFormat);
        this.q = q;
        this.frequencies = frequencies;
    }

    public LogFrequencySpectrum(final LogFrequencySpectrum other) {
        this(other.frameNumber, other.realData.clone(), other.imaginaryData.clone(), other.audioFormat, other.q, other.frequencies);
    }

    public float getQ() {
        return q;
    }

    /** @return bins per semitone, from Q = 1/(2^(1/binsPerOctave) - 1) */
    public float getBinsPerSemitone() {
        return (float) (1.0 / (12.0 * Math.log(1.0 + 1.0 / q) / Math.log(2)));
    }

    /**
     * @param phase fraction of a semitone, -0.5 to 0.5
     * @return a copy whose bins are shifted by phase semitones: new[i] = old[i + phase*binsPerSemitone],
     * interpolated linearly
     */
    public LogFrequencySpectrum derive(final float phase) {
        final float shift = phase * getBinsPerSemitone();
        return new LogFrequencySpectrum(frameNumber, shift(realData, shift), shift(imaginaryData, shift), audioFormat, q, frequencies);
    }

    private static float[] shift(final float[] data, final float shift) {
        final float[] out = new float[data.length];
        for (int i = 0; i < out.length; i++) {
            final float position = i + shift;
            final int low = (int) Math.floor(position);
            final float weight = position - low;
            final float a = low >= 0 && low < data.length ? data[low] : 0;
            final float b = low + 1 >= 0 && low + 1 < data.length ? data[low + 1] : 0;
            out[i] = a * (1 - weight) + b * weight;
        }
        return out;
    }

    @Override
    public float[] getFrequencies() {
        return frequencies;
    }

    @Override
    public float getFrequency(final int bin) {
        return frequencies[bin];
    }

    @Override
    public int getBin(final float frequency) {
        int best = 0;
        for (int i = 1; i < frequencies.length; i++) {
            if (Math.abs(frequencies[i] - frequency) < Math.abs(frequencies[best] - frequency)) best = i;
        }
        return best;
    }

    @Override
    public LogFrequencySpectrum derive(final float[] real, final float[] imaginary) {
        return new LogFrequencySpectrum(frameNumber, real, imaginary, audioFormat, q, frequencies);
    }

    @Override
    public LogFrequencySpectrum clone() throws CloneNotSupportedException {
        return (LogFrequencySpectrum) super.clone();
    }
}
