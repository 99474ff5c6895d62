/*
 * Converts an audio file into another audio file through QuickTime for Java. convertFile opens the
 * source as a QuickTime movie through a data reference, sets up a MovieExporter for the target's
 * file type and the requested AudioFormat, and exports the requested time range. A temporary copy
 * of the source is used in three cases: the name is too long off Mac, the data reference is not
 * legal, or a first attempt failed with error -43. During export the inner progress callback
 * forwards progress to the registered listeners and checks the shared cancelled flag, aborting
 * once cancel() has been called.
 */
package com.fenrerix.audiokern.converter;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioFileConverter;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.QuickTime4Java;
import com.fenrerix.audiokern.qtj.QTJUtilities;
import com.fenrerix.core.FileUtilities;
import com.fenrerix.core.Operation;
import com.fenrerix.core.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.media.DataRef;
import quicktime.std.qtcomponents.MovieExporter;

/**
 * QTJAudioFileConverter is an encoder/converter based on QuickTime for Java.
 *
 * @see QuickTime4Java
 *
 */
public class QTJAudioFileConverter implements AudioFileConverter, Operation {

    private static final Logger LOGGER = LoggerFactory.getLogger(QTJAudioFileConverter.class);
    /**
     * Negative start and stop times make convertFile export from time 0 to the full movie
     * duration.
     */
    private static final AudioClip DEFAULT_CLIP = new AudioClip(-1,-1);

    /**
     * Read by MovieProgressImpl on every progress callback during an export; being a set, a
     * listener added twice is notified once.
     */
    private Set<ProgressListener> listeners;
    /**
     * Read and written only through the synchronized accessors; the progress callback aborts the
     * export when this is true.
     */
    private boolean cancelled;

    public QTJAudioFileConverter() {
        this.listeners = new HashSet<ProgressListener>();
    }

    /* (non-Javadoc)
     * @see com.fenrerix.core.Operation#getName()
     */
    public String getName() {
        return "QuickTime Audio File Conversion";
    }

    /* (non-Javadoc)
     * @see com.fenrerix.core.Operation#cancel()
     */
    public synchronized void cancel() {
        cancelled = true;
    }

    /* (non-Javadoc)
     * @see com.fenrerix.core.Operation#isCancelled()
     */
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /* (non-Javadoc)
     * @see com.fenrerix.core.Operation#canBeCancelled()
     */
    public boolean canBeCancelled() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.AudioFileConverter#convert(java.io.File, java.io.File, javax.sound.sampled.AudioFormat)
     */
    public void convert(File source, File target, AudioFormat format) throws IOException, UnsupportedAudioFileException {
        // Uses DEFAULT_CLIP so the whole source is converted, and discards the returned clip
        // describing what was actually exported.
        convert(source, target, format, DEFAULT_CLIP);
    }

    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.AudioFileConverter#convert(java.io.File, javax.sound.sampled.AudioFormat, com.fenrerix.audiokern.AudioClip)
     */
	public AudioResource convert(File source, AudioFormat format, AudioClip clip) throws IOException, UnsupportedAudioFileException {
		// Only file-to-file conversion is offered; this overload always throws.
		throw new UnsupportedAudioFileException("In-memory conversion not supported");
	}

    /* (non-Javadoc)
	 * @see com.fenrerix.audiokern.AudioFileConverter#convert(java.io.File, java.io.File, javax.sound.sampled.AudioFormat, com.fenrerix.audiokern.AudioClip)
	 */
    public AudioClip convert(File source, File target, AudioFormat format, AudioClip clip) throws IOException, UnsupportedAudioFileException {
        // The first attempt never forces a copy; convertFile may call itself again with forceCopy
        // set after a -43 error.
        return convertFile(source, target, format, clip, false);
    }

