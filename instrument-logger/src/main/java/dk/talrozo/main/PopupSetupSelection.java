/*
 * Shows one device's setup items in a dialog. Items are grouped into tabs by page name, and each
 * page's first color item colors its tab and border. The constructor registers the window under
 * its title in the static openWindows map, builds the panels, shows the window and starts a timer.
 * About 100 ms later that timer calls initialSync, which reads the current values from the device.
 * Outside callers can push a single field value through setSetupFieldValue, or ask for the script
 * line that reopens the popup.
 */
package dk.talrozo.main;

import dk.talrozo.comm.LXIInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.devices.SetupFormats;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
*******************************************
* Popup showing the setup items of a device.
* Items are grouped by page name; named pages become tabs, items without a page name
* are shown below the tabs.
********************************************/

public class PopupSetupSelection  extends PopupBase {

	/**
	 * special string: "DEVICEIP"   will be replaced with the ip determined from the connection
	 */
	public static final String DEVICEIP = "DEVICEIP";

	/**
	 * Setup items shown in this popup
	 */
	public List<SetupFormats> modes = null;

	/**
	 * Device whose setup list, definition and connection this popup reads; almost every method
	 * here dereferences it.
	 */
	public DeviceInterface di;

	// keep track of the currently active screens!
	private static Map<String,PopupSetupSelection> openWindows = Collections.synchronizedMap( new HashMap<String,PopupSetupSelection>());
	
	/**
	 * Started by the constructor and stopped by timerUpdate after its first tick, or by the hide
	 * and close listeners, which also set it to null.
	 */
	private Timer timer;
	
	/**
	 * Title and openWindows key: the device handle name, with " not active" appended when the
	 * device has no connection port.
	 */
	private String name="";
	
	/**
	 * Shows the help of the field that last gained focus, set by setHelpText.
	 */
	private FontAdjust.FontTextArea helpArea = new FontAdjust.FontTextArea(4, 0);


	/**
	 * Constructor
	 */
	public PopupSetupSelection(DeviceInterface di, JComponent pos) {
		super();
		this.di=di;
		name = di.getHandleName();
		if (di==null || di.dt==null || di.dt.cPort==null)  name=name+" not active";
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Only one setup popup is kept per title: a window already registered under the same name
		// is disposed before this one takes its place.
		PopupSetupSelection pop = openWindows.get(name);
		if (pop!=null) {
			pop.dispose();
			openWindows.remove(pop);
		}
		openWindows.put(name, this);
		setResizable(false);

		// both hiding and closing stop the timer; whichever comes second finds it already cleared
		addComponentListener(new ComponentAdapter(){ 
			public void componentHidden(ComponentEvent e) {  
				openWindows.remove(name, PopupSetupSelection.this); 
				if (timer!=null) timer.stop();
				timer=null;
			} 
		});
		addWindowListener(new WindowAdapter() { 
			public void windowClosed(WindowEvent e) { 
				openWindows.remove(name, PopupSetupSelection.this); 
				if (timer!=null) timer.stop();
				timer=null;
			}
		});

		// The item list comes from the device and goes through optimizeFormList before
		// makeMainPanel lays it out, so the panels are built from the processed list.
		modes = di.getSetupPopupList();
		SetupFormats.optimizeFormList(modes);

		setTitle(name);
		definePopupName(name+"*setup", false);
		// Deferring the sync lets the constructor finish building, packing and showing the window
		// first, and the sync then runs on the Swing event thread.
		timer = new Timer(100,new ActionListener() { public void actionPerformed(ActionEvent e) { timerUpdate(); } } ); // one-shot timer for the initial sync
		timer.start();
		setLocationRelativeTo(pos);
		makeMainPanel();
		pack();
		setVisible(true);
	}

