/*
 * Shows user-chosen display and control panels in popup windows. There is one shared grid window
 * and any number of single-panel windows, and static fields hold both kinds. getPopup creates or
 * reuses the grid, and createSinglePanel opens a single window. Each window owns a Swing timer
 * whose ticks reach update, which records sample times, computes this window's math domain when a
 * panel needs data, and then refreshes the visible panels. Panels are built by name in
 * createPanel, placed cell by cell by layoutPanels in a GridBagLayout, sized by sizePanels, and
 * written back out as script lines by generateScript.
 */
package dk.talrozo.main;

import dk.talrozo.panels.AdjustPanel;
import dk.talrozo.panels.AdvancedDeviceReadoutPanel;
import dk.talrozo.panels.AdvancedReadoutPanel;
import dk.talrozo.panels.AnalogReadoutPanel;
import dk.talrozo.panels.AutoHoldReadoutPanel;
import dk.talrozo.panels.BasicPanel;
import dk.talrozo.panels.BitsReadoutPanel;
import dk.talrozo.panels.ChartingPanel;
import dk.talrozo.panels.DevicePopupsPanel;
import dk.talrozo.panels.DualAdjustPanel;
import dk.talrozo.panels.DualChartingPanel;
import dk.talrozo.panels.DualDeviceReadoutPanel;
import dk.talrozo.panels.DualReadoutPanel;
import dk.talrozo.panels.EfficiencyReadoutPanel;
import dk.talrozo.panels.HistogramPanel;
import dk.talrozo.panels.MathAnalogReadoutPanel;
import dk.talrozo.panels.MathBitsReadoutPanel;
import dk.talrozo.panels.MathDualReadoutPanel;
import dk.talrozo.panels.MathPentaReadoutPanel;
import dk.talrozo.panels.MathReadoutPanel;
import dk.talrozo.panels.MathTripleReadoutPanel;
import dk.talrozo.panels.MinMaxChartPanel;
import dk.talrozo.panels.MultiOnOffPanel;
import dk.talrozo.panels.MultiPSLoadReadoutPanel;
import dk.talrozo.panels.OnOffPanel;
import dk.talrozo.panels.PSLoadReadoutPanel;
import dk.talrozo.panels.ReadoutDevicePanel;
import dk.talrozo.panels.ReadoutPanel;
import dk.talrozo.panels.ScriptPanel;
import dk.talrozo.panels.SetDualPSVoltCurrentWithOffPanel;
import dk.talrozo.panels.SetDualParamPanel;
import dk.talrozo.panels.SetDualParamsWithOffPanel;
import dk.talrozo.panels.SetMultiLoadsWithOffPanel;
import dk.talrozo.panels.SetPSVoltCurrentWithOffPanel;
import dk.talrozo.panels.SetParamPanel;
import dk.talrozo.panels.SetParamWithOffPanel;
import dk.talrozo.panels.SetTripleParamPanel;
import dk.talrozo.panels.SetTripleParamsWithOffPanel;
import dk.talrozo.panels.SimpleDeviceReadoutPanel;
import dk.talrozo.panels.SimpleReadoutPanel;
import dk.talrozo.panels.SystemPanel;
import dk.talrozo.panels.VoltCurrentPowerReadoutPanel;
import dk.talrozo.script.Script;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The frame is its own ActionListener: menu items, the reset button and the timer all reach
 * actionPerformed and are told apart by their action command.
 */
public class PopupGridPanel extends PopupBaseFrame implements ActionListener {
    /**
     * The single grid window. It is null until getPopup creates it, and killPanel or closeAll set
     * it back to null.
     */
    private static PopupGridPanel popupGridPanel = null;
    /**
     * Open single-panel windows. Each one adds itself in the constructor and removes itself when
     * hidden or closed.
     */
    private static List<PopupGridPanel> popupSinglePanel = new ArrayList<>();

    /**
     * Timer period in milliseconds. getSampleTime also falls back to it, giving 0.3 s, until
     * enough ticks have been recorded.
     */
    public static final int SAMPLE_TIME = 300;

    private static final int SINGLE_WIDTH = 300;
    private static final int SINGLE_HEIGHT = 200;
    private static final int GRID_WIDTH = 500;
    private static final int GRID_HEIGHT = 300;

