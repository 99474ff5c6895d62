/*
 * Estimates tempo by turning the audio into a mono, normalized, decimated excerpt past a skipped
 * leading part, then searching for the lag where the signal best matches a shifted copy of itself,
 * going from coarse to fine. setQuality fills the shared settings (shift, rankIndex, skipDivisor,
 * windowLength), which createPipeline, getRequiredClip and the inner processor read. So setQuality
 * has to run before the pipeline or the clip is built. The processor keeps its first buffer, and
 * flush searches levels 8 down to shift. Each level passes a ranked threshold to the next finer
 * one to prune lags, and the finest minimum gives the BPM as 1.0584e7 divided by the lag.
 */
package com.fenrerix.audiokern.bpm;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudiokernSystem;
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
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tempo estimation that looks for the lag with the smallest mismatch between
 * the signal and a shifted copy of itself, refining the search level by level.
 */
public class Rayshoot extends BPMAlgorithm {

    private static final Logger log = LoggerFactory.getLogger(Rayshoot.class);
    /**
     * Decimation exponent: the pipeline keeps one sample in 2^shift, and the search stops at this
     * level; setShift limits it to 0..8.
     */
    private int shift;
    /**
     * Read by getRequiredClip, which divides it by 4.0 and by 44100 and multiplies by 1000 to get
     * a clip length cap in milliseconds; createPipeline works out its own local window instead.
     */
    private long windowLength;
    /**
     * Position in the sorted, translated mismatches whose value becomes a level's pruning
     * threshold; it is clamped to the last element when fewer values exist.
     */
    private int rankIndex;
    /**
     * The leading 1/skipDivisor of the track is skipped; zero or less means no skip.
     */
    private int skipDivisor;

