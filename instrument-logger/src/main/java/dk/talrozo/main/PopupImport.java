/*
 * Lets the user pick a text table file and lists its column headers as rows, each with an include
 * checkbox and an optional rename. The chosen columns are then imported into Support.dataBase
 * through Importer. A reference column in the file can be paired with a column of the existing
 * table, and choosing the file reference tries to preselect a matching table column. The Clear
 * option wipes the table first and changes which columns may be chosen. Import stays disabled
 * until a file has been read and at least one column is included.
 */
package dk.talrozo.main;

import dk.talrozo.database.Importer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Import dialog for importing a text file to the main table.
 */
public class PopupImport extends PopupBase implements ActionListener {
	private JButton fileButton = null;
	private JButton importButton = null;
	private JLabel importLabel = null;
	/**
	 * One entry per header of the loaded file that contains no '/'. It stays null until the first
	 * file has been read.
	 */
	private List<ImportColumn> importColumns = null;
	private JComboBox<String> importHeadersComboBox = null;
	private JComboBox<String> headersComboBox = null;
	private JCheckBox clearCheckBox = null;
	
	private JPanel fieldPanel = null;
	/**
	 * Null until a file is approved in selectFile. The Import button stays disabled while it is
	 * null.
	 */
	private File importFile = null;
	
	/**
	 * One row of fieldPanel for a single file header. Its name label, include checkbox, rename
	 * label and rename field share the given grid row. It listens both to its checkbox and to
	 * clicks on the name label, so either one toggles inclusion.
	 */
	private class ImportColumn extends MouseAdapter implements ActionListener {
		private String name = null;
		private JLabel importNameLabel = null;
		private JCheckBox includeCheckBox = null;
		private JLabel renameLabel = null;
		private JTextField renameTextField = null;
		
		/**
		 * Adds its four components to fieldPanel, so fieldPanel must exist before any instance is
		 * made. The rename controls start disabled until the column is included.
		 */
		public ImportColumn(int row, String name) {
			this.name = name;
			GridBagConstraints c = null;
	        
	        c = new GridBagConstraints();
	    	c.gridx = 0;
	    	c.gridy = row;
	        c.anchor = GridBagConstraints.WEST;
	        c.fill = GridBagConstraints.HORIZONTAL;
	        c.weightx = 0;
	    	c.weighty =0;
	    	c.insets = new Insets(1,3,1,10);
			importNameLabel = new FontAdjust.FontLabel(name);
			importNameLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(2, 5, 2, 5)));
			importNameLabel.addMouseListener(this);
			fieldPanel.add(importNameLabel , c);
			
			c = new GridBagConstraints();
	    	c.gridx = 1;
	    	c.gridy = row;
	        c.weightx = 0;
	    	c.weighty =0;
	    	c.insets = new Insets(2,2,2,2);
			includeCheckBox = new FontAdjust.FontCheckBox("Include: ");
			includeCheckBox.setToolTipText("Include this column in the table");
			includeCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
			includeCheckBox.setActionCommand("check");
			includeCheckBox.addActionListener(this);
			fieldPanel.add(includeCheckBox , c);
			
			c = new GridBagConstraints();
	    	c.gridx = 2;
	    	c.gridy = row;
	        c.anchor = GridBagConstraints.WEST;
	        c.weightx = 0;
	    	c.weighty =0;
	    	c.insets = new Insets(2,20,2,2);
	
			renameLabel = new FontAdjust.FontLabel("Rename to:");
			renameLabel.setEnabled(false);
			fieldPanel.add(renameLabel , c);
			
			c = new GridBagConstraints();
	    	c.gridx = 3;
	    	c.gridy = row;
	        c.anchor = GridBagConstraints.WEST;
	        c.weightx = 0;
	    	c.weighty =0;
	    	c.insets = new Insets(2,2,2,2);
			renameTextField = new FontAdjust.FontTextField(10);
			renameTextField.setMinimumSize(new Dimension(100, 20));
			renameTextField.setToolTipText("<html>To avoid multiple columns with the same name, renaming is necessary.<br>This is automatic, but can be overriden with this value");
			renameTextField.setEnabled(false);
			fieldPanel.add(renameTextField , c);
			
