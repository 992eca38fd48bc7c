/*
 * Shows a modal popup asking for two numbers, each with an optional starting value and an optional
 * min–max range shown beside its field. Pressing Enter in a field, or moving focus out of one,
 * runs checkFields. checkFields parses both fields, sets ok1 and ok2, and gives failed fields the
 * error background. Enter closes the popup only when both pass. Because the dialog is modal and
 * shown at the end of init, each constructor returns only after the popup closes; the getters then
 * fall back to the starting value for a field that did not pass.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.PopupBase;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PopupAskDualValue extends PopupBase implements ActionListener, FocusListener {
	private JTextField entry1TextField=null;
	private JTextField entry2TextField=null;
	/**
	 * Last parsed entries; the getters report them only while the matching ok flag is set.
	 */
	private double value1=Double.NaN;
	private double value2=Double.NaN;
	/**
	 * Starting values from the caller, shown in the fields when not NaN and returned by the
	 * getters for a field that did not pass; NaN when none was given.
	 */
	private double refValue1=Double.NaN;
	private double refValue2=Double.NaN;
	/**
	 * When set, checkFields also needs value1 strictly below value2 and marks both fields bad
	 * otherwise.
	 */
	private boolean v2AboveV1=false;
	/**
	 * A NaN bound turns its range test off, since any comparison with NaN is false.
	 */
	private double min1=Double.NaN;
	private double max1=Double.NaN;
	private double min2=Double.NaN;
	private double max2=Double.NaN;
	private boolean ok1=false;
	private boolean ok2=false;

	public PopupAskDualValue(JComponent base,String title,String v1,String v2) {
		init(base,title,v1,v2,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN);
	}

	public PopupAskDualValue(JComponent base,String title,String v1,String v2,double v1v,double v2v) {
		init(base,title,v1,v2,v1v,v2v,Double.NaN,Double.NaN,Double.NaN,Double.NaN);
	}

	public PopupAskDualValue(JComponent base,String title,String v1,String v2,double v1v,double v2v,boolean v2AboveV1) {
		// Set before init: init does not return until the modal popup closes, and checkFields
		// needs the flag while the popup is open.
		this.v2AboveV1=v2AboveV1; // implies v2>v1
		init(base,title,v1,v2,v1v,v2v,Double.NaN,Double.NaN,Double.NaN,Double.NaN);
	}

	public PopupAskDualValue(JComponent base,String title,String v1,String v2,double v1v,double v2v,double min1,double max1,double min2,double max2) {
		this.v2AboveV1=false;
		init(base,title,v1,v2,v1v,v2v,min1,max1,min2,max2);
	}

	public PopupAskDualValue(JComponent base,String title,String v1,String v2,double v1v,double v2v,double min1,double max1,double min2,double max2,boolean v2AboveV1) {
		this.v2AboveV1=v2AboveV1; // implies v2>v1
		init(base,title,v1,v2,v1v,v2v,min1,max1,min2,max2);
	}

	private void init(JComponent base,String title,String v1,String v2,double v1v,double v2v,double min1,double max1,double min2,double max2) {
		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		definePopupName(title.replace(" ", ""), false);
		setAlwaysOnTop(true);
		setModal(true);
		refValue1=v1v;
		refValue2=v2v;
		this.min1=min1;
		this.max1=max1;
		this.min2=min2;
		this.max2=max2;

		setLayout(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();

		c.gridx=0; c.gridy=0; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.EAST; c.insets=new Insets(2,5,2,5);
		JLabel label = new FontAdjust.FontLabel(v1);
		add(label,c);
		c.gridx=1; c.gridy=0; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.WEST; c.insets=new Insets(2,5,2,5);
		entry1TextField=new FontAdjust.FontTextField(6);
		if (!Double.isNaN(v1v)) entry1TextField.setText(StringUtil.formatDoubleEE(v1v,false));
		entry1TextField.addActionListener(this);
		entry1TextField.addFocusListener(this);
		add(entry1TextField,c);
		// The range label appears only when both bounds are given, although checkFields still
		// tests a single given bound.
		if (!Double.isNaN(min1) && !Double.isNaN(max1)) {
			c.gridx=2; c.gridy=0; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.CENTER; c.insets=new Insets(2,5,2,5);
			add(new FontAdjust.FontLabel(StringUtil.formatDoubleEE(min1)+" - "+StringUtil.formatDoubleEE(max1)),c);
		}
		c.gridx=0; c.gridy=1; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.EAST; c.insets=new Insets(2,5,2,5);
		label = new FontAdjust.FontLabel(v2);
		add(label,c);
		c.gridx=1; c.gridy=1; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.WEST; c.insets=new Insets(2,5,2,5);
		entry2TextField=new FontAdjust.FontTextField(6);
		if (!Double.isNaN(v2v)) entry2TextField.setText(StringUtil.formatDoubleEE(v2v,false));
		entry2TextField.addActionListener(this);
		entry2TextField.addFocusListener(this);
		add(entry2TextField,c);
		if (!Double.isNaN(min2) && !Double.isNaN(max2)) {
			c.gridx=2; c.gridy=1; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.CENTER; c.insets=new Insets(2,5,2,5);
			add(new FontAdjust.FontLabel(StringUtil.formatDoubleEE(min2)+" - "+StringUtil.formatDoubleEE(max2)),c);
		}

		// Puts the popup's top-left corner at the horizontal middle of base, level with its top;
		// getLocationOnScreen needs base to be showing.
		Point p=base.getLocationOnScreen();
		setLocation(p.x+base.getWidth()/2,p.y);

		pack();
		setVisible(true);
	}

	public void actionPerformed(ActionEvent arg0) {
		checkFields();
		// Both fields are rechecked whichever one fired. Enter in the first field therefore also
		// closes the popup when the second already holds a valid entry.
		if (ok1 && ok2) {
			setVisible(false);
		}
	}


	public double getValue1() {
		// Gives the reference value, possibly NaN, when the field did not pass its last check or
		// was never checked, e.g. when the popup was closed from the window frame.
		return ok1 ? value1 : refValue1;
	}

	public double getValue2() {
		return ok2 ? value2 : refValue2;
	}

	private void checkFields() {
		value1=StringUtil.parseDoubleEE(entry1TextField.getText());
		value2=StringUtil.parseDoubleEE(entry2TextField.getText());
		ok1=!Double.isNaN(value1);
		ok2=!Double.isNaN(value2);
		if (v2AboveV1) {
			// Equal values fail too: value1=5 and value2=5 mark both fields red. If either side is
			// NaN the comparison is false, so only the NaN field fails.
			if (value1>=value2) {
				ok1=false;
				ok2=false;
			}
		}
		// With min1=0 and max1=10, an entry of 12 gives ok1=false; with NaN bounds both tests are
		// false and the entry stands.
		if (value1<min1 || value1>max1) ok1=false;
		if (value2<min2 || value2>max2) ok2=false;

		entry1TextField.setBackground(ok1 ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
		entry2TextField.setBackground(ok2 ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
	}



	/**
	 * Selects the whole text so that typing replaces the shown value.
	 */
	@Override
	public void focusGained(FocusEvent arg0) {
		((JTextField)arg0.getSource()).selectAll();		
	}

	/**
	 * Leaving a field rechecks and recolors both fields but never closes the popup.
	 */
	@Override
	public void focusLost(FocusEvent arg0) {
		checkFields();		
	}

}
