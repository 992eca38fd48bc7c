/*
 * Lets the text-command logic of DeviceAscii drive devices that speak length-prefixed binary
 * packets. getCommInterface must run first: it swaps in the port's data interface, clears the line
 * ending, reads the packet format from the device definition and installs the inner translating
 * interface as this.ci. Every command then passes through encode, which adds a length header, and
 * every answer through decode, which strips it. Asynchronous readings that arrive in place of an
 * answer are stored through setLastValues.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.GpibInterface;
import dk.talrozo.util.ByteBuffer;

import java.util.Arrays;
import java.util.List;

/**
 * Device handler for devices that use binary, length encoded, commands.
 */
public class DeviceAsciiBin extends DeviceAscii {

    /**
     * The data-level view of the port, set in getCommInterface and used by the inner class for
     * every transfer.
     */
    protected CommDataInterface originalCommDataInterface = null;
    /**
     * Stays null unless a definition item names a known format, and then no port is taken; encode
     * and decode switch on it.
     */
    protected CommDataInterface.PacketFormat packetFormat = null;

    public DeviceAsciiBin(ManageDeviceDefinitions.DeviceDefinition def) {
        super(def);
    }

    /**
     * Overrides the low-level o* methods so that every higher-level call goes through encode and
     * decode.
     */
    class TranslatingCommDataInterface extends TranslatingCommInterface {

        protected TranslatingCommDataInterface(CommInterface ci) {
            super(ci);
        }

        @Override
        public void open() {
            super.open();
        }

        @Override
        protected void oWrite(String cmd) {
            // Bracketed control words such as "[trg]" become the GPIB control "TRG"; they are sent
            // only when the data interface is a GpibInterface.
            if (cmd.toUpperCase().matches("\\[(CLR|LLO|LOC|TRG)\\]")) {
                if (originalCommDataInterface instanceof GpibInterface) {
                    ((GpibInterface) originalCommInterface).writeControl(cmd.substring(1, cmd.length() - 1).toUpperCase());
                }
            } else {
                originalCommDataInterface.writeData(encode(cmd));
            }
        }

        @Override
        protected String oRead() {
            return decode(originalCommDataInterface.readData());
        }

        @Override
        protected String oWriteRead(String cmd) {
            // Bracketed control words, "[LOC]" included, are sent as GPIB controls rather than as
            // encoded data commands.
            if (cmd.toUpperCase().matches("\\[(CLR|LLO|LOC|TRG)\\]")) {
                if (originalCommDataInterface instanceof GpibInterface) {
                    ((GpibInterface) originalCommDataInterface).writeControl(cmd.substring(1, cmd.length() - 1).toUpperCase());
                }
                // A control word gets no reply, so an empty answer is returned.
                return "";
            } else {
                String answer = decode(originalCommDataInterface.writeReadData(encode(cmd)));
                // Only one retry is made: if the second reply is also asynchronous, it is returned
                // as the answer.
                if (answer != null && async) {
                    // An asynchronous value arrived instead of the answer: store it and ask again
                    if (rxMaskPattern.matcher(answer).matches()) {
                        setLastValues(answer);
                        answer = decode(originalCommDataInterface.writeReadData(encode(cmd)));
                    }
                }
                return answer;
            }
        }

        // Strips the length header of the packet
        private String decode(byte[] b) {
            // Header widths are 1, 2 or 4 bytes for Length7, Length15 and Length31; the rest is
            // decoded with the port charset and trimmed.
            switch (packetFormat) {
                case Length7:
                    return new String(Arrays.copyOfRange(b, 1, b.length), originalCommInterface.getCharset()).trim();
                case Length15:
                    return new String(Arrays.copyOfRange(b, 2, b.length), originalCommInterface.getCharset()).trim();
                case Length31:
                    return new String(Arrays.copyOfRange(b, 4, b.length), originalCommInterface.getCharset()).trim();
            }
            return null;
        }

        // Prefixes the command with a length header, the top bit of the first byte is set
        private byte[] encode(String cmd) {
            ByteBuffer b = new ByteBuffer();
            // The length is taken before the EOL is added; since getCommInterface sets the EOL to
            // "", the two agree.
            int n = cmd.length();
            cmd += originalCommInterface.getEOL();
            switch (packetFormat) {
                case Length7: {
                    // For "*IDN?", n is 5, so the header is the single byte 0x85; Length15 gives
                    // 0x80 0x05 and Length31 gives 0x80 0x00 0x00 0x05.
                    b.append(((byte) (0x80 | n)));
                    b.append(cmd.getBytes(originalCommInterface.getCharset()));
                    break;
                }
                case Length15: {
                    b.append(((byte) (0x80 | (n >> 8))));
                    b.append(((byte) n));
                    b.append(cmd.getBytes(originalCommInterface.getCharset()));
                    break;
                }
                case Length31: {
                    b.append(((byte) (0x80 | (n >> 24))));
                    b.append(((byte) (n >> 16)));
                    b.append(((byte) (n >> 8)));
                    b.append(((byte) n));
                    b.append(cmd.getBytes(originalCommInterface.getCharset()));
                    break;
                }
            }
            return b.getAsArray();
        }

        @Override
        protected String oWriteReadLines(String cmd, int rows) {
            // Returns null whatever the row count.
            return null;
        }

        @Override
        protected String oWriteReadTimeout(String cmd, int millis) {
            return decode(originalCommDataInterface.writeReadData(encode(cmd), millis));
        }

        @Override
        protected byte[] oWriteReadBin(String cmd, int count, int timeout) {
            // The raw reply is returned with its length header still in place.
            return originalCommDataInterface.writeReadData(encode(cmd), timeout);
        }
    }

    @Override
    public CommInterface getCommInterface(CommInterface ci) {
        // The EOL is cleared so that encode appends no terminator after the payload.
        ci = (CommInterface) ci.getDataInterface();
        ci.setEOL("");
        super.getCommInterface(ci);
        originalCommDataInterface = (CommDataInterface) ci;
        // Replaces the interface that the superclass call assigned, so callers get the translating
        // wrapper.
        this.ci = new TranslatingCommDataInterface(ci);
        ci.setTimeout(def.getReadingDelay());

        // Set the packet formatting from the device definition if any.
        String packetFormatName = def.getItem("#packetFormat");
        // Matching ignores case; if no name matches, packetFormat keeps its previous value.
        for (CommDataInterface.PacketFormat pf : CommDataInterface.PacketFormat.values()) {
            if (pf.name().equalsIgnoreCase(packetFormatName)) {
                packetFormat = pf;
                originalCommDataInterface.setPacketFormat(pf);
            }
        }
        // Without a known format encode and decode cannot frame a packet, so no port is taken.
        if (packetFormat == null)
            return null;

        delayTime = def.getItemInt("#cmdDelayTime");

        return this.ci;
    }

    @Override
    public List<String> supportedCommands() {
        List<String> list = super.supportedCommands();
        // With no commands from the superclass, the SCPI defines plus "*idn?" are sorted and
        // cached in commandList.
        if (list == null || list.size() == 0) {
            list = def.getScpiDefines();
            list.add("*idn?");
            list.sort(null);
            commandList = list;
        }
        return list;
    }

    @Override
    public String finalInit() {
        // No initialisation commands are sent.
        return "";
    }
}
