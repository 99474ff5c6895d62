/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: a point in time in units of a time scale.
 */
package quicktime.std.clocks;

public class TimeRecord {

    private final int scale;
    private final long value;

    public TimeRecord(final int scale, final long value) {
        this.scale = scale;
        this.value = value;
    }

    public int getScale() {
        return scale;
    }

    public long getValue() {
        return value;
    }
}
