/*
 * Decodes a 15-byte display packet, framed by a 0x02 header byte, into a mode string and value.
 * Only packets whose byte 14 carries the expected pattern are decoded, and all others return
 * false. A trailing C or F marks a temperature. After that come the sign, one prefix multiplier
 * and the unit and AC/DC flags, in that order.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;

public class DecoderBrymenBM250 extends DecoderClass {
  
  private RegularSegmentDecoder sd = new RegularSegmentDecoder("....afe.....bgcd");

  @Override
  public void setupPacketFormat(CommDataInterface cdi) {
    cdi.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, (byte)0x02, messageSize());
  }
  
  @Override
  public int messageSize() {
    return 15;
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

    // Packets with both of these flags set are never decoded, even if the next pattern would also
    // match.
    if(sd.match(14, "xxxxx11x"))
      return false;
    if(sd.match(14, "1110xxxx")) {
      m = "";
      
      number = sd.getNumber(3, 4);

      number = sd.checkPoint(3,9,"xxxxxxx1",number);
      number = sd.checkPoint(2,7,"xxxxxxx1",number);
      number = sd.checkPoint(1,5,"xxxxxxx1",number);
      
      number = number.trim();
      // A trailing C or F is stripped before parsing, and dashes alone become +infinity. For
      // example, 23.5F parses as 23.5 and converts to about -4.72 Celsius.
      if(number.endsWith("C")) {
        m = "TempC";
        number = number.substring(0, number.length()-1);
        if(number.equals("---"))
          v = Double.POSITIVE_INFINITY;
        else
          v = Double.parseDouble(number);
      }
      else if(number.endsWith("F")) {
        m = "TempF";
        number = number.substring(0, number.length()-1);
        if(number.equals("---"))
          v = Double.POSITIVE_INFINITY;
        else
          v = Double.parseDouble(number);
        
        v = (v-32.0) * 5.0/9.0;
      }
      else if(SegmentDecoder.isNumeric(number))
        v = Double.parseDouble(number);
      else
        v = Double.POSITIVE_INFINITY;
      
      // The sign is applied before scaling; the product is the same either way.
      if(sd.match(3, "xxxxxxx1"))
        v = -v;
      
      // Only the first matching prefix is applied, e.g. 4.7 under the micro flag gives 4.7e-6.
      if(sd.match(11, "xxxxxx1x"))
        v *= 1e6;
      else if(sd.match(11, "xxxxxxx1"))
        v *= 1e3;
      else if(sd.match(13, "xxxxxxx1"))
        v *= 1e-3;
      else if(sd.match(13, "xxxxxx1x"))
        v *= 1e-6;
      else if(sd.match(12, "xxxxxxx1"))
        v *= 1e-9;

      if(sd.match(11, "xxxxx1xx"))
        m = "dBm";
      if(sd.match(12, "xxxxxx1x"))
        m = "Hz";
      if(sd.match(12, "xxxxx1xx"))
        m = "Ohm";
      if(sd.match(13, "xxxxx1xx"))
        m = "F";
      if(sd.match(14, "xxxxx1xx"))
        m = "V";
      if(sd.match(14, "xxxxxx1x"))
        m = "A";

      // AC or DC is appended to whichever unit won above, e.g. V becomes VAC.
      if(sd.match(1, "xxxxxx1x"))
        m += "AC";
      if(sd.match(1, "xxxxx1xx"))
        m += "DC";
  
      mode = m;
      value = v;
      
      return true;
    }
    return false;
  }
}
