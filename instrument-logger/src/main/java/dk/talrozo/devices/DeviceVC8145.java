/*
 * Polls a serial multimeter from a background thread: it writes a one-byte request, reads a
 * fixed-length packet and decodes it into a numeric string and a mode name. The decoded message,
 * the mode and the time between packets live in fields of the outer device, which the polling
 * thread and callers share. Callers use a text command layer, where write() answers *IDN?, VALUE?,
 * MODE? and RATE? by storing a reply that read() hands out once. When a decoded mode differs from
 * the mode the columns were built for, a column rebuild is requested, and initColumns() then maps
 * the mode to a single value name.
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

import java.util.ArrayList;

/**Multimeter polled over a serial packet interface:
 * *IDN? => Id name
 * VALUE? => Value
 * MODE? => Current mode
 * RATE? => Time between the last two readings in msec
 */

public class DeviceVC8145 extends DeviceInterface {

	private VCInterface ci; 
	/**
	 * The mode the value columns were last built for; every decoded mode is compared against it.
	 */
	private String selectedMode="";
	/**
	 * Counts consecutive non-finite readings; any finite reading resets it to zero.
	 */
	private int overflowCounter=0;
	/**
	 * The last finite reading, returned in place of an overflow while the counter stays within the
	 * configured delay.
	 */
	private String lastValue="";
	private String currentMode="";
	private String outputMessage=null;
	private String lastMessage=null;
	/**
	 * rate is the milliseconds between the last two accepted packets; lastTime is when the latest
	 * packet arrived and is also used to age VALUE? replies.
	 */
	private long rate=0,lastTime=0;

	
	private class VCInterface extends LayerInterface  {
		protected VCInterface(CommInterface ci) {
			super(ci);
		}
		
		public void open() {
			super.open();
			// The thread sets the packet format, then polls until the port closes; any exception
			// ends polling silently.
			Runnable r=new Runnable() {
				public void run() {
					// poll the meter while the port is open
					try {
						((SerialPacketInterface) originalCommInterface).setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, (byte)0x89, 12);
						while(originalCommInterface.isOpen()) readFromSerialPort();
					}
					catch(Exception e) {}
				}
			};
			new Thread(r).start();
		}

		/**
		 * Runs on the polling thread under the same lock as write and read(int), so a VALUE? reply
		 * never sees a half-updated message and time.
		 */
		synchronized private void setMessage(byte [] data) {
			lastMessage=decoder(data);
			long t=System.currentTimeMillis();
			// lastTime starts at 0, so the first packet's rate is the whole current millisecond
			// clock value.
			rate=t-lastTime;
			lastTime=t;
		}

		protected void readFromSerialPort() {
			try {
				originalCommInterface.flush();
				((SerialPacketInterface) originalCommInterface).writeData(new byte[] {(byte) 0x89});
	  			byte [] b= ((SerialPacketInterface) originalCommInterface).readData(500);
	  			// A null packet leaves the message and timing unchanged; each cycle then pauses
	  			// 100 ms before the next request.
	  			if(b != null) setMessage(b);
	  			SerialInterface.sleep(100);
			}
			catch(Exception e) {
				e.printStackTrace(System.out);
			}
		}

		/**
		 * Builds a decimal integer from the ASCII digits in the range and skips other bytes, while
		 * '>' makes the result infinite and later digits keep it infinite. Example: bytes "01234"
		 * give 1234.
		 */
		private double dataToNumber(byte[] data, int from, int bytes) {
			double v=0;
			for (int i = from; i<from+bytes; i++) {
				byte c=data[i];
				if (c>='0' && c<='9') {
					v=v*10+c-'0';
				}
				else if (c=='>') {
					v=Double.POSITIVE_INFINITY;
				}
			}
			return v;
		}