    /**
     * Entries for the add-panel menu: a group title, a colon, then item names split on commas or
     * semicolons. Each item text is passed to createPanel, which strips spaces, slashes and
     * ampersands, so items must match a panelName that way. The longer list applies when
     * Support.devlop is set. The concatenation joins the strings right after a comma, so the split
     * still separates the two items.
     */
    private static String [] PANELS = Support.devlop?
            new String[] {
                    "Readout: Simple readout, Readout, Advanced readout, Dual readout, Auto hold readout",
                    "Device (tracking) readout: Simple device readout, Device readout, Advanced Device readout, Dual device readout",
                    "Math readout: Math readout, Math dual readout, Math triple readout, Math penta readout",
                    "Other readouts: Volt/Current/Power readout, Analog readout, Math analog readout, Bits readout, Math bits readout, Efficiency readout",
                    "Charts: Charting, Dual charting, Min/Max Chart, Histogram",
                    "Specific type readout: PS & Load Readout, Multi PS & Load Readout",
                    "General device setting: On/off, Multi on/off, Set param, Set dual param," +
                    "Set triple param, Set param with off, Set dual params with off, Set triple params with off",
                    "Specific device setting: Set PS Volt/Current with off, Set dual PS Volt/Current with off, Set multi loads with off",
                    "General device adjustment: Adjust, Dual adjust",
                    "System: Device popups, System, Script"
            } : new String [] {
                    "Readout: Simple readout, Readout, Advanced readout, Dual readout, Auto hold readout",
                    "Device (tracking) readout: Simple device readout, Device Readout, Advanced Device readout, Dual device readout",
                    "Other readouts: Volt/Current/Power readout, Efficiency readout",
                    "Charts: Charting, Dual charting, Min/Max Chart, Histogram",
                    "Specific type readout: PS & Load Readout, Multi PS & Load Readout",
                    "General device setting: On/off, Multi on/off, Set param",
                    "Specific device setting: Set PS Volt/Current with off, Set dual PS Volt/Current with off, Set multi loads with off",
                    "General device adjustment: Adjust, Dual adjust",
                    "System: Device popups, System, Script"
            };

    /**
     * Grid size in cells. The grid window starts at 2×3, a single window is set to 1×1, and the
     * grid menu allows up to 8 rows by 12 columns.
     */
    private int rows = 2, columns = 3;

    private JPanel gridPanel = null;
    private JLabel gridLabel = null;
    private JButton resetButton = null;

    /**
     * Panels in fill order, placed row by row. The list may hold more panels than rows*columns,
     * but only those that fit are laid out and updated.
     */
    public List<BasicPanel> panelList = new ArrayList<>();

    private Timer timer = null;
    /**
     * Area and grid of the last sizePanels pass, so a resize event that changes nothing is
     * skipped.
     */
    private int lastPanelWidth = 0, lastPanelHeight = 0, lastRowCount = 0, lastColumnCount = 0;

    private JPopupMenu addPopupMenu = null;
    private JPopupMenu gridPopupMenu = null;

    /**
     * True for a single-panel window. It disables double-size spans and selects the close handling
     * and script format.
     */
    private boolean single = false;

    /**
     * Cached by setNeedDate. When true, update runs the math calculation before the panels
     * refresh.
     */
    private boolean needData = false;

    /**
     * Wall-clock times of the latest ticks, at most 10, used to measure the real sample interval.
     */
    private List<Long> sampleClock = new ArrayList<>();

    /**
     * Part of the math domain name "GridPanel" + mathId, used to reset, calculate and remove this
     * window's calculations.
     */
    private int mathId = 0;
    private static int mathIdCounter = 0;

    /**
     * One script shared by every panel in this window. addPanel hands it to each panel, and update
     * passes it to the math calculation.
     */
    private Script script = new Script();

    /**
     * For the registered grid window, stops the timer and clears the static reference so the next
     * getPopup builds a fresh window.
     */
    private void killPanel() {
        if (single) {
            popupGridPanel.remove(this);
            if (timer != null) {
                timer.stop();
                timer = null;
            }
        } else if (popupGridPanel == this) {
            if (timer != null) {
                timer.stop();
                timer = null;
            }
            popupGridPanel = null;
        }
    }

