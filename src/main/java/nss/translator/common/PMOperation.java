/*
 * Holds a native operation handle supplied by the caller and forwards each method to a native call
 * with it: setting and unsetting a callback, executing with or without argument and result maps,
 * returning results, and reading the name. Native methods without a loaded implementation throw
 * UnsatisfiedLinkError on first call.
 */
package nss.translator.common;

import java.util.HashMap;

public class PMOperation
{
    private long m_OperationAN = 0;

    public PMOperation(long operationAN)
    {
        m_OperationAN = operationAN;
    }
        
    public boolean ExecOperation(HashMap<String,Object> args, HashMap<String,Object> ret)
    {
        return ExecOperation2AN(m_OperationAN, args, ret);
    }
    
    /**
     * Returns a long id, but UnsetOperation takes an int, so the caller narrows the id and it is
     * widened back to long for the native call.
     */
    public long SetOperation(PMOperationDefs callback, String name, HashMap<String, Object> userInfo)
    {
        return SetOperationAN(m_OperationAN, callback, name, userInfo);
    }
    
    public void UnsetOperation(int id)
    {
        UnsetOperationAN(m_OperationAN, id);
    }
    
    public void ReturnOperation(HashMap<String, Object> ret)
    {
        ReturnOperationAN(m_OperationAN, ret);
    }
    
    public boolean DoesExecutorDef()
    {
        return DoesExecutorDefAN(m_OperationAN);
    }
    
    public boolean ExecOperation()
    {
        return ExecOperationAN(m_OperationAN);
    }
    
    public String GetOperationName()
    {
        return GetOperationNameAN(m_OperationAN);
    }
    
    /**
     * Runs only when the garbage collector reclaims this object, so the native handle is released
     * at that point and not earlier. super.finalize() follows the release.
     */
    @Override 
    public void finalize() throws Throwable 
    {
        FreeOperationAN(m_OperationAN);
        super.finalize();
    }

    //PM JNI API
    private native void FreeOperationAN(long operationHandle);
    private native long SetOperationAN(long operationHandle, PMOperationDefs callback, String name, HashMap<String, Object> userInfo);
    private native void UnsetOperationAN(long operationHandle, long id);
    private native void ReturnOperationAN(long operationHandle, HashMap<String, Object> ret);
    private native boolean ExecOperationAN(long operationHandle);
    private native boolean ExecOperation2AN(long operationHandle, HashMap<String,Object> args, HashMap<String,Object> ret);
    private native String GetOperationNameAN(long operationHandle);
    private native boolean DoesExecutorDefAN(long operationHandle);
}
