/*
 * Shows the first two values of one device, chosen by its handle, in a dual readout. The handle is
 * the panel's only channel; setParams and the popup menu set it and look up the loaded device
 * interface. update builds channel names as handle plus value name, reads both, and passes
 * formatted text to the base panel. generateScriptCmd writes the handle and layout back as a
 * command.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

/**
 * Display the first two values from a device.
 * The device is picked from a drop-down menu. 
 */

public class DualDeviceReadoutPanel extends BasicDualReadoutPanel implements ActionListener {
	public static String panelName = "DualDeviceReadout";

	/**
	 * device is the handle and di is its loaded interface; di is null when no interface is loaded,
	 * which makes update show placeholders.
	 */
	protected String device = null;
	protected DeviceInterface di = null;
	
	public DualDeviceReadoutPanel() {
		displayLayout(true);
	}
	
	@Override
	public String getPanelName() {
		return panelName; 
	}

	/**
	 * Define the type of parameter values that will be requested.
	 * @return a ParamSet with the channel count.
	 */
	@Override
	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		// There is only one channel: the device handle.
		ps.nChannels = 1;
		return ps;
	}

	/**
	 * Set the parameters; the single channel is the device handle.
	 * @param paramSet a ParamSet configuration with parameters.
	 */
	@Override
	public void setParams(ParamsSet paramSet) {
		// device is set before super.setParams, and setDevice runs afterwards to label both sides
		// from the handle.
		device = paramSet.channels.get(0);
		di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
		super.setParams(paramSet);
		setDevice();
	}

	/**
	 *  Read and display the first two values of the device.
	 */
	@Override
	public void update() {
		// "888888" marks that no device is loaded; "---" marks a missing value name or a reading
		// that is not a number.
		String value1 = "888888";
		String value2 = "888888";

		if(di != null) {		
			value1 = "---";
			value2 = "---";
			double v;
			String c1 = di.getValueName(0);
			String c2 = di.getValueName(1);
			// An empty value name leaves that side at "---", so a device with a single value shows
			// "---" on the second side.
			if(!c1.isEmpty()) {
				c1 = device + "." + c1;
				v = readValue(c1);
				ValueFormat fmt1 = InterfaceThreads.findValueFormat(c1);
				if(!Double.isNaN(v))
					value1 = fmt1.format.formatDisplay(v) + fmt1.unit;
			}
			if(!c2.isEmpty()) {
				c2 = device + "." + c2;
				v = readValue(c2);
				ValueFormat fmt2 = InterfaceThreads.findValueFormat(c2);
				if(!Double.isNaN(v))
					value2 = fmt2.format.formatDisplay(v) + fmt2.unit;
			}
			super.setNames(c1, c2);
		}
		update(value1, value2);
	}

	/**
	 * Nothing to clear.
	 */
	@Override
	public void reset() {
		// Do nothing
	}

	/**
	 * Append the device selection to the popup menu.
	 */
	@Override
	protected void popupMenuAdjust() {
		List<String> list = InterfaceThreads.listDeviceHandles();
		selectMenu("Select device", "D:", device, list, '.', this);
		addBasicPopupMenu();
	}

	public void setDevice() {
		di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
		// With no loaded interface, the labels keep their previous names.
		if(di==null) return;

		super.setNames(device, device);

		valueLabel2.setToolTipText(device);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().startsWith("D:")) {
			// The "D:" prefix is two characters long, so the handle starts at index 2.
			device = event.getActionCommand().substring(2);
			valueLabel1.setToolTipText(device);
			setDevice();
		} 
	}

	@Override
	public boolean needData() {
		return true;
	}


	/**
	 * Generate a command that can be used to create this exact panel, including channel and parameters.
	 */
	@Override
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" "); sb.append(device);
		sb.append(" "); sb.append(generateParams());
		// "hz " records the horizontal layout so the command recreates the same orientation.
		if(horizontal)
			sb.append("hz ");
		
		sb.append(generateParamsColor());

		return sb.toString();
	}

}
