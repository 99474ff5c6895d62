/*
 * Estimates one key for a whole audio stream. The pipeline turns samples into mono, normalised,
 * decimated and windowed frames, applies a constant-Q transform, aligns to concert pitch, removes
 * background energy and folds each spectrum into one value per tone. Those frames go to an
 * estimator that only sums them. Only on flush does it correlate the totals with every key and
 * emit the best one.
 */
package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.audioprocessor.AudioSpectrumFunctions;
import com.fenrerix.audiokern.audioprocessor.ConcertPitch;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.ConstantQTransform;
import com.fenrerix.jipes.audio.Decimate;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.LogFrequencySpectrum;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.math.WindowFunctions;
import com.fenrerix.jipes.universal.Mapping;

import java.io.IOException;

public class PitchProfileKey extends SignalPipeline<AudioBuffer, Key> {
    /**
     * Field initialisers run after the super constructor returns, so the pipeline already holds
     * the stage with this id when the lookup runs.
     */
    private ConcertPitch concertPitch = (ConcertPitch) getProcessorWithId("ConcertPitch");

    public PitchProfileKey() {
        this(KeyProfile.TEMPERLEY_KOSTKA_PAYNE, 8192, 2048, 20, 104);
    }

    public PitchProfileKey(final KeyProfile keyProfile, final int windowSize, final int hopSize, final int pitchFrom, final int pitchTo) {
        // The order of the stages matters, because each stage's output must be what the next one
        // takes in. The chain ends with the estimator, which turns chroma frames into a Key.
        super(new SignalProcessor[]{
                new Mono(),
                new Mapping(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
                new Decimate(4),
                new SlidingWindow(windowSize, hopSize),
                new FrameNumberFilter(0, 661500),
                new Mapping(AudioBufferFunctions.createMapFunction(new WindowFunctions.Hamming(windowSize))),
                new ConstantQTransform(Tone.toFrequency(pitchFrom), Tone.toFrequency(pitchTo), 36),
                new ConcertPitch("ConcertPitch"),
                new Mapping<LogFrequencySpectrum, LogFrequencySpectrum>(new AudioSpectrumFunctions.BackgroundSpectrumRemoval()),
                new Mapping<LogFrequencySpectrum, LogFrequencySpectrum>(new AudioSpectrumFunctions.LogFrequencySpectrumToPitchDownsampling()),
                new Mapping<AudioBuffer, AudioBuffer>(AudioBufferFunctions.createMapFunction(WindowFunctions.HAMMING)),
                new Mapping(AudioSpectrumFunctions.PITCH_TO_CHROMA),
                new ProfileBasedKeyEstimator(keyProfile)
        });
    }

    public Byte getCentDeviation() {
        // Reads from the concert-pitch stage, so the value reflects whatever audio has passed
        // through the pipeline.
        return concertPitch.getCentDeviation();
    }

    public ConcertPitch getConcertPitch() {
        return concertPitch;
    }

    private static class ProfileBasedKeyEstimator implements SignalProcessor<LogFrequencySpectrum, Key> {
        private SignalProcessorSupport<Key> support  = new SignalProcessorSupport<Key>();
        private float[] summedMagnitudes = new float[Tone.values().length];
        private float[] frequencies = new float[Tone.values().length];
        private KeyProfile keyProfile;
        private Key key;

        private ProfileBasedKeyEstimator(final KeyProfile keyProfile) {
            this.keyProfile = keyProfile;
        }

        /**
         * Adds each frame's magnitudes to the running per-tone sums, so energyLevels needs at
         * least one entry per tone. The latest frame's frequencies are kept for choosing the
         * tonic.
         */
        public void process(final LogFrequencySpectrum log) throws IOException {
            final float[] energyLevels = log.getMagnitudes();
            for (int i = 0; i < summedMagnitudes.length; i++) { // sum them up for final output
                summedMagnitudes[i] += energyLevels[i];
            }
            if (frequencies != null)
                frequencies = log.getFrequencies().clone();
        }

        public <O2> SignalProcessor<Key, O2> connectTo(final SignalProcessor<Key, O2> processor) {
            return support.connectTo(processor);
        }

        /**
         * Once a key is set, later flushes return at once and do not flush downstream again. The
         * tonic passed on is the tone of the first frequency bin, so index 0 of the sums is read
         * as that tone. If no key correlates above zero, Keys yields null, nothing is emitted, and
         * a later flush tries again.
         */
        public void flush() throws IOException {
            if (key != null) return; // already computed
            key = Keys.getCorrelatingKey(keyProfile, summedMagnitudes, Tone.toTone(frequencies[0]));
            // hand the key on to the connected processors
            if (key != null) support.process(key);
            support.flush();
        }

        public Object getId() {
            return null;
        }

        public <O2> SignalProcessor<Key, O2> disconnectFrom(final SignalProcessor<Key, O2> processor) {
            return support.disconnectFrom(processor);
        }

        @SuppressWarnings("unchecked")
        public SignalProcessor<Key, ?>[] getConnectedProcessors() {
            return support.getConnectedProcessors();
        }

        /**
         * Stays null until a flush has found a key.
         */
        public Key getOutput() throws IOException {
            return key;
        }
    }
}
