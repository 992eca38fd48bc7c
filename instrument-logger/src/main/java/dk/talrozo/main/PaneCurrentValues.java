/*
 * Shows a live, spreadsheet-like table of statistics for every measured channel and math value.
 * The data comes either straight from device sampling or from the last rows of the logged database
 * table. A 200 ms Swing timer calls timerUpdate. In direct mode that starts a daemon thread, which
 * samples all devices into per-value rolling buffers and then passes the table refresh back to the
 * event thread. In database mode the refresh reads the newest rows at once. setupFields rebuilds
 * the rows and picks the source, and it must run before any update, because updates cast every
 * entry to Values and look rows up by name; the sample count and slope unit from the side panel,
 * setSamples and setSlope are shared by both sources and written out by generateScript.
 */
package dk.talrozo.main;

import dk.talrozo.database.DataBase;
import dk.talrozo.util.MySwingUtil;
import dk.talrozo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableCellRenderer;

/**
 * Implements the current values tab, with spread sheet like output of measured values
 */
public class PaneCurrentValues implements Main.PaneInterface {
    // Maximum samples from internal high speed buffer
    private final int MAX_BUFFER_SAMPLES = 1000;

    // Measurement table
    private JTable                     table = null;
    // Main panel
    private JPanel                     mainPanel = null;
    // For potential large font
    private JScrollPane                scrollPane = null;

    // Update timer needed because table can also get data from historic table
    private Timer                      timer;

    // Source of data for display
    private JLabel dataSourceLabel;                     
    /**
     * Chosen in setupFields. When true the rows are database columns, and both the direct sampling
     * thread and its queued refresh return without touching them.
     */
    private boolean useDatabase = false;    // Get data from database (historic data)
    /**
     * Set from the database header's domain column in changeDevicesOrTable. updaterDatabase
     * subtracts the values of this column at the first and last used row to get the elapsed
     * seconds, so it stays -1 until a table change has been handled.
     */
    private int timeColumn = -1;            // Seconds if data available from database

    // Number of samples used for calculations, all in one button group
    private JRadioButton               samples30RadioButton = null;
    private JRadioButton               samples100RadioButton = null;
    private JRadioButton               samples300RadioButton = null;
    private JRadioButton               samples1000RadioButton = null;
    /**
     * Kept as a field so setSamples can clear the whole selection when a count matches none of the
     * four buttons.
     */
    private ButtonGroup                samplesGroup = null;

    // Slope direction: per second, per minute or per hour
    private JRadioButton               displaySlopeSecondsRadioButton = null;
    private JRadioButton               displaySlopeMinutesRadioButton = null;
    private JRadioButton               displaySlopeHoursRadioButton = null;

    // Check box with larger text
    private JCheckBox                  largeFontCheckBox = null;
    // Time in seconds for actual slope
    private JLabel                     actualSampleTimeLabel = null;
    /**
     * Seconds spanned by the samples last used for statistics, written by whichever updater ran
     * and shown rounded in the samples panel, e.g. 12.6 is shown as "Time: 13 sec".
     */
    private double                     actualSampleTime;

    // Number format without grouping or decimals
    private NumberFormat nf;

    // Device prefix and color state of the row being rendered
    private String rowId = null;
    /**
     * Set in each prepareRenderer call. The Alternate banding recomputes both fields by walking
     * the rows from row 0 up to the row being rendered.
     */
    private Boolean rowColor = false;

