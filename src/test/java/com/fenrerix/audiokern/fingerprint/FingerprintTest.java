/*
 * Writes seeded random-tone melodies as WAV files. Checks that each fingerprint type gives
 * repeatable codes for one melody and different codes for another. For the TuneCortex bytes it
 * checks the header and version, and that they equal its pipeline's output. Also checks that its
 * code compression round-trips and that the codes draw as an image.
 */
package com.fenrerix.audiokern.fingerprint;

import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.TestAudio;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class FingerprintTest {

    /** A seeded melody of random tones, a new one every 250 ms. */
    private static File melody(final long seed) throws Exception {
        // At 8 s and 44100 samples a second, only the first 32 of the 40 notes are reached (8 ×
        // 44100 / 11025). A longer file needs more notes, or the index runs past the array.
        final double[] notes = new Random(seed).doubles(40, 200, 2000).toArray();
        return TestAudio.wav(8, i -> 0.5 * Math.sin(2 * Math.PI * notes[(int) (i / 11025)] * i / TestAudio.RATE));
    }

    @Test
    public void tuneCortexFingerprintTellsSongsApart() throws Exception {
        final File a = melody(1);
        final File b = melody(2);
        final TuneCortexFingerprint fingerprint = new TuneCortexFingerprint();
        final List<Integer> codes = fingerprint.analyze(a);
        // Equal codes from a second run on the same instance show that the result depends on the
        // input alone, not on an earlier call.
        assertEquals(codes, fingerprint.analyze(a));
        assertNotEquals(codes, fingerprint.analyze(b));
        final byte[] bytes = fingerprint.createFingerprint(a);
        assertEquals("TCFP", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(2, TuneCortexFingerprint.getVersion(bytes));
        // The bytes from createFingerprint must equal those from the fingerprint's own pipeline
        // run over the clip it requests. So both routes read the same span of audio and encode it
        // alike.
        assertArrayEquals(bytes, TestAudio.run(fingerprint.createPipeline(),
                TestAudio.resource(a, fingerprint.getRequiredClip(AudiokernSystem.getAudioFileFormat(a)))));
        final BufferedImage image = FingerprintImage.create(codes, 0);
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
    }

    @Test
    public void compressionRoundTrips() {
        // 500 ints over the whole int range, negatives and large values included, must come back
        // unchanged.
        final int[] codes = new Random(3).ints(500).toArray();
        assertArrayEquals(codes, TuneCortexFingerprintCompression.uncompress(TuneCortexFingerprintCompression.compress(codes)));
    }

    @Test
    public void haitsmaKalkerFingerprintTellsSongsApart() throws Exception {
        final HaitsmaKalkerFingerprint fingerprint = new HaitsmaKalkerFingerprint();
        final File a = melody(1);
        // The HaitsmaKalker analyze takes a resource already cut to the required clip, rather than
        // a file.
        final List<Integer> codes = fingerprint.analyze(TestAudio.resource(a, fingerprint.getRequiredClip(AudiokernSystem.getAudioFileFormat(a))));
        assertFalse(codes.isEmpty());
        assertEquals(codes, fingerprint.analyze(TestAudio.resource(a, fingerprint.getRequiredClip(AudiokernSystem.getAudioFileFormat(a)))));
        final File b = melody(2);
        assertNotEquals(codes, fingerprint.analyze(TestAudio.resource(b, fingerprint.getRequiredClip(AudiokernSystem.getAudioFileFormat(b)))));
    }
}
