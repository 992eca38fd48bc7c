/*
 * Displays the first value of one selected device as a large readout, formatted with the unit and
 * format found for that value's channel name. The device is chosen from the script parameters or
 * the popup menu, and the value is re-read on every update.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

public class SimpleDeviceReadoutPanel extends BasicLargeNSmallPanel implements ActionListener{
	public static String panelName = "SimpleDeviceReadout";

	protected String device = null;
	protected DeviceInterface di = null;
	
	@Override
	public String getPanelName() {
		return panelName;
	}


	public SimpleDeviceReadoutPanel() {
		super(0);
		displayLayout(includeName);
	}


	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		ps.nChannels = 1;
		return ps;
	}
	
	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		device = paramsSet.channels.get(0);
		di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
	}

	@Override
	public void update() {
		if (di == null || device ==  null) {
			super.update();
			return;
		}
		// The channel name is built as device + "." + the device's first value name, and the
		// format is looked up again each time because the device can change.
		String c1 = device+"."+di.getValueName(0);
		ValueFormat fmt = InterfaceThreads.findValueFormat(c1);
		largeLabel.setToolTipText(device);
		double v = readValue(c1);
		if (!Double.isNaN(v))
			update(c1, fmt.format.formatDisplay(v)+fmt.unit);
		else
			update("---");
		
	}


	@Override
	public void reset() {

	}


	@Override
	protected void popupMenuAdjust() {
		List<String> list = InterfaceThreads.listDeviceHandles();
		selectMenu("Select device", "D:", device, list, '.', this);
		super.popupMenuAdjust();
		addBasicPopupMenu();
	}


	public void actionPerformed(ActionEvent arg0) {
		// Only the "D:" device menu uses this listener; substring(2) drops that prefix.
		if (arg0.getActionCommand().startsWith("D")) {
			device = arg0.getActionCommand().substring(2);
			di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
			largeLabel.setToolTipText(device);
			reset();
		}
	}


	@Override
	public boolean needData() {
		return true;
	}


	@Override
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(device);
		sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return sb.toString();
	}

}
