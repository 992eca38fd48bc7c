/*
 * Runs a timed logging sequence from a single always-on-top window: an optional lead-in, devices
 * turned on, logging until a stop condition (elapsed time, a channel leaving a min/max range, or
 * an expression turning true), devices turned off, then a trailing delay before logging stops. One
 * shared instance lives in the static popup field. getPopup creates it on demand, and closing the
 * window clears it. A 300 ms Swing timer calls update, which moves through the states idle, init,
 * logging, final and back to idle. Text fields store parsed values into the fields through
 * actionPerformed, both on Enter and on focus loss. The same settings can be exported as script
 * lines that rebuild the popup, or as a log script that performs the whole run with delays and
 * loops.
 */
package dk.talrozo.main;

import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Class that controls logging based on time/expression
 * 
 */
public class PopupLogEvent extends PopupBase implements ActionListener, FocusListener {	
	/**
	 * The shared instance, or null when no window exists. getPopup creates it, and windowClosed
	 * and closeAll set it back to null.
	 */
	static PopupLogEvent popup=null;
	/**
	 * True only after update has finished the final stage of a run. start, stop and setParams
	 * clear it again.
	 */
	public static boolean isPopupAlarm() {if (popup!=null && popup.isAlarm) return true; else return false;}
	private JPanel cardPanel;
	private JComboBox<String> channelComboBox;
	private JTextField minTextField,maxTextField;	
	private JTextField timeTextField;
	private JTextField expressionTextField;
	private JButton inputFormatButton;	
	private JTextField initTimeTextField,finalTimeTextField,logIntervalTextField;
	private Indicator indicator;
	private JButton onCmdsButton,offCmdsButton;
	private JButton startButton,stopButton;
	private List<String> devices=null;
	/**
	 * These sentinels mean "no limit". setParams shows any value beyond ±1E307 as an empty field,
	 * and doGenerateLogScript leaves a bound out of the while test when it equals the sentinel.
	 */
	private double min=-Double.MAX_VALUE,max=Double.MAX_VALUE; 
	/**
	 * Logging duration in milliseconds for time mode. A value of 0 makes doGenerateLogScript
	 * return an empty list.
	 */
	private long time=0;
	/**
	 * Lead-in in milliseconds. A positive value turns the devices on first and starts logging this
	 * long after. A negative value starts logging first and turns the devices on this long after.
	 */
	private long initTime=0;
	/**
	 * Milliseconds between turning the devices off and stopping the log.
	 */
	private long finalTime=0;
	private String expression;
	private String channel="";	
	private LogMode logMode=LogMode.time;
	private State state=State.idleState;
	private JLabel modeLabel;
	/**
	 * Both counters start from initTime and finalTime when a run begins, and update counts them
	 * down by deltaTime in milliseconds.
	 */
	private long initTimeCounter=0;	
	private long finalTimeCounter=0;
	/**
	 * Seconds between samples. It is passed unchanged to sysCmdLog and written as text into
	 * generated scripts.
	 */
	private double logInterval=1;
	/**
	 * Wall-clock milliseconds elapsed between two update calls.
	 */
	private long deltaTime;
	private long lastTime;
	/**
	 * Both strings are stored trimmed. An empty onCmds means the setOn interface of each device in
	 * devices is used instead of scripts.
	 */
	private String onCmds="",offCmds="";
	/**
	 * Evaluates the stop expression. calcAllColumns loads it with the LogEvent values before each
	 * test.
	 */
	private Script script=new Script();
	private Timer timer;
	private boolean isAlarm=false;
	
