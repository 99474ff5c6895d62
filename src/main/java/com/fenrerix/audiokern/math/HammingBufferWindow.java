/*
 * Applies a Hamming window into a per-instance buffer, which is reallocated only when the input
 * length changes, so each call overwrites the array returned by the previous call.
 */
package com.fenrerix.audiokern.math;

final class HammingBufferWindow extends WindowFunction<float[]> {

    private float[] buffer;

    @Override
    public final String toString() {
        return "HammingWindowBufferReuse";
    }

    @Override
    public final float[] map(float[] data) {
        if (buffer == null || buffer.length != data.length) {
            buffer = new float[data.length];
        }
        WindowFunction.hamming(data, buffer);
        return buffer;
    }
}
