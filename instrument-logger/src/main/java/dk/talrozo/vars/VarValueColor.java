/*
 * Wraps an AWT Color as a script value. Its numeric form is the packed ARGB int from getRGB, and
 * its text form comes from ColorUtil's name conversion in both directions. It reports itself as
 * int and long so that integer-based code can use it, while floating, complex, vector and matrix
 * conversions return zero or empty defaults. findFunc adds a "name" function from a lazily built
 * static table after the inherited lookup.
 */
package dk.talrozo.vars;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.awt.Color;
import java.util.List;

public class VarValueColor extends VarValue {
	private Color value;
	private static Functions functions = null;

	public VarValueColor() {
		value = Color.BLACK;
	}

	public VarValueColor(Color value) {
		this.value = value;
	}

	@Override
	public String typeName() {
		return "color";
	}

	@Override
	public VarValueColor clone() {
		return new VarValueColor(value);
	}

	
	@Override
	public void setParams(String params) {
	}

	/**
	 * Colors give fixed defaults here rather than throwing, so these conversions never fail.
	 */
	@Override
	public boolean asBoolean() {
		return false;
	}

	@Override
	public char asChar() {
		return 0;
	}

	@Override
	public double asDouble() {
		return 0;
	}

	@Override
	public Complex asComplex() {
		return new Complex();
	}

	@Override
	public Vector asVector() {
		return new Vector();
	}

	@Override
	public Matrix asMatrix() {
		return new Matrix();
	}

	@Override
	public float asFloat() {
		return 0;
	}

	@Override
	public int asInt() {
		return value.getRGB();
	}

	@Override
	public long asLong() {
		return asInt();
	}

	public String asString() {
		return ColorUtil.colorToName(value);
	}

	public Color asColor() {
		return value;
	}	

	@Override
	public byte[] asBytes() {
		// Little-endian order puts blue in b[0], green in b[1], red in b[2] and alpha in b[3], so
		// opaque red (0xFFFF0000) gives {0, 0, -1, -1}.
		byte b[]= new byte[4];
		int i=asInt();
		b[0]=(byte) i;
		b[1]=(byte) (i >> 8);
		b[2]=(byte) (i >> 16);
		b[3]=(byte) (i >> 24);
		return b;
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
	public boolean isInt() {
		return true;
	}

	@Override
	public boolean isLong() {
		return true;
	}
	
	public boolean isColor() {
		return true;
	}

	@Override
	protected void clear() {
		value = Color.BLACK;
	}

	public String toString() {
		return ColorUtil.colorToName(value);
	}

    protected void set(long value) {
    	// Color(int) uses only the low 24 bits and makes the color opaque, so any alpha in the
    	// number is dropped.
    	this.value=new Color((int)value);
    }
    
    protected void set(Color value) {
    	this.value=value;
    }
    
	@Override
	protected void set(double value) {
		throw new VarExceptions.ValueException("Not supported by type");
	}

	protected void set(String value) {
		this.value=ColorUtil.nameToColor(value);
	}

	/**
	 * A color copies the reference, a string is parsed as a name, an int is taken as packed RGB,
	 * and any other type goes through its string form.
	 */
	protected void set(VarValue value) {
		if (value.isColor()) {
			this.value=((VarValueColor) value).value;
		} else if (value.isString()) {
			set(value.asString());
		} else if (value.isInt()) {
			set(value.asInt());
		} else {
			set(value.asString());
		}
	}

	private static Functions.FuncVarValue findFuncStatic(String name) {
		if (functions == null) {
			functions = new Functions();
			functions.add(new Functions.FuncVarValue("name") {
				public Var execute(VarValue value, Script script,
						List<Var> params) {
					// Takes no arguments and returns the name ColorUtil gives the bound color.
					if (params.size() != 0) {
						invalidNumberOfParams(script, "");
					}
					return Var.createValue(ColorUtil.colorToName(value
							.asColor()));
				}
			});
		}
		return (Functions.FuncVarValue) functions.find(name);
	}
	
	@Override
	public Functions.FuncVarValue findFunc(String name) {
		Functions.FuncVarValue func = super.findFunc(name);
		if (func == null)
			func = findFuncStatic(name);
		if (func != null)
			func.setValue(this);
		return func;
	}
}
