/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: distance functions.
 */
package com.fenrerix.jipes.math;

public final class DistanceFunctions {

    public static final DistanceFunction<float[]> EUCLIDEAN_DISTANCE = (a, b) -> {
        double sum = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            final double d = a[i] - b[i];
            sum += d * d;
        }
        return (float) Math.sqrt(sum);
    };

    private DistanceFunctions() {
    }
}
