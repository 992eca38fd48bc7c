/*
 * Shows the shared data set as a read-only table and saves it as a CSV file. The table model reads
 * each cell straight from Support.dataSet when asked, so the table holds no rows of its own. A
 * one-second timer, run only between selected and deselected, compares the row count with lastSize
 * and refreshes the whole table when it changed. getPanel has to run before selected, because
 * timerUpdate uses the model and the save button that getPanel creates.
 */
package dk.talrozo.main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

/** Table tab: the logged data, one row for each data point
 * 
 *
 */
public class PaneTable implements PaneInterface {
	private JPanel myPanel;
	private AbstractTableModel tableModel;
	private JButton saveButton;
	/**
	 * Starts at -1 so the first check always refreshes, even when the data set is empty, since 0
	 * differs from -1.
	 */
	private int lastSize = -1;

	/**
	 * Fires once a second while the pane is shown, so rows logged during a charge appear.
	 */
	private Timer timer=new Timer(1000,new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			timerUpdate();
		}
	});

	public PaneTable() {
	}

	@Override
	public String getTitle() {
		return "Table";
	}

	@Override
	public JPanel getPanel() {
		myPanel=new JPanel(new BorderLayout());

		tableModel=new AbstractTableModel() {
			private final String[] names={"Index","Time","Voltage","Current","Capacity","Energy","Temperature"};

			@Override
			public int getRowCount() {
				return Support.dataSet.size();
			}

			@Override
			public int getColumnCount() {
				return names.length;
			}

			@Override
			public String getColumnName(int column) {
				return names[column];
			}

			@Override
			public Object getValueAt(int row, int column) {
				DataSet ds=Support.dataSet;
				DataSet.DataPoint dp=ds.get(row);
				// Quantities the data set does not carry are shown blank, as in the chart popup.
				switch (column) {
				case 0: return Integer.toString(dp.getIndex());
				case 1: return dp.getFormattedTime();
				case 2: return Support.nf3.format(dp.getVoltage());
				case 3: return ds.isCurrentPresent() ? Support.nf3.format(dp.getCurrent()) : "";
				case 4: return ds.isCapacityPresent() ? Support.nf3.format(dp.getCapacity()) : "";
				case 5: return ds.isEnergyPresent() ? Support.nf3.format(dp.getEnergy()) : "";
				// Column 6 is temperature, printed with one decimal where the other quantities get
				// three.
				default: return ds.isTemperaturePresent() ? Support.nf1.format(dp.getTemperature()) : "";
				}
			}
		};
		myPanel.add(new JScrollPane(new JTable(tableModel)),BorderLayout.CENTER);

		JPanel buttonPanel=new JPanel();
		saveButton=new JButton("Save CSV");
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveFile();
			}
		});
		buttonPanel.add(saveButton);
		myPanel.add(buttonPanel,BorderLayout.SOUTH);
		return myPanel;
	}

	/**
	 * Shows the whole data set again, after it was loaded, cleared or has grown.
	 */
	public void updateAll() {
		lastSize=Support.dataSet.size();
		tableModel.fireTableDataChanged();
	}

	private void saveFile() {
		JFileChooser fc=new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
		fc.setAcceptAllFileFilterUsed(false);
		if (Support.defaultFilePath!=null)
			fc.setCurrentDirectory(new File(Support.defaultFilePath));
		// currentFilename is stored without its extension; the ".csv" is added below once a file
		// is chosen.
		fc.setSelectedFile(new File(Support.currentFilename));
		if (fc.showDialog(myPanel, "Save CSV")==JFileChooser.APPROVE_OPTION) {
			File f=fc.getSelectedFile();
			// The check ignores case, so "run.CSV" is kept as typed while "run" becomes "run.csv".
			if (!f.getName().toLowerCase().endsWith(".csv"))
				f=new File(f.getPath()+".csv");
			// Only Yes goes on; No, Cancel or closing the dialog leaves without saving and without
			// remembering the directory.
			if (f.exists() && JOptionPane.showConfirmDialog(myPanel, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION)!=JOptionPane.YES_OPTION)
				return;
			Support.defaultFilePath=fc.getCurrentDirectory().getPath();
			try {
				Support.dataSet.save(f.getPath());
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(myPanel, "Could not save file: "+e.getMessage(), "Save CSV", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Only the row count is compared, so a change that keeps the same number of rows is shown only
	 * when updateAll is called directly.
	 */
	private void timerUpdate() {
		if (Support.dataSet.size()!=lastSize)
			updateAll();
		// Saving stays off while charging and when there are no rows.
		saveButton.setEnabled(!Support.charging && Support.dataSet.size()>0);
	}

	@Override
	public void selected() {
		timerUpdate();
		timer.start();
	}

	@Override
	public void deselected() {
		timer.stop();
	}
}
