package dk.talrozo.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImporterTest {
	@TempDir
	File dir;

	static List<String> list(String... s) {
		return new ArrayList<String>(Arrays.asList(s));
	}

	/**
	 * Columns exported by Exporter come back through Importer, into an empty table as a new
	 * table with an index, and into a table with rows lined up on the time column.
	 */
	@Test
	void exportThenImport() throws Exception {
		DataBase db = DataBaseTest.table(30);
		db.setFileFormat(DataBase.FileFormat.euro);
		Exporter exporter = new Exporter(db, 1);
		exporter.setColumns(list("time", "V", "A"));
		exporter.setRange("#0", "");
		File f = new File(dir, "export.csv");
		exporter.export(f);

		DataBase empty = new DataBase();
		assertEquals("", new Importer(empty).importData(f, "time", list("V")));
		assertEquals(list("index", "time", "V"), empty.header().getColumnsList());
		assertArrayEquals(db.getColumn("time"), empty.getColumn("time"), 1e-12);
		assertArrayEquals(db.getColumn("V"), empty.getColumn("V"), 1e-12);

		// A reference written as import/current names the import column before the slash.
		DataBase renamed = new DataBase();
		assertEquals("", new Importer(renamed).importData(f, "V/volt", list("A")));
		assertArrayEquals(db.getColumn("V"), renamed.getColumn("volt"), 1e-12);

		DataBase half = DataBaseTest.table(15);
		assertEquals("", new Importer(half).importData(f, "time", list("A", "V")));
		assertEquals(list("index", "time", "V", "A", "A_1", "V_1"), half.header().getColumnsList());
		assertEquals(30, half.rows());
		assertArrayEquals(db.getColumn("A"), half.getColumn("A_1"), 1e-9);
		assertArrayEquals(db.getColumn("V"), half.getColumn("V_1"), 1e-9);
		assertArrayEquals(db.getColumn("time"), half.getColumn("time"), 1e-9);
	}
}
