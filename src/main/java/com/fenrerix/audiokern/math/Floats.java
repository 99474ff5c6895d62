package com.fenrerix.audiokern.math;

/**
 * Float counterpart of {@link Doubles}.
 */
public final class Floats {

	/**
	 * Static helpers only. abs, sum(a, b) and scale change the array passed in, while rotate,
	 * reverse and convolveValid return new arrays.
	 */
	private Floats() {}

	/**
	 * Replaces all original values with the abs of the original value.
	 *
	 * @param values float values.
	 * @return the same array
	 */
	public static float[] abs(final float[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = Math.abs(values[i]);
		}
		return values;
	}

	/**
	 * @param values float values.
	 * @param from start point.
	 * @param to end point (exclusive).
	 * @return arithmetic mean
	 */
	public static float arithmeticMean(final float[] values, final int from, final int to) {
		// Sums in double so long float ranges lose less precision. An empty range (from == to)
		// gives 0 / 0, which is NaN.
		double mean = 0;
		for (int i=from; i<to; i++) {
			mean+=values[i];
		}
		return (float) (mean / (to-from));
	}

	/**
	 * @param values float values.
	 * @return arithmetic mean
	 */
	public static float arithmeticMean(final float[] values) {
		return arithmeticMean(values, 0, values.length);
	}

	/**
	 * @param values float values.
	 * @param from start point.
	 * @param to end point (exclusive).
	 * @return geometric mean
	 */
	public static float geometricMean(final float[] values, final int from, final int to) {
		double logSum = 0;
		for (int i=from; i<to; i++) {
			// A zero value makes the sum minus infinity, so the result is 0. A negative value
			// makes it NaN.
			logSum += Math.log(values[i]);
		}
		return (float) Math.exp(logSum / (to-from));
	}

	/**
	 * @param a values
	 * @param b values of the same length
	 * @return Pearson correlation coefficient
	 */
	public static float correlation(final float[] a, final float[] b) {
		final float meanA = arithmeticMean(a);
		final float meanB = arithmeticMean(b);
		double ab = 0, aa = 0, bb = 0;
		for (int i = 0; i < a.length; i++) {
			final double da = a[i] - meanA;
			final double db = b[i] - meanB;
			ab += da * db;
			aa += da * da;
			bb += db * db;
		}
		// A constant input makes aa or bb zero, so the result is NaN. The loop runs over a.length,
		// so b must be at least as long.
		return (float) (ab / Math.sqrt(aa * bb));
	}

	/**
	 * @param values float values
	 * @param distance positions to rotate by
	 * @return a new array r with r[(i + distance) mod n] = values[i]
	 */
	public static float[] rotate(final float[] values, final int distance) {
		final float[] rotated = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			// floorMod keeps the index in [0, n) for a negative distance too. For example, with n
			// = 4 and distance -1, values[0] lands at rotated[3].
			rotated[Math.floorMod(i + distance, values.length)] = values[i];
		}
		return rotated;
	}

	/**
	 * @param values float values
	 * @return a new array with the values in reverse order
	 */
	public static float[] reverse(final float[] values) {
		final float[] reversed = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			reversed[values.length - 1 - i] = values[i];
		}
		return reversed;
	}

	/**
	 * @param values float values.
	 * @return smallest value
	 */
	public static float min(final float[] values) {
		// An empty array returns Float.MAX_VALUE. NaN never compares less, so it is never picked.
		float min = Float.MAX_VALUE;
		for (final float value : values) {
			if (value < min) {
				min = value;
			}
		}
		return min;
	}

	/**
	 * @param values float values.
	 * @return largest value
	 */
	public static float max(final float[] values) {
		// An empty array returns -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest
		// positive float.
		float max = -Float.MAX_VALUE;
		for (final float value : values) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	/**
	 * @param values float values
	 * @return sum
	 */
	public static float sum(final float[] values) {
		double sum = 0;
		for (final float value : values) {
			sum += value;
		}
		return (float) sum;
	}

	/**
	 * Adds b element by element to a, as far as both reach.
	 *
	 * @param a values to add to
	 * @param b values to add
	 * @return a
	 */
	public static float[] sum(final float[] a, final float[] b) {
		// Elements of the longer array past the shorter length are left as they are.
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			a[i] += b[i];
		}
		return a;
	}

	/**
	 * Scales the array of values by the specified value.
	 * Here values will be first divided by the largest value, and then scaled by the specified value.
	 * Values whose largest is 0 have nothing to scale by and stay as they are.
	 *
	 * @param values float values.
	 * @param value scale value
	 */
	public static void scale(final float[] values, final float value) {
		final float max = max(values);
		if (max == 0) return;
		for (int i=0; i<values.length; i++) {
			// For example, {1, 2, 4} scaled by 8 gives {2, 4, 8}. The result divides by the
			// largest value, not the largest magnitude.
			values[i] = (values[i] * value) / max;
		}
	}

	/**
	 * @param values float values
	 * @return standard deviation (of the population)
	 */
	public static float standardDeviation(final float[] values) {
		final float m = arithmeticMean(values);
		double s = 0;
		for (final float value : values) {
			final double d = value - m;
			// Divides by n, not n - 1, so this is the population deviation.
			s += d * d / values.length;
		}
		return (float) Math.sqrt(s);
	}

	/**
	 * @param values input
	 * @param kernel kernel
	 * @return the convolution where the kernel lies fully inside the input: values.length - kernel.length + 1 values
	 */
	public static float[] convolveValid(final float[] values, final float[] kernel) {
		// For example, 5 values and a 3-tap kernel give 3 results. A kernel longer than the input
		// gives an empty array.
		final float[] result = new float[Math.max(0, values.length - kernel.length + 1)];
		for (int i = 0; i < result.length; i++) {
			double sum = 0;
			for (int k = 0; k < kernel.length; k++) {
				// The kernel is read backwards, which makes this a convolution rather than a
				// correlation.
				sum += values[i + k] * kernel[kernel.length - 1 - k];
			}
			result[i] = (float) sum;
		}
		return result;
	}

	/**
	 * @param matrix rows of equal length
	 * @return mean of each column
	 */
	public static float[] meanOfColumns(final float[][] matrix) {
		// Needs at least one row. Row 0 fixes the column count, and longer rows are cut to it.
		final float[] mean = new float[matrix[0].length];
		for (final float[] row : matrix) {
			sum(mean, row);
		}
		for (int j = 0; j < mean.length; j++) {
			mean[j] /= matrix.length;
		}
		return mean;
	}

	/**
	 * @param matrix rows of equal length
	 * @param mean mean of each column
	 * @return standard deviation (of the population) of each column
	 */
	public static float[] stdDevOfColumns(final float[][] matrix, final float[] mean) {
		final float[] stdDev = new float[mean.length];
		for (final float[] row : matrix) {
			for (int j = 0; j < mean.length; j++) {
				final float d = row[j] - mean[j];
				stdDev[j] += d * d;
			}
		}
		for (int j = 0; j < stdDev.length; j++) {
			stdDev[j] = (float) Math.sqrt(stdDev[j] / matrix.length);
		}
		return stdDev;
	}
}