	/**
	 * Returns the help URL from the device definition line
	 * <pre>#helpurl http://localhost//helpfile.html</pre>
	 * If the string contains {@value #DEVICEIP} this part will be replaced by the device IP address.
	 * Returns null if there is no usable URL.
	 */
	//***********************************************************************************************
	public String getHelpURL() { 
		// A missing or empty #helpurl entry gives null straight away.
		String s = di.def.getItem("#helpurl");
		if (s!=null && s.length()>0) { 
			if (s.contains(DEVICEIP) ) {
				// An IP can only be filled in for a socket or LXI port; for any other port type,
				// or no port at all, no URL is returned.
				if (di.dt==null || (!(di.dt.cPort instanceof SocketInterface) && !(di.dt.cPort instanceof LXIInterface))) return null;
				String ip = di.dt.cPort.getName();
				// Any port suffix is cut off, so "host:5025" becomes "host". A name without a
				// colon, or one starting with a colon, is used whole.
				int i = ip.indexOf(':');
				if (i>0) ip = ip.substring(0, i);
				s = s.replace(DEVICEIP, ip);
			}
			// Only the syntax is checked. A string that does not parse as a URI, for example one
			// containing a space, gives null instead of an exception.
			try {
				// validate as URI
				new URI(s);
				return s;
			} catch (URISyntaxException e) {  return null; }
		}
		return null;
	}


	/**
	 * Get the initial data and present it
	 */
	//***********************************************************************************************
	public void initialSync() {
		// Values are fetched before items are enabled, so that enabling can depend on the current
		// values. The repack follows because the fetched values can change component sizes.
		SetupFormats.syncAll(modes);
		SetupFormats.enableItems(modes);
		pack();
	}

	/**
	 * Check if page is in the list
	 * @param pages
	 * @param page
	 * @return
	 */
	//***********************************************************************************************
	private boolean inList(List<SetupFormats> pages, String page) { 
		// Page names are compared exactly, including case.
		for (SetupFormats s : pages) if (s.getPage().equals(page)) return true;
		return false;
	}
	
	
	/**
	 * Creates the complete PopupSetupSelection dialog
	 */
	//***********************************************************************************************
	private List<SetupFormats.SetField> setList = new ArrayList<SetupFormats.SetField>();   // list of all setup fields
	/**
	 * setList is cleared first because makePanel appends every SetField it lays out, and a rebuild
	 * must not keep fields from an earlier build.
	 */
	private void makeMainPanel() {
		setList.clear();
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout( new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));	  // corresponds to y
		add(mainPanel);
		
		di.cacheClear();
		
		// need to get the names of the pages
		List<SetupFormats> pages = new ArrayList<SetupFormats>();
		// pages keeps the first item of each distinct page name, in order of first appearance. For
		// example, pages "A", "", "A", "B" give tabs A and B, with the unnamed page placed below
		// them.
		for (SetupFormats mode : modes)  if (!inList(pages,mode.getPage())) pages.add(mode);
		
		// named pages become tabs, the page without a name is added below the tabs
		JTabbedPane tab = new FontAdjust.FontTabbedPane();
		JPanel back=null;
		for (SetupFormats mode : pages) { 
			String page = mode.getPage();
			if (page.length()==0) back = makePanel(page);
			else {
				// Underscores appear as spaces only in the tab title; the color lookup and
				// makePanel still use the raw page name.
				String s = page.replace('_', ' ');
				tab.addTab(s,makePanel(page)); 
				SetupFormats.ColorField cf = getColorField(page);
				if (cf!=null) tab.setBackgroundAt(tab.indexOfTab(s), cf.getColor());
			}
		}
		// When every item is unnamed, the empty tab pane is left out entirely.
		if (tab.getTabCount()>0) mainPanel.add(tab);
		if (back!=null) mainPanel.add(back);
		helpArea.setEditable(false);
		mainPanel.add(new JScrollPane(helpArea));

