package com.fenrerix.audiokern;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Thrown for an audio file that can't be decoded although its type is supported, such as a
 * protected one.
 */
public class InvalidAudioFileException extends UnsupportedAudioFileException {

    /**
     * Callers that catch UnsupportedAudioFileException also catch this one.
     */
    public InvalidAudioFileException(final String message) {
        super(message);
    }
}
