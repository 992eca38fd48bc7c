package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The 26 byte load frames: a reply counts only when its byte sum is right, it is no 0x12 status frame and it
 * carries the command that was sent. The test plays the load on the far end of a socat pty pair.
 */
class DeviceBK85xxTest {

	static byte[] frame(int cmd, int... data) {
		byte[] f = new byte[26];
		f[0] = (byte) 0xaa;
		f[2] = (byte) cmd;
		for (int i = 0; i < data.length; i++)
			f[3 + i] = (byte) data[i];
		for (int i = 0; i < 25; i++)
			f[25] += f[i];
		return f;
	}

	@Test
	void repliesAreChecked() throws Exception {
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB20",
				"pty,raw,echo=0,link=/tmp/ttyBK85xxTest").start();
		try {
			for (int i = 0; i < 100 && !(new File("/dev/ttyUSB20").exists() && new File("/tmp/ttyBK85xxTest").exists()); i++)
				Thread.sleep(20);
			CommInterface ci = new DeviceBK85xx(ManageDeviceDefinitions.getDeviceDefinitionUnknown())
					.getCommInterface(SerialInterface.getSerialPorts("ttyUSB20", false).get(0));
			ci.open();
			try (FileOutputStream toPort = new FileOutputStream("/tmp/ttyBK85xxTest");
					DataInputStream fromPort = new DataInputStream(new FileInputStream("/tmp/ttyBK85xxTest"))) {
				byte[] wrongSum = frame(0x2d, 0x39, 0x30);
				wrongSum[25]++;
				byte[][] replies = { wrongSum, frame(0x12, 0xb0), frame(0x2b, 0x39, 0x30), frame(0x2d, 0x39, 0x30) };
				byte[][] requests = new byte[replies.length][26];
				Thread load = new Thread(() -> {
					try {
						for (int i = 0; i < replies.length; i++) {
							fromPort.readFully(requests[i]);
							toPort.write(replies[i]);
							toPort.flush();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				load.start();
				assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
					assertNull(ci.writeRead("voltage?", 100));
					assertNull(ci.writeRead("voltage?", 100));
					assertNull(ci.writeRead("voltage?", 100));
					assertEquals("12.345", ci.writeRead("voltage?", 100));
					load.join();
				});
				// Each request: 0xaa, address 0, get CV voltage, and its byte sum
				for (byte[] request : requests)
					assertArrayEquals(frame(0x2d), request);
			}
			ci.close();
		} finally {
			socat.destroy();
			socat.waitFor();
		}
	}
}
