/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: an I/O error, such as -43 (file not found), with the file's path.
 */
package quicktime.io;

import quicktime.QTException;

public class QTIOException extends QTException {

    private final String filePath;

    public QTIOException(final int errorCode, final String filePath) {
        super(errorCode, "I/O error on " + filePath);
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
