/*
 * Wraps a byte array as a script value, turning it into numbers by reading the bytes as a
 * little-endian integer and, for 4 or 8 bytes, as raw IEEE float or double bits. Setters replace
 * the whole array instead of editing it. String output is a $-delimited hex dump, while toString
 * switches to a quoted string when every byte is printable. findFunc tries the inherited lookup
 * first, then a lazily built static table that holds "length".
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.StringUtil;
import dk.talrozo.util.Vector;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class VarValueBytes extends VarValue {
	private byte[] value;
	private static Functions functions=null;

	public VarValueBytes() {
		value = new byte[0];
	}

	public VarValueBytes(String value) {
		try {
			this.value = value.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			this.value = value.getBytes();
		}
	}

	public VarValueBytes(byte[] value) {
		this.value = value;
	}

	@Override
	public String typeName() {
		return "bytes";
	}

	/**
	 * The new instance holds the same array reference, so changes made through asBytes are seen by
	 * both.
	 */
	@Override
	public VarValueBytes clone() {
		return new VarValueBytes(value);
	}

	@Override
	public boolean asBoolean() {
		// An empty array is false, and more than 8 bytes makes asLong throw.
		if (value.length > 0 && asLong() != 0) {
			return true;
		}
		return false;
	}

	@Override
	public char asChar() {
		if (value.length == 1) {
			return (char) (value[0] & 0xff);
		}
		return 0;
	}

	@Override
	public float asFloat() {
		// Four bytes are read as float bits; any other length up to 8 is read as double bits, with
		// the missing high bytes taken as zero.
		if (value.length == 4) {
			return Float.intBitsToFloat((int) asLong());
		} else {
			return (float) Double.longBitsToDouble(asLong());
		}
	}

	@Override
	public double asDouble() {
		if (value.length == 4) {
			return Float.intBitsToFloat((int) asLong());
		} else {
			return Double.longBitsToDouble(asLong());
		}
	}

	@Override
	public Complex asComplex() {
		throw new VarExceptions.ConversionException("bytes cannot be converted");
	}

	@Override
	public Vector asVector() {
		throw new VarExceptions.ConversionException("bytes cannot be converted");
	}

	@Override
	public Matrix asMatrix() {
		throw new VarExceptions.ConversionException("bytes cannot be converted");
	}

	@Override
	public int asInt() {
		return (int) asLong();
	}

	@Override
	public long asLong() {
		// Byte i fills bits 8*i upward, so {0x01, 0x02} gives 0x0201 = 513. Masking with 0xff
		// stops negative bytes from sign-extending, and an empty array gives 0.
		if (value.length <= 8) {
			long l = 0;
			for (int i = 0; i < value.length; i++) {
				l |= ((long) (value[i] & 0xff)) << i * 8;
			}
			return l;
		}
		throw new VarExceptions.ConversionException("bytes cannot be converted");
	}

	@Override
	public byte[] asBytes() {
		return value;
	}

	@Override
	public String asString() {
		return "$" + StringUtil.hexNN(value) + "$";
	}

	public String toString() {
		// Java bytes are signed, so 0x80–0xFF arrive as negatives and fail the < 32 test; only
		// 32–126 plus CR and LF count as text.
		boolean txt = true;
		for (int i = 0; i < value.length; i++) {
			if (value[i] == 13 || value[i] == 10) {
				// line breaks still count as text
			} else if (value[i] < 32) {
				txt = false;
				break;
			} else if (value[i] >= 127) {
				txt = false;
				break;
			}
		}
		if (txt) {
			return "\"" + new String(value) + "\"";
		} else
			return "$" + StringUtil.hexNN(value) + "$";
	}

	@Override
	public boolean canBoolean() {
		return false;
	}

	@Override
	public boolean canChar() {
		if (value.length == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canFloat() {
		if (value.length == 4) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canDouble() {
		if (value.length == 4 || value.length == 8) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canComplex() {
		return false;
	}

	@Override
	public boolean canVector() {
		return false;
	}

	@Override
	public boolean canMatrix() {
		return false;
	}

	@Override
	public boolean canInt() {
		if (value.length == 4) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canLong() {
		if (value.length == 8) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canString() {
		return true;
	}

	public boolean isChar() {
		return false;
	}

	@Override
	public boolean isString() {
		return false;
	}

	@Override
	public boolean isBytes() {
		return true;
	}

	@Override
	protected void set(double value) {
		set(Double.doubleToLongBits(value));
	}

	@Override
	protected void set(long value) {
		byte[] b = new byte[8];
		// Always stores exactly 8 little-endian bytes, whatever the old length was.
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) value;
			value >>= 8;
		}
		this.value = b;
	}

	@Override
	protected void set(String value) {
		byte[] b = new byte[value.length()];
		for (int i = 0; i < value.length(); i++) {
			b[i] = (byte) value.charAt(i);
		}
		this.value = b;
	}

	@Override
	protected void set(byte[] value) {
		this.value = value;
	}

	@Override
	protected void set(VarValue value) {
		set(value.asBytes());
	}

	@Override
	protected void clear() {
		value = new byte[0];
	}

	/**
	 * The table is built on the first lookup and shared by every instance; "length" casts its
	 * bound value back to this class.
	 */
	private static Functions.FuncVarValue findFuncStatic(String name) {
		if (functions == null) {
			functions = new Functions();
			functions.add(new Functions.FuncVarValue("length") {
				public Var execute(VarValue value, Script script, List<Var> params) {
					VarValueBytes v = (VarValueBytes) value;
					return Var.createValue(v.value.length);
				}
			});
		}
		return (Functions.FuncVarValue) functions.find(name);
	}

	public int getSize() {
		return value.length;
	}

	@Override
	public Functions.FuncVarValue findFunc(String name) {
		Functions.FuncVarValue func = super.findFunc(name);
		if (func == null)
			func = findFuncStatic(name);
		// The function object is shared, so setValue binds it to this instance on every lookup.
		if (func != null)
			func.setValue(this);
		return func;
	}
}