		// now after ALL setup fields are done, we can initialize some listeners
		for (SetupFormats.SetField sf : setList) sf.initControls();
	}
	

	/**
	 * Only the first item is called, and nothing happens when the list is empty; the same holds
	 * for syncModeChange.
	 */
	public void syncAllOff() { if (modes.size()>0) modes.get(0).syncAllOff();  }
	
	public void syncModeChange() { if (modes.size()>0) modes.get(0).syncModeChange(); }

	/**
	 * Called from the outside. Will set the needed values from a user command.
	 * @param controlType if this is not the correct class (SetupFormats.xxx), then the request is ignored
	 * @param page Page name
	 * @param name Field name
	 * @param value
	 */
	//***********************************************************************************************
	public void setSetupFieldValue(Class controlType, String page, String name, String value) { 
		// The class must match exactly through getClass, so a subclass of controlType is ignored.
		// Every item with the same page and name gets the value, not just the first.
		if (name==null || value==null) return;
		for (SetupFormats mode : modes) if (controlType.equals(mode.getClass()) && mode.getPage().equals(page)) {
			if (mode.getName().equals(name)) mode.setSetupFieldValue(value);
		}
	}



	/**
	 * Called by a field when it gains focus: shows the field's name, its read and write commands
	 * and the lines of the device help that start with either command.
	 */
	public void setHelpText(String name, SCPICommand read, SCPICommand write) {
		List<String> list = new ArrayList<String>();
		list.add(name.replace('_', ' ')+"   read: "+read.getCmd()+"   write: "+write.getCmd());
		for (SCPICommand c : new SCPICommand[] {read, write}) {
			String cmd = c.getCmd().split("[ ;]")[0];
			if (cmd.length()>0) for (String s : HelpLoader.filterList(di.supportedCommands(), cmd)) if (!list.contains(s)) list.add(s);
		}
		helpArea.setText(String.join("\n", list));
		helpArea.setCaretPosition(0);
	}

	/**
	 * Get the first ColorField for a specific page. 
	 * @param page 
	 * @return
	 */
	//***********************************************************************************************
	private SetupFormats.ColorField getColorField(String page){
		// When a page has several color items, the first one in list order wins; null means the
		// page gets no color.
		for (SetupFormats mode : modes) { 
			if (mode instanceof SetupFormats.ColorField && mode.getPage().equals(page)) return (SetupFormats.ColorField)mode;
		}
		return null;
	}
	
	
	/**
	 * Makes a simple panel with a grid bag layout
	 * @return Jpanel representing this page
	 */
	//***********************************************************************************************
	private JPanel makePanel(String page) {

		GridBagLayout gbl = new Support.PosCtlGridBagLayout();
		JPanel panel = new JPanel();
		panel.setLayout(gbl);
		
		SetupFormats.ColorField cf = getColorField(page);
		if (cf!=null) {
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(cf.getColor(),5),BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			Color bg = cf.getBGColor();
			if (bg!=null) panel.setBackground(bg);
		}

		// All items on a page share the widest column count, with a minimum of 1. For example,
		// items needing 2 and 3 columns are all laid out in a 3-column grid.
		int columns = 1;
		for (SetupFormats mode : modes) if (mode.getPage().equals(page)) columns = Math.max(columns,mode.getColumns());
		
		// now draw the stuff
		int row=0;
		for (SetupFormats mode : modes) { 
			if (mode.getPage().equals(page)) {
				// addGridBag returns how many rows the item used. Items whose getColumns is 0 or
				// less do not move the row, so the next item lands on the same row.
				int n = mode.addGridBag(this,panel,row,columns);
				if (mode instanceof SetupFormats.SetField) setList.add((SetupFormats.SetField) mode);
				if (mode.getColumns()>0) row+=n;   // only items using columns advance the row
			}
		}

		// The wrapper uses JPanel's default flow layout, which keeps the grid at its preferred
		// size instead of stretching it.
		JPanel p = new JPanel();
		p.add(panel);
		
		return p;

	}
	
	
	/**
	 * On the first timer timeout, the fields are synchronized
	 */
	//***********************************************************************************************
	private void timerUpdate() {
		// The timer repeats by default, so stopping it here makes the sync run only once.
		initialSync();
		timer.stop();
	}

	
	/**
	 * Generate script for status
	 * @return script lines
	 */
	//***********************************************************************************************
	public List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		// Nothing is produced while the popup is hidden. Otherwise the line holds the handle, the
		// location parameters and, when on top, an "  onTop" suffix.
		if (isVisible()) list.add("#ShowPopupSetup "+di.getHandleName()+" "+generateLocationParams()+(isOnTop()?"  onTop":""));
		return list;
	}


}
