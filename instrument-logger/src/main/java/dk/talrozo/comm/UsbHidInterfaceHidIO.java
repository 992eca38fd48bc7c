/*
 * Talks to one USB HID device found by vendor and product id through hid4java, exchanging binary
 * packets only; the text methods are stubs. open scans the attached devices and opens the first
 * match. After that, writeReadData hands each request to a background ReaderThread through a
 * ThreadGate. That thread writes the request, reads one reply of packetLength bytes and posts it
 * back. The caller picks up that reply in the same call or a later one.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.LoadDeviceConfig;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.util.StringUtil;
import dk.talrozo.util.ThreadGate;

import java.util.Arrays;
import java.util.List;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;
import org.hid4java.event.HidServicesEvent;

public class UsbHidInterfaceHidIO extends HidClass implements HidServicesListener {

  /**
   * Built along with the object, so the reader thread starts and blocks waiting for a request even
   * before open runs; it needs hidDevice to be set by open before the first request arrives.
   */
  private ReaderThread rt = new ReaderThread();
  private byte[] lastData = null;
  /**
   * Buffer size for each read request; only setPacketFormat sets it, and until then it is 0, so
   * every read asks for zero bytes.
   */
  private int packetLength = 0;

  private HidDevice hidDevice = null;
  private HidServices hidServices = null;

  public UsbHidInterfaceHidIO(int vendor, int product, LoadDeviceConfig.LoadDevice ld) {
    this.vendor = vendor;
    this.product = product;
    this.ld = ld;
  }

  @Override
  public ManageDeviceDefinitions.PortType getPortType() {
    return ManageDeviceDefinitions.PortType.USBHID;
  }

  @Override
  public String getName() {
    return "HIDv" + StringUtil.hex4(vendor) + "p" + StringUtil.hex4(product);
  }

  @Override
  public void open() {
    HidServicesSpecification hidServicesSpecification = new HidServicesSpecification();
    hidServicesSpecification.setAutoShutdown(true);
    hidServicesSpecification.setScanInterval(500);
    hidServicesSpecification.setPauseInterval(5000);
    hidServicesSpecification.setScanMode(ScanMode.SCAN_AT_FIXED_INTERVAL_WITH_PAUSE_AFTER_WRITE);

    hidServices = HidManager.getHidServices(hidServicesSpecification);
    hidServices.start();
    hidServices.addHidServicesListener(this);

    List<HidDevice> allUsb = hidServices.getAttachedHidDevices();
    for (HidDevice hidDevice : allUsb) {
      if (debugLog)
        logLog("Found HID: " + StringUtil.hex4(hidDevice.getVendorId()) + " " + StringUtil.hex4(hidDevice.getProductId()) + "  " + StringUtil.hexString(hidDevice.getSerialNumber()));
      // Both sides are masked to 16 bits so a sign-extended id (for example 0xFFFF held as -1)
      // still compares equal.
      if ((hidDevice.getVendorId() & 0xffff) != (vendor & 0xffff) || (hidDevice.getProductId() & 0xffff) != (product & 0xffff))
        continue;
      // The serial number is stored before the check because UsbSerialMatch is passed only ld; a
      // device it rejects is skipped. If nothing matches, hidDevice stays null and isOpen reports
      // false.
      usbSerialNo = hidDevice.getSerialNumber();
      if (!UsbSerialMatch(ld))
        continue;
      hidDevice.open();
      this.hidDevice = hidDevice;
      if (debugLog)
        logLog("Found usb device: " + hidDevice.getPath());
      break;
    }
  }

  private static class ReadRequest {
    int bytes;
    byte[] request;

    ReadRequest(int bytes, byte[] request) {
      this.bytes = bytes;
      this.request = request;
    }
  }

  protected class ReaderThread extends Thread {
    private ThreadGate<ReadRequest, byte[]> gate;
    private long startTime = 0;
    private boolean done = false;

    public ReaderThread() {
      gate = new ThreadGate<ReadRequest, byte[]>();
      setDaemon(true);
      setName("USBHID Reader");
      start();
    }

    public byte[] getData(int timeout) {
      return gate.waitResult(timeout);
    }

    public boolean hasData() {
      return gate.isResult();
    }

    public byte[] getData() {
      return gate.waitResult();
    }

    public boolean isReading() {
      return gate.isBusy();
    }

    /**
     * Uses the inherited timeout and the start of the current read; before any read, startTime is
     * 0, so this reports a timeout.
     */
    public boolean isTimeout() {
      if (startTime + timeout < System.currentTimeMillis())
        return true;
      return false;
    }

    public boolean requestRead(byte[] data, int bytes) {
      gate.request(new ReadRequest(bytes, data));
      return true;
    }

    public void run() {
      while (!done) {
        ReadRequest r = gate.waitRequest();
        // If any device call throws, an empty buffer is posted, the same as a failed read, so a
        // result is always posted and the waiting caller is released.
        byte[] data = new byte[r.bytes];
        try {
          if (!hidDevice.isOpen())
            hidDevice.open();
          hidDevice.setNonBlocking(false);
          if (r.request != null && r.request.length > 0) {
            hidDevice.write(r.request, r.request.length, (byte) 0);
            if (debugLog)
              logLog("Tx: " + StringUtil.hexN(r.request));
          }
          // Set after the write, so isTimeout measures only the read phase.
          startTime = System.currentTimeMillis();

          data = new byte[r.bytes];
          // Blocks for up to timeout ms. A negative count gives an empty result; otherwise the
          // buffer is cut to the bytes received, for example 64 requested and 10 received gives 10
          // bytes.
          int n = hidDevice.read(data, timeout);
          if (n < 0)
            data = new byte[0];
          else
            data = Arrays.copyOf(data, n);
        } catch (Exception e) {
          data = new byte[0];
        }
        if (debugLog)
          logLog("Rx: " + StringUtil.hexN(data));
        gate.postResult(data);
      }
    }
  }

  @Override
  public void close() {
    if (hidDevice != null) {
      hidDevice.close();
      hidDevice = null;
    }
    if (hidServices != null) {
      hidServices.removeHidServicesListener(this);
      hidServices.stop();
      hidServices = null;
    }
  }

  @Override
  public byte[] writeReadData(byte[] data, int timeout) {
    // Flow: Request read, return start of read, return the result read in next call
    if (rt.isReading()) {
      if (!rt.isTimeout())
        return lastData;
      return null; // Timeout when reading
    }
    // A finished result that nobody collected is taken now, so the gate is free before the next
    // request.
    if (rt.hasData()) {
      lastData = rt.getData(); // Should not be needed, rt should be free and have data
    }

    rt.requestRead(data, packetLength);

    // Waits up to timeout ms for this exchange; if it does not finish in time, the previous
    // lastData is returned and the reply is picked up by a later call.
    if (timeout > 0) {
      // A delay was requested, so try to get result
      byte[] d = rt.getData(timeout);
      if (d != null) {
        lastData = d;
      }
    }
    return lastData;
  }

  @Override
  public boolean write(String msg) {
    return false;
  }

  @Override
  public boolean isData() {
    return false;
  }

  @Override
  public String read() {
    return null;
  }

  @Override
  public String read(int timeout) {
    return null;
  }

  @Override
  public boolean isOpen() {
    if (hidDevice != null && hidDevice.isOpen())
      return true;
    return false;
  }

  @Override
  public void hidFailure(HidServicesEvent event) {
  }

  @Override
  public void hidDeviceDetached(HidServicesEvent event) {
  }

  @Override
  public void hidDeviceAttached(HidServicesEvent event) {
  }

  @Override
  public boolean writeData(byte[] data) {
    return false;
  }

  @Override
  public byte[] readData(int timeout) {
    return null;
  }

  @Override
  public byte[] readData() {
    return null;
  }

  @Override
  public byte[] writeReadData(byte[] data) {
    return null;
  }

  @Override
  public void setPacketFormat(CommDataInterface.PacketFormat packetFormat) {
    // Formats without a length set packetLength to 0; start, end and mask bytes are ignored in
    // every variant.
    packetLength = 0;
  }

  @Override
  public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, int packetLength) {
    this.packetLength = packetLength;
  }

  @Override
  public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, byte packetStart, int packetLength) {
    this.packetLength = packetLength;
  }

  @Override
  public void setAnswerTimeout(int timeout) {
  }

  @Override
  public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, byte packetStart, byte packetStartMask, int packetLength) {
    this.packetLength = packetLength;
  }

  @Override
  public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, byte[] packetStart, int packetLength) {
    this.packetLength = packetLength;
  }

  @Override
  public void setPacketFormat(CommDataInterface.PacketFormat packetFormat, byte[] packetStart, byte[] packetEnd, int count) {
    packetLength = 0;
  }

}
