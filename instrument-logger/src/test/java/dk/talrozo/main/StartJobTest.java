package dk.talrozo.main;

import static dk.talrozo.main.ProgramRun.click;
import static dk.talrozo.main.ProgramRun.dir;
import static dk.talrozo.main.ProgramRun.selectTab;
import static dk.talrozo.main.ProgramRun.value;
import static dk.talrozo.main.ProgramStart.find;
import static dk.talrozo.main.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A first start as a new user makes it: empty device list, the folders given as options, a
 * settings file from an earlier run; the demo is accepted, and the window is closed at the end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartJobTest {
	static File config;

	@BeforeAll
	static void startProgram() throws Exception {
		ProgramRun.newDir("startjob");
		config = new File(dir, "config");
		config.mkdirs();
		Files.write(new File(config, "settingsConfig.txt").toPath(), Arrays.asList("screen:120,80,1100,600", "overflowHandling:highValue"));
		new File(dir, "devices").mkdirs();
		Files.write(new File(dir, "devices/bench.txt").toPath(), Arrays.asList("#idString Bench,Meter1,", "#name Bench meter", "#handle BM", "#port 5025"));
		Files.write(new File(dir, "devices/bench2.txt").toPath(), Arrays.asList("#idString Bench,Meter2,", "#name Bench meter 2", "#handle BM2", "#port 5025", "#driver"));
		ProgramRun.start(false, "configDir=" + config, "dataDir=" + dir + "/data", "deviceDir=" + dir + "/devices", "scriptDir=" + dir + "/scripts");
		// ProgramStart turns the demo question off; the next timer tick asks it, as the first does
		Main.main.askDemo = true;
	}

	/**
	 * With no devices configured, the first timer tick offers the demo; Yes loads the three
	 * generators from the Devices folder beside the program and logs them into the Table tab.
	 */
	@Test
	@Order(1)
	void demoLoadsGeneratorsAndLogs() throws Exception {
		List<JDialog> offer = new ArrayList<JDialog>();
		waitFor("demo offer", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Test/demo".equals(((JDialog) w).getTitle()))
					return offer.add((JDialog) w);
			return false;
		});
		click(offer.get(0), "Yes");
		waitFor("demo logging", () -> InterfaceThreads.isLogging() && Support.dataBase.rows() >= 20);
		assertEquals(Arrays.asList("VQG", "VRG", "VSG"), Arrays.asList(InterfaceThreads.deviceMap.keySet().stream().sorted().toArray()));
		assertTrue(value(19, "VRG.Ramp") > value(1, "VRG.Ramp"));

		JTable table = null;
		for (JTable t : find(selectTab(Support.paneTable.getTitle()), JTable.class))
			if (t.getColumnCount() > 4)
				table = t;
		assertNotNull(table);
		assertTrue(table.getRowCount() >= 20);
		List<String> columns = new ArrayList<String>();
		for (int i = 0; i < table.getColumnCount(); i++)
			columns.add(table.getColumnName(i));
		assertTrue(columns.containsAll(Arrays.asList("VRG.Ramp", "VSG.Sine", "VQG.Square")), columns.toString());
		int ramp = Support.dataBase.header().getIndex("VRG.Ramp");
		assertEquals(Support.dataBase.format().formatDisplay(ramp, value(19, "VRG.Ramp")), table.getValueAt(19, columns.indexOf("VRG.Ramp")));
	}

	/**
	 * The options set the folders (made at start) and add the deviceDir definitions to the
	 * shipped ones; the window has its eleven tabs and the saved place; a setting changed on the
	 * Configuration tab is saved when the window closes.
	 */
	@Test
	@Order(2)
	void optionsFoldersAndSettingsSavedOnClose() throws Exception {
		assertEquals(config.getPath(), Support.getConfigPath());
		assertEquals(new File(dir, "data").getPath(), Support.getDataPath());
		assertEquals(new File(dir, "scripts").getPath(), Support.getScriptPath());
		assertTrue(new File(dir, "data").isDirectory());
		assertNotNull(Support.manageDeviceDefinitions.findDeviceDefintionFromName("Bench meter"));
		assertNotNull(Support.manageDeviceDefinitions.findDeviceDefintionFromName("VirtualRampGenerator"));

		JTabbedPane tabs = ProgramRun.tabs();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		assertEquals(Arrays.asList("Commands", "Current values", "Table", "Chart", "Histogram", "Scales", "Range", "Math", "Remap handles",
				"Load devices", "Configuration"), titles);
		waitFor("saved place", () -> new Rectangle(120, 80, 1100, 600).equals(Main.main.frame.getBounds()));
		assertEquals(new Rectangle(120, 80, 1100, 600), Main.main.frame.getBounds());

		Component configTab = selectTab(Support.paneConfig.getTitle());
		for (JRadioButton b : find(configTab, JRadioButton.class))
			if (b.getText().equals("Return: 1E99"))
				assertTrue(b.isSelected());
		click(configTab, "Return: 0");

		SwingUtilities.invokeAndWait(() -> {
			for (WindowListener l : Main.main.frame.getWindowListeners())
				l.windowClosing(new WindowEvent(Main.main.frame, WindowEvent.WINDOW_CLOSING));
		});
		List<String> saved = Files.readAllLines(new File(config, "settingsConfig.txt").toPath());
		assertTrue(saved.contains("overflowHandling:zero"), saved.toString());
		assertTrue(saved.contains("screen:120,80,1100,600"), saved.toString());
		List<String> devices = Files.readAllLines(new File(config, "settingsLoad.txt").toPath());
		assertTrue(devices.contains("Device:VirtualRampGenerator|PortType:Internal|Address:|Baudrate:9600|Enabled:1"), devices.toString());
	}

	/**
	 * A header tag left without a value, here #driver, does not stop its definition from loading.
	 */
	@Test
	@Order(3)
	void definitionWithEmptyHeaderTagLoads() {
		assertNotNull(Support.manageDeviceDefinitions.findDeviceDefintionFromName("Bench meter 2"));
	}
}
