// Job tests for the popups (setup-script generation, calculator and variable display, timer and
// timer/counter, readouts, adjust scale, parameter adjuster, parameter sweeper, grid and single
// panels, auto hold, alarms) in the running program with the demo's virtual generators, and tests
// for the rules they rest on (alarm conditions, sweeper steps and breakers, timer/counter
// counting, generated scripts read back).
package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static dk.talrozo.main.ProgramRun.click;
import static dk.talrozo.main.PopupsUi.edt;
import static dk.talrozo.main.PopupsUi.enter;
import static dk.talrozo.main.ProgramStart.find;
import static dk.talrozo.main.PopupsUi.item;
import static dk.talrozo.main.PopupsUi.log;
import static dk.talrozo.main.PopupsUi.popupsMenu;
import static dk.talrozo.main.ProgramRun.run;
import static dk.talrozo.main.PopupsUi.texts;
import static dk.talrozo.main.ProgramStart.waitFor;
import static dk.talrozo.main.PopupsUi.window;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

class PopupsJobTest {
	static File dir;

	/**
	 * Starts the program with the demo's three generators on the Load devices list.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		dir = ProgramRun.newDir("popupsjob");
		ProgramRun.start(true);
	}

	/**
	 * Makes the sine generator a flat line at v; a reconnect (as in a layout script) resets it.
	 */
	static void flat(double v) {
		run("VSG:RANGE 0");
		run("VSG:OFFSET " + v);
	}

	@AfterEach
	void closePopups() throws Exception {
		run("#CloseAll");
		Thread.sleep(300);
	}

	/**
	 * Waits until the channel's variable, refreshed as the tools refresh it, holds v.
	 */
	static void waitValue(String channel, double v) throws Exception {
		waitFor(channel + " = " + v, () -> {
			InterfaceThreads.setupVars();
			return Math.abs(Var.gl.get(channel).asDouble() - v) < 1e-4;
		});
	}

	static List<String> table(JTable t, int row) throws Exception {
		return edt(() -> {
			List<String> list = new ArrayList<String>();
			for (int c = 0; c < t.getColumnCount(); c++)
				list.add(String.valueOf(t.getValueAt(row, c)));
			return list;
		});
	}

	/**
	 * The calculator from the Popups menu evaluates an expression with a live channel while
	 * the generators log, and its result popup shows the value in the variable display.
	 */
	@Test
	void calculatorAndVariableDisplay() throws Exception {
		flat(2.5);
		run("#log 0.1");
		try {
			Thread.sleep(500);
			popupsMenu("Calculator");
			PopupCalculator pc = window(PopupCalculator.class);
			enter(find(pc, JTextField.class).get(0), "VSG.Sine*4+sqrt(16)");
			assertEquals("14.0|", texts(pc));
			SwingUtilities.invokeAndWait(() -> pc.actionPerformed(new ActionEvent(pc, 0, "ResultPopup")));
			assertEquals("14.0|", texts(window(PopupVarDisplay.class)));
		} finally {
			run("#log 0");
		}
	}

	/**
	 * The timer from the Popups menu times the interval from Start to Mark and writes it to
	 * the log window.
	 */
	@Test
	void timerTimesAnInterval() throws Exception {
		popupsMenu("Timer");
		PopupTimer pt = window(PopupTimer.class);
		click(pt, "Start");
		Thread.sleep(1200);
		click(pt, "Mark");
		click(pt, "Stop");
		String mark = log().replaceAll("(?s).*;; Timer: 00:01\\.\\d - (\\S+)s.*", "$1");
		double t = Double.parseDouble(mark);
		assertTrue(t >= 1.2 && t < 1.6, mark);
		assertTrue(texts(pt).matches("00:01\\.\\d\\|1\\.\\ds\\|"), texts(pt));
	}

