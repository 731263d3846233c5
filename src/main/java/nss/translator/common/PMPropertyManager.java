package nss.translator.common;

import nss.utils.ObjectPtr;

public class PMPropertyManager
{
	private static PMPropertyManager g_Manager = null;
	/**
	 * Static and -1 until the first constructor runs; each new instance overwrites it for all
	 * instances.
	 */
	private static long m_ManagerAN = -1;
	public PMPropertyManager()
	{
		m_ManagerAN=GetPropertyManagerAN();
	}
	private native long GetPropertyManagerAN();
	private native long AddObserverAN(long e, String s, PMPropertyObserver o);
	private native void RemoveObserverAN(long e, String s, long l);
	private native boolean GetPropertyAN(long e, String s, ObjectPtr p);
	private native boolean AddPropertyAN(long e, String s, Object obj);
	private native boolean SetPropertyAN(long e, String s, Object obj);
	private native void RemovePropertyAN(long e, String s);
	/**
	 * Lazily creates the shared instance; this class has no release method, so it lives for the
	 * process.
	 */
	public static PMPropertyManager defaultPropertyManager()
	{
		return g_Manager!=null ? g_Manager
			: (g_Manager = new PMPropertyManager());
	}
	public long AddObserver(String s, PMPropertyObserver o){return AddObserverAN(m_ManagerAN,s,o);}
	public void RemoveObserver(String s, long l){RemoveObserverAN(m_ManagerAN,s,l);}
	/**
	 * p receives the fetched value; the boolean is the native call's result.
	 */
	public boolean GetProperty(String s, ObjectPtr p){return GetPropertyAN(m_ManagerAN,s,p);}
	public boolean AddProperty(String s, Object obj){return AddPropertyAN(m_ManagerAN,s,obj);}
	public boolean SetProperty(String s, Object obj){return SetPropertyAN(m_ManagerAN,s,obj);}
	public void RemoveProperty(String s){RemovePropertyAN(m_ManagerAN,s);}
}
