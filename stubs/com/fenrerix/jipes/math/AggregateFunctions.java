/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: aggregate functions on sample arrays.
 */
package com.fenrerix.jipes.math;

public final class AggregateFunctions {

    public static final AggregateFunction<float[], Float> ARITHMETIC_MEAN = data -> {
        double sum = 0;
        for (final float v : data) sum += v;
        return (float) (sum / data.length);
    };

    public static final AggregateFunction<float[], Float> MAXIMUM = data -> {
        float max = -Float.MAX_VALUE;
        for (final float v : data) if (v > max) max = v;
        return max;
    };

    public static final AggregateFunction<float[], Float> ROOT_MEAN_SQUARE = data -> {
        double sum = 0;
        for (final float v : data) sum += v * (double) v;
        return (float) Math.sqrt(sum / data.length);
    };

    /** Number of sign changes per pair of neighbouring samples. */
    public static final AggregateFunction<float[], Float> ZERO_CROSSING_RATE = data -> {
        int crossings = 0;
        for (int i = 1; i < data.length; i++) {
            if ((data[i - 1] >= 0) != (data[i] >= 0)) crossings++;
        }
        return data.length < 2 ? 0f : crossings / (float) (data.length - 1);
    };

    /** Entropy of the values taken as a distribution, relative to the maximum entropy ln(n). */
    public static final AggregateFunction<float[], Float> RELATIVE_ENTROPY = data -> {
        double sum = 0;
        for (final float v : data) sum += v;
        if (sum == 0 || data.length < 2) return 0f;
        double entropy = 0;
        for (final float v : data) {
            if (v > 0) {
                final double p = v / sum;
                entropy -= p * Math.log(p);
            }
        }
        return (float) (entropy / Math.log(data.length));
    };

    private AggregateFunctions() {
    }
}
