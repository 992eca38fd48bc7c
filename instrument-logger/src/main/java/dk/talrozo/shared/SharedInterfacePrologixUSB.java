/*
 * Drives GPIB devices through a Prologix adapter with "++" commands. The target address and read
 * timeout are cached, so "++addr" and "++read_tmo_ms" go out only when they change. Every read
 * selects the address, then the timeout, then sends "++read" with EOI or the device's end
 * character.
 */
package dk.talrozo.shared;

import dk.talrozo.devices.ManageDeviceDefinitions;

public class SharedInterfacePrologixUSB extends SharedInterface {
	private int selectedLocalAddress = -1;
	private int selectedTimeout = -1;
	public static String interfaceType = "PrologixUSB"; 
	public SharedInterfacePrologixUSB(String settings) {
		super(settings);
	}
	public SharedInterfacePrologixUSB() {
	}
	
	@Override public String getType() {
		return interfaceType;
	}	
	@Override public ManageDeviceDefinitions.PortType getPortType() {return ManageDeviceDefinitions.PortType.SerialNoBaud;}
	
	/**
	 * Sends "++addr" only when the requested address differs from the one last selected.
	 */
	private void setActualAddress(int localAddress) {
		if (localAddress!=selectedLocalAddress) {
			writeWithDelay("++addr "+localAddress);
			selectedLocalAddress=localAddress;
		}
	}

	private void setActualTimeout(int timeout) {
		// Clamped to 100..3000 ms; read passes timeout-100, so 2000 gives "++read_tmo_ms 1900" and
		// 150 gives 100.
		if (timeout<100) timeout = 100;
		if (timeout>3000) timeout = 3000;
		if (timeout!=selectedTimeout) {
			writeWithDelay("++read_tmo_ms "+timeout);
			selectedTimeout=timeout;
		}		
	}
	
	@Override public void init() {
		// Auto read is turned off so that replies are fetched only by the explicit "++read"
		// commands below.
		writeWithDelay("++auto 0");
		writeWithDelay("++mode 1");
		// Only settings entries starting with "++" are sent; other entries are ignored here.
		for(String s : settings.split("[;]")) {
			s = s.trim();
			if (s.startsWith("++")) writeWithDelay(s); 
		}
	}
	
	public synchronized byte[] writeReadBin(String msg, int count, int timeout) {
		setActualAddress(localAddress);
		// Flushing before the write keeps bytes left from earlier traffic out of this reply.
		ci.flush();	
		writeWithDelay(escape(msg,27,"+\r\n"));
		setActualTimeout(timeout-100);

		
		DeviceSettings ds = getDeviceSettings(localAddress);
		writeWithDelay("++read "+(ds.readEolEoi ? "eoi" : ds.readEolChar));		
		// The command and "++read" were already sent above, so no message is passed here.
		return ci.writeReadBin(null,count,timeout);
	}
	
	
	public synchronized boolean write(int localAddress, String msg) {
		setActualAddress(localAddress);
		writeWithDelay(escape(msg,27,"+"));
		return true;
	}

	public synchronized void writeControl(String ctrl) {
		// Control commands go to the address in the localAddress field, since they take no address
		// parameter.
		setActualAddress(localAddress);
		if (ctrl.equals("CLR")) {
			writeWithDelay("++clr");
		} else
		if (ctrl.equals("LLO")) {
			writeWithDelay("++llo");
		} else
		if (ctrl.equals("LOC")) {
			writeWithDelay("++loc");
		} else
		if (ctrl.equals("TRG")) {
			writeWithDelay("++trg"); 		
		}
	}	
	
	public synchronized String read(int localAddress, int timeout) {
		setActualAddress(localAddress);
		setActualTimeout(timeout-100);

		DeviceSettings ds = getDeviceSettings(localAddress);
		writeWithDelay("++read "+(ds.readEolEoi?"eoi":ds.readEolChar));		
		return ci.read(timeout);
	}

	
	
}
