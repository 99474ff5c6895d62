/*
 * Estimates tempo from peaks of block energy in a mono, normalized, 4x decimated excerpt, then
 * groups the gaps between peaks. process sums squared samples per 256-sample block. It calls a
 * block a beat when its energy is more than the history mean plus 1.1 standard deviations, and
 * records how many blocks passed since the previous onset. flush drops beats whose lag is outside
 * fixed bounds, groups the rest into BeatClass by normalized lag and sorts them. The BPM is taken
 * from the strongest in-range beat of the first class. energyHistory belongs to the outer
 * instance, so every processor it creates writes into the same array.
 */
package com.fenrerix.audiokern.bpm;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.math.Doubles;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.Decimate;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.universal.Mapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a BPM algorithm using simple sound energy.
 */
public class SimpleSoundEnergy extends BPMAlgorithm {

    private static final Logger log = LoggerFactory.getLogger(SimpleSoundEnergy.class);
    /**
     * Newest energy sits at index 0, and each step shifts older values toward the end.
     */
    private double[] energyHistory;
    /**
     * The leading 1/filesizeFraction of the track is skipped.
     */
    private int filesizeFraction;

    public SimpleSoundEnergy() {
        this.energyHistory = new double[43];
        this.filesizeFraction = 4;
    }


    @Override
    public SignalProcessor<AudioBuffer, Float> createPipeline(AudioFileFormat audioFileFormat) {
        final SignalProcessor<AudioBuffer, Float> pipeline;
        // Without a duration property, the frame length gives it.
        final Long durationInMicros = (Long) AudiokernSystem.withDuration(audioFileFormat).properties().get("duration"); // in microseconds, crazy as it is
        final Long durationInMillis = durationInMicros / 1000;
        final int durationInMilliseconds = (int) ((float) durationInMillis);
        final int decimationFactor = 1 << 2;
        // At 11025 decimated frames per second, 200,000 ms gives 2,205,000 frames and a skip of
        // 551,250. At quality 0.5 the span is 30, so the upper bound is 551,250 + 330,750.
        final int durationInFrames = (int) (durationInMilliseconds/ (float) 1000 * 44100) / decimationFactor;
        int skipFrames = getFilesizeFraction() <= 0 ? 0 : durationInFrames/getFilesizeFraction();
        final int upperBound = skipFrames + 11025 * computeSpan();
        pipeline = new SignalPipeline<AudioBuffer, Float>
            (
                new Mono(),

                new Mapping<AudioBuffer, AudioBuffer>
                    (
                        AudioBufferFunctions.createMapFunction
                            (
                                MapFunctions.createShortToOneNormalization()
                            )
                    ),

                new Decimate<AudioBuffer>(decimationFactor),
                new FrameNumberFilter<AudioBuffer>(skipFrames, upperBound),
                new SlidingWindow<AudioBuffer>(256, 256),
                new SimpleSoundEnergyProcessor()
            );
        return pipeline;
    }

    private class SimpleSoundEnergyProcessor implements SignalProcessor<AudioBuffer, Float> {

        private SignalProcessorSupport<Float> support;
        private Float bpm;
        /**
         * Counts all blocks; the first energyHistory.length blocks only fill the history and
         * produce no beats.
         */
        private int counter;
        private List<Beat> beats;
        private Beat currentBeat;
        /**
         * Block index of the most recent onset; the first onset's lag is measured from 0.
         */
        private int beatStart;
        private int frameIndex;

        private SimpleSoundEnergyProcessor() {
            support = new SignalProcessorSupport<Float>();
            beats = new ArrayList<Beat>();
        }

        /* (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#flush()
         */
        public void flush() throws IOException {
            Collections.sort(beats);

            final float upperBound = 51.679688f;
            final float lowerBound = 12.919922f;
            if (log.isDebugEnabled()) log.debug("Bounds = " + upperBound + " - " + lowerBound);
            for (Iterator<Beat> it = beats.iterator(); it.hasNext(); ) {
                final Beat beat = it.next();
                // Lags are in blocks, and beats outside the two bounds are removed before
                // grouping.
                if (beat.getLag() > upperBound || beat.getLag() < lowerBound) {
                    it.remove();
                }
            }
            
            final Map<Double, BeatClass> beatClassMap = new HashMap<Double, BeatClass>();
            for (Beat beat : beats) {
                // Grouping uses Double key equality, so only exactly equal normalized lags share a
                // class.
                BeatClass beatClass = beatClassMap.get(beat.getNormalizedLag());
                if (beatClass == null) {
                    beatClass = new BeatClass(beat.getNormalizedLag());
                    beatClassMap.put(beat.getNormalizedLag(), beatClass);
                }
                beatClass.addBeat(beat);
            }

            final List<BeatClass> beatClasses = new ArrayList<BeatClass>(beatClassMap.values());
            Collections.sort(beatClasses);

            if (beatClasses.isEmpty()) {
                if (log.isDebugEnabled()) log.debug("BeatClasses is empty.");
                // -1 signals that no beat survived; it is also used when the top class has no beat
                // in the BPM range.
                bpm = -1f;
            } else {
                final BeatClass strongestBeatClass = beatClasses.get(0);
                final Beat strongestBeat = strongestBeatClass.getStrongestBeatInRange(SimpleSoundEnergy.this.getBPMRange());
                bpm = strongestBeat != null ? strongestBeat.getBPM() : -1f;
                if (log.isDebugEnabled()) {
                    log.debug("Strongest: " + strongestBeatClass.getStrongestBeat().getBPM());
                    log.debug("Frequent : " + strongestBeatClass.getMostPopularBeat().getBPM());
                    log.debug("Range    : " + bpm);
                }
            }
            if (log.isInfoEnabled()) log.info("BPM = " + bpm);
        }

