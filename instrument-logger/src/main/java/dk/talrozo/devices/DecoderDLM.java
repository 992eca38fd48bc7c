/*
 * Decodes a 33-byte message ending in CR LF into a reading, using two-byte seven-segment digits
 * plus bit flags for decimal points and scaling.
 */
package dk.talrozo.devices;

public class DecoderDLM extends DecoderClass {

	private SegmentDecoder sd;

	DecoderDLM() {
		// Sixteen layout characters give two bytes per digit.
		sd=new RegularSegmentDecoder("    dgef    .bca");
	}
	
	@Override
	public int messageSize() {
		return 33;
	}

	@Override
	public int prefix() {
		return '0';
	}
	
	@Override
	public boolean decode(byte[] data) {
		value = Double.NaN;

		if (data == null || data.length != 33)
			return false;

		if ((data[31] != 0x0D) || data[32] != 0x0A)
			return false;

		sd.setupData(data);

		// Reads eight digits at offsets 2, 4, ..., 16, with the highest offset first.
		String number=sd.getNumberReverse(2, 8);
		double factor = 1.0;
		if (data[21] == 0x3F)
			factor = 10.0;

		boolean fc = sd.match(18, "xxxxx1xx"); // 0x04
		
		// Bit 0x08 of byte 5, 7 or 9 places the point after the third, second or first character.
		if (sd.match(5,  "xxxx1xxx"))
			number=number.substring(0, 3)+'.'+number.substring(3);
		if (sd.match(7,  "xxxx1xxx"))
			number=number.substring(0, 2)+'.'+number.substring(2);
		if (sd.match(9,  "xxxx1xxx"))
			number=number.substring(0, 1)+'.'+number.substring(1);

		number=number.trim();
		// Returns true even when the text is not numeric, leaving value as NaN.
		if (number.contains("0L") || number.contains("0.L"))
			value=Double.POSITIVE_INFINITY;
		else if (SegmentDecoder.isNumeric(number)) {
			value = Double.parseDouble(number);
			value =value*factor;
			if (fc)
				value *= 10.7639104167;
		}

		return true;
	}

}
