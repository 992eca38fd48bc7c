/*
 * Static text helpers used by every user field and device reply: numbers with SI prefixes in and
 * out (parseDoubleEE, formatDoubleEE), integers with an optional 0x hex prefix (parseInt,
 * parseLong, isInt), h:m:s times (parseHMS), quoting and backslash escapes (unQuote,
 * decodeEscape, printableString), hex, binary and zero-padded decimal text of bytes and numbers,
 * list/string conversion, file name cleaning, plain number text (fixNumber) and padding.
 * The SI letters are the ones the script language reads after a number: y z a f p n u m k M G T P
 * E Z Y, with the micro sign accepted as u.
 */
package dk.talrozo.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Prefix letters from 1e-24 to 1e24 in steps of 1e3; index 8 is no prefix.
	 */
	private static final String siPrefixes = "yzafpnum kMGTPEZY";
	private static final int siUnit = 8;

	/**
	 * Limit letters accepted as minSI, from no prefix ('_') down to yocto.
	 */
	private static final String siLimits = "_munpfazy";

	private static final int defaultDigits = 6;

	private static final Pattern plainNumber = Pattern.compile("[+-]?(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))([eE][+-]?[0-9]+)?");
	private static final Pattern specialNumber = Pattern.compile("[+-]?(Infinity|NaN)");

	/**
	 * Reads a number that may end in an SI prefix letter, with or without a space before it:
	 * "4.7k" gives 4700, "100 m" gives 0.1, "2.2u" and "2.2µ" give 2.2e-6, "1E" gives 1e18 and
	 * "1e3" gives 1000. Surrounding spaces are ignored. Null, empty or any other text, e.g. "5V"
	 * or "abc", gives NaN instead of an exception.
	 */
	public static double parseDoubleEE(String s) {
		if (s == null) return Double.NaN;
		s = s.trim();
		if (s.length() == 0) return Double.NaN;
		if (plainNumber.matcher(s).matches() || specialNumber.matcher(s).matches())
			return Double.parseDouble(s);
		char c = s.charAt(s.length() - 1);
		if (c == '\u00B5' || c == '\u03BC') c = 'u';
		int i = siPrefixes.indexOf(c);
		if (i < 0 || i == siUnit) return Double.NaN;
		String n = s.substring(0, s.length() - 1).trim();
		if (!plainNumber.matcher(n).matches()) return Double.NaN;
		// The multiplier is applied as a power of ten in one step, so 4.7k is exactly 4700.0.
		return new BigDecimal(n).scaleByPowerOfTen((i - siUnit) * 3).doubleValue();
	}

	/**
	 * Same as formatDoubleEE(v, false): up to 6 significant digits and no space.
	 */
	public static String formatDoubleEE(double v) {
		return formatDoubleEE(v, false, -1, '.');
	}

	/**
	 * With space set, a space goes between the number and the prefix, or after the number when
	 * there is no prefix, so a unit can follow directly: 1500 gives "1.5 k", 5 gives "5 ".
	 */
	public static String formatDoubleEE(double v, boolean space) {
		return formatDoubleEE(v, space, -1, '.');
	}

	public static String formatDoubleEE(double v, boolean space, int digits) {
		return formatDoubleEE(v, space, digits, '.');
	}

	/**
	 * Formats v with an engineering SI prefix, so the number part lies from 1 to below 1000.
	 * digits above 0 gives exactly that many significant digits, trailing zeros kept, so the text
	 * has a known length (12345 with 4 digits is "12.35k", 1 with 4 is "1.000"). digits of 0 or
	 * less gives up to 6 significant digits with trailing zeros dropped (0.0015 is "1.5m").
	 * minSI is the smallest prefix used ('_' for none, or one of m u n p f a z y; any other
	 * character means no limit). Smaller values are shown with that prefix and the decimals a
	 * value of 1 would get, so precision is limited: 1.234e-5 with 4 digits and minSI 'm' is
	 * "0.012m". Beyond the prefixes (1e27 and up, or below 1e-24) an exponent is written
	 * instead. NaN and infinities give Double.toString's text.
	 */
	public static String formatDoubleEE(double v, boolean space, int digits, char minSI) {
		if (Double.isNaN(v) || Double.isInfinite(v)) return Double.toString(v);
		boolean fixed = digits > 0;
		int d = fixed ? digits : defaultDigits;
		String sp = space ? " " : "";
		if (v == 0.0) {
			return (fixed && d > 1 ? "0." + repeat('0', d - 1) : "0") + sp;
		}
		BigDecimal bd = new BigDecimal(v).round(new MathContext(d, RoundingMode.HALF_UP));
		// Exponent of the leading digit, taken after rounding so 999.9996 becomes 1.00000k.
		int e = bd.precision() - bd.scale() - 1;
		int eng = Math.floorDiv(e, 3) * 3;
		String exp = "";
		int limit = siLimits.indexOf(minSI);
		int decimals;
		if (limit >= 0 && eng < -3 * limit) {
			eng = -3 * limit;
			decimals = d - 1;
		} else {
			decimals = d - (e - eng + 1);
		}
		if (eng > 24 || eng < -24) {
			exp = "E" + eng;
		}
		BigDecimal m = bd.scaleByPowerOfTen(-eng).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP);
		if (m.signum() == 0) m = m.abs();
		String s = m.toPlainString();
		if (!fixed && s.indexOf('.') >= 0) {
			int i = s.length();
			while (s.charAt(i - 1) == '0') i--;
			if (s.charAt(i - 1) == '.') i--;
			s = s.substring(0, i);
		}
		String prefix = exp.length() > 0 ? exp : siPrefixes.substring(eng / 3 + siUnit, eng / 3 + siUnit + 1).trim();
		if (exp.length() > 0) return s + exp + sp;
		return s + sp + prefix;
	}

	/**
	 * Integer with an optional sign and an optional 0x/0X hex prefix; surrounding spaces are
	 * ignored. Hex takes up to 8 digits and wraps to int, so "0xFFFFFFFF" gives -1. Any other
	 * text, including a decimal point, throws NumberFormatException.
	 */
	public static int parseInt(String s) {
		s = s.trim();
		if (isHex(s)) return (int)parseHex(s, 8);
		return Integer.parseInt(s);
	}

	/**
	 * As parseInt for long; hex takes up to 16 digits.
	 */
	public static long parseLong(String s) {
		s = s.trim();
		if (isHex(s)) return parseHex(s, 16);
		return Long.parseLong(s);
	}

	private static boolean isHex(String s) {
		int i = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
		return s.length() > i + 2 && s.charAt(i) == '0' && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X');
	}

	private static long parseHex(String s, int maxDigits) {
		boolean neg = s.startsWith("-");
		int i = (neg || s.startsWith("+")) ? 3 : 2;
		String h = s.substring(i);
		if (h.length() > maxDigits || h.startsWith("+") || h.startsWith("-"))
			throw new NumberFormatException("Invalid hex number <" + s + ">");
		long v = Long.parseUnsignedLong(h, 16);
		return neg ? -v : v;
	}

	/**
	 * True when parseInt accepts the text.
	 */
	public static boolean isInt(String s) {
		try {
			parseInt(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads seconds, m:s or h:m:s (any number of colon parts, each worth 60 of the next) with an
	 * optional sign and fraction on the last part: "1:02:03.5" gives 3723.5, "-0:30" gives -30,
	 * "12.5" gives 12.5. Bad text throws NumberFormatException.
	 */
	public static double parseHMS(String s) {
		s = s.trim();
		boolean neg = s.startsWith("-");
		if (neg || s.startsWith("+")) s = s.substring(1);
		String[] parts = s.split(":", -1);
		double v = 0.0;
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			if (!p.matches(i == parts.length - 1 ? "[0-9]*\\.?[0-9]*" : "[0-9]+") || p.length() == 0 || p.equals("."))
				throw new NumberFormatException("Invalid time <" + s + ">");
			v = v * 60.0 + Double.parseDouble(p);
		}
		return neg ? -v : v;
	}

	/**
	 * Removes one pair of double quotes around the text; other text is returned as is.
	 */
	public static String unQuote(String str) {
		if (str.length() > 1 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"')
			return str.substring(1, str.length() - 1);
		else
			return str;
	}

	/**
	 * Turns backslash escapes into the characters they stand for: \r \n \t \b \f \0 \e (ESC),
	 * \\ \" \', \xHH for a byte value and \\uHHHH for a unicode char. An unknown escape gives the
	 * character itself and a lone trailing backslash is kept. Null gives null.
	 */
	public static String decodeEscape(String s) {
		if (s == null || s.indexOf('\\') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			c = s.charAt(++i);
			switch (c) {
			case 'r': sb.append('\r'); break;
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case '0': sb.append('\0'); break;
			case 'e': sb.append((char)27); break;
			case 'x':
				if (isHexDigits(s, i + 1, 2)) {
					sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else
					sb.append(c);
				break;
			case 'u':
				if (isHexDigits(s, i + 1, 4)) {
					sb.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				} else
					sb.append(c);
				break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	private static boolean isHexDigits(String s, int start, int count) {
		if (start + count > s.length()) return false;
		for (int i = start; i < start + count; i++)
			if (Character.digit(s.charAt(i), 16) < 0) return false;
		return true;
	}

	/**
	 * Shows control characters as escapes, as the script values do: "*IDN?\r\n" gives
	 * "*IDN?\\r\\n". Null gives "".
	 */
	public static String printableString(String s) {
		return dk.talrozo.vars.Support.addEscape(s);
	}

	/**
	 * Hex codes of the characters separated by spaces: "A\r" gives "41 0D"; chars above 255 give
	 * four digits. Null gives "".
	 */
	public static String hexString(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length() * 3);
		for (int i = 0; i < s.length(); i++) {
			if (i > 0) sb.append(' ');
			char c = s.charAt(i);
			sb.append(c > 255 ? hex4(c) : hex2(c));
		}
		return sb.toString();
	}

	/**
	 * Bytes as two hex digits each, separated by spaces: {1, 0xAB} gives "01 AB". Null gives "".
	 */
	public static String hexN(byte[] b) {
		if (b == null) return "";
		StringBuilder sb = new StringBuilder(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			if (i > 0) sb.append(' ');
			sb.append(hex2(b[i]));
		}
		return sb.toString();
	}

	/**
	 * Bytes as two hex digits each with no separator, the form between $ marks that the script
	 * language reads back as bytes: {0x64, 0x6C} gives "646C". Null gives "".
	 */
	public static String hexNN(byte[] b) {
		if (b == null) return "";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) sb.append(hex2(x));
		return sb.toString();
	}

	/**
	 * Low 8 bits as two upper-case hex digits; a byte -1 gives "FF".
	 */
	public static String hex2(int v) {
		return hex(1, v);
	}

	/**
	 * Low 16 bits as four upper-case hex digits.
	 */
	public static String hex4(int v) {
		return hex(2, v);
	}

	/**
	 * All 64 bits as sixteen upper-case hex digits; -1 gives "FFFFFFFFFFFFFFFF".
	 */
	public static String hex16(long v) {
		return hex(8, v);
	}

	/**
	 * The low nBytes bytes of v as 2*nBytes upper-case hex digits.
	 */
	public static String hex(int nBytes, long v) {
		char[] c = new char[nBytes * 2];
		for (int i = c.length - 1; i >= 0; i--) {
			c[i] = Character.toUpperCase(Character.forDigit((int)(v & 0xF), 16));
			v >>>= 4;
		}
		return new String(c);
	}

	/**
	 * Eight binary digits, most significant first: 5 gives "00000101".
	 */
	public static String bin(byte b) {
		char[] c = new char[8];
		for (int i = 0; i < 8; i++) c[i] = (b & (0x80 >> i)) != 0 ? '1' : '0';
		return new String(c);
	}

	/**
	 * Decimal text zero-padded to one, two or three digits: dec2(5) is "05", dec3(5) is "005".
	 * Wider numbers are not cut.
	 */
	public static String dec1(int v) {
		return decN(v, 1);
	}

	public static String dec2(int v) {
		return decN(v, 2);
	}

	public static String dec3(int v) {
		return decN(v, 3);
	}

	private static String decN(int v, int n) {
		String s = Integer.toString(Math.abs(v));
		if (s.length() < n) s = repeat('0', n - s.length()) + s;
		return v < 0 ? "-" + s : s;
	}

	/**
	 * Joins the entries with the delimiter between them; an empty list gives "".
	 */
	public static String listToString(List<String> list, String delimiter) {
		return String.join(delimiter, list);
	}

	/**
	 * Splits at each occurrence of the delimiter, taken literally, and keeps empty entries except
	 * trailing ones, as String.split does. The list can be changed by the caller.
	 */
	public static List<String> stringToList(String s, String delimiter) {
		return new ArrayList<String>(Arrays.asList(s.split(Pattern.quote(delimiter))));
	}

	/**
	 * Drops the characters that are not allowed in a file name on common systems (\ / : * ? " < > |
	 * and control characters) and trims the result, so a valid name comes back unchanged.
	 */
	public static String sanitiseFilename(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c >= ' ' && c != 127 && "\\/:*?\"<>|".indexOf(c) < 0)
				sb.append(c);
		}
		return sb.toString().trim();
	}

	/**
	 * Rewrites a number in plain decimal form without exponent or needless trailing zeros:
	 * "1.0E-5" gives "0.00001", "1200.0" gives "1200", "2.50" gives "2.5". Text that is not a
	 * number is returned unchanged.
	 */
	public static String fixNumber(String s) {
		try {
			BigDecimal bd = new BigDecimal(s.trim()).stripTrailingZeros();
			if (bd.signum() == 0) return "0";
			return bd.toPlainString();
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Left aligned: the filler is added on the right up to len chars; longer text is not cut.
	 */
	public static String formatLeft(String s, int len, char filler) {
		if (s.length() >= len) return s;
		return s + repeat(filler, len - s.length());
	}

	/**
	 * Right aligned: the filler is added on the left, so "42" with 5 and '0' gives "00042".
	 */
	public static String formatRight(String s, int len, char filler) {
		if (s.length() >= len) return s;
		return repeat(filler, len - s.length()) + s;
	}

	/**
	 * Centred: the filler is split between both sides, the odd one going to the right.
	 */
	public static String formatCenter(String s, int len, char filler) {
		if (s.length() >= len) return s;
		int n = len - s.length();
		return repeat(filler, n / 2) + s + repeat(filler, n - n / 2);
	}

	private static String repeat(char c, int n) {
		char[] a = new char[Math.max(n, 0)];
		Arrays.fill(a, c);
		return new String(a);
	}
}
