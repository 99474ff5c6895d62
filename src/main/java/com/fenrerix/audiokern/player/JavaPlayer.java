/*
 * Plays an AudioSong through javax.sound by decoding it to 44.1 kHz, 16-bit signed PCM and writing
 * it to a SourceDataLine. open reads the file format and duration, then prepareStream opens the
 * line and a SingleThreadedAudioInputStream, which converts the file on a thread of its own. start
 * queues a loop on the executor that reads buffers, skips ahead for a pending seek, plays only
 * part of each buffer at fast-forward rates, writes to the line and reports "time". The caller's
 * thread and the executor's thread share stream, line, rate, stopped and seekTime, and stop and
 * reset queue their work after the playback loop on the same executor. Every "file", "time",
 * "rate" and "volume" event reaches listeners on the Swing event dispatch thread.
 */
package com.fenrerix.audiokern.player;

import com.fenrerix.audiokern.AudioPlayer;
import com.fenrerix.audiokern.AudioSong;
import com.fenrerix.audiokern.AudiokernSystem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain vanilla java based audio player. Supported formats depend on the underlying Java implementation.
 */
public class JavaPlayer implements AudioPlayer {

    static final Logger logger = LoggerFactory.getLogger(JavaPlayer.class);

    /**
     * Used only to number the names of the executor threads made by the default constructor.
     */
    private static volatile int instanceCount = 0;

    private AudioSong song;
    private File file;
    /**
     * Playback format built by prepareStream; the stream converts the file to match it.
     */
    private AudioFormat format;
    /**
     * Null whenever no song is open; start relies on that to refuse to play.
     */
    private AudioFileFormat fileFormat;
    /**
     * Milliseconds, from the file's "duration" property or the song's total time.
     */
    private long duration;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private ExecutorService executor;

    private SourceDataLine line;
    /**
     * 0 while idle, 1 while playing and 4 during fast forward; the loop rounds it to choose how
     * much of each buffer to play.
     */
    private float rate = 1f;
    /**
     * Linear gain, where 1 is unchanged; it is kept while no line exists so that the next line
     * gets it.
     */
    private float volume = 1f;

    private SingleThreadedAudioInputStream stream;
    /**
     * Written by stop on the caller's thread and read by the playback loop, which checks it once
     * per buffer.
     */
    private boolean stopped;
    /**
     * Target in milliseconds for skipping forward without a seekable stream; 0 means no skip is
     * pending.
     */
    private long seekTime;
    /**
     * Time sent as the new value of the previous "time" event, passed as the old value of the next
     * one.
     */
    private long lastTime;

