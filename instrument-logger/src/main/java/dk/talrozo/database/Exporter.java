/*
 * Exports rows of the shared DataBase to a delimited text file, letting the user choose which
 * columns appear, in what order, under what names and in which number or date format, and how the
 * rows are thinned. Each column's settings live in a ColumnExport held in one list that a Swing
 * table edits through the TableModel methods. export() turns the exported entries into Column
 * formatters, writes a header line, then writes rows chosen by the current reduce mode from the
 * selected range. The same settings can be saved to and loaded from a "key:value|" text file,
 * turned into "#Export..." script lines, or used to rewrite the database through a temporary file.
 */
package dk.talrozo.database;

import dk.talrozo.main.Main;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.script.Script;
import dk.talrozo.util.FileUtil;
import dk.talrozo.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The list of ColumnExport objects is both the rows of the editing table and the source for
 * export; its order is the column order in the output file.
 */
public class Exporter implements TableModel, Iterable<Exporter.ColumnExport> {
	
	private List<ColumnExport> columnExport = new ArrayList<ColumnExport>();
	private List<TableModelListener> listeners = new ArrayList<TableModelListener>();
	private List<ColumnChangeListener> columnChangeListeners = new ArrayList<ColumnChangeListener>();
	private DataBase db = null;
	
	/**
	 * Starts as whatever range the shared database reports; setRange replaces it with a range
	 * found from the domain column and the first and last entries.
	 */
	private DataBase.DataBaseRange range = Support.dataBase.getRange();
	private ReduceFormat reduceFormat = ReduceFormat.AllData;
	private int samples = 10000;
	private String firstEntry = "";
	private String lastEntry = "";
	private String changeColumn = "";
	private double changeValue = 0.0;
	private int domainColumn;
	/**
	 * Counts written rows during one export or dry run; the Reindex format prints this counter as
	 * the column value.
	 */
	private int outputRow = 0;
	private String formula = "";
	private static Exporter exporter = null;
	private Script script = null;
	private boolean formulaError = false;
	// The | delimiter in the formula is replaced with this when the format is saved to file:
	private final String deliReplacement = "#OROPERATOR#"; 
	
	/**
	 * Lazily builds one shared instance for Support.dataBase; resetExporter drops it so the next
	 * call builds a fresh one from the current header.
	 */
	public static synchronized Exporter getExporter() {
		if (exporter == null)  {
			exporter = new Exporter(Support.dataBase, Support.dataBase.header().getDomainColumn());
		}
		return exporter;
	}
	
	public void addChangeListener(ColumnChangeListener arg0) {
		columnChangeListeners.add(arg0);
	}
	
	private void fireChange() {
		for (ColumnChangeListener l : columnChangeListeners) {
			l.update();
		}
	}
	
	public static synchronized void resetExporter() {
		exporter = null;
	}
	
	public static interface ColumnChangeListener {
		public void update();
	}
	
	public enum ExportFormat {
		Full,
		MinusFull,
		Display,
		Custom,
		ymdhms,
		ymd_hms,
		ymd,
		hms,
		SystemShort,
		System,
		SystemLong,
		Split,
		SplitSystem,
		Reindex;
	}
	
	public enum ReduceFormat {
		AllData,
		ReduceBySampling,
		ReduceByAveraging,
		ReduceOnChange,
		ReduceByFormula
	}
	
	private static String[] exportFormatText = { 
		"Full",
		"- Full",
		"Display",
		"Custom",
		"ymdhms",
		"ymd h:m:s",
		"ymd",
		"h:m:s",
		"Short",
		"System",
		"Long",
		"Split",
		"Split system",
		"Reindex"
	};
	
	
	/**
	 * Finds the display text by walking the enum in declaration order, so exportFormatText must
	 * keep exactly the same order and length as ExportFormat.
	 */
	public String getFormatName(ExportFormat ef) {
		int i = 0;
		for (ExportFormat e : ExportFormat.values()) {
			if (e == ef) {
				return exportFormatText[i];
			}
			i++;
		}
		return "";
	}
	
	public class ColumnExport {
		String originalName;
		String exportName;
		boolean export;
		ExportFormat format;
		String customFormat;
		
		/**
		 * A line with a "|" is a saved "key:value|" record as written by toString; any other line
		 * is taken as a bare column name and gets the defaults: exported, no new name, Full
		 * format.
		 */
		ColumnExport(String line) {
			if (line.contains("|")) {
				for (Support.ConfigLineElement element : (new Support.ConfigLineSplitter(line))) {
					if (element.name.equalsIgnoreCase("OriginalName")) {
						originalName = element.value.trim();
					} else if (element.name.equalsIgnoreCase("exportName")) {
						exportName = element.value.trim();
					} else if (element.name.equalsIgnoreCase("export")) {
						this.export = !element.value.trim().equals("0");
					} else if (element.name.equalsIgnoreCase("format")) {
						setFormat(element.value.trim());
					} else if (element.name.equalsIgnoreCase("custom")) {
						customFormat = element.value.trim();
					} 
				} 
			} else {
				originalName = line;
				exportName = "";
				export = true;
				format = ExportFormat.Full;
				customFormat = "";
			}
		} 
		
