package com.fenrerix.audiokern.key;

/**
 * Offers access to all possible keys.
 * <pre>
 * Key[] keys = Keys.values();
 * </pre>
 * As this class collects all keys into one list, side by side, it is useful when you want to iterate over
 * all keys regardless of major or minor.
 */
public final class Keys {

    /**
     * Holds every major key first, then every minor key, each in enum declaration order. The size
     * is the sum of both enum sizes, so every slot gets filled.
     */
    private static final Key[] allKeys = new Key[MajorKey.values().length + MinorKey.values().length];
    static {
        int i = 0;
        for (final MajorKey key : MajorKey.values()) {
            allKeys[i] = key;
            ++i;
        }
        for (final MinorKey key : MinorKey.values()) {
            allKeys[i] = key;
            ++i;
        }
    }

    /**
     * These constants are the same enum instances, so comparing them with == against MajorKey or
     * MinorKey values works.
     */
    public final static Key C_MAJOR = MajorKey.C_MAJOR;
    public final static Key G_MAJOR = MajorKey.G_MAJOR;
    public final static Key D_MAJOR = MajorKey.D_MAJOR;
    public final static Key A_MAJOR = MajorKey.A_MAJOR;
    public final static Key E_MAJOR = MajorKey.E_MAJOR;
    public final static Key B_MAJOR = MajorKey.B_MAJOR;
    public final static Key F_SHARP_MAJOR = MajorKey.F_SHARP_MAJOR;
    public final static Key D_FLAT_MAJOR = MajorKey.D_FLAT_MAJOR;
    public final static Key A_FLAT_MAJOR = MajorKey.A_FLAT_MAJOR;
    public final static Key E_FLAT_MAJOR = MajorKey.E_FLAT_MAJOR;
    public final static Key B_FLAT_MAJOR = MajorKey.B_FLAT_MAJOR;
    public final static Key F_MAJOR = MajorKey.F_MAJOR;
    
    public final static Key A_MINOR = MinorKey.A_MINOR;
    public final static Key E_MINOR = MinorKey.E_MINOR;
    public final static Key B_MINOR = MinorKey.B_MINOR;
    public final static Key F_SHARP_MINOR = MinorKey.F_SHARP_MINOR;
    public final static Key D_FLAT_MINOR = MinorKey.D_FLAT_MINOR;
    public final static Key A_FLAT_MINOR = MinorKey.A_FLAT_MINOR;
    public final static Key E_FLAT_MINOR = MinorKey.E_FLAT_MINOR;
    public final static Key B_FLAT_MINOR = MinorKey.B_FLAT_MINOR;
    public final static Key F_MINOR = MinorKey.F_MINOR;
    public final static Key C_MINOR = MinorKey.C_MINOR;
    public final static Key G_MINOR = MinorKey.G_MINOR;
    public final static Key D_MINOR = MinorKey.D_MINOR;

    private Keys() {
    }

    /**
     * Returns all keys. Same as calling MajorKey.values() and MinorKey.values() respectively,
     * but with one list.
     * @return array of keys
     */
    public static Key[] values() {
        // Returns the shared array itself, so any change a caller makes to it is seen by every
        // later caller.
        return allKeys;
    }

    /**
     * The key with the highest correlation.
     * @param keyProfile key profile
     * @param magnitudes magnitude / or correlation with {@link Tone}
     * @param tonic tonic
     * @return key with highest correlation with <code>magnitudes</code>
     */
    public static Key getCorrelatingKey(final KeyProfile keyProfile, final float[] magnitudes, final Tone tonic) {
        Key correlatingKey = null;
        // Starting at 0 means only a key with a positive correlation can be chosen, and the result
        // is null if none is positive. A tie keeps the earlier key, so a major key wins a tie with
        // a minor key.
        float correlation = 0f;
        for (final Key key : values()) {
            final float c = key.getCorrelation(keyProfile, magnitudes, tonic);
            if (c > correlation) {
                correlation = c;
                correlatingKey = key;
            }
        }
        return correlatingKey;
    }
}
