/*
 * Turns readings from UNI-T multimeters on a serial port into numeric strings and works out the
 * measuring mode for each one. getCommInterface uses the "#subDriver" item to pick one of four
 * UniTInterface decoders and wraps the serial connection in it. Each decoder parses one raw reply,
 * scales it to base units and stores the mode in currentMode. When that mode differs from
 * selectedMode it calls requestInitColumns, and initColumns later maps the mode to one value name
 * through selectMode. The decoders also share overflowCounter and lastValue with the device, so
 * overflow delay carries over from one read to the next.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SerialPacketInterface;
import dk.talrozo.comm.StreamingInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;

import java.util.ArrayList;

/**
 * Device interface for UNI-T multimeters
 * <p>Display values are read by sending "VALUE?" to get a new reading
 * <p>The class hierarchy is used as there is differences in the UNI-T format for different models
 * <p>The UniT2Interface can multiply resistance values by 10, this is enabled through a submodel param.
 * <p>The UniT4Interface decodes a fixed length binary packet.
 */
public class DeviceUnitDMM extends DeviceInterface
{
	/**
	 * Base decoder for all models. It adds a digit parser and UNI-T command handling to the
	 * streaming connection, and subclasses override read or readFromSerialPort to do the
	 * model-specific decoding.
	 */
	private class UniTInterface extends StreamingInterface {

		public UniTInterface(CommInterface ci) {
			super(ci);
		}

		/**
		 * Builds a decimal integer from the digit characters and skips all others, so "12a34"
		 * gives 1234. A '<' sets infinity, and any later digits keep it infinite through v*10+d.
		 * An empty string gives 0.
		 */
		protected double dataToNumber(String data) {
			double v = 0;
			
			for (int i = 0; i < data.length(); i++) {
				char c = data.charAt(i);
				if (c >= '0' && c <= '9')
					v = v*10+(c-'0');
				else if (c == '<') {
					// open leg - infinite resistance
					v=Double.POSITIVE_INFINITY;
				}
			}
			
			return v;
		}
	
		@Override
		public boolean write(String msg) {
			// Standard commands are handled first. Any other text, even an unknown command, still
			// counts as written because the method returns true. "mode?" answers with the mode
			// from the last decoded reading, which is empty before the first reading.
			if (stdCommands(msg)) return true;
			// check UNI-T specific commands
			if (msg.equalsIgnoreCase("mode?")) {
				// return measuring mode
				outputMessage = currentMode;
			}
			return true;
			}
	}

	private class UniT1Interface extends UniTInterface {
		public UniT1Interface(CommInterface ci) {
			super(ci);
		}
		
