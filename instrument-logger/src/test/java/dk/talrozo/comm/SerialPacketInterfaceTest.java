/*
 * Tests the serial packet interface on one end of a socat pty pair, while the test plays the
 * instrument through file streams on the other end. Each test starts socat, waits for both links,
 * opens the interface, then sets a packet format and checks how the listener frames what the
 * instrument writes.
 */
package dk.talrozo.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import dk.talrozo.comm.CommDataInterface.PacketFormat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The packet interface of a serial port, taken over from the line interface as the drivers do, on
 * one end of a socat pty pair; the test plays the instrument on the other end.
 */
class SerialPacketInterfaceTest {

	private static final String PORT = "/tmp/ttyPacketTestA";
	private static final String INSTRUMENT = "/tmp/ttyPacketTestB";
	private Process socat;
	private SerialPacketInterface spi;
	private FileOutputStream toPort;
	private DataInputStream fromPort;

	@BeforeEach
	void start() throws Exception {
		// raw,echo=0 passes bytes unchanged and sends nothing back, so the request reaches
		// fromPort exactly as written.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + INSTRUMENT).start();
		// Waits at most 100 × 20 ms = 2 s for socat to create both links.
		for (int i = 0; i < 100 && !(new File(PORT).exists() && new File(INSTRUMENT).exists()); i++)
			Thread.sleep(20);
		spi = new SerialLineInterface(SerialPort.getCommPort(PORT), false).getDataInterface();
		spi.open();
		assertTrue(spi.isOpen());
		toPort = new FileOutputStream(INSTRUMENT);
		fromPort = new DataInputStream(new FileInputStream(INSTRUMENT));
	}

	@AfterEach
	void stop() throws Exception {
		spi.close();
		toPort.close();
		fromPort.close();
		// waitFor makes sure socat has ended before the next test starts its own.
		socat.destroy();
		socat.waitFor();
	}

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	@Test
	void writeReadFramesTheAnswerFromTheListener() {
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			spi.setPacketFormat(PacketFormat.HeaderFixedLength, (byte) 0xaa, 4);
			spi.setAnswerTimeout(2000);
			Thread instrument = new Thread(() -> {
				try {
					byte[] request = new byte[2];
					fromPort.readFully(request);
					// noise, then the answer in two pieces
					toPort.write(b(0x01, 0x02, 0xaa, request[1]));
					toPort.flush();
					// The pause splits the answer over two reads, so framing must carry across
					// them; the trailing 0xaa starts a partial packet.
					Thread.sleep(30);
					toPort.write(b(0x10, 0x11, 0xaa));
					toPort.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			instrument.start();
			assertArrayEquals(b(0xaa, 0x42, 0x10, 0x11), spi.writeReadData(b(0x55, 0x42)));
			instrument.join();

			// The partial packet left behind is no answer, and after flush it is gone.
			assertNull(spi.readData(200));
			// Flushing drops the leftover 0xaa, so 1, 2 and 3 are skipped and the packet starts at
			// the new 0xaa.
			spi.flush();
			toPort.write(b(1, 2, 3, 0xaa, 5, 6, 7));
			toPort.flush();
			assertArrayEquals(b(0xaa, 5, 6, 7), spi.readData(2000));
		});
	}

	@Test
	void kunkinPacketEndsOnAPause() {
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			spi.setPacketFormat(PacketFormat.ModbusKunkin);
			// With no end byte, the packet ends at the pause after 0x34.
			toPort.write(b(0x01, 0x03, 0x03, 0x00, 0x0c, 0x12, 0x34));
			toPort.flush();
			assertArrayEquals(b(0x01, 0x03, 0x03, 0x00, 0x0c, 0x12, 0x34), spi.readData(2000));
		});
	}
}
