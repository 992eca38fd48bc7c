/*
 * Holds one device command and runs it over the device's port, splitting it at semicolons into
 * delays, waits for *OPC, GPIB control words, queries and plain writes. Query answers come from or
 * go to the device's commCache, and every plain write clears that cache. The answers are joined
 * with spaces, then optionally rewritten by a readMath script expression and by a Processor. The
 * writeRead overloads first put parameters into the command, and readNumber and readNumbers parse
 * the final text. In collect mode, command text is buffered and nothing is sent.
 */
package dk.talrozo.main;

import dk.talrozo.comm.GpibInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.devices.ParseValues;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class SCPICommand {
	/**
	 * Kept normalised by setCmd, except in the copy constructor, which takes the model's text as
	 * is.
	 */
	private String	cmd = "";
	private String 	readMath	= "";
	private String 	readFormat	= "";
	private DeviceInterface di	= null;
	private Processor 		processor = null;
	private boolean			debug = false;
	private boolean			saveInCommandList = false;
	/**
	 * Parsed magnitudes at or above this become DeviceInterface.overflowValueDouble with the same
	 * sign.
	 */
	private double			overflowValue = 1.0e36;
	/**
	 * Joined query answers before readMath and the processor change them.
	 */
	private String			lastAnswer = "";
	/**
	 * Non-null means collect mode: writeReadInternal appends commands here and returns "".
	 */
	private StringBuilder	collectSb = null;
	
	public SCPICommand(DeviceInterface di) {
		this.di = di;
		this.debug = InterfaceThreads.debugAll;
		setCmd(cmd);
	}

	public SCPICommand(DeviceInterface di, String cmd) {
		this.di = di;
		this.debug = InterfaceThreads.debugAll;
		setCmd(cmd);
	}
	
	public SCPICommand(DeviceInterface di, String cmd, String readMath, String readFormat) {
		this.di = di;
		this.debug = InterfaceThreads.debugAll;
		this.debug = InterfaceThreads.debugAll;
		setCmd(cmd);
		this.readMath 	 = readMath;
		this.readFormat  = readFormat;
	}
	
	/**
	 * Copies only the command and the read settings; processor, collect mode and saveInCommandList
	 * start out unset.
	 */
	public SCPICommand(DeviceInterface di, SCPICommand model) {
		this.di = di;
		this.debug = InterfaceThreads.debugAll;
		this.cmd	 = model.cmd;
		this.readMath = model.readMath;
		this.readFormat = model.readFormat;
	}

	public void clearCollect() {
		if (collectSb != null) collectSb.setLength(0);
	}
	
	/**
	 * Enabling always starts a fresh buffer, discarding anything collected so far.
	 */
	public void enableCollect(boolean enable) {
		if (enable) {
			collectSb = new StringBuilder();
		} else {
			if (collectSb != null) collectSb = null;
		}
	}
	
	public String getCollected() {
		if (collectSb == null) return "";
		return collectSb.toString();
	}
	
	/**
	 * Debug cannot be turned off while InterfaceThreads.debugAll is set.
	 */
	public void setDebug(boolean on) {
		this.debug = on || InterfaceThreads.debugAll;
	}
	
	public void setSaveInCommandList(boolean on) {
		this.saveInCommandList = on;
	}
	
	public boolean isDebug() {
		return this.debug; 
	}
	
	/**
	 * False for an empty command, though the writeRead overloads still send when parameters are
	 * given.
	 */
	public boolean isValid() {
		if (cmd.length() > 0) return true;
		return false;
	}
	
	public void setProcessor(String name) {
		processor = getProcessor(name);
	}
	
	private void debugLog(String tag) {
		if (di == null) return;
		di.debugLog(tag);
	}
	
	/**
	 * A null answer is logged as " Timeout"; when hex is set, the hex form of the data follows.
	 */
	private void debugLog(String tag, String data, boolean hex) {
		if (di == null || di.dt == null || di.dt.cPort == null) return;
		StringBuilder sb = new StringBuilder();
		if (di.handle != null) sb.append(di.handle);
		else sb.append(di.dt.cPort.getDeviceName());
		sb.append(": ");
		sb.append(tag);
		if (data == null) sb.append(" Timeout");
		else {
			sb.append(" <");
			sb.append(data);
			sb.append(">");
			if (hex) {
				sb.append(" ");
				sb.append(StringUtil.hexString(data));
			}
		}
		InterfaceThreads.logDebug(sb.toString());
	}
	
	public String getCmd() {
		return (cmd == null) ? "" : cmd; 
	}

	/**
	 * Each line is trimmed, and empty lines and lines starting with ';' are dropped. Example: "
	 * *RST \n;note\nVOLT 5\r\n" becomes "*RST;VOLT 5".
	 */
	public void setCmd(String cmd) {
		if (cmd != null) {
			StringBuilder sb = new StringBuilder();
			for (String s: cmd.split("[\r\n]")) {
				s = s.trim();
				if (s.length() > 0) {
					if (s.charAt(0) == ';') continue;
					if (sb.length() > 0) sb.append(';');
					sb.append(s);
				}
			}
			this.cmd = sb.toString();
		} else {
			this.cmd = "";
		}
	}
	
	public void setReadFormat(String format) {
		if (format != null) this.readFormat = format.trim();
		else 				this.readFormat = "";
	}
	
	public void setMathFormat(String math) {
		if (math != null) this.readMath = math.trim();
		else 			  this.readMath = "";
	}
	
	/**
	 * Sets an absolute deadline that writeReadDelay uses as a longer read timeout until it has
	 * passed.
	 */
	public void setExtraTimeout() {
		if (di == null) return;
		if (di.def != null) {
			di.noTimeoutBefore = di.def.getModeChangeDelay() 
					+ System.currentTimeMillis();
		}
	}
	
	private String writeReadDelay(String str) {
		if (di == null || di.dt == null || di.dt.cPort == null) return "";
		// Example: with a reading delay of 1000 ms and a deadline 3000 ms away, the timeout is
		// 3000. Once 1000 ms or less remain, the deadline is reset to 0 and the default applies
		// again.
		int timeout = (di.def == null) 
				? 1000 
				: di.def.getReadingDelay();
		if (di.noTimeoutBefore != 0) {
			int t = (int)(di.noTimeoutBefore - System.currentTimeMillis());
			if (t > timeout) timeout = t;
			else di.noTimeoutBefore = 0;
		}
		return di.dt.cPort.writeRead(str, timeout);
	}
	
	/**
	 * Collect mode returns before escape handling, so buffered text is kept raw.
	 */
	private synchronized String writeReadInternal(String cmd) {
		if (cmd.length() == 0) return "";		
		if (di == null || di.dt == null || di.dt.cPort == null) return "";
		if (collectSb != null) {
			collectSb.append(cmd);
			return "";
		}
		
		if (cmd.indexOf('\"') < 0) {
			if (cmd.indexOf('\\') >= 0) {
				/* Search for escaped chars like \t \r \n \x12 \" 
				 * and transform them
				 */
				StringBuilder sb = new StringBuilder();
				boolean esc = false;
				for (int i = 0; i < cmd.length(); i++) {
					char c = cmd.charAt(i);
					if (esc) {
						switch (c) {
						case 't':  sb.append('\t'); break; // TAB
						case 'b':  sb.append('\b'); break; // BACKSPACE
						case 'n':  sb.append('\n'); break; // NEWLINE
						case 'r':  sb.append('\r'); break; // CARRIAGE RETURN
						case '\"': sb.append('\"'); break;
						case '\'': sb.append('\''); break;
						case '\\': sb.append('\\'); break;
						case ' ':  sb.append(' ');  break;
						case '\0':
						case '_':  // Escaped underscore is dropped
							break;
						case 'u':  // Unicode char, 4 hex digits
							sb.append((char)Integer.parseInt(new StringBuilder()
									.append(cmd.charAt(++i))
									.append(cmd.charAt(++i))
								    .append(cmd.charAt(++i))
									.append(cmd.charAt(++i))
									.toString(), 16));
							break;
						case 'x':  // Char, 2 hex digits
							sb.append((char)Integer.parseInt(new StringBuilder()
									.append(cmd.charAt(++i))
									.append(cmd.charAt(++i))
									.toString(), 16));
							break;
						default:   sb.append(c); break; // Unknown esc char
						}
						esc = false;
					} else if (c == '\\') {
						esc = true;
					} else if (c == '_') { // Underscore means space
						sb.append(' ');
					} else {
						sb.append(c);
					}
				}
				cmd = sb.toString();
			} else { // Underscore means space
				cmd = cmd.replace('_', ' ');
			}
		}
		
		StringBuilder sb = new StringBuilder();
		// Runs of ';' count as one separator, and each part is trimmed before it is matched below.
		for (String s: cmd.split("[;]+")) {
			s = s.trim();

			// "[n]" with one to four digits sleeps n ms, so at most 9999; "[0]" does not sleep.
			if (s.matches("\\[[0-9]{1,4}\\]")) {
				if (saveInCommandList) {
					Support.commandList.add(di.getHandleName() 
							+ ":"
							+ s);
				}
				int t = Integer.parseInt(s.substring(1, s.length()-1)); // Limits to 9999ms
				if (t > 0) {
					SerialInterface.sleep(t);
					if (debug) debugLog("Delay: " + t + "ms");
				}
			} else if (s.equalsIgnoreCase("[*]")) {
				// Read the event status enable register
				writeReadDelay("*ESE?");
			} else if (s.equalsIgnoreCase("[*OPC]")) {
				// Wait for *OPC to complete
				if (saveInCommandList) {
					Support.commandList.add(di.getHandleName() 
									+ ":"
									+ s);
				}
				// Writes *OPC, then polls *ESR? about every 10 ms until bit 0 is set or 10 s have
				// passed. Each poll uses writeReadDelay's timeout.
				di.dt.cPort.write("*OPC");
				int answer = 0;
				long t = System.currentTimeMillis();
				long dt = 0;
				do {
					String a = writeReadDelay("*ESR?");
					if (a != null && a.length() > 0) {
						answer = Integer.parseInt(a.trim()) & 1;
					}
					if (answer == 0) SerialInterface.sleep(10);
					dt = System.currentTimeMillis() - t;
				} while (answer != 1 && dt < 10000);
				if (debug) debugLog("*OPC waited: " + dt + "ms");
			// Universal GPIB command?
			} else if (s.toUpperCase().matches("\\[(CLR|LLO|LOC|TRG)\\]")) {
				// On ports other than GPIB these words are dropped without sending anything.
				if (di.dt.cPort instanceof GpibInterface) {
					((GpibInterface)(di.dt.cPort)).writeControl(s.substring(1, s.length()-1).toUpperCase());
				}
				// Query, answered from cache when possible
			} else if (s.contains("?")) {
				// The cache is keyed by the exact trimmed query text. A space is added only
				// between two non-empty answers.
				String response = di.commCache.get(s);
				if (response == null) {
					if (debug) debugLog("Tx", s, di.debugCommHex);
					response = writeReadDelay(s);
					if (debug) debugLog("Rx", response, di.debugCommHex);
					di.commCache.put(s, response);
				} else {
					if (debug) InterfaceThreads.logDebug(di.handle 
							+ ": Cache Tx: <" + s 
							+ "> Rx: <" + response + ">");
				}
				if (response != null) {
					response = response.trim();
					sb.append((sb.length() > 0) && (response.length() > 0) ? " " : "");
					sb.append(response);
				}
			} else if (s.length() > 0) {
				// Clear cache
				di.commCache.clear();
				// The cache was cleared just above, so later queries read the device again.
				if (debug) debugLog("Tx", s, di.debugCommHex);
				if (saveInCommandList) {
					Support.commandList.add(di.getHandleName() 
							+ ":"
							+ s);
				}
				di.dt.cPort.write(s);
			}
		}
		String s = sb.toString();		
		lastAnswer = s;
		// The joined answer is bound as the local variable "value" in the device script before
		// readMath is evaluated.
		if (readMath.length() > 0) {
			di.getScript().addLocalVar(Var.createValue("value", s));
			s = di.getScript().expression(readMath).asString();
			if (debug) debugLog("Rx after :readmath: " + readMath, s, false);
		}
		if (processor != null) {
			s = processor.process(s);
			if (debug) debugLog("Rx after internal processor", s, false);
		}
		return s;
	}
	
	public synchronized String writeRead() {
		return writeReadInternal(cmd);
	}
	
	public synchronized String writeReadDirect(String cmd) {
		return writeReadInternal(cmd);
	}
	
	public synchronized void writeDirect(String cmd) {
		writeReadInternal(cmd);
	}

	/**
	 * Example: cmd "VOLT #" and param "5" give "VOLT 5"; "##" stays a literal '#'. Without '#', a
	 * command containing '(' goes to the script in brackets with "value" set, and otherwise the
	 * param is appended after a space.
	 */
	public synchronized String writeRead(String param) {
		if (isValid() || param.length() > 0) {
			String s;
			// Replace '#' with given param
			if (cmd.contains("#")) {
				s = cmd.replaceAll("##", "???")
									.replaceAll("#", Matcher.quoteReplacement(param))
									.replaceAll("\\?\\?\\?", "#");
			// Run the '(' ')' script functionality
			} else if (cmd.contains("(")) {
				Script script = new Script();
				script.addLocalVar("value", Var.createValue(param));
				s = Support.processScriptInBrackets(script, cmd);
			} else {
				s = cmd
					+ ((cmd.length() > 0) && (param.length() > 0) ? " " : "")
					+ param;
			}
			return writeReadInternal(s);
		}
		return "";
	}

	/**
	 * Each '#' takes the next param in order, quoted so it is used literally, and unused '#' marks
	 * are removed. Example: "APPL #,#" with [1, 2, 3] gives "APPL 1,2". The script path binds
	 * value, value2, value3 and so on, and needs at least one param.
	 */
	public synchronized String writeRead(List<String> params, String delimiter) {
		boolean isParams = false;
		for (String s: params)
			if (!s.isEmpty()) {
				isParams = true;
				break;
			}
		if (isValid() || isParams) {
			String s = cmd;
			// Replace '#' with given params
			if (cmd.contains("#")) {
				s = s.replaceAll("##", "???");
				for (String p: params) {
					s = s.replaceFirst("#", Matcher.quoteReplacement(p));
				}
				while (s.indexOf('#') >= 0) { // Remove leftover '#'
					s = s.replace("#", "");
				}
				s = s.replaceAll("\\?\\?\\?", "#");
			// Run the '(' ')' script functionality
			} else if (cmd.contains("(")) {
				// Add params to a "value" variables
				Script script = new Script();
				script.addLocalVar("value", Var.createValue(params.get(0)));
				for (int i = 1; i < params.size(); i++) {
					script.addLocalVar("value" + (i+1), Var.createValue(params.get(i)));
				}
				s = Support.processScriptInBrackets(script, cmd);
			} else {
				// Example: cmd "APPL", delimiter "," and params [1, 2] give "APPL,1,2"; empty
				// params add no delimiter.
				for (String p: params) {
					s = s
						+ ((s.length() > 0) && (p.length() > 0) ? delimiter : "")
						+ p;
				}
			}
			return writeReadInternal(s);
		}
		return "";
	}
	
	public void write() {
		writeRead();
	}

	public void write(String param) {
		writeRead(param);
	}

	public void write(List<String> params, String delimiter) {
		writeRead(params, delimiter);
	}
 	
	/**
	 * With readFormat, the answer is split at commas, semicolons, tabs and spaces, and the first
	 * value ParseValues yields is used, or NaN if there is none. Without it, the whole answer is
	 * parsed by parseDoubleEE.
	 */
	private double readNumberInternal() {
		if (!isValid()) return Double.NaN;
		String v = writeRead();
		if (readFormat.length() > 0) {
			List<Double> list = new ArrayList<Double>();
			ParseValues.parse(list, v.split("[,;\t ]+"), readFormat);
			if (list.size() >= 1) {
				double vv = list.get(0);
				if (Math.abs(vv) >= overflowValue) {
					vv = DeviceInterface.overflowValueDouble(vv >= 0);
				}
				return vv;
			}
			return Double.NaN;
		} else {
			double vv = StringUtil.parseDoubleEE(v);
			if (Math.abs(vv) >= overflowValue) {
				vv = DeviceInterface.overflowValueDouble(vv >= 0);
			}
			return vv;
		}
	}
	
	public double readNumber() {
		double v = readNumberInternal();
		if (debug) debugLog("Rx as number", "" + v, false);
		return v;
	}
	
	/**
	 * An empty or blank answer returns an empty list and is logged even when debug is off.
	 */
	public List<Double> readNumbers() {
		List<Double> list = new ArrayList<Double>();
		if (!isValid()) {
			if (debug) debugLog("Rx as numbers", "", false);
			return list;
		}
		String v = writeRead();
		if (v.trim().isEmpty()) {
			debugLog("Rx as numbers", "No data (timeout?)", false);
			return list;
		}
		if (readFormat.length() <= 0) {
			for (String s: v.split("[,;\t ]+")) {
				list.add(StringUtil.parseDoubleEE(s));
			}
		} else {
			ParseValues.parse(list, v.split("[,;\t ]+"), readFormat);
		}
		for (int i = 0; i < list.size(); i++) {
			if (Math.abs(list.get(i)) >= overflowValue) {
				list.set(i, DeviceInterface.overflowValueDouble(list.get(i) >= 0));
			}
		}
		if (debug) {
			StringBuilder sb = new StringBuilder();
			for (Double d: list) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(d);
			}
			debugLog("Rx as numbers", sb.toString(), false);
		}
		return list;
	}
	
	public String getLastAnswer() {
		return lastAnswer;
	}
	
	@Override
	public String toString() {
		return "SCPI " + cmd;
	}
	
	/**
	 * Post-processes the final answer; params is the text after the first space of the processor
	 * name.
	 */
	abstract class Processor {
		String params;
		
		void setParams(String params) {
			this.params = params;
		}
			
		abstract String process(String str);
	}

	/**
	 * Turns text with one or two sections starting at "WVTP" into space-separated numbers:
	 * frequency, amplitude or MEAN, offset, and SYM or DUTY, with "0" for a missing key.
	 */
	class ProcessorSiglentSDG extends Processor {
		StringBuilder sb = new StringBuilder();
		
		/**
		 * Cuts at the first comma, else the first space, then strips trailing letters. Example:
		 * "1000HZ,AMP,2V" gives "1000".
		 */
		private String parseNumber(String s) {
			int i = s.indexOf(',');
			if (i < 0) i = s.indexOf(' ');
			if (i > 0) s = s.substring(0, i);
			while (s.length() > 0 && Character.isAlphabetic(s.charAt(s.length()-1))) s = s.substring(0, s.length()-1); 
			return s;
		}
		
		private void getFrequency(String answer) {
			int i = answer.indexOf("FRQ,");
			if (i > 0) {
				sb.append(parseNumber(answer.substring(i+4)));
			} else {
				sb.append("0");
			}
			sb.append(" ");
		}

		private void getAmplitude(String answer) {
			int i = answer.indexOf("AMP,");
			int j = 4;
			if (i < 0) {
				i = answer.indexOf("MEAN,");
				j = 5;
			}
			if (i > 0) {
				sb.append(parseNumber(answer.substring(i+j)));
			} else {
				sb.append("0");
			}
			sb.append(" ");
		}

		private void getOffset(String answer) {
			int i = answer.indexOf("OFST,");
			if (i > 0) {
				sb.append(parseNumber(answer.substring(i+5)));
			} else {
				sb.append("0");
			}
			sb.append(" ");
		}

		private void getDutyCycle(String answer) {
			int i = answer.indexOf("SYM,");
			int j = 4;
			if (i < 0) {
				i = answer.indexOf("DUTY,");
				j = 5;
			}
			if (i > 0) {
				sb.append(parseNumber(answer.substring(i+j)));
			} else {
				sb.append("0");
			}
			sb.append(" ");
		}
			
		private void parseChannel(String answer) {
			getFrequency(answer);
			getAmplitude(answer);
			getOffset(answer);
			getDutyCycle(answer);
		}
		
		/**
		 * The buffer is reused, so it is reset on each call. Example: "C1:BSWV
		 * WVTP,SINE,FRQ,1000HZ,AMP,2V,OFST,0V" gives "1000 2 0 0 ", trailing space included.
		 */
		String process(String answer) {
			int i = answer.indexOf("WVTP");
			int j = answer.indexOf("WVTP", i+1);
			if (j < 0) j = answer.length();
			sb.setLength(0);
			if (i > 0) { // First channel
				parseChannel(answer.substring(i, j));				
				if (j < answer.length()) { // Optional second channel
					parseChannel(answer.substring(j));				
				}
			}
			return sb.toString();
		}
	}
	
	/**
	 * The first word picks the processor without regard to case, and the rest becomes its params;
	 * an unknown or empty name returns null, so answers pass unchanged.
	 */
	Processor getProcessor(String name) {
		if (name == null || name.length() == 0) return null;
		String params = "";
		name = name.trim();
		int i = name.indexOf(' ');
		if (i > 0) {
			params = name.substring(i+1).trim();
			name = name.substring(0, i);
		}
		Processor processor = null;
		if (name.equalsIgnoreCase("SiglentSDG")) {
			processor = new ProcessorSiglentSDG();
		}
		if (processor != null)
			processor.setParams(params);
		return processor;
	}
}
