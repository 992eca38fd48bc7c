/*
 * Converts rows of CSV text into double, int or String arrays, optionally keeping only some
 * columns through a CSVSelect and only the rows for which a Script expression is true. The
 * overloads that take a column string treat row 0 of a CSVFile as the header, build a CSVSelect
 * from it and pass the remaining rows to the CSVSelect overloads. Those overloads call the
 * single-line parsers once per row. When unset, the decimal point is guessed from the first line
 * parsed and then kept for later lines. smoothValue and swapArray post-process the resulting
 * matrices.
 */
package dk.talrozo.csv;

import dk.talrozo.script.Script;
import dk.talrozo.vars.Var;

import java.util.Arrays;

public class CSVDataParser {

	/**
	 * 0 means unknown: the first parseToDouble(CSVLine) call fills it by guessing, and every later
	 * line on this instance reuses that guess.
	 */
	char decimalPoint = 0;

	public char getDecimalPoint() {
		return decimalPoint;
	}

	public void setDecimalPoint(char decimalPoint) {
		this.decimalPoint = decimalPoint;
	}

	/**
	 * Counts every comma and dot across all fields; ',' wins only when strictly more frequent, so
	 * a tie or a line with neither gives '.'. Example: "1,5", "2,25", "3.0" gives comma 2 and
	 * point 1, so ','.
	 */
	private void guessDecimalPoint(CSVLine fields){
		int comma = 0;
		int point = 0;
		for (String s:fields)
			for (int i = 0;i < s.length();i++)
				switch(s.charAt(i)){
				case ',':comma++;break;
				case '.':point++;break;
				}
		if (comma>point)decimalPoint = ',';else decimalPoint='.';
	}

	public double[] parseToDouble(CSVLine fields) {
		if (decimalPoint == 0)	guessDecimalPoint(fields);
		double [] data = new double[fields.size()];
		for (int i = 0;i < fields.size();i++){
			String value = fields.get(i);
			// Turning the chosen decimal character into '.' lets Double.valueOf read it;
			// Double.valueOf throws NumberFormatException on text it cannot parse, including a
			// blank field.
			if (decimalPoint != '.' && decimalPoint != 0)value = value.replace(decimalPoint, '.');
			value = value.replace(',', '.');
			data[i] = Double.valueOf(value);
		}
		return data;
	}

	public int[] parseToInt(CSVLine fields) {
		int [] data = new int[fields.size()];
		for (int i = 0;i < fields.size();i++){
			String value = fields.get(i);
			// Integer.valueOf throws NumberFormatException on non-integer text such as "1.5" or a
			// blank field.
			data[i] = Integer.valueOf(value);
		}
		return data;
	}

	public String[] parseToString(CSVLine fields) {
		String [] data = new String[fields.size()];
		for (int i = 0;i < fields.size();i++){
			data[i] = fields.get(i);
		}
		return data;
	}

	/**
	 * isFilter needs this set; each filtering parse call creates a new Script before its row loop
	 * and reuses it for every row of that call.
	 */
	private Script script = null;
	public double[][] parseToDouble(CSVFile list, CSVSelect select,String columnsFilter){
		return parseToDouble(list, select, list.size(), columnsFilter);
	}

	/**
	 * Pairs header i with field i by position, binds each pair as a script variable named by the
	 * header, then evaluates the filter expression as a boolean.
	 */
	private boolean isFilter(CSVLine entry, CSVLine headers,String filter){
		for (int i=0;i<headers.size();i++){
			script.addLocalVar(Var.createValueAuto(headers.get(i), entry.get(i)));
		}
		return script.expression(filter).asBoolean();
	}
	
	/**
	 * An entries value of zero, below zero or above list.size() means all rows; for example, 100
	 * rows with entries 0 gives 100.
	 */
	public double [][] parseToDouble(CSVFile list, CSVSelect select, int entries, String columnsFilter){
		if (entries <= 0 || entries > list.size())
			entries = list.size();
		double [][] data = new double[entries][];
		int nn = 0;

		if (columnsFilter != null && columnsFilter.length() > 0) {
			script = new Script();
			for (int n = 0;n < entries;n++){
				CSVLine fields = list.get(n);
				// The filter sees the full row and all column names, while only the selected
				// columns are parsed, so a filter may test columns that are absent from the
				// output.
				if (isFilter(fields, select.getAllColumnNames(), columnsFilter)) {
					data[nn] = parseToDouble(select.select(fields));
					nn++;
				}
			}
			// Shrinks the array to the rows that matched; otherwise the unmatched slots at the end
			// would stay null.
			data = Arrays.copyOf(data, nn);
			return data;
		}

		// Without a filter, each of the first entries rows gives one output row, in input order.
		for (int n = 0;n < entries;n++){
			CSVLine fields = list.get(n);
			data[n] = parseToDouble(select.select(fields));
		}

		return data;
	}

