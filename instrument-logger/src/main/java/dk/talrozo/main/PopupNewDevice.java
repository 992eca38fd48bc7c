/*
 * A dialog that looks for a SCPI instrument on a network socket or a serial port by sending *IDN?,
 * suggests a name and handle from the reply, writes a device definition file and then loads that
 * device. The Check button runs scan(), which reads the selected tab and calls
 * checkSocket/scanSocketForDevice or scanSerialForDevice/checkSerial. A hit is kept in deviceFound
 * and enables the name, handle and Generate controls. generate() writes the file named in fname
 * and enables Load, and load() uses deviceFound, deviceName and fname to register the device and
 * close the dialog. Each step's controls stay disabled until the step before it has succeeded.
 */
package dk.talrozo.main;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.LXIInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.devices.LoadDeviceConfig;
import dk.talrozo.main.FontAdjust.FontButton;
import dk.talrozo.main.FontAdjust.FontComboBox;
import dk.talrozo.main.FontAdjust.FontLabel;
import dk.talrozo.main.FontAdjust.FontMenuItem;
import dk.talrozo.main.FontAdjust.FontPanel;
import dk.talrozo.main.FontAdjust.FontTextField;
import dk.talrozo.util.FileUtil;
import dk.talrozo.util.StringUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * One actionPerformed serves every button and the menu item, so the action command strings set in
 * makePanel are the only link between a control and its handler.
 */
public class PopupNewDevice extends PopupBase implements ActionListener {
	private JTextField addressTextField=null;
	private JTextField portTextField=null;
	private JComboBox<SerialPortEntry> serialPortComboBox=null;
	private JTextField baudrateTextField=null;
	private JLabel deviceIdLabel;
	private JTextField deviceNameTextField;
	private JTextField deviceHandleTextField;
	private JButton generateButton=null;
	private JButton loadButton=null;
	private JTabbedPane typeTabbedPane=null;
	private JLabel filenameLabel;
	
	/**
	 * Cleared at the start of every scan and set only when a probe answers; generate and load read
	 * it without a null check, which holds only because Generate is enabled after a successful
	 * scan.
	 */
	private DeviceFound deviceFound=null;
	/**
	 * Copied from the text fields by generate, so load registers the name that was written to the
	 * file even if the field is edited afterwards.
	 */
	private String deviceName=null;
	private String deviceHandle=null;
	/**
	 * Path of the generated definition file; it stays null until generate runs and also gates the
	 * popup menu and the clipboard copy.
	 */
	private String fname=null;
	
	private JPopupMenu popupMenu=null;
	
	// Baudrates tried in order when no baudrate is specified
	private String[] baudrates={"115200","38400","19200","9600","4800","2400",
			"1200","1200E72","1200O72",
			"2400E72","2400O72",
			"4800E72","4800O72",
			"9600E72","9600O72",			
			};
	
	/**
	 * One successful probe result: port is the socket port, "LXI" or "comfixedbaud" for serial,
	 * address is the IP or the serial device name, baudrate is empty for sockets, and eol is "\n"
	 * or "\r".
	 */
	private class DeviceFound {
		String answer;
		String port;
		String address;
		String baudrate;
		String eol;
		DeviceFound(String answer,String address,String port,String baudrate,String eol) {
			this.answer=answer;
			this.address=address;
			this.port=port;
			this.baudrate=baudrate;
			this.eol=eol;
		}
	};
	
	/**
	 * makePanel runs before pack so the window takes the 500x310 preferred size of the main panel.
	 */
	public PopupNewDevice() {
		setTitle("New SCPI device");		
		definePopupName("NewDevice",true);
		add(makePanel());
		setAlwaysOnTop(true);
		pack();
	}
	
