/*
 * Finds LAN instruments by broadcasting a portmapper GETPORT query for the VXI-11 core program on
 * every active non-loopback interface. Each host that answers with a usable reply gets its own
 * DeviceQuery thread. That thread identifies the host through the LXI identification web page, or
 * failing that through *idn? over LXIInterface, and adds a Device to the shared devices list.
 * discover must run before findDeviceAddress, and the public list methods each force a fresh
 * discovery first.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.Support;
import dk.talrozo.util.CharacterEscapes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VXI11Discovery {

  final static int RPC_PORT = 0x6f; // 111

  private DatagramSocket socket = null;

  private List<Device> devices = null;

  /**
   * One entry per probe still running; each DeviceQuery removes itself when done, and discover
   * waits for this set to empty.
   */
  private Set<DeviceQuery> addressQueryInProgress = Collections.synchronizedSet(new HashSet<DeviceQuery>());
  /**
   * Addresses that already got a probe, so repeated polls and duplicate replies start only one
   * DeviceQuery per host; resetDiscovery does not clear it.
   */
  private Set<String> addressFound = Collections.synchronizedSet(new HashSet<String>());

  static byte[] rpc_GETPORT = { // 56 bytes
      0x00, 0x00, 0x03, (byte) 0xe8, // 00..04 Transaction ID
      0x00, 0x00, 0x00, 0x00, // 04..08 Message type (0 = call)
      0x00, 0x00, 0x00, 0x02, // 08..12 RPC version (2)
      0x00, 0x01, (byte) 0x86, (byte) 0xa0, // 12..16 Program (portmapper)
      0x00, 0x00, 0x00, 0x02, // 16..20 Program version (2)
      0x00, 0x00, 0x00, 0x03, // 20..24 Procedure (3 = GETPORT)
      0x00, 0x00, 0x00, 0x00, // 24..28 Credentials (none)
      0x00, 0x00, 0x00, 0x00, //
      0x00, 0x00, 0x00, 0x00, // 32..40 Verifier (none)
      0x00, 0x00, 0x00, 0x00, //
      0x00, 0x06, 0x07, (byte) 0xaf, // 40..44 Queried program (VXI-11 core)
      0x00, 0x00, 0x00, 0x01, // 44..48 Queried version (1)
      0x00, 0x00, 0x00, 0x06, // 48..52 Protocol (6 = TCP)
      0x00, 0x00, 0x00, 0x00 // 52..56 Port (0)
  };

  public class Device {
    String id;
    String manufacturer;
    String model;
    String serialNumber;
    String version;
    String address;

    Device(String address, String id) {
      this.address = address;
      this.id = id;
      // Needs at least four comma-separated fields, as in an *idn? answer; DeviceQuery checks the
      // count before calling this.
      String[] s = id.split("[,]");
      manufacturer = s[0].trim();
      model = s[1].trim();
      serialNumber = s[2].trim();
      version = s[3].trim();
    }

    Device(String address, String manufacturer, String model, String serial, String version) {
      this.address = address;
      this.manufacturer = manufacturer.trim();
      this.model = model.trim();
      this.serialNumber = serial.trim();
      this.version = version.trim();
      // Builds an id in the same comma form as *idn?, so toString, filtering and findDeviceAddress
      // treat both sources alike.
      this.id = this.manufacturer + ", " + this.model + ", " + this.serialNumber + ", " + this.version;
    }

    /**
     * A definition counts only if it lists an LXI or Socket port, so a known model reachable only
     * over other ports still yields null.
     */
    public ManageDeviceDefinitions.DeviceDefinition getDeviceDefinition() {
      ManageDeviceDefinitions.DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromManufacturerModel(manufacturer, model);
      if (def != null) {
        List<ManageDeviceDefinitions.PortType> list = def.getPortList();
        if (list.contains(ManageDeviceDefinitions.PortType.LXI) || list.contains(ManageDeviceDefinitions.PortType.Socket))
          return def;
      }
      return null;
    }

    public ManageDeviceDefinitions.DeviceDefinition getDeviceDefinition(String manufacturer, String model) {
      ManageDeviceDefinitions.DeviceDefinition def = Support.manageDeviceDefinitions.findDeviceDefintionFromManufacturerModel(manufacturer, model);
      if (def != null) {
        List<ManageDeviceDefinitions.PortType> list = def.getPortList();
        if (list.contains(ManageDeviceDefinitions.PortType.LXI) || list.contains(ManageDeviceDefinitions.PortType.Socket))
          return def;
      }
      return null;
    }

    public String getSerialAddress() {
      if (serialNumber == null || serialNumber.length() == 0)
        return "";
      return "sn:" + serialNumber;
    }

    public String toString() {
      return id;
    }
  }

  /**
   * Needs devices filled by discover and an id with at least one comma. A serial number is used
   * only when given as "sn:xxx" (compared ignoring case); otherwise the first manufacturer and
   * model match wins.
   */
  public synchronized String findDeviceAddress(String id, String serialNumber) {
    id = id.toLowerCase();
    serialNumber = serialNumber.toLowerCase().trim();
    if (serialNumber.startsWith("sn:"))
      serialNumber = serialNumber.substring(3).trim();
    else
      serialNumber = null;

    String[] s = id.split("[,]");
    String manufacturer = s[0].trim().toLowerCase();
    String model = s[1].trim().toLowerCase();

    // Matching is by containment: the query manufacturer must contain the device's, so a query
    // "rigol technologies, ds1054z" matches a device whose manufacturer is "RIGOL" and model
    // "DS1054".
    for (Device d : new ArrayList<Device>(devices)) {
      if (manufacturer.toLowerCase().contains(d.manufacturer.toLowerCase()) &&
          model.toLowerCase().contains(d.model.toLowerCase())) {
        if (serialNumber != null && serialNumber.length() > 0) {
          if (serialNumber.equalsIgnoreCase(d.serialNumber)) {
            // The device is removed so a second lookup with the same id returns the next matching
            // device; returning at once ends the iteration right after the removal.
            devices.remove(d);
            return d.address;
          }
        } else {
          devices.remove(d);
          return d.address;
        }
      }
    }
    return "";

  }

  /**
   * Sends the same GETPORT datagram to port 111 at each broadcast address; send errors are ignored
   * so one failing interface does not stop the others.
   */
  private void poll() {
    try {
      DatagramPacket p = new DatagramPacket(rpc_GETPORT, rpc_GETPORT.length);
      p.setPort(RPC_PORT);

      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      List<InetAddress> iaList = new ArrayList<InetAddress>();
      while (interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        try {
          if (networkInterface.isLoopback() || !networkInterface.isUp())
            continue;
        } catch (SocketException e) {
          continue;
        }
        for (InterfaceAddress ifa : networkInterface.getInterfaceAddresses()) {
          // Addresses without a broadcast address, such as IPv6, get no packet.
          InetAddress ia = ifa.getBroadcast();
          if (ia != null) {
            iaList.add(ia);
            p.setAddress(ia);
            try {
              socket.send(p);
            } catch (IOException e) {
            }
          }
        }
      }

    } catch (SocketException e) {
    }

  }

  private class DeviceQuery extends Thread {
    private String address = null;

    public DeviceQuery(String address) {
      this.address = address;
      setDaemon(true);
      addressQueryInProgress.add(this);
      start();
    }

    /**
     * The value starts after "<tag>", that is tag length plus 2; for "Model" that is 7 characters.
     * A missing or empty element gives "".
     */
    private String getParam(String data, String tag) {
      int i = data.indexOf("<" + tag + ">");
      int j = data.indexOf("</" + tag + ">");
      if (i >= 0 && j > i) {
        return CharacterEscapes.fromHTML( data.substring(i + tag.length() + 2, j));
      }
      return "";
    }

    private boolean checkUrl(String path) {
      HttpURLConnection con = null;
      try {
        URL url = new URL("http://" + address + path);
        con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setConnectTimeout(500);
        con.setReadTimeout(500);
        con.getInputStream();
        con.connect();
        if (con.getResponseCode() < 200 || con.getResponseCode() >= 300)
          return false;
        // Takes only what one read returns, up to 4000 bytes; a missing element in that part
        // becomes an empty field.
        byte[] buffer = new byte[4000];
        int n = con.getInputStream().read(buffer);
        String s = new String(buffer, 0, n);
     
        devices.add(new Device(address, getParam(s, "Manufacturer"), getParam(s, "Model"), getParam(s, "SerialNumber"),
            getParam(s, "FirmwareRevision")));

      } catch (Exception e) {
        return false;
      } finally {
        if (con != null)
          con.disconnect();
      }
      return true;
    }

    /**
     * Tries the identification URL with and then without the trailing slash, and only then opens
     * an instrument connection and sends *idn?, accepting replies with at least four fields.
     */
    public void run() {
      boolean found = false;
      try {
        found = checkUrl("/lxi/identification/");
        if (!found)
          found = checkUrl("/lxi/identification");
        if (!found) {
          CommInterface ci = null;
          try {
            ci = new LXIInterface(address);
            try {
              ci.open();
              String id = ci.writeRead("*idn?", 1000);
              if (id != null && id.length() > 0) {
                id = id.trim();
                String s[] = id.split("[,]");
                if (s.length >= 4)
                  devices.add(new Device(address, id));
              }
            } catch (Exception e) {
            }
          } finally {
            if (ci != null)
              ci.close();
            addressQueryInProgress.remove(this);
          }
        }
      } finally {
        // Runs on every exit path, so discover's wait loop is never held up by a failed probe.
        addressQueryInProgress.remove(this);
      }
    }
  };

  /**
   * Reset the discovery list - a new discovery is run if method is called again
   * (usually forced by getDeviceList, getDevices:listDevices)
   */
  public synchronized void resetDiscovery() {
    devices = null;
  }

  /** Run discovery, can be called multiple times */
  public synchronized void discover() {
    // A non-null list means discovery already ran; resetDiscovery sets it to null to force another
    // run.
    if (devices != null)
      return;
    try {
      devices = Collections.synchronizedList(new ArrayList<Device>());
      addressFound.clear();
      // Created unbound and with broadcast enabled; the first send binds it to a free local port,
      // where the replies arrive.
      socket = new DatagramSocket(null);
      socket.setReceiveBufferSize(10000);
      socket.setBroadcast(true);
      // Three polls 50 ms apart, so a single lost broadcast datagram does not hide a device.
      poll();
      CommInterface.sleep(50);
      poll();
      CommInterface.sleep(50);
      poll();
      // Ends only through an exception: receive throws a SocketTimeoutException, caught as
      // IOException, after 1 s with no reply.
      while (true) {
        byte[] buf = new byte[1000];
        DatagramPacket p = new DatagramPacket(buf, buf.length);

        socket.setSoTimeout(1000);
        socket.receive(p);
        // Replies shorter than 28 bytes are dropped, and so is a reply whose bytes 26 and 27 are
        // both zero.
        if (p.getLength() >= 28) {
          int b = p.getData()[26] | p.getData()[27];
          String address = ((InetSocketAddress) p.getSocketAddress()).getAddress().getHostAddress();
          if (b != 0 && !addressFound.contains(address)) {
            addressFound.add(address);
            new DeviceQuery(address);
          }
        }
      }
    } catch (SocketException e) {
    } catch (IOException e) {
    }
    // Waits up to 2 s for running probes, so a slow host may add its Device after the list has
    // been returned.
    long time = System.currentTimeMillis() + 2000;
    while (addressQueryInProgress.size() > 0 && System.currentTimeMillis() < time)
      CommInterface.sleep(50);
    socket.close();
  }

  /** Get discovered list of LXI devices supporting VXI11 discovery */
  public synchronized List<String> getDeviceList(String filter) {
    List<String> list = new ArrayList<String>();
    // Every call repeats the whole discovery, which takes at least about a second of receive
    // timeout.
    resetDiscovery();
    discover();
    synchronized (devices) {
      for (Device d : devices) {
        if (filter == null || filter.length() == 0 || d.id.toLowerCase().contains(filter.toLowerCase()))
          list.add(d.address + "\t" + d.toString() + (d.getDeviceDefinition() == null ? "" : "\t\tSupported")); // Return string list
      }
    }
    // Sorted in natural string order, so lines come out ordered by address text.
    list.sort(null);
    return list;
  }

  /**
   * Get discovered list of LXI devices supporting VXI11 discovery - returned as
   * List<Device>
   */
  public synchronized List<Device> getDevices() {
    resetDiscovery();
    discover();
    return devices;
  }

  /**
   * List discovered devices to stdout
   */
  public synchronized void listDevices() {
    resetDiscovery();
    discover();
    for (Device d : new ArrayList<Device>(devices)) {
      System.out.println(d.address + "  " + d.toString());
    }
  }
}
