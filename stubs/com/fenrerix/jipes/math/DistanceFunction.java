/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: distance between two values.
 */
package com.fenrerix.jipes.math;

public interface DistanceFunction<T> {

    float distance(T a, T b);
}
