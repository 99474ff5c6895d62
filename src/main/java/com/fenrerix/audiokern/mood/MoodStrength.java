/*
 * Classifies a mood by the length of its valence/arousal vector into four consecutive bands, each
 * with an inclusive lower and exclusive upper boundary.
 */
package com.fenrerix.audiokern.mood;

public enum MoodStrength {
    NEUTRAL(0, 20),
    WEAK(20, 50),
    MEDIUM(50, 80),
    STRONG(80, 150);
    
    private int lowerBoundary;
    private int upperBoundary;
    
    private MoodStrength(int lowerBoundary, int upperBoundary) {
        this.lowerBoundary = lowerBoundary;
        this.upperBoundary = upperBoundary;
    }

    public final int getLowerBoundary() {
        return lowerBoundary;
    }

    public final int getUpperBoundary() {
        return upperBoundary;
    }

    public static MoodStrength getMoodStrength(final Mood mood) {
        final float strength = mood.getStrength();
        // Bands are checked in declaration order, so a strength of exactly 50 fails WEAK and lands
        // in MEDIUM.
        for (MoodStrength moodStrength : values()) {
            if (strength >= moodStrength.getLowerBoundary() &&
            strength < moodStrength.getUpperBoundary())
                return moodStrength;
        }
        // Reached only when the strength lies outside every band, at 150 or more.
        return null;
    }
}
