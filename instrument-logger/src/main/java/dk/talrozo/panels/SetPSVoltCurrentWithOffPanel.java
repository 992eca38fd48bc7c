/*
 * Controls a single power supply channel with an Off button and one button per voltage/current
 * pair. setParams or the Add menu fill the settings list, makeButtons rebuilds the buttons from
 * it, and a pressed button reaches setParam through actionPerformed. setParam programs the supply,
 * checks the read-backs and switches the output. The device handle and the getVoltage/getCurrent
 * capability flags are cached by setDevice and reused by setParam and the popup menu. Button
 * numbers are indexes into the sorted settings list, so makeButtons must run after every change to
 * that list.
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

/** 
 * SetPSVoltCurrentWithOffPanel can set a PS with Voltage and Current 
 * and On/Off as options
 * 
 * In script "set" holds the settings in pairs voltage:current
 * "oc"  : off while changing
 * "remote" : optional use remote sense if implemented
 * 
 * If the read back current/voltage differs from the set value the output is turned off and an error is shown
 * 
 * Supports syncPopup
 */
public class SetPSVoltCurrentWithOffPanel extends BasicButtonsPanel implements ActionListener {

	/**
	 * Orders by voltage, then current, so makeButtons lists settings by rising voltage; equals
	 * uses the same comparison, which lets settings.remove find a matching entry.
	 */
	private class Setting implements Comparable<Setting> {
		double voltage;
		double current;
		Setting(double voltage, double current) {
			super();
			this.voltage = voltage;
			this.current = current;
		}
		
		@Override
		public String toString() {
			return StringUtil.formatDoubleEE(voltage,false)+"V "+StringUtil.formatDoubleEE(current,false)+"A";
		}

