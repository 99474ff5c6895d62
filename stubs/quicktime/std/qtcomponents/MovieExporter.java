/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: exports a movie's audio to a file of the exporter's type ('WAVE', 'AIFF',
 * 'AIFC') in the format of its sound description.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.IOException;

public class MovieExporter {

    private final AudioFileFormat.Type type;
    private SoundDescription description;
    private MovieProgress progress;

    public MovieExporter(final int fileType) throws QTException {
        // Only WAVE, AIFF and AIFC here; QuickTime exporters accept more types.
        switch (new String(new char[]{(char) (fileType >>> 24), (char) (fileType >> 16 & 0xFF), (char) (fileType >> 8 & 0xFF), (char) (fileType & 0xFF)})) {
            case "WAVE": type = AudioFileFormat.Type.WAVE; break;
            case "AIFF": type = AudioFileFormat.Type.AIFF; break;
            case "AIFC": type = AudioFileFormat.Type.AIFC; break;
            default: throw new QTException(-2048, "Unsupported file type " + fileType);
        }
    }

    public void setSampleDescription(final SampleDescription description, final int mediaType) {
        this.description = (SoundDescription) description;
    }

    public void setProgressProc(final MovieProgress progress) {
        this.progress = progress;
    }

    /**
     * Writes the movie's audio from start for the given duration (in movie time) to the file.
     */
    public void toFile(final QTFile file, final Movie movie, final Track track, final int start, final int duration) throws QTException {
        if (start < 0 || duration < 0 || start + duration > movie.getDuration()) throw new QTException(-50, "Parameter error");
        report(movie, 0f);
        // The track is ignored here; QuickTime exports only that track when given.
        try (AudioInputStream audio = movie.getAudio(start, duration)) {
            final AudioInputStream converted = description == null ? audio : AudioSystem.getAudioInputStream(description.toAudioFormat(), audio);
            AudioSystem.write(converted, type, file);
        } catch (IllegalArgumentException e) {
            throw new QTException(-2048, "Conversion not supported: " + e.getMessage());
        } catch (IOException e) {
            throw new QTIOException(-43, file.getPath());
        }
        report(movie, 1f);
    }

    /** Fails the export with userCanceledErr when the progress procedure aborts it. */
    private void report(final Movie movie, final float done) throws QTException {
        if (progress != null && progress.execute(movie, 1, 1, done) != 0) throw new QTException(-128, "User canceled");
    }

    public void disposeQTObject() throws QTException {
    }
}
