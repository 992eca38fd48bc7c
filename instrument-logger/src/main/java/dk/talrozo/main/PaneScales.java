/*
 * Builds the Scales tab: a table of the chart scales whose model comes from Support.chartScales,
 * with editors for the text, integer and flag cells, banded rendering, a Delete button for the
 * selected scales and a Center/Span switch for the fixed limit columns. Edits go straight into the
 * ChartScale entries through the table model, so the chart and histogram use them the next time
 * they draw. deselect() saves the scales, but ChartScales only writes when something changed.
 */
package dk.talrozo.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PaneScales implements Main.PaneInterface {
	private JTable table = null;
	private JPanel mainPanel = null; // used as reference for dialogs
	private JCheckBox centerSpanCheckBox = null;

	@Override
	public String getTitle() {
		return "Scales";
	}

	@Override
	public int getHotKey() {
		return KeyEvent.VK_S;
	}

	/**
	 * The flag columns are Boolean, but "Auto includes zero" shows "-" when it does not apply; such
	 * a cell is drawn as centred text instead of a check box.
	 */
	private static class FlagRenderer implements TableCellRenderer {
		private TableCellRenderer booleanRenderer;
		private DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer();

		FlagRenderer(TableCellRenderer booleanRenderer) {
			this.booleanRenderer = booleanRenderer;
			textRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value instanceof Boolean)
				return booleanRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			return textRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * builds the panel for this pane
	 * 
	 * @return the JPanel for this pane
	 */
	@Override
	public JPanel getPanel() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		table = new FontAdjust.FontTable() {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				Component comp = super.prepareRenderer(renderer, row, col);
				// Same banding as the other tables: rows 0, 4, 8 and so on use the alternate
				// color, and cells drawn in the selection color keep it.
				if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground) && !isRowSelected(row))
					comp.setBackground(row % 4 == 0 ? Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
				if (comp instanceof JLabel) {
					JLabel label = (JLabel) comp;
					if (col == 0) {
						label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
						label.setHorizontalAlignment(SwingConstants.LEFT);
					} else {
						label.setHorizontalAlignment(SwingConstants.CENTER);
					}
				}
				return comp;
			}
		};

		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Widths for the ten model columns: the scale name, decimals, four flags and four numbers.
		table.setColumnModel(new Support.WidthTableColumnModel(new int[] { 200, 70, 50, 50, 50, 120, 110, 110, 100, 100 }));
		table.setModel(Support.chartScales.getTableDataModel());
		table.setDefaultEditor(String.class, new Support.AutoSelectCellEditor());
		table.setDefaultEditor(Integer.class, new Support.AutoSelectCellEditor());
		table.setDefaultRenderer(Boolean.class, new FlagRenderer(table.getDefaultRenderer(Boolean.class)));
		table.getTableHeader().setReorderingAllowed(false);
		table.setToolTipText("<html>Scales used for the chart and histogram axes<br>"
				+ "Auto: range follows the data, at least the min. range and with the bottom rounded down to the bottom step<br>"
				+ "Otherwise the minimum and maximum are used</html>");
		JScrollPane scrollPane = new JScrollPane(table);
		mainPanel.add(scrollPane);
		table.setFillsViewportHeight(true);

		JPanel bottomPanel = new JPanel();
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		centerSpanCheckBox = new FontAdjust.FontCheckBox("Center/Span");
		centerSpanCheckBox.setToolTipText("Show and edit the fixed limits as center and span instead of minimum and maximum");
		centerSpanCheckBox.setSelected(Support.chartScales.getCenterSpan());
		centerSpanCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				Support.chartScales.setCenterSpan(centerSpanCheckBox.isSelected());
			}
		});
		bottomPanel.add(centerSpanCheckBox);

		JButton deleteButton = new FontAdjust.FontButton("Delete");
		deleteButton.setToolTipText("Delete the selected scales, they are created again with default values when used");
		bottomPanel.add(deleteButton);
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stopEditing();
				List<String> toRemove = new ArrayList<>();
				// Names are collected first, because each removal shifts the rows below it.
				for (int i = table.getRowCount() - 1; 0 <= i; i--) {
					if (table.isRowSelected(i)) {
						toRemove.add((String) table.getModel().getValueAt(i, 0));
					}
				}
				if (toRemove.isEmpty())
					return;
				// we don't ask, if only one row is marked
				if (1 < toRemove.size())
					if (JOptionPane.showConfirmDialog(mainPanel, "Remove all marked scales", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						return;
					}
				for (String name : toRemove) {
					Support.chartScales.remove(name);
				}
				table.clearSelection();
			}
		});
		return mainPanel;
	}

	/**
	 * An edit still open in a cell is committed, so it is not lost when the tab changes or the
	 * rows change under it.
	 */
	private void stopEditing() {
		if (table != null && table.isEditing())
			table.getCellEditor().stopCellEditing();
	}

	@Override
	public void changeDevicesOrTable(Support.UpdateType type) {
		// New columns get their scales when the chart or histogram asks for them, and that
		// refreshes the table through the model.
		if (type.equals(Support.UpdateType.StartInit)) {
			return;
		}
	}

	/**
	 * Shows the current scales, including any a script changed while another tab was shown.
	 */
	@Override
	public void select() {
		centerSpanCheckBox.setSelected(Support.chartScales.getCenterSpan());
		Support.chartScales.getTableDataModel().changeNotification(true);
	}

	/**
	 * Saves the scales when leaving the tab; nothing is written if no scale changed.
	 */
	@Override
	public void deselect() {
		stopEditing();
		Support.chartScales.saveDefault();
	}
}
