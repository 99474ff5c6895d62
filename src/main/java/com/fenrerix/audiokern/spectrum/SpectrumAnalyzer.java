/*
 * Builds a chain that reduces an audio file to one 24-band Spectrum. Buffers are mixed to mono,
 * normalized and cut into 65536-sample windows every 4410 samples. Windows from the frame-number
 * range starting at a quarter of the file go through the FFT. AudioSpectrumSum adds up all their
 * magnitudes and passes the total on only when flushed. SpectrumProcessor then folds that total
 * into triangular-weighted bands, scaled so the loudest band reads 99.
 */
package com.fenrerix.audiokern.spectrum;

import com.fenrerix.audiokern.AudioAnalyzer;
import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.math.Doubles;
import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.FFT;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.universal.Mapping;

import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This analyzer reads a part of an audio file, starting at a quarter of its
 * duration, and estimates a spectrum.
 *
 * 
 * 
 */
public class SpectrumAnalyzer extends AudioAnalyzer {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(SpectrumAnalyzer.class);

    /**
     * Frequency band edges in Hz.
     */
    private static final double[] bandEdges;
    
    /** Number of bands. */
    private static final int bandCount;

    static {
        // The 25 edges define 24 bands, the count that Spectrum's string and serialized forms
        // assume. A frequency exactly on an edge lands in no band, because the band test uses
        // strict comparisons.
        bandEdges = new double[] { 0,          100,    200,    300,    400,    510,
                                   630,        770,    920,    1080,   1270,   1480,
                                   1720,       2000,   2380,   2700,   3150,   3700,
                                   4400,       5300,   6400,   7700,   9500,   12000,
                                   15500 };
        bandCount = bandEdges.length - 1;
    }


    /**
     * Returns the id of the SpectrumAnalyzer.
     *
     * @return audiopump-id
     */
    public static String getAudioPumpId() {
        return "Spectrum";
    }

    @Override
    public AudioClip getRequiredClip(AudioFileFormat format) {
        return getRequiredClip(format, 4, 11000L);
    }

