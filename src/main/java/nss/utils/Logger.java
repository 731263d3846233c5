package nss.utils;

import android.util.Log;

/**
 * Log output of the nss layers. The level is an android.util.Log priority (2 verbose, 3 debug,
 * 4 info, 5 warn, 6 error); a level below verbose is logged as verbose.
 */
public class Logger {
    private static final String TAG = "NSS";

    public static void OutputLog(int level, String msg) {
        int priority = level < Log.VERBOSE ? Log.VERBOSE : (level > Log.ASSERT ? Log.ASSERT : level);
        Log.println(priority, TAG, msg == null ? "null" : msg);
    }
}
