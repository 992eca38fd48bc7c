/*
 * Shows one channel's value as a row of bits. setChannel() takes the bit count and bit names from
 * the channel's value format, then resets and redraws the panel. update() reads the channel,
 * truncates the value to a long and passes it to the bits panel. The popup menu offers channel
 * choice, bit count and bit order, and actionPerformed() tells these apart by their command
 * strings.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class BitsReadoutPanel extends BasicBitsReadoutPanel implements ActionListener {

	public static String panelName = "BitsReadout";
	private String channel = null;


	public BitsReadoutPanel() {
		nameLabel.setText("--empty--");
		displayLayout(includeName);
	}

	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		// This panel uses exactly one channel.
		ps.nChannels = 1;
		return(ps);
	}
	
	@Override
	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		setChannel(paramsSet.channels.get(0));
		setToolTipText(channel);
		nameLabel.setText(channel);
	}

	
	@Override
	public String getPanelName() {
		return panelName;
	}

	public void update() {
		if (!isVisible()) return;		
		if (channel !=null) {
			double v = readValue(channel);
			if (!Double.isNaN(v)) {
				// NaN readings are skipped, so the last shown bits stay; the cast drops any
				// fraction.
				bp.updateValue((long)v);
			}
		}
		// Resizing happens only when requested, not on every reading.
		if (requestDisplayUpdate) {
			sizeBitsPanel();
			requestDisplayUpdate = false;
			repaint();
		}
	}

	@Override
	protected void popupMenuAdjust() {
		JMenuItem mi = null;
		
		// Channel items carry a "C:" prefix so actionPerformed() can separate the channel name
		// from the other commands.
		selectMenu("Select channel", "C:", channel, InterfaceThreads.listChannels(true, "*"), '.', this);
		
		mi = new FontAdjust.FontMenuItem("Bits");
		mi.setActionCommand("bits");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		mi = new FontAdjust.FontCheckBoxMenuItem("LSB first");
		mi.setSelected(bp.getLsbFirst());
		mi.setActionCommand("lsb");
		mi.addActionListener(this);
		popupMenu.add(mi);		

		addBasicPopupMenu();
	}

	private void setChannel(String channel) {
		this.channel = channel;

		ValueFormat fmt = InterfaceThreads.findValueFormat(channel);
		// Only formats that define digital values supply a bit count and names; otherwise the
		// default names are restored.
		if (fmt.format.digitalValues() > 0) {
			bp.setBits(fmt.format.digitalValues());
			for (int i=0; i < fmt.format.digitalValues(); i++) {
				String n = fmt.format.getValueName(i);
				bp.setBitName(i, n != null ? n : "-");
			}
		} else {
			bp.resetBitNames();
		}
		setToolTipText(channel);
		nameLabel.setText(channel == null?"--empty--":channel);
		reset();
		update();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("C:")) {
			setChannel(e.getActionCommand().substring(2));
		} else if (e.getActionCommand().equals("bits")) {
			// Asks for a bit count between 1 and 32, starting from the current one; a cancelled
			// dialog returns NaN and leaves the count unchanged.
			PopupAskValue pav = new PopupAskValue(this, "Bits", bp.getBits(), 1,32,true);
			if (!Double.isNaN(pav.getValue())) {
				bp.setBits((int)pav.getValue());
			}
		} else if (e.getActionCommand().startsWith("lsb")) {
			bp.setLsbFirst(!bp.getLsbFirst());
		}
	}

	/**
	 * Builds the script line from the panel name, the channel, the general parameters and then the
	 * color parameters.
	 */
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(channel);
		sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return(sb.toString());
	}	
	
}
