/*
 * Defines the common base for every script value: type conversion (as*), convertibility tests
 * (can*), kind tests (is*) and internal setters that subclasses override for the kinds they
 * support. Static getType builds a value from a type name, checking the built-in names first and
 * then user types registered through addUserType. A shared, lazily built table of script functions
 * (asString, format*, toString and so on) is bound to a receiver by findFunc before it is
 * returned. Defaults here either answer false or null or throw SyntaxException, so a subclass only
 * overrides what its kind can do.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Functions.FuncVarValue;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.StringUtil;
import dk.talrozo.util.Vector;
import dk.talrozo.vars.VarExceptions.IndexException;
import dk.talrozo.vars.VarExceptions.SyntaxException;

import java.awt.Color;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VarValue {

	// ------------------------------------------------------------------------
	// ---- Public's
	// ------------------------------------------------------------------------
	/**
	 * Compare two VarValues. Will compare with asDouble if either is a double,
	 * then asLong if valid, by magnitude if complex, otherwise as Strings
	 * 
	 * @param v
	 * @return 1 if this is greater, -1 if less, 0 if equal.
	 */
	public int compareTo(VarValue v) {
		// Doubles win: if either side reports isDouble, both are compared through asDouble, so a
		// double 2.5 against a long 3 gives -1. Otherwise longs are compared numerically when both
		// sides canLong.
		if(!isDouble() && !v.isDouble())
		{
			if(canLong() && v.canLong())
			{
				long v1 = asLong();
				long v2 = v.asLong();
				if (v1>v2)
					return 1;
				else if(v1<v2)
					return -1;
				else
					return 0;
			}
			else
			{
				// With no double and no common long form, two non-complex values fall back to
				// String.compareTo, which orders by character codes rather than numeric value.
				if(!isComplex() && !v.isComplex())
				{
					String v1 = asString();
					String v2 = v.asString();
					return v1.compareTo(v2);
				}
				else
				{
					// If either side is complex, both are reduced to their magnitude through
					// asComplex().abs(), so 3+4i and 5 compare as equal.
					double v1 = asComplex().abs();
					double v2 = v.asComplex().abs();
					if (v1>v2)
						return 1;
					else if(v1<v2)
						return -1;
					else
						return 0;
				}
			}
		}
		else
		{
			// Reached when at least one side isDouble; the other side must then support asDouble
			// or that call fails.
			double v1 = asDouble();
			double v2 = v.asDouble();
			if (v1>v2)
				return 1;
			else if(v1<v2)
				return -1;
			else
				return 0;
		}
	}

	// ------------------------------------------------------------------------
	// ---- Static
	// ------------------------------------------------------------------------
	
	static void addUserType(String userType, String systemType, String params) {
		// The registry is created only on first registration, so getType must allow it to be null.
		if (userTypes == null)
			userTypes = new HashMap<String, String>();
		// Stored as "systemType|params" so getType can split it back into the base type name and
		// its parameter string.
		userTypes.put(userType, systemType + "|" + params);
	}
	
	/**
	 * @param typeName name of the type
	 * @return A instance of a subclass of VarValue of the type requested. Null if typeName is null or empty.
	 */
	static VarValue getType(String typeName) {
		// Null or empty asks for no type and yields null instead of an exception.
		if (typeName == null || typeName.length() == 0)
			return null;
		// Built-in names are matched case-insensitively and checked before the user registry, so a
		// user type that reuses a built-in name is never reached.
		if (typeName.equalsIgnoreCase("long"))
			return new VarValueLong();
		if (typeName.equalsIgnoreCase("int"))
			{ VarValueLong v = new VarValueLong(); v.setParamsInt(); return v; }
		if (typeName.equalsIgnoreCase("boolean"))
			{ VarValueLong v = new VarValueLong(); v.setParamsBoolean(); return v; }
		if (typeName.equalsIgnoreCase("char"))
			{ VarValueLong v = new VarValueLong(); v.setParamsChar(); return v; }
		if (typeName.equalsIgnoreCase("string"))
			return new VarValueString();
		if (typeName.equalsIgnoreCase("double"))
			return new VarValueDouble();
		if (typeName.equalsIgnoreCase("float"))
			{ VarValueDouble v = new VarValueDouble(); v.setParamsFloat(); return v; }
		if (typeName.equalsIgnoreCase("struct"))
			return new VarValueStruct();
		if (typeName.equalsIgnoreCase("array"))
			return new VarValueArray();
		if (typeName.equalsIgnoreCase("enum"))
			return new VarValueEnum();
		if (typeName.equalsIgnoreCase("dateTime"))
			return new VarValueDateTime();
		if (typeName.equalsIgnoreCase("color"))
			return new VarValueColor();
		if (typeName.equalsIgnoreCase("complex"))
			return new VarValueComplex();
		// User type names are looked up in a HashMap, so unlike the built-ins they must match case
		// exactly.
		String type = userTypes == null ? null : userTypes.get(typeName);
		if(type!= null)
		{
			// The stored base name goes back through getType, so a user type may itself be based
			// on another user type; its params are then applied with setParams.
			String[] s = type.split("[|]", -1);
			VarValue v = getType(s[0]);
			v.setParams(s[1]);
			return v;
		}
		throw new SyntaxException("Unknown type requested " + typeName);
	}

	private static Map<String, String> userTypes = null;
	
	// ------------------------------------------------------------------------
	// ---- For all VarValue Types
	// ------------------------------------------------------------------------

	public void setParams(String params) {
		// The base type accepts only null or blank params; any subclass that takes parameters must
		// override this.
		if(params != null && params.trim().length() > 0)
			throw new SyntaxException("Params not valid for type");
	}

	public String getParams() {
		return "";
	}

	public abstract VarValue clone();
	/*
	 * Make a copy of the simple types, used for passing as parameters and so on
	 */
	public VarValue cloneSimple() {
		// By default a parameter copy is a full clone; container types override this to pass
		// themselves instead.
		return clone();
	}
	
	public abstract String typeName();

	public abstract boolean asBoolean();

	public abstract char asChar();

	public abstract int asInt();

	public abstract long asLong();

	public abstract float asFloat();

	public abstract double asDouble();

	public abstract Complex asComplex();

	public abstract Vector asVector();
	
	public abstract Matrix asMatrix();
	
	public abstract String asString();

	public abstract byte[] asBytes();

	public Date asDateTime() {
		// Only date/time and color values override these, so other kinds answer null.
		return null;
	}

	public Color asColor() {
		return null;
	}

	// ------------------------------------------------------------------------
	// ---- Tests build into VarValues
	// ------------------------------------------------------------------------

	public abstract boolean canBoolean();

	public abstract boolean canChar();

	public abstract boolean canInt();

	public abstract boolean canLong();

	public abstract boolean canFloat();

	public abstract boolean canDouble();

	public abstract boolean canComplex();

	public abstract boolean canVector();

	public abstract boolean canMatrix();
	
	public abstract boolean canString();

	public boolean canDateTime() {
		return false;
	};

	public boolean isBoolean() {
		return false;
	}

	public boolean isChar() {
		return false;
	}

	public boolean isInt() {
		return false;
	}

	public boolean isLong() {
		return false;
	}

	public boolean isFloat() {
		return false;
	}

	public boolean isDouble() {
		return false;
	}

	public boolean isString() {
		return false;
	}

	public boolean isDateTime() {
		return false;
	}

	public boolean isColor() {
		return false;
	}

	/**
	 * Only containers override this; a simple value is never empty.
	 */
	public boolean isEmpty() {
		return false;
	}

	public boolean isStruct() {
		return false;
	}

	public boolean isArray() {
		return false;
	}

	public boolean isFunction() {
		return false;
	}

	public boolean isBytes() {
		return false;
	}

	public boolean isComplex() {
		return false;
	}

	public boolean isVector() {
		return false;
	}

	public boolean isMatrix() {
		return false;
	}

	/**
	 * One table shared by all VarValue instances, built on the first lookup.
	 */
	private static Functions functions = null;

	/**
	 * Returns the function @param name if it is available.
	 * @param name
	 * @return null if not found
	 */
	private static FuncVarValue findFuncStatic(String name){
		// Each entry is an anonymous FuncVarValue whose execute receives the bound value and the
		// script call's params.
		if (functions == null) {
			functions = new Functions();
			functions.add(new FuncVarValue("asString") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					// The conversion functions take no arguments; any argument is reported through
					// invalidNumberOfParams.
					if (params.size() > 0)
						invalidNumberOfParams(script, "none");
					return Var.createValue(value.asString());
				}
			});
			functions.add(new FuncVarValue("asInt") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() > 0)
						invalidNumberOfParams(script, "none");
					return Var.createValue(value.asInt());
				}
			});
			functions.add(new FuncVarValue("asLong") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() > 0)
						invalidNumberOfParams(script, "none");
					return Var.createValue(value.asLong());
				}
			});
			functions.add(new FuncVarValue("asFloat") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() > 0)
						invalidNumberOfParams(script, "none");
					return Var.createValue(value.asFloat());
				}
			});
			functions.add(new FuncVarValue("asBoolean") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() > 0)
						invalidNumberOfParams(script, "none");
					return Var.createValue(value.asBoolean());
				}
			});
			functions.add(new FuncVarValue("formatLeft") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					// The format functions take a width and an optional filler character that
					// defaults to a space, for example formatRight(8,'0') on a value whose
					// asString is "42".
					if (params.size() < 1 || params.size() > 2)
						invalidNumberOfParams(script, "1 or 2");
					String str = value.asString();
					int len = params.get(0).asInt();
					char filler = params.size() >= 2 ? params.get(1).asChar() : ' ';
					return Var.createValue(StringUtil.formatLeft(str, len, filler));
				}
			});
			functions.add(new FuncVarValue("formatRight") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() < 1 || params.size() > 2)
						invalidNumberOfParams(script, "1 or 2");
					String str = value.asString();
					int len = params.get(0).asInt();
					char filler = params.size() >= 2 ? params.get(1).asChar() : ' ';
					return Var.createValue(StringUtil.formatRight(str, len, filler));
				}
			});
			functions.add(new FuncVarValue("formatCenter") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() < 1 || params.size() > 2)
						invalidNumberOfParams(script, "1 or 2");
					String str = value.asString();
					int len = params.get(0).asInt();
					char filler = params.size() >= 2 ? params.get(1).asChar() : ' ';
					return Var.createValue(StringUtil.formatCenter(str, len, filler));
				}
			});
			functions.add(new FuncVarValue("toString") {
				@Override
				public Var execute(VarValue value, Script script, List<Var> params) {
					if (params.size() > 0)
						invalidNumberOfParams(script, "none");
					// Uses the Java toString of the value, which for simple types is the
					// placeholder below unless a subclass overrides it.
					return Var.createValue(value.toString());
				}
			});
		}
		// Answers null when the name is not in the table.
		return (FuncVarValue) functions.find(name);
	}

	
	
	public FuncVarValue findFunc(String name){
		FuncVarValue func = findFuncStatic(name);
		if(func != null) {
			// Because the function object is shared, setValue rebinds it to this receiver on every
			// lookup.
			func.setValue(this);
			return func;
		}
		return null;
	}

	// ------------------------------------------------------------------------
	// ---- Used internal for set operations
	// ------------------------------------------------------------------------

	protected abstract void set(long value);

	protected abstract void set(double value);

	protected abstract void set(String value);

	protected abstract void set(VarValue value);

	protected void set(Complex value) {
		// The setters for complex, bytes, vector, matrix, date and color reject every type that
		// does not override them.
		throw new SyntaxException("Not valid for type");
	}

	protected void set(byte[] value) {
		throw new SyntaxException("Not valid for type");
	}

	protected void set(Vector value) {
		throw new SyntaxException("Not valid for type");
	}

	protected void set(Matrix value) {
		throw new SyntaxException("Not valid for type");
	}

	protected void set(Date value) {
		throw new SyntaxException("Not valid for type");
	}

	protected void set(Color value) {
		throw new SyntaxException("Not valid for type");
	}

	protected abstract void clear();

	protected long valueAdd(long value) {
		// Incrementing is likewise unsupported unless a numeric subclass overrides it.
		throw new SyntaxException("Not valid for type");
	}

	protected double valueAdd(double value) {
		throw new SyntaxException("Not valid for type");
	}

	// ------------------------------------------------------------------------
	// ---- Only Arrays and Structs
	// ------------------------------------------------------------------------

	public String toString() {
		// Placeholder text; arrays and structs override this.
		return "--Not implementet--";
	}

	public List<String> getNames() {
		throw new IndexException("Only valid for arrays/structs");
	}

	public Collection<Var> getVars() {
		throw new IndexException("Only valid for arrays/structs");
	}

	/**
	 * Return 'size' of the class  
	 * @return number of elements for a array/struct, 1; for a value and 0; for a function
	 */
	public int getSize() {
		// A simple value counts as one element; arrays override this with their element count.
		return 1;
	}
}
