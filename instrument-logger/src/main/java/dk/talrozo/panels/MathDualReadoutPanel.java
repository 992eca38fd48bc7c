/*
 * Shows two values computed by a DataMathReadout under a single name in a dual readout. Each
 * update asks the readout for its formatted strings and hands the first two to the base panel.
 * When the readout is empty, the base update runs instead. Popup commands change a value's format
 * or unit in the readout, then refresh the readout and the fonts; the math command opens the
 * equation editor and resets the readout.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class MathDualReadoutPanel extends BasicDualReadoutPanel implements ActionListener {

	public static String panelName = "MathDualReadout";

	protected DataMathReadout dmr = new DataMathReadout(this, 2);
	
	public MathDualReadoutPanel() {
		// Only the first name slot is used; the second is always passed as an empty string.
		twoNames = false;
		setNames(dmr.getName(), "");
	}

	@Override
	public String getPanelName() {
		return panelName;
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
		setNames(dmr.getName(), "");
	}


	@Override
	public void update() {
		if (dmr.isEmpty()) {
			super.update();
			return;
		}
		
		String [] display = dmr.update();
		update(display[0], display[1]);
		
	}

	@Override
	public void reset() {
		// Only the math state is reset; the base panel's reset is not called.
		dmr.reset();
	}

	@Override
	protected boolean supportReset() {
		return true;
	}

	@Override
	protected void popupMenuAdjust() {

		ValueFormat.formatMenu(popupMenu, "Format 1", "F1:", dmr.getFormat(0), false, true, this);
		ValueFormat.formatMenu(popupMenu, "Format 2", "F2:", dmr.getFormat(1), false, true, this);
		
		JMenuItem mi = null;
		mi = new FontAdjust.FontMenuItem("Unit 1");
		mi.setActionCommand("unit1");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontMenuItem("Unit 2");
		mi.setActionCommand("unit2");
		mi.addActionListener(this);
		popupMenu.add(mi);

		mi = new FontAdjust.FontMenuItem("Edit math");
		mi.setActionCommand("math");
		mi.addActionListener(this);
		popupMenu.add(mi);

		addBasicPopupMenu();
	}

	/**
	 * Action listener for popup menu
	 */
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getActionCommand().startsWith("F1:")) {
			// The format text follows the three-character prefix, so "F1:abc" stores "abc" for the
			// first value.
			dmr.setFormat(0, arg0.getActionCommand().substring(3));
			dmr.updateHot();

			forceFontResize();
			
		} else if (arg0.getActionCommand().startsWith("F2:")) {
			dmr.setFormat(1, arg0.getActionCommand().substring(3));
			dmr.updateHot();


			forceFontResize();

		} else if (arg0.getActionCommand().equals("unit1")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(0), 6);
			// The text returned by the popup is stored as the unit, and the readout is refreshed
			// before the fonts are resized.
			dmr.setUnit(0,pat.getText());
			dmr.updateHot();

			forceFontResize();
			
		} else if (arg0.getActionCommand().equals("unit2")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(1), 6);
			dmr.setUnit(1,pat.getText());
			dmr.updateHot();

			forceFontResize();
			
		} else if (arg0.getActionCommand().equals("math")) {
			
			/*
			 *  Edit the equations
			 */
			new PopupEditMath(this, "Math panel", dmr);

			reset();
			// The name is set again because the edit may have changed it.
			setNames(dmr.getName(),"");

			forceFontResize();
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

		sb.append(dmr.generateParams());
		// The pieces are joined with no separator after the readout's parameters, so any spacing
		// must come from the generated strings.
		sb.append(generateParams());
		sb.append(generateParamsColor());
		
		
		return sb.toString();
	}

}
