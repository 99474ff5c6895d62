package com.fenrerix.audiokern.math;

public final class Logarithm {

    private static final double LN2 = Math.log(2);

    private Logarithm() {}

    /**
     * @param value value
     * @return logarithm to the base 2
     */
    public static double log2(final double value) {
        // For example, log2(8) = 3. Zero gives minus infinity and negative values give NaN.
        return Math.log(value) / LN2;
    }
}
