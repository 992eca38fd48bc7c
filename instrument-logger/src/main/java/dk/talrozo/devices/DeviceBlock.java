/*
 * Drives devices that exchange raw binary packets instead of text, by turning SCPI-style command
 * strings into byte sequences and decoding reply bytes into space-separated numbers or text.
 * getCommInterface wraps the data channel of a serial or socket link in TranslatingCommInterface.
 * It also loads the shared settings (command delay, checksum, line end) that parseWriteString
 * applies to every outgoing packet. Each write looks the command up in the device definition, may
 * run scripts, then runs tx/txrx steps that send bytes, read fixed-length replies and decode them
 * with parseFormat into the message list. When the definition names a packet start or end marker,
 * a background RxValues thread reads packets on its own, and values? serves the latest one.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.comm.TranslatingInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;
import dk.talrozo.script.Script;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class DeviceBlock extends DeviceSCPI
{
    /**
     * The wrapper returned by getCommInterface; supportedCommands reads its async flag, so it must
     * exist before the command list is built.
     */
    private TranslatingCommInterface ci;
    /**
     * Raw packet channel, assigned by the TranslatingCommInterface constructor rather than here;
     * both command writes and the RxValues thread use it.
     */
    private CommDataInterface cid;
    /**
     * Earliest time in ms since the epoch at which the next command may be sent; writeRead sets it
     * to now plus delayTime after every exchange.
     */
    private long nextCommandTime = 0L;
    /**
     * Gap between commands in ms, from #cmdDelayTime; 0 means no wait.
     */
    private long delayTime = 0L;
    /**
     * Request packet from #poll; when set, RxValues sends it before every read instead of waiting
     * for the device to transmit on its own.
     */
    private byte[] poll = null;
    /**
     * Built from #checksum; when null, no check bytes are appended to outgoing packets.
     */
    private ChecksumGenerator checksumGenerator = null;
    /**
     * Line end from #eol with escapes decoded; it is appended after the checksum to every command
     * packet.
     */
    private String terminator = "";

    public DeviceBlock(ManageDeviceDefinitions.DeviceDefinition def)
    {
        super(def);
    }

    /**
     * Interprets the text commands sent to the device and turns them into byte exchanges on cid,
     * keeping decoder state such as the last asynchronously received packet.
     */
    class TranslatingCommInterface extends TranslatingInterface
    {
        protected byte[] rxStart = null;
        protected byte[] rxEnd = null;
        protected int rxLength = 0;
        protected int pollPause = 50;       // ms
        /**
         * Most recent packet from RxValues, or null when none arrived in the last 2 s; the field
         * is volatile because the reader thread and the command thread both touch it.
         */
        protected volatile byte[] lastValue = null;
        protected String rxFormat = null;
        /**
         * True only after open found a non-empty start or end marker together with a positive
         * rxLength, which is also when RxValues is started.
         */
        protected boolean async = false;
        /**
         * Time of the last received packet; RxValues uses it to clear lastValue after 2 s of
         * silence.
         */
        protected long timestamp = 0L;
        /**
         * One-shot negate flag: an 'm' field in parseFormat sets it, and the next numeric decoder
         * that reads it clears it, so it affects only the field that follows.
         */
        protected boolean extSign = false;

        protected TranslatingCommInterface(CommInterface ci)
        {
            super(ci);
        	// Stores the channel in the outer cid so the outer class and RxValues share it; the
        	// cast throws ClassCastException if the interface is not also a CommDataInterface.
        	cid = (CommDataInterface) ci;
        }

        
        private void setLastValue(byte[] lastValue)
        {
        	this.lastValue = lastValue;
        }

        private byte[] getLastValue()
        {
        	return lastValue;
        }
        
        /**
         * Opens the underlying link first, then reads the receive settings; asynchronous reception
         * starts only when a start or end marker is given together with a positive #rxLength.
         */
        public void open()
        {
        	super.open();
            
            String s = def.getItem("#rxStart");
            String se = def.getItem("#rxEnd");
            rxLength = def.getItemInt("#rxLength");
            rxFormat = def.getItem("#rxFormat");
            String ss = def.getItem("#poll", "");
            pollPause = def.getItemInt("#pollPause", 50);

            if (!ss.isEmpty())
            {
                // Poll bytes get no checksum and no line end (addFinal is false), so #poll must
                // hold the complete request.
                poll = parseWriteString(ss, false);
            }
            
            if ((s != null && s.length() > 0) || (se != null && se.length() > 0))
            {
            	// Without a packet length no marker-based framing is possible, so the device stays
            	// in plain request/reply mode.
            	if (rxLength <= 0)
            	{
            		return;
            	}
            	
                ByteBuffer bb = new ByteBuffer();
                // When both markers are defined only the start marker is kept; the end marker is
                // used only when no start marker exists.
                if (s != null && s.length() > 0)
                {
                    bb.appendAscii(StringUtil.decodeEscape(s.trim()));
                    rxStart = bb.getAsArray();
                }
                else
                {
                    bb.appendAscii(StringUtil.decodeEscape(se.trim()));
                    rxEnd = bb.getAsArray();
                }
                
                async = (rxStart != null && rxStart.length > 0) || (rxEnd != null && rxEnd.length > 0);

                if (async)
                {
                    // The thread starts itself in its constructor and no reference is kept; it
                    // ends on its own when the interface closes.
                    new RxValues();
                }
            }
        }

        /**
         * Background reader for devices that stream data or must be polled; it runs until the
         * outer interface closes and publishes each complete packet through setLastValue.
         */
        class RxValues extends Thread
        {
            RxValues()
            {
                // A daemon thread, so a still-running reader never keeps the JVM alive.
                setDaemon(true);
                setName("RxValues");
                start();
            }

            public void run()
            {
                // Discards bytes already buffered so the first packet is framed from a clean
                // start.
                cid.flush();
                timestamp = System.currentTimeMillis();

                if (rxStart != null && rxStart.length > 0)
                {
                    // With a start marker, packets are found by that header and cut to rxLength
                    // bytes; otherwise they are found by the end marker with the same length.
                    cid.setPacketFormat(CommDataInterface.PacketFormat.LongHeaderFixedLength, rxStart, rxLength);
                }
                else
                {
                    cid.setPacketFormat(CommDataInterface.PacketFormat.FixedLengthEnd, rxStart, rxEnd, rxLength);
                }
                
                while (DeviceBlock.this.ci.isOpen())
                {
                    byte[] b = null;

                    if (poll != null)
                    {
                    	// In poll mode each cycle waits pollPause ms, sends the request and takes
                    	// the reply as the packet.
                    	CommInterface.sleep(pollPause);
                        b = cid.writeReadData(poll);
                    }
                    else
                    {
                        b = cid.readData();
                    }

                    if (b != null)
                    {
                        setLastValue(b);
                        timestamp = System.currentTimeMillis();
                    }
                    else
                    {
                        // A missing packet clears lastValue only after 2000 ms of silence, so
                        // short gaps leave the previous reading available to values?.
                        long dt = System.currentTimeMillis() - timestamp;
                        if (dt > 2000)
                        {
                        	setLastValue(null);
                        }
                    }
                }
                // Once the link closes, no stale reading is left behind for values? or *idn?.
                setLastValue(null);
            }
        }

        /**
         * Answers *idn? by adding at most one line to message. In async mode it waits up to 2 s,
         * checking every 50 ms, for a streamed packet and reports the name only if one arrived. In
         * request mode it can verify the device first, then builds "name, serial, software"; the
         * serial and software parts stay empty unless their commands are defined.
         */
        private void cmdIdn()
        {
            StringBuilder sb = new StringBuilder();
            
            if (async)
            {
              	long t = System.currentTimeMillis();
              	while (System.currentTimeMillis()-t < 2000 && lastValue == null)
              	{
              		sleep(50);
              	}
              	
              	if (lastValue != null)
              	{
                    message.add(def.getIdName().trim());
                }
                
                return;
            }
            
            // #verifyDevice holds an expected value followed by the command to send; the value is
            // either a script expression starting with '(' or a quote, or the first
            // space-separated word.
            String verify = def.getItem("#verifyDevice");
            if (verify != null && verify.length() > 0)
            {
                String value = "";
                
                if (verify.charAt(0) == '(' || verify.charAt(0) == '"')
                {
                	// The position where the expression ends splits the text: the part before it
                	// is evaluated as the expected value, the rest is the command.
                	int i = Support.scriptEndPosition(verify);
                	if (i > 0)
                	{
                		Script script = new Script();
                		value = script.expression(verify.substring(0, i)).asString();
                        verify = verify.substring(i).trim();
                	}
                }
                else
                {
                    int i = verify.indexOf(' ');
                    value = verify.substring(0, i);
                    verify = verify.substring(i+1).trim();
                }
                
                // Spaces in the reply become underscores so the expected value can be written as
                // one word; a reply AB 12 must be given as AB_12.
                String answer = writeRead(verify).replace(" ", "_").trim();

                // On a mismatch the error text takes the place of the identity line.
                if (!answer.equals(value))
                {
                    answer = "**Device do not match** <" + answer + ">";
                    if (InterfaceThreads.debugAll) logLogAlways(answer);
                    message.add(answer);
                    return;
                }
            }

            sb.append(def.getIdName().trim());

            // A name already ending in ',' gets only a space, avoiding a doubled comma.
            if (sb.charAt(sb.length()-1)==',')
            {
                sb.append(" ");
            }
            else
            {
                sb.append(", ");
            }

            // device serial number
            if (def.getScpiDefine("getdevicesn?") != null)
            {
                String s = writeRead("getDeviceSN?");
                if (s != null && s.length() > 0)
                {
                    sb.append(s);
                }
            }

            // The separator is added even when no serial was read, keeping the software part in
            // the third position.
            sb.append(", ");

            // device software number
            if (def.getScpiDefine("getdevicesw?") != null)
            {
                String s = writeRead("getDeviceSW?");
                if (s != null && s.length() > 0)
                {
                    sb.append(s);
                }
            }

            message.add(sb.toString());
        }

        /**
         * Blocks until nextCommandTime, but never longer than 2 s per call; with a 100 ms delay
         * and a command that finished 30 ms ago, it sleeps 70 ms.
         */
        private void waitDelayTime()
        {
            // wait for the time
            long t = System.currentTimeMillis();
            long dt = nextCommandTime - t;

            if (dt > 0)
            {
                if (dt > 2000)
                {
                    dt = 2000; // limit the wait
                }
                sleep((int)dt);
            }
        }

        /**
         * Converts command text to bytes. Text between double quotes is copied character by
         * character. A token starting with a digit or '-' is parsed by StringUtil.parseInt up to
         * the next space or control character and cast to a byte. Any other character outside
         * quotes is ignored, so 1 "AB" 3 gives the bytes 1, 'A', 'B', 3.
         */
        private byte[] parseWriteString(String str, boolean addFinal)
        {
            // check for numbers
            ByteBuffer bb = new ByteBuffer();
            boolean inString = false;
            boolean inNumber = false;
            int startPos = 0;

            for(int i=0; i<str.length(); i++)
            {
                char c = str.charAt(i);

                if (c == '\"')
                {
                    inString = !inString;
                }
                else if (inString)
                {
                    // Each quoted char is cast to byte, so only its low 8 bits are sent.
                    bb.append((byte)c);
                }
                else if (inNumber)
                {
                    if (c <= ' ')
                    {
                        inNumber = false;
                        bb.append((byte)StringUtil.parseInt(str.substring(startPos, i)));
                    }
                }
                else
                {
                    if ((c >= '0' && c <= '9') || c == '-')
                    {
                        inNumber = true;
                        startPos = i;
                    }
                }
            }

            // A number that runs to the end of the text has no terminating space, so it is flushed
            // here.
            if (inNumber)
            {
                bb.append((byte)StringUtil.parseInt(str.substring(startPos)));
            }

            // Command packets get the checksum over the bytes so far and then the line end, so the
            // checksum never covers the terminator.
            if (addFinal)
            {
                if (checksumGenerator != null)
                {
                    checksumGenerator.addCheck(bb);
                }
                if (terminator != null)
                {
                    bb.append(terminator);
                }
            }

            return bb.getAsArray();
        }

        /**
         * Decodes packed BCD with the first byte most significant and two digits per byte, high
         * nibble first; 0x12 0x34 gives 1234, and any nibble above 9 makes the result 0.
         */
        private long bcdBytes(byte[] b)
        {
            long l = 0;

            for(int i=0; i<b.length; i++)
            {
                int c1 = (b[i]>>4) & 0x0f;
                if (c1 > 9)
                {
                    return c1 = 0;
                }

                int c2 = (b[i] & 0x0f);
                if (c2 > 9)
                {
                    return c2 = 0;
                }

                l = l*100 + c1*10 + c2;
            }
            
            if (extSign)
            {
            	l = -l;
            	extSign = false;
            }

            return l;
        }

        /**
         * Little-endian: byte i goes to bits 8*i, so {0x34, 0x12} gives 0x1234 = 4660; big-endian
         * data needs the 'r' format modifier.
         */
        private long unsignedBytes(byte[] b)
        {
            long l = 0;

            for(int i=0; i<b.length; i++)
            {
                l |= ((long)(b[i]&0xff))<<(i*8);
            }
            
            if (extSign)
            {
            	l = -l;
            	extSign = false;
            }

            return l;
        }

        /**
         * Sign-extends from the top bit of the last, most significant byte; {0xFE, 0xFF} is 65534
         * unsigned and becomes -2 once the upper six bytes are filled with 0xFF.
         */
        private long signedBytes(byte[] b)
        {
            long l = unsignedBytes(b);
            
            if ((b[b.length-1] & 0x80) != 0)
            {
                for(int i=b.length; i<8; i++)
                {
                    l |= (long)0xff << (i*8);
                }
            }

            if (extSign)
            {
            	l = -l;
            	extSign = false;
            }

            return l;
        }

        /**
         * Reinterprets the little-endian bits as an IEEE float for 4 bytes or a double for 8; any
         * other length gives 0.
         */
        private double floatBytes(byte[] b)
        {
            long l = unsignedBytes(b);

            if (b.length == 4)
            {
                return Float.intBitsToFloat((int)l);
            }
            else if (b.length == 8)
            {
                return Double.longBitsToDouble(l);
            }

            return 0;
        }

        /**
         * ISO-8859-1 maps each byte to exactly one char; text containing a space is wrapped in
         * quotes so it stays one item in the space-separated result.
         */
        private String stringBytes(byte[] b)
        {
            String s = "";
            try
            {
                s = new String(b, "ISO-8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
                s = new String(b);
            }

            if (s.indexOf(' ') >= 0)
            {
                s = "\"" + s + "\"";
            }

            return s;
        }

        /**
         * Collects every digit and ignores all other characters, negating if a '-' appears
         * anywhere or extSign is set; " -012" gives -12 and "1.5" gives 15.
         */
        private int asciiIntBytes(byte[] b)
        {
            String s = new String(b);
            boolean sign = s.contains("-");
            int n = 0;

            for (int i=0; i<s.length(); i++)
            {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9')
                {
                    n = n*10 + c -'0';
                }
            }

            if (extSign || sign)
            {
            	n = -n;
            	extSign = false;
            }
            
            return n;
        }

        /**
         * Parses the trimmed text as a double; an empty array gives 0, while non-numeric text
         * throws, which ends the whole write with false.
         */
        private double asciiFloatBytes(byte[] b)
        {
            String s = new String(b);

            if (s.isEmpty())
            {
                return 0;
            }

            return Double.parseDouble(s.trim());
        }

        /**
         * Parses hexadecimal text after dropping any '+' and '-', and negates when a '-' was
         * present or extSign is set; "-1A" gives -26.
         */
        private int hexBytes(byte[] b)
        {
            String s = new String(b);

            // sign handling
            s = s.replace("+", "");
            boolean sign = s.contains("-");
            s = s.replace("-", "");

            if (s.isEmpty())
            {
                return 0;
            }

            if (extSign)
            {
            	sign = true;
            	extSign = false;
            }
            
            return Integer.parseInt(s.trim(), 16) * (sign ? -1 : 1);
        }
        
        /**
         * The low byte of mask is the compare value and the next byte is the bit mask, where 0
         * means all bits. If the masked first byte matches, the next decoded number is negated;
         * mask 0x8080 flags a negative value whenever bit 7 is set.
         */
        private void extSignDecode(byte[] b, int mask)
        {
            int c = mask & 0xff;
            int m = (mask >> 8) & 0xff;
            
            if (m == 0)
            {
            	m = 255;
            }
            
            if ((b[0] & m) == c)
            {
            	extSign = true;
            }
        }

        /**
         * Returns one bit of the byte; the field's count digit serves as the bit number, so field
         * 3b5 returns bit 5 of byte 3, and bit numbers 8 and above give 0.
         */
        private int booleanBytes(byte b, int bytes)
        {
            if (bytes >= 8)
            {
                return 0;
            }
            return (b & (1<<bytes))!=0 ? 1 : 0;
        }

        /**
         * Decodes a reply packet from a space-separated field list, appending each value to sb
         * with single spaces between items. A field is: byte offset, type letter, optional
         * modifiers from zrxn!, byte count (or hex mask for m), optional *factor or /divisor,
         * optional +offset or -offset. For example, 0u2r/10-5 on bytes 0x01 0x2C reverses them to
         * 0x012C = 300, and 300 times 0.1 minus 5 gives 25.0.
         */
        private void parseFormat(byte[] b, String format, StringBuilder sb)
        {
        	int mask = 0;
        	
            // A null packet, meaning nothing was received, adds nothing to sb.
            if (b == null)
            {
                return;
            }
            
            int i = 0;
            while (true)
            {
                if (i >= format.length())
                {
                    if (InterfaceThreads.debugAll)
                    {
                        InterfaceThreads.logDebug("Rx " + sb.toString());
                    }
                    return;
                }

                // skip spaces, trailing spaces end the parsing
                while (format.charAt(i) == ' ')
                {
                    i++;
                    if (i >= format.length())
                    {
                        return;
                    }
                }
                
                // read byte #
                int byteIndex = 0;
                while (format.charAt(i) >= '0' && format.charAt(i) <= '9')
                {
                    byteIndex = byteIndex*10 + format.charAt(i)-'0';
                    i++;
                }

                // data type
                char dataType = Character.toLowerCase(format.charAt(i++));
                
	            boolean reverse = false;
	            boolean invert = false;
	            boolean reverseBits = false;
	            boolean swapNipples = false;
	            // Each z modifier halves this mask, so z keeps 0x7F and zz keeps 0x3F; it clears
	            // high bits of the most significant byte for i and u and of the first byte for d.
	            int zeroBits = 255;
	            
                // Modifiers may appear in any order: r reverses byte order, ! inverts all bits, x
                // mirrors the bits within each byte, n swaps the two nibbles of each byte, and z
                // narrows zeroBits.
                while ("zrxn!".indexOf(Character.toLowerCase(format.charAt(i)))>=0)
                {
                	char c = Character.toLowerCase(format.charAt(i));
                	if (c == 'r')
                	{
	                    reverse = true;
	                }
	            	if (c == '!')
	            	{
	                    invert = true;
	                }
	            	if (c == 'x')
	            	{
	                    reverseBits = true;
	                }
	            	if (c == 'n')
	            	{
	                    swapNipples = true;
	                }
	            	if (c == 'z')
	            	{
	                    zeroBits >>= 1;
	                }
                	i++;
                }
                
                // bytes
                int bytes = 0;
                
	            // For m the characters after the type are a hexadecimal mask, read until the first
	            // non-hex character, which is consumed too; the field always covers one byte.
	            if (dataType == 'm')
	            {
	            	bytes = 1;
	            	mask = 0;
	                while (i < format.length())
	                {
	                    char c = format.charAt(i);
	               		i++;
	                
	                	if (c >= '0' && c <= '9')
	                    {
	                        mask = mask*16 + c - '0';
	                    }
	                    else if (c >= 'A' && c <= 'F')
	                    {
	                        mask = mask*16 + c - 'A' + 10;
	                    }
	                    else if (c >= 'a' && c <= 'f')
	                    {
	                        mask = mask*16 + c - 'a' + 10;
	                    }
	                    else
	                    {
	                    	break;
	                    }
	                }
	            }
	            else
	            {
	                // Other types take a decimal byte count here; for b it is the bit number
	                // instead.
	                while (i < format.length() && format.charAt(i) >= '0' && format.charAt(i) <= '9')
	                {
	                    bytes = bytes*10 + format.charAt(i)-'0';
	                    i++;
	                }
	            }

                double mult = 1.0;
                // The factor text runs up to a space, '+' or '-', so an offset can follow
                // directly; /x is stored as multiplication by 1/x.
                if (i < format.length() && (format.charAt(i) == '*' || format.charAt(i) == '/'))
                {
                    boolean div = format.charAt(i) == '/';
                    i++;
                    int j = i;

                    while (i < format.length() && format.charAt(i) != ' ' &&
                               format.charAt(i) != '+' && format.charAt(i) != '-')
                    {
                        i++;
                    }

                    mult = StringUtil.parseDoubleEE(format.substring(j, i));
                    if (div)
                    {
                        mult = 1.0 / mult;
                    }
                }

                double add = 0.0;
                if (i < format.length() && (format.charAt(i) == '+' || format.charAt(i) == '-'))
                {
                    boolean sub = format.charAt(i) == '-';
                    i++;
                    int j = i;

                    while (i < format.length() && format.charAt(i) != ' ')
                    {
                        i++;
                    }

                    add = StringUtil.parseDoubleEE(format.substring(j, i));
                    if (sub)
                    {
                        add = -add;
                    }
                }

                byte[] bb = null;

                // b fields always take a single byte because their count is a bit number.
                if ("bB".indexOf(dataType)>=0)
                {
                    bb = Arrays.copyOfRange(b, byteIndex, byteIndex+1);
                }
                else
                {
                    // Arrays.copyOfRange pads with zeros when the field runs past the end of the
                    // packet, so a short reply decodes with zero high bytes.
                    bb = Arrays.copyOfRange(b, byteIndex, byteIndex+bytes);
                }
                
                // The transformations work on the copy in this order: reverse, invert, mirror
                // bits, swap nibbles, and finally zeroBits inside the type branch.
                if (reverse)
                {
                    byte[] bbb = new byte[bb.length];
                    for(int j=0; j<bb.length; j++)
                    {
                        bbb[j] = bb[bb.length-j-1];
                    }
                    bb = bbb;
                }
                
                if (invert)
                {
                    for(int j=0; j<bb.length; j++)
                    {
                        bb[j] ^= 0xffffffff;
                    }
                }

                if (reverseBits)
                {
                    for(int j=0; j<bb.length; j++)
                    {
                        byte x = 0;
                        if ((bb[j] & 0x01) != 0) {x |= 0x80;}
                        if ((bb[j] & 0x02) != 0) {x |= 0x40;}
                        if ((bb[j] & 0x04) != 0) {x |= 0x20;}
                        if ((bb[j] & 0x08) != 0) {x |= 0x10;}
                        if ((bb[j] & 0x10) != 0) {x |= 0x08;}
                        if ((bb[j] & 0x20) != 0) {x |= 0x04;}
                        if ((bb[j] & 0x40) != 0) {x |= 0x02;}
                        if ((bb[j] & 0x80) != 0) {x |= 0x01;}
                        bb[j] = x;
                    }
                }
                
                if (swapNipples)
                {
                    for(int j=0; j<bb.length; j++)
                    {
                        bb[j] = (byte)(((bb[j] >> 4) & 0x0f) | ((bb[j] << 4) & 0xf0));
                    }
                }
                
                switch (Character.toLowerCase(dataType))
                {
	                // # writes the transformed bytes back into the packet array itself, so later
	                // fields read the changed data; 0#2r swaps bytes 0 and 1 for all following
	                // fields.
	                case '#':
	                for (int j=0; j<bb.length; j++)
	                {
	                    b[j + byteIndex] = bb[j];
	                }
	                break;
	                
	                case 'i':
                    if (sb.length() > 0) sb.append(' ');
                    // zeroBits is applied to the last byte, which after any reversal is the one
                    // treated as most significant.
                    bb[bb.length-1] = (byte)(bb[bb.length-1]&zeroBits);
                    // Without scaling the value stays an integer in the text; any factor or offset
                    // turns it into a double such as 12.0.
                    if (mult == 1.0 && add == 0.0)
                    {
                        sb.append(signedBytes(bb));
                    }
                    else
                    {
                        sb.append(signedBytes(bb)*mult + add);
                    }
                    break;
	
	                case 'u':
                    if (sb.length() > 0) sb.append(' ');
                    bb[bb.length-1] = (byte)(bb[bb.length-1]&zeroBits);
                    if (mult == 1.0 && add == 0.0)
                    {
                        sb.append(unsignedBytes(bb));
                    }
                    else
                    {
                        sb.append(unsignedBytes(bb)*mult + add);
                    }
                    break;
                
	                case 'd':
                    if (sb.length() > 0) sb.append(' ');
                    // For BCD the first byte holds the leading digits, so the mask goes there.
                    bb[0] = (byte)(bb[0]&zeroBits);
                    if (mult == 1.0 && add == 0.0)
                    {
                        sb.append(bcdBytes(bb));
                    }
                    else
                    {
                        sb.append(bcdBytes(bb)*mult + add);
                    }
	                break;

	                case 'f':
                    if (sb.length() > 0) sb.append(' ');
                    // Float values are always scaled, so their text is always a double.
                    sb.append(floatBytes(bb)*mult+ add);
	                break;
	                
	                case 's':
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(stringBytes(bb));
	                break;

	                // m produces no output; it only arms extSign for the next field.
	                case 'm':
	        		extSignDecode(bb, mask);
	                break;
	                
	                case 'a':
                    if (sb.length() > 0) sb.append(' ');
                    if (mult == 1.0 && add == 0.0)
                    {
                        sb.append(asciiIntBytes(bb));
                    }
                    else
                    {
                        sb.append(asciiIntBytes(bb)*mult + add);
                    }
	                break;
	                
	                case 'e':
                    if (sb.length() > 0) sb.append(' ');
                    if (mult == 1.0 && add == 0.0)
                    {
                        sb.append(asciiFloatBytes(bb));
                    }
                    else
                    {
                        sb.append(asciiFloatBytes(bb)*mult + add);
                    }
	                break;
	                
	                case 'h':
                    if (sb.length() > 0) sb.append(' ');
                    if (mult == 1.0 && add == 0.0)
                    {
                        sb.append(hexBytes(bb));
                    }
                    else
                    {
                        sb.append(hexBytes(bb)*mult + add);
                    }
	                break;
	                
	                case 'b':
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(booleanBytes(bb[0], bytes));
	                break;
                }
            }
        }

        /**
         * Performs one exchange: the text after the first '/' is the reply format and the rest is
         * the bytes to send. When n is 0 it only sends. Otherwise it switches the channel to
         * n-byte fixed packets, flushes input, and decodes the reply into sb, as plain unsigned
         * little-endian when no format is given. A null sb still sends and reads but drops the
         * reply.
         */
        private boolean writeRead(int n, StringBuilder sb, String data)
        {
            waitDelayTime();
            
            // check for format
            String format = null;
            int j = data.indexOf('/');
            
            // A '/' at position 0 is not split off as a format.
            if (j > 0)
            {
                format = data.substring(j+1);
                data = data.substring(0, j);
            }
            
            if (n == 0)
            {
                cid.writeData(parseWriteString(data, true));
            }
            else
            {
                byte[] b;
                // The lock of cid keeps the RxValues poll out of this exchange, and the packet format
                // that RxValues reads with is set back afterwards.
                synchronized (cid)
                {
                    cid.setPacketFormat(CommDataInterface.PacketFormat.FixedLength, n);
                    // Flushing drops stale bytes so the reply that is read belongs to this request.
                    cid.flush();
                    b = cid.writeReadData(parseWriteString(data, true));
                    if (async)
                    {
                        if (rxStart != null && rxStart.length > 0)
                        {
                            cid.setPacketFormat(CommDataInterface.PacketFormat.LongHeaderFixedLength, rxStart, rxLength);
                        }
                        else
                        {
                            cid.setPacketFormat(CommDataInterface.PacketFormat.FixedLengthEnd, rxStart, rxEnd, rxLength);
                        }
                    }
                }

                if (format == null)
                {
                    if (sb != null)
                    {
                        sb.append(unsignedBytes(b));
                    }
                }
                else
                {
                    if (sb != null)
                    {
                        parseFormat(b, format, sb);
                    }
                }
            }

            // Set after the exchange, so the delay counts from the end of the reply.
            nextCommandTime = delayTime + System.currentTimeMillis();

            return true;
        }
        
        /**
         * Entry point for every command text. The first word is looked up in the definition: a
         * #pgm# definition runs a script and returns its result, and otherwise the first line of
         * the definition, with bracketed script parts filled in, replaces the message. The message
         * is then split at ';' and each part runs as a built-in command. Further definition lines
         * post-process the collected reply, and any collected text becomes one message entry.
         */
        @Override
        public synchronized boolean write(String msg)
        {
            try
            {
                if (!originalCommInterface.isOpen())
                {
                    return false;
                }

                StringBuilder sb = new StringBuilder();

                log("vTx:", msg);

                msg = msg.trim();
                String cmd;
                int i = msg.indexOf(' ');

                if (i < 0)
                {
                    i = msg.length();
                }
                
                cmd = msg.substring(0, i).toLowerCase();

                String[] lines = new String[0];
                // Any '?' anywhere in the text, parameters included, marks a query.
                boolean requestAnswer = msg.indexOf('?') >= 0;
                String cmddef = def.getScpiDefine(cmd);
                // params is everything after the first word, so "setvolt 12.5" gives 12.5, which
                // scripts see as the local variable value.
                String params = msg.substring(i).trim();
                if (cmddef != null)
                {
                    // The script body starts at index 6, skipping the #pgm# prefix and the one
                    // character after it.
                    if (cmddef.regionMatches(true, 0, "#pgm#", 0, 5))
                    {
                        // Setting msg to none makes the command loop below do nothing, since the
                        // script already produced the answer.
                        msg = "none";       // dummy
                        if (debugOtherComm) debugLog("Script start");
                    	getPgmScript().addLocalVar("value", Var.createValue(params));
                        Var v = getPgmScript().execute(cmddef.substring(6));
                        if (v != null)
                        {
                            sb.append(v.asString());
                        }
                        if (debugOtherComm) debugLog("Script end <" + sb.toString() + ">");
                    }
                    else
                    {
                        // Lines after the first are post-processing steps run after the exchange.
                        lines = cmddef.split("[\\n]");
                        if (lines.length > 1)
                        {
                            cmddef = lines[0];
                        }

                        // Check for parameters
                        if (cmddef.indexOf('(') >= 0)
                        {
                            getScript().addLocalVar("value", Var.createValue(params));
                            cmddef = Support.processScriptInBrackets(getScript(), cmddef);
                        }

                        msg = cmddef;
                        // A query whose definition sends nothing that answers is refused here,
                        // before any bytes go out.
                        if (requestAnswer && msg.indexOf('?') < 0)
                        {
                            return false;
                        }
                    }
                }
                    
                // Without a definition the text itself is run, so raw commands such as txrx2? can
                // be sent directly.
                for (String cmdx : msg.split("[;]"))
                {
                    i = cmdx.indexOf(' ');
                    
                    if (i < 0)
                    {
                        cmd = cmdx.toLowerCase();
                        cmdx = "";
                    }
                    else
                    {
                        cmd = cmdx.substring(0, i).toLowerCase();
                        cmdx = cmdx.substring(i+1).trim();
                    }

                    // Commands are matched in lowercase; a word that matches none of these
                    // branches is skipped silently.
                    if (cmd.equals("*idn?"))
                    {
                        cmdIdn();
                    }
                    else if (async && cmd.equals("values?"))
                    {
                        if (rxFormat == null)
                        {
                            byte[] v = getLastValue();
                            if (sb != null && v != null)
                            {
                                sb.append(unsignedBytes(v));
                            }
                        }
                        else
                        {
                            if (sb != null) parseFormat(getLastValue(), rxFormat, sb);
                        }
                    }
                    else if (cmd.equals("tx"))
                    {
                        // tx, txrx1, txrx2 and txrxn run the exchange but drop the reply; only the
                        // forms ending in ? append it to sb.
                        writeRead(0, null, cmdx);
                    }
                    else if (cmd.equals("txrx1"))
                    {
                        writeRead(1, null, cmdx);
                    }
                    else if (cmd.equals("txrx2"))
                    {
                        writeRead(2, null, cmdx);
                    }
                    else if (cmd.equals("txrxn"))
                    {
                        // txrxn takes the reply length as its first parameter, so "txrxn 5 1 2"
                        // sends the bytes 1 2 and reads 5 bytes.
                        int n;
                        i = cmdx.indexOf(' ');
                        
                        if (i > 0)
                        {
                            n = StringUtil.parseInt(cmdx.substring(0, i).trim());
                            cmdx = cmdx.substring(i+1).trim();
                        }
                        else
                        {
                            n = StringUtil.parseInt(cmdx);
                            cmdx = "";
                        }

                        writeRead(n, null, cmdx);
                    }
                    else if (cmd.equals("txrx1?"))
                    {
                        writeRead(1, sb, cmdx);
                    }
                    else if (cmd.equals("txrx2?"))
                    {
                        writeRead(2, sb, cmdx);
                    }
                    else if (cmd.equals("none") || cmd.equals("none?"))
                    {
                    }
                    else if (cmd.equals("txrxn?"))
                    {
                        int n;
                        i = cmdx.indexOf(' ');
                        
                        if (i > 0)
                        {
                            n = StringUtil.parseInt(cmdx.substring(0, i).trim());
                            cmdx = cmdx.substring(i+1).trim();
                        }
                        else
                        {
                            n = StringUtil.parseInt(cmdx);
                            cmdx = "";
                        }

                        writeRead(n, sb, cmdx);
                    }
                }

                // During post-processing, inputValue holds the original parameters and value holds
                // the reply collected so far.
                if (lines.length > 1)
                {
                	getScript().addLocalVar("inputValue", Var.createValue(params));
                    for (int j=1; j<lines.length; j++)
                    {
                        String line = lines[j];

                        // :readmath: replaces the collected reply with the result of the
                        // expression, computed with value set to that reply.
                        if (line.startsWith(":readmath:"))
                        {
                            line = line.substring(":readmath:".length());
                            getScript().addLocalVar("value", Var.createValue(sb.toString()));
                            sb.setLength(0);
                            sb.append(getScript().expression(line).asString());
                        }
                        else if (line.startsWith(":setvar:"))
                        {
                            // :setvar: runs a var statement; value is refreshed only when a reply
                            // exists, otherwise it keeps whatever the script held before.
                            if (sb.length() > 0)
                            {
                                getScript().addLocalVar("value", Var.createValue(sb.toString()));
                            }
                            line = line.substring(":setvar:".length());
                            getScript().execute("var " + line);
                        }
                    }
                    getScript().removeLocalVar("inputValue");
                }

                // Commands without output, such as tx, add no message entry.
                if (sb.length() > 0)
                {
                    message.add(sb.toString());
                }

                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace(System.out);
                return false;
            }
        }
    }

    /**
     * Wraps the data channel of a serial or socket link and loads the command settings; for any
     * other interface type the field ci is left unchanged. The settings are kept on the outer
     * object, where parseWriteString applies them to every command packet.
     */
    public CommInterface getCommInterface(CommInterface ci)
    {
        if (ci instanceof SerialInterface)
        {
            this.ci = new TranslatingCommInterface(((SerialInterface)ci).getDataInterface());
        }
        else if (ci instanceof SocketInterface)
        {
            this.ci = new TranslatingCommInterface(((SocketInterface)ci).getDataInterface());
        }
        
        delayTime = def.getItemInt("#cmdDelayTime");
        String s = def.getItem("#checksum");
        if (s != null && !s.trim().isEmpty())
        {
            checksumGenerator = new ChecksumGenerator(s);
        }
        terminator = StringUtil.decodeEscape(def.getItem("#eol"));
        return this.ci;
    }
    
    /**
     * Builds the list once from the definition's SCPI names plus *idn? and, in async mode,
     * Values?, then sorts it and caches it in commandList; when commandList is already filled, the
     * superclass list is returned.
     */
    public List<String>supportedCommands()
    {
        List<String>list = super.supportedCommands();
        if (commandList == null || commandList.size() == 0)
        {
            list = def.getScpiDefines();
            list.add("*idn?");
            // async is set only during open, so Values? is listed only if the list is first built
            // after the interface has opened with a receive marker.
            if (ci.async)
            {
               list.add("Values?");
            }
            list.sort(null);    // sort alphabetically
            commandList = list;
        }
        return list;
    }
    
    public String finalInit()
    {
        return "";
    }
}
