/*
 * Holds one 16-bit char as a script value, using its numeric code for boolean, integer, floating,
 * complex, vector and matrix conversions and a one-character string for text. Setters cast numbers
 * to char, take a one-character string (other lengths are a range error), or read another value
 * through asChar. findFunc adds toLowerCase and toUpperCase from a lazily built static table after
 * the inherited lookup.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.util.List;

public class VarValueChar extends VarValue {
	protected char value;
	private static Functions functions = null;

	public VarValueChar() {
		value = 0;
	}
	
	public VarValueChar(char value) {
		this.value = value;
	}

	@Override
	public VarValue clone() {
		return new VarValueChar(value);
	}
	
	@Override
	public String typeName() {
		return "char";
	}

	@Override
	public boolean asBoolean() {
		if (value != 0) {
			return true;
		}
		return false;
	}

	@Override
	public char asChar() {
		return value;
	}

	@Override
	public double asDouble() {
		return value;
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
	public float asFloat() {
		return value;
	}

	@Override
	public int asInt() {
		return value;
	}

	@Override
	public long asLong() {
		return value;
	}

	@Override
	public byte[] asBytes() {
		byte b[]=new byte[1];
		b[0]=(byte)value;
		return b;
	}
	
	public String asString() {
		return String.valueOf(value);
	}

	@Override
	public boolean canBoolean() {
		return true;
	}

	@Override
	public boolean canChar() {
		return true;
	}

	@Override
	public boolean canDouble() {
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
	public boolean canFloat() {
		return false;
	}

	@Override
	public boolean canInt() {
		return true;
	}

	@Override
	public boolean canLong() {
		return true;
	}
	
	@Override
	public boolean canString() {
		return true;
	}

	@Override
	public boolean isChar() {
		return true;
	}

	@Override
	protected void clear() {
		value = 0;
	}

	@Override
	protected void set(long value) {
		if (value < 0 || value > 65535) {
			throw new VarExceptions.RangeCheckException(value + " is outside range");
		}
		this.value = (char) value;
	}

	@Override
	protected void set(double value) {
		if (value < 0 || value > 65535) {
			throw new VarExceptions.RangeCheckException(value + " is outside range");
		}
		this.value = (char) value;
	}

	@Override
	protected void set(String value) {
		if (value.length()!=1) {
			throw new VarExceptions.RangeCheckException(value + " is outside range");
		}
		this.value = value.charAt(0);
	}
	
	@Override
	protected void set(VarValue value) {
		set(value.asChar());
	}

	@Override
	protected long valueAdd(long value) {
		// Arithmetic wraps modulo 65536, so 'a' (97) plus 1 gives 98 and 0 plus -1 gives 65535;
		// the new code is returned.
		this.value += (char) value;
		return this.value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	/**
	 * Both case functions build new values with Character.toLowerCase/toUpperCase and leave the
	 * bound char unchanged.
	 */
	private static Functions.FuncVarValue findFuncStatic(String name) {
		if (functions == null) {
			functions = new Functions();
			functions.add(new Functions.FuncVarValue("toLowerCase") {
				public Var execute(VarValue value, Script script, List<Var> params) {
					VarValueChar v = (VarValueChar) value;
					return Var.createValue(Character.toLowerCase(v.value));
				}
			});
			functions.add(new Functions.FuncVarValue("toUpperCase") {
				public Var execute(VarValue value, Script script, List<Var> params) {
					VarValueChar v = (VarValueChar) value;
					return Var.createValue(Character.toUpperCase(v.value));
				}
			});
		}
		return (Functions.FuncVarValue) functions.find(name);
	}

	@Override
	public Functions.FuncVarValue findFunc(String name) {
		// Inherited functions win; the static table is consulted only when the base lookup finds
		// nothing.
		Functions.FuncVarValue func = super.findFunc(name);
		if (func == null)
			func = findFuncStatic(name);
		if (func != null)
			func.setValue(this);
		return func;
	}
}
