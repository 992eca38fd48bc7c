/*
 * Checks that one simulated meter at GPIB address 22 reads the same voltage through six kinds of
 * adapter. start launches the simulator with one listener per adapter, plus a plain socket on 5095
 * used to set the instrument's state, and then starts the program. The test empties the GPIB list
 * and adds each adapter through the popup's type box and Add button. It then writes one Load
 * devices line per adapter, reconnects and samples every device.
 */
package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.talrozo.main.InterfaceThreads.ThreadCommand;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The simulated meter at GPIB address 22 behind each kind of adapter, the adapters added in the GPIB
 * configuration popup: the "++" ones over TCP and a pty, the GPIB-232CT on a pty and the LAN gateway over VXI-11.
 */
class InstrumentGpibTest {
	static StandIn sim;

	@BeforeAll
	static void start() throws Exception {
		sim = InstrumentBench.simulator("--prologix", "5234", "--prologix", "/dev/ttyUSB7", "--ar488", "/dev/ttyUSB8",
				"--ar488", "5023", "--gpib232", "/dev/ttyUSB9", "--vxi11", "5111", "--socket", "5095");
		InstrumentBench.program();
	}

	@AfterAll
	static void stop() throws Exception {
		sim.stop();
	}

	@Test
	void meterAnswersThroughEveryAdapter() throws Exception {
		// type, address, baud rate, settings, as typed into the popup's table
		String[][] adapters = { { "PrologixEthernet", "127.0.0.1", "", "port:5234" }, { "PrologixUSB", "ttyUSB7", "", "" },
				{ "AR488", "ttyUSB8", "115200", "" }, { "AR488Lan", "127.0.0.1", "", "port:5023" },
				{ "National Instruments GPIB-232CT", "ttyUSB9", "9600", "" }, { "Keysight E5810", "127.0.0.1:5111", "", "" } };
		// With no lines, setGpib only empties the interface list, so the adapters added below are
		// the only rows and the first of them is row 0.
		InstrumentBench.setGpib();
		// The popup and the table are Swing components, so they are built and edited on the event
		// thread; invokeAndWait keeps the test waiting until every row is in.
		SwingUtilities.invokeAndWait(() -> {
			PopupGpibConfig popup = new PopupGpibConfig();
			@SuppressWarnings("unchecked")
			JComboBox<String> type = ProgramStart.find(popup.getContentPane(), JComboBox.class).get(0);
			for (String[] a : adapters) {
				type.setSelectedItem(a[0]);
				ProgramStart.button(popup.getContentPane(), "Add").doClick();
				// Add appends a row, so the last row is the adapter just added. Columns 3, 4 and 5
				// take its address, baud rate and settings.
				int row = InterfaceThreads.sharedInterfaceList.getRowCount() - 1;
				InterfaceThreads.sharedInterfaceList.setValueAt(a[1], row, 3);
				InterfaceThreads.sharedInterfaceList.setValueAt(a[2], row, 4);
				InterfaceThreads.sharedInterfaceList.setValueAt(a[3], row, 5);
			}
			popup.dispose();
		});
		String[] load = new String[adapters.length];
		// Line i gets the letter 'A' + i before ":22". For example, the third adapter (i = 2)
		// gives Address:C:22.
		for (int i = 0; i < load.length; i++)
			load[i] = "Device:SimLab DM-6500 GPIB|PortType:GPIB|Address:" + (char) ('A' + i) + ":22|Baudrate:9600|Enabled:1";
		InstrumentBench.setLoad(load);
		InstrumentBench.reconnect();
		// VOLT 4 with the output on; *OPC? answers 1 once this is done, so every device must then
		// read 4.0 V.
		assertEquals("1", InstrumentBench.ask(5095, "VOLT 4;OUTP 1;*OPC?"));
		List<ThreadCommand> samples = InterfaceThreads.sampleAllDeviceValues();
		// One sample per adapter shows that every device connected; the device list is the failure
		// message.
		assertEquals(adapters.length, samples.size(), InterfaceThreads.listDevices().toString());
		for (ThreadCommand tc : samples)
			assertEquals(4.0, tc.getValue(0), 0.001, tc.getHandler().cPort.getName());
	}
}
