/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: maps one value to another.
 */
package com.fenrerix.jipes.math;

public interface MapFunction<T> {

    T map(T data);
}
