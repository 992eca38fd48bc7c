package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fazecast.jSerialComm.SerialPort;

/** The port scan finds the charger with the id asked for, also behind a mux
 * 
 *
 */
class SerialInterfaceTest {

	private SerialInterface scan(String port, int id) throws InterruptedException {
		SerialInterface si = new SerialInterface();
		CountDownLatch done = new CountDownLatch(1);
		si.open(port, id, done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS), "scan did not end");
		return si;
	}

	@Test
	void scanKeepsAChargerFoundBeforeAPortThatFails() throws Exception {
		try (ChargerSim a = new ChargerSim("--link", "/dev/ttyUSB5", "--id", "3");
				ChargerSim b = new ChargerSim("--link", "/dev/ttyUSB6", "--id", "4")) {
			// Ask for the charger the scan meets first, so the other one fails after it.
			int id = 0;
			for (SerialPort p : SerialPort.getCommPorts())
				if (id == 0 && p.getSystemPortName().matches("ttyUSB[56]"))
					id = p.getSystemPortName().equals("ttyUSB5") ? 3 : 4;
			SerialInterface si = scan(null, id);
			assertTrue(si.isOpen());
			assertEquals(id, si.getPort().getId());
			si.close();
			assertFalse(si.isOpen());
		}
	}

	@Test
	void scanWalksTheMuxChannelsToTheId() throws Exception {
		try (ChargerSim mux = new ChargerSim("--link", "/dev/ttyUSB5", "--mux", "2:7,6:9")) {
			SerialInterface si = scan("ttyUSB5", 7);
			assertEquals(7, si.getPort().getId());
			// Later commands go to the charger on the channel found.
			assertEquals("7", si.getPort().writeRead("id?"));
			si.close();
			// No charger has id 5.
			assertNull(scan("ttyUSB5", 5).getPort());
		}
	}

	@Test
	void scanForAnyChargerLeavesNoOtherPortOpen() throws Exception {
		try (ChargerSim a = new ChargerSim("--link", "/dev/ttyUSB5", "--id", "3");
				ChargerSim b = new ChargerSim("--link", "/dev/ttyUSB6", "--id", "4")) {
			SerialInterface si = scan(null, -1);
			assertTrue(si.isOpen());
			si.close();
			// With the charger found closed, no file of this process is left on either port.
			String pa = new File("/dev/ttyUSB5").getCanonicalPath();
			String pb = new File("/dev/ttyUSB6").getCanonicalPath();
			for (File fd : new File("/proc/self/fd").listFiles()) {
				String target = fd.getCanonicalPath();
				assertFalse(target.equals(pa) || target.equals(pb), "port left open: " + target);
			}
		}
	}
}