		/**
		 * Decodes a 12-character reply. Character 0 is a range index into factors, characters 1 to
		 * 5 are the five displayed digits, character 6 selects the function, and characters 7, 9
		 * and 10 carry status bits. Replies of any other shape are passed through unchanged.
		 */
		@Override
		public String read(int timeout) {
			String s = super.read(timeout);
			if (s == null) return s;
			// Only the first six characters must be digits, so the function character at index 6
			// can be ';', '=' or '?'.
			if (s.length() == 12 && s.matches("[0-9]{6}.*")) { // 6 digits + more
				double digits = Integer.valueOf(s.substring(1,6));
				double val = 0;
				// The range index is the first character read as a digit from 0 to 9, and it
				// selects the power of ten in factors.
				int f = s.charAt(0)-'0';
				double[] factors = {1,10,100,  1e3,1e4,1e5,  1e6,1e7,1e8,1e9 };
				String mode = ""; 

				// Example for resistance: range '3' and digits "12345" give 12345 * 1e3 / 100 =
				// 123450 ohm. A function code with no case leaves mode empty and val at 0.
				switch (s.charAt(6)) {
				case '0':
					mode = "A";
					val = digits * factors[f]/1000;
					break;
				case '1':
					mode = "V";
					val = digits / 10000;
					break;
				case '2':
					// Hz
					mode = "Hz";
					// The divisor changes above range 2: range 3 with digits 12345 gives 12345 *
					// 1e3 / 1000 = 12345 Hz.
					val = digits * factors[f]/ (f>2?1000:100);
					break;
				case '3':
					// ohm
					mode = "ohm";
					val = digits * factors[f] / 100;
					break;
				case '5':
					// continuity
					mode = "ohm";
					val = digits * factors[f] / 100;
					break;
				case '6':
					// capacitance
					mode = "F";
					val = digits * factors[f] / 1e12;
					break;
				case ';':
					// diode
					mode = "V";

					// Range 4 skips factors and divides the digits by 1e5 directly, so 12345 reads
					// as 0.12345 V.
					if (f == 4) {
						//special 1.000V output
						val = digits / (1e5);
					} else {
						val = digits * factors[f] / 1e4;
					}
					break;
				case '=':
					// transistor
					mode = "A";						
					val = digits * factors[f] / 1e8;
					break;
				case '?':
					// full current
					mode = "A";						
					val = digits * factors[f] / 1e6;
					break;
				}
				
				// Check DC/AC
				if ((s.charAt(10)& 8) != 0)
					mode += "DC";
				if ((s.charAt(10)& 4) != 0)
					mode += "AC";

				// overflow?
				if (((byte)s.charAt(7)&1) != 0)
					val = Double.POSITIVE_INFINITY;
				
				// Is the value negative?
				if (((byte)s.charAt(7)&4) != 0)
					val = -val;

				// Check duty cycle
				if (((byte)s.charAt(7)&8) != 0) {
					// The duty-cycle flag overrides the function decoded above and shows the
					// digits with one decimal, so 00456 gives 45.6 %. Any sign applied just before
					// is discarded by this assignment.
					mode = "%";
					val = digits / 10;
				} else if ((s.charAt(10)& 1) != 0) {
					// hz
					mode = "Hz";
					// A frequency flag in character 10 also overrides the function and recomputes
					// the value with the frequency scaling.
					val = digits * factors[f]/ (f>2?1000:100);
				}

				// anything changed?
				currentMode = mode;
				// currentMode is set before the comparison so that "mode?" and selectMode see the
				// new mode. A mismatch with the mode the columns were built for asks for new
				// columns.
				if (!selectedMode.equals(mode))
					requestInitColumns();

				// overflow processing
				if (((byte)s.charAt(7)&1) != 0) {
					// An overflow is only reported after more than
					// Support.systemSettings.delayOverflow overflowed readings in a row. Until
					// then the previous normal value is repeated. With a delay of 2, the first two
					// overflows return lastValue and the third returns the overflow string.
					overflowCounter++;
					if (overflowCounter <= Support.systemSettings.delayOverflow)
						return lastValue;
					return overflowValueString(true);
				}
				
				// display overflow
				if (((byte)s.charAt(9) & 8) != 0) {
					// A display overflow shares the same counter but passes false to
					// overflowValueString, unlike the measurement overflow above.
					overflowCounter++;
					if (overflowCounter <= Support.systemSettings.delayOverflow)
						return lastValue;
					return overflowValueString(false);
				}
				
				// normal value
				lastValue = Double.toString(val);
				// A valid reading resets the counter, so the overflow delay starts again from
				// zero.
				overflowCounter = 0;
				return lastValue;
			} else {
				// protocol error - return same reply
				return s;
			}
		}
	}
	
	/**
	 * Decoder for 9-character replies whose digit positions may also hold the codes ':' to '?'.
	 */
	private class UniT2Interface extends UniTInterface {
		// Resistance might need to be multiplied by 10
		private boolean ohmRangeAdjust = false;

		public UniT2Interface(CommInterface ci, boolean ohmRangeAdjust) {
			super(ci);
			this.ohmRangeAdjust = ohmRangeAdjust;
		}

