package com.fenrerix.audiokern.key;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spiral Array model of pitches, chords and keys, used as a helper class
 * for chord and key estimation.
 * <p/>
 * Call {@link #computeVectors()} before querying any vectors.
 */
public class SpiralArray {

    private static final Logger logger = LoggerFactory.getLogger(SpiralArray.class);

    /*
      The MIDI notes corresponding to the k index in the first column.
    */
    private static final int[] midiNotations = new int[]{
            0, 7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5
    };

    /*
      The k index for each MIDI pitch class. The mapping is its own inverse,
      so the same table serves both directions.
     */
    private static final int[] kIndices = midiNotations;

    /**
     * The minimum aspect ratio.
     */
    private static final double minAspectRatio = Math.sqrt(2.0 / 15.0);

    /**
     * The maximum aspect ratio.
     */
    private static final double maxAspectRatio = Math.sqrt(2.0 / 7.0);

    /**
     * With the default radius 1, the smallest allowed aspect ratio.
     */
    private static final double defaultHeight = minAspectRatio;

    /**
     * Only setAspectRatio changes height and radius. Vectors built earlier keep the old values
     * until computeVectors runs again.
     */
    private double height = defaultHeight;
    private double radius = 1;
    private double majorChordWeight1 = 0.6025;
    private double majorChordWeight2 = 0.2930;
    private double majorChordWeight3 = 0.1145;

    private double minorChordWeight1 = 0.6011;
    private double minorChordWeight2 = 0.2121;
    private double minorChordWeight3 = 0.1868;

    /**
     * Key weights start at the major chord weights, for minor keys too.
     */
    private double majorKeyWeight1 = majorChordWeight1;
    private double majorKeyWeight2 = majorChordWeight2;
    private double majorKeyWeight3 = majorChordWeight3;

    private double minorKeyWeight1 = majorChordWeight1;
    private double minorKeyWeight2 = majorChordWeight2;
    private double minorKeyWeight3 = majorChordWeight3;

    /**
     * alpha and beta only affect minor key vectors. Both are checked to lie in [0, 1].
     */
    private double alpha = 0.75;
    private double beta = 0.75;

    private DoubleVector3D[] pitches;
    private DoubleVector3D[] majorChords;
    private DoubleVector3D[] minorChords;
    private DoubleVector3D[] majorKeys;
    private DoubleVector3D[] minorKeys;
    private DoubleVector3D[] chords;
    private DoubleVector3D[] keys;

    /**
     * Creates a new SpiralArray with default values.
     *
     * <p/>
     * Call computeVectors before using.
     */
    public SpiralArray() {
        if (logger.isDebugEnabled()) logger.debug("SpiralArray. h=" + this.height);
    }

    /**
     * Sets the aspect ratio. h/r must lie between sqrt(2/15) and sqrt(2/7).
     *
     * @param height h
     * @param radius r
     */
    public void setAspectRatio(double height, double radius) {
        // Both bounds are inclusive. A ratio exactly equal to either limit is accepted.
        double ratio;
        if ((ratio = height / radius) < minAspectRatio) {
            throw new IllegalArgumentException("h/r must not be less than sqrt(2/15), i.e. " + minAspectRatio);
        }
        if (ratio > maxAspectRatio) {
            throw new IllegalArgumentException("h/r must not be greater than sqrt(2/7), i.e. " + maxAspectRatio);
        }
        this.height = height;
        this.radius = radius;
    }

    public double getH() {
        return height;
    }

    public double getR() {
        return radius;
    }

    /**
     * Only for key analysis
     *
     * @param alpha alpha
     * @param beta  beta
     */
    public void setAlphaBeta(double alpha, double beta) {
        if (alpha < 0 || alpha > 1) throw new IllegalArgumentException("0 <= alpha <= 1 must be true");
        if (beta < 0 || beta > 1) throw new IllegalArgumentException("0 <= beta <= 1 must be true");
        this.alpha = alpha;
        this.beta = beta;
    }

    /**
     * Sets the weights used when calculating a chord vector from its constituents.
     *
     * @param majorChordWeight1 Weight of the tone
     * @param majorChordWeight2 Weight of the tone a fifth from <code>majorChordWeight1</code>
     * @param majorChordWeight3 Weight of the tone a major third from <code>majorChordWeight1</code>
     */
    public void setMajorChordWeights(double majorChordWeight1, double majorChordWeight2, double majorChordWeight3) {
        checkWeights(majorChordWeight1, majorChordWeight2, majorChordWeight3);
        this.majorChordWeight1 = majorChordWeight1;
        this.majorChordWeight2 = majorChordWeight2;
        this.majorChordWeight3 = majorChordWeight3;
    }


    /**
     * Sets the weights used when calculating a chord vector from its constituents.
     *
     * @param minorChordWeight1 Weight of the tone
     * @param minorChordWeight2 Weight of the tone a fifth from <code>minorChordWeight1</code>
     * @param minorChordWeight3 Weight of the tone a minor third from <code>minorChordWeight1</code>
     */
    public void setMinorChordWeights(double minorChordWeight1, double minorChordWeight2, double minorChordWeight3) {
        checkWeights(minorChordWeight1, minorChordWeight2, minorChordWeight3);
        this.minorChordWeight1 = minorChordWeight1;
        this.minorChordWeight2 = minorChordWeight2;
        this.minorChordWeight3 = minorChordWeight3;
    }

    /**
     * Sets the weights used when calculating a major key vector from its constituents.
     *
     * @param majorKeyWeight1 Weight of the tonic chord
     * @param majorKeyWeight2 Weight of the fifth chord
     * @param majorKeyWeight3 Weight of the chord a fifth below the tonic
     */
    public void setMajorKeyWeights(double majorKeyWeight1, double majorKeyWeight2, double majorKeyWeight3) {
        checkWeights(majorKeyWeight1, majorKeyWeight2, majorKeyWeight3);
        this.majorKeyWeight1 = majorKeyWeight1;
        this.majorKeyWeight2 = majorKeyWeight2;
        this.majorKeyWeight3 = majorKeyWeight3;
    }

    /**
     * Sets the weights used when calculating a minor key vector from its constituents.
     *
     * @param minorKeyWeight1 Weight of the tonic chord
     * @param minorKeyWeight2 Weight of the chord a fifth above the tonic
     * @param minorKeyWeight3 Weight of the chord a fifth below the tonic
     */
    public void setMinorKeyWeights(double minorKeyWeight1, double minorKeyWeight2, double minorKeyWeight3) {
        checkWeights(minorKeyWeight1, minorKeyWeight2, minorKeyWeight3);
        this.minorKeyWeight1 = minorKeyWeight1;
        this.minorKeyWeight2 = minorKeyWeight2;
        this.minorKeyWeight3 = minorKeyWeight3;
    }

    /**
     * Weights must sum to exactly 1.0 under double equality and satisfy w1 >= w2 >= w3 > 0. Values
     * that sum to 1 only after rounding are rejected.
     */
    private static void checkWeights(double w1, double w2, double w3) {
        double sum;
        if ((sum = (w1 + w2 + w3)) != 1.0) throw new IllegalArgumentException("Weight sum must be 1, but is " + sum);
        if (w3 <= 0) throw new IllegalArgumentException("W3 must be greater than 0, but is " + w3);
        if (w2 < w3) throw new IllegalArgumentException("W2 must be greater than or equal to W3(" + w3 + "), but is " + w2);
        if (w1 < w2) throw new IllegalArgumentException("W1 must be greater than or equal to W2(" + w2 + "), but is " + w1);
    }

    /**
     * A negative midiPitch gives a negative remainder and fails the array lookup, unlike
     * pitchClass.
     */
    public static int getK(int midiPitch) {
        return SpiralArray.kIndices[midiPitch % 12];
    }

    public static int getMidiNotation(int k) {
        return SpiralArray.midiNotations[k % 12];
    }

    /**
     * Picks whichever copy of the pitch, shifted by 12 * height, lies within 6 * height of
     * previous along z. This keeps a melodic line from jumping a whole cycle of fifths.
     */
    public DoubleVector3D getPitch(int k, DoubleVector3D previous) {
        DoubleVector3D pitch = this.pitches[pitchClass(k)];
        if (previous == null) return pitch;
        DoubleVector3D result;
        double diff;
        // With height 1 and previous at z = 2, a pitch at z = 10 differs by 8 > 6, so it is
        // lowered to z = -2.
        if ((diff = pitch.getZ() - previous.getZ()) > 6.0 * this.height) {
            result = decOctave(pitch);
        } else if (diff < -6.0 * this.height) {
            result = incOctave(pitch);
        } else {
            result = pitch;
        }
        return result;
    }

    /**
     * Twelve fifths make one full turn plus 12 * height of rise. That is the step between
     * octave-equivalent copies.
     */
    public DoubleVector3D incOctave(DoubleVector3D pitch) {
        return new DoubleVector3D(pitch.getX(), pitch.getY(), pitch.getZ() + 12.0 * this.height);
    }

    public DoubleVector3D decOctave(DoubleVector3D pitch) {
        return new DoubleVector3D(pitch.getX(), pitch.getY(), pitch.getZ() - 12.0 * this.height);
    }

    /**
     * Valid only after computeVectors; before that the arrays are null.
     */
    public DoubleVector3D getPitch(int k) {
        return this.pitches[pitchClass(k)];
    }

    public DoubleVector3D getMajorChord(int k) {
        return this.majorChords[pitchClass(k)];
    }

    public DoubleVector3D getMinorChord(int k) {
        return this.minorChords[pitchClass(k)];
    }

    /**
     * Returns the chord vector for the given k index. 0-23 where 0-11 are
     * major and 12-23 are minor.
     *
     * @param k k index
     * @return vector for that chord
     */
    public DoubleVector3D getChord(int k) {
        // Indices wrap modulo 24, so -1 selects the last minor chord, 23.
        int pitchClass = k % 24;
        if (pitchClass < 0) pitchClass += 24;
        return this.chords[pitchClass];
    }

    public DoubleVector3D getMajorKey(int k) {
        return this.majorKeys[pitchClass(k)];
    }

    public DoubleVector3D getMinorKey(int k) {
        return this.minorKeys[pitchClass(k)];
    }

    /**
     * Computes the vectors for all pitches, chords and keys.
     */
    public void computeVectors() {
        // The order matters: chords read pitches, and keys read majorChords and minorChords. All
        // are built here.
        this.pitches = new DoubleVector3D[kIndices.length];
        // pitch vectors
        double angle;
        for (int i = 0; i < kIndices.length; i++) {
            // A quarter turn per fifth puts k and k + 4 (a major third apart) in the same x/y
            // column. Only z differs, by 4 * height.
            angle = i * Math.PI / 2;
            this.pitches[i] = new DoubleVector3D(
                    this.radius * Math.sin(angle),
                    this.radius * Math.cos(angle),
                    i * this.height
            );
        }
        this.chords = new DoubleVector3D[kIndices.length * 2];
        // major chord vectors
        this.majorChords = new DoubleVector3D[kIndices.length];
        for (int i = 0; i < kIndices.length; i++) {
            // Root at i, fifth at i + 1, major third at i + 4.
            this.majorChords[i] =
                    getPitch(i).scale(this.majorChordWeight1).
                            add(getPitch(i + 1).scale(this.majorChordWeight2)).
                            add(getPitch(i + 4).scale(this.majorChordWeight3));
            this.chords[i] = this.majorChords[i];
        }
        this.minorChords = new DoubleVector3D[kIndices.length];
        // minor chord vectors
        for (int i = 0; i < kIndices.length; i++) {
            // Root at i, fifth at i + 1, minor third at i - 3. pitchClass wraps -3 to 9, but pitch
            // 9 sits at z = 9h, not at -3h.
            this.minorChords[i] =
                    getPitch(i).scale(this.minorChordWeight1).
                            add(getPitch(i + 1).scale(this.minorChordWeight2)).
                            add(getPitch(i - 3).scale(this.minorChordWeight3));
            this.chords[i + kIndices.length] = this.minorChords[i];
        }
        this.keys = new DoubleVector3D[kIndices.length * 2];
        // major key vectors
        this.majorKeys = new DoubleVector3D[kIndices.length];
        for (int i = 0; i < kIndices.length; i++) {
            // Tonic, dominant (i + 1) and subdominant (i - 1) major chords. Wraparound at i = 0
            // and i = 11 takes the vector from the far end of the spiral.
            this.majorKeys[i] =
                    getMajorChord(i).scale(this.majorKeyWeight1).
                            add(getMajorChord(i + 1).scale(this.majorKeyWeight2)).
                            add(getMajorChord(i - 1).scale(this.majorKeyWeight3));
            this.keys[i] = this.majorKeys[i];
        }
        // minor key vectors
        this.minorKeys = new DoubleVector3D[kIndices.length];
        for (int i = 0; i < kIndices.length; i++) {
            // Dominant blends major and minor V by alpha. Subdominant blends minor and major IV by
            // beta. With alpha = 0.75, the major V supplies 75 %.
            this.minorKeys[i] =
                    getMinorChord(i).scale(this.minorKeyWeight1).
                            add(
                                    getMajorChord(i + 1).scale(this.alpha).
                                            add(getMinorChord(i + 1).scale(1 - this.alpha)).
                                            scale(this.minorKeyWeight2)
                            ).
                            add(
                                    getMinorChord(i - 1).scale(this.beta).
                                            add(getMajorChord(i - 1).scale(1 - this.beta)).
                                            scale(this.minorKeyWeight3)
                            );
            this.keys[i + kIndices.length] = this.minorKeys[i];
        }
    }

    /**
     * Finds the distances of a given vector to all pitches.
     * Return and array of distances, ordered by distance.
     *
     * @param vector key/chord/tone cloud centroid
     * @return distances table
     */
    public KDistance[] getNearestPitches(DoubleVector3D vector) {
        // Distances are measured after folding the vector into the first 12 * height band. Results
        // follow computeDistances' order.
        return computeDistances(normalizeOctave(vector), this.pitches);
    }

    /**
     * Finds the distances of a given vector to all chords.
     * Return and array of distances, ordered by distance.
     *
     * @param vector key/chord/tone cloud centroid
     * @return distances table
     */
    public KDistance[] getNearestChords(DoubleVector3D vector) {
        return computeDistances(normalizeOctave(vector), this.chords);
    }

    /**
     * Finds the distances of a given vector to all major/minor keys.
     * Return and array of distances, ordered by distance.
     *
     * @param vector key/chord/tone cloud centroid
     * @return distances table
     */
    public KDistance[] getNearestKeys(DoubleVector3D vector) {
        return computeDistances(normalizeOctave(vector), this.keys);
    }

    /**
     * Shifts z by whole multiples of 12 * height until 0 <= z <= 12 * height. With height 1, z =
     * 30 becomes 6 and z = -5 becomes 7.
     */
    private DoubleVector3D normalizeOctave(DoubleVector3D vector) {
        double octaveHeight = 12.0 * this.height;
        DoubleVector3D current = vector;
        while (current.getZ() > octaveHeight) {
            // go one octave down
            current = new DoubleVector3D(current.getX(), current.getY(), current.getZ() - octaveHeight);
        }
        while (current.getZ() < 0) {
            current = new DoubleVector3D(current.getX(), current.getY(), current.getZ() + octaveHeight);
        }
        return current;
    }

    /**
     * Each entry's index is the array position, so chord and key results use 0-11 for major and
     * 12-23 for minor.
     */
    private static KDistance[] computeDistances(DoubleVector3D vector, DoubleVector3D[] list) {
        KDistance[] distances = new KDistance[list.length];
        for (int i = 0; i < list.length; i++) {
            distances[i] = new KDistance(i, list[i].distance(vector));
        }
        Arrays.sort(distances);
        return distances;
    }

    /**
     * Returns the pitch for the k index of a major pitch.
     *
     * @param k pitch k index
     * @return pitch class
     */
    public static Tone kToTone(int k) {
        // Only k mod 12 is used, so k and k + 12 give the same tone.
        return Tone.toTone(getMidiNotation(k));
    }

    /**
     * Returns the major or minor key for the k index of a major pitch.
     *
     * @param k pitch k index
     * @return key
     */
    public static Key kToKey(int k) {
        // k below 12 selects the major key, 12 to 23 the minor key, both on the same tonic.
        final Tone tone = kToTone(k);
        if (k < 12) {
            return tone.getMajorKey();
        } else {
            return tone.getMinorKey();
        }
    }

    /**
     * Unlike getK, this wraps negatives: -1 becomes 11.
     */
    private static int pitchClass(int k) {
        int pitchClass = k % kIndices.length;
        if (pitchClass < 0) pitchClass += kIndices.length;
        return pitchClass;
    }

    /**
     * Enharmonically translates a position to a suitable position whose height
     * is no more than 3 * h. Positions 4 * h apart share x and y, so z moves in
     * steps of 4 * h.
     *
     * @param position original position
     * @return new position
     */
    public DoubleVector3D translateEnharmonically(DoubleVector3D position) {
        // Lowers z in steps of 4 * height until it is at most 3 * height. z at or below that is
        // returned unchanged, including negative z.
        double currentZ = position.getZ();
        while (currentZ > 3 * this.height) {
            currentZ -= 4 * this.height;
            if (logger.isDebugEnabled())
                logger.debug("h = " + this.height + ". Enharmonic translation necessary from " + position);
        }
        return new DoubleVector3D(position.getX(), position.getY(), currentZ);
    }

    /**
     * Holds a combination of a pitch k index and a distance.
     */
    public static class KDistance implements Comparable<KDistance> {

        private int index;
        private double distance;

        public KDistance(int index, double distance) {
            this.index = index;
            this.distance = distance;
        }

        public int getK() {
            return this.index;
        }

        public double getDistance() {
            return distance;
        }

        @Override
        public int compareTo(final KDistance that) {
            return (int) ((this.distance - that.distance) * 10000);
        }

        @Override
		public boolean equals(Object o) {
            if (this == o) return true;
            // Classes must match exactly, so subclasses never compare equal.
            if (o == null || getClass() != o.getClass()) return false;

            KDistance that = (KDistance) o;

            if (Double.compare(that.distance, distance) != 0) return false;
            if (this.index != that.index) return false;

            return true;
        }

        @Override
		public int hashCode() {
            int result;
            long temp;
            result = this.index;
            // Both +0.0 and -0.0 pass through the != test as equal to +0.0 and hash as 0.
            temp = distance != +0.0d ? Double.doubleToLongBits(distance) : 0L;
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "KDistance[" + this.index + "(" + kToTone(this.index) + "):" + this.distance + "]";
        }
    }
}
