/*
 * Converts audio through native QuickTime code, either into a target file or into an in-memory
 * AudioResource. Both paths require a 44100 Hz signed PCM target and a readable source, and reject
 * .m4p and .m4b files. The file path deletes and then recreates an empty target before passing
 * canonical paths to native code. The in-memory path accepts only clipped audio, and may hand
 * native code a temporary copy of the source when QTUtilities calls for one, deleting that copy
 * afterwards. cancel sets a synchronized flag that isCancelled reports, and fireProgress passes a
 * value to every registered listener.
 */
package com.fenrerix.audiokern.converter;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioFileConverter;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.InvalidAudioFileException;
import com.fenrerix.audiokern.qt.QTUtilities;
import com.fenrerix.core.FileUtilities;
import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.Operation;
import com.fenrerix.core.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts audio files using native QuickTime code.
 */
public class QTAudioFileConverter implements AudioFileConverter, Operation {

    static {
        // Loads the native "audiokern" library during class initialization, ahead of any
        // nativeConvert call.
        NativeLibraryLoader.loadLibrary("audiokern", AudioFileConverter.class);
    }
    private static final Logger logger = LoggerFactory.getLogger(QTAudioFileConverter.class);
    /**
     * Boolean.valueOf is true only for "true", ignoring case, so any other value of the useQT
     * property turns this off. An unset property leaves it on.
     */
    public static final boolean USE_QT = Boolean.valueOf(System.getProperty("useQT", Boolean.TRUE.toString()));
    private static final AudioFormat.Encoding targetEncoding = AudioFormat.Encoding.PCM_SIGNED;

    private Set<ProgressListener> listeners = new HashSet<ProgressListener>();
    private boolean cancelled;

    public String getName() {
        return "Native QuickTime Audio File Conversion.";
    }
    public synchronized void cancel() {
        this.cancelled = true;
    }
    public boolean canBeCancelled() {
        return true;
    }
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public void convert(File in, File out, AudioFormat format) throws IOException, UnsupportedAudioFileException {
        convert(in, out, format, null);
    }

    public AudioClip convert(File in, File out, AudioFormat format, final AudioClip clip) throws IOException, UnsupportedAudioFileException {
        // An empty clip is returned unchanged, before any checks and without creating the target
        // file.
        if (clip != null && clip.isEmpty()) return clip;
        checkFormat(format);
        checkSource(in);

        // check the out file...
        if (out.exists() && !out.delete())
            throw new IOException("Target file " + out + " already exists and cannot be deleted.");
        // create the empty target file
        new FileOutputStream(out).close();

        // now we convert native code.
        final int start = clip == null ? -1 : clip.getStartTime();
        final int stop = clip == null ? -1 : clip.getStopTime();
        // Canonical paths resolve relative and symbolic parts before native code sees them. The
        // target already exists at this point as an empty file, and start and stop are -1 when no
        // clip is given.
        final AudioClip actualClip = nativeConvert(in.getCanonicalPath(), out.getCanonicalPath(), format, start, stop);
        return actualClip;
    }

    private native AudioClip nativeConvert(String in, String out, AudioFormat format, int start, int end) throws IOException, UnsupportedAudioFileException;

    public AudioResource convert(final File in, final AudioFormat format, final AudioClip clip) throws IOException, UnsupportedAudioFileException {
        if (clip != null && clip.isEmpty()) return AudioResource.EMPTY_AUDIORESOURCE;
        checkFormat(format);
        checkSource(in);
        final int start = clip == null ? -1 : clip.getStartTime();
        final int stop = clip == null ? -1 : clip.getStopTime();
        // Either a missing clip or a clip with a negative start or stop time is refused here.
        if (start < 0 || stop < 0) throw new UnsupportedAudioFileException("Unclipped audio not supported.");
        // now we can convert native code.
        File relayInFile;
        boolean inFileTemporary;
        // When QTUtilities asks for a copy, native code reads a temporary copy of the source
        // rather than the source itself.
        if (QTUtilities.isTemporaryCopyRequired(in)) {
            if (logger.isDebugEnabled()) logger.debug("File name too long for QuickTime. We are forced to create a temp copy...");
            inFileTemporary = true;
            relayInFile = FileUtilities.createTemporaryCopy(in);
        } else {
            inFileTemporary = false;
            // Without a copy, the canonical form of the source file is passed instead.
            relayInFile = in.getCanonicalFile();
        }
        try {
            return nativeConvert(relayInFile.toString(), format, start, stop);
        } finally {
            // The temporary copy is removed even if native conversion throws. A failed delete is
            // only logged and is not scheduled for exit.
            if (inFileTemporary && !relayInFile.delete()) logger.error("Tried to delete temp file " + relayInFile + " but failed.");
        }
    }

    private native AudioResource nativeConvert(String in, AudioFormat format, int start, int end) throws IOException, UnsupportedAudioFileException;

    private static void checkSource(final File in) throws IOException, UnsupportedAudioFileException {
        if (!in.exists()) throw new FileNotFoundException(in.toString());
        if (!in.canRead()) throw new IOException("Cannot read source " + in);
        final String path = in.getName().toLowerCase();
        // The lowercased name makes the check case-insensitive, so "Song.M4P" is rejected as well.
        if (path != null && (path.endsWith(".m4p") || path.endsWith(".m4b")))
            throw new InvalidAudioFileException("Files with extensions m4p or m4b are DRM protected and cannot be decoded: "+in);
    }

    private static void checkFormat(AudioFormat format) throws UnsupportedAudioFileException {
        // Only the sample rate and encoding are enforced. Other properties of the format reach
        // native code unchecked.
        if (44100f != format.getSampleRate()) throw new UnsupportedAudioFileException("Target samplerate must be 44100, but is " + format.getSampleRate());
        if (!targetEncoding.equals(format.getEncoding())) throw new UnsupportedAudioFileException("Target encoding must be " + targetEncoding + ", but is " + format.getEncoding());
    }

    public void addProgressListener(final ProgressListener progressListener) {
        this.listeners.add(progressListener);
    }

    public void removeProgressListeners() {
        this.listeners.clear();
    }

    public void fireProgress(final float normalized) {
        // Iterates the listener set directly, with no synchronization against concurrent add or
        // clear.
        for (final ProgressListener listener : listeners) listener.progress(normalized);
    }

}
