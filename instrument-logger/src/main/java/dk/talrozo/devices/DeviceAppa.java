/*
 * Drives an Appa or Voltcraft multimeter over a serial link by sending framed binary requests and
 * decoding the replies into readings and text answers. Opening the link starts a background thread
 * that first identifies the meter, then keeps polling its display and stores each decoded value,
 * its mode and its timing in fields of the device object. Text commands passed to write() are
 * answered from those fields or by fresh memory and log queries, and the single pending answer is
 * then collected with read(). A change of measuring mode asks for the value column to be chosen
 * again.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.LayerInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SerialPacketInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Multimeter - Protocol implementation
 *
 */
public class DeviceAppa extends DeviceInterface {
	/**
	 * Protocol layer created by getCommInterface; its polling thread and its command methods both
	 * read and write the fields below.
	 */
	private AppaInterface ci;
	/**
	 * Packet-level channel used for every request/reply exchange; it is set in the AppaInterface
	 * constructor.
	 */
	private CommDataInterface cii;
	private String modelBrand = null;
	private String modelName = null;
	private String serialNumber = null;
	private int modelId = 0;				// VC-950 is 0.
	private int version = 0;
	private boolean idFound = false;
	/**
	 * Mode that the current value column was built for; readings compare currentMode against it to
	 * detect a mode change.
	 */
	private String selectedMode = "";
	/**
	 * Number of readings since the last valid one, used by setMessage to hold back overflow
	 * symbols.
	 */
	private int overflowCounter = 0;
	private String currentMode = "";
	/**
	 * Single pending reply for read(); a new command overwrites it and read() clears it.
	 */
	private String outputMessage = null;
	private String lastMessage = null;
	/**
	 * Milliseconds between the last two decoded readings.
	 */
	private long rate = 0;
	/**
	 * Time of the last decoded reading; it paces polling and decides whether value? is still
	 * current.
	 */
	private long lastTime = 0;
	/**
	 * Set once by readModel when the identification reply has the Voltcraft length, and it picks
	 * which display poll the thread runs.
	 */
	private boolean voltcraft = false;
	
	// Appa/Voltcraft protocol, device handler for communication.
	private class AppaInterface extends LayerInterface {
		/**
		 * The link is cast to SerialPacketInterface and switched to the Appa packet format before
		 * any request is sent.
		 */
		protected AppaInterface(CommInterface ci) {
			super(ci);
			cii = (SerialPacketInterface) ci;
			cii.setPacketFormat(CommDataInterface.PacketFormat.Appa);
		}
		
