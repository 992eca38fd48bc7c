/*
 * Frames raw bytes from an LXI connection into whole packets, using a format chosen by one of the
 * setPacketFormat overloads; readData returns null until one of them has been called. Each
 * setPacketFormat resets the start byte, mask, expected length and the shared assembly buffer bb.
 * readData then reads one block with readBin, passes it byte by byte through the framing rule for
 * the current PacketFormat and returns the first complete packet. packetLength is shared state:
 * for fixed-length framing it is the configured size, while for the length-prefixed and Modbus
 * formats it is 0 until the header has been decoded and is set back to 0 after each packet. The
 * text overrides write, isData and read return constant results.
 */
package dk.talrozo.comm;

import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;

/**
 * Defineres p.t. kun til byte kommunikation
 */
public class LXIPacketInterface extends LXIInterface implements CommDataInterface {

    /**
     * Total packet size including its header; 0 means the length is not yet known for the
     * length-prefixed and Modbus formats.
     */
    private int packetLength = 0;
    private byte packetStart = 0;
    /**
     * When non-null, a packet may begin with any byte in this list, and packetStart with
     * packetStartMask is not consulted.
     */
    private byte[] packetStartList = null;
    private byte[] packetEndList = null;
    /**
     * ANDed with each candidate first byte before it is compared with packetStart; 0xFF requires
     * an exact match, while mask 0 with start 0 accepts any byte.
     */
    private byte packetStartMask = 0;
    private CommDataInterface.PacketFormat packetFormat;
    /**
     * Assembly buffer for the packet being built; all framing modes share it, and it is emptied by
     * every setPacketFormat and at the start of every readData.
     */
    private ByteBuffer bb = new ByteBuffer();

    protected LXIPacketInterface(String s) {
        super(s);
    }

    @Override
    public void setPacketFormat(PacketFormat pf) {
        // Used for formats that carry their own length, such as Length15, Length31 and the Modbus
        // formats, where a packetLength of 0 lets the header decide the size.
        packetFormat = pf;
        packetStart = 0;
        packetStartMask = 0;
        packetLength = 0;
        bb.setLength(0);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, int length) {
        packetFormat = pf;
        packetStartList = null;
        packetStart = 0;
        packetStartMask = 0;
        packetLength = length;
        bb.setLength(0);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, byte start, int length) {
        packetFormat = pf;
        packetStartList = null;
        packetStart = start;
        packetStartMask = (byte) 0xFF;
        packetLength = length;
        bb.setLength(0);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, byte start, byte mask, int length) {
        packetFormat = pf;
        packetStartList = null;
        packetStart = start;
        packetStartMask = mask;
        packetLength = length;
        bb.setLength(0);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, byte[] startList, int length) {
        packetFormat = pf;
        packetStartList = startList;
        // startList must hold at least one byte, since an empty array throws here; packetStart is
        // set, but readData uses the list instead whenever it is non-null.
        packetStart = startList[0];
        packetStartMask = (byte) 0xFF;
        packetLength = length;
        bb.setLength(0);
    }

