/*
 * Checks whether the device is one box model and calls the serial-number, HDMI-input and LED
 * methods of a wrapper library loaded at run time. The constructor calls Load, which stores the
 * wrapper object and three Method handles. Every public instance call goes through those handles
 * and swallows failures, returning null, "unknown" or nothing. Unlike the sibling wrappers that
 * try two prefixes, detection here reads one fixed pair of property keys.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperIQboardRK3576Box {
     /**
      * Values a caller can pass as nLed to setLed; the class forwards any int unchanged and checks
      * none.
      */
     public static final int GREEN_LED = 4;
     public static final int RED_LED = 5;
     public static final int BLUE_LED = 6;

     static String WRAPPER_LIB = "IQboardRK3576.aar";
     static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.IQboardRK3576";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    static String WRAPPER_METHOD_isHdmiInPlugged = "isHdmiInPlugged";
    static String WRAPPER_METHOD_setLed = "setLed";
    private Context m_Context = null;
    private Object m_Instance = null;
    private Method m_fGetMachineSN = null;
    private Method m_fisHdmiInPlugged = null;
    private Method m_fSetLed = null;

    public static boolean IsThisModel() {
        String brand = SystemProperties.get("ro.product.IllumiNet.brand","unknown");
        String model = SystemProperties.get("ro.product.IllumiNet.model","unknown");

        // Both strings must match exactly; a missing property defaults to "unknown" and so fails.
        return brand.equals(("IQBoard")) && model.matches("WP55");
    }

    public static String getModel() {
        if (IsThisModel()) {
            return SystemProperties.get("ro.product.IllumiNet.model","unknown");
        }
        return null;
    }

    public SdkWrapperIQboardRK3576Box(Context context) {
        m_Context = context;
        // Load's result is discarded; a failed load shows up only later as null or "unknown"
        // results.
        Load();
    }

    public boolean Load() {
        try{
            ApplicationInfo ai = m_Context.getApplicationInfo();
            String szLocalLibPath = ai.nativeLibraryDir;
            String szLibPath = ai.nativeLibraryDir+"/"+WRAPPER_LIB;
            String szDataDir = ai.dataDir;

            DexClassLoader classLoader = new dalvik.system.DexClassLoader(szLibPath, szDataDir, szLocalLibPath, this.getClass().getClassLoader());
            Class<?> classDefaultWrapper = classLoader.loadClass(WRAPPER_CLASS);
            Method getDefaultWrapper = classDefaultWrapper.getMethod("GetDefaultWrapper");
            m_Instance = getDefaultWrapper.invoke(null);

            m_fGetMachineSN     = classDefaultWrapper.getMethod(WRAPPER_METHOD_getMachineSN);
            m_fisHdmiInPlugged  = classDefaultWrapper.getMethod(WRAPPER_METHOD_isHdmiInPlugged);
            // The parameter types must equal the target's declared types exactly, with primitive
            // int and boolean rather than boxed forms, or getMethod throws and Load returns false.
            m_fSetLed           = classDefaultWrapper.getMethod(WRAPPER_METHOD_setLed,
                    Context.class, int.class, boolean.class);

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getMachineSN() {
        try {
            Object sn = m_fGetMachineSN.invoke(m_Instance);
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setLed(int nLed, boolean bValue) {
        try {
            // The int and boolean are autoboxed for invoke; any failure is only printed, so the
            // caller cannot tell whether the call took effect.
            m_fSetLed.invoke(m_Instance, m_Context, nLed, bValue);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public String isHdmiInPlugged() {
        try {
            Object sn = m_fisHdmiInPlugged.invoke( m_Instance);
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            // Returned on any failure, including a load that never set the handle; a null result
            // from the target passes through as null instead.
            return "unknown";
        }
    }
}
