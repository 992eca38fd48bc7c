package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The simulated supply, meter and load on the Socket, Telnet and SocketFilter ports, and the supply found by
 * a Socket? (search) entry, read through the device threads; the load's Modbus TCP port on a Socket port.
 */
class InstrumentTcpTest {
	static StandIn sim;

	@BeforeAll
	static void start() throws Exception {
		sim = InstrumentBench.simulator("--socket", "5025", "--telnet", "5024", "--filter", "5026", "--modbus", "5502",
				"--socket", "5096:load");
		InstrumentBench.program();
	}

	@AfterAll
	static void stop() throws Exception {
		sim.stop();
	}

	@Test
	void socketTelnetAndFilteredPortsReadTheBench() throws Exception {
		InstrumentBench.connect(new String[0],
				"Device:SimLab PS-3005|PortType:Socket|Address:127.0.0.1|Baudrate:9600|Enabled:1",
				"Device:SimLab DM-6500|PortType:Telnet|Address:127.0.0.1|Baudrate:9600|Enabled:1",
				"Device:SimLab EL-150|PortType:SocketF|Address:127.0.0.1|Baudrate:9600|Enabled:1");
		InstrumentBench.command("PS:VOLT 10;CURR 2;OUTP 1");
		InstrumentBench.command("LD:FUNC RES;RES 20;INP 1");
		assertEquals("RES", InstrumentBench.command("LD:FUNC?"));
		// 10 V into 20 ohm through 0.05 ohm of leads
		List<Double> ps = ProgramStart.sample("PS");
		assertEquals(10.0, ps.get(0), 1e-9);
		assertEquals(10 / 20.05, ps.get(1), 0.002);
		assertEquals(10 - 0.05 * 10 / 20.05, ProgramStart.sample("DMT").get(0), 0.002);
		assertEquals(10 / 20.05, ProgramStart.sample("LD").get(1), 0.002);
	}

	@Test
	void modbusTcpLoadWritesHoldingAndReadsInputRegisters() throws Exception {
		InstrumentBench.connect(new String[0], "Device:SimLab EL-150 Modbus|PortType:Socket|Address:127.0.0.1|Baudrate:9600|Enabled:1");
		assertEquals("1", InstrumentBench.ask(5025, "VOLT 10;OUTP 1;*OPC?"));
		InstrumentBench.command("LDM:setfunc 0;setcurrent 0.75;setinput 1");
		assertEquals("0.7500", InstrumentBench.ask(5096, "CURR?"));
		List<Double> ld = ProgramStart.sample("LDM");
		// millivolts and milliamps in the input registers
		assertEquals(10 - 0.05 * 0.75, ld.get(0), 0.001);
		assertEquals(0.75, ld.get(1), 1e-9);
	}

	/**
	 * The supply stops answering (its simulator is stopped) while connected: a sample waits out the reading delay
	 * of each query and gives no values, and the device reads again once the supply answers.
	 */
	@Test
	void sampleTimesOutWhenTheInstrumentDoesNotAnswer() throws Exception {
		InstrumentBench.connect(new String[0], "Device:SimLab PS-3005|PortType:Socket|Address:127.0.0.1|Baudrate:9600|Enabled:1");
		assertEquals(3, ProgramStart.sample("PS").size());
		sim.signal("STOP");
		try {
			long t = System.currentTimeMillis();
			assertTrue(ProgramStart.sample("PS").isEmpty());
			t = System.currentTimeMillis() - t;
			// three queries, each given the definition's reading delay of 1 s
			assertTrue(t >= 2900 && t < 6000, "sample took " + t + " ms");
		} finally {
			sim.signal("CONT");
		}
		Thread.sleep(200);
		ProgramStart.sample("PS");
		assertEquals(3, ProgramStart.sample("PS").size());
	}

	@Test
	void searchSocketFindsTheSupplyByItsIdn() throws Exception {
		InstrumentBench.connect(new String[0], "Device:Search socket|PortType:Socket?|Address:127.0.0.1|Baudrate:9600|Enabled:1");
		InterfaceThreads.DeviceThread dt = null;
		for (InterfaceThreads.DeviceThread d : InterfaceThreads.getDevices())
			if (d.getDeviceInterface().getDeviceId().startsWith("SimLab,PS-3005,"))
				dt = d;
		assertNotNull(dt, InterfaceThreads.listDevices().toString());
		assertEquals("127.0.0.1", dt.cPort.getAddress());
		assertEquals(3, ProgramStart.sample(dt.getHandleName()).size());
	}
}
