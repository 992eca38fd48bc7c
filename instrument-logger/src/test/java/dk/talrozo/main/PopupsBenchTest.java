// Job tests for auto adjust and MPPT (devlop option), which adjust a device's number setting:
// run on the instrument stand-in's bench (stubs/instruments/instsim.py), a supply with a 1 A
// current limit feeding an electronic load, whose power peaks at the limit.
package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

class PopupsBenchTest {
	static StandIn sim;

	/**
	 * Starts the simulator's supply and load on ports 7025 and 7026, and the program (with the
	 * devlop option) with the simulator's definitions of them moved to those ports.
	 */
	@BeforeAll
	static void start() throws Exception {
		File defs = Files.createTempDirectory("popupsbench").toFile();
		for (String name : new String[] { "SimLab PS-3005", "SimLab EL-150" }) {
			String s = new String(Files.readAllBytes(new File(InstrumentBench.STUBS, "defs/" + name + ".txt").toPath()), "UTF-8");
			Files.write(new File(defs, name + ".txt").toPath(), s.replace("#port 5025", "#port 7025").replace("#port 5026f", "#port 7026f").getBytes("UTF-8"));
		}
		sim = InstrumentBench.simulator("--socket", "7025:psu", "--filter", "7026:load");
		ProgramStart.start("popupsbench", "deviceDir=" + defs, "devlop");
		ProgramRun.run("#device PS 127.0.0.1");
		ProgramRun.run("#device LD 127.0.0.1");
		ProgramRun.run("#reconnect");
		ProgramStart.waitFor("devices loaded", () -> !InterfaceThreads.inInitialization() && InterfaceThreads.getLoadedDeviceInterfaceHandle("LD") != null);
		ProgramRun.run("PS:VOLT 5;CURR 1;OUTP 1");
	}

	@AfterAll
	static void stop() throws Exception {
		sim.stop();
	}

	static double power() {
		InterfaceThreads.setupVars();
		return Var.gl.get("LD.Power").asDouble();
	}

	/**
	 * Auto adjust from the Popups menu, set by #SetAutoAdjust, finds the load current (0..2
	 * A) that gives the highest load power: the supply's 1 A limit.
	 */
	@Test
	void autoAdjustFindsMaximumPower() throws Exception {
		ProgramRun.run("LD:FUNC CURR;CURR 0.2;INP 1");
		PopupsUi.popupsMenu("Auto adjust");
		ProgramRun.run("#SetAutoAdjust \"LD Current\" 0 2 0.001 0.5 LD.Power max");
		int mark = PopupsUi.log().length();
		ProgramRun.click(PopupsUi.window(PopupAutoAdjust.class), "Start");
		ProgramStart.waitFor("auto adjust result", () -> PopupsUi.log().substring(mark).contains(";; Auto adjust Max: "));
		String current = PopupsUi.log().substring(mark).replaceAll("(?s).*;; Auto adjust Max: (\\S+)A .*", "$1");
		double i = StringUtil.parseDoubleEE(current);
		assertTrue(i > 0.98 && i <= 1.0, current);
		ProgramStart.waitFor("5 W in the load", () -> power() > 4.9);
		ProgramRun.run("#CloseAll");
	}

	/**
	 * The MPPT popup (Popups menu with devlop), set by #SetMPPT, moves the load current from
	 * 0.2 A up to the maximum power point and keeps it there; once closed it leaves the load
	 * alone.
	 */
	@Test
	void mpptTracksMaximumPower() throws Exception {
		ProgramRun.run("LD:FUNC CURR;CURR 0.2;INP 1");
		PopupsUi.popupsMenu("MPPT");
		ProgramRun.run("#SetMPPT 1 LD 0.01 2 1 0.2 1");
		ProgramStart.waitFor("over 4.5 W", () -> power() > 4.5);
		Thread.sleep(3000);
		assertTrue(Var.gl.get("LD.Current").asDouble() > 0.9, "" + Var.gl.get("LD.Current").asDouble());
		ProgramRun.run("#CloseAll");
		Thread.sleep(300);
		ProgramRun.run("LD:CURR 0.2");
		Thread.sleep(1500);
		ProgramStart.waitFor("0.2 A kept", () -> power() < 1.1);
	}
}
