package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.main.CommandProcessor;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ProgramStart;
import dk.talrozo.main.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each packet driver family, added to the Load devices table and connected by Reconnect as the Load devices
 * tab does, against its simulated device (stubs/families/packet_sim.py), read as the Current values tab samples it
 * and set by device commands as the Commands tab sends them.
 */
class PacketFamiliesTest {
	static final String STUBS = "../stubs/families/";
	static StandIn sim;

	@BeforeAll
	static void connect() throws Exception {
		sim = StandIn.start("python3", STUBS + "packet_sim.py", "modbus=/dev/ttyUSB10", "kunkin=/dev/ttyUSB11",
				"bk85xx=/dev/ttyUSB12", "it85xx=/dev/ttyUSB13", "appa=/dev/ttyUSB14", "px100=/dev/ttyUSB16",
				"block=/dev/ttyUSB17", "asciiblock=/dev/ttyUSB18", "asciibin=/dev/ttyUSB19", "modbus=6000", "atorch=6001",
				"asciiblock=6004", "asciibin=6005");
		// The device table as the Load devices tab saves it
		File config = Files.createTempDirectory("packetfamilies").toFile();
		Files.write(new File(config, "settingsLoad.txt").toPath(), Arrays.asList("ScanSerialPorts:0",
				row("SimPacket Modbus RTU PSU", "Serial fixed baudrate", "ttyUSB10"),
				row("SimPacket Kunkin load", "Serial fixed baudrate", "ttyUSB11"),
				row("SimPacket BK85xx load", "Serial fixed baudrate", "ttyUSB12"),
				row("SimPacket IT85xx load", "Serial fixed baudrate", "ttyUSB13"),
				row("SimPacket Appa 208", "Serial fixed baudrate", "ttyUSB14"),
				row("SimPacket PX100 load", "Serial fixed baudrate", "ttyUSB16"),
				row("SimPacket Block battery tester", "Serial fixed baudrate", "ttyUSB17"),
				row("SimPacket AsciiBlock lamp supply", "Serial fixed baudrate", "ttyUSB18"),
				row("SimPacket AsciiBin temperature controller", "Serial fixed baudrate", "ttyUSB19"),
				row("SimPacket Modbus TCP PSU", "Socket", "127.0.0.1"),
				row("SimPacket ATorch DC load", "Socket", "127.0.0.1")));
		ProgramStart.start("packetfamilies", "configDir=" + config,
				"deviceDir=" + new File(STUBS + "definitions-packet").getAbsolutePath(), "resetDelay=0.3");
		// Reconnect, as its button does
		CommandProcessor.CmdEnvironment env = new CommandProcessor.CmdEnvironment();
		for (String c : new String[] { "#waitReady", "#reconnect", "#waitReady" })
			assertTrue(CommandProcessor.processCommands(env, c));
	}

	static String row(String name, String type, String address) {
		return "Device:" + name + "|PortType:" + type + "|Address:" + address + "|Baudrate:9600|Enabled:1";
	}

	@AfterAll
	static void stop() throws Exception {
		InterfaceThreads.closeAllDevices();
		sim.stop();
	}

	static InterfaceThreads.DeviceThread device(String handle) {
		InterfaceThreads.DeviceThread dt = InterfaceThreads.deviceMap.get(handle);
		assertNotNull(dt, handle + " is not connected: " + InterfaceThreads.deviceMap.keySet());
		return dt;
	}

	/**
	 * A command line to the device, as the Commands tab sends it; gives the answer.
	 */
	static String cmd(String handle, String command) {
		return device(handle).getDeviceInterface().doCommand(command);
	}

	/**
	 * One sample of all devices, as the Current values tab takes it; gives this device's values, one for each of
	 * its value names (NaN for a value the device did not give).
	 */
	static double[] values(String handle) {
		List<Double> s = ProgramStart.sample(handle);
		double[] v = new double[device(handle).getValueNames().size()];
		for (int i = 0; i < v.length; i++)
			v[i] = s != null && i < s.size() ? s.get(i) : Double.NaN;
		return v;
	}

