/*
 * Keeps one ValueFormat per database column, in column order, and passes display text, file text
 * and justification to it. assign rebuilds the list from the header names and addExtraColumn
 * appends formats for new header columns, both picking each format with findValueFormat. That
 * lookup uses the part before the first dot as a handle to ask device interfaces or the math
 * support, then falls back to time, index, dateTime or two-decimal formats.
 */
package dk.talrozo.database;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;

import java.util.ArrayList;
import java.util.List;

public class Format
{
  private List<ValueFormat> valueFormats = new ArrayList<ValueFormat>();
  private DataBase db;

  protected Format(DataBase db)
  {
    this.db = db;
  }
  
  public void addFormat(ValueFormat format)
  {
    if (format==null) throw new RuntimeException("null value format");
    valueFormats.add(format);
  }

  public void clear()
  {
    valueFormats.clear();
  }

  public ValueFormat get(int column)
  {
    // A negative column is the index pseudo-column, shown as an integer; columns with no stored
    // format use formatD4; both return a new ValueFormat on every call.
    if (column<0) return new ValueFormat("Index","",ValueFormat.formatInt);
    if (column>=valueFormats.size()) return new ValueFormat("","",ValueFormat.formatD4);
    return valueFormats.get(column);
  }
  
  public int justify(int column)
  {
    return get(column).format.justify();
  }
  
  public String formatDisplay(int column, double value)
  {
    return get(column).format.formatDisplay(value);
  }
  
  public String formatFile(int column, double value)
  {
    return get(column).format.formatFile(value);
  }
    
 
  public static ValueFormat findValueFormat(String name)
  {
    
    int i = name.lastIndexOf('_');
    // A trailing underscore plus digits is stripped first, e.g. "Dev.V_2" looks up "Dev.V".
    if ((i>=0)&&(name.substring(i+1).matches("[0-9]+"))) name=name.substring(0,i);
    
    i = name.indexOf('.');
    String handle = "";
    // With "Dev.V" the handle is "Dev" and the value name "V"; "Math" goes to Support.math, any
    // other handle asks each matching device interface and the first non-null format wins.
    if (i>0)
    {
      handle=name.substring(0,i);
      ValueFormat vf = null;
      if (!handle.equals("Math"))
      {
        List<DeviceInterface> dil = InterfaceThreads.findDeviceInterfaceListAnyHandle(handle);
        for(DeviceInterface di : dil)
        {
          vf = di.getExistingValueFormat(name.substring(i+1));
          if (vf!=null) break;
        }
      } else
      {
        vf=Support.math.getValueFormat(name.substring(i+1));
      }
      if (vf!=null) return vf;
    }
    
    if (Header.isTimeColumn(name)) return new ValueFormat(name, "s",ValueFormat.formatTime);
    if (Header.isIndexColumn(name)) return new ValueFormat(name, "",ValueFormat.formatInt);
    if (name.equals("dateTime")) return new ValueFormat(name, "",ValueFormat.formatDateTime);
    return new ValueFormat(name, "", ValueFormat.formatD2);
  }
  
  
  protected void addExtraColumn()
  {
    // Appends until the counts match, so one call catches up several added header columns, each
    // named by the position being filled.
    while(valueFormats.size()<db.header.columns())
    {
      valueFormats.add(findValueFormat((db.header.getColumnName(valueFormats.size()))));
    }
  }
  
  public void assign()
  {
    clear();
    for(int i=0;i<db.header().columns();i++)
    {
      valueFormats.add(findValueFormat(db.header.getColumnName(i)));
    }
  }
  
}
