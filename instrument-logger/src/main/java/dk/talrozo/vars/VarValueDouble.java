/*
 * Holds a double checked against an inclusive min and max range on every set call, with script
 * parameters "min,max" to change that range. A range equal to plus or minus Float.MAX_VALUE marks
 * the value as a float: typeName then reports "float" and asBytes emits four bytes instead of
 * eight. Conversions to int, long, char and float throw RangeCheckException when the value lies
 * outside the target range. A static table holds the script function format, built on first lookup
 * and bound to the instance by findFunc.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.text.NumberFormat;
import java.util.List;

public class VarValueDouble extends VarValue {
	// ------------------------------------------------------------ Public

	public VarValueDouble() {
		value = 0;
		min = -Double.MAX_VALUE;
		max = Double.MAX_VALUE;
	}

	public VarValueDouble(double v) {
		value = v;
		min = -Double.MAX_VALUE;
		max = Double.MAX_VALUE;
	}

	/**
	 * mi and ma are the inclusive bounds that set(long) and set(double) enforce.
	 */
	public VarValueDouble(double v, double mi, double ma) {
		value = v;
		min = mi;
		max = ma;
	}

	@Override
	public VarValueDouble clone() {
		return new VarValueDouble(value, min, max);
	}

	/**
	 * Expects "min,max"; the text is split on the comma and each part is converted by
	 * Support.stringToDouble.
	 */
	@Override
	public void setParams(String params) {
		String val[] = params.split("[,]");
		min = Support.stringToDouble(val[0]);
		max = Support.stringToDouble(val[1]);
	}

	/**
	 * Returns "" for either unbounded float or unbounded double range, so those ranges are never
	 * written out as numbers.
	 */
	@Override
	public String getParams() {
		if (min == -Float.MAX_VALUE && max == Float.MAX_VALUE)
			return "";
		if (min == -Double.MAX_VALUE && max == Double.MAX_VALUE)
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append(min);
		sb.append(',');
		sb.append(max);
		return sb.toString();
	}

	/**
	 * Marks the value as a float, which changes typeName and the byte width of asBytes.
	 */
	public void setParamsFloat() {
		min = -Float.MAX_VALUE;
		max = Float.MAX_VALUE;
	}

	@Override
	public String typeName() {
		if (min == -Float.MAX_VALUE && max == Float.MAX_VALUE)
			return "float";
		return "double";
	}

	@Override
	public boolean asBoolean() {
		if (value != 0) return true;
		return false;
	}

	@Override
	public char asChar() {
		if (value < 0 || value > Character.MAX_VALUE)
			throw new VarExceptions.RangeCheckException(value + " is outside char range");

		return (char) value;
	}

	@Override
	public float asFloat() {
		if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE)
			throw new VarExceptions.RangeCheckException(value + " is outside float range");

		return (float) value;
	}

	@Override
	public double asDouble() {
		return value;
	}

	/**
	 * Float-ranged values give the four little-endian bytes of the float bits, others the eight
	 * bytes of the double bits, lowest byte first.
	 */
	@Override
	public byte[] asBytes() {
		if (min == -Float.MAX_VALUE && max == Float.MAX_VALUE) {
			byte[] b = new byte[4];
			long l = Float.floatToIntBits((float)value);
			for (int i = 0; i < 4; i++) {
				b[i] = (byte) l;
				l >>= 8;
			}
			return b;
		} else {
			byte[] b = new byte[8];
			long l = Double.doubleToLongBits(value);
			for (int i = 0; i < 8; i++) {
				b[i] = (byte) l;
				l >>= 8;
			}
			return b;
		}
	}

	@Override
	public Complex asComplex() {
		return new Complex(value, 0);
	}

	@Override
	public Vector asVector() {
		return new Vector(value);
	}

	@Override
	public Matrix asMatrix() {
		return new Matrix(value);
	}

	@Override
	public int asInt() {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new VarExceptions.RangeCheckException(value + " is outside int range");

		return (int) value;
	}

	@Override
	public long asLong() {
		if (value < Long.MIN_VALUE || value > Long.MAX_VALUE)
			throw new VarExceptions.RangeCheckException(value + " is outside long range");

		return (long) value;
	}

	@Override
	public String asString() {
		return Double.toString(value);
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
		if (value >= -Float.MAX_VALUE && value <= Float.MAX_VALUE) return true;
		return false;
	}

	@Override
	public boolean canDouble() {
		return true;
	}

	@Override
	public boolean canComplex() {
		return true;
	}

	@Override
	public boolean canVector() {
		return true;
	}

	@Override
	public boolean canMatrix() {
		return true;
	}

	@Override
	public boolean canInt() {
		if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) return true;
		return false;
	}

	@Override
	public boolean canLong() {
		if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) return true;
		return false;
	}

	@Override
	public boolean canString() {
		return true;
	}

	@Override
	public boolean isFloat() {
		if (value >= -Float.MAX_VALUE && value <= Float.MAX_VALUE) return true;
		return false;
	}

	@Override
	public boolean isDouble() {
		return true;
	}

	@Override
	protected void set(long v) {
		if (v < min || v > max)
			throw new VarExceptions.RangeCheckException(v + " is outside range");
		value = v;
	}

	/**
	 * NaN fails both comparisons and so also passes the range check.
	 */
	@Override
	protected void set(double v) {
		// Infinite values are always accepted
		if ((v < min || v > max) && v != Double.POSITIVE_INFINITY && v != Double.NEGATIVE_INFINITY)
			throw new VarExceptions.RangeCheckException(v + " is outside range");
		value = v;
	}

	@Override
	protected void set(String v) {
		set(Support.stringToDouble(v));
	}

	@Override
	protected void set(VarValue v) {
		set(v.asDouble());
	}

	@Override
	protected void clear() {
		value = 0;
	}

	/**
	 * Changes value through the min and max check of set, and returns the sum truncated,
	 * e.g. 2.5 plus 1 stores 3.5 and returns 3.
	 */
	@Override
	protected long valueAdd(long inc) {
		set(value + inc);
		return (long)value;
	}

	@Override
	protected double valueAdd(double inc) {
		set(value + inc);
		return value;
	}

	@Override
	public String toString() {
		return Double.toString(value);
	}
	
	/**
	 * Shares one function table across all instances, created on the first lookup.
	 */
	private static Functions.FuncVarValue findFuncStatic(String fname) {
		if (functions == null) {
			functions = new Functions();
			// NumberFormat.getInstance uses the default locale, so grouping and decimal separators
			// follow it.
			functions.add(new Functions.FuncVarValue("format") {
				public Var execute(VarValue valueObj, Script script, List<Var> params) {
					NumberFormat nf = NumberFormat.getInstance();
					switch(params.size()) {
					// With two parameters the first also sets both fraction limits, e.g.
					// format(2,4) gives 2 to 4 integer digits and exactly 2 fraction digits.
					case 2:
						nf.setMinimumIntegerDigits(params.get(0).asInt());
						nf.setMaximumIntegerDigits(params.get(1).asInt());
						nf.setMinimumFractionDigits(params.get(0).asInt());
						nf.setMaximumFractionDigits(params.get(0).asInt());
						break;
					case 4:
						nf.setMinimumIntegerDigits(params.get(0).asInt());
						nf.setMaximumIntegerDigits(params.get(1).asInt());
						nf.setMinimumFractionDigits(params.get(2).asInt());
						nf.setMaximumFractionDigits(params.get(3).asInt());
						break;
					default:
						invalidNumberOfParams(script, "minIntDigits,maxIntDigits,minFracDigits,maxFracDigits");
					}
					return Var.createValue(nf.format(valueObj.asDouble()));
				}
			});
		}

		return (Functions.FuncVarValue) functions.find(fname);
	}

	/**
	 * Inherited functions win over the local table; a found function is bound to this value before
	 * it is returned.
	 */
	@Override
	public Functions.FuncVarValue findFunc(String fname) {
		Functions.FuncVarValue v = super.findFunc(fname);
		if (v == null)
			v = findFuncStatic(fname);
		if (v != null)
			v.setValue(this);
		return v;
	}

	// ------------------------------------------------------------ Private

	private double value;
	/**
	 * Inclusive bounds; -Double.MAX_VALUE and Double.MAX_VALUE mean unbounded.
	 */
	private double min;
	private double max;
	private static Functions functions = null;
}