    /**
     * Create format and timed update
     */
    PaneCurrentValues() {
        // English locale fixes the decimal character to a dot; together with no grouping and zero
        // fraction digits, 1234.6 formats as "1235".
        nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(0);
        // At 200ms can get even fast update direct from devices
        timer = new Timer(200, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs on the Swing event thread. In direct mode timerUpdate only launches a
                // background sampler, so a tick does not wait for device reads.
                timerUpdate();
            }
        });
    }

    /**
     * Use large or normal font for table
     * @param large
     */
    private void setLargeInternal(boolean large) {
        // Row height changes together with the font so large text fits in each row; both sizes
        // come from FontAdjust.fontSizes.
        if (large) {
            table.setRowHeight(FontAdjust.fontSizes.tableLargeRowHeight);
            table.setFont(FontAdjust.fontSizes.tableLargeFont);
        } else {
            table.setRowHeight(FontAdjust.fontSizes.tableRowHeight);
            table.setFont(FontAdjust.fontSizes.textFont);
        }
    }

    /**
     * Install larger font
     * @param large 
     */
    public void setLarge(boolean large) {
        // Updating the box keeps it in step when the call comes from code; when the box itself is
        // clicked, its listener comes through here and re-selects a state that is already set.
        largeFontCheckBox.setSelected(large);
        setLargeInternal(large);
    }

    /**
     * Set slope /s, /m or /h as radio buttons, also set slope in statValues
     * @param slope 
     */
    public void setSlope(char slope) {
        // Any character other than s, m or h leaves the buttons as they are but is still handed to
        // statValues.setSlopeMode below.
        switch (slope) {
        case 's':
            displaySlopeSecondsRadioButton.setSelected(true);
            break;
        case 'm':
            displaySlopeMinutesRadioButton.setSelected(true);
            break;
        case 'h':
            displaySlopeHoursRadioButton.setSelected(true);
            break;
        }
        // Also needed here because setup can be called immediately after this one
        statValues.setSlopeMode(slope);
        // Recomputes straight away so the table shows the new unit without waiting for a timer
        // tick.
        timerUpdate();
    }

    /**
     * Set number of samples used for calculations, limited to 10..1000
     * @param samples 
     */
    public void setSamples(int samples) {
        // Clamping comes before the button match, so 5000 becomes 1000 and selects that button,
        // while 5 becomes 10 and matches none. The 1000 ceiling equals MAX_BUFFER_SAMPLES, so
        // getData and getTimeRange never reach before the start of a Values buffer.
        if (samples > MAX_BUFFER_SAMPLES) {
            samples = MAX_BUFFER_SAMPLES;
        }
        if (samples < 10) {
            samples = 10;
        }
        switch(samples) {
        case 30:
            samples30RadioButton.setSelected(true);
            break;
        case 100:
            samples100RadioButton.setSelected(true);
            break;
        case 300:
            samples300RadioButton.setSelected(true);
            break;
        case 1000:
            samples1000RadioButton.setSelected(true);
            break;
        default:
            // A count such as 50 has no button, so all four are deselected rather than leaving an
            // old one marked.
            samplesGroup.clearSelection();
            break;
        }
        // Read by both updaters to size the statistics window and by generateScript.
        statSamples = samples;
        timerUpdate();
    }

    /** 
     * Hot key to select the panel
     */
    @Override
    public int getHotKey() {
        return KeyEvent.VK_V;
    }

    /**
     * Panel title as shown on tab
     */
    @Override
    public String getTitle() {
        return "Current values";
    }

    /**
     * Force a new max size, call evey time the frame is resized
     */
    private void setupSizes() {
        // Margins of 20 and 10 pixels are taken off the panel size, and max, min and preferred are
        // all pinned to that value so the scroll pane follows the panel, e.g. a 800x600 panel
        // gives 780x590.
        int w = mainPanel.getSize().width-20;
        int h = mainPanel.getSize().height-10;
        Dimension d = new Dimension(w, h);
        scrollPane.setMaximumSize(d);
        scrollPane.setMinimumSize(d);
        scrollPane.setPreferredSize(d);
        // validate lays the panel out again so the new scroll pane size takes effect at once.
        mainPanel.validate();
    }

    /**
     * Make panel with slope selection
     * @return panel with radio buttons for slope
     */
    private JPanel makeSlopePanel() {
        JPanel slopePanel = new FontAdjust.FontPanel();
        slopePanel.setLayout(new GridBagLayout());
        slopePanel.setBorder( BorderFactory.createTitledBorder("Slope time"));
        ((FontAdjust.FontPanel) slopePanel).setScaleWidth(110);
        ((FontAdjust.FontPanel) slopePanel).setScaleHeight(100);
        slopePanel.setAlignmentX(0.5f);
        slopePanel.setToolTipText("Show slope for seconds/minutes/hours periode, this is just a scaling");

        // The three slope buttons share a local group; their action commands s, m and h are what
        // slopeChanged tests for.
        ButtonGroup displayGroup = new javax.swing.ButtonGroup();
        displaySlopeSecondsRadioButton = new FontAdjust.FontRadioButton("/seconds");
        displaySlopeSecondsRadioButton.setActionCommand("s");
        displaySlopeSecondsRadioButton.addActionListener(slopeListener);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy=0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        slopePanel.add(displaySlopeSecondsRadioButton, c);
        displayGroup.add(displaySlopeSecondsRadioButton);

        displaySlopeMinutesRadioButton = new FontAdjust.FontRadioButton("/minute");
        displaySlopeMinutesRadioButton.setActionCommand("m");
        displaySlopeMinutesRadioButton.addActionListener(slopeListener);
        c = new GridBagConstraints();
        c.gridy=1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        slopePanel.add(displaySlopeMinutesRadioButton, c);
        displayGroup.add(displaySlopeMinutesRadioButton);

        displaySlopeHoursRadioButton = new FontAdjust.FontRadioButton("/hour");
        displaySlopeHoursRadioButton.setActionCommand("h");
        displaySlopeHoursRadioButton.addActionListener(slopeListener);
        c = new GridBagConstraints();
        c.gridy=2;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        slopePanel.add(displaySlopeHoursRadioButton, c);
        displayGroup.add(displaySlopeHoursRadioButton);

        // setSelected fires no action event, so this only marks the button; the slope mode in
        // statValues changes only through a click or setSlope.
        displaySlopeSecondsRadioButton.setSelected(true);
        return slopePanel;
    }

    /**
     * Make radio group with number of samples used for calculations
     * @return panel with radio buttons
     */
    private JPanel makeSamplesPanel() {
        JPanel samplesPanel = new FontAdjust.FontPanel();
        samplesPanel.setLayout(new GridBagLayout());
        samplesPanel.setBorder( BorderFactory.createTitledBorder("Samples"));
        samplesPanel.setToolTipText("Samples used for calculataions");
        ((FontAdjust.FontPanel) samplesPanel).setScaleWidth(110);
        ((FontAdjust.FontPanel) samplesPanel).setScaleHeight(150);
        samplesPanel.setAlignmentX(0.5f);

        samplesGroup = new javax.swing.ButtonGroup();
        samples30RadioButton = new FontAdjust.FontRadioButton("30");
        samples30RadioButton.setActionCommand("30");
        // The sample buttons share the slope listener; slopeChanged tells them apart because their
        // action commands are numbers, which it parses into statSamples.
        samples30RadioButton.addActionListener(slopeListener);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy=0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        samplesPanel.add(samples30RadioButton, c);
        samplesGroup.add(samples30RadioButton);

        samples100RadioButton = new FontAdjust.FontRadioButton("100");
        samples100RadioButton.setActionCommand("100");
        samples100RadioButton.addActionListener(slopeListener);
        c = new GridBagConstraints();
        c.gridy=1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        samplesPanel.add(samples100RadioButton, c);
        samplesGroup.add(samples100RadioButton);

        samples300RadioButton = new FontAdjust.FontRadioButton("300");
        samples300RadioButton.setActionCommand("300");
        samples300RadioButton.addActionListener(slopeListener);
        c = new GridBagConstraints();
        c.gridy=2;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        samplesPanel.add(samples300RadioButton, c);
        samplesGroup.add(samples300RadioButton);

        samples1000RadioButton = new FontAdjust.FontRadioButton("1000");
        samples1000RadioButton.setActionCommand("1000");
        samples1000RadioButton.addActionListener(slopeListener);
        c = new GridBagConstraints();
        c.gridy = 4;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        samplesPanel.add(samples1000RadioButton, c);
        samplesGroup.add(samples1000RadioButton);

        // Time for slope calculation when in direct mode
        actualSampleTimeLabel = new FontAdjust.FontLabel();
        c = new GridBagConstraints();
        c.gridy = 5;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        samplesPanel.add(actualSampleTimeLabel, c);

        // Matches the initial statSamples of 100; like the slope default it is set without firing
        // the listener.
        samples100RadioButton.setSelected(true);
        return samplesPanel;
    }

    /**
     * Returns a new panel after this is created with a table and scroll pane
     */
    @Override
    public JPanel getPanel() {
        // A new panel and table are built on every call, and the table, scroll pane, buttons and
        // labels held in fields are replaced, so other methods act on the panel returned last.
        mainPanel = new FontAdjust.FontPanel();
        mainPanel.setLayout(new BorderLayout());

        // Every resize pins the scroll pane to the new panel size through setupSizes.
        mainPanel.addComponentListener(new MySwingUtil.ResizeListener() {

                @Override
                public void componentResized(ComponentEvent e) {
                    setupSizes();
                }
            });

        // Craate the table with this model and a specific renderer
        table = new FontAdjust.FontTable(statValues) {

                // Overrides rendering to align cells and to band row backgrounds according to the
                // system setting deviceTableBackground.
                @Override
                public Component prepareRenderer(TableCellRenderer renderer,int row, int col)  {
                    // The cast relies on the renderer returning a JLabel, as the default table
                    // renderers do.
                    JLabel comp = (JLabel) super.prepareRenderer(renderer, row, col);
                    // Left align and indent text
                    if (col == 0) {
                        comp.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
                        comp.setHorizontalAlignment(JLabel.LEFT);
                    } else {
                        comp.setHorizontalAlignment(JLabel.CENTER);
                    }
                    // Cells whose background is the selection colour keep it. That colour is
                    // copied into the colour scheme from this table right after it is built.
                    if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground)) {
                        // Alternate between background and alternative background colors
                        switch (Support.systemSettings.deviceTableBackground) {
                        // Shades rows 0, 4, 8 and so on.
                        case OneInFour:
                            rowColor = (row % 4 == 0);
                            break;
                        case Alternate:
                            // Change color for each device, detect this by channel prefix  "xx."
                            String id = null;
                            // The text before the first '.' identifies the device. For names
                            // "a.V", "a.A", "b.V" the rows come out plain, plain, shaded, flipping
                            // each time the prefix changes.
                            rowColor = false;
                            for (int r = 0; r <= row; r++) {
                                id = statValues.getEntry(r).getName();
                                id = id.substring(0, id.indexOf('.'));
                                if (r > 0 && !id.equals(rowId)) {
                                    rowColor = !rowColor;
                                }
                                rowId = id;
                            }
                            break;
                        case First:
                            // Alternate between background and alternative background colors
                            // Detect by first part of name before "."
                            rowColor = false;
                            // Shades only the first row of each prefix group. For "a.V", "a.A",
                            // "b.V" the rows come out shaded, plain, shaded; a row is compared
                            // with the prefix of the name of the row above.
                            id = statValues.getEntry(row).getName();
                            int n = id.indexOf('.');
                            id = id.substring(0, n);
                            if (row == 0) {
                                rowId = id;
                                rowColor = true;
                            } else {
                                if (!statValues.getEntry(row-1).getName().startsWith(id + ".")) {
                                    rowId = id;
                                    rowColor = true;
                                }
                            }
                            break;
                        }
                        // Shaded rows get tableGridAlternateBackground and the others
                        // textBackground.
                        comp.setBackground(rowColor ? Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
                    }
                    return comp;
                }
            };

        // Set the selected grid cell colors
        Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
        // Stored in the shared colour scheme so the renderer above can recognise selected cells
        // and leave their colour alone.
        Support.colorScheme.selectedCellForeground = table.getSelectionForeground();

        // Grid bag constrains to set up panel
        GridBagConstraints c = new GridBagConstraints();
        // Fixed widths for eight columns: 200 pixels for the name column, then 50, then 95 for
        // each of the remaining six.
        table.setColumnModel(new Support.WidthTableColumnModel(new int[] { 200,
                                                                   50, 95, 95, 95, 95, 95, 95}));

        table.setModel(statValues);
        // With auto resize off the fixed widths hold, and a table wider than the view scrolls
        // sideways instead of squeezing columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Finally cannot move the header columns
        table.getTableHeader().setReorderingAllowed(false);

        scrollPane = new JScrollPane(table);
        mainPanel.add(scrollPane);

        // The table fills the whole viewport height, so the empty area below the rows shows the
        // table background and receives the table's mouse events.
        table.setFillsViewportHeight(true);
        table.addNotify();  // Needs this to get column header visible (no grid though!)

        // Right side panel with controls
        JPanel sidePanel = new FontAdjust.FontPanel();
        mainPanel.add(sidePanel, BorderLayout.EAST);
        sidePanel.setLayout(new GridBagLayout());
        sidePanel.setAlignmentY(0);
        // Width
        ((FontAdjust.FontPanel) sidePanel).setScaleWidth(110);

        // Starts as "Direct"; setupFields switches the text to "Table" when the database becomes
        // the source.
        dataSourceLabel = new FontAdjust.FontLabel("Direct");
        dataSourceLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        dataSourceLabel.setHorizontalAlignment(JLabel.CENTER);
        c = new GridBagConstraints();
        c.gridy=0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        sidePanel.add(dataSourceLabel, c);
        
        // Spacer
        sidePanel.add(Box.createVerticalStrut(10));

        // Number of samples box
        c = new GridBagConstraints();
        c.gridy=1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        // slopeListener is an instance field set during construction, so it is already non-null
        // when makeSamplesPanel and makeSlopePanel attach it.
        sidePanel.add(makeSamplesPanel(), c);

        // Slope selection box
        c = new GridBagConstraints();
        c.gridy=2;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        sidePanel.add(makeSlopePanel(), c);

        // Larger text
        largeFontCheckBox = new FontAdjust.FontCheckBox("Large text");
        largeFontCheckBox.setToolTipText("Use larger text for all measured values");
        largeFontCheckBox.setAlignmentX(0.5f);
        c = new GridBagConstraints();
        c.gridy=3;
        c.weightx = 1;
        c.weighty = 1; // Gives bottom blank space
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.SOUTHEAST;
        sidePanel.add(largeFontCheckBox, c);

        largeFontCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Goes through setLarge, the same path a scripted option takes.
                    setLarge(largeFontCheckBox.isSelected());
                }
            });

        // Sizes the scroll pane once now; the resize listener repeats this whenever the panel gets
        // its real size.
        setupSizes();

        /**
         * Popup menu
         */
        table.addMouseListener(new MouseAdapter() {
                // Called on both press and release because platforms differ in which of the two is
                // the popup trigger.
                public void popupShow(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        JTable source = (JTable) e.getSource();
                        int row = source.rowAtPoint(e.getPoint());
                        if (row < 0) {
                            return;
                        }
                        int column = source.columnAtPoint(e.getPoint());
                        // Right-clicking an unselected row selects it, while a row that is already
                        // selected keeps any wider selection.
                        if (!source.isRowSelected(row)) {
                            source.changeSelection(row, column, false, false);
                        }
                        // Declared final so the format listener can still reach this row's value
                        // after the menu has closed.
                        final StatValues.StatValue value = statValues.getEntry(row);

                        JPopupMenu popupMenu = new JPopupMenu();
                        JMenuItem mi = new FontAdjust.FontMenuItem("Copy to clipboard");
                        mi.setToolTipText("Copy all values to clipboard, result can be pasted into a document or spreadsheet");
                        mi.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    statValues.copyToClipboard();
                                }
                            });
                        popupMenu.add(mi);
                        // Allow selection of the format
                        ValueFormat.formatMenu(popupMenu, "Format", "", value.getFormat().format, false, false, new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    setDecimals(value, e.getActionCommand());
                                }
                            });
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
                @Override
                public void mousePressed(MouseEvent e) {popupShow(e);}
                @Override
                public void mouseReleased(MouseEvent e) {popupShow(e);}
            });
        return mainPanel;
    }

    /**
     * Values formatted as digital keep their formatter unchanged. Any other value gets the
     * formatter named by the chosen command, and sendNotificationData makes the table redraw with
     * it.
     */
    private void setDecimals(StatValues.StatValue value, String format) {
        if (value.getFormat().format instanceof ValueFormat.ValueFormatterDigital) {
            return;
        }
        value.getFormat().format = ValueFormat.getFormatter(format);
        statValues.sendNotificationData();
    }

    /**
     * Number of samples used for calculations
     */
    private int statSamples = 100;


    /**
     * Respond to changes in slope/samples
     */
    private class SlopeListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            slopeChanged(e.getActionCommand());
        }
    }

    /**
     * One shared instance serves all seven radio buttons, both slope and sample count.
     */
    SlopeListener slopeListener = new SlopeListener();
        
    /**
     * Handle selection of slope time or number of samples
     * @param cmd 
     */
    private void slopeChanged(String cmd) {
        // Commands s, m and h set the slope unit; any other command is one of the sample counts
        // such as "300" and is parsed into statSamples.
        if (cmd == "s") {
            statValues.setSlopeMode('s');
        } else if (cmd == "m") {
            statValues.setSlopeMode('m');
        } else if (cmd == "h") {
            statValues.setSlopeMode('h');
        } else {
            statSamples = StringUtil.parseInt(cmd);
        }
        timerUpdate();
    }

    /**
     * Update when table has changed, only update values if panel visible
     */
    @Override
    public void changeDevicesOrTable(Support.UpdateType type) {
        // Nothing else runs during StartInit; otherwise timeColumn is refreshed before setupFields
        // rebuilds the rows that may use it.
        if (type.equals(Support.UpdateType.StartInit))  // No thread running yet
            return;
        timeColumn = Support.dataBase.header().getDomainColumn();
        setupFields();
        if (mainPanel.isVisible()) {
            timerUpdate();
        }
    }

    /**
     * First check if should use database or measurement from device
     */
    private boolean asyncBusy = false;  // Prevent multiple async updates

    /**
     * In direct mode the work moves to a background thread. In database mode statValues updates
     * right here on the calling thread, followed by the time label.
     */
    private void timerUpdate() {
        if (!useDatabase) {
            // Using devices, set mark and update any ways because updates will stop
            asyncUpdate();
        } else {
            // Use values from database
            statValues.update();
            // Adding 0.5 before the int cast rounds to whole seconds: 2.4 shows "2 sec", 2.5 shows
            // "3 sec".
            actualSampleTimeLabel.setText("Time: "+((int) (0.5+actualSampleTime))+" sec");
        }
    }

    /**
     * Create and start update thread
     */
    private void asyncUpdate() {
        // A fresh thread is made on every call. A thread that finds asyncBusy set returns without
        // sampling, so slow device reads drop ticks instead of queueing them.
        AsyncUpdate au = new AsyncUpdate();
        // As a daemon the thread does not keep the JVM running at exit.
        au.setDaemon(true);
        au.start();
    }

    /**
     * Get values directly from interface threads and update display
     */
    private class AsyncUpdate extends Thread {
        @Override
        public void run() {
            setName("Async update");
            if (asyncBusy || useDatabase)
                return;
            // The flag is set before sampling and cleared in the finally block even if
            // updateDirect throws. The queued table refresh may still run after the flag has been
            // cleared.
            asyncBusy = true;
            try {
                try {
                    // Actual direct update
                    updateDirect();
                    
                    // Push back to table model/update
                    SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                // The flag is checked again because setupFields may have switched
                                // to the database while this refresh was queued, and the rows
                                // would then no longer be Values fed by the buffers.
                                if (useDatabase) {
                                    // Possibly log has just started
                                    return;
                                }
                                // Runs updater on the event thread, which reads the buffers that
                                // updateDirect has just filled.
                                statValues.update();
                                actualSampleTimeLabel.setText("Time: "+((int) (0.5+actualSampleTime))+" sec");
                            }
                        });
                } finally {
                    // Finally will also be called when method is left
                    asyncBusy = false;
                }
            } catch (Exception e) {
                // Ignore everything here as it can also fail with table model exceptions etc. (well maybe also set busy false?)
            }
        }
    }

    /**
     * Sample all device values and calculate all math values into the internal buffers
     */
    private void updateDirect() {
        // Internal time, allow for slope calculation in another thread while updating
        double time = System.currentTimeMillis()/1000.0;
        // Update all measured values
        for (InterfaceThreads.ThreadCommand tc : InterfaceThreads.sampleAllDeviceValues()) {
            // Answer values pair by index with getValueName(i), so the i-th double belongs to the
            // i-th value name of that command.
            List<Double> vv = tc.getAnswerDoubles();
            for (int i=0; i<vv.size(); i++) {
                // Rows are found by name, so only direct-mode rows built by setupFields can match;
                // the cast to Values depends on that.
                Values v = (Values) statValues.getEntry(tc.getValueName(i));
                // Value names not in the table are skipped
                if (v != null) {
                    v.updateValue(time, vv.get(i).doubleValue());
                }
            }
        }
        // Update all math values
        for (Mathematics.MathEntry me : Support.math.getEnabledMathEntries()) {
            Values v = (Values) statValues.getEntry(me.getFullName());
            // Math values are computed in the "Current" domain, the same one setupFields resets
            // and deselect removes. They get the single timestamp taken before device sampling, so
            // every value of one pass shares one time.
            v.updateValue(time, me.calcDirect("Current", time));
        }
    }

    /**
     * Setup system.  Note table column sizes once they are defined.
     */
    private void setupFields() {
        // Clearing first means an early return with no devices leaves an empty table, which
        // updater then skips.
        statValues.clear();
        int n = 0;
        if (InterfaceThreads.getDevices() == null) {
            // Device not yet selected
            return;
        }

        // The database is used only while logging with an interval below 1500; slower logging
        // falls back to direct sampling from the devices.
        useDatabase = InterfaceThreads.isLogging() && InterfaceThreads.loggingInterval < 1500;
        dataSourceLabel.setText(useDatabase ? "Table" : "Direct");

        if (useDatabase) {
            for (int columnNo : Support.dataBase.header().getDataColumns()) {
                // Database rows carry the database column number, which updaterDatabase uses to
                // fetch that column's range of values.
                Values v = new Values(Support.dataBase.header().getColumnName(columnNo), columnNo, Support.dataBase.format().get(columnNo));
                statValues.add(v);
            }
        } else {
            // Add all device name with values
            for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
                for (String name : dt.getValueNames()) {
                    DeviceInterface di = dt.getDeviceInterface();
                    // Direct rows are numbered 0, 1, 2 in device order, and the count continues
                    // through the math entries, so n ends as the row count.
                    Values v = new Values(name, n++, di.getValueFormat(name));
                    statValues.add(v);
                }
            }
            // And now add at end all math values
            Support.math.resetCalc("Current");
            for (Mathematics.MathEntry me : Support.math.getEnabledMathEntries()) {
                Values v = new Values(me.getFullName(), n++, me.getValueFormat());
                statValues.add(v);
            }
        }
        // Fills the table at once. In direct mode the new buffers are empty, so
        // updaterInternalBuffer finds a zero time range and computes no statistics yet.
        statValues.update();
    }

    /**
     * Update with new mode when panel is selected, start timer
     */
    @Override
    public void select() {
        // In case of new devices only if not running
        InterfaceThreads.initAllColumns();
        setupFields();
        timerUpdate();
        // The timer starts only after an immediate first update, so the table is filled before the
        // first tick.
        timer.start();
    }

    /**
     * Stop timer when panel is deselected, invalidate gui?
     */
    @Override
    public void deselect() {
        timer.stop();
        // Releases the math memory for the "Current" domain; select rebuilds it through
        // setupFields and resetCalc.
        Support.math.removeDomain("Current");   // Return all calculation memory
    }

    /**
     * Class for each value to be displayed
     */
    private class Values extends StatValues.StatValue {
        /**
         * A shift buffer in time order: index 0 is the oldest and MAX_BUFFER_SAMPLES-1 the newest.
         * Each entry holds the time in [0] and the value in [1].
         */
        private double[][] last = new double[MAX_BUFFER_SAMPLES][2];    // Last values for slope
        /**
         * Counts the valid entries at the end of the buffer and stops rising at
         * MAX_BUFFER_SAMPLES.
         */
        private int samples = 0;                       // Number of last values

        /**
         * New vector
         * @param name
         * @param column seconds is column 0
         */
        Values(String name, int column, ValueFormat fmt) {
            define(name, column, fmt);
        }
                    
        /**
         * Update with new last value(s)
         * @param v 
         */
        void updateValue(double time, double v) {
            // Roll put old value
            for (int i = 0; i < (MAX_BUFFER_SAMPLES-1); i++) {
                // Every new sample shifts all 1000 entries down by one. After updates at times 10,
                // 11 and 12, indices 997 to 999 hold 10, 11 and 12 and samples is 3.
                last[i][0] = last[i+1][0];
                last[i][1] = last[i+1][1];
            }
            last[MAX_BUFFER_SAMPLES-1][0] = time;
            last[MAX_BUFFER_SAMPLES-1][1] = v;
            if (samples < MAX_BUFFER_SAMPLES) {
                samples++;
            }
        }

        /**
         * Time range including all samples
         * @return seconds
         */
        public double getTimeRange() {
            // An empty buffer gives 0, which updaterInternalBuffer treats as no data.
            if (samples == 0) {
                return 0;
            }
            // Span from the newest entry back to the oldest of the last min(statSamples, samples)
            // entries. With statSamples 100 and three samples at 10, 11 and 12, the lower index is
            // 997, giving 12-10 = 2 seconds; a single sample gives 0.
            return last[MAX_BUFFER_SAMPLES-1][0]-last[MAX_BUFFER_SAMPLES-Math.min(statSamples, samples)][0];
        }
        
        /**
         * Value array needed for statistics
         * @return 
         */
        public double[] getData() {
            // Uses the same window as getTimeRange and returns the values oldest first.
            int nn = Math.min(statSamples, samples);
            double[] v = new double[nn];
            if (nn == 0)
                return v;
            int n = 0;
            for (int i = MAX_BUFFER_SAMPLES-nn; i < MAX_BUFFER_SAMPLES; i++) {
                v[n++] = last[i][1];
            }
            return v;
        }

    }

    /**
     * The internal class too get data and format them
     */
    StatValues statValues = new StatValues(true) {
            public void updaterInternalBuffer() {
                // Row 0's time span stands for every row, since updateDirect stamps all values of
                // one pass with the same time.
                actualSampleTime = ((Values) statValues.getEntry(0)).getTimeRange();
                // A zero span, meaning fewer than two samples, skips the statistics until more
                // data arrives.
                if (actualSampleTime == 0)
                    return;
                for (StatValues.StatValue st : statValues) {
                    st.update(((Values) st).getData(), actualSampleTime);
                }
            }

            public void updaterDatabase() {
                // With no logged rows there is nothing to compute and the previous values stay.
                if (Support.dataBase.rows() == 0) {
                    return;
                }
                int last = Support.dataBase.rows();
                // last is the row count, used as an exclusive end. With 250 rows and statSamples
                // 100, first is 150 and rows 150 to 249 are used; with 40 rows first clamps to 0.
                int first = last-statSamples;
                if (first < 0) {
                    first = 0;
                }
                // Update all columns and statistics for best possible timing
                DataBase.DataBaseRange range = Support.dataBase.getRange(first, last);
                // Time span of the used rows
                actualSampleTime = Support.dataBase.getValue(last-1, timeColumn)-Support.dataBase.getValue(first, timeColumn);
                // In the 250-row example the span is the time at row 249 minus the time at row
                // 150, and every row gets its own column over that same range.
                for (StatValues.StatValue st : statValues) {
                    ((Values) st).update(Support.dataBase.getColumnRange(range, st.getColumnNo()), actualSampleTime);
                }
            }

            /**
             * Update called from timerUpdate()
             */
            @Override
            public void updater() {
                // Skips while there are no rows, e.g. after setupFields cleared them and returned
                // early; updaterInternalBuffer reads entry 0 and would otherwise have nothing to
                // read.
                if (statValues.getRowCount() == 0) // Need update after clear
                    return;
                if (useDatabase) {
                    updaterDatabase();
                } else {
                    updaterInternalBuffer();
                }
            }


        };

    /**
     * Builds a single options line of sample count, text size and slope, e.g.
     * "#CurrentValuesOptions 100 small /s".
     */
    public List<String> generateScript() {
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        sb.append("#CurrentValuesOptions ");
        sb.append(statSamples);
        sb.append(" ");
        sb.append(largeFontCheckBox.isSelected() ? "large" : "small");
        sb.append(" ");
        // The leading empty string makes this string concatenation, so '/' and the slope mode are
        // joined as text, e.g. "/m".
        sb.append(""+'/'+statValues.getSlopeMode());
        list.add(sb.toString());
        
        return list;
    }

}
