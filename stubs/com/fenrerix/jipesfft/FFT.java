/*
 * Stand-in for the maker's FFT library (com.fenrerix.jipesfft), which is not in this tree:
 * an iterative radix-2 complex FFT. Input shorter than the size is zero-padded.
 */
package com.fenrerix.jipesfft;

public class FFT {

    private final int n;
    private final float[] cos;
    private final float[] sin;

    public FFT(final int numberOfSamples) {
        if (Integer.bitCount(numberOfSamples) != 1) {
            throw new IllegalArgumentException("Size must be a power of 2: " + numberOfSamples);
        }
        this.n = numberOfSamples;
        this.cos = new float[n / 2];
        this.sin = new float[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cos[i] = (float) Math.cos(-2 * Math.PI * i / n);
            sin[i] = (float) Math.sin(-2 * Math.PI * i / n);
        }
    }

    public float[][] transform(final float[] real) {
        return transform(real, null);
    }

    public float[][] transform(final float[] real, final float[] imaginary) {
        return compute(real, imaginary, false);
    }

    /** Inverse transform, scaled by 1/n. */
    public float[][] inverseTransform(final float[] real, final float[] imaginary) {
        return compute(real, imaginary, true);
    }

    private float[][] compute(final float[] real, final float[] imaginary, final boolean inverse) {
        final float[] re = new float[n];
        final float[] im = new float[n];
        System.arraycopy(real, 0, re, 0, Math.min(n, real.length));
        if (imaginary != null) System.arraycopy(imaginary, 0, im, 0, Math.min(n, imaginary.length));
        // bit reversal
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        final float sign = inverse ? -1f : 1f;
        for (int len = 2; len <= n; len <<= 1) {
            final int half = len >> 1;
            final int step = n / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < half; k++) {
                    final float wr = cos[k * step];
                    final float wi = sign * sin[k * step];
                    final int a = i + k;
                    final int b = a + half;
                    final float xr = re[b] * wr - im[b] * wi;
                    final float xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
        if (inverse) {
            for (int i = 0; i < n; i++) {
                re[i] /= n;
                im[i] /= n;
            }
        }
        return new float[][]{re, im};
    }
}
