/*
 * Shows three values computed by a DataMathReadout with the readout's name, in a panel built by
 * BasicLargeNSmallPanel with argument 1. Each update passes the name and the first three formatted
 * strings, or runs the base update when the readout is empty. Settings are saved as the base
 * panel's set passed through the readout, and they load in the same order before the layout is
 * rebuilt. Popup commands map value numbers 1 to 3 onto readout indexes 0 to 2 for format and unit
 * changes.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class MathTripleReadoutPanel extends BasicLargeNSmallPanel implements ActionListener {

	public static String panelName = "MathTripleReadout";

	protected DataMathReadout dmr = new DataMathReadout(this, 3);

	public MathTripleReadoutPanel() {
		super(1);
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
	public 	ParamsSet getParamsSet() {
		// The base panel's settings are gathered first and handed to the readout, and the set it
		// returns is the one saved.
		return dmr.getParamsSet(super.getParamsSet());
	}

	@Override
	/**
	 * set all the settings of the panel design
	 */
	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		dmr.setParams(paramsSet);
		// The layout is rebuilt only after both parts have taken their settings.
		displayLayout(includeName);
	}

	@Override
	public void update() {
		if (dmr.isEmpty()) {
			super.update();
			return;
		}
		String [] display = dmr.update();
		// The result is expected to hold at least three strings, one for each value the readout
		// was built for.
		update(dmr.getName(), display[0], display[1], display[2]);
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
		ValueFormat.formatMenu(popupMenu, "Format 3", "F3:", dmr.getFormat(2), false, true, this);

		JMenuItem mi = null;

		mi = new FontAdjust.FontMenuItem("Unit 1");
		mi.setActionCommand("unit1");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontMenuItem("Unit 2");
		mi.setActionCommand("unit2");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontMenuItem("Unit 3");
		mi.setActionCommand("unit3");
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
		// The text after the three-character prefix is the format, so "F2:abc" sets index 1 to
		// "abc".
		if (arg0.getActionCommand().startsWith("F1:")) {
			dmr.setFormat(0, arg0.getActionCommand().substring(3));
			dmr.updateHot();
			forceFontResize();
		} else if (arg0.getActionCommand().startsWith("F2:")) {
			dmr.setFormat(1, arg0.getActionCommand().substring(3));
			dmr.updateHot();
			forceFontResize();
		} else if (arg0.getActionCommand().startsWith("F3:")) {
			dmr.setFormat(2, arg0.getActionCommand().substring(3));
			dmr.updateHot();
			forceFontResize();

		} else if (arg0.getActionCommand().equals("unit1")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(0), 6);
			dmr.setUnit(0,pat.getText());
			dmr.updateHot();
			forceFontResize();
		} else if (arg0.getActionCommand().equals("unit2")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(1), 6);
			dmr.setUnit(1,pat.getText());
			dmr.updateHot();
			forceFontResize();

		} else if (arg0.getActionCommand().equals("unit3")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(2), 6);
			dmr.setUnit(2,pat.getText());
			dmr.updateHot();
			forceFontResize();

		} else if (arg0.getActionCommand().equals("math")) {

			/*
			 *  Edit the equations
			 */
			new PopupEditMath(this, "Math panel", dmr);

			// Resetting restarts the math state for the edited equations before the fonts are
			// resized.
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
