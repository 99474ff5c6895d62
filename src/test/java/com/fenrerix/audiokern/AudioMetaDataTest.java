/*
 * Round-trips tags through AudioMetaData on temporary copies of the bundled one-second sine
 * samples. Each test reads with AudioMetaData.get, edits through setters, then reads the file
 * again with a fresh get to see what was stored. Setters called outside a transaction reach the
 * file at once. Those between beginTransaction and commit are held until commit, which throws
 * IOException if the file's modification time has changed in the meantime. WAV is checked for
 * audio properties only, wma is read but not written, and mp3, m4a, flac and ogg are written.
 */
package com.fenrerix.audiokern;

import com.fenrerix.audiokern.key.MajorKey;
import com.fenrerix.audiokern.key.MinorKey;
import com.fenrerix.audiokern.mood.Mood;
import com.fenrerix.audiokern.replaygain.ReplayGain;
import com.fenrerix.audiokern.timesignature.TimeSignature;

import org.junit.Test;

import javax.imageio.ImageIO;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Sample files made with ffmpeg: 1 s of a 440 Hz sine, mono, tagged Sine / Tester / Tones, track 3, 2001.
 */
public class AudioMetaDataTest {

    private static final String[] FORMATS = {"mp3", "m4a", "flac", "ogg", "wma", "wav"};
    /** formats whose classes write tags */
    private static final String[] WRITABLE = {"mp3", "m4a", "flac", "ogg"};

