/*
 * Decodes a 5-byte light-meter packet, framed by a 0xce header byte, into a Lux reading. A daemon
 * thread writes a single zero byte every 50 ms while the interface stays open. decode checks the
 * four BCD digits, inserts the decimal point, and applies the overload, thousand and fc flags.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;

public class DecoderCEMDT1309 extends DecoderClass {
  DecoderClass.BCDSegmentDecoder sd = new DecoderClass.BCDSegmentDecoder(3, "1111222233334444");
  
  @Override
  public void setupPacketFormat(CommDataInterface cdi) {
    cdi.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, (byte)0xce, messageSize());
    
    new PollingThread(cdi).start();
  }
  
  @Override
  public void init(CommDataInterface cdi) {

    new PollingThread(cdi).start();
  }
  
  
  private class PollingThread extends Thread  {
    private CommDataInterface cdi = null;
    
    /**
     * @param cdi comm data interface
     * */
    PollingThread(CommDataInterface cdi) {
      this.cdi = cdi;
      this.setDaemon(true); // Do not block VM to shut down
      this.setName("CEM DT-1309 polling");
    }
    
    /**
     * The loop ends when the interface closes. Any exception stops polling after printing its
     * stack trace, and nothing restarts the thread.
     */
    @Override
    public void run() {
      try {
          // Short delay before polling starts
        CommInterface.sleep(50);
        while(((CommInterface)cdi).isOpen()) {
          cdi.writeData(new byte[1]);
          CommInterface.sleep(50);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  public int messageSize() {
    return 5;
  }
  
  @Override
  public boolean decode(byte data[]) {
    if(data == null || data.length != messageSize())
      return false;
    
    mode = "Lux";
    
    sd.setupData(data);
    
    // A digit above '9' means the packet holds no valid reading, so it is rejected.
    for(int i=1;i<5;i++)
      if(sd.getDigit(i) > '9')
        return false;
    
    String number = sd.getNumber(1,4);
    
    number = sd.checkPoint(3,1,"......01",number);
    number = sd.checkPoint(2,1,"......10",number);
    
    boolean fc = sd.match(2, ".....1..");
    boolean overload = sd.match(2, "...1....");
    
    // Starts at +infinity, so an overload or non-numeric display reports infinity.
    double v = Double.POSITIVE_INFINITY;
    
    if(!overload && SegmentDecoder.isNumeric(number))
      v = Double.parseDouble(number);
    
    if(sd.match(2, "....1..."))
      v *= 1000.0;
   
    // The fc flag divides by this constant, but mode stays Lux.
    if(fc)
      v /= 0.0929030436;
    
    value = v;
    return true;
  }
}
