/*
 * Detects the suffixed variant of the RK3576 board and fetches its serial number from the same
 * run-time wrapper library as the plain variant. Detection tries two property prefixes in turn
 * through getVendorProp. The constructor runs Load, which stores the wrapper object and the
 * serial-number Method; getMachineSN then calls through them and returns null on any failure,
 * including an earlier failed load.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperIQboardRK3576Generic {
    /**
     * Order matters: if the first key is unset and reads "unknown" while the second holds the
     * model, the second value is returned.
     */
    static String[] PROP_PREFIXES = {
            "ro.product.IllumiNet.",
            "ro.product.illuminet.",
    };
    static String WRAPPER_LIB = "IQboardRK3576.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.IQboardRK3576";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Context m_Context = null;
    private Object m_Instance = null;
    private Method m_fGetMachineSN = null;

    // Returns the first non-empty value found under any of the known property prefixes
    private static String getVendorProp(String key) {
        for (String prefix : PROP_PREFIXES) {
            String value = SystemProperties.get(prefix + key,"unknown");
            if (!value.equals("unknown") && !value.isEmpty()) {
                return value;
            }
        }
        // Also returned when both keys exist but hold empty strings.
        return "unknown";
    }

    public static boolean IsThisModel() {
        String brand = getVendorProp("brand");
        String model = getVendorProp("model");
        // Exact match, so the unsuffixed model string fails here while this longer string fails
        // the plain wrapper's pattern; the two checks cannot both be true.
        return brand.equals(("IQBoard")) && model.matches("DZ-RK3576-SKD");
    }

    public static String getModel() {
        if (IsThisModel()){
            return getVendorProp("model");
        }
        return null;
    }

    public SdkWrapperIQboardRK3576Generic(Context context) {
        m_Context = context;
        // The boolean from Load is ignored; failure leaves the Method handle null.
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
            // invoke with a null receiver requires GetDefaultWrapper to be static and
            // parameterless.
            m_Instance = getDefaultWrapper.invoke(null);

            m_fGetMachineSN     = classDefaultWrapper.getMethod(WRAPPER_METHOD_getMachineSN);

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
            // A non-String result throws ClassCastException inside the try and yields null.
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
