/*
 * Converts an audio file through native code, either into a target file or into an in-memory
 * AudioResource. Both paths first check that the target format is 44100 Hz signed PCM, that the
 * source file exists and can be read, and that its format, as read by CoreAudioAudioFileReader, is
 * not "in24". The file path converts a non-PCM source that is not at 44100 Hz in two passes: first
 * into a temporary WAV, then from that WAV into the target. An absent clip is passed to native
 * code as start and stop of -1. cancel sets a synchronized flag that isCancelled reports, and
 * fireProgress passes a value to every registered listener.
 */
package com.fenrerix.audiokern.converter;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioFileConverter;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.coreaudio.spi.CoreAudioAudioFileReader;
import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.Operation;
import com.fenrerix.core.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts audio files using native CoreAudio code.
 */
public class CoreAudioAudioFileConverter implements AudioFileConverter, Operation {

    static {
        // Loads the native "audiokern" library during class initialization, before the static
        // fields below are set and before any nativeConvert call can run.
        NativeLibraryLoader.loadLibrary("audiokern", AudioFileConverter.class);
    }
    private static final Logger logger = LoggerFactory.getLogger(CoreAudioAudioFileConverter.class);
    /**
     * True when the os.name system property contains "mac", ignoring case.
     */
    public static final boolean AVAILABLE = System.getProperty("os.name").toLowerCase().contains("mac");
    /**
     * Defaults to AVAILABLE, and the useCoreAudio property can only turn it off: useCoreAudio=true
     * on a non-Mac system still gives false because of the trailing && AVAILABLE.
     */
    public static final boolean USE_CORE_AUDIO = Boolean.valueOf(System.getProperty("useCoreAudio", Boolean.toString(AVAILABLE))) && AVAILABLE;
    private static final AudioFormat.Encoding targetEncoding = AudioFormat.Encoding.PCM_SIGNED;

    /**
     * A plain HashSet, so adding the same listener twice keeps a single entry.
     */
    private Set<ProgressListener> listeners = new HashSet<ProgressListener>();
    /**
     * Written and read only inside synchronized methods, so a cancel from another thread is seen
     * by isCancelled.
     */
    private boolean cancelled;

    public String getName() {
        return "CoreAudio Audio File Conversion.";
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
        File resampleFile = null;
        boolean resample = false;
        try {
            // An empty clip is returned unchanged, before any validation and without writing a
            // file.
            if (clip != null && clip.isEmpty()) return clip;
            checkTargetFormat(format);
            checkReadable(in);
            final AudioFileFormat sourceFileFormat = new CoreAudioAudioFileReader().getAudioFileFormat(in);
            AudioFormat sourceFormat = sourceFileFormat.getFormat();
            checkFormatSupported(sourceFormat);
            // does the file have to be re-sampled, too?
            resample = sourceFormat.getSampleRate() != 44100f && (!AudioFormat.Encoding.PCM_SIGNED.equals(sourceFormat.getEncoding()) && !AudioFormat.Encoding.PCM_UNSIGNED.equals(sourceFormat.getEncoding()));
            final File outFile;
            // resample is true only when the rate is not 44100 and the encoding is neither signed
            // nor unsigned PCM. For example, a 48000 Hz compressed source goes through a temporary
            // WAV, while a 48000 Hz PCM source is written straight to out.
            if (resample) {
                // we need to convert to a temp file first
                if (logger.isDebugEnabled()) logger.debug("Source sample rate is not 44100 and encoding is " + sourceFormat.getEncoding() + " - need to resample.");
                // createTempFile reserves a unique name. The file is then deleted again, so that
                // native code receives a path with no existing file at it.
                outFile = File.createTempFile("resample", ".wav");
                // Kept so that the finally block can remove the temporary file even when a later
                // step throws.
                resampleFile = outFile;
                outFile.delete();
            } else {
                outFile = out;
            }
            // check the out file...
            if (out.exists() && !out.delete())
                throw new IOException("Target file " + out + " already exists and cannot be deleted.");
            // now we convert native code.
            final int start = clip == null ? -1 : clip.getStartTime();
            final int stop = clip == null ? -1 : clip.getStopTime();
            // Native code takes the directory and the file name as separate strings. The clip it
            // returns is the result of this first pass.
            final AudioClip actualClip = nativeConvert(in.toString(), outFile.getAbsoluteFile().getParent(), outFile.getName(), format, start, stop);
            // The nested three-argument convert reads the temporary WAV as its source and runs all
            // checks again. As long as that WAV reads as PCM, the nested call writes straight to
            // out without creating another temporary file.
            if (resample) convert(outFile, out, format);
            return actualClip;
        } finally {
            // If deletion fails, the error is logged and the file is scheduled for deletion when
            // the JVM exits.
            if (resample && resampleFile != null && !resampleFile.delete()) {
                logger.error("Failed to delete resample temp file " + resampleFile);
                resampleFile.deleteOnExit();
            }
        }
    }

