package nss.utils;

import java.util.concurrent.Semaphore;

/**
 * One-thread-waits, another-notifies event. A doNotify that comes before doWait is kept, so the
 * wait then returns at once; each notify releases one wait.
 */
public class PMSyncEvent {
    private final Semaphore m_Semaphore = new Semaphore(0);

    public PMSyncEvent() {}

    /**
     * Blocks until doNotify has been called. An interrupt does not end the wait (the caller needs
     * the work done); the interrupt flag is kept set on return.
     */
    public void doWait() {
        m_Semaphore.acquireUninterruptibly();
    }

    public void doNotify() {
        m_Semaphore.release();
    }
}
