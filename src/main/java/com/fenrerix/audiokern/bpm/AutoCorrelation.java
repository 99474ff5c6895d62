/*
 * Estimates a track's tempo from a WAVE source by averaging every four frames into one value and
 * taking the autocorrelation of that sequence through a forward FFT, a power spectrum and an
 * inverse FFT. computeBPM checks and stores the format, readSamples fills the down-sampled array
 * over the start/stop percent window, and estimateBPM searches the autocorrelation for the
 * strongest lag inside the BPM range. Progress is reported in thirds: reading, forward transform,
 * backward transform. Cancellation is checked after each stage and makes the method return 0.
 */
package com.fenrerix.audiokern.bpm;

import com.fenrerix.audiokern.AudioSource;
import com.fenrerix.audiokern.Memory;
import com.fenrerix.audiokern.ProgressInputStream;
import com.fenrerix.audiokern.ProgressListener;
import com.fenrerix.audiokern.math.FFT;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * BPM detection based on the autocorrelation of the down-sampled signal,
 * computed via a forward and a backward FFT.
 */
public class AutoCorrelation extends BPMAlgorithm {

    private static final Logger logger = LogManager.getLogger(AutoCorrelation.class);

    /**
     * Set by estimateBPM: the transform length, the normalized autocorrelation over lags, and ten
     * peak BPMs with their strengths; only the first peak decides the returned tempo.
     */
    private int fftSize;
    private double[] autocorrelation;
    private double[] peakBpms;
    private double[] peakStrengths;
    private int peakCount;

    @Override
    public boolean canBeCancelled() {
        return true;
    }

    public AutoCorrelation() {
    }

