/*
 * Drives an electronic load over a serial link by turning text commands into fixed 26-byte binary
 * packets and turning the replies into text lines. The outer class sets up value columns and
 * number formatting, and getCommInterface wraps the serial packet interface in the inner
 * translating interface. Inside it, write parses the command word and calls a cmd method; that
 * method calls communicate to build, checksum and send a packet, then getAnswer to read and check
 * the reply, and any query result is appended to message. Capacity, energy and timeStamp are
 * shared state: the VALUES? path integrates them, and switching the load on resets them. Scaled
 * values travel as little-endian integers in units of 1/1000 or, for current, 1/10000.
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

public class DeviceIT85xx extends DeviceInterface {
	private CommInterface ci;

	/**
	 * These defaults stay in place until *idn? replaces both names with ones built from the
	 * reported model.
	 */
	private String idName = "Itech";
	private String longName = "Itech";

	/**
	 * Created in the constructor with an English locale, no grouping and at most four decimals, so
	 * replies always use '.' as the decimal point.
	 */
	private NumberFormat nf;
	/**
	 * Goes into byte 0 of every request, and getCommInterface also passes it to setPacketFormat so
	 * incoming replies are framed on the same header byte.
	 */
	private final static byte packetStart = (byte) 0xAA;

	/**
	 * Command codes go into byte 2 of a request, and getAnswer requires the reply to carry the
	 * same code in byte 2.
	 */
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
	private final byte SetCVVoltage = 0x2C;
	private final byte GetCVVoltage = 0x2D;
	private final byte SetCCCurrent = 0x2A;
	private final byte GetCCCurrent = 0x2B;
	private final byte SetCWPower = 0x2E;
	private final byte GetCWPower = 0x2F;
	private final byte SetCRResistance = 0x30;
	private final byte GetCRResistance = 0x31;

	private final byte SetVonMode = 0x0E;
	private final byte GetVonMode = 0x0F;
	private final byte SetVon = 0x10;
	private final byte GetVon = 0x11;

	private final byte SetLocalKey = 0x55;
	private final byte SetSense = 0x56;
	private final byte GetSense = 0x57;
	private final byte SetAdvancedMode = 0x5D;
	private final byte GetAdvancedMode = 0x5E;
	private final byte GetActualInput = 0x5f;
	private final byte GetModel = 0x6a;

	private final byte GetLimits = 0x01;
	private final byte SetHardwareOPP = 0x02;
	private final byte GetHardwareOPP = 0x03;
	private final byte SetOPP = (byte) 0x86;
	private final byte GetOPP = (byte) 0x87;
	private final byte SetDelayOPP = (byte) 0x88;
	private final byte GetDelayOPP = (byte) 0x89;
	private final byte GetOCP = (byte) 0x81;
	private final byte SetOCP = (byte) 0x80;
	private final byte SetEnableOCP = (byte) 0x84;
	private final byte GetEnableOCP = (byte) 0x85;
	private final byte SetDelayOCP = (byte) 0x82;
	private final byte GetDelayOCP = (byte) 0x83;

	private final byte ClearProtection = (byte) 0x90;

	/**
	 * Capacity (Ah) and energy (Wh) add up across VALUES? polls; timeStamp holds the time of the
	 * previous poll or of the last switch-on.
	 */
	private double capacity = 0.0;
	private double energy = 0.0;
	private long timeStamp = 0L;

	class TranslatingCommInterface extends TranslatingInterface {

		protected TranslatingCommInterface(CommInterface ci) {
			super(ci);
		}

		/**
		 * Sends a request whose parameter bytes are all zero.
		 */
		private byte[] communicate(int cmd) {
			return communicate(cmd, (byte[]) null);
		}

		/**
		 * Packs the value as two little-endian bytes; for example 1000 becomes 0xE8, 0x03.
		 */
		private byte[] communicate(int cmd, int param) {
			byte[] p = new byte[2];
			p[0] = (byte) (param & 0xFF);
			p[1] = (byte) (param / 256 & 0xFF);
			return communicate(cmd, p);
		}

		/**
		 * Packs the value as four little-endian bytes; for example 12.5 V scaled to 12500 becomes
		 * 0xD4, 0x30, 0x00, 0x00.
		 */
		private byte[] communicate(int cmd, long param) {
			byte[] p = new byte[4];
			p[0] = (byte) (param & 0xFFL);
			p[1] = (byte) (param / 256L & 0xFFL);
			p[2] = (byte) (param / 65536L & 0xFFL);
			p[3] = (byte) (param / 16777216L & 0xFFL);
			return communicate(cmd, p);
		}

		/**
		 * Synchronized so that one thread's request and reply cannot interleave with another's.
		 * Any exception is printed and turned into a null result, which every caller treats as "no
		 * answer".
		 */
		private synchronized byte[] communicate(int cmd, byte[] params) {
			try {
				// The frame is always 26 bytes: header, 0, command, up to 22 parameter bytes from
				// offset 3, and a checksum in the last byte.
				byte[] packet = new byte[26];
				for (int i = 0; i < packet.length; i++) {
					packet[i] = 0;
				}
				packet[0] = packetStart;
				packet[1] = 0;
				packet[2] = (byte) cmd;

				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						packet[3 + i] = params[i];
					}
				}

				// The checksum is the byte sum of bytes 0 to 24, wrapping modulo 256 through byte
				// overflow.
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
		 * Returns the reply only if it passes the checksum, is not a 0x12 status reply and echoes
		 * the command code; otherwise it logs the reason and returns null.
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
			// Reads index 25 directly, so it relies on the packet framing set in getCommInterface
			// to deliver 26-byte replies.
			if (answer[25] != sum) {
				log("Checksum error");
				return null;
			}

			// Error response
			if (answer[2] == 0x12) {
				// Every 0x12 reply yields null, whatever its code; codes other than these four are
				// not logged.
				switch (answer[3]) {
				case ((byte) 0xc0):
					log("invalid command");
					break;
				case ((byte) 0xb0):
					log("unreconized command");
					break;
				case ((byte) 0xa0):
					log("parameter incorrect");
					break;
				case ((byte) 0x90):
					log("checksum incorrect");
					break;
				}
				return null;
			}

			// Codes at or above 0x80 are stored as negative bytes and widen to negative ints, so
			// they still compare equal to the echoed byte.
			if (answer[2] != cmd) {
				log ("Answer do not match command");
				return null;
			}
			
			return answer;
		}

		/**
		 * Model characters sit in bytes 3 to 7, with byte 7 optional when it is zero. The version
		 * is in bytes 8 and 9, high part in byte 9, and the serial number is in bytes 10 to 20.
		 */
		private void cmdIdn() {
			byte[] answer = communicate(GetModel);
			if (answer == null) {
				return;
			}

			String model = String.valueOf((char) answer[3]) + String.valueOf((char) answer[4])
					+ String.valueOf((char) answer[5]) + String.valueOf((char) answer[6]);
			if (answer[7] != 0) {
				model += String.valueOf((char) answer[7]);
			}
			String version = StringUtil.hex2(answer[9]) + "." + StringUtil.hex2(answer[8]);
			// Drops one leading zero, so "01.23" becomes "1.23".
			if (version.charAt(0) == '0') {
				version = version.substring(1);
			}
			StringBuilder sn = new StringBuilder();
			for (int i = 10; i <= 20; i++) {
				sn.append((char) answer[i]);
			}

			idName = "ITECH Ltd, IT" + model + ",";
			longName = "Itech IT" + model + "+";
			// A handle name the user has already set is kept.
			if (getHandleName() == null || getHandleName().length() == 0) {
				setHandleName("IT" + model);
			}

			setSerialNumber(sn.toString());
			message.add(idName + sn.toString() + "," + version);
		}

		/**
		 * Base mode numbers as sent with SetMode and read back by GetMode.
		 */
		static final int MODE_CC = 0;
		static final int MODE_CV = 1;
		static final int MODE_CW = 2;
		static final int MODE_CR = 3;

		/**
		 * Advanced mode numbers, which the mode command carries as the tens digit.
		 */
		static final int AdvMode_SHORT = 1;
		static final int AdvMode_TANS = 2;
		static final int AdvMode_LIST = 3;
		static final int AdvMode_BATT = 5;

		private void cmdValues() {
			byte[] answer = communicate(GetActualInput);
			if (answer == null) {
				return;
			}

			// Raw values are mV, 0.1 mA and mW; for example a raw current of 125000 gives 12.5 A.
			double volt = answerLong(answer, 3) / 1000d;
			double current = answerLong(answer, 7) / 10000d;
			double power = answerLong(answer, 11) / 1000d;

			long time = System.currentTimeMillis();
			long dt = time - timeStamp;
			timeStamp = time;

			double deltaHours = dt / (3600d * 1000d);
			// Integrates current and power over the time since the previous poll. At 1000 ms and 2
			// A this adds 2 × 1000/3600000 ≈ 0.000556 Ah. A gap of 30 s or more restarts both
			// totals at zero instead of counting the whole gap.
			if (dt < 30 * 1000) {
				capacity += current * deltaHours;
				energy += power * deltaHours;
			} else {
				capacity = 0;
				energy = 0;
			}

			message.add(nf.format(volt) + " " + nf.format(current) + " " + nf.format(power) + " "
					+ nf.format(capacity) + " " + nf.format(energy));
		}

		/**
		 * Switching on zeroes the totals and stamps the time, so the next VALUES? poll integrates
		 * from the moment the load went on.
		 */
		private void cmdOn(boolean on) {
			if (on) {
				capacity = 0;
				energy = 0;
				timeStamp = System.currentTimeMillis();
			}
			communicate(SetLoadOn, (on ? 1 : 0));
		}

		private void cmdOn() {
			byte[] answer = communicate(GetActualInput);
			if (answer == null) {
				return;
			}
			// Bit 3 of status byte 15 reports whether the load input is on.
			message.add((answer[15] & 8) != 0 ? "1" : "0");
		}

		/**
		 * Advanced mode is cleared before the base mode is chosen, and the setpoint is sent last.
		 * The same order is used for CC, CW and CR.
		 */
		private void cmdVoltage(double voltage) {
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, MODE_CV);
			communicate(SetCVVoltage, (long) (voltage * 1000));
		}

		private void cmdCurrent(double current) {
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, MODE_CC);
			communicate(SetCCCurrent, (long) (current * 10000));
		}

		private void cmdPower(double power) {
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, MODE_CW);
			communicate(SetCWPower, (long) (power * 1000));
		}

		private void cmdResistance(double resistance) {
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, MODE_CR);
			communicate(SetCRResistance, (long) (resistance * 1000));
		}

		private void cmdVoltage() {
			byte[] answer = communicate(GetCVVoltage);
			if (answer == null) {
				return;
			}
			double volt = answerLong(answer, 3) / 1000d;
			message.add(nf.format(volt));
		}

		private void cmdCurrent() {
			byte[] answer = communicate(GetCCCurrent);
			if (answer == null) {
				return;
			}
			double current = answerLong(answer, 3) / 10000d;
			message.add(nf.format(current));
		}

		private void cmdPower() {
			byte[] answer = communicate(GetCWPower);
			if (answer == null) {
				return;
			}
			double volt = answerLong(answer, 3) / 1000d;
			message.add(nf.format(volt));
		}

		/**
		 * Resistance uses the same 1/1000 scaling as voltage and power.
		 */
		private void cmdResistance() {
			byte[] answer = communicate(GetCRResistance);
			if (answer == null) {
				return;
			}
			double volt = answerLong(answer, 3) / 1000d;
			message.add(nf.format(volt));
		}

		private void cmdMaxVoltage(double voltage) {
			communicate(SetMaxVoltage, (long) (voltage * 1000));
		}

		private void cmdMaxCurrent(double current) {
			// Max current uses the 1/10000 scale, the same as the CC setpoint.
			communicate(SetMaxCurrent, (long) (current * 10000));
		}

		private void cmdMaxPower(double power) {
			communicate(SetMaxPower, (long) (power * 1000));
		}

		private void cmdMaxVoltage() {
			byte[] answer = communicate(GetMaxVoltage);
			if (answer == null) {
				return;
			}
			double volt = answerLong(answer, 3) / 1000d;
			message.add(nf.format(volt));
		}

		private void cmdMaxCurrent() {
			byte[] answer = communicate(GetMaxCurrent);
			if (answer == null) {
				return;
			}
			double current = answerLong(answer, 3) / 10000d;
			message.add(nf.format(current));
		}

		private void cmdMaxPower() {
			byte[] answer = communicate(GetMaxPower);
			if (answer == null) {
				return;
			}
			double power = answerLong(answer, 3) / 1000d;
			message.add(nf.format(power));
		}

		// mode is the base mode plus 10 times the advanced mode
		private void cmdMode(int mode) {
			communicate(SetAdvancedMode, 0);
			communicate(SetMode, mode % 10);
			if (mode >= 10) {
				communicate(SetAdvancedMode, mode / 10);
			}
		}

		private void cmdMode() {
			byte[] answer = communicate(GetMode);
			if (answer == null) {
				return;
			}
			int mode = answer[3];
			answer = communicate(GetAdvancedMode);
			if (answer == null) {
				return;
			}
			int amode = answer[3];

			StringBuilder sb = new StringBuilder();
			// Reports the combined number in the same form cmdMode(int) accepts, followed by
			// names; mode values without a name add no text.
			sb.append(mode + amode * 10);
			sb.append(" ");
			switch (mode) {
			case MODE_CC:
				sb.append("CC");
				break;
			case MODE_CV:
				sb.append("CV");
				break;
			case MODE_CW:
				sb.append("CW");
				break;
			case MODE_CR:
				sb.append("CR");
				break;
			}
			switch (amode) {
			case AdvMode_SHORT:
				sb.append(" Short");
				break;
			case AdvMode_TANS:
				sb.append(" Transistion");
				break;
			case AdvMode_LIST:
				sb.append(" List");
				break;
			case AdvMode_BATT:
				sb.append(" Battery");
				break;
			}
			message.add(sb.toString());
		}

		private void cmdSense(boolean on) {
			communicate(SetSense, on ? 1 : 0);

		}

		private void cmdSense() {
			byte[] answer = communicate(GetSense);
			if (answer == null) {
				return;
			}
			message.add(answer[3] != 0 ? "1" : "0");
		}

		/**
		 * Remote control is always enabled first, then the local key is unlocked or locked. When
		 * turning remote off, remote control is switched off again at the end.
		 */
		private void cmdRemote(boolean on) {
			communicate(SetRemoteControl, 1);
			communicate(SetLocalKey, on ? 0 : 1);
			if (!on) {
				communicate(SetRemoteControl, 0);
			}
		}

		private void cmdRemote() {
			byte[] answer = communicate(GetActualInput);
			if (answer == null) {
				return;
			}
			// Bit 2 of status byte 15 reports remote control.
			message.add((answer[15] & 4) != 0 ? "1" : "0");
		}

		/**
		 * Reports six values. The first is in 0.1 mA units, the next four are 32-bit values scaled
		 * by 1/1000, and the last is a 16-bit value at offset 23.
		 */
		private void cmdLimits() {
			byte[] answer = communicate(GetLimits);
			if (answer == null) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(nf.format(answerLong(answer, 3) / 10000d));
			sb.append(' ');
			sb.append(nf.format(answerLong(answer, 7) / 1000d));
			sb.append(' ');
			sb.append(nf.format(answerLong(answer, 11) / 1000d));
			sb.append(' ');

			sb.append(nf.format(answerLong(answer, 15) / 1000d));
			sb.append(' ');
			sb.append(nf.format(answerLong(answer, 19) / 1000d));
			sb.append(' ');
			sb.append(nf.format(answerInt(answer, 23) / 1000d));
			sb.append(' ');
			message.add(sb.toString());
		}

		private void cmdHardwareOPP(double power) {
			communicate(SetHardwareOPP, (long) (power * 1000));
		}

		private void cmdHardwareOPP() {
			byte[] answer = communicate(GetHardwareOPP);
			if (answer == null) {
				return;
			}
			message.add(nf.format(answerLong(answer, 3) / 1000d));
		}

		private void cmdOPP(double power) {
			communicate(SetOPP, (long) (power * 1000));
		}

		private void cmdOPP() {
			byte[] answer = communicate(GetOPP);
			if (answer == null) {
				return;
			}
			message.add(nf.format(answerLong(answer, 3) / 1000d));
		}

		private void cmdDelayOPP(double time) {
			// The time is truncated to an int and capped at 255, then sent through the two-byte
			// overload.
			communicate(SetDelayOPP, Math.min((int) time, 255));
		}

		private void cmdDelayOPP() {
			byte[] answer = communicate(GetDelayOPP);
			if (answer == null) {
				return;
			}
			// Read as unsigned, so a stored 200 reports as 200 rather than -56.
			message.add(Integer.toString(unsigned(answer[3])));
		}

		private void cmdOCP(double current) {
			communicate(SetOCP, (long) (current * 10000));
		}

		private void cmdOCP() {
			byte[] answer = communicate(GetOCP);
			if (answer == null) {
				return;
			}
			message.add(nf.format(answerLong(answer, 3) / 10000d));
		}

		private void cmdDelayOCP(double time) {
			communicate(SetDelayOCP, Math.min((int) time, 255));
		}

		private void cmdDelayOCP() {
			byte[] answer = communicate(GetDelayOCP);
			if (answer == null) {
				return;
			}
			message.add(Integer.toString(unsigned(answer[3])));
		}

		private void cmdEnableOCP(boolean enable) {
			communicate(SetEnableOCP, enable ? 1 : 0);
		}

		private void cmdEnableOCP() {
			byte[] answer = communicate(GetEnableOCP);
			if (answer == null) {
				return;
			}
			message.add(answer[3] != 0 ? "1" : "0");
		}

		private void cmdVonMode(boolean on) {
			// The byte argument widens to int, so this still goes through the two-byte overload.
			communicate(SetVonMode, (byte) (on ? 1 : 0));
		}

		private void cmdVonMode() {
			byte[] answer = communicate(GetVonMode);
			if (answer == null) {
				return;
			}
			// Only bit 0 of the reply byte is reported.
			message.add((answer[3] & 1) != 0 ? "1" : "0");
		}

		private void cmdVon(double von) {
			communicate(SetVon, (long) (von * 1000));
		}

		private void cmdVon() {
			byte[] answer = communicate(GetVon);
			if (answer == null) {
				return;
			}
			message.add(nf.format(answerLong(answer, 3) / 1000d));
		}

		private void cmdClearProtection() {
			communicate(ClearProtection);
		}

		@Override
		public boolean write(String msg) {
			if (!originalCommInterface.isOpen())
				return false;
			log("vTx:", msg);
			// Splits on single spaces, so the value must follow the command after exactly one
			// space. Two spaces would make the second word empty.
			String[] ss = msg.trim().split("[ ]");
			// Commands match without regard to case. Commands that take a value read it from the
			// second word: as an int for on/off flags and mode, and with parseDoubleEE for
			// measured quantities.
			String cmd = ss[0].toLowerCase().trim();
			if (cmd.equals("*idn?")) {
				cmdIdn();
			} else if (cmd.equals("values?")) {
				cmdValues();
			} else if (cmd.equals("on")) {
				cmdOn(StringUtil.parseInt(ss[1]) != 0);
			} else if (cmd.equals("voltage")) {
				cmdVoltage(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("current")) {
				cmdCurrent(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("resistance")) {
				cmdResistance(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("power")) {
				cmdPower(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("on?")) {
				cmdOn();
			} else if (cmd.equals("voltage?")) {
				cmdVoltage();
			} else if (cmd.equals("current?")) {
				cmdCurrent();
			} else if (cmd.equals("resistance?")) {
				cmdResistance();
			} else if (cmd.equals("power?")) {
				cmdPower();
			} else if (cmd.equals("maxvoltage")) {
				cmdMaxVoltage(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("maxcurrent")) {
				cmdMaxCurrent(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("maxpower")) {
				cmdMaxPower(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("maxvoltage?")) {
				cmdMaxVoltage();
			} else if (cmd.equals("maxcurrent?")) {
				cmdMaxCurrent();
			} else if (cmd.equals("maxpower?")) {
				cmdMaxPower();
			} else if (cmd.equals("mode")) {
				cmdMode(StringUtil.parseInt(ss[1]));
			} else if (cmd.equals("mode?")) {
				cmdMode();
			} else if (cmd.equals("sense")) {
				cmdSense(StringUtil.parseInt(ss[1]) != 0);
			} else if (cmd.equals("sense?")) {
				cmdSense();
			} else if (cmd.equals("remote")) {
				cmdRemote(StringUtil.parseInt(ss[1]) != 0);
			} else if (cmd.equals("remote?")) {
				cmdRemote();
			} else if (cmd.equals("limits?")) {
				cmdLimits();
			} else if (cmd.equals("hardwareopp?")) {
				cmdHardwareOPP();
			} else if (cmd.equals("opp?")) {
				cmdOPP();
			} else if (cmd.equals("delayopp?")) {
				cmdDelayOPP();
			} else if (cmd.equals("ocp?")) {
				cmdOCP();
			} else if (cmd.equals("delayocp?")) {
				cmdDelayOCP();
			} else if (cmd.equals("enableocp?")) {
				cmdEnableOCP();
			} else if (cmd.equals("hardwareopp")) {
				cmdHardwareOPP(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("opp")) {
				cmdOPP(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("delayopp")) {
				cmdDelayOPP(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("ocp")) {
				cmdOCP(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("delayocp")) {
				cmdDelayOCP(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("enableocp")) {
				cmdEnableOCP(StringUtil.parseInt(ss[1]) != 0);
			} else if (cmd.equals("clearprotection")) {
				cmdClearProtection();
			} else if (cmd.equals("vonmode")) {
				cmdVonMode(StringUtil.parseInt(ss[1]) != 0);
			} else if (cmd.equals("vonmode?")) {
				cmdVonMode();
			} else if (cmd.equals("von")) {
				cmdVon(StringUtil.parseDoubleEE(ss[1]));
			} else if (cmd.equals("von?")) {
				cmdVon();
			}

			return true;
		}

		/**
		 * Maps a signed byte to 0..255, so -56 becomes 200.
		 */
		int unsigned(byte b) {
			return b < 0 ? 256 + b : (int) b;
		}

	}

	/**
	 * The value formats are listed in the same order as the five numbers in a VALUES? reply.
	 */
	public DeviceIT85xx(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat("Voltage", "V", ValueFormat.formatD4));
		valueFormats.add(new ValueFormat("Current", "A", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Power", "W", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Capacity", "Ah", ValueFormat.formatD3));
		valueFormats.add(new ValueFormat("Energy", "Wh", ValueFormat.formatD3));
		nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(4);
	}

	@Override
	public synchronized void initColumns() {
		// Runs only once, when no columns exist yet; VALUES? becomes the command used to poll the
		// five columns.
		if (valueNames != null) {
			return;
		}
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
		return def.getIdName();
	}

	// 32 bit little endian value
	private static int answerLong(byte[] answer, int ofs) {
		return (int) (answer[ofs] & 0xFFL) + (int) (answer[ofs + 1] & 0xFFL) * 256
				+ (int) (answer[ofs + 2] & 0xFFL) * 256 * 256
				+ (int) (answer[ofs + 3] & 0xFFL) * 256 * 256 * 256;
	}

	// 16 bit little endian value
	private static int answerInt(byte[] answer, int ofs) {
		return (answer[ofs] & 0xFF) + (answer[ofs + 1] & 0xFF) * 256;
	}

	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		SerialPacketInterface si = ((SerialInterface) ci).getDataInterface();
		si.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, packetStart, 26);
		this.ci = new TranslatingCommInterface(si);
		return this.ci;
	}

}
