/*
 * Talks to a USB HID device by finding it with hid4java and then reading and writing its device
 * path as an ordinary file. Each exchange goes to a ReaderThread through a ThreadGate: the caller
 * posts a request, and the thread optionally appends the request bytes to the file, reads until
 * packetLength bytes arrive, and posts the bytes back. Callers wait at most their timeout. A
 * reader still busy after its time limit is marked done and replaced by a new thread, up to
 * MAX_THREADS. The string read and write methods do nothing; data moves only through readData and
 * writeReadData with a timeout.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.LoadDeviceConfig;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;
import dk.talrozo.util.ThreadGate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;

public class UsbHidInterfaceFile extends HidClass
    {
    /**
     * Limits how many reader threads, as counted by threadCount, may exist before replacement
     * stops. A thread stuck in a file read keeps counting until that read returns.
     */
    private final int MAX_THREADS = 100;
    private File IOFile = null;
    private ReaderThread rt = new ReaderThread();
    /**
     * The most recent result. It is returned again whenever no newer one has arrived.
     */
    private byte[] lastData = null;
    private int threadCount = 0;
    /**
     * The byte count each read request waits for. The setPacketFormat variants without a length
     * set it to 0.
     */
    private int packetLength = 0;

    @Override
    public ManageDeviceDefinitions.PortType getPortType()
        {
        return ManageDeviceDefinitions.PortType.USBHID;
        }

    private static class ReadRequest
        {
        int bytes;
        byte[] request;

        ReadRequest(int bytes, byte[] request)
            {
            this.bytes = bytes;
            this.request = request;
            }
        }

    class ReaderThread extends Thread
        {
        /**
         * The gate passes each ReadRequest to this thread and passes the resulting byte array back
         * to the caller.
         */
        private ThreadGate<ReadRequest, byte[]> gate;
        private long startTime = 0;
        private boolean done = false;

        public ReaderThread()
            {
            gate = new ThreadGate<>();
            setPriority(MAX_PRIORITY);
            setDaemon(true);
            setName("USBHID reader");
            start();
            }

        public byte[] getData(int timeout)
            {
            return gate.waitResult(timeout);
            }

        public boolean hasData()
            {
            return gate.isResult();
            }

        public byte[] getData()
            {
            return gate.waitResult();
            }

        public boolean isReading()
            {
            return gate.isBusy();
            }
        
        public boolean isTimeout()
            {
            // startTime is set when a request's file I/O begins, and it is compared against the
            // interface's timeout value. Before the first request startTime is 0, so this returns
            // true.
            if (startTime + timeout<System.currentTimeMillis()) return true;
            return false;
            }

        public boolean requestRead(byte[] data, int bytes)
            {
            gate.request(new ReadRequest(bytes, data));
            return true;
            }

        public void run()
            {
            synchronized (UsbHidInterfaceFile.this) {threadCount++;}
            FileInputStream is = null;
            FileOutputStream os = null;
            ByteBuffer bb = new ByteBuffer();
            while (!done)
                {
                ReadRequest readRequest;
                readRequest = gate.waitRequest();
                try
                    {
                    is = new FileInputStream(IOFile);
                    // An empty request means read only; readData sends one of these.
                    if (readRequest.request.length>0)
                        {
                        os = new FileOutputStream(IOFile, true);
                        os.write(readRequest.request);
                        if (debugLog) logLog("TxHID: "+StringUtil.hexN(readRequest.request));
                        }
                    startTime = System.currentTimeMillis();
                    int n = 1;
                    // Stops at the requested count, when a read returns no bytes, or when the
                    // channel closes. With packetLength 0 the loop never runs and an empty array
                    // is posted.
                    while (bb.getSize()<readRequest.bytes && n>0 && is!=null && is.getChannel().isOpen())
                        {
                        // Partial reads accumulate. For example, with 64 requested, a 40-byte read
                        // followed by a 24-byte read makes 64 and ends the loop.
                        byte[] buffer = new byte[readRequest.bytes-bb.getSize()];
                        n = is.read(buffer);
                        bb.append(buffer, 0, n);
                        }
                    }
                catch (Exception e)
                    {
                    // After a failure, the bytes collected so far are still posted, which may be
                    // none.
                    if (debugLog) logLog("Comm failed");
                    }
                byte[] b = bb.getAsArray();
                // Cleared so the next request starts from an empty buffer.
                bb.clear();
                if (debugLog) logLog("RxHID: "+StringUtil.hexN(b));
                gate.postResult(b);
                if (is!=null) 
                    {try {is.close();} catch (IOException e) {}is = null;}
                if (os!=null) 
                    {try {os.close();} catch (IOException e) {}os = null;}
                }
            // done is only checked between requests, so a thread marked done finishes its current
            // request before it leaves.
            synchronized (UsbHidInterfaceFile.this) {threadCount--;}
            }
        }

    public UsbHidInterfaceFile(int vendor, int product, LoadDeviceConfig.LoadDevice ld)
        {
        this.vendor = vendor;
        this.product = product;
        this.ld = ld;
        }

    public String getName()
        {
        // The dash and serial suffix are added only when the serial text is non-empty.
        String n = usbSerialNoAsAddress();
        return "HIDv"+StringUtil.hex4(vendor)+"p"+StringUtil.hex4(product)+
               (n.length()>0?("-"+n):"");
        }

    public void open()
        {
        IOFile = null;
        rt.done = false;
        if (!rt.isAlive()) rt = new ReaderThread();
        HidServicesSpecification hidServicesSpecification = new HidServicesSpecification();
        // Services scan every 500 ms and pause 5000 ms after writes; here they are used only to
        // list the attached devices.
        hidServicesSpecification.setAutoShutdown(true);
        hidServicesSpecification.setScanInterval(500);
        hidServicesSpecification.setPauseInterval(5000);
        hidServicesSpecification.setScanMode(ScanMode.SCAN_AT_FIXED_INTERVAL_WITH_PAUSE_AFTER_WRITE);

        HidServices hidServices = HidManager.getHidServices(hidServicesSpecification);

        for (HidDevice hidDevice : hidServices.getAttachedHidDevices())
            {
            if (debugLog)
                logLog("Found HID: "+
                       StringUtil.hex4(hidDevice.getVendorId())+" "+
                       StringUtil.hex4(hidDevice.getProductId())+"  "+
                       StringUtil.hexString(hidDevice.getSerialNumber()));
            // Compares only the low 16 bits, so a vendor passed as -1 matches a device id of
            // 0xFFFF.
            if ((hidDevice.getVendorId()&0xFFFF) == (vendor&0xFFFF) && 
                (hidDevice.getProductId()&0xFFFF) == (product&0xFFFF))
                {
                // Assigned before UsbSerialMatch runs. When no device passes, it still holds the
                // serial of the last device whose ids matched.
                usbSerialNo = hidDevice.getSerialNumber();

                if (!UsbSerialMatch(ld)) continue;

                // The native device path is used directly as the file for all later I/O.
                IOFile = new File(hidDevice.getPath());
                if (debugLog)
                    logLog("Found usb device: "+hidDevice.getPath());
                break;
                }
            }
        }

    public void close()
        {
        IOFile = null;
        // Only flags the reader. A thread already blocked in a file read continues until that read
        // returns.
        rt.done = true;
        }

 
    
    
    public byte[] writeReadData(byte[] data, int timeout)
        {
        // While an earlier request is still within its time limit, the previous result is returned
        // and no new request is queued.
        if (rt.isReading())
            {
            if (!rt.isTimeout()) return lastData;
            rt.done = true;
            log("Timeout");
            // At the thread cap this returns null and keeps the stuck reader in rt.
            if (threadCount>=MAX_THREADS) 
                {
                return null;
                }
            rt = new ReaderThread();
            }
        // Collects an answer that arrived after an earlier call stopped waiting for it.
        if (rt.hasData())
            lastData = rt.getData();
        rt.requestRead(data, packetLength);
        // With timeout 0 the call returns the previous data at once, and the new answer is picked
        // up by a later call through hasData.
        if (timeout>0)
            {
            byte[] d = rt.getData(timeout);
            if (d!=null) lastData=d;
            }
        return lastData;
        }

    public boolean write(String msg)
        {
        return false;
        }

    public boolean isData()
        {
        return false;
        }

    public String read()
        {
        return null;
        }

    public String read(int timeout)
        {
        return null;
        }

    public boolean isOpen()
        {
        if (IOFile!=null) return true;
        return false;
        }

    public boolean writeData(byte[] data)
        {
        return false;
        }

    public byte[] readData(int timeout)
        {
        if (rt.isReading())
            {
            if (!rt.isTimeout()) return lastData;
            rt.done = true;
            log("Timeout");
            if (threadCount>=MAX_THREADS) return null;
            rt = new ReaderThread();
            }
        if (rt.hasData())
            lastData = rt.getData();
        // Works the same as writeReadData but posts an empty request, so nothing is written before
        // reading.
        rt.requestRead(new byte[]{}, packetLength);
        if (timeout>0)
            {
            byte[] d = rt.getData(timeout);
            if (d!=null) lastData=d;
            }
        return lastData;
        }

    public byte[] readData()
        {
        return null;
        }

    public byte[] writeReadData(byte[] data)
        {
        return null;
        }


    public void setPacketFormat(CommDataInterface.PacketFormat packetFormat)
        {
        packetLength = 0;
        }

    public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, int packetLength)
        {
        this.packetLength = packetLength;
        }

    public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, byte packetStart, int packetLength)
        {
        this.packetLength = packetLength;
        }

    public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, byte packetStart, byte packetStartMask, int packetLength)
        {
        this.packetLength = packetLength;
        }

    /**
     * Has no effect here; read limits come from each call's timeout and from isTimeout.
     */
    @Override
    public void setAnswerTimeout(int timeout)
        {
        }
    
    public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, byte[] packetStart, int packetLength)
        {
        this.packetLength = packetLength;
        }

    public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, byte[] packetStart, byte[] packetEnd, int count)
        {
        packetLength = 0;
        }

    }
