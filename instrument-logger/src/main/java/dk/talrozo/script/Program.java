package dk.talrozo.script;

import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.Complex;
import dk.talrozo.vars.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Program {
	private String sourceProgram;
	private Token[] compiledProgram;
	private int line;
	private int index = 0;
	private StringBuilder sb;
	private String startMark;
	private String endMark;
	
	static boolean localSyntax = true;
	
	Script script;

	private static Map<String, Token> reservedWordsList; 
	private static final Token TOKEN_WHITESPACE = new Token(TokenType.WHITESPACE);
	private static final Token TOKEN_SEMICOLON = new Token(TokenType.SEMICOLON);
	private static final Token TOKEN_EOF = new Token(TokenType.EOF);

	private static final String numberDigitsLetters = "YZEPTGMkmunpfazoObBhHe";
	private static final String numberDigitsDigits = "0123456789";
	private static final String numberDigitsHex = "abcdefABCDEF$";
	private static final String numberDigits = numberDigitsDigits + numberDigitsLetters + numberDigitsHex + ".";

	static {
		initReservedWord();
	}
	
	class ProgramPosition {
		private int line;
		private int index;
		
		public ProgramPosition(int index, int line) {
			this.index = index;
			this.line = line;
		}
		
	}

	private void compile() {
		List<Token> list = new ArrayList<>();
		
		Token t;
		boolean outside = (startMark != null);
		do {
			if(outside) {
				t = nextTokenOutsideProgram();
				outside = false;
			} else {
				t = nextTokenWhiteSpace();
				if(t.tokenType == TokenType.END_MARK) {
					outside = true;
				}
			}
			list.add(t);
		} while(t.tokenType != TokenType.EOF);
		compiledProgram = list.toArray(new Token[0]);
		line = 0;
		index = 0;
	}
	
	public Program(Program program) {
		this(program.script, program.sourceProgram, program.startMark, program.endMark, true);
	}

	public Program(Script script, String program, boolean compile) {
		this.sourceProgram = program;
		this.compiledProgram = null;
		this.sb = new StringBuilder();
		this.line = 0;
		this.startMark = null;
		this.endMark = null;
		this.script = script;
		if(compile) {
			compile();
		}
	}

	public Program(Script script, String program, String startMark, String endMark, boolean compile) {
		this(script, program, false);
		
		if((startMark != null) || (endMark != null)) {
			this.compiledProgram = null;
			this.startMark = startMark;
			this.endMark = endMark;
			if ((startMark == null) || (startMark.length() == 0))
				throw new ProgramExceptions.SyntaxException(script, "start mark is undefined");
			if ((endMark == null) || (endMark.length() == 0))
				throw new ProgramExceptions.SyntaxException(script, "end mark is undefined");		
		}
		
		if(compile) {
			compile();
		}
	}
	
	public char next() {
		if (index < sourceProgram.length()) {
			char c = sourceProgram.charAt(index++);
			if (c == '\n')
				line++;
			return c;
			}
		else
			return 0;
	}
	
	public char nextPeek() {
		if(index<sourceProgram.length())
			return sourceProgram.charAt(index);
		else
			return 0;		
	}

	public char nextNextPeek() {
		if(index<sourceProgram.length()-1)
			return sourceProgram.charAt(index+1);
		else
			return 0;		
	}
	
	public ProgramPosition getPosition() {
		return new ProgramPosition(index, line);
	}
	
	public void setPosition(ProgramPosition pp) {
		index = pp.index;
		line = pp.line;
	}
	
	public void resetPosition() {
		index = 0;
		line = 0;
	}
	
	private boolean nextIsStartMark() {
		int n =  startMark.length()-1;
		for (int i=0; i<n; i++) {
			if (index+i >= sourceProgram.length() || sourceProgram.charAt(index+i) != startMark.charAt(i+1))
				return false;
		}
		index += n;
		return true;
	}

	private boolean nextIsEndMark() {
		int n =  endMark.length()-1;
		for (int i=0; i<n; i++) {
			if (index+i >= sourceProgram.length() || sourceProgram.charAt(index+i) != endMark.charAt(i+1))
				return false;
		}
		index += n;
		return true;
	}
	

	private static void initReservedWord() {
		reservedWordsList = new HashMap<>();
		reservedWordsList.put("IF", new Token(TokenType.IF));
		reservedWordsList.put("ELSEIF", new Token(TokenType.ELSEIF));
		reservedWordsList.put("ELSE", new Token(TokenType.ELSE));
		reservedWordsList.put("ENDIF", new Token(TokenType.ENDIF));
		reservedWordsList.put("REPEAT", new Token(TokenType.REPEAT));
		reservedWordsList.put("UNTIL", new Token(TokenType.UNTIL));
		reservedWordsList.put("FOR", new Token(TokenType.FOR));
		reservedWordsList.put("TO", new Token(TokenType.TO));
		reservedWordsList.put("DOWNTO", new Token(TokenType.DOWNTO));
		reservedWordsList.put("ENDFOR", new Token(TokenType.ENDFOR));
		reservedWordsList.put("FOREACH", new Token(TokenType.FOREACH));
		reservedWordsList.put("IN", new Token(TokenType.IN));
		reservedWordsList.put("ENDFOREACH", new Token(TokenType.ENDFOREACH));
		reservedWordsList.put("WHILE", new Token(TokenType.WHILE));
		reservedWordsList.put("DO", new Token(TokenType.DO));
		reservedWordsList.put("ENDWHILE", new Token(TokenType.ENDWHILE));
		reservedWordsList.put("RETURN", new Token(TokenType.RETURN));
		reservedWordsList.put("BREAK", new Token(TokenType.BREAK));
		reservedWordsList.put("AND", new Token(TokenType.AND));
		reservedWordsList.put("OR", new Token(TokenType.OR));
		reservedWordsList.put("NOT", new Token(TokenType.NOT));
		reservedWordsList.put("BITAND", new Token(TokenType.BITAND));
		reservedWordsList.put("BITOR", new Token(TokenType.BITOR));
		reservedWordsList.put("BITXOR", new Token(TokenType.BITXOR));
		reservedWordsList.put("BITNOT", new Token(TokenType.BITNOT));
		reservedWordsList.put("MOD", new Token(TokenType.MODULUS));
		reservedWordsList.put("VAR", new Token(TokenType.VAR));
		reservedWordsList.put("GLOBALVAR", new Token(TokenType.GLOBALVAR));
	}
	
	/*
	 * Get Token from text outside the embedded program
	 */
	public Token nextTokenOutsideProgram() {
		if (compiledProgram != null) {
			return index < compiledProgram.length ? compiledProgram[index++] : TOKEN_EOF;
		}
		
		sb.setLength(0);		
		for (;;) {
			char c = next();
			if (c == startMark.charAt(0) && nextIsStartMark()) {
				return new Token(TokenType.START_MARK, sb.toString());				
			}
			
			if (c == 0) {
				return new Token(TokenType.EOF, sb.toString());
			}
			sb.append(c);
		}
		
	}	
	

	/*
	 * Get Token								
	 */
	@SuppressWarnings("incomplete-switch")
	public Token nextTokenWhiteSpace() {
		if (compiledProgram != null) {
			return index < compiledProgram.length ? compiledProgram[index++] : TOKEN_EOF;
		}

		char c;

		c = next();
		if (Character.isWhitespace(c)) {
			while (Character.isWhitespace(nextPeek())) {
				c = next();
			}
			return TOKEN_WHITESPACE;
		}

		if(c == 0)
			return TOKEN_EOF;
		
		if (endMark != null && endMark.charAt(0) == c && nextIsEndMark()) {
			return new Token(TokenType.END_MARK);				
		}

		if (Character.isDigit(c) || c=='$') {
			boolean isFloat = false, isInt = false, isBin = false, isComplex=false, isBytes = false;
			int base = 10;
			double scale = 1.0d;
			sb.setLength(0);
			sb.append(c);
			char cn = nextPeek();
			if (c == '$') {
				base = 16;
				isInt = true;
				sb.setLength(0);
			} else if (c == '0' && (cn == 'x' || cn == 'X')) {
				base = 16;
				isInt = true;
				sb.setLength(0);
				c = next();
				cn = nextPeek();
			} else if (c == '0' && (cn == 'b' || cn == 'B')) {
				base = 2;
				isInt = true;
				sb.setLength(0);
				c = next();
				cn = nextPeek();
			}
			while (numberDigits.indexOf(cn) >= 0) {
				sb.append(cn);		
				c = next();
				cn = nextPeek();
			}	
			if(cn == 'i' && "kMGTPEZY".indexOf(sb.charAt(sb.length()-1)) >= 0) {
				isBin = true;
				c = next();
				cn = nextPeek();
			}
			if(sb.toString().indexOf('.') >= 0)//4 is int, 4. is float
				isFloat = true;

			cn = nextPeek();
			if (!isBin && (cn == 'i' || cn == 'j')) {
				Complex.complexChar = cn;
				isComplex = true;
				c = next(); // remove i
			}

			if(base == 10) {					// only decimal numbers take a suffix letter; HEX,OCT,BIN keep their letters as digits
				switch(sb.charAt(sb.length()-1)) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9': {
					// an exponent without sign, e.g. 1e5, makes it a float
					for (int i = sb.length()-1; i >= 1; i--) {
						if (sb.charAt(i) == 'e' || sb.charAt(i) == 'E') {
							isFloat = true;
							break;
						}
					}
				} break;
				case 'H':
				case 'h': {
					isInt = true;
					base = 16;
					sb.setLength(sb.length()-1);
				} break;
				case 'b':
				case 'B': {
					isInt = true;
					base = 2;
					sb.setLength(sb.length()-1);
				} break;
				case 'O':
				case 'o': {
					isInt = true;
					base = 8;
					sb.setLength(sb.length()-1);
				} break;
				case 'E':
				case 'e': {
					isFloat = true;
					if ((cn == '+' || cn == '-') && numberDigitsDigits.indexOf(nextNextPeek())>=0) {
						sb.append(cn); 
						c = next();
						cn = nextPeek(); 
						while (numberDigitsDigits.indexOf(cn) >= 0) {
							sb.append(cn);		
							c = next();
							cn = nextPeek();		
						} 
						if ((cn == 'i' || cn == 'j') && !isComplex) {
							Complex.complexChar = cn;
							isComplex = true;
							c = next();
						}
					}					
					else if(sb.charAt(sb.length()-1)=='E') {
						scale = 1E18d;
						if(isBin)
							scale = Math.pow(2, 60);
						sb.setLength(sb.length()-1);
					} else {
						throw new ProgramExceptions.SyntaxException(script, "Number is not valid");
					}
				} break;
				case 'y': {
					scale = 1e-24;
					isFloat = true;
					sb.setLength(sb.length()-1);
				} break;
				case 'z': {
					scale = 1e-21;
					isFloat = true;
					sb.setLength(sb.length()-1);
				} break;
				case 'a': {
					scale = 1e-18;
					isFloat = true;
					sb.setLength(sb.length()-1);
				} break;
				case 'f': {
					scale = 1e-15;
					isFloat = true;
					sb.setLength(sb.length()-1);
				} break;
				case 'p': {
					scale = 1e-12;
					isFloat = true;
					sb.setLength(sb.length()-1);
				} break;
				case 'n': {
					scale = 1e-9;
					isFloat = true;
					sb.setLength(sb.length()-1);
				} break;
				case 'u': {
					scale = 1e-6;
					isFloat = true;
					sb.setLength(sb.length()-1);
				} break;
				case 'm': {
					scale = 1e-3;
					isFloat = true;
					sb.setLength(sb.length()-1);
				} break;
				case 'k': {
					scale = 1e3;
					isFloat = true;
					if(isBin)
						scale = Math.pow(2, 10);
					sb.setLength(sb.length()-1);
				} break;
				case 'M': {
					scale = 1e6;
					isFloat = true;
					if(isBin)
						scale = Math.pow(2, 20);
					sb.setLength(sb.length()-1);
				} break;
				case 'G': {
					scale = 1e9;
					isFloat = true;
					if(isBin)
						scale = Math.pow(2, 30);
					sb.setLength(sb.length()-1);
				} break;
				case 'T': {
					scale = 1e12;
					isFloat = true;
					if(isBin)
						scale = Math.pow(2, 40);
					sb.setLength(sb.length()-1);
				} break;
				case 'P': {
					scale = 1e15;
					isFloat = true;
					if(isBin)
						scale = Math.pow(2, 50);
					sb.setLength(sb.length()-1);
				} break;
				case 'Z': {
					scale = 1e21d;
					isFloat = true;
					sb.setLength(sb.length()-1);
					if(isBin)
						scale = Math.pow(2, 70);
				} break;								
				case 'Y': {
					scale = 1e24d;
					isFloat = true;
					sb.setLength(sb.length()-1);
					if(isBin)
						scale = Math.pow(2, 80);
				} break;
				}
			}
			else if(base == 16) {
				if(sb.charAt(sb.length()-1)=='$') {
					isBytes = true;
					base = 16;
					sb.setLength(sb.length()-1);
				}				
			}

			Var v = new Var();
			if(isInt&&isFloat)
				throw new ProgramExceptions.SyntaxException(script, "Number is not valid");
			if (isComplex) {
				v.set(new Complex(0.0d,Double.parseDouble(sb.toString())*scale));
			} else if(isBytes) {	// Convert to []byte values, always in pairs i.e. $646c$ is [0x64, 0x6c]
				ByteBuffer bb = new ByteBuffer();
				for(int i=0;i<sb.length();i+=2) {
					String s = sb.substring(i, Math.min(i+2, sb.length()));
					bb.append((byte)Integer.parseInt(s,16));
				}
				v.set(bb.getAsArray());
			} else if(isFloat) {
				v.set(Double.parseDouble(sb.toString())*scale);
			} else { // Must be an int
				v.set(Long.parseLong(sb.toString(), base));
			}
			return new Token(TokenType.VALUE,"", v);
		} 

		else if (Character.isLetter(c)) {
			sb.setLength(0);
			sb.append(c);
			c = nextPeek();
			while (Character.isLetterOrDigit(c) || c == '_') {
				sb.append(next());
				c = nextPeek();
			}
			String s = sb.toString();
			Token t = reservedWordsList.get(s.toUpperCase());
			return (t != null ? t : new Token(TokenType.IDENTIFIER, s));
		} 

		else {

			switch(c) {

			case ' ':
			case '\t':
			case '\r':
			case '\n': 
				return TOKEN_WHITESPACE;

			case '&': {
				char cn = nextPeek();
				if(cn=='&') {
					c = next(); //remove this &
					return new Token(TokenType.AND);
				} 
				return new Token(localSyntax? TokenType.AND:TokenType.BITAND);
			}

			case '|': {
				char cn = nextPeek();
				if(cn=='|') {
					c = next(); //remove this |
					return new Token(TokenType.OR);
				} 
				return new Token(localSyntax? TokenType.OR:TokenType.BITOR);
			}

			case '?':
				return new Token(TokenType.QUESTIONMARK);
			case '/': {
				char cn = nextPeek();
				if (cn == '*') { // /* */ - multiline comment
					c = next(); // remove *
					do {
						c = next();
						if(c==0)
							throw new ProgramExceptions.UnexpectedEofException(script, "Missing */");
					} while (!(c == '*' && nextPeek() == '/'));
					next(); // remove '/' from comment end
					return TOKEN_WHITESPACE;
				} 
				
				if (cn == '/') {
					c = next(); // remove /
					do {
						c = next(); 
					} while (c != '\r' && c != '\n' && c!=0);
					return TOKEN_WHITESPACE;
				} 
				return new Token(TokenType.DIVIDE);
			}

			case '*': return new Token(TokenType.MULTIPLY);


			case ',':
				return new Token(TokenType.COMMA);
	
			case '-':
				return new Token(TokenType.MINUS);
				
			case '+':
				return new Token(TokenType.PLUS);

			case '(':
				return new Token(TokenType.BRACKETBEGIN);

			case ')':
				return new Token(TokenType.BRACKETEND);

			case '[':
				return new Token(TokenType.SQUAREBRACKETBEGIN);

			case ']':
				return new Token(TokenType.SQUAREBRACKETEND);

			case '%':
				return new Token(TokenType.MODULUS);

			case '~':
				return new Token(TokenType.BITNOT);
			
			case '^':{ 
				return new Token(TokenType.BITXOR);
			}
			case '=': {
				char cn = nextPeek();
				if(cn=='=') {
					c = next(); // remove =
					return new Token(TokenType.COMPARE_EQUAL);
				} 
				return new Token(TokenType.ASSIGN);
			}

			case '.': {
					return new Token(TokenType.POINT);
			}

			case '!': { 
				char cn = nextPeek();
				if(cn=='=') {
					c = next(); // remove =
					return new Token(TokenType.COMPARE_NOT_EQUAL);
				}
				return new Token(TokenType.NOT);
			}


			case ':': {
				char cn = nextPeek();
				if(cn=='=') {
					c = next(); // remove =
					return new Token(TokenType.ASSIGN);
				}
				return new Token(TokenType.COLON);
			}

			case '>': {
				char cn = nextPeek();
				if(cn=='>') {
					c = next(); // remove >
					return new Token(TokenType.SHIFT_RIGHT);
				}
				if(cn=='=') {
					c = next(); // remove '='
					return new Token(TokenType.COMPARE_GREATER_EQUAL);
				}			
				return new Token(TokenType.COMPARE_GREATER);
			}

			case '<': {
				char cn = nextPeek();
				if(cn=='<') {
					c = next(); // remove <
					return new Token(TokenType.SHIFT_LEFT);
				}
				if(cn=='=') {
					c = next(); // remove =
					return new Token(TokenType.COMPARE_LESS_EQUAL);
				}
				if(cn=='>') {
					c = next(); // remove >
					return new Token(TokenType.COMPARE_NOT_EQUAL);
				}			
				return new Token(TokenType.COMPARE_LESS);
			}

			case ';':
				return TOKEN_SEMICOLON;

			case '"':
			{
				sb.setLength(0);				
				c = next();
				boolean longString = false;
				if(c=='"') {
					if (nextPeek()=='"') {
						c = next();
						c = next();
						longString = true;
						if(c == '"' && nextPeek()=='"' && nextNextPeek()=='"') {
							next();
							next();
							return new Token(TokenType.STRING, "");
						}
					} else {
						return new Token(TokenType.STRING,"");						
					}						
				}
				while (longString || c != '"') {
					if(c==0)
						throw new ProgramExceptions.UnexpectedEofException(script, "Missing \"");
					if (!longString && (c == '\n' || c == '\r'))
						throw new ProgramExceptions.ExpectedException(script, "Linebreak found before \"");
					if (c == '\\')
						switch(c = next()) {
						case 0: throw new ProgramExceptions.SyntaxException(script, "unexpected EOF");
						case 'n':  c = '\n'; break;
						case 'r':  c = '\r'; break;
						case 't':  c = '\t'; break;
						case 'b':  c = '\b'; break;
						case 'x': {						// \x00
							int i = Character.getNumericValue(next())	* 16;
							i += Character.getNumericValue(next());
							c = (char)i;
						} break;
						case 'u': {						// \u0000
							int i = Character.getNumericValue(next())	* 16 * 16 * 16;
							i += Character.getNumericValue(next())	* 16 * 16;
							i += Character.getNumericValue(next())	* 16;
							i += Character.getNumericValue(next());
							c = (char)i;
						} break;						
						case ' ':       c = ' '; break;
						case '\\':      c = '\\'; break;
						case '\"':      c = '"'; break;
						case '\'':      c = '\''; break;
						default:        sb.append('\\'); break;
						}
					sb.append(c);
					if(longString) {
						c = next();
						if(c == '"' && nextPeek()=='"') {
							c = next();
							c = next();
							if(c=='"') {
								return new Token(TokenType.STRING, sb.toString());
							}
							sb.append("\"\"");
						}
						continue;
					}
					c = next();
				}
				return new Token(TokenType.STRING, sb.toString());
			}

			default:      
				throw new ProgramExceptions.InvalidException(script,"<" + c + "> is not a valid token");
			}
		}
	}

	public boolean isCompiled() {
		if(compiledProgram != null)
			return true;
		else
			return false;
	}
	
	public boolean isEmbedded() {
		if(startMark!=null)
			return true;
		else
			return false;
	}
	
	public String getExtract() {
		if(compiledProgram != null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int i = index-120;
		if (i<0)
			i = 0;
		sb.append(sourceProgram.substring(i, index));
		sb.append("____<----____");
		i = index+120;
		if(i>sourceProgram.length())
			i =sourceProgram.length();
		sb.append(sourceProgram.substring(index, i));
		return sb.toString();
	}

	
	
	/*
	 * Get Token, skipping whitespace
	 */
	public Token nextToken() {
		Token token;		
		while((token = nextTokenWhiteSpace()) == TOKEN_WHITESPACE);			
		return token;
	}	

}
