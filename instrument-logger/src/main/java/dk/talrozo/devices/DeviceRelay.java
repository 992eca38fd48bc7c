/*
 * Describes a fixed relay device with one digital value column, "Relays", formatted as the three
 * relay states R1 to R3 and polled with RELAYS?. The static name methods give its identity without
 * an instance. initColumns sets the column list and query only while no value names exist, so
 * later calls leave them untouched.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;

import java.util.ArrayList;

/**
 * Simple driver for the SS-Relay
 */
public class DeviceRelay extends DeviceInterface {
	private static final String idName = "HKJ,SS-Relay,";
	private static final String longName = "HKJ SS-Relay";
	private static final String handleName = "SSR";

	public DeviceRelay(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat("Relays", "", new ValueFormat.ValueFormatterDigital("R1 R2 R3")));
		setHandleName (handleName);
	}

	public static String name() {
		return idName;
	}

	public static String deviceName() {
		return longName;
	}

	public static String handleName() {
		return handleName;
	}

	/**
	 * Return long device name
	 *
	 * @return device name as a string
	 */
	public String getDeviceName() {
		return longName;
	}

	/**
	 * Return identification string
	 *
	 * @return device ID as a string
	 */
	public String getDeviceId() {
		return idName;
	}

	/**
	 * Prepare the value names and the command used to ask for values
	 */
	public synchronized void initColumns() {
		if (valueNames != null)
			return;

		valueNames = new ArrayList<String>();
		valueNames.add("Relays");

		askValueCommand = new SCPICommand(this, "RELAYS?");
	}

}
