/*
 * Drives two power-supply channels as one unit. Each button applies a stored four-value setting
 * (voltage and current for each channel), and an Off button turns both outputs off. Device handles
 * are strings like "name:channel", split apart by the getDevice/getChannel helpers. setDevice1/2
 * look up each device's interface and record which readbacks it supports. makeButtons keeps the
 * settings sorted so a button's numeric id equals its index, so every change to settings must go
 * through makeButtons. setParam carries out a press; generateScriptCmd and setParams store and
 * restore the devices, settings and flags.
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
 * Panel to set voltage and current on two power supplies together.
 * Optionally turns both off before changing.
 */
public class SetDualPSVoltCurrentWithOffPanel extends BasicButtonsPanel implements ActionListener {
	/**
	 * Settings sort by voltage1, then voltage2, then current1, then current2. equals is true when
	 * all four compare equal, so list lookups match on values.
	 */
	private class Setting implements Comparable<SetDualPSVoltCurrentWithOffPanel.Setting> {
		double voltage1;
		double current1;
		double voltage2;
		double current2;
		
		Setting(double voltage1, double current1, double voltage2, double current2) {
			this.voltage1 = voltage1;
			this.current1 = current1;
			this.voltage2 = voltage2;
			this.current2 = current2;
		}
		
		@Override
		public String toString() {
			// The Remove menu finds a setting by this text. If two settings print the same, the
			// first one is removed.
			return StringUtil.formatDoubleEE(voltage1, false) + "V "+
					StringUtil.formatDoubleEE(current1, false) + "A "+
					StringUtil.formatDoubleEE(voltage2, false) + "V "+
					StringUtil.formatDoubleEE(current2,  false) + "A";
		}

		@Override
		public int compareTo(Setting o) {
			if (voltage1>o.voltage1)
				return 1;
			if (voltage1<o.voltage1)
				return -1;
			if (voltage2>o.voltage2)
				return 1;
			if (voltage2<o.voltage2)
				return -1;
			if (current1>o.current1)
				return 1;
			if (current1<o.current1)
				return -1;
			if (current2>o.current2)
				return 1;
			if (current2<o.current2)
				return -1;
			return 0;
		}
		
		@Override
		public boolean equals(Object o) {
			 if (!(o instanceof SetDualPSVoltCurrentWithOffPanel.Setting))
				 return false;
			 if (compareTo((SetDualPSVoltCurrentWithOffPanel.Setting)o) == 0)
				 return true;
			 return false;
		}
	}
	
    public static String panelName = "SetDualPSVoltCurrentWithOff";
    /**
     * Handles in the form "device" or "device:channel"; null until chosen.
     */
    protected String device1 = null;
    protected String device2 = null;
    DeviceInterface di1 = null;
    DeviceInterface di2 = null;
    
    /**
     * Toggled from the popup menu. When true, both outputs are switched off before new values are
     * sent.
     */
    protected boolean offWhileChanging = false;
    protected List<Setting> settings = new ArrayList<SetDualPSVoltCurrentWithOffPanel.Setting>();
    /**
     * Filled in by setDevice1/2. A false flag skips that readback check in setParam.
     */
    protected boolean canGetVoltage1 = false;
    protected boolean canGetCurrent1 = false;
    protected boolean canGetVoltage2 = false;
    protected boolean canGetCurrent2 = false;
    protected boolean remoteSense = false;
    
    @Override
    public String getPanelName() {
        return panelName;
    }
    
    /**
     * Returns the part before the first colon, so "PSU:2" gives "PSU". A handle with no colon, or
     * with the colon at the start, is returned whole.
     */
    protected String getDevice1Only() {
        if (device1 == null)
            return null;
        int i = device1.indexOf(':');
        if (i <= 0)
            return device1;
        return device1.substring(0, i);
    }

    /**
     * Returns the number after the colon, so "PSU:2" gives 2. It is 1 when there is no colon and 0
     * when no device is set; a non-numeric suffix throws NumberFormatException.
     */
    protected int getChannel1() {
        if (device1 == null)
            return 0;
        int i = device1.indexOf(':');
        if (i <= 0)
            return 1;
        return Integer.parseInt(device1.substring(i + 1));
    }

