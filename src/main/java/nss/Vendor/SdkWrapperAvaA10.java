/*
 * Detects the AVA A10 board from system properties and, once built with a Context, loads a vendor
 * archive from the app's native library directory to query the device. The constructor calls Load,
 * which fills the reflected instance and method fields. isHdmiInPlugged depends on that step
 * having succeeded, while getMachineSN reads a system property directly.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperAvaA10 {
    static String WRAPPER_LIB = "AvaA10.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.AvaA10";
    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    static String WRAPPER_METHOD_isHdmiInPlugged= "isHdmiInPlugged";


    private Object m_Instance = null;


    private Method  m_fGetMachineSN=null;
    private Method m_fisHdmiInPlugged=null;
    private Context m_Context;

    /**
     * An unset brand or model comes back as "", so a board without these properties is never
     * matched. The matches call needs the whole model string to be "A10".
     */
    public static boolean IsThisModel(){
        String brand = SystemProperties.get("ro.product.garvodex.brand", "");
        String model = SystemProperties.get("ro.product.garvodex.model", "");
        if (!brand.equals("AVA")) return false;
        if (model.matches("A10")) {
            return true;
        }
        return false;
    }
    public static String getModel() {
        if (IsThisModel())
            return "A10";
        return null;
    }
    public SdkWrapperAvaA10(Context context){
        m_Context = context;
        Load();
    }
    /**
     * Returns false if the archive, the class or any method lookup fails, leaving the fields after
     * the failing step null. The constructor ignores this result.
     */
    public boolean Load(){
        try {
            ApplicationInfo appInfo  = m_Context.getApplicationInfo();
            String libraryDir = appInfo.nativeLibraryDir;
            String dex = libraryDir + "/"+WRAPPER_LIB;
            String libPath = appInfo.dataDir;
            // Arguments are the archive path, the directory for optimised output, the native
            // library search path and the parent loader.
            DexClassLoader loader = new DexClassLoader(dex, libPath, libraryDir, this.getClass().getClassLoader());
            Class libProviderClazz = loader.loadClass(WRAPPER_CLASS);

            // invoke(null) calls the static GetDefaultWrapper factory, and its result is the
            // target object for later reflected calls.
            m_Instance = libProviderClazz.getMethod("GetDefaultWrapper").invoke(null);
            m_fGetMachineSN =  libProviderClazz.getMethod(WRAPPER_METHOD_getMachineSN, Context.class);
            m_fisHdmiInPlugged= libProviderClazz.getMethod(WRAPPER_METHOD_isHdmiInPlugged);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getMachineSN(){
        try {
            // The serial comes from the ro.serialno property, not from the loaded archive; an
            // unset property yields "".
            String sn= SystemProperties.get("ro.serialno", "");
            return sn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public String isHdmiInPlugged(){
        try {
            // If Load failed, the method field is null, so invoke throws and the catch returns
            // "unknown".
            String plugged=(String)m_fisHdmiInPlugged.invoke(m_Instance);
            return plugged;
        } catch (Exception e){
            e.printStackTrace();
            return "unknown";
        }
    }
}