    /**
     * Builds either kind of window: shared frame setup first, then listeners and controls for that
     * kind, then the timer and a reset of this window's math domain. Single windows register in
     * popupSinglePanel here, so callers must not add them again.
     */
    private PopupGridPanel(boolean single) {
        mathId = ++mathIdCounter;
        this.single = single;

        setTitle(single ? "Single panel" : "Grid panel");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        setSize(single ? new Dimension(SINGLE_WIDTH, SINGLE_HEIGHT) : new Dimension(GRID_WIDTH, GRID_HEIGHT));
        if (single)
            popupSinglePanel.add(this);
        // gridPanel fills the center of the BorderLayout. Only the grid window adds a control bar
        // to the south.
        gridPanel = new JPanel();
        gridPanel.setLayout(new GridBagLayout());
        add(gridPanel);

        if (!single) {
            // This is the grid panel

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    killPanel();
                }

                @Override
                public void componentResized(ComponentEvent event) {
                    sizePanels(false);
                }
            });

            // Only closing removes the grid's math domain, because hiding alone keeps it.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    killPanel();
                    Support.math.removeDomain("GridPanel" + mathId);
                }
            });

            definePopupName("GridPanel",true);

            for (int i=0; i<0; i++) {
                panelList.add(new MultiOnOffPanel());
                panelList.add(new OnOffPanel());
            }
            // Computes needData once before the timer starts, so the first tick already knows
            // whether to calculate.
            setNeedDate();

            JPanel controlPanel = new JPanel();
            controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 2));

            resetButton = new FontAdjust.FontButton("Reset");
            // The "reset" command reaches actionPerformed, which calls reset().
            resetButton.setActionCommand("reset");
            resetButton.addActionListener(this);
            resetButton.setToolTipText("Reset all data displays, but do not affect devices");
            resetButton.setInheritsPopupMenu(true);
            resetButton.setMargin(new Insets(1, 1, 1, 1));
            controlPanel.add(resetButton);

            controlPanel.add(Box.createHorizontalStrut(10));

            gridLabel = new FontAdjust.FontLabel("Layout size: xx");
            gridLabel.setToolTipText("Right click to adjust grid size");
            controlPanel.add(gridLabel);

            // Both menus are rebuilt each time they are about to open, by prepareAddPopupMenu and
            // prepareGridPopupMenu.
            addPopupMenu = new JPopupMenu();
            addPopupMenu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuCanceled(PopupMenuEvent event) {}

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}

                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                    prepareAddPopupMenu();
                }
            });

            gridPopupMenu = new JPopupMenu();
            gridPopupMenu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuCanceled(PopupMenuEvent event) {}

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}

                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                    prepareGridPopupMenu();
                }
            });

            // The add menu opens on the grid area and on the control bar, but the grid-size menu
            // opens only on the label.
            gridPanel.setComponentPopupMenu(addPopupMenu);
            gridPanel.setToolTipText("Right click and select panels to show");
            controlPanel.setComponentPopupMenu(addPopupMenu);
            gridLabel.setComponentPopupMenu(gridPopupMenu);

            // Runs after gridLabel exists, so the label text gets set.
            setPanelGrid(2,3);

            add(controlPanel, BorderLayout.SOUTH);
        } else {
            // This is the single panel

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    if (popupSinglePanel.contains(PopupGridPanel.this)) {
                        if (timer != null) {
                            timer.stop();
                            timer = null;
                        }
                        popupSinglePanel.remove(PopupGridPanel.this);
                        Support.math.removeDomain("GridPanel" + mathId);
                    }
                }

                @Override
                public void componentResized(ComponentEvent event) {
                    sizePanels(false);
                }
            });

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    if (popupSinglePanel.contains(PopupGridPanel.this)) {
                        if (timer != null) {
                            timer.stop();
                            timer = null;
                        }
                        popupSinglePanel.remove(PopupGridPanel.this);
                        Support.math.removeDomain("GridPanel" + mathId);
                    }
                }
            });

            // One cell, and layoutPanels and sizePanels treat the panel as single size here.
            setPanelGrid(1,1);

            definePopupName("SinglePanel",true);
        }

        // Every window runs its own timer. Ticks arrive on the Swing event thread as the command
        // "timer".
        timer = new Timer(SAMPLE_TIME, PopupGridPanel.this);
        timer.setActionCommand("timer");
        timer.start();

        // Starts this window's math domain from a cleared state.
        Support.math.resetCalc("GridPanel" + mathId);
    }

    /**
     * Average interval between recorded ticks, in seconds. With 10 stamps spanning 2700 ms, it
     * returns 2700/1000/9 = 0.3. With two or fewer stamps it returns the nominal SAMPLE_TIME/1000.
     */
    public double getSampleTime() {
        if (sampleClock.size() <= 2)
            return SAMPLE_TIME/1000.0;
        else
            return (sampleClock.get(sampleClock.size()-1) - sampleClock.get(0))/1000.0 / (sampleClock.size()-1);
    }

    /**
     * Hides every open window. The grid window is cleaned up here at once; hiding fires each single
     * window's componentHidden cleanup, which stops its timer and unregisters it.
     */
    public static void closeAll() {
        if (popupGridPanel != null) {
            popupGridPanel.setVisible(false);
            popupGridPanel.killPanel();
        }
        for (int i=popupSinglePanel.size()-1; i>=0; i--)
            popupSinglePanel.get(i).setVisible(false);
    }

    /**
     * Recomputes needData from every held panel. Call it after any change to panelList, or the
     * math calculation may run needlessly or be skipped.
     */
    private void setNeedDate() {
        needData = false;
        for (BasicPanel bp : panelList)
            if (bp.needData())
                needData = true;
    }

    /**
     * Runs on each timer tick. It keeps a sliding window of 10 timestamps for getSampleTime. Only
     * if some panel needs data does it set up variables and calculate this window's math columns,
     * before any panel reads them.
     */
    private void update() {
        sampleClock.add(System.currentTimeMillis());
        if (sampleClock.size() > 10)
            sampleClock.remove(0);
        if (needData) {
            InterfaceThreads.setupVars();
            Support.math.calcAllColumns(script, "GridPanel" + mathId);
        }

        // Only the panels that fit are refreshed. In a 2×3 grid holding 8 panels, the last 2 get
        // no update calls.
        for (int i=0; i<Math.min(rows*columns,panelList.size()); i++)
            panelList.get(i).update();
    }

    /**
     * Rebuilds gridPanel's contents from panelList, filling cells left to right and top to bottom.
     * Cells covered by a double-width or double-height panel are stored as "column-row" keys and
     * skipped later. Example in a 2×3 grid: if panel A is double width at 0-0, it reserves 1-0, so
     * panel B lands at 2-0 and panel C at 0-1.
     */
    public void layoutPanels() {
        gridPanel.removeAll();
        int panelIndex = 0;
        GridBagConstraints constraints = new GridBagConstraints();

        Set<String> reservedPositions = new HashSet<>();

        rowLoop:
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                String key = c + "-" + r;
                if (reservedPositions.contains(key)) {
                    continue; // Skip reserved cells
                }

                if (panelIndex < panelList.size()) {
                    BasicPanel bp = panelList.get(panelIndex);

                    constraints.gridx = c;
                    constraints.gridy = r;
                    constraints.anchor = GridBagConstraints.CENTER;
                    constraints.insets = new Insets(1, 1, 1,1);
                    // Spans apply only in the grid window. A single window always puts its panel
                    // in one cell.
                    constraints.gridwidth = (bp.doubleWidth && !single) ? 2 : 1;
                    constraints.gridheight = (bp.doubleHeight && !single) ? 2 : 1;
                    constraints.weightx = 1.0;
                    constraints.weighty = 1.0;

                    gridPanel.add(bp, constraints);

                    // Mark reserved area
                    reservedPositions.add(c + "-" + r);
                    // A span may reach past the last row or column. Those keys are simply never
                    // visited.
                    if (bp.doubleWidth && !single)
                        reservedPositions.add((c + 1) + "-" + r);
                    if (bp.doubleHeight && !single)
                        reservedPositions.add(c + "-" + (r + 1));
                    if (bp.doubleWidth && bp.doubleHeight && !single)
                        reservedPositions.add((c + 1) + "-" + (r + 1));

                    bp.forceFontResize();

                    panelIndex++;
                }
            }

            // Stops once every panel has a cell. Panels that find no free cell are not added to
            // gridPanel at all.
            if (panelIndex >= panelList.size())
                break rowLoop;
        }

        gridPanel.repaint();
    }

    /**
     * Fixes each panel's size to its share of the grid area, minus 4 px for the 1 px insets. A
     * 500×300 area in a 2×3 grid gives 500/3-4 = 162 by 300/2-4 = 146. A double-width panel gets
     * 166*2-4 = 328, because integer division happens before the span multiply.
     */
    public void sizePanels(boolean force) {
        int w = gridPanel.getWidth();
        int h = gridPanel.getHeight();
        // Floors keep the computed sizes positive before the window has been laid out and reports
        // zero size.
        if (h < 50)
            h = 50;
        if (w < 100)
            w = 100;

        // Without force, repeated resize events with the same area and grid do nothing. addPanel
        // and setPanelGrid pass force so that new or regridded panels get sized.
        if (!force && w == lastPanelWidth && h == lastPanelHeight && lastRowCount == rows && lastColumnCount == columns)
            return;

        lastPanelWidth = w;
        lastPanelHeight = h;
        lastRowCount = rows;
        lastColumnCount = columns;

        for (BasicPanel bp : panelList) {
            Dimension dim = new Dimension(w / columns * (bp.doubleWidth && !single ? 2 : 1) - 4, h / rows * (bp.doubleHeight && !single ? 2 : 1) - 4);
            bp.setMinimumSize(dim);
            bp.setPreferredSize(dim);
            bp.setSize(dim);
            bp.forceFontResize();
        }
    }

    /**
     * Clears this window's math domain and asks each panel to clear its data. Devices are not
     * touched here.
     */
    private void reset() {
        Support.math.resetCalc("GridPanel" + mathId);
        for (BasicPanel bp : panelList)
            bp.reset();
    }

    /**
     * Moves the panel one place earlier in fill order. The first panel stays where it is.
     */
    public void moveUp(BasicPanel bp) {
        int index = panelList.indexOf(bp);
        if (index == 0)
            return;

        panelList.remove(index);
        panelList.add(index-1,bp);
        layoutPanels();
    }

    /**
     * Moves the panel one place later in fill order. The last panel stays where it is.
     */
    public void moveDown(BasicPanel bp) {
        int index = panelList.indexOf(bp);
        if (index == panelList.size()-1)
            return;

        panelList.remove(index);
        panelList.add(index+1,bp);
        layoutPanels();
    }

    /**
     * Moves the panel one row up by shifting it columns places back. With 3 columns, index 4
     * becomes index 1, and panels in the first row stay. Double-size panels shift cells, so a list
     * row can differ from a screen row.
     */
    public void moveLineUp(BasicPanel bp) {
        int index = panelList.indexOf(bp);
        if (index < columns)
            return;

        panelList.remove(index);
        panelList.add(index-columns,bp);
        layoutPanels();
    }

    /**
     * With 3 columns and 8 panels, index 4 moves to index 7 (the end after removal). Index 5
     * stays, because 5+3 is not below 8.
     */
    public void moveLineDown(BasicPanel bp) {
        int index = panelList.indexOf(bp);
        if (index + columns >= panelList.size())
            return;

        panelList.remove(index);
        panelList.add(index+columns,bp);
        layoutPanels();
    }

    /**
     * Puts the panel first in fill order, so it takes the top-left cell.
     */
    public void moveTop(BasicPanel bp) {
        panelList.remove(bp);
        panelList.add(0,bp);
        layoutPanels();
    }

    /**
     * Puts the panel last in fill order, where it may fall outside the visible grid.
     */
    public void moveBottom(BasicPanel bp) {
        panelList.remove(bp);
        panelList.add(bp);
        layoutPanels();
    }

    /**
     * Drops the panel, then updates needData and the layout, in that order.
     */
    public void removePanel(BasicPanel bp) {
        panelList.remove(bp);
        setNeedDate();
        layoutPanels();
    }

    /**
     * Opens a new single window holding bp. If width or height is zero, the window keeps its
     * default 300×200 size and default location. convertToSingle passes zeros.
     */
    public static PopupGridPanel createSinglePanel(int x, int y, int w, int h, BasicPanel bp) {
        PopupGridPanel pgp = new PopupGridPanel(true);
        pgp.addPanel(bp);
        if (w!=0 && h!=0) {
            pgp.setLocation(x,y);
            pgp.setSize(w, h);
        }
        pgp.setVisible(true);

        return pgp;
    }

    /**
     * Detaches bp from this window and shows it alone. needData is recomputed because that panel
     * may have been the only one needing data.
     */
    public void convertToSingle(BasicPanel bp) {
        panelList.remove(bp);
        createSinglePanel(0,0,0,0,bp);
        setNeedDate();
        layoutPanels();
    }

    /**
     * Moves bp from this single window into the grid window, creating the grid if needed. It then
     * hides this window, which runs the single-window cleanup.
     */
    public void moveToGrid(BasicPanel bp) {
        PopupGridPanel pgp = getPopup();
        panelList.remove(bp);
        pgp.addPanel(bp);
        setVisible(false);
    }

    /**
     * Empties the window. needData becomes false and gridPanel ends up with no children.
     */
    public void removeAllPanels() {
        panelList.clear();
        setNeedDate();
        layoutPanels();
    }

    /**
     * Maps a menu or script name to a new panel. Spaces, slashes and ampersands are stripped and
     * case is ignored, so "PS & Load Readout" is compared as "PSLoadReadout" against each
     * panelName. Returns null when no name matches, and addPanel ignores null.
     */
    public static BasicPanel createPanel(String name) {
        name = name.replace(" ","").replace("/","").replace("&","");

        BasicPanel bp = null;

        if (name.equalsIgnoreCase(SimpleReadoutPanel.panelName))
            bp = new SimpleReadoutPanel();
        else if (name.equalsIgnoreCase(SimpleDeviceReadoutPanel.panelName))
            bp = new SimpleDeviceReadoutPanel();
        else if (name.equalsIgnoreCase(ReadoutPanel.panelName))
            bp = new ReadoutPanel();
        else if (name.equalsIgnoreCase(ReadoutDevicePanel.panelName))
            bp = new ReadoutDevicePanel();
        else if (name.equalsIgnoreCase(AdvancedReadoutPanel.panelName))
            bp = new AdvancedReadoutPanel();
        else if (name.equalsIgnoreCase(AdvancedDeviceReadoutPanel.panelName))
            bp = new AdvancedDeviceReadoutPanel();
        else if (name.equalsIgnoreCase(DualDeviceReadoutPanel.panelName))
            bp = new DualDeviceReadoutPanel();
        else if (name.equalsIgnoreCase(DualReadoutPanel.panelName))
            bp = new DualReadoutPanel();
        else if (name.equalsIgnoreCase(ChartingPanel.panelName))
            bp = new ChartingPanel();
        else if (name.equalsIgnoreCase(OnOffPanel.panelName))
            bp = new OnOffPanel();
        else if (name.equalsIgnoreCase(MultiOnOffPanel.panelName))
            bp = new MultiOnOffPanel();
        else if (name.equalsIgnoreCase(SetParamPanel.panelName))
            bp = new SetParamPanel();
        else if (name.equalsIgnoreCase(PSLoadReadoutPanel.panelName))
            bp = new PSLoadReadoutPanel();
        else if (name.equalsIgnoreCase(MultiPSLoadReadoutPanel.panelName))
            bp = new MultiPSLoadReadoutPanel();
        else if (name.equalsIgnoreCase(VoltCurrentPowerReadoutPanel.panelName))
            bp = new VoltCurrentPowerReadoutPanel();
        else if (name.equalsIgnoreCase(DevicePopupsPanel.panelName))
            bp = new DevicePopupsPanel();
        else if (name.equalsIgnoreCase(SystemPanel.panelName))
            bp = new SystemPanel();
        else if (name.equalsIgnoreCase(SetParamWithOffPanel.panelName))
            bp = new SetParamWithOffPanel();
        else if (name.equalsIgnoreCase(SetPSVoltCurrentWithOffPanel.panelName))
            bp = new SetPSVoltCurrentWithOffPanel();
        else if (name.equalsIgnoreCase(SetDualParamsWithOffPanel.panelName))
            bp = new SetDualParamsWithOffPanel();
        else if (name.equalsIgnoreCase(SetTripleParamsWithOffPanel.panelName))
            bp = new SetTripleParamsWithOffPanel();
        else if (name.equalsIgnoreCase(SetDualPSVoltCurrentWithOffPanel.panelName))
            bp = new SetDualPSVoltCurrentWithOffPanel();
        else if (name.equalsIgnoreCase(MathReadoutPanel.panelName))
            bp = new MathReadoutPanel();
        else if (name.equalsIgnoreCase(MathDualReadoutPanel.panelName))
            bp = new MathDualReadoutPanel();
        else if (name.equalsIgnoreCase(MathTripleReadoutPanel.panelName))
            bp = new MathTripleReadoutPanel();
        else if (name.equalsIgnoreCase(MathPentaReadoutPanel.panelName))
            bp = new MathPentaReadoutPanel();
        else if (name.equalsIgnoreCase(HistogramPanel.panelName))
            bp = new HistogramPanel();
        else if (name.equalsIgnoreCase(MinMaxChartPanel.panelName))
            bp = new MinMaxChartPanel();
        else if (name.equalsIgnoreCase(SetMultiLoadsWithOffPanel.panelName))
            bp = new SetMultiLoadsWithOffPanel();
        else if (name.equalsIgnoreCase(ScriptPanel.panelName))
            bp = new ScriptPanel();
        else if (name.equalsIgnoreCase(DualChartingPanel.panelName))
            bp = new DualChartingPanel();
        else if (name.equalsIgnoreCase(AutoHoldReadoutPanel.panelName))
            bp = new AutoHoldReadoutPanel();
        else if (name.equalsIgnoreCase(SetDualParamPanel.panelName))
            bp = new SetDualParamPanel();
        else if (name.equalsIgnoreCase(SetTripleParamPanel.panelName))
            bp = new SetTripleParamPanel();
        else if (name.equalsIgnoreCase(AdjustPanel.panelName))
            bp = new AdjustPanel();
        else if (name.equalsIgnoreCase(DualAdjustPanel.panelName))
            bp = new DualAdjustPanel();
        else if (name.equalsIgnoreCase(AnalogReadoutPanel.panelName))
            bp = new AnalogReadoutPanel();
        else if (name.equalsIgnoreCase(MathAnalogReadoutPanel.panelName))
            bp = new MathAnalogReadoutPanel();
        else if (name.equalsIgnoreCase(BitsReadoutPanel.panelName))
            bp = new BitsReadoutPanel();
        else if (name.equalsIgnoreCase(EfficiencyReadoutPanel.panelName))
            bp = new EfficiencyReadoutPanel();
        else if (name.equalsIgnoreCase(MathBitsReadoutPanel.panelName))
            bp = new MathBitsReadoutPanel();

        return bp;
    }

    /**
     * Ties the panel to this window's script, appends it, sizes and places it, then updates
     * needData. Returns its argument, so callers can keep the new panel. A null argument changes
     * nothing.
     */
    public BasicPanel addPanel(BasicPanel bp) {
        if (bp != null) {
            bp.setScript(script);
            panelList.add(bp);
            sizePanels(true);
            layoutPanels();
            setNeedDate();
        }
        return bp;
    }

    /**
     * Rebuilds the menu from PANELS. The text before the colon becomes a submenu, and each item
     * after it becomes a menu item with command "Panel:" plus the item text. "Charts: Charting,
     * Dual charting" gives a Charts submenu with the commands "Panel:Charting" and "Panel:Dual
     * charting".
     */
    private void prepareAddPopupMenu() {
        addPopupMenu.removeAll();

        for (String group : PANELS) {
            int colon = group.indexOf(':');
            JMenu menu = new FontAdjust.FontMenu(group.substring(0, colon).trim());
            addPopupMenu.add(menu);

            for (String item :  group.substring(colon+1).split("[,;]+")) {
                item = item.trim();
                JMenuItem mi = new FontAdjust.FontMenuItem(item);
                mi.setActionCommand("Panel:" + item);
                mi.addActionListener(this);
                menu.add(mi);
            }
        }
    }

    /**
     * Offers every grid from 1×1 up to 8 rows by 12 columns. The command "G:3:4" means 3 rows and
     * 4 columns.
     */
    private void prepareGridPopupMenu() {
        gridPopupMenu.removeAll();

        for (int r=0; r<8; r++) {
            JMenu menu = new FontAdjust.FontMenu("Rows: " + (r+1));
            gridPopupMenu.add(menu);

            for (int c=0; c<12; c++) {
                JMenuItem mi = new FontAdjust.FontMenuItem("Columns: " + (c + 1));
                mi.setActionCommand("G:" + (r + 1) + ":" + (c + 1));
                mi.addActionListener(this);
                menu.add(mi);
            }
        }
    }

    /**
     * Sizes before laying out, so the panels already have their new preferred sizes when they are
     * placed. gridLabel is null in single windows, so the label text is set only for the grid.
     */
    public void setPanelGrid(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        sizePanels(true);
        layoutPanels();
        if (gridLabel != null)
            gridLabel.setText("Grid layout: " + rows + " \u00D7 " + columns);
    }

    /**
     * Dispatches on the command string. "G:r:c" splits on colons and spaces into ["G", r, c]. For
     * "Panel:", the 6-character prefix is cut off, leaving the menu item text for createPanel.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().startsWith("G:")) {
            String [] s = e.getActionCommand().split("[: ]+");
            setPanelGrid(Integer.parseInt(s[1]),Integer.parseInt(s[2]));
        } else if (e.getActionCommand().startsWith("Panel:")) {
            BasicPanel bp = createPanel(e.getActionCommand().substring(6));
            addPanel(bp);
        } else if (e.getActionCommand().equals("timer")) {
            update();
        } else if (e.getActionCommand().equals("reset")) {
            reset();
        }
    }

    /**
     * Passes a system state change to every held panel, including panels outside the visible grid.
     */
    private void systemStateChangedHot() {
        for (BasicPanel bp: panelList)
            bp.systemStateChanged();
    }

    public boolean isSinglePanel() {
        return single;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Returns the existing grid window after requesting focus. Otherwise it builds one placed up
     * and left of the popups button by 750 and 400 px (1.5 widths and 1.33 heights), clamped to
     * the top-left of the screen. The method is synchronized on the class, so concurrent callers
     * get the same instance.
     */
    public synchronized static PopupGridPanel getPopup() {
        if (popupGridPanel != null) {
            popupGridPanel.requestFocus();
            return popupGridPanel;
        }

        popupGridPanel = new PopupGridPanel(false);

        Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
        p.translate(-GRID_WIDTH*3/2, -GRID_HEIGHT*4/3);
        if (p.y < 0)
            p.y = 0;
        if (p.x < 0)
            p.x = 0;
        popupGridPanel.setLocation(p);

        popupGridPanel.setVisible(true);
        return popupGridPanel;
    }

    /**
     * Appends one line per panel. The grid window first adds "#GridPanel rows columns" and
     * prefixes each panel command with "#GridPanel ". A single window prefixes with "#SinglePanel
     * x y width height" from its current screen position, so the window must be showing.
     */
    private void generateScript(List<String> list) {
        StringBuilder sb = new StringBuilder();

        if (!single)
            list.add("#GridPanel " + rows + " " + columns);
        for (BasicPanel bp: panelList) {
            if (single) {
                sb.append("#SinglePanel ");
                sb.append(getLocationOnScreen().x);
                sb.append(" ");
                sb.append(getLocationOnScreen().y);
                sb.append(" ");
                sb.append(getWidth());
                sb.append(" ");
                sb.append(getHeight());
                sb.append(" ");
            } else
                sb.append("#GridPanel ");

            sb.append(bp.generateScriptCmd());

            list.add(sb.toString());
            // Empties the builder so the next panel's line starts fresh.
            sb.setLength(0);
        }
    }

    /**
     * Passes a system state change to the grid window, if it exists, and to every open single
     * window.
     */
    public static void systemStateChanged() {
        if (popupGridPanel != null)
            popupGridPanel.systemStateChangedHot();
        if (popupSinglePanel.size() > 0)
            for (PopupGridPanel pgp : popupSinglePanel)
                pgp.systemStateChangedHot();
    }

    /**
     * Collects all popup state as script lines. For the grid it writes ";" comment lines, a
     * "#ShowPopupSystem GridPanel x y w h" line, a bare "#GridPanel", then the grid's own lines.
     * It then writes every single window's lines. With no window open, the list is empty.
     */
    public static List<String> generateScript() {
        List<String> list = new ArrayList<>();

        if (popupGridPanel != null) {
            list.add(";");
            list.add("; Grid panel including all panels in it");
            list.add("#ShowPopupSystem GridPanel " + popupGridPanel.getLocationOnScreen().x + " "
                    + popupGridPanel.getLocationOnScreen().y + " " + popupGridPanel.getWidth() + " " + popupGridPanel.getHeight());
            list.add("#GridPanel");
            popupGridPanel.generateScript(list);
        }
        if (popupSinglePanel.size() > 0) {
            list.add(";");
            list.add("; Single panels");
            for (PopupGridPanel pgp : popupSinglePanel)
                pgp.generateScript(list);
        }

        return list;
    }

    /**
     * Calls alignGrid on the grid window only, when one is open, so single windows are never
     * aligned.
     */
    public static void alignGridAll(int pixels) {
        if (popupGridPanel != null)
            popupGridPanel.alignGrid(pixels);
    }
}
