/*
 * Wraps a rectangular two-dimensional double array and provides matrix arithmetic that always
 * returns new instances. The public constructors copy their input from arrays, vectors or text,
 * padding short rows with zeros, and record once whether any entry is NaN or infinite. Results are
 * built through the private constructor, which keeps the freshly made array without copying it.
 * The determinant is computed by recursive cofactor expansion over minorOfMatrix; adjoint, inverse
 * and the cofactor matrix are built on it, and rank uses row elimination on a copy. Because get
 * returns 0 outside the matrix, add, sub and mult treat differently sized operands as if
 * zero-padded.
 */
package dk.talrozo.util;

import java.util.List;

public class Matrix {

	/**
	 * The message gives the row count and the length of row 0, so an empty array is reported as
	 * [0,0].
	 */
	public static class DimensionsException extends RuntimeException {
		DimensionsException(String msg, double[][] mx) {
			super("Invalid matrix dimensions [" + mx.length + "," + (mx.length == 0 ? 0 : mx[0].length) + "] for " + msg);
		}

		DimensionsException(String msg, double[][] mx, double[][] my) {
			super("Invalid matrix dimensions [" + mx.length + "," + (mx.length == 0 ? 0 : mx[0].length) + "] and [" + my.length + "," + (my.length == 0 ? 0 : my[0].length) + "] for " + msg);
		}

	}

	public static class DeterminantZeroException extends RuntimeException {
		DeterminantZeroException(String msg) {
			super("Determinant is zero, cannot do " + msg);
		}
	}

	/**
	 * Every row has the same length once a constructor has run, because the array constructors
	 * pad; columns() and the copy loops rely on this.
	 */
	private final double[][] mx;
	/**
	 * Both flags are computed once at construction and are never recomputed, so they describe the
	 * contents at that time only.
	 */
	private final boolean isNaN;
	private final boolean isInfinite;

	public Matrix() {
		mx = new double[0][0];
		isNaN = false;
		isInfinite = false;
	}

	/**
	 * A long is always finite, so both flags can be fixed to false without checking.
	 */
	public Matrix(long matrix) {
		mx = new double[1][1];
		mx[0][0] = matrix;
		isNaN = false;
		isInfinite = false;
	}

	public Matrix(double matrix) {
		mx = new double[1][1];
		mx[0][0] = matrix;
		isNaN = Double.isNaN(mx[0][0]);
		isInfinite = Double.isInfinite(mx[0][0]);
	}

	// Uses the given array directly, without copying it
	private Matrix(int dummy, double[][] matrix) {
		// The dummy parameter only separates this signature from the public double[][]
		// constructor, which copies and pads; callers here pass arrays they have just built with
		// equal row lengths.
		mx = matrix;
		boolean hasNaN = false;
		boolean hasInfinite = false;
		for (double[] x : mx) {
			for (double v : x) {
				if (Double.isNaN(v)) {
					hasNaN = true;
				}
				if (Double.isInfinite(v)) {
					hasInfinite = true;
				}
			}
		}
		isNaN = hasNaN;
		isInfinite = hasInfinite;
	}

	public Matrix(double[][] matrix) {
		boolean hasNaN = false;
		boolean hasInfinite = false;
		// The width is the longest input row, and shorter rows are filled with 0; for example
		// {{1,2},{3}} becomes [[1,2],[3,0]].
		if (matrix.length > 0) {
			int n = matrix[0].length;
			for (double[] v : matrix) {
				if (v.length > n) {
					n = v.length;
				}
			}
			mx = new double[matrix.length][n];
			for (int i = 0; i < mx.length; i++) {
				for (int j = 0; j < n; j++) {
					if (j < matrix[i].length) {
						mx[i][j] = matrix[i][j];
					} else {
						mx[i][j] = 0;
					}
					if (Double.isNaN(mx[i][j])) {
						hasNaN = true;
					}

					if (Double.isInfinite(mx[i][j])) {
						hasInfinite = true;
					}
				}
			}
		} else {
			mx = new double[0][0];
		}
		isNaN = hasNaN;
		isInfinite = hasInfinite;
	}

