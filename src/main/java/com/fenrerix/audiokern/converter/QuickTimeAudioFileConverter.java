/*
 * Converts one audio file into another through a QuickTime session. An exporter is created for the
 * type chosen from the output file. It is given a sound description built from the requested
 * AudioFormat, and the input movie, optionally trimmed to a clip's start and stop times, is
 * exported to the output file. While the export runs, a progress callback forwards completion
 * fractions to the registered listeners. The same callback polls the shared cancelled flag so a
 * cancel() from another thread can stop the export. QuickTime errors are rethrown as IOException
 * or FileNotFoundException. QuickTime objects are disposed and the session is closed in finally,
 * and the range actually converted is returned in milliseconds.
 */
package com.fenrerix.audiokern.converter;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioFileConverter;
import com.fenrerix.audiokern.Operation;
import com.fenrerix.audiokern.ProgressListener;
import com.fenrerix.audiokern.QuickTime;
import com.fenrerix.audiokern.quicktime.QuickTimeUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.qtcomponents.MovieExporter;

public class QuickTimeAudioFileConverter implements AudioFileConverter, Operation {
    
    private static final Logger log = LogManager.getLogger(QuickTimeAudioFileConverter.class);
    /**
     * The -1 times fail both "> 0" tests in convert, so passing this clip exports the movie from
     * time 0 to its full duration.
     */
    private static final AudioClip emptyClip = new AudioClip(-1, -1);
    
    /**
     * A HashSet, so registering the same listener twice notifies it only once. The progress
     * callback iterates this set while the export runs.
     */
    private Set<ProgressListener> listeners = new HashSet<ProgressListener>();
    /**
     * Read and written only through the synchronized cancel/isCancelled pair. Nothing ever sets it
     * back to false, so once cancel() is called, every later export from this instance is asked to
     * stop as well.
     */
    private boolean cancelled;
    
    /* (non-Javadoc)
      * @see com.fenrerix.audiokern.Operation#getName()
      */
    public String getName() {
        return "QuickTime Audio File Conversion";
    }
    
    /* (non-Javadoc)
      * @see com.fenrerix.audiokern.Operation#cancel()
      */
    public synchronized void cancel() {
        this.cancelled = true;
    }
    
    /* (non-Javadoc)
      * @see com.fenrerix.audiokern.Operation#isCancelled()
      */
    public synchronized boolean isCancelled() {
        return cancelled;
    }
    
