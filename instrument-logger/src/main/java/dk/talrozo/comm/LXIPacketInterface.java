/*
 * Frames raw bytes from an LXI connection into whole packets, using a format chosen by one of the
 * setPacketFormat overloads; readData returns null until one of them has been called. readData
 * reads one block with readBin, passes it byte by byte through the PacketFraming shared with the
 * serial and socket packet interfaces and returns the first complete packet. The text overrides
 * write, isData and read return constant results.
 */
package dk.talrozo.comm;

import dk.talrozo.util.StringUtil;

/**
 * Defineres p.t. kun til byte kommunikation
 */
public class LXIPacketInterface extends LXIInterface implements CommDataInterface {

    private PacketFraming framing = new PacketFraming();

    protected LXIPacketInterface(String s) {
        super(s);
    }

    @Override
    public void setPacketFormat(PacketFormat pf) {
        framing.setPacketFormat(pf);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, int length) {
        framing.setPacketFormat(pf, length);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, byte start, int length) {
        framing.setPacketFormat(pf, start, length);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, byte start, byte mask, int length) {
        framing.setPacketFormat(pf, start, mask, length);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, byte[] startList, int length) {
        framing.setPacketFormat(pf, startList, length);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, byte[] startList, byte[] endList, int length) {
        framing.setPacketFormat(pf, startList, endList, length);
    }

    @Override
    public synchronized boolean writeData(byte[] data) {
        if (!isOpen()) {
            return false;
        }

        if (debugLog) {
            logLog("Tx: " + StringUtil.hexN(data));
        }

        try {
            // The inherited text write sends the data; this class's own write is disabled.
            return super.write(new String(data, charset));
        } catch (Exception e) {
            close();
            return false;
        }
    }

    @Override
    public synchronized byte[] readData(int timeout) {
        if (framing.getPacketFormat() == null) {
            return null;
        }

        framing.clear();
        try {
            byte[] data = readBin(timeout);
            for (int i = 0; i < data.length; i++) {
                byte[] packet = framing.add(data[i]);
                if (packet != null) {
                    if (debugLog) {
                        logLog("Rx: " + StringUtil.hexN(packet));
                    }
                    return packet;
                }
            }
        } catch (Exception e) {
            // Any exception, including a null block from readBin failing on data.length, is
            // printed and falls through to the null result.
            e.printStackTrace(System.out);
        }

        if (debugLog) {
            logLog("Rx fail " + timeout + "ms   In buffer: " + StringUtil.hexN(framing.getBuffer()));
        }
        return null;
    }

    @Override
    public byte[] readData() {
        // Uses the inherited timeout field.
        return readData(timeout);
    }

    @Override
    public byte[] writeReadData(byte[] data) {
        return writeReadData(data, timeout);
    }

    @Override
    public synchronized byte[] writeReadData(byte[] data, int timeout) {
        // Synchronized so that no other thread's readData can take this reply between the write
        // and the read; the read is attempted even when writeData returned false.
        writeData(data);
        return readData(timeout);
    }

    @Override
    public void setAnswerTimeout(int timeout) {
        // Bruges ikke i denne klasse
    }

    @Override
    public synchronized boolean write(String data) {
        return false;
    }

    @Override
    public synchronized boolean isData() {
        return false;
    }

    @Override
    public synchronized String read(int timeout) {
        return null;
    }
}
