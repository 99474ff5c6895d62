/*
 * Reads about ten seconds of 16-bit PCM from an audio source and cuts it into 16384-sample frames
 * with a Hanning window. It sums the frames' power spectra and takes the log10 of the sum. Bins
 * below 1 kHz are then written to three CSV files in the user's home directory, local peaks are
 * mapped to tones and logged, and graph windows show the wave and the spectra. Progress is
 * reported in thirds: reading, spectrum summing, then completion.
 */
package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.AudioAnalyzer;
import com.fenrerix.audiokern.AudioSource;
import com.fenrerix.audiokern.AudioSourceTooShortException;
import com.fenrerix.audiokern.math.Doubles;
import com.fenrerix.audiokern.math.FFT;
import com.fenrerix.audiokern.math.PowerSpectrum;
import com.fenrerix.audiokern.math.Window;
import com.fenrerix.audiokern.ui.GraphFrame;
import com.fenrerix.audiokern.ui.SimpleGraph;
import com.fenrerix.core.ProgressInputStream;
import com.fenrerix.core.ProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Old key analyzer.
 */
public class OldKeyAnalyzer extends AudioAnalyzer {

    private static final Logger logger = LoggerFactory.getLogger(OldKeyAnalyzer.class);

    private static final double[] OCTAVE_FREQUENCIES = {55, 110, 220, 440, 880, 1760, 3520, 7040};

    /**
     * Frame length in samples for each power spectrum; readSamples also reads this many samples
     * beyond the desired count.
     */
    private final static int NUMBER_OF_BINS = 16384;

    public OldKeyAnalyzer() {
    }

    public Key computeKey(AudioSource audioSource) throws IOException, UnsupportedAudioFileException {
        // A seek position of 0 makes readSamples start a quarter of the way into the content.
        return computeKey(audioSource, 0);
    }

