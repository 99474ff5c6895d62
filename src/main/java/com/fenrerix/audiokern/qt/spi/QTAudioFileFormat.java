/*
 * Builds the AudioFileFormat for one file from raw values passed to its constructor. The type
 * comes from the extension via QTUtilities, the byte length from the file on disk, the AudioFormat
 * from createFormat, and an approximate frame length from frameLength. A private "duration" entry
 * is kept in propertyMap, which properties and getProperty expose.
 */
package com.fenrerix.audiokern.qt.spi;

import com.fenrerix.audiokern.qt.QTUtilities;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

public class QTAudioFileFormat extends AudioFileFormat {
    private HashMap<String, Object> propertyMap;

    public QTAudioFileFormat(final String fileName, int encoding, float sampleRate, int sampleSizeInBits, int channels, int frameSize, float frameRate, boolean bigEndian, long propDuration) throws UnsupportedAudioFileException {
        // The file's length is read from disk here and cast to int. A name with no dot makes
        // getAudioFileFormatType throw before any field is set.
        super(QTUtilities.getAudioFileFormatType(new File(fileName)), (int) (new File(fileName).length()), createFormat(encoding, sampleRate, sampleSizeInBits, channels, frameSize, frameRate, bigEndian), frameLength(fileName, sampleRate, propDuration));
        propertyMap = new HashMap<String, Object>();
        // Scales propDuration by 1000, since the Java Sound duration property is in microseconds;
        // frameLength divides the same value by 1000 to get seconds, so both treat it as
        // milliseconds.
        propertyMap.put("duration", propDuration*1000L);
    }

    private static QTAudioFormat createFormat(int encoding, float sampleRate, int sampleSizeInBits, int channels, int frameSize, float frameRate, boolean bigEndian) {
        float adjustedFrameRate = frameRate;
        // For PCM, A-law and u-law each frame holds one sample per channel, so an unknown rate of
        // -1 is replaced by the sample rate: 'sowt' at 44100 Hz gets frame rate 44100. Compressed
        // codes such as 'alac' keep -1.
        if (adjustedFrameRate == -1    // unknown frame rate, derive it for pcm-like encodings
                && (encoding == QTUtilities.WAVE_LITTLE_ENDIAN
                || encoding == QTUtilities.WAVE_BIG_ENDIAN
                || encoding == QTUtilities.kALawCompression
                || encoding == QTUtilities.kULawCompression))
            adjustedFrameRate = sampleRate;
        return new QTAudioFormat(encoding, sampleRate, sampleSizeInBits, channels, frameSize, adjustedFrameRate, bigEndian);
    }

    private static int frameLength(String fileName, float sampleRate, long duration) throws UnsupportedAudioFileException {
        // APPROXIMATE ONLY
        File file = new File(fileName);
        // -1 stands for an unknown length and is kept for every type but WAVE.
        int frameLength = -1;
        if (AudioFileFormat.Type.WAVE.equals(QTUtilities.getAudioFileFormatType(file)))
            frameLength = (int) (sampleRate*(duration)/1000.0d);
        return frameLength;
    }

    /**
     * Obtain properties from this audio file format instance.
     *
     * @return immutable property map
     */
    @Override
    public Map<String, Object> properties() {
       Map map;

       // Returns a copy wrapped read-only, so callers cannot change this instance's properties
       // through the map.
       if (propertyMap == null)
          map = new HashMap(0);
       else
          map = (Map) propertyMap.clone();

       return Collections.unmodifiableMap(map);
    }

    /**
     * Obtain a property from this audio file format instance.
     *
     * @param key property name
     * @return property value or <code>null</code>
     */
    @Override
    public Object getProperty(String key) {
        if (propertyMap == null)
            return null;
        else
            return propertyMap.get(key);
    }
}
