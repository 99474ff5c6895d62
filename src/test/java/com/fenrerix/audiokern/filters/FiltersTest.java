/*
 * Compares this package's FIRFilter with the jipes Filters.FIRFilter on the same coefficients and
 * input, and checks an IIRFilter against a one-pole response computed by hand. Both filters are
 * closed by try-with-resources.
 */
package com.fenrerix.audiokern.filters;

import com.fenrerix.jipes.math.Filters;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class FiltersTest {

    @Test
    public void filterFallsBackToJavaWithoutNativeLibrary() {
        final double[] coefficients = {0.5, 0.25, 0.25};
        final float[] input = {4, 0, 2, 0, 0};
        try (FIRFilter filter = new FIRFilter(coefficients)) {
            // A delta of 0 requires the same float results as the jipes filter, not just close
            // ones.
            assertArrayEquals(new Filters.FIRFilter(coefficients).map(input), filter.map(input), 0f);
            // A fresh filter keeps the state left by the call above out of the result: .5·4 = 2,
            // .25·4 = 1, .5·2+.25·4 = 2, .25·2 = .5, .25·2 = .5.
            assertArrayEquals(new float[]{2, 1, 2, .5f, .5f}, new FIRFilter(coefficients).map(input), 1e-6f);
        }
        try (IIRFilter filter = new IIRFilter(new double[]{1}, new double[]{1, -0.5})) {
            // y[n] = x[n] + 0.5 y[n-1]
            assertArrayEquals(new float[]{1, .5f, .25f}, filter.map(new float[]{1, 0, 0}), 1e-6f);
        }
    }
}
