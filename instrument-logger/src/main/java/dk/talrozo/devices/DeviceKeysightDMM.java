/*
 * Wraps the device's communication in a layer that drops unsolicited range-switch lines (a star
 * followed by one digit) from everything read, and asks for the columns to be set up again
 * whenever such lines were dropped. getCommInterface installs this layer and keeps it in ci.
 * Commands pass through unchanged, except that LOG: commands have their question marks removed
 * before sending.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.LayerInterface;
import dk.talrozo.comm.SerialLineInterface;

/**
 * SCPI device for Keysight DMMs.
 * Range switch notifications (lines like "*1") are removed from the input stream
 * and cause the columns to be initialized again.
 */
public class DeviceKeysightDMM extends DeviceSCPI {
	private SerialLineInterface si;
	private RangeSwitchCaptureCommInterface ci;

	public DeviceKeysightDMM(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
	}

	/**
	 * Communication layer that skips range switch notifications in the input stream
	 */
	class RangeSwitchCaptureCommInterface extends LayerInterface {
		RangeSwitchCaptureCommInterface(CommInterface ci) {
			super(ci);
		}

		public String read() {
			return read(300);
		}

		public String writeRead(String msg, int timeout) {  // LOG: commands are sent without '?'
			if (msg.toLowerCase().startsWith("log:"))
				msg = msg.replace("?","");

			return super.writeRead(msg, timeout);
		}

		@Override
		public String read(int timeout) {
			String s = super.read(timeout);
			// Consecutive notifications are all skipped, and the first other line (or null) is
			// returned. So reading "*1", "*2", then "1.23" returns "1.23" after a single column
			// reset.
			if (s != null && s.length() == 2 && s.charAt(0) == '*' && Character.isDigit(s.charAt(1))) {
				do {
					s = super.read(timeout);
				} while (s != null && s.length() == 2 && s.charAt(0) == '*' && Character.isDigit(s.charAt(1)));
				requestInitColumns();
				return s;
			} else
				return s;
		}
	}

	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		this.ci = new RangeSwitchCaptureCommInterface(ci);
		return this.ci;
	}
}
