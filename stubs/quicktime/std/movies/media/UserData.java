/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: a movie's user data; the stand-in's movies have none.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.util.QTHandle;

public class UserData {

    /** @return the type after the given one, 0 if there is none */
    public int getNextType(final int type) {
        // Always 0 here; QuickTime returns the next stored type.
        return 0;
    }

    public int countType(final int type) {
        return 0;
    }

    public String getTextAsString(final int type, final int index, final int region) throws QTException {
        throw new QTException(-2026, "No user data of this type");
    }

    public QTHandle getData(final int type, final int index) throws QTException {
        throw new QTException(-2026, "No user data of this type");
    }
}
