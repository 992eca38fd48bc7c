package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dk.talrozo.comm.SerialInterface;
import dk.talrozo.main.CommandProcessor;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ProgramStart;
import dk.talrozo.main.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each driver family of meter_sim.py (stubs/families) loaded from the Load devices list with the definitions in
 * stubs/families/definitions-meter, connected by Reconnect and read as the program samples its devices. The meters
 * are on socat ptys /dev/ttyUSB25-35, the supply and one LCD meter on TCP 6606 and 6601.
 */
class MeterFamiliesTest {
	static final File STUBS = new File("../stubs/families").getAbsoluteFile();
	static StandIn sim;

	@BeforeAll
	static void start() throws Exception {
		sim = StandIn.start("python3", new File(STUBS, "meter_sim.py").getPath(),
				"unitdmm@/dev/ttyUSB25,sub=2,dial=OHM", "dmm2@6601,dial=CAP", "vc8145@/dev/ttyUSB27,dial=HZ",
				"fluke@/dev/ttyUSB28,sub=1,dial=OHM", "keysight@/dev/ttyUSB29", "singlevalue@/dev/ttyUSB30,dial=VAC",
				"scpix@6606", "thermosensor@/dev/ttyUSB32", "relay@/dev/ttyUSB33", "thermoandmore@/dev/ttyUSB34",
				"discharger@/dev/ttyUSB35");

		File config = Files.createTempDirectory("families").toFile();
		Files.write(new File(config, "settingsLoad.txt").toPath(), Arrays.asList("ScanSerialPorts:0",
				"Device:MeterSim UnitDMM|PortType:Serial fixed baudrate|Address:ttyUSB25|Baudrate:|Enabled:1",
				"Device:MeterSim DMM2|PortType:Socket|Address:127.0.0.1|Baudrate:|Enabled:1",
				"Device:MeterSim VC8145|PortType:Serial fixed baudrate|Address:ttyUSB27|Baudrate:|Enabled:1",
				"Device:MeterSim FlukeDMM|PortType:Serial|Address:ttyUSB28|Baudrate:|Enabled:1",
				"Device:MeterSim KeysightDMM|PortType:Serial|Address:ttyUSB29|Baudrate:|Enabled:1",
				"Device:MeterSim SingleValue|PortType:Serial|Address:ttyUSB30|Baudrate:|Enabled:1",
				"Device:MeterSim SCPIx supply|PortType:Socket|Address:127.0.0.1|Baudrate:|Enabled:1",
				"Device:HKJ ThermoSensor|PortType:Serial|Address:ttyUSB32|Baudrate:|Enabled:1",
				"Device:HKJ SS-Relay|PortType:Serial|Address:ttyUSB33|Baudrate:|Enabled:1",
				"Device:HKJ ThermoAndMore|PortType:Serial|Address:ttyUSB34|Baudrate:|Enabled:1",
				"Device:HKJ Discharger|PortType:Serial|Address:ttyUSB35|Baudrate:|Enabled:1"));
		// The definitions' ports are for the program's use; the test's own ones differ where the simulator says so.
		File defs = Files.createTempDirectory("families-defs").toFile();
		for (File f : new File(STUBS, "definitions-meter").listFiles())
			Files.write(new File(defs, f.getName()).toPath(), Files.readAllBytes(f.toPath()));
		replace(new File(defs, "MeterSimDMM2.txt"), "#port com 6501", "#port com 6601");
		replace(new File(defs, "MeterSimSCPIx.txt"), "#port com 6506", "#port com 6606");
		ProgramStart.start("families", "configDir=" + config, "deviceDir=" + defs);
		// The start's own scan may read the list before it is loaded: press Reconnect, as the Load devices tab does.
		ProgramStart.reconnect();
		assertEquals(11, InterfaceThreads.getDevices().size(), InterfaceThreads.listDeviceNames().toString());
	}

	@AfterAll
	static void stop() throws Exception {
		sim.stop();
	}

