/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a spectrum summed into bands between given boundaries.
 */
package com.fenrerix.jipes.audio;

import javax.sound.sampled.AudioFormat;

public class MultiBandSpectrum extends AbstractAudioBuffer implements AudioSpectrum {

    private final float[] frequencies;
    private final float[] bandBoundaries;

    public MultiBandSpectrum(final int frameNumber, final float[] real, final float[] frequencies, final AudioFormat audioFormat,
                             final float[] bandBoundaries) {
        super(frameNumber, real, new float[real.length], audioFormat);
        this.frequencies = frequencies;
        this.bandBoundaries = bandBoundaries;
    }

    /** @return bandCount+1 boundaries, spaced evenly on a logarithmic scale */
    public static float[] createLogarithmicBands(final float lowFrequency, final float highFrequency, final int bandCount) {
        final float[] bands = new float[bandCount + 1];
        for (int i = 0; i <= bandCount; i++) {
            bands[i] = (float) (lowFrequency * Math.pow(highFrequency / lowFrequency, i / (double) bandCount));
        }
        return bands;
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
        for (int i = 1; i < bandBoundaries.length; i++) {
            if (frequency < bandBoundaries[i]) return i - 1;
        }
        return bandBoundaries.length - 2;
    }

    @Override
    public MultiBandSpectrum derive(final float[] real, final float[] imaginary) {
        return new MultiBandSpectrum(frameNumber, real, frequencies, audioFormat, bandBoundaries);
    }

    @Override
    public MultiBandSpectrum clone() throws CloneNotSupportedException {
        return (MultiBandSpectrum) super.clone();
    }
}
