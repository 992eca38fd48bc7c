/*
 * Translates each SCPI command written to the device into the command sequence given in its device
 * definition and runs that sequence on the real port. getCommInterface reads the definition
 * options and wraps the supplied port in TranslatingCommInterface. Its write looks up the command
 * and expands it either by a #pgm# script or by a ;-separated list of verbs. Each verb runs
 * through the o* helpers, and any collected answer is queued in message. The helpers share
 * nextCommandTime: each transmitting verb sets it to now plus #cmdDelayTime, and the next helper
 * call sleeps until it is reached. Commands without a definition go straight through, as plain
 * writes or, when they contain ?, as queries.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.GpibInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.TranslatingInterface;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

/**
 * General purpose driver where SCPI commands are translated to commands known
 * by the instrument.
 * <p>
 * If the command is defined in the device definition it is replaced by the
 * defined command, otherwise it is sent as is.<br>
 * A definition may be a script (starting with #pgm#) or a list of commands
 * separated by ; like tx, txrx, txrx?, txrxn?, txrxTimeout?, txBin, txrx1Bin?,
 * txrxnBin?, [delay] or plain commands. Following lines may contain
 * :readmath: or :setvar: scripts.
 */
public class DeviceSCPIx extends DeviceSCPI {

	/**
	 * Wrapper handed back by getCommInterface; a new one is created on every call.
	 */
	private TranslatingCommInterface ci;
	/**
	 * Earliest time in ms for the next transmission; set after each transmitting verb and read by
	 * waitDelayTime.
	 */
	private long nextCommandTime = 0;
	/**
	 * Pause in ms from #cmdDelayTime enforced between consecutive verbs; 0 means no wait.
	 */
	private long delayTime = 0;
	/**
	 * When true, the verb of each sub-command, but not its argument, is upper-cased before it is
	 * matched and sent.
	 */
	private boolean forceUpperCase = false;
	private int removePromptChars = 0;						// Number of prompt chars to discard after each command

