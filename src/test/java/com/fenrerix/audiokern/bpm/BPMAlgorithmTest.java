/*
 * Feeds synthetic click tracks through each tempo algorithm the way a caller does: pick an
 * algorithm, set its quality and range, build its pipeline from the file's format, decode only the
 * clip it asks for, then run the pipeline to get a BPM value. The tests check accuracy at 120 BPM,
 * a format without a duration property, and how the range decides the octave.
 */
package com.fenrerix.audiokern.bpm;

import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.TestAudio;

import org.junit.Test;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class BPMAlgorithmTest {

    /** Decaying 1 kHz clicks at the given tempo. */
    private static File clicks(final double bpm, final double seconds) throws Exception {
        // Samples per beat; at 120 BPM, 44100 * 60 / 120 = 22050.
        final double period = TestAudio.RATE * 60 / bpm;
        return TestAudio.wav(seconds, i -> {
            final double t = i % period;
            // Each click lasts 2000 samples, about 45 ms, and decays with a time constant of 300
            // samples.
            return t < 2000 ? 0.9 * Math.exp(-t / 300) * Math.sin(2 * Math.PI * 1000 * i / TestAudio.RATE) : 0;
        });
    }

    private static float bpm(final BPMAlgorithm.BPMAlgorithms which, final File file) throws Exception {
        // 70-140 BPM includes 120, so the expected tempo needs no folding.
        return bpm(which, file, BPMRange.toBPMRange("70-140 BPM"));
    }

    private static float bpm(final BPMAlgorithm.BPMAlgorithms which, final File file, final BPMRange range) throws Exception {
        final BPMAlgorithm algorithm = BPMAlgorithm.newInstance(which);
        algorithm.setQuality(0.5f);
        algorithm.setBPMRange(range);
        final AudioFileFormat aff = AudiokernSystem.getAudioFileFormat(file);
        // The pipeline is fed only the clip the algorithm asked for, decoded big-endian.
        return TestAudio.run(algorithm.createPipeline(aff), TestAudio.resource(file, algorithm.getRequiredClip(aff)));
    }

    @Test
    public void findsTempoOfClickTrack() throws Exception {
        final File file = clicks(120, 40);
        assertEquals(120f, bpm(BPMAlgorithm.BPMAlgorithms.RAYSHOOT, file), 1.5f);
        // SimpleSoundEnergy measures lags in whole blocks of 256 samples at 11025 Hz: at 120 BPM
        // the nearest lags give 117.5 and 123.0 BPM.
        assertEquals(120f, bpm(BPMAlgorithm.BPMAlgorithms.SIMPLE_SOUND_ENERGY, file), 3f);
    }

    @Test
    public void findsTempoWithoutADurationProperty() throws Exception {
        final File file = clicks(120, 40);
        // the JDK's own reader gives the frame length only
        final AudioFileFormat aff = AudioSystem.getAudioFileFormat(file);
        assertNull(aff.getProperty("duration"));
        for (final BPMAlgorithm.BPMAlgorithms which : BPMAlgorithm.BPMAlgorithms.values()) {
            final BPMAlgorithm algorithm = BPMAlgorithm.newInstance(which);
            algorithm.setQuality(0.5f);
            algorithm.setBPMRange(BPMRange.toBPMRange("70-140 BPM"));
            assertEquals(which.toString(), 120f, TestAudio.run(algorithm.createPipeline(aff), TestAudio.resource(file, algorithm.getRequiredClip(aff))), 3f);
        }
    }

    @Test
    public void rangeChoosesTheOctave() throws Exception {
        // toString and toBPMRange round-trip to an equal range, and Automatic yields the very same
        // instance.
        assertEquals(BPMRange.MEDIUM, BPMRange.toBPMRange(BPMRange.MEDIUM.toString()));
        assertSame(BPMRange.AUTOMATIC, BPMRange.toBPMRange("Automatic"));
        final File file = clicks(120, 40);
        // Rayshoot folds the tempo into the range; SimpleSoundEnergy finds no beat of its own in it
        assertEquals(60f, bpm(BPMAlgorithm.BPMAlgorithms.RAYSHOOT, file, BPMRange.VERY_SLOW), 1f);
        // -1 is the result when no tempo is found.
        assertEquals(-1f, bpm(BPMAlgorithm.BPMAlgorithms.SIMPLE_SOUND_ENERGY, file, BPMRange.VERY_SLOW), 0f);
    }
}
