package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Commands tab's command help: the SystemCommands help file from the help host, looked up
 * the way PaneCommand filters the typed command, and read back from the copy HelpLoader wrote under
 * Settings when the host is gone.
 */
class HelpLoaderTest {
	static final String PATH = "/pic/Projects/TestController/DeviceHelp/SystemCommands.dat";
	static File settings;

	@BeforeAll
	static void start() throws Exception {
		settings = Files.createTempDirectory("help").toFile();
		HostsStub.start();
	}

	@AfterAll
	static void stop() throws Exception {
		HostsStub.stop();
	}

	@Test
	void commandHelpFromHostThenFromSettingsCopy() throws Exception {
		List<String> help = HelpLoader.getFile(PATH, settings + "/SystemCommands.txt");

		// A unique hit comes with its description lines; a prefix lists every command it starts.
		List<String> log = HelpLoader.filterList(help, "#log ");
		assertEquals("#log interval [file]", log.get(0));
		assertTrue(log.size() > 1 && log.get(1).startsWith(" ") && log.get(1).contains("logging"), log.toString());
		assertEquals(Arrays.asList("#log interval [file]", "#logCmds 0|1"), HelpLoader.filterList(help, "#log"));

		// Without the host the copy written under Settings is read, line for line.
		HostsStub.stop();
		assertEquals(help, HelpLoader.getFile(PATH, settings + "/SystemCommands.txt"));
	}
}
