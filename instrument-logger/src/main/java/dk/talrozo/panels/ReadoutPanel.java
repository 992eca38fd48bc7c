/*
 * Panel that shows one channel's value in large text, with the min and max since the last reset.
 * The channel and its value format are set together, either from saved parameters or from the "C:"
 * popup-menu entries. Choosing a channel from the menu also resets min/max. update reads the
 * channel on each cycle and redraws only when a number is available.
 */
package dk.talrozo.panels;

import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;

public class ReadoutPanel extends BasicLargeNSmallPanel
{
	public static String panelName="Readout";

	protected String channel=null;

	/**
	 * Starts at the extremes so the first valid reading sets both: readings 4, 1, 6 give min 1 and
	 * max 6.
	 */
	protected double min=Double.MAX_VALUE;
	protected double max=-Double.MAX_VALUE;
	protected double currentValue=Double.NaN;
	/**
	 * Format used until setParams or a menu choice looks up the channel's own.
	 */
	protected ValueFormat fmt=new ValueFormat("??","",ValueFormat.formatD2);

	public ReadoutPanel()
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
		channel=paramsSet.channels.get(0);
		fmt=InterfaceThreads.findValueFormat(channel);

		largeLabel.setToolTipText(channel);

	}

	public void update()
	{
		if (!isVisible()) return;

		if (channel==null)
		{
			super.update();
			return;
		}

		double v=readValue(channel);
		// An unreadable (NaN) value leaves the labels as last drawn.
		if (!Double.isNaN(v))
		{
			currentValue=v;
			if (currentValue>max) max=currentValue;
			if (currentValue<min) min=currentValue;

			update(channel,fmt.format.formatDisplay(currentValue)+fmt.unit,"Min:"+fmt.format.formatDisplay(min),"Max:"+fmt.format.formatDisplay(max));
		}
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
		selectMenu("Select channel","C:",channel,InterfaceThreads.listChannels(true,"*"),'.',this);
		super.popupMenuAdjust();
		addBasicPopupMenu();
	}

	public void actionPerformed(ActionEvent event)
	{
		if (event.getActionCommand().startsWith("C:"))
		{
			// substring(2) removes the "C:" prefix before the channel name is stored.
			channel=event.getActionCommand().substring(2);
			fmt=InterfaceThreads.findValueFormat(channel);

			largeLabel.setToolTipText(channel);
			reset();
		}
	}

	public boolean needData()
	{
		return true;
	}

	/**
	 * Produces "Readout <channel> " followed by the general and colour parameters.
	 */
	public String generateScriptCmd()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(channel);
		sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return sb.toString();
	}
}
