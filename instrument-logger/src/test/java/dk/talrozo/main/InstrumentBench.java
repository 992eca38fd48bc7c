package dk.talrozo.main;

import dk.talrozo.main.InterfaceThreads.DeviceThread;
import dk.talrozo.vars.Var;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test support for the instrument tests: runs the instrument simulator (stubs/instruments/instsim.py) with the links
 * a test names, starts the program with a copy of the simulator's definitions, sets the Load devices list and the
 * GPIB interfaces as the Load devices tab and the GPIB popup keep them, and reconnects.
 */
final class InstrumentBench {
	static final File STUBS = new File("../stubs/instruments").getAbsoluteFile();
	static Path dir;

	private InstrumentBench() {
	}

	/**
	 * Starts instsim.py with the given options and waits for its "ready PID" line.
	 */
	static StandIn simulator(String... options) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("python3", new File(STUBS, "instsim.py").getPath()));
		cmd.addAll(Arrays.asList(options));
		return StandIn.start(cmd.toArray(new String[0]));
	}

	/**
	 * Starts the program (once in a JVM, through ProgramStart) with a copy of the simulator's definitions as its
	 * device folder, and waits for the start's scan.
	 */
	static void program() throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("instrumentdefs");
			for (File f : new File(STUBS, "defs").listFiles())
				Files.copy(f.toPath(), dir.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
		ProgramStart.start("instruments", "deviceDir=" + dir);
		// The program may have been started without them by another test class.
		Support.setDevicePath(dir.toString());
		Support.manageDeviceDefinitions.loadDefinitions(dir.toString());
	}

	/**
	 * Replaces the GPIB interfaces and the Load devices list (lines as in settingsGPIB.txt and settingsLoad.txt),
	 * then presses Reconnect and waits until the scan is done.
	 */
	static void connect(String[] gpib, String... load) throws Exception {
		setGpib(gpib);
		setLoad(load);
		reconnect();
	}

	static void setGpib(String... lines) {
		while (InterfaceThreads.sharedInterfaceList.getRowCount() > 0)
			InterfaceThreads.sharedInterfaceList.remove(0);
		for (String s : lines)
			InterfaceThreads.sharedInterfaceList.addGPIBInterface(s);
	}

	static void setLoad(String... lines) throws Exception {
		while (InterfaceThreads.loadDeviceConfig.getRowCount() > 0)
			InterfaceThreads.loadDeviceConfig.removeDevice(0);
		InterfaceThreads.loadDeviceConfig.setSearchSerialPorts(false);
		InterfaceThreads.loadDeviceConfig.setExcludedSerialPorts("");
		File f = File.createTempFile("load", ".lst");
		Files.write(f.toPath(), Arrays.asList(lines));
		InterfaceThreads.loadDeviceConfig.loadFromFile(f);
		f.delete();
	}

	static void reconnect() throws Exception {
		InterfaceThreads.loadDeviceConfig.saveDefault();
		ProgramStart.reconnect();
	}

	static DeviceThread device(String handle) {
		return InterfaceThreads.deviceMap.get(handle.toUpperCase());
	}

	/**
	 * Runs a "HANDLE:command" line as the Commands tab does; returns the device's answer.
	 */
	static String command(String line) {
		String answer = device(line.substring(0, line.indexOf(':'))).getHandleName() + ".lastAnswer";
		Var.gl.getCreate(answer).set("");
		CommandProcessor.processCommands(new CommandProcessor.CmdEnvironment(), line);
		return Var.gl.get(answer).asString();
	}

	/**
	 * Sends one line to a simulator TCP port and returns the reply line (to look at or set an instrument's state;
	 * a SCPI setting ends with *OPC? to get a reply).
	 */
	static String ask(int port, String line) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(2000);
			PrintWriter w = new PrintWriter(s.getOutputStream());
			w.print(line + "\n");
			w.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}
}
