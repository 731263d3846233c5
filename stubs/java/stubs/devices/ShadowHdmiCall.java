// Stands in for libRK3566ComposerEngine (HdmiCall's natives): the board's HDMI receiver and the source plugged into it.
package stubs.devices;

import nss.Vendor.sdkwrapper.utils.HdmiCall;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The receiver reports {width, height, 1} while a source sends a signal and {0, 0, 0} without one.
 * A signal change wakes waitSourceChange, as the driver's source-change event does.
 * Static state is cleared after every test by DevicesShadowProvider.
 */
@Implements(value = HdmiCall.class, isInAndroidSdk = false)
public class ShadowHdmiCall {
    private static final Object lock = new Object();
    private static int width = 1920;
    private static int height = 1080;
    private static boolean signal = true;
    private static boolean listening;
    /** Bumped at every change or wake; waitSourceChange returns when it moves. */
    private static long events;

    @Implementation
    protected static int[] getFormat() {
        synchronized (lock) {
            return signal ? new int[]{width, height, 1} : new int[]{0, 0, 0};
        }
    }

    @Implementation
    protected static void openDevice() {}

    @Implementation
    protected static void closeDevice() {}

    @Implementation
    protected static boolean openEventListener() {
        synchronized (lock) {
            listening = true;
            return true;
        }
    }

    @Implementation
    protected static void closeEventListener() {
        synchronized (lock) {
            listening = false;
            events++;
            lock.notifyAll();
        }
    }

    /** Blocks until the source changes (or a wake); returns the format then, {-1,0,0} when not listening. */
    @Implementation
    protected static int[] waitSourceChange() {
        synchronized (lock) {
            long seen = events;
            try {
                while (listening && events == seen) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new int[]{-1, 0, 0};
            }
            if (!listening) {
                return new int[]{-1, 0, 0};
            }
            return signal ? new int[]{width, height, 1} : new int[]{0, 0, 0};
        }
    }

    @Implementation
    protected static void wakeEventListener() {
        synchronized (lock) {
            events++;
            lock.notifyAll();
        }
    }

    // --- the source, for tests and trials -------------------------------------------------------

    /** A source sends a signal of this size. */
    public static void signal(int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            signal = true;
            events++;
            lock.notifyAll();
        }
    }

    /** The source stops sending (unplugged or switched off). */
    public static void noSignal() {
        synchronized (lock) {
            signal = false;
            events++;
            lock.notifyAll();
        }
    }

    static void reset() {
        synchronized (lock) {
            width = 1920;
            height = 1080;
            signal = true;
            listening = false;
            events++;
            lock.notifyAll();
        }
    }
}
