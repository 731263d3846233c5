package nss.utils;

import android.util.Log;

import java.lang.reflect.Constructor;

/**
 * Loads platform-specific classes by name (e.g. vendor implementations present only on some
 * devices).
 */
public class NSClassLoader {
    private static final String TAG = "NSClassLoader";

    public NSClassLoader() {}

    /**
     * Instance of the named class made with its no-argument constructor, or null when the class is
     * absent or cannot be made.
     */
    public Object newInstance(String className) {
        try {
            return loadClass(className).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "newInstance " + className + ": " + e);
            return null;
        }
    }

    public Constructor<?> getConstructor(String className, Class<?>... parameterTypes)
            throws ClassNotFoundException, NoSuchMethodException {
        return loadClass(className).getConstructor(parameterTypes);
    }

    private Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, NSClassLoader.class.getClassLoader());
    }
}
