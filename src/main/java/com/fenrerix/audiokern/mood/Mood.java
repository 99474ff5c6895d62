package com.fenrerix.audiokern.mood;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Simple mood model following (more or less) Russel's circumflex model of emotion.
 * The model consists of a number of mood values with an arousal (bored-excited) and a valence(aversion-pleasing)
 * axis, both ranging from -100 to +100.
 */
public class Mood implements Externalizable, JSONAware {

    private static final long serialVersionUID = 42L;

    public static byte MAX_AROUSAL = 100;
    public static byte MAX_VALENCE = 100;
    /**
     * Length of the vector (MAX_VALENCE, MAX_AROUSAL), about 141.4.
     */
    public static float MAX_STRENGTH = (float)Math.sqrt(MAX_VALENCE * MAX_VALENCE + MAX_AROUSAL*MAX_AROUSAL);

    // labeled moods, positioned by their angle in degrees
    public final static Mood HAPPY = new Mood(7.8f, "happy");
    public final static Mood DELIGHTED = new Mood(24.9f, "delighted");
    public final static Mood EXCITED = new Mood(48.6f, "excited");
    public final static Mood ASTONISHED = new Mood(69.8f, "astonished");
    public final static Mood AROUSED = new Mood(73.8f, "aroused");
    public final static Mood TENSE = new Mood(92.8f, "tense");
    public final static Mood ALARMED = new Mood(96.5f, "alarmed");
    public final static Mood ANGRY = new Mood(99f, "angry");
    public final static Mood AFRAID = new Mood(117f, "afraid");
    public final static Mood ANNOYED = new Mood(124f, "annoyed");
    public final static Mood DISTRESSED = new Mood(139f, "distressed");
    public final static Mood FRUSTRATED = new Mood(142f, "frustrated");
    public final static Mood MISERABLE = new Mood(188.7f, "miserable");
    public final static Mood SAD = new Mood(207.5f, "sad");
    public final static Mood GLOOMY = new Mood(209f, "gloomy");
    public final static Mood DEPRESSED = new Mood(211f, "depressed");
    public final static Mood BORED = new Mood(241f, "bored");
    public final static Mood DROOPY = new Mood(256.6f, "droopy");
    public final static Mood TIRED = new Mood(267.7f, "tired");
    public final static Mood SLEEPY = new Mood(271.9f, "sleepy");
    public final static Mood CALM = new Mood(316.2f, "calm");
    public final static Mood RELAXED = new Mood(318f, "relaxed");
    public final static Mood SERENE = new Mood(328.6f, "serene");
    public final static Mood GLAD = new Mood(350f, "glad");
    public final static Mood PLEASED = new Mood(353.2f, "pleased");
    /**
     * Neutral means "no mood". Strength is zero, as well as valence and arousal.
     */
    public final static Mood NEUTRAL = new Mood(0, 0, "neutral");
    // Mood categories
    public final static Mood CATEGORY_PLEASED = new Mood(0.0f, "pleased");
    public final static Mood CATEGORY_EXCITED = new Mood(45.0f, "excited");
    public final static Mood CATEGORY_AROUSED = new Mood(90.0f, "aroused");
    public final static Mood CATEGORY_DISTRESSED = new Mood(135.0f, "distressed");
    public final static Mood CATEGORY_MISERABLE = new Mood(180.0f, "miserable");
    public final static Mood CATEGORY_DEPRESSED = new Mood(225.0f, "depressed");
    public final static Mood CATEGORY_SLEEPY = new Mood(270.0f, "sleepy");
    public final static Mood CATEGORY_CONTENT = new Mood(315.0f, "content");
    public final static Mood CATEGORY_NEUTRAL = NEUTRAL;
    /**
     * Category lookups skip NEUTRAL, because its zero strength would make it match every mood
     * equally.
     */
    public final static Mood[] CATEGORIES_NO_NEUTRAL = new Mood[]{CATEGORY_DEPRESSED, CATEGORY_MISERABLE, CATEGORY_DISTRESSED, CATEGORY_AROUSED, CATEGORY_EXCITED, CATEGORY_PLEASED, CATEGORY_CONTENT, CATEGORY_SLEEPY};
    public final static Mood[] CATEGORIES = new Mood[]{CATEGORY_NEUTRAL, CATEGORY_DEPRESSED, CATEGORY_MISERABLE, CATEGORY_DISTRESSED, CATEGORY_AROUSED, CATEGORY_EXCITED, CATEGORY_PLEASED, CATEGORY_CONTENT, CATEGORY_SLEEPY};
    /**
     * Array of all labeled moods (sorted by angle).
     */
    private final static Mood[] LABELED_MOODS = new Mood[]{HAPPY, DELIGHTED, EXCITED, ASTONISHED, AROUSED, TENSE, ALARMED, ANGRY, AFRAID, ANNOYED, DISTRESSED, FRUSTRATED, MISERABLE, SAD, GLOOMY, DEPRESSED, BORED, DROOPY, TIRED, SLEEPY, CALM, RELAXED, SERENE, GLAD, PLEASED};

