/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a map function that keeps state between calls.
 */
package com.fenrerix.jipes.math;

public interface StatefulMapFunction<T> extends MapFunction<T> {

    void reset();
}
