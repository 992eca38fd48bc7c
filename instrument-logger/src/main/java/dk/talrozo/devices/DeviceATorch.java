/*
 * Drives a meter or load that speaks the binary ATorch protocol: it sends a report frame with all
 * its readings about once a second and takes command frames. getCommInterface takes the data
 * interface of a serial or socket connection, sets the ATorch packet format and wraps it in the
 * inner translating interface, whose open starts a reader thread that keeps the last report. write
 * expands each command through the definition's SCPI defines, as DeviceATorchPX100 does, and runs
 * its "*idn?", "tx" and "rx?" parts: rx? reads a big-endian number from the last report and tx
 * sends a command frame. The scaled results are queued as the answer.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.comm.TranslatingInterface;
import dk.talrozo.main.Support;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.util.List;

public class DeviceATorch extends DeviceSCPI
  {
    private TranslatingCommInterface ci;

    private CommDataInterface si;

    /**
     * Last report frame: ff 55 01, the device type, the readings and a checksum, 36 bytes in all.
     */
    private byte[] lastReport = null;

    /**
     * Time of the last report; one older than reportAge ms counts as no report.
     */
    private long lastReportTime = 0;
    private static final int reportAge = 3000;

    public DeviceATorch(ManageDeviceDefinitions.DeviceDefinition def)
      {
        super(def);
      }

    private synchronized void setReport(byte[] report)
      {
        lastReport = report;
        lastReportTime = System.currentTimeMillis();
      }

    private synchronized byte[] getReport()
      {
        if (lastReport == null || System.currentTimeMillis() - lastReportTime > reportAge)
          return null;
        return lastReport;
      }

    /**
     * The checksum is the sum of the bytes after the ff 55 header, XOR 0x44; a reply ff 55 02 01
     * 01 00 00 ends with (02+01+01) ^ 44 = 40.
     */
    static byte checksum(byte[] frame, int length)
      {
        int sum = 0;
        for (int i = 2; i < length; i++)
          sum += frame[i] & 0xff;
        return (byte)((sum & 0xff) ^ 0x44);
      }

    class TranslatingCommInterface extends TranslatingInterface
      {

        protected TranslatingCommInterface(CommInterface ci)
          {
            super(ci);
          }

        @Override
        public void open()
          {
            super.open();
            Thread t = new Thread(new Runnable()
              {
                @Override
                public void run()
                  {
                    // Keeps the last report until the port closes; replies to commands are read
                    // and dropped.
                    while (originalCommInterface.isOpen())
                      {
                        byte[] packet = si.readData(1000);
                        if (packet != null && packet.length == 36 && packet[2] == 0x01)
                          setReport(packet);
                      }
                  }
              });
            t.setDaemon(true);
            t.setName("ATorch");
            t.start();
          }

        /**
         * Sends ff 55 11, the device type of the last report, the command byte, the value as four
         * big-endian bytes and the checksum. Without a report the type is unknown and nothing is
         * sent.
         */
        boolean setValue(byte cmd, int value)
          {
            byte[] report = getReport();
            if (report == null)
              return false;
            ByteBuffer bb = new ByteBuffer();
            bb.append((byte)0xff);
            bb.append((byte)0x55);
            bb.append((byte)0x11);
            bb.append(report[3]);
            bb.append(cmd);
            bb.appendMsbFirst(value);
            bb.append(checksum(bb.getAsArray(), bb.getSize()));
            if (debugLog)
              logLog("Tx: " + StringUtil.hexN(bb.getAsArray()));
            return si.writeData(bb.getAsArray());
          }

        /**
         * Unsigned big-endian number of count bytes from offset in the last report: bytes 00 01
         * f4 at offset 4 with count 3 give 500.
         */
        Long getValue(int offset, int count)
          {
            byte[] report = getReport();
            if (report == null)
              return null;
            long v = 0;
            for (int i = 0; i < count; i++)
              v = (v << 8) | (report[offset + i] & 0xff);
            return v;
          }

        @Override
        public synchronized boolean write(String msg)
          {
            try
              {
                if (!originalCommInterface.isOpen())
                  return false;
                StringBuilder sb = new StringBuilder();
                log("vTx:", msg);
                msg = msg.trim();
                int spaceIndex = msg.indexOf(' ');
                if (spaceIndex < 0)
                  spaceIndex = msg.length();
                String command = msg.substring(0, spaceIndex).toLowerCase();
                String[] lines = new String[0];
                boolean requestAnswer = msg.indexOf('?') >= 0;
                String cmddef = def.getScpiDefine(command);
                String params = msg.substring(spaceIndex).trim();
                if (cmddef != null)
                  {
                    // The first line of a define is the command template, the rest are
                    // post-processing steps run after the exchange.
                    lines = cmddef.split("[\\n]");
                    if (lines.length > 1)
                      cmddef = lines[0];
                    if (cmddef.contains("(value)"))
                      cmddef = cmddef.replace("(value)", params);
                    if (cmddef.indexOf('(') >= 0)
                      {
                        getScript().addLocalVar("value", Var.createValue(params));
                        cmddef = Support.processScriptInBrackets(getScript(), cmddef);
                      }
                    msg = cmddef;
                    if (requestAnswer && msg.indexOf('?') < 0)
                      return false;
                    if (debugOtherComm)
                      debugLog("Tx <" + msg + ">");
                  }
                for (String part : msg.split("[;]"))
                  {
                    String[] words = part.trim().split("[ ]+");
                    command = words[0].toLowerCase();
                    if (command.equals("*idn?"))
                      {
                        // Right after opening no report has come yet, so this waits for one.
                        long t = System.currentTimeMillis();
                        while (getReport() == null && System.currentTimeMillis() - t < reportAge)
                          CommInterface.sleep(50);
                        sb.append(getReport() == null ? "Unknown" : def.getIdName());
                      }
                    else if (command.equals("tx"))
                      {
                        // words[1] is the command byte and the optional words[2] the value.
                        int value = words.length >= 3 ? (int)StringUtil.parseDoubleEE(words[2]) : 0;
                        if (!setValue((byte)StringUtil.parseInt(words[1]), value))
                          return false;
                      }
                    else if (command.equals("rx?"))
                      {
                        // words[1] is the offset in the report, words[2] the byte count and the
                        // optional words[3] a divisor.
                        Long value = getValue(StringUtil.parseInt(words[1]), StringUtil.parseInt(words[2]));
                        if (value == null)
                          return false;
                        if (words.length >= 4 && words[3].equalsIgnoreCase("/10"))
                          sb.append(value / 10.0);
                        else if (words.length >= 4 && words[3].equalsIgnoreCase("/100"))
                          sb.append(value / 100.0);
                        else if (words.length >= 4 && words[3].equalsIgnoreCase("/1000"))
                          sb.append(value / 1000.0);
                        else
                          sb.append(value);
                      }
                  }
                if (lines.length > 1)
                  {
                    getScript().addLocalVar("inputValue", Var.createValue(params));
                    for (int i = 1; i < lines.length; i++)
                      {
                        String line = lines[i];
                        if (line.startsWith(":readmath:"))
                          {
                            line = line.substring(":readmath:".length());
                            getScript().addLocalVar("value", Var.createValue(sb.toString()));
                            sb.setLength(0);
                            sb.append(getScript().expression(line).asString());
                          }
                        else if (line.startsWith(":setvar:"))
                          {
                            if (sb.length() > 0)
                              getScript().addLocalVar("value", Var.createValue(sb.toString()));
                            line = line.substring(":setvar:".length());
                            getScript().execute("var " + line);
                          }
                      }
                    getScript().removeLocalVar("inputValue");
                  }
                if (sb.length() > 0)
                  message.add(sb.toString());
                return true;
              }
            catch (Exception e)
              {
                e.printStackTrace(System.out);
              }
            return false;
          }
      }

    @Override
    public CommInterface getCommInterface(CommInterface ci)
      {
        CommInterface dataInterface = null;
        if (ci instanceof SerialInterface)
          dataInterface = ((SerialInterface)ci).getDataInterface();
        else if (ci instanceof SocketInterface)
          dataInterface = ((SocketInterface)ci).getDataInterface();
        else
          return null;
        si = (CommDataInterface)dataInterface;
        si.setPacketFormat(CommDataInterface.PacketFormat.ATorch);
        if (def.getReadingDelay() > 0)
          dataInterface.setTimeout(def.getReadingDelay());
        this.ci = new TranslatingCommInterface(dataInterface);
        return this.ci;
      }

    @Override
    public List<String> supportedCommands()
      {
        List<String> list = super.supportedCommands();
        if (list == null || list.size() == 0)
          {
            list = def.getScpiDefines();
            list.add("*idn?");
            list.sort(null);
            commandList = list;
          }
        return list;
      }

    @Override
    public String finalInit()
      {
        return "";
      }
  }
