package com.fenrerix.audiokern.bpm;

/**
 * First result coming from a beat detection analysis.
 * A Beat has a bpm, a lag and a strength.
 */
class Beat implements Comparable {

    // lag in frames
    private int lag;
    // nominal lag in range of one octave (even though lag may be at another octave)
    private double normalizedLag;
    private double strength;
    private int sampleRate;
    private int frameSize;

    Beat(final int lag, final double strength, final int sampleRate, final int frameSize) {
        this.lag = lag;
        this.strength = strength;
        // calc lag within range of one octave
        this.normalizedLag = foldToOctave(lag);
        // The sample rate and frame size constructor arguments are ignored, so every BPM is
        // computed as if sampleRate were 11025 and frameSize were 256.
        this.sampleRate = 11025; // TODO: supply real value
        this.frameSize = 256; // TODO: supply real value
    }

    /**
     * This halves the value until it is at most 1. For example, a lag of 12 becomes 0.75 (12 → 6 →
     * 3 → 1.5 → 0.75). Values that are already at most 1 are returned unchanged.
     */
    private static double foldToOctave(final double LAG) {
        double result = LAG;
        while (result > 1d)
            result /= 2d;
        return result;
    }

    public final void addStrength(final double STRENGTH) {
        strength += STRENGTH;
    }

    /**
     * Sample lag.
     *
     * @return lag
     */
    public final int getLag() {
        return lag;
    }

    /**
     * Nominal sample lag within range of one octave.
     *
     * @return nominal lag
     */
    public final double getNormalizedLag() {
        return normalizedLag;
    }

    /**
     * Strength of the beat.
     *
     * @return strength
     */
    public final double getStrength() {
        return strength;
    }

    /**
     * Strength of the beat normalized by BPM.
     *
     * @return normalized strength
     */
    public final double getStrengthRate() {
        // Dividing by BPM favours slower beats whose raw strength is equal.
        return strength / getBPM();
    }

    /**
     * Beats per minute.
     *
     * @return bpm
     */
    public final float getBPM() {
        // numbers of seconds per buffer (frameSize)
        final double BUFFER_SIZE = frameSize / (double) sampleRate;
        // number of seconds from one beat to the next
        final double LAG_SECONDS = lag * BUFFER_SIZE;
        // Example: with a lag of 10, 256/11025 ≈ 0.02322 s per frame gives 0.2322 s per beat,
        // which is about 258.4 BPM. A lag of 0 yields Infinity.
        return (float) (60d / LAG_SECONDS);
    }

    /**
     * Checks wether this beat's BPM is within the boundaries of a range.
     *
     * @param RANGE BPM range
     * @return true, if yes
     */
    public final boolean isInRange(final BPMRange RANGE) {
        if (BPMRange.AUTOMATIC.equals(RANGE))
            return true;
        final float BPM = getBPM();
        return BPM >= RANGE.getStartBPM() && BPM <= RANGE.getStopBPM();
    }

    public String toString() {
        return "Beat bpm=" + getBPM() + ", l=" + lag + "(" + normalizedLag + "), s=" + strength;
    }

    public int compareTo(final Object OTHER_BEAT) {
        final Beat BEAT = (Beat) OTHER_BEAT;
        // Subtraction is safe because lags are ints of modest size. The resulting ordering is
        // descending by lag.
        return BEAT.lag - lag; // shorter lags sort as bigger
    }

}
