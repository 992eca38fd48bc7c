/*
 * Reads a telnet stream through the socket base class and strips telnet command sequences so that
 * only data characters reach the buffer. charReader turns every IAC sequence into charFiller, and
 * isData pulls available characters until it finds a real one, which it appends to bb.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.util.StringUtil;

import java.io.IOException;

public class TelnetInterface extends SocketInterface
    {
    private static final int WILL = 251;
    private static final int WONT = 252;
    private static final int DO   = 253;
    private static final int DONT = 254;
    /**
     * IAC is the telnet "interpret as command" escape byte. The byte after it selects the command,
     * and a doubled IAC stands for a literal 255 data byte.
     */
    private static final int IAC  = 255;

    public TelnetInterface(String address, int port)
        {
        super(address,port);
        System.out.println("Telnet");
        }

    @Override
    public ManageDeviceDefinitions.PortType getPortType()
        {
        return ManageDeviceDefinitions.PortType.Telnet;
        }

    // Telnet command sequences are consumed here and reported as charFiller
    protected int charReader() throws IOException
        {
        int c = is.read();
        if (c==IAC)    
            {
            c = is.read();
            if (c==IAC) return IAC;
            switch (c)
                {
                // The negotiation commands carry one option byte. processCommand only reads and
                // prints that byte, so no reply is ever sent back to the peer.
                case WILL: case WONT: case DO: case DONT:
                    processCommand(c);
                    return charFiller;
                case IAC: return IAC;
                // Any other command is treated as two bytes long; it is printed in hex and
                // dropped.
                default:
                    System.out.println("Telnet: "+StringUtil.hex2(c));
                    return charFiller;
                }
            }
        return c;
        }

    private void processCommand(int c) throws IOException
        {
        int opt = is.read();
        System.out.println(StringUtil.hex2(c)+"  "+StringUtil.hex2(opt));
        }
    
    @Override
    public synchronized boolean isData()
        {
        try
            {
            while (is.available() > 0)
                {
                int c = charReader();
                // Filler from consumed commands and NUL bytes are skipped. An LF directly after a
                // CR is swallowed and the flag is cleared, so CRLF yields a single line end.
                if (c!=charFiller && c!=0)
                    {
                    if (lastCharWasCR && c==10)
                        {lastCharWasCR = false; continue;}
                    bb.append((char)c);
                    // Returns after one character, so each call adds at most one character to bb.
                    return true;
                    }
                }
            }
        catch (IOException e)
            {
            // A read failure closes the connection and reports no data.
            close();
            }
        return false;
        }
    }
