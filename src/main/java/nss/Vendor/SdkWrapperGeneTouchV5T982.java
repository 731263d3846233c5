/*
 * Detects the GeneTouch V5 board and drives it through a vendor archive loaded at runtime: it
 * reads the serial number and adds or removes no-touch areas. The constructor runs Load, which
 * resolves the default wrapper instance and three methods, each taking the Context as its last
 * argument. Every public call passes the stored m_Context, so the Context given to the constructor
 * is reused for all later calls. Failures are only printed, so the two area methods give no sign
 * of success.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperGeneTouchV5T982 {
    static String WRAPPER_LIB = "GeneTouchV5T982.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.GeneTouchV5T982";
    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    static String WRAPPER_METHOD_AddNoTouchArea = "AddNoTouchArea";
    static String WRAPPER_METHOD_removeNoTouchArea = "removeNoTouchArea";

    private Object m_Instance = null;
    private Method  m_fGetMachineSN=null;
    private Method  m_fAddNoTouchArea=null;
    private Method  m_fremoveNoTouchArea=null;
    private Context m_Context;

    /**
     * Unset properties become "unknown" and fail the brand check. The model has to be the whole
     * string "V5".
     */
    public static boolean IsThisModel(){
        String brand = SystemProperties.get("ro.product.garvodex.brand", "unknown");
        String model = SystemProperties.get("ro.product.garvodex.model", "unknown");
        if (!brand.equals("GeneTouch")) return false;
        if (model.matches("V5")) {
            return true;
        }
        return false;
    }
    /**
     * Returns the property value, which is "V5" once the check passes.
     */
    public static String getModel() {
        if (IsThisModel())
            return SystemProperties.get("ro.product.garvodex.model", "unknown");
        return null;
    }
    public SdkWrapperGeneTouchV5T982(Context context){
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
            m_fGetMachineSN =  libProviderClazz.getMethod(WRAPPER_METHOD_getMachineSN, Context.class);
            // Parameter types must match the vendor signature exactly: an int, a Rect and a
            // Context. Any mismatch throws NoSuchMethodException, which makes Load return false.
            m_fAddNoTouchArea = libProviderClazz.getMethod(WRAPPER_METHOD_AddNoTouchArea, int.class,Rect.class,Context.class);
            m_fremoveNoTouchArea = libProviderClazz.getMethod(WRAPPER_METHOD_removeNoTouchArea, int.class,Context.class);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getMachineSN(){
        try {
            // The Context is passed explicitly because the vendor getMachineSN was resolved with a
            // Context parameter.
            String sn=(String) m_fGetMachineSN.invoke(m_Instance,m_Context);
            return sn;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes dir and rect straight through to the vendor method. If Load failed, the null method
     * makes invoke throw, and the call ends after printing the trace.
     */
    public void AddNoTouchArea(int dir, Rect rect){
        try {
            m_fAddNoTouchArea.invoke(m_Instance,dir,rect,m_Context);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Removes the area registered under dir; failures, such as a missing method after Load, are
     * only printed.
     */
    public void removeNoTouchArea(int dir){
        try {
            m_fremoveNoTouchArea.invoke(m_Instance,dir,m_Context);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
