/*
 * Estimates tempo from a WAVE source by averaging the absolute sample values of every four frames
 * into an envelope, taking its FFT, and choosing the bin with the strongest log-scaled magnitude
 * inside the BPM range. computeBPM checks and stores the format, readSamples builds the envelope
 * over the start/stop percent window and reports the first half of progress, and estimateBPM runs
 * the transform and reports the second half. The bin-to-BPM axis from bpmAxis is shared by
 * normalizeSpectrum and findHarmonicPeaks, which both walk bins in index order and stop once a
 * bin's BPM passes the upper bound. Cancellation after reading or after the transform returns 0.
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
 * BPM detection based on the strongest peak in the spectrum of the
 * down-sampled signal's magnitude.
 */
public class FourierAnalysis extends BPMAlgorithm {

    private static final Logger logger = LogManager.getLogger(FourierAnalysis.class);

    @Override
    public boolean canBeCancelled() {
        return true;
    }

    public FourierAnalysis() {}

    @Override
    public float computeBPM(final AudioSource audioSource) throws IOException, UnsupportedAudioFileException {
        InputStream in = null;
        try {
            AudioFileFormat audioFileFormat = audioSource.getAudioFileFormat();
            // The stored format supplies length, frame size, channels and sample rate to
            // readSamples and to the BPM axis, so it must be set before reading.
            if (audioFileFormat.getType().equals(AudioFileFormat.Type.WAVE))
                setAudioFileFormat(audioSource.getAudioFileFormat());
            else
                throw new UnsupportedAudioFileException("This algorithm only supports WAVE files.");
            in = audioSource.openInputStream();
            final double[] inp = readSamples(in);
            if (isCancelled()) return 0;
            return estimateBPM(inp);
        } finally {
            // A close failure is printed, not thrown, so the result or an earlier exception is
            // kept.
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
                fireProgress(progress / 2);
            }
        });
        final DataInputStream din = new DataInputStream(new BufferedInputStream(prog));
        // With 1,000,000 frames at 10 to 90 percent this gives 800,000 frames after skipping the
        // first 100,000, hence 200,000 envelope values before the memory cap.
        long duration = getAudioFileFormat().getFrameLength() * (100 - getStartPercent() - (100 - getStopPercent())) / 100;
        skip(getAudioFileFormat().getFrameLength() * getStartPercent() / 100 * getAudioFormat().getFrameSize(), din);
        int inputLength = (int) (duration >> 2);
        if (logger.isDebugEnabled()) logger.debug("Planning to allocate double array of length " + inputLength + "/" + Memory.sizeOfDoubleArray(inputLength) + "bytes");
        inputLength = Math.min(Memory.doubleArrayLength(getMemoryAllocationLimit()), inputLength);
        if (logger.isDebugEnabled()) logger.debug("Actually allocating double array of length " + inputLength + "/" + Memory.sizeOfDoubleArray(inputLength) + "bytes");
        double[] inp = new double[inputLength];
        // Shorts per envelope value: four frames times the channel count, so 8 for stereo.
        int samplesInBlock = 4 * getNumberOfChannels();
        if (logger.isDebugEnabled()) logger.debug("samplesInBlock: " + samplesInBlock);
        if (logger.isDebugEnabled()) logger.debug("samplesInBlock * inputLength: " + samplesInBlock * inputLength);
        for (int n = 0; n < inputLength; n++) {
            long all = 0; // use long to avoid overflow when summing up values
            for (int i = 0; i < samplesInBlock; i++) {
                long sum = all;
                // Math.abs of a short is an int from 0 to 32768, so the sum only grows, which the
                // assert checks.
                all += Math.abs(din.readShort()); // need to make sure all values are positive
                assert sum <= all;
            }
            inp[n] = (all / samplesInBlock);
        }
        if (logger.isDebugEnabled()) logger.debug("Reading audio... done.");
        return inp;
    }

    private float estimateBPM(double[] samples) {
        // For 1000 values the window is 512.
        final int winSize = floorPowerOfTwo(samples.length);
        if (logger.isDebugEnabled()) logger.debug("Windowsize: " + winSize);
        double[] re = new double[winSize];
        double[] im = new double[winSize];
        FFT t = new FFT();
        t.setOperation(this);
        t.setProgressListener(new ProgressListener() {
            public final void progress(final float progress) {
                fireProgress(progress / 2 + 0.5f);
            }
        });
        t.transform(re.length, false, samples, null, re, im);
        if (isCancelled()) return 0;
        double[] bpm = bpmAxis(winSize);
        // Only one peak is requested, so the result is the single strongest in-range bin of the
        // real part re.
        double[] peaks = findHarmonicPeaks(bpm, normalizeSpectrum(bpm, re), 1);
        double newBeat = peaks[0];
        if (logger.isDebugEnabled()) logger.debug("Period: " + bpmToPeriod(newBeat));
        /* send 100% complete! */
        fireProgress(1);
        return (float) newBeat;
    }

    /**
     * For each requested peak, takes the highest in-range value from a copy of the spectrum's
     * first half, then zeroes bins within 0.5 BPM of it before the next search; a peak stays 0
     * when no value exceeds 0.
     */
    private double[] findHarmonicPeaks(double[] bpm, double[] dft, int amount) {
        double[] peaks = new double[amount];
        int len = dft.length;
        double[] freq = new double[len / 2];
        System.arraycopy(dft, 0, freq, 0, len / 2);

        for (int i = 0; i < amount; i++) {
            double bestVal = 0;
            double bestValBPM = 0;
            for (int j = 0; j < len / 2; j++) {
                double bpmj = bpm[j];
                // Bins below the range are skipped and the scan ends at the first bin above it.
                if (bpmj < getBPMRange().getStartBPM()) continue;
                else if (bpmj > getBPMRange().getStopBPM()) break;
                if (freq[j] > bestVal) {
                    bestVal = freq[j];
                    bestValBPM = bpmj;
                }
            }
            peaks[i] = bestValBPM;
            double bestRangeBPM = 0;

            // zero out the range around the peak, unless this was the last one
            for (int j = 0; j < len / 2 && i + 1 < amount; j++) {
                double bpmj = bpm[j];
                if (bpmj >= bestValBPM - 0.5 && bpmj <= bestValBPM + 0.5) {
                    freq[j] = 0;
                }
                // Ends the zeroing once bins pass the upper edge of the 0.5 BPM band.
                if (bpmj > bestValBPM + 0.5) break;
            }
        }
        return peaks;
    }


    /**
     * Normalizes the spectrum into an interval between 0 and 1.
     *
     * @param bpm the bpm axis
     * @param dft the spectrum, normalized in place
     * @return the normalized spectrum
     */
    private double[] normalizeSpectrum(double[] bpm, double[] dft) {
        /* normalize the FFT */
        double max = 0;
        double min = -1;
        for (int k = 0; k < dft.length / 2; k++) {
            if (bpm[k] < getBPMRange().getStartBPM()) continue;
            else if (bpm[k] > getBPMRange().getStopBPM()) break;
            // Log scaling and the max/min search use only in-range bins, taking the absolute value
            // of the real part.
            dft[k] = 10 * Math.log(Math.abs(dft[k]));
            if (dft[k] > max) max = dft[k];
            if ((dft[k] < min) || (min < 0)) min = dft[k];
        }
        for (int k = 0; k < dft.length / 2; k++) {
            // The rescale covers the whole first half, including unscaled bins outside the range;
            // findHarmonicPeaks skips those.
            dft[k] = (dft[k] - min) / (max - min);
        }
        return dft;
    }


    /**
     * Largest power of two not above value: 1000 gives 512, 1024 gives 1024 (eleven shifts reach
     * 2048, then halved), 0 gives 0.
     */
    private static int floorPowerOfTwo(final long value) {
        int floorPowerOfTwo = 1;
        for (long sl = value; sl != 0; sl >>= 1)
            floorPowerOfTwo <<= 1;
        if (floorPowerOfTwo > value) floorPowerOfTwo >>= 1;
        return floorPowerOfTwo;
    }


    /**
     * Returns the bpm axis for a windowsize of samples.
     *
     * @param windowSize the window size
     * @return a bpm axis
     * @see com.fenrerix.audiokern.math.FFT#indexToFrequency(int, int)
     */
    private double[] bpmAxis(int windowSize) {
        double[] bpm = new double[windowSize / 2];
        for (int i = 0; i < windowSize / 2; i++) {
            double freq = FFT.indexToFrequency(windowSize, i);
            // The FFT helper's frequency times the sample rate, then quartered and ×60: a helper
            // value of 0.001 at 44100 Hz gives 44.1, then 11.025, then 661.5 BPM.
            double bpmi = freq * getSampleRate();
            /* each input value covers four frames, so divide by four */
            for (int j = 0; j < 2; j++) {
                bpmi /= 2;
            }
            bpm[i] = bpmi * 60.0;
        }
        return bpm;
    }
}
