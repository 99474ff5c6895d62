/*
 * Holds a pair of BPM bounds and a set of preset ranges. The pair -1/-1 is the AUTOMATIC range,
 * which prints as "Automatic". Other ranges print as "x-y BPM", and toBPMRange turns that text
 * back into a range. Two ranges are equal when both bounds match. hashCode is derived from
 * toString, which depends only on those same two bounds, so it agrees with equals.
 */
package com.fenrerix.audiokern.bpm;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * BPMRange.
 */
public class BPMRange implements Serializable {

    public static final long serialVersionUID = 7635098402380549842L;

    public static final BPMRange VERY_SLOW = new BPMRange(35, 70);
    public static final BPMRange SLOW = new BPMRange(50, 100);
    public static final BPMRange SLOW_MEDIUM = new BPMRange(60, 120);
    public static final BPMRange MEDIUM = new BPMRange(70, 140);
    public static final BPMRange FAST_MEDIUM = new BPMRange(80, 160);
    public static final BPMRange FASTER_MEDIUM = new BPMRange(90, 180);
    public static final BPMRange FAST = new BPMRange(110, 220);
    public static final BPMRange VERY_FAST = new BPMRange(200, 400);
    public static final BPMRange AUTOMATIC = new BPMRange(-1, -1);

    private int startBPM;
    private int stopBPM;

    public BPMRange(final int startBPM, final int stopBPM) {
        // The ordering check is skipped when either bound is -1. For example, (70,140) passes,
        // (140,70) throws, and (-1,50) is accepted.
        if (stopBPM != -1 && startBPM != -1 && stopBPM <= startBPM)
            throw new IllegalArgumentException("stopBPM must be greater than startBPM.");
        this.startBPM = startBPM;
        this.stopBPM = stopBPM;
    }

    public BPMRange(String repr) {
        // The text is split on both '-' and space. "70-140 BPM" yields the tokens "70", "140" and
        // "BPM". The third token is counted but never read.
        StringTokenizer st = new StringTokenizer(repr, "- ");
        if (st.countTokens() != 3) throw new IllegalArgumentException("Only format 'x-y BPM' is allowed");
        startBPM = Integer.parseInt(st.nextToken());
        stopBPM = Integer.parseInt(st.nextToken());
    }

    /**
     * Creates a BPMRange instance out of a String representation of this type. See {@link BPMRange#toString}.
     *
     * @param repr representation
     * @return new BPMRange instance
     */
    public static BPMRange toBPMRange(String repr) {
        // "Automatic" is a single token and would fail the three-token check, so it has to be
        // matched here first.
        if (AUTOMATIC.toString().equals(repr)) return AUTOMATIC;
        return new BPMRange(repr);
    }

    public int getStartBPM() {
        return startBPM;
    }

    public int getStopBPM() {
        return stopBPM;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(final Object OBJECT) {
        if (!(OBJECT instanceof BPMRange)) return false;
        BPMRange othr = (BPMRange) OBJECT;
        return startBPM == othr.startBPM && stopBPM == othr.stopBPM;
    }

    public String toString() {
        if (startBPM == -1 && stopBPM == -1) return "Automatic";
        return startBPM + "-" + stopBPM + " BPM";
    }

}
