/*
 * Wraps a multimeter on a serial or socket port as a device that answers a few text queries.
 * getCommInterface picks a decoder from the "#subDriver" definition item and wraps the port's data
 * interface in DriverInterface. Its open() starts a daemon thread that keeps reading packets and
 * decoding them into lastValue, currentMode and rate. Queries sent through write() are answered
 * locally by stdCommands, and each answer is picked up once by read(). When a decoded mode differs
 * from selectedMode, a column rebuild is requested, and initColumns builds a single value column
 * through selectMode.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.LayerInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SerialPacketInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.comm.SocketPacketInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;

import java.util.ArrayList;

public class DeviceDMM2 extends DeviceInterface {
	private DecoderClass decoder;
	private LayerInterface ci;
	private String selectedMode = "";				// The columns have been selected for this mode
	/**
	 * Counts consecutive value? queries answered while lastValue is not finite; the first finite
	 * reading resets it to 0.
	 */
	private int overflowCounter = 0;
	/**
	 * Latest decoded reading; NaN after a failed decode, or when no packet has arrived for more
	 * than twice the reading delay.
	 */
	private double lastValue = 0;
	/**
	 * Text of the last finite reading, repeated to cover short runs of invalid readings.
	 */
	private String lastMessage = "";
	private String outputMessage = "";				// The message that can be read out
	/**
	 * Time in ms of the last successfully decoded packet; rate is the gap in ms between the last
	 * two, reported by "rate?".
	 */
	private long lastTime = 0;
	private long rate = 0;
	private String currentMode = "";				// The mode of the DMM

	// Interface layer for the serial/socket interface. I.e. it looks like a device
	private class DriverInterface extends LayerInterface {

		public DriverInterface(CommDataInterface p) {
			super((CommInterface) p);
			// decoder must already be assigned here, so getCommInterface sets it before it
			// constructs this layer.
			decoder.setupPacketFormat(p);
		}

		@Override
		public void open() {
			super.open();
			decoder.init((CommDataInterface) originalCommInterface);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// The reader loop runs until the underlying port reports closed; as a daemon
					// thread it does not keep the JVM alive.
					while (originalCommInterface.isOpen()) {
						readFromSerialPort();
					}
				}
			};
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void close() {
			decoder.deinit((CommDataInterface) originalCommInterface);
		}

		// Decode and handle the received data
		private synchronized void setMessage(byte[] msg) {
			// A failed decode returns early, so lastTime and rate only follow valid packets, which
			// is what the staleness checks compare against.
			lastValue = decodeData(msg);
			if (Double.isNaN(lastValue)) {
				return;
			}
			long t = System.currentTimeMillis();
			rate = t - lastTime;
			lastTime = t;
		}

		// Read data from the serial or socket port
		protected void readFromSerialPort() {		
			try {
				byte[] data;
				if (originalCommInterface instanceof SerialPacketInterface) {
					// Waits up to 500 for a packet; null means nothing arrived in time.
					data = ((SerialPacketInterface)originalCommInterface).readData(500);
				} else {
					data = ((SocketPacketInterface)originalCommInterface).readData(500);
				}
				if (data != null) {
					setMessage(data);					
				} else if (System.currentTimeMillis() - lastTime > def.getReadingDelay() * 2) {
					synchronized (this) {
						lastValue = Double.NaN;
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			// Pause between reads so the loop does not spin when a read returns at once.
			CommInterface.sleep(50);
		}

		private double decodeData(final byte[] data) {
			// Decode data. If decoding fails, NaN is returned
			if (!decoder.decode(data)) {
				return Double.NaN;
			}
			// The mode is taken only from a successful decode, so a garbled packet never changes
			// the columns.
			currentMode = decoder.mode;
			// A mode change, for example from "VDC" to "Ohm", asks for the columns to be set up
			// again for the new unit.
			if (!selectedMode.equals(currentMode)) {
				requestInitColumns();
			}
			return decoder.value;
		}

		// Handle some standard commands
		protected boolean stdCommands(String msg) {
			if (msg.equalsIgnoreCase("*idn?")) {
				outputMessage = def.getIdName();
				return true;
			}
			if (msg.equalsIgnoreCase("rate?")) {
				outputMessage = Long.toString(rate);
				return true;
			}
			if (msg.equalsIgnoreCase("mode?")) {
				outputMessage = currentMode;
				return true;
			}
			
			if (msg.equalsIgnoreCase("value?")) {
				if (System.currentTimeMillis() - lastTime > def.getReadingDelay()) {
					outputMessage = null;
				}
				// Decoders that need a request are polled here; the reply is decoded later by the
				// reader thread, so this query still reports the previous reading.
				if (decoder.usePoll()) {
					decoder.poll((CommDataInterface) originalCommInterface);
				}
				// With delayOverflow 3, the first three invalid queries repeat lastMessage and the
				// fourth reports overflowValueString; NaN >= 0 is false, so NaN gives the negative
				// form.
				if (!Double.isFinite(lastValue)) {
					overflowCounter++;
					
					if (overflowCounter <= Support.systemSettings.delayOverflow) {
						outputMessage = lastMessage;		// If there is no valid data, then show the old one
					} else {
						outputMessage = overflowValueString(lastValue >= 0);
					}
					return true;
				}

				lastMessage = Double.toString(lastValue);
				overflowCounter = 0;
				outputMessage = lastMessage;
				return true;
			}
			// Unknown commands return false and leave any pending answer untouched.
			return false;
		}
		
		@Override
		public synchronized boolean write(String msg) {
			// Synchronized on the same DriverInterface monitor as setMessage and read(int), so
			// queries, decoding and read-out do not interleave.
			log("Tx", msg);
			return stdCommands(msg);
		}

		@Override
		public boolean isData() {
			if (outputMessage == null) {
				return false;
			}
			return true;
		}

		@Override
		public String read() {
			return read(300);
		}

		@Override
		public synchronized String read(int timeout) {
			// Each answer can be read only once; the timeout is not used, because write already
			// produced the answer.
			String s = outputMessage;
			outputMessage = null;
			return s;
		}

	}

	public DeviceDMM2(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		
		// The full set of formats; selectMode chooses one of these names by string for the active
		// column.
		valueFormats.add(new ValueFormat("VoltageDC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageAC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageACDC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentDC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentAC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentACDC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Resistance", "ohm", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Conductance", "S", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Capacitance", "F", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Frequency", "Hz", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("DutyCycle", "%", ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("Power", "W", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("PowerDC", "W", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("PowerAC", "W", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Apparent power", "VA", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Reactive power", "VAR", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Energy", "Wh", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("EnergyDC", "Wh", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("EnergyAC", "Wh", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Temperature", "\u00b0C", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("DeltaTemp", "\u00b0C", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("dB", "", ValueFormat.formatX8));
		valueFormats.add(new ValueFormat("dBm", "", ValueFormat.formatX8));
		valueFormats.add(new ValueFormat("mA4_20", "%", ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("Illuminance", "Lux", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CrestFactor", "", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("hFE", "*", ValueFormat.formatD0));
		valueFormats.add(new ValueFormat("Value", "_", ValueFormat.formatD0));		
	}
	
	// Select the value column that matches the current mode of the DMM
	private void selectMode() {
		// A fresh list always holds at most one column. selectedMode is set first, so decodeData
		// stops asking for a rebuild while the mode stays the same.
		valueNames = new ArrayList<String>();
		selectedMode = currentMode;

		// An empty mode, as before any packet has been decoded, defaults to DC voltage.
		if (currentMode.equals("VDC") || currentMode.equals("V") || (currentMode.length() == 0)) {
			valueNames.add("VoltageDC");
			return;
		}
		if (currentMode.equals("VAC")) {
			valueNames.add("VoltageAC");
			return;
		}
		if (currentMode.equals("VACDC")) {
			valueNames.add("VoltageACDC");
			return;
		}

		if (currentMode.equals("ADC") || (currentMode.equals("A"))) {
			valueNames.add("CurrentDC");
			return;
		}
		if (currentMode.equals("AAC")) {
			valueNames.add("CurrentAC");
			return;
		}
		if (currentMode.equals("AACDC")) {
			valueNames.add("CurrentACDC");
			return;
		}

		if (currentMode.equals("W")) {
			valueNames.add("Power");
			return;
		}
		if (currentMode.equals("WDC")) {
			valueNames.add("PowerDC");
			return;
		}
		if (currentMode.equals("WAC")) {
			valueNames.add("PowerAC");
			return;
		}
		if (currentMode.equals("VA") || (currentMode.equals("VAAC"))) {
			valueNames.add("Apparent power");
			return;
		}
		if (currentMode.equals("VAR") || (currentMode.equals("VARAC"))) {
			valueNames.add("Reactive power");
			return;
		}

		if (currentMode.equals("Wh")) {
			valueNames.add("Energy");
			return;
		}
		if (currentMode.equals("WhDC")) {
			valueNames.add("EnergyDC");
			return;
		}
		if (currentMode.equals("WhAC")) {
			valueNames.add("EnergyAC");
			return;
		}
		if (currentMode.equalsIgnoreCase("Ohm")) {
			valueNames.add("Resistance");
			return;
		}
		if (currentMode.equalsIgnoreCase("Siemens")) {
			valueNames.add("Conductance");
			return;
		}
		if (currentMode.equals("F")) {
			valueNames.add("Capacitance");
			return;
		}
		if (currentMode.equalsIgnoreCase("Hz")) {
			valueNames.add("Frequency");
			return;
		}
		if (currentMode.equalsIgnoreCase("%")) {
			valueNames.add("DutyCycle");
			return;
		}
		// Several temperature modes, including both probes, share one Temperature column.
		if (currentMode.equalsIgnoreCase("TempF") ||
				currentMode.equalsIgnoreCase("TempC") ||
				currentMode.equalsIgnoreCase("T1") ||
				currentMode.equals("T2") ||
				currentMode.equals("Temp")
			) {
			valueNames.add("Temperature");
			return;
		}
		if (currentMode.equalsIgnoreCase("T2-T1")) {
			valueNames.add("DeltaTemp");
			return;
		}
		if (currentMode.equalsIgnoreCase("%mA")) {
			valueNames.add("mA4_20");
			return;
		}
		if (currentMode.equalsIgnoreCase("dB")) {
			valueNames.add("dB");
			return;
		}
		if (currentMode.equalsIgnoreCase("dBm")) {
			valueNames.add("dBm");
			return;
		}
		if (currentMode.equalsIgnoreCase("Lux")) {
			valueNames.add("Illuminance");
			return;
		}
		if (currentMode.equalsIgnoreCase("*")) {
			valueNames.add("hFE");
			return;
		}
		if (currentMode.equalsIgnoreCase("_")) {
			valueNames.add("Value");
			return;
		}

		// An unmatched mode leaves valueNames empty. Because selectedMode is already updated, the
		// same mode does not trigger another rebuild.
		System.out.println("Mode not found <" + currentMode + ">");

	}
	
	
	@Override
	public synchronized void initColumns() {
		// Columns are built only once; a non-null valueNames means this already ran.
		if (valueNames != null) {
			return;
		}
		super.initColumns();
		
		selectMode();
		// Each reading is fetched with "VALUE?", which stdCommands matches case-insensitively.
		askValueCommand = new SCPICommand(this, "VALUE?");
	}	

	public static String deviceName() { return "DMM"; }
	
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
		// The sub-driver name selects the packet decoder.
		String sd = def.getItem("#subDriver");
		
		// Over a socket only the definition-based decoder is accepted; the port gets a timeout of
		// 1000 and a CR line end before its data interface is wrapped.
		if ((ci instanceof SocketInterface) && sd.equalsIgnoreCase("Definition")) {
			decoder = new DecoderDefinition(def);
			((SocketInterface) ci).setTimeout(1000);
			((SocketInterface) ci).setEOL("\r");
			this.ci = new DriverInterface(((SocketInterface) ci).getDataInterface());
			return this.ci;
		} else if (ci instanceof SerialInterface) {
			((SerialInterface) ci).setTimeout(1000);
			((SerialInterface) ci).setEOL("\r");
		} else {
			// Interfaces that are neither socket (with "Definition") nor serial are not supported.
			return null;
		}
		
		// Sub-driver names are compared case-insensitively.
		if (sd.equalsIgnoreCase("MastechMS8218")) {
			decoder = new DecoderMastechMS8218();
		} else if (sd.equalsIgnoreCase("BrymenBM190")) {
			decoder = new DecoderBrymenBM190();
		} else if (sd.equalsIgnoreCase("BrymenBM350")) {
			decoder = new DecoderBrymenBM350();
		} else if (sd.equalsIgnoreCase("Definition")) {
			decoder = new DecoderDefinition(def);
		} else if (sd.equalsIgnoreCase("CEMDT1309")) {
			decoder = new DecoderCEMDT1309();
		} else if (sd.equalsIgnoreCase("GM1020")) {
			decoder = new DecoderGM1020();
		} else if (sd.equalsIgnoreCase("Peaktech2025A")) {
			decoder = new DecoderPeaktech2025A();			
		} else if (sd.equalsIgnoreCase("BrymenBM869S")) {
			decoder = new DecoderBrymen869(true);			
		} else if (sd.equalsIgnoreCase("BrymenBM829S")) {
			decoder = new DecoderBrymen829(true);			
		} else if (sd.equalsIgnoreCase("BrymenBM525S")) {
			decoder = new DecoderBrymen525(true);			
		} else if (sd.equalsIgnoreCase("BrymenBM250")) {
			decoder = new DecoderBrymenBM250();			
		}
		// A sub-driver name not in the list gives no decoder, and the port is not taken.
		if (decoder == null)
			return null;
		// The serial data interface is wrapped the same way as the socket one.
		this.ci = new DriverInterface(((SerialInterface) ci).getDataInterface());
		return this.ci;
	}

}
