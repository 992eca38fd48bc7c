package dk.talrozo.main;

import static dk.talrozo.main.ProgramRun.dir;
import static dk.talrozo.main.ProgramRun.selectTab;
import static dk.talrozo.main.ProgramRun.type;
import static dk.talrozo.main.ProgramRun.value;
import static dk.talrozo.main.ProgramStart.find;
import static dk.talrozo.main.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import dk.talrozo.csv.CSVFile;

/**
 * The three generators are on the Load devices list; logging is started and stopped with typed
 * commands.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoggingJobTest {

	@BeforeAll
	static void startProgram() throws Exception {
		ProgramRun.newDir("loggingjob");
		ProgramRun.start(true);
	}

	static void logFor(String logCommand, long ms) throws Exception {
		type(logCommand);
		Thread.sleep(ms);
		type("#log 0");
		waitFor("logging stopped", () -> !InterfaceThreads.isLogging());
	}

	/**
	 * A #math column, shown on the Math tab, is computed in every logged row from the logged
	 * ramp.
	 */
	@Test
	@Order(1)
	void mathColumnFromLoggedColumn() throws Exception {
		type("#math double V Formula - VRG.Ramp*2");
		JTable math = find(selectTab(Support.paneMath.getTitle()), JTable.class).get(0);
		assertEquals("double", math.getValueAt(0, 0));
		assertEquals("VRG.Ramp*2", math.getValueAt(0, 5));

		logFor("#log 0.1", 1500);
		assertTrue(Support.dataBase.rows() >= 10);
		for (int row = 0; row < Support.dataBase.rows(); row++)
			assertEquals(2 * value(row, "VRG.Ramp"), value(row, "Math.double"), 1e-9);
	}

	/**
	 * Logging at 0.2 s straight to a CSV file in the data folder stores rows 0.2 s apart,
	 * each written to the file; in SingleOnCommand mode only each #trig logs a row.
	 */
	@Test
	@Order(2)
	void intervalDirectToDiskAndTriggerMode() throws Exception {
		logFor("#log 0.2 run1", 2000);
		int rows = Support.dataBase.rows();
		assertTrue(rows >= 8, "" + rows);
		assertEquals(0.2, (value(rows - 1, "time") - value(0, "time")) / (rows - 1), 0.05);
		File csv = new File(dir, "run1.csv");
		waitFor("file closed", () -> lines(csv).size() == rows + 1);
		assertEquals("\"index\",\"time\",\"minutes\",\"dateTime\",\"VQG.Square\",\"VRG.Ramp\",\"VSG.Sine\",\"Math.double\"", lines(csv).get(0));

		type("#trig SingleOnCommand");
		type("#log 0.1");
		for (int i = 0; i < 3; i++) {
			Thread.sleep(400);
			type("#trig");
		}
		Thread.sleep(400);
		type("#log 0");
		type("#trig Normal");
		assertEquals(3, Support.dataBase.rows());
	}

	/**
	 * The Current values tab keeps live statistics of a channel (here a ramp rising 1 per
	 * second) and copies them to the clipboard.
	 */
	@Test
	@Order(3)
	void currentValuesOfRisingRamp() throws Exception {
		type("VRG:LEVEL 0 100");
		type("VRG:TIME 100 0");
		selectTab(Support.paneCurrentValues.getTitle());
		StatValues stats = Support.paneCurrentValues.statValues;
		waitFor("slope", () -> stats.getEntry("VRG.Ramp") != null && stats.getEntry("VRG.Ramp").slopeValid()
				&& stats.getEntry("VRG.Ramp").getMaximum() - stats.getEntry("VRG.Ramp").getMinimum() > 2);
		StatValues.StatValue ramp = stats.getEntry("VRG.Ramp");
		assertEquals(1.0, ramp.getSlope(), 0.1);
		assertTrue(ramp.getMinimum() < ramp.getAverage() && ramp.getAverage() < ramp.getMaximum());

		stats.copyToClipboard();
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(copied.startsWith("Name\tUnit\tCurrent\tMinimum\tMaximum\tRange\tAverage\tSlope\n"), copied);
		assertTrue(copied.contains("\nVRG.Ramp\t"), copied);
	}

	/**
	 * The CSV file logged to disk, read back, sorts its rows in decreasing order of a number or a
	 * text column when asked, keeping the header first.
	 */
	@Test
	@Order(4)
	void loggedCsvSortsDecreasing() throws Exception {
		CSVFile csv = new CSVFile();
		assertTrue(csv.loadFile(new File(dir, "run1.csv")) > 3);
		csv.sortNumber("index", true);
		assertEquals("index", csv.get(0).get(0));
		for (int i = 2; i < csv.size(); i++)
			assertTrue(Double.parseDouble(csv.get(i - 1).get(0)) > Double.parseDouble(csv.get(i).get(0)), csv.get(i).toString());
		csv.sortString("time", false);
		csv.sortString("time", true);
		for (int i = 2; i < csv.size(); i++)
			assertTrue(csv.get(i - 1).get(1).compareToIgnoreCase(csv.get(i).get(1)) > 0, csv.get(i).toString());
	}

	static List<String> lines(File f) {
		try {
			return Files.readAllLines(f.toPath());
		} catch (Exception e) {
			return java.util.Collections.emptyList();
		}
	}
}