	/**
	 * Drops any row in which a selected field is blank after trimming, before the filter is tried,
	 * so blanks never reach Double.valueOf. Example: selected fields "1" and " " skip that row.
	 */
	public double[][] parseToDoubleIgnoreEmpty(CSVFile list, CSVSelect select, int entries,String columnsFilter){
		if (entries <= 0 || entries > list.size())
			entries = list.size();
		double [][] data = new double[entries][];
		int nn = 0;

		boolean noFilter = (columnsFilter == null || columnsFilter.length() == 0);
		if (!noFilter) script = new Script();
		for (int n = 0;n < entries;n++){
			CSVLine allFields = list.get(n);
			CSVLine fields = select.select(allFields);
			// Check columns for empty content
			boolean isEmpty = false;
			for (int i=0;i < fields.size() && !isEmpty;i++){
				isEmpty = fields.get(i).trim().length() == 0;
			}
			// Short-circuit order means isFilter runs only for non-empty rows, and only when a
			// filter is given.
			if (!isEmpty && (noFilter || isFilter(allFields, select.getAllColumnNames(), columnsFilter))) {
				data[nn++] = parseToDouble(fields);
			}
		}

		data = Arrays.copyOf(data, nn);
	 	return data;
	}

	/**
	 * Parses every row with no entries limit and no filter.
	 */
	public int [][] parseToInt(CSVFile list, CSVSelect select){
		int [][] data = new int[list.size()][];
		int n = 0;
		for (CSVLine fields:list){
			data[n] = parseToInt(select.select(fields));
			n++;
		}
		return data;
	}

	public String [][] parseToString(CSVFile list, CSVSelect select){
		String [][] data = new String[list.size()][];
		int n = 0;
		for (CSVLine fields:list){
			data[n] = parseToString(select.select(fields));
			n++;
		}
		return data;
	}

	public double [][] parseToDouble(CSVFile list, String columns, String columnsFilter){
		// Row 0 supplies the column names, and getWithoutHeader passes only the later rows, so the
		// header is never parsed as data.
		return parseToDouble(list.getWithoutHeader(), new CSVSelect(columns, list.get(0)), columnsFilter);
	}

	public double [][] parseToDouble(CSVFile list, String columns, int entries, String columnsFilter){
		return parseToDouble(list.getWithoutHeader(), new CSVSelect(columns, list.get(0)), entries, columnsFilter);
	}

	public double[][] parseToDoubleIgnoreEmpty(CSVFile list, String columns, String columnsFilter){
		// entries 0 means all rows.
		return parseToDoubleIgnoreEmpty(list.getWithoutHeader(), new CSVSelect(columns, list.get(0)), 0, columnsFilter);
	}

	public double [][] parseToDoubleIgnoreEmpty(CSVFile list, String columns, int entries, String columnsFilter){
		return parseToDoubleIgnoreEmpty(list.getWithoutHeader(), new CSVSelect(columns, list.get(0)), entries, columnsFilter);
	}

	public int [][] parseToInt(CSVFile list, String columns){
		return parseToInt(list.getWithoutHeader(), new CSVSelect(columns, list.get(0)));
	}

	public String [][] parseToString(CSVFile list, String columns){
		return parseToString(list.getWithoutHeader(), new CSVSelect(columns, list.get(0)));
	}

	/**
	 * Replaces column index with a centred moving average over rows i-n to i+n, where n is
	 * avgPoints/2 but at least 1. The window is clipped at both ends, and the sum is divided by
	 * the number of rows actually used. Example: avgPoints 5 gives n 2, so row 0 averages rows 0
	 * to 2. Other columns are copied, and the width is taken from row 0.
	 */
	public double [][] smoothValue(double [][] source, int index, int avgPoints){
		if (source == null || source.length == 0 || source[0] == null || source[0].length == 0) return source;
		double [][] dest = new double[source.length][source[0].length];
		int n = avgPoints / 2;
		// avgPoints 0 or 1 would give n 0 and no smoothing, so the smallest window is three rows.
		if (n == 0) n++;
		for (int j = 0;j < source[0].length;j++){
			if (j == index){
				for (int i = 0;i < source.length;i++){
					double sum = 0;
					int x = 0;
					for (int k = i - n;k <= i + n;k++){
						if (k < 0 || k >= source.length) continue;
						sum += source[k][j];
						x++;
					}
					dest[i][j] = sum / x;
				}
			}
			else{
				for (int i = 0;i < source.length;i++){
					dest[i][j] = source[i][j];
				}
			}
		}
		return dest;
	}

	/**
	 * Transposes the matrix, so a 3x2 input becomes 2x3 and each output row holds one column's
	 * series; the width is taken from row 0.
	 */
	public double [][] swapArray(double [][] source){
		if (source == null || source.length == 0 || source[0] == null || source[0].length == 0) return source;
		double [][] dest = new double[source[0].length][source.length];
		for (int i = 0;i < source.length;i++){
			for (int j = 0;j < source[0].length;j++){
				dest[j][i] = source[i][j];
			}
		}
		return dest;
	}
}
