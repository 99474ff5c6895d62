/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: a block of data.
 */
package quicktime.util;

public class QTHandle {

    private final byte[] bytes;

    public QTHandle(final byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
