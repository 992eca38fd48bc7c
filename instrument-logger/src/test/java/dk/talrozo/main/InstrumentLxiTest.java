package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.comm.RPC;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The simulated supply over VXI-11 (portmapper and core channel on one port, address 127.0.0.1:port).
 */
class InstrumentLxiTest {
	static StandIn sim;

	@BeforeAll
	static void start() throws Exception {
		sim = InstrumentBench.simulator("--vxi11", "5111", "--socket", "5095");
		InstrumentBench.program();
	}

	@AfterAll
	static void stop() throws Exception {
		sim.stop();
	}

	@Test
	void lxiDeviceSetsAndReadsTheSupply() throws Exception {
		InstrumentBench.connect(new String[0], "Device:SimLab PS-3005 LXI|PortType:LXI|Address:127.0.0.1:5111|Baudrate:9600|Enabled:1");
		InstrumentBench.command("PSL:VOLT 3.3;OUTP 1");
		assertEquals("3.300", InstrumentBench.ask(5095, "VOLT?"));
		assertEquals(3.3, ProgramStart.sample("PSL").get(0), 1e-9);
	}

	/**
	 * Both RPC clients (comm, used by the LXI ports, and net, used by LXI) fail a call whose
	 * connection the server closes unanswered, and connect again for the next call.
	 */
	@Test
	void rpcCallTheServerClosesUnansweredFailsAndTheNextConnectsAgain() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread peer = closeFirstAnswerSecond(server);
			RPC rpc = new RPC("127.0.0.1", server.getLocalPort());
			rpc.defineCall(100000, 2, 0);
			assertFalse(rpc.doCall(1000));
			assertTrue(rpc.doCall(1000) && rpc.decodeAnswer());
			rpc.close();
			peer.join();
		}
		try (ServerSocket server = new ServerSocket(0)) {
			Thread peer = closeFirstAnswerSecond(server);
			dk.talrozo.net.RPC rpc = new dk.talrozo.net.RPC("127.0.0.1", server.getLocalPort());
			rpc.defineCall(100000, 2, 0);
			assertFalse(rpc.doCall(1000));
			assertTrue(rpc.doCall(1000) && rpc.decodeAnswer());
			rpc.close();
			peer.join();
		}
	}

	static Thread closeFirstAnswerSecond(ServerSocket server) {
		Thread peer = new Thread(() -> {
			try {
				// The first call (record mark and ten words) is read and the connection closed unanswered.
				try (Socket s = server.accept()) {
					new DataInputStream(s.getInputStream()).readFully(new byte[44]);
				}
				// The next is answered: accepted, success, no results.
				try (Socket s = server.accept()) {
					byte[] call = new byte[44];
					new DataInputStream(s.getInputStream()).readFully(call);
					s.getOutputStream().write(ByteBuffer.allocate(28).putInt(0x80000018).put(call, 4, 4).putInt(1)
							.putInt(0).putInt(0).putInt(0).putInt(0).array());
					// Waits for the client to close.
					s.getInputStream().read();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		peer.start();
		return peer;
	}
}
