/*
 * Maps format names to shared ValueFormatter instances that turn numbers or Var values into screen
 * text, screen text with the locale's decimal separator, or file text, and builds Swing menus
 * listing those names. getFormatter(String) resolves a chosen or saved name to a formatter and
 * falls back to D2. formatMenu adds items whose text is such a name and whose action command
 * prefixes it with a caller id. Constructing any ValueFormat sets the static nff, ndd and
 * localDecimalPoint, which the D, X and SI formatters read, so at least one ValueFormat must exist
 * before their formatFile is called.
 */
package dk.talrozo.main;

import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ValueFormat {
	public String name;
	public String unit;
	public ValueFormatter format;
	/**
	 * Static file formatter shared by formatFile of the D, X and SI formatters: '.' separator, no
	 * grouping, up to 10 fraction and 10 integer digits; it is null until the first ValueFormat is
	 * constructed.
	 */
	private static NumberFormat nff;
	/**
	 * Scientific fallback for file output from 1e10 in magnitude, e.g. 12345678901 is written as
	 * 1.2345678901E10; the pattern always keeps at least one mantissa fraction digit.
	 */
	private static DecimalFormat ndd;
	/**
	 * Separator swapped in by formatDisplayLocal; it stays '.' until a ValueFormat constructor
	 * detects the default locale's separator.
	 */
	private static char localDecimalPoint = '.';
	/**
	 * Shared instances handed out by getFormatter(String), so every caller asking for one name
	 * gets the same object; that sharing is why the D and X display methods are synchronized.
	 */
	public static ValueFormatter formatTime = new ValueFormatterTime();
	public static ValueFormatter formatInt = new ValueFormatterInt();
	/**
	 * A digit count of -1 makes getName and toString report plain SI.
	 */
	public static ValueFormatter formatSI = new ValueFormatterSI(-1);
	public static ValueFormatter formatSI3 = new ValueFormatterSI(3);
	public static ValueFormatter formatSI4 = new ValueFormatterSI(4);
	public static ValueFormatter formatSI5 = new ValueFormatterSI(5);
	public static ValueFormatter formatSI6 = new ValueFormatterSI(6);
	public static ValueFormatter formatSI7 = new ValueFormatterSI(7);
	public static ValueFormatter formatSI8 = new ValueFormatterSI(8);
	public static ValueFormatter formatSI9 = new ValueFormatterSI(9);
	public static ValueFormatter formatSI10 = new ValueFormatterSI(10);
	public static ValueFormatter formatSI11 = new ValueFormatterSI(11);
	public static ValueFormatter formatSI12 = new ValueFormatterSI(12);
	public static ValueFormatter formatSI13 = new ValueFormatterSI(13);
	public static ValueFormatter formatSI14 = new ValueFormatterSI(14);
	public static ValueFormatter formatSI15 = new ValueFormatterSI(15);

	public static ValueFormatter formatD0 = new ValueFormatterD(0);
	public static ValueFormatter formatD1 = new ValueFormatterD(1);
	public static ValueFormatter formatD2 = new ValueFormatterD(2);
	public static ValueFormatter formatD3 = new ValueFormatterD(3);
	public static ValueFormatter formatD4 = new ValueFormatterD(4);
	public static ValueFormatter formatD5 = new ValueFormatterD(5);
	public static ValueFormatter formatD6 = new ValueFormatterD(6);
	public static ValueFormatter formatD7 = new ValueFormatterD(7);
	public static ValueFormatter formatD8 = new ValueFormatterD(8);
	public static ValueFormatter formatD9 = new ValueFormatterD(9);
	public static ValueFormatter formatD10 = new ValueFormatterD(10);
	public static ValueFormatter formatD11 = new ValueFormatterD(11);
	public static ValueFormatter formatD12 = new ValueFormatterD(12);
	public static ValueFormatter formatD13 = new ValueFormatterD(13);
	public static ValueFormatter formatD14 = new ValueFormatterD(14);
	public static ValueFormatter formatD15 = new ValueFormatterD(15);

	public static ValueFormatter formatX1 = new ValueFormatterDX(1);
	public static ValueFormatter formatX2 = new ValueFormatterDX(2);
	public static ValueFormatter formatX3 = new ValueFormatterDX(3);
	public static ValueFormatter formatX4 = new ValueFormatterDX(4);
	public static ValueFormatter formatX5 = new ValueFormatterDX(5);
	public static ValueFormatter formatX6 = new ValueFormatterDX(6);
	public static ValueFormatter formatX7 = new ValueFormatterDX(7);
	public static ValueFormatter formatX8 = new ValueFormatterDX(8);
	public static ValueFormatter formatX9 = new ValueFormatterDX(9);
	public static ValueFormatter formatX10 = new ValueFormatterDX(10);
	public static ValueFormatter formatX11 = new ValueFormatterDX(11);
	public static ValueFormatter formatX12 = new ValueFormatterDX(12);
	public static ValueFormatter formatX13 = new ValueFormatterDX(13);
	public static ValueFormatter formatX14 = new ValueFormatterDX(14);
	public static ValueFormatter formatX15 = new ValueFormatterDX(15);
	public static ValueFormatter formatDateTime = new ValueFormatterDateTime();
	
	public enum FormatType {D,X,SI};
	/**
	 * Unlike getFormatter(String), this builds a new instance on every call, and digits is passed
	 * through with no range check.
	 */
	public static ValueFormatter getFormatter(FormatType t, int digits) {
		switch (t) {
		case D:
			return new ValueFormatterD(digits);
		case SI:
			return new ValueFormatterSI(digits);
		case X:
			return new ValueFormatterDX(digits);
		default:
			return formatD2;
		}
	}

	public ValueFormat(String name, String unit, ValueFormatter format) {
		if (format == null)
			throw new RuntimeException("null format");
		this.name = name;
		this.unit = unit;
		this.format = format;
		// Rebuilt with identical settings on every construction; all formatters read these static
		// objects.
		nff = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nff.setGroupingUsed(false);
		nff.setMinimumFractionDigits(0);
		nff.setMaximumFractionDigits(10);
		// Ten integer digits match the 1e10 threshold in formatFile, so values routed here are
		// never cut short at the front.
		nff.setMaximumIntegerDigits(10);
		ndd = new DecimalFormat("0.0#########E0;-0.0#########E0");
		// The separator is forced to '.' so file output does not depend on the default locale,
		// while the other symbols still come from it.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		ndd.setDecimalFormatSymbols(dfs);
		// Detect the decimal separator of the default locale
		localDecimalPoint = NumberFormat.getInstance().format(1.1).charAt(1);
	}

	/**
	 * Joins name, unit and the formatter's own toString with spaces.
	 */
	@Override
	public String toString() {
		return name + " " + unit + " " + format;
	}

	/**
	 * Matches case-insensitively: fixed names first, then SI names with a limit letter, then
	 * digital(...) lists; anything else, including an empty string, yields the shared formatD2. A
	 * null name throws NullPointerException.
	 */
	public static ValueFormatter getFormatter(String name) {
		if (name.equalsIgnoreCase("SI")) return formatSI;
		if (name.equalsIgnoreCase("SI3")) return formatSI3;
		if (name.equalsIgnoreCase("SI4")) return formatSI4;
		if (name.equalsIgnoreCase("SI5")) return formatSI5;
		if (name.equalsIgnoreCase("SI6")) return formatSI6;
		if (name.equalsIgnoreCase("SI7")) return formatSI7;
		if (name.equalsIgnoreCase("SI8")) return formatSI8;
		if (name.equalsIgnoreCase("SI9")) return formatSI9;
		if (name.equalsIgnoreCase("SI10")) return formatSI10;
		if (name.equalsIgnoreCase("SI11")) return formatSI11;
		if (name.equalsIgnoreCase("SI12")) return formatSI12;
		if (name.equalsIgnoreCase("SI13")) return formatSI13;
		if (name.equalsIgnoreCase("SI14")) return formatSI14;
		if (name.equalsIgnoreCase("SI15")) return formatSI15;
		if (name.equalsIgnoreCase("INT")) return formatInt;
		if (name.equalsIgnoreCase("TIME")) return formatTime;
		if (name.equalsIgnoreCase("DATETIME")) return formatDateTime;
		// X0 is served by the D0 instance; there is no formatX0.
		if (name.equalsIgnoreCase("D0") || name.equalsIgnoreCase("X0")) return formatD0;
		if (name.equalsIgnoreCase("D1")) return formatD1;
		if (name.equalsIgnoreCase("D2")) return formatD2;
		if (name.equalsIgnoreCase("D3")) return formatD3;
		if (name.equalsIgnoreCase("D4")) return formatD4;
		if (name.equalsIgnoreCase("D5")) return formatD5;
		if (name.equalsIgnoreCase("D6")) return formatD6;
		if (name.equalsIgnoreCase("D7")) return formatD7;
		if (name.equalsIgnoreCase("D8")) return formatD8;
		if (name.equalsIgnoreCase("D9")) return formatD9;
		if (name.equalsIgnoreCase("D10")) return formatD10;
		if (name.equalsIgnoreCase("D11")) return formatD11;
		if (name.equalsIgnoreCase("D12")) return formatD12;
		if (name.equalsIgnoreCase("D13")) return formatD13;
		if (name.equalsIgnoreCase("D14")) return formatD14;
		if (name.equalsIgnoreCase("D15")) return formatD15;
		if (name.equalsIgnoreCase("X1")) return formatX1;
		if (name.equalsIgnoreCase("X2")) return formatX2;
		if (name.equalsIgnoreCase("X3")) return formatX3;
		if (name.equalsIgnoreCase("X4")) return formatX4;
		if (name.equalsIgnoreCase("X5")) return formatX5;
		if (name.equalsIgnoreCase("X6")) return formatX6;
		if (name.equalsIgnoreCase("X7")) return formatX7;
		if (name.equalsIgnoreCase("X8")) return formatX8;
		if (name.equalsIgnoreCase("X9")) return formatX9;
		if (name.equalsIgnoreCase("X10")) return formatX10;
		if (name.equalsIgnoreCase("X11")) return formatX11;
		if (name.equalsIgnoreCase("X12")) return formatX12;
		if (name.equalsIgnoreCase("X13")) return formatX13;
		if (name.equalsIgnoreCase("X14")) return formatX14;
		if (name.equalsIgnoreCase("X15")) return formatX15;
		// Text formatters are created fresh on each call rather than shared.
		if (name.equalsIgnoreCase("Text")) return new ValueFormatterText();
		// SI, a digit 3 to 9 and a limit letter, e.g. "si5m" gives 5 digits with minSI 'm'; the
		// letter is passed on to StringUtil.formatDoubleEE.
		if (name.matches("[Ss][iI][3-9][munpfazy_]"))
			return new ValueFormatterSI(name.charAt(2) - '0', name.charAt(3));
		// Two-digit form, e.g. "SI12u": charAt(3) is '2', so digits is 10 + 2 = 12 and minSI is
		// 'u'.
		if (name.matches("[Ss][iI]1[0-5][munpfazy_]"))
			return new ValueFormatterSI(10 + (name.charAt(3) - '0'), name.charAt(4));
		// E.g. "digital(on,off)": the text between the 8-character prefix and the first ')' is
		// "on,off", which ValueFormatterDigital splits into bit names.
		if (name.toLowerCase().startsWith("digital(")) {
			int i = name.indexOf(')');
			if (i >= 0) name = name.substring(8, i);
			return new ValueFormatterDigital(name);
		}
		
		return formatD2;
	}

	/**
	 * Adds one radio item that starts selected when it is the default item and ref is null, or
	 * when ref's getName equals the item text ignoring case. The action command is menuId followed
	 * by the item text, so one listener can serve several menus and still see which menu and which
	 * format name was picked.
	 */
	public static void addMenuItem(JMenu menu, String menuText, String menuId, ValueFormatter ref, String tip, ActionListener listner) {
		JMenuItem mi = new FontAdjust.FontRadioButtonMenuItem(menuText);
		if (ref == null && menuText.equalsIgnoreCase("default")) mi.setSelected(true);
		else if (ref != null && ref.getName().equalsIgnoreCase(menuText)) mi.setSelected(true);
		mi.setActionCommand(menuId + menuText);
		mi.addActionListener(listner);
		mi.setToolTipText(tip);
		menu.add(mi);
	}

	/**
	 * Every item text other than default is a name getFormatter(String) recognises. Int, DateTime
	 * and Digital formatters have no item, so with one of those as ref no item starts selected.
	 */
	public static void formatMenu(JPopupMenu popupMenu, String menuText, String menuId, ValueFormatter ref, boolean includeDefault, boolean includeText, ActionListener listner) {
		JMenu menu = new FontAdjust.FontMenu(menuText);
		menu.setToolTipText("Select readout format, this includes number of decimal places and SI format");
		popupMenu.add(menu);
		if (includeDefault)	addMenuItem(menu, "default", menuId, ref, "Default", listner);

		JMenu submenu = new FontAdjust.FontMenu("SI");
		menu.add(submenu);
		submenu.setToolTipText("SI based formats");
		addMenuItem(submenu, "SI", menuId, ref, "SI format with as many digits as needed", listner);
		addMenuItem(submenu, "SI3", menuId, ref, "SI format with up to 3 digits", listner);
		addMenuItem(submenu, "SI4", menuId, ref, "SI format with up to 4 digits", listner);
		addMenuItem(submenu, "SI5", menuId, ref, "SI format with up to 5 digits", listner);
		addMenuItem(submenu, "SI6", menuId, ref, "SI format with up to 6 digits", listner);
		addMenuItem(submenu, "SI7", menuId, ref, "SI format with up to 7 digits", listner);
		addMenuItem(submenu, "SI8", menuId, ref, "SI format with up to 8 digits", listner);
		addMenuItem(submenu, "SI9", menuId, ref, "SI format with up to 9 digits", listner);
		addMenuItem(submenu, "SI10", menuId, ref, "SI format with up to 10 digits", listner);
		addMenuItem(submenu, "SI11", menuId, ref, "SI format with up to 11 digits", listner);
		addMenuItem(submenu, "SI12", menuId, ref, "SI format with up to 12 digits", listner);
		addMenuItem(submenu, "SI13", menuId, ref, "SI format with up to 13 digits", listner);
		addMenuItem(submenu, "SI14", menuId, ref, "SI format with up to 14 digits", listner);
		addMenuItem(submenu, "SI15", menuId, ref, "SI format with up to 15 digits", listner);

		submenu = new FontAdjust.FontMenu("D");
		menu.add(submenu);
		submenu.setToolTipText("Formats with fixed number of decimals");
		addMenuItem(submenu, "D0", menuId, ref, "No decimals", listner);
		addMenuItem(submenu, "D1", menuId, ref, "1 decimal", listner);
		addMenuItem(submenu, "D2", menuId, ref, "2 decimals", listner);
		addMenuItem(submenu, "D3", menuId, ref, "3 decimals", listner);
		addMenuItem(submenu, "D4", menuId, ref, "4 decimals", listner);
		addMenuItem(submenu, "D5", menuId, ref, "5 decimals", listner);
		addMenuItem(submenu, "D6", menuId, ref, "6 decimals", listner);
		addMenuItem(submenu, "D7", menuId, ref, "7 decimals", listner);
		addMenuItem(submenu, "D8", menuId, ref, "8 decimals", listner);
		addMenuItem(submenu, "D9", menuId, ref, "9 decimals", listner);
		addMenuItem(submenu, "D10", menuId, ref, "10 decimals", listner);
		addMenuItem(submenu, "D11", menuId, ref, "11 decimals", listner);
		addMenuItem(submenu, "D12", menuId, ref, "12 decimals", listner);
		addMenuItem(submenu, "D13", menuId, ref, "13 decimals", listner);
		addMenuItem(submenu, "D14", menuId, ref, "14 decimals", listner);
		addMenuItem(submenu, "D15", menuId, ref, "15 decimals", listner);

		submenu = new FontAdjust.FontMenu("X");
		menu.add(submenu);
		submenu.setToolTipText("Formats with up to number of decimals");
		addMenuItem(submenu, "X1", menuId, ref, "Up to 1 decimal digit", listner);
		addMenuItem(submenu, "X2", menuId, ref, "Up to 2 decimal digit", listner);
		addMenuItem(submenu, "X3", menuId, ref, "Up to 3 decimal digit", listner);
		addMenuItem(submenu, "X4", menuId, ref, "Up to 4 decimal digit", listner);
		addMenuItem(submenu, "X5", menuId, ref, "Up to 5 decimal digit", listner);
		addMenuItem(submenu, "X6", menuId, ref, "Up to 6 decimal digit", listner);
		addMenuItem(submenu, "X7", menuId, ref, "Up to 7 decimal digit", listner);
		addMenuItem(submenu, "X8", menuId, ref, "Up to 8 decimal digit", listner);
		addMenuItem(submenu, "X9", menuId, ref, "Up to 9 decimal digit", listner);
		addMenuItem(submenu, "X10", menuId, ref, "Up to 10 decimal digit", listner);
		addMenuItem(submenu, "X11", menuId, ref, "Up to 11 decimal digit", listner);
		addMenuItem(submenu, "X12", menuId, ref, "Up to 12 decimal digit", listner);
		addMenuItem(submenu, "X13", menuId, ref, "Up to 13 decimal digit", listner);
		addMenuItem(submenu, "X14", menuId, ref, "Up to 14 decimal digit", listner);
		addMenuItem(submenu, "X15", menuId, ref, "Up to 15 decimal digit", listner);

		addMenuItem(menu, "Time", menuId, ref, "Time format, i.e. hh:mm:ss", listner);
		if (includeText) addMenuItem(menu, "Text", menuId, ref, "Text format, allows showing of text, use empty unit with this format", listner);
	}

	/**
	 * formatDisplay gives screen text, formatDisplayLocal the same with the locale's separator,
	 * formatFile text for saving with '.'. digitalValues, getValueName and getMask only carry data
	 * in ValueFormatterDigital; the other formatters return 0 or null.
	 */
	public interface ValueFormatter {
		public String formatDisplay(Var v);
		public String formatDisplay(double v);
		public String formatDisplayLocal(double v);
		public String formatFile(double v);
		public String getName();
		/**
		 * Implementations here return 1 for numeric formatters, -1 for Text and 0 for Digital.
		 */
		public int justify();
		public int digitalValues();
		public String getValueName(int no);
		public int getMask(String bitName);
		public String toString();
	}
	/**
	 * Fixed decimals: nf prints exactly the given count, e.g. D2 shows 3.14159 as 3.14 and 3 as
	 * 3.00; from 1e7 in magnitude it switches to nd, so D2 shows 12345678 as 1.23E7.
	 */
	static class ValueFormatterD implements ValueFormatter {
		private NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		private DecimalFormat nd;

		ValueFormatterD(int decimals) {
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(decimals);
			nf.setMinimumFractionDigits(decimals);
			String s = "";
			for (int i = 0; i < decimals; i++) s = s + "0";
			// Each zero in the pattern is a required mantissa fraction digit, matching the count
			// used below 1e7.
			nd = new DecimalFormat("0." + s + "E0;-0." + s + "E0");
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			nd.setDecimalFormatSymbols(dfs);
		}
		@Override public String formatDisplay(Var v) {
			// Var values that cannot be a double take the NaN path and show as ?.
			if (v.canDouble()) return formatDisplay(v.asDouble());
			return formatDisplay(Double.NaN);
		}
		@Override
		public String getName() {return "D" + nf.getMaximumFractionDigits();}
		@Override
		public synchronized String formatDisplay(double v) {
			if (Double.isNaN(v)) return "?";
			if (Math.abs(v) < 10000000) return nf.format(v);
			else return nd.format(v);
		}
		@Override
		public synchronized String formatDisplayLocal(double v) {
			if (Double.isNaN(v)) return "?";
			// Formats with '.' and then swaps in the detected separator; with grouping off, '.'
			// appears only as the decimal point.
			if (Math.abs(v) < 10000000) return nf.format(v).replace('.', localDecimalPoint);
			else return nd.format(v).replace('.', localDecimalPoint);
		}
		@Override
		public String formatFile(double v) {
			if (Double.isNaN(v)) return "?";
			if (Math.abs(v) < 10000000000L) return nff.format(v);
			else return ndd.format(v);
		}
		@Override
		public int justify() {return 1;}
		@Override
		public int digitalValues() {return 0;}
		@Override
		public String getValueName(int no) {return null;}
		@Override
		public int getMask(String bitName) {return 0;}
		@Override
		public String toString() {return "D" + nf.getMaximumFractionDigits();}
	}
	/**
	 * Up-to decimals: trailing zeros are dropped, e.g. X3 shows 1.5000 as 1.5 and 2.0 as 2; from
	 * 1e7 the optional '#' mantissa digits drop the same way.
	 */
	static class ValueFormatterDX implements ValueFormatter {
		private NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		private DecimalFormat nd;
		@Override public String formatDisplay(Var v) {
			if (v.canDouble()) return formatDisplay(v.asDouble());
			return formatDisplay(Double.NaN);
		}

		ValueFormatterDX(int decimals) {
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(decimals); nf.setMinimumFractionDigits(0);
			String s = "";
			// '#' marks optional digits, unlike the required '0' of ValueFormatterD.
			for (int i = 0; i < decimals; i++) s = s + "#";
			nd = new DecimalFormat("0." + s + "E0;-0." + s + "E0");
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			nd.setDecimalFormatSymbols(dfs);
		}
		@Override
		public String getName() {return "X" + nf.getMaximumFractionDigits();}
		@Override
		public synchronized String formatDisplay(double v) {
			if (Double.isNaN(v)) return "?";
			if (Math.abs(v) < 10000000) return nf.format(v);
			else return nd.format(v);
		}
		@Override
		public synchronized String formatDisplayLocal(double v) {
			if (Double.isNaN(v)) return "?";
			if (Math.abs(v) < 10000000) return nf.format(v).replace('.', localDecimalPoint);
			else return nd.format(v).replace('.', localDecimalPoint);
		}
		@Override
		public String formatFile(double v) {
			if (Double.isNaN(v)) return "?";
			// Same file path as ValueFormatterD, independent of the display setting.
			if (Math.abs(v) < 10000000000L)
				return nff.format(v);
			else
				return ndd.format(v);
		}
		@Override
		public int justify() {return 1;}
		@Override
		public int digitalValues() {return 0;}
		@Override
		public String getValueName(int no) {return null;}
		@Override
		public int getMask(String bitName) {return 0;}
		@Override
		public String toString() {return "X" + nf.getMaximumFractionDigits();}
	}
	/**
	 * Displays through Support.toHMS1 and writes the raw number to files with up to 3 decimals and
	 * no grouping.
	 */
	static class ValueFormatterTime implements ValueFormatter {
		private NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		@Override public String formatDisplay(Var v) {
			if (v.canDouble()) return formatDisplay(v.asDouble());
			return formatDisplay(Double.NaN);
		}

		ValueFormatterTime() {
			nf.setGroupingUsed(false);
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(3);
		}
		@Override
		public String getName() {return "Time";}
		@Override
		public String formatDisplay(double v) {
			if (Double.isNaN(v)) return "?";
			return Support.toHMS1(v);
		}
		@Override
		public String formatDisplayLocal(double v) {
			if (Double.isNaN(v)) return "?";
			return Support.toHMS1(v);
		}
		@Override
		public String formatFile(double v) {
			return nf.format(v);
		}
		@Override
		public int justify() {return 1;}
		@Override
		public int digitalValues() {return 0;}
		@Override
		public String getValueName(int no) {return null;}
		@Override
		public int getMask(String bitName) {return 0;}
		@Override
		public String toString() {return "Time";}
	}
	/**
	 * Truncates toward zero by casting, e.g. 2.9 shows as 2 and -2.9 as -2.
	 */
	static class ValueFormatterInt implements ValueFormatter {
		@Override
		public String formatDisplay(Var v) {
			if (v.canDouble()) return formatDisplay(v.asDouble());
			return formatDisplay(Double.NaN);
		}
		@Override
		public String formatDisplay(double v) {
			if (Double.isNaN(v)) return "?";
			return Long.toString((long)v);
		}
		@Override
		public String formatDisplayLocal(double v) {
			if (Double.isNaN(v)) return "?";
			return Long.toString((long)v);
		}
		@Override
		public String getName() {return "Int";}
		@Override
		public String formatFile(double v) {
			// No NaN check here: casting NaN to long yields 0, so NaN is written as 0.
			return Long.toString((long)v);
		}
		@Override
		public int justify() {return 1;}
		@Override
		public int digitalValues() {return 0;}
		@Override
		public String getValueName(int no) {return null;}
		@Override
		public int getMask(String bitName) {return 0;}
		@Override
		public String toString() {return "Int";}
	}
	/**
	 * Delegates display to StringUtil.formatDoubleEE with the digit count and the minSI limit
	 * letter; '.' as minSI means no letter was given. File output uses the shared nff or ndd like
	 * the D formatter.
	 */
	static class ValueFormatterSI implements ValueFormatter {
		private int digits = -1;
		private char minSI = '.';
		ValueFormatterSI(int digits) {this.digits = digits;}
		@Override public String formatDisplay(Var v) {
			if (v.canDouble()) return formatDisplay(v.asDouble());
			return formatDisplay(Double.NaN);
		}
		@Override
		public String getName() {return "SI" + (digits > 2 ? digits : "");}
		ValueFormatterSI(int digits, char minSI) {this.digits = digits; this.minSI = minSI;}
		@Override
		public String formatDisplay(double v) {
			if (Double.isNaN(v)) return "?";
			return StringUtil.formatDoubleEE(v, false, digits, minSI);
		}
		@Override
		public String formatDisplayLocal(double v) {
			if (Double.isNaN(v)) return "?";
			return StringUtil.formatDoubleEE(v, false, digits, minSI).replace('.', localDecimalPoint);
		}
		@Override
		public String formatFile(double v) {
			if (Double.isNaN(v)) return "?";
			if (Math.abs(v) < 10000000000L) return nff.format(v);
			else return ndd.format(v);
		}
		@Override
		public int justify() {return 1;}
		@Override
		public int digitalValues() {return 0;}
		@Override
		public String getValueName(int no) {return null;}
		@Override
		public int getMask(String bitName) {return 0;}
		@Override
		public String toString() {
			String limit = "";
			// Only '_' and the letters accepted by getFormatter's regex are appended, so the
			// toString of "SI5m" parses back through getFormatter(String) to the same settings.
			if ("_munpfazy".indexOf(minSI) >= 0) limit = String.valueOf(minSI);
			return "SI" + (digits > 2 ? digits + limit : "");
		}
	}
	/**
	 * Shows a Var that is not numeric as its string; numbers go through Double.toString, so
	 * 10000000.0 shows as 1.0E7.
	 */
	public static class ValueFormatterText implements ValueFormatter {
		@Override
		public String formatDisplay(Var v) {
			if (v.canDouble()) return formatDisplay(v.asDouble());
			return v.asString();
		}
		@Override
		public String formatDisplay(double v) {
			return Double.toString(v);
		}
		@Override
		public String formatDisplayLocal(double v) {
			return Double.toString(v).replace('.', localDecimalPoint);
		}
		@Override
		public String formatFile(double v) {
			return Double.toString(v);
		}
		@Override
		public String getName() {return "Text";}
		@Override
		public int justify() {return -1;}
		@Override
		public int digitalValues() {return 0;}
		@Override
		public String getValueName(int no) {return null;}
		@Override
		public int getMask(String bitName) {return 0;}
	}
	/**
	 * Treats the value as seconds since the epoch: it is multiplied by 1000 into milliseconds for
	 * Date and printed as day/month-year hour:minute:second in the default time zone, with parts
	 * below a millisecond cut by the cast.
	 */
	static class ValueFormatterDateTime implements ValueFormatter {
		private SimpleDateFormat dt = new SimpleDateFormat("dd/MM-yyyy HH:mm:ss");
		private NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);

		ValueFormatterDateTime() {
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(3);
			nf.setMinimumFractionDigits(0);
			nf.setMaximumIntegerDigits(12);
			nf.setMinimumIntegerDigits(1);
		}
		@Override public String formatDisplay(Var v) {
			if (v.canDouble()) return formatDisplay(v.asDouble());
			return formatDisplay(Double.NaN);
		}
		/**
		 * Returns the same SimpleDateFormat instance the display methods use, so changes a caller
		 * makes to it also change display output.
		 */
		public SimpleDateFormat getFormatter() {
			return dt;
		}
		/**
		 * getName is dateTime while toString is DateTime; getFormatter(String) accepts either
		 * because it ignores case.
		 */
		@Override
		public String getName() {return "dateTime";}
		@Override
		public String formatDisplay(double v) {
			if (Double.isNaN(v)) return "?";
			return dt.format(new Date((long)(v*1000)));
		}
		@Override
		public String formatDisplayLocal(double v) {
			if (Double.isNaN(v)) return "?";
			return dt.format(new Date((long)(v*1000)));
		}
		@Override
		public String formatFile(double v) {
			// Writes the raw number with up to 3 decimals and no grouping; values with more than
			// 12 integer digits lose their leading digits.
			return nf.format(v);
		}
		@Override
		public int justify() {return 1;}
		@Override
		public int digitalValues() {return 0;}
		@Override
		public String getValueName(int no) {return null;}
		@Override
		public int getMask(String bitName) {return 0;}
		@Override
		public String toString() {return "DateTime";}
	}
	/**
	 * Shows a bit field: entry i of format names bit i, and the display lists the names of set
	 * bits, each followed by a space. E.g. with names on,off,err the value 5 shows as "on err ".
	 */
	public static class ValueFormatterDigital implements ValueFormatter {
		private String[] format = null;
		@Override public String formatDisplay(Var v) {
			if (v.canDouble()) return formatDisplay(v.asDouble());
			return formatDisplay(Double.NaN);
		}

		public ValueFormatterDigital(String format) {
			// Commas, spaces and semicolons separate names, and a run of them counts as one, so
			// "a, b;c" gives a, b and c.
			this.format  = format.split("[, ;]+");
		}
		@Override
		public String getName() {return "Digital";}
		@Override
		public String formatDisplay(double v) {
			if (Double.isNaN(v)) return "?";
			// The cast truncates toward zero; in two's complement a negative value has its high
			// bits set, so -1 lists every name.
			long vv = (long) v;
			StringBuilder sb = new StringBuilder();
			long mask = 1;
			for (String s: format) {
				if (!s.equals("-")) if ((vv & mask) != 0) {
					sb.append(s);
					sb.append(' ');
				}
				// The mask moves one bit per entry whether or not a name is printed, keeping entry
				// i tied to bit i.
				mask <<= 1;
			}
			return sb.toString();
		}
		@Override
		public String formatDisplayLocal(double v) {
			// Same output as formatDisplay; bit names have no decimal point to localise.
			if (Double.isNaN(v)) return "?";
			long vv = (long) v;
			StringBuilder sb = new StringBuilder();
			long mask = 1;
			for (String s: format) {
				if (!s.equals("-")) if ((vv & mask) != 0) {
					sb.append(s);
					sb.append(' ');
				}
				mask <<= 1;
			}
			return sb.toString();
		}
		@Override
		public String formatFile(double v) {
			// Files store the integer bit pattern, not the names.
			return Long.toString((long)v);
		}
		@Override
		public int justify() {return 0;}
		/**
		 * One value per name, in bit order.
		 */
		@Override
		public int digitalValues() {return format.length;}
		@Override
		public String getValueName(int no) {
			String s = format[no];
			return s.equals("-") ? null : s;
		}
		@Override
		public int getMask(String bitName) {
			for (int i = 0; i < format.length; i++)
				if (format[i].equals(bitName)) return 1 << i;
			return 0;
		}
		/**
		 * Passing -1 sets every bit, so the result is every name followed by a space, which
		 * toString uses to show the definition.
		 */
		public String formatAsString() {
			return formatDisplay(-1D);
		}
		@Override
		public String toString() {
			return "Bool(" + formatAsString() + ")";
		}
	}
}
