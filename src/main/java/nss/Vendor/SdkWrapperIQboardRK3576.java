/*
 * Detects one board model from vendor system properties and reads its machine serial number
 * through a wrapper library loaded at run time from the app's native library directory. The static
 * checks need no instance. The constructor runs Load, which fills m_Instance and m_fGetMachineSN,
 * and getMachineSN later calls through both by reflection. If loading fails, those fields stay
 * null and getMachineSN returns null.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperIQboardRK3576 {
    /**
     * Searched in this order, so a usable value under the first prefix wins over the second.
     */
    static String[] PROP_PREFIXES = {
            "ro.product.IllumiNet.",
            "ro.product.illuminet.",
    };
    static String WRAPPER_LIB = "IQboardRK3576.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.IQboardRK3576";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Context  m_Context = null;
    private Object   m_Instance = null;
    private Method   m_fGetMachineSN = null;

    // Returns the first non-empty value found under any of the known property prefixes
    private static String getVendorProp(String key) {
        for (String prefix : PROP_PREFIXES) {
            String value = SystemProperties.get(prefix + key,"unknown");
            if (!value.equals("unknown") && !value.isEmpty()) {
                return value;
            }
        }
        return "unknown";
    }

    public static boolean IsThisModel() {
        String brand = getVendorProp("brand");
        String model = getVendorProp("model");

        // matches tests the whole string, so only the exact model qualifies; the same string
        // followed by any extra suffix fails here.
        return brand.equals(("IQBoard")) && model.matches("DZ-RK3576");
    }

    public static String getModel() {
        if (IsThisModel()) {
            // Reads the property again rather than reusing the value already tested in
            // IsThisModel.
            return getVendorProp("model");
        }
        return null;
    }

    public SdkWrapperIQboardRK3576(Context context) {
        m_Context = context;
        Load();
    }

    public boolean Load() {
        try{
            ApplicationInfo ai = m_Context.getApplicationInfo();
            String szLocalLibPath = ai.nativeLibraryDir;
            String szLibPath = ai.nativeLibraryDir+"/"+WRAPPER_LIB;
            String szDataDir = ai.dataDir;

            // The parent loader is this class's own loader, so the loaded code can resolve classes
            // the app already has; the data directory is used for optimized output.
            DexClassLoader classLoader = new dalvik.system.DexClassLoader(szLibPath, szDataDir, szLocalLibPath, this.getClass().getClassLoader());
            Class<?> classDefaultWrapper = classLoader.loadClass(WRAPPER_CLASS);
            Method getDefaultWrapper = classDefaultWrapper.getMethod("GetDefaultWrapper");
            // A null receiver works only because GetDefaultWrapper is looked up as a static method
            // with no parameters.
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
            // A result that is not a String raises ClassCastException, which the catch turns into
            // null.
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
