/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: digital filters on sample arrays; they keep their state across calls.
 */
package com.fenrerix.jipes.math;

public final class Filters {

    private Filters() {
    }

    /** Butterworth low-pass of 4th order with its cut-off at Nyquist/factor, as two biquads. */
    public static StatefulMapFunction<float[]> createButterworth4thOrderLowpass(final int factor) {
        final double w0 = Math.PI / factor;
        final double c = Math.cos(w0);
        final IIRFilter[] sections = new IIRFilter[2];
        final double[] qs = {0.5411961, 1.3065630};
        for (int i = 0; i < 2; i++) {
            final double alpha = Math.sin(w0) / (2 * qs[i]);
            sections[i] = new IIRFilter(new double[]{(1 - c) / 2, 1 - c, (1 - c) / 2},
                    new double[]{1 + alpha, -2 * c, 1 - alpha});
        }
        return new StatefulMapFunction<float[]>() {
            @Override
            public float[] map(final float[] data) {
                return sections[1].map(sections[0].map(data));
            }

            @Override
            public void reset() {
                sections[0].reset();
                sections[1].reset();
            }
        };
    }

    /** 17-tap FIR low-pass with its cut-off at an eighth of Nyquist (Hamming design, unit DC gain). */
    public static StatefulMapFunction<float[]> createFir1_16thOrderLowpassCutoffEighth() {
        final double[] half = {0, 0.0023711241725172514, 0.0095429991130957827, 0.02536076394567563,
                0.050908511023539674, 0.083154277064603335, 0.11536201612013271, 0.13925688067305264};
        final double[] coefficients = new double[17];
        for (int i = 0; i < half.length; i++) {
            coefficients[i] = half[i];
            coefficients[16 - i] = half[i];
        }
        coefficients[8] = 0.14808685577476596;
        return new FIRFilter(coefficients);
    }

    /** y[n] = sum of c[k]*x[n-k]. */
    public static class FIRFilter implements StatefulMapFunction<float[]> {
        private final IIRFilter filter;

        public FIRFilter(final double[] coefficients) {
            filter = new IIRFilter(coefficients, new double[]{1});
        }

        @Override
        public float[] map(final float[] data) {
            return filter.map(data);
        }

        @Override
        public void reset() {
            filter.reset();
        }
    }

    /** y[n] = (sum of b[k]*x[n-k] - sum over k>=1 of a[k]*y[n-k]) / a[0]. */
    public static class IIRFilter implements StatefulMapFunction<float[]> {
        private final double[] b;
        private final double[] a;
        private final double[] x;
        private final double[] y;

        public IIRFilter(final double[] b, final double[] a) {
            this.b = b;
            this.a = a;
            this.x = new double[b.length];
            this.y = new double[a.length];
        }

        @Override
        public float[] map(final float[] data) {
            final float[] out = new float[data.length];
            for (int n = 0; n < data.length; n++) {
                // x[k] and y[k] hold the input and output k samples back
                System.arraycopy(x, 0, x, 1, x.length - 1);
                System.arraycopy(y, 0, y, 1, y.length - 1);
                x[0] = data[n];
                double sum = 0;
                for (int k = 0; k < b.length; k++) sum += b[k] * x[k];
                for (int k = 1; k < a.length; k++) sum -= a[k] * y[k];
                y[0] = sum / a[0];
                out[n] = (float) y[0];
            }
            return out;
        }

        @Override
        public void reset() {
            java.util.Arrays.fill(x, 0);
            java.util.Arrays.fill(y, 0);
        }
    }
}
