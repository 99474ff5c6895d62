/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a transform such as the FFT; results are {real, imaginary}.
 */
package com.fenrerix.jipes.math;

public interface Transform {

    float[][] transform(float[] real) throws UnsupportedOperationException;

    float[][] transform(float[] real, float[] imaginary) throws UnsupportedOperationException;

    float[][] inverseTransform(float[] real, float[] imaginary) throws UnsupportedOperationException;
}
