/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: window functions; map returns a new, windowed array.
 */
package com.fenrerix.jipes.math;

public final class WindowFunctions {

    /** Hamming window sized to the input's length. */
    public static final MapFunction<float[]> HAMMING = data -> new Hamming(data.length).map(data);

    private WindowFunctions() {
    }

    public static class Hamming extends Window {
        public Hamming(final int length) {
            super(length, 0.54, 0.46);
        }
    }

    public static class Hann extends Window {
        public Hann(final int length) {
            super(length, 0.5, 0.5);
        }
    }

    abstract static class Window implements MapFunction<float[]> {
        private final float[] weights;

        Window(final int length, final double a, final double b) {
            weights = new float[length];
            for (int i = 0; i < length; i++) {
                weights[i] = (float) (a - b * Math.cos(2 * Math.PI * i / (length - 1)));
            }
        }

        @Override
        public float[] map(final float[] data) {
            final float[] out = new float[data.length];
            for (int i = 0; i < Math.min(data.length, weights.length); i++) out[i] = data[i] * weights[i];
            return out;
        }
    }
}
