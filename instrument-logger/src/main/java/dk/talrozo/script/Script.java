/*
 * Interprets a small scripting language by parsing and evaluating in a single pass over the tokens
 * of a Program, with no syntax tree in between. Each expression level has a twin ending in Skip
 * that consumes exactly the same tokens without evaluating anything. Untaken branches and disabled
 * loop bodies use the Skip forms, so the two versions must accept identical token sequences or the
 * read position drifts. Block statements push Condition entries onto a stack, loops jump back by
 * restoring a saved program position, and the ignore flag makes statements skip while any open
 * block is disabled. Text from print and from outside the code marks collects in printText, which
 * takes the place of the last value as the result.
 */
package dk.talrozo.script;

import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.Vector;
import dk.talrozo.vars.Var;
import dk.talrozo.vars.VarValueBytes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Script {

	/**
	 * Created on the first call to globalExecute and then shared by every caller of that method.
	 */
	private static Script globalScript;

	/**
	 * Writes a static field of Program, so the setting applies to every Script instance and not
	 * only to this one.
	 */
	public static void setLocalSyntax(boolean b) {
		Program.localSyntax = b;
	}

	/**
	 * Token source for the current run. expression, doExecute, compile(boolean, String) and
	 * tokenize replace it.
	 */
	Program program;
	/**
	 * Collects print output and embedded outside text. When it is non-empty after a run, its
	 * contents replace the expression result.
	 */
	private StringBuilder printText;
	/**
	 * Stack of open blocks, with the innermost block last. It is cleared at the start of every
	 * run.
	 */
	private List<Condition> conditions = new ArrayList<Condition>(10);
	/**
	 * Reset before each non-empty statement, so after a run it holds the value of the final
	 * statement or of a return.
	 */
	private Var lastResult;
	/**
	 * Current lookahead token. Every parse method expects it on the first token of its construct
	 * and leaves it on the first token after that construct.
	 */
	private Token token;
	/**
	 * True while any block on the condition stack is disabled. Statements then only consume tokens
	 * and evaluate nothing.
	 */
	private boolean ignore;
	private Script parentScript;
	/**
	 * Holds this script's own variables and functions, including the print function added by the
	 * constructor.
	 */
	private Var localVars;
	private String defaultStartMark; 	// default mark to begin outside program code
	private String defaultEndMark; 	// default mark to end outside program code

	/**
	 * Polled by doExecute between statements. A statement in progress always runs to completion
	 * before the run stops.
	 */
	private volatile boolean stopRequest = false;

	/**
	 * doExecute resets the flag to false when a run starts, so a stop requested before a run
	 * begins has no effect on that run.
	 */
	public void stop() {
		stopRequest = true;
	}

	public Script getParent() {
		return parentScript;
	}

	/**
	 * Looks in this script's locals first, then walks up the parent chain. Only the root script,
	 * the one with no parent, falls back to Var.gl, so each lookup consults Var.gl at most once.
	 */
	private Var findVar(List<Object> indexList) {
		Var v = null;
		v = localVars.find(indexList);
		if (v == null && parentScript != null)
			v = parentScript.findVar(indexList);
		if (v == null && parentScript == null)
			v = Var.gl.find(indexList);
		return v;
	}

	/**
	 * Same lookup as findVar, but a missing variable becomes a script exception whose message
	 * contains the path.
	 */
	private Var getVar(List<Object> indexList) {
		Var v = findVar(indexList);
		if (v == null)
			throw new ProgramExceptions.UnknownException(this, "Variable not found " + Var.indexListToString(indexList, -1) + "  ");
		return v;
	}

	/**
	 * Splits the dotted or indexed path text with Var.makeIndexList and resolves it like a script
	 * reference.
	 */
	public Var getVar(String namePath) {
		return getVar(Var.makeIndexList(namePath));
	}

	/**
	 * Resolution order is local functions, then the parent chain, then Functions.gf(). The last
	 * step applies only to a path with one segment, so a call such as a.f(...) never reaches it.
	 */
	private Functions.Func findFunc(List<Object> indexList) {
		Functions.Func f = null;
		f = localVars.findFunc(indexList);
		if (f == null && parentScript != null)
			f = parentScript.findFunc(indexList);
		if (f == null && indexList.size() == 1) {
			f = Functions.gf().find((String)indexList.get(0));
		}
		return f;
	}

	private Functions.Func getFunc(List<Object> indexList) {
		Functions.Func f = findFunc(indexList);
		if (f == null)
			throw new ProgramExceptions.UnknownException(this, "Function not found " + Var.indexListToString(indexList, -1) + "  ");
		return f;
	}

	/**
	 * If this is non-null when a failure is caught during a run, it becomes the result instead of
	 * the exception propagating. Each run resets it to null.
	 */
	Var noFault = null;

	/**
	 * Reads the next piece of raw text outside the code marks as a token, rather than lexing it as
	 * code.
	 */
	private void nextOutside() {
		token = program.nextTokenOutsideProgram();
	}

	private void next() {
		token = program.nextToken();
	}

	/**
	 * Called with the token on "(" and returns with the token after ")". It must consume exactly
	 * what parseParamList consumes.
	 */
	private void parseParamListSkip() {
		next();
		while (token.tokenType != TokenType.BRACKETEND) {
			parseExpressionSkip();
			if (token.tokenType == TokenType.COMMA) {
				next();
			}
			else if (token.tokenType != TokenType.BRACKETEND)
				throw new ProgramExceptions.ExpectedException(this, "Expect a )");
		}
		next();
	}

	/**
	 * Called with the token on "(". Arguments are evaluated left to right. "f()" yields an empty
	 * list, and "f(1,)" is accepted because ")" is checked again after a comma is consumed.
	 */
	private List<Var> parseParamList() {
		List<Var> paramList = new ArrayList<Var>(10);
		next();
		while (token.tokenType != TokenType.BRACKETEND) {
			paramList.add(parseExpression());
			if (token.tokenType == TokenType.COMMA) {
				next();
			}
			else if (token.tokenType != TokenType.BRACKETEND)
				throw new ProgramExceptions.ExpectedException(this, "Expect a )");
		}
		next();
		return paramList;
	}

	/**
	 * Non-evaluating mirror of parseValue. Every branch must move over the same tokens in the same
	 * way.
	 */
	private void parseValueSkip() {
		if (token.tokenType == TokenType.PLUS) {
			next();
			parseValueSkip();
		}
		else if (token.tokenType == TokenType.MINUS) {
			next();
			parseValueSkip();
		}
		else if (token.tokenType == TokenType.NOT) {
			next();
			parseValueSkip();
		}
		else if (token.tokenType == TokenType.BITNOT) {
			next();
			parseValueSkip();
		}
		else if (token.tokenType == TokenType.VALUE) {
			next();
		}
		else if (token.tokenType == TokenType.STRING) {
			next();
		}
		else if (token.tokenType == TokenType.BRACKETBEGIN) {
			next();
			parseExpressionSkip();
			if (token.tokenType != TokenType.BRACKETEND)
				throw new ProgramExceptions.ExpectedException(this, "Expected a )");
			next();
		}
		else if (token.tokenType == TokenType.IDENTIFIER) {

			// Tracks whether the last path segment was an index. In that case a following "(" is
			// rejected, just as parseValue rejects it.
			boolean lastIsNumber = false;

			next();
			while (token.tokenType == TokenType.POINT || token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
				if (token.tokenType == TokenType.POINT) {
					next();
					if (token.tokenType != TokenType.IDENTIFIER)
						throw new ProgramExceptions.ExpectedException(this, "Expected a identifier");
					lastIsNumber = false;
					next();
				}
				else if (token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
					next();
					parseExpressionSkip();
					lastIsNumber = true;
					if (token.tokenType != TokenType.SQUAREBRACKETEND)
						throw new ProgramExceptions.ExpectedException(this, "Expected a ]");
					next();
				}
			}
			if (token.tokenType == TokenType.BRACKETBEGIN) {
				if (lastIsNumber)
					throw new ProgramExceptions.ExpectedException(this, "Function name can not be an array index");
				parseParamListSkip();
				if (token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
					next();
					parseExpressionSkip();
					if (token.tokenType != TokenType.SQUAREBRACKETEND)
						throw new ProgramExceptions.ExpectedException(this, "Expected a ]");
					next();
				}
			}

		}
		else {
			throw new ProgramExceptions.ExpectedException(this, "Value");
		}
		// Skips trailing ".name(...)" method calls, each of which must have a parameter list.
		while (token.tokenType == TokenType.POINT) {
			next();
			if (token.tokenType != TokenType.IDENTIFIER)
				throw new ProgramExceptions.ExpectedException(this, "Identifier expected");
			next();
			if (token.tokenType != TokenType.BRACKETBEGIN)
				throw new ProgramExceptions.ExpectedException(this, "( expected");
			parseParamListSkip();
		}
	}

	/**
	 * Parses and evaluates the highest-precedence operand: unary operators, literals,
	 * parenthesised expressions, variable paths, function calls, and chained method calls.
	 */
	private Var parseValue() {
		Var v = null;
		if (token.tokenType == TokenType.PLUS) {
			next();
			v = parseValue();
		}
		else if (token.tokenType == TokenType.MINUS) {
			next();
			Var vv = parseValue();
			// Exact types are tested before the can* conversions, so the type is kept where
			// possible. For example, -5 on an int stays an int -5, and a complex value is negated
			// only when no long or double conversion applies.
			v = new Var();
			if (vv.isInt())
				v.set(-vv.asInt());
			else if (vv.isLong())
				v.set(-vv.asLong());
			else if (vv.isDouble() || vv.isFloat())
				v.set(-vv.asDouble());
			else if (vv.canLong())
				v.set(-vv.asLong());
			else if (vv.canDouble())
				v.set(-vv.asDouble());
			else if (vv.canComplex())
				v.set(vv.asComplex().neg());
			else
				throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "-", vv);
		}
		else if (token.tokenType == TokenType.NOT) {
			next();
			Var vv = parseValue();
			v = new Var();
			// Any value is reduced with asBoolean before it is negated, so "!" never fails on
			// type.
			v.set(!vv.asBoolean());
		}
		else if (token.tokenType == TokenType.BITNOT) {
			next();
			Var vv = parseValue();
			// An int is complemented as an int, for example ~0 gives -1. Any other value that
			// converts to long is complemented as a long.
			v = new Var();
			if (vv.isInt())
				v.set(~vv.asInt());
			else if (vv.canLong())
				v.set(~vv.asLong());
			else
				throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "bitnot", vv);
		}
		else if (token.tokenType == TokenType.VALUE) {
			// The literal's Var stored in the token is returned directly.
			v = token.value;
			next();
		}
		else if (token.tokenType == TokenType.STRING) {
			v = new Var();
			v.set(token.text);
			next();
		}
		else if (token.tokenType == TokenType.BRACKETBEGIN) {
			next();
			v = parseExpression();
			if (token.tokenType != TokenType.BRACKETEND)
				throw new ProgramExceptions.ExpectedException(this, "Expected a )");
			next();
		}
		else if (token.tokenType == TokenType.IDENTIFIER) {
			// Builds a path of name strings and int indexes. For example, a.b[2] becomes ["a",
			// "b", 2], and each index expression is evaluated immediately.
			List<Object> indexList = new ArrayList<Object>();

			indexList.add(token.text);

			next();
			while (token.tokenType == TokenType.POINT || token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
				if (token.tokenType == TokenType.POINT) {
					next();
					if (token.tokenType != TokenType.IDENTIFIER)
						throw new ProgramExceptions.ExpectedException(this, "Expected a identifier");
					indexList.add(token.text);
					next();
				}
				else if (token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
					next();
					indexList.add(parseExpression().asInt());
					if (token.tokenType != TokenType.SQUAREBRACKETEND)
						throw new ProgramExceptions.ExpectedException(this, "Expected a ]");
					next();
				}
			}
			if (token.tokenType == TokenType.BRACKETBEGIN) {
				// A call needs a name as its last path segment. "x[1](...)" is rejected, while
				// "x.f(...)" is allowed.
				if (!(indexList.get(indexList.size() - 1) instanceof String))
					throw new ProgramExceptions.ExpectedException(this, "Function name can not be an array index");
				List<Var> paramList = parseParamList();
				Functions.Func f = getFunc(indexList);
				// Arguments are fully evaluated before the function is looked up and run.
				v = f.execute(this, paramList);
				paramList.clear();
				// Only one index directly after a call's result is supported, as in f()[0]. A
				// second "[" would be left as the next token.
				if (token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
					next();
					indexList.clear();
					int i = parseExpression().asInt();
					if (token.tokenType != TokenType.SQUAREBRACKETEND)
						throw new ProgramExceptions.ExpectedException(this, "Expected a ]");
					next();
					v = v.get(i);
				}
			}
			else {
				// A path without "(" is a variable read, and an unknown path throws through
				// getVar.
				v = getVar(indexList);
				indexList.clear();
			}

		}
		else {
			throw new ProgramExceptions.ExpectedException(this, "Value");
		}
		// Method chaining: each ".name(args)" looks the function up on the current value rather
		// than in the script scopes, then continues from its result.
		while (token.tokenType == TokenType.POINT) {
			next();
			if (token.tokenType != TokenType.IDENTIFIER)
				throw new ProgramExceptions.ExpectedException(this, "Identifier expected");
			String funcName = token.text;
			next();
			if (token.tokenType != TokenType.BRACKETBEGIN)
				throw new ProgramExceptions.ExpectedException(this, "( expected");
			List<Var> paramList = parseParamList();
			Functions.Func f = v.findFunc(funcName);
			if (f == null)
				throw new ProgramExceptions.UnknownFunctionException(this, funcName + " not found");
			v = f.execute(this, paramList);
			paramList.clear();
		}
		return v;
	}

	private void parseBitOpSkip() {
		parseValueSkip();
		while (token.tokenType == TokenType.SHIFT_LEFT
				|| token.tokenType == TokenType.SHIFT_RIGHT
				|| token.tokenType == TokenType.BITAND
				|| token.tokenType == TokenType.BITOR
				|| token.tokenType == TokenType.BITXOR) {
			next();
			parseValueSkip();
		}
	}

	/**
	 * All five bit operators share one level, are applied left to right, and bind tighter than "*"
	 * and "+". For example, 1 + 2 << 3 evaluates as 1 + (2 << 3) = 17.
	 */
	private Var parseBitOp() {
		Var v1 = parseValue();
		while (token.tokenType == TokenType.SHIFT_LEFT
				|| token.tokenType == TokenType.SHIFT_RIGHT
				|| token.tokenType == TokenType.BITAND
				|| token.tokenType == TokenType.BITOR
				|| token.tokenType == TokenType.BITXOR) {
			Var v = new Var();
			TokenType t = token.tokenType;
			next();
			Var v2 = parseValue();
			if (t == TokenType.SHIFT_LEFT) {
				if (v1.isInt() && v2.isInt()) {
					// Two ints are shifted in long arithmetic and narrowed only if nothing is
					// lost. 1 << 4 gives the int 16, but 1 << 40 does not fit in an int, so the
					// long 1099511627776 is kept.
					long vv = v1.asLong() << v2.asInt();
					if (vv != (int)vv)
						v.set(vv);
					else
						v.set((int)vv);
				}
				else if (v1.isLong() && v2.isInt()) {
					v.set(v1.asLong() << v2.asInt());
				}				
				else if (v1.canLong() && v2.canInt()) {
					v.set(v1.asLong() << v2.asInt());
				}
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "<<", v1, v2);
			}
			else if (t == TokenType.SHIFT_RIGHT) {
				// Java ">>" copies the sign bit, so -8 >> 1 gives -4.
				if (v1.isInt() && v2.isInt()) {
					v.set(v1.asInt() >> v2.asInt());
				}
				else if (v1.isLong() && v2.isInt()) {
					v.set(v1.asLong() >> v2.asInt());
				}				
				else if (v1.canLong() && v2.canInt()) {
					v.set(v1.asLong() >> v2.asInt());
				}
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, ">>", v1, v2);
			}
			else if (t == TokenType.BITAND) {
				// AND, OR and XOR keep int when both sides are int and use long when both are
				// long. Otherwise they work on long if both sides convert to it.
				if (v1.isInt() && v2.isInt()) {
					v.set(v1.asInt() & v2.asInt());
				}
				else if (v1.isLong() && v2.isLong()) {
					v.set(v1.asLong() & v2.asLong());
				}				
				else if (v1.canLong() && v2.canLong()) {
					v.set(v1.asLong() & v2.asLong());
				}
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "BitAnd", v1, v2);
			}
			else if (t == TokenType.BITOR) {
				if (v1.isInt() && v2.isInt()) {
					v.set(v1.asInt() | v2.asInt());
				}
				else if (v1.isLong() && v2.isLong()) {
					v.set(v1.asLong() | v2.asLong());
				}				
				else if (v1.canLong() && v2.canLong()) {
					v.set(v1.asLong() | v2.asLong());
				}
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "BitOr", v1, v2);
			}
			else if (t == TokenType.BITXOR) {
				if (v1.isInt() && v2.isInt()) {
					v.set(v1.asInt() ^ v2.asInt());
				}
				else if (v1.isLong() && v2.isLong()) {
					v.set(v1.asLong() ^ v2.asLong());
				}				
				else if (v1.canLong() && v2.canLong()) {
					v.set(v1.asLong() ^ v2.asLong());
				}
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "BitXor", v1, v2);
			}
			v1 = v;
		}
		return v1;
	}

	private void parseProductSkip() {
		parseBitOpSkip();
		while (token.tokenType == TokenType.MULTIPLY
				|| token.tokenType == TokenType.DIVIDE
				|| token.tokenType == TokenType.MODULUS) {
			next();
			parseBitOpSkip();
		}
	}

	/**
	 * Multiplication, division and modulus share one level and are applied left to right on
	 * results of parseBitOp.
	 */
	private Var parseProduct() {
		Var v1 = parseBitOp();
		while (token.tokenType == TokenType.MULTIPLY
				|| token.tokenType == TokenType.DIVIDE
				|| token.tokenType == TokenType.MODULUS) {
			Var v = new Var();
			TokenType t = token.tokenType;
			next();
			Var v2 = parseBitOp();
			// The common type of the two operands picks the branch. Vector, matrix and string
			// cases are tried after the scalar ones.
			Class<?> dt = v1.commonType(v2);
			if (t == TokenType.MULTIPLY) {
				if (dt == Integer.class)
					v.set(v1.asInt() * v2.asInt());
				else if (dt == Long.class)
					v.set(v1.asLong() * v2.asLong());
				else if (dt == Float.class)
					v.set(v1.asFloat() * v2.asFloat());
				else if (dt == Double.class) 
					v.set(v1.asDouble() * v2.asDouble());
				else if (dt == Complex.class) 
					v.set(v1.asComplex().mult(v2.asComplex()));
				else if (v1.isVector() && v2.canDouble())
					v.set(v1.asVector().mult(v2.asDouble()));
				else if (v1.canDouble() && v2.isVector())
					v.set(v2.asVector().mult(v1.asDouble()));
				else if (v1.isMatrix() && v2.canDouble())
					v.set(v1.asMatrix().mult(v2.asDouble()));
				else if (v1.canDouble() && v2.isMatrix())
					v.set(v2.asMatrix().mult(v1.asDouble()));
				else if (v1.isMatrix() && v2.isVector()) {
					// Matrix times vector dispatches on the vector's orientation: multC for a
					// column vector and multR for a row vector.
					Vector y = v2.asVector();
					if (y.isColumnVector()) {
						v.set(v1.asMatrix().multC(y));
					}
					else {
						v.set(v1.asMatrix().multR(y));
					}
				}
				else if (v1.isVector() && v2.isMatrix())
					v.set(v1.asVector().mult(v2.asMatrix()));
				else if (dt == Matrix.class) 
					v.set(v1.asMatrix().mult(v2.asMatrix()));
				else if (v1.isString() && v2.canInt()) {
					// String repetition: "ab" * 3 gives "ababab". A count of zero or below gives
					// an empty string, and a count above 10000 is rejected.
					String s = v1.asString();
					StringBuilder sb = new StringBuilder();
					int i = v2.asInt();
					if (i > 10000)
						throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "*", v1, v2);
					while (i > 0) {
						sb.append(s);
						i--;
					}
					v.set(sb.toString());
				}
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "*", v1, v2);
			}
			else if (t == TokenType.DIVIDE) {
				// Division is defined only for common types Long, Double and Complex, plus a
				// vector divided by or with a scalar. Long division truncates toward zero, so 7 /
				// 2 gives 3.
				if (dt == Long.class)
					v.set(v1.asLong() / v2.asLong());
				else if (dt == Double.class) 
					v.set(v1.asDouble() / v2.asDouble());
				else if (dt == Complex.class)
					v.set(v1.asComplex().div(v2.asComplex()));
				else if (v1.isVector() && v2.canDouble())
					v.set(v1.asVector().div(v2.asDouble()));
				else if (v1.canDouble() && v2.isVector())
					v.set(v2.asVector().div(v1.asDouble()));
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "/", v1, v2);
			}
			else if (t == TokenType.MODULUS) {
				// Modulus is allowed only when the common type is Long. It follows Java's sign
				// rule, so -7 % 3 gives -1.
				if (dt == Long.class)
					v.set(v1.asLong() % v2.asLong());
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "MOD", v1, v2);
			}
			v1 = v;
		}
		return v1;
	}

	private void parseSumSkip() {
		parseProductSkip();
		while (token.tokenType == TokenType.PLUS
				|| token.tokenType == TokenType.MINUS) {
			next();
			parseProductSkip();
		}
	}

	/**
	 * Addition and subtraction at the lowest arithmetic level, applied left to right.
	 */
	private Var parseSum() {
		Var v1 = parseProduct();
		while (token.tokenType == TokenType.PLUS
				|| token.tokenType == TokenType.MINUS) {
			Var v = new Var();
			TokenType t = token.tokenType;
			next();
			Var v2 = parseProduct();
			Class<?> dt = v1.commonType(v2);
			if (t == TokenType.PLUS) {
				if (dt == Long.class)
					v.set(v1.asLong() + v2.asLong());
				else if (dt == Double.class)
					v.set(v1.asDouble() + v2.asDouble());
				else if (dt == Complex.class)
					v.set(v1.asComplex().add(v2.asComplex()));
				else if (dt == Vector.class)
					v.set(v1.asVector().add(v2.asVector()));
				else if (dt == Matrix.class)
					v.set(v1.asMatrix().add(v2.asMatrix()));
				else if (dt == VarValueBytes.class) {
					// Byte values are joined end to end into a new array.
					ByteBuffer bb = new ByteBuffer();
					bb.append(v1.asBytes());
					bb.append(v2.asBytes());
					v.set(bb.getAsArray());
				}
				else
					v.set(v1.asString() + v2.asString());
			}
			else if (t == TokenType.MINUS) {
				if (dt == Long.class)
					v.set(v1.asLong() - v2.asLong());
				else if (dt == Double.class)
					v.set(v1.asDouble() - v2.asDouble());
				else if (dt == Complex.class)
					v.set(v1.asComplex().sub(v2.asComplex()));
				else if (dt == Vector.class)
					v.set(v1.asVector().sub(v2.asVector()));
				else if (dt == Matrix.class)
					v.set(v1.asMatrix().sub(v2.asMatrix()));
				else
					throw new ProgramExceptions.OperationNotSupportedForDataTypeException(this, "-", v1, v2);
			}
			v1 = v;
		}
		return v1;
	}

	private void parseCompareSkip() {
		parseSumSkip();
		if (token.tokenType == TokenType.COMPARE_LESS
				|| token.tokenType == TokenType.COMPARE_GREATER
				|| token.tokenType == TokenType.COMPARE_LESS_EQUAL
				|| token.tokenType == TokenType.COMPARE_GREATER_EQUAL
				|| token.tokenType == TokenType.COMPARE_EQUAL
				|| token.tokenType == TokenType.COMPARE_NOT_EQUAL) {
			next();
			parseSumSkip();
		}
	}

	/**
	 * Only one comparison is consumed. In a < b < c, the second "<" is left as the next token for
	 * the caller to deal with.
	 */
	private Var parseCompare() {
		Var v1 = parseSum();
		if (token.tokenType == TokenType.COMPARE_LESS
				|| token.tokenType == TokenType.COMPARE_GREATER
				|| token.tokenType == TokenType.COMPARE_LESS_EQUAL
				|| token.tokenType == TokenType.COMPARE_GREATER_EQUAL
				|| token.tokenType == TokenType.COMPARE_EQUAL
				|| token.tokenType == TokenType.COMPARE_NOT_EQUAL) {
			Var v = new Var();
			TokenType t = token.tokenType;
			next();
			Var v2 = parseSum();
			// The sign of compareTo decides all six operators, so each one follows whatever
			// ordering Var.compareTo defines.
			int s = v1.compareTo(v2);
			if (t == TokenType.COMPARE_LESS) {
				v.set(s < 0);
			}
			else if (t == TokenType.COMPARE_GREATER) {
				v.set(s > 0);
			}
			else if (t == TokenType.COMPARE_LESS_EQUAL) {
				v.set(s <= 0);
			}
			else if (t == TokenType.COMPARE_GREATER_EQUAL) {
				v.set(s >= 0);		
			}
			else if (t == TokenType.COMPARE_EQUAL) {
				v.set(s == 0);
			}
			else if (t == TokenType.COMPARE_NOT_EQUAL) {
				v.set(s != 0);
			}
			v1 = v;
		}
		return v1;
	}

	private void parseLogicalSkip() {
		parseCompareSkip();
		while (token.tokenType == TokenType.AND
				|| token.tokenType == TokenType.OR) {
			next();
			parseCompareSkip();
		}
	}

	/**
	 * "and" and "or" share one level and run left to right. Both operands are always evaluated, so
	 * functions on the right-hand side are called even when the left side already decides the
	 * result.
	 */
	private Var parseLogical() {
		Var v1 = parseCompare();
		while (token.tokenType == TokenType.AND
				|| token.tokenType == TokenType.OR) {
			Var v = new Var();
			TokenType t = token.tokenType;
			next();
			Var v2 = parseCompare();
			if (t == TokenType.AND) {
				v.set(v1.asBoolean() && v2.asBoolean());
			}
			else if (t == TokenType.OR) {
				v.set(v1.asBoolean() || v2.asBoolean());
			}
			v1 = v;
		}
		return v1;
	}

	private void parseQuestionMarkSkip() {
		parseLogicalSkip();
		if (token.tokenType == TokenType.QUESTIONMARK) {
			next();
			parseLogicalSkip();
			if (token.tokenType != TokenType.COLON)
				throw new ProgramExceptions.ExpectedException(this, "Expected a :");
			next();
			parseLogicalSkip();
		}
	}

	/**
	 * Only the chosen branch is evaluated, and the other is skipped. The condition and both
	 * branches are parsed at the logical level, so a nested "?:" inside a branch needs
	 * parentheses.
	 */
	private Var parseQuestionMark() {
		Var v = parseLogical();
		if (token.tokenType == TokenType.QUESTIONMARK) {
			next();
			if (v.asBoolean()) {
				v = parseLogical();
				if (token.tokenType != TokenType.COLON)
					throw new ProgramExceptions.ExpectedException(this, "Expected a :");
				next();
				parseLogicalSkip();
			}
			else {
				parseLogicalSkip();
				if (token.tokenType != TokenType.COLON)
					throw new ProgramExceptions.ExpectedException(this, "Expected a :");
				next();
				v = parseLogical();
			}
		}
		return v;
	}

	private void parseExpressionSkip() {
		parseQuestionMarkSkip();
	}

	private Var parseExpression() {
		return parseQuestionMark();
	}

	/**
	 * Records the program position at the time of the push. The loops later rewind to this
	 * position.
	 */
	private Condition addCondition(ConditionKind ck) {
		Condition cc = new Condition(program.getPosition(), ck);
		conditions.add(cc);
		return cc;
	}

	/**
	 * Guards block nesting: closing one kind while another is innermost throws "Expected end of"
	 * with the open kind. With an empty stack, get(-1) throws, and doExecute wraps that exception.
	 */
	private Condition currentCondition(ConditionKind ck) {
		Condition cc = conditions.get(conditions.size() - 1);
		if (cc.ck != ck)
			throw new ProgramExceptions.ExpectedException(this, "Expected end of " + cc.ck.toString());
		return cc;
	}

	private void removeCondition(ConditionKind kind) {
		currentCondition(kind);
		conditions.remove(conditions.size() - 1);
	}

	/**
	 * Disables every IF or UNDEF entry above the nearest loop, then disables that loop and marks
	 * it broken. For example, for…if…break leaves both the IF and the FOR entries disabled, so the
	 * rest of the body is skipped until endfor pops the loop.
	 */
	private void setConditionBreak() {
		int i = conditions.size() - 1;
		while (i >= 0) {
			Condition cc = conditions.get(i);
			if (cc.ck == ConditionKind.IF || cc.ck == ConditionKind.UNDEF) {
				cc.enabled = false;
				cc.enabledUsed = true;
				cc.isBreak = true;
				i--;
			}
			else
				break;
		}
		// If only IF or UNDEF entries are open, or the first non-IF entry is not a loop, break is
		// a syntax error.
		if (i < 0)
			throw new ProgramExceptions.SyntaxException(this, "break, outside off breakable loop");

		Condition cc = conditions.get(i);
		if (cc.ck == ConditionKind.FOR || cc.ck == ConditionKind.FOREACH || cc.ck == ConditionKind.REPEAT || cc.ck == ConditionKind.WHILE) {
			cc.enabled = false;
			cc.enabledUsed = true;
			cc.isBreak = true;
		}
		else
			throw new ProgramExceptions.SyntaxException(this, "break, outside off breakable loop");
	}

	/**
	 * Decides whether the innermost block's control expression should be evaluated by looking at
	 * the entry just below it, which is its enclosing block, and at whether the innermost block
	 * has been broken out of. With a single entry, the only test is
	 * whether that entry has been broken out of.
	 */
	private boolean isCurrentEnabled() {
		int n = conditions.size();
		if (n >= 2) {
			Condition cc = conditions.get(n - 2);
			if (cc.enabled && !cc.isBreak && !conditions.get(n - 1).isBreak)
				return true;
			return false;
		}
		else if (n >= 1) {
			Condition cc = conditions.get(n - 1);
			return !cc.isBreak;
		}
		else
			return true;
	}

	/**
	 * Any disabled entry anywhere on the stack, not only the innermost one, makes the code skip.
	 */
	private void updateIgnoreFlag() {
		for (int i = conditions.size() - 1; i >= 0; i--) {
			if (!conditions.get(i).enabled) {
				ignore = true;
				return;
			}
		}
		ignore = false;
	}

	/**
	 * Inside a disabled enclosing block, the condition is only skipped, so any function calls in
	 * it never run. It then counts as false.
	 */
	private boolean checkIf() {
		Var v;
		if (isCurrentEnabled()) {
			v = parseExpression();
			if (v == null)
				throw new ProgramExceptions.ExpectedException(this, "Expression");
			return v.asBoolean();
		}
		else {
			parseExpressionSkip();
			return false;
		}
	}

	/**
	 * enabledUsed remembers that a branch of this if chain has already run, so later elseif and
	 * else branches stay off.
	 */
	private void statementIf() {
		next();
		Condition cc = addCondition(ConditionKind.IF);
		cc.enabled = checkIf();
		cc.enabledUsed = cc.enabled;
		updateIgnoreFlag();
	}

	private void statementElse() {
		next();
		Condition cc = currentCondition(ConditionKind.IF);
		// The else branch runs only if no earlier branch ran and the enclosing block is enabled.
		cc.enabled = !cc.enabledUsed & isCurrentEnabled();
		updateIgnoreFlag();
	}

	private void statementElseIf() {
		next();
		Condition cc = currentCondition(ConditionKind.IF);
		// The condition is still evaluated after a branch has run, but it cannot enable this
		// branch. For example, "if false, elseif true, elseif true" runs only the first elseif.
		cc.enabled = checkIf() && !cc.enabledUsed;
		cc.enabledUsed = cc.enabledUsed || cc.enabled;
		updateIgnoreFlag();
	}

	private void statementEndIf() {
		next();
		removeCondition(ConditionKind.IF);
		updateIgnoreFlag();
	}

	/**
	 * The position is recorded while REPEAT is the current token, before next(). until can
	 * therefore rewind there and call next() to re-read the first token of the body.
	 */
	private void statementRepeat() {
		Condition cc = addCondition(ConditionKind.REPEAT);
		cc.enabled = isCurrentEnabled();
		cc.enabledUsed = cc.enabledUsed || cc.enabled;
		next();
		updateIgnoreFlag();
	}

	/**
	 * A false condition jumps back and runs the body again. A true condition, or a disabled
	 * enclosing block, pops the entry so execution continues after until.
	 */
	private void statementUntil() {
		next();
		Condition cc = currentCondition(ConditionKind.REPEAT);
		if (isCurrentEnabled()) {
			Var v = parseExpression();
			if (!v.asBoolean()) {
				program.setPosition(cc.programPosition);
				next();
			}
			else
				removeCondition(ConditionKind.REPEAT);
		}
		else {
			parseExpressionSkip();
			removeCondition(ConditionKind.REPEAT);
		}
		updateIgnoreFlag();
	}

	/**
	 * Copies a clone of the element at index into the loop variable, so assignments to the loop
	 * variable do not write into the collection. It returns false once all elements are used, and
	 * at once for an empty array or struct.
	 */
	private boolean nextForEachElement(Condition cc) {
		if (cc.endValue == null) {
			return false;
		}
		else if (cc.endValue.isArray() || cc.endValue.isStruct()) {
			if (cc.index >= cc.endValue.getSize()) {
				return false;
			}
			cc.ref.set(cc.endValue.get(cc.index).clone());
			cc.index++;
			return true;
		}
		else
			throw new ProgramExceptions.UnknownException(this, "ForEach iteration not possible");
	}

	/**
	 * The collection is evaluated once at the start, and endforeach reuses the same value. The
	 * body position is recorded while DO is current, so rewinding and calling next() lands on the
	 * first body statement.
	 */
	private void statementForEach() {
		next();
		Condition cc = addCondition(ConditionKind.FOREACH);
		if (isCurrentEnabled()) {
			cc.ref = varReference();
			if (cc.ref == null)
				throw new ProgramExceptions.UnknownException(this, "ForEach loop variable not found");
			if (token.tokenType != TokenType.IN)
				throw new ProgramExceptions.ExpectedException(this, "IN expected");
			next();
			cc.endValue = parseExpression();
			if (token.tokenType != TokenType.DO)
				throw new ProgramExceptions.ExpectedException(this, "DO expected");
			cc.programPosition = program.getPosition();
			next();
			cc.enabled = nextForEachElement(cc);
		}
		else {
			// With a disabled enclosing block, the header is only consumed and the loop never
			// runs, but the entry is still pushed so endforeach has something to pop.
			cc.endValue = null;
			cc.ref = null;

			varReferenceSkip();

			if (token.tokenType != TokenType.IN)
				throw new ProgramExceptions.ExpectedException(this, "IN expected");
			next();
			parseExpressionSkip();

			if (token.tokenType != TokenType.DO)
				throw new ProgramExceptions.ExpectedException(this, "DO expected");
			next();
			cc.enabled = false;
		}
		updateIgnoreFlag();
	}

	/**
	 * Fetches the next element and jumps back if there is one. Otherwise it pops the entry and
	 * continues after endforeach.
	 */
	private void statementEndForEach() {
		Condition cc = currentCondition(ConditionKind.FOREACH);
		if (isCurrentEnabled()) {
			cc.enabled = nextForEachElement(cc);
		}
		if (!cc.enabled) {
			removeCondition(ConditionKind.FOREACH);
		}
		else
			program.setPosition(cc.programPosition);
		next();
		updateIgnoreFlag();
	}

	/**
	 * The start value is assigned once, and the end value is evaluated once and kept in endValue.
	 * Changing variables used in the end expression inside the body does not change the bound.
	 */
	private void statementFor() {
		next();
		Condition cc = addCondition(ConditionKind.FOR);
		if (isCurrentEnabled()) {
			cc.ref = varReference();
			if (cc.ref == null)
				throw new ProgramExceptions.UnknownException(this, "For loop variable not found");
			if (token.tokenType != TokenType.ASSIGN)
				throw new ProgramExceptions.ExpectedException(this, "Assignment expected");
			next();
			cc.ref.set(parseExpression());

			cc.down = (token.tokenType == TokenType.DOWNTO);
			if (token.tokenType != TokenType.TO && token.tokenType != TokenType.DOWNTO)
				throw new ProgramExceptions.ExpectedException(this, "To/DownTo expected");
			next();

			cc.endValue = parseExpression();
			if (token.tokenType != TokenType.DO)
				throw new ProgramExceptions.ExpectedException(this, "Do expected");
			cc.programPosition = program.getPosition();
			next();

			// The first test happens before the body runs. "for i = 5 to 3 do" never enters the
			// body, although endfor must still appear to pop the entry.
			if (cc.down)
				cc.enabled = (cc.ref.asLong() >= cc.endValue.asLong());
			else
				cc.enabled = (cc.ref.asLong() <= cc.endValue.asLong());
		}
		else {
			varReferenceSkip();
			if (token.tokenType != TokenType.ASSIGN)
				throw new ProgramExceptions.ExpectedException(this, "Assignment expected");
			next();
			parseExpressionSkip();

			if (token.tokenType != TokenType.TO && token.tokenType != TokenType.DOWNTO)
				throw new ProgramExceptions.ExpectedException(this, "To/DownTo expected");
			next();
			parseExpressionSkip();

			if (token.tokenType != TokenType.DO)
				throw new ProgramExceptions.ExpectedException(this, "Do expected");
			next();
			cc.enabled = false;
			cc.ref = null;
			cc.endValue = null;
		}
		updateIgnoreFlag();
	}

	/**
	 * Steps the loop variable by exactly 1 as a long, then tests it again. For "for i = 1 to 3",
	 * the body sees 1, 2 and 3, and after the last endfor i holds 4 and the entry is popped.
	 */
	private void statementEndFor() {
		Condition cc = currentCondition(ConditionKind.FOR);
		if (isCurrentEnabled()) {
			if (cc.down) { 
				cc.ref.set(cc.ref.asLong() - 1);
				cc.enabled = (cc.ref.asLong() >= cc.endValue.asLong());
			}
			else {
				cc.ref.set(cc.ref.asLong() + 1);
				cc.enabled = (cc.ref.asLong() <= cc.endValue.asLong());
			}
		}
		if (!cc.enabled) {
			removeCondition(ConditionKind.FOR);
		}
		else
			program.setPosition(cc.programPosition);
		next();
		updateIgnoreFlag();
	}

	private void statementWhile() {
		Var v;
		// The entry's position is taken while WHILE is current, before next(). endwhile rewinds
		// there and re-reads the whole condition.
		Condition cc = addCondition(ConditionKind.WHILE);
		if (isCurrentEnabled()) {
			next();
			v = parseExpression();
			cc.enabled = v.asBoolean();
		}
		else {
			next();
			parseExpressionSkip();
			cc.enabled = false;
		}
		if (token.tokenType != TokenType.DO)
			throw new ProgramExceptions.ExpectedException(this, "Do expected");
		next();
		updateIgnoreFlag();
	}

	/**
	 * Each pass saves the position after endwhile, rewinds, and evaluates the condition again. If
	 * it is true, execution continues after DO. If it is false, the saved position is restored and
	 * the entry is popped.
	 */
	private void statementEndWhile() {
		Condition cc = currentCondition(ConditionKind.WHILE);
		if (isCurrentEnabled()) {
			Program.ProgramPosition pp = program.getPosition();
			program.setPosition(cc.programPosition);
			next();
			Var v = parseExpression();
			if (!v.asBoolean()) {
				program.setPosition(pp);
				next();
				removeCondition(ConditionKind.WHILE);
			}
			else {
				if (token.tokenType != TokenType.DO) {
					throw new ProgramExceptions.ExpectedException(this, "Do expected");
				}
				next();
			}
		}
		else {
			next();
			cc.enabled = false;
			removeCondition(ConditionKind.WHILE);
		}
		updateIgnoreFlag();
	}

	/**
	 * Declares one or more comma-separated variables, each with an optional "= expression". The
	 * first next() consumes VAR or GLOBALVAR, and later passes consume the comma.
	 */
	private void statementVar(boolean global) {
		do {
			Var v = null;
			next();
			if (token.tokenType != TokenType.IDENTIFIER)
				throw new ProgramExceptions.ExpectedException(this, "Identifier expected");

			List<Object> indexList = new ArrayList<Object>(10);
			indexList.add(token.text);
			next();
			while (token.tokenType == TokenType.POINT || token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
				if (token.tokenType == TokenType.POINT) {
					next();
					indexList.add(token.text);
					next();
				}
				else if (token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
					next();
					indexList.add(parseExpression().asInt());
					if (token.tokenType != TokenType.SQUAREBRACKETEND)
						throw new ProgramExceptions.ExpectedException(this, "] expected");
					next();
				}
			}
			// A declaration is skipped entirely in a disabled block. An existing variable at the
			// same path is reused rather than replaced.
			if (!ignore) {
				Var varList;
				// With global set, declarations go into Var.gl instead of this script's locals.
				if (global)
					varList = Var.gl;
				else
					varList = localVars;
				v = varList.find(indexList);
				if (v == null) {
					v = varList.getCreate(indexList);
				}
			}
			if (token.tokenType == TokenType.ASSIGN) {
				next();
				if (ignore)
					parseExpressionSkip();
				else
					v.set(parseExpression());
			}
		} while (token.tokenType == TokenType.COMMA);
	}

	/**
	 * IN and DO are valid only inside foreach, for and while headers. On their own they are
	 * reported as unexpected.
	 */
	private void statementFail() {
		throw new ProgramExceptions.UnknownException(this, "Not expecting " + token.tokenType.toString());
	}

	/**
	 * In a disabled block, break is only consumed, so an untaken branch cannot end a loop.
	 */
	private void statementBreak() {
		if (!ignore) {
			setConditionBreak();
			updateIgnoreFlag();
		}
		next();
	}

	/**
	 * A bare return, followed by ":" or the end of input, ends the run and keeps whatever was
	 * printed. A return with a value is refused once anything has been printed, and otherwise
	 * makes that value the result.
	 */
	private void statementReturn() {
		next();
		if (ignore) {
			// In a disabled block, the return is only consumed and the run goes on.
			if (token.tokenType == TokenType.COLON)
				next();
			else if (token.tokenType != TokenType.EOF)
				parseExpressionSkip();
			return;
		}
		if (token.tokenType == TokenType.COLON || token.tokenType == TokenType.EOF) {
			// just return
		}
		else {
			// check that nothing has been printed
			if (printText.length() > 0) {
				throw new ProgramExceptions.SyntaxException(this, "Print and return with a result can not be combined");
			}
			if (!ignore)
				lastResult = parseExpression();
			printText.setLength(0);
		}
		// Replacing the lookahead with EOF ends the statement loop in doExecute, even inside open
		// blocks.
		token = new Token(TokenType.EOF);
	}

	/**
	 * Reached on an END_MARK token. The raw text up to the next start mark is appended unless the
	 * current block is disabled, so template text inside an untaken if branch is dropped.
	 */
	private void statementOutside() {
		nextOutside();
		if (!ignore) {
			printText.append(token.text);
		}
		next();
	}
	
	/**
	 * Tries to read a variable path as an assignment target. It returns null for a function call,
	 * an unknown variable, or any parse error, because every exception is swallowed. The token
	 * position may have moved, so callers must rewind.
	 */
	private Var varReference() {
		Var v = null;
		try {
			if (token.tokenType == TokenType.IDENTIFIER) {
				String name = token.text;
				next();
				if (token.tokenType == TokenType.BRACKETBEGIN) return v;
				List<Object> indexList = new ArrayList<Object>(10);
				indexList.add(name);
				while (token.tokenType == TokenType.POINT || token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
					if (token.tokenType == TokenType.POINT) {
						next();
						indexList.add(token.text);
						next();
					}
					else if (token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
						next();
						indexList.add(parseExpression().asInt());
						if (token.tokenType != TokenType.SQUAREBRACKETEND) {
							return null;
						}
						else
							next();
					}
				}
				v = getVar(indexList);
				indexList.clear();
			}
		} catch (Exception e) {
			v = null;
		}
		return v;
	}

	/**
	 * Non-evaluating counterpart of varReference. It returns true when a plain variable path was
	 * consumed.
	 */
	private boolean varReferenceSkip() {
		boolean v = false;
		try {
			if (token.tokenType == TokenType.IDENTIFIER) {
				next();
				if (token.tokenType == TokenType.BRACKETBEGIN) return v;
				while (token.tokenType == TokenType.POINT || token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
					if (token.tokenType == TokenType.POINT) {
						next();
						next();
					}
					else if (token.tokenType == TokenType.SQUAREBRACKETBEGIN) {
						next();
						parseExpressionSkip();
						if (token.tokenType != TokenType.SQUAREBRACKETEND) {
							return false;
						}
						else
							next();
					}
				}
				v = true;
			}
		} catch (Exception e) {
			v = false;
		}
		return v;
	}

	/**
	 * Runs one statement. Keyword tokens dispatch to their handlers, and anything else is either
	 * an assignment or an expression whose value becomes lastResult.
	 */
	private void statement() {
		if (token.tokenType == TokenType.SEMICOLON) {
			next();
		}
		else {
			lastResult = null;
			if (token.tokenType == TokenType.IF) {
				statementIf();
			}
			else if (token.tokenType == TokenType.ELSE) {
				statementElse();
			}
			else if (token.tokenType == TokenType.ELSEIF) {
				statementElseIf();
			}
			else if (token.tokenType == TokenType.ENDIF) {
				statementEndIf();
			}

			else if (token.tokenType == TokenType.REPEAT) {
				statementRepeat();
			}
			else if (token.tokenType == TokenType.UNTIL) {
				statementUntil();
			}

			else if (token.tokenType == TokenType.FOR) {
				statementFor();
			}
			else if (token.tokenType == TokenType.FOREACH) {
				statementForEach();
			}
			else if (token.tokenType == TokenType.ENDFOREACH) {
				statementEndForEach();
			}
			else if (token.tokenType == TokenType.ENDFOR) {
				statementEndFor();
			}

			else if (token.tokenType == TokenType.WHILE) {
				statementWhile();
			}
			else if (token.tokenType == TokenType.ENDWHILE) {
				statementEndWhile();
			}

			else if (token.tokenType == TokenType.VAR) {
				statementVar(false);
			}
			else if (token.tokenType == TokenType.GLOBALVAR) {
				statementVar(true);
			}

			else if (token.tokenType == TokenType.IN) {
				statementFail();
			}
			else if (token.tokenType == TokenType.DO) {
				statementFail();
			}

			else if (token.tokenType == TokenType.RETURN) {
				statementReturn();
			}

			else if (token.tokenType == TokenType.BREAK) {
				statementBreak();
			}

			else if (token.tokenType == TokenType.END_MARK) {
				statementOutside();
			}
			else if (ignore) {
				// In a disabled block, the statement's tokens are consumed without evaluation,
				// after rewinding when needed.
				Program.ProgramPosition savedPos = program.getPosition();
				Token savedToken = token;
				if (varReferenceSkip() || token.tokenType != TokenType.ASSIGN) {
					program.setPosition(savedPos);
					token = savedToken;
					parseExpressionSkip();
				}
				else {
					next();
					parseExpressionSkip();
				}
			}
			else {
				// Assignment is detected by trial. The position and token are saved, a variable
				// reference is parsed, and if no "=" follows, everything is restored and the text
				// is parsed again as an expression.
				Program.ProgramPosition savedPos = program.getPosition();
				Token savedToken = token;
				Var ref = varReference();
				if (ref != null && token.tokenType == TokenType.ASSIGN) {
					next();
					Var v = parseExpression();
					// The assigned value is copied into the target with setCopy.
					ref.setCopy(v);
				}
				else {
					program.setPosition(savedPos);
					token = savedToken;
					lastResult = parseExpression();
				}
			}
		}
	}

	/**
	 * Creates a root script with default marks "<?" and "?>". Each instance registers its own
	 * print function, which appends the asString form of every argument to this script's printText
	 * and returns null.
	 */
	public Script() {
		parentScript = null;
		localVars = new Var();
		localVars.addFunc(new Functions.Func("print") {
			public Var execute(Script script, List<Var> params) {
				for (Var v : params) {
					script.printText.append(v.asString());
				}
				return null;
			}
		});
		defaultStartMark = "<?";
		defaultEndMark = "?>";
		printText = new StringBuilder();
	}

	/**
	 * A child resolves variables and functions through this parent before falling back to the
	 * shared scopes.
	 */
	public Script(Script parentScript) {
		this();
		this.parentScript = parentScript;
	}

	public Script(String startMark, String endMark) {
		this();
		this.defaultStartMark = startMark;
		this.defaultEndMark = endMark;
	}

	/**
	 * Resets per-run state. Variables are left untouched, so values persist from one run to the
	 * next.
	 */
	private void initScript() {
		printText.setLength(0);
		lastResult = null;
		conditions.clear();
	}

	/**
	 * Names are required because variables are later removed by name. An empty name is rejected.
	 */
	public synchronized void addLocalVar(Var v) {
		if (v.getName().length() == 0)
			throw new ProgramExceptions.SyntaxException(this, "Local variable must have a name");
		localVars.addVar(v);
	}

	public synchronized void addLocalVar(String name, Var v) {
		if (name.length() == 0)
			throw new ProgramExceptions.SyntaxException(this, "Local variable must have a name");
		localVars.addVar(name, v);
	}

	public Var findVar(String name) {
		return findVar(Var.makeIndexList(name));
	}

	public Var findLocalVar(String name) {
		return localVars.find(name);
	}

	public Var getLocalVar(String name) {
		return localVars.get(name);
	}

	public Var getLocalVars() {
		return localVars;
	}

	public void addLocalVars(Collection<Var> params) {
		for (Var v : params)
			addLocalVar(v);
	}

	public void addLocalVars(Var[] params) {
		for (Var v : params)
			addLocalVar(v);
	}

	/**
	 * names[i] is paired with params[i], so names must be at least as long as params.
	 */
	public void addLocalVars(String[] names, Var[] params) {
		for (int i = 0; i < params.length; i++)
			addLocalVar(names[i], params[i]);
	}

	public synchronized void removeLocalVar(Var v) {
		if (v.getName().length() == 0)
			throw new ProgramExceptions.SyntaxException(this, "Local variable must have a name");
		localVars.remove(v.getName());
	}

	public void removeLocalVar(String name) {
		localVars.remove(name);
	}

	public void removeLocalVars(Collection<Var> params) {
		for (Var v : params)
			removeLocalVar(v.getName());	
	}

	public void removeLocalVars(Var[] params) {
		for (Var v : params)
			removeLocalVar(v.getName());
	}

	/**
	 * Evaluates a single expression and not statements. Anything printed during evaluation
	 * replaces the expression's value as the result.
	 */
	public synchronized Var expression(String text) {
		noFault = null;
		program = new Program(this, text, false);
		initScript();
		try {
			next();
			lastResult = parseExpression();
		} catch (ProgramExceptions.ScriptException e) {
			if (noFault != null) {
				lastResult = noFault;
				return noFault;
			}
			else
				throw e;
		} catch (Exception e) {
			if (noFault != null) {
				lastResult = noFault;
				return noFault;
			}
			else
				throw new ProgramExceptions.UnknownException(this, e);
		}
		if (printText.length() > 0)
			lastResult = Var.createValue(printText.toString());
		return lastResult;
	}

	/**
	 * Shared driver for all runs. Embedded programs start in outside-text mode, so text before the
	 * first start mark is copied into printText. Any non-script exception is wrapped, unless
	 * noFault supplies a fallback.
	 */
	private void doExecute(Program program) {
		noFault = null;
		stopRequest = false;
		this.program = program;
		initScript();
		try {
			if (program.isEmbedded())
				statementOutside();
			else
				next();
			while (token.tokenType != TokenType.EOF && !stopRequest) {
				statement();
			}
		} catch (ProgramExceptions.ScriptException e) {
			if (noFault != null) {
				// On a fallback, partial output is discarded so that only the noFault value
				// remains as the result.
				printText.setLength(0);
				lastResult = noFault;
				return;
			}
			else
				throw e;
		} catch (Exception e) {
			if (noFault != null) {
				printText.setLength(0);
				lastResult = noFault;
				return;
			}
			else
				throw new ProgramExceptions.UnknownException(this, e);
		}
	}

	/**
	 * Rewinds the program first, so one compiled Program can be run many times.
	 */
	public synchronized Var execute(Program program) {
		program.resetPosition();
		doExecute(program);
		if (printText.length() > 0)
			lastResult = Var.createValue(printText.toString());
		return lastResult;
	}

	public Var execute(String text) {
		return execute(new Program(this, text, false));
	}

	/**
	 * The given variables are visible only for this run and are removed in finally, even when the
	 * run throws.
	 */
	public synchronized Var execute(String text, Collection<Var> params) {
		addLocalVars(params);
		try {
			return execute(text);
		}
		finally {
			removeLocalVars(params);
		}
	}

	public synchronized Var execute(String text, Var[] params) {
		addLocalVars(params);
		try {
			return execute(text);
		}
		finally {
			removeLocalVars(params);
		}
	}

	public synchronized Var execute(String text, String[] names, Var[] params) {
		addLocalVars(names, params);
		try {
			return execute(text);
		}
		finally {
			removeLocalVars(params);
		}
	}

	public Var execute(String text, Var v1) {
		return execute(text, new Var[] {v1});
	}

	public Var execute(String text, Var v1, Var v2) {
		return execute(text, new Var[] {v1, v2});
	}

	public Var execute(String text, Var v1, Var v2, Var v3) {
		return execute(text, new Var[] {v1, v2, v3});
	}

	/**
	 * Unlike execute(Program), this does not reset the program position before running. It returns
	 * the printed text if there is any, otherwise the result's string, and an empty string when
	 * there is no result.
	 */
	public synchronized String executeEmbedded(Program program) {
		doExecute(program);
		if (printText.length() > 0)
			return printText.toString();
		else
			return lastResult == null ? "" : lastResult.asString();
	}

	public String executeEmbedded(String text, String startMark, String endMark) {
		return executeEmbedded(new Program(this, text, startMark, endMark, false));
	}

	public String executeEmbedded(String text) {
		return executeEmbedded(new Program(this, text, defaultStartMark, defaultEndMark, false));
	}

	public synchronized String executeEmbedded(String text, Var[] params) {
		addLocalVars(params);
		try {
			return executeEmbedded(new Program(this, text, defaultStartMark, defaultEndMark, false));
		}
		finally {
			removeLocalVars(params);
		}
	}

	public synchronized String executeEmbedded(String text, Collection<Var> params) {
		addLocalVars(params);
		try {
			return executeEmbedded(new Program(this, text, defaultStartMark, defaultEndMark, false));
		}
		finally {
			removeLocalVars(params);
		}
	}

	public String executeEmbedded(String text, Var v1) {
		return executeEmbedded(text, new Var[] {v1});
	}

	public String executeEmbedded(String text, Var v1, Var v2) {
		return executeEmbedded(text, new Var[] {v1, v2});
	}

	public String executeEmbedded(String text, Var v1, Var v2, Var v3) {
		return executeEmbedded(text, new Var[] {v1, v2, v3});
	}

	/**
	 * Builds a result on first request: the printed text if there is any, otherwise an empty Var.
	 */
	public synchronized Var getResult() {
		if (lastResult == null) {
			if (printText != null && printText.length() > 0)
				lastResult = Var.createValue(printText.toString());
			else
				lastResult = new Var();
		}
		return lastResult;
	}

	/**
	 * Returns a new Program built from the current one.
	 */
	public Program getProgram() {
		return new Program(program);
	}

	/**
	 * Compiles with the given marks without touching the program field.
	 */
	public Program compile(String text, String startMark, String endMark) {
		return new Program(this, text, startMark, endMark, true);
	}

	/**
	 * Unlike the other compile, this also makes the new program this script's current one.
	 */
	public Program compile(boolean embedded, String text) {
		if (embedded)
			program = new Program(this, text, defaultStartMark, defaultEndMark, true);
		else
			program = new Program(this, text, true);
		return program;
	}

	/**
	 * Lists every token's text form up to and including EOF. It replaces this script's current
	 * program as a side effect.
	 */
	public List<String> tokenize(boolean embedded, String text) {
		List<String> list = new ArrayList<String>(1000);
		if (embedded)
			program = new Program(this, text, defaultStartMark, defaultEndMark, false);
		else
			program = new Program(this, text, false);
		do {
			next();
			list.add(token.toString());
		} while (token.tokenType != TokenType.EOF);
		return list;
	}

	/**
	 * The shared instance is created lazily under the class lock, and each call runs the text on
	 * it.
	 */
	public static synchronized Var globalExecute(String program) {
		if (globalScript == null)
			globalScript = new Script();
		return globalScript.execute(program);
	}

}
