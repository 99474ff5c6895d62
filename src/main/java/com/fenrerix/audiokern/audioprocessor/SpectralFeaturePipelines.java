package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.filter.FIRFilter;
import com.fenrerix.audiokern.math.Floats;
import com.fenrerix.audiokern.psychoacoustics.AuditoryMasking;
import com.fenrerix.audiokern.psychoacoustics.Bark;
import com.fenrerix.audiokern.psychoacoustics.Decibel;
import com.fenrerix.audiokern.psychoacoustics.OuterEarModel;
import com.fenrerix.audiokern.psychoacoustics.ResonanceCurve;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.BandSplit;
import com.fenrerix.jipes.audio.FFT;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.MultiBand;
import com.fenrerix.jipes.audio.MultiBandSpectrum;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.AggregateFunction;
import com.fenrerix.jipes.math.AggregateFunctions;
import com.fenrerix.jipes.math.MapFunction;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.math.StatefulMapFunction;
import com.fenrerix.jipes.math.WindowFunctions;
import com.fenrerix.jipes.universal.Aggregate;
import com.fenrerix.jipes.universal.Join;
import com.fenrerix.jipes.universal.Mapping;

import java.util.List;

/**
 * Collection of pipelines to extract spectral features of an audio file.
 */
public final class SpectralFeaturePipelines {

    private SpectralFeaturePipelines() {
    }

