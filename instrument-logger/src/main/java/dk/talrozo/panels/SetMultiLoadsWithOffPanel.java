/*
 * Drives one or more electronic loads from a row of current buttons plus an Off button. A
 * requested current is spread evenly over as many loads as the minimum-current rule allows. Script
 * parameters arrive through setParams, which fills the device list, the option flags and one
 * button per value, and generateScriptCmd writes the same state back. Popup menu items and buttons
 * both go through actionPerformed, whose command prefix picks the action. Current buttons end in
 * setParam, which reaches each device through InterfaceThreads handles, with the devices list and
 * the button list as the state every path reads.
 */
package dk.talrozo.panels;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** 
 * SetMultiLoadsWithOffPanel can set one or more loads with an Off button
 * 
 * "set" : optional parameter. The current values for the buttons
 * "min" : minimum current per load, more loads are used when the current is above twice this value per load
 * "oc"  : off while changing
 * "remote" : optional use remote sense if implemented 
 * channels : Device/s (Load) to set
 * 
 * Supports syncPopup
 */
public class SetMultiLoadsWithOffPanel extends BasicButtonsPanel implements ActionListener {

	public static String panelName="SetMultiLoadsWithOff";

	/**
	 * Entries are device names, optionally followed by ":channel"; getDeviceOnly and getChannel
	 * split them by index.
	 */
	protected Support.StringListIC devices=new Support.StringListIC();
	/**
	 * Per-load current threshold used by setParam to decide how many loads share a setting;
	 * setParams and the min menu keep it within 0.001 to 1e6.
	 */
	protected double minCurrent=1.0;
	protected boolean remoteSense=false;
	protected boolean offWhileChanging=false;
	
	/**
	 * Every panel starts with the Off button, so buttons.size() is at least 1 and only buttons
	 * beyond it are removable current settings.
	 */
	public SetMultiLoadsWithOffPanel() {
		super();
		buttons.add(new Button("off","off"));
		displayLayout(includeName);
	}
	
	/**
	 * Returns the part before the first colon, e.g. "load:2" gives "load"; a name without a colon,
	 * or with the colon first, is returned whole, and an index past the list gives null.
	 */
	protected String getDeviceOnly(int no) { // device name without channel
		if (no>=devices.size()) return null;
		String dev=devices.get(no);
		int i=dev.indexOf(':');
		if (i<=0) return dev;
		return dev.substring(0,i);
		
	}
	
	/**
	 * Parses the number after the colon, so "load:2" gives 2; a name without a channel means
	 * channel 1, and an index past the list gives 0.
	 */
	protected int getChannel(int no) {
		if (no>=devices.size()) return 0; 
    	String dev=devices.get(no);
		int i=dev.indexOf(':');
		if (i<=0) return 1; 
		return Integer.parseInt(dev.substring(i+1));
	}	

	
	@Override
	public ParamsSet getParamsSet() {
		ParamsSet ps=super.getParamsSet();
		ps.addParams(new String[] {"oc","set","min","remote"});
		ps.nChannels=1;
		return ps;
	}

	
	/**
	 * Sorting after each add keeps the buttons in their natural order whatever order the values
	 * arrive in from the script or the Add menu.
	 */
	private void addButton(double current) {
		buttons.add(new Button(current,"A"));
		buttons.sort(null);
	}

	@Override
	public String getPanelName() {
		return panelName;
	}
	
	

	@Override
	public void setParams(ParamsSet paramsSet) {
		// The channel field holds all devices separated by spaces; each one goes through setDevice
		// so the name label is updated too.
		for (String d : paramsSet.channels.get(0).split("[ ]+")) setDevice(d);
		Double v=paramsSet.getValue("min");
		// A min outside 0.001 to 1e6 is ignored and the previous value, 1.0 by default, stays.
		if (v!=null) if (v>=0.001 && v<=1e6) minCurrent=v;
		offWhileChanging=paramsSet.isPresent("oc");
		remoteSense=paramsSet.isPresent("remote");		
		double[] values=paramsSet.getDoubles("set");
		// Each set value becomes its own current button; font and layout are then redone for the
		// new button count.
		if (values!=null) {
			for (int i=0;i<values.length;i++) addButton(values[i]);
			forceFontResize();
			displayLayout(includeName);
		}
		super.setParams(paramsSet);
		
	}

	@Override
	public void reset() {
	}


