/*
 * Lists every kind a Token can carry: punctuation and arithmetic, bit and comparison operators,
 * control-flow keywords with their closing words, and the bookkeeping kinds UNDEF, EOF, START_MARK
 * and END_MARK.
 */
package dk.talrozo.script;

enum TokenType {
	/**
	 * UNDEF is the kind a Token built with no arguments gets.
	 */
	UNDEF, EOF,
	WHITESPACE, STRING, 
	IDENTIFIER, BRACKETBEGIN, BRACKETEND, SQUAREBRACKETBEGIN, SQUAREBRACKETEND, 
	PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, ASSIGN, SHIFT_LEFT, SHIFT_RIGHT, 
	COMPARE_GREATER_EQUAL, COMPARE_NOT_EQUAL, COMPARE_LESS_EQUAL, COMPARE_LESS, COMPARE_GREATER, COMPARE_EQUAL, 
	COLON, SEMICOLON, COMMA, POINT, QUESTIONMARK, 
	NOT, AND, OR, 
	BITNOT, BITXOR, BITAND, BITOR, 
	IF, ELSE, ELSEIF, ENDIF, 
	REPEAT, UNTIL, 
	FOR, TO, DOWNTO, DO, ENDFOR, 
	WHILE, ENDWHILE, 
	FOREACH, IN, ENDFOREACH, 
	RETURN, BREAK, VAR, VALUE, GLOBALVAR, 
	END_MARK, START_MARK
	
}
