/*
 * Decodes the 9-byte frames of the UNI-T UT71E meter into a DecodePack. decode rejects any other
 * length, parses the status bits into a DecodedMessage kept in dm, and reads five digits from
 * bytes 0 to 4. It then picks the measurement function, scale and full-scale value from the
 * function byte and the range index. The serial settings (2400 baud, odd parity, 7 data bits)
 * override the base class defaults.
 */
package dk.talrozo.dmm;

import dk.talrozo.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public class DecodeUNITUT71E extends DecoderDMM {
	
	/**
	 * Holds the message from the most recent decode call, and each call replaces it.
	 */
	protected DecodedMessage dm = null;
	
	protected class DecodedMessage {
		int range = 0;				// Current range
		int function = 0;			// Current function
		
		boolean sign = false;		// Sign of main reading
		boolean ol = false;			// Over range
		boolean ac = false;			// AC
		boolean acdc = false;
		boolean man = false;		// Manual range
		boolean dutycycle = false;

		/**
		 * Only the listed bit positions are read, and the range keeps just the low three bits, so
		 * it is always 0 to 7.
		 */
		DecodedMessage(byte [] data) {
			range = data[5] & 0x7;
			function = data[6];
			ol = (data[0] & 0xf) == 10;
			
			acdc = (data[7] & 0x2) != 0;
			ac = (data[7] & 0x1) != 0;
			
			man = (data[8] & 0x2) != 0;
			sign = (data[8] & 0x4) != 0;
			
			// In frequency mode the sign bit marks a duty cycle (percent) reading
			if (sign && function == 0x3c) {
				dutycycle = true;
				sign = false;
			}
		}
	}


	@Override
	public DecodePack decode(byte[] data) {
System.out.println(StringUtil.hexN(data));
		/*
		 * Bank0-4: 5 digits (low nibble of each byte)
		 * Bank5:   range (low 3 bits)
		 * Bank6:   function
		 * Bank7: bit0 = AC    bit1 = ACDC
		 * Bank8: bit1 = Manual range    bit2 = Sign
		 */
		
		if (data.length != 9)
			return null;
		DecodePack dp = new DecodePack();
		dp.orginalData = data;

		dm = new DecodedMessage(data);
		
		// The five digits are scaled so that 12345 reads as 1.2345 before the range scale is
		// applied.
		double v = getValue(data, 0, 5) * 0.0001; 				// Bank 0-4
		
		// Scale factor for each range index
		double [] ranges = {0.1, 1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 10000000.0, 100000000.0};
		
		boolean useFreq = false;
		
		dp.overload = dm.ol;
		// The range never exceeds 7, so the last two table entries are never used. For example,
		// V_DC with range 2 gives scale 10, so digits 12345 read as 12.345 V with a full scale of
		// 40.
		double scale = ranges[dm.range];
		
		// A function byte that matches none of the codes below leaves function as UNDEF and
		// maxValue at 0, while the value still uses the unmodified range scale.
		if (dm.function == 0x31) {
			dp.function = DMMSupport.MeasurementFunction.V_DC;
			dp.maxValue = 4.0 * scale;
			if (dp.maxValue > 1000) dp.maxValue = 1000;  // Max range is 1000V DC
		} else if (dm.function == 0x32) {
			dp.function = dm.acdc ? DMMSupport.MeasurementFunction.V_ACDC : DMMSupport.MeasurementFunction.V_AC;
			dp.maxValue = 4.0 * scale;
			if (dp.maxValue > 1000) dp.maxValue = 1000;  // Max range is 1000V AC rms
		} else if (dm.function == 0x33) {
			dp.function = DMMSupport.MeasurementFunction.V_DC;
			dp.maxValue = 4.0 * scale;
			if (dp.maxValue > 1000) dp.maxValue = 1000;  // Max range is 1000V DC
		} else if (dm.function == 0x34) {
			dp.function = DMMSupport.MeasurementFunction.OHM;
			scale *= 100.0;
			dp.maxValue = 4.0 * scale;
		} else if (dm.function == 0x35) {
			dp.function = DMMSupport.MeasurementFunction.CAPACITY;
			// Range 0 gives 0.1 / 1e8 = 1e-9, so digits 12345 read as 1.2345e-9 F.
			scale /= 100000000.0;
			dp.maxValue = 4.0 * scale;
		} else if (dm.function == 0x36) {
			dp.function = DMMSupport.MeasurementFunction.TEMPERATURE;
			scale *= 10000.0;		// We force this to be from 0.1 to 1000 C
			dp.maxValue = 1000 ;
		} else if (dm.function == 0x37) {		// Current
			dp.function = dm.acdc ? DMMSupport.MeasurementFunction.A_ACDC : (dm.ac ? DMMSupport.MeasurementFunction.A_AC : DMMSupport.MeasurementFunction.A_DC);
			scale /= 1000.0;
			dp.maxValue = 4.0 * scale;
		} else if (dm.function == 0x38) {		// Current
			dp.function = dm.acdc ? DMMSupport.MeasurementFunction.A_ACDC : (dm.ac ? DMMSupport.MeasurementFunction.A_AC : DMMSupport.MeasurementFunction.A_DC);
			scale /= 10.0;
			dp.maxValue = 4.0 * scale;
		} else if (dm.function == 0x39) {		// High current  (10A)
			dp.function = dm.acdc ? DMMSupport.MeasurementFunction.A_ACDC : (dm.ac ? DMMSupport.MeasurementFunction.A_AC : DMMSupport.MeasurementFunction.A_DC);
			scale *= 10.0;
			dp.maxValue = 10.0;
		} else if (dm.function == 0x3a) {
			dp.function = DMMSupport.MeasurementFunction.CONTINUITY;
			scale *= 1000.0;
			dp.maxValue = 4.0 * scale;
		} else if (dm.function == 0x3b) {
			dp.function = DMMSupport.MeasurementFunction.DIODE;
			scale *= 10.0;		// We force this to be always 2 V range!!
			dp.maxValue = 2.0 ;
		} else if (dm.function == 0x3c) {
			if (dm.dutycycle) {
				dp.function = DMMSupport.MeasurementFunction.DUTY_CYCLE;
				scale /= 10.0;
				dp.maxValue = 100.0;
			} else {
				dp.function = DMMSupport.MeasurementFunction.FREQUENCY;
				scale *= 100.0;
				dp.maxValue = 4.0 * scale;
			}
		} else if (dm.function == 0x3d) {		// Fahrenheit, converted to Celsius
			dp.function = DMMSupport.MeasurementFunction.TEMPERATURE;
			// Subtracting 0.032 removes 32 degrees only when the final scale is 1000, which
			// happens at range index 0. For example, digits 00725 give 0.0725, then (0.0725 -
			// 0.032) / 1.8 = 0.0225, and times 1000 that is 22.5 C from 72.5 F.
			v = (v - 0.032) / 1.8;
			scale *= 10000.0;		// We force this to be from 0.1 to 1000 C
			dp.maxValue = 1000 ;
		} else if (dm.function == 0x3e) {		// Power
			dp.function = DMMSupport.MeasurementFunction.POWER;
			scale *= 10.0;
			dp.maxValue = 2500;
		} else if (dm.function == 0x3f) {		// 4-20 mA
			dp.function = DMMSupport.MeasurementFunction.A4_20m;
			scale *= 1000.0;
			dp.maxValue = 100.0;
		}
		// The sign is applied after scaling. An overloaded reading still carries the computed
		// value, and dp.overload flags it.
		dp.value1 = v * scale;
		if (dm.sign)
			dp.value1 = -dp.value1;
		dp.manualRange = dm.man;
		return dp;
	}

	@Override
	public List<String> getCommSettings() {
		return Arrays.asList("baudrate=2400", "parity=odd", "databits=7", "stopbits=1", "eol=10", "portdtr=1", "portrts=0");
	}

	@Override
	public List<String> getSupportedDMM() {
		return Arrays.asList("UNI-T UT71E");
	}

}
