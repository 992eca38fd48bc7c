/*
 * Shows the result of a user-edited math expression on an analog meter. DataMathReadout holds the
 * expression, name, unit and its own parameters. The panel passes parameter handling, reset and
 * script generation to it and feeds its first result to the analog display adp. Menu actions
 * change the unit, scale orientation, limits and alarm on adp, or open the math editor, and then
 * call update to redraw.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MathAnalogReadoutPanel extends BasicAnalogReadoutPanel implements ActionListener {
	public static String panelName = "MathAnalogReadout";
	
	protected DataMathReadout dmr = new DataMathReadout(this,1);

	public MathAnalogReadoutPanel() {
		nameLabel.setText(dmr.getName());
		displayLayout(includeName);
	}
	
	public ParamsSet getParamsSet() {
		// The math readout adds its own parameters to the base panel's set.
		return dmr.getParamsSet(super.getParamsSet());
	}
	
	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		dmr.setParams(paramsSet);
		
		nameLabel.setText(dmr.getName());
		displayLayout(includeName);
	}
	
	public String getPanelName() {
		return panelName;
	}
	
	public void update() {
		if (!isVisible()) {
			return;
		}
		// With no expression configured, the meter is refreshed without a new value.
		if (dmr.isEmpty()) {
			adp.update();
			return;
		}
		// Only the first result is shown. A null result gives the meter no new value in this
		// update.
		double display[] = dmr.updateDouble();
		if (display != null) {
			adp.updateValue(display[0]);
		}

		if (requestDisplayUpdate) {
			sizeAnalogPanel();
			requestDisplayUpdate = false;
			repaint();
		}
	}
	
	protected void popupMenuAdjust() {
		JMenu menu = null;
		JMenuItem mi = null;

		mi = new FontAdjust.FontMenuItem("Unit");
		mi.setActionCommand("unit");
		mi.addActionListener(this);
		popupMenu.add(mi);

		mi = new FontAdjust.FontMenuItem("Edit math");
		mi.setActionCommand("math");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		menu = new FontAdjust.FontMenu("Scale");
		popupMenu.add(menu);
		mi = new FontAdjust.FontRadioButtonMenuItem("Horizontal");
		if (adp.getScaleType() == ScaleType.Horizontal) {
			mi.setSelected(true);
		}
		mi.setActionCommand("horizontal");
		mi.addActionListener(this);
		menu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Vertical");
		if (adp.getScaleType() == ScaleType.Vertical) {
			mi.setSelected(true);
		}
		mi.setActionCommand("vertical");
		mi.addActionListener(this);
		menu.add(mi);	
		mi = new FontAdjust.FontMenuItem("Limits");
		mi.setActionCommand("limits");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontCheckBoxMenuItem("Alarm");
		mi.setSelected(adp.getAlarm());
		mi.setActionCommand("alarm");
		mi.addActionListener(this);
		popupMenu.add(mi);
		addBasicPopupMenu();
	}
	
	public void reset() {
		super.reset();
		dmr.reset();
	}
	
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getActionCommand().equals("unit")) {
			PopupAskText pat = new PopupAskText(this,"Enter unit",dmr.getUnit(0), 6);
			adp.setUnit(pat.getText());
			update();	
		}
		else if (arg0.getActionCommand().equals("math")) {
			new PopupEditMath(this,"Math panel",dmr);
			nameLabel.setText(dmr.getName());
			// After editing, the panel and math state are reset before the new expression is
			// shown.
			reset();
			update();	
		}
		else if (arg0.getActionCommand().equals("limits")) {
			PopupAskDualValue pav = new PopupAskDualValue(this,"Limits","Lower","Upper",adp.getLower(),adp.getUpper(), true);
			// A NaN in either field means the dialog was cancelled, so both limits stay unchanged.
			if (Double.isNaN(pav.getValue1()) || Double.isNaN(pav.getValue2())) {
	    		return; // Cancel
	    	}
			adp.setLower(pav.getValue1());
			adp.setUpper(pav.getValue2());
			update();
		}
		else if (arg0.getActionCommand().equals("alarm")) {
			adp.setAlarm(!adp.getAlarm());
			update();	
		}
		else if (arg0.getActionCommand().equals("vertical")) {
			adp.setScaleType(ScaleType.Vertical);
			update();	
		}
		else if (arg0.getActionCommand().equals("horizontal")) {
			adp.setScaleType(ScaleType.Horizontal);
			update();	
		}
	}
	
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		// The math parameters come first, then the base panel parameters and colors.
		sb.append(dmr.generateParams());
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return sb.toString();
	}
	

}