		protected String decoder(byte[] data) {
			// A packet without the header byte decodes to null, which setMessage stores, so VALUE?
			// then answers null.
			if(data[0] != (byte)0x89) {
				return null;
			}
			double val=dataToNumber(data,5,5);
			String mode="";
			int select;
			// The low two bits of byte 1 pick a variant within a function, and bits 3 to 6 pick
			// the function in the switch below.
			select=data[1]&0x03;
			// Bits 3 to 5 of byte 2 index the eight-entry decade table, so the index is always 0
			// to 7; for example, r=4 gives a factor of 1.
			int r=(data[2] >> 3) & 7;
			double [] ranges={1e-4,1e-3,1e-2,1e-1,1e0,1e+1,1e+2,1e+3};
			double scaleModifier=ranges[r];
			// Bit 4 of byte 4 flips the sign of the factor, and therefore of the reading.
			if((data[4]&0x10) !=0) {
				scaleModifier=-scaleModifier;
			}
			switch((data[1]>> 3) & 0xf) {
			case 5: // Current DC/AC
				switch(select) {
				case 0:
					mode="ADC"; break;
				case 1:
				case 3:
					mode="AAC"; break;
				case 2:
					mode="AACDC"; break;
				}					
				break;
			case 6: //mA DC/AC
				mode="A"; 
				// Example: a digit value of 1234 with r=4 decodes here to 1234 * 1 * 1e-2 = 12.34.
				scaleModifier*=1e-2;
				switch(select) {
				case 0:
					mode="ADC"; break;
				case 1:
				case 3:
					mode="AAC"; break;
				case 2:
					mode="AACDC"; break;
				}					
				break;
			case 8: 
				mode="TempC"; 
				switch(select) {
				case 0:
					scaleModifier*=1e+1;
					break;
				case 1:
					scaleModifier*=1e+3; 
					break;
				}
				break;
			case 9: 
				mode="F";
				scaleModifier*=1e-9;
				break;
			case 10:
				switch(select) {
				case 0:
					mode="Hz";
					scaleModifier*=1e+1; 
					break;
				case 1:
					mode="Hz";
					scaleModifier*=1e+4; 
					break;
				case 2:
					mode="RPM"; // RPMs
					scaleModifier*=1e+1;
					break;
				}
				break;
			case 11: mode="VDC"; break;
			case 12: // Ohm
				mode="Ohm";
				if(select==2) scaleModifier*=1e+5;
				else scaleModifier*=1e+2;
				break;
			case 13:
				switch (select) {
				case 0:
					mode="VDC";
					scaleModifier*=1e-2;
					break;
				case 1:
					mode="VAC";
					scaleModifier*=1e-2;
					break;
				case 2:
					mode="dBm";
					scaleModifier*=1e+2;
					break;
				}
				break;
			case 14:
				switch (select)
				{
				case 0:
					mode="VDC"; break;
				case 1:
					mode="VACDC"; break;
				case 2: 
					mode="dBm";
					scaleModifier*=1e2;
					break;	
				}
				break;
			case 15:
				{ 
					switch (select)
					{
					case 0:
						mode="VAC"; break;
					case 1:
						mode="VAC"; break;
					case 2:
						mode="dBm";
						scaleModifier*=1e2;
						break;
					}
					break;
				}
			// Unlisted function codes leave the mode empty and apply only the range factor;
			// selectMode maps an empty mode to VoltageDC.
			default: 
				break;
			}
			currentMode=mode;

			// This is requested on every packet until selectMode records the new mode as
			// selectedMode.
			if(!selectedMode.equals(mode)) requestInitColumns();
			// An overflow is hidden for up to delayOverflow consecutive packets by repeating
			// lastValue; after that, overflowValueString receives the sign of the factor.
			if(!Double.isFinite(val)) {
				overflowCounter++;
				if(overflowCounter<=Support.systemSettings.delayOverflow)	
					return lastValue;
				return overflowValueString(scaleModifier>=0);
			}
			lastValue=Double.toString(val*scaleModifier);
			overflowCounter=0;
			return lastValue;
		}

		protected boolean stdCommands(String msg) {
			// Standard commands
			if(msg.equalsIgnoreCase("*idn?")) {
				outputMessage = def.getIdName();				
				return true;
			}
			else if(msg.equalsIgnoreCase("rate?")) {
				outputMessage = Long.toString(rate);				
				return true;
			}
			else if(msg.equalsIgnoreCase("mode?")) {
				outputMessage = currentMode;				
				return true;
			}
			else if(msg.equalsIgnoreCase("value?")) {
				// A reply arriving more than two seconds after the last packet becomes null, so a
				// stalled meter gives no value instead of a stale one.
				outputMessage = System.currentTimeMillis()-lastTime<2000?lastMessage:null;				
				return true;
			}
			return false;
		}

