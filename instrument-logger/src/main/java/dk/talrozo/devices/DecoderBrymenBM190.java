/*
 * Decodes a 31-byte display packet, framed by a 0x01 header byte, into a mode string and value.
 * Four digits are read, the decimal point and sign are applied, and then the mode and scaling are
 * chosen from annunciator bits; later matches override earlier ones.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;

public class DecoderBrymenBM190 extends DecoderClass {
  
  private RegularSegmentDecoder sd = new RegularSegmentDecoder(".....fe......cda......bg");

  @Override
  public void setupPacketFormat(CommDataInterface cdi) {
    cdi.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, (byte)0x01, messageSize());
  }
  
  @Override
  public int messageSize() {
    return 31;
  }
  
  @Override
  public boolean decode(byte data[]) {
    String m;
    double v;
    String number;
    
    value = Double.NaN;
    
    // Packets of any other length fail early, leaving value at NaN.
    if(data == null || data.length != messageSize())
      return false;
    
    sd.setupData(data);

    m = "";
    
    number = sd.getNumber(1, 4);
    
    number = sd.checkPoint(3,10,"xxxxxxx1",number);
    number = sd.checkPoint(2,7,"xxxxxxx1",number);
    number = sd.checkPoint(1,4,"xxxxxxx1",number);
    
    number = number.trim();
    // A non-numeric display, such as overload text, reads as +infinity.
    if(SegmentDecoder.isNumeric(number))
      v = Double.parseDouble(number);
    else
      v = Double.POSITIVE_INFINITY;

    if(sd.match(1, "xxxxxxx1"))
      v = -v;

    
    if(sd.matchSegments(16, "adef"))
      m = "TempC";
    // The shape of digit 19 picks the meaning. Blank means Fahrenheit, which is converted to
    // Celsius; the other two shapes mean capacitance with a nano or micro scale.
    if(sd.matchSegments(16, "aefg")) { 
      if(sd.matchSegments(19, "")) {
        m = "TempF";
        v = (v-32.0) * 5.0/9.0;
      }
      else if(sd.matchSegments(19, "ceg")) {
        m = "F";
        v = v * 1e-9;
      }
      else if(sd.matchSegments(19, "cde")) {
        m = "F";
        v = v * 1e-6;
      }
    }
    
    
    if(sd.match(13, "xxxxxxx1"))
      v *= 1e6;
    if(sd.match(15, "xxxxxx1x"))
      v *= 1e3;
    if(sd.match(13, "xxxxx1xx"))
      m = "Hz";
    if(sd.match(14, "xxxxx1xx"))
      m = "Ohm";
    if(sd.match(14, "xxxxxx1x"))
      m = "V";
    if(sd.match(15, "xxxxxxx1"))
      m = "A";
    
    // This flag forces V even if another unit was set above, and AC or DC is appended after it.
    if(sd.match(28, "xxxxxxx1"))
      m = "V";
    
    if(sd.match(29, "xxxxxx1x"))
      m += "AC";
    if(sd.match(29, "xxxxx1xx"))
      m += "DC";


    mode = m;
    value = v;
  
    return true;
  }
}
