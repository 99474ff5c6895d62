/*
 * Multiplies sample arrays by triangle, Hann or Hamming windows, either into a new array or into a
 * supplied result array. The float paths go through applyWindowTo, which gets its coefficients
 * from generalizedCosine, where Hann and Hamming tables are cached by length under the class lock.
 * The double paths compute a cosine for each sample without caching, and the constants and create
 * methods expose the float versions as MapFunction stages.
 */
package com.fenrerix.audiokern.math;

import com.fenrerix.jipes.math.MapFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates common window functions.
 */
public abstract class WindowFunction<T> implements MapFunction<T> {

    /**
     * Keyed by window length; both maps are touched only inside the synchronized
     * generalizedCosine, and entries are never removed.
     */
    private static final Map<Integer, float[]> hannCache = new HashMap(2);
    private static final Map<Integer, float[]> hammingCache = new HashMap(2);

    public static double[] triangle(final double[] samples, int start, int length) {
        final double[] result = new double[length];
        if (length > 0) {
            // Integer division sets the peak: for length 5, N is 2, giving weights 0, 0.5, 1, 0.5,
            // 0.
            final float N = length / 2;
            for (int i = 0; i < length; i++) {
                float h;
                if (i <= length / 2) {
                    h = ((float) i) / N;
                } else {
                    h = 2f - ((float) i) / N;
                }
                result[i] = samples[i + start] * h;
            }
        }
        return result;
    }

    private static double[] applyWindow(final float a0, final float a1, final double[] samples, int start, int length) {
        final double[] result = new double[length];
        if (length > 0) {
            // Dividing by length - 1 makes the window symmetric, with both ends at a0 - a1.
            final float N = length - 1;
            for (int i = 0; i < length; i++) {
                double h = a0 - a1 * Math.cos(2 * Math.PI * i / N);
                result[i] = samples[i + start] * h;
            }
        }
        return result;
    }

    private static float[] applyWindow(final float a0, final float a1, final float[] samples, int start, int length) {
        final float[] result = new float[length];
        applyWindowTo(a0, a1, samples, start, length, result);
        return result;
    }

    /**
     * result needs at least length elements and samples at least start + length; each element is
     * read and written at the same index, so with start 0 result may be samples itself.
     */
    private static void applyWindowTo(final float a0, final float a1, final float[] samples, int start, int length, float[] result) {
        if (length > 0) {
            final float[] window = generalizedCosine(a0, a1, length);
            for (int i = 0; i < length; i++) {
                result[i] = samples[i + start] * window[i];
            }
        }
    }

    // Hann and Hamming windows are cached per length
    private synchronized static float[] generalizedCosine(final float a0, float a1, int length) {
        float[] result;
        // Coefficients are matched exactly against the float literals the Hann and Hamming helpers
        // pass; any other pair gets a fresh, uncached array.
        if (a0 == 0.5f && a1 == 0.5f) {
            result = hannCache.get(length);
            if (result != null) return result;
        }
        else if (a0 == 0.54f && a1 == 0.46f) {
            result = hammingCache.get(length);
            if (result != null) return result;
        }
        result = new float[length];
        // For example, Hann at length 5 gives 0, 0.5, 1, 0.5, 0, and both Hamming ends are 0.08.
        final float N = length - 1;
        for (int i = 0; i < length; i++) {
            result[i] = a0 - a1 * (float) Math.cos(2 * Math.PI * i / N);
        }
        // Once stored, the same array is handed to every later caller asking for this length, so
        // callers must only read it, as applyWindowTo does.
        if (a0 == 0.5f && a1 == 0.5f) {
            hannCache.put(length, result);
        }
        else if (a0 == 0.54f && a1 == 0.46f) {
            hammingCache.put(length, result);
        }
        return result;
    }

    public static double[] hann(final double[] samples, int start, int length) {
        return applyWindow(0.5f, 0.5f, samples, start, length);
    }

    public static double[] hann(final double[] samples) {
        return applyWindow(0.5f, 0.5f, samples, 0, samples.length);
    }

    public static double[] hamming(final double[] samples, int start, int length) {
        return applyWindow(0.54f, 0.46f, samples, start, length);
    }

    public static float[] hann(final float[] samples, int start, int length) {
        return applyWindow(0.5f, 0.5f, samples, start, length);
    }

    public static float[] hann(final float[] samples) {
        return applyWindow(0.5f, 0.5f, samples, 0, samples.length);
    }

    /**
     * result needs at least samples.length elements.
     */
    public static void hann(final float[] samples, float[] result) {
        applyWindowTo(0.5f, 0.5f, samples, 0, samples.length, result);
    }

    public static float[] hamming(final float[] samples, int start, int length) {
        return applyWindow(0.54f, 0.46f, samples, start, length);
    }

    public static float[] hamming(final float[] samples) {
        return applyWindow(0.54f, 0.46f, samples, 0, samples.length);
    }

    public static void hamming(final float[] samples, float[] result) {
        applyWindowTo(0.54f, 0.46f, samples, 0, samples.length, result);
    }

    /**
     * Shared instance that allocates a new output array on every call, unlike the instances from
     * createHammingWindow.
     */
    public static final MapFunction<float[]> HAMMING_WINDOW = new WindowFunction<float[]>() {
        @Override
        public final String toString() {
            return "HammingWindow";
        }

        @Override
        public final float[] map(float[] data) {
            return hamming(data);
        }
    };

    /**
     * Each call returns a separate instance whose output array is reused across its map calls.
     */
    public static MapFunction<float[]> createHammingWindow() {
        return new HammingBufferWindow();
    }

    /**
     * Hann counterpart of HAMMING_WINDOW, allocating a new array per call.
     */
    public static final MapFunction<float[]> HANN_WINDOW = new WindowFunction<float[]>() {
        @Override
        public final String toString() {
            return "HannWindow";
        }

        @Override
        public final float[] map(float[] data) {
            return hann(data);
        }
    };

    /**
     * Returns a fresh buffer-reusing Hann stage on each call.
     */
    public static MapFunction<float[]> createHannWindow() {
        return new HannBufferWindow();
    }

}
