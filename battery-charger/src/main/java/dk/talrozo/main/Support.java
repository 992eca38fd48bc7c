package dk.talrozo.main;

import java.awt.Color;
import java.awt.FlowLayout;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class Support {

    /**
     * ChargeMode specifies the approach for terminating the charge process.
     */
    enum ChargeMode {
        NiMH,
        NiMHV,
        NiMHVT,
        LiIon,
        LiFePO4,
        dvdt,
        Voltage,
        VoltageTop,
        CCCV,
        Time,
        Capacity,
        VoltageTime,
        CapacityVoltage
    }

    public static SerialInterface serialInterface = new SerialInterface();
    public static DataSet dataSet = new DataSet();
    public static DataSet.DataPoint lastValues;
    public static double inputVoltage;
    public static String copyright = "";
    public static Color borderColor = null;		// Chart border, bgcolor= option
    public static Color chartColor = null;		// Chart plot area, chartcolor= option
    public static Color textColor = null;
    public static String chartOptions = "XM";	// Curves and texts shown at start, chart= option: I A C E T R X M
    public static ChargeParams chargeParams = new ChargeParams();
    public static String lastTermination = "";
    public static boolean charging = false;
    public static LoggerThread loggerThread = new LoggerThread();
    public static String currentFilename = "";
    public static String batteryName = "";

    // The decimal point comes from the locale; the CSV delimiter is chosen so it does not clash with it.
	public static char csvDecimalPoint = DecimalFormatSymbols.getInstance(
			).getDecimalSeparator();
	/**
	 * The delimiter switches to ';' when the locale uses ',' as its decimal point, so numbers
	 * written with that separator stay in one field.
	 */
	public static char csvDelimiter = csvDecimalPoint == ',' ? ';' : ',';
	
	public static String searchCommPort = null;		// Port name to search for
	public static String searchId = null;			// Device ID/Name to search for
	public static boolean autoConnect = false;		// Automatically connect
	public static boolean autoStart = false;		// Automatically start charging
	public static boolean autoLog = false;			// Automatically activate data logging
	public static boolean scanningForConnection = false;		// set to true while trying to connect to the right device
	
    /**
     * The program chooses an appropriate default path for the file chooser, depending on the computer name.
	 */
    public static String defaultFilePath = getComputerName().equalsIgnoreCase("intel7") ? "D:/Devlop/eclipse/javaWorkspace/Charger" : System.getProperty("user.home");


    /**
     * The number formats are fixed to the English locale and have no grouping. Their output
     * therefore always uses '.' and no thousands separators, as parseValue expects.
     */
    static public NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
    static public NumberFormat nf0;
    static public NumberFormat nf1;
    static public NumberFormat nf2;
    static public NumberFormat nf3;
    static {
        // nf shows up to three decimals and drops trailing zeros (1.5 stays "1.5"). nf1 to nf3
        // always print exactly that many decimals.
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(0);

        nf0 = NumberFormat.getNumberInstance(Locale.ENGLISH);
        nf0.setGroupingUsed(false);
        nf0.setMaximumFractionDigits(0);
        nf0.setMinimumFractionDigits(0);

        nf1 = NumberFormat.getNumberInstance(Locale.ENGLISH);
        nf1.setGroupingUsed(false);
        nf1.setMaximumFractionDigits(1);
        nf1.setMinimumFractionDigits(1);

        nf2 = NumberFormat.getNumberInstance(Locale.ENGLISH);
        nf2.setGroupingUsed(false);
        nf2.setMaximumFractionDigits(2);
        nf2.setMinimumFractionDigits(2);

        nf3 = NumberFormat.getNumberInstance(Locale.ENGLISH);
        nf3.setGroupingUsed(false);
        nf3.setMaximumFractionDigits(3);
        nf3.setMinimumFractionDigits(3);
    }

    /**
     * Format a time of @p time seconds for display.
     * Durations of one hour or more are specified with <hours>:<minutes>:<seconds>. A duration below one hour is specified with <minutes>:<seconds>. Less than one minute is specified with just <seconds>.
     * Hours, minutes and seconds are printed as integers.
     *
     * @param time Time in seconds.
     *
     * @return Formatted time.
     */
    public static String formatTime(long time) {
        long tmp = time;
        // With negative input, % and / give non-positive parts, so h and m are never above zero
        // and only the negative seconds are printed.
        int s = (int) (tmp % 60);
        tmp /= 60;
        int m = (int) (tmp % 60);
        tmp /= 60;
        // The hour count is not capped at 24. After the cast, values beyond int range wrap.
        int h = (int) (tmp);

        // StringBuffer is synchronized, which is unneeded for this local value. It behaves the
        // same as StringBuilder here.
        StringBuffer sb = new StringBuffer();

        if (h > 0) { sb.append(h); sb.append(":"); }
        // Minutes are zero-padded only when a preceding or following field exists: 3725 gives
        // "1:02:05", 125 gives "02:05", and 45 gives "45".
        if (h > 0 || m > 0) { if (m < 10) sb.append("0"); sb.append(m); sb.append(":"); }
        if ((h > 0 || m > 0) && s < 10) sb.append("0");
        sb.append(s);

        return sb.toString();
    }

    /**
     * Left justify a component in a Box.
     *
     * @param c Component to left justify.
     *
     * @return Box with left justified component.
     */
    public static JComponent leftJustify( JComponent c ) {
        Box b = Box.createHorizontalBox();
        b.add( c );
        // The trailing glue takes up the spare width and pushes c to the left edge.
        b.add( Box.createHorizontalGlue() );
        return b;
    }

    /**
     * Right justify a component in a Box.
     *
     * @param c Component to right justify.
     *
     * @return Box with right justified component.
     */
    public static JComponent rightJustify( JComponent c ) {
        Box b = Box.createHorizontalBox();
        // The leading glue pushes c to the right edge.
        b.add( Box.createHorizontalGlue() );
        b.add( c );
        return b;
    }

    /**
     * Center justify a component in a Box.
     *
     * @param c Component to center justify.
     *
     * @return Box with center justified component.
     */
    public static JComponent centerJustify( JComponent c ) {
        Box b = Box.createHorizontalBox();
        // Equal glue on both sides splits the spare width and centres c.
        b.add( Box.createHorizontalGlue() );
        b.add( c );
        b.add( Box.createHorizontalGlue() );
        return b;
    }

    /**
     * Create a panel with a FlowLayout.
     * The horizontal and vertical gaps of the layout are both set to @p margin.
     *
     * @param margin Horizontal and vertical gap for the components in the created panel.
     *
     * @return The created panel.
     */
    public static JPanel getPanel(int margin) {
        JPanel p = new JPanel();
        FlowLayout fl = new FlowLayout();
        fl.setHgap(margin);
        fl.setVgap(margin);
        p.setLayout(fl);
        return p;
    }

    /**
     * Display a character (for use with the CSV delimiter etc.).
     * For displaying, CR, LF, TAB and SPC are used and for other non-printable characters, a hex number is used.
     *
     * @param ch Input character
     *
     * @return Display string
     */
    public static String displayCSVChar(char ch) {
        String result = "";
        switch(ch) {
            case '\n':	result = "LF"; break;
            case '\t':	result = "TAB"; break;
            case '\r':	result = "CR"; break;
            case ' ':	result = "SPC"; break;
            default:
                // Control characters without a name are shown in hex without padding, e.g. 0x1
                // rather than 0x01. This form is accepted back by parseCSVChar.
                if (ch < 0x20) { result = "0x" + Integer.toString(ch, 16); }
                else		   { result = "" + ch; }
        }
        return result;
    }

    /**
     * Format a time value for parsing. Use large unit if possible (hours or minutes).
     *
     * @param value Input value in seconds
     *
     * @return Formatted time string.
     */
    static String formatTimeInput(long value) {
        // Uses the largest unit that divides evenly, so the text parses back to the same seconds:
        // 7200 gives "2h", 90 gives "90" rather than "1.5m", and 0 gives "0".
        if (value >= 3600 && value % 3600 == 0) return (value / 3600) + "h";
        if (value >= 60 && value % 60 == 0) return (value / 60) + "m";
        return "" + value;
    }

    /**
     * Format a floating point value for parsing. Uses 'm' (1/1000) for values below 0.3.
     *
     * @param value Input value.
     *
     * @return Formatted value.
     */
    static String formatFloatInput(double value) {
        // Values below 0.3 are scaled by 1000 and get the 'm' suffix that parseValue reads back as
        // 1e-3, e.g. 0.05 becomes "50m". Negative values also take this branch.
        if (value < 0.300) 	return nf.format(value * 1000) + "m";
        else				return nf.format(value);
    }

    /**
     * Parse a character from the string.
     * Special strings TAB, CR, LF and SPC are accepted and numbers prefixed with 0x as well as single characters.
     *
     * @param s Input string
     *
     * @return Single character (or '?' if parsing failed).
     */
    public static char parseCSVChar(String s) {
        s = s.trim();
        if (s.equalsIgnoreCase("TAB")) 	return '\t';
        if (s.equalsIgnoreCase("CR")) 	return '\r';
        if (s.equalsIgnoreCase("LF")) 	return '\n';
        // An empty string parses as a space, matching "SPC" from displayCSVChar.
        if (s.equalsIgnoreCase("SPC") || s.length() == 0) return ' ';
        // A malformed hex number throws NumberFormatException instead of returning '?'. Values
        // above 0xFFFF are truncated by the char cast. The prefix must be a lowercase "0x".
        if (s.startsWith("0x")) { return (char) Integer.parseInt(s.substring(2), 16); }
        if (s.length() == 1)	return s.charAt(0);
        return '?';
    }

    /**
     * Parse a value from a string and check the parsed value for a valid range.
     *
     * @param str The string to parse.
     * @param time Used for controlling which suffices, multipliers.
     *        if @p time is false the number may be suffixed with m (ie 100m == 0.100).
     *        if @p time is true the numbers may be suffixed with s, m or h (seconds, minutes and hours. 5m = 300, 1h = 3600)
     * @param min Smallest allowable value
     * @param max Largest allowable value
     *
     * @return The parsed value.
     */
    public static double parseValue(String str, boolean time, double min, double max) {
        double v = 0;
        // Commas become points so input in either decimal style parses, since Double.parseDouble
        // accepts only '.'.
        str = str.trim().replace(',', '.');

        double f = 1;
        // Without the time flag a trailing 'm' means 1/1000. With it, 'm' means minutes. Only one
        // suffix is stripped, and it is case sensitive.
        if (!time && str.endsWith("m")) {
            f = 1e-3;
            str = str.substring(0, str.length() - 1);
        }
        else if (time && str.endsWith("s")) {
            f = 1;
            str = str.substring(0, str.length() - 1);
        }
        else if (time && str.endsWith("m")) {
            f = 60;
            str = str.substring(0, str.length() - 1);
        }
        else if (time && str.endsWith("h")) {
            f = 3600;
            str = str.substring(0, str.length() - 1);
        }

        // A remaining suffix or a string that is not a number throws NumberFormatException, the
        // same exception type used for the range error below.
        v = Double.parseDouble(str) * f;

        // The range check uses the scaled value, so "5m" with time set is compared as 300 seconds.
        // Both bounds are inclusive.
        if (v < min || v > max) {
            // The bounds are shown in the same suffix style the parser accepts.
            throw new NumberFormatException("Value out of range, valid range: " + formatFloatInput(min) + " .. " + formatFloatInput(max));
        }

        return v;
    }

    private static String getComputerName()
    {
        // COMPUTERNAME is checked first, then HOSTNAME. If neither variable exists a fixed
        // placeholder is returned, so the caller's comparison never sees null.
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME"))
            return env.get("COMPUTERNAME");
        else if (env.containsKey("HOSTNAME"))
            return env.get("HOSTNAME");
        else
            return "Unknown Computer";
    }

    /**
     * Parse a color from a String specifying red, green and blue values separated by a single comma or space,
     * or from a single number holding all three components.
     * The values are decoded as decimal, hex (0x) or octal numbers.
     *
     * @param param Color specification.
     * @return The parsed color.
     */
    public static Color parseColor(String param) {
        int r = 0, g = 0, b = 0;
        // Each separator splits, so "1, 2, 3" yields empty fields and more than three parts, and
        // then falls through to the single-number branch, where it fails to decode.
        String[] s = param.split("[ ,]");
        if (s.length == 3) {
            // Each component is masked to 0..255, so 300 becomes 44 instead of raising an error.
            r = Integer.decode(s[0]) & 0xFF;
            g = Integer.decode(s[1]) & 0xFF;
            b = Integer.decode(s[2]) & 0xFF;
        } else {
            // Single number 0xRRGGBB, any higher bits are ignored.
            long v = Long.decode(param);
            // Long.decode accepts decimal, 0x, # and leading-0 octal. Bits above the low 24 are
            // dropped.
            r = (int) (v >> 16) & 0xFF;
            g = (int) (v >> 8) & 0xFF;
            b = (int) (v >> 0) & 0xFF;
        }
        return new Color(r, g, b);
    }
    
	/**
	 * These are the defaults before the user changes anything. Current, voltage and capacity
	 * values are given in A, V and Ah, and the time fields are given in seconds.
	 */
	static class ChargeParams {
		ChargeMode	mode = ChargeMode.NiMH;
		double		current = 0.5;			// Normal charge current
		double		voltage = 1.5;			// Final cell voltage
		double		minCurrent = 0.05;		// End current during CCCV
		double		deltaVoltage = 0.003;	// Voltage drop for dV/dt
		double		capacity = 1;			// Charged Capacity in Ah
		long		time = 3600;			// Charged time in Seconds
		long		finalLoggingTime = 10;	// Logging time after charging is completed
	}
}
