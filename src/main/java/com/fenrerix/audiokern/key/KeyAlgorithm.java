package com.fenrerix.audiokern.key;

import com.fenrerix.audiokern.AudioAnalyzer;

/**
 * KeyAlgorithm.
 * <p/>
 * Abstract superclass for key recognition algorithms.
 *
 */
public abstract class KeyAlgorithm extends AudioAnalyzer {

    /**
     * Combines the bytes of one channel sample in the given byte order.
     */
    protected static long sumBytes(final byte[] bytes, final int offset, final int length, final boolean bigEndian) {
        long sum = 0;
        for (int k = 0; k < length; k++) {
            // k counts from the most significant byte, which alone carries the sign.
            final byte b = bytes[offset + (bigEndian ? k : length - k - 1)];
            sum += (long) ((k == 0 ? b : b & 0xFF) << 8 * (length - k - 1));
        }
        return sum;
    }
}