		/**
		 * Default means the column is written under its own name in Full format; generateScript
		 * emits no per-column statement for such columns unless all formats are requested.
		 */
		public boolean isDefault() {
			if (exportName.length() == 0 && format.equals(ExportFormat.Full)) {
				return true;
			} else {
				return false;
			}
		}

		private boolean nameUnchanged(String originalName, String exportName) {
			if (exportName.length() == 0) {
				return true;
			} else {
				return originalName.equals(exportName);
			}
		}

		/**
		 * Reports whether exporting this column and loading the file back keeps it readable.
		 * Columns left out always pass and Custom formats never do. dateTime passes with Full
		 * format, or with System format when its name is unchanged; time needs Full or Display and
		 * an unchanged name; index needs an unchanged name; a digital column fails in Display
		 * format.
		 */
		public boolean canReload() {
			if (!export) {
				return true;
			}
			if (format.equals(ExportFormat.Custom)) {
				return false;
			}
			if (originalName.equals("dateTime")) {
				if (format.equals(ExportFormat.Full) || 
						format.equals(ExportFormat.System) && nameUnchanged(originalName,
								exportName)) {
					return true;
				}
				return false;
			}
			if (originalName.equals("time")) {
				if ((format.equals(ExportFormat.Full) || 
					format.equals(ExportFormat.Display)) && nameUnchanged(originalName, 
						exportName)) { 
						return true; 
				}
				return false;
			}
			if (originalName.equals("index")) {
				if (nameUnchanged(originalName, exportName)) { 
					return true;
				}
				return false;
			}
			if (format.equals(ExportFormat.Display) && isDigital()) {
				return false;
			}
			return true;
		}

		/**
		 * Builds one "#ExportColumn" line. Example: dateTime in ymd format with no export name,
		 * model false, gives: #ExportColumn dateTime "" ymd. An empty quoted name is written so
		 * that the format keeps its position as the third word.
		 */
		public String generateScript(boolean model) {
			StringBuilder sb = new StringBuilder();
			sb.append("#ExportColumn ");
			sb.append(originalName);
			if (model || exportName.length() > 0) {
				sb.append(' ');
				sb.append(Support.conditionalQuote(exportName));
			} else if (!format.equals(ExportFormat.Full)) {
				sb.append(" \"\""); // Set format without exportName
			}
			if (model || !format.equals(ExportFormat.Full)) {
				sb.append(' ');
				sb.append(format.name());
				if (format.equals(ExportFormat.Custom)) {
					sb.append(' ');
					sb.append(Support.conditionalQuote(customFormat));
				}
			}
			return sb.toString();
		}
 
		/**
		 * A column counts as digital when its value formatter reports at least one digital value;
		 * a name missing from the header is not digital.
		 */
		public boolean isDigital() {
			int i = db.header().getIndex(originalName);
			if (i < 0) {
				return false;
			}
			if (db.format().get(i).format.digitalValues() > 0) {
				return true;
			} else {
				return false;
			}
		}

		public String getOriginalName() {
			return originalName;
		}

		public String getExportName() {
			return exportName;
		}

		public boolean isExport() {
			return export;
		}

		public ExportFormat getFormat() {
			return format;
		}

		public String getCustomFormat() {
			return customFormat;
		}
		
		/**
		 * Accepts either the enum name or the display text, ignoring case, so both script input
		 * and combo box text work; "ymd h:m:s" and "ymd_hms" both select ymd_hms. Null, empty or
		 * unknown text leaves Full.
		 */
		public void setFormat(String value) {
			format = ExportFormat.Full;
			if (value == null || value.isEmpty()) {
				return;
			}
			int i = 0;
			for (ExportFormat ef : ExportFormat.values()) {
				if (value.equalsIgnoreCase(ef.toString())) {
					format = ef;
					return;
				}
				if (value.equalsIgnoreCase(exportFormatText[i++])) {
					format = ef;
					return;
				}
			}
		}

		public boolean isDateTime() {
			return originalName.equals("dateTime");
		}

		public boolean isTime() {
			return originalName.equals("time");
		}

		public boolean isIndex() {
			return originalName.equals("index");
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("originalName:");
			sb.append(originalName);
			sb.append("|");
			sb.append("exportName:");
			sb.append(exportName);
			sb.append("|");
			sb.append("export:");
			sb.append(export ? 1 : 0);
			sb.append("|");
			sb.append("format:");
			sb.append(format.name());
			sb.append("|");
			sb.append("custom:");
			sb.append(customFormat);
			sb.append("|");
			
			return sb.toString();
		}
	
	}
	
	/**
	 * Builds the first line of a saved format file; loadFormatFromFile recognises it because it
	 * starts with "first". The formula's own "|" characters are escaped so they do not split the
	 * record.
	 */
	private String getFormat() {
		StringBuilder sb = new StringBuilder();
		sb.append("first:");
		sb.append(firstEntry);
		sb.append("|");
		sb.append("last:");
		sb.append(lastEntry);
		sb.append("|");
		sb.append("reduce:");
		sb.append(reduceFormat.name());
		sb.append("|");
		sb.append("samples:");
		sb.append(samples);
		sb.append("|");
		sb.append("column:");
		sb.append(changeColumn);
		sb.append("|");
		sb.append("change:");
		sb.append(changeValue);
		sb.append("|");
		sb.append("formula:");
		sb.append(formula.replace("|", deliReplacement)); // Replace | delimeter with other values
		sb.append("|");
		return sb.toString();
	}
	
	

