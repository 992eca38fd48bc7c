/*
 * Sends text lines as UDP datagrams to one host and port, and receives replies on a local socket
 * bound to that same port number. open starts a daemon reader thread that copies each datagram
 * from the configured host into a blocking queue. read polls that queue until a deadline, and
 * writeRead clears the queue before sending. close shuts the socket, which ends the reader loop.
 * The copy constructor reuses another instance's socket.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class UDPInterface extends CommInterface
    {
    /**
     * receive truncates datagrams longer than this buffer to 2000 bytes.
     */
    private final int BUFFER_SIZE = 2000;
    private String address;
    private InetAddress iaddress;
    private int port;
    protected DatagramSocket socket = null;
    protected boolean lastCharWasCR = false;
    private ReaderThread readerThread = null;
    /**
     * Holds one byte array per accepted datagram, trimmed to the datagram's real length.
     */
    private LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

    private class ReaderThread extends Thread
        {
        ReaderThread()
            {
            setDaemon(true);
            setName("UDP reader thread "+port);
            start();
            }

        
        public void run()
            {
            // Runs until close nulls or closes the socket. The 20 ms socket timeout set in open
            // makes receive return regularly so this check runs again; the resulting timeout
            // exceptions are swallowed by the empty catch.
            while (socket!=null && !socket.isClosed())
                {
                byte [] buf = new byte[BUFFER_SIZE];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try
                    {
                    socket.receive(p);
                    // Datagrams from other hosts and empty ones are discarded. If name resolution
                    // failed, iaddress is null and equals is false, so every datagram is dropped.
                    if (p.getAddress().equals(iaddress) && p.getLength()>0)
                        queue.put(Arrays.copyOf(buf, p.getLength()));
                    }
                catch (IOException | InterruptedException e)
                    {
                    }
                }
            }
        }

    protected static int charFiller = 1000;
    
    
    public UDPInterface(String address, int port)
        {
        this.port = port;
        this.address = address;
        try
            {
            // An unknown host leaves iaddress null, and the failure is not reported here.
            iaddress = InetAddress.getByName(address);
            }
        catch (UnknownHostException e)
            {
            }
        }

    /**
     * Reuses the given socket but gets its own empty queue and no reader thread. Datagrams
     * therefore keep going to the queue of whichever instance's reader thread is running.
     */
    protected UDPInterface(UDPInterface si)
        {
        socket = si.socket;
        port = si.port;
        address = si.address;
        try
            {
            iaddress = InetAddress.getByName(address);
            }
        catch (UnknownHostException e)
            {
            }
        debugLog = si.debugLog;
        }

    public ManageDeviceDefinitions.PortType getPortType()
        {
        return ManageDeviceDefinitions.PortType.UDP;
        }

    public String getAddress()
        {
        return address;
        }

    public String getName()
        {
        return address;
        }

    public void flush()
        {
        queue.clear();
        }

    public synchronized void open()
        {
        try
            {
            // Binds locally to the same port number that write sends to, so replies must come back
            // to that port.
            socket = new DatagramSocket(port);
            socket.setSoTimeout(20);
            readerThread = new ReaderThread();
            }
        catch (IOException e)
            {
            // On failure the socket is cleared, yet "Open" is still logged below.
            close();
            }
        log("Open");
        }

    public synchronized void close()
        {
        try
            {
            if (socket!=null)
                {
                SerialInterface.sleep(30);
                socket.close();
                // Once the socket is closed, the reader loop sees it and exits; the interrupt is
                // sent as well.
                readerThread.interrupt();
                socket = null;
                }
            }
        catch (Exception e)
            {
            // Any exception still drops the socket reference, so isOpen reports closed.
            socket = null;
            }
        }

    public synchronized boolean write(String msg)
        {
        try
            {
            // Writing opens the socket on demand, and it fails if the host is unresolved or that
            // open also fails.
            if (iaddress==null)
                {
                log("Tx failed, unknown host "+address);
                return false;
                }
            if (!isOpen())
                {
                open();
                if (!isOpen())
                    return false;
                }

            log("Tx: ",msg);
            ByteBuffer bb = new ByteBuffer();
            bb.append(msg);
            bb.append(eol);
            // The message and eol travel together in one datagram.
            DatagramPacket p = new DatagramPacket(bb.getAsArray(), bb.getSize(), iaddress, port);
            socket.send(p);
            if (debugLog)
                logLog("Tx: <"+StringUtil.printableString(msg + eol)+"> "+
                StringUtil.hexString(msg + eol));
            return true;
            }
        catch (IOException e)
            {
            close();
            return false;
            }
        }

    public synchronized boolean isData()
        {
        if (queue.size()>0) return true;
        return false;
        }

    public synchronized String read()
        {
        return read(timeout);
        }

    public synchronized String read(int timeout)
        {
        if (!isOpen()) return null;
        // Uses a wall-clock deadline. A timeout of 0 or less fails the loop test at once and
        // returns null without looking at the queue.
        long finalTime = System.currentTimeMillis()+timeout;
        try
            {
            while (finalTime>System.currentTimeMillis())
                {
                if (isData())
                    {
                    byte[]b = queue.take();
                    // One datagram becomes one returned string, decoded as ASCII, with any
                    // terminators the device included left in place.
                    String s = new String(b,"ascii");
                    log("Rx: ",s);
                    if (debugLog)
                        logLog("Rx: <"+StringUtil.printableString(s)+"> "+
                        StringUtil.hexString(s));
                    return s;
                    }
                SerialInterface.sleep(1);
                }
            }
        catch (IOException | InterruptedException e)
            {
            close();
            System.out.println("  Socket read exception:");
            e.printStackTrace(System.out);
            }
        log("   Rx timeout "+timeout+"ms");
        if (debugLog) logLog("Rx timeout "+timeout+"ms");
        return null;
        }

    public synchronized String writeRead(String msg, int timeout)
        {
        flush();
        if (!write(msg)) return null;
        // Splits the timeout over two tries. With 1000 ms, the first read waits up to 500 ms; then
        // the message is sent again and the second read waits up to 500 ms.
        String s = read(timeout/2);
        if (s==null)
            {
            write(msg);
            s = read(timeout/2);
            if (s==null)
                System.out.println("Timeout, retry failed");
            }
        return s;
        }

    public synchronized boolean isOpen()
        {
        if (socket==null || socket.isClosed()) return false;
        return true;
        }

    /**
     * Folds the configured host's address bytes into a base-256 number and returns it modulo 100,
     * or -1 when the socket is closed or the host is unresolved.
     */
    public int getSerialId()
        {
        if (!isOpen() || iaddress==null) return -1;
        byte[] adr = iaddress.getAddress();
        long n = 0;
        for (int i=0; i<adr.length; i++) n = n*256+(adr[i]&0xFF);
        return (int)(n%100);
        }

    public String toString()
        {
        return super.toString()+" "+address;
        }
    }
