/*
 * Holds a set of named Var entries in a hash map and acts as a script value that has members but
 * no scalar value of its own. Every conversion (asX) and every set call throws a ValueException,
 * and every canX check answers false, so callers must test isStruct and then use the member
 * methods. Members are looked up by name directly, or by position through a cached list. That list
 * is rebuilt lazily after addVar, remove or clear marks it stale. Script method lookup tries the
 * inherited table first, then a shared static table, and the function it finds is bound to this
 * struct.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Var object that is a struct, ie list of named parameters. The struct can not contain a value, but Var struct can. 
 */
public class VarValueStruct extends VarValue {
    
    /**
     * Maps each member name to its Var; keys are unique, so adding under an existing name replaces
     * that entry.
     */
    private Map<String, Var> varList = null;
    /**
     * Positional snapshot of varList values used by getVar(int); null means stale, and every
     * mutation sets it back to null so positions are recomputed on the next access.
     */
    private List<Var> indexList = null;
    
    /**
     * Shared by all structs and created on the first lookup in findFuncStatic.
     */
    private static Functions functions = null;
    
    public VarValueStruct() {
        varList = new HashMap<String, Var>(10);
    }

    /**
     * Uses the caller's map as the backing store without copying, so later changes made through
     * either side are seen by both.
     */
    public VarValueStruct(Map<String, Var> varList) {
        this.varList = varList;
    }

    /**
     * Builds a fresh HashMap and stores a clone of each member Var under the same name, so adding
     * or removing members on the copy leaves this struct unchanged.
     */
    public VarValueStruct clone() {
        Map<String, Var> map = new HashMap<String, Var>(varList.size());
        for (String s : getNames()) {
            map.put(s, getVar(s).clone());
        }
        return new VarValueStruct(map);
    }
    
    /**
     * Returns this same instance, not a copy; callers that need an independent struct must use
     * clone.
     */
    public VarValue cloneSimple() {
        return this;
    }
    
    public String typeName() {
        return "struct";
    }

