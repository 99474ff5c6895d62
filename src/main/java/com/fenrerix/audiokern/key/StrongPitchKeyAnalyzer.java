/*
 * Estimates the key of a WAVE resource from the spectrum of a stretch of its audio. The audio is
 * read as blocks of 16384 mono samples, and each block's spectral peaks between 32 and 1975 Hz are
 * folded into twelve pitch-class weights. Only the strongest classes of each block are kept,
 * scaled by that block's maximum, and added to a running total per tone. After the loop the tones
 * are sorted by decreasing total, and every key from Keys is scored by how many top tones lie in
 * its scale plus how much weight its triad covers. analyze sets the resource and buffer fields,
 * and readMonoSamples then moves the buffer forward one block per pass.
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
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds strong pitches in a WAVE file and matches them to the tones and triads
 * of each key: the key with the highest score wins.
 */
public class StrongPitchKeyAnalyzer extends KeyAlgorithm {

    private static final Logger logger = LoggerFactory.getLogger(StrongPitchKeyAnalyzer.class);

    private AudioResource resource;
    private ByteBuffer buffer;
    /**
     * The content length divided by this value gives the byte offset where reading starts, so the
     * default of 4 skips the first quarter. Any value of 1 or less starts at byte 0.
     */
    private int filesizeFraction = 4;

    public int getFilesizeFraction() {
        return filesizeFraction;
    }

    public void setFilesizeFraction(int filesizeFraction) {
        this.filesizeFraction = filesizeFraction;
    }

    /**
     * analyze checks isCancelled once per block and, when it is set, returns C major rather than
     * null.
     */
    @Override
	public boolean canBeCancelled() {
        return true;
    }

