/*
 * Turns numbers and variables into display strings for a chosen display mode. A format is set
 * either from text such as "SI3" or "Hex", or from a mode plus a decimal count; the decimal count
 * rebuilds three DecimalFormat patterns that formatNumber picks between. formatVar walks vectors,
 * matrices, arrays, structs, complex values and byte data, formatting each scalar through
 * formatNumber. formatVarAsList gives the same result as list entries, with nested lists for rows
 * and name/value pairs. The public methods that use the shared formatters are synchronized on the
 * instance.
 */
package dk.talrozo.vars;

import dk.talrozo.util.Complex;
import dk.talrozo.util.Matrix;
import dk.talrozo.util.StringUtil;
import dk.talrozo.util.Vector;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class FormatVar {
	/**
	 * DSI, DE, DX and DD carry a decimal count, which getFormat writes after the letters; the
	 * other modes ignore it.
	 */
	public enum DisplayFormat {
		DSI, DE, DX, DD, DInt, DStr, DHex, DBin
	}

	/**
	 * Lazily created by getDefault and shared by every caller, so changes made to it are seen
	 * everywhere.
	 */
	private static FormatVar defaultFormatVar = null;
	private DisplayFormat displayFormat = DisplayFormat.DSI;
	private int decimals = 3;
	/**
	 * dfE, dfF and dfD are always built, because both constructors reach setDecimals.
	 */
	private DecimalFormat dfE;
	private DecimalFormat dfF;
	private DecimalFormat dfD;
	private boolean spaceBeforeUnit = false;

	public FormatVar() {
		setDecimals(3);
	}

	/**
	 * Accepts the same text as setFormat(String) and throws NumberFormatException when the part
	 * after the letters is not an integer.
	 */
	public FormatVar(String format) {
		setFormat(format);
	}

	public void setSpaceBeforeUnit(boolean spaceBeforeUnit) {
		this.spaceBeforeUnit = spaceBeforeUnit;

	}

	/**
	 * Splits the text into leading letters and a trailing integer, so "SI3" gives "si" and 3.
	 * Unknown letters leave the mode unchanged. With no digits, as in "Hex", dec stays -1.
	 */
	public synchronized void setFormat(String format) {
		String letters = "";
		int dec = -1;
		while (format.length() > 0 && Character.isAlphabetic(format.charAt(0))) {
			letters += format.substring(0,1);
			format = format.substring(1);
		}
		if (format.length() > 0) {
			dec = Integer.parseInt(format);
		}

		letters = letters.toLowerCase();
		if (letters.equals("si")) {
			setFormat(DisplayFormat.DSI);
		} else if (letters.equals("e")) {
			setFormat(DisplayFormat.DE);
		} else if (letters.equals("x")) {
			setFormat(DisplayFormat.DX);
		} else if (letters.equals("d")) {
			setFormat(DisplayFormat.DD);
		} else if (letters.equals("hex")) {
			setFormat(DisplayFormat.DHex);
		} else if (letters.equals("int")) {
			setFormat(DisplayFormat.DInt);
		} else if (letters.equals("string") || letters.equals("str")) {
			setFormat(DisplayFormat.DStr);
		} else if (letters.equals("bin")) {
			setFormat(DisplayFormat.DBin);
		}
		setDecimals(dec);
	}

	public String getFormat() {
		switch (displayFormat) {
		case DSI:
			return "SI" + decimals;
		case DE:
			return "E" + decimals;
		case DX:
			return "X" + decimals;
		case DD:
			return "D" + decimals;
		case DInt: return "Int";
		case DStr: return "Str";
		case DHex: return "Hex";
		case DBin: return "BIN";
		}
		return "";
	}

	@Override
	public FormatVar clone() {
		FormatVar fm = new FormatVar();
		fm.setFormat(displayFormat);
		fm.setDecimals(decimals);
		fm.setSpaceBeforeUnit(spaceBeforeUnit);
		return fm;
	}

	/**
	 * For count 3, deciFrac is "##" and deciDFrac is "00". dfF therefore shows one to three
	 * fraction digits, dfD always shows three, and dfE shows a mantissa such as 1.234E5. Zero
	 * gives integer-only patterns. A count of -1 takes the first branch with no extra digits, so
	 * it gives exactly one fraction digit.
	 */
	public synchronized void setDecimals(int count) {
		decimals = count;

		String deciInt = "##############0";
		if (count != 0) {
			String deciFrac = "";
			String deciDFrac = "";
			while (count > 1) {
				deciFrac += "#";
				deciDFrac += "0";
				count--;
			}

			dfE = new DecimalFormat("0.0" + deciFrac + "E0;-0.0" + deciFrac + "E0");
			dfF = new DecimalFormat(deciInt + ".0" + deciFrac + ";-" + deciInt + ".0" + deciFrac);
			dfD = new DecimalFormat(deciInt + ".0" + deciDFrac + ";-" + deciInt + ".0" + deciDFrac);
		} else {
			dfE = new DecimalFormat("0E0;-0E0");
			dfF = new DecimalFormat(deciInt + ";-" + deciInt);
			dfD = new DecimalFormat(deciInt + ";-" + deciInt);
		}
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// Fixes the separator to '.' whatever the default locale's symbols are.
		dfs.setDecimalSeparator('.');
		dfE.setDecimalFormatSymbols(dfs);
		dfF.setDecimalFormatSymbols(dfs);
		dfD.setDecimalFormatSymbols(dfs);
	}

	public synchronized void setFormat(DisplayFormat df) {
		this.displayFormat = df;
	}

	public String formatHex(long value) {
		String hex = StringUtil.hex16(value);
		// Leading runs of F mark a negative value. Dropping 12 or 8 characters keeps the last four
		// or eight digits. For positive values, zeros are removed four at a time, so
		// 00000000000000FF becomes 0x00FF.
		if (hex.startsWith("FFFFFFFFFFFFF")) {
			hex = hex.substring(12);
		} else
		if (hex.startsWith("FFFFFFFFF")) {
			hex = hex.substring(8);
		} else {
			while (hex.length() > 4 && hex.startsWith("0000")) {
				hex = hex.substring(4);
			}
		}
		return "0x" + hex;
	}

	public String formatBin(long value) {
		StringBuilder sb = new StringBuilder();

		// Each set bit is shown as its position within its byte (7 to 0) and each clear bit as
		// '.'. Bytes are separated by two spaces, so every byte except the last takes 10
		// characters.
		for (int b = 63; b >= 0; b--) {
			if ((value & (1L<<b)) != 0) {
				sb.append((char)('0' + (b % 8)));
			} else {
				sb.append('.');
			}
			if (b != 0 && (b % 8) == 0) {
				sb.append("  ");
			}
		}
		// Now remove redundant leading bytes, always keeping the last byte
		if (sb.toString().startsWith("76543210 ")) {
			// For a negative value, whole bytes of ones are removed only while the next byte also
			// starts with bit 7 set, so the sign stays visible. For -2, this leaves "7654321.".
			while (sb.length() > 8 && sb.toString().startsWith("76543210  7")) {
				sb.replace(0, 10, "");
			}
		} else {
			while (sb.length() > 8 && sb.toString().startsWith("........  ")) {
				sb.replace(0, 10, "");
			}			
		}
		return sb.toString();
	}

	/**
	 * The spaceBeforeUnit flag adds a trailing space, so a unit can follow directly. DStr is the
	 * only mode that never adds it.
	 */
	public synchronized String formatNumber(double value) {
		if (Double.isNaN(value)) {
			return "?";
		}
		if (Double.isInfinite(value)) {
			return value < 0.0 ? "-∞" : "∞";
		}

		switch (displayFormat) {
		case DSI:
			return StringUtil.formatDoubleEE(value, spaceBeforeUnit, decimals);
		case DE:
			// Values strictly between 0.001 and 100e3 in magnitude use the fixed pattern. Zero
			// falls outside that range and is printed by dfE, giving "0.0E0" with three decimals.
			if (Math.abs(value) < 100e3 && Math.abs(value) > 0.001) {
				return dfF.format(value) + (spaceBeforeUnit? " " : "");
			} else {
				return dfE.format(value) + (spaceBeforeUnit? " " : "");
			}
		case DX:
			if (Math.abs(value) < 1e12) {
				return dfF.format(value) + (spaceBeforeUnit? " " : "");
			} else {
				return dfE.format(value) + (spaceBeforeUnit? " " : "");
			}
		case DD:
			if (Math.abs(value) < 1e12) {
				return dfD.format(value) + (spaceBeforeUnit? " " : "");
			} else {
				return dfE.format(value) + (spaceBeforeUnit? " " : "");
			}
		// Math.round rounds toward positive infinity at halves: 2.5 gives 3,
		// but -2.5 gives -2.
		case DInt: return Long.toString(Math.round(value)) + (spaceBeforeUnit? " " : "");
		case DStr: return Double.toString(value);
		case DHex: return formatHex(Math.round(value)) + (spaceBeforeUnit? " " : "");
		case DBin: return formatBin(Math.round(value)) + (spaceBeforeUnit? " " : "");
		}
		return null;
	}

	public String formatInt(long value) {
		return Long.toString(value);
	}

	/**
	 * The checks run in a fixed order: containers and complex values first, then byte data, then
	 * scalars by mode. A null variable gives "--".
	 */
	public synchronized String formatVar(Var variable) {
		if (variable == null) {
			return "--";
		}
		if (variable.isVector()) {
			StringBuilder sb = new StringBuilder();

			Vector vector = variable.asVector();

			for (double d : vector.getVec()) {
				if (sb.length()>0) {
					// Column vectors are joined with "; " and row vectors with ", ", matching how
					// matrix rows and items are joined below.
					sb.append(vector.isColumnVector() ?  "; " : ", ");
				}
				sb.append(formatNumber(d));
			}
			return sb.toString();
		} else if (variable.isMatrix()) {
			StringBuilder sb = new StringBuilder();
			Matrix mat = variable.asMatrix();
			boolean mark = false;
			for (double[] row : mat.getMatrix()) {
				// The mark flag puts ", " between items and "; " between rows. It is cleared after
				// a row separator so the next row starts without a comma. So [[1,2],[3,4]] reads
				// "1, 2; 3, 4".
				if (mark) {
					sb.append("; ");
					mark = false;
				}
				for (double d: row) {
					if (mark) {
						sb.append(", ");
					}
					sb.append(formatNumber(d));
					mark = true;
				}
			}
			return sb.toString();
		}

		else if (variable.isArray()) {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			for (Var item: variable.getVars()) {
				// The opening brace already makes the length 1, so a separator is added only after
				// the first element. Empty elements print as a single space.
				if (sb.length()>1) {
					sb.append(", ");
				}
				sb.append(item.isEmpty() ? " " : formatVar(item));
			}
			sb.append("}");
			return sb.toString();
		} else if (variable.isStruct()) {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			for (Var item: variable.getVarsSorted()) {
				if (sb.length()>1) {
					sb.append(", ");
				}
				String name = item.getName();
				// Members with an empty name print only their value, with no "=".
				if (name.length() > 0) {
					sb.append(item.getName());
					sb.append("=");
				}
				sb.append(formatVar(item));
			}
			sb.append("}");
			return sb.toString();
		} else if (variable.isComplex()) {
			StringBuilder sb = new StringBuilder();
			VarValueComplex complexValue = (VarValueComplex) variable.getValue();
			if (complexValue.asComplex().isReal()) {
				return formatVar(complexValue.real());
			}
			// A zero real part is left out, so the text then starts with " +" or " -". The sign
			// comes from the imaginary part and the magnitude from absImag.
			if (complexValue.asComplex().real() != 0.0) {
				sb.append(formatVar(complexValue.real()));
			}
			sb.append(complexValue.asComplex().imag() < 0.0 ? " -" : " +");
			sb.append(formatVar(complexValue.absImag()));
			sb.append(Complex.complexChar);
			return sb.toString();
		} else if (variable.isBytes()) {
			if (displayFormat == DisplayFormat.DStr) {
				// Decodes the bytes with the platform default charset.
				return new String(variable.asBytes());
			}
			if (displayFormat == DisplayFormat.DHex) {
				return StringUtil.hexN(variable.asBytes());
			}
			return variable.getValue().toString();
		}
		switch (displayFormat) {
		case DSI:
		case DE:
		case DX:
		case DD:
			if (variable.canDouble()) {
				return formatNumber(variable.asDouble());
			}
			break;
		// Integer-capable values go through formatInt. They are not rounded and get no trailing
		// space. Only other values fall back to formatNumber.
		case DInt:
			if (variable.canLong()) {
				return formatInt(variable.asLong());
			} else {
				if (variable.canDouble()) {
					return formatNumber(variable.asDouble());
				}
			}
			break;
		case DStr:
			return variable.asString();
		case DHex:
			if (variable.isString()) {
				return StringUtil.hexString(variable.asString());
			}
			if (variable.canLong()) {
				return formatHex(variable.asLong());
			}
			break;
		case DBin:
			return formatBin(variable.asLong());
		}

		// Reached when the mode's conversion does not apply, for example DSI on a value that
		// cannot become a double.
		return variable.asString();
	}

	/**
	 * Each entry is either a String or a List<String>. A column vector gives one entry per
	 * element, while a row vector gives one nested list. A matrix gives one nested list per row,
	 * and a struct gives ["name:", value] pairs.
	 */
	public synchronized List<Object> formatVarAsList(Var variable) {
		List<Object> list = new ArrayList<Object>();
		if (variable == null) {
			list.add("--");
			return list;
		}
		if (variable.isVector()) {
			Vector vector = variable.asVector();
			if (vector.isColumnVector()) {
				for (double d : vector.getVec()) {
					list.add(formatNumber(d));
				}
				return list;
			} else {
				List<String> strings = new ArrayList<String>();
				
				for (double d : vector.getVec()) {
					strings.add(formatNumber(d));
				}
				list.add(strings);
				return list;
			}
		} else if (variable.isMatrix()) {
			Matrix mat = variable.asMatrix();
			for (double[] row: mat.getMatrix()) {
				List<String> items = new ArrayList<String>();
				for (double d: row) {
					items.add(formatNumber(d));
				}
				list.add(items);
			}
			return list;
		}

		else if (variable.isArray()) {
			for (Var item: variable.getVars()) {
				// Array elements are flattened with formatVar, so nested containers appear as
				// single strings.
				list.add(item.isEmpty() ? " " : formatVar(item));
			}
			return list;
		} else if (variable.isStruct()) {
			for (Var item: variable.getVarsSorted()) {
				List<String> pair = new ArrayList<String>();
				pair.add(item.getName() + ":");
				pair.add(formatVar(item));
				list.add(pair);
			}
			return list;
		} else if (variable.isComplex()) {
			StringBuilder sb = new StringBuilder();
			VarValueComplex complexValue = (VarValueComplex) variable.getValue();
			if (complexValue.asComplex().isReal()) {
				list.add(formatVar(complexValue.real()));
				return list;
			}
			if (complexValue.asComplex().real() != 0.0) {
				sb.append(formatVar(complexValue.real()));
			}
			sb.append(complexValue.asComplex().imag() < 0.0 ? " -" : " +");
			sb.append(formatVar(complexValue.absImag()));
			sb.append(Complex.complexChar);
			list.add(sb.toString());
			return list;
		} else if (variable.isBytes()) {
			if (displayFormat == DisplayFormat.DStr) {
				list.add(new String(variable.asBytes()));
			} else if (displayFormat == DisplayFormat.DHex) {
				list.add(StringUtil.hexN(variable.asBytes()));
			} else {
				list.add(variable.getValue().toString());
			}
			return list;
		}
		switch (displayFormat) {
		case DSI:
		case DE:
		case DX:
		case DD:
			if (variable.canDouble()) {
				list.add(formatNumber(variable.asDouble()));
			}
			break;
		case DInt:
			if (variable.canLong()) {
				list.add(formatInt(variable.asLong()));
			} else {
				if (variable.canDouble()) {
					list.add(formatNumber(variable.asDouble()));
				}
			}
			break;
		case DStr:
			list.add(variable.asString());
			break;
		case DHex:
			if (variable.isString()) {
				list.add(StringUtil.hexString(variable.asString()));
				break;
			}
			if (variable.canLong()) {
				list.add(formatHex(variable.asLong()));
			}
			break;
		case DBin:
			list.add(formatBin(variable.asLong()));
			break;
		}
		// No entry means the mode's conversion did not apply, so the text form is used, as in
		// formatVar.
		if (list.size() == 0) {
			list.add(variable.asString());
		}
		return list;
	}
	/**
	 * Being static synchronized, this locks the class, so only one default instance is created
	 * even under concurrent first calls.
	 */
	public synchronized static FormatVar getDefault() {
		if (defaultFormatVar == null) {
			defaultFormatVar = new FormatVar();
		}
		return defaultFormatVar;
	}

}
