/*
 * Builds and looks up adjustable parameters for all devices from each device's setup popup list.
 * Every NumberField with a real name becomes an AdjustParam named from the handle, the optional
 * page and the field name, and one custom SCPI parameter per device can be added. An AdjustParam
 * writes values through one SCPICommand, reads them live through another, and can mirror a written
 * value into its GUI control on the Swing event thread. The listing, lookup and name-listing
 * methods repeat the same naming rule as the NumberField constructor, so all of them must change
 * together.
 */
package dk.talrozo.devices;

import dk.talrozo.devices.SetupFormats.LabelDualValue;
import dk.talrozo.devices.SetupFormats.NumberField;
import dk.talrozo.devices.SetupFormats.RadioField;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.InterfaceThreads.DeviceThread;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Enumerates the numeric setup fields of the devices that can be adjusted.
 *
 */
public class SetupFormatsAdjuster {

	/**
	 * The class representing a single adjustable parameter: either a number setup field of a device, or a custom SCPI command for a device.
	 */
	public static class AdjustParam implements Comparable<AdjustParam> {

		/**
		 * The two ways an AdjustParam can be created - either from a NumberField, or as a custom SCPI write command.
		 */
		private String name = "";
		/**
		 * These stay null for custom-command parameters, whose constructor never sets them;
		 * setSetupField hands them to the device to locate the control.
		 */
		String pageName = null;
		String controlName = null;
		/**
		 * For a NumberField these are parsed from its first label values; the custom constructor
		 * widens them to the full finite double range.
		 */
		private double min = 0;
		private double max = 0;
		private String unit = "";
		/**
		 * Neither constructor sets this to true; when it is true, setParamWrite rounds the value
		 * before writing.
		 */
		private boolean isInt = false;
		private boolean useCustomCmd = false;
		/**
		 * write is always created, but read stays null for custom parameters, so getParam always
		 * returns null for them.
		 */
		private SCPICommand write = null;
		private SCPICommand read = null;
		/**
		 * Holds the custom command text, which setParam installs into write before each write.
		 */
		private String cmd = null;
		DeviceThread dt = null;

		/**
		 * Builds a custom-command parameter with an unbounded range and no unit; its write command
		 * is created from an empty string and receives its real text from cmd in setParam.
		 */
		AdjustParam(DeviceThread dt, String name) {
			this.name = name;
			this.dt = dt;
			min = -Double.MAX_VALUE;
			max = Double.MAX_VALUE;
			unit = "";
			isInt  = false;
			useCustomCmd = true;
			write = dt.getDeviceInterface().getCommand("");
		}

		AdjustParam(DeviceThread dt, NumberField sf) {
			// The name is the handle, then the page if it is non-empty, then the field name,
			// separated by spaces. For example, handle PS, page Out and field Volt give "PS Out
			// Volt", or "PS Volt" when there is no page.
			name = dt.getDeviceInterface().getHandleName() + " " + ((sf.page != null && sf.page.length() > 0) ? sf.page + " " : "") + sf.name;
			pageName = sf.page;
			controlName = sf.name;
			useCustomCmd = false;
			this.dt = dt;
			// Only the first label/value pair is used: its label supplies the unit, and its two
			// values supply min and max. labelValues must therefore be non-empty.
			LabelDualValue ld = sf.labelValues.get(0);
			unit = Support.toUnit(ld.label);
			min = StringUtil.parseDoubleEE(ld.value1);
			max = StringUtil.parseDoubleEE(ld.value2);
			write = dt.getDeviceInterface().getCommand(sf.getTag(":write:"));
			// The read command combines the read, readmath and readformat tags of the field.
			read = dt.getDeviceInterface().getCommand(sf.getTag(":read:"), sf.getTag(":readmath:"), sf.getTag(":readformat:"));
		}

		/**
		 * Turns on/off a single channel device through its setOn procedure
		 * 
		 * @param on Whether to turn on or off
		 */
		public void setDeviceOn(boolean on) {
			DeviceInterface di = dt.getDeviceInterface();
			// Devices with more than one channel are left untouched; otherwise setOn runs on
			// channel 1 with 1 for on and 0 for off, but only if the device defines it.
			if (di.getIFaceChannels() > 1) return;
			if (di.getIFaces().containsKey("setOn")) {
				di.executeIFace("setOn", 1, on ? 1 : 0);
			}
		}

		/**
		 * Get the name of the parameter
		 * @return The name of the parameter
		 */
		public String getName() {
			return name;
		}

		/**
		 * Gets the device interface associated with this parameter
		 * @return The device interface associated with this parameter
		 */
		public DeviceInterface getDeviceInterface() {
			return dt.getDeviceInterface();
		}

		/**
		 * If the parameter is associated with a GUI control, gets the tab page name of that control; null otherwise
		 * @return The page name of the control, or null
		 */
		public String getPageName() {
			return pageName;
		}

