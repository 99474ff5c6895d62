/*
 * Plays short synthesized WAV songs through JavaPlayer, alone and wrapped in CompositePlayer.
 * Covers playing to the end and again, opening the next song right after one is done, seeking,
 * volume kept across songs, source lines freed on reset, fast-forward to the end, daemon play
 * threads, and failure on a missing file. Asynchronous results are awaited by polling with a time
 * limit.
 */
package com.fenrerix.audiokern.player;

import com.fenrerix.audiokern.AudioMetaData;
import com.fenrerix.audiokern.AudioPlayer;
import com.fenrerix.audiokern.AudioSong;
import com.fenrerix.audiokern.TestAudio;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Plays on the default line; where there is no sound card, the ALSA null device stands in (see README).
 */
public class JavaPlayerTest {

    /**
     * Polls every 20 ms for at most 10 s, then asserts once more, so a condition met just at the
     * deadline passes and one never met fails.
     */
    private static void await(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.call());
    }

    /**
     * Turns any exception from isDone into an unchecked IllegalStateException, with the original
     * as cause.
     */
    private static boolean isDone(final AudioPlayer player) {
        try {
            return player.isDone();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void compositePlayerPlaysASongToItsEndAndAgain() throws Exception {
        final AudioSong song = AudioMetaData.get(TestAudio.wav(0.5, TestAudio.tones(0.3, 440)));
        // Events may arrive on another thread while the test thread reads, which a
        // CopyOnWriteArrayList allows.
        final List<String> events = new CopyOnWriteArrayList<String>();
        final AudioPlayer player = new CompositePlayer(new JavaPlayer());
        player.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
        player.open(song);
        assertSame(song, player.getSong());
        assertFalse(player.isDone());
        player.setVolume(0.5f);
        assertEquals(0.5f, player.getVolume(), 0.01f);
        player.start();
        await(() -> isDone(player));
        // it plays again after it reached the end
        player.start();
        // Waiting first for not done shows that the second start really restarted play, before its
        // end is awaited.
        await(() -> !isDone(player));
        await(() -> isDone(player));
        // The player must have fired file, rate and time changes over the open and both plays.
        await(() -> events.contains("file") && events.contains("rate") && events.contains("time"));
        player.close();
        // the player's own thread keeps no program alive after it
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("JavaPlayer ")).allMatch(Thread::isDaemon));
    }

    @Test
    public void theNextSongOpenedAsSoonAsOneIsDonePlays() throws Exception {
        // A bare JavaPlayer and one wrapped in a CompositePlayer go through the same steps.
        for (final AudioPlayer player : new AudioPlayer[]{new JavaPlayer(), new CompositePlayer(new JavaPlayer())}) {
            player.open(AudioMetaData.get(TestAudio.wav(0.3, TestAudio.tones(0.3, 440))));
            player.start();
            while (!player.isDone()) Thread.onSpinWait();
            player.open(AudioMetaData.get(TestAudio.wav(0.3, TestAudio.tones(0.3, 660))));
            player.start();
            // A time above 0 shows the second song really plays rather than the player staying
            // done.
            await(() -> player.getTime() > 0);
            await(player::isDone);
            player.close();
        }
    }

    @Test
    public void setTimeMovesThePlayPosition() throws Exception {
        final JavaPlayer player = new JavaPlayer();
        player.open(AudioMetaData.get(TestAudio.wav(20, TestAudio.tones(0.3, 440))));
        player.start();
        // The time can reach 15000 ms within the 10-second await only through the seek, not by
        // plain playing.
        player.setTime(15000);
        await(() -> player.getTime() >= 15000);
        player.stop();
        player.close();
    }

    /**
     * Sums the source lines open on every mixer, to see whether reset gives back the player's
     * line.
     */
    private static int openLines() {
        int lines = 0;
        for (final Mixer.Info info : AudioSystem.getMixerInfo()) lines += AudioSystem.getMixer(info).getSourceLines().length;
        return lines;
    }

    @Test
    public void keepsVolumeAndLinesAcrossSongsAndResets() throws Exception {
        // The player runs its work on this one-thread executor, which the test can drain below.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final JavaPlayer player = new JavaPlayer(executor);
        player.open(AudioMetaData.get(TestAudio.wav(0.5, TestAudio.tones(0.3, 440))));
        player.setVolume(0.5f);
        player.open(AudioMetaData.get(TestAudio.wav(0.5, TestAudio.tones(0.3, 660))));
        assertEquals(0.5f, player.getVolume(), 0.01f);
        final int lines = openLines();
        player.reset();
        // The empty task runs only after everything queued before it on the single thread, so the
        // line count is read after the work reset queued.
        executor.submit(() -> null).get();
        assertEquals(lines, openLines());
        // 60.5 s end in a read of 5650 frames, which are no whole number of frames at rate 4
        player.open(AudioMetaData.get(TestAudio.wav(60.5, TestAudio.tones(0.3, 440))));
        player.start();
        await(() -> player.getTime() > 0);
        // Fast-forward must carry play to the end despite the partial last read. Then the player
        // must report done and a rate of 0.
        player.fastForward();
        await(player::isDone);
        await(() -> player.getRate() == 0f);
        player.close();
        executor.shutdown();
    }

    @Test
    public void compositePlayerFailsWhenNoPlayerOpensTheSong() throws Exception {
        // A relative path to a file that does not exist.
        final File missing = new File("missing.wav");
        final AudioPlayer player = new CompositePlayer(new JavaPlayer());
        try {
            player.open(AudioMetaData.get(missing));
            fail();
        } catch (IOException expected) {
            // After the failed open, the composite player holds no song.
            assertNull(player.getSong());
        }
    }
}
