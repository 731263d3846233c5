/*
 * Adapts a configuration helper from the SDK: the constructor resolves a public no-argument
 * getMachineSN on the given class and rethrows lookup failures, and getMachineSN() invokes it on
 * the stored instance and returns null on any exception.
 */
package nss.Vendor;

import java.lang.reflect.Method;

public class openSDKConfigureHelperWrapper {

    static  String  WRAPPER_METHOD_getMachineSN = "getMachineSN";
    private Method m_fgetMachineSN = null;

    private Object m_Instance = null;

    public  openSDKConfigureHelperWrapper(Class wrapperClass ,Object Instance )throws NoSuchMethodException {
        try {
            m_fgetMachineSN = wrapperClass.getMethod(WRAPPER_METHOD_getMachineSN);
            m_Instance = Instance;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw  e;
        }

    }

    public  String    getMachineSN(){
        try {
            return (String)m_fgetMachineSN.invoke(m_Instance);
        } catch (Exception e) {
            e.printStackTrace();
            return  null;
        }
    }

}