    /**
     * Create a signal pipeline that extracts the spectral flatness feature.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageSpectralFlatnessPipeline(final String name, final int windowSize, final int hopSize, final int numberOfFrames) {
        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new Mapping<>(AudioSpectrumFunctions.createGroupPowerSpectrumFunction()),
            new Mapping<>(AudioSpectrumFunctions.createSpectralFlatnessFunction(-8, 24)),
            new Aggregate<>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.ARITHMETIC_MEAN)),
            new Mapping<>(MapFunctions.createArithmeticMeanFunction(), name)
        );
    }

    /**
     * Create a signal pipeline that extracts the average spectral centroid feature.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageSpectralCentroidPipeline(final String name, final int windowSize, final int hopSize, final int numberOfFrames) {
        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new Aggregate<>(AudioSpectrumFunctions.SPECTRAL_CENTROID),
            new Mapping<>(MapFunctions.createArithmeticMeanFunction(), name)
        );
    }

    /**
     * Create a signal pipeline that extracts the average spectral spread feature.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageSpectralSpreadPipeline(final String name, final int windowSize, final int hopSize, final int numberOfFrames) {
        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new Aggregate<>(AudioSpectrumFunctions.SPECTRAL_SPREAD),
            new Mapping<>(MapFunctions.createArithmeticMeanFunction(), name)
        );
    }

    /**
     * Create a signal pipeline that extracts the average spectral flux feature.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageSpectralFluxPipeline(final String name, final int windowSize, final int hopSize, final int numberOfFrames) {
        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new SpectralFluxProcessor(),
            new Mapping<>(MapFunctions.createArithmeticMeanFunction(), name)
        );
    }

    /**
     * Create a signal pipeline that extracts the average spectral variability feature.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageSpectralVariabilityPipeline(final String name, final int windowSize, final int hopSize, final int numberOfFrames) {
        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new Aggregate<>(MAGNITUDE_STANDARD_DEVIATION),
            new Mapping<>(MapFunctions.createArithmeticMeanFunction(), name)
        );
    }

    /**
     * Create a signal pipeline that calculates the standard deviation of the spectral variability over all frames.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createStandardDeviationSpectralVariabilityPipeline(final String name, final int windowSize, final int hopSize, final int numberOfFrames) {
        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new Aggregate<>(MAGNITUDE_STANDARD_DEVIATION),
            new Mapping<>(MapFunctions.createStandardDeviationFunction(), name)
        );
    }

    /**
     * Create a signal pipeline that extracts the average spectral roll-off feature.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param rollOf roll-off point
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageSpectralRollOffPipeline(final String name, final int windowSize, final int hopSize, final float rollOf, final int numberOfFrames) {
        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new Aggregate<>(AudioSpectrumFunctions.createRollOffFunction(rollOf)),
            new Mapping<>(MapFunctions.createArithmeticMeanFunction(), name)
        );
    }

    /**
     * Create a signal pipeline that extracts the average spectral brightness feature.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param cutoff cutoff frequency in Hz
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageSpectralBrightnessPipeline(final String name, final int windowSize, final int hopSize, final float cutoff, final int numberOfFrames) {
        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new Aggregate<>(AudioSpectrumFunctions.createBrightnessFunction(cutoff)),
            new Mapping<>(MapFunctions.createArithmeticMeanFunction(), name)
        );
    }

    /**
     * Create a signal pipeline that extracts the average relative spectral entropy feature.
     *
     * @param name output signal name
     * @param windowSize window size used in sliding window
     * @param hopSize hop size used in sliding window
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createAverageRelativeSpectralEntropyPipeline(final String name, final int windowSize, final int hopSize, final int numberOfFrames) {
        // band limits half a cent below 55Hz and 28160Hz
        final double lowFrequency = 55 * Math.pow(2, -0.0004166666666666667);
        // 440 * 64 = 28160 Hz, six octaves above 440 Hz. Together with 55 Hz this spans 9 octaves.
        // The exponent -1/2400 of an octave is half a cent.
        final double highFrequency = 440 * 64 * Math.pow(2, -0.0004166666666666667);
        // 9 * 1200 = 10800 bands, so each band is one cent wide.
        final int numberOfBands = 12 * 100 * 9; // 9 octaves with 1200 cents each
        // Folding at 1200 cents sums all octaves onto one octave of cent bins.
        final int wrapCent = 12 * 100;
        // A 70-tap box filter smooths across neighbouring cent bins. The state of the stateful FIR
        // carries over between frames.
        final double[] lowPassCoefficients = new double[70];
        // prepare moving average filter kernel
        for (int i = 0; i < lowPassCoefficients.length; i++) {
            // Each tap is 1/70, so the kernel sums to 1 and keeps the overall level.
            lowPassCoefficients[i] = 1f / lowPassCoefficients.length;
        }

        return new SignalPipeline<>(
            new Mono(),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
            new SlidingWindow(windowSize, hopSize),
            new FrameNumberFilter(0, numberOfFrames),
            new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))),
            new FFT(),
            new MultiBand(MultiBandSpectrum.createLogarithmicBands((float)lowFrequency, (float)highFrequency, numberOfBands)),
            new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createWrapFunction(wrapCent))),
            new Mapping<>(AudioBufferFunctions.createStatefulMapFunction(new FIRFilter(lowPassCoefficients))),
            new Aggregate<>(AudioBufferFunctions.createAggregateFunction(AggregateFunctions.RELATIVE_ENTROPY)),
            new Mapping<>(MapFunctions.createArithmeticMeanFunction(), name)
        );
    }
    /**
     * Creates a pipeline that outputs a LinearFrequencySpectrum containing the fluctuation magnitudes summed up over all frames processed so far.
     *
     * @param name output signal name
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, LinearFrequencySpectrum> createSummarizedSpectralFluctuationPipeline(final String name, final int numberOfFrames) {
        final Mapping<LinearFrequencySpectrum, LinearFrequencySpectrum> sumMapping = new Mapping<>(
            new StatefulMapFunction<LinearFrequencySpectrum>() {
                private float[] magnitudeSum;

                @Override
                public final void reset() {
                    magnitudeSum = null;
                }

                @Override
                public final LinearFrequencySpectrum map(final LinearFrequencySpectrum lfs) {
                    // Copies into a new array sized by the number of samples. Any magnitudes
                    // beyond lfsMagnitudes.length stay zero.
                    final float[] magnitudes = new float[lfs.getNumberOfSamples()];
                    final float[] lfsMagnitudes = lfs.getMagnitudes();
                    System.arraycopy(lfsMagnitudes, 0, magnitudes, 0, lfsMagnitudes.length);
                    // The first frame fixes the length of the sum. The reset method clears it so
                    // the next run starts over.
                    if (magnitudeSum == null) magnitudeSum = new float[magnitudes.length];
                    magnitudeSum = Floats.sum(magnitudeSum, magnitudes);
                    // The running sum array itself is passed to derive, and later frames keep
                    // adding to it.
                    return lfs.derive(magnitudeSum, null);
                }
            }, name);
        // The inner pipeline gets a null name, so only the last mapping carries the output name.
        return createFrameSummarizedSpectralFluctuationPipeline(null, numberOfFrames).joinWith(sumMapping);
    }

    /**
     * Creates a pipeline that outputs a LinearFrequencySpectrum containing the fluctuation magnitudes averaged over all frames processed so far.
     *
     * @param name output signal name
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, LinearFrequencySpectrum> createAverageSpectralFluctuationPipeline(final String name, final int numberOfFrames) {
        final Mapping<LinearFrequencySpectrum, LinearFrequencySpectrum> averageMapping = new Mapping<>(
            new StatefulMapFunction<LinearFrequencySpectrum>() {
                private float[] magnitudeSum;
                private int frameCount;

                @Override
                public final void reset() {
                    magnitudeSum = null;
                    frameCount = 0;
                }

                @Override
                public final LinearFrequencySpectrum map(final LinearFrequencySpectrum lfs) {
                    final float[] magnitudes = new float[lfs.getNumberOfSamples()];
                    final float[] lfsMagnitudes = lfs.getMagnitudes();
                    System.arraycopy(lfsMagnitudes, 0, magnitudes, 0, lfsMagnitudes.length);
                    if (magnitudeSum == null) magnitudeSum = new float[magnitudes.length];
                    magnitudeSum = Floats.sum(magnitudeSum, magnitudes);
                    frameCount++;
                    // Cloned so that dividing for this frame's average does not change the running
                    // sum.
                    final float[] average = magnitudeSum.clone();
                    for (int i = 0; i < average.length; i++) {
                        // This is a running mean over all frames seen so far. After frames with
                        // values 2 and 4, the output is 3.
                        average[i] = average[i] / frameCount;
                    }
                    return lfs.derive(average, null);
                }
        }, name);
        return createFrameSummarizedSpectralFluctuationPipeline(null, numberOfFrames).joinWith(averageMapping);
    }

    /**
     * Fluctuation spectrum. Outputs the maximum value of the averaged fluctuation spectrum. Equivalent of {@link #createAverageSpectralFluctuationPipeline(String, int)}
     * except for what it returns in the end.
     *
     * @param name output signal name
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, Float> createSpectralFluctuationPeakPipeline(final String name, final int numberOfFrames) {
        final Aggregate<LinearFrequencySpectrum, Float> agg = new Aggregate<>(
            AudioBufferFunctions.createAggregateFunction(AggregateFunctions.MAXIMUM), name);
        // The maximum is taken over every emitted running average, not just the final one.
        return createAverageSpectralFluctuationPipeline(null, numberOfFrames).joinWith(agg);
    }

    /**
     * This pipeline computes a fluctuation spectrum for each Bark band and sums them up, generating one summarized
     * spectral fluctuation spectrum.
     *
     * @param name output signal name
     * @param numberOfFrames number of frames that should be considered
     * @return signal pipeline object (non-null)
     */
    public static SignalPipeline<AudioBuffer, LinearFrequencySpectrum> createFrameSummarizedSpectralFluctuationPipeline(final String name, final int numberOfFrames) {
        final float maskPruneThreshold = 0.01f;
        // These sizes are fixed here and do not depend on the caller, unlike the other pipelines.
        final int windowSize = 1024;
        final int hopSize = 512;

        // ... Psycho-acoustic model
        final OuterEarModel.Terhardt<LinearFrequencySpectrum> oem = new OuterEarModel.Terhardt<>();
        final float[] frequencyLimits = Bark.BAND_BOUNDARIES;

        // Waits for one input per Bark band (the number of boundaries minus 1) before summing.
        final Join<LinearFrequencySpectrum> psychoacousticSumJoin = new Join<>(frequencyLimits.length-1, new MagnitudesSumFunction<LinearFrequencySpectrum>(), name);

        // splits the output of the psychoacoustic model into one signal per Bark band
        final BandSplit bandSplitter = new BandSplit(2048);
        // one FFT and fluctuation mapping per band, all joined again
        for (int i = 0; i < frequencyLimits.length-1; i++) {
            // Each band needs its own FFT and fluctuation mapping, because a processor feeds only
            // the band it is connected to.
            final FFT fft = new FFT(maskPruneThreshold);
            // Output i of the splitter must line up with band i of the MultiBand limits below.
            bandSplitter.connectTo(i, fft);
            final Mapping<LinearFrequencySpectrum, LinearFrequencySpectrum> fluctuation = new Mapping<>(new ResonanceCurve.Fluctuation());
            fft.connectTo(fluctuation);
            fluctuation.connectTo(psychoacousticSumJoin);
        }

        final SignalProcessor<AudioBuffer, AudioBuffer> mono = new Mono();
        // Order matters: the ear model is applied to the linear spectrum before bands are formed,
        // and masking is applied before conversion to decibels.
        mono.connectTo(new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())))
            .connectTo(new SlidingWindow(windowSize, hopSize))
            .connectTo(new FrameNumberFilter(0, numberOfFrames))
            .connectTo(new Mapping<>(AudioBufferFunctions.createMapFunction((MapFunction)new WindowFunctions.Hamming(windowSize))))
            .connectTo(new FFT())
            .connectTo(new Mapping<>(oem))
            .connectTo(new MultiBand(frequencyLimits))
            .connectTo(new Mapping<>(AudioBufferFunctions.createMagnitudeMapFunction(AuditoryMasking.SCHROEDER_MAGNITUDE_MASK)))
            .connectTo(new Mapping<>(AudioBufferFunctions.createMagnitudeMapFunction(new Decibel.MagnitudesToDecibel())))
            .connectTo(bandSplitter);

        // The third argument is false. The pipeline goes from mono to the join, and the per-band
        // branches are wired up above.
        return new SignalPipeline(mono, psychoacousticSumJoin, false);
    }

    /**
     * Calculates the standard deviation of all magnitudes in one {@link AudioBuffer} instance.
     */
    public static AggregateFunction<AudioBuffer, Float> MAGNITUDE_STANDARD_DEVIATION = new AggregateFunction<AudioBuffer, Float>() {
        public final Float aggregate(final AudioBuffer audioBuffer) {
            return Floats.standardDeviation(audioBuffer.getMagnitudes());

        }

        @Override
        public final String toString() {
            return "MAGNITUDE_STANDARD_DEVIATION";
        }
    };

    public static class MagnitudesSumFunction<T extends AudioBuffer> implements AggregateFunction<List<T>, T> {

        @Override
        public T aggregate(final List<T> frequencySpectra) {
            // Assumes a non-empty list whose spectra all have the length of the first. Metadata
            // for the result comes from the first spectrum.
            final T first = frequencySpectra.get(0);
            float[] sum = new float[first.getNumberOfSamples()];
            for (T frequencySpectrum : frequencySpectra) {
                sum = Floats.sum(sum, frequencySpectrum.getMagnitudes());
            }
            // The unchecked cast relies on derive returning the same concrete type as its
            // receiver.
            return (T)first.derive(sum, null);
        }
    }
}
