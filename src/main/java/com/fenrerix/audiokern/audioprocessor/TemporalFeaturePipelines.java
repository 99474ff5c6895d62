package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.AggregateFunctions;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.universal.Aggregate;
import com.fenrerix.jipes.universal.Mapping;

/**
 * TemporalFeaturePipelines.
 */
public final class TemporalFeaturePipelines {

    private TemporalFeaturePipelines() {
    }

    /**
     * Creates a pipeline that aggregates the zero crossing rates and stops after the n-th frame.
     *
     * @param attributeName  attribute name for result attribute
     * @param numberOfFrames the number of frames to consider.
     * @return pipeline
     */
    public static SignalPipeline<AudioBuffer, Float> createZeroCrossingRatePipeline(final String attributeName, final int numberOfFrames) {
        // Stage order matters here. Mono comes first so the frame filter and aggregate see a
        // single channel.
        return new SignalPipeline<AudioBuffer, Float>(
                new Mono(), // make mono
                new FrameNumberFilter(0, numberOfFrames), // after we processed this number of frames, we don't need to continue
                new Aggregate<AudioBuffer, Float>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.ZERO_CROSSING_RATE)), // zero crossing rate
                new Mapping<Float, Float>(MapFunctions.createArithmeticMeanFunction(), attributeName) // average
        );
    }

    /**
     * Creates a pipeline that aggregates the average root mean square on energy values and stops after the n-th frame.
     *
     * @param attributeName  attribute name for result attribute
     * @param windowSize     window size (in samples)
     * @param numberOfFrames the number of frames to consider.
     * @return pipeline
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageRootMeanSquarePipeline(final String attributeName, final int windowSize, final int numberOfFrames) {
        return new SignalPipeline<AudioBuffer, Float>(
                new Mono(), // make mono
                new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())), // convert to float
                new SlidingWindow<AudioBuffer>(windowSize, windowSize), // window of n samples
                new FrameNumberFilter(0, numberOfFrames), // after we processed this number of frames, we don't need to continue
                new Aggregate<AudioBuffer, Float>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.ROOT_MEAN_SQUARE)), // root mean square signal energy
                new Mapping<Float, Float>(MapFunctions.createArithmeticMeanFunction(), attributeName) // average
        );
    }

    /**
     * This is the same chain as the average RMS pipeline, but the final mapping reports the spread
     * of per-window RMS values instead of their mean.
     */
    public static SignalPipeline<AudioBuffer, Float> createStandardDeviationRootMeanSquarePipeline(final String attributeName, final int windowSize, final int numberOfFrames) {
        return new SignalPipeline<AudioBuffer, Float>(
                new Mono(), // make mono
                new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())), // convert to float
                new SlidingWindow<AudioBuffer>(windowSize, windowSize), // window of n samples
                new FrameNumberFilter(0, numberOfFrames), // after we processed this number of frames, we don't need to continue
                new Aggregate<AudioBuffer, Float>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.ROOT_MEAN_SQUARE)), // root mean square signal energy
                new Mapping<Float, Float>(MapFunctions.createStandardDeviationFunction(), attributeName) // standard deviation
        );
    }

    /**
     * Unlike the other pipelines, this one keeps every per-window RMS value as a float array
     * instead of reducing them to one number.
     */
    public static SignalPipeline<AudioBuffer, float[]> createRootMeanSquarePipeline(final String attributeName, final int windowSize, final int numberOfFrames) {
        return new SignalPipeline<AudioBuffer, float[]>(
                new Mono(), // make mono
                new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())), // convert to float
                new SlidingWindow<AudioBuffer>(windowSize, windowSize), // window of n samples
                new FrameNumberFilter(0, numberOfFrames), // after we processed this number of frames, we don't need to continue
                new Aggregate<AudioBuffer, Float>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.ROOT_MEAN_SQUARE)), // root mean square signal energy
                new FloatCollector(attributeName) // collect values
        );
    }

    /**
     * Creates a pipeline that finds low energy windows and stops after the n-th frame.
     *
     * @param attributeName  attribute name for result attribute
     * @param windowSize     window size (in samples)
     * @param fraction       percentage of data to be considered as low
     * @param numberOfFrames the number of frames to consider.
     * @return pipeline
     */
    public static SignalPipeline<AudioBuffer, Float> createLowEnergyWindowsFractionPipeline(final String attributeName, final int windowSize, final float fraction, final int numberOfFrames) {
        // Samples are normalized before windowing, so the RMS values and therefore the low-energy
        // threshold are independent of the input's short range.
        return new SignalPipeline<AudioBuffer, Float>(
                new Mono(), // make mono
                new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())), // convert to float
                new SlidingWindow<AudioBuffer>(windowSize, windowSize), // window of n samples
                new FrameNumberFilter(0, numberOfFrames), // after we processed this number of frames, we don't need to continue
                new Aggregate<AudioBuffer, Float>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.ROOT_MEAN_SQUARE)), // root mean square signal energy
                new Mapping<Float, Float>(MapFunctions.createFractionFunction(fraction), attributeName) // fraction of low energy windows
        );
    }

    /**
     * Creates a pipeline that calculates the temporal energy centroid for signal energy data and stops after the n-th frame.
     *
     * @param attributeName  attribute name for result attribute
     * @param windowSize     window size (in samples)
     * @param numberOfFrames the number of frames to consider.
     * @return pipeline
     */
    public static SignalPipeline<AudioBuffer, Float> createTemporalCentroidPipeline(final String attributeName, final int windowSize, final int numberOfFrames) {
        // The centroid is computed over the sequence of per-window RMS values, which places the
        // energy "centre of mass" in time, measured in windows.
        return new SignalPipeline<AudioBuffer, Float>(
                new Mono(), // make mono
                new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())), // convert to float
                new SlidingWindow<AudioBuffer>(windowSize, windowSize), // window of n samples
                new FrameNumberFilter(0, numberOfFrames), // after we processed this number of frames, we don't need to continue
                new Aggregate<AudioBuffer, Float>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.ROOT_MEAN_SQUARE)), // root mean square signal energy
                new Mapping<Float, Float>(MapFunctions.createCentroidFunction(), attributeName)
        );
    }

}
