/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: lifts functions on float arrays to functions on audio buffers; they work on
 * the buffer's real part, but for the magnitude map function and the distance function, which
 * compare magnitudes.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.math.AggregateFunction;
import com.fenrerix.jipes.math.DistanceFunction;
import com.fenrerix.jipes.math.MapFunction;
import com.fenrerix.jipes.math.StatefulMapFunction;

public final class AudioBufferFunctions {

    private AudioBufferFunctions() {
    }

    public static <T extends AudioBuffer> MapFunction<T> createMapFunction(final MapFunction<float[]> function) {
        if (function instanceof StatefulMapFunction) {
            return createStatefulMapFunction((StatefulMapFunction<float[]>) function);
        }
        return buffer -> derive(buffer, function.map(buffer.getData()));
    }

    public static <T extends AudioBuffer> StatefulMapFunction<T> createStatefulMapFunction(final StatefulMapFunction<float[]> function) {
        return new StatefulMapFunction<T>() {
            @Override
            public T map(final T buffer) {
                return derive(buffer, function.map(buffer.getData()));
            }

            @Override
            public void reset() {
                function.reset();
            }
        };
    }

    public static <T extends AudioBuffer> MapFunction<T> createMagnitudeMapFunction(final MapFunction<float[]> function) {
        return buffer -> derive(buffer, function.map(buffer.getMagnitudes()));
    }

    public static <T extends AudioBuffer> AggregateFunction<T, Float> createAggregateFunction(final AggregateFunction<float[], Float> function) {
        return buffer -> function.aggregate(buffer.getData());
    }

    public static <T extends AudioBuffer> DistanceFunction<T> createDistanceFunction(final DistanceFunction<float[]> function) {
        return (a, b) -> function.distance(a.getMagnitudes(), b.getMagnitudes());
    }

    @SuppressWarnings("unchecked")
    private static <T extends AudioBuffer> T derive(final T buffer, final float[] real) {
        return (T) buffer.derive(real, null);
    }
}
