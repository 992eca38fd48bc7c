/*
 * Shows five values computed by a DataMathReadout, together with the readout's name, in a panel
 * built by BasicLargeNSmallPanel with argument 2. update passes the name and all five formatted
 * strings each time, so a renamed readout appears without extra calls. When the readout is empty,
 * the base update runs instead. Saved settings go to the base panel first and then the readout,
 * and the layout is rebuilt afterwards. Popup commands change a value's format or unit by index or
 * open the equation editor, and each ends by refreshing or resetting the readout and forcing a
 * font resize.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class MathPentaReadoutPanel extends BasicLargeNSmallPanel implements ActionListener {

	public static String panelName = "MathPentaReadout";

	/**
	 * Value index i in this readout is value number i+1 in the menus and commands.
	 */
	protected DataMathReadout dmr = new DataMathReadout(this, 5);
	
	public MathPentaReadoutPanel() {
		super(2);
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
		// The result array is expected to hold at least five entries, one for each value the
		// readout was built for.
		update(dmr.getName(), display[0], display[1], display[2], display[3], display[4]);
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
		ValueFormat.formatMenu(popupMenu, "Format 4", "F4:", dmr.getFormat(3), false, true, this);
		ValueFormat.formatMenu(popupMenu, "Format 5", "F5:", dmr.getFormat(4), false, true, this);
		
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
		mi = new FontAdjust.FontMenuItem("Unit 4");
		mi.setActionCommand("unit4");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontMenuItem("Unit 5");
		mi.setActionCommand("unit5");
		mi.addActionListener(this);
		popupMenu.add(mi);


		mi = new FontAdjust.FontMenuItem("Edit math");
		mi.setActionCommand("math");
		mi.addActionListener(this);
		popupMenu.add(mi);

		// Base-panel items are added after the math items and before the common items.
		super.popupMenuAdjust();
		
		addBasicPopupMenu();
	}

	/**
	 * Action listener for popup menu
	 */
	public void actionPerformed(ActionEvent arg0) {
		// Each format command carries its value number in its prefix, and the text after the three
		// characters is stored, so "F4:abc" sets the format of index 3 to "abc". The prefixes all
		// differ, so the order of these tests does not matter.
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
		} else if (arg0.getActionCommand().startsWith("F4:")) {
			dmr.setFormat(3, arg0.getActionCommand().substring(3));
			dmr.updateHot();
			forceFontResize();
		} else if (arg0.getActionCommand().startsWith("F5:")) {
			dmr.setFormat(4, arg0.getActionCommand().substring(3));
			dmr.updateHot();
			forceFontResize();

		} else if (arg0.getActionCommand().equals("unit1")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(0), 6);
			// The unit popup starts from the current unit, and its text is stored as given.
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
		} else if (arg0.getActionCommand().equals("unit4")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(3), 6);
			dmr.setUnit(3,pat.getText());
			dmr.updateHot();
			forceFontResize();
		} else if (arg0.getActionCommand().equals("unit5")) {
			// ask for new unit name
			PopupAskText pat = new PopupAskText(this, "Enter unit", dmr.getUnit(4), 6);
			dmr.setUnit(4,pat.getText());
			dmr.updateHot();
			forceFontResize();
			
		} else if (arg0.getActionCommand().equals("math")) {
			
			/*
			 *  Edit the equations
			 */
			new PopupEditMath(this, "Math panel", dmr);

			// No name is set here because update reads it from the readout every time.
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
