/*
 * Parses command-line options into Support's shared settings, then builds the main window with
 * four tabbed panes on the Swing event thread. A two-second Swing timer drives update, which
 * carries out one-shot auto-connect and auto-start requests and refreshes the title with
 * connection and charging state. Switching tabs calls deselected on every other pane and selected
 * on the new one. Closing the window asks loggerThread to stop charging and closes the serial
 * interface before the JVM exits. Any parse error is reported through ErrorPopup, and no window is
 * built.
 */
package dk.talrozo.main;

import static dk.talrozo.main.Support.*;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Main program
 * 
 *
 */
public class Main {

	/**
	 * Set once by main after the arguments parse successfully.
	 */
	static Main main = null;

	private JFrame frame;
	private JTabbedPane tabbedPane = null;
	private PaneInterface[] panes;
	private PaneConfig paneConfig = new PaneConfig();
	private PaneCharge paneCharge = new PaneCharge();
	private PaneTable paneTable = new PaneTable();
	private PaneSetupCalibrate paneSetupCalibrate = new PaneSetupCalibrate();
	private Timer timer;

	private Main() {

		// Order must match tab order, because the change listener indexes panes by tab position
		// and update uses tab 1 for charging and tab 3 for setup and calibration.
		this.panes = new PaneInterface[]{paneConfig,paneCharge,paneTable,paneSetupCalibrate};

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * Precondition: the GUI has been built, since tabbedPane stays null until the queued
	 * createAndShowGUI runs.
	 */
	public Dimension getSize() {
		return tabbedPane.getSize();
	}

	
	private void createAndShowGUI() {
		frame = new JFrame("Charger - offline");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent arg0) {}
			@Override
			public void windowClosing(WindowEvent arg0) {
				loggerThread.stopCharge();
				serialInterface.close();
				// Listeners run before EXIT_ON_CLOSE, so the stop command is sent and the port
				// closed, then 200 ms pass before the JVM exits.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {}
			}
		});
		// A Swing timer fires on the event thread, so update can change components directly.
		timer = new Timer(2000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		timer.start();

		// Equal minimum, maximum and preferred sizes keep the window at 1100x530.
		Dimension d = new Dimension(1100,530);
		frame.setMinimumSize(d);
		frame.setMaximumSize(d);
		frame.setPreferredSize(d);
		
		tabbedPane = new JTabbedPane();
		for (PaneInterface pi : panes)
			tabbedPane.addTab(pi.getTitle(),pi.getPanel());

		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int pi = tabbedPane.getSelectedIndex();
				for (int i=0;i<tabbedPane.getTabCount();i++)
					if (i != pi) 
						panes[i].deselected();
				panes[pi].selected();
			}
		});
		frame.add(tabbedPane);
		
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		ToolTipManager.sharedInstance().setDismissDelay(30000);
	}

	/** Force saving
	 * 
	 */
	public void saveDirect() {
		paneCharge.saveDirect();
	}

	/** Update all panes
	 * 
	 */
	public void updateAll() {
		paneCharge.updateAll();
		paneTable.updateAll();
	}

	private void update() {
		// Each flag is cleared before acting, so each request runs once. Auto-start waits across
		// timer ticks until the port is open.
		if (autoConnect) {
			autoConnect = false;
			paneConfig.connect();
		}
		if (autoStart && serialInterface.isOpen()) {
			autoStart = false;
			paneCharge.startCharge();
			tabbedPane.setSelectedIndex(1);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Charger");
		if (serialInterface.isOpen()) {
			sb.append(" - open to device #");
			sb.append(serialInterface.getPort().getId());
			if (charging)
				sb.append(" charging");
		}
		else
			sb.append(" - offline");
		if (scanningForConnection)
			sb.append(" -- SCANNING FOR CONNECTION --");
		if (autoStart)
			sb.append(" -- Will auto start when connected --");

		// The setup and calibration tab is disabled while a charge runs.
		tabbedPane.setEnabledAt(3, !charging);
		frame.setTitle(sb.toString());
	}

	/** Starting
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		System.out.println("Starting");

		String field = "";
		try {
			for (String arg : args) {
				arg = arg.trim();
				// Holds the argument being parsed for the error message; it is cleared after the
				// loop so failures in building Main show a plain "Error".
				field = arg;
				
				// "voltage=4.2" splits into two parts. An argument with several '=' signs, a
				// single word other than the three flags, or an unknown option name is ignored.
				String parts[] = arg.split("[=]");
				if (parts.length == 2) {
					String opt = parts[0].trim();
					String param = parts[1].trim();
					if (opt.equalsIgnoreCase("port")) {
						searchCommPort = param;
					}
					else
						if (opt.equalsIgnoreCase("name")) {
							batteryName = param;
						}
						else
							if (opt.equalsIgnoreCase("batteryName")) {
								batteryName = param;
							}
							else
								if (opt.equalsIgnoreCase("id")) {
									searchId = param;
								}
								else 
									if (opt.equalsIgnoreCase("path")) {
										// A path that is not an existing directory aborts startup
										// with an error popup.
										if (new File(param).isDirectory())
											defaultFilePath = param;
										else
											throw new FileNotFoundException("Path not found");
									}
									else
										if (opt.equalsIgnoreCase("mode")) {
											boolean found = false;
											for (ChargeMode cm : ChargeMode.values()) {
												// The mode must match an enum name exactly; option
												// names themselves are case-insensitive.
												if (param.equals(cm.toString())) {
													chargeParams.mode = cm;
													found = true;
													break;
												}
											}
											if (!found)
												throw new IllegalArgumentException("Not a valid mode");
										}
										else
											if (opt.equalsIgnoreCase("voltage")) {
												chargeParams.voltage = parseValue(param,false,0.1,4.5);
											}
											else
												if (opt.equalsIgnoreCase("current")) {
													chargeParams.current = parseValue(param,false,0.05,1.5);
												}
												else
													if (opt.equalsIgnoreCase("minCurrent")) {
														// The upper bound uses the current already parsed,
														// so argument order matters: after "current=1.0" the
														// bound is 9 * 1.0 / 10 = 0.9, while before it the
														// default current is used.
														chargeParams.minCurrent = parseValue(param,false,0.001, 9 * chargeParams.current / 10);
													}
													else
														if (opt.equalsIgnoreCase("dv")) {
															chargeParams.deltaVoltage = parseValue(param,false,0.001,0.05);
														}
														else
															if (opt.equalsIgnoreCase("capacity")) {
																chargeParams.capacity = parseValue(param,false,0,50.);
															}
															else
																if (opt.equalsIgnoreCase("time")) {
																	chargeParams.time = (long)parseValue(param,true,0,36000);
																}
																else
																	if (opt.equalsIgnoreCase("finalTime")) {
																		chargeParams.finalLoggingTime = (long)parseValue(param,true,0,36000.);
																	}
																	else
																		if (opt.equalsIgnoreCase("csvDeli")) {
																			csvDelimiter = parseCSVChar(param);
																		}
																		else
																			if (opt.equalsIgnoreCase("csvPoint")) {
																				csvDecimalPoint = parseCSVChar(param);
																			}
																			else
																				if (opt.equalsIgnoreCase("copyright")) {
																					copyright = param;
																				}
																				else
																					if (opt.equalsIgnoreCase("bgcolor")) {
																						borderColor = parseColor(param);
																					}
																					else
																						if (opt.equalsIgnoreCase("chartcolor")) {
																							chartColor = parseColor(param);
																						}
																						else
																							if (opt.equalsIgnoreCase("textcolor")) {
																								textColor = parseColor(param);
																							}
																							else
																								if (opt.equalsIgnoreCase("chart")) {
																									chartOptions = param;
																								}
				}
				else
					if (parts.length == 1) {
						if (arg.equalsIgnoreCase("connect")) {
							autoConnect = true;
						}
						else
							if (arg.equalsIgnoreCase("start")) {
								// "start" implies "connect", since update only auto-starts once
								// the port is open.
								autoConnect = true;
								autoStart = true;
							}
							else
								if (arg.equalsIgnoreCase("log")) {
									autoLog = true;
								}
					}
			}
			field = ""; // no parameter

			// The constructor returns before the window exists, because it only queues the GUI
			// build.
			main = new Main();
		}
		catch (Exception e) {
			if (field.length() > 0)
				new ErrorPopup("Error in parameter: "+field,e);
			else
				new ErrorPopup("Error",e);
		}
	}
}
