package com.fenrerix.audiokern.filter;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class FIRFilterTest {

    @Test
    public void filtersSampleBySampleAndAsMapFunction() {
        final FIRFilter filter = new FIRFilter(new double[]{0.5, 0.25, 0.25});
        // y[n] = .5 x[n] + .25 x[n-1] + .25 x[n-2]; samples past the input are 0
        assertArrayEquals(new float[]{2, 1, 2, .5f, .5f}, filter.filter(new float[]{4, 0, 2}, 0, 5), 1e-6f);
        // Clears the history left by filter, which would otherwise leak into map.
        filter.reset();
        assertArrayEquals(new float[]{2, 1, 2}, filter.map(new float[]{4, 0, 2}), 1e-6f);
        // state carries over to the next call
        assertArrayEquals(new float[]{.5f, .5f}, filter.map(new float[]{0, 0}), 1e-6f);
    }
}
