/*
 * Exposes a native conference host to Java through one handle fetched at construction, which every
 * public method passes to its matching native call. Callers normally use the lazily created shared
 * instance. They register observers and keep the returned handle to remove them later, send named
 * commands with argument maps keyed by the CMD_ and Info_ strings, and look up a joiner's playback
 * controller by joiner ID.
 */
package nss.translator.PMPlayer;

import java.util.HashMap;

public class PMConferenceHost
{
	public class ConferenceRoleType {
		public static final short kRoleBasic = 1;
		public static final short kRoleAdm = 2;
		public static final short kRoleMix = 3;
	}

	public class PMConferenceStatus {
		public static final short kJoinerNew = 1;
		public static final short kJoinerLeave = 2;
		public static final short kJoinerChangeAttribute = 3;
	}

	public static final class JoinerOrigin {
		public static final int UNKNOWN = 0;
		public static final int AIRPLAY = 1;
		public static final int CHROMECAST = 2;
		public static final int MIRACAST = 3;
	}

	public static final String CMD_SetHostRoleInfo = "PM_PBC_CMD_Set_Host_RoleInfo";
	public static final String CMD_SetHostRoleInfo_ARG_Password = "PM_PBC_CMD_Set_Host_Password";
	public static final String CMD_SetHostRoleInfo_ARG_RoleType = "PM_PBC_CMD_Set_Host_RoleType";
	public static final String CMD_SetHostSubtitleSettings = "PM_PBC_CMD_Set_Host_SubtitleSettings";
	public static final String Info_DefaultFeature = "DefaultFeature";
	public static final String Info_IPAddress = "IPAddress";
	public static final String Info_JoinerDeviceType = "DeviceType";
	public static final String Info_JoinerID = "JoinerID";
	public static final String Info_JoinerOrigin = "JoinerOrigin";
	public static final String Info_RoleType = "RoleType";
	public static final String Info_SessionEpoch = "SessionEpoch";
	public static final String Info_UserName = "UserName";

	private native long AddObserverAN(long hostAN, PMConferenceObserver observer);
	private native boolean CommandAN(long hostAN, String commandName, HashMap<String, Object> params, PMCommandHandler handler);
	private native boolean DisableConferenceControlModel(long hostAN, boolean isDisable);
	private native long GetConferenceHostAN();
	private native long GetJoinerPBC(long hostAN, String joinerID);
	private native void RemoveObserverAN(long hostAN, long observerHandle);
	private native boolean IsConferenceControlDisable(long hostAN);
	private native boolean IsJoinerExistAN(long hostAN, String joinerID);
	private native boolean SetHostAsAdmin(long hostAN, boolean isAllJoinerAsMixed);
	private native boolean SetRxControlBackChannel(long hostAN, boolean isSet);

	/**
	 * Shared instance handed out by defaultConferenceHost; null until the first request, and null
	 * again after ReleaseDefaultConferenceHost.
	 */
	private static PMConferenceHost g_ConferenceHost = null;
	/**
	 * Native host handle, set once in the constructor and never changed, so every call on this
	 * object targets the same native host.
	 */
	private long m_ConferenceHostAN = 0;

	public PMConferenceHost()
	{
		m_ConferenceHostAN = GetConferenceHostAN();
	}
	/**
	 * Returns the cached instance when there is one, so repeated calls reuse the same object and
	 * native handle; otherwise builds and caches a new one.
	 */
	public static PMConferenceHost defaultConferenceHost()
	{
		PMConferenceHost host = g_ConferenceHost;
		if (host != null)
			return host;

		g_ConferenceHost = new PMConferenceHost();
		return g_ConferenceHost;
	}
	/**
	 * Only drops the Java reference and frees nothing native; the next defaultConferenceHost call
	 * constructs a fresh object and fetches the handle again.
	 */
	public static void ReleaseDefaultConferenceHost()
	{
		g_ConferenceHost = null;
	}

	/**
	 * The returned long identifies this registration; keep it and pass it to RemoveObserver to
	 * detach the observer.
	 */
	public long AddObserver(PMConferenceObserver observer)
	{
		return AddObserverAN(m_ConferenceHostAN, observer);
	}
	public boolean Command(String name, HashMap<String, Object> args, PMCommandHandler cmdHandler)
	{
		return CommandAN(m_ConferenceHostAN, name, args, cmdHandler);
	}
	public boolean DisableConferenceControlModel(boolean disable)
	{
		return DisableConferenceControlModel(m_ConferenceHostAN, disable);
	}
	public PMPlaybackController GetJoinerPBC(String joinerID)
	{
		long pbcAN = GetJoinerPBC(m_ConferenceHostAN, joinerID);
		// A zero handle means there is no controller for that joiner, so null is returned instead
		// of a wrapper around 0. Each successful call creates a new PMPlaybackController object.
		if (pbcAN == 0)
			return null;

		return new PMPlaybackController(pbcAN);
	}
	public boolean IsConferenceControlDisable()
	{
		return IsConferenceControlDisable(m_ConferenceHostAN);
	}
	public boolean IsJoinerExist(String joinerID)
	{
		return IsJoinerExistAN(m_ConferenceHostAN, joinerID);
	}
	public void RemoveObserver(long observerHandle)
	{
		RemoveObserverAN(m_ConferenceHostAN, observerHandle);
	}
	public boolean SetHostAsAdmin(boolean isAllJoinerMixed)
	{
		return SetHostAsAdmin(m_ConferenceHostAN, isAllJoinerMixed);
	}
	public boolean SetRxControlBackChannel(boolean isControlBack)
	{
		return SetRxControlBackChannel(m_ConferenceHostAN, isControlBack);
	}
}
