/*
 * Drives a device that speaks a binary frame protocol by turning SCPI-style text commands into
 * fixed-format frames and back. getCommInterface takes the data interface of a serial or socket
 * connection, stores it in si, reads the protocol version from the definition and wraps it in the
 * inner translating interface, to which text commands are then written. write expands each command
 * through the definition's SCPI defines and runs its "*idn?", "tx" and "rx?" parts, each doing one
 * frame exchange through communicate, then queues the scaled results as the answer. pxVersion and
 * lastValue are shared by all calls, and getCommInterface must run before any write because
 * communicate relies on si.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceATorchPX100 extends DeviceSCPI
  {
    private  TranslatingCommInterface ci;

    private CommDataInterface si;

    /**
     * Reply layouts that checkAnswer can tell apart; P3 is only accepted when pxVersion is 3.
     */
    private enum AnswerType {Unknown, P1, P2, P3}

    /**
     * Last reading per command byte, used by getValue to spot a jump on command 0x12.
     */
    private Map<Integer, Long> lastValue = new HashMap<Integer, Long>();

    /**
     * A value of 3 selects the longer frames (three value bytes plus two zero bytes, 10-byte
     * replies); any other value uses two value bytes and 7-byte replies.
     */
    private int pxVersion = 1;

    public DeviceATorchPX100(ManageDeviceDefinitions.DeviceDefinition def)
      {
        super(def);
      }

    class TranslatingCommInterface extends TranslatingInterface
      {

        protected TranslatingCommInterface(CommInterface ci)
          {
            super(ci);
          }

        synchronized byte[] communicate(byte cmd, int value)
          {
            // Commands whose high nibble is zero get a one-byte reply, the rest a framed reply
            // starting ca cb; for example 0x02 is short and 0x12 is framed.
            boolean shortAnswer = ((cmd & 0xf0) == 0);
            ByteBuffer bb = new ByteBuffer();
            bb.append((byte)0xb1);
            bb.append((byte)0xb2);
            bb.append(cmd);
            if (pxVersion == 3)
              {
                // Big-endian value bytes: with version 3 the value 0x012345 goes out as 01 23 45
                // 00 00, while other versions send only the low 16 bits, 23 45.
                bb.append((byte)((value>>16) & 0xff));
                bb.append((byte)((value>>8) & 0xff));
                bb.append((byte)((value) & 0xff));
                bb.append((byte)0);
                bb.append((byte)0);
              }
            else
              {
                bb.append((byte)((value>>8) & 0xff));
                bb.append((byte)((value) & 0xff));
              }
            bb.append((byte)0xb6);
            if (debugLog)
              logLog("Tx: " + StringUtil.hexN(bb.getAsArray()));
            // The packet format is set again before every exchange because short and framed
            // replies share the same interface.
            if (shortAnswer)
              si.setPacketFormat(CommDataInterface.PacketFormat.FixedLength, 1);
            else
              si.setPacketFormat(CommDataInterface.PacketFormat.HeaderFixedLength, new byte[] { (byte)0xca, (byte)0xcb },pxVersion == 3 ? 10 : 7);
            ((CommInterface)si).flush();
            // Flushing first keeps stale bytes from being read as this reply; writeReadData
            // returns one packet in the format chosen above.
            byte[] answer = si.writeReadData(bb.getAsArray());
            if (debugLog)
              logLog("Rx: " + StringUtil.hexN(answer));
            return answer;
          }

        void setValue(byte cmd, int value)
          {
            // The reply is read but ignored, so a failed set is not reported.
            communicate(cmd, value);
          }

        private AnswerType checkAnswer(byte[] answer, int cmd)
          {
            // P3 needs version 3, 10 bytes, the ca cb header, the echoed command and 0xce at index
            // 8; P1 accepts any byte at index 2 when the frame ends in 0xcf; P2 needs the echo and
            // a 0xce end. Null or wrongly sized replies give Unknown.
            if (pxVersion == 3 && answer != null && answer.length == 10 && answer[0] == (byte)0xca && answer[1] == (byte)0xcb && answer[2] == cmd && answer[8] == (byte)0xce)
              {
                return AnswerType.P3;
              }
            else if (answer != null && answer.length == 7 && answer[0] == (byte)0xca && answer[1] == (byte)0xcb && answer[6] == (byte)0xcf)
              {
                return AnswerType.P1;
              }
            else if (answer != null && answer.length == 7 && answer[0] == (byte)0xca && answer[1] == (byte)0xcb && answer[2] == cmd && answer[6] == (byte)0xce)
              {
                return AnswerType.P2;
              }
            else
              return AnswerType.Unknown;
          }

        long getValueInternal(byte cmd)
          {
            AnswerType answerType = AnswerType.Unknown;
            byte[] answer = new byte[0];
            // The attempt check runs after each unrecognized reply, so at most four frames are sent
            // and a run of unrecognized replies yields 0, with a 5 ms pause after each unrecognized one.
            int attempts = 0;
            do
              {
                answer = communicate(cmd, 0);
                answerType = checkAnswer(answer, cmd);
                if (answerType == AnswerType.Unknown)
                  CommInterface.sleep(5);
                if (answerType == AnswerType.Unknown && ++attempts > 3)
                  return 0;
              }
            while (answerType == AnswerType.Unknown);

            switch (answerType)
              {
                case Unknown:
                  return 0;
                case P1:
                  {
                    // P1 has no echoed command, so the 24-bit unsigned value starts right after
                    // the header: ca cb 00 01 f4 xx cf gives 500.
                    return ((answer[2] & 0xff) << 16) | ((answer[3] & 0xff) << 8) | ((answer[4] & 0xff));
                  }
                case P2:
                  {
                    // P2 and P3 skip the echoed command byte and read bytes 3 to 5.
                    return ((answer[3] & 0xff) << 16) | ((answer[4] & 0xff) << 8) | ((answer[5] & 0xff));
                  }
                case P3:
                  {
                    return ((answer[3] & 0xff) << 16) | ((answer[4] & 0xff) << 8) | ((answer[5] & 0xff));
                  }
              }
            return 0;
          }

        long getValue(byte cmd)
          {
            long current = getValueInternal(cmd);
            Long last = lastValue.get((int)cmd);
            // Only for command 0x12, a reading that differs from the previous one by more than 20
            // is read once more after 5 ms and the second result is kept; with last 1000 and
            // current 1050 a re-read happens. The first reading of a command has nothing to
            // compare with.
            if (cmd == 0x12 && last != null && Math.abs(current - last) > 20)
              {
                CommInterface.sleep(5);
                current = getValueInternal(cmd);
              }
            // The stored value is whatever was returned, including 0 from a failed read.
            lastValue.put((int)cmd, current);
            return current;
          }

        private String cmdIdn()
          {
            // The reply only decides whether the device answered; the returned name comes from the
            // definition.
            byte[] answer = communicate((byte)0x11, 0);
            if (checkAnswer(answer, 0x11) == AnswerType.Unknown)
              return "Unknown";
            return def.getIdName();
          }

        @Override
        public synchronized boolean write(String msg)
          {
            try
              {
                // A closed underlying interface makes the write fail without sending.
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
                // Whether an answer is wanted is decided from the text as written, before
                // expansion.
                boolean requestAnswer = msg.indexOf('?') >= 0;
                String cmddef = def.getScpiDefine(command);
                // Empty when the command has no argument, because spaceIndex then equals the
                // length.
                String params = msg.substring(spaceIndex).trim();
                if (cmddef != null)
                  {
                    // A define may span several lines: the first is the command template, the rest
                    // are post-processing steps run after the exchange.
                    lines = cmddef.split("[\\n]");
                    if (lines.length > 1)
                      cmddef = lines[0];
                    // "(value)" is replaced as plain text before any bracketed script is evaluated
                    // with the local variable value set to the arguments.
                    if (cmddef.contains("(value)"))
                      cmddef = cmddef.replace("(value)", params);
                    if (cmddef.indexOf('(') >= 0)
                      {
                        getScript().addLocalVar("value", Var.createValue(params));
                        cmddef = Support.processScriptInBrackets(getScript(), cmddef);
                      }
                    msg = cmddef;
                    // A query whose expansion contains no '?' is rejected.
                    if (requestAnswer && msg.indexOf('?') < 0)
                      return false;
                    if (debugOtherComm)
                      debugLog("Tx <" + msg + ">");

                  }
                // Parts separated by ';' run in order, and their results are joined into sb with
                // no separator.
                for (String part : msg.split("[;]"))
                  {
                    String[] words = part.split("[ ]+");
                    command = words[0].toLowerCase();
                    if (command.equals("*idn?"))
                      {
                        sb.append(cmdIdn());
                      }
                    else if (command.equals("tx"))
                      {
                        // words[1] is the command byte, words[2] the number and the optional
                        // words[3] a scale code.
                        double number = StringUtil.parseDoubleEE(words[2]);
                        int intValue;
                        if (words.length >= 4 && words[3].equalsIgnoreCase("*dd"))
                          {
                            // *dd puts the whole part in the high byte and two decimals in the low
                            // byte: 3.5 gives (3 << 8) | 50 = 818.
                            intValue = (int)number;
                            number -= intValue;
                            intValue = (intValue << 8) | ((int)(number * 100));
                          }
                        else if (words.length >= 4 && words[3].equalsIgnoreCase("*10"))
                          intValue = (int)Math.round(number * 10);
                        else if (words.length >= 4 && words[3].equalsIgnoreCase("*100"))
                          intValue = (int)Math.round(number * 100);
                        else if (words.length >= 4 && words[3].equalsIgnoreCase("*1000"))
                          intValue = (int)Math.round(number * 1000);
                        else
                          intValue = (int)number;
                        // Only the low 8 bits of the parsed command survive the cast.
                        setValue((byte)StringUtil.parseInt(words[1]), intValue);
                      }
                    else if (command.equals("rx?"))
                      {
                        // The optional words[2] divides the raw reading or converts it to seconds.
                        long value = getValue((byte)StringUtil.parseInt(words[1]));
                        if (words.length >= 3 && words[2].equalsIgnoreCase("/10"))
                          sb.append(value / 10.0);
                        else if (words.length >= 3 && words[2].equalsIgnoreCase("/100"))
                          sb.append(value / 100.0);
                        else if (words.length >= 3 && words[2].equalsIgnoreCase("/1000"))
                          sb.append(value / 1000.0);
                        else if (words.length >= 3 && words[2].equalsIgnoreCase("/hms"))
                          {
                            // The three bytes hold seconds, minutes and hours from low to high:
                            // 0x010203 gives 3 + 2*60 + 1*3600 = 3723.
                            long sec = value & 0xff;
                            sec += (value >> 8 & 0xff) * 60;
                            sec += (value >> 16 & 0xff) * 60*60;
                            sb.append(sec);
                          }
                        else
                          sb.append(value);
                      }
                  }
                // if additional processing of the value is wanted, put them in the lines array.
                if (lines.length > 1)
                  {
                    // inputValue exposes the original arguments to the post-processing lines and
                    // is removed afterwards.
                    getScript().addLocalVar("inputValue", Var.createValue(params));
                    for (int i = 1; i < lines.length; i++)
                      {
                        String line = lines[i];
                        if (line.startsWith(":readmath:"))
                          {
                            // The accumulated answer becomes value and is replaced by the
                            // expression's result.
                            line = line.substring(":readmath:".length());
                            getScript().addLocalVar("value", Var.createValue(sb.toString()));
                            sb.setLength(0);
                            sb.append(getScript().expression(line).asString());
                          }
                        else if (line.startsWith(":setvar:"))
                          {
                            // The current answer, if any, is made available as value before the
                            // var statement runs.
                            if (sb.length() > 0)
                              getScript().addLocalVar("value", Var.createValue(sb.toString()));
                            line = line.substring(":setvar:".length());
                            getScript().execute("var " + line);
                          }
                      }
                    getScript().removeLocalVar("inputValue");
                  }
                // Only a non-empty answer is queued, so a pure set command produces no message.
                if (sb.length() > 0)
                  message.add(sb.toString());
                return true;
              }
            catch (Exception e)
              {
                // Any exception is printed and the write reports failure.
                e.printStackTrace(System.out);
              }
            return false;
          }
      }

    @Override
    public CommInterface getCommInterface(CommInterface ci)
      {
        CommInterface dataInterface = null;
        // Only serial and socket interfaces are supported; any other type yields null.
        if (ci instanceof SerialInterface)
          dataInterface = ((SerialInterface)ci).getDataInterface();
        else if (ci instanceof SocketInterface)
          dataInterface = ((SocketInterface)ci).getDataInterface();
        else
          return null;
        si = (CommDataInterface)dataInterface;
        si.setAnswerTimeout(def.getItemInt("#answerTimeout"));
        if (def.getReadingDelay() > 0)
          {
            dataInterface.setTimeout(def.getReadingDelay());
          }
        // The version is read whether or not a reading delay is set.
        pxVersion = def.getItemInt("#PXVersion", 1);
        this.ci = new TranslatingCommInterface(dataInterface);
        return this.ci;
      }

    @Override
    public List<String> supportedCommands()
      {
        List<String> list = super.supportedCommands();
        // When the base class has no list, one is built from the definition's SCPI defines plus
        // "*idn?", sorted in natural order and cached in commandList.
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
        // No extra setup is done after the connection is made.
        return "";
      }
  }