	@Override
	protected void popupMenuAdjust() {
		JMenuItem mi=null;
		// Offers only Load devices that implement both setOn and setCurrent; choosing one sends a
		// "D:" command.
		multiSelectMenu("Devices","D:",devices, InterfaceThreads.getDevicesHandlesWithInterface("!(Load)","setOn setCurrent",true),'.',this);
		mi=new FontAdjust.FontMenuItem("Min. current");
		mi.setToolTipText("Addition loads will not be used before current is double minium value");
		mi.setActionCommand("min");
		mi.addActionListener(this);
		popupMenu.add(mi);		
		if (devices.size()>0) {
			mi=new FontAdjust.FontMenuItem("Add setting");
			mi.setActionCommand("add");
			mi.addActionListener(this);		
			popupMenu.add(mi);
		}
		// More than one button means at least one current setting besides Off; the Off title is
		// left out of the list so it cannot be removed.
		if (buttons.size()>1) {
			List<String> list=new ArrayList<String>();
			for (Button b : buttons) if (!b.getTitle().equalsIgnoreCase("off")) list.add(b.getTitle());
			listMenu("Remove setting","X:",list,' ',this);
		}
		mi=new FontAdjust.FontCheckBoxMenuItem("Off while changing");
		mi.setSelected(offWhileChanging);
		mi.setActionCommand("oc");
		mi.addActionListener(this);		
		popupMenu.add(mi);
		// The remote sense item appears only if at least one selected device implements
		// setRemoteSense.
		if (isAnyRemoteSense()) {
			mi=new FontAdjust.FontCheckBoxMenuItem("Remote sense");
			mi.setSelected(remoteSense);
			mi.setActionCommand("remote");
			mi.addActionListener(this);
			popupMenu.add(mi);
		}
		addBasicPopupMenu();
	}
		
	
	@Override
	public void setSize(Dimension dim) {
		super.setSize(dim);
		displayLayout(includeName);
	}

	/**
	 * After devices.flip changes the list, the label shows "--empty--" for none, the name or both
	 * names for one or two, and a count such as "3 Loads" above that.
	 */
	private void setDevice(String device) {
		devices.flip(device);
		String s="--empty--";
		if (devices.size()==1) s=devices.get(0);
		else if (devices.size()==2) s=devices.get(0)+" "+devices.get(1);
		else if (devices.size()>2) s =Integer.toString(devices.size())+" Loads";
		nameLabel.setText(s);
		displayLayout(includeName);
	}

	/**
	 * Treats values as equal within 1% of the larger magnitude plus 1e-3; e.g. set 2.0, read
	 * 1.985: tolerance 2.001/100 = 0.02001, difference 0.015, so equal. The 1e-3 keeps the
	 * tolerance above zero when both values are 0.
	 */
	private boolean valueEquals(double v1,double v2) {
		double max=Math.max(Math.abs(v1),Math.abs(v2))+1e-3;
		if (Math.abs(v1-v2)<=max/100.0) return true;
		return false;
	}

