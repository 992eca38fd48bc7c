/*
 * Steps up to three adjustable device parameters through linear, logarithmic or fixed-value sweeps
 * in eight orderings, optionally saving a log and chart after each sweep and stopping early on
 * breaker conditions. The Swing side builds a Main tab, one tab per SweepSet and a Breaker tab;
 * edits are parsed into fields, and setEnable checks them to decide which tabs are enabled and
 * whether Start is. Start and Stop requests go through a small message queue to a daemon
 * UpdateThread. That thread runs the chosen sweep as nested loops of ratios from 0 to 1 and hands
 * each ratio to a per-set WriterThread, which turns it into a value and writes it. A single
 * instance is held in a static field so the static script entry points (setParamSweeper,
 * generateScript, the column methods) can reach it. A 200 ms Swing timer mirrors the thread state
 * back into the button, indicator and progress bar.
 */
package dk.talrozo.main;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Acts as its own ActionListener for the Main tab controls and for the refresh timer; each source
 * is told apart by its action command.
 */
public class PopupParamSweeper extends PopupBaseFrame implements ActionListener {

	/**
	 * The one open sweeper, or null when none; set in init, cleared on close, hide or closePopup,
	 * and checked by every static method before use.
	 */
	private static PopupParamSweeper popupParamSweeper = null;
	/**
	 * Read by UpdateThread and every WriterThread as their loop condition, so clearing it lets the
	 * worker threads finish after their next message.
	 */
	private boolean popupOpen = false;
	/**
	 * Carries Start, Stop and Quit from the Swing thread to UpdateThread. With capacity 5, put
	 * blocks the caller once five messages are waiting unread.
	 */
	private BlockingQueue<QueueMessage> queue = new ArrayBlockingQueue<QueueMessage>(5);

	private FontAdjust.FontTabbedPane tabbedpane = null;
	private JComboBox<String> sweepTypeComboBox = null;
	private JButton startButton = null;
	private Indicator indicator = null;
	private JTextField prepareTimeTextField = null;
	private JTextField pauseTextField = null;
	private JTextField logFilenameTextField = null;
	private JTextField logIntervalTextField = null;
	private JCheckBox saveLogEachCheckBox = null;
	private JCheckBox saveChartEachCheckBox = null;
	private JCheckBox logPauseCheckBox = null;
	private JProgressBar progressBar = null;
	private JLabel logFilenameLabel = null;
	private JLabel logIntervalLabel = null;
	private JLabel estimatedTimeLabel = null;

	/**
	 * Created in init and started by its own constructor, so it is already waiting on the queue
	 * before the first Start can be sent.
	 */
	private UpdateThread updateThread = null;
	/**
	 * Wall-clock start of the current run and its estimated length in milliseconds, both set when
	 * Start is pressed and read only by progress.
	 */
	private long startTime;
	private long totalTime=0;

	/**
	 * True only after a run reached its end without being stopped; cleared whenever the Start/Stop
	 * button is pressed. isPopupAlarm and columnValues read it.
	 */
	private boolean hasSwept = false;

	private Timer timer = null;

	/**
	 * Parsed copies of the Main tab controls; the sweep thread reads these fields, never the
	 * widgets.
	 */
	private SweepType sweepType = SweepType.Primary_only;
	private double prepareTime = 0.0;
	private double pauseTime = 0.0;
	private double logInterval = 0.0;
	private boolean logPause = false;
	private boolean saveLogEach = false;
	private boolean saveChartEach = false;
	private String logFilename = "";

	/**
	 * Set by any breaker hit during a run and reported to the log once the run ends.
	 */
	private boolean breakDetected = false;

	/**
	 * How many sweep sets the current type uses (1 to 3), kept in step with sweepType by
	 * setEnable; the column methods iterate over only this many sets.
	 */
	protected int paramsCount = 0;

	/**
	 * Upper limit on fixed values for step mode, and the size of every stepValues array and
	 * value-box row.
	 */
	private final int MAX_STEPS = 8;
	private final String[] idText = { "Primary", "Secondary", "Tertiary" };

	/**
	 * Index 0 is primary, 1 secondary, 2 tertiary; the same index picks the tab (index plus one),
	 * the writer thread and the script letter P, S or T.
	 */
	private SweepSet[] sweepSet = new SweepSet[ 3 ];
	private Breaker[] breakers = new Breaker[3];

	/**
	 * Private, so getPopup is the only way to open the window.
	 */
	private PopupParamSweeper() {
		super();

		init();
	}

	/**
	 * The handle argument is ignored.
	 */
	private PopupParamSweeper(String defaultHandle) {
		this();
	}

