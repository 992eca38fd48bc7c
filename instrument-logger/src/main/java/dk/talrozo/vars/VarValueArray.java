/*
 * Implements the script array: an ordered list of Var elements with no scalar value of its own, so
 * most scalar conversions and setters throw ValueException. It adds sorting and searching through
 * the CompareValue comparator, slicing by reference or copy, index-based add and get with gap
 * filling, and conversion to a Vector or concatenated bytes. Array-specific script functions
 * (size, sort, find, findIndex, partOf, copyOf) live in a second lazy table that findFunc consults
 * after the base table. The methods marked synchronized lock on this instance.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.script.Functions.FuncVarValue;
import dk.talrozo.script.Script;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;
import dk.talrozo.vars.VarExceptions.ValueException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VarValueArray extends VarValue {

	// ------------------------------------------------------------------------
	// ---- VarValueArray
	// ------------------------------------------------------------------------

	private List<Var> array;

	public VarValueArray() {
		// Starts with room for ten elements; the list grows as needed.
		array = new ArrayList<>(10);
	}
	
	public VarValueArray(List<Var> array) {
		// The given list is used as is, so later changes to it appear in this array and vice
		// versa.
		this.array = array;
	}

	// ------------------------------------------------------------------------
	// ---- Functions executed on array
	// ------------------------------------------------------------------------

	static class CompareValue implements Comparator<Object> {
		/**
		 * Null means elements are compared whole with Var.compareTo instead of by fields.
		 */
		String[] fieldNames;

		CompareValue(String fieldNames) {
			// Field names may be separated by semicolons, commas or spaces, so "name;age" yields
			// two keys.
			if (fieldNames == null || fieldNames.trim().length() == 0)
				this.fieldNames = null;
			else
				this.fieldNames = fieldNames.split("[;, ]");
		}

		public int compare(Var o1, Var o2) {
			if (fieldNames == null)
				return o1.compareTo(o2);
			// Keys are tried in order and the first non-zero result decides; with "name;age",
			// equal names fall through to comparing age.
			for (int n = 0; n < fieldNames.length; n++) {
				Var f1;
				// A non-struct left operand is compared as itself against the named field of the
				// right operand.
				if (o1.isStruct())
					f1 = o1.find(fieldNames[n]);
				else
					f1 = o1;
				Var f2 = o2.find(fieldNames[n]);
				int cmp = 0;
				// An element missing the field sorts after one that has it, and two elements both
				// missing it tie on that key.
				if (f1 != null && f2 != null)
					cmp = f1.compareTo(f2);
				else if (f1 == null && f2 == null)
					cmp = 0;
				else if (f1 == null)
					cmp = 1;
				else
					cmp = -1;
				if (cmp != 0)
					return cmp;
			}
			return 0;
		}

		public int compare(Object o1, Object o2) {
			return compare((Var) o1, (Var) o2);
		}
	}

	/**
	 * Sort the list 
	 * @param fieldNames list of fields/variables/indexes to sort on, or null if the elements must be compared as simple types
	 */
	public void sort(String fieldNames) {
		// Collections.sort is stable, so elements that compare equal keep their relative order.
		Collections.sort(array, new CompareValue(fieldNames));
	}
	/**
	 * Find matching value 
	 * @param value the value to that must matches
	 * @param fieldName
	 * @return the index of a element of matching type (only struct will match by fields), -1 if not found
	 */

	public int findValue(Var value, String fieldName) {
		// A linear scan returning the first index whose element compares equal to value under the
		// same rules as sort.
		CompareValue cv = new CompareValue(fieldName);
		for (int i = 0; i < array.size(); i++) {
			if (cv.compare(value, array.get(i)) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * @param firstIndex
	 * @param size
	 * @return a new Var array containing the part of the current
	 */
	public Var partOf(int firstIndex, int size) {
		Var v = Var.createArray();
		for(int i=0; i<size; i++)
		{
			// Indices past the end are skipped, so partOf(3,4) on a five-element array returns
			// only elements 3 and 4; the returned array holds the same Var objects.
			if (i+firstIndex < array.size())
				v.addVar(array.get(i+firstIndex));
		}
		return v;
	}

	/**
	 * @param firstIndex
	 * @param size
	 * @return a new Var array containing a copy of the part of the current
	 */
	public Var copyOf(int firstIndex, int size) {
		// Same slicing as partOf, but each element is cloned, so changes to the result do not
		// affect this array.
		Var v = Var.createArray();
		for(int i=0; i<size; i++)
		{
			if (i+firstIndex < array.size())
				v.addVar(array.get(i+firstIndex).clone());
		}
		return v;
	}
	
	
	// ------------------------------------------------------------------------
	// ---- Overridden functions
	// ------------------------------------------------------------------------

	@Override
	public VarValueArray clone() {
		// A new list of cloned elements, so the copy does not share Var objects with the original.
		List<Var> list = new ArrayList<Var>(array.size());
		for (Var v : array)
			list.add(v.clone());
		return new VarValueArray(list);
	}

	@Override
	public VarValue cloneSimple() {
		// Arrays are passed by reference: parameter passing shares this instance instead of
		// copying it.
		return this;
	}

	@Override
	public String typeName() {
		return "array";
	}

	@Override
	public boolean asBoolean() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public char asChar() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public float asFloat() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public double asDouble() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public Complex asComplex() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public Vector asVector() {
		// Every element must support asDouble; canVector checks this beforehand.
		List<Double> list = new ArrayList<>();
		for(int i=0; i<array.size(); i++)
			list.add(array.get(i).asDouble());
		return new Vector(list);
	}

	@Override
	public Matrix asMatrix() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public int asInt() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public long asLong() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public String asString() {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	public byte[] asBytes() {
		// Concatenates each element's bytes in list order.
		ByteBuffer bb = new ByteBuffer();
		for(Var v:array)
			bb.append(v.asBytes());
		return bb.getAsArray();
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
	public boolean canFloat() {
		return false;
	}

	@Override
	public boolean canDouble() {
		return false;
	}

	@Override
	public boolean canComplex() {
		return false;
	}

	@Override
	public boolean canVector() {
		// An empty array passes this test and converts to an empty Vector.
		for(int i=0; i<array.size(); i++)
			if (! array.get(i).canDouble())
				return false;
		return true;
	}

	@Override
	public boolean canMatrix() {
		return false;
	}

	@Override
	public boolean canInt() {
		return false;
	}

	@Override
	public boolean canLong() {
		return false;
	}

	@Override
	public boolean canString() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Only a zero-length array is empty; elements with empty values still count.
		if (array.size() == 0)
			return true;
		return false;
	}

	@Override
	public boolean isArray() {
		return true;
	}

	@Override
	protected void set(long value) {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	protected void set(double value) {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	protected void set(String value) {
		throw new ValueException("A array can not contain a value");
	}

	@Override
	protected void set(VarValue value) {
		if (value.isArray()) {
			// Copies element references, not clones, so both arrays then share the same Var
			// objects.
			array.clear();
			array.addAll(((VarValueArray) value).array);
		} else
			throw new ValueException("A array can not contain a value");

	}

	@Override
	protected synchronized void clear() {
		array.clear();
	}

	public synchronized void addVar(Var element) {
		array.add(element);
	}

	public synchronized void addVar(int index, Var element) {
		// Gaps are filled with new Vars named by their index; with size 2 and index 4, "[2]" and
		// "[3]" are added and the element is then appended at 4.
		while(array.size() < index)
		{
			array.add(new Var("["+array.size()+"]"));
		}
		// An index inside the current list replaces that element instead of inserting.
		if (array.size() > index)
			array.set(index, element);
		else
			array.add(index, element);
	}

	public synchronized Var getVar(int index) {
		// An index at or past the end yields null instead of an exception.
		if (index >= array.size())
			return null;
		return array.get(index);
	}

	public synchronized Var getVar(Integer index) {
		if (index >= array.size())
			return null;
		return array.get(index);
	}

	@Override
	public synchronized Collection<Var> getVars() {
		// Returns the live list, so callers that modify it change this array directly.
		return array;
	}

	@Override
	public synchronized int getSize() {
		return array.size();
	}

	@Override
	public String toString() {
		// Produces "ARRAY[n]=" followed by every element's toString run together, then two spaces;
		// two elements give "ARRAY[2]=" plus both texts.
		StringBuilder sb = new StringBuilder();
		sb.append("ARRAY[");
		sb.append(array.size());
		sb.append("]=");
		for (Var v : getVars()) {
			sb.append(v.toString());
		}
		sb.append("  ");
		return sb.toString();
	}

	// ------------------------------------------------------------------------
	// ---- Functions
	// ------------------------------------------------------------------------
	private static Functions functions = null;

	private static FuncVarValue findFuncStatic(String name){
		// Separate from the base table and built on first use; these functions cast the bound
		// value to VarValueArray.
		if (functions == null) {
			functions = new Functions();
			functions.add(new FuncVarValue("size") {
				@Override
				public Var execute(VarValue value,
						Script script, List<Var> params) {
					if (params.size() != 0)
						invalidNumberOfParams(script, "");
					return Var.createValue(value.getSize());
				}});
			functions.add(new FuncVarValue("sort") {
				@Override
				public Var execute(VarValue value,
						Script script, List<Var> params) {
					if (params.size() != 1)
						invalidNumberOfParams(script, "fieldList");
					((VarValueArray)value).sort(params.get(0).asString());
					// Sorts in place and returns the element count.
					return Var.createValue(value.getSize());
				}});
			functions.add(new FuncVarValue("find") {
				@Override
				public Var execute(VarValue value,
						Script script, List<Var> params) {
					if (params.size() != 2)
						invalidNumberOfParams(script, "value,fieldName");
					int n = ((VarValueArray)value).findValue(params.get(0), params.get(1).asString());
					// Returns the matching element itself, or null when nothing matches.
					return n < 0 ? null : ((VarValueArray)value).getVar(n);
				}});
			functions.add(new FuncVarValue("findIndex") {
				@Override
				public Var execute(VarValue value,
						Script script, List<Var> params) {
					if (params.size() != 2)
						invalidNumberOfParams(script, "value,fieldName");
					return Var.createValue(((VarValueArray)value).findValue(params.get(0), params.get(1).asString()));
				}});
			functions.add(new FuncVarValue("partOf") {
				@Override
				public Var execute(VarValue value,
						Script script, List<Var> params) {
					if (params.size() != 2)
						invalidNumberOfParams(script, "firstIndex,size");
					// Both slice functions convert their two arguments with asInt before
					// delegating.
					return ((VarValueArray)value).partOf(params.get(0).asInt(),params.get(1).asInt());
				}});
			functions.add(new FuncVarValue("copyOf") {
				@Override
				public Var execute(VarValue value,
						Script script, List<Var> params) {
					if (params.size() != 2)
						invalidNumberOfParams(script, "firstIndex,size");
					return ((VarValueArray)value).copyOf(params.get(0).asInt(),params.get(1).asInt());
				}});
		}
		return (FuncVarValue) functions.find(name);
	}

	@Override
	public FuncVarValue findFunc(String name) {
		// The base table is searched first, so a name found in both tables resolves to the base
		// function.
		FuncVarValue func = super.findFunc(name);
		if(func == null)
			func = findFuncStatic(name);
		if(func != null)
			func.setValue(this);
		return func;
	}

}
