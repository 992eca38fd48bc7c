/*
 * Talks to a light meter over 8-byte packets. init sends StatusCmd, rejects the device unless the
 * reply is 8 bytes long, then switches framing to header byte 0x33 and sends LiveStart. deinit
 * sends LiveStop. decode turns each streamed packet into a reading in the fixed "Lux" mode.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;

public class DecoderGM1020 extends DecoderClass {
    private byte[] StatusCmd = new byte[]{
        0x1e, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x1e
    };

    private byte[] LiveStart = new byte[]{
        0x3c, 0x01, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x3d
    };

    private byte[] LiveStop = new byte[]{
        0x3c, 0x02, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x3e
    };


    DecoderGM1020() {
        mode = "Lux";
    }

    @Override
    public void init(CommDataInterface cdi) {
        cdi.setPacketFormat(CommDataInterface.PacketFormat.FixedLength, messageSize());
        byte[] data = cdi.writeReadData(StatusCmd);
        if (data.length != 8)
            throw new RuntimeException("Not GM1020 device");
        cdi.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, (byte)0x33, messageSize());
        cdi.writeData(LiveStart);
    }

    @Override
    public int messageSize() {
        return 8;
    }

    @Override
    public void deinit(CommDataInterface cdi) {
        cdi.writeData(LiveStop);
        // Pauses briefly after sending LiveStop before returning.
        CommInterface.sleep(10);
    }

    @Override
    public boolean decode(byte[] data) {
        value = Double.NaN;

        if (data == null || data.length != 8)
            return false;

        if (data[0] != 0x33)
            return false;

        // A 14-bit count from the low 6 bits of byte 2 and all of byte 3, in tenths; e.g. bytes
        // 0x01 and 0x2c give 300 / 10 = 30.0.
        double v = (((data[2] & 0x3f) << 8) | (data[3] & 0xff)) / 10.0;

        // Bits 6 and 7 of byte 2 together scale the value by 1000; otherwise bit 7 scales it by 100
        // and bit 6 by 10.
        if ((data[2] & 0xc0) == 0xc0)
            v *= 1000;
        else if ((data[2] & 0x80) != 0)
            v *= 100;
        else if ((data[2] & 0x40) != 0)
            v *= 10;

        value = v;
        return true;
    }
}
