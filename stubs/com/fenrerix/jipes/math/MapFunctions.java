/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: factories of map functions on sample arrays and of running statistics.
 */
package com.fenrerix.jipes.math;

public final class MapFunctions {

    private MapFunctions() {
    }

    /** Maps the short range to [-1, 1). */
    public static MapFunction<float[]> createShortToOneNormalization() {
        return data -> {
            final float[] out = new float[data.length];
            for (int i = 0; i < data.length; i++) out[i] = data[i] / 32768f;
            return out;
        };
    }

    public static MapFunction<float[]> createAbsFunction() {
        return data -> {
            final float[] out = new float[data.length];
            for (int i = 0; i < data.length; i++) out[i] = Math.abs(data[i]);
            return out;
        };
    }

    /** Folds the input onto {@code length} values: out[i % length] += in[i]. */
    public static MapFunction<float[]> createWrapFunction(final int length) {
        return data -> {
            final float[] out = new float[length];
            for (int i = 0; i < data.length; i++) out[i % length] += data[i];
            return out;
        };
    }

    /** Running arithmetic mean of all values so far. */
    public static StatefulMapFunction<Float> createArithmeticMeanFunction() {
        return new Running() {
            @Override
            Float value() {
                return (float) (sum / count);
            }
        };
    }

    /** Running (population) standard deviation of all values so far. */
    public static StatefulMapFunction<Float> createStandardDeviationFunction() {
        return new Running() {
            @Override
            Float value() {
                final double mean = sum / count;
                return (float) Math.sqrt(Math.max(0, sumOfSquares / count - mean * mean));
            }
        };
    }

    /** Running share of the values so far that are below {@code fraction} times their mean. */
    public static StatefulMapFunction<Float> createFractionFunction(final float fraction) {
        return new Running() {
            @Override
            Float value() {
                final double threshold = fraction * sum / count;
                int below = 0;
                for (int i = 0; i < count; i++) if (values[i] < threshold) below++;
                return below / (float) count;
            }
        };
    }

    /** Running centroid of the values so far: sum of i*v(i) / sum of v(i), i counted from 1. */
    public static StatefulMapFunction<Float> createCentroidFunction() {
        return new Running() {
            @Override
            Float value() {
                double weighted = 0;
                for (int i = 0; i < count; i++) weighted += (i + 1) * values[i];
                return (float) (weighted / sum);
            }
        };
    }

    private abstract static class Running implements StatefulMapFunction<Float> {
        double sum;
        double sumOfSquares;
        float[] values = new float[64];
        int count;

        abstract Float value();

        @Override
        public Float map(final Float v) {
            if (count == values.length) values = java.util.Arrays.copyOf(values, count * 2);
            values[count++] = v;
            sum += v;
            sumOfSquares += v * (double) v;
            return value();
        }

        @Override
        public void reset() {
            sum = 0;
            sumOfSquares = 0;
            count = 0;
        }
    }
}
