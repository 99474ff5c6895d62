package com.fenrerix.audiokern.psychoacoustics;

import com.fenrerix.jipes.math.MapFunction;

/**
 * Decibel conversions.
 */
public final class Decibel {

    /**
     * Magnitudes below this count as this, so silence gives -100 dB instead of minus infinity.
     */
    private static final float MIN_MAGNITUDE = 1e-5f;

    private Decibel() {
    }

    /**
     * Converts magnitudes to dB: 20*log10(magnitude).
     */
    public static class MagnitudesToDecibel implements MapFunction<float[]> {

        @Override
        public float[] map(final float[] magnitudes) {
            final float[] decibel = new float[magnitudes.length];
            for (int i = 0; i < magnitudes.length; i++) {
                // For example, magnitude 1 gives 0 dB and 0.1 gives -20 dB. The floor of 1e-5
                // gives -100 dB.
                decibel[i] = (float) (20 * Math.log10(Math.max(MIN_MAGNITUDE, magnitudes[i])));
            }
            return decibel;
        }

        @Override
        public String toString() {
            return "MagnitudesToDecibel";
        }
    }
}
