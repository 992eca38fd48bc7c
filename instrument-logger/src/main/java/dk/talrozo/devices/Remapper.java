/*
 * Keeps a list of remap rules that tie a device, known by its name plus a serial number or id, to
 * a replacement handle or mark it disabled. The same list is shown for editing as a five-column
 * Swing table model. Rules are loaded from settingsRemap.txt in the config path at construction,
 * and saveDefault writes them back only after an edit has set changed. Lookups go through
 * findDevice, which scores every rule against a DeviceInterface and keeps the best one. Each
 * change makes all registered listeners refresh the whole table.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.Support;
import dk.talrozo.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Remap devicename/handle og serials numbers to other Handle
 */
public class Remapper implements TableModel {

    /**
     * Orders rules by replacement handle only; used by sortHandle.
     */
    private class HandleComparator implements Comparator<Remap> {
		@Override
		public int compare(Remap o1, Remap o2) {
			return o1.getRemapHandle().compareTo(o2.getRemapHandle());
		}
    }
    
	/**
	 * One remap rule, where deviceId -1 means no id and an empty serial number means none.
	 */
	static class Remap implements Comparable<Remap>{
		private String deviceName = "";
		private String deviceSerialNumber = "";
		private int deviceId = -1;
		private String remapHandle = "";
		private boolean enabled = true;

		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Reads the fields that toString writes; unknown names are ignored, missing ones keep
		 * their defaults, and a non-numeric Id or enabled throws NumberFormatException.
		 */
		public Remap(String line) {
			for(Support.ConfigLineElement element: new Support.ConfigLineSplitter(line)) {
				if (element.name.equals("Name"))
					deviceName = element.value;
				else if (element.name.equals("SN"))
					deviceSerialNumber = element.value;
				else if (element.name.equals("Id"))
					deviceId = Integer.parseInt(element.value);
				else if (element.name.equals("enabled"))
					enabled = Integer.parseInt(element.value)!=0;
				else if (element.name.equals("Handle"))
					remapHandle = Support.cleanString(element.value);
			}
		}
		
		public Remap(DeviceInterface di) {
			deviceName = di.getDeviceName().trim();
			deviceSerialNumber = di.getSerialNumber().trim();
			deviceId = di.getId();
			// '|' is removed from the handle because toString uses it to separate fields.
			remapHandle = di.getHandleName().trim().replace("|", "");
			this.enabled = true;
		}	
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Name:");
			sb.append(deviceName);
			sb.append("|SN:");
			sb.append(deviceSerialNumber);
			sb.append("|Id:");
			sb.append(deviceId);
			sb.append("|enabled:");
			sb.append(enabled ? "1" : "0");
			sb.append("|Handle:");
			sb.append(remapHandle);
			return sb.toString();
		}	
		
