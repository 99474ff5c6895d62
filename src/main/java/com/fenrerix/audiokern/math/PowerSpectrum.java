package com.fenrerix.audiokern.math;

/**
 * Computes the powerspectrum using a FFT.
 * This class uses the well-known algorithm for real-input FFTs.
 */
public class PowerSpectrum {

	/**
	 * N must be even; real needs N samples and power N/2 entries. Results go into power, which is
	 * returned.
	 */
	public double[] compute(int N, double real[], double power[]) {
		// N is the size of the input array

		int N2 = N / 2; // size of the output arrays
		double theta = Math.PI / N2;

		// allocate the input/output arrays.
		double[] input_r = new double[N2];
		double[] input_i = new double[N2];
		double[] output_r = new double[N2];
		double[] output_i = new double[N2];

		// "unshuffle" the data (input) into 2 arrays
		for (int i = 0; i < N2; i++) {
			input_r[i] = real[2 * i];
			input_i[i] = real[2 * i + 1];
		}

		// forward FFT on the real and imaginary parts of the decimated
		// signal.
		FFT fft = new FFT();
		fft.transform(N2, false, input_r, input_i, output_r, output_i);

		// wr and wi start at cos(theta) and sin(theta) and move on by theta each pass without
		// calling sin or cos again. For example, N = 8 gives theta = pi/4.
		double wtemp = Math.sin(0.5 * theta);
		double wpr = -2.0 * wtemp * wtemp;
		double wpi = Math.sin(theta);
		double wr = 1.0 + wpr;
		double wi = wpi;

		for (int i = 1; i < N2 / 2; i++) {
			int i3 = N2 - i;

			double h1r = 0.5 * (output_r[i] + output_r[i3]);
			double h1i = 0.5 * (output_i[i] - output_i[i3]);
			double h2r = 0.5 * (output_i[i] + output_i[i3]);
			double h2i = -0.5 * (output_r[i] - output_r[i3]);

			double hr = h1r + wr * h2r - wi * h2i;
			double hi = h1i + wr * h2i + wi * h2r;
			power[i] = (hr * hr + hi * hi);

			hr = h1r - wr * h2r + wi * h2i;
			hi = -h1i + wr * h2i + wi * h2r;
			power[i3] = (hr * hr + hi * hi);

			wtemp = wr;
			wr = wr * wpr - wi * wpi + wr;
			wi = wi * wpr + wtemp * wpi + wi;
		}

		// Bin 0 packs the DC term (sum) and the Nyquist term (difference). The loop never writes
		// index 0 or N2/2.
		double p = output_r[0] + output_i[0];
		double q = output_r[0] - output_i[0];
		power[0] = (p * p + q * q);
		p = output_r[N2 / 2];
		q = output_i[N2 / 2];
		power[N2 / 2] = (p * p + q * q);
		return power;
	}
}