    private byte valence;
    private byte arousal;
    private String label;

    public Mood(final int valence, final int arousal) throws IllegalArgumentException {
        this(valence, arousal, null);
    }

    public Mood(final int valence, final int arousal, final String label) throws IllegalArgumentException {
        setValence(valence);
        setArousal(arousal);
        setLabel(label);
    }

    public Mood() {
    }

    /**
     * Constructs a mood by taking valence;arousal parameters as a string
     *
     * @param moodString valence;arousal
     */
    public Mood(final String moodString) {
        // Valence and arousal may be separated by ';', ',', '/' or '\'; a string with fewer than
        // two tokens makes nextToken throw.
        final StringTokenizer stringTokenizer = new StringTokenizer(moodString, ";,/\\");
        final String valence = stringTokenizer.nextToken();
        final String arousal = stringTokenizer.nextToken();
        setValence(Integer.parseInt(valence));
        setArousal(Integer.parseInt(arousal));
    }

    /**
     * Bypasses the range setters; sin and cos scaled by 100 stay within -100..100. Example: 0
     * degrees gives valence 100, arousal 0; 90 degrees gives valence 0, arousal 100.
     */
    private Mood(final float degrees, final String label) {
        // translate degree to strange coordinate system with 0° at 90° (since 0° in valence is 90° in arousal)
        final float alpha = (float) (-1 * (degrees - 90) * Math.PI / 180);
        valence = (byte) Math.round(100 * Math.sin(alpha));
        arousal = (byte) Math.round(100 * Math.cos(alpha));
        this.label = label;
    }

    /**
     * {@link Mood#cosineSimilarity(float)}.
     *
     * @param other other mood
     * @return cosine similarity between this mood and <i>other</i>.
     */
    public float cosineSimilarity(final Mood other) {
        if (other == null) return 0;
        // A zero-strength mood has no direction, so it counts as fully similar to anything.
        if (getStrength() == 0 || other.getStrength() == 0) return 1;
        return cosineSimilarity(other.getAngle());
    }

    /**
     * Calculates the cosine similarity between two moods.
     *
     * @param valence valence
     * @param arousal arousal
     * @return cosine similarity
     */
    public float cosineSimilarity(final int valence, final int arousal) {
        return cosineSimilarity(new Mood(valence, arousal));
    }

    /**
     * Cosine similarity, a number between -1 and 1, with 1 meaning exactly the same, 0 meaning orthogonal, -1 meaning in the opposite direction.
     *
     * @param angle angle
     * @return cosine similarity
     */
    public float cosineSimilarity(final float angle) {
        // Angles are in radians here, as returned by getAngle.
        return (float) (Math.cos(getAngle() - angle));
    }

    public float getAngle() {
        // valence is used as the y coordinate, arousal as the x coordinate
        return (float) Math.atan2(valence, arousal);
    }

    public float getStrength() {
        return (float) Math.sqrt(valence * valence + arousal * arousal);
    }

    public MoodStrength getStrengthClass() {
        return MoodStrength.getMoodStrength(this);
    }

    public int getValence() {
        return valence;
    }

