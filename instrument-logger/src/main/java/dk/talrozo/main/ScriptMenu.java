/*
 * Builds the script menu from script text files in the script folder plus a bundled system
 * library, and keeps every script found in memory for lookup by name. A daemon thread started by
 * the constructor reads each file, and `parse` cuts it into scripts at each `#scriptMenu` or
 * `#scriptScript` line. `addItem` then files each script as a `ScriptEntry` in one of two maps
 * keyed by its lowercase name. Only after `scriptsLoaded` is set does `add` build Swing submenus,
 * checking each script's tags against the loaded devices, the database and the logging state.
 * `saveScript` writes a new script file and registers it at once, and `reload` clears both maps
 * and reads everything again.
 */
package dk.talrozo.main;

import dk.talrozo.script.Script;
import dk.talrozo.util.FileUtil;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class ScriptMenu {
	// Scripts with a menu path this deep or deeper are not added to the menu
	private static final int MAX_MENU_DEPTH = 10;
	
	// -------------------------- Script Tags --------------------------
	// #scriptMenu: A script with this tag will get added to the menu
	// #scriptScript: Same as #scriptMenu but will not add any menu item, instead used as normal script function
	// #scriptSystemVersion: Minimum SystemVersion for this script to be valid
	// #scriptDevices: Required devices for this script
	// #scriptHandles: Required device handles for this script to be shown in the menu
	// #scriptInterface: Required interfaces for this script to be shown in the menu
	// #scriptTable: Required database column names
	// #scriptNoLog: Prevent the script from being shown in the menu if interface is logging
	// #autorun: Script which will be automatically invoked
	// #scriptShowImage: Show specified image(s)
	
	private static final String SCRIPT_MENU_TAG = "#scriptMenu";
	private static final String ScriptScript = "#scriptScript";
	private static final String ScriptSystemVersion = "#scriptSystemVersion";
	private static final String ScriptDevices = "#scriptDevices";
	private static final String ScriptHandles = "#scriptHandles";
	private static final String ScriptNoLog = "#scriptNoLog";
	private static final String ScriptInterface = "#scriptInterface";
	private static final String ScriptTable = "#scriptTable";
	private static final String ScriptAutorun = "#autorun";
	private static final String ScriptShowImage = "#scriptShowImage";
	
	
	/**
	 * One script cut out of a file. The script is held as its trimmed lines, with the tag line
	 * first, and tags are read from those lines on demand rather than cached.
	 */
	public class ScriptEntry {
		private String name;
		private File file;
		private List<String> script;

		/**
		 * This expects at least one non-blank line. Every caller passes either a list of three or
		 * more lines from `addItem` or a list that starts with the menu tag line.
		 */
		private ScriptEntry(File file, String name, List<String> script) {
			this.file = file;
			this.name = name;
			// Strip trailing blank lines
			while (script.get(script.size() - 1).trim().isEmpty()) script.remove(script.size() - 1);
			this.script = script;
		}

		public List<String> getScriptList() {
			return script;
		}
		
		public boolean isEmptry() {
			// Script file does not contain any script at all
			if (getFilteredScript().length() == 0) return true;
			return false;
		}

		public boolean isMenuEntry() {
			// Script file includes menu specified
			if (getMenuNames() != null) return true;
			return false;
		}
		
		public String getName() {
			return name;
		}

		/**
		 * The menu path is split on runs of semicolons, so "#scriptMenu Tools;;Meter" gives
		 * ["Tools", "Meter"]. The caller trims each part.
		 */
		public String[] getMenuNames() {
			String scriptMenu = findTag(SCRIPT_MENU_TAG);
			return !hasTag(SCRIPT_MENU_TAG) ? null : scriptMenu.split("[;]+");
		}

		public boolean isSystem() {
			return file.getName().equals("ScriptLibrary.dat");
		}

		public String getFileName() {
			return isSystem() ? "<System>" : file.getName();
		}
		
		public File getFile() {
			return file;
		}
		
		public int getSize() {
			return script.size();
		}

		/**
		 * Builds a short label for the script's tags. A `#scriptScript` tag alone gives "Script",
		 * and interface plus table tags give "IF, Table". No tags give an empty string.
		 */
		public String getFilters() {
			StringBuilder sb = new StringBuilder();
			
			if ( hasTag(ScriptScript) ) {
				return "Script";
			}

			if ( hasTag(ScriptInterface) ) {
				sb.append("IF");
			}
			if ( hasTag(ScriptTable) ) {
				if (sb.length() > 0) sb.append(", ");
				sb.append("Table");
			}
			if ( hasTag(ScriptHandles) ) {
				if (sb.length() > 0) sb.append(", ");
				sb.append("Handles");
			}
			if ( hasTag(ScriptNoLog) ) {
				if (sb.length() > 0) sb.append(", ");
				sb.append("NoLog");
			}
			return sb.toString();
		}
		
		/**
		 * Only the first 15 lines are searched, so tags placed lower are not seen here. A missing
		 * tag returns an empty string.
		 */
		private String findTag(String tag) {
			tag = tag.toLowerCase();
			
			for (int i = 0; i < Math.min(15, script.size()); i++) {
				String line = script.get(i).trim();
				if (line.toLowerCase().startsWith(tag)) {
					return line.substring(tag.length()).trim();
				}
			}
			return "";
		}

		private boolean hasTag(String tag) {
			tag = tag.toLowerCase();
			
			for (int i = 0; i < Math.min(15, script.size()); i++) {
				String line = script.get(i).trim();
				if (line.toLowerCase().startsWith(tag)) {
					return true;
				}
			}
			return false;
		}

		public String getScript() {
			StringBuilder sb = new StringBuilder();
			for (String line : script) {
				sb.append(line);
				sb.append('\n');
			}
			return sb.toString();		
		}
		
		/**
		 * Returns the script without its tag lines so it can be run as plain code.
		 * `#scriptShowImage` lines are kept. The lines are already trimmed by `parse`, so the
		 * prefix test works even when the file had indented tags.
		 */
		public String getFilteredScript() {
			StringBuilder sb = new StringBuilder();
			for (String line : script) {
				String lineLC = line.toLowerCase();
				if (lineLC.startsWith(SCRIPT_MENU_TAG.toLowerCase())) continue;
				if (lineLC.startsWith(ScriptSystemVersion.toLowerCase())) continue;
				if (lineLC.startsWith(ScriptInterface.toLowerCase())) continue;
				if (lineLC.startsWith(ScriptScript.toLowerCase())) continue;
				if (lineLC.startsWith(ScriptAutorun.toLowerCase())) continue;
				if (lineLC.startsWith(ScriptHandles.toLowerCase())) continue;
				if (lineLC.startsWith(ScriptTable.toLowerCase())) continue;
				if (lineLC.startsWith(ScriptNoLog.toLowerCase())) continue;
				if (lineLC.startsWith(ScriptDevices.toLowerCase())) continue;
				sb.append(line);
				sb.append('\n');
			}
			return sb.toString();		
		}
		
		/**
		 * Only the first 10 lines are checked. The constant is already lowercase, so comparing it
		 * with the lowercased line matches any letter case.
		 */
		public boolean isAutorun() {
			for (int i = 0; i < Math.min(script.size(), 10); i++) {
				String line = script.get(i).trim();
				if (line.toLowerCase().startsWith(ScriptAutorun)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Scans every line, not just the header, and returns false as soon as one requirement is
		 * unmet.
		 */
		public boolean includeScriptInMenu() {
			for (String line : script) {
				String lineLower = line.toLowerCase();

				if (lineLower.startsWith(ScriptInterface.toLowerCase())) {
					//	#scriptInterface HK-DEV Get Set
					line = line.substring(ScriptInterface.length()).trim();

					final String[] items = line.split("[ ;,]+");
					// The first item is a device name. A script expression resolves it to a
					// handle, which must belong to a loaded interface. Every further item must be
					// one of that interface's keys, so "#scriptInterface HK-DEV Get Set" needs
					// both Get and Set.
					final String handle = new Script().expression("getDevice(\"" + items[0] + "\")").asString();

					DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(handle);
					if (di == null) return false;

					for (int i = 1; i < items.length; i++) {
						// If any requested interface entry is missing, do not show the script in the menu
						if (!di.getIFaces().containsKey(items[i])) return false;
					}					
				}
				else if (lineLower.startsWith(ScriptHandles.toLowerCase())) {
					//	#scriptHandles HK-DEV
					line = line.substring(ScriptHandles.length()).trim();

					final String[] items = line.split("[ ;,]+");
					for (String handle : items) {
						DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(handle);
						if (di == null) return false;
					}
				}
				else if (lineLower.startsWith(ScriptTable.toLowerCase())) {
					// Any table tag needs a non-empty database, even one with no column list. Each
					// listed column must exist in the header.
					if (Support.dataBase.rows() == 0) return false;
					
					//	#scriptTable Column,Column2,Column3
					line = line.substring(ScriptTable.length()).trim();
					if (line.isEmpty()) continue;
					
					final String[] items = line.split("[ ;,]+");
					for (String columns : items) {
						if (Support.dataBase.header().getIndex(columns) < 0) return false;
					}
				}
				else if (lineLower.startsWith(ScriptNoLog.toLowerCase())) {
					if (InterfaceThreads.isLogging()) return false;
				}
			}
			
			return true;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Menu scripts keyed by lowercase menu path. This map is sorted, so scripts that share a
	 * submenu prefix come out next to each other, which `add` relies on to reuse submenus.
	 */
	private Map<String, ScriptEntry> menuScripts = new ConcurrentSkipListMap<String, ScriptEntry>();
	/**
	 * Scripts tagged `#scriptScript`, which can be called by name but never get a menu item.
	 */
	private Map<String, ScriptEntry> scriptScripts = new ConcurrentHashMap<String, ScriptEntry>();
	
	public List<ScriptEntry> getScriptList(boolean includeHidden, boolean includeSystem) {
		List<ScriptEntry> list = new ArrayList<ScriptEntry>();
		for (ScriptEntry se : menuScripts.values() ) {
			if (  !includeSystem) {
				if (se.isSystem()) continue;
			}
			list.add(se);
		}
		
		if (includeHidden) {
			for (ScriptEntry se : scriptScripts.values() ) {
				if (  !includeSystem) {
					if (se.isSystem()) continue;
				}
				list.add(se);
			}
		}
		return list;
	}

	/**
	 * Does the same work as the entry's `findTag`, but on a raw line list before any `ScriptEntry`
	 * exists.
	 */
	private String findTag(String tag, List<String> script) {
		tag = tag.toLowerCase();
		for (int i = 0; i < Math.min(15, script.size()); i++) {
			String line = script.get(i).trim();
			if (line.toLowerCase().startsWith(tag)) {
				return line.substring(tag.length()).trim();
			}
		}
		return "";
	}
	
	// Add script to list
	private void addItem(File f, List<String> script) {
		// Scripts of fewer than three lines are dropped.
		if (script.size() < 3) return;

		String ver = findTag(ScriptSystemVersion, script);
		// Scripts that ask for a higher system version than `formattedVersion` are skipped. The
		// check compares the two formatted strings.
		if (ver.length() > 0) {
			ver = Support.formatVersion(ver);
			// Skip adding parts with too high version
			if (ver.compareTo(formattedVersion) > 0) return;
		}

		// Format: #scriptMenu abc;def;ghi;jkl
		String line = script.get(0);
		// The name is everything after the first space of the tag line, so "#scriptMenu
		// Tools;Meter" is stored under "tools;meter".
		int i = line.indexOf(' ');
		if (i < 0) return;	// Invalid format
		
		line = line.substring(i + 1).trim();
		
		if (findTag(ScriptScript, script).isEmpty()) {
			// Ignore duplicate script items
			if (menuScripts.containsKey(line.toLowerCase())) return;

			menuScripts.put(line.toLowerCase(), new ScriptEntry(f, line, script));
		}
		else {
			// Ignore duplicate script items
			if (scriptScripts.containsKey(line.toLowerCase())) return;

			scriptScripts.put(line.toLowerCase(), new ScriptEntry(f, line, script));
		}
	}
	
	public static void showImage(List<String> script) {
		List<String> images = new ArrayList<String>();

		for (String line : script) {
			if (line.toLowerCase().startsWith(ScriptShowImage.toLowerCase())) {
				// The extra character skipped after the tag is the separator before the image
				// list. The list is split with quotes respected, so names containing spaces stay
				// whole.
				line = line.substring(Math.min(line.length(), ScriptShowImage.length()+1)); 
				for (String s : Support.splitWithQuotes(line)) images.add (s);
			}
		}
		if (images.size() > 0) {
			PopupImage pi = PopupImage.getPopup();
			pi.setShowFirstLoaded();
			for (String s : images) pi.addImage(s);
			pi.showDefault(false);
		}
	}

	/**
	 * The lookup is case-insensitive, and menu scripts are searched before `#scriptScript` ones.
	 */
	public ScriptEntry getScript(String id, boolean showImage) {
		ScriptEntry pgm = menuScripts.get(id.toLowerCase()); 
		if (pgm == null) pgm = scriptScripts.get(id.toLowerCase());

		if (pgm == null) return null;
		
		if (showImage) showImage(pgm.getScriptList());
		
		return pgm;
	}
	
	// Parse list for scripts
	private void parse(File f, List<String> list) {
		// Stays null until the first tag line, so any text before the first script in a file is
		// ignored.
		List<String> script = null;
		String line;
		
		for (int i = 0; i < list.size(); i++) {
			line = list.get(i).trim();
			
			// A tag line closes the script being collected and opens a new one that starts with
			// that tag line.
			if (line.toLowerCase().startsWith(SCRIPT_MENU_TAG.toLowerCase()) || line.toLowerCase().startsWith(ScriptScript.toLowerCase())) {
				// Add previously script
				if (script != null) {
					addItem(f, script);
				}
				// Initialize script list
				script = new ArrayList<String>();
			}

			// Add lines if script is active
			if (script != null) {
				script.add(line);
			}
		}
		// Add the last script in list
		if (script != null) {
			addItem(f, script);
		}
	}

	/**
	 * Each item's action command is `menuId` followed by the script's lowercase key, so the
	 * listener can pass the rest of the command to `getScript`.
	 */
	public void add(Container menu, String menuId, ActionListener listener) {
		// Not ready yet?
		if (!scriptsLoaded) return;
		
		JMenuItem mi = null;
		// Holds the chain of submenus used by the previous item, with index i at depth i. It lets
		// the next item, which sorts next to it, reuse matching levels.
		JMenu[] mn = new JMenu[MAX_MENU_DEPTH+1];
		
		for (String key : menuScripts.keySet()) {
			// No script menu if required resources are missing
			if (!menuScripts.get(key).includeScriptInMenu()) continue;

			ScriptEntry script = menuScripts.get(key);
			String s[] = script.getMenuNames();

			// Trim menu names
			for (int i = 0; i < s.length; i++) s[i] = s[i].trim();
			// If menu is too deep, do not include the script
			if (s.length >= MAX_MENU_DEPTH) continue;
			
			for (int i = 0; i < s.length-1; i++) {
				// A new submenu is made at the first level whose name differs, and all deeper
				// slots are cleared. For example, "a;b;x" builds A > B, then "a;b;y" reuses both,
				// while "a;c;z" keeps A and makes a new C.
				if ( mn[i] == null || !mn[i].getText().equalsIgnoreCase(s[i]) ) {
					mn[i] = new FontAdjust.FontMenu(s[i]);
					if (i == 0) menu.add(mn[i]);
					else mn[i - 1].add(mn[i]);
					for (int j = i + 1; j < mn.length; j++) mn[j] = null;
				}
			}
			// The leaf name ends in " >>" for autorun scripts. A one-part path goes straight into
			// `menu`, and longer paths go under the deepest submenu.
			mi = new FontAdjust.FontMenuItem(s[s.length-1] + (script.isAutorun() ? " >>" : ""));
			mi.setActionCommand(menuId + key);
			mi.addActionListener(listener);
			if (s.length == 1) menu.add(mi);
			else mn[s.length-2].add(mi);
		}
	}

	private volatile boolean scriptsLoaded = false;
	private Thread loaderThread;
	
	public boolean isScriptsLoaded() {
		return scriptsLoaded;
	}
	
	/**
	 * Holds the same monitor as `loadScripts`, so a reload waits for a running load to finish
	 * before it clears the maps.
	 */
	public synchronized void reload() {
		scriptsLoaded = false;
		menuScripts.clear();
		scriptScripts.clear();
		loadScripts();
	}
	
	private synchronized void loadScripts() {
		File path = new File(Support.getScriptPath());
		
		if (path.exists()) {
			// Accepts any file whose name ends in "script.txt" in any letter case. A file that
			// cannot be read is reported and skipped, so the other files still load.
			for (File f : path.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().matches("(?i).*script\\.txt");
				}
			} 
			)) {
				try {
					List<String> list = FileUtil.readFileAsListAutoCharset(f);
					parse(f, list);
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			}
		}
		
		// Parse system scripts
		parse(new File(Support.getConfigPath() + "/ScriptLibrary.dat"), HelpLoader.getFile("/pic/Projects/TestController/ScriptLibrary.dat", Support.getConfigPath() + "/ScriptLibrary.dat") );
		
		// Set only after the system library is parsed, so `add` builds nothing until both sources
		// are in the maps.
		scriptsLoaded = true;
	}
	
	// ------------------------------------------------------------
	private String formattedVersion = Support.formatVersion("2.43");
	
	ScriptMenu() {
		// Loading runs off the calling thread at low priority. As a daemon, it does not keep the
		// program alive.
		loaderThread = new Thread() {
			@Override
			public void run() {
				loadScripts();
			}
		};
		loaderThread.setDaemon(true);
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		loaderThread.start();
	}

	public boolean fileExists(String filename) {
		// Uses the same `<name>Script.txt` path that `saveScript` writes.
		File f = new File(Support.getScriptPath() + "/" + filename + "Script.txt");
		return f.exists();
	}
	
	public void saveScript(String filename, String menuName, List<String> list, boolean edit) {
		File path = new File(Support.getScriptPath());
		
		path.mkdir();
		
		// Puts the menu tag in front of the caller's list, which changes that list. It then
		// becomes both the file's content and the new entry's script.
		list.add(0, SCRIPT_MENU_TAG + " " + menuName);
		
		File f = new File(path.getPath() + "/" + filename + "Script.txt");
		try {
			FileUtil.writeFileAutoCharset(f, list);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(Main.main.frame, "Failed to save script", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Unlike `addItem`, this replaces any entry that already has the same menu name.
		menuScripts.put(menuName.toLowerCase(), new ScriptEntry(f, menuName, list));
		
		if (!edit) return;
		
		// Attempt to open for editing
		try {
		    Desktop dt = Desktop.getDesktop();
		    if (dt != null) {
		    	dt.open(f);
		    }
		}
		catch (Exception ex) {
		}		
	}
	
	public void openDirectory() {
		try {
		    Desktop dt = Desktop.getDesktop();
		    if (dt != null) {
		    	dt.open(new File(Support.getScriptPath()));
		    }
		}
		catch (Exception ex) {
		}		
	}
}
