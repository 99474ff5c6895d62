/*
 * Plays one AudioSong at a time through a QuickTime Movie and reports changes to listeners. open
 * loads the song's file into a stopped Movie, and the transport, position and volume methods then
 * drive that Movie. Each change is fired as a "file", "rate", "time" or "volume" property event
 * through one shared PropertyChangeSupport. While playing, a java.util.Timer runs a chain of
 * TaskCall runs that push progress fractions and millisecond times to listeners. QuickTime
 * exceptions are turned into IOException, FileNotFoundException or NullPointerException, and close
 * stops playback, disposes the native objects and clears the song.
 */
package com.fenrerix.audiokern.player;

import com.fenrerix.audiokern.AudioPlayer;
import com.fenrerix.audiokern.AudioSong;
import com.fenrerix.audiokern.QuickTime4Java;
import com.fenrerix.core.ProgressListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieInfo;

/**
 * An AudioPlayer implemented using QuickTime4Java.
 */
public class QTJPlayer implements AudioPlayer {

    /**
     * Logs lifecycle steps at info level, and logs the errors that close and the timer task
     * swallow instead of throwing.
     */
    private static final Logger LOG = LoggerFactory.getLogger(QTJPlayer.class);
    /**
     * Read handle on the song's file, set by open and disposed and cleared by close before the
     * movie itself.
     */
    private OpenMovieFile movieFile;
    /**
     * Null before open and after close; most methods check it and do nothing or return 0, but
     * getTime and getDuration require it to be set.
     */
    private Movie movie;
    private AudioSong song;
    /**
     * Set only between start and stop; TaskCall reads it to schedule its successor, so clearing it
     * ends the progress chain.
     */
    private Timer timer;
    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    private Set<ProgressListener> progressListeners;
    private PropertyChangeSupport changeSupport;

    public QTJPlayer() {
        this.progressListeners = new HashSet<ProgressListener>();
        this.changeSupport = new PropertyChangeSupport(this);
    }

    public AudioSong getSong() {
        return song;
    }

