/*
 * Turns a volume helper object obtained by reflection into typed calls. The constructor resolves
 * the public methods getVolume(), setVolume(int) and setMute(boolean) on the given class and keeps
 * the instance. Each public method invokes the matching Method on that instance. Any exception is
 * logged and turned into a failure value.
 */
package nss.Vendor;

import java.lang.reflect.Method;

public class openSDKAudioHelperWrapper {

    static  String  WRAPPER_METHOD_getVolume = "getVolume";
    static  String  WRAPPER_METHOD_setVolume = "setVolume";
    static  String  WRAPPER_METHOD_setMute = "setMute";

    private Method m_fgetVolume = null;
    private Method m_fsetVolume = null;
    private Method m_fsetMute = null;

    private Object m_Instance = null;

    /**
     * Lookup failures are logged and rethrown, so an object that gets built has all three methods
     * resolved; the instance is stored only after every lookup succeeds.
     */
    public openSDKAudioHelperWrapper(Class wrapperClass ,Object Instance) throws NoSuchMethodException {
        try {
            m_fgetVolume = wrapperClass.getMethod(WRAPPER_METHOD_getVolume);
            m_fsetVolume = wrapperClass.getMethod(WRAPPER_METHOD_setVolume, int.class);
            m_fsetMute = wrapperClass.getMethod(WRAPPER_METHOD_setMute, boolean.class);
            m_Instance = Instance;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw  e;
        }
    }

    public int getVolume(){
        try {
            // The result is unboxed from Integer; any failure, including a null result, yields 0,
            // which looks the same as a real volume of 0.
            return (Integer) m_fgetVolume.invoke(m_Instance);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean setMute(final boolean enable) {
        try {
            m_fsetMute.invoke(m_Instance,enable);
            // True only means the call did not throw.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setVolume(final int vol) {
        try {
            m_fsetVolume.invoke(m_Instance,vol);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
