/*
 * Fast Fourier transform of real samples. pointsPower2 picks the power-of-two point count for a
 * sample count, interpolate resamples the samples linearly to that count over the same time span,
 * fft transforms them (radix 2), and magnitude turns the bins into a one-sided RMS spectrum: bin k
 * is frequency k / (time span), and a sine of amplitude A gives A/sqrt(2) in its bin.
 */
package dk.talrozo.util;

public class FFT {

	/**
	 * The smallest power of two that holds n points, at least 2: 1000 gives 1024, 1024 gives 1024.
	 */
	public static int pointsPower2(int n) {
		int p = 2;
		while (p < n && p < (1 << 30))
			p <<= 1;
		return p;
	}

	/**
	 * Resamples data to n points by linear interpolation. Point j lies at j/n of the span, the same
	 * spacing as the input's i/length, so the sample interval scales and the span stays. A count
	 * equal to the input length returns a copy.
	 */
	public static double[] interpolate(int n, double[] data) {
		double[] r = new double[n];
		if (data.length == 0) return r;
		for (int j = 0; j < n; j++) {
			double x = (double)j * data.length / n;
			int i = (int)Math.floor(x);
			double f = x - i;
			if (i >= data.length - 1)
				r[j] = data[data.length - 1];
			else
				r[j] = data[i] * (1.0 - f) + data[i + 1] * f;
		}
		return r;
	}

	/**
	 * Discrete Fourier transform, X[k] = sum x[t]·e^(-2πikt/N), for a power-of-two length;
	 * another length throws IllegalArgumentException.
	 */
	public static Complex[] fft(double[] data) {
		int n = data.length;
		if (n == 0 || (n & (n - 1)) != 0)
			throw new IllegalArgumentException("FFT needs a power of 2 points, not " + n);
		double[] re = new double[n];
		double[] im = new double[n];
		// Bit-reversed order, then butterflies of growing size.
		int bits = Integer.numberOfTrailingZeros(n);
		for (int i = 0; i < n; i++) {
			int j = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
			re[j] = data[i];
		}
		for (int size = 2; size <= n; size <<= 1) {
			int half = size / 2;
			double a = -2.0 * Math.PI / size;
			for (int k = 0; k < half; k++) {
				double wr = Math.cos(a * k);
				double wi = Math.sin(a * k);
				for (int s = k; s < n; s += size) {
					int t = s + half;
					double tr = wr * re[t] - wi * im[t];
					double ti = wr * im[t] + wi * re[t];
					re[t] = re[s] - tr;
					im[t] = im[s] - ti;
					re[s] += tr;
					im[s] += ti;
				}
			}
		}
		Complex[] r = new Complex[n];
		for (int i = 0; i < n; i++)
			r[i] = new Complex(re[i], im[i]);
		return r;
	}

	/**
	 * One-sided RMS amplitudes of the first half of the bins: |X[0]|/N for DC (the mean) and
	 * |X[k]|·√2/N for the others.
	 */
	public static double[] magnitude(Complex[] fft) {
		int n = fft.length;
		double[] r = new double[Math.max(n / 2, 1)];
		for (int k = 0; k < r.length && k < n; k++)
			r[k] = fft[k].abs() / n * (k == 0 ? 1.0 : Math.sqrt(2.0));
		return r;
	}
}