	public DeviceSCPIx(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
	}

	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		super.getCommInterface(ci);
		forceUpperCase = 0 != def.getItemInt("#forceUpperCase");
		removePromptChars = def.getItemInt("#removePromptChars");
		delayTime = def.getItemInt("#cmdDelayTime");
		// GPIB delivers whole messages, so prompt discarding is switched off there whatever the
		// definition says.
		if (ci instanceof GpibInterface) removePromptChars = 0;
		this.ci = new TranslatingCommInterface(ci);
		// A positive reading delay becomes the timeout of both the wrapper and the wrapped port,
		// through the setTimeout override below.
		if (def.getReadingDelay() > 0) this.ci.setTimeout(def.getReadingDelay());
		return this.ci;
	}

	/**
	 * CommInterface for translating commands to commands known by the
	 * instrument
	 *
	 */
	class TranslatingCommInterface extends TranslatingInterface {
		protected TranslatingCommInterface(CommInterface ci) {
			super(ci);
		}

		/**
		 * Sleeps until nextCommandTime but never more than 2000 ms per call, e.g. a target 500 ms
		 * ahead sleeps 500 ms while one 5000 ms ahead sleeps only 2000 ms.
		 */
		private void waitDelayTime() {
			long t = System.currentTimeMillis();
			long dt = nextCommandTime - t;
			if (dt > 0) {
				if (dt > 2000) dt = 2000;
				CommInterface.sleep((int) dt);
			}
		}

		/**
		 * Set timeout on this and the underlying interface
		 *
		 * @param timeout
		 *            Timeout in milli seconds
		 */
		@Override
		public void setTimeout(int timeout) {
			super.setTimeout(timeout);
			// Both are set because the o* helpers read from originalCommInterface directly.
			originalCommInterface.setTimeout(timeout);
		}

		/**
		 * Queries the identity directly and optionally rewrites it with the #modifyIDN script,
		 * which sees the raw reply as value and whose result replaces it; the result is then
		 * queued for reading.
		 */
		private void cmdIdn() {
			String s;
			String answer = originalCommInterface.writeRead("*IDN?");
			// *IDN? answer can be replaced by a script in the device definition
			// file as parameter #modifyIDN
			s = def.getItem("#modifyIDN");
			if (s != null && s.length() > 0) {
				getScript().addLocalVar("value", Var.createValue(answer));
				answer = getScript().execute(s).asString();
			}
			message.add(answer);
		}

		private String oWriteRead(String msg) {
			waitDelayTime();
			// Bracketed words such as [CLR] or [trg] are GPIB control commands: the brackets are
			// stripped and the word is sent upper-cased as a control message on GPIB, while on any
			// other port nothing is sent and an empty answer is returned.
			if (msg.toUpperCase().matches("\\[(CLR|LLO|LOC|TRG)\\]")) {
				if (originalCommInterface instanceof GpibInterface) ((GpibInterface) originalCommInterface).writeControl(msg.substring(1, msg.length() - 1).toUpperCase());
				return "";
			}
			// The reply is read first, then the prompt that follows it is consumed so it does not
			// end up at the start of the next reply.
			String answer = originalCommInterface.writeRead(msg);
			if (removePromptChars > 0) {				// Discard prompt chars
				originalCommInterface.readBin(removePromptChars, timeout);
			}
			return answer;
		}

		private boolean oWrite(String msg) {
			waitDelayTime();
			if (msg.toUpperCase().matches("\\[(CLR|LLO|LOC|TRG)\\]")) {
				if (originalCommInterface instanceof GpibInterface) ((GpibInterface) originalCommInterface).writeControl(msg.substring(1, msg.length() - 1).toUpperCase());
				return true;
			}
			boolean answer = originalCommInterface.write(msg);
			if (removePromptChars > 0) {				// Discard prompt chars
				originalCommInterface.readBin(removePromptChars, timeout);
			}
			return answer;
		}

		/**
		 * Same wait and prompt handling as oWriteRead, but collects n reply lines; bracketed
		 * control words are not recognised here.
		 */
		private String oWriteReadLines(String cmd, int n) {
			waitDelayTime();
			String answer = originalCommInterface.writeReadLines(cmd, n);
			if (removePromptChars > 0) {				// Discard prompt chars
				originalCommInterface.readBin(removePromptChars, timeout);
			}
			return answer;
		}

		/**
		 * The per-verb timeout is used both for the reply and for discarding prompt chars, in
		 * place of the interface timeout.
		 */
		private String oWriteReadTimeout(String cmd, int timeout) {
			waitDelayTime();
			String answer = originalCommInterface.writeReadTimeout(cmd, timeout);
			if (removePromptChars > 0) {				// Discard prompt chars
				originalCommInterface.readBin(removePromptChars, timeout);
			}
			return answer;
		}

		/**
		 * This is the "intelligent" part, where commands are translated to
		 * commands understood by the instrument
		 */
		@Override
		public synchronized boolean write(String msg) {
			StringBuilder sb;
			String v;
			String cmd;
			// Returns false when the port is closed, when a query maps to a definition without ?,
			// or on any exception; otherwise true, with the joined answers queued in message only
			// if non-empty.
			try {
				if (!originalCommInterface.isOpen()) return false;
				sb = new StringBuilder();
				log("vTx:", msg);
				msg = msg.trim();
				int i = msg.indexOf(' ');
				if (i < 0) i = msg.length();
				// Only the first word, lower-cased, is the lookup key and the trimmed rest becomes
				// params, e.g. "VOLT 5" gives key "volt" and params "5".
				cmd = msg.substring(0, i).toLowerCase();
				String[] lines = new String[] {};
				boolean requestAnswer = msg.indexOf('?') >= 0;
				String cmddef = def.getScpiDefine(cmd);
				String params = msg.substring(i).trim();
				if (cmddef != null) {
					// A #pgm# definition runs the script after its first six characters with
					// params as value; msg becomes "none" so the verb loop does nothing and only
					// the script result is answered.
					if (cmddef.regionMatches(true, 0, "#pgm#", 0, 5)) {
						msg = "none";
						if (debugOtherComm) debugLog("Script start");
						getPgmScript().addLocalVar("value", Var.createValue(params));
						Var vv = getPgmScript().execute(cmddef.substring(6));
						if (vv != null) sb.append(vv.asString());
						if (debugOtherComm) debugLog("Script end <" + sb.toString() + ">");
					}
					else {
						// Only the first line holds verbs; later lines stay in lines for the
						// :readmath: and :setvar: pass after the loop.
						lines = cmddef.split("[\\n]");
						if (lines.length > 1) cmddef = lines[0];
						// (value) is first replaced literally by params, and any remaining
						// parenthesised part is then evaluated as a script with params as value,
						// e.g. "tx VOLT (value)" with params "5" becomes "tx VOLT 5".
						if (cmddef.contains("(value)")) cmddef = cmddef.replace("(value)", params);
						if (cmddef.indexOf('(') >= 0) {
							getScript().addLocalVar("value", Var.createValue(params));
							cmddef = Support.processScriptInBrackets(getScript(), cmddef);
						}
						msg = cmddef;
						// A query whose definition contains no ? would leave nothing to read, so
						// it is refused.
						if (requestAnswer && msg.indexOf('?') < 0) return false;
						if (debugOtherComm) debugLog("Tx <" + msg + ">");
					}
				}
				// Each part separated by ; or newline is one sub-command: its first word is the
				// verb, the trimmed rest its argument, and verbs match case-insensitively.
				for (String cmdx : msg.split("[;\n]")) {
					i = cmdx.indexOf(' ');
					if (i < 0) {
						cmd = cmdx;
						cmdx = "";
					}
					else {
						cmd = cmdx.substring(0, i);
						cmdx = cmdx.substring(i + 1).trim();
					}
					if (forceUpperCase) cmd = cmd.toUpperCase();
					if (cmd.equalsIgnoreCase("tx")) {							// Transmit command to instrument, no answer
						oWrite(cmdx);
						// Each recognised transmitting verb restarts the delay window; the
						// pass-through commands at the end of the loop do not.
						nextCommandTime = delayTime + System.currentTimeMillis();
						continue;
					}
					if (cmd.equalsIgnoreCase("txrx")) {							// Transmit command to instrument, answer is read and discarded
						oWriteRead(cmdx);
						nextCommandTime = delayTime + System.currentTimeMillis();
						continue;
					}
					if (cmd.equalsIgnoreCase("txrx?")) {						// Transmit command to instrument return line
						v = oWriteRead(cmdx);
						nextCommandTime = delayTime + System.currentTimeMillis();
						// Answers from several querying verbs are joined with single spaces into
						// one reply.
						if (sb.length() > 0) sb.append(" ");
						sb.append(v);
						continue;
					}
					if (cmd.equalsIgnoreCase("txrx2?")) {						// Transmit command to instrument return two lines
						v = oWriteReadLines(cmdx, 2);
						nextCommandTime = delayTime + System.currentTimeMillis();
						if (sb.length() > 0) sb.append(" ");
						sb.append(v);
						continue;
					}
					if (cmd.equalsIgnoreCase("txrxn?")) {						// Transmit command to instrument return n line
						i = cmdx.indexOf(' ');
						if (i < 0) i = cmdx.length();
						// The first word is the line count and the rest the command; a count of 0
						// or less sends nothing and adds an empty answer, and a non-numeric count
						// throws, making write return false.
						int lineCount = Integer.parseInt(cmdx.substring(0, i));
						cmdx = cmdx.substring(i).trim();
						v = "";
						if (lineCount > 0) v = oWriteReadLines(cmdx, lineCount);
						nextCommandTime = delayTime + System.currentTimeMillis();
						if (sb.length() > 0) sb.append(" ");
						sb.append(v);
						continue;
					}
					if (cmd.equalsIgnoreCase("txrxTimeout?")) {						// Transmit command to instrument return line with specified timeout
						i = cmdx.indexOf(' ');
						if (i < 0) i = cmdx.length();
						// The timeout is given in seconds and converted to ms, e.g. "txrxTimeout?
						// 2.5 MEAS?" reads MEAS? with a 2500 ms timeout.
						int timeout = (int) (1000 * StringUtil.parseDoubleEE(cmdx.substring(0, i)));
						cmdx = cmdx.substring(i).trim();
						v = oWriteReadTimeout(cmdx, timeout);
						nextCommandTime = delayTime + System.currentTimeMillis();
						if (sb.length() > 0) sb.append(" ");
						sb.append(v);
						continue;
					}
					if (cmd.equalsIgnoreCase("txrxn?")) {						// Transmit command to instrument return n line
						i = cmdx.indexOf(' ');
						if (i < 0) i = cmdx.length();
						int lineCount = Integer.parseInt(cmdx.substring(0, i));
						cmdx = cmdx.substring(i).trim();
						v = "";
						if (lineCount > 0) v = oWriteReadLines(cmdx, lineCount);
						nextCommandTime = delayTime + System.currentTimeMillis();
						if (sb.length() > 0) sb.append(" ");
						sb.append(v);
						continue;
					}
					if (cmd.equalsIgnoreCase("txrx1Bin?")) {		// Transmit text to instrument, assuming arrival of one byte
						// The argument is sent as bytes after escape decoding; the first received
						// byte is appended as an unsigned number, e.g. 0xFF gives 255, and nothing
						// is appended when no byte arrives.
						byte[] b = originalCommInterface.writeReadBin(StringUtil.decodeEscape(cmdx), 1, timeout);		// Decodes any escape sequence
						if (b != null && b.length >= 1) {
							if (sb.length() > 0) sb.append(" ");
							sb.append(Integer.toString(b[0] & 0xff));
						}
						nextCommandTime = delayTime + System.currentTimeMillis();
						continue;
					}
					if (cmd.equalsIgnoreCase("txrxnBin?")) {		// Transmit text to instrument, assuming arrival of a given number of bytes
						i = cmdx.indexOf(' ');
						if (i < 0) i = cmdx.length();
						int charCount = Integer.parseInt(cmdx.substring(0, i));
						cmdx = cmdx.substring(i).trim();
						byte[] b = originalCommInterface.writeReadBin(StringUtil.decodeEscape(cmdx), charCount, timeout);		// Decodes any escape sequence
						// Up to 8 bytes are combined little-endian into one long, e.g. 0x34 then
						// 0x12 gives 0x1234 = 4660; longer replies are appended as hex between $
						// signs.
						if (b != null && charCount <= 8) {
							long l = 0;
							for (int k = 0; k < Math.min(charCount, b.length); k++) {
								l |= ((long) (b[k] & 0xff)) << (8 * k);
							}
							if (sb.length() > 0) sb.append(" ");
							sb.append(Long.toString(l));
						}
						else if (b != null) {
							if (sb.length() > 0) sb.append(" ");
							sb.append("$" + StringUtil.hexNN(b) + "$");
						}
						nextCommandTime = delayTime + System.currentTimeMillis();
						continue;
					}
					if (cmd.equalsIgnoreCase("txrx1Bin")) {		// Transmit text to instrument, assuming arrival of one byte
						originalCommInterface.writeReadBin(StringUtil.decodeEscape(cmdx), 1, timeout);		// Decodes any escape sequence
						nextCommandTime = delayTime + System.currentTimeMillis();
						continue;
					}
					if (cmd.equalsIgnoreCase("txBin")) {		// Transmit text to instrument, no answer
						originalCommInterface.writeBin(StringUtil.decodeEscape(cmdx));		// Decodes any escape sequence
						nextCommandTime = delayTime + System.currentTimeMillis();
						continue;
					}
					if (cmd.equalsIgnoreCase("txrxnBin")) {		// Transmit text to instrument, assuming arrival of a given number of bytes
						i = cmdx.indexOf(' ');
						if (i < 0) i = cmdx.length();
						int charCount = Integer.parseInt(cmdx.substring(0, i));
						cmdx = cmdx.substring(i).trim();
						originalCommInterface.writeReadBin(StringUtil.decodeEscape(cmdx), charCount, timeout);		// Decodes any escape sequence
						nextCommandTime = delayTime + System.currentTimeMillis();
						continue;
					}
					// "none" is also what msg becomes after a #pgm# script, which turns the loop
					// into a no-op there.
					if (cmd.equalsIgnoreCase("none") || cmd.equalsIgnoreCase("none?")) {							// do nothing
						continue;
					}
					// A bracketed number of 1 to 4 digits is a pause, e.g. [250] sleeps 250 ms;
					// bracketed words such as [CLR] fall through to oWrite.
					if (cmd.matches("\\[[0-9]{1,4}\\]")) {							// Timed sleep
						int t = StringUtil.parseInt(cmd.substring(1, cmd.length() - 1));
						if (t > 0) SerialInterface.sleep(t);
						continue;
					}
					// Anything else is sent as is, rebuilt from verb and argument; an answer is
					// read when the verb contains ?, and it is appended without a separating
					// space.
					if (cmd.contains("?")) {
						sb.append(oWriteRead(cmd + (cmdx.length() > 0 ? " " + cmdx : "")));
					}
					else {
						oWrite(cmd + (cmdx.length() > 0 ? " " + cmdx : ""));
					}
				}
				// Follow-up lines see params as inputValue. :readmath: replaces the collected
				// answer with its script result, computed with that answer as value. :setvar: runs
				// its text as a var statement, with the answer as value when there is one. Other
				// lines are ignored.
				if (lines.length > 1) {
					getScript().addLocalVar("inputValue", Var.createValue(params));
					for (int j = 1; j < lines.length; j++) {
						String line = lines[j];
						if (line.startsWith(":readmath:")) {
							line = line.substring(":readmath:".length());
							getScript().addLocalVar("value", Var.createValue(sb.toString()));
							sb.setLength(0);
							sb.append(getScript().execute(line).asString());
						}
						else if (line.startsWith(":setvar:")) {
							if (sb.length() > 0) getScript().addLocalVar("value", Var.createValue(sb.toString()));
							line = line.substring(":setvar:".length());
							getScript().execute("var " + line);
						}
					}
					// inputValue is removed so later scripts do not see it; value stays set.
					getScript().removeLocalVar("inputValue");
				}
				if (sb.length() > 0) message.add(sb.toString());
				return true;
			} catch (Exception e) {
				// Errors are printed to standard output and reported only as a false result.
				e.printStackTrace(System.out);
				return false;
			}
		}
	}
}
