/*
 * Recognizes the V100 board by an exact brand and model pair and reads its serial number through a
 * wrapper library loaded from the native library directory. The constructor calls Load, which
 * builds a DexClassLoader, obtains the wrapper object from its static factory and keeps the
 * serial-number Method. getMachineSN invokes that Method, logs the value and returns it, or
 * returns null when anything fails.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperIQboardV100 {
    static String WRAPPER_LIB = "IQboardV100.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.IQboardV100";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Context  m_Context = null;
    private Object   m_Instance = null;
    private Method   m_fGetMachineSN = null;

    public static boolean IsThisModel() {
        String brand = SystemProperties.get("ro.product.IllumiNet.brand","unknown");
        String model = SystemProperties.get("ro.product.IllumiNet.model","unknown");

        // Whole-string match on both properties; the "unknown" defaults for missing properties
        // never satisfy it.
        return brand.equals(("IQBoard")) && model.matches("V100");
    }
    public static String getModel() {
        if (IsThisModel()){
            // Second read of the same property after IsThisModel succeeded.
            return SystemProperties.get("ro.product.IllumiNet.model","unknown");
        }
        return null;
    }

    public SdkWrapperIQboardV100(Context context) {
        m_Context = context;
        Load();
    }

    public boolean Load() {
        try{
            ApplicationInfo ai = m_Context.getApplicationInfo();
            String szLocalLibPath = ai.nativeLibraryDir;
            String szLibPath = ai.nativeLibraryDir+"/"+WRAPPER_LIB;
            String szDataDir = ai.dataDir;

            // The app's own class loader is the parent, so wrapper code can see the app's classes;
            // native libraries are searched in the same directory the library file lives in.
            DexClassLoader classLoader = new dalvik.system.DexClassLoader(szLibPath, szDataDir, szLocalLibPath, this.getClass().getClassLoader());
            Class<?> classDefaultWrapper = classLoader.loadClass(WRAPPER_CLASS);
            Method getDefaultWrapper = classDefaultWrapper.getMethod("GetDefaultWrapper");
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
            // The cast sits inside the try, so a non-String result is caught and turned into null.
            String sn = (String) m_fGetMachineSN.invoke(m_Instance);
            // A null result still logs, as "SN = null", before being returned.
            Log.i("IQboardV100","SN = " + sn);
            return sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
