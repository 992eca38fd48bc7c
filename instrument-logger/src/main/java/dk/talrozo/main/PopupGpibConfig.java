/*
 * Shows a single window listing the GPIB controller interfaces held in
 * InterfaceThreads.sharedInterfaceList, which is used directly as the table model, so edits made
 * in the table act on that list. A combo box picks a controller type, and the Add button appends
 * an interface of that type. Remove deletes the selected rows. Every add or remove is followed by
 * saveDefault on the list. A custom renderer marks rows whose required settings are empty, and
 * opening a new window disposes of the earlier one through a static reference.
 */
package dk.talrozo.main;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.shared.SharedInterface;
import dk.talrozo.shared.SharedInterfaceAR488;
import dk.talrozo.shared.SharedInterfaceAR488Lan;
import dk.talrozo.shared.SharedInterfaceKeysightE5810;
import dk.talrozo.shared.SharedInterfaceNSGPIB232CT;
import dk.talrozo.shared.SharedInterfacePrologixEthernet;
import dk.talrozo.shared.SharedInterfacePrologixUSB;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * List of all available GPIB controller interfaces.
 */
public class PopupGpibConfig extends PopupBase implements ActionListener {

	/**
	 * The most recently opened instance. The constructor disposes of it before replacing it, so
	 * opening the popup again closes the previous window.
	 */
	private static PopupGpibConfig showGpibConfig = null;
	
	private JTable table;
	private JComboBox<String> addComboBox;

	public PopupGpibConfig() {
		if (showGpibConfig != null)
			showGpibConfig.dispose();
		showGpibConfig = this;

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent windowEvent) {
			}

		});

		setTitle("GPIB interfaces");
		definePopupName("GPIB interfaces", true);
		
		// Sorts the shared list before the table is bound to it, so the rows appear in sorted
		// order when the window opens.
		InterfaceThreads.sharedInterfaceList.sort();

		addComponentListener(new ComponentListener() {

			@Override
			public void componentResized(ComponentEvent e) {
				setPreferredSize(getMaximumSize());
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}

		});

		Dimension d;
			d = new Dimension(780, 200);

		setPreferredSize(d);
		makeMainPanel();
		pack();
		setVisible(true);
	}

	@SuppressWarnings("serial")
	private void makeMainPanel() {
		final JPanel panel;
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		table = new FontAdjust.FontTable() {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				JComponent comp = (JComponent) super.prepareRenderer(renderer, row, col);

				// Cells already painted with the selection colour keep it. Other rows alternate:
				// every fourth row (rows 0, 4, 8 and so on) gets the alternate grid colour, and
				// the rest get the normal text background.
				if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground)) {
					comp.setBackground(row % 4 == 0 ? Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
				}

				if (col == 0) {
					comp.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
					((JLabel) comp).setHorizontalAlignment(JLabel.LEFT);
				} else if (col == 3) {
					((JLabel) comp).setHorizontalAlignment(JLabel.CENTER);
					// An empty string in column 3 is flagged with the error colour. The value is
					// read from the shared list rather than from the renderer, and it is cast to
					// String.
					if (((String) InterfaceThreads.sharedInterfaceList.getValueAt(row, col)).length() == 0) {
						comp.setBackground(Support.colorScheme.errorBackground);
					}
				} else if (col == 4) {
					((JLabel) comp).setHorizontalAlignment(JLabel.CENTER);
					SharedInterface sif = InterfaceThreads.sharedInterfaceList.get(row);
					// An empty baud rate only matters for serial ports, so column 4 is flagged
					// only when the interface's port type is Serial.
					if (sif.getPortType() == ManageDeviceDefinitions.PortType.Serial && sif.getBaudrate().length() == 0) {
						comp.setBackground(Support.colorScheme.errorBackground);
					}
				} else if (comp instanceof JLabel) {
					((JLabel) comp).setHorizontalAlignment(JLabel.CENTER);

				}
				return comp;
			}
		};
		
		// Fixed widths for the six columns. With AUTO_RESIZE_OFF below, these widths are kept, and
		// the scroll pane scrolls horizontally when they do not fit.
		table.setColumnModel(new Support.WidthTableColumnModel(new int[]{120, 80, 120, 140, 80, 200}));

		table.setModel(InterfaceThreads.sharedInterfaceList);
		table.setDefaultEditor(String.class, new Support.AutoSelectCellEditor());
		// The renderer compares cell backgrounds against this colour, so it is captured from the
		// table's own selection colours once the table exists.
		Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
		Support.colorScheme.selectedCellForeground = table.getSelectionForeground();

		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JScrollPane sp = new JScrollPane(table);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 10;
		c.weightx = 100;
		c.weighty = 100;
		panel.add(sp, c);

		addComboBox = new FontAdjust.FontComboBox<String>();
		addComboBox.addItem(SharedInterfaceAR488.interfaceType);
		addComboBox.addItem(SharedInterfaceAR488Lan.interfaceType);
		addComboBox.addItem(SharedInterfacePrologixUSB.interfaceType);
		addComboBox.addItem(SharedInterfacePrologixEthernet.interfaceType);
		addComboBox.addItem(SharedInterfaceNSGPIB232CT.interfaceType);
		addComboBox.addItem(SharedInterfaceKeysightE5810.interfaceType);
		if (Support.devlop)
			addComboBox.addItem(SharedInterface.interfaceType);
		addComboBox.setToolTipText("Select GPIB controller type, then press Add");
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 0;
		c.weighty = 1;
		panel.add(addComboBox, c);

		JButton addButton = new FontAdjust.FontButton("Add");
		addButton.addActionListener(this);
		addButton.setActionCommand("Add");
		addButton.setToolTipText("Select GPIB controller type, then press Add");
		
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 0;
		c.weighty = 1;
		panel.add(addButton, c);

		JButton removeButton = new FontAdjust.FontButton("Remove");
		removeButton.addActionListener(this);
		removeButton.setActionCommand("Remove");
		removeButton.setToolTipText("Press to remove all marked GPIB controllers");
		
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		// Only the Remove button has horizontal weight. It absorbs the spare width, which keeps
		// the combo box and both buttons packed to the left.
		c.weightx = 1;
		c.weighty = 1;
		panel.add(removeButton, c);

		add(panel);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("Add")) {
			InterfaceThreads.sharedInterfaceList.addGPIBInterface((String) addComboBox.getSelectedItem());
			InterfaceThreads.sharedInterfaceList.saveDefault();
		} else if (event.getActionCommand().equals("Remove")) {
			List<Integer> toRemove = new ArrayList<Integer>();
			// Rows are collected from the bottom up, so the indices are in descending order.
			// Removing the highest index first keeps the remaining lower indices pointing at the
			// same rows.
			for (int i = table.getRowCount() - 1; i >= 0 ; i--) {
				if (table.isRowSelected(i))
					toRemove.add(i);
			}
			// One selected row, or none, is removed without asking. Two or more selected rows need
			// a Yes in the confirmation dialog.
			if (toRemove.size() <= 1 || JOptionPane.showConfirmDialog(this, "Remove all marked interfaces",
					"Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				for (int i : toRemove) {
					InterfaceThreads.sharedInterfaceList.remove(i);
				}
			}
			// The selection is cleared and the list is saved whether or not the removal was
			// confirmed.
			table.clearSelection();
			InterfaceThreads.sharedInterfaceList.saveDefault();
		}
	}

	
}
