/*
 * Loads device definition text files, sorts each into a plain device, a derived definition
 * (#metadef) or a template (#meta), and keeps the devices in a list whose names are unique. Each
 * derived definition is expanded by ProcessMetaDefintion: it copies a loaded device or template,
 * applies the edit commands, and registers the result as a new device. A DeviceDefinition scans
 * only its header tags when it is built. The full keyword parse runs through LineParser on the
 * first item lookup, and the raw lines are dropped after that. loadDefinitions() must run before
 * any lookup by name, id, manufacturer/model or handle.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.util.FileUtil;
import dk.talrozo.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;


public class ManageDeviceDefinitions {

	/**
	 * The text forms of these values are read by stringToPortType and written by portTypeToString.
	 */
	public enum PortType {
		None, Serial, SerialFixedBaud, SerialNoBaud, SocketAuto, Socket, SocketFilter, Telnet, LXI, USBHID, GPIB, UDP
	}

	/**
	 * firstParse sets the header fields when the object is built; every other field is filled only
	 * when parse() runs.
	 */
	public static class DeviceDefinition {
		/**
		 * The constructor stores the caller's list itself; parse() sets it to null once the
		 * keywords are stored.
		 */
		private List<String> definition = new ArrayList<String>();
		private String idString = null;
		private String handleName = null;
		private String deviceName = null;
		private String devicePort = null;
		private PortType portType = PortType.None;
		private String deviceDriver = null;
		private boolean metaDefFound = false;
		private boolean metaFound = false;
		private int resetDelay = 0;
		private List<ValueFormat> valueFormats = new ArrayList<ValueFormat>();
		private List<String> valueFormatModes = new ArrayList<String>();
		private List<FunctionMode> functionModes = new ArrayList<FunctionMode>();
		private List<String> mayModifyFunctionMode = new ArrayList<String>();
		private List<SetupFormats> setupFormats = new ArrayList<SetupFormats>();
		/**
		 * Maps each generic keyword, spelled as written including '#', to its rest text. A
		 * repeated keyword gets a numbered key.
		 */
		private Map<String, String> cmds = new HashMap<String, String>();
		private Map<String, String> ifaces = new HashMap<String, String>();
		/**
		 * Keys are lowercased, while scpiDefinesList keeps the names as written so they can be
		 * listed.
		 */
		private Map<String, String> scpiDefines = new HashMap<String, String>();
		private List<String> scpiDefinesList = new ArrayList<String>();
		private LineParser parser = null;
		/**
		 * Both delays are in milliseconds; parse() converts the seconds given in the file, so
		 * "#readingDelay 0.5" becomes 500.
		 */
		private int modeChangeDelay = 1000;
		private int readingDelay = 1000;

		/**
		 * The caller's list is not copied.
		 */
		private DeviceDefinition(List<String> list) {
			definition = list;
			firstParse();
		}

		/**
		 * The checks run in priority order: a #metadef tag wins over #meta, and a device needs all
		 * four header fields. Anything else is logged and reported as Invalid, and the callers
		 * then drop it.
		 */
		private DefinitionType getDefintionType() {
			if (metaDefFound) {
				return DefinitionType.MetaDef;
			} else if (metaFound) {
				return DefinitionType.Meta;
			} else if ((idString != null) && (handleName != null) && (deviceName != null) && (devicePort != null)) {
				return DefinitionType.Device;
			}
			System.out.println("Definition is not valid: " + deviceName);
			return DefinitionType.Invalid;
		}

		public int getModeChangeDelay() {
			return modeChangeDelay;
		}

		public int getReadingDelay() {
			return readingDelay;
		}

		/**
		 * The value is in milliseconds and stays 0 unless parse() has read #resetDelay.
		 */
		public int getResetDleay() {
			return resetDelay;
		}

		/**
		 * Placeholder modes from an incomplete #cmdMode are counted here too.
		 */
		public synchronized boolean haveModes() {
			if (functionModes.size() > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Returns null rather than an empty list when no modes are defined.
		 */
		public synchronized List<String> getFunctionModes() {
			List<String> list = new ArrayList<String>();
			for (FunctionMode fm : functionModes) {
				list.add(fm.name);
			}
			if (list.size() == 0) {
				list = null;
			}
			return list;
		}

		public synchronized FunctionMode getFunctionMode(String name) {
			for (FunctionMode fm : functionModes) {
				if (fm.name.equalsIgnoreCase(name)) {
					return fm;
				}
			}
			return null;
		}

		/**
		 * A leading colon is stripped and the text lowercased before each #mayModifyMode prefix is
		 * tested; those prefixes are already lowercase. For example, ":SENS:FUNC VOLT" becomes
		 * "sens:func volt" and matches the prefix "sens:func".
		 */
		public synchronized boolean mayModifyColumns(String cmd) {
			if (cmd.startsWith(":")) {
				cmd = cmd.substring(1).trim();
			}
			cmd=cmd.toLowerCase();
			for (String s : mayModifyFunctionMode) {
				if (cmd.startsWith(s)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Searches the named #cmdMode entries first, then the comma-separated mode lists of the
		 * #value lines, where a hit builds a new mode whose name and device name are both the
		 * matched text. It never returns null: when nothing matches it logs the known modes and
		 * returns a fresh "Unknown" mode.
		 */
		public synchronized FunctionMode getFunctionModeFromDeviceMode(String deviceModeName) {
			for (FunctionMode fm : functionModes) {
				if (fm.name.length() > 0) {
					if (fm.deviceModeName.equalsIgnoreCase(deviceModeName)) {
						return fm;
					}
				}
			}
			// Fall back to modes named in the #value definitions
			for (String vfm : valueFormatModes) {
				if (vfm != null) {
					for (String part : vfm.split("[,]")) {
						if (part != null) {
							part = part.trim();
							if (deviceModeName.equalsIgnoreCase(part.trim())) {
								return new FunctionMode(part, part, "");
							}
						}
					}
				}
			}
			System.out.println("Unknown mode: "+deviceModeName);
			System.out.print("Known modes: ");
			for (FunctionMode fm : functionModes) {
				System.out.print(fm.deviceModeName+", ");
			}
			System.out.println();
			
			
			return new FunctionMode("Unknown", "Unknown", "");
		}

		/**
		 * When every #value line has a blank mode list, all value names are returned. Otherwise
		 * the requested mode is split on spaces, commas and semicolons, and a value is kept if any
		 * of its own mode tokens is in that set. For example, values with the modes "VOLT,CURR"
		 * and "RES" give only the first when the mode is "CURR".
		 */
		public synchronized List<String> getValueNames(String mode) {
			List<String> list = new ArrayList<String>();
			boolean hasModes = false;
			for (String s : valueFormatModes) {
				if (s.trim().length() > 0) {
					hasModes = true;
					break;
				}
			}
			if (!hasModes) {
				for (int i = 0; i < valueFormats.size(); i++) {
					list.add(valueFormats.get(i).name);
				}
				return list;
			} else {
				if (mode == null) {
					mode = "";
				}
				Set<String> modeSet = new HashSet<>();
				for (String s : mode.split("[ ,;]+")) {
					if (s != null) {
						s = s.trim();
						if (s.length() > 0) {
							modeSet.add(s);
						}
					}
				}
				for (int i = 0; i < valueFormats.size(); i++) {
					for (String s : valueFormatModes.get(i).split("[ ,;]+")) {
						// A value with no mode list splits into a single empty token, so it is
						// listed in every mode.
						if (modeSet.contains(s) || s.isEmpty()) {
							list.add(valueFormats.get(i).name);
							break;
						}
					}
				}
			}
			return list;
		}

		/**
		 * Returns the live map. Unlike getItem this does not call parse(), so the map stays empty
		 * until something has parsed the definition.
		 */
		public Map<String, String> getIFaces() {
			return ifaces;
		}

		public String getIFace(String name) {
			return ifaces.get(name);
		}

		/**
		 * Each entry is cloned against the given interface, so callers get their own copies.
		 */
		public synchronized List<SetupFormats> getSetupPopupList(DeviceInterface di) {
			List<SetupFormats> list = new ArrayList<SetupFormats>();
			for (SetupFormats sf : setupFormats) {
				list.add(sf.getClone(di));
			}
			return list;
		}

		public synchronized boolean haveSetupPopup() {
			if (setupFormats.size() > 0) {
				return true;
			}
			return false;
		}

		public String getIdName() {
			return idString;
		}

		public void setDeviceName(String newDeviceName) {
			deviceName = newDeviceName;
		}

		public String getDeviceName() {
			return deviceName.trim();
		}

		public String getHandleName() {
			return handleName.trim();
		}

		public String getPorts() {
			return devicePort;
		}

		/**
		 * Maps every space-separated token of the port text, so "LXI 5025" gives LXI followed by
		 * Socket.
		 */
		public List<PortType> getPortList() {
			List<PortType> list = new ArrayList<>();
			for (String s : getPorts().split("[ ]+")) {
				list.add(stringToPortType(s));
			}
			return list;
		}

		/**
		 * Returns the first token that is all digits, or digits followed by u/U, t/T or f/F with the
		 * suffix removed; "UDP 18190u" gives 18190. With no numeric token the result is 23.
		 */
		public int getPort() {
			for (String s : devicePort.split("[ ]+")) {
				if (s.matches("[0-9]+")) {
					return StringUtil.parseInt(s);
				} else if (s.matches("[0-9]+[uUtTfF]")) {
					return StringUtil.parseInt(s.substring(0, s.length() - 1));
				}
			}
			return 23;
		}

		public PortType getPortType() {
			return portType;
		}

		public String getDriver() {
			return deviceDriver;
		}

		/**
		 * Returns the internal list itself, not a copy.
		 */
		public synchronized List<ValueFormat> getValueFormats() {
			return valueFormats;
		}

		// Quick scan of the header lines; the full parse is done lazily in parse()
		private void firstParse() {
			int n = 0;
			for (String s : definition) {
				if (n++ > 100) {
					return;
				}
				// The keyword is the text before the first space, lowercased, and the value is
				// everything after it, trimmed.
				if (s.length() > 0 && s.charAt(0) == '#') {
					int i = s.indexOf(' ');
					if (i < 0) {
						s = s + " ";
						i = s.length() - 1;
					}
					String cmd = s.substring(0, i).toLowerCase();
					if (cmd.equals("#idstring")) {
						idString = s.substring(i + 1).trim();
					} else if (cmd.equals("#port")) {
						devicePort = s.substring(i + 1).trim();
						int j = devicePort.indexOf(' ');
						if (j < 0) {
							j = devicePort.length();
						}
						// Only the first word of the port text decides the port type.
						portType = stringToPortType(devicePort.substring(0, j));
					} else if (cmd.equals("#name")) {
						deviceName = s.substring(i + 1).trim();
					} else if (cmd.equals("#handle")) {
						handleName = s.substring(i + 1).trim();
					} else if (cmd.equals("#driver")) {
						deviceDriver = s.substring(i + 1).trim();
					} else if (cmd.equals("#metadef")) {
						// A derived definition or template stops the scan here, so header tags
						// after this line are never seen by firstParse.
						metaDefFound = true;
						return;
					} else if (cmd.equals("#meta")) {
						metaFound = true;
						return;
					}
					else if (cmd.equals("#ignore")) {
						return;
					}
					else if (cmd.equals("#cmdsetup") || cmd.equals("#cmdmode") || cmd.equals("#cmdmodecheck")) {
						return;
					}
				}
			}
		}

		public synchronized boolean isParsed() {
			if (parser != null) {
				return true;
			}
			return false;
		}

		/**
		 * The method is idempotent and synchronized. Each branch takes its parameters and rest
		 * text from the LineParser. A keyword whose required parameters are missing falls through
		 * to later branches, and the generic branch then stores whatever text remains.
		 */
		public synchronized void parse() {
			if (isParsed()) {
				return;
			}
			parser = new LineParser(definition);
			String cmd;
			while (!parser.done()) {
				cmd = parser.nextKeyword();
				if (cmd == null)
					continue;

				if (cmd.equalsIgnoreCase("#metaSection")) {
					System.out.println(deviceName + " #metasection is only valid in #meta definitions");
					throw new RuntimeException(deviceName + " #metasection is only valid in #meta definitions");
				} else if (cmd.equalsIgnoreCase("#value") && parser.checkParams(3)) {
					valueFormats.add(
							new ValueFormat(parser.getParam(0), parser.getParam(1), ValueFormat.getFormatter(parser.getParam(2))));
					valueFormatModes.add(parser.getRest());
				} else if (cmd.equalsIgnoreCase("#modeChangeDelay") && parser.checkParams(1)) {
					// A parameter of 2.5 is stored as 2500 ms; text that is not a number throws
					// NumberFormatException out of parse().
					modeChangeDelay = (int) (Double.parseDouble(parser.getParam(0)) * 1000.0);
				} else if (cmd.equalsIgnoreCase("#readingDelay") && parser.checkParams(1)) {
					readingDelay = (int) (Double.parseDouble(parser.getParam(0)) * 1000.0);
				} else if (cmd.equalsIgnoreCase("#resetDelay") && parser.checkParams(1)) {
					resetDelay = (int) (Double.parseDouble(parser.getParam(0)) * 1000.0);
				} else if (cmd.equalsIgnoreCase("#interface") && parser.checkParams(1) && parser.checkRest()) {
					ifaces.put(parser.getParam(0), parser.getRest());
				} else if (cmd.equalsIgnoreCase("#cmdMode") && parser.checkParams(2) && parser.checkRest()) {
					// The parameters are the shown mode name and the name the device reports, and
					// the rest text holds the setup commands.
					functionModes.add(new FunctionMode(parser.getParam(0), parser.getParam(1), parser.getRest()));
				} else if (cmd.equalsIgnoreCase("#cmdMode")) {
					// A #cmdMode without full data adds an empty placeholder. It counts toward
					// haveModes and the two-mode check, but getFunctionModeFromDeviceMode skips it
					// because its name is empty.
					functionModes.add(new FunctionMode("", "", ""));
				} else if (cmd.equalsIgnoreCase("#cmdModeCheck") && parser.checkParams(2) && parser.checkRest()) {
					// The rest text must have at least three lines: a number that is nonzero when
					// the mode is on by default, the setup commands, the disable commands, and
					// optionally the modes required.
					String[] lines = parser.getRest().split("[\n]");
					functionModes.add(new FunctionModeCheck(parser.getParam(0), parser.getParam(1), lines[1].trim(),
							lines[2].trim(),
							StringUtil.parseInt(lines[0].trim()) != 0,
							lines.length > 3 ? lines[3].trim() : ""));
				} else if (cmd.equalsIgnoreCase("#cmdModeGet") && parser.checkParams(1)) {
					functionModes.add(new FunctionModeGet(parser.getParam(0)));
				} else if (cmd.equalsIgnoreCase("#scpiCmd") && parser.checkParams(1) && parser.checkRest()) {
					scpiDefines.put(parser.getParam(0).toLowerCase(), parser.getRest());
					scpiDefinesList.add(parser.getParam(0));
				} else if (cmd.equalsIgnoreCase("#cmdSetup") && parser.checkParams(2)) {
					// Only the first three tokens are passed to SetupFormats.setup, and the third
					// may be null when it is missing.
					parser.checkParams(1);
					parser.checkRest();
					SetupFormats format = SetupFormats.setup(parser.getParam(0), parser.getParam(1), parser.getParam(2),
							parser.getRest());
					if (format != null) {
						setupFormats.add(format);
					}
				} else if (cmd.equalsIgnoreCase("#mayModifyMode") && parser.checkParams(1)) {
					mayModifyFunctionMode.add(parser.getParam(0).toLowerCase());
				} else
				if (parser.checkRest()) {
					// Repeated keywords are stored as "cmd 0", "cmd 1", ...
					if (cmds.get(cmd) != null) {
						int i = 0;
						while (cmds.get(cmd + " " + i) != null) {
							i++;
						}
						cmds.put(cmd + " " + i, parser.getRest());
					} else {
						cmds.put(cmd, parser.getRest());
					}
				}
			}
			// Two or more modes get default getMode/setMode interfaces unless the file defines
			// them, and getMode is added only when a non-empty #askMode exists. getItem re-enters
			// parse() here, which returns at once because the parser is already set.
			if (functionModes.size() >= 2) {
				if ((ifaces.get("getMode") == null) && (getItem("#askMode") != null)
						&& (getItem("#askMode").trim().length() > 0)) {
					ifaces.put("getMode", "[GETMODE]");
				}
				if (ifaces.get("setMode") == null) {
					ifaces.put("setMode", "[SETMODE]");
				}
			}
			// From here on only the parsed maps and lists hold the data.
			definition = null;
		}

		/**
		 * The lookup is case-sensitive and must include the '#', exactly as the keyword appears in
		 * the file.
		 */
		public synchronized String getItem(String item) {
			parse();
			return cmds.get(item);
		}

		public String getItem(String item, String def) {
			String s;
			if ((s = getItem(item)) != null) {
				return s;
			}
			return def;
		}

		/**
		 * The name must be lowercase to match. Like getIFaces, this does not call parse() first.
		 */
		public String getScpiDefine(String name) {
			return scpiDefines.get(name);
		}

		/**
		 * Returns a sorted copy in natural, case-sensitive order, keeping the names as written.
		 */
		public List<String> getScpiDefines() {
			List<String> list = new ArrayList<>();
			list.addAll(scpiDefinesList);
			list.sort(null);
			return list;
		}

		/**
		 * A missing or blank item gives 0; any other text is lowercased and passed to
		 * StringUtil.parseInt.
		 */
		public synchronized int getItemInt(String item) {
			String s = getItem(item);
			if (s == null) {
				return 0;
			}
			s = s.toLowerCase().trim();
			if (s.length() == 0) {
				return 0;
			}
			return StringUtil.parseInt(s);
		}

		public synchronized int getItemInt(String item, int def) {
			String s = getItem(item);
			if (s == null) {
				return def;
			}
			s = s.toLowerCase().trim();
			if (s.length() == 0) {
				return def;
			}
			return StringUtil.parseInt(s);
		}
		
		/**
		 * The item is split on commas and spaces, and each value keeps only its low 8 bits, so 300
		 * becomes 44. A missing or blank item gives null.
		 */
		public synchronized byte[] getItemBytes(String item) {
			String line=getItem(item);
			if ((line==null)||(line.trim().length()==0)) {
				return null;
			}
			String[] s=line.toLowerCase().trim().split("[, ]+");
			byte[] data=new byte[s.length];
			for (int i=0;i<s.length;i++) {
				data[i]=(byte)StringUtil.parseInt(s[i]);
			}
			return data;
		}
	}

	/**
	 * Holds the name shown for the mode, the name the device reports for it, and the commands that
	 * select it.
	 */
	public static class FunctionMode {
		public String name;
		String deviceModeName;
		public String cmdsToSetup;

		FunctionMode(String name, String deviceModeName, String cmdsToSetup) {
			this.name = name;
			this.deviceModeName = deviceModeName;
			this.cmdsToSetup = cmdsToSetup;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name + " " + deviceModeName + " " + cmdsToSetup;
		}
	}

	public static class FunctionModeCheck extends FunctionMode {
		public String cmdsToDisable = "";
		public String modesRequired = "";
		public boolean defaultOn = false;
		public boolean localMode = false;

		/**
		 * The first "[localmode]" marker, matched case-insensitively, is cut from the setup and
		 * disable texts and sets localMode. For example, "VOLT ON[localmode]" becomes "VOLT ON".
		 */
		FunctionModeCheck(String name, String deviceModeName, String cmdsToSetup, String cmdsToDisable,
				boolean defaultOn, String modesRequired) {
			super(name, deviceModeName, cmdsToSetup);
			this.cmdsToDisable = cmdsToDisable;
			this.defaultOn = defaultOn;
			int i = 0;
			if ((i = cmdsToSetup.toLowerCase().indexOf("[localmode]")) >= 0) {
				localMode = true;
				this.cmdsToSetup = this.cmdsToSetup.substring(0, i) +this.cmdsToSetup.substring(i+"[localmode]".length());
			}
			if ((i = cmdsToDisable.toLowerCase().indexOf("[localmode]")) >= 0) {
				localMode = true;
				this.cmdsToDisable = cmdsToDisable.substring(0, i) +cmdsToDisable.substring(i+"[localmode]".length());
			}
			this.modesRequired = modesRequired;
		}

		public String toString() {
			return name + " " + deviceModeName + " " + cmdsToSetup + " - " + cmdsToDisable;
		}
	}

	public static class FunctionModeGet extends FunctionMode {

		/**
		 * Carries only a name; the device mode name and the setup commands are empty.
		 */
		FunctionModeGet(String name) {
			super(name, "", "");
		}

		public String toString() {
			return name;
		}

	}

	/**
	 * Keeps a cursor over the lines. lineIndex is the current line, lineMatch is the line of the
	 * last keyword returned, and linePos is the read position within that line.
	 */
	private static class LineParser {
		private List<String> lines = null;
		private int lineIndex = 0;
		private int lineMatch = -1;
		private String line;
		private int linePos = 0;
		private List<String> params = new ArrayList<String>();
		private String rest = null;

		LineParser(List<String> lines) {
			this.lines = lines;
		}

		public boolean done() {
			if (lineIndex >= lines.size()) {
				return true;
			}
			return false;
		}

		/**
		 * Resets the per-keyword state. If parseRest never ran, the cursor still sits on the
		 * keyword line, which equals lineMatch, so the method steps past it. If parseRest did run,
		 * the cursor already rests on the next keyword. Lines not starting with '#' are skipped,
		 * and null is returned at the end of the list.
		 */
		public String nextKeyword() {
			params.clear();
			rest = null;
			if (lineIndex == lineMatch) {
				lineIndex++;
				if (lineIndex >= lines.size()) {
					return null;
				}
			}
			do {
				line = lines.get(lineIndex).trim();
				if (line.length() > 0 && line.charAt(0) == '#') {
					linePos = line.indexOf(' ');
					if (linePos < 0) {
						linePos = line.length();
					}
					lineMatch = lineIndex;
					return line.substring(0, linePos);
				} else {
					lineIndex++;
				}
			} while (lineIndex < lines.size());
			return null;
		}

		/**
		 * Reads the token between the current position and the next space. It returns false only
		 * when no text is left. An exception is logged and still counts as success.
		 */
		private boolean parseParam() {
			try {
				int i = line.indexOf(' ', linePos + 1);
				if (i < 0) {
					i = line.length();
				}
				if (line.length() < linePos || i <= linePos) {
					return false;
				}
				params.add(line.substring(linePos + 1, i));
				linePos = i;
			} catch (Exception e) {
				System.out.println("Failed parsing cmdSetup: " + line);
				e.printStackTrace(System.out);
			}
			return true;
		}

		// Collects the rest of the keyword line and all following lines up to the next keyword, skipping ';' lines
		private boolean parseRest() {
			rest = "";
			// The rest begins after the last token consumed, so "#init *RST" followed by the line
			// "*CLS" gives "*RST\n*CLS". The scan leaves lineIndex on the next keyword line or
			// past the end.
			if (linePos < line.length()) {
				rest = line.substring(linePos + 1);
			}
			boolean done = false;
			do {
				lineIndex++;
				if (lineIndex < lines.size()) {
					line = lines.get(lineIndex).trim();
					if (line.length() > 0 && line.charAt(0) == '#') {
						done = true;
					} else if (line.length() > 0 && line.charAt(0) != '#' && line.charAt(0) != ';'
							|| line.length() == 0) {
						rest += "\n" + line;
					}
				} else {
					done = true;
				}
			} while (!done);
			rest = rest.trim();
			if (rest.length() > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Stops at the first missing token; tokens read before that stay in params.
		 */
		public boolean checkParams(int n) {
			for (int i = 0; i < n; i++) {
				if (!parseParam()) {
					return false;
				}
			}
			return true;
		}

		public boolean checkRest() {
			return parseRest();
		}

		public String getParam(int i) {
			if (i >= params.size()) {
				return null;
			}
			return params.get(i);
		}

		/**
		 * The rest text is read on demand, so callers can fetch it without calling checkRest
		 * first.
		 */
		public String getRest() {
			if (rest == null) {
				parseRest();
			}
			return rest;
		}
	}

	/**
	 * Holds the loaded devices, the derived definitions waiting to be expanded, and the templates
	 * they may copy from.
	 */
	private List<DeviceDefinition> deviceDefinitions = new ArrayList<DeviceDefinition>();
	private List<MetaEntry> metaDefDefinitions = new ArrayList<ManageDeviceDefinitions.MetaEntry>();
	private List<MetaEntry> metaDefinitions = new ArrayList<ManageDeviceDefinitions.MetaEntry>();
	/**
	 * The name is the file name without its last extension: "abc.txt" becomes "abc". A name whose
	 * only dot is at the start is kept whole.
	 */
	private class MetaEntry {
		String name;
		List<String> list;
		MetaEntry(String name, List<String> list) {
			int i = name.lastIndexOf('.');
			if (i > 0) {
				name = name.substring(0, i);
			}
			this.name = name;
			this.list = list;
		}

	}

	public enum DefinitionType {
		Invalid, Device, MetaDef, Meta
	}

	/**
	 * Names are matched case-insensitively, and numeric ports carry a suffix: "5025" is Socket,
	 * "5025t" Telnet, "5025f" SocketFilter and "5025u" UDP. "USB/HID" is matched with case.
	 * Unrecognised text gives None.
	 */
	public static PortType stringToPortType(String type) {
		type = type.trim();
		if (type.equalsIgnoreCase("Internal") || type.equalsIgnoreCase("none")) {
			return PortType.None;
		} else if (type.equalsIgnoreCase("Serial") || type.equalsIgnoreCase("com")) {
			return PortType.Serial;
		} else if (type.equalsIgnoreCase("Serial fixed baudrate") || type.equalsIgnoreCase("comFixedBaud")) {
			return PortType.SerialFixedBaud;
		} else if (type.equalsIgnoreCase("Serial no baudrate") || type.equalsIgnoreCase("comNoBaud")) {
			return PortType.SerialNoBaud;
		} else if (type.equalsIgnoreCase("Socket?")) {
			return PortType.SocketAuto;
		} else if (type.equalsIgnoreCase("SocketF") || type.matches("[0-9]+[fF]")) {
			return PortType.SocketFilter;
		} else if (type.equalsIgnoreCase("Telnet") || type.matches("[0-9]+[tT]")) {
			return PortType.Telnet;
		} else if (type.equalsIgnoreCase("UDP") || type.matches("[0-9]+[uU]")) {
			return PortType.UDP;
		} else if (type.equalsIgnoreCase("Socket") || type.matches("[0-9]+")) {
			return PortType.Socket;
		} else if (type.equalsIgnoreCase("LXI")) {
			return PortType.LXI;
		} else if (type.equalsIgnoreCase("GPIB")) {
			return PortType.GPIB;
		} else if (type.equalsIgnoreCase("USBHID") || type.matches("USB/HID")) {
			return PortType.USBHID;
		}
		return PortType.None;
	}

	/**
	 * Returns the display name for each type, the reverse of stringToPortType, with None shown as
	 * "Internal".
	 */
	public static String portTypeToString(PortType portType) {
		switch (portType) {
		case None:
			return "Internal";
		case Serial:
			return "Serial";
		case SerialFixedBaud:
			return "Serial fixed baudrate";
		case SerialNoBaud:
			return "Serial no baudrate";
		case SocketAuto:
			return "Socket?";
		case Socket:
			return "Socket";
		case SocketFilter:
			return "SocketF";
		case Telnet:
			return "Telnet";
		case LXI:
			return "LXI";
		case USBHID:
			return "USBHID";
		case GPIB:
			return "GPIB";
		case UDP:
			return "UDP";
		}
		return "??";
	}

	public ManageDeviceDefinitions() {
	}

	/**
	 * A new instance is made for each attempt. It holds the working copy being edited and the
	 * per-block debug flags.
	 */
	private class ProcessMetaDefintion {
		/**
		 * A meta line whose first word is one of these tags replaces every line in the working
		 * copy that starts with the same tag.
		 */
		final String[] directReplaceTags = {
				"#idstring", "#name", "#handle", "#port", "#driver", "#baudrate", "#subdriver", "#usbvendor",
				"#usbproduct", "#usbpoll", "#eol", "#verifydevice", "#helpurl", "#help", "#checksum" };
		private List<String> definition = null;
		private MetaEntry metaDef = null;
		private boolean metaDebug = false;
		private boolean save = false;
		boolean metaSectionsDone = false;

		/**
		 * Logs and throws; process rethrows, and loadDefinitions then drops the entry.
		 */
		private void error(String reason, String line) {
			System.out.println("Error in meta defintion: " + metaDef.name);
			System.out.println("    " + reason);
			if (line != null) {
				System.out.println("    " + line);
			}
			throw new RuntimeException();
		}

		private boolean isDirectReplaceTag(String tag) {
			for (String s : directReplaceTags) {
				if (s.equals(tag)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Section filtering is applied first if it has not run yet. The copy becomes a device only
		 * when it is a valid Device whose name is not taken, and only then is the working copy
		 * cleared.
		 */
		private void saveDefinition() {
			if (definition == null) {
				error("Trying to same a empty definition", null);
			}
			if (!metaSectionsDone) {
				handleMetaSections("");
			}
			if (save) {
				File f = new File(Support.getDataPath() + "/metaOutputDebug.txt");
				try {
					FileUtil.writeFile(f, definition);
				} catch (IOException e) {
				}
				System.out.println("Save debug defintion as: " + f.getPath());
			}
			DeviceDefinition dd = new DeviceDefinition(definition);
			if (dd.getDefintionType() == DefinitionType.Device
					&& findDeviceDefintionFromName(dd.getDeviceName()) == null) {
				deviceDefinitions.add(dd);
				definition = null;
			}
		}

		/**
		 * Called for each #metadef line; any copy still pending is saved first, so one file can
		 * yield several devices. An empty name means the entry's own name. Loaded devices are
		 * searched by exact name, then templates by name ignoring case. When neither matches it
		 * returns false, and the entry is retried later.
		 */
		private boolean getDefinition(String name) {
			if (definition != null) {
				saveDefinition();
			}
			if (name.length() == 0) {
				name = metaDef.name;
			}
			DeviceDefinition dd = findDeviceDefintionFromName(name);
			if (dd != null) {
				definition = new ArrayList<String>();
				definition.addAll(dd.definition);
				return true;
			}
			for (MetaEntry me : metaDefinitions) {
				if (me.name.equalsIgnoreCase(name)) {
					definition = new ArrayList<String>();
					definition.addAll(me.list);
					return true;
				}
			}
			return false;
		}

		/**
		 * Compares the first word of each line ignoring case and replaces every match. When the
		 * tag is absent, nothing is added.
		 */
		private void directReplacement(String tag, String fullLine) {
			if (definition == null) {
				throw new RuntimeException("No source definition found", null);
			}
			tag = tag.toLowerCase();
			for (int i = 0; i < definition.size(); i++) {
				String line = definition.get(i);
				String cmd = "";
				int j = line.indexOf(' ');
				if (j < 0) {
					j = line.length();
				}
				cmd = line.substring(0, j).toLowerCase();
				if (cmd.equals(tag)) {
					definition.set(i, fullLine);
					if (metaDebug) {
						System.out.println(fullLine);
					}
				}
			}
		}

		/**
		 * Removes the first line that starts with the tag, ignoring case, along with the body
		 * lines that follow it up to the next '#' line. Because this is a prefix test, "#init"
		 * also matches "#initdelay".
		 */
		private void removeSection(String tag) {
			if (definition == null) {
				throw new RuntimeException("No source definition found", null);
			}
			tag = tag.toLowerCase();
			int i = 0;
			while (i < definition.size()) {
				String line = definition.get(i).toLowerCase();
				if (line.startsWith(tag)) {
					if (metaDebug) {
						System.out.println("#remove " + tag);
					}
					definition.remove(i);
					while (i < definition.size() && !definition.get(i).startsWith("#")) {
						definition.remove(i);
					}
					break;
				}
				i++;
			}
		}

		/**
		 * Keeps the first matching keyword line and replaces its body with the lines that follow
		 * the #replace line in the meta entry, up to that entry's next '#' line. When no line
		 * matches, nothing changes.
		 */
		private void replaceSection(String tag, int defIndex) {
			if (definition == null) {
				throw new RuntimeException("No source definition found", null);
			}
			tag = tag.toLowerCase();

			for (int i = 0; i < definition.size(); i++) {
				String line = definition.get(i).toLowerCase();
				if (line.startsWith(tag)) {
					i++;
					if (metaDebug) {
						System.out.println("#replace " + tag);
					}
					while (i < definition.size() && !definition.get(i).startsWith("#")) {
						definition.remove(i);
					}
					// Insert the lines following the #replace line in the meta definition
					for (int j = defIndex + 1; j < metaDef.list.size() && !metaDef.list.get(j).startsWith("#"); j++) {
						definition.add(i++, metaDef.list.get(j));
					}
					return;
				}
			}
		}

		/**
		 * Removes every line that starts with the tag, ignoring case.
		 */
		private void removeLine(String tag) {
			if (definition == null) {
				throw new RuntimeException("No source definition found", null);
			}
			int i = 0;

			do {
				tag = tag.toLowerCase();
				String line = definition.get(i).toLowerCase();
				if (line.startsWith(tag)) {
					if (metaDebug) {
						System.out.println("#removeLine " + line);
					}
					definition.remove(i);
				} else {
					i++;
				}
			} while (i < definition.size());
		}

		/**
		 * The search text is the first word or a quoted phrase, and the rest, trimmed, replaces it
		 * literally in every line. For example, '"OUTP ON" OUTP 1' turns "OUTP ON" into "OUTP 1".
		 * A quote that is never closed leaves the copy unchanged.
		 */
		private void replaceText(String params) {
			String word = "";
			int i;
			if (params.charAt(0) == '"') {
				i = params.indexOf('"', 1);
				if (i < 0) {
					return;
				}
				word = params.substring(1, i);
			} else {
				i = params.indexOf(' ');
				if (i < 0) {
					i = params.length();
				}
				word = params.substring(0, i);
			}
			String replacement = params.substring(i + 1).trim();
			for (int j = 0; j < definition.size(); j++) {
				String originalLine = definition.get(j);
				String line = originalLine.replace(word, replacement);
				if (!line.equals(originalLine)) {
					definition.set(j, line);
					if (metaDebug) {
						System.out.println("#ReplaceText to " + line);
					}
				}
			}
		}

		// Keeps only the #metasection blocks whose required sections are all selected
		private void handleMetaSections(String sections) {
			// This may run once per #metadef block, and the implicit call from saveDefinition
			// counts as that run.
			if (metaSectionsDone) {
				System.out.println("Multiple #sections specificed in the same #metadef");
				throw new RuntimeException("Multiple #sections specificed in the same #metadef");
			}
			Set<String> sec = new HashSet<String>();
			for (String s : sections.trim().toLowerCase().split("[;, ]+")) {
				if (s.length() > 0) {
					sec.add(s);
				}
			}
			List<String> newdef = new ArrayList<String>();
			boolean include = true;
			// Lines before the first #metasection are always kept, and the #metasection lines
			// themselves are dropped. With "#sections a,b", blocks marked "a" or "a b" are kept,
			// blocks marked "c" are dropped, and a marker that lists no sections always includes
			// its block.
			for (String line : definition) {
				if (line.toLowerCase().startsWith("#metasection")) {
					Set<String> reqSec = new HashSet<String>();
					for (String s : line.substring("#metasection".length()).trim().toLowerCase().split("[,; ]+")) {
						if (s.length() > 0) {
							reqSec.add(s);
						}
					}
					include = true;
					for (String name : reqSec) {
						if (!sec.contains(name)) {
							include = false;
							break;
						}
					}
					if (metaDebug) {
						System.out.println(line + (include ? "  --Include--" : "  --Exclude--"));
					}
				} else {
					if (include) {
						newdef.add(line);
					}
				}
			}
			definition = newdef;
			metaSectionsDone = true;
		}

		/**
		 * Walks the meta lines in order. Each line's first word, lowercased, chooses an action on
		 * the working copy. Returns false when a base definition is not loaded yet, so the caller
		 * can retry.
		 */
		boolean process(MetaEntry metaDef) {
			try {
				definition = null;
				metaSectionsDone = false;
				this.metaDef = metaDef;
				String cmd = "";
				String params = "";
				for (int defIndex = 0; defIndex < metaDef.list.size(); defIndex++) {
					String line = metaDef.list.get(defIndex);
					
					int i = line.indexOf(' ');
					if (i < 0) {
						i = line.length();
					}
					cmd = line.substring(0, i).toLowerCase();
					params = line.substring(i).trim();
					if (cmd.equals("#metadef")) {
						if (!getDefinition(params)) {
							return false;
						}
						// The debug and section flags start fresh for each #metadef block.
						metaDebug = false;
						metaSectionsDone = false;
						save = false;
					} else if (cmd.equals("#replace")) {
						replaceSection(params, defIndex);
					} else if (cmd.equals("#sections")) {
						handleMetaSections(params);
					} else if (cmd.equals("#remove")) {
						removeSection(params);
					} else if (cmd.equals("#removeline")) {
						removeLine(params);
					} else if (cmd.equals("#replacetext")) {
						replaceText(params);
					} else if (cmd.equals("#metadebug")) {
						metaDebug = true;
						save = params.equalsIgnoreCase("save");
						System.out.println("#metaDebug on " + metaDef.name);
					} else if (isDirectReplaceTag(cmd)) {
						directReplacement(cmd, line);
					}
				}
				// Finishes the last block the same way a following #metadef would.
				if (!metaSectionsDone) {
					handleMetaSections("");
				}
				saveDefinition();
				return true;
			} catch (Exception e) {
				if (metaDebug) {
					e.printStackTrace(System.out);
				}
				throw e;
			}
		}
	}


	/**
	 * Sorted in natural, case-sensitive order.
	 */
	public List<String> getDeviceList() {
		List<String> deviceList = new ArrayList<String>();
		for (DeviceDefinition def : deviceDefinitions) {
			deviceList.add(def.deviceName);
		}
		deviceList.sort(null);
		return deviceList;
	}

	/**
	 * Matches a substring ignoring case and sorts the result ignoring case.
	 */
	public List<String> getFilteredDeviceList(String filter) {
		List<String> deviceList = new ArrayList<String>();
		filter = filter.toLowerCase();
		for (DeviceDefinition def : deviceDefinitions) {
			if ((def.deviceName.toLowerCase().contains(filter))) {
				deviceList.add(def.deviceName);
			}
		}
		deviceList.sort(new Comparator<String>() {
			public int compare(String first, String second) {
				return (first.toLowerCase().compareTo(second.toLowerCase()));
			}
		});
		return deviceList;
	}

	/**
	 * A TreeSet sorts the entries and drops duplicates. Each definition that has an all-digit port
	 * token adds its whole port text.
	 */
	public Collection<String> getDeviceSocketPorts() {
		Set<String> ports = new TreeSet<String>();
		for (DeviceDefinition def : deviceDefinitions) {
			for (String s : def.devicePort.split("[ ]+")) {
				if (s.matches("[0-9]+")) {
					ports.add(s);
				}
			}
		}
		return ports;
	}

	/**
	 * The first definition loaded with a given name wins, and later files with that name are
	 * ignored. Files that do not parse are dropped without an error.
	 */
	public void loadDefinitions(File f) {
		try {
			List<String> list = FileUtil.readFileAsListAutoCharset(f, ";", true, false);
			DeviceDefinition dd = new DeviceDefinition(list);
			switch (dd.getDefintionType()) {
			case Device:
				if (findDeviceDefintionFromName(dd.getDeviceName()) == null) {
					deviceDefinitions.add(dd);
				}
				break;
			case MetaDef:
			{
				// A #meta part in the same file is split off as its own meta definition
				for (int i = 0; i < list.size(); i++) {
					// Only a line that is exactly "#meta" matches. Everything below it becomes the
					// template, and the list is cut back to the part above. Both entries get the
					// same base name, so an empty #metadef name copies this template.
					if (list.get(i).toLowerCase().equals("#meta")) {
						final List<String> metaList = new ArrayList<>();
						for (int j = i + 1; j < list.size(); j++) {
							metaList.add(list.get(j));
						}
						while (list.size() > i) {
							list.remove(list.size() - 1);
						}
						metaDefinitions.add((new MetaEntry(f.getName(), metaList)));
						break;
					}
				}
			}
				metaDefDefinitions.add(new MetaEntry(f.getName(), list));
				break;
			case Meta:
				metaDefinitions.add(new MetaEntry(f.getName(), list));
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Reads only the top level of the directory and takes names ending in ".txt" regardless of
	 * case. A path that is not a directory is ignored.
	 */
	public void loadDefinitions(String path) {
		try {
			File defDir = new File(path);
			if (!defDir.isDirectory())
				return;
			for (File f : defDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fname) {
					return fname.toLowerCase().endsWith(".txt");
				}
			})) {
				loadDefinitions(f);
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public void loadDefinitions() {
		// Once any device is loaded, later calls do nothing.
		if (deviceDefinitions.size() > 0) {
			return;
		}
		// The device path is loaded before the program's Devices folder, so a definition there
		// takes precedence over one with the same name.
		loadDefinitions(Support.getDevicePath());
		loadDefinitions(Support.getProgramPath() + "/Devices");
		// Meta definitions may depend on each other; retry until a full pass makes no progress
		int n = metaDefDefinitions.size();
		ProcessMetaDefintion pmd;
		// n is the number of failures still allowed since the last success: a success resets it,
		// and a failure moves the entry to the end. With [A, B] where A needs B: A fails, leaving
		// n=1; B succeeds, resetting n to 1; then A succeeds. An exception drops the entry for
		// good.
		while (metaDefDefinitions.size() > 0 && n > 0) {
			pmd = new ProcessMetaDefintion();
			try {
				if (pmd.process(metaDefDefinitions.get(0))) {
					metaDefDefinitions.remove(0);
					n = metaDefDefinitions.size();
				} else {
					metaDefDefinitions.add(metaDefDefinitions.remove(0));
					n--;
				}
			} catch (Exception e) {
				metaDefDefinitions.remove(0);
				n = metaDefDefinitions.size();
			}
		}
		if (Support.listDevices) {
			System.out.println("Total " + deviceDefinitions.size() + " devices");
			System.out.println("");
			StringBuilder sb = new StringBuilder();
			List<String> list = new ArrayList<String>();
			for (DeviceDefinition def : deviceDefinitions) {
				list.add(def.getDeviceName());
			}
			list.sort(null);
			for (String s : list) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(s);
			}
			System.out.println(sb.toString());
		}
	}

	/**
	 * Compares the exact, case-sensitive text against the trimmed name.
	 */
	public DeviceDefinition findDeviceDefintionFromName(String deviceName) {
		for (DeviceDefinition dd : deviceDefinitions) {
			if (deviceName.equals(dd.getDeviceName())) {
				return dd;
			}
		}
		return null;
	}

	/**
	 * Returns the first definition whose id string is a prefix of the given id, so the load order
	 * decides ties.
	 */
	public DeviceDefinition findDeviceDefintionFromId(String id) {
		for (DeviceDefinition dd : deviceDefinitions) {
			if (id.startsWith(dd.getIdName())) {
				return dd;
			}
		}
		return null;
	}

	/**
	 * The id string is split on commas. The first part is tested for the manufacturer and the
	 * second for the model, both as substrings ignoring case.
	 */
	public DeviceDefinition findDeviceDefintionFromManufacturerModel(String manufacturer, String model) {
		manufacturer = manufacturer.toLowerCase();
		model = model.toLowerCase();
		for (DeviceDefinition dd : deviceDefinitions) {
			String[] parts = dd.getIdName().split("[,]");
			if (parts[0].toLowerCase().contains(manufacturer)) {
				if (parts.length > 1 && parts[1].toLowerCase().contains(model)) {
					return dd;
				}
			}
		}
		return null;
	}

	public DeviceDefinition findDeviceDefintionFromHandle(String handle) {
		// Everything from the first underscore on is dropped, so "ABC_2" searches for "ABC". Names
		// are checked in sorted order.
		int i = handle.indexOf('_');
		if (i >= 0) {
			handle = handle.substring(0, i);
		}
		for (String s : getDeviceList()) {
			DeviceDefinition def = findDeviceDefintionFromName(s);
			if (def != null) {
				if (def.getHandleName().equalsIgnoreCase(handle)) {
					return def;
				}
			}
		}
		return null;
	}

	/**
	 * Lacking a #port line, this definition would be classified as Invalid. It is built directly
	 * and never added to the list.
	 */
	public static ManageDeviceDefinitions.DeviceDefinition getDeviceDefinitionUnknown() {
		List<String> list = new ArrayList<>();
		list.add("#idString Unknown device");
		list.add("#name Unknown device");
		list.add("#handle xx");
		return new ManageDeviceDefinitions.DeviceDefinition(list);
	}

	public static String SearchPortsString = "searchPorts: ";

}
