package com.fenrerix.audiokern.math;

import com.fenrerix.audiokern.Operation;
import com.fenrerix.audiokern.ProgressListener;

/**
 * Computes a symmetric FFT of a real input dataset. Uses the trick to
 * describe a real FFT of 2N bins as a normal FFT of N bins.
 */
public class RealFFT implements Operation {

	private boolean cancelled;
	private Operation operation;
	private ProgressListener progressListener;
	/**
	 * Replaced by a new FFT at every transform, so cancel() reaches whichever one is current.
	 */
	private FFT fft = new FFT();

	/**
	 * Returns the name of this operation.
	 *
	 * @return the name of this operation.
	 */
	public String getName() {
		return "Real Fast Fourier Transformation";
	}

	/**
	 * Tries cancelling this operation.
	 */
	public synchronized void cancel() {
		cancelled = true;
		fft.cancel();
	}

	/**
	 * Can this operation be cancelled.
	 * @return true - this operation can be cancelled
	 */
	public boolean canBeCancelled() {
		return true;
	}

	/**
	 * Have we been cancelled.
	 */
	public synchronized boolean isCancelled() {
		// A cancelled linked operation marks this one as cancelled too, and the flag is never
		// cleared.
		if (operation != null && operation.isCancelled()) cancelled = true;
		return cancelled;
	}

	/**
	 * Set a progress listener.
	 *
	 * @param progressListener listener for progress events
	 */
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	/**
	 * N must be even. outreal and outimag need N/2 entries and receive the result in place.
	 */
	public void transform(int N, double[] real, double[] outreal, double[] outimag) {
		fft = new FFT();
		// N is the size of the input array
		int N2 = N / 2; // size of the output arrays
		double theta = Math.PI / N2;

		// allocate the input arrays.
		double[] input_r = new double[N2];
		double[] input_i = new double[N2];

		// "unshuffle" the data (input) into 2 arrays
		for (int i = 0; i < N2; i++) {
			input_r[i] = real[2 * i];
			input_i[i] = real[2 * i + 1];
		}

		// forward FFT on the real and imaginary parts of the decimated
		// signal.
		fft.setOperation(operation);
		fft.setProgressListener(progressListener);
		fft.transform(N2, false, input_r, input_i, outreal, outimag);

		// After cancellation the outputs hold only the raw half-length FFT, not the real spectrum.
		if (isCancelled()) return;

		double wtemp = Math.sin(0.5 * theta);
		double wpr = -2.0 * wtemp * wtemp;
		double wpi = Math.sin(theta);
		double wr = 1.0 + wpr;
		double wi = wpi;

		// Each pass writes bins i and N2 - i together, so it runs only up to N2/2. That middle bin
		// keeps the value the FFT left.
		for (int i = 1; i < N2 / 2; i++) {
			int i3 = N2 - i;
			double h1r = 0.5 * (outreal[i] + outreal[i3]);
			double h1i = 0.5 * (outimag[i] - outimag[i3]);
			double h2r = 0.5 * (outimag[i] + outimag[i3]);
			double h2i = -0.5 * (outreal[i] - outreal[i3]);
			outreal[i] = h1r + wr * h2r - wi * h2i;
			outimag[i] = h1i + wr * h2i + wi * h2r;
			outreal[i3] = h1r - wr * h2r + wi * h2i;
			outimag[i3] = -h1i + wr * h2i + wi * h2r;
			wtemp = wr;
			wr = wr * wpr - wi * wpi + wr;
			wi = wi * wpr + wtemp * wpi + wi;
		}
		// Bin 0 ends up holding the DC term in outreal[0] and the Nyquist term in outimag[0].
		double r1 = outreal[0];
		double i1 = outimag[0];
		outreal[0] = r1 + i1;
		outimag[0] = r1 - i1;
	}
}
