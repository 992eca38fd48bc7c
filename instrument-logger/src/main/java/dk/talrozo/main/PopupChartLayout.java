/*
 * Shows one popup window with four tabs that edit chart layout kept in static fields of Support:
 * panel colors and curve colors, axis display names plus the saved-chart title, scale
 * synchronization, and the chart's annotation list. Every edit writes the shared state first, then
 * calls Support.paneChart.update() to redraw, then refreshes its own tab. A static field tracks
 * the open instance; the constructor hides any earlier one, and the hide and close listeners clear
 * the field again. Other code uses the static update methods, which do nothing when no window is
 * open, to refresh the tabs. doGenerateScript turns the current layout into "#Chart..." script
 * lines.
 */
package dk.talrozo.main;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.util.MySwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class PopupChartLayout extends PopupBase implements ActionListener {
	
	/**
	 * Size in pixels of one color swatch. The curve strip puts 2 pixels between swatches, so a
	 * click's x divided by 32 gives the curve index.
	 */
	private final int ColorPatchWidth = 30;
	private final int ColorPatchHeight = 20;
	
	/**
	 * Both table models are built as fields, before the constructor body runs. SyncTableModel
	 * reads the data column names once, at that moment.
	 */
	private NamesTableModel namesTableModel = new NamesTableModel();
	private SyncTableModel syncTableModel = new SyncTableModel();
	/**
	 * Built in makeAnnotatePanel, which the constructor calls, so these are set before any action
	 * can reach them.
	 */
	private AnnoListModel annoListModel = null;
	private JList<String> dataList = null;
	
	/**
	 * The one window that the static helpers and generateScript act on. It is null while no popup
	 * is open.
	 */
	private static PopupChartLayout popupChartLayout = null;
	
	private JButton chartColorButton = null;
	private JButton chartBorderColorButton = null;
	private JButton chartGridColorButton = null;
	private JButton chartFontColorButton = null;
	private JButton chartHeaderColorButton = null;
	private JButton chartDefaultColorButton = null;
	private JButton curveColorsButton = null;
	
	private JPanel editPanel = null;
	
	public PopupChartLayout() {
		// Hides the window that is registered now, before this one registers itself below, so at
		// most one instance is tracked.
		closeAll();
		setTitle("Chart layout");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				// The identity check stops an older window that is hidden late from clearing the
				// reference to a newer one.
				if (popupChartLayout == PopupChartLayout.this)
					popupChartLayout = null;
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (popupChartLayout == PopupChartLayout.this)
					popupChartLayout = null;
			}
		});
		// Registered before the tabs are built, but nothing in the builders reads the static
		// field.
		popupChartLayout = this;
		setPreferredSize(new Dimension(470,310));
		definePopupName("PopupChartLayout",true);
		setOnTop(true);
		JTabbedPane tp = new JTabbedPane();
		add(tp);
		// Order matters inside the builders: makeColorPanel calls fillColors only after all its
		// buttons exist, and makeAnnotatePanel builds editPanel before calling elementSelected.
		tp.add("Colors",makeColorPanel());
		tp.add("Names",makeNamePanel());
		tp.add("Sync",makeSyncPanel());
		tp.add("Annotations",makeAnnotatePanel());
		pack();
	}
	
	// ---------------------------------------------------------------------------------------
	//   Name tab
	// ---------------------------------------------------------------------------------------
	private JPanel makeNamePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = null;

		JTable table = new FontAdjust.FontTable() {
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				Component comp = super.prepareRenderer(renderer, row, col);
				// Stripes the rows: rows 0, 4, 8 and so on get the alternate background, and the
				// others get the text background. A cell already painted with the selection
				// background keeps it.
				if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground)) comp.setBackground(row % 4 ==  0 ?Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
				if (comp instanceof JLabel) {
					JLabel label = (JLabel)comp;
					// A 10-pixel left padding and left alignment for every label-rendered cell.
					label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
					label.setHorizontalAlignment(JLabel.LEFT);
				}
				return comp;
			}
		};
		JScrollPane scrollPane = new JScrollPane(table);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(2, 10, 2, 10);
		c.fill = GridBagConstraints.BOTH;
		panel.add(scrollPane, c);
		table.setDefaultEditor(String.class, new Support.AutoSelectCellEditor());
		table.setColumnModel(new Support.WidthTableColumnModel(new int[]{200,200}));
		table.setModel(namesTableModel);
		table.getTableHeader().setReorderingAllowed(false);
		// Auto-resize is off, so the columns keep their set widths and the table scrolls sideways.
		// fillsViewportHeight makes the table paint the empty area below the rows.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setFillsViewportHeight(true);	

		JButton resetButton = new JButton("Reset");
		// The command string is dispatched in actionPerformed, which resets the overrides and the
		// title.
		resetButton.setActionCommand("ResetNames");
		resetButton.addActionListener(this);
		resetButton.setToolTipText("Reset all names to default values");
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(2, 10, 2, 10);
		c.anchor = GridBagConstraints.EAST;
		panel.add(resetButton, c);
		
		return panel;
	}
	
	/**
	 * Rows are the database columns in header order, followed by one extra last row for the title
	 * of saved charts. Only the second column can be edited.
	 */
	public class NamesTableModel implements TableModel {
		
		private List<TableModelListener> listeners = new ArrayList<TableModelListener>();
		
		NamesTableModel() {
		}

		@Override
		public void addTableModelListener(TableModelListener arg0) {
			listeners.add(arg0);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
			case 0: return String.class;
			case 1: return String.class;
			default: return String.class;
			}
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: return "Name";
			case 1: return "Chart name";
			default: return "?";
			}
		}

		@Override
		public int getRowCount() {
			// Read live on every call. For example, 3 database columns give 4 rows, and row 3 is
			// the title row.
			return Support.dataBase.columns()+1;
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Any row at or past the column count is the title row. When no title is set, it shows
			// the placeholder "<Filename>".
			if (row >= Support.dataBase.columns()) {
				switch (col) {
				case 0: return "<Title on saved charts>";
				case 1: return Support.chartTitle == null ? "<Filename>" : Support.chartTitle;
				default: return '?';
				}				
			}
			switch (col) {
			case 0: return Support.dataBase.header().getColumnName(row);
			case 1: {
				String s = Support.dataBase.header().getColumnName(row);
				// The time and dateTime columns keep their display names in ChartScales itself.
				// Every other column asks its own ChartScale for the axis name.
				if (s.equals("time")) return Support.chartScales.getTimeName();
				if (s.equals("dateTime")) return Support.chartScales.getDateTimeName();
				ChartScales.ChartScale cs = Support.chartScales.getScale(s);
				return cs.getAxisName();
			}
			default: return '?';
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			switch (col) {
			case 0: return false;
			case 1: return true;
			default: return false;
			}
		}

		@Override
		public void removeTableModelListener(TableModelListener arg0) {
			// Walks backwards so that removing an entry does not shift entries not yet checked,
			// and every copy of the listener is removed.
			for (int i=listeners.size()-1;i>=0;i--) {
				if (listeners.get(i) == arg0)
					listeners.remove(i);
			}
		}

		@Override
		public void setValueAt(Object val, int row, int col) {
			switch (col) {
			case 0: {
			}
			break;
			case 1: {
				if (row >= Support.dataBase.columns()) {
					String s = (String)val;
					// A null or whitespace-only entry clears the title back to null. This branch
					// does not redraw the chart.
					Support.chartTitle = (s == null || s.trim().isEmpty()) ? null : s;
				} else {
					String s = Support.dataBase.header().getColumnName(row);
					// Stores the typed text as the column's axis name override, then redraws so
					// the axes show it.
					Support.chartScales.overrideName(s, (String)val);
					Support.paneChart.update();
				}
			}
			break;
			}	
		}
		
		/**
		 * Sends a source-only event, which tells every listener that all rows may have changed.
		 * updateNames and the ResetNames action call it.
		 */
		private void changed() {
			for (TableModelListener ml : listeners) {
				ml.tableChanged(new TableModelEvent(this));
			}
		}
		
	}

	// ---------------------------------------------------------------------------------------
	//   Synchronizing tab
	// ---------------------------------------------------------------------------------------
	private JPanel makeSyncPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = null;

		JTable table = new FontAdjust.FontTable() {
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				Component comp = super.prepareRenderer(renderer, row, col);
				// Same stripe and padding rule as the names table.
				if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground)) comp.setBackground(row % 4 ==  0 ?Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
				if (comp instanceof JLabel) {
					JLabel label = (JLabel)comp;
					label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
					label.setHorizontalAlignment(JLabel.LEFT);
				}
				return comp;
			}
		};
		JScrollPane scrollPane = new JScrollPane(table);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(2, 10, 2, 10);
		c.fill = GridBagConstraints.BOTH;
		panel.add(scrollPane, c);
		// Both columns report String.class, and column 0 is never editable, so this combo-box
		// editor only ever edits the "Synchronized to" column.
		table.setDefaultEditor(String.class, new SyncTypeCellEditor());
		table.setColumnModel(new Support.WidthTableColumnModel(new int[]{200,200}));
		table.setModel(syncTableModel);
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setFillsViewportHeight(true);	

		JButton resetButton = new JButton("Reset");
		resetButton.setActionCommand("ResetSync");
		resetButton.addActionListener(this);
		resetButton.setToolTipText("Remove all synchronization");
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(2, 10, 2, 10);
		c.anchor = GridBagConstraints.EAST;
		panel.add(resetButton, c);
		
		return panel;
	}
	
	/**
	 * Refills its combo box each time an edit starts, so the choices match the current sync state
	 * of the edited row.
	 */
	public class SyncTypeCellEditor extends DefaultCellEditor {
		public SyncTypeCellEditor() {
			super(new FontAdjust.FontComboBox()); 
		}
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
			if (editor instanceof JComboBox) {
				JComboBox<String> cb = (JComboBox<String>)editor;
				cb.setMaximumRowCount(20);
				// Clears the previous row's choices before adding the candidates from
				// getSynsColumns. Then it selects the cell's current value.
				cb.removeAllItems();
				for (String s : syncTableModel.getSynsColumns(row))
					cb.addItem(s);
				cb.setSelectedItem(value);
				return editor;
			} else {
				return editor;
			}
		}
	}

	/**
	 * One row per data column, from a name list taken once at construction. Column 1 shows and
	 * sets the scale that the row's scale is synchronized to.
	 */
	public class SyncTableModel implements TableModel {
		
		private List<TableModelListener> listeners = new ArrayList<TableModelListener>();
		private List<String> columnNames = new ArrayList<String>();

		SyncTableModel() {
			for (int column : Support.dataBase.header().getDataColumns())
				columnNames.add(Support.dataBase.header().getColumnName(column));
		}

		@Override
		public void addTableModelListener(TableModelListener arg0) {
			listeners.add(arg0);
		}
		
		/**
		 * The parameter is a row index, not a name. The list starts with "" for "no sync", then
		 * adds every column whose scale has no sync target, except the row's own column. Example:
		 * columns A, B, C with C synced to A; editing row B offers "" and A only.
		 */
		public List<String> getSynsColumns(int exclude) {
			String ownName = columnNames.get(exclude);
			List<String> list = new ArrayList<String>();
			list.add("");
			for (String s : columnNames) {
				ChartScales.ChartScale cs = Support.chartScales.getScale(s);

				if (cs.getSyncToScale() == null && !s.equals(ownName))
					list.add(s);				
			}
			return list;
		}

		/**
		 * True when any listed column's scale names this column as its sync target. It is a linear
		 * scan on every call, so each cell lookup costs one pass over the columns.
		 */
		private boolean isSyncMaster(String name) {
			for (String s : columnNames) {
				ChartScales.ChartScale cs = Support.chartScales.getScale(s);
				if (name.equals(cs.getSyncToScale()))
					return true;
			}
			return false;
		}
		
		/**
		 * Finds the column's position in the header and tests whether its value formatter is the
		 * digital one.
		 */
		private boolean isDigital(String name) {
			int n = Support.dataBase.header().getIndex(name);
			return Support.dataBase.format().get(n).format instanceof ValueFormat.ValueFormatterDigital;
		}

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
			case 0: return String.class;
			case 1: return String.class;
			default: return String.class;
			}
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: return "Name";
			case 1: return "Synchronized to";
			default: return "?";
			}
		}

		@Override
		public int getRowCount() {
			return columnNames.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			switch (col) {
			case 0: return columnNames.get(row);
			case 1: {
				String name = columnNames.get(row);
				ChartScales.ChartScale cs = Support.chartScales.getScale(name);
				String s = cs.getSyncToScale();
				// The master test comes before the digital test, so a column that is both shows
				// "-- master --".
				if (isSyncMaster(name)) {
					return "-- master --";
				}
				if (isDigital(name)) {
					return "-- Digital --";
				}
				// Shows an empty cell when there is no sync target, or when the target is the
				// column itself.
				return (s == null || s.equals(name)) ? "" : s;
			}
			default: return '?';
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			switch (col) {
			case 0: return false;
			case 1: {
				String name = columnNames.get(row);
				// Masters and digital columns cannot be edited. A scale that others follow
				// therefore cannot itself be synced.
				if (isSyncMaster(name))
					return false;
				if (isDigital(name))
					return false;
				return true;
			}
			default: return false;
			}
		}

		@Override
		public void removeTableModelListener(TableModelListener arg0) {
			for (int i=listeners.size()-1;i>=0;i--) {
				if (listeners.get(i) == arg0)
					listeners.remove(i);
			}
		}

		@Override
		public void setValueAt(Object val, int row, int col) {
			switch (col) {
			case 0: {
			}
			break;
			case 1: {
				ChartScales.ChartScale cs = Support.chartScales.getScale((columnNames.get(row)));
				try {
					// Any exception from setSyncToScale skips the redraw and the table refresh, so
					// the table keeps showing the old state.
					cs.setSyncToScale((String)val);
					Support.paneChart.update();
					// Refreshes the whole table, because this change can turn another row into a
					// master or back.
					changed();
				} catch (Exception e) {
				}
			}
			break;
			}	
		}
		
		private void changed() {
			for (TableModelListener ml : listeners) {
				ml.tableChanged(new TableModelEvent(this));
			}
		}
	}	
	
	// ---------------------------------------------------------------------------------------
	//   Annotation tab
	// ---------------------------------------------------------------------------------------
	class AnnoListModel implements ListModel<String> {
		private List<ListDataListener> listDataListener = new ArrayList<ListDataListener>();
		@Override public void addListDataListener(ListDataListener l) {listDataListener.add(l);}
		@Override public String getElementAt(int index) {
			ChartAnnotations.Anno a = Support.paneChart.annotations.getList().get(index);
			return a.name();
		} 
		@Override public int getSize() {return Support.paneChart.annotations.getList().size();}
		@Override public void removeListDataListener(ListDataListener l) {listDataListener.remove(l);}
		/**
		 * Every kind of change is announced as a contents change over the whole list. This
		 * includes removals, so the JList lays itself out again; a selection past the end is cleared.
		 */
		private void changed() {
			for (ListDataListener ld : listDataListener)
				ld.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize()-1));
			if (dataList.getSelectedIndex() >= getSize())
				dataList.clearSelection();
		}
	}

	private JPanel makeAnnotatePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		JPanel listPanel = new JPanel();
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.fill = GridBagConstraints.VERTICAL;
		// The annotation list sits in the left grid cell, and the edit area fills the right cell.
		panel.add(listPanel, c);

		listPanel.setLayout(new BorderLayout());
		listPanel.add(new FontAdjust.FontLabel("    Annotations    "), BorderLayout.NORTH);
		annoListModel = new AnnoListModel();
		dataList = new JList<String>();
		dataList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dataList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				// getSelectedIndex returns -1 when the selection is cleared. elementSelected then
				// shows the help text.
				elementSelected(dataList.getSelectedIndex());
			}
		});
		dataList.setModel(annoListModel);
		JScrollPane scrollPane = new JScrollPane(dataList);
		listPanel.add(scrollPane, BorderLayout.CENTER);
		dataList.addMouseListener(new MouseAdapter() {
			// The popup trigger is tested on both press and release, because platforms differ on
			// which of the two events carries it.
			public void check(MouseEvent e) {
				if (e.isPopupTrigger()) {
		        	annoClick();
		        }
			}
			@Override public void mousePressed(MouseEvent e) {check(e);}
			@Override public void mouseReleased(MouseEvent e) {check(e);}
			
		});
		
		editPanel = new JPanel();
		editPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		editPanel.setMinimumSize(new Dimension(250,200));
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.fill = GridBagConstraints.BOTH;
		panel.add(editPanel, c);
		// Shows the help text before any annotation is selected.
		elementSelected(-1);
		
		return panel;
	}
	
	/**
	 * Replaces the edit area's content. An index outside the annotation list shows two help lines;
	 * a valid index shows the panel supplied by that annotation.
	 */
	private void elementSelected(int index) {
		editPanel.removeAll();
		editPanel.repaint();
		if (index < 0 || index >= Support.paneChart.annotations.getList().size()) {
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.add(new FontAdjust.FontLabel("Right click in annotations list to add"));
			panel.add(new FontAdjust.FontLabel("Click on annotation names to edit"));
			editPanel.add(panel);
		} else {
			ChartAnnotations.Anno a = Support.paneChart.annotations.getList().get(index);
			editPanel.add(a.getEditPanel());
		}
		editPanel.revalidate();
	}
	
	/**
	 * Builds the right-click menu. Each annotation type becomes an item with the command "Add:"
	 * plus its name. Move and remove items appear depending on the selected index.
	 */
	private void annoClick() {
		JPopupMenu pm = new JPopupMenu();
		JMenuItem mi;
		JMenu mm;
		
		mm = new JMenu("Text");
		pm.add(mm);
		for (String s : ChartAnnotations.getAnnotationNamesText()) {
			mi = new JMenuItem(s);
			mi.setActionCommand("Add:"+s);
			mi.addActionListener(this);
			mm.add(mi);
		}

		mm = new JMenu("Simple");
		pm.add(mm);
		for (String s : ChartAnnotations.getAnnotationNamesSimple()) {
			mi = new JMenuItem(s);
			mi.setActionCommand("Add:"+s);
			mi.addActionListener(this);
			mm.add(mi);
		}
		
		mm = new JMenu("Complex");
		pm.add(mm);
		for (String s : ChartAnnotations.getAnnotationNamesComplex()) {
			mi = new JMenuItem(s);
			mi.setActionCommand("Add:"+s);
			mi.addActionListener(this);
			mm.add(mi);
		}
		
		// "Move up" needs a selection above the first entry. "Move down" compares the selected
		// index with the last index, size minus 1.
		if (dataList.getSelectedIndex() > 0) {
			mi = new JMenuItem("Move up");
			mi.setActionCommand("Up");
			mi.addActionListener(this);
			pm.add(mi);			
		}
		
		if (dataList.getSelectedIndex() >= 0 && dataList.getSelectedIndex() < annoListModel.getSize()-1) {
			mi = new JMenuItem("Move down");
			mi.setActionCommand("Down");
			mi.addActionListener(this);
			pm.add(mi);			
		}
		
		if (dataList.getSelectedIndex() >= 0) {
			mi = new JMenuItem("Deselect");
			mi.setToolTipText("Remove selection, i.e. not item is selected anomore");
			mi.setActionCommand("Deselect");
			mi.addActionListener(this);
			pm.add(mi);
			
			mi = new JMenuItem("Remove");
			mi.setToolTipText("Remove selected annotation");
			mi.setActionCommand("Remove");
			mi.addActionListener(this);
			pm.add(mi);
		}
		
		// The menu opens at a fixed point of the window, not at the mouse position.
		pm.show(this, 10,100);
	}
	
	/**
	 * Passes a chart column and position to the selected annotation. When nothing is selected, it
	 * returns without acting.
	 */
	public void doUpdateValues(int column, double position) {
		int i = dataList.getSelectedIndex();
		if (i < 0)
			return;
		ChartAnnotations.Anno a = Support.paneChart.annotations.getList().get(i);
		a.updateValues(column, position);			
	}
			
	// ---------------------------------------------------------------------------------------
	//   Color tab
	// ---------------------------------------------------------------------------------------
	private JPanel makeColorPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = null;

		chartColorButton = new FontAdjust.FontButton("Background");
		chartColorButton.setActionCommand("Background");
		chartColorButton.addActionListener(this);
		chartColorButton.setHorizontalAlignment(SwingConstants.LEFT);
		chartColorButton.setToolTipText("Background for the curves");
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(chartColorButton, c);

		chartBorderColorButton = new FontAdjust.FontButton("Border");
		chartBorderColorButton.setActionCommand("Border");
		chartBorderColorButton.addActionListener(this);
		chartBorderColorButton.setHorizontalAlignment(SwingConstants.LEFT);
		chartBorderColorButton.setToolTipText("Color for area outside chart");
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(chartBorderColorButton, c);

		chartGridColorButton = new FontAdjust.FontButton("Grid");
		chartGridColorButton.setActionCommand("Grid");
		chartGridColorButton.addActionListener(this);
		chartGridColorButton.setHorizontalAlignment(SwingConstants.LEFT);
		chartGridColorButton.setToolTipText("Grid color in chart");
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(chartGridColorButton, c);

		chartFontColorButton = new FontAdjust.FontButton("Font");
		chartFontColorButton.setActionCommand("Font");
		chartFontColorButton.addActionListener(this);
		chartFontColorButton.setHorizontalAlignment(SwingConstants.LEFT);
		chartFontColorButton.setToolTipText("Color on x-axis font");
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(chartFontColorButton, c);

		chartHeaderColorButton = new FontAdjust.FontButton("Title");
		chartHeaderColorButton.setActionCommand("Title");
		chartHeaderColorButton.setToolTipText("Title is only used when saving charts");
		chartHeaderColorButton.addActionListener(this);
		chartHeaderColorButton.setHorizontalAlignment(SwingConstants.LEFT);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 4;
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(chartHeaderColorButton, c);

		chartDefaultColorButton = new FontAdjust.FontButton("Default");
		chartDefaultColorButton.setActionCommand("Default");
		chartDefaultColorButton.addActionListener(this);
		chartDefaultColorButton.setToolTipText("Restore default colors");
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.insets = new Insets(2, 2, 2, 2);
		panel.add(chartDefaultColorButton, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 2;
		c.weightx = 1;
		c.insets = new Insets(20, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new FontAdjust.FontLabel("Curve colors (Click on color to change, right click to remove):"), c);
		
		// One borderless button shows every curve color as a single strip icon. The mouse listener
		// below works out which swatch was clicked.
		curveColorsButton = new FontAdjust.FontButton("");
		curveColorsButton.setActionCommand("CC");
		curveColorsButton.addActionListener(this);
		curveColorsButton.setBorderPainted(false);
		curveColorsButton.setBorder(null);
		curveColorsButton.setToolTipText("Colors for the individual curves");
		curveColorsButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Integer division maps the click to a swatch. For example, x = 70 gives 70 / 32 =
				// 2, the third curve. Left click edits or adds a color; right click removes one.
				if (e.getClickCount()==1 && e.getButton() == MouseEvent.BUTTON1) colorClick1(e.getX()/(ColorPatchWidth+2));
				else if (e.getClickCount()==1 && e.getButton() == MouseEvent.BUTTON3) colorClick2(e.getX()/(ColorPatchWidth+2));
			}
		});
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 7;
		c.gridwidth = 2;
		c.insets = new Insets(2, 2, 2, 2);
		c.weightx = 1;
		panel.add(curveColorsButton, c);
		// Needs every color button created above, since fillColors sets all their icons.
		fillColors();

		return panel;
	}
	
	/**
	 * Opens the chooser for curve n, with the current color as the start value, or null for the
	 * extra swatch past the end. Picking a color there grows the array to n+1, so a new curve
	 * color is added.
	 */
	private void colorClick1(int n) {
		Color c = MySwingUtil.colorChooser(this, "Curve "+(n+1), n < Support.chartLineColor.length ? Support.chartLineColor[n] : null);
		if (c != null) {
			// Arrays.copyOf pads with null. Any slot between the old length and n stays null.
			if (n >= Support.chartLineColor.length)
				Support.chartLineColor = Arrays.copyOf(Support.chartLineColor,n+1);
			Support.chartLineColor[n] = c;
			Support.paneChart.update();
			fillColors();
        }
	}
	
	/**
	 * Removes curve color n by shifting later entries left and shortening the array by one. For
	 * example, [red, green, blue] with n = 1 becomes [red, blue]. A click on the extra swatch
	 * removes nothing but still redraws.
	 */
	private void colorClick2(int n) {
		if (n < Support.chartLineColor.length) {
			for (int i=n;i<Support.chartLineColor.length-1;i++) {
				Support.chartLineColor[i] = Support.chartLineColor[i+1];
			}
			Support.chartLineColor = Arrays.copyOf(Support.chartLineColor,Support.chartLineColor.length-1);

		}
		// The list never ends empty: removing the last color puts back a single red.
		if (Support.chartLineColor.length == 0) {
			Support.chartLineColor = new Color[1];
			Support.chartLineColor[0] = Color.red;
		}
		Support.paneChart.update();
		fillColors();

	}
	
	/**
	 * A null color is drawn as a light gray patch with a white frame and a diagonal cross. This
	 * marks a default color, or the "add" slot in the curve strip.
	 */
	private BufferedImage generateColorImage(Color color) {
		BufferedImage image = new BufferedImage(ColorPatchWidth, ColorPatchHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		if (color == null) {
			g.setColor(Color.lightGray);
			g.fillRect(0,0,ColorPatchWidth,ColorPatchHeight);
			g.setColor(Color.white);
			g.drawRect(1,1,ColorPatchWidth-2,ColorPatchHeight-2);
			g.drawLine(1,1,ColorPatchWidth-2,ColorPatchHeight-2);
			g.drawLine(1,ColorPatchHeight-2,ColorPatchWidth-2,1);
		} else {
			g.setColor(color);
			g.fillRect(0,0,ColorPatchWidth,ColorPatchHeight);
		}
		return image;
	}
	
	private ImageIcon generateColorIcon(Color color) {
		return new ImageIcon(generateColorImage(color));
	}
	
	private ImageIcon generateCurveColors() {
		// The width holds every curve swatch plus the add slot, each 32 pixels wide. For example,
		// 3 colors give 32 * 4 = 128 pixels. The gaps keep the window background.
		BufferedImage image = new BufferedImage((ColorPatchWidth+2)*(Support.chartLineColor.length+1), ColorPatchHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(getBackground());
		g.fillRect(0,0,image.getWidth(),image.getHeight());
		for (int i=0;i<Support.chartLineColor.length;i++) {
			BufferedImage ci = generateColorImage(Support.chartLineColor[i]);
			g.drawImage(ci,i*(ColorPatchWidth+2),0,null);	
		}
		BufferedImage ci = generateColorImage(null);
		g.drawImage(ci,Support.chartLineColor.length*(ColorPatchWidth+2),0,null);	

		return new ImageIcon(image);
	}	

	/**
	 * Redraws every swatch from the current Support values, so the buttons always match the shared
	 * state after any change.
	 */
	private void fillColors() {
		chartColorButton.setIcon(generateColorIcon(Support.chartColor));
		chartBorderColorButton.setIcon(generateColorIcon(Support.chartBorderColor));
		chartGridColorButton.setIcon(generateColorIcon(Support.chartGridColor));
		chartFontColorButton.setIcon(generateColorIcon(Support.chartFontColor));
		chartHeaderColorButton.setIcon(generateColorIcon(Support.chartHeaderColor));
		curveColorsButton.setIcon(generateCurveColors());
	}
	
	// ---------------------------------------------------------------------------------------
	//   Misc.
	// ---------------------------------------------------------------------------------------
	public static void closeAll() {
		if (popupChartLayout != null) {
			popupChartLayout.setVisible(false);
			popupChartLayout.dispose();
			popupChartLayout = null;
		}
	}
	
	/**
	 * Queued on the event thread with invokeLater. The static field is read again when the task
	 * runs, not when it is queued.
	 */
	public static void layoutFillColors() {
		if (popupChartLayout != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (popupChartLayout != null)
						popupChartLayout.fillColors();
				}
			});
		}
	}
	
	public static void updateNames() {
		if (popupChartLayout != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (popupChartLayout != null)
						popupChartLayout.namesTableModel.changed();
				}
			});
		}
	}
	
	public static void updateSync() {
		if (popupChartLayout != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (popupChartLayout != null)
						popupChartLayout.syncTableModel.changed();
				}
			});
		}
	}
	
	public static void updateAnnotations() {
		if (popupChartLayout != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (popupChartLayout != null)
						popupChartLayout.annoListModel.changed();
				}
			});
		}
	}
	
	/**
	 * Unlike the other static helpers, this one runs at once on the caller's thread.
	 */
	public static void updataValues(int column, double position) {
		if (popupChartLayout != null) {
			popupChartLayout.doUpdateValues(column, position);
		}
	}

	/**
	 * Emits, in order: each non-time scale's own script line, #ChartCurves, #ChartX,
	 * #ChartBackground, #ChartColors, #ChartTitle, one #ChartScaleName per overridden name, one
	 * #ChartScaleSync per master, then #ChartAnnotate followed by one line per annotation.
	 */
	public List<String> doGenerateScript() {
		List<String> list = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (String s : Support.dataBase.header().getColumnsList()) {
			if (!s.equals("time") && !s.equals("dateTime")) {
				ChartScales.ChartScale cs = Support.chartScales.getScale(s);
				list.add(cs.generateScript());
			}
		}
		
		// Make list of chart columns
		
		sb.append("#ChartCurves ");
		// The keyword already ends in a space, and each name adds another in front of it, so the
		// first name follows two spaces.
		for (String s : Support.paneChart.checkedColumns) {
			sb.append(" ");
			sb.append(Support.conditionalQuote(s));
		}
		list.add(sb.toString());
		sb.setLength(0);
		
		sb.append("#ChartX ");
		sb.append(Support.conditionalQuote(Support.paneChart.getDomainColumn()));
		list.add(sb.toString());
		sb.setLength(0);
		
		// Generate string with general colors
		sb.append("#ChartBackground ");

		// Five colors in fixed order: background, border, grid, font, title. A null, meaning
		// default, is written as '-'.
		sb.append((Support.chartColor != null) ? ColorUtil.colorToName(Support.chartColor) : '-');sb.append(' ');
		sb.append((Support.chartBorderColor != null) ? ColorUtil.colorToName(Support.chartBorderColor) : '-');sb.append(' ');
		sb.append((Support.chartGridColor != null) ? ColorUtil.colorToName(Support.chartGridColor) : '-');sb.append(' ');
		sb.append((Support.chartFontColor != null) ? ColorUtil.colorToName(Support.chartFontColor) : '-');sb.append(' ');
		sb.append((Support.chartHeaderColor != null) ? ColorUtil.colorToName(Support.chartHeaderColor) : '-');
		list.add(sb.toString());
		sb.setLength(0);
		
		// Generate string with curve colors
		sb.append("#ChartColors");
		for (int i=0;i < Support.chartLineColor.length; i++) {
			sb.append(' ');
			sb.append(ColorUtil.colorToName(Support.chartLineColor[i]));
		}
		list.add(sb.toString());
		sb.setLength(0);

		// The title goes through conditionalQuote after a separating space. With no title, the line
		// is the bare keyword.
		list.add("#ChartTitle"+(Support.chartTitle == null ? "" : " "+Support.conditionalQuote(Support.chartTitle)));
		
		// Generate chart scale names
		for (String s : Support.dataBase.header().getColumnsList()) {
			String sx = "";
			if (s.equals("time")) {
				sx = Support.chartScales.getTimeName();
				// A time or dateTime name equal to its column name counts as not overridden. A
				// null override for other columns also writes no line.
				if (sx.equals("time"))
					sx = null;
			} else if (s.equals("dateTime")) {
				sx = Support.chartScales.getDateTimeName();
				if (sx.equals("dateTime"))
					sx = null;
			} else {
				sx = Support.chartScales.getScale(s).getAxisOverrideName();
			} 
			if (sx != null) {
				list.add("#ChartScaleName "+Support.conditionalQuote(s)+" "+Support.conditionalQuote(sx));
			}
		}
		
		// Generate sync statements
		Set<String> syncMasters = new HashSet<String>();
		for (int column : Support.dataBase.header().getDataColumns()) {
			String sync = Support.chartScales.getScale(Support.dataBase.header().getColumnName(column)).getSyncToScale();			
			if (sync != null && !syncMasters.contains(sync)) {
				syncMasters.add(sync);
				sb.append("#ChartScaleSync ");
				sb.append(Support.conditionalQuote(sync));
				for (int j : Support.dataBase.header().getDataColumns()) {
					String name = Support.dataBase.header().getColumnName(j);
					ChartScales.ChartScale cs = Support.chartScales.getScale(name);
					if (cs.getSyncToScale() != null && cs.getSyncToScale().equals(sync)) {
						sb.append(" ");
						sb.append(Support.conditionalQuote(name));
					}
				}
				list.add(sb.toString());
				sb.setLength(0);
			}			
		}
		
		// Annotations
		list.add("#ChartAnnotate");
		for (ChartAnnotations.Anno a : Support.paneChart.annotations.getList())
			list.add(a.generateScript());
		
		return list;
	}
	
	/**
	 * Returns an empty list while no popup is open, so these layout lines only exist while the
	 * window does.
	 */
	public static List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		if (popupChartLayout != null)
			list = popupChartLayout.doGenerateScript();
		return list;
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getActionCommand().equals("Background")) {
			Color c = MySwingUtil.colorChooser(this, "Background", Support.chartColor);
			if (c != null) {
				Support.chartColor = c;
				Support.paneChart.update();
				fillColors();
			}
		} else if (arg0.getActionCommand().equals("Border")) {
			Color c = MySwingUtil.colorChooser(this, "Border", Support.chartBorderColor);
			if (c != null) {
				Support.chartBorderColor = c;
				Support.paneChart.update();
				fillColors();
			}
		} else if (arg0.getActionCommand().equals("Grid")) {
			Color c = MySwingUtil.colorChooser(this, "Grid", Support.chartGridColor);
			if (c != null) {
				Support.chartGridColor = c;
				Support.paneChart.update();
				fillColors();
			}
		} else if (arg0.getActionCommand().equals("Font")) {
			Color c = MySwingUtil.colorChooser(this, "Font", Support.chartFontColor);
			if (c != null) {
				Support.chartFontColor = c;
				Support.paneChart.update();
				fillColors();
			}
		} else if (arg0.getActionCommand().equals("Title")) {
			Color c = MySwingUtil.colorChooser(this, "Title", Support.chartHeaderColor);
			if (c != null) {
				Support.chartHeaderColor = c;
				Support.paneChart.update();
				fillColors();
			}
		} else if (arg0.getActionCommand().equals("Default")) {
			// null means "use default", which fillColors shows as a crossed swatch and the script
			// writes as '-'. The curve colors are copied, so later edits do not change
			// InitialChartLineColor.
			Support.chartColor = null;
			Support.chartBorderColor = null;
			Support.chartGridColor = null;
			Support.chartFontColor = null;
			Support.chartHeaderColor = null;
			Support.chartLineColor = Arrays.copyOf(Support.InitialChartLineColor,Support.InitialChartLineColor.length);
			Support.paneChart.update();
			fillColors();
		} else if (arg0.getActionCommand().equals("ResetNames")) {
			// Clears every axis name override and the saved-chart title, then refreshes the names
			// table.
			Support.chartScales.resetOverrides();
			Support.chartTitle = null;
			Support.paneChart.update();
			namesTableModel.changed();
		} else if (arg0.getActionCommand().equals("ResetSync")) {
			Support.chartScales.disableSync();
			Support.paneChart.update();
			syncTableModel.changed();
		} else if (arg0.getActionCommand().startsWith("Add:")) {
			// substring(4) strips the "Add:" prefix, leaving the annotation type name for
			// annotations.add.
			Support.paneChart.annotations.add(arg0.getActionCommand().substring(4));
			Support.paneChart.update();
			annoListModel.changed();
		} else if (arg0.getActionCommand().equals("Up")) {
			int i = dataList.getSelectedIndex();
			Support.paneChart.annotations.moveUp(i);
			// Moves the selection along with the item. Setting the selection fires the list
			// listener, which rebuilds the edit panel for the moved annotation.
			dataList.setSelectedIndex(i-1);
			Support.paneChart.update();
		} else if (arg0.getActionCommand().equals("Down")) {
			int i = dataList.getSelectedIndex();
			Support.paneChart.annotations.moveDown(i);
			dataList.setSelectedIndex(i+1);
			Support.paneChart.update();
		} else if (arg0.getActionCommand().equals("Deselect")) {
			// Clearing the selection, then calling elementSelected(-1), brings back the help text
			// even when no selection event fires.
			dataList.clearSelection();
			elementSelected(-1);
		} else if (arg0.getActionCommand().equals("Remove")) {
			int i = dataList.getSelectedIndex();
			if (i >= 0) {
				// Removes the annotation from the list the chart reads. It then announces the
				// change, shows the help text instead of the removed item's panel, and redraws.
				Support.paneChart.annotations.getList().remove(i);
				annoListModel.changed();
				elementSelected(-1);
				Support.paneChart.update();
			}
		}
	}
}
