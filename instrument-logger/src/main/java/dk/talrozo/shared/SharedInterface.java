/*
 * Describes one shared instrument bus adapter, built from a configuration line and written back
 * through toString. Several devices share one CommInterface (ci), each one known by a local
 * address. The map of per-address DeviceSettings tracks which addresses are open and how each one
 * reads and writes. ci is opened only when the first address opens and closed when the last one
 * closes. Subclasses replace init, write, read and neededCommInterface to speak their own adapter
 * protocol. ci must be set, through setCommInterface or a subclass's neededCommInterface, before
 * open, write or read are called.
 */
package dk.talrozo.shared;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.GpibInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.Support;

import java.util.HashMap;
import java.util.Map;

public class SharedInterface implements Comparable<SharedInterface>
{
  /**
   * Each subclass hides this with its own static field and overrides getType, so an instance
   * reports its own name; SharedInterfaceList also matches saved lines against these names.
   */
  public static String interfaceType =  "SharedInterface" ;

  protected CommInterface ci    = null ;
  protected boolean               debug = false ;
  protected String                id         = "" ;
  protected String                address = "" ;
  protected String                baudrate = "" ;
  protected String                settings = "" ;
  /**
   * This is the address last chosen with setLocalAddress; writeWithDelay, getInterface and the
   * subclasses' writeReadBin read it because they take no address argument.
   */
  protected int                   localAddress = 0 ;
  
  /**
   * Settings for one local address; the defaults end a read on EOI (or on char 10), add no delay
   * after a write and pause 1 between write and read.
   */
  protected class DeviceSettings
  {
    protected boolean               isOpen = false ;
    protected boolean               readEolEoi   = true ;
    protected int                   readEolChar  = 10 ;
    protected int                   writeDelay = 0 ;
    protected int                   writeReadDelay = 1 ;
    protected int                   readCount = 100 ;
  }
  public SharedInterface() {}
  
  /**
   * Closes and drops the channel and forgets every address's state, so a new ci must be supplied
   * before the next open.
   */
  public void reset()
  {
    if (ci != null)
    {
      ci.close() ;
      ci = null ;
    }
    deviceSettings.clear() ;
  }
  /**
   * Element names are matched ignoring case; unknown names are skipped, and a repeated name
   * overwrites the earlier value.
   */
  public SharedInterface(String line)
  {
    for(Support.ConfigLineElement element : new Support.ConfigLineSplitter(line))
      if(element.name.equalsIgnoreCase("id"))
        id = element.value ;
      else if(element.name.equalsIgnoreCase("address"))
        address = element.value ;
      else if(element.name.equalsIgnoreCase("baudrate"))
        baudrate = element.value ;
      else if(element.name.equalsIgnoreCase("settings"))
        settings = element.value ;
  }

  public void writeControl(String ctrl) {} // Default implementation does nothing.
  
  public String getSettings() { return settings ; }
  public void setSettings(String settings) { this.settings = settings ; }

  protected String escape(String msg, int escape, String charsToEscape) {
    return escape(msg, String.valueOf((char) escape), charsToEscape);
  }

  /**
   * Puts the escape string before each char of msg found in charsToEscape; for example
   * escape("A+B", "\\", "+") gives A\+B.
   */
  protected String escape(String msg, String escape, String charsToEscape) {
    StringBuilder sb = new StringBuilder() ;
    for(int i = 0; i < msg.length(); i++)
    {
      char c = msg.charAt(i) ;
      if(charsToEscape.indexOf(c) >= 0)
        sb.append(escape) ;
      sb.append(c) ;
    }
    return sb.toString() ;
  }
  
  /**
   * True while any address is still marked open; open and close use it to share the single
   * channel.
   */
  protected boolean openStatus()
  {
    for(DeviceSettings ds : deviceSettings.values())
      if(ds.isOpen)
        return true ;
    return false ;
  }

  public String getBaudrate() { return baudrate ; }
  
  protected Map<Integer, DeviceSettings> deviceSettings = new HashMap<Integer,DeviceSettings>() ;

  /**
   * Creates default settings the first time an address is asked for, so the setters work before
   * that address is opened.
   */
  protected DeviceSettings getDeviceSettings(int localAddress)
  {
    DeviceSettings ds = deviceSettings.get(localAddress) ;
    if (ds == null)
    {
      ds = new DeviceSettings() ;
      deviceSettings.put(localAddress, ds) ;
    }
    return ds ;
  }
  
  /**
   * The delay comes from the current localAddress field, not from the address the message is meant
   * for.
   */
  protected void writeWithDelay(String msg)
  {
    ci.write(msg) ;
    int d = getDeviceSettings(localAddress).writeDelay ;
    if(d > 0)
      CommInterface.sleep(d) ;
  }

  /**
   * "eoi" in any case selects EOI. Any other text must parse as an int or a NumberFormatException
   * is thrown. A number turns EOI off but sets the char only within 0..255; for example "13" gives
   * readEolChar 13, while "300" keeps the old char.
   */
  public void setReadEol(int localAddress, String format)
  { 
    DeviceSettings ds = getDeviceSettings(localAddress) ;
    if(format.equalsIgnoreCase("eoi"))
      ds.readEolEoi = true ;
    else
    {
      ds.readEolEoi = false ;
      int i = Integer.parseInt(format) ;
      if(i >= 0 && i <= 255)
        ds.readEolChar = (char)i ;
    }
  }

