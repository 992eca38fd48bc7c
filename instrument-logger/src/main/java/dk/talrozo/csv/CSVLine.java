/*
 * The fields of one CSV line, in column order. It is a plain list of strings, so the parser adds
 * fields to it, the generator and data parser read them by index or in a for-each loop, and
 * CSVSelect builds a narrower line with room for the selected columns.
 */
package dk.talrozo.csv;

import java.util.ArrayList;

public class CSVLine extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public CSVLine() {
		super();
	}

	public CSVLine(int initialCapacity) {
		super(initialCapacity);
	}
}
