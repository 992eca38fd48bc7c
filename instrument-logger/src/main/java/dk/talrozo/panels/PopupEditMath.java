/*
 * Modal popup that edits the name, init script and update script of a DataMathReadout. The
 * constructor places a name row, two scrolling script areas, a read-only help text and an Ok
 * button in a GridBagLayout, one row each, counted by n. It then positions the popup and shows it.
 * The help text depends on the readout's count of readouts and its bit mode. Ok copies the trimmed
 * texts back into the readout and hides the popup; closing the window any other way leaves the
 * readout unchanged.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.PopupBase;
import dk.talrozo.main.Support;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PopupEditMath extends PopupBase implements ActionListener
{
	private JTextField nameTextField=null;
	private JTextArea initTextArea=null;
	private JTextArea updateTextArea=null;
	
	/**
	 * The readout being edited; it is read to fill the fields and written only in actionPerformed.
	 */
	DataMathReadout dmr=null;

	public PopupEditMath(JComponent base,String title,DataMathReadout dmr)
	{
		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		definePopupName(title.replace(" ",""),false);
		setAlwaysOnTop(true);
		setModal(true);

		this.dmr=dmr;

		setLayout(new GridBagLayout());

		GridBagConstraints c=null;
		int n=0;

		c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=n;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,5,5);
		add(new FontAdjust.FontLabel("Name:"),c);

		c=new GridBagConstraints();
		c.gridx=1;
		// Post-increment: the name field shares row 0 with its label, and the next component
		// starts on row 1.
		c.gridy=n++;
		c.weightx=1;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,5,5);
		nameTextField=new FontAdjust.FontTextField(10);
		nameTextField.setText(dmr.getName());
		add(nameTextField,c);

		c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=n++;
		// A width of 10 columns spans past the two-column name row, so the labels and areas below
		// stretch across the whole popup.
		c.gridwidth=10;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,2,5);
		add(new FontAdjust.FontLabel("Init script:"),c);

		// The label's constraint object is reused, so every field that matters is set again;
		// weighty 1 lets the script area grow when the popup is resized.
		c.gridx=0;
		c.gridy=n++;
		c.gridwidth=10;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.WEST;
		c.weightx=1;
		c.weighty=1;
		c.insets=new Insets(2,5,5,5);
		initTextArea=new Support.PopupTextArea(5,40);
		initTextArea.setText(dmr.getInitScript());
		add(new JScrollPane(initTextArea),c);

		c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=n++;
		c.gridwidth=10;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,2,5);
		add(new FontAdjust.FontLabel("Update script:"),c);

		c.gridx=0;
		c.gridy=n++;
		c.gridwidth=10;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.WEST;
		c.weightx=1;
		c.weighty=1;
		c.insets=new Insets(2,5,5,5);
		updateTextArea=new Support.PopupTextArea(5,40);
		updateTextArea.setText(dmr.getUpdateScript());
		add(new JScrollPane(updateTextArea),c);

		c.gridx=0;
		c.gridy=n++;
		c.gridwidth=10;
		c.insets=new Insets(0,5,0,5);
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.WEST;
		c.weightx=0;
		c.weighty=1;
		JTextArea infoTextArea=new FontAdjust.FontTextArea(8,30);
		String display="";
		// Several readouts get numbered variables: with 3 readouts the line starts "display1,
		// display2, display3:", while exactly 1 gives the single name "display".
		if (dmr.getReadouts()!=1)
		{
			for (int i=0;i<dmr.getReadouts();i++)
			{
				if (display.length()>0) display+=", ";
				display+="display"+(i+1);
			}
			display+=": Values will be show on display, these vars can be used to sum values.\n";
		}
		else
			display="display: Value will be show on display, this var can be used to sum values.\n";


		// The bitNames line is included only when the readout is in bit mode.
		infoTextArea.setText("Init is used to create variables with \"var name;\"\n"+
							 "Update is used for each update and must assign the result to display\n"+
							 "Use the column names to access the actual values, press INS for list\n"+
							 "It is possible to use functions with direct device access, but it is not recommended\n\n"+
							 "Predefined variables:\n"+
							 (dmr.isBits() ? "bitNames: String with bit names, number of names defines number of bits\n" : "")+
							 "time: Time since panel started or reset pressed in seconds\n"+
							 "dt: Time since last update in seconds\n"+
							 display
				);
		infoTextArea.setEditable(false);
		infoTextArea.setLineWrap(true);
		// setText leaves the caret at the end, so it is moved back to make the scroll pane open at
		// the top of the help.
		infoTextArea.setCaretPosition(0);
		add(new JScrollPane(infoTextArea),c);

		c.gridx=0;
		c.gridy=n++;
		c.gridwidth=10;
		c.weightx=0;
		c.weighty=0;
		c.anchor=GridBagConstraints.EAST;
		c.insets=new Insets(2,5,5,5);
		JButton okButton=new FontAdjust.FontButton("Ok");
		okButton.addActionListener(this);
		add(okButton,c);

		Point p=base.getLocationOnScreen();
		setLocation(p.x+base.getWidth()/2,p.y);
		pack();
		setVisible(true);
	}

	public void actionPerformed(ActionEvent event)
	{
		// All three texts are trimmed, so leading and trailing blank lines are not stored.
		dmr.setName(nameTextField.getText().trim());
		dmr.setInitScript(initTextArea.getText().trim());
		dmr.setUpdateScript(updateTextArea.getText().trim());
		
		setVisible(false);
	}
}
