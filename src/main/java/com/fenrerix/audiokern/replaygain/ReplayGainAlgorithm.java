package com.fenrerix.audiokern.replaygain;

import com.fenrerix.audiokern.audioprocessor.FloatCollector;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.InterleavedChannelSplit;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.AggregateFunction;
import com.fenrerix.jipes.math.AggregateFunctions;
import com.fenrerix.jipes.math.Filters;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.universal.Aggregate;
import com.fenrerix.jipes.universal.Join;
import com.fenrerix.jipes.universal.Mapping;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the replay gain algorithm.
 *
 * @see "[1] ReplayGain specification - Proposals for a standard"
 * @see "[2] ReplayGain Proposal 2001"
 */
public class ReplayGainAlgorithm {

    private static final Logger LOG = LoggerFactory.getLogger(ReplayGainAlgorithm.class);

    /**
     * Creates a new audio processor.
     *
     * @param audioFileFormat audio file format.
     * @return a new SignalProcessor instance
     */
    public SignalProcessor<AudioBuffer, AudioBuffer> createPipeline(final AudioFileFormat audioFileFormat) {
        final InterleavedChannelSplit splitter = new InterleavedChannelSplit();
        // A window of 2205 samples equals 50 ms at 44.1 kHz. The third argument passed to
        // connectRmsPipelines is ignored.
        final int reconstructionBuffer = 2205;
        connectRmsPipelines(splitter, reconstructionBuffer, 2);
        // In the 2001 proposal, peak information was included in ReplayGain - but this was removed later.
        connectPeakPipelines(splitter, 2);
        return splitter;
    }

    public static ReplayGain extractReplayGain(final Map<Object, Object> result, final int bitsPerSample) {
        final float[] vrmsAll = (float[]) result.get("vrmsAll");
        final Number peakNumber = (Number) result.get("peak");
        if (vrmsAll != null && peakNumber != null) {
            final int peak = peakNumber.intValue();

            // acc. to [1] 95th percentile
            // This sorts the array stored in the result map in place, so callers will see it
            // reordered afterwards.
            Arrays.sort(vrmsAll);
            if (LOG.isDebugEnabled())
                LOG.debug(new StringBuilder().append("vrmsAll.length: ").append(vrmsAll.length).append(", index: ").append(Math.round(vrmsAll.length * 0.95f)).toString());
            // Rounding can reach the array length, so the index is clamped. For example, with 20
            // values round(19.0) = 19. An empty array throws an exception.
            float vrmsPercentile = vrmsAll[Math.min(Math.round(vrmsAll.length * 0.95f), vrmsAll.length - 1)];

            final ReplayGain replayGain = new ReplayGain();

            // absolute values do not matter, when all we want to know is the change we have to apply
            replayGain.setDecibelChange((float) (-25.5261846268009 - vrmsPercentile));

            // A value of 0 or less, meaning the bit depth is unknown, defaults to 16.
            replayGain.setBitsPerSample(bitsPerSample > 0 ? bitsPerSample : 16);
            replayGain.setPeak(peak);
            return replayGain;
        }
        return null;
    }