    protected String getDevice2Only() {
        if (device2 == null)
            return null;
        int i = device2.indexOf(':');
        if (i <= 0)
            return device2;
        return device2.substring(0, i);
    }

    protected int getChannel2() {
        if (device2 == null)
            return 0;
        int i = device2.indexOf(':');
        if (i <= 0)
            return 1;
        return Integer.parseInt(device2.substring(i + 1));
    }

    public SetDualPSVoltCurrentWithOffPanel() {
    	super();
    	// Until setParams or the menu picks devices, only the Off button is shown.
    	buttons.add(new Button("off", "off"));
        displayLayout(includeName);
    }

	@Override
	public ParamsSet getParamsSet() {
		ParamsSet ps;
		ps = super.getParamsSet();
		ps.addParams(new String[]{"oc", "set", "remote"});
		ps.nChannels = 2;
		return ps;
	}
	
	private void makeButtons() {
		// A null comparator sorts by Setting.compareTo. The button ids below are indices into this
		// sorted list, and actionPerformed parses them from "F:" commands.
		settings.sort(null);
		
		buttons.clear();
    	buttons.add(new Button("Off", "off"));
    	for (int i=0; i < settings.size(); i++) {
    		Setting setting = settings.get(i);
    		buttons.add(new Button(setting.toString(), Integer.toString(i)));
    	}
    	
		forceFontResize();
        displayLayout(includeName);
	}
	
    @Override
	public void setParams(ParamsSet paramsSet) {
		setDevice1(paramsSet.channels.get(0));
		setDevice2(paramsSet.channels.get(1));
		offWhileChanging = paramsSet.isPresent("oc");
		remoteSense = paramsSet.isPresent("remote");

		// Values come in groups of four per setting. Integer division drops an incomplete tail, so
		// 10 numbers give 2 settings and the last 2 are ignored. New settings are appended to any
		// already in the list.
		double [] d = paramsSet.getDoubles("set");
		if (d != null) {
			for (int i = 0; i < d.length / 4; i++) 
				settings.add(new Setting(d[i*4], d[i*4+1], d[i*4+2], d[i*4+3]));
			makeButtons();
		}
		
		// super.setParams runs last, after the devices and settings are in place.
		super.setParams(paramsSet);
	}

    @Override
    public void reset() {
    }
    
