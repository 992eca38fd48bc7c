/*
 * Builds the Table pane: a JTable bound to the shared database's table model, with a side panel of
 * column checkboxes, a search field and Save, Export, Import and Load buttons. Button, search and
 * popup-menu actions all arrive in actionPerformed as command strings and are sent on to the load,
 * save and navigation helpers, which scroll the table through moveView. The checkboxes mirror the
 * database's optional columns and, together with the index and time columns, decide which columns
 * the table model includes. getPanel must run before select, updateCheckboxes or any action,
 * because those use the components it creates. select starts a half-second timer that enables or
 * disables the buttons from the logging and database state, and deselect stops it.
 */
package dk.talrozo.main;

import dk.talrozo.database.DataBase.DataBaseRange;
import dk.talrozo.database.DataBase.FileFormat;
import dk.talrozo.main.FontAdjust.FontButton;
import dk.talrozo.main.FontAdjust.FontCheckBox;
import dk.talrozo.main.FontAdjust.FontFileChooser;
import dk.talrozo.main.FontAdjust.FontPanel;
import dk.talrozo.main.FontAdjust.FontRadioButton;
import dk.talrozo.main.FontAdjust.FontTable;
import dk.talrozo.main.FontAdjust.FontTextField;
import dk.talrozo.main.Support.UpdateType;
import dk.talrozo.main.Support.WidthTableColumnModel;
import dk.talrozo.main.ValueFormat.ValueFormatter;
import dk.talrozo.main.ValueFormat.ValueFormatterDateTime;
import dk.talrozo.main.ValueFormat.ValueFormatterDigital;
import dk.talrozo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class PaneTable implements Main.PaneInterface, ActionListener {
	private JPanel                tablePanel             = null;
	private JTable                table                  = null;
	private JButton               loadButton             = null;
	private JButton               saveButton             = null;
	private JButton               exportButton           = null;
	private JButton               importButton           = null;
	private JPanel                checkboxPanel          = null;
	private JScrollPane           scrollPane             = null;
	private JTextField            searchTextField        = null;        
	/**
	 * Parallel to checkboxNameList: both are cleared and refilled together in updateCheckboxes, so
	 * entry i of each belongs to the same optional column.
	 */
	private List<JCheckBox>       checkboxList           = new ArrayList<JCheckBox>();
	private List<String>          checkboxNameList       = new ArrayList<>();
	/**
	 * Created in the constructor but running only between select and deselect.
	 */
	private Timer                 timer                  = null;
	/**
	 * Last value accepted by "Goto value". It is shown again as the prompt's default and is only
	 * stored once the input parses as a number.
	 */
	private String                lastGotoValue          = "";
	
	protected PaneTable()
	{
		// Ticks every 500 ms on the Swing event thread. Starting the timer is left to select.
		timer = new Timer(500,new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				timerUpdate();
			}});
	}
	
	@Override
	public int getHotKey() {
		return KeyEvent.VK_T;
	}

	@Override
	public String getTitle() {
		return "Table";
	}

	@Override
	public JPanel getPanel() {
		// Every call builds new components and overwrites the fields, so later calls act on the
		// most recent panel.
		tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		
		table = new FontTable(){
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row,
	                int col) {
	            // The cast assumes every cell renderer used by this table produces a JLabel.
	            JLabel comp = (JLabel) super.prepareRenderer(renderer, row, col);            
	            comp.setHorizontalAlignment(SwingConstants.CENTER);            
	            // Cells that already carry the selection colour keep it. Other cells are striped
	            // so that rows 0, 4, 8 and so on get the alternate background.
	            if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground))
	            	comp.setBackground((row % 4 == 0)? Support.colorScheme.tableGridAlternateBackground: Support.colorScheme.textBackground);            
	            return comp;
	        }
			@Override
		    protected JTableHeader createDefaultTableHeader() {
		        return new JTableHeader(columnModel) {
		            @Override
		            public String getToolTipText(MouseEvent e) {
		                String tip = null;
		                Point p = e.getPoint();
		                // Maps the header's view column to its model index, so the tooltip shows
		                // the database column's name and unit even when the model hides some
		                // columns.
		                int index = columnModel.getColumnIndexAtX(p.x);
		                int realIndex = columnModel.getColumn(index).getModelIndex();
				        tip = Support.dataBase.header().getColumnName(realIndex) + " ("+Support.dataBase.format().get(realIndex).unit+")";
		                return tip;
		            }
		        };
		    }
		};
			
		// Records the table's own selection colours in the shared scheme; the renderer above
		// compares against this value to leave selected cells alone.
		Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
		Support.colorScheme.selectedCellForeground = table.getSelectionForeground();

		table.setColumnModel(new WidthTableColumnModel(new int[]{0,80,0,130,80,80}));
		table.setModel(Support.dataBase.getTableDataModel());
		table.getTableHeader().setReorderingAllowed(false);
		// Gives the model a back reference to the table it drives.
		Support.dataBase.getTableDataModel().setTable(table);
		scrollPane = new JScrollPane(table);
		// With auto-resize off, columns keep their set widths and the scroll pane scrolls sideways
		// when they are wider than the view.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tablePanel.add(scrollPane);
		table.setFillsViewportHeight(true);
		table.addNotify();
		table.addMouseListener(new MouseAdapter(){
			// Called on both press and release because platforms differ in which event is the
			// popup trigger. A right-click on an unselected row first selects it. Each menu
			// command carries the column under the pointer, e.g. "min:3", which actionPerformed
			// decodes.
			public void popupShow(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
				     JTable source = (JTable)e.getSource();
				     int row = source.rowAtPoint( e.getPoint() );
				     int column = source.columnAtPoint( e.getPoint() );
				     if (!source.isRowSelected(row)) 
				     {
				         source.changeSelection(row, column, false, false);
				     }
				     JPopupMenu popupMenu = new JPopupMenu();
			         JMenuItem mi;
				     mi = new JMenuItem("Goto min.");
				     mi.setActionCommand("min:"+column);
				     mi.addActionListener(PaneTable.this);
				     popupMenu.add(mi);
				     mi = new JMenuItem("Goto max.");
				     mi.addActionListener(PaneTable.this);
				     mi.setActionCommand("max:"+column);
				     popupMenu.add(mi);
				     mi = new JMenuItem("Goto value");
				     mi.addActionListener(PaneTable.this);
				     mi.setActionCommand("value:"+column);
				     popupMenu.add(mi);
				     // The Format submenu starts from the column's current formatter, and a chosen
				     // entry is passed on to setDecimals by name.
				     ValueFormat.formatMenu(popupMenu, "Format", "", Support.dataBase.format().get(column).format, false,false, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							setDecimals(column,e.getActionCommand());
						}});
				     popupMenu.show( e.getComponent(), e.getX(), e.getY() );
				}
			}
			@Override
			public void mousePressed(MouseEvent e){
					popupShow(e);
			}
			@Override
			public void mouseReleased(MouseEvent e){
				popupShow(e);
			}
		}
		);

		// Side panel rows are gridy 0 to 5: the checkbox list, which takes all spare height
		// (weighty 1), then the search field, then the buttons.
		JPanel sidePanel = new FontPanel();
		sidePanel.setLayout(new GridBagLayout());
		((FontPanel)sidePanel).setScaleWidth(120);
		tablePanel.add(sidePanel,BorderLayout.EAST);
		
		checkboxPanel = new JPanel();
		checkboxPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.PAGE_AXIS));
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx=1.0;
		c.weighty=1.0;
		c.anchor = GridBagConstraints.NORTH;
		sidePanel.add(new JScrollPane(checkboxPanel),c);

		searchTextField = new FontTextField(6);
		searchTextField.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The typed text is later handed to getRangePosition on the domain column; these formats
		// describe what that parser accepts.
		searchTextField.setToolTipText("<html>Formats supported:<br>"
										+ "Empty: All data<br>"
										+ "seconds from start<br>"
										+ "h:m:s hour minutes seconds<br>"
										+ "postfix with h/m for hours/minutes<br>"
										+ "#sampleNumber<br>"
										+ "Prefix with - means from end of data<br>"
										+ "Prefix with w for width/lenght of data, only in last field");
		searchTextField.setActionCommand("Search");
		searchTextField.addActionListener(this);
		c = new GridBagConstraints();
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		sidePanel.add(searchTextField,c);

		sidePanel.add(Box.createVerticalStrut(10));

		
		saveButton = new FontButton("Save");
		saveButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		saveButton.addActionListener(this);
		saveButton.setActionCommand("Save");
		saveButton.setToolTipText("Save in CSV format that can be loaded into TestController again");
		c = new GridBagConstraints();
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		sidePanel.add(saveButton,c);

		exportButton = new FontButton("Export");
		exportButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		exportButton.addActionListener(this);
		exportButton.setActionCommand("Export");
		exportButton.setToolTipText("It is possible to select format and data to save, use CSV format.");
		c = new GridBagConstraints();
		c.gridy = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		sidePanel.add(exportButton,c);
		
		importButton = new FontButton("Import");
		importButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		importButton.addActionListener(this);
		importButton.setActionCommand("Import");
		importButton.setToolTipText("Import some columns from a CSV file and align data");
		c = new GridBagConstraints();
		c.gridy = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		sidePanel.add(importButton,c);


		loadButton = new FontButton("Load");
		loadButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		loadButton.addActionListener(this);
		loadButton.setActionCommand("Load");
		loadButton.setToolTipText("Load a CSV file into test controller (Note: All columns must be numeric)");
		c = new GridBagConstraints();
		c.gridy = 5;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Anchored to the south so Load sits at the bottom of its cell.
		c.anchor= GridBagConstraints.SOUTH;
		c.weightx=1.0;
		sidePanel.add(loadButton,c);

		return tablePanel;
	}
	
	/**
	 * Resolves the format name and applies it only to ordinary numeric columns. Negative indexes,
	 * index and time columns, unknown names, and columns whose current formatter is date-time or
	 * digital are left unchanged. On success, columnChanged tells the model to refresh that
	 * column.
	 */
	public void setDecimals(int column,String format)
	{
		ValueFormatter vf = ValueFormat.getFormatter(format);
		if (column < 0) return;
		if (Support.dataBase.header().isIndexColumn(column)) return;
		if (Support.dataBase.header().isTimeColumn(column)) return;
		if (vf == null) return;
		ValueFormatter format2 = Support.dataBase.format().get(column).format;
		if (format2 instanceof ValueFormatterDateTime) return;
		if (format2 instanceof ValueFormatterDigital) return;
		Support.dataBase.format().get(column).format = vf;
		Support.dataBase.getTableDataModel().columnChanged(column);
	}
	
	/**
	 * Looks up the column by name and passes the formatter's name on, so the same checks apply as
	 * for the popup menu.
	 */
	public void setDecimals(String column, ValueFormatter fmt)
	{
		setDecimals(Support.dataBase.header().getIndex(column),fmt.getName());
	}
	
	/**
	 * Linear scan of the column for its smallest value. The strict < keeps the first occurrence on
	 * ties: for {3, 1, 1} the result is row 1. The loop index counts rows, and reading data[0]
	 * requires at least one row.
	 */
	private void gotoMin(int column)
	{
		double[] data = Support.dataBase.getColumn(column);
		double v = data[0];
		int ii = 0;
		for(int col = 0; col<data.length;col++)
		{
			if (data[col] < v)
			{
				v = data[col];
				ii = col;
			}
		}
		moveView(ii);
	}
	/**
	 * Same scan as gotoMin but with >, so the first row holding the maximum wins.
	 */
	private void gotoMax(int column)
	{
		double[] data = Support.dataBase.getColumn(column);
		double v = data[0];
		int ii = 0;
		for(int col = 0; col<data.length;col++)
		{
			if (data[col] > v)
			{
				v = data[col];
				ii = col;
			}
		}
		moveView(ii);
	}
	/**
	 * Prompts for a target and jumps to the row whose value is nearest to it. Cancel (null), empty
	 * input or an unparsable number (NaN) does nothing. Ties keep the first row: for target 2.5
	 * and data {1, 2, 3} the distances are 1.5, 0.5 and 0.5, so row 1 is chosen.
	 */
	private void gotoValue(int column)
	{
		String vv = JOptionPane.showInputDialog(Main.main.frame, "Value?",lastGotoValue);
		if (vv == null) return;
		if (vv.length() == 0) return;
		double target = StringUtil.parseDoubleEE(vv);
		if (Double.isNaN(target)) return;
		lastGotoValue = vv;
		double[] data = Support.dataBase.getColumn(column);
		double v = Math.abs(data[0]-target);
		int ii = 0;
		for(int col = 0; col<data.length;col++)
		{
			if (Math.abs(data[col] - target) < v)
			{
				v = Math.abs(data[col]-target);
				ii = col;
			}
		}
		moveView(ii);
	}

	
	/**
	 * Prefixed commands carry a column index after the colon: "min:12".substring(4) gives 12, and
	 * "value:" is six characters long.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand(); 
		if (cmd.equals("Load")) loadData(); else
		if (cmd.equals("Save")) saveData(); else
		if (cmd.equals("Export")) Support.showExport(); else
		if (cmd.startsWith("min:")) gotoMin(Integer.parseInt(cmd.substring(4))); else	
		if (cmd.startsWith("max:")) gotoMax(Integer.parseInt(cmd.substring(4))); else	
		if (cmd.startsWith("value:")) gotoValue(Integer.parseInt(cmd.substring(6))); else
		if (cmd.equals("Import")) Support.showImport();
		if (cmd.equals("Search")) searchLocation();
	}
	
	/**
	 * Rebuilds the checkbox list from the database's optional columns. Every box starts selected,
	 * so earlier unticks are lost. Each box's action command is its column name, which
	 * updateColumnSelection reads back.
	 */
	public void updateCheckboxes()
	{
		checkboxPanel.removeAll();
		checkboxNameList.clear();
		checkboxList.clear();
		for(String name:Support.dataBase.header().getOptionalColumns(true))
		{
			JCheckBox box = new FontCheckBox(name);
			box.setSelected(true);
			checkboxList.add(box);
			checkboxPanel.add(box);
			checkboxNameList.add(name);
			box.addActionListener(checkBoxListener);
			box.setActionCommand(name);
		}
		checkboxPanel.revalidate();
		checkboxPanel.repaint();
	}

	/**
	 * Scrolls so the row appears near the top with some rows above it, then selects it. For a
	 * viewport 400 px high, the rectangle is moved up by 50 px and made 360 px tall, and it is
	 * clamped at y = 0 near the start of the data.
	 */
	private void moveView(int index)
	{
		Rectangle cellRect = table.getCellRect(index, 0, true);
		int h = scrollPane.getSize().height;
		cellRect.height = h-40;
		cellRect.y -= h/8;
		if (cellRect.y < 0) cellRect.y = 0;
		table.scrollRectToVisible(cellRect);
		table.setRowSelectionInterval(index, index);
	}
	
	/**
	 * Parses the search text as a range on the domain column and jumps to the first row of that
	 * range.
	 */
	private void searchLocation()
	{
		int domainColumn = Support.dataBase.header().getDomainColumn();
		DataBaseRange range = Support.dataBase.getRangePosition(domainColumn, searchTextField.getText());
		moveView(range.getFirstIndex());
	}
	
	@Override
	public void changeDevicesOrTable(UpdateType type) {
		// StartInit is ignored. Every other update rebuilds the checkboxes and reapplies the
		// column selection.
		if (type.equals(UpdateType.StartInit)) return;
		updateCheckboxes();
		updateColumnSelection();
	}

	ActionListener checkBoxListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			updateColumnSelection();
		}
	};
	
	/**
	 * The index and time columns are always included when they exist (non-empty name), followed by
	 * the ticked optional columns in checkbox order.
	 */
	private void updateColumnSelection()
	{
		List<String> list = new ArrayList<String>();
		String s = Support.dataBase.header().getIndexColumnName();;
		if (s.length() > 0) list.add(s);
		s = Support.dataBase.header().getTimeColumnName();;
		if (s.length() > 0) list.add(s);
		for(JCheckBox cb:checkboxList) if (cb.isSelected()) list.add(cb.getActionCommand());
		Support.dataBase.getTableDataModel().includeColumns(list);
	}
	
	/**
	 * The format choice is only offered when not logging to disk, and it starts on the database's
	 * current file format. A missing extension becomes .csv. The chosen format is written to the
	 * database before saving, and the folder is remembered only after a successful save.
	 * IOExceptions are printed to stdout and shown in an error dialog.
	 */
	private void saveData()
	{
		JFileChooser fileChooser = new FontFileChooser();
		fileChooser.setDialogTitle("Save table data to file");
		try {
			fileChooser.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: "+Support.getDataPath());
		}
		FileFormat ff = Support.dataBase.getFileFormat();
		
		JRadioButton formatTabRadioButton = null;
		JRadioButton formatCTabRadioButton = null;
		JRadioButton formatUsRadioButton = null;
		JRadioButton formatEuRadioButton = null;
		if (!InterfaceThreads.isLoggingToDisk())
		{
			JPanel savePanel = new JPanel();
			BoxLayout bl = new BoxLayout(savePanel, BoxLayout.PAGE_AXIS);
			savePanel.setLayout(bl);
			ButtonGroup bg = new ButtonGroup();
			formatTabRadioButton = new FontRadioButton("TAB format");
			bg.add(formatTabRadioButton);
			savePanel.add(formatTabRadioButton);
			formatCTabRadioButton = new FontRadioButton("CTAB format");
			formatCTabRadioButton.setToolTipText("Use tab delimeter with comma as decimal point");
			bg.add(formatCTabRadioButton);
			savePanel.add(formatCTabRadioButton);
			formatUsRadioButton = new FontRadioButton(". , format");
			bg.add(formatUsRadioButton);
			savePanel.add(formatUsRadioButton);
			formatEuRadioButton = new FontRadioButton(", ; format");
			bg.add(formatEuRadioButton);
			savePanel.add(formatEuRadioButton);
			if (ff == FileFormat.tab) formatTabRadioButton.setSelected(true); else
			if (ff == FileFormat.ctab) formatCTabRadioButton.setSelected(true); else
			if (ff == FileFormat.us) formatUsRadioButton.setSelected(true); else
				formatEuRadioButton.setSelected(true);
			fileChooser.setAccessory(savePanel);
		}
		
		fileChooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
		fileChooser.setAcceptAllFileFilterUsed(true);
		if (fileChooser.showSaveDialog(table) == JFileChooser.APPROVE_OPTION)
		{
			File file = Support.fileWithOptinalDefaults(fileChooser.getSelectedFile().getAbsolutePath(), null, ".csv");
			if (file.exists()) {
				int n = JOptionPane.showConfirmDialog(null, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION);
				// Only YES (0) continues; No, Cancel or closing the dialog abandons the save.
				if (n != 0) return;
			}
			try {
				// A null button means the format panel was never built, so the database keeps its
				// current format.
				if (formatTabRadioButton != null)
				{
					if (formatTabRadioButton.isSelected()) Support.dataBase.setFileFormat(FileFormat.tab); else
						if (formatCTabRadioButton.isSelected()) Support.dataBase.setFileFormat(FileFormat.ctab); else
							if (formatUsRadioButton.isSelected()) Support.dataBase.setFileFormat(FileFormat.us); else
								if (formatEuRadioButton.isSelected()) Support.dataBase.setFileFormat(FileFormat.euro);
				}
				Support.dataBase.save(file);
				Support.setDataPath(fileChooser.getCurrentDirectory().getPath());
			} catch (IOException e) {
				e.printStackTrace(System.out);
				JOptionPane.showMessageDialog(table, "Failed to save file: "+e.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	//------------------------- Timer -----------------------------
	
	private void timerUpdate()
	{
		// Load and Import are disabled while logging. Save and Export need at least one row and no
		// optimization in progress.
		loadButton.setEnabled(!InterfaceThreads.isLogging());
		importButton.setEnabled(!InterfaceThreads.isLogging());
		saveButton.setEnabled(Support.dataBase.rows() > 0 && !Support.dataBase.isOptimizing());
		exportButton.setEnabled(Support.dataBase.rows() > 0 && !Support.dataBase.isOptimizing());
		saveButton.setToolTipText((InterfaceThreads.isLoggingToDisk())?"Already logging to disk":"");
	}
	
	//---------------------- load data -----------------------------
	
	private void loadData()
	{
		JFileChooser fileChooser = new FontFileChooser();
		fileChooser.setDialogTitle("Load table data from file");
		try {
			fileChooser.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: "+Support.getDataPath());
		}
		fileChooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("TXT", "txt"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("DAT", "dat"));
		fileChooser.setAcceptAllFileFilterUsed(true);
		if (fileChooser.showOpenDialog(table) == JFileChooser.APPROVE_OPTION)
		{
			File file = Support.fileWithOptinalDefaults(fileChooser.getSelectedFile().getAbsolutePath(), null, ".csv");
			try
			{
				Support.dataBase.load(file);
				Support.chartTitle = null;
				Support.math.disableAll();
				Main.changeDevicesOrTable(UpdateType.ColumnsTable);
				Support.clearExporter();
				Support.setDataPath(fileChooser.getCurrentDirectory().getPath());
				Support.addUsedFunction("load");
				PopupGridPanel.systemStateChanged();
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
		// Runs on every path, including cancel and load failure, so panes always resync with the
		// current table.
		Main.changeDevicesOrTable(UpdateType.ColumnsTable);
	}

	@Override
	public void select() {
		timer.start();
		// Updates at once so the buttons are correct before the first timer tick.
		timerUpdate();
		updateCheckboxes();
		updateColumnSelection();
	}

	@Override
	public void deselect() {
		timer.stop();
	}
	
}
