/*
 * Holds one record of a DataBase as an array of doubles, one per column, and converts it to and
 * from text. load splits a delimited line into numbers, and while the database has no rows it can
 * detect a date-time or h:m:s column, recording its index on the shared DataBase so later rows
 * parse it the same way. Saving writes the line with the database's file format and decimal point,
 * or as one row of a Java array initializer in int, long, float or double form. Accessors
 * synchronize on the row, and addExtraColumn grows the array when the database gains a column.
 */
package dk.talrozo.database;

import dk.talrozo.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DataRow
{
  /**
   * Sized from db.columns() and grown only by addExtraColumn; getRow hands out this array itself,
   * so callers see and can change live values.
   */
  private double [] data;
  private DataBase db;
  /**
   * Stays -1 until setRowIndex assigns a position; getValue with a negative column returns it.
   */
  private int rowIndex = -1;
  /**
   * Static, so one parser is shared by every row and database; it is created when a dateTime
   * column is first detected.
   */
  private static DateFormat df=null;


  protected DataRow(DataBase db,double fillValue)
  {
    this.db=db;
    data = new double[db.columns()];
    for(int i=0;i<db.columns();i++) data[i] = fillValue;
  }

  public int getRowIndex()
  {
    return rowIndex;
  }

  void setRowIndex(int index)
  {
    this.rowIndex = index;
  }
  
  protected synchronized void addExtraColumn(double fillValue)
  {
    // Existing values are copied into a one-longer array and the new last column gets fillValue.
    double [] newData = new double[data.length+1];
    System.arraycopy(data, 0, newData, 0, data.length);
    newData[data.length]=fillValue;
    data=newData;
  }
  
  public void setAllValue(double value)
  {
    for(int i=0; i<data.length; i++)
    {
      data[i]=value;
    }
  }
  
  public String getDataRowLine()
  {
    StringBuilder sb = new StringBuilder();
    char deli = db.getDelimeter();
    char point = db.getDecimalPoint();
    for(int i=0;i<data.length;i++)
    {
      if (sb.length()>0) sb.append(deli);
      String s = db.format.formatFile(i, data[i]);
      // Formatted text uses '.', which is swapped for the database's decimal point, e.g. 1.5
      // becomes "1,5" with a comma.
      if (point!='.') s=s.replace('.', point);
      sb.append(s);
    }
    return sb.toString();
  }

  protected void save(BufferedWriter bw) throws IOException
  {
    bw.write(getDataRowLine());
    // Rows end with CRLF on every platform.
    bw.write("\r\n");
  }
  
  protected void saveJavaInt(BufferedWriter bw,boolean last) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    for(int i=0;i<data.length;i++)
    {
      if (sb.length()>1) sb.append(",");
      // Values are rounded to nearest and clamped to the int range, e.g. 3.6 gives 4 and 5e9 gives
      // 2147483647; NaN rounds to 0.
      long v = Math.round(data[i]);
      if (v>Integer.MAX_VALUE) sb.append(Integer.MAX_VALUE);
      else if (v<Integer.MIN_VALUE) sb.append(Integer.MIN_VALUE);
      else
      sb.append((int)v);
    }
    sb.append("}");
    // A comma follows every row but the last, so the rows form the body of an array initializer.
    if (!last) sb.append(",");
    sb.append("\n");
    bw.write(sb.toString());
  }

  protected void saveJavaLong(BufferedWriter bw,boolean last) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    for(int i=0;i<data.length;i++)
    {
      if (sb.length()>1) sb.append(",");
      long v = Math.round(data[i]);
      sb.append(v);
      sb.append("L");
    }
    sb.append("}");
    if (!last) sb.append(",");
    sb.append("\n");
    bw.write(sb.toString());
  }

  protected void saveJavaFloat(BufferedWriter bw,boolean last) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    for(int i=0;i<data.length;i++)
    {
      if (sb.length()>1) sb.append(",");
      // The float cast can lose precision; the F suffix makes the text a float literal.
      sb.append((float)data[i]);
      sb.append("F");
    }
    sb.append("}");
    if (!last) sb.append(",");
    sb.append("\n");
    bw.write(sb.toString());
  }

  protected void saveJavaDouble(BufferedWriter bw,boolean last) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    for(int i=0;i<data.length;i++)
    {
      if (sb.length()>1) sb.append(",");
      sb.append(data[i]);
    }
    sb.append("}");
    if (!last) sb.append(",");
    sb.append("\n");
    bw.write(sb.toString());
  }

  
  protected boolean load(String line)
  {
    char deli = db.getDelimeter();
    if (line==null) return false;
    // String.split treats the delimiter as a regular expression and drops trailing empty fields.
    String [] fields = line.split(""+deli);
    for(int i=0;i<fields.length;i++)
    {
      try
      {
        if (i==db.loadTimeDateColumn)
        {
          data[i] = df.parse(fields[i]).getTime()/1000.0d;  
        } else if(i==db.loadTimeColumn)
        {
          data[i] = StringUtil.parseHMS(fields[i]);  
        } else data[i] = Double.parseDouble(fields[i].replace(',','.'));
      } catch (Exception e)
      {
        // A field that fails to parse becomes NaN unless one of the detections below succeeds.
        data[i] = Double.NaN;
        // Only while the database has no rows, a failed field in the "dateTime" column switches
        // that column to medium date-time parsing in the default locale; if that parse also fails
        // the column is set back to -1.
        if ((db.rows()==0)&&(db.header().getIndex("dateTime")==i))
        {
          try
          {
            db.loadTimeDateColumn = db.header().getIndex("dateTime");
            df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,SimpleDateFormat.MEDIUM);
            data[i] = df.parse(fields[i]).getTime()/1000.0d;  
          } catch (ParseException e1)
          {
            db.loadTimeDateColumn=-1;
          }
        }
        // Likewise a field containing ':' in the "time" column, when no time column is set, makes
        // that column parse as hours:minutes:seconds through StringUtil.parseHMS.
        if ((db.loadTimeColumn<0)&&(fields[i].contains(":"))&&(db.header().getIndex("time")==i))
        {
          try
          {
            db.loadTimeColumn = db.header().getIndex("time");
            data[i] = StringUtil.parseHMS(fields[i]);  
          } catch (Exception e1)
          {
            db.loadTimeColumn=-1;
          }
        }
        
      }
    }
    // false comes only from a null line, which is how load(BufferedReader) reports end of input.
    return true;
  }

  protected boolean load(BufferedReader br) throws IOException
  {
    return load(br.readLine());
  }
  
  


  public synchronized void setValue(int column,double value)
  {
    // A negative column is ignored.
    if (column<0) return;
    data[column]=value;
  }

  
  public synchronized void setValue(String column,double value)
  {
    int c = db.header.getIndex(column);
    data[c]=value;
  }
  
  
  public synchronized double[] getRow()
  {
    return data;
  }
  
  public synchronized double getValue(int column)
  {
    // A negative column reads the row index, matching the "Index" format Format.get gives column
    // -1.
    if (column<0) return rowIndex;
    // Columns past the array read as NaN, e.g. before addExtraColumn has grown this row.
    if (column>=data.length) return Double.NaN;
    return data[column];
  }

  public synchronized double getValue(String column)
  {
    int c = db.header.getIndex(column);
    if (c>=data.length) return Double.NaN;
    return data[c];
  }

  
  
  
}
