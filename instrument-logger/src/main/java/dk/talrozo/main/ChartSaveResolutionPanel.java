/*
 * Builds a panel for choosing the image size used when saving a chart: four preset sizes from
 * Support.systemSettings, plus a custom width and height. The static fields carry the last choice
 * across instances, so a new panel opens with the previous selection and custom numbers. The
 * object listens to its own two text fields. Typing in them selects Custom, and Enter or focus
 * loss runs isValid to colour bad input. Calling isValid before getSize avoids a
 * NumberFormatException from the custom fields, because getSize parses them unchecked and also
 * records the choice for next time.
 */
package dk.talrozo.main;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ChartSaveResolutionPanel implements FocusListener, ActionListener, KeyListener {
	private JPanel savePanel;
	/**
	 * Shared by all instances; -1 means no custom size is stored yet, so the constructor fills
	 * both fields from imageResolution[4].
	 */
	private static int lastCustomWidth = -1;
	private static int lastCustomHeight = -1;
	/**
	 * Index 0 to 4 of the button chosen in the last getSize call; 4 means Custom.
	 */
	private static int lastSaveResolution = 0;

	private JRadioButton res1RadioButton = null;
	private JRadioButton res2RadioButton = null;
	private JRadioButton res3RadioButton = null;
	private JRadioButton res4RadioButton = null;
	private JRadioButton res5RadioButton = null;
	
	private JTextField wTextField = null;
	private JTextField hTextField = null;
	
	public ChartSaveResolutionPanel() {
		// Runs only while nothing is stored, so later panels keep the size last confirmed by
		// getSize rather than the setting.
		if (lastCustomWidth < 0)
		{
			lastCustomWidth = Support.systemSettings.imageResolution[4].width;
			lastCustomHeight = Support.systemSettings.imageResolution[4].height;
		}
		
		savePanel = new JPanel();
		BoxLayout bl = new BoxLayout(savePanel, BoxLayout.PAGE_AXIS);
		savePanel.setLayout(bl);
		
		ButtonGroup bg = new ButtonGroup();
		
		res1RadioButton = new FontAdjust.FontRadioButton(Support.systemSettings.getImageRes(0));
		bg.add(res1RadioButton);
		savePanel.add(res1RadioButton);
		// The switch below overrides this default when lastSaveResolution is 1 to 4; the
		// ButtonGroup keeps only one button selected.
		res1RadioButton.setSelected(true);	// default

		res2RadioButton = new FontAdjust.FontRadioButton(Support.systemSettings.getImageRes(1));
		bg.add(res2RadioButton);
		savePanel.add(res2RadioButton);

		res3RadioButton = new FontAdjust.FontRadioButton(Support.systemSettings.getImageRes(2));
		bg.add(res3RadioButton);
		savePanel.add(res3RadioButton);

		res4RadioButton = new FontAdjust.FontRadioButton(Support.systemSettings.getImageRes(3));
		bg.add(res4RadioButton);
		savePanel.add(res4RadioButton);

		res5RadioButton = new FontAdjust.FontRadioButton("Custom");
		bg.add(res5RadioButton);
		savePanel.add(res5RadioButton);
		
		switch(lastSaveResolution)
		{
		case 0:
			res1RadioButton.setSelected(true);
			break;
		case 1:
			res2RadioButton.setSelected(true);
			break;
		case 2:
			res3RadioButton.setSelected(true);
			break;
		case 3:
			res4RadioButton.setSelected(true);
			break;
		case 4:
			res5RadioButton.setSelected(true);
			break;
		}
		
		JPanel p1 = new JPanel();
		p1.add(new FontAdjust.FontLabel("W:"));
		wTextField = new FontAdjust.FontTextField(5);
		wTextField.addActionListener(this);
		wTextField.addFocusListener(this);
		wTextField.addKeyListener(this);
		wTextField.setText(new StringBuilder().append(lastCustomWidth).toString());
		p1.add(wTextField);
		savePanel.add(p1);
		
		JPanel p2 = new JPanel();
		p2.add(new FontAdjust.FontLabel("H:"));
		hTextField = new FontAdjust.FontTextField(5);
		hTextField.addActionListener(this);
		hTextField.addFocusListener(this);
		hTextField.addKeyListener(this);
		hTextField.setText(new StringBuilder().append(lastCustomHeight).toString());
		p2.add(hTextField);
		savePanel.add(p2);
		
	}
	
	public JPanel getPanel() {
		return savePanel;
	}

	public boolean isValid() {
		// Only Custom checks the fields. Width is checked first, and it returns at the first
		// failure, so the height field keeps its old colour then.
		if (res5RadioButton.isSelected()) {
			try {
				int w = Integer.parseInt(wTextField.getText());
				// Width must be 400 to 15000 inclusive; 399 or 15001 turns the field to the error
				// background.
				if ((w < Support.MIN_IMAGE_WIDTH) || (w > Support.MAX_IMAGE_WIDTH)) {
					wTextField.setBackground(Support.colorScheme.errorBackground);
					return false;
				}
				wTextField.setBackground(Support.colorScheme.textBackground);
			}
			catch(Exception ex) {
				// Reached on empty or non-numeric text, where parseInt throws.
				wTextField.setBackground(Support.colorScheme.errorBackground);
				return false;
			}
			try {
				int h = Integer.parseInt(hTextField.getText());
				// Height must be 250 to 10000 inclusive.
				if ((h < Support.MIN_IMAGE_HEIGHT) || (h > Support.MAX_IMAGE_HEIGHT)) {
					hTextField.setBackground(Support.colorScheme.errorBackground);
					return false;
				}
				hTextField.setBackground(Support.colorScheme.textBackground);
			}
			catch(Exception ex) {
				hTextField.setBackground(Support.colorScheme.errorBackground);
				return false;
			}
			return true;
		}
		else {
			return true;
		}
	}

	public Dimension getSize() {
		int w = 0, h = 0;
		if (res1RadioButton.isSelected()) {
			w = Support.systemSettings.imageResolution[0].width;
			h = Support.systemSettings.imageResolution[0].height;
			lastSaveResolution = 0;
			
		}
		else if (res2RadioButton.isSelected()) {
			w = Support.systemSettings.imageResolution[1].width;
			h = Support.systemSettings.imageResolution[1].height;
			lastSaveResolution = 1;
		}
		else if (res3RadioButton.isSelected()) {
			w = Support.systemSettings.imageResolution[2].width;
			h = Support.systemSettings.imageResolution[2].height;
			lastSaveResolution = 2;
		}
		else if (res4RadioButton.isSelected()) {
			w = Support.systemSettings.imageResolution[3].width;
			h = Support.systemSettings.imageResolution[3].height;
			lastSaveResolution = 3;
		}
		else if (res5RadioButton.isSelected()) {
			// Not validated here, so bad text throws from parseInt.
			w = Integer.parseInt(wTextField.getText());
			h = Integer.parseInt(hTextField.getText());
			lastSaveResolution = 4;
			// Stored only for Custom, so the next panel shows these numbers.
			lastCustomWidth = w;
			lastCustomHeight = h;
		}
		return new Dimension(w, h);
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Enter in either size field re-validates at once, so the colour updates.
		isValid();
	}

	@Override
	public void focusGained(FocusEvent arg0) {
		// Selects the whole entry so that typing replaces the old number.
		if (arg0.getComponent() instanceof JTextField)
			((JTextField) (arg0.getComponent())).selectAll();
	}

	@Override
	public void focusLost(FocusEvent arg0) {
		isValid();
	}

	@Override
	public void keyPressed(KeyEvent arg0) {
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
		// Any typing in a size field switches to Custom, so the typed values are the ones
		// validated and used.
		res5RadioButton.setSelected(true);
	}
}
