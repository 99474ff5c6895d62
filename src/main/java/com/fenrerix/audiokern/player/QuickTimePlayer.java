/*
 * Plays an audio file through QuickTime for Java: open starts a QTSession and loads the file as a
 * Movie, the control methods pass calls on to that movie, and close stops playback, disposes both
 * QuickTime objects and ends the session. Except in close and the timer task, which log them,
 * QuickTime failures are rethrown as standard exceptions: error code -43 becomes
 * FileNotFoundException, a QuickTime null-pointer error becomes NullPointerException, and the rest
 * become IOException with the original as cause. While playing, a chain of timer tasks gives the
 * movie processing time, reports progress and reschedules itself until the movie is done or stop
 * clears the timer.
 */
package com.fenrerix.audiokern.player;

import com.fenrerix.audiokern.AudioPlayer;
import com.fenrerix.audiokern.ProgressListener;
import com.fenrerix.audiokern.QuickTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.StatusInfo;

/**
 * QuickTime for Java based implementation of an audio player.
 */
public class QuickTimePlayer implements AudioPlayer {

    private static final Logger LOGGER = LogManager.getLogger(QuickTimePlayer.class);

    private OpenMovieFile movieFile;
    /**
     * Methods that test movie for null (start, stop, reset, setRate, setVolume, isDone) do nothing
     * without it; getTime, getDuration and getVolume use it directly, so they need a successful
     * open first.
     */
    private Movie movie;
    /**
     * Used only by getFile and for FileNotFoundException messages; open assigns it before touching
     * QuickTime, so it is set even when opening fails.
     */
    private File file;
    /**
     * Created by each start and cancelled and nulled by stop; TaskCall reads it to decide whether
     * to schedule its successor.
     */
    private Timer timer;
    /**
     * Filled by addProgressListener and read by TaskCall on the timer thread, so a copy-on-write
     * set. Repeated adds are ignored, and listeners are never removed.
     */
    private Set<ProgressListener> progressListeners = new CopyOnWriteArraySet<ProgressListener>();

    public File getFile() {
        return file;
    }