		/**
		 * If the parameter is associated with a GUI control, gets the control name; null otherwise
		 */
		public String getControlName() {
			return controlName;
		}
		
		/**
		 * Gets the device handle for the parameter
		 * @return The device handle for the parameter
		 */
		public String getHandle() {
			return dt.getDeviceInterface().getHandleName();
		}


		/**
		 * Get the minimum value for the parameter.
		 * @return The minimum value for the parameter
		 */
		public double getMin() {
			return min;
		}


		/**
		 * Get the maximum value for the parameter.
		 * @return The maximum value for the parameter
		 */
		public double getMax() {
			return max;
		}

		/**
		 * Whether the parameter is marked as integer. Floating point values are valid either way, but a floating point value will be rounded if
		 * this flag is set.
		 * @return True if the parameter is marked as integer, false otherwise
		 */
		public boolean isInt() {
			return isInt;
		}

		/**
		 * The unit of the parameter - "" if not specified.
		 * @return The parameter unit
		 */
		public String getUnit() {
			return unit;
		}

		/**
		 * Sets the custom write command of the parameter
		 * @param cmd The custom write command to use.
		 * @see AdjustParam#useCustomCommand
		 */
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}

		/**
		 * Gets the custom write command that will be used instead of the default SCPI write command to set the parameter.
		 * @return The custom write command that will be used instead of the default SCPI write command to set the parameter.
		 */
		public String getCmd() {
			// Never returns null: an unset command is returned as an empty string.
			return cmd == null ? "" : cmd;
		}

		/**
		 * Whether to use the custom write command instead of the default SCPI to set the parameter.
		 * @return true if the custom command will be used, and false if the default SCPI write command will be used to set the parameter.
		 */
		public boolean useCustomCommand() {
			return useCustomCmd;
		}

		@Override
		public String toString() {
			return name;
		}

		private void setParamWrite(double v, boolean update) {
			// Math.rint rounds half to even, so 2.5 becomes 2.0 and 3.5 becomes 4.0.
			if (isInt) { // Rounded if integer
				v = Math.rint(v);
			}
			if (update) {
				String s = StringUtil.fixNumber(Double.toString(v));
				// Zeros are stripped only while a decimal point is present, so 12.50 becomes 12.5
				// and 1200 is left alone.
				while (s.contains(".") && s.endsWith("0")) { // Remove trailing zeros
					s = s.substring(0, s.length() - 1);
				}
				// The GUI update is only queued here; the device still receives the full
				// Double.toString text, not this trimmed string.
				setSetupField(s);
			}
			// Writing always happens, whether or not update is set.
			write.write(Double.toString(v));
		}

		/**
		 * Sets the parameter to the value specified without updating the parameter in the GUI if this parameter is associated with a control.
		 * @param v The value to set to.
		 * @see AdjustParam#setParam(double, boolean)
		 */
		public void setParam(double v) {
			// For custom parameters, the current cmd is handed to write on every call, so a later
			// setCmd takes effect on the next setParam.
			if (useCustomCommand()) {
				write.setCmd(cmd);
			}
			setParamWrite(v, false);
		}

		/**
		 * Sets the parameter to the value specified
		 * @param v The value to set to
		 * @param update If the parameter is associated with a control in the GUI, whether to update that control.
		 */
		public void setParam(double v, boolean update) {
			if (useCustomCommand()) {
				write.setCmd(cmd);
			}
			setParamWrite(v, update);
		}

