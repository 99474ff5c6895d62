package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.math.Floats;

import java.util.Arrays;

/**
 * Class Triad represents a major, minor, augmented or diminished triad.
 *
 */
public class Triad implements Chord {
   /**
    * Four triads per tone, ordered major, minor, augmented, diminished, so a triad's index is
    * ordinal * 4 + type offset.
    */
   private static final Triad[] triads = new Triad[12 * 4];

   static {
      int index = 0;
      for (final Tone tone : Tone.values()) {
         // major
         triads[index] = new Triad(tone, Type.MAJOR_TRIAD);
         // minor
         triads[index+1] = new Triad(tone, Type.MINOR_TRIAD);
         // augmented
         triads[index+2] = new Triad(tone, Type.AUGMENTED_TRIAD);
         // dim
         triads[index+3] = new Triad(tone, Type.DIMINISHED_TRIAD);
         index += 4;
      }
   }

   /**
    * The tones of this triad in the order they were given.
    */
   private final Tone[] tones = new Tone[3];
   private Tone[] sortedTones;
   private Type type;
   private Tone root;

   public Triad(Tone root, Type type) {
      tones[0] = root;
      // The modulo wraps intervals past A_FLAT back to the start of the 12-tone cycle.
      tones[1] = Tone.values()[(root.ordinal() + type.getDegrees()[0]) % 12];
      tones[2] = Tone.values()[(root.ordinal() + type.getDegrees()[1]) % 12];
      this.type = type;
      this.root = root;
      sortTones();
   }

   /**
    * Copies only the first three entries; fewer than three throws. Root falls back to the first
    * given tone when the type is unrecognized.
    */
   public Triad(Tone[] tones) {
      System.arraycopy(tones, 0, this.tones, 0, 3);
      sortTones();
      // sortTones must run first, because type detection and equality both depend on sortedTones.
      this.type = Type.getType(this);
      this.root = type != null ? type.getRoot(this) : tones[0];
   }

   public Triad(Tone root, Tone tone1, Tone tone2) {
      tones[0] = root;
      tones[1] = tone1;
      tones[2] = tone2;
      sortTones();
      this.type = Type.getType(this);
      this.root = type != null ? type.getRoot(this) : root;
   }

   public static Triad[] values() {
      return triads;
   }

   private void sortTones() {
      this.sortedTones = tones.clone();
      Arrays.sort(this.sortedTones);
   }

   @Override
   public Tone[] getTones() {
      // Returns the internal array, so changes made by callers alter this triad without updating
      // sortedTones.
      return tones;
   }

   @Override
   public Tone getRoot() {
      return root;
   }

   @Override
   public Type getType() {
      return this.type;
   }

   @Override
   public float getCorrelation(final float[] chromaprint, Tone referenceTone) {
      // Tone sets that match no triad type have no correlation.
      if (this.type == null) return Float.NaN;
      return this.type.correlation(Floats.rotate(chromaprint, getRoot().positiveDistance(referenceTone)));
   }

   /**
    * Tries to correlate all triads with the chromaprint and returns the one with the maximum correlation.
    * <p/>
    * PERFORMANCE Tip: If the performance of this method is too slow for your purposes, use the
    * correlation method and only test for the {@link Triad.Type#MAJOR_TRIAD}
    * and the {@link Triad.Type#MINOR_TRIAD}, since
    * this method tries every possible tone as the major and minor tone.
    * <p/>
    * The chromaprint must have the note for {@link com.fenrerix.audiokern.key.Tone#A A} in slot for index 0.
    * <p/>
    *
    * @param chromaprint 12-dimensional chroma vector
    * @param referenceTone reference tone against which the correaltion is calculated (usually {@link Tone#A})
    * @return maximal correlating {@link Triad}
    * @see Type#correlation(float[])
    */
   public static Triad getCorrelatingChord(float[] chromaprint, Tone referenceTone) {
      float correlation;
      // Starting at 0 means null is returned when no triad correlates positively, for example with
      // an all-zero chromaprint.
      float maxCorrelation = 0;
      Triad maxTriad = null;
      for (Triad triad : triads) {
         correlation = triad.getCorrelation(chromaprint, referenceTone);
         if (correlation > maxCorrelation) {
            maxCorrelation = correlation;
            maxTriad = triad;
         }
      }
      return maxTriad;
   }

   /**
    * Counts a tone once for every occurrence among the first length entries, so duplicates can
    * reach 3 with fewer distinct tones.
    */
   public boolean canBeFormedFrom(Tone[] tones, int length) {
      if (tones == null || tones.length < 3) return false;
      int matches = 0;
      for (Tone e : this.tones) {
         for (int i = 0; i < length; i++) {
            if (tones[i].equals(e)) matches++;
         }
      }
      return matches == 3;
   }

   public boolean contains(Tone tone) {
      return tones[0].equals(tone) || tones[1].equals(tone) || tones[2].equals(tone);
   }

   /**
    * Compares the tones of two triads regardless of their order.
    *
    * @param o an object
    * @return true, if the corresponding triads are the same
    */
   public boolean equals(Object o) {
      // Equality ignores order and type, so two spellings with the same tones are equal.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Triad triad = (Triad) o;

      if (!Arrays.equals(this.sortedTones, triad.sortedTones)) return false;

      return true;
   }

   /**
    * @return hashcode
    */
   public int hashCode() {
      return sortedTones != null ? Arrays.hashCode(sortedTones) : 0;
   }

   /**
    * @return string representation
    */
   public String toString() {
      return "Triad[" + tones[0] + "," + tones[1] + "," + tones[2] + ']';
   }
}
