/*
 * Turns an audio resource into a list of 32-bit fingerprint words, one per analysis window.
 * analyze wires a pull chain from the fingerprint processor back to the resource source. Each read
 * pulls samples through mono mixing, a low-pass FIR filter, 8x downsampling, 2048-sample windows
 * advanced by 64, a Hann window, an FFT, and 33 logarithmic bands between 300 and 2000 Hz. The
 * processor compares differences between adjacent bands with those of the previous window and
 * packs the signs into bits.
 */
package com.fenrerix.audiokern.fingerprint;

import com.fenrerix.audiokern.AudioAnalyzer;
import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.audioprocessor.AudioResourceSignalSource;
import com.fenrerix.jipes.SignalPullProcessor;
import com.fenrerix.jipes.SignalSource;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.Downsample;
import com.fenrerix.jipes.audio.FFT;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.MultiBand;
import com.fenrerix.jipes.audio.MultiBandSpectrum;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.Filters;
import com.fenrerix.jipes.math.MapFunction;
import com.fenrerix.jipes.math.WindowFunctions;
import com.fenrerix.jipes.universal.Mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Creates a raw haitsma kalker fingerprint reduced to one value (Integer) per window hop of 64 downsampled
 * frames.
 *
 */
public class HaitsmaKalkerFingerprint extends AudioAnalyzer {

    public HaitsmaKalkerFingerprint() {
    }

    /**
     * Creates a fingerprint by feeding the correct processors in sequence.
     *
     */
    public List<Integer> analyze(final AudioResource resource) throws IOException, UnsupportedAudioFileException {
        // logarithmic bands from 300 to 2000 Hz
        int bandCount = 33;
        final HaitsmaKalkerProcessor processor = new HaitsmaKalkerProcessor();
        // Each connectTo returns its argument, so the chain is written from the consumer back
        // toward the source. Audio flows in the reverse order of these lines, starting at the
        // AudioResourceSignalSource.
        processor.connectTo(new MultiBand(MultiBandSpectrum.createLogarithmicBands(300f, 2000f, bandCount)))
                .connectTo((SignalPullProcessor) new FFT())
                .connectTo((SignalPullProcessor) new Mapping(AudioBufferFunctions.createMapFunction((MapFunction) new WindowFunctions.Hann(2048))))
                .connectTo((SignalPullProcessor) new SlidingWindow(2048, 64))
                .connectTo((SignalPullProcessor) new Downsample(8))
                .connectTo((SignalPullProcessor) new Mapping(AudioBufferFunctions.createMapFunction((MapFunction) Filters.createFir1_16thOrderLowpassCutoffEighth())))
                .connectTo((SignalPullProcessor) new Mono())
                .connectTo(new AudioResourceSignalSource(resource, 4096));
        // feed processor
        final List<Integer> list = new ArrayList<Integer>();
        Integer value;
        // Reading stops when the band source returns null, which the processor passes on once the
        // audio is exhausted.
        while ((value = processor.read()) != null)
            list.add(value);
        return list;
    }

    @Override
    public AudioClip getRequiredClip(AudioFileFormat audioFileFormat) {
        return getRequiredClip(audioFileFormat, 0, 20000L);
    }

    /**
     * Remembers the previous spectrum's band powers, so each word encodes how band differences
     * changed from one window to the next.
     */
    private static class HaitsmaKalkerProcessor implements SignalPullProcessor<MultiBandSpectrum, Integer> {

        private SignalSource<MultiBandSpectrum> source;
        private int historySize = 1;
        /**
         * The history starts as all-zero 33-band arrays, so the first word is compared against
         * silence and depends only on the current spectrum.
         */
        private float[][] previousPowers = new float[historySize][];

        private HaitsmaKalkerProcessor() {
            initHistory();
        }

        public SignalSource<MultiBandSpectrum> getConnectedSource() {
            return source;
        }

        public void connectTo(SignalSource<MultiBandSpectrum> source) {
            this.source = source;
        }

        public <O2> SignalPullProcessor<O2, MultiBandSpectrum> connectTo(SignalPullProcessor<O2, MultiBandSpectrum> processor) {
            this.source = processor;
            return processor;
        }

        /**
         * Resets the upstream chain and zeroes the history, so the next read behaves like the
         * first one.
         */
        public void reset() {
            if (source != null) source.reset();
            initHistory();
        }

        private void initHistory() {
            for (int i=0; i < historySize; i++) previousPowers[i] = new float[33];
        }

        public final Integer read() throws IOException {
            final MultiBandSpectrum spectrum = source.read();
            if (spectrum == null) return null;
            final float[] powers = spectrum.getPowers();
            // extract low level features
            int fingerPrint = 0;
            // Bit i is set when (p[i]-p[i+1]) minus the same difference from the previous spectrum
            // is positive. Example: current bands 5 and 3 against previous bands 4 and 4 give
            // (5-3)-(4-4)=2, so bit i is 1. Thirty-three bands yield 32 bits, and a set bit 31
            // makes the Integer negative.
            for (int i=0; i < 32; i++) {
                float bit = powers[i] - powers[i+1];
                // subtract the corresponding band difference of the previous spectra
                for (int n=0; n < historySize; n++) {
                    bit -= previousPowers[n][i] - previousPowers[n][i+1];
                }
                fingerPrint |= (bit > 0 ? 1 : 0) << i;
            }
            // retain the last x values
            for (int n=historySize - 1; n > 0; n--)
                previousPowers[n] = previousPowers[n-1];
            previousPowers[0] = powers;
            return fingerPrint;
        }
    }

}
