package dk.talrozo.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts and stops the stand-in for the help, image and usage-log hosts (stubs/hosts/server.py) for
 * a test class. It listens on 127.0.0.1:80 and :443 and maps the host names to 127.0.0.1 while it
 * runs; the JVM trusts its certificate through the trust store it makes. STATE is the stand-ins'
 * folder (HOSTS_STUB_DIR, else /tmp/hosts-stub), the same one stubs/hosts/setup-home.sh registers
 * for the browser and the sound card.
 */
final class HostsStub {
	static final File STUBS = new File("../stubs/hosts");
	static final File STATE = new File(System.getenv("HOSTS_STUB_DIR") != null ? System.getenv("HOSTS_STUB_DIR") : "/tmp/hosts-stub");
	private static Process server;

	private HostsStub() {
	}

	static void start() throws IOException, InterruptedException {
		STATE.mkdirs();
		File out = new File(STATE, "server.out");
		server = new ProcessBuilder("python3", new File(STUBS, "server.py").getPath(), "--state", STATE.getPath(), "--hosts")
				.redirectErrorStream(true).redirectOutput(out).start();
		String text = "";
		for (int i = 0; i < 300 && server.isAlive() && !text.startsWith("ready"); i++) {
			Thread.sleep(50);
			text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		}
		if (!text.startsWith("ready"))
			throw new IOException("hosts stand-in did not start: " + text);
		System.setProperty("javax.net.ssl.trustStore", new File(STATE, "truststore.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	static void stop() throws InterruptedException {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}
}
