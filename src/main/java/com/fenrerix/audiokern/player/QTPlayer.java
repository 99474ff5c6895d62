/*
 * Plays one audio file at a time through native QuickTime calls, keeping the native handle of the
 * open file in pointer, where 0 means nothing is open. Most public operations check the handle and
 * then submit a Callable to the executor, blocking in getFutureResult until it finishes, so the
 * native calls run on the executor's thread; the default constructor makes that a single thread.
 * Changes to file, rate, time and volume are reported as property change events on the Swing event
 * dispatch thread. While playing, a Timer runs TaskCall every 250 ms to idle the movie, report the
 * time and stop at the end. A file must be opened before start, stop, reset, the rate and time
 * calls do anything.
 */
package com.fenrerix.audiokern.player;

import com.fenrerix.audiokern.AudioFileConverter;
import com.fenrerix.audiokern.AudioPlayer;
import com.fenrerix.audiokern.AudioSong;
import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.OperatingSystem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QTPlayer provides simple audio playing capabilities using QuickTime.
 * If you use the convenience constructor, the QuickTime interaction is moved to one special thread.
 * <p/>
 * <b>Note:</b> You can only use QTPlayer on Mac OS X or 32bit Windows.
 * <p/>
 * <b>Note:</b> The native library is called "audiokern", to match
 * the method declarations further below.
 */
public class QTPlayer implements AudioPlayer {
    private static final Logger logger = LoggerFactory.getLogger(QTPlayer.class);

    static {
        // The native methods below bind to this library, so it is loaded once when the class is
        // initialized, before any instance can call them.
        NativeLibraryLoader.loadLibrary("audiokern", AudioFileConverter.class);
    }

    /**
     * Shared by all instances; read only to number the names of threads made by the default
     * constructor.
     */
    private static volatile int threadCount;

    private AudioSong song;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private ExecutorService executor;
    /**
     * Handle returned by the native open, and 0 while no file is open. It is set and cleared
     * inside executor tasks in open and close. The public methods read it once to skip submitting
     * work when nothing is open, and again inside the task, because the file may have been closed
     * in between.
     */
    private long pointer;
    /**
     * Drives the TaskCall polling chain; null while no polling was started or after stop, or after
     * setRate(0).
     */
    private Timer timer;
    /**
     * Cached volume in the range -1.0 to 1.0, starting at full volume; it is written to the native
     * side each time a file is opened.
     */
    private float volume = 1f;

