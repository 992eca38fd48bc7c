/*
 * Wraps a jSerialComm port as a CommInterface. The constructor disables flow control and registers
 * the object as the port's data listener, and subclasses supply the read and write behaviour. The
 * nested PortSettings parses setting strings such as "115200E71hR" into baud, parity, data bits,
 * stop bits and RTS/DTR modes. setParams then applies them to the port, and formatSettingString
 * turns them back into compact text. Ownership of the SerialPort can be handed to a line-based or
 * packet-based interface, after which this object holds no port. getSerialPorts lists system ports
 * matching a regular expression and wraps each one in a SerialLineInterface.
 */
package dk.talrozo.comm;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.InterfaceThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class SerialInterface extends CommInterface implements SerialPortDataListener {
	
	/**
	 * Parsed form of a setting string. Each field keeps its default when its part of the string is
	 * missing, and rts/dtr stay 0, meaning that line is left as it is.
	 */
	private static class PortSettings {

		// 9600N81 default values
		private static final String defaultBaudParams = "N81";
		protected int baud = 9600;
		// parity:
		// 0 = no
		// 1 = odd
		// 2 = even
		// 3 = mark
		// 4 = space
		protected int parity = SerialPort.NO_PARITY;
		protected int dataBits = 8;
		// stopBits:
		// 1 = 1 bit
		// 2 = 1.5 bits
		// 3 = 2 bits
		protected int stopBits = SerialPort.ONE_STOP_BIT;

		// -1 = low
		//  1 = high
		//  2 = hardware flowcontrol (driver controlled)
		protected int dtr = 0;
		protected int rts = 0;
		
		/**
		 * Reads the fields strictly left to right with single-character tests, skipping spaces
		 * between them and stopping at the first character that fits no field. Example:
		 * "115200E71.5hR" gives baud 115200, even parity, 7 data bits and 1.5 stop bits; then 'h'
		 * sets rts to 2 and the later 'R' overwrites it with 1. With no leading digits baud ends
		 * up 0, and a null string keeps all defaults.
		 */
		public PortSettings(String s) {
			if (s == null) return;
			// examples: 115200E71hR, 115200E71.5hR, 115200E7R, 19200N8, 9600N81
	
			int i = 0;
			int n = 0;
			while(i < s.length() && Character.isDigit(s.charAt(i))) 
				n = n * 10 + (s.charAt(i++)-'0');
			baud = n;
			while(i < s.length() && s.charAt(i)==' ')
				i++;
			if (i < s.length() && "EOMSN".indexOf(Character.toUpperCase(s.charAt(i)))>=0) {
				switch(Character.toUpperCase(s.charAt(i))) {
				case 'O': parity = SerialPort.ODD_PARITY; break;
				case 'E': parity = SerialPort.EVEN_PARITY; break;
				case 'M': parity = SerialPort.MARK_PARITY; break;
				case 'S': parity = SerialPort.SPACE_PARITY; break;
				case 'N': parity = SerialPort.NO_PARITY; break;
				}
				i++;
			}
			while(i < s.length() && s.charAt(i)==' ')
				i++;
			if (i < s.length() && s.charAt(i) == '7') {
				dataBits = 7;
				i++;
			} else if (i < s.length() && s.charAt(i) == '8') {
				dataBits = 8;
				i++;
			}

			while(i < s.length() && s.charAt(i)==' ')
				i++;
			if (i < s.length() && s.charAt(i) == '1') {
				i++;
				stopBits = SerialPort.ONE_STOP_BIT;
				if (i < s.length() && s.charAt(i) == '.') {
					stopBits = SerialPort.ONE_POINT_FIVE_STOP_BITS;
					// Skips the '.' and the character after it without checking it, so any "1.x"
					// is taken as 1.5 stop bits.
					i += 2;
				}
			} else if (i < s.length() && s.charAt(i) == '2') {
				stopBits = SerialPort.TWO_STOP_BITS;
				i++;
			}

			// Spaces and '-' are accepted and ignored here, and a later letter for the same line
			// replaces an earlier one.
			while(i < s.length() && "rdRDhH -".indexOf(s.charAt(i))>=0) {
				switch(s.charAt(i)) {
				case 'r':
					rts = -1;
					break;
				case 'R':
					rts = 1;
					break;
				case 'd':
					dtr = -1;
					break;
				case 'D':
					dtr = 1;
					break;
				case 'h':
					rts = 2;
					break;
				case 'H':
					dtr = 2;
					break;
				}
				i++;
			}
		}
		
		/**
		 * Rebuilds the compact form in a fixed order, so "115200E71.5hR" comes back as
		 * "115200E71.5R" because rts ended as 1. A trailing "N81" is dropped, so the default
		 * "9600N81" prints as "9600". Only the very end is checked, so "9600N81R" keeps it.
		 */
		public String toString() { 
			StringBuilder sb = new StringBuilder(); 
			sb.append(baud); 
			switch(parity) { 
			case SerialPort.NO_PARITY: 
				sb.append("N"); 
				break; 
			case SerialPort.ODD_PARITY: 
				sb.append("O"); 
				break; 
			case SerialPort.EVEN_PARITY: 
				sb.append("E"); 
				break; 
			case SerialPort.MARK_PARITY: 
				sb.append("M"); 
				break; 
			case SerialPort.SPACE_PARITY: 
				sb.append("S"); 
				break; 
			} 
			sb.append(dataBits); 
			
			switch(stopBits) { 
			case SerialPort.ONE_STOP_BIT: 
				sb.append('1'); 
				break; 
			case SerialPort.ONE_POINT_FIVE_STOP_BITS: 
				sb.append("1.5"); 
				break; 
			case SerialPort.TWO_STOP_BITS: 
				sb.append('2'); 
				break; 
			} 
			if (rts==1) sb.append("R"); 
			if (rts==-1) sb.append("r"); 
			if (dtr==1) sb.append("D"); 
			if (dtr==-1) sb.append("d"); 
			if (rts==2) sb.append("h"); 
			if (dtr==2) sb.append("H"); 
			if (sb.toString().endsWith("N81"))  
				sb.setLength(sb.length()-"N81".length()); 
			return sb.toString(); 
		} 
		
	}
	
	/**
	 * Normalises user-entered settings. For example, "19200 n 8" becomes "19200": no parity, 8
	 * data bits and the default one stop bit form the N81 suffix that toString drops.
	 */
	public static String formatSettingString(String s) {
		return new PortSettings(s).toString();
	}
	
	protected SerialPort serialPort = null;
	
	/**
	 * Flow control starts disabled, and setParams may enable RTS or DTR flow control later.
	 * Registering as listener routes incoming bytes to the subclass's serialEvent.
	 */
	SerialInterface(SerialPort p) {
		serialPort = p;
		serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		serialPort.addDataListener(this);
	}

	@Override
	public String getAddress() {
		return serialPort.getSystemPortName();
	}

	@Override
	public ManageDeviceDefinitions.PortType getPortType() {
		return ManageDeviceDefinitions.PortType.Serial;
	}

	/**
	 * Returns the line-based interface of this port, removing it as a data listener
	 */
	public SerialLineInterface getSerialLineInterface() {
		// The listener is removed before the new interface registers its own, and this object's
		// reference is cleared. Afterwards isOpen returns false, and methods that use serialPort
		// directly must not be called on this object.
		serialPort.removeDataListener();
		SerialLineInterface sli = new SerialLineInterface(serialPort, debugLog);
		serialPort = null;
		return sli;
	}

	/**
	 * Returns the packet-based data interface of this port, removing it as a data listener
	 */
	@Override
	public SerialPacketInterface getDataInterface() {
		// Same hand-over as getSerialLineInterface, producing the packet-based interface instead.
		serialPort.removeDataListener();
		SerialPacketInterface spi = new SerialPacketInterface(serialPort, debugLog);
		serialPort = null;
		return spi;
	}

	@Override
	public String getName() {
		return serialPort.getPortDescription()+" ("+serialPort.getSystemPortName()+")";
	}

	@Override
	public String getDeviceName() {
		return serialPort.getSystemPortName();
	}

	@Override
	public synchronized void open() {
		if (serialPort.isOpen()) return;
		serialPort.openPort();
		if(serialPort.isOpen()){
			log("Open");
			// Non-blocking mode with read and write timeouts of 100 ms; incoming data reaches
			// subclasses through the listener rather than through polled reads.
			serialPort.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 100, 100);
		} else {
			log("Port failed to open");
		}
	}

	public synchronized void setControl(boolean rts, boolean dtr) {
		if (debugLog) logLog("Set rts:"+rts+" dtr:"+dtr);
		if (rts)
			serialPort.setRTS();
		else
			serialPort.clearRTS();
		if (dtr)
			serialPort.setDTR();
		else
			serialPort.clearDTR();
	}

	@Override
	public synchronized void close() {
		serialPort.closePort();
		if (debugLog) logLog("Close");
		log("Closing port");
	}

	private synchronized void setParams(int baudrate, int dataBits, int stopBits, int parity) {
		serialPort.setComPortParameters(baudrate, dataBits, stopBits, parity);
	}
	
	/*
	 * Parses something like "9600N81DR", where:
	 * - baud rate is 9600
	 * - parity = none (N)
	 * - dataBits = 8 
	 * - stopBits = 1 (1, 2 or 1.5)
	 * optional:
	 * r = rts = -1 (control off)
	 * R = rts = 1 (control on)
	 * d = dtr = -1
	 * D = dtr = 1
	 * h = rts = 2 (control auto, hardware)
	 * H = dtr = 2
	 */
	@Override
	public void setParams(String optionString) {
		PortSettings ps = new PortSettings(optionString);
		// Line parameters are applied first, then each RTS/DTR line only when its mode is
		// non-zero. An option string without r, R, d, D, h or H therefore leaves the lines and
		// flow control as they were.
		setParams(ps.baud, ps.dataBits, ps.stopBits, ps.parity);
		if (ps.rts == 1)
			serialPort.setRTS();
		if (ps.rts == -1)
			serialPort.clearRTS();
		if (ps.dtr == 1)
			serialPort.setDTR();
		if (ps.dtr == -1)
			serialPort.clearDTR();
		if (ps.rts == 2)
			serialPort.setFlowControl(SerialPort.FLOW_CONTROL_RTS_ENABLED);
		if (ps.dtr == 2)
			serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DTR_ENABLED | (ps.rts == 2 ? SerialPort.FLOW_CONTROL_RTS_ENABLED : 0));
		if (debugLog) logLog("Set params: "+ps);
		log("Baudrate: "+ps);
	}

	public void setRTS(boolean on) {
		// Ignored on a closed port, unlike setControl, which writes the lines unconditionally.
		if (!this.isOpen()) return;
		if (on) 
			serialPort.setRTS();
		else
			serialPort.clearRTS();
	}
	
	public void setDTR(boolean on) {
		if (!this.isOpen()) return;
		if (on) 
			serialPort.setDTR();
		else
			serialPort.clearDTR();
	}
	
	@Override
	public boolean isOpen() {
		if (serialPort != null && serialPort.isOpen()) return true;
		return false;
	}

	/**
	 * The filter must match the whole description or system name, because Pattern matches() is
	 * used. For example, ".*" lists every port and "COM3" lists only that one. The list is sorted
	 * by the elements' natural ordering, so CommInterface has to be Comparable.
	 */
	public static List<CommInterface> getSerialPorts(String matchFilter, boolean debugLog) {
		if (debugLog) InterfaceThreads.logDebug("jSerialComm version: "+SerialPort.getVersion());
		List<CommInterface> ports = new ArrayList<>();
		Pattern pattern = Pattern.compile(matchFilter);
		for(SerialPort p : SerialPort.getCommPorts()) {
			if (pattern.matcher(p.getPortDescription()).matches() || pattern.matcher(p.getSystemPortName()).matches() || pattern.matcher(p.getPortDescription()).matches()) {
				ports.add(new SerialLineInterface(p, debugLog));
			}
		}
		ports.sort(null);
		return ports;
	}

	@Override
	public int getSerialId() {
		// Collects all digits of the system port name into one number and keeps its last two
		// digits: "COM12" gives 12 and "ttyUSB105" gives 5. A closed port gives -1.
		if (!isOpen()) return -1;
		int n = 0;
		if (serialPort != null) {
			String s = serialPort.getSystemPortName();
			for(int i=0; i<s.length();i++) {
				char c = s.charAt(i);
				if (c>='0' && c<='9')
					n = n * 10 + (c-'0');
			}
		}
		return n % 100;
	}
	@Override
	public String toString() {
		return super.toString()+" "+serialPort.getSystemPortName();
	}

}
