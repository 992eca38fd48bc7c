/*
 * An immutable complex number with double parts; every operation returns a new instance. The
 * elementary functions are built from exp, ln, sqrt and the arithmetic methods, so they follow the
 * principal branch given by Math.atan2 in phase.
 */
package dk.talrozo.util;

public class Complex {

	/**
	 * Static and mutable: changing it alters the suffix toString prints for every instance.
	 */
	public static char 		complexChar = 'i';
	
	public static final Complex I = new Complex(0, 1);
	public static final Complex ONE = new Complex(1, 0);

	private final double real;
	private final double imag;

	static Complex Polar(double r, double theta) {
		return new Complex(r * Math.cos(theta), r * Math.sin(theta));
	}

	public Complex() {
		this.real = 0;
		this.imag = 0;
	}
	public Complex(double real, double imag) {
		this.real = real;
		this.imag = imag;
	}

	public Complex(double real) {
		this.real = real;
		this.imag = 0;
	}

	public boolean isZero() {
		if( real == 0 && imag == 0)
			return true;
		return false;
	}
	
	public boolean isNaN() {
		if( Double.isNaN(real)||Double.isNaN(imag))
			return true;
		return false;
	}
	
	public boolean isInfinite() {
		if( Double.isInfinite(real)||Double.isInfinite(imag))
			return true;
		return false;
	}
			
	
	public boolean equals(Complex v) {
		if( real==v.real && imag == v.imag)
			return true;
		return false;
	}
	

	@Override
	public boolean equals(Object v)
	{
		if (this == v)
			return true;
		if (v instanceof Complex)
			return equals( (Complex)v );
		return false;
	}
	@Override
	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0, since equals treats the two as equal.
		return 31 * Double.hashCode(real + 0.0) + Double.hashCode(imag + 0.0);
	}
	@Override
	public String toString()
	{
		// For example, (1, -2) prints as 1.0-2.0i and (0, 3) prints as 3.0i.
		if (imag == 0.0)
			return Double.toString(real);
		if (real == 0)
			return Double.toString(imag) + complexChar;
		if (imag < 0.0)
			return Double.toString(real) + "-"
					+ Double.toString(-imag) + complexChar;
		return Double.toString(real) + "+"
					+ Double.toString(imag) + complexChar;
	}
	public double real() {
		return real;
	}

	public double imag() {
		return imag;
	}

	public Complex neg() {
		return new Complex(-real, -imag);
	}

	public Complex conjugate() {
		return new Complex(real, -imag);
	}

	public double abs() {
		return Math.hypot(real, imag);
	}

	public double phase() {
		return Math.atan2(imag, real);
	}

	public Complex add(Complex v) {
		return new Complex(real + v.real, imag + v.imag);
	}

	public Complex add(double v) {
		return new Complex(real + v, imag);
	}

	public Complex sub(Complex v) {
		return new Complex(real - v.real, imag - v.imag);
	}

	public Complex sub(double v) {
		return new Complex(real - v, imag);
	}	
	public Complex mult(Complex v) {
		return new Complex(real * v.real - imag * v.imag, real * v.imag + imag
				* v.real);
	}

	public Complex mult(double v) {
		return new Complex(real * v, imag * v);
	}

	public Complex reciprocal() {
		// Divides the conjugate by the squared magnitude, so 3+4i gives 0.12-0.16i. Zero gives
		// 0/0, so both parts come out NaN.
		double d = real * real + imag * imag;
		return new Complex(real / d, -imag / d);
	}

	public boolean isReal() {
		// The imaginary part counts as zero when it is within ten ulps of the real part's
		// magnitude. When the real part is 0, only a vanishingly small imaginary part passes.
		if( Math.abs(imag) <= Math.abs(Math.ulp(real)*10))
			return true;
		return false;
	}
	
	public Complex div(Complex v) {
		return mult(v.reciprocal());
	}

	public Complex div(double v) {
		return mult(1.0 / v);
	}

	public Complex sqr() {
		return mult(this);
	}

	public Complex sqrt() {
	    // A negative real with a negligible imaginary part returns a pure imaginary root directly,
	    // which avoids z+|z| collapsing to near zero.
	    if(real < 0 && Math.abs(imag) < Math.abs(real / 10000000000000.0)) {
			double v = Math.sqrt(-real);
			return new Complex(0, v);
	    }
		// Normalises z+|z| and scales it by sqrt(|z|). For 3+4i: r=5, z+r=8+4i with magnitude
		// about 8.944, giving a direction of (0.894, 0.447), times 2.236 gives 2+i.
		double r = abs();
		if (r == 0)
			return new Complex();
		Complex zr = add(r);
		return zr.div(zr.abs()).mult(Math.sqrt(r));
	}

	public Complex pow(Complex exp) {
		// Computes e raised to exp times ln(this).
		if (isZero() && exp.real > 0)
			return new Complex();
		return exp.mult(ln()).exp();
	}

	public Complex exp() {
		double ex = Math.exp(real);
		return new Complex(ex * Math.cos(imag), ex * Math.sin(imag));
	}

	public Complex ln() {
		return new Complex(Math.log(abs()), phase());
	}

	public Complex log10() {
		return ln().div(Math.log(10.0));
	}

	public Complex sin() {
		return new Complex(Math.sin(real) * Math.cosh(imag), Math.cos(real)
				* Math.sinh(imag));
	}

	public Complex cos() {
		return new Complex(Math.cos(real) * Math.cosh(imag), -Math.sin(real)
				* Math.sinh(imag));
	}

	public Complex tan() {
		return sin().div(cos());
	}

	private Complex sqrt1z() {
		return ONE.sub(sqr()).sqrt();
	}

	public Complex acos() {
		// -i times ln(z + i*sqrt(1-z^2)).
		return sqrt1z().mult(I).add(this).ln().mult(I.neg());
	}

	public Complex asin() {
		// -i times ln(i*z + sqrt(1-z^2)).
		return sqrt1z().add(mult(I)).ln().mult(I.neg());
	}

	public Complex atan() {
		// (i/2) times ln((z+i)/(i-z)).
		return add(I).div(I.sub(this)).ln().mult(I.div(new Complex(2.0, 0.0)));
	}

	public Complex sinh() {
		return exp().sub(neg().exp()).mult(0.5);
	}

	public Complex cosh() {
		return exp().add(neg().exp()).mult(0.5);
	}

	public Complex tanh() {
		Complex zp = exp();
		Complex zm = neg().exp();
		return zp.sub(zm).div(zp.add(zm));
	}

	public Complex asinh() {
		// ln(z + sqrt(z^2+1)); acosh below uses z^2-1 the same way.
		return sqr().add(1.0).sqrt().add(this).ln();
	}

	public Complex acosh() {
		return sqr().sub(1.0).sqrt().add(this).ln();
	}

	public Complex atanh() {
		// One half of ln((1+z)/(1-z)).
		return add(1.0).div(ONE.sub(this)).ln().mult(0.5);
	}

	public Complex csc() {
		return new Complex(1.0).div(sin());
	}

	public Complex acsc() {
		return new Complex(1.0).div(this).asin();
	}

	public Complex sec() {
		return new Complex(1.0).div(cos());
	}

	public Complex asec() {
		return new Complex(1.0).div(this).acos();
	}

	public Complex cot() {
		return cos().div(sin());
	}

	public Complex acot() {
		return new Complex(1.0).div(this).atan();
	}
}
