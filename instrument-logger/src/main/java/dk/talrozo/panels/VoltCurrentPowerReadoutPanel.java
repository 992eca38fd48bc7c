/*
 * Shows a device's voltage and current in the two large labels and its power in the medium label,
 * reading them from global variables whose names the device interface supplies. setupDevice
 * resolves the device handle and asks the interface for the variable names and value formats.
 * Until it has run, device is null and update falls back to the base panel. The popup menu lists
 * devices under "D:"-prefixed commands, which actionPerformed routes back into setupDevice.
 * generateScriptCmd writes the current selection out as a script line.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.vars.Var;

import java.awt.event.ActionEvent;

public class VoltCurrentPowerReadoutPanel extends BasicDualLargeSingleMediumPanel {
	public static String panelName ="VoltCurrentPowerReadout";
	
	protected String device = null;
	protected int channelNo = 0;
	DeviceInterface di = null;

	private double current = 0.0;
	private double voltage = 0.0;
	private double power = 0.0;
	/**
	 * True when the device interface offers readPower; otherwise power is computed from voltage
	 * and current.
	 */
	private boolean hasPower = false;
	private String voltageName = null;
	private String currentName = null;
	private String powerName = null;

	/**
	 * Placeholder formats, used until setupDevice replaces them with the device's own formats.
	 */
	private ValueFormat fmtV = new ValueFormat("??", "V", ValueFormat.formatD2);
	private ValueFormat fmtC = new ValueFormat("??", "A", ValueFormat.formatD2);
	private ValueFormat fmtP = new ValueFormat("??", "W", ValueFormat.formatD2);
	
	public VoltCurrentPowerReadoutPanel() {
		super(1);
		largeLeftLabel.setToolTipText("Voltage");
		largeRightLabel.setToolTipText("Current");
		mediumLabel.setToolTipText("Power");
		displayLayout(includeName);
	}

	@Override
	public String getPanelName() {
		return panelName;
	}

	@Override
	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		ps.nChannels = 1;
		return ps;
	}
	
	@Override
	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		setupDevice(paramsSet.channels.get(0));
	}
	
	@Override
	public void update() {
		if (!isVisible()) // If not visible - no update
			return;
		if (device == null) {
			super.update();
			return;
		}
		// Any exception while reading the variables sets all three readings to zero instead of
		// propagating out of update.
		try {
			voltage = Var.gl.get(voltageName).asDouble();
			current = Var.gl.get(currentName).asDouble();
			// Without a power variable, power is derived: 12 V at 0.5 A shows 6 W.
			if (hasPower)
				power  = Var.gl.get(powerName).asDouble();
			else
				power  = voltage * current;
		}
		catch(Exception e) {
			voltage = 0;
			current = 0;
			power = 0;
		}
		
		String strC = fmtC.format.formatDisplay(current)+fmtC.unit;
		String strV = fmtV.format.formatDisplay(voltage)+fmtV.unit;
		String strP = fmtP.format.formatDisplay(power)+fmtP.unit;
		update(getDeviceName(), strV, strC, strP);
	}
	
	@Override
	protected boolean supportReset() {
		return false;
	}

	/**
	 * Drops everything up to and including the first '.', so "a.b.c" becomes "b.c"; a name without
	 * a dot is returned unchanged.
	 */
	private String stripHandle(String name) {
    	int i = name.indexOf('.');
    	if (i < 0)
    		return name;
    	return name.substring(i+1);
	}
	protected String getDeviceName() {
		if (device == null)
			return null;
		// The channel suffix is added only when channelNo exceeds 1; channel 0 or 1 shows the bare
		// device name.
		if (channelNo > 1)
			return device+":"+channelNo;
		return device;
	}
	protected void setupDevice(String name) {
		device = stripHandle(name);
		// If no loaded interface matches, device is still replaced, but the variable names and
		// formats keep their previous values.
		di = InterfaceThreads.getLoadedDeviceInterfaceHandle(name);
		if (di == null)
			return;
		String p;
		int deviceChannel = 1;
		// A ':' after position 1 marks an explicit channel, so a suffix ":2" selects device
		// channel 2; otherwise channel 1 is used. A non-numeric suffix makes parseInt throw
		// NumberFormatException.
		int i = name.indexOf(':');
		if (i > 1) {
			p = name.substring(i+1);
			deviceChannel = Integer.parseInt(p);
		}
		hasPower = di.getIFaces().containsKey("readPower");
		voltageName = di.executeIFace("nameVoltage", deviceChannel, "").asString();
		currentName = di.executeIFace("nameCurrent", deviceChannel, "").asString();
		// Formats are looked up by the variable name with its handle prefix stripped.
		fmtV = di.getValueFormat(stripHandle(voltageName));
		fmtC = di.getValueFormat(stripHandle(currentName));
		if (hasPower) {
			powerName = di.executeIFace("namePower", deviceChannel, "").asString();
			fmtP = di.getValueFormat(stripHandle(powerName));
		}
        nameLabel.setText(getDeviceName());
        reset();
    }

	@Override
	protected void popupMenuAdjust() {
		// Only devices offering both readVoltage and readCurrent are listed, and each entry
		// carries the "D:" prefix that actionPerformed strips before calling setupDevice.
		selectMenu("Select device", "D:", getDeviceName(), InterfaceThreads.getDevicesHandlesWithInterface("*", "readVoltage readCurrent", true),'.', this);
        super.popupMenuAdjust();
        addBasicPopupMenu();
	}

    @Override
    public void actionPerformed(ActionEvent arg0) {
    	if(arg0.getActionCommand().startsWith("D:")) {
    		setupDevice(arg0.getActionCommand().substring(2));
    	}
    }

	@Override
	public boolean needData() {
		return true;
	}

    @Override
	public void reset() {
	}
    
	@Override
	public String generateScriptCmd() {
		// Builds "VoltCurrentPowerReadout", a space, the device name with any channel suffix, a
		// space, then the params and colour text.
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(getDeviceName());
		sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return sb.toString();
	}

}
