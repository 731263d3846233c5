/*
 * Detects a family of projector models whose name has C after an optional hyphen and fetches the
 * serial number through a run-time-loaded wrapper library. The constructor calls Load, which sets
 * m_Instance and m_fGetMachineSN; getMachineSN invokes that handle and returns null on any
 * failure.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import nss.utils.SystemProperties;

public class SdkWrapperJectorFmcKtcMt9950 {
    static String WRAPPER_LIB = "JectorFmcKtcMt9950.aar";
    static String WRAPPER_CLASS = "nss.Vendor.sdkwrapper.JectorFmcKtcMt9950";

    static String WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Context  m_Context = null;
    private Object   m_Instance = null;
    private Method   m_fGetMachineSN = null;

    public static boolean IsThisModel() {
        String brand = SystemProperties.get("ro.product.product.brand","unknown");
        String model = SystemProperties.get("ro.product.product.model","unknown");

        // For example "FM-C1" and "FMCX2" both match, while "FM-E1" fails because the letter after
        // FM and the optional hyphen must be C.
        return brand.equals("JECTOR") && model.matches("FM[-]?C[0-9A-Za-z]*");
    }

    public static String getModel() {
        if (IsThisModel()){
            // The default here is the empty string; since IsThisModel has just matched, it applies
            // only if this second read finds no value.
            return SystemProperties.get("ro.product.product.model","");
        }
        return null;
    }

    public SdkWrapperJectorFmcKtcMt9950(Context context) {
        m_Context = context;
        Load();
    }

    public boolean Load() {
        try{
            ApplicationInfo ai = m_Context.getApplicationInfo();
            String szLocalLibPath = ai.nativeLibraryDir;
            String szLibPath = ai.nativeLibraryDir+"/"+WRAPPER_LIB;
            String szDataDir = ai.dataDir;

            // The library path is the native library directory plus the file name; a missing file
            // makes loadClass throw and Load return false.
            DexClassLoader classLoader = new dalvik.system.DexClassLoader(szLibPath, szDataDir, szLocalLibPath, this.getClass().getClassLoader());
            Class<?> classDefaultWrapper = classLoader.loadClass(WRAPPER_CLASS);
            Method getDefaultWrapper = classDefaultWrapper.getMethod("GetDefaultWrapper");
            // The static factory is called without a receiver and its result becomes the target of
            // every later invoke.
            m_Instance = getDefaultWrapper.invoke(null);

            m_fGetMachineSN     = classDefaultWrapper.getMethod(WRAPPER_METHOD_getMachineSN);

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getMachineSN() {
        try {
            Object sn = m_fGetMachineSN.invoke(m_Instance);
            // Casting failures and a null handle both end in the catch, so the caller sees null.
            return (String) sn;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
