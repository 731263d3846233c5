/*
 * Detects projectors whose model names have E or P after an optional hyphen, except one excluded
 * model, and reads their serial numbers through a run-time-loaded wrapper library. IsFMP narrows
 * the check to the P names. The constructor runs Load, which stores the wrapper object and
 * serial-number Method that getMachineSN invokes, returning null on any failure.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperJectorFme6511T982 {
    /**
     * Removed before the regex runs because it would otherwise satisfy the P pattern.
     */
    static String EXCLUDE_MODEL = "FM-P656";
    static String WRAPPER_LIB = "JectorFme6511T982.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.JectorFme6511T982";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Context  m_Context = null;
    private Object   m_Instance = null;
    private Method   m_fGetMachineSN = null;

    public static boolean IsFMP() {
        String brand = SystemProperties.get("ro.product.product.brand","unknow");
        String model = SystemProperties.get("ro.product.product.model","unknown");

        // Exact comparison done before the brand test, so this model yields false whatever the
        // brand is.
        if (model.equals(EXCLUDE_MODEL))
            return false;

        // For example "FM-P1" passes, while "FM-E1" fails here but passes IsThisModel.
        return brand.equals("JECTOR") && model.matches("FM[-]?P[0-9A-Za-z]*");
    }

    public static boolean IsThisModel() {
        String brand = SystemProperties.get("ro.product.product.brand","unknow");
        String model = SystemProperties.get("ro.product.product.model","unknown");

        if (model.equals(EXCLUDE_MODEL))
            return false;

        // Either pattern suffices: "FM-E1" and "FMP2" pass, and "FM-C1" fails both.
        return brand.equals("JECTOR") && ((model.matches("FM[-]?E[0-9A-Za-z]*") || model.matches("FM[-]?P[0-9A-Za-z]*")));
    }

    public static String getModel() {
        if (IsThisModel()){
            // Re-reads the property after the check succeeded.
            return SystemProperties.get("ro.product.product.model","unknown");
        }
        return null;
    }

    public SdkWrapperJectorFme6511T982(Context context) {
        m_Context = context;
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
            // A null receiver is valid only for a static factory with no parameters.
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
            // A non-String value or a null handle from a failed load both lead to a null return.
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
