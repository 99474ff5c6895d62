/*
 * Detects once, when the class initializes, whether the native FFT class can be loaded, and
 * converts between FFT bin indices, frequencies and bin width for a given FFT size and sample
 * rate.
 */
package com.fenrerix.audiokern.math;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFTSupport {

	private static final Logger logger = LoggerFactory.getLogger(FFTSupport.class);
	private static boolean nativeFFTSupport = true;

    static {
        // if the following class can be loaded, we have native FFT support
        try {
            Class.forName("com.fenrerix.audiokern.math.NativeFFT");
        } catch (Throwable t) {
            // Any Throwable, including linkage errors, counts as no native support.
            nativeFFTSupport = false;
        }
        if (logger.isDebugEnabled()) logger.debug("Native FFT support: "+nativeFFTSupport);
    }

	public static boolean isNativeFFTSupport() {
		return nativeFFTSupport;
	}

	public static double indexToFrequency(int fftSize, float sampleRate, int fftIndex) {
        if (fftIndex >= fftSize) return 0.0;
        // Bins above half the size map to negative frequencies: size 8 at 8000 Hz gives index 4 →
        // 4000, index 6 → -2000.
        if (fftIndex <= fftSize/2) return (fftIndex/((double)fftSize))*sampleRate;
        else return -((fftSize-fftIndex)/((double)fftSize))*sampleRate;
	}

	public static int frequencyToIndex(int fftSize, float sampleRate, double frequency) {
        // The cast truncates toward zero, so 1500 Hz at size 8 and 8000 Hz gives 1.5, which
        // becomes bin 1.
        return (int)((frequency/sampleRate)*fftSize);
	}

	public static double bandwidth(int fftSize, float sampleRate) {
		return sampleRate/ fftSize;
	}

}
