package com.fenrerix.audiokern;

import com.fenrerix.core.ProgressListener;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Common interface for all AudioConverter classes.
 */
public interface AudioFileConverter {

    /**
     * Converts from and to some audio format.
     * @param src source file
     * @param dest destination file
     * @param targetFormat desired audio format
     * @throws IOException if conversion fails
     */
    void convert(File src, File dest, AudioFormat targetFormat) throws IOException, UnsupportedAudioFileException;

    /**
     * Convert the clip into the given target format.
     * @param source source file
     * @param target target file
     * @param targetFormat desired output format, or <code>null</code> for raw conversion
     * @param clip the limits for which to extract audio data
     * @return actual clip that was copied
     * @throws IOException if conversion fails
     * @throws UnsupportedAudioFileException if unsupported audio format is found during conversion
     */
    AudioClip convert(File source, File target, AudioFormat targetFormat, AudioClip clip) throws IOException, UnsupportedAudioFileException;

    /**
     * Convert the clip into the given target format.
     * @param source source file
     * @param targetFormat desired output format, or <code>null</code> for raw conversion
     * @param clip the limits for which to extract audio data
     * @return converted audio resource
     * @throws IOException if problem occurs during conversion
     * @throws UnsupportedAudioFileException if unsupported audio format is found during conversion
     */
    AudioResource convert(File source, AudioFormat targetFormat, AudioClip clip) throws IOException, UnsupportedAudioFileException;

    /**
     * Registers a progress listener to get notified about the progress of a possible conversion.
     * @param pl progress listener to add
     */
    void addProgressListener(ProgressListener pl);

    /**
     * Removes all progress listeners.
     */
    void removeProgressListeners();

}
