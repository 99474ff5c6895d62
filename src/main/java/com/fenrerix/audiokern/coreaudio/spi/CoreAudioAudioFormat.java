/*
 * Maps a numeric Core Audio encoding code to a Java Sound encoding through CoreAudioUtilities and
 * passes the remaining arguments positionally to AudioFormat's seven-argument constructor.
 */
package com.fenrerix.audiokern.coreaudio.spi;

import com.fenrerix.audiokern.coreaudio.CoreAudioUtilities;

import javax.sound.sampled.AudioFormat;

public class CoreAudioAudioFormat extends AudioFormat {

    public CoreAudioAudioFormat(final int caEncoding, final float frameRate, final int sampleSizeInBits, final int channels, final int sampleRate, final float frameLength, boolean isBigEndian) {
        super(CoreAudioUtilities.getAudioFormatEncoding(caEncoding), frameRate, sampleSizeInBits, channels, sampleRate, frameLength, isBigEndian);
    }
}
