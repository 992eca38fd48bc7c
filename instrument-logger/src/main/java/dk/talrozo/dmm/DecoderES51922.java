/*
 * Decodes a 12-byte meter packet into a DecodePack. DecodedMessage takes the range from the low
 * three bits of byte 0, the function code from byte 6 and status flags from bits of bytes 7 to 11.
 * decode then maps the function code and range to a measurement function, a scale and a maximum
 * value, and scales the reading from bytes 1 to 5. The flags of the latest packet stay in dm so a
 * subclass can read them after calling decode.
 */
package dk.talrozo.dmm;

import java.util.Arrays;
import java.util.List;

public class DecoderES51922 extends DecoderDMM {

	/**
	 * Replaced on every 12-byte decode and null until the first one; a subclass reads it right
	 * after super.decode returns.
	 */
	protected DecodedMessage dm = null;
	
	/**
	 * Each boolean is one bit of its byte, tested with the masks 8, 4, 2 and 1 in the constructor,
	 * so a change of bit layout is made there.
	 */
	protected class DecodedMessage {
		// Byte 0
		int range = 0;
		// Byte 6
		int function = 0;
		// Byte 7
		boolean judge = false;
		boolean sign  = false;
		boolean batt  = false;
		boolean ol    = false;
		// Byte 8
		boolean max   = false;
		boolean min   = false;
		boolean rel   = false;
		boolean rmr   = false;
		// Byte 9
		boolean ul    = false;
		boolean pmax  = false;
		boolean pmin  = false;	
		// Byte 10
		boolean dc	  = false;
		boolean ac    = false;
		boolean auto  = false;
		boolean vahz  = false;
		// Byte 11
		boolean vbar = false;
		boolean hold = false;
		boolean lpf  = false;

		DecodedMessage(byte[] data) {
			// Only the low three bits are kept, so range is always 0 to 7, the span the switches
			// in decode test.
			range 	= data[0] & 7;
			
			// The whole byte is kept, so any high bit makes it match none of the codes tested in
			// decode, and no branch runs.
			function    = data[6];
			
			judge = (data[7] & 8) != 0;
			sign  = (data[7] & 4) != 0;
			batt  = (data[7] & 2) != 0;
			ol    = (data[7] & 1) != 0;
			
			max   = (data[8] & 8) != 0;
			min   = (data[8] & 4) != 0;
			rel   = (data[8] & 2) != 0;
			rmr   = (data[8] & 1) != 0;
						
			ul    = (data[9] & 8) != 0;
			pmax  = (data[9] & 4) != 0;
			pmin  = (data[9] & 2) != 0; 
			
			dc	  = (data[10] & 8) != 0;
			ac    = (data[10] & 4) != 0;
			auto  = (data[10] & 2) != 0;
			vahz  = (data[10] & 1) != 0;
			
			vbar = (data[11] & 4) != 0;
			hold = (data[11] & 2) != 0;
			lpf = (data[11] & 1) != 0;	
		}
	}
	
