/*
 * Provides the pane where the user builds the list of instruments to connect: a table bound to the
 * shared InterfaceThreads.loadDeviceConfig model, serial scan settings above it and a row of
 * controls below it. getPanel must run first, since it creates every control the other methods
 * use. All buttons, menu items and fields are routed through actionPerformed by their action
 * command string. A half second timer runs only while the pane is selected; it keeps the Reconnect
 * button disabled during logging and fills the device combobox once interface initialization has
 * finished. Leaving the pane saves the table as the default configuration, and Reconnect saves it,
 * restarts the interfaces and switches to the Commands pane.
 */
package dk.talrozo.main;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.VXI11Discovery;
import dk.talrozo.devices.LoadDeviceConfig;
import dk.talrozo.devices.ManageDeviceDefinitions;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.TableCellRenderer;

/**
 * Registered as the action listener of its own controls, so one dispatch method handles every
 * command; the pane keeps only view state, while the device rows live in loadDeviceConfig.
 */
public class PaneLoadDevices implements Main.PaneInterface, ActionListener {

    private JPanel mainPanel = null;
    private JTable table = null;
    private JCheckBox serialScanCheckBox = null;
    private JTextField excludeSerialTextField = null;
    private JTextField filterTextField = null;
    private JComboBox<String> deviceSelectComboBox = null;
    private JButton reconnectButton = null;
    /**
     * True until the combobox has been filled once; inititalDeviceInit clears it so that fill
     * happens only one time.
     */
    private boolean starting = true;
    /**
     * Created in the constructor but started only by select and stopped by deselect, so the
     * periodic updates run only while the pane is shown.
     */
    private Timer timer = null;
    /**
     * Shared menu for the port and address pickers; it is emptied and rebuilt every time it is
     * shown.
     */
    private JPopupMenu popupMenu = null;
    /**
     * Only the latest notes window is kept, so opening another one disposes the previous one.
     */
    private PopupNotes popupNotes = null;
    private JPopupMenu newPopupMenu = null;
    private JMenuItem previewMenuItem = null;
    /**
     * Held so that choosing New or GPIB again disposes the previous window instead of stacking a
     * second one.
     */
    private PopupNewDevice popupNewDevice = null;
    private PopupGpibConfig popupGpibConfig = null;
    