    public boolean asBoolean() {
        // All scalar and array conversions in this class throw, because a struct only has members.
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public char asChar() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public float asFloat() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public double asDouble() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public int asInt() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public long asLong() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public String asString() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public Complex asComplex() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public Vector asVector() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public Matrix asMatrix() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    public byte[] asBytes() {
        throw new VarExceptions.ValueException("A struct can not contain a value");
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return false Always false
     */
    public boolean canBoolean() {
        return false;
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return false Always false
     */
    public boolean canChar() {
        return false;
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return false Always false
     */
    public boolean canFloat() {
        return false;
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return false Always false
     */
    public boolean canDouble() {
        return false;
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return false Always false
     */
    public boolean canComplex() {
        return false;
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return false Always false
     */
    public boolean canVector() {
        return false;
    }

    /**
     * 
     * @return false Always false
     */
    public boolean canMatrix() {
        return false;
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return  false Always false
     */
    public boolean canInt() {
        return false;
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return false Always false
     */
    public boolean canLong() {
        return false;
    }

    /**
     * Yes, it is possible to do this, but we do not have a value to get from anywhere
     * So answer is: no
     * @return false Always false
     */
    public boolean canString() {
        return false;
    }

    public boolean isStruct() {
        // Lets callers detect a struct before trying any conversion, since all of them would
        // throw.
        return true;
    }
    
    public boolean isEmpty() {
        // True when there are no members; an empty struct still reports isStruct as true.
        return varList.isEmpty();
    }

    /**
     * A struct can not contain a value
     * @throws dk.talrozo.vars.VarExceptions.ValueException always
     * @param value dummy
     */
    public void set(long value) {
        throw new VarExceptions.ValueException("A struct can not contain a value, try clearing the var first");
    }

    /**
     * A struct can not contain a value
     * @throws dk.talrozo.vars.VarExceptions.ValueException always
     * @param value dummy
     */
    public void set(double value) {
        throw new VarExceptions.ValueException("A struct can not contain a value, try clearing the var first");
    }

    /**
     * A struct can not contain a value
     * @throws dk.talrozo.vars.VarExceptions.ValueException always
     * @param value dummy
     */
    public void set(String value) {
        throw new VarExceptions.ValueException("A struct can not contain a value, try clearing the var first");
    }

    /**
     * A struct can not contain a value
     * @throws dk.talrozo.vars.VarExceptions.ValueException always
     * @param value dummy
     */
    public void set(VarValue value) {
        throw new VarExceptions.ValueException("A struct can not contain a value, try clearing the var first");
    }

    protected synchronized void clear() {
        // Drops the position cache together with the members, so a later getVar(int) cannot return
        // an entry that was removed.
        indexList = null;
        varList.clear();
    }

    /**
     * Get a list of names of the contained values. The returned list is not related to the actual value
     * @return List of names
     */
    public synchronized List<String> getNames() {
        // Returns a copy of the key set, in HashMap iteration order rather than insertion order.
        return new ArrayList<String>(varList.keySet());
    }
    
    /**
     * Get the contained values. The returned collection is backed by the struct
     * @return collection of values
     */
    public synchronized Collection<Var> getVars() {
        return varList.values();
    }
 
    public synchronized void addVar(Var element) {
        if (element.getName() == null || element.getName().length() == 0) {
            throw new VarExceptions.IndexException("Elements in struct must be named");
        }
        // Invalidates positions first, since inserting a key can reorder HashMap iteration.
        indexList = null;
        // Keyed by the element's own name; an existing member with that name is replaced.
        varList.put(element.getName(), element);
    }
    
    public synchronized void addVar(String name, Var element) {
        if (name == null || name.length() == 0) {
            throw new VarExceptions.IndexException("Elements in struct must be named");
        }
        indexList = null;
        // Keyed by the given name, which need not match element.getName().
        varList.put(name, element);
    }
    
    public synchronized Var getVar(String name) {
        // Returns null when no member has this name.
        return varList.get(name);
    }
    
    public synchronized Var getVar(int index) {
        // Position follows varList iteration order, so members added as a, b, c may come back with
        // index 0 = c. The list is built once and reused until the next mutation, and an index
        // outside 0..size-1 makes ArrayList.get throw IndexOutOfBoundsException.
        if (indexList == null) {
            indexList = new ArrayList<Var>(getSize());
            for (Var v : getVars()) {
                indexList.add(v);
            }
        }
        return indexList.get(index);
    }
    
    public int getSize() {
        return varList.size();
    }
    
    public synchronized void remove(String name) {

        Var var = varList.get(name);
        
        // Removing a name that is absent is a silent no-op.
        if (var == null) {
            return;
        }
        
        // Read-only members cannot be removed; the struct is left unchanged when this throws.
        if (var.isReadOnly()) {
            throw new VarExceptions.ReadOnlyException("Can not remove read only value");
        }
        // The cache is only reset when a member is actually removed.
        indexList = null;
        varList.remove(name);
    }
    
    private static Functions.FuncVarValue findFuncStatic(String name) {
        // Creates the shared table on first use; nothing is added to it here, so it only holds
        // what a new Functions starts with.
        if (functions == null) {
            functions = new Functions();
        }
        return (Functions.FuncVarValue) functions.find(name);
    }
            
    /**
     * Static methods for VarValue classes. The function will have this VarValueStruct in its getValue() method
     *
     * @param name Name of function to find
     * @return Function or null, if not found
     */
    @Override
    public Functions.FuncVarValue findFunc(String name) {
        // The inherited lookup wins; the struct's own table is consulted only when the base class
        // finds nothing.
        Functions.FuncVarValue func = super.findFunc(name);
        if (func == null) {
            func = findFuncStatic(name);
        }
        if (func != null) {
            // Binds this struct as the target, so the function acts on the struct it was looked up
            // from.
            func.setValue(this);
        }
        return func;
    }
}
