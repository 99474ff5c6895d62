package com.fenrerix.audiokern;

import com.fenrerix.core.Operation;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * AudioAnalyzer defines the contract for feature extraction implementations.
 * </p>
 */
public abstract class AudioAnalyzer implements Operation {

    /**
     * Shared by every subclass; output is tagged with the abstract class, not the concrete
     * analyzer.
     */
    private static final Logger log = LoggerFactory.getLogger(AudioAnalyzer.class);

    private AudioFileFormat audioFileFormat;
    private AudioFormat audioFormat;
    private String description;
    /**
     * Read and written only under the instance lock, so a cancel from another thread is seen by
     * isCancelled().
     */
    private boolean isCancelled;

    public AudioAnalyzer() {
        // Uses the simple class name of the runtime subclass, e.g. "com.x.BpmAnalyzer" gives
        // "Analyzing using BpmAnalyzer algorithm...".
        this.description = "Analyzing using " + getClass().getName().substring(getClass().getName().lastIndexOf('.')+1) + " algorithm...";
    }

    @Override
    public String getName() {
        return description;
    }
 
    @Override
    public synchronized void cancel() {
        this.isCancelled = true;
    }

   /**
     * Should return whether operation can be cancelled.
     *
     * @return <CODE>true</CODE> if it is conceivable that the operation will be cancelled, <CODE>false</CODE> otherwise.
     */
    public boolean canBeCancelled() {
        // Stays false even after cancel() has been called; subclasses that honour isCancelled()
        // are expected to override this.
        return false;
    }

    /**
     * Returns, whether cancel has been called (for rudimentary coordination).
     *
     * @return <CODE>true</CODE> if operation has a request to be cancelled
     */
    public synchronized boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Returns the expected samplerate.
     * 
     * @return sample rate in Hz
     */
    @Deprecated
    public int getSampleRate() {
        // Throws NullPointerException until setAudioFileFormat has been called, as do the other
        // format getters.
        return (int) audioFormat.getSampleRate();
    }

    /**
     * Returns the expected number of bytes per channel.
     *
     * @return number of bytes per channel
     */
    @Deprecated
    public int getBytesPerChannel() {
        // Integer division truncates: 16 bits gives 2, 24 gives 3, and a 12-bit format gives 1. An
        // unknown size (-1) gives 0.
        return audioFormat.getSampleSizeInBits()/8;
    }

    /**
     * Returns the expected number of channels.
     *
     * @return number of channels - 1 for mono / 2 for stereo
     */
    @Deprecated
    public int getNumberOfChannels() {
        return audioFormat.getChannels();
    }
 
    /**
     * Returns the audio file format.
     *
     * @return audio file format object
     */
    @Deprecated
    public AudioFileFormat getAudioFileFormat() {
        return audioFileFormat;
    }

    /**
     * Sets the audio file format and takes the audio format from it.
     *
     * @param audioFileFormat audio file format to use
     */
    @Deprecated
    public void setAudioFileFormat(final AudioFileFormat audioFileFormat) {
        this.audioFileFormat = audioFileFormat;
        // The audio format is always taken from the file format, so the two fields stay in step;
        // passing null throws here after the file format field is already set.
        this.audioFormat = getAudioFileFormat().getFormat();
        if (log.isInfoEnabled()) log.info("Set audio file format to " + audioFileFormat);
    }

    /**
     * Returns the audio format.
     * @return audio format
     */
    @Deprecated
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    /**
     * Returns the AudioClip required for a certain instance of AudioFileFormat or
     * <code>null</code>, if clip cannot be determined for the given file format.
     * The default implementation returns null.
     *
     * @param af - media/audio to handle
     * @return AudioClip to handle this file properly.
     */
    public AudioClip getRequiredClip(AudioFileFormat af) {
        return null;
    }

    /**
     * Returns the AudioClip required for a certain instance of AudioFileFormat.
     * 
     * @param af - media/audio to handle
     * @param filesizeFraction - the clip starts 1/filesizeFraction of the duration into the file
     *                         (4: a quarter in), at its beginning for 1 or less
     * @param totalAnalysisTimeInMillis - total time used for analysis in milliseconds
     * @return AudioClip to handle this file properly.
     */
    protected AudioClip getRequiredClip(AudioFileFormat af, int filesizeFraction, long totalAnalysisTimeInMillis) {
        AudioClip audioClip = null;
        int milliseconds = -1;
        Long duration;
        // The "duration" property is in microseconds; the cast throws ClassCastException if a
        // reader stores it as some other type.
        if ((duration = (Long)af.properties().get("duration")) != null) {
            // Converts microseconds to milliseconds, e.g. 240,000,000 µs gives 240,000 ms;
            // durations past about 24 days overflow the int.
            milliseconds = (int) (duration / 1000);
        }

        if (log.isDebugEnabled()) log.debug("duration: " + milliseconds);

        if (milliseconds > 0) {
            // The start is set one filesizeFraction-th of the way into the file, e.g. 240,000 ms
            // with 4 gives 60,000 ms; a value of 1 or less starts at 0 and avoids dividing by
            // zero.
            long increment = filesizeFraction <= 1 ? 0 : milliseconds/filesizeFraction;
            int startTime = (int) increment;
            // Adds the analysis time (in milliseconds) plus one more second, then caps at the file
            // length. With 60,000, 60,000 and 240,000 this gives 121,000.
            int stopTime = (int) Math.min(increment + totalAnalysisTimeInMillis + 1000, milliseconds);

            audioClip = new AudioClip(startTime, stopTime, milliseconds);

            if (log.isDebugEnabled()) log.debug("Required AudioClip: " + audioClip);
        } else {
            // A missing or non-positive duration yields null, which callers must handle.
            log.warn("Milliseconds aren't given, returning null for required clip.");
        }

        return audioClip;
    }

}
