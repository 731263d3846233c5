package nss.model;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import nss.HDMI.HDMIIn;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperation;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.LongPtr;
import nss.utils.PMSyncEvent;
import nss.utils.ParameterHelper;

public class NSSService implements  PMConferenceObserver , PMGUIDisplayViewController , PMJobDelegate , PMOperationExecutor , PMNotification
{
	public class DisplayViewData
	{
		public NSInformViewInform InformView = null;
		public LongPtr ViewHandle = null;

		/**
		 * Private constructor, so instances are created only within NSSService.
		 */
		private DisplayViewData() {}
	}

	/**
	 * 记录本地来源占用的 InformView（viewID → source），
	 * 供 {@link #ReleaseLocalSourceView(int)} 释放对应视图。
	 */
	private final java.util.HashMap<Integer, String> m_LocalSourceViews = new java.util.HashMap<Integer, String>();//viewID -> source
	private final Object m_LocalSourceLock = new Object();

	/** need restore Standby window? */
	private boolean m_bRestoreStandbyWin = false;
	public NSInformWallManager m_InformWallManager = null;
	volatile NSSOfferJob m_pOfferJob = null;
	int m_ConferenceControlMode = 0;
	NSSActivity m_InformWallWindow = null;
	private volatile boolean m_InformWallParked = false;
	private final AtomicBoolean m_InformWallPrewarmRequested = new AtomicBoolean( false );
	NSSActivity m_StandbyWindow = null;
	Class<?> m_StandbyWindowClass = null;
	Class<?>               m_InformWallWindowClass = null;
	private LinkedHashMap<String, Object> m_Presenters = new PresenterMap();

	private final Object m_HDMIStopLock = new Object();
	private int m_HDMIAttachedSurfaceViewID = -1;
	private SurfaceView m_HDMIAttachedSurfaceView = null;
	private final Object m_HDMISourceChangeLock = new Object();
	/** 正在释放中的 display ID，用于跳过重复的 ReleaseDisplayView */
	private final java.util.HashSet<Integer> m_ReleasingDisplayViews = new java.util.HashSet<>();
	HashMap<Integer, Object>     m_HIDOperations       = new HashMap<Integer, Object>();
	HashMap<Integer, Object>     m_HIDAttributes       = new HashMap<Integer, Object>();
	PMOperation                  m_AirViewOperation    = null;

	AppSetting             m_Setting             = null;
	HashMap<Integer , DisplayViewData> m_DisplayViewCache  = new HashMap<Integer , DisplayViewData>();
	NSSServiceDelegate     m_ServiceDelegate     = null;

	public class  GUIRunPlaybackDeviceNew implements Runnable 
	{
		private String m_DeviceID;
		private NSPlaybackDevice m_Device;
		private PMSyncEvent m_DoneEvent;
		public GUIRunPlaybackDeviceNew(String deviceID , NSPlaybackDevice dev , PMSyncEvent doneEvent)
		{
			m_DeviceID = deviceID;
			m_Device = dev;
			m_DoneEvent = doneEvent;
		}

		@Override
		public void run() 
		{
			execPlaybackDeviceNew( m_DeviceID , m_Device );
			// Notifies only after execPlaybackDeviceNew returns, so the waiting caller sees the
			// device fully added.
			m_DoneEvent.doNotify();
		}
	}

	public class  GUIRunPlaybackDeviceLeave implements Runnable 
	{
		private String m_DeviceID;
		private PMSyncEvent m_DoneEvent;
		public GUIRunPlaybackDeviceLeave(String deviceID , PMSyncEvent doneEvent)
		{
			m_DeviceID = deviceID;
			m_DoneEvent = doneEvent;
		}

		@Override
		public void run() 
		{
			execPlaybackDeviceLeave( m_DeviceID );
			m_DoneEvent.doNotify();
		}

	}