    @Override
    public void setPacketFormat(PacketFormat pf, byte[] startList, byte[] endList, int length) {
        packetFormat = pf;
        packetStartList = startList;
        packetEndList = endList;
        packetStart = startList[0];
        packetStartMask = (byte) 0xFF;
        packetLength = 0;
        bb.setLength(0);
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
            write(new String(data, charset));
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    /**
     * Linear search of packetStartList; it is reached only when that list is non-null.
     */
    private boolean inList(byte b) {
        for (byte bb : packetStartList) {
            if (b == bb) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized byte[] readData(int timeout) {
        if (packetFormat == null) {
            return null;
        }

        bb.clear();
        try {
            byte[] data = readBin(timeout);
            for (int i = 0; i < data.length; i++) {
                byte b = data[i];

                switch (packetFormat) {
                    case HeaderFixedLength:
                        // Until a start byte is accepted, every incoming byte is discarded, so
                        // reception resynchronises on the header.
                        if (bb.getSize() == 0) {
                            if (packetStartList != null) {
                                if (inList(b)) {
                                    bb.append(b);
                                }
                            } else if ((byte) (b & packetStartMask) == packetStart) {
                                bb.append(b);
                            }
                        } else {
                            if (bb.getSize() > 0) {
                                bb.append(b);
                                // The packet is returned once packetLength bytes, header included,
                                // are held; packetLength is left as is, because here it is the
                                // configured fixed size.
                                if (bb.getSize() >= packetLength) {
                                    if (debugLog) {
                                        logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
                                    }
                                    return bb.getAsArrayAndClear();
                                }
                            }
                        }
                        break;

                    case Length7:
                        /*
                         * Pakken starter med en byte, hvor msb flaget er sat
                         */
                        if ((packetLength == 0) && ((b & 128) != 0)) {
                            packetLength = b & 128;
                            bb.append(b);
                        } else if (packetLength > 0) {
                            bb.append(b);
                        }
                        if ((packetLength > 0) && (bb.getSize() >= packetLength)) {
                            packetLength = 0;
                            if (debugLog) {
                                logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
                            }
                            return bb.getAsArrayAndClear();
                        }
                        break;

                    case Length15:
                        /*
                         * Længden er 15 bit i de 2 første bytes med msb flag sat. Længden angiver kun
                         * data, ikke selve længdefeltet
                         */
                        if ((bb.getSize() == 0) && ((b & 0x80) != 0)) {
                            // A first byte without bit 7 set is dropped, so leading bytes are
                            // skipped until a length header appears.
                            bb.append(b);
                        } else if ((bb.getSize() > 0) && (bb.getSize() < 2)) {
                            bb.append(b);
                            if (bb.getSize() == 2) {
                                // Example: header bytes 0x80 0x05 give 2 + ((0x00 << 8) | 0x05) =
                                // 7, which is the two length bytes plus five data bytes.
                                packetLength = 2 + ((bb.byteAt(0) & 0x7F) << 8 | bb.unsignedByteAt(1));
                            }
                        } else if (packetLength > 0) {
                            bb.append(b);
                        }

                        // packetLength is reset to 0 so that the header of the next packet is
                        // decoded afresh.
                        if ((packetLength > 0) && (bb.getSize() >= packetLength)) {
                            packetLength = 0;
                            if (debugLog) {
                                logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
                            }
                            return bb.getAsArrayAndClear();
                        }
                        break;

                    case Length31:
                        /*
                         * Længden er 31 bit i de 4 første bytes med msb flag sat. Længden angiver kun
                         * data, ikke selve længdefeltet
                         */
                        if ((bb.getSize() == 0) && ((b & 0x80) != 0)) {
                            bb.append(b);
                        } else if ((bb.getSize() > 0) && (bb.getSize() < 4)) {
                            bb.append(b);
                            if (bb.getSize() == 4) {
                                // Example: 0x80 0x00 0x01 0x00 gives 4 + 256 = 260 bytes in total;
                                // masking off bit 7 of the first byte keeps the sum non-negative.
                                packetLength = 4 + ((bb.byteAt(0) & 0x7F) << 24 | bb.unsignedByteAt(1) << 16 | bb.
                                        unsignedByteAt(2) << 8 | bb.unsignedByteAt(3));
                            }
                        } else if (packetLength > 0) {
                            bb.append(b);
                        }

                        if ((packetLength > 0) && (bb.getSize() >= packetLength)) {
                            packetLength = 0;
                            if (debugLog) {
                                logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
                            }
                            return bb.getAsArrayAndClear();
                        }
                        break;

                    case ModbusRTU:
                        // Herunder bygges ModbusRTU pakke op, hvor der opsamles bytes, indtil det antal
                        // der allerede er sat, eller 3. byte er nået
                        bb.append(b);
                        // Every byte is kept with no start-byte check, so the first byte read is
                        // taken as the Modbus address.
                        if ((packetLength > 0) && (bb.getSize() == packetLength)) // Pakkelængde sat signaleres ved >0
                        {
                            packetLength = 0;
                            if (debugLog) {
                                logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
                            }
                            return bb.getAsArrayAndClear();
                        }
                        if (bb.getSize() == 3) // Er 3 bytes opsamlet, kan pakkelængden bestemmes
                        {
                            if ((bb.byteAt(1) & 0x80) != 0) // Hvis 7. bit er 1 er der en fejl, og pakken er 5 bytes
                            {
                                // Exception reply: address, function, exception code and two CRC
                                // bytes.
                                packetLength = 5;
                            } else // Ellers afhænger længden af funktionskoden i 2. byte
                            {
                                switch (bb.byteAt(1)) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4: // Pakkerne her har antal data bytes i 3. byte
                                        // Example: function 3 with byte count 4 gives 5 + 4 = 9,
                                        // made up of address, function, count, four data bytes and
                                        // two CRC bytes.
                                        packetLength = 5 + bb.unsignedByteAt(2);
                                        break;
                                    case 5:
                                    case 6:
                                    case 0x10: // Pakkerne her er 8 bytes i alt
                                        packetLength = 8;
                                        break;
                                    // For any other function code packetLength stays 0, so bytes
                                    // keep accumulating and the call ends with null when the data
                                    // runs out.
                                    default: // Pakker andre end disse kan ikke forstås
                                        break;
                                }
                            }
                        }
                        break;

                    case ModbusTCP:
                        // Her opsamles pakke indtil der er fundet 6 bytes, hvor pakkelængde så er beregnet. Derefter
                        // returneres pakken, når den er samlet.
                        bb.append(b);
                        if ((packetLength > 0) && (bb.getSize() == packetLength)) {
                            packetLength = 0;
                            if (debugLog) {
                                logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
                            }
                            return bb.getAsArrayAndClear();
                        }
                        // Bytes 4 and 5 of the MBAP header hold, big-endian, the count of bytes
                        // that follow them; for example, 0x00 0x06 gives 6 + 6 = 12 bytes in
                        // total.
                        if (bb.getSize() == 6) {
                            packetLength = 6 + (bb.unsignedByteAt(4) << 8) + bb.unsignedByteAt(4 + 1);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception, including a null block from readBin failing on data.length, is
            // printed and falls through to the null result.
            e.printStackTrace(System.out);
        }

        if (debugLog) {
            logLog("Rx fail " + timeout + "ms   In buffer: " + StringUtil.hexN(bb.getAsArray()));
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
