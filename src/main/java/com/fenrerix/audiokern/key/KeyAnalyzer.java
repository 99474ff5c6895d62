/*
 * Reads a block of samples from an audio source and analyses its spectrum. The block is 16384
 * values plus ten seconds at the source's sample rate, taken from the given start position or from
 * a quarter of the content length. The block is split into Hanning-windowed 16384-value segments,
 * and their power spectra are summed into one array and converted to log10. The bins below 1 kHz
 * are post-processed. Their values, per-tone means for 440–880 Hz, and bins at or above 60 are
 * written as CSV files in the user's home directory. Local peaks that Tone.isTone accepts are
 * collected and logged with per-tone energy totals. Progress is reported as one third during
 * reading, 2/3 after the spectra, and 1 at the end.
 */
package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.AudioAnalyzer;
import com.fenrerix.audiokern.AudioSource;
import com.fenrerix.audiokern.ProgressInputStream;
import com.fenrerix.audiokern.ProgressListener;
import com.fenrerix.audiokern.math.Doubles;
import com.fenrerix.audiokern.math.FFT;
import com.fenrerix.audiokern.math.PowerSpectrum;
import com.fenrerix.audiokern.math.Window;
import com.fenrerix.audiokern.ui.GraphFrame;
import com.fenrerix.audiokern.ui.SimpleGraph;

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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class KeyAnalyzer extends AudioAnalyzer {
    
    private static final Logger log = LogManager.getLogger(KeyAnalyzer.class);
    
    private static final double[] baseFrequencies = new double[] { 55.0, 110.0, 220.0, 440.0, 880.0, 1760.0, 3520.0, 7040.0 };
    
    
    /**
      * Analyzes the the key of a song.
      * 
      * @param inputFile audio input
      * @return key
      * @throws IOException
      * @throws UnsupportedAudioFileException
      */
    public Key computeKey(AudioSource inputFile) throws IOException, UnsupportedAudioFileException {
        // A start of 0 does not mean the beginning of the audio: readSamples then skips to
        // contentLength / 4.
        return computeKey(inputFile, 0);
    }
    
    /**
      * Computes the key at the given position.
      * 
      * @param inputFile
      * @param start position (in frames << 1)
      * @return Key
      * @throws IOException
      * @throws UnsupportedAudioFileException
      */
    public Key computeKey(AudioSource inputFile, long start) throws IOException, UnsupportedAudioFileException {
        // The format is set before any sizing below that depends on the sample rate or channel
        // count.
        setAudioFileFormat(inputFile.getAudioFileFormat());
        
        // determine offset and length
        double[] wave;
        int windowSize = 1 << 14;
        int seconds = 10;
        // At 44100 Hz this reads 16384 + 441000 = 457384 values.
        wave = readSamples(inputFile, start, windowSize, (int) getSampleRate() * seconds);

        GraphFrame f1 = new GraphFrame("wave", new SimpleGraph(wave));
        
        // accum keeps only the lower half of each spectrum, 8192 bins, while power holds the full
        // 16384 values.
        double[] accum = new double[windowSize >> 1];
        double[] power = new double[windowSize];
        final int windows = wave.length / windowSize;
        if (log.isDebugEnabled()) log.debug("Windows: " + windows);
        // The strict "<" drops a final window that would end exactly at wave.length. For example,
        // with 457384 values, the windows start at 0 through 425984, which is 27 windows.
        for (int pos = 0; pos + windowSize < wave.length; pos += windowSize) {
            double[] segment = new double[windowSize];
            // Each window is copied into its own array, so windowing works on the copy rather than
            // on wave.
            System.arraycopy(wave, pos, segment , 0, segment.length);
            // window
            Window window = new Window();
            window.hanning(segment, 0, segment.length);
            // power spectrum
            PowerSpectrum powerSpectrum = new PowerSpectrum();
            // power is reused as the output buffer for every window.
            powerSpectrum.compute(windowSize, segment, power);
            if (pos == 0) {
                GraphFrame power1 = new GraphFrame("first power", new SimpleGraph(power));
            }

            for (int i = 0; i < accum.length; i++) {
                final double before = accum[i];
                accum[i] += power[i];
                // Throws when adding a bin's power leaves the accumulated value lower than it was.
                if (before > accum[i]) throw new RuntimeException("Overflow");
            }
        }
        for (int i = 0; i < accum.length; i++) {
            // A bin whose summed power is exactly 0 becomes negative infinity here.
            accum[i] = Math.log10(accum[i]);
        }
        if (log.isDebugEnabled()) log.debug("1000: " + FFT.indexToFrequency(windowSize, 1000) * getSampleRate());
        if (log.isDebugEnabled()) log.debug("7000: " + FFT.indexToFrequency(windowSize, 7000) * getSampleRate());

        // The bin index of 1 kHz. For example, 16384 × 1000 / 44100 ≈ 371.5, so the cast below
        // keeps 371 bins.
        double oneKhz = (double) windowSize * 1000d / getSampleRate();
        if (log.isDebugEnabled()) log.debug("1khz = bin " + oneKhz);
    
        GraphFrame f0 = new GraphFrame("power", new SimpleGraph(accum));
        fireProgress(2f / 3f);

        double[] oneKPower = new double[(int) oneKhz];
        System.arraycopy(accum, 0, oneKPower, 0, oneKPower.length);
        Doubles.abs(oneKPower);
        // Both helpers are applied in place to oneKPower. The 60 threshold and the peak margin of
        // 2 below apply to these resulting values.
        Doubles.scale(oneKPower,100);
        // Overwrites the file on every call and uses CRLF line endings.
        BufferedWriter powerFile = new BufferedWriter(new FileWriter(System.getProperty("user.home") + "/oneKPower.csv"));
        powerFile.write("bin,freq,power,tone\r\n");
        for (int i = 0; i < oneKPower.length; i++) {
            double freq = FFT.indexToFrequency(windowSize, i) * getSampleRate();
            powerFile.write(i + "," + freq + "," + oneKPower[i] + "," + Tone.toTone(freq) + "\r\n");
        }
        powerFile.close();
        // Indexed by Tone.ordinal(). Only bins whose frequency lies between 440 and 880 Hz
        // inclusive are added, so a tone with no bin in that range keeps a null list.
        ArrayList<Double>[] mainToneDistribution = new ArrayList[12];
        for (int i = 0; i < oneKPower.length; i++) {
            double freq = FFT.indexToFrequency(windowSize, i) * getSampleRate();
            if (freq >= 440.0 && freq <= 880.0) {
                Tone tone = Tone.toTone(freq);
                if (mainToneDistribution[tone.ordinal()] == null) mainToneDistribution[tone.ordinal()] = new ArrayList<Double>();
                mainToneDistribution[tone.ordinal()].add(oneKPower[i]);
            }
        }
        double[] subAverages = new double[12];
        for (int tone = 0; tone < 12; tone++) {
            // Requires all 12 lists to be non-null. A tone that received no bin above would make
            // this size() call throw a NullPointerException.
            double[] subValues = new double[mainToneDistribution[tone].size()];
            for (int i = 0; i < subValues.length; i++) {
                subValues[i] = mainToneDistribution[tone].get(i);
            }
            subAverages[tone] = Doubles.mean(subValues);
        }
        BufferedWriter toneDistr = new BufferedWriter(new FileWriter(System.getProperty("user.home") + "/oneKToneDistr.csv"));
        toneDistr.write("tone,tone#,meanpower\r\n");
        for (int i = 0; i < subAverages.length; i++) {
            toneDistr.write(Tone.values()[i] + "," + i + "," + subAverages[i] + "\r\n");
        }
        toneDistr.close();

        List<Integer> peaksOver60 = new ArrayList<Integer>();
        for (int i = 0; i < oneKPower.length; i++) {
            // bins where we should check for peaks...
            if (oneKPower[i] >= 60) {
                peaksOver60.add(i);
            }
        }
        BufferedWriter logFile = new BufferedWriter(new FileWriter(System.getProperty("user.home") + "/oneKMoreThan60.csv"));
        logFile.write("tone,tone#,freq,power\r\n");
        for (Integer i: peaksOver60) {
            double freq = FFT.indexToFrequency(windowSize, i) * getSampleRate();
            Tone t = Tone.toTone(freq);
            logFile.write(t + "," + t.ordinal() + "," + freq + "," + oneKPower[i] + "\r\n");
        }
        logFile.close();
        int[] toneEnergy = new int[12];
        List<Double> peakFreqs = new ArrayList<Double>();
        List<Double> peakPowers = new ArrayList<Double>();
        double lastVal = 0d;
        double last2Val = 0d;
        double lastFreq = 0d;
        // A bin counts as a peak when it exceeds both neighbours by more than 2. For example, for
        // the sequence 50, 58, 53, the check 58 − 2 = 56 > 53 and 56 > 50 passes. The peak is
        // recorded one iteration late, using lastFreq. The last bin is never tested as a peak.
        for (int i = 0; i < oneKPower.length; i++) {
            double freq = FFT.indexToFrequency(windowSize, i) * getSampleRate();
            // var for peak detection
            double currentVal = oneKPower[i];
            if ((lastVal - 2) > currentVal && (lastVal - 2) > last2Val) {
                peakFreqs.add(lastFreq);
                peakPowers.add(lastVal);
            }
            last2Val = lastVal;
            lastVal = currentVal;
            lastFreq = freq;
            int tone = Tone.toTone(freq).ordinal();
            // The compound assignment narrows the double sum to int. For example, 5 += 65.7 leaves
            // 70.
            toneEnergy[tone] += oneKPower[i];
        }
        Set<Tone> typicalKeyTones = new HashSet<Tone>();
        if (log.isDebugEnabled()) log.debug("peaks:");
        for (int i = 0; i< peakFreqs.size(); i++) {
            double freq = peakFreqs.get(i);
            double peakPower = peakPowers.get(i);
            Tone tone = Tone.toTone(freq);
            if (log.isDebugEnabled()) log.debug(tone + " " + Tone.isTone(freq) + " " + peakPower  + "  " + freq);
            // Because typicalKeyTones is a Set, several peaks that map to the same Tone add it
            // only once.
            if (Tone.isTone(freq)) {
                // this peak could be a typical key tone
                typicalKeyTones.add(tone);
            }
        }
        if (log.isDebugEnabled()) log.debug("======");
        if (log.isDebugEnabled()) log.debug("Key: " + typicalKeyTones);
        if (log.isDebugEnabled()) log.debug("======");
        for (int i = 0; i < toneEnergy.length; i++) {
            if (log.isDebugEnabled()) log.debug(Tone.values()[i] + ": " + toneEnergy[i]);
        }
        fireProgress(1f);
        return MinorKey.C_MINOR;
    }
    
    /**
     * Returns length + pad values. Each value consumes two 16-bit shorts (4 bytes), so the byte
     * checks below multiply the value count by 4.
     */
    private double[] readSamples(final AudioSource inputFile, final long start, final int length, final int _pad) throws IOException, UnsupportedAudioFileException {
        InputStream audioStream = null; 
        int pad = _pad;
        double[] wave = new double[length + pad];
        long position = 0;
        try {
            // determine the length of the audio data
            long contentLength = inputFile.getContentLength();
            long estimatedSampleSize = contentLength / 4;
            // A non-zero start is converted to bytes as start × 2 × channels. A start of 0 uses a
            // quarter of the content length instead.
            long skip = start != 0 ? start * 2L * getNumberOfChannels(): estimatedSampleSize;
            // If the block would reach the end of the content, the skip falls back to
            // contentLength / 4. Example: with 40,000,000 bytes and 457384 values, the skip is
            // 10,000,000 and the read ends at 11,829,536 bytes, which fits.
            if (skip + (length + pad) * 4 >= contentLength)
                skip = estimatedSampleSize;
            audioStream = inputFile.openInputStream();
            final ProgressInputStream pin = new ProgressInputStream(audioStream, getAudioLength());
            pin.setOperation(this);
            pin.addProgressListener(new ProgressListener() {

                /* (non-Javadoc)
                 * @see com.fenrerix.audiokern.ProgressListener#progress(float)
                 */
                public final void progress(final float percentDone) {
                    // Reading is reported as the first third of the overall progress. The spectrum
                    // stage then jumps to 2/3.
                    fireProgress(percentDone / 3f);
                }

            });
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(pin));
            // two 16-bit samples are read per value
            if (skip + (length + pad) * 4 > contentLength)
                throw new IOException("File too short.");
            skip(skip, dataInputStream);
            for (int i = 0; i < wave.length; i++) {
                // The first short of each pair is discarded. DataInputStream reads big-endian, so
                // the kept sample maps, for example, 0x4000 = 16384 to about 0.50002, and −32768
                // to slightly below −1.
                dataInputStream.readShort();
                wave[i] = ((double) dataInputStream.readShort()) / 32767.0;
            }
        } finally {
            // Only the underlying stream is closed. A close failure is printed and does not
            // replace the data being returned.
            if (audioStream != null) try {
                audioStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (log.isDebugEnabled()) log.debug("Audio has been read...");
        return wave;
    }
    
}
