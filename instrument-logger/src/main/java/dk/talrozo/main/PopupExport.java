/*
 * Shows a modal dialog where the user sets how table data is exported: per-column formats in a
 * JTable whose model is the shared Exporter itself, a sample range, and a reduction mode. Edits
 * flow one way through parseFields, which pushes every text field and combo box into the Exporter
 * and then reads back the resulting sample count and time span. updateFields goes the other way:
 * it copies Exporter state into the widgets with parsing suppressed, then parses once. The four
 * buttons open a file chooser or a confirmation and hand the actual export, reload and format
 * persistence to the Exporter.
 */
package dk.talrozo.main;

import dk.talrozo.database.DataBase;
import dk.talrozo.database.Exporter;
import dk.talrozo.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;

/**
 * Popup dialog for export of data to spreadsheet compatible file
 * 
 */
public class PopupExport extends PopupBase implements ActionListener, FocusListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Its model is the Exporter, so the row numbers used by the renderer, the cell editor, the
	 * tooltip and the key handler are indices into the Exporter's column list.
	 */
	private JTable table = null;
	private JScrollPane scrollPane = null;
	/**
	 * Range and reduction inputs. Each calls parseFields on Enter and on focus loss.
	 * changeTextField and formulaTextField start hidden and are shown only for the reduction mode
	 * that uses them.
	 */
	private JTextField firstTextField = null, lastTextField = null,
			reduceTextField = null, changeTextField = null,
			formulaTextField = null;
	private JComboBox<String> changeColumnComboBox = null;
	private JLabel reduceLabel = null, timeLabel = null, samplesLabel = null;
	private JComboBox<String> reduceComboBox = null;
	/**
	 * Set while updateFields writes Exporter values into the widgets. Those writes fire action
	 * events, and without this flag each event would call parseFields on a half-updated form and
	 * push mixed old and new values back into the Exporter.
	 */
	private boolean disableParse = false;
	private boolean changeListenerAdded = false;

	/**
	 * exportButton is also the "panel is built" marker: parseFields returns at once while it is
	 * still null.
	 */
	private JButton saveButton = null, loadButton = null, exportButton = null,
			toTableButton = null;
	/**
	 * Taken from the data base header in the constructor: the domain column index and whether that
	 * column holds time values.
	 */
	private boolean isTimeBased = false;
	private int domainColumn = -1;
	/**
	 * Help for Custom date/time patterns, shown as the tooltip of a Custom format cell; each
	 * newline becomes <br> in the HTML tooltip.
	 */
	private String sdfHelp = "y: Year\nM: Month\nd: Day in month\nE: Day name in week\na: Am/pm marker\nH: Hour in day (0-23)\nK: Hour in am/pm (0-11)\nh: Hour in am/pm (1-12)\nm: Minute in hour\ns: Second in minute\nS: Millisecond\nSee Java SimpleDateFormat for more explanation";
	/**
	 * Help for Custom number patterns, shown in the same way for columns that are not date-time.
	 */
	private String numberHelp = "0: Digit\n#: Optional digit\n-: Minus sign\n&: Show as percent\nSee Java DecimalFormat for more explanation";

	/**
	 * makePanel already ends with updateFields and so with a parse. The final parseFields call
	 * repeats that parse once the dialog is packed and modal, so the range colours and labels
	 * match the Exporter state at creation.
	 */
	PopupExport() {
		setTitle("Export table");
		domainColumn = Support.dataBase.header().getDomainColumn();
		isTimeBased = Support.dataBase.header().isTimeColumn(domainColumn);
		definePopupName("Export", true);
		add(makePanel());
		pack();
		setModal(true);
		parseFields();
	}

	/**
	 * Cell editor with "Format" combo box
	 * 
	 */
	@SuppressWarnings("rawtypes")
	public class FormatCellEditor extends DefaultCellEditor {
		/**
		 * Starts with an empty FontComboBox; its items are filled in for the edited row each time
		 * editing starts.
		 */
		public FormatCellEditor() {
			super(new FontAdjust.FontComboBox());
		}

		/**
		 * Builds the choice list from the kind of the edited ColumnExport. Full is always offered.
		 * Date-time columns get eleven more formats, ending with Custom. Time-only columns add
		 * Display, and index columns add Reindex. Other columns add MinusFull, Display and Custom,
		 * plus Split when digital. The cell's current value is then reselected, so opening the
		 * editor does not itself change the format.
		 */
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			Component editor = super.getTableCellEditorComponent(table, value,
					isSelected, row, column);
			if (editor instanceof JComboBox) {
				JComboBox<String> cb = (JComboBox) editor;
				Exporter.ColumnExport ce = Exporter.getExporter().get(row);
				// One editor instance serves every row, so the previous row's items must be
				// removed first.
				cb.removeAllItems();
				// Twenty visible rows let the longest list, the twelve date-time formats, open
				// without a scrollbar.
				cb.setMaximumRowCount(20);
				cb.addItem(Exporter.getExporter().getFormatName(
						Exporter.ExportFormat.Full));
				if (ce.isDateTime()) {
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.Display));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.System));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.SystemShort));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.SystemLong));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.ymdhms));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.ymd_hms));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.hms));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.ymd));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.Split));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.SplitSystem));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.Custom));
				} else if (ce.isTime()) {
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.Display));
				} else if (ce.isIndex()) {
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.Reindex));
				} else {
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.MinusFull));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.Display));
					cb.addItem(Exporter.getExporter().getFormatName(
							Exporter.ExportFormat.Custom));
					if (ce.isDigital())
						cb.addItem(Exporter.getExporter().getFormatName(
								Exporter.ExportFormat.Split));
				}
				cb.setSelectedItem(value);
			}
			return editor;
		}
	}

	/**
	 * Lays out four GridBagLayout rows. Row 0 holds the column table across five grid columns, row
	 * 1 the range fields and time label, row 2 the reduction controls and sample count, and row 3
	 * the buttons. Several row-2 widgets share a grid cell, and parseFields keeps only one of each
	 * group visible. The method ends with updateFields so the widgets start from the Exporter's
	 * current settings.
	 */
	public JPanel makePanel() {
		FontAdjust.FontPanel mainPanel = new FontAdjust.FontPanel();
		GridBagConstraints c;
		mainPanel.setScaleWidth(690);
		mainPanel.setScaleHeight(400);
		mainPanel.setLayout(new GridBagLayout());

		// Minimum size for the short fields; GridBagLayout falls back to minimum sizes when the
		// dialog is too narrow, and this keeps the fields usable.
		Dimension minDim = new Dimension(60, 25);
		table = new FontAdjust.FontTable() {

			public Component prepareRenderer(TableCellRenderer renderer,
					int row, int col) {
				// A selected cell keeps its selection colour. Other rows are banded: rows 0, 4, 8
				// and so on get the alternate background, and all others the normal text
				// background.
				Component comp = super.prepareRenderer(renderer, row, col);
				if (!(comp.getBackground()
						.equals(Support.colorScheme.selectedCellbackground))) {
					comp
							.setBackground(row % 4 == 0 ? Support.colorScheme.tableGridAlternateBackground
									: Support.colorScheme.textBackground);
				}
				if (comp instanceof JLabel) {

					JLabel label = (JLabel) comp;
					// View columns 0, 2 and 4 are left aligned with a 10-pixel left inset; columns
					// 1 and 3 are centred.
					if (col == 0 || col == 2 || col == 4) {
						label.setBorder(BorderFactory
								.createEmptyBorder(0, 10, 0, 0));
						label.setHorizontalAlignment(JLabel.LEFT);
					} else
						label.setHorizontalAlignment(JLabel.CENTER);
				}
				return comp;
			}

			// Gives help only over the format column (model index 4), and only when that row's
			// format is Custom. It picks the date/time or the number pattern help by column type.
			// Everywhere else it returns null, so no tooltip appears there.
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				Point p = e.getPoint();
				int row = rowAtPoint(p);
				int column = columnAtPoint(p);
				// Outside the rows or columns the point gives index -1, and getColumn(-1) throws.
				// Any RuntimeException from these lookups just leaves the tip null.
				try {
					Exporter.ColumnExport ce = Exporter.getExporter().get(row);
					// The view column is converted to a model index so the check still finds the
					// format column if the user drags columns into another order.
					switch (columnModel.getColumn(column).getModelIndex()) {
					case 4:
						if (ce.getFormat().equals(Exporter.ExportFormat.Custom)) {
							if (ce.isDateTime()) {
								tip = "<html>" + sdfHelp.replace("\n", "<br>")
										+ "</html>";
							} else {
								tip = "<html>"
										+ numberHelp.replace("\n", "<br>")
										+ "</html>";
							}
						}
						break;
					}
				} catch (RuntimeException e1) {
				}

				// An empty string is turned into null so no empty tooltip box is shown.
				if (tip == null || tip.length() <= 0)
					tip = null;
				return tip;
			}

		};
		// Fixed widths for the five Exporter columns. Auto-resize is switched off below, so
		// together they set the table's width, and the scroll pane scrolls sideways when the view
		// is narrower.
		table.setColumnModel(new Support.WidthTableColumnModel(new int[] {
				200, 60, 200, 100, 100 }));
		table.setModel(Exporter.getExporter());
		table.setDefaultEditor(String.class, new Support.AutoSelectCellEditor());
		table.setDefaultEditor(Integer.class, new Support.AutoSelectCellEditor());
		// Columns that the model types as JComboBox are edited through FormatCellEditor, which
		// rebuilds its list for each row.
		table.setDefaultEditor(JComboBox.class, new FormatCellEditor());
		table.addKeyListener(new KeyListener() {

			// Only plain Ctrl+Up and Ctrl+Down are handled; adding Alt or Shift leaves the key to
			// the table's default handling.
			public void keyPressed(KeyEvent e) {
				if (!e.isControlDown() || e.isAltDown() || e.isShiftDown())
					return;
				ListSelectionModel lsm = table.getSelectionModel();
				// The whole move is refused if the first row is selected, so every selected row
				// always has a row above it.
				if (e.getKeyCode() == KeyEvent.VK_UP
						&& lsm.getMinSelectionIndex() >= 0) {
					if (table.isRowSelected(0))
						return;
					// Rows are walked from the top down so each row moves into a slot already
					// vacated. Example: with rows 2 and 3 selected, row 2 moves to 1 and then row
					// 3 moves to 2, leaving rows 1 and 2 selected. Walking the other way would
					// move row 3 into the still-selected row 2 and then move it again.
					for (int i = 0; i < table.getRowCount(); i++) {
						if (table.isRowSelected(i)) {
							Exporter.getExporter().moveUp(i);
							lsm.removeSelectionInterval(i, i);
							lsm.addSelectionInterval(i - 1, i - 1);
						}
					}
					// One change notification is sent after all the moves, not one per row.
					Exporter.getExporter().changeNotification();
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN
						&& lsm.getMaxSelectionIndex() < table.getRowCount() - 1) {
					// Mirror of the upward case: refused if the last row is selected, and rows are
					// walked from the bottom up for the same reason.
					if (table.isRowSelected(table.getRowCount() - 1))
						return;
					for (int i = table.getRowCount() - 1; i >= 0; i--) {
						if (table.isRowSelected(i)) {
							Exporter.getExporter().moveDown(i);
							lsm.removeSelectionInterval(i, i);
							lsm.addSelectionInterval(i + 1, i + 1);
						}
					}
					Exporter.getExporter().changeNotification();
				}
			}

			public void keyReleased(KeyEvent e) {
			}

			public void keyTyped(KeyEvent e) {
			}
		});

		Support.dataBase.getTableDataModel().setTable(table);
		scrollPane = new JScrollPane(table);
		// With auto-resize off, column widths stay as configured instead of being squeezed to the
		// viewport width.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// General help for the table; the getToolTipText override above returns only its own help
		// or null.
		String tt = "<html>"
				+ "Use Ctrl-Up/Down to move selected rows around.<br>"
				+ "Index, dataTime and digital columns have special formats.<br>"
				+ "<br>"
				+ "Columns with changed format may not be possible to load into TestController.<br>"
				+ "Renamed columns may loose formatting information if loaded into TestController again.</html>";
		table.setToolTipText(tt);
		scrollPane.setToolTipText(tt);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 5;
		c.fill = GridBagConstraints.BOTH;
		// Only the table has a vertical weight, so all extra height goes to it when the dialog is
		// enlarged.
		c.weightx = 10;
		c.weighty = 10;
		c.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(scrollPane, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 2, 2, 2);
		c.weightx = 1;

		mainPanel.add(new FontAdjust.FontLabel("First sample to export: "), c);
		firstTextField = new FontAdjust.FontTextField(6);
		firstTextField.addActionListener(this);
		firstTextField.addFocusListener(this);
		firstTextField.setMinimumSize(minDim);
		firstTextField.setToolTipText("<html>Formats supported:<br>"
				+ "Empty: All data<br>" + "seconds from start<br>"
				+ "h:m:s hour minutes seconds<br>"
				+ "postfix with h/m for hours/minutes<br>" + "#sampleNumber<br>"
				+ "Prefix with - means from end of data<br>"
				+ "Prefix with w for width/lenght of data, only in last field");

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		mainPanel.add(firstTextField, c);

		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 2, 2, 2);
		c.weightx = 1;

		mainPanel.add(new FontAdjust.FontLabel("Last sample to export: "), c);
		lastTextField = new FontAdjust.FontTextField(6);
		lastTextField.addActionListener(this);
		lastTextField.addFocusListener(this);
		lastTextField.setMinimumSize(minDim);
		lastTextField.setToolTipText("<html>Formats supported:<br>"
				+ "Empty: All data<br>" + "seconds from start<br>"
				+ "h:m:s hour minutes seconds<br>"
				+ "postfix with h/m for hours/minutes<br>" + "#sampleNumber<br>"
				+ "Prefix with - means from end of data<br>"
				+ "Prefix with w for width/lenght of data, only in last field");

		c = new GridBagConstraints();
		c.gridx = 3;
		c.gridy = 1;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		mainPanel.add(lastTextField, c);

		// Initial text only; parseFields rewrites it after every change.
		timeLabel = new FontAdjust.FontLabel("Time: "
				+ Support.showPeriod(Exporter.getExporter().getActualTime()));
		timeLabel
				.setToolTipText("Time from first selected sample to last selected sample");
		c = new GridBagConstraints();
		c.gridx = 4;
		c.gridy = 1;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1;
		mainPanel.add(timeLabel, c);

		// The listener is added before the items. Adding the first item selects it and fires an
		// action event, and parseFields ignores that event because exportButton is still null.
		reduceComboBox = new FontAdjust.FontComboBox<String>();
		reduceComboBox.addActionListener(this);
		for (Exporter.ReduceFormat rf : Exporter.ReduceFormat.values()) {
			// Items are the ReduceFormat enum names, which parseFields compares against and
			// updateFields selects with name().
			reduceComboBox.addItem(rf.name());
		}

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		mainPanel.add(reduceComboBox, c);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 2;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		reduceLabel = new FontAdjust.FontLabel("Reduce to samples: ");
		mainPanel.add(reduceLabel, c);

		// Shares grid cell (1,2) with reduceLabel, since the constraints object is reused; only
		// one of the two is visible at a time.
		changeColumnComboBox = new FontAdjust.FontComboBox<String>();
		changeColumnComboBox.setVisible(false);
		for (String s : Support.dataBase.header().getDataColumnsList()) {
			changeColumnComboBox.addItem(s);
		}
		// Added after filling, so the initial items fire no events here.
		changeColumnComboBox.addActionListener(this);
		changeColumnComboBox.setMinimumSize(new Dimension(150, 25));
		mainPanel.add(changeColumnComboBox, c);

		reduceTextField = new FontAdjust.FontTextField(6);
		reduceTextField.addActionListener(this);
		reduceTextField.addFocusListener(this);
		reduceTextField.setMinimumSize(minDim);
		reduceTextField
				.setToolTipText("Minimum change from last saved row, before a new row is saved (Sign is ignored)");

		changeTextField = new FontAdjust.FontTextField(6);
		changeTextField.addActionListener(this);
		changeTextField.addFocusListener(this);
		changeTextField.setMinimumSize(minDim);
		changeTextField.setVisible(false);

		formulaTextField = new FontAdjust.FontTextField(10);
		formulaTextField.addActionListener(this);
		formulaTextField.addFocusListener(this);
		formulaTextField.setMinimumSize(minDim);
		formulaTextField.setVisible(false);
		formulaTextField
				.setToolTipText("Use names from \"Column\" and < = > || && operators to make a formula");

		// reduceTextField and changeTextField share cell (2,2). The formula field then spans grid
		// columns 1 to 3 over them; it is shown only when the others are hidden.
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 2;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		mainPanel.add(reduceTextField, c);
		mainPanel.add(changeTextField, c);
		c.gridx = 1;
		c.gridwidth = 3;
		mainPanel.add(formulaTextField, c);

		samplesLabel = new FontAdjust.FontLabel("Samples: "
				+ Exporter.getExporter().getActualSamples());
		samplesLabel.setToolTipText("Actual number of samples to export after reduction");
		// The starting colour comes from the Exporter's own formula check; parseFields refreshes
		// it after each change.
		formulaTextField
				.setBackground(Exporter.getExporter().isFormulaError() ? Support.colorScheme.errorBackground
						: Support.colorScheme.textBackground);
		c = new GridBagConstraints();
		c.gridx = 4;
		c.gridy = 2;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1;
		mainPanel.add(samplesLabel, c);

		
		// Row 3 leaves grid column 2 empty, between Save format and To table.
		loadButton = new FontAdjust.FontButton("Load format");
		loadButton.setActionCommand("Load");
		loadButton.addActionListener(this);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(loadButton, c);
		
		saveButton = new FontAdjust.FontButton("Save format");
		saveButton.setActionCommand("Save");
		saveButton.addActionListener(this);
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 3;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(saveButton, c);

		toTableButton = new FontAdjust.FontButton("To table");
		toTableButton.setActionCommand("ToTable");
		toTableButton.setToolTipText("Save and reload data, this is used to reduce data");
		toTableButton.addActionListener(this);
		c = new GridBagConstraints();
		c.gridx = 3;
		c.gridy = 3;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(toTableButton, c);

		exportButton = new FontAdjust.FontButton("Export data");
		exportButton.setActionCommand("Export");
		exportButton.addActionListener(this);
		c = new GridBagConstraints();
		c.gridx = 4;
		c.gridy = 3;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 2, 2, 2);
		mainPanel.add(exportButton, c);

		updateFields();
		return mainPanel;
	}

	/**
	 * Presets the range in the Exporter with the same strings the first and last fields accept,
	 * then shows it in the fields. The parse inside updateFields sends the field texts back into
	 * the Exporter.
	 */
	public void setRange(String first, String last) {
		Exporter.getExporter().setRange(first, last);
		updateFields();
	}

	/**
	 * Does nothing until the panel is built or while updateFields is writing. Otherwise it sends
	 * the range, then the reduction mode with only that mode's parameters, then reads back the
	 * sample count and time span. A field whose text is rejected turns red, and the Exporter keeps
	 * its earlier value for it.
	 */
	private void parseFields() {
		if (exportButton == null || disableParse)
			return;
		try {
			// Both fields are coloured together because the Exporter takes them as a pair, and a
			// failure does not show which one caused it.
			Exporter.getExporter().setRange(firstTextField.getText(),
					lastTextField.getText());
			firstTextField.setBackground(Support.colorScheme.textBackground);
			lastTextField.setBackground(Support.colorScheme.textBackground);
		} catch (Exception e) {
			firstTextField.setBackground(Support.colorScheme.errorBackground);
			lastTextField.setBackground(Support.colorScheme.errorBackground);
		}
		String s = (String) reduceComboBox.getSelectedItem();
		// The mode is set before its parameters so they are applied to the new mode.
		Exporter.getExporter().setReduceFormat(s);
		if (s.equals(Exporter.ReduceFormat.AllData.name())) {
			// AllData needs no parameter; the reduce field's colour is reset so a stale red does
			// not show when that field reappears.
			changeColumnComboBox.setVisible(false);
			changeTextField.setVisible(false);
			formulaTextField.setVisible(false);
			reduceLabel.setVisible(false);
			reduceTextField.setVisible(false);
			reduceTextField.setBackground(Support.colorScheme.textBackground);
		} else if (s.equals(Exporter.ReduceFormat.ReduceOnChange.name())) {
			// ReduceOnChange needs a column and a minimum change; the column is sent without
			// validation because it always comes from the list.
			changeColumnComboBox.setVisible(true);
			changeTextField.setVisible(true);
			formulaTextField.setVisible(false);
			reduceLabel.setVisible(false);
			reduceTextField.setVisible(false);
			Exporter.getExporter().setChangeColumn(
					(String) changeColumnComboBox.getSelectedItem());
			try {
				// If the text does not parse, setChangeValue is skipped and only the field turns
				// red.
				Exporter.getExporter().setChangeValue(
						StringUtil.parseDoubleEE(changeTextField.getText()));
				changeTextField
						.setBackground(Support.colorScheme.textBackground);
			} catch (Exception e) {
				changeTextField
						.setBackground(Support.colorScheme.errorBackground);
			}
		} else if (s.equals(Exporter.ReduceFormat.ReduceByFormula.name())) {
			// ReduceByFormula shows only the formula field. Its errors are reported by the
			// Exporter through isFormulaError, coloured below.
			changeColumnComboBox.setVisible(false);
			changeTextField.setVisible(false);
			formulaTextField.setVisible(true);
			reduceLabel.setVisible(false);
			reduceTextField.setVisible(false);
			Exporter.getExporter().setFormula(formulaTextField.getText());
		} else {
			// Every other ReduceFormat value is treated as a target sample count entered in
			// reduceTextField.
			changeColumnComboBox.setVisible(false);
			changeTextField.setVisible(false);
			formulaTextField.setVisible(false);
			reduceLabel.setVisible(true);
			reduceTextField.setVisible(true);
			try {
				Exporter.getExporter().setSamples(
						StringUtil.parseInt(reduceTextField.getText()));
				reduceTextField.setBackground(Support.colorScheme.textBackground);
			} catch (Exception e) {
				reduceTextField
						.setBackground(Support.colorScheme.errorBackground);
			}
		}

		// Read only after all setters, so the labels and buttons reflect the complete new
		// settings.
		int n = Exporter.getExporter().getActualSamples();
		timeLabel.setText("Time: "
				+ Support.showPeriod(Exporter.getExporter().getActualTime()));
		samplesLabel.setText("Samples: " + n);
		formulaTextField
				.setBackground(Exporter.getExporter().isFormulaError() ? Support.colorScheme.errorBackground
						: Support.colorScheme.textBackground);
		// Export needs at least one sample. To table also needs the Exporter's canReload.
		exportButton.setEnabled(n > 0);
		toTableButton.setEnabled(Exporter.getExporter().canReload() && n > 0);

	}

	/**
	 * Called when the Exporter changes from outside the form, such as on construction, setRange, a
	 * loaded format or the dialog being shown.
	 */
	public void updateFields() {
		disableParse = true;
		firstTextField.setText(Exporter.getExporter().getFirstEntry());
		lastTextField.setText(Exporter.getExporter().getLastEntry());
		reduceTextField
				.setText(Integer.toString(Exporter.getExporter().getSamples()));
		reduceComboBox.setSelectedItem(Exporter.getExporter().getReduceFormat()
				.name());
		changeColumnComboBox.setSelectedItem(Exporter.getExporter()
				.getChangeColumn());
		changeTextField.setText(StringUtil.formatDoubleEE(Exporter.getExporter()
				.getChangeValue()));
		formulaTextField.setText(Exporter.getExporter().getFormula());
		// Falls back to the first data column when the stored change column did not select
		// anything.
		if (changeColumnComboBox.getSelectedItem() == null)
			changeColumnComboBox.setSelectedIndex(0);
		disableParse = false;
		// A single parse after all fields hold the Exporter's values, which also refreshes the
		// colours, labels and buttons.
		parseFields();
	}


	// ////////////////////////////////////////////////////////////////////////////////////////
	// Action Listener
	// ////////////////////////////////////////////////////////////////////////////////////////
	public void actionPerformed(ActionEvent event) {

		// Buttons are told apart by their set action commands. Any event whose command matches
		// none of the four is treated as an edit and re-parses all inputs.
		if (event.getActionCommand().equals("Export")) {
			exportData();
		} else if (event.getActionCommand().equals("ToTable")) {
			exportToTable();
		} else if (event.getActionCommand().equals("Load")) {
			loadFormat();
		} else if (event.getActionCommand().equals("Save")) {
			saveFormat();
		} else {
			parseFields();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Focus Listener
	// ////////////////////////////////////////////////////////////////////////////////////////
	public void focusGained(FocusEvent event) {
	}

	/**
	 * Parsing on focus loss makes a typed value take effect without pressing Enter.
	 */
	public void focusLost(FocusEvent event) {
		parseFields();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Export reload
	// ////////////////////////////////////////////////////////////////////////////////////////

	private void exportToTable() {
		// 0 is YES_OPTION. On Yes the Exporter replaces the table data and the dialog closes; No
		// or closing the box leaves everything unchanged.
		if (JOptionPane
				.showConfirmDialog(this,
						"Overwrite current table data with export processed data",
						"Confirm", JOptionPane.YES_NO_OPTION) == 0) {
			Exporter.getExporter().exportReload();
			setVisible(false);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Show export dialog
	// ////////////////////////////////////////////////////////////////////////////////////////

	private void exportData() {
		// Asks for a target file and, unless logging to disk, an output file format. It then
		// exports and closes. The chooser reopens after a declined overwrite choice or a failed
		// write.
		JFileChooser fileChooser = new FontAdjust.FontFileChooser();
		fileChooser.setDialogTitle("Export table");
		try {
			fileChooser.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: " + Support.getDataPath());
		}
		DataBase.FileFormat ff = Support.dataBase.getFileFormat();
		JRadioButton formatTabRadioButton = null;
		JRadioButton formatCTabRadioButton = null;
		JRadioButton formatUsRadioButton = null;
		JRadioButton formatEuRadioButton = null;
		// The format panel is offered only when not logging to disk. Otherwise the radio buttons
		// stay null and the data base's current file format is used unchanged.
		if (!InterfaceThreads.isLoggingToDisk()) {
			JPanel savePanel = new JPanel();
			BoxLayout bl = new BoxLayout(savePanel, BoxLayout.PAGE_AXIS);
			savePanel.setLayout(bl);
			ButtonGroup bg = new ButtonGroup();
			formatTabRadioButton = new FontAdjust.FontRadioButton("TAB format");
			bg.add(formatTabRadioButton);
			savePanel.add(formatTabRadioButton);
			formatCTabRadioButton = new FontAdjust.FontRadioButton("CTAB format");
			formatCTabRadioButton
					.setToolTipText("Use tab delimeter with comma as decimal point");
			bg.add(formatCTabRadioButton);
			savePanel.add(formatCTabRadioButton);
			formatUsRadioButton = new FontAdjust.FontRadioButton(". , format");
			bg.add(formatUsRadioButton);
			savePanel.add(formatUsRadioButton);
			formatEuRadioButton = new FontAdjust.FontRadioButton(", ; format");
			bg.add(formatEuRadioButton);
			savePanel.add(formatEuRadioButton);
			// Preselects the data base's current format; any format other than tab, ctab or us
			// selects the ", ;" button.
			if (ff == DataBase.FileFormat.tab)
				formatTabRadioButton.setSelected(true);
			else if (ff == DataBase.FileFormat.ctab)
				formatCTabRadioButton.setSelected(true);
			else if (ff == DataBase.FileFormat.us)
				formatUsRadioButton.setSelected(true);
			else
				formatEuRadioButton.setSelected(true);
			fileChooser.setAccessory(savePanel);
		}
		fileChooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
		fileChooser.setAcceptAllFileFilterUsed(true);
		while (fileChooser.showSaveDialog(table) == JFileChooser.APPROVE_OPTION) {
			int option = JOptionPane.OK_OPTION;
			// The chosen path and ".csv" are passed to fileWithOptinalDefaults, and the returned
			// file is the one written.
			File file = Support.fileWithOptinalDefaults(fileChooser
					.getSelectedFile().getAbsolutePath(), null, ".csv");
			if (file.exists()) {
				// YES_OPTION and OK_OPTION are both 0, so Yes continues to the write. No abandons
				// the export, and Cancel reopens the chooser.
				option = JOptionPane.showConfirmDialog(null,
						"File exists, overwrite?", "File exists",
						JOptionPane.YES_NO_CANCEL_OPTION);
				if (option == JOptionPane.NO_OPTION)
					return;
			}

			if (option == JOptionPane.OK_OPTION) {
				try {

					// The chosen format is stored in the shared data base before writing, so it
					// stays in effect after this export.
					if (formatTabRadioButton != null) {
						if (formatTabRadioButton.isSelected())
							Support.dataBase.setFileFormat(DataBase.FileFormat.tab);
						else if (formatCTabRadioButton.isSelected())
							Support.dataBase.setFileFormat(DataBase.FileFormat.ctab);
						else if (formatUsRadioButton.isSelected())
							Support.dataBase.setFileFormat(DataBase.FileFormat.us);
						else if (formatEuRadioButton.isSelected())
							Support.dataBase.setFileFormat(DataBase.FileFormat.euro);
					}
					Exporter.getExporter().export(file);
					Support.setDataPath(fileChooser.getCurrentDirectory()
							.getPath());
					setVisible(false);
					return;
				} catch (IOException e) {
					// The error is printed and shown to the user; the loop then shows the chooser again.
					e.printStackTrace(System.out);
					JOptionPane.showMessageDialog(this, "Export failed: " + e.getMessage(),
							"Export table", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Show save file dialog
	// ////////////////////////////////////////////////////////////////////////////////////////

	private void saveFormat() {

		// Saves the Exporter's format settings to a text file, reopening the chooser when an
		// overwrite is declined with No.
		JFileChooser fileChooser = new FontAdjust.FontFileChooser();
		fileChooser.setDialogTitle("Save export format");
		try {
			fileChooser.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: " + Support.getDataPath());
		}
		fileChooser.setFileFilter(new FileNameExtensionFilter("TXT", "txt"));
		fileChooser.setAcceptAllFileFilterUsed(true);
		while (true) {
			if (fileChooser.showSaveDialog(table) == 0) {
				int option = JOptionPane.OK_OPTION;
				File file = fileChooser.getSelectedFile();
				// A name without a dot gets "ExportFormat.txt" appended with no separator, so a
				// selection of /data/run is saved as /data/runExportFormat.txt.
				if(!file.getName().contains("."))
					file = new File(file.getPath()+"ExportFormat.txt");
				
				if (file.exists()) {
					option = JOptionPane.showConfirmDialog(null,
							"File exists, overwrite?", "File exists",
							JOptionPane.YES_NO_CANCEL_OPTION);
				}

				// Cancel abandons the save, while No reopens the chooser; a new file keeps
				// OK_OPTION, which equals YES_OPTION, and is written directly.
				if (option == JOptionPane.CANCEL_OPTION)
					return;

				if (option == JOptionPane.YES_OPTION) {
					Exporter.getExporter().saveFormatToFile(file);
					Support.setDataPath(fileChooser.getCurrentDirectory()
							.getPath());
					return;
				}
			} else
				return;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Show load file dialog
	// ////////////////////////////////////////////////////////////////////////////////////////

	private void loadFormat() {
		// Loads format settings with no overwrite question. updateFields then shows the loaded
		// range and reduction settings and re-parses them.
		JFileChooser fileChooser = new FontAdjust.FontFileChooser();
		fileChooser.setDialogTitle("Load export format");
		try {
			fileChooser.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: " + Support.getDataPath());
		}
		fileChooser.setFileFilter(new FileNameExtensionFilter("TXT", "txt"));
		fileChooser.setAcceptAllFileFilterUsed(true);
		if (fileChooser.showOpenDialog(table) == 0) {
			File file = Support.fileWithOptinalDefaults(fileChooser
					.getSelectedFile().getAbsolutePath(), null, ".txt");
			Exporter.getExporter().loadFormatFromFile(file);
			updateFields();
			Support.setDataPath(fileChooser.getCurrentDirectory().getPath());
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// Overwrite setvisible
	// ////////////////////////////////////////////////////////////////////////////////////////

	public void setVisible(boolean isVisible) {
		// Before showing, the Exporter's columns are adjusted and the form is refreshed from it. A
		// listener is registered on the first showing.
		if(isVisible && Exporter.getExporter()!=null )
		{
			Exporter.getExporter().adjustColumns();
			updateFields();
			if (!changeListenerAdded) {
			changeListenerAdded = true;
			Exporter.getExporter().addChangeListener(new  Exporter.ColumnChangeListener() {

				@Override
				public void update() {
					// This listener sets To table from canReload alone, without the sample-count
					// condition that parseFields also applies.
					toTableButton.setEnabled(Exporter.getExporter().canReload());
					
				}});
			}
		}
		super.setVisible(isVisible);
	}

}
