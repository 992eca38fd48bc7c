/*
 * Shows a modal popup with one text field prefilled with ref. Enter accepts the text only if it is
 * at most size characters long. Afterwards getText returns the accepted text, or ref when nothing
 * was accepted.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.PopupBase;
import dk.talrozo.main.Support;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class PopupAskText extends PopupBase implements ActionListener {
	private JTextField entryTextField=null;
	private String value="";
	/**
	 * Used both as the field's column width and as the maximum accepted length.
	 */
	private int size=0;

	public PopupAskText(JComponent base,String title,String ref,int size) {
		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		definePopupName(title.replace(" ", ""), false);
		setAlwaysOnTop(true);
		setModal(true);
		value=ref;
		this.size=size;

		setLayout(new FlowLayout(FlowLayout.CENTER,20,10));
		entryTextField=new FontAdjust.FontTextField(size);
		add(entryTextField);
		entryTextField.setText(ref);
		entryTextField.setActionCommand("enter");
		entryTextField.addActionListener(this);
		
		Point p=base.getLocationOnScreen();
		setLocation(p.x+base.getWidth()/2,p.y);

		pack();
		setVisible(true);
	}

	public void actionPerformed(ActionEvent arg0) {
		// Only the "enter" command set on the field itself is handled.
		if (arg0.getActionCommand().equals("enter")) {
			String v=entryTextField.getText();
			// With size 8, a nine-character entry turns red and keeps the popup open, while eight
			// or fewer is stored and hides it.
			if (v.length()>size) {
				entryTextField.setBackground(Support.colorScheme.errorBackground);
			}
			else {
				value=v;
				setVisible(false);
			}
		}
	}

	public String getText() {
		return value;
	}
}
