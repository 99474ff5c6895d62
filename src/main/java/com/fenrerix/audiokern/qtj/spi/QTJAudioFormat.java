/*
 * Java Sound audio format whose encoding, sample rate, sample size, channels and frame size are
 * all read from a QuickTime Movie through QTJUtilities.
 */
package com.fenrerix.audiokern.qtj.spi;

import com.fenrerix.audiokern.qtj.QTJUtilities;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class QTJAudioFormat extends javax.sound.sampled.AudioFormat {

    public QTJAudioFormat(Movie movie) throws QTException {
        // For PCM_SIGNED at 48000 Hz the frame rate is 48000, otherwise it is NOT_SPECIFIED; the
        // final true declares big-endian byte order.
        super(QTJUtilities.getAudioFormatEncoding(movie),
                QTJUtilities.getSampleRate(movie),
                QTJUtilities.getSampleSize(movie),
                QTJUtilities.getChannels(movie),
                QTJUtilities.getPacketSize(movie),
                // FIXME: SampleRate only if esc == PCM_SIGNED
                javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED.equals(QTJUtilities.getAudioFormatEncoding(movie)) ? QTJUtilities.getSampleRate(movie) : AudioSystem.NOT_SPECIFIED,
                true);
    }
}// QTJAudioFormat
