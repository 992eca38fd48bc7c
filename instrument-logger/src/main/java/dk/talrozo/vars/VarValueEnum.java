/*
 * Holds one value chosen from a named list of constants, each paired with a long number, as in a C
 * enum. setParams fills the list from text such as "a,b=5,c", and getParams writes it back in the
 * same short form. The current choice is kept as its name. Every numeric conversion looks that
 * name up in the list to get its number, and the set methods check a new name or number against
 * the list before storing it. valueAdd moves the choice by list position.
 */
package dk.talrozo.vars;

import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.util.ArrayList;
import java.util.List;

/** Enum with long's as optional values. **/

public class VarValueEnum extends VarValue {
    /**
     * Name of the current choice, kept in the spelling the caller used; null means empty.
     */
    protected String value;
    /**
     * List order is the order valueAdd steps through, and the first entry wins when names or
     * numbers repeat.
     */
    protected List<EnumValue> enumValues;
    
    /**
     * One constant, an immutable pair of a name and its number.
     */
    protected class EnumValue {
        final String name;
        final long value;
        
        public EnumValue(String n,long v) {
            this.name=n;
            this.value=v;
        }
        
        /**
         * Returns the same instance; both fields are final, so a cloned list can share entries.
         */
        public EnumValue clone() {
            return this;
        }
    }

    public VarValueEnum() {
        value=null;
        enumValues = new ArrayList<EnumValue>(20);
    }

    public VarValueEnum(String val,List<EnumValue> ev) {
        value=val;
        enumValues=ev;
    }

    @Override
    public VarValueEnum clone() {
        // Builds a new list so that setParams on the clone, which clears the list, leaves this
        // object's list as it is.
        List<EnumValue> ev = new ArrayList<EnumValue>(enumValues.size());
        for (EnumValue v : enumValues) {
            ev.add(v.clone());
        }
        return new VarValueEnum(value, ev);
    }

    /** Get the type of the VarValue **/
    public String typeName() {
        return "enum";
    }

    /**
     * Case-insensitive linear search that returns the number of the first matching name, or null
     * when none matches.
     */
    protected Long findLong(String name) {
        for (EnumValue v:enumValues) {
            if (v.name.equalsIgnoreCase(name)) {
                return v.value;
            }
        }
        return null;
    }

    /**
     * Returns the first name whose number equals val (val is unboxed for the comparison), or null
     * when none has it.
     */
    protected String findString(Long val) {
        for (EnumValue v:enumValues) {
            if (v.value == val) {
                return v.name;
            }
        }
        return null;
    }
    
    /**
     * Each comma-separated piece is a name with an optional "=number". Names without a number
     * continue from the previous number plus one, starting at 0. For example "a,b=5,c" gives a=0,
     * b=5, c=6. Names are not trimmed, so "a, b" stores " b".
     */
    public void setParams(String par) {
        /* enums in C style, i.e. a,b,c or a=5,b,c */
        String val[] = par.split("[,]");   
        enumValues.clear();
        // Long.MIN_VALUE marks that no number has been assigned yet, so a first piece without '='
        // starts at 0.
        long index = Long.MIN_VALUE;
        for (String s:val) {
            int eq = s.indexOf('=');
            // Only an '=' after at least one character counts; "=5" becomes a name as a whole.
            if (eq > 0) {
                index =new Long(Long.parseLong(s.substring(eq+1)));
                s = s.substring(0,eq);
            } else if (index==Long.MIN_VALUE) {
                index = new Long(0);
            }
            enumValues.add(new EnumValue(s,index++));
        }
    }

    /**
     * Reverses setParams and writes "=number" only where the number differs from the running
     * counter. For example a=0, b=5, c=6 gives back "a,b=5,c".
     */
    public String getParams() {
        StringBuilder sb = new StringBuilder();
        long index = 0;
        for (EnumValue v:enumValues) {
            if (sb.length()>0) sb.append(',');
            sb.append(v.name);
            if (v.value!=index) {
                sb.append('=');
                sb.append(v.value);
                index=v.value;
            }
            index++;
        }
        return sb.toString();
    }
    
    /* return the underlying java type. */
    public boolean asBoolean() {return false;}
    public char asChar() { 
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not value"); 
        if (v<0 || v>Character.MAX_VALUE) throw new VarExceptions.RangeCheckException(value+" is outside char range"); 
        return (char)(long)v;
    }
    
    public double asDouble() { 
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        return (double)v;            
    }
    
