/*
 * A single floating window that sweeps one adjustable parameter (the control) while reading a
 * measured channel (the target), to find the control setting that gives the lowest or highest
 * target, or a chosen target value. A 100 ms Swing timer calls updateControl, which refreshes the
 * readouts every 500 ms. While a search runs, it also advances a phase state machine once per
 * update-speed interval: each step reads the target produced by the previous setting, then writes
 * the next setting. Min and Max compare readings just below and above a centre point and halve the
 * step each round. Value reads both ends of the range, then steps toward the wanted value, halving
 * the step whenever it overshoots. The search ends when the step drops below a third of the
 * minimum change and the result is logged. Static methods manage the one instance and emit script
 * lines that restore it.
 */
package dk.talrozo.main;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * One actionPerformed handles every widget, the timer tick and the menu item, switching on the
 * action command; focusLost reissues a text field's command so leaving a field commits it like
 * pressing Enter.
 */
public class PopupAutoAdjust extends PopupBase implements ActionListener, FocusListener {
	/**
	 * The one open window, or null; windowClosed resets it so the next getPopup builds a new
	 * window.
	 */
	private static PopupAutoAdjust popupAutoAdjust = null;
	
	/**
	 * Fires every 100 ms with the command "Timer"; stopped and dropped when the window is closed.
	 */
	private Timer timer = null;

	private JComboBox<SetupFormatsAdjuster.AdjustParam> controlComboBox = null;
	private JTextField minTextField = null;
	private JTextField maxTextField = null;
	private JTextField minChangeTextField = null;
	private JTextField updateSpeedTextField = null;
	private JComboBox<String> targetComboBox = null;
	private JRadioButton minRadio = null;
	private JRadioButton maxRadio = null;
	private JRadioButton valueRadio = null;
	private JTextField targetTextField = null;
	private Indicator indicator = null;
	private JButton startButton = null;
	private JButton stopButton = null;
	private JLabel controlLabel = null;
	private JLabel targetLabel = null;
	private JLabel errorLabel = null;
	
	/**
	 * Limits captured from the selected control parameter in configForControl, passed as bounds
	 * when the user edits the min and max fields.
	 */
	private double minParamControl = 0;
	private double maxParamControl = 0;
	/**
	 * Search range; these defaults only last until a control is selected and configForControl
	 * replaces them.
	 */
	private double minControl = 0.01;
	private double maxControl = 10;

	/**
	 * lastControl is the centre point for Min and Max, or the current setting for Value; dxControl
	 * is the step, halved as the search closes in.
	 */
	private double lastControl = 0;
	private double dxControl = 0;
	/**
	 * Idle means no search is running, so the timer only refreshes the readouts.
	 */
	private Phase phase = Phase.Idle;
	private Function function = Function.Min;
	/**
	 * In a Value search, records which way the last step went: true after a decrease, false after
	 * an increase; a change of direction halves the step.
	 */
	private boolean direction = true;

	/**
	 * The search stops once dxControl is below minChange / 3; updateSpeed is the time in seconds
	 * between steps.
	 */
	private double minChange = 1;
	private double updateSpeed = 2;

	/**
	 * The target value sought when function is Value.
	 */
	private double targetSetting = 0;
	
	private ValueFormat fmtTarget = null;
	/**
	 * targetValue is the latest reading. In Min and Max, targetLow, targetMid and targetHigh hold
	 * the readings at lastControl - dx, lastControl and lastControl + dx. In Value, targetLow and
	 * targetHigh hold the readings at the two ends of the range.
	 */
	private double targetValue = 0.0;
	private double targetLow = 0;
	private double targetMid = 0;
	private double targetHigh = 0;
	
	private boolean active = false;
	
	/**
	 * Both stay null until the combo boxes fire their "Control" and "Target" actions.
	 */
	private SetupFormatsAdjuster.AdjustParam controlParam = null;
	private String targetParam = null;
			
	/**
	 * Millisecond times at which the next display refresh and the next control step become due.
	 */
	private long displayTimer = 0;
	private long controlTimer = 0;
	