	    // A little complicated, because we are using 2 different protocols.
		public void open() {
			// The thread keeps running until the underlying link closes; any exception prints its
			// trace and ends polling for good, so no further readings arrive.
			super.open();
			Runnable r = new Runnable() {
				public void run() {
					try {
						readModel();
						while (originalCommInterface.isOpen()) {
							if (voltcraft) {
								readDisplayVoltcraft();
							} else {
								readDisplayAppa();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(r).start();			
		}
		
		// Format is: 0x55 0x55 <cmd> <datalen> <data...(datalen)> <checksum>

		protected byte[] makePacket(int command) {
			return makePacket(command, null);
		}

		/**
		 * The checksum is the low byte of the sum of every preceding byte, headers included.
		 * Example: command 0x00 with no data gives 0x55+0x55+0+0 = 0xAA, so the packet is 55 55 00
		 * 00 AA.
		 */
		protected byte[] makePacket(int command, byte[] data) {
			ByteBuffer bb = new ByteBuffer();
			bb.append((byte)0x55);
			bb.append((byte)0x55);
			bb.append((byte)command);
			bb.append((byte)(data==null?0:data.length));
			if (data != null && data.length > 0) bb.append(data);
			int sum = 0;
			for (int i=0; i<bb.getSize(); i++) sum += bb.unsignedByteAt(i);
			bb.append((byte)sum);
			return bb.getAsArray();
		}
		
		// Get data as byte array.
		protected byte[] extractData(byte[] packet, int dataOffset, int dataLength) {
			byte [] bb = new byte[dataLength];
			// Offset 4 skips the two 0x55 header bytes, the command byte and the length byte, so
			// dataOffset counts from the first data byte; the checksum is not checked here.
			for (int i=0; i<dataLength; i++) bb[i] = packet[4+dataOffset+i];
			return bb;
		}
		
		// Get data as string. Remove trailing NULs and trim string.
		protected String extractDataAsString(byte[] packet, int dataOffset, int dataLength) {
			byte [] bb = extractData(packet, dataOffset, dataLength);
			// Scans back over trailing NUL bytes before the text is built; ISO-8859-1 maps each
			// byte to exactly one character.
			while (dataLength > 0 && bb[dataLength - 1] == 0) dataLength--;
			try { return new String(Arrays.copyOf(bb, dataLength), "ISO-8859-1").trim(); }
			catch (UnsupportedEncodingException e) { return new String(Arrays.copyOf(bb, dataLength)).trim(); } // Should never happen
		}
		
		// Get data as Int - little-endian encoded.
		protected int extractDataInt2M(byte[] packet, int dataOffset) {
			byte [] bb = extractData(packet, dataOffset, 2);
			// Example: data bytes 0x34 0x12 give 0x1234 here, while extractDataInt2 reads the same
			// bytes as 0x3412.
			return ((((int)bb[1])&0xff)<<8)|(((int)bb[0])&0xff);
		}

		// Get data as Int - big-endian encoded.
		protected int extractDataInt2(byte[] packet, int dataOffset) {
			byte [] bb = extractData(packet, dataOffset, 2);
			return (((int)bb[1])&0xff)|((((int)bb[0])&0xff)<<8);
		}

		// Get data as Int1.
		protected int extractDataInt1(byte[] packet, int dataOffset) {
			byte [] bb = extractData(packet, dataOffset, 1);
			return ((int)bb[0])&0xff;
		}
		
		// *idn?
		protected void readModel() {
			// The length byte at index 3 tells the two meter families apart; if it matches
			// neither, idFound stays false and idn() answers "No valid answer" after its wait.
			byte [] bb = cii.writeReadData(makePacket(0x00));
			if (bb == null || bb.length <= 4) return;
			if (bb[3] == 0x34) {						// Data length is 52.(Appa)
				serialNumber = extractDataAsString(bb, 0x20, 16);
				modelId = extractDataInt2M(bb, 0x30);
				version = extractDataInt2M(bb, 0x32);
				// The first 32 data bytes hold the brand and model separated by the first space;
				// without a space the brand falls back to APPA and the name is built from modelId.
				String s = extractDataAsString(bb, 0, 32);
				int i = s.indexOf(' ');
				if (i > 0) {
					modelBrand = s.substring(0, i);
					modelName = s.substring(i+1);
				} else {
					modelBrand = "APPA";
					modelName = "ID"+modelId;
				}
				idFound = true;
			} else if (bb[3] == 0x36) {					// Data length is 54.(Voltcraft)
				serialNumber = extractDataAsString(bb, 0x0a, 8);
				modelId = 0;
				version = extractDataInt2M(bb, 0x12);
				String s = extractDataAsString(bb, 0x00, 10);
				// From here on the polling loop uses the Voltcraft display request instead of the
				// Appa one.
				voltcraft = true;
				if (s.equals("0008_")) {
					modelBrand = "Voltcraft";
					modelName = "VC950";
				} else {
					modelBrand = "??";
					modelName = s;
				}
				idFound = true;
			}
		}
		
		// Decode 5 byte display data.
		protected double decodeDisplay(byte[] display,  boolean setupColumns) {
			// The value is a 24-bit little-endian two's-complement number in bytes 0 to 2; the
			// next line extends its sign when bit 7 of byte 2 is set.
			int vv = (((int)display[2])<<16)&0xff0000|(((int)display[1])<<8)&0xff00|((int)display[0])&0xff;
			if ((display[2]&0x80) != 0) vv |= 0xff000000;
			double v = vv;
			int u = ((int)display[3]);
			int t = ((int)display[4]);
			// Magnitudes from 0x700000 to 0x7fffff are reported as overflow (NaN), which
			// setMessage turns into a replacement character.
			if (Math.abs(v) >= 0x700000 && Math.abs(v) <= 0x7fffff) {
				return Double.NaN;	// Overflow
			}
			// Bit 0x80 of the status byte marks an out-of-range reading, and bit 0x20 gives its
			// sign; otherwise 0x20 only negates the value.
			if ((t&0x80) != 0) {
				return ((t&0x20)!=0) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
			}
			if ((t&0x20) != 0) v = -v;
			// The low three bits of byte 3 give the number of decimal places, and the next five
			// bits select a scale factor or conversion.
			switch (u&0x7) {
				case 0x01: v /= 10; break;
				case 0x02: v /= 100; break;
				case 0x03: v /= 1000; break;
				case 0x04: v /= 10000; break;
				default: break;
			}
			// Example: bytes 0x39 0x30 0x00 with byte 3 = 0x13 give 12345, then /1000 for code 3
			// gives 12.345, then ×1e-3 for unit code 2 gives 0.012345.
			switch ((u>>3)&0x1f) {
				case 0x00: break;
				case 0x01: break;
				case 0x02: v *= 1e-3; break;
				case 0x03: break;
				case 0x04: v *= 1e-3; break;
				// Only live display reads pass setupColumns=true, so decoding stored memory or log
				// entries never changes the current mode.
				case 0x05: if (setupColumns) currentMode = "dB"; break;
				case 0x06: if (setupColumns) currentMode = "dBm"; break;
				case 0x07: v *= 1e-3; break;
				case 0x08: v *= 1e-6; break; // u
				case 0x09: v *= 1e-9; break; // n
				case 0x0a: v *= 1e+9; break; // G
				case 0x0b: v *= 1e+6; break; // M
				case 0x0c: v *= 1e+3; break; // K
				case 0x0d: break;
				case 0x0e: break;
				case 0x0f: v *= 1e+6; break;
				case 0x10: v *= 1e+3; break;
				case 0x11: break;
				case 0x12: break;
				// Fahrenheit readings are converted to Celsius, matching the °C unit of the
				// Temperature value format.
				case 0x13: v = (v-32)/1.8; break; // °F
				case 0x14: break;
				case 0x15: v *= 1e-3; break; 
				case 0x16: v *= 1e-6; break; 
				case 0x17: v *= 1e-9; break; 
				case 0x18: v *= 1e-6; break; 
				case 0x19: break;
				case 0x1a: v *= 1e+3; break;
			}
			return v;
		}

		protected String decodeUnit(byte[] display) {
			// The function code is taken from the low five bits of byte 4, so only the first 32
			// entries of FunctionCode can appear; the dB and dBm unit codes override it.
			String u = FunctionCode[((int)display[4])&0x1f];
			int i = (display[3]>>3)&0x1f;
			if (i==0x05) u = "dB"; else if (i==0x06) u = "dBm";
			return u;
		}
		
		// Decode 5 byte display data.
		protected double decodeDisplayVoltcraft(byte[] display) {
			// Byte 0 is not masked, so its sign extends into the result and the value is negative
			// when its bit 7 is set; bytes 1 and 2 are masked and fill the lower 16 bits.
			double v = (((int)display[0])<<16)|(((int)display[1])<<8&0xff00)|((int)display[2])&0xff;
			int u = ((int)display[3]);
			int t = ((int)display[4]);
			// Here bit 0x20 marks out-of-range, and the sign of the infinity comes from the raw
			// value.
			if ((t&0x20) != 0) {
				return v < 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
			}
			switch (u&0x7) {
				case 0x01: v /= 10; break;
				case 0x02: v /= 100; break;
				case 0x03: v /= 1000; break;
				case 0x04: v /= 10000; break;
				default: break;
			}
			switch ((u>>3)&0x1f) {
				case 0x00: break;
				case 0x01: break;
				case 0x02: v *= 1e-3; break;
				case 0x03: break;
				case 0x04: v *= 1e-3; break;
				case 0x05: currentMode = "dB"; break;
				case 0x06: currentMode = "dBm"; break;
				case 0x07: v *= 1e-3; break;
				case 0x08: v *= 1e-6; break; // u
				case 0x09: v *= 1e-9; break; // n
				case 0x0a: v *= 1e+9; break; // G
				case 0x0b: v *= 1e+6; break; // M
				case 0x0c: v *= 1e+3; break; // K
				case 0x0d: break;
				case 0x0e: break;
				case 0x0f: v *= 1e+6; break;
				case 0x10: v *= 1e+3; break;
				case 0x11: break;
				case 0x12: break;
				case 0x13: v = (v-32)/1.8; break; // °F
				case 0x14: break;
				case 0x15: v *= 1e-3; break; 
				case 0x16: v *= 1e-6; break; 
				case 0x17: v *= 1e-9; break; 
				case 0x18: v *= 1e-6; break; 
				case 0x19: break;
				case 0x1a: v *= 1e+3; break;
			}
			return v;
		}
		
		// Ask for data/display and decode reply.
		protected void readDisplayVoltcraft() {
			final int sleepTime = 500;
			long dt = System.currentTimeMillis()-lastTime;
			// The wait is measured from the last stored reading, so polls are at least 500 ms
			// apart; a negative dt, from the clock going back, skips the wait.
			if (dt >= 0 && dt < sleepTime) CommInterface.sleep((int)(sleepTime-dt));
			// Voltcraft readings come from the same request as identification; replies of any
			// other length are dropped without changing state.
			byte [] bb = cii.writeReadData(makePacket(0x00)); // *idn?
			if (bb==null || bb.length <= 4 || bb[3] != 0x36) return;		// Data length is 54.
			// The function index joins byte 0x14 shifted left by two with the low two bits of byte
			// 0x15. Example: 0x01 and 0x01 give 5, which is "DCV".
			int function = extractDataInt1(bb, 0x14)<<2|(extractDataInt1(bb, 0x15)&3);
			byte [] primaryDisplay = extractData(bb, 0x26, 5);
			currentMode = FunctionCodeVoltcraft[function&0x7f];
			setMessage(decodeDisplayVoltcraft(primaryDisplay));
			if (!currentMode.equals(selectedMode)) requestInitColumns();
		}
		
		// Ask for data/display and decode reply.
		protected void readDisplayAppa() {
			final int sleepTime = 50;
			long dt = System.currentTimeMillis()-lastTime;
			// Same pacing as the Voltcraft poll but with a 50 ms minimum gap.
			if (dt >= 0 && dt < sleepTime) CommInterface.sleep((int)(sleepTime-dt));
			byte [] bb = cii.writeReadData(makePacket(0x01)); // read display
			if (bb==null || bb.length <= 4) return;
			if (bb[3] != 0x0c && bb[3] != 0x1c) return;			// Data length is 12, 28, are accepted.
			int function = extractDataInt1(bb, 0x00);
			byte [] primaryDisplay = extractData(bb, 0x02, 5);
			// currentMode must be set before decodeDisplay, because a dB or dBm unit code in the
			// display then overwrites it, and the comparison that follows sees the final mode.
			currentMode = FunctionCode[function&0x7f];
			setMessage(decodeDisplay(primaryDisplay, true));
			if (!currentMode.equals(selectedMode)) requestInitColumns();
		}
		
		// ----------------- Return data/number of samples, etc.
		private int getMemoryCount() {
			// The four data bytes of command 0x1a are page, address low byte, address high byte
			// and byte count; here two bytes at address 0x0e of page 0, read big-endian.
			byte [] bb = cii.writeReadData(makePacket(0x1a, new byte[]{(byte) 0x00, (byte) 0x0e, (byte) 0x00, (byte) 0x02}));
			return extractDataInt2(bb, 0);
		}
		
		private int getLogCount() {
			byte [] bb = cii.writeReadData(makePacket(0x1a, new byte[]{(byte) 0x00, (byte) 0x0c, (byte) 0x00, (byte) 0x02}));
			return extractDataInt2(bb, 0);
		}

		private int getLogRate() {
			byte [] bb = cii.writeReadData(makePacket(0x1a, new byte[]{(byte) 0x00, (byte) 0x0a, (byte) 0x00, (byte) 0x02}));
			return extractDataInt2(bb, 0);
		}

		/**
		 * n counts from 1; entries are 5 bytes from address 0x500, 500 per page. Example: n=3
		 * gives page 0 and address 0x50A, and n=501 gives page 1 and address 0x500.
		 */
		private String getMemData(int n) {
			int page = 0;
			if (n > 0) n--;
			while (n >= 500) { n = n-500; page++; }
			final int ofs = 0x500+n*5;
			byte [] bb = cii.writeReadData(makePacket(0x1a, new byte[]{(byte) page, (byte) ofs, (byte) (ofs>>8), (byte) 0x05}));
			byte [] display = extractData(bb, 0, 5);
			return StringUtil.formatDoubleEE(decodeDisplay(display,false), false)+" "+decodeUnit(display);
		}

		/**
		 * As getMemData but from address 0x1000 with 10000 entries per page, so the address stays
		 * within 16 bits (at most 0xD34B).
		 */
		private String getLogData(int n) {
			int page = 0;
			if (n > 0) n--;
			while (n >= 10000) { n = n-10000; page++; }
			final int ofs = 0x1000+n*5;
			byte [] bb = cii.writeReadData(makePacket(0x1a, new byte[]{(byte) page, (byte) ofs, (byte) (ofs>>8), (byte) 0x05}));
			byte [] display = extractData(bb, 0, 5);
			return StringUtil.formatDoubleEE(decodeDisplay(display,false), false)+" "+decodeUnit(display);
		}

		// ----------------- Response and commands
		private synchronized void setMessage(double v) {
			// The counter rises on every reading and is reset only by a valid one, so the overflow
			// symbols (replacement character, ∞ or -∞) replace the last value only after more than
			// delayOverflow invalid readings in a row; until then the previous value is kept.
			overflowCounter++;
			
			if (Double.isNaN(v)) {
				if (overflowCounter > Support.systemSettings.delayOverflow) lastMessage = ""+(char)0x0fffd;
			} else if (Double.isInfinite(v)) {
				if (overflowCounter > Support.systemSettings.delayOverflow) lastMessage = v > 0 ? ""+((char)0x221e) : ""+((char)0x002d)+(char)0x221e;
			} else {
				lastMessage = Double.toString(v);
				// Only a valid reading ends a run of overflow readings.
				overflowCounter = 0;
			}
			// The time is recorded for every reading, valid or not, so rate and the pacing in the
			// poll methods follow the actual reply rhythm.
			long t = System.currentTimeMillis();
			rate = t-lastTime;
			lastTime = t;			
		}
		
		// Return reply for *idn?
		private String idn() {
			// Waits up to 1500 ms, checking every 10 ms, for the polling thread to finish
			// readModel, because identification runs on that thread.
			long t = System.currentTimeMillis()+1500;
			while (!idFound && System.currentTimeMillis() < t && originalCommInterface.isOpen()) CommInterface.sleep(10);
			if (!idFound) return "No valid answer";
			return modelBrand+","+modelName+","+serialNumber+","+version;
		}
		
		
		// Common commands
		protected boolean stdCommands(String msg) {
			// Only the first word is matched, without regard to case; the rest becomes params. A
			// missing or non-numeric parameter for logData? or memData? makes Integer.parseInt
			// throw NumberFormatException.
			int i = msg.indexOf(' ');
			String params = "";
			if (i >= 0) {
				params = msg.substring(i+1).trim();
				msg = msg.substring(0, i);
			}
			if (msg.equalsIgnoreCase("*idn?")) { outputMessage = idn(); return true; }
			if (msg.equalsIgnoreCase("rate?")) { outputMessage = Long.toString(rate); return true; }
			if (msg.equalsIgnoreCase("mode?")) { outputMessage = currentMode; return true; }
			// A reading older than 2000 ms gives null, so the caller sees no data rather than a
			// stale value.
			if (msg.equalsIgnoreCase("value?")) { outputMessage = (System.currentTimeMillis()-lastTime < 2000) ? lastMessage : null; return true; }
			if (msg.equalsIgnoreCase("memCount?")) { outputMessage = Integer.toString(getMemoryCount()); return true; }
			if (msg.equalsIgnoreCase("logCount?")) { outputMessage = Integer.toString(getLogCount()); return true; }
			if (msg.equalsIgnoreCase("logRate?")) { outputMessage = Integer.toString(getLogRate()); return true; }
			if (msg.equalsIgnoreCase("logData?")) { outputMessage = getLogData(Integer.parseInt(params)); return true; }
			if (msg.equalsIgnoreCase("memData?")) { outputMessage = getMemData(Integer.parseInt(params)); return true; }
			return false;
		}
		
		/**
		 * Returns true only for a recognised command, whose answer then waits in outputMessage.
		 */
		public synchronized boolean write(String msg) {
			log("Tx", msg);
			return stdCommands(msg);
		}
	
		public boolean isData() { if (outputMessage != null) return true; else return false; }
		public String read() { return read(300); }
		
		/**
		 * Hands out the pending answer and clears it, so each answer is read once.
		 */
		public synchronized String read(int timeout) {
			String s = outputMessage;
			outputMessage = null;
			return s;
		}
	}
	
	
	/**
	 * Indexed by the Appa function code (readDisplayAppa) or by its low five bits (decodeUnit);
	 * the names are matched in selectMode to choose a value column.
	 */
	private static final String FunctionCode[] = new String[] {
			"None",
			"ACV", 		// 0x01
			"DCV", 		// 0x02
			"ACmV", 	// 0x03
			"DCmV", 	// 0x04
			"Resistor", // 0x05
			"Continuity", // 0x06
			"Diode", 	// 0x07
			"Capacitor", // 0x08
			"ACA", 		// 0x09
			"DCA", 		// 0x0a
			"ACmA", 	// 0x0b
			"DCmA", 	// 0x0c
			"Temperature", // 0x0d
			"Temperature",// 0x0e
			"Frequency", // 0x0f
			"Duty",		// 0x10
			"Frequency", // 0x11
			"Frequency", // 0x12
			"Frequency", // 0x13
			"Frequency", // 0x14
			"AC+DC V", 	// 0x15
			"AC+DC mV", // 0x16
			"AC+DC A", 	// 0x17
			"AC+DC mA", // 0x18
			"ACV", 		// 0x19
			"ACmV", 	// 0x1a
			"ACA", 		// 0x1b
			"ACmA", 	// 0x1c
			"ACuA", 	// 0x1d
			"DCuA", 	// 0x1e
			"DCA", 		// 0x1f
			"DCA", 		// 0x20
			"DCA", 		// 0x21
			"DCA", 		// 0x22
			"DCA", 		// 0x23
			"Loop",     // 0x24
			"Loop250",	// 0x25
			"Volt", 		// 0x26
			"ACV", 		// 0x27
			"ACmV", 	// 0x28
			"ACA", 		// 0x29
			"ACmA", 	// 0x2a
			"ACV", 		// 0x2b
			"DCV", 		// 0x2c
			"AC+DC V", 	// 0x2d
			"ACV", 		// 0x2e
			"Frequency", // 0x2f
			"ACV", 		// 0x30
			"DCV", 		// 0x31
			"ACW", 		// 0x32
			"DCW", 		// 0x33
			"PF",  		// 0x34
			"Current",  // 0x35
			"Current",  // 0x36
			"Current",  // 0x37
			"Frequency", // 0x38
			"Harmonics", // 0x39
			"Current",  // 0x3a
			"Harmonics", // 0x3b
			"ACuA", 	// 0x3c
			"ACuA",     // 0x3d
			"Frequency", // 0x3e
			"Frequency", // 0x3f
			"Frequency", // 0x40
			"Frequency", // 0x41
			"Frequency", // 0x42
			"DCV", 		// 0x43
			"ACV", 		// 0x44
			"ACV", 		// 0x45
			"AC+DC V", 	// 0x46
		};
	
	/**
	 * Indexed by the six-bit index that readDisplayVoltcraft builds; empty names match no branch
	 * in selectMode.
	 */
	private static final String FunctionCodeVoltcraft[] = new String[] {
		"Temperature", // 0x00
		"Temperature",// 0x01
		"",			// 0x02
		"",			// 0x03
		"ACV", 		// 0x04
		"DCV", 		// 0x05
		"AC+DC V", 	// 0x06
		"", 	// 0x07
		"ACmV", 		// 0x08
		"DCmV", 		// 0x09
		"AC+DC mV", 	// 0x0a
		"", 	// 0x0b
		"Ohm", 		// 0x0c
		"Ohm",		// 0x0d
		"Capacity", // 0x0e
		"DCV", 		// 0x0f
		"ACmA", 		// 0x10
		"DCmA", 		// 0x11
		"AC+DC mA", 	// 0x12
		"", 	// 0x13
		"ACA", 		// 0x14
		"DCA", 		// 0x15
		"AC+DC A", 	// 0x16
		"", 	// 0x17
		"Frequency",	// 0x18
		"Frequency",	// 0x19
		"",	 // 0x1a
		"",	 // 0x1b
	};
	
	
	
	/**
	 * Every possible value format is registered up front, and selectMode later names the single
	 * column in use.
	 */
	public DeviceAppa(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);

		// All formats; selectMode() picks the active one.
		valueFormats.add(new ValueFormat("VoltageDC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageAC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageACDC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Voltage", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentDC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentAC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentACDC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Current", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Resistance", "ohm", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Capacitance", "F", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Frequency", "Hz", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("DutyCycle", "%", ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("Temperature", "°C", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("dB", "", ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("dBm", "", ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("PowerFactor", "", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("WattDC", "W", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("WattAC", "W", ValueFormat.formatD3));
	}
	
	// Select the value column from the current mode.
	private void selectMode() {
		// A fresh list holds exactly one column for a known mode; an unknown mode leaves it empty
		// and only prints a message.
		valueNames = new ArrayList<String>();
		// Recording the mode here is what stops the poll methods from asking for new columns again
		// until the meter's mode changes.
		selectedMode = currentMode;
		if (currentMode.equals("DCV") || currentMode.equals("DCmV") || currentMode.equals("None") || currentMode.equals("Diode")) { 
			valueNames.add("VoltageDC");
		} else if (currentMode.equals("ACV") || currentMode.equals("ACmV")) { 
			valueNames.add("VoltageAC");
		} else if (currentMode.equals("AC+DC V") || currentMode.equals("AC+DC mV")) { 
			valueNames.add("VoltageACDC");
		} else if (currentMode.equals("Voltage") || currentMode.equals("Volt")) { 
			valueNames.add("Voltage");
		} else if (currentMode.equals("DCA") || currentMode.equals("DCmA") || currentMode.equals("DCuA") || currentMode.equals("Current")) { 
			valueNames.add("CurrentDC");
		} else if (currentMode.equals("ACA") || currentMode.equals("ACmA") || currentMode.equals("ACuA")) { 
			valueNames.add("CurrentAC");
		} else if (currentMode.equals("AC+DC A") || currentMode.equals("AC+DC mA") || currentMode.equals("AC+DC uA")) { 
			valueNames.add("CurrentACDC");
		} else if (currentMode.equals("Current")) { 
			valueNames.add("Current");
		} else if (currentMode.equalsIgnoreCase("Resistor") || currentMode.equalsIgnoreCase("Continuity") || currentMode.equals("Ohm")) { 
			valueNames.add("Resistance");
		} else if (currentMode.equals("Capacitor") || currentMode.equals("Capacity")) { 
			valueNames.add("Capacitance");
		} else if (currentMode.equalsIgnoreCase("Frequency")) { 
			valueNames.add("Frequency");
		} else if (currentMode.equalsIgnoreCase("Duty")) { 
			valueNames.add("DutyCycle");
		} else if (currentMode.equalsIgnoreCase("DCW")) { 
			valueNames.add("WattDC");
		} else if (currentMode.equalsIgnoreCase("ACW")) { 
			valueNames.add("WattAC");
		} else if (currentMode.equalsIgnoreCase("Temperature")) { 
			valueNames.add("Temperature");
		} else if (currentMode.equalsIgnoreCase("dBm")) { 
			valueNames.add("dBm");
		} else if (currentMode.equalsIgnoreCase("dB")) { 
			valueNames.add("dB");
		} else if (currentMode.equalsIgnoreCase("PF")) { 
			valueNames.add("PowerFactor");
		} else {
			System.out.println("Mode not found "+currentMode);
		}
	}
	
	public synchronized void initColumns() {
		// The layout is built only while valueNames is null; once built, later calls return at
		// once.
		if (valueNames != null) return;
		super.initColumns();
		selectMode();

		// The column value is fetched with VALUE?, which stdCommands answers, in any case of
		// letters, through its value? branch.
		askValueCommand = new SCPICommand(this, "VALUE?");
	}

	public static String deviceName() { return "Appa"; }
	public String getDeviceName() { return def.getDeviceName(); }
	public String getDeviceId() { return def.getIdName(); }

	public CommInterface getCommInterface(CommInterface ci) {
		// Only serial links are supported; any other link gives null.
		if (!(ci instanceof SerialInterface)) return null;
		((SerialInterface)ci).setTimeout(1000);
		// The protocol layer wraps the serial data interface, and this device keeps it so that its
		// polling fields stay tied to this device object.
		this.ci = new AppaInterface(((SerialInterface)ci).getDataInterface());
		return this.ci;
	}
}