	private boolean isAnyRemoteSense() {
		for (int i=0;i<devices.size();i++) {
			DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
			if (di!=null) 
				if (di.getIFace("setRemoteSense")!=null) return true;
		}
		return false;
	}

	
	/**
	 * Turning on follows a fixed order: optionally switch every load off and wait 100 ms, apply
	 * remote sense, zero the unused loads, then program and verify the used loads, and switch
	 * outputs only after all currents are programmed and checked.
	 */
	private void setParam(boolean on, double current) {
		if (devices.size()==0) return;
		if (on) {
			boolean ok=true;
			// off while changing?
			if (offWhileChanging) {
				for (int i=0;i<devices.size();i++) {
					DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
					if (di!=null) di.executeIFace("setOn",getChannel(i),0.0);							
				}
				CommInterface.sleep(100);
			}
			// remote sense?
			for (int i=0;i<devices.size();i++) {
				DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
				if (di!=null && di.getIFace("setRemoteSense")!=null) di.executeIFace("setRemoteSense",getChannel(i),remoteSense?1:0);							
			}
			// set on first loads
			int loads=Math.min(devices.size(),1+(int)(current/minCurrent/2.0));
			try {
				double cc=current/loads;
				// set zero current on the unused loads
				for (int i=loads;i<devices.size();i++) {
					DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
					di.executeIFace("setCurrent",getChannel(i),0.0);							
				}
				
				for (int i=0;i<loads;i++) {
					DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
					di.executeIFace("setCurrent",getChannel(i),cc);
					// Read-back is checked only on devices offering getCurrent; any mismatch or
					// exception marks the whole setting failed.
					if (di.getIFaces().containsKey("getCurrent")) {
						double c=di.executeIFace("getCurrent",getChannel(i),null).asDouble();
						if (!valueEquals(c,cc)) ok=false;
					}
				}
			} catch (Exception e) {
				ok=false;
			}
			// Used loads are switched on and the rest off, so lowering the current also releases
			// loads no longer needed.
			if (ok) {
				for (int i=0;i<devices.size();i++) {
					DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
					if (di!=null) di.executeIFace("setOn",getChannel(i),i<loads?1:0);							
				}
			} else {
				// On failure every load is switched off before the error dialog is shown.
				for (int i=0;i<devices.size();i++) {
					DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
					if (di!=null) di.executeIFace("setOn",getChannel(i),0.0);							
				}
				JOptionPane.showMessageDialog(this,"Cannot set "+StringUtil.formatDoubleEE(current,false)+"A","Setting failed",JOptionPane.ERROR_MESSAGE);
			}			
		} else {
			for (int i=0;i<devices.size();i++) {
				DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
				if (di!=null) di.executeIFace("setOn",getChannel(i),0.0);							
			}			
		}
		// Each device's popup is synced so its own display matches the new on/off and current
		// state.
		for (int i=0;i<devices.size();i++) {
			DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly(i));
			if (di!=null) di.syncPopup();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Command prefixes: "D:" picks a device, "X:" removes the button with that title, and "V:"
		// carries a current value; the remaining commands are exact words.
		if (e.getActionCommand().startsWith("D:")) {
			setDevice(e.getActionCommand().substring(2));
		} else if (e.getActionCommand().equals("add")) {
			PopupAskValue pav=new PopupAskValue(this,"Add current",Double.NaN,Double.NaN,Double.NaN);
			// A NaN from the dialog means no value was given, so no button is added.
			if (!Double.isNaN(pav.getValue())) addButton(pav.getValue());
			forceFontResize();
			displayLayout(includeName);
		} else if (e.getActionCommand().startsWith("X:")) {
			String remove=e.getActionCommand().substring(2);
			for (Button b : buttons) 
				if (remove.equals(b.getTitle())) {
					buttons.remove(b);
					break;
				}
			forceFontResize();
			displayLayout(includeName);
		} else if (e.getActionCommand().equals("F:off")) {
			setParam(false,0.0);
		} else if (e.getActionCommand().equals("min")) {
			PopupAskValue pav=new PopupAskValue(this,"Min. current in load",minCurrent,1e-3,1e6);
			if (!Double.isNaN(pav.getValue())) minCurrent=pav.getValue();
		} else if (e.getActionCommand().equals("oc")) {
			offWhileChanging=!offWhileChanging;
		} else if (e.getActionCommand().equals("remote")) {
			remoteSense=!remoteSense;
		} else if (e.getActionCommand().startsWith("V:")) {
			// The text after "V:" is parsed with parseDoubleEE, matching the formatDoubleEE form
			// used for titles and script output.
			setParam(true,StringUtil.parseDoubleEE(e.getActionCommand().substring(2)));
		}
	}

	@Override
	public boolean needData() {
		return false;
	} 

	/**
	 * Builds a script line setParams can read back: quoted device list, min, optional remote, base
	 * parameters, set with every value except Off, optional oc, then colours.
	 */
	@Override
	public String generateScriptCmd() {
		StringBuilder sb=new StringBuilder();
		sb.append(panelName);
		sb.append(" \"");
		for (int i=0;i<devices.size();i++) {
			sb.append(devices.get(i));
			if (i!=(devices.size()-1)) sb.append(" ");
		}
		sb.append("\" min:");
		sb.append(StringUtil.formatDoubleEE(minCurrent,false));
		sb.append(" ");
		if (remoteSense) sb.append("remote ");
		sb.append(generateParams());
		if (buttons.size()>1) {
			sb.append("set");
			for (Button b : buttons) if (!b.generateParam().equalsIgnoreCase("off")) {
				sb.append(":");
				sb.append(b.generateParam());
			}
			sb.append(" ");
		}
		if (offWhileChanging) sb.append("oc ");
		sb.append(generateParamsColor());
		return sb.toString();
	}


		
}