		public String getDeviceName() {
			return deviceName;
		}
		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName.trim();
		}
		public String getDeviceSerialNumber() {
			return deviceSerialNumber;
		}
		public void setDeviceSerialNumber(String deviceSerialNumber) {
			this.deviceSerialNumber = deviceSerialNumber.trim();
		}
		public int getDeviceId() {
			return deviceId;
		}
		public void setDeviceId(int deviceId) {
			this.deviceId = deviceId;
		}
		public String getRemapHandle() {
			return remapHandle;
		}
		public void setRemapHandle(String remapHandle) {
			this.remapHandle = Support.cleanString(remapHandle);
		}
		
		// Compare two devices 
		// 0 = no match
		// 1 = same name
		// 2 = same name, same id
		// 3 = same name,  same serialNumber
		public int match(DeviceInterface di) {
			// A serial number is compared only when the rule has one, and it beats an id match;
			// the same name with another serial but an equal id scores 2.
			if (!di.getDeviceName().equals(deviceName))
				return 0;
			if (deviceSerialNumber != null && deviceSerialNumber.length()>0
					&& di.getSerialNumber().equals(deviceSerialNumber))
				return 3;
			if (di.getId() == deviceId)
				return 2;
			return 1;
		}
		@Override
		public int compareTo(Remap r) {
			// Natural order is name, then serial number, then id; used by sortName, loading and
			// saving.
			int i = deviceName.compareTo(r.deviceName);
			if (i != 0)
				return i;
			i = deviceSerialNumber.compareTo(r.deviceSerialNumber);
			if (i != 0)
				return i;
			if (deviceId > r.deviceId)
				return 1;
			if (deviceId < r.deviceId)
				return -1;
			return 0;			
		}
	}
	/**
	 * The table rows in display order; a row index is an index into this list.
	 */
	private List<Remap> remapList = new ArrayList<>();
	
	private List<TableModelListener> listeners = new ArrayList<>();
	
	/**
	 * Set by every edit, add and remove; saveDefault writes only when it is set, and loading
	 * clears it.
	 */
	private boolean changed = false;
	
	public Remapper() {
		loadDefault();
	}
	
	/**
	 * Check if device match an active device, if so, return remapped string
	 * else just return the handle
	 */
	public String remapDevice(DeviceInterface di) {
		Remap r = findDevice(di);
		// With no match, or a disabled one, the device keeps its own handle.
		if (r != null && r.enabled)
			return r.getRemapHandle();
		return di.getHandleName();
	}
	
	/**
	 * Check if device match an active device
	 */
	public boolean isEnabled(DeviceInterface di) {
		Remap r = findDevice(di);
		// A device with no matching rule counts as enabled; only a best match that is disabled
		// gives false.
		if (r != null && !r.isEnabled()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Find the best matching remap entry for the device
	 */
	public Remap findDevice(DeviceInterface di) {
		Remap match = null;
		int points = 0;
		for (Remap r : remapList) {
			int i = r.match(di);
			// Keeps the first rule with the highest score; a later equal score does not replace
			// it, and a score of 0 never matches.
			if (i > points) {
				match = r;
				points = i;
			}
		}
		return match;
	}
	
	/**
	 * Add device definition to list
	 */
	public void addDevice(DeviceInterface di) {
		Remap r1 = new Remap(di);
		// points is the score the new rule gives this device; if an existing rule already gives
		// the same score, nothing is added, so an existing rule scoring 1 does not block a new one
		// scoring 3.
		int points = r1.match(di);
		for (Remap r : remapList)
			if (points == r.match(di)) {
				return;
			}
		remapList.add(r1);
		changeNotification(remapList.size()-2, remapList.size());
		changed = true;
	}
	
	public void removeDevice(int index) {
		// An index out of range throws IndexOutOfBoundsException before anything changes.
		remapList.remove(index);
		changeNotification(index, remapList.size());
		changed = true;
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// The Boolean class makes JTable draw the Enabled column as check boxes.
		return column == 3 ? Boolean.class : String.class;
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0 : return "Device name";
		case 1 : return "Serial number";
		case 2 : return "Serial id";
		case 3 : return "Enabled";
		case 4 : return "Handle";
		}
		return "";
	}

	@Override
	public int getRowCount() {
		return remapList.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		Remap r = remapList.get(row);
		switch (column) {
		case 0 : return r.getDeviceName();
		case 1 : return r.getDeviceSerialNumber();
		// A negative id shows as an empty cell, and setValueAt turns an empty cell back into -1.
		case 2 : return r.getDeviceId() < 0 ? "" : Integer.toString(r.getDeviceId());
		case 3 : return r.enabled;
		case 4 : return r.getRemapHandle();
		}
		return "";
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only the device name is read-only.
		if (column == 0)
			return false;
		return true;
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void setValueAt(Object obj, int row, int column) {
		Remap r = remapList.get(row);
		switch (column) {
		case 0 : 
			// Cannot be changed
			break;
		case 3 : 
			// The casts follow getColumnClass: column 3 gets a Boolean and the others get a
			// String.
			boolean v = (Boolean) obj;
			r.setEnabled(v);
			changed = true;
			break;
		case 1 : 
			r.setDeviceSerialNumber((String) obj);
			changed = true;
			break;
		case 2 : 
			// A blank id becomes -1; text that is not an integer throws NumberFormatException.
			String s = ((String) obj).trim();
			if (s.length() == 0)
				r.setDeviceId(-1);
			else
				r.setDeviceId(Integer.parseInt(s));
			changed = true;
			break;
		case 4 : 
			// The handle goes through Support.cleanString, as it does when read from the file.
			r.setRemapHandle((String) obj);
			changed = true;
			break;
		}
		changeNotification(row, row);
	}
	
	public void changeNotification(int firstRow, int lastRow) {
		// The row arguments are not used; row -1 is Swing's header row, so listeners see a
		// structure change and redraw everything.
		for (TableModelListener ml : listeners)
			ml.tableChanged(new TableModelEvent(this, -1));
	}

	public void sortName() {
		// Sorting reorders rows but does not set changed.
		Collections.sort(remapList);
		changeNotification(0, remapList.size());
	}
	
	public void sortHandle() {
		Collections.sort(remapList, new HandleComparator());
		changeNotification(0, remapList.size());
	}

	public void saveToFile(File file) {
		List<String> list = new ArrayList<>();
		for (Remap r : remapList)
			list.add(r.toString());
		
    	// An IOException from the write is caught here and not passed to the caller; it leaves
    	// the list marked as changed so a later saveDefault writes it again.
    	try {
    		FileUtil.writeFile(file, list);
		} catch (IOException e) {
			e.printStackTrace();
			changed = true;
		}
	}

	/**
	 * Adds to the current list without clearing it; blank lines, lines starting with ';' and lines
	 * without '|' are skipped.
	 */
	public void loadFromFile(File file) {
		try {
			List<String> list = FileUtil.readFileAsList(file);
			for (String line : list) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith(";")) {
					if (line.contains("|")) {
						remapList.add(new Remap(line));
					}					
				}
			}
			Collections.sort(remapList);
			changeNotification(0, remapList.size());
		} catch (IOException e) {
		}
	}
	
	public void saveDefault() {
		// Nothing is written unless an edit, add or remove has happened since the last load or
		// save.
		if (!changed)
			return;
		Collections.sort(remapList);
		changed = false;
		saveToFile(new File(Support.getConfigPath()+"/settingsRemap.txt"));
	}
	
	public void loadDefault()  {
		loadFromFile(new File(Support.getConfigPath()+"/settingsRemap.txt"));
		Collections.sort(remapList);
		// Loading counts as saved, so the loaded rules are not written back until they change.
		changed = false;
	}

}
