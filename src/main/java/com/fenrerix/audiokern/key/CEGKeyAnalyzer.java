/*
 * Estimates the musical key of a WAVE resource by reading up to about sixty seconds of mono blocks
 * of 16384 samples, usually starting a quarter of the way into the content. Each block is
 * transformed with an FFT, and its magnitude peaks between 32 Hz and 1975 Hz are folded into a
 * 12-bin pitch-class profile in which weak classes are zeroed. The normalized profile weights
 * spiral-array pitch positions into one center of effect per block. These centers are summed
 * across blocks, and the key nearest their average is returned.
 */
package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.math.Doubles;
import com.fenrerix.audiokern.math.FFTSupport;
import com.fenrerix.audiokern.math.Floats;
import com.fenrerix.jipes.math.FFTFactory;
import com.fenrerix.jipes.math.Transform;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CEGKeyAnalyzer.
 * <p/>
 * Detects the key by mapping the pitch classes of spectral peaks onto a spiral array
 * and choosing the key nearest to their averaged center of effect.
 *
 */
public class CEGKeyAnalyzer extends KeyAlgorithm {

    private static final Logger LOG = LoggerFactory.getLogger(CEGKeyAnalyzer.class);

    private AudioResource audioResource;
    /**
     * Positioned by analyze past the skipped region; each readMonoFrame call advances it by one
     * block.
     */
    private ByteBuffer byteBuffer;
    /**
     * Its vectors are computed once in the constructor, so every nearest-key and pitch lookup in
     * analyze uses them.
     */
    private SpiralArray spiralArray = new SpiralArray();

    public CEGKeyAnalyzer() {
        spiralArray.computeVectors();
    }

    @Override
    public boolean canBeCancelled() {
        return true;
    }

