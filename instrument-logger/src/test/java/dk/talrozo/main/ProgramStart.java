package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

/**
 * Starts the whole program for a job test, as its start command does, on empty configuration and
 * data folders of its own, and waits until the main window shows and the start's device scan has
 * ended. The demo question is turned off, since it would block the event thread on the first timer
 * tick. Also the waits, finders and device sampling that the job tests of every package share.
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
		waitReady();
		return dir;
	}

	/**
	 * Waits until the device scan (of the start or of a reconnect) has ended.
	 */
	public static void waitReady() throws Exception {
		for (int i = 0; i < 1200 && (Main.busyReconnecting || InterfaceThreads.inInitialization()); i++)
			Thread.sleep(50);
		assertTrue(!Main.busyReconnecting && !InterfaceThreads.inInitialization(), "scan did not end");
	}

	/**
	 * Scans again for the devices of the Load devices list, as Reconnect does, and waits until the
	 * scan has ended.
	 */
	public static void reconnect() throws Exception {
		InterfaceThreads.startInterface();
		waitReady();
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), what);
	}

	/**
	 * Every component of the type in c, menus' items included.
	 */
	public static <T> List<T> find(Component c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (type.isInstance(c))
			list.add(type.cast(c));
		if (c instanceof JMenu)
			for (Component cc : ((JMenu) c).getMenuComponents())
				list.addAll(find(cc, type));
		else if (c instanceof Container)
			for (Component cc : ((Container) c).getComponents())
				list.addAll(find(cc, type));
		return list;
	}

	/**
	 * The button (or menu item) in c with this text.
	 */
	public static AbstractButton button(Component in, String text) {
		for (AbstractButton b : find(in, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * One sample of every device, as logging and the Current values tab take it; the values of the
	 * device with this handle (null when no device has it).
	 */
	public static List<Double> sample(String handle) {
		for (InterfaceThreads.ThreadCommand tc : InterfaceThreads.sampleAllDeviceValues())
			if (tc.getHandler().getHandleName().equalsIgnoreCase(handle))
				return tc.getAnswerDoubles();
		return null;
	}
}
