/*
 * Java Sound file reader that uses QuickTime only to describe files: getAudioFileFormat(File)
 * opens a QuickTime session, loads the movie and wraps it in a QuickTimeAudioFileFormat, then
 * disposes everything and closes the session. The InputStream and URL variants, and the request
 * for an audio stream from a file, throw UnsupportedAudioFileException, so this reader yields no
 * audio data.
 */
package com.fenrerix.audiokern.quicktime.spi;

import com.fenrerix.audiokern.QuickTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.movies.Movie;

public class QuickTimeAudioFileReader extends AudioFileReader {

    private static final Logger logger = LogManager.getLogger(QuickTimeAudioFileReader.class);

    @Override
    public AudioFileFormat getAudioFileFormat(InputStream inputStream) throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    @Override
    public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    @Override
    public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException {
        if (logger.isDebugEnabled()) logger.debug("getAudioFileFormat(" + file + ")");
        OpenMovieFile openMovieFile = null;
        Movie movie = null;
        try {
            // The session is opened before any QuickTime object is created and stays open until
            // the finally block has disposed them.
            QTSession.open();
            QuickTime.logVersion();
            openMovieFile = OpenMovieFile.asRead(new QTFile(file));
            movie = Movie.fromFile(openMovieFile);
            // The format constructors copy duration and audio values from the movie at once, so
            // disposing the movie afterwards leaves the returned object usable.
            return new QuickTimeAudioFileFormat(file, movie);
        } catch (QTIOException t) {
            // -43: file not found
            if (t.errorCode() == -43) throw new FileNotFoundException(t.getFilePath());
            // Code -43 was mapped just above, using the path the exception reports; other
            // QuickTime I/O errors become an IOException whose cause is the original exception.
            IOException ioe = new IOException(t.toString());
            ioe.initCause(t);
            throw ioe;
        } catch (QTException t) {
            // -43: file not found
            if (t.errorCode() == -43) throw new FileNotFoundException(file.toString());
            // This general branch maps -43 using the requested file instead, and wraps other
            // errors the same way.
            IOException ioe = new IOException(t.toString());
            ioe.initCause(t);
            throw ioe;
        } finally {
            // The movie is disposed before the open file it was read from, and each failure is
            // only logged so the session is still closed.
            if (movie != null) {
                try {
                    movie.disposeQTObject();
                } catch (QTException e) {
                    logger.error(e, e);
                }
            }
            if (openMovieFile != null) {
                try {
                    openMovieFile.disposeQTObject();
                } catch (QTException e) {
                    logger.error(e, e);
                }
            }
            QTSession.close();
        }
    }

    @Override
    public AudioInputStream getAudioInputStream(InputStream inputStream) throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    @Override
    public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    @Override
    public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException, IOException {
        // Files are described but never decoded here.
        throw new UnsupportedAudioFileException("Method unsupported by " + getClass().getName());
    }
}
