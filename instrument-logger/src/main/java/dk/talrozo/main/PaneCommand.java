/*
 * Builds and drives the command pane: a log window with run, save and clean controls, a one-line
 * command field with history, search and completion, a help area, and buttons that open device and
 * tool popups. Two Swing timers connect it to the rest of the program. The 50 ms timer moves
 * queued log lines into the log window. The 500 ms timer runs only while the pane is selected; it
 * runs the startup script once and keeps button labels and states in step with background scripts,
 * logging and the selected device. A daemon thread copies unsolicited device input into the log
 * queue with a ";;" prefix, which Clean, Run and script saving later strip. The widgets exist only
 * after getPanel has built every sub-panel and assigned hot keys.
 */
package dk.talrozo.main;

import static dk.talrozo.main.CommandProcessor.clearRestore;
import static dk.talrozo.main.InterfaceThreads.closeAll;
import static dk.talrozo.main.InterfaceThreads.deviceMap;
import static dk.talrozo.main.InterfaceThreads.getDevices;
import static dk.talrozo.main.InterfaceThreads.getLoadedDeviceInterfaceHandle;
import static dk.talrozo.main.InterfaceThreads.inInitialization;
import static dk.talrozo.main.InterfaceThreads.isLogging;
import static dk.talrozo.main.InterfaceThreads.listChannels;
import static dk.talrozo.main.InterfaceThreads.listDevices;
import static dk.talrozo.main.InterfaceThreads.log;
import static dk.talrozo.main.InterfaceThreads.readLog;
import static dk.talrozo.main.Support.cmdEnvironment;
import static dk.talrozo.main.Support.colorScheme;
import static dk.talrozo.main.Support.commandList;
import static dk.talrozo.main.Support.dataBase;
import static dk.talrozo.main.Support.getConfigPath;
import static dk.talrozo.main.Support.getDataPath;
import static dk.talrozo.main.Support.setDataPath;
import static dk.talrozo.main.Support.startupScript;
import static dk.talrozo.main.Support.systemCommands;

import dk.talrozo.database.DataBase;
import dk.talrozo.database.Exporter;
import dk.talrozo.main.FontAdjust.FontButton;
import dk.talrozo.main.FontAdjust.FontCheckBoxMenuItem;
import dk.talrozo.main.FontAdjust.FontLabel;
import dk.talrozo.main.FontAdjust.FontMenu;
import dk.talrozo.main.FontAdjust.FontMenuItem;
import dk.talrozo.main.FontAdjust.FontRadioButton;
import dk.talrozo.main.FontAdjust.FontTextField;
import dk.talrozo.main.InterfaceThreads.DeviceThread;
import dk.talrozo.main.ScriptMenu.ScriptEntry;
import dk.talrozo.main.Support.UpdateType;
import dk.talrozo.util.AudibleAlarm;
import dk.talrozo.util.FileUtil;
import dk.talrozo.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;

/**
 * Creates the command panel on the Swing UI.
 */
public class PaneCommand implements Main.PaneInterface {
	
	private JTextArea listTextArea;
	private JTextField commandTextField;
	private JTextArea helpTextArea;
	private JPopupMenu commandPopupMenu;
	private JPopupMenu logPopupMenu;
	private JPopupMenu devicePopupMenu;
	private JPopupMenu popupPopupMenu;
	private JPopupMenu savePopupMenu;
	private JPopupMenu logWindowPopupMenu;
	private JPopupMenu otherPopupMenu;
	private JLabel deviceLabel;
	private JLabel versionLabel;
	private JButton runButton , loadButton, saveButton, cleanButton,clearButton,abortButton, logButton, outputOffButton;
	
	private JMenuItem directToDiskMenuItem=null;
	
	public JButton popupsButton;
	
	/**
	 * Command history, newest first: processCommand inserts at index 0 and trims to 100 entries,
	 * so Up (cmdRoll(1)) moves toward older commands.
	 */
	private List<String> lastCommands= new ArrayList<String>();
	private String lastCommandLine;
	/**
	 * Lower-cased filter text of an active Shift-Up/Down search; null means no search is running,
	 * and clearSearch resets it on any edit.
	 */
	private String lastCommandsSearch=null;
	/**
	 * Position in lastCommands for the next history step; -1 means browsing hasn't started, so the
	 * first step picks the newest or the oldest entry by direction.
	 */
	private int lastCommandsIndex=-1;;
	
	JButton modeButton;
	private JButton setupButton, otherButton;
	/**
	 * Lines currently shown in the help area; showPopupMenu builds its completion menu from their
	 * first words, so this list must stay in step with helpTextArea.
	 */
	private List <String> currentHelpList = null;
	private Timer timer1, timer2;
	private HotKeyLoader hotKeyLoader;
	/**
	 * Log window text saved by Run or Load and run; while CommandProcessor reports a restore and
	 * this is non-null, the Run button becomes Restore and puts the text back.
	 */
	private String savedProgram=null;
	/**
	 * True until timer2Update has done its one-time startup work, which waits for device
	 * initialization to finish.
	 */
	private boolean firstTime=true;
	private JCheckBoxMenuItem menuScriptOptimize=null;
	public ScriptMenu scriptMenu=null;
	/**
	 * Version notes passed to setVersionLabel, annotated there and shown in a PopupNotes window
	 * when the version label is clicked.
	 */
	private List<String> versionList = null;
		