		@Override
		public String read(int timeout) {
			String s = super.read(timeout);
			// Null replies, and replies that are not exactly 9 characters starting with six
			// characters from '0' to '?', are returned as received.
			if (s == null || s.length() != 9 || !s.matches("[0-9:;<=>?]{6}.*"))
				return s;
			String mode = ""; 			
			// Characters 0 to 4 are the digits, 5 is the range index and 6 selects the function.
			// Character 7 holds the AC/DC bits and character 8 holds the sign and duty-cycle bit.
			double val = dataToNumber(s.substring(0, 5));
			int f = s.charAt(5)-'0';
			double[] factors = {1,10,100,  1e3,1e4,1e5,  1e6,1e7,1e8,1e9 };

			switch (s.charAt(6)) {
			case '1':
				// dc voltage
				mode = "V";
				val *= factors[f] / 1e5;
				break;
			case '2':
				// dc voltage
				mode = "V";
				val *= factors[f] / 1e5;
				break;
			case '3':
				// ac millivolt
				mode = "V";
				val *= factors[f] / 1e5;
				break;
			case '4':
				// ohm
				mode = "ohm";
				// Example: range 2 and digits 12345 give 12345 * 100 / 1e3 = 1234.5 ohm, or 12345
				// ohm when ohmRangeAdjust is set.
				val *= factors[f] / 1e3;
				// Some models report resistance a factor 10 too low.
				if (ohmRangeAdjust)
					val *= 10;
				break;
			case '5':
			    // Capacitance
				mode = "F";
				val *= factors[f] / 1e13;
				break;
			case '6':
				// Celsius temperature probe
				mode = "TempC";
				val *= 0.1;
				break;
			case '7':
				// DC Current to 10^2
				mode = "A";
				val *= factors[f] / 1e8;
				break;
			case '8':
				// AC Current
				mode = "A";
				val *= factors[f] / 1e6;
				break;
			case '9':
				// DC Current below 10^2
				mode = "A";
				val *= factors[f] / 1e4;
				break;
			case ':':
				// ohm
				mode = "ohm";
				val *= 0.01;
				// Some models report resistance a factor 10 too low.
				if (ohmRangeAdjust)
					val *= 10;
				break;
			case ';':
				// DC millivolt
				mode = "V";
				val /= 10000;
				break;
			case '<':
				// frequency or duty cycle
				if ((s.charAt(8) & 4) != 0)
					// Duty cycle in percent
					mode = "%"; 
				else
					mode = "Hz";
				// For this function, bit 4 of character 8 marks duty cycle, not a negative sign,
				// so the sign check below skips '<'. Example: range 3 and digits 12345 give 12345
				// Hz.
				val *= factors[f] / 1e3;
				break;
			case '=':
				// Fahrenheit temperature probe, converted to Celsius
				mode = "TempF";
				// Example: digits 00986 read as 98.6 F and are converted to (98.6 - 32) / 1.8 = 37
				// C.
				val = (val / 10.0 - 32.0) / 1.8;
				break;
			case '>':
				mode = "W";
				val *= 0.01;
				break;
			case '?':
				mode = "%mA"; // Probably mA 4~20
				val /= 100.0;
				break;
			}
			
			
			// Check DC/AC
			if ((s.charAt(7)& 3) == 3)
				mode += "ACDC";
			else if ((s.charAt(7)& 1) != 0)
				mode += "AC";
			else if ((s.charAt(7)& 2) != 0)
				mode += "DC";

			// Check positive/negative
			if (s.charAt(6) != '<') {
				if ((s.charAt(8) & 4) != 0)
					val = -val;
			}

			// anything changed?
			currentMode = mode;
			if (!selectedMode.equals(mode))
				requestInitColumns();
			
			// overflow processing
			if (!Double.isFinite(val)) {
				// Overflow is detected only as an infinite value, which comes from a '<' in the
				// digits. The sign of the infinity picks the argument passed to
				// overflowValueString.
				overflowCounter++;
				if (overflowCounter <= Support.systemSettings.delayOverflow)
					return lastValue;
				return overflowValueString((val > 0));
			}

			// normal value
			lastValue = Double.toString(val);
			overflowCounter = 0;
			return lastValue;
		}
	}
	
	/**
	 * Decoder for 12-character replies with the same status layout as UniT1Interface, but with the
	 * digits in reverse order and factors holding the scale directly.
	 */
	private class UniT3Interface extends UniTInterface {
		public UniT3Interface(CommInterface ci) {
			super(ci);
		}
		