		@Override
		public int compareTo(Setting o) {
			if (voltage>o.voltage) return 1;
			if (voltage<o.voltage) return -1;
			if (current>o.current) return 1;
			if (current<o.current) return -1;
			return 0;
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Setting)) return false;
			if (compareTo((Setting)o)==0) return true; else return false;
		}
		
	}
	

	public static String panelName="SetPSVoltCurrentWithOff";

	protected String device=null;
	/**
	 * Handle for the selected device; setDevice fetches it again each time the device changes, and
	 * setParam does nothing while it is null.
	 */
	DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly());
	
	protected boolean offWhileChanging=false;
	protected List<Setting> settings=new ArrayList<Setting>();
	/**
	 * Set in setDevice from whether the device offers getVoltage and getCurrent; setParam verifies
	 * only the values it can read back.
	 */
	protected boolean canGetVoltage=false;
	protected boolean canGetCurrent=false;
	protected boolean remoteSense=false;
	
	@Override
	public String getPanelName() {
		return panelName;
	}

	
	/**
	 * Splits "psu:2" into "psu"; a name without a colon, or with the colon first, is returned
	 * whole, and no device gives null.
	 */
	protected String getDeviceOnly() { // device name without channel
		if (device==null) return null;
		int i=device.indexOf(':');
		if (i<=0) return device;
		return device.substring(0,i);
		
	}
	
	/**
	 * Channel after the colon, e.g. 2 for "psu:2"; 1 when there is none and 0 with no device.
	 */
	protected int getChannel() {
		if (device==null) return 0; 
		int i=device.indexOf(':');
		if (i<=0) return 1; 
		return Integer.parseInt(device.substring(i+1));
	}	
 
	
	public SetPSVoltCurrentWithOffPanel() {
		super();
		buttons.add(new Button("off","off"));
		displayLayout(includeName);
	}
	
	@Override
	public ParamsSet getParamsSet() {
		ParamsSet ps=super.getParamsSet();
		ps.addParams(new String[] {"oc","set","remote"});
		ps.nChannels=1;
		return ps;
	}

	

	/**
	 * Sorting before numbering makes each button's number the index of its setting in the sorted
	 * list, which actionPerformed uses to look the setting up.
	 */
	private void makeButtons() {
		settings.sort(null);
		buttons.clear();
		buttons.add(new Button("Off","off"));
		for (int i=0;i<settings.size();i++) {
			Setting setting=settings.get(i);
			buttons.add(new Button(setting.toString(),Integer.toString(i)));
		}
		forceFontResize();
		displayLayout(includeName);
	}

	@Override
	public void setParams(ParamsSet paramsSet) {
		setDevice(paramsSet.channels.get(0));
		offWhileChanging=paramsSet.isPresent("oc");
		remoteSense=paramsSet.isPresent("remote");		
		double values[]=paramsSet.getDoubles("set");
		if (values!=null) {
			// Values are read in voltage/current pairs; with an odd count the last value is
			// dropped, e.g. five values make two settings.
			for (int i=0;i<values.length/2;i++) settings.add(new Setting(values[i*2],values[i*2+1]));
			makeButtons();
		}
		super.setParams(paramsSet);
	}

	@Override
	public void reset() {
	}

	@Override
	protected void popupMenuAdjust() {
		// Lists only PS or ACPS devices implementing setOn, setVoltage and setCurrent; the pick
		// arrives as a "D:" command.
		selectMenu("Devices","D:",device, InterfaceThreads.getDevicesHandlesWithInterface("!(PS|ACPS)","setOn setVoltage setCurrent",true),'.',this);
		JMenuItem mi=null;
		if (device!=null) {
			mi=new FontAdjust.FontMenuItem("Add setting");
			mi.setActionCommand("add");
			mi.addActionListener(this);		
			popupMenu.add(mi);
		}
		if (buttons.size()>1) {
			List<String> list=new ArrayList<String>();
			for (Setting setting : settings) list.add(setting.toString());
			listMenu("Remove setting","X:",list,' ',this);
		}
		mi=new FontAdjust.FontCheckBoxMenuItem("Off while changing");
		mi.setSelected(offWhileChanging);
		mi.setActionCommand("oc");
		mi.addActionListener(this);		
		popupMenu.add(mi);		
		if (di!=null) {
			if (di.getIFace("setRemoteSense")!=null) {
				mi=new FontAdjust.FontCheckBoxMenuItem("Remote sense");
				mi.setSelected(remoteSense);
				mi.setActionCommand("remote");
				mi.addActionListener(this);
				popupMenu.add(mi);
			}
		}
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
		// Handle and capability flags are refreshed here so setParam and the popup menu work with
		// the newly chosen device.
		di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly());
		canGetVoltage=di!=null && di.getIFace("getVoltage")!=null;
		canGetCurrent=di!=null && di.getIFace("getCurrent")!=null;
		makeButtons();
	}

	/**
	 * Equal within 1% of the larger magnitude plus 1e-3; e.g. 12 V set and 11.9 V read: tolerance
	 * 12.001/100 = 0.12001, difference 0.1, so accepted.
	 */
	private boolean valueEquals(double v1,double v2) {
		double max=Math.max(Math.abs(v1),Math.abs(v2))+1e-3;
		if (Math.abs(v1-v2)<=max/100.0) return true;
		return false;
	}
	
	private void setParam(boolean on, Setting setting) {
		if (di==null) return;
		if (on) {
			boolean ok=true;
			// off while changing?
			if (offWhileChanging) {
					di.executeIFace("setOn",getChannel(),0.0);							
					CommInterface.sleep(100);
			}
			try {
				// set settings
				if (di.getIFace("setRemoteSense")!=null) di.executeIFace("setRemoteSense",getChannel(),remoteSense?1:0);
				di.executeIFace("setCurrent",getChannel(),setting.current);
				di.executeIFace("setVoltage",getChannel(),setting.voltage);
				// A read-back outside tolerance or any exception marks the setting failed; the
				// output is then left off and an error dialog names the setting.
				if (canGetCurrent) {
					double c=di.executeIFace("getCurrent",getChannel(),null).asDouble();
					if (!valueEquals(c,setting.current)) ok=false;
				}
				if (canGetVoltage) {
					double c=di.executeIFace("getVoltage",getChannel(),null).asDouble();
					if (!valueEquals(c,setting.voltage)) ok=false;
				}
			} catch (Exception e) {
				ok=false;
			}
			if (ok) {
				di.executeIFace("setOn",getChannel(),1.0);										
			} else {
				di.executeIFace("setOn",getChannel(),0.0);
				JOptionPane.showMessageDialog(this,"Cannot set "+setting.toString(),"Setting failed",JOptionPane.ERROR_MESSAGE);
			}			
		} else di.executeIFace("setOn",getChannel(),0.0);							
		// The device popup is synced after every press so it shows the new state.
		di.syncPopup();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("D:")) {
			setDevice(e.getActionCommand().substring(2));
		} else if (e.getActionCommand().equals("add")) {
			PopupAskDualValue pav=new PopupAskDualValue(this,"Add setting","Volt:","Current:");
			if (!Double.isNaN(pav.getValue1())&& !Double.isNaN(pav.getValue2())) {
				settings.add(new Setting(pav.getValue1(),pav.getValue2()));
				makeButtons();
			}
		} else if (e.getActionCommand().startsWith("X:")) {
			String remove=e.getActionCommand().substring(2);
			// Removal matches on the displayed text, then makeButtons renumbers the remaining
			// buttons.
			for (Setting setting : settings) 
				if (remove.equals(setting.toString())) {
					settings.remove(setting);
					break;
				}
			makeButtons();
		} else if (e.getActionCommand().equals("F:off")) {
			setParam(false,null);
		} else if (e.getActionCommand().equals("oc")) {
			offWhileChanging=!offWhileChanging;
		} else if (e.getActionCommand().equals("remote")) {
			remoteSense=!remoteSense;
		} else if (e.getActionCommand().startsWith("F:")) {
			int i=Integer.parseInt(e.getActionCommand().substring(2));
			setParam(true,settings.get(i));
		}
	}

	@Override
	public boolean needData() {
		return false;
	}

	/**
	 * Writes device, base parameters, then set with each voltage:current pair as plain Java
	 * doubles, then optional oc and remote, in the form setParams reads.
	 */
	@Override
	public String generateScriptCmd() {
		StringBuilder sb=new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(device);
		sb.append(" ");
		sb.append(generateParams());
		if (settings.size()>0) {
			sb.append("set");
			for (Setting s : settings) {
				sb.append(":");
				sb.append(s.voltage);
				sb.append(":");
				sb.append(s.current);
			}
			sb.append(" ");
		}
		if (offWhileChanging) sb.append("oc ");
		if (remoteSense) sb.append("remote ");
		sb.append(generateParamsColor());
		return sb.toString();
	}


	

}
