/*
 * Measures how much the spectrum changes from one audio frame to the next, as a distance between
 * the two frames' power or magnitude arrays. Each constructor hands a FluxCalculator to
 * setFluxCalculator from AbstractFluxProcessor, which later calls flux with the previous and the
 * current frame. The default setup uses powers, Euclidean distance and the normalize flag switched
 * on. The two static factories let callers pick powers or magnitudes together with any float-array
 * distance function.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.math.Floats;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.math.DistanceFunction;
import com.fenrerix.jipes.math.DistanceFunctions;

/**
 * SpectralFluxProcessor.
 */
public class SpectralFluxProcessor<T extends AudioBuffer> extends AbstractFluxProcessor<T> {

    public SpectralFluxProcessor(final FluxCalculator<T> DIFFERENCE_CALCULATOR) {
        setFluxCalculator(DIFFERENCE_CALCULATOR);
    }

    public SpectralFluxProcessor() {
        this(createPowerFluxCalculator(DistanceFunctions.EUCLIDEAN_DISTANCE, true));
    }

    public static <E extends AudioBuffer> FluxCalculator<E> createPowerFluxCalculator(final DistanceFunction<float[]> DISTANCE_FUNCTION, final boolean NORMALIZE) {
        return new PowerFluxCalculator<E>(DISTANCE_FUNCTION, NORMALIZE);
    }

    public static <E extends AudioBuffer> FluxCalculator<E> createMagnitudeFluxCalculator(final DistanceFunction<float[]> DISTANCE_FUNCTION, final boolean NORMALIZE) {
        return new MagnitudeFluxCalculator<E>(DISTANCE_FUNCTION, NORMALIZE);
    }

    /**
     * Reads the frames' power arrays. The magnitude calculator below is identical except that it
     * reads magnitudes.
     */
    private static class PowerFluxCalculator<A extends AudioBuffer> extends AbstractFluxCalculator<A> {

        private boolean normalize;

        private PowerFluxCalculator(final DistanceFunction<float[]> DISTANCE_FUNCTION, final boolean NORMALIZE) {
            super(DISTANCE_FUNCTION);
            this.normalize = NORMALIZE;
        }

        public float flux(final A LAST_FRAME, final A CURRENT_FRAME) {
            // Works on copies, so anything Floats.scale does to the arrays cannot reach the
            // buffers' own data.
            final float[] PREVIOUS_VALUES = LAST_FRAME.getPowers().clone();
            final float[] VALUES = CURRENT_FRAME.getPowers().clone();
            // scale both the last and the current values
            if (normalize) {
                // Both copies get the same call with factor 1f, so they are treated alike before
                // being compared.
                Floats.scale(PREVIOUS_VALUES, 1f);
                Floats.scale(VALUES, 1f);
            }
            // The distance is taken from the current frame to the previous one; for a symmetric
            // distance the order does not matter.
            return distanceFunction.distance(VALUES, PREVIOUS_VALUES);
        }

        public String toString() {
            return "PowerFluxCalculator{" +
                    "distanceFunction=" + this.distanceFunction +
                    '}';
        }
    }

    private static class MagnitudeFluxCalculator<A extends AudioBuffer> extends AbstractFluxCalculator<A> {

        private boolean normalize;

        private MagnitudeFluxCalculator(final DistanceFunction<float[]> DISTANCE_FUNCTION, final boolean NORMALIZE) {
            super(DISTANCE_FUNCTION);
            this.normalize = NORMALIZE;
        }

        public float flux(final A LAST_FRAME, final A CURRENT_FRAME) {
            // Copies are taken for the same reason as in the power calculator.
            final float[] PREVIOUS_VALUES = LAST_FRAME.getMagnitudes().clone();
            final float[] VALUES = CURRENT_FRAME.getMagnitudes().clone();
            // scale both the last and the current values
            if (normalize) {
                Floats.scale(PREVIOUS_VALUES, 1f);
                Floats.scale(VALUES, 1f);
            }
            // The result is distance(current, previous), using whatever DistanceFunction the
            // caller supplied.
            return distanceFunction.distance(VALUES, PREVIOUS_VALUES);
        }

        public String toString() {
            return "MagnitudeFluxCalculator{" +
                    "distanceFunction=" + this.distanceFunction +
                    '}';
        }
    }

}
