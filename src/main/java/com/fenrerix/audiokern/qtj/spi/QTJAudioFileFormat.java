/*
 * Describes an audio file for Java Sound from a file and a QuickTime Movie already opened on it.
 * The file supplies the type and byte length, the Movie supplies the audio format, and a frame
 * count is estimated only for WAVE files. A private map holds a single "duration" property, which
 * is read through properties() and getProperty().
 */
package com.fenrerix.audiokern.qtj.spi;

import com.fenrerix.audiokern.qt.QTUtilities;
import com.fenrerix.audiokern.qtj.QTJUtilities;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class QTJAudioFileFormat extends javax.sound.sampled.AudioFileFormat {

    private HashMap propertyMap;

    public QTJAudioFileFormat(File file, Movie movie) throws UnsupportedAudioFileException, QTException {
        // WAVE frame count is sample rate times converted duration over 1000.0, truncated; e.g.
        // 44100 Hz and a converted duration of 2500 gives 110250 frames, while other types report
        // NOT_SPECIFIED.
        super(QTUtilities.getAudioFileFormatType(file),
                (int) file.length(),
                new QTJAudioFormat(movie),
                // for WAVE, guess the number of frames from the duration
                javax.sound.sampled.AudioFileFormat.Type.WAVE.equals(QTUtilities.getAudioFileFormatType(file)) ?
                        (int) (QTJUtilities.getSampleRate(movie) * QTJUtilities.toMilliseconds(movie.getDuration(), movie.getTimeScale()) / 1000.0) :
                        AudioSystem.NOT_SPECIFIED);

        propertyMap = new HashMap();
        // The duration is scaled by 1000 before conversion, so this value is a thousand times the
        // one used for the WAVE frame estimate.
        propertyMap.put("duration", new Long(QTJUtilities.toMilliseconds(movie.getDuration() * 1000L, movie.getTimeScale()))); // prop in microseconds!

    }

    public Map properties() {

        Map map;
        // The map can only be null if this runs before the constructor body has assigned it, for
        // example during the superclass constructor.
        if (propertyMap == null) {
            map = new HashMap(0);
        } else {
            // A shallow clone wrapped as unmodifiable keeps callers from changing the internal
            // map.
            map = (Map) propertyMap.clone();
        }

        return Collections.unmodifiableMap(map);
    }

    public Object getProperty(String key) {
        if (propertyMap == null) {
            return null;
        }
        return propertyMap.get(key);
    }
}// QTJAudioFileFormat
