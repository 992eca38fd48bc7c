/*
 * Keeps the list of device connection entries the program should load and presents them to a Swing
 * table as a six-column model: device, type, address, baudrate, enable and notes. Entries are read
 * from and written to settingsLoad.txt in the config folder. Each entry is one line of
 * pipe-separated Name:value pairs, after two header lines for the serial-port scan flag and the
 * excluded port list. Every edit sets the shared changed flag, so saveDefault writes only after a
 * change, and most edits call changeNotification to refresh listeners on the Swing event thread.
 * LoadDevice is an inner class so its setters can mark that flag and notify the table, and device
 * definitions from Support.manageDeviceDefinitions supply port types and notes.
 */
package dk.talrozo.devices;

import static dk.talrozo.devices.ManageDeviceDefinitions.portTypeToString;
import static dk.talrozo.devices.ManageDeviceDefinitions.stringToPortType;

import dk.talrozo.comm.SerialInterface;
import dk.talrozo.devices.ManageDeviceDefinitions.DeviceDefinition;
import dk.talrozo.devices.ManageDeviceDefinitions.PortType;
import dk.talrozo.main.IconGenerator;
import dk.talrozo.main.IconGenerator.IconType;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;
import dk.talrozo.main.Support.ConfigLineElement;
import dk.talrozo.main.Support.ConfigLineSplitter;
import dk.talrozo.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This class is a model for a table with all devices loaded
 */
public class LoadDeviceConfig implements TableModel {
	/**
	 * Special address to search socket port ...
	 */
	public static final String searchAddress = "Search socket";
	/*
	 * Support for search of serial ports at startup
	 */
	private final String tagScanSerialPorts = "ScanSerialPorts:";
	/**
	 * Both tags are written as the first two lines by saveToFile, and loadFromFile recognises them
	 * with startsWith after trimming each line.
	 */
	private final String tagExcludedSerialPorts = "ExcludedSerialPorts:";
	/**
	 * Free text that isExcluded splits on commas, semicolons, bars or spaces.
	 */
	private String excludedSerialPorts = "";
	private boolean searchSerialPorts = false;
	
	/**
	 * Row index in the table model is the index in this list, so sorting reorders the table rows.
	 */
	private List<LoadDevice> loadDevices = new ArrayList<LoadDevice>();
	private List<TableModelListener> listeners = new ArrayList<TableModelListener>();
	/**
	 * Set by any setter or list change; cleared only by saveDefault and loadDefault.
	 */
	private boolean changed = false;

	public void init() {
		loadDefault();
	}
	
	public void disableAll() {
		for (LoadDevice ld : loadDevices) {
			ld.setEnabled(false);
		}
		// Each setEnabled call has already fired a notification; this final one refreshes the
		// table once more after the loop.
		changeNotification(0, loadDevices.size() - 1);
	}

	/**
	 * A flag whether to search for all serial ports on a system
	 */
	public boolean isSearchSerialPorts() {
		return searchSerialPorts;
	}

	/**
	 * The Boolean argument is unboxed for the comparison, so it must not be null or a
	 * NullPointerException is thrown.
	 */
	public void setSearchSerialPorts(Boolean on) {
		if (searchSerialPorts != on) {
			searchSerialPorts = on;
			changed = true;
		}
	}

	public String getExcludedSerialPorts() {
		return excludedSerialPorts;
	}

