/*
 * Merges columns from a second data file into the current DataBase, lining up rows through a
 * shared reference column. When the current database has no rows, importData hands off to
 * loadTable, which copies the import rows one by one. Otherwise importTable looks for a mapping
 * from current row numbers to import row numbers. It first matches sequences of maxima, minima and
 * zero crossings, then matches reference values sampled at regular intervals, and finally falls
 * back to interpolating along a monotonic reference. The instance fields importDB, the column
 * indices, tolerance, slope and columns are set early in one import and read by the later helpers,
 * so those helpers rely on that call order. Failures set errorMessage through the error helpers,
 * which return false, and importData returns that message.
 */
package dk.talrozo.database;

import dk.talrozo.main.PopupFFTView;
import dk.talrozo.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Importer 
{
  /**
   * Kinds of feature points. Max and Min are turning points, ZeroDown and ZeroUp are sign changes,
   * and RefPoint is a sampled value; asLetter maps each kind to one letter so that feature
   * sequences can be compared as strings.
   */
  private static enum SlopePointType
    {
    Max, Min, ZeroDown, ZeroUp, Undef, RefPoint
    }
  
  private DataBase db=null; 
  /**
   * Both letter sequences must be at least this long before match tries to pair them.
   */
  private final int MinMatchLength = 2;
  /**
   * Rebuilt for each import by loadTable or importTable and then filled by setupColumnNames.
   */
  private List<Column> columns = null;
  private DataBase importDB=null;
  /**
   * Column indices stay -1 until resolved; a value of -1 later means that column is absent and is
   * skipped.
   */
  private int refColumnIndex = -1;
  private int importRefColumnIndex = -1;
  private int indexColumnIndex = -1;
  private int timeColumnIndex = -1;
  private int importTimeColumnIndex = -1;
  /**
   * Direction of the reference columns, set only in importTableBySlope; the isAbove and isBelow
   * helpers read it.
   */
  private DataBase.Slope slope=null;
  /**
   * Shared matching tolerance: importTable sets it to the narrower of the two 10% ranges, getSlope
   * raises it while probing, and findSlopePoints, checkMatch and findImportRefValue compare
   * against it.
   */
  private double tolerance = 0;
  private String errorMessage = "";
  
  public Importer(DataBase _db)
    {
    db = _db;
  }
  
  /**
   * Reads only the header of the file and returns its column names, or null for a null file; the
   * reader is closed in finally even when the load throws.
   */
  public static List<String> loadHeaders(File file) throws IOException
    {
    if(file==null) return null;
    DataBase importDB = new DataBase();
    InputStream            is = new FileInputStream(file);
    InputStreamReader isw = new InputStreamReader(is);
    BufferedReader          br = new BufferedReader(isw);
    try
      {
      importDB.header.load(br);
      return importDB.header.getColumnsList();
      }
    finally
      {
      br.close();
      }
    }
  
  /**
   * Any IOException is swallowed and turns into a null result.
   */
  public static List<String> loadHeaders(String fname)
    {
    try { return loadHeaders(new File(fname)); } catch(IOException e) { }
    return null;
    }
  
  /**
   * Pairs an import column with its destination column. A spec written as "import/dest" is split
   * at the first slash; without a slash both names are the same. The constructor reads both db and
   * importDB headers, so importDB must be loaded before any Column is built.
   */
  private class Column
    {
    String importName=null;       // The name of the column in the import data base
    String destName=null;         // The name of the column in the current data base
    int importColumnIndex = -1;   // Column index in import data base
    int destColumnIndex = -1;     // Column index in current data base
    int minNameIndex = 0;         // Name index for adjustments
    
    Column(String name)
      {
      int i = name.indexOf('/');
      if(i>=0)
        {
        importName = name.substring(0,i);
        destName   = name.substring(i+1);
        }
      else
        importName = destName = name;

      // Finds the first free suffix for the destination name; if "volt" and "volt_1" already
      // exist, the probe tries "volt", then "volt_1", then "volt_2", and leaves minNameIndex at 2.
      while(db.header.getIndex(destName+(minNameIndex==0? "":("_"+minNameIndex)))>=0)
        minNameIndex++;
        
      importColumnIndex = importDB.header().getIndex(importName);
      }
    
    /**
     * Appends "_n" only when n is nonzero; setupColumnNames passes one shared n to every column.
     */
    public void adjustName(int n)
      {
      destName = destName+(n==0? "":("_"+n));
      }
    
    /**
     * Creates the column filled with NaN and then looks its index up again; if the lookup fails,
     * destColumnIndex stays -1 and isValid reports it.
     */
    public void addName()
      {
      db.addExtraColumn(destName, Double.NaN);
      destColumnIndex = db.header().getIndex(destName);
      }
    
    /**
     * The checks run in a fixed order, and only the first failure is written to errorMessage.
     */
    public boolean isValid()
      {
      if(destName.isEmpty()) return errorEmptyField("Reference");
      if(importName.isEmpty()) return errorEmptyField("Import");
      if(importColumnIndex<0) return errorColumnNotFound("Import", importName);
      if(destColumnIndex<0) return errorColumnNotCreated("Reference", destName);
      return true;
      }
    
    @Override public String toString() 
      {
      return importName+"/"+destName+"  "+importColumnIndex+"/"+destColumnIndex;
      }
    }
  
  /**
   * Builds one Column per spec, then gives all of them the largest suffix any one needed so the
   * imported set shares a suffix. For example, with specs "a" and "b" while db already holds "b"
   * and "b_1", both become "a_2" and "b_2". It returns false at the first invalid column. The time
   * and index positions are read only after the new columns have been added.
   */
  private boolean setupColumnNames(List<String> dataColumns)
    {
    for(String n : dataColumns)
      columns.add(new Column(n));
    
    int n = 0;
    for(Column c:columns) if(c.minNameIndex>n) n = c.minNameIndex;
    for(Column c:columns)
      {
      c.adjustName(n); 
      c.addName();
      if(!c.isValid()) return false;
      }

    timeColumnIndex    = db.header().getTimeColumn();
    indexColumnIndex   = db.header().getIndexColumn();
    
    importTimeColumnIndex   = importDB.header().getTimeColumn();
    return true;
    }
  
  /**
   * Asks the database for a slope at the current tolerance first. If none is found, it measures
   * the column range over rows from index 1 and retries with tolerances of range/1000, 2/1000,
   * 4/1000 and 8/1000, doubling until the next step would reach range/100. The tolerance field
   * keeps the last value tried.
   */
  public DataBase.Slope getSlope(DataBase db, int columnIndex)
    {
    DataBase.Slope s = db.getSlope(columnIndex, tolerance);
    if(s!=DataBase.Slope.unspecified) return s;
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for(int i=1; i<db.rows(); i++)
      {
      double v = db.getValue(i, columnIndex);
      if(v>max) max = v;
      if(v<min) min = v;
      }
    double r = max-min;
    tolerance = r/1000;
    while(tolerance<r/100)
      {
      s = db.getSlope(columnIndex, tolerance);
      if(s!=DataBase.Slope.unspecified) return s;
      tolerance = tolerance*2;
      }
    return DataBase.Slope.unspecified;
    }
  
  /**
   * An IOException is printed to standard output and reported as "File not found".
   */
  public String importData(String fname, String refColumn, List<String> dataColumns)
    {
    try { return importData(new File(fname), refColumn, dataColumns); }
    catch(IOException e)
      {
      e.printStackTrace(System.out);
      return "File not found";
      }
    }
  
  /**
   * Direction-aware comparisons: with an increasing slope "above" means greater, otherwise it
   * means smaller, so addRowsBySlope can walk rising and falling references with the same code.
   */
  private boolean isAbove(double v, double ref)
    {
    if(slope==DataBase.Slope.increasing)
      {
      if(v>ref) return true;
      else return false;
      }
    else
      {
      if(v<ref) return true;
      else return false;
      }
    }

  private boolean isBelow(double v, double ref)
    {
    if(slope==DataBase.Slope.increasing)
      {
      if(v<ref) return true;
      else return false;
      }
    else
      {
      if(v>ref) return true;
      else return false;
      }
    }

  private boolean isAboveEqual(double v, double ref)
    {
    if(slope==DataBase.Slope.increasing)
      {
      if(v>=ref) return true;
      else return false;
      }
    else
      {
      if(v<=ref) return true;
      else return false;
      }
    }

  private boolean isBelowEqual(double v, double ref)
    {
    if(slope==DataBase.Slope.increasing)
      {
      if(v<=ref) return true;
      else return false;
      }
    else
      {
      if(v>=ref) return true;
      else return false;
      }
    }

  /**
   * True when v lies between ref1 and ref2 inclusive, measured in the slope direction.
   */
  private boolean inside(double v, double ref1, double ref2)
    {
    if(isAboveEqual(v, ref1) && isBelowEqual(v, ref2)) return true;
    return false;
    }

  Double ofs=null;
  /**
   * Walks the current rows in order with an import cursor ii that only moves forward, so both
   * references must run in the same direction. For each current row, ii stops at the first import
   * row not below the row's reference, and the data columns are interpolated between import rows
   * ii-1 and ii. For example, with ref 5, a previous import ref of 4 and a next one of 6, scale is
   * 0.5 and each value lands halfway between the two import rows.
   */
  public boolean addRowsBySlope()
    {
    int ii=0;
    double scale=0;
    for(int i=0; i<db.rows(); i++)
      {
      double ref = db.getValue(i, refColumnIndex);
      while(ii<importDB.rows() && isBelow(importDB.getValue(ii, importRefColumnIndex), ref)) ii++;
      // Once the import rows run out, the remaining current rows keep their NaN values and nothing
      // is appended.
      if(ii>=importDB.rows()) return true;
      double importRefBefore = importDB.getValue(ii>0?ii-1:ii, importRefColumnIndex);
      double importRefAfter  = importDB.getValue(ii, importRefColumnIndex);
      // Interpolates only when the previous import row is at or below the reference. For the first
      // current row, the extra clause accepts an import row that lies between the first two
      // current references; this reads row 1, so it needs at least two current rows.
      if( isBelowEqual(importRefBefore, ref) || (i==0 && inside(importRefBefore, ref, db.getValue(i+1, refColumnIndex))) )
        {
        scale = 1;
        // When the two import references are almost equal, scale stays 1 and the later row's
        // values are taken.
        if(Math.abs(importRefAfter-importRefBefore)>1e-10)
          scale = (ref-importRefBefore) / (importRefAfter-importRefBefore); 
        DataRow row = db.getRow(i);
        DataRow importRowBefore = importDB.getRow(ii>0 ? ii-1:ii);
        DataRow importRowAfter  = importDB.getRow(ii);
        for(Column c: columns)
          {
          double before = importRowBefore.getValue(c.importColumnIndex);
          double after  = importRowAfter.getValue(c.importColumnIndex);
          double v = (after-before)*scale+before;
          row.setValue(c.destColumnIndex, v);
          }
        }
      }

    // Uses the scale left from the last interpolated row: if that row was more than halfway toward
    // import row ii, for example at 0.7, row ii counts as used and is not appended.
    if(scale>0.5) ii++;
    
    // Appends the import rows beyond the current data as new rows, continuing the index by 1 and
    // the time by the import's own time step.
    while(ii<importDB.rows())
      {
      DataRow row = db.addRow(Double.NaN);
      DataRow importRow = importDB.getRow(ii);
      // The new row is already added, so rows()-2 is the previous row.
      if(indexColumnIndex>=0) row.setValue(indexColumnIndex, db.getValue(db.rows()-2, indexColumnIndex)+1);
      if(timeColumnIndex>=0) 
        {
        double dt=1.0;
        if(importTimeColumnIndex>=0 && ii>0)
          {
          dt = importRow.getValue(importTimeColumnIndex)-importDB.getValue(ii-1, importTimeColumnIndex);
          if(dt<=0.001) dt = 1;                      // Fall back to a unit step when the time step is not positive
          }
        row.setValue(timeColumnIndex, db.getValue(db.rows()-2, timeColumnIndex)+dt);
        }
      
      // Copies the reference value so that the appended rows continue the reference sequence.
      row.setValue(refColumnIndex, importRow.getValue(importRefColumnIndex));

      for(Column c: columns)
        {
        double v = importRow.getValue(c.importColumnIndex);
        row.setValue(c.destColumnIndex, v);
        }
      ii++;
      }
    return true;
    }

  /**
   * Needs both reference columns to show the same determinate slope and overlapping end values
   * before delegating to addRowsBySlope. Tolerance is reset so that the first getSlope call tries
   * the exact detection first.
   */
  private boolean importTableBySlope(List<String> dataColumns) throws IOException
    {
    tolerance = 0;
    slope=getSlope(db, refColumnIndex);
    if(slope==DataBase.Slope.unspecified) return errorCannotMatch();
    if(slope!=getSlope(importDB, importRefColumnIndex)) return errorCannotMatch();

    if(!setupColumnNames(dataColumns)) return false;
    double db0=db.getValue(0, refColumnIndex);
    double dbx=db.getValue(db.rows()-1, refColumnIndex);
    double imp0 = importDB.getValue(0, importRefColumnIndex);
    double impx = importDB.getValue(importDB.rows()-1, importRefColumnIndex);

    // For an increasing slope, current data from 10 to 20 against import data from 0 to 8 fails
    // because 10 > 8; the falling case mirrors the tests.
    if(slope==DataBase.Slope.increasing)
      {
      if(db0>impx || dbx<imp0) return errorNoOverlap();
      }
    else
      {
      if(db0<impx || dbx>imp0) return errorNoOverlap();
      }

    return addRowsBySlope();
    }

  /**
   * Replaces importDB, requires at least two rows and two columns, and resolves the import
   * reference column.
   */
  private boolean loadImportDataBase(File file, String refColumn) throws IOException
    {
    importDB = new DataBase();
    importDB.load(file);
    if(importDB.rows()<2 || importDB.columns()<2) { errorMessage = "Import database is empty or do not exist"; return false; }

    importRefColumnIndex = importDB.header().getIndex(refColumn);
    if(importRefColumnIndex<0) return errorColumnNotFound("Import" ,refColumn); 
    return true;
    }
  
  /**
   * Used when the current database is empty. The reference is added to the front of the data
   * columns unless some spec already names it; only the import side before '/' is compared,
   * ignoring case. Entries named "index" or "time" are removed because index is generated here and
   * time is re-added from the import. The caller's list is modified in place.
   */
  private boolean loadTable(File file, String refColumn, List<String> dataColumns) throws IOException
    {
    String rc = refColumn;
    int ii=rc.indexOf('/');
    if(ii>=0) rc = rc.substring(0, ii);
    boolean found = false;
    for(String n : dataColumns)
      {
      ii=n.indexOf('/');
      if(ii>=0) n = n.substring(0, ii);
      if(n.equalsIgnoreCase(rc)) found = true;
      }
    if(!found) dataColumns.add(0, refColumn);
    for(int i=dataColumns.size()-1; i>=0; i--) if(dataColumns.get(i).equalsIgnoreCase("index") || dataColumns.get(i).equalsIgnoreCase("time")) dataColumns.remove(i);
    
    if(!loadImportDataBase(file, rc)) return false;
    columns = new ArrayList<Column>();
    // The index column must exist before setupColumnNames so that indexColumnIndex resolves.
    db.addExtraColumn("index");
    if(importDB.header().getIndex("time")>=0) dataColumns.add(0, "time");
    if(!setupColumnNames(dataColumns)) return false;
    for(int n=0; n<importDB.rows(); n++)
      {
      DataRow importRow = importDB.getRow(n);
      DataRow row = db.addRow();
      // The generated index numbers rows from 0 in import order.
      row.setValue(indexColumnIndex, n);
      for(Column c:columns)
          row.setValue(c.destColumnIndex, importRow.getValue(c.importColumnIndex));
      }
    return true;
    }
  
  /**
   * Chooses a full load or a merge depending on whether the current database has rows. Their
   * boolean results are dropped because the outcome is carried in errorMessage. Formatting, the
   * FFT view and the table model are refreshed whether or not the import succeeded.
   */
  public String importData(File file, String refColumn, List<String> dataColumns) throws IOException
    {
    if(dataColumns.size()==0) return "No columns specified";

    tolerance=0;

    if(db.rows()==0)
      loadTable(file, refColumn, dataColumns);
    else
      importTable(file, refColumn, dataColumns);

    db.format.assign();
    PopupFFTView.databaseModified();
    db.dataBaseTableModel.changeNotification();
    
    return errorMessage;
    }
 
  /**
   * Linear map from a current row index to an import row index, anchored at refIndex ↔ importIndex
   * with indexSlope import rows per current row. Adding 0.5 before truncating rounds non-negative
   * products to the nearest row. For example, with refIndex 10, importIndex 4 and slope 0.5, row
   * 20 gives (int)5.5 + 4 = 9.
   */
  private class MergeParams
    {
    int refIndex = 0;
    int importIndex = 0;
    double indexSlope = 0;
    
    MergeParams(int _refIndex, int _importIndex, double _indexSlope)
      { refIndex = _refIndex; importIndex = _importIndex; indexSlope = _indexSlope; }
    
    public int getImportColumn(int index)
      { return (int)((index-refIndex)*indexSlope+0.5)+importIndex; }
    
    @Override public String toString()
      {
      return refIndex+"  "+importIndex+"  "+indexSlope;
      }
    }
  
  /**
   * A row index, a kind and a value. Index and value are mutable because findSlopePoints and
   * improveRefPoint move the point.
   */
  private class SlopePoint
    {
    int index;
    SlopePointType type;
    double value;
    
    SlopePoint(int _index, SlopePointType _type, double _value)
      {
      index=_index;
      type=_type;
      value=_value;
      }
    
    public char asLetter()
      {
      switch(type)
        {
        case Max       : return 'T';
        case Min       : return 'B';
        case ZeroDown  : return 'D';
        case ZeroUp    : return 'U';
        case RefPoint  : return 'R';
        case Undef     : return '?';
        default        : return '?';
        }
      }
    
    @Override public String toString()
      { return "SlopePoint: "+index+"  "+type+" "+StringUtil.formatDoubleEE(value); }
    }

  private String toLetters(List<SlopePoint> list)
    {
    StringBuilder sb = new StringBuilder();
    for(int i=0; i<list.size(); i++)
      {
      SlopePoint sp = list.get(i);
      sb.append(sp.asLetter());
      }
    return sb.toString();
    }

  /**
   * Returns 10% of the column's full range; values from 0 to 50 give 5.
   */
  private double defineTolerance(DataBase db, int column)
    {
    double max=-Double.MAX_VALUE;
    double min= Double.MAX_VALUE;
    for(int i=0; i<db.rows(); i++)
      {
      double v = db.getValue(i, column);
      if(v>max) max=v;
      if(v<min) min=v;
      }
    return (max-min)*0.1;
    }
  
  /**
   * Tracks a candidate maximum while values rise and a candidate minimum while they fall. A
   * candidate is recorded only when a later value passes it by more than the tolerance, and the
   * same kind is never recorded twice in a row. With tolerance 1, the values 0, 3, 5, 4.5, 2
   * record Max at index 2 when 2 arrives, because 5 > 2 + 1.
   */
  private List<SlopePoint> findSlopePoints(DataBase db,     // Find changepoints (point with a minimum or maximum)
                                          int column)
    {
    List<SlopePoint> list = new ArrayList<SlopePoint>();
    SlopePointType spt = SlopePointType.Undef;
    
    double vv=db.getValue(0, column);
    SlopePoint lastMax=null;
    SlopePoint lastMin=null;
    for(int i=1; i<db.rows(); i++)
      {
      double v = db.getValue(i, column);

      if(lastMax!=null && spt!=SlopePointType.Max && lastMax.value>v+tolerance)
         {
         list.add(lastMax);
         spt=SlopePointType.Max;
         lastMax=null;
         }

      if(lastMin!=null && spt!=SlopePointType.Min && lastMin.value<v-tolerance)
         {
         list.add(lastMin);
         spt=SlopePointType.Min;
         lastMin=null;
         }

      // Zero crossings use strict signs, so an exact 0 is not a crossing. They count only after a
      // turning point in the matching direction, and they store the first value past zero.
      if(v>0 && vv<0 && spt==SlopePointType.Min) list.add(new SlopePoint(i, SlopePointType.ZeroUp, v));
      if(v<0 && vv>0 && spt==SlopePointType.Max) list.add(new SlopePoint(i, SlopePointType.ZeroDown, v));
      
      if(v>vv)
        {
        if(lastMax==null) lastMax = new SlopePoint(i, SlopePointType.Max, v);
        if(v>lastMax.value)
          {
          lastMax.value = v;
          lastMax.index = i;
          }
        }

      if(v<vv)
        {
        if(lastMin==null) lastMin = new SlopePoint(i, SlopePointType.Min, v);
        if(v<lastMin.value)
          {
          lastMin.value = v;
          lastMin.index = i;
          }
        }

      vv=v;
      }
    return list;
    }
  
  /**
   * Each position must have the same kind and values no more than the tolerance apart.
   */
  private boolean checkMatch(List<SlopePoint> ref,
                             int refofs,
                             List<SlopePoint> imp,
                             int impofs,
                             int len)
    {
    for(int i=0; i<len; i++)
      {
      if(ref.get(refofs+i).type != imp.get(impofs+i).type) return false;
      double vref = ref.get(refofs+i).value;
      double vimp = imp.get(impofs+i).value;
      if(vref<(vimp-tolerance)) return false;
      if(vref>(vimp+tolerance)) return false;
      }
    return true;
    }
  
  /**
   * Looks for an overlap between the two letter strings, either a ref suffix that starts the
   * import string or an import suffix that starts the ref string, and checks it with checkMatch
   * and checkRatio. The resulting slope is the import row span over the ref row span of the
   * matched points. For example, ref indices 100 to 400 against import indices 50 to 200 give 0.5.
   */
  private MergeParams match(List<SlopePoint> ref,
                            List<SlopePoint> imp)
    {
    String sref = toLetters(ref);
    String simp = toLetters(imp);
    int refofs=-1;
    int impofs=-1;
    int matchLength=0;
    
    if(simp.length()<MinMatchLength || sref.length()<MinMatchLength) return null;
    
    for(int i=0; i<sref.length()-1; i++)
      {
      String s = sref.substring(i);
      if(!simp.startsWith(s)) continue;
      if(checkMatch(ref, i, imp, 0, s.length()))
        {
        if(checkRatio(ref, i, imp, 0, s.length())) 
          {
          refofs = i;
          impofs = 0;
          matchLength = s.length();
          break;
          }
        }
      }

    for(int i=0; i<simp.length()-1; i++)
      {
      String s = simp.substring(i);
      if(!sref.startsWith(s)) continue;
      if(!checkMatch(ref, 0, imp, i, s.length()) || !checkRatio(ref, 0, imp, i, s.length())) continue;
      // The import-side overlap replaces an earlier ref-side overlap only when it is strictly
      // longer.
      if(s.length()>matchLength)
        {
        refofs = 0;
        impofs = i;
        matchLength = s.length();
        }
      break;
      }

    if(matchLength>0)
      {
      int n1 = ref.get(refofs+matchLength-1).index-ref.get(refofs).index;
      int n2 = imp.get(impofs+matchLength-1).index-imp.get(impofs).index;
      if(ref.get(refofs).type != imp.get(impofs).type) return null;
      double slope = (double)n2 / n1;
      return new MergeParams(ref.get(refofs).index, imp.get(impofs).index, slope);
      }
    return null;
    }
  
  /**
   * Each helper sets errorMessage and returns false, so callers can write return errorX(...).
   */
  private boolean errorMissingValue(String db, int index) { errorMessage = "Missing value in "+db+" at column "+index+" import terminated"; return false; }
  private boolean errorEmptyField(String db) { errorMessage = "Field name is missing in "+db; return false; }
  private boolean errorColumnNotFound(String db, String name) { errorMessage = "Column "+name+" not found in "+db; return false; }
  private boolean errorColumnNotCreated(String db, String name) { errorMessage = "Column "+name+" could not be created in "+db; return false; }
  private boolean errorNoOverlap() { errorMessage = "Current data and import data references do not overlap"; return false; }
  private boolean errorCannotMatch() { errorMessage = "Cannot match reference column between current data and import data"; return false; }
  
  private MergeParams findPatternMinMax()
    {
    List<SlopePoint> refList = findSlopePoints(db, refColumnIndex);
    List<SlopePoint> importList = findSlopePoints(importDB, importRefColumnIndex);
    return match(refList, importList);
    }
  
  /**
   * Splits an "import/current" reference spec and requires both reference columns to be free of
   * NaN. Tolerance becomes the smaller of the two 10% ranges. It then tries the min/max pattern,
   * then regular sampling, and finally the slope method. With a mapping in hand, it walks current
   * rows: existing rows are interpolated from the mapped import rows, and once past the last
   * current row, import rows are appended until the mapped index runs past the import data.
   */
  private boolean importTable(File file, String refColumn, List<String> dataColumns) throws IOException
    {
    String importRefColumn = refColumn;
    int j = refColumn.indexOf('/');
    if(j>=0)
      {
      importRefColumn = refColumn.substring(0,j);
      refColumn       = refColumn.substring(j+1);
      }
    refColumnIndex = db.header().getIndex(refColumn);
    if(refColumnIndex<0) return errorColumnNotFound("Reference", refColumn);
    for(int i=0; i<db.rows(); i++)  
      if(Double.isNaN(db.getValue(i, refColumnIndex))) return errorMissingValue("Reference", i);
    columns = new ArrayList<Column>();
    
    if(!loadImportDataBase(file, importRefColumn)) return false;
    
    for(int i=0; i<importDB.rows(); i++)
      if(Double.isNaN(importDB.getValue(i, importRefColumnIndex))) return errorMissingValue("Import", i);

    tolerance = Math.min( defineTolerance(db, refColumnIndex), defineTolerance(importDB, importRefColumnIndex));
    
    MergeParams mp = findPatternMinMax(); 
    if(mp==null)
      {
      mp = findPatternRegular();
      if(mp==null)
        return importTableBySlope(dataColumns);
      }

    if(!setupColumnNames(dataColumns)) return false;

    // Average time step of the current data; times 0 to 9 over 10 rows give 1.
    double dt=1;
    if(timeColumnIndex>=0) dt = (db.getValue(db.rows()-1, timeColumnIndex)-db.getValue(0, timeColumnIndex))/Math.max(1, db.rows()-1);
    
    for(int ii=0;; ii++)
      {
      int jj = mp.getImportColumn(ii);
      if(jj>=importDB.rows()) return true;
      // Current rows mapped before the import start are left untouched.
      if(jj<0) continue;

      if(ii<db.rows() && jj<importDB.rows())
        {
        DataRow row = db.getRow(ii);
        double ref = row.getValue(refColumnIndex);
        int jj0 = jj-1;
        // At import row 0 there is no earlier row, so rows 0 and 1 bracket the reference;
        // loadImportDataBase ensures row 1 exists.
        if(jj0<0) { jj0=jj; jj++; }
        
        DataRow importRowBefore = importDB.getRow(jj0);
        DataRow importRowAfter  = importDB.getRow(jj);
        double importRefBefore = importRowBefore.getValue(importRefColumnIndex);
        double importRefAfter  = importRowAfter.getValue(importRefColumnIndex);
        // With ref 5 between import refs 4 and 6, scale is 0.5. Clamping to ±1 limits
        // extrapolation to one import step. Equal import refs give NaN when ref matches them,
        // which becomes 1, or an infinity otherwise, which is clamped.
        double scale = (ref-importRefBefore) / (importRefAfter-importRefBefore);
        if(Double.isNaN(scale)) scale = 1;
        else if(scale<-1) scale=-1; else if(scale>1) scale=1;
        for(Column c: columns)
          {
          double before = importRowBefore.getValue(c.importColumnIndex);
          double after  = importRowAfter.getValue(c.importColumnIndex);
          double v = (after-before)*scale+before;
          row.setValue(c.destColumnIndex, v);
          }
        }
      else
        {
        // Reached only once ii has passed the last current row, so every mapped import row from
        // here on becomes a new row.
        if(jj>=importDB.rows()) break;
        DataRow row = db.addRow(Double.NaN);
        DataRow importRow = importDB.getRow(jj);
        if(indexColumnIndex>=0) row.setValue(indexColumnIndex, db.getValue(db.rows()-2, indexColumnIndex)+1);
        if(timeColumnIndex >=0 ) 
          {
          double t =db.getValue(db.rows()-2, timeColumnIndex)+dt; 
          row.setValue(timeColumnIndex, t);
          }
        // The index and time columns are already generated above, so the reference is copied only
        // when it is neither of them.
        if(refColumnIndex != indexColumnIndex && refColumnIndex != timeColumnIndex)
          row.setValue(refColumnIndex, importRow.getValue(importRefColumnIndex));
        for(Column c: columns) row.setValue(c.destColumnIndex, importRow.getValue(c.importColumnIndex));
        }
      }
    return true;
    }

  /**
   * Scans forward from startIndex for the import row whose reference is nearest the value. It
   * stops early once a match within tolerance is held and the distance grows past tolerance, and
   * it returns -1 if nothing comes within tolerance. For example, with tolerance 1 and value 10,
   * rows 7, 9.5, 12 return the row holding 9.5 when 12 is reached.
   */
  private int findImportRefValue(double value, int startIndex)
    {
    int foundIndex = -1;
    double dv = Double.MAX_VALUE;
    for(int i=startIndex; i<importDB.rows(); i++)
      {
      double v = importDB.getValue(i, importRefColumnIndex);
      double dd = Math.abs(v-value);
      if(dd<dv)
        {
        foundIndex=i;
        dv =  Math.abs(v-value);
        }
      else if(dd>dv && dd>tolerance && dv<tolerance)
        return foundIndex;
      }
    if(dv<tolerance) return foundIndex;
    return -1;
    }

  /**
   * Moves the current-side point one row at a time in direction dir while its reference value
   * keeps getting closer to the import value at isp, refining a coarse sample position.
   */
  private void improveRefPoint(SlopePoint rsp, SlopePoint isp, int dir)
    {
    double delta = Math.abs(db.getValue(rsp.index, refColumnIndex)-importDB.getValue(isp.index, importRefColumnIndex));
    boolean improving=false;
    do {
      improving = false;
      double nextValue = db.getValue(rsp.index+dir, refColumnIndex);
      double d1 = Math.abs(nextValue-importDB.getValue(isp.index, importRefColumnIndex));
      if(d1<delta)
        {
        rsp.value = nextValue;
        rsp.index += dir;
        improving = true;
        delta = d1;
        }
      }
    while(improving);
    }
  
  /**
   * Matches each sampled ref value from refStartPoint onward, searching after the previous hit so
   * the import indices strictly increase; it stops at the first value with no match.
   */
  private List<SlopePoint> matchingList(List<SlopePoint> refList, int refStartPoint)
    {
    List<SlopePoint> importList = new ArrayList<SlopePoint>();
    int start = 0;
    for(int i=refStartPoint; i<refList.size(); i++)
      {
      int n = findImportRefValue(refList.get(i).value, start); 
      if(n<0) break;
      double v = importDB.getValue(n, importRefColumnIndex);
      importList.add(new SlopePoint(n, SlopePointType.RefPoint, v));
      start = n+1;
      }
    return importList;
    }

  /**
   * The first gap's import/ref row ratio sets the expected slope, and each later gap's ratio must
   * stay within ±3/min(refn, impn) of it. For example, a first gap of 10 ref to 20 import rows
   * gives 2; a next gap of 30 to 63 gives 2.1, a relative 1.05, inside the limit of 3/30 = 0.1.
   */
  private boolean checkRatio(List<SlopePoint> refList, int ofsref, List<SlopePoint> importList, int ofsImport, int n)
    {
    SlopePoint ref0=refList.get(ofsref);
    SlopePoint imp0=importList.get(ofsImport);
    Double slope = null;
    for(int i=1; i+ofsref<refList.size() && i+ofsImport<importList.size() && i<n; i++)
      {
      SlopePoint ref1 = refList.get(ofsref+i);
      SlopePoint imp1 = importList.get(ofsImport+i);
      int refn = ref1.index - ref0.index;
      int impn = imp1.index - imp0.index;
      double limit = 3.0/Math.min(refn, impn);
      
      if(slope==null)
        {
        slope = (double)impn/(double)refn;
        }
      else
        {
        double s1 = (double)impn/(double)refn;
        double s = s1 / slope;
        if(s<1-limit || s>1+limit) return false;
        }
      ref0=ref1;
      imp0=imp1;
      }
    return true;
    }

  /**
   * Samples 100 evenly spaced current rows, so 1000 rows give sample indices 0, 10, 20 and so on.
   * A sample is kept only if it moves more than the tolerance from the last kept value, and at
   * least 6 must be kept. Each start point then needs at least 3 import matches; the end points
   * are refined and the spacing ratio is checked.
   */
  private MergeParams findPatternRegular()
    {
    List<SlopePoint> refList = new ArrayList<SlopePoint>();
    List<SlopePoint> importList = new ArrayList<SlopePoint>();
    Double vv = null;
    for(int i=0; i<100; i++)
      {
      int index = i*(db.rows()-1)/99;
      double v = db.getValue(index, refColumnIndex);
      if(vv==null)
        {
        refList.add(new SlopePoint(index, SlopePointType.RefPoint, v));
        vv = v;
        }
      else
        if(v>vv+tolerance || v<vv-tolerance)
          {
          refList.add(new SlopePoint(index, SlopePointType.RefPoint, v));
          vv = v;
          }
      }
    if(refList.size()<6) return null;
    
    for(int i=0; i<refList.size()-3; i++)
      {
      importList = matchingList(refList, i);
      if(importList.size()<3) continue;
      
      improveRefPoint(refList.get(i), importList.get(0), 1);
      improveRefPoint(refList.get(i+importList.size()-1), importList.get(importList.size()-1), -1);

      for(int j=0; j<importList.size(); j++) {}
      
      // A failed ratio check ends the search with null instead of trying the next start point.
      if(!checkRatio(refList, i, importList, 0, importList.size()))
        return null;
      
      // The mapping slope is the import row span over the current row span of the matched points.
      int n1 = refList.get(i+importList.size()-1).index-refList.get(i).index;
      int n2 = importList.get(importList.size()-1).index-importList.get(0).index;
      double slope = (double)n2 / n1;
      return new MergeParams(refList.get(i).index, importList.get(0).index, slope);
      }
    return null;
    }
  }
