/*
 * Shared helpers for multimeter readings: an enum of measurement kinds, plus static lookups that
 * turn one of them into a unit, an AC/DC tag or an SCPI function name. formatValue scales a number
 * to an SI prefix for display, and stringToFunction maps free text to an enum value. Every method
 * is static, and the only state is the number format in nf, which is built lazily.
 */
package dk.talrozo.dmm;

import java.text.NumberFormat;
import java.util.Locale;

public class DMMSupport {
	
	/**
	 * UNDEF is the fallback for text that stringToFunction does not recognise, and the lookups
	 * below return "Unknown" for it.
	 */
	enum MeasurementFunction {
		UNDEF, 
		V_DC, 
		V_AC, 
		V_ACDC,
		A_DC, 
		A_AC, 
		A_ACDC,
		A4_20m,
		OHM, 
		OHM4,
		FREQUENCY, 
		DUTY_CYCLE, 
		PERIOD,
		CAPACITY,
		TEMPERATURE,
		POWER,
		ENERGY,
		CONTINUITY, 
		DIODE, 
		LUX 
	};
	
	/**
	 * Built on the first call to formatValue and reused after that. It uses the US locale so the
	 * decimal mark is always a dot, with no grouping, up to six fraction digits and at most four
	 * integer digits.
	 */
	static NumberFormat nf = null;
	
	public static String formatValue(double val, boolean space)
	{
		if (nf == null)
		{
			nf = NumberFormat.getNumberInstance(Locale.US);
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(6);
			nf.setMaximumIntegerDigits(4);
		}
		
		String s = "";
		
		// The prefix is chosen from the magnitude, so negative values scale the same way. Below
		// 1e-12 the value prints as plain 0. Between 1 and 1000 inclusive no prefix is added,
		// because the upper tests use strict greater-than. For example, 0.0023 becomes 2.3 with m,
		// and 2500 becomes 2.5 with k.
		double v = Math.abs(val);
		if (v < 1e-12)
		{
			val = 0;
		}
		else if (v < 1e-9)
		{
			val *= 1e12;
			s = "p";
		}
		else if (v < 1e-6)
		{
			val *= 1e9;
			s = "n";
		}
		else if (v < 1e-3)
		{
			val *= 1e6;
			s = "u";
		}
		else if (v < 1.0)
		{
			val *= 1e3;
			s = "m";
		}
		else if (v > 1e9)
		{
			val /= 1e9;
			s = "G";
		}
		else if (v > 1e6)
		{
			val /= 1e6;
			s = "M";
		}
		else if (v > 1e3)
		{
			val /= 1e3;
			s = "k";
		}

		return nf.format(val) + (space ? " " : "") + s;
	}
	
	public static String getUnit(MeasurementFunction func) {
		switch (func) {
		case V_DC: return "V";
		case V_AC: return "V";
		case V_ACDC: return "V";
		case A_DC: return "A";
		case A_AC: return "A";
		case A_ACDC: return "A";
		case A4_20m: return "%";
		case OHM: return "Ohm";
		case OHM4: return "Ohm";
		case FREQUENCY: return "Hz";
		case DUTY_CYCLE: return "%";
		case PERIOD: return "s";
		case CAPACITY: return "F";
		case TEMPERATURE: return "\u00b0C";
		case POWER: return "W";
		case ENERGY: return "Wh";
		case CONTINUITY: return "Ohm";
		case DIODE: return "V";
		case LUX: return "Lux";
		}
		// Reached only for UNDEF, since every other constant returns inside the switch.
		return "Unknown";
	}

	public static String getACDC(MeasurementFunction func) {
		switch (func) {
		case V_DC: return "DC";
		case V_AC: return "AC";
		case V_ACDC: return "ACDC";
		case A_DC: return "DC";
		case A_AC: return "AC";
		case A_ACDC: return "ACDC";
		case A4_20m: return "";
		case OHM: return "";
		case OHM4: return "";
		case FREQUENCY: return "";
		case DUTY_CYCLE: return "";
		case PERIOD: return "";
		case CAPACITY: return "";
		case TEMPERATURE: return "";
		case POWER: return "";
		case ENERGY: return "";
		case CONTINUITY: return "";
		case DIODE: return "";
		case LUX: return "";
		}
		return "Unknown";
	}

	/**
	 * V_ACDC, A_ACDC, A4_20m, DUTY_CYCLE, CONTINUITY and UNDEF have no case and fall through to
	 * "Unknown", while LUX returns an empty string.
	 */
	public static String getSCPIname(MeasurementFunction func) {
		switch (func) {
		case V_DC: return "VOLT:DC";
		case V_AC: return "VOLT:AC";
		case A_DC: return "CURR:DC";
		case A_AC: return "CURR:AC";
		case OHM: return "RES";
		case OHM4: return "FRES";
		case FREQUENCY: return "FREQ";
		case PERIOD: return "PER";
		case CAPACITY: return "CAP";
		case TEMPERATURE: return "TEMP";
		case POWER: return "POW";
		case ENERGY: return "ENE";
		case DIODE: return "DIOD";
		case LUX: return "";
		}
		return "Unknown";
	}
	
	static MeasurementFunction stringToFunction(String function) {
		// Matching ignores case, and the argument must not be null. The tests run in order and the
		// first hit wins, so the voltage patterns take precedence. For example, "ACV" ends with v
		// and gives V_AC, and "DCA" ends with a and gives A_DC. The length guard keeps short text
		// such as "a" out of these first two branches.
		function = function.toLowerCase(); 
		if (function.length() >= 3 && 
				(function.contains("volt") || function.startsWith("v") || function.endsWith("v"))) {
			if (function.contains("ac") && function.contains("dc"))
				return MeasurementFunction.V_ACDC;
			if (function.contains("ac"))
				return MeasurementFunction.V_AC;
			return MeasurementFunction.V_DC;
		} else if (function.length() >= 3 &&
				(function.contains("cur") || function.contains("amp") || function.startsWith("a") || function.endsWith("a"))) {
			if (function.contains("ac") && function.contains("dc"))
				return MeasurementFunction.A_ACDC;
			if (function.contains("ac"))
				return MeasurementFunction.A_AC;
			return MeasurementFunction.A_DC;
		} else if (function.startsWith("freq")) {
			return MeasurementFunction.FREQUENCY;
		} else if (function.startsWith("per")) {
			return MeasurementFunction.PERIOD;
		} else if (function.startsWith("temp")) {
			return MeasurementFunction.TEMPERATURE;
		} else if (function.contains("res") || function.contains("ohm")) {
			if (function.contains("4") || function.contains("four") || function.contains("kelvin"))
				return MeasurementFunction.OHM4;
			return MeasurementFunction.OHM;
		} else if (function.startsWith("cont")) {
			return MeasurementFunction.CONTINUITY;
		} else if (function.equals("diode")) {
			return MeasurementFunction.DIODE;
		}
		return MeasurementFunction.UNDEF;
	}

}
