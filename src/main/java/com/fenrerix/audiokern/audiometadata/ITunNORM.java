/*
 * Parses, edits and re-serializes a line of space-separated hex gain values. The constructor
 * derives a single decibel change from indices 0–3 and a peak from indices 6 and 7. The setters
 * rewrite those indices and the cached summaries together, so toTag reflects the edits. The
 * no-argument constructor starts from ten zeros.
 */
package com.fenrerix.audiokern.audiometadata;

/**
 * Represents Apple's iTunes AAC gain data.
 *
 */
public class ITunNORM {

    /**
     * Index 0/1 hold left/right on a 1000 base, 2/3 on a 2500 base, and 6/7 hold the left/right
     * peaks.
     */
    private int[] values = new int[10];
    private float decibelChange;
    private int peak;

    /**
     * At least eight hex tokens are required. The 2500-base maximum is converted to decibels,
     * re-expressed on the 1000 base and compared with indices 0/1, and the larger raw value wins.
     * For example, 5000 on base 2500 is -3.01 dB, which becomes 2000 on base 1000.
     */
    public ITunNORM(final String tag) {
        values = parseValues(tag);
        final double decibels2500 = toDecibels(2500, Math.max(values[2], values[3]));
        final int value2500At1000 = fromDecibels(1000, decibels2500);
        this.decibelChange = (float) toDecibels(1000, Math.max(Math.max(values[0], values[1]), value2500At1000));
        peak = Math.max(values[6], values[7]);
    }

    public ITunNORM() {
    }

    /**
     * A value equal to the base gives 0 dB, and half the base gives about +3.01 dB. Zero maps to 0
     * dB instead of infinity.
     */
    private static double toDecibels(final int base, final double value) {
        if (value == 0d) return 0d;
        return -Math.log10(value / base) * 10;
    }

    /**
     * This is the inverse of toDecibels, clamped at 0xfffe. Exactly 0 dB yields 0, not the base.
     * For example, 3 dB gives 501 on base 1000 and 1253 on base 2500.
     */
    private static int fromDecibels(final int base, final double decibel) {
        if (decibel == 0d) return 0;
        return Math.min(0xfffe, (int)Math.round(base * Math.pow(10.0, -decibel / 10.0)));
    }

    /**
     * @return the decibel change
     */
    public float getDecibelChange() {
        return decibelChange;
    }

    /**
     * Sets the same decibel change for both channels.
     *
     * @param decibelChange
     */
    public void setDecibelChange(final float decibelChange) {
        setDecibelChange(decibelChange, decibelChange);
    }

    /**
     * The stored summary is the larger of the two channel changes.
     */
    public void setDecibelChange(final float decibelChangeLeft, final float decibelChangeRight) {
        values[0] = fromDecibels(1000, decibelChangeLeft);
        values[1] = fromDecibels(1000, decibelChangeRight);
        values[2] = fromDecibels(2500, decibelChangeLeft);
        values[3] = fromDecibels(2500, decibelChangeRight);
        this.decibelChange = Math.max(decibelChangeLeft, decibelChangeRight);
    }

    public int getPeak() {
        return peak;
    }

    public void setPeak(final int peak) {
        setPeak(peak, peak);
    }

    public void setPeak(final int peakLeft, final int peakRight) {
        values[6] = peakLeft;
        values[7] = peakRight;
        this.peak = Math.max(peakLeft, peakRight);
    }

    /**
     * Each token is parsed as base-16 int. Surrounding spaces are trimmed, but doubled inner
     * spaces produce an empty token and a NumberFormatException.
     */
    private static int[] parseValues(final String tag) {
        final String[] strings = tag.trim().split(" ");
        final int[] values = new int[strings.length];
        int i = 0;
        for (final String s : strings) {
            values[i++] = Integer.parseInt(s, 16);
        }
        return values;
    }

    /**
     * Each value is printed as eight uppercase hex digits, and the result begins with a space, for
     * example " 000001F5 000001F5 ...".
     */
    public String toTag() {
        final StringBuilder buf = new StringBuilder(" ");
        for (final int value : values) {
            buf.append(padHex(Integer.toString(value, 16).toUpperCase()));
            buf.append(' ');
        }
        return buf.substring(0, buf.length() - 1); // cut of last space
    }

    private static String padHex(final String s) {
        StringBuilder buf = new StringBuilder(s);
        while (buf.length() < 8) {
            buf.insert(0, '0');
        }
        return buf.toString();
    }

    public String toString() {
        return "ITunNORM{" + toTag() + "}";
    }
}
