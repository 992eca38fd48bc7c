/*
 * Drives a Fluke multimeter over a serial line by turning the program's own text commands (*idn?,
 * value?, mode?, modeset?) into the meter's ID and QM queries. getCommInterface sets up the port
 * and picks one of two translator classes from the #subDriver item. Each translator parses its own
 * QM reply format. Every meter exchange goes through flukeComm, which retries until the meter
 * answers "0" and then reads the data line. Readings, the current mode and the overflow count live
 * in the outer device's fields. A mode change seen in a reading rebuilds the value columns through
 * selectMode.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.TranslatingInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Main;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;

import java.util.ArrayList;

public class DeviceFlukeDMM extends DeviceInterface {

	private String idName = "Fluke,xxx";
	private String longName = "Fluke xxx";
	private FlukeCommInterface ci;
	/**
	 * Counts consecutive out-of-range readings. While it is at or below delayOverflow the last
	 * good value is repeated; after that an overflow value is sent. A valid reading resets it to
	 * 0.
	 */
	private int overflowCounter = 0;
	/**
	 * Last valid reading as text. It stays empty until the first good reading, so an early
	 * overflow inside the delay sends an empty string.
	 */
	private String lastValue = "";
	/**
	 * Mode key last accepted by selectMode, or empty when unknown. Each reading's mode is compared
	 * against it to spot a mode change.
	 */
	private String selectedMode = "";
	private final int FlukeRetries = 10;
	
	abstract class FlukeCommInterface extends TranslatingInterface {

		FlukeCommInterface(CommInterface ci) {
			super(ci);
		}
			
		/**
		 * The meter answers each command with a status line and then a data line. On success this
		 * returns "0\n" plus the data line. On failure it returns the last raw answer (possibly
		 * null) with no data line, so callers that check a "0\n" prefix reject it. It is
		 * synchronized so exchanges from different threads cannot interleave.
		 */
		synchronized String flukeComm(String msg) {
			int tries = 0;
			String answer = "";
			
			do {
				tries++;
				answer = originalCommInterface.writeRead(msg);
				if(answer == null) // Flush buffer
					answer = originalCommInterface.writeRead(msg);
			} while(!"0".equals(answer) && tries <= FlukeRetries);
			// The loop allows at most 11 attempts. The data line is read only when the loop
			// stopped on a "0".
			if("0".equals(answer))
				answer = answer + "\n" + originalCommInterface.read();
			return answer;
		}
		
		abstract String getMode();
		abstract void cmdValue();
		abstract void cmdIdn();
		
		/**
		 * Queues the mode key from the subclass, or an empty string when the query failed.
		 */
		private void cmdMode() {
			message.add(getMode());
		}
		
		/**
		 * Sends no reply; it only asks for the columns to be rebuilt. mayModifyColumns allows this
		 * for modeset?.
		 */
		private void cmdModeSet() {
			requestInitColumns();
		}

		/**
		 * Only the first space-separated word is used, compared without case, and any arguments
		 * are ignored. It returns false for a closed port or an unknown command. A command whose
		 * meter query fails still returns true but queues nothing.
		 */
		@Override
		public boolean write(String msg) {
			if(!originalCommInterface.isOpen())
				return false;
			log("vTx:", msg);

			String[] parts = msg.trim().split("[ ]");
			
			String cmd = parts[0].toLowerCase().trim();
			
			if(cmd.equals("*idn?"))
				cmdIdn();
			else if(cmd.equals("value?"))
				cmdValue();
			else if(cmd.equals("mode?"))
				cmdMode();
			else if(cmd.equals("modeset?"))
				cmdModeSet();
			else
				return false;
			return true;
		}
	}

	class Fluke1CommInterface extends FlukeCommInterface {

		Fluke1CommInterface(CommInterface ci) {
			super(ci);
		}
		
		@Override
		void cmdIdn() {
			// A reply with the fields model, version and serial leads to an ID like
			// "Fluke,<model>,<serial>,<version>". A serial of "000123" becomes "123".
			String answer = flukeComm("ID");
			if(answer == null || !answer.startsWith("0\nFLUKE")) {
				return;
			}
			answer = answer.substring(2).trim(); // Skip 0\n
			// The reply must hold at least three comma-separated fields.
			String[] parts = answer.split("[,]");
			String model = parts[0].replace("FLUKE", "Fluke");
			String version = parts[1];
			String serial = parts[2];
			while(serial.length() > 0 && serial.charAt(0) == '0')
				serial = serial.substring(1);
			idName = "Fluke," + model +",";
			longName = model;
			// A user-set handle name is kept; only an empty one gets a default built from the
			// model.
			if(getHandleName() == null || getHandleName().length() == 0)
				setHandleName(model.replace("Fluke", "F"));
			setSerialNumber(serial);
			message.add(idName + serial + "," + version);
		}

		/**
		 * Turns a unit string into a mode key by dropping a leading SI prefix letter, e.g. "mV DC"
		 * gives "V DC". The keys "nS" and "ms" are kept whole.
		 */
		private String toModeString(String answer) {
			answer = answer.trim();
			if(answer.equals("nS")) // Not part of range
				return answer;
			if(answer.equals("ms")) // Part of range
				return answer;
			if(answer.equals("mS")) // Should be lowercase 
				return "ms";
			if ("Mkmun".indexOf(answer.charAt(0)) >= 0)
				answer = answer.substring(1);
			return answer;
		}
		
		/**
		 * Skipped while logging, so the columns stay fixed during a log. Otherwise a new mode
		 * reselects the value names and tells Main to rebuild the columns.
		 */
		private void checkModeChange(String answer) {
			if(!InterfaceThreads.isLogging()) {
				String mode = toModeString(answer);
				if(!selectedMode.equals(mode)) {
					selectMode(mode);
					Main.changeDevicesOrTable(Support.UpdateType.ColumnsSource);
				}
			}
		}
	
		@Override
		void cmdValue() {
			String answer = flukeComm("QM");
			if(answer == null || !answer.startsWith("0\nQM,")) { 
				return;
			}
			// Example: "0\nQM,+0012.34 mV DC" leaves "+0012.34 mV DC". Its sign is "+", its digits
			// are "0012.34" and its unit text is "mV DC".
			answer = answer.substring(5).trim(); // Skip 0\nQM,

			String sign = answer.substring(0, 1);
			answer = answer.substring(1);

			int spaceIndex = answer.indexOf(' ');
			if(answer.contains("Out of range")) { // Skip weird formatting of value with out of range
				++overflowCounter;
				if(overflowCounter <= Support.systemSettings.delayOverflow) {
					message.add(lastValue);
					return;
				}
				// The unit text for the mode check is taken from offset 14 of the out-of-range
				// text.
				checkModeChange(answer.substring(14));
				// A positive overflow is sent unless the sign was '-'.
				message.add(overflowValueString(!sign.equals("-")));
				return;
			}
			String digits = answer.substring(0, spaceIndex);
			// Strips leading zeros but keeps one before the decimal point and at least two
			// characters: "0012.34" gives "12.34", "00.5" gives "0.5".
			while(digits.length() > 2 && digits.charAt(0) == '0' && digits.charAt(1) != '.')
				digits = digits.substring(1);
			answer = answer.substring(spaceIndex + 1);
			// The prefix letter is kept as a suffix of the number string, so the example above
			// yields "+12.34m" with mode "V DC".
			if ("Mkmun".indexOf(answer.charAt(0)) >= 0)
				digits = digits + answer.charAt(0);
			lastValue = sign + digits;
			// Fahrenheit is converted to Celsius to match the Temperature column, e.g. "+98.6"
			// gives about 37.
			if(answer.equals("Deg F")) {
				lastValue = Double.toString((Double.parseDouble(lastValue) - 32) / 1.8);
			}
			
			checkModeChange(answer);
			overflowCounter = 0;
			message.add(lastValue);
		}
		
		@Override
		String getMode() {
			// Uses the same QM query as cmdValue. For out-of-range replies the unit text starts
			// two characters after the first '.'.
			String answer = flukeComm("QM");
			if(answer == null || !answer.startsWith("0\nQM,"))
				return ""; 
			answer = answer.substring(5).trim(); // Skip 0\nQM,
			int spaceIndex = answer.indexOf(' ');
			if(answer.contains("Out of range"))
				spaceIndex = answer.indexOf('.') + 1; // Skip weird formatting of value with out of range
			return toModeString(answer.substring(spaceIndex + 1));
		}

	}
	
	/**
	 * Reads comma-separated QM replies: field 0 is the value, field 1 the mode code, field 2 the
	 * state. For example "1.234E0,VDC,NORMAL" yields value "1.234E0" and mode "VDC".
	 */
	class Fluke2CommInterface extends FlukeCommInterface {

		Fluke2CommInterface(CommInterface ci) {
			super(ci);
		}
		
		@Override
		void cmdIdn() {
			String answer = flukeComm("ID");
			if(answer == null || !answer.startsWith("0\nFLUKE")) {
				return;
			}
			answer = answer.substring(2).trim();
			String[] parts = answer.split("[,]");
			String model = parts[0].replace("FLUKE", "Fluke");
			String version = parts[1];
			String serial = parts[2];
			while(serial.length() > 0 && serial.charAt(0) == '0')
				serial = serial.substring(1);
			idName = "Fluke," + model +",";
			longName = model;
			if(getHandleName() == null || getHandleName().length() == 0)
				setHandleName(model.replace("Fluke", "F"));
			setSerialNumber(serial);
			message.add(idName + serial + "," + version);
		}

			
		/**
		 * Same as the Fluke1 check, but the mode code from the reply is used as it is.
		 */
		private void checkModeChange(String mode) {
			if(!InterfaceThreads.isLogging()) {
				if(!selectedMode.equals(mode)) {
					selectMode(mode);
					Main.changeDevicesOrTable(Support.UpdateType.ColumnsSource);
				}
			}
		}

		@Override
		String getMode() {
			String answer = flukeComm("QM");
			if(answer == null || !answer.startsWith("0\n"))
				return ""; 
			answer = answer.substring(2).trim();
			String[] fields = answer.split("[,]");
			return fields[1];
		}

		@Override
		void cmdValue() {
			String answer = flukeComm("QM");
			if(answer == null || !answer.startsWith("0\n"))
				return; 
			answer = answer.substring(2).trim();

			String[] fields = answer.split("[,]");

			// The mode is checked before the state, so the columns follow the meter even during an
			// overflow.
			checkModeChange(fields[1]);
			// Any state other than NORMAL counts as overflow. Only OL_MINUS gives a negative
			// overflow; every other state gives a positive one.
			if(!fields[2].equals("NORMAL")) {
				++overflowCounter;
				if(overflowCounter <= Support.systemSettings.delayOverflow) {
					message.add(lastValue);
					return;
				}
				message.add(overflowValueString(!fields[2].equals("OL_MINUS")));
				return;
			}
			overflowCounter = 0;
			lastValue = fields[0];
			if(fields[1].equals("FAR")) {
				lastValue = Double.toString((Double.parseDouble(lastValue) - 32) / 1.8);
			}
			message.add(lastValue);
		}

	
	}
	
	/**
	 * Registers every value name selectMode can choose, with its unit and format. Temperature is
	 * in °C only because Fahrenheit readings are converted before they are sent.
	 */
	public DeviceFlukeDMM(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat("Voltage", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageDC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageAC", "V", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("VoltageACDC", "V", ValueFormat.formatSI));

		valueFormats.add(new ValueFormat("Current", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentDC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentAC", "A", ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("CurrentACDC", "A", ValueFormat.formatSI));

		valueFormats.add(new ValueFormat("Resistance", "ohm", ValueFormat.formatSI));

		valueFormats.add(new ValueFormat("Capacitance", "F", ValueFormat.formatSI));

		valueFormats.add(new ValueFormat("Temperature", "°C", ValueFormat.formatD1));

		valueFormats.add(new ValueFormat("Conductance", "S", ValueFormat.formatSI));

		valueFormats.add(new ValueFormat("Frequency", "Hz", ValueFormat.formatSI));

		valueFormats.add(new ValueFormat("dBm", "", ValueFormat.formatD2));

		valueFormats.add(new ValueFormat("dBV", "", ValueFormat.formatD2));

		valueFormats.add(new ValueFormat("dB", "", ValueFormat.formatD2));

		valueFormats.add(new ValueFormat("CrestFactor", "", ValueFormat.formatD1));

		valueFormats.add(new ValueFormat("DutyCycle", "%", ValueFormat.formatD2));

		valueFormats.add(new ValueFormat("Pulse", "s", ValueFormat.formatSI));
	}

	
	/**
	 * Maps both key styles to one value name. Fluke1 unit texts are mostly matched without case;
	 * Fluke2 codes are matched exactly. The valueNames list is replaced, not cleared.
	 */
	private void selectMode(String mode) {
		valueNames = new ArrayList<String>();

		selectedMode = mode;
		
		if(mode.equals("V"))
			valueNames.add("Voltage");
		else if (mode.equalsIgnoreCase("V DC") || mode.equals("VDC"))
			valueNames.add("VoltageDC");
		else if (mode.equalsIgnoreCase("V AC") || mode.equals("VAC"))
			valueNames.add("VoltageAC");
		else if (mode.equalsIgnoreCase("V AC+DC") || mode.equals("VAC_PLUS_DC"))
			valueNames.add("VoltageACDC");
		else if (mode.equals("A"))
			valueNames.add("Current");
		else if (mode.equalsIgnoreCase("A DC") || mode.equals("ADC"))
			valueNames.add("CurrentDC");
		else if (mode.equalsIgnoreCase("A AC") || mode.equals("AAC"))
			valueNames.add("CurrentAC");
		else if (mode.equalsIgnoreCase("A AC+DC") || mode.equals("AAC_PLUS_DC"))
			valueNames.add("CurrentACDC");
		else if (mode.equalsIgnoreCase("Ohms") || mode.equals("OHM"))
			valueNames.add("Resistance");
		else if (mode.equalsIgnoreCase("nS") || mode.equals("SIE"))
			valueNames.add("Conductance");
		else if (mode.equalsIgnoreCase("Farads") || mode.equals("F"))
			valueNames.add("Capacitance");
		else if (mode.equalsIgnoreCase("Deg C") || mode.equals("CEL"))
			valueNames.add("Temperature");
		else if (mode.equalsIgnoreCase("Deg F") || mode.equals("FAR"))
			valueNames.add("Temperature");
		else if (mode.equalsIgnoreCase("dBm"))
			valueNames.add("dBm");
		else if (mode.equalsIgnoreCase("dBV"))
			valueNames.add("dBV");
		else if (mode.equalsIgnoreCase("dB"))
			valueNames.add("dB");
		else if (mode.equalsIgnoreCase("Hz"))
			valueNames.add("Frequency");
		else if (mode.equalsIgnoreCase("%") || mode.equalsIgnoreCase("PCT"))
			valueNames.add("DutyCycle");
		else if (mode.equalsIgnoreCase("ms") || mode.equalsIgnoreCase("S"))
			valueNames.add("Pulse");
		else if (mode.equalsIgnoreCase("CREST_FACTOR"))
			valueNames.add("CrestFactor");
		else {
			// An unknown mode leaves no value names. The cleared key never equals the reported
			// mode, so each later reading tries selectMode again and triggers another rebuild.
			selectedMode = "";
			System.out.println("Mode not found " + mode);
		}
	}

	/**
	 * Runs once, because a non-null valueNames marks it done. It needs ci from getCommInterface
	 * and asks the meter for its mode. VALUE? polling is then routed by write to cmdValue.
	 */
	@Override
	public synchronized void initColumns() {
		if(valueNames != null) // Already been called
			return;
		super.initColumns();

		selectMode(ci.getMode());

		askValueCommand = new SCPICommand(this, "VALUE?");
	}
	
	/**
	 * Placeholder name; cmdIdn later fills in longName from the meter.
	 */
	public static String deviceName() {
		return "Fluke xxx";
	}

	@Override
	public String getDeviceName() {
		return longName;
	}

	@Override
	public String getDeviceId() {
		return idName;
	}

	@Override
	protected boolean mayModifyColumns(String cmd) {
		return cmd.equalsIgnoreCase("modeset?");
	}

	/**
	 * Only serial ports are accepted, with a timeout of 1000 and carriage-return line endings. A
	 * #subDriver value other than 1 or 2 leaves this.ci unset, and that is what is returned.
	 */
	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		if(!(ci instanceof SerialInterface))
			return null;
		((SerialInterface)ci).setTimeout(1000);
		((SerialInterface)ci).setEOL("\r");

		switch(Integer.parseInt(def.getItem("#subDriver"))) {
		case 1:
			this.ci = new Fluke1CommInterface(ci);
			break;
		case 2:
			this.ci = new Fluke2CommInterface(ci);
			break;
		}
		return this.ci;
	}
}
