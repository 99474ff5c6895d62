package com.fenrerix.audiokern;

/**
 * Container for time interval data. All times are in milliseconds.
 */
public class AudioClip {
    /**
     * Used, when totalTime is not known.
     */
    public final static int UNDEFINED_TOTAL_TIME = -1;
    /**
     * Undefined AudioClip.
     */
    public final static AudioClip UNDEFINED_CLIP = new AudioClip(-1, -1);
    /**
     * Empty AudioClip.
     */
    public final static AudioClip EMPTY_CLIP = new AudioClip(0, 0, 0);

    /**
     * All three are in milliseconds; totalTime is -1 when the source length is unknown.
     */
    private int totalTime, startTime, stopTime;

    /**
     * Create a clip without knowing the totaltime of the clip source.
     * @param startTime
     * @param stopTime
     */
    public AudioClip(final int startTime, final int stopTime) {
        this(startTime, stopTime, UNDEFINED_TOTAL_TIME);
    }

    /**
     * Create a new AudioClip with precalculated values.
     * @param startTime
     * @param stopTime
     * @param totalTime
     */
    public AudioClip(final int startTime, final int stopTime, final int totalTime) {
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.totalTime = totalTime;
    }

    /**
     * Merges two clips <strong>of the same source</strong>. For example, you
     * could use this to get a continuous clip, if you have two overlapping ones.
     *
     * @param source - another clip
     * @return new AudioClip representing the max and min times of the given clips
     * @throws IllegalArgumentException if given totaltime are of different lengths.
     */
    public AudioClip merge(final AudioClip source) {
        // Clips from different sources can't be combined meaningfully, so a totalTime mismatch is
        // rejected, including known against unknown (-1).
        if (totalTime != source.totalTime)
            throw new IllegalArgumentException("TotalTimes don't match.");

        // Takes the bounding interval, so a gap between two disjoint clips is included: 0-10
        // merged with 20-30 gives 0-30.
        return new AudioClip(Math.min(startTime, source.startTime), Math.max(stopTime, source.stopTime), totalTime);
    }

    /**
     * Returns the total time of the clip source.
     *
     * @return totaltime in milliseconds
     */
    public int getTotalTime() {
        return totalTime;
    }

    /**
     * Returns the start time of the clip.
     *
     * @return startTime in milliseconds
     */
    public int getStartTime() {
        return startTime;
    }

    /**
     * Returns the stop time of the clip.
     *
     * @return stopTime in milliseconds
     */
    public int getStopTime() {
        return stopTime;
    }

    /**
     * Returns <code>startTime</code>-<code>stopTime</code>/<code>totalTime</code>
     * as String representation.
     * @return string representation
     */
    public String toString() {
        return startTime + "-" + stopTime + "/" + totalTime;
    }

    /**
     * Returns true if the clip is not undefined and either the difference between
     * start and stopTime or the total time is zero.
     *
     * @return true in case of an emtpy time clip, or false otherwise.
     */
    public boolean isEmpty() {
       // UNDEFINED_CLIP itself has start equal to stop (-1 and -1), so it is excluded explicitly
       // to keep it from counting as empty.
       return !isUndefined() && (startTime == stopTime || totalTime == 0);
    }

    /**
     * Returns true if this clip equals the constant UNDEFINED_CLIP.
     *
     * @return true in case of an undefined time clip, false otherwise.
     */
    public boolean isUndefined() {
        // Compares by value, so any clip built as (-1, -1) with an unknown total counts as
        // undefined, not only the constant.
        return UNDEFINED_CLIP.equals(this);
    }

    /**
     * Two clips are equal if they have the same start, stop and total times.
     * @param o - given clip
     * @return true, if this clip is egual to o, or false otherwise.
     */
    public boolean equals(final Object o) {
        // equals is overridden without hashCode, so equal clips may hash differently in hash-based
        // collections.
        if (o == null || !(o instanceof AudioClip))
            return false;

        final AudioClip as = (AudioClip) o;

        return startTime == as.startTime && stopTime == as.stopTime && totalTime == as.totalTime;
    }
}