		@Override
		public String read(int timeout) {
			String s = super.read(timeout);
			if (s == null) return s;
			if (s.length() == 12 && s.matches("[0-9]{6}.*")) { // 6 digits + more
				// Character 5 is the most significant digit, so "012345" yields 54321.
				double val = (s.charAt(5)-'0')*10000+
						     (s.charAt(4)-'0')*1000+
						     (s.charAt(3)-'0')*100+		     
						     (s.charAt(2)-'0')*10 +		     
						     (s.charAt(1)-'0');
				int f = s.charAt(0)-'0';
				double[] factors = {0.1e-3,1e-3,10e-3, 0.1,1,10, 100,1e3,10e3, 100e3 };
				// fact starts at the range scale and each function adjusts it. The digits are
				// multiplied by it only once, after the duty-cycle and frequency checks. Example:
				// range 3 with ohm gives 0.1 * 100 = 10, so 54321 reads as 543210 ohm.
				double fact = factors[f];

				String mode = ""; 

				switch (s.charAt(6)) {
				case '0':
					mode = "A";
					fact *= 10;
					break;
				case '1':
					mode = "V";
					break;
				case '2':
					// Hz
					mode = "Hz";
					fact *= (f>2?10:100);
					break;
				case '3':
					// ohm
					mode = "ohm";
					fact *= 100;
					break;
				case '4':
					// Temperature
					mode = "TempC";
					fact *= 10e3;
					break;
				case '5':
					mode = "ohm";
					fact *= 100;
					break;
				case '6':
					// capacitance
					mode = "F";
					fact /= 1e08;
					break;
				case ';':
					// diode
					mode = "V";
					if (f == 4) {
						//special 1.000V output
						fact *= 1e-5;
					}
					break;
				case '=':
					// transistor
					mode = "A";						
					if ((s.charAt(11)&4) != 0)
						// uS
						fact *= 100;
					else
						// nA
						fact /= 10e3;
					break;
				case '?':
					// full current
					mode = "A";
					// mA
					fact /= 100;
					break;
				}
				
				// Check DC/AC
				if ((s.charAt(10)& 8) != 0)
					mode += "DC";
				if ((s.charAt(10)& 4) != 0)
					mode += "AC";

				// Is the value negative?
				if (((byte)s.charAt(7)&4) != 0)
					val = -val;

				// Check duty cycle
				if ((s.charAt(7)&8) != 0) {
					// Bit 8 of character 7 means Fahrenheit for the temperature function and duty
					// cycle for all others. The sign has already been applied here. The Fahrenheit
					// value is converted to Celsius, and fact is set to 1 so the multiplication
					// below leaves it unchanged.
					if (s.charAt(6) == '4') {
						// Convert F to C
						val = (val*fact - 32.0) / 1.8;
						fact = 1;
					} else {
						mode = "%";
						// Duty cycle keeps one decimal, so 456 becomes 45.6 %.
						fact = 0.1;
					}
				} else if ((s.charAt(10)& 1) != 0) {
					// hz
					mode = "Hz";
					fact *= (f>2?10:100);
				}
				
				val *= fact;
				// anything changed?
				currentMode = mode;
				if (!selectedMode.equals(mode))
					requestInitColumns();

				// overflow processing
				if (((byte)s.charAt(7)&1) != 0) {
					overflowCounter++;
					if (overflowCounter <= Support.systemSettings.delayOverflow)
						return lastValue;
					return overflowValueString(true);
				}
				
				// display overflow
				if (((byte)s.charAt(9) & 8) != 0) {
					overflowCounter++;
					if (overflowCounter <= Support.systemSettings.delayOverflow)
						return lastValue;
					return overflowValueString(false);
				}
				
				// normal value
				lastValue = Double.toString(val);
				overflowCounter = 0;
				return lastValue;
			} else {
				// protocol error - return same reply
				return s;
			}
		}

	}
	
	/**
	 * Decoder for a 14-byte binary packet. It reads whole packets itself instead of text lines.
	 */
	private class UniT4Interface extends UniTInterface {

		/**
		 * With this packet format the serial layer delivers 14-byte packets that begin with '+' or
		 * '-'.
		 */
		public UniT4Interface(SerialPacketInterface ci) {
			super(ci);
			
			// Packets are fixed length and start with a sign character
			ci.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, 
					           new byte[] {'+','-'}, 14);
		}
		
		/**
		 * Read one fixed length packet and decode it.
		 */
		@Override
		protected void readFromSerialPort() {

			try {
				// disable debug printouts
				originalCommInterface.debugLog = false;
				// Passes 300 as the read timeout. A null packet leaves the current message
				// unchanged, and any exception, such as a timeout, is ignored so reading goes on.
				byte[] data = ((SerialPacketInterface)originalCommInterface).readData(300);
				if (data != null) {
					setMessage(decode(data));
				}
			} catch (Exception e)  {
				// Timeouts are expected, so ignore them
			}
		}

