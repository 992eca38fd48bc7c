/*
 * Shows a value computed by a DataMathReadout as a row of named bits. update feeds the first long
 * of each result into the bit display bp, and the bit names come from the readout's bitNames
 * variable. Settings load into the base panel first and then the readout. The popup menu can edit
 * the equations, which resets the readout and re-reads the names, or flip the bit order.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class MathBitsReadoutPanel extends BasicBitsReadoutPanel implements ActionListener {

	public static String panelName = "MathBitsReadout";

	protected DataMathReadout dmr = new DataMathReadout(1, true);
	
	public MathBitsReadoutPanel() {
		super();
		nameLabel.setText(dmr.getName());
		setBitNames();
		displayLayout(includeName);
	}
	
	@Override
	/**
	 * get all the settings of the panel design
	 */
	public 	BasicPanel.ParamsSet getParamsSet() {
		return dmr.getParamsSet(super.getParamsSet());
	}

	@Override
	/**
	 * set all the settings of the panel design
	 */
	public void setParams(BasicPanel.ParamsSet paramsSet) {
		super.setParams(paramsSet);
		dmr.setParams(paramsSet);
		nameLabel.setText(dmr.getName());
		displayLayout(includeName);
	
	}

	@Override
	public String getPanelName() {
		return panelName;
	}

	@Override
	public void reset() {
		super.reset();
		dmr.reset();
		setBitNames();
	}

	@Override
	public void update() {
		if (!isVisible())
			return;

		// When the readout is empty, the bit display is only refreshed and no value is computed.
		if (dmr.isEmpty()) {
			bp.update();
			return;
		}

		
		long [] display = dmr.updateLong();
		
		// Only the first result is shown; a null or empty array gives bp no new value.
		if (display != null && display.length >= 1)
			bp.updateValue(display[0]);
		
		// The bits panel is resized on a visible update and only once per request, because the
		// flag is cleared here.
		if (requestDisplayUpdate) {
			sizeBitsPanel();
			requestDisplayUpdate = false;
			repaint();
		}
	}

	@Override
	protected void popupMenuAdjust() {
		JMenuItem mi = null;

		mi = new FontAdjust.FontMenuItem("Edit math");
		mi.setActionCommand("math");
		mi.addActionListener(this);
		popupMenu.add(mi);

		mi = new FontAdjust.FontCheckBoxMenuItem("LSB first");
		mi.setSelected(bp.getLsbFirst());
		mi.setActionCommand("lsb");
		mi.addActionListener(this);
		popupMenu.add(mi);

		addBasicPopupMenu();
		
	}

	private void setBitNames() {
		// Names are split on any run of semicolons, commas or spaces, so "A;B, C" gives three bits
		// named A, B and C. A string made only of separators splits to nothing and falls back to
		// four bits with reset names.
		String[] bitNames = dmr.getVarAsString("bitNames", "B0 B1 B2 B3").split("[;, ]+");
		if (bitNames.length > 0) {
			bp.setBits(bitNames.length);
			for (int i = 0; i < bitNames.length; i++) {
				bp.setBitName(i, bitNames[i]);
			}
		} else {
			bp.setBits(4);
			bp.resetBitNames();
		}
		update();
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {

		if (arg0.getActionCommand().equals("math")) {
			/*
			 * edit the equations
			 */
			new PopupEditMath(this, "Math panel", dmr);

			nameLabel.setText(dmr.getName());
			
			// reset also re-reads the bit names, because the edited readout may define new ones.
			reset();
			update();

		} else if (arg0.getActionCommand().startsWith("lsb")) {
			bp.setLsbFirst(!bp.getLsbFirst());
		}
	}

	@Override
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");

		sb.append(dmr.generateParams());
		sb.append(" ");
		sb.append(generateParams());
		sb.append(generateParamsColor());
		
		
		return sb.toString();
	}

}
