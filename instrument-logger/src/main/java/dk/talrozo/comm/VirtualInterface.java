/*
 * Base for interfaces whose answers come from code, not hardware. Subclasses implement write and
 * queue replies in message, and read returns them oldest first without waiting.
 */
package dk.talrozo.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class VirtualInterface extends DummyInterface {

  protected List<String> message = Collections.synchronizedList(new ArrayList<String>());
  public static int idNoSeq = 0;
  protected int idNo = -1;

  @Override
  public String getName() {
    return "Virtual";
  }

  @Override
  public void open() {
    message.clear();
  }

  @Override
  abstract public boolean write(String value);

  @Override
  public boolean isData() {
    if (message.size() > 0)
      return true;
    return false;
  }

  @Override
  public synchronized String read() {
    if (message.size() > 0) {
      return message.remove(0);
    }
    return null;
  }

  @Override
  public String read(int timeout) {
    return read();
  }

  /** Get unique port id */
  @Override
  public int getSerialId() {
    // Assigned on the first call from the shared counter, so the first instance to ask gets 1 and
    // keeps it.
    if (idNo < 0)
      idNo = ++idNoSeq;
    return idNo;
  }

}
