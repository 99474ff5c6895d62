package com.fenrerix.audiokern.psychoacoustics;

import com.fenrerix.jipes.math.MapFunction;

/**
 * Given the bark spectrum of a certain signal, this class allows computing the masking effect.
 * I.e. it is checked how many sounds will be audible under the influence of the excitation caused
 * by the signal itself.
 *
 */
public final class AuditoryMasking {

    /**
     * Bark.BAND_BOUNDARIES holds 25 edges, so there are 24 bands and every mask input must have
     * exactly 24 values.
     */
    private final static int bandCount = Bark.BAND_BOUNDARIES.length-1;
    private final static float[][] maskMatrix = new float[bandCount][bandCount];

    static {
        // fill in Schroeder's spreading function
        for (int i = 0; i < bandCount; i++) {
            for (int j = 0; j < bandCount; j++) {
                // Band numbers are 1-based, but only their difference zd is used, so the offset
                // cancels out.
                final float zi = i + 1;
                final float zj = j + 1;
                final double zd = zj - zi;
                final double x = zd + 0.474;
                // This is the spreading level in dB. For zd = 0, x = 0.474 and logMask is about
                // -0.05 dB, so a band masks itself with a factor of about 0.99.
                final double logMask = 15.81 + 7.5 * x - 17.5 * Math.sqrt(1.0 + x * x);
                // assuming we are dealing with power, not magnitude values
                maskMatrix[i][j] = (float) Math.pow(10.0, logMask / 10.0);
            }
        }
    }

    /**
     * Spreading operation, using Schroeder's masking function.
     */
    public static MapFunction<float[]> SCHROEDER_POWER_MASK = new MapFunction<float[]>() {

        public float[] map(final float[] src) {
            if (src.length != bandCount) throw new IllegalArgumentException(bandCount + " Bark bands required. Number of provided bands: " + src.length);

            final float[] result = new float[src.length];
            for (int i = 0; i < bandCount; i++) {
                for (int j = 0; j < bandCount; j++) {
                    // maskMatrix[j][i] is the spread from source band j into target band i, so
                    // each output band sums contributions from all source bands.
                    result[i] += maskMatrix[j][i]*src[j];
                }
            }
            return result;
        }

        public String toString() {
            return "SCHROEDER_POWER_MASK";
        }
    };

    /**
     * Spreading operation, using Schroeder's masking function on magnitude values.
     */
    public static MapFunction<float[]> SCHROEDER_MAGNITUDE_MASK = new MapFunction<float[]>() {

        public float[] map(final float[] src) {
            if (src.length != bandCount) throw new IllegalArgumentException(bandCount + " Bark bands required. Number of provided bands: " + src.length);

            final float[] result = new float[src.length];
            // spreading operation
            for (int i = 0; i < bandCount; i++) {
                for (int j = 0; j < bandCount; j++) {
                    // Squaring loses the sign, so signum puts it back. A negative input therefore
                    // subtracts power, and when the sum is negative the sqrt below yields NaN.
                    final float srcj = src[j];
                    result[i] += maskMatrix[j][i]*(srcj*srcj)*Math.signum(srcj); // we convert magnitude to power and back
                }
            }
            // convert back to magnitude
            for (int i = 0; i < result.length; i++) {
                result[i] = (float) Math.sqrt(result[i]);
            }
            return result;
        }

        public String toString() {
            return "SCHROEDER_MAGNITUDE_MASK";
        }
    };

    private AuditoryMasking() {
    }
}
