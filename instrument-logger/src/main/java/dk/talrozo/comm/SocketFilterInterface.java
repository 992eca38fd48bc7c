/*
 * A socket connection ("SocketF", port given as "5025f") whose text keeps only printable
 * characters: charReader turns every control byte except CR and LF into charFiller, which the
 * socket base class drops, as the serial line interface drops control bytes. Bytes 128-255 are
 * kept. isData pulls available characters until it finds a kept one, which it appends to bb.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;

import java.io.IOException;

public class SocketFilterInterface extends SocketInterface
    {
    public SocketFilterInterface(String address, int port)
        {
        super(address,port);
        }

    @Override
    public ManageDeviceDefinitions.PortType getPortType()
        {
        return ManageDeviceDefinitions.PortType.SocketFilter;
        }

    // Control characters other than CR and LF are reported as charFiller
    @Override
    protected int charReader() throws IOException
        {
        int c = is.read();
        if (c>=0 && c<32 && c!='\r' && c!='\n') return charFiller;
        return c;
        }

    @Override
    public synchronized boolean isData()
        {
        try
            {
            while (is.available() > 0)
                {
                int c = charReader();
                // Filler and NUL bytes are skipped. An LF directly after a CR is swallowed and the
                // flag is cleared, so CRLF yields a single line end.
                if (c!=charFiller && c!=0)
                    {
                    if (lastCharWasCR && c==10)
                        {lastCharWasCR = false; continue;}
                    bb.append((char)c);
                    return true;
                    }
                }
            }
        catch (IOException e)
            {
            close();
            }
        return false;
        }
    }
