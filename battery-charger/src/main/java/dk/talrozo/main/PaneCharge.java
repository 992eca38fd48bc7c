/*
 * Builds the Charge tab: a column of live readouts, a form of charge parameters, Start, Stop and
 * Save chart buttons, and a chart panel beside them. Changing the mode box, or pressing Enter in
 * or leaving a text field, runs actionPerformed. That sets Support.chargeParams.mode, shows only
 * the fields the mode uses, and parses the visible ones back into Support.chargeParams, turning
 * bad ones red. Start turns those parameters into a text command, writes the final logging time to
 * the serial port and hands the command to the logger thread. While the tab is selected, a
 * one-second timer copies Support.lastValues into the readouts and refreshes the chart; getPanel
 * must run first, since it creates every component and the timer.
 */
package dk.talrozo.main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

import dk.talrozo.main.Support.ChargeMode;

public class PaneCharge implements PaneInterface, ActionListener {

	/**
	 * Set only at the end of getPanel; until then actionPerformed returns at once, because the
	 * combo box can fire while items are added, before any text field exists.
	 */
	private boolean initDone = false;
	
	/**
	 * Cleared at the start of each parseFields and set by any visible field that fails to parse;
	 * while it is true, canStart returns false.
	 */
	private boolean parseError = false;
	
	/**
	 * Normal field background, captured in getPanel so a field that parses again is restored after
	 * being shown red.
	 */
	private Color textFieldBackgroundColor;
		
	/**
	 * Created in getPanel and running only between selected and deselected.
	 */
	private Timer timer;
	
	private JComboBox<String> modeComboBox;
	
	private ChargeChartPanel chargeChartPanel;

	/**
	 * Each field sits in its own labelled sub-panel, and enableFields hides that parent panel
	 * rather than the field itself.
	 */
	private JTextField currentTextField, voltageTextField, minCurrentTextField, deltaVoltageTextField, capacityTextField;
	
	private JTextField timeTextField, finalLoggingTimeTextField;
	
	private JButton startButton;
	
	private JButton stopButton;
	
	private JButton saveChartButton;
		
	/**
	 * Output-only readouts, filled by timerUpdate.
	 */
	private JLabel voltageLabel, currentLabel, capacityLabel, temperatureLabel, timeLabel, terminationLabel;