	/**
	 * The 50 ms timer starts at once and is never stopped, so the log queue is always drained. The
	 * 500 ms timer is created stopped and is started only by select and changeDevicesOrTable. The
	 * poller thread is a daemon, so it does not keep the JVM alive on exit.
	 */
	public PaneCommand() {
		timer1 = new Timer(50, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timer1Update(false);
			}
		});
		
		timer1.setRepeats(true);
		timer1.start();
		
		timer2 = new Timer(500,new ActionListener() {
			public void actionPerformed(ActionEvent e){
				timer2Update();
			}
		});
		timer2.setRepeats(true);
		DeviceOutputCheck doc = new DeviceOutputCheck();
		doc.setDaemon(true);
		doc.start();
	}
	
	/**
	 * Shows the image popup window, asks every loaded device to focus its popups, and then raises
	 * the main frame again; a right click on the Popups button calls this.
	 */
	private void focusPopups() {
		PopupImage.windowShow();
		for(DeviceThread dt : getDevices())
			dt.getDeviceInterface().focusPopup();
		Main.main.frame.toFront();
	}
	
	@Override public int getHotKey() { return KeyEvent.VK_C; }
	
	/**
	 * Annotates a list of version notes whose version lines start with v or V; the first such line
	 * counts as the newest. Example: v2.45, v2.44, v2.43 marks v2.45 as newest, leaves v2.44 alone
	 * and marks v2.43 as the running one. The method returns without showing the label if the
	 * newest line already equals the literal 2.43 or is older than it.
	 */
	public void setVersionLabel(List<String> msg) {
		boolean first=true;
		boolean found=false;
		for(int i=0;i<msg.size();i++) {
			String line = msg.get(i);
			if(line.length()>1 && Character.toLowerCase(line.charAt(0))=='v') {
				String v = Support.formatVersion(line);
				// Versions are compared as the strings Support.formatVersion returns, using
				// compareTo, so the ordering is the lexical order of those formatted strings.
				if(v.equals(Support.formatVersion("2.43"))) {
					if(first) return; // Already running the newest version
					msg.set(i, line.trim()+"    <<--- Currently running program is this version");
					found=true;
				} else if(v.compareTo(Support.formatVersion("2.43"))<0 && !found) {
					if(first) return;
					msg.set(i, line.trim()+"    <<--- Currently running program is between this version and next official version");
					found=true;
				} else if(first) {
					msg.set(i, line.trim()+"   -- Newest version, press F1 for download page --");
				}
				first=false;
			}
		}
		// Reached when no line matched or preceded 2.43, so a note is added that the running
		// version is absent from the list.
		if(!found) {
			msg.add("");
			msg.add("-- Current version is not on the above list --");
		}
		versionList=msg;
		versionLabel.setText("New version");
		versionLabel.setOpaque(true);
		versionLabel.setBackground(Color.yellow);
		versionLabel.setVisible(true);
	}
	
	/**
	 * Background poller. Every 50 ms, once devices exist and initialization is over, it drains
	 * each device port's anyRead queue into the shared log with a ";;" prefix. Any exception is
	 * swallowed and the outer loop starts polling again, so the thread never ends.
	 */
	private class DeviceOutputCheck extends Thread {
		
		@Override
		public void run() {
			this.setName("Input to log mover");
			String s="";
			while(true) {
				try {
					while(true) {
						if((getDevices()!=null) && !inInitialization()) {
							for(DeviceThread dt : getDevices()) 
								while((s=dt.cPort.anyRead())!=null)
									log(";;"+s);
						}
						Thread.sleep(50);
					}
				}
				catch(Exception e) {
				}
			}
		}
	}
	
	/**
	 * Moves every line queued by log() into the log window on the Swing thread. The device label
	 * is refreshed only when lines arrived or the caller forces it, so the label catches up after
	 * commands that switch device.
	 */
	void timer1Update(boolean force) {
		String s;
		// The timer starts with the pane, before getPanel builds the log window: lines wait in the queue
		if (listTextArea == null) return;
		while( (s= readLog())!=null) {
			logDirect(s);
			force=true;
		}
		if(force) deviceLabel.setText(cmdEnvironment.getDeviceHandleLabel());
	}
	
	/**
	 * Selects the first loaded device only when the current handle no longer resolves to a loaded
	 * device; a valid existing choice is kept. With no devices, nothing changes.
	 */
	private void defaultDevice() {
		if(getDevices()==null || getDevices().size()==0) return;
		DeviceThread dt = getDevices().get(0);
		if(dt!=null && getLoadedDeviceInterfaceHandle(cmdEnvironment.getDeviceHandle())==null) {
			cmdEnvironment.setDeviceHandle(dt.getHandleName());
			deviceLabel.setText(cmdEnvironment.getDeviceHandleLabel());
		}
	}
	
	/**
	 * Runs every 500 ms while the pane is selected. The first call after initialization does
	 * one-time startup; every call then matches the buttons to CommandProcessor state, logging and
	 * the current device.
	 */
	void timer2Update() {
		if(firstTime && !inInitialization()) {
			try	{
				defaultDevice();
				// The startup script defaults to autorun.txt in the config directory. A
				// startupScript setting replaces it; an absolute path is used as is, and a
				// relative one is resolved against the config directory.
				String fname = getConfigPath()+"/autorun.txt";
				if(startupScript!=null) {
					if(new File(startupScript).isAbsolute())
						fname=startupScript;
					else
						fname = Paths.get(Support.getConfigPath(),startupScript).toString();
				}
				// Reading throws when the file is absent; the catch below swallows that, so
				// startup goes on without a script.
				List<String> list = FileUtil.readFileAsList(new File(fname));
				// Lines starting with ";;" are dropped before running, as Run and the script menu
				// also do.
				removeDoubleComments(list);
				// The devices' value columns are set up before the script can read any value
				InterfaceThreads.initAllColumns();
				CommandProcessor.runBackground(list,false);
				if(directToDiskMenuItem!=null)
					directToDiskMenuItem.setEnabled(!isLogging());
				
			} catch (Exception e) {
			}
			if(getDevices()==null || getDevices().size()==0) {
				String msg="\n;; Use \"Load devices\" page for selecting devices to load. Most devices will only load if they are connected and ready.";
				logDirect(msg);
			}
			// The script menu is created only here, after startup, so makeListPanelPopup leaves
			// out its script section until this call.
			scriptMenu = new ScriptMenu();
			firstTime=false;
		}
		// Run becomes Restore only while CommandProcessor reports a restore state and saved log
		// text exists; buttonRun reads this same label text to decide whether to run or to
		// restore.
		if(CommandProcessor.isRestore() && savedProgram!=null) {
			runButton.setText("Restore");
			runButton.setBackground(new Color(250,130,130));
		}
		else {
			runButton.setBackground(null);
			runButton.setText("Run");
		}
		// Run is disabled during a background script. Load and run also stays disabled while a
		// restore is pending, because loading would overwrite savedProgram.
		runButton.setEnabled(!CommandProcessor.isBackground());
		loadButton.setEnabled(!CommandProcessor.isBackground() && !CommandProcessor.isRestore());

		if(CommandProcessor.isBackground())	abortButton.setBackground(new Color(250,130,130));
		else 								abortButton.setBackground(null);
		
		// Abort is enabled while anything it can stop is active: a background script, a playing
		// alarm sound or a running parameter sweep. These are the three things buttonAbort stops.
		abortButton.setEnabled(CommandProcessor.isAnyBackground() || AudibleAlarm.isAnyPlaying() || PopupParamSweeper.isSweeping());
		if(isLogging()) {
			logButton.setText("Stop log");
			logButton.setBackground(new Color(250,130,130));
		}
		else {
			logButton.setBackground(null);
			logButton.setText("Log");
		}
		outputOffButton.setEnabled(!inInitialization());
		
		// Devices are looked up by the upper-cased, trimmed handle, the key form used throughout
		// this class. An unknown handle disables Mode and Setup and hides Other.
		DeviceThread dt = deviceMap.get(cmdEnvironment.getDeviceHandle().toUpperCase().trim());
		if(dt!=null) {
			modeButton.setEnabled(dt.getDeviceInterface().haveModesPopup() && !isLogging());
			setupButton.setEnabled(dt.getDeviceInterface().haveSetupPopup());
			otherButton.setVisible(dt.getDeviceInterface().otherVisible());
		} else {
			modeButton.setEnabled(false);
			setupButton.setEnabled(false);
			otherButton.setVisible(false);
		}
	}
	
	/**
	 * Toggles the controls that need loaded devices. Run, load, abort and outputs-off are left to
	 * timer2Update.
	 */
	public void enableUI(boolean enable) {
		listTextArea.setEnabled(enable); 
		commandTextField.setEnabled(enable);
		saveButton.setEnabled(enable);
		cleanButton.setEnabled(enable);
		clearButton.setEnabled(enable);
		logButton.setEnabled(enable);
		popupsButton.setEnabled(enable);
		
	}
	
	@Override
	public void changeDevicesOrTable(UpdateType type) {
		if (type==UpdateType.StartInit) {
			Main.busyReconnecting=true;
			enableUI(false);
		}
		commandTextField.requestFocusInWindow();
		timer2Update();
		processHelp();
		timer2.start();
		if(type==UpdateType.Devices) {
			enableUI(true);
			defaultDevice();
			// Appending a character makes lastCommandLine differ from the field text, so the next
			// processHelp call rebuilds help for the new device set instead of returning early.
			lastCommandLine+="X";
			processHelp();
			Main.busyReconnecting=false;
		}
	}

	@Override
	public String getTitle() {
		return "Commands";
	}

	/**
	 * Returns the log window text split on newlines; buttonClean edits this list and writes it
	 * back.
	 */
	public List<String> getLogText() {
		return StringUtil.stringToList(listTextArea.getText(), "\n");
	}
	
	/**
	 * The log area starts disabled and is enabled by enableUI. Its right-click menu is empty here
	 * and is rebuilt by makeListPanelPopup each time it is about to show, so generated scripts
	 * always reflect the current setup.
	 */
	private JComponent makeListPanel() {
		listTextArea=new FontAdjust.FontTextArea();
		listTextArea.setEnabled(false);
		listTextArea.setLineWrap(true);
		
        JScrollPane scroll1 = new JScrollPane(listTextArea);
        hotKeyLoader = new HotKeyLoader(scroll1,listTextArea);
        logWindowPopupMenu=new JPopupMenu();
        listTextArea.setComponentPopupMenu(logWindowPopupMenu);
        logWindowPopupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override public void popupMenuCanceled(PopupMenuEvent event) {}
			@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}
			@Override public void popupMenuWillBecomeVisible(PopupMenuEvent event) { makeListPanelPopup();	}
        });
        
        return scroll1;
	}

	/**
	 * Asks for a menu entry name until the user cancels, declines an overwrite or saves. A name
	 * that sanitises to empty asks again with the same text. With autorun the passed list itself
	 * is changed: "#autorun" goes first, and "#clear 1" is appended unless it is already the last
	 * line. Setup entries get a "Setup;" menu prefix.
	 */
	private void saveScript(List<String> script, boolean setup, boolean autorun, boolean edit) {
		String name="";
		if(script==null || script.size()==0) return;
		while(true) {
			name = (String)JOptionPane.showInputDialog(Main.main.frame, 
					"Menu entry name:",
					setup ? "Add setup menu entry" : "Add menu entry (Use ; for submenu)", JOptionPane.QUESTION_MESSAGE, null, null, name);
			if(name==null)
				return;
			String sname = StringUtil.sanitiseFilename(name);
			if(sname.length()>0) {
				// Option stays 0 when no file exists, and 0 is JOptionPane.YES_OPTION, so a new
				// name saves without a question. Cancel or closing the dialog falls through and
				// asks for another name.
				int option=0;
				if(scriptMenu.fileExists(sname))
					option=JOptionPane.showConfirmDialog( null, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION);
				if(option==JOptionPane.NO_OPTION)
					return;
				if(option==JOptionPane.YES_OPTION) {
					if(autorun) {
						script.add(0, "#autorun");
						if(!script.get(script.size()-1).trim().equalsIgnoreCase("#clear 1"))
							script.add("#clear 1");
					}
					scriptMenu.saveScript(sname, (setup ? "Setup;": "") + name.trim(), script, edit);
					return;
				}
			}
		}
	}
	
	/**
	 * Adds a submenu for one generated script with three actions: show it in the log window, or
	 * save it as an autorun setup menu entry, optionally opening it for editing. An empty script
	 * adds nothing.
	 */
	private void addScriptMenu(JMenu menu, String name, final List<String> script) {
		if(script.size()==0) return;
		
		JMenu submenu = new FontMenu(name);
		menu.add(submenu);
		JMenuItem mi = new FontMenuItem("In log window");
		mi.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Loading new text into the log window discards any pending restore.
				clearRestore();
				listTextArea.setText(StringUtil.listToString(script, "\n"));	
			}
		});
		submenu.add(mi);
		mi = new FontMenuItem("Save as menu");
		mi.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				saveScript(script, true, true, false);
			}
		});
		submenu.add(mi);
		mi = new FontMenuItem("Save as menu and edit");
		mi.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				saveScript(script, true, true, true);	
			}
		});
		submenu.add(mi);
		
	}
	
	/**
	 * Rebuilds the log window's context menu from scratch. It holds the hot key menu, a Generate
	 * scripts submenu built from the current layout, commands, popups and exporter, and the user's
	 * script menu.
	 */
	public void makeListPanelPopup() {
		if(hotKeyLoader==null)return; // Called before the panel is fully initialized
		logWindowPopupMenu.removeAll();
		logWindowPopupMenu.add(hotKeyLoader.makeHotKeyMenu());
		
		// Generate scripts from the current setup
		JMenu menu = new FontMenu("Generate scripts");
		logWindowPopupMenu.add(menu);
		
		addScriptMenu(menu,"Layout", new SetupScriptGenerator().getScript());
		
		// Mode & setup appears only when the command list can produce a script. Its actions
		// generate the script again when clicked, so they use the Optimize checkbox state at that
		// moment.
		List<String> commands = commandList.generateScript(false,false);
		if(commands.size()>0) {
			JMenu submenu = new FontMenu("Mode & setup");
			menu.add(submenu);
			JMenuItem mi = new FontMenuItem("In log window");
			mi.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					listTextArea.setText(StringUtil.listToString(commandList.generateScript(false,menuScriptOptimize.isSelected()), "\n"));	
				}
			});
			submenu.add(mi);
			mi = new FontMenuItem("Save as menu");
			mi.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					// Scripts saved as menu entries are generated with the first flag true, unlike
					// the log window view, which uses false.
					saveScript(commandList.generateScript(true,menuScriptOptimize.isSelected()), false, true, false);	
				}
			});
			submenu.add(mi);
			mi = new FontMenuItem("Save as menu and edit");
			mi.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					saveScript(commandList.generateScript(true,menuScriptOptimize.isSelected()),false, true, true);	
				}
			});
			submenu.add(mi);
			// A new Optimize checkbox is created on every rebuild, so it starts unselected each
			// time the menu opens. The listeners above read the field when clicked and so see the
			// current checkbox.
			menuScriptOptimize = new FontCheckBoxMenuItem("Optimize");
			menuScriptOptimize.setToolTipText("Will generate script to send command in parallel to the devices");
			submenu.add(menuScriptOptimize);
			
			mi = new FontMenuItem("Clear saved commands");
			mi.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					commandList.clearList();
				}
			});
			submenu.add(mi);
		}
		
		addScriptMenu(menu, "Grid Panel", PopupGridPanel.generateScript());
		addScriptMenu(menu, "Param sweeper", PopupParamSweeper.generateScript());
		addScriptMenu(menu, "Log Event as script", PopupLogEvent.generateLogScript());
		addScriptMenu(menu, "Chart layout", PopupChartLayout.generateScript());

		// Builds a scale script followed by the chart, histogram and range pane scripts, separated
		// by lone ";" lines, and puts the result in the log window.
		JMenuItem mi = new FontMenuItem("Chart/Hist/Range script");
		mi.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				List<String> list = new SetupScriptGenerator().getScaleScript();
				list.add(0, "; Configuration of chart, histogram and range, this script is typically place after a #log command");
				list.add(";");
				list.add("; Selection of curves only works when there is some table data");
				list.addAll(Support.paneChart.generateScript());
				list.add(";");
				list.addAll(Support.paneHistogram.generateScript());
				list.add(";");
				list.addAll(Support.paneRange.generateScript());
				listTextArea.setText(StringUtil.listToString(list, "\n"));	
			}
		});
		menu.add(mi);
		
		mi = new FontMenuItem("Value formats");
		mi.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				List<String> list = new SetupScriptGenerator().getValueFormatScript();
				listTextArea.setText(StringUtil.listToString(list, "\n"));	
			}
		});
		menu.add(mi);
		
		// The image and export entries are offered only when those generators currently return
		// lines.
		if(PopupImage.generateScript().size()>0) {
			mi = new FontMenuItem("Loaded images");
			mi.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					List<String> list = PopupImage.generateScript();
					listTextArea.setText(StringUtil.listToString(list, "\n"));	
				}
			});
			menu.add(mi);
		}
			
		if(Exporter.getExporter().generateScript().size()>0) {
			mi = new FontMenuItem("Export script");
			mi.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					List<String> list = Exporter.getExporter().generateScript();
					listTextArea.setText(StringUtil.listToString(list, "\n"));	
				}
			});
			menu.add(mi);
		}
		
		mi = new FontMenuItem("List and manage scripts");
		mi.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				PopupScriptList.getPopup();
			}
		});
		menu.add(mi);
		
		mi = new FontMenuItem("Open script directory");
		mi.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				scriptMenu.openDirectory();
			}
		});
		menu.add(mi);
		
		// Show script menu (scripts in the menu directory)
		if(scriptMenu!=null && scriptMenu.isScriptsLoaded()) {
			logWindowPopupMenu.addSeparator();
			// Script entries marked autorun run at once through buttonRun with force, which leaves
			// the log window alone; other entries are shown there with the caret at the top.
			scriptMenu.add(logWindowPopupMenu,"",new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent event) {
					ScriptEntry script = scriptMenu.getScript(event.getActionCommand(),true);
					if(script.isAutorun())
						buttonRun(script.getFilteredScript(),true);
					else {
						listTextArea.setText(script.getFilteredScript());
						listTextArea.setCaretPosition(0);
					}
				}
			});
			
		}
	}
	
	
	/**
	 * All buttons start disabled; enableUI and timer2Update turn them on once devices exist. The
	 * Save and Log buttons open popup menus whose items carry action commands handled by
	 * savePopupActionListener and logPopupActionListener.
	 */
	private JPanel makeTopButtonPanel() {
		JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new GridLayout(8,1,5,5));
		
		runButton=new FontButton("Run");
		runButton.setEnabled(false);
		runButton.setToolTipText("Rerun the commands in the log window or restore the log window to the state before running it");
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				buttonRun(null, false);
			}
		});
		buttonPanel.add(runButton);
		
		loadButton=new FontButton("Load and run");
		loadButton.setEnabled(false);
		loadButton.setToolTipText("Load a list of commands and run them");
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				buttonLoadAndRun();
			}
		});
		buttonPanel.add(loadButton);
		savePopupMenu=new JPopupMenu();
		JMenuItem mi = new FontMenuItem("Save as log");
		mi.setActionCommand("SaveLog");
		mi.addActionListener(savePopupActionListener);
		savePopupMenu.add(mi);
		mi = new FontMenuItem("Save as script");
		mi.setActionCommand("SaveScript");
		mi.addActionListener(savePopupActionListener);
		savePopupMenu.add(mi);
		mi = new FontMenuItem("Save as menu");
		mi.setActionCommand("SaveMenu");
		mi.addActionListener(savePopupActionListener);
		savePopupMenu.add(mi);
		mi = new FontMenuItem("Save as menu and edit");
		mi.setActionCommand("SaveMenuEdit");
		mi.addActionListener(savePopupActionListener);
		savePopupMenu.add(mi);
		
		saveButton=new FontButton("Save");
		saveButton.setEnabled(false);
		saveButton.setToolTipText("Save log window, all lines starting with ;; is removed first");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				savePopupMenu.show(saveButton, -10, -50);
			}
		});
		buttonPanel.add(saveButton);
		
		cleanButton=new FontButton("Clean");
		cleanButton.setEnabled(false);
		cleanButton.setToolTipText("Remove all lines starting with ;;");
		cleanButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				buttonClean();
			}
		});
		buttonPanel.add(cleanButton);
		
		clearButton=new FontButton("Clear");
		clearButton.setEnabled(false);
		clearButton.setToolTipText("Clear the log window");
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				buttonClear();
			}
		});
		buttonPanel.add(clearButton);
		
		abortButton=new FontButton("Abort");
		abortButton.setEnabled(false);
		abortButton.setToolTipText("Stop any running program or command");
		abortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				buttonAbort();
			}
		});
		buttonPanel.add(abortButton);
		
		logButton=new FontButton("Log");
		logButton.setEnabled(false);
		logButton.setToolTipText("Start logging or stop logging");
		logButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A press while logging stops logging, by passing an interval of 0 with no file;
				// otherwise the interval menu opens.
				if(isLogging()) 
					CommandProcessor.sysCmdLog(0, null, false);
				else logPopupMenu.show(logButton, -10, -50);
			}
		});
		buttonPanel.add(logButton);
		logPopupMenu=new JPopupMenu();
		
		// Each interval item's action command is its interval in seconds; logPopupActionListener
		// parses it and passes it to buttonLog.
		mi=new FontMenuItem("0.01 sec");
		mi.setActionCommand("0.01");
		mi.addActionListener(logPopupActionListener);
		logPopupMenu.add(mi);
		mi=new FontMenuItem("0.03 sec");
		mi.setActionCommand("0.03");
		mi.addActionListener(logPopupActionListener);
		logPopupMenu.add(mi);
		
		mi=new FontMenuItem("0.1 sec");
		mi.setActionCommand("0.1");
		mi.addActionListener(logPopupActionListener);
		logPopupMenu.add(mi);
		mi=new FontMenuItem("0.3 sec");
		mi.setActionCommand("0.3");
		mi.addActionListener(logPopupActionListener);
		logPopupMenu.add(mi);
		
		mi=new FontMenuItem("1 sec");
		mi.setActionCommand("1");
		mi.addActionListener(logPopupActionListener);
		logPopupMenu.add(mi);
		mi=new FontMenuItem("3 sec");
		mi.setActionCommand("3");
		mi.addActionListener(logPopupActionListener);
		logPopupMenu.add(mi);
		mi=new FontMenuItem("10 sec");
		mi.setActionCommand("10");
		mi.addActionListener(logPopupActionListener);
		logPopupMenu.add(mi);
		
		mi=new FontMenuItem("Advanced");
		mi.setActionCommand("Advanced");
		mi.addActionListener(logPopupActionListener);
		logPopupMenu.add(mi);
		
		// Kept in a field so the startup code in timer2Update can set its enabled state from the
		// logging state; its action command Save routes to LogToDisk.
		directToDiskMenuItem=new FontMenuItem("Direct to disk");
		directToDiskMenuItem.setActionCommand("Save");
		directToDiskMenuItem.addActionListener(logPopupActionListener);
		logPopupMenu.add(directToDiskMenuItem);
		
		outputOffButton=new FontButton("Outputs off");
		outputOffButton.setEnabled(false);
		outputOffButton.setToolTipText("Turn all outputs, loads, relays, etc. off (i.e. anything that can be turned off)");
		outputOffButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				buttonOutputOff();
			}
		});
		buttonPanel.add(outputOffButton);
		
		return buttonPanel;
	}
	
	/**
	 * Lays out the current-device label and the command field in one row. A popup trigger on the
	 * label lists every loaded device handle, and picking one switches the handle through
	 * devicePopupActionListener.
	 */
	private JPanel makeCommandPanel() {
		JPanel cmdPanel=new JPanel();
		cmdPanel.setLayout(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		Dimension d=new Dimension(820,35);
		cmdPanel.setMinimumSize(d);
		cmdPanel.setPreferredSize(d);
				
		devicePopupMenu=new JPopupMenu();
		deviceLabel=new FontLabel();
		deviceLabel.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
		deviceLabel.addMouseListener(new MouseAdapter() {
			private void showPopupMenu() {
				JMenuItem mi;
				devicePopupMenu.removeAll();
				for(DeviceThread dt : getDevices()) {
					mi=new FontMenuItem(dt.getHandleName());
					mi.setActionCommand(dt.getHandleName());
					mi.addActionListener(devicePopupActionListener);
					devicePopupMenu.add(mi);
				}
				devicePopupMenu.show(deviceLabel, 30,-30);
			}
			
			@Override
			public void mousePressed(MouseEvent event) {
				if(event.isPopupTrigger()) 
					showPopupMenu();
			}
			@Override
			public void mouseReleased(MouseEvent event) {
				if(event.isPopupTrigger())
					showPopupMenu();
			}
			
		});
		deviceLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridx=0;
		c.gridy=0;
		c.fill=GridBagConstraints.BOTH;
		c.weightx=0.05;
		cmdPanel.add(deviceLabel,c);
		d=new Dimension(600,30);
		
		commandTextField=new FontTextField();
		commandTextField.setToolTipText("<html>Up/Down for command history<br>Shift-Up/Down to search history.<br>INS to insert command/variable from a list<br>Ctrl-INS to insert currently selected device handle");
		commandTextField.setMinimumSize(d);
		commandTextField.setPreferredSize(d);
		commandTextField.setEnabled(false);
		commandTextField.addKeyListener(new KeyListener() {
			
			// Searches history, ignoring case, for entries containing the text that was typed when
			// the search began. It steps by dir, wraps around and checks each entry at most once.
			// On the first call, j is set one step behind the start so that the loop's first step
			// tests the start entry. Example: with 3 entries and dir 1, the index becomes 0 and j
			// becomes -1, so the loop checks entries 0, 1 and 2. Later calls continue from the
			// last match.
			private void cmdSearch(int dir) {
				int j=lastCommandsIndex;
				if(lastCommandsSearch==null || lastCommands.size()==0) {
					lastCommandsSearch=commandTextField.getText().trim().toLowerCase();
					if(lastCommandsIndex==-1) {
						lastCommandsIndex=dir<0 ? lastCommands.size()-1 : 0;
					}
					j=lastCommandsIndex-dir;
				}
				for(int i=0;i<lastCommands.size();i++) {
					j+=dir;
					if(j<0) j=lastCommands.size()-1;
					if(j>=lastCommands.size()) j=0;
						
					if( lastCommands.get(j).toLowerCase().contains(lastCommandsSearch) ) {
						commandTextField.setText(lastCommands.get(j));
						lastCommandsIndex=j;
						break;
					}
				}
			}
			
			// Shows the entry at lastCommandsIndex, then advances the index with wrap-around.
			// Example with 3 entries: the first Up (dir 1) starts at 0, shows the newest entry and
			// leaves the index at 1. The first Down (dir -1) starts at 2, shows the oldest entry
			// and also leaves the index at 1.
			private void cmdRoll(int dir) {
				if(lastCommands.size()==0) return;
				
				if(lastCommandsIndex==-1) {
					lastCommandsIndex=dir<0 ? lastCommands.size()-1 : 0;
				}
				commandTextField.setText(lastCommands.get(lastCommandsIndex));
				lastCommandsIndex+=dir;
				if(lastCommandsIndex<0) lastCommandsIndex=lastCommands.size()-1;
				if(lastCommandsIndex>=lastCommands.size()) lastCommandsIndex=0;
			}
			
			// Should be called when ever text in the command line is changed, by key stoke or other means
			private void clearSearch() {
				lastCommandsSearch=null;
				lastCommandsIndex=-1;
			}
			
			@Override
			public void keyPressed(KeyEvent event) {
				// Any key hides the device menu. Backspace and Delete change the text, so they end
				// any history search.
				if(devicePopupMenu.isVisible()) devicePopupMenu.setVisible(false);
				if(event.getKeyCode()==KeyEvent.VK_BACK_SPACE || event.getKeyCode()==KeyEvent.VK_DELETE) 
					clearSearch();
				// Unmodified keys: Insert or the context-menu key opens completion, and Down and
				// Up browse history. Shift with Up or Down runs a filtered search instead.
				if(!event.isShiftDown() && !event.isAltDown() && !event.isControlDown()) {
					if(event.getKeyCode()==KeyEvent.VK_INSERT || event.getKeyCode()==KeyEvent.VK_CONTEXT_MENU)
						showPopupMenu();
					if(event.getKeyCode()==KeyEvent.VK_DOWN) cmdRoll(-1);
					if(event.getKeyCode()==KeyEvent.VK_UP) cmdRoll(1);
				} else {
					if(event.isShiftDown() && !event.isAltDown() && !event.isControlDown()) {
						if(event.getKeyCode()==KeyEvent.VK_DOWN) cmdSearch(-1);
						if(event.getKeyCode()==KeyEvent.VK_UP) cmdSearch(1);
					}
				}	
				// Ctrl-Insert splices the current device handle in at the caret and moves the
				// caret past it.
				if(event.isControlDown() && !event.isShiftDown() && !event.isAltDown()) {
					if(event.getKeyCode()==KeyEvent.VK_INSERT) {
						int pos = commandTextField.getCaretPosition();
						String txt = commandTextField.getText();
						txt = txt.substring(0,pos)+cmdEnvironment.getDeviceHandle()+txt.substring(pos);
						commandTextField.setText(txt);
						commandTextField.setCaretPosition(pos+cmdEnvironment.getDeviceHandle().length());
					}
				}
				
				// Every key press is also passed to the hot key handler, after this field's own
				// handling.
				hotKeyLoader.keyAdapter.keyPressed(event);
			}
			@Override public void keyReleased(KeyEvent event) {}
			@Override
			public void keyTyped(KeyEvent event) {
				// Printable characters and Enter end a history search, and Enter then executes the
				// whole line. Help is refreshed after every typed key; processHelp returns early
				// when the text is unchanged.
				if(event.getKeyChar()>=' ' || event.getKeyChar()=='\n') clearSearch();
				// This control character starts or continues a search toward older entries, as
				// Shift-Up does.
				if(event.getKeyChar()=='\022') cmdSearch(1); 
				if(event.getKeyChar()=='\n') processCommand(commandTextField.getText().toString());
				processHelp();

			}
		});
		commandTextField.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				if(event.isPopupTrigger()) 
					showPopupMenu();
			}
			@Override
			public void mouseReleased(MouseEvent event) {
				if(event.isPopupTrigger()) 
					showPopupMenu();
			}
			
		});
		// Caret moves also refresh help. This covers text set by history browsing and completion,
		// where no key is typed.
		commandTextField.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent event) {
				processHelp();
			}
		});
		c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=0;
		c.fill=GridBagConstraints.BOTH;
		c.weightx=0.9;
		cmdPanel.add(commandTextField,c);
		commandPopupMenu=new JPopupMenu();
		

		return cmdPanel;
	}
	
	
	/**
	 * A double-click on a help line that does not start with whitespace types that line's first
	 * word into the command field through menuActionListener, replacing the partly typed command.
	 * Offsets that don't map to a line are ignored.
	 */
	public JComponent makeBottomPanel() {
		helpTextArea=new FontAdjust.FontTextArea();
		helpTextArea.setEditable(false);
		helpTextArea.setLineWrap(true);
		helpTextArea.setToolTipText("Possible commands and help for them is shown here");
		helpTextArea.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
			    if (e.getClickCount() == 2) {
			        // The click point is mapped to a document offset and then to the whole line
			        // containing it.
			        int v=helpTextArea.viewToModel(e.getPoint());
			        try {
						int l=helpTextArea.getLineOfOffset(v);
						int l1=helpTextArea.getLineStartOffset(l);
						int l2=helpTextArea.getLineEndOffset(l);
						String line = helpTextArea.getText(l1, l2-l1);
						if(line.length()>0 && !Character.isWhitespace(line.charAt(0))) {
							int i = line.indexOf(' ');
							if(i>0) line=line.substring(0,i);
							menuActionListener.typeCommand(line.trim());
						}
			        } catch (BadLocationException e1) {
					}
			    }
			}
		});

		JScrollPane scroll2 = new JScrollPane(helpTextArea);
		
		return scroll2;
	}	
	
	/**
	 * Mode, Setup and Other act on the device of the current handle; timer2Update keeps their
	 * enabled or visible state matched to what that device offers. A popup trigger on Mode opens
	 * the modes menu, and a normal click opens the modes popup.
	 */
	private JPanel makeBottomButtonPanel() {
		JPanel buttonPanel=new JPanel();
		buttonPanel.setLayout(new GridLayout(4,1,5,5));
		
		modeButton=new FontButton("Mode");
		modeButton.setEnabled(false);
		modeButton.setToolTipText("A panel with buttons to change modes (Mostly used for multimeters)");
		
		modeButton.addMouseListener(new MouseAdapter() {
			void popup(MouseEvent me) {
				if(me.isPopupTrigger()) showModeSelectionMenu();
			}
			@Override
			public void mousePressed(MouseEvent event) {popup(event); }
			@Override
			public void mouseReleased(MouseEvent event) {popup(event);}
		});
			
		modeButton.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent event) {
				showModeSelectionPopup();
			}
		});
		
		buttonPanel.add(modeButton);
		setupButton=new FontButton("Setup");
		setupButton.setEnabled(false);
		setupButton.setToolTipText("A panel to adjust some settings on the device, use for loads, power supplies, generators etc.");
		
		buttonPanel.add(setupButton);
		setupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				showSetupSelectionPopup();
			}
		});
		
		otherButton=new FontButton("Other");
		otherButton.setVisible(false);
		otherButton.setToolTipText("Functions like screendump and download of data");
		buttonPanel.add(otherButton);
		otherPopupMenu=new JPopupMenu();
		// The Other menu is cleared and refilled by the current device on each click, so its items
		// always belong to the selected device.
		otherButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent event) {
				otherPopupMenu.removeAll();
				DeviceThread dt = deviceMap.get(cmdEnvironment.getDeviceHandle().toUpperCase().trim());
				if(dt!=null) {
					dt.getDeviceInterface().otherPreparePopup(otherPopupMenu);
					otherPopupMenu.show(otherButton, 10, -30);
				}
			}
		});
		// Hidden until setVersionLabel finds newer version notes; clicking it shows those notes.
		versionLabel=new FontLabel("");
		versionLabel.setVisible(false);
		versionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				PopupNotes notes = new PopupNotes("Version changes", versionList);
				notes.setLocationRelativeTo(versionLabel);
				notes.setVisible(true);
			}
		});
		buttonPanel.add(versionLabel);
		
		return buttonPanel;
	}
	
	/**
	 * Builds the Popups button and its menu of device and tool popups. A left click shows the
	 * menu, and a button-3 click brings popups to the front through focusPopups. Each item's
	 * action command is matched by allButtonActionListener, so the two must be changed together.
	 */
	private JComponent makeAllButton() {
		JPanel panel = new JPanel();
		popupsButton=new FontButton("Popups");
		popupsButton.setToolTipText("Show & control popups, right-click to bring popups to front");
		popupsButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				popupPopupMenu.show(popupsButton, -80, -200);
			}
		});
		popupsButton.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				if(e.getButton()==MouseEvent.BUTTON3)
					focusPopups();
			}
		});
		popupsButton.setEnabled(false);
		panel.add(popupsButton);
		
		popupPopupMenu=new JPopupMenu();
		
		JMenu ms = new FontMenu("Device...");
		popupPopupMenu.add(ms);
		
		JMenuItem mi=new FontMenuItem("Show all mode popups");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("AllMode");
		ms.add(mi);
		mi=new FontMenuItem("Show all setup popups");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("AllSetup");
		ms.add(mi);
		
		mi=new FontMenuItem("Show all device popups");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("All");
		ms.add(mi);
		
		mi=new FontMenuItem("Close all popups");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("CloseAll");
		ms.add(mi);
		
		mi=new FontMenuItem("Force all open device popups to on top state");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("OnTop");
		ms.add(mi);
		
		mi=new FontMenuItem("Remove on top from all open device popups");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("NoTop");
		ms.add(mi);
		
		mi=new FontMenuItem("List all connected devices");
		mi.setToolTipText("Used to document devices used for a test");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("List");
		ms.add(mi);
		
		mi=new FontMenuItem("Test interface for currently selected device");
		mi.setToolTipText("Used to verify the #interface functions of a device");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("TestInterface");
		ms.add(mi);
		
		mi=new FontMenuItem("Calculator");
		mi.setToolTipText("A general purpose calculator");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("Calc");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Timer");
		mi.setToolTipText("A general purpose stop watch to manually time events");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("Timer");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Readout");
		mi.setToolTipText("Customable readouts, can show small or large digits in any color");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("Readout");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Adjust scale");
		mi.setToolTipText("A analog and digital scale designed to assist when adjusting a parameter");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("AdjustScale");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Param adjuster");
		mi.setToolTipText("A analog slider that can adjust any device value from the setup popups");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("ParamAdjuster");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Param sweeper");
		mi.setToolTipText("Automatic test function that can step/slide between values, support automatic adjusting up to 3 values");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("ParamSweeper");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Grid panel");
		mi.setToolTipText("Customable user display, a grid can be configured with many types of readouts and controls");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("GridPanel");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Auto hold");
		mi.setToolTipText("Will lock its readout and optionally type value into another program each time a value is stable");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("AutoHold");
		popupPopupMenu.add(mi);

		mi=new FontMenuItem("Timer Counter");
		mi.setToolTipText("Count events and time between events");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("TimerCounter");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Alarm");
		mi.setToolTipText("A audio/visual alarm that be used on values or end of tests");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("Alarm");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Image viewer");
		mi.setToolTipText("A image viewer, can show jpg/png files. Schematics etc. can be loaded from scripts");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("image");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Log event");
		mi.setToolTipText("Automatic test function that will log for a fixed time or until a specified value");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("LogEvent");
		popupPopupMenu.add(mi);
		
		mi=new FontMenuItem("Log trigger");
		mi.setToolTipText("Used with some of the advanced log functions to manuelly trigger logging");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("LogTrigger");
		popupPopupMenu.add(mi);

		mi=new FontMenuItem("FFT View");
		mi.setToolTipText("Show table data in a frequency view (FFT)");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("FFTView");
		popupPopupMenu.add(mi);
		
		// The MPPT and Camera items exist only when Support.devlop is set.
		if(Support.devlop) {
			mi=new FontMenuItem("MPPT");
			mi.setToolTipText("Adjust a electronic load for max. power transfer");
			mi.addActionListener(allButtonActionListener);
			mi.setActionCommand("MPPT");
			popupPopupMenu.add(mi);
		}
		
		if(Support.devlop) {
			mi=new FontMenuItem("Camera");
			mi.setToolTipText("Use a camera for reading numbers from a device");
			mi.addActionListener(allButtonActionListener);
			mi.setActionCommand("Camera");
			popupPopupMenu.add(mi);
		}
		
		mi=new FontMenuItem("Auto adjust");
		mi.setToolTipText("Automatic adjust a parameter for min, max or value");
		mi.addActionListener(allButtonActionListener);
		mi.setActionCommand("AutoAdjust");
		popupPopupMenu.add(mi);
		
		return panel;
	}
	
	/**
	 * Dispatches Popups menu items by action command. Device items act on all loaded devices or on
	 * the current handle. Tool items either reuse an existing popup through reShow or getPopup, or
	 * create a new one placed relative to the Popups button.
	 */
	private ActionListener allButtonActionListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("AllMode"))
				showAllPopups(true,false);
			else if(e.getActionCommand().equals("AllSetup"))
				showAllPopups(false,true);
			else if(e.getActionCommand().equals("All"))
				showAllPopups(true,true);
			else if(e.getActionCommand().equals("CloseAll"))
				closeAll(false);
			else if(e.getActionCommand().equals("OnTop")) {
				for(DeviceThread dt : getDevices())
					dt.getDeviceInterface().setPopupsOnTop(true);
			}
			else if(e.getActionCommand().equals("NoTop")) {
				for(DeviceThread dt : getDevices())
					dt.getDeviceInterface().setPopupsOnTop(false);
			}
			else if(e.getActionCommand().equals("List"))
				new PopupShowDevices(popupsButton).setVisible(true);
			else if(e.getActionCommand().equals("TestInterface")) {
				// Testing needs a loaded device for the current handle; if there is none, nothing
				// opens.
				DeviceInterface di = getLoadedDeviceInterfaceHandle(cmdEnvironment.getDeviceHandle());
				if(di!=null) 
					(new PopupTestInterface(popupsButton,di,false)).setVisible(true);
			}
			else if(e.getActionCommand().equals("Calc")) {
				// reShow returns false when no calculator is open, and only then is a new one
				// created, placed 200 pixels left of and 100 above the button.
				if(!PopupCalculator.reShow()) {
					PopupCalculator pc = new PopupCalculator();
					Point p = popupsButton.getLocationOnScreen();
					p.translate(-200, -100);
					pc.setLocation(p);
					pc.setVisible(true);
				}
			}
			else if(e.getActionCommand().equals("Timer")) {
				if(!PopupTimer.reShow()) {
					PopupTimer pt = new PopupTimer();
					Point p = popupsButton.getLocationOnScreen();
					p.translate(-200, -100);
					pt.setLocation(p);
					pt.setVisible(true);
				}				
			}
			else if(e.getActionCommand().equals("Readout"))
				showReadoutPopup();
			else if(e.getActionCommand().equals("AdjustScale")) 
				PopupAdjustScale.getPopup().selectDevice(cmdEnvironment.getDeviceHandle());
			else if(e.getActionCommand().equals("ParamAdjuster"))
				PopupParamAdjuster.getPopup().selectDevice(cmdEnvironment.getDeviceHandle());
			else if(e.getActionCommand().equals("ParamSweeper"))
				PopupParamSweeper.getPopup();
			else if(e.getActionCommand().equals("GridPanel"))
				PopupGridPanel.getPopup();
			else if(e.getActionCommand().equals("AutoHold"))
				PopupAutoHold.getPopup();
			else if(e.getActionCommand().equals("TimerCounter"))
				PopupTimerCounter.getPopup();
			else if(e.getActionCommand().equals("TimerCounter"))
				PopupTimerCounter.getPopup();
			else if(e.getActionCommand().equals("Alarm"))
				showAlarmPopup();
			else if(e.getActionCommand().equals("LogTrigger"))
				showLogTriggerPopup();
			else if(e.getActionCommand().equals("LogEvent"))
				showLogEvent();
			else if(e.getActionCommand().equals("image")) {
				PopupImage pi=PopupImage.getPopup();
				pi.showDefault(true);
			}
			else if(e.getActionCommand().equals("FFTView"))
				PopupFFTView.getPopup();
			else if(e.getActionCommand().equals("MPPT"))
				PopupMPPT.getPopup(-1);
			else if(e.getActionCommand().equals("Camera"))
				PopupCameraInput.getPopup();
			else if(e.getActionCommand().equals("AutoAdjust"))
				PopupAutoAdjust.getPopup();
			 
		}
	};

	/**
	 * Each show method opens its popup at a fixed offset up and to the left of the Popups button
	 * and returns it, so callers can configure it further. Readout, alarm and log trigger always
	 * create a new window, while log event reuses the one from getPopup.
	 */
	public PopupReadout showReadoutPopup() {
		Point p = popupsButton.getLocationOnScreen();
		p.translate(-200, -100);
		PopupReadout pr = new PopupReadout();
		pr.setLocation(p);
		pr.setVisible(true);
		return pr;
	}
	
	public PopupAlarm showAlarmPopup() {
		Point p = popupsButton.getLocationOnScreen();
		p.translate(-750, -450);
		PopupAlarm pa = new PopupAlarm();
		pa.setLocation(p);
		pa.setVisible(true);
		return pa;
	}

	public PopupLogEvent showLogEvent() {
		Point p = popupsButton.getLocationOnScreen();
		p.translate(-150, -150);
		PopupLogEvent ple = PopupLogEvent.getPopup();
		ple.setLocation(p);
		ple.setVisible(true);
		return ple;
	}
	
	public PopupLogTrigger showLogTriggerPopup() {
		Point p = popupsButton.getLocationOnScreen();
		p.translate(-200, -100);
		PopupLogTrigger plt = new PopupLogTrigger();
		plt.setLocation(p);
		plt.setVisible(true);
		return plt;
	}
	
	/**
	 * Arranges a two-column grid: the log area with the top buttons, the command row with the
	 * Popups button, and the help area with the bottom buttons. The log area takes all extra space
	 * (weight 1) and the help area half. Hot keys are assigned only after every component exists.
	 * The colour scheme's text background is taken from the command field's default, so
	 * processCommand can reset the field after an error.
	 */
	@Override
	public JPanel getPanel() {
		GridBagLayout layout = new GridBagLayout();
		JPanel mainPanel = new JPanel(layout);
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=0;
		c.fill=GridBagConstraints.BOTH;
		c.insets=new Insets(5,5,5,5);
		c.weightx=1.0;
		c.weighty=1.0;
		c.anchor=GridBagConstraints.PAGE_START;
		mainPanel.add(makeListPanel(),c);
		
		c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=0;
		c.insets=new Insets(5,5,5,5);
		c.anchor=GridBagConstraints.PAGE_START;
		mainPanel.add(makeTopButtonPanel(),c);
		
		c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=1;
		c.gridwidth=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(5,5,5,5);
		c.anchor=GridBagConstraints.WEST;
		mainPanel.add(makeCommandPanel(),c);
		
		
		c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=1;
		c.insets=new Insets(5,5,5,5);
		mainPanel.add(makeAllButton(),c);
		
		
		c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=2;
		c.insets=new Insets(5,5,5,5);
		c.weightx=0.5;
		c.weighty=0.5;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.NORTH;
		mainPanel.add(makeBottomPanel(),c);
		
		c=new GridBagConstraints();
		c.gridx=1;
		c.gridy=2;
		c.insets=new Insets(5,5,5,5);
		c.anchor=GridBagConstraints.NORTH;
		mainPanel.add(makeBottomButtonPanel(),c);
		
		hotKeyLoader.assign();
		colorScheme.setTextBackground(commandTextField.getBackground());
		
		return mainPanel;
		
	}

	/**
	 * mode and setup choose which kinds of popup open for every loaded device; both kinds are
	 * anchored at the Mode button.
	 */
	private void showAllPopups(boolean mode, boolean setup) {
		for(DeviceThread dt : getDevices()) {
			if(mode) dt.getDeviceInterface().showModesPopup(modeButton);
			if(setup) dt.getDeviceInterface().showSetupPopup(modeButton);
		}
	}
	
	
	/**
	 * Builds the completion menu. In calculator mode, meaning the line starts with = or calc mode
	 * is on, it lists channels. Otherwise it offers the first word of each help line that isn't
	 * indented. With no candidates nothing is shown, and a single candidate is typed directly
	 * without a menu.
	 */
	private void showPopupMenu() {
		if(devicePopupMenu.isVisible()) devicePopupMenu.setVisible(false);
		commandPopupMenu.removeAll();
		
		int n=0;
		JMenuItem mi=null;
		String s = commandTextField.getText();
		if((s.length()>=1 && s.charAt(0)=='=') || cmdEnvironment.commandLineCalcMode) {
			for(String ss : listChannels(true)) {
				mi=new FontMenuItem(ss);
				mi.addActionListener(menuActionListener);
				n++;
				commandPopupMenu.add(mi);
			}
		} else 
			for(String item : currentHelpList) {
				if(item.length()>0 && !Character.isWhitespace(item.charAt(0)) ) {
					int i = item.indexOf(' ');
					if(i>0) item=item.substring(0,i);
					mi=new FontMenuItem(item);
					mi.addActionListener(menuActionListener);
					n++;
					commandPopupMenu.add(mi);
				}
			}
		if(n==0) return; 
		if(n==1) menuActionListener.typeCommand(mi.getText());
		else 
			commandPopupMenu.show(commandTextField, 0, 0);
	}
	
	/**
	 * Inserts a chosen completion into the command field and keeps the text after the caret.
	 */
	class MenuActionListener implements ActionListener {
		
		/**
		 * True when c occurs anywhere in cmd, ignoring case. This is a loose test of whether a
		 * character belongs to the word being replaced, not a prefix match.
		 */
		private boolean isPart(String cmd, char c) {
			cmd=cmd.toUpperCase();
			for(int i=0;i<cmd.length();i++)
				if(cmd.charAt(i)==Character.toUpperCase(c)) return true;
			return false;
		}
		
		/**
		 * Outside calc mode, this scans left from the caret while each character occurs in cmd,
		 * then replaces that run. Example: text "x me", caret 4, cmd "MEAS?": e and m occur in cmd
		 * but the space does not, so the result is "x MEAS?".
		 */
		public void typeCommand(String cmd) {
			int i = commandTextField.getCaretPosition();
			String cmdLine=commandTextField.getText();
			boolean calc = (cmdLine.length()>=1 && cmdLine.charAt(0)=='=') || cmdEnvironment.commandLineCalcMode;
			int j=i-1;
			// Replace the partially typed command before the caret, calc mode inserts at the caret
			if(!calc)
				for(;j>=0 && isPart(cmd,cmdLine.charAt(j));j-- );
			cmdLine=cmdLine.substring(0,j+1)+cmd+cmdLine.substring(i);
			commandTextField.setText(cmdLine);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			typeCommand(((FontMenuItem)e.getSource()).getText());
		}
	}
	/**
	 * Shared with the help area's double-click handler, which types a picked word the same way.
	 */
	MenuActionListener menuActionListener = new MenuActionListener();
	
	
	
	/**
	 * Rebuilds the help list for the current command line, returning early when the text equals
	 * the last one handled. The filter is the line up to and including its first space; for
	 * example, "#log 10" filters by "#log ". Lines starting with # or = get system commands. Other
	 * lines get device handles and, when a device applies, that device's supported commands.
	 */
	private void processHelp() {
		String cmdLine = commandTextField.getText();
		if(cmdLine.equals(lastCommandLine))
			return;
		lastCommandLine=cmdLine;
		String helpFilter = cmdLine;
		int i= helpFilter.indexOf(' ');
		if(i>0) helpFilter=helpFilter.substring(0,i+1);
		
		if(cmdLine.startsWith("#") || cmdLine.startsWith("=")) {
			currentHelpList=HelpLoader.filterList(systemCommands, helpFilter);
			helpTextArea.setText(StringUtil.listToString(currentHelpList, "\r\n"));
			helpTextArea.setCaretPosition(0);
			
		} else {
		
			// With no current device and no "handle:" prefix, only device handles can be offered;
			// an empty line also lists "#..." and "=" as starting points.
			if(cmdEnvironment.getDeviceHandle().length()==0 && (cmdLine.indexOf(':')<0) ) {
				List<String> list = listDevices();
				list=HelpLoader.filterList(list,helpFilter);
				currentHelpList=list;
				if(cmdLine.length()==0) { currentHelpList.add("#..."); currentHelpList.add("="); }
				helpTextArea.setText(StringUtil.listToString(currentHelpList, "\r\n"));
			} else {

				if (cmdLine.indexOf(':')<0) {
					List <String>list= listDevices();
					list=HelpLoader.filterList(list,helpFilter);
					currentHelpList=list;
				} else
					currentHelpList = new ArrayList<String>();
				
				
				// The device is the text before the first colon when that colon is past index 0;
				// otherwise it is the current handle. Example: "dmm:meas? 1" selects dmm and
				// filters its commands by "meas? ". Without a colon, indexOf gives -1, so the
				// whole line is the filter source.
				String cd = cmdEnvironment.getDeviceHandle();
				i = cmdLine.indexOf(':');
				if(i>0) cd=cmdLine.substring(0,i).trim();
				DeviceThread dt = deviceMap.get(cd.toUpperCase().trim());
				if(dt!=null) {
					String line = cmdLine.substring(i+1);
					i = line.indexOf(' ');
					if(i>0) line=line.substring(0,i+1);
					
					List<String> list = dt.supportedCommands();
					list=HelpLoader.filterList(list,line);
					currentHelpList.addAll(list);
					if(cmdLine.length()==0) { currentHelpList.add("#..."); currentHelpList.add("="); }

				}
				else {
					helpTextArea.setText("Unknown command");
				}
				if(dt!=null || currentHelpList.size()>0)
					helpTextArea.setText(StringUtil.listToString(currentHelpList, "\r\n"));
				helpTextArea.setCaretPosition(0);
			}
		}
	}

	/**
	 * Runs the line through CommandProcessor. On success it refreshes the device label, since a
	 * command may switch device, stores non-blank lines in the history capped at 100, and clears
	 * the field. On a false result the text stays. An exception also leaves the text and turns the
	 * field to the error colour until a later call that doesn't throw.
	 */
	private void processCommand(String cmds) {
		try {
			if(CommandProcessor.processCommands(cmdEnvironment, cmds)) {
				deviceLabel.setText(cmdEnvironment.getDeviceHandleLabel());
				if(cmds.trim().length()>0) {
					lastCommands.add(0,cmds);
					while(lastCommands.size()>100) 
						lastCommands.remove(100);
				}
				commandTextField.setText("");
			}
			commandTextField.setBackground(colorScheme.textBackground);
		} catch (Exception e) {
			if(InterfaceThreads.debugAll)
				e.printStackTrace(System.out);
			commandTextField.setBackground(colorScheme.errorBackground );
		}
	}
	
	/**
	 * Blank lines are dropped, and every other line is appended with a CRLF ending.
	 */
	private void logDirect(String line) {
		if( (line==null) || (line.trim().length()==0) ) return;
		listTextArea.append(line+"\r\n");
	}
	
	/**
	 * Removes lines beginning with ";;", the prefix given to device input and messages. It walks
	 * backward so that removals don't shift indices not yet visited.
	 */
	void removeDoubleComments(List<String> list) {
		for(int i=list.size()-1;i>=0;i--)
			if(list.get(i).startsWith(";;"))
				list.remove(i);
	}

	/**
	 * Strips ";;" lines from the log window and drops any pending restore.
	 */
	void buttonClean() {
		clearRestore();
		savedProgram=null;
		List<String> list = getLogText();
		removeDoubleComments(list);
		listTextArea.setText(StringUtil.listToString(list,"\r\n"));
	}

	
	/**
	 * Does nothing while a background script runs. With force, pgm runs in the background as
	 * given, and the log window and savedProgram are left untouched. Otherwise the Run label
	 * decides. Run saves the log text to savedProgram, clears the window and starts pgm (or the
	 * log text when pgm is null) with the second argument true, the only call in this pane that
	 * passes true. Restore puts savedProgram back.
	 */
	void buttonRun(String pgm, boolean force) {
		if(CommandProcessor.isBackground()) return;
	
		if(force) {
			clearRestore();
			List<String> list=StringUtil.stringToList(pgm, "\n");
			removeDoubleComments(list);
			Support.addUsedFunction("scriptMenu");
			CommandProcessor.runBackground(list, false);
		} else {
       		if(runButton.getText().equalsIgnoreCase("Run")) {
       			savedProgram=listTextArea.getText();
       			clearRestore();
       			List<String> list=StringUtil.stringToList(pgm==null ? listTextArea.getText() : pgm, "\n");
       			removeDoubleComments(list);
       			listTextArea.setText("");
       			Support.addUsedFunction("script");
       			CommandProcessor.runBackground(list, true);
       		}
       		else {
       			listTextArea.setText(savedProgram);
    			savedProgram=null;
    			clearRestore();
       		}
		}
	}
	
	/**
	 * Reads a chosen text file. If any of its first 10 lines starts with #autorun, in any case,
	 * the file runs at once; otherwise it only replaces the log window text. The log text is
	 * copied to savedProgram before the dialog, even if the user then cancels. The chosen
	 * directory becomes the data path, and read errors are ignored.
	 */
	void buttonLoadAndRun() {
		savedProgram=listTextArea.getText();
		List<String> list = null;
        JFileChooser fileChooser= new FontAdjust.FontFileChooser();
        fileChooser.setFileFilter(new FileNameExtensionFilter("TXT", "txt"));
        fileChooser.setAcceptAllFileFilterUsed(true);
        try {
			fileChooser.setCurrentDirectory(new File(getDataPath()));
        } catch (Exception e) {
    		System.out.println("Failed to set director: "+getDataPath());
        }
        
        if (fileChooser.showOpenDialog(listTextArea) == JFileChooser.APPROVE_OPTION) {
        	try {
        		File file = fileChooser.getSelectedFile();
        		setDataPath(fileChooser.getCurrentDirectory().getPath());
        		list = FileUtil.readFileAsList(file);
        		ScriptMenu.showImage(list);
        		for (int i = 0; i < Math.min(10,list.size()); i++)
        			if (list.get(i).toLowerCase().startsWith("#autorun")) {
        				CommandProcessor.runBackground(list, false);
        				return;
        			}
    			listTextArea.setText(StringUtil.listToString(list, "\n"));
    		} catch (IOException e) {}
        } else {
    		return; /* User cancelled */
        }
	}

	/**
	 * Log saves keep every line, while script and menu saves strip ";;" lines first. Menu saves go
	 * through saveScript without autorun or the setup prefix.
	 */
	private ActionListener savePopupActionListener= new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equals("SaveLog")) buttonSave(true);
			else if(e.getActionCommand().equals("SaveScript")) buttonSave(false); 
			else if(e.getActionCommand().equals("SaveMenu")) {
				List<String> list = StringUtil.stringToList(listTextArea.getText(), "\n");
				removeDoubleComments(list);
				saveScript(list, false, false, false);
			}
			else if(e.getActionCommand().equals("SaveMenuEdit")) {
				List<String> list = StringUtil.stringToList(listTextArea.getText(), "\n");
				removeDoubleComments(list);
				saveScript(list, false, false, true);
			}
		}
	};
	
	/**
	 * Shows the save dialog again and again until a file is written or the user cancels. The
	 * default extension .log or .txt is passed to Support.fileWithOptinalDefaults along with the
	 * chosen path. A new file leaves option at 0, which equals YES_OPTION, so it is written at
	 * once. A No answer or a write error shows the dialog again. The data path is updated only
	 * after a successful write.
	 */
	void buttonSave(boolean log) {
        JFileChooser fileChooser= new FontAdjust.FontFileChooser();
        try {
			fileChooser.setCurrentDirectory(new File(getDataPath()));
        } catch (Exception e) {
    		System.out.println("Failed to set director: "+getDataPath());
        }
        fileChooser.setFileFilter(log ? new FileNameExtensionFilter("LOG", "log") : new FileNameExtensionFilter("TXT", "txt"));
        fileChooser.setAcceptAllFileFilterUsed(true);
        do {
        	if(fileChooser.showSaveDialog(listTextArea) != JFileChooser.APPROVE_OPTION ) return; // Cancel
	        File file = fileChooser.getSelectedFile();
			File fullFile = Support.fileWithOptinalDefaults(file.getAbsolutePath(),null,log ? ".log" : ".txt");
    		int option =0;
    		if(fullFile.exists())
    			option=JOptionPane.showConfirmDialog( null, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION);
    		if(option==JOptionPane.CANCEL_OPTION) return;
    		if(option==JOptionPane.YES_OPTION) {
	        	List<String> list = StringUtil.stringToList(listTextArea.getText(), "\n");
	        	if(!log) removeDoubleComments(list);
				try {
					FileUtil.writeFile(fullFile, list);
					setDataPath(fileChooser.getCurrentDirectory().getPath());
					return;
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
    		}
        } while(true);
	}

    /**
     * Starts logging straight to a CSV file chosen in a save dialog, whose side panel holds the
     * interval, advanced options and number format. The format buttons start at the database's
     * current format, and the chosen format is written back before logging starts.
     */
    private void LogToDisk() {
        JFileChooser fileChooser= new FontAdjust.FontFileChooser();
        try {
			fileChooser.setCurrentDirectory(new File(getDataPath()));
        } catch (Exception e1) {
    		System.out.println("Failed to set director: "+getDataPath());
        }
        DataBase.FileFormat ff = dataBase.getFileFormat();

        fileChooser.setDialogTitle("Log directly to disk");
        
        // Accessory panel with interval time
        JPanel savePanel=new JPanel();
        BoxLayout bl = new BoxLayout(savePanel,BoxLayout.PAGE_AXIS);
        savePanel.setLayout(bl);
        JPanel textPanel=new JPanel();
        savePanel.add(textPanel);
        textPanel.add(new JLabel("Interval: "));
        final JTextField intervalText = new FontTextField(6);
        intervalText.setText("1.0");
        intervalText.setToolTipText("Logging interval in seconds, range is 0.01 to 3600");
        intervalText.selectAll();
        intervalText.addFocusListener(new FocusListener() {
			@Override public void focusGained(FocusEvent event) {}
			@Override public void focusLost(FocusEvent event) {
				try {
					// Focus loss only colours the field, and a comma is accepted as the decimal
					// point; the value is checked again when the dialog is approved.
					Double t = Double.parseDouble(intervalText.getText().replace(',','.'));
					if( (t<0.01) || (t>3600) ) intervalText.setBackground(colorScheme.errorBackground);
					else intervalText.setBackground(colorScheme.textBackground);
				} catch (Exception e) {
					intervalText.setBackground(colorScheme.errorBackground);
				}
			}
		});
        intervalText.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Double t = Double.parseDouble(intervalText.getText().replace(',','.'));
					if( (t<0.01) || (t>3600) ) intervalText.setBackground(colorScheme.errorBackground);
					else intervalText.setBackground(colorScheme.textBackground);
				} catch (Exception e2) {
					intervalText.setBackground(colorScheme.errorBackground);
				}
			}
        });
        
        textPanel.add(intervalText);
        JButton advancedButton = new FontButton("Advanced");
        advancedButton.addActionListener(new ActionListener() {
        	@Override public void actionPerformed(ActionEvent e) {
        		PopupAdvancedLog al = new PopupAdvancedLog(true);
        		al.setLocation(logButton.getLocationOnScreen().x-250, logButton.getLocationOnScreen().y-100);
        		al.setVisible(true);
        	}
        });
        savePanel.add(advancedButton);
        savePanel.add(Box.createVerticalStrut(50));
        
        
        // Format selection radio buttons
        ButtonGroup bg=new ButtonGroup();
        final JRadioButton formatTabRadioButton=new FontRadioButton("TAB format");
        bg.add(formatTabRadioButton);
        savePanel.add(formatTabRadioButton);
        final JRadioButton formatCTabRadioButton=new FontRadioButton("CTAB format");
        formatCTabRadioButton.setToolTipText("Use tab delimeter with comma as decimal point");
        bg.add(formatCTabRadioButton);
        savePanel.add(formatCTabRadioButton);
        final JRadioButton formatUsRadioButton=new FontRadioButton(". , format");
        bg.add(formatUsRadioButton);
        savePanel.add(formatUsRadioButton);
        final JRadioButton formatEuRadioButton=new FontRadioButton(", ; format");
        bg.add(formatEuRadioButton);
        savePanel.add(formatEuRadioButton);
        if(ff==DataBase.FileFormat.tab) 	   formatTabRadioButton.setSelected(true);
        else if(ff==DataBase.FileFormat.ctab)  formatCTabRadioButton.setSelected(true);
        else if(ff==DataBase.FileFormat.us)     formatUsRadioButton.setSelected(true);
        else 					       formatEuRadioButton.setSelected(true);
       
        fileChooser.setAccessory(savePanel);
        fileChooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
        
        fileChooser.setAcceptAllFileFilterUsed(true);
        int option;
        File file;
        double interval;
        do {
	        option =0;
        	if(fileChooser.showSaveDialog(logButton) != JFileChooser.APPROVE_OPTION ) return; // Cancel
	        file = fileChooser.getSelectedFile();
        
	        // A name with no dot gets .csv added; a name containing a dot is kept as typed.
	        if(!file.getName().contains(".")) file=new File(file.getPath()+".csv");
	        interval=1;
	        try {
	        	interval = Double.parseDouble(intervalText.getText().replace(',','.'));
	        	// An interval outside 0.01 to 3600 seconds, or one that won't parse, sets option
	        	// to 1, which is NO_OPTION, so the loop reopens the dialog. Example: 0.005 fails
	        	// and 0.01 passes.
	        	if( (interval<0.01) || (interval>3600) ) option=1;
	        } catch(Exception e){option=1;}
	        
    		// The overwrite question is skipped for a bad interval or a new file. A new file
    		// leaves option at 0, which is YES_OPTION and ends the loop.
    		if(option==0 && file.exists()) {
    			option=JOptionPane.showConfirmDialog( null, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION);
    			if(option==JOptionPane.CANCEL_OPTION) return;
    		}
		} while(option!=JOptionPane.YES_OPTION);
		
        if(formatTabRadioButton.isSelected()) dataBase.setFileFormat(DataBase.FileFormat.tab);
        else if(formatCTabRadioButton.isSelected())  dataBase.setFileFormat(DataBase.FileFormat.ctab);
        else if(formatUsRadioButton.isSelected())     dataBase.setFileFormat(DataBase.FileFormat.us);
        else if(formatEuRadioButton.isSelected())     dataBase.setFileFormat(DataBase.FileFormat.euro);

        
        // The interval is in seconds; the data path then follows the directory of the chosen file.
        CommandProcessor.sysCmdLog(interval, file.getAbsolutePath(), false);
		setDataPath(fileChooser.getCurrentDirectory().getPath());
    }

	/**
	 * Clears the text only; unlike buttonClear, it keeps savedProgram and any restore state.
	 */
	public void clearLogWindow() {
		listTextArea.setText("");
	}

	void buttonClear() {
		clearRestore();
		savedProgram=null;
		listTextArea.setText("");
	}

	/**
	 * Stops the three activities that make timer2Update enable Abort.
	 */
	void buttonAbort() {
		CommandProcessor.stopBackground();
		AudibleAlarm.stopAllSound(); 
		PopupParamSweeper.abort();
	}
	
	/**
	 * Toggles logging: an interval of 0 with no file stops it, and otherwise logging starts at the
	 * given interval with no file path.
	 */
	void buttonLog(double interval) {
		if(isLogging()) CommandProcessor.sysCmdLog(0, null, false);
		else CommandProcessor.sysCmdLog(interval, null, false);
	}
	
	public void buttonOutputOff() {
		CommandProcessor.stopBackground();
		CommandProcessor.sysCmdOutputOff();

	}

	/**
	 * timer2 runs only while this pane is shown and devices exist. deselect stops it, so button
	 * states are refreshed again on the next select.
	 */
	@Override
	public void select() {
		if(InterfaceThreads.getDevices()!=null)
			timer2.start();
		commandTextField.requestFocusInWindow();
	}

	@Override
	public void deselect() {
		timer2.stop();
	}
	
	/**
	 * Action commands other than Save and Advanced must be numbers of seconds, because they go
	 * straight to parseDouble.
	 */
	private ActionListener logPopupActionListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			if(event.getActionCommand().equals("Save"))
				LogToDisk();
			else if(event.getActionCommand().equals("Advanced")) {
        		PopupAdvancedLog al = new PopupAdvancedLog(false);
        		al.setLocation(logButton.getLocationOnScreen().x-250, logButton.getLocationOnScreen().y-100);
        		al.setVisible(true);
        	}
			else buttonLog(Double.parseDouble(event.getActionCommand()));
		}
	};
	
	/**
	 * Forcing timer1Update refreshes the device label at once instead of waiting for log output.
	 */
	private ActionListener devicePopupActionListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent event) {
			cmdEnvironment.setDeviceHandle(event.getActionCommand());
			timer1Update(true);
		}
	};
	
	/**
	 * These three look up the current handle's device and do nothing when it isn't loaded; this
	 * menu variant serves popup-trigger clicks on Mode.
	 */
	public void showModeSelectionMenu() {
			DeviceThread dt = deviceMap.get(cmdEnvironment.getDeviceHandle().toUpperCase().trim());
			if(dt!=null) dt.getDeviceInterface().showModesMenu(modeButton);
	}
	
	public void showModeSelectionPopup() {
		DeviceThread dt = deviceMap.get(cmdEnvironment.getDeviceHandle().toUpperCase().trim());
		if(dt!=null) dt.getDeviceInterface().showModesPopup(modeButton);
	}
	
	public void showSetupSelectionPopup() {
		DeviceThread dt = deviceMap.get(cmdEnvironment.getDeviceHandle().toUpperCase().trim());
		if(dt!=null) dt.getDeviceInterface().showSetupPopup(modeButton);
	}

	
}
