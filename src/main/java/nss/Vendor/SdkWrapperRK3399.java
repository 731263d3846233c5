/*
 * Detects a board by its generic product brand and model properties and reads its serial number
 * through an SDK class loaded at run time from an archive in the native library directory. The
 * constructor runs Load(), which fetches the SDK's default instance and a getMachineSN(Context)
 * method into fields. getMachineSN() invokes that method with the stored Context, and it returns
 * null when loading or the call failed. getModel() returns a fixed board name instead of the model
 * property.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperRK3399 {

    static  String  WRAPPER_LIB = "RK3399.aar";
    static  String  WRAPPER_CLASS = "nss.Vendor.sdkwrapper.RK3399";
    static  String  WRAPPER_METHOD_getMachineSN = "getMachineSN";

    static  public  boolean IsThisModel() {
        // This model is identified by the ro.product.product properties, not the garvodex ones.
        String sBrand = SystemProperties.get("ro.product.product.brand", "unknown");
        String sModel = SystemProperties.get("ro.product.product.model", "unknown");
        // Both values must match exactly; the space in the model pattern is taken literally.
        return sBrand.equals("Liva") && sModel.matches("Q1A Plus");
    }

    static  public  String  getModel(){
        if (IsThisModel())
            return "RK3399";
        return null;
    }

    private Object m_Instance = null;
    private Method m_fGetMachineSN = null;

    private Context m_Context = null;

    public SdkWrapperRK3399(Context context) {
        m_Context = context;
        Load();
    }

    public boolean Load(){
        try {
            ApplicationInfo appInfo = m_Context.getApplicationInfo();
            String sNativeLibPath = appInfo.nativeLibraryDir;
            String sJarPath = sNativeLibPath + "/" + WRAPPER_LIB;
            String sOdexPath = appInfo.dataDir;

            // The archive must exist under nativeLibraryDir under the name in WRAPPER_LIB;
            // otherwise the class lookup throws and Load() returns false.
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

    public  String  getMachineSN(){
        String  sMachineSN = null;
        try {
            // The stored Context is the single argument, matching the Context parameter type
            // resolved in Load().
            return (String)m_fGetMachineSN.invoke(m_Instance, m_Context);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return sMachineSN;
    }
}