    public Complex asComplex() {
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        return new Complex((double)v,0.0);            
    };
    
    public Vector asVector() {
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        return new Vector(v);            
    };
    
    public Matrix asMatrix() {
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        return new Matrix(v);            
    };

    
    public float asFloat() { 
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        return (float)v;           
    }
    
    public int asInt() {
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        return v.intValue();            
    }

    public long asLong() { 
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        return v;            
    };

    /**
     * Writes the number in 8 bytes, least significant first; for example 0x0102 gives
     * 02,01,0,0,0,0,0,0.
     */
    public byte[] asBytes() {
        byte b[] = new byte[8];
        long l = this.asLong();
        for (int i = 0;i<8;i++) {
            b[i] = (byte)l;
            l>>=8;
        }
        return b;
    };
    
    public String asString() { 
        return value;
    };

    /* 
     * Can convert to another type 
     */
    public boolean canBoolean() { return false; };
    public boolean canChar() { return false;};
    public boolean canDouble() {return false;};
    public boolean canComplex() {return false;};
    public boolean canVector(){return false;};
    public boolean canMatrix(){return false;};
    public boolean canFloat() {return false;};
    public boolean canInt() {return true;};
    public boolean canLong() {return true;};
    public boolean canString() { return true;};

    /* 
     * Can convert EXACTLY to another type 
     */
    public boolean isInt() {
        // A current name that is not in the list throws, rather than returning false.
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        if (v<Integer.MIN_VALUE || v>Integer.MAX_VALUE) {
            return false;
        } else {
            return true;
        }                        
    }
    public boolean isLong() {
        Long v = this.findLong(this.value);
        if (v==null) throw new VarExceptions.RangeCheckException(value+" is not a valid value"); 
        return true;            
    }
    public boolean isString() { return true;};
    public boolean isEmpty() {return value==null?true:false;}

    protected void clear() { value = null;};
    public String toString() {
        if (value==null) return "empty";
        // asLong throws when the stored name is not in the list, so toString can throw too.
        return value+"("+this.asLong()+")";
    }
    
    /* set just the underlying values */
    protected void set(double v) {
        // Rejects doubles beyond the long range before the cast; set(long) then needs an exact
        // number match.
        if (v < Long.MIN_VALUE || v > Long.MAX_VALUE) {
            throw new VarExceptions.RangeCheckException(v+" is outside range");                 
        }
        this.set((long)v);
    };
    protected void set(long v) {
        // Stores the list's own spelling of the name, unlike set(String), which keeps the
        // caller's.
        String s = this.findString(v);
        if (s==null) {
            throw new VarExceptions.RangeCheckException(v+" is not a valid value"); 
        }
        value = s;
    };
  
    protected void set(String v) {
        // The error lists every allowed entry as "name(number)" after the rejected text.
        if (this.findLong(v)==null) {
            StringBuilder sb = new StringBuilder();
            for (EnumValue ev:enumValues) {
                if (sb.length()>0) sb.append(", ");
                sb.append(ev.name);
                sb.append("(");
                sb.append(ev.value);
                sb.append(")");
            }
            sb.insert(0, " is not in the valid values: ");
            sb.insert(0, v);
            throw new VarExceptions.RangeCheckException(sb.toString()); 
        }
        value = v; 
    };
   
    /**
     * A value that reports isString is checked as a name. Otherwise it is matched by number when
     * it can become a long, and as a name as a last resort.
     */
    protected void set(VarValue v) { 
        if (v.isString()) {
            /* check that this is a valid string, else treat as number */
            String s = v.asString();
            this.set(s);
            
        } else if (v.canLong()) {
            this.set(v.asLong());
        } else {
            this.set(v.asString());
        }
    };
    
    /**
     * Steps by position in the list, not by number. For example, with "a,b=5,c" and the current
     * value b, adding 1 selects c and returns 6. Moving before the first entry or past the last
     * throws.
     */
    protected long  valueAdd(long v) {
        for (int i =0;i<enumValues.size();i++) {
            if (enumValues.get(i).name.equalsIgnoreCase(this.value)) {
                // found our value
                int newValue = (int) (i+v);
                if (newValue<0||newValue>=enumValues.size()) {
                    throw new VarExceptions.RangeCheckException("Increment outside valid range");
                }
                value = enumValues.get(newValue).name;
                return enumValues.get(newValue).value;
            }
        }
        throw new VarExceptions.RangeCheckException(this.value+" is not a valid value");
    }
}
