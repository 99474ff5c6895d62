/*
 * Applies a finite impulse response filter one sample at a time. Each call stores the input in a
 * circular history and returns the sum of each coefficient times the sample that many steps back.
 * The constructor and reset both go through initialize, which copies the coefficients and zeroes
 * the history. Equality, hashing and text depend only on the initial coefficients, not on filter
 * state.
 */
package com.fenrerix.audiokern.filter;

import java.util.Arrays;

public class FIRFilter extends Filter {

  private int position = 0;
  private int length;
  /**
   * Separate copy kept so reset can rebuild the working coefficients and history from the values
   * given at construction.
   */
  private double[] initialCoefficients;
  private double[] coefficients;
  private double[] history;

  public FIRFilter() {
    this(new double[0]);
  }

  public FIRFilter(final double[] coefficients) {
    initialize(coefficients);
  }

  private void initialize(final double[] coefficients) {
    this.initialCoefficients = coefficients.clone();
    this.length = coefficients.length;
    this.coefficients = coefficients.clone();
    this.history = new double[length];
  }

  /* (non-Javadoc)
   * @see com.fenrerix.audiokern.filter.Filter#reset()
   */
  @Override
  public void reset() {
    // Zeroes the history; position keeps its value, which does no harm since every slot now holds
    // zero.
    if (initialCoefficients != null)
      initialize(initialCoefficients);
  }

  @Override
  public double filter(double in) {
    int j;
    history[position] = in;
    double result = 0.0;
    // Coefficient k multiplies the sample k steps back; this loop covers samples at or before
    // position, without wrapping.
    for (j = position; j >= 0; j--)
      result += coefficients[position-j] * history[j];
    // Covers older samples that wrap around the buffer: with length 3 and position 1, j = 2 gets
    // coefficient 1+3-2 = 2, the oldest sample.
    for (j = length-1; j > position; j--)
      result += coefficients[position+length-j] * history[j];
    position = (position+1)%length;
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final FIRFilter firFilter = (FIRFilter) o;

    if (!Arrays.equals(initialCoefficients, firFilter.initialCoefficients)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return initialCoefficients != null ? Arrays.hashCode(initialCoefficients) : 0;
  }

  /* (non-Javadoc)
  * @see java.lang.Object#toString()
  */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("FIRFilter");
    sb.append("{coefficients=").append(Arrays.toString(initialCoefficients));
    sb.append('}');
    return sb.toString();
  }
}
