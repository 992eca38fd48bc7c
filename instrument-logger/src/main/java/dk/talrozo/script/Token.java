/*
 * Holds one token: its kind, the source text it came from and an optional Var value; the shorter
 * constructors leave text empty and value null, and the no-argument one uses UNDEF as the kind.
 */
package dk.talrozo.script;

import dk.talrozo.vars.Var;

class Token {
	String text;
	Var value;
	TokenType tokenType;

	public Token() {
		text = "";
		value = null;
		tokenType = TokenType.UNDEF;
	}

	public Token(TokenType tokenType) {
		text = "";
		value = null;
		this.tokenType = tokenType;
	}

	public Token(TokenType tokenType, String text) {
		this.text = text;
		value = null;
		this.tokenType = tokenType;
	}

	public Token(TokenType tokenType, String text, Var value) {
		this.text = text;
		this.value = value;
		this.tokenType = tokenType;
	}

	@Override
	public String toString() {
		// Always starts with the kind, then adds the value and the quoted text only when they are
		// present; text must be non-null, or length() throws.
		StringBuilder sb = new StringBuilder();
		sb.append(tokenType.toString());
		if (value != null) {
			sb.append(" value=");
			sb.append(value.asString());
		}
		if (text.length() > 0) {
			sb.append("  text=\"");
			sb.append(text);
			sb.append("\"");
		}
		return sb.toString();
	}
}
