/*
 * Edits the shared remapper table that assigns handles to devices. changeDevicesOrTable fills a
 * combo box with every current device, each wrapped in a DeviceItem that supplies a readable
 * label. The Add, Add all, Remove and two Sort buttons all go through actionPerformed, which picks
 * the action by its command string and calls the remapper. The table shows the remapper directly
 * as its model, so its contents change as the remapper does. Leaving the pane saves the remapper
 * defaults.
 */
package dk.talrozo.main;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

//This pane lets devices be mapped to handles
public class PaneRemap implements Main.PaneInterface, ActionListener {
    private JPanel mainPanel;
    private JTable table;
    private JScrollPane scrollPane;
    /**
     * Holds DeviceItem wrappers, rebuilt from the device list on every non-StartInit update.
     */
    private JComboBox<DeviceItem> devicesComboBox;

    @Override
    public String getTitle() {
        return "Remap handles";
    }

    @Override
    public int getHotKey() {
        return KeyEvent.VK_P;
    }
    
    /**
     * Wraps a device so the combo box shows a descriptive label while the Add actions can still
     * reach the device itself.
     */
    private class DeviceItem {
    	private DeviceInterface di;
    	
    	DeviceItem(DeviceInterface di) {
    		this.di = di;
    	}
    	
    	public DeviceInterface getDevice() {
    		return di;
    	}
    	
        @Override
        public String toString() { 
        	StringBuilder sb = new StringBuilder();
        	sb.append(di.getHandleName());
        	sb.append(": ");
        	sb.append(di.getDeviceName());
        	if (di.dt != null && di.dt.cPort != null) {
	        	sb.append(" on ");
	        	sb.append(di.dt.cPort.getDeviceName());
        	}
        	if (di.getSerialNumber() != null && di.getSerialNumber().length() > 0) {
	        	sb.append("  SN: ");
	        	sb.append(di.getSerialNumber());
        	}
        	return sb.toString(); 
        }
    }
  
