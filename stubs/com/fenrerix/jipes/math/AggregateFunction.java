/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: computes one value from a collection of values.
 */
package com.fenrerix.jipes.math;

public interface AggregateFunction<I, O> {

    O aggregate(I data);
}
