/*
 * Modal popup that asks the user for one number, optionally limited to whole numbers and to a
 * min–max range. init fills a text field with the given value, adds a range label, places the
 * popup at the horizontal middle of the base component's top edge and shows it. Pressing Enter in
 * the field calls actionPerformed. It stores the number and hides the popup only when the text
 * parses and lies in range. getValue then returns it, or NaN when nothing was accepted.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.PopupBase;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class PopupAskValue extends PopupBase implements ActionListener
{
	private double min;
	private double max;

	private JTextField entryTextField=null;
	/**
	 * Starts as NaN and is set only by an accepted entry; the constructor's value argument only
	 * fills the text field.
	 */
	private double value=Double.NaN;
	private boolean intOnly=false;

	public PopupAskValue(JComponent base,String title,double value,double min,double max)
	{
		init(base,title,value,min,max);
	}
	
	public PopupAskValue(JComponent base,String title,double value,double min,double max,boolean intOnly)
	{
		// Set before init so the mode is in place when the popup is shown.
		this.intOnly=intOnly;
		init(base,title,value,min,max);
	}
	
	private void init(JComponent base,String title,double value,double min,double max)
	{
		this.min=min;
		this.max=max;
		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		definePopupName(title.replace(" ",""),false);
		setAlwaysOnTop(true);
		setModal(true);

		setLayout(new FlowLayout(FlowLayout.CENTER,20,10));

		entryTextField=new FontAdjust.FontTextField(6);
		add(entryTextField);
		if (!Double.isNaN(value)) entryTextField.setText(StringUtil.formatDoubleEE(value,false));
		entryTextField.setActionCommand("enter");
		entryTextField.addActionListener(this);

		// Show the allowed range only when both limits are defined
		if (!Double.isNaN(min) && !Double.isNaN(max))
			add(new FontAdjust.FontLabel(StringUtil.formatDoubleEE(min)+" - "+StringUtil.formatDoubleEE(max)));
		
		Point p=base.getLocationOnScreen();
		setLocation(p.x+base.getWidth()/2,p.y);
		pack();
		setVisible(true);
	}

	public void actionPerformed(ActionEvent event)
	{
		if (event.getActionCommand().equals("enter"))
		{
			if (intOnly)
			{
				try
				{
					// In whole-number mode, text such as "7.5" throws and is caught, so the popup
					// stays open; with min 0 and max 10, "12" is refused and "7" is accepted.
					long v=Long.parseLong(entryTextField.getText());
					if (Double.isNaN(min) || Double.isNaN(max) || (v>=min && v<=max))
					{
						value=v;
						setVisible(false);
					}
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				double v=StringUtil.parseDoubleEE(entryTextField.getText());
				// NaN from parsing means unreadable text; a NaN limit turns the range check off.
				if (!Double.isNaN(v) && (Double.isNaN(min) || Double.isNaN(max) || (v>=min && v<=max)))
				{
					value=v;
					setVisible(false);
				}
			}
			entryTextField.setBackground(Support.colorScheme.errorBackground);
		}
	}
	
	public double getValue()
	{
		return value;
	}
}
