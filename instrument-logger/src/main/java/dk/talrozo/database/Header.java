/*
 * Holds the ordered column names of a DataBase table, plus a name-to-position map and a parallel
 * list of identifier-style names that updateMap rebuilds after each change. load reads the names
 * from a delimited first line: it first detects the delimiter and stores the detected format on
 * the owning DataBase. save writes the names back, and the saveJava methods write them as the
 * opening of a Java array literal. Fixed name tables sort columns into time, index and system
 * columns, matched case-insensitively, and every other column counts as a data column for the
 * section and optional-column lists.
 */
package dk.talrozo.database;

import dk.talrozo.main.Support;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Header implements Iterable<String> {

	/**
	 * header is the source of truth; filteredHeader and headerMap are derived from it by
	 * updateMap, so any change to header must be followed by updateMap or lookups go stale.
	 */
	private List<String>			header			= new ArrayList<>();
	private List<String>			filteredHeader	= new ArrayList<>();

	/**
	 * Keys are exact, case-sensitive names; with duplicate names the later position wins because
	 * updateMap puts entries in column order.
	 */
	private Map<String, Integer>	headerMap		= new HashMap<>();

	/**
	 * Owner whose fileFormat and delimiter drive load and getHeaderLine; updateMap tolerates it
	 * being null.
	 */
	private DataBase				db;

	/**
	 * Names treated as system columns: getDataColumns leaves them out and getSystemColumns keeps
	 * only them.
	 */
	private static String			excludeColumns[]	= { "index", "time", "timeStamp", "minutes", "localTime", "dateTime" };
	/**
	 * getTimeColumn scans header in column order, so the earliest time-like column wins, not the
	 * earliest entry of this array.
	 */
	private static String			timeColumns[]	= { "time", "timeStamp", "localTime", "Math.time" };
	private static String			indexColumns[]	= { "index" };

	public Header(DataBase db) {
		this.db = db;
	}

	@Override
	public String toString() {
		return header.toString();
	}

	public static boolean isExcludeColumn(String column) {
		for (String item : excludeColumns) {
			if (item.equalsIgnoreCase(column))
				return true;
		}
		return false;
	}

	public static boolean isTimeColumn(String column) {
		for (String item : timeColumns) {
			if (item.equalsIgnoreCase(column))
				return true;
		}
		return false;
	}

	public boolean isTimeColumn(int column) {
		return isTimeColumn(getColumnName(column));
	}

	/**
	 * Unlike addHeader, this refuses a name that is already present (exact match) and returns
	 * false, so repeated calls add no duplicate.
	 */
	protected synchronized boolean addExtraColumn(String columnName) {
		if (headerMap.get(columnName) != null)
			return false;
		header.add(columnName);
		updateMap();
		return true;
	}

	public static boolean isIndexColumn(String column) {
		for (String item : indexColumns) {
			if (item.equalsIgnoreCase(column))
				return true;
		}
		return false;
	}

	public boolean isIndexColumn(int column) {
		return isIndexColumn(getColumnName(column));
	}

	public int getTimeColumn() {
		for (int i = 0; i < header.size(); i++) {
			for (String item : timeColumns) {
				if (item.equalsIgnoreCase(header.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Prefers the time column, falls back to the index column, and gives -1 when neither exists;
	 * it queries the header of Support.dataBase, not this object.
	 */
	public int getDomainColumn() {
		int i = Support.dataBase.header().getTimeColumn();
		if (i < 0)
			i = Support.dataBase.header().getIndexColumn();
		return i;
	}

	/**
	 * Returns the spelling from timeColumns, not the column's own, so a column named "TIME" gives
	 * "time"; an empty string means no time column.
	 */
	public String getTimeColumnName() {
		for (int i = 0; i < header.size(); i++) {
			for (String item : timeColumns) {
				if (item.equalsIgnoreCase(header.get(i))) {
					return item;
				}
			}
		}
		return "";
	}

	public int getIndexColumn() {
		for (int i = 0; i < header.size(); i++) {
			for (String item : indexColumns) {
				if (item.equalsIgnoreCase(header.get(i))) {
					return i;
				}
			}
		}
		return -1;
	}

	public String getIndexColumnName() {
		for (int i = 0; i < header.size(); i++) {
			for (String item : indexColumns) {
				if (item.equalsIgnoreCase(header.get(i))) {
					return item;
				}
			}
		}
		return "";
	}

	/**
	 * Keeps positions of columns not in excludeColumns, in header order; for example, header
	 * [index, time, V, A] gives [2, 3].
	 */
	public int[] getDataColumns() {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < header.size(); i++) {
			boolean exclude = false;
			for (String item : excludeColumns) {
				if (item.equalsIgnoreCase(header.get(i)))
					exclude = true;
			}
			if (exclude == false)
				list.add(i);
		}
		int[] values = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			values[i] = list.get(i);
		}
		return values;
	}

	/**
	 * The complement of getDataColumns: for header [index, time, V, A] it gives [0, 1].
	 */
	public int[] getSystemColumns() {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < header.size(); i++) {
			boolean include = false;
			for (String item : excludeColumns) {
				if (item.equalsIgnoreCase(header.get(i)))
					include = true;
			}
			if (include == true)
				list.add(i);
		}
		int[] values = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			values[i] = list.get(i);
		}
		return values;
	}

	public List<String> getDataColumnsList() {
		List<String> list = new ArrayList<>();
		for (Integer k : getDataColumns()) {
			list.add(getColumnName(k));
		}
		return list;
	}

	public List<String> getSystemColumnsList() {
		List<String> list = new ArrayList<>();
		for (Integer k : getSystemColumns()) {
			list.add(getColumnName(k));
		}
		return list;
	}

	/**
	 * Returns a new list, so callers can change it without affecting header.
	 */
	public List<String> getColumnsList() {
		List<String> list = new ArrayList<>();
		list.addAll(header);
		return list;
	}

	/**
	 * With a tab delimiter the names are written bare, and with any other delimiter each name is
	 * wrapped in double quotes; for example, names a and b with ';' give "a";"b".
	 */
	public String getHeaderLine() {
		char deli = db.getDelimeter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < header.size(); i++) {
			if (sb.length() > 0)
				sb.append(deli);
			if (deli == '\t') {
				sb.append(header.get(i));
			}
			else {
				sb.append('\"');
				sb.append(header.get(i));
				sb.append('\"');
			}
		}
		return sb.toString();
	}

	/**
	 * Ends the line with CRLF on every platform.
	 */
	protected void save(BufferedWriter bw) throws IOException {
		bw.write(getHeaderLine());
		bw.write("\r\n");
	}

	/**
	 * The length test against 3 skips the separator before the first name, because the prefix "//
	 * " is three characters long.
	 */
	private String generateTitleRow() {
		StringBuilder sb = new StringBuilder();
		sb.append("// ");
		for (int i = 0; i < header.size(); i++) {
			if (sb.length() > 3)
				sb.append(", ");
			sb.append(header.get(i));
		}
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Writes only the comment and the opening brace, so the rows and the closing brace must be
	 * written after this.
	 */
	protected void saveJavaInt(BufferedWriter bw) throws IOException {
		bw.write(generateTitleRow());
		bw.write("static final int data[][]={\n");
	}
	
	protected void saveJavaLong(BufferedWriter bw) throws IOException {
		bw.write(generateTitleRow());
		bw.write("static final long data[][]={\n");
	}
	
	protected void saveJavaFloat(BufferedWriter bw) throws IOException {
		bw.write(generateTitleRow());
		bw.write("static final float data[][]={\n");
	}
	
	protected void saveJavaDouble(BufferedWriter bw) throws IOException {
		bw.write(generateTitleRow());
		bw.write("static final double data[][]={\n");
	}

	/**
	 * The first tab or semicolon outside double quotes decides the format, whichever comes first;
	 * a line with neither, such as a,b, is taken as us.
	 */
	private DataBase.FileFormat findFileFormat(String line) {
		boolean insideQuote = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			switch (c) {
			case '\"':
				insideQuote = !insideQuote;
				break;
			case '\t':
				if (insideQuote == false)
					return DataBase.FileFormat.tab;
				break;
			case ';':
				if (insideQuote == false)
					return DataBase.FileFormat.euro;
				break;
			}
		}
		return DataBase.FileFormat.us;
	}

	/**
	 * Names are appended, so positions start at 0 only on an empty header. fileFormat is set
	 * before the delimiter is read, so the split uses the detected delimiter.
	 */
	protected void load(String line) {
		db.fileFormat = findFileFormat(line);
		char deli = db.getDelimeter();

		boolean insideQuote = false;
		int j = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\"')
				insideQuote = !insideQuote;
			// A delimiter inside quotes stays part of the name.
			if (insideQuote == false && c == deli) {
				String s = line.substring(j, i).trim();
				// When a trimmed field starts with a quote, its first and last characters are both
				// dropped.
				if (s.length() > 0 && s.charAt(0) == '\"')
					s = s.substring(1, s.length() - 1);
				header.add(s);
				j = i + 1;
			}
		}
		
		// The last field has no trailing delimiter and is added after the loop, so an empty line
		// still yields one empty column name.
		String s = line.substring(j).trim();
		if (s.length()>0 && s.charAt(0)=='\"')
			s=s.substring(1, s.length() - 1);
		header.add(s);
		updateMap();
	}

	/**
	 * Consumes exactly one line, leaving the reader at the next row.
	 */
	protected void load(BufferedReader br) throws IOException {
		String line = br.readLine();
		if (line != null)
			load(line);
	}

	public Header(DataBase db, List<String> columnNames) {
		this.db = db;
		header.addAll(columnNames);
		updateMap();
	}

	/**
	 * Does not go through updateMap, so db.formatChanged is not set here.
	 */
	public void clear() {
		header.clear();
		filteredHeader.clear();
		headerMap.clear();
	}

	public void addHeader(String columnName) {
		header.add(columnName);
		updateMap();
	}

	public void addHeaders(List<String> columnNames) {
		header.addAll(columnNames);
		updateMap();
	}

	/**
	 * Rebuilds both derived structures from scratch on every add and flags the owner that its
	 * format changed.
	 */
	private void updateMap() {
		headerMap.clear();
		filteredHeader.clear();
		for (int i = 0; i < header.size(); i++) {
			headerMap.put(header.get(i), i);
			filteredHeader.add(Support.filterToIdentifierWithPoint(header.get(i)));
		}
		if (db != null)
			db.formatChanged = true;
	}

	/**
	 * True for any name that is not an exact column name.
	 */
	public boolean isDigital(String name) {
		Integer i = headerMap.get(name);
		return i == null;
	}

	/**
	 * Tries the exact name first, then the part before the last space; for example, "Volt V" finds
	 * column "Volt". A name with no space, or with no match, gives -1.
	 */
	public int getIndex(String name) {
		Integer i = headerMap.get(name);
		if (i == null) {
			i = name.lastIndexOf(' ');
			if (i >= 0) {
				i = headerMap.get(name.substring(0, i));
			}
			if (i == null)
				return -1;
		}
		return (int) i;
	}

	/**
	 * A negative index maps to the pseudo name SampleNo; an index at or past columns() throws from
	 * List.get.
	 */
	public String getColumnName(int index) {
		if (index < 0)
			return "SampleNo";
		return header.get(index);
	}

	public String getColumnNameAsIdentifier(int index) {
		if (index < 0)
			return "SampleNo";
		return filteredHeader.get(index);
	}

	public int columns() {
		return header.size();
	}

	/**
	 * Takes the text before the first dot of each data column name, keeps each prefix once, and
	 * sorts them; for example, A.v, B.x, A.w give [A, B]. Names without a dot add nothing.
	 */
	public List<String> getSections() {
		List<String> list = new ArrayList<>();

		for (int k : getDataColumns()) {
			String s = header.get(k);
			int j = s.indexOf('.');
			if (j >= 0) {
				s = s.substring(0, j);
				boolean found = false;
				for (String ss : list) {
					if (ss.equals(s)) {
						found = true;
						break;
					}
				}
				if (!found) {
					list.add(s);
				}
			}
		}
		list.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		return list;
	}

	/**
	 * Lists all columns except the named index and time columns, sorted, so system columns such as
	 * minutes remain. With withSections, dotted names are dropped and the sorted section prefixes
	 * are appended after them; for example, time, V, A.x give [V, A].
	 */
	public List<String> getOptionalColumns(boolean withSections) {
		List<String> list = new ArrayList<>();

		String index = getIndexColumnName();
		String time = getTimeColumnName();

		for (String column : header) {
			int j=column.indexOf('.');
			if (column.equalsIgnoreCase(time)==false && column.equalsIgnoreCase(index)==false && (!withSections || j<0))
				list.add(column);
		}

		list.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		if (withSections)
			list.addAll(getSections());
		return list;
	}

	@Override
	public Iterator<String> iterator() {
		return header.iterator();
	}

}