	/**
	 * Samples until the values pass the test, for at most 10 s, and gives the last sample.
	 */
	static double[] await(String handle, Predicate<double[]> test) {
		double[] v = values(handle);
		for (long end = System.currentTimeMillis() + 10000; !test.test(v) && System.currentTimeMillis() < end;) {
			CommInterface.sleep(200);
			v = values(handle);
		}
		assertTrue(test.test(v), handle + " " + Arrays.toString(v));
		return v;
	}

	static double number(String handle, String query) {
		return Double.parseDouble(cmd(handle, query).trim());
	}

	/**
	 * A device of a definition with these lines, taken by its driver on the TCP port and opened.
	 */
	static CommInterface open(Function<ManageDeviceDefinitions.DeviceDefinition, DeviceInterface> driver, int port,
			String... lines) throws Exception {
		CommInterface ci = take(driver, port, lines);
		ci.open();
		return ci;
	}

	/**
	 * The port that the driver takes for a device of a definition with these lines, or null.
	 */
	static CommInterface take(Function<ManageDeviceDefinitions.DeviceDefinition, DeviceInterface> driver, int port,
			String... lines) throws Exception {
		List<String> def = new ArrayList<>(Arrays.asList("#idString SimPacket,Test,", "#name Test device",
				"#handle TEST", "#port comFixedBaud " + port));
		def.addAll(Arrays.asList(lines));
		return driver.apply(DeviceUsbHidDMMTest.definition("Test device", def.toArray(new String[0])))
				.getCommInterface(new SocketInterface("127.0.0.1", port));
	}

	/**
	 * The first answer to the query within 10 s.
	 */
	static String answer(CommInterface ci, String query) {
		String s = ci.writeRead(query);
		for (long end = System.currentTimeMillis() + 10000; s == null && System.currentTimeMillis() < end;) {
			CommInterface.sleep(200);
			s = ci.writeRead(query);
		}
		assertNotNull(s, query);
		return s;
	}

	@Test
	void modbusRtuSupply() {
		assertEquals(Arrays.asList("MBRTU.Voltage", "MBRTU.Current", "MBRTU.Power", "MBRTU.Temperature"),
				device("MBRTU").getValueNames());
		assertEquals("SimPacket,ModbusRTU-PSU, , 1.12", device("MBRTU").getDeviceInterface().getIdn());
		cmd("MBRTU", "voltage 10;current 2;output 1");
		// 10 V into 8 ohm and more as the resistor warms; power from two registers, temperature a float
		double[] v = await("MBRTU", x -> Math.abs(x[0] - 10) < 0.05);
		assertTrue(v[1] > 1.0 && v[1] < 1.26, Arrays.toString(v));
		assertEquals(v[0] * v[1], v[2], 0.05);
		assertTrue(v[3] > 24 && v[3] < 60, Arrays.toString(v));
		// The current limit takes over
		cmd("MBRTU", "current 0.5");
		v = await("MBRTU", x -> Math.abs(x[1] - 0.5) < 0.005);
		assertTrue(v[0] > 3.9 && v[0] < 5.2, Arrays.toString(v));
		// Scaled register writes and reads, an exception reply as a negative code, a float register pair that
		// trips the over-voltage protection
		assertEquals(12.34, number("MBRTU", "voltage 12.34;voltage?"), 1e-9);
		assertEquals("-2", cmd("MBRTU", "holding? 0x99"));
		cmd("MBRTU", "ovp 11");
		assertEquals(11.0, number("MBRTU", "ovp?"), 1e-6);
		assertEquals("1 0", cmd("MBRTU", "tripped?;output?"));
		cmd("MBRTU", "ovp 31;clear");
		assertEquals("0", cmd("MBRTU", "tripped?"));
	}

	@Test
	void modbusTcpSupply() {
		cmd("MBTCP", "voltage 5;output 1");
		double[] v = await("MBTCP", x -> Math.abs(x[0] - 5) < 0.05);
		assertEquals(24.0, v[4], 0.1);
		assertEquals("1", cmd("MBTCP", "output?"));
	}

