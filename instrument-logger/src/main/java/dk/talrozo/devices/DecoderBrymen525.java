/*
 * Decodes a multimeter display frame into the inherited mode and value fields. Segment and flag
 * bytes are read through a RegularSegmentDecoder: flag patterns choose the unit, AC/DC and scale,
 * and the digits become a double. With serial set, init asks the link for fixed 20-byte packets,
 * messageSize reports 20, and decode pads each packet to the 27-byte layout it otherwise expects.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.util.ByteBuffer;

public class DecoderBrymen525 extends DecoderClass{

	private RegularSegmentDecoder sd = new RegularSegmentDecoder("bgc.afed");

	private boolean serial = false;

	DecoderBrymen525(){
		serial = false;
	}
	DecoderBrymen525(boolean serial){
		this.serial = serial;
	}

	@Override
	public void init(CommDataInterface cdi){
		if( serial  ){
			cdi.setPacketFormat(CommDataInterface.PacketFormat.FixedLengthTimeout,20);
		}
	}

	@Override
	public int messageSize() {
		if( serial ) return 20;
		else return 27;
	}

	@Override
	public boolean decode(byte[] data) {
		// Reset first, so a rejected frame leaves value NaN while mode keeps its previous text.
		value = Double.NaN;
		if( data==null || data.length == 0 ) return false;

		// Serial packets are expanded to the 27 byte layout
		if( serial && data.length==20 ){
			// Two leading zeros make 22 bytes, and the zeros at 9 and 18 plus the 0x52 marker at
			// 22 make 25. Two trailing zeros then make 27; each insert shifts the later bytes, so
			// this order fixes where the received bytes land.
			ByteBuffer bf = new ByteBuffer();
			bf.append((byte)0);
			bf.append((byte)0);
			bf.append(data);
			bf.insert(9, (byte)0);
			bf.insert(18, (byte)0);
			bf.insert(22, (byte)0x52);
			bf.append((byte)0);
			bf.append((byte)0);
			data = bf.getAsArray();
		}

		// Offsets 0, 9, 18 and 22 act as framing checks, and expanded serial packets always pass
		// them.
		if( data.length != 27  ) return false;
		if( data[22] != 0x52 ) return false; 
		if( data[0] != 0 ) return false; 
		if( data[9] != 0 ) return false; 
		if( data[18] != 0 ) return false; 

		sd.setupData(data);

		String m = "";
		// Later matches overwrite earlier ones, so a byte matching all three patterns yields
		// "T2-T1".
		if( sd.match(3, "xxxx1xxx") ) m = "T2";
		if( sd.match(3, "xxxxxxx1") ) m = "T1";
		if( sd.match(3, "xxxx1x11") ) m = "T2-T1";

		if( sd.match(16, "xx1xxxxx") ) m = "V";
		if( sd.match(16, "xxx1xxxx") ) m = "A";
		if( sd.match(16, "xxxxxxx1") ) m = "F";
		if( sd.match(16, "xxxx1x1x") ) m = "Siemens";
		if( sd.match(16, "xxxxx1xx") ) m = "DutyCycle";

		if( sd.match(15, "xx1xxxxx") ) m = "ohm";
		if( sd.match(15, "xxx1xxxx") ) m = "Hz";

		if( sd.match(7, "xxx1xxxx") && sd.match(16, "x1xxxxxx") ) m = "dBm";


		if( sd.match(2, "xxx1xxxx") ) m = m + "AC";
		if( sd.match(2, "xx1xxxxx") ) m = m + "DC";

		// Number
		String number = sd.getNumber(4, 4);

		// At most one flag is expected. Example: "1234" with the flag at offset 5 becomes "12.34".
		if( sd.match(6, "xxx1xxxx") ) number = number.substring(0, 3) + "." + number.substring(3);
		if( sd.match(5, "xxx1xxxx") ) number = number.substring(0, 2) + "." + number.substring(2);
		if( sd.match(4, "xxx1xxxx") ) number = number.substring(0, 1) + "." + number.substring(1);

		number = number.trim();

		boolean fahrenheit = sd.match(13, "010x1110");
		if( number.endsWith("F") ){
			fahrenheit = true;
			number = number.substring(0, number.length()-1);
		}


		double v = 0;
		if( SegmentDecoder.isNumeric(number) ){
			v = Double.parseDouble(number);

			// Only the first matching prefix applies, and milli is skipped for dBm because that
			// mode shares the same flag.
			if( sd.match(16, "xxxx1xxx") ) v *= 0.000000001;
			else if( sd.match(16, "1xxxxxxx") ) v *= 0.000001;
			else if( sd.match(16, "x1xxxxxx") && !m.equals("dBm") ) v *= 0.001;
			else if( sd.match(15, "1xxxxxxx") ) v *= 1000;
			else if( sd.match(15, "x1xxxxxx") ) v *= 1000000;

			// Converts to Celsius, e.g. 212 gives 100.
			if( fahrenheit ) v  = (v-32)*5/9;
		}else{
			if( number.contains("0L") || number.contains("0.L") ){
				v = Double.POSITIVE_INFINITY;
			}else{
				v= Double.NaN;
			}
		}
		// The sign is applied last, so an overload reading can become negative infinity.
		if( sd.match(3, "1xxxxxxx") ) v = -v;

		mode = m;
		value = v;
		return true;
	}
}
