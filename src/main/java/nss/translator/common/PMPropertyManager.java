/*
 * Wraps a native property store. Each public method passes the static m_ManagerAN handle and a
 * property name to a matching native method; the constructor sets the handle from
 * GetPropertyManagerAN. defaultPropertyManager lazily builds and caches one shared instance.
 * AddObserver returns a long that RemoveObserver takes back with the same property name.
 * GetProperty hands its value back through an ObjectPtr holder.
 */
package nss.translator.common;

import nss.utils.ObjectPtr;

public class PMPropertyManager
{
	private static PMPropertyManager g_Manager = null;
	/**
	 * Shared by all instances and overwritten by each constructor call.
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
	public static PMPropertyManager defaultPropertyManager()
	{
		return g_Manager!=null ? g_Manager
			: (g_Manager = new PMPropertyManager());
	}
	public long AddObserver(String propertyName, PMPropertyObserver observer){return AddObserverAN(m_ManagerAN,propertyName,observer);}
	public void RemoveObserver(String propertyName, long observerHandle){RemoveObserverAN(m_ManagerAN,propertyName,observerHandle);}
	/**
	 * value receives the fetched value; the boolean is the native call's result.
	 */
	public boolean GetProperty(String propertyName, ObjectPtr value){return GetPropertyAN(m_ManagerAN,propertyName,value);}
	public boolean AddProperty(String propertyName, Object obj){return AddPropertyAN(m_ManagerAN,propertyName,obj);}
	public boolean SetProperty(String propertyName, Object obj){return SetPropertyAN(m_ManagerAN,propertyName,obj);}
	public void RemoveProperty(String propertyName){RemovePropertyAN(m_ManagerAN,propertyName);}
}