	/**
	 * The timer/counter from the Popups menu, set by #TimerCounter on the square generator
	 * (0.6 s on, 0.4 s off), counts its cycles and times the phases.
	 */
	@Test
	void timerCounterCountsLiveCycles() throws Exception {
		run("VQG:TIME 0.6 0.4");
		popupsMenu("Timer Counter");
		run("#TimerCounter VQG.Square 5 1 0 0");
		Thread.sleep(4500);
		List<JTable> tables = find(window(PopupTimerCounter.class), JTable.class);
		assertTrue(tables.get(0).getRowCount() >= 3);
		List<String> footer = table(tables.get(1), 0);
		assertEquals(tables.get(0).getRowCount() - 1, Integer.parseInt(footer.get(0)));
		// Sampled every 200 ms, so each average is within a sample of the generator's times.
		assertEquals(0.4, Double.parseDouble(footer.get(2).replace("s", "")), 0.11, footer.toString());
		assertEquals(0.6, Double.parseDouble(footer.get(3).replace("s", "")), 0.11, footer.toString());
		assertEquals(Arrays.asList("0.0s", "0.000", "10.000"), footer.subList(4, 7));
	}

	/**
	 * A readout opened from the Popups menu is pointed at the sine generator by #Readout and
	 * shows its live value.
	 */
	@Test
	void readoutShowsLiveChannel() throws Exception {
		flat(2.5);
		popupsMenu("Readout");
		run("#Readout VSG.Sine 100 100 1 yellow black 255");
		PopupReadout pr = PopupReadout.getPopup("VSG.Sine");
		waitFor("readout shows 2.500", () -> texts(pr).equals("2.500|"));
		run("VSG:OFFSET 1.25");
		waitFor("readout shows 1.250", () -> texts(pr).equals("1.250|"));
	}

	/**
	 * The adjust scale from the Popups menu shows the chosen channel, its difference from a
	 * typed reference and that difference in percent.
	 */
	@Test
	void adjustScaleShowsDifferenceFromReference() throws Exception {
		flat(2.5);
		popupsMenu("Adjust scale");
		PopupAdjustScale pas = window(PopupAdjustScale.class);
		SwingUtilities.invokeAndWait(() -> find(pas, JComboBox.class).get(0).setSelectedItem("VSG.Sine"));
		List<JTextField> fields = find(pas, JTextField.class);
		enter(fields.get(0), "2.4");
		enter(fields.get(1), "5%");
		waitFor("2.500 +0.100 +4.17%", () -> texts(pas).contains("|2.500|+0.100|+4.17%|"));
	}

