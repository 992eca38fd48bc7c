package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The script menu holds the scripts of the script library from the help host, next to the
 * user's own script files.
 */
class ScriptMenuTest {

	@BeforeAll
	static void start() throws Exception {
		File dir = Files.createTempDirectory("scriptmenu").toFile();
		Support.setConfigPath(dir.getPath());
		Support.setScriptPath(dir.getPath());
		Files.write(new File(dir, "MineScript.txt").toPath(), Arrays.asList("#scriptMenu Mine;Hello", "; says hello", "#echo hello"));
		HostsStub.start();
	}

	@AfterAll
	static void stop() throws Exception {
		HostsStub.stop();
	}

	private static List<String> items(JMenu menu) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++)
			list.add(menu.getItem(i).getText());
		return list;
	}

	@Test
	void libraryScriptsInMenu() throws Exception {
		ScriptMenu sm = new ScriptMenu();
		ProgramStart.waitFor("library scripts loaded", sm::isScriptsLoaded);

		JPopupMenu menu = new JPopupMenu();
		List<String> commands = new ArrayList<>();
		sm.add(menu, "M:", e -> commands.add(e.getActionCommand()));
		assertEquals(2, menu.getComponentCount());
		JMenu examples = (JMenu) menu.getComponent(0);
		assertEquals("Examples", examples.getText());
		// Autorun scripts end in ">>"; the sound card script needs handle SI, which is not loaded.
		assertEquals(Arrays.asList("Alarm sound >>", "List values >>", "Log 10 samples", "Show test image >>"), items(examples));
		assertEquals(Arrays.asList("Hello"), items((JMenu) menu.getComponent(1)));

		((JMenuItem) examples.getItem(2)).doClick();
		ScriptMenu.ScriptEntry log = sm.getScript(commands.get(0).substring(2), false);
		assertTrue(log.isSystem());
		assertEquals("; Logs ten samples, one a second\n#log 1\n#delay 10\n#log 0\n", log.getFilteredScript());
		// A #scriptScript is found by name but has no menu item.
		assertNotNull(sm.getScript("beep", false));
	}
}
