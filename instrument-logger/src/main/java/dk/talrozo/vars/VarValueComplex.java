/*
 * Wraps a Complex number as a script value. Conversions to char, int, long, float and double
 * succeed only when the value is real and, for int, long and float, within that type's range;
 * otherwise they throw RangeCheckException. Vector and matrix forms use the magnitude, and the
 * byte form packs both parts as IEEE doubles. Setters from numbers and strings give a zero
 * imaginary part. findFunc adds format, r, i, v and a from a lazily built static table after the
 * inherited lookup.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.text.NumberFormat;
import java.util.List;

public class VarValueComplex extends VarValue {
	private Complex value;
	private static Functions functions=null;

	public VarValueComplex() {
		value = new Complex();
	}
	
	public VarValueComplex(double value) {
		this.value = new Complex(value,0);
	}

	public VarValueComplex(double real,double imag) {
		this.value = new Complex(real,imag);
	}
	
	public VarValueComplex(Complex value) {
		this.value = value;
	}

	@Override
	public VarValueComplex clone() {
		return new VarValueComplex(value);
	}

	public Var real() {
		return Var.createValue(value.real());
	}

	public Var imag() {
		return Var.createValue(value.imag());
	}

	public Var absImag() {
		return Var.createValue(Math.abs(value.imag()));
	}

	@Override
	public void setParams(String params) {
	}

	@Override
	public String getParams() {
		return "";
	}
	
	@Override
	public String typeName() {
		return "complex";
	}

	public boolean isNaN() {
		return value.isNaN();
	}
	
	public boolean isInfinite() {
		return value.isInfinite();
	}
	
	public double abs() {
		return value.abs();
	}

	/**
	 * Compares exact components with ==, so NaN parts never match and 0.0 equals -0.0.
	 */
	public boolean equal(Complex v) {
		if (value.real()==v.real() && value.imag()==v.imag()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean asBoolean() {
		// Only 0+0i is false; any nonzero real or imaginary part makes it true.
		if (value.real()==0 && value.imag()==0) {
			return false;
		}
		return true;
	}

	@Override
	public char asChar() {
		if (!value.isReal()) {
			throw new VarExceptions.RangeCheckException(value+" is a complex number");
		}
		return (char) value.real();
	}

	@Override
	public float asFloat() {
		if (!value.isReal()) {
			throw new VarExceptions.RangeCheckException(value+" is a complex number");
		}
		double d=value.real();
		// The bounds are -MAX_VALUE..MAX_VALUE because Float.MIN_VALUE is the smallest positive
		// float, not the most negative one.
		if (d<-Float.MAX_VALUE || d>Float.MAX_VALUE) {
			throw new VarExceptions.RangeCheckException(d+" is outside float range");
		}		
		return (float) d;
	}
	
	@Override
	public double asDouble() {
		if (!value.isReal()) {
			throw new VarExceptions.RangeCheckException(value+" is a complex number");
		}
		return value.real();
	}

	@Override
	public Complex asComplex() {
		return value;
	}

	@Override
	public Vector asVector() {
		return new Vector(value.abs());
	}

	@Override
	public Matrix asMatrix() {
		return new Matrix(value.abs());
	}

	@Override
	public int asInt() {
		if (!value.isReal()) {
			throw new VarExceptions.RangeCheckException(value+" is a complex number");
		}
		double d=value.real();
		// The check is done in double, so 3e9 is rejected here instead of being clamped by the
		// (int) cast.
		if (d<Integer.MIN_VALUE || d>Integer.MAX_VALUE) {
			throw new VarExceptions.RangeCheckException(d+" is outside int range");
		}		
		return (int) d;
	}
	
	@Override
	public long asLong() {
		if (!value.isReal()) {
			throw new VarExceptions.RangeCheckException(value+" is a complex number");
		}
		double d=value.real();
		if (d<Long.MIN_VALUE || d>Long.MAX_VALUE) {
			throw new VarExceptions.RangeCheckException(d+" is outside long range");
		}		
		return (long) d;
	}

	@Override
	public String asString() {
		return value.toString();
	}

	@Override
	public boolean canBoolean() {
		return false;
	}

	@Override
	public boolean canChar() {
		return false;
	}

	@Override
	public boolean canFloat() {
		// Uses the same range test as asFloat, so callers can check before converting instead of
		// catching.
		if (value.isReal() && (value.real()>=-Float.MAX_VALUE && value.real()<=Float.MAX_VALUE)) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canDouble() {
		return value.isReal();
	}

	@Override
	public boolean canComplex() {
		return true;
	}

	@Override
	public boolean canVector() {
		return (value.isReal());
	}

	@Override
	public boolean canMatrix() {
		return false;
	}

	@Override
	public boolean canInt() {
		if (value.isReal() && (value.real()>=Integer.MIN_VALUE && value.real()<=Integer.MAX_VALUE)) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canLong() {
		if (value.isReal() && (value.real()>=Long.MIN_VALUE && value.real()<=Long.MAX_VALUE)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canString() {
		return true;
	}

	public boolean isFloat() {
		return false;
	}
	
	@Override
	public boolean isDouble() {
		return false;
	}
	
	@Override
	public boolean isComplex() {
		return true;
	}

	@Override
	public byte[] asBytes() {
		// The real part's bits go in b[0..7] and the imaginary part's in b[8..15], each
		// little-endian; 1+0i gives b[6] = 0xF0, b[7] = 0x3F and zeros elsewhere.
		byte b[]= new byte[16];
		long l=Double.doubleToLongBits(value.real());
		for (int i=0;i<8;i++) {
			b[i]=(byte)l;
			l>>=8;
		}
		l=Double.doubleToLongBits(value.imag());
		for (int i=0;i<8;i++) {
			b[i+8]=(byte)l;
			l>>=8;
		}
		return b;
	}
	
	@Override
	protected void set(long value) {
		this.value = new Complex(value,0);
	}

	@Override
	protected void set(double value) {
		this.value = new Complex(value,0);
	}

	protected void set(Complex value) {
		this.value = value;
	}

	@Override
	protected void set(String value) {
		set(Support.stringToDouble(value));
	}
	
	@Override
	protected void set(VarValue value) {
		set(value.asComplex());
	}
	
	@Override
	protected void clear() {
		value = new Complex();
	}

	@Override
	protected long valueAdd(long value) {
		// Adds a real amount and returns the new real part truncated toward zero, so 2.7+1i plus 1
		// returns 3.
		this.value = this.value.add(value);
		return (long) this.value.real();
	}

	@Override
	protected double valueAdd(double value) {
		// Adds a real amount and returns the new real part, fraction included.
		this.value = this.value.add(value);
		return this.value.real();
	}

	@Override
	public String toString() {
		return value.toString();
	}

	private static Functions.FuncVarValue findFuncStatic(String name) {
		if (functions == null) {
			functions = new Functions();
			functions.add(new Functions.FuncVarValue("format") {
				public Var execute(VarValue value, Script script, List<Var> params) {
					// NumberFormat.getInstance uses the default locale, so the decimal separator
					// follows it; grouping is turned off so large parts print without separators.
					NumberFormat nf = NumberFormat.getInstance();
					nf.setGroupingUsed(false);
					switch(params.size()) {
					// With two parameters the first is both the minimum integer digit count and
					// the fixed fraction digit count, and the second caps the integer digits.
					case 2:
						nf.setMinimumIntegerDigits(params.get(0).asInt());nf.setMaximumIntegerDigits(params.get(1).asInt());
						nf.setMinimumFractionDigits(params.get(0).asInt());nf.setMaximumFractionDigits(params.get(0).asInt());
   						break;
					// Four parameters give min and max integer digits, then min and max fraction
					// digits; 1,3,2,2 on 1.5-2i yields "1.50-2.00" followed by
					// Complex.complexChar.
					case 4:
						nf.setMinimumIntegerDigits(params.get(0).asInt());nf.setMaximumIntegerDigits(params.get(1).asInt());
						nf.setMinimumFractionDigits(params.get(2).asInt());nf.setMaximumFractionDigits(params.get(3).asInt());
						break;
					default:
						invalidNumberOfParams(script, "minIntDigits,maxIntDigits,minFracDigits,maxFracDigits");
					}
					StringBuilder sb=new StringBuilder();
					sb.append(nf.format(value.asComplex().real()));
					// The sign is written separately and the imaginary part is formatted as its
					// absolute value, so a negative never prints as "+-".
					sb.append(value.asComplex().imag()<0?'-':'+');
					sb.append(nf.format(Math.abs(value.asComplex().imag()))+Complex.complexChar); 
					return Var.createValue(sb.toString());
				}
			}); 
			functions.add(new Functions.FuncVarValue("r") {
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() != 0) {
						invalidNumberOfParams(script, "no parameters");
					}
					return Var.createValue(value.asComplex().real());
				}
			}); 
			functions.add(new Functions.FuncVarValue("i") {
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() != 0) {
						invalidNumberOfParams(script, "no parameters");
					}
					return Var.createValue(value.asComplex().imag());
				}
			});
			functions.add(new Functions.FuncVarValue("v") {
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() != 0) {
						invalidNumberOfParams(script, "no parameters");
					}
					return Var.createValue(value.asComplex().abs());
				}
			});
			// Returns the phase angle from Complex.phase, while "v" above gives the magnitude.
			functions.add(new Functions.FuncVarValue("a") {
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() != 0) {
						invalidNumberOfParams(script, "no parameters");
					}
					return Var.createValue(value.asComplex().phase());
				}
			});
		}
		return (Functions.FuncVarValue) functions.find(name);
	}
	
	@Override
	public Functions.FuncVarValue findFunc(String name) {
		Functions.FuncVarValue func=super.findFunc(name);
		if (func==null)
			func=findFuncStatic(name);
		if (func!=null)
			func.setValue(this);
		return func;
	}
}
