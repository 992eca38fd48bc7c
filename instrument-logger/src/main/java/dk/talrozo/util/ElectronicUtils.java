/*
 * Static electronics calculations behind the script functions of FunctionsElectronic and the
 * scale rounding of PopupAdjustScale: NTC thermistors (beta and Steinhart-Hart models), silicon
 * PTC sensors (KTY types), platinum, nickel and copper RTDs, complex impedance of R, L and C,
 * standard-series (E3 to E192 and 1-2-5) component search as single parts, series and parallel
 * pairs, and voltage dividers. Temperatures are in °C, resistances in ohm, frequencies in Hz. A
 * tolerance is the relative deviation of the result from the wanted value, (got - wanted) /
 * wanted, so 0.01 is 1 % high. Thermocouples are in their own class beside this one.
 */
package dk.talrozo.util;

import dk.talrozo.vars.Var;

import java.util.ArrayList;
import java.util.List;

public class ElectronicUtils {

	private static final double kelvin = 273.15;

	// ---------------------------------------------------------------------------------------
	// NTC

	/**
	 * NTC model coefficients. The beta model uses r0 (ohm at t0), t0 (°C) and beta (K); the
	 * Steinhart-Hart model uses a, b and c in 1/T = a + b·ln(R) + c·ln(R)³ with T in kelvin.
	 */
	public static class NtcCoefficients {
		public double a = 0.0;
		public double b = 0.0;
		public double c = 0.0;
		public double r0 = 0.0;
		public double t0 = 0.0;
		public double beta = 0.0;
	}

	/**
	 * Beta model fitted through two points: beta from the two, r0 the resistance the fit gives at
	 * t0 = 25 °C. A, B and C stay 0, which selects the beta model in the script functions.
	 */
	public static NtcCoefficients calcNtcCoefficients(double r1, double t1, double r2, double t2) {
		NtcCoefficients nc = new NtcCoefficients();
		nc.beta = Math.log(r1 / r2) / (1.0 / (t1 + kelvin) - 1.0 / (t2 + kelvin));
		nc.t0 = 25.0;
		nc.r0 = r1 * Math.exp(nc.beta * (1.0 / (nc.t0 + kelvin) - 1.0 / (t1 + kelvin)));
		return nc;
	}

	/**
	 * Steinhart-Hart coefficients that pass exactly through the three points.
	 */
	public static NtcCoefficients calcNtcCoefficients(double r1, double t1, double r2, double t2, double r3, double t3) {
		NtcCoefficients nc = new NtcCoefficients();
		double l1 = Math.log(r1), l2 = Math.log(r2), l3 = Math.log(r3);
		double y1 = 1.0 / (t1 + kelvin), y2 = 1.0 / (t2 + kelvin), y3 = 1.0 / (t3 + kelvin);
		double g2 = (y2 - y1) / (l2 - l1);
		double g3 = (y3 - y1) / (l3 - l1);
		nc.c = (g3 - g2) / (l3 - l2) / (l1 + l2 + l3);
		nc.b = g2 - nc.c * (l1 * l1 + l1 * l2 + l2 * l2);
		nc.a = y1 - (nc.b + l1 * l1 * nc.c) * l1;
		return nc;
	}

	/**
	 * Beta model, resistance to temperature: 1/T = 1/T0 + ln(r/r0)/beta.
	 */
	public static double ntcBetaRtoT(NtcCoefficients nc, double r) {
		return 1.0 / (1.0 / (nc.t0 + kelvin) + Math.log(r / nc.r0) / nc.beta) - kelvin;
	}

	/**
	 * Beta model, temperature to resistance: r = r0·exp(beta·(1/T - 1/T0)).
	 */
	public static double ntcBetaTtoR(NtcCoefficients nc, double t) {
		return nc.r0 * Math.exp(nc.beta * (1.0 / (t + kelvin) - 1.0 / (nc.t0 + kelvin)));
	}

	public static double ntcSHRtoT(NtcCoefficients nc, double r) {
		double l = Math.log(r);
		return 1.0 / (nc.a + nc.b * l + nc.c * l * l * l) - kelvin;
	}

