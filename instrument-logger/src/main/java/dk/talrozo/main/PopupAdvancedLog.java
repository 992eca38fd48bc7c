/*
 * Builds a modal dialog for the logging mode, sample count, trigger condition and log interval,
 * and publishes the choices to InterfaceThreads. Settings live in static fields, so they carry
 * over from one opening of the dialog to the next. Field and combo box edits go through
 * actionPerformed, which checks each value, stores it and marks bad input with the error
 * background. The trigger row is a CardLayout holding three cards: a free expression, a "below"
 * test and an "above" test. When the dialog is confirmed, setTrig turns the active card into one
 * expression string and writes the mode, count and expression into InterfaceThreads.
 */
package dk.talrozo.main;

import dk.talrozo.main.FontAdjust.FontButton;
import dk.talrozo.main.FontAdjust.FontComboBox;
import dk.talrozo.main.FontAdjust.FontLabel;
import dk.talrozo.main.FontAdjust.FontTextField;
import dk.talrozo.main.IconGenerator.IconType;
import dk.talrozo.main.InterfaceThreads.LoggingMode;
import dk.talrozo.util.StringUtil;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class PopupAdvancedLog extends PopupBase implements ActionListener {
	/**
	 * Chooses which trigger card is shown and how setTrig builds the trigger expression.
	 */
	private enum TrigMode {Expression,Below,Above}

	private JTextField intervalTextField;
	private JComboBox<LoggingMode> modeComboBox;
	private JTextField nTextField;
	private JTextField triggerTextField;
	private JTextField belowTextField;
	private JTextField aboveTextField;
	private JPanel triggerPanel;
	private JComboBox<String> belowComboBox;
	private JComboBox<String> aboveComboBox;
	private JButton startButton;

	/**
	 * Static so that the last choices are shown again the next time the dialog opens. The Below
	 * and Above cards share trigChannel and trigValue.
	 */
	private static TrigMode trigMode=TrigMode.Above;
	private static String trigChannel="";
	private static String trigValue="";
	private static String trigExpression="";
	private static double interval=1;
	private static int trigCount=100;
	private static LoggingMode mode=LoggingMode.Normal;

	/**
	 * Lowercased help key mapped to HTML tooltip text. It is filled once by loadHelp and then
	 * shared by every instance and by the renderer.
	 */
	private static Map<String, String> help=null;

	/**
	 * When toDisk is true, the interval row is left out and intervalTextField stays null. The
	 * button then reads "Ok" and only stores the settings. Otherwise it reads "Log" and also calls
	 * CommandProcessor.sysCmdLog with the interval.
	 */
	public PopupAdvancedLog(boolean toDisk) {
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setTitle("Advanced log");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		definePopupName("AdvancedLog",false);

		setLayout(new GridBagLayout());

		GridBagConstraints c=null;
		// Must run before any setToolTipText call below, because those calls read help.
		loadHelp();

		if (!toDisk) {
			c=new GridBagConstraints();
			c.gridx=1;
			c.gridy=0;
			c.insets=new Insets(5,5,5,5);
			c.anchor=GridBagConstraints.EAST;
			add(new FontLabel("Interval:"),c);

			c=new GridBagConstraints();
			c.gridx=2;
			c.gridy=0;
			c.weightx=1;
			c.anchor=GridBagConstraints.WEST;
			c.insets=new Insets(5,5,5,5);
			intervalTextField=new FontTextField(6);
			intervalTextField.setText(Double.toString(interval));
			// Keys are lowercased here because putHelp stores them lowercased.
			intervalTextField.setToolTipText(help.get("IntervalTextField".toLowerCase()));
			intervalTextField.addActionListener(this);
			intervalTextField.setActionCommand("interval");
			// Committing on focus loss means a value that is typed and then left by tabbing or
			// clicking is checked and stored, not only one confirmed with Enter.
			intervalTextField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					actionPerformed(new ActionEvent(intervalTextField,0,"interval"));
				}
			});
			add(intervalTextField,c);
		}

		c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=1;
		c.anchor=GridBagConstraints.EAST;
		c.insets=new Insets(5,5,5,5);
		add(new FontLabel("Mode:"),c);

		c=new GridBagConstraints();
		c.gridx=2;
		c.gridy=1;
		c.weightx=1;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,5,5);
		modeComboBox=new FontComboBox<LoggingMode>();
		for (LoggingMode lm : LoggingMode.values()) {
			modeComboBox.addItem(lm);
		}
		// The selection is set before the listener is attached, so it does not fire the "mode"
		// action. The static mode is copied from the selection here instead.
		modeComboBox.setSelectedItem(InterfaceThreads.loggingMode);
		mode=(LoggingMode)modeComboBox.getSelectedItem();
		modeComboBox.addActionListener(this);
		modeComboBox.setToolTipText(help.get("modeComboBox".toLowerCase()));
		
		modeComboBox.setActionCommand("mode");
		modeComboBox.setMaximumRowCount(30);
		// The renderer shows a tooltip with each mode's help text while the mode is highlighted in
		// the open list.
		modeComboBox.setRenderer(new MyComboBoxRenderer());
		add(modeComboBox,c);

		c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=2;
		c.insets=new Insets(5,5,5,5);
		c.anchor=GridBagConstraints.EAST;
		add(new FontLabel("Samples (N):"),c);

		c=new GridBagConstraints();
		c.gridx=2;
		c.gridy=2;
		c.weightx=1;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,5,5);
		nTextField=new FontTextField(6);
		nTextField.setText(Integer.toString(trigCount));
		nTextField.setToolTipText(help.get("nTextField".toLowerCase()));
		nTextField.addActionListener(this);
		nTextField.setActionCommand("N");
		nTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				actionPerformed(new ActionEvent(nTextField,0,"N"));
			}
		});
		add(nTextField,c);

		c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=3;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(5,5,5,5);
		// The button has an icon and no text. It sends "trigChange" to step to the next trigger
		// card.
		JButton changeButton=new FontButton("");
		changeButton.setIcon(IconGenerator.makeIcon(IconType.FieldChange));
		changeButton.setBorder(null);
		changeButton.setActionCommand("trigChange");
		changeButton.addActionListener(this);
		add(changeButton,c);

		triggerPanel=new JPanel();
		triggerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		triggerPanel.setLayout(new CardLayout());
		JPanel trig1=new JPanel();
		trig1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		trig1.add(new FontLabel("Expression:"));
		trig1.add(Box.createHorizontalStrut(5));
		triggerTextField=new FontTextField(30);
		triggerTextField.setToolTipText(help.get("triggerTextField".toLowerCase()));
		triggerTextField.setText(trigExpression);
		triggerTextField.addActionListener(this);
		triggerTextField.setActionCommand("trigger");
		triggerTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				actionPerformed(new ActionEvent(triggerTextField,0,"trigger"));
			}
		});
		trig1.add(triggerTextField);
		// Cards are added in the order Trig1, Trig2, Trig3. CardLayout.next cycles them in that
		// order and wraps from Trig3 back to Trig1.
		triggerPanel.add(trig1, "Trig1");
		JPanel trig2=new JPanel();
		trig2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		trig2.add(new FontLabel("Trig below:"));
		trig2.add(Box.createHorizontalStrut(5));
		belowComboBox=new FontComboBox<>();
		for (String s : InterfaceThreads.listChannels(true)) {
			belowComboBox.addItem(s);
		}
		// Both channel combos show the same shared trigChannel.
		belowComboBox.setSelectedItem(trigChannel);
		belowComboBox.setActionCommand("belowChannel");
		belowComboBox.addActionListener(this);
		trig2.add(belowComboBox);
		trig2.add(Box.createHorizontalStrut(5));
		belowTextField=new FontTextField(6);
		belowTextField.setText(trigValue);
		belowTextField.addActionListener(this);
		belowTextField.setActionCommand("trigBelow");
		belowTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				actionPerformed(new ActionEvent(belowTextField,0,"trigBelow"));
			}
		});
		trig2.add(belowTextField);
		triggerPanel.add(trig2, "Trig2");
		JPanel trig3=new JPanel();
		trig3.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		trig3.add(new FontLabel("Trig above:"));
		trig3.add(Box.createHorizontalStrut(5));
		aboveComboBox=new FontComboBox<>();
		for (String s : InterfaceThreads.listChannels(true)) {
			aboveComboBox.addItem(s);
		}
		aboveComboBox.setSelectedItem(trigChannel);
		aboveComboBox.setActionCommand("aboveChannel");
		aboveComboBox.addActionListener(this);
		trig3.add(aboveComboBox);
		trig3.add(Box.createHorizontalStrut(5));
		aboveTextField=new FontTextField(6);
		aboveTextField.setText(trigValue);
		aboveTextField.addActionListener(this);
		aboveTextField.setActionCommand("trigAbove");
		aboveTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				actionPerformed(new ActionEvent(aboveTextField,0,"trigAbove"));
			}
		});
		// Falls back to the first channel so that a Below or Above expression has a channel even
		// if neither combo is touched. With no channels, getItemAt(0) returns null, and setTrig
		// writes that as "null".
		if (trigChannel==null || trigChannel.isEmpty()) {
			trigChannel=aboveComboBox.getItemAt(0);
		}
		trig3.add(aboveTextField);
		triggerPanel.add(trig3,"Trig3");

		// Opens the card that matches the remembered trigMode.
		switch (trigMode) {
			case Expression:
				((CardLayout)triggerPanel.getLayout()).show(triggerPanel, "Trig1");
				break;
			case Below:
				((CardLayout)triggerPanel.getLayout()).show(triggerPanel, "Trig2");
				break;
			case Above:
				((CardLayout)triggerPanel.getLayout()).show(triggerPanel, "Trig3");
				break;
			default:
				break;
		}

		c=new GridBagConstraints();
		c.gridx=1;
		c.gridwidth=2;
		c.gridy=3;
		c.anchor=GridBagConstraints.EAST;
		c.insets=new Insets(5,5,5,5);
		add(triggerPanel,c);

		c=new GridBagConstraints();
		c.gridx=2;
		c.gridy=4;
		c.weightx=1;
		c.anchor=GridBagConstraints.EAST;
		c.insets=new Insets(5,5,5,5);
		startButton=new FontButton(toDisk ? "Ok" : "Log");
		startButton.addActionListener(this);
		startButton.setActionCommand(toDisk ? "Ok" : "Log");
		add(startButton,c);

		pack();
		// Called only after every field exists, because it enables and disables all of them by
		// mode.
		setUIEnabled();
	}

	

	/**
	 * Handles every action command in the dialog. The focus listeners also call it directly with
	 * synthetic events.
	 */
	public void actionPerformed(ActionEvent cmd) {
		if (cmd.getActionCommand().equals("Ok")) {
			setTrig();
			setVisible(false);
		} else if (cmd.getActionCommand().equals("Log")) {
			setTrig();
			CommandProcessor.sysCmdLog(interval,null,false);
			setVisible(false);
		} else if (cmd.getActionCommand().equals("trigChange")) {
			((CardLayout)triggerPanel.getLayout()).next(triggerPanel);
			if (belowComboBox.getParent().isVisible()) {
				trigMode=TrigMode.Below;
			} else if (aboveComboBox.getParent().isVisible()) {
				trigMode=TrigMode.Above;
			} else {
				trigMode=TrigMode.Expression;
			}
			// The shared channel and value are copied into the card now shown, so switching
			// between Below and Above keeps the same condition.
			switch (trigMode) {
				case Below:
					belowTextField.setText(trigValue);
					belowComboBox.setSelectedItem(trigChannel);
					break;
				case Above:
					aboveComboBox.setSelectedItem(trigChannel);
					aboveTextField.setText(trigValue);
					break;
				default:
					break;
			}
		} else if (cmd.getActionCommand().equals("belowChannel")) {
			trigChannel=(String)belowComboBox.getSelectedItem();
		} else if (cmd.getActionCommand().equals("aboveChannel")) {
			trigChannel=(String)aboveComboBox.getSelectedItem();
		} else if (cmd.getActionCommand().equals("trigAbove")) {
			try {
				// Used only to validate the text. The raw text is stored and only on success, so a
				// bad entry leaves the previous trigValue in place.
				StringUtil.parseDoubleEE(aboveTextField.getText());
				trigValue=aboveTextField.getText();
				aboveTextField.setBackground(Support.colorScheme.textBackground);
			} catch(Exception e) {
				aboveTextField.setBackground(Support.colorScheme.errorBackground);
			}
		} else if (cmd.getActionCommand().equals("trigBelow")) {
			try {
				StringUtil.parseDoubleEE(belowTextField.getText());
				trigValue=belowTextField.getText();
				belowTextField.setBackground(Support.colorScheme.textBackground);
			} catch(Exception e) {
				belowTextField.setBackground(Support.colorScheme.errorBackground);
			}
		} else if (cmd.getActionCommand().equals("trigger")) {
			trigExpression=triggerTextField.getText();
		} else if (cmd.getActionCommand().equals("interval")) {
			try {
				// A comma is taken as a decimal point, so "0,5" becomes 0.5. The value is stored
				// before the range check, and the 0.01 to 3600 range only sets the background
				// colour.
				interval=Double.parseDouble(intervalTextField.getText().replace(',', '.'));
				if (interval<0.01 || interval>3600) {
					intervalTextField.setBackground(Support.colorScheme.errorBackground);
				} else {
					intervalTextField.setBackground(Support.colorScheme.textBackground);
				}
			} catch (Exception e) {
				intervalTextField.setBackground(Support.colorScheme.errorBackground);
			}
		} else if (cmd.getActionCommand().equals("N")) {
			try {
				// The value is stored before the check, and the range 1 to 10000 only sets the
				// background colour. For example, 20000 is kept but shown with the error
				// background.
				trigCount=StringUtil.parseInt(nTextField.getText());
				if (trigCount<1 || trigCount>10000) {
					nTextField.setBackground(Support.colorScheme.errorBackground);
				} else {
					nTextField.setBackground(Support.colorScheme.textBackground);
				}
			} catch(Exception e) {
				nTextField.setBackground(Support.colorScheme.errorBackground);
			}
		} else if (cmd.getActionCommand().equals("mode")) {
			mode=(LoggingMode)modeComboBox.getSelectedItem();
			setUIEnabled();
		}
	}

	/**
	 * Trigger inputs are enabled only when InterfaceThreads.isTrig accepts the current mode. N is
	 * enabled only for the four modes listed.
	 */
	private void setUIEnabled() {
		triggerTextField.setEnabled(InterfaceThreads.isTrig(mode));
		aboveComboBox.setEnabled(InterfaceThreads.isTrig(mode));
		aboveTextField.setEnabled(InterfaceThreads.isTrig(mode));
		belowComboBox.setEnabled(InterfaceThreads.isTrig(mode));
		belowTextField.setEnabled(InterfaceThreads.isTrig(mode));
		nTextField.setEnabled(mode==LoggingMode.NOnCommand || mode==LoggingMode.NOnTrig || mode==LoggingMode.WhileTrigOrN || mode==LoggingMode.StopOnTrigOrN);
	}
	
	private void putHelp(String key , String value) {
		// Wraps the text in html tags and turns newlines into <br> so that Swing shows a
		// multi-line tooltip. For example, "a\nb" becomes "<html>a<br>b</html>".
		help.put(key.trim().toLowerCase(), new StringBuilder("<html>").append(value.replace("\n", "<br>")).append("</html>").toString());
	}
	
	/**
	 * Copies the dialog state into InterfaceThreads and clears lastTrig and hasTriggered there.
	 * Both "Ok" and "Log" call it before the dialog hides.
	 */
	private void setTrig() {
		InterfaceThreads.loggingMode= mode;
		InterfaceThreads.lastTrig=false;
		InterfaceThreads.hasTriggered=false;
		InterfaceThreads.trigLogCount=trigCount;
		switch (trigMode) {
			case Expression:
				InterfaceThreads.trigExpression=trigExpression;
				break;
			case Below:
				// With channel "A" and value "1,5", Below gives "A<=1.5" and Above gives "A>=1.5".
				// The comma is swapped for a point here, since trigValue keeps the raw text.
				InterfaceThreads.trigExpression=new StringBuilder(String.valueOf(trigChannel)).append("<=").append(trigValue.replace(',', '.')).toString();
				break;
			case Above:
				InterfaceThreads.trigExpression=new StringBuilder(String.valueOf(trigChannel)).append(">=").append(trigValue.replace(',', '.')).toString();
				break;
		}
	}

	/**
	 * Runs only on the first call, when help is still null. A line that starts with a letter
	 * begins a new key. The lines after it, whether indented or empty, are trimmed and joined with
	 * newlines as that key's text. Each finished entry is stored when the next key starts or the
	 * file ends.
	 */
	public void loadHelp() {
		if (help==null) {
			List<String> list=HelpLoader.getHelpFile("LogTriggerHelp");
			StringBuilder sb=new StringBuilder();
			String key="";
			help=new HashMap<>();
			for (String s : list) {
				if (s.length()>0 && Character.isAlphabetic(s.charAt(0))) {
					if (key.length()>0) {
						putHelp(key,sb.toString());
						sb.setLength(0);
					}
					key=s;
				} else {
					if (sb.length()>0) {
						sb.append("\n");
					}
					sb.append(s.trim());
				}
			}
			if (key.length()>0) {
				putHelp(key,sb.toString());
				sb.setLength(0);
			}
		}
	}
	
	/**
	 * Renders each logging mode with its toString text.
	 */
	private static class MyComboBoxRenderer extends BasicComboBoxRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus ) { 

			if ( isSelected ) { 
				setBackground( list.getSelectionBackground() );
				setForeground( list.getSelectionForeground() );
				// An index of -1 is the closed combo's own display cell, which clears the tooltip.
				// Otherwise the list tooltip becomes the help entry for that mode's name in
				// lowercase, or no tooltip if there is none.
				if( -1 < index ) {
					LoggingMode lm=(LoggingMode)list.getModel().getElementAt(index);
					String s=null;
					if (lm!=null) {
						s=help.get(lm.name().toLowerCase());
					}
					list.setToolTipText( s!=null && s.length()>0 ? s : null );
				} else {
					list.setToolTipText(null);
				}
			}
			else { 
				setBackground( list.getBackground() );
				setForeground( list.getForeground() );
			} 

			setFont( list.getFont() );
			setText( ( value == null ) ? "" : value.toString() );
			return this;
		}
	}
	
}
