package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The simulated meter (SCPI lines) and panel meter (Ascii driver) on serial ports, socat ptys linked as
 * /dev/ttyUSB7 and /dev/ttyUSB8.
 */
class InstrumentSerialTest {
	static StandIn sim;

	@BeforeAll
	static void start() throws Exception {
		sim = InstrumentBench.simulator("--serial", "/dev/ttyUSB7", "--ascii", "/dev/ttyUSB8", "--socket", "5095", "--ascii", "5097");
		InstrumentBench.program();
	}

	@AfterAll
	static void stop() throws Exception {
		sim.stop();
	}

	@Test
	void scpiAndAsciiDevicesOnSerialPortsReadTheSupply() throws Exception {
		InstrumentBench.connect(new String[0],
				"Device:SimLab DM-6500 Serial|PortType:Serial|Address:ttyUSB7|Baudrate:115200|Enabled:1",
				"Device:SimLab PM-10|PortType:Serial|Address:ttyUSB8|Baudrate:9600|Enabled:1");
		assertEquals("1", InstrumentBench.ask(5095, "VOLT 5;OUTP 1;*OPC?"));
		assertEquals(5.0, ProgramStart.sample("DMS").get(0), 0.001);
		assertEquals(5.0, ProgramStart.sample("PM").get(0), 0.01);
		// the Ascii driver turns the definition's command into the panel meter's own text
		InstrumentBench.command("PM:avg 16");
		assertEquals("16", InstrumentBench.ask(5097, "AVG"));
		assertEquals("16", InstrumentBench.command("PM:avg?"));
	}
}
