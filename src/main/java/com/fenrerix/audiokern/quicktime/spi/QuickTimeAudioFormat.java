/*
 * Builds a Java Sound format from the first sample description of the movie's first track, using
 * the packet size as frame size, an unspecified frame rate, big-endian order and a custom "QT_ENC"
 * encoding.
 */
package com.fenrerix.audiokern.quicktime.spi;

import com.fenrerix.audiokern.quicktime.QuickTimeUtilities;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class QuickTimeAudioFormat extends AudioFormat {

    public QuickTimeAudioFormat(final Movie movie) throws QTException {
        super(new AudioFormat.Encoding("QT_ENC"), QuickTimeUtilities.getSampleRate(movie), QuickTimeUtilities.getSampleSize(movie), QuickTimeUtilities.getChannels(movie), QuickTimeUtilities.getPacketSize(movie), AudioSystem.NOT_SPECIFIED, true);
    }

}
