/*
 * Builds lists of script lines that restore the current setup. These cover the loaded devices and
 * their modes, chart scales, math channels, window positions and other interface settings. Each
 * part comes from its owner's own generator, and `getScript` puts them together in a fixed order.
 * Devices come first so that later lines can refer to them, and the output ends by clearing the
 * log.
 */
package dk.talrozo.main;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class SetupScriptGenerator {

    SetupScriptGenerator() {
    }
	
    /**
     * Appends the value-name formats of every loaded device, then the math formats. When no device
     * list exists, only the header comments and math formats are returned.
     */
    public List<String> getValueFormatScript() {
    	List<String> list = new ArrayList<String>();
    	
    	list.add(";");
    	list.add("; Format definition for all values/columns from currently loaded devices");
    	list.add("; This list may include unused value/column names (some devices defines unused columns)");
    	list.add("; Lines from this script will typically be placed at the end of a layout script");

    	if (InterfaceThreads.getDevices() != null) {
    		for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
    			list.addAll( dt.getDeviceInterface().generateScriptValueName() );
            }    		
    	}
    	
    	list.addAll( Support.math.generateScriptValueFormats() );
    	return list;
    }
    
    public List<String> getDeviceScript() {
    	List<String> list = new ArrayList<String>();

    	// The bare `#Device` line comes before one line per loaded device, giving its quoted name
    	// and port address. The script then reconnects and waits until the devices are ready.
    	list.add("#CloseAll");
    	list.add(";");
    	list.add("; Loaded devices");
    	list.add("#Device");
    	
    	if (InterfaceThreads.getDevices() != null) {
    		for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
    			list.add( "#Device \"" + dt.getDeviceInterface().getDeviceName() + "\" " + dt.cPort.getAddress() );
            }    		
    	}

    	list.add("#Reconnect");
    	list.add("#WaitReady");
    	
    	return list;
    }
    
    public List<String> getScaleScript() {
    	List<String> list = new ArrayList<String>();
    	// A sorted set removes duplicate channel names and sorts them. Each device adds the scaled
    	// channels that match its handle followed by a dot, and the database adds its data columns
    	// on top.
    	SortedSet<String> cs = new TreeSet<String>();
    	
    	list.add(";");
    	list.add("; Adding scales, when needed a missing scale will always be auto created");

    	if (InterfaceThreads.getDevices() != null) {
    		for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
    			cs.addAll(Support.chartScales.matchingChannels(dt.getHandleName() + "\\..*"));
            }
    	}
    	for (String s : Support.dataBase.header().getDataColumnsList()) {
    		cs.add(s);
    	}

		// Remove non-scaling options if included in list
		cs.remove("index");
		cs.remove("time");
		cs.remove("datetime");

		// One scale definition is emitted per remaining channel, in sorted order.
		for (String s : cs) {
			list.addAll( Support.chartScales.generateScript(s) );
		}
    	return list;
    }
    
	// System status and setup script is generated from this method
	public List<String> getScript() {
    	// Device lines are placed before setup popups and scales because those later lines refer
    	// to device channels.
    	List<String> list = new ArrayList<String>();

    	list.addAll(getDeviceScript());

    	list.add(";");
    	list.add("; Device mode & setup popups");
    	if (InterfaceThreads.getDevices() != null) {
    		for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
    			list.addAll(dt.getDeviceInterface().generateScriptPopup());
            }    		
    	}

    	list.addAll(getScaleScript());

    	list.add(";");
    	list.add("; Enabled math channels, these will usually require specific devices");

    	list.addAll(Support.math.generateScriptMath());
    	
    	// After the math definitions, each enabled math channel that already has a chart scale
    	// gets that scale too.
    	for(Mathematics.MathEntry me : Support.math.getEnabledMathEntries()) {
    		ChartScales.ChartScale cs = Support.chartScales.getExistingScale(me.getFullName());
    		if (cs != null) {
    			list.add( cs.generateScript() );
    		}
    	}

		// Main interface window
    	list.add(";");
    	list.add("; Popup windows including location, this will also move the main window");

    	list.addAll(Main.generateScript());
		
		// All popup windows
		list.addAll(PopupAdjustScale.generateScript());
		list.addAll(PopupAlarm.generateScript());
		list.addAll(PopupCalculator.generateScript());
		list.addAll(PopupLogTrigger.generateScript());
		list.addAll(PopupTimer.generateScript());
		list.addAll(PopupReadout.generateScript());
		list.addAll(PopupVarDisplay.generateScript());
		list.addAll(PopupParamAdjuster.generateScript());
		list.addAll(PopupParamSweeper.generateScript());
		list.addAll(PopupImage.generateScript());
		list.addAll(PopupAutoHold.generateScript());
		list.addAll(PopupScriptList.generateScript());
		list.addAll(PopupLogEvent.generateScript());
		list.addAll(PopupFFTView.generateScript());
		list.addAll(PopupMPPT.generateScript());
		list.addAll(PopupAutoAdjust.generateScript());
		list.addAll(PopupTimerCounter.generateScript());
		list.addAll(PopupGridPanel.generateScript());
		
    	list.add(";");
    	list.add("; Restoring of miscellaneous user interface settings");

		list.addAll( Support.paneCurrentValues.generateScript() );

    	list.add(";");
    	list.add("; Finishing off by clearing the log window without enabling restore option");
    	// The last line clears the log window, and the `1` argument gives the no-restore behaviour
    	// described above.
    	list.add("#Clear 1");

    	return list;
    }
}