    /**
     * The song field is replaced only after the Movie has been built, so a failing open leaves
     * getSong returning the previous song.
     */
    public void open(final AudioSong song) throws IOException {
        if (LOG.isInfoEnabled()) LOG.info("Opening " + song);
        try {
        	// Called on every open rather than once, before any QuickTime object is created.
        	QuickTime4Java.init();
            this.movieFile = OpenMovieFile.asRead(new QTFile(song.getFile()));
            this.movie = Movie.fromFile(movieFile, 0, new MovieInfo());
            // Leaves a freshly loaded movie at rate 0 until start is called.
            movie.stop();
            // Captured before the field is overwritten so the "file" event carries the previous
            // file, or null on first open.
            final File oldFile = this.song == null ? null : this.song.getFile();
            this.song = song;
            changeSupport.firePropertyChange("file", oldFile, this.song.getFile());
        } catch (QTIOException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(e.getFilePath());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Does nothing without an open movie; otherwise plays at normal speed and starts the progress
     * timer.
     */
    public void start() throws IOException {
        if (LOG.isInfoEnabled()) LOG.info("Starting " + song);
        try {
            if (movie != null) {
                final float oldRate = getRate();
                movie.start();
                // Registers the movie for QuickTime's periodic tasking; stop and close undo this
                // with removeMovie.
                TaskAllMovies.addMovieAndStart();
                // a second start replaces the running timer rather than leaving it behind
                if (timer != null) timer.cancel();
                timer = new Timer();
                // Only the first tick uses the delay QuickTime returns for an argument of 1000;
                // each later tick is scheduled one second apart by TaskCall itself.
                timer.schedule(new TaskCall(), Movie.getTimeUntilNextTask(1000));
                // Always reports 1 as the new rate, and PropertyChangeSupport drops the event when
                // the old rate was already 1.
                changeSupport.firePropertyChange("rate", oldRate, 1f);
            }
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Also runs without an open movie: getRate then reads 0, only removeMovie does work, and the 0
     * to 0 rate event is dropped.
     */
    public void stop() throws IOException {
        if (LOG.isInfoEnabled()) LOG.info("Stopping " + song);
        try {
            // Read before stopping so the event carries the rate in effect, for example 7 after
            // fastForward.
            final float oldRate = getRate();
            if (timer != null) timer.cancel();
            // Clearing the field also stops any TaskCall already queued from scheduling another
            // run.
            timer = null;
            if (movie != null) movie.stop();
            TaskAllMovies.removeMovie();
            changeSupport.firePropertyChange("rate", oldRate, 0f);
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Moves to the start without touching the rate, so a playing movie keeps playing from zero.
     */
    public void reset() throws IOException {
        if (LOG.isInfoEnabled()) LOG.info("Resetting " + song);
        try {
            if (movie != null) {
                long old = getTime();
                movie.goToBeginning();
                changeSupport.firePropertyChange("time", Long.valueOf(old), Long.valueOf(0));
            }
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Seven times normal speed; rewind uses the same speed backwards, and isPlaying is true for
     * both.
     */
    public void fastForward() throws IOException {
        setRate(7f);
    }

    public void rewind() throws IOException {
        setRate(-7f);
    }

    /**
     * No range check; a rate of 0 pauses the movie but leaves the progress timer running.
     */
    public void setRate(float rate) throws IOException {
        try {
            if (movie != null) {
                final float oldRate = getRate();
                movie.setRate(rate);
                changeSupport.firePropertyChange("rate", oldRate, rate);
            }
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Returns 0 without a movie, which makes isPlaying false before open.
     */
    public float getRate() throws IOException {
        try {
            return movie == null ? 0 : movie.getRate();
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Returns the time in milliseconds.
     *
     * @return time in millis
     * @throws java.io.IOException if an i/o error occurs
     */
    public long getTime() throws IOException {
        // Converts movie units to milliseconds, multiplying before dividing to keep precision, for
        // example 1323000 units at scale 44100 gives 30000 ms; integer division truncates any
        // remainder.
        try {
            return movie.getTime() * 1000L / movie.getTimeScale();
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    public void setTime(long time) throws IOException {
        if (LOG.isInfoEnabled()) LOG.info("Setting play position to " + time);
        try {
            if (movie != null) {
                long oldTime = getTime();
                // The inverse conversion, milliseconds times scale over 1000, for example 30000 ms
                // at scale 600 gives 18000 units; the event reports the requested time, not one
                // read back.
                final TimeRecord timeRecord = new TimeRecord(movie.getTimeScale(), time * movie.getTimeScale() / 1000L);
                movie.setTime(timeRecord);
                changeSupport.firePropertyChange("time", Long.valueOf(oldTime), Long.valueOf(time));
            }
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Same unit conversion as getTime, applied to the whole length; needs an open movie.
     */
    public long getDuration() throws IOException {
        try {
            return movie.getDuration() * 1000L / movie.getTimeScale();
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    public float getVolume() throws IOException {
        try {
            // Reads 0 without a movie, the same value as a muted one.
            return movie == null ? 0 : movie.getVolume();
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    public void setVolume(float volume) throws IOException {
        // Checked before the movie is looked at, so an out-of-range value throws even when nothing
        // is open.
        if (volume < -1.0 || volume > 1.0) throw new IllegalArgumentException("Volume has to be >= -1.0 and <= 1.0");
        try {
            if (movie != null) {
                final float oldVolume = getVolume();
                movie.setVolume(volume);
                changeSupport.firePropertyChange("volume", oldVolume, volume);
            }
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Listeners receive fractions from TaskCall on the timer's background thread.
     */
    public void addProgressListener(ProgressListener progressListener) {
        this.progressListeners.add(progressListener);
    }

    /**
     * True when no movie is open, so a caller waiting for completion sees done before open and
     * after close.
     */
    public boolean isDone() throws IOException {
        try {
            return movie == null || movie.isDone();
        } catch (QTNullPointerException e) {
            final NullPointerException npe = new NullPointerException(e.toString());
            npe.initCause(e);
            throw npe;
        } catch (QTException e) {
            if (e.errorCode() == -43) { // file not found
                throw new FileNotFoundException(song.getFile().toString());
            } else {
                final IOException ioEx = new IOException(e.toString());
                ioEx.initCause(e);
                throw ioEx;
            }
        }
    }

    /**
     * Any nonzero rate counts, including the negative rate set by rewind.
     */
    public boolean isPlaying() throws IOException {
        return getRate() != 0f;
    }

    /**
     * Each teardown step logs its own failure and carries on, so one failed step does not keep the
     * rest from running.
     */
    public void close() {
        if (LOG.isInfoEnabled()) LOG.info("Closing " + song);

        try {

            try {
                // Stopping first cancels the timer so no TaskCall touches the movie while it is
                // being disposed.
                stop();
            } catch (IOException e) {
                LOG.error(e.toString(), e);
            }

            if (movieFile != null) {
                try {
                    movieFile.disposeQTObject();
                } catch (QTException e) {
                    LOG.error(e.toString(), e);
                } finally {
                    // Cleared in finally so a failed dispose is not retried on a later close.
                    movieFile = null;
                }
            }

            if (movie != null) {
                try {
                    // Deactivated before disposal so QuickTime stops servicing it first.
                    movie.setActive(false);
                    movie.disposeQTObject();
                } catch (QTException e) {
                    LOG.error(e.toString(), e);
                } finally {
                    movie = null;
                }
            }

            // Fires the "file" event with null as the new value so listeners see the song removed.
            final File oldFile = song == null ? null : song.getFile();
            song = null;
            changeSupport.firePropertyChange("file", oldFile, null);
        } finally {
            // Runs even if an unchecked exception escapes the steps above.
            TaskAllMovies.removeMovie();
        }
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        // Receives every property this class fires.
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Lets a listener subscribe to one property such as "time", which TaskCall checks before doing
     * its own work.
     */
    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Periodically reports playback progress and reschedules itself until the movie is done.
     */
    private class TaskCall extends TimerTask {
        /**
         * Runs on the Timer's own thread, so listeners are called off the caller's thread.
         */
        public void run() {
            if (movie != null) {
                try {
                    // Skips the QuickTime reads when nobody listens, but still checks below
                    // whether the movie is done.
                    if (!progressListeners.isEmpty() || changeSupport.getPropertyChangeListeners("time").length > 0) {
                        // Fires milliseconds, as getTime returns, and always uses -1 as the old
                        // value so PropertyChangeSupport never drops the event as unchanged.
                        long time = movie.getTime();
                        // Ratio of raw movie units, so the time scale cancels out, for example
                        // 1323000 over 2646000 gives 0.5; the cast avoids integer division
                        // yielding 0.
                        float progress = (float) time / movie.getDuration();
                        for (final ProgressListener progressListener : progressListeners)
                            progressListener.progress(progress);
                        // Converted to milliseconds here so listeners get the same unit as
                        // getTime.
                        changeSupport.firePropertyChange("time", Long.valueOf(-1), Long.valueOf(time * 1000L / movie.getTimeScale()));
                    }
                    if (!movie.isDone()) {
                        // Each run schedules its successor on the same Timer one second later
                        // rather than using a fixed-rate schedule, so the chain ends when the
                        // movie is done, or when stop has cancelled and cleared the timer.
                        final Timer timer = QTJPlayer.this.timer;
                        // The field is read once into a local so the null check and the schedule
                        // call use the same reference.
                        if (timer != null) timer.schedule(new TaskCall(), 1000);
                    } else {
                        // Reports the end of playback as a rate drop to 0; the old value -1 keeps
                        // the event from being dropped as unchanged.
                        changeSupport.firePropertyChange("rate", -1f, 0f);
                    }
                } catch (QTException e) {
                    // Errors on the timer thread are only logged; one thrown before rescheduling
                    // ends the chain until start runs again.
                    LOG.error(e.toString(), e);
                }
            }
        }
    }

}