	@Test
	void kunkinLoad() {
		cmd("KUNKIN", "current 2;on 1");
		// 24 bit voltage and current and 32 bit power from the status frame, then the error word
		double[] v = await("KUNKIN", x -> Math.abs(x[1] - 2) < 0.02);
		assertTrue(v[0] > 11.5 && v[0] < 12.8, Arrays.toString(v));
		assertEquals(v[0] * v[1], v[2], 0.1);
		assertEquals(0, v[3]);
		assertEquals("1 2.0", cmd("KUNKIN", "mode?;current?"));
	}

	@Test
	void bk85xxLoad() {
		assertEquals("B&K PRECISION, BK8502,BK850200042,1.23", device("BKLOAD").getDeviceInterface().getIdn());
		cmd("BKLOAD", "current 1.5;on 1");
		double[] v = await("BKLOAD", x -> Math.abs(x[1] - 1.5) < 0.01);
		assertTrue(v[0] > 11.5 && v[0] < 12.8, Arrays.toString(v));
		assertEquals(v[0] * v[1], v[2], 0.1);
		// Capacity and energy count up while the load draws
		double[] w = await("BKLOAD", x -> x[4] > v[4]);
		assertTrue(w[3] >= v[3], Arrays.toString(w));
		assertEquals("0 CC", cmd("BKLOAD", "mode?"));
		// A battery test to 12.9 V stops at once: the battery is below that
		cmd("BKLOAD", "minbattery 12.9;on 1");
		assertEquals("0", cmd("BKLOAD", "on?"));
		assertEquals("40 CC Battery", cmd("BKLOAD", "mode?"));
	}

	@Test
	void it85xxLoad() {
		assertEquals("ITECH Ltd, IT8512,IT851200117,1.23", device("ITLOAD").getDeviceInterface().getIdn());
		cmd("ITLOAD", "voltage 12.2;on 1");
		double[] v = await("ITLOAD", x -> Math.abs(x[0] - 12.2) < 0.03 && x[1] > 1);
		assertEquals("1 CV", cmd("ITLOAD", "mode?"));
		assertEquals("1", cmd("ITLOAD", "remote?"));
		assertTrue(cmd("ITLOAD", "limits?").startsWith("30 120 "));
	}

	@Test
	void appaMeter() {
		assertEquals("APPA,208,20880042,258", device("APPA").getDeviceInterface().getIdn());
		assertEquals(Arrays.asList("APPA.VoltageDC"), device("APPA").getValueNames());
		double[] v = await("APPA", x -> !Double.isNaN(x[0]));
		assertEquals(5.0, v[0], 0.06);
		assertEquals("DCV", cmd("APPA", "mode?"));
		// The meter logs a reading every two seconds
		CommInterface.sleep(2100);
		assertTrue(number("APPA", "logCount?") >= 1);
		assertTrue(cmd("APPA", "logData? 1").matches("[45][.][0-9]+ DCV"), cmd("APPA", "logData? 1"));
	}

	@Test
	void atorchLoadOnSocket() {
		cmd("ATORCH", "current 0.5;on 1");
		double[] v = await("ATORCH", x -> Math.abs(x[1] - 0.5) < 0.005);
		assertTrue(v[0] > 3.5 && v[0] < 4.2, Arrays.toString(v));
		assertEquals(v[0] * v[1], v[2], 0.02);
		assertEquals(0.5, number("ATORCH", "current?"), 1e-9);
		cmd("ATORCH", "on 0;reset");
		await("ATORCH", x -> x[1] == 0 && x[3] == 0 && x[4] == 0);
	}

	@Test
	void px100Load() {
		cmd("PX100", "current 0.8;on 1");
		double[] v = await("PX100", x -> Math.abs(x[1] - 0.8) < 0.01 && x[4] >= 1);
		assertTrue(v[0] > 3.5 && v[0] < 4.2, Arrays.toString(v));
		assertEquals(0.8, number("PX100", "current?"), 1e-9);
		cmd("PX100", "on 0;reset 0");
		await("PX100", x -> x[1] == 0 && x[4] == 0);
	}

