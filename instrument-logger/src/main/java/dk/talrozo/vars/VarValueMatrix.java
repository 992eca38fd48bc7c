/*
 * Wraps a Matrix as a script value. Constructors and the set methods replace the held matrix. The
 * as and can methods turn it into a scalar, vector, complex or string only when its shape allows,
 * and the other conversions throw a RangeCheckException. Script-callable operations such as det,
 * inverse, random and format are built into one static Functions table on the first name lookup by
 * any instance. findFunc checks the base class first, then falls back to that table and binds the
 * result to the calling instance. Each registered function casts its value argument back to
 * VarValueMatrix to reach the wrapped matrix.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.text.NumberFormat;
import java.util.List;

/**
 * Matrix class
 */

public class VarValueMatrix extends VarValue {
  /**
   * The wrapped matrix, which every accessor and conversion delegates to; the set methods, clear
   * and valueAdd replace it.
   */
  private Matrix mx;
  /**
   * Null until the first findFuncStatic call builds it, after which all instances share the same
   * table.
   */
  private static Functions functions = null;

  public VarValueMatrix() {
    super();
    mx = new Matrix();
  }

  /**
   * Stores the given reference as is, so the caller and this value hold the same Matrix object.
   */
  public VarValueMatrix(Matrix m) {
    super();
    mx = m;
  }

  public VarValueMatrix(double v[][]) {
    super();
    mx = new Matrix(v);
  }

  public VarValueMatrix(Double v[][]) {
    super();
    mx = new Matrix(v);
  }

  public VarValueMatrix(String v) {
    super();
    mx = new Matrix(v);
  }

  /**
   * Wraps the same Matrix object in a new instance, so the clone and the original share one
   * matrix.
   */
  public VarValueMatrix clone() {
    return new VarValueMatrix(mx);
  }

  /**
   * Returns this instance itself, not a new wrapper.
   */
  public VarValue cloneSimple() {
    return this;
  }

  public int rows() {
    return mx.rows();
  }

  public int columns() {
    return mx.columns();
  }
  
  public boolean isNaN() {
    return mx.isNaN();
  }

  public boolean isInfinite() {
    return mx.isInfinite();
  }
  
  public double get(int row, int column) {
    return mx.get(row, column);
  }

  public double[] getRow(int row) {
    return mx.getRow(row);
  }

  public double[] getColumn(int column) {
    return mx.getColumn(column);
  }

  public double[][] getMatrix() {
    return mx.getMatrix();
  }

  /**
   * Matrices take no parameters, so setParams ignores its input and getParams always returns an
   * empty string.
   */
  public void setParams(String p) {
  }

  public String getParams() {
    return "";
  }

  public String typeName() {
    return "matrix";
  }

  public Matrix abs() {
    return mx.abs();
  }

  public boolean equal(Vector d) {
    return mx.equals(d);
  }

  /**
   * Boolean, char and byte conversions always throw for a matrix, naming it in the message; this
   * matches canBoolean and canChar returning false.
   */
  public boolean asBoolean() {
    throw new VarExceptions.RangeCheckException(mx + " is a matrix");
  }

  public char asChar() {
    throw new VarExceptions.RangeCheckException(mx + " is a matrix");
  }

  public byte[] asBytes() {
    throw new VarExceptions.RangeCheckException(mx + " is a matrix");
  }

  /**
   * Reads element (0,0) and rejects it when it lies outside the float range, so 1e39 throws while
   * 3.5 returns 3.5f.
   */
  public float asFloat() {
    if (!mx.isSingle())
      throw new VarExceptions.RangeCheckException(mx + " is a matrix");
    if (mx.get(0, 0) < -Float.MAX_VALUE || mx.get(0, 0) > Float.MAX_VALUE)
      throw new VarExceptions.RangeCheckException(mx + " is outside int range");
    return (float) mx.get(0, 0);
  }

  /**
   * Only a matrix that isSingle accepts converts, and the scalar returned is element (0,0).
   */
  public double asDouble() {
    if (!mx.isSingle())
      throw new VarExceptions.RangeCheckException(mx + " is a matrix");
    return mx.get(0, 0);
  }

  /**
   * Uses asDouble as the real part with a zero imaginary part, so it throws for the same shapes
   * asDouble rejects.
   */
  public Complex asComplex() {
    return new Complex(asDouble(), 0.0);
  }

  /**
   * A one-row matrix becomes a Vector built from row 0 with false, and a one-column matrix a
   * Vector from column 0 with true. A 1x1 matrix takes the row branch because it is checked first,
   * and any other shape throws.
   */
  public Vector asVector() {
    if (mx.rows() == 1)
      return new Vector(false, mx.getRow(0));
    if (mx.columns() == 1)
      return new Vector(true, mx.getColumn(0));
    throw new VarExceptions.RangeCheckException(mx + " is a matrix");
  }

  public Matrix asMatrix() {
    return mx;
  }