	/**
	 * Swaps the entries at row-1 and row: removing row-1 shifts the entry at row down one place,
	 * and reinserting at row puts the removed one after it. Row 0 cannot move up.
	 */
	public void moveUp(int row) {
		if (row <= 0) return;
		ColumnExport ce = columnExport.remove(row - 1);
		columnExport.add(row, ce);
	}

	/**
	 * Moves the entry at row one place later; the last row and negative rows are ignored.
	 */
	public void moveDown(int row) {
		if (row < 0 || row >= (columnExport.size() - 1)) return;
		ColumnExport ce = columnExport.remove(row);
		columnExport.add(row + 1, ce);
	}
	
	/**
	 * Parses the header line of a format file; keys not listed are ignored and a bad samples
	 * number throws NumberFormatException.
	 */
	private void setFormat(String line) {
		for (Support.ConfigLineElement element : (new Support.ConfigLineSplitter(line))) {
			if (element.name.equalsIgnoreCase("first")) {
				firstEntry = element.value.trim();
			} else  if (element.name.equalsIgnoreCase("last")) {
				lastEntry = element.value.trim();
			} else  if (element.name.equalsIgnoreCase("reduce")) {
				setReduceFormat(element.value.trim());
			} else  if (element.name.equalsIgnoreCase("samples")) {
				samples = Integer.parseInt(element.value.trim());
			} else  if (element.name.equalsIgnoreCase("column")) {
				changeColumn = element.value.trim();
			} else  if (element.name.equalsIgnoreCase("change")) {
				changeValue = StringUtil.parseDoubleEE(element.value);
			} else  if (element.name.equalsIgnoreCase("formula")) {
				// Turns the escape written by getFormat back into "|" before the formula is
				// stored.
				setFormula(element.value.replace(deliReplacement, "|")); // Restore the | delimeter
			} 
		}
	}
	
