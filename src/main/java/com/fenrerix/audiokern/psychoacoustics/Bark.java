package com.fenrerix.audiokern.psychoacoustics;

/**
 * Bark scale.
 *
 */
public final class Bark {

    /**
     * Bark band boundary frequencies.
     */
    public final static float[] BAND_BOUNDARIES = {
            0, 100, 200, 300, 400, 510, 630, 770, 920, 1080,
            1270, 1480, 1720, 2000, 2320, 2700, 3150, 3700,
            4400, 5300, 6400, 7700, 9500, 12000, 15500
    };

    /**
     * Bark band center frequencies.
     */
    public final static float[] BAND_CENTERS = {
            50, 150, 250, 350, 450, 570, 700, 840, 1000, 1170,
            1370, 1600, 1850, 2150, 2500, 2900, 3400, 4000,
            4800, 5800, 7000, 8500, 10500, 13500
    };


    private Bark() {
    }

    /**
     * Maps a frequency value in Hz to a Bark frequency.
     * @param frequency frequency in Hz
     * @return bark frequency
     */
    public static float toBark(final float frequency) {
        // This is a closed-form approximation of the Bark scale, so its values need not land
        // exactly on the integer band numbers. For example, 1000 Hz gives about 8.5.
        return (float) (13.0 * Math.atan(0.76 * frequency/1000.0) + 3.5 * Math.atan(frequency/7500.0*(frequency/7500.0)));
    }

}
