/*
 * Drives an AR488 adapter with "++" commands over the shared channel. It remembers the address and
 * read timeout last sent, so those commands go out only when a value changes. Each read first
 * sends "++read" with the terminator set for that address, and payload '+' characters are escaped
 * with 0x1B.
 */
package dk.talrozo.shared;

public class SharedInterfaceAR488 extends SharedInterface 
{
  public static String   interfaceType =  "AR488" ;

  public SharedInterfaceAR488(String line)
  { 
    super(line) ;
  }
  public SharedInterfaceAR488()
  {
  }

  @Override
  public String getType() { return interfaceType ; }

  /**
   * -1 matches no real value, so the first call always sends its command.
   */
  private int selectedLocalAddress = -1 ;
  private int selectedTimeout = -1 ;

  private void setActualAddress(int localAddress)
  {
    if(localAddress != selectedLocalAddress)
    {
      writeWithDelay("++addr " + localAddress) ;
      selectedLocalAddress = localAddress ;
    }
  }
  /**
   * Clamps to 150..32000 before comparing; read(addr, 100) asks for 50, which becomes 150.
   */
  private void setActualTimeout(int timeout)
  {
    if(timeout < 150)     timeout = 150 ;
    if(timeout > 32000)   timeout = 32000 ;
    if(timeout != selectedTimeout)
    {
      writeWithDelay("++read_tmo_ms " + timeout) ;
      selectedTimeout = timeout ;
    }
  }

  /**
   * Resets the adapter with "++default", then sends every ';'-separated settings entry that starts
   * with "++", in order.
   */
  @Override
  public void init()
  {
    writeWithDelay("++default") ;
    selectedLocalAddress = -1 ;
    selectedTimeout = -1 ;
    for(String s : settings.split("[;]"))
    {
      s = s.trim() ;
      if(s.startsWith("++"))
        writeWithDelay(s) ;
    }
  }
  @Override
  public synchronized byte[] writeReadBin(String msg, int count, int timeout)
  {
    setActualAddress(localAddress) ;
    ci.flush() ;
    // The binary path also escapes CR and LF, while write escapes only '+'.
    writeWithDelay(escape(msg, 0x1B,"+\r\n")) ;
    setActualTimeout(timeout-50) ;
    DeviceSettings ds = getDeviceSettings(localAddress) ;
    writeWithDelay("++read " + (ds.readEolEoi? "eoi" : ds.readEolChar)) ;
    return ci.writeReadBin(null, count, timeout) ;
  }

  @Override
  public synchronized boolean write(int localAddress, String msg)
  { 
    setActualAddress(localAddress) ;
    writeWithDelay(escape(msg, 0x1B,"+")) ;
    return true ;
  }

  /**
   * Addresses the device in the localAddress field; any other ctrl value sends only that address
   * selection.
   */
  @Override
  public synchronized void writeControl(String ctrl)
  { 
    setActualAddress(localAddress) ;
    if (ctrl.equals("CLR"))
    {
      writeWithDelay("++CLR");
    }
    else if (ctrl.equals("LLO"))
    {
      writeWithDelay("++LLO");
    }
    else if (ctrl.equals("LOC"))
    {
      writeWithDelay("++LOC");
    }
    else if (ctrl.equals("TRG"))
    {
      writeWithDelay("++TRG");
    }
  }
  
  /**
   * The adapter timeout is 50 less than the caller's (then clamped), while ci.read waits the full
   * timeout; the terminator is sent as "eoi" or the decimal char code.
   */
  @Override
  public synchronized String read(int localAddress, int timeout)
  { 
    setActualAddress(localAddress) ;
    setActualTimeout(timeout - 50) ;
    DeviceSettings ds = getDeviceSettings(localAddress) ;
    writeWithDelay("++read " + (ds.readEolEoi? "eoi" : ds.readEolChar)) ;
    return ci.read(timeout) ;
  }
}