			// Applies the empty-table and Clear rules immediately, so the index and time rows can
			// start out disabled.
			adjust();
		}

		public void adjust() {
			importNameLabel.setEnabled(true);
			includeCheckBox.setEnabled(true);
			
			// When the table has no rows and no columns, or Clear is checked, the file's index and
			// time columns are disabled and unchecked, because the import takes them anyway.
			// Outside this case only the label and checkbox are re-enabled above, so a box
			// unchecked here stays unchecked.
			if (
					(Support.dataBase.rows() == 0 && Support.dataBase.columns() == 0)
					||
					clearCheckBox.isSelected()
					) {
				if (name.equals("index")) {
					importNameLabel.setToolTipText("When importing into empty data index will always be included, checkmark and renaming is ignored");
					importNameLabel.setEnabled(false);
					includeCheckBox.setEnabled(false);
					includeCheckBox.setSelected(false);
					renameLabel.setEnabled(false);
					renameTextField.setEnabled(false);
				} else if (name.equals("time")) {
					importNameLabel.setToolTipText("When importing into empty data time will always be included, checkmark and renaming is ignored");
					importNameLabel.setEnabled(false);
					includeCheckBox.setEnabled(false);
					includeCheckBox.setSelected(false);
					renameLabel.setEnabled(false);
					renameTextField.setEnabled(false);
				}
			} 
		}
		
		
		public String getName() {
			return name;
		}

		/**
		 * Takes this row's components off fieldPanel. fillForm calls this for every old row before
		 * reading a new file.
		 */
		public void remove() {
	        fieldPanel.remove(importNameLabel);
	        fieldPanel.remove(includeCheckBox);
	        fieldPanel.remove(renameLabel);
	        fieldPanel.remove(renameTextField);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("check")) {
				// Uses isSelected rather than the checkbox alone, so a ticked box next to a
				// disabled name counts as not included.
				boolean enb = isSelected();
				renameLabel.setEnabled(enb);
				renameTextField.setEnabled(enb);
				importButtonEnable();
			} 
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Flips inclusion based on isSelected, then replays the checkbox's "check" action so
			// that the rename controls and the Import button follow.
			if (!importNameLabel.isEnabled()) return;
			includeCheckBox.setSelected(!isSelected());

			actionPerformed(new ActionEvent(includeCheckBox, 1, "check"));
		}

		public boolean isSelected() {
			// A column counts as included only while its name label is also enabled. The index and
			// time rows disabled by adjust therefore never count, even if their box was ticked.
			if (includeCheckBox.isSelected() && importNameLabel.isEnabled()){
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Builds the entry passed to Importer. It is empty when the column is not included, the
		 * bare name when no rename is given, or the name and rename joined by '/'. For example,
		 * header Volt renamed to V2 gives "Volt/V2".
		 */
		public String getField() {
			if (!isSelected()) return "";
			String rename = renameTextField.getText().trim();
			if (rename != null && rename.length() > 0) {
				return name + "/" + rename;
			} else {
				return name;
			}
		}
	}
	
	PopupImport() {
		
		setTitle("Import table");
		definePopupName("Import", true);


		add(makePanel());

		// The panel is built before importButtonEnable runs, because that method uses
		// importButton. The dialog is made modal but is not shown here.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		importButtonEnable();
		pack();
		setModal(true); 
	}


	public JPanel makePanel() {
		FontAdjust.FontPanel mainPanel = new FontAdjust.FontPanel();
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setScaleWidth(510);
		mainPanel.setScaleHeight(300);
		mainPanel.setLayout(new GridBagLayout());

		Dimension minDim = new Dimension(150, 20);
		GridBagConstraints c = new GridBagConstraints();

        c = new GridBagConstraints();
    	c.gridx = 0;
    	c.gridy = 0;
    	c.gridwidth = 10;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
    	c.weightx = 10;
    	c.weighty =0;
    	c.insets = new Insets(2,2,2,2);

		fileButton = new FontAdjust.FontButton("Select file to import");
		fileButton.setActionCommand("File");
		fileButton.addActionListener(this);
		mainPanel.add( fileButton , c);
		// n supplies grid positions and weights for row 1. "Reference:" gets gridx 0. "Import:"
		// gets gridx 1 and weightx 2. The import combo gets weightx 3, and "Table:" gets gridx 4.
		// n ends at 5, which is the column of the table combo and of the Import button.
		int n = 0;
		
        c = new GridBagConstraints();
    	c.gridx = n++;
    	c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0;
    	c.weighty =0;
    	c.insets = new Insets(2,2,2,2);
    	JLabel l = new FontAdjust.FontLabel("Reference:");
    	mainPanel.add(l,c);
		
        c = new GridBagConstraints();
    	c.gridx = n++;
    	c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = n++;
    	c.weighty =0;
    	c.insets = new Insets(2,2,2,2);
    	l = new FontAdjust.FontLabel("Import:");
    	mainPanel.add(l,c);

		
		
		c = new GridBagConstraints();
    	c.gridx = 2;
    	c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = n++;
    	c.weighty =0;
    	c.insets = new Insets(2,2,2,2);
		importHeadersComboBox = new FontAdjust.FontComboBox<String>();
		importHeadersComboBox.setToolTipText("The columns that is synchronized to the table");
		importHeadersComboBox.setMinimumSize(minDim);
		importHeadersComboBox.setActionCommand("importRef");
		importHeadersComboBox.addActionListener(this);

		mainPanel.add(importHeadersComboBox, c);
		
    	
		c = new GridBagConstraints();
    	c.gridx = n++;
    	c.gridy = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 0;
    	c.weighty =0;
    	c.insets = new Insets(2,20,2,2);
    	importLabel = new FontAdjust.FontLabel("Table:");
    	// "Table:" and the table combo are enabled only when the table already has rows.
    	// adjustClear also turns them off while Clear is checked.
    	importLabel.setEnabled(Support.dataBase.rows() > 0);
    	mainPanel.add(importLabel,c);
		
        c = new GridBagConstraints();
    	c.gridx = n;
    	c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 100;
    	c.weighty =0;
    	c.insets = new Insets(2,2,2,2);
		headersComboBox = new FontAdjust.FontComboBox<String>();
		// The reference choices are the current table's column names.
		for (String s : Support.dataBase.header().getColumnsList()) 
			headersComboBox.addItem(s);
		headersComboBox.setEnabled(Support.dataBase.rows() > 0);
		headersComboBox.setActionCommand("Ref");
		headersComboBox.setToolTipText("The imported data is synchronized to this column, interpolation will be done when necessary");
		headersComboBox.addActionListener(this);
		headersComboBox.setMinimumSize(minDim);
		mainPanel.add(headersComboBox, c);
		
		
		
        c = new GridBagConstraints();
    	c.gridx = 0;
    	c.gridy = 2;
    	c.gridwidth = 10;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 10;
    	c.weighty =10;
    	c.insets = new Insets(2,2,2,2);
    	
    	fieldPanel = new JPanel();
    	fieldPanel.setLayout(new GridBagLayout());
    	fieldPanel.setAlignmentX(SwingConstants.LEFT);
    	fieldPanel.setAlignmentY(SwingConstants.TOP);
    	JScrollPane sp = new JScrollPane(fieldPanel);
    	sp.setMinimumSize(new Dimension(500,300));
    	sp.setAlignmentX(SwingConstants.LEFT);
    	sp.setAlignmentY(SwingConstants.TOP);
	    mainPanel.add(sp  , c);

	    
        c = new GridBagConstraints();
    	c.gridx = 0;
    	c.gridy = 3;
    	c.gridwidth = 3;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0;
    	c.weighty =0;
    	c.insets = new Insets(2,2,2,2);
	    clearCheckBox  = new FontAdjust.FontCheckBox("Clear table before import"); 
    	clearCheckBox .setToolTipText("When checked import can be used to read a limited sets of columns from a csv file into a empty table");
	    clearCheckBox .setActionCommand("clear");
	    clearCheckBox .addActionListener(this);
	    mainPanel.add(clearCheckBox  , c);


        c = new GridBagConstraints();
    	c.gridx = n;
    	c.gridy = 3;
    	c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 0;
    	c.weighty =0;
    	c.insets = new Insets(2,2,2,2);

		importButton = new FontAdjust.FontButton("Import");
		importButton.setActionCommand("Import");
		importButton.addActionListener(this);
		mainPanel.add( importButton , c);

		return mainPanel;
	}

	private void syncTableReference() {
		String s = (String) importHeadersComboBox.getSelectedItem();
		// The selection is null while the combo box is empty, for example right after fillForm
		// removes all its items.
		if (s == null) return;
		// First pass: an exact match, ignoring case.
		for (int i = 0; i < headersComboBox.getItemCount(); i++) {
			if (s.equalsIgnoreCase(headersComboBox.getItemAt(i))) {
				headersComboBox.setSelectedIndex(i);
				return;
			}
		}
		// Compare again without the prefix up to the first '.'
		int j = s.indexOf('.');
		if (j >= 0)
			s = s.substring(j+1);
		for (int i = 0; i < headersComboBox.getItemCount(); i++) {
			String sx = headersComboBox.getItemAt(i);
			// The second pass strips everything up to the first '.' from both names, so
			// "dev.Voltage" matches "meter.voltage". Without a match, the table combo keeps its
			// current selection.
			j = sx.indexOf('.');
			if (j >= 0)
				sx = sx.substring(j+1);
			if (s.equalsIgnoreCase(sx)) {
				headersComboBox.setSelectedIndex(i);
				return;
			}
		}

	}

	private void fillForm() {
		// Rows from a previous file are taken off the panel before the new ones are built.
		if (importColumns != null) {
			for (ImportColumn c : importColumns) {
				c.remove();
			}
			importColumns.clear();
		}
		
		importHeadersComboBox.removeAllItems();
		List<String> columns;
		try {
			columns = Importer.loadHeaders(importFile);
		} catch (IOException e) {
			// A read error is handled like a file without headers: the form is left empty, so
			// Import stays disabled.
			columns = null;
		}
		if (columns == null || columns.size() == 0) return ;
		
		int n = 0;
		importColumns = new ArrayList<ImportColumn>();
		for (String name : columns) {
			// Headers containing '/' get no row and are not offered as a reference, because '/' is
			// the separator this dialog uses in the field and reference strings it hands to
			// Importer. n counts only the rows actually added, so grid rows stay contiguous.
			if (!name.contains("/")) {
				importColumns.add( new ImportColumn(n++, name));
				importHeadersComboBox.addItem(name);
			}
		}
		// Repacks so the dialog grows to fit the new rows.
		pack();
	}

	private void selectFile() {
		JFileChooser fileChooser = new FontAdjust.FontFileChooser();
		fileChooser.setDialogTitle("Import table data from file");
		try {
			fileChooser.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: "+Support.getDataPath());
		}
		fileChooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("TXT", "txt"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("DAT", "dat"));
		fileChooser.setAcceptAllFileFilterUsed(true);
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			// The chosen path goes through Support.fileWithOptinalDefaults with ".csv" as the
			// default before the headers are read from it.
			importFile = Support.fileWithOptinalDefaults(fileChooser.getSelectedFile().getAbsolutePath(), null, ".csv");
			fillForm();
			// The directory is remembered only when a file was approved.
			Support.setDataPath(fileChooser.getCurrentDirectory().getPath());
		} 
		importButtonEnable();
	}

	private void importButtonEnable() {
		int n = 0;
		if (importColumns != null) {
			for (ImportColumn ic : importColumns) {
				n += ic.isSelected() ? 1 : 0;
			}
		}
		// Requires a chosen file and at least one included column. importToTable relies on this,
		// since it iterates importColumns without checking for null.
		importButton.setEnabled(importFile != null && n > 0);
	}


	private void adjustClear() {
		// The table reference is usable only when the table has rows and will not be cleared. Each
		// row then rechecks its index and time rules.
		importLabel.setEnabled(Support.dataBase.rows() > 0 && !clearCheckBox.isSelected());
		headersComboBox.setEnabled(Support.dataBase.rows() > 0 && !clearCheckBox.isSelected());
		if (importColumns != null) {
			for (ImportColumn ic: importColumns) {
				ic.adjust();
			}
		}
		importButtonEnable();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("Import")) {
			importToTable();
		} else if (event.getActionCommand().equals("importRef")) {
			syncTableReference();
		} else if (event.getActionCommand().equals("clear")) {
			adjustClear();
		} else if (event.getActionCommand().equals("File")) {
			selectFile();
		}
	}

	
	private void importToTable() {
		String refColumn = (String) importHeadersComboBox.getSelectedItem();
		String ref = (String)headersComboBox.getSelectedItem();
		// When the table combo is enabled and holds a name, that name is appended to the file
		// reference with '/'. For example, file column Seconds and table column time give
		// "Seconds/time".
		if (headersComboBox.isEnabled() && ref != null && ref.length() > 0 && refColumn != ref) 
			refColumn += "/"+ref;

		List<String> dataColumns = new ArrayList<String>();
		for (ImportColumn ic : importColumns) {
			String s = ic.getField();
			if (s != null && !s.isEmpty())
				dataColumns.add(s);
		}

		// The table is cleared before Importer runs, so it stays cleared even if the import then
		// reports an error.
		if (clearCheckBox.isSelected()) 
			CommandProcessor.clearTable();
		
		Importer importer = new Importer(Support.dataBase);
		String err = "";
		try {
			// Importer returns an error message, and null or empty means success. A read failure
			// is turned into "File read error" so it takes the same error path.
			err = importer.importData(importFile, refColumn, dataColumns);
		} catch (IOException e) {
			err = "File read error";
		}
		if (err != null && err.length() > 0) {
			JOptionPane.showMessageDialog(this, err, "Import failed", JOptionPane.ERROR_MESSAGE);
		} else {
			// On success the dialog hides, and the rest of the application is told that the table
			// columns changed.
			setVisible(false);
			Main.changeDevicesOrTable(Support.UpdateType.ColumnsTable);
    		PopupGridPanel.systemStateChanged();
			Support.clearExporter();
		}
	}


}
