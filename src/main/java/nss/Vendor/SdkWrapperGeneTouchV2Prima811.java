/*
 * Detects the GeneTouch V2 board from the garvodex system properties and fetches its serial number
 * from a vendor archive loaded with a DexClassLoader. The constructor runs Load at once, storing
 * the archive's default wrapper and its getMachineSN method, which takes no arguments.
 * getMachineSN invokes that stored method on the stored instance.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperGeneTouchV2Prima811 {
    static String WRAPPER_LIB = "GeneTouchV2Prima811.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.GeneTouchV2Prima811";
    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";


    private Object m_Instance = null;
    private Method  m_fGetMachineSN=null;

    private Context m_Context;

    public static boolean IsThisModel(){
        String brand = SystemProperties.get("ro.product.garvodex.brand", "unknown");
        String model = SystemProperties.get("ro.product.garvodex.model", "unknown");
        if (!brand.equals("GeneTouch")) return false;
        // The match is on the whole string, so a model of "V2Lite" does not match "V2" here and is
        // left to the V2Lite811 wrapper.
        if (model.matches("V2")) {
            return true;
        }
        return false;
    }
    /**
     * On a match this returns the raw property, which is then exactly "V2".
     */
    public static String getModel() {
        if (IsThisModel())
            return SystemProperties.get("ro.product.garvodex.model", "unknown");
        return null;
    }
    public SdkWrapperGeneTouchV2Prima811(Context context){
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

            // GetDefaultWrapper is static, hence the null target. Any lookup failure lands in the
            // catch, and the fields after that point stay null.
            m_Instance = libProviderClazz.getMethod("GetDefaultWrapper").invoke(null);
            m_fGetMachineSN =  libProviderClazz.getMethod(WRAPPER_METHOD_getMachineSN);


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null result means either Load never completed or the vendor method threw.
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
