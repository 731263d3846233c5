/*
 * Mutable holder for one long value, starting at 0, read with Get and replaced with Set.
 */
package nss.utils;

public class LongPtr
{
	private long m_Ptr=0;

	public LongPtr() {}

	public long Get() { return m_Ptr; }

	public void Set(long ptr) { m_Ptr=ptr; }
}
