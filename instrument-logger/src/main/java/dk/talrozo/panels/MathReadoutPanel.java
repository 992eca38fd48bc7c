/*
 * Shows the single value computed by a DataMathReadout beside the readout's name, in a panel built
 * by BasicLargeNSmallPanel with argument 0. update passes the name and the first formatted string
 * each time. When the readout is empty, it falls back to the base update. The popup offers one
 * format, one unit and the equation editor, and each change updates or resets the readout and
 * forces a font resize.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class MathReadoutPanel extends BasicLargeNSmallPanel implements ActionListener {

	public static String panelName = "MathReadout";

	protected DataMathReadout dmr = new DataMathReadout(this, 1);
	
	public MathReadoutPanel() {
		super(0);
		displayLayout(includeName);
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
		displayLayout(includeName);
	}

	@Override
	public void update() {
		if (dmr.isEmpty()) {
			super.update();
			return;
		}
		String [] display = dmr.update();
		update(dmr.getName(), display[0]);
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

		ValueFormat.formatMenu(popupMenu, "Format", "F:", dmr.getFormat(0), false, true, this);
		
		JMenuItem mi = null;
		mi = new FontAdjust.FontMenuItem("Unit");
		mi.setActionCommand("unit");
		mi.addActionListener(this);
		popupMenu.add(mi);

		mi = new FontAdjust.FontMenuItem("Edit math");
		mi.setActionCommand("math");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		
		super.popupMenuAdjust();
		
		addBasicPopupMenu();
	}

	/**
	 * Action listener for popup menu
	 */
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getActionCommand().startsWith("F:")) {
			// The format prefix here is two characters, so "F:abc" stores "abc".
			dmr.setFormat(0, arg0.getActionCommand().substring(2));
			dmr.updateHot();
			forceFontResize();
		} else if (arg0.getActionCommand().equals("unit")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(0), 6);
			dmr.setUnit(0,pat.getText());
			dmr.updateHot();
			forceFontResize();
		} else if (arg0.getActionCommand().equals("math")) {
			
			/*
			 *  Edit the equations
			 */
			new PopupEditMath(this, "Math panel", dmr);
			// Resetting after the edit restarts the math state; the name needs no refresh because
			// update reads it each time.
			reset();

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
		// The parameter strings are joined with no separator between them.
		sb.append(generateParams());
		sb.append(generateParamsColor());
		
		
		return sb.toString();
	}

}
