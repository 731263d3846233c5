/*
 * Wraps a native playback controller handle and forwards commands, property reads and service
 * lookups to it, wrapping returned handles in PMJob or PMDataService objects. It also remembers
 * the handle of the one GUI delegate registered through this object, so that delegate can be
 * unregistered or replaced.
 */
package nss.translator.PMPlayer;

import java.util.HashMap;

import nss.utils.LongPtr;
import nss.utils.ObjectPtr;
import nss.utils.ParameterHelper;

public class PMPlaybackController
{
	private native long SetGUIDelegateAN(long pbcHandle, PMPBCGUIDelegate guiDelegate);
	private native boolean CommandAN(long pbcHandle, String commandName, HashMap<String, Object> args, PMCommandHandler cmdHandler);
	private native boolean IssueCommand2PeerAN(long pbcHandle, String commandName, HashMap<String, Object> args, PMCommandHandler cmdHandler, int option);
	private native void UnsetGUIDelegateAN(long pbcHandle, long delegateHandle);
	private native long IssueJob2PeerAN(long pbcHandle, String jobName, HashMap<String, Object> args, PMJobEventHandler jobEventHandler);
	private native boolean GetPropertyAN(long pbcHandle, String propertyName, ObjectPtr ptr);
	private native boolean GetServiceProviderAN(long pbcHandle, String providerName, LongPtr providerHandle);

	private long m_PBCAN = 0;
	/**
	 * Handle returned when the GUI delegate was registered; 0 means none is registered through
	 * this wrapper. Separate wrappers of the same controller each keep their own.
	 */
	long m_GUIDelegateAN = 0;

	public PMPlaybackController(long pbcAN) {
		m_PBCAN = pbcAN;
	}
	public boolean Command(String commandName, HashMap<String, Object> args, PMCommandHandler cmdHandler) {
		return CommandAN(m_PBCAN, commandName, args, cmdHandler);
	}

	/**
	 * Returns the same handle as GetPlaybackControllerAN.
	 */
	public long GetHandle() {
		return m_PBCAN;
	}

	public long GetPlaybackControllerAN()
	{
		return m_PBCAN;
	}
	public boolean GetProperty(String name, ParameterHelper.Out<Object> value)
	{
		ObjectPtr ptr = new ObjectPtr();
		boolean result = GetPropertyAN(m_PBCAN, name, ptr);

		if (!result)
			return false;

		value.set(ptr.Get());
		return true;
	}
	public boolean GetServiceProvider(String name, ParameterHelper.Out<PMDataService> provider)
	{
		LongPtr ptr = new LongPtr();
		boolean result = GetServiceProviderAN(m_PBCAN, name, ptr);

		if (!result)
			return false;

		// The handle is wrapped without a zero check, since success is judged only by the native
		// return value.
		PMDataService service = new PMDataService(ptr.Get());
		provider.set(service);

		return true;
	}
	public boolean IssueCommand2Peer(String name, HashMap<String, Object> args, PMCommandHandler handler, int option)
	{
		return IssueCommand2PeerAN(m_PBCAN, name, args, handler, option);
	}
	public PMJob IssueJob2Peer(String name, HashMap<String, Object> args, PMJobEventHandler jobEventHandler)
	{
		long jobAN = IssueJob2PeerAN(m_PBCAN, name, args, jobEventHandler);
		if (jobAN == 0)
			return null;

		return new PMJob(jobAN);
	}
	/**
	 * Unregisters any earlier delegate first, so at most one registration is held. Passing null
	 * just clears the registration and returns true; a 0 from native leaves none registered and
	 * returns false.
	 */
	public boolean SetGUIDelegate(PMPBCGUIDelegate guiDelegate)
	{
		if (m_GUIDelegateAN != 0)
			UnsetGUIDelegateAN(m_PBCAN, m_GUIDelegateAN);

		if (guiDelegate == null)
		{
		    m_GUIDelegateAN = 0;
			return true;
		}

		m_GUIDelegateAN = SetGUIDelegateAN(m_PBCAN, guiDelegate);
		return (m_GUIDelegateAN != 0);
	}
	public void UnsetGUIDelegate()
	{
		if (m_GUIDelegateAN != 0)
			UnsetGUIDelegateAN(m_PBCAN, m_GUIDelegateAN);
		m_GUIDelegateAN = 0;
	}
}