	public Matrix(Double[][] matrix) {
		boolean hasNaN = false;
		boolean hasInfinite = false;		
		if (matrix.length > 0) {
			int n = matrix[0].length;
			for (Double[] v : matrix) {
				if (v.length > n) {
					n = v.length;
				}
			}
			mx = new double[matrix.length][n];
			for (int i = 0; i < mx.length; i++) {
				for (int j = 0; j < n; j++) {
					if (j < matrix[i].length) {
						// Each element is unboxed here, so a null entry throws
						// NullPointerException.
						mx[i][j] = matrix[i][j];
					} else {
						mx[i][j] = 0;
					}
					if (Double.isNaN(mx[i][j])) {
						hasNaN = true;
					}

					if (Double.isInfinite(mx[i][j])) {
						hasInfinite = true;
					}
				}
			}
		} else {
			mx = new double[0][0];
		}
		isNaN = hasNaN;
		isInfinite = hasInfinite;
	}

	public Matrix(List<Vector> vector) {
		boolean hasNaN = false;
		boolean hasInfinite = false;		
		if (vector.size() > 0) {
			// The width is the longest vector, and each row reads n entries through Vector.get.
			int n = 0;
			for (Vector v : vector) {
				if (v.length() > n) {
					n = v.length();
				}
			}
			mx = new double[vector.size()][n];
			for (int i = 0; i < mx.length; i++) {
				for (int j = 0; j < n; j++) {
					mx[i][j] = vector.get(i).get(j);
					if (Double.isNaN(mx[i][j])) {
						hasNaN = true;
					}

					if (Double.isInfinite(mx[i][j])) {
						hasInfinite = true;
					}
				}
			}
		} else {
			mx = new double[0][0];
		}
		isNaN = hasNaN;
		isInfinite = hasInfinite;
	}

	public Matrix(Vector vector) {
		isNaN = vector.isNaN();
		isInfinite = vector.isInfinite();
		// A column vector becomes an n×1 matrix and any other vector becomes 1×n; the NaN and
		// infinite flags are taken from the vector.
		if (vector.isColumnVector()) {
			mx = new double[vector.length()][1];
			for (int i = 0; i < vector.length(); i++) {
				mx[i][0] = vector.get(i);
			}
		} else {
			mx = new double[1][vector.length()];
			for (int i = 0; i < vector.length(); i++) {
				mx[0][i] = vector.get(i);
			}
		}
	}

