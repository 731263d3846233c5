/*
 * Logs the builder at info level after appending the current thread's name to it.
 */
package nss.HDMI;

import android.util.Log;

public abstract class ThreadLogger {
    public static void logWithThreadName(StringBuilder info, String tag) {
        info.append(Thread.currentThread().getName());
        Log.i(tag, info.toString());
    }
}