		/**
		 * Gets the current value of the parameter - it is read "live" from the device (i.e. there is no caching). Returns null if there is no read command
		 * or an error reading from the device.
		 * @return The current value of the parameter, or null if an error occurred while reading.
		 */
		public Double getParam() {
			try {
			// Parameters without a read command, which includes every custom one, return null.
			if (read == null) return null;
			double v = read.readNumber();
			// A NaN or infinite reading is treated as a failed read; any exception is also turned
			// into null, so callers must handle null.
			if (Double.isNaN(v) || Double.isInfinite(v)) {
				return null;
			}
			return v;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Sets the setup field associated with the parameter (if any) to display the value given. Will be run on the AWT EDT.
		 * @param value The value to display
		 */
		public void setSetupField(String value) {
			// Posted to the event thread and run later, so the field may update after the device
			// write in setParamWrite has already gone out.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// The same page and control names are tried both as a RadioField and as a
					// NumberField, so the value reaches whichever of the two kinds holds that
					// control.
					dt.getDeviceInterface().setSetupFieldValue(RadioField.class, pageName, controlName, value);
					dt.getDeviceInterface().setSetupFieldValue(NumberField.class, pageName, controlName, value);
				}
			});
		}

		@Override
		public boolean equals(Object o) {
			// Equality depends only on the name, which matches compareTo; two parameters from
			// separate lookups compare equal.
			if (!(o instanceof AdjustParam)) return false;
			return name.equals(((AdjustParam)o).name);
		}

		@Override
		public int compareTo(AdjustParam o) {
			return name.compareTo(o.name);
		}
	}

	/**
	 * List all the adjustable parameters - all number setup fields, along with a "SCPI command for" parameter for every device if includeCustom is set.
	 * @return A list of all the adjustable parameters used by the program
	 */
	public static List<AdjustParam> listAdjustableParams(boolean includeCustom) {
		// The order follows device order and then popup order with no sorting; custom parameters
		// are appended after all number fields.
		List<AdjustParam> list = new ArrayList<AdjustParam>();
		for (DeviceThread dt : InterfaceThreads.getDevices()) {
			List<SetupFormats> modes = dt.getDeviceInterface().getSetupPopupList();
			for (SetupFormats sf : modes) {
				if (sf.getClass().equals(NumberField.class)) {
					// A name made only of underscores and hyphens, such as "_-_", reduces to empty
					// and is skipped.
					if (sf.name.replace("_", "").replace("-", "").length() <= 0) continue; // Skip fields without a real name
					list.add(new AdjustParam(dt, (NumberField)sf));
				}
			}
		}
		if (!includeCustom) {
			return list;
		}
		for (DeviceThread dt : InterfaceThreads.getDevices()) {
			list.add(new AdjustParam(dt, "SCPI command for " + dt.getHandleName()));
		}
		return list;
	}

	/**
	 * Searches number fields first and then custom names, building a new AdjustParam on each
	 * match; the match is case-sensitive and returns null when nothing matches.
	 */
	public static AdjustParam getAdjustParam(String adjustParamName) {
		for (DeviceThread dt : InterfaceThreads.getDevices()) {
			List<SetupFormats> modes = dt.getDeviceInterface().getSetupPopupList();
			for (SetupFormats sf : modes) {
				if (sf.getClass().equals(NumberField.class)) {
					if (sf.name.replace("_", "").replace("-", "").length() <= 0) continue; // Skip fields without a real name
					// This must produce exactly the string built by the NumberField constructor,
					// or a listed name would fail to resolve here.
					String name = dt.getDeviceInterface().getHandleName() + " " + ((sf.page != null && sf.page.length() > 0) ? sf.page + " " : "") + sf.name;
					if (adjustParamName.equals(name)) {
						return new AdjustParam(dt, (NumberField)sf);
					}
				}
			}
		}
		
		for (DeviceThread dt : InterfaceThreads.getDevices()) {
			if (adjustParamName.equals("SCPI command for " + dt.getHandleName())) {
				return new AdjustParam(dt, "SCPI command for " + dt.getHandleName());
			}
		}
		return null;
	}
	
	/**
	 * List the names of the adjustable parameters - all number setup fields, along with a "SCPI command for" parameter for every device if includeCustom is set.
	 * @return A list of the names of the adjustable parameters used by the program
	 */
	public static List<String> listAdjustableParamsNames(boolean includeCustom) {
		List<String> list = new ArrayList<String>();
		for (DeviceThread dt : InterfaceThreads.getDevices()) {
			List<SetupFormats> modes = dt.getDeviceInterface().getSetupPopupList();
			for (SetupFormats sf : modes) {
				if (sf.getClass().equals(NumberField.class)) {
					if (sf.name.replace("_", "").replace("-", "").length() <= 0) continue; // Skip fields without a real name
					list.add(dt.getDeviceInterface().getHandleName() + " " + ((sf.page != null && sf.page.length() > 0) ? sf.page + " " : "") + sf.name);
				}
			}
		}
		// Passing null sorts by natural String order; only the number-field names are sorted, and
		// custom names are appended afterwards in device order.
		list.sort(null);
		if (!includeCustom) {
			return list;
		}
		for (DeviceThread dt : InterfaceThreads.getDevices()) {
			list.add("SCPI command for " + dt.getHandleName());
		}
		return list;
	}

	/**
	 * List the names of the adjustable parameters - all number setup fields - for a device specified by its handle
	 * @return A list of the names of the adjustable parameters for that device
	 */
	public static List<String> listAdjustableParamsNames(String device) {
		// The device handle is matched case-insensitively; the result is unsorted and never
		// includes a custom SCPI entry.
		List<String> list = new ArrayList<String>();
		for (DeviceThread dt : InterfaceThreads.getDevices()) {
			if (!dt.getHandleName().equalsIgnoreCase(device)) continue;
			List<SetupFormats> modes = dt.getDeviceInterface().getSetupPopupList();
			for (SetupFormats sf : modes) {
				if (sf.getClass().equals(NumberField.class)) {
					if (sf.name.replace("_", "").replace("-", "").length() <= 0) continue; // Skip fields without a real name
					list.add(dt.getDeviceInterface().getHandleName() + " " + ((sf.page != null && sf.page.length() > 0) ? sf.page + " " : "") + sf.name);
				}
			}
		}
		return list;
	}
}
