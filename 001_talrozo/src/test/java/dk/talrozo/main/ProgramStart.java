package dk.talrozo.main;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the whole program for a job test, as its start command does, on empty configuration and
 * data folders of its own, and waits until the main window shows and the start's device scan has
 * ended. The demo question is turned off, since it would block the event thread on the first timer
 * tick.
 */
public class ProgramStart {

	public static File start(String name, String... options) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		if (Main.main == null) {
			String[] args = new String[options.length + 2];
			args[0] = "configDir=" + dir;
			args[1] = "dataDir=" + dir;
			System.arraycopy(options, 0, args, 2, options.length);
			Main.main(args);
		}
		for (int i = 0; i < 1000 && (Main.main == null || Main.main.frame == null || !Main.main.frame.isShowing()); i++) {
			if (Main.main != null)
				Main.main.askDemo = false;
			Thread.sleep(10);
		}
		Main.main.askDemo = false;
		for (int i = 0; i < 3000 && (Main.busyReconnecting || InterfaceThreads.inInitialization()); i++)
			Thread.sleep(10);
		return dir;
	}
}
