/*
 * Base for meter decoders: a subclass turns one received byte message into a number and a mode
 * string, and stores them in the shared value and mode fields that getValue, getMode and toString
 * read. The nested segment decoders pull digit characters out of that message. setupData must be
 * given the message before any get or match call, since those calls all index into it.
 * RegularSegmentDecoder maps raw seven-segment bit patterns to characters,
 * InterleavedSegmentDecoder keeps one fixed-offset decoder per digit, BCDSegmentDecoder reads
 * digits from arbitrary bit runs and AsciiSegmentDecoder reads plain characters. The remaining
 * methods are default communication hooks.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DecoderClass {
	protected String mode="";
	/**
	 * Starts as NaN, meaning no reading has been decoded yet.
	 */
	protected double value=Double.NaN;
	
	public abstract boolean decode(byte[] data);
	public double getValue() {
		return value;
	}

	public String getMode() {
		return mode;
	}

	
	public abstract int messageSize();

	protected abstract static class SegmentDecoder {
		protected byte[] data;

		public SegmentDecoder() {
		}

		public void setupData(byte[] data) {
			this.data = data;
		}

		public abstract String getNumber(int from, int length);
		public abstract String getNumberReverse(int from, int length);
		
		/**
		 * Tests the byte at byteOfs against an 8-character mask written most significant bit
		 * first: '0' needs a clear bit, '1' a set bit, and any other character is ignored. For
		 * example "xxxx1xxx" checks only bit 3 (0x08). The mask must have at least 8 characters.
		 */
		public boolean match(int byteOfs, String mask) {
			for (int i = 0; i < 8; i++)
				switch (mask.charAt(i)) {
				case '0':
					if ((data[byteOfs] & (1 << (7 - i))) != 0)
						return false;
					break;
				case '1':
					if ((data[byteOfs] & (1 << (7 - i))) == 0)
						return false;
				}
			return true;
		}

		public boolean matchValue(int byteOfs, int value) {
			// The value is cast to byte before comparing, so 0xFF and -1 both match a byte of
			// 0xFF.
			if (data[byteOfs] == (byte)value)
				return true;
			else
				return false;
		}
		public abstract boolean matchSegments(int byteOfs, String segments);
		public abstract boolean matchDigit(int byteOfs, char digit);
		
		/**
		 * Accepts digits with at most one point: "12.5" and ".5" pass, while "1.2.3", ".", "",
		 * "-1" and " 12" fail.
		 */
		public static boolean isNumeric(String s) {
			int d=0;
			int dp=0;
			int other=0;
			for (int i=0; i<s.length(); i++) {
				char c=s.charAt(i);
				if (c>='0' && c<='9')
					d++;
				else if (c=='.')
					dp++;
				else
					other++;
			}
			if (d>0 && dp<=1 && other==0)
				return true;
			else
				return false;
		}
		
		/**
		 * Inserts a decimal point into the number when a flag matches
		 * 
		 * @param digit - the position in number where the point is inserted
		 * @param byteOfs - the byte position for the flag
		 * @param mask - mask for the flag 0,1 or x for don't care
		 * @param number - number normally without the point
		 * @return number with point if the flag was set
		 */
		public String checkPoint(int digit, int byteOfs, String mask, String number) {
			// With digit 2 and number "1234" the result is "12.34". The digit must lie in
			// 0..number.length().
			if (match(byteOfs, mask))
				return number.substring(0, digit) + '.' + number.substring(digit);
			else
				return number;
		}

	}

	/**
	 * For generic 7 segment displays where each digit is stored in one or more bytes
	 *
	 */
	protected class RegularSegmentDecoder extends SegmentDecoder {
		/**
		 * Searched in insertion order and the first match wins. '6' and '9' appear twice, so both
		 * common shapes decode to the same character.
		 */
		List<Digit> digits=new ArrayList<Digit>();
		/**
		 * The character at index j names the bit j places below the top of the segmentBytes-wide
		 * word. Other characters, such as spaces, mark bits that are not digit segments.
		 */
		private String segments="";
		/**
		 * Holds only the bits of segments a to g, so any other bit in the digit bytes is ignored
		 * when patterns are compared.
		 */
		private long mask;
		private int segmentBytes=1;
		

		class Digit {
			char digit;
			long segments;

			public Digit(char digit, String digitSegments) {
				this.digit = digit;
				digitSegments = digitSegments.toLowerCase();
				for (int i = 0; i < digitSegments.length(); i++) {
					int j = RegularSegmentDecoder.this.segments.indexOf(digitSegments.charAt(i));
					// With layout "abcdefg" on one byte, 'b' (index 1) sets 0x40 and 'c' sets
					// 0x20, so "bc" gives 0x60.
					segments |= (1L) << (segmentBytes * 8 - j - 1);
				}
				// Masking keeps the pattern comparable with getDigitSegments, which masks display
				// bytes the same way.
				segments &= mask;
			}

			public String toString() {
				return digit + ":" + StringUtil.hex(segmentBytes, segments);
			}
		}
		
		public RegularSegmentDecoder() {
			// Leaves the layout empty. Such an instance only holds data for the byte-level match
			// methods.
			segmentBytes=0;
		}

		/**
		 * create a decoder for 7 segment display 
		 * 
		 * @param segments - string with symbols for each segment a (top) to g (center)
		 */
		public RegularSegmentDecoder(String segments) {
			// Rounds up to whole bytes: 7 letters give 1 byte and 16 give 2. The cap at 8 keeps
			// the pattern within a long.
			segmentBytes = (segments.length() + 7) / 8; // mask length in bytes
			if (segmentBytes > 8)
				segmentBytes = 8;
			this.segments = segments.toLowerCase();
			
			
			// Must run before the Digit entries are built, because each Digit ANDs its pattern
			// with mask.
			generateMask();

			digits.add(new Digit('0', "abcdef"));
			digits.add(new Digit('1', "bc"));
			digits.add(new Digit('2', "abged"));
			digits.add(new Digit('3', "abcdg"));
			digits.add(new Digit('4', "fgbc"));
			digits.add(new Digit('5', "afgcd"));
			digits.add(new Digit('6', "afedcg"));
			digits.add(new Digit('6', "fedcg"));
			digits.add(new Digit('7', "abc"));
			digits.add(new Digit('8', "abcdefg"));
			digits.add(new Digit('9', "abcdfg"));
			digits.add(new Digit('9', "abcfg"));
			digits.add(new Digit('L', "fed"));
			digits.add(new Digit('E', "agdfe"));
			digits.add(new Digit('F', "agfe"));
			digits.add(new Digit('C', "adef"));
			
			// special digits
			digits.add(new Digit('r', "eg"));
			
			digits.add(new Digit('-', "g"));
		}


		/**
		 * Sets one bit for each of a to g at its position in the layout, using the same bit
		 * formula as Digit.
		 */
		private void generateMask() {
			mask = 0;
			String maskSegments = "abcdefg";
			for (byte c : maskSegments.getBytes()) {
				int j = segments.indexOf((char)c);
				mask |= (1L) << (segmentBytes * 8 - j - 1);
			}
		}

		protected String listDigits() {
			StringBuilder sb=new StringBuilder();
			for (Digit d:digits) {
				sb.append(d.toString());
				sb.append(" ");
			}
			sb.append("  mask:");
			sb.append(StringUtil.hex(segmentBytes,mask));
			return sb.toString();
		}

		/**
		 * Reads segmentBytes bytes from byteOfs in big-endian order, stopping early at the end of
		 * data. Bytes 0x12 0x34 give 0x1234 before masking.
		 */
		private long getDigitSegments(int byteOfs) {
			long value = 0;
			int i;
			int L = Math.min(segmentBytes, data.length - byteOfs);
			for (i = 0; i < L; i++)
				value = (value << 8) + (data[i + byteOfs] & 0xFF);

			value = value & mask; // reset segments outside
			return value;
		}

		@Override
		public boolean matchSegments(int byteOfs, String segments) {
			// A temporary Digit converts the letters with the same layout, so equality means the
			// display shows exactly those segments.
			Digit d=new Digit('x',segments);
			long displaySegments=getDigitSegments(byteOfs);

			if (d.segments==displaySegments)
				return true;
			else
				return false;
		}
		
		/**
		 * Returns ' ' for any pattern not in the table, including a blank position (pattern 0).
		 */
		public char getDigit(int byteOfs) {
			long value=getDigitSegments(byteOfs);
	
			for (Digit d : digits) {
				if (value == d.segments)
					return d.digit;
			}
			return ' ';

		}
		
		@Override
		public String getNumber(int from, int length) {
			StringBuffer sb=new StringBuffer();
			// Digits are segmentBytes apart: from 2, length 3, with two bytes each, reads offsets
			// 2, 4 and 6.
			for (int i=0; i<length*segmentBytes; i+=segmentBytes)
				sb.append(getDigit(i+from));
			return sb.toString();
		}

		@Override
		public String getNumberReverse(int from, int length) {
			StringBuffer sb=new StringBuffer();
			// Reads the same offsets as getNumber but inserts each digit in front, so the highest
			// offset comes first.
			for (int i=0; i<length*segmentBytes; i+=segmentBytes)
				sb.insert(0, getDigit(i+from));
			return sb.toString();
		}
		
	
		@Override
		public boolean matchDigit(int byteOfs, char digit) {
			long displaySegments=getDigitSegments(byteOfs);
			for (Digit d : digits) {
				// Both the character and the pattern must match, so either '6' shape satisfies a
				// check for '6'.
				if (d.digit == digit && d.segments==displaySegments)
					return true;
			}
			return false;
		}

	}

	/**
	 * Binds a regular decoder to one byte offset, so each digit of an interleaved display has its
	 * own position and layout.
	 */
	private class FixedSegmentDecoder extends RegularSegmentDecoder {
		protected int defaultByteOfs;
		public FixedSegmentDecoder(int byteOfs, String segments) {
			super(segments);
			this.defaultByteOfs=byteOfs;
		}

		public boolean matchSegments(String segments) {
			return super.matchSegments(defaultByteOfs, segments);
		}
		
		

		public char getDigit() {
			return super.getDigit(defaultByteOfs);
		}
		
	}

	protected class InterleavedSegmentDecoder extends SegmentDecoder {
		/**
		 * Keyed by digit index, not by byte offset. getNumber needs every index from from to
		 * from+length-1 to be present.
		 */
		private Map<Integer, FixedSegmentDecoder> digits = new HashMap<Integer, FixedSegmentDecoder>();
		/**
		 * Holds the decoder from the latest addDigit. match and matchValue go through it, so at
		 * least one digit must be added before they are called.
		 */
		private FixedSegmentDecoder rsd = null;

		public InterleavedSegmentDecoder() {
		}

		public void addDigit(int digit, int byteOfs, String segments) {
			rsd = new FixedSegmentDecoder(byteOfs, segments);
			digits.put(digit, rsd);
		}

		@Override
		public String getNumber(int from, int length) {
			StringBuilder n = new StringBuilder();
			for (int i = 0; i < length; i++)
				n.append(digits.get(i + from).getDigit());
			return n.toString();
		}

		@Override
		public String getNumberReverse(int from, int length) {
			StringBuilder n = new StringBuilder();
			for (int i = 0; i < length; i++)
				n.insert(0, digits.get(i + from).getDigit());
			return n.toString();
		}


		@Override
		public boolean match(int byteOfs, String mask) {
			return rsd.match(byteOfs, mask);
		}
		@Override
		public boolean matchValue(int byteOfs, int value) {
			return rsd.matchValue(byteOfs, value);
		}

		@Override
		public boolean matchSegments(int byteOfs, String segments) {
			// Here byteOfs is the digit index key into the map.
			return digits.get(byteOfs).matchSegments(segments);
		}


		@Override
		public boolean matchDigit(int byteOfs, char digit) {
			// only the first decoder at this byte offset is checked
			for (FixedSegmentDecoder fsd:digits.values())
				if (fsd.defaultByteOfs==byteOfs)
					return fsd.getDigit()==digit;
			return false;
		}

		@Override
		public void setupData(byte[] data) {
			
			// Each inner decoder receives the array. This decoder's own data field stays unset, so
			// byte access always goes through an inner decoder.
			for (RegularSegmentDecoder rsd:digits.values())
				rsd.setupData(data);
			
		}

	}
	
	/**
	 * BCDSD - digit for arbitrary bit strings
	 *
	 */
	protected class BCDSegmentDecoder extends SegmentDecoder {

		/**
		 * One character per bit, starting at the most significant bit of byte defaultByteOfs. A
		 * digit's bits are marked with its number character.
		 */
		private String format;
		private int defaultByteOfs;
		
		public BCDSegmentDecoder(int byteOfs, String format) {
			this.format=format;
			defaultByteOfs=byteOfs;
		}
		
		/**
		 * Reads the first run of digitNo's character in format, most significant bit first,
		 * crossing byte boundaries as needed. With format "00001111" at offset 3 and data[3] =
		 * 0x25, digit 0 reads 0010 = 2 and digit 1 reads 0101 = 5. A digit missing from format
		 * gives ' '.
		 */
		public char getDigit(int digitNo) {
			char c=' ';
			final char digitNoChar=(char) ('0'+digitNo);
			int formatIndex=format.indexOf(digitNoChar);
			if (formatIndex<0)
				return ' ';
			int ofs=defaultByteOfs+formatIndex/8;
			int bit=7-formatIndex%8;
			int v=0;
			while (formatIndex<format.length() && format.charAt(formatIndex)==digitNoChar) {
				v=(v<<1) | ((data[ofs]>>bit) & 1);
				bit--;
				formatIndex++;
				if (bit<0) {
					bit=7;
					ofs++;
				}
			}
				
			if (v<10)
				c=(char) ('0'+v);
			else
				c=(char) ('A'+v-10);
			
			return c;

		}

		@Override
		public String getNumber(int from, int length) {
			StringBuffer sb=new StringBuffer();
			for (int i=0; i<length; i++)
				sb.append(getDigit(from+i));
			return sb.toString();

		}

		@Override
		public String getNumberReverse(int from, int length) {
			StringBuffer sb=new StringBuffer();
			for (int i=0; i<length; i++)
				sb.insert(0, getDigit(from+i));
			return sb.toString();

		}

		@Override
		public boolean matchSegments(int byteOfs, String segments) {
			// Bit-string digits have no segment layout, so segment matching never succeeds.
			return false;
		}

		@Override
		public boolean matchDigit(int digitNo, char digit) {
			if (getDigit(digitNo)==digit)
				return true;
			else
				return false;
			
		}
		
	}
	
	protected class AsciiSegmentDecoder extends SegmentDecoder {
		private RegularSegmentDecoder rsd;

		protected AsciiSegmentDecoder() {
			// The inner decoder has no segment layout and only holds the data array for the
			// byte-level matches.
			rsd=new RegularSegmentDecoder();
		}
	
		@Override
		public void setupData(byte[] data) {
			rsd.setupData(data);
		}

		@Override
		public String getNumber(int from, int length) {
			StringBuffer sb=new StringBuffer();
			for (int i=0; i<length; i++)
				sb.append((char)rsd.data[i+from]);
			return sb.toString();
		}

		@Override
		public String getNumberReverse(int from, int length) {
			StringBuffer sb=new StringBuffer();
			for (int i=0; i<length; i++)
				sb.insert(0,(char)rsd.data[i+from]);
			return sb.toString();
		}

		@Override
		public boolean match(int byteOfs, String mask) {
			return rsd.match(byteOfs, mask);
		}

		@Override
		public boolean matchSegments(int byteOfs, String segments) {
			return false;
		}

		@Override
		public boolean matchDigit(int byteOfs, char digit) {
			if (rsd.data[byteOfs]==digit)
				return true;
			else
				return false;
		}

		@Override
		public boolean matchValue(int byteOfs, int value) {
			return rsd.matchValue(byteOfs, value);
		}
	}
	
	public int prefix() {
		return 0;
	}

	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append(value);
		sb.append("  ");
		sb.append(mode);
		return sb.toString();
	}

	public boolean usePoll() {
		return false;
	}

	public void poll(CommDataInterface cdi) {		
	}

	public void setupPacketFormat(CommDataInterface cdi) {
	}

	public void init(CommDataInterface cdi) {
	}
	/**
	 * The connection is cast, so cdi must also implement CommInterface or a ClassCastException is
	 * thrown.
	 */
	public void deinit(CommDataInterface cdi) {
		((CommInterface)cdi).close(); // default is just to close the com port
	}
}