    /**
     * Connects the per-channel peak pipelines, collecting the overall peak as "peak".
     */
    private void connectPeakPipelines(final InterleavedChannelSplit splitter, final int reconstructionBufferSize) {
        // Exactly two channels are assumed. The Join emits once both channel pipelines have
        // delivered a value.
        final Join joiner = new Join(2, new PeakJoinerFunction());
        for (int i = 0; i < 2; i++) {
            final SignalPipeline<AudioBuffer, Float> pipeline = new SignalPipeline<AudioBuffer, Float>(
                    new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(MapFunctions.createAbsFunction())),
                    new Aggregate<AudioBuffer, Float>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.MAXIMUM))
            );
            splitter.connectTo(i, pipeline);
            pipeline.connectTo(joiner);
        }
        final FloatCollector peakPerBufferCollector = new FloatCollector();
        joiner.connectTo(peakPerBufferCollector);
        // The per-buffer maxima across both channels are reduced again to a single overall peak.
        peakPerBufferCollector.connectTo(new Aggregate<float[], Float>(AggregateFunctions.MAXIMUM, "peak"));
    }

    /**
     * Connects the per-channel loudness pipelines, whose joined values are collected as "vrmsAll".
     *
     * @param splitter channel splitter
     * @param reconstructionBufferSize window size
     * @param reconstructionBufferOverlap not used
     */
    private void connectRmsPipelines(final InterleavedChannelSplit splitter, int reconstructionBufferSize, int reconstructionBufferOverlap) {
        final Join joiner = new Join(2, new RMSJoinerFunction(2));
        joiner.connectTo(new FloatCollector("vrmsAll"));
        for (int i = 0; i < 2; i++) {

            // Equal loudness filtering, using the "yulewalk" approximation described in [1] Table 5.

            // This is the first filter of [1] Table 5
            final Filters.IIRFilter equalLoudness1 = new Filters.IIRFilter(
                    // b array
                    new double[]{
                            0.0541865640643, -0.02911007808948, -0.00848709379851,
                            -0.00851165645469, -0.00834990904936, 0.02245293253339,
                            -0.02596338512915, 0.01624864962975, -0.00240879051584,
                            0.00674613682247, -0.00187763777362},
                    // a array
                    new double[]{
                            1.0, -3.47845948550071, 6.36317777566148,
                            -8.54751527471874, 9.47693607801280, -8.81498681370155,
                            6.85401540936998, -4.39470996079559, 2.19611684890774,
                            -0.75104302451432, 0.13149317958808});

            // This is the second filter of [1] Table 5
            final Filters.IIRFilter butterworthFilter = new Filters.IIRFilter(
                    // b array
                    new double[]{
                            0.98500175787242, -1.97000351574484, 0.98500175787242},
                    // a array
                    new double[]{
                            1.0, -1.96977855582618, 0.97022847566350});

            final SignalPipeline<AudioBuffer, Float> pipeline = new SignalPipeline<AudioBuffer, Float>(
                    new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
                    new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(equalLoudness1)),
                    new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(butterworthFilter)),
                    new SlidingWindow(reconstructionBufferSize, reconstructionBufferSize),
                    // RMS
                    new Aggregate<AudioBuffer, Float>(new MeanSquareFunction())
            );
            splitter.connectTo(i, pipeline);
            pipeline.connectTo(joiner);
        }
    }

    private static class RMSJoinerFunction implements AggregateFunction<List<Float>, Float> {
        /**
         * The epsilon keeps log10 finite for silent blocks. All-zero input gives 10*log10(1e-10) =
         * -100 dB.
         */
        private static final double EPSILON = Math.pow(10, -10); // sometimes we get 0.0 elements in the list, so we make sure we are never below 10^-10
        private int channelCount;

        public RMSJoinerFunction(int channelCount) {
            this.channelCount = channelCount;
        }

        public Float aggregate(final List<Float> vrmsList) {
            double vrmsCombined = 0;
            final int size = vrmsList.size();
            // The switch has only a default branch, so every list size takes the same path.
            switch (size) {
                default:
                    for (int i = 0; i < size; i++) {
                        vrmsCombined += vrmsList.get(i);
                    }
                    // The mean-square values of the channels are averaged and converted to dB. For
                    // example, 0.01 and 0.03 give 10*log10(0.02), about -17 dB.
                    vrmsCombined = 10.0 * Math.log10(vrmsCombined / channelCount + EPSILON);
                    break;
            }
            return (float) vrmsCombined;
        }
    }

    private static class MeanSquareFunction implements AggregateFunction<AudioBuffer, Float> {

        public Float aggregate(final AudioBuffer audioBuffer) {
            // running mean of the squared samples
            final float[] data = audioBuffer.getData();
            int n = 0;
            double mean = 0;
            for (float x : data) {
                n++;
                final double delta = x * x - mean;
                // This is an incremental mean, which avoids accumulating one large sum. Empty data
                // returns 0.
                mean += (delta / n);
            }
            return (float) mean;
        }
    }

    private static class PeakJoinerFunction implements AggregateFunction<List<Float>, Float> {

        public Float aggregate(final List<Float> peakList) {
            // Starting from 0 is valid because the inputs are absolute values. An empty list
            // yields 0.
            float peak = 0;
            for (final Float p : peakList) {
                peak = Math.max(peak, p);
            }
            return peak;
        }
    }

}
