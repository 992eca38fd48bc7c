/*
 * Modal popup that edits the name and text of a ScriptPanel.ScriptEntry. The constructor fills a
 * name field and a scrolling text area from the entry and adds an Ok button below them. It places
 * the popup at the horizontal middle of the base component's top edge, then shows it. Ok rebuilds
 * the entry's script from both fields in one setScript call and hides the popup. Closing the
 * window any other way leaves the entry unchanged.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.PopupBase;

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

public class PopupEditScript extends PopupBase implements ActionListener
{
	private ScriptPanel.ScriptEntry se;
	private JTextField nameTextField=null;
	private JTextArea scriptTextArea=null;

	public PopupEditScript(JComponent base,String title,ScriptPanel.ScriptEntry se)
	{
		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		definePopupName(title.replace(" ",""),false);
		setAlwaysOnTop(true);
		setModal(true);
		
		this.se=se;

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
		// Post-increment keeps the name field on row 0 beside its label and moves the next
		// component to row 1.
		c.gridy=n++;
		c.weightx=1;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,5,5);
		nameTextField=new FontAdjust.FontTextField(10);
		nameTextField.setText(se.getName());
		add(nameTextField,c);

		c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=n++;
		c.gridwidth=10;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,2,5);
		add(new FontAdjust.FontLabel("Script:"),c);

		// Reuses the label's constraint object; weightx and weighty of 1 let the script area take
		// all extra space when the popup is resized.
		c.gridx=0;
		c.gridy=n++;
		c.gridwidth=10;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.WEST;
		c.weightx=1;
		c.weighty=1;
		c.insets=new Insets(2,5,5,5);
		scriptTextArea=new FontAdjust.FontTextArea(5,40);
		scriptTextArea.setText(se.getEditableScript());
		add(new JScrollPane(scriptTextArea),c);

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

		// The popup's left edge goes to the middle of the base component; pack sizes it to its
		// contents before it is shown.
		Point p=base.getLocationOnScreen();
		setLocation(p.x+base.getWidth()/2,p.y);
		pack();
		setVisible(true);
	}

	/**
	 * Both parts are trimmed: the name " Loop " with the text "a=1\n" gives the script
	 * "#;Loop\na=1".
	 */
	public void actionPerformed(ActionEvent event)
	{
		// The name is stored as a "#;" header line in front of the script
		se.setScript("#;"+nameTextField.getText().trim()+"\n"+scriptTextArea.getText().trim());
		setVisible(false);
	}
}
