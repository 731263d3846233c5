package nss.model;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import helpers.HIDEventSender;
import nss.Vendor.SdkWrapperAvaA10;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMDisplayViewManager;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.translator.common.PMOperationManager;
import nss.utils.Logger;
import nss.utils.MainLooperAssistant;
import nss.utils.PMSyncEvent;
import nss.utils.SystemInspector;

public class NSSService implements PMConferenceObserver,
        PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification {

    // common
    private Object m_csJoiner = new Object();
    private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap();
    private final HashMap<NSSOfferJob, StopSessionToken> m_StopSessionsByJob = new HashMap<NSSOfferJob, StopSessionToken>();
    /**
     * Newest stop token per joiner id. OnStopJobFinish rejects any token that is not the one
     * stored here.
     */
    private final HashMap<String, StopSessionToken> m_LatestStopSessions = new HashMap<String, StopSessionToken>();
    /**
     * Tokens of stops that passed every check in OnStopJobFinish, keyed by joiner id.
     */
    private final HashMap<String, StopSessionToken> m_StopFeatureCompletedJoiners = new HashMap<String, StopSessionToken>();
    /**
     * Joiners on their way out. A stop whose joiner appears here is not recorded as completed.
     */
    private final HashMap<String, NSSHostJoiner> m_LeavingJoiners = new HashMap<String, NSSHostJoiner>();
    private int m_WorkingCallError = 0;
    AtomicBoolean m_CMDReturnEvent = new AtomicBoolean(false);
    AppSetting m_Setting = null;
    private final Object m_StopMirrorWaitersLock = new Object();
    /**
     * Guarded by m_StopMirrorWaitersLock, not m_csJoiner. OnStopJobFinish removes a job's latch
     * and counts it down.
     */
    private final HashMap<NSSOfferJob, CountDownLatch> m_StopMirrorWaiters = new HashMap<NSSOfferJob, CountDownLatch>();
    /**
     * Starts true. OnTransferJobFinish sets it back to true when a transfer fails.
     */
    private AtomicBoolean m_PresenterJobCompleteEvent = new AtomicBoolean(true);

    // service
    static volatile NSSService g_NSSService = null;
    String m_AdminName = "";
    int m_ConferenceControlMode = 0;
    NSSServiceDelegate m_ServiceDelegate = null;
    public NSInformWallManager m_InformWallManager = null;

    @SuppressWarnings("unchecked")
    private void OnRemoveJoinerStatusObserver(final HashMap<String, Object> gInData, final HashMap<String, Object> gOutData) {
        Logger.OutputLog(2, "Command - RemoveJoinerStatusObserver");

        // The caller blocks until the posted runnable signals. Both exit paths notify, including
        // an unknown observer id, so the wait always ends.
        final PMSyncEvent CallFinishedEvent = new PMSyncEvent();
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String JID = (String)gInData.get("ObserverID");
                synchronized (m_csJoiner) {
                    if (null == m_Joiners.get(JID)) {
                        CallFinishedEvent.doNotify();
                        return;
                    }
                    NSSHostJoiner Joiner = (NSSHostJoiner)m_Joiners.get(JID);
                    Joiner.ObserveJoinerStatus(false);
                }
                CallFinishedEvent.doNotify();
            }
        });

        CallFinishedEvent.doWait();
    }

    @SuppressWarnings("unchecked")
    private void OnResetAdmPassword(HashMap<String, Object> InData, HashMap<String, Object> OutData)
    {
        Logger.OutputLog(2, "Command - OnResetAdmPassword");

        // Clear admin password from Joiner
        HashMap<String, Object> IssueData = new HashMap<String, Object>();
        // The joiner side is reset first, then the host copy. The host copy goes back to the same
        // default SetupAdminPassword uses when settings are absent, so the two sides agree.
        PMConferenceHost.defaultConferenceHost().Command("ResetAdminPassword", IssueData, null);

        // Clear admin password from Host
        if (m_Setting != null) {
            m_Setting.setAdminPWD("adminpwd");
        }
    }

    @SuppressWarnings("unchecked")
    private void OnSetAdmPassword(HashMap<String, Object> InData, HashMap<String, Object> OutData)
    {
        Logger.OutputLog(2, "Command - OnSetAdmPassword");

        // Set admin password to Joiner
        String AdmPassword = (String)InData.get("Password");
        HashMap<String, Object> IssueData = new HashMap<String, Object>();
        IssueData.put("PM_PBC_CMD_Set_Host_Password", AdmPassword);
        PMConferenceHost.defaultConferenceHost().Command("SetAdminPassword", IssueData, null);

        // Set admin password to Host
        if (m_Setting != null) {
            // The host copy is updated only when settings are loaded; the joiner command is sent
            // regardless.
            m_Setting.setAdminPWD(AdmPassword);
        }
    }

    private void OnSetWallLayoutReturn(HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(2, "NSSService.OnSetWallLayoutReturn");
        // The (Integer) cast unboxes, so a missing ErrorCode throws here. The error is stored
        // before the flag is raised, so a waiter that sees the flag reads this call's error.
        m_WorkingCallError = (Integer)gInData.get("ErrorCode");
        m_CMDReturnEvent.set(true);
        // Post a no-op so the main looper wakes up
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void OnStartWallRenderingReturn(HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(2, "OnStartWallRenderingReturn");
        m_WorkingCallError = (Integer)gInData.get("ErrorCode");
        m_CMDReturnEvent.set(true);
        // Post a no-op so the main looper wakes up
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void OnStopWallRenderingReturn(HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(2, "OnStopWallRenderingReturn");
        m_WorkingCallError = (Integer)gInData.get("ErrorCode");
        m_CMDReturnEvent.set(true);
        // Post a no-op so the main looper wakes up
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void OnTransferJobFinish(final NSSOfferJob JobRef, int ErrorCode, final HashMap<String, Object> InData)
    {
        // On success with a display assigned, the joiner named by NextName takes over that display
        // and gets its present time stamped.
        if (ErrorCode == 0) {
            if (JobRef.m_DisplayID != -1) {
                HashMap<String, Object> JobParameters = JobRef.GetJobParameters();
                String nextName = "";
                if (JobParameters.containsKey("NextName")) {
                    nextName = (String)JobParameters.get("NextName");
                }
                if (nextName != "") {
                    NSSHostJoiner NextJoiner = (NSSHostJoiner) m_Joiners.get(nextName);
                    NextJoiner.DisplayID = JobRef.m_DisplayID;
                    NextJoiner.LastPresentTime = System.currentTimeMillis();
                }
            }
        }
        else {
            // On failure the presenter-job event is set back to true. In control mode 1 the admin
            // is also told to clear its UI.
            m_PresenterJobCompleteEvent.set(true);
            if (m_ConferenceControlMode == 1) {
                HashMap<String, Object> JobParameters = JobRef.GetJobParameters();
                String FeatureName = "";
                String CurrName = "";
                // Either name stays empty if its key is missing or the lookup throws; the admin
                // update is still sent.
                try {
                    FeatureName = JobParameters.containsKey("FeatureID") ? FeatureID2Name((Integer)JobParameters.get("FeatureID")) : "";
                    CurrName = JobParameters.containsKey("NextName") ? (String)JobParameters.get("NextName") : "";
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                HashMap<String, Object> KData = new HashMap<String, Object>();
                KData.put("Presenter", CurrName);
                KData.put("FeatureName", FeatureName);
                SendCMD2Admin("UpdateAdmUIStop", KData);
            }

            Logger.OutputLog(4, "Transfer failed! error:" + ErrorCode);
        }
    }

    /**
     * Settles a finished stop job. The job's token is always removed, so each token is judged
     * once. The first failed check gives the block reason, and the stop counts as completed only
     * when every check passes.
     */
    private void OnStopJobFinish(NSSOfferJob JobRef, int ErrorCode, final HashMap<String, Object> InData)
    {
        synchronized (m_csJoiner) {
            String stopBlockReason = null;
            StopSessionToken token = m_StopSessionsByJob.remove(JobRef);
            if (ErrorCode != 0) {
                stopBlockReason = "stop_job_failed";
            } else if (token == null) {
                stopBlockReason = "no_session_at_stop_boundary";
            } else if (m_LatestStopSessions.get(token.joinerId) != token) {
                stopBlockReason = "stop_request_superseded";
            } else if (g_NSSService != this
                    || m_Joiners.get(token.joinerId) != token.joiner
                    || m_LeavingJoiners.get(token.joinerId) == token.joiner
                    || token.joiner.isDisconnected()) {
                stopBlockReason = "joiner_replaced_or_left";
            } else if (token.joiner.stateGeneration() != token.generation) {
                stopBlockReason = "feature_generation_changed";
            } else if (token.joiner.m_hFeatureDT != token.handle
                    && (token.joiner.m_hFeatureDT != 0L
                    || token.joiner.FeatureStatus() != NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue())) {
                stopBlockReason = "feature_handle_changed";
            }

            if (stopBlockReason == null) {
                token.completedAtMs = System.currentTimeMillis();
                m_StopFeatureCompletedJoiners.put(token.joinerId, token);
            }

            // Diagnostics: a successful stop whose token no longer matches the live joiner
            if (ErrorCode == 0 && token != null) {
                NSSHostJoiner current = (NSSHostJoiner) m_Joiners.get(token.joinerId);
                if (current != null && current != token.joiner) {
                    Logger.OutputLog(3,
                            "Successful-stop token for joiner " + token.joinerId
                            + " belongs to a replaced joiner object (token=" + System.identityHashCode(token.joiner)
                            + ", current=" + System.identityHashCode(current) + ").");
                } else if (current == token.joiner && !token.joiner.isDisconnected()
                        && m_LeavingJoiners.get(token.joinerId) != token.joiner) {
                    boolean sessionMatches = token.joiner.stateGeneration() == token.generation
                            && (token.joiner.m_hFeatureDT == token.handle
                            || token.joiner.m_hFeatureDT == 0L && token.joiner.FeatureStatus()
                            == NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue());
                    if (!sessionMatches) {
                        Logger.OutputLog(3,
                                "Successful-stop token for joiner " + token.joinerId
                                + " no longer matches its feature session (object="
                                + System.identityHashCode(token.joiner) + ", token handle=0x"
                                + Long.toHexString(token.handle) + ", current handle=0x"
                                + Long.toHexString(token.joiner.m_hFeatureDT) + ", token generation="
                                + token.generation + ", current generation=" + token.joiner.stateGeneration()
                                + ").");
                    }
                }
            }
        }

        if (ErrorCode != 0) {
            Logger.OutputLog(4, "Stop failed! error:" + ErrorCode);
        }

        // The waiter lock is taken after m_csJoiner has been released, so the two locks are never
        // nested here. The latch is released on failure too, so a waiter on this job does not stay
        // blocked.
        synchronized (m_StopMirrorWaitersLock) {
            CountDownLatch waiter = m_StopMirrorWaiters.remove(JobRef);
            if (waiter != null) {
                waiter.countDown();
            }
        }
    }

    /**
     * PMSystem is stopped and released only when this service owns it. The player service is
     * stopped before the system is released. The other defaults are released even when no service
     * exists, and the global is cleared last.
     */
    public static void ReleaseDefaultNSSService() {
        if (g_NSSService != null && g_NSSService.m_bOwnPMS) {
            PMSystem.GetDefaultPMSystem().m_PMPlayer.StopService();
            PMSystem.ReleaseDefaultPMSystem();
        }

        PMConferenceHost.ReleaseDefaultConferenceHost();
        PMDisplayViewManager.ReleaseDefaultDisplayViewManager();

        PMOperationManager.ReleaseDefaultOperationManager();

        NSInformWallManager.ReleaseDefaultInformWallManager();

        g_NSSService = null;
    }

    /**
     * Returns false when the admin name has no playback controller; otherwise returns the result
     * of the peer command.
     */
    private boolean SendCMD2Admin(String Cmd, HashMap<String, Object> InData) {
        PMPlaybackController AdmPBC = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(m_AdminName);
        if (AdmPBC == null) {
            return false;
        }
        return AdmPBC.IssueCommand2Peer(Cmd, InData, null, 0);
    }

    private boolean SendCMD2Joiner(String JoinerID, String Cmd, HashMap<String, Object> InData) {
        PMPlaybackController JoinerPBC = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(JoinerID);
        if (null == JoinerPBC)
            return false;

        return JoinerPBC.IssueCommand2Peer(Cmd, InData, null, 0);
    }

    private void SetPreference() {
        // One map is reused for every notification, so it is cleared before each new set of keys.
        // Otherwise leftover keys would be posted along with the next notification.
        HashMap<String, Object> KData = new HashMap<String, Object>();
        NotificationManager nm = NotificationManager.defaultNotificationManager();
        ConfigVideoPipeline();
        KData.clear();
        KData.put("VALUE", 28470);
        nm.PostNotification("PM_Desktop_SupportOptions", KData);

        KData.clear();
        KData.put("VALUE", true);
        nm.PostNotification("PM_VS_EnableVideoStreamResize", KData);
        
        KData.clear();
        if(m_Setting.AllowAirplay() && m_Setting.EnableAirplay())
            KData.put("VALUE", true);
        else
            KData.put("VALUE", false);
        nm.PostNotification("AirplayService_Enable", KData);

        KData.clear();
        KData.put("DeviceName", PMPlayerAndroid.getDeviceRepresentName());
        KData.put("MacAddress", "auto");
        KData.put("IPAddress", "auto");
        AppSetting.GetDefaultSetting().SOC_SDK();
        boolean isD10 = SdkWrapperAvaA10.IsThisModel();
        // The model checked by IsThisModel reports 3840x2160; all others report 1920x1080.
        KData.put("ScreenWidth", isD10 == true ? 3840 : 1920);
        KData.put("ScreenHeight", isD10 == true ? 2160 : 1080);
        if(m_Setting.AllowAirplayPasscode())
            KData.put("EnablePassCode", true);
        
        if(isD10 || m_Setting.Testairplayonly() == 0)
            KData.put("EnableYoutube", true);
        
        KData.put("ExclusiveMode", m_Setting.AirplayexclusiveMode());
        nm.PostNotification("AirplayService_Attributes", KData);
        KData.clear();
        // Chromecast is on only when it is allowed, enabled, and GoogleCastMode is 0.
        if(m_Setting.AllowChromecastReceiver() && m_Setting.EnableChromecastReceiver())
        {
            if(m_Setting.GoogleCastMode() == 0)
                KData.put("VALUE", true);
            else
                KData.put("VALUE", false);
        }
        else
        {
            KData.put("VALUE", false);
        }
        nm.PostNotification("ChromecastService_Enable", KData);

        KData.clear();
        if(m_Setting.AllowRTSP())
            KData.put("VALUE", true);
        else
            KData.put("VALUE", false);
        nm.PostNotification("RTSPService_Enable", KData);
        String verstr = m_ServiceDelegate.GetPackageVersion();
        KData.clear();
        KData.put("DeviceName", PMPlayerAndroid.getDeviceRepresentName());
        KData.put("Verson",verstr);
        KData.put("Company", m_Setting.Company());
        KData.put("Product", m_Setting.Product());
        nm.PostNotification("RTSPService_Attributes", KData);
        String vendor = m_Setting.SOC_SDK();
        // This render override applies only to that SoC string, matched case-insensitively, and
        // only with UFHD enabled.
        if(vendor.equalsIgnoreCase("rtk1295_android6") && m_Setting.EnableUFHD()){
            KData.clear();
            KData.put("VALUE", "NSIW_VideoRenderAN6_rtk1295");
            nm.PostNotification("InformWall_VideoRender_Name", KData);
        }

        if(AppSetting.GetDefaultSetting().getPureSoftware() && vendor.equalsIgnoreCase("generic")) {
            KData.clear();
            int  fps1 = 0, fps2= 0, fps3 = 0, fps4 = 0;
            // FPS tiers follow the HDMI TX rate: 30 gives 30/20/15/10, 20 gives 20/10/7/5, and any
            // other rate gives 15/8/5/3.
            if(AppSetting.g_DefaultSetting.HdmiTxFrameRate() == 30){
                fps1 = 30;
                fps2 = 20;
                fps3 = 15;
                fps4 = 10;
            }else if(AppSetting.g_DefaultSetting.HdmiTxFrameRate() == 20){
                fps1 = 20;
                fps2 = 10;
                fps3 = 7;
                fps4 = 5;
            }else{
                fps1 = 15;
                fps2 = 8;
                fps3 = 5;
                fps4 = 3;
            }
            HIDEventSender.putFpsPair(fps1, KData, "RTSPService_Config_FPS_1_Presentation", fps2, "RTSPService_Config_FPS_2_Presentation");
            KData.put("RTSPService_Config_FPS_3_Presentation", fps3);
            KData.put("RTSPService_Config_FPS_4_Presentation", fps4);
            // Special tier 1 gets twice the presentation tier 1, e.g. 60 when the HDMI rate is 30.
            HIDEventSender.putFpsPair(fps1 * 2, KData, "RTSPService_Config_FPS_1_Special", fps2, "RTSPService_Config_FPS_2_Special");
            HIDEventSender.putFpsPair(fps3, KData, "RTSPService_Config_FPS_3_Special", fps4, "RTSPService_Config_FPS_4_Special");
        }else if (SystemInspector.IsMStartChip848SOC()) {
            // Lower FPS caps for the MStar 848 SoC
            KData.clear();
            KData.put("RTSPService_Config_FPS_1_Presentation", 25);
            KData.put("RTSPService_Config_FPS_2_Presentation", 15);
            HIDEventSender.putFpsPair(10, KData, "RTSPService_Config_FPS_3_Presentation", 7, "RTSPService_Config_FPS_4_Presentation");
            HIDEventSender.putFpsPair(25, KData, "RTSPService_Config_FPS_1_Special", 15, "RTSPService_Config_FPS_2_Special");
            HIDEventSender.putFpsPair(10, KData, "RTSPService_Config_FPS_3_Special", 7, "RTSPService_Config_FPS_4_Special");
            if (m_Setting.RTSPResizeSupport()) {
                KData.put("RTSPService_Config_Resize_support", true);
            }else{
                KData.put("RTSPService_Config_Resize_support", false);
            }
            nm.PostNotification("RTSPService_Configs", KData);
        }
        else {
            KData.clear();
            boolean needLimite = SystemInspector.NeedsLimiteFPS();
            // Limited devices are capped at 25/15/10/7 for presentation and 30/15/10/7 for
            // special, against 30/30/20/15 and 60/30/20/15 otherwise.
            if (needLimite) {
                HIDEventSender.putFpsPair(25, KData, "RTSPService_Config_FPS_1_Presentation", 15, "RTSPService_Config_FPS_2_Presentation");
                HIDEventSender.putFpsPair(10, KData, "RTSPService_Config_FPS_3_Presentation", 7, "RTSPService_Config_FPS_4_Presentation");
                HIDEventSender.putFpsPair(30, KData, "RTSPService_Config_FPS_1_Special", 15, "RTSPService_Config_FPS_2_Special");
                HIDEventSender.putFpsPair(10, KData, "RTSPService_Config_FPS_3_Special", 7, "RTSPService_Config_FPS_4_Special");
            }else {
                HIDEventSender.putFpsPair(30, KData, "RTSPService_Config_FPS_1_Presentation", 30, "RTSPService_Config_FPS_2_Presentation");
                HIDEventSender.putFpsPair(20, KData, "RTSPService_Config_FPS_3_Presentation", 15, "RTSPService_Config_FPS_4_Presentation");
                HIDEventSender.putFpsPair(60, KData, "RTSPService_Config_FPS_1_Special", 30, "RTSPService_Config_FPS_2_Special");
                HIDEventSender.putFpsPair(20, KData, "RTSPService_Config_FPS_3_Special", 15, "RTSPService_Config_FPS_4_Special");
            }
            if (m_Setting.RTSPResizeSupport()) {
                KData.put("RTSPService_Config_Resize_support", true);
            }else{
                KData.put("RTSPService_Config_Resize_support", false);
            }
            nm.PostNotification("RTSPService_Configs", KData);

        }
        KData.clear();
        KData.put("VALUE", "VS_Audio_Receiver_Active");
        nm.PostNotification("PM_ASC_ASAudioReceiver_Name", KData);
        
        KData.clear();
        KData.put("VALUE", "");
        nm.PostNotification("PM_ASC_ASAudioDecoder_Name", KData);

        KData.clear();
        KData.put("VALUE", "");
        nm.PostNotification("PM_ASP_ASAudioEncoder_Name", KData);
        
        KData.clear();
        KData.put("VALUE", "PM_VS_Mode_Push");
        nm.PostNotification("PM_AS_Audio_Mode", KData);

        KData.clear();
        KData.put("VALUE", 0.00055);
        nm.PostNotification("NSIW_MultiViewBolderRatio", KData);
        KData.clear();
        KData.put("VALUE", 0.00095);
        nm.PostNotification("NSIW_MultiViewLaneRatio", KData);

        KData.clear();
    }

    private void SetupAdminPassword() {
        HashMap<String, Object> KData = new HashMap<String, Object>();
        String Password = "adminpwd";
        // The stored password is used when settings exist; without them the built-in default is
        // sent.
        if (m_Setting != null) {
            Password = m_Setting.AdminPWD();
        }

        KData.put("PM_PBC_CMD_Set_Host_RoleType", 2);
        KData.put("PM_PBC_CMD_Set_Host_Password", Password);
        PMConferenceHost.defaultConferenceHost().Command("PM_PBC_CMD_Set_Host_RoleInfo", KData, null);
    }

    private void SetupLoginCode(String LoginCode) {
        NotificationManager nm = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> KData = new HashMap<String, Object>();
        KData.put("VALUE", LoginCode);
        nm.PostNotification("PM_Desktop_Password", KData);
    }

    private boolean StartWallRendering() {
        NSInformWallManager informWall = m_InformWallManager;
        // Reset before issuing so a result left from an earlier call is not mistaken for this one.
        // -1 counts as failure until the callback overwrites it.
        m_WorkingCallError = -1;
        m_CMDReturnEvent.set(false);
        final NSSService self = this;
        boolean result = informWall.StartWallRendering(new PMCommandHandler() {
            @Override
            public void OnCommand(String Command, HashMap<String, Object> ErrorInfo, HashMap<String, Object> param) {
                self.OnStartWallRenderingReturn(ErrorInfo, param);
            }

            @Override
            public void OnCommandError(String Command, int CommandID) {
            }
        });
        // If the call could not be issued, no reply will come, so there is no wait and false is
        // returned.
        if (result) {
            MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
            if (m_WorkingCallError < 0) {
                // The Command has failed for some reason. Use the logging mechanism to
                // record the error
                Logger.OutputLog(4, "StartWallRendering failed!!!");
                return false;
            }
        }
        return result;
    }

    /**
     * Identifies one stop request by joiner id, joiner object, feature handle and state
     * generation. The joiner is compared by identity. completedAtMs is written only when the stop
     * is accepted.
     */
    public static final class StopSessionToken {
        final String joinerId;
        final long handle;
        final int generation;
        long completedAtMs;

        public StopSessionToken(String joinerId, NSSHostJoiner joiner, long handle, int generation) {
            this.joinerId = joinerId;
            this.joiner = joiner;
            this.handle = handle;
            this.generation = generation;
        }

        final NSSHostJoiner joiner;
    }

}
