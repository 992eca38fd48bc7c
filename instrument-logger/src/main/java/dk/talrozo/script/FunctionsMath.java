/*
 * Registers the script language's math functions and constants in the shared global stores. add()
 * first creates the read-only constants PI, pi and e in Var.gl, then registers one anonymous
 * Functions.Func per function name with the store returned by Functions.gf(). When a script calls
 * one of these names, its execute method gets the calling script and the argument list, checks the
 * argument count with invalidNumberOfParams, and picks a complex, integer, vector or double branch
 * from the argument's kind. getDoubleArray turns an array, vector or scalar Var into a plain
 * double[] for routines that need one, such as polyfit.
 */
package dk.talrozo.script;

import dk.talrozo.util.Complex;
import dk.talrozo.util.MathUtil;
import dk.talrozo.util.Polyfit;
import dk.talrozo.vars.Var;

import java.util.List;

/** Math functions. */
public class FunctionsMath {
	/** Interpret the passed variable as a double array */
	public static double[] getDoubleArray(Var v) {
		// Starts as an empty array, so a Var that is not an array, not a vector and cannot become
		// a double yields length 0 instead of null.
		double[] a = new double[0];
		if (v.isArray()) {
			a = new double[v.getSize()];
			for (int i=0;i < v.getSize();i++)
				a[i] = v.get(i).asDouble();
		} else
		if  (v.isVector()) {
			// A vector already holds a double[], so it is returned as getVec() gives it, without
			// an element-by-element loop.
			a = v.asVector().getVec();
		} else 
		if (v.canDouble()) {
			// A single convertible value becomes a one-element array, so a scalar can stand where
			// a series is expected, e.g. 2.5 gives {2.5}.
			a = new double[1];
			a[0] = v.asDouble();
		}
		return a;
	}
	