	/**
	 * #SetParamAdjuster points the slider from the Popups menu at the sine generator's offset
	 * through a custom command, and moving the slider sets the generator's value.
	 */
	@Test
	void paramAdjusterSliderSetsDeviceValue() throws Exception {
		flat(2.5);
		popupsMenu("Param adjuster");
		run("#SetParamAdjuster 1 \"SCPI command for VSG\" 0 10 \"OFFSET\"");
		Thread.sleep(300);
		PopupParamAdjuster pa = window(PopupParamAdjuster.class);
		JSlider slider = find(pa, JSlider.class).get(0);
		assertTrue(slider.isEnabled());
		SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMaximum() * 3 / 4));
		double v = 10.0 * (slider.getMaximum() * 3 / 4) / slider.getMaximum();
		waitFor("title shows the value", () -> pa.getTitle().endsWith(StringUtil.formatDoubleEE(v, true, 6)));
		waitValue("VSG.Sine", v);
	}

	/**
	 * The sweeper from the Popups menu steps the sine generator's offset 0..4 in five steps,
	 * logging, and saves the log as CSV and the chart as an image.
	 */
	@Test
	void sweeperStepsParameterAndSavesCsvAndChart() throws Exception {
		flat(2.5);
		popupsMenu("Param sweeper");
		run("#SetParamSweeper M \"Primary only\" 0.2 0.2");
		run("#SetParamSweeper ML 1 1 0 0.1 \"sweep\"");
		run("#SetParamSweeper PC \"SCPI command for VSG\" \"OFFSET\" log");
		run("#SetParamSweeper PS lin 0.5 5 0 4 2.5");
		click(window(PopupParamSweeper.class), "Start");
		waitFor("sweep starts", () -> PopupParamSweeper.isSweeping());
		waitFor("sweep ends", () -> !PopupParamSweeper.isSweeping());
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0), steps("sweep.csv", "VSG.Sine", 2.5));
		assertEquals(Support.systemSettings.imageResolution[0].width, ImageIO.read(new File(dir, "sweep.png")).getWidth());
		waitValue("VSG.Sine", 2.5);
	}

	/**
	 * The values a CSV column steps through, in order; a last row at the idle value, logged as the
	 * sweep ended, is left out.
	 */
	static List<Double> steps(String csv, String column, double idle) throws Exception {
		List<String> lines = Files.readAllLines(new File(dir, csv).toPath());
		int c = Arrays.asList(lines.get(0).replace("\"", "").split("[,;\t]")).indexOf(column);
		List<Double> list = new ArrayList<Double>();
		for (String line : lines.subList(1, lines.size())) {
			double v = Double.parseDouble(line.split("[,;\t]")[c]);
			if (list.isEmpty() || list.get(list.size() - 1) != v)
				list.add(v);
		}
		if (list.get(list.size() - 1) == idle)
			list.remove(list.size() - 1);
		return list;
	}

	/**
	 * The grid panel from the Popups menu gets a readout of the sine generator and a script
	 * button; the button's script changes the value the readout shows. A single panel shows the
	 * ramp in a window of its own.
	 */
	@Test
	void gridPanelReadoutAndScriptButton() throws Exception {
		flat(2.5);
		popupsMenu("Grid panel");
		run("#GridPanel 1 2");
		run("#GridPanel Readout VSG.Sine");
		run("#GridPanel Script Buttons \"script:#;Offset3\\nVSG:OFFSET 3\"");
		PopupGridPanel gp = window(PopupGridPanel.class);
		waitFor("readout 2.500", () -> texts(gp).startsWith("VSG.Sine|2.500|"));
		click(gp, "Offset3");
		waitFor("readout 3.000", () -> texts(gp).startsWith("VSG.Sine|3.000|Min:2.500|Max:3.000|"));
		run("#SinglePanel 100 600 300 150 Readout VRG.Ramp");
		Window single = edt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof PopupGridPanel && w != gp && w.isShowing())
					return w;
			return null;
		});
		assertEquals(new java.awt.Rectangle(100, 600, 300, 150), single.getBounds());
		waitFor("ramp readout", () -> texts(single).matches("VRG\\.Ramp\\|\\d\\.\\d\\d\\d\\|.*"));
	}

	/**
	 * Set-param grid panels whose params are not loaded are still made, and the layout
	 * script holds them with empty param names.
	 */
	@Test
	void setParamPanelsWithoutParamInLayoutScript() throws Exception {
		run("#GridPanel SetParam \"VSG none\"");
		run("#GridPanel SetDualParam \"VSG none\" \"VRG none\"");
		waitFor("panels in layout script", () -> {
			List<String> lines = popupLines(new SetupScriptGenerator().getScript());
			return lines.stream().anyMatch(s -> s.startsWith("#GridPanel SetParam \"\" "))
					&& lines.stream().anyMatch(s -> s.startsWith("#GridPanel SetDualParam \"\" \"\" "));
		});
	}

	/**
	 * Auto hold from the Popups menu, set by #AutoHold, holds the sine generator's value once
	 * it has been stable for the lock time, and holds the next value after a change.
	 */
	@Test
	void autoHoldHoldsStableValues() throws Exception {
		flat(2.5);
		popupsMenu("Auto hold");
		run("#AutoHold VSG.Sine 1 0.5 0.1");
		PopupAutoHold ah = window(PopupAutoHold.class);
		waitFor("2.500 held", () -> ah.getRowCount() == 1);
		run("VSG:OFFSET 3");
		waitFor("3.000 held", () -> ah.getRowCount() == 2);
		assertEquals("3.000", edt(() -> ah.getValueAt(0, 1)));
		assertEquals("2.500", edt(() -> ah.getValueAt(1, 1)));
		// Setting only the tolerance keeps the held values.
		run("#AutoHold \"\" 2");
		assertEquals(2, ah.getRowCount());
	}

	/**
	 * An alarm from the Popups menu set by #SetAlarm on the sine generator with max 3 fires,
	 * once, when the value goes above 3; closed by #CloseAlarm it fires no more.
	 */
	@Test
	void alarmFiresOnThreshold() throws Exception {
		flat(2.5);
		int mark = log().length();
		popupsMenu("Alarm");
		run("#SetAlarm 1 on 0 0 VSG.Sine NaN 3");
		Thread.sleep(1000);
		assertFalse(log().substring(mark).contains(";; Alarm"));
		run("VSG:OFFSET 4");
		Thread.sleep(1000);
		String log = log().substring(mark);
		assertTrue(log.matches("(?s).*;; Alarm [^\n]*from: VSG.Sine 4 > 3\n.*"), log);
		assertEquals(1, log.split(";; Alarm").length - 1);
		run("#CloseAlarm all");
		flat(2.5);
		Thread.sleep(500);
		run("VSG:OFFSET 5");
		Thread.sleep(1000);
		assertEquals(1, log().substring(mark).split(";; Alarm").length - 1);
	}

	/**
	 * Alarm conditions: a min limit, a channel that cannot be read, and an expression; each
	 * alarm's log line names what fired it.
	 */
	@Test
	void alarmConditions() throws Exception {
		flat(2.5);
		int mark = log().length();
		run("#SetAlarm 1 on 0 0 VSG.Sine 3 NaN");
		run("#SetAlarm 2 on 0 0 XX.None 0 1");
		run("#SetAlarm 3 on 0 0 \"VSG.Sine > 2 && VSG.Sine < 2.6\"");
		run("#SetAlarm 4 on 0 0 \"VSG.Sine > 5\"");
		Thread.sleep(1000);
		String log = log().substring(mark);
		assertTrue(log.contains("from: VSG.Sine 2.5 < 3\n"), log);
		assertTrue(log.contains("from: XX.None failed to read channel\n"), log);
		assertTrue(log.contains("from: VSG.Sine > 2 && VSG.Sine < 2.6\n"), log);
		assertFalse(log.contains("from: VSG.Sine > 5"), log);
	}

	/**
	 * Sweeper steps: a breaker on the sine value ends a linear sweep early, a log sweep 1..100 in
	 * three steps writes 1, 10, 100, and a step sweep writes the listed values, also when only one
	 * is listed. Steps outside 1 to 999999 keep Start disabled.
	 */
	@Test
	void sweeperStepsAndBreaker() throws Exception {
		flat(0);
		waitValue("VSG.Sine", 0);
		PopupParamSweeper ps = edt(() -> PopupParamSweeper.getPopup());
		run("#SetParamSweeper M \"Primary only\" 0.1 0");
		run("#SetParamSweeper PC \"SCPI command for VSG\" \"OFFSET\"");
		run("#SetParamSweeper ML 1 0 0 0.1 \"breaksweep\"");
		run("#SetParamSweeper PS lin 0.4 6 0 5 0");
		run("#SetParamSweeper B1 0 ab VSG.Sine NaN 2.5");
		sweep(ps);
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0), steps("breaksweep.csv", "VSG.Sine", 0));
		assertTrue(log().contains(";; Breaks from Breaker where detected during param sweep"));

		run("#SetParamSweeper B1 0 off");
		run("#SetParamSweeper ML 1 0 0 0.1 \"logsweep\"");
		run("#SetParamSweeper PS log 0.4 3 1 100 2.5");
		sweep(ps);
		assertEquals(Arrays.asList(1.0, 10.0, 100.0), steps("logsweep.csv", "VSG.Sine", 2.5));

		run("#SetParamSweeper ML 1 0 0 0.1 \"stepsweep\"");
		run("#SetParamSweeper PS step 0.4 1 0 0 2.5");
		run("#SetParamSweeper PV 7 -1 3.5");
		sweep(ps);
		assertEquals(Arrays.asList(7.0, -1.0, 3.5), steps("stepsweep.csv", "VSG.Sine", 2.5));

		// A single step value: the sweep writes it and then the idle value.
		run("#SetParamSweeper ML 1 0 0 0.1 \"onestep\"");
		run("#SetParamSweeper PV 7");
		sweep(ps);
		assertEquals(Arrays.asList(7.0), steps("onestep.csv", "VSG.Sine", 2.5));
		waitValue("VSG.Sine", 2.5);

		waitFor("Start shown", () -> edt(() -> find(ps, AbstractButton.class).stream().anyMatch(b -> "Start".equals(b.getText()))));
		AbstractButton start = edt(() -> find(ps, AbstractButton.class).stream().filter(b -> "Start".equals(b.getText())).findFirst().get());
		assertTrue(edt(() -> start.isEnabled()));
		run("#SetParamSweeper PS lin 0.4 0 0 5 2.5");
		assertFalse(edt(() -> start.isEnabled()));
	}

	static void sweep(PopupParamSweeper ps) throws Exception {
		waitFor("Start shown", () -> edt(() -> find(ps, AbstractButton.class).stream().anyMatch(b -> "Start".equals(b.getText()))));
		click(ps, "Start");
		waitFor("sweep starts", () -> PopupParamSweeper.isSweeping());
		waitFor("sweep ends", () -> !PopupParamSweeper.isSweeping());
	}

	/**
	 * Timer/counter counting on table data: samples in the tolerance band count as idle, a cycle
	 * ends when an on phase ends, and the first cycle is left out of the footer's averages.
	 */
	@Test
	void timerCounterCountsTableCycles() throws Exception {
		// Samples 0.1 s apart: 10 off, 5 on, 5 off, 5 on, 2 in the band, 3 on, 9 off, 4 on, then
		// off. The first sample starts the clock, so the first off phase lasts 0.9 s.
		double[] p = new double[44];
		for (int i = 0; i < p.length; i++)
			p[i] = i >= 10 && i < 15 || i >= 20 && i < 25 || i >= 27 && i < 30 || i >= 39 && i < 43 ? 1 : i == 25 || i == 26 ? 0.5 : 0;
		StringBuilder sb = new StringBuilder("index\ttime\ttc.p\n");
		for (int i = 0; i < p.length; i++)
			sb.append(i).append('\t').append(i / 10.0).append('\t').append(p[i]).append('\n');
		Files.write(new File(dir, "tc.csv").toPath(), sb.toString().getBytes("UTF-8"));
		run("#loadTable tc.csv");
		run("#TimerCounter tc.p 0.5 0.2 0 1");
		Thread.sleep(1000);
		List<JTable> tables = find(window(PopupTimerCounter.class), JTable.class);
		assertEquals(3, tables.get(0).getRowCount());
		assertEquals(Arrays.asList("0", "0.0s", "0.9s", "0.5s", "0.0s"), table(tables.get(0), 0).subList(0, 5));
		assertEquals(Arrays.asList("1", "1.5s", "0.5s", "0.8s", "0.2s"), table(tables.get(0), 1).subList(0, 5));
		assertEquals(Arrays.asList("2", "3.0s", "0.9s", "0.4s", "0.0s"), table(tables.get(0), 2).subList(0, 5));
		List<String> footer = table(tables.get(1), 0);
		assertEquals(Arrays.asList("2", "2.8s", "0.7s", "0.6s", "0.1s"), footer.subList(0, 5));
		assertEquals("42.9%", footer.get(7));
		assertEquals(Arrays.asList("#ShowPopupSystem TimerCounter", "#TimerCounter tc.p 500m 200m 0 1"),
				Arrays.asList(PopupTimerCounter.generateScript().get(0).replaceAll(" -?\\d+", ""), PopupTimerCounter.generateScript().get(1)));
	}

	/**
	 * The popup lines of a layout script: from the main window's line to the interface settings.
	 */
	static List<String> popupLines(List<String> script) {
		List<String> list = new ArrayList<String>();
		boolean in = false;
		for (String s : script) {
			if (s.startsWith("#ShowPopupSystem Main"))
				in = true;
			else if (s.startsWith("; Restoring"))
				in = false;
			else if (in && !s.startsWith(";"))
				list.add(s);
		}
		return list;
	}

	/**
	 * The layout script generated from the log window's menu, run after all popups are
	 * closed, opens the same popups with the same settings at the same places; every line it
	 * holds is read back by its command.
	 */
	@Test
	void generatedLayoutScriptRestoresPopups() throws Exception {
		run("#ShowPopupSystem Calculator 20 20");
		run("#ShowPopupSystem Timer 40 140");
		run("#Readout VSG.Sine 60 240 1 yellow black 255");
		run("#ShowPopupSystem AdjustScale 80 300");
		run("#SetAlarm 1 on 1 1 VSG.Sine NaN 30");
		run("#SetAlarm 2 on 0 0 \"VSG.Sine > 40\"");
		run("#SetParamAdjuster 1 \"SCPI command for VSG\" 0 10 \"OFFSET\"");
		run("#SetParamSweeper M \"Primary then secondary\" 0.2 0.3");
		run("#SetParamSweeper ML 1 1 0 0.5 \"run\"");
		run("#SetParamSweeper PC \"SCPI command for VSG\" \"OFFSET\" log");
		run("#SetParamSweeper PS log 0.5 5 1 4 2.5");
		run("#SetParamSweeper SC \"SCPI command for VRG\" \"OFFSET\"");
		run("#SetParamSweeper SS step 0.5 1 0 0 0");
		run("#SetParamSweeper SV 1 2 3");
		run("#SetParamSweeper B2 1 exp \"VSG.Sine > 9\"");
		run("#SetParamSweeper B3 0 ab VRG.Ramp -1 2");
		run("#GridPanel 1 2");
		run("#GridPanel Readout VSG.Sine");
		run("#GridPanel Script Buttons \"script:#;Offset3\\nVSG:OFFSET 3\"");
		run("#SinglePanel 100 600 300 150 Readout VRG.Ramp");
		run("#AutoHold VSG.Sine 1 0.5 0.1");
		run("#TimerCounter VQG.Square 5 1 1 0");
		run("#ShowPopupSystem AutoAdjust 500 20");
		run("#ShowPopupSystem VarDisplay 700 20");
		Thread.sleep(1000);

		JTextArea logWindow = edt(() -> find(Main.main.frame, JTextArea.class).stream().filter(t -> t.getComponentPopupMenu() != null).findFirst().get());
		SwingUtilities.invokeAndWait(() -> {
			Support.paneCommand.makeListPanelPopup();
			item(item(item(logWindow.getComponentPopupMenu(), "Generate scripts"), "Layout"), "In log window").doClick();
		});
		List<String> before = Arrays.asList(edt(() -> logWindow.getText()).split("\n"));
		assertEquals(new SetupScriptGenerator().getScript(), before);
		List<String> popups = popupLines(before);
		assertTrue(popups.containsAll(Arrays.asList("#SetAlarm 2 off 0 0 \"VSG.Sine > 40\"", "#setParamSweeper B2 1 exp \"VSG.Sine > 9\"",
				"#TimerCounter VQG.Square 5 1 1 0", "#ShowPopupSystem AutoAdjust 500 20 370 270")), popups.toString());

		// Closed as the script's first line closes them, without a log line after the script.
		InterfaceThreads.closeAll(true);
		Thread.sleep(500);
		for (Class<? extends Window> c : Arrays.asList(PopupCalculator.class, PopupTimer.class, PopupReadout.class, PopupAdjustScale.class, PopupAlarm.class,
				PopupParamAdjuster.class, PopupParamSweeper.class, PopupGridPanel.class, PopupAutoHold.class, PopupTimerCounter.class, PopupAutoAdjust.class, PopupVarDisplay.class))
			assertNull(window(c), c.getName());

		click(Main.main.frame, "Run");
		Thread.sleep(500);
		waitFor("script ran", () -> !CommandProcessor.isBackground());
		waitFor("popups back in place", () -> popups.equals(popupLines(new SetupScriptGenerator().getScript())));
		assertEquals(popups, popupLines(new SetupScriptGenerator().getScript()));
	}

	/**
	 * #AlignGrid snaps the open popups to the grid, whichever are open.
	 */
	@Test
	void alignGridWithoutGridPanel() throws Exception {
		run("#ShowPopupSystem Timer 37 45");
		Thread.sleep(300);
		run("#AlignGrid 10");
		PopupTimer pt = window(PopupTimer.class);
		waitFor("timer aligned", () -> pt.getLocation().equals(new java.awt.Point(34, 44)));
	}
}
