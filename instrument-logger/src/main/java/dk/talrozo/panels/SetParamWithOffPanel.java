/*
 * Controls one set-function of a loaded device through value buttons plus a fixed off button.
 * Clicking a value writes it to the device and switches the output on, optionally switching it off
 * first; the off button switches the output off. The channel text, "<handle>[:<n>] <func>", is
 * split by splitChannel into device, channel number and function name, which setParam and the unit
 * lookup use. It comes from the two configured channels or from the popup menu, whose list
 * getChannels builds from every loaded device's set functions. generateScriptCmd writes the
 * channel, the values and the off-while-changing flag back as a script line.
 */
package dk.talrozo.panels;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.PopupTestInterface;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class SetParamWithOffPanel extends BasicButtonsPanel implements ActionListener {

	public static String panelName="SetParamWithOff";

	/**
	 * Full selected text as given, e.g. "PS:2 Voltage"; used for the label, the menu selection and
	 * the script.
	 */
	protected String channel=null;
	/**
	 * Function name with any leading set, get or read removed, so "setVoltage" and "Voltage" both
	 * give "Voltage".
	 */
	protected String func=null;
	protected String device=null;
	/**
	 * Becomes 1 once channel text with a space is split, or the number after the colon when one is
	 * present.
	 */
	protected int deviceChannel=0;
	protected String unit="";
	/**
	 * When true, each value click turns the output off before the new value is written.
	 */
	protected boolean offWhileChanging=false;
	
	public SetParamWithOffPanel() {
		// The off button exists from construction and is never built from the "set" values; script
		// output filters it out again.
		buttons.add(new Button("off","off"));
		displayLayout(includeName);
	}

	public String getPanelName() {
		return panelName;
	}
	
	public BasicPanel.ParamsSet getParamsSet() {
		BasicPanel.ParamsSet ps=super.getParamsSet();
		ps.addParams(new String[]{"oc","set"});
		ps.nChannels=2;
		return ps;		
	}

	public void setParams(ParamsSet paramsSet) {
		// The two configured channels are joined with a space so they parse the same way as a menu
		// selection, e.g. "PS" and "setVoltage" become "PS setVoltage".
		splitChannel(paramsSet.channels.get(0)+" "+paramsSet.channels.get(1));
		
		offWhileChanging=paramsSet.isPresent("oc");
		double [] vv=paramsSet.getDoubles("set");
		if (vv!=null) {
			for (double v: vv) addButton(v);
			buttons.sort(null);
			forceFontResize();
		}
		if (channel!=null) nameLabel.setText(channel);
		super.setParams(paramsSet);
	}	

	private void splitChannel(String channel) {
		this.channel=channel;
		int i=channel.indexOf(' ');
		// Text without a space leaves device, func, deviceChannel and unit as they were.
		if (i<0) return;
		
		deviceChannel=1;
		device=channel.substring(0,i);
		func=channel.substring(i+1);
		if (func.startsWith("set")||func.startsWith("get")) func=func.substring(3);
		else if (func.startsWith("read")) func=func.substring(4);
		if (device==null) return;
		
		nameLabel.setText(channel);
		
		// Check for specified channel:
		i=device.indexOf(':');
		if (i>0) {
			// For "PS:2" this gives device "PS" and channel 2; the suffix goes through parseInt,
			// so non-numeric text after the colon throws NumberFormatException.
			deviceChannel=Integer.parseInt(device.substring(i+1));
			device=device.substring(0,i);
		}
		DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
		if (di!=null) {
			// The unit is found indirectly: the device's "name"+func interface returns a column
			// name, and that column's value format holds the unit. If the device is not loaded,
			// the previous unit remains.
			String columnName=di.executeIFace("name"+func,deviceChannel,"").asString();
			unit=di.getValueFormat(columnName).unit;
		}
	}
	
	private String deviceName() {
		if (deviceChannel<=1) return device;
		else return device+":"+deviceChannel;
	}
	
	public void reset() {
	}

	private List<String> getChannels() {
		List<String> list=new ArrayList<String>();
		for (InterfaceThreads.DeviceThread dt: InterfaceThreads.getDevices()) {
			DeviceInterface di=dt.getDeviceInterface();
			// Each set function that is neither a text nor an on/off function is listed once per
			// interface channel. The first channel gets no suffix and later ones get ":2", ":3"
			// and so on, the form splitChannel parses. Example: handle PS with two channels and
			// setVoltage gives "PS Voltage" and "PS:2 Voltage".
			for (String iff: di.getIFaces().keySet()) 
				if (iff.startsWith("set")&&
						!PopupTestInterface.isTextFunction(iff)&&
						!PopupTestInterface.isOnOffFunction(iff))
					for (int i=0; i<di.getIFaceChannels(); ++i)
						list.add(di.getHandleName()+((i==0)?"":(":"+Integer.toString(i+1)))+" "+iff.substring(3));			
		}
		list.sort(null);
		return list;
	}

	private void buildAdjustParamsMenu() {
		JMenu menu=new FontAdjust.FontMenu("Select param");
		popupMenu.add(menu);
		
		String handle;
		int i;
		FontAdjust.FontMenu subMenu=null;
		String subMenuName=null;
		for (String pp: getChannels()) {
			// <device> <func>
			i=pp.indexOf(' ');
			handle=pp.substring(0,i);
			if (!handle.equals(subMenuName)) {
				subMenu=new FontAdjust.FontMenu(handle);
				menu.add(subMenu);
				subMenuName=handle;
			}

			FontAdjust.FontRadioButtonMenuItem mi=new FontAdjust.FontRadioButtonMenuItem(pp.substring(i+1));
			if (channel!=null)
				if (channel.equals(pp)) mi.setSelected(true);
			mi.setActionCommand("P:"+pp);
			mi.addActionListener(this);
			subMenu.add(mi);
		}
	}
	
	protected void popupMenuAdjust() {
		selectMenu("Select param","P:",
				(channel==null)?null:channel,
						getChannels(),
						' ',this);

		JMenuItem mi=null;
		if (channel!=null) {
			mi=new FontAdjust.FontMenuItem("Add setting");
			mi.setActionCommand("add");
			mi.addActionListener(this);
			popupMenu.add(mi);
		}
		
		// More than one button is required because the off button always counts as one.
		if (buttons.size()>1) {
			mi=new FontAdjust.FontMenuItem("Remove last setting");
			mi.setActionCommand("remove");
			mi.addActionListener(this);
			popupMenu.add(mi);
		}

		mi=new FontAdjust.FontCheckBoxMenuItem("Off while changing");
		mi.setSelected(offWhileChanging);
		mi.setActionCommand("oc");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		addBasicPopupMenu();
	}

	public void setSize(Dimension dim) {
		super.setSize(dim);
		displayLayout(includeName);
	}

	private void addButton(double v) {
		buttons.add(new Button(v,unit));
		buttons.sort(null);
	}

	/**
	 * With on true, the steps are an optional off and pause, then the value via "set"+func, then
	 * switching on, so the new value is in place before the output turns on. Nothing is sent if
	 * the device is not loaded, and both branches end by syncing the device's popup.
	 */
	private void setParam(boolean on,double v) {
		if (on) {
			DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
			if (di!=null) {
				if (offWhileChanging) {
					if (di!=null) di.executeIFace("setOn",deviceChannel,0.0);
					CommInterface.sleep(100);
				}
				di.executeIFace("set"+func,deviceChannel,v);
				di.executeIFace("setOn",deviceChannel,1.0);
			}
		} else {
			DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
			if (di!=null) di.executeIFace("setOn",deviceChannel,0.0);
		}
		DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
		if (di!=null) di.syncPopup();
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("P:")) {
			splitChannel(e.getActionCommand().substring(2));
			displayLayout(includeName);
			changeUnit(unit);
		} else if (e.getActionCommand().equals("add")) {
			// NaN limits pass no range to the dialog; a NaN result means nothing was entered.
			PopupAskValue pav=new PopupAskValue(this,"Add setting",Double.NaN,Double.NaN,Double.NaN);
			if (!Double.isNaN(pav.getValue())) {
				addButton(pav.getValue());
				forceFontResize();
				displayLayout(includeName);
			}
		} else if (e.getActionCommand().equals("remove")) {
			if (buttons.size()>1) { 
				// Removes the last button in the sorted list.
				buttons.remove(buttons.size()-1);
				forceFontResize();
				displayLayout(includeName);
			}
		} else if (e.getActionCommand().equals("F:off")) {
			// The off button reports its click as "F:off"; the value argument is ignored when
			// switching off.
			setParam(false,0.0);
		} else if (e.getActionCommand().equals("oc")) {
			// Only the flag changes; the check box is set from it each time the popup is built.
			offWhileChanging=!offWhileChanging;
		} else if (e.getActionCommand().startsWith("V:")) {
			setParam(true,StringUtil.parseDoubleEE(e.getActionCommand().substring(2)));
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
		sb.append(channel);
		sb.append(" "); 
		sb.append(generateParams()); 
		sb.append(" "); 
		
		if (buttons.size()>1) {
			sb.append("set");
			for (Button b: buttons) {
				// The off button is skipped so only numeric values reach the list, e.g. set:5:12;
				// with only the off button left, a bare "set" is still written.
				if (!b.generateParam().equalsIgnoreCase("Off")) {
					sb.append(":");
					sb.append(b.generateParam());
				}
			}
			sb.append(" ");
		}
		// "oc" is written only when the flag is on, matching setParams, where its presence alone
		// enables it.
		if (offWhileChanging) sb.append("oc ");
		sb.append(generateParamsColor());
		return sb.toString();
}

}
