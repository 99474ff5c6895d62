package com.fenrerix.audiokern.filter;

import com.fenrerix.jipes.math.StatefulMapFunction;

/**
 * A digital filter that works sample by sample and keeps its state between calls.
 */
public abstract class Filter implements StatefulMapFunction<float[]> {

  /**
   * Clears the filter's state.
   */
  public abstract void reset();

  /**
   * @param in next input sample
   * @return next output sample
   */
  public abstract double filter(double in);

  /**
   * Filters <code>length</code> samples starting at <code>offset</code>; positions past the end of
   * <code>in</code> are fed as 0, so a filter can ring out into padding.
   *
   * @param in input samples
   * @param offset first sample
   * @param length number of samples to filter
   * @return a new array with <code>length</code> filtered samples
   */
  public float[] filter(final float[] in, final int offset, final int length) {
    // Returns a new array and leaves in unchanged.
    final float[] out = new float[length];
    // State carries over between calls; call reset between unrelated signals.
    for (int i = 0; i < length; i++) {
      final int index = offset + i;
      // For example, with in.length 100, offset 90 and length 20, the last 10 inputs are 0.
      out[i] = (float) filter(index < in.length ? in[index] : 0.0);
    }
    return out;
  }

  @Override
  public float[] map(final float[] data) {
    // Filters the whole array, continuing from the current state.
    return filter(data, 0, data.length);
  }
}