    PaneLoadDevices() {
        // javax.swing.Timer fires on the Swing event thread, so timerUpdate may touch components
        // directly every 500 ms.
        timer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                timerUpdate();
            }
        });
    }

	@Override
	public int getHotKey() {
		// Key used to select this pane, returned as a char widened to int.
		return 'L';
	}
    
    /**
     * Fill the combobox with all known devices, or with the filtered list of
     * devices when a filter is given.
     *
     * @param filter Filter text, if empty no filter is applied
     */
    private void fillComboBox(String filter) {
        // Cleared first so the list is rebuilt rather than appended to.
        deviceSelectComboBox.removeAllItems();
        // Only the unfiltered list gets the extra Search socket entry at the top; with a filter,
        // only the names returned by getFilteredDeviceList are offered.
        if (filter.length() == 0) {
            deviceSelectComboBox.addItem("Search socket");
            for (String s : Support.manageDeviceDefinitions.getDeviceList()) {
                deviceSelectComboBox.addItem(s);
            }
        } else {
            // The filtered list is computed from the field's current text, not from the trimmed
            // argument.
            for (String s : Support.manageDeviceDefinitions.getFilteredDeviceList(filterTextField.getText())) {
                deviceSelectComboBox.addItem(s);
            }
        }
    }

    /**
     * Shows the error lines in one modal dialog; it does nothing until getPanel has built the
     * panel or while the panel is hidden, so errors raised while the pane is off screen are
     * dropped.
     */
    public void errorNotification(List<String> list) {
        if (mainPanel == null || !mainPanel.isVisible()) {
            return;
        }
        // Lines are joined with <br> and prefixed with <html> so the JLabel renders them on
        // separate lines; for example [a, b] becomes <html>a<br>b.
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) {
                sb.append("<br>");
            }
            sb.append(s);
        }
        sb.insert(0, "<html>");
        JOptionPane.showMessageDialog(mainPanel, new JLabel(sb.toString()), "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Handle action events generated by the GUI controls
     *
     * @param event Event data
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Each branch returns after handling its command; an unknown command falls through every
        // test and is ignored.
        String cmd = event.getActionCommand();
        if (cmd.equals("Filter")) {
            // Trimmed, so a filter made only of spaces restores the full list, including Search
            // socket.
            fillComboBox(filterTextField.getText().trim());
            return;
        }
        if (cmd.equals("Add")) {
            // Adds the combobox's current entry to the model, then selects the new row;
            // selectedDevice finds it by equality.
            String s = (String) deviceSelectComboBox.getSelectedItem();
            LoadDeviceConfig.LoadDevice ld = InterfaceThreads.loadDeviceConfig.addDevice(s);
            selectedDevice(ld);
            return;
        }
        if (cmd.equals("Remove")) {
            List<Integer> toRemove = new ArrayList() ;
            // Rows are collected from last to first, so the indices are descending; removing the
            // highest index first keeps the lower indices pointing at the same rows. For example,
            // selected rows 1 and 3 are removed as 3 and then 1.
            for (int i = table.getRowCount() - 1; i >= 0; i--) {
                if (table.isRowSelected(i)) {
                    toRemove.add(i);
                }
            }
            // Zero or one marked row is removed without asking; two or more need Yes in the
            // confirmation dialog, and No removes nothing.
            if (toRemove.size() <= 1
                    || JOptionPane.showConfirmDialog(mainPanel, "Remove all marked devices", "Confirm",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                for (int i : toRemove) {
                    InterfaceThreads.loadDeviceConfig.removeDevice(i);
                }
            }
            // The selection is cleared in every case, and a table left empty reopens the help
            // dialog that offers network discovery.
            table.clearSelection();
            if (InterfaceThreads.loadDeviceConfig.getRowCount() == 0) {
                showHelpPopup();
            }
            return;
        }
        if (cmd.equals("SortDevice")) {
            InterfaceThreads.loadDeviceConfig.sortDevice();
            return;
        }
        // The command string is spelled SortAddres and must match the action command set on the
        // sort address button.
        if (cmd.equals("SortAddres")) {
            InterfaceThreads.loadDeviceConfig.sortAddress();
            return;
        }
        if (cmd.equals("Reconnect")) {
            // Any configuration error blocks the reconnect and is shown instead; nothing is saved
            // in that case.
            List<String> list = InterfaceThreads.loadDeviceConfig.getErrors();
            if (list != null && list.size() > 0) {
                errorNotification(list);
                return;
            }
            // The table is saved as the default before the interfaces restart, and the view then
            // moves to the Commands pane.
            InterfaceThreads.loadDeviceConfig.saveDefault();
            InterfaceThreads.startInterface();
            Main.selectPane("Commands");
        return;
        }
        if (cmd.equals("Scan")) {
            // Reached from a click on the checkbox, Enter in the exclude field, or either control
            // losing focus; both settings are pushed together every time.
            InterfaceThreads.loadDeviceConfig.setSearchSerialPorts(serialScanCheckBox.isSelected());
            InterfaceThreads.loadDeviceConfig.setExcludedSerialPorts(excludeSerialTextField.getText());
            return;
        }
        if (cmd.equals("New")) {
            // At most one new device window exists: a previous one is hidden and disposed before a
            // fresh one is created.
            if (popupNewDevice != null) {
                popupNewDevice.setVisible(false);
                popupNewDevice.dispose();
            }
            popupNewDevice = new PopupNewDevice();
            popupNewDevice.setLocationRelativeTo(mainPanel);
            popupNewDevice.setVisible(true);
            return;
        }
        if (cmd.equals("Setup")) {
        	previewSetup() ;
        	return ;
        }
        if (cmd.equals("GPIB")) {
            // Same replace the previous window rule as for New.
            if (popupGpibConfig != null) {
                popupGpibConfig.setVisible(false);
                popupGpibConfig.dispose();
            }
            popupGpibConfig = new PopupGpibConfig();
            popupGpibConfig.setLocationRelativeTo(mainPanel);
            popupGpibConfig.setVisible(true);
            return;
        }
        if (cmd.equals("Doc")) {
        	// Opens three documentation pages in turn; they share one try block, so a failure on
        	// any page skips the pages after it and only prints the stack trace.
        	Desktop dt = Desktop.getDesktop() ;
        	if (dt != null) {
        		try {
                    dt.browse(new URI("https://docs.example/project/TestControllerFunctions%20UK.html")) ;
                    dt.browse(new URI("https://docs.example/project/TestControllerConfigDevice%20UK.html")) ;
                    dt.browse(new URI("https://docs.example/project/TestControllerConfigDevice2%20UK.html")) ;
        		}
        		catch (Exception ex) {
        			ex.printStackTrace(System.out);
        		}
        	}
        	return ;
        }
        if (cmd.equals("ChangedDevice")) {
            // Runs on every combobox selection change, so the preview menu item is enabled only
            // when hasPreview finds both a definition and a device interface for the selected
            // name.
            previewMenuItem.setEnabled(hasPreview()) ;
            return ;
        }
    }
    
    /**
     * Resolves the selected name to a definition and then to a device interface, returning
     * silently if any step finds nothing; otherwise it shows the modes, setup, notes and test
     * popups for that definition, anchored to the command pane's mode button.
     */
    private void previewSetup() {
    	String name = (String) deviceSelectComboBox.getSelectedItem() ;
    	if (name == null || name.length() == 0) {
    		return ;
    	}
    	ManageDeviceDefinitions.DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(name) ;
    	if (def == null) {
    		return ;
    	}
    	DeviceInterface di = InterfaceThreads.findDeviceInterfaceFromDeviceDefinition(def) ;
    	if (di == null) {
    		return ;
    	}
    	// The interface is bound to the definition before any popup is opened from it.
    	di.setDef(def);
    	di.showModesPopup(Support.paneCommand.modeButton);
    	di.showSetupPopup(Support.paneCommand.modeButton);
    	showNotes(def) ;
    	PopupTestInterface testInterfacePopup = new PopupTestInterface(Support.paneCommand.modeButton, di, true) ;
    	testInterfacePopup.setVisible(true) ;
    }
    
    /**
     * Follows the same lookup chain as previewSetup, so the menu item is enabled exactly when
     * previewSetup would get past its checks; it also calls setDef on the found interface as a
     * side effect.
     */
    private boolean hasPreview() {
    	String name = (String) deviceSelectComboBox.getSelectedItem() ;
    	if (name == null || name.length() == 0) {
    		return false ;
    	}
    	ManageDeviceDefinitions.DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(name) ;
    	if (def == null) {
    		return false ;
    	}
    	DeviceInterface di = InterfaceThreads.findDeviceInterfaceFromDeviceDefinition(def) ;
    	if (di == null) {
    		return false ;
    	}
    	di.setDef(def);
    	return true ;
    }
    
    /**
     * True when the definition has a non-empty #noteImages or a non-empty #notes item, the two
     * items that showNotes acts on; a null definition gives false.
     */
    private boolean hasNotes(ManageDeviceDefinitions.DeviceDefinition def) {
    	if (def == null)
    		return false ;
        String s = def.getItem("#noteImages");
        if (s != null && s.length() > 0) {
        	return true ;
        }
        s = def.getItem("#notes");
        if (s == null || s.length() == 0) {
            return false;
        }
        return true ;
    }

    /**
     * Lookup the pictures and show the images and the notes if any
     *
     * @param def DeviceDefinition
     */
    private void showNotes(ManageDeviceDefinitions.DeviceDefinition def) {
        if (def == null) {
            return;
        }
        // Images are shown even when there are no text notes. The item is split into lines and
        // each line into quote-aware parts, so every part is one image name added to the shared
        // image popup.
        String s = def.getItem("#noteImages");
        if (s != null && s.length() > 0) {
            PopupImage pi = PopupImage.getPopup() ;
            pi.setShowFirstLoaded() ;
            for (String ss: s.split("[\n]")) {
                for (String sss : Support.splitWithQuotes(ss)) {
                    pi.addImage(sss) ;
                }
            }
            pi.showDefault(false);
        }
        s = def.getItem("#notes");
        if (s == null || s.length() == 0) {
            return;
        }
        // Only reached when #notes is non-empty; any previous notes window is disposed so that
        // only one remains.
        if (popupNotes != null) {
            popupNotes.setVisible(false);
            popupNotes.dispose();
        }
        popupNotes = new PopupNotes(def);
        popupNotes.setLocationRelativeTo(mainPanel);
        popupNotes.setVisible(true);
    }

    /**
     * Set selection to newly added device. This will also scroll the table to
     * its last row.
     *
     * @param device The newly added device
     */
    private void selectedDevice(LoadDeviceConfig.LoadDevice device) {
        // Scans every row without stopping and selects each row equal to the device; the scroll
        // always goes to the table's last row, not to the matched row.
        for (int i = 0; i < InterfaceThreads.loadDeviceConfig.getRowCount(); i++) {
            if (InterfaceThreads.loadDeviceConfig.getIndex(i).equals(device)) {
                table.setRowSelectionInterval(i, i);
                table.scrollRectToVisible(table.getCellRect(table.getRowCount() - 1, 0, true));
            }
        }
    }

    /**
     * Setup the scrollable table so that the last added device is visible.
     */
    public void scrollTable() {
        // Each call adds another listener. On every resize of the table the last row is selected
        // and scrolled into view, so the view follows the end of the table.
        table.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
                table.scrollRectToVisible(table.getCellRect(table.getRowCount() - 1, 0, true));
                table.invalidate();
            }
        });
    }

    /**
     * Show popup with existing COM ports for selection. Place the result back
     * into the target text field.
     *
     * @param target Selection result is place here
     */
    private void showComPopup(final JTextField target) {
        // Rebuilt on each call so it lists the ports present now; each item shows the port name
        // but carries the device name as its action command, and that device name is what gets
        // written into the field.
        popupMenu.removeAll();
        for (CommInterface port : SerialInterface.getSerialPorts(".*", false)) {
            JMenuItem mi = new FontAdjust.FontMenuItem(port.getName());
            mi.setActionCommand(port.getDeviceName());
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    target.setText(e.getActionCommand());
                }
            });
            popupMenu.add(mi);
        }
        // Shown 180 pixels to the right of the field's origin, level with its top edge.
        popupMenu.show(target, 180, 0);
    }

    /**
     * Show popup with the IP address and host name of the address in the
     * target text field. Place the result back into the target text field.
     *
     * @param target Selection result is place here
     */
    private void showSocketPopup(final JTextField target) {
        // Cleared first, so with empty text or a host that cannot be resolved the menu is left
        // empty and is not shown.
        popupMenu.removeAll();
        String s = target.getText().trim() ;
        if (s.length() == 0) {
        	return ;
        }
        InetAddress ia = null ;
        try {
			// getByName parses a literal address or resolves a host name, which may perform a
			// network lookup.
			ia = InetAddress.getByName(s) ;
		} catch (UnknownHostException e1) {
			return ;
		}
        // Offers both forms of the resolved address, and picking one replaces the field text; for
        // example, a typed host name can be swapped for its numeric address.
        JMenuItem mi = new FontAdjust.FontMenuItem("IP: " + ia.getHostAddress());
            mi.setActionCommand(ia.getHostAddress());
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    target.setText(e.getActionCommand());
                }
            });
            popupMenu.add(mi);
            mi = new FontAdjust.FontMenuItem("Name: " + ia.getHostName());
            mi.setActionCommand(ia.getHostName());
            mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    target.setText(e.getActionCommand());
                }
            });
            popupMenu.add(mi);
        popupMenu.show(target, 180, 0);
    }

    @Override
    public String getTitle() {
        return "Load devices";
    }

    /**
     * Combobox cell editor for the port type column. The contents of the
     * combobox depends on the currently selected associate row.
     */
    public static class PortTypeCellEditor extends DefaultCellEditor {

        /**
         * Cell editor for the JComboBox typed column, registered on the table in getPanel.
         */
        public PortTypeCellEditor() {
            super(new FontAdjust.FontComboBox());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (editor instanceof JComboBox) {
                JComboBox<String> cb = (JComboBox<String>) editor;
                // The combobox is refilled on every edit from the port list of the row being
                // edited, so different rows can offer different choices; up to 20 entries show
                // without scrolling, and the cell's current value is then reselected.
                cb.removeAllItems();
                cb.setMaximumRowCount(20);
                for (String s : InterfaceThreads.loadDeviceConfig.getIndex(row).getPortList()) {
                    cb.addItem(s);
                }
                cb.setSelectedItem(value);
                return (editor);
            } else {
                return (editor);
            }
        }
    }

    /**
     * Return a Swing panel with all devices, this includes the table and the
     * controls.
     *
     * @return Swing panel ready for display.
     */
    @Override
    public JPanel getPanel() {
        // Every call builds a new panel and new controls, replacing the fields the other methods
        // use.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());

        JPanel serialPanel = new JPanel();
        serialScanCheckBox = new FontAdjust.FontCheckBox("Scan serial ports");
        serialScanCheckBox.setActionCommand("Scan");
        serialScanCheckBox.addActionListener(this);
        // The controls start from the values stored in the configuration.
        serialScanCheckBox.setSelected(InterfaceThreads.loadDeviceConfig.isSearchSerialPorts());
        serialScanCheckBox.setToolTipText("Scan serial port for 9600 baud devices that answer on *IDN? command");
        // Losing focus also commits the setting through the Scan command, the same path a click
        // takes.
        serialScanCheckBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                actionPerformed(new ActionEvent(serialScanCheckBox, 0, "Scan"));
            }
        });
        serialPanel.add(serialScanCheckBox);
        serialPanel.add(Box.createHorizontalStrut(50));
        JLabel label = new FontAdjust.FontLabel("Exclude these ports from scan:");
        serialPanel.add(label);
        excludeSerialTextField = new FontAdjust.FontTextField(50);
        excludeSerialTextField.setText(InterfaceThreads.loadDeviceConfig.getExcludedSerialPorts());
        excludeSerialTextField.setActionCommand("Scan");
        excludeSerialTextField.addActionListener(this);
        excludeSerialTextField.setToolTipText("These ports are not scanned, they can be assigned in the table below");
        // Leaving the field commits the exclude list just as Enter does.
        excludeSerialTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                actionPerformed(new ActionEvent(excludeSerialTextField, 0, "Scan"));
            }
        });
        serialPanel.add(excludeSerialTextField);
        // Row 0 spans ten grid columns, so the serial settings sit above the table and the control
        // row.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 10;
        c.fill = GridBagConstraints.BOTH;
        mainPanel.add(serialPanel, c);
        table = new FontAdjust.FontTable() {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                // Column 0 is left aligned with a 10 pixel indent, and all other columns are
                // centered.
                Component comp = super.prepareRenderer(renderer, row, col);
                if (comp instanceof JLabel) {
                    JLabel label = (JLabel) comp;
                    if (col == 0) {
                        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
                        label.setHorizontalAlignment(JLabel.LEFT);
                    } else {
                        label.setHorizontalAlignment(JLabel.CENTER);
                    }
                }
                // Cells whose background is not the selection color get striped: rows 0, 4, 8 and
                // so on use the alternate color and all other rows the text background. The
                // selection color is captured from the table below, so this comparison is what
                // tells selected cells apart.
                if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground)) {
                    comp.setBackground(row % 4 == 0 ? Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
                }
                // An invalid device marks its column 2 cell with the error background, overriding
                // both the selection color and the striping.
                if (col == 2 && !InterfaceThreads.loadDeviceConfig.getIndex(row).isValid()) {
                    comp.setBackground(Support.colorScheme.errorBackground);
                }
                return (comp) ;
            }

            ;
        };
        // Editor for String columns; its mouse listener lets a popup trigger on the address cell
        // open a port picker.
        DefaultCellEditor ce = new Support.AutoSelectCellEditor();
        ce.getComponent().addMouseListener(new MouseAdapter() {

            // The row and column come from the table's current selection, not from the mouse
            // position.
            private void trig(MouseEvent e) {
                int row = table.getSelectedRow();
                int column = table.getSelectedColumn();
                LoadDeviceConfig.LoadDevice di = InterfaceThreads.loadDeviceConfig.getIndex(row);
                // For serial port types in column 2, the COM port popup fills the editor's text
                // field; for socket type rows the editor component is only fetched, so no menu
                // appears.
                if (column == 2 && (di.getPortType() == ManageDeviceDefinitions.PortType.Serial
                        || di.getPortType() == ManageDeviceDefinitions.PortType.SerialFixedBaud
                        || di.getPortType() == ManageDeviceDefinitions.PortType.SerialNoBaud)) {
                    Support.AutoSelectCellEditor dce = (Support.AutoSelectCellEditor) table.getCellEditor(row, column);
                    JTextField tf = dce.getEditorComponent();
                    showComPopup(tf);
                } else if (column == 2 && (di.getPortType() == ManageDeviceDefinitions.PortType.Socket
                        || di.getPortType() == ManageDeviceDefinitions.PortType.LXI
                        || di.getPortType() == ManageDeviceDefinitions.PortType.UDP)) {
                    Support.AutoSelectCellEditor dce = (Support.AutoSelectCellEditor) table.getCellEditor(row, column);
                    dce.getEditorComponent();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Popup triggers arrive on mouse press on some platforms and on release on others,
                // so both events are checked.
                if (e.isPopupTrigger()) {
                    trig(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    trig(e);
                }
            }

            ;
        }
        );
        table.setDefaultEditor(String.class, ce);
        // Stored so the renderer can tell selected cells from unselected ones by their background
        // color.
        Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
        Support.colorScheme.selectedCellForeground = table.getSelectionForeground();
        // With auto resize off, the six fixed widths (200, 150, 200, 80, 80, 60) hold and the
        // scroll pane scrolls horizontally when needed.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setColumnModel(new Support.WidthTableColumnModel(new int[]{200, 150, 200, 80, 80, 60}));
        // The table shows the shared configuration directly and has no sorter, so the view row
        // indices used by Remove and the popups equal the model indices.
        table.setModel(InterfaceThreads.loadDeviceConfig);
        // Cells whose column class is JComboBox use the per-row port type editor.
        table.setDefaultEditor(JComboBox.class, new PortTypeCellEditor());
        // Reordering is disabled because the code addresses columns by fixed index: 2 for the port
        // popups and validity color, 5 for notes.
        table.getTableHeader().setReorderingAllowed(false);
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a single left click acts; in column 5 it opens the notes of that row's
                // device, looked up by its device name, when the row reports notes.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                if (e.getClickCount() != 1) {
                    return;
                }
                JTable source = (JTable) e.getSource();
                int row = source.rowAtPoint(e.getPoint());
                int column = source.columnAtPoint(e.getPoint());
                switch (column) {
                    case 5:
                        LoadDeviceConfig.LoadDevice loadDevice = InterfaceThreads.loadDeviceConfig.getIndex(row) ;
                        if (!loadDevice.hasNotes())
                        	return ;
                        ManageDeviceDefinitions.DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(loadDevice.getDevice()) ;
                        showNotes(def);
                }
            }

            ;
        }
        );
        // Row 1 holds the table, and its weights give it all spare space.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 10;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.BOTH;
        mainPanel.add(new JScrollPane(table), c);

        // n advances one grid column per control, laying out the bottom row from left to right.
        int n = 0;
        label = new FontAdjust.FontLabel("Filter: ");
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.weightx = 0.0;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(label, c);
        filterTextField = new FontAdjust.FontTextField(10);
        filterTextField.setActionCommand("Filter");
        filterTextField.addActionListener(this);
        filterTextField.setToolTipText("Filter the list of devices");
        // Leaving the filter field refilters, just as Enter does.
        filterTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                actionPerformed(new ActionEvent(filterTextField, 0, "Filter"));
            }
        });
        // Context menu shared by the filter field and the combobox.
        newPopupMenu = new JPopupMenu();
        previewMenuItem = new FontAdjust.FontMenuItem("Preview mode, setup and notes popups") ;
        previewMenuItem.addActionListener(this);
        previewMenuItem.setActionCommand("Setup");
        newPopupMenu.add(previewMenuItem);
        JMenuItem mi = new FontAdjust.FontMenuItem("Create new SCPI device definition") ;
        mi.addActionListener(this);
        mi.setActionCommand("New");
        newPopupMenu.add(mi);
        mi = new FontAdjust.FontMenuItem("Open definition documentation") ;
        mi.addActionListener(this);
        mi.setActionCommand("Doc");
        newPopupMenu.add(mi);
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.3;
        c.insets = new Insets(2, 2, 2, 2);
        filterTextField.setComponentPopupMenu(newPopupMenu);
        mainPanel.add(filterTextField, c);
        deviceSelectComboBox = new FontAdjust.FontComboBox();
        deviceSelectComboBox.setMaximumRowCount(20);
        deviceSelectComboBox.setToolTipText("All known devices");
        // Selection changes reach actionPerformed as ChangedDevice and refresh the preview menu
        // item.
        deviceSelectComboBox.setActionCommand("ChangedDevice") ;
        deviceSelectComboBox.addActionListener(this);
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.weightx = 0.3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 2, 2, 2);
        deviceSelectComboBox.setComponentPopupMenu(newPopupMenu) ;
        mainPanel.add(deviceSelectComboBox, c);
        JButton addButton = new FontAdjust.FontButton("Add");
        addButton.addActionListener(this);
        addButton.setActionCommand("Add");
        addButton.setToolTipText("Add selected device to table");
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.weightx = 0.1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(addButton, c);
        JButton removeButton = new FontAdjust.FontButton("Remove");
        removeButton.addActionListener(this);
        removeButton.setActionCommand("Remove");
        removeButton.setToolTipText("Remove one or more selected lines from the table");
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.weightx = 0.1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(removeButton, c);
        JButton gpibButton = new FontAdjust.FontButton("GPIB");
        gpibButton.addActionListener(this);
        gpibButton.setActionCommand("GPIB");
        gpibButton.setToolTipText("Configure GPIB interfaces");
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.weightx = 0.1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(gpibButton, c);
        JButton sortDeviceButton = new FontAdjust.FontButton("Sort device");
        sortDeviceButton.addActionListener(this);
        sortDeviceButton.setActionCommand("SortDevice");
        sortDeviceButton.setToolTipText("Sort table on device name");
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.weightx = 0.1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(sortDeviceButton, c);
        JButton sortAddressButton = new FontAdjust.FontButton("Sort address");
        sortAddressButton.addActionListener(this);
        sortAddressButton.setActionCommand("SortAddres");
        sortAddressButton.setToolTipText("Sort table on device address");
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.weightx = 0.1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(sortAddressButton, c);
        reconnectButton = new FontAdjust.FontButton("Reconnect");
        reconnectButton.addActionListener(this);
        reconnectButton.setActionCommand("Reconnect");
        reconnectButton.setToolTipText("Disconnect all devices and reconnect using the current table");
        c = new GridBagConstraints();
        c.gridx = n++;
        c.gridy = 2;
        c.weightx = 0.1;
        c.insets = new Insets(2, 2, 2, 2);
        mainPanel.add(reconnectButton, c);
        // Added to the panel once and reused by the port and address pickers.
        popupMenu = new JPopupMenu();
        mainPanel.add(popupMenu);
        return (mainPanel);
    }

    /**
     * Initialize after interface thread has been started
     */
    private void inititalDeviceInit() {
        // Fills the combobox once, the first time it runs after interface initialization has
        // ended; both the timer and change notifications call it, so whichever comes first does
        // the fill.
        if (starting && !InterfaceThreads.inInitialization()) {
            fillComboBox("");
            starting = false;
        }
    }

    @Override
    public void changeDevicesOrTable(Support.UpdateType type) {
        // StartInit is ignored; any other update may trigger the one-time combobox fill.
        if (type.equals(Support.UpdateType.StartInit)) {
            return;
        }
        inititalDeviceInit();
    }

    /**
     * Called every half second to update some GUI fields
     */
    private void timerUpdate() {
        // Reconnect is disabled while logging is active and enabled again once it stops, checked
        // on every tick.
        reconnectButton.setEnabled(!InterfaceThreads.isLogging());
        inititalDeviceInit();
    }

    public void showHelpPopup() {
        // OK runs network discovery; Cancel leaves the table unchanged.
        int i = JOptionPane.showConfirmDialog(mainPanel,
                "<html>Use combobox and Add button at the bottom to add equipment.<br>"
                + "Then fill the address field with a IP address or serial port name.<br><br>"
                + "To automatic add LXI compliant network connected devices:<ul><li>Turn them on<li>Wait until they are ready<li>Press OK button<li>Wait a few seconds</ul>",
                "Add devices", JOptionPane.OK_CANCEL_OPTION);
        if (i == JOptionPane.OK_OPTION) {
            VXI11Discovery dis = new VXI11Discovery();
            // Each discovered device with a known definition is added under that definition's
            // device name and takes its address from the discovery result; devices without a
            // definition are skipped.
            for (VXI11Discovery.Device d : new ArrayList<VXI11Discovery.Device>(dis.getDevices())) {
                ManageDeviceDefinitions.DeviceDefinition def = d.getDeviceDefinition();
                if (def != null) {
                    LoadDeviceConfig.LoadDevice ld = InterfaceThreads.loadDeviceConfig.addDevice(def.getDeviceName());
                    String s = d.getSerialAddress() ;
                    ld.setAddress(s);
                }
            }
        }
    }

    @Override
    public void select() {
        // The immediate update avoids waiting half a second for the first refresh; getPanel must
        // already have run, since timerUpdate uses the reconnect button.
        timer.start();
        timerUpdate();
        // An empty table opens the help dialog every time the pane is selected.
        if (InterfaceThreads.loadDeviceConfig.getRowCount() == 0) {
            showHelpPopup();
        }
    }

    @Override
    public void deselect() {
    	// Leaving the pane saves the table as the default even without a reconnect, then stops the
    	// periodic updates.
    	InterfaceThreads.loadDeviceConfig.saveDefault();
        timer.stop();
    }

}