  /**
   * The range is checked on the double before the cast, so 3e9 throws instead of wrapping; the
   * cast then drops any fraction, turning 2.7 into 2.
   */
  public int asInt() {
    if (!mx.isSingle())
      throw new VarExceptions.RangeCheckException(mx + " is a matrix");
    if (mx.get(0, 0) < Integer.MIN_VALUE || mx.get(0, 0) > Integer.MAX_VALUE)
      throw new VarExceptions.RangeCheckException(mx + " is outside int range");
    return (int) mx.get(0, 0);
  }

  /**
   * Same pattern as asInt but with long bounds, and the comparison is done in double arithmetic.
   */
  public long asLong() {
    if (!mx.isSingle())
      throw new VarExceptions.RangeCheckException(mx + " is a matrix");
    if (mx.get(0, 0) < Long.MIN_VALUE || mx.get(0, 0) > Long.MAX_VALUE)
      throw new VarExceptions.RangeCheckException(mx + " is outside longrange");
    return (long) mx.get(0, 0);
  }

  public String asString() {
    return mx.toString();
  }

  public boolean isMatrix() {
    return true;
  }

  public boolean canBoolean() {
    return false;
  }

  public boolean canChar() {
    return false;
  }

  /**
   * Applies the same test as asFloat, so true means element (0,0) fits in a float; canInt and
   * canLong repeat the test with their own bounds.
   */
  public boolean canFloat() {
    if (mx.isSingle() && mx.get(0, 0) >= -Float.MAX_VALUE
        && mx.get(0, 0) <= Float.MAX_VALUE)
      return true;
    return false;
  }

  public boolean canDouble() {
    return mx.isSingle();
  }

  public boolean canComplex() {
    return mx.isSingle();
  }

  public boolean canInt() {
    if (mx.isSingle() && mx.get(0, 0) >= Integer.MIN_VALUE
        && mx.get(0, 0) <= Integer.MAX_VALUE)
      return true;
    return false;
  }

  public boolean canLong() {
    if (mx.isSingle() && mx.get(0, 0) >= Long.MIN_VALUE
        && mx.get(0, 0) <= Long.MAX_VALUE)
      return true;
    return false;
  }

  public boolean canString() {
    return true;
  }

  public boolean isFloat() {
    return false;
  }

  public boolean isDouble() {
    return false;
  }

  public boolean isComplex() {
    return false;
  }

  /**
   * Each set overload swaps in a different matrix. set(Matrix) keeps the given reference, and
   * set(VarValue) takes whatever asMatrix returns for the other value.
   */
  protected void set(long v) {
    mx = new Matrix(v);
  }

  protected void set(double v) {
    mx = new Matrix(v);
  }

  protected void set(Vector v) {
    mx = new Matrix(v);
  }

  protected void set(Matrix v) {
    mx = v;
  }

  protected void set(String v) {
    mx = new Matrix(v);
  }

  protected void set(VarValue v) {
    mx = v.asMatrix();
  }

  protected void clear() {
    mx = new Matrix();
  }

  /**
   * Replaces the wrapped matrix with the sum from add, then reports its element (0,0); this
   * overload casts it to long, and the double overload returns it unchanged.
   */
  protected long valueAdd(long v) {
    mx = mx.add(v);
    return (long) mx.get(0, 0);
  }

  protected double valueAdd(double v) {
    mx = mx.add(v);
    return mx.get(0, 0);
  }

  public String toString() {
    return asString();
  }

