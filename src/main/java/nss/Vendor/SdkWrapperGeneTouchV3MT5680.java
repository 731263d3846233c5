/*
 * Checks whether the device is a GeneTouch V3 and, if constructed, loads the vendor archive named
 * by WRAPPER_LIB so its serial number can be read by reflection. Load runs inside the constructor
 * and records the default wrapper object and the getMachineSN method, which takes no arguments.
 * getMachineSN relies on both of those being set.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

/**
 * Wrapper for the GeneTouch V3. Brand and model come from the ro.product.garvodex properties.
 */
public class SdkWrapperGeneTouchV3MT5680 {
    static String WRAPPER_LIB = "GeneTouchV3MT5680.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.GeneTouchV3MT5680";
    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";


    private Object m_Instance = null;
    private Method  m_fGetMachineSN=null;

    private Context m_Context;

    /**
     * Both properties fall back to "unknown", which never equals "GeneTouch". The model must be
     * exactly "V3" for matches to succeed.
     */
    public static boolean IsThisModel(){
        String brand = SystemProperties.get("ro.product.garvodex.brand", "unknown");
        String model = SystemProperties.get("ro.product.garvodex.model", "unknown");
        if (!brand.equals("GeneTouch")) return false;
        if (model.matches("V3")) {
            return true;
        }
        return false;
    }
    /**
     * Reads the property a second time after the check and returns it, giving "V3".
     */
    public static String getModel() {
        if (IsThisModel())
            return SystemProperties.get("ro.product.garvodex.model", "unknown");
        return null;
    }
    public SdkWrapperGeneTouchV3MT5680(Context context){
        m_Context = context;
        Load();
    }
    public boolean Load(){
        try {
            ApplicationInfo appInfo  = m_Context.getApplicationInfo();
            String libraryDir = appInfo.nativeLibraryDir;
            String dex = libraryDir + "/"+WRAPPER_LIB;
            String libPath = appInfo.dataDir;
            // The archive is expected at nativeLibraryDir/GeneTouchV3MT5680.aar, and dataDir is
            // used for the loader's optimised output.
            DexClassLoader loader = new DexClassLoader(dex, libPath, libraryDir, this.getClass().getClassLoader());
            Class libProviderClazz = loader.loadClass(WRAPPER_CLASS);

            m_Instance = libProviderClazz.getMethod("GetDefaultWrapper").invoke(null);
            m_fGetMachineSN =  libProviderClazz.getMethod(WRAPPER_METHOD_getMachineSN);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Any failure, including a null method field after a failed Load, is printed and turned into a
     * null return.
     */
    public String getMachineSN(){
        try {
            String sn=(String) m_fGetMachineSN.invoke(m_Instance);
            return sn;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
