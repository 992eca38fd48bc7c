/*
 * Least-squares polynomial fit. fit returns the coefficients of the polynomial of the given
 * degree that best fits the points (x[i], y[i]), lowest power first, so a[0] + a[1]·x + a[2]·x²
 * for degree 2. The system is solved by Householder QR on the Vandermonde matrix, which stays
 * accurate where the normal equations lose digits.
 */
package dk.talrozo.util;

public class Polyfit {

	/**
	 * Uses the first min(x.length, y.length) points. A degree below 0, or not below the point
	 * count, throws IllegalArgumentException; exactly degree+1 points give the interpolating
	 * polynomial.
	 */
	public static double[] fit(int degree, double[] x, double[] y) {
		int n = Math.min(x.length, y.length);
		int m = degree + 1;
		if (degree < 0 || n < m)
			throw new IllegalArgumentException("Polyfit of degree " + degree + " needs at least " + m + " points, has " + n);
		double[][] a = new double[n][m];
		double[] b = new double[n];
		for (int i = 0; i < n; i++) {
			double p = 1.0;
			for (int j = 0; j < m; j++) {
				a[i][j] = p;
				p *= x[i];
			}
			b[i] = y[i];
		}
		// Householder reflections turn a into R (upper triangle) and apply the same to b.
		for (int k = 0; k < m; k++) {
			double norm = 0.0;
			for (int i = k; i < n; i++) norm = Math.hypot(norm, a[i][k]);
			if (norm == 0.0)
				throw new IllegalArgumentException("Polyfit needs " + m + " different x values");
			if (a[k][k] < 0) norm = -norm;
			for (int i = k; i < n; i++) a[i][k] /= norm;
			a[k][k] += 1.0;
			for (int j = k + 1; j < m; j++) {
				double s = 0.0;
				for (int i = k; i < n; i++) s += a[i][k] * a[i][j];
				s = -s / a[k][k];
				for (int i = k; i < n; i++) a[i][j] += s * a[i][k];
			}
			double s = 0.0;
			for (int i = k; i < n; i++) s += a[i][k] * b[i];
			s = -s / a[k][k];
			for (int i = k; i < n; i++) b[i] += s * a[i][k];
			a[k][k] = -norm;
		}
		// Back substitution; the diagonal of R was kept in a[k][k].
		double[] c = new double[m];
		for (int k = m - 1; k >= 0; k--) {
			double s = b[k];
			for (int j = k + 1; j < m; j++) s -= a[k][j] * c[j];
			c[k] = s / a[k][k];
		}
		return c;
	}
}
