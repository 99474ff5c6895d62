/*
 * Turns text into Key values. parseTKEY builds a Tone field name from tag spellings such as "A#m"
 * and picks that tone's major or minor key. parseKeyCode tries a number followed by a d or m
 * suffix first, then a number followed by a single letter where 'B' means major.
 */
package com.fenrerix.audiokern.key;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KeyFactory.
 *
 */
public final class KeyFactory {
    private static final Logger LOG = LoggerFactory.getLogger(KeyFactory.class);

    private KeyFactory() {
    }

    /**
     * Expects ID3 TKEY tag values like "A#m", "Bm", "C", etc.
     *
     * @param tKey tag value
     * @return key if tag can successfully be mapped.
     */
    public static Key parseTKEY(final String tKey) {
        if (tKey == null || tKey.length() == 0) return null;
        final StringBuilder toneName = new StringBuilder();
        // The first character names the tone, so "am" and "Am" both give A.
        toneName.append(Character.toUpperCase(tKey.charAt(0)));
        if (tKey.length() > 1) {
            // A second character of '#', 'b' or the flat sign adds _SHARP or _FLAT; any other
            // character, such as 'm', adds nothing, so "Bbm" looks up B_FLAT.
            switch (tKey.charAt(1)) {
                case '#':
                    toneName.append("_SHARP");
                    break;
                case '\u266d':
                case 'b':
                    toneName.append("_FLAT");
                    break;
            }
        }
        try {
            // A name with no matching public Tone field ends in the NoSuchFieldException branch
            // and a null result.
            final Tone tone = (Tone) Tone.class.getField(toneName.toString()).get(null);
            // Any 'm' or 'M' anywhere makes the key minor, so "A#m" gives the minor key of A_SHARP
            // and "C" gives C major.
            final boolean isMajor = !(tKey.contains("m") || tKey.contains("M"));
            if (isMajor) {
                return tone.getMajorKey();
            } else {
                return tone.getMinorKey();
            }
        } catch (IllegalAccessException e) {
            LOG.error(e.toString(), e);
        } catch (NoSuchFieldException e) {
            LOG.debug("No tone with name '" + toneName.toString() + "' found.");
        }
        return null;
    }

    /**
     * Parses a key code and returns the corresponding key instance.
     * If the value cannot be parsed, null is returned.
     *
     * @param keyCode key code string
     * @return key instance
     */
    public static Key parseKeyCode(final String keyCode) {
        // When the d/m form returns null, the B-ending form is tried, and null is returned if both
        // fail.
        Key key = parseCamelotD(keyCode);
        if (key != null) return key;
        key = parseCamelotB(keyCode);
        if (key != null) return key;
        return key;
    }


    private static Key parseCamelotB(final String keyCode) {
        if (keyCode != null && keyCode.length() <= 3 && keyCode.length() >= 2) {
            try {
                // The number is every character but the last, so "10B" gives 10.
                final int i = Integer.parseInt(keyCode.substring(0, keyCode.length() - 1));
                final boolean major = keyCode.charAt(keyCode.length() - 1) == 'B' || keyCode.charAt(keyCode.length() - 1) == 'b';
                if (major) {
                    // Adding four maps the number to an enum index, e.g. 8B gives (8 + 4) % 12 = 0
                    // and 1A gives MinorKey index 5.
                    return MajorKey.values()[(i + 4) % 12];
                } else {
                    return MinorKey.values()[(i + 4) % 12];
                }
            } catch (NumberFormatException e) {
                LOG.error(e.toString(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    private static Key parseCamelotD(final String keyCode) {
        if (keyCode != null && keyCode.length() <= 3 && keyCode.length() >= 2) {
            try {
                final int i = Integer.parseInt(keyCode.substring(0, keyCode.length() - 1));
                final boolean major = keyCode.charAt(keyCode.length() - 1) == 'D' || keyCode.charAt(keyCode.length() - 1) == 'd';
                final boolean minor = major == false && keyCode.charAt(keyCode.length() - 1) == 'M' || keyCode.charAt(keyCode.length() - 1) == 'm';
                // Returning null lets parseKeyCode fall through to the B-ending form.
                if (major == false && minor == false) return null; // not a d/m key code

                if (major) {
                    // Number 1 maps to index 0; 13 wraps to 0, and 0 to 11.
                    return MajorKey.values()[Math.floorMod(i - 1, 12)];
                } else {
                    return MinorKey.values()[Math.floorMod(i - 1, 12)];
                }
            } catch (NumberFormatException e) {
                LOG.error(e.toString(), e);
                return null;
            }
        } else {
            return null;
        }
    }
}
