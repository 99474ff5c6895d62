/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: the output of an FFT of N samples; bins 0 to N/2-1 lie i*sampleRate/N apart.
 */
package com.fenrerix.jipes.audio;

import javax.sound.sampled.AudioFormat;

public class LinearFrequencySpectrum extends AbstractAudioBuffer implements AudioSpectrum {

    public LinearFrequencySpectrum(final int frameNumber, final float[] real, final float[] imaginary, final AudioFormat audioFormat) {
        super(frameNumber, real, orZeros(imaginary, real), audioFormat);
    }

    @Override
    int getNumberOfValues() {
        return realData.length / 2;
    }

    /** @return Hz per bin */
    public float getBandwidth() {
        return audioFormat.getSampleRate() / realData.length;
    }

    @Override
    public float[] getFrequencies() {
        final float[] frequencies = new float[getNumberOfValues()];
        for (int i = 0; i < frequencies.length; i++) frequencies[i] = getFrequency(i);
        return frequencies;
    }

    @Override
    public float getFrequency(final int bin) {
        return bin * getBandwidth();
    }

    @Override
    public int getBin(final float frequency) {
        return (int) (frequency / getBandwidth());
    }

    @Override
    public LinearFrequencySpectrum derive(final float[] real, final float[] imaginary) {
        return new LinearFrequencySpectrum(frameNumber, real, imaginary, audioFormat);
    }

    @Override
    public LinearFrequencySpectrum clone() throws CloneNotSupportedException {
        return (LinearFrequencySpectrum) super.clone();
    }
}
