/*
 * Discovers measuring devices on serial, socket, LXI, USB HID, shared and portless connections,
 * gives each one its own DeviceThread, and drives all of them through one shared command protocol.
 * ScanPorts builds the thread list. It starts threads for configured devices and, optionally, for
 * every free serial port that answers *IDN?. It waits until each thread is ready or dead, assigns
 * unique handles in deviceMap, and publishes the sorted list as deviceThreads. ThreadCommander
 * then sends each command to every thread's cmdQueue and collects the replies from each doneQueue
 * by command id, one broadcast at a time. LoggingSample calls it on a fixed interval, applies the
 * logging or trigger mode, stores a database row and passes its text to LoggingWriter, which
 * appends lines to a file on its own thread.
 */
package dk.talrozo.main;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.DummyInterface;
import dk.talrozo.comm.LXIInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SocketFilterInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.comm.TelnetInterface;
import dk.talrozo.comm.UDPInterface;
import dk.talrozo.comm.UsbHidInterfaceFile;
import dk.talrozo.comm.UsbHidInterfaceHidIO;
import dk.talrozo.comm.VXI11Discovery;
import dk.talrozo.database.DataRow;
import dk.talrozo.devices.DeviceATorch;
import dk.talrozo.devices.DeviceATorchPX100;
import dk.talrozo.devices.DeviceAppa;
import dk.talrozo.devices.DeviceAscii;
import dk.talrozo.devices.DeviceAsciiBin;
import dk.talrozo.devices.DeviceAsciiBlock;
import dk.talrozo.devices.DeviceBK85xx;
import dk.talrozo.devices.DeviceBlock;
import dk.talrozo.devices.DeviceDMM2;
import dk.talrozo.devices.DeviceDischarger;
import dk.talrozo.devices.DeviceFlukeDMM;
import dk.talrozo.devices.DeviceIT85xx;
import dk.talrozo.devices.DeviceKeysightDMM;
import dk.talrozo.devices.DeviceModbus;
import dk.talrozo.devices.DeviceRelay;
import dk.talrozo.devices.DeviceSCPI;
import dk.talrozo.devices.DeviceSCPIx;
import dk.talrozo.devices.DeviceSerial7Seg;
import dk.talrozo.devices.DeviceSingleValue;
import dk.talrozo.devices.DeviceSoundcardInput;
import dk.talrozo.devices.DeviceSoundcardOutput;
import dk.talrozo.devices.DeviceThermoAndMore;
import dk.talrozo.devices.DeviceThermoSensor;
import dk.talrozo.devices.DeviceUnitDMM;
import dk.talrozo.devices.DeviceUsbHidDMM;
import dk.talrozo.devices.DeviceUsbHidDevice;
import dk.talrozo.devices.DeviceVC8145;
import dk.talrozo.devices.LoadDeviceConfig;
import dk.talrozo.devices.LoadDeviceConfig.LoadDevice;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.devices.ManageDeviceDefinitions.DeviceDefinition;
import dk.talrozo.devices.ManageDeviceDefinitions.PortType;
import dk.talrozo.devices.Remapper;
import dk.talrozo.devices.ScriptInterface;
import dk.talrozo.devices.VirtualBatteryGenerator;
import dk.talrozo.devices.VirtualLogGenerator;
import dk.talrozo.devices.VirtualPatternGenerator;
import dk.talrozo.devices.VirtualRampGenerator;
import dk.talrozo.devices.VirtualSinusGenerator;
import dk.talrozo.devices.VirtualSquareGenerator;
import dk.talrozo.devices.VirtualUserGenerator;
import dk.talrozo.main.Mathematics.MathEntry;
import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.shared.SharedInterface;
import dk.talrozo.shared.SharedInterfaceList;
import dk.talrozo.util.CharacterEscapes;
import dk.talrozo.util.LogToWebserver;
import dk.talrozo.vars.Var;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class InterfaceThreads {
	// Handle communication with interface lists
	// Threads for interfaces
	// Starts and monitors interfaces - devices

	public enum CommStatus {
		/**
		 * none until initDevice starts, opening while the port is opened and queried, then ready
		 * on a successful *IDN? match, or failed in every other case, including exceptions.
		 */
		none, opening, ready, failed
	};

	static class Interfaces {
		String name;
		DeviceInterface di;
	}

	/**
	 * One thread per device or probed port: run() first identifies the device, then serves
	 * commands from cmdQueue one at a time and posts each one, answered, to doneQueue. A thread
	 * that fails identification ends, which is how ScanPorts tells failed ports from working ones.
	 */
	public static class DeviceThread extends Thread {
		/**
		 * May be replaced by the device interface's own wrapper during identification, and is set
		 * to null when the thread gives up.
		 */
		public CommInterface cPort = null;
		private CommStatus commStatus = CommStatus.none;
		/**
		 * Stays null for a probed port until its *IDN? answer matches a definition, and is reset
		 * to null when identification fails.
		 */
		private DeviceInterface deviceInterface;
		private long commandTimeSlowest = 0;
		private long commandTimeSum = 0;
		private long commandTimeCount = 0;
		/**
		 * Both queues hold at most 10 commands; ArrayBlockingQueue.add throws
		 * IllegalStateException when full, so answers must be collected before more commands are
		 * queued.
		 */
		private ArrayBlockingQueue<ThreadCommand> cmdQueue = new ArrayBlockingQueue<>(10);
		private ArrayBlockingQueue<ThreadCommand> doneQueue = new ArrayBlockingQueue<>(10);
		/**
		 * When false during a logging run, sample commands return an empty list instead of
		 * querying the device.
		 */
		private boolean deviceLogging = true;
		/**
		 * Set for auto-probed socket ports, where a reply that matches no definition may be
		 * accepted as a generic unknown device.
		 */
		private boolean unknownDevice = false;

		/**
		 * Probing constructor for a port with no known device; the device type is chosen later
		 * from the *IDN? answer. The thread starts before its name is set, so run() may already be
		 * opening the port.
		 */
		DeviceThread(CommInterface cPort) {
			this.cPort = cPort;
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
			start();
			setName(cPort.getName());
		}

		DeviceThread(CommInterface cPort, boolean unknownDevice) {
			this.cPort = cPort;
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
			this.unknownDevice = unknownDevice;
			start();
			setName(cPort.getName());
		}

		/**
		 * Constructor for a configured device. The device interface may substitute its own comm
		 * wrapper; if that returns null the thread is never started, so threadFailed() reports it
		 * at once and ScanPorts drops it.
		 */
		DeviceThread(CommInterface cPort, DeviceInterface di) {
			this.deviceInterface = di;
			this.cPort = di.getCommInterface(cPort);
			if (this.cPort == null)
				return;
			setPriority(Thread.MAX_PRIORITY);
			setDaemon(true);
			start();
			setName("Device " + this.cPort.getName());
		}

		public void setDeviceLogging(boolean status) {
			deviceLogging = status;
		}

		public String toString() {
			return deviceName() + " " + commStatus;
		}

		/**
		 * Queues one command for this thread only; the answered command appears in doneQueue.
		 */
		public synchronized void start(ThreadCommand cmd) {
			this.cmdQueue.add(cmd);
		}

		/**
		 * The thread ends after failed identification or after CmdClose, so not alive means
		 * unusable.
		 */
		public boolean threadFailed() {
			return !isAlive();
		}

		/**
		 * Alive but still identifying counts as neither failed nor ready; ScanPorts keeps waiting
		 * while any thread is in that state.
		 */
		public boolean threadReady() {
			// Device is initialized and ready
			if (isAlive() && deviceInterface != null && commStatus == CommStatus.ready)
				return true;
			return false;
		}

		public String getHandleName() {
			return deviceInterface.getHandleName();
		}

		/**
		 * Used in messages; before identification there is no device interface, hence "none".
		 */
		public String deviceName() {
			if (deviceInterface == null)
				return "none";
			return deviceInterface.getDeviceName() + " on " + cPort.getName();
		}

		public List<String> supportedCommands() {
			return deviceInterface.supportedCommands();
		}

		public DeviceInterface getDeviceInterface() {
			return deviceInterface;
		}

		/**
		 * Opens the port, waits for the device to settle, reads its *IDN? answer and then either
		 * binds a device interface to it or checks the configured one against it. Returns true
		 * only when commStatus ends as ready; every exception is printed and yields false.
		 */
		private boolean initDevice() {
			commStatus = CommStatus.opening;
			try {
				try {
					if (!cPort.isOpen()) {
						cPort.open();
					}
					if (!cPort.isOpen()) {
						return false;
					}
					// A known device sets its own serial parameters; an unidentified port is
					// probed with the fixed parameter string "9600n81".
					if (this.deviceInterface != null) {
						deviceInterface.setBaudrate(cPort);
					} else
						cPort.setParams("9600n81");
					// Settle delay: the definition's own reset delay wins. Otherwise serial ports
					// use Support.resetDelay when it is set, 500 ms for the one port name the code
					// checks, and 2000 ms for any other serial port; every other port type waits
					// 200 ms.
					if (this.deviceInterface != null && this.deviceInterface.def.getResetDleay() > 0)
						sleep(this.deviceInterface.def.getResetDleay());
					else if (cPort instanceof SerialInterface) {
						if (Support.resetDelay > 0) {
							sleep(Support.resetDelay);
						} else {
							if (cPort.getName().contains("Arduino Leonardo")) {
								sleep(500);
							} else {
								sleep(2000); // wait for device to initialize
							}
						}
					} else {
						sleep(200);
					}
					// Discards anything the device sent while starting, so the reply read next
					// belongs to *IDN?.
					cPort.flush();
					String answer = cPort.writeRead("*IDN?");
					// An answer shorter than 3 characters counts as none; one retry follows after
					// 700 ms, and if that also fails identification fails.
					if (answer == null || answer.length() < 3) {
						sleep(700);
						answer = cPort.writeRead("*IDN?");
					}
					if (answer == null || answer.length() < 3)
						return false;
					answer = answer.trim();
					// Probing path: the answer selects a definition, and a device interface is
					// built from it.
					if (deviceInterface == null) {
						// Look for any available interface
						DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromId(answer);
						deviceInterface = findDeviceInterfaceFromDeviceDefinition(def);
						if (deviceInterface == null) {
							// Trace: for a normal probe (unknownDevice false) no match closes the
							// port and fails. For an auto-probed socket, only the call that flips
							// foundUnknownDevice from false to true gets the generic unknown
							// definition. Later unmatched auto-probed ports close and fail
							// instead.
							if (!unknownDevice || !foundUnknownDevice.compareAndSet(false, true)) {
								log(";; " + cPort.getName() + " Did not find any match for: " + answer);
								cPort.close();
								return false;
							}
							deviceInterface = findDeviceInterfaceFromDeviceDefinition(
									ManageDeviceDefinitions.getDeviceDefinitionUnknown());
							// The display name keeps the first one or two comma fields of the
							// answer, e.g. "Maker,Model,123,1.0" gives "Undefined: Maker,Model".
							String s[] = answer.split(",");
							deviceInterface.def.setDeviceName(
									"Undefined: " + s[0] + (s.length >= 2 ? "," + s[1] : ""));
						}
						// The chosen interface may wrap the port, so cPort is replaced before any
						// further use.
						cPort = deviceInterface.getCommInterface(cPort);
					} else {
						// Configured path: the answer must start with the definition's device id;
						// otherwise the port is closed and the device is rejected.
						if (!answer.startsWith(deviceInterface.getDeviceId())) {
							log(";; " + cPort.getName() + " Device \"" + deviceInterface.getDeviceId()
									+ "\" do not match answer: \"" + answer + "\"");
							cPort.close();
							return false;
						}
					}
					// Hands the thread to the device and copies the serial number and version out
					// of the same answer before marking it ready.
					deviceInterface.threadStarted(this);
					deviceInterface.setSerialNumberFromIDN(answer);
					deviceInterface.setSoftwareVersionFromIDN(answer);
					setName("Device: " + deviceInterface.getHandleName());
					commStatus = CommStatus.ready;
				} finally {
					if (commStatus != CommStatus.ready)
						commStatus = CommStatus.failed;
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			// Turns off comm debug logging after identification, whatever flags enabled it when
			// the port was created.
			cPort.debugLog = false;
			if (commStatus == CommStatus.ready)
				return true;
			return false;
		}

		public String getValuesString(List<Double> list) {
			return deviceInterface.getValuesString(list);
		}

		public void setupVariables(List<Double> list) {
			deviceInterface.setupVariables(list);
		}

		/**
		 * index selects from the device's value name list; the result is "handle.name", the form
		 * used for database column names.
		 */
		public String getValueName(int index) {
			return deviceInterface.getHandleName() + "." + deviceInterface.getValueNameList().get(index);
		}

		public List<String> getValueNames() {
			List<String> list = new ArrayList<>();
			for (int i = 0; i < deviceInterface.getValueNameList().size(); i++)
				list.add(getValueName(i));
			return list;
		}

		/**
		 * Lifecycle: identify the device, log the find, then loop on cmdQueue until CmdClose
		 * returns. On failed identification both the device interface and the port are dropped, so
		 * the thread reports as dead and unidentified.
		 */
		public void run() {
			if (cPort == null) {
				deviceInterface = null;
				return;
			}
			if (debugAll) {
				logDebug("Start thread for: " + cPort.getDeviceName()
						+ ((deviceInterface != null) ? " - " + deviceInterface.getDeviceName() : ""));
			}
			if (!initDevice()) {
				if (debugAll)
					logDebug("Stopping thread for: " + cPort.getDeviceName()
							+ ((deviceInterface != null) ? " - " + deviceInterface.getDeviceName() : ""));
				deviceInterface = null;
				if (cPort != null) {
					cPort.close();
					cPort = null;
				}
				return;
			}
			// The serial number is added to the found message only when the device reported one.
			String sn = "";
			if (deviceInterface.getSerialNumber().length() > 0) {
				sn = " sn: " + deviceInterface.getSerialNumber();
			}
			log(";; Found " + deviceInterface.getDeviceName() + " on " + cPort.getName() + sn);
			supportedCommands();
			while (true) {
				try {
					// Blocks until ThreadCommander or start(cmd) queues a command.
					ThreadCommand cmd = cmdQueue.take();
					long time = System.nanoTime();
					try {
						switch (cmd.getCmd()) {
						case ThreadCommander.CmdSample: {
							// With this device's logging turned off during a logging run, an empty
							// answer keeps its values out of the row without querying the device.
							if (!deviceLogging && logData) {
								// Answer with empty list
								cmd.setAnswerDoubles(new ArrayList<Double>());
							} else {
								// Sampling also refreshes the device's script variables from the
								// same reading.
								List<Double> list = deviceInterface.getValuesFromDevices();
								setupVariables(list);
								cmd.setAnswerDoubles(list);
							}
						}
							break;
						case ThreadCommander.CmdSetupVars:
							deviceInterface.setupVariables(deviceInterface.getValuesFromDevices());
							break;
						case ThreadCommander.CmdId:
							cmd.setAnswerString(deviceInterface.getIdn());
							break;
						case ThreadCommander.CmdInitColumns:
							deviceInterface.initColumns();
							break;
						// Closes device and port and ends the thread after answering "Goodbye", so
						// threadFailed() becomes true for it.
						case ThreadCommander.CmdClose:
							deviceInterface.close();
							cPort.close();
							cmd.answerString = "Goodbye";
							doneQueue.add(cmd);
							return;
						case ThreadCommander.CmdOutputOff:
							deviceInterface.outputOff();
							break;
						case ThreadCommander.CmdInit:
							cmd.setAnswerString(deviceInterface.finalInit());
							break;
						// Resets the per-device statistics; the next command starts a fresh
						// average and slowest time.
						case ThreadCommander.CmdClearTimer:
							commandTimeSlowest = 0;
							commandTimeSum = 0;
							commandTimeCount = 0;
							break;
						}
					} finally {
						doneQueue.add(cmd);
					}
					// Elapsed nanoseconds rounded to microseconds: 12,345,678 ns becomes
					// (12,345,678 + 500) / 1000 = 12,346 µs.
					time = (System.nanoTime() - time + 500) / 1000;
					// Per-device timing variables: commandTime is the last command,
					// commandTimeSlowest the maximum since the last CmdClearTimer, and
					// commandTimeAverage the integer mean of sum over count.
					Var.gl.getCreate(deviceInterface.getHandleName() + ".commandTime").set(time);
					if (time > commandTimeSlowest) {
						commandTimeSlowest = time;
						Var.gl.getCreate(deviceInterface.getHandleName() + ".commandTimeSlowest")
								.set(commandTimeSlowest);
					}
					commandTimeSum += time;
					commandTimeCount++;
					Var.gl.getCreate(deviceInterface.getHandleName() + ".commandTimeAverage")
							.set(commandTimeSum / commandTimeCount);
				} catch (Exception e) {
					System.out.println("Thread for " + deviceInterface.getHandleName());
					e.printStackTrace(System.out);
				}
			}
		}
	}

	/**
	 * Selects how LoggingSample decides, for each sample, whether to store a row; isTrig and
	 * isManualTrig group the modes by what drives them.
	 */
	enum LoggingMode {
		Normal, StartStopOnCommand, SingleOnCommand, NOnCommand, SingleOnTrig, SecondOnTrig, NOnTrig, WhileTrig, WhileTrigOrN, StartOnTrig, StopOnTrig, StopOnTrigOrN
	}

	/**
	 * Published by ScanPorts only after all devices are identified and sorted by handle; null
	 * until the first scan completes.
	 */
	private static List<DeviceThread> deviceThreads = null;
	/**
	 * Keys are handles in upper case and trimmed, so lookups ignore case; filled by
	 * generateHandles.
	 */
	public static Map<String, DeviceThread> deviceMap = new HashMap();
	/**
	 * Messages for the user interface, taken out one at a time by readLog.
	 */
	private static ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<String>();
	private static LoggingSample loggingSample = null;
	private static LoggingWriter loggingWriter = null;

	/**
	 * Milliseconds between samples. startLogThread replaces zero or negative values with 1000 and
	 * caps the value at one hour, and LoggingSample may raise it when sampling falls behind.
	 */
	protected static long loggingInterval = 0;
	/**
	 * Logging on/off switch, read by LoggingSample on every loop; clearing it stops the sampling
	 * thread and then the file writer.
	 */
	protected static boolean logData = false;
	/**
	 * Value written to the index column of the next row; incremented for every stored row.
	 */
	protected static int databaseIndex = 0;
	/**
	 * Reference point, in milliseconds, for the time and minutes columns and the time variable.
	 */
	static long loggingStartTime = 0;
	/**
	 * True while a scan is running; cleared in the finally block of ScanPorts.run.
	 */
	private static boolean initialization = true;
	static ThreadCommander threadCommander = new ThreadCommander();
	static Remapper remapper = null;
	static LoadDeviceConfig loadDeviceConfig = null;
	static ScriptInterface scriptInterface = new ScriptInterface();
	static SharedInterfaceList sharedInterfaceList = new SharedInterfaceList();
	static long nextVarSetupTime = 0; // Time, where next setup of variables should be executed
	protected static boolean debugIdnSerial = false;
	protected static boolean debugIdnSocket = false;
	protected static boolean debugIdnUsb = false;
	public static boolean debugAll = false;
	/**
	 * Prefix style for logDebug: 0 none, 1 wall clock time, 2 milliseconds since class load.
	 */
	public static int debugTime = 0;
	/**
	 * When set, logDebug only prints to the console and skips the message queue.
	 */
	protected static boolean debugCon = false;
	private static SimpleDateFormat sdfDebug = new SimpleDateFormat("HH:mm:ss.SSS ");
	/**
	 * Origin for debugTime mode 2.
	 */
	static long startingNanoTime = System.nanoTime();
	public static LoggingMode loggingMode = LoggingMode.Normal;
	/**
	 * Script expression evaluated on every sample in trigger modes; LoggingSample synchronizes on
	 * the current string object while evaluating it.
	 */
	public static String trigExpression = "";
	/**
	 * Last trigger state; in the command modes it also serves as the manual trigger set from
	 * outside this class.
	 */
	public static boolean lastTrig = false;
	/**
	 * Set whenever a row is stored.
	 */
	public static boolean hasTriggered = false;
	/**
	 * Number of rows N used by the N-based modes.
	 */
	public static int trigLogCount = 100;
	/**
	 * Shared by all auto-probed socket threads of one scan; ScanPorts resets it before any port is
	 * probed.
	 */
	private static AtomicBoolean foundUnknownDevice = new AtomicBoolean();
	public static NumberFormat nf2 = NumberFormat.getNumberInstance(Locale.US);
	public static VXI11Discovery discovery;
	static {
		// nf2 always prints exactly two decimals with a point and no grouping, e.g. 1234.5 becomes
		// "1234.50".
		nf2.setMaximumFractionDigits(2);
		nf2.setMinimumFractionDigits(2);
		nf2.setGroupingUsed(false);
		discovery = new VXI11Discovery();
		Functions.addAll();
	}

	/**
	 * Check if the mode is triggered by the trigger expression
	 * 
	 * @param mode Logging mode to test
	 * @return true for trigger expression modes
	 */
	public static boolean isTrig(LoggingMode mode) {
		switch (mode) {
		case SingleOnTrig:
		case SecondOnTrig:
		case NOnTrig:
		case WhileTrig:
		case WhileTrigOrN:
		case StartOnTrig:
		case StopOnTrig:
		case StopOnTrigOrN:
			return true;
		}
		return false;
	}

	/**
	 * @return Threads for all connected devices
	 */
	public static List<DeviceThread> getAllDeviceThreads() {
		return deviceThreads;
	}

	/**
	 * Modes where the user, not an expression, triggers logging through lastTrig.
	 */
	public static boolean isManualTrig(LoggingMode mode) {
		if (mode.equals(LoggingMode.SingleOnCommand) || mode.equals(LoggingMode.StartStopOnCommand)
				|| mode.equals(LoggingMode.NOnCommand))
			return true;
		else
			return false;
	}

	public static boolean isManualTrig() {
		return isManualTrig(loggingMode);
	}

	/**
	 * Must run before a scan, because ScanPorts uses remapper and loadDeviceConfig.
	 */
	public static void initInterfaceThreads() {
		remapper = new Remapper();
		loadDeviceConfig = new LoadDeviceConfig();
		sharedInterfaceList.loadDefault();
	}

	/**
	 * Rebuilds every device's column list; skipped while logging so the database layout stays
	 * fixed during a run.
	 */
	public static void initAllColumns() {
		// Not done while logging
		if (isLogging())
			return;
		threadCommander.sampleAllDevices(ThreadCommander.CmdInitColumns);
	}

	/**
	 * Maps a definition to a driver class. Built-in and virtual devices are matched by device name
	 * first, then by the definition's driver string, ignoring case; any other driver, or none,
	 * falls back to DeviceSCPI. Returns null only for a null definition, and every call creates a
	 * new instance.
	 */
	public static DeviceInterface findDeviceInterfaceFromDeviceDefinition(DeviceDefinition def) {
		if (def == null)
			return null;
		// Add internal devices
		if (def.getDeviceName().equals(DeviceThermoSensor.deviceName())) {
			return new DeviceThermoSensor(def);
		}
		if (def.getDeviceName().equals(DeviceRelay.deviceName())) {
			return new DeviceRelay(def);
		}
		if (def.getDeviceName().equals(DeviceThermoAndMore.deviceName())) {
			return new DeviceThermoAndMore(def);
		}
		if (def.getDeviceName().equals(DeviceDischarger.deviceName())) {
			return new DeviceDischarger(def);
		}
		if (def.getDeviceName().equals(VirtualRampGenerator.deviceName())) {
			return new VirtualRampGenerator(def);
		}
		if (def.getDeviceName().equals(VirtualUserGenerator.deviceName())) {
			return new VirtualUserGenerator(def);
		}
		if (def.getDeviceName().equals(VirtualLogGenerator.deviceName())) {
			return new VirtualLogGenerator(def);
		}
		if (def.getDeviceName().equals(VirtualPatternGenerator.deviceName())) {
			return new VirtualPatternGenerator(def);
		}
		if (def.getDeviceName().equals(VirtualSinusGenerator.deviceName())) {
			return new VirtualSinusGenerator(def);
		}
		if (def.getDeviceName().equals(VirtualSquareGenerator.deviceName())) {
			return new VirtualSquareGenerator(def);
		}
		if (def.getDeviceName().equals(DeviceSoundcardOutput.deviceName())) {
			return new DeviceSoundcardOutput(def);
		}
		if (def.getDeviceName().equals(DeviceSoundcardInput.deviceName())) {
			return new DeviceSoundcardInput(def);
		}
		if (def.getDeviceName().equals(VirtualBatteryGenerator.deviceName())) {
			return new VirtualBatteryGenerator(def);
		}
		if ("IT85xx".equalsIgnoreCase(def.getDriver())) {
			return new DeviceIT85xx(def);
		}
		if ("BK85xx".equalsIgnoreCase(def.getDriver())) {
			return new DeviceBK85xx(def);
		}
		if ("FlukeDMM".equalsIgnoreCase(def.getDriver())) {
			return new DeviceFlukeDMM(def);
		}
		if ("KeysightDMM".equalsIgnoreCase(def.getDriver())) {
			return new DeviceKeysightDMM(def);
		}
		if ("UNITDMM".equalsIgnoreCase(def.getDriver())) {
			return new DeviceUnitDMM(def);
		}
		if ("SERIAL7SEG".equalsIgnoreCase(def.getDriver())) {
			return new DeviceSerial7Seg(def);
		}
		if ("BLOCK".equalsIgnoreCase(def.getDriver())) {
			return new DeviceBlock(def);
		}
		if ("ASCIIBLOCK".equalsIgnoreCase(def.getDriver())) {
			return new DeviceAsciiBlock(def);
		}
		if ("APPA".equalsIgnoreCase(def.getDriver())) {
			return new DeviceAppa(def);
		}
		if ("VC8145".equalsIgnoreCase(def.getDriver())) {
			return new DeviceVC8145(def);
		}
		if ("DMM2".equalsIgnoreCase(def.getDriver())) {
			return new DeviceDMM2(def);
		}
		if ("USBHIDDMM".equalsIgnoreCase(def.getDriver())) {
			return new DeviceUsbHidDMM(def);
		}
		if ("USBHIDDevice".equalsIgnoreCase(def.getDriver())) {
			return new DeviceUsbHidDevice(def);
		}
		if ("SingleValue".equalsIgnoreCase(def.getDriver())) {
			return new DeviceSingleValue(def);
		}
		if ("Modbus".equalsIgnoreCase(def.getDriver())) {
			return new DeviceModbus(def);
		}
		if ("Ascii".equalsIgnoreCase(def.getDriver())) {
			return new DeviceAscii(def);
		}
		if ("AsciiBin".equalsIgnoreCase(def.getDriver())) {
			return new DeviceAsciiBin(def);
		}
		if ("SCPIx".equalsIgnoreCase(def.getDriver())) {
			return new DeviceSCPIx(def);
		}
		if ("ATorch".equalsIgnoreCase(def.getDriver())) {
			return new DeviceATorch(def);
		}
		if ("ATorchPX100".equalsIgnoreCase(def.getDriver())) {
			return new DeviceATorchPX100(def);
		}
		return new DeviceSCPI(def);
	}

	/**
	 * Reads COMPUTERNAME, then HOSTNAME, from the environment; if neither is present it returns
	 * "Unknown Computer".
	 */
	private static String getComputerName() {
		Map<String, String> env = System.getenv();
		if (env.containsKey("COMPUTERNAME"))
			return env.get("COMPUTERNAME");
		else if (env.containsKey("HOSTNAME"))
			return env.get("HOSTNAME");
		else
			return "Unknown Computer";
	}

	/**
	 * Posts the '|'-joined names of the connected devices. It then sends, as a separate post
	 * prefixed with '#', the used-function list cut to 10300 characters plus "..."; both posts are
	 * sent asynchronously.
	 */
	public static void logToWebServer() {
		String name = getComputerName();
		String usedFunctions = Support.getUsedFunctions();
		if (Support.devlop && name.equals("workstation.example"))
			return;
		StringBuilder sb = new StringBuilder();
		for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(dt.getDeviceInterface().getDeviceName());
		}
		new LogToWebserver("TC", Support.systemSettings.uid, "2.43", sb.toString()).postAsync(10);
		if (usedFunctions.length() > 0) {
			if (usedFunctions.length() > 10300)
				usedFunctions = usedFunctions.substring(0, 10300) + "...";
			new LogToWebserver("TC", Support.systemSettings.uid, "2.43", "#" + usedFunctions).postAsync(10);
		}
	}

	/**
	 * Strips a value name and a channel suffix before the lookup: "dmm:2.volt" becomes "dmm:2",
	 * then "dmm", and is looked up as "DMM". Only devices of the current scan are found.
	 */
	static public DeviceInterface getLoadedDeviceInterfaceHandle(String handle) {
		if (handle == null)
			return null;
		int i = handle.indexOf('.');
		if (i >= 0) {
			handle = handle.substring(0, i);
		}
		i = handle.indexOf(':');
		if (i >= 0) {
			handle = handle.substring(0, i);
		}
		DeviceThread dt = deviceMap.get(handle.toUpperCase().trim());
		if (dt == null)
			return null;
		return dt.deviceInterface;
	}

	/**
	 * Tries the running devices first. Otherwise it builds a throwaway interface for every
	 * definition and returns the first whose handle or remapped handle equals the given one,
	 * ignoring case. A definition that fails to parse is still tried.
	 */
	static public DeviceInterface findDeviceInterfaceAnyHandle(String handle) {
		if (handle == null)
			return null;
		DeviceThread dt = deviceMap.get(handle.toUpperCase().trim());
		if (dt != null)
			return dt.deviceInterface;
		for (String s : Support.manageDeviceDefinitions.getDeviceList()) {
			DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(s);
			try {
				def.parse();
			} catch (Exception e) {
				System.out.println("Fault in " + def.getDeviceName());
				e.printStackTrace(System.out);
			}
			DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
			if (di != null) {
				if (handle.equalsIgnoreCase(di.getHandleName()))
					return di;
				if (handle.equalsIgnoreCase(remapper.remapDevice(di)))
					return di;
			}
		}
		return null;
	}

	/**
	 * Works like findDeviceInterfaceAnyHandle but collects every matching definition; a running
	 * device short-circuits to a list of one. Returns an empty list, never null.
	 */
	static public List<DeviceInterface> findDeviceInterfaceListAnyHandle(String handle) {
		List<DeviceInterface> list = new ArrayList<DeviceInterface>();
		if (handle == null)
			return list;
		DeviceThread dt = deviceMap.get(handle.toUpperCase().trim());
		if (dt != null) {
			list.add(dt.deviceInterface);
			return list;
		}
		for (String s : Support.manageDeviceDefinitions.getDeviceList()) {
			DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(s);
			try {
				def.parse();
			} catch (Exception e) {
				System.out.println("Fault in " + def.getDeviceName());
				e.printStackTrace(System.out);
			}
			DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
			if (di != null) {
				if (handle.equalsIgnoreCase(di.getHandleName()))
					list.add(di);
				else if (handle.equalsIgnoreCase(remapper.remapDevice(di)))
					list.add(di);
			}
		}
		return list;
	}

	static public boolean inInitialization() {
		return initialization;
	}

	/**
	 * Logging counts only while the sampling thread is alive and logData is set.
	 */
	public static boolean isLogging() {
		// Is data samples saved in database
		if (logData && loggingSample != null && loggingSample.isAlive()) {
			return true;
		}
		return false;
	}

	/**
	 * Disk logging additionally needs an active LoggingWriter.
	 */
	public static boolean isLoggingToDisk() {
		// Is data saved to disk
		if (isLogging() && loggingWriter != null)
			return true;
		return false;
	}

	public static long loggingInterval() {
		return loggingInterval;
	}

	/**
	 * Marks the program as reconnecting and runs the restart on the Swing event thread, directly
	 * when the caller is already on it.
	 */
	public static void startInterface() {
		Main.busyReconnecting = true;
		if (SwingUtilities.isEventDispatchThread()) {
			startInterfaceInternal();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					startInterfaceInternal();
				}
			});
		}
	}

	/**
	 * all also closes the calculator, variable display, timer and image popups; a rescan passes
	 * false so those stay open. Device popups close through each device interface.
	 */
	public static void closeAll(final boolean all) {
		// Close all popups
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				PopupAdjustScale.closeAll();
				PopupAlarm.closeAll();
				if (all)
					PopupCalculator.closeAll();
				if (all)
					PopupVarDisplay.closeAll();
				PopupLogTrigger.closeAll();
				PopupReadout.closeAll();
				PopupShowDevices.closeAll();
				PopupTestInterface.closeAll();
				PopupChart.closeAll();
				PopupChartLayout.closeAll();
				if (all)
					PopupTimer.closeAll();
				if (all)
					PopupImage.closeAll();
				PopupParamAdjuster.closeAll();
				PopupParamSweeper.closeAll();
				PopupValues.closeAll();
				PopupGridPanel.closeAll();
				PopupAutoHold.closeAll();
				PopupScriptList.closeAll();
				PopupLogEvent.closeAll();
				PopupFFTView.closeAll();
				PopupMPPT.closeAll();
				PopupTimerCounter.closeAll();
				PopupAutoAdjust.closeAll();
				if (deviceThreads != null) {
					for (InterfaceThreads.DeviceThread dt : deviceThreads) {
						dt.getDeviceInterface().closePopups();
					}
				}
			}
		});
	}

	/**
	 * Begins a rescan: resets the logInterval variable, marks initialization, clears exporters and
	 * shared interfaces, then leaves the actual work to a new ScanPorts thread.
	 */
	public static void startInterfaceInternal() {
		Var.gl.getCreate("logInterval").set(0);
		initialization = true;
		closeAll(false);
		Support.clearExporter();
		sharedInterfaceList.reset();

		// Start thread for scanning for ports
		ScanPorts sp = new ScanPorts();
		sp.start();
	}

	/**
	 * Lists "handle.valueName" for every value of every device, in handle order, followed by
	 * enabled math columns when asked; empty before the first scan.
	 */
	public static List<String> listChannels(boolean includeMath) {
		List<String> list = new ArrayList<String>();
		if (deviceThreads != null) {
			for (DeviceThread dt : deviceThreads) {
				for (String s : dt.getValueNames()) {
					list.add(s);
				}
			}
			if (includeMath) {
				for (MathEntry me : Support.math.getEnabledMathEntries())
					list.add(me.getFullName());
			}
		}
		return list;
	}

	/**
	 * The filter is turned into a regular expression by CharacterEscapes.forSimpleSearch and must
	 * match the whole name; a null or empty filter returns everything.
	 */
	public static List<String> listChannels(boolean includeMath, String filter) {
		if (filter == null || filter.length() == 0)
			return listChannels(includeMath);
		List<String> list = new ArrayList<String>();
		String regex = CharacterEscapes.forSimpleSearch(filter);
		for (String s : listChannels(includeMath)) {
			if (s.matches(regex))
				list.add(s);
		}
		return list;
	}

	/**
	 * "Math.x" reads the format of math entry x, and "handle.value" asks the loaded device. A
	 * missing dot, handle or entry gives a placeholder format shown as "??".
	 */
	public static ValueFormat findValueFormat(String channel) {
		if (channel == null)
			return new ValueFormat("??", "", ValueFormat.formatD2);
		ValueFormat fmt = null;
		int i = channel.indexOf('.');
		if (i >= 0) {
			String handle = channel.substring(0, i);
			if (handle.equalsIgnoreCase("Math")) {
				MathEntry me = Support.math.getEntry(channel.substring(i + 1));
				if (me != null)
					fmt = me.getValueFormat();
			} else {
				channel = channel.substring(i + 1);
				DeviceInterface di = getLoadedDeviceInterfaceHandle(handle);
				if (di != null)
					fmt = di.getValueFormat(channel);
			}
		}
		if (fmt == null)
			fmt = new ValueFormat("??", "", ValueFormat.formatD2);
		return fmt;
	}

	/**
	 * Each entry reads "handle: device on port".
	 */
	public static List<String> listDevices() {
		List<String> list = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		if (deviceThreads != null)
			for (DeviceThread dt : deviceThreads) {
				sb.append(dt.getHandleName());
				sb.append(": ");
				sb.append(dt.deviceInterface.getDeviceName() + " on " + dt.cPort.getDeviceName());
				list.add(sb.toString());
				sb.setLength(0);
			}
		return list;
	}

	public static List<String> listDeviceHandles() {
		List<String> list = new ArrayList<String>();
		if (deviceThreads != null)
			for (DeviceThread dt : deviceThreads) {
				list.add(dt.getHandleName());
			}
		return list;
	}

	/**
	 * These are thread names, which are "Device: handle" after identification.
	 */
	public static List<String> listDeviceNames() {
		List<String> list = new ArrayList<String>();
		if (deviceThreads != null)
			for (DeviceThread dt : deviceThreads) {
				list.add(dt.getName());
			}
		return list;
	}

	public static List<DeviceThread> getDevices() {
		return deviceThreads;
	}

	/**
	 * Returns handles of devices that have an interface type matching interfaceSearch and every
	 * function in functionList, split on commas, semicolons and spaces; "*" or blank means no
	 * function filter. With expandMultiDevices, a device with 3 channels adds "PS", "PS:2" and
	 * "PS:3". A device whose query throws is left out.
	 */
	public static List<String> getDevicesHandlesWithInterface(String interfaceSearch, String functionList,
			boolean expandMultiDevices) {
		if (functionList.equals("*"))
			functionList = "";
		interfaceSearch = CharacterEscapes.forSimpleSearch(interfaceSearch);
		List<String> list = new ArrayList<String>();
		String[] ff = functionList.split("[,; ]+");
		for (DeviceThread dt : getDevices()) {
			boolean match = false;
			try {
				for (String s : dt.getDeviceInterface().getIFaceTypes()) {
					if (s.matches(interfaceSearch)) {
						match = true;
						break;
					}
				}
				if (match) {
					if (!functionList.trim().isEmpty())
						for (String f : ff) {
							if (dt.getDeviceInterface().getIFace(f) == null) {
								match = false;
								break;
							}
						}
					if (match) {
						list.add(dt.getHandleName());
						for (int i = 1; expandMultiDevices && i < dt.getDeviceInterface().getIFaceChannels(); i++) {
							list.add(dt.getHandleName() + ":" + (i + 1));
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	public static void clearLogBuffer() {
		logQueue.clear();
	}

	/**
	 * Returns the oldest queued message, or null when the queue is empty.
	 */
	public static String readLog() {
		if (logQueue.size() > 0)
			return logQueue.remove();
		else
			return null;
	}

	/**
	 * Besides queueing, slows the caller down when the reader falls behind: with over 100 queued
	 * messages it sleeps 50 ms, with over 10 it sleeps 5 ms.
	 */
	public static void log(String s) {
		if (debugAll)
			System.out.println(s);
		logQueue.add(s);
		int n = logQueue.size();
		if (n > 100)
			CommInterface.sleep(50);
		else if (n > 10)
			CommInterface.sleep(5);
	}

	public static void logException(Exception e) {
		e.printStackTrace(System.out);
	}

	/**
	 * Prefixes ";; " and the debugTime stamp, e.g. mode 2 at 1,234,567 ns gives ";; 1.23ms ".
	 * Queueing uses the same slow-down as log, and a call that takes over 150 ms prints a warning.
	 */
	public static void logDebug(String s) {
		long tt = System.currentTimeMillis();
		switch (debugTime) {
		case 0:
			s = ";; " + s;
			break;
		case 1:
			synchronized (sdfDebug) {
				s = ";; " + sdfDebug.format(new Date()) + s;
			}
			break;
		case 2:
			long t = (System.nanoTime() - startingNanoTime);
			s = ";; " + nf2.format(t / 1000000.0) + "ms " + s;
			break;
		}
		if (debugAll)
			System.out.println(s);
		if (!debugCon) {
			logQueue.add(s);
			int n = logQueue.size();
			if (n > 100)
				CommInterface.sleep(50);
			else if (n > 10)
				CommInterface.sleep(5);
		}
		tt = System.currentTimeMillis() - tt;
		if (tt > 150)
			System.out.println("************************* Logging slow *****************************");
	}

	/**
	 * Sends CmdClose to every thread and waits for all answers. It also puts ThreadCommander into
	 * shutdown, so later samples are refused until CmdInit.
	 */
	public static void closeAllDevices() {
		threadCommander.sampleAllDevices(ThreadCommander.CmdClose);
	}

	/**
	 * Schedules the next variable refresh at 1.2 times the last overall command time, converted
	 * from microseconds to milliseconds and clamped to 100..1500 ms; e.g. 200,000 µs gives 240 ms.
	 */
	protected static synchronized void nextSetupVarTime() {
		long dt = Var.gl.get("commandTime").asLong() * 12 / 10000;
		if (dt < 100)
			dt = 100;
		if (dt > 1500)
			dt = 1500;
		nextVarSetupTime = System.currentTimeMillis() + dt;
	}

	public static List<ThreadCommand> sampleAllDeviceValues() {
		return threadCommander.sampleAllDevices(ThreadCommander.CmdSample);
	}

	/**
	 * Refreshes device variables only when nextVarSetupTime has passed; LoggingSample pushes that
	 * time ahead so this does not compete with sampling.
	 */
	public static void setupVars() {
		if (nextVarSetupTime > System.currentTimeMillis())
			return;
		threadCommander.sampleAllDevices(ThreadCommander.CmdSetupVars);
		nextSetupVarTime();
	}

	/**
	 * Starts sampling only when logData is set, after clamping the interval; a sampling thread
	 * that is still running is reused.
	 */
	public static void startLogThread() {
		if (logData) {
			if (loggingInterval <= 0)
				loggingInterval = 1000;
			else if (loggingInterval > 60 * 60 * 1000)
				loggingInterval = 60 * 60 * 1000;
			if (loggingSample == null || !loggingSample.isAlive()) {
				loggingSample = new LoggingSample();
			}
		}
	}

	/**
	 * A null or empty name stops the writer. A name opens a writer only when none is active, so a
	 * second file name is ignored while writing.
	 */
	public static synchronized void startSavingThread(String fname) {
		if (fname == null || fname.length() == 0)
			stopLoggingWriter();
		else if (loggingWriter == null) {
			Support.dataBase.startOptimizer();
			loggingWriter = new LoggingWriter(fname);
		}
	}

	/**
	 * Lines are dropped when no writer is active.
	 */
	public static synchronized void saveLine(String line) {
		if (loggingWriter != null)
			loggingWriter.write(line);
	}

	/**
	 * The empty line wakes the writer's blocking take and is not written; with done set, the
	 * writer finishes the queue and closes the file.
	 */
	private static synchronized void stopLoggingWriter() {
		if (loggingWriter == null)
			return;
		loggingWriter.done = true;
		loggingWriter.write("");
		loggingWriter = null;
	}

	/**
	 * One command addressed to one device thread. It is tagged with the id shared by all copies of
	 * a broadcast, so waitFinished can pair replies with the request.
	 */
	static class ThreadCommand {
		private int cmd;
		private int id;
		private List<Double> answerDoubles;
		private String answerString;
		private DeviceThread handler = null;

		private ThreadCommand(int cmd, int id, DeviceThread handler) {
			this.cmd = cmd;
			this.id = id;
			this.handler = handler;
			this.answerDoubles = null;
			this.answerString = null;
		}

		public int getCmd() {
			return cmd;
		}

		public int getId() {
			return id;
		}

		public void setAnswerDoubles(List<Double> values) {
			this.answerDoubles = values;
		}

		public List<Double> getAnswerDoubles() {
			return answerDoubles;
		}

		public void setAnswerString(String value) {
			this.answerString = value;
		}

		public String getAnswerString() {
			return this.answerString;
		}

		public DeviceThread getHandler() {
			return handler;
		}

		/**
		 * Uses the device's own name for index, combined as "handle.name" to find the database
		 * column.
		 */
		public String getValueName(int index) {
			return handler.getHandleName() + "." + handler.deviceInterface.getValueName(index);
		}

		/**
		 * Missing answers, or indices past the end, read as 0 rather than failing.
		 */
		public Double getValue(int index) {
			if (answerDoubles != null && index < answerDoubles.size())
				return answerDoubles.get(index);
			else
				return 0d;
		}
	}

	/**
	 * Runs broadcast commands: every device thread gets a copy, and the caller blocks until each
	 * thread has answered.
	 */
	public static class ThreadCommander {
		/**
		 * Command codes carried in ThreadCommand; DeviceThread.run switches on them.
		 */
		public final static int CmdSample = 1;
		public final static int CmdInitColumns = 2;
		public final static int CmdSetupVars = 3;
		public final static int CmdId = 4;
		public final static int CmdClose = 5;
		public final static int CmdOutputOff = 6;
		public final static int CmdInit = 7;
		public final static int CmdClearTimer = 100;
		private int id = 0;
		private int jobs = 0;
		private boolean inShutDown = true; // First start and when stopping is true

		ThreadCommander() {
		}

		public synchronized int getId() {
			id++;
			return id;
		}

		/**
		 * Counts the job and queues a copy of the command for each device thread; when
		 * deviceThreads is null there are no devices and nothing is sent.
		 */
		public synchronized void start(int cmd, int id) {
			jobs++;
			if (deviceThreads != null) {
				for (DeviceThread dt : deviceThreads) {
					dt.cmdQueue.add(new ThreadCommand(cmd, id, dt));
				}
			}
		}

		/**
		 * For each thread in turn, takes answers from its doneQueue and discards those with
		 * another id until the matching one arrives; an interrupt just retries. It waits without
		 * limit, so every thread that received the command must answer it.
		 */
		public synchronized List<ThreadCommand> waitFinished(int id) {
			List<ThreadCommand> list = new ArrayList<ThreadCommand>();
			if (deviceThreads != null) {
				for (DeviceThread dt : deviceThreads) {
					ThreadCommand tc = null;
					do {
						try {
							tc = dt.doneQueue.take();
						} catch (InterruptedException e) {
							tc = null;
						}
					} while (tc == null || tc.getId() != id);
					list.add(tc);
				}
			}
			jobs--;
			return list;
		}

		/**
		 * True while a broadcast is between start and waitFinished.
		 */
		public boolean isBusy() {
			if (jobs > 0)
				return true;
			else
				return false;
		}

		/**
		 * Only CmdClose and CmdInit pass during shutdown; every other command returns null then,
		 * so callers must handle a null list. Because the method is synchronized, one broadcast
		 * finishes before the next starts. The whole round trip is stored in the commandTime
		 * variable, in microseconds.
		 */
		public synchronized List<ThreadCommand> sampleAllDevices(int threadCommand) {
			// All polling is done here
			switch (threadCommand) {
			case ThreadCommander.CmdClose:
				inShutDown = true;
				break;
			case ThreadCommander.CmdInit:
				inShutDown = false;
				break;
			default:
				if (inShutDown)
					return null;
				break;
			}
			long time = System.nanoTime();
			int id = threadCommander.getId();
			threadCommander.start(threadCommand, id);
			List<ThreadCommand> doneList = threadCommander.waitFinished(id);
			time = (System.nanoTime() - time + 500) / 1000;
			Var.gl.getCreate("commandTime").set(time);
			return doneList;
		}
	}

	/**
	 * Appends queued text lines to a file on its own thread, so callers never wait on disk writes.
	 */
	private static class LoggingWriter extends Thread {
		private File file;
		private BlockingQueue<String> saveQueue = new LinkedBlockingQueue<String>();
		boolean done = false;

		LoggingWriter(String fname) {
			setDaemon(true);
			setName("Logging Writer");
			this.file = new File(fname);
			start();
		}

		/**
		 * The queue is unbounded, so put does not wait for space; an interrupt drops the line.
		 */
		public void write(String s) {
			try {
				saveQueue.put(s);
			} catch (InterruptedException e) {
			}
		}

		public void run() {
			BufferedWriter bw = null;
			try {
				// The file is created or truncated when the writer starts.
				OutputStream os = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(os);
				bw = new BufferedWriter(osw, 32768);
				long time = System.currentTimeMillis();
				// Keeps going after done is set until the queue is empty, so lines queued before
				// the stop are still written.
				while (!done || saveQueue.size() > 0) {
					String s = saveQueue.take();
					if (s.length() > 0) {
						bw.write(s);
						bw.write("\r\n");
					}
					// Close and reopen the file for appending every 30 seconds
					long t = System.currentTimeMillis();
					// Reopening in append mode pushes buffered lines to disk; this happens when a
					// line arrives after more than 30 seconds since the last reopen.
					if (t - time > 30000) {
						bw.close();
						os = new FileOutputStream(file, true);
						osw = new OutputStreamWriter(os);
						bw = new BufferedWriter(osw, 32768);
						time = t;
					}
				}
				bw.close();
				bw = null;
			} catch (Exception e) {
				if (bw != null)
					try {
						bw.close();
					} catch (IOException ignored) {
					}
				log(";; Logging to file " + file.getPath() + " stopped: " + e);
				logException(e);
				InterfaceThreads.stopLoggingWriter();
			}
		}
	}

	/**
	 * Logging loop: waits for each sample time, samples all devices and applies the logging mode.
	 * When the mode says so, it stores a row and passes the row's text to the writer.
	 */
	private static class LoggingSample extends Thread {
		private Script script = new Script();
		/**
		 * Remaining rows for the N-based modes; separate from the static setting of the same name,
		 * which is copied in when a trigger occurs.
		 */
		private int trigLogCount = 0;
		/**
		 * Per column, the number of rows in a row that lacked a fresh value; compared with
		 * delayTimeout to stop carrying old values forward.
		 */
		private int[] timeoutCount;
		private boolean[] sampleValid;

		LoggingSample() {
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY + 3);
			start();
			setName("LoggerSample");
			Support.addUsedFunction("log");
		}

		public void run() {
			// Resets each device's time before the first sample.
			for (DeviceThread dt : deviceThreads) {
				dt.getDeviceInterface().resetTime();
			}
			Support.math.clearChanged();
			// The arrays are sized to the column count at start, so columns must not change during
			// the run; initAllColumns refuses while logging.
			timeoutCount = new int[Support.dataBase.columns()];
			sampleValid = new boolean[Support.dataBase.columns()];
			for (int i = 0; i < Support.dataBase.columns(); i++) {
				timeoutCount[i] = 0;
			}
			long time = System.currentTimeMillis();
			while (logData) {
				long sleepTime = 0;
				do { // Wait for next point in time, checking for stop every 100ms
					sleepTime = time - System.currentTimeMillis();
					if (sleepTime > 0) {
						try {
							sleep(sleepTime > 100 ? 100 : sleepTime);
						} catch (InterruptedException ignored) {
						}
						if (!logData)
							return;
					}
				} while (sleepTime > 0);
				/*
				 * The next sample time is based on the logging interval. Trigger modes that do
				 * not log a sample poll again after 50ms.
				 */
				time = time + loggingInterval;
				// dt is how far the next sample time lies ahead; below -100 the loop is more than
				// 100 ms behind.
				long dt = time - System.currentTimeMillis();
				if (dt < -100) { // Do not adjust timing for small time elongations.
					/*
					 * Correct interval so effective interval is not less than calculated. If not
					 * checked an overload computer will turn on logger for every loop. This can be
					 * done multiple times if the computer overload have prolonged effect.
					 */
					loggingInterval += loggingInterval < 100 ? 10 : 100;
					// Example: with an interval of 50 ms and 250 ms behind, the interval becomes
					// 60 ms and the next sample is 60 ms from now; from 100 ms upward the step is
					// 100.
					time = System.currentTimeMillis() + loggingInterval;
				}
				// The timestamp is taken before sampling, so the row time marks the start of the
				// readout.
				double timeStamp = (System.currentTimeMillis() - loggingStartTime) / 1000d;
				Var.gl.getCreate("time").set((System.currentTimeMillis() - loggingStartTime) / 1000d);
				// Sampling also updates device variables, so the separate variable refresh is
				// postponed.
				List<ThreadCommand> doneList = threadCommander.sampleAllDevices(ThreadCommander.CmdSample);
				nextSetupVarTime();
				// Refused while the devices are closed (shutdown or rescan): no sample this time
				if (doneList == null)
					continue;

				// Normal mode stores every sample; the switch below overrides this per mode.
				boolean doLogData = logData;
				try {
					switch (loggingMode) {
					// ------------------------- Start
					case StartStopOnCommand:
						// Logs while the manual trigger stays set.
						doLogData = lastTrig;
						break;
					// ------------------------- Single
					case SingleOnCommand:
						// One row per manual trigger: the flag is consumed.
						doLogData = lastTrig;
						lastTrig = false;
						break;
					// Logs once on the rising edge of the expression, that is, true after false.
					case SingleOnTrig:
						boolean trig;
						synchronized (trigExpression) {
							trig = script.expression(trigExpression).asBoolean();
						}
						doLogData = false;
						if (trig && !lastTrig) {
							doLogData = true;
							lastTrig = true;
						} else if (!trig)
							lastTrig = false;
						break;
					// ------------------------- N
					case NOnCommand:
						// A manual trigger loads N and is consumed; rows are then stored until the
						// count reaches 0, e.g. N = 3 stores this sample and the next two.
						if (lastTrig) {
							trigLogCount = InterfaceThreads.trigLogCount;
							lastTrig = false;
						}
						doLogData = trigLogCount > 0;
						if (trigLogCount > 0)
							trigLogCount--;
						break;
					case NOnTrig:
						synchronized (trigExpression) {
							trig = script.expression(trigExpression).asBoolean();
						}
						doLogData = false;
						// A rising edge reloads N; after that the count runs down to 0 regardless
						// of the expression.
						if (trig && !lastTrig) {
							trigLogCount = InterfaceThreads.trigLogCount;
							lastTrig = true;
						} else if (!trig)
							lastTrig = false;
						doLogData = trigLogCount > 0;
						if (trigLogCount > 0)
							trigLogCount--;
						break;
					// ------------------------- N + 1
					case SecondOnTrig:
						synchronized (trigExpression) {
							trig = script.expression(trigExpression).asBoolean();
						}
						// A rising edge sets the count to 2, so the sample after the trigger
						// sample, where the count is 1, is the one stored.
						if (trig && !lastTrig) {
							trigLogCount = 2;
							lastTrig = true;
						} else if (!trig)
							lastTrig = false;
						doLogData = trigLogCount == 1;
						if (trigLogCount > 0)
							trigLogCount--;
						break;
					// ------------------------- While
					case WhileTrig:
						// Stores every sample for which the expression is true.
						synchronized (trigExpression) {
							doLogData = script.expression(trigExpression).asBoolean();
						}
						break;
					case WhileTrigOrN:
						synchronized (trigExpression) {
							// Each true evaluation reloads N + 1, so rows continue for N samples
							// after the expression turns false; e.g. with N = 2, the sequence
							// true, false, false, false stores the first three.
							if (script.expression(trigExpression).asBoolean())
								trigLogCount = InterfaceThreads.trigLogCount + 1;
						}
						doLogData = trigLogCount > 0;
						if (trigLogCount > 0)
							trigLogCount--;
						break;
					// ------------------------- Start/stop
					case StartOnTrig:
						// Once the expression has been true, lastTrig stays set and logging
						// continues without evaluating it again.
						if (!lastTrig)
							synchronized (trigExpression) {
								lastTrig = script.expression(trigExpression).asBoolean();
							}
						doLogData = lastTrig;
						break;
					case StopOnTrig:
						synchronized (trigExpression) {
							trig = script.expression(trigExpression).asBoolean();
						}
						// A true expression ends the whole run: clearing logData stops this loop
						// and then the writer.
						if (trig) {
							logData = doLogData = false;
						}
						break;
					case StopOnTrigOrN:
						synchronized (trigExpression) {
							trig = script.expression(trigExpression).asBoolean();
						}
						// While the expression is false the count is reloaded to N + 1. After it
						// turns true, N more rows are stored, then logData is cleared and the run
						// ends.
						if (!trig)
							trigLogCount = InterfaceThreads.trigLogCount + 1;
						doLogData = trigLogCount > 0;
						logData = doLogData;
						if (trigLogCount > 0)
							trigLogCount--;
						break;
					}
				} catch (Exception e) {
					log("Trigger expression failed: <" + trigExpression + ">");
					logException(e);
				}
				// Without a stored row the next poll is 50 ms away, so triggers are checked more
				// often than the interval; SecondOnTrig waiting for its stored sample keeps the
				// normal interval.
				if (!doLogData && (loggingMode != LoggingMode.SecondOnTrig || trigLogCount != 1)) {
					time = System.currentTimeMillis() + 50;
				}

				// Keeps setupVars from querying devices between samples: 500 ms ahead for
				// intervals over 1500 ms, 2000 ms otherwise.
				nextVarSetupTime = System.currentTimeMillis() + (loggingInterval > 1500 ? 500 : 2000);

				if (doLogData) {
					hasTriggered = true;
					// Columns 0 to 3 hold index, time, minutes and dateTime; device columns start
					// at 4.
					DataRow dr = Support.dataBase.getNewRow(Support.systemSettings.timeoutValue);
					dr.setValue("index", databaseIndex++);
					dr.setValue("time", timeStamp); // Internal use
					dr.setValue("minutes", timeStamp / 60);
					dr.setValue("dateTime", System.currentTimeMillis() / 1000.0);
					// All device columns start as missing for this row.
					for (int i = 4; i < Support.dataBase.columns(); i++) {
						sampleValid[i] = false;
					}
					for (ThreadCommand dl : doneList) {
						if (dl.getAnswerDoubles() != null) {
							try {
								// Only as many values as both the answer and the device's value
								// name list hold are stored, and a fresh value resets its column's
								// timeout count. An exception skips the rest of that device's
								// values.
								for (int i = 0; i < Math.min(dl.getAnswerDoubles().size(),
										dl.getHandler().deviceInterface.valueNames.size()); i++) {
									int c = Support.dataBase.header().getIndex(dl.getValueName(i));
									double v = dl.getValue(i);
									timeoutCount[c] = 0;
									sampleValid[c] = true;
									dr.setValue(c, v);
								}
							} catch (Exception e) {
							}
						}
					}

					// Add column values. This will be similar to device values
					if (PopupParamSweeper.addColumns()) {
						// Sweeper values are matched by position with their names, and unknown
						// names are skipped. Setting the timeout count to 9999 keeps the column
						// from being filled with an old value when the sweeper has none, unless
						// delayTimeout is larger.
						List<String> names = PopupParamSweeper.columnNames();
						if (names.size() > 0) {
							int i = 0;
							for (Double value : PopupParamSweeper.columnValues()) {
								int c = Support.dataBase.header().getIndex(names.get(i));
								if (c >= 0 && value != null) {
									timeoutCount[c] = 9999;
									sampleValid[c] = true;
									dr.setValue(c, value.doubleValue());
								}
								i++;
							}
						}
					}

					// Fill timedout values with last used value
					for (int c = 4; c < Support.dataBase.columns(); c++) {
						// A missing value copies the previous row's value while the column has
						// been missing fewer than delayTimeout samples; e.g. delayTimeout 3
						// carries a value over three samples and leaves the fourth at what
						// getNewRow put there.
						if (!sampleValid[c]) {
							if (timeoutCount[c] < Support.systemSettings.delayTimeout && Support.dataBase.rows() > 0)
								dr.setValue(c, Support.dataBase.getValue(Support.dataBase.rows() - 1, c));
							timeoutCount[c]++;
						}
					}
					// logData is checked again because a stop mode, or a caller outside this loop,
					// may have cleared it while the row was built; math columns are computed
					// before the row is stored and saved. The lock is the one startSavingThread
					// takes, so a stop's file close waits until a row stored here is also saved.
					synchronized (InterfaceThreads.class) {
						if (InterfaceThreads.logData) {
							Support.math.calcMathColumns(dr, Support.dataBase.header().getDomainColumn(), true);
							Support.dataBase.addRow(dr);
							saveLine(dr.getDataRowLine());
						}
					}
				}
				// Once logging stops, the file writer is stopped too.
				if (!logData)
					startSavingThread(null);
			}
		}
	}

	/**
	 * Rebuilds the device list from scratch on its own thread. It closes the old devices, reloads
	 * definitions and starts a thread per configured device or probed port. It then waits until
	 * each thread is ready or dead, and names, sorts and publishes them.
	 */
	static class ScanPorts extends Thread {
		/**
		 * Threads started in this scan; the list becomes deviceThreads when the scan finishes.
		 */
		private List<DeviceThread> dts = new ArrayList<DeviceThread>();
		/**
		 * Serial ports not yet claimed; findComm removes a port when a configured device takes it.
		 */
		private List<CommInterface> cPorts = null;

		private synchronized void addDeviceThread(DeviceThread dt) {
			dts.add(dt);
		}

		public ScanPorts() {
			setName("Scan ports");
			setDaemon(true);
		}

		/**
		 * Matches by device name, ignoring case, and removes the port from the list, so no later
		 * device and no auto-probe uses it again; no match gives a DummyInterface.
		 */
		private CommInterface findComm(List<CommInterface> ports, String name) {
			for (CommInterface ci : ports) {
				if (ci.getDeviceName().toLowerCase().equals(name.toLowerCase())) {
					ports.remove(ci);
					return ci;
				}
			}
			return new DummyInterface();
		}

		private void listConflict(DeviceThread dt) {
			log(";; " + dt.deviceName() + " handle matches another device " + dt.getHandleName() + " use remapping");
		}

		/**
		 * Gives every device its remapped handle and registers it in deviceMap. When two devices
		 * with different ids share a handle, both get "_id" appended and the bare handle is
		 * remembered, so later ones get the suffix at once: two "DMM" devices with ids 1 and 2
		 * become DMM_1 and DMM_2, and a third with id 3 becomes DMM_3. Equal ids, or a suffixed
		 * handle that is already taken, are logged, and that device is left out of deviceMap.
		 */
		private void generateHandles() {
			Set<String> conflicts = new HashSet<String>();
			for (DeviceThread dt : dts) {
				dt.deviceInterface.setHandleName(remapper.remapDevice(dt.deviceInterface));
				if (conflicts.contains(dt.getHandleName())) {
					// This name was already partly used
					dt.deviceInterface.setHandleName(dt.getHandleName() + "_" + dt.deviceInterface.getId());
					if (deviceMap.containsKey(dt.getHandleName().toUpperCase().trim()))
						listConflict(dt);
					else
						deviceMap.put(dt.getHandleName().toUpperCase().trim(), dt);
				} else {
					DeviceThread xdt = deviceMap.get(dt.getHandleName().toUpperCase().trim());
					if (xdt != null) {
						if (xdt.deviceInterface.getId() == dt.deviceInterface.getId()) {
							// Two ports with same identity so remapping do not help
							listConflict(dt);
						} else {
							conflicts.add(dt.getHandleName());
							deviceMap.remove(xdt.getHandleName().toUpperCase().trim());
							dt.deviceInterface.setHandleName(dt.getHandleName() + "_" + dt.deviceInterface.getId());
							xdt.deviceInterface.setHandleName(xdt.getHandleName() + "_" + xdt.deviceInterface.getId());
							deviceMap.put(dt.getHandleName().toUpperCase().trim(), dt);
							deviceMap.put(xdt.getHandleName().toUpperCase().trim(), xdt);
						}
					} else {
						deviceMap.put(dt.getHandleName().toUpperCase().trim(), dt);
					}
				}
			}
		}

		private void removeDisabledDevices() {
			List<DeviceThread> removeList = new ArrayList<DeviceThread>();
			for (DeviceThread dt : removeList) {
				dts.remove(dt);
			}
		}

		/**
		 * Devices on shared interfaces such as GPIB: the address names an entry in
		 * sharedInterfaceList. When that entry needs a serial port, the port is claimed with
		 * findComm and gets the shared baud rate. A missing definition, shared entry or interface
		 * ends the loop for the remaining entries.
		 */
		private void addDevicesShared(PortType portType) {
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(portType)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				di.setDef(def);
				SharedInterface shi = sharedInterfaceList.find(ld.getAddress());
				if (shi == null)
					break;
				CommInterface ci = shi.getInterface();
				if (ci == null)
					break;
				String s = shi.neededCommInterface();
				if (s != null) {
					CommInterface ci1 = findComm(cPorts, s);
					if (ci1 == null || ci1 instanceof DummyInterface) {
						return;
					} else {
						shi.setCommInterface(ci1);
						if (shi.getPortType() == PortType.Serial) {
							((SerialInterface) ci1).setParams(shi.getBaudrate());
						}
					}
				}
				addDeviceThread(new DeviceThread(ci, di));
			}
		}

		/**
		 * Configured serial devices claim their named port and take the configured baud rate; a
		 * name with no matching port gets a DummyInterface.
		 */
		private void addDevicesSerial(PortType portType) {
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(portType)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				di.setDef(def);
				di.setBaudrate(ld.getBaudrate());
				CommInterface ci = findComm(cPorts, ld.getAddress());
				if (ci == null)
					break;
				addDeviceThread(new DeviceThread(ci, di));
			}
		}

		/**
		 * Creates socket, filtered socket, telnet and UDP connections from the configured address
		 * and the definition's port; within each type, a missing definition ends that type's loop.
		 */
		private void addDevicesSocket() {
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(PortType.Socket)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				CommInterface ci = new SocketInterface(ld.getAddressWithSearch(), def.getPort());
				ci.debugLog = debugIdnSocket | debugAll;
				addDeviceThread(new DeviceThread(ci, di));
			}
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(PortType.SocketFilter)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				CommInterface ci = new SocketFilterInterface(ld.getAddress(), def.getPort());
				addDeviceThread(new DeviceThread(ci, di));
			}
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(PortType.Telnet)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				CommInterface ci = new TelnetInterface(ld.getAddress(), def.getPort());
				addDeviceThread(new DeviceThread(ci, di));
			}
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(PortType.UDP)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				CommInterface ci = new UDPInterface(ld.getAddress(), def.getPort());
				ci.debugLog = debugIdnSocket | debugAll;
				addDeviceThread(new DeviceThread(ci, di));
			}
		}

		/**
		 * Tries every socket port known from the definitions on every SocketAuto address, each as
		 * an unknown-device probe; a port number that cannot be parsed is skipped.
		 */
		private void addDevicesSocketAuto() {
			for (String port : Support.manageDeviceDefinitions.getDeviceSocketPorts()) {
				for (LoadDevice ld : loadDeviceConfig.getDeviceType(PortType.SocketAuto)) {
					try {
						CommInterface ci = new SocketInterface(ld.getAddress(), Integer.parseInt(port));
						addDeviceThread(new DeviceThread(ci, true));
					} catch (Exception ignored) {
						// Just ignore fault if not possible to create the comm
					}
				}
			}
		}

		private void addDevicesSocketLXI() {
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(PortType.LXI)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				CommInterface ci = new LXIInterface(ld.getAddressWithSearch());
				addDeviceThread(new DeviceThread(ci, di));
			}
		}

		/**
		 * Devices configured without a port run on a DummyInterface.
		 */
		private void addDevicesNone() {
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(PortType.None)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				addDeviceThread(new DeviceThread(new DummyInterface(), di));
			}
		}

		/**
		 * On Windows the file-based HID access is used unless useHid4Java is set; on other
		 * platforms HidIO is used. Vendor and product ids come from the definition's #usbVendor
		 * and #usbProduct items.
		 */
		private void addDevicesUsbHid() {
			for (LoadDevice ld : loadDeviceConfig.getDeviceType(PortType.USBHID)) {
				DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromName(ld.getDevice());
				DeviceInterface di = findDeviceInterfaceFromDeviceDefinition(def);
				if (di == null)
					break;
				CommInterface ci = null;
				if (Support.isWindows() && !Support.useHid4Java) {
					ci = new UsbHidInterfaceFile(def.getItemInt("#usbVendor"), def.getItemInt("#usbProduct"), ld);
				} else {
					ci = new UsbHidInterfaceHidIO(def.getItemInt("#usbVendor"), def.getItemInt("#usbProduct"), ld);
				}
				ci.debugLog = debugIdnUsb | debugAll;
				addDeviceThread(new DeviceThread(ci, di));
			}
		}

		/**
		 * Drops threads that have ended and returns how many live threads are still identifying;
		 * walking backwards keeps indices valid while removing.
		 */
		private int removeDeadThreads() {
			int n = 0;
			for (int i = dts.size() - 1; i >= 0; i--) {
				DeviceThread dt = dts.get(i);
				if (dt.threadFailed()) {
					dts.remove(i);
				} else {
					if (!dt.threadReady())
						n++;
				}
			}
			return n;
		}

		@Override
		public void run() {
			try {
				// Closing waits for every old thread to answer CmdClose and stops sampling before
				// anything is cleared.
				Main.changeDevicesOrTable(Support.UpdateType.StartInit);
				closeAllDevices();
				do {
					removeDeadThreads();
				} while (dts.size() > 0);

				deviceMap.clear();
				if (deviceThreads != null)
					deviceThreads.clear();
				// Definitions and virtual device state are reloaded before any new interface is
				// built from them.
				Support.manageDeviceDefinitions.loadDefinitions();
				VirtualSinusGenerator.resetForReload();
				VirtualSquareGenerator.resetForReload();
				VirtualRampGenerator.resetForReload();
				VirtualUserGenerator.resetForReload();
				VirtualLogGenerator.resetForReload();
				VirtualPatternGenerator.resetForReload();
				VirtualBatteryGenerator.resetForReload();
				DeviceSoundcardOutput.resetForReload();
				DeviceSoundcardInput.resetForReload();
				discovery.resetDiscovery();
				Functions.addAll();
				scriptInterface.addBasicFunctions();
				foundUnknownDevice.set(false);

				// Lists all serial ports once; configured serial devices claim theirs first, then
				// the remaining ports are probed.
				cPorts = SerialInterface.getSerialPorts(".*", debugIdnSerial | debugAll);

				// Order matters: shared and configured serial devices claim their ports before the
				// generic *IDN? search goes through the list.
				addDevicesShared(PortType.GPIB);
				addDevicesSerial(PortType.SerialFixedBaud);
				addDevicesSerial(PortType.SerialNoBaud);
				addDevicesSerial(PortType.Serial);

				/*
				 * DeviceThread add serial devices that responds to *IDN?
				 */
				if (loadDeviceConfig.isSearchSerialPorts())
					for (CommInterface cPort : cPorts) {
						if (!loadDeviceConfig.isExcluded(cPort.getDeviceName())) {
							addDeviceThread(new DeviceThread(cPort));
						}
					}
				addDevicesUsbHid();

				addDevicesSocket();
				addDevicesSocketAuto();
				addDevicesSocketLXI();
				addDevicesNone();
				boolean busy;
				// Polls every 50 ms until no thread is still identifying; failed threads are
				// removed along the way.
				do {
					SerialInterface.sleep(50);
					busy = removeDeadThreads() > 0;
				} while (busy && dts.size() > 0);

				removeDisabledDevices();
				// Handles are built fresh, for the identified devices only.
				deviceMap.clear();
				generateHandles();

				dts.sort(new Comparator<DeviceThread>() {
					@Override
					public int compare(DeviceThread dt1, DeviceThread dt2) {
						return dt1.getHandleName().compareTo(dt2.getHandleName());
					}
				});
				// Only now do other threads see the new list; then scripts are set up, and CmdInit
				// leaves shutdown and lets sampling begin.
				deviceThreads = dts;
				scriptInterface.init();
				threadCommander.sampleAllDevices(ThreadCommander.CmdInit);
			} finally {
				initialization = false;
			}
			// The user interface is told about the new devices, and the device list is reported.
			// The version label is set when the Versions help file has more than one line.
			Main.changeDevicesOrTable(Support.UpdateType.Devices);
			logToWebServer();
			List<String> list = HelpLoader.getHelpFile("Versions");
			if (list != null && list.size() > 1) {
				Support.paneCommand.setVersionLabel(list);
			}
		}
	}
}
