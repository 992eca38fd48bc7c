package dk.talrozo.main;

import static dk.talrozo.main.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dk.talrozo.main.Support.ChargeMode;

/** The start options, and the error popup for a bad one
 * 
 *
 */
class MainTest {

	@AfterEach
	void restore() {
		Support.chargeParams = new Support.ChargeParams();
		Support.csvDelimiter = Support.csvDecimalPoint == ',' ? ';' : ',';
		Support.borderColor = null;
		Support.chartColor = null;
		Support.chartOptions = "XM";
		Support.batteryName = "";
		Support.autoLog = false;
	}

	/** Starts with the arguments, which must hold a bad one, and returns the text of the error popup */
	private String errorPopup(String... args) throws Exception {
		Main.main(args);
		waitFor("error popup", 5000, () -> frame("Charger - error") != null);
		Frame f = frame("Charger - error");
		String text = onEdt(() -> find(f, JTextArea.class, t -> true).getText());
		edt(f::dispose);
		return text;
	}

	@Test
	void badOptionShowsErrorPopupAndStartsNothing() throws Exception {
		Main before = Main.main;
		String text = errorPopup("name=x", "voltage=9", "start");
		assertTrue(text.startsWith("Error in parameter: voltage=9"), text);
		assertTrue(text.contains("Value out of range, valid range: 100m .. 4.5"), text);
		// Parsing stops at the bad option: "start" is not taken and no window is made.
		assertFalse(Support.autoStart);
		assertSame(before, Main.main);
	}

	@Test
	void optionRules() throws Exception {
		String text = errorPopup("current=1.0", "minCurrent=0.9", "time=2h", "finalTime=5m", "csvDeli=TAB",
				"bgcolor=0x102030", "chartcolor=1,2,3", "chart=IT", "Mode=CCCV", "name=a=b", "other=1", "log",
				"mode=cccv");
		// Mode names must match exactly, option names in any case.
		assertTrue(text.startsWith("Error in parameter: mode=cccv"), text);
		assertEquals(ChargeMode.CCCV, Support.chargeParams.mode);
		// The minimum current may be 90% of the current given before it.
		assertEquals(0.9, Support.chargeParams.minCurrent, 1e-9);
		assertEquals(7200, Support.chargeParams.time);
		assertEquals(300, Support.chargeParams.finalLoggingTime);
		assertEquals('\t', Support.csvDelimiter);
		assertEquals(new Color(0x10, 0x20, 0x30), Support.borderColor);
		assertEquals(new Color(1, 2, 3), Support.chartColor);
		assertEquals("IT", Support.chartOptions);
		// An argument with two '=' and an unknown option are ignored, flags are taken.
		assertEquals("", Support.batteryName);
		assertTrue(Support.autoLog);

		// Before any current= the limit comes from the default current, 0.5 A.
		restore();
		assertTrue(errorPopup("minCurrent=0.9", "current=1.0").startsWith("Error in parameter: minCurrent=0.9"));
		String path = errorPopup("path=/no/such/dir");
		assertTrue(path.startsWith("Error in parameter: path=/no/such/dir") && path.contains("Path not found"), path);
	}
}
