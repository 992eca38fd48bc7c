/*
 * Drives a readout panel for one device. The chosen device is the only entry in loadDevices. It is
 * set either from saved parameters through setParams or from the popup's "D:" menu entries through
 * actionPerformed. generateScriptCmd writes its handle back out with the panel parameters.
 */
package dk.talrozo.panels;

import dk.talrozo.main.InterfaceThreads;

import java.awt.event.ActionEvent;

public class PSLoadReadoutPanel extends BasicPSLoadReadoutPanel {
	public static String panelName = "PSLoadReadout";
	
	public PSLoadReadoutPanel() {
		small1LeftLabel.setToolTipText("Voltage");
		small1RightLabel.setToolTipText("Power");
		small2LeftLabel.setToolTipText("Capacity");
		small2RightLabel.setToolTipText("Energy");
		displayLayout(includeName);
	}

	public String getPanelName() { return panelName; }

	
	@Override
	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		// Forced to one so a saved parameter set carries exactly the channel that setParams reads
		// back as index 0.
		ps.nChannels = 1;
		return ps;
	}

	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		setDevice(paramsSet.channels.get(0));
	}



	protected void popupMenuAdjust() {
		// Each menu command is "D:" plus a device handle; actionPerformed matches on that same
		// prefix.
		selectMenu("Select device", "D:", getNameString(), InterfaceThreads.getDevicesHandlesWithInterface("!(?i)(ps|load)(:[0-9]+)?", "readVoltage readCurrent",true),'.',this);
		super.popupMenuAdjust();
		addBasicPopupMenu();
	}


	private void setDevice(String name) {
		loadDevices.clear();
		loadDevices.add(new LoadDevice(name));
		nameLabel.setText(getNameString());
		largeLabel.setToolTipText(getNameString());
	}



	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getActionCommand().startsWith("D:")) {
			// Strips the two-character "D:" prefix and swaps the device first, so setDeviceType
			// and reset act on the new one.
			setDevice(arg0.getActionCommand().substring(2));
			setDeviceType();
			reset();
		}
	}


	public String generateScriptCmd() {
		StringBuilder sb=new StringBuilder();
		sb.append(panelName); sb.append(" ");
		// A missing handle is written as the placeholder "?".
		sb.append(loadDevices.get(0).getHandle()==null ? "?" : loadDevices.get(0).getHandle()); sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());

		return sb.toString();
	}

}
