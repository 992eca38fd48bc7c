package dk.talrozo.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataBaseTest {
	@TempDir
	File dir;

	/**
	 * index, time (10 s a sample) and two value columns with fractions, n rows.
	 */
	static DataBase table(int n) {
		DataBase db = new DataBase();
		db.initColumnNams("index,time,V,A");
		for (int i = 0; i < n; i++) {
			DataRow row = db.getNewRow();
			row.setValue("index", i);
			row.setValue("time", i * 10);
			row.setValue("V", 1.25 + i * 0.5);
			row.setValue("A", -0.125 * i);
			db.addRow(row);
		}
		return db;
	}

	/**
	 * A table saved in each file format loads back with the same values; the file uses the
	 * format's delimiter and decimal point.
	 */
	@Test
	void saveAndLoadInEachFileFormat() throws Exception {
		DataBase db = table(5);
		String[] lines = { "index\ttime\tV\tA", "index\ttime\tV\tA", "\"index\",\"time\",\"V\",\"A\"", "\"index\";\"time\";\"V\";\"A\"" };
		String[] row1 = { "1\t10\t1.75\t-0.125", "1\t10\t1,75\t-0,125", "1,10,1.75,-0.125", "1;10;1,75;-0,125" };
		for (DataBase.FileFormat ff : DataBase.FileFormat.values()) {
			File f = new File(dir, ff + ".csv");
			db.setFileFormat(ff);
			db.save(f);
			List<String> text = Files.readAllLines(f.toPath());
			assertEquals(lines[ff.ordinal()], text.get(0), ff.name());
			assertEquals(row1[ff.ordinal()], text.get(2), ff.name());

			DataBase back = new DataBase();
			back.load(f);
			assertEquals(db.header().getColumnsList(), back.header().getColumnsList());
			assertEquals(5, back.rows());
			for (int c = 0; c < 4; c++)
				assertArrayEquals(db.getColumn(c), back.getColumn(c), 1e-12, ff + " column " + c);
		}
	}

	/**
	 * The Java forms write a comment with the names, the declaration, one initializer row per
	 * row (int rounds and clamps) and the closing brace.
	 */
	@Test
	void saveAsJavaArrays() throws Exception {
		DataBase db = new DataBase();
		db.initColumnNams("a,b");
		db.addRow(3.6).setValue(1, 5e9);
		db.addRow(-1.5);
		File f = new File(dir, "data.java");
		db.saveJavaInt(f);
		assertEquals(java.util.Arrays.asList("// a, b", "static final int data[][]={", "{4,2147483647},", "{-1,-1}", "};"), Files.readAllLines(f.toPath()));
		db.saveJavaLong(f);
		assertEquals("static final long data[][]={", Files.readAllLines(f.toPath()).get(1));
		assertEquals("{4L,5000000000L},", Files.readAllLines(f.toPath()).get(2));
		db.saveJavaFloat(f);
		assertEquals("{-1.5F,-1.5F}", Files.readAllLines(f.toPath()).get(3));
		db.saveJavaDouble(f);
		assertEquals(java.util.Arrays.asList("// a, b", "static final double data[][]={", "{3.6,5.0E9},", "{-1.5,-1.5}", "};"), Files.readAllLines(f.toPath()));
	}

	/**
	 * A time column written as h:m:s is found on the first row and read as seconds.
	 */
	@Test
	void loadReadsHmsTimeColumn() throws Exception {
		File f = new File(dir, "hms.csv");
		Files.write(f.toPath(), "time,V\n0:00:10,1\n1:00:00,2\n".getBytes("UTF-8"));
		DataBase db = new DataBase();
		db.load(f);
		assertArrayEquals(new double[] { 10, 3600 }, db.getColumn("time"), 1e-12);
	}

	static void assertRange(DataBase db, String first, String last, int firstIndex, int lastIndex) {
		DataBase.DataBaseRange r = db.getRange(1, first, last);
		assertEquals(firstIndex, r.getFirstIndex(), "<" + first + "> <" + last + ">");
		assertEquals(lastIndex, r.getLastIndex(), "<" + first + "> <" + last + ">");
	}

	/**
	 * Every sample syntax of the range fields, on a time column of 10 s a sample (0 to 9990
	 * s); the last field names the last sample included.
	 */
	@Test
	void rangeInEachSampleSyntax() {
		DataBase db = table(1000);
		assertRange(db, "", "", 0, 1000);
		assertRange(db, "100", "200", 10, 21);
		assertRange(db, "0:02:00", "0:3:20", 12, 21);
		assertRange(db, "1m", "2.5m", 6, 16);
		assertRange(db, "1h", "", 360, 1000);
		assertRange(db, "#5", "#9", 5, 10);
		assertRange(db, "-100", "", 989, 1000);
		assertRange(db, "-#9", "-#0", 990, 1000);
		assertRange(db, "#10", "w#5", 10, 15);
		assertRange(db, "100", "w60", 10, 17);
		assertRange(db, "#2000", "", 1000, 1000);
		DataBase.DataBaseRange r = db.getRange(1, "100", "w60");
		assertEquals(7, r.samples());
		assertEquals(60, r.timespan(), 1e-12);
		assertEquals(20, db.getRangePosition(1, "0:03:20").getFirstIndex());
	}

	@Test
	void badRangeTextThrows() {
		DataBase db = table(10);
		for (String[] s : new String[][] { { "abc", "" }, { "w10", "" }, { "", "#x" }, { "1:xx", "" }, { "", "w" }, { "#-3", "" }, { "", "5s" } })
			assertThrows(IllegalArgumentException.class, () -> db.getRange(1, s[0], s[1]), s[0] + " " + s[1]);
		assertThrows(IllegalArgumentException.class, () -> db.getRangePosition(1, "w#2"));
	}

	/**
	 * A range from text follows the table as rows are added, so an empty last field stays "to the
	 * end"; a range of row numbers stays fixed.
	 */
	@Test
	void textRangeFollowsNewRows() {
		DataBase db = table(10);
		DataBase.DataBaseRange all = db.getRange();
		DataBase.DataBaseRange tail = db.getRange(1, "-#1", "");
		DataBase.DataBaseRange fixed = db.getRange(2, 5);
		db.addRow(0);
		assertEquals(11, all.samples());
		assertEquals(9, tail.getFirstIndex());
		assertEquals(11, tail.getLastIndex());
		assertEquals(3, fixed.samples());
		assertArrayEquals(new double[] { 0, 1, 2 }, db.getColumnRange(-3, 3, 0), 0, "clamped start");
		assertEquals(6, db.getColumnRange(5, 99, 0).length, "clamped end");
	}

	@Test
	void findSampleIndexAtTheEnds() {
		assertEquals(-1, new DataBase().findSampleIndex(0, 1));
		DataBase db = table(10);
		assertEquals(0, db.findSampleIndex("time", -50));
		assertEquals(9, db.findSampleIndex("time", 1e9));
		assertEquals(0, db.findSampleIndex("time", 4.9));
		assertEquals(1, db.findSampleIndex("time", 5.1));
	}

	static DataBase column(double... v) {
		DataBase db = new DataBase();
		db.initColumnNams("x");
		for (double d : v)
			db.addRow(d);
		return db;
	}

	@Test
	void slopeDetection() {
		assertEquals(DataBase.Slope.increasing, column(1, 2, 2, 3).getSlope(0, 0));
		assertEquals(DataBase.Slope.decreasing, column(3, 2, Double.NaN, 1).getSlope(0, 0));
		assertEquals(DataBase.Slope.unspecified, column(1, 3, 2.9, 4).getSlope(0, 0));
		assertEquals(DataBase.Slope.increasing, column(1, 3, 2.9, 4).getSlope(0, 0.2));
		assertEquals(DataBase.Slope.unspecified, column(1, 3, 2.7, 2.9, 4).getSlope(0, 0.2), "a fall below the highest so far counts");
		assertEquals(DataBase.Slope.unspecified, column(2, 2).getSlope(0, 0));
		assertEquals(DataBase.Slope.unspecified, column(2).getSlope(0, 0));
	}

	/**
	 * While logging to disk the table drops every second row at 100000 rows, keeping the newest;
	 * from then on Save and Export are off until the table is cleared.
	 */
	@Test
	void optimizerThinsWhileLoggingToDisk() {
		DataBase db = column();
		for (int i = 0; i < 100000; i++)
			db.addRow(i);
		assertEquals(100000, db.rows());
		assertFalse(db.isOptimizing());
		db.clear();
		db.initColumnNams("x");
		db.startOptimizer();
		for (int i = 0; i < 100000; i++)
			db.addRow(i);
		assertEquals(50001, db.rows());
		assertEquals(99999, db.getValue(50000, 0), 0);
		assertEquals(50000, db.getRow(50000).getRowIndex());
		assertTrue(db.isOptimizing());
		db.clear();
		assertFalse(db.isOptimizing());
	}
}
