/*
 * Shows a small always-on-top window whose buttons set InterfaceThreads.lastTrig to trigger, start
 * or stop logging by hand. Every 500 ms a Swing timer checks whether InterfaceThreads.loggingMode
 * differs from the mode the buttons were built for, rebuilds them if so, then enables them only
 * while InterfaceThreads.isLogging() is true. One instance is tracked in logTrigger, set by the
 * constructor after closing any earlier one, and read by generateScript and alignGridAll to save
 * or align the visible window.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * This class implements a popup to trigger logging manually
 */
public class PopupLogTrigger extends PopupBase implements ActionListener {

	private static PopupLogTrigger logTrigger = null;
	
	private JButton startButton;
	private JButton stopButton;
	/**
	 * Mode the current buttons were built for; each tick compares it by reference with
	 * InterfaceThreads.loggingMode.
	 */
	private InterfaceThreads.LoggingMode mode = null;

	private Timer timer;

	private JPanel panel;

	public PopupLogTrigger() {
		// Runs before logTrigger is set to this, so any previous instance is disposed and only the
		// new one is tracked.
		closeAll();
		setTitle("Log Trigger");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Stopping the timer on dispose keeps ticks from rebuilding or enabling buttons on
				// a closed window.
				timer.stop();
				timer=null;
				if (logTrigger == PopupLogTrigger.this) {
					logTrigger = null;
				}
			}
		});
		definePopupName("LogTrigger", false);
		setAlwaysOnTop(true);
		
		logTrigger = this;

		panel = new JPanel();
		add(panel);

		timer = new Timer(500,this);
		timer.setActionCommand("time");
		timer.start();
		
		makeLayout();
	}
	
	/**
	 * Close popup if open
	 */
	static public void closeAll() {
		if (logTrigger!=null) {
			logTrigger.timer.stop();
			logTrigger.dispose();
			logTrigger = null;
		}
	}
	
	private void makeLayout() {
		// Clearing the panel and both button fields lets makeLayout run again on a mode change
		// without keeping old buttons or enabling stale ones.
		panel.removeAll();
		startButton = null;
		stopButton = null;
		// NOnCommand and SingleOnCommand share the "trig" command; StartStopOnCommand gets
		// separate start and stop buttons; any other mode shows only a label.
		if (InterfaceThreads.loggingMode.equals(InterfaceThreads.LoggingMode.NOnCommand)) {
			startButton = new FontAdjust.FontButton("Log N samples");
			startButton.setActionCommand("trig");
		} else if (InterfaceThreads.loggingMode.equals(InterfaceThreads.LoggingMode.SingleOnCommand)) {
			startButton = new FontAdjust.FontButton("Log a sample");
			startButton.setActionCommand("trig");
		} else if (InterfaceThreads.loggingMode.equals(InterfaceThreads.LoggingMode.StartStopOnCommand)) {
			startButton = new FontAdjust.FontButton("Start logging");
			startButton.setActionCommand("start");
			stopButton = new FontAdjust.FontButton("Stop logging");
			stopButton.setActionCommand("stop");
		} else {
			panel.add(new FontAdjust.FontLabel("<html>Logging mode do not<br>support manual trigger"));
		}
		if (startButton!=null) {
			startButton.addActionListener(this);
			panel.add(startButton);
		}
		if (stopButton!=null) {
			stopButton.addActionListener(this);
			panel.add(stopButton);
		}
		mode = InterfaceThreads.loggingMode;
		// Repacks so the window fits the rebuilt content.
		pack();
	}
	
	/** 
	 * Capture events from buttons and timer
	 * @param cmd the event to handle
	 */
	public void actionPerformed(ActionEvent cmd) {
		if (cmd.getActionCommand().equals("time")) {
			// see if we need to update layout
			if (mode != InterfaceThreads.loggingMode) {
				makeLayout();
			}
			// enable buttons while logging
			if (startButton!=null) {
				startButton.setEnabled(InterfaceThreads.isLogging());
			}
			if (stopButton!=null) {
				stopButton.setEnabled(InterfaceThreads.isLogging());
			}
			
		} else if (cmd.getActionCommand().equals("trig")) {
			// Both "trig" and "start" set the flag true; only "stop" sets it false.
			InterfaceThreads.lastTrig = true;
		} else if (cmd.getActionCommand().equals("start")) {
			InterfaceThreads.lastTrig = true;
		} else if (cmd.getActionCommand().equals("stop")) {
			InterfaceThreads.lastTrig = false;			
		}
	}

	/**
	 * Generate script entry for this system
	 * @return scripts
	 */
	public static List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		
		if (logTrigger!=null && logTrigger.isVisible()) {
			// The name LogTrigger matches the one given to definePopupName, followed by the
			// window's location parameters.
			list.add("#ShowPopupSystem LogTrigger "+
					logTrigger.generateLocationParams());			
		}
		
		return list;
	}

	/**
	 * Align popup to grid
	 * @param gridsize
	 */
	public static void alignGridAll(int gridsize) {
		if (logTrigger!=null && logTrigger.isVisible()) {
			logTrigger.alignGrid(gridsize);
		}
	}
	
	



}
