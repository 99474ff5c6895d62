package com.fenrerix.audiokern.math;

/**
 * Each window multiplies data[offset] through data[offset + length - 1] in place. A length of 0 or
 * less leaves data unchanged.
 */
public class Window {

    /**
     * Triangle window function applied to data.
     * @param data - data to window
     * @param offset offset in the data array
     * @param length length the window to be applied.
     */
    public void triangle(double[] data, int offset, int length) {
        if (length > 0) {
            // integer division, as intended
            final float l2 = length / 2;
            for (int i = 0; i < length; i++) {
                final float multiplicator = (i > length / 2) ?
                        (2.0f - i / l2) : ((float) i / l2);
                data[i + offset] *= multiplicator;
            }
        }
    }

    /**
     * Helper function that applies a window defined by a cos function to data.
     */
    protected void cosWinFunc(final float alpha, final float beta,
                           final double[] data, int offset, final int length) {
        // Dividing by length - 1 gives the first and last samples both alpha - beta: 0 for
        // Hanning, 0.08 for Hamming.
        if (length > 0) {
            final int l1 = length - 1;
            for (int i = 0; i < length; i++) {
                final float multiplicator = (alpha - beta * (float) Math.cos(2.0f * (float) Math.PI * i / l1));
                data[i + offset] *= multiplicator;
            }
        }
    }

    /**
     * Hanning window function applied to data.
     * @param data - data to window
     * @param offset offset in the data array
     * @param length length the window to be applied.
     */
    public void hanning(double[] data, int offset, int length) {
        cosWinFunc(0.5f, 0.5f, data, offset, length);
    }

    /**
     * Hamming window function applied to data.
     * @param data - data to window
     * @param offset offset in the data array
     * @param length length the window to be applied.
     */
    public void hamming(double[] data, int offset, int length) {
        cosWinFunc(0.54F, 0.46F, data, offset, length);
    }

}
