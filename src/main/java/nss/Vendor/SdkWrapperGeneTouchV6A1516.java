/*
 * Detects the GeneTouch V6 board and exposes its serial number and no-touch area controls through
 * reflection into a vendor archive. Constructing the wrapper runs Load, which obtains the default
 * wrapper object and three methods whose last parameter is a Context. Each public method invokes
 * one of them on that object with the stored m_Context. Exceptions are printed and swallowed, so
 * nothing propagates to callers.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperGeneTouchV6A1516 {
    static String WRAPPER_LIB = "GeneTouchV6A1516.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.GeneTouchV6A1516";
    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    static String WRAPPER_METHOD_AddNoTouchArea = "AddNoTouchArea";
    static String WRAPPER_METHOD_removeNoTouchArea = "removeNoTouchArea";


    private Object m_Instance = null;
    private Method  m_fGetMachineSN=null;
    private Method  m_fAddNoTouchArea=null;
    private Method  m_fremoveNoTouchArea=null;
    private Context m_Context;

    /**
     * With missing properties both values read "unknown", so the brand test rejects the device.
     * Only a model of exactly "V6" passes.
     */
    public static boolean IsThisModel(){
        String brand = SystemProperties.get("ro.product.garvodex.brand", "unknown");
        String model = SystemProperties.get("ro.product.garvodex.model", "unknown");
        if (!brand.equals("GeneTouch")) return false;
        if (model.matches("V6")) {
            return true;
        }
        return false;
    }
    /**
     * Gives back the property value, "V6" after a successful check.
     */
    public static String getModel() {
        if (IsThisModel())
            return SystemProperties.get("ro.product.garvodex.model", "unknown");
        return null;
    }
    public SdkWrapperGeneTouchV6A1516(Context context){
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
            // The Context parameter here means getMachineSN below must pass m_Context, or the
            // reflective call would fail with an argument mismatch.
            m_fGetMachineSN =  libProviderClazz.getMethod(WRAPPER_METHOD_getMachineSN, Context.class);
            // A lookup failure here leaves m_fAddNoTouchArea and m_fremoveNoTouchArea null, while
            // m_fGetMachineSN may already be set.
            m_fAddNoTouchArea = libProviderClazz.getMethod(WRAPPER_METHOD_AddNoTouchArea, int.class,Rect.class,Context.class);
            m_fremoveNoTouchArea = libProviderClazz.getMethod(WRAPPER_METHOD_removeNoTouchArea, int.class,Context.class);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null if the vendor call throws or Load never set the method.
     */
    public String getMachineSN(){
        try {
            String sn=(String) m_fGetMachineSN.invoke(m_Instance,m_Context);
            return sn;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * The int and the Rect are forwarded unchanged, with the Context appended to match the
     * resolved signature.
     */
    public void AddNoTouchArea(int dir, Rect rect){
        try {
            m_fAddNoTouchArea.invoke(m_Instance,dir,rect,m_Context);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Only dir is needed to remove an area; any exception is printed and the call returns
     * normally.
     */
    public void removeNoTouchArea(int dir){
        try {
            m_fremoveNoTouchArea.invoke(m_Instance,dir,m_Context);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