	private boolean isExportColumn(String name) {
		for (ColumnExport ce : columnExport) {
			if (ce.originalName.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Walks backwards so removing an entry does not shift the indices still to be checked. Columns
	 * new in the header are appended at the end and start excluded.
	 */
	public void adjustColumns() {
		// Remove columns that does no longer exist in data base 
		// and add new columns:
		for (int i = columnExport.size() - 1; i >= 0; i--) {
			if (db.header().getIndex(columnExport.get(i).originalName) < 0) {
				columnExport.remove(i);
			}
		}
		for (String columnName : db.header()) {
			if (!isExportColumn(columnName)) {
				ColumnExport ce = new ColumnExport(columnName);
				ce.export = false;
				columnExport.add(ce);
			}
		}
		changeNotification();
	}
	
	public String getFirstEntry() {
		return firstEntry;
	}

	public String getLastEntry() {
		return lastEntry;
	}

	/**
	 * Stores the entries as given and recomputes the row range from the domain column; the range
	 * is what export and the sample counts read.
	 */
	public void setRange(String first, String last) {
		this.firstEntry = first;
		this.lastEntry = last;
		range = db.getRange(domainColumn, first, last);
	}

	public ReduceFormat getReduceFormat() {
		return reduceFormat;
	}

	
	public void setReduceFormat(ReduceFormat reduceFormat) {
		this.reduceFormat = reduceFormat;
	}
	
	/**
	 * Matches a ReduceFormat name ignoring case; an unknown name keeps the current mode.
	 */
	public void setReduceFormat(String reduceFormat) {
		for (ReduceFormat rf : ReduceFormat.values()) {
			if (rf.name().equalsIgnoreCase(reduceFormat)) {
				setReduceFormat(rf);
				return;
			}
		}
	}

	public String getChangeColumn() {
		return changeColumn;
	}

	public void setChangeColumn(String column) {
		this.changeColumn = column;
	}

	public double getChangeValue() {
		return changeValue;
	}

	/**
	 * Only the size of the change matters, so the sign is dropped.
	 */
	public void setChangeValue(double changeValue) {
		this.changeValue = Math.abs(changeValue);
	}

	public int getSamples() {
		return samples;
	}

	public void setFormula(String formula) {
		this.formula = formula == null ? "" : formula.trim();
	}

	public String getFormula() {
		return formula;
	}
	
	public boolean isFormulaError() {
		return formulaError;
	}
	
	/**
	 * Requests under 10 are raised to 10.
	 */
	public void setSamples(int samples) {
		if (samples < 10) {
			samples = 10;
		}
		this.samples = samples;
	}

	public double getActualTime() {
		return range.timespan();
	}
	
	/**
	 * Starts with every header column exported in header order with default settings.
	 */
	public Exporter(DataBase db, int domainColumn) {
		this.db = db;
		this.domainColumn = domainColumn;
		for (String s : db.header()) {
			columnExport.add(new ColumnExport(s));
		}
	}
	
	
	// Set columns to export. 
	// If the string ends with a period (.), 
	// every column starting with that string is included.
	public void setColumns(List<String> columns) {
		// The old list is cleared, so only the named columns remain, in the order given. Names not
		// in the header are skipped; a prefix adds every data column starting with it.
		columnExport.clear();
		for (String s : columns) {
			if (s.endsWith(".")) {
				for (String ss : db.header().getDataColumnsList()) {
					if (ss.startsWith(s)) {
						columnExport.add(new ColumnExport(ss));
					}
				}
			} else {
				if (db.header().getIndex(s) >= 0) {
					columnExport.add(new ColumnExport(s));
				}
			}
		}
		changeNotification();
	}
	
	
	/**
	 * Only clears the export flag of columns already in the list; it never adds or removes
	 * entries.
	 */
	public void setColumnsExclude(List<String> columns) {
		for (String s : columns) {
			if (s.endsWith(".")) {
				for (String ss : db.header().getDataColumnsList()) {
					if (ss.startsWith(s)) {
						ColumnExport ce = getExportColumn(ss);
						if (ce != null) {
							ce.export = false;
						}
					}
				}
			} else {
				if (db.header().getIndex(s) >= 0) {
					ColumnExport ce = getExportColumn(s);
					if (ce != null) {
						ce.export = false;
					}
				}
			}
		}
		changeNotification();
	}
	
	
	/**
	 * Unknown column names are ignored. A column not yet listed is appended. The custom format is
	 * kept only when the resolved format is Custom, and the column is always switched on.
	 */
	public void setColumn(String name, String newName, String format, String customFormat) {
		if (db.header().getIndex(name) < 0) { 
			return;
		}
		ColumnExport ce = getExportColumn(name);
		if (ce == null) {
			ce = new ColumnExport(name);
			columnExport.add(ce);
		}
		ce.exportName = (newName != null) ? newName : "";
		ce.setFormat(format);
		ce.customFormat = (customFormat != null && ce.format.equals(ExportFormat.Custom)) ? customFormat : "";
		ce.export = true;
		changeNotification();
	}

	public void setReduceByAveraging1(int samples) {
		setReduceFormat(ReduceFormat.ReduceByAveraging);
		// The sample count is set on the shared instance from getExporter, which may differ from
		// this object.
		Exporter.getExporter().setSamples(samples);
	}

	public void setReduceOnChange1(String column, double change) {
		// Does nothing when the change column is not in the header, so the reduce mode is not
		// switched either.
		if (db.header().getIndex(column) < 0) { 
			return;
		}
		setReduceFormat(ReduceFormat.ReduceOnChange);
		Exporter.getExporter().setChangeColumn(column);
		Exporter.getExporter().setChangeValue(change);
	}

	private ColumnExport getExportColumn(String name) {
		for (ColumnExport e : columnExport) {
			if (e.getOriginalName().equals(name)) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Per-export formatter for one included column: resolves the header index once and builds any
	 * date or number formatter the chosen format needs.
	 */
	private class Column {
		int index;
		ColumnExport ce;
		char point = db.getDecimalPoint();
		private DateFormat sdf = null;
		private DateFormat sdfSplit = null;
		private DecimalFormat df = null;
		
		Column(ColumnExport ce) {
			index = db.header().getIndex(ce.originalName);
			this.ce = ce;
			if (ce.format == ExportFormat.Custom) {
				// A Custom pattern is a date pattern for dateTime and a DecimalFormat pattern for
				// any other column; the number form uses the database decimal point so it matches
				// the other columns.
				if (ce.originalName.equalsIgnoreCase("dateTime")) {
					sdf = new SimpleDateFormat(ce.customFormat);
				} else {
					df = new DecimalFormat(ce.customFormat);
					DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
					dfs.setDecimalSeparator(point);
					df.setDecimalFormatSymbols(dfs);
				}
			} else if (ce.format == ExportFormat.ymdhms) {
				sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			} else if (ce.format == ExportFormat.ymd_hms) {
				sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			} else if (ce.format == ExportFormat.hms) {
				sdf = new SimpleDateFormat("HH:mm:ss");
			} else if (ce.format == ExportFormat.ymd) {
				sdf = new SimpleDateFormat("yyyyMMdd");
			} else if (ce.format == ExportFormat.SystemShort) {
					sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
			} else if (ce.format == ExportFormat.System) {
				sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM);
			} else if (ce.format == ExportFormat.SystemLong) {
				sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG);
			} else if (ce.format == ExportFormat.Split) {
					sdf = new SimpleDateFormat("yyyyMMdd");
					sdfSplit = new SimpleDateFormat("HH:mm:ss");
			} else if (ce.format == ExportFormat.SplitSystem) {
					sdf = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
					sdfSplit = SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM);
			} else if (ce.format == ExportFormat.Full ||
					ce.format == ExportFormat.MinusFull ||
					ce.format == ExportFormat.Display ||
					ce.format == ExportFormat.Reindex) {
				// No buffers
			}
				
		}

		
		/**
		 * Split formats widen one column into several header cells: one per named bit of a digital
		 * column, headed as "name bitName", or "date" and "timeOfDay" for dateTime. Other columns
		 * under a Split format get an empty name.
		 */
		public String getColumnName(boolean quote) {
			StringBuilder sb = new StringBuilder();
			
			if (ce.format == ExportFormat.Split || ce.format == ExportFormat.SplitSystem) {
				if (ce.isDigital()) {
					ValueFormat.ValueFormatterDigital vfd = (ValueFormat.ValueFormatterDigital) db.format().get(index).format;
					for (int i = 0; i < vfd.digitalValues(); i++) {
						if (vfd.getValueName(i) != null) {
							if (sb.length() > 0) {
								sb.append(db.getDelimeter());
							}
							if (quote) { sb.append("\""); }
							sb.append((ce.exportName.length() == 0) ? ce.originalName : ce.exportName);
							sb.append(" ");
							sb.append(vfd.getValueName(i));
							if (quote) { sb.append("\""); }
						}
					}
				} else if (ce.isDateTime()) {
					if (quote) { sb.append("\""); }
					sb.append("date");
					if (quote) { sb.append("\""); }
					sb.append(db.getDelimeter());
					if (quote) { sb.append("\""); }
					sb.append("timeOfDay");
					if (quote) { sb.append("\""); }
				}
			} else {
				if (quote) { sb.append("\""); }
				sb.append((ce.exportName.length() == 0) ? ce.originalName : ce.exportName);
				if (quote) { sb.append("\""); }
			}
			
			return sb.toString();
		}
		
		/**
		 * Turns one value into text for the chosen format. The built-in formatters produce '.' and
		 * it is swapped for the database decimal point. Date formats read the value as seconds and
		 * scale it to the milliseconds DateFormat expects.
		 */
		public String formatData(double data) {
			switch (ce.getFormat()) {
				case Display:
					String s = db.format.formatDisplay(index, data);
					if (point != '.') {
						s = s.replace('.', point);
					}
					if (ce.isDigital()) {
						// Display text of a digital column is quoted so it stays one cell even if
						// it contains the delimiter.
						s = "\"" + s.trim() + "\"";
					}
					return s;
				case Full:
					s = db.format.formatFile(index, data);
					if (point != '.') {
						s = s.replace('.', point);
					}
					return s;
				case MinusFull:
					s = db.format.formatFile(index, -data);
					if (point != '.') {
						s = s.replace('.', point);
					}
					return s;
				case Custom:
				case ymdhms:
				case ymd_hms:
				case ymd:
				case hms:
				case SystemShort:
				case System:
				case SystemLong:
					if (sdf != null) {
						return sdf.format((long) (data * 1000.0));
					} else if (df != null) {
						return df.format(data);
					} else {
						return "";
					}
				case Split:
				case SplitSystem:
					// Writes a 1 or 0 for each named bit of the integer value. Example: value 5
					// with bits 0, 1 and 2 named gives 1, 0, 1 joined by the delimiter, matching
					// the cells from getColumnName.
					if (ce.isDigital()) {
						ValueFormat.ValueFormatterDigital vfd = (ValueFormat.ValueFormatterDigital) db.format().get(index).format;
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < vfd.digitalValues(); i++) {
							if (vfd.getValueName(i) != null) {
								long v = (long) data;
								if (sb.length() > 0) {
									sb.append(db.getDelimeter());
								}
								sb.append((v & (1 << i)) != 0 ? 1 : 0);
							}
						}
						return sb.toString();
					} else if (sdfSplit != null) {
						return sdf.format((long) (data * 1000.0)) +
								db.getDelimeter() +
								sdfSplit.format((long) (data * 1000.0));
					}
					break;
				case Reindex:
					return Integer.toString(outputRow);
			}
			return "";
		}
		
		public String getData(DataRow data) {
			return formatData(data.getValue(index));
		}

	}
	
	/**
	 * Names are quoted unless the delimiter is a tab. Lines end in CR LF, as data lines do.
	 */
	private String getHeader() {
		StringBuilder sb = new StringBuilder();
		
		for (Column c : column) {
			if (sb.length() > 0) {
				sb.append(db.getDelimeter());
			}
			sb.append(c.getColumnName(db.getDelimeter() != '\t'));
		}
		
		sb.append("\r\n");
		return sb.toString();
	}
	
	/**
	 * Filled by export before any rows are written; getHeader, getData and the save methods all
	 * read it.
	 */
	private Column[] column;
	
	private String getData(int row) {
		StringBuilder sb = new StringBuilder();
		DataRow data = db.getRow(row);
		for (Column c : column) {
			if (sb.length() > 0) {
				sb.append(db.getDelimeter());
			}
			sb.append(c.getData(data));
		}
		sb.append("\r\n");
		return sb.toString();
	}
	
	/**
	 * Picks n evenly spaced rows including both ends. Example: first 0, last 101, samples 11 gives
	 * nn 100 and n 11, rows 0, 10, ..., 100. nn is a long so i*nn cannot overflow int.
	 */
	private void saveSampling(BufferedWriter bw) throws IOException {
		int first = range.getFirstIndex();
		int last = range.getLastIndex();
		long nn = last - first - 1;
		int n = (int) nn;
		if (n > samples) {
			n = samples;
		}
		for (int i = 0; i < n; i++) {
			int ii = first + (int) (i * nn / (n - 1));
			bw.append(getData(ii));
			outputRow++;
		}
	}

	/**
	 * Sums every row into a buffer per column and writes the average each time the row reaches the
	 * next boundary saveLine*nn/samples+first. Example: rows 0..99 with 10 samples: the first line
	 * averages rows 0..10, boundaries follow every 10 rows, and rows 91..99 are written by the
	 * trailing block.
	 */
	private void saveAveraging(BufferedWriter bw) throws IOException {
		int first = range.getFirstIndex();
		int last = range.getLastIndex();
		long nn = last - first;
		
		double buffer[] = new double[column.length];
		if (samples > nn) {
			samples = (int) nn;
		}
		int avgCnt = 0;
		int saveLine = 1;
		int saveCnt = (int) (saveLine * nn / samples) + first;
		for (int row = first; row < last; row++) {
			DataRow data = db.getRow(row);
			for (int j = 0; j < column.length; j++) {
				// Averaging reads raw values by column index and formats the mean, so formats that
				// do not format the value, such as Reindex, behave as in formatData.
				buffer[j] += data.getValue(column[j].index);
			}
			avgCnt++;
			if (row >= saveCnt) {
				for (int j = 0; j < column.length; j++) {
					if (j > 0) {
						bw.append(db.getDelimeter());
					}
					bw.append(column[j].formatData(buffer[j] / avgCnt));
					buffer[j] = 0.0;
				}
				bw.append("\r\n");
				outputRow++;
				avgCnt = 0;
				saveCnt = (int) (++saveLine * nn / samples) + first;
			}
		}
		if (avgCnt > 0) {
			for (int j = 0; j < column.length; j++) {
				if (j > 0) {
					bw.append(db.getDelimeter());
				}
				bw.append(column[j].formatData(buffer[j] / avgCnt));
				buffer[j] = 0.0;
			}
			bw.append("\r\n");
		}
	}

	/**
	 * Writes a row whenever the change column moves at least changeValue from the last written
	 * value. Passing a null writer only counts rows, which getActualSamples uses.
	 */
	private void saveChanging(BufferedWriter bw) throws IOException {
		int first = range.getFirstIndex();
		int last = range.getLastIndex();
		long nn = last - first - 1;
		int n = (int) nn;
		int columnIndex = db.header().getIndex(changeColumn);
		if (columnIndex < 0) {
			return;
		}
		// Starting ten steps away makes the first row differ by at least the threshold for a
		// non-negative change value. Example: change 0.5 and first value 3.0 give 8.0, a
		// difference of 5.0, so row first is written.
		double vv = db.getValue(first, columnIndex) + changeValue * 10.0;
		for (int i = 0; i < n; i++) {
			double v = db.getValue(first + i, columnIndex);
			// The i == n-1 test forces the second-to-last row out, and the write after the loop
			// always adds the last row of the range.
			if (Math.abs(v - vv) >= changeValue || i == (n - 1)) {
				vv = v;
				if (bw != null) {
					bw.append(getData(first + i));
				}
				outputRow++;
			}
		}
		if (bw != null) {
			bw.append(getData(first + n));
		}
		outputRow++;
	}

	/**
	 * Binds every column of the row as a script variable named by its identifier form, then
	 * evaluates the formula as a boolean. Any exception marks formulaError and excludes the row
	 * instead of stopping the export. The row is read from Support.dataBase.
	 */
	public boolean calcFormula(int row) {
		script.getLocalVars().clear();
		try {
			double[] data = Support.dataBase.getRow(row).getRow();
			for (int i = 0; i < Support.dataBase.header().columns(); i++) {
				String name = Support.dataBase.header().getColumnNameAsIdentifier(i);
				double value = data[i];
				script.getLocalVars().getCreate(name).set(value);
			}
			return script.expression(formula).asBoolean();
		} catch (Exception e) {
			formulaError = true;
			return false;
		}
	}

	
	/**
	 * The script is created once and reused; formulaError is cleared here so it only reflects this
	 * run. The loop runs to i == n to cover rows first through last-1.
	 */
	private void saveFormula(BufferedWriter bw) throws IOException {
		if (script == null) {
			script = new Script();
		}
		formulaError = false;
		int first = range.getFirstIndex();
		int last = range.getLastIndex();
		long nn = last - first - 1;
		int n = (int) nn;
		for (int i = 0; i <= n; i++) { 
			if (calcFormula(first + i)) {
				if (bw != null) {
					bw.append(getData(first + i));
				}
				outputRow++;
			}
		}
	}

	/**
	 * Predicts how many data lines export will write under the same fallback rule. On-change and
	 * formula modes do a dry run with a null writer and return the counted outputRow; other modes
	 * return a count without reading rows.
	 */
	public int getActualSamples() {
		ReduceFormat rf = reduceFormat;
		int max = range.getLastIndex() - range.getFirstIndex();
		if ((rf == ReduceFormat.ReduceBySampling || rf == ReduceFormat.ReduceByAveraging) && samples > max) {
			rf = ReduceFormat.AllData;
		}
		outputRow = 0;

		switch (rf) {
			case AllData:
				return range.samples();
			case ReduceBySampling:
				return samples;
			case ReduceByAveraging:
				return samples;
			case ReduceOnChange:
				try { saveChanging(null); } catch (IOException e) {};
				return outputRow;
			case ReduceByFormula:
				try { saveFormula(null); } catch (IOException e) {};
				return outputRow;
		}
		return 0;
	}
	
	
	/**
	 * Builds one Column per exported entry in list order, then writes through a 32 KB buffer using
	 * the platform default charset. The writer is closed in the finally block, which also closes
	 * the file stream.
	 */
	public void export(File file) throws IOException {
		int n = 0;
		for (ColumnExport ce : columnExport) {
			if (ce.export) {
				n++;
			}
		}
		column = new Column[n];
		n = 0;
		for (ColumnExport ce : columnExport) {
			if (ce.export) {
				column[n++] = new Column(ce);
			}
		}
		
		OutputStream os = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(os);
		BufferedWriter bw = new BufferedWriter(osw, 32768);
		try {
			bw.append(getHeader());

			ReduceFormat rf = reduceFormat;
			int max = range.getLastIndex() - range.getFirstIndex();
			// Sampling or averaging with more samples than rows in the range would repeat or split
			// rows, so every row is written instead.
			if ((rf == ReduceFormat.ReduceBySampling || rf == ReduceFormat.ReduceByAveraging) && samples > max) {
				rf = ReduceFormat.AllData;
			}
		
			outputRow = 0;
			switch (rf) {
				case AllData:
					outputRow = 0;
					for (int i = range.getFirstIndex(); i < range.getLastIndex(); i++) {
						bw.append(getData(i));
						outputRow++;
					}
					break;
				case ReduceBySampling:
					saveSampling(bw);
					break;
				case ReduceByAveraging:
					saveAveraging(bw);
					break;
				case ReduceOnChange:
					saveChanging(bw);
					break;
				case ReduceByFormula:
					saveFormula(bw);
					break;
			}
		} finally {
			bw.close();
		}
	}

	public boolean canReload() {
		for (ColumnExport ce : columnExport) {
			if (!ce.canReload()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Exports to a temporary CSV, loads it back as the database, then resets the chart title,
	 * disables math, signals a table change and clears the exporter. The temp file is deleted in
	 * every case; an IOException is printed and reported as false.
	 */
	public boolean exportReload() {
		if (!canReload()) {
			return false;
		}
		try {
			File f = File.createTempFile("TestControllerExport", ".csv");
			try {
				export(f);
				db.load(f);
				Support.chartTitle = null;
				Support.math.disableAll();
				Main.changeDevicesOrTable(Support.UpdateType.ColumnsTable);
				Support.clearExporter();
			} finally {
				f.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public ColumnExport get(int no) {
		return columnExport.get(no);
	}
	
	@Override
	public void addTableModelListener(TableModelListener arg0) {
		listeners.add(arg0);
	}

	/**
	 * Sends the same whole-table event to every listener, so views reread all rows.
	 */
	public void changeNotification() {
		for (TableModelListener ml : listeners) {
			ml.tableChanged(new TableModelEvent(this));
		}
	}

	/**
	 * Five fixed columns: name, include flag, export name, format and custom format; the format
	 * cell is typed as JComboBox.
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
			case 0: return String.class;
			case 1: return Boolean.class;
			case 2: return String.class;
			case 3: return JComboBox.class;
			case 4: return String.class;
		}
		return null;
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0: return "Column";
			case 1: return "Include";
			case 2: return "Export name";
			case 3: return "Format";
			case 4: return "Custom format";
		}
		return null;
	}

	@Override
	public int getRowCount() {
		return columnExport.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		ColumnExport ce = columnExport.get(row);
		switch (column) {
			case 0: return ce.originalName;
			case 1: return ce.export;
			case 2: return ce.exportName;
			case 3: return getFormatName(ce.format);
			// The custom pattern is shown only for Custom format; "-" marks it as not applicable.
			case 4: return (ce.format == ExportFormat.Custom) ? ce.customFormat : "-";
		}
		return null;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		ColumnExport ce = columnExport.get(row);
		switch (column) {
			case 0: return false;
			case 1: return true;
			case 2: return true;
			case 3: return true;
			// The custom format cell opens only when the row uses Custom format.
			case 4: return ce.format == ExportFormat.Custom;
		}
		return false;
	}

	@Override
	public void removeTableModelListener(TableModelListener arg0) {
		listeners.remove(arg0);
	}

	/**
	 * Column 0 is read only and is ignored. Edits notify the ColumnChangeListeners, not the
	 * TableModelListeners.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		ColumnExport ce = columnExport.get(row);
		switch (column) {
			case 1: ce.export = (Boolean) value; break;
			case 2: ce.exportName = ((String) value).trim(); break;
			// The editor passes display text, which ColumnExport.setFormat also accepts.
			case 3: ce.setFormat((String) value); break;
			case 4: ce.customFormat = ((String) value).trim();  break;
		}
		fireChange();
	}

	@Override
	public Iterator<ColumnExport> iterator() {
		return columnExport.iterator();
	}
	
	/**
	 * Writes the header record, then one record per column in list order; a write failure is
	 * silently ignored.
	 */
	public void saveFormatToFile(File file) {
		List<String> list = new ArrayList<String>();
		list.add(getFormat());
		for (ColumnExport ce : columnExport) {
			list.add(ce.toString());
		}
		try {
			FileUtil.writeFile(file, list);
		} catch (IOException e) {
		}
	}
	
	
	/**
	 * Skips blank lines, lines starting with ";" and lines without "|". The header record is told
	 * apart by its "first" prefix. adjustColumns then matches the loaded columns to the current
	 * header; read errors are ignored.
	 */
	public void loadFormatFromFile(File file) {
		try {
			List<String> list = FileUtil.readFileAsList(file);
			columnExport.clear();
			for (String line : list) {
				line = line.trim();
				if (line.length() <= 0 || line.startsWith(";")) { 
					continue;
				}
				if (line.contains("|")) {
					if (line.startsWith("first")) {
						setFormat(line);
					} else {
						columnExport.add(new ColumnExport(line));
					}
				}
			}
			adjustColumns();
		} catch (IOException e) {
		}
	}
	
	public int includedColumns() {
		int n = 0;
		for (ColumnExport ce : columnExport ) {
			if (ce.export) {
				n++;
			}
		}
		return n;
	}
	
	/**
	 * True when the listed columns keep header order. A column missing from the header gives index
	 * -1, which is below the running index and returns false.
	 */
	public boolean isInSequence() {
		int i = 0;
		for (ColumnExport ce : columnExport) {
			int j = db.header().getIndex(ce.originalName);  
			if (j < i) {
				return false;
			}
			i = j;
		}
		return true;
	}
	
	public int isNonDefault() {
		int n = 0;
		for (ColumnExport ce : columnExport ) {
			if (ce.export) {
				if (!ce.isDefault()) {
					n++;
				}
			}
		}
		return n;
	}
	
	/**
	 * Picks the shortest column form. All default and in order gives a bare #ExportColumns with
	 * full per-column lines. At most three left out in order gives an exclude list. Few
	 * non-defaults and at most 12 columns give a name list. Otherwise every column is spelled out.
	 * Example: 10 columns in order with 8 included gives an exclude list of the other 2.
	 */
	public List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		int col; 
		boolean allColumnFormats = false;
		boolean model = false;
		
		col = db.header().columns();
		
		if (col == 0) {
			// No columns available, no script can be generated.
			return list;
		}

		list.add("#ExportInit");
		
		// Columns:
		if (includedColumns() == col && isInSequence() && isNonDefault() == 0) {
			// All columns in sequence with no format defined: Create an export statement without column names:
			list.add("#ExportColumns");
			allColumnFormats = true;
			model = true;
		} else if (includedColumns() > col - 4 && isInSequence()) {
			if (includedColumns() != col) {
				// Exclude list is shorter:
				StringBuilder sb = new StringBuilder();
				for (ColumnExport ce : columnExport) {
					if (!ce.export) {
						if (sb.length() > 0) {
							sb.append(' ');
						}
						sb.append(ce.originalName);
					}
				}
				sb.insert(0, "#ExportColumnsExclude ");
				list.add(sb.toString());
			}
		} else if (isNonDefault() <= col / 3 && includedColumns() <= 12) {
			// Create a list of column names:
			StringBuilder sb = new StringBuilder();
			for (ColumnExport ce : columnExport) {
				if (ce.export) {
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(ce.originalName);
				}
			}
			sb.insert(0, "#ExportColumns ");
			list.add(sb.toString());
		} else {
			// Too many non-defaults for a list, create individual export column statements:
			list.add("#ExportColumns");
			allColumnFormats = true;
		}
		
		// Create column export statements:
		for (ColumnExport ce : columnExport) {
			// In the other forms only columns whose name or format differs from the default need
			// their own statement.
			if (ce.export && (allColumnFormats || !ce.isDefault())) {
				list.add(ce.generateScript(model));
			}
		}
		
		// Samples:
		if (model || firstEntry.length() > 0 || lastEntry.length() > 0) {
			list.add("#ExportSamples " +
					 Support.conditionalQuote(firstEntry) + " " +
					 Support.conditionalQuote(lastEntry));
		}
		
		// Reduce:
		switch (reduceFormat) {
			case AllData:
				if (model) {
					list.add("#ExportReduce " + reduceFormat.name());
				}
				break;
			case ReduceBySampling:
				list.add("#ExportReduce " + reduceFormat.name() + " " +
						samples);
				break;
			case ReduceByAveraging:
				list.add("#ExportReduce " + reduceFormat.name() + " " +
						samples);
				break;
			case ReduceOnChange:
				list.add("#ExportReduce " + reduceFormat.name() + " " +
						changeColumn + " " + 
						StringUtil.formatDoubleEE(changeValue, false));
				break;
			case ReduceByFormula:
				list.add("#ExportReduce " + reduceFormat.name() + " " + 
						formula);
				break;
		}
		
		// Save table:
		list.add("#ExportTable myFileName");
		
		return list;
	}

}
