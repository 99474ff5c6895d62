/*
 * Java Sound reader that answers format queries only for Files; every InputStream, URL and
 * AudioInputStream method throws UnsupportedAudioFileException. For a File it checks that the file
 * exists and is readable, opens it with QuickTime, builds a QTJAudioFileFormat and then disposes
 * the QuickTime objects. Off the Mac, a name longer than 63 characters, or an explicit request,
 * makes it work on a temporary copy, which is deleted afterwards. QuickTime error -43 on the
 * original file triggers one retry through a copy, and on a copy it becomes FileNotFoundException.
 */
package com.fenrerix.audiokern.qtj.spi;

import com.fenrerix.audiokern.QuickTime4Java;
import com.fenrerix.audiokern.qtj.QTJUtilities;
import com.fenrerix.core.FileUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.movies.Movie;

public class QTJAudioFileReader extends AudioFileReader {

    private static final Logger logger = LoggerFactory.getLogger(QTJAudioFileReader.class);

    public QTJAudioFileReader() {}

    public AudioFileFormat getAudioFileFormat(final InputStream inputStream)
            throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    public AudioFileFormat getAudioFileFormat(final URL url)
            throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    public AudioFileFormat getAudioFileFormat(final File file)
            throws UnsupportedAudioFileException, IOException {

        // No forced copy here, though one may still be made for a long name or after a -43 error.
        return getAudioFileFormat(file, false);
    }

    public AudioFileFormat getAudioFileFormat(final File file, final boolean copy)
            throws UnsupportedAudioFileException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("getAudioFileFormat(" + file + ")");
        }
        // Marks target as a temporary copy: it decides deletion in the finally block and blocks a
        // further -43 retry.
        boolean needsToCopy = false;
        File target = null;
        AudioFileFormat audioFileFormat = null;

        if (!file.exists()) {
            throw new FileNotFoundException(file.toString() + " does not exist.");
        }
        if (!file.canRead()) {
            throw new FileNotFoundException(file.toString() + " can't be read.");
        }
        // && binds tighter than ||, so this reads as (not Mac and name over 63 chars) or copy; an
        // 80-character name on a Mac with copy false uses the original file.
        if (!QTJUtilities.isMac() && file.getName().length() > 63 || copy) {
            if (logger.isDebugEnabled()) {
                logger.debug("File name too long for QuickTime. Creating copy for : " + file);
            }
            needsToCopy = true;
            target = FileUtilities.createTemporaryCopy(file);
        } else {
            target = file;
        }

        OpenMovieFile openMovieFile = null;
        Movie movie = null;

        try {
            // QuickTime is initialised before any QuickTime object is created from the target.
            QuickTime4Java.init();
            QTFile openFile = new QTFile(target);
            openMovieFile = OpenMovieFile.asRead(openFile);
            movie = Movie.fromFile(openMovieFile);
            // The caller's file, not the copy, is passed, so type and length describe the
            // original.
            audioFileFormat = new QTJAudioFileFormat(file, movie);
        } catch (QTIOException e) {
            // -43: QuickTime's file-not-found error
            if (e.errorCode() == -43 && needsToCopy) {
                throw new FileNotFoundException(e.getFilePath());
            } else if (e.errorCode() == -43 && !needsToCopy) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Do over with temp copy.");
                }
                // The retry passes copy true, so the nested call works on a copy and a second -43
                // there ends in FileNotFoundException instead of recursing; this frame's finally
                // still disposes its own objects.
                return getAudioFileFormat(file, true);
            }
            // Any other error code is rethrown as IOException with the QuickTime exception kept as
            // its cause.
            IOException qtException = new IOException(e.toString());
            qtException.initCause(e);
            throw qtException;
        } catch (QTException e) {
            if (e.errorCode() == -43 && needsToCopy) {
                // Unlike the QTIOException branch, the path reported comes from the caller's file.
                throw new FileNotFoundException(file.toString());
            } else if (e.errorCode() == -43 && !needsToCopy) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Do over with temp copy.");
                }
                return getAudioFileFormat(file, true);
            }
            IOException qtException = new IOException(e.toString());
            qtException.initCause(e);
            throw qtException;
        } finally {
            // The Movie is disposed before the file it was read from; disposal errors are only
            // logged, so they neither mask an exception in flight nor replace the result.
            if (movie != null) {
                try {
                    movie.disposeQTObject();
                } catch (QTException e) {
                    logger.error(e.toString(), e);
                }
            }
            if (openMovieFile != null) {
                try {
                    openMovieFile.disposeQTObject();
                } catch (QTException e) {
                    logger.error(e.toString(), e);
                }
            }
            if (needsToCopy) { // delete temp copy
                // This runs on success and on failure, so the temporary copy is removed either
                // way.
                target.delete();
            }
        }
        return audioFileFormat;
    }

    public AudioInputStream getAudioInputStream(final InputStream inputStream)
            throws UnsupportedAudioFileException, IOException {

        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    public AudioInputStream getAudioInputStream(final URL url)
            throws UnsupportedAudioFileException, IOException {

        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    public AudioInputStream getAudioInputStream(final File file)
            throws UnsupportedAudioFileException, IOException {

        // Only format queries are offered for files; decoding audio data is not provided.
        throw new UnsupportedAudioFileException("Method unsupported by " + getClass().getName());
    }
}// QTJAudioFileReader