    /**
     * Create a JavaPlayer based on a new single threaded executor service.
     */
    public JavaPlayer() {
        // Each default-constructed player gets its own thread, and instanceCount gives each thread
        // a distinct name. A daemon thread, as nothing shuts the executor down: it keeps no
        // program alive.
        this(Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(final Runnable r) {
                final Thread thread = new Thread(r, "JavaPlayer " + (instanceCount++));
                thread.setDaemon(true);
                return thread;
            }
        }));
    }

    /**
     * Use this constructor to allow a set of JavaPlayer instances to share the same single thread.
     *
     * @param executor executor used for all internal player operations.
     */
    public JavaPlayer(final ExecutorService executor) {
        // Tasks from start, stop and reset are queued here, and stop and reset depend on them
        // running one at a time after the playback loop has returned.
        this.executor = executor;
    }

    public AudioSong getSong() {
        return song;
    }

    public void open(final AudioSong song) throws IOException {
        // The previous stream is released first, so each open starts from a fresh stream and line.
        if (stream != null) this.close();
        // Kept both as the old value of the "file" event and to restore the field if opening
        // fails.
        final File wasFile = file;
        try {
            this.song = song;
            this.file = song.getFile();
            this.fileFormat = AudiokernSystem.getAudioFileFormat(file);
            // The property is in microseconds, so 180,000,000 becomes 180000 ms; without it the
            // song's own total time is used.
            final Object duration = this.fileFormat.properties().get("duration");
            if (duration != null)
                this.duration = ((Long) duration / 1000);
            else
                this.duration = song.getTotalTime();
            prepareStream(file);
            // Applied after prepareStream has created the line, so the new line plays at the
            // volume set before.
            setVolume(volume);
            firePropertyChangeSafely("file", wasFile, file);
            // Rate 0 marks a song that is open but not playing, and this fires "rate" only when
            // the rate was different.
            setRate(0f); // but the stream is not started yet...
        } catch (Exception e) {
            // make sure we're not half open ...
            rate = 0f;
            // Only the previous file is restored; the other fields are cleared, so fileFormat
            // stays null and start refuses to run until a later open succeeds.
            this.file = wasFile;
            this.song = null;
            this.fileFormat = null;
            this.format = null;
            this.duration = 0l;
            if (this.stream != null) this.stream.close();
            this.stream = null;
            // open failed ...
            if (e instanceof IOException)
                throw (IOException) e;
            else
                throw new IOException(e);
        }
    }

    /**
     * Used by open, by start after a song has ended and by reset; each call puts playback back at
     * the start of the file.
     */
    private void prepareStream(final File file) throws LineUnavailableException, UnsupportedAudioFileException, IOException, ExecutionException, InterruptedException {
        final AudioFormat baseFormat = fileFormat.getFormat();
        // play back everything as 44.1kHz, 16 bit, signed
        format = new AudioFormat(44100f, 16, baseFormat.getChannels(), true, baseFormat.isBigEndian());
        // a line still open (reset, setTime past the end) is replaced by the new one
        if (line != null) line.close();
        line = AudioSystem.getSourceDataLine(format);
        line.open(format);

        // Only one stream exists at a time; the old one's thread is shut down before the new one
        // opens the file.
        if (stream != null) stream.close();
        stream = null;
        // Blocks until the conversion chain is built on the stream's own thread; a file that
        // cannot be decoded fails here.
        stream = new SingleThreadedAudioInputStream(file);
        // An old value of -1 makes sure the event fires, since PropertyChangeSupport sends nothing
        // when the old and new values are equal.
        firePropertyChangeSafely("time", -1, 0l);
        lastTime = 0;
    }

    public void start() throws IOException {
        if (fileFormat == null) throw new IllegalStateException("Player wasn't opened successfully.");
        // The stream is null after a song played to its end, so starting again reopens the file
        // from the beginning.
        if (stream == null) {
            try {
                prepareStream(file);
            } catch (LineUnavailableException e) {
                logger.error(e.toString(), e);
            } catch (UnsupportedAudioFileException e) {
                logger.error(e.toString(), e);
            } catch (InterruptedException e) {
                logger.error(e.toString(), e);
            } catch (ExecutionException e) {
                // The cause is logged because the ExecutionException only wraps what failed on the
                // stream's thread.
                logger.error(e.getCause().toString(), e.getCause());
            }
        }
        // Cleared before the loop is queued, so a stop from before this start cannot end the new
        // loop.
        stopped = false;
        executor.submit(new Runnable() {
            public void run() {
                line.start();
                // Runs on the executor's thread, so the "rate" event for 1 fires only when the
                // loop actually begins.
                setRate(1f);
                final byte[] buffer = new byte[32768];
                try {
                    while (!stopped) {
                        final int len = stream.read(buffer);
                        if (len < 0) {
                            line.drain();
                            // The song stays open; only stream and line are released, so that a
                            // second start plays it again from the beginning. The fields are
                            // cleared before the line closes (isDone), so that they never clear
                            // what a caller's next open sets up.
                            final SourceDataLine endedLine = line;
                            stream.close();
                            stream = null;
                            line = null;
                            endedLine.close();
                            break;
                        }
                        // Position after this buffer was read, in milliseconds, from the frames
                        // counted so far.
                        final long currentTime = getTime();
                        // Buffers are read and thrown away until the position passes the target;
                        // with 4-byte frames each 32768-byte buffer is 8192 frames, about 186 ms,
                        // so skipping to 60000 ms from the start takes about 323 buffers.
                        if (seekTime != 0 && seekTime > currentTime) continue; // need to skip
                        seekTime = 0;
                        final byte[] actualData;
                        // at higher rates only a part of the buffer is played back
                        final int actualRate = Math.round(rate);
                        // Fast forward plays only the first len/rate bytes of each buffer, in
                        // whole frames. For example, at rate 4 with 32768 bytes read, 8192 bytes
                        // are written, while the position still moves through the whole buffer.
                        if (actualRate > 1 && format.getFrameSize() != -1) {
                            // Rounded down to whole frames; if the frame size is unknown (-1) the
                            // whole buffer is played.
                            actualData = new byte[len / actualRate / format.getFrameSize() * format.getFrameSize()];
                            System.arraycopy(buffer, 0, actualData, 0, actualData.length);
                        } else {
                            actualData = new byte[len];
                            System.arraycopy(buffer, 0, actualData, 0, len);
                        }
                        // write blocks until the line has taken the data, which holds the loop to
                        // the playback pace.
                        line.write(actualData, 0, actualData.length);
                        firePropertyChangeSafely("time", lastTime, currentTime);
                        lastTime = currentTime;
                    }
                } catch (IOException e) {
                    logger.error(e.toString(), e);
                }
                // Reached after a stop, at the end of the song or after a read error; a skip still
                // pending is dropped.
                seekTime = 0; // reset
                setRate(0f);
            }
        });
    }

    public void stop() throws IOException {
        // The loop sees this after its current buffer; the task below then runs once the loop task
        // has returned.
        stopped = true;
        executor.submit(new Runnable() {
            public void run() {
                line.stop();
                // Drops the audio still buffered in the line, so playback halts at once rather
                // than after the buffered data.
                line.flush();
                setRate(0f);
            }
        });
    }

    public float getRate() throws IOException {
        return rate;
    }

    public void setRate(final float rate) {
        final float lastRate = this.rate;
        this.rate = rate;
        // Leaving a fast rate drops the shortened audio the line still holds.
        if (lastRate > 1f && line != null) line.flush(); // make sure change is immediate
        if (lastRate != rate)
            firePropertyChangeSafely("rate", lastRate, rate);
    }

    public void fastForward() throws IOException {
        // At rate 4 the loop writes a quarter of each buffer while reading at full speed, so the
        // song moves about four times faster.
        setRate(4f);
        if (line != null) line.flush(); // make sure change is immediate
    }

    public void rewind() throws IOException {
    }

    /**
     * Nulls the song, format and line, so start throws until the next open; the stream closes on
     * its own thread.
     */
    public void close() {
        final File lastFile = this.file;
        if (this.stream != null) this.stream.close();
        this.stream = null;
        song = null;
        file = null;
        fileFormat = null;
        format = null;
        duration = 0l;
        if (line != null) {
            line.flush();
            line.close();
            line = null;
        }

        setRate(0f);

        // The "file" event is sent only when a file had been open.
        if (lastFile != null)
            firePropertyChangeSafely("file", lastFile, null);
    }

    public void reset() throws IOException {
        // The stop task is queued first, so the rebuild below runs after the line has stopped and
        // been flushed.
        this.stop();
        executor.submit(new Runnable() {
            public void run() {
                line.flush();
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                try {
                    // Rebuilds the stream and a new line from the same file, going back to the
                    // start; playback resumes only when start is called again.
                    prepareStream(file);
                } catch (UnsupportedAudioFileException e) {
                    logger.error(e.toString(), e);
                } catch (IOException e) {
                    logger.error(e.toString(), e);
                } catch (LineUnavailableException e) {
                    logger.error(e.toString(), e);
                } catch (InterruptedException e) {
                    logger.error(e.toString(), e);
                } catch (ExecutionException e) {
                    logger.error(e.getCause().toString(), e.getCause());
                }
            }
        });
    }

    public long getTime() {
        if (format == null || stream == null) return 0;
        // Counts frames read from the decoder, not frames heard, so it runs ahead by whatever the
        // line still holds; 441000 frames at 44100 Hz give 10000 ms.
        return (long) (1000f * (stream.getFramePosition() / format.getSampleRate()));   // estimated!!!
    }

    public void setTime(final long timeInMillis) throws IOException {
        // A time at or past the end resets to the beginning rather than seeking.
        if (timeInMillis >= getDuration()) {
            seekTime = 0; // reset
            reset(); // no more data, anyway ...
            return;
        }
        boolean done = false;
        try {
            // Most AudioInputStreams do not offer seeking; the check below goes by reflection.
            if (stream.isSeekable()) {
                stream.seek(timeInMillis, TimeUnit.MILLISECONDS);
                // Drops audio from the old position still waiting in the line.
                line.flush();
                done = true;
            }
        } catch (Exception e) {
            // this is non-critical
            logger.error("Failed to seek to " + timeInMillis + "ms in stream " + stream, e);
        }
        if (!done) {
            // seekable didn't work, so use our trick ...
            seekTime = timeInMillis;
            if (timeInMillis > getTime() && line != null) line.flush(); // make sure change is immediate
        }
    }

    public long getDuration() throws IOException {
        return duration;
    }

    public boolean isDone() throws IOException {
        // A line that has been closed, or no line at all (never opened, closed, or song ended),
        // counts as done.
        if (line != null) return !line.isOpen();
        return true;
    }

    public boolean isPlaying() throws IOException {
        // True only while the line is started and engaged in output.
        if (line != null) return line.isActive();
        return false;
    }

    public float getVolume() throws IOException {
        if (line == null) return volume;
        final FloatControl gainControl =
                (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
        // Converts the gain in decibels to a linear factor: -6.02 dB gives about 0.5 and 0 dB
        // gives 1.
        volume = (float) Math.pow(10.0, gainControl.getValue() / 20.0);
        return volume;
    }

    public void setVolume(final float volume) throws IOException {
        // Reads the previous value (from the line while one exists) before the new one is
        // stored, as getVolume stores what it reads.
        final float lastVolume = getVolume();
        this.volume = volume;
        if (line != null) {
            final FloatControl gainControl =
                    (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // making sure we don't end up with Infinity
            try {
                // Converts to decibels: 0.5 gives about -6.02 dB and 0 becomes 0.0001, which is
                // -80 dB. FloatControl rejects values outside its range, which are logged, while
                // the field still keeps the new volume.
                gainControl.setValue((float) (20.0 * Math.log10(volume == 0f ? 0.0001 : volume)));
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
        // Fires only on a change; the old value comes from the line when one exists.
        if (lastVolume != volume)
            firePropertyChangeSafely("volume", lastVolume, volume);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        // Listeners registered here get all events on the Swing event dispatch thread.
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Listeners always run on the event dispatch thread; from other threads the event is queued
     * with invokeLater, carrying the values as they were at the call.
     */
    private void firePropertyChangeSafely(final String name, final Object oldValue, final Object newValue) {
        if (SwingUtilities.isEventDispatchThread()) changeSupport.firePropertyChange(name, oldValue, newValue);
        else
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    changeSupport.firePropertyChange(name, oldValue, newValue);
                }
            });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            // Releases the stream and line of a player dropped without close; it runs on the
            // finalizer thread.
            close();
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    @Override
    public String toString() {
        return "JavaPlayer{" +
                "song=" + song +
                ", duration=" + duration +
                ", audioFormat=" + format +
                ", rate=" + rate +
                ", volume=" + volume +
                ", stopped=" + stopped +
                ", stream=" + stream +
                '}';
    }

    /**
     * This is the single threaded version of an <code>AudioInputStream</code>.
     * Basically, it forwards all methods to an underlying <code>AudioInputStream</code>, but it makes sure
     * that <code>read</code> and <code>seek</code> (if the underlying stream is seekable) is only called from one
     * single thread.
     */
    static class SingleThreadedAudioInputStream {

        /**
         * Counter used only to number the names of the stream threads.
         */
        private static volatile int instanceCount = 0;

        /**
         * One thread per stream; opening, reading, seeking and closing the AudioInputStream all
         * run on it.
         */
        private ExecutorService executor;
        /**
         * End of the conversion chain, read only on the stream's thread.
         */
        AudioInputStream stream;
        /**
         * Written on the stream's thread and read through getTime from other threads, hence the
         * atomic type.
         */
        AtomicLong framesRead = new AtomicLong(0);
        /**
         * Format after conversion; its frame size and sample rate turn bytes into frames and
         * frames into time.
         */
        AudioFormat format;
        /**
         * Name of the stream as decoded from the file, before any conversion, shown by toString.
         */
        private String originalStreamName;

        public SingleThreadedAudioInputStream(final File file) throws ExecutionException, InterruptedException {
            this(Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(final Runnable runnable) {
                    return new Thread(runnable, "SingleThreadedAudioInputStream-" + (instanceCount++) + " " + file.getName());
                }
            }), file);
        }

        private SingleThreadedAudioInputStream(final ExecutorService executor, final File file) throws ExecutionException, InterruptedException {
            this.executor = executor;
            // get blocks the caller until the chain is built; any failure on the stream's thread
            // reaches it as an ExecutionException.
            stream = executor.submit(new Callable<AudioInputStream>() {
                public AudioInputStream call() throws Exception {
                    AudioInputStream stream = AudioSystem.getAudioInputStream(file);
                    originalStreamName = stream.toString();
                    AudioFormat streamFormat = stream.getFormat();
                    // Converts to signed PCM first, as the sample rate and size conversions below
                    // work on PCM.
                    if (!AudioFormat.Encoding.PCM_SIGNED.equals(streamFormat.getEncoding())) {
                        stream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream);
                    }
                    streamFormat = stream.getFormat();
                    // An unknown sample rate (-1) is left as it is.
                    if (streamFormat.getSampleRate() != 44100f && streamFormat.getSampleRate() != -1) { // convert sample rate
                        // The frame size is kept, as only the rate changes here.
                        stream = AudioSystem.getAudioInputStream(new AudioFormat(
                                streamFormat.getEncoding(),
                                44100f,
                                streamFormat.getSampleSizeInBits(),
                                streamFormat.getChannels(),
                                streamFormat.getFrameSize(),
                                44100f,
                                streamFormat.isBigEndian(),
                                streamFormat.properties()
                        ), stream);
                    }
                    streamFormat = stream.getFormat();
                    if (streamFormat.getSampleSizeInBits() != 16 && streamFormat.getSampleRate() != -1) { // convert sample size
                        // With 16-bit samples each frame is 2 bytes per channel, so stereo gives
                        // 4-byte frames.
                        stream = AudioSystem.getAudioInputStream(new AudioFormat(
                                streamFormat.getEncoding(),
                                streamFormat.getSampleRate(),
                                16,
                                streamFormat.getChannels(),
                                2 * streamFormat.getChannels(),
                                streamFormat.getFrameRate(),
                                streamFormat.isBigEndian(),
                                streamFormat.properties()
                        ), stream);
                    }
                    return stream;
                }
            }).get();
            this.format = stream.getFormat();
        }

        /**
         * Frames handed out by read since the start, or the position set by the last seek.
         */
        public final long getFramePosition() {
            return framesRead.get();
        }

        public final boolean isSeekable() {
            try {
                // AudioInputStream has no such method, so it is looked up by reflection; a missing
                // method or any other failure means not seekable.
                Method seekable = stream.getClass().getMethod("isSeekable");
                return (Boolean) seekable.invoke(stream);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Blocks the caller until the seek has run on the stream's thread.
         */
        public final void seek(final long position, final TimeUnit unit) throws IOException {
            try {
                executor.submit(new Callable() {
                    public Object call() throws Exception {
                        // A seek to 0 before anything has been read changes nothing and is
                        // skipped.
                        if (framesRead.get() == 0 && position == 0) {
                            logger.warn("Unnecessary seek");
                            return null;
                        }
                        final Method seekable = stream.getClass().getMethod("seek", long.class, TimeUnit.class);
                        seekable.invoke(stream, position, unit);
                        // Sets the frame count from the target time: 30000 ms at 44100 Hz gives
                        // 1,323,000 frames.
                        framesRead.set((long) (unit.toMillis(position) * format.getSampleRate() / 1000f));
                        return null;
                    }
                }).get();
            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (ExecutionException e) {
                // Errors from the reflected seek itself arrive wrapped by reflection, so they end
                // up in the last branch and are wrapped in an IOException.
                if (e.getCause() instanceof IOException)
                    throw (IOException) e.getCause();
                else if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException) e.getCause();
                else
                    throw new IOException(e);
            }
        }

        public final int read(final byte[] buffer) throws IOException {
            try {
                // The buffer is filled on the stream's thread while the caller waits for the
                // result.
                final Future<Integer> future = executor.submit(new Callable<Integer>() {
                    public Integer call() throws Exception {
                        // At end of stream the value is -1, and the counter is still updated.
                        final int bytesRead = stream.read(buffer);
                        // Integer division counts whole frames only; bytes of a partial frame are
                        // not counted.
                        framesRead.addAndGet(bytesRead / format.getFrameSize());
                        return bytesRead;
                    }
                });
                return future.get();
            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (ExecutionException e) {
                // IOExceptions and RuntimeExceptions from the read are rethrown as they are;
                // anything else is wrapped.
                if (e.getCause() instanceof IOException)
                    throw (IOException) e.getCause();
                else if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException) e.getCause();
                else
                    throw new IOException(e);
            }
        }

        public final void close() {
            // Queued before shutdown, so the close still runs on the stream's thread, after any
            // read already queued.
            executor.submit(new Callable() {
                public Object call() throws Exception {
                    stream.close();
                    return null;
                }
            });
            // After shutdown the thread ends once its queue is empty, and further reads or seeks
            // are rejected.
            executor.shutdown();
        }

        @Override
        public String toString() {
            return "SingleThreadedAudioInputStream{" +
                    "originalStream='" + originalStreamName + '\'' +
                    ", stream=" + stream +
                    ", format=" + format +
                    ", frameNumber=" + framesRead +
                    '}';
        }

    }

}
