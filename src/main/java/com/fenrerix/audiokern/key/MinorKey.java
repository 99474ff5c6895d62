/*
 * Defines the twelve minor keys in the same cycle as MajorKey, building each scale from the
 * natural-minor semitone pattern. Because constant i here and constant i in MajorKey share a
 * position, neighbour keys, the parallel key and the key-code numerals all come from the same
 * ordinal arithmetic; only the labels and colour saturation differ.
 */
package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.EnumPersistenceDelegate;
import com.fenrerix.audiokern.math.Floats;

import java.awt.Color;
import java.io.Serializable;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public enum MinorKey implements Key, Serializable, JSONAware {

    A_MINOR (Tone.A),
    E_MINOR (Tone.E),
    B_MINOR (Tone.B),
    F_SHARP_MINOR (Tone.F_SHARP),
    D_FLAT_MINOR (Tone.D_FLAT),
    A_FLAT_MINOR (Tone.A_FLAT),
    E_FLAT_MINOR (Tone.E_FLAT),
    B_FLAT_MINOR (Tone.B_FLAT),
    F_MINOR (Tone.F),
    C_MINOR (Tone.C),
    G_MINOR (Tone.G),
    D_MINOR (Tone.D);

    private Tone[] tones;
    private Triad triad;
    private SeventhChord dominantSeventh;

    static {
        // ensure that we can serialize our enums and restore them
        EnumPersistenceDelegate.installFor(values());
    }

    /**
     * Scale degree i+1 lands at the tonic ordinal plus the pattern step, wrapped over all tones;
     * the chords use degrees 1-3-5 and 5-7-2-4 of this minor scale.
     */
    MinorKey(final Tone tone) {
        final int[] MINOR_SCALE_PATTERN_DISTANCE = new int[] {
                0, 2, 3, 5, 7, 8, 10
        };
        tones = new Tone[MINOR_SCALE_PATTERN_DISTANCE.length];
        for (int i = 0; i < tones.length; i++) {
            tones[i] = Tone.values()[(MINOR_SCALE_PATTERN_DISTANCE[i] + tone.ordinal()) % Tone.values().length];
        }
        triad = new Triad(tones[0], tones[2], tones[4]);
        dominantSeventh = new SeventhChord(tones[4], tones[6], tones[1], tones[3]);
    }

    public Tone getTonic() {
        return tones[0];
    }

    public SeventhChord getDominantSeventh() {
        return dominantSeventh;
    }

    public Tone[] getTones() {
        return tones;
    }

    public Triad getTriad() {
        return triad;
    }

    public boolean isMajor() {
        return false;
    }

    public boolean isMinor() {
        return true;
    }

    public Key getSubdominant() {
        // For A_MINOR at ordinal 0 this yields index 11, D_MINOR; without the added 12 the index
        // would be -1.
        return values()[(ordinal() + 12 - 1) % 12];
    }

    public Key getDominant() {
        // D_MINOR at ordinal 11 wraps to 0, A_MINOR.
        return values()[(ordinal() + 1) % 12];
    }

    public Key getTonicParallel() {
        // A_MINOR maps to C_MAJOR, since both sit at ordinal 0.
        return MajorKey.values()[ordinal()];
    }

    public float getCorrelation(KeyProfile keyProfile, final float[] magnitudes, final Tone tonic) {
        return keyProfile.minorCorrelation(Floats.rotate(magnitudes, getTonic().positiveDistance(tonic)));
    }

    public int getKeyCodeNumeral() {
        // Matches the major numeral for the paired key: A_MINOR gives 8, which getKeyCode turns
        // into "8A".
        int numeral = (ordinal() + 8) % 12;
        if (numeral == 0) {
            numeral = 12;
        }
        return numeral;
    }

    public int getOpenKeyCodeNumeral() {
        // A_MINOR gives 1, shown as "1m"; D_MINOR at ordinal 11 gives 0, which becomes 12.
        int numeral = (ordinal() + 1) % 12;
        if (numeral == 0) {
            numeral = 12;
        }
        return numeral;
    }

    public String getKeyCode() {
        return getKeyCodeNumeral() + "A";
    }

    public String getOpenKeyCode() {
        return getOpenKeyCodeNumeral() + "m";
    }

    public Color getKeyCodeColor() {
        // Same hue as the paired major key, at half its saturation.
        return Color.getHSBColor((getKeyCodeNumeral() - 6) / -12f, 0.35f, 1.0f);
    }

    public String getTKey() {
        // The "m" is appended before the flat sign is swapped for 'b', so the whole label is plain
        // ASCII.
        return (getTonic().getName() + "m").replace('\u266d', 'b');
    }

    @Override
    public String toJSONString() {
        return "\"" + JSONObject.escape(getTKey()) + "\"";
    }

    /**
     * Returns the name for this key.
     *
     * @return name
     */
    @Override
    public String toString() {
        // Unlike getTKey, this keeps the flat sign as it is.
        return tones[0].getName()+"m";
    }
}
