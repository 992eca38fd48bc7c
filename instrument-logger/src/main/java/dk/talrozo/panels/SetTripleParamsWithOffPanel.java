/*
 * Shows one "Off" button plus one button per stored triple of values; pressing a triple's button
 * writes the three values to the selected device channel and then switches its output on. The
 * device string and three parameter names choose which "set"/"get" functions are called, and
 * setDevice recomputes units, read-back flags and buttons whenever any of them changes. Settings
 * come from the script parameters or from the popup menu, and makeButtons keeps them sorted so
 * that a button's index matches its position in the list. generateScriptCmd writes all of this
 * back out in the form that setParams reads.
 */
package dk.talrozo.panels;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class SetTripleParamsWithOffPanel extends BasicButtonsPanel implements ActionListener {
	public static String panelName = "SetTripleParamsWithOff";

	protected String device = null;
	/**
	 * At construction device is still null, so this handle comes from getDeviceOnly() returning
	 * null; setDevice replaces it once a device is chosen.
	 */
	DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly());
	protected boolean offWhileChanging = false;
	/**
	 * Sorted by makeButtons, so list index i is also the command index of the matching button.
	 */
	protected List<Setting> settings = new ArrayList<Setting>();
	protected String p1name = null;
	protected String p2name = null;
	protected String p3name = null;
	protected String p1unit = "", p2unit = "", p3unit = "";
	protected boolean canGetP1 = false;
	protected boolean canGetP2 = false;
	protected boolean canGetP3 = false;

	
	@Override
	public String getPanelName() {
		return panelName;
	}

	/**
	 * device has the form "handle:channel"; with no colon, or a colon at index 0, the whole string
	 * is returned.
	 */
	protected String getDeviceOnly() {
		if (device == null) return null;
		int i = device.indexOf(':');
		if (i <= 0) return device;
		return device.substring(0, i);
	}
	
	/**
	 * "X:2" gives 2, a name without a colon gives 1, and null gives 0; a non-numeric suffix makes
	 * parseInt throw NumberFormatException.
	 */
	protected int getChannel() {
		if (device == null) return 0;		
		int i = device.indexOf(':');
		if (i<= 0) return 1;
		return Integer.parseInt(device.substring(i+1));
	}
	
	public SetTripleParamsWithOffPanel() {
		buttons.add(new Button("off", "off"));
		displayLayout(includeName);
	}

	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		// Channel 0 carries the device and channels 1 to 3 the parameter names; "oc" is a flag and
		// "set" is the flat value list.
		ps.addParams(new String[] {"oc", "set"});
		ps.nChannels = 4;
		return ps;
	}
	
	private void makeButtons() {
		// Sorting before numbering keeps settings.get(i) in actionPerformed pointing at the
		// setting shown on button i.
		settings.sort(null);
		buttons.clear();
			buttons.add(new Button("Off", "off"));
			for (int i=0; i<settings.size(); i++) {
				Setting setting = settings.get(i);
				buttons.add(new Button(setting.toString(), Integer.toString(i)));
			}
		forceFontResize();
		displayLayout(includeName);
	}
	
	public void setParams(ParamsSet paramsSet) {
		String d = paramsSet.channels.get(0);
		p1name = paramsSet.channels.get(1);
		p2name = paramsSet.channels.get(2);
		p3name = paramsSet.channels.get(3);
		// This runs before the settings are loaded, so it may build buttons once; makeButtons
		// below rebuilds them with the loaded settings.
		setDevice(d);
		offWhileChanging = paramsSet.isPresent("oc");
		double [] vv = paramsSet.getDoubles("set");
		if (vv != null) {
			// Values are taken three at a time and leftovers are ignored, so 7 values give two
			// settings; they are appended to whatever the list already holds.
			for (int i=0; i<vv.length/3; i++)
				settings.add(new Setting(vv[i*3], vv[i*3 +1], vv[i*3 +2]));
			makeButtons();
		}
		
		super.setParams(paramsSet);
	}

	public void reset() {
	}

	private List<String> getDeviceList() {
		List<String> list = new ArrayList<String>();
		// Only devices with a setOn interface and at least one numeric set* function are offered.
		for (String handle : InterfaceThreads.getDevicesHandlesWithInterface("*", "setOn", true)) 
			if (getNumericFunctions(handle,"set*").size() > 0) list.add(handle);
		return list;
	}
	private List<String> getFunctionList(String handle) {
		List<String> list = new ArrayList<String>();
		// Strips the three-letter "set" prefix, so "setX" becomes "X"; setParam adds "set" or
		// "get" back when calling.
		for (String iff: getNumericFunctions(handle,"set*")) list.add(iff.substring(3));
		return list;
	}
	
	@Override
	protected void popupMenuAdjust() {
		selectMenu("Devices", "D:", device, getDeviceList(), '.', this);
		selectMenu("Param 1", "P1:", p1name, getFunctionList(device), '.', this);
		selectMenu("Param 2", "P2:", p2name, getFunctionList(device), '.', this);
		selectMenu("Param 3", "P3:", p3name, getFunctionList(device), '.', this);
		JMenuItem  mi = null;
		if (device != null) {
			mi = new FontAdjust.FontMenuItem("Add setting");
			mi.setActionCommand("add");
			mi.addActionListener(this);
			popupMenu.add(mi);
		}
		// More than the Off button means at least one setting exists to remove.
		if (buttons.size()>1) {
			List<String> list = new ArrayList<String>();
			for (Setting setting : settings) list.add(setting.toString());
			listMenu("Remove setting", "X:", list, ' ', this);		
		}
		mi = new FontAdjust.FontCheckBoxMenuItem("Off while changing");
		mi.setSelected(offWhileChanging);
		mi.setActionCommand("oc");
		mi.addActionListener(this);
		popupMenu.add(mi);
		addBasicPopupMenu();
	}

	@Override
	public void setSize(Dimension dim) {
		super.setSize(dim);
		displayLayout(includeName);
	}

	private void setDevice(String device) {
		this.device = device;
		nameLabel.setText(device);
		displayLayout(includeName);
		di = InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly());
		// Units are looked up again on every call because the parameter names may have just
		// changed.
		p1unit = getUnit(getDeviceOnly(), p1name, getChannel());
		p2unit = getUnit(getDeviceOnly(), p2name, getChannel());
		p3unit = getUnit(getDeviceOnly(), p3name, getChannel());
		
		// Until all three names are chosen, the read-back flags and buttons are left as they were.
		if (p1name == null || p2name == null || p3name == null) return;
		
		canGetP1 = p1name == null || di == null ? false : di.getIFace("get"+p1name) != null;
		canGetP2 = p2name == null || di == null ? false : di.getIFace("get"+p2name) != null;
		canGetP3 = p3name == null || di == null ? false : di.getIFace("get"+p3name) != null;
		
		makeButtons();
		return;
	}

	/**
	 * compareTo orders by p1, then p2, then p3, and equals follows it; toString uses the panel's
	 * current units, so labels change when the units do.
	 */
	private class Setting implements Comparable<Setting> {
		double p1;
		double p2;
		double p3;
		Setting(double p1, double p2, double p3) { 
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
			}
		public String toString() {
			return StringUtil.formatDoubleEE(p1,false) + p1unit + " " + StringUtil.formatDoubleEE(p2, false)+ p2unit + " " + StringUtil.formatDoubleEE(p3, false) + p3unit;
		}

		public int compareTo(Setting o) {
			if (p1>o.p1) return 1;
			if (p1<o.p1) return -1;
			if (p2>o.p2) return 1;
			if (p2<o.p2) return -1;
			if (p3>o.p3) return 1;
			if (p3<o.p3) return -1;
			return 0;
		}
		public boolean equals(Object o) {
			if (!(o instanceof Setting)) return false;
			if (compareTo((Setting) o) == 0) return true;
			return false;
		}
	}

	private boolean valueEquals(double v1, double v2) {
		// Tolerance is 1% of the larger magnitude plus 0.001: setting 5.0 and reading 4.96 gives
		// max 5.001, allowed 0.05001, difference 0.04, so the values are equal.
		double max = Math.max(Math.abs(v1), Math.abs(v2)) + 0.001;
		if (Math.abs(v1 - v2) <= max / 100.0) return true;
		return false;
	}

	private void setParam(boolean on, Setting setting) {
		if (di == null) return;
		if (on) {
			boolean ok = true;
			// Turns the output off first so that no partial mix of old and new values reaches it.
			if (offWhileChanging) {
				di.executeIFace("setOn", getChannel(), 0.0);
				CommInterface.sleep(100);
			}
			try {
				// All three values are sent before any read-back; a parameter without a get
				// function is accepted without checking.
				di.executeIFace("set" + p1name, getChannel(), setting.p1);
				di.executeIFace("set" + p2name, getChannel(), setting.p2);
				di.executeIFace("set" + p3name, getChannel(), setting.p3);
				if (canGetP1) {
					double c = di.executeIFace("get" + p1name, getChannel(), null).asDouble();
					if (!valueEquals(c, setting.p1)) ok = false;
				}
				if (canGetP2) {
					double c = di.executeIFace("get" + p2name, getChannel(), null).asDouble();
					if (!valueEquals(c, setting.p2)) ok = false;
				}
				if (canGetP3) {
					double c = di.executeIFace("get" + p3name, getChannel(), null).asDouble();
					if (!valueEquals(c, setting.p3)) ok = false;
				}
			} catch (Exception e) {
				// Any exception while setting or reading counts as a failed setting, so the output
				// is left off.
				ok = false;
			}
			if (ok)
				di.executeIFace("setOn", getChannel(), 1.0);
			else {
				// On a mismatch or an error the output is forced off and the user is told which
				// setting failed.
				di.executeIFace("setOn", getChannel(), 0.0);
				JOptionPane.showMessageDialog(this, "Cannot set " + setting.toString(), "Setting failed", JOptionPane.ERROR_MESSAGE);
			}
		} else
			di.executeIFace("setOn", getChannel(), 0.0);
		di.syncPopup();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("D:")) {
			setDevice(e.getActionCommand().substring(2));
		} else if (e.getActionCommand().startsWith("P1:")) {
			p1name = e.getActionCommand().substring(3);
			setDevice(device);
		} else if (e.getActionCommand().startsWith("P2:")) {
			p2name = e.getActionCommand().substring(3);
			setDevice(device);
		} else if (e.getActionCommand().startsWith("P3:")) {
			p3name = e.getActionCommand().substring(3);
			setDevice(device);
		} else if (e.getActionCommand().equals("add")) {
			PopupAskTripleValue pav = new PopupAskTripleValue(this, "Add setting", p1name + ":", p2name + ":", p3name + ":");
			// A NaN in any field means the dialog gave no usable value, so nothing is added.
			if (Double.isNaN(pav.getValue1()) || Double.isNaN(pav.getValue2()) || Double.isNaN(pav.getValue3())) return;
			settings.add(new Setting(pav.getValue1(), pav.getValue2(), pav.getValue3()));
			makeButtons();
		} else if (e.getActionCommand().startsWith("X:")) {
			String remove = e.getActionCommand().substring(2);
			// Matches on the current label text, so only the first setting with identical text is
			// removed.
			for (Setting setting : settings)
				if (remove.equals(setting.toString())) {
					settings.remove(setting);
					break;
				}
			makeButtons();
			return;
		} else if (e.getActionCommand().equals("F:off")) {
			setParam(false, null);
		} else if (e.getActionCommand().equals("oc")) {
			offWhileChanging = !offWhileChanging;
		} else if (e.getActionCommand().startsWith("F:")) {
			// The number is the index assigned in makeButtons into the sorted list.
			int i = Integer.parseInt(e.getActionCommand().substring(2));
			setParam(true, settings.get(i));
		}
	}

	@Override
	public boolean needData() {
		return false;
	}

	@Override
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(device);
		sb.append(" ");
		sb.append(p1name);
		sb.append(" ");
		sb.append(p2name);
		sb.append(" ");
		sb.append(p3name);
		sb.append(" ");
		sb.append(generateParams());
		
		// Settings are written as one token, for example "set:5.0:1.0:0.5:12.0:2.0:1.0", which
		// setParams splits back into triples.
		if (settings.size() > 0) {
			sb.append("set");
			for (Setting settings: this.settings) {
				sb.append(":");
				sb.append(settings.p1);
				sb.append(":");
				sb.append(settings.p2);
				sb.append(":");
				sb.append(settings.p3);
			}
			sb.append(" ");
		}
		if (offWhileChanging)
			sb.append("oc ");
		sb.append(generateParamsColor());
		return sb.toString();
	}

}
