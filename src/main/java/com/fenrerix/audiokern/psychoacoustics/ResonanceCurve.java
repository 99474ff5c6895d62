package com.fenrerix.audiokern.psychoacoustics;

import com.fenrerix.jipes.audio.AudioSpectrum;
import com.fenrerix.jipes.math.MapFunction;

/**
 * Resonance curve transform.
 */
public final class ResonanceCurve {

    private ResonanceCurve() {
    }

    /**
     * The resonance curve is a linear slope from 0 to 1 between 0 and 4 Bark.
     * Above 4 Bark there is a linear decline, from 1 to 0.7 at 10 Bark,
     * which continues beyond 10 Bark.
     * <p/>
     * In general, the resonance curve is used to shape the Bark band representation,
     * based on the resonating structure of the basilar membrane. Lower frequency
     * content means closer to the apex.
     */
    public static class Fluctuation<T extends AudioSpectrum> implements MapFunction<T> {

        private float[] weights;
        private float[] output;

        public void setup(final float[] barkBandCenterFrequencies) {
            weights = new float[barkBandCenterFrequencies.length];
            int i = 0;
            for (float f : barkBandCenterFrequencies) {
                // The weight is the minimum of a rising line f/4 and a falling line. For example,
                // 4 gives 1.0, 2 gives 0.5 and 10 gives 0.7. The values are read as Bark even
                // though map passes in the spectrum frequencies.
                weights[i] = Math.min(f / 4.0f, 1.0f - 0.3f * (f - 4.0f) / 6.0f);
                i++;
            }
        }

        /**
         * If not already set up, this method will set up the internal weights based on the spectrum's frequencies.
         *
         * @param in frequency transform
         */
        public T map(final T in) {
            // The weights are built only once, so later spectra are assumed to have the same
            // frequency layout.
            if (weights == null) setup(in.getFrequencies());
            if (output == null || output.length != in.getNumberOfSamples()) {
                output = new float[in.getNumberOfSamples()];
            }
            final float[] mag = in.getMagnitudes();
            // The loop runs over the weights length, so magnitudes must contain at least that many
            // values.
            for (int i = 0; i < weights.length; i++) {
                output[i] = mag[i] * weights[i];
            }
            return (T) in.derive(output, null);
        }
    }
}
