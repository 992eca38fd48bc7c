/*
 * Panel that shows the first value of a selected device in large text, with the lowest and highest
 * value since the last reset in two small labels. The device comes from the saved parameters or
 * from the "D:" popup-menu entries, and both paths look up its interface handle. update reads the
 * value and restarts min/max whenever the device's channel name changes. generateScriptCmd writes
 * the device back as a script command.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.util.List;

public class ReadoutDevicePanel extends BasicLargeNSmallPanel
{
	public static String panelName="DeviceReadout";

	protected String device=null;
	protected String lastChannel="";
	protected DeviceInterface di=null;

	/**
	 * Starts at the extremes so the first valid reading replaces both: readings 3, 5, 2 give min 2
	 * and max 5.
	 */
	protected double min=Double.MAX_VALUE;
	protected double max=-Double.MAX_VALUE;
	protected double currentValue=Double.NaN;

	public ReadoutDevicePanel()
	{
		super(1);
		small1LeftLabel.setToolTipText("Minimum");
		small1RightLabel.setToolTipText("Maximum");
		displayLayout(includeName);
	}

	public String getPanelName()
	{
		return panelName;
	}

	public ParamsSet getParamsSet()
	{
		ParamsSet ps=super.getParamsSet();
		ps.nChannels=1;
		return ps;
	}

	public void setParams(ParamsSet paramsSet)
	{
		super.setParams(paramsSet);
		// The single channel parameter holds a device name.
		device=paramsSet.channels.get(0);
		di=InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
		largeLabel.setToolTipText(device);
	}

	public void update()
	{
		if (!isVisible()) return;

		if (di==null || device==null)
		{
			super.update();
			return;
		}

		// Only value index 0 of the device is shown.
		String channelName=device+"."+di.getValueName(0);
		// A changed channel name restarts min/max tracking
		if (!channelName.equals(lastChannel))
		{
			// This branch is also taken on the first update, since lastChannel starts empty;
			// nothing is drawn until the next call.
			lastChannel=channelName;
			reset();
			return;
		}

		ValueFormat fmt=InterfaceThreads.findValueFormat(channelName);

		largeLabel.setToolTipText(device);

		double v=readValue(channelName);
		if (!Double.isNaN(v))
		{
			currentValue=v;
			if (currentValue>max) max=currentValue;
			if (currentValue<min) min=currentValue;

			update(channelName,fmt.format.formatDisplay(currentValue)+fmt.unit,"Min:"+fmt.format.formatDisplay(min),"Max:"+fmt.format.formatDisplay(max));
		}
		else
			update(channelName,"---","---","---");
	}

	public void reset()
	{
		min=Double.MAX_VALUE;
		max=-Double.MAX_VALUE;
	}

	protected boolean supportReset()
	{
		return true;
	}

	protected void popupMenuAdjust()
	{
		List<String> list=InterfaceThreads.listDeviceHandles();
		selectMenu("Select device","D:",device,list,'.',this);
		super.popupMenuAdjust();
		addBasicPopupMenu();
	}

	public void actionPerformed(ActionEvent event)
	{
		if (event.getActionCommand().startsWith("D:"))
		{
			// substring(2) strips the "D:" prefix from the menu command.
			device=event.getActionCommand().substring(2);
			di=InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
			largeLabel.setToolTipText(device);
			reset();
		}
	}

	public boolean needData()
	{
		return true;
	}

	/**
	 * Produces "DeviceReadout <device> " followed by the general and colour parameters.
	 */
	public String generateScriptCmd()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(device);
		sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return sb.toString();
	}
}