    /**
     * Anything but WAVE is rejected before any state is set. The clip checks only choose the start
     * offset: a resource clipped to start after 0 is read from its first byte, and every other
     * case skips contentLength / filesizeFraction.
     */
    public Key analyze(AudioResource audioResource) throws IOException, UnsupportedAudioFileException {
        final AudioFileFormat.Type fileType = audioResource.getAudioFileFormat().getType();
        if (!AudioFileFormat.Type.WAVE.equals(fileType)) throw new UnsupportedAudioFileException("This algorithm only supports WAVE files.");
        setAudioFileFormat(audioResource.getAudioFileFormat());
        this.resource = audioResource;
        this.buffer = this.resource.getByteBuffer();
        // find out if we got a clipped resource...
        final AudioClip clip = this.resource.getClipFromOriginal();
        final long contentLength = this.resource.getContentLength();
        final int frameSize = this.resource.getAudioFormat().getFrameSize();
        long startPos;
        if (clip != null && !clip.equals(new AudioClip(-1, -1)) && clip.getStartTime() != 0) {
            if (logger.isDebugEnabled()) logger.debug("AudioResource is clipped. Using whole AudioResource: " + this.resource);
            startPos = 0;
        } else if (clip != null && !clip.equals(new AudioClip(-1, -1)) && clip.getStartTime() == 0 && clip.getTotalTime() != -1) {
            if (logger.isDebugEnabled()) logger.debug("AudioResource is clipped, but starts at 0: " + this.resource);
            startPos = this.filesizeFraction > 1 ? contentLength / this.filesizeFraction : 0;
        } else {
            if (logger.isDebugEnabled()) logger.debug("AudioResource is NOT clipped: " + this.resource);
            startPos = this.filesizeFraction > 1 ? contentLength / this.filesizeFraction : 0;
        }
        // Rounds the offset down to a whole frame so reading never starts mid-sample. For example,
        // contentLength 1,000,010 with fraction 4 gives 250,002, and with a frame size of 4 that
        // becomes 250,000.
        long bytesToSkip = (startPos / frameSize) * frameSize;
        if (logger.isDebugEnabled()) logger.debug("startpos: " + startPos + ", bytesToSkip: " + bytesToSkip);
        this.buffer.position((int) bytesToSkip);
        Map<Tone,WeightedTone> toneWeightMap = new HashMap<Tone,WeightedTone>();
        final int count = 16384;        // number of samples for one analysis pass
        final int min = 32;             // min frequency
        final int max = 1975;           // max frequency
        // These FFT bin indices bound the peak search to the 32 to 1975 Hz range for this sample
        // rate and block size.
        final int lowPos = FFTSupport.frequencyToIndex(count, (int) getAudioFormat().getSampleRate(), min);
        final int highPos = FFTSupport.frequencyToIndex(count, (int) getAudioFormat().getSampleRate(), max);
        // The block loop covers about 45 seconds of audio. When fewer bytes remain than a block
        // needs, ByteBuffer.get throws BufferUnderflowException, which ends the loop and keeps the
        // weights gathered so far.
        try {
            // analyze about 45 seconds of audio
            for (int i = 0; i < 45 * getSampleRate() / count; i++) {
                if (isCancelled()) return MajorKey.C_MAJOR;
                if (logger.isDebugEnabled()) logger.debug("Reading " + count + " samples.");
                // Each call consumes count frames, so successive passes read consecutive stretches
                // of the file.
                final float[] samples = readMonoSamples(this.buffer, count);
                final Transform transform = FFTFactory.getInstance().create(samples.length);
                final float[][] spectrum = transform.transform(samples);
                final float[] magnitude = Floats.abs(spectrum[0]); // magnitudes from real values (spectrum[0])
                final List<Integer> peaks = findPeaks(magnitude, lowPos, highPos);
                if (!peaks.isEmpty()) {
                    // Peaks are keyed by rounded MIDI note here, and then summed into the twelve
                    // classes by MIDI note modulo 12.
                    final Map<Integer,Float> freqMap = mapFrequencyPeaks(magnitude, samples.length, peaks);
                    // Sum of weights for each pitchclass
                    final double[] pitchWeights = sumByPitchClass(freqMap);
                    // find strongest pitch
                    double maxWeight = Doubles.max(pitchWeights);
                    // This search only logs the strongest class and has no effect on the weights.
                    for (int j = 0; j < pitchWeights.length; j++) {
                        if (pitchWeights[j] == maxWeight) {
                            final Tone tone = Tone.toTone(j);
                            if (logger.isDebugEnabled()) logger.debug("Strongest pitchclass: " + tone + " (" + maxWeight + ")");
                            break;
                        }
                    }
                    // leave only 4 tones
                    suppressWeakPitches(4, pitchWeights);
                    // normalize
                    for (int j = 0; j < pitchWeights.length; j++) {
                        // The maximum is taken before suppression, so after this step the
                        // strongest class is 1.0 and every kept class lies in (0, 1].
                        pitchWeights[j] /= maxWeight;
                    }
                    // add to map
                    for (int j = 0; j < pitchWeights.length; j++) {
                        // Classes zeroed by suppression are skipped, so a tone that never survives
                        // in any block never enters the map.
                        if (pitchWeights[j] != 0) {
                            final Tone tone = Tone.toTone(j);
                            WeightedTone weightedTone = toneWeightMap.get(tone);
                            if (weightedTone == null) {
                                weightedTone = new WeightedTone(tone, (float) pitchWeights[j]);
                                toneWeightMap.put(tone, weightedTone);
                            } else {
                                weightedTone.addWeight((float) pitchWeights[j]);
                            }
                        }
                    }
                }
            }
        } catch (BufferUnderflowException e) {
            logger.warn("Failed to analyze whole clip. File may be too short. Continuing with what we've got...");
        }
        // sort weighted tones by decreasing weight
        final List<WeightedTone> weightedTones = new ArrayList<WeightedTone>(toneWeightMap.values());
        Collections.sort(weightedTones);
        if (logger.isDebugEnabled()) logger.debug(weightedTones.toString());
        // The tone list is sorted by decreasing weight, so the first entries are the strongest
        // tones overall.
        return findBestKey(weightedTones, 7); // start with looking at 7 most relevant notes
    }

    /**
     * Accumulates one tone's normalised weight across all blocks. The weight changes through
     * addWeight while the tone stays fixed.
     */
    private class WeightedTone implements Comparable {

