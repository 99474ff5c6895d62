/*
 * Runs a recursive filter sample by sample, mixing current and past inputs with past outputs
 * through two coefficient arrays and two circular histories of size order. The first call after
 * construction or reset only primes both histories with that sample and returns it unchanged.
 * Later calls compute and store a new output. Order comes from the input coefficient array, so the
 * output array must have at least as many entries. Equality and hashing cover both coefficient
 * arrays but not the history.
 */
package com.fenrerix.audiokern.filter;

import java.util.Arrays;

public class IIRFilter extends Filter {

  private double[] inputHistory;
  private double[] outputHistory;
  private int order;
  private int position;
  private double[] inputCoefficients;
  private double[] outputCoefficients;

  /**
   * Constructs a new <code>IIRFilter</code> with a default.
   */
  public IIRFilter() {
    this(
      new double[]{0.098531160923927, 0.295593482771781, 0.295593482771781, 0.098531160923927},
      new double[]{1,                -0.577240524806303, 0.421787048689562, -0.0562972364918427}
    );
  }

  public IIRFilter(final double[] inputCoefficients, final double[] outputCoefficients) {
    setInputCoefficients(inputCoefficients);
    setOutputCoefficients(outputCoefficients);
  }

  /* (non-Javadoc)
   * @see com.fenrerix.audiokern.filter.Filter#reset()
   */
  @Override
  public void reset() {
    // Dropping both histories makes the next filter call prime them again from its input.
    this.inputHistory = null;
    this.outputHistory = null;
    position = 0;
  }

  /**
   * Sets the inputValue coefficients of the filter.
   *
   * @param inputCoefficients x coefficients
   */
  public void setInputCoefficients(final double[] inputCoefficients) {
    this.inputCoefficients = inputCoefficients;
    // Histories take this size when they are next allocated, and filter indexes both coefficient
    // arrays up to order-1.
    this.order = inputCoefficients.length;
  }

  /**
   * Sets the outputValue coefficients.
   *
   * @param outputCoefficients y coefficients
   */
  public void setOutputCoefficients(final double[] outputCoefficients) {
    this.outputCoefficients = outputCoefficients;
  }

  public double filter(final double in) {
    if (inputHistory != null && outputHistory != null) {
      // Position is -1 after priming, so the first computed sample lands in slot 0.
      position = (position + 1) % order;

      inputHistory[position] = in;
      // Clearing the current output slot makes the j = 0 term subtract nothing, so
      // outputCoefficients[0] has no effect on the result.
      outputHistory[position] = 0;
      double result = 0;
      int i = position;
      // Walks back through the history: term j pairs coefficient j with the input and output j
      // steps before the current sample, wrapping i from below zero to order-1.
      for (int j = 0; j < order; j++) {
        result += inputCoefficients[j] * inputHistory[i] - outputCoefficients[j] * outputHistory[i];
        if (--i < 0)
          i += order;
      }
      outputHistory[position] = result;
      return outputHistory[position];
    } else if (inputHistory == null && outputHistory == null) {
      this.inputHistory = new double[order];
      this.outputHistory = new double[order];
      // Every slot holds the first sample, so the filter starts from a filled history rather than
      // zeros.
      position = -1;
      for (int i = 0; i < order; i++) {
        inputHistory[i] = in;
        outputHistory[i] = in;
      }
      return in;
    } else {
      throw new IllegalArgumentException("Both inputValue and outputValue should either be null or not null.");
    }

  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final IIRFilter iirFilter = (IIRFilter) o;

    if (!Arrays.equals(inputCoefficients, iirFilter.inputCoefficients)) return false;
    if (!Arrays.equals(outputCoefficients, iirFilter.outputCoefficients)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result;
    result = (inputCoefficients != null ? Arrays.hashCode(inputCoefficients) : 0);
    result = 31 * result + (outputCoefficients != null ? Arrays.hashCode(outputCoefficients) : 0);
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("IIRFilter");
    sb.append("{order=").append(order);
    sb.append(", inputCoefficients=").append(Arrays.toString(inputCoefficients));
    sb.append(", outputCoefficients=").append(Arrays.toString(outputCoefficients));
    sb.append('}');
    return sb.toString();
  }
}