	/**
	 * Private, so the only way to create the window is getPopup. On dispose, the listener stops
	 * the timer and clears the static reference.
	 */
	private PopupAutoAdjust() {
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if(timer != null) {
					timer.stop();
					timer = null;
				}
				popupAutoAdjust = null;
			}
		});

		setPreferredSize(new Dimension(370, 270));
		setSize(new Dimension(370, 270));
		setTitle("Auto adjust");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		definePopupName("AutoAdjusts", true);			
		setOnTop(true);

		layoutForm();

		// javax.swing.Timer delivers on the event dispatch thread, so updateControl runs in turn
		// with the widget handlers. The timer is started after layoutForm so that every field
		// exists before the first tick.
		timer = new Timer(100, this);
		timer.setActionCommand("Timer");
		timer.start();
	}

	/**
	 * Builds the form on a GridBagLayout. n is the row index and is only advanced by the last
	 * component placed in each row.
	 */
	private void layoutForm() {
		setLayout(new GridBagLayout());
			
		GridBagConstraints c = null;
		Dimension dd = new Dimension(50, 20);

		int n = 0;
		
		JPanel readoutPanel = new JPanel();
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = n++;
		c.gridwidth = 5;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 5, 2, 5);
		add(readoutPanel, c);
	
		controlLabel = new FontAdjust.FontLabel("0");
		controlLabel.setInheritsPopupMenu(true);
		readoutPanel.add(controlLabel);
		readoutPanel.add(Box.createHorizontalStrut(10));

		targetLabel = new FontAdjust.FontLabel("0");
		targetLabel.setInheritsPopupMenu(true);
		readoutPanel.add(targetLabel);
		readoutPanel.add(Box.createHorizontalStrut(10));

		errorLabel = new FontAdjust.FontLabel("");
		errorLabel.setInheritsPopupMenu(true);
		readoutPanel.add(errorLabel);

		// The readout labels inherit this menu, so right-clicking a label also offers the copy
		// action.
		JPopupMenu pm = new JPopupMenu();
		readoutPanel.setComponentPopupMenu(pm);
		JMenuItem mi = new JMenuItem("Copy control value to clipboard");
		mi.addActionListener(this);
		mi.setActionCommand("Clipboard");
		pm.add(mi);

		// Control to adjust
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		add(new FontAdjust.FontLabel("Control:"), c);

		// The listener is attached only after the items are added, so filling the list fires no
		// "Control" action.
		controlComboBox = new FontAdjust.FontComboBox<>();
		for(String p : SetupFormatsAdjuster.listAdjustableParamsNames(false))
			controlComboBox.addItem(SetupFormatsAdjuster.getAdjustParam(p));
		controlComboBox.addActionListener(this);
		controlComboBox.setActionCommand("Control");
		controlComboBox.setToolTipText("Control to adjust");
		controlComboBox.setMaximumRowCount(30);

		c =  new GridBagConstraints();
		c.gridx = 1;
        c.gridy = n++;
        c.gridwidth = 2;
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		add(controlComboBox, c);
		
		// Control range
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		add(new FontAdjust.FontLabel("Control range:"), c);

        minTextField = new FontAdjust.FontTextField(6);
		minTextField.addActionListener(this);
		minTextField.setActionCommand("min");
		minTextField.addFocusListener(this);
		minTextField.setToolTipText("Minimum value for control parameter");
		minTextField.setMinimumSize(dd);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		add(minTextField, c);
		
        maxTextField = new FontAdjust.FontTextField(6);
		maxTextField.addActionListener(this);
		maxTextField.setActionCommand("max");
		maxTextField.addFocusListener(this);
		maxTextField.setToolTipText("Maximum value for control parameter");
		maxTextField.setMinimumSize(dd);

		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = n++;
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		add(maxTextField, c);

		// Min change
		c.gridx = 0;
		c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		add(new FontAdjust.FontLabel("Min change:"), c);

		minChangeTextField = new FontAdjust.FontTextField(6);
		minChangeTextField.addActionListener(this);
		minChangeTextField.setActionCommand("MinChange");
		minChangeTextField.addFocusListener(this);
		minChangeTextField.setToolTipText("Minimum change for control value, this is used to stop the adjustment");
		minChangeTextField.setMinimumSize(dd);

		c = new GridBagConstraints();
		c.gridx = 1;
        c.gridy = n++;
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		add(minChangeTextField, c);
		
		// Update rate
		c.gridx = 0;
		c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		add(new FontAdjust.FontLabel("Update speed:"), c);

		updateSpeedTextField = new FontAdjust.FontTextField(6);
		updateSpeedTextField.addActionListener(this);
		updateSpeedTextField.setActionCommand("UpdateSpeed");
		updateSpeedTextField.addFocusListener(this);
		updateSpeedTextField.setToolTipText("Time in seconds between setting control value and reading target value, this must be long enough for target value to be stable");
		updateSpeedTextField.setMinimumSize(dd);

		c = new GridBagConstraints();
		c.gridx = 1;
        c.gridy = n++;
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		add(updateSpeedTextField, c);
		
		// Target parameter
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		add(new FontAdjust.FontLabel("Target:"), c);

		targetComboBox = new FontAdjust.FontComboBox<>();
		for(String p : InterfaceThreads.listChannels(false))
			targetComboBox.addItem(p);
		targetComboBox.addActionListener(this);
		targetComboBox.setActionCommand("Target");
		targetComboBox.setToolTipText("Target parameter to reach");
		targetComboBox.setMaximumRowCount(30);

		c =  new GridBagConstraints();
		c.gridx = 1;
        c.gridy = n++;
        c.gridwidth = 2;
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		add(targetComboBox, c);

		// Find function
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		add(new FontAdjust.FontLabel("Find:"), c);

		JPanel targetPanel = new JPanel();
		
		ButtonGroup bg = new ButtonGroup();
		minRadio = new FontAdjust.FontRadioButton("Min");
		minRadio.addActionListener(this);
		minRadio.setActionCommand("MinRadio");
		minRadio.setSelected(true);
		bg.add(minRadio);
		targetPanel.add(minRadio);
		
		maxRadio = new FontAdjust.FontRadioButton("Max");
		maxRadio.addActionListener(this);
		maxRadio.setActionCommand("MaxRadio");
		bg.add(maxRadio);
		targetPanel.add(maxRadio);

		valueRadio = new FontAdjust.FontRadioButton("Value");
		valueRadio.addActionListener(this);
		valueRadio.setActionCommand("ValueRadio");
		bg.add(valueRadio);
		targetPanel.add(valueRadio);

        targetTextField = new FontAdjust.FontTextField(6);
		targetTextField.addActionListener(this);
		targetTextField.setActionCommand("TargetValue");
		targetTextField.addFocusListener(this);
		targetTextField.setToolTipText("Auto adjust control to reach this value");
		targetTextField.setMinimumSize(dd);
		targetTextField.setEnabled(false);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = n++;
		c.gridwidth = 2;
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		targetPanel.add(targetTextField);
		add(targetPanel, c);
		
		// Start button
		startButton = new FontAdjust.FontButton("Start");
		startButton.addActionListener(this);
		startButton.setActionCommand("Start");
		startButton.setToolTipText("Start adjustment");

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		add(startButton, c);
		
		// Stop button
		stopButton = new FontAdjust.FontButton("Stop");
		stopButton.addActionListener(this);
		stopButton.setActionCommand("Stop");
		stopButton.setToolTipText("Force stop of adjustment");

		c = new GridBagConstraints();
		c.gridx = 0;
        c.gridy = n;
		c.insets = new Insets(2, 5, 2, 5);
		add(stopButton, c);

		indicator = new Indicator();
		indicator.setIndicatorSize(40, 20);
		indicator.setToolTipText("Is on when searching for value");
		indicator.setOn(false);
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = n++;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 5, 2, 5);
		add(indicator, c);

		fillValues();		

		// JComboBox.setSelectedItem fires an action event even when the item is already selected.
		// These calls therefore run the "Control" and "Target" handlers, which set controlParam
		// and targetParam; without them both would stay null.
		if(controlComboBox.getItemCount() > 0)
			controlComboBox.setSelectedIndex(0);
		if(targetComboBox.getItemCount() > 0)
			targetComboBox.setSelectedIndex(0);
		enableControls(true);
		configForControl();
		configForTarget();
	}

	/**
	 * These return, in order, the lower range bound, the upper range bound, the minimum change and
	 * the update speed.
	 */
	public double getStepCurrent() { return minControl; }
	public double getMaxCurrent() { return maxControl; }
	public double getMinVoltage() { return minChange; }
	public double getUpdateSpeed() { return updateSpeed; }
	@Override
	public boolean isActive() { return active; }

	/**
	 * Copies the current numbers into the text fields and selects the radio button for function.
	 * Only Value enables the target field and shows targetSetting in it.
	 */
	private void fillValues() {
		minTextField.setText(StringUtil.formatDoubleEE(minControl, false));
		maxTextField.setText(StringUtil.formatDoubleEE(maxControl, false));
		minChangeTextField.setText(StringUtil.formatDoubleEE(minChange, false));
		updateSpeedTextField.setText(StringUtil.formatDoubleEE(updateSpeed, false));
		
		switch(function) {
			case Min:
				minRadio.setSelected(true);
				break;
			case Max:
				maxRadio.setSelected(true);
				break;
			case Value:
				valueRadio.setSelected(true);
				targetTextField.setEnabled(true);
				targetTextField.setText(StringUtil.formatDoubleEE(targetSetting, false));
				break;
		}
	}	
	
	/**
	 * When either combo box is empty, everything is forced off, so Start can never be pressed
	 * without both a control and a target. Stop stays enabled in all cases.
	 */
	private void enableControls(boolean enable) {
		if(targetComboBox.getItemCount() == 0)
			enable = false;
		if(controlComboBox.getItemCount() == 0)
			enable = false;
		
		controlComboBox.setEnabled(enable);
		minTextField.setEnabled(enable);
		maxTextField.setEnabled(enable);
		minChangeTextField.setEnabled(enable);
		updateSpeedTextField.setEnabled(enable);
		targetComboBox.setEnabled(enable);
		minRadio.setEnabled(enable);
		maxRadio.setEnabled(enable);
		valueRadio.setEnabled(enable);
		targetTextField.setEnabled(enable);
		startButton.setEnabled(enable);
		stopButton.setEnabled(true);
	}

	/**
	 * Writes the value to the parameter and shows it with its unit; controlParam must be non-null.
	 */
	private void setControl(double value) {
		controlParam.setParam(value);
		controlLabel.setText(StringUtil.formatDoubleEE(value)+controlParam.getUnit());			
	}
	
	/**
	 * Runs on every timer tick and decides for itself whether a display refresh or a control step
	 * is due.
	 */
	private void updateControl() {
		long t = System.currentTimeMillis();
		boolean updateDisplay = false;
		boolean updateControl = false;
		
		if(t > displayTimer) {
			updateDisplay = true;
			displayTimer = t + 500;
		}

		// Example: with updateSpeed 2, the next step is due 2000 ms later, so the reading taken at
		// a step comes from a setting that has been in place for about that long.
		if((t > controlTimer) && (phase != Phase.Idle)) {
			updateControl = true;
			controlTimer = t + (long)(updateSpeed * 1000);
		}

		try {
			if(updateDisplay || updateControl) {
				// Refreshes the variables and then reads the target. Any exception here or below
				// is caught at the end and printed, and that tick leaves the search where it was.
				InterfaceThreads.setupVars();
				targetValue = Var.gl.find(targetParam).asDouble();
			}
						
			if(updateDisplay) {
				targetLabel.setText(fmtTarget.format.formatDisplay(targetValue)+fmtTarget.unit);			
				switch(function) {
					case Min: 
						errorLabel.setText("");
						break;
					case Max:
						errorLabel.setText("");
						break;
					case Value:
						// Example: setting 5, reading 5.01 gives dx 0.01 and pct 0.002, shown in
						// ppm; a reading of 5.5 gives pct 0.1, shown as 10%; a reading of 8 gives
						// pct 0.6, so only the absolute error is shown.
						double dx = targetValue - targetSetting;
						String s = "";						
						if(Math.abs(targetValue) > 0) {
							double pct = dx / targetSetting;
							if(Math.abs(pct) < 0.003)
								s = "  "+ValueFormat.formatD0.formatDisplay(pct * 1e6)+"ppm";
							else if(Math.abs(pct) < 0.3)
								s = "  "+ValueFormat.formatD1.formatDisplay(pct * 100)+"%";
						}

						errorLabel.setText("Error: "+fmtTarget.format.formatDisplay(dx)+s);
						break;
				}
			}

			if(updateControl) {
				boolean redo;
				// redo lets AskMax switch to a Value phase and take its first step within the same
				// tick.
				do {
					redo = false;
					switch(phase) {
						// Example with range 0..10: dxControl is 2.5. Min and Max set the centre
						// 5, AskMid reads at 5 and sets 2.5, AskLow reads at 2.5 and sets 7.5,
						// then AskHigh reads at 7.5. Value first sets 0.
						case Start: 
							indicator.setOn(true);
							dxControl = (maxControl - minControl) / 4;
							if(function == Function.Value) {
								lastControl = minControl;
								phase = Phase.AskMin;
							} else {
								lastControl = (minControl + maxControl) / 2;
								phase = Phase.AskMid;
							}
							setControl(lastControl);
							break;
						case AskMid:
							targetMid = targetValue;
							setControl(lastControl - dxControl);
							phase = Phase.AskLow;
							break;
						case AskLow:
							targetLow = targetValue;
							setControl(lastControl + dxControl);
							phase = Phase.AskHigh;
							break;
						// The centre moves to whichever neighbour reads better, and that reading
						// becomes the new mid, so later rounds alternate AskLow and AskHigh
						// without reading the centre again. Example for Min with mid 3, low 2,
						// high 4: the centre becomes 2.5, the mid reading becomes 2, dx becomes
						// 1.25, and the next probe is 1.25.
						case AskHigh:
							targetHigh = targetValue;
							switch(function) {
								case Min:
									if(targetHigh < targetMid) {
										lastControl = lastControl + dxControl;
										targetMid = targetHigh;
									} else if(targetLow < targetMid) {
										lastControl = lastControl - dxControl;
										targetMid = targetLow;
									}
									dxControl = dxControl / 2;
									break;
								case Max:
									if(targetHigh > targetMid) {
										lastControl = lastControl + dxControl;
										targetMid = targetHigh;
									} else if(targetLow > targetMid) {
										lastControl = lastControl - dxControl;
										targetMid = targetLow;
									}
									dxControl = dxControl / 2;
									break;
								// Value never gets here, because Start sends a Value search to
								// AskMin instead.
								case Value:
									break;
							}
							setControl(lastControl - dxControl);
							phase = Phase.AskLow;
							break;
						// The reading is for minControl; the next step reads at maxControl.
						case AskMin:
							targetLow = targetValue;
							setControl(maxControl);
							phase = Phase.AskMax;
							break;
						// Continues only when the wanted value lies strictly between the two end
						// readings. A target that falls as the control rises uses AskValue1, and
						// one that rises uses AskValue2; otherwise the search stops. targetValue
						// and lastControl are reset to the minimum end so that the redo step
						// starts from there.
						case AskMax:
							targetHigh = targetValue;
							direction = false;
							targetValue = targetLow;
							lastControl = minControl;
							if((targetLow > targetSetting) && (targetHigh < targetSetting)) {
								phase = Phase.AskValue1;
								redo = true;
							} else if((targetLow < targetSetting) && (targetHigh > targetSetting)) {
								phase = Phase.AskValue2;
								redo = true;
							} else {
								setActive(false);
							}
							break;
						// Example for AskValue2 with range 0..10 and dx 2.5: a low reading steps
						// to 2.5, then 5.0; if 5.0 overshoots, direction flips, dx halves to 1.25
						// and the setting becomes 3.75.
						case AskValue1:
							if(targetValue > targetSetting) {
								if(direction) {
									direction = false;
									dxControl = dxControl / 2;
								} 
								lastControl = lastControl + dxControl;
							} else {
								if(!direction) {
									direction = true;
									dxControl = dxControl / 2;
								} 
								lastControl = lastControl - dxControl;
							}
							setControl(lastControl);
							break;
						case AskValue2:
							if(targetValue < targetSetting) {
								if(direction) {
									direction = false;
									dxControl = dxControl / 2;
								} 
								lastControl = lastControl + dxControl;
							} else {
								if(!direction) {
									direction = true;
									dxControl = dxControl / 2;
								} 
								lastControl = lastControl - dxControl;
							}
							setControl(lastControl);
							break;
						default:
							break;
					}
				} while(redo);
				
				// Checked after every step. Example: with minChange 0.01 the search stops once dx
				// is below about 0.0033. The log line uses the labels as last displayed, and the
				// control keeps its final setting.
				if(dxControl < minChange / 3) {
					setActive(false);
					String s = ";; Auto adjust "+function.name()+": "+controlLabel.getText()+"   "+targetLabel.getText()+"   "+errorLabel.getText();
					InterfaceThreads.log(s);
				}
			}
		} catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Disposes the window, which stops its timer and a running search, and forgets it, so the
	 * next getPopup creates a new one.
	 */
	public static synchronized void closeAll() {
		if(popupAutoAdjust != null) {
			popupAutoAdjust.dispose();
			popupAutoAdjust = null;
		}
	}

	/**
	 * Returns the open window with focus, or creates one placed 850 px left of and 550 px above
	 * the popups button, clamped at 0. Example: a button at (1000, 400) gives (150, 0).
	 */
	public static synchronized PopupAutoAdjust getPopup() {
		if(popupAutoAdjust != null) {
			popupAutoAdjust.requestFocus();
			return popupAutoAdjust;
		}
		
		popupAutoAdjust = new PopupAutoAdjust();
		
		Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
		p.translate(-850, -550);
		
		if(p.y < 0)
			p.y = 0;		
		if(p.x < 0)
			p.x = 0;		
		popupAutoAdjust.setLocation(p);
		popupAutoAdjust.setVisible(true);
		
		return popupAutoAdjust;
	}
	
	public static void alignGridAll(int pixels) {
		if(popupAutoAdjust != null)
			popupAutoAdjust.alignGrid(pixels);
	}

	/**
	 * Ends a running search but, unlike the Stop button, leaves the control setting and the device
	 * state as they are.
	 */
	public static synchronized void stopAll() {
		if(popupAutoAdjust != null)
			popupAutoAdjust.setActive(false);
	}

	// ----- Callbacks
	private void configForControl() {
		if(controlParam != null) {
			minControl = controlParam.getMin();
			maxControl = controlParam.getMax();
			minParamControl = minControl;
			maxParamControl = maxControl;
			minChange = (maxControl - minControl) / 1000;
		} else {
			minControl = 0;
			maxControl = 0;
			minChange = 1;
		}
		fillValues();
	}

	/**
	 * Looks up the format and unit used for the target readout; it is refreshed each time the
	 * target changes.
	 */
	private void configForTarget() {
		fmtTarget = InterfaceThreads.findValueFormat(targetParam);
	}

	@Override
	public void focusGained(FocusEvent arg0) { }

	/**
	 * The cast holds because only the text fields register this listener.
	 */
	@Override
	public void focusLost(FocusEvent arg0) {
		JTextField tf = (JTextField)arg0.getSource();
		String ac = "";
		if(tf == minTextField) ac = "min";
		else if(tf == maxTextField) ac = "max";
		else if(tf == minChangeTextField) ac = "MinChange";
		else if(tf == targetTextField) ac = "TargetValue";
		else if(tf == updateSpeedTextField) ac = "UpdateSpeed";
		
		if(!ac.isEmpty())
			actionPerformed(new ActionEvent(tf, 0, ac));
	}
	
	/**
	 * Activating sets the Start phase, writes the range minimum and turns the device on; the first
	 * step comes when controlTimer is next due. Deactivating only returns to Idle.
	 */
	private void setActive(boolean active) {
		this.active = active;
		enableControls(!active);
		if(active) {
			phase = Phase.Start;
			setControl(minControl);
			controlParam.setDeviceOn(true);
			indicator.setOn(true);
		} else {
			indicator.setOn(false);
			phase = Phase.Idle;
		}			
	}

	/**
	 * Ignored while a search runs. The control name is matched without regard to case. A target of
	 * "max" or "min" (any case) selects that function; anything else is parsed as a Value setting.
	 * The range, minChange and updateSpeed are assigned after configForControl so they replace its
	 * defaults.
	 */
	public void setParams(String controlChannel, double minValue, double maxValue, double minChange, double updateSpeed, String targetChannel, String target) {
		if(phase != Phase.Idle)
			return;
			
		for(int i = 0; i < controlComboBox.getItemCount(); i++) {
			if(controlChannel.equalsIgnoreCase(controlComboBox.getItemAt(i).getName())) {
				controlComboBox.setSelectedIndex(i);
				break;
			}
		}
		configForControl();

		targetComboBox.setSelectedItem(targetChannel);
		configForTarget();

		if(target.equalsIgnoreCase("max")) {
			function = Function.Max;
		} else if(target.equalsIgnoreCase("min")) {
			function = Function.Min;
		} else {
			function = Function.Value;
			targetSetting = StringUtil.parseDoubleEE(target);
		}
		this.minControl = minValue;
		this.maxControl = maxValue;
		this.minChange = minChange;
		this.updateSpeed = updateSpeed;
		fillValues();
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		String s = arg0.getActionCommand();

		if(s.equals("Control")) {
			controlParam = (SetupFormatsAdjuster.AdjustParam)controlComboBox.getSelectedItem();
			configForControl();
		} else if(s.equals("min")) {
			// The parsed value is passed the limits captured from the selected parameter in
			// configForControl.
			minControl = Support.parseTextFieldDouble(minTextField, 1, false, minParamControl, maxParamControl);
		} else if(s.equals("max")) {
			maxControl = Support.parseTextFieldDouble(maxTextField, 1, false, minParamControl, maxParamControl);
		} else if(s.equals("MinChange")) {
			minChange = Support.parseTextFieldDouble(minChangeTextField, 1, false, 1e-9, 1e6);
		} else if(s.equals("UpdateSpeed")) {
			updateSpeed = Support.parseTextFieldDouble(updateSpeedTextField, 0.5, false, 0.1, 30);
		} else if(s.equals("Target")) {
			targetParam = (String)targetComboBox.getSelectedItem();
			configForTarget();
		} else if(s.equals("TargetValue")) {
			targetSetting = Support.parseTextFieldDouble(targetTextField, 1, false, 1e-9, 1e9);
		} else if(s.equals("MinRadio")) {
			targetTextField.setEnabled(false);
			function = Function.Min;
		} else if(s.equals("MaxRadio")) {
			targetTextField.setEnabled(false);
			function = Function.Max;
		} else if(s.equals("ValueRadio")) {
			targetTextField.setEnabled(true);
			function = Function.Value;
		} else if(s.equals("Start")) {
			setActive(true);
		} else if(s.equals("Stop")) {
			setActive(false);
			if(controlParam != null) {
				setControl(minControl);
				controlParam.setDeviceOn(false);
			}
		} else if(arg0.getActionCommand().equals("Clipboard")) {
			// Copies the control label text, unit included.
			StringSelection stringSelection = new StringSelection(controlLabel.getText());
			Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
			clpbrd.setContents(stringSelection, null);
		} else if(s.equals("Timer")) {
			updateControl();
		}
	}

	// Script functions

	private String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append("#SetAutoAdjust ");
		sb.append(Support.conditionalQuote(controlParam.getName()));
		sb.append(" ");
		sb.append(StringUtil.formatDoubleEE(minControl, false));
		sb.append(" ");
		sb.append(StringUtil.formatDoubleEE(maxControl, false));
		sb.append(" ");
		sb.append(StringUtil.formatDoubleEE(minChange, false));
		sb.append(" ");
		sb.append(StringUtil.formatDoubleEE(updateSpeed, false));
		sb.append(" ");
		sb.append(Support.conditionalQuote(targetParam));
		sb.append(" ");
		
		switch(function){
			case Min:
				sb.append("Min");
				break;
			case Max:
				sb.append("Max");
				break;
			case Value:
				sb.append(StringUtil.formatDoubleEE(targetSetting, false));
				break;
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns an empty list when no window is open; otherwise a line to reopen the window at its
	 * position, followed by its settings once a control parameter is selected.
	 */
	public static List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		
		if(popupAutoAdjust != null) {
			list.add("#ShowPopupSystem AutoAdjust "+popupAutoAdjust.generateLocationParams());
			if(popupAutoAdjust.controlParam != null)
				list.add(popupAutoAdjust.generateScriptCmd());
		}
		
		return list;
	}
	
	/**
	 * Min and Max go Start, AskMid, AskLow, AskHigh, then repeat AskLow and AskHigh. Value goes
	 * Start, AskMin, AskMax, then AskValue1 or AskValue2.
	 */
	private enum Phase {
		Idle, Start, AskMid, AskLow, AskHigh, AskMin, AskMax, AskValue1, AskValue2 };

	private enum Function {
		Min, Max, Value };

}
