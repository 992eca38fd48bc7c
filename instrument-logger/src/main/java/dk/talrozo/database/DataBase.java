/*
 * The table that logging, charts, statistics and files share: a Header of column names, a Format
 * per column and a list of DataRow records. The logging thread appends rows while the Swing thread
 * reads them, so every count and read synchronizes on the database, and each append notifies the
 * table model. Files are written and read one line at a time in the delimiter and decimal point of
 * the current FileFormat; load lets the Header detect the format from the first line. Sample
 * ranges are given as text (see PaneHistogram.sampleTip) and are evaluated against the domain
 * column; a range from text follows the data as rows are added. While logging to disk the
 * optimizer keeps the table small by dropping every second row when it grows past
 * optimizeRows, since the file holds every row.
 */
package dk.talrozo.database;

import dk.talrozo.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class DataBase
{
  /**
   * Delimiter and decimal point of each file format: tab and ctab use a tab, us a comma and euro a
   * semicolon; ctab and euro write a comma as decimal point.
   */
  public static enum FileFormat
  {
    tab('\t','.'), ctab('\t',','), us(',','.'), euro(';',',');
    
    private final char delimiter;
    private final char decimalPoint;
    
    private FileFormat(char delimiter, char decimalPoint)
    {
      this.delimiter=delimiter;
      this.decimalPoint=decimalPoint;
    }
  }
  
  public static enum Slope
  {
    increasing, decreasing, unspecified
  }
  
  /**
   * Rows firstIndex (inclusive) to lastIndex (exclusive). A range made from sample text keeps the
   * text and evaluates it again whenever rows have been added or removed, so an empty last field
   * keeps meaning "to the end of data" while logging goes on. A range made from row numbers stays
   * fixed.
   */
  public static class DataBaseRange
  {
    private final DataBase db;
    private final int domainColumn;
    private final String first;
    private final String last;
    private int firstIndex;
    private int lastIndex;
    private long version = -1;
    
    private DataBaseRange(DataBase db, int firstIndex, int lastIndex)
    {
      this.db=db;
      this.domainColumn=-1;
      this.first=null;
      this.last=null;
      this.firstIndex=firstIndex;
      this.lastIndex=lastIndex;
    }
    
    /**
     * Evaluates the text at once, so bad text throws here.
     */
    private DataBaseRange(DataBase db, int domainColumn, String first, String last)
    {
      this.db=db;
      this.domainColumn=domainColumn;
      this.first=first;
      this.last=last;
      update();
    }
    
    private synchronized void update()
    {
      if (first==null) return;
      long v = db.version;
      if (v==version) return;
      int [] r = db.evaluateRange(domainColumn, first, last);
      firstIndex=r[0];
      lastIndex=r[1];
      version=v;
    }
    
    public synchronized int getFirstIndex()
    {
      update();
      return firstIndex;
    }
    
    public synchronized int getLastIndex()
    {
      update();
      return lastIndex;
    }
    
    public synchronized int samples()
    {
      update();
      return Math.max(0, lastIndex-firstIndex);
    }
    
    /**
     * Seconds from the first to the last row of the range on the time column; 0 without a time
     * column or with an empty range.
     */
    public synchronized double timespan()
    {
      update();
      int t = db.header.getTimeColumn();
      if (t<0 || lastIndex<=firstIndex) return 0;
      return db.getValue(lastIndex-1, t)-db.getValue(firstIndex, t);
    }
    
    @Override
    public String toString()
    {
      return getFirstIndex()+".."+getLastIndex();
    }
  }
  
  /**
   * Row count at which the optimizer drops every second row.
   */
  private static final int optimizeRows = 100000;
  
  final Header header;
  final Format format;
  final DataBaseTableModel dataBaseTableModel;
  /**
   * Set by Header whenever its names change and cleared by the table model when it has sent the
   * header event.
   */
  volatile boolean formatChanged = false;
  /**
   * Comma delimiter and '.' decimal point until a file is loaded or another format is chosen, the
   * same format Header falls back to for a line with neither tab nor semicolon.
   */
  FileFormat fileFormat = FileFormat.us;
  /**
   * Columns DataRow.load parses as h:m:s and as date-time; detected on the first row of a load and
   * reset by clear.
   */
  int loadTimeColumn = -1;
  int loadTimeDateColumn = -1;
  
  private final List<DataRow> rows = new ArrayList<DataRow>();
  /**
   * Counts changes of the row list, so text ranges know when to evaluate again.
   */
  private volatile long version = 0;
  private boolean optimizerStarted = false;
  private volatile boolean optimized = false;
  private final AtomicBoolean notifyPending = new AtomicBoolean(false);
  
  public DataBase()
  {
    header = new Header(this);
    format = new Format(this);
    dataBaseTableModel = new DataBaseTableModel(this);
  }
  
  public Header header()
  {
    return header;
  }
  
  public Format format()
  {
    return format;
  }
  
  public DataBaseTableModel getTableDataModel()
  {
    return dataBaseTableModel;
  }
  
  public synchronized int rows()
  {
    return rows.size();
  }
  
  public int columns()
  {
    return header.columns();
  }
  
  public FileFormat getFileFormat()
  {
    return fileFormat;
  }
  
  public void setFileFormat(FileFormat fileFormat)
  {
    this.fileFormat=fileFormat;
  }
  
  public char getDelimeter()
  {
    return fileFormat.delimiter;
  }
  
  public char getDecimalPoint()
  {
    return fileFormat.decimalPoint;
  }
  
  /**
   * Model events are queued once for any number of rows added before the event thread runs, so a
   * load or import does not flood it.
   */
  private void notifyModel()
  {
    if (notifyPending.compareAndSet(false, true))
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          notifyPending.set(false);
          dataBaseTableModel.changeNotification();
        }
      });
    }
  }
  
  //------------------------- rows and values -------------------------
  
  public synchronized DataRow getRow(int row)
  {
    return rows.get(row);
  }
  
  /**
   * Column -1 reads the row index, as DataRow does; a row outside the table reads NaN, since the
   * optimizer may shorten the table between a reader's count and its read.
   */
  public synchronized double getValue(int row, int column)
  {
    if (row<0 || row>=rows.size()) return Double.NaN;
    return rows.get(row).getValue(column);
  }
  
  /**
   * A row as wide as the table, filled with NaN (a missing value) and not yet added.
   */
  public DataRow getNewRow()
  {
    return getNewRow(Double.NaN);
  }
  
  public DataRow getNewRow(double fill)
  {
    return new DataRow(this, fill);
  }
  
  public void addRow(DataRow row)
  {
    synchronized(this)
    {
      row.setRowIndex(rows.size());
      rows.add(row);
      version++;
      if (optimizerStarted && rows.size()>=optimizeRows) optimize();
    }
    notifyModel();
  }
  
  public DataRow addRow()
  {
    return addRow(Double.NaN);
  }
  
  public DataRow addRow(double fill)
  {
    DataRow row = getNewRow(fill);
    addRow(row);
    return row;
  }
  
  /**
   * Appends a column to the header, to every row and to the formats; false when the name is
   * already there.
   */
  public boolean addExtraColumn(String name)
  {
    return addExtraColumn(name, Double.NaN);
  }
  
  public boolean addExtraColumn(String name, double fill)
  {
    synchronized(this)
    {
      if (!header.addExtraColumn(name)) return false;
      for(DataRow row : rows) row.addExtraColumn(fill);
      format.addExtraColumn();
    }
    notifyModel();
    return true;
  }
  
  public double [] getColumn(int column)
  {
    return getColumnRange(0, rows(), column);
  }
  
  public double [] getColumn(String column)
  {
    return getColumn(header.getIndex(column));
  }
  
  /**
   * Rows first (inclusive) to last (exclusive), clamped to the table; an empty array when nothing
   * is left.
   */
  public synchronized double [] getColumnRange(int first, int last, int column)
  {
    if (first<0) first=0;
    if (last>rows.size()) last=rows.size();
    if (last<=first) return new double[0];
    double [] data = new double[last-first];
    for(int i=first;i<last;i++) data[i-first]=rows.get(i).getValue(column);
    return data;
  }
  
  public double [] getColumnRange(DataBaseRange range, int column)
  {
    return getColumnRange(range.getFirstIndex(), range.getLastIndex(), column);
  }
  
  /**
   * The row whose value in the column is nearest to value, the first one on a tie; -1 when the
   * table is empty. NaN values are skipped.
   */
  public synchronized int findSampleIndex(int column, double value)
  {
    int index = -1;
    double best = Double.MAX_VALUE;
    for(int i=0;i<rows.size();i++)
    {
      double d = Math.abs(rows.get(i).getValue(column)-value);
      if (d<best)
      {
        best=d;
        index=i;
      }
    }
    return index;
  }
  
  public int findSampleIndex(String column, double value)
  {
    return findSampleIndex(header.getIndex(column), value);
  }
  
  /**
   * Increasing when no value falls more than tolerance below the highest value before it and the
   * last value is above the first; decreasing likewise the other way; unspecified otherwise, also
   * for fewer than two values. NaN values are skipped.
   */
  public synchronized Slope getSlope(int column, double tolerance)
  {
    boolean increasing = true;
    boolean decreasing = true;
    double first = Double.NaN;
    double last = Double.NaN;
    double high = 0;
    double low = 0;
    for(DataRow row : rows)
    {
      double v = row.getValue(column);
      if (Double.isNaN(v)) continue;
      if (Double.isNaN(first))
      {
        first=high=low=v;
      } else
      {
        if (v<high-tolerance) increasing=false;
        if (v>low+tolerance) decreasing=false;
        if (v>high) high=v;
        if (v<low) low=v;
      }
      last=v;
    }
    if (increasing && last>first) return Slope.increasing;
    if (decreasing && last<first) return Slope.decreasing;
    return Slope.unspecified;
  }
  
  //------------------------- ranges -------------------------
  
  /**
   * All rows, following the table as it grows.
   */
  public DataBaseRange getRange()
  {
    return new DataBaseRange(this, -1, "", "");
  }
  
  /**
   * Rows first (inclusive) to last (exclusive), clamped to the table.
   */
  public synchronized DataBaseRange getRange(int first, int last)
  {
    if (first<0) first=0;
    if (last>rows.size()) last=rows.size();
    return new DataBaseRange(this, first, last);
  }
  
  /**
   * Reads the first and last fields as PaneHistogram.sampleTip describes: empty for all data,
   * seconds from the start, h:m:s, a number with h or m for hours or minutes, #n for sample n,
   * a leading '-' to count from the end of data, and in the last field only a leading 'w' for a
   * width after the first sample (w#n for n samples). Times are values of the domain column and
   * pick the nearest sample; the last field names the last sample included. Bad text throws
   * IllegalArgumentException.
   */
  public DataBaseRange getRange(int domainColumn, String first, String last)
  {
    return new DataBaseRange(this, domainColumn, first==null?"":first, last==null?"":last);
  }
  
  /**
   * The one sample the text names, read as a first field; empty text gives all rows.
   */
  public synchronized DataBaseRange getRangePosition(int domainColumn, String text)
  {
    String s = (text==null)?"":text.trim().toLowerCase();
    if (s.length()==0) return getRange(0, rows.size());
    if (s.startsWith("w")) throw new IllegalArgumentException("Width is only allowed in the last field <"+text+">");
    int p = clamp(position(domainColumn, s));
    return new DataBaseRange(this, p, Math.min(p+1, rows.size()));
  }
  
  private synchronized int [] evaluateRange(int domainColumn, String firstText, String lastText)
  {
    String f = firstText.trim().toLowerCase();
    String l = lastText.trim().toLowerCase();
    int first = 0;
    if (f.length()>0)
    {
      if (f.startsWith("w")) throw new IllegalArgumentException("Width is only allowed in the last field <"+firstText+">");
      first = clamp(position(domainColumn, f));
    }
    int last = rows.size();
    if (l.length()>0)
    {
      if (l.startsWith("w"))
      {
        String w = l.substring(1).trim();
        if (w.startsWith("#")) last = first+parseCount(w.substring(1));
        else
        {
          double t = parseTime(w);
          last = findSampleIndex(domainColumn, getValue(first, domainColumn)+t)+1;
        }
      } else last = position(domainColumn, l)+1;
      last = clamp(last);
    }
    return new int[] {first, last};
  }
  
  private int clamp(int index)
  {
    if (index<0) return 0;
    if (index>rows.size()) return rows.size();
    return index;
  }
  
  /**
   * The sample that one field (without 'w') names; may lie outside the table.
   */
  private int position(int domainColumn, String s)
  {
    boolean fromEnd = s.startsWith("-");
    if (fromEnd) s = s.substring(1).trim();
    int n = rows.size();
    if (s.startsWith("#"))
    {
      int k = parseCount(s.substring(1));
      return fromEnd? n-1-k: k;
    }
    double t = parseTime(s);
    double v = fromEnd? getValue(n-1, domainColumn)-t: getValue(0, domainColumn)+t;
    return findSampleIndex(domainColumn, v);
  }
  
  private static int parseCount(String s)
  {
    s = s.trim();
    if (!s.matches("[0-9]+")) throw new IllegalArgumentException("Invalid sample number <"+s+">");
    return Integer.parseInt(s);
  }
  
  /**
   * Seconds, h:m:s, or a number followed by h or m.
   */
  private static double parseTime(String s)
  {
    s = s.trim();
    double scale = 1;
    if (s.endsWith("h")) scale = 3600;
    else if (s.endsWith("m")) scale = 60;
    if (scale!=1) s = s.substring(0, s.length()-1).trim();
    if (s.length()==0 || s.startsWith("-") || s.startsWith("+")) throw new IllegalArgumentException("Invalid time <"+s+">");
    try
    {
      return StringUtil.parseHMS(s)*scale;
    } catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("Invalid time <"+s+">");
    }
  }
  
  //------------------------- optimizer -------------------------
  
  /**
   * Called when logging to disk starts: from now on the table is thinned as it grows, since the
   * file keeps every row.
   */
  public synchronized void startOptimizer()
  {
    optimizerStarted = true;
  }
  
  /**
   * True once rows have been dropped, so the table no longer holds all the logged data and is not
   * to be saved or exported; clear ends it.
   */
  public boolean isOptimizing()
  {
    return optimized;
  }
  
  /**
   * Keeps every second row and the newest row, and numbers the rows again.
   */
  private void optimize()
  {
    List<DataRow> keep = new ArrayList<DataRow>();
    int n = rows.size();
    for(int i=0;i<n;i++) if (i%2==0 || i==n-1) keep.add(rows.get(i));
    rows.clear();
    rows.addAll(keep);
    for(int i=0;i<rows.size();i++) rows.get(i).setRowIndex(i);
    version++;
    optimized = true;
  }
  
  //------------------------- whole table -------------------------
  
  /**
   * Empties rows, header and formats and stops the optimizer; the file format stays.
   */
  public void clear()
  {
    synchronized(this)
    {
      rows.clear();
      header.clear();
      format.clear();
      loadTimeColumn = -1;
      loadTimeDateColumn = -1;
      optimizerStarted = false;
      optimized = false;
      formatChanged = true;
      version++;
    }
    notifyModel();
  }
  
  /**
   * Replaces the table with an empty one whose columns are the names in the text, separated by
   * tab, semicolon or comma as in a file's first line. The file format is kept.
   */
  public void initColumnNams(String columns)
  {
    clear();
    FileFormat ff = fileFormat;
    header.load(columns);
    fileFormat = ff;
    format.assign();
  }
  
  /**
   * Replaces the table with lines of delimited text. With names, every line is a row and the
   * names (and their delimiter) make the header; without names the first line is the header. With
   * addIndex an "index" column numbering the rows from 0 is added at the end, unless the table
   * has one.
   */
  public void loadFromList(List<String> data, String names, boolean addIndex)
  {
    clear();
    int start = 0;
    if (names!=null) header.load(names);
    else if (data.size()>0)
    {
      header.load(data.get(0));
      start = 1;
    }
    format.assign();
    for(int i=start;i<data.size();i++)
    {
      DataRow row = getNewRow();
      row.load(data.get(i));
      addRow(row);
    }
    if (addIndex && addExtraColumn("index"))
    {
      int c = header.getIndex("index");
      for(int i=0;i<rows();i++) getRow(i).setValue(c, i);
    }
  }
  
  /**
   * Clears the table and reads the file: the first line through Header.load, which also sets the
   * file format, then one row per line through DataRow.load, adding each row before the next is
   * read so time columns are detected on the first row.
   */
  public void load(File file) throws IOException
  {
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    try
    {
      clear();
      String line = br.readLine();
      if (line==null) return;
      header.load(line);
      format.assign();
      DataRow row = getNewRow();
      while (row.load(br))
      {
        addRow(row);
        row = getNewRow();
      }
    } finally
    {
      br.close();
    }
  }
  
  private synchronized List<DataRow> rowsCopy()
  {
    return new ArrayList<DataRow>(rows);
  }
  
  private BufferedWriter openWriter(File file) throws IOException
  {
    return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)), 32768);
  }
  
  /**
   * Header line and rows in the current file format.
   */
  public void save(File file) throws IOException
  {
    List<DataRow> list = rowsCopy();
    BufferedWriter bw = openWriter(file);
    try
    {
      header.save(bw);
      for(DataRow row : list) row.save(bw);
    } finally
    {
      bw.close();
    }
  }
  
  /**
   * The table as the body of a Java array declaration, closed by "};".
   */
  public void saveJavaInt(File file) throws IOException
  {
    List<DataRow> list = rowsCopy();
    BufferedWriter bw = openWriter(file);
    try
    {
      header.saveJavaInt(bw);
      for(int i=0;i<list.size();i++) list.get(i).saveJavaInt(bw, i==list.size()-1);
      bw.write("};\n");
    } finally
    {
      bw.close();
    }
  }
  
  public void saveJavaLong(File file) throws IOException
  {
    List<DataRow> list = rowsCopy();
    BufferedWriter bw = openWriter(file);
    try
    {
      header.saveJavaLong(bw);
      for(int i=0;i<list.size();i++) list.get(i).saveJavaLong(bw, i==list.size()-1);
      bw.write("};\n");
    } finally
    {
      bw.close();
    }
  }
  
  public void saveJavaFloat(File file) throws IOException
  {
    List<DataRow> list = rowsCopy();
    BufferedWriter bw = openWriter(file);
    try
    {
      header.saveJavaFloat(bw);
      for(int i=0;i<list.size();i++) list.get(i).saveJavaFloat(bw, i==list.size()-1);
      bw.write("};\n");
    } finally
    {
      bw.close();
    }
  }
  
  public void saveJavaDouble(File file) throws IOException
  {
    List<DataRow> list = rowsCopy();
    BufferedWriter bw = openWriter(file);
    try
    {
      header.saveJavaDouble(bw);
      for(int i=0;i<list.size();i++) list.get(i).saveJavaDouble(bw, i==list.size()-1);
      bw.write("};\n");
    } finally
    {
      bw.close();
    }
  }
  
}
