/*
 * Decodes fixed 8-byte meter packets that the link frames with a 0x80 header and a fixed length of
 * messageSize(). decode builds a five-digit count from bytes 3–7 and picks a decade scale from the
 * range nibble of byte 0. The mode bits of byte 1 then adjust that scale or the sign, and decode
 * stores the result in the inherited value and mode fields.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;

public class DecoderMastechMS8218 extends DecoderClass
{

	public void setupPacketFormat(CommDataInterface cdi)
	{
		cdi.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, (byte)0x80, (byte)0x80, messageSize());
	}

	public int messageSize()
	{
		return 8;
	}

	@Override
	public boolean decode(byte[] data)
	{
		if (data == null) return false;
		
		double val = 0.0;
		// Only the low nibble of each byte counts. For example, nibbles 0,1,2,3,4 accumulate to
		// 1234.0.
		for (int i=3; i<8; i++)
		{
			val = 10.0 * val + (data[i] & 0xF); 
		}
	
		// The range nibble indexes the scale table, so range 4 gives a factor of 1.0.
		int range = data[0] & 0xF;
		
		double scale[] = new double[] {	1e-4,
										1e-3,
										1e-2,
										1e-1,
										1.0,
										1e+1,
										1e+2,
										1e+3,
										1e+4,
										1e+5
		};
		double scaleModifier = scale[range]; 
		
		// The overload flag makes val infinite, and any positive scale keeps it infinite.
		if ((data[1] & 0x20) != 0)
		{
			// Overload...
			val = Double.POSITIVE_INFINITY;
		}

		// Most cases multiply the range scale, but modes 8 and 9 replace it outright. Only modes
		// 2, 4, 9, 13, 16 and 19 honour the sign bit 0x20 of byte 2, and mode 20 forces a positive
		// value. Modes above 21 leave this.mode as the previous decode set it.
		int mode = data[1] & 0x1F; 
		switch (mode)
		{
			case 0:
				this.mode = "";
				break;
			case 1:
				this.mode = "";
				scaleModifier *= 1e+2;
				break;
			case 2:
				this.mode = "";				
				if ((data[2] & 0x20) != 0) val = -val;  
				break;
			case 3:
				this.mode = "";
				break;
			case 4:
				this.mode = "";
				scaleModifier *= 1e-2;
				if ((data[2] & 0x20) != 0) val = -val;  
				break;
			case 5:
				this.mode = "";
				scaleModifier *= 1e-2;
				break;
			case 6:
				this.mode = "";
				scaleModifier *= 1e-2;
				break;
			case 7:
				this.mode = "";
				scaleModifier *= 1e+1;
				break;
			case 8:
				this.mode = "%";
				scaleModifier = 1e-2;
				break;
			case 9:
				this.mode = "";
				scaleModifier = 1e-4;
				if ((data[2] & 0x20) != 0) val = -val;  
				break;
			case 10:
			case 11:
				this.mode = "";
				scaleModifier *= 1e+2;
				break;
			case 12:
				this.mode = "";
				scaleModifier *= 1e-7;
				break;
			case 13:
				this.mode = "";
				scaleModifier *= 1e-4;
				if ((data[2] & 0x20) != 0) val = -val;  
				break;
			case 14:
				this.mode = "";
				scaleModifier *= 1e-4;
				break;
			case 15:
				this.mode = "";
				break;
			case 16:
				this.mode = "";
				scaleModifier *= 1e-2;
				if ((data[2] & 0x20) != 0) val = -val;  
				break;
			case 17:
				this.mode = "";
				scaleModifier *= 1e-2;
				break;
			case 18:
				this.mode = "";
				scaleModifier *= 1e-2;
				break;
			case 19:
				this.mode = "";
				if ((data[2] & 0x20) != 0) val = -val;  
				break;
			case 20:
				this.mode = "";
				val = Math.abs(val);
				break;
			case 21:
				this.mode = "";
				break;
		}
		// For example, digits 1234 with range 4 and mode 1 give 1234 × 1.0 × 100 = 123400.
		this.value = val * scaleModifier;

		return true;
	}

}
