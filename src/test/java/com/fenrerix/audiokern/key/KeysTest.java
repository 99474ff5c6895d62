package com.fenrerix.audiokern.key;

import org.junit.Test;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

public class KeysTest {

    // chroma from C upwards
    private static final float[] C_MAJOR_CHROMA = {1, 0, .2f, 0, .8f, .2f, 0, .9f, 0, .2f, 0, .2f};
    private static final float[] A_MINOR_CHROMA = {.8f, 0, .2f, 0, .9f, .2f, 0, .2f, 0, 1, 0, .2f};

    @Test
    public void correlatesKeysAndChordsWithChroma() {
        assertEquals(MajorKey.C_MAJOR, Keys.getCorrelatingKey(KeyProfile.TEMPERLEY_KOSTKA_PAYNE, C_MAJOR_CHROMA, Tone.C));
        assertEquals(MinorKey.A_MINOR, Keys.getCorrelatingKey(KeyProfile.TEMPERLEY_KOSTKA_PAYNE, A_MINOR_CHROMA, Tone.C));
        assertEquals(new Triad(Tone.C, Triad.Type.MAJOR_TRIAD), Chords.getCorrelatingChord(C_MAJOR_CHROMA, Tone.C));
        assertEquals(new Triad(Tone.A, Triad.Type.MINOR_TRIAD), Chords.getCorrelatingChord(A_MINOR_CHROMA, Tone.C));
        // the same chroma, starting at A
        final float[] fromA = new float[12];
        for (int i = 0; i < 12; i++) fromA[i] = C_MAJOR_CHROMA[(i + 9) % 12];
        assertEquals(MajorKey.C_MAJOR, Keys.getCorrelatingKey(KeyProfile.TEMPERLEY_KOSTKA_PAYNE, fromA, Tone.A));
    }

    @Test
    public void keysSurviveXmlEncoding() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(MinorKey.A_MINOR);
        }
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals(MinorKey.A_MINOR, decoder.readObject());
        }
    }
}