	/**
	 * 释放本地来源占用的 InformView；未登记的 viewID 直接忽略。
	 */
	public void ReleaseLocalSourceView(int viewID)
	{
		String source;
		// Removal happens under the lock, so only one caller gets the source back and a view is
		// released at most once per registration. Negative IDs count as unregistered.
		synchronized (m_LocalSourceLock) {
			if (viewID < 0)
				source = null;
			else
				source = m_LocalSourceViews.remove(viewID);
		}
		if (source == null)
			return;
		Logger.OutputLog(2, "[MATRIX] Local source view released, source=" + source + " viewID=" + viewID);
		Release_AcquiredDisplayView(viewID);
	}

	/**
	 * Removing the cache entry under the object lock lets only one caller proceed per ID; a repeat
	 * call finds no entry and returns. The release itself runs outside the lock.
	 */
	public void Release_AcquiredDisplayView(int iViewID)
	{
		synchronized (this) {
			if (m_DisplayViewCache.get(iViewID) == null) {
				Logger.OutputLog(2, "[MATRIX] Skip Release_AcquiredDisplayView, already released id=" + iViewID);
				return;
			}
			m_DisplayViewCache.remove(iViewID);
		}
		ReleaseDisplayView(iViewID);
	}

	@Override
	public void ReleaseDisplayView(int iViewID) {
		if (iViewID < 0) {
			Logger.OutputLog(3, "[MATRIX] ReleaseDisplayView ignored — invalid ViewID=" + iViewID + " (likely already released)");
			return;
		}
		Logger.OutputLog(2, "[MATRIX] NSSService.ReleaseDisplayView <<< id: " + iViewID);
		synchronized (m_ReleasingDisplayViews) {
			if (m_ReleasingDisplayViews.contains(Integer.valueOf(iViewID))) {
				Logger.OutputLog(2, "[MATRIX] Skip duplicate ReleaseDisplayView, already releasing id=" + iViewID);
				return;
			}
			m_ReleasingDisplayViews.add(Integer.valueOf(iViewID));
		}
		// On the main thread the release runs inline, because posting to the main looper and then
		// waiting would block the very thread that has to run the post.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			try {
				this.execReleaseDisplayView(iViewID);
			} finally {
				// Cleared in finally so an exception during release does not leave the ID marked,
				// which would turn every later release of it into a no-op.
				synchronized (m_ReleasingDisplayViews) {
					m_ReleasingDisplayViews.remove(Integer.valueOf(iViewID));
				}
			}
			return;
		}
		final PMSyncEvent CallFinishedEvent = new PMSyncEvent();
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		final int viewIdFinal = iViewID;
		mainHandler.post( new Runnable() {
			@Override
			public void run() {
				try {
					execReleaseDisplayView( viewIdFinal );
				} finally {
					synchronized (m_ReleasingDisplayViews) {
						m_ReleasingDisplayViews.remove(Integer.valueOf(viewIdFinal));
					}
					CallFinishedEvent.doNotify();
				}
			}
		});
		// Blocks the calling thread until the posted release has run on the main thread.
		CallFinishedEvent.doWait();
	}

	@Override
	public boolean RemoveOperation(int OPProtocolType)
	{
		// Removing an unregistered type is harmless; this always reports success.
		this.m_HIDOperations.remove( OPProtocolType );
		this.m_HIDAttributes.remove( OPProtocolType );
		return true;
	}

	public void PlaybackDeviceLeave(String deviceID)
	{
		Logger.OutputLog(2, "DeviceID:" + deviceID + " Leave!!!");
		PMSyncEvent doneEvent = new PMSyncEvent();
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		mainHandler.post(new GUIRunPlaybackDeviceLeave(deviceID , doneEvent ));//run in window thread
		// Posts to the main looper and waits, so this must not be called on the main thread, which
		// would then wait on its own queue.
		doneEvent.doWait();
	}

	public void PlaybackDeviceNew( String deviceID , NSPlaybackDevice dev) {
		Logger.OutputLog(2, "PlaybackDeviceNew DeviceID:" + deviceID + " join!!!");

		PMSyncEvent doneEvent = new PMSyncEvent();
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		mainHandler.post(new GUIRunPlaybackDeviceNew(deviceID , dev , doneEvent ));//run in window thread
		// Same rule as PlaybackDeviceLeave: must not be called on the main thread.
		doneEvent.doWait();
	}

	public void PreSettActivatedFirstlyActivity( String contextName, NSSActivity context ) {
		if( contextName == null )
			return;

		// Only the standby activity is recorded and other names are ignored. Recording it clears
		// the restore flag.
		if( contextName.equals( "StandbyActivity" ) ) {
			m_StandbyWindow = context;
			m_bRestoreStandbyWin = false;
		}
	}

	/**
	 * Every value in m_Presenters must be an NSSHostJoiner or the cast fails. Always returns 0.
	 */
	public int PresentersSendVideoKeyFrame(String doNotSendKeyFrameJoinerID) {
		Iterator<Map.Entry<String,Object>> iter = m_Presenters.entrySet().iterator();
		while( iter.hasNext() )
		{
			Map.Entry<String,Object> item = iter.next();
			String key = item.getKey();
			NSSHostJoiner joiner = (NSSHostJoiner)item.getValue();
			if( key == doNotSendKeyFrameJoinerID )
				continue;
			joiner.SendVideoKeyFrame();
		}//ended for
		
		return 0;
	}

	/** 在后台线程预热入驻屏，只执行一次。 */
	public void PrewarmInformWall() {
		// Only the first call ever starts a thread; later calls return even if that prewarm
		// failed. The daemon flag keeps the thread from holding the process open.
		if (!m_InformWallPrewarmRequested.compareAndSet(false, true))
			return;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				execPrewarmInformWall();
			}
		}, "InformWallPrewarm");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The whole resume runs under the source-change lock, so concurrent source changes are applied
	 * one at a time. Returns false without touching HDMI state when no view is bound (-1) or
	 * either size is zero or negative.
	 */
	public boolean ResumeHDMIAfterSourceChange(int width, int height) {
		synchronized (this.m_HDMISourceChangeLock) {
			HDMIIn hdmiIn = HDMIIn.getInstance();
			int viewID = hdmiIn.getInforViewID();
			if (viewID == -1 || width <= 0 || height <= 0)
				return false;

			Rect srcDimension = hdmiIn.GetVideoDimension();
			// Must be computed before setVideoDimension below, which would make the old and new
			// sizes equal. For example, 1280x720 followed by 1920x1080 counts as a size change;
			// the same size again does not.
			boolean sizeChanged = srcDimension.width() != width || srcDimension.height() != height;

			hdmiIn.setVideoDimension(width, height);
			Logger.OutputLog(2, "[MATRIX] HDMIIn source change resume viewID=" + viewID +
					" " + width + "x" + height + (sizeChanged ? " (size changed)" : ""));

			SurfaceView attachedSurface = null;
			// The attached surface is used only if it still belongs to the current HDMI view ID.
			synchronized (this.m_HDMIStopLock) {
				if (this.m_HDMIAttachedSurfaceViewID == viewID)
					attachedSurface = this.m_HDMIAttachedSurfaceView;
			}

			if (attachedSurface != null) {
				final SurfaceView surface = attachedSurface;
				final int w = width, h = height;
				Handler mainHandler = new Handler(Looper.getMainLooper());
				// Posted without waiting, so the buffer size may change after this method returns
				// and the lock is released.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						surface.getHolder().setFixedSize(w, h);
					}
				});
			} else if (sizeChanged && hdmiIn.usePreviewHost()) {
				hdmiIn.beginHostedPreview(viewID);
			}

			boolean ret = hdmiIn.resumeAfterSourceChange();
			// The inform wall view is resized only after a successful resume with a new size.
			if (ret && sizeChanged && m_InformWallManager != null) {
				HashMap<String, Object> attrs = new HashMap<String, Object>();
				attrs.put("informview_dimension_width", Integer.valueOf(width));
				attrs.put("informview_dimension_height", Integer.valueOf(height));
				m_InformWallManager.ChangeAppearance(viewID, attrs);
			}
			return ret;
		}
	}

	public int ResumeSound(NSSHostJoiner resumeJoiner) {
		// resumeJoiner must be non-null. The delegate's audio list is updated before the command
		// is sent, whatever its result.
		Logger.OutputLog(2, "ResumeSound - joiner id:" + resumeJoiner.JoinerID);
		if (m_ServiceDelegate != null)
			m_ServiceDelegate.udpateMatrixAudioList(resumeJoiner.JoinerID, "0");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("FeatureID", Short.valueOf((short) 1));
		params.put("JoinerID", resumeJoiner.JoinerID);

		boolean isOK = PMConferenceHost.defaultConferenceHost()
				.Command("PM_PBC_CMD_ResumeFeatureAudio", params, null);

		Logger.OutputLog(2, "Issue resume feature audio command to peer");

		// On command failure returns -1 and posts no view-change notification.
		if (!isOK)
			return -1;

		NotificationManager notificationManager = NotificationManager.defaultNotificationManager();

		HashMap<String, Object> theNotificationInfo = new HashMap<String, Object>();
		theNotificationInfo.put("Count", m_Presenters.size());
		theNotificationInfo.put("Full_View_Mode", Boolean.TRUE);
		theNotificationInfo.put("Full_View_ID", resumeJoiner.JoinerID);
		notificationManager.PostNotification("PM_Notify_View_Change", theNotificationInfo);

		return 0;
	}

	public void SendCameraStatus() {
		HashMap<String, Object> arg = new HashMap<String, Object>();
		LinkedHashMap<String, Object> allJoiner = this.joinersSnapshot();
		Iterator<Map.Entry<String, Object>> iter = allJoiner.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> item = iter.next();
			String joinerID = item.getKey();
			this.SendCMD2Joiner(joinerID, "CameraStatusChagne", arg);
		}
	}

	/**
	 * 按 displayID 查找对应的 joiner，向 Admin 发送进入全屏的通知。
	 */
	public void SendEnterFullViewModeCMD2Admin( int displayID )
	{
		// Sent only in mode 1. The first joiner on displayID is used; if none matches, nothing is
		// sent.
		if (ConferenceControlMode() != 1)
			return;

		NSSHostJoiner presenter = null;
		LinkedHashMap<String, Object> allJoiner = this.joinersSnapshot();
		Iterator<Map.Entry<String, Object>> iter = allJoiner.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> item = iter.next();
			NSSHostJoiner joiner = (NSSHostJoiner) item.getValue();
			if (joiner.DisplayID == displayID) {
				presenter = joiner;
				break;
			}
		}

		if (presenter == null)
			return;

		HashMap<String, Object> command = new HashMap<String, Object>();
		command.put("Presenter", presenter.JoinerID);
		command.put("Status", Integer.valueOf(1));
		SendCMD2Admin("UpdateAdmUIFullScreen", command);
	}

	public void SendLeaveFullViewModeCMD2Admin( )
	{
		if (ConferenceControlMode() != 1)
			return;

		HashMap<String, Object> theCMD = new HashMap<String, Object>();

		// Leaving full view reports presenter 0 with status 0.
		theCMD.put("Presenter", Integer.valueOf(0));
		theCMD.put("Status", Integer.valueOf(0));
		this.SendCMD2Admin("UpdateAdmUIFullScreen", theCMD);
	}

	/**
	 * Mode 1 is entered only from mode 0. Mode 2 is entered only from 0, or re-confirmed when
	 * already 2. Mode 0 is entered only from 2, or re-confirmed. Any other request returns false
	 * and leaves the mode unchanged.
	 */
	public boolean SetConferenceControlMode( int aMode )
	{
		switch( aMode )
		{
		case 1: //NSS_ConfMode::kScreenMirrorMode
		{
			if( this.m_ConferenceControlMode != 0 ) {
				return false;
			}
			
			// All mirrors are stopped before the mode switches.
			StopAllMirror(true);
			setConferenceControlMode(aMode);
			
			HashMap<String , Object> datas = new HashMap<String , Object>();
			datas.put( "VALUE",  new Integer(0) );
			NotificationManager notificationManager = NotificationManager.defaultNotificationManager();
			notificationManager.PostNotification("PM_Desktop_SupportMultiCast", datas);
			return true;
		} 
		case 2: //NSS_ConfMode::kHostConfCtrlMode
		{
			if( this.m_ConferenceControlMode == 2 )
			{
				HashMap<String , Object> datas = new HashMap<String , Object>();
				datas.put( "VALUE",  new Integer(0) );
				NotificationManager notificationManager = NotificationManager.defaultNotificationManager();
				notificationManager.PostNotification( "PM_Desktop_SupportMultiCast", datas );
				return true;
			} else if (this.m_ConferenceControlMode == 0) {

				// Admin rights must be granted first; if that fails the mode stays 0 and false is
				// returned.
				if (PMConferenceHost.defaultConferenceHost().SetHostAsAdmin(true)) {
					HashMap<String, Object> datas = new HashMap<String, Object>();
					datas.put("VALUE", Integer.valueOf(0));
					NotificationManager notificationManager = NotificationManager.defaultNotificationManager();

					notificationManager.PostNotification("PM_Desktop_SupportMultiCast", datas);

					setConferenceControlMode(aMode);

					HashMap<String, Object> command = new HashMap<String, Object>();
					LinkedHashMap<String, Object> allJoiner = this.joinersSnapshot();
					Iterator<Map.Entry<String, Object>> iter = allJoiner.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Object> item = iter.next();
						this.SendCMD2Joiner(item.getKey(), "ChangeToConfCtrl", command);
					}

					return true;
				}
			} 
			return false;
		} 
		case 0: //NSS_ConfMode::kNormalMode
		{
			if( this.m_ConferenceControlMode == 0 )
			{
				HashMap<String , Object> datas = new HashMap<String , Object>();
				datas.put( "VALUE",  new Integer(1) );
				NotificationManager notificationManager = NotificationManager.defaultNotificationManager();
				notificationManager.PostNotification("PM_Desktop_SupportMultiCast", datas);
				return true;
			} else if (this.m_ConferenceControlMode == 2) {
				if (PMConferenceHost.defaultConferenceHost().SetHostAsAdmin(false)) {
					HashMap<String, Object> datas = new HashMap<String, Object>();
					datas.put("VALUE", Integer.valueOf(1));
					NotificationManager notificationManager = NotificationManager.defaultNotificationManager();
					notificationManager.PostNotification("PM_Desktop_SupportMultiCast", datas);

					setConferenceControlMode(aMode);

					HashMap<String, Object> command = new HashMap<String, Object>();
					LinkedHashMap<String, Object> allJoiner = this.joinersSnapshot();
					Iterator<Map.Entry<String, Object>> iter = allJoiner.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Object> item = iter.next();
						this.SendCMD2Joiner(item.getKey(), "ChangeToNormal", command);
					}

					return true;
				}
			}
		} default:
		{
			return false;
		}
		}
	}

	public boolean SetInformWall(IInformWall informWall) {
		return m_InformWallManager.SetInformWall(informWall);
	}

	public void SetInformWallWindowClass(Class<?> infoWallClass)
	{
		m_InformWallWindowClass = infoWallClass;
	}
	
	@Override
	public boolean SetOperation(PMOperation operation, int OPProtocolType)
	{
		String opName = operation.GetOperationName();
		// The operation name must be non-null. Registering again for the same protocol type
		// replaces the earlier operation, and unknown names are ignored while still returning
		// true.
		if( opName.equals( "PMDT_OP_SendHIDEvent" ) )
		{
			this.m_HIDOperations.put( OPProtocolType , operation );
		}
		if( opName.equals( "PMDT_OP_SendHIDEvent_Attribute" ) )
		{
			this.m_HIDAttributes.put( OPProtocolType , operation );
		}
		if( opName.equals( "PM_OP_AirView_Control" ) )
		{
			this.m_AirViewOperation = operation;
		}
		
		return true;
	}

	public void SetStandbyWindowClass(Class<?> standbyWinClass)
	{
		m_StandbyWindowClass = standbyWinClass;
	}

	/**
	 * 显示入驻屏；非主线程调用时派发到主线程执行并同步等待结果。
	 */
	public boolean ShowInformWall(){
		Logger.OutputLog(2, "NSSService.ShowInformWall");
		// When the window is already shown and not parked, returns true without touching the main
		// thread.
		if (m_InformWallWindow != null && !m_InformWallParked)
			return true;

		// Runs inline on the main thread for the same reason as in ReleaseDisplayView: a post that
		// the current thread must run cannot be waited on.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			ParameterHelper.Out<Boolean> isOK = new ParameterHelper.Out<>(true);
			execShowInformWall(isOK);
			return isOK.get();
		}

		PMSyncEvent CallFinishedEvent = new PMSyncEvent();
		ParameterHelper.Out<Boolean> isOK = new ParameterHelper.Out<>(true);
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		mainHandler.post( new Runnable() {
			@Override public void run() {
				execShowInformWall(isOK);
				CallFinishedEvent.doNotify();
			}
		});
		CallFinishedEvent.doWait();/**VERYIMPORTANT! This is sync call! In activity's main thread**/

		return isOK.get();
	}

	/**
	 * Return codes: 0 started, -6 joiner already has a display, -7 another offer job is pending,
	 * -8 rejected by AirPlay exclusivity or by the concurrency limit with overwriting disabled.
	 */
	public int StartMirror(final NSSHostJoiner joiner) {
		//1. is there any current presenters?
		//2. Need limit the max presenter?
		ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
		ArrayList<NSPlaybackDevice> devs = GetCurrentPlaybackDevices();
		Logger.OutputLog(2, "[MATRIX] StartMirror presenters: " + presenters.size() + " playback_devs" + devs.size());
		
		if( joiner.DisplayID >= 0 )
		{
			return -6;
		}
		
		if( this.m_pOfferJob != null )
		{
			return -7;
		}
		
		if( this.m_Setting.AirplayexclusiveMode() == 0 )
		{
			if( presenters.size() == 1 && presenters.get( 0 ).JoinerID.startsWith( "AirPlay" ) )
			{
				return -8;
			}
		}
		
		int totalMirrorStreamsToStop = presenters.size();
		// Presenters and playback devices share one limit. With a limit of 4, three presenters and
		// one device already reach it, so one source is stopped. Only one source is stopped per
		// call.
		if(  totalMirrorStreamsToStop + devs.size() >= this.m_Setting.MaxConcurrentPresenter() )
		{
			if( !this.m_Setting.OverwriteEnable() )
			{
				return -8;
			}
			NSSHostJoiner longestPresenter =  GetLongestPresenter(presenters);
			NSPlaybackDevice longestDevice =  GetLongestPlaybackDevice(devs);
			if( longestPresenter != null && longestDevice != null )
			{
				// The source with the smaller LastPresentTime is stopped; on a tie the playback
				// device is stopped.
				if( longestPresenter.LastPresentTime < longestDevice.LastPresentTime )
				{
					//stop the longest presenter
					this.StopMirror(longestPresenter, true);
				}
				else
				{
					//stop the longest playback device
					longestDevice.Stop();
				}
			}
			else if( longestPresenter != null && longestDevice == null )
			{
				//stop the longest presenter
				this.StopMirror(longestPresenter, true);
			}
			else if( longestPresenter == null && longestDevice != null )
			{
				//stop the longest playback device
				longestDevice.Stop();
			}
		}
		
		//Create offer job
		
		HashMap<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("NextName", joiner.JoinerID);
		arguments.put("FeatureID", Short.valueOf((short) 1));
		
		{
			NSSOfferJob job = new NSSOfferJob();
			job.Init("NS_CMD_Transfer", null, this);
			// The job is stored before DoJob, so any call arriving meanwhile sees a pending job
			// and returns -7.
			this.m_pOfferJob = job;
		}
		
		m_pOfferJob.DoJob(arguments);
		return 0;
	}

	/**
	 * 发起 RTSP 传屏：以 NextName / FeatureID 创建传屏任务。
	 *
	 * @param rtspUrl 作为 NextName 发送的地址
	 * @return 0 成功；其他值为错误码
	 */
	public int StartRtspMirror(String rtspUrl, int featureID) {
		// Unlike StartMirror, the pending-job check comes first, and a full limit without
		// overwrite returns 11 rather than -8. FeatureID is sent as an Integer here but as a Short
		// in StartMirror.
		if (this.m_pOfferJob != null) {
			Logger.OutputLog(4, "StartRtspMirror Failed -- kNSS_ErrorCode_OtherTaskInprogress, " + rtspUrl + ", " + featureID);
			return -7;
		}

		ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
		ArrayList<NSPlaybackDevice> devs = GetCurrentPlaybackDevices();

		//Check 1. AirPlay exclusive mode
		if (this.m_Setting.AirplayexclusiveMode() == 0) {
			if (presenters.size() == 1 && presenters.get(0).JoinerID.startsWith("AirPlay")) {
				return -8;//turn down
			}
		}

		//Check 2. Make sure the concurrent limitation
		int totalMirrorStreamsToStop = presenters.size();
		if (totalMirrorStreamsToStop + devs.size() >= this.m_Setting.MaxConcurrentPresenter()) {
			if (!this.m_Setting.OverwriteEnable()) {
				Logger.OutputLog(4, "StartRtspMirror Failed -- kPMSError_PeerNotAccept_JoinerExist, " + rtspUrl + ", " + featureID);
				return 11;
			}
			NSSHostJoiner longestPresenter = GetLongestPresenter(presenters);
			NSPlaybackDevice longestDevice = GetLongestPlaybackDevice(devs);
			if (longestPresenter != null && longestDevice != null) {
				if (longestPresenter.LastPresentTime < longestDevice.LastPresentTime) {
					this.StopMirror(longestPresenter, true);
				} else {
					longestDevice.Stop();
				}
			} else if (longestPresenter != null && longestDevice == null) {
				this.StopMirror(longestPresenter, true);
			} else if (longestPresenter == null && longestDevice != null) {
				longestDevice.Stop();
			}
		}

		HashMap<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("NextName", rtspUrl);
		arguments.put("FeatureID", Integer.valueOf(featureID));

		NSSOfferJob job = new NSSOfferJob();
		job.Init("NS_CMD_Transfer", null, this);
		this.m_pOfferJob = job;

		m_pOfferJob.DoJob(arguments);

		Logger.OutputLog(2, "StartRtspMirror Success -- kNSS_ErrorCode_Success, " + rtspUrl + ", " + featureID);
		return 0;
	}

	public int StopAllMirror() { return stopAllMirrorImpl(false, true); }

	/**
	 * HDMI 信号丢失后停止 HDMI 媒体。
	 */
	public void StopHDMIMediaAfterSignalLoss() {
		StopMediaInternal("HDMI", -1, true);
	}
	
	/**
	 * 停止指定来源的媒体输出。
	 * @param joinerID Presenter JoinerID
	 * @param viewID 视图ID
	 */
	public void StopMedia(final String joinerID, final int viewID) {
		StopMediaInternal(joinerID, viewID, false);
	}

	public int StopMirror(final NSSHostJoiner joiner) {
		
		if( this.m_pOfferJob != null )
		{
			return -7;
		}
		
		//Create offer job
		
		HashMap<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("JoinerID", joiner.JoinerID);
		// Feature 2048 is stopped as 2048; every other feature is stopped as 1.
		arguments.put("FeatureID", Integer.valueOf(joiner.CurrentFeatureID != 2048 ? 1 : 2048));
		
		{
			NSSOfferJob job = new NSSOfferJob();
			job.Init("NSS_CMD_StopFeature", null, this);
			// The stop session is captured before the job becomes the current one.
			captureStopSessionForJob(job, joiner.JoinerID, joiner);
			this.m_pOfferJob = job;
		}
		
		m_pOfferJob.DoJob(arguments);
		return 0;
	}

}
