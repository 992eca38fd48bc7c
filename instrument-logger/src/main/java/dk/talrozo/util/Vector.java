/*
 * Holds an array of doubles flagged as a row or column vector, and returns a new Vector for every
 * arithmetic result instead of changing an existing one. Each constructor fills the component
 * array and scans it once to cache whether any component is NaN or infinite; the isNaN and
 * isInfinite getters only return those cached flags. Components are read through get, which yields
 * 0 past the end, so operations on vectors of different lengths treat the shorter one as padded
 * with zeros. Operations on two vectors first compare orientation and throw OrientationException
 * when they differ; cross and matrix multiplication add their own size and orientation checks.
 */
package dk.talrozo.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle vectors.<br>
 * All fields are declared as "final".<br>
 * A Vector object can therefore NOT be changed without creating a new.<br>
 * That is very handy when you want to be sure that a vector is not
 * changed (by accident) !<br>
 * The negative side is that more memory will be used if you do
 * a lot of calculations.
 *
 */
public class Vector {
  /**
   * Thrown by vector methods when row and column vectors are mixed.
   */
  public static class OrientationException extends RuntimeException {
    /**
     * The caller passes the operation name, so "addition" yields "Mixing row and column vectors in
     * addition".
     */
    OrientationException(final String msg) {
      super("Mixing row and column vectors in " + msg);
    }
  }

  /**
   * Thrown when a column vector is multiplied by a matrix.
   */
  public static class MatrixException extends RuntimeException {
    MatrixException() {
      super("Column vector cannot be multiplied by matrix");
    }
  }

  /**
   * Package-visible orientation flag; only the boolean constructor and the String constructor can
   * set it true, the latter when the text contains ';'.
   */
  final boolean columnVector;
  private final double[] vec;
  /**
   * Both flags are fixed at construction from the array content at that moment.
   */
  private final boolean isNaN;
  private final boolean isInfinite;

  /**
   * Thrown by vector methods when a size mismatch is detected.
   */
  public static class SizeException extends RuntimeException {
    SizeException(final String msg, final int n) {
      super(msg + " in not valid for size " + n + " vector");
    }
    /**
     * Two-size form, used by cross to report both operand lengths.
     */
    SizeException(final String msg, final int n, final int m) {
      super(msg + " in not valid for size " + n + " and " + m + " vector");
    }
  }

  /**
   * Constructor for an empty vector.
   */
  public Vector() {
    columnVector=false;
    vec = new double[0];
    isNaN=false;
    isInfinite=false;
  }

  /**
   * Constructor for a vector with 1 component
   * @param vector Long value of 1 component
   */
  public Vector(final long vector) {
    columnVector=false;
    // The long is widened to double, so it is finite and both flags are false.
    vec = new double[] { vector };
    isNaN=false;
    isInfinite=false;
  }

  /**
   * Constructor for a vector with 1 component
   * @param vector Double value of 1 component
   */
  public Vector(final double vector) {
    columnVector=false;
    vec = new double[] { vector };
    isNaN=Double.isNaN(vec[0]);
    isInfinite=Double.isInfinite(vec[0]);
  }

  /**
   * Constructor for a vector with array n components
   * @param vector Array n of the components
   */
  public Vector(final double[] vector) {
    columnVector=false;
    // The array is stored as given, not copied, so the caller and getVec share it; the flags
    // computed below reflect its content only now.
    vec = vector;
    boolean lisNaN=false;
    boolean lisInfinite=false;
    for (int i=0;i<vec.length;i++) {
      if (Double.isNaN(vec[i])) lisNaN=true;
      if (Double.isInfinite(vec[i])) lisInfinite=true;
    }
    isNaN=lisNaN;
    isInfinite=lisInfinite;
  }

