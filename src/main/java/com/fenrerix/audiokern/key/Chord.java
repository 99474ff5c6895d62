package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.math.Floats;

/**
 * Chord.
 *
 */
public interface Chord {

    /**
     * Degrees are semitone distances from the root, in ascending order; the root itself is
     * implied.
     */
    enum Type {

        MAJOR_TRIAD(4, 7),
        MINOR_TRIAD(3, 7),
        DIMINISHED_TRIAD(3, 6),
        AUGMENTED_TRIAD(4, 8),
        DIMINISHED_SEVENTH(3, 6, 9),
        HALF_DIMINISHED_SEVENTH(3, 6, 10),
        MINOR_SEVENTH(3, 7, 10),
        MINOR_MAJOR_SEVENTH(3, 7, 11),
        AUGMENTED_SEVENTH(4, 8, 10),
        DOMINANT_SEVENTH(4, 7, 10),
        MAJOR_SEVENTH(4, 7, 11),
        AUGMENTED_MAJOR_SEVENTH(4, 8, 11),;

        private final int[] degrees;

        Type(int... degrees) {
            this.degrees = degrees;
        }

        public static Type getType(Chord chord) {
            for (Type type : values()) {
                if (type.isTypeOf(chord))
                    return type;
            }
            return null;
        }

        public final int[] getDegrees() {
            // Returns a copy so callers cannot change the shared enum array.
            return degrees.clone();
        }

        /**
         * Returns the correlation between this chord type and the specified chroma vector.
         *
         * @param chromaVector chroma vector as a float with 12 elements, starting with the
         *                     chromagram for the root
         * @return correlation
         */
        public final float correlation(float[] chromaVector) {
            // Builds a binary template with the root at index 0, e.g. MAJOR_TRIAD sets indices 0,
            // 4 and 7.
            final float[] v = new float[12];
            v[0] = 1f;
            for (final int degree : degrees) {
                v[degree] = 1f;
            }
            return Floats.correlation(v, chromaVector);
        }

        /**
         * Returns the root of the specified chord, interpreted as this chord type.
         * <p/>
         * Example: MAJOR_TRIAD for the tones C, E, G
         * returns the Tone.C.
         *
         * @param chord chord
         * @return root or <code>null</code>, if the chord is not of this type
         */
        public final Tone getRoot(final Chord chord) {
            final Tone[] tones = chord.getTones();
            // Too few tones for this type, e.g. a triad read as a seventh chord.
            if (tones.length <= degrees.length) return null;
            // Tries each rotation of the tones as the root, one per chord tone.
            for (int i = 0; i <= degrees.length; i++) {
                // rearrange tones
                final Tone[] t = new Tone[tones.length];
                // Rotation by i moves tone i to the front, e.g. E, G, C rotated by 2 gives C, E,
                // G.
                for (int j = 0; j < tones.length; j++) {
                    t[j] = tones[(j + i) % tones.length];
                }
                boolean isRoot = true;
                int distanceFromRoot = 0;
                for (int j = 0; j < degrees.length; j++) {
                    // Compares each step between neighbours, e.g. 4 then 3 for a major triad.
                    if (t[j].positiveDistance(t[j + 1]) != degrees[j] - distanceFromRoot) {
                        isRoot = false;
                        break;
                    }
                    distanceFromRoot = degrees[j];
                }
                if (isRoot) {
                    return t[0];
                }
            }
            return null;
        }

        /**
         * Is this a type of the specified chord?
         * i.e. MAJOR_TRIAD would be true for tones C, E and G.
         *
         * @param chord chord
         * @return true, if the specified chord is of this chord type
         */
        public final boolean isTypeOf(final Chord chord) {
            // Unlike getRoot, checks the tone count first, so the inner comparisons never index
            // past the array.
            final Tone[] tones = chord.getTones();
            if (tones.length != degrees.length + 1) return false;
            for (int i = 0; i <= degrees.length; i++) {
                // rearrange tones
                final Tone[] t = new Tone[tones.length];
                for (int j = 0; j < tones.length; j++) {
                    t[j] = tones[(j + i) % tones.length];
                }
                boolean isRoot = true;
                int distanceFromRoot = 0;
                for (int j = 0; j < degrees.length; j++) {
                    if (t[j].positiveDistance(t[j + 1]) != degrees[j] - distanceFromRoot) {
                        isRoot = false;
                        break;
                    }
                    distanceFromRoot = degrees[j];
                }
                if (isRoot) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Returns the correlation between the current chord and a chromagram starting at the specified tone.
     *
     * @param chromaVector chroma vector as a float with 12 elements, starting with the chromagram for the root
     *                     specified by the <code>root</code> parameter.
     * @param root         the tone, where the chromagram starts
     * @return correlation
     */
    float getCorrelation(float[] chromaVector, Tone root);

    /**
     * Can this chord be formed from the specified tones?
     *
     * @param tones tones
     * @param k starting at this index
     * @return <code>true</code> if this chord can be formed from the supplied tones, <code>false</code> otherwise
     */
    boolean canBeFormedFrom(Tone[] tones, int k);

    /**
     * Is this tone part of the chord?
     *
     * @param tone tone
     * @return true, if chord is formed of this tone
     */
    boolean contains(Tone tone);

    /**
     * Returns the tones that make up this chord.
     *
     * @return tones that make up this chord
     */
    Tone[] getTones();

    /**
     * Returns the root tone.
     *
     * @return root
     */
    public Tone getRoot();

    /**
     * Returns the chord type.
     *
     * @return chord type
     */
    Type getType();


}