  /**
   * Builds the function table on the first call only, then resolves the name in it; a null from
   * find passes through the cast as null.
   */
  private static Functions.FuncVarValue findFuncStatic(String name) {
    if (functions == null) {
      functions = new Functions();
      functions.add(new Functions.FuncVarValue("format") {
        // Formats every element with grouping turned off and joins them row by row, so
        // [[1,2],[3,4]] with no fraction digits gives "1, 2; 3, 4". With two arguments, the first
        // sets the minimum integer digits and both fraction-digit limits, and the second sets the
        // maximum integer digits. With four arguments, the limits are set in the listed order.
        public Var execute(VarValue value, Script script, List<Var> params) {
          NumberFormat nf = NumberFormat.getInstance();
          nf.setGroupingUsed(false);
          switch (params.size()) {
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
            break;
          }

          VarValueMatrix mx = (VarValueMatrix) value;
          StringBuilder sb = new StringBuilder();
          // mark becomes true once an element is written. Inside a row it puts a comma before the
          // next element; at the start of a row it emits the semicolon and is reset, so the new
          // row's first element gets no comma.
          boolean mark = false;
          for (int i = 0; i < mx.rows(); i++) {
            if (mark) {
              sb.append("; ");
              mark = false;
            }
            for (int j = 0; j < mx.columns(); j++) {
              if (mark) {
                sb.append(", ");
              }
              sb.append(nf.format(mx.get(i, j)));
              mark = true;
            }
          }
          return Var.createValue(sb.toString());
        }
      });
      functions.add(new Functions.FuncVarValue("v") {
        // Both indexes are read with asInt, and the single element at that position is returned as
        // a scalar.
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 2)
            invalidNumberOfParams(script, "row,column");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.get(params.get(0).asInt(), params.get(1).asInt()));
        }
      });
      functions.add(new Functions.FuncVarValue("row") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "row");
          VarValueMatrix mx = (VarValueMatrix) value;
          // The row goes to createValue as a plain double array, while column below wraps its
          // result in a Vector marked true, the same form asVector gives a one-column matrix.
          return Var.createValue(mx.getRow(params.get(0).asInt()));
        }
      });
      functions.add(new Functions.FuncVarValue("column") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "column");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(new Vector(true, mx.getColumn(params.get(0).asInt())));
        }
      });
      functions.add(new Functions.FuncVarValue("det") {
        // det, adjoint, inverse, transpose, abs, rank and cofactors take no arguments and each
        // hands the matrix operation's result straight to createValue.
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 0)
            invalidNumberOfParams(script, "");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.determinant());
        }
      });
      functions.add(new Functions.FuncVarValue("adjoint") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 0)
            invalidNumberOfParams(script, "");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.adjoint());
        }
      });
      functions.add(new Functions.FuncVarValue("inverse") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 0)
            invalidNumberOfParams(script, "");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.inverse());
        }
      });
      functions.add(new Functions.FuncVarValue("transpose") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 0)
            invalidNumberOfParams(script, "");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.transpose());
        }
      });
      functions.add(new Functions.FuncVarValue("abs") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 0)
            invalidNumberOfParams(script, "");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.abs());
        }
      });
      functions.add(new Functions.FuncVarValue("rank") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 0)
            invalidNumberOfParams(script, "");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.rank());
        }
      });
      functions.add(new Functions.FuncVarValue("power") {
        // power reads its exponent with asInt, and minor below reads its row and column the same
        // way.
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "exponent");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.power(params.get(0).asInt()));
        }
      });
      functions.add(new Functions.FuncVarValue("minor") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 2)
            invalidNumberOfParams(script, "row,column");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.minor(params.get(0).asInt(), params.get(1).asInt()));
        }
      });
      functions.add(new Functions.FuncVarValue("cofactors") {
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 0)
            invalidNumberOfParams(script, "");
          VarValueMatrix mx = (VarValueMatrix) value;
          return Var.createValue(mx.mx.cofactors());
        }
      });

      // Class methods
      // idMatrix(size)
      functions.add(new Functions.FuncVarValue("idMatrix") {
        // Ignores the value it is called on and builds a size-by-size identity matrix from the
        // single argument.
        public Var execute(VarValue value, Script script, List<Var> params) {
          if (params.size() != 1)
            invalidNumberOfParams(script, "size");
          return Var.createValue(Matrix.idMatrix(params.get(0).asInt()));
        }
      });

      // random matrix
      functions.add(new Functions.FuncVarValue("random") {
        // With no arguments the result is 3x3 with bounds 0 and 100. One argument gives a d-by-d
        // matrix and two give r-by-c, both with bounds 0 and 1000. With four, the double overload
        // is used when either bound is a double value and the long overload otherwise, so
        // random(2,2,0,1.5) takes the double path.
        public Var execute(VarValue value, Script script, List<Var> params) {
          switch (params.size()) {
          case 0:
            return Var.createValue(Matrix.randomMatrix(3, 3, 0L, 100L));
          case 1: {
            int d = params.get(0).asInt();
            return Var.createValue(Matrix.randomMatrix(d, d, 0L, 1000L));
          }
          case 2: {
            int r = params.get(0).asInt();
            int c = params.get(1).asInt();
            return Var.createValue(Matrix.randomMatrix(r, c, 0L, 1000L));
          }
          case 4: {
            int r = params.get(0).asInt();
            int c = params.get(1).asInt();
            if (params.get(2).isDouble() || params.get(3).isDouble())
              return Var.createValue(Matrix.randomMatrix(r, c, params.get(2).asDouble(), params.get(3)
                  .asDouble()));
            return Var.createValue(Matrix.randomMatrix(r, c, params.get(2).asLong(), params.get(3).asLong()));
          }
          default:
            invalidNumberOfParams(script, "rows{,columns{,min,max}}");
            return null;
          }
        }
      });

    }
    return (Functions.FuncVarValue) functions.find(name);
  }

  /**
   * A function defined by the base class wins over this class's table. Whatever is found is bound
   * to this instance with setValue before it is returned, and null comes back when neither knows
   * the name.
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
  
  /**
   * True for any single-row or single-column shape, the same shapes asVector accepts.
   */
  public boolean canVector() {
    if (rows() != 1 && columns() != 1) 
      return false;
    return true;
  }

  public boolean canMatrix() {
    return true;
  }

}
