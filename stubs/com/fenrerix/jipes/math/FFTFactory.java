/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: creates FFT transforms; by default the radix-2 FFT of com.fenrerix.jipesfft.
 */
package com.fenrerix.jipes.math;

public class FFTFactory {

    private static final FFTFactory INSTANCE = new FFTFactory();

    public FFTFactory() {
    }

    public static FFTFactory getInstance() {
        return INSTANCE;
    }

    public Transform create(final int numberOfSamples) {
        final com.fenrerix.jipesfft.FFT fft = new com.fenrerix.jipesfft.FFT(numberOfSamples);
        return new Transform() {
            @Override
            public float[][] transform(final float[] real) {
                return fft.transform(real);
            }

            @Override
            public float[][] transform(final float[] real, final float[] imaginary) {
                return fft.transform(real, imaginary);
            }

            @Override
            public float[][] inverseTransform(final float[] real, final float[] imaginary) {
                return fft.inverseTransform(real, imaginary);
            }
        };
    }
}
