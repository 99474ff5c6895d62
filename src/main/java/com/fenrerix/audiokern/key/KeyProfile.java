package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.math.Floats;

/**
 * KeyProfile.
 *
 */
public enum KeyProfile {

    /**
     * Krumhansl-Kessler profile.
     * <p/>
     * <table>
     * <tr><td>C</td><td>C#</td><td>D</td><td>D#</td><td>E</td><td>F</td>
     * <td>F#</td><td>G</td><td>G#</td><td>A</td><td>A#</td><td>B</td></tr>
     * <tr><td>Major:</td>
     * <td>6.35</td><td>2.23</td><td>3.48</td><td>2.33</td><td>4.38</td><td>4.09</td>
     * <td>2.52</td><td>5.19</td><td>2.39</td><td>3.66</td><td>2.29</td><td>2.88</td></tr>
     * <tr><td>Minor:</td>
     * <td>6.33</td><td>2.68</td><td>3.52</td><td>5.38</td><td>2.60</td><td>3.53</td>
     * <td>2.54</td><td>4.75</td><td>3.98</td><td>2.69</td><td>3.34</td><td>3.17</td></tr>
     * </table>
     */
    KRUMHANSL_KESSLER(6.35f, 2.23f, 3.48f, 2.33f, 4.38f, 4.09f, 2.52f, 5.19f, 2.39f, 3.66f, 2.29f, 2.88f,
            6.33f, 2.68f, 3.52f, 5.38f, 2.60f, 3.53f, 2.54f, 4.75f, 3.98f, 2.69f, 3.34f, 3.17f),
    /**
     * Aarden-Essen profile.
     * <p/>
     * <table>
     * <tr><td>C</td><td>C#</td><td>D</td><td>D#</td><td>E</td><td>F</td>
     * <td>F#</td><td>G</td><td>G#</td><td>A</td><td>A#</td><td>B</td></tr>
     * <tr><td>Major:</td>
     * <td>17.7661</td><td>0.145624</td><td>14.9265</td><td>0.160186</td><td>19.8049</td><td>11.3587</td>
     * <td>0.291248</td><td>22.062</td><td>0.145624</td><td>8.15494</td><td>0.232998</td><td>4.95122</td></tr>
     * <tr><td>Minor:</td>
     * <td>18.2648</td><td>0.737619</td><td>14.0499</td><td>16.8599</td><td>0.702494</td><td>14.4362</td>
     * <td>0.702494</td><td>18.6161</td><td>4.56621</td><td>1.93186</td><td>7.37619</td><td>1.75623</td></tr>
     * </table>
     */
    AARDEN_ESSEN(17.7661f, 0.145624f, 14.9265f, 0.160186f, 19.8049f, 11.3587f,
            0.291248f, 22.062f, 0.145624f, 8.15494f, 0.232998f, 4.95122f, 18.2648f, 0.737619f,
            14.0499f, 16.8599f, 0.702494f, 14.4362f, 0.702494f, 18.6161f, 4.56621f, 1.93186f, 7.37619f, 1.75623f),
    /**
     * Simple profile.
     * <p/>
     * <table>
     * <tr><td>C</td><td>C#</td><td>D</td><td>D#</td><td>E</td><td>F</td>
     * <td>F#</td><td>G</td><td>G#</td><td>A</td><td>A#</td><td>B</td></tr>
     * <tr><td>Major:</td>
     * <td>2</td><td>0</td><td>1</td><td>0</td><td>1</td><td>1</td>
     * <td>0</td><td>2</td><td>0</td><td>1</td><td>0</td><td>1</td></tr>
     * <tr><td>Minor:</td>
     * <td>2</td><td>0</td><td>1</td><td>1</td><td>0</td><td>1</td>
     * <td>0</td><td>2</td><td>1</td><td>0</td><td>0.5</td><td>0.5</td></tr>
     * </table>
     */
    SIMPLE(2f, 0f, 1f, 0f, 1f, 1f, 0f, 2f, 0f, 1f, 0f, 1f,
            2f, 0f, 1f, 1f, 0f, 1f, 0f, 2f, 1f, 0f, 0.5f, 0.5f),

    /**
     * Bellman-Budge profile.
     * <p/>
     * <table>
     * <tr><td>C</td><td>C#</td><td>D</td><td>D#</td><td>E</td><td>F</td>
     * <td>F#</td><td>G</td><td>G#</td><td>A</td><td>A#</td><td>B</td></tr>
     * <tr><td>Major:</td>
     * <td>16.8</td><td>0.86</td><td>12.95</td><td>1.41</td><td>13.49</td><td>11.93</td>
     * <td>1.25</td><td>20.28</td><td>1.8</td><td>8.04</td><td>0.62</td><td>10.57</td></tr>
     * <tr><td>Minor:</td>
     * <td>18.16</td><td>0.69</td><td>12.99</td><td>13.34</td><td>1.07</td><td>11.15</td>
     * <td>1.38</td><td>21.07</td><td>7.49</td><td>1.53</td><td>0.92</td><td>10.21</td></tr>
     * </table>
     */
    BELLMAN_BUDGE(16.8f, 0.86f, 12.95f, 1.41f, 13.49f, 11.93f, 1.25f, 20.28f, 1.8f, 8.04f, 0.62f, 10.57f,
            18.16f, 0.69f, 12.99f, 13.34f, 1.07f, 11.15f, 1.38f, 21.07f, 7.49f, 1.53f, 0.92f, 10.21f),
    /**
     * Temperley-Kostka-Payne profile.
     *
     * <table>
     * <tr><td>C</td><td>C#</td><td>D</td><td>D#</td><td>E</td><td>F</td>
     * <td>F#</td><td>G</td><td>G#</td><td>A</td><td>A#</td><td>B</td></tr>
     * <tr><td>Major:</td>
     * <td>.748</td><td>.060</td><td>.488</td><td>.082</td><td>.670</td><td>.460</td>
     * <td>.096</td><td>.715</td><td>.104</td><td>.366</td><td>.057</td><td>.400</td></tr>
     * <tr><td>Minor:</td>
     * <td>.712</td><td>.084</td><td>.474</td><td>.618</td><td>.049</td><td>.460</td>
     * <td>.105</td><td>.747</td><td>.404</td><td>.067</td><td>.133</td><td>.330</td></tr>
     * </table>
     */
    TEMPERLEY_KOSTKA_PAYNE(.748f, .060f, .488f, .082f, .670f, .460f, .096f, .715f, .104f, .366f, .057f, .400f,
            .712f, .084f, .474f, .618f, .049f, .460f, .105f, .747f, .404f, .067f, .133f, .330f);

    /**
     * The first 12 constructor values are major, the next 12 minor, indexed from C.
     */
    private float[] majorProfile = new float[12];
    private float[] minorProfile;

    /**
     * Expects at least 24 values; fewer throws on construction.
     */
    KeyProfile(final float ... profile) {
        System.arraycopy(profile, 0, majorProfile, 0, 12);
        minorProfile = new float[12];
        System.arraycopy(profile, 12, minorProfile, 0, 12);
    }

    /**
     * Returns correlation for this profile between a chord and <code>this</code> major profile.
     *
     * @param chord chord
     * @return correlation
     */
    public final float majorCorrelation(final float[] chord) {
        // Profile and chord are both indexed from C.
        return Floats.correlation(majorProfile, chord);
    }

    /**
     * Returns correlation for this profile between a chord and <code>this</code> minor profile.
     *
     * @param chord chord
     * @return correlation
     */
    public final float minorCorrelation(final float[] chord) {
        return Floats.correlation(minorProfile, chord);
    }
}
