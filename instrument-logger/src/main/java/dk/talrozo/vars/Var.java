/*
 * Represents one node in a tree of script variables. Each Var wraps a VarValue that is one of
 * three things: a scalar such as a number, string, date, colour, bytes or matrix; a struct of
 * named child Vars; or an array of child Vars. A null value means the Var is untyped. Setters
 * either write into the current value object, when a type lock is on or the type already matches,
 * or replace it, and every mutator refuses when the Var is read only. makeIndexList turns paths
 * such as "a.b[2]" into String and Integer steps that getVarCreate, findVar, remove and map walk
 * recursively. Text enters through setAuto, name=value lines, ini sections, predefined templates
 * or XML, and the list methods write the tree back in those forms.
 */
package dk.talrozo.vars;

import dk.talrozo.script.Functions;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;
import dk.talrozo.vars.VarExceptions.ConversionException;
import dk.talrozo.vars.VarExceptions.IndexException;
import dk.talrozo.vars.VarExceptions.NameException;
import dk.talrozo.vars.VarExceptions.ReadOnlyException;
import dk.talrozo.vars.VarExceptions.SyntaxException;
import dk.talrozo.vars.VarExceptions.ValueException;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A Var is a container for a value, a struct or an array; it may not have a name
 * and its value may be empty.
 */
