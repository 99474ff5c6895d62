/*
 * Finds the audible span of a WAVE source in 10 ms windows of 16-bit samples: a forward pass over
 * the input stream sets the start at the first window whose mean absolute amplitude exceeds the
 * threshold, and a backward pass over the source's byte buffer sets the stop from the last such
 * window. The first pass reports progress up to one half and the second finishes it; cancellation
 * returns null.
 */
package com.fenrerix.audiokern.silence;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioSource;
import com.fenrerix.audiokern.ProgressInputStream;
import com.fenrerix.audiokern.ProgressListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Detects silence in the beginning and at the end of a wave file by using width windows from the start
 * of the file and the end of the file.
 */
public class RandomAccessSilenceDetector extends SilenceDetector {

    private static final Logger logger = LogManager.getLogger(RandomAccessSilenceDetector.class);

    @Override
    public AudioClip findAudibleClip(final AudioSource audioSource) throws UnsupportedAudioFileException, IOException {
        // Rejects any type but WAVE before storing the format that the later steps read.
        if (!audioSource.getAudioFileFormat().getType().equals(AudioFileFormat.Type.WAVE)) throw new UnsupportedAudioFileException("This algorithm only supports WAVE files.");
        setAudioFileFormat(audioSource.getAudioFileFormat());
        return detectSilence(audioSource);
    }

    private AudioClip detectSilence(final AudioSource audioSource) throws IOException, UnsupportedAudioFileException {
        final int silenceThreshold = getSilenceThreshold();
        if (logger.isDebugEnabled()) logger.debug("silenceThreshold: " + silenceThreshold);
        long sum;
        int start = -1;
        int stop = -1;
        // Frames per 10 ms window: 44100 Hz gives 441.
        final int stepSize = (int) (getSampleRate() * 0.01f);
        // A 60 s file at 44100 Hz has 2646000 frames, so 6000 windows; a trailing partial window
        // is never examined.
        final int steps = getAudioFileFormat().getFrameLength() / stepSize;
        InputStream in = null;
        try {
            in = audioSource.openInputStream();
            ProgressInputStream progressInputStream = new ProgressInputStream(in, getAudioLength());
            progressInputStream.setOperation(this);
            progressInputStream.addProgressListener(new ProgressListener() {
                public final void progress(float progress) {
                    // Stream progress fills only the first half, since the backward pass reports
                    // the rest.
                    fireProgress(progress / 2);
                }
            });
            DataInputStream din = new DataInputStream(new BufferedInputStream(progressInputStream));
            // search for start of song
            for (int i = 0; i < steps && start == -1; i++) {
                sum = 0;
                // One 16-bit sample per channel and frame, mono or stereo.
                for (int j = 0; j < stepSize * getNumberOfChannels(); j++) {
                    sum += Math.abs(din.readShort());
                }
                // Mean absolute sample over all channels: stereo with 441 frames sums 882 samples,
                // so a sum of 88200 gives 100.
                int average = (int) (sum / (stepSize * getNumberOfChannels()));
                // step length in milliseconds, computed from the float step of 0.01 seconds
                if (average > silenceThreshold) start = (int) (i * (0.01f * 1000.0));
                // On cancel the finally block still closes the stream.
                if (isCancelled()) return null;
            }
            fireProgress(0.5f);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e, e);
                }
            }
        }
        // search for end of song
        final ByteBuffer bb = audioSource.getByteBuffer();
        // Positions count shorts, not bytes; pos starts at the limit and each window ends where
        // the previous one began.
        final ShortBuffer sb = bb.asShortBuffer();
        final short[] stepBuffer = new short[stepSize * getNumberOfChannels()];
        int pos = sb.limit();
        for (int i = 0; i < steps && stop == -1; i++) {
            sum = 0;
            sb.position(pos - stepBuffer.length);
            sb.get(stepBuffer);
            pos -= stepBuffer.length;
            for (int j = stepBuffer.length - 1; 0 <= j; j--) {
                sum += Math.abs(stepBuffer[j]);
            }
            int average = (int) (sum / (stepSize * getNumberOfChannels()));
            if (average > silenceThreshold)
                // convert audio file length to milliseconds
                stop = (int) (getAudioFileFormat().getFrameLength() * 1000L / getSampleRate()) - (int) (i * (0.01f * 1000.0));
            if (isCancelled()) return null;
        }
        fireProgress(1.0f);
        // Either value stays -1 when no window in that direction exceeds the threshold.
        return new AudioClip(start, stop);
    }

}
