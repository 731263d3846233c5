// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

/**
 * Blocking helpers that ignore interrupts while waiting and restore the interrupt flag afterwards.
 */
public class ThreadUtils {
    private ThreadUtils() {}

    /**
     * Runs the task on the handler's thread ahead of anything queued there and waits for it. On
     * that thread itself it runs inline. A throw from the task is rethrown here, wrapped; a handler
     * whose looper has quit throws at once.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable task) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        boolean posted = handler.postAtFrontOfQueue(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!posted) {
            throw new RuntimeException("Handler thread " + handler.getLooper().getThread().getName() + " has quit");
        }
        awaitUninterruptibly(done);
        if (failure[0] != null) {
            throw new RuntimeException("Task failed on " + handler.getLooper().getThread().getName(), failure[0]);
        }
    }

    /**
     * Returns whether the thread ended within timeoutMs.
     */
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        long remaining = timeoutMs;
        while (remaining > 0) {
            try {
                thread.join(remaining);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                remaining = deadline - System.currentTimeMillis();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    private static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
