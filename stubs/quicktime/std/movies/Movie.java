/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: a movie made of a file's audio as javax.sound reads it (WAV, AIFF, AU),
 * its time scale the sample rate and its duration the number of frames. It plays on a clock,
 * without a sound device.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTIOException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.UserData;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class Movie {

    private final AudioFormat format;
    private final byte[] data;
    private final Track track;
    private float rate;
    private float volume = 1f;
    /** movie time when the clock last changed, and the wall time (ns) it changed at */
    private long baseTime;
    private long baseNanos;

    private Movie(final File file) throws QTException {
        try (AudioInputStream in = pcm(AudioSystem.getAudioInputStream(file))) {
            format = in.getFormat();
            data = in.readAllBytes();
        } catch (UnsupportedAudioFileException e) {
            throw new QTException(-2048, "Unsupported file " + file);
        } catch (IOException e) {
            throw new QTIOException(-43, file.getPath());
        }
        track = new Track(new Media(SoundDescription.of(format)));
    }

    private static AudioInputStream pcm(final AudioInputStream in) {
        final AudioFormat.Encoding encoding = in.getFormat().getEncoding();
        if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding) || AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)) return in;
        return AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in);
    }

    public static Movie fromFile(final OpenMovieFile file) throws QTException {
        return new Movie(file.getFile());
    }

    /**
     * The flags and info are ignored in this stub, whereas QuickTime applies the new-movie flags
     * and fills in the MovieInfo.
     */
    public static Movie fromFile(final OpenMovieFile file, final int flags, final MovieInfo info) throws QTException {
        return fromFile(file);
    }

    public static Movie fromDataRef(final DataRef ref, final int flags) throws QTException {
        final File file;
        try {
            // Only file URLs open in this stub, whereas QuickTime can also open movies from
            // network URLs.
            file = new File(new URI(ref.getURL().replace("file:///", "file:/")));
        } catch (Exception e) {
            throw new QTException(-50, "Not a file URL: " + ref.getURL());
        }
        if (!file.isFile()) throw new QTIOException(-43, file.getPath());
        return new Movie(file);
    }

    /** @return ms until the clock needs the next task, for the given time scale */
    public static int getTimeUntilNextTask(final int scale) throws QTException {
        return Math.max(1, scale / 100);
    }

    /** @return the movie's audio, from the given frame for the given number of frames */
    public AudioInputStream getAudio(final int start, final int length) {
        final int frameSize = format.getFrameSize();
        final int from = Math.min(data.length, start * frameSize);
        final int to = Math.min(data.length, from + length * frameSize);
        return new AudioInputStream(new ByteArrayInputStream(data, from, to - from), format, (to - from) / frameSize);
    }

    public int getTimeScale() throws QTException {
        return (int) format.getSampleRate();
    }

    public int getDuration() throws QTException {
        return data.length / format.getFrameSize();
    }

    public Track getTrack(final int index) throws QTException {
        // A movie has exactly one track in this stub, whereas a QuickTime movie can hold several,
        // indexed from 1.
        if (index != 1) throw new QTException(-2009, "No track " + index);
        return track;
    }

    public UserData getUserData() throws QTException {
        // A new UserData comes back on each call in this stub, so nothing added to it stays with
        // the movie as it does in QuickTime.
        return new UserData();
    }

    public synchronized int getTime() throws QTException {
        final long elapsed = (long) ((System.nanoTime() - baseNanos) / 1e9 * rate * getTimeScale());
        return (int) Math.max(0, Math.min(getDuration(), baseTime + elapsed));
    }

    public synchronized void setTime(final TimeRecord time) throws QTException {
        baseTime = time.getValue() * getTimeScale() / time.getScale();
        baseNanos = System.nanoTime();
    }

    public synchronized float getRate() throws QTException {
        // The rate stays at its last set value after the clock reaches the end in this stub,
        // whereas a QuickTime movie stops there by itself.
        return rate;
    }

    public synchronized void setRate(final float rate) throws QTException {
        baseTime = getTime();
        baseNanos = System.nanoTime();
        this.rate = rate;
    }

    public void start() throws QTException {
        setRate(1f);
    }

    public void stop() throws QTException {
        setRate(0f);
    }

    public synchronized void goToBeginning() throws QTException {
        baseTime = 0;
        baseNanos = System.nanoTime();
    }

    public boolean isDone() throws QTException {
        return getTime() >= getDuration();
    }

    /**
     * Ignored in this stub, so the clock runs whether the movie is active or not, unlike
     * QuickTime, which does not service an inactive movie.
     */
    public void setActive(final boolean active) throws QTException {
    }

    public float getVolume() throws QTException {
        return volume;
    }

    public void setVolume(final float volume) throws QTException {
        this.volume = volume;
    }

    /**
     * Does nothing in this stub, so the movie stays usable afterwards, unlike QuickTime for Java,
     * which frees the native movie.
     */
    public void disposeQTObject() throws QTException {
    }
}
