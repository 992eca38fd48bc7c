/*
 * Interprets a line-based command language for instruments, data logging and charts.
 * processCommands sorts each line into one of four kinds: comments start with ';', system commands
 * start with '#', script expressions start with '=' (or every line while calc mode is on), and
 * anything else goes to a device selected by a "handle:" prefix. A program is a list of lines run
 * by CmdEnvironment.run, whose line counter is moved by #if, #while and #foreach.
 * BackgroundCommands threads host such runs, and each running environment is listed in
 * cmdEnvironments so #stopScript can reach all of them. Commands that touch Swing go through
 * syncCommand, which runs them on the event dispatch thread while the calling script thread waits
 * on a semaphore. The event dispatch thread is treated as the interactive command line: waiting
 * and flow-control commands are ignored there, and slow work is handed to a background script.
 */
package dk.talrozo.main;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.comm.VXI11Discovery;
import dk.talrozo.database.DataBase;
import dk.talrozo.database.Exporter;
import dk.talrozo.database.Importer;
import dk.talrozo.devices.LoadDeviceConfig;
import dk.talrozo.main.InterfaceThreads.DeviceThread;
import dk.talrozo.main.InterfaceThreads.ThreadCommand;
import dk.talrozo.panels.BasicPanel;
import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.CharacterEscapes;
import dk.talrozo.util.FileUtil;
import dk.talrozo.util.InputPopup;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * All members are static and share one "foreground" background job slot, one async handler and the
 * registry of running environments, so every caller (UI, scripts, async threads) sees the same
 * state.
 */
public class CommandProcessor {

	/**
	 * Thread of the single background job started from the command line or by runBackground;
	 * isBackground reports whether it is still alive, and a second start is refused while it is.
	 */
	private static BackgroundCommands backgroundCommands = null;
	/**
	 * Environment of that background job; it is replaced when a script is started from the event
	 * dispatch thread, reused by runBackground, and read by isRestore and clearRestore.
	 */
	private static CmdEnvironment backgroundCmdEnvironment = new CmdEnvironment();
	/**
	 * Created lazily by the first #async or #asyncCmd and then shared by all environments; its
	 * waitDone is what a bare #async blocks on.
	 */
	private static AsyncHandler asyncHandler = null;

	/**
	 * Every CmdEnvironment adds itself here when run() starts and removes itself in a finally
	 * block, so the set size is the number of programs currently executing; command-line input
	 * processed directly, outside run(), is never counted.
	 */
	private static Set<CmdEnvironment> cmdEnvironments = Collections.synchronizedSet(new HashSet<CmdEnvironment>());

	/**
	 * Add script functions runScript, runScriptAsync and plot
	 */
	public static void addFunctions() {

		/* Run script - maximum 1 background job from the command line */
		Functions.gf().add(new Functions.Func("runScript") {
			// Script function runScript(name, args...): name is resolved by loadScript, and any
			// further arguments become the array variable "params" of the started program.
			@Override
			public Var execute(Script callingScript, List<Var> params) {
				// An empty argument list is reported through invalidNumberOfParams with the usage
				// text; a name that resolves to no text or only whitespace returns false without
				// running anything.
				if (params.size() == 0)
					invalidNumberOfParams(callingScript, "name{, params...}");

				// loadScript accepts literal "#..." text, a script menu entry or a file, and
				// returns null when none of these match.
				String script = loadScript(params.get(0).asString());
				if (script == null || script.trim().length() == 0)
					return Var.createValue(false);

				// On the event dispatch thread the script becomes the single background job so the
				// caller is not blocked; on any other thread it runs inline, and this call returns
				// only after the program has finished.
				if (SwingUtilities.isEventDispatchThread()) {
					// Only one command-line background job may run at a time; the request is
					// logged and dropped instead of queued.
					if (isBackground()) {
						InterfaceThreads.log(";; A background job is already running, this request is ignored");
						return Var.createValue(false);
					}

					/* Run in background */
					backgroundCmdEnvironment = new CmdEnvironment();
					// Arguments after the name are collected in order through cloneSimple, so
					// runScript("x", 5, "a") gives params[0] = 5 and params[1] = "a".
					if (params.size() > 1) {
						Var p = Var.createArray();
						backgroundCmdEnvironment.script.addLocalVar("params", p);
						for (int i = 1; i < params.size(); i++)
							p.addVar(params.get(i).cloneSimple());
					}

					// Command echo is off, so the lines of a called script are not copied to the
					// log.
					backgroundCmdEnvironment.logCmds = false;
					// The BackgroundCommands constructor starts the thread at once; keeping the
					// reference is what lets isBackground refuse a second job.
					backgroundCommands = new BackgroundCommands(backgroundCmdEnvironment, StringUtil.stringToList(script, "\n"));
				} else {
					// Inline path: a fresh environment whose Script is built from the calling
					// script, so the child program is evaluated in relation to its caller.
					CmdEnvironment pgm = new CmdEnvironment();
					pgm.script = new Script(callingScript);
					if (params.size() > 1) {
						Var p = Var.createArray();
						pgm.script.addLocalVar("params", p);
						for (int i = 1; i < params.size(); i++)
							p.addVar(params.get(i).cloneSimple());
					}
					// initProgram must come before run(): it installs the line list and resets the
					// device handle, the while stack, the restore flag and the stop flag.
					pgm.initProgram(StringUtil.stringToList(script, "\n"));
					pgm.logCmds = false;
					pgm.run();
				}
				// True only means the script was started (background path) or completed (inline
				// path); the program's own results are not returned.
				return Var.createValue(true);
			}
		});

		/* Run script - Async version */
		Functions.gf().add(new Functions.Func("runScriptAsync") {
			// Script function runScriptAsync(name, args...): like runScript, but always on a new
			// daemon thread and never counted as the single background job, so any number may run
			// together and the caller never waits.
			@Override
			public Var execute(Script callingScript, List<Var> params) {
				if (params.size() == 0)
					invalidNumberOfParams(callingScript, "name{, params...}");

				String script = loadScript(params.get(0).asString());
				if (script == null || script.trim().length() == 0)
					return Var.createValue(false);

				// The new environment's Script is built from the caller's script, as in the inline
				// runScript path, and arguments land in "params" the same way.
				CmdEnvironment envx = new CmdEnvironment();
				envx.script = new Script(callingScript);
				if (params.size() > 1) {
					Var p = Var.createArray();
					envx.script.addLocalVar("params", p);
					for (int i = 1; i < params.size(); i++)
						p.addVar(params.get(i).cloneSimple());
				}
				envx.logCmds = false;
				// The thread object is not kept; the only handle on it is its entry in
				// cmdEnvironments while it runs, which is enough for #stopScript.
				new BackgroundCommands(envx, StringUtil.stringToList(script, "\n"));
				return Var.createValue(true);
			}
		});

		/*
		 * plot - either x[], y[], y[],... or single array
		 */
		Functions.gf().add(new Functions.Func("plot") {
			// Script function plot: either one array plotted against its indexes, or an x array
			// followed by one or more y arrays, each drawn as its own series.
			@Override
			public Var execute(Script callingScript, List<Var> params) {
				if (params.size() == 0)
					invalidNumberOfParams(callingScript, "{x[],}y[]{,y[],...}");

				// All existing PopupChart windows are closed first, so a call shows only its own
				// plot.
				PopupChart.closeAll();
				PopupChart chart = PopupChart.getPopup("Plot", "X", "Y");
				Var v;
				// Single argument: x is the element index, so [3, 5, 9] plots (0,3), (1,5), (2,9)
				// as series 1; a single non-array argument draws nothing, although the chart
				// window has already been requested.
				if (params.size() == 1) {
					v = params.get(0);
					if (v.isArray()) {
						double[] x = new double[v.getSize()];
						double[] y = new double[v.getSize()];
						for (int i = 0; i < v.getSize(); i++) {
							x[i] = i;
							y[i] = v.get(i).asDouble();
						}
						chart.showData(x, 1, y);
						return null;
					}

				} else {
					// The first argument supplies x values shared by every following array; series
					// numbers start at 1, so plot(x, a, b) draws a as series 1 and b as series 2.
					v = params.get(0);
					double[] x = new double[v.getSize()];
					for (int i = 0; i < v.getSize(); i++)
						x[i] = v.get(i).asDouble();
					for (int j = 1; j < params.size(); j++) {
						v = params.get(j);
						double[] y = new double[v.getSize()];
						for (int i = 0; i < v.getSize(); i++)
							y[i] = v.get(i).asDouble();
						chart.showData(x, j, y);
					}
					return null;
				}
				// The function always returns null, so a script gets no value from plot.
				return null;
			};
		});
	}

	/*
	 * Returns script from either a direct command, the script menu or a file,
	 * null if not found
	 */
	private static String loadScript(String id) {
		// Resolution order is: literal command text, script menu entry, file; null or empty ids
		// give null at once.
		if (id == null || id.length() == 0)
			return null;

		// Text starting with '#' is treated as the script itself, so "#echo hi" can be passed
		// where a name is expected.
		if (id.startsWith("#"))
			return id;

		/* Try menu name */
		ScriptMenu.ScriptEntry script = Support.paneCommand.scriptMenu.getScript(id, true);
		// A menu entry is used only if it is not empty, and its filtered text is returned rather
		// than the raw entry.
		if (script != null && !script.isEmptry())
			return script.getFilteredScript();

		/* Try file */
		try {
			// The id is treated as a file name with the data folder and ".txt" as optional
			// defaults; any IOException falls through to null, so a missing file and an unreadable
			// one look the same to callers.
			return FileUtil.readFileAsStringAutoCharset(Support.fileWithOptinalDefaults(id, Support.getDataPath(), ".txt"));
		} catch (IOException e) { /* Ignore */
		}

		return null;
	}

	/**
	 * Check if string is a valid script, either file or menu name.
	 * 
	 * @param id
	 */
	public static boolean isScriptValid(String id) {
		// Mirrors loadScript without reading any text: literal '#' commands are valid, menu
		// entries count only when includeScriptInMenu allows them, and files only need to exist.
		if (id == null || id.length() == 0)
			return false;

		if (id.startsWith("#"))
			return true; // Direct command

		/* Try menu name */
		ScriptMenu.ScriptEntry script = Support.paneCommand.scriptMenu.getScript(id, false);
		if (script != null && !script.isEmptry())
			return script.includeScriptInMenu();

		/* Try file */
		return Support.fileWithOptinalDefaults(id, Support.getDataPath(), ".txt").exists();
	}

	/**
	 * Run named script async
	 * 
	 * @param scriptName
	 */
	public static void runNamedScriptAsync(String scriptName) {
		// Starts the named script on its own daemon thread with a fresh Script and no params
		// variable; unknown or blank scripts are ignored without a log message.
		String script = loadScript(scriptName);
		if (script == null || script.trim().length() == 0)
			return;

		CmdEnvironment envx = new CmdEnvironment();
		envx.logCmds = false;
		new BackgroundCommands(envx, StringUtil.stringToList(script, "\n"));
	}

	/**
	 * Keywords that may appear in script file headers; processCommands accepts them as no-ops so
	 * that running a whole script file does not report them as invalid commands.
	 */
	enum IgnoredCommands {
		/* Script header commands - accepted but ignored here */
		Autorun, ScriptMenu, ScriptSystemVersion, ScriptInterface, ScriptDevices, ScriptTable, ScriptNoLog, ScriptHandles, ScriptShowImage, ScriptScript
	};

	/**
	 * Return command parsed.. null if not a command
	 * 
	 * @param cmd
	 * @return
	 */
	protected static IgnoredCommands ignoredCommand(String cmd) {
		// The first character is dropped without checking it, so callers must pass the
		// '#'-prefixed word; "#scriptmenu" matches ScriptMenu because the comparison ignores case.
		cmd = cmd.substring(1); /* Remove # */
		for (IgnoredCommands sc : IgnoredCommands.values())
			if (sc.name().equalsIgnoreCase(cmd))
				return sc;
		return null;
	}

	/**
	 * True only when the background environment has both restoreProgram (set by flow-control,
	 * wait, calc and similar commands) and restoreOption (given to runBackground).
	 */
	public static boolean isRestore() {
		if (backgroundCmdEnvironment.restoreProgram && backgroundCmdEnvironment.restoreOption)
			return true;
		return false;
	}

	/**
	 * Clears only restoreProgram; restoreOption keeps its value until the next runBackground call.
	 */
	public static void clearRestore() {
		backgroundCmdEnvironment.restoreProgram = false;
	}

	/**
	 * Starts a program list as the single background job, reusing the existing background
	 * environment; initProgram resets its line state before the thread starts.
	 */
	public static void runBackground(List<String> program, boolean restoreOption) {
		if (isBackground()) {
			InterfaceThreads.log(";; A background job is already running, this request is ignored");
			return;
		}

		/* Is this a program? */
		for (String s : program)
			if (s.startsWith("##")) {
				InterfaceThreads.log(";; This is not a program file");
				return;
			}

		// A program is refused as soon as any line starts with "##"; nothing runs and the refusal
		// is logged.
		backgroundCmdEnvironment.restoreOption = restoreOption;
		backgroundCmdEnvironment.logCmds = true;
		// Unlike script calls, this run echoes its commands, because logCmds is switched on.
		backgroundCommands = new BackgroundCommands(backgroundCmdEnvironment, program);
	}

	public static void stopBackground() {
		// The synchronized set is copied first, because each environment removes itself from the
		// set when its run loop ends; stop only sets flags, so running programs end at their next
		// check.
		List<CmdEnvironment> list = new ArrayList();
		list.addAll(cmdEnvironments);
		for (CmdEnvironment ce : list)
			ce.stop();
	}

	public static boolean isBackground() {
		// Covers only the single command-line background job; inline and async scripts are not
		// included.
		if (backgroundCommands != null && backgroundCommands.isAlive())
			return true;
		return false;
	}

	public static boolean isAnyBackground() {
		// Counts every environment inside run(), including inline and async scripts.
		if (cmdEnvironments.size() > 0)
			return true;
		return false;
	}

	public static void runScript(String script) {
		// The text is split on newlines and run as a program on a new daemon thread; event-thread
		// handlers use this to move slow commands such as #discover? and #screenDump off the UI
		// thread.
		CmdEnvironment envx = new CmdEnvironment();
		envx.logCmds = false;
		new BackgroundCommands(envx, StringUtil.stringToList(script, "\n"));
	}

	/**
	 * Thread wrapper that owns one CmdEnvironment for the length of a program run.
	 */
	private static class BackgroundCommands extends Thread {
		private CmdEnvironment env;

		/**
		 * The program is installed on the constructing thread, before start(), so run() never sees
		 * a partly set environment; setDaemon must also come before start().
		 */
		BackgroundCommands(CmdEnvironment env, List<String> program) {
			this.env = env;
			env.initProgram(program);
			// Daemon status means a running script does not keep the JVM alive when the
			// application exits.
			setDaemon(true);
			setName("BackgroundCommands");
			start();
		}

		@Override
		public void run() {
			env.run();
		}
	}

	/**
	 * Jump until one of the specified commands are seen
	 * 
	 * @param env
	 * @param cmds
	 * @return
	 */
	private static boolean skipToCmd(CmdEnvironment env, String cmds) {
		// The command list is split on commas, semicolons, bars or spaces, so "#elseif #else
		// #endif" gives three prefixes; lines are lowercased before the prefix test.
		String[] cc = cmds.split("[,;| ]+");
		String line = null;
		while (true) {
			// When a match is found, the counter stays on that line, so the run loop executes the
			// matching #elseif, #else or #endif next; reaching the end of the program returns
			// false.
			line = env.getProgramLine(env.backgroundProgramLine);
			if (line == null)
				return false;
			line = line.toLowerCase();
			for (String c : cc)
				if (line.startsWith(c))
					return true;
			env.backgroundProgramLine++;
		}
	}

	private static void cmdDebugIdn(String item) {
		// An empty argument lists the three identification debug flags, for example ";; +socket
		// -serial +USB ".
		if (item.length() == 0) {

			/* List debug state */
			StringBuilder sb = new StringBuilder();
			sb.append((InterfaceThreads.debugIdnSocket ? '+' : '-') + "socket ");
			sb.append((InterfaceThreads.debugIdnSerial ? '+' : '-') + "serial ");
			sb.append((InterfaceThreads.debugIdnUsb ? '+' : '-') + "USB ");
			sb.insert(0, ";; ");
			InterfaceThreads.log(sb.toString());

		} else {
			// Any '-' in the item turns the flag off; otherwise it turns it on. After the signs
			// are removed, the name is matched without regard to case, so "-serial" clears serial
			// and "usb" sets USB; unknown names change nothing.
			boolean on = true;
			if (item.contains("-"))
				on = false;
			item = item.replace("-", "").replace("+", "");

			if (item.equalsIgnoreCase("socket"))
				InterfaceThreads.debugIdnSocket = on;
			if (item.equalsIgnoreCase("serial"))
				InterfaceThreads.debugIdnSerial = on;
			if (item.equalsIgnoreCase("USB"))
				InterfaceThreads.debugIdnUsb = on;
		}
	}

