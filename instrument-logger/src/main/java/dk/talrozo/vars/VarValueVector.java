/*
 * Wraps a dk.talrozo.util.Vector as a script value and forwards queries such as dot, cross, abs and
 * normalize to the wrapped object. Conversions to float, double, int, long and complex succeed
 * only for a one-element vector within the target type's range. The matching canX methods run the
 * same checks without throwing, while boolean, char and bytes conversions always fail. The set
 * methods replace the wrapped Vector rather than editing it. Script-callable methods such as
 * format, v, transpose and random live in a static table built once on first lookup, and findFunc
 * binds them to the calling instance.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.text.NumberFormat;
import java.util.List;

public class VarValueVector extends VarValue {
    
    /**
     * The wrapped vector; every query delegates to it, and every set or clear replaces the
     * reference.
     */
    private Vector vector;
    
    /**
     * Built lazily by findFuncStatic and shared by all VarValueVector instances.
     */
    private static Functions functions = null;
    
    /**
     * Create an empty VarValue
     */
    public VarValueVector() {
        vector = new Vector();
    }
    
    /**
     * Create VarValue as a vector
     * @param vector Initial value
     */
    public VarValueVector(Vector vector) {
        // Stores the given Vector reference directly, so later changes to that object are visible
        // here.
        this.vector = vector;
    }

    /**
     * Create VarValue as a vector
     * @param value Initial value
     */
    public VarValueVector(double[] value) {
        vector = new Vector(value);
    }

    /**
     * Create VarValue as a vector
     * @param columnVector Is this a vertical vector?
     * @param value Initial value
     */
    public VarValueVector(boolean columnVector, double[] value) {
        // columnVector selects vertical orientation, which decides format's separator and what the
        // isColumn and transpose script methods report.
        vector = new Vector(columnVector, value);
    }
    
    /**
     * Create VarValue as a vector
     * @param value Initial value
     */
    public VarValueVector(Double[] value) {
        vector = new Vector(value);
    }

    /**
     * Create VarValue as a vector
     * @param value Initial value
     */
    public VarValueVector(List<Double> value) {
        vector = new Vector(value);
    }
    
    public VarValueVector(String value) {
        // The text is parsed by the Vector(String) constructor.
        vector = new Vector(value);
    }

    public VarValueVector clone() {
        return new VarValueVector(this.vector);
    }
    
    public VarValue cloneSimple() {
        // Returns this instance, not a copy.
        return this;
    }

    
    
    public int length() {
        return vector.length();
    }
    
    public double get(int i) {
        return vector.get(i);
    }
    
    public double[] getData() {
        // Returns whatever array Vector.getVec provides; asColumn and asRow build new vectors from
        // it.
        return vector.getVec();
    }

    public boolean isNaN() {
        return vector.isNaN();
    }
    
    public boolean isInfinite() {
        return vector.isInfinite();
    }
    
    public boolean isColumnVector() {
        return vector.isColumnVector();
    }
    
    public double dot(Vector value) {
        return vector.dot(value);
    }
    
    public Vector cross(Vector value) {
        return vector.cross(value);
    }
    
    public Vector normalize() {
        return vector.normalize();
    }
    
    /**
     * Does nothing
     * @param arg  (ignored)
     */
    public void setParams(String arg) {
        // Does nothing
    }
    
    /**
     * Does nothing
     * @return empty string
     */
    public String getParams() {
        return "";
    }

    public String typeName() {
        return "vector";
    }
    
    /**
     * Absolute value of vector
     * @see Vector#abs()
     * @return the absolute value
     */
    public double abs() {
        return vector.abs();
    }

    /**
     * Compares against a Vector using its equals, not against another VarValueVector.
     */
    public boolean equal(Vector v) {
        return vector.equals(v);
    }

    /**
     * A vector can not be converted to boolean
     * @return  should never happen
     * @throws  dk.talrozo.vars.VarExceptions.RangeCheckException  always
     */
    public boolean asBoolean() {
        throw new VarExceptions.RangeCheckException(vector + " is a vector");
    }

    /**
     * A vector can not be converted to char
     * @return  should never happen
     * @throws  dk.talrozo.vars.VarExceptions.RangeCheckException  always
     */
    public char asChar() {
        throw new VarExceptions.RangeCheckException(vector + " is a vector");
    }
    
    /**
     * A vector can only be converted, if its length is 1
     * @return  the single element as a float
     * @throws dk.talrozo.vars.VarExceptions.RangeCheckException if more than 1 elements in vector
     * @throws dk.talrozo.vars.VarExceptions.RangeCheckException if value is outside normal float range
     */
    public float asFloat() {
        // Only a one-element vector has a scalar value, e.g. [3.5] gives 3.5f while [1, 2] throws.
        if (vector.length() != 1) {
            throw new VarExceptions.RangeCheckException(vector + " is a vector");
        }
        // -Float.MAX_VALUE is the most negative finite float, so the check spans the whole finite
        // float range; a NaN element fails both comparisons and so passes through.
        if (vector.get(0) < -Float.MAX_VALUE || vector.get(0) > Float.MAX_VALUE) {
            throw new VarExceptions.RangeCheckException(vector + " is outside int range");
        }
        return (float) vector.get(0);
    }
    
    /**
     * A vector can only be coverted, if its length is 1
     * @return  the single element as a double
     * @throws dk.talrozo.vars.VarExceptions.RangeCheckException if more than 1 elements in vector
     */
    public double asDouble() {
        // No range check is needed because the element is already a double.
        if (vector.length() != 1) {
            throw new VarExceptions.RangeCheckException(vector + " is a vector");
        }
        return vector.get(0);
    }
    
    /**
     * A vector is converted to a complex with its imaginary part set to 0.
     * @return real value with imaginary part set to 0
     * @see #asDouble()
     */
    public Complex asComplex() {
        // Inherits asDouble's one-element rule, so [2] becomes 2 + 0i and a longer vector throws.
        return new Complex(asDouble(), 0);
    }
    
    public Vector asVector() {
        // Returns the wrapped object itself, so changes the caller makes to it alter this value.
        return vector;
    }
    
    public Matrix asMatrix() {
        return new Matrix(vector);
    }

    /**
     * A vector is not converted to bytes
     * @return should never happen
     * @throws dk.talrozo.vars.VarExceptions.RangeCheckException always
     */
    public byte[] asBytes() {
        throw new VarExceptions.RangeCheckException(vector + " is a vector");
    }
    
    /**
     * A vector can only be converted, if its length is 1
     * @return  the single element as an int
     * @throws dk.talrozo.vars.VarExceptions.RangeCheckException if more than 1 elements in vector
     * @throws dk.talrozo.vars.VarExceptions.RangeCheckException if value is outside int range
     */
    public int asInt() {
        if (vector.length() != 1) {
            throw new VarExceptions.RangeCheckException(vector + " is a vector");
        }
        // Both bounds are compared as doubles; a NaN element fails both comparisons and passes,
        // and the cast then yields 0. Fractions truncate toward zero, e.g. [-2.7] gives -2.
        if (vector.get(0) < Integer.MIN_VALUE || vector.get(0) > Integer.MAX_VALUE) {
            throw new VarExceptions.RangeCheckException(vector + " is outside int range");
        }
        return (int) vector.get(0);
    }

    /**
     * A vector can only be converted, if its length is 1
     * @return  the single element as a long
     * @throws dk.talrozo.vars.VarExceptions.RangeCheckException if more than 1 elements in vector
     * @throws dk.talrozo.vars.VarExceptions.RangeCheckException if value is outside long range
     */
    public long asLong() {
        if (vector.length() != 1) {
            throw new VarExceptions.RangeCheckException(vector + " is a vector");
        }
        // Long.MAX_VALUE converted to double rounds up to 2^63, so exactly 2^63 passes and the
        // cast saturates to Long.MAX_VALUE.
        if (vector.get(0) < Long.MIN_VALUE || vector.get(0) > Long.MAX_VALUE) {
            throw new VarExceptions.RangeCheckException(vector + " is outside longrange");
        }
        return (long) vector.get(0);
    }

    /**
     * Uses {@link Vector#toString()}
     * @return {@link Vector} as a string
     * @see Vector#toString()
     */
    public String asString() {
        return vector.toString();
    }

    /**
     * Check if contain a vector. Is a method that can be called to check if it is possible to
     * convert the contained value to the expected type without losing data
     * @return true if containing a vector
     */
    public boolean isVector() {
        return true;
    }

    /**
     * A vector is not reported as a float
     * @return always false
     */
    public boolean isFloat() {
        return false;
    }

    /**
     * A vector is not reported as a double
     * @return always false
     */
    public boolean isDouble() {
        return false;
    }

    /**
     * No complex values in a vector
     * @return always false
     */
    public boolean isComplex() {
        return false;
    }

    /**
     * Vector can not be converted to anything else
     * @return false always
     */
    public boolean canChar() {
        return false;
    }

    /**
     * Vector can not be converted to anything else
     * @return false always
     */
    public boolean canBoolean() {
        return false;
    }
    
    /**
     * A vector can only be converted to a float, if
     * it contains a single value within float range
     * @return true if element can safely be converted to float
     */
    public boolean canFloat() {
        // Mirrors asFloat's checks, so a true result means asFloat will not throw.
        if (vector.length() == 1 && vector.get(0) >= -Float.MAX_VALUE && vector.get(0) <= Float.MAX_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * A vector can only be converted to a double, if
     * it contains a single value, which is also a double
     * @return true if element can safely be converted to double
     */
    public boolean canDouble() {
        // Same length rule as asDouble; NaN and infinite elements still count.
        if (vector.length() == 1) {
            return true;
        }
        return false;
    }

    /**
     * A vector can only be converted to a complex, if
     * it contains a single value, which is also a double
     * @return true if element can safely be converted to double
     */
    public boolean canComplex() {
        if (vector.length() == 1) {
            return true;
        }
        return false;
    }

    /**
     * A vector can only be converted to an int, if
     * it contains a single value within int range
     * @return true if element can safely be converted to int
     */
    public boolean canInt() {
        // Uses the same bounds as asInt, so a true result means asInt succeeds, though any
        // fractional part is still dropped.
        if (vector.length() == 1 && vector.get(0) >= Integer.MIN_VALUE && vector.get(0) <= Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * A vector can only be converted to a long, if
     * it contains a single value within long range
     * @return true if element can safely be converted to long
     */
    public boolean canLong() {
        if (vector.length() == 1 && vector.get(0) >= Long.MIN_VALUE && vector.get(0) <= Long.MAX_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * A vector can always be converted to a string
     * @return true always
     */
    public boolean canString() {
        // asString only calls Vector.toString, with no length restriction.
        return true;
    }

    /**
     * Replace the vector with one created from the value
     * @param value new value
     */
    protected void set(long value) {
        // Builds a new Vector from the scalar, leaving any previously shared Vector object
        // untouched.
        vector = new Vector(value);
    }

    /**
     * Replace the vector with one created from the value
     * @param value new value
     */
    protected void set(double value) {        
         vector = new Vector(value);       
    }

    /**
     * Replace the vector
     * @param value new vector
     */
    protected void set(Vector value) {
        vector = value;
    }

    /**
     * Replace the vector with one parsed from the string
     * @param value new value
     */
    protected void set(String value) {
        vector = new Vector(value);
    }

    protected void set(VarValue value) {
        // Takes the source's asVector result, so the source's conversion rules apply and its
        // exceptions pass through.
        vector = value.asVector();
    }
    
    protected void clear() {
        // Replaces the vector with a new empty Vector instead of null, so later queries still have
        // an object to delegate to.
        vector = new Vector();
    }
    
    /**
     * Add the value to the vector
     * @param value value to add
     * @return first element after the addition
     */
    protected long valueAdd(long value) {
        vector = vector.add(value);
        // The cast truncates element 0 toward zero, e.g. 4.9 becomes 4.
        return (long) vector.get(0);
    }

    /**
     * Add the value to the vector
     * @param value value to add
     * @return first element after the addition
     */
    protected double valueAdd(double value) {
        vector = vector.add(value);
        return vector.get(0);
    }
    
    public String toString() {
        // Same text as asString.
        return asString();
    }
    
    /**
     * Number of elements in the vector
     * @return length of the vector
     */
    public int getSize() {
        return vector.length();
    }

    private static Functions.FuncVarValue findFuncStatic(String name) {
        // Filled once on the first lookup; later calls only search the table.
        if (functions == null) {
            functions = new Functions();
            
            // format formats each element with the default-locale NumberFormat, e.g. a row [1.5,
            // 2] with (1,3,2,2) gives 1.50, 2.00 in an English locale.
            functions.add(new Functions.FuncVarValue("format") {

                @Override
                public Var execute(VarValue value, Script script, List<Var> params) {
                    NumberFormat nf = NumberFormat.getInstance();
                    // Turns off thousands separators so 12345 prints as 12345, which keeps the
                    // joined list unambiguous.
                    nf.setGroupingUsed(false);
                    
                    switch (params.size()) {
                        case 2:
    			    nf.setMinimumIntegerDigits(params.get(0).asInt());
			    nf.setMaximumIntegerDigits(params.get(1).asInt());
                            nf.setMinimumFractionDigits(params.get(0).asInt());
                            nf.setMaximumFractionDigits(params.get(0).asInt());
                            break;
                            
                        case 4:
    			    // With four parameters they are, in order, the minimum and maximum integer
    			    // digits, then the minimum and maximum fraction digits.
    			    nf.setMinimumIntegerDigits(params.get(0).asInt());
			    nf.setMaximumIntegerDigits(params.get(1).asInt());
                            nf.setMinimumFractionDigits(params.get(2).asInt());
                            nf.setMaximumFractionDigits(params.get(3).asInt());
                            break;
                       
                        default:
                             invalidNumberOfParams(script, "minIntDigits,maxIntDigits,minFracDigits,maxFracDigits");
                             break;
                    }
		                        
                    StringBuilder sb = new StringBuilder();
                    
                    // The cast relies on findFunc having bound a VarValueVector as the value.
                    VarValueVector vec = (VarValueVector) value;
                    
                    for (int i = 0; i < vec.length(); i++) {
                        // A separator goes only between elements, so an empty vector yields an
                        // empty string and a single element gets none.
                        if (sb.length() > 0) {
                            // Column vectors join with semicolons, row vectors with commas.
                            sb.append(vec.isColumnVector() ? "; " : ", ");
                        }
                        sb.append(nf.format(vec.get(i)));
                    }
                    
                    return Var.createValue(sb.toString());
                }
                
            });
            
	    // v(index) returns one element as a number; the index goes straight to Vector.get.
	    functions.add(new Functions.FuncVarValue("v") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
                    if (params.size() != 1) {
                        invalidNumberOfParams(script, "index");
                    }
                    VarValueVector vec = (VarValueVector) value;
                    return Var.createValue(vec.get(params.get(0).asInt()));
                }

            });

	    // isColumn and isRow always give opposite answers.
	    functions.add(new Functions.FuncVarValue("isColumn") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 0) {
                        invalidNumberOfParams(script, "");
                    }
                    VarValueVector vec = (VarValueVector) value;
                    return Var.createValue(vec.isColumnVector());
                }

            });
	    
                    functions.add(new Functions.FuncVarValue("isRow") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 0) {
                        invalidNumberOfParams(script, "");
                    }
                    VarValueVector vec = (VarValueVector) value;
                    return Var.createValue(!vec.isColumnVector());
                }

            });
	   
	    functions.add(new Functions.FuncVarValue("asColumn") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 0) {
                        invalidNumberOfParams(script, "");
                    }
                    VarValueVector vec = (VarValueVector) value;
                    // A column vector is returned as a Var around this same value; otherwise a new
                    // column Vector is built from the element data.
                    return vec.isColumnVector() ? new Var(vec) : Var.createValue(new Vector(true, vec.getData()));
                }

            });
	   
	    // Row counterpart of asColumn.
	    functions.add(new Functions.FuncVarValue("asRow") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 0) {
                        invalidNumberOfParams(script, "");
                    }
                    VarValueVector vec = (VarValueVector) value;
                    return !vec.isColumnVector() ? new Var(vec) : Var.createValue(new Vector(false, vec.getData()));
                }

            });
		
	    // Returns the scalar from Vector.abs.
	    functions.add(new Functions.FuncVarValue("abs") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 0) {
                        invalidNumberOfParams(script, "");
                    }
                    VarValueVector vec = (VarValueVector) value;
                    return Var.createValue(vec.abs());
                }

            });
	
	    functions.add(new Functions.FuncVarValue("dot") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 1) {
                        invalidNumberOfParams(script, "vector");
                    }
                    VarValueVector vec = (VarValueVector) value;
                    // The argument is converted with asVector, so any value whose asVector
                    // succeeds can be passed.
                    return Var.createValue(vec.dot(params.get(0).asVector()));
                }

            });

	    functions.add(new Functions.FuncVarValue("cross") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 1) {
                        invalidNumberOfParams(script, "vector");
                    }
                    VarValueVector vec = (VarValueVector) value;
                    return Var.createValue(vec.cross(params.get(0).asVector()));
                }

            });

	    // Works from value.asVector instead of a cast and always creates a new Vector with the
	    // orientation flipped, e.g. a row [1, 2] becomes the column [1; 2].
	    functions.add(new Functions.FuncVarValue("transpose") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 0) {
                        invalidNumberOfParams(script, "");
                    }
                    Vector vec = value.asVector();
                    return Var.createValue(new Vector(!vec.isColumnVector(), vec.getVec()));
                }

            });
	
	    functions.add(new Functions.FuncVarValue("normalize") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
		    if (params.size() != 0) {
                        invalidNumberOfParams(script, "");
                    }
                    Vector vec = value.asVector();
                    return Var.createValue(vec.normalize());
                }

            });
	
	    // random() gives 3 elements in 0..100, random(n) gives n elements in 0..1000, and
	    // random(n,min,max) uses the given bounds.
	    functions.add(new Functions.FuncVarValue("random") {

                @Override
	        public Var execute(VarValue value, Script script, List<Var> params) {
                    switch (params.size()) {
                        case 0:
                            return Var.createValue(Vector.randomVector(3, 0L, 100L));
                            
                        case 1:
                            int d = params.get(0).asInt();
                            return Var.createValue(Vector.randomVector(d, 0L, 1000L));
                            
                        case 3:
                            int size = params.get(0).asInt();
                            // If either bound is a double, the double variant is used, so
                            // random(4, 0, 1.5) draws doubles while random(4, 0, 10) uses the long
                            // variant.
                            if (params.get(1).isDouble() || params.get(2).isDouble()) {
                                return Var.createValue(Vector.randomVector(size, params.get(1).asDouble(), params.get(2).asDouble()));
                            }

                            return Var.createValue(Vector.randomVector(size, params.get(1).asLong(), params.get(2).asLong()));
                            
                        default:
		            invalidNumberOfParams(script, "length{,min,max}}");
                    }
                    return null;

                }

            });
	
        } 
        // Returns null when the name is not in the table; the cast holds for every entry added
        // above.
        return (Functions.FuncVarValue) functions.find(name);
    }
            
    /**
     * Static methods for VarValue classes. The function will have this VarValueVector in its getValue() method
     *
     * @param name Name of function to find
     * @return Function or null, if not found
     */
    
    @Override
    public Functions.FuncVarValue findFunc(String name) {
        // Inherited lookups take precedence, so a base-class method with the same name hides one
        // defined here.
        Functions.FuncVarValue func = super.findFunc(name);
        if (func == null) {
            func = findFuncStatic(name);
        }
        if (func != null) {
            // Binds this vector as the value that the function's execute receives.
            func.setValue(this);
        }
        return func;
    }

    public boolean canVector() {
        // Always true, because the value already is a vector.
        return true;
    }

    public boolean canMatrix() {
        // Always true; asMatrix builds a Matrix from the vector.
        return true;
    }

}
