package nss.model;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import nss.translator.InformWall.NSInformView;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMCommandManager;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMDisplayViewManager;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMJobRunner;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.translator.common.PMOperationManager;
import nss.utils.Logger;
import nss.utils.LongPtr;
import nss.utils.PMSyncEvent;
import nss.utils.ParameterHelper;

public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification
{
	/**
	 * Forwards the command to the given service. This handler and the others below ignore command
	 * errors.
	 */
	public class CmdHandlerSetResolution implements PMCommandHandler
	{
		NSSService	m_Self;
		public CmdHandlerSetResolution(NSSService self)
		{
			m_Self = self;
		}
		public void OnCommand(String commandName, HashMap<String,Object> inParams, HashMap<String,Object> outParams)
		{
			m_Self.OnSetResolution(inParams, outParams);
		}
		public void OnCommandError(String commandName, int errCode)
		{
		}
	}
	
	public class CmdHandlerSetAudioVolume implements PMCommandHandler
	{
		NSSService	m_Self;
		public CmdHandlerSetAudioVolume(NSSService self)
		{
			m_Self = self;
		}
		public void OnCommand(String commandName, HashMap<String,Object> inParams, HashMap<String,Object> outParams)
		{
			m_Self.OnSetAudioVolume(inParams, outParams);
		}
		public void OnCommandError(String commandName, int errCode)
		{
		}
	}
	
	public class CmdHandlerSetAudioMute implements PMCommandHandler
	{
		NSSService	m_Self;
		public CmdHandlerSetAudioMute(NSSService self)
		{
			m_Self = self;
		}
		public void OnCommand(String commandName, HashMap<String,Object> inParams, HashMap<String,Object> outParams)
		{
			m_Self.OnSetAudioMute(inParams, outParams);
		}
		public void OnCommandError(String commandName, int errCode)
		{
		}
	}
	
	public class CmdHandlerSetAdmPassword implements PMCommandHandler
	{
		NSSService	m_Self;
		public CmdHandlerSetAdmPassword(NSSService self)
		{
			m_Self = self;
		}
		public void OnCommand(String commandName, HashMap<String,Object> inParams, HashMap<String,Object> outParams)
		{
			m_Self.OnSetAdmPassword(inParams, outParams);
		}
		public void OnCommandError(String commandName, int errCode)
		{
		}
	}
	
	public class CmdHandlerResetAdmPassword implements PMCommandHandler
	{
		NSSService	m_Self;
		public CmdHandlerResetAdmPassword(NSSService self)
		{
			m_Self = self;
		}
		public void OnCommand(String commandName, HashMap<String,Object> inParams, HashMap<String,Object> outParams)
		{
			m_Self.OnResetAdmPassword(inParams, outParams);
		}
		public void OnCommandError(String commandName, int errCode)
		{
		}
	}
	
	public class CmdHandlerRemoveJoinerStatusObserver implements PMCommandHandler
	{
		NSSService	m_Self;
		public CmdHandlerRemoveJoinerStatusObserver(NSSService self)
		{
			m_Self = self;
		}
		public void OnCommand(String commandName, HashMap<String,Object> inParams, HashMap<String,Object> outParams)
		{
			m_Self.OnRemoveJoinerStatusObserver(inParams, outParams);
		}
		public void OnCommandError(String commandName, int errCode)
		{
		}
	}
	
	public class CmdHandlerNotify_DS_ShareSessionStopped implements PMCommandHandler
	{
		NSSService	m_Self;
		public CmdHandlerNotify_DS_ShareSessionStopped(NSSService self)
		{
			m_Self = self;
		}
		public void OnCommand(String commandName, HashMap<String,Object> inParams, HashMap<String,Object> outParams)
		{
			m_Self.OnNotify_DS_ShareSessionStopped(inParams, outParams);
		}
		public void OnCommandError(String commandName, int errCode)
		{
		}	
	}
	
	/**
	 * Set on every exit path of Init, including failures, so it may refer to a service whose Init
	 * returned false.
	 */
	static volatile NSSService g_NSSService;
	
	private final HashMap<Integer, String> m_LocalSourceViews = new HashMap<Integer, String>();
	private final Object m_LocalSourceLock = new Object();
	
	public NSInformWallManager m_InformWallManager = null;
	/**
	 * Set only when Init had to create the PMSystem because none existed yet.
	 */
	boolean m_bOwnPMS = false;					/// true: means the NSSService owns PMS itself.
	PMJobRunner m_JobRunner = null;
	volatile NSSOfferJob m_pOfferJob = null;
	NSSActivity m_InformWallWindow = null;
	NSSActivity m_StandbyWindow = null;
	
	private Object m_csJoiner = new Object();
	/**
	 * Insertion-ordered. Read under m_csJoiner in GetJoinerDefaultFeature.
	 */
	private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<String, Object>(); //<joinerName, NSSHostJoiner> 
	private LinkedHashMap<String, Object> m_PlaybackDevices = new LinkedHashMap<String, Object>();
	NSSEvent.EventHandler m_FeatureStatusChangedHandler = null;
	
	HashMap<Integer, Object> m_HIDOperations = new HashMap<Integer, Object>();
	HashMap<Integer, Object> m_HIDAttributes = new HashMap<Integer, Object>();	
	
	AppSetting m_Setting = null;

	
	/**
	 * Starts true so that HDMIPlaybackFitsOnWall can pass before any presenter job has run.
	 */
	private AtomicBoolean m_PresenterJobCompleteEvent = new AtomicBoolean(true);
	
	long m_ConferenceHostObsHandle = 0;
	

    boolean isShowFps = false;
    float	m_fpsMin;
    float	m_fpsMax;
    float	m_fpsAvg;
    float	m_fpsReal;
    int		m_fpsTotalTimeElapsed;
	int		m_fpsTotal;


	NSSServiceDelegate m_ServiceDelegate = null;

	private long lastCallTime = 0;

	@Override
	public boolean ExecSelfOperation(final String sOperationName, final HashMap<String, Object> gInData,
									 final HashMap<String, Object> gOutData) {
		Logger.OutputLog(2, "[MATRIX] NSSService.ExecSelfOperation: " + sOperationName);
		long start = System.currentTimeMillis();
		// Calls less than 3000 ms after the previous one are held back 1000 ms. The stamp is the
		// time before any sleep, so calls at 0, 2000 and 4000 ms are all delayed.
		if (start - lastCallTime < 3000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked, so the operation is not run at all.
				throw new RuntimeException(e);
			}
		}
		lastCallTime = start;
		// On the main thread the work runs inline, because posting to the main looper and then
		// waiting on it from that same thread would never return.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			if (sOperationName.equals("PM_OP_PlayMedia")) {
				// FeatureID is unboxed to int, so a missing or null value throws
				// NullPointerException. The result is true only for error code 0.
				int errCode = PlayMedia((String)gInData.get("ControllerName"), (Integer)gInData.get("FeatureID"));
				boolean ret = (errCode == 0 ? true : false);
				gOutData.put("ErrorCode", errCode);
				return ret;
			} else if (sOperationName.equals("PM_OP_PlayRtsp_Open")) {
				int errCode = OpenRtsp((String)gInData.get("ControllerName"), (Integer)gInData.get("FeatureID"));
				boolean ret = (errCode == 0 ? true : false);
				gOutData.put("ErrorCode", errCode);
				return ret;
			} else if (sOperationName.equals("PM_OP_PlayRtsp_Start")) {
				int errCode = StartRtspMirror((String)gInData.get("DeviceID"), (Integer)gInData.get("FeatureID"));
				boolean ret = (errCode == 0 ? true : false);
				gOutData.put("ErrorCode", errCode);
				return ret;
			} else if (sOperationName.equals("PM_OP_PlayRtsp_Stop")) {
				int errCode = StopRtspMirror((String)gInData.get("DeviceID"), (Integer)gInData.get("FeatureID"));
				boolean ret = (errCode == 0 ? true : false);
				gOutData.put("ErrorCode", errCode);
				return ret;
			}
			// An operation name not listed here counts as success and writes no ErrorCode.
			return true;
		}

		/// Create a blocking operation if not run in the main thread.
		PMSyncEvent callFinishedEvent = new PMSyncEvent();
		ParameterHelper.Out<Boolean> outRet = new ParameterHelper.Out<Boolean>(true);
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				boolean ret = true;
				if (sOperationName.equals("PM_OP_PlayMedia")) {
					String controllerName = (String)gInData.get("ControllerName");
					int feature = (Integer)gInData.get("FeatureID");
					int errCode = PlayMedia(controllerName, feature);
					ret = (errCode == 0 ? true : false);
					gOutData.put("ErrorCode", errCode);
				} else if (sOperationName.equals("PM_OP_PlayRtsp_Open")) {
					String controllerName = (String)gInData.get("ControllerName");
					int feature = (Integer)gInData.get("FeatureID");
					int errCode = OpenRtsp(controllerName, feature);
					ret = (errCode == 0 ? true : false);
					gOutData.put("ErrorCode", errCode);
				} else if (sOperationName.equals("PM_OP_PlayRtsp_Start")) {
					String deviceId = (String)gInData.get("DeviceID");
					int feature = (Integer)gInData.get("FeatureID");
					int errCode = StartRtspMirror(deviceId, feature);
					ret = (errCode == 0 ? true : false);
					gOutData.put("ErrorCode", errCode);
				} else if (sOperationName.equals("PM_OP_PlayRtsp_Stop")) {
					String deviceId = (String)gInData.get("DeviceID");
					int feature = (Integer)gInData.get("FeatureID");
					int errCode = StopRtspMirror(deviceId, feature);
					ret = (errCode == 0 ? true : false);
					gOutData.put("ErrorCode", errCode);
				}
				outRet.set(ret);
				callFinishedEvent.doNotify();
			}
		});
		callFinishedEvent.doWait();
		return outRet.get();
	}

	public AudioManager GetAudioManager() {
		return m_ServiceDelegate.GetAudioManager();
	}

	public PMSystem		GetPMSystem()
	{
		return PMSystem.GetDefaultPMSystem();
	}
	
	public int GetDisplayMode()
	{
		// 0 stands for auto layout. Otherwise this is the wall's current layout.
		if (m_InformWallManager.IsAutoChangeLayout())
		{
			return 0;
		}
		return m_InformWallManager.GetCurrentLayout();
	}
	
	public ArrayList<NSSHostJoiner> GetCurrentPresenters()
	{
		ArrayList<NSSHostJoiner> presenterList = new ArrayList<NSSHostJoiner>();
		// Iterates the map returned by joinersSnapshot rather than m_Joiners, and takes no lock
		// here.
		Iterator<Map.Entry<String, Object>> iter = joinersSnapshot().entrySet().iterator();
        while (iter.hasNext())
        {
        	Map.Entry<String, Object> entry = (Map.Entry<String, Object>)iter.next();
        	NSSHostJoiner joiner = (NSSHostJoiner)entry.getValue();
        	
        	// Suspended joiners count as presenters as well as running ones.
        	if (joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue() ||
        	    joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue())
        	{
        		presenterList.add(joiner);
        	}		
        }
        
        Logger.OutputLog(2, "[MATRIX] NSSService.GetCurrentPresenters presenter count: "+presenterList.size());
        
		return presenterList;
	}
	
	public ArrayList<NSPlaybackDevice> GetCurrentPlaybackDevices()
	{
		ArrayList<NSPlaybackDevice> deviceList = new ArrayList<NSPlaybackDevice>();
		Iterator<Map.Entry<String, Object>> iter = m_PlaybackDevices.entrySet().iterator();
        while (iter.hasNext())
        {
        	Map.Entry<String, Object> entry = (Map.Entry<String, Object>)iter.next();
        	NSPlaybackDevice device = (NSPlaybackDevice) entry.getValue();
        	// Only devices that are currently playing are returned.
        	if(device.isPlaying())
        	{
        		deviceList.add(device);
        	}
        }
		return deviceList;
		
	}
	
	public NSPlaybackDevice GetLongestPlaybackDevice(ArrayList<NSPlaybackDevice> deviceList)
	{
		// return the device that has been presenting longest
		NSPlaybackDevice lastDevice = null;
		for (NSPlaybackDevice device : deviceList)
		{
			// The smallest LastPresentTime wins and a tie keeps the earlier entry. For times 50,
			// 20, 20 the second device is returned. An empty list gives null.
			if (null == lastDevice || device.LastPresentTime < lastDevice.LastPresentTime)
			{
				lastDevice = device;
			}
		}
	    return lastDevice;
	}
	
	public NSSHostJoiner GetLongestPresenter(ArrayList<NSSHostJoiner> presenterList)
	{
		NSSHostJoiner lastPresenter = null;
		for (NSSHostJoiner joiner : presenterList)
		{
			// Same rule as for playback devices. An empty list gives null, which is what gets
			// logged.
			if (null == lastPresenter || joiner.LastPresentTime < lastPresenter.LastPresentTime)
			{
				lastPresenter = joiner;
			}
		}
		Logger.OutputLog(2, "[MATRIX] NSSService.GetLongestPresenter joinerId: "+lastPresenter);
		
		return lastPresenter;
	}
	
	public NSPlaybackDevice GetPlaybackDevice(String deviceId)
	{
		return m_ServiceDelegate.GetPlaybackDevice(deviceId);
	}
	
	public NSInformView Get_AcquireNewDisplayView(int mode, int flags, ParameterHelper.Ref<Boolean> pbAutoChangeLayout)
	{
		Logger.OutputLog(2, "[MATRIX] NSSService.Get_AcquireNewDisplayView");
		// Mode 0 switches auto layout on and any other mode switches it off. The switch happens
		// before the wall is shown.
		if (mode == 0)
		{
			if (!m_InformWallManager.EnableAutoChangeLayout(true))
			{
				Logger.OutputLog(4, "Enable auto layout failed!!!");
				return null;
			}
		}
		else
		{
			if (!m_InformWallManager.EnableAutoChangeLayout(false))
			{
				Logger.OutputLog(4, "Disable auto layout failed!!!");
				return null;
			}
		}

		/// Show the InformWall if needed.
		ShowInformWall();

		// Only mode 0 hands out a view. Other modes return null after turning auto layout off.
		if (mode == 0)
		{
			LongPtr viewHandle = new LongPtr();
			NSInformViewInform newInformView = AcquireDisplayViewToCache(viewHandle, 0, 0);
			if (newInformView != null)
			{
				Logger.OutputLog(2, "[MATRIX] NSSService.Get_AcquireNewDisplayView Get available inform view, viewID:" + 
						newInformView.ID()+
						", width:"+newInformView.Rect().width() +
						", height:"+newInformView.Rect().height() +
						", format:"+newInformView.Format());

				// Returns the view found through the handle filled in above, not the object that
				// AcquireDisplayViewToCache returned.
				return m_InformWallManager.GetInformViewFromHandle(viewHandle.Get());
			}
		}
		
		return null;
	}
	
	public NSInformViewInform Get_AcquireNewDisplayView2(int mode, int flags, int width, int height, ParameterHelper.Ref<Boolean> pbAutoChangeLayout)
	{
		Logger.OutputLog(2, "[MATRIX] NSSService.Get_AcquireNewDisplayView2");
		if (mode == 0)
		{
			if (!m_InformWallManager.EnableAutoChangeLayout(true))
			{
				Logger.OutputLog(4, "Enable auto layout failed!!!");
				return null;
			}
		}
		else
		{
			if (!m_InformWallManager.EnableAutoChangeLayout(false))
			{
				Logger.OutputLog(4, "Disable auto layout failed!!!");
				return null;
			}
		}

		/// Show the InformWall if needed.
		if (!ShowInformWall())
		{
			return null;
		}

		if (mode == 0)
		{
			// The handle is discarded and the cached view is returned directly.
			NSInformViewInform newInformView = AcquireDisplayViewToCache(new LongPtr(), width, height);
			if (newInformView != null)
			{
				Logger.OutputLog(2, "[MATRIX] NSSService.Get_AcquireNewDisplayView2 Got available inform view, viewID:" + 
						newInformView.ID()+
						", width:"+newInformView.Rect().width() +
						", height:"+newInformView.Rect().height() +
						", format:"+newInformView.Format());
				return newInformView;
			}
		}
		return null;
	}
	
	public int GetJoinerDefaultFeature(String joinerName)
	{
		synchronized (m_csJoiner)
		{
			// An unknown joiner yields 0.
			if (m_Joiners.containsKey(joinerName))
			{
				return ((NSSHostJoiner)m_Joiners.get(joinerName)).DefaultFeature;
			}
			else
			{
				return 0;
			}
		}
	}

	public String GetLocalSourceOf(int viewId)
	{
		synchronized (m_LocalSourceLock)
		{
			// Null when no local source is recorded for the view.
			return m_LocalSourceViews.get(viewId);
		}
	}

	public NSSActivity					GetCurrentActivity()
	{
		// The inform wall window takes precedence over the standby window.
		if(m_InformWallWindow != null)
		{
			return m_InformWallWindow;
		}
		else if(m_StandbyWindow != null)
		{
			return m_StandbyWindow;
		}
		return null;
	}
	
	public boolean HDMIPlaybackFitsOnWall()
	{
		// No offer job may be pending and the last presenter job must have completed.
		if (m_pOfferJob == null && m_PresenterJobCompleteEvent.get())
		{
			int availableCount = GetCurrentPresenters().size();
			ArrayList<NSPlaybackDevice> dctPlaybackDevices =  GetCurrentPlaybackDevices();
			int nHostPlaybackCount = dctPlaybackDevices.size();

			// The comparison is strict. With a maximum of 4, two presenters plus one device fits,
			// but two plus two does not.
			if (availableCount + nHostPlaybackCount < m_Setting.MaxConcurrentPresenter())
			{
				return true;
			}
		}
		return false;
	}
	
	public String	GetLoginCode()
	{
		return m_Setting.LoginCode();
	}
	
	public HashMap<Integer, Object> HIDAttributes()
	{
		return m_HIDAttributes;
	}
	
	public HashMap<Integer, Object> HIDOperations()
	{
		return m_HIDOperations;
	}

	public boolean Init(String serverPath, NSSServiceDelegate serviceDelegate)
	{
		m_ServiceDelegate = serviceDelegate;
		m_Setting = AppSetting.GetDefaultSetting();
		if( m_Setting.HostName() != null )
		{
			PMSystem.SetHostName(m_Setting.HostName());
		}
		
		/* initial pm system */
		PMSystem pms = PMSystem.GetDefaultPMSystem();
		// A PMSystem that already exists is reused and not owned by this service.
		if (pms == null)
		{
			new PMSystem(serverPath);
			m_bOwnPMS = true;
		}
		SetPreference();
		
		/* activate login code */
		if(m_Setting.CodeSwitch() == 0)
		{
			SetupLoginCode("");
		}
		else
		{
			SetupLoginCode(m_Setting.LoginCode());
		}
		
		SetupAdminPassword();
		
		EnableCMS();

		EnableTxReverseCtrl();
		
		EnableCollabSpot();
		
		
		// Captured for the event handler below, where this would refer to the anonymous handler.
		NSSService self = this;
		PMConferenceHost cnfHost = PMConferenceHost.defaultConferenceHost();
		m_ConferenceHostObsHandle = cnfHost.AddObserver(this);
		cnfHost.SetRxControlBackChannel(true);
		
		
		PMDisplayViewManager pmDVM = PMDisplayViewManager.defaultDisplayViewManager();
		// The display mode is set to -1 before this service becomes the view controller.
		pmDVM.SetDisplayMode(-1);
		pmDVM.SetDisplayViewController(this);
		
		/* register and setup commands */
		PMCommandManager cmdManager = PMSystem.GetDefaultPMSystem().m_PMPlayer.GetCommandManager();
		cmdManager.AddCommandHandler("GetResolution", new CmdHandlerGetResolution(this));
		cmdManager.AddCommandHandler("SetResolution", new CmdHandlerSetResolution(this));
		cmdManager.AddCommandHandler("GetJoinerList", new CmdHandlerGetJoinerList(this));
		
	
		cmdManager.AddCommandHandler("CheckAdminExist", new CmdHandlerCheckAdmExist(this));
		cmdManager.AddCommandHandler("SetAdminPassword", new CmdHandlerSetAdmPassword(this));
		cmdManager.AddCommandHandler("ResetAdminPassword", new CmdHandlerResetAdmPassword(this));
		cmdManager.AddCommandHandler("AddJoinerStatusObserver", new CmdHandlerAddJoinerStatusObserver(this));
		cmdManager.AddCommandHandler("RemoveJoinerStatusObserver", new CmdHandlerRemoveJoinerStatusObserver(this));
		cmdManager.AddCommandHandler("NotifyDS_ShareSessionStarted", new CmdHandlerNotify_DS_ShareSessionStarted(this));
		cmdManager.AddCommandHandler("NotifyDS_ShareSessionStopped", new CmdHandlerNotify_DS_ShareSessionStopped(this));
		
		/* Audio related */
		cmdManager.AddCommandHandler("GetAudioMute", new CmdHandlerGetAudioMute(this));
		cmdManager.AddCommandHandler("SetAudioMute", new CmdHandlerSetAudioMute(this));
		cmdManager.AddCommandHandler("GetPlayerAttributes", new CmdHandlerGetPlayerAttributes(this));
		cmdManager.AddCommandHandler("GetAudioVolume", new CmdHandlerGetAudioVolume(this));
		cmdManager.AddCommandHandler("SetAudioVolume", new CmdHandlerSetAudioVolume(this));
		cmdManager.AddCommandHandler("GetAirViewAddress", new CmdHandlerGetAirViewAddress(this));
		
		cmdManager.AddCommandHandler("MatrixOperationServerToService",new CmdHandlerMatrixOperationServerToService(this));
		
		
		/* register operation executor */
		PMOperationManager oprManager = PMOperationManager.defaultOperationManager();
		oprManager.RegisterExecutor("GUIHIDExecutor", this);
		oprManager.RegisterExecutor("GUIPlayMediaExecutor", this);
		oprManager.RegisterExecutor("GUIPlayRtspExecutor", this);
		oprManager.RegisterExecutor("GUIAirViewExecutor", this);
		oprManager.RegisterExecutor("GUIPlayBrowserTxExecutor", this);
		
		/* Init job runner */
		m_JobRunner = new PMJobRunner();
		// If the job runner fails, the service is published and Init returns false before the
		// player service starts.
		if(m_JobRunner.Init(cmdManager) == true)
		{
			m_JobRunner.AddNewJob("NS_CMD_Transfer");
			m_JobRunner.AddNewJob("NSS_CMD_StopFeature");
			m_JobRunner.AddNewJob("NSS_CMD_SuspendFeature");
			m_JobRunner.AddNewJob("NSS_CMD_ResumeFeature");
			m_JobRunner.SetJobDelegate(this);
		}
		else
		{
			g_NSSService = this;
			return false;
		}
		
		/* start the PMPlayer service */
		PMSystem.GetDefaultPMSystem().m_PMPlayer.StartService();
		
		/* create the feature status handler */
		m_FeatureStatusChangedHandler = new NSSEvent.EventHandler()
		{
			public void OnEvent(Object sender, Object data)
			{
				self.MirrorStatusChanged(sender, data);
			}
		};
		
		/* get the InformWallManager */
		boolean bStarted = false;
		m_InformWallManager = NSInformWallManager.defaultInformWallManager();
		if(m_InformWallManager == null)
		{
			g_NSSService = this;
			return false;
		}
		else
		{
			// If auto layout cannot be enabled, Init fails without starting the wall.
			if(m_InformWallManager.EnableAutoChangeLayout(true))
			{
				// the setup below runs whether or not Start() succeeded
				bStarted = m_InformWallManager.Start();
				// The statistics counters are reset before EnableStatistics registers this service
				// as their receiver.
				isShowFps = true;
				m_fpsReal = -1.0f;
				m_fpsAvg = -1.0f;
				m_fpsMax = -1.0f;
				m_fpsMin = -1.0f;
				m_fpsTotal = 0;
				m_fpsTotalTimeElapsed = 0;
				
				m_InformWallManager.EnableStatistics(true, this);
				
				boolean bTestIPerf = (m_Setting.Testiperf() == 1);
				NotificationManager noteManager = NotificationManager.defaultNotificationManager();
				HashMap<String, Object> gParams = new HashMap<String, Object>();			
				String IPerfServerPath = m_Setting.IPerfServerPath();
				File file = new File(IPerfServerPath);
				// The directory is created before its path is posted.
				if (!file.exists()) {
					file.mkdirs();
				}
				gParams.clear();
				gParams.put("VALUE", IPerfServerPath);
				noteManager.PostNotification("IPerfServer_Path", gParams);
				Logger.OutputLog(2, "IperfServerPath : " + IPerfServerPath);
				gParams.clear();
				// IPerf is enabled only when Testiperf is exactly 1.
				gParams.put("VALUE", bTestIPerf);
				noteManager.PostNotification("IPerfServer_Enable", gParams);
			}
			else
			{
				g_NSSService = this;
				return false;
			}
		}

		g_NSSService = this;
		// The return value reflects only whether the wall started, even though everything above
		// has already been set up.
		return bStarted;
	}
}
