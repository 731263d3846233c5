/*
 * Detects the IQBoard A311D2 board from the IllumiNet system properties and reads its serial
 * number through a vendor archive loaded by a DexClassLoader. The constructor runs Load, which
 * keeps the archive's default wrapper object and its getMachineSN method, which takes no
 * arguments. getMachineSN calls that method on that object.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperIQboardA311d2 {
    static String WRAPPER_LIB = "IQboardA311d2.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.IQboardA311d2";
    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";


    private Object m_Instance = null;
    private Method  m_fGetMachineSN=null;

    private Context m_Context;

    /**
     * The brand must equal "IQBoard" and the model must match "A311D2" exactly, with case
     * mattering. Unset properties read "unknown" and fail.
     */
    public static boolean IsThisModel(){
        String brand = SystemProperties.get("ro.product.IllumiNet.brand", "unknown");
        String model = SystemProperties.get("ro.product.IllumiNet.model", "unknown");
        if (!brand.equals("IQBoard")) return false;
        if (model.matches("A311D2")) {
            return true;
        }
        return false;
    }
    /**
     * Returns the model property, which equals "A311D2" once the check has passed.
     */
    public static String getModel() {
        if (IsThisModel())
            return SystemProperties.get("ro.product.IllumiNet.model", "unknown");
        return null;
    }
    public SdkWrapperIQboardA311d2(Context context){
        m_Context = context;
        Load();
    }
    public boolean Load(){
        try {
            ApplicationInfo appInfo  = m_Context.getApplicationInfo();
            String libraryDir = appInfo.nativeLibraryDir;
            String dex = libraryDir + "/"+WRAPPER_LIB;
            String libPath = appInfo.dataDir;
            DexClassLoader loader = new DexClassLoader(dex, libPath, libraryDir, this.getClass().getClassLoader());
            Class libProviderClazz = loader.loadClass(WRAPPER_CLASS);

            m_Instance = libProviderClazz.getMethod("GetDefaultWrapper").invoke(null);
            // Resolved with no parameters, so the call below passes only the instance.
            m_fGetMachineSN =  libProviderClazz.getMethod(WRAPPER_METHOD_getMachineSN);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null return covers both a failed Load and an exception thrown inside the vendor method.
     */
    public String getMachineSN(){
        try {
            String sn= (String)m_fGetMachineSN.invoke(m_Instance);
            return sn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
