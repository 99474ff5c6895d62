package com.fenrerix.audiokern.converter;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.core.Operation;
import com.fenrerix.core.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class to convert audio files to temporary PCM wave files.
 */
public class TemporaryWaveConverter implements Operation {
    private static final Logger logger = LoggerFactory.getLogger(TemporaryWaveConverter.class);
    /**
     * 44.1 kHz, 16-bit, stereo, signed, little-endian: the only format the wrapped converter
     * accepts.
     */
    private static final AudioFormat targetFormat = new AudioFormat(44100f, 16, 2, true , false);

    /**
     * One converter is shared across calls, so its cancel flag persists between conversions;
     * each call replaces its listeners.
     */
    private JavaAudioFileConverter converter;

    public TemporaryWaveConverter() {
        converter = new JavaAudioFileConverter();
    }

    /**
     * Converts the source file to PCM WAVE.
     * @param source audio file to convert
     * @param listener if != null, notifies listener about progress
     * @return file containing PCM WAVE
     * @throws java.io.IOException in case of IO error
     * @throws javax.sound.sampled.UnsupportedAudioFileException in case conversion was not possible
     */
    public File convert(File source, ProgressListener listener) throws IOException, UnsupportedAudioFileException {
        // Only this call's listener hears the shared converter's progress.
        converter.removeProgressListeners();
        if (listener != null) converter.addProgressListener(listener);
        if (source.exists()) {
            // A file already in the target format is returned itself, not copied; callers must not
            // delete it as if it were temporary.
            if (!isAlreadyTargetFormat(source)) {
                final File result = createTempFile();
                try {
                    converter.convert(source, result, targetFormat);
                } catch (IOException | UnsupportedAudioFileException | RuntimeException e) {
                    // a failed conversion leaves no temporary file behind
                    result.delete();
                    throw e;
                }
                return result;
            }
            return source;
        } else {
            logger.error("SourceFile "+source+" does not exist.");
            throw new FileNotFoundException(source.toString());
        }
    }

    /**
     * Converts an audio file into PCM WAVE with limits stated by the supplied AudioClip.
     *
     * @param source input source
     * @param result output
     * @param clip clip
     * @param listener listener for status updates
     * @return adjusted clip
     * @throws IOException if exception occurs reading source
     * @throws UnsupportedAudioFileException if conversion not possible
     */
    public AudioClip convert(File source, File result, AudioClip clip, ProgressListener listener) throws IOException, UnsupportedAudioFileException {
        converter.removeProgressListeners();
        if (listener != null) converter.addProgressListener(listener);
        if (source.exists()) {
            // This returns the clip derived from the written file, not the clip passed in.
            return converter.convert(source, result, targetFormat, clip);
        } else {
            logger.error("SourceFile "+source+" does not exist.");
            throw new FileNotFoundException(source.toString());
        }
    }

    /**
     * Converts the source file to PCM WAVE with limits stated by the supplied AudioClip.
     *
     * @param source input source
     * @param clip clip
     * @param listener listener for status updates
     * @return file containing PCM WAVE
     * @throws IOException if exception occurs reading source
     * @throws UnsupportedAudioFileException if conversion not possible
     */
    public File convert(File source, AudioClip clip, ProgressListener listener) throws IOException, UnsupportedAudioFileException {
        // Without a clip this takes the plain path, which may return the source itself.
        if (clip == null) return convert(source, listener);
        converter.removeProgressListeners();
        if (listener != null) converter.addProgressListener(listener);
        if (source.exists()) {
            // A clip always forces a new file, even when the source is already in the target
            // format.
            final File result = createTempFile();
            try {
                converter.convert(source, result, targetFormat, clip);
            } catch (IOException | UnsupportedAudioFileException | RuntimeException e) {
                // a failed conversion leaves no temporary file behind
                result.delete();
                throw e;
            }
            return result;
         } else {
            logger.error("SourceFile "+source+" does not exist.");
            throw new FileNotFoundException(source.toString());
        }
    }

    private static boolean isAlreadyTargetFormat(File source) {
        try {
            AudioFileFormat format = AudiokernSystem.getAudioFileFormat(source);
            if (logger.isDebugEnabled()) logger.debug(source + ": " + format);
            if (logger.isDebugEnabled()) logger.debug("TargetAudioFormat: " + targetFormat);
            // Only WAVE files whose AudioFormat matches the target count as already converted.
            if (format.getType().equals(AudioFileFormat.Type.WAVE) && format.getFormat().matches(targetFormat)) {
                if (logger.isDebugEnabled()) logger.debug("Looks like " + source + " is already in the right format.");
                return true;
            }
            if (logger.isDebugEnabled()) logger.debug("Looks like " + source + " needs to be converted.");
            return false;

        } catch (UnsupportedAudioFileException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Convenience method to create a temp file for converter usage.
     *
     * @return newly created temporary file
     * @throws java.io.IOException if the temporary file cannot be created
     */
    public static File createTempFile() throws IOException {
        File result = File.createTempFile("beaTunes", ".wav");
        // The file is removed only when the JVM exits normally; until then it stays on disk.
        result.deleteOnExit();
        return result;
    }

    public String getName() {
        return "Decoding audio file...";
    }

    public void cancel() {
        converter.cancel();
    }

    public boolean canBeCancelled() {
        return converter.canBeCancelled();
    }

    public boolean isCancelled() {
        return converter.isCancelled();
    }
}
