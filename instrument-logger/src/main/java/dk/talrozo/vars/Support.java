/*
 * Static helpers that turn text into float, double, complex, int, long and boolean values. The
 * stringTo methods throw VarExceptions.ConversionException when text cannot be parsed. The is
 * methods ask the same question without throwing, by calling the converter and catching any
 * exception. stringToInt and stringToBoolean build on stringToLong, and stringToComplex and
 * isComplex split text the same way before reading each part as a double. parseEscape and
 * addEscape convert between control characters and backslash escapes, and reformatDateTimeFormat
 * rewrites a short date pattern into DateTimeFormatter letters.
 */
package dk.talrozo.vars;

import dk.talrozo.util.Complex;
import dk.talrozo.util.StringUtil;

public class Support {

   
    /**
     * Convert text into float value
     * 
     * @param arg    Text
     * @return Float value
     */
    public static float stringToFloat(String arg) {
        float temp = 0;
        // Any parse failure, including the NullPointerException for null text, is rethrown as
        // ConversionException, so callers handle one exception type.
        try     { temp = Float.parseFloat(arg); }
        catch (Exception e) {
            throw new VarExceptions.ConversionException(arg+" could not be converted to double");
        }
        return temp;
    }

    /**
     * Convert text into double value
     * 
     * @param arg    Text
     * @return Double value
     */
    public static double stringToDouble(String arg) {
        double temp = 0;
        try     { temp = Double.parseDouble(arg); }  
        catch (Exception e) {
            throw new VarExceptions.ConversionException(arg+" could not be converted to double");
        }
        return temp;
    }

    /**
     * Convert text into complex value
     * 
     * @param arg   Text
     * @return Complex value
     */
    public static Complex stringToComplex(String arg) {
        // The imaginary marker may be i or j, and i is searched for first.
        int idx = arg.indexOf('i');
        if (idx<0) idx = arg.indexOf('j');
        
        if (idx<0) return new Complex(stringToDouble(arg), 0);

        // The last sign splits the real part from the imaginary part, and the sign stays with the
        // imaginary text. For "3+4i", i is 1, the real text is "3" and the imaginary text is "+4",
        // giving 3+4i.
        int i = Math.max(arg.lastIndexOf('+'), arg.lastIndexOf('-'));
        // With no sign, or only a leading sign, the number is purely imaginary, so "4j" gives 0+4i.
        if (i<=0) return new Complex(0, stringToDouble(arg.substring(0, idx)));

        double re = stringToDouble(arg.substring(0, i));
        double im = stringToDouble(arg.substring(i, idx));
        return new Complex(re, im);
        
    }
    
    
    /**
     * Convert text into integer value
     * 
     * @param arg   Text to convert
     * @return Integer
     */
    public static int stringToInt(String arg) {
        // The text is parsed as a long first, so the signs and bases of stringToLong apply. Values
        // outside the int range are then rejected; for example "0x80000000" (2147483648) fails.
        long temp = stringToLong(arg);
        if ((temp<Integer.MIN_VALUE)||(temp>Integer.MAX_VALUE))
            throw new VarExceptions.ConversionException(arg+" could not be converted to int");
        return (int)temp;
    }

    
    /**
     * Convert text into long value
     * a Base for the string can be indicated by [0x] prefix for hex, $ for hex,
     * h, suffix for hex, o, suffix for octal, b, suffix for binary. 
     * 
     * @param arg   Text
     * @return Long
     */
    public static long stringToLong(String arg) {
        long     temp = 0;
        boolean  neg  = false;
        int      base = 10;
        int      idx  = 0;
        int      len;
        char     ch;
        char     last;
        
        // Surrounding whitespace is ignored, and text that is empty after trimming has no digits.
        arg  = arg.trim();
        idx  = 0;
        len  = arg.length();
        if (len==0) throw new VarExceptions.ConversionException("No digits in number <"+arg+">");

        ch  = arg.charAt(0);
        last= arg.charAt(len-1);
        // This else-if chain takes only one marker: a sign, a $ or 0x prefix, or an h, o or b
        // suffix. So "-1Fh" is read in base 10 and fails on F. "0x1b" keeps b as a hex digit and
        // gives 27, while "1B" alone is binary 1.
        if (ch=='-') {
            neg  = true;
            idx += 1;
        }
        else if (ch=='+') {
            neg  = false;
            idx += 1;
        }
        else if (ch=='$') {
            idx++; 
            base = 16;
        }
        else if ((arg.length()>2)&&(ch=='0')&&((arg.charAt(1)=='x')||(arg.charAt(1)=='X'))) {
            idx += 2; 
            base = 16;
        } 
        else if ((last=='h')||(last=='H')) { len--; base = 16; }
        else if ((last=='o')||(last=='O')) { len--; base = 8;  }
        else if ((last=='b')||(last=='B')) { len--; base = 2;  }

        // This catches text that is only a marker, such as "-", "$" or "h".
        if (idx>=len) 
            throw new VarExceptions.ConversionException("No digits in number <"+arg+">");
        
        while (idx<len) {
            ch   = arg.charAt(idx);
            // Character.digit accepts letters in either case and returns -1 for any character
            // outside the base.
            int i = Character.digit(ch, base);
            if (i<0) 
                throw new VarExceptions.ConversionException("Invalid digit in <"+arg+">");
            
            // Digits accumulate most significant first. "1Fh" gives 1*16+15 = 31, and "101b" gives
            // (1*2+0)*2+1 = 5.
            try { temp = Math.addExact(Math.multiplyExact(temp, base), neg ? -i : i); }
            catch (ArithmeticException e) {
                throw new VarExceptions.ConversionException("Number out of range <"+arg+">");
            }
            idx   = idx+1;
        }
        // The sign is carried by each digit, so a negative value can reach Long.MIN_VALUE.
        return temp;
    }


