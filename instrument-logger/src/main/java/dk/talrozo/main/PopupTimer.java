/*
 * Stopwatch dialog with Start, Mark and Stop buttons, kept as a single instance in the static
 * popupTimer. While the watch runs, a 100 ms Swing timer refreshes two labels: one shows hours,
 * minutes and seconds, the other a single number in seconds, minutes or hours. Mark writes the
 * elapsed time, and the time since the previous mark, to the program log. The buttons and the
 * display timer all go through the same actionPerformed, which tells them apart by action command.
 */
package dk.talrozo.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;

/**
***************************************<b>
* Timer dialog 
*******************************************
*/

public class PopupTimer extends PopupBase implements ActionListener {

	/**
	 * Unlike the devices popup, closeAll never clears this, so a hidden timer keeps its state and
	 * can be shown again with reShow.
	 */
	private static PopupTimer popupTimer = null;
	
	private JPanel mainPanel=null;
	
	private JLabel resultLabel1 = null;
	private JLabel resultLabel2 = null;
	
	private JButton startButton = null;
	private JButton markButton = null;
	private JButton stopButton  = null;

	/**
	 * Millisecond wall-clock times. All start at 0, so a Mark before the first Start reports zero,
	 * and lastMark being 0 means no mark has been taken since Start.
	 */
	private long startTime=0,stopTime=0,lastMark=0;
	private boolean isRunning = false;
	
	private Timer timer = null;  // used for display purposes!
	
	private NumberFormat nf;
	
	/**
	 * Singleton
	 */
	//***********************************************************************************************
	public PopupTimer() {
		super();
		closeAll();
		popupTimer = this;
		setTitle("Timer");
		definePopupName("Timer", true);
		// The timer's "Timer" command sends each tick through actionPerformed to display().
		timer = new Timer(100,this); timer.setActionCommand("Timer");
		setLayout(new BorderLayout());
		add(makePanel());
		setAlwaysOnTop(true);
		// A US locale fixes the decimal point as '.'. Grouping is off and at most 2 decimals are
		// shown, so 1234.567 prints as "1234.57".
		nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(2);
		// Each time the window is activated, keyboard focus is requested for the Start button.
		addWindowListener(new WindowAdapter() {  public void windowActivated(WindowEvent e) { 
			startButton.requestFocusInWindow();} 
		});
		// The constructor packs the window but does not show it; the caller must make it visible.
		pack();
	}

	//***********************************************************************************************
	public static void closeAll() { 
		if (popupTimer!=null) { 
			popupTimer.setVisible(false); 
		}
	}
	//***********************************************************************************************
	public static boolean reShow() { 
		// Returns true only when an instance exists, after making it visible again.
		if (popupTimer!=null) popupTimer.setVisible(true);
		if (popupTimer!=null) return true; 
		return false;
	}
	//***********************************************************************************************
	public static PopupTimer getInstance() { 
		return popupTimer;
	}

	
	
	/**
	 * Builds the display and the buttons.
	 * @return JPanel
	 */
	//***********************************************************************************************
	private Component makePanel() {

		mainPanel = new JPanel();
		mainPanel.setLayout( new GridBagLayout());
		
		// first thing is the display area
		JPanel displaypanel = new JPanel();
		displaypanel.setLayout(new GridBagLayout());
		resultLabel1 = new FontAdjust.FontLabel("--");
		resultLabel1.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		resultLabel1.setHorizontalAlignment(JLabel.CENTER);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0;	c.fill=GridBagConstraints.BOTH; c.anchor = GridBagConstraints.WEST;  c.weightx = 1.0;
		displaypanel.add(resultLabel1,c);
		resultLabel2 = new FontAdjust.FontLabel("--");
		resultLabel2.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		resultLabel2.setHorizontalAlignment(JLabel.CENTER);
		c = new GridBagConstraints();
		c.gridx=1;	c.fill=GridBagConstraints.BOTH; c.anchor = GridBagConstraints.EAST;  c.weightx = 1.0;
		displaypanel.add(resultLabel2,c);
		
		c = new GridBagConstraints();
		c.gridx=0; c.gridy=0; 
		c.gridwidth=3;
		c.insets = new Insets(5,5,5,5);
		c.fill = GridBagConstraints.HORIZONTAL;  c.weightx = 1.0;
		mainPanel.add(displaypanel,c);

		startButton = new FontAdjust.FontButton("Start");
		startButton.setToolTipText("Start the timer from 0");
		c = new GridBagConstraints();
		startButton.addActionListener(this);
		startButton.setActionCommand("Start");
		c.gridx=0; c.gridy=1; 
		c.insets = new Insets(0,3,3,3);
		c.weightx = 1.0;  	
		mainPanel.add(startButton,c);
		
		markButton = new FontAdjust.FontButton("Mark");
		markButton.addActionListener(this);
		markButton.setActionCommand("Mark");
		markButton.setToolTipText("Copy the current time to the log window");
		c = new GridBagConstraints();
		c.gridx=1; c.gridy=1; 
		c.insets = new Insets(0,3,3,3);
		c.weightx = 1.0;  	
		mainPanel.add(markButton,c);

		stopButton = new FontAdjust.FontButton("Stop");
		stopButton.addActionListener(this);
		stopButton.setActionCommand("Stop");
		stopButton.setToolTipText("Stop the timer");
		c = new GridBagConstraints();
		c.gridx=2; c.gridy=1; 
		c.insets = new Insets(0,3,3,3);
		c.weightx = 1.0;  	
		mainPanel.add(stopButton,c);
		
		// Start is enabled and Stop disabled at first, since isRunning starts out false.
		enableButtons();

		return mainPanel;
		
	}
	

