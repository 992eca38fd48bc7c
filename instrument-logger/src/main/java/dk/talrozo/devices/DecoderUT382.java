/*
 * Decodes 33-byte segment-display frames that end in CR LF at indexes 30 and 31. decode reads the
 * digits in reverse from the segment data, inserts a decimal point chosen by flag segments, and
 * parses and scales the number.
 */
package dk.talrozo.devices;

public class DecoderUT382 extends DecoderClass
{

	private RegularSegmentDecoder sd;
	
	DecoderUT382()
	{
		sd = new RegularSegmentDecoder("");
	}
		
	@Override
	public int messageSize()
	{
		return 33;
	}

	@Override
	public int prefix()
	{
		return '0';
	}
	
	@Override
	public boolean decode(byte[] data)
	{
		value = Double.NaN;
		
		if (data == null || data.length != 33) return false;
		if (data[30] != 0xD || data[31] != 0xA) return false;

		sd.setupData(data);
	
		String number = sd.getNumberReverse(2, 8);
		double factor = 1.0;
		
		// A '?' at byte 21 multiplies the reading by 10.
		if (data[21] == '?') factor = 10.0;

		boolean squareFeet = sd.match(18, ""); 
		
		// These checks run in order, and each one inserts a point into the string as it stands.
		// For example, "1234" with flag 5 set becomes "123.4".
		if (sd.match(5, "")) number = number.substring(0, 3) + '.' + number.substring(3);
		if (sd.match(7, "")) number = number.substring(0, 2) + '.' + number.substring(2);
		if (sd.match(9, "")) number = number.substring(0, 1) + '.' + number.substring(1);
		
		number = number.trim();
		
		if (number.contains("") ||
			 number.contains(""))
		{
			value = Double.POSITIVE_INFINITY;
		}
		else if (SegmentDecoder.isNumeric(number))
		{
			value = Double.parseDouble(number) * factor;
			// For example, 2.0 becomes about 21.53.
			if (squareFeet) value *= 10.7639104167;
		}
		
		// A non-numeric display still returns true, with the value left at NaN.
		return true;
	}

}
