/*
 * Wraps a native job handle, such as the one returned by PMPlaybackController.IssueJob2Peer. Every
 * public method first checks for a zero handle and then does nothing or returns false, 0 or null,
 * so a detached or disposed job fails quietly.
 */
package nss.translator.PMPlayer;

import java.util.HashMap;

public class PMJob
{
	private native void SetJobImpl(long jobAN, PMJobImpl jobImpl);
	private native boolean RaiseEventAN(long jobAN, HashMap<String, Object> args);
	private native int GetTimeOutAN(long jobAN);
	private native void SetTimeOutAN(long jobAN, int timeout);
	private native boolean ControlAN(long jobAN, HashMap<String, Object> args);
	private native boolean GetJobParameters(long jobAN, HashMap<String, Object> args);

	private long m_JobAN = 0;

	public PMJob(long jobAN)
	{
		m_JobAN = jobAN;
	}
	public void SetJobImpl(PMJobImpl impl)
	{
		if (m_JobAN == 0)
		    return;
		SetJobImpl(m_JobAN, impl);
	}

	/**
	 * Forgets the handle without freeing it, so later calls take the zero-handle path.
	 */
	public void DeattachJobAN()
	{
		m_JobAN = 0;
	}

	public boolean RaiseEvent(HashMap<String, Object> args)
	{
		if (m_JobAN == 0)
			return false;

		return RaiseEventAN(m_JobAN, args);
	}
	public int GetTimeOut()
	{
		if (m_JobAN == 0)
			return 0;

		return GetTimeOutAN(m_JobAN);
	}
	public void SetTimeOut(int sec)
	{
		if (m_JobAN == 0)
			return;

		SetTimeOutAN(m_JobAN, sec);
	}
	public boolean Control(HashMap<String, Object> args)
	{
		if (m_JobAN == 0)
			return false;

		return ControlAN(m_JobAN, args);
	}
	/**
	 * Fills a fresh map from the native side; returns null both when the job is detached and when
	 * the native call fails.
	 */
	public HashMap<String, Object> GetJobParameters()
	{
		if (m_JobAN == 0) return null;
		HashMap<String, Object> params = new HashMap<>();
		boolean result = GetJobParameters(m_JobAN, params);

		if (!result)
		    return null;

		return params;
	}

	private native void FreeJobAN(long jobAN);
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}
	/**
	 * Frees the native job and zeroes the handle, so a second call returns at once.
	 */
	public void Dispose()
	{
		if (m_JobAN == 0)
		    return;
		FreeJobAN(m_JobAN);
		m_JobAN = 0;
	}
}
