package com.fenrerix.audiokern.silence;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.math.Floats;
import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.Decimate;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.universal.Mapping;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Simple silence-gap detector. Determines where the audio starts and where the silence
 * <i>after</i> the audio starts.
 * </p>
 */
public class SilenceDetector {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(SilenceDetector.class);

    private int silenceThreshold = 0;


    /**
     * Translates sample data to decibel.
     * 
     * @param sample sample data
     * @return decibels
     */
    public static float sampleToDb(final int sample) {
        // A sample of 0 gives negative infinity; 1000 gives 60 dB.
        final int value = Math.abs(sample);
        return (float) Math.log10(value) * 20f;
    }

    /**
     * Calculates sample value for given decibels.
     * 
     * @param db decibels
     * @return sample value
     */
    public static int dbToSample(final float db) {
        // Inverse of sampleToDb, truncated toward zero: 60 dB gives 1000.
        return (int) Math.pow(10, db / 20.0);
    }

    public int getSilenceThreshold() {
        return silenceThreshold;
    }

    public void setSilenceThreshold(final int silenceThreshold) {
        this.silenceThreshold = silenceThreshold;
    }

    /**
     * Returns the id of the SilenceDetector.
     * 
     * @return audiopump-id
     */
    public static String getAudioPumpId() {
        return "Silence";
    }

    public SignalProcessor<AudioBuffer, AudioClip> createPipeline() {
        // Samples are mixed to mono and normalized from the short range, then decimated by 4 and
        // cut into non-overlapping 1024-sample windows. Each window yields one mean.
        return new SignalPipeline(
                new Mono(),
                new Mapping(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
                new Decimate(4),
                new SlidingWindow(1024, 1024),
                new SilenceDetectorProcessor()
        );
    }

    private class SilenceDetectorProcessor extends AbstractSignalProcessor<AudioBuffer, AudioClip> {
        private int startTime = -1;
        private int stopTime = -1;
        private float previousMean = 0f;

        private SilenceDetectorProcessor() {
            super(SilenceDetector.getAudioPumpId());
        }

        @Override
        protected AudioClip processNext(AudioBuffer buffer) throws IOException {
            final float[] normalizedData = Floats.abs(buffer.getData().clone());
            final float mean = Floats.arithmeticMean(normalizedData);
            // The threshold is in thousandths of the normalized amplitude, e.g. 20 gives 0.02.
            // With the default 0, any window with a nonzero mean starts the audio.
            final float threshold = silenceThreshold / 1000f;
            // The start is set only once, at the first window whose mean exceeds the threshold.
            if (startTime == -1 && mean > threshold) {
                startTime = (int) buffer.getTimestamp();
                if (logger.isDebugEnabled()) logger.debug("set start to " + startTime);
            }
            else if (startTime != -1 && mean <= threshold && previousMean > threshold) {
                stopTime = (int) buffer.getTimestamp();
                if (logger.isDebugEnabled()) logger.debug("set stop to " + stopTime);
            }
            // if we have found a start and we go back above the threshold, we reset stop
            else if (startTime != -1 && mean > threshold && previousMean > threshold) {
                stopTime = -1;
                if (logger.isDebugEnabled()) logger.debug("reset stop");
            }
            previousMean = mean;
            // A clip is emitted for every window, so the last output holds the final state. -1
            // means not found yet.
            lastOut = new AudioClip(startTime, stopTime);
            return lastOut;
        }

    }


}