        /*
         *  (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#getId()
         */
        public Object getId() {
            return BPMAlgorithm.getAudioPumpId();
        }

        /* (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#connectTo(com.fenrerix.jipes.SignalProcessor)
         */
        @Override
        public <O2> SignalProcessor<Float, O2> connectTo(SignalProcessor<Float, O2> processor) {
            return this.support.connectTo(processor);
        }

        /* (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#disconnectFrom(com.fenrerix.jipes.SignalProcessor)
         */
        public <O2> SignalProcessor<Float, O2> disconnectFrom(SignalProcessor<Float, O2> processor) {
            return this.support.disconnectFrom(processor);
        }

        /* (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#getConnectedProcessors()
         */
        @SuppressWarnings("unchecked")
		public SignalProcessor<Float, ?>[] getConnectedProcessors() {
            return this.support.getConnectedProcessors();
        }

        /*
         *  (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#getOutput()
         */
        @Override
        public Float getOutput() throws IOException {
            return bpm;
        }

        /*
         *  (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#process(java.lang.Object)
         */
        public void process(AudioBuffer buffer) throws IOException {
            double E = 0;
            for (float f : buffer.getRealData()) {
                E += f * f;
            }

            if (counter < energyHistory.length) {
                // we're still filling up the energyHistory array
                energyHistory[energyHistory.length - counter - 1] = E;
            } else {
                // Mean and deviation cover the previous blocks only, computed before the current
                // energy is inserted.
                final double v = Doubles.standardDeviation(energyHistory);
                final double Eres = Doubles.arithmeticMean(energyHistory);
                if (log.isDebugEnabled()) log.debug("stddev=" + v);
                System.arraycopy(energyHistory, 0, energyHistory, 1, energyHistory.length - 1);
                energyHistory[0] = E;
                boolean beat = false;
                if (E > Eres + v * 1.1) {
                    beat = true;
                }
                // An onset is the first loud block after a quiet one, and its lag is the block
                // distance since the last onset; further loud blocks only add strength, and a
                // quiet block closes the beat.
                if (currentBeat == null && beat) {
                    currentBeat = new Beat(frameIndex - beatStart, E, 11025, 256);
                    beats.add(currentBeat);

                    // move beat start
                    beatStart = frameIndex;
                } else if (currentBeat != null && !beat) {
                    currentBeat = null;
                } else if (currentBeat != null && beat) {
                    currentBeat.addStrength(E);
                }

                // Advanced only after warm-up, so lags count blocks from the end of warm-up.
                frameIndex++;
            }
            counter++;
        }
    }

    private int computeSpan() {
        // Excerpt length in seconds: quality 0 gives 10, and quality 1 gives 50.
        return (int) (10 + 40 * getQuality() );
    }


    public int getFilesizeFraction() {
        return filesizeFraction;
    }

    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.bpm.BPMAlgorithm#getRequiredClip(javax.sound.sampled.AudioFileFormat)
     */
    @Override
    public AudioClip getRequiredClip(AudioFileFormat audioFileFormat) {
        final long span = computeSpan() * 1000L;
        final Long durationInMicros = (Long) audioFileFormat.properties().get("duration");
        final int duration = durationInMicros != null ? (int) (durationInMicros/1000) : -1;
        if (log.isDebugEnabled()) log.debug("duration: " + duration);
        if (duration > 0) {
            // Example: 200,000 ms with fraction 4 and span 30,000 gives start 50,000, and the clip
            // ends at min(81,000, 200,000), including 1000 ms of margin.
            long start = filesizeFraction <= 1 ? 0 : duration / filesizeFraction;
            long upperBound = duration;
            final long length = span;
            final long stop = start + length;
            AudioClip audioClip = new AudioClip((int) start, (int) Math.min(stop + 1000, upperBound), duration);
            if (log.isDebugEnabled()) log.debug("Required AudioClip: " + audioClip);
            return audioClip;
        }
        log.warn("Milliseconds aren't given, returning null for required clip.");
        return null;
    }

}
