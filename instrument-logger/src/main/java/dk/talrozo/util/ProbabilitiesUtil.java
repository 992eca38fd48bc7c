/*
 * Factorials and the normal distribution for the script's probability functions: fac, the
 * density pdf and the cumulative cdf for a given mean and sigma, and inverseCDF, the standard
 * normal value below which a given area lies.
 */
package dk.talrozo.util;

public class ProbabilitiesUtil {

	/**
	 * n! as a double, exact up to 22! and finite up to 170!; 0! is 1 and a negative n gives NaN.
	 */
	public static double fac(int n) {
		if (n < 0) return Double.NaN;
		double f = 1.0;
		for (int i = 2; i <= n; i++) f *= i;
		return f;
	}

	/**
	 * Normal density at x.
	 */
	public static double pdf(double x, double mean, double sigma) {
		double z = (x - mean) / sigma;
		return Math.exp(-0.5 * z * z) / (sigma * Math.sqrt(2.0 * Math.PI));
	}

	/**
	 * Area of the normal distribution at or below x, 0.5·erfc(-z/√2).
	 */
	public static double cdf(double x, double mean, double sigma) {
		double z = (x - mean) / sigma;
		return 0.5 * erfc(-z / Math.sqrt(2.0));
	}

	/**
	 * Complementary error function to about 1e-15: a Taylor series of erf for |x| below 2.5 and
	 * a continued fraction (Lentz) for larger |x|.
	 */
	private static double erfc(double x) {
		if (Double.isNaN(x)) return Double.NaN;
		double ax = Math.abs(x);
		double r;
		if (ax < 2.5) {
			// erf(x) = 2/√π · Σ (-1)^n x^(2n+1) / (n! (2n+1))
			double term = ax, sum = ax, x2 = ax * ax;
			for (int n = 1; n < 200 && Math.abs(term) > 1e-17 * Math.abs(sum); n++) {
				term *= -x2 / n;
				sum += term / (2 * n + 1);
			}
			r = 1.0 - 2.0 / Math.sqrt(Math.PI) * sum;
		} else {
			// erfc(x) = exp(-x²)/√π · 1/(x + (1/2)/(x + 1/(x + (3/2)/(x + ...))))
			double tiny = 1e-300;
			double f = ax, c = ax, d = 0.0;
			for (int n = 1; n < 500; n++) {
				double an = n / 2.0;
				d = ax + an * d;
				if (d == 0.0) d = tiny;
				c = ax + an / c;
				if (c == 0.0) c = tiny;
				d = 1.0 / d;
				double delta = c * d;
				f *= delta;
				if (Math.abs(delta - 1.0) < 1e-16) break;
			}
			r = Math.exp(-ax * ax) / Math.sqrt(Math.PI) / f;
		}
		return x < 0 ? 2.0 - r : r;
	}

	/**
	 * The standard normal z with cdf(z, 0, 1) = p: Acklam's rational approximation refined by one
	 * Halley step against cdf. p of 0 or 1 gives -∞ or +∞, p outside 0..1 gives NaN.
	 */
	public static double inverseCDF(double p) {
		if (Double.isNaN(p) || p < 0.0 || p > 1.0) return Double.NaN;
		if (p == 0.0) return Double.NEGATIVE_INFINITY;
		if (p == 1.0) return Double.POSITIVE_INFINITY;
		final double[] a = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02, 1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
		final double[] b = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02, 6.680131188771972e+01, -1.328068155288572e+01 };
		final double[] c = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00, -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
		final double[] d = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00, 3.754408661907416e+00 };
		final double low = 0.02425;
		double x;
		if (p < low) {
			double q = Math.sqrt(-2.0 * Math.log(p));
			x = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1.0);
		} else if (p <= 1.0 - low) {
			double q = p - 0.5, r = q * q;
			x = (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1.0);
		} else {
			double q = Math.sqrt(-2.0 * Math.log(1.0 - p));
			x = -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1.0);
		}
		double e = cdf(x, 0.0, 1.0) - p;
		double u = e * Math.sqrt(2.0 * Math.PI) * Math.exp(x * x / 2.0);
		return x - u / (1.0 + x * u / 2.0);
	}
}
