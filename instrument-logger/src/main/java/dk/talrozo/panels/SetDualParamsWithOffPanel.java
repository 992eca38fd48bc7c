/*
 * Drives two numeric "set" functions of one device channel, showing an Off button plus one button
 * per stored pair of values. The device handle, the two function names and the pairs come from
 * setParams or the popup menu. setDevice then resolves the device interface, the units and whether
 * each value can be read back, and makeButtons rebuilds the buttons. Pressing a pair button calls
 * setParam, which may switch output off first, writes both values, checks them by reading back and
 * then switches output on or off. generateScriptCmd writes the device, the names, the pairs and
 * the "oc" flag back out.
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
 * Set two parameters on one device
 * 
 **/
public class SetDualParamsWithOffPanel extends BasicButtonsPanel implements ActionListener {
	public static String panelName="SetDualParamsWithOff";

	/**
	 * Device handle, optionally followed by ":channel", e.g. "psu:2".
	 */
	protected String device=null;
	
	/**
	 * Evaluated while device is still null; setDevice looks the interface up again once a device
	 * is known.
	 */
	DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly());

	/**
	 * When true, setParam switches output off before writing new values.
	 */
	protected boolean offWhileChanging=false;
	
	/**
	 * One pair of values; its text is the button label and the remove-menu key, and equals agrees
	 * with compareTo, so settings with the same two values are equal.
	 */
	private class Setting implements Comparable<Setting> {
		double p1,p2;
		Setting(double p1, double p2) {
			this.p1=p1;
			this.p2=p2;
		}
		@Override
		public String toString() {
			return StringUtil.formatDoubleEE(p1,false)+p1unit+" "+StringUtil.formatDoubleEE(p2,false)+p2unit;
		}
		@Override
		public int compareTo(Setting o) {
			if (p1>o.p1) return 1;
			if (p1<o.p1) return -1;
			if (p2>o.p2) return 1;
			if (p2<o.p2) return -1;
			return 0;
		}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Setting)) return false;
			if (compareTo((Setting) o)==0)
				return true;
			else
				return false;
		}
	}
	protected List<Setting> settings=new ArrayList<Setting>();

	protected String p1name=null;
	protected String p2name=null;
	protected String p1unit="";
	protected String p2unit="";
	/**
	 * True when the device has a matching "get" function, which enables the read-back check in
	 * setParam.
	 */
	protected boolean canGetP1=false;
	protected boolean canGetP2=false;

	/**
	 * Returns the part before the first ':'; with no colon, or a colon at index 0, the whole
	 * handle is returned, e.g. "psu:2" gives "psu".
	 */
	protected String getDeviceOnly(){
		if (device==null)
			return null;
		
		int i=device.indexOf(':');
		if (i<=0) return device; else
		return device.substring(0,i);
	}
	/**
	 * Returns 0 without a device, 1 without a ":n" suffix, otherwise n, e.g. "psu:2" gives 2; a
	 * non-numeric suffix throws NumberFormatException.
	 */
	protected int getChannel(){
		if (device==null)
			return 0;		
		int i=device.indexOf(':');
		if (i<=0) return 1; else
		return Integer.parseInt(device.substring(i+1));
	}

	public SetDualParamsWithOffPanel() {
		buttons.add(new Button("off","off"));
		displayLayout(includeName);
	}

	@Override
	public String getPanelName() {
		return panelName;
	}
	
	@Override 
	public ParamsSet getParamsSet(){
		ParamsSet ps=super.getParamsSet();
		ps.addParams( new String[]{"oc","set"} );
		// The three channels are the device handle, then param 1 and param 2.
		ps.nChannels=3;
		return ps;
	}

	/**
	 * Button ids are indexes into settings, assigned after sorting, so "F:"+index in
	 * actionPerformed maps back to settings.get(index); the Off button's id is "off".
	 */
	private void makeButtons() {
		settings.sort(null);
		buttons.clear();
		buttons.add(new Button("Off","off"));
		for (int i=0; i<settings.size();i++) {
			Setting setting=settings.get(i);
			buttons.add(new Button(setting.toString(),Integer.toString(i)));
		}
		forceFontResize();
		displayLayout(includeName);
	}
	
	@Override
	public void setParams(ParamsSet paramsSet) {
		// Names are stored before setDevice runs, because setDevice needs them for units and
		// read-back flags.
		String d=paramsSet.channels.get(0);
		p1name=paramsSet.channels.get(1);
		p2name=paramsSet.channels.get(2);
		setDevice(d);
		offWhileChanging=paramsSet.isPresent("oc");
		double[] vv=paramsSet.getDoubles("set");
		if (vv!=null) {
			for (int i=0; i<vv.length/2; i++) {
				settings.add(new Setting(vv[i*2],vv[i*2+1]));
			}
			makeButtons();
		}
		super.setParams(paramsSet);
	}

	@Override
	public void reset() {}

	private List<String> getDeviceList(){
		List<String> list=new ArrayList<String>();
		// Lists devices that have a "setOn" interface and at least one numeric "set" function.
		for (String handle: InterfaceThreads.getDevicesHandlesWithInterface("*", "setOn" , true)) {
			if (getNumericFunctions(handle,"set*").size()>0)
				list.add(handle);
		}
		return list;
	}

	private List<String> getFunctionList(String handle) {
		List<String> list=new ArrayList<String>();
		for (String iff: getNumericFunctions(handle,"set*")) {
			// Drops the three-letter "set" prefix; setParam and setDevice later put "set" or "get"
			// back in front.
			list.add(iff.substring(3));
		}
		return list;
	}

	@Override
	protected void popupMenuAdjust() {
		selectMenu("Devices", "D:", device, getDeviceList(), '.', this);
		selectMenu("Param 1", "P1:", p1name, getFunctionList(device), '.', this);
		selectMenu("Param 2", "P2:", p2name, getFunctionList(device), '.', this);
		
		JMenuItem mi=null;
		if (device!=null) {
			mi=new FontAdjust.FontMenuItem("Add setting");
			mi.setActionCommand("add");
			mi.addActionListener(this);
			popupMenu.add(mi);
		}
		// More than one button means at least one setting besides Off.
		if (buttons.size()>1) {
			List<String> list=new ArrayList<String>();
			for (Setting setting: settings) {
				list.add(setting.toString());
			}
			listMenu("Remove setting", "X:", list, ' ', this);
		}
		mi=new FontAdjust.FontCheckBoxMenuItem("Off while changing");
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

	/**
	 * Returns early when the device isn't loaded or a name is missing, leaving units, flags and
	 * buttons unchanged.
	 */
	private void setDevice(String device) {
		this.device=device;
		nameLabel.setText(device);
		displayLayout(includeName);
		di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceOnly());
		if (di==null) return;
		if ((p1name==null) || (p2name==null)) {
			return;
		}
		p1unit=getUnit(getDeviceOnly(), p1name, getChannel());
		p2unit=getUnit(getDeviceOnly(), p2name, getChannel());
		
		canGetP1= p1name==null ? false : (di.getIFace("get"+p1name)!=null);
		canGetP2= p2name==null ? false : (di.getIFace("get"+p2name)!=null);
		
		makeButtons();
	}
	
	/**
	 * Equal within 1% of the larger magnitude plus 0.001; e.g. 5 and 5.04 give a limit of
	 * 5.041/100=0.05041 against a difference of 0.04, so they are equal.
	 */
	private boolean valueEquals(double v1,double v2){
		double max=Math.max(Math.abs(v1), Math.abs(v2))+0.001;
		if (Math.abs(v1-v2)<=max/100)
			return true;
		else
			return false;
	}
	
	private void setParam(boolean on,Setting setting) {
		if (di==null)
			return;
		if (on) {
			boolean ok=true;
			if (offWhileChanging) {
				// Output is off and given 100 ms before the new values are written.
				di.executeIFace("setOn",getChannel(),0.0);
				CommInterface.sleep(100);
			}
			// An exception while writing or reading back counts as a failed setting.
			try {
				di.executeIFace("set"+p1name,getChannel(),setting.p1);
				di.executeIFace("set"+p2name,getChannel(),setting.p2);
				if (canGetP1) {
					double c=di.executeIFace("get"+p1name,getChannel(),null).asDouble();
					if (!valueEquals(c,setting.p1))
						ok=false;
				}
				if (canGetP2) {
					double c=di.executeIFace("get"+p2name,getChannel(),null).asDouble();
					if (!valueEquals(c,setting.p2))
						ok=false;
				}
			} catch (Exception e) {
				ok=false;
			}
			// Output is switched on only when every available read-back matched; otherwise it
			// stays off and an error is shown.
			if (ok) {
				di.executeIFace("setOn",getChannel(),1.0);
			} else {
				di.executeIFace("setOn",getChannel(),0.0);
				JOptionPane.showMessageDialog(this,"Cannot set "+setting.toString(),"Setting failed",JOptionPane.ERROR_MESSAGE);
			}
		} else {
			di.executeIFace("setOn",getChannel(),0.0);
		}
		di.syncPopup();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("D:")) {
			setDevice(e.getActionCommand().substring(2));

		} else
		if (e.getActionCommand().startsWith("P1:")) {
			p1name=e.getActionCommand().substring(3);
			// Re-running setDevice refreshes the unit and read-back flag for the new name.
			setDevice(device);

		} else
		if (e.getActionCommand().startsWith("P2:")) {
			p2name=e.getActionCommand().substring(3);
			setDevice(device);

		} else
		if (e.getActionCommand().equals("add")) {
			PopupAskDualValue pav=new PopupAskDualValue(this,"Add setting",p1name+":",p2name+":");
			if ( (!Double.isNaN(pav.getValue1())) && (!Double.isNaN(pav.getValue2())) ) {
				settings.add(new Setting(pav.getValue1(),pav.getValue2()));
				makeButtons();
			}
		} else 
		if (e.getActionCommand().startsWith("X:")) {
			String remove=e.getActionCommand().substring(2);
			// The break stops iteration right after the list is modified.
			for (Setting setting: settings) {
				if (remove.equals(setting.toString())) {
					settings.remove(setting);
					break;
				}
			}
			makeButtons();
		} else
		if (e.getActionCommand().equals("F:off")) {
			setParam(false,null);
			
		} else
		if (e.getActionCommand().equals("oc")) {
			offWhileChanging=!offWhileChanging;
			
		} else
		if (e.getActionCommand().startsWith("F:")){
			// The index refers to the sorted list as numbered by makeButtons.
			int i=Integer.parseInt(e.getActionCommand().substring(2));
			setParam(true,settings.get(i));
		}
	}

	@Override
	public boolean needData() {
		return false;
	}

	@Override
	public String generateScriptCmd() {
		StringBuilder sb=new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(device);
		sb.append(" ");
		sb.append(p1name);
		sb.append(" ");
		sb.append(p2name);
		sb.append(" ");
		sb.append(generateParams());
		
		if (settings.size()>0) {
			sb.append("set");
			for (Setting settings: this.settings) {
				sb.append(":");
				// Values are appended with StringBuilder's default double text, not with
				// formatDoubleEE.
				sb.append(settings.p1);
				sb.append(":");
				sb.append(settings.p2);
			}
			sb.append(" ");
		}
		if (offWhileChanging)
			sb.append("oc ");
		sb.append(generateParamsColor());
		return sb.toString();
	}

}
