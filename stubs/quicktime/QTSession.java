/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: the QuickTime session; there is no QuickTime version behind this stand-in,
 * so it reports 0.0.0.
 */
package quicktime;

public final class QTSession {

    private QTSession() {
    }

    /**
     * Does nothing here; QuickTime for Java starts QuickTime on open.
     */
    public static void open() throws QTException {
    }

    public static int getMajorVersion() {
        return 0;
    }

    public static int getMinorVersion() {
        return 0;
    }

    public static int getBugFixVersion() {
        return 0;
    }
}
