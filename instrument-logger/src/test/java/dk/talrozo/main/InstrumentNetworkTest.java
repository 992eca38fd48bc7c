/*
 * Runs the program as a separate JVM inside network namespace instA while the simulator runs in
 * instB, both set up and torn down by netns.sh, and checks the program's output. start skips the
 * class unless the user is root, clears namespaces left from an earlier run, brings them up and
 * launches the simulator with VXI-11 on port 111, discovery, a socket port and a UDP port. Each
 * test writes a Load devices file and a command script into a fresh temporary folder, runs the
 * program on them through program, and matches one line of its output with a regular expression.
 */
package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program, started in network namespace instA, finds the simulated supply in instB by
 * the LXI discovery broadcast and talks to the simulated load over UDP (which binds the instrument's own port, so
 * the two cannot share one host). Needs root, for the namespaces.
 */
class InstrumentNetworkTest {
	static final String NETNS = new File(InstrumentBench.STUBS, "netns.sh").getPath();
	static StandIn sim;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")), "network namespaces need root");
		// The exit code of down is ignored, because there may be nothing left to remove; up must
		// exit with 0, and its output goes to the test's console.
		new ProcessBuilder("sh", NETNS, "down").start().waitFor();
		assertEquals(0, new ProcessBuilder("sh", NETNS, "up").inheritIO().start().waitFor());
		sim = StandIn.start("ip", "netns", "exec", "instB", "python3",
				new File(InstrumentBench.STUBS, "instsim.py").getPath(), "--host", "0.0.0.0", "--vxi11", "111", "--discovery",
				"--socket", "5025", "--udp", "5030");
	}

	@AfterAll
	static void stop() throws Exception {
		// sim is null when start was skipped or failed before the simulator began.
		if (sim != null)
			sim.stop();
		new ProcessBuilder("sh", NETNS, "down").start().waitFor();
	}

	/**
	 * Runs the program in instA with these options until an output line matches; returns that match, or null.
	 */
	static Matcher program(String match, String... options) throws Exception {
		// The child JVM gets java.class.path plus the URLs of each URLClassLoader up the loader
		// chain, so classes loaded through such loaders are found there too.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader cl = InstrumentNetworkTest.class.getClassLoader(); cl != null; cl = cl.getParent())
			if (cl instanceof URLClassLoader)
				for (URL u : ((URLClassLoader) cl).getURLs())
					cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
		List<String> cmd = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "instA",
				System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(), "dk.talrozo.main.Main"));
		cmd.addAll(Arrays.asList(options));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Watchdog: after 90 s it destroys the program, which ends the read loop below at end of
		// stream if no line has matched. Interrupting it only cuts the sleep short, and it then
		// still destroys the process.
		Thread limit = new Thread(() -> {
			try {
				Thread.sleep(90000);
			} catch (InterruptedException e) {
			}
			p.destroy();
		});
		limit.start();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			Pattern pattern = Pattern.compile(match);
			// Error output is merged into this stream, so a match may come from either. The first
			// line in which find succeeds is returned.
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				Matcher m = pattern.matcher(line);
				if (m.find())
					return m;
			}
			return null;
		} finally {
			limit.interrupt();
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void discoverOptionListsTheInstrument() throws Exception {
		// The line must hold exactly the supply's address in instB and its identity, separated by
		// two spaces.
		assertTrue(program("^10\\.77\\.0\\.2  SimLab, PS-3005, 00101, 1\\.04$", "discover") != null);
	}

	@Test
	void udpLoadLogsValuesBesideTheDiscoveredSupply() throws Exception {
		Path dir = Files.createTempDirectory("instrumentsnet");
		Files.createDirectories(dir.resolve("config"));
		// The supply's address is left blank, so only discovery can find it; the UDP load is given
		// instB's address directly.
		Files.write(dir.resolve("config/settingsLoad.txt"), Arrays.asList(
				"Device:SimLab PS-3005|PortType:Socket|Address:|Baudrate:9600|Enabled:1",
				"Device:SimLab EL-150 UDP|PortType:UDP|Address:10.77.0.2|Baudrate:9600|Enabled:1"));
		// The script waits for the devices, sets the supply to 9 V with the output on and the load
		// to 18 ohm with its input on, then runs #discover? and #log 0.5.
		Files.write(dir.resolve("script.txt"), Arrays.asList("#waitready", "PS:VOLT 9;OUTP 1", "LDU:FUNC RES;RES 18;INP 1",
				"#discover?", "#log 0.5"));
		// The two captured groups are the first two numbers the load reports, checked below as its
		// voltage and current.
		Matcher m = program("LDU: Rx as numbers <(\\S+) (\\S+) ", "debug", "configDir=" + dir.resolve("config"),
				"dataDir=" + dir.resolve("data"), "deviceDir=" + new File(InstrumentBench.STUBS, "defs"),
				"script=" + dir.resolve("script.txt"));
		assertTrue(m != null, "no values from the UDP load");
		// 9 V from the supply (found by discovery, its address left blank) into 18 ohm through the leads
		assertEquals(9 - 0.05 * 9 / 18.05, Double.parseDouble(m.group(1)), 0.002);
		// A current of 9 / 18.05 ≈ 0.499 A flows, so the leads drop about 0.025 V and the load
		// sees about 8.975 V.
		assertEquals(9 / 18.05, Double.parseDouble(m.group(2)), 0.002);
	}

	@Test
	void reconnectFindsTheDiscoveredSupplyAgain() throws Exception {
		Path dir = Files.createTempDirectory("instrumentsnet");
		Files.createDirectories(dir.resolve("config"));
		Files.write(dir.resolve("config/settingsLoad.txt"),
				Arrays.asList("Device:SimLab PS-3005|PortType:Socket|Address:|Baudrate:9600|Enabled:1"));
		// VOLT 7 runs only after the reconnect and the second #waitready, so a PS reading starting
		// with 7. shows that the supply was found again.
		Files.write(dir.resolve("script.txt"),
				Arrays.asList("#waitready", "#reconnect", "#waitready", "PS:VOLT 7;OUTP 1", "#log 0.5"));
		// the second discovery, at the reconnect, must find the supply again
		assertTrue(program("PS: Rx as numbers <7\\.", "debug", "configDir=" + dir.resolve("config"),
				"dataDir=" + dir.resolve("data"), "deviceDir=" + new File(InstrumentBench.STUBS, "defs"),
				"script=" + dir.resolve("script.txt")) != null, "no supply values after the reconnect");
	}
}
