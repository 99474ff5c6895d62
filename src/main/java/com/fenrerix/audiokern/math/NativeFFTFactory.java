/*
 * Overrides the FFT factory so that each requested transform size yields a new NativeFFT instance.
 */
package com.fenrerix.audiokern.math;

import com.fenrerix.jipes.math.FFTFactory;
import com.fenrerix.jipes.math.Transform;

public class NativeFFTFactory extends FFTFactory {

    @Override
    public Transform create(final int size) {
        return new NativeFFT(size);
    }

}
