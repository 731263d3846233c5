/*
 * Declares the native HDMI-input calls. The static block loads the RK3566ComposerEngine library
 * when the class is first initialised, so that library must be loadable before any of these
 * methods is called.
 */
package nss.Vendor.sdkwrapper.utils;

import android.util.Log;

/**
 * Native bindings to the HDMI input engine.
 */
public class HdmiCall {
    static {
        Log.d("JNI","JNI CAMERA CALL init");
        System.loadLibrary("RK3566ComposerEngine");
    }
    public static native int[] getFormat();
    public static native void openDevice();
    public static native void closeDevice();
    public static native boolean openEventListener();
    public static native void closeEventListener();
    public static native int[] waitSourceChange();
    public static native void wakeEventListener();
}
