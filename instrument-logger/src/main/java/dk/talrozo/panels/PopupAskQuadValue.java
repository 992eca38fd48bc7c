/*
 * Shows a modal popup with four labelled number fields, without starting values or ranges.
 * Pressing Enter in any field runs checkFields. checkFields parses all four, gives each unparsable
 * field the error background, and hides the popup once all four parse at the same check. The
 * constructor returns only after the popup is hidden or closed, and the caller then reads the four
 * getters. A field that did not parse at the last check, or was never checked, reads as NaN.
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

public class PopupAskQuadValue extends PopupBase implements ActionListener, FocusListener {
	private JTextField entry1TextField=null;
	private JTextField entry2TextField=null;
	private JTextField entry3TextField=null;
	private JTextField entry4TextField=null;
	/**
	 * NaN until a check runs; each check overwrites it, with NaN for unparsable text.
	 */
	private double value1=Double.NaN;
	private double value2=Double.NaN;
	private double value3=Double.NaN;
	private double value4=Double.NaN;

	/**
	 * Builds the grid row by row: column 0 holds the label, column 1 the six-column field, and
	 * rows 0 to 3 hold the four values.
	 */
	public PopupAskQuadValue(JComponent base,String title,String v1,String v2,String v3,String v4) {
		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		definePopupName(title.replace(" ", ""), false);
		setAlwaysOnTop(true);
		setModal(true);
		setLayout(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();

		c.gridx=0; c.gridy=0; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.EAST; c.insets=new Insets(2,5,2,5);
		JLabel label = new FontAdjust.FontLabel(v1);
		add(label,c);
		c.gridx=1; c.gridy=0; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.WEST; c.insets=new Insets(2,5,2,5);
		entry1TextField=new FontAdjust.FontTextField(6);
		// Each field sends Enter to this popup, which is what triggers checkFields and the
		// possible close.
		entry1TextField.addActionListener(this);
		add(entry1TextField,c);
		c.gridx=0; c.gridy=1; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.EAST; c.insets=new Insets(2,5,2,5);
		label = new FontAdjust.FontLabel(v2);
		add(label,c);
		c.gridx=1; c.gridy=1; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.WEST; c.insets=new Insets(2,5,2,5);
		entry2TextField=new FontAdjust.FontTextField(6);
		entry2TextField.addActionListener(this);
		add(entry2TextField,c);
		c.gridx=0; c.gridy=2; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.EAST; c.insets=new Insets(2,5,2,5);
		label = new FontAdjust.FontLabel(v3);
		add(label,c);
		c.gridx=1; c.gridy=2; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.WEST; c.insets=new Insets(2,5,2,5);
		entry3TextField=new FontAdjust.FontTextField(6);
		entry3TextField.addActionListener(this);
		add(entry3TextField,c);
		c.gridx=0; c.gridy=3; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.EAST; c.insets=new Insets(2,5,2,5);
		label = new FontAdjust.FontLabel(v4);
		add(label,c);
		c.gridx=1; c.gridy=3; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.WEST; c.insets=new Insets(2,5,2,5);
		entry4TextField=new FontAdjust.FontTextField(6);
		entry4TextField.addActionListener(this);
		add(entry4TextField,c);

		// Top-left corner goes to the horizontal middle of base at its top edge;
		// getLocationOnScreen needs base to be on screen.
		Point p=base.getLocationOnScreen();
		setLocation(p.x+base.getWidth()/2,p.y);

		// The popup is modal, so this call blocks until checkFields hides the popup or the window
		// is closed from its frame.
		pack();
		setVisible(true);
	}

	public void actionPerformed(ActionEvent arg0) {
		checkFields();
	}


	/**
	 * Returns the value from the last check. It is NaN after a close from the window frame unless
	 * an earlier Enter parsed this field.
	 */
	public double getValue1() {
		return value1;
	}

	public double getValue2() {
		return value2;
	}

	public double getValue3() {
		return value3;
	}

	public double getValue4() {
		return value4;
	}

	private void checkFields() {
		value1=StringUtil.parseDoubleEE(entry1TextField.getText());
		// Each field is colored on its own, so one bad entry turns only that field red while the
		// others keep the normal background.
		entry1TextField.setBackground(Double.isNaN(value1) ? Support.colorScheme.errorBackground : Support.colorScheme.textBackground);
		value2=StringUtil.parseDoubleEE(entry2TextField.getText());
		entry2TextField.setBackground(Double.isNaN(value2) ? Support.colorScheme.errorBackground : Support.colorScheme.textBackground);
		value3=StringUtil.parseDoubleEE(entry3TextField.getText());
		entry3TextField.setBackground(Double.isNaN(value3) ? Support.colorScheme.errorBackground : Support.colorScheme.textBackground);
		value4=StringUtil.parseDoubleEE(entry4TextField.getText());
		entry4TextField.setBackground(Double.isNaN(value4) ? Support.colorScheme.errorBackground : Support.colorScheme.textBackground);
		// Closing needs all four parsed at the same check. There is no range or order test, so any
		// four parsable numbers are accepted as typed.
		if (!Double.isNaN(value1) && !Double.isNaN(value2) && !Double.isNaN(value3) && !Double.isNaN(value4)) {
			setVisible(false);
		}
	}



	/**
	 * Does nothing here; unlike the dual-value popup, focus entering a field leaves its text
	 * unselected.
	 */
	@Override
	public void focusGained(FocusEvent arg0) {
	}

	@Override
	public void focusLost(FocusEvent arg0) {
		checkFields();		
	}

}
