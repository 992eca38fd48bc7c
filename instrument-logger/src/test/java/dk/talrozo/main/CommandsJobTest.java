package dk.talrozo.main;

import static dk.talrozo.main.ProgramRun.click;
import static dk.talrozo.main.ProgramRun.dir;
import static dk.talrozo.main.ProgramRun.selectTab;
import static dk.talrozo.main.ProgramRun.type;
import static dk.talrozo.main.ProgramRun.waitForLog;
import static dk.talrozo.main.ProgramStart.find;
import static dk.talrozo.main.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The three generators are on the Load devices list; the program starts with a startup script and
 * is driven through the Commands, Configuration and Remap handles tabs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsJobTest {

	@BeforeAll
	static void startProgram() throws Exception {
		ProgramRun.newDir("commandsjob");
		Files.write(new File(dir, "start.txt").toPath(), Arrays.asList("#echo startup script ran", "#values?", "#calc", "var a=5", "#echo a is (a)"));
		Files.write(new File(dir, "settingsHotkeys.txt").toPath(),
				Arrays.asList("##HOTKEYS", "##KEY F5:#echo F5 line1", "#echo F5 line2 (10/4)", "##KEY none"));
		// Five menu scripts, more than the three devices; the last has only tag lines.
		List<String> scripts = new ArrayList<String>();
		for (String name : new String[] { "A", "B", "C", "D" })
			scripts.addAll(Arrays.asList("#scriptMenu List;" + name, "#echo " + name, "#echo " + name));
		scripts.addAll(Arrays.asList("#scriptMenu List;Empty", "#scriptNoLog", "#scriptHandles VRG"));
		Files.write(new File(dir, "ListScript.txt").toPath(), scripts);
		ProgramRun.start(true, "script=start.txt", "scriptDir=" + dir);
	}

	static double rampNow() {
		return ProgramStart.sample("VRG").get(0);
	}

	/**
	 * script=file (relative to the config folder) runs once start-up is done, so the
	 * devices answer its request for their values; the '#' line that ends a #calc block runs.
	 */
	@Test
	@Order(1)
	void startupScriptRunsWhenDevicesAreReady() throws Exception {
		waitForLog(";; startup script ran");
		waitForLog(";; a is 5");
		waitFor("values", () -> Support.paneCommand.getLogText().stream().anyMatch(s -> s.startsWith(";; VRG.Ramp=")));
		assertTrue(Support.paneCommand.getLogText().stream().noneMatch(s -> s.contains("Cannot read")), Support.paneCommand.getLogText().toString());
	}

	/**
	 * Typed lines run as system commands, calculations, and HANDLE:cmd device commands whose
	 * answers show in the log window.
	 */
	@Test
	@Order(2)
	void typedCommandsAndDeviceCommands() throws Exception {
		type("=2+3");
		waitForLog(";; 5");
		type("VRG:LEVEL 1 5");
		type("VRG:LEVEL?");
		waitForLog(";; 1 5");
		type("#ShowPopupSystem ScriptList");
		waitFor("script list", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof PopupScriptList && w.isShowing()));
		SwingUtilities.invokeAndWait(PopupScriptList::closeAll);
		type("#echo done");
		waitForLog(";; done");
		assertTrue(Support.paneCommand.getLogText().stream().noneMatch(s -> s.contains("failed")), Support.paneCommand.getLogText().toString());
	}

	/**
	 * Choosing "Return: 0" for overloads on the Configuration tab turns a reading beyond the
	 * overload limit from infinity into 0.
	 */
	@Test
	@Order(3)
	void overloadHandlingTakesEffect() throws Exception {
		type("VRG:LEVEL 1e40 1e40");
		waitFor("overload", () -> rampNow() == Double.POSITIVE_INFINITY);
		click(selectTab(Support.paneConfig.getTitle()), "Return: 0");
		assertEquals(0.0, rampNow());
		type("VRG:LEVEL 0 10");
	}

	/**
	 * A handle given on the Remap handles tab is the device's handle after reconnecting, and
	 * it is saved when the tab is left.
	 */
	@Test
	@Order(4)
	void remappedHandleAnswersCommands() throws Exception {
		Component remap = selectTab(Support.paneRemap.getTitle());
		@SuppressWarnings("unchecked")
		JComboBox<Object> devices = find(remap, JComboBox.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < devices.getItemCount(); i++)
				if (devices.getItemAt(i).toString().startsWith("VRG:"))
					devices.setSelectedIndex(i);
		});
		click(remap, "Add");
		JTable table = find(remap, JTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> table.setValueAt("RAMP", 0, 4));

		type("#reconnect");
		waitFor("remapped", () -> !InterfaceThreads.inInitialization() && InterfaceThreads.deviceMap.containsKey("RAMP"));
		type("RAMP:*IDN?");
		waitForLog(";; HKJ,VirtualRampGenerator,");
		assertTrue(!InterfaceThreads.deviceMap.containsKey("VRG"));
		assertTrue(Files.readAllLines(new File(dir, "settingsRemap.txt").toPath()).get(0).contains("RAMP"));
	}

	/**
	 * A hotkey of two lines read back from settingsHotkeys.txt runs both lines.
	 */
	@Test
	@Order(5)
	void reloadedHotKeyRunsAllLines() throws Exception {
		JTextArea log = find(selectTab(Support.paneCommand.getTitle()), JTextArea.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			for (KeyListener l : log.getKeyListeners())
				l.keyPressed(new KeyEvent(log, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
		});
		waitForLog(";; F5 line1");
		waitForLog(";; F5 line2 2");
	}

	/**
	 * The square generator takes CYCLE's duty cycle in percent: a 2 s period at 25 % is 0.5 s high
	 * and 1.5 s low.
	 */
	@Test
	@Order(6)
	void squareCycleTakesDutyInPercent() throws Exception {
		type("VQG:CYCLE 2 25");
		type("VQG:TIME?");
		waitForLog(";; 0.5 1.5");
	}

	/**
	 * The script list marks the Lines cell of the script that has nothing to run, and of no
	 * other script.
	 */
	@Test
	@Order(8)
	void scriptListMarksOnlyEmptyScript() throws Exception {
		waitFor("scripts loaded", Support.paneCommand.scriptMenu::isScriptsLoaded);
		type("#ShowPopupSystem ScriptList");
		waitFor("script list", () -> PopupsUi.window(PopupScriptList.class) != null);
		JTable table = find(PopupsUi.window(PopupScriptList.class), JTable.class).get(0);
		List<Object> marked = PopupsUi.edt(() -> {
			List<Object> list = new ArrayList<Object>();
			for (int row = 0; row < table.getRowCount(); row++)
				if (table.prepareRenderer(table.getCellRenderer(row, 2), row, 2).getBackground().equals(Support.colorScheme.errorBackground))
					list.add(table.getValueAt(row, 0));
			return list;
		});
		SwingUtilities.invokeAndWait(PopupScriptList::closeAll);
		assertEquals(5, table.getRowCount());
		assertEquals(Arrays.asList("List - Empty"), marked);
	}

	/**
	 * A script whose false #if has its #else on the very next line runs the #else branch.
	 */
	@Test
	@Order(7)
	void falseIfRunsElseOnNextLine() throws Exception {
		CommandProcessor.runScript("#if 0\n#else\n#echo else branch ran\n#endif\n#echo if done");
		waitForLog(";; if done");
		assertTrue(Support.paneCommand.getLogText().stream().anyMatch(s -> s.trim().equals(";; else branch ran")), Support.paneCommand.getLogText().toString());
	}
}