	/**
	 * Inverse Steinhart-Hart, solving the cubic in ln(R); with c = 0 it is the linear solution.
	 */
	public static double ntcSHTtoR(NtcCoefficients nc, double t) {
		double y = 1.0 / (t + kelvin);
		if (nc.c == 0.0)
			return Math.exp((y - nc.a) / nc.b);
		double x = (nc.a - y) / (2.0 * nc.c);
		double s = Math.sqrt(Math.pow(nc.b / (3.0 * nc.c), 3) + x * x);
		return Math.exp(Math.cbrt(s - x) - Math.cbrt(s + x));
	}

	// ---------------------------------------------------------------------------------------
	// PTC (silicon KTY sensors): R = Rref·(1 + A·(T-Tref) + B·(T-Tref)²)

	/**
	 * Parameters of one PTC type, from the maker's data sheet.
	 */
	public static class PtcParams {
		public final String type;
		public final double rref;
		public final double tref;
		public final double a;
		public final double b;
		public final double tmin;
		public final double tmax;

		PtcParams(String type, double rref, double tref, double a, double b, double tmin, double tmax) {
			this.type = type;
			this.rref = rref;
			this.tref = tref;
			this.a = a;
			this.b = b;
			this.tmin = tmin;
			this.tmax = tmax;
		}

		/**
		 * The parameters as a script struct: type, Rref, Tref, A, B, MinTemp and MaxTemp.
		 */
		public Var getParams() {
			Var v = Var.createStruct();
			v.addVar(Var.createValue("type", type));
			v.addVar(Var.createValue("Rref", rref));
			v.addVar(Var.createValue("Tref", tref));
			v.addVar(Var.createValue("A", a));
			v.addVar(Var.createValue("B", b));
			v.addVar(Var.createValue("MinTemp", tmin));
			v.addVar(Var.createValue("MaxTemp", tmax));
			return v;
		}
	}

	private static final PtcParams[] ptcTable = {
		new PtcParams("KTY81-110", 1000.0, 25.0, 7.88e-3, 1.937e-5, -55.0, 150.0),
		new PtcParams("KTY81-210", 2000.0, 25.0, 7.88e-3, 1.937e-5, -55.0, 150.0),
		new PtcParams("KTY82-110", 1000.0, 25.0, 7.88e-3, 1.937e-5, -55.0, 150.0),
		new PtcParams("KTY82-210", 2000.0, 25.0, 7.88e-3, 1.937e-5, -55.0, 150.0),
		new PtcParams("KTY83-110", 1000.0, 25.0, 7.635e-3, 1.731e-5, -55.0, 175.0),
		new PtcParams("KTY84-130", 1000.0, 100.0, 6.12e-3, 1.1e-5, -40.0, 300.0),
	};

	/**
	 * Looks the type up ignoring case; an unknown type throws IllegalArgumentException naming the
	 * known ones.
	 */
	public static PtcParams ptcParams(String type) {
		for (PtcParams p : ptcTable) {
			if (p.type.equalsIgnoreCase(type.trim()))
				return p;
		}
		throw new IllegalArgumentException("Unknown PTC type <" + type + ">, use one of: " + ptcTypes());
	}