    /**
     * A single-thread executor runs every native call of this player one after another on one
     * thread.
     */
    public QTPlayer() throws UnsupportedOperationException {
        this(Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                // threadCount is only used to give each executor thread a distinct name; the
                // increment is not atomic, so two players created at once may share a number.
                // A daemon thread, as nothing shuts the executor down: it keeps no program alive.
                final Thread thread = new Thread(r, "QTPlayer Thread " + (threadCount++));
                thread.setDaemon(true);
                return thread;
            }
        }));
    }

    /**
     * The support check comes before the executor is stored, so an unsupported platform gets no
     * half-built player. With a caller-supplied executor, native calls run one at a time only if
     * that executor runs one task at a time.
     */
    public QTPlayer(final ExecutorService executor) throws UnsupportedOperationException {
        this.pointer = 0;
        if (!isSupported()) throw new UnsupportedOperationException("QTPlayer is not available under 64 bit Windows: " + System.getProperty("os.arch"));
        this.executor = executor;
    }

    /**
     * True on Mac OS X, or on Windows when the JVM is not 64 bit; false on every other system.
     */
    public static boolean isSupported() {
        return OperatingSystem.isMac() || (OperatingSystem.isWindows() && !OperatingSystem.is64Bit());
    }

    public AudioSong getSong() {
        return song;
    }

    /**
     * File existence and readability are checked on the calling thread, so a missing file fails at
     * once, before any executor work is submitted and before the current file is touched.
     */
    public void open(AudioSong song) throws IOException {
        final File file = song.getFile();
        if (!file.exists() || !file.canRead()) {
            throw new FileNotFoundException(file.toString());
        }
        getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                if (logger.isInfoEnabled()) logger.info("Opening " + song);

                // close current file if possible
                if (pointer != 0) {
                    try {
                        stop(pointer);
                    } catch (IOException e) {
                        logger.error(e.toString(), e);
                    } finally {
                        try {
                            // The same 200 ms pause as in close() separates stopping the old
                            // handle from releasing it.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            logger.error(e.toString(), e);
                        }
                        try {
                            close(pointer);
                        } catch (IOException e) {
                            logger.error(e.toString(), e);
                        } finally {
                            // the closed handle is never passed to native code again
                            pointer = 0;
                        }

                    }
                }
                // The handle is replaced only after the old one was closed; if open throws,
                // pointer stays 0.
                pointer = open(file.getAbsolutePath());
                // The float volume is scaled to the native short by 256, so 0.75 becomes 192 and
                // 1.0 becomes 256.
                setVolume(pointer, (short) (volume * 256));
                // The previous file is captured before song is replaced, so the event carries it
                // as the old value, or null on the first open.
                File oldFile = QTPlayer.this.song != null ? QTPlayer.this.song.getFile() : null;
                QTPlayer.this.song = song;
                fireChange("file", oldFile, file);
                return null;
            }
        }));
    }

    private native long open(String filename) throws IOException;

    public void start() throws IOException {
        if (pointer == 0) return;
        getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                if (pointer != 0) {
                    if (logger.isInfoEnabled()) logger.info("Starting " + song);
                    // The rate is read before it is forced to 1.0, so a rate event fires only on a
                    // real change, e.g. 0 after stop or 7 after fastForward.
                    float rate = getRate(pointer);
                    QTPlayer.this.setRate(pointer, 1.0f);
                    QTPlayer.this.start(pointer);
                    // Starts the polling chain; each TaskCall reschedules the next one every 250
                    // ms until the song is done or closed. A timer left from an earlier start is
                    // cancelled first.
                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TaskCall(), 250L);
                    if (rate != 1.0f) {
                        fireChange("rate", rate, 1.0f);
                    }
                }
                return null;
            }
        }));
    }

    private native void start(long pointer) throws IOException;

    /**
     * The timer is cancelled on the calling thread after the native stop has finished, and this
     * also runs when no file is open.
     */
    public void stop() throws IOException {
        if (pointer != 0) {
            getFutureResult(executor.submit(new Callable() {
                public Object call() throws Exception {
                    if (pointer != 0) {
                        if (logger.isInfoEnabled()) logger.info("Stopping " + song);
                        float rate = getRate(pointer);
                        if (logger.isInfoEnabled()) logger.info("Got rate " + rate);
                        // The rate is set to 0 before the native stop, and the event reports the
                        // rate read before that.
                        setRate(pointer, 0f);
                        if (logger.isInfoEnabled()) logger.info("Set rate to 0");
                        QTPlayer.this.stop(pointer);
                        if (logger.isInfoEnabled()) logger.info("Called stop");
                        if (rate != 0f) {
                            fireChange("rate", rate, 0f);
                        }
                    }
                    return null;
                }
            }));
        }
        if (timer != null) {
            if (logger.isInfoEnabled()) logger.info("Cancelling task.");
            timer.cancel();
            if (logger.isInfoEnabled()) logger.info("Cancelled task.");
        }
        timer = null;
    }

    private native void stop(long pointer) throws IOException;

    /**
     * Rewinds through the native reset; a time event from the old time to 0 fires only when the
     * time was not already 0.
     */
    public void reset() throws IOException {
        if (pointer == 0) return;
        getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                if (pointer != 0) {
                    if (logger.isInfoEnabled()) logger.info("Resetting " + song);
                    long oldTime = getTime(pointer);
                    QTPlayer.this.reset(pointer);
                    if (oldTime != 0) {
                        fireChange("time", oldTime, 0L);
                    }
                }
                return null;
            }
        }));
    }

    private native void reset(long pointer) throws IOException;

    /**
     * Goes through setRate, so fast forward and rewind share its timer handling and rate events.
     */
    public void fastForward() throws IOException {
        setRate(7);
    }

    public void rewind() throws IOException {
        setRate(-7);
    }

    /**
     * A rate of 0 stops polling, and any other rate starts it if no timer is running. Example:
     * after stop the rate is 0 and timer is null; setRate(7) sets the native rate, creates a timer
     * with a first tick in 250 ms, and fires rate 0 to 7.
     */
    public void setRate(final float rate) throws IOException {
        if (pointer == 0) return;
        getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                if (pointer != 0) {
                    if (logger.isInfoEnabled()) logger.info("Setting rate to " + rate);
                    float oldRate = getRate(pointer);
                    if (rate != oldRate) {
                        QTPlayer.this.setRate(pointer, rate);
                    }
                    if (rate != 0 && timer == null) {
                        timer = new Timer();
                        timer.schedule(new TaskCall(), 250L);
                    } else if (rate == 0 && timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    // Any change is reported, leaving a paused state included.
                    if (oldRate != rate) {
                        fireChange("rate", oldRate, rate);
                    }
                }
                return null;
            }
        }));
    }

    private native void setRate(long pointer, float rate) throws IOException;

    /**
     * Returns 0 straight away, without the executor, when no file is open.
     */
    public float getRate() throws IOException {
        if (pointer == 0) return 0;
        return (Float) getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                return pointer != 0 ? getRate(pointer) : 0f;
            }
        }));
    }

    private native float getRate(long pointer) throws IOException;


    public long getTime() throws IOException {
        if (pointer == 0) return 0;
        return (Long) getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                return pointer != 0 ? getTime(pointer) : 0L;
            }
        }));
    }

    private native long getTime(long pointer) throws IOException;

    /**
     * The open check comes before the argument check, so setTime(-1) with nothing open returns
     * quietly instead of throwing.
     */
    public void setTime(final long time) throws IOException {
        if (pointer == 0) return;
        if (time < 0) throw new IllegalArgumentException();
        getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                if (pointer != 0) {
                    long oldTime = getTime(pointer);
                    QTPlayer.this.setTime(pointer, time);
                    if (oldTime != time) {
                        fireChange("time", oldTime, time);
                    }
                }
                return null;
            }
        }));
    }

    private native void setTime(long pointer, long time) throws IOException;

    /**
     * Returns 0 when no file is open; otherwise the native duration, in the same units that
     * getTime and setTime use.
     */
    public long getDuration() throws IOException {
        if (pointer == 0) return 0;
        return (Long) getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                return pointer != 0 ? getDuration(pointer) : 0L;
            }
        }));
    }

    private native long getDuration(long pointer) throws IOException;

    /**
     * Also refreshes the cached volume from the native value, e.g. a native 128 becomes 0.5; with
     * nothing open it returns the cached value.
     */
    public float getVolume() throws IOException {
        if (pointer == 0) return volume;
        return (Float) getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                if (pointer == 0) return volume;
                volume = ((float) getVolume(pointer) / 256);
                return volume;
            }
        }));
    }

    private native short getVolume(long pointer) throws IOException;

    /**
     * Sets the desired volume. Valid values are between -1.0 and 1.0.
     *
     * @param volume desired new volume
     * @throws IOException
     * @see #getVolume()
     */
    public void setVolume(final float volume) throws IOException {
        // The range check runs first, so an invalid value changes neither the native volume nor
        // the cache.
        if (volume < -1.0f || volume > 1.0f) throw new IllegalArgumentException("Volume has to be >= -1.0 and <= 1.0");
        if (pointer != 0) {
            getFutureResult(executor.submit(new Callable() {
                public Object call() throws Exception {
                    if (pointer != 0) {
                        // The native short is scaled by 256, e.g. 192 becomes 0.75, so both
                        // values of the event are floats.
                        float oldVolume = (float) getVolume(pointer) / 256;
                        if (oldVolume != volume) {
                            QTPlayer.this.setVolume(pointer, (short) (volume * 256));
                            fireChange("volume", oldVolume, volume);
                        }
                    }
                    return null;
                }
            }));
        }
        // The cache is updated even when no file is open, and open applies it to the next file.
        this.volume = volume;
    }

    private native void setVolume(final long pointer, final short volume) throws IOException;

    /**
     * Reports true when no file is open, as there is nothing left to play.
     */
    public boolean isDone() throws IOException {
        if (pointer == 0) return true;
        return ((Boolean) getFutureResult(executor.submit(new Callable() {
            public Object call() throws Exception {
                return pointer == 0 || isDone(pointer);
            }
        }))).booleanValue();
    }

    private native boolean isDone(long pointer) throws IOException;

    public boolean isPlaying() throws IOException {
        // Any nonzero rate counts as playing, negative rates such as those set by rewind included.
        return pointer != 0 && getRate() != 0f;
    }

    /**
     * The song is cleared and the file event fired on the calling thread first, then playback is
     * stopped, and then the handle is released on the executor. Failures are logged rather than
     * thrown, so close never throws an IOException. The executor is left running.
     */
    public void close() {
        if (logger.isInfoEnabled()) logger.info("Closing " + song);
        File oldFile = song != null ? song.getFile() : null;
        song = null;
        if (oldFile != null) {
            fireChange("file", oldFile, null);
        }
        try {
            stop();
        } catch (IOException e) {
            logger.error(e.toString(), e);
        }
        if (pointer != 0) {
            Future future = executor.submit(new Callable() {
                public Object call() throws Exception {
                    if (pointer != 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            logger.error(e.toString(), e);
                        }
                        try {
                            close(pointer);
                        } catch (IOException e) {
                            logger.error(e.toString(), e);
                        } finally {
                            pointer = 0;
                        }
                    }
                    return null;
                }
            });
            try {
                // Unlike getFutureResult, this wait is bounded: after 3 seconds close returns and
                // the task may still run later.
                future.get(3L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error(e.toString(), e);
            } catch (ExecutionException e) {
                logger.error(e.toString(), e);
            } catch (TimeoutException e) {
                logger.error(e.toString(), e);
            }
        }
    }

    private native void close(long pointer) throws IOException;

    private native void idle(long pointer) throws IOException;

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        changeSupport.addPropertyChangeListener(propertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        changeSupport.removePropertyChangeListener(propertyChangeListener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
        changeSupport.addPropertyChangeListener(propertyName, propertyChangeListener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener) {
        changeSupport.removePropertyChangeListener(propertyName, propertyChangeListener);
    }

    /**
     * Calls close when the player is finalized.
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public String toString() {
        return "QTPlayer{" +
                "song=" + song +
                ", volume=" + volume +
                ", pointer=" + pointer +
                '}';
    }

    /**
     * Waits for the result of the given future and rethrows the cause of a failed execution.
     *
     * @param future Future to be evaluated
     * @return Result of the Future, or null if waiting was interrupted
     * @throws IOException if the execution failed with an IOException
     */
    private static Object getFutureResult(Future future) throws IOException {
        Object result = null;
        try {
            result = future.get();
        } catch (InterruptedException i) {
            logger.error(i.toString(), i);
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
        return result;
    }

    /**
     * Listeners are always notified on the Swing event dispatch thread: directly when already on
     * it, otherwise queued with invokeLater. PropertyChangeSupport drops an event whose old and
     * new values are equal and not null.
     */
    private void fireChange(final String propertyName, final Object oldValue, final Object newValue) {
        if (SwingUtilities.isEventDispatchThread()) {
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    changeSupport.firePropertyChange(propertyName, oldValue, newValue);
                }
            });

        }
    }

    /**
     * One polling tick. Each tick books the next one on the same timer only after its executor
     * work is done, so ticks never overlap and follow each other at least 250 ms apart. Polling
     * ends when the song is done, the file is closed or the timer is cancelled.
     */
    private class TaskCall extends TimerTask {
        public void run() {
            if (pointer != 0 && song != null) {
                try {
                    getFutureResult(executor.submit(new Callable() {
                        public Object call() throws Exception {
                            if (pointer != 0) {
                                idle(pointer);
                                // The time is read only while listeners are registered; the
                                // duration result is not used.
                                if (changeSupport.getPropertyChangeListeners().length > 0) {
                                    long time = getTime(pointer);
                                    getDuration(pointer);
                                    // -1L as the old value differs from any time read, so a time
                                    // event fires on every tick even when the time has not
                                    // changed.
                                    fireChange("time", -1L, time);
                                }
                                boolean isDone = isDone(pointer);
                                // At the end of the song playback is stopped and its rate set to
                                // 0, and no further tick is booked, which ends the chain. The -1F
                                // old value makes the rate event fire even if listeners already
                                // saw rate 0.
                                if (isDone) {
                                    stop(pointer);
                                    setRate(pointer, 0f);
                                    fireChange("rate", -1F, 0F);
                                } else {
                                    // reschedule while a song is still open
                                    if (pointer != 0 && song != null) {
                                        timer.schedule(new TaskCall(), 250L);
                                    }
                                }
                            }
                            return null;
                        }
                    }));
                } catch (IOException e) {
                    logger.error(e.toString(), e);
                }
            }
        }
    }

}
