/*
 * Drives instruments behind one LAN address, such as a LAN/GPIB gateway, by keeping one
 * LXIInterface per GPIB address in map and forwarding each call to the one for the current port.
 * setPort selects the target and must come before open; the forwarding calls other than isOpen,
 * close and getDataInterface expect open to have run for the current port, or map.get yields null
 * and the call throws NullPointerException.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;

import java.util.HashMap;
import java.util.Map;

public class LXIInterfaceMulti extends CommInterface  {
	private String address = null;
	private int port=0;
	/**
	 * Links are kept per GPIB address, so changing port leaves earlier links open.
	 */
	private Map<Integer,LXIInterface> map = new HashMap<>();
	
	public LXIInterfaceMulti(String address) {
		this.address = address;
	}
	public void setPort(int port) {
		this.port=port;
	}

	@Override
	public ManageDeviceDefinitions.PortType getPortType() {
		return ManageDeviceDefinitions.PortType.LXI;
	}
	
	public LXIPacketInterface getDataInterface() {
		// The packet interface replaces the current port's entry, so later calls here go to it.
		if (map.get(port)!=null) map.get(port).close();
		LXIPacketInterface spi = new LXIPacketInterface(address);
		map.put(port, spi);
		return spi;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public synchronized void  open() {
		if (map.get(port)!=null) {
			map.get(port).close();
			map.remove(port);
		}
		LXIInterface lxi = new LXIInterface(address);
		// LXIInterface turns a port above zero into the device name "gpib0,port"; port 0 gives
		// "inst0".
		lxi.setPort(port);
		lxi.open();
		map.put(port, lxi);
	}

	@Override
	public synchronized boolean write(String cmd) {
		return map.get(port).write(cmd);
	}

	public synchronized boolean deviceClear()  {
		return map.get(port).deviceClear();
	}

	protected synchronized byte  [] readBin(int timeout){
		return map.get(port).readBin(timeout);
	}
	@Override
	public synchronized byte  [] readBin(int count, int timeout){
		return map.get(port).readBin(count, timeout);
	}


	@Override
	public synchronized String read(int timeout)   {	
		return map.get(port).read(timeout);
	}


	public synchronized String readxx(int timeout)   {
		return map.get(port).readxx(timeout);
	}

	@Override
	public synchronized String writeRead(String cmd) {
		return(map.get(port).writeRead(cmd));
	}

	public synchronized boolean destroyLink() {
		return(map.get(port).destroyLink());
	}

	@Override
	public synchronized void close()   {
		// Only the current port's link is closed; links for other ports stay in the map.
		if (map.get(port)!=null) {
			map.get(port).close();
			map.remove(port);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public synchronized boolean isData() {
		return map.get(port).isData();
	}

	@Override
	public String getName() {
		return address;
	}

	@Override
	public String read() {
		return map.get(port).read();
	}

	@Override
	public boolean isOpen() {
		// Without a link for the current port this reports closed instead of throwing.
		if (map.get(port)==null) return false;
		return map.get(port).isOpen();
	}

	@Override
	public int getSerialId() {
		return map.get(port).getSerialId();
	}



	/*
	 * Test routines
	 */
	public static void main1(String [] args) {

		LXIInterfaceMulti lxi = new LXIInterfaceMulti("10.0.0.75");
		lxi.open();
		lxi.deviceClear();
		System.out.println("volt="+lxi.writeRead(":volt 10;"));
		System.out.println("curr="+lxi.writeRead(":curr 1.5;"));
		System.out.println("output="+lxi.writeRead(":output:state 1;"));
		System.out.println("trig1="+lxi.writeRead(":arm:sour imm;:arm:count 1;"));
		System.out.println("trig2="+lxi.writeRead(":trig:sour imm;:trig:count 1;:trig:samp:count 1"));
		System.out.println("Read="+lxi.writeRead(":read?"));
		lxi.close();
	}


}
