/*
 * Represents one bus address on a GPIB adapter reached through a SharedInterface, which several
 * instances can share. Each call is forwarded to the adapter together with localAddress, so
 * per-device settings such as the read end-of-line and delays are kept by the adapter per address,
 * while isData and isOpen ask the adapter as a whole.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.shared.SharedInterface;

public class GpibInterface extends CommInterface {
	
	private int localAddress = 0;
	private SharedInterface sif = null;
	
	public GpibInterface(SharedInterface sif, int address) {
		this.sif = sif;
		this.localAddress = address;
	}

	@Override
	public String getAddress() {
		// Combines the adapter id with the bus address, separated by a colon.
		return (sif.getId()+":"+Integer.toString(localAddress));
	}
	
	@Override
	public String getName() {
		return (sif.getName()+":"+localAddress);
	}
	
	@Override
	public ManageDeviceDefinitions.PortType getPortType() {
		return ManageDeviceDefinitions.PortType.GPIB;
	}
	
	@Override
	public void open() {
		sif.open(localAddress);
	}

	@Override
	public void close() {
		sif.close(localAddress);
	}

	public void setReadEol(String eol) {
		sif.setReadEol(localAddress, eol);
	}

	public void setWriteDelay(int delay) {
		sif.setWriteDelay(localAddress, delay);
	}

	public void setWriteReadDelay(int delay) {
		sif.setWriteReadDelay(localAddress, delay);
	}

	public void setReadCount(int count) {
		sif.setReadCount(localAddress, count);
	}
	
	@Override
	public synchronized boolean write(String cmd) {
		return sif.write(localAddress, cmd);
	}

	@Override
	public boolean isData() {
		return sif.isData();
	}

	@Override
	public synchronized String read() {
		return sif.read(localAddress, timeout);
	}

	@Override
	public synchronized byte[] writeReadBin(String cmd, int count, int timeout) {
		return sif.writeReadBin(cmd, count, timeout);
	}
	
	@Override
	public synchronized String writeRead(String cmd, int timeout) {
		// Hands the whole exchange to the adapter, so the base flush, write and read sequence is
		// not used here.
		return sif.writeRead(localAddress, cmd, timeout);
	}

	@Override
	public synchronized String read(int timeout) {
		return sif.read(localAddress, timeout);
	}

	@Override
	public boolean isOpen() {
		return sif.isOpen();
	}

	public void writeControl(String writeControlString) {
		sif.writeControl(writeControlString);		
	}

	@Override
	public int getSerialId() {
		// The bus address doubles as the serial id.
		return localAddress;
	}

}
