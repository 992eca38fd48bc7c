/*
 * Shows two independently chosen channels side by side or stacked, each formatted with the value
 * format found for that channel. setParams and the popup menu set a channel, its format and its
 * tooltip together, then setNames picks the labels. update reads both channels and passes
 * formatted text to the base panel, and generateScriptCmd writes the channels and layout back as a
 * command.
 */
package dk.talrozo.panels;

import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

/**
 * Display two values in the left/right or top/bottom of a single panel. 
 */

public class DualReadoutPanel extends BasicDualReadoutPanel implements ActionListener {
	public static String panelName = "DualReadout";

	protected String channel1 = null;
	protected String channel2 = null;
	/**
	 * These are placeholder formats; update uses a format only once the matching channel is
	 * non-null.
	 */
	protected ValueFormat fmt1 = new ValueFormat("??", "",ValueFormat.formatD2);
	protected ValueFormat fmt2 = new ValueFormat("??", "",ValueFormat.formatD2);
	
	public DualReadoutPanel() {
		displayLayout(true);
	}
	
	@Override
	public String getPanelName() {
		return panelName; 
	}

	@Override
	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		ps.nChannels = 2;
		return ps;
	}

	@Override
	public void setParams(ParamsSet paramSet) {
		channel1 = paramSet.channels.get(0);
		fmt1 = InterfaceThreads.findValueFormat(channel1);
		valueLabel1.setToolTipText(channel1);

		channel2 = paramSet.channels.get(1);
		fmt2 = InterfaceThreads.findValueFormat(channel2);
		valueLabel2.setToolTipText(channel2);

		setNames();
		super.setParams(paramSet);
	}

	@Override
	public void update() {
		// The placeholders stay when a channel is unset, and a reading that is not a number leaves
		// its side unchanged as well.
		String value1 = "888888";
		String value2 = "888888";

		if(channel1 != null) {
			double v = readValue(channel1);
			if(!Double.isNaN(v))
				value1 = fmt1.format.formatDisplay(v) + fmt1.unit;
		}
		if(channel2 != null) {
			double v = readValue(channel2);
			if(!Double.isNaN(v))
				value2 = fmt2.format.formatDisplay(v) + fmt2.unit;
		}
		
		update(value1, value2);
	}

	@Override
	public void reset() {
		// Do nothing
	}

	@Override
	protected void popupMenuAdjust() {
		List<String> list = InterfaceThreads.listChannels(true, "*");
		// The menu wording follows the orientation: left/right when horizontal, top/bottom
		// otherwise.
		selectMenu(horizontal?"Select left channel":"Select top channel", "C1:", channel1, list, '.', this);
		selectMenu(horizontal?"Select right channel":"Select bottom channel", "C2:", channel2, list, '.', this);
		addBasicPopupMenu();
	}

	public void setNames() {
		// Both labels read "--empty--" until both channels are set.
		if(channel1 == null || channel2 == null) {
			super.setNames("--empty--", "--empty--");
			return;
		}
		// The device part is the text before the first dot. "DMM.Voltage" and "DMM.Current" both
		// have index 3 and matching prefixes, so only "DMM" is shown. With no dot or a leading dot
		// (index -1 or 0), or with prefixes of different lengths, both full names are shown.
		int index1 = channel1.indexOf('.');
		int index2 = channel2.indexOf('.');
		
		// Show only the shared device name when both channels are on the same device
		if(index1<=0 || index1!=index2 || !channel1.substring(0,index1).equalsIgnoreCase(channel2.substring(0, index2)))
			super.setNames(channel1, channel2);
		else 
			super.setNames(channel1.substring(0,index1), null);	
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// Unlike the charting panel, a channel change needs no reset, because nothing is stored
		// between updates.
		if (event.getActionCommand().startsWith("C1:")) {
			channel1 = event.getActionCommand().substring(3);
			fmt1 = InterfaceThreads.findValueFormat(channel1);
			valueLabel1.setToolTipText(channel1);
			setNames();
		} else if (event.getActionCommand().startsWith("C2:")) {
			channel2 = event.getActionCommand().substring(3);
			fmt2 = InterfaceThreads.findValueFormat(channel2);
			valueLabel2.setToolTipText(channel2);
			setNames();
		}
	}

	@Override
	public boolean needData() {
		return true;
	}

	@Override
	public String generateScriptCmd() {
		// Writes the panel name, both channels and the common parameters, then "hz " when
		// horizontal, then colors.
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(channel1);
		sb.append(" ");
		sb.append(channel2);
		sb.append(" ");
		sb.append(generateParams());
		if(horizontal)
			sb.append("hz ");
		
		sb.append(generateParamsColor());
		
		return sb.toString();
	}

}
