/*
 * Lets a device that speaks a line- or block-framed ASCII protocol be driven through SCPI-style
 * commands. getCommInterface wraps the serial or socket data interface in a
 * TranslatingCommInterface and loads the charset, command delay, line endings and checksum from
 * the device definition. open then reads the block framing and may start a background thread that
 * keeps the newest received block. write maps each command through the definition's SCPI defines
 * into primitive tx/txrx steps. writeRead sends those steps with escape decoding, a checksum and a
 * terminator, and collected replies are added to message.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.comm.TranslatingInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;
import dk.talrozo.script.Script;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceAsciiBlock extends DeviceSCPI {

	/**
	 * Created in getCommInterface, so supportedCommands, which reads ci.async, must not run before
	 * it.
	 */
	private TranslatingCommInterface ci;
	
	/**
	 * Set by the TranslatingCommInterface constructor and shared by the RxValues thread and the
	 * command path, which both change its packet format.
	 */
	private CommDataInterface cid;
	/**
	 * Absolute time in milliseconds before which the next command waits; each writeRead sets it to
	 * the end of the exchange plus delayTime.
	 */
	private long nextCommandTime = 0;
	private long delayTime = 0;
	/**
	 * Set by open from #poll before RxValues starts; an empty value makes that thread listen
	 * passively instead of sending a request.
	 */
	private String poll = null;
	
	/**
	 * Marks the end of each reply line in synchronous exchanges; txrx with count n waits for n of
	 * these.
	 */
	private String rxEol = "\r\n";
	
	private ChecksumGenerator checksumGenerator = null;
	/**
	 * Appended after the checksum, so the checksum never covers it.
	 */
	private String terminator = "";
	
	/**
	 * Strips only space characters, unlike String.trim, so tabs and line breaks survive; for
	 * example "  ab \t " becomes "ab \t".
	 */
	static String trimspc(String s) {
		if (s.isEmpty()) return "";
		
		int i = 0;		
		while (i < s.length()) {
			if (s.charAt(i) != ' ') break;
			i++;
		}

		int j = s.length();
		while (j > i) {
			if (s.charAt(j-1) != ' ') break;
			j--;
		}
		if (j < i) j = i;
		return s.substring(i, j);
	}	
	
	public DeviceAsciiBlock(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
	}

	/**
	 * Turns high-level commands into raw exchanges on cid and, in async mode, holds the newest
	 * block pushed by the device.
	 */
	class TranslatingCommInterface extends TranslatingInterface {

		protected byte rxStart[] = null;
		protected byte rxEnd[] = null;
		/**
		 * Newest block from RxValues; null before the first block, after 2 seconds without data,
		 * and after the interface closes. The field is volatile because the RxValues thread writes
		 * it while command threads, which hold the lock of write, read it.
		 */
		protected volatile byte lastValue[] = null;
		protected int blockCount = 1;
		protected java.util.regex.Pattern rxFormat = null;
		protected String charset = "ISO-8859-1";
		protected boolean async = false;
		protected long timestamp = 0;

		private void setLastValue(byte[] value) {
			lastValue = value;
		}

		private byte[] getLastValue() {
			return lastValue;
		}

		protected TranslatingCommInterface(CommInterface ci) {
			super(ci);
			cid = (CommDataInterface) ci;
		}
		
		/**
		 * Text containing '(' is used as a regular expression as it stands. Otherwise each letter
		 * adds a lazy skip plus a number: f and u capture plain or exponent numbers, s captures a
		 * number with an SI suffix letter, and *, x and X match a number without capturing it.
		 * Other characters are ignored, so "fxf" captures the first and third numbers. DOTALL lets
		 * the skips cross line breaks.
		 */
		private Pattern compileFormat(String format) {
			if (format.contains("(")) return Pattern.compile(format, Pattern.DOTALL);
			
			StringBuilder regEx = new StringBuilder();
			for (int i = 0; i < format.length(); i++) {
				switch (format.charAt(i)) {
				case 'f':
				case 'F':
				case 'u':
				case 'U':
					regEx.append(".*?([+-]?[0-9]+[.]?[0-9]*E?[+-]?[0-9]*)");
					break;
				case 's':
				case 'S':
					regEx.append(".*?([+-]?[0-9]+[.]?[0-9]*[pnumkMG]?)");
					break;
				case '*':
				case 'x':
				case 'X':
					regEx.append(".*?[+-]?[0-9]+[.]?[0-9]*E?[+-]?[0-9]*");
					break;
				}
			}
			return Pattern.compile(regEx.toString(), Pattern.DOTALL);
		}

		@Override
		public void open() {
			super.open();

			String s1 = def.getItem("#rxStart");
			String s2 = def.getItem("#rxEnd");
			String rxForm = def.getItem("#rxFormat");

			poll = StringUtil.decodeEscape(def.getItem("#poll", ""));
			blockCount = def.getItemInt("#rxCount", 1);

			if ((s2 != null) && (s2.length() > 0)) {
				ByteBuffer bb = new ByteBuffer();
				bb.append(StringUtil.decodeEscape(s1 == null ? "" : s1.trim()));
				rxStart = bb.getAsArray();

				bb = new ByteBuffer();
				bb.append(StringUtil.decodeEscape(s2.trim()));
				rxEnd = bb.getAsArray();

				if (rxForm != null) rxFormat = compileFormat(rxForm);
				// Async mode, and with it the receive thread, is enabled only when the decoded end
				// marker is not empty.
				async = rxEnd.length > 0;
				if (async) {
					// The constructor starts the thread itself, so creating it is enough.
					new RxValues();
				}
			}
		}
		
		/**
		 * Loops while the wrapped interface stays open, either sending poll and reading the framed
		 * reply, or just reading pushed blocks.
		 */
		class RxValues extends Thread {
			RxValues() {
				setDaemon(true);
				setName("RxValues");
				start();
			}

			public void run() {
				cid.setPacketFormat(CommDataInterface.PacketFormat.HeaderAndEnd,
						rxStart, rxEnd, blockCount);
				cid.flush();
				timestamp = System.currentTimeMillis();

				while (DeviceAsciiBlock.this.ci.isOpen()) {
					byte b[] = null;
					
					if (!poll.isEmpty()) {
						CommInterface.sleep(50);
						try {
							// The packet format is set again before each poll; synchronous writeRead
							// calls on the same cid switch it to rxEol framing and back under its lock.
							cid.setPacketFormat(CommDataInterface.PacketFormat.HeaderAndEnd,
									rxStart, rxEnd, blockCount);
							b = cid.writeReadData(poll.getBytes("ISO-8859-1"));
						} catch (UnsupportedEncodingException e) {
							// Falls back to the platform default encoding.
							cid.setPacketFormat(CommDataInterface.PacketFormat.HeaderAndEnd,
									rxStart, rxEnd, blockCount);
							b = cid.writeReadData(poll.getBytes());
						}
					} else {
						b = cid.readData();
					}
					if (b != null) {
						setLastValue(b);
						if (InterfaceThreads.debugAll) InterfaceThreads.logDebug("Rx <" + new String(b) + ">");
						timestamp = System.currentTimeMillis();
					} else {
						// After 2000 ms without data the old block is dropped, so values? stops
						// reporting stale readings.
						long dt = System.currentTimeMillis() - timestamp;
						if (dt > 2000)
							setLastValue(null);
					}
				}
				setLastValue(null);
			}
		}
		
		/**
		 * In async mode this waits up to 2 seconds for a first block and reports only the
		 * definition's name, or nothing if no block came. Otherwise an optional #verifyDevice
		 * holds an expected value, either a script expression or the first word, followed by a
		 * query. The reply, with spaces turned into underscores, must equal that value. The result
		 * is "name, serial, software", with each part queried only if defined.
		 */
		private void cmdIdn() {
			StringBuilder sb = new StringBuilder();

			if (async) {
				long t = System.currentTimeMillis();
				while (System.currentTimeMillis() - t < 2000) {
					if (lastValue != null) break;
					sleep(50);
				}
				if (lastValue != null)
					message.add(def.getIdName().trim());
				return;
			}

			String verify = def.getItem("#verifyDevice");
			if ((verify != null) && (verify.length() > 0)) {
				String value = "";

				if ((verify.charAt(0) == '(') || (verify.charAt(0) == '"')) {
					int i = Support.scriptEndPosition(verify);
					if (i > 0) {
						Script script = new Script();
						value = script.expression(verify.substring(0, i)).asString();
						verify = verify.substring(i).trim();
					}					
				} else {
					int i = verify.indexOf(' ');
					value = verify.substring(0, i);
					verify = verify.substring(i+1).trim();
				}
				
				String answer = writeRead(verify).replace(" ", "_").trim();
				if (!answer.equals(value)) {
					answer = "**Device do not match** <" + answer + ">";
					if (InterfaceThreads.debugAll) logLogAlways(answer);
					message.add(answer);
					return;
				}
			}

			sb.append(def.getIdName().trim());
			// A name that already ends in a comma gets only a space, which avoids a doubled comma.
			if (sb.charAt(sb.length() - 1) == ',') {
				sb.append(" ");
			} else {
				sb.append(", ");
			}

			if (def.getScpiDefine("getdevicesn?") != null) {
				String s = writeRead("getDeviceSN?");
				if ((s != null) && (s.length() > 0))
					sb.append(s);
			}
			sb.append(", ");

			if (def.getScpiDefine("getdevicesw?") != null) {
				String s = writeRead("getDeviceSW?");
				if ((s != null) && (s.length() > 0))
					sb.append(s);
			}

			message.add(sb.toString());
		}
		
		/**
		 * Sleeps until nextCommandTime but never for more than 2000 ms at once.
		 */
		private void waitDelayTime() {
			long t = System.currentTimeMillis();
			long dt = nextCommandTime - t;
			if (dt > 0) {
				if (dt > 2000) dt = 2000;
				sleep((int) dt);
			}			
		}
		
		/**
		 * Order matters: the checksum is computed over the decoded payload before the terminator
		 * is added.
		 */
		private byte[] parseWriteString(String str) {
			ByteBuffer bb = new ByteBuffer();
			bb.append(StringUtil.decodeEscape(str));
			if (checksumGenerator != null) 
				checksumGenerator.addCheck(bb);
			if (terminator != null) bb.append(terminator);
			return bb.getAsArray();
		}

		private void parseFormat(byte[] b, Pattern format, StringBuilder sb) {
			String s = null;
			try {
				s = new String(b, charset);
			} catch (UnsupportedEncodingException e) {
				s = new String(b);
			}

			Matcher m = format.matcher(s);
			// lookingAt anchors at the start but not the end; captured groups are joined with
			// spaces, and no match appends nothing.
			if (m.lookingAt()) {
				for (int i = 1; i <= m.groupCount(); i++) {
					if (sb.length() > 0) sb.append(' ');
					sb.append(m.group(i));
				}
			}			
		}
		
		/**
		 * Data such as "V?/ f" is split into the command "V?" and the format "f", with one leading
		 * space dropped; a '/' in the first position stays part of the data. n of 0 only writes;
		 * otherwise it waits for n lines ending in rxEol. Always returns true.
		 */
		private boolean writeRead(int n, StringBuilder sb, String data) {
			waitDelayTime();

			int j = data.indexOf('/');
			String format = null;
			if (j > 0) {
				format = data.substring(j + 1);
				if (!format.isEmpty() && (format.charAt(0) == ' ')) {
					format = format.substring(1);
				}
				data = data.substring(0, j);
			}

			if (n == 0) {
				cid.writeData(parseWriteString(data));
			} else {
				byte[] b;
				// The lock of cid keeps the RxValues poll out of this exchange, and the block
				// framing that RxValues reads with is set back afterwards.
				synchronized (cid) {
					cid.setPacketFormat(CommDataInterface.PacketFormat.HeaderAndEnd,
							new byte[0], rxEol.getBytes(), n);
					cid.flush();

					b = cid.writeReadData(parseWriteString(data));
					if (async) cid.setPacketFormat(CommDataInterface.PacketFormat.HeaderAndEnd,
							rxStart, rxEnd, blockCount);
				}
				if (InterfaceThreads.debugAll) InterfaceThreads.logDebug("Rx <" + new String(b) + ">");

				if (format == null) {
					if (sb != null) {
						String s = "";
						try {
							s = new String(b, charset);
						} catch (UnsupportedEncodingException e) {
							s = new String(b);
						}
						sb.append(s);
					}
				} else if (sb != null) {
					parseFormat(b, compileFormat(format), sb);
				}
			}
			nextCommandTime = delayTime + System.currentTimeMillis();
			return true;
		}		

		@Override
		public synchronized boolean write(String msg) {
			try {
				if (!originalCommInterface.isOpen()) return false;

				StringBuilder sb = new StringBuilder();
				log("vTx:", msg);

				msg = msg.trim();
				int i = msg.indexOf(' ');
				if (i < 0) i = msg.length();

				String cmd = msg.substring(0, i).toLowerCase();

				String lines[] = new String[0];

				// Any '?' anywhere in the message marks it as a query.
				boolean requestAnswer = msg.indexOf('?') >= 0;

				String cmddef = def.getScpiDefine(cmd);
				String params = trimspc(msg.substring(i));
				if (cmddef != null) {
					// The script starts at index 6, one character past the marker, and receives
					// the parameters as "value". msg becomes "none" so that the primitive loop
					// below does nothing.
					if (cmddef.regionMatches(true, 0, "#pgm#", 0, 5)) {
						msg = "none";

						if (DeviceAsciiBlock.this.debugOtherComm) DeviceAsciiBlock.this.debugLog("Script start");
						getPgmScript().addLocalVar("value", Var.createValue(params));
						Var v = getPgmScript().execute(cmddef.substring(6));
						if (v != null) {
							sb.append(v.asString());
						}
						if (DeviceAsciiBlock.this.debugOtherComm) DeviceAsciiBlock.this.debugLog("Script end <" + sb.toString() + ">");
					} else {
						// Only the first line is the command; later lines post-process the result.
						lines = cmddef.split("[\\n]");
						if (lines.length > 1) {
							cmddef = lines[0];
						}

						int r = cmddef.indexOf("/");
						if (r < 0) r = cmddef.length();
						int j = cmddef.indexOf('(');
						// A '(' before the '/' means the command part contains bracketed script
						// expressions, which are evaluated with "value" set to the parameters.
						if ((j >= 0) && (j < r)) {
							getScript().addLocalVar("value", Var.createValue(params));							
							String regex = cmddef.substring(r);
							cmddef = Support.processScriptInBrackets(getScript(), StringUtil.decodeEscape(cmddef.substring(0, r)))+regex;
						} else {
							cmddef = StringUtil.decodeEscape(cmddef);
						}

						msg = cmddef;
						// A query mapped to a definition that has no '?' is rejected.
						if (requestAnswer && (msg.indexOf('?') < 0))
							return false;
						
						if (debugLog) logLog("Tx <" + msg + ">");
					}
				}

				// Each ';'-separated part is a primitive keyword followed by its data, and all
				// replies go into the same sb.
				for (String cmdx : msg.split("[;]")) {
					i = cmdx.indexOf(' ');
					if (i < 0) {
						cmd = cmdx.toLowerCase();
						cmdx = "";
					} else {
						cmd = cmdx.substring(0, i).toLowerCase();
						cmdx = cmdx.substring(i + 1);
					}
					if (cmd.equals("*idn?")) {
						cmdIdn();
					} else if (async && cmd.equals("values?")) {
						if (rxFormat == null) {
							byte[] v = getLastValue();
							if (sb != null && v != null) sb.append(new String(v, charset));
						} else if (sb != null) {
							parseFormat(getLastValue(), rxFormat, sb);
						}
					} else if (cmd.equals("tx")) {
						writeRead(0, null, cmdx);
					} else if (cmd.equals("txrx1")) {
						writeRead(1, null, cmdx);
					} else if (cmd.equals("txrx2")) {
						writeRead(2, null, cmdx);
					} else if (cmd.equals("txrxn")) {
						i = cmdx.indexOf(' ');
						int n = 0;
						if (i > 0) {
							n = StringUtil.parseInt(cmdx.substring(0, i).trim());
							cmdx = trimspc(cmdx.substring(i+1));
						} else {
							n = StringUtil.parseInt(cmdx);
							cmdx = "";
						}
						writeRead(n, null, cmdx);
					} else if (cmd.equals("txrx1?")) {
						writeRead(1, sb, cmdx);
					} else if (cmd.equals("txrx2?")) {
						writeRead(2, sb, cmdx);
					} else if (cmd.equals("none")) {
						// No operation
					} else if (cmd.equals("none?")) {
						// No operation
					} else if (cmd.equals("txrxn?")) {
						i = cmdx.indexOf(' ');
						int n = 0;
						if (i > 0) {
							n = StringUtil.parseInt(cmdx.substring(0, i).trim());
							cmdx = trimspc(cmdx.substring(i+1));
						} else {
							n = StringUtil.parseInt(cmdx);
							cmdx = "";
						}
						writeRead(n, sb, cmdx);
					}
				}

				// ":readmath:" replaces the result with an expression evaluated with "value" set
				// to it. ":setvar:" runs a var statement, and sets "value" first only if a result
				// exists. "inputValue" holds the original parameters during these steps.
				if (lines.length > 1) {
					getScript().addLocalVar("inputValue", Var.createValue(params));

					for (int j = 1; j < lines.length; j++) {

						String line = lines[j];
						if (line.startsWith(":readmath:")) {
							line = line.substring(":readmath:".length());
							getScript().addLocalVar("value", Var.createValue(sb.toString()));
							sb.setLength(0);
							sb.append(getScript().expression(line).asString());
						} else if (line.startsWith(":setvar:")) {
							if (sb.length() > 0) {
								getScript().addLocalVar("value", Var.createValue(sb.toString()));
							}
							line = line.substring(":setvar:".length());
							getScript().execute("var " + line);
						}
					}
					getScript().removeLocalVar("inputValue");
				}

				// Empty results add no message.
				if (sb.length() > 0) {
					message.add(sb.toString());
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
				return false;
			}
			return true;
		}
	}

	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		// Only serial and socket interfaces are wrapped, and each uses its underlying data
		// interface.
		if (ci instanceof SerialInterface) {
			this.ci = new TranslatingCommInterface(((SerialInterface) ci).getDataInterface());
		} else if (ci instanceof SocketInterface) {
			this.ci = new TranslatingCommInterface(((SocketInterface) ci).getDataInterface());
		}

		String s = def.getItem("#charset");
		if (s != null && !s.isEmpty())
			this.ci.charset = s;
		
		// The minimum gap between commands, applied by waitDelayTime.
		delayTime = def.getItemInt("#cmdDelayTime");

		rxEol =  StringUtil.decodeEscape(def.getItem("#rxEol", "\r\n"));
		terminator = StringUtil.decodeEscape(def.getItem("#eol", "\r\n"));
		
		s = def.getItem("#checksum");
		if ((s != null) && !s.trim().isEmpty()) {
			checksumGenerator = new ChecksumGenerator(s);
		}
		
		return this.ci;
	}

	@Override
	public List<String> supportedCommands() {
		List<String> list = super.supportedCommands();
		if ((commandList == null) || (commandList.size() == 0)) {
			list = def.getScpiDefines();
			list.add("*idn?");
			if (ci.async) {
				list.add("Values?");
			}
			list.sort(null);
			commandList = list;
		}
		return list;
	}

	@Override
	public String finalInit() {
		return "";
	}
}
