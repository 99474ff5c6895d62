/*
 * Supplies transforms backed by a jipesfft FFT sized to a given sample count; each create call
 * builds one FFT that the returned Transform's methods all delegate to.
 */
package com.fenrerix.audiokern.math;

import com.fenrerix.jipes.math.Transform;
import com.fenrerix.jipesfft.FFT;

public class FFTFactory extends com.fenrerix.jipes.math.FFTFactory {
    @Override
    public Transform create(final int numberOfSamples) {
        return new Transform() {
            // Built once per Transform, so every later call uses the numberOfSamples size fixed
            // here.
            final FFT fft = new FFT(numberOfSamples);

            public float[][] transform(float[] real) throws UnsupportedOperationException {
                return fft.transform(real);
            }

            public float[][] transform(float[] real, float[] imaginary) throws UnsupportedOperationException {
                return fft.transform(real, imaginary);
            }

            public float[][] inverseTransform(float[] real, float[] imaginary) throws UnsupportedOperationException {
                return fft.inverseTransform(real, imaginary);
            }
        };
    }
}
