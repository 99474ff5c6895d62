/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: the media of a track, with its sample descriptions (1-based).
 */
package quicktime.std.movies.media;

import quicktime.QTException;

public class Media {

    private final SampleDescription[] descriptions;

    public Media(final SampleDescription... descriptions) {
        this.descriptions = descriptions;
    }

    public int getSampleDescriptionCount() {
        return descriptions.length;
    }

    public SampleDescription getSampleDescription(final int index) throws QTException {
        if (index < 1 || index > descriptions.length) throw new QTException(-50, "No sample description " + index);
        return descriptions[index - 1];
    }

    /**
     * Does nothing in this stub, whereas QuickTime frees the native media.
     */
    public void disposeQTObject() throws QTException {
    }
}