	static void replace(File f, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(f.toPath()), "cp1252");
		assertTrue(s.contains(from));
		Files.write(f.toPath(), s.replace(from, to).getBytes("cp1252"));
	}

	static DeviceInterface device(String handle) {
		return InterfaceThreads.deviceMap.get(handle).getDeviceInterface();
	}

	/**
	 * Samples every device as the Current values tab does, until the device's columns are the names given (a
	 * mode change rebuilds them a moment later) and a sample holds their values (a meter read only when sampled
	 * answers the first sample after a pause with none), and returns its values in that order.
	 */
	static double[] sample(String handle, String... names) throws Exception {
		for (int i = 0; i < 40; i++) {
			ProgramStart.sample(handle);
			if (device(handle).getValueNameList().equals(Arrays.asList(names))) {
				List<Double> s = ProgramStart.sample(handle);
				if (s.size() >= names.length) {
					double[] v = new double[names.length];
					for (int j = 0; j < names.length; j++)
						v[j] = s.get(j);
					return v;
				}
			}
			Thread.sleep(100);
		}
		fail(handle + " columns " + device(handle).getValueNameList());
		return null;
	}

	static void command(String line) {
		CommandProcessor.processCommands(new CommandProcessor.CmdEnvironment(), line);
	}

	@Test
	void unitDmmDecodesItsTextFramesAndTakesTheColumnOfTheDialsFunction() throws Exception {
		assertEquals(4700, sample("UDMM", "Resistance")[0], 100);
	}

	@Test
	void dmm2DecodesTheLcdSegmentsOfItsDefinitionOverTcp() throws Exception {
		assertEquals(10e-6, sample("LCD", "Capacitance")[0], 0.2e-6);
	}

	@Test
	void dmm2WithASubDriverItDoesNotKnowTakesNoPort() throws Exception {
		DeviceDMM2 dmm = new DeviceDMM2(DeviceUsbHidDMMTest.definition("MeterSim DMM2X", "#idString MeterSim,DMM2X,",
				"#name MeterSim DMM2X", "#handle LCDX", "#port com", "#driver DMM2", "#subDriver BrymenBM999"));
		assertNull(dmm.getCommInterface(SerialInterface.getSerialPorts("ttyUSB27", false).get(0)));
	}

	@Test
	void vc8145PollsAndScalesItsPacket() throws Exception {
		assertEquals(50.0, sample("VC", "Frequency")[0], 0.2);
	}

	@Test
	void flukeDmmTakesItsIdAndReadsTheValueWithItsPrefix() throws Exception {
		assertEquals("Fluke SIM1", device("FDMM").getDeviceName());
		assertEquals(4700, sample("FDMM", "Resistance")[0], 100);
	}

	@Test
	void keysightDmmFollowsAModeChosenInTheModePopup() throws Exception {
		device("KDMM").setupMode("Resistance", true);
		assertEquals(4700, sample("KDMM", "Resistance")[0], 100);
	}

	@Test
	void singleValueSplitsTheAnswerIntoValueAndMode() throws Exception {
		assertEquals(230, sample("SV", "VoltageAC")[0], 3);
	}

	@Test
	void scpixTranslatesTheSetupCommandsForTheSupply() throws Exception {
		command("PS:VOLT 12;CURR 0.3;OUTP 1");
		// 12 V into 10 ohm is more than 0.3 A: the supply limits the current
		double[] v = sample("PS", "Voltage", "Current");
		assertEquals(3.0, v[0], 0.05);
		assertEquals(0.3, v[1], 0.002);
	}

	@Test
	void thermoSensorColumnsFollowEnable() throws Exception {
		command("TS:ENABLE 2");
		double[] v = sample("TS", "Temp2", "TempCJ2");
		assertEquals(35, v[0], 1.5);
		assertEquals(24.6, v[1], 1);
	}

	@Test
	void relayReportsTheRelaysSwitched() throws Exception {
		command("SSR:RELAY1 1;RELAY3 1");
		assertEquals(5, sample("SSR", "Relays")[0]);
	}

	@Test
	void thermoAndMoreColumnsFollowInclude() throws Exception {
		command("TAM:INCLUDE TW");
		double[] v = sample("TAM", "Temp", "Humidity");
		assertEquals(24, v[0], 3);
		assertEquals(45, v[1], 6);
	}

	@Test
	void dischargerKeepsTheLargerOfItsTwoCurrentReadings() throws Exception {
		command("D:CURRENT 1.5;RUN 1");
		Thread.sleep(500);
		double[] v = sample("D", "Current", "Voltage", "Capacity", "Energy", "Temp", "TempInternal");
		assertEquals(1.5, v[0], 0.02);
		assertTrue(v[1] > 3.5 && v[1] < 4.2, "voltage under load " + v[1]);
		assertTrue(v[2] > 0 && v[3] > v[2] * 3.5, "Ah " + v[2] + " Wh " + v[3]);
	}
}