    /**
     * Convert text into boolean value
     * 
     * @param arg   Text to convert
     * @return Boolean
     */
    public static boolean stringToBoolean(String arg) {
        try {
            // Word forms are matched ignoring case but are not trimmed. Any other text falls back
            // to a number, where every non-zero value is true: "0x10" is true and "0" is false.
            if ((arg.equalsIgnoreCase("yes"))||
                (arg.equalsIgnoreCase("true"))||
                (arg.equalsIgnoreCase("y"))||
                (arg.equalsIgnoreCase("t")))  return true;

            if ((arg.equalsIgnoreCase("no"))||
                (arg.equalsIgnoreCase("false"))||
                (arg.equalsIgnoreCase("n"))||
                (arg.equalsIgnoreCase("f"))) return false;

            long temp = stringToLong(arg);
            if (temp!=0L) return true; 
                else      return false;
        } catch (Exception e) { }
        // The empty catch absorbs every failure, null text included, so this ConversionException
        // is the only exception that leaves the method.
        throw new VarExceptions.ConversionException(arg+" could not be converted to boolean");
    }

   
    /**
     * Returns true if text can be converted into an integer.
     * 
     * @param arg   Text
     * @return True if it can be converted
     */
    public static boolean isInt(String arg) {
        try {
            // The space check rejects text such as " 12" that the converters would accept after
            // trimming, so these tests are stricter than the stringTo methods. Null text ends in
            // the catch and gives false.
            if (arg.indexOf(' ')>=0) return false; 
            stringToInt(arg);
            return true;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Returns true if text can be converted into a long.
     * 
     * @param arg   Text
     * @return True if it can be converted
     */
    public static boolean isLong(String arg) {
        try {
            if (arg.indexOf(' ')>=0) return false; 
            stringToLong(arg);
            return true;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Returns true if text can be converted into a float.
     * 
     * @param arg   Text
     * @return True if it can be converted
     */
    public static boolean isFloat(String arg) {
        try {
            if (arg.indexOf(' ')>=0) return false; 
            stringToFloat(arg);
            return true;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Returns true if text can be converted into a double.
     * 
     * @param arg   Text
     * @return True if it can be converted
     */
    public static boolean isDouble(String arg) {
        try {
            if (arg.indexOf(' ')>=0) return false; 
            stringToDouble(arg);
            return true;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Returns true if text can be converted into a complex.
     * <br>The imaginary part should end with a 'i' or 'j', but
     * it is not a strict requirement, if there is nothing then 
     * check if  can make it into double.
     * 
     * @param arg   Text
     * @return True if it can be converted
     */
    public static boolean isComplex(String arg) {
        // The text is split the same way as in stringToComplex, but each part is tested with
        // isDouble, so a space in any part gives false.
        int idx = arg.indexOf('i');
        
        if (idx<0) idx = arg.indexOf('j');
        // Text with no i or j is accepted when it is a plain real number.
        if (idx<0) return isDouble(arg);
 
        int i = Math.max(arg.lastIndexOf('+'), arg.lastIndexOf('-'));
        if (i<=0) return isDouble(arg.substring(0, idx));

        if (!isDouble(arg.substring(0, i))) return false;
        if (!isDouble(arg.substring(i, idx))) return false;
        return true;
        
    }

    
    /**
     * Returns true if text can be converted into a boolean.
     * 
     * @param arg   Text
     * @return True if it can be converted
     */
    public static boolean isBoolean(String arg) {
        try {
            stringToBoolean(arg); 
            return true; }
        catch (Exception e) { }
        return false;
    }

    /**
     * Parse Escape sequence 
     * 
     * @param arg
     * @return String without \ chars
     */
    public static String parseEscape(String arg) {
        StringBuilder temp = new StringBuilder(arg.length());
        char          ch;
        int           i = 0;
        
        while (i<arg.length()) {
            ch = arg.charAt(i); i++;
            if (ch=='\\') {
                ch = arg.charAt(i); i++;
                switch (ch) {
                    case 'x': ch = (char)Integer.parseInt(arg.substring(i, i+2), 16); 
                              i+=2;
                              break;
                    case 'u': ch = (char)Integer.parseInt(arg.substring(i, i+4), 16);
                              i+=4;
                              break;
                    case 't': ch = '\t';  break;
                    case 'b': ch = '\b';  break;
                    case 'r': ch = '\r';  break;
                    case 'n': ch = '\n';  break;
                }
            }
            temp.append(ch);  
        }
        return temp.toString();
    }
    
    /**
     * Adds escaped sequence to a string
     * 
     * @param arg
     * @return new String
     */
    public static String addEscape(String arg) {
        // Null input yields an empty string rather than an exception.
        if (arg==null) return "";
        
        StringBuilder temp = new StringBuilder(arg.length()*3);

        for (int i =0;i<arg.length();i++) {
            char ch = arg.charAt(i); 
            switch (ch) {
                case '\b': temp.append("\\b"); break;
                case '\t': temp.append("\\t"); break;
                case '\n': temp.append("\\n"); break;
                case '\r': temp.append("\\r"); break;    
                case '\\': temp.append("\\\\"); break;
                // A double quote is written as a \x hex escape, so the output never holds a raw
                // quote character.
                case '"':  temp.append("\\x"); temp.append(StringUtil.hex2(ch)); break;
                default:
                    // Other control characters below space become \x hex escapes. All other
                    // characters, non-ASCII ones included, are copied unchanged.
                    if (ch<' ')  { 
                        temp.append("\\x"); 
                        temp.append(StringUtil.hex2(ch)); 
                    }
                    else 
                        temp.append(ch); 
            }
        } 

        return temp.toString();
    }

    
    /**
     * Converts format string from a simple format into java format.
     * To pass the format string directly to DateTimeFormatter 
     * prefix it with !
     * <br>dd will be dd
     * <br>yyyy will be yyyy
     * <br>hh  will be HH (hour in 24 clock)
     * <br>mm  will be MM (month)
     * <br>nn  will be mm (minute)
     * 
     * @param format
     * @return Reformatted string
     */
    public static String reformatDateTimeFormat(String format) {
        StringBuilder temp = new StringBuilder();
        int      i = 0;
        char     ch;

        // A leading ! returns the rest of the text unchanged. The format must not be empty,
        // because its first character is read before anything else.
        if (format.charAt(0)=='!') return format.substring(1);

        // Letters map without regard to case: y, d and s keep their meaning, m becomes M for
        // month, n becomes m for minute and h becomes H for the 24-hour clock. For example,
        // "dd/mm-yyyy hh:nn" gives "dd/MM-yyyy HH:mm".
        while (i<format.length()) {
            ch = format.charAt(i);
            switch (ch) {
                 case 'y' : 
                 case 'Y' : temp.append('y'); break;
                 case 'm' : 
                 case 'M' : temp.append('M'); break;
                 case 'n' : 
                 case 'N' : temp.append('m'); break;
                 case 'd' : 
                 case 'D' : temp.append('d'); break;
                 case 'h' : 
                 case 'H' : temp.append('H'); break;
                 case 's' : 
                 case 'S' : temp.append('s'); break;
                 default :
                     // Any other letter is dropped, while digits, spaces and punctuation are
                     // copied as they are.
                     if (((ch>='a')&&(ch<='z'))||((ch>='A')&&(ch<='Z'))) break;
                     temp.append(ch);
            }
            i++;
        }

        return temp.toString();
    }
    
    
    /**
     * Prints a fixed line five times and then ends the JVM with exit status 5.
     */
    public static void main(String[] args) {
        System.out.println("Test");
        System.out.println("Test");
        System.out.println("Test");
        System.out.println("Test");
        System.out.println("Test");
        System.exit(5);
        
    }
        
}