	/**
	 * Builds the socket tab and assigns addressTextField and portTextField, which scan reads when
	 * this tab is selected.
	 */
	private JPanel getSocketPanel() {	
		FontPanel panel=new FontPanel();
		panel.setScaleHeight(110);
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		Dimension minDim=new Dimension(100,25);
		c.gridx=0;c.gridy=0;
		c.anchor = GridBagConstraints.EAST;		
		c.insets = new Insets(2,5,2,5);
		panel.add(new FontLabel("IP address:"),c);
		addressTextField=new FontTextField(20);
		addressTextField.setMinimumSize(minDim);
		addressTextField.setToolTipText("<html>IP address of device<br>Using the #discover? command on the \"Commands\" page will work for LXI devices");
		c.gridx=1;c.gridy=0;
		c.weightx=1;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth=2;
		c.insets = new Insets(2,5,2,5);
		panel.add(addressTextField,c);

		
		c = new GridBagConstraints();
		c.gridx=0;c.gridy=1;
		c.weightx=1;
		c.anchor = GridBagConstraints.EAST;		
		c.insets = new Insets(2,5,2,5);
		panel.add(new FontLabel("Port:"),c);
		portTextField=new FontTextField(10);
		portTextField.setToolTipText("When empty TestController will try a couple of common ports");
		portTextField.setMinimumSize(minDim);
		c.gridx=1;c.gridy=1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2,5,2,5);
		panel.add(portTextField,c);
		
		c.gridx=2;c.gridy=1;
		c.anchor = GridBagConstraints.WEST;		
		c.weightx=1;
		c.insets = new Insets(2,5,2,5);
		panel.add(new FontLabel("If not known, try leaving this field empty"),c);
		

