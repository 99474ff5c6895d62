package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.math.Logarithm;

import java.io.Serializable;

/**
 * Equally divided 12 tone scale.
 */
public enum Tone implements Serializable {
   /**
    * Each factor is this tone's ratio to A in equal temperament, 2^(k/12) for ordinal k.
    * Declaration order is the semitone order above A, and toTone, positiveDistance and Triad index
    * values() by it.
    */
   A(1.0, "A"), // A
   B_FLAT(Math.pow(2, 1d / 12d), "B♭", "A#"), // B♭
   B(Math.pow(2, 2d / 12d), "B", "C♭"), // B
   C(Math.pow(8, 1d / 12d), "C", "B#"), // C
   D_FLAT(Math.pow(2, 4d / 12d), "D♭", "C#"), // D♭
   D(Math.pow(32, 1d / 12d), "D"), // D
   E_FLAT(Math.sqrt(2), "E♭", "D#"), // E♭
   E(Math.pow(128, 1d / 12d), "E", "F♭"), // E
   F(Math.pow(4, 1d / 3d), "F", "E#"), // F/E#
   F_SHARP(Math.pow(8, 1d / 4d), "F#", "G♭"), // F#/G♭
   G(Math.pow(32, 1d / 6d), "G"), // G
   A_FLAT(Math.pow(2048, 1d / 12d), "A♭", "G#"); // A♭/G#

   /**
    * Enharmonic aliases return the same constant, so a B_SHARP compares equal to C and reports C's
    * name.
    */
   public static final Tone B_SHARP = C;
   public static final Tone E_SHARP = F;
   public static final Tone G_SHARP = A_FLAT;
   public static final Tone A_SHARP = B_FLAT;
   public static final Tone C_FLAT = B;
   public static final Tone C_SHARP = D_FLAT;
   public static final Tone D_SHARP = E_FLAT;
   public static final Tone F_FLAT = E;
   public static final Tone G_FLAT = F_SHARP;

   private double factor;
   private String name;
   private String rarerName;

   Tone(double factor, String name, String rarerName) {
      this.factor = factor;
      this.name = name;
      this.rarerName = rarerName;
   }

   Tone(double factor, String name) {
      this(factor, name, null);
   }

   /**
    * Scales a reference A frequency by this tone's ratio; frequency(440) for E gives about 659.26
    * Hz, within the same octave.
    */
   public final double frequency(double f) {
      return f * this.factor;
   }

   /**
    * This method converts the given frequency to a MIDI pitch with a fractional part.
    *
    * @param freq frequency in Hz
    * @return MIDI pitch with fractional part
    */
   public static float toMIDI(double freq) {
      // A4 = 440 Hz is MIDI 69, and each semitone adds 1; 880 Hz gives 81.
      return (float) (69 + 12 * Logarithm.log2(freq / 440D));
   }

   public static float toFrequency(float note) {
      return (float) (440 * Math.pow(2, (note - 69d) / 12d));
   }

   /**
    * Signed distance in semitones, positive when f1 is above f2; 880 against 440 gives 12.
    */
   public static double distance(double f1, double f2) {
      return 12 * Logarithm.log2(f1 / f2);
   }

   /**
    * Result is always 0..11, counting upward from this tone; from G (10) to A (0) gives -10 + 12 =
    * 2.
    */
   public final int positiveDistance(Tone other) {
      int distance = other.ordinal() - this.ordinal();
      if (distance < 0) distance += 12;
      return distance;
   }

   /**
    * Converts the given midi pitch to a tone.
    *
    * @param midi midi pitch
    * @return pitch
    */
   public static Tone toTone(int midi) {
      return toTone(toFrequency(midi));
   }

   /**
    * Converts the given frequency to a tone.
    *
    * @param f frequency
    * @return pitch
    */
   public static Tone toTone(double f) {
      final double dist = distance(f, 440D);
      // The remainder keeps the sign of dist, so frequencies below A come out negative; adding 12
      // moves them into range.
      int dst = (int) Math.round(dist % 12D);
      if (dst < 0) dst += 12;
      // Rounding 11.6 gives 12, which this folds back to 0 (A).
      dst %= 12;
      return Tone.values()[dst];
   }

   /**
    * Gives a rough estimate for the deviation from standard tuning in E-flat - E.
    * So this doesn't mean the deviation from E-flat or E. It's important to note
    * that this is just a very coarse heuristic.<br/>
    * <br/>
    * Also note that the rounding errors due to float precision can be terrible.
    *
    * @param frequency frequency in Hz
    * @return deviation in cents
    */
   public static float deviationFromStandardTuningInCents(final double frequency) {
      return deviationFromStandardTuningInSemitoneFractions(frequency, 100);
   }

   /**
    * Gives a rough estimate for the deviation from standard tuning in E-flat - E.
    * So this doesn't mean the deviation from E-flat or E. It's important
    * to note that this is just a very coarse heuristic.<br/>
    * <br/>
    * Also note that the rounding errors due to float precision can be terrible.
    *
    * @param frequency frequency in Hz
    * @param n         number of semitone divisions
    * @return deviation in units depending on <code>n</code>
    */
   public static float deviationFromStandardTuningInSemitoneFractions(final double frequency, final int n) {
      // Distance from A440 in 1/n semitone units; the remainder is then folded into (-n/2, n/2].
      final double dist = (double) n * 12D * Logarithm.log2(frequency / 440D);
      float deviation = (float) (dist % n);
      if (deviation > n / 2D) {
         deviation -= n;
      } else if (deviation <= n / -2D) {
         deviation += n;
      }
      return deviation;
   }

   /**
    * A frequency is thought to be a pitch is it is close enough to the
    * corresponding tone of standard tuning.
    *
    * @param frequency frequency
    * @return true, if <code>frequency</code> is a note, false otherwise
    */
   public static boolean isTone(double frequency) {
      // 2% threshold
      Tone tone = toTone(frequency);
      // The tone in the octave just above 440 Hz, moved to the octave nearest the frequency.
      double f = tone.frequency(440);
      f *= Math.pow(2, Math.round(Logarithm.log2(frequency / f)));
      return Math.abs(f - frequency) < f * 0.02;
   }

   /**
    * Returns the major key with the same tonic tone as this one.
    */
   public final Key getMajorKey() {
      // Returns null if no major key starts on this tone.
      for (MajorKey key : MajorKey.values()) {
         if (key.getTones()[0] == this) return key;
      }
      return null;
   }

   /**
    * Returns the minor key with the same tonic tone as this one.
    */
   public final Key getMinorKey() {
      for (MinorKey key : MinorKey.values()) {
         if (key.getTones()[0] == this) return key;
      }
      return null;
   }

   public final String getName() {
      return name;
   }

   public final String getAlternativeName() {
      return rarerName;
   }

   public final String toString() {
      if (rarerName != null) return name + "/" + rarerName;
      else return name;
   }
}
