/*
 * Detects one display model from a separate pair of brand and model properties and reads its
 * serial number through a run-time-loaded wrapper library. Unlike the sibling wrappers, the
 * serial-number method here takes a Context, so getMachineSN passes along the Context kept from
 * construction. The constructor runs Load, which stores the wrapper object and Method, and any
 * failure surfaces later as a null serial.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

/**
 * Serial-number wrapper for the AVT-V8610. Detection reads the garvodex properties.
 */
public class SdkWrapperJectorFmv8610A311d2 {
    static String WRAPPER_LIB = "JectorFmv8610A311d2.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.JectorFmv8610A311d2";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Context  m_Context = null;
    private Object   m_Instance = null;
    private Method   m_fGetMachineSN = null;

    public static boolean IsThisModel() {
        String brand = SystemProperties.get("ro.product.garvodex.brand","unknown");
        String model = SystemProperties.get("ro.product.garvodex.model","unknown");

        // Both strings must match exactly; a missing property reads "unknown" and fails.
        return brand.equals("Avocor") && model.matches("AVT-V8610");
    }

    public static String getModel() {
        if (IsThisModel()){
            return SystemProperties.get("ro.product.garvodex.model","unknown");
        }
        // Returned whenever detection fails, so callers must expect null.
        return null;
    }

    public SdkWrapperJectorFmv8610A311d2(Context context) {
        m_Context = context;
        Load();
    }

    public boolean Load() {
        try{
            ApplicationInfo ai = m_Context.getApplicationInfo();
            String szLocalLibPath = ai.nativeLibraryDir;
            String szLibPath = ai.nativeLibraryDir+"/"+WRAPPER_LIB;
            String szDataDir = ai.dataDir;

            // The native library directory is both where the library file is read from and where
            // native code is searched.
            DexClassLoader classLoader = new dalvik.system.DexClassLoader(szLibPath, szDataDir, szLocalLibPath, this.getClass().getClassLoader());
            Class<?> classDefaultWrapper = classLoader.loadClass(WRAPPER_CLASS);
            Method getDefaultWrapper = classDefaultWrapper.getMethod("GetDefaultWrapper");
            m_Instance = getDefaultWrapper.invoke(null);

            // Looked up with a single Context parameter; a target declared without it makes
            // getMethod throw and Load return false.
            m_fGetMachineSN = classDefaultWrapper.getMethod(WRAPPER_METHOD_getMachineSN, Context.class);

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getMachineSN() {
        try {
            // Passes the same Context given to the constructor; a non-String result or a null
            // handle ends in the catch.
            Object sn = m_fGetMachineSN.invoke(m_Instance, m_Context);
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
