/*
 * Forwards executor registration and operation calls to native methods. Each call passes the
 * handle in m_ManagerAN, which the constructor fills from GetOperationManagerAN.
 * defaultOperationManager lazily creates one cached instance. ReleaseDefaultOperationManager only
 * drops that reference, so the next default call constructs again and fetches a new handle.
 * RegisterExecutor returns a long that UnregisterExecutor takes back together with the same
 * executor name.
 */
package nss.translator.common;

import java.util.HashMap;

public class PMOperationManager
{
	private static PMOperationManager g_Manager = null;
    /**
     * Static, so every instance shares it and each construction overwrites it.
     */
    private static long m_ManagerAN = -1;
    private native long GetOperationManagerAN();
    private native long RegisterExecutorAN(long e, String s, PMOperationExecutor opr);
	private native void UnregisterExecutorAN(long e, String s, long l);
	private native boolean ExecOperationAN(long e, String s, PMOperationDefs defs, String s1, HashMap<String, Object> map, boolean b);
	private native boolean ExecSelfOperationAN(long e, String s, String s1, HashMap<String, Object> input, HashMap<String, Object> output);
	private native boolean SetOperationAN(long e, String s, PMOperationDefs defs, String s1, int i);
	private native boolean RemoveOperationAN(long e, String s, int i);
		
	public static PMOperationManager defaultOperationManager()
	{
		// Returns the cached instance, or constructs one and caches it in the same expression.
		return g_Manager!=null ? g_Manager
			: (g_Manager = new PMOperationManager());
	}
	public static void ReleaseDefaultOperationManager()
	{
		// Only clears the cached reference; m_ManagerAN keeps its value until another instance is
		// constructed.
		g_Manager=null;
	}
	
	public PMOperationManager(){m_ManagerAN=GetOperationManagerAN();}
	
	/**
	 * The returned long is the handle to pass to UnregisterExecutor along with the same executor
	 * name.
	 */
	public long RegisterExecutor(String executorName, PMOperationExecutor opr)
	{
		return RegisterExecutorAN(m_ManagerAN,executorName,opr);
	}
	public void UnregisterExecutor(String executorName, long executorHandle)
	{
		UnregisterExecutorAN(m_ManagerAN,executorName,executorHandle);
	}
	public boolean ExecOperation(String executorName, PMOperationDefs defs, String operationName, HashMap<String, Object> map, boolean b)
	{
		return ExecOperationAN(m_ManagerAN,executorName,defs,operationName,map,b);
	}
	public boolean ExecSelfOperation(String executorName, String operationName, HashMap<String, Object> input, HashMap<String, Object> output)
	{
		return ExecSelfOperationAN(m_ManagerAN,executorName,operationName,input,output);
	}
	public boolean SetOperation(String executorName, PMOperationDefs defs, String operationName, int i)
	{
		return SetOperationAN(m_ManagerAN,executorName,defs,operationName,i);
	}
	public boolean RemoveOperation(String executorName, int i)
	{
		return RemoveOperationAN(m_ManagerAN,executorName,i);
	}
}
