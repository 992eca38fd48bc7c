/*
 * Wraps a java.util.Date as a script value that reads as a number in days since the epoch, as
 * milliseconds through asLong, or as text through a SimpleDateFormat built lazily and kept in sdf.
 * The format text in currentFormat and the cached sdf work together: setParams sets both, and
 * asString or set(String) build sdf from currentFormat or a guessed pattern only when sdf is still
 * null. Script functions such as setFormat, format and asSeconds live in one static registry built
 * on first lookup and bound to this instance by findFunc.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VarValueDateTime extends VarValue {
	// ------------------------------------------------------------ Public

	public VarValueDateTime() {
		value = null;
		sdf = null;
	}

	public VarValueDateTime(Date v) {
		value = v;
		sdf = null;
	}
	/**
	 * Leaves sdf null so the formatter is rebuilt from fmt on first use; clone copies any existing
	 * formatter afterwards.
	 */
	public VarValueDateTime(Date v, String fmt) {
		value = v;
		currentFormat = fmt;
		sdf = null;
	}

	@Override
	public String typeName() {
		return "dateTime";
	}

	@Override
	public VarValueDateTime clone() {
		VarValueDateTime c = new VarValueDateTime(value, currentFormat);
		if (sdf != null)
			c.sdf = (SimpleDateFormat) sdf.clone();
		return c;
	}

	/**
	 * Sets the format text and builds the formatter from Support.reformatDateTimeFormat(params),
	 * so later asString and set(String) use this pattern and skip format guessing.
	 */
	@Override
	public void setParams(String params) {
		currentFormat = params;
		sdf = new SimpleDateFormat(Support.reformatDateTimeFormat(params));
	}

	@Override
	public String getParams() {
		if (currentFormat != null && currentFormat.length() > 0)
			return currentFormat;
		return "";
	}

	@Override
	public boolean asBoolean() {
		return false;
	}

	@Override
	public char asChar() {
		return '\0';
	}

	/**
	 * Day count since the epoch including fractions, e.g. 129,600,000 ms divided by 86,400,000
	 * gives 1.5; a null value reads as 0.
	 */
	@Override
	public double asDouble() {
		return (value == null ? 0 : (double)value.getTime() / DAY_LENGTH);
	}

	@Override
	public Complex asComplex() {
		return new Complex(asDouble(), 0);
	}

	@Override
	public Vector asVector() {
		return new Vector(asDouble());
	}

	@Override
	public Matrix asMatrix() {
		return new Matrix(asDouble());
	}

	/**
	 * Little-endian eight bytes of the millisecond count, e.g. 0x0102 ms gives b[0]=0x02 and
	 * b[1]=0x01, the rest zero.
	 */
	@Override
	public byte[] asBytes() {
		byte[] b = new byte[8];
		long l = asLong();
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) l;
			l >>= 8;
		}
		return b;
	}

	@Override
	public float asFloat() {
		return (value == null ? 0 : (float) ((double)value.getTime() / DAY_LENGTH));
	}

	@Override
	public int asInt() {
		return 0;
	}

	@Override
	public Date asDateTime() {
		return value;
	}

	@Override
	public long asLong() {
		return (value == null ? 0 : value.getTime());
	}

	/**
	 * Without a formatter, builds one from the raw currentFormat, or defaultFormat when that is
	 * empty, and keeps it for later calls.
	 */
	@Override
	public String asString() {
		if (sdf == null) {
			sdf = new SimpleDateFormat(currentFormat != null && currentFormat.length() != 0 ? currentFormat : defaultFormat);
		}
		return (value == null ? "" : sdf.format(value));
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
		if (value != null) return true;
		return false;
	}

	@Override
	public boolean canComplex() {
		if (value != null) return true;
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
		return false;
	}

	@Override
	public boolean canLong() {
		if (value != null) return true;
		return false;
	}

	@Override
	public boolean canString() {
		if (value != null) return true;
		return false;
	}

	@Override
	public boolean canDateTime() {
		if (value != null) return true;
		return false;
	}

	@Override
	public boolean isDateTime() {
		if (value != null) return true;
		return false;
	}

	@Override
	public boolean isEmpty() {
		if (value == null) return true;
		return false;
	}

	/**
	 * Dropping sdf makes the next set(String) guess a format again.
	 */
	@Override
	protected void clear() {
		value = null;
		sdf = null;
	}

	@Override
	protected void set(long v) {
		value = new Date(v);
	}

	/**
	 * Takes days since the epoch, the inverse of asDouble; the millisecond product is truncated
	 * toward zero.
	 */
	@Override
	protected void set(double v) {
		value = new Date((long) (v * DAY_LENGTH));
	}

	/**
	 * Trimming and format guessing run only while sdf is null; once a formatter exists every later
	 * string is parsed untrimmed with that same pattern. Checks run in order, so "12:30:45"
	 * matches HH:mm:ss before the plain eight-character yyyyMMdd case.
	 */
	@Override
	protected void set(String v) {
		if (sdf == null) {
			v = v.trim();
			// Try to guess the format based on the length and separators
			if (v.length() == 5 && v.charAt(2) == ':') {
				currentFormat = "HH:mm";
			} else if (v.length() == 8 && v.charAt(2) == ':' && v.charAt(5) == ':') {
				currentFormat = "HH:mm:ss";
			} else if (v.length() == 8 && v.charAt(2) == '/' && v.charAt(5) == '-') {
				currentFormat = "dd/MM-yy";
			} else if (v.length() == 10 && v.charAt(2) == '/' && v.charAt(5) == '-') {
				currentFormat = "dd/MM-yyyy";
			} else if (v.length() == 6) {
				currentFormat = "yyMMdd";
			} else if (v.length() == 8) {
				currentFormat = "yyyyMMdd";
			} else if (v.length() == 12) {
				currentFormat = "yyyyMMddHHmm";
			} else if (v.length() == 14) {
				currentFormat = "yyyyMMddHHmmss";
			} else {
				// As fallback we use the default format
				currentFormat = defaultFormat;
			}
			sdf = new SimpleDateFormat(currentFormat);
		}
		// Any parse failure is rethrown as a ValueException carrying the original exception as
		// cause.
		try {
			value = sdf.parse(v);
		} catch (Exception e) {
			VarExceptions.ValueException ee;
			ee = new VarExceptions.ValueException();
			ee.initCause(e);
			throw ee;
		}
	}

	@Override
	protected void set(Date v) {
		value = v;
	}

	/**
	 * A date is copied as is, a double is taken as days, and anything else as milliseconds.
	 */
	@Override
	protected void set(VarValue v) {
		if (v.isDateTime())
			set(v.asDateTime());
		else if (v.isDouble())
			set(v.asDouble());
		else
			set(v.asLong());
	}

	/**
	 * Adds milliseconds; expects value to be set, since it reads value.getTime().
	 */
	@Override
	protected long valueAdd(long inc) {
		value = new Date(value.getTime() + inc);
		return asLong();
	}

	/**
	 * Adds days, converted to milliseconds and truncated, e.g. 0.5 adds 43,200,000 ms.
	 */
	@Override
	protected double valueAdd(double inc) {
		value = new Date(value.getTime() + (long)(inc * DAY_LENGTH));
		return asDouble();
	}

	@Override
	public String toString() {
		return asString();
	}
	
	/**
	 * Builds the shared function table once on the first lookup; every function casts the bound
	 * value to VarValueDateTime.
	 */
	private static Functions.FuncVarValue findFuncStatic(String fname) {
		if (functions == null) {
			functions = new Functions();
			functions.add(new Functions.FuncVarValue("setFormat") {
				public Var execute(VarValue valueObj, Script script, List<Var> params) {
					if (params.size() != 1) invalidNumberOfParams(script, "1");
					VarValueDateTime v = (VarValueDateTime) valueObj;
					v.setParams(params.get(0).asString());
					return null;
				}
			});
			// Formats with the given raw pattern for this call only, leaving the stored format and
			// sdf unchanged.
			functions.add(new Functions.FuncVarValue("format") {
				public Var execute(VarValue valueObj, Script script, List<Var> params) {
					if (params.size() != 1) invalidNumberOfParams(script, "1");
					VarValueDateTime v = (VarValueDateTime) valueObj;
					SimpleDateFormat sdf = new SimpleDateFormat(params.get(0).asString());
					return Var.createValue(sdf.format(v.value));
				}
			});
			// TimeUnit truncates, e.g. 90,000 ms gives 90 seconds, 1 minute and 0 hours.
			functions.add(new Functions.FuncVarValue("asSeconds") {
				public Var execute(VarValue valueObj, Script script, List<Var> params) {
					if (params.size() != 0) invalidNumberOfParams(script, "0");
					VarValueDateTime v = (VarValueDateTime) valueObj;
					return Var.createValue(TimeUnit.MILLISECONDS.toSeconds(v.value.getTime()));
				}
			});
			functions.add(new Functions.FuncVarValue("asMinutes") {
				public Var execute(VarValue valueObj, Script script, List<Var> params) {
					if (params.size() != 0) invalidNumberOfParams(script, "0");
					VarValueDateTime v = (VarValueDateTime) valueObj;
					return Var.createValue(TimeUnit.MILLISECONDS.toMinutes(v.value.getTime()));
				}
			});
			functions.add(new Functions.FuncVarValue("asHours") {
				public Var execute(VarValue valueObj, Script script, List<Var> params) {
					if (params.size() != 0) invalidNumberOfParams(script, "0");
					VarValueDateTime v = (VarValueDateTime) valueObj;
					return Var.createValue(TimeUnit.MILLISECONDS.toHours(v.value.getTime()));
				}
			});
		}

		return (Functions.FuncVarValue) functions.find(fname);
	}

	/**
	 * Functions from VarValue take precedence; the found function is bound to this value before it
	 * is returned.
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

	private Date value;
	private SimpleDateFormat sdf;
	/**
	 * Milliseconds in one day, 86,400,000, the scale between the day-based doubles and Date
	 * milliseconds.
	 */
	private final double DAY_LENGTH = 24 * 60 * 60 * 1000;
	private final String defaultFormat = "yyyyMMddHHmmss";
	/**
	 * An empty string means no explicit format, so asString falls back to defaultFormat and
	 * getParams returns "".
	 */
	private String currentFormat = "";
	private static Functions functions = null;
}
