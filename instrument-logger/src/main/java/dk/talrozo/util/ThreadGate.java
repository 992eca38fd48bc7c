/*
 * Hands requests from one thread to a worker and results back, using two unbounded blocking
 * queues. The requester calls request, then waitResult. The worker loops on waitRequest and
 * postResult, and busy is true between those two calls.
 */
package dk.talrozo.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ThreadGate<EStart, EResult> {

  private LinkedBlockingQueue<EStart> startQueue = new LinkedBlockingQueue<EStart>();
  private LinkedBlockingQueue<EResult> resultQueue = new LinkedBlockingQueue<EResult>();
  private volatile boolean busy = false;

  public ThreadGate() {
  }

  public void request(EStart msg) {
    try {
      startQueue.put(msg);
    } catch (InterruptedException e) {
      startQueue.offer(msg);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Blocks until a request arrives; if interrupted, returns null without setting busy.
   */
  public EStart waitRequest() {
    try {
      EStart d = startQueue.take();
      this.busy = true;
      return d;
    } catch (InterruptedException e) {
      return null;
    }
  }

  public void postResult(EResult msg) {
    try {
      this.busy = false;
      resultQueue.put(msg);
    } catch (InterruptedException e) {
      resultQueue.offer(msg);
      Thread.currentThread().interrupt();
    }
  }

  public EResult waitResult() {
    try {
      return resultQueue.take();
    } catch (InterruptedException e) {
      return null;
    }
  }

  /**
   * Waits at most timeout milliseconds and returns null on timeout or interruption.
   */
  public EResult waitResult(int timeout) {
    try {
      return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      return null;
    }
  }

  public boolean isResult() {
    return !resultQueue.isEmpty();
  }

  public boolean isBusy() {
    return busy;
  }

  public void clear() {
    startQueue.clear();
    resultQueue.clear();
  }

}