    private native AudioClip nativeConvert(String in, String outPath, String outFile, AudioFormat format, int start, int end) throws IOException, UnsupportedAudioFileException;

    public AudioResource convert(final File in, final AudioFormat format, final AudioClip clip) throws IOException, UnsupportedAudioFileException {
        // An empty clip returns the shared empty resource without touching the source file.
        if (clip != null && clip.isEmpty()) return AudioResource.EMPTY_AUDIORESOURCE;
        checkTargetFormat(format);
        checkReadable(in);
        final AudioFileFormat sourceFileFormat = new CoreAudioAudioFileReader().getAudioFileFormat(in);
        final AudioFormat sourceFormat = sourceFileFormat.getFormat();
        checkFormatSupported(sourceFormat);
        // This path never resamples, so any source rate other than 44100 is rejected instead of
        // converted.
        if (44100f != sourceFormat.getSampleRate()) throw new UnsupportedAudioFileException("Source samplerate must be 44100, but is " + sourceFormat.getSampleRate());
        // now we convert native code.
        final int start = clip == null ? -1 : clip.getStartTime();
        final int stop = clip == null ? -1 : clip.getStopTime();
        // Decodes into memory. Start and stop are -1 when no clip is given.
        return nativeConvert(in.toString(), format, start, stop);
    }

    private native AudioResource nativeConvert(String in, AudioFormat format, int start, int end) throws IOException, UnsupportedAudioFileException;

    private static void checkFormatSupported(final AudioFormat audioFormat) throws UnsupportedAudioFileException {
        // Compares the string form of the encoding, so only an encoding named exactly "in24" is
        // refused.
        if ("in24".equals(audioFormat.getEncoding().toString())) throw new UnsupportedAudioFileException("in24 is not supported. Format:" + audioFormat);
    }

    private static void checkReadable(final File in) throws IOException {
        if (!in.exists()) throw new FileNotFoundException(in.toString());
        if (!in.canRead()) throw new IOException("Cannot read source " + in);
    }

    private void checkTargetFormat(AudioFormat format) throws UnsupportedAudioFileException {
        // Only the sample rate and encoding are enforced. Sample size and channel count are passed
        // through to native code unchecked.
        if (44100f != format.getSampleRate()) throw new UnsupportedAudioFileException("Target samplerate must be 44100, but is " + format.getSampleRate());
        if (!targetEncoding.equals(format.getEncoding())) throw new UnsupportedAudioFileException("Target encoding must be " + targetEncoding + ", but is " + format.getEncoding());
    }

    public void addProgressListener(final ProgressListener progressListener) {
        this.listeners.add(progressListener);
    }

    public void removeProgressListeners() {
        this.listeners.clear();
    }

    /**
     * Iterates the listener set directly, with no synchronization against concurrent add or clear.
     */
    public void fireProgress(final float normalized) {
        for (final ProgressListener listener : listeners) listener.progress(normalized);
    }

}
