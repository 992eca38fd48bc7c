/*
 * Drives an electronic load over a serial link by turning text commands such as "voltage 1.5" or
 * "values?" into 26-byte binary packets and turning the replies into text. The outer device class
 * sets the value columns and number format, and wraps the serial data interface in the inner
 * translating interface. Each packet starts with 0xaa, carries the command byte at offset 2 and
 * little-endian parameters from offset 3, and ends with a one-byte checksum. The fields capacity,
 * energy and timeStamp are shared by cmdOn and cmdValues, which integrate charge and energy over
 * time. The batteryMode flag decides whether switching on enters battery mode.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SerialPacketInterface;
import dk.talrozo.comm.TranslatingInterface;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.util.StringUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceBK85xx extends DeviceInterface {

	private CommInterface ci;
	private String idName = "BK";
	private String longName = "BK";
	private NumberFormat nf;

	private final byte SetRemoteControl = 0x20;
	private final byte SetLoadOn = 0x21;
	private final byte SetMaxVoltage = 0x22;
	private final byte GetMaxVoltage = 0x23;
	private final byte SetMaxCurrent = 0x24;
	private final byte GetMaxCurrent = 0x25;
	private final byte SetMaxPower = 0x26;
	private final byte GetMaxPower = 0x27;
	private final byte SetMode = 0x28;
	private final byte GetMode = 0x29;
	private final byte SetCVVoltage = 0x2c;
	private final byte GetCVVoltage = 0x2d;
	private final byte SetCCCurrent = 0x2a;
	private final byte GetCCCurrent = 0x2b;
	private final byte SetCWPower = 0x2e;
	private final byte GetCWPower = 0x2f;
	private final byte SetCRResistance = 0x30;
	private final byte GetCRResistance = 0x31;
	private final byte SetMinBattery = 0x4e;
	private final byte GetMinBattery = 0x4f;
	private final byte SetLocalKey = 0x55;
	private final byte SetSense = 0x56;
	private final byte GetSense = 0x57;

	private final byte SetVonMode = 0x0e;
	private final byte GetVonMode = 0x0f;
	private final byte SetVon = 0x10;
	private final byte GetVon = 0x11;

	private final byte SetAdvancedMode = 0x5d;
	private final byte GetAdvancedMode = 0x5e;

	private final byte GetActualInput = 0x5f;
	private final byte GetModel = 0x6a;

	/**
	 * Running ampere-hour and watt-hour totals. cmdOn(true) clears them, and cmdValues adds to
	 * them between polls.
	 */
	private double capacity = 0.0;
	private double energy = 0.0;
	private long timeStamp = 0;
	/**
	 * Set by cmdMinBattery and by a mode query that reports advanced mode 4. Cleared by the
	 * voltage, current, power and resistance setters and by any other mode query.
	 */
	private boolean batteryMode = false;

	class TranslatingCommInterface extends TranslatingInterface {
		protected TranslatingCommInterface(CommInterface ci) {
			super(ci);
		}

		private byte[] communicate(int cmd) {
			return communicate(cmd, (byte[]) null);
		}

		/**
		 * Sends the low 16 bits as two little-endian bytes, e.g. 300 gives 0x2c, 0x01.
		 * cmdVonMode's byte argument also widens to this overload.
		 */
		private byte[] communicate(int cmd, int param) {
			byte[] p = new byte[2];
			p[0] = (byte) (param & 0xff);
			p[1] = (byte) ((param / 0x100) & 0xff);

			return communicate(cmd, p);
		}

		/**
		 * Sends four little-endian bytes, e.g. 12345 gives 0x39, 0x30, 0x00, 0x00.
		 */
		private byte[] communicate(int cmd, long param) {
			byte[] p = new byte[4];
			p[0] = (byte) (param & 0xff);
			p[1] = (byte) ((param / 0x100) & 0xff);
			p[2] = (byte) ((param / 0x10000) & 0xff);
			p[3] = (byte) ((param / 0x1000000) & 0xff);

			return communicate(cmd, p);
		}

		/**
		 * The lock makes the write and the matching read one unit, so two threads using this
		 * instance cannot take each other's answers. Any exception is printed and turned into
		 * null, like every other failure.
		 */
		private synchronized byte[] communicate(int cmd, byte[] params) {
			try {
				byte[] packet = new byte[26];
				for (int i = 0; i < packet.length; i++) {
					packet[i] = 0;
				}
				packet[0] = packetStart;
				packet[1] = 0;
				packet[2] = (byte) cmd;
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						packet[0x03 + i] = params[i];
					}
				}

				// The checksum is the byte sum of bytes 0..24, which wraps modulo 256 in the byte
				// variable, and it is stored in the last byte.
				byte sum = 0;
				for (int i = 0; i < packet.length - 1; i++) {
					sum += packet[i];
				}

				packet[25] = sum;

				((SerialPacketInterface) originalCommInterface).writeData(packet);

				return getAnswer(cmd);

			} catch (Exception e) {
				e.printStackTrace(System.out);
				return null;
			}

		}

		/**
		 * Returns the reply only if it passes the checksum, is not a 0x12 error packet, and echoes
		 * the sent command byte; otherwise it logs the reason and returns null. Index 25 relies on
		 * the fixed 26-byte length set in getCommInterface.
		 */
		private byte[] getAnswer(int cmd) {
			byte[] answer = ((SerialPacketInterface) originalCommInterface).readData();
			if (answer == null) {
				log("No answer received");
				return null;
			}
			byte sum = 0;
			for (int i = 0; i < answer.length - 1; i++) {
				sum += answer[i];
			}

			if (answer[25] != sum) {
				log("Checksum error");
				return null;
			}

			if (answer[2] == (byte) 0x12) { // error answer
				switch (answer[3]) {
				case (byte) 0x90:
					log("checksum incorrect");
					break;
				case (byte) 0xa0:
					log("parameter incorrect");
					break;
				case (byte) 0xb0:
					log("unreconized command");
					break;
				case (byte) 0xc0:
					log("invalid command");
					break;
				default:
					break;
				}
				return null;
			}

			if (answer[2] != cmd) {
				log("Answer do not match command");
				return null;
			}

			return answer;

		}

		/**
		 * The reply holds four model characters at 3..6, an optional fifth at 7, version bytes 9
		 * and 8 printed as hex, and eleven serial characters at 10..20. For version bytes 0x01 and
		 * 0x23 the text is "01.23", and dropping the leading zero gives "1.23".
		 */
		private void cmdIdn() {
			byte answer[] = communicate(GetModel);
			if (answer == null)
				return;
			String model = String.valueOf((char) answer[0x03]) + String.valueOf((char) answer[0x04]) + String.valueOf((char) answer[0x05])
					+ String.valueOf((char) answer[0x06]);
			if (answer[0x07] != 0) {
				model += String.valueOf((char) answer[0x07]);
			}
			String version = StringUtil.hex2(answer[9]) + "." + StringUtil.hex2(answer[8]);
			if (version.charAt(0) == '0')
				version = version.substring(1);
			StringBuilder sn = new StringBuilder();
			for (int i = 10; i <= 20; i++) {
				sn.append((char) answer[i]);
			}
			idName = "B&K PRECISION, BK" + model + ",";
			longName = "B&K Precision BK" + model;
			// A handle name that is already set is kept; only a null or empty one gets the
			// model-based name.
			if (getHandleName() == null || getHandleName().length() == 0) {
				setHandleName("BK" + model);
			}

			setSerialNumber(sn.toString());

			message.add(idName + sn.toString() + "," + version);
		}

		/**
		 * Replies with "volt current power capacity energy" in the same order as the columns in
		 * initColumns. Raw voltage and power are scaled by 1/1000 and current by 1/10000.
		 */
		private void cmdValues() {
			byte[] answer = communicate(GetActualInput);
			if (answer == null)
				return;
			double volt = answerLong(answer, 0x03) / 1e3;
			double current = answerLong(answer, 0x07) / 1e4;
			double power = answerLong(answer, 0x0b) / 1e3;
			long time = System.currentTimeMillis();
			long dt = time - timeStamp;
			timeStamp = time;
			double deltaHours = dt / 3.6e6;

			// Integration only happens if the last poll or switch-on was under 30 s ago. Example:
			// 2 A over 1000 ms adds 2 × 1000/3.6e6 ≈ 0.000556 Ah. A longer gap, including the
			// first poll when timeStamp is 0, restarts both totals at zero.
			if (dt < 30000) {
				capacity += current * deltaHours;
				energy += power * deltaHours;
			} else {
				capacity = 0;
				energy = 0;
			}

			message.add(nf.format(volt) + " " + nf.format(current) + " " + nf.format(power) + " " + nf.format(capacity) + " " + nf.format(energy));
		}

		/**
		 * Switching on restarts the totals and the time base, so the next values? poll integrates
		 * from this moment.
		 */
		private void cmdOn(boolean on) {
			if (on) {
				capacity = 0;
				energy = 0;

				timeStamp = System.currentTimeMillis();
			}

			// In battery mode, switching on means leaving advanced mode, selecting mode 0
			// (reported as CC) and entering advanced mode 4, rather than sending SetLoadOn.
			if (on == true && batteryMode == true) {
				communicate(SetAdvancedMode, 0);
				communicate(SetMode, 0);
				communicate(SetAdvancedMode, 4);
			} else
				communicate(SetLoadOn, (on == true) ? 1 : 0);
			return;
		}

		/**
		 * The on state is bit 0x08 of byte 0x0f in the actual-input reply; cmdRemote() reads bit
		 * 0x04 of the same byte.
		 */
		private void cmdOn() {
			byte[] answer = communicate(GetActualInput);
			if (answer == null)
				return;
			message.add(((answer[0x0f] & 0x08) != 0) ? "1" : "0");
			return;
		}

		/**
		 * Each setpoint setter leaves battery mode, clears advanced mode, and selects the matching
		 * basic mode before sending the scaled value. Example: 1.5 V is sent as 1500.
		 */
		private void cmdVoltage(double voltage) {
			batteryMode = false;
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, 1);
			communicate(SetCVVoltage, (long) (voltage * 1e3));
			return;
		}

		private void cmdCurrent(double current) {
			batteryMode = false;
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, 0);
			// Current uses a finer scale than the other quantities: 0.25 A is sent as 2500.
			communicate(SetCCCurrent, (long) (current * 1e4));
			return;
		}

		private void cmdPower(double power) {
			batteryMode = false;
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, 2);
			communicate(SetCWPower, (long) (power * 1e3));
			return;
		}

		private void cmdResistance(double resistance) {
			batteryMode = false;
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, 3);
			communicate(SetCRResistance, (long) (resistance * 1e3));
			return;
		}

		private void cmdVoltage() {
			byte[] answer = communicate(GetCVVoltage);
			if (answer == null)
				return;
			double volt = answerLong(answer, 0x03) / 1e3;
			message.add(nf.format(volt));
		}

		private void cmdCurrent() {
			byte[] answer = communicate(GetCCCurrent);
			if (answer == null)
				return;
			double current = answerLong(answer, 0x03) / 1e4;
			message.add(nf.format(current));
		}

		private void cmdPower() {
			byte[] answer = communicate(GetCWPower);
			if (answer == null)
				return;
			double power = answerLong(answer, 0x03) / 1e3;
			message.add(nf.format(power));
		}

		private void cmdResistance() {
			byte[] answer = communicate(GetCRResistance);
			if (answer == null)
				return;
			double resistance = answerLong(answer, 0x03) / 1e3;
			message.add(nf.format(resistance));
		}

		private void cmdMaxVoltage(double voltage) {
			communicate(SetMaxVoltage, (long) (voltage * 1e3));
		}

		private void cmdMaxCurrent(double current) {
			communicate(SetMaxCurrent, (long) (current * 1e4));
		}

		private void cmdMaxPower(double power) {
			communicate(SetMaxPower, (long) (power * 1e3));
		}

		private void cmdVonMode(boolean on) {
			communicate(SetVonMode, (byte) (on ? 1 : 0));
		}

		private void cmdVonMode() {
			byte[] answer = communicate(GetVonMode);
			if (answer == null)
				return;
			message.add((answer[3] & 1) != 0 ? "1" : "0");
		}

		private void cmdVon(double von) {
			communicate(SetVon, (long) (von * 1e3));
		}

		private void cmdVon() {
			byte[] answer = communicate(GetVon);
			if (answer == null)
				return;
			message.add(nf.format(answerLong(answer, 0x3) / 1e3));
		}

		private void cmdMaxVoltage() {
			byte[] answer = communicate(GetMaxVoltage);
			if (answer == null)
				return;
			double volt = answerLong(answer, 0x03) / 1e3;
			message.add(nf.format(volt));
		}

		private void cmdMaxCurrent() {
			byte[] answer = communicate(GetMaxCurrent);
			if (answer == null)
				return;
			double current = answerLong(answer, 0x03) / 1e4;
			message.add(nf.format(current));
		}

		private void cmdMaxPower() {
			byte[] answer = communicate(GetMaxPower);
			if (answer == null)
				return;
			double power = answerLong(answer, 0x03) / 1e3;
			message.add(nf.format(power));
		}

		/**
		 * Sends mode 0 before the cutoff voltage. batteryMode makes the next "on 1" enter advanced
		 * mode 4 instead of simply switching the load on.
		 */
		private void cmdMinBattery(double voltage) {
			batteryMode = true;
			communicate(SetMode, 0);
			communicate(SetMinBattery, (long) (voltage * 1e3));
		}

		private void cmdMinBattery() {
			byte[] answer = communicate(GetMinBattery);
			if (answer == null)
				return;
			double voltage = answerLong(answer, 0x03) / 1e3;
			message.add(nf.format(voltage));
		}

		/**
		 * The number combines both modes as basic + 10 × advanced. Example: 40 leaves advanced
		 * mode, sends SetMode 0, then SetAdvancedMode 4. Values below 10 leave advanced mode at 0.
		 */
		private void cmdMode(int mode) {
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, (mode % 10));
			if (mode >= 10)
				communicate(SetAdvancedMode, mode / 10);
		}

		/**
		 * Reports the combined number first and then names, e.g. basic 0 with advanced 4 gives "40
		 * CC Battery". Unknown codes add no name. This query also brings batteryMode into line
		 * with the device.
		 */
		private void cmdMode() {
			byte[] answer = communicate(GetMode);
			if (answer == null)
				return;
			int mode = answer[0x3];
			answer = communicate(GetAdvancedMode);
			if (answer == null)
				return;
			int amode = answer[0x3];

			StringBuilder sb = new StringBuilder();
			sb.append(mode + (amode * 10));
			sb.append(" ");

			switch (mode) {
			case 0:
				sb.append("CC");
				break;
			case 1:
				sb.append("CV");
				break;
			case 2:
				sb.append("CW");
				break;
			case 3:
				sb.append("CR");
				break;
			}

			batteryMode = false;
			switch (amode) {
			case 1:
				sb.append(" Short");
				break;
			case 2:
				sb.append(" Transistion");
				break;
			case 3:
				sb.append(" List");
				break;
			case 4:
				batteryMode = true;
				sb.append(" Battery");
				if (mode != 0)
					sb.append(" not active");
				break;
			}
			message.add(sb.toString());

		}

		private void cmdSense(boolean on) {
			communicate(SetSense, (on == true) ? 1 : 0);
		}

		private void cmdSense() {
			byte[] answer = communicate(GetSense);
			if (answer == null)
				return;
			message.add((answer[3] != 0) ? "1" : "0");
		}

		/**
		 * Remote control is switched on before the local-key setting is sent. When switching off,
		 * it is only released after that setting.
		 */
		private void cmdRemote(boolean on) {
			communicate(SetRemoteControl, 1);
			communicate(SetLocalKey, on ? 0 : 1);
			if (!on)
				communicate(SetRemoteControl, 0);
		}

		private void cmdRemote() {
			byte[] answer = communicate(GetActualInput);
			if (answer == null)
				return;
			message.add(((answer[0x0f] & 0x04) != 0) ? "1" : "0");
		}

		/**
		 * Splits the line on single spaces. The first token, lower-cased, picks the command, and
		 * setters read their value from the second token. Replies go into message. Unknown
		 * commands send nothing and still return true; false is returned only when the port is
		 * closed.
		 */
		@Override
		public boolean write(String msg) {
			if (originalCommInterface.isOpen() == false)
				return false;

			log("vTx:", msg);

			String[] ss = msg.trim().split("[ ]");

			String cmd = ss[0].toLowerCase().trim();

			if (cmd.equals("*idn?"))
				cmdIdn();
			else if (cmd.equals("values?"))
				cmdValues();
			else if (cmd.equals("on"))
				cmdOn(StringUtil.parseInt(ss[1]) != 0);
			else if (cmd.equals("voltage"))
				cmdVoltage(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("current"))
				cmdCurrent(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("resistance"))
				cmdResistance(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("power"))
				cmdPower(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("on?"))
				cmdOn();
			else if (cmd.equals("voltage?"))
				cmdVoltage();
			else if (cmd.equals("current?"))
				cmdCurrent();
			else if (cmd.equals("resistance?"))
				cmdResistance();
			else if (cmd.equals("power?"))
				cmdPower();
			else if (cmd.equals("maxvoltage"))
				cmdMaxVoltage(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("maxcurrent"))
				cmdMaxCurrent(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("maxpower"))
				cmdMaxPower(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("maxvoltage?"))
				cmdMaxVoltage();
			else if (cmd.equals("maxcurrent?"))
				cmdMaxCurrent();
			else if (cmd.equals("maxpower?"))
				cmdMaxPower();
			else if (cmd.equals("minbattery"))
				cmdMinBattery(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("minbattery?"))
				cmdMinBattery();
			else if (cmd.equals("mode"))
				cmdMode(StringUtil.parseInt(ss[1]));
			else if (cmd.equals("mode?"))
				cmdMode();
			else if (cmd.equals("vonmode"))
				cmdVonMode(StringUtil.parseInt(ss[1]) != 0);
			else if (cmd.equals("vonmode?"))
				cmdVonMode();
			else if (cmd.equals("von"))
				cmdVon(StringUtil.parseDoubleEE(ss[1]));
			else if (cmd.equals("von?"))
				cmdVon();
			else if (cmd.equals("sense"))
				cmdSense(StringUtil.parseInt(ss[1]) != 0);
			else if (cmd.equals("sense?"))
				cmdSense();
			else if (cmd.equals("remote"))
				cmdRemote(StringUtil.parseInt(ss[1]) != 0);
			else if (cmd.equals("remote?"))
				cmdRemote();
			else if (cmd.equals("e?"))
				message.add("\"" + ss[1] + "\"");

			return true;

		}

	}

	/**
	 * The value formats list the same five quantities in the same order as the values? reply.
	 */
	public DeviceBK85xx(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);

		valueFormats.add(new ValueFormat("Voltage", "V", ValueFormat.formatD4));
		valueFormats.add(new ValueFormat("Current", "A", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Power", "W", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Capacity", "Ah", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Energy", "Wh", ValueFormat.formatD3));

		// English locale and no grouping keep replies like "1234.5" parseable with a dot decimal
		// and no separators. At most four decimals are printed.
		nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(4);
	}

	/**
	 * Builds the column list once; later calls return early because valueNames is no longer null.
	 * The VALUES? command it registers is answered by cmdValues.
	 */
	@Override
	public synchronized void initColumns() {
		if (valueNames != null)
			return;

		valueNames = new ArrayList<>();

		valueNames.add("Voltage");
		valueNames.add("Current");
		valueNames.add("Power");
		valueNames.add("Capacity");
		valueNames.add("Energy");

		askValueCommand = new SCPICommand(this, "VALUES?");

	}

	@Override
	public void threadStarted(InterfaceThreads.DeviceThread deviceThread) {
		super.threadStarted(deviceThread);
	}

	public static String deviceName() {
		return "IT85xx";
	}

	@Override
	public String getDeviceName() {
		return longName;
	}

	@Override
	public String getDeviceId() {
		return idName;
	}

	/**
	 * Little-endian 4-byte decode. Example: bytes 0x39, 0x30, 0x00, 0x00 give 12345, which callers
	 * scale to 12.345 V.
	 */
	private static int answerLong(byte[] answer, int ofs) {
		return (answer[ofs] & 0xff) + (answer[ofs + 1] & 0xff) * 0x100 + (answer[ofs + 2] & 0xff) * 0x100 * 0x100 + (answer[ofs + 3] & 0xff) * 0x100
				* 0x100 * 0x100;
	}

	private static int answerInt(byte[] answer, int ofs) {
		return (answer[ofs] & 0xff) + (answer[ofs + 1] & 0xff) * 0x100;
	}

	private static final byte packetStart = (byte) 0xaa;

	/**
	 * Expects a SerialInterface. It sets the packet format to header 0xaa with a fixed length of
	 * 26, matching the packets built and checked in the translating interface, and keeps the
	 * wrapper in ci.
	 */
	@Override
	public CommInterface getCommInterface(CommInterface ci) {

		SerialPacketInterface si = ((SerialInterface) ci).getDataInterface();

		si.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, packetStart, 26);
		this.ci = new TranslatingCommInterface(si);
		return this.ci;
	}
}