    /** A copy of the sample file of that format, so that writing leaves the sample as it is. */
    private static File sample(final String extension) throws Exception {
        // The suffix matters, because get chooses its handling by extension, as the .xyz test
        // below shows.
        final File copy = File.createTempFile("sample", "." + extension);
        copy.deleteOnExit();
        // If the sample is missing, getResourceAsStream gives null and Files.copy then throws.
        try (InputStream in = AudioMetaDataTest.class.getResourceAsStream("/metadata/sample." + extension)) {
            // REPLACE_EXISTING is needed because createTempFile has already made an empty file at
            // this path; without it Files.copy would throw FileAlreadyExistsException.
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    @Test
    public void readsTagsAndAudioProperties() throws Exception {
        for (final String format : FORMATS) {
            final AudioMetaData metaData = AudioMetaData.get(sample(format));
            if (!format.equals("wav")) {
                assertEquals(format, "Sine", metaData.getName());
                assertEquals(format, "Tester", metaData.getArtist());
                assertEquals(format, "Tones", metaData.getAlbum());
                assertEquals(format, 3, metaData.getTrackNumber());
                assertEquals(format, 2001, metaData.getYear());
            }
            // The total time is in milliseconds: 1000 for the one-second sample, give or take 100.
            assertEquals(format, 1000, metaData.getTotalTime(), 100);
            // The WAV sample is stored at 8000 Hz, unlike the compressed ones.
            assertEquals(format, format.equals("wav") ? 8000 : 44100, metaData.getSampleRate());
            assertTrue(format, metaData.getBitRate() > 0);
            assertEquals(format, 1, metaData.getChannels());
        }
    }

    @Test
    public void writesTagsAndAnalysisResults() throws Exception {
        for (final String format : WRITABLE) {
            final File file = sample(format);
            AudioMetaData metaData = AudioMetaData.get(file);
            // This edit comes before the transaction, so it is written at once; the reread below
            // shows it was kept.
            metaData.setArtist("Other");
            // From here on, setters hold their edits until commit.
            metaData.beginTransaction();
            metaData.setAlbum("More Tones");
            metaData.setBeatsPerMinute(123.4f);
            metaData.setKey(MinorKey.A_MINOR);
            metaData.setMood(new Mood(20, -30));
            metaData.setTimeSignature(new TimeSignature(3, 4));
            final ReplayGain gain = new ReplayGain();
            gain.setDecibelChange(-3.5f);
            gain.setPeak(20000);
            gain.setBitsPerSample(16);
            metaData.setTrackReplayGain(gain);
            metaData.setPlayCount(7);
            // Writes every held edit together.
            metaData.commit();
            // A fresh get rereads the file, so the checks see only what was stored.
            metaData = AudioMetaData.get(file);
            assertEquals(format, "Other", metaData.getArtist());
            assertEquals(format, "More Tones", metaData.getAlbum());
            assertEquals(format, 123.4f, metaData.getBeatsPerMinute(), 0.01f);
            assertEquals(format, MinorKey.A_MINOR, metaData.getKey());
            assertEquals(format, new Mood(20, -30), metaData.getMood());
            assertEquals(format, new TimeSignature(3, 4), metaData.getTimeSignature());
            assertEquals(format, -3.5f, metaData.getTrackReplayGain().getDecibelChange(), 0.01f);
            assertEquals(format, 7, metaData.getPlayCount());
            // With no transaction open, this write lands at once and the very next get sees it.
            metaData.setMoodKeywords(new String[]{"happy", "calm"});
            assertArrayEquals(format, new String[]{"happy", "calm"}, AudioMetaData.get(file).getMoodKeywords());
        }
    }

    @Test
    public void aTransactionKeepsItsEditsAndFailsIfTheFileChanged() throws Exception {
        final File file = sample("mp3");
        final AudioMetaData metaData = AudioMetaData.get(file);
        // No setter reaches the file until commit.
        metaData.beginTransaction();
        metaData.setAlbum("Pending");
        // another program touches the file
        assertTrue(file.setLastModified(file.lastModified() - 10000));
        // Held edits read back from the same object even though nothing has been written yet.
        assertEquals("Pending", metaData.getAlbum());
        try {
            // The modification time moved by 10 s, so commit refuses.
            metaData.commit();
            fail();
        } catch (IOException expected) {
            // Nothing was written: the file still holds its original album.
            assertEquals("Tones", AudioMetaData.get(file).getAlbum());
        }
    }

    @Test
    public void clearsTheTuneCortexID() throws Exception {
        for (final String format : WRITABLE) {
            final File file = sample(format);
            // Each call makes a new instance with no transaction, so each set is written
            // immediately.
            AudioMetaData.get(file).setTuneCortexID(42L);
            assertEquals(format, Long.valueOf(42), AudioMetaData.get(file).getTuneCortexID());
            // Setting null removes the value, and it then reads back as null rather than as a
            // number.
            AudioMetaData.get(file).setTuneCortexID(null);
            assertNull(format, AudioMetaData.get(file).getTuneCortexID());
        }
    }

    @Test
    public void refusesMoodsOutOfRange() {
        // Each string holds two numbers separated by a semicolon; 200 in the first position and
        // -200 in the second each fall outside the accepted range.
        for (final String mood : new String[]{"200;0", "0;-200"}) {
            try {
                new Mood(mood);
                fail(mood);
            } catch (IllegalArgumentException expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }

    @Test
    public void writesALongValueAgainAfterAShortOne() throws Exception {
        for (final String format : WRITABLE) {
            final File file = sample(format);
            // Forty characters, longer than Short, so the stored field first shrinks and then has
            // to grow again.
            final String longName = "Forty".repeat(8);
            for (final String artist : new String[]{longName, "Short", longName}) {
                AudioMetaData.get(file).setArtist(artist);
            }
            assertEquals(format, longName, AudioMetaData.get(file).getArtist());
        }
    }

    @Test
    public void readsAndExtendsAnMP3WithOnlyAnID3v1Tag() throws Exception {
        // the sample's audio without its ID3v2 tag, then an ID3v1.1 tag
        final byte[] mp3 = Files.readAllBytes(sample("mp3").toPath());
        // An ID3v2 header is 10 bytes, and bytes 6 to 9 hold the tag size as four 7-bit groups.
        // For example, 0,0,2,1 gives 2<<7 + 1 = 257, so the audio starts at 267.
        final int audio = 10 + ((mp3[6] << 21) | (mp3[7] << 14) | (mp3[8] << 7) | mp3[9]);
        // ID3v1 is a fixed 128-byte block at the end of the file: TAG, then 30-byte title, artist
        // and album fields at 3, 33 and 63, and a 4-byte year at 93.
        final byte[] id3v1 = new byte[128];
        final String[] texts = {"TAG", "Sine", "Tester", "Tones", "2001"};
        final int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < texts.length; i++) {
            System.arraycopy(texts[i].getBytes(StandardCharsets.ISO_8859_1), 0, id3v1, offsets[i], texts[i].length());
        }
        // ID3v1.1 puts the track number at 126 after a zero byte at 125, which the array leaves
        // zero; 127 is the genre byte.
        id3v1[126] = 3;
        id3v1[127] = (byte) 255;
        final File file = File.createTempFile("id3v1", ".mp3");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // Copies only what follows the ID3v2 tag, then appends the ID3v1 block.
            out.write(mp3, audio, mp3.length - audio);
            out.write(id3v1);
        }
        AudioMetaData metaData = AudioMetaData.get(file);
        // ID3v1 has no fields for tempo, key, tuning or mood, so these read as 0 or null.
        assertEquals(0, metaData.getBeatsPerMinute(), 0);
        assertNull(metaData.getKey());
        assertNull(metaData.getTuning());
        assertNull(metaData.getMood());
        // These fields do not fit in ID3v1; the rereads below check that they are stored and that
        // the ID3v1 values still read back.
        metaData.setBeatsPerMinute(99.5f);
        metaData.setKey(MajorKey.C_MAJOR);
        metaData = AudioMetaData.get(file);
        assertEquals(99.5f, metaData.getBeatsPerMinute(), 0.01f);
        assertEquals(MajorKey.C_MAJOR, metaData.getKey());
        assertEquals("Sine", metaData.getName());
        assertEquals("Tester", metaData.getArtist());
        assertEquals(2001, metaData.getYear());
        assertEquals(3, metaData.getTrackNumber());
    }

    @Test
    public void addsAndReadsFrontCover() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black 8x6 PNG made in memory; the reread image must keep its width of 8.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        for (final String format : WRITABLE) {
            final File file = sample(format);
            // The sample has no artwork, so after this one add the count must be exactly 1.
            AudioMetaData.get(file).addArtwork(png.toByteArray(), "image/png");
            final AudioMetaData metaData = AudioMetaData.get(file);
            assertEquals(format, 1, metaData.getArtworkCount());
            final Image image = metaData.getImage();
            assertEquals(format, 8, image.getWidth(null));
        }
    }

    @Test
    public void dumpsTheTagFields() throws Exception {
        // TIT2 is the ID3v2 title frame, so the dump lists frame identifiers next to their values.
        final String dump = AudioMetaData.get(sample("mp3")).dump();
        assertTrue(dump, dump.contains("TIT2") && dump.contains("Sine"));
    }

    @Test
    public void refusesUnknownExtensions() throws Exception {
        try {
            // createTempFile makes an empty file, so there is no audio content that could be
            // inspected.
            AudioMetaData.get(File.createTempFile("song", ".xyz"));
            fail();
        } catch (UnsupportedAudioFileException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