		return panel;
	}
	/**
	 * Wraps a CommInterface so the combo box lists it by getName(); scan reuses this same
	 * interface object, opening and closing it on every check.
	 */
	class SerialPortEntry {
		CommInterface ci;
		SerialPortEntry(CommInterface ci) {
			this.ci=ci;
		}
		public String toString() {
			return ci.getName();
		}
	}
	/**
	 * The serial port list is read only once, when this panel is built, so ports that appear later
	 * are not listed in this dialog.
	 */
	private JPanel getSerialPanel() {
		FontPanel panel=new FontPanel();
		panel.setScaleHeight(100);		
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		Dimension minDim=new Dimension(100,25);
		
		c.gridx=0;c.gridy=0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2,5,2,5);
		panel.add(new FontLabel("Port:"),c);
		// The ".*" pattern passed to getSerialPorts matches every port name.
		serialPortComboBox=new FontComboBox<SerialPortEntry>();
		for (CommInterface port:SerialInterface.getSerialPorts(".*",false)) 
			serialPortComboBox.addItem(new SerialPortEntry(port));		
		serialPortComboBox.setMinimumSize(minDim);
		serialPortComboBox.setToolTipText("Serial port the device is connected to");
		c.gridx=1;c.gridy=0;
		c.weightx=1;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth=2;		
		c.insets = new Insets(2,5,2,5);
		panel.add(serialPortComboBox,c);
		
		c = new GridBagConstraints();
		c.gridx=0;c.gridy=1;
		c.weightx=1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2,5,2,5);
		panel.add(new FontLabel("Baudrate:"),c);
		baudrateTextField=new FontTextField(10);
		baudrateTextField.setToolTipText("Baudrate only or a full specification (9600N81) can be used.");
		baudrateTextField.setMinimumSize(minDim);
		c.gridx=1;c.gridy=1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2,5,2,5);
		panel.add(baudrateTextField,c);
		
		c.gridx=2;c.gridy=1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx=1;
		c.insets = new Insets(2,5,2,5);
		panel.add(new FontLabel("When empty a couple of baudrates will be tried"),c);
		
				
		return panel;
	}
	/**
	 * Lays out the tabs, the Check button, the reply label, the name and handle fields, and the
	 * Generate, filename and Load controls, with everything after the Check button disabled so the
	 * user must scan and then generate in order.
	 */
	public JPanel makePanel() {
		JPanel mainPanel=new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		Dimension minDim=new Dimension(100,25);
		
		typeTabbedPane=new JTabbedPane();
		c.gridx=0;c.gridy=0;
		c.gridwidth=3;
		c.weightx=1.0;
		c.anchor = GridBagConstraints.NORTH;
		c.fill=GridBagConstraints.HORIZONTAL;
		mainPanel.add(typeTabbedPane,c);

		// scan compares these tab titles literally to choose the probe, so renaming a tab breaks
		// device checking for it.
		typeTabbedPane.addTab("Socket", getSocketPanel());		
		typeTabbedPane.addTab("Serial", getSerialPanel());
		
		JButton checkButton=new FontButton("Check (Can take a minute)");
		c.gridx=0;c.gridy=2;
		c.gridwidth=3;
		c.weightx=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2,15,2,15);
		mainPanel.add(checkButton,c);
		checkButton.addActionListener(this);
		// "Scan", "Generate", "Load" and "ClipBoard" must match the strings tested in
		// actionPerformed.
		checkButton.setActionCommand("Scan");
		
		
		c = new GridBagConstraints();
		c.gridx=0;c.gridy=3;
		c.weightx=1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2,5,2,5);
		mainPanel.add(new FontLabel("*idn?:"),c);
		deviceIdLabel=new FontLabel("");		
		c.gridx=1;c.gridy=3;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth=2;
		c.insets = new Insets(2,5,2,5);
		mainPanel.add(deviceIdLabel,c);
		
		c = new GridBagConstraints();
		c.gridx=0;c.gridy=4;
		c.weightx=1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2,5,2,5);
		mainPanel.add(new FontLabel("Name:"),c);
		deviceNameTextField=new FontTextField(20);
		deviceNameTextField.setToolTipText("The name must be unique within TestController");
		deviceNameTextField.setMinimumSize(minDim);
		// Typing clears the error background that generate sets when the name is already in use.
		deviceNameTextField.addKeyListener(new KeyAdapter() {			
			public void keyTyped(KeyEvent e) {
				deviceNameTextField.setBackground(Support.colorScheme.textBackground);
			}

		});
		deviceNameTextField.setEnabled(false);
		c.gridx=1;c.gridy=4;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth=2;
		c.insets = new Insets(2,5,2,5);
		c.fill=GridBagConstraints.HORIZONTAL;
		mainPanel.add(deviceNameTextField,c);
		
		c = new GridBagConstraints();
		c.gridx=0;c.gridy=5;
		c.weightx=1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2,5,2,5);
		mainPanel.add(new FontLabel("Handle:"),c);
		deviceHandleTextField=new FontTextField(10);
		deviceHandleTextField.setToolTipText("A short handle that is used to identify the device, it is best if it is unique within TestController");
		deviceHandleTextField.setMinimumSize(minDim);
		deviceHandleTextField.setEnabled(false);
		deviceHandleTextField.addKeyListener(new KeyAdapter() {			
			public void keyTyped(KeyEvent e) {
				deviceHandleTextField.setBackground(Support.colorScheme.textBackground);
			}
			
		});				
		c.gridx=1;c.gridy=5;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth=2;
		c.insets = new Insets(2,5,2,5);
		c.fill=GridBagConstraints.HORIZONTAL;
		mainPanel.add(deviceHandleTextField,c);
		
		
		generateButton=new FontButton("Generate device file skeleton");
		c.gridx=0;c.gridy=6;
		c.gridwidth=3;
		c.weightx=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(15,15,15,15);
		mainPanel.add(generateButton,c);		
		generateButton.addActionListener(this);
		generateButton.setActionCommand("Generate");
		generateButton.setEnabled(false);
		
		filenameLabel=new FontLabel("Filename:");
		c.gridx=0;c.gridy=7;
		c.gridwidth=3;
		c.weightx=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2,15,2,15);
		mainPanel.add(filenameLabel,c);		
		filenameLabel.setEnabled(false);
		
		loadButton=new FontButton("Load new device");
		c.gridx=0;c.gridy=8;
		c.gridwidth=3;
		c.weightx=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2,15,2,15);
		mainPanel.add(loadButton,c);		
		loadButton.addActionListener(this);
		loadButton.setActionCommand("Load");
		loadButton.setEnabled(false);
		
		popupMenu = new JPopupMenu();
		
		JMenuItem mi;
		mi = new FontMenuItem("Copy filename to clipboard");
		mi.addActionListener(this);mi.setActionCommand("ClipBoard");
		popupMenu.add(mi);
			
		// The listener is added to the panel and all its children so a right click anywhere can
		// open the menu; it appears only once a file has been generated, and both press and
		// release are checked because platforms differ on which event is the popup trigger.
		addMouseListenerAll(mainPanel,new MouseAdapter() {
			public void popup(MouseEvent e) {				
				if(popupMenu.isVisible()) return;
				if(fname==null) return;
				popupMenu.show(e.getComponent(),e.getX(), e.getY());
			}
			public void mousePressed(MouseEvent e)  {
				if (e.isPopupTrigger()) popup(e);
			}
			public void mouseReleased(MouseEvent e)  {
				if (e.isPopupTrigger()) popup(e);
			}			
		});
		
		
		mainPanel.setPreferredSize(new Dimension(500,310));
		
		return mainPanel;
	}
	
	/**
	 * Walks the component tree depth first, adding the listener to the given container, to each
	 * child JComponent and then recursing into each child container.
	 */
	public void addMouseListenerAll(Container comp, MouseListener ml) {
		if (comp instanceof JComponent) ((JComponent)comp).addMouseListener(ml);
		for (Component c : comp.getComponents()) {      
			if (c instanceof JComponent) {          
				((JComponent) c).addMouseListener(ml);
			}      
			if (c instanceof Container) addMouseListenerAll((Container)c,ml);
		}
	}		

	
	/**
	 * "LXI" (any case) selects the LXI interface; any other text must parse as an int, and a parse
	 * error, like any other exception, returns null just as "no device". A reply that is null or
	 * shorter than 5 trimmed characters is asked for once more. It is accepted only with at least
	 * 4 comma-separated fields, e.g. "Maker,M1,123,1.0" passes and "Maker,M1" fails.
	 */
	private DeviceFound checkSocket(String address,String port) {
		CommInterface ci=null;
		try {
			if (port.equalsIgnoreCase("LXI")) ci=new LXIInterface(address);
			else {
				ci=new SocketInterface(address,Integer.parseInt(port));
			}
			ci.open();
			if (!ci.isOpen()) return null;
			String answer=ci.writeRead("*IDN?");
			if ((answer==null)||(answer.trim().length()<5)) answer=ci.writeRead("*IDN?");
			ci.close();
			if ((answer==null)||(answer.trim().split("[,]").length<4)) return null;
			return new DeviceFound(answer,address,port,"","\n");
		} catch (Exception e) {
			if (ci!=null) ci.close();
			return null;
		}
	}
	
	/**
	 * Tries every socket port known from the loaded device definitions in their listed order and
	 * returns the first hit, with LXI tried only after all of them.
	 */
	private DeviceFound scanSocketForDevice(String address) {
		List<String> ports=new ArrayList<String>();
		ports.addAll(Support.manageDeviceDefinitions.getDeviceSocketPorts());
		
		for (String port:ports) {
			DeviceFound df=checkSocket(address,port);
			if (df!=null) return df;
		}
		DeviceFound df=checkSocket(address,"LXI");		
		if (df!=null) return df;
		
		return null;
	}
	
	

	/**
	 * Applies the parameters and line ending to an already opened interface. A reply with 4 or
	 * more fields is accepted as on sockets, but unlike checkSocket any other reply longer than 4
	 * trimmed characters is accepted too: "HELLO" passes while "OK,1" fails.
	 */
	private DeviceFound checkSerial(CommInterface ci,String baudrate,String eol) {		
		try {
			ci.setParams(baudrate);
			ci.setEOL(eol);
			if (!ci.isOpen()) return null;
			String answer=ci.writeRead("*IDN?");
			if ((answer==null)||(answer.trim().length()<5)) answer=ci.writeRead("*IDN?");			
			if ((answer!=null)&&(answer.trim().split("[,]").length>=4)) return new DeviceFound(answer,ci.getDeviceName(),"comfixedbaud",baudrate,eol);
			if ((answer==null)||(answer.trim().length()<=4)) return null;
			return new DeviceFound(answer,ci.getDeviceName(),"comfixedbaud",baudrate,eol);			
		} catch (Exception e) {
			return null;
		}	
	}

	/**
	 * Opens the port once, sets a 1000 ms timeout, and the finally block closes it on every return
	 * path. A given baudrate is tried with "\n" and then "\r". With no baudrate, all 15 table
	 * entries are tried with both endings, up to 30 probes of up to two reads each, so one minute
	 * is reached if every read waits out the timeout.
	 */
	private DeviceFound scanSerialForDevice(CommInterface ci,String baudrate) {
		ci.open();		
		ci.setTimeout(1000);
		try {
			if ((baudrate!=null)&&(baudrate.length()>0)) {				
				DeviceFound df;				
				df=checkSerial(ci,baudrate,"\n");
				if (df!=null) return df;
				df=checkSerial(ci,baudrate,"\r");
				if (df!=null) return df;
				return null;
			}
			
			for (String s:baudrates) {				
				DeviceFound df;				
				df=checkSerial(ci,s,"\n");
				if (df!=null) return df;
				df=checkSerial(ci,s,"\r");
				if (df!=null) return df;
			}
			
			return null;
		} finally {
			ci.close();
		}
	}
	
	/**
	 * Builds "Brand Model" from the first two reply fields, or returns "" if there are fewer than
	 * two, the maker is under 2 characters or the model is 3 or fewer. For example, "Maker
	 * Inc,xy-100a,1,2" gives brand "Maker" (first word, capitalised) and model "XY-100" (trailing
	 * letters dropped, last word kept, all upper case), so the result is "Maker XY-100". A model
	 * without digits only has its first letter capitalised.
	 */
	private String makeName(String id) {
		String[] parts=id.split("[,]");
		if ((parts.length<2)||(parts[0].trim().length()<2)||(parts[1].trim().length()<=3)) return "";
		String name=parts[1].toLowerCase().trim();
		String brand=parts[0].toLowerCase().trim();
		int i;
		i=brand.indexOf(' ');
		if (i>0) brand=brand.substring(0,i);		
		if (Character.isAlphabetic(brand.charAt(0))) brand=Character.toUpperCase(brand.charAt(0))+brand.substring(1);
		
		if (name.matches(".*[0-9]+.*")) {
			while (Character.isAlphabetic(name.charAt(name.length()-1))) name=name.substring(0,name.length()-1);
			// Keeps only the last word of a multi-word model, e.g. "dmm 200" becomes "200".
			i=name.lastIndexOf(' ');
			if (i>0) name=name.substring(i+1);
			
			// Upper-cases every character of the model one at a time.
			for (i=0;(i>=0)&&(i<name.length());i++) {
				name=name.substring(0,i)+Character.toUpperCase(name.charAt(i))+name.substring(i+1);
			}
		} else {
			name=Character.toUpperCase(name.charAt(0))+name.substring(1);
		}
		return brand+" "+name;
	}

	/**
	 * Takes the last word of makeName's result and prefixes the name's first character when that
	 * word starts with a digit, so "Maker 200" gives "M200" and "Maker XY-100" gives "XY-100",
	 * before cleaning it with Support.cleanString. A non-empty makeName result always contains the
	 * space it adds, so the no-space branch is reached only when makeName returns "".
	 */
	private String makeHandle(String id) {
		id=makeName(id);
		int i=id.lastIndexOf(' ');
		if (i<0) return Support.cleanString(id);
		String s=id.substring(i+1);
		if (Character.isDigit(s.charAt(0))) s=id.charAt(0)+s;
		return Support.cleanString(s);
	}
	
	/**
	 * Runs the probe synchronously inside the button handler and first resets every result field
	 * and disables the later controls, so a failed check leaves nothing from an earlier device.
	 */
	private void scan() {
		fname=null;
		deviceFound=null;
		deviceIdLabel.setText("");
		deviceNameTextField.setText("");
		deviceNameTextField.setEnabled(false);
		deviceHandleTextField.setText("");
		deviceHandleTextField.setEnabled(false);
		generateButton.setEnabled(false);
		loadButton.setEnabled(false);
		filenameLabel.setEnabled(false);
		
		DeviceFound df=null;
		String type=typeTabbedPane.getTitleAt(typeTabbedPane.getSelectedIndex());
		if (type.equals("Socket")) {
			String address=addressTextField.getText().trim();
			String port=portTextField.getText().trim();
			// An empty address skips probing, leaving df null; an empty port probes every known
			// port, while a given port is probed alone.
			if (address.length()>0) {
				if (port.length()==0) {
					df=scanSocketForDevice(address);
				} else {
					df=checkSocket(address,port);
				}
			}
		} else if (type.equals("Serial")) {
			SerialPortEntry entry=(SerialPortEntry)serialPortComboBox.getSelectedItem();
			if (entry!=null) {
				CommInterface ci=entry.ci;
				String baudrate=baudrateTextField.getText().trim();
				if ((baudrate!=null)&&(baudrate.length()>0)) {
					df=scanSerialForDevice(ci,baudrate);
				}	else {
					df=scanSerialForDevice(ci,null);				
				}
			}
		}
		// Load stays disabled here; only a successful generate enables it.
		if (df!=null) {
			deviceIdLabel.setText(df.answer);
			deviceNameTextField.setBackground(Support.colorScheme.textBackground);
			deviceHandleTextField.setBackground(Support.colorScheme.textBackground);
			deviceNameTextField.setText(makeName(df.answer));
			deviceNameTextField.setEnabled(true);
			deviceHandleTextField.setText(makeHandle(df.answer));
			deviceHandleTextField.setEnabled(true);
			deviceFound=df;
			generateButton.setEnabled(true);
		}
		
	}
	/**
	 * Rejects a name or handle that is already defined by colouring that field with the error
	 * background and returning before anything is written.
	 */
	private void generate() {
		deviceName=deviceNameTextField.getText().trim();
		deviceHandle=deviceHandleTextField.getText().trim();
		if (Support.manageDeviceDefinitions.findDeviceDefintionFromName(deviceName)!=null) {
			deviceNameTextField.setBackground(Support.colorScheme.errorBackground);
			return;
		}
		if (Support.manageDeviceDefinitions.findDeviceDefintionFromHandle(deviceHandle)!=null) {
			deviceHandleTextField.setBackground(Support.colorScheme.errorBackground);
			return;
		}
		List<String> list=HelpLoader.getHelpFile("Skeleton");
		StringBuilder sb=new StringBuilder();
		sb.append("#idString ");
		// Keeps the reply up to and including its second comma, e.g. "Maker,M1,123,1.0" gives
		// "Maker,M1,". With fewer than two commas, which the looser serial check allows, the
		// second indexOf returns -1 and substring(0,0) adds nothing.
		int i=deviceFound.answer.indexOf(",");
		i=deviceFound.answer.indexOf(",",i+1);
		sb.append(deviceFound.answer.substring(0,i+1));
		sb.append("\r\n");
		sb.append("#name ");
		sb.append(deviceName);
		sb.append("\r\n");
		sb.append("#handle ");
		sb.append(deviceHandle);
		sb.append("\r\n");
		sb.append("#port ");
		sb.append(deviceFound.port);
		sb.append("\r\n");
		sb.append("; Alternate port types: comnobaud or com, com lets the user define baudrate on the \"Load devices\" page\r\n");
		// Only serial results carry a baudrate, so sockets get no #baudrate line; #eol is written
		// only for "\r", the ending chosen when "\n" got no answer.
		if ((deviceFound.baudrate!=null)&&(deviceFound.baudrate.length()>0)) {
			sb.append("#baudrate ");
			sb.append(deviceFound.baudrate);
			sb.append("\r\n");
			if (deviceFound.eol.equals("\r")) {				
				sb.append("#eol ");
				sb.append("\\r");
				sb.append("\r\n");
			}
			
		}

		
		
		
		String txt="";
		
		// A skeleton of more than 5 lines is used as a template with the generated header
		// replacing its "####" marker; otherwise the header alone is written after a comment
		// pointing to the manual.
		if ((list!=null)&&(list.size()>5)) {
			txt=StringUtil.listToString(list,"\r\n");
			txt=txt.replace("####",sb.toString());			
		} else {
			sb.insert(0, "; Manual is here: https://docs.example/project/TestControllerConfigDevice%20UK.html\r\n\r\n");
			txt=sb.toString();
			sb.append("\r\n");
			sb.append("\r\n");
		}
		
		// The file name is built from the device name in the device directory, passed through
		// Support.uniqueFilename and normalised with Paths.
		fname = Support.getDevicePath()+"/"+deviceName+".txt";
		fname=Paths.get(Support.uniqueFilename(fname)).toString();
		
		filenameLabel.setText("Filename: "+fname);
		filenameLabel.setEnabled(true);
		
		// The file is written and then opened with the desktop handler; Load is enabled only after
		// both succeed, while an IOException is printed and leaves Load disabled even though fname
		// and the label are already set.
		try {
			File f=new File(fname);
			FileUtil.writeFileAutoCharset(f,txt);
			Desktop dt=Desktop.getDesktop();
			if (dt!=null) {
				dt.open(f);
			}
			
			loadButton.setEnabled(true);
			
		} catch (IOException e) {			
			e.printStackTrace(System.out);
		}
	}
	/**
	 * Requires a completed generate. Every configured device is disabled so the new one is the
	 * only one enabled, and any entry with the same name is removed before adding it again so it
	 * is not listed twice. The entry gets the probed address (IP or serial device name), then the
	 * interfaces are started, the Commands pane is shown and the dialog is disposed.
	 */
	private void load() {
		Support.manageDeviceDefinitions.loadDefinitions(new File(fname));
		
		for (int i=0;i<InterfaceThreads.loadDeviceConfig.getRowCount();i++) {
			LoadDeviceConfig.LoadDevice ldold=InterfaceThreads.loadDeviceConfig.getIndex(i);
			ldold.setEnabled(false);
		}		
		
		InterfaceThreads.loadDeviceConfig.removeDevice(deviceName);
		LoadDeviceConfig.LoadDevice ld=InterfaceThreads.loadDeviceConfig.addDevice(deviceName);
		ld.setAddress(deviceFound.address);
		ld.setEnabled(true);
		
		InterfaceThreads.startInterface();
		Main.selectPane("Commands");
		setVisible(false);
		dispose();		
	}
	
	/**
	 * Puts the generated path on the system clipboard with no owner; it does nothing before a file
	 * exists, and failures are only printed.
	 */
	private void copyToClipboard() {
		if (fname==null) return;
		try {
			StringSelection stringSelection = new StringSelection(fname);
			Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
			clpbrd.setContents(stringSelection, null);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	
	/**
	 * Unknown action commands fall through and are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Scan")) scan();
		else if (e.getActionCommand().equals("Generate")) generate();
		else if (e.getActionCommand().equals("Load")) load();
		else if (e.getActionCommand().equals("ClipBoard")) copyToClipboard();
	}

}
