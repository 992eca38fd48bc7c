/*
 * Reuses all Prologix command handling from SharedInterfacePrologixUSB and changes only the
 * transport. The port type becomes Socket, and the comm interface is a SocketInterface built from
 * address and getPort().
 */
package dk.talrozo.shared;

import dk.talrozo.comm.SocketInterface;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.InterfaceThreads;

public class SharedInterfacePrologixEthernet extends SharedInterfacePrologixUSB {
	public SharedInterfacePrologixEthernet(String settings) {
		super(settings);
	}
	public SharedInterfacePrologixEthernet() {
	}

	public static String interfaceType = "PrologixEthernet"; 
	@Override public ManageDeviceDefinitions.PortType getPortType() {return ManageDeviceDefinitions.PortType.Socket;}
	@Override public String neededCommInterface() { 
		ci = new SocketInterface(address,getPort());
		ci.debugLog = InterfaceThreads.debugAll;
		return null;
	}
	@Override public String getType() {
		return interfaceType;
	}	
}
