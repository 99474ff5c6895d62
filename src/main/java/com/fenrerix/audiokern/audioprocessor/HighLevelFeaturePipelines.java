/*
 * Builds jipes signal pipelines that turn audio into novelty values, either per frame or averaged
 * into one Float.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.FFT;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.AggregateFunctions;
import com.fenrerix.jipes.math.DistanceFunction;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.math.WindowFunctions;
import com.fenrerix.jipes.universal.Aggregate;
import com.fenrerix.jipes.universal.Mapping;

/**
 * Contains pipelines calculating high level features.
 */
public final class HighLevelFeaturePipelines {

    private HighLevelFeaturePipelines() {
        // prevent instantiation
    }

    public static SignalPipeline<AudioBuffer, AudioBuffer> createNoveltyPipeline(final String aggregateName, final int size, final int hopSize,
                                                                                 final DistanceFunction<float[]> distanceFunction, final int frameLimit) {
        // Stages run in this order: mixdown to mono, normalization of short sample values to one,
        // windows of size samples every hopSize samples, a frame-number filter from 0 to
        // frameLimit, a Hamming window of the same size, FFT, and novelty computed with
        // distanceFunction on the buffer data. The Hamming length must equal the sliding window
        // size so that each window is weighted over its full length.
        return new SignalPipeline<AudioBuffer, AudioBuffer>(
                new Mono(),
                new Mapping(
                        AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())
                ),
                new SlidingWindow(size, hopSize),
                new FrameNumberFilter(0, frameLimit),
                new Mapping(
                        AudioBufferFunctions.createMapFunction(new WindowFunctions.Hamming(size))
                ),
                new FFT(),
                new NoveltyProcessor(aggregateName, AudioBufferFunctions.createDistanceFunction(distanceFunction), false)
        );
    }


    public static SignalPipeline<AudioBuffer, Float> createAverageNoveltyPipeline(final String aggregateName, final int size, final int hopSize,
                                                                                  final DistanceFunction<float[]> distanceFunction, final int frameLimit) {
        // The inner pipeline gets a null name, so aggregateName labels only the arithmetic mean
        // that joinWith appends after the novelty stage.
        final Aggregate aggregate = new Aggregate(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.ARITHMETIC_MEAN), aggregateName);
        return createNoveltyPipeline(null, size, hopSize, distanceFunction, frameLimit).joinWith(aggregate);
    }
}