    /**
     * Returns the range actually exported (start, stop and total duration in milliseconds), which
     * can differ from the request when the stop time lies past the movie's end.
     */
    private AudioClip convertFile(final File source, File target, AudioFormat format, final AudioClip clip, final boolean forceCopy) throws IOException, UnsupportedAudioFileException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Converting " + source + " [" + clip + "]");
        if (LOGGER.isInfoEnabled()) LOGGER.info("Listeners: " + listeners);
        // These are declared before the try so the catch blocks can report the range and the
        // finally block can clean up.
        File sourceFile = null;
        boolean tempCopy = false;
    	quicktime.std.movies.Movie movie = null;
    	MovieExporter exporter = null;
    	DataRef dataRef = null;
        int startTime = 0, stopTime = 0;
        try {
            // QuickTime must be initialised before any QuickTime object below is created.
            QuickTime4Java.init();
            // outside of Mac OS, file names longer than 63 chars are too long for QuickTime - then, or if forced, we'll create a temp copy
            if ((QTJUtilities.isMac() || source.getName().length() <= 63) && !forceCopy && QTJUtilities.isLegalDataRef(source)) {
                sourceFile = source;
            }
            else {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("File name too long for QuickTime or cannot be processed. Creating copy for : " + source);
                tempCopy = true;
                // The copy is deleted in the finally block because tempCopy is set.
                sourceFile = FileUtilities.createTemporaryCopy(source);
            }
            final String url = QTJUtilities.toURL(sourceFile);
            if (LOGGER.isDebugEnabled()) LOGGER.debug("URL to convert: " + url);
        	// Assigned to the variables declared before the try, so that the finally block can
        	// dispose whatever was created before a failure.
        	dataRef = new DataRef(url);
        	movie = Movie.fromDataRef(dataRef, 257);
            // The export container is picked from the target file, while the sample description
            // below picks the audio encoding.
            exporter = new MovieExporter(QTJUtilities.getAudioFileType(target));
            // 1936684398 is the four char code 'soun'
            exporter.setSampleDescription(QTJUtilities.newSoundDescription(format), 1936684398);
            final QTFile outputQtFile = new QTFile(target);
            // creator 'TVOD'
            outputQtFile.createMovieFile(1414942532, Integer.MIN_VALUE);
            // Registered only for this export and removed again right after toFile.
            exporter.setProgressProc(new MovieProgressImpl(sourceFile));
            final int timeScale = movie.getTimeScale();
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Movie TimeScale: " + timeScale);
            // A null clip or a negative start means export from the beginning.
            if (clip != null && clip.getStartTime() >= 0) startTime = QTJUtilities.toQuickTimeTime(clip.getStartTime(), timeScale);
            else startTime = 0;
            int duration = movie.getDuration();
            // The stop is clamped to the movie length: if it converts to 9000 time units but the
            // duration is 6000, export ends at 6000.
            if (clip != null && clip.getStopTime() >= 0) stopTime = Math.min(QTJUtilities.toQuickTimeTime(clip.getStopTime(), timeScale), duration);
            else stopTime = duration;
        	// The last argument is a length, not an end: with start 1200 and stop 6000 it is 4800
        	// time units.
        	exporter.toFile(outputQtFile, movie, null, startTime, stopTime-startTime);
        	exporter.setProgressProc(null);
        	// Times go back from the movie's time scale to milliseconds, so the caller gets the
        	// clamped range.
        	final AudioClip actual = new AudioClip(QTJUtilities.toMilliseconds(startTime, timeScale), QTJUtilities.toMilliseconds(stopTime, timeScale), QTJUtilities.toMilliseconds(duration, timeScale));
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Actually converted: " + actual);
            return actual;
        }
        catch (QTIOException e) {
            // -43: file not found
            if (e.errorCode() == -43 && tempCopy)
                throw new FileNotFoundException(e.getFilePath());
            else if (e.errorCode() == -43 && !tempCopy) {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Do over with temp copy.");
                // The forced call always takes the copy branch, so tempCopy is true there; a
                // second -43 then becomes FileNotFoundException instead of another retry.
                return convertFile(source, target, format, clip, true);
            }
            else {
            	// Other QuickTime I/O errors are wrapped, keeping the original as the cause.
            	final IOException wrapped = new IOException(e.toString());
            	wrapped.initCause(e);
                throw wrapped;
			}
        }
    	catch (QTException e) {
            // Same -43 handling as above, for errors that are not QTIOException; here both files
            // are named because either may be missing.
            if (e.errorCode() == -43 && tempCopy)
                throw new FileNotFoundException(sourceFile + " or " + target);
            else if (e.errorCode() == -43 && !tempCopy) {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Do over with temp copy.");
                return convertFile(source, target, format, clip, true);
            }
            else if (e.errorCode() == -50) {
            	// The message carries the source and the start and stop in movie time units, to
            	// help locate a bad range.
            	final IOException wrapped = new IOException("Parameter error. [movie=" + sourceFile + ", startTime=" + startTime + ", endTime=" + stopTime + "]");
            	wrapped.initCause(e);
                throw wrapped;
            }
            else if (e.errorCode() == -2048) {
            	// This code is surfaced as an unsupported format, so callers can tell it apart
            	// from I/O failure.
            	final UnsupportedAudioFileException unsupported = new UnsupportedAudioFileException(e.toString());
            	unsupported.initCause(e);
                throw unsupported;
            }
            else {
            	final IOException wrapped = new IOException(e.toString());
            	wrapped.initCause(e);
                throw wrapped;
            }
        }
        finally {
            // Each dispose has its own try, so a failing dispose neither skips the others nor
            // hides the exception thrown from the try block.
            if (exporter != null) try { exporter.disposeQTObject(); } catch (QTException e) { LOGGER.error(e.toString(), e); }
        	if (movie != null) try { movie.disposeQTObject(); } catch (QTException e) { LOGGER.error(e.toString(), e); }
            if (dataRef != null) try { dataRef.disposeQTObject(); } catch (QTException e) { LOGGER.error(e.toString(), e); }
            // quicktime leaves a junk file behind, mark it for deletion
            File resFile = new File(target.getParentFile(), target.getName() + ".#res");
            // Only scheduled for deletion when the JVM exits, not deleted at once.
            if (resFile.exists()) resFile.deleteOnExit();
            // delete tempCopy
            if (tempCopy && sourceFile != null && sourceFile.exists()) sourceFile.delete();
        }
    }

    public void addProgressListener(ProgressListener listener) {
        // Null listeners are ignored, so the progress loop never sees null.
        if (listener != null) this.listeners.add(listener);
    }

    public void removeProgressListeners() {
        this.listeners.clear();
    }

    /**
     * Inner class, so it reaches the outer listeners and isCancelled(); one instance serves one
     * export.
     */
    private class MovieProgressImpl implements MovieProgress {

		/**
		 * Starts at 0, so a first callback below 1% is not reported.
		 */
		private int lastPercent;
		private final File sourceFile;

		public MovieProgressImpl(final File sourceFile) {
			this.sourceFile = sourceFile;
		}

		public int execute(final quicktime.std.movies.Movie movie, final int whatOperation, final int phase, final float percentDone) {
			try {
				// Truncates, e.g. 0.257 becomes 25, so listeners hear at most about once per whole
				// percent.
				final int percent = (int)(percentDone*100);
				// Callbacks with operation code 2 are never forwarded; listeners still receive the
				// raw fraction, not the integer percent.
				if (whatOperation != 2 && percent != lastPercent) {
					for (final ProgressListener listener : listeners) {
						listener.progress(percentDone);
					}
				}
				// Updated even for skipped callbacks, so a change seen only during operation code
				// 2 is not reported later.
				lastPercent = percent;
				// non-zero aborts the operation
		        if (isCancelled()) return 1;
			}
			catch (Throwable t) {
				// An exception in a listener is logged; returning 0 lets the export continue.
				LOGGER.error("An unexpected error occured while decoding " + sourceFile + ": " + t, t);
	        	return 0;
			}
	        return 0;
		}

	}

    /**
     * Converts the first argument, or a default file when none is given, to a fixed WAV target as
     * 44.1 kHz, 16-bit, stereo, signed, big-endian PCM.
     */
    public static void main(final String[] args) throws IOException, UnsupportedAudioFileException {
        String[] actualArgs = args;
        if (actualArgs.length == 0) actualArgs = (new String[] {"/Users/user/Music/example.m4a"});
    	QTJAudioFileConverter converter = new QTJAudioFileConverter();
        converter.convert(new File(actualArgs[0]).getAbsoluteFile(), new File("/tmp/tom2.wav").getAbsoluteFile(), new AudioFormat(44100, 16, 2, true, true/*bigendian*/));
    }

}
