package nss.model;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Event lock
 */
class EventLock {
  /**
   * Semaphore released by 'taskDone' and acquired by 'waitForTask'.
   */
  private final Semaphore  semaphore = new Semaphore(0);

  public EventLock() {}

  /**
   * Make the task finished and call at other appropriate thread.
   */
  public void taskDone() {
    // Each release satisfies one wait. A release before waitForTask is kept, so the next wait
    // returns true at once.
    semaphore.release();
  }

  /**
   * Put The Task  into wait status. It also can be waked by 'taskDone'.
   * @param time Wait how long if 'taskDone' not be called, unit is ms.
   * @return true if 'taskDone' be called; false if time is reached.
   */
  public boolean waitForTask(long time) {
    try {
      return semaphore.tryAcquire(time, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag and reports false, the same as a timeout.
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
