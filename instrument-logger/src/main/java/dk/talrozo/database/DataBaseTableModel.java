/*
 * Adapts a DataBase to Swing's read-only TableModel, showing only a chosen subset of its columns,
 * listed by database index in view order. Each view column is mapped through includeColumns to a
 * database column, and every cell is returned as display text from the database's format. Changes
 * to the selection or the data end in changeNotification, which runs sendNotifications on the
 * event dispatch thread to send header events for format or selection changes and a row event for
 * the last row. The selection starts empty, so nothing shows until an include method runs or a
 * format change resets it to all columns.
 */
package dk.talrozo.database;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class DataBaseTableModel implements TableModel
{
  private DataBase db;
  private List<TableModelListener> listeners = new ArrayList<TableModelListener>();
  private JTable table = null;
  /**
   * Set by the include methods and cleared when sendNotifications sends its header event, so one
   * selection change gives one structure event per notification pass.
   */
  private boolean includeChanged = false;
  
  /**
   * Entry k is the database column shown as table column k.
   */
  private List<Integer> includeColumns = new ArrayList<Integer>();
  

  public DataBaseTableModel(DataBase db)
  {
    this.db=db;
  }

  private void resetIncludedColumns()
  {
    includeColumns.clear();
    for(int i=0;i<db.columns();i++) includeColumns.add(i);
  }
  
  public void includeAllColumns()
  {
    resetIncludedColumns();
    includeChanged=true;
    changeNotification();
  }
  
  public void includeColumns(final String headerMask)
  {
    includeColumns.clear();
    // Each name must match headerMask as a whole-string regular expression, e.g. "Math\\..*"
    // selects every name starting with "Math.".
    for(int i=0;i<db.columns();i++) if (db.header.getColumnName(i).matches(headerMask)) includeColumns.add(i);
    includeChanged=true;
    changeNotification();
  }
  
  public void includeColumns(List<String> list)
  {
    includeColumns.clear();
    for(int i=0;i<db.columns();i++)
    {
      String cname = db.header.getColumnName(i);
      boolean found = false;
      for(String s : list)
      {
        // An entry selects a column whose name equals it or starts with it plus a dot, so "V"
        // takes "V" and "V.x" but not "Volt".
        if (s.equals(cname) ||  cname.startsWith(s+"."))
        {
          found=true;
          break;
        }
      }
      if (found) includeColumns.add(i);
    }
    includeChanged=true;
    changeNotification();
  }
  

  public void setTable(JTable table)
  {
    this.table=table;
  }
  
  @Override
  public int getColumnCount()
  {
    return(db==null)? 0: includeColumns.size();
  }

  @Override
  public String getColumnName(int col)
  {
    // A column past the selection yields an empty name instead of an index exception.
    if (col >= includeColumns.size()) return "";
    return (db==null)?"":db.header.getColumnName(includeColumns.get(col));
  }

  @Override
  public int getRowCount()
  {
    return (db==null)?0:db.rows();
  }

  @Override
  public Object getValueAt(int row, int col)
  {
    if (col >= includeColumns.size()) return 0;
    return (db==null)?"":db.format.formatDisplay(includeColumns.get(col),db.getValue(row, includeColumns.get(col)));
  }

  @Override
  public Class<?> getColumnClass(int col)
  {
    return String.class;
  }

  @Override
  public boolean isCellEditable(int row, int col)
  {
    return false;
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
  }

  @Override
  public void addTableModelListener(TableModelListener l)
  {
    listeners.add(l);
  }

  @Override
  public void removeTableModelListener(TableModelListener l)
  {
    // Compares by identity and walks backwards, so removing an entry does not shift entries not
    // yet checked and every duplicate is removed.
    for(int i=listeners.size()-1;i>=0;i--) if (listeners.get(i)==l) listeners.remove(i);
  }

  public void columnChanged(int column)
  {
    for(TableModelListener ml : listeners)
    {
      // Reports rows 0 through the last row as changed; with no rows the range is 0 to -1.
      ml.tableChanged(new TableModelEvent(this, 0, db.rows()-1));
    }
  }

  
  private void sendNotifications()
  {
    // formatChanged lives on the shared database; clearing it here resets the selection to all
    // columns once per format change, replacing any custom selection.
    if (db.formatChanged)
    {
      db.formatChanged=false;
      resetIncludedColumns();
      for(TableModelListener ml : listeners)
      {
        ml.tableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
      }
    }
    if (includeChanged)
    {
      includeChanged=false;
      for(TableModelListener ml : listeners)
      {
        ml.tableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
      }
    }
    // Only the last row is reported as updated, so a newly appended row shows without a full
    // refresh.
    if (db.rows()>0)
    {
      for(TableModelListener ml : listeners)
      {
        ml.tableChanged(new TableModelEvent(this, db.rows()-1));
      }
    }
    if (table!=null) table.addNotify();
  }
  
  public void changeNotification()
  {
    // Model events must come on the event dispatch thread; from other threads the work is queued
    // with invokeLater and sees the database as it is when it runs.
    if (SwingUtilities.isEventDispatchThread()) sendNotifications(); else SwingUtilities.invokeLater(
        new Runnable()
        {
          public void run() { sendNotifications(); }
        }
        );
  }
  
  
}
