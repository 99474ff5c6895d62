/*
 * Java Sound file reader provider that reports file formats through a native library but cannot
 * open audio streams. The library is loaded once in the static block; if loading fails, each
 * format lookup throws UnsupportedAudioFileException. getAudioFileFormat(File) checks a small
 * shared cache, then findAudioFileFormat validates the file and may copy it to a temporary file.
 * It calls the native method under QTUtilities.QT_LOCK and retries once with a copy when the
 * direct path gives FileNotFoundException. The InputStream and URL entry points, and
 * getAudioInputStream(File), throw UnsupportedAudioFileException.
 */
package com.fenrerix.audiokern.qt.spi;

import com.fenrerix.audiokern.AudioFileConverter;
import com.fenrerix.audiokern.qt.QTUtilities;
import com.fenrerix.core.FileUtilities;
import com.fenrerix.core.NativeLibraryLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QTAudioFileReader extends AudioFileReader {
    private static final Logger logger = LoggerFactory.getLogger(QTAudioFileReader.class);
    private static final boolean nativeLibraryLoaded;
    private static Map<File, AudioFileFormat> formatCache;

    static {
        boolean loaded = false;
        try {
            // Catching Error covers link failures such as UnsatisfiedLinkError, so a missing
            // library leaves nativeLibraryLoaded false instead of failing class initialization.
            NativeLibraryLoader.loadLibrary("audiokern", AudioFileConverter.class);
            loaded = true;
        } catch (Error e) {
            logger.error(e.toString(), e);
        }
        nativeLibraryLoaded = loaded;
        // Insertion-ordered map that drops its oldest entry once a put makes it hold more than 20,
        // keeping the 20 most recently added files. The synchronized wrapper lets threads share
        // this static cache.
        formatCache = Collections.synchronizedMap(new LinkedHashMap<File, AudioFileFormat>() {
            protected final boolean removeEldestEntry(Map.Entry eldest) {
                return size() > 20;
            }
        });
    }

    public static boolean isNativeLibraryLoaded() {
        return nativeLibraryLoaded;
    }


    /* (non-Javadoc)
     * @see javax.sound.sampled.spi.AudioFileReader#getAudioFileFormat(java.io.InputStream)
     */
    public AudioFileFormat getAudioFileFormat(InputStream in) throws UnsupportedAudioFileException, IOException {
        // Only File input is handled; stream and URL callers get this exception, which lets
        // AudioSystem move on to other providers.
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    /* (non-Javadoc)
     * @see javax.sound.sampled.spi.AudioFileReader#getAudioFileFormat(java.net.URL)
     */
    public AudioFileFormat getAudioFileFormat(URL url) throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    /* (non-Javadoc)
     * @see javax.sound.sampled.spi.AudioFileReader#getAudioFileFormat(java.io.File)
     */
    public AudioFileFormat getAudioFileFormat(File file) throws UnsupportedAudioFileException, IOException {
        AudioFileFormat result;
        // Results are keyed by File equality, that is, by the path as given, so the same file
        // reached by another path is looked up again. A file changed on disk keeps its cached
        // format until evicted.
        if ((result = formatCache.get(file)) != null) return result;
        result = findAudioFileFormat(file, false);
        // A null result is not cached.
        if (result != null) formatCache.put(file, result);
        return result;
    }

    private AudioFileFormat findAudioFileFormat(final File file, boolean forceTemporaryCopy) throws UnsupportedAudioFileException, IOException {
        // The library check comes first, so without the library no file checks are done.
        if (!nativeLibraryLoaded) throw new UnsupportedAudioFileException("Native library audiokern not loaded.");
        if (logger.isDebugEnabled()) logger.debug("getAudioFileFormat(" + file + ")");
        if (!file.exists()) throw new FileNotFoundException(file.toString() + " does not exist.");
        if (!file.canRead()) throw new FileNotFoundException(file.toString() + " can't be read.");
        // forceTemporaryCopy is set only by the retry below, so a copy is made either for long
        // paths or after one failed direct attempt.
        final boolean useTemporaryCopy = QTUtilities.isTemporaryCopyRequired(file) || forceTemporaryCopy;
        File tmpFile;
        if (useTemporaryCopy) {
            if (logger.isDebugEnabled()) logger.debug("File name too long for QuickTime. Creating copy for : " + file);
            tmpFile = FileUtilities.createTemporaryCopy(file);
        } else tmpFile = file;
        try {
            final AudioFileFormat format;
            // The lock covers only the native call; copying and deleting happen outside it.
            synchronized(QTUtilities.QT_LOCK) {
                // The canonical path gives the native call an absolute path with links resolved.
                format = intGetAudioFormat(tmpFile.getCanonicalFile().toString());
            }
            if (logger.isDebugEnabled()) logger.debug("AudioFileFormat = " + format);
            return format;
        } catch(FileNotFoundException e) {
            // If a copy was already in use there is nothing left to try, so the error propagates;
            // this also limits the recursion to one extra call.
            if (useTemporaryCopy) {
                throw e;
            }
            // the original path failed, retry using a temporary copy
            if (logger.isDebugEnabled()) logger.debug("Do over with temp copy.");
            // The retry passes the original file, so it makes its own copy; this outer call's
            // finally deletes nothing because useTemporaryCopy is false here.
            return findAudioFileFormat(file, true);
        } finally {
            // Deletes the copy whether the lookup returned or threw. The original is never
            // deleted, since tmpFile is the original only when useTemporaryCopy is false.
            if (useTemporaryCopy) {
                final boolean deleted = tmpFile.delete();
                if (!deleted) logger.error("Failed to delete temp file " + tmpFile);
            }
        }
    }

    /**
     * Implemented in the audiokern library; findAudioFileFormat calls it only while holding
     * QTUtilities.QT_LOCK.
     */
    private native AudioFileFormat intGetAudioFormat(String fileName) throws IOException;

    /* (non-Javadoc)
     * @see javax.sound.sampled.spi.AudioFileReader#getAudioInputStream(java.io.InputStream)
     */
    public AudioInputStream getAudioInputStream(InputStream in) throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    /* (non-Javadoc)
     * @see javax.sound.sampled.spi.AudioFileReader#getAudioInputStream(java.net.URL)
     */
    public AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException {
        throw new UnsupportedAudioFileException("InputStreams are not supported by " + getClass().getName());
    }

    /* (non-Javadoc)
     * @see javax.sound.sampled.spi.AudioFileReader#getAudioInputStream(java.io.File)
     */
    public AudioInputStream getAudioInputStream(File file) throws UnsupportedAudioFileException, IOException {
        // Even for files, only format queries are offered; reading audio data always throws.
        throw new UnsupportedAudioFileException("Method unsupported by " + getClass().getName());
    }
}
