/*
 * Shows every device currently known to InterfaceThreads as a read-only, five-column table. The
 * window is its own TableModel: each cell is read from the live device list when the table asks
 * for it, and no listeners are kept. Only one instance is tracked, through the static
 * showDevicesPopup; creating a new one hides the previous one. A right-click menu copies the table
 * as tab-separated text to the system clipboard.
 */
package dk.talrozo.main;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
*******************************************
* Shows the currently existing devices and their attributes as a table.
* Singleton
*******************************************
*/

public class PopupShowDevices extends PopupBase implements TableModel {


	/**
	 * The current instance, or null once it is hidden, closed or replaced; closeAll and
	 * alignGridAll act on it.
	 */
	private static PopupShowDevices showDevicesPopup=null;
	
	/**
	 * For right click on the table
	 */
	private JPopupMenu popupMenu=null;

	

	/**
	 * Constructor
	 * @param pos Component the popup is placed relative to
	 */
	//***********************************************************************************************
	public PopupShowDevices(JComponent pos) {
		super();
		// The old window is hidden and the reference cleared before this instance registers
		// itself.
		closeAll();
		showDevicesPopup=this;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Clearing happens only when this window is still the registered one. Without this check,
		// the old window's late hide event from closeAll would wipe the reference to the new
		// window.
		addComponentListener(new ComponentAdapter(){ public void componentHidden(ComponentEvent e) {  
			if (PopupShowDevices.this==showDevicesPopup) showDevicesPopup=null;
		} });
		addWindowListener(new WindowAdapter() { public void windowClosed(WindowEvent e) {
			if (PopupShowDevices.this==showDevicesPopup) showDevicesPopup=null;
		}  });
		setTitle("Currently connected devices");
		definePopupName("Currently connected devices", true);	
		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {  }
			public void componentMoved(ComponentEvent e) {  }
			// After every resize, the preferred size is set to the maximum size.
			public void componentResized(ComponentEvent e) { setPreferredSize(getMaximumSize()); }
			public void componentShown(ComponentEvent e) {  }
		} );
		setLocationRelativeTo(pos);
		makeMainPanel();
		pack();
		setVisible(true);
	}


	//***********************************************************************************************
	public static void closeAll() { 
		if (showDevicesPopup!=null) { 
			showDevicesPopup.setVisible(false); 
			showDevicesPopup=null;
		}
	}

	//***********************************************************************************************
	private void makeMainPanel() {

		JPanel showDevicesPanel = new JPanel();

		// a simple table showing all actual devices
		JTable devTable = new FontAdjust.FontTable() {
			//  Alternates row colors and aligns the columns
			public Component prepareRenderer ( TableCellRenderer renderer, int row, int col ) {

				// When a cell's background is not the selection color, rows 0, 4, 8 and so on get
				// the alternate background and all other rows the normal one.
				JComponent comp = (JComponent) super.prepareRenderer(renderer, row, col);

				// Alternate row color
				if (!comp.getBackground().equals( Support.colorScheme.selectedCellbackground ) ) comp.setBackground ( row % 4 == 0 ?Support.colorScheme.tableGridAlternateBackground:  Support.colorScheme.textBackground);

				// Handle and device columns are left aligned with 10 pixels of left padding; the
				// cast assumes their renderer is a JLabel.
				if (col==0 || col==1) {
					comp.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ) );
					((JLabel)comp).setHorizontalAlignment(JLabel.LEFT);
				} else {
					if (comp instanceof JLabel) ((JLabel)comp).setHorizontalAlignment(JLabel.CENTER);
				}
				return comp;
			}
		};
		// Fixed widths add up to 710 pixels, which fits inside the 750-pixel preferred width.
		devTable.setColumnModel(new Support.WidthTableColumnModel(new int[] {120,250,120,120,100}));
		devTable.setModel(this);
		// The selection colors are stored in the shared color scheme so that prepareRenderer can
		// recognise selected cells and leave their background alone.
		Support.colorScheme.selectedCellbackground = devTable.getSelectionBackground();
		Support.colorScheme.selectedCellForeground = devTable.getSelectionForeground();
		// With auto-resize off, the columns keep their set widths and the scroll pane scrolls
		// horizontally when the window is narrower.
		devTable.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
		Dimension d = new Dimension(750,200);
		setPreferredSize(d);


		// create a menu for the table with a single item on it
		popupMenu = new JPopupMenu();
		JMenuItem mi = new FontAdjust.FontMenuItem("Copy to clipboard");
		mi.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { copyToClipboard(); } } );
		popupMenu.add(mi);

		// then scroller
		JScrollPane sp = new JScrollPane (devTable);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		add (sp );

		final JTable finalTable = devTable;

		// show the popup menu on right click
		finalTable.addMouseListener( new MouseAdapter ()
		{

			// The popup trigger is checked on both press and release because the mouse event that
			// counts as the trigger differs between platforms.
			public void checkPopup( MouseEvent e ) {
				if( e.isPopupTrigger() ) popupMenu.show( finalTable, e.getX(), e.getY() );	
			}
			public void mousePressed( MouseEvent e ) { checkPopup( e ); }
			public void mouseReleased( MouseEvent e ) { checkPopup( e ); }
		} );


	}
	/**
	 * Copy the table to the clipboard
	 */
	//***********************************************************************************************
	private void copyToClipboard() {
		StringBuilder sb = new StringBuilder();
		// The header row comes first, with columns separated by tabs and each row ended by a
		// newline; a null cell value is written as the text "null".
		for (int c=0; c<getColumnCount(); c++) { if (c != 0) sb.append('\t');  sb.append(getColumnName(c)); }
		sb.append('\n');
        for (int r=0; r<getRowCount(); r++) { for (int c=0; c<getColumnCount(); c++) {  if (c != 0) sb.append('\t');  sb.append(getValueAt(r,c)); }	sb.append('\n'); }

        // set the clipboard
        try {
        	StringSelection stringSelection = new StringSelection (sb.toString() );
        	Clipboard clpbrd = Toolkit.getDefaultToolkit ().getSystemClipboard ();
        	// Any clipboard failure is only printed to standard output.
        	clpbrd.setContents (stringSelection, null);
        } catch(Exception e) { e.printStackTrace(System.out); }
	}
	


	//***********************************************************************************************
	//                                 Table model interface
	//***********************************************************************************************

	// has no listener
	public void addTableModelListener(TableModelListener l)  {  }
	/**
	 * Every column is reported as String, although cells may return any object from the device.
	 */
	public Class<?> getColumnClass(int columnIndex)  {  return String.class; }
	public int getColumnCount() { return 5; }
	public String getColumnName(int column) {
		switch (column)  {
		case 0: return "Handle";
		case 1: return "Device";
		case 2: return "Serial number";
		case 3: return "Version";
		case 4: return "Address";
		}
		return "";
	}
	/**
	 * The row count is read live on each call, so a repaint shows the current device list even
	 * though no change events are fired.
	 */
	public int getRowCount() {  return InterfaceThreads.getDevices().size(); }
	public Object getValueAt(int row, int column) {
		InterfaceThreads.DeviceThread dt = InterfaceThreads.getDevices().get(row);
		switch (column)  {
		case 0: return dt.getHandleName();
		case 1: return dt.getDeviceInterface().getDeviceName();
		case 2: return dt.getDeviceInterface().getSerialNumber();
		case 3: return dt.getDeviceInterface().getSoftwareVersion();
		// The address column comes from the connection port, not from the device interface.
		case 4: return dt.cPort.getDeviceName();
		}
		return ""; 
	}  
	/**
	 * The table is read-only: no cell can be edited, and setValueAt ignores its input.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
	public void removeTableModelListener(TableModelListener l) {  }
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) { }


	/**
	 * Align the popup to the grid
	 * @param pixels
	 */
	//*****************************************************************************
	public static void alignGridAll(int pixels) {
		// Does nothing when no instance is registered.
		if (showDevicesPopup!=null) showDevicesPopup.alignGrid(pixels);
	}


}