	/**
	 * Constructor
	 */
	private PopupLogEvent() {
		// Cleanup runs in this order: stop the run (which turns devices off and stops logging),
		// stop the timer, release the shared instance, remove the LogEvent math domain, and close
		// the command capture popups.
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Abort running test, if any
				stop();
				if (timer!=null) {
					// Stop it internal timer
					timer.stop();
					timer=null;
				}
				// Cleared so that the next getPopup builds a new window instead of reusing this
				// disposed one, unless closeAll has already let a newer window take its place.
				if (popup==PopupLogEvent.this) popup=null;
				// Also remove math variables associated with capture
				Support.math.removeDomain("LogEvent");			
				// Close all popups too
				PopupLogEventCapture.closeAll();
			}
		});
		// Set flags for the windows
		setAlwaysOnTop(true);
		setTitle("Log Event");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		definePopupName("LogEvent", false);
		
		setLayout(new GridBagLayout());
		// Get list of devices
		devices=InterfaceThreads.getDevicesHandlesWithInterface("*","setOn",true);
		// Must run before setEnable and setMode, because both of them use components that init
		// creates.
		init();
		
		// Set up internal repeat for timer updates
		timer=new Timer(300, this);
		// Timer ticks arrive in actionPerformed under this command. They are ignored while the
		// state is idle.
		timer.setActionCommand("Timer");
		// Start the timer
		timer.start();
		
		// Setup global access
		popup=this;
		// Puts the window in its idle configuration: every input and Start enabled, Stop disabled.
		setEnable(true);
		setMode();
		pack();
	}
		
	private void init() {
		GridBagConstraints c=null;		
		
		// First line
		c=new GridBagConstraints();
		// The first row spans both grid columns. It holds the button that switches the stop
		// condition, next to the card panel.
		c.gridx=0; c.gridy=0; c.gridwidth=2;
		c.weightx=1.0;
		c.anchor=GridBagConstraints.EAST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(5,5,5,5);
		
		// With this we can keep all three fields in the same position
		cardPanel = new JPanel();
		// The cards are added in the order time, min/max, expression. nextLogMode steps through
		// them in that order, and the first card shown matches the default logMode of time.
		cardPanel.setLayout(new CardLayout());

		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));		
		inputFormatButton=new FontAdjust.FontButton(null);
		inputFormatButton.setBorder(BorderFactory.createEmptyBorder());
		inputFormatButton.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.FieldChange));
		inputFormatButton.setActionCommand("InputMethod");
		inputFormatButton.addActionListener(this);
		inputFormatButton.setToolTipText("Change between time, min/max and expression as stop condition");
		panel.add(inputFormatButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(cardPanel);
		add(panel, c);
			
		// Time selector panel
		panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));		
		panel.add(new FontAdjust.FontLabel("Time:"));
		panel.add(Box.createHorizontalStrut(5));
		timeTextField=new FontAdjust.FontTextField(8);
		timeTextField.setActionCommand("Time");
		timeTextField.addActionListener(this);
		timeTextField.addFocusListener(this);
		timeTextField.setToolTipText("Log for this time with devices on");
		panel.add(timeTextField);
		cardPanel.add(panel);
		
		// Min/max selector panel
		panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		channelComboBox=new FontAdjust.FontComboBox<String>();
		channelComboBox.setActionCommand("Channel");
		channelComboBox.addActionListener(this);
		channelComboBox.setPreferredSize(new Dimension(150,20));
		channelComboBox.setToolTipText("Select channel to test agains min/max");
		channelComboBox.setMaximumRowCount(20);
		fillChannels(); // Fill comboBox
		// setSelectedIndex raises an action event, and the listener is already registered, so the
		// first channel also reaches the channel field through actionPerformed.
		if (channelComboBox.getItemCount()>0) channelComboBox.setSelectedIndex(0);
		panel.add(channelComboBox);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(new FontAdjust.FontLabel("Min.:"));
		panel.add(Box.createHorizontalStrut(5));		
		minTextField=new FontAdjust.FontTextField(4);
		minTextField.setActionCommand("Min");
		minTextField.addActionListener(this);
		minTextField.addFocusListener(this);
		minTextField.setToolTipText("Stop logging if value is below this, leave empty when not needed");
		panel.add(minTextField);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(new FontAdjust.FontLabel("Max.:"));
		panel.add(Box.createHorizontalStrut(5));		
		maxTextField=new FontAdjust.FontTextField(4);
		maxTextField.setActionCommand("Max");
		maxTextField.addActionListener(this);
		maxTextField.addFocusListener(this);
		maxTextField.setToolTipText("Stop logging if value is above this, leave empty when not needed");
		panel.add(maxTextField);
		cardPanel.add(panel);

		// Expression selector panel
		panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(new FontAdjust.FontLabel("Stop expression:"));
		panel.add(Box.createHorizontalStrut(5));
		expressionTextField=new Support.PopupTextField(25);
		expressionTextField.setActionCommand("Exp");
		expressionTextField.addActionListener(this);
		expressionTextField.addFocusListener(this);
		expressionTextField.setToolTipText("Expression that must return true to stop logging, press INS to see a variable list");
		panel.add(expressionTextField);
		cardPanel.add(panel);
		
		// Last line
		c=new GridBagConstraints();
		c.gridx=0; c.gridy=1;
		c.weightx=1.0;
		c.anchor=GridBagConstraints.WEST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(5,5,5,5);

		panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		add(panel, c);
		panel.add(new JLabel("Init time:"));
		panel.add(Box.createHorizontalStrut(5));
		initTimeTextField=new FontAdjust.FontTextField(6);
		initTimeTextField.setActionCommand("InitTime");
		// Initial text "0" matches the initTime default of 0, so the field and the field value
		// agree before any edit.
		initTimeTextField.setText("0");
		initTimeTextField.addActionListener(this);
		initTimeTextField.addFocusListener(this);
		initTimeTextField.setToolTipText("Time from on to start of logging in seconds, this can be a negative value, i.e. logging will start before devices is turned on");
		panel.add(initTimeTextField);

		c=new GridBagConstraints();
		c.gridx=1; c.gridy=1;
		c.weightx=1.0;
		c.anchor=GridBagConstraints.EAST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(5,5,5,5);

		panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		add(panel, c);
		panel.add(new JLabel("Final time:"));
		panel.add(Box.createHorizontalStrut(5));
		finalTimeTextField=new FontAdjust.FontTextField(6);
		finalTimeTextField.setActionCommand("FinalTime");
		finalTimeTextField.setText("0");
		finalTimeTextField.addActionListener(this);
		finalTimeTextField.addFocusListener(this);
		finalTimeTextField.setToolTipText("Time from off to stop of logging in seconds");
		panel.add(finalTimeTextField);

		// Start of new row
		c=new GridBagConstraints();
		c.gridx=0; c.gridy=2;
		c.weightx=1.0;
		c.anchor=GridBagConstraints.WEST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(5,5,5,5);
		panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(panel, c);
		
		panel.add(new JLabel("Log interval:"));
		panel.add(Box.createHorizontalStrut(5));
		logIntervalTextField=new FontAdjust.FontTextField(6);
		logIntervalTextField.setActionCommand("LogInterval");
		// Initial text "1.0" matches the logInterval default of 1 second.
		logIntervalTextField.setText("1.0");
		logIntervalTextField.addActionListener(this);
		logIntervalTextField.addFocusListener(this);
		logIntervalTextField.setToolTipText("Interval between samples in seconds");
		panel.add(logIntervalTextField);

		c=new GridBagConstraints();
		c.gridx=1; c.gridy=2;
		c.weightx=1.0;
		c.anchor=GridBagConstraints.WEST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(5,5,5,5);
		// Left empty here. setMode fills it in once the devices and commands are known.
		modeLabel=new FontAdjust.FontLabel("");
		panel=new JPanel();
		panel.setToolTipText("Method used for controlling on/off of devices");
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.setBorder(BorderFactory.createRaisedSoftBevelBorder());
		panel.add(modeLabel);
		add(panel, c);
	
		// Last line
		c=new GridBagConstraints();
		c.gridx=0; c.gridy=3;
		c.weightx=1.0;
		c.anchor=GridBagConstraints.EAST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(5,5,5,5);

		panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		add(panel, c);
		
		onCmdsButton=new FontAdjust.FontButton("On cmds");
		onCmdsButton.setActionCommand("OnCmds");
		onCmdsButton.addActionListener(this);
		onCmdsButton.setToolTipText("Turn on commands definition will override setOn()");
		onCmdsButton.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.SmallClearCircle));
		panel.add(onCmdsButton);
		panel.add(Box.createHorizontalStrut(10));
		
		offCmdsButton=new FontAdjust.FontButton("Off cmds");
		offCmdsButton.setActionCommand("OffCmds");
		offCmdsButton.addActionListener(this);
		offCmdsButton.setToolTipText("Turn off commands definition may override setOn()");
		offCmdsButton.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.SmallClearCircle));
		panel.add(offCmdsButton);
		
		c=new GridBagConstraints();
		c.gridx=1; c.gridy=3;
		c.weightx=1.0;
		c.anchor=GridBagConstraints.WEST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(5,5,5,5);

		panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

		add(panel, c);
		startButton=new FontAdjust.FontButton("Start");
		startButton.setActionCommand("Start");
		startButton.addActionListener(this);		
		startButton.setToolTipText("Turn on, log and turn off");
		panel.add(startButton);

		panel.add(Box.createHorizontalStrut(10));
		stopButton=new FontAdjust.FontButton("Stop");
		stopButton.setActionCommand("Stop");
		stopButton.addActionListener(this);				
		stopButton.setToolTipText("Stop logging and turn off");
		panel.add(stopButton);				
	
		// Indicator colours: red and off while idle, yellow during a positive lead-in, pale red
		// during a negative lead-in, red while logging, blue in the final stage.
		indicator=new Indicator();
		indicator.setOn(false);
		indicator.setColor(Color.red);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(indicator);
	}

	private void setMode() {
		// The three checks cover disjoint cases. For example, a non-empty onCmds with an empty
		// offCmds passes only the second check and shows "Use on cmds & outputs off".
		if (onCmds.isEmpty()) modeLabel.setText(devices.size()==0 ? "No support for setOn()" : "Use setOn()");
		if (!onCmds.isEmpty() && offCmds.isEmpty()) modeLabel.setText("Use on cmds & outputs off");
		if (!onCmds.isEmpty()&& !offCmds.isEmpty()) modeLabel.setText("Use on cmds & off cmds");		
	}
	
	private void setOnCmds(String cmds) {
		// Trimming makes whitespace-only input count as empty, which falls back to setOn. The icon
		// turns green only when commands remain.
		onCmds=cmds.trim();
		onCmdsButton.setIcon(onCmds.isEmpty() ? IconGenerator.makeIcon(IconGenerator.IconType.SmallClearCircle) : IconGenerator.makeIcon(IconGenerator.IconType.SmallGreenCircle));		
		setMode();
	}

	private void setOffCmds(String cmds) {
		offCmds=cmds.trim();
		offCmdsButton.setIcon(offCmds.isEmpty() ? IconGenerator.makeIcon(IconGenerator.IconType.SmallClearCircle) : IconGenerator.makeIcon(IconGenerator.IconType.SmallGreenCircle));		
		setMode();
	}
	
	/**
	 * Synchronized so that concurrent callers cannot build two windows. It always returns the
	 * single shared instance.
	 */
	public static synchronized PopupLogEvent getPopup() {
		// Test to see if there already a popup running
		if (popup==null) popup=new PopupLogEvent();	
		return popup;
	}
	/**
	 * Close all LogEvent popups
	 */
	public static synchronized void closeAll() {
		// If there already is such a popup, close it
		if (popup!=null) {
			// Disposes the window, which runs its close handling. Setting popup to null makes the
			// next getPopup build a fresh one.
			popup.dispose();
			popup=null;
		}
		PopupLogEventCapture.closeAll();
	}
	
	public static synchronized void setCmds(boolean on,String cmds) {
		// Creates the window if needed and shows it before storing the commands. setOnCmds and
		// setOffCmds also refresh the mode label.
		PopupLogEvent.getPopup();
		PopupLogEvent.popup.setVisible(true);
		if (on) PopupLogEvent.popup.setOnCmds(cmds); else PopupLogEvent.popup.setOffCmds(cmds);
	}
	
	/**
	 * Times arrive in seconds and are stored in milliseconds, for example itime=2.5 becomes
	 * initTime=2500. The fields are assigned directly, and the text fields are rewritten
	 * afterwards only for display, since setText raises no action event.
	 */
	public static void setParams(double itime, double ftime, double interval, String mode, double time, String channel, double min, double max, String exp) {
		PopupLogEvent.getPopup();
		PopupLogEvent.popup.isAlarm=false;
		
		PopupLogEvent.popup.setVisible(true);
		PopupLogEvent.popup.initTime=(long)(itime*1000);
		PopupLogEvent.popup.finalTime=(long)(ftime*1000);
		PopupLogEvent.popup.logInterval=interval;
		LogMode lm=null; 
		// Mode names are matched ignoring case. An unrecognised mode leaves lm null, and the mode
		// then falls back to time.
		if (mode.equalsIgnoreCase("minmax")) lm=LogMode.minmax;
		else if (mode.equalsIgnoreCase("exp")) lm=LogMode.expression;
		  else if (mode.equalsIgnoreCase("time")) lm=LogMode.time;
		PopupLogEvent.popup.time=(long)(time*1000);
		PopupLogEvent.popup.channel=channel;
		PopupLogEvent.popup.min=min;
		PopupLogEvent.popup.max=max;
		PopupLogEvent.popup.expression=exp;
		
		PopupLogEvent.popup.initTimeTextField.setText(Double.toString(itime));
		PopupLogEvent.popup.finalTimeTextField.setText(Double.toString(ftime));
		PopupLogEvent.popup.logIntervalTextField.setText(Double.toString(interval));
		// And push the updated values
		PopupLogEvent.popup.setLogMode(lm!=null ? lm : LogMode.time);
		
		PopupLogEvent.popup.timeTextField.setText(Double.toString(time));
		PopupLogEvent.popup.channelComboBox.setSelectedItem(channel);		
		// Limits beyond ±1E307 are shown as empty. For example, min=-Double.MAX_VALUE gives an
		// empty Min field, the same as "no limit".
		PopupLogEvent.popup.minTextField.setText(min<-1E307 ? "" : StringUtil.formatDoubleEE(min));
		PopupLogEvent.popup.maxTextField.setText(max>1E307 ? "" : StringUtil.formatDoubleEE(max));		
		PopupLogEvent.popup.expressionTextField.setText(exp);		
	}
	/**
	 * Fill combobox with available channels	 
	 */
	private void fillChannels() {
		// The current selection is remembered before the list is rebuilt from InterfaceThreads,
		// and it is selected again afterwards.
		Object sel = channelComboBox.getSelectedItem();
		channelComboBox.removeAllItems();
		for (String s : InterfaceThreads.listChannels(true)) channelComboBox.addItem(s);
		channelComboBox.setSelectedItem(sel);
	}
	
	private String getDeviceName(String device) {
		// "PSU:2" gives "PSU". A string with no colon, or with the colon at index 0, is returned
		// whole.
		int i=device.indexOf(':');
		if (i>0) return device.substring(0,i);
		return device;
	}
	private int getDeviceChannel(String device) {
		int i=device.indexOf(':');
		// "PSU:2" gives channel 2, and a string without a colon gives channel 1. A non-numeric
		// suffix makes parseInt throw NumberFormatException.
		if (i>0) return Integer.parseInt(device.substring(i+1));
		return 1;		
	}
	private void setOn(boolean on) {
		// Resets the LogEvent calculations at each turn-on, so values from an earlier run don't
		// carry over.
		if (on) Support.math.resetCalc("LogEvent");
		// If no on commands are given, each listed device is switched through its setOn interface
		// with 1 or 0. Devices whose handle is not loaded are skipped.
		if (onCmds.trim().isEmpty()) {
			for (String s : devices) {
				// Look up handle for device
				DeviceInterface di=InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceName(s));			
				if (di!=null) 
					// Execute command with argument
					di.executeIFace("setOn",getDeviceChannel(s),on ? 1 : 0);
			}
			return;
		}
		if (on) {
			CommandProcessor.runScript(onCmds);
		} else {
			// Off with on commands set: runs the off commands if there are any, otherwise turns
			// all outputs off.
			if (offCmds.trim().isEmpty())
			// Turn all outputs off
			CommandProcessor.sysCmdOutputOff();
			else
			CommandProcessor.runScript(offCmds);
		}
	}
	
	private void setEnable(boolean enable) {
		channelComboBox.setEnabled(enable);
		minTextField.setEnabled(enable);
		maxTextField.setEnabled(enable);
		timeTextField.setEnabled(enable);
		expressionTextField.setEnabled(enable);
		inputFormatButton.setEnabled(enable);
		
		initTimeTextField.setEnabled(enable);
		finalTimeTextField.setEnabled(enable);
		logIntervalTextField.setEnabled(enable);
		
		startButton.setEnabled(enable);
		// Stop is enabled exactly when the inputs are not, so only one of Start and Stop can be
		// pressed at a time.
		stopButton.setEnabled(!enable);
	}
	
	private void start() {
		isAlarm=false;
		lastTime=System.currentTimeMillis();
		// The lead-in length counts down in both directions. For example, initTime=-5000 logs at
		// once and turns the devices on after 5 s, while initTime=3000 turns the devices on at
		// once and starts logging after 3 s.
		initTimeCounter=Math.abs(initTime);
		finalTimeCounter=finalTime;

		// Disable changing stuff
		setEnable(false);

		// Entered before the first update call, so update runs the lead-in branch at once and sets
		// the indicator colour.
		state=State.initState;
		// Stop current logging (if any)
		CommandProcessor.sysCmdLog(0.0, null, false);
		
		// Turn on loggging with current settings, if needed
		if (initTime<0)
			CommandProcessor.sysCmdLog(logInterval, null, false);
		else
			// Turn on the devices
			setOn(true);

		// Update loop to setup indicator and possible time counters
		update();
	}
	
	private void stop() {
		isAlarm=false;
		// Only acts during a run, so a second call, for example from windowClosed after Stop, does
		// not turn the devices off or stop logging twice.
		if (state!=State.idleState) {
			state=State.idleState;
			// Stop current logging (if any)
			CommandProcessor.sysCmdLog(0.0, null, false);
			// Turn off the devices
			setOn(false); 
			setEnable(true);
			indicator.setOn(false);
			indicator.setColor(Color.red);
		}
	}
	
	private void captureCmds(boolean on) {
		// Opens the capture popup with the current command text and places it directly below this
		// window.
		PopupLogEventCapture plec=PopupLogEventCapture.getPopup(on, on ? onCmds : offCmds);
		Point p=getLocationOnScreen();
		p.y+=getSize().height;
		plec.setLocation(p);
		plec.setVisible(true);			
	}
	
	/**
	 * Internal update loop
	 */
	private void update() {
		// lastTime was set by start, so the first delta is close to zero.
		long t=System.currentTimeMillis();
		deltaTime=t-lastTime;
		lastTime=t;
				
		// Ignore millis() counter overflow
		if (t<=0) return;
		
		
		// In init time
		if (state==State.initState) {
			// Lead-in stage. Once the counter reaches zero, the action that start did not perform
			// is done now: start logging, or turn the devices on.
			indicator.setOn(true);
			indicator.setColor(initTime<0 ? new Color(255,180,180) : Color.yellow );
			initTimeCounter-=deltaTime;
			if (initTimeCounter<=0) {
				state=State.loggingState;

				// First scenario, we have been logging already
				if (initTime>=0)
					CommandProcessor.sysCmdLog(logInterval, null, false);
				else
					// Turn on the outputs here
					setOn(true);
				// Reset so that the time used by this tick is not charged again if the final stage
				// is also reached during this call.
				deltaTime=0;
				// Set indicator to red
				indicator.setOn(true);
				indicator.setColor(Color.red);
			}
		}
		
		// Actually logging
		if (state==State.loggingState) {
			boolean done=false;
			// Update math variables
			InterfaceThreads.setupVars();
			
			// Test for end condition
			switch (logMode) {
			case time:
				// Compared in seconds against the global variable time. For example, time=10000,
				// initTime=-5000 and logInterval=1 give delta=0.01+5000, so logging ends once time
				// exceeds 15.00001.
				double delta=Math.min(logInterval/2, 0.01);
				if (initTime<0) delta+=Math.abs(initTime);
				if (Var.gl.getAsDouble("time", 0)>(time+delta)/1000) {
					done=true;
				}
				break;
			case minmax:
				try {
					double v;
					// A value below min, a value above max, NaN, infinity or any exception while
					// reading the channel all end logging.
					v=Support.math.getChannelValue(channel, "LogEvent");
					if (v<min) done=true;
					if (v>max) done=true;
					// Protect agains NaN/Inf
					if (Double.isInfinite(v) || Double.isNaN(v)) done=true;
				} catch (Exception e) { done=true;}
				break;
			case expression:
				try {
					// Loads all LogEvent columns into script and then evaluates the expression. A
					// failed evaluation marks the field in the error colour and also ends logging,
					// so a bad expression cannot log forever.
					Support.math.calcAllColumns(script, "LogEvent");
					done=script.expression(expression).asBoolean();
					expressionTextField.setBackground(Support.colorScheme.textBackground);
				}
				catch (Exception e) {
					expressionTextField.setBackground(Support.colorScheme.errorBackground);
					done=true;
				}
				break;
			}
			// Reached end of math
			if (done) {
				// Go to final state
				state=State.finalState;
				// Reset so that the final counter starts with its full length on this tick.
				deltaTime=0;
				// Turn off the outputs here
				setOn(false);
				// Set indicator to blue
				indicator.setOn(true);
				indicator.setColor(Color.blue);
			}
		}

		if (state==State.finalState) {
			finalTimeCounter-=deltaTime;
			if (finalTimeCounter<=0) {
				// stop clears isAlarm, so the alarm must be set after stop returns.
				stop();
				isAlarm=true;
			}
		}
	}

	private LogMode nextLogMode() {
		CardLayout cl =(CardLayout)(cardPanel.getLayout());
		// The mode is read from which card's panel is now visible, not from a stored index. Every
		// fourth call returns to the starting card.
		cl.next(cardPanel);
		logMode=LogMode.time;
		if (expressionTextField.getParent().isVisible()) logMode=LogMode.expression;
		else if (channelComboBox.getParent().isVisible()) logMode=LogMode.minmax;
		return logMode;		
	}

	private void setLogMode(LogMode am) {
		// Always ends, because three calls to nextLogMode pass through every mode.
		while (am!=logMode) {
			nextLogMode();
		}
	}

	// Select all content on gained focus
	@Override
	public void focusGained(FocusEvent event) {
		// Every registered focus listener is a text field, so this cast holds.
		JTextField f=(JTextField)event.getSource();
		/// Select all in field
		f.selectAll();
	}

	// Post action from text field when they loses focus
	@Override
	public void focusLost(FocusEvent event) {
		JTextField f=(JTextField)event.getSource();
		// Commits the edit on focus loss exactly as Enter does, so a value typed and then tabbed
		// away from is still parsed.
		f.postActionEvent();
	}

	// Update code for all
	@Override
	public void actionPerformed(ActionEvent event) {
		// Get the command
		String cmd=event.getActionCommand();
		// The input commands are matched with startsWith and the button commands with equals. Each
		// text branch parses its field and shows the error colour on bad input.
		if (cmd.startsWith("Exp"))
			expression=expressionTextField.getText();
		else if (cmd.startsWith("Channel"))
			channel=(String)channelComboBox.getSelectedItem();
		else if (cmd.startsWith("Min")) {
			// An empty field means no lower limit and is not an error.
			if (minTextField.getText().trim().length()==0) {
				min=-Double.MAX_VALUE;
				minTextField.setBackground(Support.colorScheme.textBackground);				
				return; 
			}
			try {
				min=StringUtil.parseDoubleEE(minTextField.getText());
				// A NaN result is stored but shown in the error colour.
				minTextField.setBackground(Double.isNaN(min)? Support.colorScheme.errorBackground : Support.colorScheme.textBackground);
			} catch(Exception e) {
				min=-Double.MAX_VALUE;
				minTextField.setBackground(Support.colorScheme.errorBackground);		
			}
		} else if (cmd.startsWith("Max")) {
			if (maxTextField.getText().trim().length()==0) {
				max=Double.MAX_VALUE;
				maxTextField.setBackground(Support.colorScheme.textBackground);				
				return; 
			}
			
			try {
				max=StringUtil.parseDoubleEE(maxTextField.getText());
				maxTextField.setBackground(Double.isNaN(max)? Support.colorScheme.errorBackground : Support.colorScheme.textBackground);
			} catch(Exception e) {
				max=Double.MAX_VALUE;
				maxTextField.setBackground(Support.colorScheme.errorBackground);		
			}
		} else if (cmd.equals("Time")) {
			try {
				// parseHMS returns seconds, which are stored in milliseconds. Zero or a negative
				// time is shown in the error colour.
				time=(long)(StringUtil.parseHMS(timeTextField.getText())*1000);
				timeTextField.setBackground(time>0? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
			} catch(Exception e) {
				time=0;
				timeTextField.setBackground(Support.colorScheme.errorBackground);						
			}
		} else if (cmd.equals("InitTime")) {
			try {
				// Negative values are valid here and mean logging starts before the devices are
				// turned on.
				initTime=(long)(StringUtil.parseHMS(initTimeTextField.getText())*1000);
				initTimeTextField.setBackground(Support.colorScheme.textBackground);
			} catch(Exception e) {
				initTime=0;
				initTimeTextField.setBackground(Support.colorScheme.errorBackground);						
			}
		} else if (cmd.equals("FinalTime")) {
			try {
				finalTime=(long)(StringUtil.parseHMS(finalTimeTextField.getText())*1000);
				finalTimeTextField.setBackground(finalTime>=0 ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
			} catch(Exception e) {
				finalTime=0;
				finalTimeTextField.setBackground(Support.colorScheme.errorBackground);						
			}
		}	else if (cmd.equals("LogInterval")) {
			try {
				logInterval=StringUtil.parseDoubleEE(logIntervalTextField.getText());
				// Zero, negative and NaN intervals are stored anyway but shown in the error
				// colour.
				logIntervalTextField.setBackground((!Double.isNaN(logInterval) && (logInterval>0)) ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
			} catch(Exception e) {
				logInterval=0;
				logIntervalTextField.setBackground(Support.colorScheme.errorBackground);						
			}
		}
		else if (cmd.equals("Start")) 			
			start();		
		else if (cmd.equals("Stop")) 			
			stop();		
		else if (cmd.equals("OnCmds")) 			
			captureCmds(true);		
		else if (cmd.equals("OffCmds")) 			
			captureCmds(false);		
		else if (cmd.equals("Timer")) {
			// Timer ticks are ignored while idle, so update runs only during a run.
			if (state!=State.idleState) update();
		}
		else if (cmd.startsWith("InputMethod")) 			
			nextLogMode();
	}

	/**
	 * Stop condition types, in the same order as the cards in cardPanel.
	 */
	private enum LogMode {
		time,
		minmax,
		expression;
	}
	/**
	 * Stages of a run. start leaves idle, and update advances the other stages.
	 */
	private enum State {
		idleState,
		initState,
		loggingState,
		finalState
	}
	
	/**
	 * Produces script lines that do what setOn does: a setOn call per device, the on-command
	 * lines, the off-command lines, or "#off".
	 */
	private void generateOn(boolean on, List<String> list) {
		if (onCmds.trim().isEmpty()) {
			for (String s : devices) 
				list.add("=setOn(\""+s+"\","+(on ? "1" : "0")+")");
			return;
		} 
		if (on) {
			for (String s : onCmds.split("\n")) list.add(s);
			return;
		}
		if (!offCmds.trim().isEmpty()) {
			for (String s : offCmds.split("\n")) list.add(s);
			return;
		} 
		list.add("#off");
	}
	
	private void doGenerateLogScript(List<String> list) {
		// Example with initTime=-2000, logInterval=1 and time=10000: "#log 0", "#log 1.0", "#delay
		// 2.0", the on lines, "#delay 10.0", the off lines, "#log 0". An initTime of 0 starts
		// logging and the devices together.
		list.add("#log 0");
		if (initTime<=0) list.add("#log "+logInterval);
		if (initTime<0) list.add("#delay "+(-initTime/1000.0));
		list.add("; Turn devices on");
		generateOn(true, list);
		if (initTime>0) {
			list.add("#delay "+(initTime/1000.0) );
			list.add("#log "+logInterval);
		}
		switch (logMode) {
		case time:
			// Abort if no time specified
			if (time==0) {list.clear();  return;}
			list.add("; Main loop is only a delay when logging on time");
			list.add("#delay "+(time/1000.0));
			break;
		case minmax:
			list.add("; Main loop");
			// Special case, no init time, we can jump into the loop direct, otherwise we need an initial sample
			if (initTime>=0) list.add("#hasLogged");
			String s="";
			// We have both max & min test
			if (min>-Double.MAX_VALUE && max<Double.MAX_VALUE)
				s=channel+">="+min+" && "+channel+"<="+max;
			else
			if (min>-Double.MAX_VALUE)
			 	s=channel+">="+min;
			else	
			if (max<Double.MAX_VALUE)
			 	s=channel+"<="+max;
			else
				{list.clear();  return;} // Abort if nothing to test
			list.add("#while "+s);
				list.add("#hasLogged");
			list.add("#endwhile");			
			break;
		case expression:
			list.add("; Main loop");
			// Special case, no init time, we can jump into the loop direct, otherwise we need an initial sample
			if (initTime>=0) list.add("#hasLogged");
			// An empty expression clears the list, so a caller gets nothing rather than a loop
			// that never runs.
			if (expression==null || expression.trim().isEmpty()) {list.clear(); return;} // Nothing to test
			list.add("#while !("+expression+")");
				list.add("#hasLogged");
			list.add("#endwhile");			
			break;
		}
		list.add("; Turn devices off");
		generateOn(false, list);		
		// The trailing delay lets logging continue after the devices are off, and only then is the
		// log stopped.
		if (finalTime>0) list.add("#delay "+(finalTime/1000.0));
		list.add("#log 0");
	}

	/**
	 * Static method to generate script fragment
	 * 
	 * @return List with the log script, empty if there is no popup or nothing to test
	 */
	public static List<String> generateLogScript() {
		List<String> list = new ArrayList<String>();
		// With no window there are no settings to export, so the list stays empty.
		if (popup==null) return list;
		// Retrieve/generate output from popup
		popup.doGenerateLogScript(list);
		return list;
	}
	/**
	 * Get current logparams as commands 
	 * @return List with script commands to setup this popup
	 */
	public static List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		if (popup==null) return list;
		// The first line restores the window position, and the following lines restore its
		// settings and commands with times in seconds.
		list.add("#ShowPopupSystem LogEvent " + popup.generateLocationParams());		
		StringBuilder sb=new StringBuilder();
		sb.append("#SetLogEvent ");
		sb.append(Double.toString(popup.initTime/1000.0)); sb.append(" ");
		sb.append(Double.toString(popup.finalTime/1000.0)); sb.append(" ");
		sb.append(Double.toString(popup.logInterval)); sb.append(" ");
		if (popup.logMode==LogMode.time) {
			sb.append("time ");
			sb.append(Double.toString(popup.time/1000.0));
		} else
		if (popup.logMode==LogMode.minmax) {
			sb.append("minmax ");
			sb.append(popup.channel); sb.append(" ");
			sb.append(StringUtil.formatDoubleEE(popup.min)); sb.append(" ");
			sb.append(StringUtil.formatDoubleEE(popup.max));		
		} else
		if (popup.logMode==LogMode.expression) {
			sb.append("exp ");
			// Takes the expression from the text field rather than from the stored expression, so
			// text not yet committed is included.
			sb.append("\""+popup.expressionTextField.getText().trim()+"\"");		
		}
		list.add(sb.toString());
		// The commands are escaped and quoted so that multi-line scripts fit on one command line.
		list.add("#SetLogEventCmds \""+Support.escapeForCommandLine(popup.onCmds)+"\" \"" + Support.escapeForCommandLine(popup.offCmds)+"\"");
		return list;
	}
	public static void alignGridAll(int pixels) {
		// Does nothing when no window exists.
		if (popup!=null) popup.alignGrid(pixels);
	}
	
}