    /**
     * The session is opened before the file is read. QTIOException and QTNullPointerException are
     * caught ahead of the general QTException clause so they get their own mapping; a
     * QTIOException with code -43 reports the path QuickTime gives, while the other handlers
     * report the File passed in.
     */
    public void open(File file) throws IOException {
        try {
            this.file = file;
            QTSession.open();
            QuickTime.logVersion();
            movieFile = OpenMovieFile.asRead(new QTFile(file));
            movie = Movie.fromFile(movieFile);
        } catch (QTIOException io) {
            if (io.errorCode() == -43) throw new FileNotFoundException(io.getFilePath());
            else {
                IOException ioException = new IOException(io.toString());
                ioException.initCause(io);
                throw ioException;
            }
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    /**
     * Starts the movie, then creates a new Timer and schedules the first TaskCall after the delay
     * getTimeUntilNextTask reports; with no movie nothing starts and no timer is made.
     */
    public synchronized void start() throws IOException {
        try {
            if (movie != null) {
                movie.start();
                timer = new Timer();
                timer.schedule(new TaskCall(), Movie.getTimeUntilNextTask(1000));
            }
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    /**
     * With no timer or movie each step is skipped, so calling stop twice or before start does
     * nothing.
     */
    public synchronized void stop() throws IOException {
        try {
            // The timer is cancelled and cleared before the movie stops, so this timer schedules
            // nothing further. A TaskCall already running finishes first, as both hold the lock.
            if (timer != null) timer.cancel();
            timer = null;
            if (movie != null) {
                movie.stop();
            }
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    /**
     * Only moves the movie to its beginning; the timer chain is left as it is.
     */
    public void reset() throws IOException {
        try {
            if (movie != null) {
                movie.goToBeginning();
            }
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    public void fastForward() throws IOException {
        setRate(7f);
    }

    public void rewind() throws IOException {
        setRate(-7f);
    }

    public void resumePlayback() throws IOException {
        setRate(1f);
    }

    /**
     * Shared by fastForward (7), rewind (-7) and resumePlayback (1); the sign gives the direction
     * and the size the speed relative to normal play, and without a movie the call is skipped.
     */
    private void setRate(float rate) throws IOException {
        try {
            if (movie != null) {
                movie.setRate(rate);
            }
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    /**
     * Converts movie time from its time-scale units to milliseconds: time 88200 at scale 44100
     * gives 88200*1000/44100 = 2000. Multiplying before dividing keeps precision, and the long
     * division drops any fraction of a millisecond.
     */
    public long getTime() throws IOException {
        try {
            long time = movie.getTime();
            long timeScale = movie.getTimeScale();
            return time*1000/timeScale;
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    /**
     * Same conversion as getTime applied to the total length, so both results are in milliseconds
     * and can be compared directly.
     */
    public long getDuration() throws IOException {
        try {
            long time = movie.getDuration();
            long timeScale = movie.getTimeScale();
            return time*1000/timeScale;
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    public float getVolume() throws IOException {
        try {
            return movie.getVolume();
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    /**
     * The range check runs before the movie check, so an out-of-range value throws even when
     * nothing is open.
     */
    public void setVolume(float volume) throws IOException {
        if (volume < -1.0 || volume > 1.0) throw new IllegalArgumentException("Volume has to be >= -1.0 and <= 1.0");
        try {
            if (movie != null) {
                movie.setVolume(volume);
            }
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    public void addProgressListener(ProgressListener listener) {
        this.progressListeners.add(listener);
    }

    /**
     * Reports done when no movie is loaded, so a caller polling for completion stops after close
     * or a failed open.
     */
    public boolean isDone() throws IOException {
        try {
            return (movie == null || movie.isDone());
        } catch (QTNullPointerException ex) {
            NullPointerException trouble = new NullPointerException(ex.toString());
            trouble.initCause(ex);
            throw trouble;
        } catch (QTException e) {
            if (e.errorCode() == -43) throw new FileNotFoundException(file.toString());
            else {
                IOException ioException = new IOException(e.toString());
                ioException.initCause(e);
                throw ioException;
            }
        }
    }

    /**
     * Release all system resources needed to play this audio player.
     */
    public synchronized void close() {
        // Each step logs its own failure and carries on, so one failed disposal does not stop the
        // others or QTSession.close in the outer finally. Calling the synchronized stop while this
        // lock is held works because Java monitors are reentrant.
        try {
            try {
                stop();
            } catch (IOException e) {
                LOGGER.error(e, e);
            }
            // The fields are cleared in finally, so a second close skips disposal even if the
            // first dispose threw.
            if (movieFile != null) {
                try {
                    movieFile.disposeQTObject();
                } catch (QTException e) {
                    LOGGER.error(e, e);
                } finally {
                    movieFile = null;
                }
            }
            if (movie != null) {
                try {
                    movie.disposeQTObject();
                } catch (QTException e) {
                    LOGGER.error(e, e);
                } finally {
                    movie = null;
                }
            }
        } finally {
            QTSession.close();
        }
    }

    /**
     * One round of QuickTime processing; a TimerTask can be scheduled only once, so each round
     * schedules a new instance instead of itself.
     */
    private final class TaskCall extends TimerTask {
        @Override
        public final void run() {
            // Runs under the player's lock, so start, stop and close never change the timer or
            // dispose the movie while a task uses them.
            synchronized (QuickTimePlayer.this) {
                if (movie != null) {
                    try {
                        if (LOGGER.isDebugEnabled()) LOGGER.debug("Calling task()");
                        movie.task(250);
                        if (!progressListeners.isEmpty()) {
                            // Position is the fraction of the movie played, e.g. time 30 of
                            // duration 120 gives 0.25; it is computed only when listeners exist,
                            // and the copy-on-write iterator works on a snapshot, so listeners
                            // added meanwhile wait for the next round.
                            float position = (float)movie.getTime() / (float)movie.getDuration();
                            for (Iterator iterator = progressListeners.iterator(); iterator.hasNext(); ) {
                                ProgressListener progressListener = (ProgressListener) iterator.next();
                                progressListener.progress(position);
                            }
                        }
                        // Any status QuickTime reports is logged at info level together with its
                        // error value.
                        StatusInfo statusInfo = movie.getStatus();
                        if (statusInfo != null) {
                            LOGGER.info(statusInfo + ", " + statusInfo.getErr());
                        }
                        int delay = Movie.getTimeUntilNextTask(1000);
                        if (LOGGER.isDebugEnabled()) LOGGER.debug("Delay: " + delay);
                        // A successor is scheduled only while the movie is not done and stop has
                        // not cleared the timer; a QTException earlier in the block skips this
                        // step, so the chain ends once the error is logged.
                        if (!movie.isDone() && timer != null) {
                            timer.schedule(new TaskCall(), delay);
                        }
                    } catch (QTException e) {
                        LOGGER.error(e, e);
                    }
                }
            }
        }
    }
}
