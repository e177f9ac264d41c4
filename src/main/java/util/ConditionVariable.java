/*
 * A one-shot gate. block waits until open is called, and open wakes all waiters, returning false
 * if the gate is already open. closeAndGet shuts the gate again and reports whether it was open.
 */
package util;

public final class ConditionVariable {
  private boolean opened;

  public ConditionVariable() {}

  public synchronized boolean open() {
    if (opened) {
      return false;
    }
    opened = true;
    notifyAll();
    return true;
  }

  public synchronized void block() throws InterruptedException {
    while (!opened) {
      wait();
    }
  }

  public synchronized boolean closeAndGet() {
    boolean wasOpen = opened;
    opened = false;
    return wasOpen;
  }
}
