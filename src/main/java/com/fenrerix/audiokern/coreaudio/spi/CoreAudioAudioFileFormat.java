package com.fenrerix.audiokern.coreaudio.spi;

import com.fenrerix.audiokern.coreaudio.CoreAudioUtilities;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Audio file format whose frame length is derived from a duration in milliseconds, keeping that
 * duration (as microseconds) under the "duration" property.
 */
public class CoreAudioAudioFileFormat extends AudioFileFormat {

    private HashMap<String, Object> propertyMap;

    public CoreAudioAudioFileFormat(final String filename, final int caFileType, final float frameRate, final int sampleSizeInBits,
                                    final int channels, final int sampleRate, final float duration,
                                    boolean isBigEndian, final long durationMillis) throws UnsupportedAudioFileException {
        // The format's frame length is the passed duration, or for ALaw, ULaw, linear PCM and WAVE
        // the frame rate when duration is -1; the file frame length is computed only for WAVE
        // files, else -1. Example: 44100 frames/s and 2,000 ms give 88,200.
        super(CoreAudioUtilities.getAudioFileFormatType(new File(filename)),
                (int)new File(filename).length(), new CoreAudioAudioFormat(caFileType, frameRate, sampleSizeInBits, channels,
                sampleRate, (duration != -1f ? duration :
                        (caFileType == CoreAudioUtilities.kAudioFormatALaw ||
                                caFileType == CoreAudioUtilities.kAudioFormatULaw ||
                                caFileType == CoreAudioUtilities.kAudioFormatLinearPCM ||
                                caFileType == CoreAudioUtilities.WAVE_BIG_ENDIAN ||
                                caFileType == CoreAudioUtilities.WAVE_LITTLE_ENDIAN ? frameRate : -1f)), isBigEndian),
                AudioFileFormat.Type.WAVE.equals(CoreAudioUtilities.getAudioFileFormatType(new File(filename))) ? (int)(frameRate * durationMillis / 1000.0) : -1);
        this.propertyMap = new HashMap<>();
        // Milliseconds times 1000 give the microseconds of the "duration" property.
        this.propertyMap.put("duration", durationMillis*1000);
    }

    @Override
    public Map<String, Object> properties() {
        Map<String, Object> ret;
        // The field is set in the constructor, so this branch only guards against a null map.
        if (propertyMap == null) {
            ret = new HashMap<String, Object>(0);
        } else {
            // Callers get a read-only snapshot; later changes to the internal map do not show
            // through it.
            ret = (Map<String, Object>) propertyMap.clone();
        }
        return Collections.unmodifiableMap(ret);
    }

    @Override
    public Object getProperty(String key) {
        if (propertyMap == null)
            return null;
        return propertyMap.get(key);
    }
}
