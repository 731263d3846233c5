/*
 * Recognizes one projector model by an exact brand and model pair and obtains its serial number
 * from a wrapper library loaded at run time out of the native library directory. The constructor
 * calls Load, which builds a DexClassLoader, calls the wrapper's static factory and stores the
 * serial-number Method. getMachineSN invokes that Method and returns null on any error.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

/**
 * Serial-number wrapper for FM-P656. Detection reads the garvodex properties, not the
 * ro.product.product ones.
 */
public class SdkWrapperJectorFmp656RK3576 {
    static String WRAPPER_LIB = "JectorFmp656RK3576.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.JectorFmp656RK3576";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Context  m_Context = null;
    private Object   m_Instance = null;
    private Method   m_fGetMachineSN = null;

    public static boolean IsThisModel() {
        String brand = SystemProperties.get("ro.product.garvodex.brand","unknow");
        String model = SystemProperties.get("ro.product.garvodex.model","unknown");

        // Exact whole-string match; defaults for missing keys never match.
        return brand.equals("JECTOR") && model.matches("FM-P656");
    }

    public static String getModel() {
        if (IsThisModel()){
            return SystemProperties.get("ro.product.garvodex.model","unknown");
        }
        return null;
    }

    public SdkWrapperJectorFmp656RK3576(Context context) {
        m_Context = context;
        Load();
    }

    public boolean Load() {
        try{
            ApplicationInfo ai = m_Context.getApplicationInfo();
            String szLocalLibPath = ai.nativeLibraryDir;
            String szLibPath = ai.nativeLibraryDir+"/"+WRAPPER_LIB;
            String szDataDir = ai.dataDir;

            // The app's class loader is the parent, and the data directory receives optimized
            // output.
            DexClassLoader classLoader = new dalvik.system.DexClassLoader(szLibPath, szDataDir, szLocalLibPath, this.getClass().getClassLoader());
            Class<?> classDefaultWrapper = classLoader.loadClass(WRAPPER_CLASS);
            Method getDefaultWrapper = classDefaultWrapper.getMethod("GetDefaultWrapper");
            // The returned object is the receiver for every later getMachineSN call.
            m_Instance = getDefaultWrapper.invoke(null);

            // Looked up with no parameter types, so the target must take no arguments or getMethod
            // throws and Load returns false.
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
            // A result that is not a String throws ClassCastException, which the catch turns into
            // null.
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
