/*
 * Shows the power efficiency between an input and an output measurement point, each given by a
 * main device and an optional auxiliary device. setParams or a popup menu choice fills the Channel
 * fields, and Channel.setup resolves them into global variable names and sets valid. On each
 * update both channels read their volt, amps and watt values from those variables. The panel then
 * shows efficiency as the large value, with voltage drop, power loss, input power and output power
 * as the small values. generateScriptCmd writes the four device fields back in the same order that
 * setParams reads them.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.vars.Var;

import java.awt.event.ActionEvent;
import java.util.List;

public class EfficiencyReadoutPanel extends BasicLargeNSmallPanel  {
	public static String panelName = "EfficiencyReadout";
	
	private Channel in = new Channel(); 
	private Channel out = new Channel();
	
	private String title = "";
	
	private ValueFormat fmt    = new ValueFormat("??","",ValueFormat.formatSI6);
	private ValueFormat fmtPct = new ValueFormat("??","",ValueFormat.formatD3);
	
	/**
	 * One measurement point: the chosen device handles, the variable names that setup resolves
	 * from them, and the last values read by update. valid is true only after setup has resolved
	 * the names without failure.
	 */
	private class Channel {
		boolean valid = false;
		String device = "";
		String auxDevice = "";
		String voltage = "";
		String current = "";
		String power   = "";
		
		double volt = 0;	// Internal cached values corresponding to voltage,current and power.
		double amps = 0;
		double watt = 0;
		
		private String getTitle() {
			if (auxDevice == null || auxDevice.isEmpty() || auxDevice.equals(device)) {
				return device; // Display like  PSxx:x
			}
			return device + "/" + auxDevice; // display like PSxx:x/DMM1
		}
		
		/**
		 * Leaves valid false when a device handle is not loaded or any interface call throws.
		 * Until a working configuration is chosen, the panel then shows an empty display.
		 */
		private void setup() {
			valid = false;
			voltage = "";
			current = "";
			power   = "";
			// "-" is the placeholder that generateScriptCmd writes for an empty auxiliary device,
			// so it is turned back into empty here.
			if (auxDevice.equals("-")) {
				auxDevice = "";
			}
			try{
				DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
				if (di == null) {
					return;
				}
				int deviceChannel = 1;
				// A suffix after ':' selects the device channel, so "PS1:2" gives channel 2.
				// Without a colon past position 1, channel 1 is used.
				int i = device.indexOf(':');
				if (i > 1) {
					deviceChannel = Integer.parseInt(device.substring(i+1));
				}
				// With an auxiliary device, current comes from the main device and voltage from
				// the auxiliary one. A generic value is accepted only when its unit is "A" or "V";
				// otherwise the name is set to empty. Power stays empty so that update derives it.
				if (auxDevice != null && !auxDevice.isEmpty()) {
					DeviceInterface auxdi = InterfaceThreads.getLoadedDeviceInterfaceHandle(auxDevice);
					if (auxdi == null) {
						return;
					}
					int auxDeviceChannel = 1;
					int auxIndex = auxDevice.indexOf(':');
					if (auxIndex > 1) {
						auxDeviceChannel = Integer.parseInt(auxDevice.substring(auxIndex+1));
					}
					if (di.getIFaces().containsKey("readCurrent")) {
						current = di.executeIFace("nameCurrent", deviceChannel, "").asString();
					}
					else {
						current = di.executeIFace("nameValue", deviceChannel, "").asString();
						if (!di.executeIFace("unitValue", deviceChannel, "").asString().equals("A")) {
							current = "";
						}
					}
					if (auxdi.getIFaces().containsKey("readVoltage")) {
						voltage = auxdi.executeIFace("nameVoltage", auxDeviceChannel, "").asString();
					}
					else {
						voltage = auxdi.executeIFace("nameValue", auxDeviceChannel, "").asString();
						if (!auxdi.executeIFace("unitValue", auxDeviceChannel, "").asString().equals("V")) {
							voltage = "";
						}
					}
				}
				else {
					// Without an auxiliary device, the main device supplies both voltage and
					// current. Power is read directly only when the device offers readPower;
					// otherwise null marks it as derived.
					voltage = di.executeIFace("nameVoltage", deviceChannel, "").asString();
					current = di.executeIFace("nameCurrent", deviceChannel, "").asString();
					if (di.getIFaces().containsKey("readPower")) {
						power = di.executeIFace("namePower", deviceChannel, "").asString();
					}
					else {
						power = null;
					}
				}
			}
			catch(Exception e) {
				// invalid configuration
				return;
			}
			valid = true;
		}
		/**
		 * Looks up the three variables by name. Any failed lookup sets all three cached values to
		 * NaN for this update.
		 */
		private void update() {
			try {
				volt  = Var.gl.find(voltage).asDouble();
				amps  = Var.gl.find(current).asDouble();
				// Without a power variable, power is volt*amps, so 12 V and 0.5 A give 6 W.
				watt  = power!=null && !power.isEmpty()?  Var.gl.find(power).asDouble() : volt*amps; 
			}
			catch (Exception e) {
				volt = Double.NaN;
				amps = Double.NaN;
				watt = Double.NaN;
			}
		}
	}
	
	public EfficiencyReadoutPanel() {
		super(2);
		small1LeftLabel.setToolTipText("Voltage drop");
		small1RightLabel.setToolTipText("Power loss");
		small2LeftLabel.setToolTipText("Power in");
		small2RightLabel.setToolTipText("Power out");
		displayLayout(includeName);
	}
	
	public String getPanelName() {
		return panelName;
	}
	
	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		// Four channel slots, in the order setParams reads them: input device, input auxiliary,
		// output device, output auxiliary.
		ps.nChannels = 4;
		return ps;
	}
	
	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		in.device    = paramsSet.channels.get(0);
		in.auxDevice = paramsSet.channels.get(1);
		out.device    = paramsSet.channels.get(2);
		out.auxDevice = paramsSet.channels.get(3);
		
		in.setup();	
		out.setup();
		setupValueNames();
	}
	
	public void update() {
		if (!isVisible()) {
			return;
		}
		// Both channels must be valid; otherwise only the title is shown.
		if (!(in.valid && out.valid)) {
			super.update(title); // Empty display.
			return;
		}
		in.update();
		out.update();
		
		// This equals out/in: 10 W in and 8 W out give 1 - 2/10 = 0.8, shown as 80%. When both
		// powers are at or below 1e-12, efficiency is forced to 0 instead of the NaN that 0/0
		// gives.
		double eff = 1d - (in.watt-out.watt)/in.watt;  
		if (in.watt <= 1e-12 && out.watt <= 1e-12) {
			eff = 0;
		}
		update(
				title,
				fmtPct.format.formatDisplay(eff*100d) + "%",
				"Drop:" + fmt.format.formatDisplay(in.volt - out.volt) + "V",
				"Loss:" + fmt.format.formatDisplay(in.watt - out.watt) + "W",
				"In:"   + fmt.format.formatDisplay(in.watt)            + "W",
				"Out:"  + fmt.format.formatDisplay(out.watt)           + "W"
				);
	}
	
	private void setupValueNames() {
		title = in.getTitle() + " -> " + out.getTitle(); 
		nameLabel.setText(title);
		largeLabel.setToolTipText(title);
	}

	public void reset() {

	}
	
	public boolean needData() {
		return true;
	}
	
	protected void popupMenuAdjust() {
		// Main choices are the devices that read current plus generic-value devices reporting unit
		// "A". Auxiliary choices are the voltage readers plus those reporting "V", with an empty
		// first entry meaning no auxiliary device.
		List<String>devices = InterfaceThreads.getDevicesHandlesWithInterface("*", "readValue", true); // Get all DMM's
	    List<String>mainDevices = InterfaceThreads.getDevicesHandlesWithInterface("*", "readCurrent", true); // Get all PS's
	    List<String>auxDevices = InterfaceThreads.getDevicesHandlesWithInterface("*", "readVoltage", true); 
	    auxDevices.add(0, "");
	    for (String n : devices) {
	    	DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(n);
	    	if (di == null) {
	    		continue;
	    	}
	    	int channel = 1;
	    	int i = n.indexOf(':');
	    	if (i>1) {
	    		channel = Integer.parseInt(n.substring(i+1));
	    	}
	    	String u = di.executeIFace("unitValue",channel,"").asString();
	    	if (u.equals("V")) {
	    		auxDevices.add(n);
	    	}
	    	else if (u.equals("A")) {
	    		mainDevices.add(n);
	    	}	    		
	    }
	    
	    
	    mainDevices.sort(null);
	    auxDevices.sort(null);
	    
	    // actionPerformed uses the prefix to pick the target field and strips it by length: 4
	    // characters for "in1:" and "in2:", 5 for "out1:" and "out2:".
	    selectMenu("In (All or Current)", "in1:", in.device   , mainDevices, '.',this);
	    selectMenu("Optional in (Voltage)", "in2:", in.auxDevice   , auxDevices , '.',this); // The same array, different prefix.
	    selectMenu("Out (All or Current)", "out1:", out.device   , mainDevices, '.', this);
	    selectMenu("Optional out (Voltage)", "out2:", out.auxDevice   , auxDevices , '.', this);
		super.popupMenuAdjust();
		addBasicPopupMenu();
	}

	public void actionPerformed(ActionEvent arg0) {
		// Each choice reruns setup for the affected channel and rebuilds the title from both
		// channels.
		if (arg0.getActionCommand().startsWith("in1:")) {
			in.device = arg0.getActionCommand().substring(4);
			in.setup();
			setupValueNames();
		}
		else if (arg0.getActionCommand().startsWith("in2:")) {
			in.auxDevice = arg0.getActionCommand().substring(4);
			in.setup();
			setupValueNames();
		}
		else if (arg0.getActionCommand().startsWith("out1:")) {
			out.device = arg0.getActionCommand().substring(5);
			out.setup();
			setupValueNames();
		}
		else if (arg0.getActionCommand().startsWith("out2:")) {
			out.auxDevice = arg0.getActionCommand().substring(5);
			out.setup();
			setupValueNames();
		}	
	}
	
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		// Empty fields are written as "?" or "-", so the command always holds four positional
		// device tokens.
		sb.append(in.device != null && !in.device.isEmpty()?in.device:"?");
		sb.append(" ");
		sb.append(in.auxDevice != null && !in.auxDevice.isEmpty()?in.auxDevice:"-");
		sb.append(" ");
		sb.append(out.device != null && !out.device.isEmpty()?out.device:"?");
		sb.append(" ");
		sb.append(out.auxDevice != null && !out.auxDevice.isEmpty()?out.auxDevice:"-");
		sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return sb.toString();
	}
}
