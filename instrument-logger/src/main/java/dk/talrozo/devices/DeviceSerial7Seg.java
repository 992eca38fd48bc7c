/*
 * Reads the fixed-length packets a serial meter sends on its own and answers a small set of
 * queries from the latest decoded reading. getCommInterface picks the decoder from #subDriver and
 * wraps the serial data interface in SimpleInterface. Opening that interface starts a background
 * thread that keeps reading packets and updating the shared reading fields under the interface
 * lock. A query written to the interface stores one answer in outputMessage, which the next read
 * hands out once and clears. A change of the meter's mode requests new columns, and initColumns
 * then picks the column names for that mode.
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

/**
 * Driver for serial meters sending fixed length packets, decoded by the
 * decoder selected with #subDriver
 */
public class DeviceSerial7Seg extends DeviceInterface {
	private class SimpleInterface extends LayerInterface {
		public SimpleInterface(SerialPacketInterface si) {
			super(si);
		}

		@Override
		public void open() {
			super.open();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						((SerialPacketInterface) originalCommInterface).setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, (byte) decoder.prefix(), decoder.messageSize());
						// The thread ends only when the port closes or an exception escapes the
						// loop.
						while (originalCommInterface.isOpen()) {
							readFromSerialPort();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(r).start();
		}

		private synchronized void setMessage(byte[] data) {
			if (!decoder.decode(data)) return;
			currentMode = decoder.mode;
			if (!selectedMode.equals(currentMode)) {
				requestInitColumns();
			}
			if (!Double.isFinite(decoder.value)) {
				// Non-finite values count as overflow only after more than delayOverflow
				// consecutive ones, e.g. with 2 the third such packet sets the overflow string; a
				// finite reading resets the count.
				if (++overflowCounter <= Support.systemSettings.delayOverflow) return;
				lastMessage = overflowValueString(decoder.value >= 0);
				long t = System.currentTimeMillis();
				// rate is the time in ms between the last two accepted readings.
				rate = t - lastTime;
				lastTime = t;
				return;
			}
			lastMessage = Double.toString(decoder.value);
			long t = System.currentTimeMillis();
			rate = t - lastTime;
			lastTime = t;
			overflowCounter = 0;
		}

		protected void readFromSerialPort() {
			try {
				// Pending input is dropped before each read so the packet returned is a fresh one;
				// readData waits up to 1000 ms.
				originalCommInterface.flush();
				byte[] data = ((SerialPacketInterface) originalCommInterface).readData(1000);
				if (data != null) setMessage(data);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		protected boolean stdCommands(String msg) {
			if (msg.equalsIgnoreCase("*idn?")) {
				outputMessage = def.getIdName();
				return true;
			} else if (msg.equalsIgnoreCase("rate?")) {
				outputMessage = Long.toString(rate);
				return true;
			} else if (msg.equalsIgnoreCase("mode?")) {
				outputMessage = currentMode;
				return true;
			} else if (msg.equalsIgnoreCase("value?")) {
				// A reading older than 2000 ms is answered with null, so a silent meter yields no
				// value.
				outputMessage = (System.currentTimeMillis() - lastTime) < 2000 ? lastMessage : null;
				return true;
			}
			return false;
		}

		@Override
		public synchronized boolean write(String msg) {
			log("Tx", msg);
			if (stdCommands(msg)) return true;
			return false;
		}

		@Override
		public boolean isData() {
			if (outputMessage != null) return true;
			return false;
		}

		@Override
		public String read() {
			return read(300);
		}

		/**
		 * Returns the stored answer at once and clears it, so each answer is handed out only once;
		 * the timeout is not used.
		 */
		@Override
		public synchronized String read(int timeout) {
			String s = outputMessage;
			outputMessage = null;
			return s;
		}
	}

	private SimpleInterface ti;
	private String selectedMode = "";					// determines column set
	private int overflowCounter = 0;
	private String lastValue = "";
	private String currentMode = "";
	private String outputMessage = null;
	private String lastMessage = null;
	private long rate = 0;
	private long lastTime = 0;
	private DecoderClass decoder = null;

	/**
	 * Constructor
	 * @param def Device definition
	 */
	public DeviceSerial7Seg(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats = def.getValueFormats();
	}

	// Set column setup
	@Override
	public synchronized void initColumns() {
		// Columns are set up only once until valueNames is cleared, using the mode current at that
		// moment.
		if (valueNames != null) return;
		selectedMode = currentMode;
		valueNames = def.getValueNames(selectedMode);
		super.initColumns();
		askValueCommand = new SCPICommand(this, "VALUE?");
	}

	/**
	 * @return Name for this device
	 */
	public static String deviceName() {
		return "SimpleLux";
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
	protected boolean mayModifyColumns(String cmd) {
		if (cmd.equalsIgnoreCase("modeset?")) return true;
		return false;
	}

	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		// Non-serial ports are rejected with null.
		if (!(ci instanceof SerialInterface)) return null;
		// Only "ut382" selects a decoder; any other name is rejected with null.
		String subdrv = def.getItem("#subDriver").toLowerCase();
		if (subdrv.equals("ut382")) {
			decoder = new DecoderUT382();
		}
		if (decoder == null) return null;
		ti = new SimpleInterface(((SerialInterface) ci).getDataInterface());
		return ti;
	}
}
