package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.devices.LoadDeviceConfig;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Devices added and set up in the Load devices table connect on Reconnect and are kept in settingsLoad.txt; and
 * how a scan identifies instruments by their *IDN? answer: a configured device must answer with its definition's
 * #idString, and the serial port scan probes every port not excluded and picks the definition by the answer.
 */
class InstrumentLoadDevicesTest {
	static StandIn sim;

	@BeforeAll
	static void start() throws Exception {
		// the supply answers where the meter is expected
		sim = InstrumentBench.simulator("--serial", "/dev/ttyUSB7:dmm", "--serial", "/dev/ttyUSB8:psu", "--telnet", "5024:psu",
				"--socket", "5025", "--ascii", "5027", "--filter", "5026");
		InstrumentBench.program();
	}

	@AfterAll
	static void stop() throws Exception {
		sim.stop();
	}

	@Test
	void devicesSetUpInTheTableConnectAndAreSaved() throws Exception {
		InstrumentBench.setLoad();
		LoadDeviceConfig table = InterfaceThreads.loadDeviceConfig;
		for (String name : new String[] { "SimLab PS-3005", "SimLab PM-10", "SimLab EL-150" })
			table.addDevice(name);
		// the type cell can be edited for a definition with more than one port, and offers its ports
		assertTrue(table.isCellEditable(1, 1));
		assertEquals(Arrays.asList("Serial", "Socket"), table.getIndex(1).getPortList());
		table.setValueAt("Socket", 1, 1);
		for (int row = 0; row < 3; row++)
			table.setValueAt("127.0.0.1", row, 2);
		table.setValueAt(false, 2, 4);
		InstrumentBench.reconnect();
		assertEquals(Arrays.asList("PM", "PS"), InterfaceThreads.listDeviceHandles());
		LoadDeviceConfig saved = new LoadDeviceConfig();
		saved.loadFromFile(new File(Support.getConfigPath(), "settingsLoad.txt"));
		assertEquals(table.getList().toString(), saved.getList().toString());
	}

	@Test
	void configuredDeviceIsRejectedWhenItsIdnDoesNotMatch() throws Exception {
		InstrumentBench.connect(new String[0], "Device:SimLab DM-6500|PortType:Telnet|Address:127.0.0.1|Baudrate:9600|Enabled:1");
		assertTrue(InterfaceThreads.getDevices().isEmpty());
	}

	@Test
	void serialScanIdentifiesPortsThatAreNotExcluded() throws Exception {
		InstrumentBench.setLoad();
		StringBuilder excluded = new StringBuilder();
		for (CommInterface ci : SerialInterface.getSerialPorts(".*", false))
			if (!ci.getDeviceName().equals("ttyUSB7"))
				excluded.append(ci.getDeviceName()).append(' ');
		InterfaceThreads.loadDeviceConfig.setSearchSerialPorts(true);
		InterfaceThreads.loadDeviceConfig.setExcludedSerialPorts(excluded.toString());
		InstrumentBench.reconnect();
		assertEquals(1, InterfaceThreads.getDevices().size(), InterfaceThreads.listDevices().toString());
		InterfaceThreads.DeviceThread dt = InterfaceThreads.getDevices().get(0);
		assertEquals("ttyUSB7", dt.cPort.getDeviceName());
		assertTrue(dt.getDeviceInterface().getDeviceId().startsWith("SimLab,DM-6500,"));
	}
}
