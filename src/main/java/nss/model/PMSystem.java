/*
 * Starts up and owns the player side: it pushes configuration into the notification system,
 * creates and initialises the player, logs into the LAN domain, and then reacts to domain-status
 * and belongings-scan notifications. The domain handle arrives asynchronously through OnNotified
 * and gates the probe calls. Scan reports go to an optional observer and are turned into belonging
 * records. It also serves as the "GUIThreadExecutor", running operations on the main thread. The
 * constructor reads the loaded settings and g_HostName, so Init and SetHostName take effect only
 * if called before construction.
 */
package nss.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import nss.Vendor.SdkWrapper;
import nss.translator.PMDesktop.DisplayManager;
import nss.translator.PMPlayer.BelongingsManager;
import nss.translator.PMPlayer.BelongingsRecord;
import nss.translator.PMPlayer.PMCommandManager;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperation;
import nss.translator.common.PMOperationExecutor;
import nss.translator.common.PMOperationManager;
import nss.utils.Logger;
import nss.utils.PMSyncEvent;

public class PMSystem implements PMNotification, PMOperationExecutor {
    public PMPlayerAndroid m_PMPlayer = null;
    public BelongingsScanObserver m_BelongingsScanObserver = null;
    /**
     * 0 means no LAN domain session. It is set only by a domain-status notification with STATE 1,
     * and later states do not clear it.
     */
    public long m_DomainHandle = 0;
    public BelongingsManager m_BelongingsManager;
    public PMCommandManager m_CommandManager;

    /**
     * Assigned at the end of the constructor, so GetDefaultPMSystem returns null until a
     * constructor completes and again after ReleaseDefaultPMSystem.
     */
    static PMSystem g_PMSystem = null;
    static String g_HostName;
    static String g_DisplayVersionNumber = "";
    private static final String PM_EXECUTOR_GUITHREAD_OP_PROCESSHIDEVENT = "ProcessHIDEvent";
	
	public PMSystem(String logFileName) {
		// Skipped when LoadModule or LoadModule2 has already run, for example through Init.
		if (!m_bModuleLoaded) {
			LoadModule();
		}
		NotificationManager nm = NotificationManager.defaultNotificationManager();
		// One map is reused and cleared before each post, so each notification is sent with a
		// single VALUE entry.
		HashMap<String, Object> pm = new HashMap<String, Object>();
		
		if (logFileName != null && !logFileName.equals("")) {
			pm.put("VALUE", logFileName);
			nm.PostNotification("PM_Player_Config_LogFile", pm);
		}
		
		pm.clear();
		pm.put("VALUE", 1);
		// These configuration notifications are all posted before the player is created and
		// initialised below.
		nm.PostNotification("PM_LanDomain_Config_AdvProtocol", pm);

		if (AppSetting.GetDefaultSetting().isUdpSupport()) {
    		pm.clear();
    		pm.put("VALUE", 1);
    		nm.PostNotification("PM_LanDomain_Config_UdpChannelAccept", pm);
		}
		boolean bEnableAirView = AppSetting.GetDefaultSetting().EnableAirView();
		int AirView_Width = AppSetting.GetDefaultSetting().AirView_Width();
		int AirView_Height = AppSetting.GetDefaultSetting().AirView_Height();
		int AirView_Quality = AppSetting.GetDefaultSetting().AirView_Quality();
		pm.clear();
		pm.put("VALUE", bEnableAirView);
		nm.PostNotification("AirView_Enable", pm);
		pm.clear();
		pm.put("VALUE", AirView_Width);
		nm.PostNotification("AirView_Width", pm);
		pm.clear();
		pm.put("VALUE", AirView_Height);
		nm.PostNotification("AirView_Height", pm);
		pm.clear();
		pm.put("VALUE", AirView_Quality);
		nm.PostNotification("AirView_Quality", pm);

        pm.clear();
        pm.put("VALUE", SdkWrapper.isJector() || SdkWrapper.isGeneTouch());
        nm.PostNotification("AssignDrawingColor_Enable", pm);

		m_PMPlayer = new PMPlayerAndroid();
		if (AppSetting.GetDefaultSetting().geti3v4Software())
			PMPlayerAndroid.ChangePMProtocolVersionMinor(9);
		g_DisplayVersionNumber = AppSetting.GetDefaultSetting().getDisplayVersionNumber();
		m_PMPlayer.Init(g_HostName, g_DisplayVersionNumber);

		m_BelongingsManager = m_PMPlayer.GetBelongingsManager();
		m_CommandManager = m_PMPlayer.GetCommandManager();
		// The status listener is registered before LoginDomain, so the notification name given to
		// the login is already routed to OnNotified.
		nm.AddNotification("PM_Notification_Domain_Status_Changed", this);
		m_PMPlayer.LoginDomain("LiveDomain_Lan", AppSetting.LanDomainUserName, AppSetting.LanDomainUserPassword, "PM_Notification_Domain_Status_Changed");
		nm.AddNotification("PM_Notification_Belongings_Scan_Status", this);

		PMOperationManager pmoperationManager = PMOperationManager.defaultOperationManager();
		pmoperationManager.RegisterExecutor("GUIThreadExecutor", this);
		
		// Published only after the player, its managers and all registrations are in place.
		g_PMSystem = PMSystem.this ;
	}