    /**
     * Analyzes the supplied <code>AudioResource</code>.
     *
     * @param audioResource AudioResource
     * @return Key
     * @throws java.io.IOException          i/o error
     * @throws javax.sound.sampled.UnsupportedAudioFileException
     *                              file issue
     */
    public Key analyze(final AudioResource audioResource) throws IOException, UnsupportedAudioFileException {
        // The check runs before any field is set, so a rejected resource leaves the previous
        // format and buffer in place.
        if (!AudioFileFormat.Type.WAVE.equals(audioResource.getAudioFileFormat().getType()))
            throw new UnsupportedAudioFileException("This algorithm only supports WAVE files.");
        setAudioFileFormat(audioResource.getAudioFileFormat());
        this.audioResource = audioResource;
        this.byteBuffer = audioResource.getByteBuffer();

        // which part of the audio could be used?
        final AudioClip clip = audioResource.getClipFromOriginal();
        long startpos = 0;
        final long contentLength = audioResource.getContentLength();
        final int bytesPerFrame = audioResource.getAudioFormat().getFrameSize();
        // A clip with a non-zero start is read from its beginning, while a clip starting at zero,
        // or no clip at all, skips the first quarter of the content. The clip (-1, -1) counts as
        // no clip.
        if (clip != null && !clip.equals(new AudioClip(-1, -1)) && clip.getStartTime() != 0) {
            if (LOG.isDebugEnabled())
                LOG.debug("AudioResource is clipped. Using whole AudioResource: " + audioResource);
            startpos = 0;
        } else if (clip != null && !clip.equals(new AudioClip(-1, -1)) && clip.getStartTime() == 0 && clip.getTotalTime() != -1) {
            if (LOG.isDebugEnabled())
                LOG.debug("AudioResource is clipped, but starts at 0: " + audioResource);
            startpos = contentLength / 4;
        } else {
            if (LOG.isDebugEnabled())
                LOG.debug("AudioResource is NOT clipped: " + audioResource);
            startpos = contentLength / 4;
        }
        // Rounds the start down to a whole frame so reading never begins mid-sample; e.g. startpos
        // 1001 with 4-byte frames gives 1000.
        final long bytesToSkip = startpos / bytesPerFrame * bytesPerFrame;
        if (LOG.isDebugEnabled())
            LOG.debug("startpos: " + startpos + ", bytesToSkip: " + bytesToSkip);

        byteBuffer.position((int) bytesToSkip);

        // variables used during the iteration
        Transform fft;
        float[] mags;
        List<Integer> peaks;
        double[] weighted;
        DoubleVector3D chordWeightedSum = new DoubleVector3D(0, 0, 0);
        Map<Integer, Float> pitches;
        float[] samples;
        SpiralArray.KDistance[] dist;
        DoubleVector3D weightedAverageChord;
        DoubleVector3D weightedPitch;
        Key key;
        int blockCount = 0;
        // Caps the analysis at about sixty seconds of audio: at 44100 Hz, 60 * 44100 / 16384 is
        // about 161 blocks.
        for (int i = 0; i < 60 * getSampleRate() / (1 << 14); i++) {
            // check for interrupts
            if (isCancelled())
                return MajorKey.C_MAJOR;
            // a short clip ends the analysis with the blocks read so far
            if (byteBuffer.remaining() < (1 << 14) * getAudioFormat().getFrameSize())
                break;
            if (LOG.isDebugEnabled())
                LOG.debug("Reading 16384 samples.");
            samples = readMonoFrame(byteBuffer, 1<<14);
            fft = FFTFactory.getInstance().create(samples.length);
            mags = fft.transform(samples)[0];
            // keep only magnitude values
            mags = Floats.abs(mags);
            // Only blocks with at least one peak count toward blockCount and the running sum; an
            // all-zero or flat spectrum yields no peak and the block is skipped.
            if (!(peaks = findPeakIndices(mags,
                            FFTSupport.frequencyToIndex(samples.length, (int) getAudioFormat().getSampleRate(), 32.0),
                            FFTSupport.frequencyToIndex(samples.length, (int) getAudioFormat().getSampleRate(), 1975.0))).isEmpty()) {
                blockCount++;

                pitches = collectPeakPitches(mags, samples.length, peaks);
                weighted = toPitchClassProfile(pitches);

                // find max
                final double max = Doubles.max(weighted);
                // Only logs the first pitch class equal to the maximum; nothing is changed.
                for (int j = 0; j < weighted.length; j++) {
                    if (weighted[j] == max) {
                        LOG.debug("Strongest pitchclass: " + Tone.toTone(j) + " (" + max + ")");
                        break;
                    }
                }

                // get rid of weak signal elements in 'weighted' array
                zeroWeakPitches(4, weighted);

                // scale such that max is 1.0
                for (int j = 0; j < weighted.length; j++)
                    weighted[j] = weighted[j] / max;

                // normalize
                final double weightedSum = Doubles.sum(weighted);
                // Makes the weights add up to 1, so the block's center is a weighted mean of
                // spiral positions; the example above becomes [0.5, 0.25, 0.25, 0, ...].
                for (int j = 0; j < weighted.length; j++) {
                    weighted[j] = weighted[j] / weightedSum;
                }

                // vector: center of effect of this block
                weightedPitch = weightedPitchVector(weighted, blockCount == 1 ? null : chordWeightedSum.scale(1d / blockCount));
                LOG.debug("ce    : " + weightedPitch + " " + spiralArray.getNearestPitches(weightedPitch)[0]);
                // accumulate
                chordWeightedSum = chordWeightedSum.add(weightedPitch);
                weightedAverageChord = chordWeightedSum.scale(1d/blockCount);
                LOG.debug("ce-avg: " + weightedAverageChord);
                dist = spiralArray.getNearestKeys(weightedAverageChord);
                if (LOG.isDebugEnabled()) {
                    LOG.debug((i) + ": " + dist[0] + " " + dist[1] + " " + dist[2]);
                }
            }
        }
        // The result is the spiral-array key nearest the average over all counted blocks,
        // converted from its index with kToKey.
        weightedAverageChord = chordWeightedSum.scale(1d/blockCount);
        dist = spiralArray.getNearestKeys(weightedAverageChord);
        key = SpiralArray.kToKey(dist[0].getK());
        if (LOG.isDebugEnabled()) {
            LOG.debug("FinalResult: " + key);
        }

        return key;
    }

    /**
     * Zeroes every value below the n-th largest.
     */
    private static void zeroWeakPitches(int n, final double[] weighted) {
        // Sorting a copy keeps the caller's pitch-class order; c[length - n] is the n-th largest,
        // e.g. c[8] for n = 4 over twelve entries.
        final double[] c = new double[weighted.length];
        System.arraycopy(weighted, 0, c, 0, weighted.length);
        Arrays.sort(c);
        for (int i = 0; i < weighted.length; i++) {
            // Strictly less than, so ties survive: with values 5, 3, 3, 3, 3 and seven zeros, the
            // 5 and all four 3s are kept.
            if (weighted[i] < c[c.length - n]) {
                weighted[i] = 0;
            }

        }
    }

    /**
     * Adds up the spiral-array pitch positions of the twelve classes, each scaled by its weight;
     * zero and NaN weights are skipped, so a profile with only such weights yields the origin.
     */
    private DoubleVector3D weightedPitchVector(double[] weighted, DoubleVector3D chordWeightedSum) {
        DoubleVector3D result = new DoubleVector3D(0, 0, 0);
        double w;
        DoubleVector3D vec;
        for (int pc = 0; pc < 12; pc++) {
            w = weighted[pc];
            if (w != 0d && !Double.isNaN(w)) {
                int k = SpiralArray.getK(pc);
                vec = spiralArray.getPitch(k, chordWeightedSum);
                result = result.add(vec.scale(w));
            }
        }
        return result;
    }

