/*
 * Base class for meter frame decoders. A subclass implements decode to turn one received frame
 * into a DecodePack, and it can override the framing bytes, serial settings, polling request and
 * interval, whose defaults are declared here. DecodePack carries the scaled readings and flags and
 * renders them as one text line, and getValue is the shared digit reader.
 */
package dk.talrozo.dmm;

import dk.talrozo.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DecoderDMM {
	
	public enum Values { value, relative, relativeref, min, max, minmax, valueminmax, peakmin, peakmax, peakminmax }

	/* What we decode to.. */
	public class DecodePack {
		/**
		 * The raw frame is kept for the hex dump at the start of toString.
		 */
		byte [] orginalData;
		Values values = Values.value;	// What the values below represent
		double value1=0d;
		double value2=0d;
		double value3=0d;
		double maxValue = 0d;
		boolean overload=false;			//  Main overload
		boolean rel = false;
		boolean hold = false;
		boolean lpf = false;	// Low pass filter
		boolean lowBattery = false;
		boolean manualRange = false;
		
		DMMSupport.MeasurementFunction function = DMMSupport.MeasurementFunction.UNDEF;
		
		private String format(int idx) {
			double v = 0d;
			switch (idx) {
			case 1 : v = value1; break;
			case 2 : v = value2; break;
			case 3 : v = value3; break;
			}
			// An overload replaces the number but still appends the unit and the AC/DC tag, giving
			// for example "OL V DC". Otherwise an idx outside 1 to 3 formats as 0.
			return (overload ? "OL " : DMMSupport.formatValue(v, true)) + DMMSupport.getUnit(function) + " " + DMMSupport.getACDC(function); 
		}

		@Override
		public String toString() {
			String s = "";
			switch (values) {
			case value : s = format(1); break;
			case min : s = "Min: " + format(1); break;
			case max : s = "Max: " + format(1); break;
			case minmax : s = "Min: " + format(1) + "  Max: " + format(2); break;
			case relative : s = "Rel: " + format(1); break;
			case relativeref : s = "Rel: " + format(1) + "  Ref: " + format(2); break;
			case valueminmax : s = format(1) + "  Min: " + format(2) + "  Max: " + format(3); break;
			case peakmin : s = "Peak min: " + format(1); break;
			case peakmax : s = "Peak max: " + format(1); break;
			case peakminmax : s = "Peak min: " + format(1) + "  Peak max: " + format(2); break;
			}
			String ss = "";
			if (lowBattery) ss += "  Low battery";
			if (rel) ss += "  REL";
			if (hold) ss += "  HOLD";
			if (lpf) ss += "  LPF";
			if (manualRange) ss += "  MANUAL";
			
			// The line is the hex dump, the labelled readings, the full-scale range and the active
			// flags, and it ends in CR LF.
			return StringUtil.hexN(orginalData) + " -- " + s + " (Range:" + DMMSupport.formatValue(maxValue, false) + ")  " + ss + "\r\n";
		}
	}
	
	/**
	 * Reads the low nibble of each byte as one decimal digit, most significant first, so low
	 * nibbles 1, 2 and 3 give 123. Nibbles above 9 are added as they are, not rejected.
	 */
	protected long getValue(byte [] data, int first, int digits) {
		long v = 0L;
		for (int i=0;i<digits;i++) {
			int b = data[first+i] & 0xF;
			v = (v * 10L) + b;
		}
		return v;
	}
	
	public byte [] getPrefix() { return new byte[0]; }
	public byte [] getPostfix() { return new byte[] { 0x0D, 0x0A }; }
	public List<String> getCommSettings() { return Arrays.asList("baudrate=19200", "parity=odd", "databits=7", "stopbits=1", "eol=10", "portdtr=1", "portrts=0"); }
	public List<String> getSupportedDMM() { return new ArrayList<String>(); }
	public byte [] requestData() { return new byte [0]; }
	public int requestInterval() { return 1000; } // ms
	
	public abstract DecodePack decode(byte [] data);
	
}
