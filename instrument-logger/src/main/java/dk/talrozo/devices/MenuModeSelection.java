/*
 * Builds a popup menu of a device's modes and applies the mode the user picks. showMenu takes the
 * key list from the DeviceInterface and looks each key up in the shared definition to decide
 * between a separator, a check item and a plain item. It registers this object as the listener of
 * every item, and actionPerformed then gets the picked key back as the action command. Both paths
 * do nothing while logging runs.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MenuModeSelection implements ActionListener {
	private ManageDeviceDefinitions.DeviceDefinition def = null;

	private DeviceInterface di;
	
	public MenuModeSelection(DeviceInterface di, ManageDeviceDefinitions.DeviceDefinition def) {
		this.di = di;
		this.def = def;
	}
	
	public void showMenu(JComponent pos) {
		// Without a device or its connection port there is nothing to switch, so no menu is shown.
		if (di == null || di.dt == null || di.dt.cPort == null)
			// Nothing to do
			return;
		if (InterfaceThreads.isLogging())
			return; // Do not change settings while logging
		
		JPopupMenu popupMenu = new JPopupMenu();
		// n counts the mode entries and sets how far above pos the menu opens, 15 pixels per
		// entry; for example, 4 entries open it at y = -60.
		int n = 0;
        for (String key : di.getModesPopupList()) {
			ManageDeviceDefinitions.FunctionMode fm = def.getFunctionMode(key);
			// An empty key in the list stands for a separator line.
			if (key.length() == 0) {
				popupMenu.addSeparator();
			} else if (fm instanceof ManageDeviceDefinitions.FunctionModeCheck) {
				ManageDeviceDefinitions.FunctionModeCheck fmc = (ManageDeviceDefinitions.FunctionModeCheck) fm;
				JMenuItem mi = new FontAdjust.FontCheckBoxMenuItem(key.replace("_", " "));
				mi.setActionCommand(key);
				mi.addActionListener(this);
				mi.setSelected(fmc.defaultOn);
				popupMenu.add(mi);
				n++;
			} else {
				// Underscores are shown as spaces, but the raw key stays the action command so
				// actionPerformed can look the mode up again.
				JMenuItem mi = new FontAdjust.FontMenuItem(key.replace("_", " "));
				mi.setActionCommand(key);
				mi.addActionListener(this);
				popupMenu.add(mi);
				n++;
			}
		}
		popupMenu.show(pos, 30, -n*15);
}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (InterfaceThreads.isLogging())
			return; // Do not change settings while logging
		// The action command is the mode key set in showMenu.
		String cmd = e.getActionCommand();
		if (cmd == null || cmd.isEmpty())
			return;
		ManageDeviceDefinitions.FunctionMode fm = def.getFunctionMode(cmd);
		if (fm instanceof ManageDeviceDefinitions.FunctionModeCheck) {
			ManageDeviceDefinitions.FunctionModeCheck fmc = (ManageDeviceDefinitions.FunctionModeCheck) fm;
			if (fmc != null && !fmc.modesRequired.isEmpty()) {
				// Requirements are split on spaces, commas and semicolons, and a leading '!' means
				// the mode must be inactive; for "A,!B" the method returns as soon as A is off or
				// B is on.
				for (String m : fmc.modesRequired.trim().split("[ ,;]+")) {
					boolean state = false;
					if (m.startsWith("!")) {
						state = true;
						m = m.substring(1);
					}
					if (di.modeActive(m.trim()) == state) {
						return;
					}
				}
			}
			di.setupMode(cmd, !di.modeActive(cmd));
		} else {
			// Plain modes are switched on directly, and the use is recorded under the device
			// handle with "*ModeM" appended.
			di.setupMode(cmd, true);
			Support.addUsedFunction(di.getHandleName() + "*ModeM");
		}
	}	
}
