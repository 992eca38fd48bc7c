/*
 * Runs the interface test popup, the new device popup and the #screenDump command against a
 * simulated supply that listens on two socket ports: 5025, which the new device popup is pointed
 * at, and 5095, which the test uses to set or read the supply's state directly. Each test first
 * connects its own Load devices list, which replaces what an earlier test left. Popups are built
 * and clicked on the Swing event thread through invokeAndWait, and they are disposed or closed at
 * the end of the first and third tests.
 */
package dk.talrozo.main;

import static dk.talrozo.main.ProgramStart.button;
import static dk.talrozo.main.ProgramStart.find;
import static dk.talrozo.main.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against the simulated supply, the interface test popup runs the definition's set, get and read
 * functions, and the new device popup probes *IDN?, writes a definition and loads it. #screenDump shows the
 * supply's screen, read as a binary block, in the image popup.
 */
class InstrumentPopupTest {
	static StandIn sim;

	@BeforeAll
	static void start() throws Exception {
		sim = InstrumentBench.simulator("--socket", "5025", "--socket", "5095");
		InstrumentBench.program();
	}

	@AfterAll
	static void stop() throws Exception {
		sim.stop();
	}

	@Test
	void interfaceTestPopupSetsGetsAndReads() throws Exception {
		InstrumentBench.connect(new String[0], "Device:SimLab PS-3005|PortType:Socket|Address:127.0.0.1|Baudrate:9600|Enabled:1");
		// One-element arrays carry the popup out of the invokeAndWait lambda, since a lambda
		// cannot assign to a local variable.
		PopupTestInterface[] popup = new PopupTestInterface[1];
		SwingUtilities.invokeAndWait(() -> popup[0] = new PopupTestInterface(Support.paneCommand.modeButton,
				InstrumentBench.device("PS").getDeviceInterface(), false));
		// Rows are found by the text in column 2 rather than by fixed indexes; -1 means not found.
		int volt = -1, on = -1;
		for (int row = 0; row < popup[0].getRowCount(); row++) {
			if (popup[0].getValueAt(row, 2).toString().startsWith("getVoltage("))
				volt = row;
			if (popup[0].getValueAt(row, 2).toString().startsWith("getOn("))
				on = row;
		}
		// The set functions give 6.5 V with the output on; the supply's own VOLT? answer on 5095
		// then shows 6.500 arrived.
		popup[0].testSet(volt, "6.5");
		popup[0].testSet(on, "1");
		popup[0].testGet(volt);
		assertEquals("6.500", InstrumentBench.ask(5095, "VOLT?"));
		// testRead fills columns 4 and 7 of the row, and both must parse to 6.5.
		popup[0].testRead(volt);
		assertEquals(6.5, Double.parseDouble(popup[0].getValueAt(volt, 4).toString()), 1e-9);
		assertEquals(6.5, Double.parseDouble(popup[0].getValueAt(volt, 7).toString()), 1e-9);
		SwingUtilities.invokeAndWait(() -> popup[0].dispose());
	}

	@Test
	void newDevicePopupWritesADefinitionThatLoads() throws Exception {
		// Connecting with no devices leaves the list empty, so after Load new device the single
		// device must be the one from the new file.
		InstrumentBench.connect(new String[0]);
		PopupNewDevice[] popup = new PopupNewDevice[1];
		SwingUtilities.invokeAndWait(() -> {
			popup[0] = new PopupNewDevice();
			List<JTextField> fields = find(popup[0].getContentPane(), JTextField.class);
			// The first two text fields hold the supply's address and port; Check probes it and
			// fills the other fields, among them the name Simlab PS-3005 that is edited next.
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("5025");
			button(popup[0].getContentPane(), "Check (Can take a minute)").doClick();
			// A name beyond ASCII, read back as it was given
			fields.stream().filter(f -> f.getText().equals("Simlab PS-3005")).findFirst().get().setText("Simlab PS-3005 \u00b5");
			button(popup[0].getContentPane(), "Generate device file skeleton").doClick();
		});
		List<JLabel> labels = find(popup[0].getContentPane(), JLabel.class);
		// One label shows the *IDN? answer just as the supply gave it.
		assertTrue(labels.stream().anyMatch(l -> l.getText().equals("SimLab,PS-3005,00101,1.04")));
		// substring(10) drops the 10-character prefix "Filename: " and leaves the path of the
		// written definition.
		String file = labels.stream().filter(l -> l.getText().startsWith("Filename: ")).findFirst().get().getText().substring(10);
		assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file))).contains("#idString SimLab,PS-3005,"));
		SwingUtilities.invokeAndWait(() -> {
			AbstractButton load = button(popup[0].getContentPane(), "Load new device");
			// Load is enabled once the desktop has opened the new file in an editor; without a handler for it
			// here, it is pressed as the user would after editing.
			load.setEnabled(true);
			load.doClick();
		});
		// Loading starts a scan, and waitReady blocks until it ends before the device list is
		// read.
		ProgramStart.waitReady();
		assertEquals(1, InterfaceThreads.getDevices().size());
		DeviceInterface di = InterfaceThreads.getDevices().get(0).getDeviceInterface();
		assertEquals("Simlab PS-3005 \u00b5", di.getDeviceName());
		// The device id is the #idString written into the file, SimLab,PS-3005, and not the full
		// *IDN? answer.
		assertEquals("SimLab,PS-3005,", di.getDeviceId());
	}

	@Test
	void screenDumpShowsTheSupplysScreenAsItIsNow() throws Exception {
		InstrumentBench.connect(new String[0], "Device:SimLab PS-3005|PortType:Socket|Address:127.0.0.1|Baudrate:9600|Enabled:1");
		// *OPC? makes ask wait for the reply, so 4 V with the output on is set before the first
		// dump is read.
		InstrumentBench.ask(5095, "VOLT 4;OUTP 1;*OPC?");
		DeviceInterface di = InstrumentBench.device("PS").getDeviceInterface();
		BufferedImage before = di.readScreenDump();
		// Moving to 9 V after the first dump means a dump taken now must differ from it.
		InstrumentBench.ask(5095, "VOLT 9;*OPC?");
		CommandProcessor.CmdEnvironment env = new CommandProcessor.CmdEnvironment();
		env.setDeviceHandle("PS");
		CommandProcessor.processCommands(env, "#screenDump");
		// The popup can appear after processCommands returns, so its title is polled on the event
		// thread until it names the screen.
		waitFor("screen shown", () -> PopupsUi.edt(() -> PopupImage.getPopup().getTitle()).contains("Screen on"));
		String title = PopupsUi.edt(() -> PopupImage.getPopup().getTitle());
		// The title ends with the image size, 128 × 64, which is the area compared below.
		assertTrue(title.endsWith("128 \u00d7 64"), title);
		BufferedImage after = di.readScreenDump();
		// Comparing all 128 × 64 pixels of the two dumps shows that the screen follows the
		// supply's state rather than being a fixed image.
		assertFalse(Arrays.equals(before.getRGB(0, 0, 128, 64, null, 0, 128), after.getRGB(0, 0, 128, 64, null, 0, 128)));
		SwingUtilities.invokeAndWait(() -> PopupImage.closeAll());
	}
}
