// Job tests for #saveTable / #loadTable, #Export* and #importTable, and ranges (Range tab,
// #RangeSamples) through CommandProcessor in the running program, on a table logged from the
// virtual ramp generator.
package dk.talrozo.main;

import static dk.talrozo.main.ProgramRun.run;
import static dk.talrozo.main.ProgramRun.waitForLog;
import static dk.talrozo.main.ProgramStart.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataBaseJobTest {
	static File dir;
	static String ramp;
	/**
	 * The logged table, column by column.
	 */
	static List<double[]> logged = new ArrayList<double[]>();
	static List<String> names;

	/**
	 * Starts the program (unless another job test already did), loads the virtual ramp generator,
	 * logs it at 20 samples a second for about 4 s and keeps the table in master.csv.
	 */
	@BeforeAll
	static void startAndLog() throws Exception {
		dir = ProgramStart.start("databasejob");
		// As Main.setupDemo does it: the ramp generator is the only enabled device.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < InterfaceThreads.loadDeviceConfig.getRowCount(); i++)
				InterfaceThreads.loadDeviceConfig.getIndex(i).setEnabled(false);
			InterfaceThreads.loadDeviceConfig.addDeviceSecure("VirtualRampGenerator").setEnabled(true);
		});
		ProgramStart.reconnect();
		run("#log 0.05");
		waitFor("80 rows", () -> Support.dataBase.rows() >= 80);
		run("#log 0");
		waitFor("logging stopped", () -> !InterfaceThreads.isLogging());

		names = Support.dataBase.header().getColumnsList();
		for (String n : names)
			if (n.endsWith(".Ramp"))
				ramp = n;
		assertTrue(ramp != null, names.toString());
		for (int c = 0; c < names.size(); c++)
			logged.add(Support.dataBase.getColumn(c));
		run("#saveTable " + path("master.csv") + " tab");
	}

	static String path(String name) {
		return new File(dir, name).getPath();
	}

	static void assertLoggedTable(String what) {
		assertEquals(names, Support.dataBase.header().getColumnsList(), what);
		for (int c = 0; c < names.size(); c++)
			assertArrayEquals(logged.get(c), Support.dataBase.getColumn(c), 1e-6, what + " " + names.get(c));
	}

	@BeforeEach
	void loadMaster() {
		run("#loadTable " + path("master.csv"));
		assertLoggedTable("master");
	}

	/**
	 * The logged table saved by #saveTable loads back by #loadTable with the same values, and
	 * saves as a Java double array with one row per logged row.
	 */
	@Test
	void saveTableLoadTableAndJavaArray() throws Exception {
		run("#saveTable " + path("t.csv") + " ,;");
		run("#clearTable");
		assertEquals(0, Support.dataBase.rows());
		run("#loadTable " + path("t.csv"));
		assertLoggedTable(",;");
		run("#saveTable " + path("t") + " double");
		List<String> lines = Files.readAllLines(new File(dir, "t.java").toPath());
		assertEquals("// " + String.join(", ", names), lines.get(0));
		assertEquals("static final double data[][]={", lines.get(1));
		assertEquals(logged.get(0).length + 3, lines.size());
		String row = lines.get(2);
		String[] v = row.substring(1, row.length() - 2).split(",");
		for (int c = 0; c < names.size(); c++)
			assertEquals(logged.get(c)[0], Double.parseDouble(v[c]), 1e-9);
		assertEquals("};", lines.get(lines.size() - 1));
	}

	/**
	 * Time and ramp exported by the #Export commands come back by #importTable, merged on
	 * time under a new name.
	 */
	@Test
	void exportAndImportTable() throws Exception {
		run("#ExportInit");
		run("#ExportColumns time " + ramp);
		run("#ExportTable " + path("export.csv"));
		assertEquals(logged.get(0).length + 1, Files.readAllLines(new File(dir, "export.csv").toPath()).size());

		run("#importTable " + path("export.csv") + " time " + ramp + "/copy");
		assertArrayEquals(Support.dataBase.getColumn(ramp), Support.dataBase.getColumn("copy"), 1e-9);
	}

	static int nearest(double[] time, double t) {
		int best = 0;
		for (int i = 1; i < time.length; i++)
			if (Math.abs(time[i] - t) < Math.abs(time[best] - t))
				best = i;
		return best;
	}

	/**
	 * The Range tab computes over a range typed as h:m:s.
	 */
	@Test
	void rangeTabOverHms() throws Exception {
		double[] time = logged.get(names.indexOf("time"));
		double[] value = logged.get(names.indexOf(ramp));
		int first = nearest(time, time[0] + 1);
		int last = nearest(time, time[0] + 2);
		run("#RangeSamples 0:00:01 0:00:02");
		SwingUtilities.invokeAndWait(() -> Support.paneRange.statValues.update());
		StatValues.StatValue st = Support.paneRange.statValues.getEntry(ramp);
		assertEquals(value[first], st.getFirst(), 1e-9);
		assertEquals(value[last], st.getLast(), 1e-9);
	}

	/**
	 * Loads a table of the given tab-separated lines, the first line naming the columns.
	 */
	static void loadTable(String name, String... lines) throws Exception {
		Files.write(new File(dir, name).toPath(), Arrays.asList(lines));
		run("#loadTable " + path(name));
	}

	/**
	 * The Range tab averages only the samples it counts: missing and infinite ones are left out
	 * of the average as they are of minimum and maximum.
	 */
	@Test
	void rangeTabAverageSkipsMissingSamples() throws Exception {
		loadTable("gaps.csv", "index\ttime\ty", "0\t0\t2", "1\t1\tNaN", "2\t2\t4", "3\t3\tInfinity");
		run("#RangeSamples 0:00:00 0:00:03");
		SwingUtilities.invokeAndWait(() -> Support.paneRange.statValues.update());
		StatValues.StatValue st = Support.paneRange.statValues.getEntry("y");
		assertEquals(2.0, st.getMinimum(), 0.0);
		assertEquals(4.0, st.getMaximum(), 0.0);
		assertEquals(3.0, st.getAverage(), 1e-12);
	}

	/**
	 * tableRaise and tableFall work on the logarithm of a column whose chart scale is
	 * logarithmic. y is 1 up to row 5, 1000 at row 6 and then rises by 1000 a row, so its
	 * logarithm rises most round row 6 while its values rise most from row 8 on; z is y
	 * backwards.
	 */
	@Test
	void tableRaiseAndFallOnLogScaledColumns() throws Exception {
		String[] lines = new String[21];
		lines[0] = "index\ttime\ty\tz";
		for (int i = 0; i < 20; i++)
			lines[i + 1] = i + "\t" + i + "\t" + (i < 6 ? 1 : (i - 5) * 1000) + "\t" + (i > 13 ? 1 : (14 - i) * 1000);
		loadTable("log.csv", lines);
		run("#scale y 2 1 1 0 1 20000");
		run("#scale z 2 1 1 0 1 20000");
		run("=\"raise \"+tableRaise(\"y\")+\" fall \"+tableFall(\"z\")");
		waitForLog(";; raise 6 fall 14");
	}

	/**
	 * deviceWriteBytes is known to the script language under the name its help gives.
	 */
	@Test
	void deviceWriteBytesIsKnown() throws Exception {
		run("=deviceWriteBytes(\"" + ramp.substring(0, ramp.indexOf('.')) + "\",\"DATA\",\"ab\"); \"bytes written\"");
		waitForLog(";; bytes written");
	}
}
