package com.fenrerix.audiokern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to the audio system for the whole library.
 */
public final class AudiokernSystem {

    /**
     * No instances; only static methods.
     */
    private AudiokernSystem() {
    }

    /**
     * The file's format, always with the {@code "duration"} property (Long, microseconds) where
     * its length is known; the JDK's readers leave it out.
     *
     * @param file audio file
     * @return file format
     * @throws UnsupportedAudioFileException if no installed reader reads the file
     * @throws IOException                   if the file can't be read
     */
    public static AudioFileFormat getAudioFileFormat(final File file) throws UnsupportedAudioFileException, IOException {
        return withDuration(AudioSystem.getAudioFileFormat(file));
    }

    /**
     * The format with the {@code "duration"} property (Long, microseconds) computed from its frame
     * length where it has none and the length is known.
     *
     * @param format file format
     * @return file format with duration, or the given one
     */
    public static AudioFileFormat withDuration(final AudioFileFormat format) {
        // An existing duration is returned untouched. With an unknown frame length, no duration is
        // added.
        if (format.getProperty("duration") != null || format.getFrameLength() == AudioSystem.NOT_SPECIFIED) return format;
        // properties() is unmodifiable, so it is copied before the duration is added.
        final Map<String, Object> properties = new HashMap<String, Object>(format.properties());
        // Computed in double, so frameLength * 1000000 can't overflow int, then truncated. For
        // example, 441,000 frames at 44100 fps gives 10,000,000 us.
        properties.put("duration", (long) (format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate()));
        return new AudioFileFormat(format.getType(), format.getFormat(), format.getFrameLength(), properties);
    }
}
