/*
 * A do-nothing connection: open and close have no effect, writes report failure, reads return null
 * and no data is ever pending, while isOpen still answers true and getSerialId answers -1.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;

public class DummyInterface extends CommInterface {


	@Override
	public String getName() {
		return "Dummy";
	}
	
	public ManageDeviceDefinitions.PortType getPortType() {
		return ManageDeviceDefinitions.PortType.None;
	}
	
	@Override
	public String getAddress() {
		return "";
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean write(String cmd) {
		return false;
	}

	@Override
	public boolean isData() {
		return false;
	}

	@Override
	public String read() {
		return null;
	}

	@Override
	public String read(int timeout) {
		return null;
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public int getSerialId() {
		return -1;
	}

}
