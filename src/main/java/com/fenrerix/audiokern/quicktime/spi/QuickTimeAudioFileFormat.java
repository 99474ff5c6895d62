/*
 * Describes a QuickTime movie file to Java Sound: the file type comes from the file name's
 * extension, the audio format from the movie's first track, and the single property "duration" is
 * computed once from the movie at construction.
 */
package com.fenrerix.audiokern.quicktime.spi;

import com.fenrerix.audiokern.quicktime.QuickTimeUtilities;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class QuickTimeAudioFileFormat extends AudioFileFormat {

    /**
     * Holds the properties; only "duration" is put, as a Long in microseconds.
     */
    private HashMap propertyMap;

    public QuickTimeAudioFileFormat(final File file, final Movie movie) throws UnsupportedAudioFileException, QTException {
        super(QuickTimeUtilities.getAudioFileFormatType(file), (int) file.length(), new QuickTimeAudioFormat(movie), AudioSystem.NOT_SPECIFIED);
        propertyMap = new HashMap();
        // Milliseconds times 1000 gives microseconds: a movie of duration 1200 at time scale 600
        // gives 2000 ms, stored as 2000000.
        propertyMap.put("duration", new Long(1000L * (long) (QuickTimeUtilities.toMilliseconds(movie.getDuration(), movie.getTimeScale()))));
    }

    @Override
    public Map properties() {
        // Returns an unmodifiable view of a clone, so the result cannot alter the stored map; a
        // null map yields an empty one.
        return Collections.unmodifiableMap(propertyMap == null ? new HashMap(0) : (HashMap) propertyMap.clone());
    }

    @Override
    public Object getProperty(String name) {
        return propertyMap == null ? null : propertyMap.get(name);
    }
}
