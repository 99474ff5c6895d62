/*
 * Runs the QuickTime for Java classes on synthesized WAV files. Covers converting a clip to an
 * AIFF format, cancelling a conversion from its progress listener, and reading format, duration
 * and user data. Also covers playing to the end, and reporting play time once a second without
 * leaving timer threads behind.
 */
package com.fenrerix.audiokern.qtj;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioMetaData;
import com.fenrerix.audiokern.TestAudio;
import com.fenrerix.audiokern.converter.QTJAudioFileConverter;
import com.fenrerix.audiokern.player.QTJPlayer;
import com.fenrerix.audiokern.qtj.spi.QTJAudioFileReader;

import org.junit.Test;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the QuickTime for Java classes on the stand-in under stubs/quicktime.
 */
public class QuickTimeForJavaTest {

    @Test
    public void convertsAClipToTheRequestedFormat() throws Exception {
        // sample i is i mod 20000
        final File source = TestAudio.wav(2, i -> (i % 20000) / 32767.0);
        // The target is checked as AIFF below and removed when the JVM exits.
        final File target = File.createTempFile("qtj", ".aif");
        target.deleteOnExit();
        final AudioFormat format = new AudioFormat(44100, 16, 1, true, true);
        // The returned clip keeps 500 to 1500 and carries 2000 as its third value, equal to the
        // 2-second source's length in ms.
        final AudioClip clip = new QTJAudioFileConverter().convert(source, target, format, new AudioClip(500, 1500));
        assertEquals(new AudioClip(500, 1500, 2000), clip);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(target)) {
            assertEquals(AudioFileFormat.Type.AIFF, AudioSystem.getAudioFileFormat(target).getType());
            assertTrue(in.getFormat().matches(format));
            // 44100 frames are one second at 44.1 kHz, the 1000 ms between 500 and 1500.
            assertEquals(44100, in.getFrameLength());
            final byte[] first = new byte[2];
            in.read(first);
            // The first frame is source sample 22050 (500 ms at 44100 Hz), worth 22050 mod 20000 =
            // 2050. The two bytes join big-endian, high byte first, with the low byte masked to
            // stay unsigned.
            assertEquals(22050 % 20000, (short) ((first[0] << 8) | (first[1] & 0xFF)));
        }
    }

    @Test
    public void aCancelledConversionFails() throws Exception {
        final QTJAudioFileConverter converter = new QTJAudioFileConverter();
        // The listener cancels on the first progress report, so convert must stop and throw
        // IOException.
        converter.addProgressListener(fraction -> converter.cancel());
        final File target = File.createTempFile("qtj", ".wav");
        target.deleteOnExit();
        try {
            // Little-endian 16-bit stereo at 44.1 kHz.
            converter.convert(TestAudio.wav(1, TestAudio.tones(0.5, 440)), target, new AudioFormat(44100, 16, 2, true, false), new AudioClip(0, 500));
            fail();
        } catch (IOException expected) {
            assertTrue(converter.isCancelled());
        }
    }

    @Test
    public void readsFormatAndUserData() throws Exception {
        final File file = TestAudio.wav(1.5, TestAudio.tones(0.5, 440));
        final AudioFileFormat format = new QTJAudioFileReader().getAudioFileFormat(file);
        assertEquals(AudioFileFormat.Type.WAVE, format.getType());
        assertEquals(44100f, format.getFormat().getSampleRate(), 0f);
        assertEquals(2, format.getFormat().getChannels());
        // The duration property is in microseconds: 1.5 s gives 1500000.
        assertEquals(1500000L, format.getProperty("duration"));
        // A synthesized WAV carries no user data, so the map is empty.
        assertTrue(QTJUtilities.getUserData(file).isEmpty());
    }

    @Test
    public void playsAMovie() throws Exception {
        final QTJPlayer player = new QTJPlayer();
        player.open(AudioMetaData.get(TestAudio.wav(0.5, TestAudio.tones(0.5, 440))));
        assertFalse(player.isDone());
        player.start();
        Thread.sleep(200);
        // After 200 ms of play the reported time must have moved past 0.
        assertTrue(player.getTime() > 0);
        final long end = System.currentTimeMillis() + 5000;
        while (!player.isDone() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(player.isDone());
        player.stop();
        player.close();
    }

    private static long timerThreads() {
        // Counts threads named like the default java.util.Timer threads, Timer-N.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void reportsTimeInMillisecondsAndLeavesNoTimerBehind() throws Exception {
        final QTJPlayer player = new QTJPlayer();
        player.open(AudioMetaData.get(TestAudio.wav(3, TestAudio.tones(0.5, 440))));
        final List<Long> times = new CopyOnWriteArrayList<Long>();
        player.addPropertyChangeListener("time", e -> times.add((Long) e.getNewValue()));
        // Counted before start, so the check at the end shows that the player's timer threads are
        // gone after stop.
        final long timers = timerThreads();
        player.start();
        // A second start while playing must not add a second stream of reports, or the second
        // value would come well before 1000 ms.
        player.start();
        final long end = System.currentTimeMillis() + 5000;
        while (times.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        player.stop();
        // the second report comes a second after the first
        assertEquals(1000, times.get(1), 400);
        // The pause gives a cancelled timer's thread time to end before the count.
        Thread.sleep(100);
        assertTrue(timerThreads() <= timers);
        player.close();
    }
}
