/*
 * Describes a device with up to ten fixed readings, of which the device itself reports which are
 * included. All ten formats are registered in the constructor. initColumns asks "INCLUDE?", maps
 * each letter of the answer to a column name in the same order, and then sets "VALUES?" as the
 * query for readings. mayModifyColumns marks an "INCLUDE" command as one that can change these
 * columns.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;

import java.util.ArrayList;

public class DeviceThermoAndMore extends DeviceInterface {
	private final static String idName = "HKJ,ThermoAndMore,";
	private final static String longName = "HKJ ThermoAndMore";
	private final static String handleName = "TAM";

	public DeviceThermoAndMore(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		
		// Each name here matches a name added in initColumns, paired with its unit and number
		// format.
		valueFormats.add(new ValueFormat("Temp", "°C",    ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("LDR", "ohm",    ValueFormat.formatInt));
		valueFormats.add(new ValueFormat("LDRlog", "",    ValueFormat.formatSI));
		valueFormats.add(new ValueFormat("Red", "",       ValueFormat.formatInt));
		valueFormats.add(new ValueFormat("Green", "",     ValueFormat.formatInt));
		valueFormats.add(new ValueFormat("Blue", "",      ValueFormat.formatInt));
		valueFormats.add(new ValueFormat("Clean", "",     ValueFormat.formatInt));
		valueFormats.add(new ValueFormat("Hue", "",       ValueFormat.formatInt));
		valueFormats.add(new ValueFormat("Ambient", "°C", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("Humidity", "%RH",   ValueFormat.formatD1));
		setHandleName(handleName);
	}

	/** returns device type name */
	static public String name() {
		return idName;
	}

	/** returns device name */
	static public String deviceName() {
		return longName;
	}

	/** returns device handle name */
	static public String handleName() {
		return handleName;
	}
	/** returns device type name */
	@Override
	public String getDeviceName() {
		return longName;
	}

	/** returns device type name */
	@Override
	public String getDeviceId() {
		return idName;
	}

	/**
	 * Checks if a command may change the measured values and therefore invokes a
	 * request for a revised command list.
	 *
	 * @param cmd
	 *            is the command applied to device.
	 * @return true if the commands <code>cmd</code> can change number or type of
	 *         measured values, return false otherwise.
	 */
	@Override
	protected boolean mayModifyColumns(String cmd) {
		// Only this command word, in any case and with or without its argument, counts; every
		// other command leaves the columns as they are.
		return cmd.trim().split(" ")[0].equalsIgnoreCase("INCLUDE");
	}

	/**
	 * initializes column titles and units from contents of "INCLUDE?" command.
	 */
	@Override
	public synchronized void initColumns() {
		if (valueNames != null)
			return;
		// The list is set before asking, so a missing answer leaves it empty but not null, and
		// later calls then return at once without a value query.
		valueNames = new ArrayList<String>();

		String s = dt.cPort.writeRead("INCLUDE?");
		if (s == null) {
			System.out.println("No answer from " + getDeviceName());
			return;
		}

		s = s.trim();
		// Each letter adds one column in the order sent, so "TLA" gives Temp, LDR and Ambient;
		// unknown letters and spaces are skipped.
		for (int i = 0; i < s.length(); i++) {
			switch (s.charAt(i)) {
			case 'T':
				valueNames.add("Temp");
				break;
			case 'L':
				valueNames.add("LDR");
				break;
			case 'X':
				valueNames.add("LDRlog");
				break;
			case 'R':
				valueNames.add("Red");
				break;
			case 'G':
				valueNames.add("Green");
				break;
			case 'B':
				valueNames.add("Blue");
				break;
			case 'C':
				valueNames.add("Clean");
				break;
			case 'H':
				valueNames.add("Hue");
				break;
			case 'A':
				valueNames.add("Ambient");
				break;
			case 'W':
				valueNames.add("Humidity");
				break;
			default:
				break;
			}
		}
		askValueCommand = new SCPICommand(this, "VALUES?");
	}

}
