/*
 * Decodes a 20-byte packet, framed by two zero header bytes, into a mode string and value for a
 * meter that is polled. On serial links poll pulses RTS, limited by lastActive to once per 300 ms.
 * decode reads four display characters and handles an exponent form. It then picks the unit from
 * byte 9 patterns and applies AC or DC, a thousand multiplier and the sign.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;

/**
 * Decoder for Brymen BM350
 */
public class DecoderBrymenBM350 extends DecoderClass {
  
  private RegularSegmentDecoder sd = new RegularSegmentDecoder("dcgb.efa");
  /**
   * Time of the last RTS pulse in milliseconds. Starting at zero lets the first poll go through at
   * once.
   */
  private long lastActive = 0;

  @Override
  public void setupPacketFormat(CommDataInterface cdi) {
    cdi.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, (byte)0x00, (byte)0x00, messageSize());
  }
  
  @Override
  public int messageSize() {
    return 20;
  }
  
  @Override
  public boolean usePoll() {
    return true;
  }

  @Override
  public void poll(CommDataInterface cdi) {
    // Only serial interfaces are polled; for any other interface poll does nothing.
    if(cdi instanceof SerialInterface) {
      long t = System.currentTimeMillis();
      // Poll at most every 300 ms
      if(t-lastActive < 300)
        return;
      // Use serial api to set RTS
      SerialInterface si = (SerialInterface)cdi;
      si.flush();
      si.setRTS(false);
      CommInterface.sleep(1);
      si.setRTS(true);
      lastActive = t;
    }
  }
  
  @Override
  public boolean decode(byte data[]) {
    String m;
    double v;
    String number;
    
    value = Double.NaN;
    
    if(data == null || data.length != messageSize())
      return false;
    
    sd.setupData(data);

    // Defaults are mode V and multiplier 1.0, replaced below when an exponent or unit flag is
    // found.
    m = "V";
    v = 1.0;
    number = sd.getNumber(4, 4);
    
    number = sd.checkPoint(3,7,"xxxx1xxx",number);
    number = sd.checkPoint(2,6,"xxxx1xxx",number);
    number = sd.checkPoint(1,5,"xxxx1xxx",number);

    // An E as the fourth character marks an exponent form. The fifth character picks the power of
    // ten, and only the first two characters are kept as the mantissa. A character outside 1 to 9
    // leaves the multiplier at 1.0.
    if(number.charAt(3) == 'E') {
      switch(number.charAt(4)) {
      case '1': v=1e1; break;
      case '2': v=1e2; break;
      case '3': v=1e3; break;
      case '4': v=1e4; break;
      case '5': v=1e5; break;
      case '6': v=1e6; break;
      case '7': v=1e7; break;
      case '8': v=1e8; break;
      case '9': v=1e9; break;
      }
      number = number.substring(0, 2);
    }

    number = number.trim();
    if(SegmentDecoder.isNumeric(number))
      v = v * Double.parseDouble(number);
    else
      v = Double.POSITIVE_INFINITY;
    
    // Patterns are tested in order and the last match wins. Several overlap, so reordering them
    // changes the resulting mode.
    if(sd.match(9, "1xxxxxx0"))
      m = "W";
    if(sd.match(9, "xxx1xxx0"))
      m = "Ohm";
    if(sd.match(9, "xxxx0010"))
      m = "V";
    if(sd.match(9, "xxxx0100"))
      m = "A";
    if(sd.match(9, "xxxxx110"))
      m = "VA";
    if(sd.match(9, "xx100000"))
      m = "Hz";
    if(sd.match(9, "xxxx1110"))
      m = "VAR";
    if(sd.match(9, "1xxx0001"))
      m = "Wh";

    
    if(sd.match(3, "xxx1xxxx") || sd.match(3, "xx1xxxxx"))  
      m += "AC";
    if(sd.matchSegments(1, "bcdg") && sd.matchSegments(2, "deg"))  
      m += "DC";
    
    // Applied after parsing, so it also scales a reading in exponent form.
    if(sd.match(8, "1xxxxxxx"))
      v *= 1000;

    if(sd.match(4, "xxxx1xxx"))
      v = -v;

    mode = m;
    value = v;

    return true;
  }
}
