/*
 * Shows a single always-on-top window where SCPI command lines are collected for either the on or
 * the off set of log event commands. The constructor fills the text area with the current
 * settings, marks every entry already in Support.commandList as seen, then starts a 300 ms Swing
 * timer whose ticks append any newer list entries. The static popup field tracks the one open
 * window: getPopup replaces it, closeAll disposes it and clears the field, and the window-closed
 * listener stops the timer and clears the field too. Pressing Ok hands the whole text to
 * PopupLogEvent.setCmds and closes the popup.
 */
package dk.talrozo.main;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Popup to capture SCPI commands to be used in LogEventCommands settings
 */
public class PopupLogEventCapture extends PopupBase implements ActionListener {
	/**
	 * Shared by getPopup, closeAll and the window listener; null means no popup is tracked.
	 */
	static PopupLogEventCapture popup = null;	// pointer to popup (if allready on screen)
	
	private Timer timer;
	private JTextArea cmdsTextArea;
	private JButton okButton;
	
	/**
	 * Number of Support.commandList entries already copied or skipped; update compares the list
	 * size against it.
	 */
	private int lastCount=0;
	/**
	 * Selects the label text in init, the value written by Add setOn(), and which setting setCmds
	 * receives.
	 */
	private boolean on=false;

	
	public PopupLogEventCapture(boolean on, String cmds) {
		// setup for automatic close
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (timer!=null) {
					timer.stop();
					timer = null;
				}
				// Clearing the field on dispose lets the next getPopup build a fresh window
				// without calling closeAll first.
				if (popup==PopupLogEventCapture.this) {
					popup = null;
				}
			}
		});

		this.on = on;
		
		setAlwaysOnTop(true);
		setTitle("Log Event Define Commands");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        definePopupName("LogEventCapture", false);
        
		setLayout(new GridBagLayout());		
		
		// init must run before setText because it creates cmdsTextArea; swapping the order would
		// throw a NullPointerException.
		init();
		
		// make shure there is a NL in the end of cmds
		if (cmds.length()>0) {
			// Example: "a\nb" becomes "a\nb\n", so captured commands appended later start on their
			// own line; an empty string stays empty.
			if (cmds.charAt(cmds.length()-1)!='\n') {
				cmds = cmds + "\n";
			}
		}
		cmdsTextArea.setText(cmds);
		
		// skip commands already in the command list
		update(true);
		
		// Ticks arrive on the event thread with action command "Timer", which actionPerformed
		// routes to update(false).
		timer = new Timer(300,this);
		timer.setActionCommand("Timer");
		timer.start();
		
		pack();
	}
	
	/**
	 * Closes any currently opened popup and generates a new one
	 * @param on true when defining commands for turning devices on
	 * @param cmds current settings
	 * @return the new popup
	 */
	static synchronized public PopupLogEventCapture getPopup(boolean on, String cmds) {
		if (popup!=null) {
			closeAll();
		}
		// Both static methods lock on the class, so concurrent callers cannot leave two popups
		// tracked at once.
		popup = new PopupLogEventCapture(on,cmds);		
		return popup;
	}

	/**
	 * Closes popup (if open)
	 */
	static synchronized public void closeAll() {
		if (popup!=null) {
			popup.dispose();
			popup = null;
		}
	}

	private void init() {
		GridBagConstraints c = null;	
		
        c = new GridBagConstraints();
        c.gridx = 0; c.gridy=0;
        c.gridwidth=2;
        c.weightx=1;
        c.anchor = GridBagConstraints.EAST;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets=new Insets(5,5,0,5);
        if (on) {
            add(new JLabel("Type SCPI commands"),c);
            c.gridy++;
            c.insets=new Insets(0,5,5,5);
            add(new JLabel("or use the different \"Setup\" popups to configure and turn on devices"),c);
		} else {
            add(new JLabel("Type SCPI commands"),c);
            c.gridy++;
            c.insets=new Insets(0,5,5,5);
            add(new JLabel("or use the different \"Setup\" popups to turn off devices"),c);
		}
        
        JPopupMenu pm = new JPopupMenu();
        
        JMenuItem mi = new JMenuItem("Clear");
        mi.setActionCommand("Clear");
        mi.addActionListener(this);
    	pm.add(mi);
        
    	mi = new JMenuItem("Add setOn()");
        mi.setActionCommand("SetOn");
        mi.addActionListener(this);
    	pm.add(mi);
    	

        c.gridx = 0; c.gridy=2;
        c.gridwidth=2;
        c.weightx=1;
        c.anchor = GridBagConstraints.EAST;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets=new Insets(5,5,5,5);
		cmdsTextArea = new FontAdjust.FontTextArea(10,40);
		cmdsTextArea.setComponentPopupMenu(pm);
		JScrollPane scroll = new JScrollPane(cmdsTextArea);
        add(scroll,c);

        c.gridx = 1; c.gridy=3;
        c.weightx=1;
        c.anchor = GridBagConstraints.WEST;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets=new Insets(5,5,5,5);
        okButton = new FontAdjust.FontButton("Ok");
        okButton.addActionListener(this);
        okButton.setActionCommand("Ok");
        add(okButton,c);        

	}

	/**
	 * Initilize text area and capture new lines from Support.commandList
	 */
	private void update(boolean reset) {
		// With reset it only records the size, so entries present at open time are never copied.
		// Otherwise, if the list shrank below lastCount, the whole list is copied again from index
		// 0. Example: lastCount 5 and size 7 appends entries 5 and 6 and sets lastCount to 7; size
		// 3 resets to 0 and appends entries 0 to 2.
		List<String> list = Support.commandList.getList();
		if (reset) {
			lastCount = list.size();
		} else {
			if (list.size()<lastCount) {
				// trunkated list - restart
				lastCount=0;
			}
			if (list.size()==lastCount) {
				// no changes
				return;
			}
			for (int i=lastCount; i<list.size(); i++) {
				cmdsTextArea.append(list.get(i)+"\n");
			}
			lastCount = list.size();
		}
	}
	
	/**
	 * Add a setOn for all devices supporting setOn
	 */
	private void addSetOn() {
		// Appends one line per returned handle, e.g. =setOn("h",1) when on and =setOn("h",0) when
		// off.
		List<String> handles = InterfaceThreads.getDevicesHandlesWithInterface("*", "setOn", true);
		for (String s : handles) {
			cmdsTextArea.append("=setOn(\""+s+"\","+(on?1:0)+")\n");			
		}
	}
	
	private void okPressed() {
		// The text is passed as typed, including any user edits and captured lines.
		PopupLogEvent.setCmds(on, cmdsTextArea.getText());
		
		closeAll();
	}
	
	/**
	 * Capture events from the button, menu and timer
	 * @param event the event to handle
	 */
	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();
		// Commands match the strings set in the constructor and init; any other command is
		// ignored.
		if (cmd.equals("Timer")) {
			// update screen with new commands
			update(false);
		} else if (cmd.equals("Ok")) {
			okPressed();
		} else if (cmd.equals("Clear")) {
			cmdsTextArea.setText("");
		} else if (cmd.equals("SetOn")) {
			addSetOn();
		}
	}
	


}
