package dk.talrozo.main;

import static dk.talrozo.main.ProgramStart.button;
import static dk.talrozo.main.ProgramStart.find;
import static dk.talrozo.main.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the program once in a test JVM through ProgramStart, on folders prepared first, and drives
 * it as a user would: commands typed into the Commands tab, tabs selected, buttons pressed.
 */
final class ProgramRun {
	static File dir;
	static CommandProcessor.CmdEnvironment env;

	/**
	 * Makes the new, empty folder that start uses for data and configuration, so a test can put
	 * files there first.
	 */
	static File newDir(String name) throws Exception {
		return dir = Files.createTempDirectory(name).toFile();
	}

	/**
	 * Starts the program through ProgramStart with dir as data and config folder (later options
	 * replace these). With devices, the Load devices list holds the three demo generators and the
	 * start waits until they are found.
	 */
	static void start(boolean devices, String... options) throws Exception {
		if (devices)
			Files.write(new File(dir, "settingsLoad.txt").toPath(), Arrays.asList("ScanSerialPorts:0", "ExcludedSerialPorts:",
					"Device:VirtualRampGenerator|PortType:Internal|Address:|Baudrate:9600|Enabled:1",
					"Device:VirtualSinusGenerator|PortType:Internal|Address:|Baudrate:9600|Enabled:1",
					"Device:VirtualSquareGenerator|PortType:Internal|Address:|Baudrate:9600|Enabled:1"));
		List<String> args = new ArrayList<String>(Arrays.asList("configDir=" + dir, "dataDir=" + dir));
		args.addAll(Arrays.asList(options));
		ProgramStart.start(dir.getName(), args.toArray(new String[0]));
		if (devices)
			waitFor("generators", () -> !InterfaceThreads.inInitialization() && InterfaceThreads.getDevices() != null
					&& InterfaceThreads.getDevices().size() == 3);
	}

	/**
	 * Runs the command line as the command field does, and fails the test when it is refused.
	 */
	static void run(String cmd) {
		if (env == null)
			env = new CommandProcessor.CmdEnvironment();
		assertTrue(CommandProcessor.processCommands(env, cmd), cmd);
	}

	static JTabbedPane tabs() {
		return find(Main.main.frame, JTabbedPane.class).get(0);
	}

	/**
	 * Selects the tab on the event thread, as a click on it does.
	 */
	static Component selectTab(String title) throws Exception {
		JTabbedPane tabs = tabs();
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
		return tabs.getComponentAt(tabs.indexOfTab(title));
	}

	static void click(Component in, String text) throws Exception {
		SwingUtilities.invokeAndWait(button(in, text)::doClick);
	}

	/**
	 * Types the line into the Commands tab's command field and presses Enter.
	 */
	static void type(String line) throws Exception {
		Component commands = selectTab(Support.paneCommand.getTitle());
		JTextField field = null;
		for (JTextField f : find(commands, JTextField.class))
			if (f.getToolTipText() != null && f.getToolTipText().contains("command history"))
				field = f;
		JTextField tf = field;
		SwingUtilities.invokeAndWait(() -> {
			tf.setText(line);
			for (KeyListener l : tf.getKeyListeners())
				l.keyTyped(new KeyEvent(tf, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
	}

	/**
	 * Waits until the Commands tab's log window shows the line.
	 */
	static void waitForLog(String line) throws InterruptedException {
		waitFor("log line " + line, () -> Support.paneCommand.getLogText().stream().anyMatch(s -> s.trim().equals(line)));
	}

	static double value(int row, String column) {
		return Support.dataBase.getValue(row, Support.dataBase.header().getIndex(column));
	}
}
