/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: a QuickTime error with its error code.
 */
package quicktime;

public class QTException extends Exception {

    private final int errorCode;

    public QTException(final int errorCode, final String message) {
        super(message + " (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int errorCode() {
        return errorCode;
    }
}
