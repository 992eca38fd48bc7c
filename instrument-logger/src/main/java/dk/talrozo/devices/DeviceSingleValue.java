/*
 * Turns the text replies of a single-value meter into a numeric reading and a mode name, guided by
 * items of the device definition. getCommInterface wraps the port in the inner streaming
 * interface. That interface's write re-sends the definition's query, and its setMessage parses
 * each reply. A changed mode requests new columns, which initColumns then names from the
 * definition for that mode.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.DummyInterface;
import dk.talrozo.comm.StreamingInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.util.StringUtil;

public class DeviceSingleValue extends DeviceInterface {
	private StreamingInterface ci;
	private String selectedMode = "";
	private int overflowCounter = 0;
	private double lastValue = 0;
	private String lastMessage = "";
	private String outputMessage = "";
	private long lastTime = 0;
	private long rate = 0;
	private String currentMode = "";

	private class SingleValueInterface extends StreamingInterface {
		private long lastWriteTime = 0;

		protected SingleValueInterface(CommInterface ci) {
			super(ci);
			debugLog = ci.debugLog;
			idnResponse = def.getIdName();
		}

		@Override
		protected synchronized void setMessage(String msg) {
			int i;
			char c;
			StringBuilder value = new StringBuilder();
			StringBuilder mode = new StringBuilder();
			boolean lastWasNumber = false;
			boolean noNumber = false;
			boolean foundNumber = false;

			// Zeroing the time makes the next write send the query at once instead of waiting out
			// the 1.5 second interval.
			lastWriteTime = 0; // now a query is needed.

			String txt = "";
			// Tries "#valueText", then "#valueText 0", "#valueText 1" and so on, stopping at the
			// first missing item or first text found in the reply.
			for (int k = -1; k < 1000; k++) {
				txt = def.getItem("#valueText" + (k >= 0 ? (" " + k) : ""));
				if (txt == null)
					break;
				i = txt.indexOf(' ');
				// Each item holds a value, a space and a quoted text; the text is cut out of the
				// reply and the value stands in for a parsed number.
				String num = txt.substring(0, i);
				txt = StringUtil.unQuote(txt.substring(i + 1));
				int j = msg.indexOf(txt);
				if (j < 0)
					continue;
				// Skips one character after the matched text and a leading unit prefix, so the
				// remainder is scanned only for mode letters.
				String s = msg.substring(Math.min(j + txt.length() + 1, msg.length())).trim();
				msg = msg.substring(0, j);
				if (s.length() > 0)
					if ("MkKmunpµ".indexOf(s.charAt(0)) >= 0)
						s = s.substring(1);
				msg += s;
				noNumber = true;
				if (num.equalsIgnoreCase("OL") || num.equalsIgnoreCase("+OL"))
					value.append(overflowValueString(true));
				else if (num.equalsIgnoreCase("-OL"))
					value.append(overflowValueString(false));
				else
					value.append(num);
				break;
			}

			// A matched text also listed under "#noModeChange" items sends its value straight on
			// and leaves selectedMode untouched.
			if (noNumber) {
			  for (int k = -1; k < 1000; k++) {
				String txt1 = def.getItem(
						"#noModeChange" + (k >= 0 ? (" " + k) : ""));
				if (txt1 == null)
					break;
				txt1 = StringUtil.unQuote(txt1);
				if (txt.equals(txt1)) {
					super.setMessage(value.toString());
					return;
				}
			  }
			}
			// Digits, signs, dots, a following 'E' and a prefix letter build the value, and other
			// letters build the mode; a space does not end a number, so "12.5 mV" gives value
			// "12.5m" and mode "V".
			for (i = 0; i < msg.length(); i++) {
				c = msg.charAt(i);
				if ((c >= '0' && c <= '9') || c == '-' || c == '.'
						|| c == '+') {
					if (!noNumber)
						value.append(c);
					foundNumber = true;
					lastWasNumber = true;
				} else if (lastWasNumber && c == 'E') {
					if (!noNumber)
						value.append(c);
				} else if (lastWasNumber && "Mkmunp".indexOf(c) >= 0) {
					value.append(c);
					lastWasNumber = false;
				} else if (lastWasNumber && c == 'K') {
					value.append('k');
					lastWasNumber = false;
				} else if (lastWasNumber && c == 'µ') {
					value.append('u');
					lastWasNumber = false;
				} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
					mode.append(c);
					if (foundNumber)
						noNumber = true; // no more numbers expected after mode
					lastWasNumber = false;
				}
			}
			if (mode.length() > 0) {
				String m = mode.toString();
				// Only a change of mode asks for new columns, so repeated readings in one mode
				// keep the layout.
				if (!selectedMode.equals(m)) {
					selectedMode = m;
					requestInitColumns();
				}
			}
			super.setMessage(value.toString());
		}

		/**
		 * Write messages onward to device. To get values from device an inquiry
		 * is repeated periodically, so if reply from device do not come within
		 * 1.5 second an inquiry is again sent to device.
		 */
		@Override
		public synchronized boolean write(String msg) {
			// Sends the decoded "#askValues" query straight on the original port when over 1500 ms
			// passed since the last one, then handles msg as a standard command.
			if ((lastWriteTime + 1500) < System.currentTimeMillis()) {
				String s = def.getItem("#askValues");
				if (s != null) {
					s = StringUtil.decodeEscape(s);
					originalCommInterface.write(s);
					lastWriteTime = System.currentTimeMillis();
				}
			}
			return stdCommands(msg);
		}
	}

	public DeviceSingleValue(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		this.valueFormats = def.getValueFormats();
		setHandleName(def.getHandleName());
	}

	@Override
	public synchronized void initColumns() {
		if (valueNames != null)
			return;
		if (askModeCommand.isDebug())
			InterfaceThreads.logDebug(
					"Mode reported: <" + selectedMode + ">");
		super.initColumns();
		// Value names come from the definition for the mode last reported by setMessage.
		valueNames = def.getValueNames(selectedMode);
		askValueCommand = new SCPICommand(this, "VALUE?");
	}

	static public String deviceName() {
		return "DMM";
	}

	/** returns device type name */
	@Override
	public String getDeviceName() {
		return def.getDeviceName();
	}

	/** returns device type name */
	@Override
	public String getDeviceId() {
		return def.getIdName();
	}

	/**
	 * Insert an object for read/write to communication port. The argument,
	 * <code>ci</code>, should not be null.
	 *
	 * @param ci
	 *            the existing interface or a DummyInterface for simulation of
	 *            device.
	 */
	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		super.getCommInterface(ci);
		String s = def.getItem("#subDriver");
		if (s == null)
			s = "0";
		// A missing "#subDriver" means 0; any other number leaves this.ci unchanged, and a
		// DummyInterface port makes the result null.
		switch (Integer.parseInt(s)) {
		case 0:
			this.ci = new SingleValueInterface(ci);
			break;
		default:
			break;
		}
		return (ci instanceof DummyInterface) ? null : this.ci;
	}

}
