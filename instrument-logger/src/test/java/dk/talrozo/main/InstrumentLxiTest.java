package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