        private Tone tone;
        private float weight;

        private WeightedTone(Tone tone, float weight) {
            this.tone = tone;
            this.weight = weight;
        }

        public final Tone getTone() {
            return this.tone;
        }

        public final float getWeight() {
            return this.weight;
        }

        public final void addWeight(float value) {
            this.weight += value;
        }

        @Override
		public String toString() {
            return "WeightedTone[" + this.tone + "," + this.weight + "]";
        }

        /**
         * Orders weighted tones by decreasing weight.
         *
         * @param o other weighted tone
         * @return a negative integer, zero, or a positive integer as this object's weight is
         *         greater than, equal to, or less than the other object's weight.
         */
        @Override
        public int compareTo(Object o) {
            // The arguments are swapped to give descending order. For weights 3.0 and 1.5,
            // Float.compare(1.5, 3.0) is negative, so 3.0 sorts first.
            return Float.compare(((WeightedTone) o).weight, this.weight);
        }
    }

    /**
     * A key earns one point for each of the first maxTones tones found in its scale, plus a chord
     * score between 0 and 1. The result is null when no key scores above 0, for example when the
     * list is empty.
     */
    private Key findBestKey(List<WeightedTone> weightedTones, int maxTones) {
        float maxScore = 0;
        Key bestKey = null;
        for (Key key : Keys.values()) {
            float score = 0;
            for (int i = 0; i < weightedTones.size() && i < maxTones; i++) {
                WeightedTone weightedTone = weightedTones.get(i);
                // tone, even slightly dubious, gets the Key a point
                for (Tone tone : key.getTones()) {
                    if (weightedTone.getTone().equals(tone)) {
                        score += 1;
                        break;
                    }
                }
            }
            // look for the most dominant chord that can be formed from the tones;
            // the weight is basically the sum of the weights of all tones covered by
            // the chord divided by the sum of the weights of all tones considered
            Chord chord = key.getTriad();
            Tone[] tones = new Tone[weightedTones.size()];
            for (int i = 0; i < weightedTones.size(); i++)
                tones[i] = weightedTones.get(i).getTone();
            float chordScore = 0;
            // Tries prefixes of the sorted tones, starting at the triad's tone count, and scores
            // the first prefix for which canBeFormedFrom holds. Suppose that prefix has weights 4,
            // 3, 2 and 1 and the weight-3 tone is outside the triad. Then chordScore is (4+2+1)/10
            // = 0.7.
            for (int i = chord.getTones().length; i < weightedTones.size(); i++) {
                if (chord.canBeFormedFrom(tones, i)) {
                    float inChord = 0;
                    float total = 0;
                    for (int j = 0; j < i; j++) {
                        WeightedTone weightedTone = weightedTones.get(j);
                        if (chord.contains(weightedTone.getTone())) {
                            inChord += weightedTone.getWeight();
                        }
                        total += weightedTone.getWeight();
                    }
                    chordScore = inChord / total;
                    if (logger.isDebugEnabled()) logger.debug("Found chord with score: " + chordScore + " - " + chord);
                    break;
                }
            }
            score += chordScore;
            if (logger.isDebugEnabled()) logger.debug("Key = " + key + ", Score = " + score);
            // Because the comparison is strict, a tie keeps the key that came first in
            // Keys.values().
            if (score > maxScore) {
                maxScore = score;
                bestKey = key;
            }
        }
        if (logger.isDebugEnabled()) logger.debug("Highest Score: " + maxScore + " (maxTones=" + maxTones + ", key = " + bestKey + ")");
        // While the list is longer than maxTones and no key reaches 7, the search repeats with one
        // more tone. It stops once maxTones equals the list size.
        if (weightedTones.size() > maxTones && maxScore < 7) bestKey = findBestKey(weightedTones, maxTones + 1);
        return bestKey;
    }

