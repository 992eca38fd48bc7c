/*
 * Swing table model over the configured shared interfaces, kept in settingsGPIB.txt under the
 * config path. Every add, remove and cell edit rewrites the whole file. Loading sends each line to
 * a subclass by its type-name prefix, then sorts by id. find turns "id:address" strings into an
 * interface set to that address.
 */
package dk.talrozo.shared;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.Support;
import dk.talrozo.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class SharedInterfaceList implements TableModel
{
  List<SharedInterface> sifList = new ArrayList<SharedInterface>() ;
  
  public void reset()
  {
    for(SharedInterface sif : sifList)
      sif.reset() ;
  }
  
  /**
   * Parses "id:n" and clamps n to 0..30; for example "B: 40" selects B at address 30. Text with no
   * colon gives null, and a non-numeric n throws. The matched interface is shared, and its current
   * localAddress is changed here.
   */
  public SharedInterface find(String address)
  {
    int i = address.indexOf(':') ;
    if(i < 0) return null ;
    String id = address.substring(0,i).trim() ;
    int localAddress = Integer.parseInt(address.substring(i+1).trim()) ;
    if(localAddress < 0) localAddress = 0 ;
    else 
    if(localAddress > 0x1E ) localAddress = 0x1E ;
    for(SharedInterface sif : sifList )
      if(sif.getId().equals(id))
      {
        sif.setLocalAddress(localAddress) ;
        return sif ;
      }
    return null ;
  }
  
  private boolean idUsed(String id)
  {
    for(SharedInterface sif : sifList)
      if(sif.getId().equals(id))
        return true ;
    return false ;
  }
  public SharedInterface get(int index)
  {
    return sifList.get(index) ;
  }
  /**
   * An empty id gets the first unused letter from A to Y (the loop stops before Z); if all of them
   * are taken, the id stays empty.
   */
  public void add(SharedInterface sif)
  { 
    if(sif.getId().length() == 0)
    {
      for(char id = 'A'; id < 'Z' ; ++id)
      {
        if(!idUsed(String.valueOf(id)))
        {
          sif.setId(String.valueOf(id)) ; break; 
        }
      }
    }
    sifList.add(sif)  ; 
    saveDefault() ;
    tableChanged() ;
  }
  public void remove(int i) 
  { 
    sifList.remove(i)  ; 
    tableChanged() ;
    saveDefault() ;
  }
  

  private List<TableModelListener> listeners = new ArrayList<TableModelListener>() ;
  
  @Override
  public void addTableModelListener(TableModelListener tml)
  {
    listeners.add(tml);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex)
  {
    return String.class ;
  }

  @Override
  public int getColumnCount()
  {
    return 6 ;
  }

  @Override
  public String getColumnName(int column)
  {
    switch(column)
    {
    case 0: return "Type" ;
    case 1: return "Id" ;
    case 2: return "Connection" ;
    case 3: return "Address" ;
    case 4: return "Baudrate" ;
    case 5: return "Settings" ;
    }
    return null ;
  }

  @Override
  public int getRowCount()
  {
    return sifList.size() ;
  }

  @Override
  public Object getValueAt(int row, int column)
  {
    SharedInterface sif = sifList.get(row) ; 
    switch(column)
    {
    case 0: return sif.getType() ;
    case 1: return sif.getId() ;
    case 2: return ManageDeviceDefinitions.portTypeToString(sif.getPortType()) ;
    case 3: return sif.address ;
    // Baudrate is shown only for serial port types, in step with isCellEditable.
    case 4: return (sif.getPortType() == ManageDeviceDefinitions.PortType.Serial ? sif.baudrate : "-") ;
    case 5: return sif.settings ;
    }
    return null ;
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    SharedInterface sif = sifList.get(row);
    switch (column)
    {
    case 0:
      return false ;
    case 1:
      return true ;
    case 2:
      return false ;
    case 3:
      return true ;
    case 4:
      if(sif.getPortType() ==  ManageDeviceDefinitions.PortType.Serial)
        return true ;
      else
        return false ;
    case 5:
      return true ;
    }
    return false ;
  }

  @Override
  public void removeTableModelListener(TableModelListener tml)
  {
    // Removes every entry identical to tml; going backwards keeps the indexes of entries not yet
    // checked.
    for (int i = listeners.size() - 1 ; i >= 0 ; --i)
      if (listeners.get(i) == tml)
        listeners.remove(i) ;
  }

  @Override
  public void setValueAt(Object aValue, int row, int column)
  {
    SharedInterface sif = sifList.get(row);
    switch (column)
    {
    // An id that is empty after filtering or already in use is ignored, but the file is still
    // saved.
    case 1:
      String id = Support.filterToIdentifier((String)aValue) ; 
      if(id.length() > 0 && !idUsed(id))
        sif.setId(id);
      break ;
    case 3:
      sif.setAddress((String)aValue);
      break ;
    case 4:
      sif.setBaudrate((String)aValue);
      break ;
    case 5:
      sif.setSettings((String)aValue);
      break ;
    }
    saveDefault() ;
  }
  
  /**
   * Sends one event telling listeners that all rows may have changed.
   */
  public void tableChanged()
  {
    for (TableModelListener ml : listeners)
      ml.tableChanged(new TableModelEvent(this)) ;
  }

  /**
   * Writes one toString line per interface; an IOException is swallowed.
   */
  public void saveToFile(File file)
  {
    List<String> list = new ArrayList<String>() ;
    for(SharedInterface sif : sifList)
      list.add(sif.toString()) ;
    try
    {
      FileUtil.writeFile(file, list);
    }
    catch (IOException e)
    {
    }
  }

  public void sort()
  {
    sifList.sort(null);
  }
  
  /**
   * The order of checks matters: "AR488Lan" must be tested before "AR488", because it also starts
   * with "AR488". Lines that match no type are dropped.
   */
  public void addGPIBInterface(String line)
  {
    if(line.startsWith(SharedInterface.interfaceType))
      add(new SharedInterface(line));
    else
    if(line.startsWith(SharedInterfaceAR488Lan.interfaceType))
      add(new SharedInterfaceAR488Lan(line));
    else
    if(line.startsWith(SharedInterfaceAR488.interfaceType))
      add(new SharedInterfaceAR488(line));
    else
    if(line.startsWith(SharedInterfacePrologixUSB.interfaceType))
      add(new SharedInterfacePrologixUSB(line));
    else
    if(line.startsWith(SharedInterfacePrologixEthernet.interfaceType))
      add(new SharedInterfacePrologixEthernet(line));
    else
    if(line.startsWith(SharedInterfaceNSGPIB232CT.interfaceType))
      add(new SharedInterfaceNSGPIB232CT(line));
    else
    if(line.startsWith(SharedInterfaceKeysightE5810.interfaceType))
      add(new SharedInterfaceKeysightE5810(line));
  }
  
  /**
   * Skips blank lines, lines starting with ';' and lines without '|'. On an IOException the
   * entries read so far stay and no sort or event follows.
   */
  public void loadFromFile(File file)
  {
    try
    {
      List<String> list = FileUtil.readFileAsList(file) ;
      for(String s : list)
      {
        s = s.trim() ;
        if(s.length() <= 0) continue ;
        if(s.startsWith(";")) continue ;
        if(!s.contains("|")) continue ;
        addGPIBInterface(s);
      }
      sort();
      tableChanged() ;
    }
    catch (IOException e)
    {
    }
  }

  public void saveDefault()
  {
    // Uses the same path as loadDefault.
    saveToFile(new File(Support.getConfigPath() + "/settingsGPIB.txt"));
  }

  public void loadDefault()
  {
    loadFromFile(new File(Support.getConfigPath() + "/settingsGPIB.txt"));
  }
}