    @Override
    public JPanel getPanel() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
        // Centers every label cell and shades rows 0, 4, 8 and so on, leaving cells that have the
        // selection color untouched.
        table = new FontAdjust.FontTable() {
        	@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				Component comp = super.prepareRenderer(renderer, row, col);
				if (comp instanceof JLabel) {
					((JLabel)comp).setHorizontalAlignment(SwingConstants.CENTER);
				}
            	if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground)) {
            		comp.setBackground(row%4 == 0 ? Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
            	}
            	return comp;
            }
        };
        scrollPane = new JScrollPane(table);
        
        
        // Overwrites the shared selection colors with this table's colors, which the renderer
        // above compares against.
        Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
        Support.colorScheme.selectedCellForeground = table.getSelectionForeground();
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Six column widths, the last of which is 0 so that column starts fully collapsed.
        table.setColumnModel(new Support.WidthTableColumnModel(new int[] { 200, 180, 80, 60, 150, 0 }));
        table.setModel(InterfaceThreads.remapper);
		// String cells are edited with AutoSelectCellEditor, and column reordering is disabled so
		// column positions stay fixed.
		table.setDefaultEditor(String.class, new Support.AutoSelectCellEditor());
        table.getTableHeader().setReorderingAllowed(false);
        GridBagConstraints c;

        // Table
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 8;
        c.gridheight = 1;
        c.insets = new Insets(2,2,2,2);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
		mainPanel.add(scrollPane, c);

		// Device selection box
        devicesComboBox = new FontAdjust.FontComboBox<>();
        devicesComboBox.setToolTipText("Select device to add");
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 3;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2,2,2,2);
		mainPanel.add(devicesComboBox, c);
		
		// Add device button
		JButton addButton = new FontAdjust.FontButton("Add");
		addButton.setToolTipText("Add selected device to list");
		addButton.setActionCommand("Add");
		addButton.addActionListener(this);
		c = new GridBagConstraints();
		c.gridx = 3;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.1;
        c.insets = new Insets(2,2,2,2);
		mainPanel.add(addButton, c);
		
		// Add all device button
		JButton addAllButton = new FontAdjust.FontButton("Add all");
		addAllButton.setToolTipText("Add all devices to list");
		addAllButton.setActionCommand("AddAll");
		addAllButton.addActionListener(this);
		c = new GridBagConstraints();
		c.gridx = 4;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.1;
        c.insets = new Insets(2,2,2,2);
		mainPanel.add(addAllButton, c);
		
		// Remove device button
		JButton removeButton = new FontAdjust.FontButton("Remove");
		removeButton.setToolTipText("Remove selected devices from list");
		c = new GridBagConstraints();
        removeButton.setActionCommand("Remove");
        removeButton.addActionListener(this);
		c.gridx = 5;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.1;
        c.insets = new Insets(2,2,2,2);
		mainPanel.add(removeButton, c);

		// Sort by name
		JButton sortNameButton = new FontAdjust.FontButton("Sort name");
		sortNameButton.setToolTipText("Sort list by device name and serial number");
		sortNameButton.setActionCommand("SortName");
		sortNameButton.addActionListener(this);
		c = new GridBagConstraints();
		c.gridx = 6;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.1;
        c.insets = new Insets(2,2,2,2);
		mainPanel.add(sortNameButton, c);
		
		
		// Sort by handle
		JButton sortHandleButton = new FontAdjust.FontButton("Sort handle");
		sortHandleButton.setToolTipText("Sort list by handle name");
		sortHandleButton.setActionCommand("SortHandle");
		sortHandleButton.addActionListener(this);
		c = new GridBagConstraints();
		c.gridx = 7;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.1;
        c.insets = new Insets(2,2,2,2);
		mainPanel.add(sortHandleButton, c);
		
        return mainPanel;
    }
    
    @Override
    public void changeDevicesOrTable(Support.UpdateType type) {
    	if (type.equals(Support.UpdateType.StartInit)) {
    		return;
    	}
    	// The list is cleared and refilled in the order given by getDevices, so it always mirrors
    	// the current devices rather than accumulating entries.
    	devicesComboBox.removeAllItems();
    	for(InterfaceThreads.DeviceThread dt: InterfaceThreads.getDevices()) {
    	   	devicesComboBox.addItem(new DeviceItem(dt.getDeviceInterface()));
    	}
    }

	@Override
	public void select() {
		// Do nothing
	}

	
	@Override
	public void deselect() {
		// Saves the remapper defaults each time the user leaves the pane; selecting the pane does
		// nothing.
		InterfaceThreads.remapper.saveDefault();
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getActionCommand().equals("Add")) {
			// Adds the device currently selected in the combo box.
			DeviceItem selected = (DeviceItem)devicesComboBox.getSelectedItem();
			if (selected != null) {
				InterfaceThreads.remapper.addDevice(selected.getDevice());
			}
		} else if (arg0.getActionCommand().equals("AddAll")) {
			// Only after the user answers yes, adds every combo box device in list order.
			if (JOptionPane.showConfirmDialog(mainPanel, "Add all devices", "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				for(int i = 0; i < devicesComboBox.getItemCount(); i++) {
					InterfaceThreads.remapper.addDevice(devicesComboBox.getItemAt(i).getDevice());
				}
			}
		} else if (arg0.getActionCommand().equals("Remove")) {
			List<Integer> toRemove = new ArrayList<Integer>();
			// Collects selected rows from the bottom up, so removing by index does not shift rows
			// still waiting to be removed. Example: with rows 1 and 3 selected, row 3 is removed
			// before row 1.
			for(int i = table.getRowCount()-1; i >= 0; i--) {
				if (table.isRowSelected(i)) {
					toRemove.add(i);
				}
			}
			// Asks for confirmation only when more than one row is marked; a single row is removed
			// directly, and with none nothing happens.
			if (toRemove.size() > 1 && JOptionPane.showConfirmDialog(mainPanel, "Remove all marked devices", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			} 
			for(int i : toRemove) {
				InterfaceThreads.remapper.removeDevice(i);
			}
		} else if (arg0.getActionCommand().equals("SortName")) {
			// Both sorts are done entirely by the remapper, and the table follows because the
			// remapper is its model.
			InterfaceThreads.remapper.sortName();
		} else if (arg0.getActionCommand().equals("SortHandle")) {
			InterfaceThreads.remapper.sortHandle();
		}
	}
}
