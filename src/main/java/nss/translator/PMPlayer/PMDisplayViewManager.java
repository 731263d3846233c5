/*
 * Gives Java access to a native display view manager, which sets how many views are shown and
 * which GUI controller supplies them. Like the conference host, it is reached through a lazily
 * built shared instance whose handle is fetched once in the constructor. Registering a controller
 * with SetDisplayViewController yields a long handle that must be passed back to
 * UnsetDisplayViewController.
 */
package nss.translator.PMPlayer;

import java.util.HashMap;

public class PMDisplayViewManager
{
	/**
	 * Mode values for SetDisplayMode and GetDisplayMode: kModeNone is -1, kModeAuto is 0, and the
	 * fixed layouts run from 1 to 4.
	 */
	public class DVMDisplayMode {
		public static final short kModeNone	= -1;
		public static final short kModeAuto	=	0;

		public static final short kOneView	=	1;
		public static final short kDualView	=	2;
		public static final short kFourView	=	3;
		public static final short k16View	 =4;
	}

	private native int GetDisplayMode(long managerAN);
	private native long GetDisplayViewManagerAN();
	private native boolean SetDisplayMode(long managerAN, int mode);
	private native long SetDisplayViewController(long managerAN, PMGUIDisplayViewController viewController);
	private native boolean SetDisplayViews(long managerAN, HashMap<String, Object> args);
	private native void UnsetDisplayViewController(long managerAN, long viewControllerHandle);

	private static PMDisplayViewManager g_Manager = null;
	private long m_ManagerAN = 0;

	public PMDisplayViewManager()
	{
		m_ManagerAN = GetDisplayViewManagerAN();
	}
	public static PMDisplayViewManager defaultDisplayViewManager()
	{
		PMDisplayViewManager manager = g_Manager;
		if (manager != null)
			return manager;

		g_Manager = new PMDisplayViewManager();
		return g_Manager;
	}

	/**
	 * Only clears the cached reference; the next defaultDisplayViewManager call builds a new
	 * object and fetches the native handle again.
	 */
	public static void ReleaseDefaultDisplayViewManager()
	{
		g_Manager = null;
	}
	public int GetDisplayMode() { return GetDisplayMode(m_ManagerAN); }
	public boolean SetDisplayMode(int mode) { return SetDisplayMode(m_ManagerAN, mode); }
	public long SetDisplayViewController(PMGUIDisplayViewController viewController) { return SetDisplayViewController(m_ManagerAN, viewController); }
	public boolean SetDisplayViews(HashMap<String, Object> args) { return SetDisplayViews(m_ManagerAN, args); }
	public void UnsetDisplayViewController(long viewControllerHandle) { UnsetDisplayViewController(m_ManagerAN, viewControllerHandle); }
}