    /**
     *
     * @param audioSource file
     * @param seekPositionSamples position in music stream in samples from where to start. About the middle.
     * @return key
     * @throws IOException
     * @throws UnsupportedAudioFileException
     */
    public Key computeKey(final AudioSource audioSource, final long seekPositionSamples) throws IOException, UnsupportedAudioFileException {

        // The format is set first because readSamples and the frequency mapping below use the
        // sample rate and channel count.
        setAudioFileFormat(audioSource.getAudioFileFormat());

        // first read audio data sample by sample
        // TODO: parameterize
        final double[] values = readSamples(audioSource, seekPositionSamples, 16384, getSampleRate() * 10);
        new GraphFrame("wave", new SimpleGraph(values));

        // Only the lower half of each spectrum is summed, 8192 bins for 16384-sample frames.
        double[] power = new double[NUMBER_OF_BINS / 2];
        
        double[] window = null;
        double[] spectrum = null;
        int i = 0;

        // One spectrum buffer is reused; each compute call fills it before it is added into power.
        spectrum = new double[NUMBER_OF_BINS];
        int windowCount = values.length / 16384;
        if (logger.isDebugEnabled()) logger.debug("Windows: " + windowCount);
        // A frame is taken only while a full frame fits after its start; at 44100 Hz readSamples
        // returns 441000 + 16384 = 457384 values, so frames start at 0 through 26 × 16384, giving
        // 27 frames.
        for (int index = 0; index  + NUMBER_OF_BINS < values.length; index += NUMBER_OF_BINS) {
            window = new double[NUMBER_OF_BINS];
            System.arraycopy(values, index, window, 0, window.length);
            // apply window function
            final Window windower = new Window();
            // The Hanning weighting changes only the copied frame, so values keeps the raw
            // samples.
            windower.hanning(window, 0, window.length);
            final PowerSpectrum powerSpectrum = new PowerSpectrum();
            powerSpectrum.compute(window.length, window, spectrum);

            // Only the first frame's spectrum is graphed.
            if (i == 0) new GraphFrame("first power", new SimpleGraph(spectrum));
            // sum up
            for (int j = 0; j < power.length; j++) {
                final double previous = power[j];
                power[j]+=spectrum[j];
                // The sum can only drop if a spectrum value is negative, and that stops the
                // analysis with an exception.
                if (previous>power[j]) {
                    throw new RuntimeException("Overflow");
                }
            }
            i++;
        }
        for (int j = 0; j < power.length; j++) {
            // A bin whose summed power is zero becomes negative infinity here.
            power[j] = Math.log10(power[j]);
        }
        if (logger.isDebugEnabled()) logger.debug("1000: " + FFT.indexToFrequency(NUMBER_OF_BINS, getSampleRate(), 1000));
        if (logger.isDebugEnabled()) logger.debug("7000: " + FFT.indexToFrequency(NUMBER_OF_BINS, getSampleRate(), 7000));


        new GraphFrame("power", new SimpleGraph(power));

        // analyze power spectrum

        // bin that corresponds to 1 kHz
        final double oneKHzTone = NUMBER_OF_BINS * 1000.0 / getSampleRate();
        if (logger.isDebugEnabled()) logger.debug("1khz = bin " + oneKHzTone);

        // Spectrum summing is done, so progress moves from the reading third to two thirds.
        fireProgress(2f/3f);

        // oneKHzTone is fractional, and the cast keeps only whole bins below 1 kHz; for example,
        // 16384 × 1000 / 44100 ≈ 371.5 gives 371 bins.
        double[] power_1khz = new double[(int) oneKHzTone];

        // The bins are copied out of the log spectrum, so power itself is not changed by the abs
        // and scale calls.
        System.arraycopy(power, 0, power_1khz, 0, power_1khz.length);
        Doubles.abs(power_1khz);
        Doubles.scale(power_1khz, 100d);

        // Each CSV file goes to the user's home directory with CRLF line endings and is replaced
        // on every call.
        BufferedWriter w = new BufferedWriter(new FileWriter(System.getProperty("user.home") + "/oneKPower.csv"));
        w.write("bin,freq,power,tone" + "\r\n");

        
        for (int j = 0; j < power_1khz.length; j++) {
            double freq = FFT.indexToFrequency(NUMBER_OF_BINS, getSampleRate(), j);
            w.write(String.valueOf(j) + ',' + freq + ',' + power_1khz[j] + ',' + Tone.toTone(freq) + "\r\n");
        }
        w.close();

        // Buckets indexed by Tone ordinal collect the scaled powers of bins from 440 to 880 Hz
        // inclusive.
        final ArrayList[] powersForTones = new ArrayList[12];
        for (int j = 0; j < power_1khz.length; j++) {
            final double freq = FFT.indexToFrequency(NUMBER_OF_BINS, getSampleRate(), j);
            if (freq>=440 && freq<=880) {
                Tone t = Tone.toTone(freq);
                if (powersForTones[t.ordinal()]==null) {
                    powersForTones[t.ordinal()] = new ArrayList();
                }
                powersForTones[t.ordinal()].add(power_1khz[j]);
            }
        }

        final double[] mean_table = new double[12];
        for (int j = 0; j < mean_table.length; j++) {
            // Each of the 12 buckets needs at least one bin in the 440 to 880 Hz range; otherwise
            // powersForTones[j] is null here and size() throws.
            double[] d = new double[powersForTones[j].size()];
            for (int k = 0; k < d.length; k++) {
                d[k]=(Double) powersForTones[j].get(k);
            }
            final double mean = Doubles.mean(d);
            mean_table[j] = mean;
        }

        w = new BufferedWriter(new FileWriter(System.getProperty("user.home") + "/oneKToneDistr.csv"));
        w.write("tone,tone#,meanpower" + "\r\n");
        for (int j = 0; j < mean_table.length; j++) {
            w.write(Tone.values()[j] + "," + j + "," + mean_table[j] + "\r\n");
        }
        w.close();


        // collect bins with a power of at least 60
        List indizes = new ArrayList();
        for (int j = 0; j < power_1khz.length; j++) {
            // The threshold of 60 applies to the values in power_1khz after the abs and scale
            // calls, not to the raw log power.
            if (power_1khz[j]>=60) {
                indizes.add(j);
            }
        }

        w = new BufferedWriter(new FileWriter(System.getProperty("user.home") + "/oneKMoreThan60.csv"));
        w.write("tone,tone#,freq,power" + "\r\n");
        for (java.util.Iterator iterator = indizes.iterator(); iterator.hasNext();) {
            Integer index = (Integer) iterator.next();
            double freq = FFT.indexToFrequency(NUMBER_OF_BINS, getSampleRate(), index);
            Tone t = Tone.toTone(freq);
            w.write(t + "," + t.ordinal() + "," + freq + "," + power_1khz[index] + "\r\n");
        }
        w.close();
        
        
        // find peaks in spectrum
        double old1 = 0;
        double old2 = 0;
        double oldFreq = 0;
        int[] peaks = new int[12];
        List peakFrequencies = new ArrayList();
        List peakValues = new ArrayList();
        for (int j = 0; j < power_1khz.length; j++) {
            double freq = FFT.indexToFrequency(NUMBER_OF_BINS, getSampleRate(), j);
            double v = power_1khz[j];
            // old1 counts as a peak when it exceeds both neighbours by more than 2; for old2 = 50,
            // old1 = 70 and v = 60, 68 > 60 and 68 > 50 hold, so the frequency of old1 is
            // recorded. Both start at 0, so the first bins are compared against zeros.
            if (old1-2 > v && old1-2 > old2) {
                peakFrequencies.add(oldFreq);
                peakValues.add(old1);
            }
            old2 = old1;
            old1 = v;
            oldFreq = freq;
            // The compound assignment narrows the sum to int on each step, so peaks holds integer
            // totals of every bin's scaled power per tone.
            peaks[Tone.toTone(freq).ordinal()]+=v;
        }
        Set tones = new HashSet();
        if (logger.isDebugEnabled()) logger.debug("peaks:");
        for (int j = 0; j < peakFrequencies.size(); j++) {
            final double freq = (Double) peakFrequencies.get(j);
            final double value = (Double) peakValues.get(j);
            final Tone tone = Tone.toTone(freq);
            if (logger.isDebugEnabled()) logger.debug(tone + " " + Tone.isTone(freq) + " " + value + "  " + freq);
            // Only peaks whose frequency Tone.isTone accepts join the tone set that is logged
            // below.
            if (Tone.isTone(freq)) {
                tones.add(tone);
            }
        }
        if (logger.isDebugEnabled()) logger.debug("======");
        if (logger.isDebugEnabled()) logger.debug("Key: " + tones);
        if (logger.isDebugEnabled()) logger.debug("======");

        for (int j = 0; j < peaks.length; j++) {
            if (logger.isDebugEnabled()) logger.debug(Tone.values()[j] + ": " + peaks[j]);
        }

        // The analysis is finished, so progress is set to complete.
        fireProgress(1);

        return MinorKey.C_MINOR;
    }