    public static PMSystem GetDefaultPMSystem() {
    	return g_PMSystem;
    }
    
    public static void Init(String m_HostName, Context mainContext) {
		DisplayManager.CreateDefaultDisplayManager(mainContext);
		AppSetting setting = AppSetting.GetDefaultSetting();
		setting.setHostName(m_HostName);
		// Settings are reset to defaults first, then LoadSetting applies the stored values on top
		// of them.
		AppSetting.Reset2Default(setting);
		AppSetting.LoadSetting(setting, mainContext, new NSSConfigParser(mainContext));
		PMSystem.LoadModule2();
    }

	private static boolean m_bModuleLoaded = false;

	public static void LoadModule() {
		PMPlayerAndroid.LoadModule();
		m_bModuleLoaded = true;
	}
	
	public static void ReleaseDefaultPMSystem() {
		if (g_PMSystem != null)
			g_PMSystem = null;
	}

	public static void LoadModule2() {
		PMPlayerAndroid.LoadModule2();
		m_bModuleLoaded = true;
	}

	public static void SetHostName(String _HostName) {
		g_HostName = _HostName;
	}
	
	@Override
	public void ExecOperation(PMOperation theOperation, boolean WaitForComplete) {
		if (theOperation.DoesExecutorDef()
				&& !theOperation.GetOperationName().equals(PM_EXECUTOR_GUITHREAD_OP_PROCESSHIDEVENT)) {
			// ProcessHIDEvent is the only executor-defined operation this executor runs; any other
			// is returned with an error rather than left pending.
			HashMap<String, Object> mapReturn = new HashMap<String, Object>();
			mapReturn.put("ErrorCode", -1);
			theOperation.ReturnOperation(mapReturn);
		} else {
			// On the main thread the operation runs inline. Otherwise it is posted to the main
			// looper, and when WaitForComplete is true the calling thread blocks on
			// CallFinishedEvent until the posted task has run.
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				theOperation.ExecOperation();
			} else {
				final AtomicBoolean bReturnError = new AtomicBoolean(false);
				final PMSyncEvent CallFinishedEvent = new PMSyncEvent();
				Handler h = new Handler(Looper.getMainLooper());
				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (bReturnError.get()) {
							HashMap<String, Object> mapReturn = new HashMap<String, Object>();
							mapReturn.put("ErrorCode", -1);
							theOperation.ReturnOperation(mapReturn);
						} else {
							theOperation.ExecOperation();
						}
						// Notified after either branch, so a waiting caller is released once the
						// task has run.
						CallFinishedEvent.doNotify();
					}
				};
				h.post(r);
				if (WaitForComplete)
					CallFinishedEvent.doWait();
			}
		}
	}

	/**
	 * This executor accepts none of these requests; each returns false.
	 */
	public boolean ExecSelfOperation(String OperationName,
			HashMap<String, Object> Msg, HashMap<String, Object> UserData) {
		return false;
	}

	public boolean RemoveOperation(int OperationDefID) {
		return false;
	}

	public boolean SetOperation(PMOperation o, int OperationDefID) {
		return false;
	}

	public long GetLiveDomainHandle(String DomainName)
	{
		// Only "LiveDomain_Lan" has a handle. Any other name, and this name before a STATE 1
		// notification arrives, yields 0.
		if ("LiveDomain_Lan".equals(DomainName))
			return m_DomainHandle;
		else
			return 0;
	}
	
	@Override
	public void OnNotified(String NotifyName, HashMap<String, Object> NotifyData) {
		// Only the two notification names registered in the constructor are handled; any other
		// name is ignored.
		if (NotifyName.equals("PM_Notification_Domain_Status_Changed")) {
			this.OnLanDomainStatusChange(NotifyData);
			return ;
		}
		if (NotifyName.equals("PM_Notification_Belongings_Scan_Status")) {
			this.OnBelongingsScanReport(NotifyData);
			return ;
		}
	}

  private void OnLanDomainStatusChange(HashMap<String, Object> notifyData) {
		// Unboxing requires STATE to be present; a notification without it throws
		// NullPointerException.
		int state = (Integer)notifyData.get("STATE");
		switch (state) {
		case 1:
			m_DomainHandle = (Long) notifyData.get("DOMAINHANDLE");
			break;
		default:
			break;
		}
	}

	private void OnBelongingsScanReport(HashMap<String, Object> notifyData) {
		int Status = (Integer) notifyData.get("Status"), NotifyReason = 0;
		// Statuses 0, 2, 3 and 5 are progress reports that set NotifyReason. Unknown statuses
		// return before the observer is told anything.
		switch (Status) {
		case 0:
			Logger.OutputLog(Log.VERBOSE, "Domain Scan Start");
			NotifyReason = 1;
			break;
		case 1:
			// carries a belonging record, handled below
			break;
		case 2:
			Logger.OutputLog(Log.VERBOSE, "Domain Scan stopped");
			NotifyReason = 1;
			break;
		case 4:
			Logger.OutputLog(Log.VERBOSE, "Domain probing Inprogress");
			break;
		case 5:
			Logger.OutputLog(Log.VERBOSE, "Domain probing Stopped, change UI");
			NotifyReason = 1;
			break;
		case 3:
			Logger.OutputLog(Log.VERBOSE, "Domain probing Start, change UI");
			NotifyReason = 1;
			break;
		default:
			return ;
		}
		// The observer hears every known status, including the record-bearing ones, before any
		// record is built.
		if (this.m_BelongingsScanObserver != null) {
			this.m_BelongingsScanObserver.OnScanEvent(Status);
		}
		// Only statuses that leave NotifyReason at 0, which are 1 and 4, go on to be parsed as a
		// record.
		if (NotifyReason != 0)
			return ;
		// Every key is read with a cast or toString, so a report missing any key read through
		// toString fails with NullPointerException.
		BelongingsRecord br = new BelongingsRecord();
		br.setM_bValid(true);
		br.setM_SupportedFeatures((Integer) notifyData.get("m_SupportedFeatures"));
		br.setM_WantedFeature((Integer) notifyData.get("m_WantedFeature"));
		br.setM_Name(notifyData.get("m_Name").toString());
		br.setM_Password(notifyData.get("m_Password").toString());
		br.setM_Address(notifyData.get("m_Address").toString());
		br.setM_Options(notifyData.get("m_Options").toString());
		br.setM_Port((Integer) notifyData.get("m_Port"));
		br.setM_DeviceType((Integer) notifyData.get("m_DeviceType"));
		br.setM_DiscoveringState((Integer) notifyData.get("m_DiscoveringState"));
		br.setM_CommWay((Integer) notifyData.get("m_CommWay"));
		br.setM_Attr((Integer) notifyData.get("m_Attr"));
		br.setM_UID(notifyData.get("m_UID").toString());
		br.setM_MAC(notifyData.get("m_MAC").toString());
		br.setJid(notifyData.get("jid").toString());
		br.setServerType(notifyData.get("serverType").toString());
		br.setXmppSupport((Boolean) notifyData.get("xmppSupport"));
		br.setXfOptions((Integer) notifyData.get("xfOptions"));
		br.setWanIP((Integer) notifyData.get("wanIP"));
		br.setWanAuthPort((Integer) notifyData.get("wanAuthPort"));
		br.setWanAudioPort((Integer) notifyData.get("wanAudioPort"));
		br.setWanVideoPort((Integer) notifyData.get("wanVideoPort"));
		br.setDomainHandle((Long) notifyData.get("DomainHandle"));
		br.setM_Version((Integer) notifyData.get("m_Version"));
		// A discovering state of 1 adds the record through the observer, 0 removes it, and other
		// states are ignored; nothing happens when there is no observer.
		if (br.m_DiscoveringState() == 1) {
			if (this.m_BelongingsScanObserver != null) {
				this.m_BelongingsScanObserver.addDiscoverBelongingRecord(br);
			}
		} else if (br.m_DiscoveringState() == 0) {
			if (this.m_BelongingsScanObserver != null) {
				this.m_BelongingsScanObserver.delDiscoverBelongingRecord(br);
			}
		}
	}

	public boolean ProbeBelonging(BelongingsRecord br) {
		// Returns false without probing until the domain handle has arrived; otherwise the record
		// is stamped with the current handle first.
		if (this.m_DomainHandle == 0)
			return false;
		br.setDomainHandle(m_DomainHandle);
		return this.m_BelongingsManager.ProbeBelonging(br);
	}

	public boolean StartProbeLanDomain() {
		if (this.m_DomainHandle == 0)
			return false;
		this.m_BelongingsManager.StartProbeDomain(m_DomainHandle);
		return true;
	}

	public boolean StartScanBelongings() {
		// Unlike the probe calls, this needs no domain handle and always reports true.
		this.m_BelongingsManager.StartScanBelongings();
		return true;
	}

	public void StopProbeLanDomain() {
		if (this.m_DomainHandle == 0)
			return ;
		this.m_BelongingsManager.StopProbeDomain(m_DomainHandle);
	}

	public void StopScanBelongings() {
	   this.m_BelongingsManager.StopScanBelongings();
	}

}