    /**
     * Zeroes every weight below the count-th largest value. Weights equal to that threshold
     * survive, so ties can leave more than count classes non-zero. count must not exceed the array
     * length.
     */
    private void suppressWeakPitches(int count, double[] pitchWeights) {
        double[] sorted = new double[pitchWeights.length];
        System.arraycopy(pitchWeights, 0, sorted, 0, pitchWeights.length);
        Arrays.sort(sorted);
        for (int i = 0; i < pitchWeights.length; i++) {
            if (pitchWeights[i] < sorted[sorted.length - count]) pitchWeights[i] = 0;
        }
    }

    private static double[] sumByPitchClass(Map<Integer,Float> freqMap) {
        final double[] pitchWeights = new double[12];
        Map.Entry<Integer,Float> entry;
        for (Iterator<Map.Entry<Integer,Float>> iterator = freqMap.entrySet().iterator(); iterator.hasNext();) {
            entry = iterator.next();
            int pitchClass = entry.getKey() % 12;
            pitchWeights[pitchClass] += entry.getValue();
        }
        return pitchWeights;
    }

    /**
     * Each peak bin is converted to a frequency, then to a MIDI note rounded to the nearest
     * integer. When several bins round to the same note, only the largest magnitude is kept, so
     * the note counts once.
     */
    private Map<Integer,Float> mapFrequencyPeaks(float[] magnitude, int length, List<Integer> peaks) {
        Map<Integer,Float> freqMap = new HashMap<Integer,Float>();
        for (Integer pos : peaks) {
            float value = magnitude[pos];
            float midiNote = Tone.toMIDI(FFTSupport.indexToFrequency(length, (int) getAudioFormat().getSampleRate(), pos));
            int finalMidiNote = Math.round(midiNote);
            Float stored;
            if ((stored = freqMap.get(finalMidiNote)) == null || stored < value) {
                freqMap.put(finalMidiNote, value);
            }
        }
        return freqMap;
    }

    /**
     * Compares bin i with the mean of the bins from lowPos up to i-1 and with the mean of the bins
     * from i+1 to highPos. At lowPos only the second test applies. At highPos only the first
     * applies, so highPos counts as a peak unless it is below the mean before it.
     */
    private List<Integer> findPeaks(float[] magnitude, int lowPos, int highPos) {
        final List<Integer> peaks = new ArrayList<Integer>();
        for (int i = lowPos; i <= highPos; i++) {
            // a peak is not below the mean of the values before it
            // and is above the mean of the values after it
            boolean peak = true;
            if (i != lowPos && magnitude[i] < Floats.arithmeticMean(magnitude, lowPos, i)) {
                peak = false;
            } else if (i != highPos) {
                peak = magnitude[i] > Floats.arithmeticMean(magnitude, i + 1, highPos + 1);
            }
            if (peak) peaks.add(i);
        }
        return peaks;
    }


    /**
     * Passes the same fraction that analyze uses for its start offset.
     */
    @Override
    public AudioClip getRequiredClip(AudioFileFormat audioFileFormat) {
        return getRequiredClip(audioFileFormat, this.filesizeFraction, 45000L);
    }

    /**
     * Reads count whole frames in one bulk get, which throws BufferUnderflowException if fewer
     * bytes remain. Each frame becomes the mean of its channels' raw integer values, so stereo
     * values of 1000 and 3000 give 2000. No scaling to a fixed range is applied.
     */
    private float[] readMonoSamples(final ByteBuffer byteBuffer, final int count) {
        final float[] samples = new float[count];
        final int channels = getNumberOfChannels();
        final int bytesPerChannel = getBytesPerChannel();
        final boolean bigEndian = getAudioFormat().isBigEndian();
        final byte[] sampleBytes = new byte[count * bytesPerChannel * channels];
        byteBuffer.get(sampleBytes);
        int sampleIndex;
        for (int i = 0; i < count; i++) {
            sampleIndex = i * channels * bytesPerChannel;
            double avg = 0;
            for (int j = 0; j < channels; j++) {
                int channelIndex = sampleIndex + j * bytesPerChannel;
                // Every channel is averaged into one mono value.
                final long raw = sumBytes(sampleBytes, channelIndex, bytesPerChannel, bigEndian);
                avg += ((double) raw / channels);
            }
            samples[i] = (float) avg;
        }
        return samples;
    }
}