  /**
   * Constructor for a vector with array n components
   * @param columnVector If true the vector is a column vector
   * @param vector Array n of the components
   */
  public Vector(final boolean columnVector,final double[] vector) {
    this.columnVector=columnVector;
    vec = vector;
    boolean lisNaN=false;
    boolean lisInfinite=false;
    for (int i=0;i<vec.length;i++) {
      if (Double.isNaN(vec[i])) lisNaN=true;
      if (Double.isInfinite(vec[i])) lisInfinite=true;
    }
    isNaN=lisNaN;
    isInfinite=lisInfinite;
  }

  /**
   * Constructor for a vector with array n components
   * @param vector Array n of the components
   */
  public Vector(final Double[] vector) {
    columnVector=false;
    boolean lisNaN=false;
    boolean lisInfinite=false;
    // Each Double is unboxed into the primitive array, so a null element throws
    // NullPointerException here.
    vec = new double[vector.length];
    for (int i=0;i<vec.length;i++) {
      vec[i]=vector[i];
      if (Double.isNaN(vec[i])) lisNaN=true;
      if (Double.isInfinite(vec[i])) lisInfinite=true;
    }
    isNaN=lisNaN;
    isInfinite=lisInfinite;
  }

  /**
   * Constructor for a vector with a list of  n components
   * @param vector List of n components
   */
  public Vector(final List<Double> vector) {
    columnVector=false;
    boolean lisNaN=false;
    boolean lisInfinite=false;
    vec = new double[vector.size()];
    for (int i=0;i<vec.length;i++) {
      vec[i]=vector.get(i);
      if (Double.isNaN(vec[i])) lisNaN=true;
      if (Double.isInfinite(vec[i])) lisInfinite=true;
    }
    isNaN=lisNaN;
    isInfinite=lisInfinite;
  }

