/*
 * Builds and runs the main window of a measurement/logging program: a tab per pane, a half-second
 * status timer and an F1 help key that opens a browser page. `main()` parses the command-line
 * options, prepares directories and the interface threads, then creates the single `Main`
 * instance, which builds every pane and schedules the window to be built on the Swing event
 * thread. Panes are reached through `PaneInterface` and are kept in one array whose order matches
 * the tab order, so a tab index is used directly as an array index. Changes to devices or table
 * data come in through the static `changeDevicesOrTable`, are coalesced when raised off the event
 * thread, and are then passed to every pane in order.
 */
package dk.talrozo.main;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.VXI11Discovery;
import dk.talrozo.database.ScriptFunctions;
import dk.talrozo.devices.LoadDeviceConfig;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Main {

    public static final String VERSION = "2.43";
    /**
     * Saved window sizes narrower than this many pixels are ignored at startup, and the window
     * keeps its packed size, centered on screen.
     */
    public static final int ManualThresholdWidth = 900;

    /**
     * Singleton set at the end of `main()`; it stays null until startup succeeds, which
     * `changeDevicesOrTable` checks for.
     */
    public static Main main = null;
    public JFrame frame;
    private JTabbedPane tabbedPane = null;
    /**
     * Same order as the tabs, so `panes[i]` is always the pane shown in tab `i`.
     */
    private PaneInterface[] panes;
    /**
     * True while a notification has been posted to the event thread but has not yet run; later
     * non-`Devices` notifications are dropped until then.
     */
    private boolean notifyChangeInQueue = false;

    public static boolean busyReconnecting = false;
    /**
     * True from the moment a notification is accepted until every pane has handled it.
     */
    public static boolean notifyBusy = false;

    /**
     * Checked on the first timer tick, which offers the demo setup once and then clears the flag.
     */
    public boolean askDemo = true;
    private Timer timer;

    /**
     * All panes must exist before the array is filled and before `createAndShowGUI` runs, because
     * the window code reads their titles and panels.
     */
    private Main() {
        Support.paneCommand = new PaneCommand();
        Support.paneCurrentValues = new PaneCurrentValues();
        Support.paneTable = new PaneTable();
        Support.paneChart = new PaneChart();
        Support.paneHistogram = new PaneHistogram();
        Support.paneRange = new PaneRange();
        Support.paneScales = new PaneScales();
        Support.paneMath = new PaneMath();
        Support.paneRemap = new PaneRemap();
        Support.paneLoadDevices = new PaneLoadDevices();
        Support.paneConfig = new PaneConfig();
        Script.setLocalSyntax(false);

        // This order sets the tab order, and the closing handler, the tab listener and `updateUI`
        // all rely on it through shared indices.
        panes = new PaneInterface[]{
            Support.paneCommand, Support.paneCurrentValues, Support.paneTable, Support.paneChart, Support.paneHistogram, Support.paneScales, Support.paneRange, Support.paneMath, Support.paneRemap, Support.paneLoadDevices, Support.paneConfig
        };

        // The window is built later on the event thread, so the constructor returns before `frame`
        // and `tabbedPane` exist.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    /**
     * Contract for a tab. `select` and `deselect` are called as the user switches tabs.
     * `changeDevicesOrTable` receives every data or device notification. `getHotKey` supplies the
     * key for the tab mnemonic.
     */
    interface PaneInterface {

        String getTitle();

        JPanel getPanel();

        int getHotKey();

        void changeDevicesOrTable(Support.UpdateType type);

        void select();

        void deselect();
    }

    /**
     * Off the event thread, the first call posts one run and later calls are dropped until it
     * executes, unless their type is `Devices`. For example, three `ColumnsTable` calls in a row
     * give one pane update, while a `Devices` call still posts its own run. On the event thread,
     * the update runs at once.
     */
    public void notifyChangeDevicesOrTable(final Support.UpdateType type) {
        if (notifyChangeInQueue && type != Support.UpdateType.Devices) {
            return;
        }
        notifyBusy = true;
        if (SwingUtilities.isEventDispatchThread()) {
            notifyChangeDevicesOrTableSync(type);
        } else {
            // Set before posting so that any call arriving before the posted run executes sees it.
            notifyChangeInQueue = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    notifyChangeDevicesOrTableSync(type);
                }
            });
        }
    }

    /**
     * Clearing the flag first lets a notification raised while the panes update be queued again
     * rather than lost.
     */
    private void notifyChangeDevicesOrTableSync(Support.UpdateType type) {
        notifyChangeInQueue = false;
        // One pane throwing stops the loop for the panes after it, but the exception is only
        // printed. The script table notice and the `notifyBusy` reset still happen.
        try {
            for (PaneInterface p : panes) {
                p.changeDevicesOrTable(type);
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        // Only column or table changes are also passed on to the script functions.
        if (type == Support.UpdateType.ColumnsTable) {
            ScriptFunctions.get().tableChanged();
        }
        notifyBusy = false;
    }

    /**
     * Runs once on the event thread. It builds the frame, starts the status timer, adds the tabs,
     * applies the saved size, loads the help text and settings, and installs the global F1
     * handler.
     */
    private void createAndShowGUI() {
        frame = new JFrame("Test Controller");
        frame.setIconImage(IconGenerator.makeImage(IconGenerator.IconType.ProgramIcon));
        // With `EXIT_ON_CLOSE`, the JVM exits after the closing listener below returns, so all
        // shutdown work must be done inside it.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent event) {
            }

            public void windowClosing(WindowEvent event) {
                try {
                    // Every pane is deselected so each can release what it holds before the
                    // settings are saved and the devices closed.
                    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                        panes[i].deselect();
                    }
                    Support.systemSettings.saveDefault();
                    // Lets the direct-to-disk writer write out and close its file before exit
                    InterfaceThreads.startSavingThread(null);

                    InterfaceThreads.closeAllDevices();
                    InterfaceThreads.closeAll(true);

                    // Waits 300 ms after closing devices and interfaces before the close proceeds
                    // to exit. An interrupt only shortens this wait.
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                }
            }
        });

        // A Swing timer fires on the event thread, so `update()` can touch the tabs and title
        // directly every 500 ms.
        timer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        timer.setRepeats(true);
        timer.start();

        Dimension d = new Dimension(1000, 530);
        frame.setMinimumSize(d);
        frame.setPreferredSize(d);

        // Each tab's mnemonic is looked up by title, so two panes with the same title would share
        // one index.
        tabbedPane = new FontAdjust.FontTabbedPane();
        for (PaneInterface pi : panes) {
            tabbedPane.addTab(pi.getTitle(), pi.getPanel());
            tabbedPane.setMnemonicAt(tabbedPane.indexOfTab(pi.getTitle()), pi.getHotKey());
        }

        // Deselects every other pane before selecting the new one, so the old pane always gets
        // `deselect` before the new pane gets `select`.
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                int pi = tabbedPane.getSelectedIndex();
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    if (i != pi) {
                        panes[i].deselect();
                    }
                }

                panes[pi].select();
            }
        });

        // The chart, histogram and range tabs get no tooltip here because `update()` sets theirs
        // according to whether the table has rows.
        tabbedPane.setToolTipTextAt(tabbedPane.indexOfTab(Support.paneCommand.getTitle()), "Control of loaded devices, start/top of logging and script control");
        tabbedPane.setToolTipTextAt(tabbedPane.indexOfTab(Support.paneCurrentValues.getTitle()), "Up to date measurements from all connected devices");
        tabbedPane.setToolTipTextAt(tabbedPane.indexOfTab(Support.paneTable.getTitle()), "Load data or show logged data in tabular format");
        tabbedPane.setToolTipTextAt(tabbedPane.indexOfTab(Support.paneScales.getTitle()), "Adjust range, decimals, etc. for scales on chart and histogram pages");
        tabbedPane.setToolTipTextAt(tabbedPane.indexOfTab(Support.paneMath.getTitle()), "Add calculated data columns/curves");
        tabbedPane.setToolTipTextAt(tabbedPane.indexOfTab(Support.paneRemap.getTitle()), "Change handle name for devices, can be useful with many of the same device connected");
        tabbedPane.setToolTipTextAt(tabbedPane.indexOfTab(Support.paneLoadDevices.getTitle()), "Select devices that is active/connected in TestController");
        tabbedPane.setToolTipTextAt(tabbedPane.indexOfTab(Support.paneConfig.getTitle()), "Adjust handling of invalid values, font size and fixed window positions on the screen");

        frame.add(tabbedPane);
        frame.pack();
        frame.setLocationRelativeTo(null);
        // A saved width of at least 900, for example 1280, replaces both the packed size and the
        // centered position. A smaller width keeps the 1000×530 packed size centered.
        if (Support.systemSettings.screenSize.width >= ManualThresholdWidth) {
            frame.setSize(Support.systemSettings.screenSize);
            frame.setLocation(Support.systemSettings.screenUpperLeft);
        }
        frame.setVisible(true);

        ToolTipManager.sharedInstance().setDismissDelay(30000);
        // Kept in `Support` for use outside this class.
        Support.systemCommands = HelpLoader.getHelpFile("SystemCommands");

        // Loads the saved settings, then applies the font scale from them. For example, a
        // `fontSize` of 125 gives a scale of 1.25.
        Support.systemSettings.loadDefault();
        FontAdjust.setFontScale(Support.systemSettings.fontSize / 100.0);

        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // A global dispatcher that sees key events before any component, so F1 works in every
        // window of the program.
        manager.addKeyEventDispatcher(new KeyEventDispatcher() {
          @Override
          public boolean dispatchKeyEvent(KeyEvent e) {
            // Only key-pressed events are handled, so an F1 release or typed event still falls
            // through to `return false`.
            if ( e.getID() == KeyEvent.KEY_PRESSED ) { 
                if ( e.getKeyCode() == KeyEvent.VK_F1) {            
                    Desktop dt = Desktop.getDesktop();
                    if ( dt != null) {
                        try { 
                            // The active window chooses the help page: each known popup type maps
                            // to its own page, and the main frame maps to a page for the selected
                            // tab.
                            Window active = manager.getActiveWindow();
                            String url = "https://docs.example/project/TestControllerIntro%20UK.html"; // default
                            if ( active instanceof PopupNewDevice )
                                url = "https://docs.example/project/TestControllerConfigDevice%20UK.html";
                            else if ( active instanceof PopupNotes )
                                url = "https://docs.example/project/TestControllerIntro%20UK.html";
                            else if ( active instanceof PopupCalculator )
                                url = "https://docs.example/project/TestControllerPopupCalculator%20UK.html";
                            else if ( active instanceof PopupSetupSelection )
                                url = ((PopupSetupSelection) active).getHelpURL();
                            else if ( active instanceof PopupModeSelection )
                                url = ((PopupModeSelection) active).getHelpURL();
                            else if ( active instanceof PopupTimer )
                                url = "https://docs.example/project/TestControllerPopupTimer%20UK.html";
                            else if ( active instanceof PopupTestInterface )
                                url = "https://docs.example/project/TestControllerPopupTestInterface%20UK.html";
                            else if ( active instanceof PopupReadout )
                                url = "https://docs.example/project/TestControllerPopupReadout%20UK.html";
                            else if ( active instanceof PopupAdvancedLog )
                                url = "https://docs.example/project/TestControllerPopupLog%20UK.html";
                            else if ( active instanceof PopupLogTrigger )
                                url = "https://docs.example/project/TestControllerPopupLog%20UK.html#Log_trigger_popup";
                            else if ( active instanceof PopupExport )
                                url = "https://docs.example/project/TestControllerPopupExport%20UK.html";
                            else if ( active instanceof PopupShowDevices )
                                url = "https://docs.example/project/TestControllerPopupConnectedDevices%20UK.html";
                            else if ( active instanceof PopupAlarm )
                                url = "https://docs.example/project/TestControllerPopupAlarm%20UK.html";
                            else if ( active instanceof PopupLogEvent || active instanceof PopupLogEventCapture)
                                url = "https://docs.example/project/TestControllerPopupLogEvent%20UK.html";
                            else if ( active instanceof PopupAdjustScale)
                                url = "https://docs.example/project/TestControllerPopupAdjustScale%20UK.html";
                            else if ( active instanceof PopupParamAdjuster )
                                url = "https://docs.example/project/TestControllerPopupParamAdjuster%20UK.html";
                            else if ( active instanceof PopupParamSweeper )
                                url = "http://docs.example/project/TestControllerPopupParamSweeper%20UK.html";
                            else if ( active instanceof PopupImage )
                                url = "https://docs.example/project/TestControllerPopupImage%20UK.html";
                            else if ( active instanceof PopupImport )
                                url = "https://docs.example/project/TestControllerPopupImport%20UK.html";
                            else if ( active instanceof PopupValuesHistogram )
                                url = "https://docs.example/project/TestControllerHistogram%20UK.html#Cursor_and_value_popup";
                            else if ( active instanceof PopupAutoHold )
                                url = "https://docs.example/project/TestControllerPopupAutoHold%20UK.html";
                            else if ( active instanceof PopupTimerCounter )
                                url = "https://docs.example/project/TestControllerPopupTimerCounter%20UK.html";
                            else if ( active instanceof PopupScriptList )
                                url = "https://docs.example/project/TestControllerPopupScriptList%20UK.html";
                            else if ( active instanceof PopupGridPanel )
                                url = "http://docs.example/project/TestControllerPopupGridPanel%20UK.html";
                            else if ( active instanceof PopupFFTView )
                                url = "http://docs.example/project/TestControllerPopupFFTView%20UK.html";
                            else if ( active instanceof PopupChartLayout )
                                url = "http://docs.example/project/TestControllerPopupChartLayoutUK.html";
                            else if ( active instanceof PopupMPPT )
                                url = "http://docs.example/project/TestControllerPopupMPPT%20UK.html";
                            else if ( active instanceof PopupAutoAdjust )
                                url = "http://docs.example/project/TestControllerPopupAutoAdjust%20UK.html";                            
                            else if ( active == main.frame ) {
                                // The selected tab is matched by title against each pane. A title
                                // with no match keeps the default page.
                                String p = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
                                     if ( p.equals(Support.paneCommand.getTitle()) )
                                    url = "https://docs.example/project/TestControllerCommands%20UK.html";
                                else if ( p.equals(Support.paneCurrentValues.getTitle()) )
                                    url = "https://docs.example/project/TestControllerCurrentValues%20UK.html";
                                else if ( p.equals(Support.paneTable.getTitle()) )
                                    url = "https://docs.example/project/TestControllerTable%20UK.html";
                                else if ( p.equals(Support.paneChart.getTitle()) )
                                    url = "https://docs.example/project/TestControllerChart%20UK.html";
                                else if ( p.equals(Support.paneHistogram.getTitle()) )
                                    url = "https://docs.example/project/TestControllerHistogram%20UK.html";
                                else if ( p.equals(Support.paneScales.getTitle()) )
                                    url = "https://docs.example/project/TestControllerScales%20UK.html";
                                else if ( p.equals(Support.paneRange.getTitle()) )
                                    url = "https://docs.example/project/TestControllerRange%20UK.html";
                                else if ( p.equals(Support.paneMath.getTitle()) )
                                    url = "https://docs.example/project/TestControllerMath%20UK.html";
                                else if ( p.equals(Support.paneRemap.getTitle()) )
                                    url = "https://docs.example/project/TestControllerRemap%20UK.html";
                                else if ( p.equals(Support.paneLoadDevices.getTitle()) )
                                    url = "https://docs.example/project/TestControllerLoad%20UK.html";
                                else if ( p.equals(Support.paneConfig.getTitle()) )
                                    url = "https://docs.example/project/TestControllerConfig%20UK.html";                                                                                                                                                                    
                            }
                            // Any failure to open the browser is ignored silently.
                            if ( url != null)
                                dt.browse(new URI(url));
                        } catch (Exception e1) { } // ignore errors
                    }
                    // Returning true consumes F1 whether or not a page opened, so no component
                    // receives it.
                    return true; // Stop F1 key
                }  
            }
            // Every other key goes on to normal Swing dispatching.
            return false;       // let swing use WM provided key dispatcher
          }
        });
    }

    /**
     * Cycles `select` and `deselect` through every pane, then reselects the current tab. This
     * makes each pane run its select path once, for example after a UI-wide change.
     */
    public void updateUI() {
        int selected = tabbedPane.getSelectedIndex();
        panes[selected].deselect();
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            panes[i].select();
            panes[i].deselect();
        }
        panes[selected].select();
    }

    /**
     * Called every 500 ms by the timer. The first call may offer the demo, then each call enables
     * or disables the data-dependent tabs and rebuilds the window title.
     */
    private void update() {
        if (askDemo) {
            askDemo = false;
            setupDemo();
        }

        // The chart, histogram and range tabs can be used only when the table holds at least one
        // row. Otherwise they are disabled and their tooltip explains how to get data.
        if (Support.dataBase.rows() > 0) {
            int chartIndex = tabbedPane.indexOfTab(Support.paneChart.getTitle());
            int histogramIndex = tabbedPane.indexOfTab(Support.paneHistogram.getTitle());
            int rangeIndex = tabbedPane.indexOfTab(Support.paneRange.getTitle());
            tabbedPane.setEnabledAt(chartIndex, true);
            tabbedPane.setEnabledAt(histogramIndex, true);
            tabbedPane.setEnabledAt(rangeIndex, true);
            tabbedPane.setToolTipTextAt(chartIndex, "Show a chart for logged data");
            tabbedPane.setToolTipTextAt(histogramIndex, "Show a histogram with distribution of values for logged data");
            tabbedPane.setToolTipTextAt(rangeIndex, "Show calculated values for logged data");
        } else {
            int chartIndex = tabbedPane.indexOfTab(Support.paneChart.getTitle());
            int histogramIndex = tabbedPane.indexOfTab(Support.paneHistogram.getTitle());
            int rangeIndex = tabbedPane.indexOfTab(Support.paneRange.getTitle());
            String hint = "Table must contain data to enable this tab. Start logging or load a csv file.";
            tabbedPane.setEnabledAt(chartIndex, false);
            tabbedPane.setEnabledAt(histogramIndex, false);
            tabbedPane.setEnabledAt(rangeIndex, false);
            tabbedPane.setToolTipTextAt(chartIndex, hint);
            tabbedPane.setToolTipTextAt(histogramIndex, hint);
            tabbedPane.setToolTipTextAt(rangeIndex, hint);
        }

        // For example, when logging to disk in mode `NOnTrig` with a count of 5, the title reads
        // "Test Controller    Logging to disk     Trig: NOnTrig (5)". In `Normal` mode, only the
        // disk part can appear.
        String title = "Test Controller"
                + (InterfaceThreads.isLoggingToDisk() ? "    Logging to disk" : "")
                + (InterfaceThreads.loggingMode != InterfaceThreads.LoggingMode.Normal ? "     Trig: " + InterfaceThreads.loggingMode.name() : "");

        // Only these three modes show the trigger log count in brackets.
        if (InterfaceThreads.loggingMode == InterfaceThreads.LoggingMode.NOnCommand || InterfaceThreads.loggingMode == InterfaceThreads.LoggingMode.NOnTrig || InterfaceThreads.loggingMode == InterfaceThreads.LoggingMode.WhileTrigOrN) {
            title += " (" + InterfaceThreads.trigLogCount + ")";
        }
        frame.setTitle(title);
    }

    /**
     * Entry point for other classes. Calls made before `main` is set, during startup, are dropped
     * without effect.
     */
    public static void changeDevicesOrTable(Support.UpdateType type) {
        if (main == null) {
            return;
        }
        main.notifyChangeDevicesOrTable(type);
    }

    /**
     * The name must be a tab title and `main` must already be set. A disabled tab, such as the
     * chart with an empty table, is not selected.
     */
    public static void selectPane(String name) {
        int index = main.tabbedPane.indexOfTab(name);
        if (main.tabbedPane.isEnabledAt(index)) {
            main.tabbedPane.setSelectedIndex(index);
        }
    }

    /**
     * Ensure that something is shown at first startup
     *
     */
    private void setupDemo() {
        // Runs on the event thread. It waits for interface setup, disables every configured
        // device, and adds and enables three virtual generators. It then restarts the interface
        // and runs a short command list in the background; that list is split on newlines into
        // single command lines.
        class LoadAllDevices implements Runnable {

            @Override
            public void run() {
                // Polls every 10 ms until initialization ends, and the device list is changed only
                // after that.
                while (InterfaceThreads.inInitialization()) {
                    CommInterface.sleep(10);
                }
                for ( int i=0;i<InterfaceThreads.loadDeviceConfig.getRowCount(); i++)
                    InterfaceThreads.loadDeviceConfig.getIndex(i).setEnabled(false);
                LoadDeviceConfig.LoadDevice ld = InterfaceThreads.loadDeviceConfig.addDeviceSecure("VirtualRampGenerator");
                ld.setEnabled(true);
                ld = InterfaceThreads.loadDeviceConfig.addDeviceSecure("VirtualSinusGenerator");
                ld.setEnabled(true);
                ld = InterfaceThreads.loadDeviceConfig.addDeviceSecure("VirtualSquareGenerator");
                ld.setEnabled(true);
                InterfaceThreads.startInterface();
                CommandProcessor.runBackground(
                        StringUtil.stringToList(""
                                + "#logcmds 0\n"
                                + "#waitReady\n"
                                + "#log 0.1\n"
                                + "#clear\n"
                                + "#delay 0.1\n"
                                + ";;\n"
                                + ";; Test devices loaded and logging\n"
                                + ";;\n"
                                + ";; Press F1 for help\n"
                                + "", "\n"), false);
            }
        }

        // The demo applies only when no device rows are configured, so an existing setup is never
        // changed.
        if (InterfaceThreads.loadDeviceConfig.getRowCount() > 0) {
            return;
        }

        // Any error opening the browser is ignored, and startup goes on to the question.
        Desktop dt = Desktop.getDesktop();
        if ( dt != null) {
            try { 
                dt.browse(new URI("http://docs.example/project/TestControllerInstalling%20UK.html#Starting_TestController"));
            } catch (Exception e1) { } // ignore errors            
        }

        // Only an explicit No skips the demo. Yes, or closing the dialog, which returns a value
        // other than `NO_OPTION`, loads the virtual devices.
        if (JOptionPane.showConfirmDialog(null, "Load virtual devices for test/demo?", "Test/demo", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
            return;
        }
        // The wait for initialization runs on its own thread, and the loading is then deferred to
        // the event thread so the current timer tick finishes first.
        final Runnable loadAllDevices = new LoadAllDevices();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (InterfaceThreads.inInitialization()) {
                    CommInterface.sleep(10);
                }
                SwingUtilities.invokeLater(loadAllDevices);
            }
        }).start();
    }

    /**
     * Lists only some of the options. `main()` also accepts `debugCon`, `resetDelay`, `devices`,
     * `useHid4Java`, `devlop` and `discover`.
     */
    public static void printOptions() {
        System.out.println("Command line options, must be placed after TextController.jar on the command line");
        System.out.println("debug\tWill turn all debug options on and also log debug output to console");
        System.out.println("debugTime\tSimilar to debug, but will include a timestamp on each line");
        System.out.println("dataDir=path\tDefault save/load path for data and charts");
        System.out.println("configDir=path\tWhere to load and save configuration information from");
        System.out.println("deviceDir=path\tSupplemental path to load custom device definitions from");
        System.out.println("scriptDir=path\tPath to load library script definitions from");
        System.out.println("script=filename\tRun this script when startup is finished");
    }

    /**
     * Options are matched without regard to case. Unknown options are ignored, and the last of any
     * repeated option wins.
     */
    public static void main(String[] args) {
        System.out.println("Starting");
        String opt = "";
        String param = "";
        try {
            for (String arg : args) {
                // Only an argument with exactly one `=` is taken as name and value. "a=b=c" splits
                // into three parts and is ignored. "a=" splits into one part, because trailing
                // empty strings are dropped, so it is checked as the bare option "a".
                String[] s = arg.split("[=]");
                if (s.length == 2) {
                    opt = s[0].trim();
                    param = s[1].trim();
                    if (opt.equalsIgnoreCase("dataDir")) {
                        Support.setDataPath(Paths.get(param).toString());
                    } else if (opt.equalsIgnoreCase("configDir")) {
                        Support.setConfigPath(Paths.get(param).toString());
                    } else if (opt.equalsIgnoreCase("scriptDir")) {
                        Support.setScriptPath(Paths.get(param).toString());
                    } else if (opt.equalsIgnoreCase("deviceDir")) {
                        Support.setDevicePath(Paths.get(param).toString());
                    } else if (opt.equalsIgnoreCase("debugTime")) {
                        InterfaceThreads.debugAll = true;
                        // The value is parsed as an integer, and a bare `debugTime` sets it to 1.
                        InterfaceThreads.debugTime = StringUtil.parseInt(param);
                    } else if (opt.equalsIgnoreCase("debugCon")) {
                        InterfaceThreads.debugAll = true;
                        InterfaceThreads.debugTime = StringUtil.parseInt(param);
                        InterfaceThreads.debugCon = true;
                    } else if (opt.equalsIgnoreCase("resetDelay")) {
                        // The value is in seconds and is stored in milliseconds. For example, 1.5
                        // gives 1500, and the cast truncates any fraction of a millisecond.
                        Support.resetDelay = (int) (Double.parseDouble(param) * 1000);    // delay in ms
                    } else if (opt.equalsIgnoreCase("script")) {
                        Support.startupScript = param;
                    }
                } else if (s.length == 1) {
                    opt = s[0].trim();
                    if (opt.equalsIgnoreCase("debug")) {
                        InterfaceThreads.debugAll = true;
                    } else if (opt.equalsIgnoreCase("debugTime")) {
                        InterfaceThreads.debugAll = true;
                        InterfaceThreads.debugTime = 1;
                    } else if (opt.equalsIgnoreCase("debugCon")) {
                        InterfaceThreads.debugAll = true;
                        InterfaceThreads.debugTime = 1;
                        InterfaceThreads.debugCon = true;
                    } else if (opt.equalsIgnoreCase("devices")) {
                        Support.listDevices = true;
                    } else if (opt.equalsIgnoreCase("useHid4Java")) {
                        Support.useHid4Java = true;
                    } else if (opt.equalsIgnoreCase("devlop")) {
                        Support.devlop = true;
                    } else if (opt.equalsIgnoreCase("discover")) {
                        // Only lists discovered instruments, then returns without building the
                        // window or starting the interfaces.
                        VXI11Discovery dis = new VXI11Discovery();
                        dis.listDevices();
                        return;
                    } else if (opt.equalsIgnoreCase("?") || opt.equalsIgnoreCase("/?") || opt.equalsIgnoreCase("-?")) {
                        // Printing the options does not stop startup; the program goes on to open
                        // normally.
                        printOptions();
                    }
                }
            }
            opt = "";
            param = "";

            // Directories are created before support and interface setup, and the device
            // configuration is initialized before `Main` builds the panes. Any exception here
            // aborts startup with a printed trace, and `main` stays null.
            Support.makeDirs(); // set up necessary directories
            Support.initSupport();
            InterfaceThreads.initInterfaceThreads();
            InterfaceThreads.loadDeviceConfig.init();

            main = new Main();
            // Started once main is set, so the panes hear when the start's scan ends
            InterfaceThreads.startInterface();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Gives "x y width height" in screen pixels, for example "100 50 1000 530". The frame must be
     * showing on screen, because `getLocationOnScreen` requires it.
     */
    public String generateLocationParams() {
        StringBuilder sb = new StringBuilder();
        sb.append(frame.getLocationOnScreen().x);
        sb.append(" ");
        sb.append(frame.getLocationOnScreen().y);
        sb.append(" ");
        sb.append(frame.getSize().width);
        sb.append(" ");
        sb.append(frame.getSize().height);
        return sb.toString();
    }

    /**
     * Returns one command line that records the main window's place and size, for example
     * "#ShowPopupSystem Main 100 50 1000 530". `main` must be set.
     */
    public static List<String> generateScript() {
        List<String> list = new ArrayList<>();
        String s = "#ShowPopupSystem Main " + main.generateLocationParams();
        list.add(s);
        return list;
    }

    /**
     * Snaps the window's top-left corner to a grid cell, offset by half a cell minus rounding. For
     * example, with pixels 10 an x of 1237 becomes 1230 + 4 = 1234. The value of pixels must not
     * be zero, or the integer division throws.
     */
    public void alignGrid(int pixels) {
        int x = (frame.getLocationOnScreen().x / pixels * pixels) + ((pixels - 1) / 2);
        int y = (frame.getLocationOnScreen().y / pixels * pixels) + ((pixels - 1) / 2);
        frame.setLocation(x, y);
    }
}
