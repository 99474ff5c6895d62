/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: the FFT of each buffer of N samples (zero-padded to a power of two).
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.math.FFTFactory;
import com.fenrerix.jipes.math.Transform;

public class FFT extends AbstractSignalProcessor<AudioBuffer, LinearFrequencySpectrum> {

    private Transform transform;
    private int size;

    public FFT() {
    }

    /** @param maskPruneThreshold not used by this stand-in */
    public FFT(final float maskPruneThreshold) {
    }

    @Override
    protected LinearFrequencySpectrum processNext(final AudioBuffer buffer) {
        final float[] data = buffer.getData();
        final int n = Integer.highestOneBit(Math.max(1, data.length - 1)) << 1;
        if (transform == null || size != n) {
            transform = FFTFactory.getInstance().create(n);
            size = n;
        }
        final float[][] result = transform.transform(data);
        return new LinearFrequencySpectrum(buffer.getFrameNumber(), result[0], result[1], buffer.getAudioFormat());
    }
}
