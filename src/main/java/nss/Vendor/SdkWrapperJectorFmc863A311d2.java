/*
 * Detects one projector model from the ro.product.product brand and model properties and fetches
 * its serial number through a run-time-loaded wrapper library. The constructor runs Load, which
 * creates a DexClassLoader, calls the wrapper's static factory and keeps the serial-number Method.
 * getMachineSN calls it reflectively and returns null on any error, including a load that never
 * completed.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperJectorFmc863A311d2 {
    static String WRAPPER_LIB = "JectorFmc863A311d2.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.JectorFmc863A311d2";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Context  m_Context = null;
    private Object   m_Instance = null;
    private Method   m_fGetMachineSN = null;

    public static boolean IsThisModel() {
        String brand = SystemProperties.get("ro.product.product.brand","unknown");
        String model = SystemProperties.get("ro.product.product.model","unknown");

        // An exact model match; the wider pattern in the Mt9950 wrapper also accepts this string,
        // so both checks report true on such a device.
        return brand.equals("JECTOR") && model.matches("FM-C863");
    }

    public static String getModel() {
        if (IsThisModel()){
            // Re-reads the property instead of keeping the value IsThisModel already tested.
            return SystemProperties.get("ro.product.product.model","unknown");
        }
        return null;
    }

    public SdkWrapperJectorFmc863A311d2(Context context) {
        m_Context = context;
        Load();
    }

    public boolean Load() {
        try{
            ApplicationInfo ai = m_Context.getApplicationInfo();
            String szLocalLibPath = ai.nativeLibraryDir;
            String szLibPath = ai.nativeLibraryDir+"/"+WRAPPER_LIB;
            String szDataDir = ai.dataDir;

            // Each Load call builds a fresh class loader and replaces the stored instance and
            // Method.
            DexClassLoader classLoader = new dalvik.system.DexClassLoader(szLibPath, szDataDir, szLocalLibPath, this.getClass().getClassLoader());
            Class<?> classDefaultWrapper = classLoader.loadClass(WRAPPER_CLASS);
            Method getDefaultWrapper = classDefaultWrapper.getMethod("GetDefaultWrapper");
            // Works only because the factory is static and takes no arguments.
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
            // A non-String result causes ClassCastException, caught below as null.
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
