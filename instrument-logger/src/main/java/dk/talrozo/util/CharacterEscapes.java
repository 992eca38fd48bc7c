/*
 * Conversions between plain text and escaped forms. forSimpleSearch turns a simple search text,
 * where * stands for any run of characters and ? for one character, into a regular expression for
 * String.matches or Pattern.compile; a text starting with '!' is already a regular expression and
 * is passed on without the '!'. fromHTML replaces the character entities of HTML/XML text, such
 * as the values of an instrument's LXI identification document.
 */
package dk.talrozo.util;

public class CharacterEscapes {

	/**
	 * "PS*" gives "\QPS\E.*" and "*" gives ".*", so every other character matches itself;
	 * "!(PS|ACPS)" gives "(PS|ACPS)". Null gives an empty expression.
	 */
	public static String forSimpleSearch(String search) {
		if (search == null) return "";
		if (search.startsWith("!")) return search.substring(1);
		StringBuilder sb = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < search.length(); i++) {
			char c = search.charAt(i);
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					sb.append(java.util.regex.Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(c == '*' ? ".*" : ".");
			} else
				literal.append(c);
		}
		if (literal.length() > 0)
			sb.append(java.util.regex.Pattern.quote(literal.toString()));
		return sb.toString();
	}

	/**
	 * Replaces &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp; and numeric entities
	 * (&amp;#65; &amp;#x41;); an unknown or unterminated entity is left as it is.
	 */
	public static String fromHTML(String s) {
		if (s == null || s.indexOf('&') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int j = c == '&' ? s.indexOf(';', i) : -1;
			if (j > i + 1 && j - i <= 10) {
				String e = s.substring(i + 1, j);
				String r = null;
				if (e.equals("amp")) r = "&";
				else if (e.equals("lt")) r = "<";
				else if (e.equals("gt")) r = ">";
				else if (e.equals("quot")) r = "\"";
				else if (e.equals("apos")) r = "'";
				else if (e.equals("nbsp")) r = "\u00A0";
				else if (e.matches("#[0-9]+")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
				else if (e.matches("#[xX][0-9a-fA-F]+")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
				if (r != null) {
					sb.append(r);
					i = j + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
