package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A stand-in (stubs/...) run for a test: start() waits for the "ready" line it prints first on its
 * standard output (its standard error goes to the test's); stop() ends it (and the socat pty pairs
 * it made).
 */
public final class StandIn {
	private final Process process;
	private final String pid;

	private StandIn(Process process, String pid) {
		this.process = process;
		this.pid = pid;
	}

	/**
	 * Starts the command and waits for its "ready" (or "ready PID") line; fails the test with the
	 * line it printed instead.
	 */
	public static StandIn start(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (line == null || !line.startsWith("ready")) {
			p.destroy();
			fail(String.join(" ", cmd) + " did not start: " + line);
		}
		return new StandIn(p, line.substring(5).trim());
	}

	/**
	 * Sends the signal (STOP, CONT, ...) to the process whose PID the ready line gave.
	 */
	public void signal(String name) throws Exception {
		new ProcessBuilder("kill", "-" + name, pid).start().waitFor();
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
