/*
 * Drives GPIB devices through a controller that takes plain text commands. Every operation goes
 * out through writeWithDelay, and replies come back from ci. The last timeout and end-of-string
 * mode sent are cached in two fields, so read resends them only when a device needs different
 * values.
 */
package dk.talrozo.shared;

public class SharedInterfaceNSGPIB232CT extends SharedInterface {
	/**
	 * -1 means nothing has been sent yet, so the first read always sends a TMO command.
	 */
	private int selectedTimeout = -1;
	private int currentReadEol = -1;
	public static String interfaceType = "National Instruments GPIB-232CT"; 

	public SharedInterfaceNSGPIB232CT(String settings) {
		super(settings);
	}
	public SharedInterfaceNSGPIB232CT() {
	}
	@Override public String getType() {
		return interfaceType;
	}	
	/**
	 * A currentReadEol of -1 stands for EOI mode ("EOS D"); any other value is the character last
	 * sent with "EOS R".
	 */
	private void setUsedEOS(DeviceSettings ds) {
		if (ds.readEolEoi) {
			if (currentReadEol!=-1) {
				writeWithDelay("EOS D");
				currentReadEol = -1;
			}
		} else {
			if (currentReadEol!=ds.readEolChar) {
				writeWithDelay("EOS R,"+ds.readEolChar);
				currentReadEol = ds.readEolChar;
			}
		}
	}
	private void setActualTimeout(int timeout) {
		// The timeout is clamped to 700..300000 ms and sent in seconds, e.g. 1000 gives "TMO 1.0"
		// while 500 becomes 700 and "TMO 0.7".
		if (timeout<700) timeout = 700;
		if (timeout>300000) timeout = 300000;
		if (timeout!=selectedTimeout) {
			writeWithDelay("TMO "+timeout/1000.0);
			selectedTimeout=timeout;
		}
	}
	
	@Override public void init() {
		// With a single device its end of string setting can be applied at once
		if (deviceSettings.size()==1) {
			for(DeviceSettings ds : deviceSettings.values()) 
				setUsedEOS(ds);
		}
		for(String s : settings.split("[;]")) {
			s = s.trim();
			writeWithDelay(s);
		}
	}
	
	public synchronized void writeControl(String ctrl) {
		if (ctrl.equals("CLR")) writeWithDelay("clr "+localAddress); else
		if (ctrl.equals("LOC")) writeWithDelay("loc "+localAddress); else
		if (ctrl.equals("TRG")) writeWithDelay("trg "+localAddress); 		
	}	
	
	public synchronized boolean write(int localAddress, String msg) {
		writeWithDelay("WRT "+localAddress);
		writeWithDelay(msg);
		return true;
	}
	
	public synchronized String read(int localAddress, int timeout) {
		// The controller gets 50 ms less than the timeout that ci.read below waits for.
		setActualTimeout(timeout-50);
		DeviceSettings ds = getDeviceSettings(localAddress);
		setUsedEOS(ds);
		writeWithDelay("RD #"+ds.readCount+","+localAddress);
		String ret = ci.read(timeout); 
		if (ret==null) return ret;
		// Trimming happens both before and after the cut, so whitespace in front of a NUL is
		// removed too.
		ret = ret.trim();
		// Cut the answer off at the first \000 character
		int i = ret.indexOf('\000');
		if (i>=0) ret=ret.substring(0,i);		
		return ret.trim();
	}
}
