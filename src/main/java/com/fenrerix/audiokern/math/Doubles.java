package com.fenrerix.audiokern.math;

public final class Doubles {

	private Doubles() {}

	/**
     * @param values double values.
     * @param from start point.
     * @param to end point (exclusive).
	 * @return arithmetic mean of double array
	 */
	public static double arithmeticMean(final double[] values, final int from, final int to) {
		double mean = 0;
		for (int i=from; i<to; i++) {
			mean+=values[i];
		}
		// An empty range (from == to) gives 0/0, which is NaN.
		return mean / (to-from);
	}

    /**
     * @param values double values.
     * @return arithmetic mean of double array
     */
	public static double arithmeticMean(final double[] values) {
		return Doubles.arithmeticMean(values, 0, values.length);
	}


	/**
	 * Calculates arithmetic mean.
	 *
	 * @param values
	 *            Array of doubles.
	 * @return mean
	 */
	public static double mean(final double[] values) {
		return Doubles.arithmeticMean(values, 0, values.length);
	}

	/**
	 * Calculates sum of a double array.
	 *
	 * @param values
	 *            an array of doubles
	 * @return sum
	 */
	public static double sum(final double[] values) {
		double sum = 0;
		for ( double value : values ) {
			sum += value;
		}
		return sum;
	}

	/**
     * Replaces all original values with the abs of the original value.
     *
     * @param values double values.
     */
    public static void abs(final double[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.abs(values[i]);
        }
    }

	/**
     * @param values double values.
     * @return smallest value
     */
	public static double min(final double[] values) {
		// An empty array returns Double.MAX_VALUE unchanged, not an error.
		double min = Double.MAX_VALUE;
		for (final double value : values) {
			if (value < min) {
				min = value;
			}
		}
		return min;
	}

    /**
     * @param values double values.
     * @return largest value
     */
	public static double max(final double[] values) {
		// Starts at -Double.MAX_VALUE, the most negative finite double, not Double.MIN_VALUE,
		// which is positive. An empty array returns this start value.
		double max = -Double.MAX_VALUE;
		for (final double value : values) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	/**
     * Scales the array of values by the specified value.
     * Here values will be first divided by the largest value, and then scaled by the specified value.
     *
     * @param values double values.
     * @param value scale value
     */
	public static void scale(final double[] values, final double value) {
        // Dividing by the largest value maps it to exactly the scale value. A maximum of zero
        // gives NaN or infinities.
        final double max = Doubles.max(values);
		for (int i=0; i<values.length; i++) {
		    values[i] = (values[i] * value) / max;
		}
	}

	/**
	 * Returns the variance given an array of doubles.
	 *
	 * @param values
	 *            double values
	 * @return variance
	 */
	public static double variance(final double[] values) {
		final double m = arithmeticMean(values);
		double s = 0;
		for ( final double value : values ) {
			final double d = value - m;
			// Dividing each term by n gives the population variance, not the sample variance.
			// Example: 1,2,3 has mean 2 and variance 2/3.
			s += d*d/values.length;
		}
		return s;
	}

	/**
	 * Returns the standard deviation given an array of doubles.
	 *
	 * @param values
	 *            double values
	 * @return standard deviation
	 */
	public static double standardDeviation(final double[] values) {
		return Math.sqrt(variance(values));
	}

	/**
     * Normalizes double values to a specified interval [0&hellip;value]. This operation replaces the current values.
     *
     * @param values double values
     * @param value the interval [0&hellip;value].
     */
	public static void normalize(final double[] values, final double value) {
	    final double min = min(values);
	    final double range = max(values) - min;
		// A constant array would otherwise divide by a zero range.
		if (range == 0) {
			// we have all the same value... normalize to value/2:
			for (int i=0; i<values.length; i++) {
				values[i] = value/2d;
			}
		}
		else {
			for (int i=0; i<values.length; i++) {
				// Example: values 2,4,6 with value 10 become 0,5,10.
				values[i] = (value*(values[i] - min))/range;
			}
		}
	}

    /**
     * Normalizes an array of double values to a specified interval [0&hellip;value]. This operation replaces the current values.
     *
     * @param values double values
     * @param value the interval [0&hellip;value].
     */
	public static void normalize(final double[][] values, final double value) {
		// Each row is scaled by its own min and max, not by those of the whole matrix.
		for ( final double[] row : values ) {
			normalize(row, value);
		}
	}

    /**
     * Evaluates the cubic polynomial through the four points p0&hellip;p3 at position x.
     */
    public static double cubicInterpolate(final double p0, final double p1, final double p2, final double p3, double x) {
        return ((-p0/6d + p1/2d - p2/2d + p3/6d)  *(x*x*x) +(p0 - 5d*p1/2d + 2d*p2 - p3/2d)*(x*x) + (-11d*p0/6d + 3d*p1 - 3d*p2/2d + p3/3d)*x+p0);
    }

    /**
     * Finds the position of the maximum of the cubic polynomial through the four points p0&hellip;p3.
     *
     * @return position of the maximum, or -1 if the polynomial has no real extremum
     */
    public static double cubicMaximize(final double p0, final double p1, final double p2, final double p3) {
        // Coefficients of the cubic a*x^3 + b*x^2 + c*x + p0 through (0,p0), (1,p1), (2,p2),
        // (3,p3); cubicInterpolate uses the same terms. Example: p = 0,1,8,27 gives a=1, b=0, c=0.
        final double a = -p0/6d + p1/2d - p2/2d + p3/6d;
        final double b = p0 - 5d*p1/2d + 2d*p2 - p3/2d;
        final double c = -11d*p0/6d + 3d*p1 - 3d*p2/2d + p3/3d;
        final double bComponent = 2d * b;
        final double acComponent = 3d * a;

        // Discriminant of the derivative 3a*x^2 + 2b*x + c; a negative value means no real
        // stationary point, so -1 is returned.
        final double discriminant = bComponent * bComponent - 4d * acComponent * c;

        if (discriminant < 0) {
            return -1;
        } else {
            // When a is zero the divisor is zero and both roots come out infinite or NaN.
            final double y1 = (-bComponent + Math.sqrt(discriminant)) / (2d * acComponent) ;
            final double y2 = (-bComponent - Math.sqrt(discriminant)) / (2d * acComponent);
            final double maxY;
            // the root with a negative second derivative is the maximum
            if (2d * acComponent * y1 + bComponent < 0) maxY = y1;
            else maxY = y2;

            return maxY;
        }
    }

    /**
     * Cast double array to float array
     * @param source double values
     * @return floats
     */
    public static float[] castToFloats(double[] source) {
        float[] floats = new float[source.length];
        for (int i=0;i<source.length;i++) floats[i] = (float)source[i];
        return floats;
    }

}
