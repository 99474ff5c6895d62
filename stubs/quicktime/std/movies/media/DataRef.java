/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: a reference to a movie's data by URL.
 */
package quicktime.std.movies.media;

import quicktime.QTException;

public class DataRef {

    private final String url;

    public DataRef(final String url) throws QTException {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void disposeQTObject() throws QTException {
    }
}