	/** Add math functions to the store. */
	public static void add() {
		// Constant values
		if (Var.gl.find("PI")==null) {
			// The lookup of PI guards all three constants, so calling add() again skips this block
			// rather than touching variables already marked read-only.
			Var.gl.getCreate("PI").set(Math.PI);
			Var.gl.getCreate("pi").set(Math.PI);
			Var.gl.getCreate("e").set(Math.E);
		
			// Each value is set first and only then marked read-only, so it is stored while the
			// variable is still writable.
			Var.gl.getCreate("PI").setReadOnly(true);
			Var.gl.getCreate("pi").setReadOnly(true);
			Var.gl.getCreate("e").setReadOnly(true);
		}
		
		// Math
		Functions.gf().add(new Functions.Func("cpxPolar") {
			@Override
			public Var execute(Script script, List<Var> params) {
				switch (params.size()) {
					case 2:
						// The first argument is the magnitude and the second the angle in radians,
						// e.g. (2, PI/2) gives about 0 + 2i.
						double v = params.get(0).asDouble();
						double a = params.get(1).asDouble();
						return Var.createValue(new Complex(v * Math.cos(a),v * Math.sin(a)));
				}
				invalidNumberOfParams(script,"vector,angle"); return null;
			}
		});
		Functions.gf().add(new Functions.Func("conj") {
			@Override
			public Var execute(Script script, List<Var> params) {
				// Only a complex argument is conjugated; any other value passes back unchanged as
				// a double.
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().conjugate());
				else
					return Var.createValue(params.get(0).asDouble());
			}
		});
		Functions.gf().add(new Functions.Func("toRad") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// Degrees times PI/180, e.g. 180 gives PI.
				return Var.createValue(params.get(0).asDouble() * Math.PI / 180.0);
			}
		});
		Functions.gf().add(new Functions.Func("toDeg") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// Radians times 180/PI, e.g. PI/2 gives 90.
				return Var.createValue(params.get(0).asDouble() * 180.0 / Math.PI);
			}
		});
		Functions.gf().add(new Functions.Func("log") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// Base-10 logarithm; a complex argument uses Complex.log10, anything else
				// Math.log10, where 100 gives 2.
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().log10());
				else
					return Var.createValue(Math.log10(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("ln") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().ln());
				else
					return Var.createValue(Math.log(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("abs") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// The kind is tested in order int, long, complex, vector, then double, so an
				// integer keeps its integer type, a complex gives its magnitude, and a vector gets
				// its own abs.
				if (params.get(0).isInt())
					return Var.createValue(Math.abs(params.get(0).asInt()));
				else if (params.get(0).isLong())
					return Var.createValue(Math.abs(params.get(0).asLong()));
				else if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().abs());
				else if (params.get(0).isVector())
					return Var.createValue(params.get(0).asVector().abs());
				else
					return Var.createValue(Math.abs(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("pow") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"number,power");
				// If either operand is complex, both are converted to Complex so that a real base
				// with a complex power works; otherwise Math.pow is used, where (-1, 0.5) yields
				// NaN.
				if (params.get(0).isComplex() || params.get(1).isComplex())
					return Var.createValue(params.get(0).asComplex().pow(params.get(1).asComplex()));
				else
					return Var.createValue(Math.pow(params.get(0).asDouble(),params.get(1).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("acos") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().acos());
				else
					return Var.createValue(Math.acos(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("asin") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().asin());
				else
					return Var.createValue(Math.asin(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("atan") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().atan());
				else
					return Var.createValue(Math.atan(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("atan2") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"y,x");
				// The argument order is y first, then x, so (1, 1) gives PI/4 and (1, -1) gives
				// 3*PI/4.
				return Var.createValue(Math.atan2(params.get(0).asDouble(),params.get(1).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("cos") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().cos());
				else
					return Var.createValue(Math.cos(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("sin") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().sin());
				else
					return Var.createValue(Math.sin(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("tan") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().tan());
				else
					return Var.createValue(Math.tan(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("sinh") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().sinh());
				else
					return Var.createValue(Math.sinh(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("cosh") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().cosh());
				else
					return Var.createValue(Math.cosh(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("tanh") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().tanh());
				else
					return Var.createValue(Math.tanh(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("asinh") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().asinh());
				else {
					double x = params.get(0).asDouble();
					// Real asinh is built from the identity ln(x + sqrt(x*x + 1)), e.g. 0 gives
					// ln(1) = 0.
					return Var.createValue(Math.log(x + Math.sqrt(x*x+1.0)));
				}
			}
		});
		Functions.gf().add(new Functions.Func("acosh") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().acosh());
				else {
					double x = params.get(0).asDouble();
					// Real acosh uses ln(x + sqrt(x*x - 1)); for x below 1 the square-root
					// argument is negative, Math.sqrt yields NaN and so does the result, with no
					// exception.
					return Var.createValue(Math.log(x + Math.sqrt(x*x-1.0)));
				}
			}
		});
		Functions.gf().add(new Functions.Func("atanh") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().atanh());
				else {
					double x = params.get(0).asDouble();
					// Only |x| > 1 is rejected; x = 1 gives 0.5*ln(2/0) = Infinity and x = -1
					// gives 0.5*ln(0) = -Infinity.
					if (Math.abs(x)>1) throw new ProgramExceptions.ValueOutOfRangeException(script,"");
					return Var.createValue(0.5 * Math.log((1.0 + x) / (1.0 - x)));
				}
			}
		});
		Functions.gf().add(new Functions.Func("csc") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().csc());
				else {
					double x = params.get(0).asDouble();
					// Cosecant as the reciprocal of sine, so 0 gives 1/0.0 = Infinity.
					return Var.createValue(1.0/Math.sin(x));
				}
			}
		});
		Functions.gf().add(new Functions.Func("acsc") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().acsc());
				else {
					double x = params.get(0).asDouble();
					// For |x| < 1 the reciprocal exceeds 1, so Math.asin returns NaN; e.g. 2 gives
					// asin(0.5) = PI/6.
					return Var.createValue(Math.asin(1.0/x));
				}
			}
		});
		Functions.gf().add(new Functions.Func("sec") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().sec());
				else {
					double x = params.get(0).asDouble();
					// Secant as the reciprocal of cosine, so 0 gives 1 and PI/2 gives a very large
					// value because the cosine there is not exactly zero.
					return Var.createValue(1.0/Math.cos(x));
				}
			}
		});
		Functions.gf().add(new Functions.Func("asec") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().asec());
				else {
					double x = params.get(0).asDouble();
					// For |x| < 1 the reciprocal exceeds 1 and Math.acos returns NaN; e.g. 2 gives
					// acos(0.5) = PI/3.
					return Var.createValue(Math.acos(1.0/x));
				}
			}
		});
		Functions.gf().add(new Functions.Func("cot") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().cot());
				else {
					double x = params.get(0).asDouble();
					// Cotangent as cos/sin, so 0 gives 1/0.0 = Infinity.
					return Var.createValue(Math.cos(x)/Math.sin(x));
				}
			}
		});
		Functions.gf().add(new Functions.Func("acot") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().acot());
				else {
					double x = params.get(0).asDouble();
					// atan(1/x) keeps the sign of x, so -1 gives -PI/4, and 0 gives atan(Infinity)
					// = PI/2.
					return Var.createValue(Math.atan(1.0/x));
				}
			}
		});
		Functions.gf().add(new Functions.Func("hypot") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"x,y");
				// With a complex operand the square root of the sum of squares is taken in complex
				// arithmetic; the real path uses Math.hypot, which avoids overflow in the
				// intermediate squares.
				if (params.get(0).isComplex() || params.get(1).isComplex())
					return Var.createValue(params.get(0).asComplex().sqr().add(params.get(1).asComplex().sqr()).sqrt());
				else
					return Var.createValue(Math.hypot(params.get(0).asDouble(),params.get(1).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("exp") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().exp());
				else
					return Var.createValue(Math.exp(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("expm1") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// expm1 and log1p have only a real path, so any argument goes through asDouble.
				return Var.createValue(Math.expm1(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("log1p") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				return Var.createValue(Math.log1p(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("sqrt") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().sqrt());
				else
					return Var.createValue(Math.sqrt(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("sqr") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// Integer and long arguments are squared in long arithmetic, so 3 gives the
				// integer 9 rather than 9.0.
				if (params.get(0).isInt() || params.get(0).isLong())
					return Var.createValue(params.get(0).asLong() * params.get(0).asLong());
				else if (params.get(0).isComplex())
					return Var.createValue(params.get(0).asComplex().sqr());
				else
					return Var.createValue(params.get(0).asDouble() * params.get(0).asDouble());
			}
		});
		Functions.gf().add(new Functions.Func("sign") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// Integer inputs give the integers -1, 0 or 1; other inputs use Math.signum, which
				// returns -1.0, 0.0 or 1.0 and passes NaN through.
				if (params.get(0).isInt() || params.get(0).isLong()) {
					long v = params.get(0).asLong();
					if (v==0)
						return Var.createValue(0);
					else
						return Var.createValue(v>0?1:-1);
				} else
					return Var.createValue(Math.signum(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("round") {
			@Override
			public Var execute(Script script, List<Var> params) {
				switch (params.size()) {
					case 1:
						// Math.round on a double returns a long, so the one-argument form yields
						// an integer, e.g. 2.5 gives 3.
						return Var.createValue(Math.round(params.get(0).asDouble()));
					case 2:
						double precision = params.get(1).asDouble();
						// The value is rounded to the nearest multiple of precision: 3.14159 with
						// 0.01 gives 314.159, rounded to 314, times 0.01 gives about 3.14 as a
						// double.
						return Var.createValue(Math.round(params.get(0).asDouble()/precision)*precision);
				}
				invalidNumberOfParams(script,"number{,precision}"); return null;
			}
		});
		Functions.gf().add(new Functions.Func("floor1") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// Math.floor keeps a double result, e.g. -1.5 gives -2.0.
				return Var.createValue(Math.floor(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("ceil") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				// Math.ceil keeps a double result, e.g. -1.5 gives -1.0.
				return Var.createValue(Math.ceil(params.get(0).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("max1") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"number,number");
				// The int comparison is used only when both arguments are ints and the long one
				// only when both pass isLong; any other mix is compared as doubles.
				if (params.get(0).isInt() && params.get(1).isInt())
					return Var.createValue(Math.max(params.get(0).asInt(),params.get(1).asInt()));
				else
				if (params.get(0).isLong() && params.get(1).isLong())
					return Var.createValue(Math.max(params.get(0).asLong(),params.get(1).asLong()));
				else
					return Var.createValue(Math.max(params.get(0).asDouble(),params.get(1).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("min1") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=2) invalidNumberOfParams(script,"number,number");
				// Same selection as max1: int only when both are ints, long only when both pass
				// isLong, otherwise doubles.
				if (params.get(0).isInt() && params.get(1).isInt())
					return Var.createValue(Math.min(params.get(0).asInt(),params.get(1).asInt()));
				else
				if (params.get(0).isLong() && params.get(1).isLong())
					return Var.createValue(Math.min(params.get(0).asLong(),params.get(1).asLong()));
				else
					return Var.createValue(Math.min(params.get(0).asDouble(),params.get(1).asDouble()));
			}
		});
		Functions.gf().add(new Functions.Func("limit") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=3) invalidNumberOfParams(script,"number,number,number");
				// The comparison is in doubles, but the matching argument Var itself is returned,
				// so the result keeps that argument's kind, e.g. (5, 0, 3) returns the third
				// argument 3.
				double v = params.get(0).asDouble();
				double min = params.get(1).asDouble();
				double max = params.get(2).asDouble();
				// The lower bound is tested first, so when min is greater than max a value below
				// min still returns min.
				if (v<min) return params.get(1);
				if (v>max) return params.get(2);
				return params.get(0);
			}
		});
		Functions.gf().add(new Functions.Func("primes") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				long v = params.get(0).asLong();
				// Negative input is clamped to 0 before calling MathUtil.primes.
				if (v<0) v = 0;
				long[] primes = MathUtil.primes(v);
				Var vv = Var.createArray();
				// The long[] from MathUtil is copied into a script array indexed from 0.
				for (int i=0;i<primes.length;i++) vv.addVar(i,Var.createValue(primes[i]));
				return vv;
			}
		});
		Functions.gf().add(new Functions.Func("factor") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=1) invalidNumberOfParams(script,"number");
				long v = params.get(0).asLong();
				// As in primes, a negative number is clamped to 0 before it reaches
				// MathUtil.factor.
				if (v<0) v = 0;
				long[] primes = MathUtil.factor(v);
				Var vv = Var.createArray();
				for (int i=0;i<primes.length;i++) vv.addVar(i,Var.createValue(primes[i]));
				return vv;
			}
		});
		Functions.gf().add(new Functions.Func("gcd") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()<2) invalidNumberOfParams(script,"number,number{,number...}");
				// Exactly two arguments use the pair form of MathUtil.gcd; three or more are
				// gathered into a long[] for the array form.
				if (params.size()==2) {
					long a = params.get(0).asLong();
					long b = params.get(1).asLong();
					return Var.createValue(MathUtil.gcd(a,b));				
				} else {
					long v[] = new long[params.size()];
					for (int i=0;i<params.size();i++) v[i] = params.get(i).asLong();
					return Var.createValue(MathUtil.gcd(v));				
				}
			}
		});
		Functions.gf().add(new Functions.Func("lcm") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()<2) invalidNumberOfParams(script,"number,number{,number...}");
				// Same split as gcd: the pair form of MathUtil.lcm for two arguments, the array
				// form for more.
				if (params.size()==2) {
					long a = params.get(0).asLong();
					long b = params.get(1).asLong();
					return Var.createValue(MathUtil.lcm(a,b));				
				} else {
					long v[] = new long[params.size()];
					for (int i=0;i<params.size();i++) v[i] = params.get(i).asLong();
					return Var.createValue(MathUtil.lcm(v));				
				}
			}
		});
		Functions.gf().add(new Functions.Func("toFrac") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()==0 || params.size()>2) invalidNumberOfParams(script,"number{,maxDenominator}");
				// With no second argument the denominator bound is Long.MAX_VALUE.
				long maxd = Long.MAX_VALUE;
				if (params.size()==2) maxd = params.get(1).asLong();
				long[] a = MathUtil.toFraction(params.get(0).asDouble(),maxd);
				Var result = Var.createStruct();
				// The returned array holds the integer part, numerator and denominator in that
				// order; Int is added when nonzero or when there is no fractional part, so 0 still
				// shows Int 0 while 0.5 shows only Num and Denum.
				if (a[0]!=0 || a[1]==0) result.addVar(Var.createValue("Int",a[0]));
				if (a[1]!=0) {
					result.addVar(Var.createValue("Num",a[1]));
					result.addVar(Var.createValue("Denum",a[2]));
				}
				// Error is the input minus the integer part and the fraction it built, and is
				// added only when it is nonzero, i.e. when the fraction does not reproduce the
				// input exactly.
				double err = params.get(0).asDouble()-a[0]-(double)a[1]/a[2];
				if (err!=0) result.addVar(Var.createValue("Error",err));
				return result;				
			}
		});
		Functions.gf().add(new Functions.Func("toInchFrac") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()==0 || params.size()>2) invalidNumberOfParams(script,"number");
				// Only the first argument reaches MathUtil.toInchFraction, which returns integer
				// part, numerator and denominator as ints.
				int[] a = MathUtil.toInchFraction(params.get(0).asDouble());
				Var result = Var.createArray();
				// Fields are filled as in toFrac: Int when nonzero or when no fractional part
				// exists, and Num and Denum only for a nonzero numerator.
				if (a[0]!=0 || a[1]==0) result.addVar(Var.createValue("Int",a[0]));
				if (a[1]!=0) {
					result.addVar(Var.createValue("Num",a[1]));
					result.addVar(Var.createValue("Denum",a[2]));
				}
				// Error is the input minus the integer part and the fraction, and is added only
				// when it is nonzero.
				double err = params.get(0).asDouble()-a[0]-(double)a[1]/a[2];
				if (err!=0) result.addVar(Var.createValue("Error",err));
				return result;				
			}
		});
		Functions.gf().add(new Functions.Func("roundDigits") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()==0 || params.size()!=2) invalidNumberOfParams(script,"number,digits");
				// The digit count is read with asInt and passed to MathUtil.roundDigits together
				// with the value as a double.
				return Var.createValue(MathUtil.roundDigits(params.get(0).asDouble(),params.get(1).asInt()));				
			}
		});
		
		Functions.gf().add(new Functions.Func("polyfit") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size()!=3) invalidNumberOfParams(script,"degree,y,x");
				int degree = params.get(0).asInt();
				// Arguments 1 and 2 are each turned into a double[] with getDoubleArray, so an
				// array, a vector or a single number is accepted.
				double[] x = getDoubleArray(params.get(1));
				double[] y = getDoubleArray(params.get(2));
				// The coefficient array from Polyfit.fit is wrapped whole into one Var for the
				// script.
				double[] a = Polyfit.fit(degree,x,y);
				return Var.createValue(a);
			}
		});
	}

	
}
