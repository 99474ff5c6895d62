/*
 * Unchecked exception for metadata that cannot be processed; its four constructors pass a message,
 * a cause, both or neither straight to RuntimeException, so callers need no throws clause.
 */
package com.fenrerix.audiokern;

/**
 * Exception to be thrown whenever metadata cannot be processed.
 */
public class AudioMetaDataException extends RuntimeException {

    public AudioMetaDataException() {
    }

    public AudioMetaDataException(final Throwable cause) {
        super(cause);
    }

    public AudioMetaDataException(final String message) {
        super(message);
    }

    public AudioMetaDataException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
