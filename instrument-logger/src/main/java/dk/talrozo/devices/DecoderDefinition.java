/*
 * Builds a meter-display decoder from the text items of a device definition. The constructor reads
 * the data format, digit position, decimal points, ranges, multipliers and modifiers once, and
 * parses each into small match-expression objects. At run time decode passes one fixed-length
 * packet to sd.setupData and then evaluates those expressions to choose a mode string, a
 * multiplier, the sign, the decimal point positions and overload. It then parses the digit string
 * into value. Every match expression queries sd, so setupData must run before any of them is
 * evaluated, and all ModifyDef instances share the Script in s.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.main.Support;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecoderDefinition extends DecoderClass {
    /**
     * Kinds of test a single Match can perform; each is written as the letter b, s, c or v in the
     * definition text and picks which sd query the match calls.
     */
    private enum MatchType {
        Bits,
        Segments,
        Char,
        Value
    }
    private SegmentDecoder sd = null;

    private ManageDeviceDefinitions.DeviceDefinition def = null;
    /**
     * Required packet length in bytes; decode rejects a packet of any other length.
     */
    private int dataLength = 0;
    /**
     * Header byte and mask handed to cdi for framing; they stay at these defaults when #dataFormat
     * gives only the length.
     */
    private byte prefix = 0x00;
    private byte prefixMask = (byte)0xff;
    /**
     * Start position and count passed to sd; a negative nDigits selects getNumberReverse with the
     * absolute count.
     */
    private int firstDigit = 0;
    private int nDigits = 0;
    /**
     * Decimal point rules keyed by position in the digit string; a later #point item with the same
     * position replaces an earlier one.
     */
    private Map<Integer, PointDef> points = new HashMap<>();
    /**
     * Modifier expressions keyed by the exact mode string they apply to.
     */
    private Map<String, ModifyDef> modifiers = new HashMap<>();

    /**
     * Mode used when no entry in ranges matches; taken from a #range item that has no match
     * expression, the last such item winning.
     */
    private String defaultRange = "";
    /**
     * Checked in definition order; the first matching entry decides the mode and the base
     * multiplier.
     */
    private List<RangeDef> ranges = new ArrayList<>();
    /**
     * Also checked in order; only the first matching entry is applied.
     */
    private List<MultDef> mults = new ArrayList<>();

    private MatchList rangeAc = null;
    private MatchList rangeDc = null;

    private MatchList sign = null;
    private MatchList overload = null;

    /**
     * Text prepended to the digits when its list matches; only its range word is used, never its
     * multiplier.
     */
    private RangeDef addDigit = null;

    /**
     * Optional lists whose results are exposed to modifier expressions as the variables modify1
     * and modify2.
     */
    private MatchList modify1 = null;
    private MatchList modify2 = null;

    /**
     * Created by the first ModifyDef constructed and then used by every modifier.
     */
    private Script s = null;


    /**
     * Splits the text at its first space into a mode and a Script expression, e.g. "V value*2"
     * gives range "V" and expression "value*2".
     */
    private class ModifyDef {
        String range = "";
        String expression = "";

        ModifyDef(String l) {
            l = l.trim();
            int i = l.indexOf(' ');
            range = l.substring(0, i);
            expression = l.substring(i + 1);

            if (s == null)
                s = new Script();

        }

        /**
         * Binds value and mult as local variables, and binds modify1 and modify2 to their match
         * results when those lists are non-empty; the expression's double result replaces the
         * decoded value.
         */
        double process(double v, double mult) {
            s.addLocalVar("value", Var.createValue(v));
            s.addLocalVar("mult", Var.createValue(mult));

            if (modify1 != null && modify1.list.size() > 0) {
                s.addLocalVar("modify1", Var.createValue(modify1.match()));
            }

            if (modify2 != null && modify2.list.size() > 0) {
                s.addLocalVar("modify2", Var.createValue(modify2.match()));
            }

            return s.execute(expression).asDouble();
        }
    }

    /**
     * The first word of the spec is the digit position and the rest is a match list, e.g. "2
     * c(5,P)" gives digit 2 with one Char match at offset 5.
     */
    private class PointDef {
        int digit = 0;
        MatchList list;

        public PointDef(String spec) {
            list = new MatchList();
            digit = StringUtil.parseInt(list.parseEntry(spec));
        }

        @Override
        public String toString() {
            return "" + digit + " " + list.toString();
        }

        public boolean match() {
            return list.match();
        }
    }

    /**
     * Parsed from text such as "mV /1000 c(3,m)": the first word is the mode, then an optional
     * factor after '*' or '/' ("/1000" is stored as mult 0.001), then the match expression. A null
     * spec leaves range empty and the list empty.
     */
    private class RangeDef {
        String range = "";
        double mult = 1.0;

        MatchList list;

        public int size() {
            return list.size();
        }

        public RangeDef(String spec) {
            list = new MatchList();
            if (spec == null)
                return;

            int i,j;
            char c;
            for (i=0; spec.charAt(i) == ' ';i++);
            for (j=i; j<spec.length() && spec.charAt(j) != ' '; j++);
            range = spec.substring(i, j);

            for (; j<spec.length() && spec.charAt(j) == ' '; j++);
            // The factor must follow '*' or '/' directly, because the number runs only up to the
            // next space.
            if (j < spec.length() && (spec.charAt(j) == '/' || spec.charAt(j) == '*')) {
                c = spec.charAt(j);
                j++;
                i = j;
                for (; j<spec.length() && spec.charAt(j) != ' '; j++);
                mult = StringUtil.parseDoubleEE(spec.substring(i, j));

                if (c == '/')
                    mult = 1 / mult;
            }

            for (; j<spec.length() && spec.charAt(j) == ' '; j++);
            // With nothing after the factor the list stays empty, and setupRanges then takes this
            // entry as the default mode.
            if (spec.substring(j).trim().length() > 0)
                list.parse(spec.substring(j));
        }

        @Override
        public String toString() {
            if (mult != 1.0)
                return range + " *" + StringUtil.formatDoubleEE(mult) + " " + list.toString();
            return range + " *" + mult + " " + list.toString();
        }

        public boolean match() {
            return list.match();
        }

    }

    /**
     * The first word is an SI prefix letter or a plain number, and the rest is a match list.
     */
    private class MultDef {
        double mult = 1.0;

        MatchList list;

        public MultDef(String spec) {
            list = new MatchList();
            String m = list.parseEntry(spec);
            if (m.equals("T"))
                mult = 1e12;
            else if (m.equals("G"))
                mult = 1e9;
            else if (m.equals("M"))
                mult = 1e6;
            else if (m.equals("k"))
                mult = 1e3;
            else if (m.equals("m"))
                mult = 1e-3;
            else if (m.equals("u"))
                mult = 1e-6;
            else if (m.equals("n"))
                mult = 1e-9;
            else if (m.equals("p"))
                mult = 1e-12;
            else {
                // Any other word must parse as a number, e.g. "0.5" gives mult 0.5; a NaN result
                // is rejected.
                mult = StringUtil.parseDoubleEE(m);
                if (Double.isNaN(mult))
                    throw new FailedFormat("Not a SI prefix or number <" + m + ">", spec);

            }
        }

        @Override
        public String toString() {
            return " *" + mult + " " + list.toString();
        }

        public boolean match() {
            return list.match();
        }
    }

    /**
     * Unchecked exception for malformed definition text; its message carries the offending spec.
     */
    private class FailedFormat extends RuntimeException {
        public FailedFormat(String txt, String match) {
            super("Invalid format, " + txt + "  <" + match + ">");
        }
    }

    /**
     * One test against sd. It is folded into the running result of its list with AND when written
     * with '&' and OR otherwise, after optional negation by '!'.
     */
    private class Match {
        MatchType mt = MatchType.Bits;
        int byteOfs = 0;
        String mask = "";
        boolean not = false;
        boolean and = false;

        public Match() {

        }

        /**
         * Because MatchList starts from false, a first entry written with '&' always yields false.
         */
        public boolean match(boolean old) {
            boolean m = false;

            try {
                switch (mt) {
                    case Bits:
                        m = sd.match(byteOfs, mask);
                        break;

                    case Segments:
                        m = sd.matchSegments(byteOfs, mask);
                        break;

                    case Char:
                        // Only the first mask character is used; parse guarantees there is exactly
                        // one.
                        m = sd.matchDigit(byteOfs, mask.charAt(0));
                        break;

                    case Value:
                        m = sd.matchValue(byteOfs, StringUtil.parseInt(mask));
                        break;

                }

                if (not)
                    m = !m;

                if (and)
                    return old & m;

                return old | m;
            } catch (Exception e) {
                // debugging just to give some near by context
                System.out.println("Match specification: " + this.toString());
                throw e;
            }
        }

        /**
         * Renders the match back in its input syntax, always with an explicit '&' or '|' and a
         * quoted mask.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(and?'&':'|');
            sb.append(' ');
            if (not)
                sb.append('!');

            switch (mt) {
                case Bits:
                    sb.append('b');
                    break;

                case Segments:
                    sb.append('s');
                    break;

                case Char:
                    sb.append('c');
                    break;

                case Value:
                    sb.append('v');
                    break;
            }

            sb.append('(');
            sb.append(byteOfs);
            sb.append(',');
            sb.append("\"" + mask + "\") ");

            return sb.toString();
        }

    }


    /**
     * An ordered list of Match entries parsed from text such as "c(3,P) & !v(4,12)".
     */
    private class MatchList {
        List<Match> list = new ArrayList<Match>();

        /**
         * A null spec gives an empty list, whose match is always false.
         */
        MatchList(String spec) {
            if (spec == null)
                return;
            spec = spec.trim();

            parse(spec);

        }

        MatchList() {
        }

        public int size() {
            return list.size();
        }

        /**
         * Returns the first space-delimited word and parses any non-blank remainder into this
         * list; PointDef and MultDef use it, since their first word is a position or a multiplier.
         */
        public String parseEntry(String spec) {
            int i,j;
            for (i=0;spec.charAt(i) == ' ';i++);
            for (j=i;j<spec.length();j++) {
                if (spec.charAt(j) == ' ')
                    break;
            }

            if (spec.substring(j).trim().length() > 0)
                parse(spec.substring(j));

            return spec.substring(i, j);
        }


        /**
         * Grammar per entry: optional '&' or '|', optional '!', a type letter in either case, then
         * '(' offset ',' mask ')'; entries are separated by spaces or ';'. Any failure, including
         * reading past the end of the text, is rethrown as FailedFormat carrying the whole spec.
         */
        public void parse(String spec) {
            try {
                int i = 0;
                char c;
                String s;
                do {
                    Match m = new Match();

                    for (;(c = spec.charAt(i)) == ' ';i++);

                    if (c == '&' || c == '|') {
                        m.and = (c == '&');
                        i++;

                        for (;(c = spec.charAt(i)) == ' ';i++);
                    }

                    if (c == '!') {
                        m.not = true;
                        i++;

                        for (;(c = spec.charAt(i)) == ' ';i++);
                    }

                    if (c == 'b' || c == 'B') {
                        m.mt = MatchType.Bits;
                        i++;
                    } else if (c == 's' || c == 'S') {
                        m.mt = MatchType.Segments;
                        i++;
                    } else if (c == 'c' || c == 'C') {
                        m.mt = MatchType.Char;
                        i++;
                    } else if (c == 'v' || c == 'V') {
                        m.mt = MatchType.Value;
                        i++;
                    } else
                        throw new FailedFormat("expected b, s, c or v", spec);

                    // '(' must follow the type letter directly; no spaces are skipped here.
                    if (spec.charAt(i++) != '(')
                        throw new FailedFormat("expected (", spec);

                    s = "";
                    for (;(c = spec.charAt(i)) != ',';i++) {
                        s += c;
                    }
                    m.byteOfs = StringUtil.parseInt(s.trim());
                    i++;

                    for (;(c = spec.charAt(i)) == ' ';i++);

                    s = "";
                    // Quotes are optional. An unquoted mask ends at ')', and a quoted one ends at
                    // the next quote, after which everything up to ')' is skipped.
                    if (c == '"')
                        i++;

                    for (;(c = spec.charAt(i)) != ')' && c != '"';i++) {
                        s += c;
                    }

                    for (;(c = spec.charAt(i)) != ')';i++);
                    i++;

                    m.mask = s;

                    if (m.mt == MatchType.Bits && s.length() != 8)
                        throw new FailedFormat("Length must be 8 chars <" + s + ">", spec);

                    if (m.mt == MatchType.Segments && (s.length() == 0 || s.length() > 7))
                        throw new FailedFormat("Length must be 1 to 7 chars <" + s + ">", spec);

                    if (m.mt == MatchType.Char && s.length() != 1)
                        throw new FailedFormat("Length must be 1 char <" + s + ">", spec);

                    if (m.mt == MatchType.Value && !StringUtil.isInt(s))
                        throw new FailedFormat("Must be integer number <" + s + ">", spec);

                    list.add(m);

                    for (;i<spec.length() && (spec.charAt(i) == ' ' || spec.charAt(i) == ';');i++);
                } while (i < spec.length());
            } catch (Exception e) {
                throw new FailedFormat(e.getMessage(), spec);
            }
        }


        /**
         * Entries are folded in order with no operator precedence, so "A | B & C" means (A or B)
         * and C.
         */
        public boolean match() {
            boolean m = false;
            for (Match match : list)
                m = match.match(m);
            return m;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("Match: ");
            for (Match m : list)
                sb.append(m.toString());

            return sb.toString();
        }

    }

    /**
     * Reads every item from def once; a malformed item throws FailedFormat out of the constructor.
     */
    DecoderDefinition(ManageDeviceDefinitions.DeviceDefinition def) {
        this.def = def;

        setupDecoder();
        setupDataFormat();
        setupValue();
        setupRanges();
        setupModifiers();

    }

    private void setupModifiers() {
        // Reads "#modify", then "#modify 0", "#modify 1" and so on, stopping at the first missing
        // item, so numbering must be contiguous; #range, #mult and #point use the same scheme.
        for (int k = -1;k < 1000;k++) {
            String txt = def.getItem("#modify" + (k >= 0?" " + k:""));
            if (txt == null)
                break;

            ModifyDef md = new ModifyDef(txt);
            modifiers.put(md.range, md);
        }

        // Missing #modify1 or #modify2 items give empty lists, which process then leaves unbound.
        modify1 = new MatchList(def.getItem("#modify1"));
        modify2 = new MatchList(def.getItem("#modify2"));
    }

    private void setupRanges() {
        for (int k = -1;k < 1000;k++) {
            String txt = def.getItem("#range" + (k >= 0?" " + k:""));
            if (txt == null)
                break;

            RangeDef rd = new RangeDef(txt);

            // An entry without a match expression becomes the fallback mode instead of a
            // candidate.
            if (rd.size() == 0)
                defaultRange = rd.range;
            else
                ranges.add(rd);
        }

        for (int k = -1;k < 1000;k++) {
            String txt = def.getItem("#mult" + (k >= 0?" " + k:""));
            if (txt == null)
                break;

            MultDef md = new MultDef(txt);
            mults.add(md);
        }
        // A missing #addDigit item gives an empty RangeDef whose match is false.
        addDigit = new RangeDef(def.getItem("#addDigit"));

        rangeAc = new MatchList(def.getItem("#rangeAC"));
        rangeDc = new MatchList(def.getItem("#rangeDC"));

        sign = new MatchList(def.getItem("#sign"));
        overload = new MatchList(def.getItem("#overload"));
    }

    private void setupValue() {
        // Two numbers, e.g. "1 4" reads four digits starting at position 1, and "1 -4" reads them
        // in reverse.
        String[] v = def.getItem("#digits").trim().split("[ ]+");
        firstDigit = StringUtil.parseInt(v[0]);
        nDigits = StringUtil.parseInt(v[1]);

        for (int k = -1;k < 1000;k++) {
            String txt = def.getItem("#point" + (k >= 0?" " + k:""));
            if (txt == null)
                break;

            PointDef pd = new PointDef(txt);
            points.put(pd.digit, pd);
        }
    }

    private void setupDataFormat() {
        // The item is "length", "length prefix" or "length prefix mask"; the byte casts keep only
        // the low 8 bits of prefix and mask.
        String[] df = def.getItem("#dataFormat").trim().split("[ ]+");
        dataLength = StringUtil.parseInt(df[0]);
        if (df.length == 2) {
            prefix = (byte)StringUtil.parseInt(df[1]);
            prefixMask = (byte)0xff;
        } else if (df.length == 3) {
            prefix = (byte)StringUtil.parseInt(df[1]);
            prefixMask = (byte)StringUtil.parseInt(df[2]);
        }
    }

    /**
     * No #segments item selects AsciiSegmentDecoder, and a single word selects
     * RegularSegmentDecoder with that word unquoted. Several words are read as pairs of number and
     * quoted text, one pair per digit numbered from 1, and an odd trailing word is ignored.
     */
    private void setupDecoder() {
        String segmentsString = def.getItem("#segments");
        if (segmentsString == null) {
            sd = new AsciiSegmentDecoder();
            return;
        }
        String[] segments = segmentsString.trim().split("[ ]+");
        if (segments.length != 1) {
            InterleavedSegmentDecoder isd = new InterleavedSegmentDecoder();
            sd = isd;
            for (int i = 0; i < segments.length / 2; i++) {
                isd.addDigit(i + 1, StringUtil.parseInt(segments[i * 2]), StringUtil.unQuote(segments[i * 2 + 1]));
            }
            return;
        }

        sd = new RegularSegmentDecoder(StringUtil.unQuote( segments[0]));
    }

    @Override
    public void setupPacketFormat(CommDataInterface cdi) {
        cdi.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, prefix, prefixMask, messageSize());
    }

    @Override
    public int messageSize() {
        return dataLength;
    }

    @Override
    public boolean decode(byte[] data) {
        // value starts as NaN, so every early false return leaves no stale reading.
        value = Double.NaN;

        if (data == null || data.length != messageSize())
            return false;

        sd.setupData(data);

        // Find matching range
        String m = defaultRange;
        double mult = 1.0;
        double multFactor = 0.0;

        // Without a match, the mode stays defaultRange and mult stays 1.0.
        for (RangeDef rd : ranges) {
            if (rd.match()) {
                m = rd.range;
                mult = rd.mult;
                break;
            }
        }

        // The packet is rejected when no mode was found or the mode is "-".
        if (m.length() == 0 || m.equals("-")) {
            return false;
        }

        // Only V, A, W and Wh receive suffixes, and each list is checked on its own, so when both
        // match "V" becomes "VACDC".
        if (m.equalsIgnoreCase("V") || m.equalsIgnoreCase("A") || m.equalsIgnoreCase("W") || m.equalsIgnoreCase("Wh")) {
            if (rangeAc != null && rangeAc.match())
                m += "AC";

            if (rangeDc != null && rangeDc.match())
                m += "DC";
        }


        // apply possible multipliers
        for (MultDef md: mults) {
            if (md.match()) {
                mult *= md.mult;
                // multFactor remembers which factor matched so that the dB rule below can
                // recognise milli.
                multFactor = md.mult;
                break;
            }
        }

        boolean negative = (sign!=null && sign.match());

        // dB with the 1e-3 multiplier becomes "dBm" and drops all scaling, including any range
        // factor.
        if (m.equals("dB") && multFactor == 1e-3) {
            mult = 1.0;
            m += "m";
        }

        // some units can't have negative values
        if (m.equals("Hz") || m.equals("%"))
            negative = false;

        // An nDigits of zero leaves number empty, which is then reported as infinity.
        String number = "";
        if (nDigits > 0)
            number = sd.getNumber(firstDigit, nDigits);
        else if (nDigits < 0)
            number = sd.getNumberReverse(firstDigit, -nDigits);

        // remove letters at end of number
        while (number != null && number.length() > 0 && Character.isAlphabetic(number.charAt(number.length() - 1)))
            number = number.substring(0, number.length() - 1);

        // An empty digit string is reported as infinity with the sign applied. decode still
        // succeeds and sets mode to the decoded mode.
        if (number == null || number.length() == 0) {
            mode = m;
            value = negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            return true;
        }

        PointDef pd;
        // Points are inserted from the highest position down, so an insertion never shifts a lower
        // position; e.g. "1234" with point 2 matching gives "12.34".
        for (int i=number.length();i>=1;i--) {
            pd = points.get(i);
            if (pd != null && pd.match())
                number = number.substring(0, i) + '.' + number.substring(i);
        }

        // Prepended after point insertion, so point positions count only the digits read from sd.
        if (addDigit != null && addDigit.match())
            number = addDigit.range + number;

        double v = Double.POSITIVE_INFINITY;
        number = number.trim();

        // A non-numeric string or a matching overload list leaves v at positive infinity whatever
        // the sign; mult and sign apply only to a parsed number.
        if (SegmentDecoder.isNumeric(number) && (overload==null || !overload.match())) {
            v = Double.parseDouble(number);
            v *= mult;
            if (negative)
                v = -v;
        }

        // The value is converted, but mode stays "TempF".
        if (m.equals("TempF"))
            v = (v - 32.0) * 5 / 9; // convert to Celsius

        // The lookup uses the final mode string, after any AC, DC or "m" suffix, and the modifier
        // receives the already scaled value together with mult.
        ModifyDef md = modifiers.get(m);
        if (md != null) {
            v = md.process(v, mult);
        }

        if (Support.devlop)
            System.out.println("Mode: " + m + "  sign: " + (negative?"-":"+") + "  number: " + number + "  mult: " + mult + "  -> " + StringUtil.formatDoubleEE(v) + "   " + StringUtil.hexN(data));

        // mode and value are both set here and on the empty digit string path.
        mode = m;
        value = v;

        return true;
    }
}
