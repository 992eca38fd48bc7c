/*
 * Talks to an LXI gateway through one LXIInterfaceMulti, choosing the port for the local address
 * before every operation. Unlike the base class, open and close are not shared: each open opens ci
 * and runs init, and each close closes ci, whatever other addresses still hold.
 */
package dk.talrozo.shared;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.LXIInterfaceMulti;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.InterfaceThreads;

public class SharedInterfaceKeysightE5810  extends SharedInterface
{
  public static String   interfaceType =  "Keysight E5810" ;

  public SharedInterfaceKeysightE5810(String line)
  { 
    super(line) ;
  }
  public SharedInterfaceKeysightE5810()
  {
  }
  
  @Override
  public ManageDeviceDefinitions.PortType getPortType() { return ManageDeviceDefinitions.PortType.LXI ; }
  @Override
  public String neededCommInterface() { ci = new LXIInterfaceMulti(address) ; ci.debugLog = InterfaceThreads.debugAll ; return null ; }
  
  /**
   * ci.open and init run on every call, even when other addresses are already open.
   */
  @Override
  public synchronized void open(int localAddress)
  {
    ((LXIInterfaceMulti)ci).setPort(localAddress) ;
    ci.open() ;
    init() ;
    getDeviceSettings(localAddress).isOpen = true ;
  }

  @Override
  public synchronized void close(int localAddress)
  {
    getDeviceSettings(localAddress).isOpen = false ;
    ((LXIInterfaceMulti)ci).setPort(localAddress) ;
    ci.close() ;
  }

  @Override
  public synchronized boolean write(int localAddress, String msg)
  {
    ((LXIInterfaceMulti)ci).setPort(localAddress) ;
    return ci.write(msg) ;
  }
  @Override
  public synchronized String read(int localAddress, int timeout)
  {
    ((LXIInterfaceMulti)ci).setPort(localAddress) ;
    return ci.read(timeout) ;
  }

  /**
   * The port comes from the localAddress field, since this method takes no address.
   */
  @Override
  public synchronized byte[] writeReadBin(String msg, int count, int timeout)
  {
    ((LXIInterfaceMulti)ci).setPort(localAddress) ;
    ci.flush() ;
    return ci.writeReadBin(msg, count, timeout) ;
  }

  /**
   * The port is chosen before the flush so the flush applies to this address; write and read
   * choose it again.
   */
  @Override
  public synchronized String writeRead(int localAddress, String msg, int timeout)
  {
    ((LXIInterfaceMulti)ci).setPort(localAddress) ;
    flush() ;
    if (!write(localAddress, msg)) { return null; }
    CommInterface.sleep(getDeviceSettings(localAddress).writeReadDelay);
    return read(localAddress, timeout);
  }

  @Override
  public String getType() { return interfaceType ; }
}
