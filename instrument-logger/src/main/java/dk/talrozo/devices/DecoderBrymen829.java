/*
 * Decodes a multimeter display frame into the inherited mode and value fields, using a
 * RegularSegmentDecoder to test flag patterns for unit, AC/DC and scale and to read the digits.
 * With serial set, init requests fixed 20-byte packets, messageSize reports 20, and decode pads
 * each packet into the 27-byte layout before checking it.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.util.ByteBuffer;

public class DecoderBrymen829 extends DecoderClass{

	private RegularSegmentDecoder sd = new RegularSegmentDecoder("bgc.afed");

	private boolean serial = false;

	DecoderBrymen829(){
		serial = false;
	}
	DecoderBrymen829(boolean serial){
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
		// A rejected frame leaves value NaN; mode is only written on success.
		value = Double.NaN;
		if( data==null || data.length == 0 ) return false;

		// Serial packets are expanded to the 27 byte layout
		if( serial && data.length==20 ){
			// Zeros go in front, at 9 and 18, the 0x82 marker at 22 and two zeros at the end,
			// turning 20 bytes into 27. Each insert shifts later bytes, so this order sets the
			// final offsets.
			ByteBuffer bf = new ByteBuffer();
			bf.append((byte)0);
			bf.append((byte)0);
			bf.append(data);
			bf.insert(9, (byte)0);
			bf.insert(18, (byte)0);
			bf.insert(22, (byte)0x82);
			bf.append((byte)0);
			bf.append((byte)0);
			data = bf.getAsArray();
		}

		if( data.length != 27  ) return false;
		// Java bytes are signed, so the marker must be cast to byte; 0x82 read from the array is
		// negative and would never equal the int 0x82.
		if( data[22] != (byte)0x82 ) return false; 
		if( data[0] != 0 ) return false; 
		if( data[9] != 0 ) return false; 
		if( data[18] != 0 ) return false; 

		sd.setupData(data);

		String m = "";
		// Later assignments win, so overlapping flags take the last matching mode.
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

		// Inserts the decimal point, e.g. "1234" with the offset 4 flag becomes "1.234".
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

			// First match wins, and dBm is excluded from the milli factor.
			if( sd.match(16, "xxxx1xxx") ) v *= 0.000000001;
			else if( sd.match(16, "1xxxxxxx") ) v *= 0.000001;
			else if( sd.match(16, "x1xxxxxx") && !m.equals("dBm") ) v *= 0.001;
			else if( sd.match(15, "1xxxxxxx") ) v *= 1000;
			else if( sd.match(15, "x1xxxxxx") ) v *= 1000000;

			if( fahrenheit ) v  = (v-32)*5/9;
		}else{
			// Overload text such as "0L" maps to infinity, and any other non-numeric reading maps
			// to NaN.
			if( number.contains("0L") || number.contains("0.L") ){
				v = Double.POSITIVE_INFINITY;
			}else{
				v= Double.NaN;
			}
		}
		if( sd.match(3, "1xxxxxxx") ) v = -v;

		mode = m;
		value = v;
		return true;
	}
}
