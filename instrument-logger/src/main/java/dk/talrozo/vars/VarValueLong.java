/*
 * Holds a 64-bit integer that every set method checks against an inclusive min and max. The bounds
 * also pick the reported type: int range gives "int", 0..1 gives "boolean", anything else "long".
 * setParams reads them from "min,max" text, and getParams returns them except for the preset
 * ranges. findFunc adds a "format" function, held in a static table built on first use, to
 * whatever the base class provides.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.text.NumberFormat;
import java.util.List;

/** Long (64 bit integer) **/

public class VarValueLong extends VarValue {
    protected long  value;
    /**
     * Inclusive lower bound used by the set methods; together with max it also decides typeName,
     * getParams and how set(String) parses text.
     */
    protected long min;
    protected long max;
    /**
     * Shared by all instances and created lazily in findFuncStatic.
     */
    private static Functions functions = null;
    
    public VarValueLong() {
        value=0;
        min = Long.MIN_VALUE;
        max = Long.MAX_VALUE;
    }

    public VarValueLong(long val) { 
        value=val;
        min = Long.MIN_VALUE;
        max = Long.MAX_VALUE;
    }

    public VarValueLong(long val,long min,long max) { 
        value=val; 
        this.min=min;
        this.max=max;
    }

    @Override
    public VarValueLong clone() {
        return new VarValueLong(value, min, max);
    }
    
    /** Get the type of the VarValue **/
    public String typeName() {
        // The char preset (0..0x10FFFF) is not matched here, so it reports "long".
        if (min==Integer.MIN_VALUE && max==Integer.MAX_VALUE) {
            return "int";
        } else if (min==0 && max==1) {
            return "boolean";
        } else {
            return "long";
        }
    }

    public void setParams(String params) {
        // Needs at least two pieces, for example "0,100" sets min 0 and max 100; the current value
        // is not checked against the new bounds.
        String val[] = params.split("[,]");   
        min = Support.stringToLong(val[0]);
        max = Support.stringToLong(val[1]);
    }

    public String getParams() {
        // Empty text means the default or one of the preset ranges, which setParamsInt,
        // setParamsChar or setParamsBoolean can restore.
        if (min==Long.MIN_VALUE && max==Long.MAX_VALUE) return "";
        if (min==Integer.MIN_VALUE && max==Integer.MAX_VALUE) return "";  // force to int
        if (min==0 && max==0x10FFFF) return ""; // force to char
        if (min==0 && max==1) return ""; // force to boolean
        StringBuilder sb = new StringBuilder();
        sb.append(min);
        sb.append(',');
        sb.append(max);
        return sb.toString();
    }
    
    /* variable specific types ... */
    public void setParamsInt() {
        min = Integer.MIN_VALUE;
        max = Integer.MAX_VALUE;
    }

    public void setParamsBoolean() {
        min = 0;
        max = 1;
    }
    
    public void setParamsChar() {
        min = 0;
        max = 0x10FFFF;
    }
    
    /* return the underlying java type. */
    public boolean asBoolean() {
        if (value!=0) return true;
        return false;
    }

    public char asChar() { 
        if (value<0||value>Character.MAX_VALUE) throw new VarExceptions.RangeCheckException(value+" is outside char range"); 
        return (char)value;
    }

    public float  asFloat() { return value; }
    public double asDouble() { return value; };
    public Complex asComplex() { 
        return new Complex(value,0.0);
    };
    public Vector asVector() { 
        return new Vector(value);
    };

    public Matrix asMatrix() { 
        return new Matrix(value);
    };

    public byte[] asBytes() {
        byte b[] = new byte[8];
        long l = value;
        // Least significant byte first; for example 258 (0x0102) gives 02,01,0,0,0,0,0,0.
        for (int i = 0;i<8;i++) {
            b[i] = (byte)l;
            l>>=8;
        }
        return b;
    };

