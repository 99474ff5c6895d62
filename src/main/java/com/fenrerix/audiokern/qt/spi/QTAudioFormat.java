/*
 * AudioFormat whose encoding arrives as an int code and is turned into a Java Sound Encoding by
 * QTUtilities.getAudioFormatEncoding before the superclass is built.
 */
package com.fenrerix.audiokern.qt.spi;

import com.fenrerix.audiokern.qt.QTUtilities;

import javax.sound.sampled.AudioFormat;

public class QTAudioFormat extends AudioFormat {

    public QTAudioFormat(int encoding, float sampleRate, int sampleSizeInBits, int channels, int frameSize, float frameRate, boolean bigEndian) {
        super(QTUtilities.getAudioFormatEncoding(encoding), sampleRate, sampleSizeInBits, channels, frameSize, frameRate, bigEndian);
    }

}