public final class 
Var
implements Comparable<Var>
{
  /**
   * Registry of named templates shared by every Var, since the field is static. It is filled by
   * addPredefined and read by setAuto when a value starts with "{!name}".
   */
  private static final 
  VarPredefined 
  predefined = new VarPredefined();

  /**
   * The data this Var holds. Null means no value and no type yet; the accessors below turn null
   * into a neutral default instead of failing.
   */
  private 
  VarValue
  value;
  
  /**
   * Functions attached directly to this Var through addFunc. findFunc(String) searches here before
   * asking the value. The list is created lazily and is shared by reference with clones.
   */
  private 
  Functions 
  funcList;
  
  /**
   * Used in error messages and as the line name when listFormat gets an empty prefix. Struct
   * children carry their key here; array children get "[i]" from getVarCreate.
   */
  private 
  String 
  name;
  
  /**
   * Name of the template applied by setAuto with "{!name}". The list methods write it back as
   * "{!name}" when data types are omitted, so the output can be read back to reapply the same
   * template.
   */
  private String
  predef;

  /**
   * Turned on by setAuto when an explicit "{type}" prefix is parsed. While it is set, setters
   * write into the existing value object instead of swapping in a new one, clear empties that
   * object instead of dropping it, and setAuto refuses another "{...}" prefix.
   */
  private
  boolean
  typeLock;
  
  /**
   * When true, setters, clear, valueAdd, setRef, setAuto and child creation throw
   * ReadOnlyException. setAuto turns it on for a ",ro" setting, and getParams reports it as ",RO".
   */
  private 
  boolean
  readOnly;
  
  private 
  Functions
  functions = null;
  
  /**
   * One process-wide Var named "globalList", reachable from anywhere through this static field.
   */
  public static 
  Var 
  gl = new Var("globalList");

  /**
   * Starts untyped with empty name and flags off. The first set, addVar or define call then
   * decides whether this Var becomes a scalar, a struct or an array.
   */
  public 
  Var()
  {
    name = "";
    value = null;
    predef = null;
    funcList = null;
    typeLock = false;
    readOnly = false;
  }
  
  public 
  Var(String name)
  {
    this();
    this.name = name;
  }

  /**
   * Wraps the given value object as it is, so the caller and this Var hold the same object
   * afterwards.
   */
  public 
  Var(VarValue value)
  {
    this();
    this.name = "";
    this.value = value;
  }
  
  public 
  Var(String name, VarValue value)
  {
    this();
    this.name = name;
    this.value = value;
  }

  /**
   * Copies the flags and name, and copies the value through VarValue.clone. The function list is
   * not duplicated: the copy and the original keep using one Functions object. A value must be
   * present, because it is dereferenced here.
   */
  @Override
  public 
  Var clone()
  {
    Var v = new Var();
    v.value = this.value.clone();
    v.name = this.name;
    v.predef = this.predef;
    v.funcList = this.funcList;
    v.typeLock = this.typeLock;
    v.readOnly = this.readOnly;
    return v;
  }

  /**
   * Same as clone except that the value is copied with VarValue.cloneSimple, whose depth is
   * decided by the value class.
   */
  public 
  Var cloneSimple()
  {
    Var v = new Var();
    v.value = value.cloneSimple();
    v.name = this.name;
    v.predef = this.predef;
    v.funcList = this.funcList;
    v.typeLock = this.typeLock;
    v.readOnly = this.readOnly;
    return v;
  }

  public 
  String 
  getName()
  {
    return name;
  }
  
  /**
   * All the as... accessors delegate conversion to the value. With no value they return a fixed
   * default: false, char 0, 0 or 0.0, a new empty Complex, Vector or Matrix, or "", and null for
   * date, colour and bytes.
   */
  public synchronized 
  boolean 
  asBoolean()
  {
    if (value == null)
      return false;
    return value.asBoolean();
  }
  
  public synchronized 
  char 
  asChar()
  {
    if (value == null)
      return (char)0;
    return value.asChar();
  }
  
  public synchronized 
  int 
  asInt()
  {
    if (value == null)
      return 0;
    return value.asInt();
  }
  
  public synchronized 
  long 
  asLong()
  {
    if (value == null)
      return 0;
    return value.asLong();
  }
  
  public synchronized 
  Complex 
  asComplex()
  {
    if (value == null)
      return new Complex();
    return value.asComplex();
  }
  
  public synchronized 
  Vector 
  asVector()
  {
    if (value == null)
      return new Vector();
    return value.asVector();
  }

  public synchronized 
  Matrix 
  asMatrix()
  {
    if (value == null)
      return new Matrix();
    return value.asMatrix();
  }

  public synchronized 
  double 
  asDouble()
  {
    if (value == null)
      return 0.0;
    return value.asDouble();
  }
  
  public synchronized 
  float 
  asFloat()
  {
    if (value == null)
      return 0.0f;
    return value.asFloat();
  }

  public synchronized 
  String 
  asString()
  {
    if (value == null)
      return "";
    return value.asString();
  }
    
  public synchronized 
  Date 
  asDateTime()
  {
    if (value == null)
      return null;
    return value.asDateTime();
  }
  
  public synchronized
  Color
  asColor()
  {
    if (value == null)
      return null;
    return value.asColor();
  }
  
  /**
   * Same null rule as its neighbours, but this accessor is not synchronized.
   */
  public 
  byte[]
  asBytes()
  {
    if (value == null)
      return null;
    return value.asBytes();
  }
  
  /**
   * The can... queries ask whether the value could be converted to the type, not whether it is
   * that type. An untyped Var answers false to all of them.
   */
  public synchronized
  boolean 
  canBoolean()
  {
    if (value == null)
      return false;
    return value.canBoolean();
  }
  
  public synchronized
  boolean 
  canChar()
  {
    if (value == null)
      return false;
    return value.canChar();
  }
  
  public synchronized
  boolean 
  canInt()
  {
    if (value == null)
      return false;
    return value.canInt();
  }
  
  public synchronized
  boolean 
  canLong()
  {
    if (value == null)
      return false;
    return value.canLong();
  }
  
  public synchronized
  boolean 
  canDouble()
  {
    if (value == null)
      return false;
    return value.canDouble();
  }
  
  public synchronized
  boolean 
  canComplex()
  {
    if (value == null)
      return false;
    return value.canComplex();
  }
  
  public synchronized
  boolean 
  canVector()
  {
    if (value == null)
      return false;
    return value.canVector();
  }
  
  public synchronized
  boolean 
  canMatrix()
  {
    if (value == null)
      return false;
    return value.canMatrix();
  }
  
  public synchronized 
  boolean 
  canFloat()
  {
    if (value == null)
      return false;
    return value.canFloat();
  }

  public synchronized 
  boolean 
  canString()
  {
    if (value == null)
      return false;
    return value.canString();
  }
  
  public synchronized 
  boolean 
  canDateTime()
  {
    if (value == null)
      return false;
    return value.canDateTime();
  }

  /**
   * The is... queries report the value's actual stored type and are all false for an untyped Var.
   * For example, a Var set from an int holds a long value, so isInt depends on VarValueLong.
   */
  public synchronized 
  boolean 
  isBoolean()
  {
    if (value == null)
      return false;
    return value.isBoolean();
  }
  
  public synchronized 
  boolean 
  isChar()
  {
    if (value == null)
      return false;
    return value.isChar();
  }
  
  public synchronized 
  boolean 
  isInt()
  {
    if (value == null)
      return false;
    return value.isInt();
  }
  
  public synchronized 
  boolean 
  isLong()
  {
    if (value == null)
      return false;
    return value.isLong();
  }

  public synchronized 
  boolean 
  isDouble()
  {
    if (value == null)
      return false;
    return value.isDouble();
  }
  
  public synchronized 
  boolean 
  isComplex()
  {
    if (value == null)
      return false;
    return value.isComplex();
  }

  public synchronized 
  boolean 
  isBytes()
  {
    if (value == null)
      return false;
    return value.isBytes();
  }

  public synchronized 
  boolean 
  isVector()
  {
    if (value == null)
      return false;
    return value.isVector();
  }

  public synchronized 
  boolean 
  isMatrix()
  {
    if (value == null)
      return false;
    return value.isMatrix();
  }

  public synchronized 
  boolean 
  isFloat()
  {
    if (value == null)
      return false;
    return value.isFloat();
  }

  public synchronized 
  boolean 
  isString()
  {
    if (value == null)
      return false;
    return value.isString();
  }

  public synchronized 
  boolean 
  isDateTime()
  {
    if (value == null)
      return false;
    return value.isDateTime();
  }

  public synchronized 
  boolean 
  isColor()
  {
    if (value == null)
      return false;
    return value.isColor();
  }

  public synchronized 
  boolean 
  isStruct()
  {
    if (value == null)
      return false;
    return value.isStruct();
  }
  
  public synchronized 
  boolean 
  isArray()
  {
    if (value == null)
      return false;
    return value.isArray();
  }

  /**
   * A missing value counts as empty; otherwise the value decides. A typed but cleared value can
   * therefore also report empty.
   */
  public
  boolean
  isEmpty()
  {
    return value == null ? true : value.isEmpty();
  }

  public
  boolean
  isReadOnly()
  {
    return readOnly;
  }
  
  public
  void
  setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  public
  boolean
  isTypeLock()
  {
    return typeLock;
  }
  
  /**
   * When both Vars hold a value, the ordering comes entirely from VarValue.compareTo; names and
   * flags play no part.
   */
  @Override
  public
  int
  compareTo(Var v)
  {
    if (value != null && v.value != null)
      return value.compareTo(v.value);
    if (v.value != null)
      return 1;
    if (value != null)
      return -1;
    return 0;
  }
  
  /**
   * Equality is by value only; name, read-only and type-lock flags are ignored. The first
   * conversion both sides support decides, tried in this order: long, double, complex, vector,
   * matrix, and finally string text. For example, two Vars holding 3 and 3.0 compare equal when
   * both can convert to long.
   */
  @Override
  public
  boolean
  equals(Object obj)
  {
    if (! (obj instanceof Var))
      return false;
    Var v = (Var) obj;
    if (value != null && v.value != null)
    {
      if (value.canLong() && v.canLong())
      {
        if (value.asLong() != v.asLong())
          return false;
        return true;
      }
      else if (value.canDouble() && v.canDouble())
      {
        if (value.asDouble() != v.asDouble())
          return false;
        return true;
      }
      else if (value.canComplex() && v.canComplex())
      {
        return value.asComplex().equals(v.asComplex());
      }
      else if (value.canVector() && v.canVector())
      {
        return value.asVector().equals(v.asVector());
      }
      else if (value.canMatrix() && v.canMatrix())
      {
        return value.asMatrix().equals(v.asMatrix());
      }
      else
        return value.asString().equals(v.asString());
    }
    else 
    {
      if (value == null && v.value == null)
        return true;
      return false;
    }
  }
  
  /**
   * All typed setters follow one pattern. A read-only Var throws. The value object is updated in
   * place when the type lock is on or it already has the matching class, so any other Var sharing
   * that object through setRef sees the change. Otherwise a new value object of the argument's
   * type replaces it. Booleans are stored as long 1 or 0.
   */
  public 
  void 
  set(boolean value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueLong))
      this.value.set(value ? 1 : 0);
    else
      this.value = new VarValueLong(value ? 1 : 0);
  }

  /**
   * Characters get their own VarValueChar; they are not folded into the long value.
   */
  public 
  void 
  set(char value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueChar))
      this.value.set(value);
    else
      this.value = new VarValueChar(value);
  }

  /**
   * An int is widened and stored in the same VarValueLong used by set(long). For example, set(7)
   * followed by set(8L) updates one object.
   */
  public 
  void 
  set(int value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueLong))
      this.value.set(value);
    else
      this.value = new VarValueLong(value);
  }
  
  public synchronized
  void 
  set(long value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueLong))
      this.value.set(value);
    else
      this.value = new VarValueLong(value);
  }
  
  /**
   * Floats share VarValueDouble with doubles, so a later set(double) updates this same object.
   */
  public synchronized
  void 
  set(float value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value instanceof VarValueDouble)
      this.value.set(value);
    else
      this.value = new VarValueDouble(value);
  }
  
  public synchronized
  void 
  set(double value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueDouble))
      this.value.set(value);
    else
      this.value = new VarValueDouble(value);
  }
  
  public synchronized
  void 
  set(Complex value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueComplex))
      this.value.set(value);
    else
      this.value = new VarValueComplex(value);
  }
  
  public synchronized
  void 
  set(Vector value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueVector))
      this.value.set(value);
    else
      this.value = new VarValueVector(value);
  }
  
  /**
   * For an in-place update the raw array is first wrapped in a Vector; a fresh VarValueVector is
   * built straight from the array.
   */
  public synchronized
  void 
  set(double[] value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueVector))
      this.value.set(new Vector(value));
    else
      this.value = new VarValueVector(value);
  }

  public synchronized
  void 
  set(Double[] value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueVector))
      this.value.set(new Vector(value));
    else
      this.value = new VarValueVector(value);
  }

  /**
   * Writes in place when the type lock is on or the current value is a VarValueMatrix; any other
   * current value is replaced by a new VarValueMatrix.
   */
  public synchronized
  void 
  set(Matrix value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueMatrix))
      this.value.set(value);
    else
      this.value = new VarValueMatrix(value);
  }

  public synchronized
  void 
  set(double[][] value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueMatrix))
      this.value.set(new Matrix(value));
    else
      this.value = new VarValueMatrix(value);
  }

  public synchronized
  void 
  set(Double[][] value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueMatrix))
      this.value.set(new Matrix(value));
    else
      this.value = new VarValueMatrix(value);
  }

  /**
   * Stores the text as given, with no escape processing or number detection; setAuto is the route
   * that parses text.
   */
  public synchronized
  void 
  set(String value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueString))
      this.value.set(value);
    else
      this.value = new VarValueString(value);
  }

  public synchronized
  void 
  set(Date value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueDateTime))
      this.value.set(value);
    else
      this.value = new VarValueDateTime(value);
  }

  public synchronized
  void 
  set(Color value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueColor))
      this.value.set(value);
    else
      this.value = new VarValueColor(value);
  }
  
  public synchronized void set(byte[] value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && (this.value instanceof VarValueBytes))
      this.value.set(value);
    else
      this.value = new VarValueBytes(value);
  }

  /**
   * Dispatches on the runtime class to the typed overloads. Integer and Boolean therefore end up
   * as long values and Float as a double value. Any class not listed throws ConversionException
   * naming the class and this Var.
   */
  public synchronized
  void
  set(Object value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (value instanceof Double)
      set(((Double)value).doubleValue());
    else if (value instanceof Float)
      set(((Float)value).floatValue());
    else if (value instanceof Long)
      set(((Long)value).longValue());
    else if (value instanceof Integer)
      set(((Integer)value).intValue());
    else if (value instanceof Boolean)
      set(((Boolean)value).booleanValue());
    else if (value instanceof String)
      set((String)value);
    else if (value instanceof Color)
      set((Color)value);
    else if (value instanceof Date)
      set((Date)value);
    else if (value instanceof Character)
      set(((Character)value).charValue());
    else if (value instanceof Complex)
      set((Complex)value);
    else if (value instanceof Vector)
      set((Vector)value);
    else if (value instanceof double[])
      set((double[])value);
    else if (value instanceof Double[])
      set((Double[])value);
    else if (value instanceof Matrix)
      set((Matrix)value);
    else if (value instanceof byte[])
      set((byte[])value);
    else if (value instanceof double[][])
      set((double[][])value);
    else if (value instanceof Double[][])
      set((Double[][])value);
    else
      throw new ConversionException("Type " + value.getClass().getName() + " is not directly supported for " + name); 
  }
  
  /**
   * A Var that is unlocked and untyped simply adopts the given object, shared rather than copied.
   * Struct into struct keeps this struct object and refills it with the source's child Vars.
   * Values of the same concrete class are passed to VarValue.set. Any other combination replaces
   * the value object.
   */
  public synchronized
  void
  set(VarValue value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (!typeLock && this.value == null)
      this.value = value;
    else if (this.value instanceof VarValueStruct && value instanceof VarValueStruct)
    {
      // Emptying first means keys missing from the source disappear instead of being merged with
      // the old ones.
      this.value.clear();
      for (Var vv : value.getVars())
        ((VarValueStruct) this.value).addVar(vv);
    }
    else if (this.value.getClass() == value.getClass())
      this.value.set(value);
    else
      this.value = value;
  }

  /**
   * Make reference to another value.
   */
  public synchronized
  void
  setRef(VarValue value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    // Under a type lock, only an object of exactly the same class may be referenced. The object
    // then replaces the current one, so later changes to it show up in every holder.
    if ( typeLock )
    {
      if ( this.value.getClass() != value.getClass() )
        throw new ConversionException(name + " is type locked");
    }
    this.value = value;
  }

  /**
   * Make reference to another var.
   */
  public synchronized
  void
  setRef(Var v)
  {
    // Shares v's value object rather than copying it, so the two Vars stay linked until one of
    // them is given a new object.
    setRef(v.value);
  }

  /**
   * Set value or reference.
   */
  public synchronized
  void
  set(Var v)
  {
    set(v.value);
  }

  /**
   * Meant for value copies rather than references: arrays and structs are still adopted by
   * reference, while scalar values end up as a clone.
   */
  public synchronized
  void
  setCopy(VarValue value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock || this.value != null && this.value.getClass() == value.getClass())
      this.value.set(value);
    // Containers are shared, so later changes to their children are seen by both Vars; scalars are
    // cloned, so later changes to the source do not reach this Var.
    else if  (value.isArray() || value.isStruct())
      this.value = value;
    else
      this.value = value.clone();
  }
  
  public synchronized
  void
  setCopy(Var v)
  {
    setCopy(v.value);
  }
  
  /**
   * Under a type lock the value object is emptied but kept, so the declared type and params
   * survive. Without the lock the Var drops back to untyped.
   */
  public synchronized
  void
  clear()
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (typeLock)
      value.clear();
    else
      value = null;
  }
  
  /**
   * Builds an unnamed Var whose type is inferred from the text by setAuto, using its brace, quote
   * and number rules.
   */
  public static
  Var
  createValueAuto(String value)
  {
    Var v = new Var();
    v.setAuto(value);
    return v;
  }
  
  public static
  Var
  createValueAuto(String name, String value)
  {
    Var v = new Var(name);
    v.setAuto(value);
    return v;
  }
  
  /**
   * VarValue.getType builds the value object for the type name and the text is parsed into it. The
   * new Var is unlocked and untyped, so set(VarValue) adopts the object directly; unlike a
   * "{type}" prefix, this does not turn on typeLock.
   */
  public static
  Var
  createValueAuto(String name, String type, String value)
  {
    Var v = new Var(name);
    VarValue vv = VarValue.getType(type);
    vv.set(value);
    v.set(vv);
    return v;
  }
  
  /**
   * The createValue factories make a new Var, named or unnamed, and pass the argument to the
   * matching set overload. The stored type therefore follows the setter rules: for example,
   * boolean and int become long and float becomes double.
   */
  public static
  Var
  createValue(String name, boolean value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String name, char value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String name, int value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String name, long value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(String name, float value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(String name, double value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(String name, Complex value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String name, Vector value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String name, double[] value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String name, Double[] value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(String name, Matrix value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(String name, double[][] value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(String name, Double[][] value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(String name, String value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String name, Date value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String name, Color value)
  {
    Var v = new Var(name);
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(boolean value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(byte[] value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(char value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(int value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(long value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(float value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(double value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(Complex value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(Vector value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(double[] value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(Double[] value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(Matrix value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(double[][] value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }
  
  public static
  Var
  createValue(Double[][] value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(String value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(Date value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  public static
  Var
  createValue(Color value)
  {
    Var v = new Var();
    v.set(value);
    return v;
  }

  /**
   * Writes the type info in the brace form setAuto accepts: the type name, ",RO" when read only,
   * and "|params" when the value has params. For example, if the typeName is "double" and there
   * are no params, the result is "{double}". An untyped Var gives "".
   */
  public
  String
  getParams()
  {
    if (value == null)
      return "";
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    sb.append(value.typeName());
    if (readOnly)
      sb.append(",RO");
    String params = value.getParams();
    if (params != null && params.length() > 0)
    {
      sb.append('|');
      sb.append(params);
    }
    sb.append('}');
    return sb.toString();
  }
  
  /**
   * Parses text into this Var. A leading "{...}" block holds settings: "!name" applies a template,
   * while a type name installs a fresh typed value and turns on the type lock. Text after the
   * closing brace is unescaped and set into that value. Without a brace, number detection picks
   * the type.
   */
  public synchronized
  void
  setAuto(String value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    // Empty text empties the current value object, if there is one, instead of removing it.
    if (value == null || value.length() == 0)
    {
      if (this.value != null)
        this.value.clear();
      return;
    }
    if (value.charAt(0) == '{')
    {
      int i = value.indexOf('}');
      if (i < 0)
        throw new SyntaxException("Missing } in " + value);
      // Once a "{type}" prefix has locked the type, another brace prefix is refused rather than
      // retyping the Var.
      if (typeLock)
        throw new SyntaxException(name + " is type locked");
      // Example: "{int,RO|0,10}5" gives params ["int,RO", "0,10"] and settings ["int", "RO"], and
      // leaves "5" as the value text. Settings come only from the part before '|'.
      String[] params = value.substring(1, i).split("[|]");
      String[] settings = params[0].split("[,]");
      for (int j = 0; j < params.length; ++j)
        params[j] = params[j].trim();
      value = value.substring(i+1).trim();
      // A template adds each of its lines below this Var through addValue, which creates struct
      // members. A template line with an empty name, such as "={...}", resolves to this Var
      // itself, because an empty path gives an empty index list. A template prefix may not carry
      // "|params".
      if (settings[0].length() > 0 && settings[0].charAt(0) == '!')
      {
        predef = settings[0].substring(1);
        if (params.length > 1)
          throw new SyntaxException("No type specifications allowed in predef " + params[1]);
        List<String> list = predefined.get(predef);
        if (list == null)
          throw new SyntaxException("Undefined predef " + predef);
        for (String s : list)
          addValue(s);
      }
      else
      {
        // VarValue.getType builds the typed object; locking it afterwards keeps later setters
        // writing into this object, so its type and params are preserved.
        this.value = VarValue.getType(settings[0]);
        if (params.length > 1)
          this.value.setParams(params[1]);
        typeLock = true;
      }
      // Only the second comma setting is examined, and it must equal "ro", ignoring case.
      if (settings.length > 1 && settings[1].equalsIgnoreCase("ro"))
        readOnly = true;
      // Remaining text is unescaped and becomes the initial value. For example, "{double}17"
      // stores 17 in the new double object rather than a long.
      if (value.length() > 0)
        this.value.set(Support.parseEscape(value));
      return;
    }
    // Order matters. "12" is taken as a long before double is tried, and "1.5" as a double before
    // complex. Fully quoted text skips detection, so "\"12\"" stays the string 12. Anything
    // unmatched becomes unescaped text.
    if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
      set(Support.parseEscape(value.substring(1,value.length()-1)));
    else if (Support.isLong(value))
      set(Support.stringToLong(value));
    else if (Support.isDouble(value))
      set(Support.stringToDouble(value));
    else if (Support.isComplex(value))
      set(Support.stringToComplex(value));
    else
      set(Support.parseEscape(value));
  }
  
  /**
   * Adds to the value in place and returns the value's result narrowed to int. An untyped Var has
   * nothing to add to and throws ValueException.
   */
  public synchronized
  int
  valueAdd(int value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (this.value == null)
      throw new ValueException("no value defined");
    return (int)(this.value.valueAdd(value));
  }

  public synchronized
  long
  valueAdd(long value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (this.value == null)
      throw new ValueException("no value defined");
    return this.value.valueAdd(value);
  }

  public synchronized
  double
  valueAdd(double value)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (this.value == null)
      throw new ValueException("no value defined");
    return this.value.valueAdd(value);
  }

  /**
   * Struct keys come from the value; an untyped Var throws IndexException instead of returning an
   * empty list.
   */
  public
  synchronized
  List<String>
  getNames()
  {
    if (value == null)
      throw new IndexException("Only valid for structs");
    return value.getNames();
  }
  
  public
  synchronized
  Collection<Var>
  getVars()
  {
    if (value == null)
      throw new IndexException("Only valid for arrays/structs");
    return value.getVars();
  }

  /**
   * Builds a new list sorted by lower-cased name, so "Beta" comes after "alpha". The value's own
   * collection keeps its order.
   */
  public
  synchronized
  List<Var>
  getVarsSorted()
  {
    List<Var> list = new ArrayList<>();
    list.addAll(value.getVars());
    list.sort(new Comparator<Var>() {
      @Override
      public
      int
      compare(Var v1, Var v2)
      {
        return v1.name.toLowerCase().compareTo(v2.name.toLowerCase());
      }
    });
    return list;
  }

  public
  synchronized
  int
  getSize()
  {
    if (value == null)
      return 0;
    return value.getSize();
  }
  
  /**
   * Rebuilds a path for error messages and brackets the step at index. For example, ["a", 2, "b"]
   * with index 1 gives "a-->[2]<--.b". Name steps get a leading dot only when text is already
   * present; index steps never do.
   */
  public static
  String
  indexListToString(List<Object> indexList, int index)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < indexList.size(); ++i)
    {
      Object obj = indexList.get(i);
      if (obj instanceof String)
      {
        if (sb.length() != 0)
          sb.append('.');
        if (i == index)
          sb.append("-->");
        sb.append(obj.toString());
        if (i == index)
          sb.append("<--");
      }
      else
      {
        if (i == index)
          sb.append("-->");
        sb.append('[');
        sb.append(obj.toString());
        sb.append(']');
        if (i == index)
          sb.append("<--");
      }
    }
    return sb.toString();
  }

  /**
   * Walks the index list from position index and creates whatever is missing. An untyped Var
   * becomes a struct for a name step or an array for a number step. A missing child is added
   * unless this Var is read only. A step that meets the wrong container type throws IndexException
   * with that step marked.
   */
  @SuppressWarnings("unused")
  protected 
  synchronized 
  Var 
  getVarCreate(List<Object> indexList, int index)
  {
    // Recursion ends when every step is used up, so an empty list returns this Var itself.
    if (index >= indexList.size())
      return this;
    Object obj = indexList.get(index);
    if (obj instanceof String)
    {
      if (value == null)
        value = new VarValueStruct();
      if (!isStruct())
        throw new IndexException(indexListToString(indexList, index) + " not possible");
      String name = obj.toString();
      Var v = ((VarValueStruct) value).getVar(name);
      if (v == null)
      {
        if (readOnly)
          throw new ReadOnlyException(this.name + " is read only");
        v = new Var(name);
        ((VarValueStruct) value).addVar(v);
      }
      return v.getVarCreate(indexList, index+1);
    }
    else
    {
      if (value == null)
        value = new VarValueArray();
      if (!isArray())
        throw new IndexException(indexListToString(indexList, index) + " not possible");
      int i = ((Integer)obj).intValue();
      Var v = ((VarValueArray) value).getVar(i);
      if (v == null)
      {
        if (readOnly)
          throw new ReadOnlyException(name + " is read only");
        // A new element is named after its position, so step 4 creates a child named "[4]".
        v = new Var("[" + Integer.toString(i) + "]");
        ((VarValueArray) value).addVar(i, v);
      }
      return v.getVarCreate(indexList, index+1);
    }
  }

  /**
   * Same walk as getVarCreate, but it never changes the tree. It returns null as soon as a step
   * meets the wrong container type or a missing child, and an untyped Var has no children.
   */
  @SuppressWarnings("unused")
  protected 
  synchronized 
  Var 
  findVar(List<Object> indexList, int index)
  {
    if (index >= indexList.size())
      return this;
    Object obj = indexList.get(index);
    Var v;
    if (obj instanceof String)
    {
      if (!isStruct())
        return null;
      String name = obj.toString();
      v = ((VarValueStruct) value).getVar(name);
      if (v == null)
        return null;
      return v.findVar(indexList, index+1);
    }
    else
    {
      if (!isArray())
        return null;
      int i = ((Integer)obj).intValue();
      v = ((VarValueArray) value).getVar(i);
      if (v == null)
        return null;
      return v.findVar(indexList, index+1);
    }
  }

  /**
   * Removes the last step from the caller's list, finds its parent with the rest of the path, then
   * deletes the named entry. Only struct entries can be removed this way.
   */
  @SuppressWarnings("unused")
  protected
  synchronized
  void
  remove(List<Object> indexList)
  {
    if (indexList.size() == 0)
      return;
    Object last = indexList.get(indexList.size()-1);
    indexList.remove(indexList.size()-1);
    Var var = findVar(indexList, 0);
    if (var == null || !var.isStruct())
      throw new IndexException("Can only remove from struct");
    if (var.readOnly)
      throw new ReadOnlyException("Can not remove from read only struct");
    ((VarValueStruct) var.value).remove(last.toString());
  }

  /**
   * Links two paths. Both are created if missing, and the source Var object itself is added to the
   * target's parent struct under the last target name. For example, map("a", "b.c") makes b.c and
   * a the same Var, so a change through either path shows up in both. The target list is shortened
   * in place.
   */
  protected
  synchronized
  void
  map(List<Object> sourceList, List<Object> targetList)
  {
    Var sv = getVarCreate(sourceList, 0);
    Object last = targetList.get(targetList.size()-1);
    Var tv;
    if (targetList.size() == 1)
      tv = this;
    else
    {
      targetList.remove(targetList.size()-1);
      tv = getVarCreate(targetList, 0);
    }
    if (!tv.isStruct())
      throw new IndexException("Can only map to struct");
    if (tv.readOnly)
      throw new ReadOnlyException("Can not map to read only struct");
    tv.addVar(last.toString(), sv);
  }

  /**
   * Splits a path into steps: names become Strings and bracketed numbers become Integers. For
   * example, "a.b[3].c" gives ["a", "b", 3, "c"], and "[1,2]" gives [1, 2]. A blank path gives an
   * empty list. A leading dot or an empty name, as in "a..b", throws NameException.
   */
  public 
  static
  List<Object> 
  makeIndexList(String namePath)
  {
    List<Object> indexList = new ArrayList<>();
    namePath = namePath.trim();
    if (namePath.length() == 0)
      return indexList;
    int start = 0;
    do
    {
      if (namePath.charAt(start) == '[') // Array index
      {
        for (;;)
        {
          int i = 0; 
          ++start; 
          // Only decimal digits are accumulated, most significant first; for example, "[12]" gives
          // 10*1+2 = 12.
          while (Character.isDigit(namePath.charAt(start)))
          { 
            i = 10 * i + Character.getNumericValue(namePath.charAt(start));
            ++start; 
          } 
          indexList.add(new Integer(i)); 
          // A comma keeps the loop reading further indices inside the same brackets, each added as
          // its own step.
          if (namePath.charAt(start) != ',')
            break; 
        }
        if (namePath.charAt(start) == ']') // Skip the ]
          ++start;
        // After a closing bracket, a following dot is skipped so "[0].x" continues with the name
        // x.
        if (start < namePath.length() && namePath.charAt(start) == '.') // skip the dot
          ++start;
      }
      else if (namePath.charAt(start) == '.')
      {
        throw new NameException("A name can not start with . <" + namePath + ">");
      }
      else
      {
        int pos = start;
        while (pos < namePath.length() && namePath.charAt(pos) != '.' && namePath.charAt(pos) != '[')
          ++ pos;
        if (start == pos)
          throw new NameException(namePath + " Empty name found");
        indexList.add(namePath.substring(start, pos));
        if (pos < namePath.length() && namePath.charAt(pos) == '.')
          ++pos;
        start = pos;
      }
    } while (start < namePath.length());
    return indexList;
  } 
  
  /**
   * Adds a child without a key argument. An untyped Var becomes a struct, arrays append at the
   * end, and a scalar throws ValueException.
   */
  public 
  synchronized 
  void
  addVar(Var var)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (value == null)
      value = new VarValueStruct();
    if (isStruct())
      ((VarValueStruct) value).addVar(var);
    else if (isArray())
      ((VarValueArray) value).addVar(var);
    else
      throw new ValueException(name + " is not an array/struct");
  }
  
  /**
   * Adds under an explicit key, which may differ from var's own name; map relies on this to store
   * one Var under a second name.
   */
  public 
  synchronized 
  void
  addVar(String name, Var var)
  {
    if (readOnly)
      throw new ReadOnlyException(this.name + " is read only");
    if (value == null)
      value = new VarValueStruct();
    if (isStruct())
      ((VarValueStruct) value).addVar(name, var);
    else
      throw new ValueException(name + " is not an struct");
  }

  /**
   * The last step names the function and is looked up with findFunc(String) on the Var reached by
   * the earlier steps, which descend through structs and arrays. A missing struct member or a
   * wrong container gives null, but a missing array element throws NameException.
   */
  private synchronized 
  Functions.Func findFunc(List<Object> indexList, int index)
  {
    Object obj = indexList.get(index);
    if (index >= indexList.size()-1)
    {
      if (!(obj instanceof String))
        return null;
      return findFunc(obj.toString());
    }
    else
    {
      if (obj instanceof String)
      {
        if (!isStruct())
          return null;
        String name = obj.toString();
        Var v = ((VarValueStruct) value).getVar(name);
        if (v == null)
          return null;
        return v.findFunc(indexList, index+1);
      }
      else
      {
        if (!isArray())
          return null;
        int i = ((Integer)obj).intValue();
        Var v = ((VarValueArray) value).getVar(i);
        if (v == null)
          throw new NameException(indexListToString(indexList, 0) + " not found");
        return v.findFunc(indexList, index+1);
      }
    }
  }

  public
  Functions.Func
  findFunc(List<Object> indexList)
  {
    return findFunc(indexList, 0);
  }

  /**
   * Functions attached to this Var take priority over those the value provides. With neither
   * available, the result is null.
   */
  public
  Functions.Func
  findFunc(String name)
  {
    if (funcList != null)
    {
      Functions.Func f = funcList.find(name);
      if (f != null)
        return f;
    }
    if (value != null)
      return value.findFunc(name);
    return null;
  }

  /**
   * The function list is created on first use. clone and cloneSimple share it, so a function added
   * here also appears on copies made earlier.
   */
  public
  void
  addFunc(Functions.Func f)
  {
    if (funcList == null)
      funcList = new Functions();
    funcList.add(f);
  }

  public
  Functions
  getFuncList()
  {
    if (funcList == null)
      funcList = new Functions();
    return funcList;
  }

  /**
   * A negative index appends at the end; any other index inserts at that position. Here an untyped
   * Var becomes an array, whereas addVar(Var) would make it a struct.
   */
  public synchronized 
  void
  addVar(int index, Var var)
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (value == null)
      value = new VarValueArray();
    if (isArray())
    {
      if (index < 0) // End
        ((VarValueArray) value).addVar(var);
      else
        ((VarValueArray) value).addVar(index, var);
    }
    else
      throw new ValueException(name + " is not an array");
  }
  
  /**
   * Handles one "path=value" line. The path is created with getCreate, and text after the first
   * '=' goes to setAuto, so the value may itself contain '='. For example, prefix "cfg" and "x =
   * 5" create cfg.x holding long 5. A line without '=' still creates the path but leaves it
   * untyped.
   */
  public synchronized 
  Var
  addValue(String prefix, String namePathAndValue)
  {
    int i = namePathAndValue.indexOf('=');
    String name;
    String value = "";
    if (i < 0)
      name = namePathAndValue.trim();
    else 
    {
      name = namePathAndValue.substring(0, i).trim();
      value = namePathAndValue.substring(i+1).trim();
    }
    if (name.length() == 0 && value.length() == 0)
      return null; // Skip empty strings
    if (name.length() > 0 && name.charAt(0) == ';')
      return null; // Skip comments (;)
    // The prefix is joined with a dot, so it must be a plain path without a trailing dot.
    if (prefix.length() > 0)
      name = prefix + "." + name;
    Var v = getCreate(name);
    if (value.length() > 0)
      v.setAuto(value);
    return v;
  }
  
  public 
  Var
  addValue(String namePathAndValue)
  {
    return addValue("", namePathAndValue);
  }
  
  public 
  void 
  addValues(String prefix, List<String> namePathAndValues)
  {
    for (String s : namePathAndValues)
      addValue(prefix, s);
  }
  
  /**
   * Add definitions in ini format: a line like [test.fun] sets the section
   * used as name prefix for the following name=value lines, lines starting
   * with ; are comments.
   * @param prefix Name added as prefix if not empty.
   * @param namePathAndValues List of definitions
   */
  public
  void
  addValuesIni(String prefix, List<String> namePathAndValues)
  {
    // sb holds the prefix plus a dot, and n marks its length, so each "[section]" line replaces
    // the previous section instead of stacking on it. For example, prefix "p" with lines "[s]" and
    // "x=1" creates p.s.x.
    StringBuilder sb = new StringBuilder();
    sb.append(prefix.trim());
    if (sb.length() > 0)
      sb.append('.');
    int n = sb.length();
    for (String s : namePathAndValues) 
    {
      s = s.trim();
      // Lines are trimmed first, then blank lines and ';' comments are skipped.
      if (s.length() > 0 && s.charAt(0) != ';')
      {
        if (s.charAt(0) == '[')
        {
          // A section header without a closing bracket is an error rather than being taken as a
          // name.
          int i = s.indexOf(']');
          if (i < 0)
            throw new SyntaxException("Missing ] in " + s);
          sb.setLength(n);
          sb.append(s.substring(1,i).trim());
        }
        else if (Character.isJavaIdentifierStart(s.charAt(0)))
          addValue(sb.length() == n ? prefix.trim() : sb.toString(), s);
        else
          throw new SyntaxException("Invalid character in " + s);
      }
    }
  }
  
  public
  void
  addValuesIni(List<String> namePathAndValues)
  {
    addValuesIni("", namePathAndValues);
  }

  /**
   * Gives an untyped Var an empty array. A Var that already has a value, even an array, throws
   * SyntaxException.
   */
  public 
  synchronized 
  void
  defineArray()
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (value == null)
      value = new VarValueArray();
    else
      throw new SyntaxException(name + " already has a type");
  }
  
  /**
   * Gives an untyped Var an empty struct; same rule as defineArray for a Var that already has a
   * value.
   */
  public 
  synchronized 
  void
  defineStruct()
  {
    if (readOnly)
      throw new ReadOnlyException(name + " is read only");
    if (value == null)
      value = new VarValueStruct();
    else
      throw new SyntaxException(name + " already has a type");
  }
  
  /**
   * SAX callback that rebuilds a Var tree from the layout listXmlFormat writes. A stack holds the
   * Var of each open element: each start tag becomes a child of the Var on top, and each end tag
   * pops it.
   */
  private
  class
  XmlHandler
  extends
  DefaultHandler
  {
    private 
    Stack<Var> stack = new Stack<Var>();
    
    /**
     * The Var that the "root" element maps to; every other element becomes a descendant of it.
     */
    private
    Var
    base;
    
    public
    XmlHandler(Var base)
    {
      this.base = base;
    }

    /**
     * Pops only when something is there. The outer "var" element pushes nothing, so its end tag
     * finds the stack already empty after root was popped.
     */
    @Override
    public 
    void 
    endElement(String uri, String localName, String name) 
    throws SAXException 
    {
      if (stack.size() > 0)
        stack.pop();
    }

    /**
     * At the outermost level a "var" element is skipped, and the first element that is pushed must
     * be "root", which maps to base instead of a new Var. Deeper elements become new Vars added to
     * the parent with addVar, so an untyped parent becomes a struct and an array parent appends.
     */
    @Override
    public 
    void 
    startElement(String uri, String localName, String name, Attributes attributes)
    throws SAXException 
    {
      Var var;
      if (stack.size() == 0)
      {
        if (name.equalsIgnoreCase("var"))
          return;
        if (!name.equalsIgnoreCase("root"))
          throw new SyntaxException("XML must start with a root element");
        var = base;
      }
      else
      {
        Var parentVar = stack.peek(); 
        var = new Var(name);
        parentVar.addVar(var);
      }
      String cl = attributes.getValue("class");
      String type = attributes.getValue("type");
      String data = attributes.getValue("data");
      String str = attributes.getValue("string");
      if (data == null && str != null)
        data = type != null && type.length() > 0 ? str : "\"" + str + "\"";
      // A class attribute fixes the container kind before any children arrive; defineArray and
      // defineStruct throw if the Var already has a value.
      if (cl != null && cl.length() != 0)
      {
        if (cl.equalsIgnoreCase("array"))
          var.defineArray();
        else if (cl.equalsIgnoreCase("struct"))
          var.defineStruct();
        else
          throw new SyntaxException(cl + " unknown class specified for " + name);
      }
      // Type and data are joined so that, for example, type "{double}" and data "17" reach setAuto
      // as "{double}17". A type alone, such as "{!name}", applies a template or declares the type
      // with no initial value.
      if (data != null && data.length() > 0 && type != null && type.length() > 0)
        var.setAuto(type+data);
      else if (data != null && data.length() > 0)
        var.setAuto(data);
      else if (type != null && type.length() > 0)
        var.setAuto(type);
      // Pushed even for leaf elements, so that the matching end tag pops the right entry.
      stack.push(var);
    }
  }
  
  /**
   * Parses the file into this Var through XmlHandler. Checked parser and I/O errors are printed
   * and not rethrown. The caller sees no exception, and children added before the error stay in
   * the tree.
   */
  public
  void
  addValuesXml(File xmlFile, String id)
  {
    try 
    {
 	    SAXParserFactory spf = SAXParserFactory.newInstance();
      // Do not resolve external entities or load external DTDs
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 	    SAXParser sp = spf.newSAXParser();
      XmlHandler xmlHandler = new XmlHandler(this);
 	    sp.parse(xmlFile, xmlHandler);
    } 
    catch (ParserConfigurationException e) 
    {
      e.printStackTrace();
    } 
    catch (SAXException e) 
    {
      e.printStackTrace();
    } 
    catch (IOException e) 
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Like find, but a missing path throws NameException instead of returning null.
   */
  public
  synchronized
  Var
  get(String namePath)
  {
    Var v = findVar(makeIndexList(namePath), 0);
    if (v == null)
      throw new NameException(namePath + " not found");
    return v;
  }

  public
  synchronized
  VarValue
  getValue(String namePath)
  {
    return get(namePath).value;
  }

  public
  synchronized
  VarValue
  getValue()
  {
    return value;
  }

  /**
   * Arrays and structs can both be read by position; for a struct the position order comes from
   * VarValueStruct.getVar(int). Scalars and untyped Vars throw ValueException.
   */
  public
  synchronized
  Var
  get(int arrayIndex)
  {
    if (isArray())
      return ((VarValueArray) value).getVar(arrayIndex);
    else if (isStruct())
    {
      return ((VarValueStruct) value).getVar(arrayIndex);
    }
    else
      throw new ValueException(name + " is not an array or struct");
  }
  
  public
  synchronized
  VarValue
  getValue(int arrayIndex)
  {
    return get(arrayIndex).value;
  }
  
  /**
   * Returns the Var at the path, creating missing structs, arrays and members along the way.
   */
  public
  Var
  getCreate(List<Object> indexList)
  {
    return getVarCreate(indexList, 0);
  }
    
  public
  Var
  getCreate(String namePath)
  {
    return getVarCreate(makeIndexList(namePath), 0);
  }
    
  /**
   * Never creates anything; it returns null when any step is missing, which makes it suitable for
   * optional lookups.
   */
  public
  Var
  find(List<Object> indexList)
  {
    return findVar(indexList, 0);
  }
 
  public
  Var
  find(String namePath)
  {
    return findVar(makeIndexList(namePath), 0);
  }
 
  public
  void
  remove(String namePath)
  {
    remove(makeIndexList(namePath));
  }
  
  public
  void
  map(String sourcePath, String targetPath)
  {
    map(makeIndexList(sourcePath), makeIndexList(targetPath));
  }
  
  /**
   * The getAs... helpers return the caller's default only when the path does not exist. An
   * existing but untyped Var yields the accessor's own default, such as false, 0 or "".
   */
  public
  boolean
  getAsBoolean(String namePath, boolean defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asBoolean();
  }

  public
  char
  getAsChar(String namePath, char defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asChar();
  }

  public
  int
  getAsInt(String namePath, int defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asInt();
  }

  public
  long
  getAsLong(String namePath, long defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asLong();
  }

  public
  float
  getAsFloat(String namePath, float defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asFloat();
  }

  public
  double
  getAsDouble(String namePath, double defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asDouble();
  }

  public
  Complex
  getAsComplex(String namePath, Complex defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asComplex();
  }

  public
  Vector
  getAsVector(String namePath, Vector defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asVector();
  }

  public
  Matrix
  getAsMatrix(String namePath, Matrix defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asMatrix();
  }

  public
  String
  getAsString(String namePath, String defaultValue)
  {
    Var v = find(namePath);
    return v == null ? defaultValue : v.asString();
  }
  
  /**
   * Unlike the other helpers, an existing but empty Var also yields the caller's default instead
   * of a null colour.
   */
  public
  Color
  getAsColor(String namePath, Color defaultValue)
  {
    Var v = find(namePath);
    return v == null || v.isEmpty() ? defaultValue : v.asColor();
  }
  
  /**
   * Containers print their children recursively inside braces, scalars print "=value", and an
   * untyped Var prints "(Empty value)". For example, a struct with x=5 and a sub-struct s holding
   * a=1 gives "{x=5, s{a=1}}". A separator is added only when sb holds more than the opening
   * brace.
   */
  @Override
  public
  String
  toString()
  {
    StringBuilder sb = new StringBuilder();
    if (value == null)
      sb.append("(Empty value)");
    else if (isStruct() || isArray())
    {
      sb.append("{");
      for (Var v : getVars())
      {
        if (sb.length() > 1)
          sb.append(", ");
        sb.append(v.getName());
        sb.append(v.toString());
      }      
      sb.append("}");
    }
    else
    {
      sb.append('=');
      sb.append(value.toString());
    }
    return sb.toString();
  }
  
  /**
   * Chooses the type in which two operands should be combined, checking in order. Both long gives
   * Long. Complex on either side gives Complex if both convert. A vector or matrix with a
   * convertible partner gives Vector or Matrix. Then Double, Long and Complex are tried by
   * convertibility, followed by a vector with a double, bytes on either side, and finally String.
   * For example, a long and a double give Double.
   */
  public
  Class<?>
  commonType(Var v)
  {
    if (isLong() && v.isLong())
      return Long.class;
    if ((isComplex() || v.isComplex()) && canComplex() && v.canComplex())
      return Complex.class;
    if ((isVector() && v.canVector()) || (canVector() && v.isVector()))
      return Vector.class;
    if ((isMatrix() && v.canMatrix()) || (canMatrix() && v.isMatrix()))
      return Matrix.class;
    if (canDouble() && v.canDouble())
      return Double.class;
    if (canLong() && v.canLong())
      return Long.class;
    if (canComplex() && v.canComplex())
      return Complex.class;
    if (isVector() && v.canDouble())
      return Vector.class;
    if (isBytes() || v.isBytes())
      return VarValueBytes.class;
    return String.class;
  }
  
  static
  synchronized
  void
  addUserType(String userType, String systemType, String params)
  {
    VarValue.addUserType(userType, systemType, params);
  }

 /**
  * Returns n spaces: a slice of a fixed blank string when n is small, otherwise that string
  * repeated and cut to length. For example, listXmlFormat at level 1 asks for 1*2+2 = 4.
  */
 private
 String
 spaces(int n)
 {
   String spc = "                                                                 ";
   if ( n < spc.length() )
     return spc.substring(0, n);
   StringBuilder sb = new StringBuilder(n+100);
   while ( sb.length() < n )
     sb.append(spc);
   return sb.toString().substring(0, n);
 }

  /**
   * Adds one line per element, indented by level*2+2 spaces. Structs and arrays get an opening and
   * closing tag with a class attribute around their children; leaves become self-closing tags.
   * Struct members are written in sorted key order. Array elements are named "A0", "A1" and so on,
   * because an XML element name cannot start with a digit.
   */
  protected
  synchronized
  void
  listXmlFormat(List<String> list, int level, String name, boolean includeDataType)
  {
    StringBuilder sb = new StringBuilder();
    if (isStruct())
    {
      String[] names = value.getNames().toArray(new String[0]);
      Arrays.sort(names);
      sb.append(spaces(level*2+2));
      sb.append("<");
      sb.append(name);
      sb.append(" class=\"struct\"");
      // When types are omitted, a template-built struct records "{!name}" as its type, so reading
      // it back reapplies the template.
      if ( ! includeDataType && null != predef )
      {
        sb.append(" type=\"{!");
        sb.append(predef);
        sb.append("}\"");
      }
      sb.append(">");
      list.add(sb.toString());
      for (String n : names)
        get(n).listXmlFormat(list, level+1, n, includeDataType);
      sb.setLength(0);
      sb.append(spaces(level*2+2));
      sb.append("</");
      sb.append(name);
      sb.append(">");
      list.add(sb.toString());
    }
    else if (isArray())
    {
      sb.append(spaces(level*2+2));
      sb.append("<");
      sb.append(name);
      sb.append(" class=\"array\"");
      if ( ! includeDataType && null != predef )
      {
        sb.append(" type=\"{!");
        sb.append(predef);
        sb.append("}\"");
      }
      sb.append(">");
      list.add(sb.toString());
      for (int index = 0; index < getSize(); ++index )
        get(index).listXmlFormat(list, level+1, "A" + Integer.toString(index), includeDataType);
      sb.setLength(0);
      sb.append(spaces(level*2+2));
      sb.append("</");
      sb.append(name);
      sb.append(">");
      list.add(sb.toString());
    }
    else
    {
      sb.append(spaces(level*2+2));
      sb.append("<");
      sb.append(name);
      // With data types, the full getParams text such as "{double}" goes into the type attribute;
      // otherwise only a template marker is written, if there is one.
      if ( includeDataType )
      {
        sb.append(" type=\"");
        sb.append(getParams());
        sb.append("\"");
      }
      else if (predef != null)
      {
        sb.append(" type=\"{!");
        sb.append(predef);
        sb.append("}\"");
      }
      // Strings go into a "string" attribute with escapes added; other values go into "data" as
      // their plain string form. An untyped leaf gets neither attribute.
      if (value instanceof VarValueString)
      {
        sb.append(" string=\"");
        sb.append(Support.addEscape(asString()));
        sb.append("\"");
      }
      else if (value != null)
      {
        sb.append(" data=\"");
        sb.append(asString());
        sb.append("\"");
      }
      sb.append(" />");
      list.add(sb.toString());
    }
  }

  /**
   * Writes a struct as ini sections. The non-struct members of a struct, plus template markers of
   * child structs when types are omitted, go under a "[prefix]" header preceded by a blank line.
   * Each child struct then gets its own section named prefix.child. For example, x=1 and s.y=2
   * give "", "[]", "x=1", "", "[s]", "y=2", which addValuesIni reads back.
   */
  protected
  synchronized
  void
  listIniFormat(List<String> list, String prefix, boolean includeDataType)
  {
    StringBuilder sb = new StringBuilder();
    if (isStruct())
    {
      String[] names = value.getNames().toArray(new String[0]);
      Arrays.sort(names);
      boolean first = true;
      for (String name : names)
      {
        Var v = get(name);
        if (! v.isStruct())
        {
          // The header is written lazily, so a struct whose members are all sub-structs produces
          // no empty section.
          if (first)
          {
            list.add("");
            list.add("[" + prefix + "]");
            first = false;
          }
          v.listFormat(list, name, includeDataType);
        }
        else if ( ! includeDataType && null != v.predef )
        {
          if (first)
          {
            list.add("");
            list.add("[" + prefix + "]");
            first = false;
          }
          list.add(name+"={!"+v.predef+"}");
        }
      }
      if (prefix.length() > 0)
      {
        sb.append(prefix);
        sb.append('.');
      }
      int n = sb.length();
      for (String name : names)
      {
        Var v = get(name);
        if (v.isStruct())
        {
          sb.setLength(n);
          sb.append(name);
          v.listIniFormat(list, sb.toString(), includeDataType);
        }
      }
    }
    else
      listFormat(list, prefix, includeDataType);
  }
  
  /**
   * Flattens the tree to one "path=value" line per leaf. Struct keys are joined with '.' in sorted
   * order and array elements use "[i]". For example, a struct holding a = array [5, 6] gives
   * "a[0]=5" and "a[1]=6". A template-built struct also gets a "path={!name}" line when types are
   * omitted.
   */
  protected
  synchronized
  void
  listFormat(List<String> list, String prefix, boolean includeDataType)
  {
    StringBuilder sb = new StringBuilder();
    if (isStruct())
    {
      String[] names = value.getNames().toArray(new String[0]);
      Arrays.sort(names);
      if ( ! includeDataType && null != predef )
      {
        list.add(prefix+"={!"+predef+"}");
      }
      if (prefix.length() > 0)
      {
        sb.append(prefix);
        sb.append('.');
      }
      // n marks the shared prefix length, so each member overwrites only its own name in the
      // builder.
      int n = sb.length();
      for (String name : names)
      {
        sb.setLength(n);
        sb.append(name);
        get(name).listFormat(list, sb.toString(), includeDataType);
      }
    }
    else if (isArray())
    {
      if (prefix.length() > 0)
        sb.append(prefix);
      sb.append('[');
      int n = sb.length();
      for (int i = 0; i < getSize(); ++i)
      {
        sb.setLength(n);
        sb.append(i);
        sb.append(']');
        get(i).listFormat(list, sb.toString(), includeDataType);
      }
    }
    else
    {
      // An untyped leaf is written as "path{Empty value}" with no '='. With an empty prefix, the
      // Var's own name is used as the path.
      if (value == null)
      {
        if (prefix.length() == 0)
          sb.append(name);
        else
          sb.append(prefix);
        sb.append("{Empty value}");
        list.add(sb.toString());
      }
      else
      {
        if (prefix.length() == 0)
          sb.append(name);
        else
          sb.append(prefix);
        sb.append('=');
        // With types, getParams writes the "{type...}" prefix and string text is escaped but not
        // quoted. Without types, strings are quoted so setAuto reads them back as strings rather
        // than numbers; for example, the string 12 is written as x="12".
        if ( includeDataType )
          sb.append(getParams());
        else if ( predef != null )
        {
          sb.append("{!");
          sb.append(predef);
          sb.append("}");
        }
        if (value instanceof VarValueString)
        {
          if ( ! includeDataType )
            sb.append('"');
          sb.append(Support.addEscape(asString()));
          if ( ! includeDataType )
            sb.append('"');
        }
        else
          sb.append(asString());
        list.add(sb.toString());
      }
    }
  }
  
  /**
   * Convenience wrappers that collect lines into a new list, starting with the given prefix or
   * none.
   */
  public
  List<String>
  listIniFormat(String prefix, boolean includeDataType)
  {
    List<String> list = new ArrayList<String>(100);
    listIniFormat(list, prefix, includeDataType);
    return list;
  }

  public
  List<String>
  listIniFormat(boolean includeDataType)
  {
    List<String> list = new ArrayList<String>(100);
    listIniFormat(list, "", includeDataType);
    return list;
  }

  /**
   * Wraps the tree in an XML declaration and an outer "var" element carrying id, with this Var
   * written as "root", the layout XmlHandler expects. The charset defaults to ISO8859-1 and only
   * appears in the declaration.
   */
  public
  List<String>
  listXmlFormat(boolean includeDataType, String id, String charset)
  {
    if (charset == null || charset.length() == 0)
      charset = "ISO8859-1";
    List<String> list = new ArrayList<String>(100);
    list.add("<?xml version=\"1.0\" encoding=\"" + charset + "\" standalone=\"yes\" ?>");
    list.add("<var id=\"" + id + "\">");
    listXmlFormat(list, 0, "root", includeDataType);
    list.add("</var>");
    return list;
  }

  public
  List<String>
  listFormat(String prefix, boolean includeDataType)
  {
    List<String> list = new ArrayList<String>(100);
    listFormat(list, prefix, includeDataType);
    return list;
  }

  public
  List<String>
  listFormat(boolean includeDataType)
  {
    List<String> list = new ArrayList<String>(100);
    listFormat(list, "", includeDataType);
    return list;
  }

  /**
   * Registers a template in the shared static registry, so every Var can apply it with "{!name}"
   * in setAuto.
   */
  public static
  void
  addPredefined(String name, List<String> predef)
  {
    predefined.add(name, predef);
  }

  public static
  void
  addPredefined(String name, String predef)
  {
    predefined.add(name, predef);
  }
  
  /**
   * Builds an unnamed array with one double element per vector entry, in order. Because the new
   * Var is untyped, set(VarValue) adopts the empty array object directly.
   */
  public static
  Var
  createArray(Vector v)
  {
    Var var = new Var();
    var.set(new VarValueArray());
    for (double d : v.getVec())
      var.addVar(Var.createValue(d));
    return var;
  }
  
  /**
   * Returns an unnamed Var holding a new empty array.
   */
  public static
  Var
  createArray()
  {
    Var var = new Var();
    var.set(new VarValueArray());
    return var;
  }
  
  public static
  Var
  createArray(String name)
  {
    Var var = new Var(name);
    var.set(new VarValueArray());
    return var;
  }
  
  /**
   * Returns an unnamed Var holding a new empty struct, adopted directly because the Var starts
   * untyped.
   */
  public static
  Var
  createStruct()
  {
    Var var = new Var();
    var.set(new VarValueStruct());
    return var;
  }

  /**
   * Manual check: registers two templates, loads an XML file into a fresh Var, and prints the tree
   * back as XML lines.
   */
  public static 
  void 
  main2(String[] args)
  {
    Var v = new Var("root");
    Var.addPredefined("person", "navn={string}\r" +
                                "alder={int|0,150}\r" +
                                "køn={enum|ukendt,kvinde,mand}ukendt");
    Var.addPredefined("kort", "={enum|hjerter=3,klør=17,spar=-9,ruder=999}");
    try
    {
      v.addValuesXml(new File("e:/test.xml"), "test");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    for (String str : v.listXmlFormat(false, "test", null))
    {
      System.out.print(str);
      System.out.print('\n');
    }
  }
  
  /**
   * Manual check that builds a tree through getCreate, template prefixes, typed prefixes and map,
   * then prints it as XML lines.
   */
  public static 
  void 
  main1(String[] args)
  {
    Var.addPredefined("person", "navn={string}\r" +
                                "alder={int|0,150}\r" +
                                "køn={enum|ukendt,kvinde,mand}ukendt");
    Var.addPredefined("kort", "={enum|hjerter=3,klør=17,spar=-9,ruder=999}");
    Var v = new Var("root");
    v.getCreate("karl").setAuto("{!person}");
    v.getCreate("jens").setAuto("{!person}");
    v.getCreate("larsen.test[0]").setAuto("{!person}");
    v.getCreate("larsen.test[4].dk");
    v.getCreate("larsen.test[0].uk");
    v.getCreate("larsen.test[3].se");
    v.getCreate("larsen.navn");
    v.getCreate("nielsen.navn");
    v.getCreate("nielsen.kort").setAuto("{!kort}spar");
    v.getCreate("nielsen").setAuto("{!person}");
    v.getCreate("larsen").setAuto("{!person}");
    v.getCreate("mette").setAuto("{!person}");
    v.getCreate("mette.navn");
    v.getCreate("mette.male").setAuto("{boolean}false");
    v.getCreate("mette.alder").setAuto("34");
    v.getCreate("larsen.penge").setAuto("{double}17");
    v.getCreate("larsen.adresse").setAuto("Eksempelvej 1\r\nTestby");
    // After map, both paths hold the same Var, so the name set through the mapped path on the next
    // line also changes the source entry.
    v.map("mette", "larsen.kone");
    v.get("larsen.kone.navn").set("Mette");
    v.getCreate("born").setAuto("{dateTime}21/11-1959");
    v.getCreate("farve").setAuto("{color}blue");
    for (String str : v.listXmlFormat(false, "test", null))
    {
      System.out.print(str);
      System.out.print('\n');
    }
    System.out.print("Program terminated normally");
  }
}
