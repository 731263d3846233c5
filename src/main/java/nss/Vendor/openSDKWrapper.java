/*
 * Checks build identifiers for a set of supported device families and drives a vendor SDK loaded
 * at run time from an archive in the native library directory. Callers construct the object, call
 * Load(), then call connect(). Load() caches the SDK's default instance and six Method handles,
 * which connect(), disconnect() and the two helper getters use. Each helper getter asks the SDK
 * for the helper's Class and instance and passes both to the audio or configuration adapter.
 * Reflective failures are logged and become false, null or a no-op.
 */
package nss.Vendor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class openSDKWrapper {
    static  String  WRAPPER_LIB = "cvteSdk.aar";
    static  String  WRAPPER_CLASS = "cvteSdk.Wrapper.openSDKWrapper";

    static  String  WRAPPER_METHOD_connect = "connect";
    static  String  WRAPPER_METHOD_disconnect = "disconnect";
    static  String  WRAPPER_METHOD_GetClass_AudioHelper = "GetClass_AudioHelper";
    static  String  WRAPPER_METHOD_GetAudioHelper = "GetAudioHelper";
    static  String  WRAPPER_METHOD_GetClass_ConfigureHelper = "GetClass_ConfigureHelper";
    static  String  WRAPPER_METHOD_GetConfigureHelper = "GetConfigureHelper";

    /**
     * Rules are tried in order and the first match returns true. Pattern.matches must match the
     * whole model string, so K55IA-PRO passes the first rule, while K5IA-PRO fails because exactly
     * two digits are required.
     */
    static  public  boolean IsSupportOpenSDK() {

        String build_modle = android.os.Build.MODEL;
        String  patternString1 = "^K(\\d{2})IA-(.*)$";
        String patternString_EX = "^EX(\\d{2})$";

        if(Pattern.matches(patternString1,  build_modle)) {
            return true;
        }

        patternString1 ="^K(\\d{2})IB-(.*)$";
        if(Pattern.matches(patternString1,  build_modle)) {
            return true;
        }

        if(Pattern.matches(patternString_EX,  build_modle)) {
            return true;
        }

        patternString1 ="^K(\\d{2})IC-(.*)$";
        if(Pattern.matches(patternString1,  build_modle)) {
            return true;
        }

        if(Pattern.matches("^E(\\d{2})IB-(.*)$",  build_modle)) {
            return true;
        }

        if(Pattern.matches("^E(\\d{2})IA-(.*)$",  build_modle)) {
            return true;
        }

        if(Pattern.matches("^E-ONE(\\d{2})$",  build_modle)) {
            return true;
        }

        String build_board = android.os.Build.BOARD;
        String build_device = android.os.Build.DEVICE;
        // Board and device names are checked only after the model matched no pattern.
        if(build_board.equals("sugarcane") && build_device.equals("sugarcane")){
            return true;
        }

        String build_id = android.os.Build.ID;
        if(build_id.equals("NRD90M")&& build_board.equals("bigfish")&& build_device.equals("Hi3751V551")){
            return true;
        }
       return false;
    }

    private Context m_Context = null;
    private Object m_Instance = null;
    private Method m_fConnect = null;
    private Method m_fDisconnect = null;

    private Method m_fGetClass_AudioHelper = null;
    private Method m_fGetAudioHelper = null;

    private Method m_fGetClass_ConfigureHelper = null;
    private Method m_fGetConfigureHelper = null;

    /**
     * Set only after connect succeeds and cleared only after disconnect succeeds, so a failed call
     * leaves the state as it was and can be retried.
     */
    boolean m_isConnected = false;

    /**
     * Does not load the SDK; until Load() succeeds, the other methods hit null Method fields
     * inside their try blocks and fail.
     */
    public openSDKWrapper(Context context){m_Context = context;}

    public openSDKAudioHelperWrapper GetAudioHelper(){
        try {
            // The Class comes from the SDK because the adapter resolves its methods on it, not on
            // the instance's declared type.
            Class C_Pro = (Class) m_fGetClass_AudioHelper.invoke(m_Instance);
            Object  O_Pro  = m_fGetAudioHelper.invoke(m_Instance);
            // If the adapter cannot find its methods, the rethrown exception is caught below and
            // null is returned.
            return   new openSDKAudioHelperWrapper( C_Pro,O_Pro);

        } catch (Exception e) {
            e.printStackTrace();
            return  null;
        }
    }
    public openSDKConfigureHelperWrapper GetConfigureHelper(){
        try {

            Class C_Pro = (Class) m_fGetClass_ConfigureHelper.invoke(m_Instance);
            Object  O_Pro  = m_fGetConfigureHelper.invoke(m_Instance);
            return   new openSDKConfigureHelperWrapper( C_Pro,O_Pro);

        } catch (Exception e) {
            e.printStackTrace();
            return  null;
        }
    }

    public boolean Load(){
        try {
            ApplicationInfo appInfo = m_Context.getApplicationInfo();
            String sNativeLibPath = appInfo.nativeLibraryDir;
            String sJarPath = sNativeLibPath + "/" + WRAPPER_LIB;
            String sOdexPath = appInfo.dataDir;
            Class wrapperClass = null;

            DexClassLoader classLoader = new DexClassLoader(sJarPath, sOdexPath, sNativeLibPath, getClass().getClassLoader());
            wrapperClass = classLoader.loadClass(WRAPPER_CLASS);

            Method getDefaultWrapper = wrapperClass.getMethod("GetDefaultWrapper");
            m_Instance = getDefaultWrapper.invoke(null, null);

            // connect takes a Context, while disconnect and the four helper getters take none; the
            // later invoke calls pass arguments to match.
            m_fConnect = wrapperClass.getMethod(WRAPPER_METHOD_connect, Context.class);
            m_fDisconnect = wrapperClass.getMethod(WRAPPER_METHOD_disconnect);
            m_fGetClass_AudioHelper = wrapperClass.getMethod(WRAPPER_METHOD_GetClass_AudioHelper);
            m_fGetAudioHelper = wrapperClass.getMethod(WRAPPER_METHOD_GetAudioHelper);
            m_fGetClass_ConfigureHelper = wrapperClass.getMethod(WRAPPER_METHOD_GetClass_ConfigureHelper);
            m_fGetConfigureHelper = wrapperClass.getMethod(WRAPPER_METHOD_GetConfigureHelper);

            // If Load() fails partway, some fields may already be set while the rest stay null.
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void connect() {
        // A repeated connect is a no-op while the flag is set.
        if (m_isConnected == true)
            return ;

        try {
            m_fConnect.invoke(m_Instance, m_Context);
            m_isConnected = true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        if( m_isConnected == false)
            return ;
        try {
            m_fDisconnect.invoke(m_Instance);
            m_isConnected = false;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
