/*
 * Describes a two-channel temperature device where each channel gives two values. initColumns asks
 * "ENABLE?" to learn which channels are on and builds the column names to match. It then sets
 * "TEMP?" as the reading query, and mayModifyColumns flags an "ENABLE" command as one that can
 * change the columns.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;

import java.util.ArrayList;

public class DeviceThermoSensor extends DeviceInterface {
	private final static String idName = "HKJ,ThermoSensor,";
	private final static String longName = "HKJ ThermoSensor";
	private final static String handleName = "TS";

	public DeviceThermoSensor(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);

		valueFormats.add(new ValueFormat("Temp1", "°C",    ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("TempCJ1", "°C",    ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("Temp2", "°C",    ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("TempCJ2", "°C",    ValueFormat.formatD2));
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
		// Matches the command word in any case, with or without its argument; other commands leave
		// the columns as they are.
		return cmd.trim().split(" ")[0].equalsIgnoreCase("ENABLE");
	}

	/**
	 * initializes column titles and units from contents of "ENABLE?" command.
	 */
	@Override
	public synchronized void initColumns() {
		if (valueNames != null)
			return;
		// Created before the query, so a missing answer leaves an empty list and no value query,
		// and later calls return early.
		valueNames = new ArrayList<String>();

		String s = dt.cPort.writeRead("ENABLE?");
		if (s == null) {
			System.out.println("No answer from " + getDeviceName());
			return;
		}

		s = s.trim();
		// "1" or "2" selects that channel's pair; any other answer, such as "0" or "12", lists all
		// four columns.
		if (s.equalsIgnoreCase("1")) {
			valueNames.add("Temp1");
			valueNames.add("TempCJ1");
		} else if (s.equalsIgnoreCase("2")) {
			valueNames.add("Temp2");
			valueNames.add("TempCJ2");
		} else {
			valueNames.add("Temp1");
			valueNames.add("TempCJ1");
			valueNames.add("Temp2");
			valueNames.add("TempCJ2");
		}
		askValueCommand = new SCPICommand(this, "TEMP?");
	}

}
