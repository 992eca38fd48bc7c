/*
 * Holds a Java String as a script value and converts it on demand. Numeric, boolean and complex
 * conversions parse the text through Support, and vector and matrix conversions pass it to their
 * string constructors. asBytes either decodes a dollar-delimited hex form or encodes the text as
 * ISO-8859-1. The can methods predict whether a conversion will succeed, mostly by asking Support
 * or by catching the parser's exception. String methods such as substring, split and charAt are
 * built once into a static table and reached through findFunc, which prefers the base class's
 * functions and binds the result to the calling instance.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class VarValueString extends VarValue {
  /**
   * The text itself; clear and the no-argument constructor reset it to the empty string.
   */
  private String value;
  private static Functions functions = null;

  public VarValueString() {
    super();
    value = "";
  }

  /**
   * Java still runs the superclass's no-argument constructor implicitly here, even without an
   * explicit super call.
   */
  public VarValueString(String v) {
    value = v;
  }

  public String typeName() {
    return "string";
  }
  
  public VarValueString clone() {
    return new VarValueString(value);
  }
  
  public boolean asBoolean() {
    return Support.stringToBoolean(value);
  }

  /**
   * Returns the first character, or the zero char when the string is empty.
   */
  public char asChar() {
    if (value.length() > 0)
      return value.charAt(0);
    return 0;
  }

  /**
   * Parses the text as a double, then rejects anything beyond float range, so 1e40 throws while
   * 1.5 returns 1.5f.
   */
  public float asFloat() {
    double v = Support.stringToDouble(value);
    if (v < -Float.MAX_VALUE || v > Float.MAX_VALUE)
      throw new VarExceptions.RangeCheckException(value + " is outside int range");
    return (float) v;
  }

  public double asDouble() {
    return Support.stringToDouble(value);
  }

  public Complex asComplex() {
    return Support.stringToComplex(value);
  }

  public Vector asVector() {
    return new Vector(value);
  }

  public Matrix asMatrix() {
    return new Matrix(value);
  }

  /**
   * Parses to long first, so a value such as 3000000000 is detected and rejected instead of
   * wrapping when cast to int.
   */
  public int asInt() {
    long v = Support.stringToLong(value);
    if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE)
      throw new VarExceptions.RangeCheckException(value + " is outside int range");
    return (int) v;
  }

  public long asLong() {
    return Support.stringToLong(value);
  }

  public String asString() {
    return value;
  }

  /**
   * Text wrapped in dollar signs is read as hex pairs between them, so $0A1F$ yields bytes 10 and
   * 31. The loop steps two characters at a time and clips the last piece at the closing dollar, so
   * an odd digit count such as $ABC$ gives AB then C, which are 171 and 12.
   */
  public byte[] asBytes() {
    if (value.startsWith("$") && value.endsWith("$")) {
      ByteBuffer bb = new ByteBuffer();
      for (int i = 0; i < value.length() - 2; i += 2) {
        String s = value.substring(i + 1, Math.min(i + 3, value.length() - 1));
        bb.append((byte) Integer.parseInt(s, 16));
      }
      return bb.getAsArray();
    }
    // Every Java platform must support ISO-8859-1, so the platform default encoding below is
    // reached only if that lookup fails.
    try {
      return value.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
    }
    return value.getBytes();
  }

  /**
   * Wraps the text in double quotes, whereas asString returns it bare.
   */
  public String toString() {
    return "\"" + value + "\"";
  }

  /**
   * Predicts asBoolean by running the same parse and treating any exception as not convertible.
   */
  public boolean canBoolean() {
    try {
      Support.stringToBoolean(value);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public boolean canChar() {
    if (value.length() > 0)
      return true;
    return false;
  }

  public boolean canFloat() {
    return Support.isFloat(value);
  }

  public boolean canDouble() {
    return Support.isDouble(value);
  }

  public boolean canComplex() {
    return Support.isComplex(value);
  }

  public boolean canVector() {
    return Vector.isVector(value);
  }

  public boolean canMatrix() {
    return false;
  }

  /**
   * Uses the same parse and range test as asInt, and counts a parse exception as false.
   */
  public boolean canInt() {
    try {
      long v = Support.stringToLong(value);
      if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE)
        return false;
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  public boolean canLong() {
    return Support.isLong(value);
  }

  public boolean canString() {
    return true;
  }

  /**
   * A non-empty string counts as a char, and the empty string does not.
   */
  public boolean isChar() {
    if (value.length() > 0)
      return true;
    return false;
  }

  public boolean isString() {
    return true;
  }

  /**
   * Numbers are stored in Java's text form, so set(2.0) stores 2.0 and set(2L) stores 2.
   */
  protected void set(double v) {
    value = Double.toString(v);
  }

  protected void set(long v) {
    value = Long.toString(v);
  }

  protected void set(String v) {
    value = v;
  }

  protected void set(VarValue v) {
    value = v.asString();
  }

  protected void clear() {
    value = "";
  }

  /**
   * Builds the table once on the first lookup; later calls only search it.
   */
  private static Functions.FuncVarValue findFuncStatic(String name) {
    if (functions == null) {
      functions = new Functions();
      functions.add(new Functions.FuncVarValue("length") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          VarValueString v = (VarValueString) value;
          return Var.createValue(v.value.length());
        }
      });
      functions.add(new Functions.FuncVarValue("substring") {
        // Both indexes are clamped into 0..length and the end is raised to the start when it is
        // lower, so on hello, (-2,10) gives hello and (3,1) gives an empty string. Any argument
        // count other than one or two returns null.
        public Var execute(VarValue value, Script script, List<Var> params) {
          VarValueString v = (VarValueString) value;
          if (params.size() == 1) {
            int i = params.get(0).asInt();
            if (i < 0)
              i = 0;
            if (i > v.value.length())
              i = v.value.length();
            return Var.createValue(v.value.substring(i));
          }
          if (params.size() == 2) {
            int i = params.get(0).asInt();
            if (i < 0)
              i = 0;
            if (i > v.value.length())
              i = v.value.length();
            int j = params.get(1).asInt();
            if (j < i)
              j = i;
            if (j > v.value.length())
              j = v.value.length();
            return Var.createValue(v.value.substring(i, j));
          }
          return null;
        }
      });
      functions.add(new Functions.FuncVarValue("trim") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() > 0)
            invalidNumberOfParams(script, "none");
          VarValueString v = (VarValueString) value;
          return Var.createValue(v.value.trim());
        }
      });
      functions.add(new Functions.FuncVarValue("replace") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 2)
            invalidNumberOfParams(script, "from,to");
          VarValueString v = (VarValueString) value;
          return Var.createValue(v.value.replace(params.get(0).asString(), params.get(1).asString()));
        }
      });
      functions.add(new Functions.FuncVarValue("toLowerCase") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() > 0)
            invalidNumberOfParams(script, "none");
          VarValueString v = (VarValueString) value;
          return Var.createValue(v.value.toLowerCase());
        }
      });
      functions.add(new Functions.FuncVarValue("toUpperCase") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() > 0)
            invalidNumberOfParams(script, "none");
          VarValueString v = (VarValueString) value;
          return Var.createValue(v.value.toUpperCase());
        }
      });
      functions.add(new Functions.FuncVarValue("charAt") {
        // An index outside the string yields a space character instead of an error.
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "1");
          VarValueString v = (VarValueString) value;
          int index = params.get(0).asInt();
          if (index < 0 || index >= v.value.length())
            return Var.createValue(' ');
          return Var.createValue(v.value.charAt(index));
        }
      });
      functions.add(new Functions.FuncVarValue("contains") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "1");
          // Reads the text through asString instead of casting, and tests for the argument as a
          // plain substring.
          return Var.createValue(value.asString().contains(params.get(0).asString()));
        }
      });
      functions.add(new Functions.FuncVarValue("indexOf") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "1");
          VarValueString v = (VarValueString) value;
          String str = params.get(0).asString();
          return Var.createValue(v.value.indexOf(str));
        }
      });
      functions.add(new Functions.FuncVarValue("split") {
        // The separator goes to String.split, so it is a regular expression and trailing empty
        // pieces are dropped; a,b,, split on a comma gives two elements. Each piece becomes an
        // element of a newly defined array var.
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "1");
          VarValueString v = (VarValueString) value;
          String str = params.get(0).asString();
          String[] parts = v.value.split(str);
          Var va = new Var();
          va.defineArray();
          for (String s : parts) {
            va.addVar(Var.createValue(s));
          }
          return va;
        }
      });
      functions.add(new Functions.FuncVarValue("firstChars") {
        // A count above the length is clamped, so firstChars(10) on hello returns hello.
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "1");
          VarValueString v = (VarValueString) value;
          int index = params.get(0).asInt();
          if (index > v.value.length())
            index = v.value.length();
          if (index < 0)
            index = 0;
          return Var.createValue(v.value.substring(0, index));
        }
      });
      functions.add(new Functions.FuncVarValue("lastChars") {
        // Takes the last count characters: on hello, 3 gives llo, and 10 is clamped to 5 so the
        // whole string is returned.
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "1");
          VarValueString v = (VarValueString) value;
          int index = params.get(0).asInt();
          if (index > v.value.length())
            index = v.value.length();
          if (index < 0)
            index = 0;
          return Var.createValue(v.value.substring(v.value.length() - index));
        }
      });
    }
    return (Functions.FuncVarValue) functions.find(name);
  }

  /**
   * The size is the character count, the same value the length function returns.
   */
  public int getSize() {
    return value.length();
  }

  /**
   * A function from the base class wins over this class's table. The one found is bound to this
   * instance with setValue, and null comes back for an unknown name.
   */
  public Functions.FuncVarValue findFunc(String name) {
    Functions.FuncVarValue func = super.findFunc(name);
    if (func == null) {
      func = findFuncStatic(name);
    }
    if (func != null)
      func.setValue(this);
    return func;
  }

}
