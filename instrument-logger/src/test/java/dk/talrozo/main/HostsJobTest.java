/*
 * Runs the program against local host servers from HostsStub and checks what reaches them: a usage
 * post after the first device scan, the help page opened for the selected tab when F1 is pressed,
 * and an image fetched from the image host, then saved through the popup's menu. The servers start
 * before the program so its first scan finds them, and stop after all tests. Results are read from
 * files under HostsStub.STATE, and only text added after a recorded length counts.
 */
package dk.talrozo.main;

import static dk.talrozo.main.ProgramStart.find;
import static dk.talrozo.main.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the running program that reach the stand-in hosts: the usage log after a scan, the F1
 * help address for a tab (browser stand-in, registered by stubs/hosts/setup-home.sh, run with a
 * session bus), and an image loaded from the image host and saved.
 */
class HostsJobTest {
	static File dir;

	@BeforeAll
	static void startProgram() throws Exception {
		HostsStub.start();
		dir = ProgramStart.start("hostsjob");
	}

	@AfterAll
	static void stop() throws Exception {
		HostsStub.stop();
	}

	/**
	 * Polls up to 400 times at 50 ms (about 20 s); each pass rereads the file and returns the
	 * first matching line past fromLength, or null when time runs out.
	 */
	static String waitForLine(File file, Pattern p, long fromLength) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (file.exists() && file.length() > fromLength) {
				String text = new String(Files.readAllBytes(file.toPath()), "UTF-8").substring((int) fromLength);
				for (String line : text.split("\n"))
					if (p.matcher(line).find())
						return line;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	void usageLineAfterScan() throws Exception {
		// appName|time zone|country/language|OS|uid|version|devices, posted by the first scan.
		String uid = Long.toString(Support.systemSettings.uid);
		// Anchors on this run's uid and the fixed version field, followed by an empty devices
		// field at the end of the line.
		String line = waitForLine(new File(HostsStub.STATE, "usage.log"), Pattern.compile("\\|" + uid + "\\|2\\.43\\|$"), 0);
		assertNotNull(line, "no usage post for uid " + uid);
		// The full line: the usage page path, a dd/dd-dddd hh:mm:ss time with an optional S and a
		// signed zone offset, a word/word locale and the OS name quoted so its dots and spaces
		// match literally.
		assertTrue(Pattern.compile(" usage-log\\.example/UsageLog\\.php TC\\|\\d\\d/\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d( S| )[-+]?\\d+\\|\\w*/\\w*\\|"
				+ Pattern.quote(System.getProperty("os.name")) + "\\|" + uid + "\\|2\\.43\\|$").matcher(line).find(), line);
	}

	@Test
	void f1OpensHelpOfSelectedTab() throws Exception {
		File opened = new File(HostsStub.STATE, "opened.txt");
		// Taking the length first means an address written by an earlier run is not mistaken for
		// this one.
		long before = opened.length();
		JTabbedPane tabs = ProgramRun.tabs();
		Rectangle r = tabs.getBoundsAt(tabs.indexOfTab(Support.paneTable.getTitle()));
		Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
		SwingUtilities.convertPointToScreen(p, tabs);
		// A native click through Robot selects the tab and brings the frame forward, so the later
		// F1 goes to the real window.
		Robot robot = new Robot();
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// F1 is pressed only once the main frame is active; otherwise the key may go to another
		// window.
		waitFor("main window active", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == Main.main.frame);
		robot.keyPress(KeyEvent.VK_F1);
		robot.keyRelease(KeyEvent.VK_F1);
		String line = waitForLine(opened, Pattern.compile("https://docs\\.example/\\S*"), before);
		assertNotNull(line, "browser stand-in got nothing; is stubs/hosts/setup-home.sh run and a session bus there?");
		// The page name follows the selected tab, with its space encoded as %20.
		assertTrue(line.endsWith(" https://docs.example/project/TestControllerTable%20UK.html"), line);
	}

	@Test
	void imageFromHostShownAndSaved() throws Exception {
		CommandProcessor.processCommands(new CommandProcessor.CmdEnvironment(), "#showImage TestPattern.png");
		String url = "http://images.example/pic/Projects/TestController/images/TestPattern.png";
		waitFor("image shown", () -> PopupImage.generateScript().contains("#ShowImage " + url));
		// The show-image line is the third line of the generated script.
		assertEquals("#ShowImage " + url, PopupImage.generateScript().get(2));

		// Save from the popup's menu; the file chooser is answered with a file name.
		PopupImage pi = PopupImage.getPopup();
		// invokeLater, because the save opens a modal chooser and invokeAndWait would block this
		// thread until the dialog closed.
		SwingUtilities.invokeLater(() -> pi.actionPerformed(new ActionEvent(pi, ActionEvent.ACTION_PERFORMED, "save")));
		JFileChooser[] fc = new JFileChooser[1];
		waitFor("save dialog", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && !find(w, JFileChooser.class).isEmpty())
					fc[0] = find(w, JFileChooser.class).get(0);
			return fc[0] != null;
		});
		// Given without an extension; the saved file is expected as saved.png.
		File saved = new File(dir, "saved");
		JFileChooser chooser = fc[0];
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		File png = new File(dir, "saved.png");
		waitFor("saved.png", () -> png.length() > 0);
		BufferedImage original = ImageIO.read(new File(HostsStub.STUBS, "www/pic/Projects/TestController/images/TestPattern.png"));
		BufferedImage copy = ImageIO.read(png);
		assertEquals(original.getWidth(), copy.getWidth());
		// Compares width and every seventh pixel in each direction.
		for (int x = 0; x < original.getWidth(); x += 7)
			for (int y = 0; y < original.getHeight(); y += 7)
				assertEquals(original.getRGB(x, y), copy.getRGB(x, y));
		PopupImage.closeAll();
	}
}
