/*
 * Recognizes one board by its matrix brand and model properties. The constructor still runs
 * Load(), which loads an SDK class from an archive in the native library directory and caches its
 * default instance and a getMachineSN(Context) method. getMachineSN() here ignores those fields
 * and reads the serial from a system property instead. A failed Load() therefore does not change
 * the serial that is returned, and the cached SDK objects go unused by the code shown.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperRK3588 {

    static  String  WRAPPER_LIB = "RK3588.aar";
    static  String  WRAPPER_CLASS = "nss.Vendor.sdkwrapper.RK3588";
    static  String  WRAPPER_METHOD_getMachineSN = "getMachineSN";

    static  public  boolean IsThisModel() {
        // With empty defaults, a missing property fails the comparison, so IsThisModel() returns
        // false.
        String sBrand = SystemProperties.get("ro.product.matrix.brand", "");
        String sModel = SystemProperties.get("ro.product.matrix.model", "");
        return sBrand.equals("rockchip") && sModel.matches("rk3588_t");
    }

    static  public  String  getModel(){
        if (IsThisModel())
            return "RK3588";
        return null;
    }

    private Object m_Instance = null;
    private Method m_fGetMachineSN = null;

    private Context m_Context = null;

    public SdkWrapperRK3588(Context context) {
        m_Context = context;
        // The result of Load() is ignored; a failure only leaves the reflective fields null.
        Load();
    }

    public boolean Load(){
        try {
            ApplicationInfo appInfo = m_Context.getApplicationInfo();
            String sNativeLibPath = appInfo.nativeLibraryDir;
            String sJarPath = sNativeLibPath + "/" + WRAPPER_LIB;
            String sOdexPath = appInfo.dataDir;

            DexClassLoader classLoader = new DexClassLoader(sJarPath, sOdexPath, sNativeLibPath, getClass().getClassLoader());
            Class wrapperClass = classLoader.loadClass(WRAPPER_CLASS);

            Method getDefaultWrapper = wrapperClass.getMethod("GetDefaultWrapper");
            m_Instance = getDefaultWrapper.invoke(null, null);

            m_fGetMachineSN = wrapperClass.getMethod(WRAPPER_METHOD_getMachineSN, Context.class);

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Reads the serial from the system property rather than the loaded wrapper
    public  String  getMachineSN(){
        String  sMachineSN = null;
        try {
            // The default passed is an empty string, unlike the null returned from the catch path.
            return SystemProperties.get("ro.serialno", "");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return sMachineSN;
    }
}
