/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: the description of a track's samples.
 */
package quicktime.std.movies.media;

import quicktime.QTException;

public class SampleDescription {

    public void disposeQTObject() throws QTException {
    }
}