		public synchronized boolean write(String msg) {
			log("Tx",msg);
			return stdCommands(msg);
		}
		public boolean isData() {
			if(outputMessage != null) return true;
			return false;
		}
		public String read() {
			return read(300);
		}
		/**
		 * The timeout is ignored, and the reply is cleared once read, so a second read without a
		 * new write returns null.
		 */
		public synchronized String read(int timeout) {
			String v=outputMessage;
			outputMessage=null;
			return v;
		}		
	}

	public DeviceVC8145(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat("VoltageDC",					"V",ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageAC",					"V",ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageACDC",					"V",ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentDC",					"A",ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentAC",					"A",ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentACDC",					"A",ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Resistance",					"ohm",ValueFormat.formatSI));		
		valueFormats.add(new ValueFormat("Capacitance",					"F",ValueFormat.formatSI));		
		valueFormats.add(new ValueFormat("Frequency",					"Hz",ValueFormat.formatSI));		
		valueFormats.add(new ValueFormat("DutyCycle",					"%",ValueFormat.formatD2));		
		valueFormats.add(new ValueFormat("Temperature",					"°C",ValueFormat.formatD1));		
		valueFormats.add(new ValueFormat("dBm",							"",ValueFormat.formatD2));		
		valueFormats.add(new ValueFormat("RPM",							"/m",ValueFormat.formatSI));		
	}
		
	private void selectMode() {
		// Replaces the list with exactly one name chosen from currentMode, and recording
		// selectedMode stops decoder from requesting further rebuilds.
		valueNames = new ArrayList<String>();
		selectedMode=currentMode;
		if(currentMode.equals("VDC") || currentMode.equals("V") || currentMode.length()==0) {
			valueNames.add("VoltageDC");
		}
		else if(currentMode.equals("VAC")) {
			valueNames.add("VoltageAC");
		}
		else if(currentMode.equals("VACDC")) {
			valueNames.add("VoltageACDC");
		}
		else if(currentMode.equals("ADC") || currentMode.equals("A")) {
			valueNames.add("CurrentDC");
		}
		else if(currentMode.equals("AAC")) {
			valueNames.add("CurrentAC");
		}
		else if(currentMode.equals("AACDC")) {
			valueNames.add("CurrentACDC");
		}
		else if(currentMode.equalsIgnoreCase("Ohm")) {
			valueNames.add("Resistance");
		}
		else if(currentMode.equals("F")) {
			valueNames.add("Capacitance");
		}
		else if(currentMode.equalsIgnoreCase("Hz")) {
			valueNames.add("Frequency");
		}

		else if(currentMode.equalsIgnoreCase("%")) {
			valueNames.add("DutyCycle");
		}
		else if(currentMode.equalsIgnoreCase("W")) {
			valueNames.add("Watt");
		}
		else if(currentMode.equalsIgnoreCase("TempF") || currentMode.equalsIgnoreCase("TempC")) {
			valueNames.add("Temperature");
		}
		else if(currentMode.equalsIgnoreCase("%mA")) {
			valueNames.add("mA4_20");
		}
		else if(currentMode.equalsIgnoreCase("dBm")) {
			valueNames.add("dBm");
		}
		else if(currentMode.equalsIgnoreCase("RPM")) {
			valueNames.add("RPM");
		}
		else {
			System.out.println("Mode not found "+currentMode);
		}
	}

	public synchronized void initColumns() {
		// Columns are built only while valueNames is null; VALUE? is then the query sent for each
		// reading.
		if(valueNames != null) return;
	 	super.initColumns();
	 	selectMode();
	 	askValueCommand=new SCPICommand(this,"VALUE?");
	}
	
	public static String deviceName() {
		return "UNI-T";
	}
 
	public String getDeviceName() {
		return def.getDeviceName();
	}

	public String getDeviceId() {
		return def.getIdName();
	}

	/**
	 * Only serial interfaces are accepted and others give null; the wrapper sits on the port's
	 * data interface and is kept in ci.
	 */
	public CommInterface getCommInterface(CommInterface ci) {
		if(!(ci instanceof SerialInterface)) return null;
		((SerialInterface) ci).setTimeout(1000);
		this.ci=new VCInterface(((SerialInterface) ci).getDataInterface());
		return this.ci;
	}
	
}