    @Override
    public float computeBPM(final AudioSource audioSource) throws IOException, UnsupportedAudioFileException {
        InputStream in = null;
        try {
            AudioFileFormat audioFileFormat = audioSource.getAudioFileFormat();
            // Only WAVE sources are accepted; the format must be stored before readSamples, which
            // takes length, frame size, channels and sample rate from it.
            if (audioFileFormat.getType().equals(AudioFileFormat.Type.WAVE))
                setAudioFileFormat(audioSource.getAudioFileFormat());
            else
                throw new UnsupportedAudioFileException("This algorithm only supports WAVE files.");
            in = audioSource.openInputStream();
            double[] inp = readSamples(in);
            if (isCancelled()) return 0.0f;
            float bpm = estimateBPM(inp);
            return bpm;
        } finally {
            // A failure while closing is printed rather than thrown, so it cannot replace the
            // result or an exception already in flight.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private double[] readSamples(final InputStream in) throws IOException {
        final ProgressInputStream prog = new ProgressInputStream(in, getAudioLength());
        prog.setOperation(this);
        prog.addProgressListener(new ProgressListener() {
            public final void progress(final float progress) {
                fireProgress(progress / 3);
            }
        });
        final DataInputStream din = new DataInputStream(new BufferedInputStream(prog));
        // Frames between the start and stop percentages: with 1,000,000 frames, start 10 and stop
        // 90 this gives 800,000 frames, and the skip below jumps over the bytes of the first
        // 100,000 frames.
        long duration = getAudioFileFormat().getFrameLength() * (100 - getStartPercent() - (100 - getStopPercent())) / 100;
        skip(getAudioFileFormat().getFrameLength() * getStartPercent() / 100 * getAudioFormat().getFrameSize(), din);
        // One value per four frames, so 800,000 frames become 200,000 values; the count is then
        // capped by the memory allocation limit, which shortens the analysed span.
        int inputLength = (int) (duration >> 2);
        if (logger.isDebugEnabled()) logger.debug("Planning to allocate double array of length " + inputLength + "/" + Memory.sizeOfDoubleArray(inputLength) + "bytes");
        inputLength = Math.min(Memory.doubleArrayLength(getMemoryAllocationLimit()), inputLength);
        if (logger.isDebugEnabled()) logger.debug("Actually allocating double array of length " + inputLength + "/" + Memory.sizeOfDoubleArray(inputLength) + "bytes");
        double[] inp = new double[inputLength];
        // each value is the average of four frames over all channels
        for (int n = 0; n < inp.length; n++) {
            long all = 0;
            // Reads four frames' worth of 16-bit samples across all channels, summed in a long
            // before dividing.
            for (int i = 0; i < 4 * getNumberOfChannels(); i++) {
                all += din.readShort();
            }
            inp[n] = all / (4 * getNumberOfChannels());
        }
        return inp;
    }

    private float estimateBPM(double[] samples) {
        // Largest power of two not above the sample count: for 1000 the loop shifts ten times to
        // reach 1024, which is then halved to 512.
        int fftSize = 1;
        for (long i = samples.length; i != 0; i >>= 1)
            fftSize <<= 1;
        if (fftSize > samples.length) fftSize >>= 1;
        this.fftSize = fftSize;

        // forward transform
        double[] re = new double[fftSize];
        double[] im = new double[fftSize];
        FFT forward = new FFT();
        forward.setProgressListener(new ProgressListener() {
            public final void progress(final float progress) {
                fireProgress(progress / 3 + 1f / 3);
            }
        });
        forward.setOperation(this);
        // The transform is run at fftSize points; im receives the imaginary part here and is
        // overwritten again by the backward transform.
        forward.transform(re.length, false, samples, null, re, im);
        if (isCancelled()) return 0;
        if (logger.isDebugEnabled()) logger.debug("Forward FFT has been done");

        // power spectrum
        for (int i = 0; i < fftSize; i++)
            re[i] = re[i] * re[i] + im[i] * im[i];

        if (logger.isDebugEnabled()) logger.debug("Copy has been made");

        // backward transform
        autocorrelation = new double[fftSize];
        FFT backward = new FFT();
        backward.setOperation(this);
        backward.setProgressListener(new ProgressListener() {
            public final void progress(final float progress) {
                fireProgress(progress / 3 + 2f / 3);
            }
        });
        // The inverse transform of the power spectrum is the circular autocorrelation of the
        // down-sampled signal, indexed by lag.
        backward.transform(autocorrelation.length, true, re, null, autocorrelation, im);
        if (isCancelled()) return 0;
        if (logger.isDebugEnabled()) logger.debug("Backward FFT has been done");

        double max = 0;
        double min = -1;
        // Lag k maps to 60 × sampleRate / k BPM, which falls as k grows, so lags above the range
        // are skipped and the loop stops at the first lag below it; only in-range lags are
        // log-scaled and counted towards max and min.
        for (int k = 1; k < fftSize / 2; k++) {
            final double bpm = lagToBpm(k);
            if (bpm < getBPMRange().getStartBPM())
                break;
            if (bpm > getBPMRange().getStopBPM())
                continue;
            autocorrelation[k] = Math.log(Math.abs(autocorrelation[k]));
            if (autocorrelation[k] > max)
                max = autocorrelation[k];
            if ((autocorrelation[k] < min) || (min < 0))
                min = autocorrelation[k];
        }
        if (logger.isDebugEnabled()) logger.debug("maximum = " + max + ", minimum = " + min);
        // normalize the AC
        for (int k = 0; k < fftSize / 2; k++) {
            autocorrelation[k] = (autocorrelation[k] - min) / (max - min);
        }

        peakCount = 10;
        peakBpms = new double[peakCount];
        peakStrengths = new double[peakCount];
        int period = 0;

        // Peaks are zeroed in a copy so the autocorrelation field keeps the normalized curve.
        double[] autocorr = new double[fftSize / 2];
        System.arraycopy(autocorrelation, 0, autocorr, 0, autocorr.length);

        float newBpm = 0;
        for (int peak = 0; peak < peakCount; peak++) {
            double max2 = 0;
            double bestbpm = 0;
            // Picks the in-range lag with the highest value; if none exceeds 0, the peak stays at
            // 0 BPM.
            for (int k = 1; k < fftSize / 2; k++) {
                final double bpm = lagToBpm(k);
                if (bpm < getBPMRange().getStartBPM())
                    break;
                if (bpm > getBPMRange().getStopBPM())
                    continue;
                if (autocorr[k] > max2) {
                    max2 = autocorr[k];
                    bestbpm = bpm;
                }
            }
            peakBpms[peak] = bestbpm;
            peakStrengths[peak] = max2;

            // Only the strongest peak sets the returned tempo and the logged period; the other
            // nine are just stored.
            if (peak == 0) {
                period = bpmToPeriod(bestbpm);
                newBpm = (float) bestbpm;
            }

            // zero out range
            for (int k = 1; k < fftSize / 2; k++) {
                double bpm = lagToBpm(k);
                if (bpm >= bestbpm - 0.5 && bpm <= bestbpm + 0.5) autocorr[k] = 0;
                else if (bpm < bestbpm - 0.5) break;
            }
        }

        /* send 100% complete! */
        fireProgress(1);
        if (logger.isDebugEnabled()) logger.debug("Period: " + period);
        return newBpm;
    }

    /**
     * A lag counts down-sampled values, so it is first turned into frames by ×4; the result is 60
     * × sampleRate / lag, e.g. 44100 Hz and lag 26460 give 100 BPM. A lag of zero is not allowed.
     */
    private double lagToBpm(final int lag) {
        assert lag != 0;
        double bs2 = lag << 2;    // lag in frames
        double f = 1 / (bs2 / (double) getSampleRate());  // blocks/second: blocks per time
        double bpmi = 60 * f; // blocks/minute
        return bpmi * 4;
    }

}
