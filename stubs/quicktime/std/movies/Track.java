/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: the one sound track of a movie.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.movies.media.Media;

public class Track {

    private final Media media;

    Track(final Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /**
     * Does nothing in this stub, whereas QuickTime frees the native track.
     */
    public void disposeQTObject() throws QTException {
    }
}
