/*
 * Checks system properties for one vendor board and, on that board, reads the machine serial
 * number through a vendor SDK class that is loaded at run time. The constructor runs Load(), which
 * loads the class from an archive in the app's native library directory. Load() also fetches the
 * class's default instance and caches a getMachineSN(Context) method in fields. getMachineSN()
 * calls that method with the stored Context. Load() failures are only logged, so getMachineSN()
 * then returns null.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperJectorFmv8613A311d2 {

    static  String  WRAPPER_LIB = "JectorFmv8613A311d2.aar";
    static  String  WRAPPER_CLASS = "nss.Vendor.sdkwrapper.JectorFmv8613A311d2";
    static  String  WRAPPER_METHOD_getMachineSN = "getMachineSN";

    static  public  boolean IsThisModel() {
        String sBrand = SystemProperties.get("ro.product.garvodex.brand", "unknown");
        String sModel = SystemProperties.get("ro.product.garvodex.model", "unknown");
        // matches() must match the whole string, and this pattern holds no regex metacharacters,
        // so only FM-V8613 passes and the unknown default fails.
        return sBrand.equals("JECTOR") && sModel.matches("FM-V8613");
    }

    static  public  String  getModel(){
        if (IsThisModel())
            return SystemProperties.get("ro.product.garvodex.model", "unknown");
        return null;
    }

    private Object m_Instance = null;
    private Method m_fGetMachineSN = null;

    private Context m_Context = null;

    public SdkWrapperJectorFmv8613A311d2(Context context) {
        m_Context = context;
        Load();
    }

    public boolean Load(){
        try {
            ApplicationInfo appInfo = m_Context.getApplicationInfo();
            String sNativeLibPath = appInfo.nativeLibraryDir;
            String sJarPath = sNativeLibPath + "/" + WRAPPER_LIB;
            String sOdexPath = appInfo.dataDir;

            // The archive is the dex path and the app data directory is the optimized-output
            // directory; with this class's loader as parent, the loaded code can see the app's
            // classes.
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
            return (String)m_fGetMachineSN.invoke(m_Instance, m_Context);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return sMachineSN;
    }
}
