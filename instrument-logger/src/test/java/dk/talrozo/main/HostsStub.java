package dk.talrozo.main;

import java.io.File;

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
	private static StandIn server;

	private HostsStub() {
	}

	static void start() throws Exception {
		server = StandIn.start("python3", new File(STUBS, "server.py").getPath(), "--state", STATE.getPath(), "--hosts");
		System.setProperty("javax.net.ssl.trustStore", new File(STATE, "truststore.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	static void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
