/*
 * Drives one measuring instrument described by a device definition, turning definition items into
 * SCPI command objects that send setup commands and read values and modes. threadStarted must run
 * first: it stores the device thread, runs #initCmd and calls initDef, which creates
 * askModeCommand, askValueCommand and outputOffCommand. setDebug, getDebug and
 * getValuesFromDevices dereference those objects. Values flow from getValuesFromDevices into
 * global variables named handle.name, display strings and column names. Mode changes, reported by
 * the device or chosen in setupMode, rebuild the value command through filterCommandMode and
 * trigger a column refresh. Popup and menu work is pushed onto the Swing event dispatch thread,
 * and slow "other" menu actions onto a new thread.
 */
package dk.talrozo.main;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.GpibInterface;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.devices.MenuModeSelection;
import dk.talrozo.devices.SetupFormats;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class DeviceInterface {
	// Device definition file
	protected ManageDeviceDefinitions.DeviceDefinition def;
	// Current mode(s)
	protected String currentModes = "";		
	// Current local modes
	protected Set<String> currentLocalModes = new HashSet<String>();
	// Device thread
	public InterfaceThreads.DeviceThread dt;
	// Command list
	protected List<String> commandList = null;
	// Value format list
	protected List<ValueFormat> valueFormats = new ArrayList<ValueFormat>();	
	// Names of the elements of the read value list
	public List<String> valueNames = null;
	// SCPI objects
	protected SCPICommand askModeCommand = null;			// Ask for mode
	/**
	 * Rebuilt by setupAskValues on every mode change rather than replaced, so a debug flag set on
	 * it survives the rebuild.
	 */
	protected SCPICommand askValueCommand = null;			// Ask for values
	/**
	 * Created in initDef from #outputOff and sent by outputOff with a write only.
	 */
	protected SCPICommand outputOffCommand = null;			// Output-off commands	
	
	/**
	 * Script expression from #modeFromValue, evaluated against the last value answer to detect
	 * mode changes; null or empty disables that check.
	 */
	protected String modeFromValue = null;
	/**
	 * Raw mode answer last passed to processModeString; getValuesFromDevices compares the
	 * modeFromValue result with it to decide whether modes changed.
	 */
	protected String lastModeAnswer = null;
	
	/**
	 * Epoch milliseconds, set by setupMode to the current time plus the definition's mode change
	 * delay.
	 */
	protected long noTimeoutBefore = 0;
	
    // Script 
	private Script script = null;

    // Communication cache
	Map<String, String> commCache = new HashMap<String, String>();

	/**
	 * Explicit handle from setHandleName; while null, getHandleName falls back to the definition's
	 * handle name.
	 */
	String handle = null; 
	
	/**
	 * Stored with leading zeros removed; calcIdFromSerial derives the numeric id from its digits.
	 */
	private String serialNumber = "";
	private String softwareVersion = "";

	/**
	 * Non-null only while a debounced column refresh is pending; the timer callback resets it to
	 * null.
	 */
	private javax.swing.Timer initValueListTimer = null;
	
	/**
	 * User override of the serial speed; null or empty means setBaudrate(CommInterface) takes
	 * #baudrate from the definition.
	 */
	private String baudrate = null;

 	// Popup windows
	private PopupSetupSelection popupSetupSelection = null;
	/**
	 * Both popup references are set by the show methods and cleared only by closePopups.
	 */
	private PopupModeSelection popupModeSelection = null;

	/**
	 * Every command path clears this cache before talking to the device, so each exchange starts
	 * with an empty cache.
	 */
	public void cacheClear() {
		commCache.clear();
	}
	
	
	// Special command for usage with the run script
	public String doCommand(String cmd) {
		// Clears the cache first, then builds a one-off SCPICommand carrying the other-comm debug
		// flag and returns its writeRead answer.
		cacheClear();		
		SCPICommand scpiCmd = new SCPICommand(this, cmd);
		scpiCmd.setDebug(debugOtherComm);
		return scpiCmd.writeRead();
	}

	// Special command for usage with the run script
	public void doCommand(String cmd, boolean saveInCommandList) {
		cacheClear();
		SCPICommand scpiCmd = new SCPICommand(this, cmd);
		scpiCmd.setDebug(debugOtherComm);
		// setupMode passes true here so mode commands are recorded in the command list.
		scpiCmd.setSaveInCommandList(saveInCommandList);
		scpiCmd.writeRead();	
	}

	
	// Special command for usage with the run script
	public SCPICommand getCommand(String cmd) {
		// Unlike doCommand, this neither clears the cache nor executes; the caller decides when
		// and how to run the returned command.
		SCPICommand scpiCmd = new SCPICommand(this, cmd);
		scpiCmd.setDebug(debugOtherComm);
		return scpiCmd;
	}
	
	public SCPICommand getCommand(String cmd, String readMath, String readFormat) {
		// Same as getCommand(String) but with a read math expression and read format attached.
		SCPICommand scpiCmd = new SCPICommand(this, cmd, readMath, readFormat);
		scpiCmd.setDebug(debugOtherComm);
		return scpiCmd;
	}

	
	protected DeviceInterface(ManageDeviceDefinitions.DeviceDefinition def) {
		this.def = def;
		// The global debug switch turns on other-comm logging from construction time; setDebug can
		// change it later.
		if (InterfaceThreads.debugAll) {
			debugOtherComm = true;
		}
	}
	
	// Constructor without a definition file
	protected DeviceInterface() {
		if (InterfaceThreads.debugAll) {
			debugOtherComm = true;
		}
	}

	// Get the default overflow value
	protected String overflowValueString(boolean positive) {
		// Maps the overflow setting to display text; with highValue and overFlowValue 1e9 a
		// positive overflow gives "1.0E9" and a negative one "-1.0E9". Unknown settings fall back
		// to "0".
		if (Support.systemSettings.overflowHandling == Support.OverflowHandling.zero)
			return "0";
		else if (Support.systemSettings.overflowHandling == Support.OverflowHandling.highValue)
			return positive ? Double.toString(Support.systemSettings.overFlowValue) : Double.toString(- Support.systemSettings.overFlowValue) ;
		else if (Support.systemSettings.overflowHandling == Support.OverflowHandling.infinite)
			return positive ? "∞" : "-∞" ;	// The infinity sign
		else
			return "0";		// Fallback to zero
	}
	
	// Get the default overflow value
	public static double overflowValueDouble(boolean positive) {
		// Numeric twin of overflowValueString; the infinite setting yields the IEEE infinities
		// instead of the infinity sign.
		if (Support.systemSettings.overflowHandling == Support.OverflowHandling.zero)
			return 0;
		else if (Support.systemSettings.overflowHandling == Support.OverflowHandling.highValue)
			return positive ? Support.systemSettings.overFlowValue : - Support.systemSettings.overFlowValue ;
		else if (Support.systemSettings.overflowHandling == Support.OverflowHandling.infinite)
			return positive ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY ;	// The infinity sign
		else
			return 0;		// Fallback to zero
	}
	
	
	
	
	
	/**
	 * Accepts items such as "+modeComm" or "-commHex": any '-' anywhere turns the flag off, both
	 * signs are stripped and names match ignoring case. Example "-commHex" gives on false and item
	 * "commHex", clearing debugCommHex. Unknown names are ignored, and the command objects from
	 * initDef must already exist.
	 */
	public void setDebug(String item) {
		boolean on = true;
		if(item.contains("-")) {
			on = false;
		}
		item = item.replace("-", "").replace("+", "");
		if(item.equalsIgnoreCase("modeComm")) {
			askModeCommand.setDebug(on);	
		}
		else if(item.equalsIgnoreCase("valueComm")) {
			askValueCommand.setDebug(on);
		}
		else if(item.equalsIgnoreCase("otherComm")) {
			debugOtherComm = on;
			outputOffCommand.setDebug(on);
		}
		else if(item.equalsIgnoreCase("commHex")) { 
			debugCommHex = on;
		}
	}
 
	public Script getScript() {
		// Created once on first use; port variables are added only if the thread and port exist at
		// that moment, and finalInit adds them again later.
		if(script == null) {
			script = new Script();
			script.addLocalVar("handle", Var.createValue(getHandleName()));
			if(dt != null && dt.cPort != null) {
				script.addLocalVar("portType", Var.createValue(dt.cPort.getPortType().name()));
				script.addLocalVar("portAddress", Var.createValue(dt.cPort.getAddress()));
			}
		}
		return script;
	}
	
	protected boolean debugOtherComm = false;
	protected boolean debugCommHex = false;
	
	public String getDebug() {
		// Produces the same +/- syntax setDebug reads, e.g. "+modeComm -valueComm -otherComm
		// -commHex ", so each token can be fed back.
		StringBuilder sb = new StringBuilder();
		sb.append((askModeCommand.isDebug() ? '+' : '-') + "modeComm ");
		sb.append((askValueCommand.isDebug() ? '+' : '-') + "valueComm ");
		sb.append((debugOtherComm ? '+' : '-') + "otherComm ");
		sb.append((debugCommHex ? '+' : '-') + "commHex ");
		return sb.toString();
	}
	
	public void debugLog(String tag) {
		StringBuilder sb = new StringBuilder();
		// Prefers the explicit handle, then the port's device name; with neither, the line starts
		// with ": ".
		if(handle != null) { 
			sb.append(handle);
		}
		else if(dt != null && dt.cPort != null) {
			sb.append(dt.cPort.getDeviceName());
		}
		sb.append(": ");
		sb.append(tag);
		InterfaceThreads.logDebug(sb.toString());
	}
	
	public void outputOff() {
		if(outputOffCommand == null) {
			return;
		}

		// Writes without reading an answer; a definition without #outputOff still yields a command
		// object, so only a missing object skips this.
		outputOffCommand.write();

		// Make sure we run it from the event queue
		if (SwingUtilities.isEventDispatchThread()) {
			if (popupSetupSelection != null) {
				popupSetupSelection.syncAllOff();
			}
		} else {
			// We aren't on the event dispatch thread, schedule it there
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					if (popupSetupSelection != null) {
						popupSetupSelection.syncAllOff();
					}
				}
			});
		}
	}
	
	public String getSerialNumber() {
		return serialNumber.trim();
	}
	
	public String getSoftwareVersion() { 
		return softwareVersion.trim();
	}
	
	public void setSoftwareVersion(String version) {
		softwareVersion = version; 
	}
	
	/**
	 * Expects a comma-separated IDN answer with at least four fields and uses the fourth as
	 * version when it has two or more characters; "Maker,Model,00123,1.05" gives "1.05".
	 */
	public void setSoftwareVersionFromIDN(String answer) {
		String s[] = answer.split(",");
		if (s.length >= 4 && s[3].length() >= 2) {
			setSoftwareVersion(s[3]);
		}
	}
	
	
	protected void setSerialNumberFromIDN(String answer) {
		String s[] = answer.split(",");
		// Uses the third field as serial when four fields exist and it has at least three
		// characters; with the example above, "00123" becomes "123".
		if (s.length >= 4 && s[2].length() >= 3) {
			setSerialNumber(s[2]);
		}
	}

	protected void setSerialNumber(String serialNumber) {
		// Strip leading zeros
		while (serialNumber.length() > 0 && serialNumber.charAt(0) == '0') {
			serialNumber = serialNumber.substring(1);
		}
		this.serialNumber = serialNumber;
	}
	
	
	// Device thread reference
	public void threadStarted(InterfaceThreads.DeviceThread deviceThread) {
		// The thread reference is stored first because the commands sent below and getScript reach
		// the port through dt.
		dt = deviceThread;
		if (def == null) {
			// Find the definition from the device id
			def = Support.manageDeviceDefinitions.findDeviceDefintionFromId(getDeviceId());
		}
		// Device specific init
		doCommand(def.getItem("#initCmd"));
		initDef();
	}
	
	// Setup default definition file
	public void setDef(ManageDeviceDefinitions.DeviceDefinition def) {
		this.def = def;
		// Parsed immediately so the definition items are usable right after the swap.
		def.parse();
	}
		
	// If commands depends on current mode
	protected String filterCommandMode(String mode, String str) {
		if (str == null) {
			return "";
		}
		// We have no mode
		if (mode == null) {
			// A null mode returns the text with its tags untouched, whereas an empty mode keeps
			// only untagged and empty-tag sections.
			return str;
		}
		
		Set<String> modeSet = new HashSet<String>();
		// Modes may be separated by spaces, commas or semicolons, in any run of them.
		for (String s: mode.split("[ ,;]+")) {
			if (s != null) {
				s = s.trim();
				if (s.length() > 0) {
					modeSet.add(s);
				}
			}
		}
		
		StringBuilder sb = new StringBuilder();
		int i = 0;
		boolean include = true;
		// The lowercased copy is used only for searching; the kept text is cut from the original
		// at the same indices, so its case is preserved.
		String strLower = str.toLowerCase();
		while (true) {
			// Search for next command
			int j = strLower.indexOf("[mode:" ,i);
			if (j < 0) {
				// We are done
				if (include) {
					sb.append(str.substring(i));
				}
				return sb.toString();
			}
			// We found the command, output the string up to this
			if (include) {
				sb.append(str.substring(i, j));
			}
			// Locate the ']'
			i = strLower.indexOf(']', j);
			// See if the command should be included
			String modes = str.substring(j + 6, i).trim();
			// Move i forward
			i++;
			// If empty modes is set, include the command
			include = modes.isEmpty();
			if (!include) {
				for (String s: modes.split("[ ,;]+")) {
					if (modeSet.contains(s)) {
						include = true;
						break;
					}
				}
			}
		}
	}
	
	
	protected void setupAskValues(String mode) {
		String s = filterCommandMode(mode, def.getItem("#askValues"));
		// A leading ';' left over after filtering is dropped so the command does not start with an
		// empty part.
		if(s.startsWith(";")) {
			s = s.substring(1);
		}
		if(askValueCommand == null) {
			// The processor is set only when the object is first created; later calls change only
			// the command text, read format and math format.
			askValueCommand = new SCPICommand(this, s);
			askValueCommand.setProcessor(def.getItem("#askValuesProcessor"));
		}
		else {
			askValueCommand.setCmd(s);
		}
		askValueCommand.setReadFormat(filterCommandMode(mode, def.getItem("#askValuesReadFormat")));
		askValueCommand.setMathFormat(filterCommandMode(mode, def.getItem("#askValuesMathFormat")));
		// Re-read on every call so a mode change also refreshes the mode-from-value expression.
		modeFromValue = def.getItem("#modeFromValue");
	}
	
	
	// List of commands for reading values
	protected void initDef() {
		if (def != null) {	// If the class extends DeviceInterface but does not load a definition file
			def.parse();
			// Handle special items
			setupAskValues("");
			// Command to read mode from the device
			askModeCommand = new SCPICommand(this, def.getItem("#askMode"));
			
			askModeCommand.setReadFormat(def.getItem("#askModeReadFormat"));
			askModeCommand.setMathFormat(def.getItem("#askModeMathFormat"));
			askModeCommand.setProcessor(def.getItem("#askModeProcessor"));
			// Command to turn the output of the device off
			outputOffCommand = new SCPICommand(this, def.getItem("#outputOff"));
		} else {
			// No definition file for this device
			if (def == null) {
				// Reached only when the subclass never set a definition; none of the command
				// objects are created then.
				System.out.println("Missing DEF for " + getDeviceName());
			}
		}
	}
	
	// Get the device id for this device
	public String getDeviceId() {
		// Returns an empty string when no definition is set.
		return (def != null) ? def.getIdName() : "";
	}
	
	// Calculate the id from the serial number (if any) 
	private int calcIdFromSerial() {
		// Collects only the decimal digits of the serial, ignoring letters and separators.
		long n = 0;
		int i;
		int digits = 0;
		for (i = 0; i < serialNumber.length(); i++) {
			char c = serialNumber.charAt(i);
			if (c >= '0' && c <= '9') {
				n = n * 10 + (c - '0');
				digits++;
			}
		}
		// Needs more than two digits, otherwise -1; "SN-12345" gives 12345 and then id 45, while
		// "A7" gives -1.
		return digits <= 2 ? -1 : (int) (n % 100);
	}
	
	
	public int getId() {
		// The serial number wins; only when it gives no id does the port's serial id take over,
		// and the result is reduced modulo 100.
		int i = calcIdFromSerial();
		if (i < 0 && dt != null && dt.cPort != null) {
			i = dt.cPort.getSerialId();
		}
		return i % 100;
	}
	
	// Return IDN?
	// If a device does not support IDN, this function should be overridden to do something else
	public String getIdn() {
		// Plain doCommand, so the cache is cleared and the raw IDN answer is returned.
		return doCommand("*IDN?");
	}

	// Return handle name
	public final String getHandleName() {
		// An explicit handle always wins over the definition's handle name; with neither, null is
		// returned.
		if(handle == null && def != null) {
			return def.getHandleName();
		}
		else {
			return handle;
		}
	}

	// Set a handle (used if more than one device is of the same type, and if you want a better name than 1, 2, 3 etc)
	public void setHandleName(String handle) {
		if(handle != null && handle.length() > 0) {
			// Stored only after Support.cleanString; null or empty requests keep the previous
			// handle and just print a message.
			this.handle = Support.cleanString(handle);
		}
		else {
			System.out.println("Request for invalid handle "+ getClass().getName());
		}
	}

	// Send the final command to the device
	public void close() {
		if (def == null) {
			return;
		}
		// Sends #finalCmd through doCommand; nothing is sent when no definition is set.
		doCommand(def.getItem("#finalCmd"));
	}
	
	// Get a list of supported commands from the help file
	public List<String> supportedCommands() {
		// Loaded once and cached; the #help item names the help file, otherwise the device name is
		// used.
		if(commandList == null) {
			String name = def.getItem("#help");
			if(name == null) {
				name = getDeviceName();
			}
			commandList = HelpLoader.getHelpFile(name);
		}
		return commandList;
	}


	// Returns a boolean indicating whether the provided command might modify the device's number or order of columns
	protected boolean mayModifyColumns(String cmd) {
		return def.mayModifyColumns(cmd);
	}

	// Checks if the executed command might modify the device's number or order of columns and clears the valueNames field if necessary
	public void checkModifyColumns(String cmd) {
		// Clearing valueNames makes getValueNameList and getValueName call initColumns before
		// their next answer.
		if (mayModifyColumns(cmd)) {
			valueNames = null;
		}
	}

	// Override to change the format of numbers after they are read from the instrument
	protected void getValuesEdit(List<Double> list) {
	
	}

	// Get the device’s values
	// - Reads values from the device
	// - Return list of values
	public synchronized List<Double> getValuesFromDevices() {
		// Synchronized so value reads from different threads do not interleave on the device, and
		// the cache is cleared before each read.
		commCache.clear();
		// With no #askValues, a device whose id is "Unknown device" returns an empty list; others
		// log the problem and still try the read.
		if(askValueCommand.getCmd().isEmpty()) {
			if(getDeviceId().equals("Unknown device")) {
				return new ArrayList<Double>();
			}
			InterfaceThreads.log(";; Cannot read from device "+ getHandleName() + ", #askValues is not defined");
		}
		List<Double> list = askValueCommand.readNumbers();
		if (!list.isEmpty())
			getValuesEdit(list);
        // The last raw answer is exposed to the script as "value"; when the expression result
        // differs from the last mode answer, processModeString rebuilds the value command and
        // requestInitColumns schedules a column refresh. The list returned still comes from the
        // read before the change.
        if(modeFromValue != null && !modeFromValue.isEmpty()){
            // We have to check for modes based the last read value
            getScript().addLocalVar(Var.createValue("value", askValueCommand.getLastAnswer()));
            // Run the script to get the current mode
            String s = getScript().expression(modeFromValue).asString().trim();
            if (!s.equals(lastModeAnswer)) {
                // Modes have changed
            	processModeString(s);
            	requestInitColumns();
            }
        }
        return list;
	}
	

	// Override to reset the device's internal time to zero
	public void resetTime() { }
	
	// Default action to put all measured values in variables
	// (Override in special cases)
	// - Put current values in variables '<handle>.<name>' 
	public synchronized void setupVariables(List<Double> list) {
		// Pairs values with names by index up to the shorter list; with handle "DMM", names [VDC,
		// IDC] and list [1.2], only DMM.VDC is set to 1.2.
		if (list == null || valueNames == null) return;
		
		for(int i = 0; i < Math.min(list.size(), valueNames.size()); i++) {
			String name = getHandleName() + "."+valueNames.get(i);
			Var.gl.getCreate(name).set(list.get(i));
		}
	}

	// Override to set up a custom string that sends all current values to display
	public String getValuesString(List<Double> list) {
		StringBuilder sb = new StringBuilder();
		// Needs valueNames set; each entry is handle.name=formatted value, a space, the unit, then
		// two spaces before the next entry.
		for(int i = 0; i < Math.min(list.size(), valueNames.size()); i++) {
			ValueFormat vf = getValueFormat(valueNames.get(i));
			sb.append(getHandleName() + "."+vf.name + "=" + vf.format.formatDisplay(list.get(i)) + " "+ vf.unit);
			sb.append("  ");
		}
		return sb.toString();
	}
	
	
	// Only do the real work if no refresh has been requested for 100 ms
	private void requestInitColumnsSync() {
		// A timer is created only if none is pending, so requests within 100 ms collapse into one
		// refresh; it fires once, on the Swing event thread.
		if(initValueListTimer == null){
			initValueListTimer = new javax.swing.Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// valueNames is cleared before initColumns so the refresh rebuilds the names
					// instead of keeping stale ones.
					valueNames = null;
					initColumns();
					Main.changeDevicesOrTable(Support.UpdateType.ColumnsSource);
					initValueListTimer.stop();
					initValueListTimer = null;
				}
			});
			initValueListTimer.setRepeats(false);
			initValueListTimer.start();
		}
	}
	
	public void requestInitColumns() {
		// Column refreshes are skipped while logging and during initialization.
		if (InterfaceThreads.isLogging()) return;
		if (InterfaceThreads.inInitialization()) return;
		
		
		// The debounce timer must be created on the event dispatch thread, so calls from other
		// threads are queued there.
		if (SwingUtilities.isEventDispatchThread()) {
			requestInitColumnsSync();
		} else {
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					// Do sync part
					requestInitColumnsSync();
				}
			});
		}
	}
	
	// Resync the setup popup if it is visible
	public void syncPopup() {
		// Only a visible setup popup is resynchronized.
		PopupSetupSelection m = getSetupPopupInstance();
		if (m != null && m.isVisible()) {
			m.initialSync();
		}
	}
	
	public void initColumns() {
		// Here this only clears the cache and tells the setup popup about the mode change;
		// valueNames is left as it is.
		commCache.clear();
		
		if (SwingUtilities.isEventDispatchThread()) {
			if (popupSetupSelection != null) {
				// Make sure popup window is updated
				popupSetupSelection.syncModeChange();
			}
		} else {
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					if (popupSetupSelection != null) {
						// Make sure popup window is updated
						popupSetupSelection.syncModeChange();
					}
				}
			});
		}
	}
	
	// Find units for a value (overwrite to change units on run time)
	public String getValueUnit(String name) {
		ValueFormat vf = getValueFormat(name);
		// Unknown names give an empty unit, although getValueFormat below never returns null.
		return vf == null ? "" : vf.unit;  
	}

	// Find format for a value (overwrite to change format on run time)
	public ValueFormat getExistingValueFormat(String name) {
		// Strip out handle name
		int i = name.indexOf('.');
		if(i > 0) {
			name = name.substring(i+1);
		}
		
		// Formats held by this object take precedence over the definition's; null means no match
		// in either list.
		for(ValueFormat vf : valueFormats) {
			if(vf.name.equalsIgnoreCase(name)) {
				return vf;
			}
		}
		for(ValueFormat vf : def.getValueFormats()) {
			if(vf.name.equalsIgnoreCase(name)) {
				return vf;
			}
		}		
		return null;
	}
	// Find format for a value (overwrite to change format on run time)
		public ValueFormat getValueFormat(String name) {
			// Strip out handle name
			int i = name.indexOf('.');
			if(i > 0) {
				name = name.substring(i+1);
			}
			
			for(ValueFormat vf : valueFormats) {
				if(vf.name.equalsIgnoreCase(name)) {
					return vf;
				}
			}
			for(ValueFormat vf : def.getValueFormats()) {
				if(vf.name.equalsIgnoreCase(name)) {
					return vf;
				}
			}		
			// Falls back to a fresh format with no unit and formatD2; it is created per call and
			// not stored in valueFormats.
			return new ValueFormat(name, "", ValueFormat.formatD2);
		}

	
	// Get name of device
	public String getDeviceName() {
		return "";
	}

	public List<String> getValueNameList() {
		if (valueNames == null) {
			initColumns();
		}
		return valueNames;
	}

	
	/**
	 * An index past the end returns an empty string instead of failing.
	 */
	public String getValueName(int i) {
		if (valueNames == null) {
			initColumns();
		}
		// If we a value name exist, return it 
		if (i >= valueNames.size()) {
			return "";
		}
		return valueNames.get(i);
	}

	public List<String> getValueNames(String mode) {
		// Asks the definition for the value names of the given mode, without touching valueNames.
		return def.getValueNames(mode);
	}

	
	public void setBaudrate(String baudrate) {
		this.baudrate = baudrate;
	}
	
	// Select baudrate for a connection
	// Default implementation uses TTY definition, but may be override for direct control from user
	public void setBaudrate(int baudrate) {
		// Stores the number as text so setBaudrate(CommInterface) can pass it straight to
		// setParams.
		this.baudrate = Integer.toString(baudrate);
	}
	
	// Select baudrate for a connection
	// Default implementation uses TTY definition, but may be override for direct control from user
	public void setBaudrate() {
		if (dt != null) {
			// Applies the baudrate to the device thread's port, if a thread has been started.
			setBaudrate(dt.cPort);
		}
	}
	
	// Select baudrate for a connection
	// Default implementation uses TTY definition, but may be override for direct control from user
	public void setBaudrate(CommInterface ci) {
		if (ci == null || def == null) return;
		// Fixed-baud serial ports always use the definition's #baudrate and ignore the override;
		// plain serial ports use the override, first filling it from #baudrate when empty. Other
		// port types are left unchanged.
		if (def.getPortType() == ManageDeviceDefinitions.PortType.SerialFixedBaud) {
			String baud = def.getItem("#baudrate");
			ci.setParams(baud);
		} else if (def.getPortType() == ManageDeviceDefinitions.PortType.Serial) {
			if (baudrate == null || baudrate.length() == 0) {
				baudrate = def.getItem("#baudrate");
			}
			ci.setParams(baudrate);
		}
	}

	// Override this function to do any setup that is necessary after all interface parameters has been set
	public String finalInit() {
		if(script != null) {
			// Add some default values to local variables
			script.addLocalVar("handle", Var.createValue(getHandleName()));
			// Refreshes the local script variables once all parameters are known; when a script
			// exists, dt and its port must be set by then.
			script.addLocalVar("portType", Var.createValue(dt.cPort.getPortType().name()));
			script.addLocalVar("portAddress", Var.createValue(dt.cPort.getAddress()));
		}
		return "";
	}

	
	// == Interfaces ==
	
	// Get the map of valid interfaces
	public Map<String, String> getIFaces() {
		if(def != null) {
			// Without a definition an empty map is returned rather than null.
			return def.getIFaces();
		}
		else {
			return new HashMap<String, String>();
		}
	}
	
	// Get an interface name
	public String getIFace(String name) { 
		if(def != null) {
			return def.getIFace(name);
		}
		else {
			return null;
		}
	}

	// Execute an interface function with a numeric parameter
	public Var executeIFace(String name, int channel, double param) {
		String s = Double.toString(param);
		// Whole numbers lose their ".0" so they pass as integers: 5.0 becomes "5", while 2.5 stays
		// "2.5".
		if(s.endsWith(".0")) {
			s = s.substring(0, s.length() - 2);
		}
		return executeIFace(name, channel, s);
	}

	// name(“instrument”, params);
	// name(“instrument:channel”, params);
	public synchronized Var executeIFace(String name, int channel, String param) {
		try{
			Script script = new Script();
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			sb.append("(\"");
			sb.append(dt.getHandleName());
			if(channel > 1) {
				sb.append(":");
				sb.append(channel);
			}
			sb.append("\"");
			if(param != null && !param.isEmpty()) {
				sb.append(",");
				if(param.matches("-?[0-9.]+([eE][-+]?[0-9]+)?")) {
					sb.append(param);
				}
				else {
					sb.append("\"");
					sb.append(param);
					sb.append("\"");
				}
			}
			sb.append(")");
			return script.expression(sb.toString());
		}catch (Exception e){
			e.printStackTrace(System.out);
		}
		return null;
	}

	public String[] getIFaceTypes() {
		if(def == null) { 
			return null;
		}
		String deviceTypes = def.getItem("#interfaceType");
		if(deviceTypes == null) {
			return null;
		}
		// #interfaceType entries may be separated by commas, semicolons or spaces; without the
		// item the result is null.
		return deviceTypes.split("[,; ]+");
	}

	public boolean hasIFaceType(String type) {
		
		if(def == null) {
			return false;
		}
		// "*" matches any device that has a definition, even one with no interface types.
		if(type.equalsIgnoreCase("*")) {
			return true;
		}
		String[] ifs = getIFaceTypes();
		if(ifs == null) {
			return false;
		}
		for(String s : ifs) {
			// Entries match whole and ignoring case, so an entry "PSU:2" does not match the type
			// "PSU".
			if(s.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
	
	public int getIFaceChannels() {
		String[] deviceTypes = getIFaceTypes();
		if(deviceTypes == null) {
			return 1;
		}
		int max = 1;
		// Takes the largest n from entries of the form "type:n" and ignores entries that fail to
		// parse; "DMM, PSU:3" gives 3, and no numbered entry gives 1.
		for(String t : deviceTypes) {
			try {
				int colon = t.indexOf(':');
				if(colon > 0) {
					max = Math.max(max, Integer.parseInt(t.substring(colon +1)));
				}
			}
			catch (Exception err) {
			}
		}
		return max;
	}
	
	// Get a comm interface object initiated according to the current devices values
	public CommInterface getCommInterface(CommInterface ci) {
		if (def != null) {
			String eol = def.getItem("#eol");
			if (eol != null) {
				// The EOL item is written with escapes in the definition and decoded before use.
				ci.setEOL(StringUtil.decodeEscape(eol.trim()));
			}
			String charset = def.getItem("#charset");
			if (charset != null && !charset.isEmpty()) {
				ci.setCharset(charset);
			}
			// GPIB ports also get read EOL, timeout, write delay, write-read delay and read count
			// from the definition.
			if (ci instanceof GpibInterface) {
				GpibInterface gi = ((GpibInterface) ci);
				
				String reol = def.getItem("#gpibReadEol");
				if (reol != null) {
					gi.setReadEol(reol);
				}
				// The GPIB timeout reuses the definition's reading delay.
				gi.setTimeout(def.getReadingDelay());
				gi.setWriteDelay(def.getItemInt("#gpibWriteDelay"));
				gi.setWriteReadDelay(def.getItemInt("#gpibWriteReadDelay"));
				gi.setReadCount(def.getItemInt("#gpibReadCount", 100));
			}
		}
		return ci;
	}
	
	
	// ===== Popup windows =====
	// Close the popup windows (if open)
	public void closePopups() {
		if (popupSetupSelection != null) {
			popupSetupSelection.setVisible(false);
			// Each popup is hidden, disposed and its reference dropped, so later sync calls skip
			// it.
			popupSetupSelection.dispose();
			popupSetupSelection = null;
		}
		if (popupModeSelection != null) {
			popupModeSelection.setVisible(false);
			popupModeSelection.dispose();
			popupModeSelection = null;
		}
	}
	
	// Enable/disable always on top
	public void setPopupsOnTop(boolean onTop) {
		if (popupSetupSelection != null) {
			popupSetupSelection.setOnTop(onTop);
		}
		if (popupModeSelection != null) {
			popupModeSelection.setOnTop(onTop);
		}
	}
	
	public List<String> generateScriptPopup() {		
		List<String> list = new ArrayList<String>();
		if (popupModeSelection != null) {
			// Mode popup lines come before setup popup lines in the generated script.
			list.addAll(popupModeSelection.generateScript());
		}
		if (popupSetupSelection != null) {
			list.addAll(popupSetupSelection.generateScript());
		}
		return list;
	}
	
	// Align grid parameter on all popups
	public void alignGridAll(int toAlign) {
		if (popupModeSelection != null) {
			popupModeSelection.alignGrid(toAlign);
		}
		if (popupSetupSelection != null) {
			popupSetupSelection.alignGrid(toAlign);
		}
	}
	// Get the current mode selection (if any)
	public PopupModeSelection getModePopupInstance() {
		return popupModeSelection;
	}
	
	// Get the current setup selection (if any)
	public PopupSetupSelection getSetupPopupInstance() {
		return popupSetupSelection;
	}
	
	// Bring the setup or mode popup to front 
	public void focusPopup() {
		if (popupSetupSelection != null) {
			popupSetupSelection.toFront();
		}
		if (popupModeSelection != null) {
			popupModeSelection.toFront();
		}
	}
	
	// ===== Screen dump =====
	
	public boolean canScreenDump() { return false; }

	public BufferedImage readScreenDump() {
		return null;
	}


	// ===== Setups =====
	
	// Find dependent parameters for the current setup
	public void setupSetup(String setup) {
		
	}
	
	
	// Get the contents of the setup popup (if any)
	public List<SetupFormats> getSetupPopupList() {
		// Null without a definition.
		return def == null ? null : def.getSetupPopupList(this);		// Return null instead of crashing
	}

	// Test if we have setup
	public boolean haveSetupPopup() {
		return def == null ? false : def.haveSetupPopup();
	}

	// Ask to set a control with the given value
	public void setSetupFieldValue(Class controlType, String pageName, String name, String value) {
		// Only a visible setup popup receives the value.
		if (popupSetupSelection != null && popupSetupSelection.isVisible()) {
			popupSetupSelection.setSetupFieldValue(controlType, pageName, name, value);
		}
	}

	// Show the popup box, return actual popup window used
	public PopupBase showSetupPopup(JComponent location) {
		if (haveSetupPopup()) {	
			// Each call creates a new popup and replaces the stored reference.
			popupSetupSelection = new PopupSetupSelection(this, location);
			return popupSetupSelection;
		} else {
			return null;
		}
	}

	// ===== Modes ====
	// Set up to use mode
	public void setupMode(String mode, boolean on) {
		if(InterfaceThreads.isLogging()) {
			return;
		}
		// Mode changes are skipped while logging; the mode change delay starts counting before the
		// commands are sent.
		noTimeoutBefore = def.getModeChangeDelay() + System.currentTimeMillis();
		ManageDeviceDefinitions.FunctionMode fm = def.getFunctionMode(mode);
		if (fm instanceof ManageDeviceDefinitions.FunctionModeCheck) {
			ManageDeviceDefinitions.FunctionModeCheck fmc = (ManageDeviceDefinitions.FunctionModeCheck) fm;
			// A local mode is tracked here and appended by processModeString, since the device
			// does not report it.
			if(fmc.localMode) {
				if(on) {
					currentLocalModes.add(mode);
				} else {
					currentLocalModes.remove(mode);
				}
			}
			// Check-type modes send their disable commands when turned off; other modes only ever
			// send their setup commands and ignore on.
			String s = on ? fmc.cmdsToSetup : fmc.cmdsToDisable;
			// Remove the local mode tag
			s = s.replaceAll("(?i)\\[localMode]", "");
			if (!s.isEmpty()) {
				doCommand(s, true);
			}
		} else {
			// Check for empty 
			if (fm.cmdsToSetup != null && !fm.cmdsToSetup.isEmpty()) {
				doCommand(fm.cmdsToSetup, true);
			}
		}
		
		// Unlike requestInitColumns, the columns are rebuilt at once here and "#InitColumns" is
		// added to the command list.
		Support.commandList.add("#InitColumns");
		valueNames = null;
		initColumns();
        Main.changeDevicesOrTable(Support.UpdateType.ColumnsSource);
	}

	
	// We got the currently setup modes from the device (normally triggered by #askMode)
	public String processModeString(String deviceModes) {
		// An empty or null answer returns "" and leaves currentModes and lastModeAnswer unchanged.
		if (deviceModes == null || deviceModes.length() <= 0) return "";
		lastModeAnswer = deviceModes;
		StringBuilder modes = new StringBuilder();
		// Each device token is unquoted and mapped to its function mode name, then local modes are
		// added, giving e.g. "nameA,nameB,local".
		for(String s : deviceModes.split("[ ,;]+")) {
			s = Support.unQuote(s.trim());
			s = def.getFunctionModeFromDeviceMode(s.trim()).name;
			if(modes.length() > 0) {
				modes.append(',');
			}
			modes.append(s);
		}
		// Add the local modes
		for(String s : currentLocalModes){
			if(modes.length() > 0) {
				modes.append(',');
			}
			modes.append(s);
		}
		
		currentModes = modes.toString();
		// The value command is rebuilt for the new modes, so the next read uses the mode-specific
		// #askValues sections.
		setupAskValues(currentModes);
		return currentModes;
	}

	
	// Get mode
	public String getMode() {
		return "";
	}

	// Get current modes
	public String getCurrentModes() {
		return currentModes;
	}

	// Get list of function modes
	public List<String> getModesPopupList() {
		return def == null ? null : def.getFunctionModes();		// Return null instead of crashing
	}

	// Is a given mode active
	public boolean modeActive(String mode) {
		// Splits on ';' or ',' only and compares exactly, including case.
		for(String s : currentModes.split("[;,]")) {
			if(s.equals(mode)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean haveModesPopup() {
		return def == null ? false : def.haveModes();		// Return false instead of crashing
	}

	// Show the popup box, return actual popup window used
	public PopupBase showModesPopup(JComponent location) {
		if (haveModesPopup()) {	
			// Each call creates a new mode popup and replaces the stored reference.
			popupModeSelection = new PopupModeSelection(this, location, def);
			return popupModeSelection;
		} else {
			return null;
		}
	}

	// Show the normal menu instead of the popup
	public void showModesMenu(JComponent location) {
		if (haveModesPopup()) {	
			// The menu form is shown without keeping a reference, so popup sync calls do not reach
			// it.
			MenuModeSelection m = new MenuModeSelection(this, def);
			m.showMenu(location);
		}
	}

	// =====================
	// == Other menu ==
	// =====================

	private List<String> otherMenu = null;

	// Generate list of items
	private void otherListItems() {
		// Built once; when #otherList is missing or blank the list stays null and the check is
		// repeated on every call.
		if(otherMenu != null) {
			return;
		}
		
		String pgm = def.getItem("#otherList");
		if(pgm == null || pgm.trim().length() == 0) {
			return;
		}

		// Run the script that fills the menu item list
		Script script = new Script(getScript());
		Var v = Var.createArray();
		script.getLocalVars().addVar("menuItem", v);
		script.execute(pgm);
		otherMenu = new ArrayList<String> ();
		for(int i = 0; i < v.getSize(); i++) {
			otherMenu.add(v.get(i).asString());
		}
	}

	// Is the menu item visible?
	public boolean otherVisible() {
		// Hidden while logging; otherwise visible if a screen dump is possible or the definition
		// script produced items.
		if (InterfaceThreads.isLogging()) return false;
		otherListItems();
		return canScreenDump() || (otherMenu != null && otherMenu.size() > 0);
	}
	
	// Prepare popup menu; called before popup menu is made visible
	public void otherPreparePopup(JPopupMenu pm) {
		// Relies on otherVisible having run otherListItems first; until then otherMenu is null and
		// only the screen dump entry appears.
		if (InterfaceThreads.isLogging()) return;
		JMenuItem mi = null;
		if (canScreenDump()) {
			mi = new JMenuItem("Screendump");
			mi.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					otherActions("ScreenDump");
				}
			});
			pm.add(mi);
		}
		if(otherMenu != null) {
			for(final String item1 : otherMenu) {
				// Check extension
				int i = item1.lastIndexOf('.');
				if (i < 0) {
					i = item1.length();
				}
				// The extension picks the action: "shot.png" gives "Image: shot" and
				// getImage:shot.png, ".csv" gives data, ".xxx" runs a command, and anything else
				// is shown as text.
				String ext = item1.substring(i);
				if(ext.matches("\\.(jpg|png|bmp)")) {
					mi = new JMenuItem("Image: " + item1.substring(0, i));
					mi.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent e) {
							otherActions("getImage:"+item1);
						}
					});
					pm.add(mi);					
				}
				else if(ext.matches("(\\.csv)")) {
					mi = new JMenuItem("Data: " + item1.substring(0, i));
					mi.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent e) {
							otherActions("getData:"+item1);
						}
					});
					pm.add(mi);					
				}
				else if(ext.matches("(\\.xxx)")) {
					mi = new JMenuItem(item1.substring(0, i));
					mi.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent e) {
							otherActions("doCommand:"+item1);
						}
					});
					pm.add(mi);					
				}
				else {
					mi = new JMenuItem("Text: " + item1.substring(0, i));
					mi.addActionListener(new java.awt.event.ActionListener() {
						public void actionPerformed(java.awt.event.ActionEvent e) {
							otherActions("getText:"+item1);
						}
					});
					pm.add(mi);					
				}
				
			}
		}
	}

	// Take action (use separate thread so we leave the AWT thread)
	private void otherActions(final String action) {
		// Device scripts can block, so the action runs on a new thread and the menu's event thread
		// returns at once.
		Thread t = new Thread() {
			public void run() {
				otherActionsBackground(action);
			}
		};
		t.start();
	}
	
	// Take action (called on separate thread)
	private void otherActionsBackground(String action) {
		try {
			if(action.equalsIgnoreCase("ScreenDump")) {
				// Runs a two-line script that selects this handle and issues #ScreenDump.
				CommandProcessor.runScript(getHandleName() + ":\n#ScreenDump");
			}
			else if(action.startsWith("getImage:")) {
				String pgm = def.getItem("#otherImage");
				Script script = new Script(getScript());
				// The prefix lengths 9, 8, 10 and 8 cut "getImage:", "getData:", "doCommand:" and
				// "getText:", leaving the item name in "name", which is removed after the script
				// runs.
				script.getLocalVars().getCreate("name").set(action.substring(9));
				script.execute(pgm);
				script.getLocalVars().remove("name");
			}
			else if(action.startsWith("getData:")) {
				String pgm = def.getItem("#otherData");
				Script script = new Script(getScript());
				script.getLocalVars().getCreate("name").set(action.substring(8));
				script.execute(pgm);
				script.getLocalVars().remove("name");
			}
			else if(action.startsWith("doCommand")) {
				String pgm = def.getItem("#otherFunc");
				Script script = new Script(getScript());
				script.getLocalVars().getCreate("name").set(action.substring(10));
				script.execute(pgm);
				script.getLocalVars().remove("name");
			}
			else if(action.startsWith("getText:")) {
				String pgm = def.getItem("#otherText");
				Script script = new Script(getScript());
				script.getLocalVars().getCreate("name").set(action.substring(8));
				Var v = script.execute(pgm);
				script.getLocalVars().remove("name");
				if(v != null) {
					// Only the text action shows its result, in a notes popup placed over the main
					// frame.
					final PopupNotes popupNotes = new PopupNotes(handle, v.asString());
					popupNotes.setLocationRelativeTo(Main.main.frame);
					popupNotes.setVisible(true);
				}
			}
		} catch(Exception err) {
			err.printStackTrace(System.out);
		}
	}

	
	// =====================
	// == Value formatters ==
	// =====================
	
	// Generate #ValueFormat script lines for the value formats
	public List<String> generateScriptValueName() {
		List<String> list = new ArrayList<String>();
		for(ValueFormat vf : valueFormats) {
			// Emits one "#ValueFormat handle.name format" line per format held by this object,
			// using the handle field rather than getHandleName.
			list.add("#ValueFormat " + handle + "."+vf.name + " " + vf.format.toString());
		}		
		return list;
	}
	
}
