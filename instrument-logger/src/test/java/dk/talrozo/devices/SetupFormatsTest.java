/*
 * Checks that a setup popup built from a definition's #cmdSetup lines holds one field per line, in
 * the same order and of the matching kind, and that those fields show help and colour their text
 * in reaction to focus. The program starts once for the class. Before each test a fresh definition
 * file is written, loaded, parsed and given to a DeviceSCPI whose popup is opened on the Swing
 * thread, and after each test that popup is disposed. Focus events are delivered by calling the
 * fields' listeners directly, and every assertion runs inside invokeAndWait.
 */
package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.main.ProgramStart;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.Support;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Opens the setup popup of a small definition in the running program (the device is not connected,
 * so nothing is read or written) and drives its fields through their focus listeners.
 */
class SetupFormatsTest {
	/**
	 * Directory returned by the program start, where each test's definition file is written.
	 */
	static Path dir;
	/**
	 * Created anew in openPopup and disposed in closePopup, so no test sees another test's field
	 * values.
	 */
	PopupSetupSelection popup;

	/**
	 * Starts the program once on an empty configuration (the popup takes its icon from the main
	 * window) and puts the device help file where HelpLoader falls back to.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		dir = ProgramStart.start("setupformats").toPath();
		// The help file is named after the definition's #name, and an indented line describes the
		// command line above it, as the help text checked in the first test shows.
		Files.write(Paths.get(Support.getConfigPath(), "Test PSU.txt"), Arrays.asList("VOLT <volts>", "  Sets the output voltage", "VOLT?", "  Reads the set voltage", "OUTP <0|1>"));
	}

	@BeforeEach
	void openPopup() throws Exception {
		File def = dir.resolve("TestPsu.txt").toFile();
		// Each #cmdSetup line is followed by its read and write commands and then its setting
		// lines, such as "V 0 30" for unit, minimum and maximum; "A 0 5 High" gives the dual
		// field's second setting its maximum 5 and the label High.
		Files.write(def.toPath(), Arrays.asList("#idString Test,PSU1,", "#name Test PSU", "#handle tps", "#port com",
				"#cmdSetup number Voltage", ":read: VOLT?", ":write: VOLT", "V 0 30",
				"#cmdSetup numberdual Limits", ":read: LIM?", ":write: LIM", "V 0 30 Low", "A 0 5 High",
				"#cmdSetup combobox Range", ":read: RANG?", ":write: RANG", "Low 0", "High 1",
				"#cmdSetup checkbox Output", ":read: OUTP?", ":write: OUTP", "On 0 1"));
		ManageDeviceDefinitions defs = new ManageDeviceDefinitions();
		defs.loadDefinitions(def);
		ManageDeviceDefinitions.DeviceDefinition dd = defs.findDeviceDefintionFromName("Test PSU");
		dd.parse(); // as initDef does when the device starts
		DeviceSCPI di = new DeviceSCPI(dd);
		// Swing components must be built on the event thread; the cast gives access to the popup's
		// modes list.
		SwingUtilities.invokeAndWait(() -> popup = (PopupSetupSelection) di.showSetupPopup(null));
	}

	@AfterEach
	void closePopup() throws Exception {
		SwingUtilities.invokeAndWait(() -> popup.dispose());
	}

	@Test
	void popupBuildsFieldsFromCmdSetupLinesAndShowsHelpOnFocus() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(Arrays.asList(SetupFormats.NumberField.class, SetupFormats.NumberDualField.class,
					SetupFormats.ComboboxField.class, SetupFormats.CheckboxField.class),
					Arrays.asList(popup.modes.get(0).getClass(), popup.modes.get(1).getClass(), popup.modes.get(2).getClass(), popup.modes.get(3).getClass()));
			SetupFormats.NumberField volt = (SetupFormats.NumberField) popup.modes.get(0);
			SetupFormats.NumberDualField limits = (SetupFormats.NumberDualField) popup.modes.get(1);
			assertEquals("VOLT?", volt.read.getCmd());
			assertEquals(30.0, volt.setting.max);
			assertEquals("High", limits.setting2.label);
			assertEquals(5.0, limits.setting2.max);

			// Sets the field as if the value had been read from the device, so the text keeps the
			// normal background.
			popup.setSetupFieldValue(SetupFormats.NumberField.class, "", "Voltage", "12");
			assertEquals("12", volt.setting.textField.getText());
			assertEquals(Support.colorScheme.textBackground, volt.setting.textField.getBackground());

			JTextArea help = ProgramStart.find(popup.getContentPane(), JTextArea.class).get(0);
			gainFocus(volt.setting.textField);
			// The one match of the read command comes with its description.
			assertEquals("Voltage   read: VOLT?   write: VOLT\nVOLT?\n  Reads the set voltage\nVOLT <volts>", help.getText());
			assertEquals("12", volt.setting.textField.getSelectedText());
			gainFocus(limits.setting2.textField);
			assertTrue(help.getText().startsWith("Limits   read: LIM?   write: LIM"), help.getText());
		});
	}

	@Test
	void numberFieldsColourTheirTextWhenFocusLeaves() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTextField volt = ((SetupFormats.NumberField) popup.modes.get(0)).setting.textField;
			popup.setSetupFieldValue(SetupFormats.NumberField.class, "", "Voltage", "10");
			// 31 is above the maximum 30 and "abc" is not a number, so both are errors; 30 is
			// valid but differs from the value 10, so it is marked changed; 10 matches and is
			// normal.
			assertEquals(Support.colorScheme.errorBackground, leave(volt, "31"));
			assertEquals(Support.colorScheme.errorBackground, leave(volt, "abc"));
			assertEquals(Support.colorScheme.changedBackground, leave(volt, "30"));
			assertEquals(Support.colorScheme.textBackground, leave(volt, "10"));

			// The dual field compares with the last value read, 0 before any read.
			JTextField high = ((SetupFormats.NumberDualField) popup.modes.get(1)).setting2.textField;
			// The second setting's maximum is 5, so 5.5 is an error, 5 is changed against the 0
			// held before any read, and 0 is normal.
			assertEquals(Support.colorScheme.errorBackground, leave(high, "5.5"));
			assertEquals(Support.colorScheme.changedBackground, leave(high, "5"));
			assertEquals(Support.colorScheme.textBackground, leave(high, "0"));
		});
	}

	private static void gainFocus(JTextField t) {
		// Calls every focus listener directly with a made-up event, so the field never needs real
		// keyboard focus or a visible window.
		for (FocusListener l : t.getFocusListeners()) l.focusGained(new FocusEvent(t, FocusEvent.FOCUS_GAINED));
	}

	private static Object leave(JTextField t, String text) {
		t.setText(text);
		// Sets the text first so that the listeners judge the new value, then gives back the
		// background they chose.
		for (FocusListener l : t.getFocusListeners()) l.focusLost(new FocusEvent(t, FocusEvent.FOCUS_LOST));
		return t.getBackground();
	}
}
