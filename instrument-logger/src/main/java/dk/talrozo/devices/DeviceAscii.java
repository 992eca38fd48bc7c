/*
 * Drives instruments with plain ASCII protocols by turning SCPI-style commands into raw transmit
 * and receive steps taken from the device definition. DeviceAscii wraps the real interface in
 * TranslatingCommInterface. Its write method looks up the first word of each command, expands the
 * mapped text or runs a script for it, and runs each resulting line as a tx/txrx-style primitive.
 * Answers are joined with spaces and queued in message. When #rxMask is set, a daemon thread
 * collects unsolicited data that "values?" returns. Calls are paced through nextCommandTime and
 * delayTime.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.GpibInterface;
import dk.talrozo.comm.TranslatingInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.util.List;
import java.util.regex.Pattern;

public class DeviceAscii extends DeviceSCPI {
	protected TranslatingCommInterface ci;
	/**
	 * Absolute time in milliseconds before which the next paced command waits; set to now plus
	 * delayTime after each transmit.
	 */
	protected long nextCommandTime=0;
	/**
	 * Milliseconds between commands, read from #cmdDelayTime in getCommInterface.
	 */
	protected long delayTime=0;

	public DeviceAscii(
		ManageDeviceDefinitions.DeviceDefinition defIn) {
		super(defIn);
	}

	class TranslatingCommInterface extends TranslatingInterface {
		protected Pattern rxMaskPattern = null;
		protected String lastValues = "";
		/**
		 * True only after open has compiled a non-empty #rxMask; enables "values?" and the
		 * filtering in oWriteRead.
		 */
		protected boolean async = false; // Raw data is asyncronous from writeRead

		protected TranslatingCommInterface(CommInterface ci) {
			super(ci);
		}
		
		@Override
		public void open() {
			super.open();
			String rxMask=def.getItem("#rxMask");
			if(rxMask!=null && rxMask.length()>0) {
				rxMaskPattern = Pattern.compile(rxMask);
				async = rxMaskPattern != null;
				new RxValues();
			}
		}

		/**
		 * Daemon thread that runs until the underlying interface closes. It polls every 50 ms and
		 * keeps the latest line that fully matches rxMaskPattern. Exceptions are swallowed so a
		 * bad read does not end the loop.
		 */
		class RxValues extends Thread {
			RxValues() {
				setDaemon(true);
				setName("RxValues");
				start();
			}
			@Override
			public void run() {
				while (originalCommInterface.isOpen()) {
					try {
						if (originalCommInterface.isData()) {
							String data = oRead(100);
							if (data != null && rxMaskPattern.matcher(data).matches()) {
								setLastValues(data);
							}
						} else {
							CommInterface.sleep(50);
						}
					} catch (Exception e) {
					}
				}
			}
		}

		protected synchronized void setLastValues(String s) {
			lastValues = s;
		}

		/**
		 * Bracketed GPIB control words such as [CLR] or [TRG] become writeControl("CLR") and so
		 * on. On non-GPIB interfaces they are dropped without sending; any other text is written
		 * as is.
		 */
		protected void oWrite(String cmd) {
			if(cmd.toUpperCase().matches("\\[(CLR|LLO|LOC|TRG)\\]")) {
				if(originalCommInterface instanceof GpibInterface) {
					((GpibInterface)originalCommInterface).writeControl(cmd.substring(1, cmd.length()-1).toUpperCase());
				}
			} else {
				originalCommInterface.write(cmd);
			}
		};

		protected String oRead() {
			return originalCommInterface.read();
		};

		protected String oRead(int timeout) {
			return originalCommInterface.read(timeout);
		};
		
		/**
		 * Returns "" for [CLR], [LLO], [LOC] and [TRG]. If the reply matches the rx mask it is
		 * unsolicited data: it is stored as lastValues and the command is sent again so the caller
		 * gets the real answer.
		 */
		protected String oWriteRead(String cmd) {
			if(cmd.toUpperCase().matches("\\[(CLR|LLO|LOC|TRG)\\]")) {
				if(originalCommInterface instanceof GpibInterface) {
					((GpibInterface)originalCommInterface).writeControl(cmd.substring(1, cmd.length()-1).toUpperCase());
				}
				return "";
			}
			String answer = originalCommInterface.writeRead(cmd);
			if (answer != null && async && rxMaskPattern.matcher(answer).matches()) {
				setLastValues(answer);
				answer = originalCommInterface.writeRead(cmd);
			}
			return answer;
		};

		protected String oWriteReadLines(String cmd, int n) {
			return originalCommInterface.writeReadLines(cmd, n);
		};

		protected String oWriteReadTimeout(String cmd, int timeout) {
			return originalCommInterface.writeReadTimeout(cmd, timeout);
		};

		protected byte[] oWriteReadBin(String cmd, int count, int timeout) {
			return originalCommInterface.writeReadBin(cmd, count, timeout);
		};

		/**
		 * Answers "*idn?". #verifyDevice holds an expected value, either a script expression
		 * starting with ( or a quote, or the first word, followed by the query to send. Spaces and
		 * underscores count as equal when comparing, so "AB 12" matches "AB_12". On a mismatch
		 * only an error text is queued. Otherwise the result is "idName, SN, SW", with serial and
		 * software parts left empty when not defined.
		 */
		private void cmdIdn() {
			StringBuilder sb = new StringBuilder();
			String verify = def.getItem("#verifyDevice");
			if (verify != null && verify.length() > 0) {
				String value="";
				if(verify.charAt(0)=='(' || verify.charAt(0)=='"') {
					int i = Support.scriptEndPosition(verify);
					if (i > 0) {
						Script script = new Script();
						value=script.expression(verify.substring(0, i)).asString();
						verify = verify.substring(i).trim();
					}
				} else {
					int i = verify.indexOf(' ');
					value = verify.substring(0, i);
					verify = verify.substring(i + 1).trim();
				}
				String answer = writeRead(verify).trim();
				if (!answer.replace(" ", "_").equals(value.replace(" ", "_"))) {
					answer="**Device do not match** <"+answer+">";
					if (InterfaceThreads.debugAll) {
						logLogAlways(answer);
					}
					message.add(answer);
					return;
				}
			}
			sb.append(def.getIdName().trim());
			if(sb.charAt(sb.length()-1)==',') {
				sb.append(" ");
			} else {
				sb.append(", ");
			}
			if (def.getScpiDefine("getdevicesn?") != null) {
				String s = writeRead("getDeviceSN?");
				if (s != null && s.length() > 0) {
					sb.append(s);
				}
			}
			sb.append(", ");
			if (def.getScpiDefine("getdevicesw?") != null) {
				String s = writeRead("getDeviceSW?");
				if (s != null && s.length() > 0) {
					sb.append(s);
				}
			}
			message.add(sb.toString());
		}

		/**
		 * Sleeps until nextCommandTime but never longer than 2000 ms. For example, a target 5000
		 * ms ahead gives a 2000 ms sleep, and a target already passed gives none.
		 */
		private void waitDelayTime() {
			long t=System.currentTimeMillis();
			long dt= nextCommandTime - t;
			if(dt>0) {
				if(dt>2000) dt=2000;
				CommInterface.sleep((int)dt);
			}
		}

		@Override
		public synchronized boolean write(String msg) {
			try {
				if(!originalCommInterface.isOpen()) return false; // If not open
				StringBuilder sb = new StringBuilder();
				log("vTx:", msg);
				msg = msg.trim();
				int i = msg.indexOf(' ');
				if (i < 0) i=msg.length();
				// The first word, lowercased, is the key into the SCPI definitions; without a
				// definition the raw text itself is run as primitives.
				String cmd = msg.substring(0, i).toLowerCase();
				String[]lines=new String[0];
				msg = msg.replace(";", "\n");
				boolean requestAnswer = msg.indexOf('?')>=0;
				String cmddef = def.getScpiDefine(cmd);
				String params = msg.substring(i).trim();
				if (cmddef != null) {
					// A "#pgm#" definition runs the script that starts at index 6, with params as
					// value. msg becomes "none" so the line loop below adds nothing.
					if(cmddef.regionMatches(true, 0, "#pgm#", 0, 5)) {
						msg="none";
						if (debugOtherComm) {
							debugLog("Script start");
						}
						getPgmScript().addLocalVar("value", Var.createValue(params));
						Var v = getPgmScript().execute(cmddef.substring(6));
						if (v != null) {
							sb.append(v.asString());
						}
						if (debugOtherComm) {
							debugLog("Script end <"+sb.toString()+">");
						}
						
					} else {
						msg = cmddef;
						if (requestAnswer && msg.indexOf('?') < 0) {
							return false;
						}
						if (debugOtherComm) {
							debugLog("Tx <" + msg + ">");
						}
					}
				}
				lines=msg.split("[\n]"); // Support subscripts
				for(String cmdText : msg.split("[\n]")) {
					// Lines such as ":readmath:" and ":setvar:" are post-processing steps that run
					// after all commands.
					if(cmdText.matches(":[^ ]+:.*")) continue; // Skip ":name:" lines, they are handled after the commands
					if(cmdText.contains("(value)")) {
						cmdText=cmdText.replace("(value)",params);
					}
					// Parenthesised expressions are evaluated with value bound to params before
					// the line is split into command word and argument.
					if(cmdText.indexOf('(')>=0) {
						getScript().addLocalVar("value",Var.createValue(params));
						cmdText=Support.processScriptInBrackets(getScript(), cmdText);
					}
					i = cmdText.indexOf(' ');
					if (i < 0) {
						cmd =cmdText.toLowerCase();
						cmdText ="";
					} else {
						cmd = cmdText.substring(0, i).toLowerCase();
						cmdText = cmdText.substring(i + 1).trim();
					}			
					// Commands that return text append it with a single space separator, so "txrx?
					// A" followed by "txrx? B" gives "ra rb".
					if (cmd.equals("*idn?")) {
						cmdIdn();
					} else
					if (async && cmd.equals("values?")) {
						sb.append(lastValues);
					} else
						if (cmd.equals("tx")) {
							waitDelayTime();
							oWrite(cmdText);
							nextCommandTime=delayTime + System.currentTimeMillis();
					} else if (cmd.equals("txrx")) {
						waitDelayTime();
						oWriteRead(cmdText);	
						nextCommandTime=delayTime + System.currentTimeMillis();
					} else if (cmd.equals("rxalluntil?")) {
						String v = "";
						i = cmdText.indexOf(' ');
						long timeout=System.currentTimeMillis() + (long) (Double.parseDouble(cmdText.substring(0, i))*1000.0);
						cmdText = cmdText.substring(i + 1).trim();
						Script script = new Script();
						do {
							String vv =oRead();
							if(vv!=null) v=v+vv;
							script.addLocalVar("value", Var.createValue(v));
						} while (!script.expression(cmdText).asBoolean() && System.currentTimeMillis()<timeout);
						if (v.length() > 0) {
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(v);
						}
						
					} else if (cmd.equals("rxuntil?")) {
						String v = "";
						i = cmdText.indexOf(' ');
						long timeout=System.currentTimeMillis() + (long) (Double.parseDouble(cmdText.substring(0, i))*1000.0);
						cmdText = cmdText.substring(i + 1).trim();
						Script script = new Script();
						do {
							v =oRead();
							if(v==null) v="";
							script.addLocalVar("value", Var.createValue(v));
						} while (!script.expression(cmdText).asBoolean() && System.currentTimeMillis()<timeout);
						if (v.length() > 0) {
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(v);
						}
						
					} else if (cmd.equals("txrx?")) {
						waitDelayTime();
						String v = oWriteRead(cmdText);
						nextCommandTime=delayTime + System.currentTimeMillis();
						if (sb.length() > 0) {
							sb.append(" ");
						}
						sb.append(v);
					} else
						if (cmd.equals("txrxn?")) {
							waitDelayTime();
							i = cmdText.indexOf(' ');
							if (i < 0)  i=cmdText.length();
							int n=Integer.parseInt(cmdText.substring(0, i));
							cmdText = cmdText.substring(i).trim();
							String v = n > 0 ? oWriteReadLines(cmdText, n) : "";
							nextCommandTime=delayTime + System.currentTimeMillis();
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(v);							
					} else if (cmd.equals("txrxtimeout?")) {
						waitDelayTime();
						i = cmdText.indexOf(' ');
						if (i < 0)  i=cmdText.length();
						// The timeout is given in seconds and may use an exponent form parsed by
						// parseDoubleEE; 0.5 becomes 500 ms.
						int timeout=(int)(StringUtil.parseDoubleEE(cmdText.substring(0, i))*1000.0);
						cmdText = cmdText.substring(i).trim();
						String v = oWriteReadTimeout(cmdText, timeout);
						nextCommandTime=delayTime + System.currentTimeMillis();
						if (sb.length() > 0) {
							sb.append(" ");
						}
						sb.append(v);
					} else
					if (cmd.equalsIgnoreCase("txrxnBin?")) {
						i = cmdText.indexOf(' ');
						if (i < 0)  i=cmdText.length();
						int n=Integer.parseInt(cmdText.substring(0, i));
						cmdText = cmdText.substring(i).trim();
						byte[] b = oWriteReadBin(StringUtil.decodeEscape(cmdText), n, timeout);
						// Up to 8 bytes are packed little-endian into one unsigned decimal value:
						// bytes 0x34 0x12 give 0x1234, which is 4660. Longer replies are returned
						// as hex between '$' signs.
						if (b != null && n<=8) {
							long v=0;
							for(int j=0; j<Math.min(n, b.length) ; j++) {
								v = v | ((b[j] & 255L) << (8*j));
							}
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(Long.toString(v));
						} else if (b != null) {
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append("$" + StringUtil.hexNN(b) + "$");
						}
						nextCommandTime=delayTime + System.currentTimeMillis();
					} else
					if (cmd.equalsIgnoreCase("txrx1Bin?")) {
						byte[] b = oWriteReadBin(StringUtil.decodeEscape(cmdText), 1, timeout);
						if(b!=null && b.length>=1) {
							if (sb.length() > 0) {
								sb.append(" ");
							}
							sb.append(Integer.toString(b[0] & 255));
						}
						nextCommandTime=delayTime + System.currentTimeMillis();
					} else
					if (cmd.equalsIgnoreCase("txrxnBin")) {
						i = cmdText.indexOf(' ');
						if (i < 0)  i=cmdText.length();
						int n=Integer.parseInt(cmdText.substring(0, i));
						cmdText = cmdText.substring(i).trim();
						oWriteReadBin(StringUtil.decodeEscape(cmdText), n, timeout);
						nextCommandTime=delayTime + System.currentTimeMillis();
					} else
					if (cmd.equalsIgnoreCase("txBin")) {
						originalCommInterface.writeBin(StringUtil.decodeEscape(cmdText));
						nextCommandTime=delayTime + System.currentTimeMillis();
					} else
					if (cmd.equalsIgnoreCase("txrx1Bin")) {
						oWriteReadBin(StringUtil.decodeEscape(cmdText), 1, timeout);
						nextCommandTime=delayTime + System.currentTimeMillis();
					} else
							if (cmd.equals("txrx2?")) {
								waitDelayTime();
								String v = oWriteReadLines(cmdText, 2);
								nextCommandTime=delayTime + System.currentTimeMillis();
								if (sb.length() > 0) {
									sb.append(" ");
								}
								sb.append(v);
							} else if (cmd.equals("none")) {
								// No response
					} else if (cmd.equals("none?")) {
						// No response but postpone result
					}
				}
				// Use extra Lines for Readpgm (first line skipped)
				if(lines.length>1) {
					// inputValue holds the original parameters for the post-processing lines; it
					// is removed afterwards so it does not leak into later scripts.
					getScript().addLocalVar("inputValue", Var.createValue(params));
					for(int j=1; j<lines.length; j++) {
						String line=lines[j];
						if(line.startsWith(":readmath:")) {
							line=line.substring(":readmath:".length());
							// :readmath: replaces the collected answer with the expression result,
							// using the answer as value; the steps are applied in order.
							getScript().addLocalVar("value", Var.createValue(sb.toString()));
							sb.setLength(0);
							sb.append(getScript().expression(line).asString());
						} else if(line.startsWith(":setvar:")) {
							if(sb.length()>0) getScript().addLocalVar("value", Var.createValue(sb.toString()));
							line=line.substring(":setvar:".length());
							getScript().execute("var "+line);
						}
					}
					getScript().removeLocalVar("inputValue");
				}
				if (sb.length() > 0) {
					message.add(sb.toString());
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace(System.out);
				return false;
			}
		}
	}

	@Override
	public CommInterface getCommInterface(CommInterface ci) {
		// The wrapper replaces the given interface for all callers. The underlying read timeout is
		// set to the definition's reading delay.
		super.getCommInterface(ci);
		this.ci=new TranslatingCommInterface(ci);
		ci.setTimeout(def.getReadingDelay());
		delayTime=def.getItemInt("#cmdDelayTime");
		return this.ci;
	}

	@Override
	public List<String> supportedCommands() {
		List<String> list = super.supportedCommands(); 
		if(list==null || list.size()==0) {
		list = def.getScpiDefines();
		list.add("*idn?");
		list.sort(null);
		commandList=list;
		}
		return list;
	}

	@Override
	public String finalInit() {
		return "";
	}
}
