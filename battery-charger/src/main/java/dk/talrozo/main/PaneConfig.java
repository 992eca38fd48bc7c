package dk.talrozo.main;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

public class PaneConfig implements PaneInterface, FocusListener, ActionListener, DataSet.MultipleDataSetDialog {
	private JLabel idLabel;
	private JPanel myPanel;
	private List<Port> portList;
	private JComboBox<Port> portComboBox;
	private JTextField idTextField;
	private JButton disconnectButton;
	private JButton connectButton;
	private JButton loadDataButton;
	private JButton clearDataButton;
	private JTextField batteryNameTextField;
	private JCheckBox logDataCheckBox;
	private JTextField csvDelimiterTextField;
	private JTextField csvDecimalPointTextField;
	private JTextField copyrightTextField;

	/**
	 * Fires every 1000 ms on the Swing event thread. It is started by the constructor and by
	 * selected(), and stopped by deselected().
	 */
	private Timer timer=new Timer(1000,new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			timerUpdate();
		}
	});
	
	public PaneConfig() {
		timer.start();
	}
	
	@Override
	public String getTitle() {
		return "Configuration";
	}

	/**
	 * A combo box entry pairing a display name with its port. The "Search" entry carries a null
	 * port, which connect turns into a scan of all ports.
	 */
	class Port {
		String name;
		SerialPort port;
		
		Port(String name, SerialPort port) {
			this.name=name;
			this.port=port;
		}
		
		public String toString() {
			return name;
		}
	}

	@Override
	public JPanel getPanel() {
		// Each call builds a new panel and reassigns every component field, so listeners and the
		// timer act on the most recently built panel.
		myPanel=new JPanel();
        BoxLayout boxLayout = new BoxLayout(myPanel, BoxLayout.Y_AXIS);
        myPanel.setLayout(boxLayout);
        idLabel=new JLabel("Charger");
        idLabel.setHorizontalAlignment(SwingConstants.CENTER);
        myPanel.add(Support.centerJustify(idLabel));
        
        JPanel connectPanel=new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setHgap(30);
        connectPanel.setLayout(flowLayout);
        myPanel.add(connectPanel);
               
        portList=new ArrayList<>();
        for (SerialPort sp: Support.serialInterface.getCommPorts())
        	portList.add(new Port(sp.getDescriptivePortName(),sp));
        
        portList.sort(new Comparator<Port>() {
			@Override
			public int compare(Port o1, Port o2) {
				// The comparison is plain string order on system names, so COM10 sorts before COM3
				// because '1' is less than '3'.
				return o1.port.getSystemPortName().compareTo(o2.port.getSystemPortName());
			}
        });
        
        // "Search" is inserted after sorting so it stays first and is the combo box's default
        // selection.
        portList.add(0,new Port("Search",null));
        
        connectPanel.add(new JLabel("Id"));
        
        idTextField=new JTextField(3);
        if (Support.searchId!=null)
        	idTextField.setText(Support.searchId);
        connectPanel.add(idTextField);

        connectPanel.add(new JLabel("Port"));
        
		portComboBox=new JComboBox<Port>(portList.toArray(new Port[0]));
		connectPanel.add(portComboBox);
		
		boolean found=false;
		// A saved port name longer than two characters is matched as a substring of the
		// descriptive names; the first match is selected.
		if (Support.searchCommPort!=null && Support.searchCommPort.length()>2)
			for (Port p:portList)
				if (p.name.contains(Support.searchCommPort)) {
					portComboBox.setSelectedItem(p);
					found=true;
					break;
				}

		String id=idTextField.getText().trim();
		// The CH340 fallback applies only when no saved port matched and the id field is empty.
		if (!found && id.length()==0)
		for (Port p:portList)
			if (p.name.contains("CH340")) {	// Preselect the first CH340 port
				portComboBox.setSelectedItem(p);
				break;
			}
		
        connectButton=new JButton("Connect");
        connectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				connect();
			}
		});
        connectPanel.add(connectButton);
        
        disconnectButton=new JButton("Disconnect");
        disconnectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Sets the buttons immediately; the next timer tick recomputes them from the
				// interface's open state.
				connectButton.setEnabled(true);
				disconnectButton.setEnabled(false);
				Support.serialInterface.close();
			}
		});
				
        disconnectButton.setEnabled(false);
        connectPanel.add(disconnectButton);
        
        JPanel batteryPanel=new JPanel();
        myPanel.add(batteryPanel);
        
        batteryPanel.add(new JLabel("Battery name"));
        
        batteryNameTextField=new JTextField(20);
        batteryNameTextField.setText(Support.batteryName);
        batteryNameTextField.addActionListener(this);
        batteryNameTextField.addFocusListener(this);
        batteryPanel.add(batteryNameTextField);
        
        batteryPanel.add(Box.createHorizontalStrut(50));
        
        logDataCheckBox=new JCheckBox("Log data during charge");
        logDataCheckBox.setSelected(Support.autoLog);
        logDataCheckBox.addActionListener(this);
        batteryPanel.add(logDataCheckBox);
        
        JPanel delimiterPanel=new JPanel();
        myPanel.add(delimiterPanel);
        
        delimiterPanel.add(new JLabel("CSV field delimeter"));
        
        csvDelimiterTextField=new JTextField(4);
        csvDelimiterTextField.setText(Support.displayCSVChar(Support.csvDelimiter));
        csvDelimiterTextField.setToolTipText("The only useful values are ; , and TAB");
        csvDelimiterTextField.addActionListener(this);
        csvDelimiterTextField.addFocusListener(this);
        delimiterPanel.add(csvDelimiterTextField);

        delimiterPanel.add(Box.createHorizontalStrut(30));
        
        delimiterPanel.add(new JLabel("CSV decimal point"));
        
        csvDecimalPointTextField=new JTextField(4);
        csvDecimalPointTextField.setText(Support.displayCSVChar(Support.csvDecimalPoint));
        csvDecimalPointTextField.setToolTipText("The only useful values are , and .");
        csvDecimalPointTextField.addActionListener(this);
        csvDecimalPointTextField.addFocusListener(this);
        delimiterPanel.add(csvDecimalPointTextField);
        
        delimiterPanel.add(Box.createHorizontalStrut(100));
        
        delimiterPanel.add(new JLabel("These values are used for saving CSV files, reading will auto detect"));
        
        JPanel copyrightPanel=new JPanel();
        myPanel.add(copyrightPanel);
        
        copyrightPanel.add(new JLabel("Copyright"));
        
        copyrightTextField=new JTextField(20);
        copyrightTextField.setText(Support.copyright);
        copyrightTextField.setToolTipText("Used when saving or copying the chart");
        copyrightTextField.addActionListener(this);
        copyrightTextField.addFocusListener(this);
        copyrightPanel.add(copyrightTextField);

        JPanel loadPanel=new JPanel();
        myPanel.add(loadPanel);
        
		loadDataButton=new JButton("Load CSV");
		loadDataButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				openFile();
			}
		});
		
		myPanel.add(loadDataButton);
		myPanel.add(Box.createVerticalStrut(30));
		clearDataButton=new JButton("Clear data");
		clearDataButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Support.dataSet.clear();
				Support.currentFilename="";
				Main.main.updateAll();
			}
		});
		myPanel.add(clearDataButton);
		myPanel.add(Box.createVerticalStrut(30));
		return myPanel;
	}
	
	/**
	 * Copies all five fields every time, whichever one triggered the event; delimiter and decimal
	 * text go through Support.parseCSVChar.
	 */
	public void UpdateInputs() {		
        Support.batteryName=batteryNameTextField.getText();
        Support.autoLog=logDataCheckBox.isSelected();
        Support.csvDelimiter=Support.parseCSVChar(csvDelimiterTextField.getText());
        Support.csvDecimalPoint=Support.parseCSVChar(csvDecimalPointTextField.getText());
        Support.copyright=copyrightTextField.getText();
	}
	
    public void connect() {
    	// Set first so the timer keeps both connect and disconnect disabled while the scan runs.
    	// It is cleared either on a bad id or in the callback.
    	Support.scanningForConnection=true;
		Port port=(Port) portComboBox.getSelectedItem();
		
		connectButton.setEnabled(false);
		
		// A null port name makes SerialInterface scan every port.
		String portString=null;
		if (port.port!=null)
			portString=port.port.getSystemPortName();
		
		String id=idTextField.getText().trim();
		// An empty id field gives -1, meaning accept the first charger found; non-numeric text
		// ends the connect before the scan starts.
		int idNo=-1;
		if (id.length()>0)
			try {
				idNo=Integer.parseInt(id);
			} catch (NumberFormatException e) {
				Support.scanningForConnection=false;
				connectButton.setEnabled(true);
				return;
			}
		// The callback runs on the scanner thread and enables the button that matches the scan's
		// outcome.
		Support.serialInterface.open(portString,idNo,new SerialInterface.Callback() {
			@Override
			public void portScanningDone() {
				if (Support.serialInterface.getPort()==null)
					connectButton.setEnabled(true);
				else
					disconnectButton.setEnabled(true);
				Support.scanningForConnection=false;
			}
		});
	}
	
	private void openFile() {
		
		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(true);
		FileNameExtensionFilter filefilter = new FileNameExtensionFilter("CSV", "csv");
		fc.setFileFilter(filefilter);
		fc.setAcceptAllFileFilterUsed(false);
		if (Support.defaultFilePath!=null)
			fc.setCurrentDirectory(new File(Support.defaultFilePath));
		int r = fc.showDialog(myPanel, "Load");

		if (r == JFileChooser.APPROVE_OPTION) {
			try {
				Support.defaultFilePath=fc.getCurrentDirectory().getPath();
				File[] files=fc.getSelectedFiles();
				// Stores the file name without its extension, for example "cell1.csv" becomes
				// "cell1". The i>0 check keeps a name like ".csv" whole.
				if (files.length==1) { // Single load
					Support.dataSet.load(files[0].getPath(),this);
					String fname=files[0].getName();
					int i=fname.lastIndexOf('.');
					if (i>0)
						fname=fname.substring(0,i);
		        	Support.currentFilename=fname;
				} else if (files.length>1) { // Batch convert
					for (int i=0;i<files.length;i++) {
						Support.dataSet.load(files[i].getPath(),this);
						String fname=files[i].getName();
						int j=fname.lastIndexOf('.');
						if (j>0)
							fname=fname.substring(0,j);
						Support.currentFilename=fname;
						Main.main.saveDirect();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(myPanel, "Could not load file: "+e.getMessage(), "Load CSV", JOptionPane.ERROR_MESSAGE);
			}
			Main.main.updateAll();
		}
	}

	/**
	 * Load is blocked while charging, and Clear also needs data present. Connect needs no scan and
	 * no open port, and Disconnect needs no scan and an open port.
	 */
	private void timerUpdate() {
		loadDataButton.setEnabled(!Support.charging);
		clearDataButton.setEnabled(!Support.charging && Support.dataSet.size()>0);
		connectButton.setEnabled(!Support.scanningForConnection && !Support.serialInterface.isOpen());
		disconnectButton.setEnabled(!Support.scanningForConnection && Support.serialInterface.isOpen());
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

	@Override
	public void actionPerformed(ActionEvent e) {
		UpdateInputs();
	}

	@Override
	public void focusGained(FocusEvent arg0) {
	}

	@Override
	public void focusLost(FocusEvent arg0) {
		UpdateInputs();
	}

	@Override
	public String askDataSet(String[] list) {
		// Returns the chosen entry, or null if the dialog is cancelled. "1" is the initial
		// selection.
		return (String)JOptionPane.showInputDialog(
							myPanel.getRootPane(),
				            "Multiple datasets in file, select one:\n",
				            "CSV file selection",
				            JOptionPane.PLAIN_MESSAGE,null,
				            list,
				            "1");
	}
}
