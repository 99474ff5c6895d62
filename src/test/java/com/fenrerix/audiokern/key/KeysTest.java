/*
 * Checks key and chord correlation against hand-made chroma, including the C major chroma rotated
 * to start at A. Also checks a few Chord, Tone and SpiralArray rules, and that a MinorKey survives
 * a java.beans XML round trip.
 */
package com.fenrerix.audiokern.key;

import org.junit.Test;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeysTest {

    // chroma from C upwards
    private static final float[] C_MAJOR_CHROMA = {1, 0, .2f, 0, .8f, .2f, 0, .9f, 0, .2f, 0, .2f};
    /**
     * Shaped like the C major chroma, but with A strongest and G weak, so A minor and the A minor
     * triad win the correlation.
     */
    private static final float[] A_MINOR_CHROMA = {.8f, 0, .2f, 0, .9f, .2f, 0, .2f, 0, 1, 0, .2f};

    @Test
    public void correlatesKeysAndChordsWithChroma() {
        assertEquals(MajorKey.C_MAJOR, Keys.getCorrelatingKey(KeyProfile.TEMPERLEY_KOSTKA_PAYNE, C_MAJOR_CHROMA, Tone.C));
        assertEquals(MinorKey.A_MINOR, Keys.getCorrelatingKey(KeyProfile.TEMPERLEY_KOSTKA_PAYNE, A_MINOR_CHROMA, Tone.C));
        assertEquals(new Triad(Tone.C, Triad.Type.MAJOR_TRIAD), Chords.getCorrelatingChord(C_MAJOR_CHROMA, Tone.C));
        assertEquals(new Triad(Tone.A, Triad.Type.MINOR_TRIAD), Chords.getCorrelatingChord(A_MINOR_CHROMA, Tone.C));
        // the same chroma, starting at A
        final float[] fromA = new float[12];
        // Index i of fromA is A plus i semitones, read from C-based index (i + 9) % 12: i = 0
        // reads index 9 (A), and i = 3 reads index 0 (C).
        for (int i = 0; i < 12; i++) fromA[i] = C_MAJOR_CHROMA[(i + 9) % 12];
        // Tone.A tells the correlation which pitch index 0 holds, so the rotated chroma must still
        // give C major.
        assertEquals(MajorKey.C_MAJOR, Keys.getCorrelatingKey(KeyProfile.TEMPERLEY_KOSTKA_PAYNE, fromA, Tone.A));
    }

    @Test
    public void chordsTonesAndTheSpiralArray() {
        // a triad is no seventh chord
        assertEquals(null, Chord.Type.MAJOR_SEVENTH.getRoot(new Triad(Tone.C, Triad.Type.MAJOR_TRIAD)));
        // a tone is a tone in every octave
        assertTrue(Tone.isTone(220) && Tone.isTone(261.63) && Tone.isTone(1760));
        assertFalse(Tone.isTone(226));
        // the default geometry is one setAspectRatio accepts
        final SpiralArray spiral = new SpiralArray();
        spiral.setAspectRatio(spiral.getH(), spiral.getR());
        // pitch 5 (x = 1, y = 0, z = 5h) moves down to pitch 1, which shares x and y
        spiral.computeVectors();
        final DoubleVector3D moved = spiral.translateEnharmonically(spiral.getPitch(5));
        assertEquals(0, moved.distance(spiral.getPitch(1)), 1e-9);
    }

    @Test
    public void keysSurviveXmlEncoding() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the encoder with try-with-resources writes out the finished XML before
        // toByteArray reads it.
        try (XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(MinorKey.A_MINOR);
        }
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
            // assertEquals compares with equals, so it passes whether the decoder returns the
            // A_MINOR constant or an equal new object.
            assertEquals(MinorKey.A_MINOR, decoder.readObject());
        }
    }
}