    @Override
    protected void popupMenuAdjust() {
        // Only devices offering setOn, setVoltage and setCurrent are listed. A choice comes back
        // as "D1:" or "D2:" followed by the handle.
        selectMenu("Devices1", "D1:", device1, InterfaceThreads.getDevicesHandlesWithInterface("!(PS|ACPS)", "setOn setVoltage setCurrent", true), '.', this);
        selectMenu("Devices2", "D2:", device2, InterfaceThreads.getDevicesHandlesWithInterface("!(PS|ACPS)", "setOn setVoltage setCurrent", true), '.', this);

        JMenuItem mi = null;

        if (device1!=null && device2!=null) {
            mi = new FontAdjust.FontMenuItem("Add setting");
            mi.setActionCommand("add");
            mi.addActionListener(this);
            popupMenu.add(mi);
        }

        // More than one button means there is at least one setting besides Off.
        if (buttons.size() > 1) {
            List<String> list = new ArrayList<>();
        	for (Setting setting : settings)
        		list.add(setting.toString());
            listMenu("Remove setting", "X:", list, (char) 0x20, this);
        }

        mi = new FontAdjust.FontCheckBoxMenuItem("Off while changing");
        mi.setSelected(offWhileChanging);
        mi.setActionCommand("oc");
        mi.addActionListener(this);
        popupMenu.add(mi);
        
        // The Remote sense item appears only if at least one chosen device supports
        // setRemoteSense.
        if (isAnyRemoteSense()) {
	        mi = new FontAdjust.FontCheckBoxMenuItem("Remote sense");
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

    private void setDevice1(String device) {
    		device1 = device;
    	
	        nameLabel.setText(combineNames(device1, device2, '.'));
	        displayLayout(includeName);
	        // The readback flags are read from this interface and decide which checks setParam
	        // makes after a press.
	        di1 = InterfaceThreads.getLoadedDeviceInterfaceHandle(getDevice1Only());
	        canGetVoltage1 = di1.getIFace("getVoltage")!=null;
	        canGetCurrent1 = di1.getIFace("getCurrent")!=null;
	        makeButtons();
	}

    private void setDevice2(String device) {
		device2 = device;
	
        nameLabel.setText(combineNames(device1, device2, '.'));
        displayLayout(includeName);
        di2 = InterfaceThreads.getLoadedDeviceInterfaceHandle(getDevice2Only());
        canGetVoltage2 = di2.getIFace("getVoltage")!=null;
        canGetCurrent2 = di2.getIFace("getCurrent")!=null;
        makeButtons();
    }
    
    private boolean valueEquals(double v1, double v2) {
    	// The tolerance is 1% of the larger magnitude plus 0.001, so a zero target can still
    	// match. Set 5, read 4.96: the limit is 0.05001, so it passes, while 4.94 fails. Set 0,
    	// read 0.00001: the limit is 0.0000101, so it passes.
    	double max = Math.max(Math.abs(v1), Math.abs(v2)) + 0.001;
    	if (Math.abs(v1-v2) <= max/100)
    		return true;
    	return false;
    }
    
    
    private boolean isAnyRemoteSense() {
    	if ((di1!=null && di1.getIFace("setRemoteSense") != null) ||
        	(di2!=null && di2.getIFace("setRemoteSense") != null))
    		return true;
    	return false;
    }
    
    private void setParam(boolean on, Setting setting) {
    	// Nothing is sent unless both device interfaces are present.
    	if (di1 == null || di2 == null)
    		return;
    	
        if (on) {
        	boolean ok = true;
        	// Both outputs are switched off, followed by a pause of 100, before any new value is
        	// sent.
        	if (offWhileChanging) {
        		di1.executeIFace("setOn", getChannel1(), 0.0);
        		di2.executeIFace("setOn", getChannel2(), 0.0);
        		CommInterface.sleep(100);
        	}
        	try {
        		// Remote sense is written only to devices that offer it. It is sent on every
        		// press, so the devices follow the panel flag.
        		if (di1.getIFace("setRemoteSense") != null)
        			di1.executeIFace("setRemoteSense", getChannel1(), remoteSense ? 1 : 0);
        		if (di2.getIFace("setRemoteSense") != null)
        			di2.executeIFace("setRemoteSense", getChannel2(), remoteSense ? 1 : 0);
    			// For each channel the current is set before the voltage.
    			di1.executeIFace("setCurrent", getChannel1(), setting.current1);
    			di2.executeIFace("setCurrent", getChannel2(), setting.current2);
    			di1.executeIFace("setVoltage", getChannel1(), setting.voltage1);
    			di2.executeIFace("setVoltage", getChannel2(), setting.voltage2);
    			// Each available readback is compared with valueEquals. A mismatch, or an
    			// exception from any call in the try, marks the setting as failed.
    			if (canGetCurrent1) {
    				double c = di1.executeIFace("getCurrent", getChannel1(), null).asDouble();
    				if (!valueEquals(c, setting.current1))
    					ok = false;
    			}
    			if (canGetVoltage1) {
    				double c = di1.executeIFace("getVoltage", getChannel1(), null).asDouble();
    				if (!valueEquals(c, setting.voltage1))
    					ok = false;
    			}
    			if (canGetCurrent2) {
    				double c = di2.executeIFace("getCurrent", getChannel2(), null).asDouble();
    				if (!valueEquals(c, setting.current2))
    					ok = false;
    			}
    			if (canGetVoltage2) {
    				double c = di2.executeIFace("getVoltage", getChannel2(), null).asDouble();
    				if (!valueEquals(c, setting.voltage2))
    					ok = false;
    			}
			} catch (Exception e) {
				ok = false;
			}
        	// Outputs are switched on only when every check passed. On failure both are forced off
        	// and a dialog names the setting.
        	if (ok) {
        		di1.executeIFace("setOn", getChannel1(), 1.0);
        		di2.executeIFace("setOn", getChannel2(), 1.0);
        	}
        	else {
        		di1.executeIFace("setOn", getChannel1(), 0.0);
        		di2.executeIFace("setOn", getChannel2(), 0.0);
        		JOptionPane.showMessageDialog(this, "Cannot set "+setting.toString(), "Setting failed", JOptionPane.ERROR_MESSAGE);
        	}
        }
        else {
        	// The Off branch never reads setting, which is why the Off button can pass null.
        	di1.executeIFace("setOn", getChannel1(), 0.0);
        	di2.executeIFace("setOn", getChannel2(), 0.0);
        }
	    // Both device popups are synced after every call, whether it switched on or off.
	    di1.syncPopup();
	    di2.syncPopup();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().startsWith("D1:")) {
            setDevice1(e.getActionCommand().substring(3));
        } else if (e.getActionCommand().startsWith("D2:")) {
            setDevice2(e.getActionCommand().substring(3));
        } else if (e.getActionCommand().equals("add")) { // Add setting
        	// The setting is added only if all four fields are numbers. A NaN in any field
        	// discards the whole entry.
        	PopupAskQuadValue pav = new PopupAskQuadValue(this, "Add setting", "Volt 1:", "Current 1:", "Volt 2:", "Current 2:");
        	if (!Double.isNaN(pav.getValue1()) && !Double.isNaN(pav.getValue2()) && !Double.isNaN(pav.getValue3()) && !Double.isNaN(pav.getValue4())) {
        		settings.add(new Setting(pav.getValue1(), pav.getValue2(), pav.getValue3(), pav.getValue4()));
        		makeButtons();
        	}
        } else if (e.getActionCommand().startsWith("X:")) { // Remove entry
        	String remove = e.getActionCommand().substring(2);
        	// The loop breaks right after removing, because continuing after a remove would throw
        	// ConcurrentModificationException.
        	for (Setting setting : settings) {
        		if (remove.equals(setting.toString())) {
        			settings.remove(setting);
        			break;
        		}
        	}
        	makeButtons();
        } else if (e.getActionCommand().equals("F:off")) { // off
            setParam(false, null);
        } else if (e.getActionCommand().equals("oc")) { // Off while changing
        	offWhileChanging = !offWhileChanging;
        } else if (e.getActionCommand().equals("remote")) { // remote sense
        	remoteSense = !remoteSense;
        } else if (e.getActionCommand().startsWith("F:")) { // Button pressed
        	// The number is an index into the sorted settings. It stays valid because makeButtons
        	// re-sorts after every change.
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

        StringBuilder sb;
        sb = new StringBuilder();
        sb.append(panelName);
        sb.append(" ");
        sb.append(device1);
        sb.append(" ");
        sb.append(device2);
        sb.append(" ");
        sb.append(generateParams());
        // The output looks like "SetDualPSVoltCurrentWithOff PSU:1 PSU:2 ... set:5.0:1.0:3.3:0.5
        // oc remote". Each setting is four colon-separated values in Double.toString form, which
        // setParams reads back four at a time.
        if (settings.size()>0) {
        	sb.append("set");
        	for (Setting settings : this.settings) {
        		sb.append(":");
        		sb.append(settings.voltage1);
        		sb.append(":");
        		sb.append(settings.current1);
        		sb.append(":");
        		sb.append(settings.voltage2);
        		sb.append(":");
        		sb.append(settings.current2);
        	}
        	sb.append(" ");
        }
    	if (offWhileChanging)
    		sb.append("oc ");
    	if (remoteSense)
    		sb.append("remote ");
        sb.append(generateParamsColor());
        return sb.toString();
    }
    
    
}
