/*
 * Decodes packets whose five reading bytes arrive in reverse order by swapping them back, decoding
 * with the parent, then using the flags left in dm to set hold, min, max and relative and to
 * convert Fahrenheit temperatures.
 */
package dk.talrozo.dmm;

import java.util.Arrays;
import java.util.List;

public class DecoderMastechMS8040 extends DecoderES51922 {



	public DecodePack decode(byte[] data) {
		if(data.length != 12)
			return null;
		
		// Number order is reversed
		byte digit1 = data[1];
		byte digit2 = data[2];
		byte digit3 = data[3];
		byte digit4 = data[4];
		byte digit5 = data[5];		
		
		// The swap writes into the caller's array, which stays reordered afterwards.
		data[1] = digit5;
		data[2] = digit4;
		data[3] = digit3;
		data[4] = digit2;
		data[5] = digit1;
				
		DecodePack dp = super.decode(data);

		dp.hold = dm.hold;
		if(dm.min)
			dp.values = Values.min;
		
		if(dm.max)
			dp.values = Values.max;

		// Tested last, so relative wins over min, max and the parent's peak values.
		if(dm.rel)
			dp.values = Values.relative;
 				
		// Convert Fahrenheit to Celsius
		if(dm.judge && dp.function == DMMSupport.MeasurementFunction.TEMPERATURE) {
			dp.value1 = (dp.value1 - 32)/1.8;
		}

		return dp;
	}
	
	public List<String> getCommSettings() {
		return Arrays.asList("baudrate=19200", "parity=odd", "databits=7", "stopbits=1", "eol=10", "portdtr=1", "portrts=0"); 
	}

	public List<String> getSupportedDMM() {
		return Arrays.asList("Mastech MS8040");
	}

}
