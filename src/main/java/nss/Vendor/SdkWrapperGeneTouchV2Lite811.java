/*
 * Detects the GeneTouch V2Lite board from the garvodex system properties and reads its serial
 * number through a vendor archive loaded at runtime. Creating an instance runs Load, which stores
 * the archive's default wrapper object and a reflected getMachineSN that takes no arguments.
 * getMachineSN then calls that method on that object.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperGeneTouchV2Lite811 {
    static String WRAPPER_LIB = "GeneTouchV2Lite811.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.GeneTouchV2Lite811";
    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";


    private Object m_Instance = null;
    private Method  m_fGetMachineSN=null;

    private Context m_Context;

    /**
     * Missing properties read as "unknown", which fails the brand check. matches needs the full
     * model string, so "V2Lite" matches but "V2Lite2" would not.
     */
    public static boolean IsThisModel(){
        String brand = SystemProperties.get("ro.product.garvodex.brand", "unknown");
        String model = SystemProperties.get("ro.product.garvodex.model", "unknown");
        if (!brand.equals("GeneTouch")) return false;
        if (model.matches("V2Lite")) {
            return true;
        }
        return false;
    }
    /**
     * Returns the property value itself, which after the check can only be "V2Lite".
     */
    public static String getModel() {
        if (IsThisModel())
            return SystemProperties.get("ro.product.garvodex.model", "unknown");
        return null;
    }
    public SdkWrapperGeneTouchV2Lite811(Context context){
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
            // Looked up with no parameter types, unlike the V5 and V6 wrappers, which pass a
            // Context.
            m_fGetMachineSN =  libProviderClazz.getMethod(WRAPPER_METHOD_getMachineSN);


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null when Load failed or the vendor call throws, so callers must check for null.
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
