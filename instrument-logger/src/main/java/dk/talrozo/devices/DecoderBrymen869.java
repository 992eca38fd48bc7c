/*
 * Decodes a multimeter display packet into the inherited mode string and value. A 20-byte serial
 * packet is first widened to the 27-byte layout, so both transports share one decoder, and init
 * sets fixed-length timeout framing only for serial. After fixed marker bytes are checked, the
 * mode comes from annunciator bits. The digit string then gets its decimal point, prefix
 * multiplier and sign.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.util.ByteBuffer;

/**
 * Decoder for Brymen BM869
 * 
 */
public class DecoderBrymen869 extends DecoderClass {
  
  private RegularSegmentDecoder sd = new RegularSegmentDecoder("bgcdafe.");
  private boolean serial = false;
  
  DecoderBrymen869() {}
  
  /**
   * @param serial  serial mode
   */
  DecoderBrymen869(boolean serial) {
    this.serial = serial;
  }
  
  @Override
  public void init(CommDataInterface cdi) {
    if(serial) {
      // Serial packets are fixed length, terminated by timeout
      cdi.setPacketFormat(CommDataInterface.PacketFormat.FixedLengthTimeout, 20);
    }
  }
  
  @Override
  public int messageSize() {
      // Serial packets are 20 bytes and are widened to 27 before decoding, while the other
      // transport delivers all 27 bytes.
      return serial ? 20 : 27;
  }
  
  @Override
  public boolean decode(byte data[]) {
    String m;
    double v;
    String number;
    
    // Reset first so every early false return leaves value at NaN rather than the previous
    // reading.
    value = Double.NaN;
    
    if(data == null || data.length == 0)
      return false;
    
    // Two leading zeros shift the data to start at index 2, the three inserts add bytes at 9, 18
    // and 22, and two zeros are appended: 2+20+3+2 = 27. Each insert shifts later bytes up by one,
    // so the inserts must stay in this order.
    if(serial && data.length == 20) {
      // We expand serial mode packets to 27 byte
      ByteBuffer bf = new ByteBuffer();
      bf.append((byte)0);
      bf.append((byte)0);
      bf.append(data);
      bf.insert(9, (byte)0);
      bf.insert(18, (byte)0);
      bf.insert(22, (byte)0x86);
      bf.append((byte)0);
      bf.append((byte)0);
      data = bf.getAsArray();
    }
    // Any other length is rejected, including a serial packet that was not exactly 20 bytes.
    if(data.length != 27)
      return false;
    if((data[22] & 0xff) != 0x86)
      return false;

    // Zeros at 0, 9 and 18 act as frame markers; in serial mode these are the padding bytes
    // inserted above.
    if(data[0] != 0x00)
      return false;
    if(data[9] != 0x00)
      return false;
    if(data[18] != 0x00)
      return false;

    sd.setupData(data);

    m = "";
    
    // Later matches overwrite earlier ones, so when all three flags are set the mode ends as
    // T2-T1.
    if(sd.match(3, "xxxx1xxx"))
      m = "T2";
    if(sd.match(3, "xxxxxx1x"))
      m = "T1";
    if(sd.match(3, "xxxx111x"))
      m = "T2-T1";
    if(m.isEmpty() && sd.matchDigit(10, 'C'))
      m = "T1";
    
    // V, A and dBm replace any temperature mode found above; AC and DC are appended afterwards,
    // giving for example VAC or VDC.
    if(sd.match(10, "xxxxxxx1")) // Vmode
      m = "V";
    if(sd.match(16, "1xxxxxxx")) // Amode
      m = "A";
    if(sd.match(17, "xxxxx11x"))
      m = "dBm";
    if(sd.match(3, "xxxxxxx1"))
      m += "AC";
    if(sd.match(2, "xxx1xxxx"))
      m += "DC";
    
    // These units are tried only when no voltage, current, dBm, temperature, AC or DC mode was
    // found.
    if(m.isEmpty()) {
      if(sd.match(16, "xx1xxxxx"))
        m = "F";
      if(sd.match(17, "xxxxxxx1"))
        m = "Hz";
      if(sd.match(16, "x1x1xxxx"))
        m = "Siemens";
      if(sd.match(17, "1xxxxxxx"))
        m = "DutyCycle";
      if(sd.match(17, "xxx1xxxx"))
        m = "ohm";
    }

    // Five digits starting at digit 4. Each point flag inserts a '.' after a fixed count of
    // characters, e.g. 12345 with the flag in byte 6 gives 12.345.
    number = sd.getNumber(4, 5);

    if(sd.match(8, "xxxxxxx1"))
      number = number.substring(0,4) + '.' + number.substring(4);
    if(sd.match(7, "xxxxxxx1"))
      number = number.substring(0,3) + '.' + number.substring(3);
    if(sd.match(6, "xxxxxxx1"))
      number = number.substring(0,2) + '.' + number.substring(2);
    if(sd.match(5, "xxxxxxx1"))
      number = number.substring(0,1) + '.' + number.substring(1);

    // VDC mode has an extra digit at the end
    if(m.equals("VDC"))
      number += sd.getDigit(10);
    
    number = number.trim();
    
    // Only the first matching prefix is applied, e.g. 1.234 under the byte 17 micro flag gives
    // 1.234e-6. Overload text with 0L gives +infinity, and other non-numeric text gives NaN.
    if(SegmentDecoder.isNumeric(number)) {
      v = Double.parseDouble(number);
      if(sd.match(16, "x1xxxxxx"))
        v = v*1e-9;
      else if(sd.match(17, "xxxx1xxx"))
        v = v*1e-6;
      else if(sd.match(17, "xxxxx10x"))
        v = v*.001;
      else if(sd.match(17, "x1xxxxxx"))
        v = v*1e3;
      else if(sd.match(17, "xx1xxxxx"))
        v = v*1e6;

      // Converts Fahrenheit to Celsius, e.g. 212 becomes 100.
      if(sd.match(10, "0100111x")) // Deg F
        v = (v-32.0) * 5.0/9.0;
    }
    else if(number.contains("0L") || number.contains("0.L"))
      v = Double.POSITIVE_INFINITY;
    else
      v = Double.NaN;
    
    // The sign flag is applied last, so it also negates infinity.
    if(sd.match(3, "1xxxxxxx"))
      v = -v;
    
    mode = m;
    value = v;
  
    return true;
  }
}