	/**
	 * Rows are separated by ';' and elements by runs of commas or spaces. Every token must parse
	 * to a finite number, and any exception thrown while parsing makes the result false.
	 */
	public static boolean isMatrix(String value) {
		String[] rowStrings = value.split("[;]");
		if (rowStrings.length == 0) {
			return false;
		}
		try {
			for (String rowString : rowStrings) {
				String[] elements = rowString.trim().split("[, ]+");
				if (elements.length == 0) {
					return false;
				}
				for (final String token : elements) {
					double d = StringUtil.parseDoubleEE(token);
					if (Double.isNaN(d) || Double.isInfinite(d)) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}		
	}

	/**
	 * When commas are present, the count is the number of commas plus one, so an empty field
	 * between two commas still counts as a column. Otherwise the trimmed text is split on spaces.
	 * For example "1, 2, 3" gives 3, and "1 2 3" also gives 3.
	 */
	private int countElements(final String s) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == ',') {
				n++;
			}
		}
		if (n == 0) {
			return s.trim().split("[, ]+").length;
		}
		return n + 1;
	}

	public Matrix(String value) {
		boolean hasNaN = false;
		boolean hasInfinite = false;
		// Blank text gives a 0×0 matrix.
		if (value.trim().length() > 0) {
			String[] rowStrings = value.split("[;]");
			int n = 0;
			for (String rowString : rowStrings) {
				n = Math.max(n, countElements(rowString));
			}
			// Rows are as wide as the widest row and are padded with 0.0; for example "1 2; 3"
			// gives [[1,2],[3,0]].
			mx = new double[rowStrings.length][n];
			for (int i = 0; i < rowStrings.length; i++) {
				// The row is trimmed before splitting so that a leading space does not produce an
				// empty first token.
				String[] elements = rowStrings[i].trim().split("[, ]+");
				for (int j = 0; j < n; j++) {
					if (j < elements.length) {
						final String s = elements[j].trim();
						mx[i][j] = StringUtil.parseDoubleEE(s);
						if (Double.isNaN(mx[i][j])) {							
							hasNaN = true;
						}
						if (Double.isInfinite(mx[i][j])) {
							hasInfinite = true;
						}
					} else {
						mx[i][j] = 0.0;
					}
				}
			}
		} else {
			mx = new double[0][0];
		}
		isNaN = hasNaN;
		isInfinite = hasInfinite;
	}

	public boolean isSingle() {
		if (rows() == 1 && columns() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * An out-of-range index returns 0 instead of throwing, which is what lets add, sub, mult and
	 * multC combine matrices of different sizes.
	 */
	public double get(int row, int column) {
		if (row < 0 || row >= mx.length) {
			return 0;
		}
		if (column < 0 || column >= mx[row].length) {
			return 0;
		}
		return mx[row][column];
	}

	public double[] getRow(int row) {
		double[] r = new double[mx[row].length];
		for (int i = 0; i < mx[row].length; i++) {
			r[i] = mx[row][i];
		}
		return r;
	}

	/**
	 * Copies one column into a new array; an invalid column index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public double[] getColumn(int column) {
		double[] c = new double[mx.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = mx[i][column];
		}
		return c;
	}

	/**
	 * An empty matrix counts as zero, and a NaN entry makes the result false because NaN != 0 is
	 * true.
	 */
	public boolean isZero() {
		for (double[] x : mx) {
			for (double a : x) {
				if (a != 0) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isNaN() {
		return isNaN;
	}

	/**
	 * This returns the internal array itself, and writing into it does not update isNaN or
	 * isInfinite.
	 */
	public double[][] getMatrix() {
		return mx;
	}

	public boolean isInfinite() {
		return isInfinite;
	}

	/**
	 * Entries are compared with !=, so a matrix holding NaN never equals another matrix, and 0.0
	 * equals -0.0.
	 */
	public boolean equals(Matrix m) {
		if (m.mx.length != mx.length) {
			return false;
		}
		for (int i = 0; i < mx.length; i++) {
			if (m.mx[i].length != mx[i].length) {
				return false;
			}
			for (int j = 0; j < mx[i].length; j++) {
				if (m.mx[i][j] != mx[i][j]) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object v) {
		if (this == v) {
			return true;
		}
		if (v instanceof Matrix) {
			return this.equals((Matrix) v);
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = mx.length;
		for (double[] row : mx) {
			for (double a : row) {
				// Adding 0.0 maps -0.0 to 0.0, which equals treats as the same value.
				h = 31 * h + Double.hashCode(a + 0.0);
			}
		}
		return h;
	}

	@Override
	public String toString() {
		// Produces "1.0, 2.0; 3.0, 4.0" for [[1,2],[3,4]], which the String constructor can parse
		// back. The mark flag decides whether a separator is needed before the next item.
		StringBuilder sb = new StringBuilder();
		boolean mark = false;
		for (double[] row : mx) {
			if (mark) {
				sb.append("; ");
				mark = false;
			}
			for (double v : row) {
				if (mark) {
					sb.append(", ");
				}
				sb.append(v);
				mark = true;
			}
		}
		return sb.toString();
	}

	public int rows() {
		return mx.length;
	}

	public int columns() {
		// Takes the width from row 0, which depends on all rows having equal length.
		return mx.length == 0 ? 0 : mx[0].length;
	}

	public Matrix neg() {
		double[][] v = new double[rows()][columns()];
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				v[i][j] = -mx[i][j];
			}
		}
		return new Matrix(0, v);
	}

	public Matrix abs() {
		double[][] v = new double[rows()][columns()];
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				v[i][j] = Math.abs(mx[i][j]);
			}
		}
		return new Matrix(0, v);
	}

	private double[][] minorOfMatrix(double[][] mat, int row, int column) {
		// A row or column index outside the matrix removes nothing on that axis, so only the other
		// axis shrinks.
		int rowsz = (row >= 0 && row < mat.length) ? mat.length - 1 : mat.length;
		int colsz = (column >= 0 && column < mat[0].length) ? mat[0].length - 1 : mat[0].length;
		double[][] minor = new double[rowsz][colsz];
		int i = 0, j = 0;

		for (int r = 0; r < mat.length; r++) {
			for (int c = 0; c < mat[0].length; c++) {
				if (r != row && c != column) {
					// Kept entries are packed in row-major order, and j wraps to the next output
					// row at colsz. For example, removing (0,1) from a 3×3 matrix keeps rows 1–2
					// and columns 0 and 2.
					minor[i][j++] = mat[r][c];
					if (j == colsz) {
						j = 0;
						i++;
					}
				}
			}
		}
		return minor;
	}

	/**
	 * Laplace expansion along row 0 with alternating signs, recursing down to 1×1, so the cost
	 * grows factorially with size. For example [[1,2],[3,4]] gives 1·4 − 2·3 = −2. An empty array
	 * skips the loop and returns 0.
	 */
	private double determinantOfMatrix(double[][] mat) {
		double det = 0;
		if (mat.length == 1) {
			return mat[0][0];
		}

		int sign = 1;
		for (int f = 0; f < mat.length; f++) {

			det += (sign) * mat[0][f] * determinantOfMatrix(minorOfMatrix(mat, 0, f));
			sign = -sign;
		}
		return det;
	}	

	/**
	 * Writes the signed cofactor of (i,j) into adj[j][i], which gives the transpose of the
	 * cofactor matrix. For example [[1,2],[3,4]] gives [[4,-2],[-3,1]], and a 1×1 matrix gives
	 * [1].
	 */
	private double[][] adjointOfMatrix(double[][] matrix) {
		if (matrix.length == 0 || matrix[0].length == 0) {
			return new double[0][0];
		}
		double[][] adj = new double[matrix.length][matrix.length];
		if (matrix.length == 1) {
			adj[0][0] = 1;
			return adj;
		}

		int sign = 1;
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix.length; j++) {
				double[][] cofactor = minorOfMatrix(matrix, i, j);
				sign = ((i + j) % 2 == 0) ? 1 : -1;
				adj[j][i] = (sign) * (determinantOfMatrix(cofactor));
			}
		}
		return adj;
	}

	/**
	 * Divides the adjoint by the determinant; only an exactly zero determinant throws. For
	 * [[1,2],[3,4]] the determinant is −2, giving [[-2,1],[1.5,-0.5]].
	 */
	double[][] inverseOfMatrix(double[][] matrix) {
		if (matrix.length == 0 || matrix[0].length == 0) {
			return new double[0][0];
		}
		double det = determinantOfMatrix(matrix);
		if (det == 0) {			
			throw new DeterminantZeroException("inverse");
		}
		double[][] adj = adjointOfMatrix(matrix);
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix.length; j++) {
				adj[i][j] = adj[i][j] / det;
			}
		}
		return adj;
	}

	double[][] transposeOfMatrix(double[][] matrix) {
		if (matrix.length == 0 || matrix[0].length == 0) {
			return new double[0][0];
		}
		// The result has columns() rows and rows() columns.
		double[][] t = new double[matrix[0].length][matrix.length];

		for (int i = 0; i < matrix[0].length; i++) {
			for (int j = 0; j < matrix.length; j++) {
				t[i][j] = matrix[j][i];
			}
		}
		return t;
	}

	/**
	 * Exchanges the first col entries of two rows in place, and refuses to run on this instance's
	 * own array so the matrix is not changed.
	 */
	void swap(double[][] matrix, int row1, int row2, int col) {
		if (matrix == mx) {
			throw new RuntimeException("Function called with immuteable matrix");
		}
		for (int i = 0; i < col; i++) {
			double temp = matrix[row1][i];
			matrix[row1][i] = matrix[row2][i];
			matrix[row2][i] = temp;
		}
	}

	double[][] duplicate(double[][] matrix) {
		if (matrix.length == 0 || matrix[0].length == 0) {
			return new double[0][0];
		}
		// Every row is copied using the width of row 0.
		double[][] m = new double[matrix.length][matrix[0].length];
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				m[i][j] = matrix[i][j];
			}
		}
		return m;
	}

	/**
	 * Gauss-Jordan elimination that modifies the array it is given. The rank starts at min(rows,
	 * columns) and drops by one for each column that has a zero pivot and only zeros below it.
	 * That column is overwritten with the last remaining column, and row-- makes the loop process
	 * the same row again. For example [[1,2],[2,4]]: row 1 becomes [0,0], the pivot at (1,1) is 0
	 * with nothing below it, the rank becomes 1, and the loop ends.
	 */
	int rankOfMatrix(double[][] matrix) {
		if (matrix.length == 0 || matrix[0].length == 0) {
			return 0;
		}
		// The rank of the transpose is the same, and it has no more columns than rows.
		if (matrix.length < matrix[0].length) {
			matrix = transposeOfMatrix(matrix);
		}
		int rank = Math.min(matrix.length, matrix[0].length);
		for (int row = 0; row < rank; row++) {
			// Diagonal element is not zero
			if (matrix[row][row] != 0) {
				for (int col = 0; col < matrix.length; col++) {
					if (col != row) {
						// This makes all entries of
						// current
						// column as 0 except entry
						// 'mat[row][row]'
						double mult = (matrix[col][row] / matrix[row][row]);
						for (int i = 0; i < matrix[0].length; i++) {
							matrix[col][i] -= mult * matrix[row][i];
						}
					}
				}
			}
			// Diagonal element is already zero.
			// Two cases arise:
			// 1) If there is a row below it
			// with non-zero entry, then swap
			// this row with that row and process
			// that row
			// 2) If all elements in current
			// column below mat[r][row] are 0,
			// then remove this column by
			// replacing it with last column and
			// reducing number of columns by 1.
			else {
				boolean reduce = true;
				// Find the non-zero element
				// in current colum
				for (int i = row + 1; i < matrix.length; i++) {
					// Swap the row with non-zero
					// element with this row.
					if (matrix[i][row] != 0) {
						// swap rejects this instance's array, so a copy is made first and the rest
						// of the elimination works on the copy.
						if (matrix == mx) {
							matrix = duplicate(matrix);
						}
						swap(matrix, row, i, rank);
						reduce = false;
						break;
					}
				}
				// If we did not find any row with
				// non-zero element in current
				// colum, then all values in
				// this colum are 0.
				if (reduce) {
					// Reduce number of columns
					rank--;
					// Copy the last column here
					for (int i = 0; i < matrix.length; i++) {
						matrix[i][row] = matrix[i][rank];
					}
				}
				// Process this row again
				row--;
			}
		}
		return rank;
	}

	double[][] cofactorMatrix(double[][] matrix) {
		if (matrix.length == 0 || matrix[0].length == 0) {
			return new double[0][0];
		}
		double sign = 1;
		double[][] v = new double[matrix.length][matrix[0].length];
		for (int r = 0; r < matrix.length; r++) {
			for (int c = 0; c < matrix[0].length; c++) {
				// The sign follows a checkerboard pattern: + where r+c is even and − where it is
				// odd.
				sign = ((r + c) % 2 == 0) ? 1 : -1;
				v[r][c] = sign * determinantOfMatrix(minorOfMatrix(mx, r, c));
			}
		}
		return v;
	}

	public Matrix adjoint() {
		// adjoint, inverse and determinant require a square matrix; a 0×0 matrix passes this
		// check.
		if (rows() != columns()) {
			throw new DimensionsException("adjoint", mx);
		}
		return new Matrix(0, adjointOfMatrix(mx));
	}

	public Matrix inverse() {
		if (rows() != columns()) {
			throw new DimensionsException("inverse", mx);
		}
		return new Matrix(0, inverseOfMatrix(mx));
	}

	public double determinant() {
		if (rows() != columns()) {
			throw new DimensionsException("determinant", mx);
		}
		return determinantOfMatrix(mx);
	}

	public double[][] transpose() {
		return transposeOfMatrix(mx);
	}

	public double[][] minor(int row, int column) {
		return minorOfMatrix(mx, row, column);
	}

	public double[][] cofactors() {
		return cofactorMatrix(mx);
	}

	public int rank() {
		// Work on a copy, rankOfMatrix changes the array it is given
		return rankOfMatrix(duplicate(mx));
	}	

	/**
	 * Squares the partial product while that does not overshoot n, then multiplies by this one
	 * factor at a time. For n=5: A², then A⁴, then A⁴·A = A⁵.
	 */
	public Matrix power1(int n) {
		if (n == 1) {
			return this;
		}
		Matrix m = mult(this);
		int mn = 2;
		while (mn < n) {
			if (mn <= n / 2) {
				m = m.mult(m);
				mn += mn;
			} else {
				m = mult(m);
				mn += 1;
			}
		}
		return m;
	}

	public static double[][] idMatrix(int size) {
		double[][] matrix = new double[size][size];
		for (int r = 0; r < matrix.length; r++) {
			for (int c = 0; c < matrix[0].length; c++) {
				matrix[r][c] = (r == c) ? 1 : 0;
			}
		}
		return matrix;
	}

	/**
	 * Each entry is uniform in [min, max), since Math.random() is in [0,1).
	 */
	public static double[][] randomMatrix(int rows, int columns, double min, double max) {
		double[][] matrix = new double[rows][columns];
		for (int r = 0; r < matrix.length; r++) {
			for (int c = 0; c < matrix[0].length; c++) {
				matrix[r][c] = Math.random() * (max - min) + min;
			}
		}
		return matrix;
	}

	public static double[][] randomMatrix(int rows, int columns, long min, long max) {
		double[][] matrix = new double[rows][columns];
		for (int r = 0; r < matrix.length; r++) {
			for (int c = 0; c < matrix[0].length; c++) {
				// Math.rint rounds to the nearest integer, with ties going to the even value. For
				// min 0 and max 2 this gives 0 about a quarter of the time, 1 about half, and 2
				// about a quarter.
				matrix[r][c] = Math.rint(Math.random() * (max - min) + min);
			}
		}
		return matrix;
	}

	/**
	 * Binary exponentiation: fac holds this to the power 2^k while the bits of n are scanned. For
	 * n=6 (binary 110): bit 1 is clear; bit 2 sets result to A²; bit 4 makes result A²·A⁴ = A⁶.
	 */
	public Matrix power(int n) {
		if (n == 1) {
			return this;
		}
		Matrix fac = this;
		Matrix result = null;

		int bitmask = 1;
		while (bitmask <= n) {
			if ((bitmask & n) != 0) {
				result = (result == null) ? fac : result.mult(fac);
			}
			bitmask <<= 1;
			fac = fac.mult(fac);
		}
		return result;
	}
	
	/**
	 * The result has the larger row and column counts of the two operands, with missing entries
	 * read as 0 through get; for example 2×2 plus 1×3 gives 2×3.
	 */
	public Matrix add(Matrix value) {
		int r = Math.max(rows(), value.rows());
		int c = Math.max(columns(), value.columns());
		double[][] v = new double[r][c];
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				v[i][j] = get(i, j) + value.get(i, j);
			}
		}
		return new Matrix(0, v);
	}

	public Matrix add(double value) {
		double[][] v = new double[rows()][columns()];
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				v[i][j] = mx[i][j] + value;
			}
		}
		return new Matrix(0, v);
	}

	public Matrix sub(Matrix value) {
		int r = Math.max(rows(), value.rows());
		int c = Math.max(columns(), value.columns());
		double[][] v = new double[r][c];
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {				
				v[i][j] = get(i, j) - value.get(i, j);
			}
		}
		return new Matrix(0, v);
	}

	public Matrix sub(double v) {
		return add(-v);
	}

	public double dot(Matrix value) {
		return 0;
	}

	/**
	 * The sum runs to the larger of columns() and the vector length, and the matrix side
	 * contributes 0 past its own columns through get.
	 */
	public Vector multC(Vector value) {
		if (!value.isColumnVector()) {
			throw new Vector.OrientationException("matrix*vector");
		}
		double vv[] = new double[rows()];		
		int n = Math.max(columns(), value.length());
		for (int i = 0; i < vv.length; i++) {
			vv[i] = 0;
			for (int j = 0; j < n; j++) {				
				vv[i] += get(i, j) * value.get(j);
			}
		}
		return new Vector(true, vv);
	}

	/**
	 * Uses only column 0 of this matrix, so result[i][k] = get(i,0)·value[k].
	 */
	public Matrix multR(Vector value) {
		if (value.isColumnVector()) {
			throw new Vector.OrientationException("matrix*vector");
		}
		double vv[][] = new double[rows()][value.length()];
		for (int k = 0; k < value.length(); k++) {
			for (int i = 0; i < vv.length; i++) {
				vv[i][k] = get(i, 0) * value.get(k);
			}
		}
		return new Matrix(0, vv);
	}
	
	/**
	 * The inner sum runs over value.rows(), and get returns 0 past this matrix's bounds, so
	 * mismatched sizes act as zero-padded. For example, a 2×3 matrix times a 2×2 matrix ignores
	 * the third column of the left operand.
	 */
	public Matrix mult(Matrix value) { 
		double vv[][] = new double[rows()][value.columns()];
		for (int k = 0; k < value.columns(); k++) {
			for (int i = 0; i < vv.length; i++) {
				vv[i][k] = 0;
				for (int j = 0; j < value.rows(); j++) { 
					vv[i][k] += get(i, j) * value.get(j, k);
				}
			}
		}
		return new Matrix(0, vv);
	}

	public Matrix mult(double value) {
		double[][] v = new double[rows()][columns()];
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				v[i][j] = mx[i][j] * value;
			}
		}
		return new Matrix(0, v);
	}

	public Matrix div(double v) {		
		// v = 0 gives infinite or NaN entries, and the private constructor records them in the
		// flags.
		return mult(1.0 / v);
	}

}
