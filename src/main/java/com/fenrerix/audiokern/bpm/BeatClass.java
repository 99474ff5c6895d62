/*
 * Groups Beat objects of one temporal class into buckets keyed by their integer lag. It picks a
 * representative beat in one of two ways. The first takes the bucket with the highest average
 * strength rate (strength divided by BPM), optionally keeping only buckets whose BPM falls in a
 * range. The second takes the bucket with the most beats. Classes order themselves by total
 * strength, strongest first.
 */
package com.fenrerix.audiokern.bpm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BeatClass.
 */
class BeatClass implements Comparable {

    private final static Logger log = LoggerFactory.getLogger(BeatClass.class);

    // nominal length of one beat
    private double nominalLength;
    /**
     * Each list is created only when a beat is being added to it, so every list holds at least one
     * beat and get(0) never meets an empty list.
     */
    private Map<Integer, List<Beat>> beatsByLag;

    BeatClass(final double LENGTH) {
        this.beatsByLag = new HashMap<Integer, List<Beat>>();
        this.nominalLength = LENGTH;
    }

    /**
     * Add a beat to this temporal class.
     *
     * @param beat beat
     */
    public final void addBeat(final Beat beat) {
        List<Beat> beats;
        // The first beat seen for a lag creates that lag's list.
        if ((beats = beatsByLag.get(beat.getLag())) == null) {
            beats = new ArrayList<Beat>();
            beatsByLag.put(beat.getLag(), beats);
        }
        beats.add(beat);
    }

    /**
     * Returns this class' strength by adding up all Beat's strengths.
     *
     * @return total strength
     */
    private double getTotalStrength() {
        double strength = 0d;
        for (final List<Beat> BEATS : beatsByLag.values())
            for (final Beat BEAT : BEATS)
                strength += BEAT.getStrength();
        return strength;
    }

    /**
     * The search starts at 0 and uses a strict comparison. A bucket with an average of 0 or below
     * is never chosen. On a tie, the bucket met first in HashMap iteration order wins. If no
     * bucket qualifies, a fresh empty list is returned.
     */
    private List<Beat> getStrongestBeats() {
        List<Beat> maxBeats = null;
        double avgStr = 0d;
        for (final List<Beat> BEATS : beatsByLag.values()) {
            final double AVERAGE_STRENGTH = averageStrength(BEATS);
            if (log.isDebugEnabled())
                log.debug("Average strength: " + AVERAGE_STRENGTH);
            if (AVERAGE_STRENGTH > avgStr) {
                maxBeats = BEATS;
                avgStr = AVERAGE_STRENGTH;
            }
        }
        if (maxBeats == null)
            return new ArrayList<Beat>();
        return maxBeats;
    }

    /**
     * Beat having the average strongest strength.
     *
     * @return beat
     */
    public final Beat getStrongestBeat() {
        final List<Beat> beats = getStrongestBeats();
        if (beats.isEmpty())
            return null;
        // Returns the earliest-added beat of the winning bucket.
        return beats.get(0);
    }

    /**
     * Beat having the strongest average strength within BPM range.
     *
     * @param RANGE BPMRange
     * @return strongest beat within range
     */
    public final Beat getStrongestBeatInRange(final BPMRange RANGE) {
        List<Beat> maxBeats;
        if (BPMRange.AUTOMATIC.equals(RANGE))
            maxBeats = getStrongestBeats();
        else {
            maxBeats = null;
            double maxAvg = 0d;
            for (final List<Beat> BEATS : beatsByLag.values()) {
                // Only the first beat is tested against the range. All beats in a bucket share one
                // lag, and therefore one BPM.
                if (!BEATS.get(0).isInRange(RANGE))
                    continue;
                final double AVERAGE_STRENGTH = averageStrength(BEATS);
                if (log.isDebugEnabled())
                    log.debug("Average strength: " + AVERAGE_STRENGTH);
                if (AVERAGE_STRENGTH > maxAvg) {
                    maxBeats = BEATS;
                    maxAvg = AVERAGE_STRENGTH;
                }
            }
            // Returns null, via an empty list, when no bucket lies in range or every in-range
            // bucket averages 0 or less.
            if (maxBeats == null) {
                if (log.isDebugEnabled())
                    log.debug("No beat found within " + RANGE);
                maxBeats = new ArrayList<Beat>();
            }
        }
        if (maxBeats.isEmpty())
            return null;
        else
            return maxBeats.get(0); // return most likely beat

    }

    /**
     * Chooses the bucket with the most beats; ties keep the earlier one. Returns null when the
     * class has no beats.
     */
    public final Beat getMostPopularBeat() {
        List<Beat> maxArray = null;
        double max = 0d;
        for (final List<Beat> ARRAY : beatsByLag.values()) {
            if (ARRAY.size() > max) {
                max = ARRAY.size();
                maxArray = ARRAY;
            }
        }
        if (maxArray == null)
            return null;
        return maxArray.get(0);
    }

    /**
     * For example, strengths 4 and 6 at 120 BPM give (4/120 + 6/120) / 2 ≈ 0.0417. The lists
     * passed in come from the map and are never empty, so the divisor is never zero.
     */
    private static double averageStrength(final List<Beat> BEATS) {
        double sum = 0d;
        for (final Beat BEAT : BEATS)
            sum += BEAT.getStrengthRate();
        return sum / BEATS.size();
    }

    public String toString() {
        return "BeatClass nl=" + nominalLength + ", s=" + getTotalStrength();
    }

    /**
     * We're descending, strong beats first.
     *
     * @param o other BeatClass
     * @return number > 0, if other is greater than this
     */
    public int compareTo(final Object o) {
        // The arguments are swapped to sort in descending order. With totals A=5 and B=3,
        // A.compareTo(B) is compare(3,5), which is -1, so A sorts before B.
        return Double.compare(((BeatClass) o).getTotalStrength(), getTotalStrength());
    }
}
