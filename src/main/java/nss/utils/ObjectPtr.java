/*
 * Mutable holder for one object reference, starting as null; PMPropertyManager.GetProperty uses it
 * as an out parameter.
 */
package nss.utils;

public class ObjectPtr
{
	private Object m_Ptr=null;

	public ObjectPtr() {}

	public Object Get() { return m_Ptr; }

	public void Set(Object ptr) { m_Ptr=ptr; }
}