    /**
     * Returns desiredSamples + NUMBER_OF_BINS values scaled to about -1..1, starting at a byte
     * offset chosen from the seek position or the content length.
     */
    private double[] readSamples(AudioSource audioSource, long seekPositionSamples, int windowSize, int desiredSamples) throws IOException, UnsupportedAudioFileException {
        double[] values = new double[desiredSamples+NUMBER_OF_BINS];
        DataInputStream dataInput = null;
        InputStream inputStream = null;
        try {
            final long contentLength = audioSource.getContentLength();
            long skip;
            if (seekPositionSamples!=0) {
                // The seek position is turned into a byte offset at 2 bytes per 16-bit sample per
                // channel; for example, sample 100000 in stereo is byte 400000.
                skip = (seekPositionSamples * 2 * getNumberOfChannels());
            } else {
                // Without a seek position, reading starts a quarter of the way into the content.
                skip = contentLength / 4;
            }
            // fall back to a quarter of the content, if the requested position leaves too little audio
            if (skip + (desiredSamples + NUMBER_OF_BINS) * 2 * getNumberOfChannels() >= contentLength) {
                skip = contentLength / 4;
            }
            inputStream = audioSource.openInputStream();
            // Progress is measured against getAudioLength, and the listener divides it by 3 so
            // reading fills only the first third.
            final ProgressInputStream progressInputStream = new ProgressInputStream(inputStream, getAudioLength());
            progressInputStream.setOperation(this);
            progressInputStream.addProgressListener(new ProgressListener() {
                                                        public void progress(float progress) {
                                                            OldKeyAnalyzer.this.fireProgress(progress/3f);
                                                        }
                                                    }
            );
            dataInput = new DataInputStream(
                    new BufferedInputStream(progressInputStream));
            // This check runs again after the fallback: if even a start at a quarter leaves too
            // few bytes, the source is rejected before any skipping.
            if (skip + (desiredSamples + NUMBER_OF_BINS) * 2 * getNumberOfChannels() > contentLength) {
                // window is too big
                throw new AudioSourceTooShortException(audioSource);
            }
            skip(skip, dataInput);
            for (int i = 0; i < values.length; i++) {
                // this assumes 16 bit pcm with 2 channels, only the second channel is used
                // TODO: parameterize
                dataInput.readShort();
                // Dividing by Short.MAX_VALUE maps 32767 to 1.0 and -32768 to slightly below -1.0.
                values[i] = dataInput.readShort()/(double)Short.MAX_VALUE;
            }
        } finally {
            // Only the source stream is closed; a failure while closing is printed and swallowed,
            // so an exception from the try block still propagates.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        if (logger.isDebugEnabled()) logger.debug("Audio has been read...");
        return values;
    }
}
