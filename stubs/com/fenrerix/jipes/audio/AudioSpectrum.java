/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: an audio buffer in the frequency domain.
 */
package com.fenrerix.jipes.audio;

public interface AudioSpectrum extends AudioBuffer {

    float[] getFrequencies();

    float getFrequency(int bin);

    int getBin(float frequency);

    @Override
    AudioSpectrum derive(float[] real, float[] imaginary);
}
