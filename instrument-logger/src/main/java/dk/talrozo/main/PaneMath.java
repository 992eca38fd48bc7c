/*
 * Builds the Math tab: a table of math entries whose model comes from Support.math, with custom
 * editors for type, integer and string cells, banded and error-aware rendering, and Add/Delete
 * buttons. A static help map, filled from the "MathFilterHelp" help file the first time select()
 * runs, feeds tooltips in both the type combo box and the table. Editing changes Support.math
 * through its table model. deselect() then saves and recalculates all rows, but only when
 * something changed and no logging is running.
 */
package dk.talrozo.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellRenderer;

public class PaneMath implements Main.PaneInterface {
	private JTable table = null;
	private JPanel mainPanel = null; // used as reference for dialogs
	private JScrollPane scrollPane = null;
	/**
	 * Keys are trimmed lower-case names and values are HTML text; the map is null until select()
	 * loads it, and being static it is loaded once for all instances.
	 */
	private static Map<String, String> help = null;

	@Override
	public String getTitle() {
		return "Math";
	}

	@Override
	public int getHotKey() {
		return KeyEvent.VK_M;
	}

	private static class MyComboBoxRenderer extends BasicComboBoxRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				// An index of -1 means the combo box's own display area rather than a list row, so
				// any tooltip is cleared.
				if (-1 < index) {
					String s = (String) list.getModel().getElementAt(index);
					if (!(s == null))
						s = help.get(s.trim().toLowerCase());
					// An empty help text counts as no tooltip, so nothing pops up.
					list.setToolTipText(s == null || s.length() == 0 ? null : s);
				} else {
					list.setToolTipText(null);
				}
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setFont(list.getFont());
			setText((value == null) ? "" : value.toString());
			return this;
		}
	}

	public static class MathTypeCellEditor extends DefaultCellEditor {
		public MathTypeCellEditor() {
			super(new FontAdjust.FontComboBox());
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			if (editor instanceof JComboBox) {
				@SuppressWarnings("unchecked")
				JComboBox<String> cb = (JComboBox<String>) editor;
				// The editor reuses one combo box for every edit, so the type list and renderer
				// are set up only on the first call; later calls just select the current value.
				if (cb.getItemCount() == 0) {
					cb.setMaximumRowCount(20);
					cb.setRenderer(new MyComboBoxRenderer());
					for (String s : Mathematics.getTypeList()) {
						cb.addItem(s);
					}
				}
				cb.setSelectedItem(value);
			}
			return editor;
		}
	}

	public static class StringTypeCellEditor extends Support.AutoSelectCellEditor implements ActionListener {
		/**
		 * Holds the caret target between insert() and the deferred Runnable that applies it.
		 */
		int n = 0;
		JTextField tf = null;
		private boolean keyListenerAdded = false;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			if (editor instanceof JTextField) {
				tf = (JTextField) editor;
				// Only column 5 gets the insert popup and hotkeys; for any other column the popup
				// is removed and tf is cleared.
				if (column == 5) {
					tf.setComponentPopupMenu(Support.getPopupMenu(true, this));
					if (!keyListenerAdded) {
					keyListenerAdded = true;
					tf.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent arg0) {
							// Insert or the context-menu key, pressed without Alt, Shift or Ctrl,
							// opens the popup at the field's top-left corner.
							if (tf != null && (arg0.getKeyCode() == KeyEvent.VK_INSERT || arg0.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) && !arg0.isAltDown() && !arg0.isShiftDown() && !arg0.isControlDown()) {
								popupMenu();
							}
						}
					});
					}
				} else {
					tf.setComponentPopupMenu(null);
					tf = null;
				}
			}
			return editor;
		}

		final void popupMenu() {
			tf.getComponentPopupMenu().show(tf, 0, 0);
		}

		/**
		 * Puts the text over the selection or at the caret, then moves the caret after it. For
		 * example, "ab" with the caret at 1 and value "x" gives "axb" with n = 2; "abc" with 1..2
		 * selected gives "axc" with n = 2.
		 */
		private void insert(String value) {
			n = tf.getCaretPosition();
			String s = tf.getText();
			if (tf.getSelectionStart() < tf.getSelectionEnd()) {
				s = s.substring(0, tf.getSelectionStart()) + value + s.substring(tf.getSelectionEnd());
				n = tf.getSelectionStart() + value.length();
				tf.setText(s);
			} else {
				tf.setText(s.substring(0, n) + value + s.substring(n));
				n += value.length();
			}
			// The caret is set later, after the current event handling has finished.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					tf.setCaretPosition(n);
				}
			});
		}

		@Override
		public void actionPerformed(ActionEvent value) {
			// The popup item's action command is the literal text to insert.
			insert(value.getActionCommand());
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
				// Cells not drawn in the selection color get banded backgrounds: rows 0, 4, 8 and
				// so on use the alternate color, and all others use the plain text background.
				if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground))
					comp.setBackground(row % 4 == 0 ? Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
				if (comp instanceof JLabel) {
					JLabel label = (JLabel) comp;
					if (col == 0) {
						label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
						label.setHorizontalAlignment(SwingConstants.LEFT);
					} else if (col == 5) {
						label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
						label.setHorizontalAlignment(SwingConstants.LEFT);
						// A formula in error overrides the banding with the error color, and its
						// message becomes the tooltip.
						Mathematics.MathEntry me = ((Mathematics.MathTableModel) table.getModel()).getMathEntry(row); // specially treat error
						if (me.isError()) {
							label.setBackground(Support.colorScheme.errorBackground);
							label.setToolTipText(me.errorMessage());
						}
					} else {
						label.setHorizontalAlignment(SwingConstants.CENTER);
					}
				}
				return comp;
			}

			@Override
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);

				try { // help text as tooltip for certain columns
					// Column 3 uses the cell's own text as the help key, so each type shows its
					// description; column 5 shows the general formulas help. Switching on the
					// model index keeps this tied to the data column.
					switch (columnModel.getColumn(colIndex).getModelIndex()) {
					case 3:
						tip = ((String) getValueAt(rowIndex, colIndex)).trim().toLowerCase();
						tip = help.get(tip);
						break;
					case 5:
						tip = help.get("formulas");
						break;
					}
				} catch (RuntimeException e1) { // empty
				}
				return tip == null || tip.length() == 0 ? null : tip;
			}
		};

		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Widths for the six model columns; the last, wide one holds the formula text.
		table.setColumnModel(new Support.WidthTableColumnModel(new int[] { 100, 60, 60, 100, 60, 540 }));
		table.setModel(Support.math.getTableModel());
		// These are recorded so that prepareRenderer can tell selected cells apart and leave their
		// highlight alone.
		Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
		Support.colorScheme.selectedCellForeground = table.getSelectionForeground();
		table.setDefaultEditor(String.class, new StringTypeCellEditor());
		table.setDefaultEditor(Integer.class, new Support.AutoSelectCellEditor());
		table.setDefaultEditor(Mathematics.MathType.class, new MathTypeCellEditor());
		table.getTableHeader().setReorderingAllowed(false);
		Support.chartScales.setTable(table);
		scrollPane = new JScrollPane(table);
		mainPanel.add(scrollPane);
		table.setFillsViewportHeight(true);
		table.addNotify();
		JPanel bottomPanel = new JPanel();
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);
		JButton addButton = new FontAdjust.FontButton("Add");
		bottomPanel.add(addButton);
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Support.math.addNewEntry();
			}
		});
		JButton deleteButton = new FontAdjust.FontButton("Delete");
		bottomPanel.add(deleteButton);
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<Integer> toRemove = new ArrayList<>();
				// Indices run from high to low, so deleting one entry does not shift the indices
				// of rows still waiting to be deleted.
				for (int i = table.getRowCount() - 1; 0 <= i; i--) { // collected from the last row down
					if (table.isRowSelected(i)) {
						toRemove.add(i);
					}
				}
				// we don't ask, if only one row is marked
				if (1 < toRemove.size())
					if (JOptionPane.showConfirmDialog(mainPanel, "Remove all marked entries", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						// Answering anything but Yes cancels the whole delete; nothing is removed.
						return;
					}
				for (int i : toRemove) {
					Support.math.deleteEntry(i);
				}
			}
		});
		return mainPanel;
	}

	@Override
	public void changeDevicesOrTable(Support.UpdateType type) {
		// StartInit and every other update type both leave this pane unchanged.
		if (type.equals(Support.UpdateType.StartInit)) {
			return;
		}
		// not updatable
	}

	// stores the help text as html under the lower case key
	private void putHelp(String key, String value) {
		// Keys are normalized the same way the lookups normalize them, and newlines become HTML
		// line breaks so multi-line help shows in tooltips.
		help.put(key.trim().toLowerCase(), "<html>" + value.replace("\n", "<br>") + "</html>");
	}

	/**
	 * called when pane is selected, loads the filter help structure
	 */
	@Override
	public void select() {
		// A line starting with a letter begins a new key; the lines after it are trimmed and
		// joined with newlines as that key's text. For example, "Sin", "  sine", "  of x" gives
		// key "sin" with "<html>sine<br>of x</html>". An empty line adds a blank line to the text.
		if (help == null) { // load help
			List<String> list = HelpLoader.getHelpFile("MathFilterHelp");
			StringBuilder sb = new StringBuilder();
			String key = "";
			help = new HashMap<String, String>();
			for (String s : list) {
				if (s.length() > 0 && Character.isAlphabetic(s.charAt(0))) {
					if (key.length() > 0) {
						putHelp(key, sb.toString());
						sb.setLength(0);
					}
					key = s;
				} else if (key.length() > 0) {
					if (sb.length() > 0)
						sb.append("\n");
					sb.append(s.trim());
				}
			}
			// Stores the last entry, since no following key line triggers the store for it.
			if (key.length() > 0) {
				putHelp(key, sb.toString());
				sb.setLength(0);
			}
		}
	}

	/**
	 * called when deselect tab, saves the math setup if changed and recalculates all rows
	 */
	@Override
	public void deselect() {
		// Saving and full recalculation are skipped while logging runs; otherwise old errors are
		// cleared first, so only the new calculation's errors remain against the database's domain
		// column.
		if (Support.math.isChanged() && !InterfaceThreads.isLogging()) {
			Support.math.clearErrors();
			Support.math.saveDefault();
			Support.math.calcMathAllRows(Support.dataBase.header().getDomainColumn());
		}
	}
}
