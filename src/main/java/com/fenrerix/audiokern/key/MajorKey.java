/*
 * Defines the twelve major keys, each building at class load a seven-tone scale from its tonic
 * plus the triad and dominant seventh taken from that scale. The constants are ordered so that
 * each key's dominant is the next constant and its subdominant the previous one, wrapping at
 * twelve. MinorKey uses a matching order, which lets the two enums pair up by ordinal and share
 * the same key-code arithmetic.
 */
package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.EnumPersistenceDelegate;
import com.fenrerix.audiokern.math.Floats;

import java.awt.Color;
import java.io.Serializable;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public enum MajorKey implements Key, Serializable, JSONAware {

    C_MAJOR (Tone.C),
    G_MAJOR (Tone.G),
    D_MAJOR (Tone.D),
    A_MAJOR (Tone.A),
    E_MAJOR (Tone.E),
    B_MAJOR (Tone.B),
    F_SHARP_MAJOR (Tone.F_SHARP),
    D_FLAT_MAJOR (Tone.D_FLAT),
    A_FLAT_MAJOR (Tone.A_FLAT),
    E_FLAT_MAJOR (Tone.E_FLAT),
    B_FLAT_MAJOR (Tone.B_FLAT),
    F_MAJOR (Tone.F);

    private Tone[] tones;
    private Triad triad;
    private SeventhChord dominantSeventh;

    static {
        // ensure that we can serialize our enums and restore them
        EnumPersistenceDelegate.installFor(values());
    }

    /**
     * Walks the major-scale semitone pattern up from the tonic, wrapping modulo the number of
     * tones, so entry i of tones is scale degree i+1; the chords then take degrees 1-3-5 and
     * 5-7-2-4.
     */
    MajorKey(final Tone tone) {
        final int[] MAJOR_SCALE_PATTERN_DISTANCE = new int[]{
                0, 2, 4, 5, 7, 9, 11
        };
        tones = new Tone[MAJOR_SCALE_PATTERN_DISTANCE.length];
        for (int i=0; i<tones.length; i++) {
            tones[i] = Tone.values()[(MAJOR_SCALE_PATTERN_DISTANCE[i] + tone.ordinal())%Tone.values().length];
        }
        triad = new Triad(tones[0], tones[2], tones[4]);
        dominantSeventh = new SeventhChord(tones[4], tones[6], tones[1], tones[3]);
    }

    public Tone getTonic() {
        return tones[0];
    }

    public Tone[] getTones() {
        return tones;
    }

    public Triad getTriad() {
        return triad;
    }

    public SeventhChord getDominantSeventh() {
        return dominantSeventh;
    }

    public boolean isMajor() {
        return true;
    }

    public boolean isMinor() {
        return false;
    }

    public Key getSubdominant() {
        // Adding 12 keeps the index non-negative: C_MAJOR at ordinal 0 gives (0 + 11) % 12 = 11,
        // which is F_MAJOR.
        return values()[(ordinal() + 12 - 1) % 12];
    }

    public Key getDominant() {
        return values()[(ordinal() + 1) % 12];
    }

    public Key getTonicParallel() {
        // Pairs keys that sit at the same position in both enums, so C_MAJOR gives A_MINOR and
        // F_MAJOR gives D_MINOR.
        return MinorKey.values()[ordinal()];
    }

    public float getCorrelation(KeyProfile keyProfile, final float[] magnitudes, final Tone tonic) {
        return keyProfile.majorCorrelation(Floats.rotate(magnitudes, getTonic().positiveDistance(tonic)));
    }

    public int getKeyCodeNumeral() {
        // Shifts the ordinal by eight and reports 0 as 12: C_MAJOR gives 8, and E_MAJOR at ordinal
        // 4 gives 12 % 12 = 0, shown as 12.
        int numeral = (ordinal() + 8) % 12;
        if (numeral == 0) {
            numeral = 12;
        }
        return numeral;
    }

    public int getOpenKeyCodeNumeral() {
        int numeral = (ordinal() + 1) % 12;
        if (numeral == 0) {
            numeral = 12;
        }
        return numeral;
    }

    public String getKeyCode() {
        return getKeyCodeNumeral() + "B";
    }

    public String getOpenKeyCode() {
        return getOpenKeyCodeNumeral() + "d";
    }

    public Color getKeyCodeColor() {
        // For numeral 8 the hue is -2/12; getHSBColor keeps only the fractional part, which gives
        // 5/6.
        return Color.getHSBColor((getKeyCodeNumeral() - 6) / -12f, 0.7f, 1.0f);
    }

    public String getTKey() {
        return getTonic().getName().replace('\u266d', 'b');
    }

    @Override
    public String toJSONString() {
        return "\"" + JSONObject.escape(getTKey()) + "\"";
    }

    /**
     * Returns the name for this key.
     * @return name
     */
    @Override
    public String toString() {
        return tones[0].getName();
    }

}
