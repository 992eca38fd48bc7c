/*
 * Offers system buttons for the calculator, the timer, turning outputs off and changing the log
 * interval, each one shown or hidden through the popup menu. The include flags and the set of log
 * intervals decide which buttons defineButtons builds. Button presses arrive as "F:" and "V:"
 * commands, and the menu toggles arrive as plain names or "T:" commands, all handled in
 * actionPerformed. generateScriptCmd writes out the same flags and intervals that setParams reads
 * back.
 */
package dk.talrozo.panels;

import dk.talrozo.main.CommandProcessor;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

public class SystemPanel extends BasicButtonsPanel {
	public static String panelName = "System";

	protected boolean includeCalculator = true;
	protected boolean includeTimer = true;
	protected boolean includeOutputsOff = true;
	/**
	 * Log intervals are held in milliseconds as longs; 0 stands for a "Log off" button.
	 */
	protected Support.LongList includeLog = new Support.LongList();

	@Override
	public String getPanelName() {
		return panelName;
	}

	public SystemPanel() {
		nameLabel.setText("System");
		defineButtons();
	}

	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		ps.addParams(new String[] {"calc", "timer", "oo", "log"});
		return ps;
	}

	public void setParams(ParamsSet paramsSet) {
		includeCalculator =  paramsSet.isPresent("calc");
		includeTimer =  paramsSet.isPresent("timer");
		includeOutputsOff =  paramsSet.isPresent("oo");
		double [] logTimes = paramsSet.getTimes("log");
		// Seconds are converted to milliseconds, so 0.5 becomes 500; the values are added to
		// whatever the set already holds.
		if (logTimes != null) for (double logTime : logTimes) includeLog.add((long) (logTime * 1000.0));		
		defineButtons();
		super.setParams(paramsSet);
	}

	@Override
	public void setSize(Dimension dim) {
		super.setSize(dim);
		displayLayout(includeName);
	}
	private void defineButtons() {

		buttons.clear();
		if (includeCalculator) 
			buttons.add(new Button("Calc", "Calc"));
		if (includeTimer) 
			buttons.add(new Button("Timer", "Timer"));
		if (includeOutputsOff) 
			buttons.add(new Button("Outputs off", "oo"));
		// One button per interval, labelled in seconds, so 1000 shows as "Log 1.0".
		for (Long log : includeLog)
			if (log == 0)
				buttons.add(new Button("Log off", 0.0));
			else
				buttons.add(new Button("Log " + (log/1000.0), log.longValue()));
		// Sorted after all buttons are added so their order does not depend on which flags are
		// set.
		buttons.sort(null);
		
		displayLayout(includeName);
		forceFontResize();
	}


	@Override
	public void reset() {
	}

	public boolean needData() {
		return false;
	}

	private void doFunction(String func) {
		if (func.equalsIgnoreCase("calc"))
			CommandProcessor.runScript("#ShowPopupSystem calculator");
		else if (func.equals("Timer"))
			CommandProcessor.runScript("#ShowPopupSystem timer");
		else if (func.equals("oo"))
			Support.paneCommand.buttonOutputOff();
	}

	private void doLog(long time) {
		CommandProcessor.sysCmdLog(time/1000.0, null, false);
	}
	@Override
	protected void popupMenuAdjust() {
		JMenuItem  mi = null;
		
		
		
		mi = null;
		mi = new FontAdjust.FontCheckBoxMenuItem("Include Calculator");
		mi.setSelected(includeCalculator);
		mi.setActionCommand("Calc");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		mi = new FontAdjust.FontCheckBoxMenuItem("Include Timer");
		mi.setSelected(includeTimer);
		mi.setActionCommand("Timer");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		mi = new FontAdjust.FontCheckBoxMenuItem("Include Outputs off");
		mi.setSelected(includeOutputsOff);
		mi.setActionCommand("oo");
		mi.addActionListener(this);
		popupMenu.add(mi);

		mi = new FontAdjust.FontCheckBoxMenuItem("Include log off");
		// These checkboxes reflect whether 0 ms or 1000 ms is currently in the interval set.
		mi.setSelected(includeLog.contains(0));
		mi.setActionCommand("T:0");
		mi.addActionListener(this);
		popupMenu.add(mi);

		mi = new FontAdjust.FontCheckBoxMenuItem("Include log 1");
		mi.setSelected(includeLog.contains(1000));
		mi.setActionCommand("T:1000");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		mi = new FontAdjust.FontMenuItem("Log interval");
		mi.setActionCommand("LogInterval");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		addBasicPopupMenu();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equalsIgnoreCase("calc")) {
			includeCalculator = !includeCalculator;
			defineButtons();
		} else if (e.getActionCommand().equalsIgnoreCase("timer")) {
			includeTimer = !includeTimer;
			defineButtons();
		}  else if (e.getActionCommand().equalsIgnoreCase("oo")) {
			includeOutputsOff = !includeOutputsOff;
			defineButtons();
		}  else if (e.getActionCommand().equalsIgnoreCase("LogInterval")) {
			// Asks for a value between 0.005 and 3600 seconds; NaN means no value was given, so
			// nothing changes.
			PopupAskValue pav = new PopupAskValue(this, "Interval", Double.NaN, 0.005, 3600.0);
			if (!Double.isNaN(pav.getValue())) {
				// The seconds are converted to milliseconds, matching the "T:" values the
				// checkboxes pass to flip.
				includeLog.flip((long) (pav.getValue() * 1000.0));
				defineButtons();
				displayLayout(includeName);
			}
		} else if (e.getActionCommand().startsWith("T:")) {
			long t = Long.parseLong(e.getActionCommand().substring(2));
			includeLog.flip(t);
			defineButtons();
		} else if (e.getActionCommand().startsWith("V:")) {
			// The number after "V:" is in milliseconds, since doLog divides it by 1000 before
			// logging.
			doLog((long) StringUtil.parseDoubleEE(e.getActionCommand().substring(2)));
		} else if (e.getActionCommand().startsWith("F:")) {
			doFunction(e.getActionCommand().substring(2));
		}
	}

	@Override
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");

		if (includeTimer) sb.append("timer ");
		if (includeCalculator) sb.append("calc ");
		if (includeOutputsOff) sb.append("oo ");

		// Intervals are written back in seconds, for example 500 ms becomes "log:0.5", which
		// setParams reads with getTimes.
		if (includeLog.size() > 0) {
			sb.append("log");
			for (Long interval : includeLog) {
				sb.append(":");
				sb.append(interval / 1000.0);
			}
			sb.append(" ");
		}
		
		sb.append(generateParams());
		sb.append(generateParamsColor());
		return sb.toString();
	}
}