	/**
	 * Check if a serial port is in the excluded list
	 */
	public boolean isExcluded(String port) {
		// For example "COM3, COM4;COM7" splits into COM3, COM4 and COM7, and since matching
		// ignores case, "com4" counts as excluded.
		String[] ports = excludedSerialPorts.split("[,;| ]+");
		for (String p : ports) {
			if (port.equalsIgnoreCase(p.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set serial ports that sould be excluded from the search if search for serial ports is selected.
	 * 
	 * @param ports 
	 */
	public void setExcludedSerialPorts(String ports) {
		if (!excludedSerialPorts.equals(ports)) {
			excludedSerialPorts = ports;
			changed = true;
		}
	}
	
	/**
	 * Only enabled entries that fail isValid are reported, and a missing address is reported
	 * before the GPIB format check. GPIB is the only port type listed in isValid that can fail
	 * with a non-empty address.
	 */
	public List<String> getErrors() {
		List<String> list = new ArrayList<String>();
		for (LoadDevice ld : loadDevices) {
			if (ld.isEnabled()) {
				if (ld.isValid() == false) {
					if (ld.address.isEmpty()) {
						list.add("Missing address for: " + ld.device);
					} else if (ld.portType == PortType.GPIB) {
						list.add("Format for GPIB is GPIB_id:local_address: " + ld.device);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns all devices of a given type
	 * 
	 * @return list of enabled and valid devices
	 */
	public List<LoadDevice> getDeviceType(PortType portType) {
		// Disabled entries are left out here, although isValid itself treats them as valid.
		List<LoadDevice> list = new ArrayList<LoadDevice>();
		for (LoadDevice ld : loadDevices) {
			if (ld.isEnabled() && ld.isValid()) {
				if (ld.getPortType() == portType) {
					list.add(ld);
				}
			}
		}
		return list;
	}
	
	/**
	 * The index must be inside the list, or List.remove throws.
	 */
	public void removeDevice(int no) {
		loadDevices.remove(no);
		changed = true;
		changeNotification(no, loadDevices.size());
	}

	/**
	 * Remove all devices with the given name
	 *
	 * @param deviceName
	 */
	public void removeDevice(String deviceName) {
		// First find all my devices to remove
		List<Integer> removeList = new ArrayList<Integer>();

		// Indices are collected in ascending order and removed from the highest down, so earlier
		// indices still point at the same entries. For example, with matches at 1 and 3, removing
		// 3 first leaves index 1 unchanged.
		for (int i = 0; i < loadDevices.size(); i++) {
			if (getIndex(i).getDevice().equalsIgnoreCase(deviceName)) {
				removeList.add(i);
			}
		}

		for (int i = removeList.size() - 1; i >= 0 ; i--) {
			// The int overload already sets changed and fires a notification.
			removeDevice(removeList.get(i));
			changeNotification(i, loadDevices.size());
			changed = true;
		}
	}

	/**
	 * Returns null for an index past the end; a negative index throws.
	 */
	public LoadDevice getIndex(int i) {
		return i < loadDevices.size() ? loadDevices.get(i) : null;
	}
	
	/**
	 * The complete list
	 * 
	 * @return
	 */
	public List<LoadDevice> getList() {
		// Returns the live list itself, so changes made through it neither set changed nor notify
		// listeners.
		return loadDevices;
	}

	/**
	 * Locate device in the already loaded list, search by both device and address.
	 * If not found, a new entry is added from the device definition.
	 *
	 * @param name
	 * @param address
	 * @return
	 */
	public LoadDevice findDeviceName(String name, String address) {
		// With an address, a same-name entry whose address matches ignoring case is returned. An
		// entry whose address is still blank matches any address.
		if (address != null && address.length() > 0) {
			for (LoadDevice ld : loadDevices) {
				if (ld.device.equalsIgnoreCase(name) && (ld.address.equalsIgnoreCase(address) || ld.address.length() == 0)) {
					return ld;
				}
			} 
		} else {
			// No address given, match on name only
			for (LoadDevice ld : loadDevices) {
				if (ld.device.equalsIgnoreCase(name)) {
					return ld;
				}
			} 
		}
		// Not loaded yet, add it from its definition
		DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(name);
		if (def == null) {
			return null;
		}
		return addDevice(name, def.getPortType());
	}

	public LoadDevice findDeviceHandle(String handle, String address) {
		// Maps the handle to its definition's device name and then behaves like findDeviceName, so
		// this call can also append an entry.
		DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromHandle(handle);
		if (def == null) {
			return null;
		}
		return findDeviceName(def.getDeviceName(), address);
	}
	
	/**
	 *  Add a new device load entry (be wary of normalized naming)
	 *  
	 *  If it already exists, return already created entry
	 *
	 * @param name
	 *  @return new device load entry
	 */
	public LoadDevice addDeviceSecure(String name) {
		// The special search name has no definition, so it is added directly with SocketAuto.
		if (name.equals(LoadDeviceConfig.searchAddress)) {
			return addDevice(LoadDeviceConfig.searchAddress, PortType.SocketAuto);
		}
		DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(name);
		if (def == null) {
			return null;
		}
		return addDeviceSecure(name, def.getPortType());
	}
	
	/**
	 * Add a new device load, or return the existing equal entry
	 *
	 * @param name
	 * @param portType
	 * @return
	 */
	public LoadDevice addDeviceSecure(String name, PortType portType) {
		// A new candidate has an empty address. Since equals compares device, address and port
		// type exactly, it matches only an existing entry with the same name and type and a blank
		// address.
		LoadDevice ld = new LoadDevice(name, portType);
		for (LoadDevice ld1 : loadDevices) {
			if (ld1.equals(ld)) {
				return ld1;
			}
		}
		loadDevices.add(ld);
		changed = true;
		changeNotification(0, loadDevices.size());
		return ld;
	}

	/**
	 * Add a new device load entry (be wary of normalized naming)
	 *
	 * @param name
	 *  @return new device load entry
	 */
	public LoadDevice addDevice(String name) {
		// Unlike addDeviceSecure, this always appends, even when an equal entry already exists.
		if (name.equals(LoadDeviceConfig.searchAddress)) {
			return addDevice(LoadDeviceConfig.searchAddress, PortType.SocketAuto);
		}
		DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(name);
		if (def == null) {
			return null;
		}
		return addDevice(name, def.getPortType());
	}

	/**
	 * Common end point for additions: appends, marks the outer state changed and refreshes the
	 * whole table.
	 */
	private LoadDevice addDevice(String name, PortType portType) {
		LoadDevice ld = new LoadDevice(name, portType);
		loadDevices.add(ld);
		changed = true;
		changeNotification(0, loadDevices.size());
		return ld;
	}
	
	/**
	 * One device entry, which is both a table row and one config line. It defaults to port type
	 * None, an empty address, baudrate 9600 and enabled.
	 */
	public class LoadDevice implements Comparable<LoadDevice> {
		private PortType portType = PortType.None;
		private String device = "";
		private String address = "";
		private String baudrate = "9600";
		private boolean enabled = true;
		/**
		 * Cached result of hasNotes; null means it has not been computed yet.
		 */
		private Boolean hasNotes = null;
		/**
		 * Filled lazily by getDef from the device name.
		 */
		private DeviceDefinition def = null;
		
		/**
		 * Parses a saved line such as the one toString produces, and ignores unknown names. A
		 * non-numeric Enabled value throws NumberFormatException, which loadFromFile does not
		 * catch.
		 */
		private LoadDevice(String line) {
			for (ConfigLineElement element : new ConfigLineSplitter(line)) {
				if (element.name.equals("Device")) {
					setDevice(element.value);
				} else if (element.name.equals("PortType")) {
					setPortType(element.value);
				} else if (element.name.equals("Address")) {
					setAddress(element.value);
				} else if (element.name.equals("Baudrate")) {
					setBaudrate(element.value);
				} else if (element.name.equals("Enabled")) {
					// Because the setters used here set changed, loadDefault clears the flag
					// afterwards.
					setEnabled(Integer.parseInt(element.value) != 0);
				}
			}
		}
		
		private DeviceDefinition getDef() {
			if (def == null) {
				def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(getDevice());
			}
			return def;
		}
		
		public boolean hasMultiplePorts() {
			if (getDef() == null) {
				return false;
			}
			// The definition's port string is split on spaces. For example "Serial Socket" gives
			// two parts, which makes the Type column editable.
			if (def.getPorts().split("[ ]+").length > 1) {
				return true;
			}
			return false;
		}
		
		public List<String> getPortList() {
			List<String> list = new ArrayList<String>();
			// Reads the def field directly, so getDef must already have found a definition, for
			// example through hasMultiplePorts, or this throws.
			for (PortType p : def.getPortList()) {
				list.add(portTypeToString(p));
			}
			return list;
		}
		
		public String getBaudrate() {
			return baudrate;
		}
		
		public boolean hasNotes() {
			if (hasNotes != null) {
				return hasNotes;
			}
			// Computed once: true if either the noteImages or the notes item of the definition has
			// non-blank text.
			hasNotes = false;
			if (getDef() == null) {
				return hasNotes;
			}
			String s = def.getItem("#noteImages");
			if (s != null && s.trim().length() > 0) {
				hasNotes = true;
			}
			s = def.getItem("#notes");
			if (s != null && s.trim().length() > 0) {
				hasNotes = true;
			}
			return hasNotes;
		}

		public void setBaudrate(String baudrate) {
			this.baudrate = baudrate;
			changed = true;
		}

		public boolean equals(Object o) {
			if (o instanceof LoadDevice == false) {
				return false;
			}
			LoadDevice ld = ((LoadDevice)o);
			// Device and address are compared case-sensitively here, while findDeviceName ignores
			// case.
			if (ld.device.equals(device) == false) {
				return false;
			}
			if (ld.address.equals(address) == false) {
				return false;
			}
			if (ld.portType.equals(portType) == false) {
				return false;
			}
			return true;
		}

		public int hashCode() {
			// Uses the same three fields as equals, so equal entries give equal hash codes.
			return device.hashCode() ^ address.hashCode() ^ portType.hashCode();
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Produces the format the string constructor parses, for example
			// Device:X|PortType:Serial|Address:COM3|Baudrate:9600|Enabled:1. setDevice and
			// setAddress strip the bar character so it can only act as a separator there.
			sb.append("Device:");
			sb.append(device);
			sb.append("|PortType:");
			sb.append(portTypeToString(portType));
			sb.append("|Address:");
			sb.append(address);
			sb.append("|Baudrate:");
			sb.append(baudrate);
			sb.append("|Enabled:");
			sb.append(enabled ? 1 : 0);
			return sb.toString();
		}
		
		/**
		 * Does not set changed; the adding methods do that.
		 */
		private LoadDevice(String device, PortType portType) {
			this.device = device;
			this.portType = portType;
		}

		
		public String getAddressWithSearch() {
			// && binds tighter than ||, so a search runs either for an LXI or Socket entry with an
			// empty address, or for any entry whose address starts with "sn:" in any case. The
			// stored address is returned when no search applies or no definition is found.
			if ((portType.equals(PortType.LXI) || portType.equals(PortType.Socket)) && address.length() == 0 || address.toLowerCase().startsWith("sn:")) {
				InterfaceThreads.discovery.discover();
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(getDevice());
				if (def != null) {
					return InterfaceThreads.discovery.findDeviceAddress(def.getIdName(), address);
				}
			}
			return address;
		}
		
		/**
		 * Returns the actual address set, no support for automatically trying to locate by search for serial port, LxI Discover ...
		 * 
		 * @return
		 */
		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			// The address must not be null; trimming and removing bars keeps the saved line
			// parseable.
			this.address = address.trim().replace("|", "");
			changed = true;
		}

		public PortType getPortType() {
			return portType;
		}

		public boolean isValid() {
			// Disabled entries always count as valid, so getErrors and getDeviceType ignore them.
			if (!enabled) {
				return true;
			}
			switch (portType) {
				case None:
					return true;
				case Serial:
					return address.length() > 0;
				case SerialFixedBaud:
					return address.length() > 0;
				case SerialNoBaud:
					return address.length() > 0;
				case SocketAuto:
					return address.length() > 0;
				case Socket:
					return true;
				case SocketFilter:
					return address.length() > 0;
				case Telnet:
					return address.length() > 0;
				case LXI:
					return true;
				case USBHID:
					return true;
				case GPIB:
					// GPIB needs exactly two colon-separated parts: "0:12" is valid, while "12" or
					// "0:12:1" are not.
					String s = address.split(":").length == 2 ? "true" : null;
					return s != null;
				case UDP:
					return address.length() > 0;
				default:
					break;
			}
			// Any port type not listed here is treated as invalid.
			return false;
		}


		/**
		 * Converts the type name through stringToPortType; used when parsing a file and when the
		 * Type cell is edited.
		 */
		void setPortType(String type) {
			setPortType(stringToPortType(type));
		}
		
		public void setPortType(PortType portType) {
			this.portType = portType;
			changed = true;
		}

		public String getDevice() {
			return device;
		}

		public void setDevice(String device) {
			this.device = device.trim().replace("|", "");
			changed = true;
		}
		
		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			// Refreshes the whole table on each call, including calls made while a file is being
			// parsed.
			changeNotification(0, loadDevices.size());
			changed = true;
		}

		@Override
		public int compareTo(LoadDevice ld) {
			// Natural order used by sort(null): device name case-sensitively, then port type name,
			// then address ignoring case.
			int i = device.compareTo(ld.device);
			if (i != 0) {
				return i;
			}
			i = portTypeToString(portType).compareTo(portTypeToString(ld.getPortType()));
			if (i != 0) {
				return i;
			}
			return address.toLowerCase().compareTo(ld.address.toLowerCase());
		}
	}

	/**
	 * Add to list of event listeners for table model
	 */
	@Override
	public void addTableModelListener(TableModelListener arg0) {
		listeners.add(arg0);
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		// Columns outside 0 to 5 get a null class.
		switch (column) {
			case 0 :
				return String.class;
			case 1 :
				return JComboBox.class;
			case 2 :
				return String.class;
			case 3 :
				return String.class;
			case 4 :
				return Boolean.class;
			case 5 :
				return ImageIcon.class;
		}
		return null;
	}

	@Override
	public int getColumnCount() {
		return 6;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0 :
				return "Device";
			case 1 :
				return "Type";
			case 2 :
				return "Address";
			case 3 :
				return "Baudrate";
			case 4 :
				return "Enable";
			case 5 :
				return "Notes";
		}
		return null;
	}

	@Override
	public int getRowCount() {
		return loadDevices.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		LoadDevice loadDevice = loadDevices.get(row);

		switch (column) {
			case 0 :
				return loadDevice.getDevice();
			case 1 :
				return portTypeToString(loadDevice.portType);
			case 2 :
				// Entries without a port, and USBHID entries with no address, show a dash instead
				// of an address.
				if (loadDevice.getPortType() == PortType.None) {
					return "-";
				}
				if (loadDevice.getPortType() == PortType.USBHID && loadDevice.getAddress().length() == 0) {
					return "-";
				}
				return loadDevice.getAddress();
			case 3 :
				// A baudrate is shown only for Serial, the same case in which isCellEditable
				// allows editing it.
				if (loadDevice.getPortType() == PortType.Serial) {
					return loadDevice.getBaudrate();
				}
				return "-";
			case 4 :
				return loadDevice.isEnabled();
			case 5 :
				// Insert button here
				if (loadDevice.hasNotes()) {
					return IconGenerator.makeIcon(IconType.ViewButton);
				}
				return "";
		}

		return "";
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// The Enable column is always editable. Type is editable only when the definition lists
		// several ports, Address for every port type except None, and Baudrate only for Serial.
		if (column == 4) {
			return true;
		}
		LoadDevice loadDevice = loadDevices.get(row);
		if (column == 1) {
			return loadDevice.hasMultiplePorts();
		}
		if (column == 2) {
			switch (loadDevice.getPortType()) {
				case Serial:
				case SerialFixedBaud:
				case SerialNoBaud:
				case SocketAuto:
				case Socket:
				case SocketFilter:
				case Telnet:
				case LXI:
				case USBHID:
				case GPIB:
				case UDP:
					return true;
				case None:
				default:
					return false;
			}
		} else if (column == 3) {
			switch(loadDevice.getPortType()) {
				case Serial:
					return true;
					default:
						return false;

			}
		}
		return false;
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);
	}

	@Override
	public void setValueAt(Object val, int row, int column) {
		LoadDevice loadDevice = loadDevices.get(row);
		// Enable takes effect only for a Boolean value. The other columns cast the value to
		// String, and the baudrate text is normalised by SerialInterface.formatSettingString.
		if (column == 4 && val instanceof Boolean) {
			loadDevice.setEnabled((Boolean)val);
		} else if (column == 2) {
			loadDevice.setAddress((String)val);
		} else if (column == 1) {
			loadDevice.setPortType((String)val);
		} else if (column == 3) {
			loadDevice.setBaudrate(SerialInterface.formatSettingString((String)val));
		}
		// Sends a single-row update on top of any whole-table event the setter has already fired.
		for (TableModelListener ml : listeners) {
			ml.tableChanged(new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
		}

	}

	
	
	/**
	 * The row arguments are ignored, so listeners always receive a whole-table change event.
	 */
	private void changeNotificationSync(final int firstRow, final int lastRow) {
		for (TableModelListener ml : listeners) {
			ml.tableChanged(new TableModelEvent(this));
		} 
	}

	public void changeNotification(final int firstRow, final int lastRow) {
		// Listeners are Swing components, so events are delivered on the event thread. Calls from
		// other threads are queued with invokeLater, which means the event can arrive after this
		// method returns.
		if (SwingUtilities.isEventDispatchThread()) {
			changeNotificationSync(firstRow, lastRow);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					changeNotificationSync(firstRow, lastRow);
				}
			});
		}
	}

	public void sortDevice() {
		// A null comparator sorts by LoadDevice.compareTo.
		loadDevices.sort(null);
		changeNotification(0, loadDevices.size());
	}
	
	public void sortAddress() {
		loadDevices.sort(new Comparator<LoadDevice>() {

			@Override
			public int compare(LoadDevice arg0, LoadDevice arg1) {
				// Sorts by address ignoring case, with ties broken by the natural order.
				int i = arg0.getAddress().toLowerCase().compareTo(arg1.getAddress().toLowerCase());
				if (i != 0) {
					return i;
				}
				return arg0.compareTo(arg1);
			}}
		);
		changeNotification(0, loadDevices.size());
	}
	
	/**
	 * Write a simple device list, in case it is needed for that ...
	 * 
	 * @param file
	 */
	public void saveToFile(File file) {
		List<String> list = new ArrayList<String>();
		// The two header lines always come first, and the scan flag is written as 1 or 0.
		list.add(tagScanSerialPorts+(searchSerialPorts ? "1" : "0"));
		list.add(tagExcludedSerialPorts+excludedSerialPorts);
		for (LoadDevice ld : loadDevices) {
			list.add(ld.toString());
		}
		try {
			// An IOException is not passed to the caller; it leaves the list marked as changed so
			// a later saveDefault writes it again.
			FileUtil.writeFile(file, list);
		} catch (IOException e) {
			changed = true;
		}
	}
	
	/**
	 * Load the device list from file
	 * 
	 * Devices are added to the current list
	 * 
	 * @param file
	 */
	public void loadFromFile(File file) {
		try {
			// Entries are appended to the current list rather than replacing it.
			List<String> list = FileUtil.readFileAsList(file);
			for (String line : list) {
				line = line.trim();
				if (line.startsWith(tagScanSerialPorts)) {
					// A non-numeric flag throws NumberFormatException out of this method.
					searchSerialPorts = Integer.parseInt(line.substring(tagScanSerialPorts.length())) != 0;
				} else if (line.startsWith(tagExcludedSerialPorts)) {
					excludedSerialPorts = line.substring(tagExcludedSerialPorts.length());
				} else if (line.length() > 0 && line.startsWith(";") == false && line.contains("|")) {
					loadDevices.add(new LoadDevice(line));
				}
			}
			loadDevices.sort(null);
			changeNotification(0, loadDevices.size());
		} catch (IOException e) {
		}
	}
	
	/**
	 * Save to default config file, if changed
	 */
	public void saveDefault() {
		if (!changed) {
			return;
		}
		// Sorting before writing means the file always lists entries in natural order.
		loadDevices.sort(null);
		changed = false;
		saveToFile(new File(Support.getConfigPath()+"/settingsLoad.txt"));
	}

	/**
	 * Load from default config file
	 */
	public void loadDefault() {
		loadFromFile(new File(Support.getConfigPath()+"/settingsLoad.txt"));
		loadDevices.sort(null);
		// Clears the flag set by the setters that ran while parsing, so a fresh load is not saved
		// again.
		changed = false;
	}
}
