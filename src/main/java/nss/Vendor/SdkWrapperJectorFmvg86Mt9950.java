/*
 * Identifies a second vendor board by exact brand and model property values and reads its serial
 * number through an SDK class loaded from an archive beside the native libraries. The constructor
 * calls Load(), which gets the class's default instance and caches its getMachineSN method, which
 * here takes no arguments. getMachineSN() invokes that cached method on the stored instance. If
 * any loading step failed, the fields stay null and getMachineSN() returns null.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperJectorFmvg86Mt9950 {

    static  String  WRAPPER_LIB = "JectorFmvg86Mt9950.aar";
    static  String  WRAPPER_CLASS = "nss.Vendor.sdkwrapper.JectorFmvg86Mt9950";
    static  String  WRAPPER_METHOD_getMachineSN = "getMachineSN";

    static  public  boolean IsThisModel() {
        String sBrand = SystemProperties.get("ro.product.garvodex.brand", "unknown");
        String sModel = SystemProperties.get("ro.product.garvodex.model", "unknown");
        return sBrand.equals("JECTOR") && sModel.equals("FM-VG86");
    }

    static  public  String  getModel(){
        if (IsThisModel())
            return SystemProperties.get("ro.product.garvodex.model", "unknown");
        return null;
    }

    private Object m_Instance = null;
    private Method m_fGetMachineSN = null;

    private Context m_Context = null;

    public SdkWrapperJectorFmvg86Mt9950(Context context) {
        m_Context = context;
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
            // A null receiver means GetDefaultWrapper must be a public static method; the null
            // argument array counts as no arguments.
            m_Instance = getDefaultWrapper.invoke(null, null);

            // Resolved with no parameter types, so getMachineSN() below must pass no Context.
            m_fGetMachineSN = wrapperClass.getMethod(WRAPPER_METHOD_getMachineSN);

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
            // If Load() failed, the Method is null; the NullPointerException is caught and the
            // method returns null.
            return (String)m_fGetMachineSN.invoke(m_Instance, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return sMachineSN;
    }
}