    /* (non-Javadoc)
      * @see com.fenrerix.audiokern.Operation#canBeCancelled()
      */
    public boolean canBeCancelled() {
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.AudioFileConverter#convert(java.io.File, java.io.File, javax.sound.sampled.AudioFormat)
     */
    public void convert(File input, File output, AudioFormat audioFormat) throws IOException, UnsupportedAudioFileException {
        // The AudioClip describing the converted range is discarded here.
        convert(input, output, audioFormat, emptyClip);
    }
    
    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.AudioFileConverter#convert(java.io.File, java.io.File, javax.sound.sampled.AudioFormat, com.fenrerix.audiokern.AudioClip)
     */
    public AudioClip convert(final File inputFile, final File outputFile, final AudioFormat audioFormat, AudioClip clip) throws IOException, UnsupportedAudioFileException {
        // Every QuickTime call below runs between QTSession.open and the QTSession.close in
        // finally.
        if (log.isDebugEnabled()) {
            log.debug("Converting " + inputFile + " [" + clip + "]");
        }
        
        // These start as null so that finally disposes only the objects that were actually created
        // before a failure.
        OpenMovieFile inputOpenMovieFile = null;
        Movie inputMovie = null;
        MovieExporter wavExporter = null;
        AudioClip actual;
        try {
            QTSession.open();
            QuickTime.logVersion();
            final QTFile input = new QTFile(inputFile);
            inputMovie = Movie.fromFile(inputOpenMovieFile = OpenMovieFile.asRead(input));
            // The exporter's output file type comes from QuickTimeUtilities based on outputFile,
            // not from audioFormat.
            wavExporter = new MovieExporter(QuickTimeUtilities.getAudioFileType(outputFile));
            // 1936684398 = 'soun'
            wavExporter.setSampleDescription(QuickTimeUtilities.newSoundDescription(audioFormat), 1936684398);
            QTFile result = new QTFile(outputFile);
            // creator 'TVOD', flags: delete the current file
            result.createMovieFile(1414942532, Integer.MIN_VALUE);
            // The callback runs during toFile. Listeners are told only when the whole-percent
            // value changes, and the callback returns 1 while isCancelled() is true to ask
            // QuickTime to stop the export.
            wavExporter.setProgressProc(new MovieProgress() {
                
                // Tracks whole percents. For example, completionTime 0.123 stores 12, and a
                // following 0.125 also gives 12, so no listener call is made.
                private int lastPercent;
                
                public final int execute(final Movie movie, final int progressOperation, final int percentDone, final float completionTime) {
                    try {
                        // operation 2 closes the progress
                        if (progressOperation != 2 && (int) (completionTime * 100) != lastPercent) {
                            for (ProgressListener listener: listeners) {
                                listener.progress(completionTime); 
                            }
                        }
                        // Updated even for operation 2, which never notifies listeners.
                        this.lastPercent = (int) (completionTime * 100);
                        return isCancelled()?1:0;
                    } catch (Throwable t) {
                        log.error("An unexpected error occured while decoding " + inputFile + ": " + t, t);
                        // Returning 0 here means a failing listener is logged but does not abort
                        // the export.
                        return 0;
                    }
                }
            });
            
            // determine 'in' and 'out' time
            int timeScale = inputMovie.getTimeScale();
            if (log.isDebugEnabled()) log.debug("Movie TimeScale: " +timeScale);
            
            // convert time to quicktime time
            int in = clip != null && clip.getStartTime() > 0 ? QuickTimeUtilities.toQuickTimeTime(clip.getStartTime(), timeScale) : 0;
            int movieDuration = inputMovie.getDuration();
            // The stop time is clamped to the movie length. For example, if movieDuration is 6000
            // units and the stop time converts to 9000, out becomes 6000. A null clip or a stop
            // time of 0 or less exports to the end.
            int out = clip != null && clip.getStopTime() > 0 ? Math.min(QuickTimeUtilities.toQuickTimeTime(clip.getStopTime(), timeScale), movieDuration) : movieDuration;
            int duration = out - in;
            wavExporter.toFile(result, inputMovie, null, in, duration);
            wavExporter.setProgressProc(null);
            // Converts in, out and movieDuration back to milliseconds, so the caller learns the
            // range that was really exported after clamping.
            actual = new AudioClip(QuickTimeUtilities.toMilliseconds(in, timeScale), QuickTimeUtilities.toMilliseconds(out, timeScale), QuickTimeUtilities.toMilliseconds(movieDuration, timeScale));
            if (log.isDebugEnabled()) log.debug("Actually converted: " + actual);
        } catch (QTIOException qtie) {
            if (qtie.errorCode()  == -43) {
                // file not found
                throw new FileNotFoundException(qtie.getFilePath());
            }
            IOException io = new IOException(qtie.toString());
            // initCause keeps the original QuickTime exception as the cause.
            io.initCause(qtie);
            throw io;
        } catch (QTException qte) {
            // Here the failing path is unknown, so both files are named in the message.
            if (qte.errorCode()  == -43) {
                // file not found
                throw new FileNotFoundException(inputFile + " or " + outputFile);
            }
            IOException io = new IOException(qte.toString());
            io.initCause(qte);
            throw io;
        } finally {
            // Each dispose has its own try, so one failure is only logged. This does not skip the
            // remaining disposals or replace an exception already being thrown from the try block.
            if (wavExporter != null) {
                try {
                    wavExporter.disposeQTObject();
                } catch (QTException e) {
                    log.error(e, e);
                }
            }
            if (inputMovie != null) {
                try {
                    inputMovie.disposeQTObject();
                } catch (QTException e) {
                    log.error(e, e);
                }
            }
            if (inputOpenMovieFile != null) {
                try {
                    inputOpenMovieFile.disposeQTObject();
                } catch (QTException e) {
                    log.error(e, e);
                }
            }
            
            // The session is closed only after every QuickTime object has been disposed.
            QTSession.close();
            
            // Looks for a file next to the output named with a ".#res" suffix. If it exists at
            // this moment, it is deleted when the JVM exits, not immediately.
            File resFile = new File(outputFile.getParentFile(), outputFile.getName() + ".#res");
            if (resFile.exists()) resFile.deleteOnExit();
        }
        
        // actual is assigned only at the end of the try block, so this line is reached only after
        // a successful export.
        return actual;
    }
    
    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.AudioFileConverter#addProgressListener(com.fenrerix.audiokern.ProgressListener)
     */
    public void addProgressListener(ProgressListener listener) {
        // Not synchronized. Listeners should be added before convert starts iterating the set from
        // the progress callback.
        listeners.add(listener);
    }
    
    /**
     * Converts the first argument, or a built-in default path, to a fixed output file as 44100 Hz,
     * 16-bit, 2-channel, signed, big-endian audio.
     */
    public static void main(String[] args) throws IOException, UnsupportedAudioFileException {
        if (args.length == 0) {
            args = new String[] { "/Users/jdoe/Music/iTunes/iTunes Music/Lemonheads/It's A Shame About Ray/03 It's A Shame About Ray.m4a" };
        }
        QuickTimeAudioFileConverter converter = new QuickTimeAudioFileConverter();
        converter.convert(new File(args[0]).getAbsoluteFile(), new File("/tmp/tom2.wav").getAbsoluteFile(), new AudioFormat(44100f, 16, 2, true, true));
    }
    
}