	/**
	 * The known PTC type names separated by spaces.
	 */
	public static String ptcTypes() {
		StringBuilder sb = new StringBuilder();
		for (PtcParams p : ptcTable) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(p.type);
		}
		return sb.toString();
	}

	/**
	 * Resistance at temperature t; rref below 0 uses the type's own reference resistance,
	 * otherwise rref replaces it (for a part with another nominal value).
	 */
	public static double ptcTtoR(String type, double t, double rref) {
		PtcParams p = ptcParams(type);
		double r0 = rref < 0 ? p.rref : rref;
		double dt = t - p.tref;
		return r0 * (1.0 + p.a * dt + p.b * dt * dt);
	}

	/**
	 * Temperature at resistance r, the root of the quadratic on the rising side.
	 */
	public static double ptcRtoT(String type, double r, double rref) {
		PtcParams p = ptcParams(type);
		double r0 = rref < 0 ? p.rref : rref;
		double q = 1.0 - r / r0;
		return p.tref + (-p.a + Math.sqrt(p.a * p.a - 4.0 * p.b * q)) / (2.0 * p.b);
	}

	// ---------------------------------------------------------------------------------------
	// RTD

	/**
	 * Relative resistance R/R0 at t for type PT (IEC 60751 platinum, alpha 0.00385, Callendar-Van
	 * Dusen), NI (DIN 43760 nickel, alpha 0.00618) or CU (copper, alpha 0.00427).
	 */
	private static double rtdRatio(String type, double t) {
		if (type.equalsIgnoreCase("PT")) {
			double a = 3.9083e-3, b = -5.775e-7, c = t < 0.0 ? -4.183e-12 : 0.0;
			return 1.0 + a * t + b * t * t + c * (t - 100.0) * t * t * t;
		}
		if (type.equalsIgnoreCase("NI")) {
			double t2 = t * t;
			return 1.0 + 5.485e-3 * t + 6.65e-6 * t2 + 2.805e-11 * t2 * t2 - 2.0e-17 * t2 * t2 * t2;
		}
		if (type.equalsIgnoreCase("CU")) {
			return 1.0 + 4.27e-3 * t;
		}
		throw new IllegalArgumentException("Unknown RTD type <" + type + ">, use PT100, PT1000, PT, NI or CU");
	}

	/**
	 * Resistance of an RTD with r0 ohm at 0 °C.
	 */
	public static double rtdTtoR(String type, double r0, double t) {
		return r0 * rtdRatio(type, t);
	}

	/**
	 * Temperature of an RTD with r0 ohm at 0 °C, found by Newton iteration on rtdTtoR.
	 */
	public static double rtdRtoT(String type, double r0, double r) {
		double ratio = r / r0;
		double t = (ratio - 1.0) / 3.9e-3;
		for (int i = 0; i < 50; i++) {
			double f = rtdRatio(type, t) - ratio;
			double d = (rtdRatio(type, t + 0.01) - rtdRatio(type, t - 0.01)) / 0.02;
			double nt = t - f / d;
			if (Math.abs(nt - t) < 1e-9) return nt;
			t = nt;
		}
		return t;
	}

	// ---------------------------------------------------------------------------------------
	// Complex impedance

	/**
	 * Impedance of a capacitor, -j/(2πfC).
	 */
	public static Complex cpxC(double f, double c) {
		return new Complex(0.0, -1.0 / (2.0 * Math.PI * f * c));
	}

	/**
	 * Capacitor with series resistance r.
	 */
	public static Complex cpxC(double f, double c, double r) {
		return new Complex(r, -1.0 / (2.0 * Math.PI * f * c));
	}

	/**
	 * Impedance of an inductor, j2πfL.
	 */
	public static Complex cpxL(double f, double l) {
		return new Complex(0.0, 2.0 * Math.PI * f * l);
	}

	/**
	 * Inductor with series resistance r.
	 */
	public static Complex cpxL(double f, double l, double r) {
		return new Complex(r, 2.0 * Math.PI * f * l);
	}

	public static Complex cpxR(double r) {
		return new Complex(r, 0.0);
	}

	/**
	 * Two impedances in parallel, a·b/(a+b); a zero impedance shorts the pair to 0.
	 */
	public static Complex par(Complex a, Complex b) {
		if (a.abs() == 0.0 || b.abs() == 0.0)
			return new Complex();
		return a.mult(b).div(a.add(b));
	}

	/**
	 * Series model of z at frequency f: {L, Rs} for an inductive z, {-C, Rs} for a capacitive z
	 * (the capacitance negated) and {0, R} for a pure resistance.
	 */
	public static double[] cpxToCLRs(double f, Complex z) {
		double w = 2.0 * Math.PI * f;
		double x = z.imag();
		if (x > 0.0) return new double[] { x / w, z.real() };
		if (x < 0.0) return new double[] { -1.0 / (w * -x), z.real() };
		return new double[] { 0.0, z.real() };
	}

	/**
	 * Parallel model of z at frequency f, as cpxToCLRs: {L, Rp}, {-C, Rp} or {0, R}. Rp is
	 * 1/Re(1/z), infinite for a pure reactance.
	 */
	public static double[] cpxToCLRp(double f, Complex z) {
		double w = 2.0 * Math.PI * f;
		Complex y = z.reciprocal();
		double rp = 1.0 / y.real();
		double bb = y.imag();
		if (bb < 0.0) return new double[] { 1.0 / (w * -bb), rp };
		if (bb > 0.0) return new double[] { -bb / w, rp };
		return new double[] { 0.0, rp };
	}

	/**
	 * Phase angle of z in degrees, positive for inductive.
	 */
	public static Number cpxToPhase(Complex z) {
		return Math.toDegrees(Math.atan2(z.imag(), z.real()));
	}

	/**
	 * Quality factor |X|/R; infinite for a pure reactance.
	 */
	public static Number cpxToQ(Complex z) {
		return Math.abs(z.imag()) / z.real();
	}

	/**
	 * Magnitude |z| in ohm.
	 */
	public static Number cpxToZ(Complex z) {
		return z.abs();
	}

	// ---------------------------------------------------------------------------------------
	// Standard series

	private static final int[] e24 = { 10, 11, 12, 13, 15, 16, 18, 20, 22, 24, 27, 30, 33, 36, 39, 43, 47, 51, 56, 62, 68, 75, 82, 91 };
	private static final int[] e192 = {
		100, 101, 102, 104, 105, 106, 107, 109, 110, 111, 113, 114, 115, 117, 118, 120, 121, 123, 124, 126, 127, 129, 130, 132,
		133, 135, 137, 138, 140, 142, 143, 145, 147, 149, 150, 152, 154, 156, 158, 160, 162, 164, 165, 167, 169, 172, 174, 176,
		178, 180, 182, 184, 187, 189, 191, 193, 196, 198, 200, 203, 205, 208, 210, 213, 215, 218, 221, 223, 226, 229, 232, 234,
		237, 240, 243, 246, 249, 252, 255, 258, 261, 264, 267, 271, 274, 277, 280, 284, 287, 291, 294, 298, 301, 305, 309, 312,
		316, 320, 324, 328, 332, 336, 340, 344, 348, 352, 357, 361, 365, 370, 374, 379, 383, 388, 392, 397, 402, 407, 412, 417,
		422, 427, 432, 437, 442, 448, 453, 459, 464, 470, 475, 481, 487, 493, 499, 505, 511, 517, 523, 530, 536, 542, 549, 556,
		562, 569, 576, 583, 590, 597, 604, 612, 619, 626, 634, 642, 649, 657, 665, 673, 681, 690, 698, 706, 715, 723, 732, 741,
		750, 759, 768, 777, 787, 796, 806, 816, 825, 835, 845, 856, 866, 876, 887, 898, 909, 920, 931, 942, 953, 965, 976, 988 };
	private static final int[] series125 = { 1, 2, 5 };

	private static int[] every(int[] table, int step) {
		int[] r = new int[table.length / step];
		for (int i = 0; i < r.length; i++) r[i] = table[i * step];
		return r;
	}

	/**
	 * The entries of one decade: 3, 6, 12, 24, 48, 96 or 192 for the E series, 125 for 1-2-5.
	 * Any other number throws IllegalArgumentException.
	 */
	private static int[] seriesTable(int series) {
		switch (series) {
		case 3: return every(e24, 8);
		case 6: return every(e24, 4);
		case 12: return every(e24, 2);
		case 24: return e24;
		case 48: return every(e192, 4);
		case 96: return every(e192, 2);
		case 192: return e192;
		case 125: return series125;
		}
		throw new IllegalArgumentException("Unknown series " + series + ", use 3, 6, 12, 24, 48, 96, 192 or 125");
	}

	/**
	 * "E12" for 12, "1-2-5" for 125.
	 */
	public static String getSeriesName(int series) {
		seriesTable(series);
		return series == 125 ? "1-2-5" : "E" + series;
	}

	private static double pow10(int n) {
		return Math.pow(10.0, n);
	}

	/**
	 * A position in a series: an entry of the decade table and a power of ten. getSeriesEntry is
	 * the table entry (47 for 4.7k in E12, 2 in 1-2-5), getValue the component value, and next
	 * steps to the next higher value, into the next decade after the last entry.
	 */
	public static class SeriesIndex {
		private final int[] table;
		private int index;
		private int exponent;

		SeriesIndex(int[] table, int index, int exponent) {
			this.table = table;
			this.index = index;
			this.exponent = exponent;
		}

		public int getSeriesEntry() {
			return table[index];
		}

		/**
		 * Entry times the power of ten, divided for negative powers so 47 and -3 give exactly
		 * 0.047.
		 */
		public double getValue() {
			return exponent >= 0 ? table[index] * pow10(exponent) : table[index] / pow10(-exponent);
		}

		public void next() {
			if (++index >= table.length) {
				index = 0;
				exponent++;
			}
		}

		void previous() {
			if (--index < 0) {
				index = table.length - 1;
				exponent--;
			}
		}

		SeriesIndex copy() {
			return new SeriesIndex(table, index, exponent);
		}
	}

	/**
	 * The series value closest to value (absolute difference, the larger one on a tie). A value
	 * that is not a positive number gives the first entry of the decade of 1.
	 */
	public static SeriesIndex findIndex(int series, double value) {
		int[] table = seriesTable(series);
		int digits = Integer.toString(table[0]).length() - 1;
		if (!(value > 0.0) || Double.isInfinite(value))
			return new SeriesIndex(table, 0, -digits);
		int exponent = (int)Math.floor(Math.log10(value)) - digits;
		SeriesIndex low = new SeriesIndex(table, 0, exponent);
		// Rounding of log10 may leave the start one decade off; step into place both ways.
		while (low.getValue() > value) low.previous();
		SeriesIndex high = low.copy();
		high.next();
		while (high.getValue() <= value) {
			low.next();
			high.next();
		}
		return (value - low.getValue() < high.getValue() - value) ? low : high;
	}

	public static double findValue(int series, double value) {
		return findIndex(series, value).getValue();
	}

	public static double findE6(double value) {
		return findValue(6, value);
	}

	public static double findE12(double value) {
		return findValue(12, value);
	}

	public static double findE24(double value) {
		return findValue(24, value);
	}

	public static double findE48(double value) {
		return findValue(48, value);
	}

	public static double findE96(double value) {
		return findValue(96, value);
	}

	public static double findE192(double value) {
		return findValue(192, value);
	}

	private static double tolerance(double got, double wanted) {
		return (got - wanted) / wanted;
	}

	/**
	 * Closest single part: {value, tolerance}.
	 */
	public static double[] findR(int series, double value) {
		double v = findValue(series, value);
		return new double[] { v, tolerance(v, value) };
	}

	/**
	 * The two series values around value, the lower one first.
	 */
	private static double[] bracket(int series, double value) {
		SeriesIndex i = findIndex(series, value);
		SeriesIndex j = i.copy();
		if (i.getValue() > value) j.previous(); else j.next();
		double a = i.getValue(), b = j.getValue();
		return a < b ? new double[] { a, b } : new double[] { b, a };
	}

	/**
	 * Values of the series from at least from up to to, one entry beyond each end included.
	 */
	private static List<Double> range(int series, double from, double to) {
		List<Double> list = new ArrayList<Double>();
		SeriesIndex i = findIndex(series, from);
		i.previous();
		while (i.getValue() <= to) {
			list.add(i.getValue());
			i.next();
		}
		list.add(i.getValue());
		return list;
	}

	/**
	 * Best pair in series: {larger part, smaller part, tolerance}, the larger part being the main
	 * value and the smaller the trim. With allowSingle a single part (second value 0) may win;
	 * without it both parts are real. A value that is not a positive number gives NaNs.
	 */
	public static double[] findRser(int series, double value, boolean allowSingle) {
		double[] best = { Double.NaN, Double.NaN, Double.NaN };
		if (!(value > 0.0) || Double.isInfinite(value)) return best;
		if (allowSingle) {
			double[] s = findR(series, value);
			best = new double[] { s[0], 0.0, s[1] };
		}
		for (double r1 : range(series, value / 2.0, value)) {
			double rest = value - r1;
			if (rest <= 0.0) continue;
			for (double r2 : bracket(series, rest)) {
				if (r2 > r1) continue;
				double t = tolerance(r1 + r2, value);
				if (Double.isNaN(best[2]) || Math.abs(t) < Math.abs(best[2]))
					best = new double[] { r1, r2, t };
			}
		}
		return best;
	}

	/**
	 * Best pair in parallel: {smaller part, larger part, tolerance}, the smaller part being the
	 * main value and the larger the trim. With allowSingle a single part (second value infinite)
	 * may win. A value that is not a positive number gives NaNs.
	 */
	public static double[] findRpar(int series, double value, boolean allowSingle) {
		double[] best = { Double.NaN, Double.NaN, Double.NaN };
		if (!(value > 0.0) || Double.isInfinite(value)) return best;
		if (allowSingle) {
			double[] s = findR(series, value);
			best = new double[] { s[0], Double.POSITIVE_INFINITY, s[1] };
		}
		for (double r1 : range(series, value, value * 2.0)) {
			if (r1 <= value) continue;
			double need = 1.0 / (1.0 / value - 1.0 / r1);
			for (double r2 : bracket(series, need)) {
				if (r2 < r1) continue;
				double t = tolerance(1.0 / (1.0 / r1 + 1.0 / r2), value);
				if (Double.isNaN(best[2]) || Math.abs(t) < Math.abs(best[2]))
					best = new double[] { r1, r2, t };
			}
		}
		return best;
	}

	/**
	 * True when the parallel pair is strictly closer to the wanted value than the series pair.
	 */
	public static boolean isParBest(double[] par, double[] ser) {
		return Math.abs(par[2]) < Math.abs(ser[2]);
	}

	// ---------------------------------------------------------------------------------------
	// Voltage dividers, R1 from the input to the output and R2 from the output to ground

	/**
	 * Unloaded divider: {Vout, current}.
	 */
	public static double[] vdiv(double vin, double r1, double r2) {
		return new double[] { vin * r2 / (r1 + r2), vin / (r1 + r2) };
	}

	/**
	 * Series parts for a divider from vin to vout drawing about current: {R1, R2, Vout, current,
	 * tolerance of Vout}. R2 is tried over the series values near vout/current, and R1 is the
	 * best value for each; the closest Vout wins, and on equal Vout the current nearest the wish.
	 */
	public static double[] vdiv(int series, double vin, double vout, double current) {
		double[] best = null;
		for (double r2 : range(series, vout / current / 1.25, vout / current * 1.25)) {
			double need = r2 * (vin - vout) / vout;
			for (double r1 : bracket(series, need)) {
				double[] d = vdiv(vin, r1, r2);
				double[] c = { r1, r2, d[0], d[1], tolerance(d[0], vout) };
				if (best == null || better(c[4], c[3], best[4], best[3], current))
					best = c;
			}
		}
		return best;
	}

	private static boolean better(double tol, double i, double bestTol, double bestI, double current) {
		if (Math.abs(tol) < Math.abs(bestTol) - 1e-12) return true;
		if (Math.abs(tol) > Math.abs(bestTol) + 1e-12) return false;
		return Math.abs(i - current) < Math.abs(bestI - current);
	}

	/**
	 * As vdiv with series, but R2 may be two parts in parallel: {R1, R2A, R2B, Vout, current,
	 * tolerance}, R2B infinite when one part is best.
	 */
	public static double[] vdiv2(int series, double vin, double vout, double current) {
		double[] best = null;
		for (double r1 : range(series, (vin - vout) / current / 1.25, (vin - vout) / current * 1.25)) {
			double need = r1 * vout / (vin - vout);
			double[] p = findRpar(series, need, true);
			double r2 = Double.isInfinite(p[1]) ? p[0] : 1.0 / (1.0 / p[0] + 1.0 / p[1]);
			double[] d = vdiv(vin, r1, r2);
			double[] c = { r1, p[0], p[1], d[0], d[1], tolerance(d[0], vout) };
			if (best == null || better(c[5], c[4], best[5], best[4], current))
				best = c;
		}
		return best;
	}

	/**
	 * The lower resistor that gives vout from vin with highR on top: highR·vout/(vin - vout).
	 */
	public static double vdivLowR(double vin, double highR, double vout) {
		return highR * vout / (vin - vout);
	}
}
