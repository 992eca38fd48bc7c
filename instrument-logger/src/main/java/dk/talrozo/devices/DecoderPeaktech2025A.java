/*
 * Decodes unpolled, CRLF-terminated text readings, which is why messageSize() returns 0. The
 * layout is a sign byte, four digit characters, a space, a decimal-point code, and then flag bytes
 * from index 7 onward. decode derives the number from the text part. It then tests the flag bytes
 * against an ordered list of patterns through eq, and the first match fixes the mode and a unit
 * multiplier.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;

public class DecoderPeaktech2025A extends DecoderClass
{

	public void setupPacketFormat(CommDataInterface cdi)
	{
		cdi.setPacketFormat(CommDataInterface.PacketFormat.EndCRLF);
	}

	public boolean usePoll()
	{
		return false;
	}
	
	public int messageSize()
	{
		return 0;
	}
	
	// Compare data from position 7 against match, with some flag bits forced to fixed values in both.
	private boolean eq(byte[] data, byte [] match)
	{
		// The length must equal the pattern length plus 9, so a five-byte pattern only matches a
		// 14-byte packet. The loop stops before the last two bytes.
		if (match.length + 9 != data.length) return false;

		// Forcing the same bits in both arrays makes them irrelevant to the comparison. Both
		// arrays are changed in place, but repeating the forcing leaves the bytes the same, so
		// later eq calls on the same packet still see identical data.
		data[7] |= 0x20;
		match[0] |= 0x20;
		
		// Bits 0x30 of byte 8 are cleared only in data, so a pattern matches only if its second
		// byte has those bits clear.
		data[8] &= 0xCF;
		data[8] |= 0x8;
		match[1] |= 0x8;
		
		for (int i=7; i<data.length-2; i++)
		{
			// The one pattern that depends on byte 11 checks it separately in decode.
			if (i == 11) continue;   // Byte 11 is not compared
			if (data[i] != match[i-7] ) return false;
		}
		return true;
	}
	
	@Override
	public boolean decode(byte[] data)
	{
		// NaN is set first so that a rejected packet leaves no stale reading behind.
		value = Double.NaN;
		// The packet must start with '+' or '-' and have a space at index 5.
		if (data[0] != 0x2B && data[0] != 0x2d) return false;
		if (data[5] != 0x20) return false;
		
		// For example, "+1234" with '2' at index 6 gives 1234 / 100 = 12.34. Any other character
		// at index 6 leaves the value unscaled.
		if (data[2] == 'O' && data[3] == 'L') value = Double.POSITIVE_INFINITY; // "OL" overrange  
		else value = (data[1]-'0') * 1000 + (data[2]-'0') * 100 + (data[3]-'0') * 10 + (data[4]-'0');
		
		if (data[0] == 0x2d) value = -value;
		
		switch (data[6])
		{
			case '1' : value /= 10.0; break;
			case '2' : value /= 100.0; break;
			case '3' : value /= 1000.0; break;
			case '4' : value /= 10000.0; break;
		}
		
		// The patterns are tried in order and the first match wins. A packet that matches none
		// gets mode "_". The TempF pattern converts the value, so 98.6 becomes 37.0.
		if (eq(data, new byte [] {} )) {mode = ""; value *= 1e-6;}
		else if (eq(data, new byte [] {0x21,0x4A,0x00,0x04,0x00} )) {mode = ""; value *= 1e-9;}
		else if (eq(data, new byte [] {0x21,0x48,0x00,0x08,'1'} )) {mode = "";}
		else if (eq(data, new byte [] {} )) {mode = "";value *= 1000.0;}
		
		else if (eq(data, new byte [] {} )) {mode = ""; value *= 1.0E6;}
		else if (eq(data, new byte [] {0x21,0x48,0x02,0x00,0x04} )) {mode = "%";}
		else if (eq(data, new byte [] {0x21,0x48,0x00,0x02,0x02} )) {mode = "TempC";}
		else if (eq(data, new byte [] {0x21,0x48,0x00,0x01,0x07} )) {mode = "TempF"; value = (value-32.0)/1.8;}
			
		else if (eq(data, new byte [] {0x31,0x48,(byte)0x80,0x40,0x00} )) {mode = ""; value *= 1e-6;}
		else if (eq(data, new byte [] {0x31,0x48,0x40,0x40,0x00} )) {mode = ""; value *= 1e-3;}
		else if (eq(data, new byte [] {0x31,0x48,0x00,0x40,0x00} )) {mode = "";}

		else if (eq(data, new byte [] {0x29,0x48,(byte)0x80,0x40,0x00} )) {mode = ""; value *= 1e-6;}
		else if (eq(data, new byte [] {0x29,0x48,0x40,0x40,0x00} )) {mode = ""; value *= 1e-3;}
		else if (eq(data, new byte [] {0x29,0x48,0x00,0x40,0x00} )) {mode = "";}

		else if (eq(data, new byte [] {0x31,0x48,0x00,(byte)0x80,'\''} )) {mode = "";}
		else if (eq(data, new byte [] {0x31,0x48,0x40,(byte)0x80,0x00} )) {mode = ""; value *= 1e-3;}

		else if (eq(data, new byte [] {0x01,0x48,0x00,0x10,0x06} ) && data[11] != 2) {mode = "";}
		else if (eq(data, new byte [] {0x29,0x48,0x00,(byte)0x80,0x06} )) {mode = "";}
		else if (eq(data, new byte [] {0x01,0x48,0x00,0x10,0x02} )) {mode = "*";}
		else if (eq(data, new byte [] {0x21,0x48,0x00,0x20,0x02} )) {mode = "";}
		else if (eq(data, new byte [] {} )) {mode = ""; value *= 1000.0;}
		else if (eq(data, new byte [] {} )) {mode = ""; value *= 1.0E6;}
		else if (eq(data, new byte [] {} )) {mode = "";}
		else if (eq(data, new byte [] {0x01,0x48,0x08,0x20,0x00} )) {mode = "";}
		else if (eq(data, new byte [] {} )) {mode = "";}
		
		else {mode = "_";}

		// Any packet that passes the sign and space checks reports success, even when no pattern
		// matched.
		return true;
	}

}
