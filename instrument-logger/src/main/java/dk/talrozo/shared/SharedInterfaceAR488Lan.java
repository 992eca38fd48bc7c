/*
 * Uses the same AR488 protocol over a TCP socket. neededCommInterface builds the SocketInterface
 * itself from the address and the settings port, and returns null so no separate interface is
 * asked for.
 */
package dk.talrozo.shared;

import dk.talrozo.comm.SocketInterface;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.InterfaceThreads;

public class SharedInterfaceAR488Lan extends SharedInterfaceAR488
{
  public static String   interfaceType =  "AR488Lan" ;

  public SharedInterfaceAR488Lan(String line)
  { 
    super(line) ;
  }
  public SharedInterfaceAR488Lan()
  {
  }
  
  @Override
  public ManageDeviceDefinitions.PortType getPortType() { return ManageDeviceDefinitions.PortType.Socket ; }
  @Override
  public String neededCommInterface() 
  { 
    ci = new SocketInterface(address, getPort()) ;
    ci.debugLog = InterfaceThreads.debugAll ;
    return null ;
  }

  /**
   * Same parsing as the base class, but the default port is 23.
   */
  @Override
  protected int getPort()
  {
    for(String s : settings.split("[;]"))
    {
      s = s.trim() ;
      if(s.toLowerCase().startsWith("port:"))
        return Integer.parseInt(s.substring(5).trim()) ;
    }
    return 23 ;
  }
  
  @Override
  public String getType() { return interfaceType ; }
}
