/*
 * Java Sound file reader that answers only File requests: it asks a native method for the format
 * and keeps up to 20 results in a shared static cache. A static initializer tries once to load the
 * native library and records the outcome in a flag. getAudioFileFormat(File) checks the cache
 * first, then the flag, then whether the file exists and is readable, and only then calls the
 * native method. Every InputStream and URL method, and getAudioInputStream for files, throws
 * UnsupportedAudioFileException.
 */
package com.fenrerix.audiokern.coreaudio.spi;

import com.fenrerix.audiokern.AudioFileConverter;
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

public class CoreAudioAudioFileReader extends AudioFileReader {

    private final static Logger LOG = LoggerFactory.getLogger(CoreAudioAudioFileReader.class);

    private static final boolean NATIVE_LIBRARY_LOADED;
    static {
        boolean library = false;
        try {
            NativeLibraryLoader.loadLibrary("audiokern", AudioFileConverter.class);
            library = true;
        } catch (final Error e) {
            LOG.error(e.toString(), e);
        }
        NATIVE_LIBRARY_LOADED = library;
    }

    public static boolean isNativeLibraryLoaded() {
        return NATIVE_LIBRARY_LOADED;
    }

    /*
     * We remember the most recent requests (up to 20 files).
     */
    private static Map<File, AudioFileFormat> formatCache = Collections.synchronizedMap(new LinkedHashMap<File, AudioFileFormat>() {

        // The map keeps insertion order, so the eldest entry is the file cached first. When a put
        // brings the map to 21 entries, that entry is dropped, leaving 20.
        protected final boolean removeEldestEntry(final Map.Entry eldest) {
            final int maxEntries = 20;
            if (size() > maxEntries)
                return true;
            else
                return false;
        }
    });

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
        // A cached result is returned before the library flag and the file itself are checked. A
        // File seen before is therefore answered from memory even if it has changed since.
        AudioFileFormat result = formatCache.get(file);
        if (result != null) return result;

        if (!NATIVE_LIBRARY_LOADED) {
            throw new UnsupportedAudioFileException("Native library audiokern not loaded.");
        }

        if (!file.exists()) throw new FileNotFoundException(file.toString());
        if (!file.canRead()) throw new IOException("Can't read " + file.toString());
        if (LOG.isDebugEnabled())LOG.debug("getAudioFileFormat(" + file + ")");
        result = intGetAudioFormat(file.toString());
        if (LOG.isDebugEnabled())LOG.debug("AudioFileFormat = " + result);
        // A null result from the native call is returned but not cached, so the next request for
        // that file calls native code again.
        if (result != null) {
            formatCache.put(file, result);
        }
        return result;
    }

    /**
     * Implemented in the loaded native library. The flag check before the call keeps it from being
     * invoked when loading failed, which would otherwise raise an UnsatisfiedLinkError.
     */
    private native AudioFileFormat intGetAudioFormat(String filename) throws IOException;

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
        throw new UnsupportedAudioFileException("Method unsupported by " + getClass().getName());
    }
}