	public DecodePack decode(byte[] data) {
		// Any other length returns null and leaves dm holding the previous packet.
		if(data.length != 12)
			return null;
		DecodePack dp = new DecodePack();

		dp.orginalData = data;
		// Assigned before the branches so that dm and the returned pack describe the same packet.
		dm = new DecodedMessage(data);
		
		// v is the reading taken from bytes 1 to 5; the branches below only choose how it is
		// scaled.
		int v = (int)getValue(data, 1, 5);

		// Set for the frequency function, and for voltage and current when the vahz flag is set;
		// it later overrides function, scale and maxValue.
		boolean useFreq = false;
		dp.overload = dm.ol;

		// Scale is the value of a full 10000 count; a range with no case leaves scale at 1.0 and
		// maxValue as DecodePack sets it.
		double scale = 1.0;
		
		if (dm.function == 0x3b) { // Voltage
			dp.function = (dm.ac ? DMMSupport.MeasurementFunction.V_AC : DMMSupport.MeasurementFunction.V_DC);
			useFreq = dm.vahz;
			
			// Measure AC/DC voltage
			switch(dm.range) {
			case 0:
				scale = 1; dp.maxValue = 2.2; break;  // 2.2 V
			case 1:
				scale = 10; dp.maxValue = 22; break;  // 22 V
			case 2:
				scale = 100; dp.maxValue = 220; break; // 220.0 V
			case 3:
				scale = 1000; dp.maxValue = 1000; break;  // 1000 V
			case 4:	// 220 mV
				scale = 0.1; dp.maxValue = 0.22; break;
			}
		} else if (dm.function == 0x33) { // Resistance
			// Measure Resistance
			dp.function = DMMSupport.MeasurementFunction.OHM;
			switch(dm.range) {
			case 0:
				scale = 100; dp.maxValue = 220; break; // 220.0 Ohm
			case 1:
				scale = 1000; dp.maxValue = 2200; break; // 2.200 kOhm
			case 2:
				scale = 10000; dp.maxValue = 22000; break; // 22.00 kOhm
			case 3:
				scale = 100000; dp.maxValue = 220000; break; // 220.0 kOhm
			case 4:
				scale = 1000000; dp.maxValue = 2200000; break;	// 2.2000 MOhm
			case 5:
				scale = 10000000; dp.maxValue = 22000000; break; // 22.000 MOhm
			case 6:
				scale = 100000000; dp.maxValue = 220000000; break; // 220.00 MOhm
			}
		} else if (dm.function == 0x35) { // Continuity
			dp.function = DMMSupport.MeasurementFunction.CONTINUITY;
			// Measure Continuity
 			scale = 100;  // Display value in Ohm
 			dp.maxValue = 220;
		} else if (dm.function == 0x31) { // Diode
			dp.function = DMMSupport.MeasurementFunction.DIODE;
			// Diode uses the default scale of 1.0, so a count of 5000 becomes 0.5.
			dp.maxValue = 2.2;
		} else if (dm.function == 0x36) { // Capacity
			dp.function = DMMSupport.MeasurementFunction.CAPACITY;
			// Measure Capacity
  			switch(dm.range) {
			case 0:
				scale = 1e-8; dp.maxValue = 2.2e-8; break; 	// 22.00 nF
			case 1:
				scale = 1e-7; dp.maxValue = 2.2e-7; break;	// 220.0  nF
			case 2:
				scale = 1e-6; dp.maxValue = 2.2e-6; break;	// 2.200 uF
			case 3:
				scale = 1e-5; dp.maxValue = 2.2e-5; break;	// 22.00 uF
			case 4:
				scale = 1e-4; dp.maxValue = 2.2e-4; break;	// 220.0 uF
			case 5:
				scale = 1e-3; dp.maxValue = 2.2e-3; break;	// 2.200 mF
			case 6:
				scale = 1e-2; dp.maxValue = 2.2e-2; break;	// 22.00 mF
			case 7:
				scale = 1e-1; dp.maxValue = 2.2e-1; break;	// 220.0 mF
			}
		} else if (dm.function == 0x34) { // Temperature
			dp.function = DMMSupport.MeasurementFunction.TEMPERATURE;
			// vbar chooses between the 220 and the 2200 top.
			scale = (dm.vbar ? 1000 : 10000);
			dp.maxValue = (dm.vbar ? 220 : 2200);
		} else if (dm.function == 0x32) { 		// Frequency
			dp.function = DMMSupport.MeasurementFunction.FREQUENCY;
			useFreq = true;	
		} else if (dm.function == 0x3d) {  // Current uA
			// vbar picks between two scale sets; in range 0 a count of 1000 gives 1000 * 0.0001 *
			// 100 = 10 with vbar and 1e-5 without.
			dp.function = (dp.function = dm.ac ? DMMSupport.MeasurementFunction.A_AC : DMMSupport.MeasurementFunction.A_DC);
			useFreq = dm.vahz;

			switch(dm.range) {
			case 0:
				scale = dm.vbar ? 100 : 1e-4; dp.maxValue = dm.vbar ? 220 : 2.2e-4; break; // 220.0 mV / uA
			case 1:
				scale = dm.vbar ? 1000 : 1e-3; dp.maxValue = dm.vbar ? 2200 : 2.2e-3; break; // 2200 uA
			}
		} else if (dm.function == 0x3f) {  // Current mA
			dp.function = (dp.function = dm.ac ? DMMSupport.MeasurementFunction.A_AC : DMMSupport.MeasurementFunction.A_DC);			
			useFreq = dm.vahz;

			switch(dm.range) {
			case 0:
				scale = dm.vbar ? 10 : 1e-2; dp.maxValue = dm.vbar ? 22 : 2.2e-2; break; // 22.00 mA / mV
			case 1:
				scale = dm.vbar ? 100 : 1e-1; dp.maxValue = dm.vbar ? 220 : 2.2e-1; break; // 220.0 mA
			}
		} else if (dm.function == 0x39) {  // Current A
			dp.function = (dp.function = dm.ac ? DMMSupport.MeasurementFunction.A_AC : DMMSupport.MeasurementFunction.A_DC);			
			useFreq = dm.vahz;

			switch(dm.range) {
			case 0:
				scale = 1; dp.maxValue = 2.2; break; // 2.200 A
			case 1:
				scale = 10; dp.maxValue = 22.0; break; // 22.00 A  / mV
			case 2:
				scale = 100; dp.maxValue = 220.0; break; // 220.0 A
			case 3:
				scale = 1000; dp.maxValue = 2200.0; break;	// 2200 A
			case 4:
				scale = 10000; dp.maxValue = 22000.0; break;	// 22000 A
			}
		} else if (dm.function == 0x30) {  // Current
			dp.function = (dp.function = dm.ac ? DMMSupport.MeasurementFunction.A_AC : DMMSupport.MeasurementFunction.A_DC);			
			useFreq = dm.vahz;

				// No range switch here, so every range gets scale 10.
				scale = 10; dp.maxValue = 22.0;			// 22.00
		} else if (dm.function == 0x3c) {  // Current A
			dp.function = (dp.function = dm.ac ? DMMSupport.MeasurementFunction.A_AC : DMMSupport.MeasurementFunction.A_DC);			
			useFreq = dm.vahz;

			switch(dm.range) {
			case 0:
				scale = 1; dp.maxValue = 2.2; break;		// 2.200 A
			case 1:
				scale = 10; dp.maxValue = 22.0; break;		// 22.00 A
			case 2:
				scale = 100; dp.maxValue = 220.0; break;		// 220.0 A
			case 3:
				scale = 1000; dp.maxValue = 2200.0; break;		// 2200 A
			case 4:
				scale = 10000; dp.maxValue = 22000.0; break;		// 22000 A
			}
		}  
		
		// This replaces the function set above; judge selects duty cycle instead of frequency.
		if (useFreq) {
			if (dm.judge) {
				dp.function = DMMSupport.MeasurementFunction.DUTY_CYCLE;
				// A count of 500 gives 500 * 0.0001 * 1000 = 50.0 percent.
				scale = 1000;	// Display value in 0.0-100.0 %
				dp.maxValue = 100;
			} else {
				dp.function = DMMSupport.MeasurementFunction.FREQUENCY;
				// Frequency measurement
				switch(dm.range) {
				case 0:
					scale = 100; dp.maxValue = 22; break;		// 22.00 Hz
				case 1:
					scale = 1000; dp.maxValue = 220; break;		// 220.0 Hz
				case 3:
					scale = 10000; dp.maxValue = 22000; break;
				case 4:
					scale = 100000; dp.maxValue = 220000; break;
				case 5:
					scale = 1000000; dp.maxValue = 2200000; break;
				case 6:
					scale = 10000000; dp.maxValue = 22000000; break;
				case 7:
					scale = 100000000; dp.maxValue = 220000000; break;
				}
			}
		}

		// For example v = 12345 with scale 10 gives 12.345.
		dp.value1 = v * 0.0001 * scale;
		if(dm.sign)
			dp.value1 = -dp.value1;

		// pmin is tested first, so it wins when both peak flags are set; with neither, values is
		// left as DecodePack sets it.
		if(dm.pmin)
			dp.values = Values.peakmin;
		else if (dm.pmax)
			dp.values = Values.peakmax;

		// The auto flag means autorange, so manual range is its inverse.
		dp.manualRange = !dm.auto;
		dp.lpf = dm.lpf;
		dp.lowBattery = dm.batt;

		return dp;
	}
	
	public List<String> getCommSettings() {
		return Arrays.asList("baudrate=19200", "parity=odd", "databits=7", "stopbits=1", "eol=10", "portdtr=1", "portrts=0"); 
	}

	public List<String> getSupportedDMM() {
		return Arrays.asList("Mastech MS8340B", "UNI_T UT61E", "CyrusTech ES51922");
	}
}
