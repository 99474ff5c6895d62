package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.math.Floats;

import java.util.Arrays;

public class SeventhChord implements Chord {

    /**
     * 12 tones times 8 types gives 96 entries, grouped by tone in the type order below. The index
     * is tone ordinal * 8 + type position, and the loop fills exactly 96 slots only if there are
     * 12 tones.
     */
    private final static SeventhChord[] chords = new SeventhChord[12*8];
    static {
        int i = 0;
        for (final Tone tone : Tone.values()) {
             chords[i++] = new SeventhChord(tone, Chord.Type.MAJOR_SEVENTH);
             chords[i++] = new SeventhChord(tone, Chord.Type.MINOR_SEVENTH);
             chords[i++] = new SeventhChord(tone, Chord.Type.DIMINISHED_SEVENTH);
             chords[i++] = new SeventhChord(tone, Chord.Type.AUGMENTED_SEVENTH);
             chords[i++] = new SeventhChord(tone, Chord.Type.HALF_DIMINISHED_SEVENTH);
             chords[i++] = new SeventhChord(tone, Chord.Type.DOMINANT_SEVENTH);
             chords[i++] = new SeventhChord(tone, Chord.Type.MINOR_MAJOR_SEVENTH);
             chords[i++] = new SeventhChord(tone, Chord.Type.AUGMENTED_MAJOR_SEVENTH);
        }
    }

    private final Tone[] tones = new Tone[4];
    private Tone[] sortedTones;
    private Type type;
    private Tone root;

    public SeventhChord(final Tone root, final Type type) {
        tones[0] = root;
        // The degrees are semitone offsets from the root, wrapped at 12.
        tones[1] = Tone.values()[(root.ordinal() + type.getDegrees()[0]) % 12];
        tones[2] = Tone.values()[(root.ordinal() + type.getDegrees()[1]) % 12];
        tones[3] = Tone.values()[(root.ordinal() + type.getDegrees()[2]) % 12];
        this.type = type;
        this.root = root;
        sortTones();
    }

    public SeventhChord(final Tone[] tones) {
        // Copies the first 4 elements, so the array must hold at least 4. Later changes to the
        // caller's array do not affect this chord.
        System.arraycopy(tones, 0, this.tones, 0, 4);
        sortTones();
        // determine the type and root of this chord
        type = Type.getType(this);
        // Falls back to the first given tone as root when no type matches.
        root = type != null ? type.getRoot(this) : tones[0];
    }

    public SeventhChord(final Tone root, final Tone third, final Tone fifth, final Tone seventh) {
        tones[0] = root;
        tones[1] = third;
        tones[2] = fifth;
        tones[3] = seventh;
        sortTones();
        // determine the type and root of this chord
        type = Type.getType(this);
        this.root = type != null ? type.getRoot(this) : tones[0];
    }

    private void sortTones() {
        // Works on a clone so that tones keeps its given order (root, third, fifth, seventh) while
        // sortedTones follows the tones' natural order.
        sortedTones = tones.clone();
        Arrays.sort(sortedTones);
    }

    public static SeventhChord[] values() {
        return chords;
    }

    /**
     * Returns the tones of this chord.
     * @return tones
     */
    public Tone[] getTones() {
        // Returns the internal array, not a copy.
        return tones;
    }

    public Tone getRoot() {
        return root;
    }

    public Type getType() {
        return type;
    }

    /**
     * The correlation of this <code>Chord</code> with a set of magnitudes.
     *
     * @param magnitudes magnitude sums for {@link Tone}
     * @param tonic      the tonic to interpret <code>magnitudes</code> against
     * @return correlation value, or NaN if the chord type is unknown
     */
    public float getCorrelation(final float[] magnitudes, final Tone tonic) {
        // NaN > 0 is false, so a chord of unknown type is never chosen by getCorrelatingChord.
        if (type == null) return Float.NaN;
        return type.correlation(Floats.rotate(magnitudes, getRoot().positiveDistance(tonic)));
    }

    /**
     * Returns the chord for which there is the highest correlation
     * between <code>magnitudes</code> and <code>tonic</code>.
     * @param magnitudes magnitude sums for every {@link Tone}
     * @param tonic tonic to interpret <code>magnitudes</code> against
     * @return the matching chord
     */
    public static SeventhChord getCorrelatingChord(final float[] magnitudes, final Tone tonic) {
        SeventhChord correlatingChord = null;
        // Starting at 0 means the result is null if no chord correlates positively. A tie keeps
        // the earlier chord in table order.
        float correlation = 0f;
        for (final SeventhChord chord : chords) {
            final float c = chord.getCorrelation(magnitudes, tonic);
            if (c > correlation) {
                correlation = c;
                correlatingChord = chord;
            }
        }
        return correlatingChord;
    }

    /**
     * Determines, whether a chord can be build from a set of tones.
     *
     * @param tones the set of notes
     * @param count number of notes to consider
     * @return true, if the chord can be formed from the notes
     */
    public boolean canBeFormedFrom(final Tone[] tones, final int count) {
        // sanity checks
        if (tones == null || tones.length < 4) return false;
        // count notes
        int noteCount = 0;
        // Each matching input position counts, so a repeated input tone counts twice: C,E,G,B,C
        // against C,E,G,B gives 5, which is not 4. count must not exceed tones.length.
        for (final Tone tone : this.tones) {
            for (int i = 0; i < count; i++)
                if (tones[i].equals(tone)) noteCount++;
        }
        return noteCount == 4;
    }

    public boolean contains(Tone tone) {
        return (tones[0].equals(tone) || tones[1].equals(tone) || tones[2].equals(tone) || tones[3].equals(tone));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SeventhChord that = (SeventhChord) o;

        // Compares tones in their given order, so the same four tones in another order are not
        // equal. Type and root are ignored, which matches hashCode.
        if (!Arrays.equals(tones, that.tones)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return tones != null ? Arrays.hashCode(tones) : 0;
    }

    /**
     * Returns a string representation of this chord.
     * @return name
     */
    @Override
    public String toString() {
        return "SeventhChord[" + tones[0] + ","
                + tones[1] + ","
                + tones[2] + "," + tones[3] + "]";
    }
}
