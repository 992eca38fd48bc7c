/*
 * Registers the script language's general built-in functions into the shared table returned by
 * Functions.gf(): type tests and conversions, array, vector and matrix builders, variable and
 * function management, nested script execution, byte-level decoding, alarms and date/time helpers.
 * Each entry is an anonymous Functions.Func. Its execute method receives the calling Script and
 * its argument Vars, and returns a Var, or null when there is no result. Most entries first check
 * the argument count with invalidNumberOfParams, passing a usage hint. Nothing is available to
 * scripts until add() runs, and functions defined later with addFuncGlobal go into the same table.
 * ByteMask and stringCanDouble are shared helpers for the binary and parsing functions.
 */
package dk.talrozo.script;

import dk.talrozo.util.AudibleAlarm;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.FileUtil;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.StringUtil;
import dk.talrozo.util.SystemUtil;
import dk.talrozo.util.Vector;
import dk.talrozo.vars.Var;
import dk.talrozo.vars.VarValue;
import dk.talrozo.vars.VarValueArray;
import dk.talrozo.vars.VarValueComplex;
import dk.talrozo.vars.VarValueDateTime;
import dk.talrozo.vars.VarValueMatrix;
import dk.talrozo.vars.VarValueVector;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FunctionsSystem {
	/**
	 * Tests whether Double.valueOf accepts the text, so a caller can fall back to a default
	 * instead of letting the parse throw. Any exception gives false, including the
	 * NumberFormatException for text such as "abc".
	 */
	private static boolean stringCanDouble(String s) {
		try {
			Double.valueOf(s);
		} catch(Exception e) {
			return false;
		}
		
		return true;
	}	

	// Mask for the lowest n bytes of a long, indexed by byte count
	static long[] ByteMask = new long[]{0, 0xff								
										, 0xffff, 0xffffff, 0xffffffffl
										, 0xffffffffffl, 0xffffffffffffl
										, 0xffffffffffffffl, 0xffffffffffffffffl};	
 	
	/**
	 * Adds every built-in below to the table from Functions.gf(). Each call of this method
	 * registers a fresh set of instances.
	 */
	public static void add() {
		// Reports the type of each argument, joined by commas with no spaces. An argument whose
		// Var holds no value reports "Empty" instead of a type name.
		Functions.gf().add(new Functions.Func("type") {			
			@Override
			public Var execute(Script script, List<Var> params) {
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < params.size(); i++) {
					if (sb.length() > 0)
						sb.append(",");
					VarValue vv = params.get(i).getValue();
					sb.append( (vv == null)?"Empty":vv.typeName() );
				}
				return Var.createValue(sb.toString());
			}
		});
		
		// Returns 1 if any argument is NaN, else 0. Vectors, matrices and complex values use their
		// own isNaN test, and every other value is converted with asDouble. The loop does not stop
		// at the first hit, so every argument is still converted.
		Functions.gf().add(new Functions.Func("isNan") {
			@Override
			public Var execute(Script script, List<Var> params) {
				boolean nan = false;
				for(int i = 0; i < params.size(); i++) {
					VarValue vv = params.get(i).getValue();
					if (vv.isVector() && ((VarValueVector)vv).isNaN()) {
						nan = true;
					} else if (vv.isMatrix() && ((VarValueMatrix)vv).isNaN()) {
						nan = true;
					} else if (vv.isComplex() && ((VarValueComplex)vv).isNaN()) {
						nan = true;
					} else {
						if (Double.isNaN( vv.asDouble() ))
							nan = true;
					}
				}
				return Var.createValue( nan?1:0 );
			}
		});

		// Produces a special double from the sign of its argument. 3 gives positive infinity and
		// -3 gives negative infinity. Both 0 and NaN fall through to NaN, because neither
		// comparison is true for them.
		Functions.gf().add(new Functions.Func("invalidValue") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1)
					invalidNumberOfParams(script, "invalidValueType(-1,0,1)");

				double a = params.get(0).asDouble();
				if (a > 0) return Var.createValue( Double.POSITIVE_INFINITY );
				else if (a < 0) return Var.createValue( Double.NEGATIVE_INFINITY );
				else return Var.createValue( Double.NaN );
			}
		});
		
		// Mirror of isNan for infinities. Returns 1 if any argument, or the own test of any
		// vector, matrix or complex value, reports infinite, else 0.
		Functions.gf().add(new Functions.Func("isInfinite") {
			@Override
			public Var execute(Script script, List<Var> params) {
				boolean infinite = false;
				for(int i = 0; i < params.size(); i++) {
					VarValue vv = params.get(i).getValue();
					if (vv.isVector() && ((VarValueVector)vv).isInfinite()) {
						infinite = true;
					} else if (vv.isMatrix() && ((VarValueMatrix)vv).isInfinite()) {
						infinite = true;
					} else if (vv.isComplex() && ((VarValueComplex)vv).isInfinite()) {
						infinite = true;
					} else {
						if (Double.isInfinite( vv.asDouble() ))
							infinite = true;
					}
				}
				return Var.createValue( infinite?1:0 );
			}
		});
	
		// Stores the fault value in the script's noFault field. With no argument it stores a fresh
		// 0, and with one argument it stores that argument's Var itself. The function's own result
		// is always 0.
		Functions.gf().add(new Functions.Func("noFault") {
			@Override
			public Var execute(Script script, List<Var> params) {
				switch (params.size()) {
				case 0: script.noFault = Var.createValue( 0 ); break;
				case 1: script.noFault = params.get(0); break;
				default: invalidNumberOfParams(script, "{faultValue}"); break;
				}
	
				return Var.createValue( 0 );
			}
		});		
		
		// Takes a variable name, not a value. The first argument is read as a string and resolved
		// with script.findVar. The found Var gets its read-only flag set, true by default or the
		// second argument as a boolean, and is returned.
		Functions.gf().add(new Functions.Func("const") {
			@Override
			public Var execute(Script script, List<Var> params) {
				boolean ro = true;
				switch(params.size()) {
				case 1: break;
				case 2: ro = params.get(1).asBoolean(); break;
				default: invalidNumberOfParams(script, "value{,ro}"); break;
				}
				String name = params.get(0).asString();
				Var v = script.findVar(name);
				v.setReadOnly(ro);
				return v;
			}
		});
		
		// Clears each argument Var in place, so a variable passed in is emptied for the caller as
		// well. Returns no value.
		Functions.gf().add(new Functions.Func("clear") {
			@Override
			public Var execute(Script script, List<Var> params) {
				for(int i = 0; i < params.size(); i++) 
					params.get(i).clear();
				return null;
			}
		});
		
		// With an array as the first argument, only its elements are scanned and any later
		// arguments are ignored; otherwise all arguments are compared. compareTo must be strictly
		// below zero to replace the current best, so among equal maxima the first one wins. The
		// Var returned is the element or argument itself, not a copy.
		Functions.gf().add(new Functions.Func("max") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() == 0) invalidNumberOfParams(script, "number,...");

				Var result;
				if (params.get(0).isArray()) {
					VarValueArray v = (VarValueArray)params.get(0).getValue();
					result = v.getVar(0);
					for(int i = 1; i < v.getSize(); i++) 
						if (result.compareTo(v.getVar(i)) < 0)
							result = v.getVar(i);
					return result;
				} else {				
					result = params.get(0);
					for(int i = 1; i < params.size(); i++) 
						if (result.compareTo(params.get(i)) < 0)
							result = params.get(i);
					return result;
				}
			}
		});
		
		// Same scan as max with the comparison reversed. On ties the earliest minimum is kept.
		Functions.gf().add(new Functions.Func("min") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() == 0) invalidNumberOfParams(script, "number,...");

				Var result;
				if (params.get(0).isArray()) {
					VarValueArray v = (VarValueArray)params.get(0).getValue();
					result = v.getVar(0);
					for(int i = 1; i < v.getSize(); i++) 
						if (result.compareTo(v.getVar(i)) > 0)
							result = v.getVar(i);
					return result;
				} else {				
					result = params.get(0);
					for(int i = 1; i < params.size(); i++) 
						if (result.compareTo(params.get(i)) > 0)
							result = params.get(i);
					return result;
				}
			}
		});

		// Returns false as soon as one name cannot be found through script.findVar, and true only
		// if every name resolves. The VarValue passed to this FuncVarValue variant is not used.
		Functions.gf().add(new Functions.FuncVarValue("varExists") {
			@Override
			public Var execute(VarValue value, Script script, List<Var> params) {
				if (params.size() == 0) invalidNumberOfParams(script, "varname{,varname{,...}}");

				String name;
				for(Var v: params) {
					name = v.asString();
					if (script.findVar(name) == null) return Var.createValue( false );
				}
				
				return Var.createValue( true );
			}
		});
 		
		// Unlike varExists, looks names up only in the global store Var.gl. With no arguments the
		// loop never runs, so the result is true.
		Functions.gf().add(new Functions.Func("varExist") {
			@Override
			public Var execute(Script script, List<Var> params) {
				String name;
				for(Var v: params) {
					name = v.asString();
					if (Var.gl.find(name) == null) return Var.createValue( false );
				}
				
				return Var.createValue( true );
			}
		});
 		
		// A single array argument is returned as the same Var, not a copy. The array test comes
		// before canVector, so an array is never converted to a vector. Any other single
		// vector-convertible value becomes an array of its elements, and all remaining cases add
		// each argument as one element.
		Functions.gf().add(new Functions.Func("array") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() == 1 && params.get(0).isArray()) 
					return params.get(0);

				if (params.size() == 1 && params.get(0).canVector()) 
					return Var.createArray( params.get(0).asVector() );

				Var var = Var.createArray();
				for(Var v: params) {
					var.addVar(v);
				}
				return var;
			}
		});
		
		// Flattens one level. Elements of array arguments are cloned one by one into the result,
		// and scalars are cloned too. Struct arguments are added as the same Var, so later changes
		// through the result show up in the original struct.
		Functions.gf().add(new Functions.Func("arrayCombine") {
			@Override
			public Var execute(Script script, List<Var> params) {
				Var var = Var.createArray();
				for(Var v: params) {
					if (v.isArray()) {
						for(int i = 0; i < v.getSize(); i++) 
							var.addVar(v.get(i).clone() );
					} else if (v.isStruct()) {
						var.addVar(v);
					} else {
						var.addVar(v.clone() );
					}					
				}

				return var;
			}
		});
		
		Functions.gf().add(new Functions.Func("clone") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "value");
				return params.get(0).clone();
			}
		});

		// Numeric arguments are converted directly. Text is trimmed and a decimal comma is
		// replaced by a point, so " 1,5 " yields 1.5. The default in the second argument is used
		// only when the text is blank or fails stringCanDouble. With one argument, bad text makes
		// Double.valueOf throw NumberFormatException.
		Functions.gf().add(new Functions.Func("double") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1 && params.size() != 2) invalidNumberOfParams(script, "number{,defaultValue}");
				if (params.get(0).canDouble()) 
					return Var.createValue( params.get(0).asDouble() );
				else {
					String v = params.get(0).asString().trim().replace(',', '.');
					if (params.size() == 2 && ( v.trim().length() == 0 || !stringCanDouble(v) )) {
						return Var.createValue(params.get(1).asDouble() );
					}
					return Var.createValue(Double.valueOf( v ).doubleValue() );
				}
			}
		});
		
		// Converts the argument's string form with StringUtil.parseDoubleEE after the same trim
		// and comma-to-point step as double. Numeric arguments therefore also go through their
		// text.
		Functions.gf().add(new Functions.Func("doubleSI") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1 && params.size() != 2) invalidNumberOfParams(script, "number");
				String v = params.get(0).asString().trim().replace(',', '.');
				return Var.createValue(StringUtil.parseDoubleEE(v));
			}
		});
		
		// Both "int" and "long" return asLong, so "int" yields a long-valued Var and no 32-bit cut
		// happens here.
		Functions.gf().add(new Functions.Func("int") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "number");
				return Var.createValue( params.get(0).asLong());
			}
		});
		
		Functions.gf().add(new Functions.Func("long") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "number");
				return Var.createValue( params.get(0).asLong());
			}
		});
		
		// With several arguments, each int or long contributes only its low byte, so 0x1234 adds
		// 0x34. Other values append their full asBytes form. A single argument always goes through
		// asBytes, even an integer, so it is not cut to one byte.
		Functions.gf().add(new Functions.Func("bytes") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() == 0) {
					invalidNumberOfParams(script, "number");
					return null;
				}
				if (params.size() > 1) {
					ByteBuffer bb = new ByteBuffer();
					for(int i = 0; i < params.size(); i++) {
						Var v = params.get(i);
						if (v.isLong() || v.isInt()) {
							bb.append((byte)v.asLong());
						} else {
							bb.append(v.asBytes());
						}
					}
					return Var.createValue(bb.getAsArray() );
					
				} else {
					Var v = params.get(0);
					return Var.createValue(v.asBytes() );
				}
			}
		});

		// Encodes the float's IEEE 754 bits least significant byte first, and swap reverses the
		// order. For 1.0 the bits 0x3F800000 give 00 00 80 3F, or 3F 80 00 00 with swap. Only the
		// low byte is kept after each shift, so the sign bits copied in by the arithmetic shift
		// never reach the output.
		Functions.gf().add(new Functions.Func("floatBytes") {
			@Override
			public Var execute(Script script, List<Var> params) {
				byte[] b = null;
				float v = 0;
				boolean swap = false;
				switch(params.size()) {
				case 1: v = params.get(0).asFloat(); break; 
				case 2: v = params.get(0).asFloat(); swap = params.get(1).asBoolean(); break; 
				default: invalidNumberOfParams(script, "number"); break; 
				}
				
				int j = Float.floatToIntBits(v);
				b = new byte[4];
				for(int i = 0; i < 4; i++) {
					b[swap?(3 - i):(i)] = (byte)j;
					j >>= 8;
				}
				return Var.createValue(b);
			}
		});		
		
		// Same scheme as floatBytes, using the 64-bit pattern of a double over 8 bytes. For 1.0
		// (0x3FF0000000000000) the bytes end with F0 3F unswapped and start with 3F F0 when
		// swapped.
		Functions.gf().add(new Functions.Func("doubleBytes") {
			@Override
			public Var execute(Script script, List<Var> params) {
				byte[] b = null;
				double v = 0;
				boolean swap = false;
				switch(params.size()) {
				case 1: v = params.get(0).asDouble(); break; 
				case 2: v = params.get(0).asDouble(); swap = params.get(1).asBoolean(); break; 
				default: invalidNumberOfParams(script, "number"); break; 
				}
				
				long j = Double.doubleToLongBits(v);
				b = new byte[8];
				for(int i = 0; i < 8; i++) {
					b[swap?(7 - i):(i)] = (byte)j;
					j >>= 8;
				}
				return Var.createValue(b);
			}
		});

		Functions.gf().add(new Functions.Func("complex") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "number");
				return Var.createValue( params.get(0).asComplex() );
			}
		});
		
		// One argument is converted as a whole with asVector. Two or more are each reduced to a
		// double and become the elements in argument order.
		Functions.gf().add(new Functions.Func("vector") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() == 0) invalidNumberOfParams(script, "number{,number{,number...}}");
				if (params.size() == 1) 
					return Var.createValue( params.get(0).asVector() );
				
				List<Double> list = new ArrayList<Double>();
				for(int i = 0; i < params.size(); i++) 
					list.add(Double.valueOf(params.get(i).asDouble()));

				return Var.createValue(new Vector(list));
			}
		});

		// One argument is converted as a whole with asMatrix. Two or more are each converted with
		// asVector, and the list is handed to the Matrix constructor in argument order.
		Functions.gf().add(new Functions.Func("matrix") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() == 0) invalidNumberOfParams(script, "value/vector{,vector{,vector...}}");
				if (params.size() == 1) 
					return Var.createValue( params.get(0).asMatrix() );

				List<Vector> list = new ArrayList<Vector>();
				for(int i = 0; i < params.size(); i++) 
					list.add(params.get(i).asVector());

				return Var.createValue(new Matrix(list) );
			}
		});
					
		// Tests the stored type only, so a string such as "12" is not a number here. Complex
		// values do count as numbers.
		Functions.gf().add(new Functions.Func("isNumber") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "value");
				Var vv = params.get(0);
				boolean v = vv.isDouble() || vv.isFloat() || vv.isInt() || vv.isLong() || vv.isComplex(); 
				return Var.createValue( v );
			}
		});
		
		Functions.gf().add(new Functions.Func("isString") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "value");
				boolean v = params.get(0).isString(); 
				return Var.createValue( v );
			}
		});
		
		// Rounds toward negative infinity, so -2.5 gives -3 and 2.5 gives 2.
		Functions.gf().add(new Functions.Func("floor") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "number");
				Double v = Math.floor(params.get(0).asDouble());
				return Var.createValue( v.doubleValue() );
			}
		});
				
		Functions.gf().add(new Functions.Func("string") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "value");
				return Var.createValue( params.get(0).asString() );
			}
		});
		
		// Counts the elements of arrays and vectors, the characters of strings and the bytes of
		// byte values. Any other type yields 0.
		Functions.gf().add(new Functions.Func("size") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "array/struct/string/vector");
				
				Var v = params.get(0);
				long n = 0;

				if (v.isArray()) n =  v.getSize(); 
				else if (v.isString()) n =  v.asString().length();
				else if (v.isBytes()) n =  v.asBytes().length;
				else if (v.isVector()) n =  v.getSize();

				return Var.createValue( n );
			}
		});
		
		// Prints all arguments to standard output back to back with no separator, then one line
		// break. Null entries are skipped.
		Functions.gf().add(new Functions.Func("printConsole") {
			@Override
			public Var execute(Script script, List<Var> params) {
				for(Var v: params)
					if (v != null)
						System.out.print(v.asString());
				System.out.println();
				return null;
			}
		});
		

		// Runs a script file in a child Script built from the current one. Arguments after the
		// file name go, starting at index 0, into an array named "params" that is passed to
		// execute. A read failure becomes a FileErrorException raised on the calling script. The
		// child's getResult is returned.
		Functions.gf().add(new Functions.Func("executeFile") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() < 1) invalidNumberOfParams(script, "filename{,param1{,param2{,...}}}");
				
				Script localScript = new Script(script);
				try {
					Var p = Var.createArray("params");
					for(int i = 1; i < params.size(); i++) p.addVar(i - 1, params.get(i));
					
					localScript.execute(FileUtil.readFileAsString(new File(params.get(0).asString())), p);
				} catch (IOException e) {
					throw new ProgramExceptions.FileErrorException(script, "Could not read file", e);
				}
				
				return localScript.getResult();
			}
		});
		
		// Same steps as executeFile, but the file text is run with executeEmbedded.
		Functions.gf().add(new Functions.Func("executeEmbeddedFile") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() < 1) invalidNumberOfParams(script, "filename{,param1{,param2{,...}}}");
				
				Script localScript = new Script(script);
				try {
					Var p = Var.createArray("params");
					for(int i = 1; i < params.size(); i++) p.addVar(i - 1, params.get(i));
					
					localScript.executeEmbedded(FileUtil.readFileAsString(new File(params.get(0).asString())), p);
				} catch (IOException e) {
					throw new ProgramExceptions.FileErrorException(script, "Could not read file", e);
				}
				
				return localScript.getResult();
			}
		});

		// Passes program, working path and timeout to SystemUtil.execute and returns the string it
		// gives back.
		Functions.gf().add(new Functions.Func("executeDos") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 3) invalidNumberOfParams(script, "program,path,timeout");
				String s = SystemUtil.execute(params.get(0).asString(), 
												params.get(1).asString(),
												params.get(2).asInt());
				return Var.createValue(s);
			}
		});
		
		// Like executeFile, except that the first argument is the program text itself, so no file
		// is read and no IOException can occur.
		Functions.gf().add(new Functions.Func("executeString") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() < 1) invalidNumberOfParams(script, "program{,param1{,param2{,...}}}");
				
				Script localScript = new Script(script);
				Var p = Var.createArray("params");
				for(int i = 1; i < params.size(); i++) p.addVar(i - 1, params.get(i));
				
				localScript.execute(params.get(0).asString(), p);
				return localScript.getResult();
			}
		});
		
		// Embedded counterpart of executeString, running the text with executeEmbedded on the
		// child script.
		Functions.gf().add(new Functions.Func("executeEmbeddedString") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() < 1) invalidNumberOfParams(script, "program{,param1{,param2{,...}}}");
				
				Script localScript = new Script(script);
				Var p = Var.createArray("params");
				for(int i = 1; i < params.size(); i++) p.addVar(i - 1, params.get(i));
				
				localScript.executeEmbedded(params.get(0).asString(), p);
				return localScript.getResult();
			}
		});
		
		// Defines a script function from a name and source text in the calling script's local
		// variables, so it is reachable only through that scope. addFuncGlobal puts it in the
		// shared table instead.
		Functions.gf().add(new Functions.Func("addFunc") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 2) invalidNumberOfParams(script, "name,script");
				script.getLocalVars().addFunc(new Functions.FuncScript(params.get(0).asString(), params.get(1).asString()));
				return null;
			}
		});
		
		// Registers the new function in the same shared table from Functions.gf() that holds the
		// built-ins.
		Functions.gf().add(new Functions.Func("addFuncGlobal") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 2) invalidNumberOfParams(script, "name,script");
				Functions.gf().add(new Functions.FuncScript(params.get(0).asString(), params.get(1).asString()));
				return null;
			}
		});

		// Embedded counterpart of addFunc, built as FuncScriptEmbedded and added to the local
		// scope.
		Functions.gf().add(new Functions.Func("addFuncEmbedded") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 2) invalidNumberOfParams(script, "name,script");
				script.getLocalVars().addFunc(new Functions.FuncScriptEmbedded(params.get(0).asString(), params.get(1).asString()));
				return null;
			}
		});
		
		// Embedded counterpart of addFuncGlobal, added to the shared table.
		Functions.gf().add(new Functions.Func("addFuncEmbeddedGlobal") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 2) invalidNumberOfParams(script, "name,script");
				Functions.gf().add(new Functions.FuncScriptEmbedded(params.get(0).asString(), params.get(1).asString()));
				return null;
			}
		});

		// Prints the listFormat(true) lines of each argument to standard output, one per line.
		Functions.gf().add(new Functions.Func("listVars") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() == 0) invalidNumberOfParams(script, "var1{,var2{,var3{,...}}}");
				for(int i = 0; i < params.size(); i++) {
					for(String line: params.get(i).listFormat(true))
						System.out.println(line);
				}
				return null;
			}
		});
		
		// Any exception raised while looking up the name is swallowed and a new empty Var is
		// returned, so a missing name does not stop the script.
		Functions.gf().add(new Functions.Func("getVar") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "\"varName\"");
				try {
					return script.getVar(params.get(0).asString());
				} catch(Exception e) {
					return new Var();
				}
			}
		});
		
		// Selects a scope by number and returns its listFormat lines sorted in natural order and
		// joined with newlines, with no trailing newline.
		Functions.gf().add(new Functions.Func("getVarList") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "local");
				int local = params.get(0).asInt();
				Var v = null;
				Script parent = null;
				// 0: global vars, 1: local vars, 2 and up: vars of a parent script
				switch(local) {
				case 0: v = Var.gl; break;
				case 1: v = script.getLocalVars(); break;
				}
				
				// Walks at most two levels up: 2 gives the parent's locals and 3 the
				// grandparent's. The extra step is an if, not a loop, so 4 or more also stop at
				// the grandparent. Negative numbers or a missing parent leave v null, and the
				// result is an empty string.
				if (local >= 2) {
					parent = script.getParent();
					local -= 2;
					if (parent != null && local > 0) {
						parent = parent.getParent();
						local--;
					}
					if (parent != null) {
						v = parent.getLocalVars();
					}
				}
				
				StringBuilder sb = new StringBuilder();
				if (v != null) {				
					List<String> list = v.listFormat(true);
					list.sort(null);
					for(String s: list) {
						if (sb.length() > 0) {
							sb.append('\n');
						}
						sb.append(s);
					}					
				}
				
				return Var.createValue(sb.toString());
			}
		});
		
		// Joins the names reported by the shared table's getFuncList with newlines.
		Functions.gf().add(new Functions.Func("getFuncList") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 0) invalidNumberOfParams(script, "No parameters");
									
				StringBuilder sb = new StringBuilder();
				for(String s: Functions.gf().getFuncList()) {
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(s);
				}					
				
				return Var.createValue(sb.toString());
			}
		});
		
		// Blocks the calling thread for the given milliseconds. An interrupt ends the wait early
		// and is ignored.
		Functions.gf().add(new Functions.Func("sleep") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) invalidNumberOfParams(script, "msec");
				try {
					Thread.sleep(params.get(0).asLong());
				} catch (InterruptedException e) { }
				return null;
			}
		});
		
		// Splits both the field names and the values on the delimiter. String.split treats the
		// delimiter as a regular expression, so characters such as "|" or "." need escaping.
		// Fields without a value get "": with ",", "a,b,c" and "1,2" the result is a="1", b="2",
		// c="". Extra values are dropped, and split removes trailing empty strings.
		Functions.gf().add(new Functions.Func("StructBuildList") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 3) invalidNumberOfParams(script, "delimeter,fieldNames,list");
				String deli = params.get(0).asString();
				String[] fieldNames = params.get(1).asString().split(deli);
				String[] list = params.get(2).asString().split(deli);
				
				Var v = Var.createStruct();
				for(int i = 0; i < fieldNames.length; i++) {
					String val = "";
					if (i < list.length) val = list[i];
					v.addVar(Var.createValue(fieldNames[i], val));
				}				
				
				return v;
			}
		});
		
		// Sorts the array in place by the named field and returns the same Var, so the caller's
		// array changes as well. The cast requires the first argument to hold an array value.
		Functions.gf().add(new Functions.Func("arraySort") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 2) invalidNumberOfParams(script, "array,fieldName");
				Var array = params.get(0);				
				((VarValueArray)array.getValue()).sort(params.get(1).asString());
				return array;
			}
		});
		
		// Passes a generator character, two frequencies and two durations to
		// AudibleAlarm.setDefaultSound. Only the settings change here; nothing plays.
		Functions.gf().add(new Functions.Func("alarmSound") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 5) invalidNumberOfParams(script, "generator,f1,f2,ms1,ms2");
				AudibleAlarm.setDefaultSound(params.get(0).asChar(), params.get(1).asInt(), params.get(2).asInt(), params.get(3).asInt(), params.get(4).asInt() );
				return null;
			}
		});
		
		// Starts playback through AudibleAlarm.play with volume, on time, off time and cycle
		// count.
		Functions.gf().add(new Functions.Func("alarmPlay") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 4) invalidNumberOfParams(script, "volume,onTime,offTime,cycles");
				AudibleAlarm.play(params.get(0).asInt(), params.get(1).asInt(), params.get(2).asInt(), params.get(3).asInt());
				return null;
			}
		});
		
		Functions.gf().add(new Functions.Func("alarmStopAll") {
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 0) invalidNumberOfParams(script, "");
				AudibleAlarm.stopAllSound();
				return null;
			}
		});
		
		// Uses System.nanoTime, whose origin is arbitrary. Only the difference between two calls
		// is meaningful, given in seconds as a double.
		Functions.gf().add(new Functions.Func("seconds") {
			@Override
			public Var execute(Script script, List<Var> params) {
				return Var.createValue(System.nanoTime() / 1e9);
			}
		});

		// Wraps the current date and time with a display pattern of hours, minutes and seconds.
		// The full Date is kept; only the format differs from dateTimestamp.
		Functions.gf().add(new Functions.Func("timestamp") {
			@Override
			public Var execute(Script script, List<Var> params) {
				return new Var(new VarValueDateTime(new Date(), "HH:mm:ss"));
			}
		});

		Functions.gf().add(new Functions.Func("dateTimestamp") {
			@Override
			public Var execute(Script script, List<Var> params) {
				return new Var(new VarValueDateTime(new Date(), "yyyyMMdd HH:mm:ss"));
			}
		});
		
		
		// Decodes an integer from count bytes starting at byte offset index. Text or byte input is
		// read little-endian, so bytes 12 34 with index 0 and count 2 give 0x3412. A numeric value
		// is shifted right by index bytes and masked with ByteMask, which requires count to lie in
		// 0..8.
		Functions.gf().add(new Functions.Func("binConv") {
			@Override
			public Var execute(Script script, List<Var> params) {
				long value = 0;
				int index = 0;
				int count = 0;
				boolean signed = false;
				String swap = null;
				
				switch(params.size()) {
				case 3: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					break;
				case 4: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					signed = params.get(3).asBoolean();
					break;
				case 5: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					signed = params.get(3).asBoolean();
					if (params.get(4).isString()) swap = params.get(4).asString();
					else if (params.get(4).asBoolean()) swap = "01234567".substring(0, count);
					break;
				default: invalidNumberOfParams(script, "value,index,count{,signed{,swap}}"); break;
				}
				
				if (params.get(0).isString() || params.get(0).isBytes()) {
					byte[] b = params.get(0).asBytes();					
					for(int i = 0; i < count; i++) {
						 value |=  (b[i + index] & 0xffl) << (8*i);
					}
				} else {
					value = params.get(0).asLong();
					value >>= index*8;
					value &= ByteMask[count];					
				}
				
				// Reorder bytes: each digit in swap gives the source byte position
				if (swap != null) {
					long v = 0;
					int j;
					for(int i = 0; i < count; i++) {
						// For digit d, output byte i takes byte count-1-d of the value, so the
						// digits count positions from the most significant byte. Swap "01" on
						// 0x3412 with count 2 works as follows: i=0 takes byte 1 (0x34), i=1 takes
						// byte 0 (0x12), giving 0x1234, the big-endian reading.
						j = count - (swap.charAt(i) - 0x30) - 1;
						v |= ((value >> (j*8))&0xff) << (i*8);
					}					
					value = v;
				}
					
				// Sign extension: when the top bit of the count-byte field is set, every higher
				// byte is filled with 0xff. So 0xFFFE with count 2 becomes -2.
				if (signed && (value & 1l << (8*count - 1)) != 0) {
					for(int i = count; i < 8; i++) 
						value |= 0xffl << (i*8);
				}
				
				return Var.createValue(value);
			}
		});

		// Uses the same byte extraction and swap rules as binConv, then reinterprets the bits.
		// Count 4 gives a float from the low 32 bits, count 8 gives a double, and any other count
		// returns 0. Bytes 00 00 80 3F at index 0 with count 4 read as 0x3F800000, which is 1.0.
		Functions.gf().add(new Functions.Func("binConvFloat") {
			@Override
			public Var execute(Script script, List<Var> params) {
				long value = 0;
				int index = 0;
				int count = 0;
				String swap = null;
				
				switch(params.size()) {
				case 3: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					break;
				case 4: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					if (params.get(3).isString()) swap = params.get(3).asString();
					else if (params.get(3).asBoolean()) swap = "01234567".substring(0, count);
					break;
				default: invalidNumberOfParams(script, "value,index,count (4 or 8){,swap}"); break;
				}
				
				if (params.get(0).isString() || params.get(0).isBytes()) {
					byte[] b = params.get(0).asBytes();					
					for(int i = 0; i < count; i++) {
						 value |=  (b[i + index] & 0xffl) << (8*i);
					}
				} else {
					value = params.get(0).asLong();
					value >>= index*8;
					value &= ByteMask[count];					
				}
				
				if (swap != null) {
					long v = 0;
					int j;
					for(int i = 0; i < count; i++) {
						j = count - (swap.charAt(i) - 0x30) - 1;
						v |= ((value >> (j*8))&0xff) << (i*8);
					}					
					value = v;
				}
					
				if (count == 4) {
					return Var.createValue(Float.intBitsToFloat((int)value));
				} else if (count == 8) {
					return Var.createValue(Double.longBitsToDouble(value));
				}
				
				return Var.createValue(0);
			}
		});
		
		// Decodes text from bytes. The defaults are index 0, no count limit, ISO-8859-1, no swap,
		// and termination -1, which turns off the terminator search.
		Functions.gf().add(new Functions.Func("binConvString") {
			@Override
			public Var execute(Script script, List<Var> params) {
				long value = 0;
				int index = 0;
				int count = Integer.MAX_VALUE;
				boolean swap = false;
				int termination = -1;
				String codepage = "";
				
				switch(params.size()) {
				case 1: 
					break;
				case 2: 
					index = params.get(1).asInt();
					break;
				case 3: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					break;
				case 4: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					codepage = params.get(3).asString();
					break;
				case 5: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					codepage = params.get(3).asString();
					swap = params.get(4).asBoolean();
					break;
				case 6: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					codepage = params.get(3).asString();
					swap = params.get(4).asBoolean();
					termination = params.get(5).asInt();
					break;
				default: invalidNumberOfParams(script, "value{,index{,count{,codepage{,swap{,termination}}}}}"); break;
				}
				
				if (codepage.isEmpty()) codepage = "ISO-8859-1";
				// A count of zero or less is also replaced by the no-limit value.
				if (count <= 0) count = Integer.MAX_VALUE;
								
				byte[] b;
				
				// A numeric value is first spread over 8 bytes, least significant first. So 0x4142
				// decodes as "BA" followed by six zero bytes, unless a terminator cuts them.
				if (!params.get(0).isString() && !params.get(0).isBytes()) {
					value = params.get(0).asLong();
					b = new byte[8];
					for(int i = 0; i < 8; i++) {
						b[i] = (byte)value;
						value >>= 8;
					}
				} else {
					b = params.get(0).asBytes();
				}
				
				// An index past the end is clamped to the length, so the slice comes out empty
				// instead of throwing.
				index = Math.min(index, b.length);
				b = Arrays.copyOfRange(b, index, (int)Math.min((long)index + count,  b.length));
				
				// The swap reverses the whole slice, not pairs of bytes.
				if (swap) {
					byte[] b1 = new byte[b.length];
					for(int i = 0; i < b.length; i++) 
						b1[i] = b[b.length - i - 1];						
					b = b1;					
				}
				
				// Only terminator values 0..255 are searched. The text is cut before the first
				// byte equal to the terminator, so 0 gives null-terminated text.
				if (termination >= 0 && termination <= 0xff) {
					for(int i = 0; i < b.length; i++) {
						if (b[i] == (byte)termination) {
							b = Arrays.copyOf(b, i);
							break;
						}
					}
				}
				
				// An unknown codepage name falls back to ISO-8859-1, which every Java platform
				// supports.
				try {
					return Var.createValue(new String(b, codepage));
				} catch (UnsupportedEncodingException e) {
					try {
						return Var.createValue(new String(b, "ISO-8859-1"));
					} catch (UnsupportedEncodingException e1) {
					}
				}
				
				return Var.createValue("");
			}
		});
		
		// Works on bits instead of bytes: the value is shifted right by index bits and count bits
		// are kept. 22 (binary 10110) with index 1 and count 3 gives binary 011, which is 3. With
		// signed set, a 3-bit field 110 has its top bit set, every higher bit is filled, and the
		// result is -2.
		Functions.gf().add(new Functions.Func("binConvBit") {
			@Override
			public Var execute(Script script, List<Var> params) {
				long value = 0;
				int index = 0;
				int count = 0;
				boolean signed = false;
				
				switch(params.size()) {
				case 3: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					break;
				case 4: 
					index = params.get(1).asInt();
					count = params.get(2).asInt();
					signed = params.get(3).asBoolean();
					break;
				default: invalidNumberOfParams(script, "value,index,count{,signed}"); break;
				}
				
				value = params.get(0).asLong();
				value >>= index;
				if (count < 64) value &= ((1l << count) - 1);
					
				if (signed && (value & (1l << (count-1))) != 0) {
					for(int i = count; i < 64; i++) 
						value |= (1l << i);
				}
				
				return Var.createValue(value);
			}
		});
		
		
		// Dispatches on the argument count. With none it gives the current time, and with one the
		// current time using the given display pattern. With two it parses the text in the second
		// argument using the pattern in the first, and a ParseException becomes
		// DateTimeErrorException.
		Functions.gf().add(new Functions.Func("date") {
			@Override
			public Var execute(Script script, List<Var> params) {
				Var v = new Var();
				switch(params.size()) {
				case 0: v.set(new Date()); break;
				case 1: { 
					v = new Var();
					VarValueDateTime vv = new VarValueDateTime(new Date(), params.get(0).asString());
					v.set(vv);
				} break;
				case 2: {
					v = new Var();
					SimpleDateFormat sdf = new SimpleDateFormat(params.get(0).asString());
					VarValueDateTime vv = null;
					try {
						vv = new VarValueDateTime( sdf.parse(params.get(1).asString()), params.get(0).asString());
					} catch (ParseException e) {
						throw new ProgramExceptions.DateTimeErrorException(script, "Could not parse date time", e);
					}
					v.set(vv);
				} break;
				// Three arguments are year, month and day, at midnight. Months are 1-based in the
				// script and reduced by one for Calendar's 0-based months.
				case 3: {
					v = new Var();
					Calendar cal = Calendar.getInstance();
					cal.set(params.get(0).asInt(), params.get(1).asInt() - 1, params.get(2).asInt(), 0, 0, 0);
					cal.set(Calendar.MILLISECOND, 0);
					VarValueDateTime vv = new VarValueDateTime(cal.getTime());
					v.set(vv);
				} break;
				// Four arguments keep today's date and replace hour, minute, second and
				// millisecond.
				case 4: {
					v = new Var();
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, params.get(0).asInt());
					cal.set(Calendar.MINUTE, params.get(1).asInt());
					cal.set(Calendar.SECOND, params.get(2).asInt());
					cal.set(Calendar.MILLISECOND, params.get(3).asInt());
					VarValueDateTime vv = new VarValueDateTime(cal.getTime());
					v.set(vv);
				} break;
				// Six arguments set a full date and time with milliseconds cleared, and seven also
				// set the milliseconds. Five arguments fall through to the usage error.
				case 6: {
					v = new Var();
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, params.get(0).asInt());
					cal.set(Calendar.MONTH, params.get(1).asInt() - 1);
					cal.set(Calendar.DATE, params.get(2).asInt());
					cal.set(Calendar.HOUR_OF_DAY, params.get(3).asInt());
					cal.set(Calendar.MINUTE, params.get(4).asInt());
					cal.set(Calendar.SECOND, params.get(5).asInt());
					cal.set(Calendar.MILLISECOND, 0);
					VarValueDateTime vv = new VarValueDateTime(cal.getTime());
					v.set(vv);
				} break;
				case 7: {
					v = new Var();
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, params.get(0).asInt());
					cal.set(Calendar.MONTH, params.get(1).asInt() - 1);
					cal.set(Calendar.DATE, params.get(2).asInt());
					cal.set(Calendar.HOUR_OF_DAY, params.get(3).asInt());
					cal.set(Calendar.MINUTE, params.get(4).asInt());
					cal.set(Calendar.SECOND, params.get(5).asInt());
					cal.set(Calendar.MILLISECOND, params.get(6).asInt());
					VarValueDateTime vv = new VarValueDateTime(cal.getTime());
					v.set(vv);
				} break;
				default: invalidNumberOfParams(script, "format"); break;
				}

				return v;
			}
		});		

		
		// Builds a number from parts: a magnitude, a minus flag, a decimal point shift and an
		// overload flag. The overload argument is optional and defaults to 0.
		Functions.gf().add(new Functions.Func("makeDouble") {
			@Override
			public Var execute(Script script, List<Var> params) {
				double v = 0;
				boolean minus = false;
				int pointAdjust = 0;
				int overload = 0;
				
				switch(params.size()) {
				case 3: 
				case 4: 
					v = params.get(0).asDouble(); 
					minus = params.get(1).asBoolean();
					pointAdjust = params.get(2).asInt();
					overload = params.size() >= 4 ? params.get(3).asInt() : 0;
					break;

				case 5:
					// Parameters 0..3 are indexes into the split string in parameter 4
					String[] s = params.get(4).asString().split("[ ;]+");
					// The text is split on runs of spaces and semicolons, and the value index must
					// point at a field. A negative index for minus, point or overload skips that
					// field and uses false or 0. With "1234;1;3;0" and indexes 0,1,2,3 the parts
					// are 1234, minus true, point 3 and overload 0, giving -1.234.
					v  = StringUtil.parseDoubleEE(s[params.get(0).asInt()]);
					minus = params.get(1).asInt() >= 0 ? (StringUtil.parseInt(s[params.get(1).asInt()]) != 0) : false;
					pointAdjust = params.get(2).asInt() >= 0 ? StringUtil.parseInt(s[params.get(2).asInt()]) : 0;
					overload = params.get(3).asInt() >= 0 ? StringUtil.parseInt(s[params.get(3).asInt()]) : 0;
					break;
					
				default: invalidNumberOfParams(script, "value,minus,pointAdjust{,overload}"); break;
				}

				// The sign is applied before scaling. Each positive pointAdjust step divides by
				// ten and each negative step multiplies by ten, so 12345 with pointAdjust 2
				// becomes 123.45.
				if (minus) v = -v;
				for (; pointAdjust > 0; pointAdjust--) v /= 10.0; 
				for (; pointAdjust < 0; pointAdjust++) v *= 10.0; 
				// A non-zero overload replaces the computed value: a positive overload gives
				// infinity with the sign from the minus flag, and a negative one gives NaN.
				if (overload > 0) v = (minus ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
				if (overload < 0) v = Double.NaN;
				return Var.createValue(v); 
			}
		});		

		// Returns the raw offset of the default time zone in milliseconds. Calendar.ZONE_OFFSET
		// does not include daylight saving time.
		Functions.gf().add(new Functions.Func("tzOffset") {
			@Override
			public Var execute(Script script, List<Var> params) {
				Var v = new Var();
				if (params.size() != 0) invalidNumberOfParams(script, "none");
				
				v = new Var();
				Calendar cal = Calendar.getInstance();
				v.set(cal.get(Calendar.ZONE_OFFSET));

				return v;
			}
		});
		
		// Converts milliseconds since the 1970 epoch into a date value. dateToms is its inverse
		// through getTime.
		Functions.gf().add(new Functions.Func("msToDate") {
			@Override
			public Var execute(Script script, List<Var> params) {
				Var v = new Var();
				switch(params.size()) {
				case 1: { 
					Date d = new Date(params.get(0).asLong());
					v = new Var();
					VarValueDateTime vv = new VarValueDateTime(d);
					v.set(vv);
				} break;
				default: invalidNumberOfParams(script, "ms_since_1970"); break;
				}

				return v;
			}
		});
		
		Functions.gf().add(new Functions.Func("dateToms") {
			@Override
			public Var execute(Script script, List<Var> params) {
				Var v = new Var();
				switch(params.size()) {
				case 1: { 
					long ms = params.get(0).asDateTime().getTime();
					v.set(ms);
				} break;
				default: invalidNumberOfParams(script, "date"); break;
				}

				return v;
			}
		});

		// Subtracts the raw zone offset before building the date, so the result, shown in local
		// time, reads like the UTC clock for that instant. With an offset of +3600000 ms, epoch 0
		// becomes -3600000, which local time shows as midnight. Daylight saving time is not
		// included.
		Functions.gf().add(new Functions.Func("msToDateGMT") {
			@Override
			public Var execute(Script script, List<Var> params) {
				Var v = new Var();
				switch(params.size()) {
				case 1: { 
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(params.get(0).asLong() - (long)cal.get(Calendar.ZONE_OFFSET));
					VarValueDateTime vv = new VarValueDateTime(cal.getTime());
					v.set(vv);
				} break;
				default: invalidNumberOfParams(script, "ms_since_1970"); break;
				}

				return v;
			}
		});

		// Inverse of msToDateGMT: it adds the same raw offset back, so a value passed through
		// msToDateGMT and then dateTomsGMT returns the original milliseconds.
		Functions.gf().add(new Functions.Func("dateTomsGMT") {
			@Override
			public Var execute(Script script, List<Var> params) {
				Var v = new Var();
				switch(params.size()) {
				case 1: { 
					Calendar cal = Calendar.getInstance();
					cal.setTime(params.get(0).asDateTime());
					long ms = cal.getTimeInMillis() + (long)cal.get(Calendar.ZONE_OFFSET);
					v.set(ms);
				} break;
				default: invalidNumberOfParams(script, "date"); break;
				}

				return v;
			}
		});
		
	}
}