    public int    asInt() { 
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) throw new VarExceptions.RangeCheckException(value+" is outside int range"); 
        return (int)value; 
    };
    public long   asLong() { return value; };
    public String asString() { return Long.toString(value); };



    /* Can convert to another type */ 
    public boolean canBoolean()  { return true; }
    public boolean canChar()     { if (value<0||value>0x10FFFF) {return false;}; return true;};
    public boolean canFloat()    { return true;}
    public boolean canDouble()   { return true;}
    public boolean canComplex()  { return true;}
    public boolean canVector()   { return true; }
    public boolean canMatrix()   {return false;}
    public boolean canInt()      { if (value<Integer.MIN_VALUE || value>Integer.MAX_VALUE) {return false;} else {return true;}}
    public boolean canLong()     { return true;};
    public boolean canString()   { return true;};

    /* Exactly about this type.*/
    public boolean isBoolean()   { return true; }
    /**
     * Stricter than canChar: values above 0xFFFF, which canChar accepts, are rejected here.
     */
    public boolean isChar()      { if (value<0||value>0xFFFF) {return false;}; return true; } /* note limited to a 16bit unicode character */
    public boolean isInt()       { if (value<Integer.MIN_VALUE || value>Integer.MAX_VALUE) {return false;} else {return true;} }
    public boolean isLong()      { return true; }
    public String toString() { return Long.toString(value); }
        
    /* Set the value with checks against   limits*/
    public void set(double v) {
        // The check uses the double before truncation. With max 3, 3.7 is rejected, and with min
        // 0, -0.5 is also rejected even though it would truncate to 0.
        if (v < min || v > max) throw new VarExceptions.RangeCheckException(v+" is outside range"); 
        value = (long)v;
    };
    public void set(long v)   {
        if (v < min || v > max) throw new VarExceptions.RangeCheckException(v+" is outside range"); 
        value = v; 
    } ;
    public void set(String v) { 
        // In the boolean range, text is read as true/false and stored as 1 or 0; any other range
        // parses it as a number.
        if (min == 0 && max == 1) {
            this.set(Support.stringToBoolean(v)?1:0);               
        } else {
            this.set(Support.stringToLong(v)); 
        }
    }
    public void set(VarValue v)  { 
        /* checks are called on the set above ! */
        this.set(v.asLong());
    }

    protected void clear() { value = 0; }
      
    /**
     * Adds in place and returns the new total; for example 5 plus 3 gives 8.
     */
    protected long  valueAdd(long v) { set(value+v); return value; }
    /**
     * The sum is truncated toward zero: 5 plus 2.7 stores 7 and returns 7.0.
     */
    protected double valueAdd(double v) { set((long)(value+v)); return value; }

    /**
     * Builds the table on the first call and reuses it. Because the function objects are shared by
     * every instance, findFunc binds the value before each use.
     */
    private static Functions.FuncVarValue findFuncStatic(String func) {
        if (functions==null) {
            functions = new Functions();
            functions.add(new Functions.FuncVarValue("format") {

                public Var execute(VarValue value,Script script, List<Var> params) {
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setGroupingUsed(false);
                    // Takes two or four parameters, and in both cases only the first two are used,
                    // as the minimum and maximum integer digits. Grouping is off, so 1234 with 2,6
                    // formats as "1234".
                    if (params.size()==2) {
                        nf.setMinimumIntegerDigits(params.get(0).asInt());
                        nf.setMaximumIntegerDigits(params.get(1).asInt());
                        
                    } else if (params.size()==4) {
                        nf.setMinimumIntegerDigits(params.get(0).asInt());
                        nf.setMaximumIntegerDigits(params.get(1).asInt());
                    } else {
                        invalidNumberOfParams(script, "minIntDigits,maxIntDigits");                        
                    }
                    return(Var.createValue(nf.format(value.asLong())));
                    
                }
            });
        }
        return(Functions.FuncVarValue)(functions.find(func));
    }

    
    @Override
    public Functions.FuncVarValue findFunc(String func) {
        // Functions from the base class take precedence over "format".
        Functions.FuncVarValue fv = super.findFunc(func);
        if (fv==null) {
            fv = findFuncStatic(func);
        }
        if (fv!=null) {
            // Binds this value to the shared function object, so the result must be used before
            // another findFunc call rebinds it.
            fv.setValue(this);
        }
        return fv;
    }
    
}
