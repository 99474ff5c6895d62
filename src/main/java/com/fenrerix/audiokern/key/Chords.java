package com.fenrerix.audiokern.key;

/**
 * Chords.
 *
 */
public final class Chords {
    /**
     * Triads come first, then seventh chords, in enum order.
     */
    private static final Chord[] chords = new Chord[Triad.values().length + SeventhChord.values().length];

    static {
        int i = 0;
        for (final Triad triad : Triad.values())
            chords[i++] = triad;
        for (final SeventhChord seventhChord : SeventhChord.values())
            chords[i++] = seventhChord;
    }

    private Chords() {
    }

    public static Chord[] values() {
        // Returns the internal array, so callers that change it change it for everyone.
        return chords;
    }

    /**
     * For a given chromagram (real-world audio has many notes at the same time), get the most correlating chord.
     *
     * @param chromaVector chroma vector
     * @param root the chromagram's first element starts with the specified tone
     * @return correlating chord; may be <code>null</code>
     */
    public static Chord getCorrelatingChord(float[] chromaVector, Tone root) {
        Chord result = null;
        // Starts at zero, so chords with non-positive correlation are never chosen and null can be
        // returned.
        float bestCorrelation = 0;
        for (Chord chord : values()) {
            float currentCorr = chord.getCorrelation(chromaVector, root);
            // Strictly greater, so on ties the earlier chord (triads first) wins.
            if (currentCorr > bestCorrelation) {
                bestCorrelation = currentCorr;
                result = chord;
            }
        }
        return result;
    }
}
