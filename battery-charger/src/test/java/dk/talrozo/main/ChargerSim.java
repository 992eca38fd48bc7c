/*
 * Starts the Python charger simulator as a child process for a test, passing it the given options.
 * The constructor blocks until the simulator prints its first line and fails unless that line
 * begins with "ready"; close stops the process.
 */
package dk.talrozo.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the charger simulator (stubs/charger/charger_sim.py) on a socat pty for a test
 * 
 *
 */
class ChargerSim implements AutoCloseable {

	private final Process process;

	ChargerSim(String... args) throws IOException {
		// The script is looked for first under the parent of the working directory, then under the
		// working directory itself.
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		File script = new File(dir.getParentFile(), "stubs/charger/charger_sim.py");
		if (!script.exists())
			script = new File(dir, "stubs/charger/charger_sim.py");
		List<String> cmd = new ArrayList<>(Arrays.asList("python3", script.getPath()));
		cmd.addAll(Arrays.asList(args));
		// Errors from the simulator go to the test's own error output, while standard output is
		// read for the ready line.
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The simulator prints one line when its port is there.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("ready")) {
			// The process is stopped before throwing, so a failed start leaves no simulator
			// running.
			close();
			throw new IOException("charger simulator did not start: " + line);
		}
	}

	@Override
	public void close() {
		process.destroy();
		try {
			// A normal destroy gets 5 s; then the process is killed forcibly and waited for. An
			// interrupt ends the wait silently.
			if (!process.waitFor(5, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor();
		} catch (InterruptedException e) { }
	}
}
