/*
 * Implements the AudioFileConverter contract with method bodies that do no work. Adding a listener
 * stores nothing. The void conversion returns without reading or writing either file. The clip
 * variant returns null.
 */
package com.fenrerix.audiokern.converter;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioFileConverter;
import com.fenrerix.audiokern.ProgressListener;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

public class MP3WaveConverter implements AudioFileConverter {

    /* (non-Javadoc)
      * @see com.fenrerix.audiokern.AudioFileConverter#addProgressListener(com.fenrerix.audiokern.ProgressListener)
      */
    public void addProgressListener(ProgressListener listener) {
    }

    /* (non-Javadoc)
     * @see com.fenrerix.audiokern.AudioFileConverter#convert(java.io.File, java.io.File, javax.sound.sampled.AudioFormat)
     */
    public void convert(File inputFile, File outputFile, AudioFormat audioFormat) throws IOException, UnsupportedAudioFileException {
    }

    /* (non-Javadoc)
      * @see com.fenrerix.audiokern.AudioFileConverter#convert(java.io.File, java.io.File, javax.sound.sampled.AudioFormat, com.fenrerix.audiokern.AudioClip)
      */
    public AudioClip convert(File input, File output, AudioFormat format, AudioClip clip) throws IOException, UnsupportedAudioFileException {
        // Callers of this overload get null instead of the converted range, so any code that reads
        // the returned AudioClip must check for null first.
        return null;
    }

}
