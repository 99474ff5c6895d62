/*
 * Tests two converters on generated WAV files. JavaAudioFileConverter decodes a time clip either
 * into an in-memory big-endian AudioResource or into a WAV file, and it must close its source when
 * done. TemporaryWaveConverter returns its input unchanged when it is already 44.1 kHz 16-bit
 * stereo WAV, and otherwise writes a converted copy. A ramp whose sample values count their own
 * frame index mod 20000 lets each check tell which frame ended up where.
 */
package com.fenrerix.audiokern.converter;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.TestAudio;

import org.junit.Test;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class JavaAudioFileConverterTest {

    private static final AudioFormat CD_BIG_ENDIAN = new AudioFormat(44100, 16, 2, true, true);

    /** 3 s whose sample i is i mod 20000, so a sample tells its position. */
    private static File ramp() throws Exception {
        // Scaling by 1/32767 and back gives exactly i mod 20000, which stays below 32767, so
        // nothing is clamped; both channels carry the same value.
        return TestAudio.wav(3, i -> (i % 20000) / 32767.0);
    }

    @Test
    public void decodesTheClipIntoBigEndianAudioResource() throws Exception {
        // The clip times are in milliseconds: 500 to 1500 is 44100 frames of 4 bytes each.
        final AudioResource resource = new JavaAudioFileConverter().convert(ramp(), CD_BIG_ENDIAN, new AudioClip(500, 1500));
        assertEquals(44100 * 4, resource.getContentLength());
        final ByteBuffer data = resource.getByteBuffer();
        // frame 22050 is the first of the clip: 22050 mod 20000, most significant byte first
        assertEquals(2050, data.getShort(0));
        assertEquals(2050, data.getShort(2));
        // The last frame of the clip: (22050 + 44099) mod 20000 = 6149.
        assertEquals((22050 + 44099) % 20000, data.getShort(44099 * 4));
        // The resource keeps a record of which part of the source it holds.
        assertEquals(new AudioClip(500, 1500), resource.getClipFromOriginal());
    }

    @Test
    public void writesTheClipAsWaveAndRefusesOtherTargets() throws Exception {
        final File target = File.createTempFile("clip", ".wav");
        target.deleteOnExit();
        final JavaAudioFileConverter converter = new JavaAudioFileConverter();
        final File source = ramp();
        final AudioClip copied = converter.convert(source, target, new AudioFormat(44100, 16, 2, true, false), new AudioClip(1000, 2000));
        assertEquals(new AudioClip(1000, 2000), copied);
        assertFalse("the source is closed after the conversion", isOpen(source));
        try (AudioInputStream in = AudioSystem.getAudioInputStream(target)) {
            assertEquals(44100, in.getFrameLength());
            final byte[] frame = new byte[4];
            // The first frame is frame 44100, and 44100 mod 20000 = 4100. The data is
            // little-endian, so the low byte comes first and is masked to stop sign extension.
            in.read(frame);
            assertEquals(44100 % 20000, (short) ((frame[1] << 8) | (frame[0] & 0xFF)));
        }
        try {
            converter.convert(ramp(), target, new AudioFormat(22050, 16, 2, true, false));
            fail("22.05 kHz is not a supported target");
        } catch (UnsupportedAudioFileException expected) {
        }
    }

    /** Whether this process still holds the file open, by Linux's /proc/self/fd. */
    private static boolean isOpen(final File file) throws IOException {
        // toRealPath resolves links in the temp path, because the descriptor links in /proc point
        // at real paths.
        final Path path = file.toPath().toRealPath();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (final Path descriptor : descriptors) {
                try {
                    // Each entry is a symbolic link to whatever that descriptor has open.
                    if (Files.readSymbolicLink(descriptor).equals(path)) return true;
                } catch (IOException closedMeanwhile) {
                    // the directory's own descriptor, closed by now
                }
            }
        }
        return false;
    }

    @Test
    public void temporaryWaveConverterConvertsOnlyWhatIsNeeded() throws Exception {
        final TemporaryWaveConverter converter = new TemporaryWaveConverter();
        final File cd = TestAudio.wav(1, i -> 0);
        // The file is already 44.1 kHz 16-bit stereo WAV, so the same File object comes back.
        assertSame(cd, converter.convert(cd, null));
        // 8 bit mono 22.05 kHz AIFF
        final File aiff = File.createTempFile("mono", ".aif");
        aiff.deleteOnExit();
        // 22050 zero bytes make one second of 8-bit mono audio.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[22050]), new AudioFormat(22050, 8, 1, true, true), 22050),
                AudioFileFormat.Type.AIFF, aiff);
        final File converted = converter.convert(aiff, null);
        assertNotEquals(aiff, converted);
        final AudioFileFormat format = AudioSystem.getAudioFileFormat(converted);
        assertEquals(AudioFileFormat.Type.WAVE, format.getType());
        // Compared through toString, which spells out rate, bits, channels, signedness and byte
        // order.
        assertEquals(new AudioFormat(44100, 16, 2, true, false).toString(), format.getFormat().toString());
        assertEquals(44100, format.getFrameLength(), 10); // the JDK resampler may add a few frames
        // With a clip, even the CD-format file is cut: 500 ms is 22050 frames.
        final File clipped = converter.convert(cd, new AudioClip(0, 500), null);
        assertEquals(22050, AudioSystem.getAudioFileFormat(clipped).getFrameLength());
    }
}