    /**
     * Creates a new pipeline without adding an AudioFileSource or SignalSink.
     *
     * @return pipeline
     */
    public SignalProcessor<AudioBuffer, Spectrum> createPipeline(AudioFileFormat audioFileFormat) {
        // The "duration" property must be present, or unboxing the null Long throws
        // NullPointerException. Java Sound gives this property in microseconds, so dividing by
        // 1000 gives milliseconds.
        final long duration = ((Long) audioFileFormat.properties().get("duration")) / 1000L;
        // start at a quarter of the duration
        final int startFrame = (int) ((float) duration / 1000f * 44100f) / 4;
        // The start frame assumes 44100 frames per second. For a 200,000 ms file: 200 s × 44100 =
        // 8,820,000 frames, and a quarter of that gives a startFrame of 2,205,000.
        return new SignalPipeline(
                new Mono(),
                new Mapping(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
                new SlidingWindow(65536, 4410),
                new FrameNumberFilter(startFrame, startFrame + 506536),
                new FFT(),
                new AudioSpectrumSum(),
                new SpectrumProcessor()

            );
    }

    /**
     * process only accumulates and getOutput returns null, so nothing reaches downstream until
     * flush. A whole pipeline run therefore yields a single summed spectrum.
     */
    private static class AudioSpectrumSum implements SignalProcessor<LinearFrequencySpectrum, LinearFrequencySpectrum> {

        private SignalProcessorSupport<LinearFrequencySpectrum> support = new SignalProcessorSupport<LinearFrequencySpectrum>();
        /**
         * Created lazily at twice the length of the first spectrum's magnitudes. Only the first
         * magnitude.length entries are summed, so each later spectrum must be no longer than this
         * array.
         */
        private float[] magnitudeSums;
        private AudioFormat audioFormat;
        private int frameNumber = -1;

        /**
         * If no spectrum was ever processed, nothing is emitted, but the flush still propagates
         * downstream. Otherwise it emits the sums with frame number 0 and a zero-filled companion
         * array of the same length.
         */
        public void flush() throws IOException {
            if (magnitudeSums != null)
                support.process(new LinearFrequencySpectrum(0, magnitudeSums, new float[magnitudeSums.length], audioFormat));
            support.flush();
        }

        public Object getId() {
            return null;
        }

        public <O2> SignalProcessor<LinearFrequencySpectrum, O2> disconnectFrom(SignalProcessor<LinearFrequencySpectrum, O2> outputSignalProcessor) {
            return support.disconnectFrom(outputSignalProcessor);
        }

        public SignalProcessor<LinearFrequencySpectrum, ?>[] getConnectedProcessors() {
            return support.getConnectedProcessors();
        }

        @Override
        public <O2> SignalProcessor<LinearFrequencySpectrum, O2> connectTo(SignalProcessor<LinearFrequencySpectrum, O2> outputSignalProcessor) {
            return support.connectTo(outputSignalProcessor);
        }

        @Override
        public LinearFrequencySpectrum getOutput() throws IOException {
            return null;
        }

        /**
         * Null input is ignored. The audio format and frame number come from the first spectrum
         * only.
         */
        public void process(LinearFrequencySpectrum spectrumMagnitude) throws IOException {
            if (spectrumMagnitude != null) {
                final float[] magnitude = spectrumMagnitude.getMagnitudes();
                if (magnitudeSums == null)
                    magnitudeSums = new float[magnitude.length << 1];
                if (audioFormat == null)
                    audioFormat = spectrumMagnitude.getAudioFormat();
                if (frameNumber == -1)
                    frameNumber = spectrumMagnitude.getFrameNumber();
                for (int i = 0; i < magnitude.length; i++) {
                    magnitudeSums[i] += magnitude[i];
                }
            }
        }
    }

    private static class SpectrumProcessor extends AbstractSignalProcessor<LinearFrequencySpectrum, Spectrum> {

        private SpectrumProcessor() {
            super(SpectrumAnalyzer.getAudioPumpId());
        }

        @Override
        protected Spectrum processNext(LinearFrequencySpectrum spectrumMagnitude) throws IOException {
            // A null input gives a null output, so no Spectrum is built.
            if (spectrumMagnitude == null) return null;
            final float[] magnitude = spectrumMagnitude.getMagnitudes();
            final float[] frequencies = spectrumMagnitude.getFrequencies();
            final double[] filteredMagnitude = new double[bandCount];
            for (int j = 0; j < magnitude.length; j++) {
                final float freq = frequencies[j];
                // find band
                for (int p = 0; p < bandCount; p++) {
                    // A bin counts only toward the band that strictly contains its frequency. Bins
                    // at or above 15500 Hz and at 0 Hz are dropped.
                    if (freq > bandEdges[p] && freq < bandEdges[p+1]) {
                        final double start = bandEdges[p];
                        final double end = bandEdges[p+1];
                        final double bandSize = end - start;
                        // triangular weight, 1 in the middle of the band
                        final double weight = 1-(Math.abs(freq - (bandEdges[p] + bandSize/2))*2/bandSize);
                        assert weight >= 0;
                        filteredMagnitude[p] += magnitude[j] * weight;
                        assert filteredMagnitude[p] >= 0;
                    }
                }
            }
            // divide first band by 2
            filteredMagnitude[0] /= 2f;
            // The largest band is the scale reference. If every band is zero, the division below
            // gives NaN.
            final double max = Doubles.max(filteredMagnitude);
            final float[] normalizedFilteredMagnitude = new float[bandCount];
            for (int j = 0; j < bandCount; j++) {
                // This maps each band onto 0–99, the input range Spectrum's byte encoding expects;
                // the loudest band becomes exactly 99.
                normalizedFilteredMagnitude[j] = (float) (filteredMagnitude[j] * 99f / max);
                assert filteredMagnitude[j] >= 0;
            }
            // Spectrum stores each value as a rounded byte, so reading it back with getData
            // returns quantized values, not these floats.
            return new Spectrum(normalizedFilteredMagnitude);
        }
    }


}
