package com.fenrerix.audiokern.silence;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioSource;
import com.fenrerix.audiokern.ProgressInputStream;
import com.fenrerix.audiokern.ProgressListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class analyses a wave file and detects possible silence at the start and
 * the end of a piece of music.
 * <p/>
 * The algorithm should work on mono and stereo files sampled at a
 * reasonable rate.
 * <p/>
 * The algorithm should provide the start time of the first non-silent
 * frame as well as the start time of the frame starting the last
 * section of silence at the end of the piece of music.
 * <p/>
 * The way it works is:
 * <p/>
 * It reads through the audio file from start to finish, checking
 * whether a window of frames in the input stream is below a certain
 * intensity. The first window that is over that intensity marks the
 * start. Every later window that falls below the intensity right after
 * one that was not below it marks a new potential stop.
 */
public class SequentialSilenceDetector extends SilenceDetector {

    private static final Logger logger = LogManager.getLogger(SequentialSilenceDetector.class);

    /**
     * Tries to detect silence in a WAV file.
     *
     * @param audioSource audio file
     * @return silence detection object
     * @throws UnsupportedAudioFileException if the source is not a WAVE file
     * @throws IOException if reading the audio fails
     */
    @Override
    public AudioClip findAudibleClip(final AudioSource audioSource) throws UnsupportedAudioFileException, IOException {
        if (!audioSource.getAudioFileFormat().getType().equals(AudioFileFormat.Type.WAVE)) throw new UnsupportedAudioFileException("This algorithm only supports WAVE files.");
        setAudioFileFormat(audioSource.getAudioFileFormat());
        return detectSilence(audioSource);
    }

    private AudioClip detectSilence(final AudioSource audioSource) throws IOException, UnsupportedAudioFileException {
        InputStream in = null;
        try {
            in = audioSource.openInputStream();
            final ProgressInputStream progressInputStream = new ProgressInputStream(in, getAudioLength());
            progressInputStream.setOperation(this);
            progressInputStream.addProgressListener(new ProgressListener() {
                public final void progress(float progress) {
                    fireProgress(progress);
                }
            });
            final DataInputStream din =
                    new DataInputStream(new BufferedInputStream(progressInputStream));
            final int silenceThreshold = getSilenceThreshold();
            if (logger.isDebugEnabled()) logger.debug("silenceThreshold: " + silenceThreshold);
            int sampleStart = -1;
            int sampleStop;
            long sum;
            int lastAverage = 0;
            if (logger.isDebugEnabled())
                logger.debug("getAudioFileFormat().getFrameLength(): "
                        + getAudioFileFormat().getFrameLength());
            if (logger.isDebugEnabled())
                logger.debug("getSampleRate(): " + getSampleRate());
            // Stop defaults to the full length in ms, e.g. 441000 frames at 44100 Hz gives 10000,
            // for files that never fall silent after the start.
            sampleStop = (int) (getAudioFileFormat().getFrameLength() * 1000L / getSampleRate());
            if (logger.isDebugEnabled())
                logger.debug("Default stop time: " + sampleStop);

            // Same 10 ms step as the random access detector; below 100 Hz it becomes 0 and the
            // division below throws.
            final int stepSize = (int) (getSampleRate() * 0.01f);
            // 10 milliseconds is the stepSize

            final int steps = getAudioFileFormat().getFrameLength() / stepSize;
            // Reads the whole file in one pass, so the last silence after a loud step wins as
            // stop, and a pause that loud audio follows is no stop.
            for (int i = 0; i < steps; i++) {
                sum = 0;
                // One 16-bit sample per channel and frame, mono or stereo.
                for (int j = 0; j < stepSize * getNumberOfChannels(); j++) {
                    sum += Math.abs(din.readShort());
                }
                int average = (int) (sum / (stepSize * getNumberOfChannels()));
                // Start is taken only once, at the first step above the threshold.
                if ((sampleStart == -1) && average > silenceThreshold)
                    // in silence and we now might have a new possible start
                    sampleStart = (int) (i * (0.01f * 1000.0));
                else if (
                    ((sampleStart
                        != -1) && (average
                            < silenceThreshold)) && (lastAverage
                                >= silenceThreshold)) {
                    // out of silence and we might have a potential new stop
                    sampleStop = (int) (i * (0.01f * 1000.0));
                    if (logger.isDebugEnabled())
                        logger.debug("set stop to " + sampleStop);
                }
                else if (sampleStart != -1 && average >= silenceThreshold && lastAverage < silenceThreshold) {
                    // loud again after a pause: the audio goes on, so the stop is the full
                    // length again
                    sampleStop = (int) (getAudioFileFormat().getFrameLength() * 1000L / getSampleRate());
                }
                // Kept so the next step can detect the loud-to-quiet transition.
                lastAverage = average;
                if (isCancelled()) return null;
            }
            fireProgress(1.0f);
            return new AudioClip(sampleStart, sampleStop);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }    
}
