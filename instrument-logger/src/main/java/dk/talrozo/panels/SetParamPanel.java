/*
 * Shows one button per stored value of a single adjustable parameter and writes that value to the
 * parameter when the button is clicked. setParams resolves the parameter from the first channel
 * and loads the "set" values. validateButtons then trims them to the parameter's range and applies
 * its unit. The popup menu lets the user swap the parameter or add and remove values, and
 * generateScriptCmd writes the same state back as a script line that setParams can read again.
 */
package dk.talrozo.panels;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

public class SetParamPanel extends BasicButtonsPanel implements ActionListener {

	public static String panelName="SetParam";
	
	/**
	 * Null until a parameter is chosen; while null, new buttons get an empty unit and
	 * validateButtons does nothing.
	 */
	protected SetupFormatsAdjuster.AdjustParam param=null;
	
	public SetParamPanel() {
		displayLayout(includeName);
	}

	public String getPanelName() {
		return panelName;
	}
	
	public BasicPanel.ParamsSet getParamsSet() {
		BasicPanel.ParamsSet ps=super.getParamsSet();
		ps.addParams(new String[]{"set"});
		ps.nChannels=1;
		return ps;		
	}

	public void setParams(ParamsSet paramsSet) {
		param=SetupFormatsAdjuster.getAdjustParam(paramsSet.channels.get(0));
		// Values come from the "set" option, e.g. set:1:2.5:5 gives three buttons; without it the
		// current buttons are kept as they are.
		double [] vv=paramsSet.getDoubles("set");
		if (vv!=null) {
			for (double v: vv) addButton(v);
			buttons.sort(null);
			validateButtons();
			forceFontResize();
		}
		if (param!=null) nameLabel.setText(param.getName());
		super.setParams(paramsSet);
	}	

	private void validateButtons() {
		if (param==null) return;
		// Both bounds are inclusive: with min 0 and max 30, a stored 40 is dropped while 0 and 30
		// stay.
		double min=param.getMin();
		double max=param.getMax();
		// Drop settings outside the parameter range
		for (int i=buttons.size()-1; i>=0; --i) 
			if ((buttons.get(i).getValue()<min)||(buttons.get(i).getValue()>max))
				buttons.remove(i);
		// The unit is applied again to every kept button because a newly chosen parameter may use
		// a different unit, and each button is regenerated with it.
		for (Button b: buttons) {
			b.setUnit(param.getUnit());
			b.generateButton();
		}		
		displayLayout(includeName);
	}
	
	public void reset() { }

	protected void popupMenuAdjust() {
		selectMenu("Select param","P:",
				(param==null)?null:param.getName(),
						SetupFormatsAdjuster.listAdjustableParamsNames(false),
						' ',this);

		JMenuItem mi=null;
		if (param!=null) {
			mi=new FontAdjust.FontMenuItem("Add setting");
			mi.setActionCommand("add");
			mi.addActionListener(this);
			popupMenu.add(mi);
		}
		if (buttons.size()>0) {
			List<String> list=new ArrayList<String>();
			for (Button b: buttons) list.add(b.getTitle());
			listMenu("Remove setting","X:",list,' ',this);
		}
		addBasicPopupMenu();
	}

	public void setSize(Dimension dim) {
		super.setSize(dim);
		displayLayout(includeName);
	}

	/**
	 * Sorting after every insert keeps the buttons in order.
	 */
	private void addButton(double v) {
		buttons.add(new Button(v,(param!=null)?param.getUnit():""));
		buttons.sort(null);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("P:")) {
			param=SetupFormatsAdjuster.getAdjustParam(e.getActionCommand().substring(2));
			nameLabel.setText(param.getName());
			validateButtons();
		} else if (e.getActionCommand().equals("add")) {
			// The dialog is bounded by the parameter's min and max; a NaN result means no value
			// was entered, so nothing is added.
			PopupAskValue pav=new PopupAskValue(this,"Add setting",Double.NaN,param.getMin(),param.getMax());
			if (!Double.isNaN(pav.getValue())) {
				addButton(pav.getValue());
				forceFontResize();
				displayLayout(includeName);
			}
		} else if (e.getActionCommand().startsWith("X:")) {
			String remove=e.getActionCommand().substring(2);
			// Only the first button whose title matches is removed, so duplicate values go one at
			// a time; the break ends the loop as soon as the list has changed.
			for (Button b: buttons) {
				if (b.getTitle().equals(remove)) {
					buttons.remove(b);
					break;
				}
			}
			forceFontResize();
			displayLayout(includeName);
		} else if (e.getActionCommand().startsWith("V:")) {
			// V: commands carry the clicked button's value as text, which parseDoubleEE turns back
			// into a number for setParam.
			double v=StringUtil.parseDoubleEE(e.getActionCommand().substring(2));
			param.setParam(v, true);
		}
	}
	
	@Override
	public boolean needData() {
		return false;
	}

	@Override
	public String generateScriptCmd() {
		StringBuilder sb=new StringBuilder();
		sb.append(panelName); 
		sb.append(" ");
		sb.append("\"");
		sb.append((param==null)?"":param.getName());
		sb.append("\" "); 
		sb.append(generateParams()); 
		
		// The values are joined with colons, e.g. set:1:5, and the token is quoted when any value
		// text holds a space so it stays one item in the line.
		if (buttons.size()>0) {
			StringBuilder sbb=new StringBuilder();
			sbb.append("set");
			for (Button b: buttons) {
				sbb.append(":");
				sbb.append(b.generateParam());
			}
			if (sbb.toString().indexOf(' ')>=0) {
				sb.append("\"");
				sb.append(sbb.toString());
				sb.append("\"");
				sb.append(" ");
			} else { 
				sb.append(sbb.toString());
				sb.append(" ");
			}
		}
		sb.append(generateParamsColor());
		return sb.toString();
}

}
