/*
 * Synthesizes one 40-second C major WAV for the whole class. Checks that each of the three key
 * analyzers names C major from it, both as written and after conversion to little-endian 16-bit
 * stereo. Also checks that PitchProfileKey hands its key to a connected processor, and that an
 * AIFF resource is rejected.
 */
package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.TestAudio;
import com.fenrerix.audiokern.converter.JavaAudioFileConverter;
import com.fenrerix.jipes.universal.Mapping;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fenrerix.audiokern.AudioResource;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.IntToDoubleFunction;

import static org.junit.Assert.assertEquals;

public class KeyAnalysisTest {

    /**
     * Set once in makeAudio before any test runs and shared by all of them.
     */
    private static File cMajor;
    /**
     * The file format of cMajor; each analyzer computes its required clip from it.
     */
    private static AudioFileFormat format;

    @BeforeClass
    public static void makeAudio() throws Exception {
        // the C major triad C4, E4, G4, C5, sustained, over the other tones of the scale, softer
        final IntToDoubleFunction triad = TestAudio.tones(0.5, 261.63, 329.63, 392.0, 523.25);
        // Amplitude 0.1 against 0.5 keeps D, F, A and B present but weaker than the triad, so the
        // chroma leans to C, E and G.
        final IntToDoubleFunction scale = TestAudio.tones(0.1, 293.66, 349.23, 440.0, 493.88);
        cMajor = TestAudio.wav(40, i -> triad.applyAsDouble(i) + scale.applyAsDouble(i));
        format = AudiokernSystem.getAudioFileFormat(cMajor);
    }

    @Test
    public void pitchProfileKeyFindsCMajor() throws Exception {
        final PitchProfileKey key = new PitchProfileKey();
        // The clip runs from 0 to 40000 ms, all 40 s of the file.
        final AudioClip clip = new AudioClip(0, 40000);
        // TestAudio.run pushes the resource through the processor and returns its output, here a
        // Key.
        assertEquals(MajorKey.C_MAJOR, TestAudio.run(key, TestAudio.resource(cMajor, clip)));
        // A tone in standard tuning deviates by (almost) no cents.
        assertEquals(0, key.getCentDeviation(), 5);
    }

    @Test
    public void cegKeyAnalyzerFindsCMajor() throws Exception {
        final CEGKeyAnalyzer analyzer = new CEGKeyAnalyzer();
        // getRequiredClip decides from the file format how much audio the analyzer reads, and the
        // resource is cut to that clip.
        assertEquals(MajorKey.C_MAJOR, analyzer.analyze(TestAudio.resource(cMajor, analyzer.getRequiredClip(format))));
    }

    @Test
    public void strongPitchKeyAnalyzerFindsCMajor() throws Exception {
        final StrongPitchKeyAnalyzer analyzer = new StrongPitchKeyAnalyzer();
        assertEquals(MajorKey.C_MAJOR, analyzer.analyze(TestAudio.resource(cMajor, analyzer.getRequiredClip(format))));
    }

    @Test
    public void analyzersReadLittleEndianSamples() throws Exception {
        // Signed 16-bit stereo with bigEndian false. The converter rewrites the file in
        // little-endian order, so each analyzer must honor the format's byte order to still find C
        // major.
        final AudioFormat littleEndian = new AudioFormat(TestAudio.RATE, 16, 2, true, false);
        final JavaAudioFileConverter converter = new JavaAudioFileConverter();
        assertEquals(MajorKey.C_MAJOR, TestAudio.run(new PitchProfileKey(), converter.convert(cMajor, littleEndian, new AudioClip(0, 40000))));
        final CEGKeyAnalyzer ceg = new CEGKeyAnalyzer();
        assertEquals(MajorKey.C_MAJOR, ceg.analyze(converter.convert(cMajor, littleEndian, ceg.getRequiredClip(format))));
        final StrongPitchKeyAnalyzer strongPitch = new StrongPitchKeyAnalyzer();
        assertEquals(MajorKey.C_MAJOR, strongPitch.analyze(converter.convert(cMajor, littleEndian, strongPitch.getRequiredClip(format))));
    }

    @Test
    public void pitchProfileKeyHandsTheKeyOn() throws Exception {
        final PitchProfileKey key = new PitchProfileKey();
        // An identity Mapping whose output is the key PitchProfileKey sent downstream.
        final Mapping<Key, Key> next = new Mapping<Key, Key>(k -> k);
        key.connectTo(next);
        TestAudio.run(key, TestAudio.resource(cMajor, new AudioClip(0, 40000)));
        assertEquals(MajorKey.C_MAJOR, next.getOutput());
    }

    @Test(expected = UnsupportedAudioFileException.class)
    public void keyAnalyzersTakeOnlyWave() throws Exception {
        // The 400 zero bytes are 100 frames of 4 bytes, matching the stated length. This leaves
        // the AIFF type in the AudioFileFormat as what the analyzer has to reject.
        final AudioFormat format = new AudioFormat(44100, 16, 2, true, true);
        new CEGKeyAnalyzer().analyze(new AudioResource(new AudioInputStream(new ByteArrayInputStream(new byte[400]), format, 100),
                null, new AudioFileFormat(AudioFileFormat.Type.AIFF, format, 100)));
    }
}
