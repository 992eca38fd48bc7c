/*
 * Shows a modal popup asking for three numbers, each with an optional min–max range shown beside
 * its field. Pressing Enter in a field, or moving focus out of one, runs checkFields. checkFields
 * parses all three, sets ok1 to ok3 from parsing and range, and colors failed fields with the
 * error background. Enter closes the popup only when all three pass. The constructor blocks until
 * the popup is hidden or disposed, after which the getters return the last parsed numbers.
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

public class PopupAskTripleValue extends PopupBase implements ActionListener, FocusListener {
	private JTextField entry1TextField=null;
	private JTextField entry2TextField=null;
	private JTextField entry3TextField=null;
	private double value1=Double.NaN;
	private double value2=Double.NaN;
	private double value3=Double.NaN;
	/**
	 * A NaN bound switches its range test off, since comparisons with NaN are always false.
	 */
	private double min1=Double.NaN;
	private double max1=Double.NaN;
	private double min2=Double.NaN;
	private double max2=Double.NaN;
	private double min3=Double.NaN;
	private double max3=Double.NaN;
	/**
	 * Results of the last checkFields; actionPerformed needs all three true before it hides the
	 * popup.
	 */
	private boolean ok1=false;
	private boolean ok2=false;
	private boolean ok3=false;

	public PopupAskTripleValue(JComponent base,String title,String v1,String v2,String v3) {
		init(base,title,v1,v2,v3,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN);
	}

	/**
	 * Bounds come in min/max pairs, one pair per field in field order; pass NaN for a field with
	 * no limit.
	 */
	public PopupAskTripleValue(JComponent base,String title,String v1,String v2,String v3,double min1,double max1,double min2,double max2,double min3,double max3) {
		init(base,title,v1,v2,v3,min1,max1,min2,max2,min3,max3);
	}

	private void init(JComponent base,String title,String v1,String v2,String v3,double min1,double max1,double min2,double max2,double min3,double max3) {
		// Stored first for checkFields; the layout code below reads the parameters of the same
		// names instead.
		this.min1=min1;
		this.max1=max1;
		this.min2=min2;
		this.max2=max2;
		this.min3=min3;
		this.max3=max3;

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
		entry1TextField.addActionListener(this);
		entry1TextField.addFocusListener(this);
		add(entry1TextField,c);
		// The range label is added only when both bounds are given, though checkFields still tests
		// a lone bound.
		if (!Double.isNaN(min1) && !Double.isNaN(max1)) {
			c.gridx=2; c.gridy=0; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.CENTER; c.insets=new Insets(2,5,2,5);
			add(new FontAdjust.FontLabel(StringUtil.formatDoubleEE(min1)+" - "+StringUtil.formatDoubleEE(max1)),c);
		}
		
		c.gridx=0; c.gridy=1; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.EAST; c.insets=new Insets(2,5,2,5);
		label = new FontAdjust.FontLabel(v2);
		add(label,c);
		c.gridx=1; c.gridy=1; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.WEST; c.insets=new Insets(2,5,2,5);
		entry2TextField=new FontAdjust.FontTextField(6);
		entry2TextField.addActionListener(this);
		entry2TextField.addFocusListener(this);
		add(entry2TextField,c);
		if (!Double.isNaN(min2) && !Double.isNaN(max2)) {
			c.gridx=2; c.gridy=1; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.CENTER; c.insets=new Insets(2,5,2,5);
			add(new FontAdjust.FontLabel(StringUtil.formatDoubleEE(min2)+" - "+StringUtil.formatDoubleEE(max2)),c);
		}

		c.gridx=0; c.gridy=2; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.EAST; c.insets=new Insets(2,5,2,5);
		label = new FontAdjust.FontLabel(v3);
		add(label,c);
		c.gridx=1; c.gridy=2; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.WEST; c.insets=new Insets(2,5,2,5);
		entry3TextField=new FontAdjust.FontTextField(6);
		entry3TextField.addActionListener(this);
		entry3TextField.addFocusListener(this);
		add(entry3TextField,c);
		if (!Double.isNaN(min3) && !Double.isNaN(max3)) {
			c.gridx=2; c.gridy=2; c.fill=GridBagConstraints.HORIZONTAL; c.anchor=GridBagConstraints.CENTER; c.insets=new Insets(2,5,2,5);
			add(new FontAdjust.FontLabel(StringUtil.formatDoubleEE(min3)+" - "+StringUtil.formatDoubleEE(max3)),c);
		}
		
		// Horizontal middle of base at its top edge; getLocationOnScreen needs base to be showing.
		Point p=base.getLocationOnScreen();
		setLocation(p.x+base.getWidth()/2,p.y);

		pack();
		// The popup is modal, so this call blocks and the constructor returns only after the popup
		// closes.
		setVisible(true);
	}

	public void actionPerformed(ActionEvent arg0) {
		checkFields();
		// Enter in any field rechecks all three, so the popup can close from whichever field has
		// the cursor.
		if (ok1 && ok2 && ok3) {
			setVisible(false);
		}
	}


	/**
	 * Returns the last parsed number whatever ok1 says. After a close from the window frame this
	 * can be NaN or a value outside its range.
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
	
	private void checkFields() {
		value1=StringUtil.parseDoubleEE(entry1TextField.getText());
		value2=StringUtil.parseDoubleEE(entry2TextField.getText());
		value3=StringUtil.parseDoubleEE(entry3TextField.getText());
		ok1=!Double.isNaN(value1);
		ok2=!Double.isNaN(value2);
		ok3=!Double.isNaN(value3);
		// With min1=1 and max1=5, entries of 0.5 or 6 set ok1 false and 3 keeps it true; NaN
		// entries already failed above.
		if (value1<min1 || value1>max1) ok1=false;
		if (value2<min2 || value2>max2) ok2=false;
		if (value3<min3 || value3>max3) ok3=false;

		entry1TextField.setBackground(ok1 ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
		entry2TextField.setBackground(ok2 ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
		entry3TextField.setBackground(ok3 ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
	}



	/**
	 * Empty, so focus entering a field does not select its text.
	 */
	@Override
	public void focusGained(FocusEvent arg0) {
	}

	/**
	 * Leaving a field rechecks and recolors all three fields without closing the popup.
	 */
	@Override
	public void focusLost(FocusEvent arg0) {
		checkFields();		
	}

}
