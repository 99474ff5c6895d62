package com.fenrerix.audiokern.bpm;

/**
 * Wrapper for the native phase fit.
 */
public class NativePhasefit {

	static {
		// Loaded once when the class is initialized; a missing library fails the first use of this
		// class.
		System.loadLibrary("NativeFFT");
	}

    /**
     * Calls the native phase fit.
     *
     * @param increments the input values
     * @param bpm        the second argument passed to the native code
     * @return the result of the native code
     */
    public static native int phasefit(int[] increments, int bpm);

	public static void main(String[] args) {
		// Sample call with nine increments and a bpm argument of 2.
		NativePhasefit.phasefit(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, 2);
	}
}