    /**
     * Creates an instance with some quite normal defaults.
     */
    public Rayshoot() {
        this.shift = 2;
        // 6*44100*200 is evaluated in int as 52,920,000, which fits without overflow before
        // widening to long.
        this.windowLength = 6*44100*200;
        this.rankIndex = 30;
        this.skipDivisor = 4;
    }



    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.bpm.BPMAlgorithm#createPipeline(javax.sound.sampled.AudioFileFormat)
     */
    @Override
    public SignalProcessor<AudioBuffer, Float> createPipeline(AudioFileFormat audioFileFormat) {
        final SignalProcessor<AudioBuffer, Float> pipeline;
        // Without a duration property, the frame length gives it.
        final Long durationInMicros = (Long) AudiokernSystem.withDuration(audioFileFormat).properties().get("duration"); // in microseconds, crazy as it is
        final long durationInMilliseconds = durationInMicros/1000;
        final int decimationFactor = 1 << this.shift;
        // Example: 200,000 ms at shift 2 gives 200*44100 = 8,820,000 samples, and dividing by 4
        // gives 2,205,000 decimated frames.
        final int durationInFrames = (int) (durationInMilliseconds/ (float) 1000 * 44100) / decimationFactor;
        // Continuing the example: skip 551,250 frames, upper bound 90% = 1,984,500, so 1,433,250
        // frames remain between them.
        int skipFrames = skipDivisor <= 0 ? 0 : durationInFrames/skipDivisor;
        final int upperBound = (int) (durationInFrames * 90L / 100L);
        int frames = upperBound - skipFrames;
        // we take at most about (1 + quality * 2) minutes
        int frameMax = (int) ((int) (44100/(float)decimationFactor * 60) * (1 + getQuality() * 2.0));
        final int windowLength = Math.min(frames, frameMax);
        // Order matters: mono and normalization first, then decimation, so the frame filter and
        // the window count decimated frames. The window's length and hop both equal windowLength,
        // so the selected span arrives as whole-window buffers.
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
                new FrameNumberFilter<AudioBuffer>(skipFrames, skipFrames + windowLength),
                new SlidingWindow<AudioBuffer>(windowLength, windowLength),
                new RayshootProcessor()
            );
        return pipeline;
    }

    private class RayshootProcessor implements SignalProcessor<AudioBuffer, Float> {
    	
        private SignalProcessorSupport<Float> support;
        /**
         * Holds the first buffer's data until flush consumes it; it is set back to null
         * afterwards.
         */
        private float[] samples;
        /**
         * Stays null until flush computes it, and getOutput returns it as is.
         */
        private Float bpm;


        private RayshootProcessor() {
            this.support = new SignalProcessorSupport<Float>();
        }

        /*
         *  (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#flush()
         */
        public void flush() throws IOException {
            // The search runs once per processor; because samples is cleared at the end, a later
            // flush only logs the warning.
            if (samples != null && bpm == null) {
                // AUTOMATIC is replaced on the outer instance itself, so later pipelines from the
                // same algorithm also see MEDIUM.
                if (BPMRange.AUTOMATIC.equals(Rayshoot.this.getBPMRange()))
                    Rayshoot.this.setBPMRange(BPMRange.MEDIUM);

		        // Indexed by level 0..8: anarray holds one mismatch per lag offset, meanarray the
		        // level's threshold and minimum the best offset.
		        float[][] anarray = new float[8 + 1][];
		        float[] meanarray = new float[8 + 1];
		        int[] minimum = new int[8 + 1];
		        int currentMinLag = 0;

                // lag bounds derived from the BPM range
                int stopshift   = (int) (1.0584e7f / Rayshoot.this.getBPMRange().getStartBPM());
                int startshift  = (int) (1.0584e7f / Rayshoot.this.getBPMRange().getStopBPM());
                if (log.isDebugEnabled()) log.debug("startshift: " + startshift);
                if (log.isDebugEnabled()) log.debug("stopshift: " + stopshift);

                for (int preratio = 0; preratio <= 8; preratio++) {
			        // -1 marks a lag as not computed, and both mismatch methods and findMinimumLag
			        // treat negative entries as absent.
			        anarray[preratio] = new float[stopshift - startshift];
			        for (int i = 0; i < stopshift - startshift; i++) {
				        anarray[preratio][i] = -1;
			        }
		        }

		        // Locking the class object means only one RayshootProcessor in the JVM runs this
		        // search at a time.
		        synchronized (RayshootProcessor.class) {
			        for (int preratio = 8; preratio >= Rayshoot.this.shift; preratio--) {
				        // Block size is 2^(preratio-shift) decimated samples, which is 2^preratio
				        // original samples. With shift 2, level 8 uses blocks of 64 and level 2
				        // blocks of 1, so lags keep the same units on every level.
				        float[] audio = sumBlocks(samples, 1 << preratio >> Rayshoot.this.shift);
				        if (log.isDebugEnabled()) log.debug("audiosize: " + audio.length);

				        float[] mismatchesPresentLevel = anarray[preratio];
				        float[] mismatchesPreviousLevel = null;
				        float mismatchMeanPreviousLevel = 0;
				        if (preratio < 8) {
					        mismatchesPreviousLevel = anarray[preratio + 1];
					        mismatchMeanPreviousLevel = meanarray[preratio + 1];
				        }

				        if (log.isDebugEnabled()) log.debug("Scanning " + (8 - preratio) + "/" + (8 - Rayshoot.this.shift));
				        // Only level 8 scans every eligible lag; finer levels evaluate only lags
				        // that the coarser level left below its threshold.
				        if (mismatchesPreviousLevel == null) {
					        computeMismatches(audio, startshift, stopshift, preratio, mismatchesPresentLevel);
				        } else {
					        computeMismatchesWithPrune(audio, startshift, stopshift, preratio, mismatchesPreviousLevel, mismatchMeanPreviousLevel, mismatchesPresentLevel);
				        }
				        if (log.isDebugEnabled()) log.debug("Calculated mismatch array.");
				        // findMinimumLag returns an offset into the array, so startshift turns it
				        // back into a lag; the call also rewrites the array and stores the
				        // threshold used by the next level.
				        currentMinLag = findMinimumLag(mismatchesPresentLevel, minimum, preratio, meanarray) + startshift;
				        if (log.isInfoEnabled()) log.info("current BPM    " + (float) (1.0584e7 / currentMinLag) );
			        }
		        }
		        if (log.isInfoEnabled()) log.info("Period " + currentMinLag);

                // The lag comes from the last loop pass, which is level shift, the finest one
                // searched.
                bpm = (float) (1.0584e7 / currentMinLag);
                if (log.isInfoEnabled()) log.info("BPM    " + bpm);

                samples = null;

            } else {
                log.warn("Failed to compute BPM, as no audio available.");
            }
        }


        /**
         * Calculating the sum of absolute values of x-values in current window
         * 
         * @return Array of sums
         */
        private static float[] sumBlocks(final float[] audio, final int window) {
            // The length is rounded down to a multiple of 256 and then split into blocks of window
            // ≤ 256, so every block is whole and the tail is dropped. Example: 1,323,000 becomes
            // 1,322,752, and with window 64 that gives 20,668 sums.
            int sumsize = (audio.length / 256) << 8; /* rounded down to a multiple of 256 */
            sumsize /= window;
            float[] sums = new float[sumsize];
            for (int block = 0; block < sums.length;  ++block) {
                float sum = 0;
                final int blockstart = block * window;
                for (int k = 0; k < window; ++k) {
                     sum += Math.abs(audio[blockstart + k]);
                }
                sums[block] = sum;
            }
            return sums;
        }

        /**
         * Calculation of Rayshoot mismatches
         */
        private void computeMismatches(float[] audio, int startshift, int stopshift,
                                       int ratio, float[] mismatches) {
            // Only lags divisible by 2^ratio have an exact block index here. Example: at ratio 8,
            // lag 58,880 maps to block 230, while lag 58,881 is skipped.
            for (int shift = startshift; shift < stopshift; shift++) {
                     int clipped = shift >> ratio;
                     int verify = clipped << ratio;
                     if (verify != shift) continue; // bleibt -1
                     // count only every 2^(ratio)th one;
                     float mismatch = lagMismatch(audio, clipped);
                     mismatches[shift - startshift] = mismatch;
            }
        }


        /**
         * Calculation of Rayshoot mismatches, only for lags whose neighbours
         * on the previous level were below that level's mean.
         */
        private void computeMismatchesWithPrune(float[] audio, int startshift, int stopshift,
                                                int ratio, float[] prevmismatch, float mismatchmean,
                                                float[] mismatches) {
            for (int shift = startshift; shift < stopshift; shift++) {
                     int clipped = shift >> ratio;
                     int verify = clipped << ratio;
                     if (verify != shift) continue; // bleibt -1
                     // count only every 2^(ratio)th one;

                     int clipped2 = (clipped / 2) << 1 << ratio;
                     int clipped2p1 = (clipped / 2 + 1) << 1 << ratio;
                     // Lags only grow, so once the upper neighbour is out of range every later one
                     // is too, and the scan can end.
                     if (clipped2p1 >= stopshift) return;
                     if (clipped2 < startshift) continue;

                     float prev1 = prevmismatch[clipped2 - startshift];
                     float prev2 = prevmismatch[clipped2p1 - startshift];
                     // The previous level's values were already shifted by findMinimumLag, so they
                     // are in the same units as its threshold mismatchmean.
                     if (prev1 != -1 && prev1 < mismatchmean
                              ||   prev2 != -1 && prev2 < mismatchmean) {
                              float mismatch = lagMismatch(audio, clipped);
                              mismatches[shift - startshift] = mismatch;
                     }
            }
        }

        /**
         * Sum of absolute differences between the block sums and a copy delayed by shift blocks.
         * It is not divided by the overlap, so longer lags add fewer terms.
         */
        private static float lagMismatch(float[] audio, int shift) {
            float mismatch = 0;
            final int limit = audio.length;
            for (int p = shift; p < limit; ++p) {
                mismatch += Math.abs(audio[p] - audio[p - shift]);
            }
            return mismatch;
        }


        /**
         * Finding the minimum mismatch value
         */
        private int findMinimumLag(float[] mismatches, int[] minimum, int ratio,
                                    float[] meanarray) {
            int min = 0;
            // If the first entry is -1, the condition below lets any entry replace it until a
            // non-negative one is found; after that, only smaller non-negative values win.
            float minMismatch = mismatches[0];
            int anzabsp = 0; // count absolute positive
            int anzpos  = 0;
            int mislen = mismatches.length;

            for (int p = 0; p < mislen; p++) {
                     float ap = mismatches[p];
                     if (minMismatch == -1 || ap >= 0 && ap < minMismatch) {
                              minMismatch = ap;
                              min = p;
                     }
            }
            minimum[ratio] = min;
            if (log.isDebugEnabled()) log.debug("Found minima.");

            float sum = 0;
            float newval = 0;
            // Subtracting the minimum makes the best lag 0 and leaves every computed entry
            // non-negative, while -1 entries stay untouched.
            for (int p = 0; p < mislen; p++) {
                     float ap = mismatches[p];
                     if (ap >= 0) {
                              newval = ap - minMismatch;
                              mismatches[p] = newval;
                              if (newval >= 0) {
                                       anzabsp++;
                                       sum += newval;
                              }
                     }
            }
            if (log.isDebugEnabled()) log.debug("Translated mismatches.");

            // anzabsp is 0 only when no lag was computed on this level.
            if (anzabsp == 0) {
                     // Keinerlei Werte ueber 0
                     meanarray[ratio] = 0;
            } else {
                     // Berechnen des RANK-Index und der Anzahl der Werte > 0
                     meanarray[ratio] = sum / anzabsp;
                     // The threshold is the rankIndex-th smallest translated mismatch. Example:
                     // rankIndex 20 with 500 computed lags takes the 21st smallest.
                     float[] older = new float[mislen];
                     for (float ap : mismatches) {
                              if (ap >= 0) {
                                       older[anzpos] = ap;
                                       anzpos++;
                              }
                     }
                     float[] newer = new float[anzpos];
                     System.arraycopy(older, 0, newer, 0, anzpos);
                     Arrays.sort(newer);
                     meanarray[ratio] = newer[Math.min(Rayshoot.this.rankIndex, newer.length - 1)];
            }
            if (log.isDebugEnabled()) log.debug("Mismatches >= 0: " + anzabsp);
            if (log.isDebugEnabled()) log.debug("Computed mean  : " + meanarray[ratio]);

            return min;
        }


        /*
         *  (non-Javadoc)
         * @see com.fenrerix.jipes.SignalProcessor#getId()
         */
        public Object getId() {
            // All processors report the shared audio pump id, and the connection methods below
            // simply delegate to support.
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
        public void process(AudioBuffer input) throws IOException {
            // Only the first buffer is kept; it is cloned so later changes to the buffer's array
            // cannot alter the stored samples.
            if (samples == null)
                samples = input.getData().clone();
        }

	}


	/**
     * Sets the time shift for the slow matching level operation. 
     * 
     * @param shift shift between 0 and 8
     */
	private void setShift(int shift) {
		if (shift < 0 || shift > 8)
		    throw new IllegalArgumentException();
		this.shift = shift;
	}

    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.bpm.BPMAlgorithm#setQuality(float)
     */
    @Override
    public void setQuality(float quality) {
        super.setQuality(quality);
        // Below 0.5: decimation by 8, rank 20 and a quarter skipped. For quality 0.25,
        // windowLength is 10,584,000 + 10,584,000 = 21,168,000, which getRequiredClip turns into
        // 120,000 ms.
        if (quality < 0.5) {
            setShift(3);
            this.windowLength = 10584000L + (long) (1.0584e7f * quality * 4.0);
            setRankIndex(20);
            this.skipDivisor = 4;
        }
        else if (quality <= 1) {
            setShift(2);
            this.windowLength = 10584000L + (long) (1.0584e7f * quality * 4.0);
            setRankIndex(10 + (int) (quality * 20.0));
            this.skipDivisor = quality == 0.5 ? 4 : 0;
        }
    }

    /**
     * Sets the index into the sorted mismatches whose value is used as the
     * threshold of a level.
     */
    private void setRankIndex(int rankIndex) {
        // Must be positive; it is later clamped to the number of computed lags.
        if (rankIndex <= 0)
            throw new IllegalArgumentException();
        this.rankIndex = rankIndex;
    }

    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.bpm.BPMAlgorithm#getRequiredClip(javax.sound.sampled.AudioFileFormat)
     */
    @Override
    public AudioClip getRequiredClip(AudioFileFormat audioFileFormat) {
        if (log.isDebugEnabled()) log.debug("getRequiredClip(): " + audioFileFormat + " / " + audioFileFormat.getFormat());
        final AudioFormat audioFormat = audioFileFormat.getFormat();
        final int frames = audioFileFormat.getFrameLength();
        final Long durationInMicros = (Long) audioFileFormat.properties().get("duration");
        final int duration = durationInMicros != null ? (int) (durationInMicros/1000) : -1;
        if (log.isDebugEnabled()) log.debug("frames: " + frames + ", duration: " + duration);
        // Example: 200,000 ms with skipDivisor 4 and the default windowLength gives start 50,000
        // ms, upper bound 180,000 ms and a 300,000 ms cap. The length is therefore 130,000 ms and
        // the clip ends at min(181,000, 200,000), with 1000 ms added as margin.
        if (duration > 0) {
            long start = skipDivisor <= 0 ? 0 : duration/skipDivisor;
            long upperBound = duration * 90L / 100L;
            final long length;
            if (windowLength > 0) {
                length = Math.min(upperBound - start, (long) (windowLength / 4.0 / 44100 * 1000));
            } else length = upperBound - start;
            final long stop = start + length;
            return new AudioClip((int) start, Math.min((int) stop + 1000, duration), duration);
        }
        else if (frames > 0) {
            long start = skipDivisor <= 0 ? 0 : frames/skipDivisor;
            long upperBound = frames * 90L / 100L;
            final long length;
            final float periodLength = audioFormat.getSampleRate() / audioFormat.getFrameRate();
            if (windowLength > 0) {
                length = Math.min(upperBound - start, (long) (windowLength / 4.0 / periodLength));
            } else length = upperBound - start;
            final long stop = start + length;
            return new AudioClip((int) (start/audioFormat.getFrameRate() * 1000.0), (int) (stop/audioFormat.getFrameRate() * 1000.0), duration);
        }
        log.warn("Neither frames nor milliseconds are given, returning null for required clip.");
        // The result is null when the format carries neither a positive duration nor a frame
        // length.
        return null;
    }
}