  public void setReadCount(int localAddress, int count)
  {
    DeviceSettings ds = getDeviceSettings(localAddress) ;
    ds.readCount = count ;
  }

  public void setWriteDelay(int localAddress, int delay)
  {
    DeviceSettings ds = getDeviceSettings(localAddress) ;
    ds.writeDelay = delay ;
  }
  public void setWriteReadDelay(int localAddress, int delay)
  {
    DeviceSettings ds = getDeviceSettings(localAddress) ;
    ds.writeReadDelay = delay ;
  }

  /**
   * Produces "Type|id:..|address:..|baudrate:..|settings:..|"; SharedInterfaceList saves this line
   * and later picks the class from its leading type name.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder() ;
    sb.append(getType()); sb.append("|") ;
    sb.append("id:"); sb.append(id); sb.append("|") ;
    sb.append("address:"); sb.append(address); sb.append("|") ;
    sb.append("baudrate:"); sb.append(baudrate); sb.append("|") ;
    sb.append("settings:"); sb.append(settings); sb.append("|") ;
    return sb.toString() ;
  }
  /**
   * Settings is split on ';' and the first entry starting with "port:" (any case) wins, so "x;
   * Port: 5025" gives 5025. With no such entry the default is 1234, and a value that is not a
   * number throws.
   */
  protected int getPort()
  {
    for(String s : settings.split("[;]"))
    {
      s = s.trim() ;
      if(s.toLowerCase().startsWith("port:"))
        return Integer.parseInt(s.substring(5).trim()) ;
    }
    return 1234 ;
  }
  
  public String getType() { return interfaceType ; }
  public String getId() { return id ; }
  /**
   * Filters the text to an identifier; if nothing is left, the current id is kept.
   */
  public void setId(String id) 
  {
    id = Support.filterToIdentifier(id) ; 
    if(id.length() == 0) return ;
    this.id = id ; 
  }
  public String getName() { return getType() + " " + getId() ;  }
  public String getDeviceName() { return getName() ; }
  public void setAddress(String address) { this.address = address ; }
  public void setBaudrate(String baudrate) 
  {
    this.baudrate = SerialInterface.formatSettingString(baudrate) ; 
  }
  
  public void setLocalAddress(int localAddress) { this.localAddress = localAddress ; }
  
  /**
   * Binds a new GpibInterface to this adapter and to the address currently selected.
   */
  public CommInterface getInterface()
  {
    return new GpibInterface(this, localAddress) ;
  }
  public void init() {}
  
  /**
   * Returns the address as the name of the channel to attach; subclasses that build ci themselves
   * return null.
   */
  public String neededCommInterface() { return address ; }
  public void setCommInterface(CommInterface ci) { this.ci = ci ; }

  public ManageDeviceDefinitions.PortType getPortType() { return ManageDeviceDefinitions.PortType.Serial ; }

  /**
   * Only the first address to open opens ci and runs init; later addresses just mark themselves
   * open.
   */
  public synchronized void open(int localAddress) 
  { 
    if(!openStatus())
    {
      ci.open() ;
      init() ;
    }
    getDeviceSettings(localAddress).isOpen = true ;
  }
  
  /**
   * Closes ci only once no address is still marked open.
   */
  public synchronized void close(int localAddress) 
  { 
    getDeviceSettings(localAddress).isOpen = false ;
    if(!openStatus() && ci != null)
      ci.close() ;
  }

  public void flush()
  {
    ci.flush();
  }

  public synchronized boolean isData()
  {
    return false;
  }
  
  public synchronized boolean write(int localAddress, String msg) { return ci.write(msg) ; }
  
  public synchronized String read(int localAddress, int timeout) { return ci.read(timeout) ; }

  public byte[] writeReadBin(String msg, int count, int timeout)
  {
    ci.flush() ;
    return ci.writeReadBin(msg, count, timeout) ;
  }
  
  /**
   * Flushes old input, writes, waits this address's writeReadDelay, then reads; it returns null if
   * the write fails. It calls the overridable write and read, so subclass addressing applies.
   */
  public String writeRead(int localAddress, String msg, int timeout)
  {
    flush() ;
    if (!write(localAddress, msg)) { return null; }
    CommInterface.sleep(getDeviceSettings(localAddress).writeReadDelay);
    return read(localAddress, timeout);
  }

  public boolean isOpen()
  { 
    if(ci != null && ci.isOpen())
      return true ;
    return false;
  }

  /**
   * The timestamp is seconds within a 100-second window; for example 1234567 ms prints 34.567.
   */
  protected void log(String msg)
  {
    if(debug)
      System.out.println(getDeviceName() + " " + (System.currentTimeMillis() % 100000) / 1000.0 + " " +msg) ;
  }
  protected void log(String msg1, String msg2)
  {
    if(debug)
      System.out.println(getDeviceName() + " " + (System.currentTimeMillis() % 100000) / 1000.0 + " " +msg1 + " " + msg2) ;
  }

  public int getSerialId()
  {
    return 0; 
  }

  @Override
  public int compareTo(SharedInterface o)
  {
    return id.toLowerCase().compareTo(o.id.toLowerCase()) ;
  }
}