  public static boolean isVector(final String value) {
    // a column vector ?
    final boolean col = value.indexOf(';') >= 0;
    // split drops trailing empty pieces, so text made only of separators, such as ", ", gives zero
    // pieces and returns false; a leading separator leaves an empty first piece that is passed to
    // the parser, unlike in the constructor.
    final String[] vv = value.split(col?"[; ]+":"[, ]+");
    if (vv.length == 0) return false;
    try {
      for (final String s: vv) {
        final double a = StringUtil.parseDoubleEE(s);
        // Only finite values count, and any exception from parsing also gives false.
        if (Double.isNaN(a) || Double.isInfinite(a)) return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Constructor for a vector with a string value
   * 1 component: 1
   * a vector: 1, 2, 3
   * a column vector: 1; 2; 3; 4
   * @param value String with componenets separated by "," or ";"
   */
  public Vector(final String value) {
    // a column vector ?
    columnVector = value.indexOf(';') >= 0;
    // For example "1; 2; 3" becomes column vector (1, 2, 3), and "1, 2" becomes row vector (1, 2).
    final String[] vv = value.split(columnVector?"[; ]+":"[, ]+");
    List<Double> list = new ArrayList<>();
    for (final String s0:vv) {
      // Trimming and skipping empty pieces drops the empty first piece that split yields for input
      // such as " 1, 2".
      final String s = s0.trim();
      if (s.length()>0) {
        // Unlike isVector, parse failures are not caught and propagate to the caller.
        list.add(StringUtil.parseDoubleEE(s));
      }
    }
    boolean lisNaN=false;
    boolean lisInfinite=false;
    vec = new double[list.size()];
    for (int i=0;i<vec.length;i++) {
      vec[i]=list.get(i);
      if (Double.isNaN(vec[i])) lisNaN=true;
      if (Double.isInfinite(vec[i])) lisInfinite=true;
    }
    isNaN=lisNaN;
    isInfinite=lisInfinite;
  }

  /**
   * Returns the component n of the vector<br>
   * Note. Always returns a value.<br>
   * Outside the range of the vector returns 0.
   * @param index Number of the component
   * @return Value of the component
   */
  public double get(final int index) {
    // Returning 0 out of range is what lets add, sub and mult read past the end of a shorter
    // vector.
    if (index < 0 || index >=vec.length) return 0;
    return vec[index];
  }

  /**
   * An empty vector returns true; -0.0 counts as zero, while a NaN component makes the result
   * false.
   */
  public boolean isZero() {
    for (final double a:vec) {
      if (a != 0) return false;
    }
    return true;
  }

  public boolean isNaN() { return this.isNaN; }
  /**
   * Returns the internal array itself; writing into it changes this vector without updating the
   * cached flags.
   */
  public double[] getVec() { return this.vec; }
  public boolean isColumnVector() { return columnVector; }
  public boolean isInfinite() { return isInfinite; }

  public static double[] randomVector(final int size,final double min,final double max) {
    final double[] vec = new double[size];
    // Math.random lies in [0, 1), so values fall in [min, max); for min 2 and max 5 they lie in
    // [2, 5).
    for (int i=0;i<size;i++) vec[i] = (Math.random()*(max-min))+min;
    return vec;
  }
  public static double[] randomVector(final int size,final long min,final long max) {
    final double[] vec = new double[size];
    // Rounding makes both min and max reachable, with the end values about half as likely; for min
    // 0 and max 2, 0 comes from [0, 0.5], 1 from (0.5, 1.5), and 2 from [1.5, 2).
    for (int i=0;i<size;i++) vec[i] = Math.rint(Math.random()*(max-min)+min);
    return vec;
  }

  /**
   * Compares two vectors.
   */
  public boolean equals(final Vector v) {
    // Orientation is ignored, so a row and a column with equal components compare equal; a NaN
    // component makes two otherwise identical vectors unequal.
    if (v.vec.length != vec.length) return false;
    for (int i=0;i<vec.length;i++) {
      if (v.vec[i] != vec[i]) return false;
    }
    return true;
  }

  @Override
  public boolean equals(final Object v) {
    // The reference check comes first, so a vector holding NaN still equals itself through this
    // overload.
    if (this == v) return true;
    if (v instanceof Vector) return equals((Vector)v);
    return false;
  }

  @Override
  public int hashCode() {
    // -0.0 equals 0.0 in equals, so both hash alike; orientation is ignored as in equals.
    int h = 1;
    for (final double a:vec) h = 31*h + Double.hashCode(a == 0 ? 0.0 : a);
    return h;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    for (final double v:vec) {
      // The separator matches the String constructor, so output parses back with its orientation,
      // except that a one-component column vector has no ';' and comes back as a row; an empty
      // vector gives "".
      if (sb.length()>0) sb.append(columnVector?";":", ");
      sb.append(v);
    }
    return sb.toString();
  }

  public int length() { return vec.length; }

  // Handle vectors

  /**
   * Negate vector
   */
  public Vector neg() {
    final double[] v = new double[vec.length];
    for (int i=0;i<vec.length;i++) v[i]=-vec[i];
    return new Vector(columnVector,v);
  }

  /**
   * Absolute value of vector
   * @return absolute value
   */
  public double abs() {
    double sum = 0;
    // Euclidean length, e.g. (3, 4) gives 5.
    for (final double v:vec) sum += v*v;
    return Math.sqrt(sum);
  }

  /**
   * Add vector
   * @param value Vector to be added
   * @return Result
   */
  public Vector add(final Vector value) {
    if (columnVector != value.columnVector) throw new OrientationException("addition");
    // Result length is the longer of the two, e.g. (1, 2) + (10, 20, 30) = (11, 22, 30).
    final int n = Math.max(value.length(),vec.length);
    final double[] v = new double[n];
    for (int i=0;i<n;i++) v[i]=get(i)+value.get(i);
    return new Vector(columnVector,v);
  }
  /**
   * Add scalar to all components of vector
   * @param value Scalar to be added
   * @return Result
   */
  public Vector add(final double value) {
    // Scalar operations keep length and orientation and need no orientation check.
    final double[] v = new double[vec.length];
    for (int i=0;i<vec.length;i++) v[i]=vec[i]+value;
    return new Vector(columnVector,v);
  }
  /**
   * Subtract vector
   * @param value Vector to be subtracted
   * @return Result
   */
  public Vector sub(final Vector value) {
    if (columnVector != value.columnVector) throw new OrientationException("subtraction");
    final int n = Math.max(value.length(),vec.length);
    final double[] v = new double[n];
    // Same zero padding as add: (5) - (1, 2) = (4, -2).
    for (int i=0; i < n; i++) v[i]=get(i)-value.get(i);
    return new Vector(columnVector,v);
  }
  /**
   * Subtract scalar from all components of vector
   * @param v Scalar to be subtracted
   * @return Result
   */
  public Vector sub(final double v) { return add(-v); }

  /**
   * Dot product of two vectors<br>
   * (this vector &amp; value vector)
   * @param value Vector in scalar product
   * @return Result
   */
  public double dot(final Vector value) {
    if (columnVector != value.columnVector) throw new OrientationException("dot");
    // Extra components of the longer vector are ignored: (1, 2, 3) dot (4, 5) = 14.
    final int n = Math.min(value.length(),vec.length);
    double v= 0;
    for (int i=0;i<n;i++) v += get(i)*value.get(i);
    return v;
  }

  /**
   * Normalize vector<br>
   * (vector/absolute value)
   * @return Result
   */
  public Vector normalize() {
    // A zero vector has length 0, so each component becomes 0/0, giving NaN components and a
    // NaN-flagged result.
    final double f = abs();
    final double[] v = new double[length()];
    for (int i=0;i<length();i++) v[i]=get(i)/f;
    return new Vector(columnVector,v);
  }

  /**
   * Cross product of vectors<br>
   * (call by current vector)
   * @param value Vector in cross product
   * @return Result
   */
  public Vector cross(final Vector value) {
    if (columnVector != value.columnVector) throw new OrientationException("cross");
    if (vec.length == 3 && value.length() == 3) {
      final double[] vv = new double[3];
      // Right-handed product, e.g. (1, 0, 0) cross (0, 1, 0) = (0, 0, 1).
      vv[0] = get(1)*value.get(2) - get(2)*value.get(1);
      vv[1] = get(2)*value.get(0) - get(0)*value.get(2);
      vv[2] = get(0)*value.get(1) - get(1)*value.get(0);
      return new Vector(columnVector,vv);
    }
    throw new SizeException("Cross",vec.length,value.length());
  }

  /**
   * Multiply vector by a matrix.<br>
   * The matrix must be compatible with current vector<br>
   * If this vector is a columnvector then an
   * MatrixException is thrown.
   * @param value Matrix in multiplication
   * @return Result
   */
  public Vector mult(final Matrix value) {
    // Only row vectors are accepted, so the result is always a row vector.
    if (this.columnVector) throw new MatrixException();
    final double[] vv = new double[value.columns()];
    // Component k is the sum over matrix rows j of component j times entry (j, k); the result has
    // value.columns() components, components beyond value.rows() are ignored, and missing ones
    // read as 0.
    for (int k=0;k<value.columns();k++) {
      vv[k]=0;
      for (int j=0;j<value.rows();j++) vv[k]+=get(j)*value.get(j,k);
    }
    return new Vector(columnVector,vv);
  }

  /**
   * Multiply all components by a scalar.
   * @param value Scalar in multiplication
   * @return Result
   */
  public Vector mult(final double value) {
    final double[] v = new double[vec.length];
    for (int i=0;i<vec.length;i++) v[i]=vec[i]*value;
    return new Vector(columnVector,v);
  }

  /**
   * Divide all components by a scalar.
   * @param v Scalar in divider
   * @return Result
   */
  public Vector div(final double v) { return mult(1/v); }

}