	/**
	 * Registers this window as the static instance, builds the UI, then starts the worker thread
	 * and the timer. parsePrimary, setEnable and setTime run last because they need the controls
	 * that generatePanel creates.
	 */
	public void init() {
		PopupParamSweeper.popupParamSweeper = this;
		popupOpen = true;

		// Closing and hiding tear down the same way: drop the static reference, stop the timer and
		// send Quit so UpdateThread leaves its loop.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent arg0) {
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
				// The static field is cleared only if it still points to this window, so a newer
				// sweeper opened meanwhile is left in place.
				if (PopupParamSweeper.this == popupParamSweeper) {
					popupParamSweeper = null;
				}
				popupOpen = false;
				if (timer != null) {
					timer.stop();
					timer = null;
				}
				try {
					queue.put(QueueMessage.Quit);
				} catch (InterruptedException e) {
				}
				// Drops the math domain that UpdateThread filled through calcAllColumns and
				// resetCalc; only the close path does this, hiding does not.
				Support.math.removeDomain("ParamSweeper");
			}
		});
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentHidden(ComponentEvent arg0) {
				if (PopupParamSweeper.this == popupParamSweeper) {
					popupParamSweeper = null;
				}
				popupOpen = false;
				if (timer != null) {
					timer.stop();
					timer = null;
				}
				try {
					queue.put(QueueMessage.Quit);
				} catch (InterruptedException e) {
				}
			}
		});
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent arg0) {
			}
		});

		setTitle("Param sweeper");
		// Disposing on close fires windowClosed, which runs the cleanup above.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		definePopupName("ParamSweeper", false);

		setMinimumSize(new Dimension(600,200));
		setPreferredSize(new Dimension(730,200));
		add(generatePanel());
		pack();

		// The timer fires with action command "timer", so actionPerformed refreshes the button,
		// indicator and progress bar every 200 ms.
		updateThread = new UpdateThread();
		timer = new Timer(200, this);
		timer.setActionCommand("timer");
		timer.addActionListener(this);
		timer.start();

		parsePrimary();
		setEnable();
		setTime();
	}

	/**
	 * Handles the M script line. params[2] is the sweep type written as the enum name with spaces
	 * for underscores; params[3] and params[4] are the prepare and pause times in seconds. Lines
	 * with fewer than five words are ignored.
	 */
	private void setParams(CommandProcessor.CmdEnvironment env, String[] params) {
		// SetParamSweeper M "<sweeptype>" <prepareTime> <pauseTime>
		if (params.length < 5) return;
		String s = env.exp(params[2]).toLowerCase();
		// An exact, case-insensitive match wins. Otherwise the first type in enum order whose name
		// contains the text is taken, so "tertiary" selects Primary_then_secondary_then_tertiary.
		// If neither matches, the current type stays.
		boolean found = false;
		for (SweepType st: SweepType.values()) {
			if (st.name().toLowerCase().replace("_", " ").equals(s)) {
				sweepType = st;
				sweepTypeComboBox.setSelectedItem(st.name().replace("_", " "));
				found = true;
				break;
			}
		}
		if (!found) {
			for (SweepType st: SweepType.values()) {
				if (st.name().toLowerCase().replace("_", " ").contains(s)) {
					sweepType = st;
					sweepTypeComboBox.setSelectedItem(st.name().replace("_", " "));
					found = true;
					break;
				}
			}
		}
		// Each value goes into both the field and its text box, so a later parsePrimary reads the
		// same number back.
		prepareTime = env.expDouble(params[3]);
		prepareTimeTextField.setText(StringUtil.formatDoubleEE(prepareTime, false));
		pauseTime = env.expDouble(params[4]);
		pauseTextField.setText(StringUtil.formatDoubleEE(pauseTime, false));
		setEnable();
	}

	/**
	 * Handles the ML script line. The three flags and the interval are required; a missing
	 * filename clears it, so a default name is built at save time.
	 */
	private void setParamsL(CommandProcessor.CmdEnvironment env, String[] params) {
		// SetParamSweeper ML <saveLogEach> <saveChartEach> <logPause> <logInterval> "<log filename>"
		if (params.length < 6) return;

		saveLogEach = env.expBoolean(params[2]);
		saveLogEachCheckBox.setSelected(saveLogEach);
		saveChartEach = env.expBoolean(params[3]);
		saveChartEachCheckBox.setSelected(saveChartEach);
		logPause = env.expBoolean(params[4]);
		logPauseCheckBox.setSelected(logPause);
		logInterval = env.expDouble(params[5]);
		logIntervalTextField.setText(StringUtil.formatDoubleEE(logInterval, false));
		if (params.length >= 7)
			logFilename = env.exp(params[6]);
		else
			logFilename = "";
		logFilenameTextField.setText(logFilename);
		setEnable();
	}

	/**
	 * Entry point for every SetParamSweeper script line. params[1] routes to the main settings (M,
	 * ML), to a sweep set, or to breaker B1 to B3. A sweep-set route is the letter P, S or T
	 * followed by C for parameter and command, S for sweep range or V for step values. The window
	 * is opened first when none exists, so a script can set up the sweeper from scratch; unknown
	 * routing words do nothing.
	 */
	public static void setParamSweeper(CommandProcessor.CmdEnvironment env, String[] params) {
		if (params.length<=1) return;
		if (popupParamSweeper == null) getPopup();

		String ch = params[1];
		if (ch.equalsIgnoreCase("M")) popupParamSweeper.setParams(env, params);
		else if (ch.equalsIgnoreCase("ML")) popupParamSweeper.setParamsL(env, params);
		else if (ch.equalsIgnoreCase("PC")) popupParamSweeper.sweepSet[0].setParamsC(env, params);
		else if (ch.equalsIgnoreCase("PS")) popupParamSweeper.sweepSet[0].setParamsS(env, params);
		else if (ch.equalsIgnoreCase("PV")) popupParamSweeper.sweepSet[0].setParamsV(env, params);
		else if (ch.equalsIgnoreCase("SC")) popupParamSweeper.sweepSet[1].setParamsC(env, params);
		else if (ch.equalsIgnoreCase("SS")) popupParamSweeper.sweepSet[1].setParamsS(env, params);
		else if (ch.equalsIgnoreCase("SV")) popupParamSweeper.sweepSet[1].setParamsV(env, params);
		else if (ch.equalsIgnoreCase("TC")) popupParamSweeper.sweepSet[2].setParamsC(env, params);
		else if (ch.equalsIgnoreCase("TS")) popupParamSweeper.sweepSet[2].setParamsS(env, params);
		else if (ch.equalsIgnoreCase("TV")) popupParamSweeper.sweepSet[2].setParamsV(env, params);
		else if (ch.equalsIgnoreCase("B1")) popupParamSweeper.breakers[0].setParams(env, params);
		else if (ch.equalsIgnoreCase("B2")) popupParamSweeper.breakers[1].setParams(env, params);
		else if (ch.equalsIgnoreCase("B3")) popupParamSweeper.breakers[2].setParams(env, params);
	}

	public static void closeAll() {
		closePopup();
	}

	/**
	 * Disposes the window; the windowClosed listener then sends Quit, stops the timer and removes
	 * the math domain.
	 */
	public static void closePopup() {
		if (popupParamSweeper == null) return;
		popupParamSweeper.popupOpen = false;
		popupParamSweeper.dispose();
		popupParamSweeper = null;
	}

	/**
	 * Asks the running sweep to stop; UpdateThread sees the request the next time it waits.
	 */
	public static void abort() {
		if (popupParamSweeper != null) popupParamSweeper.stop();
	}

	/**
	 * True once a run completed normally and nothing is running now, so an alarm can fire when a
	 * sweep finishes.
	 */
	public static boolean isPopupAlarm() {
		if (popupParamSweeper == null) return false;
		if (!isSweeping() && popupParamSweeper.hasSwept) return true;
		return false;
	}

	public static boolean isSweeping() {
		if (popupParamSweeper == null) return false;
		if (popupParamSweeper.updateThread == null) return false;
		return popupParamSweeper.updateThread.isSweeping();
	}

	public static void alignGridAll(int pixels) {
		if (popupParamSweeper != null) popupParamSweeper.alignGrid(pixels);
	}

	/**
	 * Brings an existing window forward, or creates one placed 750 pixels left of and 400 above
	 * the popups button and kept on screen at the top and left edges. For example, a button at
	 * (900, 300) puts the window at (150, 0).
	 */
	public static PopupParamSweeper getPopup() {

		if (popupParamSweeper != null) {
			popupParamSweeper.requestFocus();
			return popupParamSweeper;
		}

		Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
		p.translate(-750, -400);
		if (p.y < 0) p.y = 0;
		if (p.x < 0) p.x = 0;

		popupParamSweeper = new PopupParamSweeper();
		popupParamSweeper.setLocation(p);
		popupParamSweeper.setVisible(true);
		return popupParamSweeper;
	}

	public static void setParams(int no, String name, Double min, Double max, String cmd) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Tab order is fixed: 0 Main, 1 to 3 the sweep sets, 4 Breaker. setEnable relies on indexes 1
	 * to 3 to switch the sweep-set tabs, which start disabled until setEnable turns on the ones
	 * the type needs.
	 */
	private JTabbedPane generatePanel() {
		tabbedpane = new FontAdjust.FontTabbedPane();

		// parameters

		tabbedpane.addTab("Main", generatePrimaryPanel());

		for (int i=0; i<3; i++) {
			sweepSet[i] = new SweepSet(i);
			tabbedpane.addTab(idText[i], sweepSet[i].generateSweepPanel());
			tabbedpane.setEnabledAt(i+1, false);
		}

		JPanel panel;

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		for (int i=0; i<3; i++) {
			breakers[i]=new Breaker(i);
			panel.add(breakers[i].generateBreakerPanel());
		}
		tabbedpane.addTab("Breaker", panel);

		tabbedpane.setToolTipTextAt(0, "Define sweep type and logging");
		tabbedpane.setToolTipTextAt(1, "Primary sweep parameter, this is the parameter that is sweep most frequently");
		tabbedpane.setToolTipTextAt(2, "Secondary sweep parameter, this is swept after the primary");
		tabbedpane.setToolTipTextAt(3, "Tertiary, this is the last sweept parameter");
		tabbedpane.setToolTipTextAt(4, "Conditions to break a single sweep or stop all sweeps");

		return tabbedpane;
	}

	/**
	 * Builds the Main tab in four rows: type, time estimate, indicator and Start; prepare and
	 * pause times; logging options; and the progress bar.
	 */
	private JPanel generatePrimaryPanel() {

		FontAdjust.FontPanel panel = new FontAdjust.FontPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// line 1

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		JPanel line1Panel = new JPanel();
		panel.add(line1Panel, c);

		line1Panel.add(new FontAdjust.FontLabel("Sweep type:"));

		sweepTypeComboBox = new FontAdjust.FontComboBox<String>();
		for (SweepType st: SweepType.values()) {
			sweepTypeComboBox.addItem(st.name().replace("_", " "));
		}
		sweepTypeComboBox.setToolTipText("<html>\"then\" means one after another the other parameter at idle value<br>"
				+ "\"and\" means at the same time to get all combinations except:<br>"
				+ "\"simultanously\" means swept together");
		sweepTypeComboBox.setActionCommand("type");
		sweepTypeComboBox.addActionListener(this);
		sweepTypeComboBox.setMaximumRowCount(30);
		line1Panel.add(sweepTypeComboBox);

		line1Panel.add(Box.createHorizontalStrut(20));

		line1Panel.add(new FontAdjust.FontLabel("Estimated time:"));
		estimatedTimeLabel = new FontAdjust.FontLabel("");
		line1Panel.add(estimatedTimeLabel);

		line1Panel.add(Box.createHorizontalStrut(20));

		indicator = new Indicator();
		indicator.setColor(Color.red);
		line1Panel.add(indicator);

		line1Panel.add(Box.createHorizontalStrut(10));

		startButton = new FontAdjust.FontButton("Start");
		startButton.setActionCommand("start");
		startButton.setToolTipText("Press to start a sweep, use Alarm popup to set a alarm when done");
		startButton.addActionListener(this);
		line1Panel.add(startButton);

		// line 2

		JPanel line2Panel = new JPanel();
		c.gridy++;
		panel.add(line2Panel, c);

		line2Panel.add(new FontAdjust.FontLabel("Prepare time before each sweep:"));

		prepareTimeTextField = new FontAdjust.FontTextField(6);
		prepareTimeTextField.setToolTipText("Time to stabilize after switching parameters to initial value");
		prepareTimeTextField.setText("1");
		prepareTimeTextField.setActionCommand("P");
		prepareTimeTextField.addActionListener(this);
		// Leaving a field fires the same "P" action as pressing Enter, so edits take effect
		// without Enter. Every text field in this file uses the same pattern.
		prepareTimeTextField.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent arg0) {
				prepareTimeTextField.selectAll();
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				actionPerformed(new ActionEvent(prepareTimeTextField, 0, "P"));
			}
		});
		line2Panel.add(prepareTimeTextField);

		line2Panel.add(Box.createHorizontalStrut(20));

		line2Panel.add(new FontAdjust.FontLabel("Pause time after each sweep:"));

		pauseTextField = new FontAdjust.FontTextField(6);
		pauseTextField.setToolTipText("Pause time after sweep, before performing another sweep. This can be used for cool down time");
		pauseTextField.setText("1");
		pauseTextField.setActionCommand("P");
		pauseTextField.addActionListener(this);
		pauseTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent arg0) {
				pauseTextField.selectAll();
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				actionPerformed(new ActionEvent(pauseTextField, 0, "P"));
			}
		});
		line2Panel.add(pauseTextField);

		line2Panel.add(Box.createHorizontalStrut(5));

		// line 3

		JPanel line3Panel = new JPanel();
		c.gridy++;
		panel.add(line3Panel, c);

		saveLogEachCheckBox = new FontAdjust.FontCheckBox("Save log each");
		saveLogEachCheckBox.setToolTipText("<html>The Start button will reset the log and save one or more times during the sweeps<br>"
				+ "then types and sweps with steps will usually save multiple logs");
		saveLogEachCheckBox.setActionCommand("P");
		saveLogEachCheckBox.addActionListener(this);
		line3Panel.add(saveLogEachCheckBox);

		saveChartEachCheckBox = new FontAdjust.FontCheckBox("Save chart each");
		saveChartEachCheckBox.setToolTipText("Save a chart together with the log, axis must be configured before start is pressed");
		saveChartEachCheckBox.setActionCommand("P");
		saveChartEachCheckBox.addActionListener(this);
		line3Panel.add(saveChartEachCheckBox);

		logPauseCheckBox = new FontAdjust.FontCheckBox("Log pause");
		logPauseCheckBox.setToolTipText("Log while in pause at the end of each sweep before saving");
		logPauseCheckBox.setActionCommand("P");
		logPauseCheckBox.addActionListener(this);
		line3Panel.add(logPauseCheckBox);

		logIntervalLabel = new FontAdjust.FontLabel("Log interval:");
		line3Panel.add(logIntervalLabel);
		logIntervalTextField = new FontAdjust.FontTextField(6);
		logIntervalTextField.setText("1");
		logIntervalTextField.setToolTipText("Interval used when log is started from sweeper");
		logIntervalTextField.setActionCommand("P");
		logIntervalTextField.addActionListener(this);
		logIntervalTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent arg0) {
				logIntervalTextField.selectAll();
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				actionPerformed(new ActionEvent(logIntervalTextField, 0, "P"));
			}
		});
		line3Panel.add(logIntervalTextField);

		line3Panel.add(Box.createHorizontalStrut(20));

		logFilenameLabel = new FontAdjust.FontLabel("Log name:");
		line3Panel.add(logFilenameLabel);

		logFilenameTextField = new FontAdjust.FontTextField(10);
		logFilenameTextField.setActionCommand("P");
		logFilenameTextField.addActionListener(this);
		logFilenameTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent arg0) {
				logFilenameTextField.selectAll();
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				actionPerformed(new ActionEvent(logFilenameTextField, 0, "P"));
			}
		});
		logFilenameTextField.setToolTipText("First part of log filename, TC will add second part, when empty a default name will be used");
		line3Panel.add(logFilenameTextField);

		// line 4, progressbar

		c.gridy++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// The bar runs from 0 to 1000, giving progress in tenths of a percent.
		progressBar = new JProgressBar(0, 1000);
		progressBar.setString("idle");
		progressBar.setStringPainted(true);
		panel.add(progressBar, c);

		return panel;
	}

	private void stop() {
		try {
			queue.put(QueueMessage.Stop);
		} catch (InterruptedException e) {
		}
	}


	/**
	 * Estimates a run in seconds from the parsed settings. One pass of a set costs the prepare
	 * time, steps times step time, one extra step time for the settle wait after the last step,
	 * and the pause. Nested types multiply by the outer sets' step counts, and "then" types add
	 * passes. For example, Primary_only with prepare 1, 100 steps of 1 s and pause 1 gives 1 + 100
	 * + 1 + 1 = 103 s.
	 */
	private double calcTime() {
		switch (sweepType) {
		case Primary_and_secondary:
			return (prepareTime + sweepSet[0].getSteps()*sweepSet[0].stepTime + sweepSet[0].stepTime + pauseTime) * sweepSet[1].getSteps();
		case Primary_and_secondary_and_tertiary:
			return (prepareTime + sweepSet[0].getSteps()*sweepSet[0].stepTime + sweepSet[0].stepTime + pauseTime) * sweepSet[1].getSteps() * sweepSet[2].getSteps();
		// The simultaneous types move both sets together on the primary's step count and step
		// time, so only set 0 costs time here.
		case Primary_and_secondary_simultanously:
			return prepareTime + sweepSet[0].getSteps()*sweepSet[0].stepTime + sweepSet[0].stepTime + pauseTime;
		case Primary_and_secondary_simultanously_and_tertiary:
			return (prepareTime + sweepSet[0].getSteps()*sweepSet[0].stepTime + sweepSet[0].stepTime + pauseTime) * sweepSet[2].getSteps();
		case Primary_only:
			return prepareTime + sweepSet[0].getSteps()*sweepSet[0].stepTime + sweepSet[0].stepTime + pauseTime;
		case Primary_then_secondary:
			return prepareTime + sweepSet[0].getSteps()*sweepSet[0].stepTime + sweepSet[0].stepTime + pauseTime
					+ (prepareTime + sweepSet[1].getSteps()*sweepSet[1].stepTime + sweepSet[1].stepTime + pauseTime);
		case Primary_then_secondary_and_tertiary:
			return (prepareTime + sweepSet[0].getSteps()*sweepSet[0].stepTime + sweepSet[0].stepTime + pauseTime
					+ (prepareTime + sweepSet[1].getSteps()*sweepSet[1].stepTime + sweepSet[1].stepTime + pauseTime))
					* sweepSet[2].getSteps();
		case Primary_then_secondary_then_tertiary:
			return prepareTime + sweepSet[0].getSteps()*sweepSet[0].stepTime + sweepSet[0].stepTime + pauseTime
					+ (prepareTime + sweepSet[1].getSteps()*sweepSet[1].stepTime + sweepSet[1].stepTime + pauseTime)
					+ (prepareTime + sweepSet[2].getSteps()*sweepSet[2].stepTime + sweepSet[2].stepTime + pauseTime);
		default:
			return 0;
		}
	}

	/**
	 * Two sets count as different when they name different parameters. With the same name, they
	 * differ only if it uses a custom command and the commands differ beyond case or surrounding
	 * spaces. Used so nested and simultaneous types do not drive one parameter twice.
	 */
	private boolean ssParamDif(int s1, int s2) {
		if (!sweepSet[s1].adjustParam.getName().equals(sweepSet[s2].adjustParam.getName())) return true;
		if (!sweepSet[s1].adjustParam.useCustomCommand()) return false;
		return !sweepSet[s1].adjustParam.getCmd().trim().equalsIgnoreCase(sweepSet[s2].adjustParam.getCmd().trim());
	}

	/**
	 * A set is usable only with at least one step, no parse errors and, for custom-command
	 * parameters, a non-empty command.
	 */
	private boolean setValid(int s) {
		if (sweepSet[s].getSteps()<=0) return false;
		if (sweepSet[s].isError()) return false;
		if (!sweepSet[s].adjustParam.useCustomCommand())
			return true;
		else
			if (sweepSet[s].adjustParam.getCmd().length()>0) return true;
		return false; // requires a command, this is empty so invalid
	}

	/**
	 * Recomputes what the chosen type allows: which sweep-set tabs are enabled, paramsCount, and
	 * whether Start is enabled. The sweep sets' own setEnable runs first and reparses their
	 * fields, so the validity checks below see current values.
	 */
	private void setEnable() {
		// Returns until generatePanel has built set 0 and the parameter list has entries, because
		// the controls used below are still null before that.
		if (sweepSet[0]==null || !sweepSet[0].isValid()) return; // not setup yet

		sweepSet[0].setEnable();
		sweepSet[1].setEnable();
		sweepSet[2].setEnable();

		boolean ok = false;
		switch (sweepType) {
		case Primary_and_secondary:
			tabbedpane.setEnabledAt(1, true);
			tabbedpane.setEnabledAt(2, true);
			tabbedpane.setEnabledAt(3, false);
			paramsCount = 2;
			ok = ssParamDif(0,1) && setValid(0) && setValid(1);
			startButton.setEnabled(ok);
			break;
		case Primary_and_secondary_and_tertiary:
			tabbedpane.setEnabledAt(1, true);
			tabbedpane.setEnabledAt(2, true);
			tabbedpane.setEnabledAt(3, true);
			paramsCount = 3;
			ok = ssParamDif(0,1) && ssParamDif(1,2) && ssParamDif(0,2) && setValid(0) && setValid(1) && setValid(2);
			startButton.setEnabled(ok);
			break;
		case Primary_and_secondary_simultanously:
			tabbedpane.setEnabledAt(1, true);
			tabbedpane.setEnabledAt(2, true);
			tabbedpane.setEnabledAt(3, false);
			paramsCount = 2;
			ok = ssParamDif(0,1) && setValid(0) && setValid(1);
			startButton.setEnabled(ok);
			break;
		case Primary_and_secondary_simultanously_and_tertiary:
			tabbedpane.setEnabledAt(1, true);
			tabbedpane.setEnabledAt(2, true);
			tabbedpane.setEnabledAt(3, true);
			paramsCount = 3;
			ok = setValid(0) && setValid(1) && setValid(2);
			startButton.setEnabled(ok);
			break;
		case Primary_only:
			tabbedpane.setEnabledAt(1, true);
			tabbedpane.setEnabledAt(2, false);
			tabbedpane.setEnabledAt(3, false);
			paramsCount = 1;
			ok = setValid(0);
			startButton.setEnabled(ok);
			break;
		case Primary_then_secondary:
			tabbedpane.setEnabledAt(1, true);
			tabbedpane.setEnabledAt(2, true);
			tabbedpane.setEnabledAt(3, false);
			paramsCount = 2;
			ok = setValid(0) && setValid(1);
			startButton.setEnabled(ok);
			break;
		case Primary_then_secondary_and_tertiary:
			tabbedpane.setEnabledAt(1, true);
			tabbedpane.setEnabledAt(2, true);
			tabbedpane.setEnabledAt(3, true);
			paramsCount = 3;
			ok = setValid(0) && setValid(1) && setValid(2);
			startButton.setEnabled(ok);
			break;
		case Primary_then_secondary_then_tertiary:
			tabbedpane.setEnabledAt(1, true);
			tabbedpane.setEnabledAt(2, true);
			tabbedpane.setEnabledAt(3, true);
			paramsCount = 3;
			ok = setValid(0) && setValid(1) && setValid(2);
			startButton.setEnabled(ok);
			break;
		}

		// The per-sweep log options only matter when a log is saved after each sweep, so they
		// follow that checkbox.
		saveChartEachCheckBox.setEnabled(saveLogEachCheckBox.isSelected());
		logPauseCheckBox.setEnabled(saveLogEachCheckBox.isSelected());
		logIntervalTextField.setEnabled(saveLogEachCheckBox.isSelected());
		logIntervalLabel.setEnabled(saveLogEachCheckBox.isSelected());
		logFilenameTextField.setEnabled(saveLogEachCheckBox.isSelected());
		logFilenameLabel.setEnabled(saveLogEachCheckBox.isSelected());

	}

	/**
	 * Reads the Main tab into fields. Prepare and pause times are limited to 1 to 3600 s and the
	 * log interval to 0.01 to 3600 s; the current value is passed in along with each pair of
	 * limits.
	 */
	private void parsePrimary() {

		prepareTime = Support.parseTextFieldDouble(prepareTimeTextField, prepareTime, false, 1.0, 3600.0);
		pauseTime = Support.parseTextFieldDouble(pauseTextField, pauseTime, false, 1.0, 3600.0);
		logInterval = Support.parseTextFieldDouble(logIntervalTextField, logInterval, false, 0.01, 3600.0);
		saveLogEach = saveLogEachCheckBox.isSelected();
		saveChartEach = saveChartEachCheckBox.isSelected();
		logPause = logPauseCheckBox.isSelected();
		logFilename = logFilenameTextField.getText().trim();
		setEnable();
	}

	private void setTime() {
		double t = calcTime();
		estimatedTimeLabel.setText(Support.formatTime(t));
	}

	/**
	 * Dispatches by action command: "P" from the Main tab fields, "type" from the sweep type box,
	 * "start" from the button and "timer" every 200 ms.
	 */
	public void actionPerformed(ActionEvent arg0) {

		if (arg0.getActionCommand().equalsIgnoreCase("P")) {
			parsePrimary();
			setTime();
			return;
		}
		if (arg0.getActionCommand().equalsIgnoreCase("type")) {
			// Maps the shown text back to the enum by replacing underscores with spaces, the same
			// form the box was filled with.
			String s = (String) sweepTypeComboBox.getSelectedItem();
			for (SweepType st: SweepType.values()) {
				if (s.equals(st.name().replace("_", " "))) sweepType = st;
			}
			setEnable();
			setTime();
			return;
		}
		if (arg0.getActionCommand().equalsIgnoreCase("start")) {
			// The button toggles: while a sweep runs it sends Stop, otherwise Start. The label and
			// indicator change at once, and the timer corrects them if the thread state turns out
			// different.
			boolean start = !updateThread.isSweeping();
			hasSwept = false;
			try {
				queue.put(start ? QueueMessage.Start : QueueMessage.Stop);
			} catch (InterruptedException e) {
			}
			startButton.setText(start ? "Stop" : "Start");
			indicator.setOn(start);
			// The progress timing is taken here, on the press, rather than in the thread.
			startTime = System.currentTimeMillis();
			totalTime = (long)(calcTime()*1000);
			progress();
			return;
		}

		if (arg0.getActionCommand().equalsIgnoreCase("timer")) {
			startButton.setText(updateThread.isSweeping() ? "Stop" : "Start");
			indicator.setOn(updateThread.isSweeping());
			progress();
			return;
		}

		System.out.println("Invalid action command: " + arg0.getActionCommand() + " from " + arg0.getSource().getClass().getName());
	}

	/**
	 * Progress is elapsed time over estimated time in thousandths. For example, 5000 ms used of
	 * 20000 ms sets 250 and shows 15 s remaining. When idle the bar is full and reads idle.
	 */
	private void progress() {
		if (updateThread.isSweeping()) {
			long usedTime = System.currentTimeMillis()-startTime;
			int pct = (int)(usedTime*1000/totalTime);
			progressBar.setValue(pct);
			progressBar.setString("Remaning: " + Support.formatTime((totalTime-usedTime)/1000));
		} else {
			progressBar.setString("idle");
			progressBar.setValue(1000);
		}
	}

	/**
	 * Order matters for the combo box listing and for the substring match in setParams, which
	 * takes the first type containing the text.
	 */
	private enum SweepType {
		Primary_only,
		Primary_then_secondary,
		Primary_and_secondary_simultanously,
		Primary_and_secondary,
		Primary_then_secondary_then_tertiary,
		Primary_and_secondary_and_tertiary,
		Primary_then_secondary_and_tertiary,
		Primary_and_secondary_simultanously_and_tertiary
	}

	/**
	 * Messages for UpdateThread; during a run, wait consumes any that arrive and acts only on Stop
	 * and Quit.
	 */
	private enum QueueMessage {
		Start, Stop,
		Quit, Continue
	}

	/**
	 * lin and log interpolate between start and stop; step walks through the listed values.
	 */
	private enum SweepMode {
		lin, log, step;
	}

	/**
	 * Writes the M and ML lines that setParams and setParamsL read back, with flags as 1 or 0 and
	 * the log name in quotes.
	 */
	public List<String> generateScriptMain() {
		List<String> list = new ArrayList<String>();
		list.add("#SetParamSweeper M \"" + sweepType.name().replace("_", " ") + "\" " + StringUtil.formatDoubleEE(prepareTime) + " " + StringUtil.formatDoubleEE(pauseTime));
		list.add("#SetParamSweeper ML "
				+ (saveLogEach?"1":"0") + " "
				+ (saveChartEach?"1":"0") + " "
				+ (logPause?"1":"0") + " "
				+ StringUtil.formatDoubleEE(logInterval) + " \""
				+ logFilename + "\"");
		return list;
	}

	// script lines that recreate the current sweeper setup
	public static List<String> generateScript() {
		// Begins with CloseParamSweeper and a show line carrying the window location, so replaying
		// the script opens a fresh window before the settings are applied. Only the sweep sets the
		// current type uses are written, followed by all three breakers.
		List<String> list = new ArrayList<String>();
		if (popupParamSweeper == null) return list;

		list.add("#CloseParamSweeper");
		list.add("#ShowPopupSystem ParamSweeper " + popupParamSweeper.generateLocationParams());

		list.addAll(popupParamSweeper.generateScriptMain());

		switch (popupParamSweeper.sweepType) {
		case Primary_and_secondary:
		case Primary_and_secondary_simultanously:
		case Primary_then_secondary:
			list.addAll(popupParamSweeper.sweepSet[0].generateScriptSweepSet());
			list.addAll(popupParamSweeper.sweepSet[1].generateScriptSweepSet());
			break;
		case Primary_then_secondary_then_tertiary:
		case Primary_then_secondary_and_tertiary:
		case Primary_and_secondary_and_tertiary:
		case Primary_and_secondary_simultanously_and_tertiary:
			list.addAll(popupParamSweeper.sweepSet[0].generateScriptSweepSet());
			list.addAll(popupParamSweeper.sweepSet[1].generateScriptSweepSet());
			list.addAll(popupParamSweeper.sweepSet[2].generateScriptSweepSet());
			break;
		case Primary_only:
			list.addAll(popupParamSweeper.sweepSet[0].generateScriptSweepSet());
			break;
		}

		for (Breaker b: popupParamSweeper.breakers) list.addAll(b.generateScriptBreaker());

		return list;
	}

	/**
	 * Tells the logger whether extra columns are needed: true when any sweep set in use has its
	 * Log box ticked.
	 */
	public static boolean addColumns() {
		if (popupParamSweeper == null) return false;
		int n=0;
		for (int i=0; i<popupParamSweeper.paramsCount; i++) {
			if (popupParamSweeper.sweepSet[i].isLog()) n++;
		}
		if (n>0) return true;
		return false;
	}

	/**
	 * Column names are "PS." plus the parameter name with spaces turned into underscores.
	 * columnNames, columnUnits and columnValues filter the same sets the same way, so their orders
	 * match.
	 */
	public static List<String> columnNames() {
		List<String> list = new ArrayList<String>();
		if (popupParamSweeper==null) return list;
		for (int i=0; i<popupParamSweeper.paramsCount; i++) {
			if (popupParamSweeper.sweepSet[i].isLog()) {
				list.add("PS." + popupParamSweeper.sweepSet[i].adjustParam.getName().replace(' ', '_'));
			}
		}
		return list;
	}

	public static List<String> columnUnits() {
		List<String> list = new ArrayList<String>();
		if (popupParamSweeper==null) return list;
		for (int i=0; i<popupParamSweeper.paramsCount; i++) {
			if (popupParamSweeper.sweepSet[i].isLog()) {
				list.add(popupParamSweeper.sweepSet[i].adjustParam.getUnit());
			}
		}
		return list;
	}

	public static List<Double> columnValues() {
		List<Double> list = new ArrayList<Double>();
		if (popupParamSweeper==null) return list;
		if (!popupParamSweeper.updateThread.isSweeping() || popupParamSweeper.hasSwept) return list; // sweep not started yet or done, data should not be collected
		for (int i=0; i<popupParamSweeper.paramsCount; i++) {
			if (popupParamSweeper.sweepSet[i].isLog()) {
				list.add(popupParamSweeper.sweepSet[i].adjustParam.getParam());
			}
		}
		return list;
	}

	/**
	 * Holds one sweep axis: the parameter and optional command, the mode, range, idle value, step
	 * time and step count, plus the widgets on its tab. parse copies the widgets into the fields
	 * and counts errors; getUpdateValue turns a ratio into a value.
	 */
	private class SweepSet implements ActionListener {

		int id = 0;
		JRadioButton linRadioButton, logRadioButton, stepRadioButton;
		JCheckBox logCheckBox;
		JComboBox<SetupFormatsAdjuster.AdjustParam> paramComboBox = null;
		JTextField cmdTextField = null;
		JLabel cmdLabel = null;
		JTextField stepTimeTextField = null;
		JLabel stepTimeLabel = null;
		JTextField stepsTextField = null;
		JLabel stepsLabel = null;
		JTextField startTextField = null;
		JLabel startLabel = null;
		JTextField stopTextField = null;
		JLabel stopLabel;
		JTextField idleTextField = null;
		JLabel idleLabel = null;
		JTextField [] stepValuesTextField = new JTextField[MAX_STEPS];
		JLabel stepValuesLabel = null;

		SetupFormatsAdjuster.AdjustParam adjustParam = null;
		SweepMode sweepMode = SweepMode.lin;
		/**
		 * Number of invalid inputs found by the last parse; any non-zero count keeps Start
		 * disabled through setValid.
		 */
		int errorCount = 0;
		double start = 0;
		double stop = 0;
		double idle = 0;
		double stepTime = 0;
		int steps;
		/**
		 * Valid step values are packed at the front and the rest hold NaN, as parse and setParamsV
		 * leave them.
		 */
		double[] stepValues = new double[MAX_STEPS];
		boolean log = false;

		SweepSet(int id) {
			this.id = id;
		}

		/**
		 * False until the tab is built and offers at least one parameter; the outer setEnable
		 * waits for this on set 0.
		 */
		public boolean isValid() {
			if (idleTextField == null) return false;
			if (paramComboBox.getItemCount()<=0) return false;
			return true;
		}

		/**
		 * Counts the non-NaN entries rather than stopping at the first NaN.
		 */
		int getStepValues() {
			int n = 0;
			for (int i=0; i<MAX_STEPS; i++) {
				if (Double.isNaN(stepValues[i])) continue;
				n++;
			}
			return n;
		}

		boolean isError() {
			if (errorCount>0) return true;
			return false;
		}

		public boolean isLog() {
			return log;
		}

		/**
		 * In step mode the count is the number of listed values; otherwise it is the steps field.
		 */
		int getSteps() {
			if (sweepMode == SweepMode.step) return getStepValues();
			return steps;
		}

		/**
		 * Maps a ratio to a value: a negative ratio gives idle, 0 gives start and 1 gives stop.
		 * Linear interpolates, so start 1, stop 10 and r 0.5 give 5.5. Logarithmic uses start
		 * times (stop/start) to the power r, giving about 3.162 for the same inputs. Step mode
		 * rounds r times (count - 1) to an index, so with three values r 0.5 picks index 1.
		 */
		double getUpdateValue(double r) {
			double v=0;
			if (r<0) {
				v = idle;
			} else {
				switch (sweepMode) {
				case lin:
					v = ((stop-start)*r)+start;
					break;
				case log:
					v = start*Math.pow(Math.pow(stop/start, 1), r);
					break;
				case step:
					int i = (int) Math.rint(r*(getSteps()-1));
					if (i<0) {
						i=0;
					} else {
						if (i>=stepValues.length) {
							i=stepValues.length-1;
						}
					}
					v=stepValues[i];
					break;
				}
			}
			return v;
		}

		/**
		 * Value plus unit, used to tag saved log files for each outer step.
		 */
		String getUpdateName(double r) {
			return StringUtil.formatDoubleEE(getUpdateValue(r), false) + adjustParam.getUnit();
		}

		void update(double r) {
			adjustParam.setParam(getUpdateValue(r));
		}

		void write(double v) {
			adjustParam.setParam(v);
		}

		/**
		 * Enables the tab's fields for its role and mode, then reparses. The primary always gets a
		 * step time, and a step count unless it is in step mode. For secondary and tertiary, step
		 * time is enabled for the two "then ... then" types and for the secondary in
		 * Primary_then_secondary_and_tertiary. Their steps field ends up enabled only outside step
		 * mode and outside Primary_and_secondary_simultanously.
		 */
		void setEnable() {
			boolean enbt = false;
			boolean enbs = false;
			if (id == 0) {
				// primary
				enbt = true;
				enbs = sweepMode != SweepMode.step;
			} else {
				switch (sweepType) {
				case Primary_and_secondary_simultanously_and_tertiary:
					enbt = false;
					enbs = id == 2;
					break;
				case Primary_then_secondary_and_tertiary:
					enbt = id == 1;
					enbs = true;
					break;
				case Primary_then_secondary:
				case Primary_then_secondary_then_tertiary:
					enbt = true;
					break;
				default:
					break;
				}
				enbs = sweepMode != SweepMode.step && sweepType != SweepType.Primary_and_secondary_simultanously;
			}
			stepTimeTextField.setEnabled(enbt);
			stepTimeLabel.setEnabled(enbt);
			stepsTextField.setEnabled(enbs);
			stepsLabel.setEnabled(enbs);
			cmdTextField.setEnabled(adjustParam != null && adjustParam.useCustomCommand());
			cmdLabel.setEnabled(adjustParam != null && adjustParam.useCustomCommand());
			startTextField.setEnabled(sweepMode != SweepMode.step);
			startLabel.setEnabled(sweepMode != SweepMode.step);
			// Backgrounds are reset before parse runs, so afterwards only the fields parse still
			// finds wrong are marked.
			startTextField.setBackground(Support.colorScheme.textBackground);
			stopTextField.setEnabled(sweepMode != SweepMode.step);
			stopLabel.setEnabled(sweepMode != SweepMode.step);
			stopTextField.setBackground(Support.colorScheme.textBackground);
			stepValuesLabel.setEnabled(sweepMode == SweepMode.step);
			for (int i=0; i<MAX_STEPS; i++) {
				stepValuesTextField[i].setEnabled(sweepMode == SweepMode.step);
				stepValuesTextField[i].setBackground(Support.colorScheme.textBackground);
			}

			parse();
		}

		/**
		 * Copies the tab into fields and recounts errors. When the mode, parameter or command
		 * changed, it reruns the outer setEnable, which calls back into this parse; the second
		 * pass finds nothing changed, so the recursion ends. It also reruns setEnable when the set
		 * flips between valid and invalid, so the Start button follows, and then updates the time
		 * estimate.
		 */
		void parse() {
			if (idleTextField==null) return; // not setup
			boolean wasError = errorCount>0;
			errorCount = 0;

			SweepMode lm = sweepMode;
			// If no radio button is selected, the previous mode stays.
			if (linRadioButton.isSelected()) {
				sweepMode = SweepMode.lin;
			} else {
				if (logRadioButton.isSelected()) {
					sweepMode = SweepMode.log;
				} else {
					if (stepRadioButton.isSelected()) {
						sweepMode = SweepMode.step;
					}
				}
			}

			SetupFormatsAdjuster.AdjustParam ap = adjustParam;
			adjustParam = (SetupFormatsAdjuster.AdjustParam) paramComboBox.getSelectedItem();
			// With an empty parameter list, nothing after this point is parsed.
			if (adjustParam==null) return; // no items in combo box
			log = logCheckBox.isSelected();
			// The old command is kept so a change can be detected after the text box is copied
			// into the parameter.
			String oldCmd = adjustParam.getCmd();
			// Only custom-command parameters have the box enabled; an empty command there counts
			// as an error.
			if (cmdTextField.isEnabled()) {
				String s = cmdTextField.getText().trim();
				adjustParam.setCmd(s);
				if (s.length()==0) {
					cmdTextField.setBackground(Support.colorScheme.errorBackground);
					errorCount++;
				} else {
					cmdTextField.setBackground(Support.colorScheme.textBackground);
				}
			} else {
				cmdTextField.setBackground(Support.colorScheme.textBackground);
			}
			if (lm!=sweepMode || ap!=adjustParam || !oldCmd.equals(adjustParam.getCmd())) PopupParamSweeper.this.setEnable();

			// Start, stop and idle are parsed within the parameter's own min and max, and step
			// time within 0.01 to 3600 s. A NaN result counts as an error.
			start = Support.parseTextFieldDouble(startTextField, start, false, adjustParam.getMin(), adjustParam.getMax());
			stop = Support.parseTextFieldDouble(stopTextField, stop, false, adjustParam.getMin(), adjustParam.getMax());
			idle = Support.parseTextFieldDouble(idleTextField, idle, false, adjustParam.getMin(), adjustParam.getMax());
			stepTime = Support.parseTextFieldDouble(stepTimeTextField, stepTime, false, 0.01, 3600.0);
			if (Double.isNaN(start)) errorCount++;
			if (Double.isNaN(stop)) errorCount++;
			if (Double.isNaN(idle)) errorCount++;
			if (Double.isNaN(stepTime)) errorCount++;
			// Steps are checked only when the field is enabled. Accepted counts are 1 to 999999,
			// and a rejected entry keeps the previous count.
			if (stepsTextField.isEnabled()) {
				try {
					int v = StringUtil.parseInt(stepsTextField.getText());
					if (v<1 || v>=1000000) {
						stepsTextField.setBackground(Support.colorScheme.errorBackground);
						errorCount++;
					} else {
						steps = v;
						stepsTextField.setBackground(Support.colorScheme.textBackground);
					}
				} catch (Exception e) {
					stepsTextField.setBackground(Support.colorScheme.errorBackground);
					errorCount++;
				}
			} else {
				stepsTextField.setBackground(Support.colorScheme.textBackground);
			}
			// In step mode the eight boxes are read in order and entries that give NaN are
			// skipped. For example, 2, blank, 5 become stepValues 2, 5 and then NaN to the end. At
			// least one value is required.
			if (stepValuesLabel.isEnabled()) {
				int cnt = 0;
				for (int i=0; i<MAX_STEPS; i++) {
					double v = Support.parseTextFieldDouble(stepValuesTextField[i], Double.NaN, true);
					if (!Double.isNaN(v)) {
						stepValues[cnt]=v;
						cnt++;
					}
				}
				if (cnt==0) {
					stepValuesTextField[0].setBackground(Support.colorScheme.errorBackground);
					errorCount++;
				}
				for (int i=cnt; i<MAX_STEPS; i++) {
					stepValues[i]=Double.NaN;
				}
			} else {
				for (int i=0; i<MAX_STEPS; i++) {
					stepValuesTextField[i].setBackground(Support.colorScheme.textBackground);
				}
			}
			if (wasError != errorCount>0) PopupParamSweeper.this.setEnable();
			setTime();
		}

		/**
		 * Handles the C line. params[2] is matched by name, ignoring case, against the adjustable
		 * parameters; params[3] is the command, and a fifth word equal to "log" ticks Log. When no
		 * name matches, the current parameter stays selected and receives the command.
		 */
		private void setParamsC(CommandProcessor.CmdEnvironment env, String[] params) {
			// C "AdjustableParamName" "<parameter change cmd>" log
			// AdjustableParamName is in the Parameter sweeper pull down menu
			if (params.length < 3) return;
			String s = env.exp(params[2]);
			for (SetupFormatsAdjuster.AdjustParam ap : SetupFormatsAdjuster.listAdjustableParams(true)) {
				if (ap.getName().equalsIgnoreCase(s)) {
					adjustParam = ap;
					paramComboBox.setSelectedItem(ap);
					break;
				}
			}
			if (params.length >= 4)
				adjustParam.setCmd(env.exp(params[3]));
			else
				adjustParam.setCmd("");
			if (params.length >= 5)
				log = params[4].equalsIgnoreCase("log");
			else
				log = false;
			logCheckBox.setSelected(log);
			cmdTextField.setText(adjustParam.getCmd());
			PopupParamSweeper.this.setEnable();
		}

		/**
		 * Handles the S line: mode name, step time, step count, start, stop and idle, all
		 * required. An unknown mode name leaves the mode and radio buttons as they were.
		 */
		private void setParamsS(CommandProcessor.CmdEnvironment env, String[] params) {
			// <S>S <sweepmode> <stepTime> <steps> <start> <stop> <idle>
			// sweepmode is defined in SweepMode
			if (params.length < 8) return;
			String s = env.exp(params[2]);
			for (SweepMode sm : SweepMode.values()) {
				if (sm.name().equalsIgnoreCase(s)) {
					sweepMode = sm;
					if (sm == SweepMode.lin)
						linRadioButton.setSelected(true);
					else if (sm == SweepMode.log)
						logRadioButton.setSelected(true);
					else if (sm == SweepMode.step)
						stepRadioButton.setSelected(true);
					break;
				}
			}
			stepTime = env.expDouble(params[3]);
			stepTimeTextField.setText(StringUtil.formatDoubleEE(stepTime, false));
			steps = env.expInt(params[4]);
			stepsTextField.setText(Integer.toString(steps));
			start = env.expDouble(params[5]);
			startTextField.setText(StringUtil.formatDoubleEE(start, false));
			stop = env.expDouble(params[6]);
			stopTextField.setText(StringUtil.formatDoubleEE(stop, false));
			idle = env.expDouble(params[7]);
			idleTextField.setText(StringUtil.formatDoubleEE(idle, false));
			PopupParamSweeper.this.setEnable();
		}

		/**
		 * Values after the routing words fill the slots in order. Slots beyond them become NaN
		 * with empty boxes, so the listed values replace the whole row; words past the eighth are
		 * ignored.
		 */
		private void setParamsV(CommandProcessor.CmdEnvironment env, String[] params) {
			// <S>V stepValues (1-8 values)
			for (int i=0; i<MAX_STEPS; i++) {
				if (i<params.length-2) {
					stepValues[i] = env.expDouble(params[i + 2]);
					stepValuesTextField[i].setText(StringUtil.formatDoubleEE(stepValues[i], false));
				} else {
					stepValues[i] = Double.NaN;
					stepValuesTextField[i].setText("");
				}
			}
			PopupParamSweeper.this.setEnable();
		}

		/**
		 * Writes the C and S lines for this set, plus a V line only in step mode; the letter comes
		 * from id. Colons in the parameter name are written as spaces, and nothing is written when
		 * no parameter is selected.
		 */
		public List<String> generateScriptSweepSet() {
			List<String> list = new ArrayList<String>();
			if (adjustParam == null || adjustParam.getName()==null) return list;

			String ch="";
			switch (id) {
			case 0: ch="P"; break;
			case 1: ch="S"; break;
			case 2: ch="T"; break;
			}

			list.add("#SetParamSweeper " + ch + "C \""
					+ adjustParam.getName().replace(":", " ") + "\" \"" + adjustParam.getCmd() + "\""
					+ (log ? " log" : ""));

			list.add("#SetParamSweeper " + ch + "S "
					+ sweepMode.name() + " "
					+ StringUtil.formatDoubleEE(stepTime, false) + " "
					+ Integer.toString(steps) + " "
					+ StringUtil.formatDoubleEE(start, false) + " "
					+ StringUtil.formatDoubleEE(stop, false) + " "
					+ StringUtil.formatDoubleEE(idle, false));

			StringBuilder sb = new StringBuilder();
			for(int i=0; i<MAX_STEPS; i++) {
				if(Double.isNaN(stepValues[i]))continue;
				if (sb.length()>0) sb.append(" ");
				sb.append(StringUtil.formatDoubleEE(stepValues[i], false));
			}
			if (sweepMode == SweepMode.step) list.add("#SetParamSweeper " + ch + "V " + sb.toString());

			return list;
		}

		/**
		 * All controls share action command C plus id and this listener, so any change reparses
		 * the whole set.
		 */
		private JPanel generateSweepPanel() {
			JPanel panel = new FontAdjust.FontPanel();
			panel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			// The button group keeps exactly one mode selected, starting with Linear.
			ButtonGroup bg = new ButtonGroup();
			JPanel radioPanel = new JPanel();
			radioPanel.setBorder(BorderFactory.createEmptyBorder());
			radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
			c = new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridheight = 3;
			panel.add(radioPanel, c);

			linRadioButton = new FontAdjust.FontRadioButton("Linear");
			linRadioButton.setToolTipText("Do a linear sweep from start to stop");
			linRadioButton.setActionCommand("C" + id);
			linRadioButton.addActionListener(this);
			radioPanel.add(linRadioButton);
			linRadioButton.setSelected(true);
			bg.add(linRadioButton);

			logRadioButton = new FontAdjust.FontRadioButton("Logarithmic");
			logRadioButton.setToolTipText("Do a logarithmic sweep from start to stop");
			logRadioButton.setActionCommand("C" + id);
			logRadioButton.addActionListener(this);
			radioPanel.add(logRadioButton);
			bg.add(logRadioButton);

			stepRadioButton = new FontAdjust.FontRadioButton("Steps");
			stepRadioButton.setToolTipText("Do a sample at each of the specified values, this sweep type is not recommended for Primary");
			stepRadioButton.setActionCommand("C" + id);
			stepRadioButton.addActionListener(this);
			radioPanel.add(stepRadioButton);
			bg.add(stepRadioButton);

			JPanel line1Panel = new JPanel();
			line1Panel.setLayout(new BoxLayout(line1Panel, BoxLayout.X_AXIS));
			line1Panel.setBorder(BorderFactory.createEmptyBorder());
			c = new GridBagConstraints();
			c.gridx=1;
			c.gridy=0;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			c.weighty = 1.0;
			panel.add(line1Panel, c);

			paramComboBox = new FontAdjust.FontComboBox<SetupFormatsAdjuster.AdjustParam>();
			paramComboBox.setMinimumSize(new Dimension(150, 20));
			paramComboBox.addActionListener(this);
			paramComboBox.setActionCommand("C" + id);
			paramComboBox.setMaximumRowCount(30);
			paramComboBox.setToolTipText("Select parameter to adjust (Not all listed may be valid at the current time)");
			for(SetupFormatsAdjuster.AdjustParam ap: SetupFormatsAdjuster.listAdjustableParams(true)) paramComboBox.addItem(ap);
			line1Panel.add(paramComboBox);

			cmdTextField = new FontAdjust.FontTextField(20);
			cmdTextField.setMinimumSize(new Dimension(100, 20));
			cmdTextField.addActionListener(this);
			cmdTextField.setActionCommand("C" + id);
			cmdTextField.setToolTipText("SCPI command to set value, a # will be replaced with value");
			cmdTextField.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent arg0) {
					cmdTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent arg0) {
					actionPerformed(new ActionEvent(cmdTextField, 0, "C" + id));
				}
			});
			line1Panel.add(Box.createHorizontalStrut(30));
			cmdLabel = new FontAdjust.FontLabel("Cmd: ");
			line1Panel.add(cmdLabel);
			line1Panel.add(cmdTextField);

			logCheckBox = new FontAdjust.FontCheckBox("Log");
			logCheckBox.setToolTipText("Include parameter in logging, depending on parameter this may be redundant");
			// The Log box has its own command, but actionPerformed ignores commands and simply
			// reparses.
			logCheckBox.setActionCommand("log");
			logCheckBox.addActionListener(this);
			line1Panel.add(Box.createHorizontalStrut(10));
			line1Panel.add(logCheckBox);


			JPanel line2Panel = new JPanel();
			line2Panel.setLayout(new BoxLayout(line2Panel, BoxLayout.X_AXIS));
			line2Panel.setBorder(BorderFactory.createEmptyBorder());
			c = new GridBagConstraints();
			c.gridx=1;
			c.gridy=1;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			c.weighty = 1.0;
			panel.add(line2Panel, c);

			stepTimeTextField = new FontAdjust.FontTextField(6);
			stepTimeTextField.setText("1");
			stepTimeTextField.setMinimumSize(new Dimension(60, 20));
			stepTimeTextField.addActionListener(this);
			stepTimeTextField.setActionCommand("C" + id);
			stepTimeTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent arg0) {
					stepTimeTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent arg0) {
					actionPerformed(new ActionEvent(stepTimeTextField, 0, "C" + id));
				}
			});
			stepTimeLabel = new FontAdjust.FontLabel("Step time: ");
			line2Panel.add(stepTimeLabel);
			line2Panel.add(stepTimeTextField);

			stepsTextField = new FontAdjust.FontTextField(6);
			stepsTextField.setText("100");
			stepsTextField.setMinimumSize(new Dimension(60, 20));
			stepsTextField.addActionListener(this);
			stepsTextField.setActionCommand("C" + id);
			stepsTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent arg0) {
					stepsTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent arg0) {
					actionPerformed(new ActionEvent(stepsTextField, 0, "C" + id));
				}
			});
			line2Panel.add(Box.createHorizontalStrut(10));
			stepsLabel = new FontAdjust.FontLabel("Steps: ");
			line2Panel.add(stepsLabel);
			line2Panel.add(stepsTextField);

			startTextField = new FontAdjust.FontTextField(6);
			startTextField.setText("1.0");
			startTextField.setMinimumSize(new Dimension(60, 20));
			startTextField.addActionListener(this);
			startTextField.setActionCommand("C" + id);
			startTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent arg0) {
					startTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent arg0) {
					actionPerformed(new ActionEvent(startTextField, 0, "C" + id));
				}
			});
			line2Panel.add(Box.createHorizontalStrut(10));
			startLabel = new FontAdjust.FontLabel("Start: ");
			line2Panel.add(startLabel);
			line2Panel.add(startTextField);

			stopTextField = new FontAdjust.FontTextField(6);
			stopTextField.setText("10.0");
			stopTextField.setMinimumSize(new Dimension(60, 20));
			stopTextField.addActionListener(this);
			stopTextField.setActionCommand("C" + id);
			stopTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent arg0) {
					stopTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent arg0) {
					actionPerformed(new ActionEvent(stopTextField, 0, "C" + id));
				}
			});
			line2Panel.add(Box.createHorizontalStrut(10));
			stopLabel = new FontAdjust.FontLabel("Stop: ");
			line2Panel.add(stopLabel);
			line2Panel.add(stopTextField);

			idleTextField = new FontAdjust.FontTextField(6);
			idleTextField.setToolTipText("Value when other channels are updated and/or when finished");
			idleTextField.setText("1.0");
			idleTextField.setMinimumSize(new Dimension(60, 20));
			idleTextField.addActionListener(this);
			idleTextField.setActionCommand("C" + id);
			idleTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent arg0) {
					idleTextField.selectAll();
				}

				@Override
				public void focusLost(FocusEvent arg0) {
					actionPerformed(new ActionEvent(idleTextField, 0, "C" + id));
				}
			});
			line2Panel.add(Box.createHorizontalStrut(10));
			idleLabel = new FontAdjust.FontLabel("Idle: ");
			line2Panel.add(idleLabel);
			line2Panel.add(idleTextField);

			JPanel line3Panel = new JPanel();
			line3Panel.setLayout(new BoxLayout(line3Panel, BoxLayout.X_AXIS));
			line3Panel.setBorder(BorderFactory.createEmptyBorder());
			c = new GridBagConstraints();
			c.gridx=1;
			c.gridy=2;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1.0;
			c.weighty = 1.0;
			panel.add(line3Panel, c);

			stepValuesLabel = new FontAdjust.FontLabel("Values: ");
			line3Panel.add(stepValuesLabel);

			for (int i=0; i<MAX_STEPS; i++) {
				stepValuesTextField[i] = new FontAdjust.FontTextField(6);
				// Only the first value box starts filled, so step mode has one valid value until
				// more are entered.
				stepValuesTextField[i].setText(i==0?"1":"");
				stepValuesTextField[i].setMinimumSize(new Dimension(60, 20));
				stepValuesTextField[i].addActionListener(this);
				stepValuesTextField[i].setActionCommand("C" + id);
				stepValuesTextField[i].addFocusListener(new FocusListener() {
					@Override
					public void focusGained(FocusEvent arg0) {
						((JTextField)arg0.getSource()).selectAll();
					}

					@Override
					public void focusLost(FocusEvent arg0) {
						actionPerformed(new ActionEvent(arg0.getSource(), 0, "C" + id));
					}
				});
				line3Panel.add(stepValuesTextField[i]);
			}

			return panel;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			parse();
		}
	}

	/**
	 * Order follows the cards in cardPanel: disabled, below/above, expression.
	 */
	private enum BreakerInputMethod {
		breakerDisabled, breakerBelowAbove, breakerExpression
	}

	/**
	 * One break condition, checked before each step of an inner sweep loop during a run. It is
	 * off, a channel tested against below and above limits, or a script expression. With All
	 * ticked a hit ends the whole run; otherwise it ends only the current inner loop.
	 */
	private class Breaker implements ActionListener {

		private int id = 0;

		private JCheckBox allCheckBox = null;
		private JButton inputFormatButton = null;
		private JPanel cardPanel = null;
		private JPanel disabledPanel = null;
		private JPanel aboveBelowPanel = null;
		private JPanel expressionPanel = null;
		private JTextField aboveTextField = null;
		private JTextField belowTextField = null;
		private JTextField expressionTextField = null;
		private JComboBox<String> channelComboBox = null;

		private BreakerInputMethod inputMethod = BreakerInputMethod.breakerDisabled;
		private boolean breakAll = false;
		private String expression = "";
		private double below = Double.NaN;
		private double above = Double.NaN;
		private String channel = "";

		private Breaker(int id) {
			this.id = id;
		}

		/**
		 * Advances the card layout and reads back which card is showing by checking whose parent
		 * is visible, so inputMethod always matches the visible card.
		 */
		private BreakerInputMethod nextInputMethod() {
			CardLayout cl = (CardLayout) cardPanel.getLayout();
			cl.next(cardPanel);
			inputMethod=BreakerInputMethod.breakerDisabled;
			if (expressionTextField.getParent().isVisible()) {
				inputMethod=BreakerInputMethod.breakerExpression;
			} else if (channelComboBox.getParent().isVisible()) {
				inputMethod=BreakerInputMethod.breakerBelowAbove;
			}
			return inputMethod;
		}

		/**
		 * Steps through the cards until the wanted method shows; with three cards this takes at
		 * most two advances.
		 */
		private void setInputMethod(BreakerInputMethod im) {
			while (im != inputMethod) {
				nextInputMethod();
			}
		}

		/**
		 * Reloads the channel names while keeping the current selection.
		 */
		private void fillChannels() {
			Object sel = channelComboBox.getSelectedItem();
			channelComboBox.removeAllItems();
			for (String s: InterfaceThreads.listChannels(true)) channelComboBox.addItem(s);
			channelComboBox.setSelectedItem(sel);
		}

		/**
		 * Runs on UpdateThread. An expression that throws counts as a break, and the field is
		 * turned red on the Swing thread. For below/above, a missing channel variable also breaks,
		 * and a NaN limit is ignored. So with below 1 and above NaN, a reading of 0.5 breaks and 5
		 * does not.
		 */
		public boolean isBreak(Script script) {
			switch (inputMethod) {
			case breakerDisabled: return false;
			case breakerExpression:
				try {
					return script.expression(expression).asBoolean();
				} catch (Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							expressionTextField.setBackground(Support.colorScheme.errorBackground);
						}
					});
					break;
				}
			case breakerBelowAbove:
				Var channelVar = script.findVar(channel);
				if (channelVar==null) return true;
				double v = channelVar.asDouble();
				if (!Double.isNaN(above) && v>above) return true;
				if (!Double.isNaN(below) && v<below) return true;
				return false;
			}
			return true;
		}

		public boolean isAll() {
			return breakAll;
		}

		/**
		 * Copies the widgets into fields and clears the red mark a failed expression left.
		 */
		private void parse() {
			breakAll = allCheckBox.isSelected();
			channel = (String)channelComboBox.getSelectedItem();
			expression = expressionTextField.getText();
			below = Support.parseTextFieldDouble(belowTextField, below, true);
			above = Support.parseTextFieldDouble(aboveTextField, above, true);
			expressionTextField.setBackground(Support.colorScheme.textBackground);
		}

		/**
		 * Handles the B1 to B3 lines: the All flag, then off; exp with the rest of the words as
		 * the expression; or ab with a channel and below and above limits, where NaN leaves a
		 * limit unused. Lines too short for their form return early, but the All flag has already
		 * been set.
		 */
		private void setParams(CommandProcessor.CmdEnvironment env, String []params) {
			// SetParamSweeper B<id> <break all> <switcher> exp <expression> | ab "channel" <below> <above>
			if (params.length<4) return;
			breakAll = env.expBoolean(params[2]);
			String s = env.exp(params[3]);
			if (s.equalsIgnoreCase("off")) {
				setInputMethod(BreakerInputMethod.breakerDisabled);
			} else {
				if (s.equalsIgnoreCase("exp")) {
					if (params.length<5) return;
					setInputMethod(BreakerInputMethod.breakerExpression);
					expression = env.remaningExp(params,4);
					expressionTextField.setText(expression);
				} else {
					if (s.equalsIgnoreCase("ab")) {
						if (params.length<7) return;
						setInputMethod(BreakerInputMethod.breakerBelowAbove);
						channel = env.exp(params[4]);
						channelComboBox.setSelectedItem(channel);
						below = env.expDoubleNaN(params[5]);
						// An unused limit shows as an empty box.
						belowTextField.setText(Double.isNaN(below)?"":StringUtil.formatDoubleEE(below));
						above = env.expDoubleNaN(params[6]);
						aboveTextField.setText(Double.isNaN(above)?"":StringUtil.formatDoubleEE(above));
					}
				}
			}
		}

		/**
		 * The three cards are added in the order the enum lists them, which nextInputMethod
		 * depends on.
		 */
		JPanel generateBreakerPanel() {
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			allCheckBox = new FontAdjust.FontCheckBox("All");
			allCheckBox.addActionListener(this);
			allCheckBox.setToolTipText("Unchecked a single sweep will be stopped, checked all sweeps will be stopped");
			panel.add(allCheckBox);

			inputFormatButton = new FontAdjust.FontButton(null);
			inputFormatButton.setBorder(BorderFactory.createEmptyBorder());
			inputFormatButton.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.FieldChange));
			inputFormatButton.setActionCommand("InputMethod");
			inputFormatButton.addActionListener(this);
			inputFormatButton.setToolTipText("Change between specifications formats");
			panel.add(inputFormatButton);

			cardPanel = new JPanel();
			cardPanel.setLayout(new CardLayout(0, 0));
			panel.add(cardPanel);

			disabledPanel = new JPanel();
			disabledPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			disabledPanel.add(new FontAdjust.FontLabel("Disabled"));
			cardPanel.add(disabledPanel);

			aboveBelowPanel = new JPanel();
			aboveBelowPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			channelComboBox = new FontAdjust.FontComboBox<String>();
			channelComboBox.setPreferredSize(new Dimension(150, 20));
			channelComboBox.setMaximumRowCount(30);
			channelComboBox.setToolTipText("Select channel to test agains above/below");
			fillChannels();
			// The first channel is selected by default when any exist.
			if (channelComboBox.getItemCount()>0) channelComboBox.setSelectedIndex(0);
			channelComboBox.addActionListener(this);
			aboveBelowPanel.add(channelComboBox);

			aboveBelowPanel.add(Box.createHorizontalStrut(20));
			aboveBelowPanel.add(new FontAdjust.FontLabel("Below:"));
			aboveBelowPanel.add(Box.createHorizontalStrut(3));
			belowTextField = new FontAdjust.FontTextField(6);
			belowTextField.addActionListener(this);
			belowTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					((JTextField)e.getSource()).selectAll();
				}
				@Override
				public void focusLost(FocusEvent e) {
					parse();
				}
			});
			aboveBelowPanel.add(belowTextField);

			aboveBelowPanel.add(Box.createHorizontalStrut(20));
			aboveBelowPanel.add(new FontAdjust.FontLabel("Above:"));
			aboveBelowPanel.add(Box.createHorizontalStrut(3));
			aboveTextField = new FontAdjust.FontTextField(6);
			aboveTextField.addActionListener(this);
			aboveTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					((JTextField)e.getSource()).selectAll();
				}
				@Override
				public void focusLost(FocusEvent e) {
					parse();
				}
			});
			aboveBelowPanel.add(aboveTextField);
			cardPanel.add(aboveBelowPanel);

			expressionPanel = new JPanel();
			expressionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			expressionPanel.add(new FontAdjust.FontLabel("Expression: "));
			expressionTextField = new Support.PopupTextField(40);
			expressionTextField.addActionListener(this);
			expressionTextField.setToolTipText("A non-zero value will break the sweep, press INS to see a variable list.");
			expressionTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					((JTextField)e.getSource()).selectAll();
				}

				@Override
				public void focusLost(FocusEvent e) {
					parse();
				}
			});
			expressionPanel.add(expressionTextField);
			cardPanel.add(expressionPanel);

			return panel;
		}

		/**
		 * The format button cycles the cards; every other control reparses.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equalsIgnoreCase("InputMethod")) {
				nextInputMethod();
			} else {
				parse();
			}
		}

		/**
		 * Writes the line that setParams reads back; unused limits are written as an empty quoted
		 * string.
		 */
		public List<String> generateScriptBreaker() {
			// SetParamSweeper B<id> <break all> <switcher> exp <expression> | ab "channel" <below> <above>
			List<String> list = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			sb.append("#setParamSweeper B" + (id+1) + " ");
			sb.append(breakAll?"1 ":"0 ");
			switch (inputMethod) {
			case breakerBelowAbove:
				sb.append("ab ");
				sb.append("\"" + channel + "\" ");
				sb.append(Double.isNaN(below)?"\"\"":(Object) Double.valueOf(below));
				sb.append(" ");
				sb.append(Double.isNaN(above)?"\"\"":(Object) Double.valueOf(above));
				break;
			case breakerDisabled:
				sb.append("off");
				break;
			case breakerExpression:
				sb.append("exp ");
				sb.append("\"" + expression + "\"");
				break;
			}
			list.add(sb.toString());
			return list;
		}
	}

	/**
	 * Runs sweeps off the Swing thread. Between runs it blocks on the queue; during a run, wait
	 * polls the queue so Stop and Quit act within about 50 ms. stopSweep serves both as the
	 * isSweeping flag and as the abort flag checked after each wait.
	 */
	private class UpdateThread extends Thread {

		/**
		 * Starts true, so nothing counts as sweeping until a Start arrives.
		 */
		private volatile boolean stopSweep = true;
		private WriterThread w0 = null;
		private WriterThread w1 = null;
		private WriterThread w2 = null;
		/**
		 * Holds the p, s and t variables and the computed columns used by breaker expressions.
		 */
		private Script script = new Script();

		/**
		 * Starts itself, so constructing it is enough; run then creates the three writers.
		 */
		UpdateThread() {
			setName("ParamSweeperUpdater");
			setDaemon(true);
			start();
		}

		/**
		 * Switches on the devices of the sets a sweep type uses before any values are written.
		 */
		void setOn(boolean primary, boolean secondary, boolean tertiary) {
			if (primary) sweepSet[0].adjustParam.setDeviceOn(true);
			if (secondary) sweepSet[1].adjustParam.setDeviceOn(true);
			if (tertiary) sweepSet[2].adjustParam.setDeviceOn(true);
		}

		/**
		 * Refreshes channel variables and computed columns, then asks every breaker. All are
		 * evaluated even after a hit, so each can set the flags. Called in the inner loop
		 * conditions, so a hit ends that loop after the current step.
		 */
		boolean isBreak() {
			boolean breakSweep = false;
			InterfaceThreads.setupVars();
			Support.math.calcAllColumns(script, "ParamSweeper");
			for (Breaker b: breakers) {
				if (b.isBreak(script)) {
					breakSweep = true;
					breakDetected = true;
					if (b.isAll()) stopSweep = true;
				}
			}
			return breakSweep;
		}

		/**
		 * Starts logging at the chosen interval unless per-sweep saving is off, a log is already
		 * running or the run is stopping. Computed columns are reset so each log starts fresh.
		 */
		void startLog() {
			if (!saveLogEach || InterfaceThreads.isLogging() || stopSweep) return;
			Support.math.resetCalc("ParamSweeper");
			CommandProcessor.sysCmdLog(logInterval, null, false);
		}

		/**
		 * Stops logging and saves the log as CSV in the data folder. The name is the log name
		 * field, or PSLog plus a yyyyMMddHHmmss timestamp when it is empty, with the step name
		 * appended after a space; log name Run and name 5V give Run 5V. Skipped when stopping, so
		 * an aborted run saves nothing.
		 */
		void stopLog(String name) {
			if (!saveLogEach || !InterfaceThreads.isLogging() || stopSweep) return;
			CommandProcessor.sysCmdLog(0.0, null, false);
			String fname = logFilename;
			if (fname==null || fname.length()==0) {
				SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
				fname = "PSLog "+ dt.format(new Date());
			}
			if (name!=null) fname += " " + name;
			try {
				Support.dataBase.save(Support.fileWithExtension(fname, Support.getDataPath(), ".csv"));
			} catch (IOException e) {
				InterfaceThreads.log(";; ParamSweeper failed to save log: " + fname);
				e.printStackTrace(System.out);
			}
			// invokeAndWait runs the chart save on the Swing thread and blocks this thread until
			// it is done.
			if (saveChartEach) {
				ImageSaver imageSaver = new ImageSaver(fname);
				try {
					SwingUtilities.invokeAndWait(imageSaver);
				} catch (InvocationTargetException | InterruptedException e) {
					e.printStackTrace(System.out);
				}
			}
		}

		class ImageSaver implements Runnable {
			private String fname;
			ImageSaver(String fname) {
				this.fname = fname;
			}
			@Override
			public void run() {
				Support.chartTitle = null;
				Support.paneChart.saveChart(fname,
						Support.systemSettings.imageResolution[0].width,
						Support.systemSettings.imageResolution[0].height);
			}
		}

		/**
		 * Sleeps in slices of at most 50 ms while draining the queue. Stop or Quit set stopSweep
		 * and return early; any other message, including Start, is taken and dropped. Returns at
		 * once when already stopping, so the sweep methods fall through quickly after an abort.
		 */
		void wait(double time) {
			if (stopSweep) return;
			// The deadline is in milliseconds; for example, 1.5 s becomes 1500 ms.
			long t = System.currentTimeMillis() + (long)(time * 1000.0);
			while(t > System.currentTimeMillis()) {
				QueueMessage qm = queue.poll();
				if (qm == QueueMessage.Stop || qm == QueueMessage.Quit) {
					stopSweep = true;
					return;
				}
				long dt = t - System.currentTimeMillis();
				CommInterface.sleep(dt>50?50:(int)dt); // use a fairly responsive sleep
			}
		}

		/**
		 * Without Log pause the log is saved before the pause; with it, logging continues through
		 * the pause and the log is saved afterwards.
		 */
		void waitPauseLog(String name) {
			if (!logPause) stopLog(name);
			wait(pauseTime);
			if (logPause) stopLog(name);
		}

		private double ratio(int i, int steps) {
			return steps > 1 ? (double)i / (steps-1) : 0;
		}

		/**
		 * Nests the primary inside the secondary: for each secondary value, the primary goes back
		 * to start, waits the prepare time and sweeps. Ratios are index over count minus one, so 5
		 * steps give 0, 0.25, 0.5, 0.75 and 1. A log is saved per secondary value only in step
		 * mode, named by that value; otherwise one log covers the run and is saved at the end.
		 */
		void primaryAndSecondary() {
			setOn(true, true, false);
			for (int j=0; j<sweepSet[1].getSteps(); j++) {
				double r = ratio(j, sweepSet[1].getSteps());
				w1.update(r);
				w0.update(0);
				wait(prepareTime);
				startLog();
				for (int i=0; i<sweepSet[0].getSteps() && !isBreak(); i++) {
					w0.update(ratio(i, sweepSet[0].getSteps()));
					wait(sweepSet[0].stepTime);
					// Checked after each wait because wait sets stopSweep on Stop or Quit, and an
					// All breaker sets it in isBreak; returning here skips saving the log.
					if (stopSweep) return;
				}
				// One more step time after the last step holds the final value as long as the
				// others before the parameters go to idle.
				wait(sweepSet[0].stepTime);
				if (stopSweep) return;
				w0.update(-1);
				w1.update(-1);
				if (sweepSet[1].sweepMode == SweepMode.step) {
					waitPauseLog(sweepSet[1].getUpdateName(r));
				} else {
					if (j<sweepSet[1].getSteps()) wait(pauseTime);
				}
			}
			stopLog(null);
		}

		/**
		 * Three nested loops: tertiary outermost, then secondary, then the primary sweep. A log is
		 * saved per secondary and tertiary pair when both are in step mode, or per tertiary value
		 * when only the tertiary is; any remaining logging ends with the final waitPauseLog.
		 */
		void primaryAndSecondaryAndTertiary() {
			setOn(true, true, true);
			for (int k=0; k<sweepSet[2].getSteps(); k++) {
				double r2 = ratio(k, sweepSet[2].getSteps());
				w2.update(r2);
				for (int j=0; j<sweepSet[1].getSteps(); j++) {
					double r1 = ratio(j, sweepSet[1].getSteps());
					w1.update(r1);
					w2.update(r2);
					w0.update(0);
					wait(prepareTime);
					startLog();
					for (int i=0; i<sweepSet[0].getSteps() && !isBreak(); i++) {
						w0.update(ratio(i, sweepSet[0].getSteps()));
						wait(sweepSet[0].stepTime);
						if (stopSweep) return;
					}
					wait(sweepSet[0].stepTime);
					if (stopSweep) return;
					w0.update(-1);
					w1.update(-1);
					w2.update(-1);
					if (sweepSet[1].sweepMode == SweepMode.step && sweepSet[2].sweepMode == SweepMode.step) { 
						waitPauseLog(sweepSet[2].getUpdateName(r2)
								+ " "
								+ sweepSet[1].getUpdateName(r1));
					} else {
						if (j<sweepSet[1].getSteps()) wait(pauseTime);
					}
				}
				if (sweepSet[2].sweepMode == SweepMode.step) { 
					stopLog(sweepSet[2].getUpdateName(r2));
				}
			}
			w0.update(-1);
			w1.update(-1);
			w2.update(-1);
			waitPauseLog(null);
		}

		/**
		 * Primary and secondary get the same ratio on each step, so both move together over set
		 * 0's step count and step time.
		 */
		void primaryAndSecondarySimultanously() {
			setOn(true, true, false);
			w0.update(0);
			w1.update(0);
			wait(prepareTime);
			startLog();
			for (int i=0; i<sweepSet[0].getSteps() && !isBreak(); i++) {
				double r = ratio(i, sweepSet[0].getSteps());
				w0.update(r);
				w1.update(r);
				wait(sweepSet[0].stepTime);
				if (stopSweep) return;
			}
			wait(sweepSet[0].stepTime);
			w0.update(-1);
			w1.update(-1);
			waitPauseLog(null);
		}

		/**
		 * A single primary pass: set to start, prepare, log, sweep, settle, go to idle, then pause
		 * and save.
		 */
		void primaryOnly() {
			setOn(true, false, false);
			w0.update(0);
			wait(prepareTime);
			startLog();
			for (int i=0; i<sweepSet[0].getSteps() && !isBreak(); i++) {
				w0.update(ratio(i, sweepSet[0].getSteps()));
				wait(sweepSet[0].stepTime);
				if (stopSweep) return;
			}
			wait(sweepSet[0].stepTime);
			w0.update(-1);
			waitPauseLog(null);
		}

		/**
		 * Sweeps the primary with the secondary at idle and saves a log tagged Primary. Then it
		 * sweeps the secondary with the primary at idle and saves one tagged Secondary.
		 */
		void primaryThenSecondary() {
			setOn(true, true, false);
			w1.update(-1);
			w0.update(0);
			wait(prepareTime);
			startLog();
			for (int i=0; i<sweepSet[0].getSteps() && !isBreak(); i++) {
				w0.update(ratio(i, sweepSet[0].getSteps()));
				wait(sweepSet[0].stepTime);
				if (stopSweep) return;
			}
			wait(sweepSet[0].stepTime);
			if (stopSweep) return;
			w0.update(-1);
			waitPauseLog("Primary");
			w1.update(0);
			wait(prepareTime);
			startLog();
			for (int i=0; i<sweepSet[1].getSteps() && !isBreak(); i++) {
				w1.update(ratio(i, sweepSet[1].getSteps()));
				wait(sweepSet[1].stepTime);
				if (stopSweep) return;
			}
			wait(sweepSet[1].stepTime);
			w1.update(-1);
			waitPauseLog("Secondary");
		}

		/**
		 * Like primaryThenSecondary with a third pass for the tertiary; each pass is saved under
		 * its own name while the other sets stay at idle.
		 */
		void primaryThenSecondaryThenTertiary() {
			setOn(true, true, true);
			w1.update(-1);
			w2.update(-1);
			w0.update(0);
			wait(prepareTime);
			startLog();
			for (int i=0; i<sweepSet[0].getSteps() && !isBreak(); i++) {
				w0.update(ratio(i, sweepSet[0].getSteps()));
				wait(sweepSet[0].stepTime);
				if (stopSweep) return;
			}
			wait(sweepSet[0].stepTime);
			if (stopSweep) return;
			w0.update(-1);
			w1.update(-1);
			w2.update(-1);
			waitPauseLog("Primary");

			w1.update(0);
			wait(prepareTime);
			startLog();
			for (int i=0; i<sweepSet[1].getSteps() && !isBreak(); i++) {
				w1.update(ratio(i, sweepSet[1].getSteps()));
				wait(sweepSet[1].stepTime);
				if (stopSweep) return;
			}
			wait(sweepSet[1].stepTime);
			if (stopSweep) return;
			w0.update(-1);
			w1.update(-1);
			w2.update(-1);
			waitPauseLog("Secondary");

			w2.update(0);
			wait(prepareTime);
			startLog();
			for (int i=0; i<sweepSet[2].getSteps() && !isBreak(); i++) {
				w2.update(ratio(i, sweepSet[2].getSteps()));
				wait(sweepSet[2].stepTime);
				if (stopSweep) return;
			}
			wait(sweepSet[2].stepTime);
			w0.update(-1);
			w1.update(-1);
			w2.update(-1);
			waitPauseLog("Tertiary");
		}

		/**
		 * For each tertiary value, runs a primary pass and then a secondary pass with the other
		 * swept set at idle. With the tertiary in step mode, each pass is saved tagged with the
		 * tertiary value and Primary or Secondary. Otherwise a plain pause follows and one log is
		 * saved at the end.
		 */
		void primaryThenSecondaryAndTertiary() {
			setOn(true, true, true);
			for (int k=0; k<sweepSet[2].getSteps(); k++) {
				double r2 = ratio(k, sweepSet[2].getSteps());

				w1.update(-1);
				w0.update(0);
				w2.update(r2);
				wait(prepareTime);
				startLog();
				for (int i=0; i<sweepSet[0].getSteps() && !isBreak(); i++) {
					w0.update(ratio(i, sweepSet[0].getSteps()));
					wait(sweepSet[0].stepTime);
					if (stopSweep) return;
				}
				wait(sweepSet[0].stepTime);
				if (stopSweep) return;
				w0.update(-1);
				w1.update(-1);
				w2.update(-1);
				if (sweepSet[2].sweepMode == SweepMode.step) {
					waitPauseLog(sweepSet[2].getUpdateName(r2) + " Primary");
				} else {
					wait(pauseTime);
				}

				w2.update(r2);
				w1.update(0);
				wait(prepareTime);
				startLog();
				for (int i=0; i<sweepSet[1].getSteps() && !isBreak(); i++) {
					w1.update(ratio(i, sweepSet[1].getSteps()));
					wait(sweepSet[1].stepTime);
					if (stopSweep) return;
				}
				wait(sweepSet[1].stepTime);
				w0.update(-1);
				w1.update(-1);
				w2.update(-1);
				if (sweepSet[2].sweepMode == SweepMode.step) {
					waitPauseLog(sweepSet[2].getUpdateName(r2) + " Secondary");
				} else {
					wait(pauseTime);
				}
			}
			stopLog(null);
		}

		/**
		 * For each tertiary value, primary and secondary sweep together as in
		 * primaryAndSecondarySimultanously; in step mode a log is saved per tertiary value.
		 */
		void primaryAndSecondarySimultanouslySndTertiary() {
			setOn(true, true, true);
			for (int k=0; k<sweepSet[2].getSteps(); k++) {
				double r2 = ratio(k, sweepSet[2].getSteps());
				w0.update(0);
				w1.update(0);
				w2.update(r2);
				wait(prepareTime);
				startLog();
				for (int i=0; i<sweepSet[0].getSteps() && !isBreak(); i++) {
					double r = ratio(i, sweepSet[0].getSteps());
					w0.update(r);
					w1.update(r);
					wait(sweepSet[0].stepTime);
					if (stopSweep) return;
				}
				wait(sweepSet[0].stepTime);
				if (stopSweep) return;
				w0.update(-1);
				w1.update(-1);
				w2.update(-1);
				if (sweepSet[2].sweepMode == SweepMode.step) {
					waitPauseLog(sweepSet[2].getUpdateName(r2));
				} else {
					wait(pauseTime);
				}
			}
			stopLog(null);
		}

		public boolean isSweeping() {
			return !stopSweep;
		}

		/**
		 * Writers are created here, on this thread, each bound to script variable p, s or t. Each
		 * Start resets stopSweep, stops any running log when per-sweep saving is on, runs the
		 * chosen type and then sends every used set to idle.
		 */
		public void run() {
			w0 = new WriterThread(0, script.getLocalVars().getCreate("p"));
			w1 = new WriterThread(1, script.getLocalVars().getCreate("s"));
			w2 = new WriterThread(2, script.getLocalVars().getCreate("t"));
			Support.math.resetCalc("ParamSweeper");
			// The loop also ends when popupOpen is cleared, but only once the next message
			// arrives, since take blocks.
			while (popupOpen) {
				try {
					QueueMessage v = queue.take();
					// Quit ends the thread; a Stop received while idle is just consumed.
					if (v==QueueMessage.Quit) break;
					if (v == QueueMessage.Start) {
						stopSweep = false;
						breakDetected = false;
						if (saveLogEach) CommandProcessor.sysCmdLog(0.0, null, false); // stop always if running
						
						switch (sweepType) {
						case Primary_and_secondary:
							primaryAndSecondary();
							w0.update(-1);
							w1.update(-1);
							break;
						case Primary_and_secondary_and_tertiary:
							primaryAndSecondaryAndTertiary();
							w0.update(-1);
							w1.update(-1);
							w2.update(-1);
							break;
						case Primary_and_secondary_simultanously:
							primaryAndSecondarySimultanously();
							w0.update(-1);
							w1.update(-1);
							break;
						case Primary_and_secondary_simultanously_and_tertiary:
							primaryAndSecondarySimultanouslySndTertiary();
							w0.update(-1);
							w1.update(-1);
							w2.update(-1);
							break;
						case Primary_only:
							primaryOnly();
							w0.update(-1);
							break;
						case Primary_then_secondary:
							primaryThenSecondary();
							w0.update(-1);
							w1.update(-1);
							break;
						case Primary_then_secondary_and_tertiary:
							primaryThenSecondaryAndTertiary();
							w0.update(-1);
							w1.update(-1);
							w2.update(-1);
							break;
						case Primary_then_secondary_then_tertiary:
							primaryThenSecondaryThenTertiary();
							w0.update(-1);
							w1.update(-1);
							w2.update(-1);
							break;
						}
						// hasSwept is true only when the run ended with stopSweep still false,
						// meaning no Stop, no Quit and no All breaker.
						hasSwept = !stopSweep;
						stopSweep = true;
						if (breakDetected) InterfaceThreads.log(";; Breaks from Breaker where detected during param sweep");
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
			// NaN tells each writer to leave its loop.
			w0.update(Double.NaN);
			w1.update(Double.NaN);
			w2.update(Double.NaN);
		}

	}

	/**
	 * Applies values for one sweep set on its own thread, so a slow device write does not hold up
	 * the sweep timing. It has its own queue of ratios with capacity 5, separate from the outer
	 * message queue.
	 */
	private class WriterThread extends Thread {

		private BlockingQueue<Double> queue = new ArrayBlockingQueue<Double>(5);

		private int id;
		private Var target;

		WriterThread(int id, Var v) {
			this.id = id;
			target = v;
			setName("ParamSweeperWriter" + idText[id]);
			setDaemon(true);
			start();
		}

		public void update(double v) {
			try {
				queue.put(v);
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}
		}

		public void run() {
			while(popupOpen) {
				try {
					double v = queue.take();
					// When two ratios are waiting, the older one is dropped and only the newer is
					// written.
					if (queue.size()>0) v = queue.take(); // if sweep goes faster than writing, just skip
					if (Double.isNaN(v)) break;
					// The queued number is a ratio. It becomes a value here, which is then written
					// to the device and stored in the script variable.
					v = sweepSet[id].getUpdateValue(v);
					sweepSet[id].write(v);
					target.set(v);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}
	}

}
