package com.fenrerix.audiokern.player;

import com.fenrerix.audiokern.AudioPlayer;
import com.fenrerix.audiokern.AudioSong;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CompositePlayer is using an array of <code>AudioPlayer</code> to be as compatible as possible with all types of audio files.
 * <p/>
 * Open tries each <code>AudioPlayer</code> in order until one succeeds. Close, reset, rate, volume and listener
 * operations are applied to all <code>AudioPlayer</code>s.
 * All other operations that depend on buffering or playing are delegated to the active <code>AudioPlayer</code>.
 */
public class CompositePlayer implements AudioPlayer {

    private static final Logger logger = LoggerFactory.getLogger(CompositePlayer.class);

    private AudioPlayer[] players;
    private AudioPlayer activePlayer;

    /**
     * Creates a composite player. The provided players are (in order)
     * used to open/decode/buffer/play the given <code>AudioSong</code>.
     */
    public CompositePlayer(final AudioPlayer... players) {
        super();
        this.players = players;
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        // Listeners are registered on every player because the active player is only chosen at
        // open time.
        for (AudioPlayer player : this.players)
            player.addPropertyChangeListener(listener);
    }

    public AudioSong getSong() {
        if (activePlayer == null) return null;
        return activePlayer.getSong();
    }

    /**
     * For each AudioPlayer in the list, try to call open on the song.
     * At the first success, stop trying and use that AudioPlayer as <code>activePlayer</code>.
     */
    public void open(final AudioSong song) throws IOException {
        final List<Exception> exceptions = new ArrayList<Exception>();
        // Cleared first so that getSong and the delegating calls see no player until one of them
        // has opened the song.
        this.activePlayer = null;
        for (AudioPlayer player : this.players)
            try {
                // Set before calling open so that activePlayer always names the player being
                // tried; the catch block clears it again on failure.
                this.activePlayer = player;
                player.open(song);
                if (logger.isDebugEnabled()) logger.debug("ActivePlayer: " + player);
                break;
            } catch (final Exception e) {
                // Cleared on failure so that the check after the loop can tell whether every
                // player failed.
                this.activePlayer = null;
                exceptions.add(e);
                if (logger.isDebugEnabled()) logger.debug("Failed to open " + song + " using " + player + ": " + e.toString());
                // close to make sure that everything gets cleaned up ...
                player.close();
            }
        // Only reached with activePlayer still null when every player threw, or when no players
        // were given; the collected exceptions are logged before the single IOException is thrown.
        if (this.activePlayer == null) {
            // TODO: maybe use a composite exception here ...
            for (Exception exception: exceptions)
                logger.error("Failed to open " + song, exception);
            throw new IOException("Failed to find suitable player.");
        }
    }

    public void start() throws IOException {
        if (this.activePlayer == null) throw new IOException("No song opened.");
        // Runtime failures from the delegate are wrapped so that callers only need to handle
        // IOException.
        try {
            this.activePlayer.start();
        } catch (RuntimeException e) {
            throw new IOException("Failed to start player", e);
        }
    }

    public void stop() throws IOException {
        if (this.activePlayer != null)
            this.activePlayer.stop();
    }

    public float getRate() throws IOException {
        // With no song opened, the rate of the first player is reported, which assumes at least
        // one player was given; an empty array throws ArrayIndexOutOfBoundsException here.
        if (this.activePlayer == null) return this.players[0].getRate();
        return this.activePlayer.getRate();
    }

    /**
     * Sets the rate on all <code>AudioPlayer</code>s (not just the active player).
     */
    public void setRate(final float rate) throws IOException {
        // Applied to every player so that whichever player opens the next song already has the
        // same rate.
        for (AudioPlayer player : this.players)
            player.setRate(rate);
    }

    public void rewind() throws IOException {
        if (this.activePlayer == null) throw new IOException("No song opened.");
        this.activePlayer.rewind();
    }

    public void fastForward() throws IOException {
        if (this.activePlayer == null) throw new IOException("No song opened.");
        this.activePlayer.fastForward();
    }

    public void close() {
        for (AudioPlayer player : this.players)
            player.close();
    }

    public void reset() throws IOException {
        for (AudioPlayer player : this.players)
            player.reset();
    }

    public long getTime() throws IOException {
        // Reports 0 rather than failing when no song is open, unlike getDuration and setTime,
        // which throw.
        if (this.activePlayer == null) return 0l;
        return this.activePlayer.getTime();
    }

    /**
     * Set the new time index in milliseconds on the active player.
     *
     * @param time index to set
     */
    public void setTime(final long time) throws IOException {
        if (this.activePlayer == null) throw new IOException("No song opened.");
        this.activePlayer.setTime(time);
    }

    public long getDuration() throws IOException {
        if (this.activePlayer == null) throw new IOException("No song opened.");
        return this.activePlayer.getDuration();
    }

    public boolean isDone() throws IOException {
        // With no song opened, the player counts as done and not playing, and getVolume reports 1.
        if (this.activePlayer == null) return true;
        return this.activePlayer.isDone();
    }

    public boolean isPlaying() throws IOException {
        if (this.activePlayer == null) return false;
        return this.activePlayer.isPlaying();
    }

    public float getVolume() throws IOException {
        if (this.activePlayer == null) return 1f;
        return this.activePlayer.getVolume();
    }

    public void setVolume(final float volume) throws IOException {
        // Applied to every player so that the volume carries over whichever player opens the next
        // song.
        for (AudioPlayer player : this.players)
            player.setVolume(volume);
    }

    public void addPropertyChangeListener(final String s, final PropertyChangeListener listener) {
        for (AudioPlayer player : this.players)
            player.addPropertyChangeListener(s, listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        for (AudioPlayer player : this.players)
            player.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final String s, final PropertyChangeListener listener) {
        for (AudioPlayer player : this.players)
            player.removePropertyChangeListener(s, listener);
    }

    @Override
    public String toString() {
        return "CompositePlayer{" +
                "activePlayer=" + activePlayer +
                ", audioPlayers=" + (players == null ? null : Arrays.asList(players)) +
                '}';
    }

}