	/**
	 * Stacks a caption above comp in a vertical sub-panel, puts the tooltip on the sub-panel, the
	 * caption and comp, and routes events back to this class. Buttons get this as action listener;
	 * text fields get the initial text, this as action listener and a focus listener. A JComboBox
	 * is neither, so it gets no listener here and initialValue is ignored.
	 */
	private void addWithLabel(JPanel panel, String label, JComponent comp, String initialValue, String tooltip) {
		JPanel p = Support.getPanel(1);
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(p);
		p.setToolTipText(tooltip);
		JLabel l = new JLabel(label);
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		l.setToolTipText(tooltip);
		p.add(l);
		comp.setToolTipText(tooltip);
		if (comp instanceof AbstractButton) {
			((AbstractButton)comp).addActionListener(this);
		} else if (comp instanceof JTextField) {
			((JTextField)comp).setText(initialValue);
			((JTextField)comp).addActionListener(this);
			((JTextField)comp).addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent arg0) {}

				@Override
				public void focusLost(FocusEvent arg0) {
					// Leaving a field re-parses just as Enter does, so a value typed and then
					// tabbed away from is applied; actionPerformed ignores its argument, so null
					// is fine.
					actionPerformed(null);
				}});
		}
		p.add(comp);
		comp.setAlignmentX(Component.LEFT_ALIGNMENT);
	}

	/**
	 * Caption plus readout in their own sub-panel, without the vertical layout or any listener,
	 * since a readout is never edited.
	 */
	private void addWithLabel(JPanel panel, String label, JLabel myLabel, String tooltip) {
		JPanel p = Support.getPanel(1);
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(p);
		p.setToolTipText(tooltip);
		JLabel l = new JLabel(label);
		l.setToolTipText(tooltip);
		p.add(l);
		myLabel.setToolTipText(tooltip);
		p.add(myLabel);
	}
	
	/**
	 * Returns early when called before getPanel has built the fields. Current and final time are
	 * always shown; modes missing from every list below, such as NiMH or LiIon, show only those
	 * two. For example, VoltageTop shows voltage, min current and time.
	 */
	private void enableFields() {
		if (timeTextField == null)
			return;
		voltageTextField.getParent().setVisible(Support.chargeParams.mode == ChargeMode.CCCV || Support.chargeParams.mode == ChargeMode.Voltage || Support.chargeParams.mode == ChargeMode.VoltageTop || Support.chargeParams.mode == ChargeMode.VoltageTime || Support.chargeParams.mode == ChargeMode.CapacityVoltage);
		minCurrentTextField.getParent().setVisible(Support.chargeParams.mode == ChargeMode.CCCV || Support.chargeParams.mode == ChargeMode.VoltageTop);
		deltaVoltageTextField.getParent().setVisible(Support.chargeParams.mode == ChargeMode.dvdt);
		capacityTextField.getParent().setVisible(Support.chargeParams.mode == ChargeMode.Capacity || Support.chargeParams.mode == ChargeMode.CapacityVoltage);
		timeTextField.getParent().setVisible(Support.chargeParams.mode == ChargeMode.VoltageTop || Support.chargeParams.mode == ChargeMode.Time || Support.chargeParams.mode == ChargeMode.VoltageTime);
	}
	
	/**
	 * A hidden field returns 0 without parsing, so leftover or invalid text in a field the mode
	 * does not use can never set parseError. On any exception from Support.parseValue the field
	 * turns red, parseError is set and 0 is returned.
	 */
	private double parseValue(JTextField tf, boolean time, double min, double max) {
		if (!tf.getParent().isVisible())
			return 0;
	    double v = 0;
	    try {
	    	v = Support.parseValue(tf.getText(), time, min, max);
		    tf.setBackground(textFieldBackgroundColor);
	    } catch (Exception e) {
		    tf.setBackground(Color.red);
		    parseError = true;
	    }
	    return v;
	}
	
	/**
	 * Current must be parsed before min current, because min current's upper bound is 90% of the
	 * new current: a current of 1.0 allows a min current up to 0.9. Hidden fields store 0 into the
	 * shared parameters.
	 */
	private void parseFields() {
		parseError = false;
	    Support.chargeParams.current = parseValue(currentTextField, false, 0.05, 1.5);
	    Support.chargeParams.voltage = parseValue(voltageTextField, false, 0.1, 4.5);
	    Support.chargeParams.minCurrent = parseValue(minCurrentTextField, false, 0.001, Support.chargeParams.current * 9.0 / 10.0);
	    Support.chargeParams.deltaVoltage = parseValue(deltaVoltageTextField, false, 0.001, 0.050000000000000003);
	    Support.chargeParams.capacity = parseValue(capacityTextField, false,  0, 50);
	    Support.chargeParams.time = (long)parseValue(timeTextField, true, 0, 36000);
	    Support.chargeParams.finalLoggingTime = (long)parseValue(finalLoggingTimeTextField, true, 0, 36000);
	    
	    // Start availability is recomputed after every parse.
	    startButton.setEnabled(canStart());
	}

	/**
	 * Readouts change only once Support.lastValues exists, and the timestamp is divided by 1000
	 * before formatting. force is passed on to the chart. Every input is disabled while
	 * Support.charging is true and enabled again when it clears.
	 */
	private void timerUpdate(boolean force) {
		if (Support.lastValues != null) {
			timeLabel.setText(Support.formatTime(Support.lastValues.getTimeStamp() / 1000));
		    voltageLabel.setText(Support.nf3.format(Support.lastValues.getVoltage()));
		    currentLabel.setText(Support.nf3.format(Support.lastValues.getCurrent()));
		    capacityLabel.setText(Support.nf3.format(Support.lastValues.getCapacity()));
		    temperatureLabel.setText(Support.nf2.format(Support.lastValues.getTemperature()));
		    terminationLabel.setText(Support.lastTermination);
		}
		chargeChartPanel.update(force);
		startButton.setEnabled(canStart());
		stopButton.setEnabled(Support.charging);
		modeComboBox.setEnabled(!Support.charging);
		currentTextField.setEnabled(!Support.charging);
		voltageTextField.setEnabled(!Support.charging);
	    minCurrentTextField.setEnabled(!Support.charging);
	    deltaVoltageTextField.setEnabled(!Support.charging);
	    capacityTextField.setEnabled(!Support.charging);
	    timeTextField.setEnabled(!Support.charging);
	    finalLoggingTimeTextField.setEnabled(!Support.charging);
	}
	
	@Override
	public JPanel getPanel() {
		// Fires every 1000 ms, but it is not started here; selected starts it.
		timer = new Timer(1000, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				timerUpdate(false);
			}});
		
		JPanel panel = new JPanel();
		
		JPanel sidePanel = new JPanel();
		sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.PAGE_AXIS));
		sidePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		sidePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(sidePanel);
		
		timeLabel = new JLabel("");
		addWithLabel(sidePanel, "Time:", timeLabel, "Time from start of function");
	    
		voltageLabel = new JLabel();
	    addWithLabel(sidePanel, "Voltage:", voltageLabel, "Actual battery voltage");
	    
	    currentLabel = new JLabel();
	    addWithLabel(sidePanel, "Current:", currentLabel, "Actual charge current");
	    
	    capacityLabel = new JLabel();
	    addWithLabel(sidePanel, "Capacity:", capacityLabel, "Capacity charged into battery");
	    
	    temperatureLabel = new JLabel();
	    addWithLabel(sidePanel, "Temperature:", temperatureLabel, "Actual temperature on battery");
	    
	    terminationLabel = new JLabel();
	    addWithLabel(sidePanel, "Last termination:", terminationLabel, "How last function terminated");

	    sidePanel.add(Box.createVerticalStrut(5));

	    JPanel inputPanel = Support.getPanel(1);
	    inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    // Preferred, minimum and maximum size are all the same, so hiding fields does not change
	    // this column's size.
	    Dimension dim = new Dimension(160, 250);
		inputPanel.setPreferredSize(dim);
		inputPanel.setMinimumSize(dim);
		inputPanel.setMaximumSize(dim);

		sidePanel.add(inputPanel);
		
		modeComboBox = new JComboBox<>();
		modeComboBox.setMaximumRowCount(20);
		// The listener is added before the items, so addItem and setSelectedItem may call
		// actionPerformed; initDone makes those calls return at once. Items are the enum's
		// toString values, which actionPerformed matches back to a ChargeMode.
		modeComboBox.addActionListener(this);
	    for (ChargeMode cm : ChargeMode.values())
	    	modeComboBox.addItem(cm.toString());
	    modeComboBox.setSelectedItem(Support.chargeParams.mode.toString());
		// initialValue is null because addWithLabel only uses it for text fields; for the same
		// reason the combo box's listener is added separately above.
		addWithLabel(inputPanel, "Mode", modeComboBox, null, "<html>Charge mode to use:<ul><li>NiMH Standand NiMH with -dv/dt algorithm" +
				"<li>NiMHV Standard voltage based NiMH charge algorithm" +
				"<li>NiMHVT Standard voltage based NiMH charge algorithm with top-off" +
				"<li>LiIon Standard 4.2V LiIon CC/CV charge algorithm" +			
				"<li>LiFePO4 Standard 3.6V LiFePO4 CC/CV charge algorithm" +			
				"<li>dvdt -dv/dt charge algorithm" +			
				"<li>Voltage Charge to voltage measured with current off" +
				"<li>VoltageTop Charge to voltage measured with current off includes a final top-off" +
				"<li>CCCV CC/CV charging" +
				"<br><li>Time Charge for a fixed time" +			
				"<li>Capacity Charge a fixed capacity into battery" +
				"<li>VoltageTime Charge to a specific voltage for specificed time using CC/CV" +
				"<li>CapacityVoltage Charge a specified capacity, but terminate if voltage is reached"+
				"</ul>");
		
		currentTextField = new JTextField(10);
		addWithLabel(inputPanel, "Current", currentTextField, Support.formatFloatInput(Support.chargeParams.current), "Charge current");
		
		voltageTextField = new JTextField(10);
		addWithLabel(inputPanel, "Voltage", voltageTextField, Support.formatFloatInput(Support.chargeParams.voltage), "Terminate at this voltage");
		
		minCurrentTextField = new JTextField(10);
		addWithLabel(inputPanel, "Min. current", minCurrentTextField, Support.formatFloatInput(Support.chargeParams.minCurrent), "Terminate when current drop to this value or use this current as top-off current");

		deltaVoltageTextField = new JTextField(10);
		addWithLabel(inputPanel, "dv", deltaVoltageTextField, Support.formatFloatInput(Support.chargeParams.deltaVoltage), "Terminate when voltage drop this amount, it is a few millivolt");
		
		capacityTextField = new JTextField(10);
		addWithLabel(inputPanel, "Capacity", capacityTextField, Support.formatFloatInput(Support.chargeParams.capacity), "Charge this capacity into the battery");
		
		timeTextField = new JTextField(10);
		addWithLabel(inputPanel, "Time", timeTextField, Support.formatTimeInput(Support.chargeParams.time), "Charge or top-off time");
		
		finalLoggingTimeTextField = new JTextField(10);
		addWithLabel(inputPanel, "Final time", finalLoggingTimeTextField, Support.formatTimeInput(Support.chargeParams.finalLoggingTime), "Time to log after charging is terminated");
		
		JPanel p = Support.getPanel(0);
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		sidePanel.add(p);
		
		startButton = new JButton("Start");
		startButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.add(startButton);
		startButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				startCharge();
			}});
		p.add(Box.createHorizontalStrut(15));
		
		stopButton = new JButton("Stop");
		stopButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		p.add(stopButton);
		stopButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				stopCharge();
			}});
		
		sidePanel.add(Box.createVerticalStrut(10));
		
		saveChartButton = new JButton("Save chart");
		saveChartButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		saveChartButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				chargeChartPanel.saveChart();
			}
		});
		sidePanel.add(saveChartButton);

		chargeChartPanel = new ChargeChartPanel();
		panel.add(chargeChartPanel.getPanel());
		
		// Captured before the first parse can paint any field red.
		textFieldBackgroundColor = timeTextField.getBackground();
	    initDone = true;
		// The first mode lookup, field visibility update and parse, now that every component
		// exists.
		actionPerformed(null);
	    return panel;
	}
	
	/**
	 * Each mode maps to a keyword followed by the parameters it needs, joined by spaces using
	 * Java's default number-to-text conversion. For example, CCCV with current 0.5, voltage 4.2
	 * and min current 0.05 gives "CCCV 0.5 4.2 0.05". cmd stays "stop" for a mode not in the
	 * switch. The buttons are toggled at once rather than waiting for the next timer tick.
	 */
	public void startCharge() {
    	if (!canStart())
    		return;
    	
		stopButton.setEnabled(true);
		startButton.setEnabled(false);

		String cmd = "stop";

		switch (Support.chargeParams.mode) {
		case CCCV: cmd = "CCCV " + Support.chargeParams.current + " " + Support.chargeParams.voltage + " " + Support.chargeParams.minCurrent; break;
		case Capacity: cmd = "CAPACITY " + Support.chargeParams.current + " " + Support.chargeParams.capacity; break;
		case CapacityVoltage: cmd = "CAPVOLT " + Support.chargeParams.current + " " + Support.chargeParams.capacity + " " + Support.chargeParams.voltage + " "; break;
		case dvdt: cmd = "DVDT " + Support.chargeParams.current + " " + Support.chargeParams.deltaVoltage; break;
		case LiIon: cmd = "LiIon " + Support.chargeParams.current; break;
		case LiFePO4: cmd = "LiFePO4 " + Support.chargeParams.current; break;
		case NiMH: cmd = "NiMH " + Support.chargeParams.current; break;
		case NiMHV: cmd = "NiMHV " + Support.chargeParams.current; break;
		case NiMHVT: cmd = "NiMHVT " + Support.chargeParams.current; break;
		case Time: cmd = "TIME " + Support.chargeParams.current + " " + Support.chargeParams.time; break;
		case Voltage: cmd = "VOLTAGE " + Support.chargeParams.current + " " + Support.chargeParams.voltage; break;
		case VoltageTime: cmd = "VOLTTIME " + Support.chargeParams.current + " " + Support.chargeParams.voltage + " " + Support.chargeParams.time; break;
		case VoltageTop: cmd = "VOLTTOP " + Support.chargeParams.current + " " + Support.chargeParams.voltage + " " + Support.chargeParams.minCurrent + " " + Support.chargeParams.time; break;
		default: break;
		}
		// The final logging time goes straight to the port before the logger thread receives the
		// charge command.
		Support.serialInterface.getPort().write("FinalTime " + Support.chargeParams.finalLoggingTime);
		Support.loggerThread.startCharge(cmd);
		chargeChartPanel.updateControls();
	}

	/**
	 * False while any visible field is invalid, a charge is running, or the serial interface is
	 * not open.
	 */
	public boolean canStart() {
		if (parseError || Support.charging || !Support.serialInterface.isOpen())
			return false;
		return true;
	}
	
	/**
	 * Does not check Support.charging first; the button states set here are corrected by the next
	 * timerUpdate from Support.charging.
	 */
	private void stopCharge() {
		Support.loggerThread.stopCharge();
		stopButton.setEnabled(false);
		startButton.setEnabled(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    // Shared by the mode box, the text fields and focus loss. If no ChargeMode's toString
	    // matches the selection, the mode stays unchanged.
	    if (!initDone)
	    	return;
	    String s = (String)modeComboBox.getSelectedItem();
		for (ChargeMode cm : ChargeMode.values())
			if (s.equals(cm.toString())) {
				Support.chargeParams.mode = cm;
				break;
			}
	    enableFields();
	    parseFields();
	}
	
	/**
	 * Delegates to the chart panel.
	 */
	public void saveDirect() {
		chargeChartPanel.saveDirect();
	}

	/**
	 * Redraws the chart and its controls from the whole data set, after it was loaded or cleared.
	 */
	public void updateAll() {
		chargeChartPanel.updateAll();
	}

	@Override
	public void selected() {
		// Starts polling, then forces an immediate refresh so the readouts do not wait a full
		// second. Needs getPanel to have run, since the timer is created there.
		timer.start();
		timerUpdate(true);
		chargeChartPanel.updateControls();
		chargeChartPanel.update(true);
	}

	@Override
	public void deselected() {
		// Stops the timer, so readouts and chart are not updated while another tab is shown.
		timer.stop();
	}

	@Override
	public String getTitle() {
		return "Charge";
	}

}