    public void setValence(int valence) {
        // the range check is applied before the value is truncated to a byte
        if (valence < -100 || valence > 100)
            throw new IllegalArgumentException("Valence must be greater than -101 and less +101. " +
                    "Argument: " + valence);
        this.valence = (byte) valence;
    }

    public int getArousal() {
        return arousal;
    }

    public void setArousal(int arousal) throws IllegalArgumentException {
        // the range check is applied before the value is truncated to a byte
        if (arousal < -100 || arousal > 100)
            throw new IllegalArgumentException("Arousal must be greater than -101 and less +101. " +
                    "Argument: " + arousal);
        this.arousal = (byte) arousal;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * Returns the category this mood belongs to.
     *
     * @return category
     */
    public Mood getCategory() {
        return findClosestMood(CATEGORIES_NO_NEUTRAL);
    }

    /**
     * Returns the ordinal of the mood category.
     * <ul>
     * <li>0 - neutral</li>
     * <li>1 - depressed</li>
     * <li>2 - miserable</li>
     * <li>3 - distressed</li>
     * <li>4 - aroused</li>
     * <li>5 - excited</li>
     * <li>6 - pleased</li>
     * <li>7 - content</li>
     * <li>8 - sleepy</li>
     * </ul>
     *
     * @return category ordinal
     */
    public int getCategoryOrdinal() {
        final Mood category = getCategory();
        if (category.getStrength() == 0) return 0; // neutral
        // Maps atan2 angles from -pi..pi to 0..8 in eighths of a turn. Example: CATEGORY_DEPRESSED
        // at valence -71, arousal -71 has an angle near -3pi/4, giving 1.
        return (int) Math.round((category.getAngle() + Math.PI) / Math.PI * 4);
    }

    public Mood getClosestLabeledMood() {
        return findClosestMood(LABELED_MOODS);
    }

    private Mood findClosestMood(final Mood[] comparisons) {
        // Strength below 20 is the NEUTRAL band of MoodStrength and is answered before any
        // comparison.
        if (this.getStrength() < 20) return NEUTRAL; // one has a neutral mood
        Mood closest = null;
        // Starting at 0 means only positively similar moods qualify; if none is above 0, the
        // result is null.
        float maxSimilarity = 0f;
        for (Mood mood : comparisons) {
            final float similarity = cosineSimilarity(mood);
            if (similarity > maxSimilarity) {
                maxSimilarity = similarity;
                closest = mood;
            }
        }
        return closest;
    }

    /**
     * Returns a color with:
     * <ul>
     * <li>valence as red/green saturation</li>
     * <li>arousal as (inverted) blue component</li>
     * </ul>
     *
     * @return Color
     */
    public Color getRedGreenSaturation() {
        return getRedGreenSaturation(valence, arousal);
    }

    public static Color getRedGreenSaturation(int valence, int arousal) {

        // Maps -100..100 to 0..200/201, keeping every color component in the 0..1 range Color
        // requires.
        final float redGreenSaturation = (valence + 100) / 201f;
        return new Color(1 - redGreenSaturation, redGreenSaturation, 1 - (arousal + 100) / 201f);
    }

    @Override
    public String toJSONString() {
        // The JSON form is the same valence;arousal string the String constructor parses; the
        // label is not included.
        return "\"" + JSONObject.escape(valence + ";" + arousal) + "\"";
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Only valence and arousal are serialized; the label is lost on a round trip, and
        // readExternal does no range check.
        out.writeByte(valence);
        out.writeByte(arousal);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        valence = in.readByte();
        arousal = in.readByte();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality and hashCode cover only valence and arousal, so moods with different labels
        // compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        final Mood mood = (Mood) o;

        if (arousal != mood.arousal) return false;
        if (valence != mood.valence) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) valence;
        result = 31 * result + (int) arousal;
        return result;
    }

    @Override
    public String toString() {
        return "Mood{" +
                "valence=" + valence +
                ", arousal=" + arousal +
                ", angle=" + getAngle() +
                ", strength=" + getStrength() +
                ", label='" + label + '\'' +
                '}';
    }
}