    /**
     * Taking the MIDI number modulo 12 drops the octave, so pitches 60 and 72 add into the same
     * bin.
     */
    private static double[] toPitchClassProfile(final Map<Integer, Float> midiPitchMagMap) {
        final double[] pitchClasses = new double[12];
        Map.Entry<Integer, Float> e;
        final Iterator<Map.Entry<Integer, Float>> it = midiPitchMagMap.entrySet().iterator();
        int midiPitch;
        while (it.hasNext()) {
            e = it.next();
            midiPitch = e.getKey();
            pitchClasses[midiPitch % 12] += e.getValue();
        }
        return pitchClasses;
    }

    /**
     * Several peak bins can round to the same MIDI pitch; the map keeps the largest of their
     * magnitudes rather than the sum, e.g. 0.3 and 0.5 give 0.5.
     */
    private Map<Integer, Float> collectPeakPitches(final float[] mags, final int size, final List<Integer> peaks) {
        final Map<Integer, Float> map = new HashMap<Integer, Float>();
        float magForThisMidiPitch = 0;
        int midiPitch;
        Float val;
        for (final Integer i : peaks) {
            magForThisMidiPitch = mags[i];
            // Converts the bin index to a frequency, then to a MIDI number rounded to the nearest
            // semitone.
            midiPitch = Math.round(Tone.toMIDI(FFTSupport.indexToFrequency(size, (int) getAudioFormat().getSampleRate(), i)));
            if ((val = map.get(midiPitch)) == null ||
                    val < magForThisMidiPitch) {
                map.put(midiPitch, magForThisMidiPitch);
            }
        }
        return map;
    }

    /**
     * A bin counts as a peak when it is not below the mean over minIndex..i and is strictly above
     * the mean over i+1..maxIndex+1. The first bin skips the left test, and the last bin skips the
     * right test.
     */
    private List<Integer> findPeakIndices(final float[] mags, final int minIndex, final int maxIndex) {
        boolean peak;
        final List<Integer> peaks = new ArrayList<Integer>();
        for (int i = minIndex; i <= maxIndex; i++) {
            peak = true;
            // check left
            final int max = maxIndex + 1;
            if (minIndex == i) ;
            else if (Floats.arithmeticMean(mags, minIndex, i) > mags[i]) {
                peak = false;
            }
            // check right
            if (max == i + 1) ;
            else if (!(mags[i] > Floats.arithmeticMean(mags, i + 1, max))) {
                peak = false;
            }
            if (peak) peaks.add(i);
        }
        return peaks;
    }

    /**
     * Returns the audio clip (start position and length) that needs to be used for the best analysis results.
     *
     * @param audioFileFormat audio format
     * @return audio clip
     */
    @Override
    public AudioClip getRequiredClip(final AudioFileFormat audioFileFormat) {
        return getRequiredClip(audioFileFormat, 4, 60000L);
    }

    /**
     * Reads a frame of mono samples (already averaged over all channels) from the specified byte buffer.
     * Note that the byte buffer's position will be advanced by sampleCount*numberOfChannels*bytesPerChannel bytes.
     *
     * @param byteBuffer  buffer to be read
     * @param sampleCount desired number of samples
     * @return mono samples
     */
    private float[] readMonoFrame(final ByteBuffer byteBuffer, final int sampleCount) {
        // Each mono sample is the mean of its frame's channel values, e.g. 16-bit stereo with left
        // 1000 and right 2000 gives 1500; values keep the raw integer scale.
        final float[] mono = new float[sampleCount];
        final int bytesPerChannel = getBytesPerChannel();
        final int numberOfChannels = getNumberOfChannels();
        final boolean bigEndian = getAudioFormat().isBigEndian();
        final byte[] mfByteBuffer = new byte[sampleCount * numberOfChannels * bytesPerChannel];
        // Reads the whole block at once, which throws BufferUnderflowException if too few bytes
        // remain; the remaining() check in analyze comes first.
        byteBuffer.get(mfByteBuffer);
        for (int i=0; i < mono.length; i++) {
            final int base = i * numberOfChannels * bytesPerChannel;
            double value = 0;
            for (int j=0; j<numberOfChannels; j++) {
                final int offset = j * bytesPerChannel;
                final long val = sumBytes(mfByteBuffer, base + offset, bytesPerChannel, bigEndian);
                final double alpha = (double)val / numberOfChannels;
                value += alpha;
            }
            mono[i] = (float)value;
        }
        return mono;
    }
}
