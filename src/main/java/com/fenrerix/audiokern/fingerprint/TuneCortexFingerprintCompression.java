/*
 * Packs fingerprint values into run-length bytes and unpacks them again. compress(int[]) treats
 * each of the 32 bit positions as its own sequence over all values and writes the runs for bit 0
 * first, then bit 1, up to bit 31; uncompress reverses that layout. The two-argument compress
 * drops trailing values until the output fits a byte budget.
 */
package com.fenrerix.audiokern.fingerprint;

import java.util.Arrays;
import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run-length compression of fingerprints. Each of the 32 bits of the
 * fingerprint values is encoded as a sequence of signed run lengths.
 */
public final class TuneCortexFingerprintCompression {

  private static final Logger logger = LoggerFactory.getLogger(TuneCortexFingerprintCompression.class);

  private TuneCortexFingerprintCompression() { super(); }

  /**
   * Each attempt re-encodes a prefix of the values. If the result is too long, the prefix shrinks
   * in proportion: 2000 values that give 1500 bytes with target 1016 are retried as 2000*1016/1500
   * = 1354 values.
   */
  public static byte[] compress(final int[] fPrint, final int targetLength) {
    int length = fPrint.length;
    while (length > 0) {
      int[] actFPrint = new int[length];
      System.arraycopy(fPrint, 0, actFPrint, 0, actFPrint.length);
      byte[] actCompressed = compress(actFPrint);
      if (actCompressed.length <= targetLength) {
        return actCompressed;
      } else {
        // Simplifies to length*targetLength divided by the compressed length, using integer
        // division.
        int newLength = length - (length-((length) * targetLength) / actCompressed.length);
        if (newLength < length)
          length = newLength;
        else
          length--;  // make sure the length shrinks
      }
    }

    // Reached only when no prefix, down to a single value, fits; the values are logged in binary
    // before the exception.
    StringBuilder output = new StringBuilder();
    output.append("FingerPrint:\n");
    for (int band : fPrint) {
      output.append("\n");
      output.append(Integer.toBinaryString(band));
    }
    logger.error("Failed to shorten fingerprint of length=" + fPrint.length + " to targetLength=" + targetLength + ". " + output.toString());
    throw new IllegalArgumentException("Failed to shorten fingerprint[" + fPrint.length + "] to target length " + targetLength);
  }

  /**
   * Encodes each bit band as runs: positive values count set bits,
   * negative values count cleared bits, each run at most {@link Byte#MAX_VALUE} long.
   */
  public static byte[] compress(int[] intBands) {
    int maxRunLength = Byte.MAX_VALUE;
    int bands = 32;
    // One row per bit. A row needs at most one run per value, because the first value fills the
    // starting slot and each later value adds at most one run.
    byte[][] runs = new byte[bands][intBands.length];
    int[] runCounts = new int[bands];
    Arrays.fill(runCounts, 1);

    /* start with int == 0. does not make any difference. */
    for (int value : intBands) {
      for (int bitIdx = 0; bitIdx < bands; bitIdx++) {
        int mask = 1 << bitIdx;
        // -1 for a cleared bit and +1 for a set bit, so the sign of a run gives the bit and its
        // magnitude gives the count.
        int diff = (value & mask) == 0 ? -1 : 1;
        short lastRunDiff = runs[bitIdx][runCounts[bitIdx]-1];
        // Extends the current run when the sign matches or the run is still empty. At 127 a new
        // run of the same sign starts, so a run always fits in a byte. For bit values 1, 1, 0 the
        // row becomes 2, -1.
        if ((lastRunDiff * diff > 0 || lastRunDiff == 0) && Math.abs(lastRunDiff) < maxRunLength) {
          runs[bitIdx][runCounts[bitIdx]-1] += diff;
        } else {
          runs[bitIdx][runCounts[bitIdx]++] = (byte) diff;
        }
      }
    }

    int fLength = 0;
    for (int runCount : runCounts)
      fLength += runCount;
    byte[] compressed = new byte[fLength];
    int writingPoint = 0;
    for (int bitIdx = 0; bitIdx < runs.length; bitIdx++) {
      System.arraycopy(runs[bitIdx], 0, compressed, writingPoint, runCounts[bitIdx]);
      writingPoint += runCounts[bitIdx];
    }
    return compressed;
  }

  /**
   * Takes the run bytes as compress(int[]) returns them, without the header that buildFingerprint
   * adds.
   */
  public static int[] uncompress(byte[] runs) {
    BitString decomp = new BitString();
    for (byte run : runs) {
      boolean set = run > 0;
      int start = decomp.getLength();
      decomp.setRange(start, start+Math.abs(run), set);
    }
    // Every bit row must expand to the same count, one bit per value.
    assert decomp.getLength() % 32 == 0;
    int[] intFPrint = new int[decomp.getLength() / 32];
    for (int i = 0; i < intFPrint.length; i++) {
      int actInt = 0;
      // Band-major layout: with 2 values, bit 3 of value 1 sits at index 1 + 3*2 = 7.
      for (int bitIdx = 0; bitIdx < 32; bitIdx++)
        actInt = actInt | (decomp.isSet(i+bitIdx*intFPrint.length) ? 1 << bitIdx : 0);
      intFPrint[i] = actInt;
    }
    return intFPrint;
  }

  private static class BitString implements Cloneable {
    private BitSet bits = new BitSet();
    /**
     * Tracked separately because trailing cleared runs set no bits in the BitSet but still count
     * toward the length.
     */
    private int length;

    public final int getLength() {
      return length;
    }

    public final boolean isSet(final int index) {
      return bits.get(index);
    }

    public final void setRange(int fromIndex, int toIndex, boolean set) {
      this.bits.set(fromIndex, toIndex, set);
      this.length = Math.max(length, toIndex);
    }

    public String toString() {
      StringBuilder result = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
        result.append(bits.get(i) ? '1' : '0');
      }
      return result.toString();
    }

    public Object clone() {
      BitString clone = new BitString();
      clone.bits = (BitSet) this.bits.clone();
      clone.length = this.length;
      return clone;
    }

  }

}
