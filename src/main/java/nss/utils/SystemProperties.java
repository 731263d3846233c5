package nss.utils;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads and writes system properties through the hidden android.os.SystemProperties, found by
 * reflection. A failed lookup gives the default; a failed write (e.g. no permission) is logged.
 */
public class SystemProperties {
    private static final String TAG = "SystemProperties";

    public static String get(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            String value = (String) method.invoke(null, key, def);
            return value != null ? value : def;
        } catch (Exception e) {
            Log.w(TAG, "get " + key + ": " + e);
            return def;
        }
    }

    public static void set(String key, String val) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("set", String.class, String.class);
            method.invoke(null, key, val);
        } catch (Exception e) {
            Log.w(TAG, "set " + key + ": " + e);
        }
    }
}