	//***********************************************************************************************
	private void display() { 
		
		// While running, the elapsed time is measured to now; after Stop it stays frozen at
		// stopTime minus startTime.
		long delta = isRunning?System.currentTimeMillis()-startTime:stopTime-startTime;
		
		StringBuilder sb = new StringBuilder();
		// Time is rounded to 0.1 s: 12345 ms becomes 123.45, then 123, then 12.3 s. Under the
		// existing ranges, 900000 ms shows as "15m" and 10800000 ms as "3h".
		sb.append(Support.toHMS(Math.round(delta/100.0)/10.0));
		resultLabel1.setText((sb.toString()));
		// seconds below 10 minutes, minutes below 3 hours, otherwise hours
		if (delta<10*60*1000) resultLabel2.setText( nf.format(Math.round(delta/100.0)/10.0)+"s");
		else if (delta<3*60*60*1000) resultLabel2.setText(nf.format(delta/60000.0)+"m");
		else resultLabel2.setText(nf.format(delta/3600000.0)+"h");
		
	}
	
	//***********************************************************************************************
	private void enableButtons() {
		// Start and Stop are never enabled at the same time, so a running watch must be stopped
		// before it can restart.
		startButton.setEnabled(!isRunning);
		stopButton.setEnabled(isRunning);
	}
	

	//***************************************************************************************************
	public void actionPerformed(ActionEvent e) {

		// Timer ticks only refresh the display; every other command is a button press.
		if (e.getActionCommand().equals("Timer")) { display(); return; } 

		if (e.getActionCommand().equals("Start")) { 
			  // Start clears lastMark, so the first Mark after it logs no time since the last
			  // mark.
			  startTime = System.currentTimeMillis();
			  lastMark=0;
			  isRunning=true;
			  timer.start();
			  enableButtons();
			  return;
		} 
		if (e.getActionCommand().equals("Mark")) { 
			long t = System.currentTimeMillis();
			long delta=0,deltaMark=0;
			  // Only a running watch records the mark time; a Mark after Stop logs the frozen
			  // elapsed time and leaves lastMark alone.
			  if (isRunning) {
				  delta = t-startTime;
				  if (lastMark!=0) deltaMark = t-lastMark; 
				  lastMark=t;
			  } else {
				  delta = stopTime-startTime;
			  }
			  StringBuilder sb = new StringBuilder();
			  sb.append(";; Timer: ");
			  sb.append(Support.toHMS(Math.round(delta/100.0)/10.0));
			  sb.append(" - ");
			  sb.append(nf.format(delta/1000.0)).append("s");
			  // Longer times also get minutes, and past an hour hours too. For example, 90000 ms
			  // logs as "90s - 1.5m" after the HMS text.
			  if (delta>60000) {
				  sb.append(" - ");
				  sb.append(nf.format(delta/60000.0)).append("m");
			  }
			  if (delta>3600000) {
				  sb.append(" - ");
				  sb.append(nf.format(delta/3600000.0)).append("h");
			  }
			  // A gap of exactly 0 ms cannot be told apart from having no previous mark, so it is
			  // left out.
			  if (deltaMark!=0) { sb.append("    Time from last mark: ").append(nf.format(deltaMark/1000.0)).append("s"); }
			  // The line starts with ";;" and goes to the shared log through InterfaceThreads.
			  InterfaceThreads.log(sb.toString());
			  return;
		} 
		if (e.getActionCommand().equals("Stop")) {
			// Stop when not running is ignored, so the frozen time is not overwritten.
			if (isRunning) { 
				stopTime = System.currentTimeMillis();
				isRunning=false;
				timer.stop();
				display();
				enableButtons();
			}
			return;
		}
		
	}

	
	//***********************************************************************************************
	public static List<String> generateScript() { 
		List<String> list = new ArrayList<String>();
		// Produces a line only for a visible timer; a hidden or never-created one gives an empty
		// list.
		if (popupTimer!=null && popupTimer.isVisible()) {
			list.add("#ShowPopupSystem Timer "+popupTimer.generateLocationParams());
		}
		return list;
	}
	
	//*****************************************************************************
	public static void alignGridAll(int pixels) {
		// Unlike the devices popup, a hidden timer is not aligned.
		if (popupTimer!=null && popupTimer.isVisible()) popupTimer.alignGrid(pixels);
	}

	
	
}
