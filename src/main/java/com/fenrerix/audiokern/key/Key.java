package com.fenrerix.audiokern.key;

import java.awt.Color;

/**
 * Key.
 *
 */
public interface Key {

    /**
     * Returns the dominant key.
     * <p/>
     * Example: For C major this method will return G major.
     *
     * @return dominant
     */
    Key getDominant();

    /**
     * Returns the subdominant key.
     * <p/>
     * Example: For C major this method will return F major.
     *
     * @return subdominant
     */
    Key getSubdominant();

    /**
     * If this key is C major, then the parallel minor key will be C minor.
     * If this key is C minor, then the parallel major key will be C major.
     *
     * @return parallel major or minor key
     */
    Key getTonicParallel();

    /**
     * Numeric representation of the so called "Open Key Code".
     *
     * @return open key code numeral
     */
    int getOpenKeyCodeNumeral();

    /**
     * Numeric part of the key code.
     *
     * @return key code numeral
     */
    int getKeyCodeNumeral();

    /**
     * Returns key codes, like 1A or 10B.
     *
     * @return key code
     */
    String getKeyCode();

    /**
     * @see #getOpenKeyCodeNumeral()
     */
    String getOpenKeyCode();

    /**
     * Returns the color associated with the key code.
     *
     * @return key code color
     */
    Color getKeyCodeColor();

    /**
     * Counterpart of isMajor.
     */
    boolean isMinor();

    boolean isMajor();

    Tone getTonic();

    String getTKey();

    Tone[] getTones();

    SeventhChord getDominantSeventh();

    Triad getTriad();

    /**
     * Position of this key within its own enum, which parseKeyCode uses for indexing.
     */
    int ordinal();

    /**
     * Correlates a chord vector starting at cChord against this key's profile.
     */
    float getCorrelation(KeyProfile keyProfile, float[] chordVector, Tone cChord);
}