	@Test
	void blockBatteryTester() {
		// Relay open: no current, and the cold chamber's -5 degree C as sign and magnitude
		double[] v = await("BLOCK", x -> !Double.isNaN(x[0]));
		assertEquals(0, v[1]);
		assertEquals(-5, v[4]);
		assertEquals(0, v[5]);
		cmd("BLOCK", "current 1.5;relay 1");
		// A negative little-endian current while it discharges, a float power, BCD charge, big-endian count
		v = await("BLOCK", x -> Math.abs(x[1] + 1.5) < 0.01 && x[3] >= 1);
		assertTrue(v[0] > 3.5 && v[0] < 4.1, Arrays.toString(v));
		assertEquals(-v[0] * v[1], v[2], 0.02);
		assertEquals(1, v[5]);
		assertEquals(1, v[6]);
		// A request and reply sent as raw bytes leaves the streamed blocks framed as before
		cmd("BLOCK", "txrx1 0");
		await("BLOCK", x -> x[0] > 3.5 && x[0] < 4.1 && x[5] == 1);
	}

	@Test
	void asciiBlockLampSupply() {
		assertEquals("SimPacket,LampPSU, PS2-0042,", device("ABLOCK").getDeviceInterface().getIdn());
		cmd("ABLOCK", "voltage 6;current 3;output 1");
		// The cold lamp takes the current limit, then settles at 6 V
		double[] v = await("ABLOCK", x -> Math.abs(x[0] - 6) < 0.02 && x[1] < 2.2);
		assertTrue(v[1] > 1.2, Arrays.toString(v));
		assertEquals("CV", cmd("ABLOCK", "mode?"));
		assertEquals(6.0, number("ABLOCK", "voltage?"), 1e-9);
	}

	@Test
	void asciiBlockScriptedCommands() throws Exception {
		// Commands whose text is made by a script, answered as they come or through a regular expression
		CommInterface ci = open(DeviceAsciiBlock::new, 6004, "#driver AsciiBlock", "#checksum xor8;hexhl;1",
				"#scpiCmd ask? txrx1? $(value)?", "#scpiCmd askWord? txrx1? $(value)?/([A-Z]+)");
		try {
			assertEquals("PS2-0042\r\n", ci.writeRead("ask? SN"));
			assertEquals("CV", ci.writeRead("askWord? MODE"));
		} finally {
			ci.close();
		}
	}

	@Test
	void asciiBlockPolledBlocks() throws Exception {
		String[] polled = { "#driver AsciiBlock", "#checksum xor8;hexhl;1", "#rxEnd \\r\\n", "#rxCount 2",
				"#poll $MEAS?25\\r\\n" };
		// Identify, asked at once after opening, waits for the first polled block
		List<String> lines = new ArrayList<>(Arrays.asList(polled));
		lines.add("#rxFormat ff");
		CommInterface ci = open(DeviceAsciiBlock::new, 6004, lines.toArray(new String[0]));
		try {
			assertEquals("SimPacket,Test,", ci.writeRead("*idn?"));
			String v = answer(ci, "values?");
			assertTrue(v.matches("[0-9.]+ [0-9.]+"), v);
		} finally {
			ci.close();
		}
		// Without a receive format the block is given as it came
		ci = open(DeviceAsciiBlock::new, 6004, polled);
		try {
			String v = answer(ci, "values?");
			assertTrue(v.matches("V=[0-9.]+\r\nI=[0-9.]+\r\n"), v);
		} finally {
			ci.close();
		}
	}

	@Test
	void asciiBinTemperatureController() {
		assertEquals("SimPacket,TC-100, TC100-0815,", device("TC100").getDeviceInterface().getIdn());
		// The heater warms the block towards a setpoint 10 degrees above it
		double t0 = values("TC100")[0];
		long setpoint = Math.round(t0 + 10);
		cmd("TC100", "setpoint " + setpoint);
		await("TC100", x -> x[0] > t0 + 1 && x[1] > 0 && x[2] == setpoint);
		cmd("TC100", "mode MAN;power 0");
		await("TC100", x -> x[1] == 0);
		assertEquals("MAN", cmd("TC100", "mode?"));
	}

	@Test
	void asciiBinWithoutPacketFormat() throws Exception {
		// A definition that names no packet format cannot frame its commands and takes no port
		assertNull(take(DeviceAsciiBin::new, 6005, "#driver AsciiBin", "#scpiCmd setpoint? txrx? SETP?"));
	}
}
