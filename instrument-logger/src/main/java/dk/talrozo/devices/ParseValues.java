/*
 * Turns text fields into doubles and appends them to output, one per format character. formats and
 * input are walked in step, and the shorter of the two sets how many fields are read. A first pass
 * over the '*' fields decides whether the uppercase formats report 0 instead of their value; the
 * lowercase formats always report the parsed value. A field that fails to parse adds 0, so output
 * still gets one entry for each recognised format character.
 */
package dk.talrozo.devices;

import dk.talrozo.util.StringUtil;

import java.util.List;

public class ParseValues {
	/**
	 * Characters kept in an SI value: digits, sign, point and the prefixes listed.
	 */
	private static String validSI = "0123456789+-.pnu\u00B5mkMG";
	
	private static double parseDouble(String s) {
		double v = Double.parseDouble(s);
		// NaN and infinities become 0 so they never reach output.
		return Double.isFinite(v) ? v : 0.0;
	}
	
	public static void parse(List<Double> output, String[] input, String formats) {
		boolean clearValues = false;
		// A '*' field that parses to integer 0 sets clearValues; a parse error leaves it as it
		// was.
		for (int i = 0 ; i < formats.length() && i < input.length ; i++)
			if (formats.charAt(i) == '*') {
				try {
					String s = input[i].trim();
					if (StringUtil.parseInt(s) == 0) {
						clearValues = true;
					}				
				} catch (Exception e) {
					// Ignore invalid value
				}
			}
		for (int i = 0 ; i < formats.length() && i < input.length ; i++) {
			switch (formats.charAt(i)) {
			case 'H': // parse h:mm:ss.s
				try {
					// Fields are folded in base 60, so "1:02:03.5" gives (1*60 + 2)*60 + 3.5 =
					// 3723.5.
					String s[] = input[i].split("[:]");
					double v = 0d;
					for (String t : s)						
						v = v*60d + parseDouble(t);
					output.add(clearValues ? 0.0d : v);
				} catch (Exception e) {
					output.add(0.0d);
				}
				break;
			// Same as 'H', but clearValues is ignored.
			case 'h': // parse h:mm:ss.s
				try {
					String s[] = input[i].split("[:]");
					double v = 0d;
					for (String t : s)						
						v = v*60d + parseDouble(t);
					output.add(v);
				} catch (Exception e) {
					output.add(0.0d);
				}
				break;
			case 'F':
			case 'I':
				try {
					output.add(clearValues ? 0.0d : parseDouble(input[i]));
				} catch (Exception e) {
					output.add(0.0d);
				}
				break;
			case 'f':
			case 'i':
				try {
					output.add(parseDouble(input[i]));
				} catch (Exception e) {
					output.add(0.0d);
				}
				break;
			case 'U': // Unit
				try {
					String s = input[i];
					// Trailing letters are stripped, so "12.5mV" parses as 12.5; a field made only
					// of letters leaves an empty string, which fails and adds 0.
					int j = s.length()-1;
					while (j >= 0 && Character.isAlphabetic(s.charAt(j)))
						j--;
					output.add(clearValues ? 0.0d : parseDouble(s.substring(0, j+1)));
				} catch (Exception e) {
					output.add(0.0d);
				}
				break;
			case 's': // SI units value
				try {
					String s = input[i];
					// The text is cut at the first character not in validSI before
					// StringUtil.parseDoubleEE reads it; for example, "4.7kOhm" becomes "4.7k".
					for (int j = 0 ; j < s.length() ; j++) {
						if (validSI.indexOf(s.charAt(j)) < 0)
							s = s.substring(0, j);
					}
					double v = StringUtil.parseDoubleEE(s);
					output.add(Double.isNaN(v) ? 0.0d : v);
				} catch (Exception e) {
					output.add( 0.0d);
				}
				break;
			// Same cut as 's', but reports 0 when clearValues is set.
			case 'S': // SI units value
				try {
					String s = input[i];
					for (int j = 0 ; j < s.length() ; j++) {
						if (validSI.indexOf(s.charAt(j)) < 0) {
							s = s.substring(0, j);
						}
					}
					double v = clearValues ? 0.0d : StringUtil.parseDoubleEE(s);
					output.add(Double.isNaN(v) ? 0.0d : v);
				} catch (Exception e) {
					output.add(0.0d);
				}
				break;
			// Same as 'U', but never cleared.
			case 'u':
				try {
					String s = input[i];
					int j = s.length()-1;
					while (j >= 0 && Character.isAlphabetic(s.charAt(j)))
						j--;
					output.add(parseDouble(s.substring(0, j+1)));
				} catch (Exception e) {
					output.add( 0.0d);					
				}
				break;
			}
		}
	}
}
