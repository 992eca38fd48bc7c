/*
 * Describes a discharger with six fixed value columns: current, voltage, capacity, energy and two
 * temperatures. initColumns builds the names once and sets "VALUES?" as the query. getValuesEdit
 * drops the smaller of the first two returned values. getId asks the port for "ID?".
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;

import java.util.ArrayList;
import java.util.List;

public class DeviceDischarger extends DeviceInterface   {
	private final static String idName = "HKJ,Discharger,";
	private final static String longName = "HKJ Discharger";
	private final static String handleName = "D";
	public DeviceDischarger(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat("Current", "A", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Voltage", "V", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Capacity", "Ah", ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("Energy", "Wh", ValueFormat.formatD2));
		valueFormats.add(new ValueFormat("Temp", "\u00b0C", ValueFormat.formatD1));
		valueFormats.add(new ValueFormat("TempInternal", "\u00b0C", ValueFormat.formatD1));
		setHandleName(handleName);		
	}
	public static String name() { return idName; }
	public static String deviceName() { return longName; }
	public static String handleName() { return handleName; }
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
		return cmd.equalsIgnoreCase("ENABLE");
	}
	// Keep the larger of the first two values and drop the other one
	@Override
	protected synchronized void getValuesEdit(List<Double> list) {
		// The list needs at least two entries. For [0.5, 0.7, …] index 0 is removed, leaving 0.7
		// first; when the two values are equal, index 0 is removed as well.
		if (list.get(0) > list.get(1)) {
			list.remove(1);
		} else {
			list.remove(0);
		}
	}
	@Override
	public synchronized void initColumns() {
		if (valueNames != null) {
			return;
		}
		valueNames = new ArrayList<String>();
		valueNames.add("Current");
		valueNames.add("Voltage");
		valueNames.add("Capacity");
		valueNames.add("Energy");
		valueNames.add("Temp");
		valueNames.add("TempInternal");
		askValueCommand = new SCPICommand(this, "VALUES?");
	}
	@Override
	public int getId() {
		String answer = dt.cPort.writeRead("ID?");
		// A non-numeric answer makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(answer);
	}

}
