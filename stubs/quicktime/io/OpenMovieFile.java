/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: a movie file opened for reading; -43 if it does not exist.
 */
package quicktime.io;

import quicktime.QTException;

public final class OpenMovieFile {

    private final QTFile file;

    private OpenMovieFile(final QTFile file) {
        this.file = file;
    }

    public static OpenMovieFile asRead(final QTFile file) throws QTIOException {
        if (!file.isFile()) throw new QTIOException(-43, file.getPath());
        return new OpenMovieFile(file);
    }

    public QTFile getFile() {
        return file;
    }

    /**
     * Closes nothing here, unlike QuickTime, which releases the open file.
     */
    public void disposeQTObject() throws QTException {
    }
}