		/**
		 * Decode a 14-byte binary packet.
		 * 
		 * @param b Binary protocol
		 * @return Value as string, or overflow value for an invalid packet
		 */
		private String decode(byte[] b)
		{
			// Packet layout: byte 0 is the sign, bytes 1 to 4 the digits, byte 6 the decimal
			// position, bytes 7 to 10 the status bits, and bytes 12 and 13 CR LF. A packet of the
			// wrong length or without the CR LF ending is reported as positive overflow.
			if (b == null || b.length != 14 || 
					b[12] != (byte) '\r' || b[13] != (byte) '\n')
				return overflowValueString(true);

			// Fixed valid response length.
			String mode = ""; 			
			double val = 0;
			byte c;

			// read value
			for (int i = 0; i < 4; i++) {
				// A '?' means an open input, sets infinity and stops the loop. Other non-digit
				// characters are skipped.
				c = b[i+1];
				if (c >= '0' && c <= '9')
					val = val*10+(c-'0');
				// Open is infinite resistance
				if (c == '?') {
					val = +Double.POSITIVE_INFINITY;
					break;
				}
			}
			if (b[0] == '-')
				val = -val;

			double[] factors = { 1, 1e-3, 1e-2, 0.1, 0.1 };

			// Byte 6, from '0' to '4', selects the decimal shift, so "+1234" with '1' gives 1.234
			// and with '3' gives 123.4.
			val *=  factors[b[6] - 0x30];

			
			int sb1 = b[7] & 0xFF;
			int sb2 = b[8] & 0xFF;
			int sb3 = b[9] & 0xFF;
			int sb4 = b[10] & 0xFF;

			// Check DC/AC
			if ((sb4 & 0x80) != 0) { 
				// V
				if ((sb1 & 0x10) != 0) 
					mode = "VDC"; 
				else if ((sb1 & 0x8) != 0) 
					mode = "VAC";
			} 
			// Mode flags are tested in a fixed order and later matches overwrite earlier ones, so
			// only the last match is kept.
			if ((sb4 & 0x40) != 0) {
				// A
				if ((sb1 & 0x10) != 0) 
					mode = "ADC"; 
				else if ((sb1 & 0x8) != 0) 
					mode = "AAC"; 
			} 
			if ((sb4 & 0x20) != 0) 
				mode = "Ohm";
			
			// Can only handle one selected mode
			if ((sb4 & 0x4) != 0) 
				mode = "F";
			if ((sb4 & 0x8) != 0) 
				mode = "Hz";
			if ((sb4 & 0x2) != 0) 
				mode = "TempC";
			if ((sb4 & 0x1) != 0) {
				mode = "TempF";
				// The value is converted to Celsius while mode stays "TempF", which selectMode
				// maps to the Celsius Temperature column.
				val = (val-32)/1.8;
			}
				
			
			if ((sb3 & 8) != 0) {
				// Ohm
				mode = "Ohm";
			}
			if ((sb3 & 4) != 0) {
				// V
				mode = "V";
			}
			if ((sb3 & 2) != 0) {
				mode = "%";
			}
			// Only one SI prefix is applied, and milli is checked first. For example, 1.234 with
			// the milli bit becomes 0.001234.
			if ((sb3 & 64) != 0) 
				// m
				val *= 1e-3; 
			else if ((sb3 & 128) != 0) {
				// mu
				val *= 1e-6;
			}
			else if ((sb2 & 2) != 0) {
				// n
				val *= 1e-9;
			}
			else if ((sb3 & 32) != 0) {
				// k
				val *= 1e3;
			}
			else if ((sb3 & 16) != 0) {
				// M
				val *= 1e6;
			}

			// anything changed?
			currentMode = mode;
			if (!selectedMode.equals(mode))
				requestInitColumns();

			// overflow processing
			if (!Double.isFinite(val)) {
				// Same delayed overflow reporting as the other decoders. Here the sign of the
				// infinite value chooses the overflow direction.
				overflowCounter++;
				if (overflowCounter <= Support.systemSettings.delayOverflow)
					return lastValue;
				return overflowValueString((val > 0));
			}

			// normal value
			lastValue = Double.toString(val);
			overflowCounter = 0;
			return lastValue;
		}
	}
	
	/**
	 * Mode the value columns were last built for. It is compared with currentMode after every
	 * reading.
	 */
	private String selectedMode = "";
	/**
	 * Count of consecutive overflowed readings, shared by all decoders.
	 */
	private int overflowCounter = 0;
	/**
	 * Last normal reading as a string. It is returned in place of an overflow while the delay
	 * lasts, and is empty before the first reading.
	 */
	private String lastValue = "";
	/**
	 * Mode decoded from the latest reading.
	 */
	private String currentMode = "";

	private CommInterface ci;

	/**
	 * Registers every format any model can produce. selectMode later picks the single name that is
	 * shown.
	 */
	public DeviceUnitDMM(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		
		// Add all possible value formats
		valueFormats.add(new ValueFormat("VoltageDC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageAC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageACDC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentDC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentAC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentACDC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Resistance", "ohm", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Capacitance", "F", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Frequency", "Hz", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("DutyCycle", "%", ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("Watt", "W", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("Temperature", "\u00B0C", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("mA4_20", "%", ValueFormat.formatD2));
	}

	/**
	 * Select the value names for the current mode
	 */
	private void selectMode() {
		// A new single-entry list replaces the previous names. An empty mode (before any reading)
		// and a bare "V" default to DC voltage. An unknown mode leaves the list empty and only
		// prints a message.
		valueNames = new ArrayList<String>();
		selectedMode = currentMode;

		if (currentMode.equals("VDC")|| currentMode.equals("V") || currentMode.length() == 0) {
			valueNames.add("VoltageDC");
		} else if (currentMode.equals("VAC")) {
			valueNames.add("VoltageAC");
		} else if (currentMode.equals("VACDC")) {
			valueNames.add("VoltageACDC");
		} else if (currentMode.equals("ADC")|| currentMode.equals("A")) {
			valueNames.add("CurrentDC");
		} else if (currentMode.equals("AAC")) {
			valueNames.add("CurrentAC");
		} else if (currentMode.equals("AACDC")) {
			valueNames.add("CurrentACDC");
		} else if (currentMode.equalsIgnoreCase("Ohm")) {
			valueNames.add("Resistance");
		} else if (currentMode.equals("F")) {
			valueNames.add("Capacitance");
		} else if (currentMode.equalsIgnoreCase("Hz")) {
			valueNames.add("Frequency");
		} else if (currentMode.equalsIgnoreCase("%")) {
			valueNames.add("DutyCycle");
		} else if (currentMode.equalsIgnoreCase("W")) {
			valueNames.add("Watt");
		} else if (currentMode.equalsIgnoreCase("TempF") || currentMode.equalsIgnoreCase("TempC")) {
			valueNames.add("Temperature");
		} else if (currentMode.equalsIgnoreCase("%mA")) {
			valueNames.add("mA4_20");
		} else {
			System.out.println("Mode not found " + currentMode);
		}
	}
	
	@Override
	public synchronized void initColumns() {
		// Runs only while valueNames is null, so the columns are built once until the names are
		// cleared.
		if (valueNames != null)
			return;

		super.initColumns();
		
		// Pre-selected mode
		selectMode();

		askValueCommand = new SCPICommand(this, "VALUE?");
	}

	
	/**
	 * Static device name.
	 * @return Device name
	 */
	static public String deviceName() { 
		return "UNI-T";
	}

	@Override
	public String getDeviceName() {
		return def.getDeviceName();
	}

	@Override
	public String getDeviceId() {
		return def.getIdName();
	}

	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		// only serial is supported
		if (!(ci instanceof SerialInterface))
			return null;

		// DMMs are slow, set timeout to 1 second and append carriage return to each command
		((SerialInterface)ci).setTimeout(1000);
		((SerialInterface)ci).setEOL("\r");

		// Different interfaces based on subDriver name
		switch (Integer.parseInt(def.getItem("#subDriver")))
		{
		case 1: 
			this.ci = new UniT1Interface(ci); 
			break;
		// Sub-drivers 2 and 4 share one decoder, and only 4 turns on the factor-10 resistance
		// adjustment.
		case 2:
		case 4:
			this.ci = new UniT2Interface(ci, Integer.parseInt(def.getItem("#subDriver")) == 4 ); 
			break;
		case 3: 
			this.ci = new UniT3Interface(ci); 
			break;
		case 5:
			// Model 5 reads binary packets, so it is given the serial port's packet interface
			// instead of the line-based one.
			this.ci = new UniT4Interface(((SerialInterface)ci).getDataInterface()); 
			break;
		}
		
		// Report the definition id as identification
		((UniTInterface)this.ci).idnResponse = def.getIdName();
		
		return this.ci;
	}
}