	/**
	 * System command - debug
	 * 
	 * @param device
	 * @param item
	 */
	public static void sysCmdDebug(String device, String item) {
		// The target "*idn" addresses the global identification flags; any other target is a
		// loaded device handle, and unknown handles are ignored without a message. An empty item
		// queries and logs the device's debug state, anything else is passed to setDebug.
		if (device.equalsIgnoreCase("*idn")) {
			cmdDebugIdn(item);

		} else {
			/* Device request */
			DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);

			/* Device does not exist */
			if (di == null)
				return;

			/* Query */
			if (item.length() == 0)
				InterfaceThreads.log(";; " + di.getDebug());

			/* Setting */
			else
				di.setDebug(item);
		}
	}

	/**
	 * #log - Start logging or change interval
	 * 
	 * @param interval
	 *            - Time between samples
	 * @param fname
	 *            - filename or null if no data should be saved to disk
	 * @param uniqueFilename
	 *            - make filename unique
	 */
	public static void sysCmdLog(double interval, String fname, boolean uniqueFilename) {
		// Seconds are turned into milliseconds rounded to a multiple of 5 by rounding interval*200
		// first: 0.1234 s gives round(24.68) = 25, times 5 = 125 ms. Anything under 0.0025 s
		// rounds to 0, which switches logging off.
		int newInterval = (int) (Math.round(interval * 200) * 5);

		/* Is any logging already running? */
		if (InterfaceThreads.isLogging() && newInterval > 0) {

			/* Adjust */
			InterfaceThreads.loggingInterval = newInterval;

			/* Check range */
			if (InterfaceThreads.loggingInterval <= 0)
				InterfaceThreads.loggingInterval = 1000;
			// While logging, only the interval changes, capped at one hour (3,600,000 ms); the
			// table, columns and output file are left as they are.
			if (InterfaceThreads.loggingInterval > 1000 * 60 * 60)
				InterfaceThreads.loggingInterval = 1000 * 60 * 60;

			/* Set global variable */
			Var.gl.getCreate("logInterval").set(InterfaceThreads.loggingInterval);

			/* Info */
			InterfaceThreads.log(";; Logging already running, interval adjusted");
			return;
		}

		/* Turn off logging */
		if (newInterval <= 0) {
			// Turning logging off stops data collection, calls startSavingThread with null to
			// close the file, and sets the global "logInterval" to 0.
			InterfaceThreads.logData = false;

			/* Close file */
			InterfaceThreads.startSavingThread(null);

			/* Update global variable */
			Var.gl.getCreate("logInterval").set(0);
			PopupGridPanel.systemStateChanged();
			return;
		}

		/* New run */
		Support.chartTitle = null;
		// A new run starts here; everything below rebuilds the table from scratch, so data from a
		// previous run is discarded.
		InterfaceThreads.loggingInterval = newInterval;

		/* Update global variable */
		Var.gl.getCreate("logInterval").set(InterfaceThreads.loggingInterval);

		/* Clear data base - this starts with an empty data base */
		InterfaceThreads.databaseIndex = 0;
		// The database must be cleared before columns are added, because header and format entries
		// are appended and their positions must line up.
		Support.dataBase.clear();

		/* Calculate all column names and formats */
		InterfaceThreads.initAllColumns();

		/* Header */
		Support.dataBase.header().addHeader("index");
		// Header and format are always added in pairs, so that column k's header and format share
		// index k; the four fixed system columns come first.
		Support.dataBase.format().addFormat(new ValueFormat("Index", "", ValueFormat.formatInt));
		Support.dataBase.header().addHeader("time");
		Support.dataBase.format().addFormat(new ValueFormat("time", "s", ValueFormat.formatTime));
		Support.dataBase.header().addHeader("minutes");
		Support.dataBase.format().addFormat(new ValueFormat("minutes", "m", ValueFormat.formatD3));
		Support.dataBase.header().addHeader("dateTime");
		Support.dataBase.format().addFormat(new ValueFormat("dataTime", "", ValueFormat.formatDateTime));

		/* Channels from devices */
		for (DeviceThread dt : InterfaceThreads.getDevices())
			for (String s : dt.getDeviceInterface().valueNames) {
				// Each device value becomes a column named "handle.value", and a global variable
				// of the same name is created so expressions can refer to it.
				String name = dt.getHandleName() + "." + s;
				Var.gl.getCreate(name);
				Support.dataBase.header().addHeader(name);
				Support.dataBase.format().addFormat(dt.getDeviceInterface().getValueFormat(s));
			}

		/* Additional calculated columns */
		Support.math.addMathColumns();
		// Math columns follow the device columns, and their calculations are reset so state from a
		// previous run does not carry over.
		Support.math.resetCalc(null);

		/* Additional columns from parameter sweeper */
		if (PopupParamSweeper.addColumns()) {
			// Parameter sweeper columns come last and always use the two-decimal format.
			List<String> names = PopupParamSweeper.columnNames();
			List<String> units = PopupParamSweeper.columnUnits();
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				Var.gl.getCreate(name);
				Support.dataBase.header().addHeader(name);
				Support.dataBase.format().addFormat(new ValueFormat(name, units.get(i), ValueFormat.formatD2));
			}
		}

		/* Open file */
		if (fname != null && fname.trim().length() > 0) {
			// A relative name is placed in the data folder and a name without a dot gets ".csv",
			// so "run1" becomes <data folder>/run1.csv; uniqueFilename then asks Support for a
			// name that is not taken.
			fname = StringUtil.unQuote(fname.trim());

			/* Path specified? */
			if (!new File(fname).isAbsolute()) {
				/* Path where data files are stored */
				fname = Paths.get(Support.getDataPath(), fname).toString();
			}

			/* No suffix */
			if (!new File(fname).getName().contains("."))
				fname += ".csv";

			/* Make unique */
			if (uniqueFilename)
				fname = Support.uniqueFilename(fname);
			// The saving thread starts before the header line is queued, so the header is the
			// first line of the file.
			InterfaceThreads.startSavingThread(fname);

			/* Header to file */
			InterfaceThreads.saveLine(Support.dataBase.header().getHeaderLine());
		}

		/* Reset timer etc */
		Var.gl.getCreate("time").set(0.);
		// Elapsed time is measured from loggingStartTime, which is set only after logData is on,
		// and the log thread is started last, once columns and file are ready.
		InterfaceThreads.logData = true;
		InterfaceThreads.loggingStartTime = System.currentTimeMillis();
		Main.changeDevicesOrTable(Support.UpdateType.ColumnsTable);
		Support.paneChart.annotations.clear();
		Support.paneHistogram.annotations.clear();
		// The log thread is started after the chart and histogram annotations have been cleared
		// and the column layout pushed to the UI.
		InterfaceThreads.startLogThread();
		PopupGridPanel.systemStateChanged();
		PopupChartLayout.closeAll();
	}

	/**
	 * #math - define a math column, no name disables all
	 * 
	 * @param env
	 * @param params
	 */
	private static void sysCmdMath(CmdEnvironment env, String[] params) {
		// Math columns cannot change while logging is active; the command is dropped without a
		// message.
		if (InterfaceThreads.isLogging())
			return; // Do no harm

		/* No name - disable all */
		if (params.length < 2)
			Support.math.disableAll();
		else {
			// The name is evaluated and unquoted; an existing entry is reused, otherwise a new one
			// is created. Either way it is enabled and its error cleared, so "#math name" alone
			// re-enables a column.
			String name = StringUtil.unQuote(env.exp(params[1]));
			boolean newEntry = false;
			Mathematics.MathEntry me = Support.math.getEntry(name);
			if (me == null) {
				me = Support.math.createEntry(name);
				newEntry = true;
			}
			me.setEnabled(true);
			me.clearError();

			/* Fully specified? */
			if (params.length > 5) {
				// A lone "_" stands for an empty unit, so the unit argument can still be given as
				// a separate token.
				String s = StringUtil.unQuote(env.exp(params[2]));
				if (s.equals("_"))
					s = "";
				me.setUnit(s);
				// An unknown type stops here: the entry stays enabled, but a new entry is not
				// added to the list.
				if (!me.setType(StringUtil.unQuote(env.exp(params[3]))))
					return;
				// A sample count of "-" means 0; everything from the fifth argument on is joined
				// with spaces and evaluated as the formula, so the formula may contain spaces.
				me.setSamples(params[4].equals("-") ? 0 : env.expInt(params[4]));
				me.setFormula(StringUtil.unQuote(env.exp(env.remaning(params, 5))));

				// Only a fully specified new entry is registered; a bare name that was not known
				// before is created but never added.
				if (newEntry)
					Support.math.addEntry(me);
			}
		}
	}

	/**
	 * System command - delete math columns
	 * 
	 * @param env
	 * @param params
	 */
	private static void sysCmdMathDelete(CmdEnvironment env, String[] params) {
		// Each argument is evaluated and unquoted before deletion, and unknown names are passed to
		// deleteEntry like any other.
		if (InterfaceThreads.isLogging())
			return; // Do no harm
		for (int i = 1; i < params.length; i++) {
			String s = StringUtil.unQuote(env.exp(params[i]));
			Support.math.deleteEntry(s);
		}
	}

	/**
	 * System command - device - no command = disable all.
	 * 
	 * @param cmd
	 */
	private static void sysCmdDevice(String cmd) {
		// Works on the raw command text rather than split parameters, so it can recognize its own
		// quoting; device configuration cannot change while logging.
		if (InterfaceThreads.isLogging())
			return; // Do no harm

		/* Remove command */
		int i = cmd.indexOf(' ');
		// "#device" with no argument disables every configured device.
		if (i < 0) {
			InterfaceThreads.loadDeviceConfig.disableAll();
			return;
		}
		cmd = cmd.substring(i + 1);

		/* Extract device type */
		if (cmd.length() < 1)
			return;

		String name; /* Device name or handle or type+number */
		boolean useHandle = false;

		char c = cmd.charAt(0);
		// A quoted first argument (single or double quotes) is a device name, looked up with
		// findDeviceName; without a matching closing quote nothing happens.
		if (c == '\"' || c == '\'') {
			i = cmd.indexOf(c, 1);
			if (i < 0)
				return;
			name = cmd.substring(1, i);
			cmd = cmd.substring(i + 1); /* params */

		} else {
			/* No quotes */
			i = cmd.indexOf(' ');
			// An unquoted first argument is a handle, and everything after it is parameters;
			// "#device DMM COM3 9600" looks up handle DMM with address COM3 and baud rate 9600.
			if (i < 0)
				i = cmd.length();
			name = cmd.substring(0, i);
			useHandle = true; // Actually a handle..
			cmd = cmd.substring(i); /* params */
		}

		// The remaining text is split on runs of spaces; the first token is the address and the
		// second the baud rate. With no parameters, the split of an empty string still yields one
		// empty token, which counts as no address.
		String[] params = cmd.trim().split("[ ]+");

		String address = params.length > 0 ? params[0] : null;
		String baudrate = params.length > 1 ? params[1] : null;

		LoadDeviceConfig.LoadDevice ld = null;
		// The address is passed to the lookup as well, so it can pick between entries with the
		// same name or handle; a device that is not found is ignored without a message.
		if (useHandle)
			ld = InterfaceThreads.loadDeviceConfig.findDeviceHandle(name, address);
		else
			ld = InterfaceThreads.loadDeviceConfig.findDeviceName(name, address);

		if (ld != null) {
			/* Adjust address */
			if (address != null && address.length() > 0)
				ld.setAddress(address);

			/* Adjust baud rate */
			if (baudrate != null && baudrate.length() > 0)
				ld.setBaudrate(baudrate);

			/* Activate */
			ld.setEnabled(true);
		}
	}

	private static void sysCmdReconnect() {
		// Reconnecting is refused while logging, since it would restart the device interfaces in
		// the middle of a run.
		if (InterfaceThreads.isLogging())
			return; // Do no harm
		InterfaceThreads.startInterface();
	}

	private static void sysCmdValues() {
		// Runs one sampling round with request code 1 over all devices and logs one ";; " line per
		// finished command, formatted by that command's handler from its answer doubles.
		List<ThreadCommand> doneList = InterfaceThreads.threadCommander.sampleAllDevices(InterfaceThreads.ThreadCommander.CmdSample);

		/* List results */
		StringBuilder sb = new StringBuilder();
		for (ThreadCommand tc : doneList) {
			sb.append(";; ");
			sb.append(tc.getHandler().getValuesString(tc.getAnswerDoubles()));
			InterfaceThreads.log(sb.toString());
			sb.setLength(0);
		}
	}

	private static void sysCmdId() {
		// Same round-trip with request code 4; each answer string is logged, followed by "Id: n"
		// when the device reports an id above zero.
		List<ThreadCommand> doneList = InterfaceThreads.threadCommander.sampleAllDevices(InterfaceThreads.ThreadCommander.CmdId);

		/* List results */
		StringBuilder sb = new StringBuilder();
		for (ThreadCommand dl : doneList) {
			sb.append(";; ");
			sb.append(dl.getAnswerString());
			if (dl.getHandler().getDeviceInterface().getId() > 0) {
				sb.append("   Id: ");
				sb.append(dl.getHandler().getDeviceInterface().getId());
			}
			InterfaceThreads.log(sb.toString());
			sb.setLength(0);
		}
	}

	static void sysCmdOutputOff() {
		// "#off" is recorded in the command list, then the parameter sweeper, auto-adjust and MPPT
		// popups are stopped, and only then is the device round with code 6 issued.
		Support.commandList.add("#off");
		PopupParamSweeper.abort();
		PopupAutoAdjust.stopAll();
		PopupMPPT.stopAll();
		InterfaceThreads.threadCommander.sampleAllDevices(InterfaceThreads.ThreadCommander.CmdOutputOff);
	}

	static void sysCmdInitColumns() {
		// Only flags each device interface to recompute its columns; the work itself is left to
		// the device side.
		for (DeviceThread dt : InterfaceThreads.getDevices())
			dt.getDeviceInterface().requestInitColumns();
	}

	private static void sysCmdEcho(CmdEnvironment env, String[] params) {
		StringBuilder sb = new StringBuilder();
		sb.append(";; ");
		// Each argument goes through exp, so "(x*2)" is evaluated and plain words are copied; a
		// space follows every argument, including the last.
		for (int i = 1; i < params.length; i++) {
			sb.append(env.exp(params[i]));
			sb.append(" ");
		}
		InterfaceThreads.log(sb.toString());
	}

	/**
	 * Wait for ready devices
	 */
	private static void sysCmdWaitReady() {
		// Returns at once while logging; otherwise it polls every 50 ms until initialization,
		// reconnecting and the thread commander are all idle. There is no timeout, and interrupts
		// are swallowed.
		if (InterfaceThreads.isLogging())
			return;

		/* Force thread to wait for startup and other devices */
		while (InterfaceThreads.inInitialization() || Main.busyReconnecting || InterfaceThreads.threadCommander.isBusy()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		if (SwingUtilities.isEventDispatchThread())
			return;
	}

	private static void sysCmdWaitUi() {
		// From a script thread, updateUI is run on the event dispatch thread and this method waits
		// for it to finish; on the event thread itself nothing is done.
		if (SwingUtilities.isEventDispatchThread())
			return;
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Main.main.updateUI();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
		}
	}

	/**
	 * Delay X millisecond
	 * 
	 * @param time
	 */
	private static void sysCmdDelay(CmdEnvironment env, long time) {
		// Sleeps in slices of at most 100 ms and checks stopRequest between slices, so "#delay
		// 1.5" (1500 ms) takes up to 15 slices and #stopScript ends the wait within about 100 ms.
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; #DELAY ignored from command line");
			return;
		}
		long stopTime = System.currentTimeMillis() + time;
		while (stopTime > System.currentTimeMillis()) {
			if (env.stopRequest)
				return;
			try {
				Thread.sleep(Math.min(stopTime - System.currentTimeMillis(), 100));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Wait while expression is True
	 * 
	 * @param exp
	 *            - expression
	 */
	private static void sysCmdWait(CmdEnvironment env, String exp) {
		// The expression is re-evaluated after every 100 ms sleep, with setupVars refreshing
		// device and math variables before each evaluation, so it must refer to live values to
		// ever become false.
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; #WAIT ignored from command line");
			return;
		}

		/* Read device values and math values */
		InterfaceThreads.setupVars();

		/* Parse expression */
		while (env.script.expression(exp).asBoolean()) {
			if (env.stopRequest)
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			InterfaceThreads.setupVars();
		}
	}

	/**
	 * Loop back reference to #while if expression is True
	 * 
	 * @param exp
	 *            - expression
	 */
	private static void sysCmdWhile(CmdEnvironment env, String exp) {
		// A true condition pushes the index of the #while line itself (the counter already points
		// one past it), so the matching #endwhile jumps back and the condition is tested again.
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; #WHILE ignored from command line");
			return;
		}

		/* Read device values and math values */
		InterfaceThreads.setupVars();

		if (env.script.expression(exp).asBoolean())
			env.backgroundWhileStack.push(env.backgroundProgramLine - 1);
		else {
			/* skip to correct #EndWhile */
			String line = null;
			// Nesting counter: each inner "#while" raises n, and the short-circuit test lowers it
			// only on "#endwhile" lines. For "#while a / #while b / #endwhile / #endwhile", n goes
			// 1, 2, 1, 0 and the scan stops on the last line.
			int n = 1;
			env.backgroundProgramLine--;
			do {
				line = env.getProgramLine(++env.backgroundProgramLine);
				if (line == null) {
					InterfaceThreads.log(";; #ENDWHILE not found");
					return;
				}
				line = line.toLowerCase();
				if (line.startsWith("#while"))
					n++;
			} while (!line.startsWith("#endwhile") || --n != 0);
			// Moves past the matching #endwhile so it is not executed; if no match exists, the
			// counter is left at the end of the program and the run loop ends.
			env.backgroundProgramLine++;
		}
	}

	/**
	 * "#foreach var items..." loops its body once per item. Parenthesized items are evaluated, and
	 * array results add one item per element; other tokens are added as literal string values.
	 */
	private static void sysCmdForEach(CmdEnvironment env, String[] params) {
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; #FOREACH ignored from command line");
			return;
		}
		if (params.length < 2)
			return;
		// line records the counter, which already points at the first body line, so every
		// #endforeach jumps back to that line.
		ForEach forEach = new CommandProcessor.ForEach();
		forEach.line = env.backgroundProgramLine;
		forEach.varName = params[1];

		for (int i = 2; i < params.length; i++) {
			String s = params[i];
			if (s.startsWith("(") && s.endsWith(")")) {
				Var v = env.script.expression(s);
				if (v.isArray()) {
					for (int j = 0; j < v.getSize(); j++)
						forEach.items.add(v.get(j));
				} else
					forEach.items.add(v);
			} else
				forEach.items.add(Var.createValue(s));
		}

		// With no items, the body is skipped by counting nested #foreach and #endforeach until the
		// matching end is found.
		if (forEach.items.size() == 0) {
			/* Skip to matching #endForEach */
			int n = 1;
			while (n > 0) {
				String line = env.getProgramLine(env.backgroundProgramLine++);
				if (line == null)
					return;
				if (line.toLowerCase().startsWith("#foreach"))
					n++;
				else if (line.toLowerCase().startsWith("#endforeach"))
					n--;
			}
		} else {
			// With items, the entry is pushed and sysCmdEndForEach is called at once, which
			// assigns the first item and enters the body; "#foreach v 1 2" runs the body with v =
			// "1", then v = "2".
			env.backgroundForEachStack.push(forEach);
			sysCmdEndForEach(env);
		}
	}

	/**
	 * Called for every #endforeach: it takes the next item into the loop variable and jumps back
	 * to the body, or pops the finished loop so execution continues after #endforeach.
	 */
	private static void sysCmdEndForEach(CmdEnvironment env) {
		if (env.backgroundForEachStack.size() == 0)
			return;

		ForEach forEach = env.backgroundForEachStack.peek();
		// pollFirst removes the head of the deque, which is the most recently pushed loop because
		// push adds at the head.
		if (forEach.items.size() == 0) {
			env.backgroundForEachStack.pollFirst();
			return;
		}
		// Items are consumed by removing them, so the list shrinks by one per pass and the loop
		// variable is set in the script's local variables.
		env.script.getLocalVars().getCreate(forEach.varName).set(forEach.items.remove(0));
		env.backgroundProgramLine = forEach.line;
	}

	/**
	 * #if - Conditional program execution
	 * 
	 * @param exp
	 *            - expression
	 */
	private static void sysCmdIf(CmdEnvironment env, String exp) {
		// A true condition marks a branch as taken and lets the body run; a false one jumps to the
		// next #elseif, #else or #endif line, which the run loop then executes.
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; #IF ignored from command line");
			return;
		}
		/* Read device values and math values */
		InterfaceThreads.setupVars();

		// backgroundIfPerformed is one flag per environment; #elseif, #else and #endif read or
		// reset it.
		if (env.script.expression(exp).asBoolean())
			env.backgroundIfPerformed = true;
		else {
			skipToCmd(env, "#elseif #else #endif");
			env.backgroundIfPerformed = false;
		}
	}

	/* #elseif - Conditional program execution */
	private static void sysCmdElseIf(CmdEnvironment env, String exp) {
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; #ELSEIF ignored from command line");
			return;
		}
		/* Read device values and math values */
		InterfaceThreads.setupVars();

		// Once a branch has run, every later #elseif skips forward without evaluating its
		// expression; otherwise it behaves like #if.
		if (env.backgroundIfPerformed)
			skipToCmd(env, "#elseif #else #endif");

		else if (env.script.expression(exp).asBoolean())
			env.backgroundIfPerformed = true;

		else
			skipToCmd(env, "#elseif #else #endif");

	}

	/* #else - Conditional program execution */
	private static void sysCmdElse(CmdEnvironment env) {
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; #ELSE ignored from command line");
			return;
		}
		// Reaching #else after a taken branch skips to #endif; otherwise execution simply falls
		// into the else body.
		if (env.backgroundIfPerformed)
			skipToCmd(env, "#endif");
	}

	/**
	 * #trig [0|1|logging mode] [Expression] - Trigger it or change trigger
	 * criteria and optional apply expression
	 * 
	 * @param cmdLine
	 */
	private static void sysCmdTrig(CmdEnvironment env, String cmdLine) {

		/* Reset has triggered flag to detect next trig state */
		InterfaceThreads.hasTriggered = false;

		/* No value after trig. Allow to trig, if manual trig */
		int i = cmdLine.indexOf(' ');
		// A bare "#trig" fires a trigger, but only in manual trigger mode; hasTriggered was
		// cleared just before, so #hasLogged waits for the log entry this trigger causes.
		if (i < 0) {
			if (InterfaceThreads.isManualTrig())
				InterfaceThreads.lastTrig = true;
			return;
		}

		// The text after the command word is split at its first space: the first word is the mode
		// or 0/1, and the rest becomes the trigger expression. "#trig 1 a>3" stores "a>3" and sets
		// lastTrig in manual mode.
		cmdLine = cmdLine.substring(i + 1).trim();
		i = cmdLine.indexOf(' ');
		if (i > 0) {
			/* Expression if present */
			synchronized (InterfaceThreads.trigExpression) {
				InterfaceThreads.trigExpression = cmdLine.substring(i).trim();
			}
			cmdLine = cmdLine.substring(0, i);
		}

		/* Simple trig command? */
		if (cmdLine.equalsIgnoreCase("0")) {
			if (InterfaceThreads.isManualTrig())
				InterfaceThreads.lastTrig = false;
		} else if (cmdLine.equalsIgnoreCase("1")) {
			if (InterfaceThreads.isManualTrig())
				InterfaceThreads.lastTrig = true;
		}

		/* Change trig criteria */
		else {
			// Any other word is matched against the LoggingMode names without regard to case; an
			// unknown word changes nothing apart from a stored expression.
			for (InterfaceThreads.LoggingMode lm : InterfaceThreads.LoggingMode.values())
				if (cmdLine.equalsIgnoreCase(lm.name())) {
					InterfaceThreads.loggingMode = lm;
					return;
				}
		}
	}

	/**
	 * #Haslogged blocks until the next trig has been logged
	 */
	private static void sysCmdHasLogged() {
		// In Normal mode the flag is cleared first, so only a trigger after this call counts; in
		// other modes a trigger already pending satisfies the wait at once.
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; #HASLOGGED ignored from command line");
			return;
		}

		/* In normal mode wait for a new trig */
		if (InterfaceThreads.loggingMode == InterfaceThreads.LoggingMode.Normal)
			InterfaceThreads.hasTriggered = false;

		/* Wait for it to change - fail if not logging anymore */
		while (!InterfaceThreads.hasTriggered) {
			// Polls every 100 ms and gives up with a message as soon as logging stops, so a script
			// cannot hang here after logging ends; the flag is cleared after a success, so the
			// next call waits for a fresh trigger.
			try {
				if (InterfaceThreads.isLogging())
					Thread.sleep(100);
				else {
					InterfaceThreads.log(";; #HASLOGGED only works when logging");
					return;
				}
			} catch (InterruptedException e) {
			}
		}

		/* Wait for next trigger */
		InterfaceThreads.hasTriggered = false;
	}

	/**
	 * #logcmds - Log commands
	 * 
	 * @param on
	 *            - 0 for off or any other value for on
	 */
	private static void sysCmdLogCmds(CmdEnvironment env, boolean on) {
		// Changes echoing only for this environment; processCommands also keeps "#logcmds 0"
		// itself out of the log.
		env.logCmds = on;
	}

	/**
	 * #SaveTable file [,;|.,|tab|ctab] [int|long|float|double] - Save table
	 * data optionally in java format
	 * 
	 * @param params
	 */
	private static void sysCmdSaveTable(CmdEnvironment env, String[] params) {
		// Refused while logging or without a file name. The optional third argument is either a
		// file format, which stays set on the database for later saves, or a Java type; both
		// cannot be given in one call.
		if (InterfaceThreads.isLogging() || params.length < 2)
			return; // Cannot save if logging

		// Mode 0 is the normal table save with ".csv" as the default extension; modes 1 to 4 write
		// Java source with ".java" as the default, using int, long, float or double arrays.
		int mode = 0;
		if (params.length >= 3) {
			String format = env.exp(params[2]);
			if (format.equals(",;"))
				Support.dataBase.setFileFormat(DataBase.FileFormat.euro);
			else if (format.equals(".,"))
				Support.dataBase.setFileFormat(DataBase.FileFormat.us);
			else if (format.equalsIgnoreCase("tab"))
				Support.dataBase.setFileFormat(DataBase.FileFormat.tab);
			else if (format.equalsIgnoreCase("ctab"))
				Support.dataBase.setFileFormat(DataBase.FileFormat.ctab);

			else if (format.equalsIgnoreCase("int"))
				mode = 1;
			else if (format.equalsIgnoreCase("long"))
				mode = 2;
			else if (format.equalsIgnoreCase("float"))
				mode = 3;
			else if (format.equalsIgnoreCase("double"))
				mode = 4;
		}
		try {
			switch (mode) {
			case 1:
				Support.dataBase.saveJavaInt(Support.fileWithOptinalDefaults(env.exp(params[1]), Support.getDataPath(), ".java"));
				break;
			case 2:
				Support.dataBase.saveJavaLong(Support.fileWithOptinalDefaults(env.exp(params[1]), Support.getDataPath(), ".java"));
				break;
			case 3:
				Support.dataBase.saveJavaFloat(Support.fileWithOptinalDefaults(env.exp(params[1]), Support.getDataPath(), ".java"));
				break;
			case 4:
				Support.dataBase.saveJavaDouble(Support.fileWithOptinalDefaults(env.exp(params[1]), Support.getDataPath(), ".java"));
				break;
			default:
				Support.dataBase.save(Support.fileWithOptinalDefaults(env.exp(params[1]), Support.getDataPath(), ".csv"));
				break;
			}
		} catch (IOException e) {
			// Only I/O failures are caught and logged here; any other exception reaches the
			// catch-all in processCommands.
			InterfaceThreads.log(";; *** Error *** #SaveTable failed");
		}
	}

	/**
	 * #LoadTable file - Load table data
	 * 
	 * @param params
	 */
	private static void sysCmdLoadTable(CmdEnvironment env, String[] params) {
		// Needs exactly the command and one file name. If the load fails, an error is logged and
		// the reset steps below are skipped.
		if (InterfaceThreads.isLogging() || params.length != 2)
			return; // Cannot load if logging

		try {
			Support.dataBase.load(Support.fileWithOptinalDefaults(env.exp(params[1]), Support.getDataPath(), ".csv"));
			Support.chartTitle = null;
		} catch (IOException e) {
			InterfaceThreads.log(";; *** Error *** #LoadTable failed");
			return;
		}

		// Math columns are disabled and the exporter, annotations and chart layouts reset, so
		// nothing derived from the previous table refers to the loaded one.
		Support.math.disableAll();
		Main.changeDevicesOrTable(Support.UpdateType.ColumnsTable);
		Support.clearExporter();
		Support.paneChart.annotations.clear();
		Support.paneHistogram.annotations.clear();
		PopupGridPanel.systemStateChanged();
		PopupChartLayout.closeAll();
	}

	/**
	 * #ImportTable file reference channel, channel,...
	 * 
	 * @param params
	 */
	private static void sysCmdImportTable(CmdEnvironment env, String[] params) {
		// "#importTable file ref col..." merges columns from another file, aligned on a reference
		// column; all names are evaluated with exp.
		if (InterfaceThreads.isLogging() || params.length < 3)
			return; // Cannot import if logging

		List<String> dataColumns = new ArrayList();
		String refColumn = env.exp(params[2]);
		for (int i = 3; i < params.length; i++)
			dataColumns.add(env.exp(params[i]));

		try {
			Importer importer = new Importer(Support.dataBase);
			String err = importer.importData(Support.fileWithOptinalDefaults(env.exp(params[1]), Support.getDataPath(), ".csv"), refColumn, dataColumns);
			// The importer reports problems as a returned message, which is logged; IOException is
			// swallowed, and the UI is refreshed either way.
			if (err != null && err.length() > 0)
				InterfaceThreads.log(";; *** Error *** " + err);
		} catch (IOException e) {
		}

		Main.changeDevicesOrTable(Support.UpdateType.ColumnsTable);
		PopupGridPanel.systemStateChanged();
		Support.clearExporter();
	}

	public static void clearTable() {
		// Shared by #clearTable and other callers: it empties the data, disables math columns and
		// resets title, exporter, annotations and chart layouts.
		Support.dataBase.clear();
		Support.chartTitle = null;
		Support.math.disableAll();
		Main.changeDevicesOrTable(Support.UpdateType.ColumnsTable);
		Support.clearExporter();
		Support.paneChart.annotations.clear();
		Support.paneHistogram.annotations.clear();
		PopupChartLayout.closeAll();
	}

	/**
	 * #clearTable
	 * 
	 * @param params
	 */
	private static void sysCmdClearTable(CmdEnvironment env, String[] params) {
		clearTable();
	}

	/**
	 * #calc
	 * 
	 * @param cmds
	 */
	private static void sysCmdCalc(CmdEnvironment env, String cmds) {
		StringBuilder sb = new StringBuilder();
		// Text after the first space becomes the first statement, so "#calc a=1" runs a=1; "#calc"
		// alone contributes only an empty line.
		int i = cmds.indexOf(' ');
		if (i > 0)
			sb.append(cmds.substring(i + 1));

		sb.append("\n");

		// On the command line this switches calc mode on, so later lines without '#' are treated
		// as expressions until the next '#' command turns it off.
		if (SwingUtilities.isEventDispatchThread()) {
			/* From command line */
			env.commandLineCalcMode = true;
			processCommandLineStatement(env, sb.toString());

		} else {
			/* From Program */
			while (env.backgroundProgramLine < env.program.size()) {
				// In a program, the following lines are gathered until a line starting with '#' or
				// the end. The counter is stepped back onto that '#' line, so it runs next.
				String line = env.getProgramLine(env.backgroundProgramLine++);
				if (line == null || line.startsWith("#")) {
					env.backgroundProgramLine--;
					break;
				}
				sb.append(line);
				sb.append("\n");
			}

			/* Execute directly */
			Var s = env.script.execute(sb.toString());
			// Structs and arrays are logged with toString; other results only when their string
			// form is not empty.
			if (s != null) {
				if (s.isStruct() || s.isArray())
					InterfaceThreads.log(";; " + s.toString());
				else if (s.asString().length() > 0)
					InterfaceThreads.log(";; " + s.asString());
			}
		}
	}

	/**
	 * #Discover? filter - List VXI11 devices
	 * 
	 * @param filter
	 */
	private static void sysCmdDiscover(String filter) {
		// On the event thread the command is restarted as a background script so the network query
		// runs off the UI thread; the filter is appended only when one was given.
		if (SwingUtilities.isEventDispatchThread()) {
			runScript("#discover?" + (filter != null ? (" " + filter) : ""));
			return;
		}

		// Each discovered device is logged on its own ";; " line.
		VXI11Discovery d = new VXI11Discovery();
		for (String s : d.getDeviceList(filter))
			InterfaceThreads.log(";; " + s);
	}

	/**
	 * #Connected - List devices and computer
	 * 
	 * @param cmds
	 */
	private static void sysCmdConnected(CmdEnvironment env, String[] cmds) {
		File f = null;
		// With a file argument the report is written to that file (data folder, ".txt" default)
		// without the ";; " prefixes, giving plain tab-separated text; without one it goes to the
		// log.
		if (cmds.length > 1)
			f = Support.fileWithOptinalDefaults(env.exp(cmds[1]), Support.getDataPath(), ".txt");

		/* Computer info */
		StringBuilder sb = new StringBuilder();
		if (f == null)
			sb.append(";; ");
		sb.append("Computer:\t");
		String hostName = "";
		// If the host name lookup fails, the name stays empty, and address lookup failures are
		// swallowed, so the Computer line may be incomplete but the rest of the report is still
		// produced.
		try {
			hostName = InetAddress.getLocalHost().getHostName();
			sb.append(hostName);
			sb.append("\t");
		} catch (UnknownHostException e) {
		}
		try {
			int n = 0;
			for (InetAddress ia : InetAddress.getAllByName(hostName)) {
				if (n > 0)
					sb.append(", ");
				sb.append(ia.getHostAddress());
				n++;
			}
		} catch (Exception e) {
		}
		sb.append("\n");

		if (f == null)
			sb.append(";; ");
		sb.append("OS:\t");
		sb.append(System.getProperty("os.name"));
		sb.append("\t");
		sb.append(System.getProperty("os.arch"));
		sb.append(" ");
		sb.append(System.getProperty("os.version"));
		sb.append("\n");

		if (f == null)
			sb.append(";; ");

		sb.append("Java:\t");
		sb.append(System.getProperty("java.vendor"));
		sb.append("\t");
		sb.append(System.getProperty("java.version"));
		sb.append("\n");

		if (f == null)
			sb.append(";; ");

		sb.append("User:\t");
		sb.append(System.getProperty("user.name"));
		sb.append("\n");

		if (f == null)
			sb.append(";; ");

		// One tab-separated row per device: handle, device name, serial number, software version
		// and port device name.
		sb.append("Handle\tDevice\tSerial number\tVersion\tAddress\n");
		for (DeviceThread dt : InterfaceThreads.getDevices()) {
			if (f == null)
				sb.append(";; ");
			sb.append(dt.getHandleName());
			sb.append("\t");
			sb.append(dt.getDeviceInterface().getDeviceName());
			sb.append("\t");
			sb.append(dt.getDeviceInterface().getSerialNumber());
			sb.append("\t");
			sb.append(dt.getDeviceInterface().getSoftwareVersion());
			sb.append("\t");
			sb.append(dt.cPort.getDeviceName());
			sb.append("\n");
		}

		if (f == null)
			InterfaceThreads.log(sb.toString());
		else
			try {
				FileUtil.writeFile(f, sb.toString());
			} catch (IOException e) {
			}
	}

	/**
	 * Chooses which kind of selection input sysCmdPopupRCL adds to the popup.
	 */
	private enum RCL {
		combo, radio, list
	};

	/**
	 * "#popupCombo|List|Radio channel title items... [lines] [tip]"; the channel and title tokens
	 * are used as given, without evaluation.
	 */
	private static void sysCmdPopupRCL(RCL mode, CmdEnvironment env, String[] cmds) {
		List<String> list = new ArrayList();
		// At least one item token is required.
		if (cmds.length <= 3)
			return;
		int lines = -1;

		boolean withTip = false;
		for (int i = 3; i < cmds.length; i++) {
			String s = cmds[i];

			// Items from an array expression clear withTip and single tokens set it, so the last
			// token is taken as the tip only when it did not come from an array.
			if (s.startsWith("(") && s.endsWith(")")) {
				Var v = env.script.expression(s);
				if (v.isArray()) {
					for (int j = 0; j < v.getSize(); j++) {
						list.add(v.get(j).asString());
						withTip = false;
					}
				} else {
					list.add(v.toString());
					withTip = true;
				}
			} else {
				list.add(s);
				withTip = true;
			}
		}
		String tip = null;
		// For list mode a trailing integer left after the tip is the visible line count:
		// "#popupList ch Title a b c 5 Pick" gives items a, b, c, 5 lines and tip "Pick".
		if (withTip) {
			tip = list.get(list.size() - 1);
			list.remove(list.size() - 1);

			/* list - last maybe lines */
			if (mode == RCL.list) {
				if (StringUtil.isInt(list.get(list.size() - 1))) {
					lines = StringUtil.parseInt(list.get(list.size() - 1));
					list.remove(list.size() - 1);
				}
			}
		}

		switch (mode) {
		case combo:
			env.inputPopup.addComboboxInput(cmds[1], cmds[2], list, tip);
			break;
		case radio:
			env.inputPopup.addRadioInput(cmds[1], cmds[2], list, tip);
			break;
		case list:
			env.inputPopup.addListInput(cmds[1], cmds[2], list, lines, tip);
			break;
		}
	}

	/**
	 * popupColumn channel title [useSystemColumns [filter [tip]]]
	 * 
	 * @param env
	 * @param cmds
	 */
	private static void sysCmdPopupColumn(boolean radio, CmdEnvironment env, String[] cmds) {
		if (cmds.length < 3)
			return;
		// Optional arguments: whether to include system columns, a filter text and a tip; the
		// filter goes through forSimpleSearch and is matched case-insensitively anywhere in the
		// name, so an empty filter matches every column.
		boolean systemColumns = cmds.length < 4 ? false : env.expBoolean(cmds[3]);
		Pattern filter = Pattern.compile("(?i)" + CharacterEscapes.forSimpleSearch(cmds.length < 5 ? "" : env.exp(cmds[4])));
		String tip = cmds.length < 6 ? null : env.exp(cmds[5]);

		// System columns are added unfiltered and before the data columns that pass the filter.
		List<String> list = new ArrayList();

		/* System columns */
		if (systemColumns)
			list.addAll(Support.dataBase.header().getSystemColumnsList());

		/* Data columns */
		for (String s : Support.dataBase.header().getDataColumnsList())
			if (filter.matcher(s).find())
				list.add(s);

		env.inputPopup.addComboboxInput(cmds[1], cmds[2], list, tip);

	}

	/**
	 * popupDevice channel title [deviceFilter [functions [All [tip]]]]
	 * 
	 * @param env
	 * @param params
	 */
	private static void sysCmdPopupDevice(boolean radio, CmdEnvironment env, String[] params) {
		if (params.length < 3)
			return;
		// Optional arguments are read in order; an omitted filter or function list matches every
		// device. The word "all" may stand in front of the device filter, the function list or
		// the tip; it sets the all flag and the next argument takes that slot.
		int n = 3; /* Index of next parameter */
		boolean all = false;
		String deviceFilter = env.pString(params, n++, "*");
		if ("all".equalsIgnoreCase(deviceFilter)) {
			all = true;
			deviceFilter = env.pString(params, n++, "*");
		}
		String functionList = env.pString(params, n++, "");
		if ("all".equalsIgnoreCase(functionList)) {
			all = true;
			functionList = env.pString(params, n++, "");
		}

		String tip = env.pString(params, n++, null);
		if ("all".equalsIgnoreCase(tip)) {
			all = true;
			tip = env.pString(params, n++, null);
		}

		// The combo box lists handles of loaded devices that match the filter and function list,
		// with the all flag passed along to getDevicesHandlesWithInterface.
		List<String> list = InterfaceThreads.getDevicesHandlesWithInterface(deviceFilter, functionList, all);
		env.inputPopup.addComboboxInput(params[1], params[2], list, tip);
	}

	/**
	 * popupValue channel title [All [filter [tip]]]
	 * 
	 * @param env
	 * @param cmds
	 */
	private static void sysCmdPopupValue(boolean radio, CmdEnvironment env, String[] cmds) {
		if (cmds.length < 3)
			return;
		// The fourth argument says whether math channels are listed, and the fifth filters channel
		// names like #popupColumn does.
		boolean includeMath = cmds.length < 4 ? false : env.expBoolean(cmds[3]);
		Pattern filter = Pattern.compile("(?i)" + CharacterEscapes.forSimpleSearch(cmds.length < 5 ? "" : env.exp(cmds[4])));
		String tip = cmds.length < 6 ? null : env.exp(cmds[5]);

		/* Build filtered list */
		List<String> list = new ArrayList();
		for (String s : InterfaceThreads.listChannels(includeMath))
			if (filter.matcher(s).find())
				list.add(s);

		env.inputPopup.addComboboxInput(cmds[1], cmds[2], list, tip);
	}

	/**
	 * popupColor channel title [tip]
	 * 
	 * @param env
	 * @param cmds
	 */
	private static void sysCmdPopupColor(boolean radio, CmdEnvironment env, String[] cmds) {
		if (cmds.length < 3)
			return;
		// Without a tip argument an empty tip is passed rather than null.
		String tip = cmds.length >= 4 ? env.exp(cmds[3]) : "";

		env.inputPopup.addColorInput(cmds[1], cmds[2], tip);
	}

	/**
	 * #popupImage channel title images... [tip]
	 * 
	 * @param env
	 * @param cmds
	 */
	private static void sysCmdPopupImage(CmdEnvironment env, String[] cmds) {
		// Needs channel, title and at least one image. With more than one image token, the last
		// one is taken as the tip.
		if (cmds.length < 4)
			return;

		List<String> list = new ArrayList();
		String tip = null;
		for (int i = 3; i < cmds.length; i++)
			list.add(env.exp(cmds[i]));
		if (list.size() > 1)
			tip = list.remove(list.size() - 1);

		// The callback opens the image viewer with the images the popup passes in and shows the
		// first one loaded.
		env.inputPopup.addImage(env.exp(cmds[1]), env.exp(cmds[2]), list, tip, new InputPopup.ImageViewerCallback() {
			public void show(List<String> images) {
				PopupImage pi = PopupImage.getPopup();
				for (String s : images)
					pi.addImage(s);
				pi.setShowFirstLoaded();
				pi.showDefault(false);
			}
		});
	}

	/**
	 * #async list cmds - run cmds on entire list, without parameters wait for
	 * completion
	 * 
	 * @param env
	 * @param params
	 */
	private static synchronized void sysCmdAsync(CmdEnvironment env, String[] params) {
		// static synchronized, so two scripts cannot create two handlers at once. With no
		// arguments it waits for all queued async work to finish.
		if (params.length <= 1) {
			if (asyncHandler != null)
				asyncHandler.waitDone();
			return;
		}

		List<String> list = new ArrayList();

		// The list is either one token or a parenthesized expression; an array result adds each
		// element as a separate item.
		String s = params[1];
		/* Array? */
		if (s.startsWith("(") && s.endsWith(")")) {
			Var v = env.script.expression(s);
			if (v.isArray()) {
				for (int j = 0; j < v.getSize(); j++)
					list.add(v.get(j).asString());
			} else
				list.add(v.asString());
		} else
			list.add(s);

		if (list.size() > 0) {
			// Everything after the list is evaluated token by token and joined with spaces to form
			// the commands run for each item.
			String cmds = env.remaningExp(params, 2);

			if (asyncHandler == null)
				asyncHandler = new AsyncHandler();
			asyncHandler.add(list, cmds);
		}
	}

	/**
	 * Same as async but command(s) are used and last param is list
	 * 
	 * @param env
	 * @param params
	 */
	private static synchronized void sysCmdAsyncCmd(CmdEnvironment env, String[] params) {
		if (params.length <= 1) {
			if (asyncHandler != null)
				asyncHandler.waitDone();
			return;
		}

		// Reversed layout: the last argument is the command text and every argument between the
		// command word and it is an item, each evaluated separately.
		String cmds = env.exp(params[params.length - 1]);
		if (asyncHandler == null)
			asyncHandler = new AsyncHandler();

		for (int i = 1; i < params.length - 1; i++)
			asyncHandler.add(env.exp(params[i]), cmds);
	}

	private static void sysCmdChartScaleName(CmdEnvironment env, String[] params) {
		// With no arguments all scale name overrides are removed; with only a scale name the
		// override is set to null.
		if (params.length == 1) {
			Support.chartScales.resetOverrides();
			return;
		}

		String scaleName = env.exp(params[1]);
		String newName = null;
		if (params.length >= 3)
			newName = env.exp(params[2]);
		Support.chartScales.overrideName(scaleName, newName);
		PopupChartLayout.updateNames();
	}

	private static void sysCmdChartColors(CmdEnvironment env, String[] params) {
		if (params.length < 2)
			return;
		Color[] lineColor = new Color[params.length - 1];
		// One color per argument in order; "-" gives null for that position.
		for (int i = 1; i < params.length; i++)
			lineColor[i - 1] = env.expColor(params[i]);
		Support.chartLineColor = lineColor;
		PopupChartLayout.layoutFillColors();
	}

	private static void sysCmdChartBackground(CmdEnvironment env, String[] params) {
		if (params.length < 2)
			return;
		// Only the background color is required; border, grid, font and header colors not given
		// are set to null, not left unchanged.
		Support.chartColor = env.expColor(params[1]);
		Support.chartBorderColor = params.length >= 3 ? env.expColor(params[2]) : null;
		Support.chartGridColor = params.length >= 4 ? env.expColor(params[3]) : null;
		Support.chartFontColor = params.length >= 5 ? env.expColor(params[4]) : null;
		Support.chartHeaderColor = params.length >= 6 ? env.expColor(params[5]) : null;
		PopupChartLayout.layoutFillColors();
	}

	private static void sysCmdChartScaleSync(CmdEnvironment env, String[] params) {
		// A bare command turns scale sync off; syncing needs a master scale and at least one scale
		// to follow it.
		if (params.length == 1)
			Support.chartScales.disableSync();
		if (params.length < 3)
			return;
		String master = env.exp(params[1]);
		for (int i = 2; i < params.length; i++)
			Support.chartScales.syncToName(master, env.exp(params[i]));
		PopupChartLayout.updateSync();
	}

	private static void sysCmdScriptPriority(CmdEnvironment env, String[] params) {
		// Without an argument the current thread's priority is shown by name: 5 is Normal, 6
		// Normal+, 1 Low, 8 High, and any other value as a number.
		if (params.length < 2) {
			/* Display current priority setting */
			int p = Thread.currentThread().getPriority();
			String s = "";
			if (p == Thread.NORM_PRIORITY)
				s = "Normal";
			else if (p == Thread.NORM_PRIORITY + 1)
				s = "Normal+";
			else if (p == Thread.MIN_PRIORITY)
				s = "Low";
			else if (p == 8)
				s = "High";
			else
				s = "" + p;
			InterfaceThreads.log(";; Priority is " + s);
			return;
		}

		// Priority belongs to the thread that runs the command, so changing it from the event
		// thread is refused.
		if (SwingUtilities.isEventDispatchThread()) {
			InterfaceThreads.log(";; Command interface cannot change priority");
			return;
		}

		// Names map to 1 (low), 8 (high), 5 (normal or medium) and 6 (normal+ or medium+); other
		// integers go to Thread.setPriority, which throws for values outside 1 to 10, and
		// processCommands catches that and logs it.
		if (params[1].equalsIgnoreCase("low"))
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		else if (params[1].equalsIgnoreCase("high"))
			Thread.currentThread().setPriority(8);
		else if (params[1].equalsIgnoreCase("normal") || params[1].equalsIgnoreCase("medium"))
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		else if (params[1].equalsIgnoreCase("normal+") || params[1].equalsIgnoreCase("medium+"))
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
		else if (StringUtil.isInt(params[1]))
			Thread.currentThread().setPriority(StringUtil.parseInt(params[1]));
	}

	/**
	 * #runScript name
	 * 
	 * @param env
	 * @param params
	 */
	private static void sysCmdRunScript(CmdEnvironment env, String[] params) {
		// Without a name it reports how many environments are running.
		if (params.length < 2) {
			InterfaceThreads.log(";; Scripts running: " + cmdEnvironments.size());
			return;
		}

		String script = loadScript(env.exp(params[1]));
		if (script == null || script.trim().length() == 0)
			return;

		// Same split as the runScript function: from the event thread it becomes the single
		// background job, from a script thread it runs inline and blocks until done. Extra
		// arguments are evaluated with expVar into "params".
		if (SwingUtilities.isEventDispatchThread()) {
			if (isBackground()) {
				InterfaceThreads.log(";; A background job is already running, this request is ignored");
				return;
			}

			/* Run in background */
			backgroundCmdEnvironment = new CmdEnvironment();
			if (params.length > 2) {
				Var p = Var.createArray();
				backgroundCmdEnvironment.script.addLocalVar("params", p);
				for (int i = 2; i < params.length; i++)
					p.addVar(env.expVar(params[i]));
			}
			backgroundCmdEnvironment.logCmds = false;
			backgroundCommands = new BackgroundCommands(backgroundCmdEnvironment, StringUtil.stringToList(script, "\n"));
		} else {
			CmdEnvironment pgm = new CmdEnvironment();
			pgm.script = new Script(env.script);
			if (params.length > 2) {
				Var p = Var.createArray();
				pgm.script.addLocalVar("params", p);
				for (int i = 2; i < params.length; i++)
					p.addVar(env.expVar(params[i]));
			}
			pgm.initProgram(StringUtil.stringToList(script, "\n"));
			// Inline runs take over the caller's echo setting, while background runs started here
			// never echo.
			pgm.logCmds = env.logCmds;
			pgm.run();
		}
	}

	/**
	 * #runscriptAsync name
	 * 
	 * @param env
	 * @param params
	 */
	private static void sysCmdRunScriptAsync(CmdEnvironment env, String[] params) {
		if (params.length < 2)
			return;

		String script = loadScript(env.exp(params[1]));
		if (script == null || script.trim().length() == 0)
			return;

		// Always runs on a new thread, with the Script built from the caller's and the arguments
		// evaluated in the caller's environment before the thread starts.
		CmdEnvironment envx = new CmdEnvironment();
		envx.script = new Script(env.script);
		if (params.length > 2) {
			Var p = Var.createArray();
			envx.script.addLocalVar("params", p);
			for (int i = 2; i < params.length; i++)
				p.addVar(env.expVar(params[i]));
		}
		envx.logCmds = false;
		new BackgroundCommands(envx, StringUtil.stringToList(script, "\n"));

	}

	/**
	 * Return true if device handle is included. This will cause variables to
	 * update during computation
	 * 
	 * @param str
	 * @return
	 */
	private static boolean containDeviceHandle(String str) {
		// Decides whether an '=' expression needs fresh device values. It is a plain substring
		// test on the upper-cased text, so a handle name appearing anywhere, even inside a longer
		// word, counts.
		List<DeviceThread> devices = InterfaceThreads.getDevices();
		if (devices == null)
			return false;
		str = str.toUpperCase();
		for (DeviceThread dt : devices)
			if (str.contains(dt.getHandleName()))
				return true;
		return false;
	}

	/**
	 * Take screen shot of current device
	 * 
	 * @param env
	 */
	private static void sysCmdScreenDump(CmdEnvironment env) {
		if (InterfaceThreads.isLogging())
			return;
		// On the event thread it reissues itself as a two-line background program that first
		// selects the current device and then runs #screenDump, so the device read happens off the
		// UI thread.
		if (SwingUtilities.isEventDispatchThread()) {
			/* Run in background */
			runScript("#\n" + env.defaultDevice.toUpperCase() + ":\n#screenDump");
		} else {
			final DeviceThread dt = InterfaceThreads.deviceMap.get(env.defaultDevice.toUpperCase());
			if (dt == null)
				return;
			// The image is read on the script thread and only the display is posted to the event
			// thread; a null image shows nothing.
			final BufferedImage img = dt.getDeviceInterface().readScreenDump();
			if (img != null)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						PopupImage pi = PopupImage.getPopup();
						pi.setShowFirstLoaded();
						pi.addImage(img, "", "Screen on " + dt.deviceName(), true);
						pi.showDefault(false);
					}
				});

		}
	}

	/*
	 * #deviceLoggingEnable|disable devices
	 */
	private static void deviceLog(CmdEnvironment env, boolean status, String[] params) {
		// Each argument is an evaluated handle, and "*" applies to every device thread; unknown
		// handles are skipped.
		for (int i = 1; i < params.length; i++) {
			/* Extract device */
			String handle = env.exp(params[i]);
			if (handle.equals("*")) {
				for (DeviceThread dt : InterfaceThreads.getAllDeviceThreads())
					dt.setDeviceLogging(status);
			} else {
				DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(handle);
				if (di != null)
					di.dt.setDeviceLogging(status);
			}
		}
	}

	/**
	 * Process single command at the command line
	 * 
	 * @param cmd
	 */
	private static void processCommandLineStatement(CmdEnvironment env, String cmd) {
		// Executes one script statement. Exceptions are logged with their message and the stack
		// trace is printed to standard output, so a bad expression never stops the caller.
		try {
			Var s = env.script.execute(cmd);
			if (s != null) {
				// Byte values are also printed through toString here, while #calc blocks only
				// handle structs and arrays that way.
				if (s.isStruct() || s.isArray() || s.isBytes())
					InterfaceThreads.log(";; " + s.toString());
				else if (s.asString().length() > 0)
					InterfaceThreads.log(";; " + s.asString());
			}
		} catch (Exception e) {
			InterfaceThreads.log(";; Error: " + e.getMessage());
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Process commands from command line or from file.
	 * 
	 * @param env
	 *            - environment to run the command in
	 * @param cmds
	 *            - command to process
	 */
	public static boolean processCommands(CmdEnvironment env, String cmds) {
		// Blank lines and lines starting with ';' are comments: echoed when logging is on, and
		// always reported as handled.
		if (cmds.trim().length() == 0 || cmds.charAt(0) == ';') {
			if (env.logCmds)
				InterfaceThreads.log(cmds);
			return true;
		}

		/* Command */
		if (cmds.startsWith("#")) {
			// Any '#' command leaves calc mode, so the next plain line is a device command again.
			env.commandLineCalcMode = false; /* Exit calc mode */
			// Only the command word is lowercased for matching; parameters keep their case and
			// quoting as splitWithQuotes returned them.
			String[] cmdLine = Support.splitWithQuotes(cmds);
			cmdLine[0] = cmdLine[0].toLowerCase();

			/* Log command - but not if logcmds is changed in this statement */
			if (env.logCmds && !cmds.toLowerCase().startsWith("#logcmds 0"))
				InterfaceThreads.log(cmds);

			/* Commands not session related */
			try {
				// Every recognized command returns true. The chain ends with no-op lines,
				// synchronized UI commands and ignored header keywords; only a word that matches
				// none of them returns false.
				if (cmdLine[0].equals("#values?")) {
					sysCmdValues();
					return true;
				} else if (cmdLine[0].equals("#id?")) {
					sysCmdId();
					return true;
				} else if (cmdLine[0].equals("#math")) {
					sysCmdMath(env, cmdLine);
					return true;
				} else if (cmdLine[0].equals("#mathdelete")) {
					sysCmdMathDelete(env, cmdLine);
					return true;
				} else if (cmdLine[0].equals("#device")) {
					sysCmdDevice(cmds);
					return true;
				} else if (cmdLine[0].equals("#waitready")) {
					sysCmdWaitReady();
					return true;
				} else if (cmdLine[0].equals("#waitui")) {
					sysCmdWaitUi();
					return true;
				} else if (cmdLine[0].equals("#echo")) {
					sysCmdEcho(env, cmdLine);
					return true;
				} else if (cmdLine[0].equals("#reconnect")) {
					sysCmdReconnect();
					return true;
				} else if (cmdLine[0].equals("#off")) {
					sysCmdOutputOff();
					return true;

				} else if (cmdLine[0].equals("#initcolumns")) {
					sysCmdInitColumns();
					return true;

				} else if (cmdLine[0].equals("#loadtable")) {
					sysCmdLoadTable(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#importtable")) {
					sysCmdImportTable(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#connected?")) {
					sysCmdConnected(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#savetable")) {
					sysCmdSaveTable(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#cleartable")) {
					sysCmdClearTable(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#calc")) {
					// #calc and the flow-control, wait and trigger commands set restoreProgram;
					// isRestore reads this flag on the background environment.
					env.restoreProgram = true;
					sysCmdCalc(env, cmds);
					return true;

				} else if (cmdLine[0].equals("#discover?")) {
					sysCmdDiscover(cmdLine.length >= 2 ? cmdLine[1] : null);
					return true;

				} else if (cmdLine[0].equals("#log")) {
					// The interval argument is required; the file name is optional, an empty one
					// means no file, and a name given here is always made unique.
					sysCmdLog(env.expDouble(cmdLine[1]), cmdLine.length > 2 ? env.exp(cmdLine[2]) : "", true);
					return true;

				} else if (cmdLine[0].equals("#runscript")) {
					sysCmdRunScript(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#runscriptasync")) {
					sysCmdRunScriptAsync(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#scriptpriority")) {
					sysCmdScriptPriority(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#async")) {
					sysCmdAsync(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#asynccmd")) {
					sysCmdAsyncCmd(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#commandtime?")) {
					// Per-device command timings come from global variables; the values are
					// divided by 1000 and shown in ms with two decimals, commas are replaced with
					// dots, and devices without a positive last time are skipped.
					NumberFormat nf = new DecimalFormat("####0.00");
					for (DeviceThread dt : InterfaceThreads.getDevices()) {
						String handle = dt.getHandleName();
						long t = Var.gl.getAsLong(handle + ".commandTime", -1L);
						long ts = Var.gl.getAsLong(handle + ".commandTimeSlowest", -1L);
						long ta = Var.gl.getAsLong(handle + ".commandTimeAverage", -1L);

						if (t > 0)
							InterfaceThreads.log(";; " + handle + "\t    last: " + StringUtil.formatRight(nf.format(t / 1000.0).replace(",", "."), 8, ' ') + " ms\t    average: "
									+ StringUtil.formatRight(nf.format(ta / 1000.0).replace(",", "."), 8, ' ') + " ms\t    slowest: "
									+ StringUtil.formatRight(nf.format(ts / 1000.0).replace(",", "."), 8, ' ') + " ms");
					}
					// Afterwards a device round with request code 100 is issued.
					InterfaceThreads.threadCommander.sampleAllDevices(InterfaceThreads.ThreadCommander.CmdClearTimer);
					return true;

				} else if (cmdLine[0].equals("#debug")) {
					// Every argument after the target is applied as a separate debug setting; with
					// the target alone the current state is queried.
					int i = 2;
					for (i = 2; i < cmdLine.length; i++)
						sysCmdDebug(cmdLine[1], cmdLine[i]);
					if (cmdLine.length == 2)
						sysCmdDebug(cmdLine[1], "");
					return true;

				} else if (cmdLine[0].equals("#trig")) {
					env.restoreProgram = true;
					sysCmdTrig(env, cmds);
					return true;

				} else if (cmdLine[0].equals("#trign")) {
					// Sets the trigger log count from the evaluated argument.
					InterfaceThreads.trigLogCount = env.expInt(cmdLine[1]);
					return true;

				} else if (cmdLine[0].equals("#haslogged")) {
					sysCmdHasLogged();
					return true;

				} else if (cmdLine[0].equals("#delay")) {
					env.restoreProgram = true;
					// Seconds are converted to milliseconds, so "#delay 0.25" waits 250 ms.
					sysCmdDelay(env, (long) (env.expDouble(cmdLine[1]) * 1000.));
					return true;

				} else if (cmdLine[0].equals("#wait")) {
					env.restoreProgram = true;
					// The expression is cut from the original text by length ("#wait" is 5
					// characters), which keeps its case and spacing; "#WAIT a > 1" passes " a >
					// 1". The same rule uses 7 for #while, 4 for #if and 8 for #elseif.
					sysCmdWait(env, cmds.substring(5));
					return true;

				} else if (cmdLine[0].equals("#while")) {
					env.restoreProgram = true;
					sysCmdWhile(env, cmds.substring(7));
					return true;

				} else if (cmdLine[0].equals("#endwhile")) {
					// #endwhile jumps back to the #while line only when a true #while pushed an
					// entry; that line is then evaluated again and either pushes again or skips
					// past this #endwhile.
					env.restoreProgram = true;

					/* #while was *true* and a corresponding #EndWhile */
					if (env.backgroundWhileStack.size() > 0)
						env.backgroundProgramLine = env.backgroundWhileStack.pop();
					return true;

				} else if (cmdLine[0].equals("#foreach")) {
					env.restoreProgram = true;
					sysCmdForEach(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#endforeach")) {
					env.restoreProgram = true;
					sysCmdEndForEach(env);
					return true;

				} else if (cmdLine[0].equals("#if")) {
					env.restoreProgram = true;
					// The substring starts right after "#if ", so the expression is the rest of
					// the line.
					sysCmdIf(env, cmds.substring(4));
					return true;

				} else if (cmdLine[0].equals("#elseif")) {
					env.restoreProgram = true;
					sysCmdElseIf(env, cmds.substring(8));
					return true;

				} else if (cmdLine[0].equals("#else")) {
					env.restoreProgram = true;
					sysCmdElse(env);
					return true;

				} else if (cmdLine[0].equals("#endif")) {
					env.restoreProgram = true;
					// #endif only clears the branch-taken flag; there is no stack of nested
					// conditions.
					env.backgroundIfPerformed = false;
					return true;

				} else if (cmdLine[0].equals("#logcmds")) {
					// The argument is evaluated as an integer, and any value other than 0 switches
					// echo on.
					sysCmdLogCmds(env, env.expInt(cmdLine[1]) != 0);
					env.restoreProgram = true;
					return true;

				} else if (cmdLine[0].equals("#charttitle")) {
					// Arguments are evaluated and joined; an empty result removes the title.
					String s = env.remaningExp(cmdLine, 1).trim();
					Support.chartTitle = s.isEmpty() ? null : s;
					return true;

				} else if (cmdLine[0].equals("#chartscalename")) {
					sysCmdChartScaleName(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#chartcolors")) {
					sysCmdChartColors(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#chartbackground")) {
					sysCmdChartBackground(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#chartscalesync")) {
					sysCmdChartScaleSync(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#fontscale")) {
					// The evaluated number is passed to FontAdjust as the new scale.
					FontAdjust.setFontScale(env.expDouble(cmdLine[1]));

					return true;
				} else if (cmdLine[0].equals("#stopscript")) {
					// Stops every running environment, including the one running this command,
					// which ends at its next stop check.
					stopBackground();
					return true;

				} else if (cmdLine[0].equals("#return")) {
					/* Stop current script program */
					env.backgroundProgramLine = env.program.size();
					return true;

				} else if (cmdLine[0].equals("#x") && Support.devlop) {
					/* Popup script list */
					PopupScriptList.getPopup();
					return true;

				} else if (cmdLine[0].equals("#screendump")) {
					sysCmdScreenDump(env);
					return true;

				} else if (cmdLine[0].equals("#popupinit")) {
					// env.inputPopup starts as null, so #popupInit must come before the other
					// #popup... commands in a script; it starts a new popup bound to the script's
					// local variables.
					env.inputPopup = new InputPopup(env.script.getLocalVars(), env.exp(cmdLine[1]));
					return true;

				} else if (cmdLine[0].equals("#popuplabel")) {
					// Label popup input: text is required, the label and tip are optional.
					env.inputPopup.addLabelInput(env.exp(cmdLine[1]), // text
							cmdLine.length >= 3 ? env.exp(cmdLine[2]) : null, // label
							cmdLine.length >= 4 ? env.exp(cmdLine[3]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popuptext")) {
					// Text input width defaults to 20 when not given.
					env.inputPopup.addTextInput(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 4 ? env.expInt(cmdLine[3]) : 20, // width
							cmdLine.length >= 5 ? env.exp(cmdLine[4]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupnumber")) {
					// Minimum and maximum are used only when both are given (at least 5 tokens);
					// otherwise the input has the full double range. The tip needs a 6th token.
					env.inputPopup.addNumberInput(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 5 ? env.expDouble(cmdLine[3]) : -Double.MAX_VALUE, // min
							cmdLine.length >= 5 ? env.expDouble(cmdLine[4]) : Double.MAX_VALUE, // max
							cmdLine.length >= 6 ? env.exp(cmdLine[5]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupnumberlist")) {
					env.inputPopup.addNumberListInput(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 5 ? env.expDouble(cmdLine[3]) : -Double.MAX_VALUE, // min
							cmdLine.length >= 5 ? env.expDouble(cmdLine[4]) : Double.MAX_VALUE, // max
							cmdLine.length >= 6 ? env.exp(cmdLine[5]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupnumberint")) {
					// Integer inputs default to the full long range under the same both-or-neither
					// rule.
					env.inputPopup.addNumberIntInput(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 5 ? env.expLong(cmdLine[3]) : Long.MIN_VALUE, // min
							cmdLine.length >= 5 ? env.expLong(cmdLine[4]) : Long.MAX_VALUE, // max
							cmdLine.length >= 6 ? env.exp(cmdLine[5]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupnumberintlist")) {
					env.inputPopup.addNumberIntListInput(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 5 ? env.expLong(cmdLine[3]) : Long.MIN_VALUE, // min
							cmdLine.length >= 5 ? env.expLong(cmdLine[4]) : Long.MAX_VALUE, // max
							cmdLine.length >= 6 ? env.exp(cmdLine[5]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupcombo")) {
					sysCmdPopupRCL(RCL.combo, env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#popuplist")) {
					sysCmdPopupRCL(RCL.list, env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#popupradio")) {
					sysCmdPopupRCL(RCL.radio, env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#popupcolumn")) {
					sysCmdPopupColumn(false, env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#popupdevice")) {
					sysCmdPopupDevice(false, env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#popupvalue")) {
					sysCmdPopupValue(false, env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#popupcheckbox")) {
					env.inputPopup.addCheckboxInput(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 4 ? env.exp(cmdLine[3]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupcolor")) {
					sysCmdPopupColor(false, env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#popupfilename")) {
					env.inputPopup.addFilenameInput(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 4 ? env.exp(cmdLine[3]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupfile")) {
					// File input: optional start folder, extension, save flag (evaluated as a
					// boolean) and tip, taken by position.
					env.inputPopup.addFileInput(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 4 ? env.exp(cmdLine[3]) : null, // startFolder
							cmdLine.length >= 5 ? env.exp(cmdLine[4]) : null, // extension
							cmdLine.length >= 6 ? env.expBoolean(cmdLine[5]) : false, // save
							cmdLine.length >= 7 ? env.exp(cmdLine[6]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupbutton")) {
					env.inputPopup.addButton(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 4 ? env.exp(cmdLine[3]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#popupimage")) {
					sysCmdPopupImage(env, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#popupbuttons")) {
					env.inputPopup.addButton(env.exp(cmdLine[1]), // channel
							env.exp(cmdLine[2]), // title
							cmdLine.length >= 4 ? env.exp(cmdLine[3]) : null, // xmlbuttons
							cmdLine.length >= 5 ? env.exp(cmdLine[4]) : null // tips
					);
					return true;

				} else if (cmdLine[0].equals("#popupshow")) {
					// Width and height percentages are used only when both are given, otherwise
					// 30% by 20% of the main frame.
					env.inputPopup.show(Main.main.frame, // Frame
							cmdLine.length >= 3 ? env.expInt(cmdLine[1]) : 30, // widthPercent
							cmdLine.length >= 3 ? env.expInt(cmdLine[2]) : 20 // heightPercent
					);
					return true;

				} else if (cmdLine[0].equals("#popupshowinfo")) {
					// The second argument is a timer in seconds, with 0 when it is absent.
					InputPopup.showInfo(Main.main.frame, // Frame
							env.exp(cmdLine[1]), // text
							cmdLine.length >= 3 ? env.expInt(cmdLine[2]) : 0 // timerSeconds
					);
					return true;

				} else if (cmdLine[0].equals("#popupshowinfoasync")) {
					// The async variant takes a width percentage and a time in seconds, converted
					// here to milliseconds.
					InputPopup.showInfoAsync(Main.main.frame, // Frame
							env.exp(cmdLine[1]), // text
							cmdLine.length >= 3 ? env.expInt(cmdLine[2]) : 0, // widthPercent
							cmdLine.length >= 4 ? (int) (env.expDouble(cmdLine[3]) * 1000.) : 0 // timerSeconds*1000
					);
					return true;

				} else if (cmdLine[0].equals("#popupshowquestion")) {
					// Question popup: text and channel are required, and the answer is stored
					// among the script's local variables.
					InputPopup.showQuestion(Main.main.frame, // Frames
							env.script.getLocalVars(), // vars
							env.exp(cmdLine[1]), // text
							env.exp(cmdLine[2]), // channel
							cmdLine.length >= 4 ? env.exp(cmdLine[3]) : null, // title
							cmdLine.length >= 5 ? env.exp(cmdLine[4]) : null, // options
							cmdLine.length >= 6 ? env.exp(cmdLine[5]) : null // tip
					);
					return true;

				} else if (cmdLine[0].equals("#deviceloggingenable")) {
					/* For debugging specific devices */
					deviceLog(env, true, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#deviceloggingdisable")) {
					/* For debugging specific devices */
					deviceLog(env, false, cmdLine);
					return true;

				} else if (cmdLine[0].equals("#") || cmdLine[0].matches("# *;.*") || env.syncCommand(cmdLine[0], cmdLine))
					return true;

				else { // check ignored script header commands
					// Script header keywords are accepted as no-ops, so running a full script file
					// does not report them.
					IgnoredCommands ic = ignoredCommand(cmdLine[0]);
					if (ic != null)
						return true;
				}

				/* Unknown command */
				InterfaceThreads.log(";; Invalid command <" + cmds + ">");
				// Only words that reach this point are unknown; processCommands returns false for
				// them after logging.
				return false;

			} catch (Exception e) {
				/* Log the exception and what caused it, and return */
				InterfaceThreads.log(";; " + cmds + " failed due to " + e.getMessage());
				// Failures inside any command are logged with their message and still return true,
				// so a program keeps running after a failing command. Stack traces are printed
				// only in development mode.
				if (Support.devlop)
					e.printStackTrace();
				return true;
			}

		} else if (cmds.startsWith("=") || env.commandLineCalcMode) {
			// Expression lines are echoed when echo is on; when it is off the line instead sets
			// restoreProgram.
			if (env.logCmds)
				InterfaceThreads.log(cmds);
			else
				env.restoreProgram = true;

			/*
			 * Activate automatic variable reading device/math-values - needed
			 * to make sure math function has most recent values
			 */
			if (containDeviceHandle(cmds))
				InterfaceThreads.setupVars();

			/* Remove = and compute */
			processCommandLineStatement(env, env.commandLineCalcMode ? cmds : cmds.substring(1));
			return true;
		}

		/* Device command */
		else {

			/* Look for device handle followed by : */
			String devicePrefix = "";
			// Parenthesized script parts are replaced before the line is split on ';', so text
			// produced by an expression takes part in that split.
			cmds = Support.processScriptInBrackets(env.script, cmds); // replace (...)

			// Each ';'-separated segment is a separate device command; "DMM:volt?;curr?" sends
			// both queries to DMM.
			for (String line : cmds.split("[;]")) {
				// Text before the first colon is a handle prefix only when it names a known device
				// (matched in upper case); otherwise the colon is treated as part of the device
				// command.
				int colon = line.indexOf(':');
				if (colon > 0) {
					/* Assume start of string is handle:command */
					String s = line.substring(0, colon).trim();
					if (InterfaceThreads.deviceMap.get(s.toUpperCase()) != null) {
						// The chosen handle stays the environment's default, so later lines
						// without a prefix go to the same device; the handle name is taken from
						// the device thread, not from the typed text.
						env.defaultDevice = InterfaceThreads.deviceMap.get(s.toUpperCase()).getHandleName();
						devicePrefix = env.defaultDevice + ':';
						line = line.substring(colon + 1);
					}
				}

				/* Get last device interface */
				DeviceThread dt = InterfaceThreads.deviceMap.get(env.defaultDevice.toUpperCase());
				// Without a valid default device the whole line fails and any remaining segments
				// are not sent.
				if (dt == null) {
					InterfaceThreads.log(";; Invalid device <" + env.defaultDevice + ">");
					return false;
				}

				/* Command - log */
				if ((line.trim().length() > 0 || devicePrefix.length() > 0) && env.logCmds)
					InterfaceThreads.log(devicePrefix + line);

				/* Empty command - done */
				if (line.trim().length() == 0)
					return true;

				DeviceInterface di = dt.getDeviceInterface();
				// The command text is checked first, because some device commands change the
				// columns the device provides.
				di.checkModifyColumns(line); /* May change columns */
				String answer = di.doCommand(line);
				// Non-empty answers are logged and kept in the global "<handle>.lastAnswer" for
				// scripts to read.
				if (answer.length() > 0) {
					InterfaceThreads.log(";; " + ((answer == null) ? "No answer" : answer));
					Var.gl.getCreate(dt.getHandleName() + ".lastAnswer").set(answer); /* Save last answer */
				}
			}
		}
		return true;
	}

	/**
	 * Execution environment for a script or the command line
	 */
	public static class CmdEnvironment {
		/**
		 * Echo flag for executed lines; script calls switch it off, runBackground switches it on.
		 */
		boolean logCmds = true;
		/**
		 * Set by stop() and tested between program lines and inside #delay, #wait and similar
		 * waits; initProgram clears it.
		 */
		boolean stopRequest = false;

		/**
		 * Lines of the current program; it must be installed by initProgram before run() or
		 * getProgramLine is used.
		 */
		List<String> program = null;

		/**
		 * Index of the next line while a command runs; flow-control commands move it to jump
		 * within the program.
		 */
		int backgroundProgramLine = 0;
		/**
		 * Indexes of #while lines whose condition was true, popped by #endwhile to jump back.
		 */
		Deque<Integer> backgroundWhileStack = new ArrayDeque();

		/**
		 * Open #foreach loops, newest first, each holding its remaining items and body start line.
		 */
		Deque<ForEach> backgroundForEachStack = new ArrayDeque();

		/**
		 * Popup under construction; null until #popupInit.
		 */
		InputPopup inputPopup = null;

		/**
		 * True once a branch of the current #if chain has run.
		 */
		boolean backgroundIfPerformed = false;
		/**
		 * Holds the environment's variables and evaluates every "(...)" argument; nested runs get
		 * a Script built from their caller's.
		 */
		private Script script = new Script();

		/**
		 * When true, every line that does not start with '#' is run as an expression, as if it
		 * began with '='.
		 */
		boolean commandLineCalcMode = false;

		/**
		 * Handle used for device lines without a prefix; set by "handle:" prefixes and cleared by
		 * initProgram.
		 */
		private String defaultDevice = "";
		/**
		 * Set by flow-control, calc and similar commands; read only through isRestore on the
		 * background environment.
		 */
		boolean restoreProgram = false;
		/**
		 * Set by runBackground; isRestore needs it together with restoreProgram.
		 */
		boolean restoreOption = false;

		/**
		 * Single-permit semaphore that lets syncCommand hold a script thread until its posted UI
		 * work has finished.
		 */
		private Semaphore busy = new Semaphore(1);

		/**
		 * Both the line loop and the script interpreter are told to stop; the script may be null.
		 */
		public void stop() {
			stopRequest = true;
			if (script != null)
				script.stop();
		}

		/* Quick exp */
		public String exp(String msg) {
			// Only text of at least 3 characters wrapped in parentheses is evaluated, with the
			// parentheses removed: "(1+2)" gives "3", while "abc" and "()" come back unchanged.
			if (msg.length() >= 3 && msg.charAt(0) == '(' && msg.charAt(msg.length() - 1) == ')')
				return script.expression(msg.substring(1, msg.length() - 1)).asString();
			return msg;
		}

		/* Expression, or unescaped text if no expression */
		public String expx(String msg) {
			// Like exp, but literal text is passed through unescapeFromCommandLine instead of
			// being returned as written.
			if (msg.length() >= 3 && msg.charAt(0) == '(' && msg.charAt(msg.length() - 1) == ')')
				return script.expression(msg.substring(1, msg.length() - 1)).asString();
			return Support.unescapeFromCommandLine(msg);
		}

		/* expression as Var*/
		public Var expVar(String msg) {
			// Evaluated results go through cloneSimple; literal text becomes a value whose type
			// createValueAuto picks from the text.
			if (msg.length() >= 3 && msg.charAt(0) == '(' && msg.charAt(msg.length() - 1) == ')')
				return script.expression(msg.substring(1, msg.length() - 1)).cloneSimple();
			return Var.createValueAuto(msg);
		}

		/* Array or single value as Java String List */
		public List<String> expList(String msg) {
			// An array becomes one string per element, and a single value one string; each is
			// trimmed and unquoted.
			List<String> list = new ArrayList();
			Var v = expVar(msg);
			if (v.isArray()) {
				for (int j = 0; j < v.getSize(); j++)
					list.add(StringUtil.unQuote(v.get(j).asString().trim()));
			} else
				list.add(StringUtil.unQuote(v.asString().trim()));
			return list;
		}

		public double expDouble(String msg) {
			// Literal text is parsed with parseDoubleEE; parenthesized text is evaluated and read
			// as a double.
			if (msg.length() >= 3 && msg.charAt(0) == '(' && msg.charAt(msg.length() - 1) == ')')
				return script.expression(msg.substring(1, msg.length() - 1)).asDouble();
			return StringUtil.parseDoubleEE(msg);
		}

		public double expDoubleNaN(String msg) {
			// Blank text after exp gives NaN, so callers can tell a missing value from 0;
			// evaluated results are parsed again from their string form.
			msg = exp(msg);
			if (msg.trim().length() == 0)
				return Double.NaN;
			return StringUtil.parseDoubleEE(msg);
		}

		public int expInt(String msg) {
			if (msg.length() >= 3 && msg.charAt(0) == '(' && msg.charAt(msg.length() - 1) == ')')
				return script.expression(msg.substring(1, msg.length() - 1)).asInt();
			return StringUtil.parseInt(msg);
		}

		public long expLong(String msg) {
			if (msg.length() >= 3 && msg.charAt(0) == '(' && msg.charAt(msg.length() - 1) == ')')
				return script.expression(msg.substring(1, msg.length() - 1)).asLong();
			return StringUtil.parseLong(msg);
		}

		public boolean expBoolean(String msg) {
			// Literal text counts as true when it parses as a nonzero integer; parenthesized text
			// uses the expression's boolean value.
			if (msg.length() >= 3 && msg.charAt(0) == '(' && msg.charAt(msg.length() - 1) == ')')
				return script.expression(msg.substring(1, msg.length() - 1)).asBoolean();
			else if (StringUtil.parseInt(msg) != 0)
				return true;
			else
				return false;
		}

		public Color expColor(String msg) {
			// "-" means no color (null).
			if (msg.equals("-"))
				return null;
			// Text of the form "(r,g,b)" with plain digits is not evaluated but handed to
			// nameToColor as written; other parenthesized text is evaluated. The result is used as
			// a color, as an RGB int (for example 0xFF0000 gives red), or as a color name.
			if (!msg.matches("\\([0-9]+,[0-9]+,[0-9]+\\)"))
				if (msg.length() >= 3 && msg.charAt(0) == '(' && msg.charAt(msg.length() - 1) == ')') {
					Var v = script.expression(msg.substring(1, msg.length() - 1));
					if (v.isColor())
						return v.asColor();
					if (v.isInt())
						return new Color(v.asInt());
					return ColorUtil.nameToColor(v.asString());
				}
			return ColorUtil.nameToColor(msg);
		}

		/* Get remaining parameters */
		public String remaning(String[] param, int from) {
			// Tokens from the given index on are joined with single spaces, so the original
			// spacing and any quotes removed by the split are not restored.
			StringBuilder sb = new StringBuilder();
			for (int i = from; i < param.length; i++) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(param[i]);
			}
			return sb.toString().trim();
		}

		/* Get remaining parameters with expression */
		public String remaningExp(String[] param, int from) {
			// Same joining as remaning, but each token first goes through exp.
			StringBuilder sb = new StringBuilder();
			for (int i = from; i < param.length; i++) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(exp(param[i]));
			}
			return sb.toString().trim();
		}

		/*
		 * For background and foreground jobs: Returns program line or null if
		 * outside program
		 */
		public String getProgramLine(int line) {
			// Out-of-range indexes, including negative ones, give null; the run loop and the skip
			// scans treat null as the end of the program.
			if (line < 0 || line >= program.size())
				return null;
			return program.get(line);
		}

		public String getDeviceHandleLabel() {
			// Prompt text: "#CALC" in calc mode, otherwise the default handle followed by ':'.
			return commandLineCalcMode ? "#CALC" : (defaultDevice + ":");
		}

		public String getDeviceHandle() {
			return defaultDevice;
		}

		public void setDeviceHandle(String handle) {
			defaultDevice = handle;
		}

		/*
		 * Init program for run() - Execute via run()
		 */
		public void initProgram(List<String> program) {
			// Prepares a run: installs the lines and clears device, restoreProgram, the while
			// stack and the stop flag. The line counter itself is reset by run().
			this.program = program;
			defaultDevice = "";
			restoreProgram = false;
			backgroundWhileStack.clear();
			stopRequest = false;
		}

		/**
		 * Execute a program
		 */
		public void run() {
			// Registration happens before the try, so the finally block always has an entry to
			// remove, even when a command throws.
			cmdEnvironments.add(this);

			try {
				// The counter is advanced before each command runs, so commands see it pointing at
				// the next line and can change it to jump; the loop ends at the program end or
				// when stop is requested.
				backgroundProgramLine = 0;
				/* Line counter points to the next line while a command is processed */
				while (backgroundProgramLine < program.size() && !stopRequest) {
					String line = getProgramLine(backgroundProgramLine++);
					if (line == null)
						return;
					processCommands(this, line);
				}
			} finally {
				cmdEnvironments.remove(this);
			}
		}

		/**
		 * Logs each argument after the command word with its 1-based position, as passed in.
		 */
		private void showParams(String[] params) {
			for (int i = 1; i < params.length; i++)
				InterfaceThreads.log(";; param " + i + " <" + params[i] + ">");
		}

		private void showPopupSystem(String[] params) {
			// "#showPopupSystem name [x y [w h]]" opens a named tool window next to the mode
			// button; names are matched without regard to case.
			if (params.length < 2)
				return;

			String name = exp(params[1]);
			PopupBase pb = null;
			PopupBaseFrame pbf = null;
			// Calculator and Timer first try reShow on an existing instance and create a new
			// window only when that fails; other names use their own getPopup or a new instance.
			if (name.equalsIgnoreCase("Calculator")) {
				if (PopupCalculator.reShow())
					pb = PopupCalculator.getInstance();
				else {
					pb = new PopupCalculator();
					pb.setLocation(Support.paneCommand.modeButton.getLocation());
					pb.setVisible(true);
				}
			} else if (name.equalsIgnoreCase("Timer")) {
				if (PopupTimer.reShow())
					pb = PopupTimer.getInstance();
				else {
					pb = new PopupTimer();
					pb.setLocation(Support.paneCommand.modeButton.getLocation());
					pb.setVisible(true);
				}
			} else if (name.equalsIgnoreCase("AdjustScale")) {
				pb = PopupAdjustScale.getPopup();
			} else if (name.equalsIgnoreCase("Alarm")) {
				pb = new PopupAlarm();
				pb.setLocation(Support.paneCommand.modeButton.getLocation());
				pb.setVisible(true);
			} else if (name.equalsIgnoreCase("ParamAdjuster")) {
				pb = PopupParamAdjuster.getPopup();
			} else if (name.equalsIgnoreCase("AutoHold")) {
				pb = PopupAutoHold.getPopup();
			} else if (name.equalsIgnoreCase("TimerCounter")) {
				pb = PopupTimerCounter.getPopup();
			} else if (name.equalsIgnoreCase("ParamSweeper")) {
				pbf = PopupParamSweeper.getPopup();
			} else if (name.equalsIgnoreCase("GridPanel")) {
				pbf = PopupGridPanel.getPopup();
			} else if (name.equalsIgnoreCase("VarDisplay")) {
				pb = new PopupVarDisplay(Support.paneCommand.modeButton.getLocation());
				pb.setVisible(true);
			} else if (name.equalsIgnoreCase("Image")) {
				pbf = PopupImage.getPopup();
				((PopupImage) pbf).showDefault(false);
			} else if (name.equalsIgnoreCase("ScriptList")) {
				pbf = PopupScriptList.getPopup();
			} else if (name.equalsIgnoreCase("LogTrigger")) {
				pb = new PopupLogTrigger();
				pb.setLocation(Support.paneCommand.modeButton.getLocation());
				pb.setVisible(true);
			} else if (name.equalsIgnoreCase("LogEvent")) {
				pb = PopupLogEvent.getPopup();
				pb.setLocation(Support.paneCommand.modeButton.getLocation());
				pb.setVisible(true);
			} else if (name.equalsIgnoreCase("FFTView")) {
				pbf = PopupFFTView.getPopup();
				pbf.setLocation(Support.paneCommand.modeButton.getLocation());
				pbf.setVisible(true);
			} else if (name.equalsIgnoreCase("MPPT")) {
				pbf = PopupMPPT.getPopup(-1);
				pbf.setLocation(Support.paneCommand.modeButton.getLocation());
				pbf.setVisible(true);
			} else if (name.equalsIgnoreCase("AutoAdjust")) {
				pb = PopupAutoAdjust.getPopup();
				pb.setLocation(Support.paneCommand.modeButton.getLocation());
				pb.setVisible(true);
			} else if (name.equalsIgnoreCase("Main")) {
				// "Main" moves the main frame to x y and also resizes it when width and height
				// follow; it uses neither pb nor pbf.
				if (params.length >= 3) {
					Main.main.frame.setLocation(expInt(params[2]), expInt(params[3]));
					if (params.length >= 5)
						Main.main.frame.setSize(expInt(params[4]), expInt(params[5]));
				}
			}

			// With at least 5 tokens the popup gets an override position and size, with width and
			// height parsed as plain integers; with 3 or 4 tokens only the position is overridden.
			if (pb != null) {
				if (params.length >= 5)
					pb.setOverrideLocation(expInt(params[2]), expInt(params[3]), StringUtil.parseInt(params[4]), StringUtil.parseInt(params[5]));
				else if (params.length >= 3)
					pb.setOverrideLocation(expInt(params[2]), expInt(params[3]));
				pb.repaint();
			} else if (pbf != null) {
				if (params.length >= 5)
					pbf.setOverrideLocation(expInt(params[2]), expInt(params[3]), StringUtil.parseInt(params[4]), StringUtil.parseInt(params[5]));
				else if (params.length >= 3)
					pbf.setOverrideLocation(expInt(params[2]), expInt(params[3]));
				pbf.repaint();
			}
		}

		private void closeAll() {
			InterfaceThreads.closeAll(true);
		}

		private void setAlarm(String[] params) {
			/* active */
			int n = 2;
			// params[1] is the alarm number. An optional "on" or "off" follows and moves the start
			// of the remaining arguments to n = 3, with on as the default.
			boolean on = true;
			if (params[n].equalsIgnoreCase("off")) {
				on = false;
				n++;
			} else if (params[n].equalsIgnoreCase("on"))
				n++;

			// The argument count picks the form: 2 more give outputOff and retrig, 3 add an
			// expression, 5 add channel, min and max. "#setAlarm 1 on 1 0 (x>5)" has 6 tokens =
			// n+3, so it uses the expression form.
			if (params.length == n + 2)
				PopupAlarm.setAlarm(expInt(params[1]), on, expBoolean(params[n]), expBoolean(params[n + 1]));
			else if (params.length == n + 3)
				PopupAlarm.setAlarm(expInt(params[1]), on, expBoolean(params[n]), expBoolean(params[n + 1]), exp(params[n + 2]));
			else if (params.length == n + 5)
				PopupAlarm.setAlarm(expInt(params[1]), on, expBoolean(params[n]), expBoolean(params[n + 1]), exp(params[n + 2]), expDouble(params[n + 3]), expDouble(params[n + 4]));
			else
				InterfaceThreads.log(";; #SETALARM no outputOff retrig expression /{channel min max}");
		}

		private void adjustAlarm(String[] params) {
			StringBuilder sb = new StringBuilder();
			// quotesUsed is set when a token contains a space (it was quoted) or is an adjust
			// keyword; then each token is sent as a separate adjustment, otherwise all tokens are
			// joined and sent as one string.
			boolean quotesUsed = false;
			for (int i = 2; i < params.length; i++) {
				String s = params[i];
				if (s.indexOf(' ') > 0 || PopupAlarm.isAdjustKeyword(s))
					quotesUsed = true;
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(s);
			}

			if (quotesUsed) {
				for (int i = 2; i < params.length; i++) {
					String s = params[i];
					if (StringUtil.isInt(s))
						PopupAlarm.adjustAlarm(expInt(params[1]), params[i]);
					else
						PopupAlarm.adjustAlarm(expInt(params[1]), s);
				}
			} else if (sb.length() > 0)
				PopupAlarm.adjustAlarm(expInt(params[1]), sb.toString());
		}

		private void closeAlarm(String[] params) {
			String s = exp(params[1]);
			int n = 0;
			// "all" is passed as -1, otherwise the number is parsed from the evaluated text.
			if (s.equalsIgnoreCase("all"))
				n = -1;
			else
				n = StringUtil.parseInt(s);
			PopupAlarm.closeAlarm(n);
		}

		private void readout(String[] params) {
			// A readout popup with the given name is reused; otherwise a new one is opened through
			// the command pane and given that value name.
			PopupReadout pr = null;
			String name = "";
			if (params.length > 1) {
				name = exp(params[1]);
				pr = PopupReadout.getPopup(name);
			}

			/* No matching popup, get and open and create */
			if (pr == null) {
				pr = Support.paneCommand.showReadoutPopup();
				pr.getSettings().valueName = name;
			}

			// Further settings are positional: x and y (both needed), font size, foreground color,
			// background color, alpha, format. Later ones need every earlier one to be present.
			if (params.length > 3) {
				pr.getSettings().x = expInt(params[2]);
				pr.getSettings().y = expInt(params[3]);
			}
			if (params.length > 4)
				pr.getSettings().fontSize = expDouble(params[4]);
			if (params.length > 5)
				pr.getSettings().fc = ColorUtil.nameToColor(params[5]);
			if (params.length > 6)
				pr.getSettings().bc = ColorUtil.nameToColor(params[6]);
			if (params.length > 7) {
				// Alpha is 0 to 255 and applied to the background color, so 128 gives roughly half
				// transparency.
				int alpha = expInt(params[7]);
				pr.getSettings().bc = new Color(pr.getSettings().bc.getRed() / 255f, pr.getSettings().bc.getGreen() / 255f, pr.getSettings().bc.getBlue() / 255f, alpha / 255f);
			}
			if (params.length > 8) {
				String format = exp(params[8]);
				pr.setFormat(format);
			}

			pr.applySettings();
		}

		private void showPopupMode(String[] params) {
			// Refused during initialization. An optional "onTop" comes right after the handle when
			// there are exactly 3 tokens, or after x y when there are exactly 5.
			if (InterfaceThreads.inInitialization() || params.length < 2)
				return;
			DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(exp(params[1]));
			if (di != null && di.haveModesPopup()) {
				PopupBase pb = di.showModesPopup(Support.paneCommand.modeButton);
				if (params.length == 3 && exp(params[2]).equalsIgnoreCase("onTop"))
					pb.setOnTop(true);
				if (params.length >= 4) {
					pb.setOverrideLocation(expInt(params[2]), expInt(params[3]));
					if (params.length == 5 && exp(params[4]).equalsIgnoreCase("onTop"))
						pb.setOnTop(true);
				}
			}
		}

		private void showPopupSetup(String[] params) {
			// Same argument rules as showPopupMode, but for the device's setup popup.
			if (InterfaceThreads.inInitialization() || params.length < 2)
				return;
			DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(exp(params[1]));
			if (di != null && di.haveSetupPopup()) {
				PopupBase pb = di.showSetupPopup(Support.paneCommand.modeButton);
				if (params.length == 3 && exp(params[2]).equalsIgnoreCase("onTop"))
					pb.setOnTop(true);
				if (params.length >= 4) {
					pb.setOverrideLocation(expInt(params[2]), expInt(params[3]));
					if (params.length == 5 && exp(params[4]).equalsIgnoreCase("onTop"))
						pb.setOnTop(true);
				}
			}
		}

		private void clear(String[] params) {
			// With no argument or 0, restoreProgram is set as well; both forms empty the log
			// buffer and the log window.
			if (params.length <= 1 || expInt(params[1]) == 0)
				restoreProgram = true;
			InterfaceThreads.clearLogBuffer();
			Support.paneCommand.clearLogWindow();
		}

		private void scale(String[] params) {
			// Only 8, 9 or 11 tokens are accepted; the first five arguments (name, decimals, SI,
			// log, auto) are always applied. Then 8 tokens on a manual scale set min and max, 9 on
			// an auto scale set include-zero, range and bottom step, and 11 set all five values
			// whatever the auto flag.
			if (params.length != 8 && params.length != 9 && params.length != 11)
				return;
			String name = exp(params[1]);
			ChartScales.ChartScale cs = Support.chartScales.getScale(name);
			cs.setDecimals(expInt(params[2]));
			cs.setSI(expInt(params[3]) != 0);
			cs.setLog(expInt(params[4]) != 0);
			cs.setAuto(expInt(params[5]) != 0);

			/* Manual */
			if (params.length == 8 && !cs.isAuto()) {
				/* #SCALE name decimals si log auto; min max */
				cs.setMin(expDouble(params[6]));
				cs.setMax(expDouble(params[7]));
			}
			/* Automatic with range and bottom step */
			else if (params.length == 9 && cs.isAuto()) {
				/* #SCALE name decimals si log auto; autoIncludeZero range bottomStep */
				cs.setAutoIncludeZero(expInt(params[6]) != 0);
				cs.setRange(expDouble(params[7]));
				cs.setBottomStep(expDouble(params[8]));
			}

			/* Automatic, all set */
			else if (params.length == 11) {
				/*
				 * #SCALE name decimals si log auto; autoIncludeZero range
				 * bottomStep min max
				 */
				cs.setAutoIncludeZero(expInt(params[6]) != 0);
				cs.setRange(expDouble(params[7]));
				cs.setBottomStep(expDouble(params[8]));
				cs.setMin(expDouble(params[9]));
				cs.setMax(expDouble(params[10]));
			}
		}

		private void scaleDelete(String[] params) {
			for (int i = 1; i < params.length; i++) {
				String name = StringUtil.unQuote(exp(params[i]));
				// A name ending in '.' removes every scale of that handle through a regex mask:
				// "DMM." becomes "DMM\..*".
				if (name.endsWith(".")) /* Devicehandle delete */
					Support.chartScales.removeMask(name.substring(0, name.length() - 1) + "\\..*");
				else
					Support.chartScales.remove(name);
			}
		}

		private void alignGrid(String[] params) {
			// Grid size defaults to 16 pixels and is clamped to 2..500, then applied to device
			// popups, the main window and every popup class in turn.
			int pixels = 16;
			if (params.length >= 2)
				pixels = expInt(params[1]);
			if (pixels < 2)
				pixels = 2;
			if (pixels > 500)
				pixels = 500;
			if (InterfaceThreads.getDevices() != null) {
				for (DeviceThread dt : InterfaceThreads.getDevices())
					dt.getDeviceInterface().alignGridAll(pixels);
			}
			Main.main.alignGrid(pixels);
			PopupAdjustScale.alignGridAll(pixels);
			PopupAlarm.alignGridAll(pixels);
			PopupCalculator.alignGridAll(pixels);
			PopupVarDisplay.alignGridAll(pixels);
			PopupLogTrigger.alignGridAll(pixels);
			PopupReadout.alignGridAll(pixels);
			PopupShowDevices.alignGridAll(pixels);
			PopupTestInterface.alignGridAll(pixels);
			PopupChart.alignGridAll(pixels);
			PopupTimer.alignGridAll(pixels);
			PopupImage.alignGridAll(pixels);
			PopupParamAdjuster.alignGridAll(pixels);
			PopupParamSweeper.alignGridAll(pixels);
			PopupGridPanel.alignGridAll(pixels);
			PopupAutoHold.alignGridAll(pixels);
			PopupScriptList.alignGridAll(pixels);
			PopupLogEvent.alignGridAll(pixels);
			PopupFFTView.alignGridAll(pixels);
			PopupMPPT.alignGridAll(pixels);
			PopupTimerCounter.alignGridAll(pixels);
			PopupAutoAdjust.alignGridAll(pixels);
		}

		private void chartCurves(String[] params) {
			// Arguments may be single names or array expressions; all of them are flattened into
			// one selection, and an empty result leaves the selection unchanged.
			List<String> list = new ArrayList();
			for (int i = 1; i < params.length; i++)
				list.addAll(expList(params[i]));
			if (list.size() > 0)
				Support.paneChart.selectCurves(list);
		}

		private void chartSamples(String[] params) {
			// The two range bounds default to empty strings and are passed on unquoted.
			String s1 = params.length < 2 ? "" : exp(params[1]);
			String s2 = params.length < 3 ? "" : exp(params[2]);

			Support.paneChart.setSamples(StringUtil.unQuote(s1), StringUtil.unQuote(s2));
		}

		private void chartX(String[] params) {
			// Serves both #chartX and #chartY; the evaluated argument goes to setAxisX.
			if (params.length < 2)
				return;
			Support.paneChart.setAxisX(exp(params[1]));
		}

		private void saveChart(String[] params) {
			if (params.length < 2)
				return;
			// The default size is the first configured image resolution; width and height replace
			// it only when both are given.
			int w = Support.systemSettings.imageResolution[0].width, h = Support.systemSettings.imageResolution[0].height;
			if (params.length >= 4) {
				w = expInt(params[2]);
				h = expInt(params[3]);
			}
			Support.paneChart.saveChart(StringUtil.unQuote(exp(params[1])), w, h);
		}

		private void saveLog(String[] params) {
			if (params.length < 2)
				return;

			// "#saveLog file [type] [menu name...]": the type defaults to "pgm", and a menu name
			// defaults to the file name.
			String fname = StringUtil.unQuote(exp(params[1]));

			String type = "pgm";
			String menu = fname;
			StringBuilder sb;

			if (params.length >= 3) {
				type = StringUtil.unQuote(exp(params[2])).toLowerCase();
				// For menu saves, the tokens after the type are joined without spaces, evaluated,
				// unquoted and lowercased to form the menu name.
				if (type.equals("menu")) {
					sb = new StringBuilder();
					for (int i = 3; i < params.length; i++)
						sb.append(params[i]);
					if (sb.length() > 0)
						menu = StringUtil.unQuote(exp(sb.toString())).toLowerCase();
				}
			}

			List<String> list = Support.paneCommand.getLogText();

			// "raw" and "log" write the whole log with ".log" as the default extension; "pgm" and
			// "program" write it as a program after removeDoubleComments, with ".txt"; "menu"
			// stores it in the script menu and rebuilds the list popup. Other types do nothing,
			// and write errors are ignored.
			if (type.equals("raw") || type.equals("log")) { /* Complete log */
				File f = Support.fileWithOptinalDefaults(fname, Support.getDataPath(), ".log");
				try {
					FileUtil.writeFile(f, list);
				} catch (IOException e) {
				}
			}

			else if (type.equals("pgm") || type.equals("program")) { /* Program */
				Support.paneCommand.removeDoubleComments(list);
				File f = Support.fileWithOptinalDefaults(fname, Support.getDataPath(), ".txt");
				try {
					FileUtil.writeFile(f, list);
				} catch (IOException e) {
				}
			}

			else if (type.equals("menu")) { /* Put in menu */
				Support.paneCommand.removeDoubleComments(list);
				Support.paneCommand.scriptMenu.saveScript(fname, menu, list, false);
				Support.paneCommand.makeListPanelPopup();
			}

		}

		private void syncPopups() {
			// Asks every device interface to synchronize its popups.
			for (DeviceThread dt : InterfaceThreads.getDevices())
				dt.getDeviceInterface().syncPopup();
		}

		private void currentValuesOptions(String[] params) {
			for (int i = 1; i < params.length; i++) {
				// Each argument is lowercased before evaluation, so expression text is lowercased
				// too. Integers set the sample count, "large"/"small" the size, and s, m or h
				// (with or without '/') the slope unit.
				String s = exp(params[i].toLowerCase());

				if (StringUtil.isInt(s))
					Support.paneCurrentValues.setSamples(StringUtil.parseInt(s));
				else if (s.equals("large"))
					Support.paneCurrentValues.setLarge(true);
				else if (s.equals("small"))
					Support.paneCurrentValues.setLarge(false);
				else if (s.equals("/s") || s.equals("s"))
					Support.paneCurrentValues.setSlope('s');
				else if (s.equals("/m") || s.equals("m"))
					Support.paneCurrentValues.setSlope('m');
				else if (s.equals("/h") || s.equals("h"))
					Support.paneCurrentValues.setSlope('h');
			}
		}

		private void histogramCurves(String[] params) {
			// Arguments are evaluated, unquoted and trimmed; unlike chartCurves, array expressions
			// are not flattened.
			List<String> list = new ArrayList();
			for (int i = 1; i < params.length; i++)
				list.add(StringUtil.unQuote(exp(params[i])).trim());
			if (list.size() > 0)
				Support.paneHistogram.selectCurves(list);
		}

		private void histogramSamples(String[] params) {
			String s1 = params.length < 2 ? "" : exp(params[1]);
			String s2 = params.length < 3 ? "" : exp(params[2]);

			Support.paneHistogram.setSamples(StringUtil.unQuote(s1), StringUtil.unQuote(s2));
		}

		private void histogramOptions(String[] params) {
			for (int i = 1; i < params.length; i++) {
				// Integers set the bin count; "%" or "percent" switch to percentages and "count"
				// to counts.
				String s = exp(params[i].toLowerCase());

				if (StringUtil.isInt(s))
					Support.paneHistogram.setBins(StringUtil.parseInt(s));
				else if (s.equals("%") || s.equals("percent"))
					Support.paneHistogram.setPercent(true);
				else if (s.equals("count"))
					Support.paneHistogram.setPercent(false);
			}
		}

		private void saveHistogram(String[] params) {
			if (params.length < 2)
				return;
			// Same size rules as saveChart, but saves the histogram pane.
			int w = Support.systemSettings.imageResolution[0].width, h = Support.systemSettings.imageResolution[0].height;
			if (params.length >= 4) {
				w = expInt(params[2]);
				h = expInt(params[3]);
			}
			Support.paneHistogram.saveChart(StringUtil.unQuote(exp(params[1])), w, h);
		}

		private void rangeSamples(String[] params) {
			// Range bounds for the range pane, with the same defaults as chartSamples.
			String s1 = params.length < 2 ? "" : exp(params[1]);
			String s2 = params.length < 3 ? "" : exp(params[2]);

			Support.paneRange.setRange(StringUtil.unQuote(s1), StringUtil.unQuote(s2));
		}

		private void rangeOptions(String[] params) {
			for (int i = 1; i < params.length; i++) {
				// Arguments are lowercased before evaluation; s, m or h (optionally with '/') set
				// the range pane's slope unit.
				String s = exp(params[i].toLowerCase());

				if (StringUtil.isInt(s))
					Support.paneHistogram.setBins(StringUtil.parseInt(s));
				else if (s.equals("/s") || s.equals("s"))
					Support.paneRange.setSlope('s');
				else if (s.equals("/m") || s.equals("m"))
					Support.paneRange.setSlope('m');
				else if (s.equals("/h") || s.equals("h"))
					Support.paneRange.setSlope('h');
			}
		}

		private void exportColumns(String[] params) {
			// Array expressions are flattened, so "#exportColumns (list) extra" adds every element
			// of list and then "extra"; the export preview is refreshed afterwards.
			List<String> columns = new ArrayList();
			for (int i = 1; i < params.length; i++) {
				Var v = expVar(params[i]);
				if (v.isArray())
					for (int j = 0; j < v.getSize(); j++)
						columns.add(v.get(j).asString());
				else
					columns.add(v.asString());
			}
			Exporter.getExporter().setColumns(columns);
			Support.updateExport();
		}

		private void exportColumnsExclude(String[] params) {
			// Same argument handling as exportColumns, but the names are excluded from the export.
			List<String> columns = new ArrayList();
			for (int i = 1; i < params.length; i++) {
				Var v = expVar(params[i]);
				if (v.isArray())
					for (int j = 0; j < v.getSize(); j++)
						columns.add(v.get(j).asString());
				else
					columns.add(v.asString());
			}

			Exporter.getExporter().setColumnsExclude(columns);
			Support.updateExport();
		}

		private void exportColumn(String[] params) {
			if (params.length < 2)
				return;
			// Column name, then an optional new name, format and custom format, each null when
			// omitted.
			String column = exp(params[1]);
			String newName = params.length >= 3 ? exp(params[2]) : null;
			String format = params.length >= 4 ? exp(params[3]) : null;
			String customFormat = params.length >= 5 ? exp(params[4]) : null;
			Exporter.getExporter().setColumn(column, newName, format, customFormat);
			Support.updateExport();
		}

		private void exportSamples(String[] params) {
			// Export range bounds, which default to empty strings.
			String s1 = params.length < 2 ? "" : exp(params[1]);
			String s2 = params.length < 3 ? "" : exp(params[2]);

			Exporter.getExporter().setRange(StringUtil.unQuote(s1), StringUtil.unQuote(s2));
			Support.updateExport();
		}

		private void loadExportFormat(String[] params) {
			if (params.length < 2)
				return;
			// The format file is looked up in the data folder with ".txt" as default.
			String fname = exp(params[1]);
			Exporter.getExporter().loadFormatFromFile(Support.fileWithOptinalDefaults(fname, Support.getDataPath(), ".txt"));
			Support.updateExport();
		}

		private void exportReduce(String[] params) {
			if (params.length < 2)
				return;
			String format = exp(params[1]);

			// Reduction modes need their arguments: a sample count for sampling and averaging; a
			// column and a change value for ReduceOnChange, where an unknown column leaves
			// everything unchanged; formula text for ReduceByFormula, which is joined but not
			// evaluated.
			if (format.equalsIgnoreCase("AllData")) {
				Exporter.getExporter().setReduceFormat(Exporter.ReduceFormat.AllData);
			} else if (format.equalsIgnoreCase("ReduceBySampling") && params.length >= 3) {
				Exporter.getExporter().setReduceFormat(Exporter.ReduceFormat.ReduceBySampling);
				Exporter.getExporter().setSamples(expInt(params[2]));
			} else if (format.equalsIgnoreCase("ReduceByAveraging") && params.length >= 3) {
				Exporter.getExporter().setReduceFormat(Exporter.ReduceFormat.ReduceByAveraging);
				Exporter.getExporter().setSamples(expInt(params[2]));
			} else if (format.equalsIgnoreCase("ReduceOnChange") && params.length >= 4) {
				String column = exp(params[2]);
				if (Support.dataBase.header().getIndex(column) < 0)
					return;
				Exporter.getExporter().setReduceFormat(Exporter.ReduceFormat.ReduceOnChange);
				Exporter.getExporter().setChangeColumn(column);
				Exporter.getExporter().setChangeValue(expDouble(params[3]));
			} else if (format.equalsIgnoreCase("ReduceByFormula") && params.length >= 3) {
				Exporter.getExporter().setReduceFormat(Exporter.ReduceFormat.ReduceByFormula);
				Exporter.getExporter().setFormula(this.remaning(params, 2));
			}
			Support.updateExport();
		}

		private void exportTable(String[] params) {
			if (params.length < 2)
				return;
			// The optional format argument changes the database file format before exporting, and
			// the change stays for later saves; ".csv" is the default extension.
			String fname = exp(params[1]);
			if (params.length >= 3) {
				String format = exp(params[2]);

				if (format.equals(",;"))
					Support.dataBase.setFileFormat(DataBase.FileFormat.euro);
				else if (format.equals(".,"))
					Support.dataBase.setFileFormat(DataBase.FileFormat.us);
				else if (format.equalsIgnoreCase("tab"))
					Support.dataBase.setFileFormat(DataBase.FileFormat.tab);
				else if (format.equalsIgnoreCase("ctab"))
					Support.dataBase.setFileFormat(DataBase.FileFormat.ctab);
			}

			try {
				Exporter.getExporter().export(Support.fileWithOptinalDefaults(fname, Support.getDataPath(), ".csv"));
			} catch (IOException e) {
				InterfaceThreads.log(";; *** Error *** #ExportTable failed");
			}

		}

		private void exportInit(String[] params) {
			// Resets the exporter through Support.
			Support.clearExporter();
		}

		private void exportTableReload() {
			// Reloading the export is skipped while logging to disk.
			if (!InterfaceThreads.isLoggingToDisk())
				Exporter.getExporter().exportReload();
		}

		/*
		 * Set value format for the table column and for the global variable
		 */
		private void valueFormat(String[] params) {
			// The column name is used as written; the formatter is looked up from the second
			// argument and applied to the table column.
			if (params.length <= 2)
				return;
			String columnName = params[1];
			ValueFormat.ValueFormatter fmt = ValueFormat.getFormatter(params[2]);
			Support.paneTable.setDecimals(columnName, fmt);

			/* Set for global variable too */
			int i = columnName.indexOf('.');
			// For "Handle.value" names the matching ValueFormat object is updated as well, so the
			// global variable is shown the same way: "Math.x" uses the math entry, "DMM.volt" the
			// DMM device's format for "volt".
			String handle = "";
			if (i > 0) {
				handle = columnName.substring(0, i);
				ValueFormat vf = null;
				if (handle.equalsIgnoreCase("Math")) {
					vf = Support.math.getValueFormat(columnName.substring(i + 1));
				} else {
					DeviceInterface di = InterfaceThreads.findDeviceInterfaceAnyHandle(handle);
					if (di != null)
						vf = di.getValueFormat(columnName.substring(i + 1));
				}

				if (vf != null)
					vf.format = fmt;
			}
		}

		private void setParamAdjuster(String[] params) {
			// Accepts only 3, 5 or 6 tokens (number and channel, plus min and max, plus options);
			// any other count is ignored.
			switch (params.length) {
			case 3: // #SetParamAdjuster 0 channelName
				PopupParamAdjuster.setParams(expInt(params[1]), exp(params[2]), null, null, null);
				break;
			case 5: // #SetParamAdjuster 0 channelName min max
				PopupParamAdjuster.setParams(expInt(params[1]), exp(params[2]), expDouble(params[3]), expDouble(params[4]), null);
				break;
			case 6: // #SetParamAdjuster 0 channelName min max options
				PopupParamAdjuster.setParams(expInt(params[1]), exp(params[2]), expDouble(params[3]), expDouble(params[4]), exp(params[5]));
				break;

			}
		}

		private void closeParamAdjuster(String[] params) {
			// Needs the adjuster number.
			if (params.length <= 1)
				return;
			PopupParamAdjuster.closePopup(expInt(params[1]));
		}

		private void closeParamSweeper(String[] params) {
			PopupParamSweeper.closePopup();
		}

		private void setParamSweeper(String[] params) {
			// The whole token array and this environment are handed over, so the sweeper can
			// evaluate its own arguments.
			PopupParamSweeper.setParamSweeper(this, params);
		}

		private void showImage(String[] params) {
			PopupImage pi = PopupImage.getPopup();
			// A "-" argument stops the first loaded image from being shown; every other argument
			// is evaluated and added. With no arguments showDefault is called with true.
			boolean showFirstImage = true;
			for (int i = 1; i < params.length; i++) {
				/* A - parameter disables showing the first loaded image */
				String s = exp(params[i]);
				if (s.equals("-"))
					showFirstImage = false;
				else
					pi.addImage(s);
			}

			if (showFirstImage)
				pi.setShowFirstLoaded();
			pi.showDefault(params.length <= 1);
		}

		/**
		 * Optional double: a missing argument or "-" gives the default.
		 */
		private double pDouble(String[] params, int index, double def) {
			if (params.length <= index || params[index].equals("-"))
				return def;
			return expDouble(params[index]);
		}

		/**
		 * Required variants throw "Required parameter missing"; processCommands catches the
		 * exception and logs the failed command.
		 */
		private double pDouble(String[] params, int index) {
			if (params.length <= index)
				throw new RuntimeException("Required parameter missing");
			return expDouble(params[index]);
		}

		/**
		 * Unlike pDouble, "-" is not treated as missing here; it is passed to expInt.
		 */
		private int pInt(String[] params, int index, int def) {
			if (params.length <= index)
				return def;
			return expInt(params[index]);
		}

		private int pInt(String[] params, int index) {
			if (params.length <= index)
				throw new RuntimeException("Required parameter missing");
			return expInt(params[index]);
		}

		/**
		 * Returns Boolean so null can be used as the default for a missing argument or "-".
		 */
		private Boolean pBoolean(String[] params, int index, Boolean def) {
			if (params.length <= index || params[index].equals("-"))
				return def;
			return expBoolean(params[index]);
		}

		private String pString(String[] params, int index, String def) {
			if (params.length <= index)
				return def;
			return exp(params[index]);
		}

		/* Parameter Strings without expression, but with unesc */
		private String pxString(String[] params, int index) {
			// Required string evaluated with expx, so literal text is unescaped rather than
			// returned as written.
			if (params.length <= index)
				throw new RuntimeException("Required parameter missing");
			return expx(params[index]);
		}

		private String pString(String[] params, int index) {
			if (params.length <= index)
				throw new RuntimeException("Required parameter missing");
			return exp(params[index]);
		}

		/**
		 * Required boolean read through expInt, so only a nonzero integer or an expression that
		 * gives a nonzero int counts as true.
		 */
		private boolean pBoolean(String[] params, int index) {
			if (params.length <= index)
				throw new RuntimeException("Required parameter missing");
			if (expInt(params[index]) != 0)
				return true;
			return false;
		}

		private double[] pArray(String[] params, int index, double x0, double y0) {
			if (params.length <= index)
				throw new RuntimeException("Required parameter missing");
			// The whole argument is evaluated as an expression, without the "(...)" check, and
			// read as x,y pairs; an odd last element is dropped. [1,2,3,4,5] with offsets 10 and
			// 20 gives [11,22,13,24].
			Var points = script.expression(params[index]);
			double[] pp = new double[points.getSize() / 2 * 2];
			for (int i = 0; i < points.getSize() / 2; i++) {
				pp[i * 2] = points.getValue(i * 2).asDouble() + x0;
				pp[i * 2 + 1] = points.getValue(i * 2 + 1).asDouble() + y0;
			}
			return pp;
		}

		/**
		 * A missing argument or "-" gives the default; otherwise the value goes through expColor.
		 */
		private Color pColor(String[] params, int index, Color def) {
			if (params.length <= index)
				return def;
			if (params[index].equals("-"))
				return def;
			return expColor(params[index]);
		}

		/* Used for chart and histogram */
		private void parseAnnotations(ChartAnnotations annotations, String[] params) {
			// Called by #chartAnnotate and #histogramAnnotate; with no arguments all annotations
			// of that pane are cleared.
			if (params.length < 2) {
				annotations.clear();
				return;
			}

			int n = 1;

			/* Optional +axis parameter */
			String axis = null;
			// An optional first argument starting with '+' names the axis; the '+' is removed
			// inside the caller's token array before the argument is evaluated, so "+right"
			// selects axis "right".
			if (params.length >= n + 1 && params[n].startsWith("+")) {
				params[n] = params[n].substring(1);
				axis = pString(params, n++);
			}

			// The type word chooses the shape, and each branch reads its arguments in order with
			// n, required ones through pDouble or pString. Optional colors, widths and styles
			// default to null, 0, or size 2.
			String type = pString(params, n++).toLowerCase();

			if (type.equalsIgnoreCase("line")) {
				/* #ChartAnnotate type startX startY endX endY color width style */
				double x1 = pDouble(params, n++);
				double y1 = pDouble(params, n++);
				double x2 = pDouble(params, n++);
				double y2 = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoLine(axis, x1, y1, x2, y2, w, c, style));

			} else if (type.equalsIgnoreCase("liney")) {
				/* #ChartAnnotate type Y color width style */
				double y = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoLineY(axis, y, w, c, style));

			} else if (type.equalsIgnoreCase("linex")) {
				/* #ChartAnnotate type X color width style */
				double x = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoLineX(axis, x, w, c, style));

			} else if (type.equalsIgnoreCase("arrow")) {
				/* #ChartAnnotate type message x y angle color size background */
				String msg = pString(params, n++);
				double x = pDouble(params, n++);
				double y = pDouble(params, n++);
				double a = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				// Text size defaults to 2 for arrows, values and text annotations.
				int sz = pInt(params, n++, 2);
				Color cb = pColor(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoArrow(axis, msg, x, y, a, c, sz, cb));

			} else if (type.equalsIgnoreCase("value")) {
				/* #ChartAnnotate type x angle color size background */
				double x = pDouble(params, n++);
				double a = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				int sz = pInt(params, n++, 2);
				Color cb = pColor(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoValue(axis, x, a, c, sz, cb));

			} else if (type.equalsIgnoreCase("text")) {
				/*
				 * #ChartAnnotate type message anchor
				 * x y color size background
				 */
				String msg = pString(params, n++);
				String anchor = pString(params, n++);
				double x = pDouble(params, n++);
				double y = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				int sz = pInt(params, n++, 2);
				Color cb = pColor(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoText(axis, msg, anchor, x, y, c, sz, cb));

			} else if (type.equalsIgnoreCase("circle")) {
				/*
				 * #ChartAnnotate type X Y radiusX radiusY color width fillStyle background
				 */
				double x = pDouble(params, n++);
				double y = pDouble(params, n++);
				double rx = pDouble(params, n++);
				double ry = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				Color cb = pColor(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoCircle(axis, x, y, rx, ry, c, w, style, cb));

			} else if (type.equalsIgnoreCase("box")) {
				/*
				 * #ChartAnnotate type X Y radiusX radiusY color width fillStyle background
				 */
				double x = pDouble(params, n++);
				double y = pDouble(params, n++);
				double rx = pDouble(params, n++);
				double ry = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				Color cb = pColor(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoBox(axis, x, y, rx, ry, c, w, style, cb));

			} else if (type.equalsIgnoreCase("boxrounded")) {
				/*
				 * #ChartAnnotate type X Y radiusX radiusY color width fillStyle background
				 */
				double x = pDouble(params, n++);
				double y = pDouble(params, n++);
				double rx = pDouble(params, n++);
				double ry = pDouble(params, n++);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				Color cb = pColor(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoBoxRounded(axis, x, y, rx, ry, c, w, style, cb));

			} else if (type.equalsIgnoreCase("polygon")) {
				/*
				 * #ChartAnnotate type startX startY points color width fillStyle background
				 */
				double x0 = pDouble(params, n++);
				double y0 = pDouble(params, n++);
				// Point lists are offset by the start coordinates, so polygons, shapes, polylines
				// and curves are given relative to (startX, startY).
				double[] p = pArray(params, n++, x0, y0);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				Color cb = pColor(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoPolygon(axis, p, c, w, style, cb));

			} else if (type.equalsIgnoreCase("shape")) {
				/*
				 * #ChartAnnotate type startX startY points color width fillStyle background
				 */
				double x0 = pDouble(params, n++);
				double y0 = pDouble(params, n++);
				double[] p = pArray(params, n++, x0, y0);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				Color cb = pColor(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoShape(axis, p, c, w, style, cb));

			} else if (type.equalsIgnoreCase("polyline")) {
				/* #ChartAnnotate type startX startY points color width style */
				double x0 = pDouble(params, n++);
				double y0 = pDouble(params, n++);
				double[] p = pArray(params, n++, x0, y0);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoPolyline(axis, p, c, w, style));

			} else if (type.equalsIgnoreCase("curve")) {
				/* #ChartAnnotate type startX startY points color width style */
				double x0 = pDouble(params, n++);
				double y0 = pDouble(params, n++);
				double[] p = pArray(params, n++, x0, y0);
				Color c = pColor(params, n++, null);
				double w = pDouble(params, n++, 0);
				String style = pString(params, n++, null);
				annotations.add(new ChartAnnotations.AnnoCurve(axis, p, c, w, style));
			}

			// Chart layouts are refreshed even for an unknown type, which adds nothing.
			PopupChartLayout.updateAnnotations();
		}

		/**
		 * parameters for add/insert #ChartAnnotate type with parameters
		 * 
		 * @param params
		 */
		private void chartAnnotate(String[] params) {
			// Applies to the main chart's annotation list.
			parseAnnotations(Support.paneChart.annotations, params);
		}

		private void histogramAnnotate(String[] params) {
			// Applies to the histogram's annotation list.
			parseAnnotations(Support.paneHistogram.annotations, params);
		}

		/**
		 * Grid panel either add a new entry or create new grid: #GridPanel 1 1 #GridPanel title dot-file X Y W H channel format
		 * 
		 * Single panel: #SinglePanel X Y W H title dot-file channel format
		 * 
		 * @param params
		 * @param single
		 *            - create a single panel
		 */
		private void gridPanel(String[] params, boolean single) {
			// Position and size stay 0 unless four integers lead the arguments.
			int x = 0, y = 0, w = 0, h = 0;
			// Single panels never use the grid popup, so gridPanel stays null for them.
			PopupGridPanel gridPanel = single ? null : PopupGridPanel.getPopup();

			/* Remove all panels */
			if (params.length < 2) {
				// "#gridPanel" alone removes all grid panels; "#singlePanel" alone does nothing.
				if (!single)
					gridPanel.removeAllPanels();

			}

			/* Set grid */
			else {
				/* Grid parameters */
				int n = 1;
				// Two leading integers in grid mode set the grid size, so "#gridPanel 2 3" makes a
				// 2 by 3 grid and adds no panel.
				if (!single && params.length >= 3 && StringUtil.isInt(params[1]) && StringUtil.isInt(params[2])) {
					gridPanel.setPanelGrid(StringUtil.parseInt(params[1]), StringUtil.parseInt(params[2]));
				} else {
					/* Basic parameter check */
					if (params.length > 5 && StringUtil.isInt(params[1]) && StringUtil.isInt(params[2]) && StringUtil.isInt(params[3]) && StringUtil.isInt(params[4])) {
						// Four integers followed by more arguments give X Y W H; for grid panels
						// they are read but only single panels use them.
						x = pInt(params, n++);
						y = pInt(params, n++);
						w = pInt(params, n++);
						h = pInt(params, n++);
					}

					// The next argument is the panel type; an unknown type creates nothing.
					BasicPanel bp = PopupGridPanel.createPanel(pString(params, n++));
					if (bp == null)
						return;

					/* Channel parameters and color parameters */

					BasicPanel.ParamsSet paramsSet = bp.getParamsSet();

					/* Add channels */
					for (int i = 0; i < paramsSet.getNChannels(); i++)
						paramsSet.addChannel(pxString(params, n++));

					/* Now insert parameters until fail, then colors until exhausted */
					while (n < params.length)
						if (!paramsSet.add(pString(params, n)))
							break;
						else
							n++;
					// Arguments after the channels are taken as panel parameters until one is
					// rejected, and all remaining ones are read as colors.
					while (n < params.length)
						paramsSet.addColor(pColor(params, n++, null));
					// The collected settings are applied before the panel is placed, either as a
					// standalone panel at X Y W H or as the next cell of the grid.
					bp.setParams(paramsSet);

					if (single)
						PopupGridPanel.createSinglePanel(x, y, w, h, bp);
					else
						gridPanel.addPanel(bp);
				}
			}
		}

		private void chartReset() {
			// Restores the title, line colors, background colors and scale overrides and sync to
			// their built-in defaults; the initial line colors are copied, so later edits do not
			// change the defaults.
			Support.chartTitle = null;
			Support.chartLineColor = Arrays.copyOf(Support.InitialChartLineColor, Support.InitialChartLineColor.length);
			Support.chartColor = new Color(192, 192, 192);
			Support.chartBorderColor = Color.white;
			Support.chartGridColor = new Color(255, 255, 255);
			Support.chartFontColor = Color.BLACK;
			Support.chartHeaderColor = Color.black;
			Support.chartScales.resetOverrides();
			Support.chartScales.disableSync();
		}

		private void setLogEvent(String[] params) {
			// Start time, final time, interval and mode are required; "minmax" then reads channel,
			// min and max, "time" a time, and "exp" an expression. Unused values stay at 0, empty
			// text or the full double range.
			int n = 1;
			double iTime = pDouble(params, n++);
			double fTime = pDouble(params, n++);
			double interval = pDouble(params, n++);
			String mode = pString(params, n++).toLowerCase();
			double time = 0.;
			String channel = "";
			double min = -Double.MAX_VALUE;
			double max = Double.MAX_VALUE;
			String exp = "";
			if (mode.equals("minmax")) {
				channel = pString(params, n++);
				min = pDouble(params, n++);
				max = pDouble(params, n++);
			} else if (mode.equals("time"))
				time = pDouble(params, n++);
			else if (mode.equals("exp"))
				exp = pString(params, n++);
			PopupLogEvent.setParams(iTime, fTime, interval, mode, time, channel, min, max, exp);
		}

		private void setLogEventCmds(String[] params) {
			// Both command strings are required and unescaped; the first is set with the flag true
			// and the second with false.
			PopupLogEvent.setCmds(true, Support.unescapeFromCommandLine(params[1]));
			PopupLogEvent.setCmds(false, Support.unescapeFromCommandLine(params[2]));
		}

		private void FFTView(String[] params) {
			// Needs a channel. The frequency range is read only when more arguments follow, with 0
			// and 1e101 as defaults, and up to three option words come after it.
			if (params.length < 2)
				return;
			PopupFFTView fftView = PopupFFTView.getPopup();
			int n = 1;
			fftView.setChannel(pString(params, n++));

			if (params.length > 2) {
				fftView.setFreq(pDouble(params, n++, 0.), pDouble(params, n++, 1.e+101));

				if (params.length > 4)
					fftView.setOption(pString(params, n++));

				if (params.length > 5)
					fftView.setOption(pString(params, n++));

				if (params.length > 6)
					fftView.setOption(pString(params, n++));
			}

			fftView.setControls();
		}

		private void setMPPT(String[] params) {
			int n = 1;
			// Needs a popup number and a channel.
			if (params.length < 3)
				return;
			int no = pInt(params, n++, -1);

			PopupMPPT pop = PopupMPPT.getPopup(no);

			String channel = pString(params, n++, "");
			// Values left out, or given as "-", keep the popup's current settings, because the
			// current values are the defaults.
			double stepCurrent = pDouble(params, n++, pop.getStepCurrent());
			double maxCurrent = pDouble(params, n++, pop.getMaxCurrent());
			double minVoltage = pDouble(params, n++, pop.getMinVoltage());
			double updateSpeed = pDouble(params, n++, pop.getUpdateSpeed());
			// The active flag is read as an integer and defaults to the popup's current state.
			boolean active = pInt(params, n++, pop.isActive() ? 1 : 0) != 0;

			pop.setParams(channel, stepCurrent, maxCurrent, minVoltage, updateSpeed, active);
		}

		private void setAutoAdjust(String[] params) {
			int n = 1;
			// All seven values are required: control channel, min and max range, min change,
			// update speed, target channel and target; both channel names are unquoted.
			if (params.length < 8)
				return;
			String controlChannel = pString(params, n++);
			double minRange = pDouble(params, n++);
			double maxRange = pDouble(params, n++);
			double minChange = pDouble(params, n++);
			double updateSpeed = pDouble(params, n++);
			String targetChannel = pString(params, n++);
			String target = pString(params, n++);

			PopupAutoAdjust pop = PopupAutoAdjust.getPopup();
			pop.setParams(StringUtil.unQuote(controlChannel), minRange, maxRange, minChange, updateSpeed, StringUtil.unQuote(targetChannel), target);
		}

		private void setTimerCounter(String[] params) {
			// Only the channel is needed; NaN and null for the other values are passed on to
			// PopupTimerCounter.set.
			if (params.length < 2)
				return;
			int n = 1;
			String channel = pString(params, n++, null);
			double threshold = pDouble(params, n++, Double.NaN);
			double tol = pDouble(params, n++, Double.NaN);
			Boolean onIsLow = pBoolean(params, n++, null);
			Boolean useTable = pBoolean(params, n++, null);
			PopupTimerCounter.set(channel, threshold, tol, onIsLow, useTable);
		}

		private void autoHold(String[] params) {
			if (params.length < 2)
				return;
			int n = 1;
			String channel = pString(params, n++, null);
			// Tolerance is given in percent and divided by 100, so 5 becomes 0.05; a missing value
			// stays NaN.
			double tol = pDouble(params, n++, Double.NaN) / 100.;
			double time = pDouble(params, n++, Double.NaN);
			double min = pDouble(params, n++, Double.NaN);
			PopupAutoHold.set(channel, tol, time, min);
		}

		private SyncCommands findCommand(String cmd) {
			// Names are compared without regard to case, so "#chartcolors" and "#ChartColors" both
			// match ChartColors.
			for (SyncCommands sc : SyncCommands.values())
				if (sc.name().equalsIgnoreCase(cmd))
					return sc;
			return null;
		}

		/**
		 * Execute synchronized command
		 * 
		 * @param sc
		 * @param params
		 */
		final void doCommand(SyncCommands sc, String[] params) {
			// Runs on the event dispatch thread, either directly or through syncCommand, so each
			// helper it calls may touch Swing components.
			switch (sc) {
			case ShowParams:
				showParams(params);
				break;
			case ShowPopupSystem:
				showPopupSystem(params);
				break;
			case Readout:
				readout(params);
				break;
			case AdjustAlarm:
				adjustAlarm(params);
				break;
			case SetAlarm:
				setAlarm(params);
				break;
			case CloseAlarm:
				closeAlarm(params);
				break;
			case CloseAll:
				closeAll();
				break;
			case ShowPopupSetup:
				showPopupSetup(params);
				break;
			case ShowPopupMode:
				showPopupMode(params);
				break;
			case Clear:
				clear(params);
				break;
			case Scale:
				scale(params);
				break;
			case ScaleDelete:
				scaleDelete(params);
				break;
			case AlignGrid:
				alignGrid(params);
				break;
			case ChartCurves:
				chartCurves(params);
				break;
			case ChartSamples:
				chartSamples(params);
				break;
			case ChartY:
			// ChartY and ChartX share one handler.
			case ChartX:
				chartX(params);
				break;
			case SaveChart:
				saveChart(params);
				break;
			case SaveLog:
				saveLog(params);
				break;
			case SyncPopups:
				syncPopups();
				break;
			case CurrentValuesOptions:
				currentValuesOptions(params);
				break;
			case HistogramCurves:
				histogramCurves(params);
				break;
			case HistogramSamples:
				histogramSamples(params);
				break;
			case HistogramOptions:
				histogramOptions(params);
				break;
			case SaveHistogram:
				saveHistogram(params);
				break;
			case RangeSamples:
				rangeSamples(params);
				break;
			case RangeOptions:
				rangeOptions(params);
				break;
			case ExportColumns:
				exportColumns(params);
				break;
			case ExportColumnsExclude:
				exportColumnsExclude(params);
				break;
			case ExportColumn:
				exportColumn(params);
				break;
			case ExportSamples:
				exportSamples(params);
				break;
			case LoadExportFormat:
				loadExportFormat(params);
				break;
			case ExportReduce:
				exportReduce(params);
				break;
			case ExportTable:
				exportTable(params);
				break;
			case ExportInit:
				exportInit(params);
				break;
			case ExportTableReload:
				exportTableReload();
				break;
			case ValueFormat:
				valueFormat(params);
				break;
			case SetParamAdjuster:
				setParamAdjuster(params);
				break;
			case CloseParamAdjuster:
				closeParamAdjuster(params);
				break;
			case ShowImage:
				showImage(params);
				break;
			case CloseParamSweeper:
				closeParamSweeper(params);
				break;
			case SetParamSweeper:
				setParamSweeper(params);
				break;
			case ChartAnnotate:
				chartAnnotate(params);
				break;
			case HistogramAnnotate:
				histogramAnnotate(params);
				break;
			case GridPanel:
				gridPanel(params, false);
				break;
			case SinglePanel:
				gridPanel(params, true);
				break;
			case AutoHold:
				autoHold(params);
				break;
			case ChartReset:
				chartReset();
				break;
			case SetLogEvent:
				setLogEvent(params);
				break;
			case SetLogEventCmds:
				setLogEventCmds(params);
				break;
			case FFTView:
				FFTView(params);
				break;
			case SetMPPT:
				setMPPT(params);
				break;
			case SetAutoAdjust:
				setAutoAdjust(params);
				break;
			case TimerCounter:
				setTimerCounter(params);
				break;
			}
		}

		private void setBusy() {
			// An interrupt while waiting for the permit is swallowed.
			try {
				busy.acquire();
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Called from the finally block of the posted runnable, so the permit is returned even
		 * when the command throws on the event thread.
		 */
		final void releaseBusy() {
			busy.release();
		}

		/**
		 * Takes and gives back the permit; this blocks only while the posted runnable still holds
		 * it.
		 */
		private void waitNotBusy() {
			setBusy();
			releaseBusy();
		}

		/**
		 * Synchronized command, executed on the event dispatch thread
		 * 
		 * @param cmd
		 *            - command
		 * @param params
		 *            - command and parameters
		 */
		public boolean syncCommand(String cmd, String[] params) {
			// The '#' is removed and the rest matched against SyncCommands; any other word returns
			// false so processCommands can keep looking.
			SyncCommands sc = findCommand(cmd.substring(1));
			if (sc == null)
				return false;
			// On the event thread the command runs directly, because posting it and then waiting
			// would block the thread that has to run it.
			if (SwingUtilities.isEventDispatchThread())
				doCommand(sc, params);
			else {
				// Handshake: the script thread takes the only permit, posts the command, then asks
				// for the permit again. That second acquire returns only after the runnable's
				// finally block has released the permit, so the script waits until the UI work is
				// done.
				setBusy();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							doCommand(sc, params);
						} finally {
							releaseBusy();
						}
					}
				});
				waitNotBusy();
			}
			// True means the word was a synchronized command; exceptions thrown on the event
			// thread are not passed back to this caller.
			return true;
		}
	}

	/**
	 * State of one open #foreach loop, kept on the environment's stack until its items run out.
	 */
	static class ForEach {
		/**
		 * Remaining loop values; the first is removed each time it is assigned.
		 */
		List<Var> items = new ArrayList();
		/**
		 * Name of the local variable that receives each item.
		 */
		String varName;
		/**
		 * Index of the first body line, where each #endforeach jumps back to.
		 */
		int line;
	};

	/**
	 * Commands that must run on the event dispatch thread; names match the command word without
	 * '#', regardless of case. A name without a case in doCommand is accepted but does nothing.
	 */
	enum SyncCommands {
		ShowParams,
		ShowPopupSystem, Readout, AdjustAlarm, SetAlarm, CloseAlarm, CloseAll,
		ShowPopupSetup, ShowPopupMode, Clear, Scale, ScaleDelete, AlignGrid,
		ChartCurves, ChartSamples, ChartY, ChartX,
		SaveChart, SaveLog, SyncPopups, CurrentValuesOptions,
		HistogramCurves, HistogramSamples, HistogramOptions, SaveHistogram,
		RangeSamples, RangeOptions, ExportColumns, ExportColumnsExclude, ExportColumn,
		ExportSamples, LoadExportFormat, ExportReduce, ExportTable, ExportInit,
		ExportTableReload, ValueFormat, SetParamAdjuster, CloseParamAdjuster, ShowImage,
		CloseParamSweeper, SetParamSweeper, ChartAnnotate, HistogramAnnotate, GridPanel, SinglePanel, AutoHold, ChartReset, SetLogEvent, SetLogEventCmds,
		FFTView, SetMPPT, SetAutoAdjust, TimerCounter
	};
}
