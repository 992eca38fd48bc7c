/*
 * Shows a single channel's value in large text, formatted with that channel's stored format and
 * unit. The channel is set by script parameters or the popup menu, and either path refreshes the
 * cached format and tooltip.
 */
package dk.talrozo.panels;

import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Simple panel with one value readout.
 */
public class SimpleReadoutPanel extends BasicLargeNSmallPanel implements ActionListener {
	public static String panelName = "SimpleReadout";

	protected String channel = null;
	protected ValueFormat fmt = new ValueFormat("??", "", ValueFormat.formatD2); // default format until a channel is set


	@Override
	public String getPanelName() {
		return panelName;
	}


	public  SimpleReadoutPanel() {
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
		channel = paramsSet.channels.get(0);
		// The format is cached here and on menu selection, so update does not look it up on each
		// refresh.
		fmt = InterfaceThreads.findValueFormat(channel);
		largeLabel.setToolTipText(channel);
	}

	@Override
	public void update() {
		if (channel == null)  {
			super.update();
			return;
		}
		double v = readValue(channel);
		// A NaN reading means no current value, so only the channel name is passed on without a
		// formatted value.
		if (!Double.isNaN(v))
			update(channel, fmt.format.formatDisplay(v)+fmt.unit);
		else
			update(channel);
		
	}


	@Override
	public void reset() {

	}


	@Override
	protected void popupMenuAdjust() {
		selectMenu("Select channel", "C:", channel, InterfaceThreads.listChannels(true,"*"), '.', this);
		super.popupMenuAdjust();
		addBasicPopupMenu();
	}


	public void actionPerformed(ActionEvent arg0) {
		// Strips the "C:" prefix from the menu command to get the channel name.
		if (arg0.getActionCommand().startsWith("C:")) {
			channel = arg0.getActionCommand().substring(2);
			fmt = InterfaceThreads.findValueFormat(channel);
			largeLabel.setToolTipText(channel);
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
		sb.append(channel);
		sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return sb.toString();
	}

}
