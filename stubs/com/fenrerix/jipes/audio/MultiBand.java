/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: sums a linear spectrum into bands; band j holds the square root of the power
 * of the bins in [b(j), b(j+1)), so its power is the band's energy.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

public class MultiBand extends AbstractSignalProcessor<LinearFrequencySpectrum, MultiBandSpectrum> {

    private final float[] bandBoundaries;
    private final float[] centers;

    public MultiBand(final float[] bandBoundaries) {
        this.bandBoundaries = bandBoundaries;
        this.centers = new float[bandBoundaries.length - 1];
        for (int j = 0; j < centers.length; j++) centers[j] = (bandBoundaries[j] + bandBoundaries[j + 1]) / 2;
    }

    @Override
    protected MultiBandSpectrum processNext(final LinearFrequencySpectrum spectrum) {
        final float[] powers = spectrum.getPowers();
        final float[] bands = new float[centers.length];
        final float bandwidth = spectrum.getBandwidth();
        int band = 0;
        for (int i = 0; i < powers.length && band < bands.length; i++) {
            final float f = i * bandwidth;
            if (f < bandBoundaries[0]) continue;
            while (band < bands.length && f >= bandBoundaries[band + 1]) band++;
            if (band < bands.length) bands[band] += powers[i];
        }
        for (int j = 0; j < bands.length; j++) bands[j] = (float) Math.sqrt(bands[j]);
        return new MultiBandSpectrum(spectrum.getFrameNumber(), bands, centers, spectrum.getAudioFormat(), bandBoundaries);
    }
}
