/*
 * Scales each bin of a spectrum's magnitudes by a frequency-dependent outer-ear gain, using one of
 * two dB curves, and returns a spectrum derived from the scaled values. Each model builds its gain
 * table on the first call to map from that spectrum's frequencies, then reuses the table and its
 * output buffer on later calls. Equality and hash codes depend only on the class and the gain
 * table.
 */
package com.fenrerix.audiokern.psychoacoustics;

import com.fenrerix.jipes.audio.AudioSpectrum;
import com.fenrerix.jipes.math.MapFunction;

import java.util.Arrays;

/**
 * Modeling the in-ear transfer function.
 *
 */
public final class OuterEarModel {

    private OuterEarModel() {
    }

    /**
     * Terhardt outer ear model.
     * int hashCode() returns an aggregated hashCode of its correction factor array.
     */
    public static class Terhardt<T extends AudioSpectrum> implements MapFunction<T> {

        /**
         * Null until the first map call; it also defines equality, so two unused instances compare
         * equal.
         */
        private float[] coefficients;
        private float[] weighted;

        public T map(final T in) {
            // The gains come from the first spectrum seen, so every later spectrum must share its
            // bin layout.
            if (this.coefficients == null) {
                final float[] frequencies = in.getFrequencies();
                coefficients = new float[frequencies.length];
                // Starting at 1 leaves the gain at index 0 as 0, which zeroes the first bin and
                // avoids evaluating f^-0.8 at 0 Hz, where it would be infinite.
                for (int i = 1; i < frequencies.length; i++) {
                    final double f = frequencies[i] / 1000.0;
                    // At 1 kHz: -3.64 + 6.5*exp(-3.174) - 0.001 ≈ -3.37 dB, which gives a gain of
                    // about 0.678.
                    final double alf = - 3.64 * Math.pow(f, -0.8)
                            + 6.5 * Math.exp(-0.6 * (f - 3.3) * (f - 3.3))
                            - 0.001 * Math.pow(f, 4);
                    // convert the dB value to a linear coefficient
                    coefficients[i] = (float) Math.pow(10, alf / 20);
                }
                weighted = new float[in.getNumberOfSamples()];
            }
            final float[] magnitudes = in.getMagnitudes();
            // The loop runs over the gain table's length, so the magnitudes and the output buffer
            // must have at least that many entries.
            for (int i = 0; i < coefficients.length; i++) {
                weighted[i] = magnitudes[i] * coefficients[i];
            }
            return (T) in.derive(weighted, null);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Terhardt terhardt = (Terhardt) o;

            if (!Arrays.equals(coefficients, terhardt.coefficients)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Matches equals: instances without a gain table hash to 0, and the others hash by the
            // table's contents.
            return coefficients != null ? Arrays.hashCode(coefficients) : 0;
        }

        @Override
        public String toString() {
            return "Terhardt{" +
                    "coefficients=" + coefficients +
                    '}';
        }
    }

    /**
     * Modified Terhardt outer ear model.
     * int hashCode() returns an aggregated hashCode of its correction factor array.
     */
    public static class ModifiedTerhardt<T extends AudioSpectrum> implements MapFunction<T> {
        private float[] coefficients;
        private float[] weighted;

        public T map(final T in) {
            if (this.coefficients == null) {
                final float[] frequencies = in.getFrequencies();
                coefficients = new float[frequencies.length];
                for (int i = 1; i < frequencies.length; i++) {
                    final double f = frequencies[i] / 1000.0;
                    // The last two terms have flipped signs and the first term is smaller. At 1
                    // kHz: -2.184 - 0.5*exp(-3.174) + 0.001 ≈ -2.20 dB, a gain of about 0.776.
                    final double alf = - 2.184 * Math.pow(f, -0.8)
                            - 0.5 * Math.exp(-0.6 * (f - 3.3) * (f - 3.3))
                            + 0.001 * Math.pow(f, 4);
                    // convert the dB value to a linear coefficient
                    coefficients[i] = (float) Math.pow(10, alf / 20);
                }
                // Here the buffer is sized by the frequency count, the same length as the gain
                // table.
                weighted = new float[frequencies.length];
            }
            final float[] magnitudes = in.getMagnitudes();
            for (int i = 0; i < coefficients.length; i++) {
                weighted[i] = magnitudes[i] * coefficients[i];
            }
            return (T) in.derive(weighted, null);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final ModifiedTerhardt that = (ModifiedTerhardt) o;

            if (!Arrays.equals(coefficients, that.coefficients)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return coefficients != null ? Arrays.hashCode(coefficients) : 0;
        }

        @Override
        public String toString() {
            return "ModifiedTerhardt{" +
                    "coefficients=" + coefficients +
                    '}';
        }
    }
}
