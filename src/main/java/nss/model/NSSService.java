package nss.model;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nss.HDMI.HDMIIn;
import nss.Vendor.SdkWrapper;
import nss.Vendor.SdkWrapperGeneTouchV5T982;
import nss.Vendor.SdkWrapperIQboardRK3576Box;
import nss.Vendor.SdkWrapperJectorFmc863A311d2;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMJobRunner;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperation;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.LongPtr;
import nss.utils.PMSyncEvent;
import nss.utils.SystemInspector;

public class NSSService
    implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification
{

    // Atomic access to m_pOfferJob, looked up by field name
    private static final AtomicReferenceFieldUpdater<NSSService,NSSOfferJob> OFFER_JOB_UPDATER=AtomicReferenceFieldUpdater .newUpdater(NSSService.class,NSSOfferJob.class,"m_pOfferJob");

    private static final Object offerJobLock=new Object();

    static volatile NSSService g_NSSService;

    private static final int kInformWallResumeTimeoutMs=5000;

    private static final int kInformWallParkSettleTimeoutMs=1000;

    private static volatile boolean sMultiViewAudio=false;

    private static final int STOP_MIRROR_WAIT_MS=10000;

    private static final int STOP_ALL_MIRROR_TOTAL_MS=30000;

    private static final int STOP_ALL_MIRROR_BLOCKING_JOB_WAIT_MS=16000;

    private static final String STOP_ALL_MIRROR_PENDING="stop or leave still pending";

    private static final int STOP_ALL_MIRROR_MAX_RETRY=3;

    private static final int STOP_ALL_MIRROR_LATE_STOP_WAIT_MS=3000;

    private static final long JOINER_LEAVE_CLEANUP_DELAY_MS=2000L;

    private static final long STOP_FEATURE_COMPLETION_CLEANUP_WINDOW_MS=5000L;

    public static final class PresenterOwner
    {
        final NSSHostJoiner joiner;
        final long handle;
        final int generation;

        public PresenterOwner(NSSHostJoiner joiner,long handle,int generation)
        {
            this.joiner=joiner;
            this.handle=handle;
            this.generation=generation;
        }
    }

    public static final class StopSessionToken
    {
        final String joinerId;
        final NSSHostJoiner joiner;
        final long handle;
        final int generation;
        long completedAtMs;

        public StopSessionToken(String joinerId, NSSHostJoiner joiner, long handle, int generation)
        {
            this.joinerId = joinerId;
            this.joiner = joiner;
            this.handle = handle;
            this.generation = generation;
        }
    }

    public static final class SurfaceWaitRequest
    {
        final long generation;
        final String controller;
        final int featureID;
        final String outgoingJoiner;
        final int outgoingViewID;
        int incomingViewID = -1;
        final NSSActivity activity;
        final IInformWall wall;
        Object incomingInform;
        long waitStartMs;
        long deadlineMs;
        volatile String canceled;
        boolean claimed;
        boolean initializationSucceeded;

        /**
         * JoinerID and DisplayID are copied here, so later changes on the joiner do not reach this
         * request. joiner must not be null.
         */
        public SurfaceWaitRequest(long generation, String controller, int featureID, NSSHostJoiner joiner, NSSActivity activity, IInformWall wall)
        {
            this.generation = generation;
            this.controller = controller;
            this.featureID = featureID;
            this.outgoingJoiner = joiner.JoinerID;
            this.outgoingViewID = joiner.DisplayID;
            this.activity = activity;
            this.wall = wall;
        }
    }

    public class DisplayViewData
    {
        public NSInformViewInform InformView = null;
        public LongPtr ViewHandle = null;

        /**
         * Private, so only NSSService creates entries for m_DisplayViewCache.
         */
        private DisplayViewData()
        {
        }
    }

    public static final String LOCAL_SOURCE_CAMERA = "CAMERA";
    public static final String LOCAL_SOURCE_RTSP = "RTSP";

    private static final int SURFACE_VIEW_WAIT_TIMEOUT_MS = 10000;

    public static interface LocalSourceCloseListener
    {
        void onLocalSourceClosed(int informID);
    }

    private NSSHostJoiner m_AdminNameJoiner;
    private long m_SurfaceWaitGeneration;
    private SurfaceWaitRequest m_SurfaceWaitRequest;
    float m_fpsAvg;
    float m_fpsMax;
    float m_fpsMin;
    float m_fpsReal;
    int m_fpsTotal;
    int m_fpsTotalTimeElapsed;
    private volatile boolean m_IsIllumiNet = false;
    public NSSEvent ConferenceControlModeChanged = new NSSEvent();
    public NSSEvent JoinersEntered = new NSSEvent();
    public NSSEvent JoinerLeaving = new NSSEvent();
    private NSSHostJoiner fullscreenSpeakingJoiner = null;
    private final Object FullscreenLock = new Object();
    public boolean isProject = false;
    private final Object m_SurfaceWaitLock = new Object();
    private final HashMap<Integer, String> m_LocalSourceViews = new HashMap<>();
    private final Object m_LocalSourceLock = new Object();
    private final ConcurrentHashMap<String, LocalSourceCloseListener> m_LocalSourceCloseListeners = new ConcurrentHashMap<>();
    private boolean m_bRestoreStandbyWin = false;
    public NSInformWallManager m_InformWallManager = null;
    boolean m_bOwnPMS = false;
    PMJobRunner m_JobRunner = null;
    /**
     * Must stay a volatile, non-static NSSOfferJob field named m_pOfferJob. OFFER_JOB_UPDATER
     * finds it by that name, so renaming it or changing its type makes class initialization throw.
     */
    volatile NSSOfferJob m_pOfferJob = null;
    String m_AdminName = "";
    int m_ConferenceControlMode = 0;
    boolean m_MulticastMode = false;
    NSSActivity m_InformWallWindow = null;
    private volatile boolean m_InformWallParked = false;
    private final AtomicBoolean m_InformWallSurfaceReady = new AtomicBoolean(false);
    private volatile boolean m_InformWallParkInFlight = false;
    private final AtomicBoolean m_InformWallPrewarmRequested = new AtomicBoolean(false);
    private volatile boolean m_InformWallPrewarmLaunching = false;
    NSSActivity m_StandbyWindow = null;
    Class<?> m_StandbyWindowClass = null;
    Class<?> m_InformWallWindowClass = null;
    private Object m_csJoiner = new Object();
    private Object m_csPlaybackDevice = new Object();
    private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<>();
    private final HashMap<String, Long> m_LatestHostSessionEpoch = new HashMap<>();
    private LinkedHashMap<String, Object> m_Presenters = new PresenterMap();
    private final HashMap<NSSOfferJob, StopSessionToken> m_StopSessionsByJob = new HashMap<>();
    private final HashMap<String, StopSessionToken> m_LatestStopSessions = new HashMap<>();
    private final HashMap<String, StopSessionToken> m_StopFeatureCompletedJoiners = new HashMap<>();
    private final HashMap<String, PresenterOwner> m_PresenterOwners = new HashMap<>();
    private LinkedHashMap<String, Object> m_PlaybackDevices = new LinkedHashMap<>();
    private final HashMap<String, NSSHostJoiner> m_LeavingJoiners = new HashMap<>();
    public boolean m_HDMIPlayback = false;
    private final Object m_HDMIStopLock = new Object();
    private int m_StoppingHDMIViewID = -1;
    private int m_HDMIReservedDirectRenderViewID = -1;
    private int m_HDMIAttachedSurfaceViewID = -1;
    private IInformWall m_HDMIAttachedSurfaceWall = null;
    private SurfaceView m_HDMIAttachedSurfaceView = null;
    private final Object m_HDMISourceChangeLock = new Object();
    private final AtomicInteger m_HDMIStopRequests = new AtomicInteger();
    private boolean m_HDMIReleasingDirectRenderCapacity = false;
    private final HashSet<Integer> m_ReleasingDisplayViews = new HashSet<>();
    private int m_WorkingCallError = 0;
    AtomicBoolean m_CMDReturnEvent = new AtomicBoolean(false);
    NSSEvent.EventHandler m_FeatureStatusChangedHandler = null;
    HashMap<Integer, Object> m_HIDOperations = new HashMap<>();
    HashMap<Integer, Object> m_HIDAttributes = new HashMap<>();
    PMOperation m_AirViewOperation = null;
    AppSetting m_Setting = null;
    private final Object m_StopMirrorWaitersLock = new Object();
    private final HashMap<NSSOfferJob, CountDownLatch> m_StopMirrorWaiters = new HashMap<>();
    private final AtomicBoolean m_StopAllMirrorInProgress = new AtomicBoolean(false);
    private AtomicBoolean m_PresenterJobCompleteEvent = new AtomicBoolean(true);
    private volatile NSSHostJoiner m_PendingStopPresenter = null;
    public volatile boolean m_PendingFullViewReplace = false;
    public volatile int m_PendingFullViewTargetDisplayID = -1;
    long m_ConferenceHostObsHandle = 0L;
    boolean isShowFps = false;
    HashMap<Integer, DisplayViewData> m_DisplayViewCache = new HashMap<>();
    boolean m_WindowLaunching = false;
    NSSServiceDelegate m_ServiceDelegate = null;
    private long lastCallTime = 0L;
    private int m_dumpLoop = 0;
    private final Object matrixServiceToServerLock = new Object();
    private final HashMap<String, ExecutorService> matrixServiceToServerExecutors = new HashMap<>();

    public NSSService()
    {
        // HDMIIn is given this service only on AVA boards and the IQboard RK3576 box. On other
        // models it is never registered.
        if (!SdkWrapper.isAVA() && !SdkWrapperIQboardRK3576Box.IsThisModel())
        {
            return;
        }
        HDMIIn.getInstance().setM_NSSService(this);
    }

    private NSInformViewInform AcquireDisplayViewToCache(LongPtr viewHandle, int wallID, int featureID)
    {
        Logger.OutputLog(2, "[MATRIX] NSSService.AcquireDisplayViewToCache <<<");
        LongPtr acquiredHandle = new AcquireDisplayHelper(this, m_InformWallManager).AcquireDisplayView(wallID, featureID);
        // On failure, viewHandle and the cache are left unchanged.
        if (acquiredHandle == null)
        {
            return null;
        }
        NSInformViewInform inform = m_InformWallManager.GetInformViewInform(acquiredHandle.Get());
        viewHandle.Set(acquiredHandle.Get());
        DisplayViewData data = new DisplayViewData();
        data.InformView = inform;
        // The caller's LongPtr object itself is stored, so the caller and the cache entry share
        // it.
        data.ViewHandle = viewHandle;
        // Keyed by view ID. Acquiring a view whose ID is already cached replaces the old entry.
        m_DisplayViewCache.put(inform.ID(), data);
        // Runs after the cache update, so the status sees the new view.
        UpdateAirViewStatus();
        Logger.OutputLog(2, "[MATRIX] NSSService.AcquireDisplayViewToCache >>>");
        return inform;
    }

    private void ConfigVideoPipeline()
    {
        // The same map is cleared and refilled before each post, so each notification is posted
        // with a single VALUE entry. m_Setting must be set before this runs.
        HashMap<String, Object> map = new HashMap<>();
        NotificationManager manager = NotificationManager.defaultNotificationManager();
        map.put("VALUE", Boolean.TRUE);
        manager.PostNotification("VS_VideoStream_NativeLayerDecode", map);
        map.clear();
        map.put("VALUE", m_Setting.HardwareDecoder());
        manager.PostNotification("PBC_All_hwDecoderNum", map);
        boolean enableIllumiNet;
        try
        {
            AppSetting setting = AppSetting.GetDefaultSetting();
            // On AVA boards only the first line of the vendor storage output decides. The
            // EnableIllumiNet setting is not consulted there.
            if (SdkWrapper.isAVA())
            {
                // The vendor storage entry tells whether this board is a matrix unit
                Process process = Runtime.getRuntime().exec("vendor_storage 27");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                reader.close();
                enableIllumiNet = line != null && line.contains("is_A10_matrix");
            }
            else if (setting.EnableIllumiNet())
            {
                enableIllumiNet = true;
            }
            else
            {
                enableIllumiNet = false;
            }
        }
        catch (Exception e)
        {
            Log.e("NSSService", String.valueOf(e.getMessage()));
            enableIllumiNet = false;
        }
        m_IsIllumiNet = enableIllumiNet;
        map.clear();
        map.put("VALUE", enableIllumiNet);
        manager.PostNotification("PBC_Enable_IllumiNet", map);
        map.clear();
        // Checked in this order. A board matching neither model posts 0.
        if (SdkWrapperJectorFmc863A311d2.IsThisModel())
        {
            map.put("VALUE", 1);
        }
        else if (SdkWrapperGeneTouchV5T982.IsThisModel())
        {
            map.put("VALUE", 2);
        }
        else
        {
            map.put("VALUE", 0);
        }
        manager.PostNotification("PBC_Product_Model", map);
        map.clear();
        map.put("VALUE", "Video_Decoder_ffmpeg_RenderingService");
        manager.PostNotification("PM_VSC_VSVideoDecoder_Name", map);
        map.clear();
        map.put("VALUE", m_Setting.EnableFitToScreen());
        manager.PostNotification("ENABLE_FIT_TO_SCREEN", map);
        map.clear();
        map.put("VALUE", "VS_Audio_Receiver_DataContainer");
        manager.PostNotification("PM_VSC_VSAudioReceiver_Name", map);
        map.clear();
        map.put("VALUE", "Decoder_AudioAMediaCodec");
        manager.PostNotification("PM_VSC_VSAudioDecoder_Name", map);
        map.clear();
        map.put("VALUE", "PM_VS_Mode_Push");
        manager.PostNotification("PM_VS_Audio_Mode", map);
        map.clear();
        map.put("VALUE", m_Setting.EnableAndroidAudioApi());
        manager.PostNotification("ENABLE_ANDROID_AUDIO_API", map);
        map.clear();
        map.put("VALUE", m_Setting.EnableAudioSwMixer());
        manager.PostNotification("ENABLE_AUDIO_SW_MIXER", map);
        // The AirPlay decoder limit is posted only where IsMStartChip848SOC holds. On other boards
        // it is not sent at all.
        if (SystemInspector.IsMStartChip848SOC())
        {
            map.clear();
            map.put("VALUE", m_Setting.AirplayHardwareDecoderNum());
            manager.PostNotification("PBC_Airplay_Constraint_hwDecoderNum", map);
        }
    }

    public static NSSService CreateDefaultNSSService(String initParam, NSSServiceDelegate delegate)
    {
        if (g_NSSService != null)
        {
            return g_NSSService;
        }
        // The instance is published before Init runs, so code reached from Init can already find
        // it through GetDefaultNSSService. Later calls return this same instance and ignore their
        // initParam and delegate.
        g_NSSService = new NSSService();
        g_NSSService.Init(initParam, delegate);
        return g_NSSService;
    }

    private void EnableCMS()
    {
        NotificationManager manager = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> map = new HashMap<>();
        map.put("VALUE", m_Setting.EnableCMS());
        manager.PostNotification("PM_Desktop_Enable_CMS", map);
    }

    private void EnableCollabSpot()
    {
        NotificationManager manager = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> map = new HashMap<>();
        map.put("VALUE", Boolean.TRUE);
        manager.PostNotification("PM_Desktop_Enable_CollabSpot", map);
    }

    private void EnableTxReverseCtrl()
    {
        NotificationManager manager = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> map = new HashMap<>();
        map.put("VALUE", m_Setting.EnableTxReverseCtrl());
        manager.PostNotification("PM_Desktop_Enable_TxReverseCtrl", map);
    }

    private String FeatureID2Name(int featureID)
    {
        // Only 1, 2 and 4096 have names. Any other ID yields an empty name.
        if (featureID != 1)
        {
            if (featureID != 2)
            {
                if (featureID != 4096)
                {
                    return "";
                }
                return "PM_Feature_AudioInputOutput";
            }
            return "PM_Feature_Cam";
        }
        return "PM_Feature_Desktop";
    }

    private NSSHostJoiner GetActiveIncomingRelayPresenter()
    {
        // Returns the first presenter, in GetCurrentPresenters order, that is an incoming relay
        // source. Null entries are skipped, and null is returned when none match.
        ArrayList<NSSHostJoiner> list = GetCurrentPresenters();
        int size = list.size();
        int index = 0;
        while (index < size)
        {
            Object item = list.get(index);
            index++;
            NSSHostJoiner joiner = (NSSHostJoiner) item;
            if (joiner != null && joiner.IsIncomingRelaySource())
            {
                return joiner;
            }
        }
        return null;
    }

    public static NSSService GetDefaultNSSService()
    {
        return g_NSSService;
    }

    private void OnAddJoinerStatusObserver(HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(2, "Command - AddJoinerStatusObserver");
        PMSyncEvent CallFinishedEvent = new PMSyncEvent();
        // The work runs on the main thread while the calling thread blocks in doWait below. So
        // this must not be called from the main thread, and every path inside run() has to call
        // doNotify or the caller waits forever.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                String observerID = (String) gInData.get("ObserverID");
                synchronized (NSSService.this.m_csJoiner)
                {
                    if (!NSSService.this.m_Joiners.containsKey(observerID))
                    {
                        // An unknown observer still releases the caller, but gOutData gets no Item
                        // keys.
                        CallFinishedEvent.doNotify();
                        return;
                    }
                    ((NSSHostJoiner) NSSService.this.m_Joiners.get(observerID)).ObserveJoinerStatus(true);
                }
                // Keys are one-based and follow snapshot order: joiners A then B give Item1=A and
                // Item2=B. The snapshot is read after m_csJoiner has been released.
                int itemIndex = 1;
                for (Map.Entry<String, Object> entry : NSSService.this.joinersSnapshot().entrySet())
                {
                    String key = "Item" + itemIndex;
                    gOutData.put(key, entry.getKey());
                    itemIndex++;
                }
                CallFinishedEvent.doNotify();
            }
        });
        CallFinishedEvent.doWait();
    }

    private void OnChangeDisplayModeReturn(HashMap<String, Object> inData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(2, "OnChangeDisplayModeReturn");
        // The error code is written before the flag. Setting the AtomicBoolean publishes it, so a
        // thread that reads the flag as true also sees this code.
        m_WorkingCallError = (Integer) inData.get("ErrorCode");
        m_CMDReturnEvent.set(true);
        new Handler(Looper.getMainLooper()).post(null);
    }

    private void OnCheckAdmExist(HashMap<String, Object> inData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(2, "Command - OnCheckAdmExist");
        // Any mode above zero counts as having an admin. Zero or a negative mode reports none.
        if (m_ConferenceControlMode > 0)
        {
            outData.put("AdminExist", Boolean.TRUE);
            return;
        }
        outData.put("AdminExist", Boolean.FALSE);
    }

    private void OnGetJoinerList(HashMap<String, Object> inData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(2, "Command - GetJoinerList");
        PMSyncEvent CallFinishedEvent = new PMSyncEvent();
        // Same main-thread handoff as OnAddJoinerStatusObserver: it must not be called on the main
        // thread, and keys start at Item1.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                int itemIndex = 1;
                for (Map.Entry<String, Object> entry : NSSService.this.joinersSnapshot().entrySet())
                {
                    String key = "Item" + itemIndex;
                    gOutData.put(key, entry.getKey());
                    itemIndex++;
                }
                CallFinishedEvent.doNotify();
            }
        });
        CallFinishedEvent.doWait();
    }

    private void OnHandleMatrixOperationServerToService(HashMap<String, Object> InData, HashMap<String, Object> outData)
    {
        new PMSyncEvent();
        // Posted without waiting: the caller returns at once, outData stays untouched, and the
        // delegate runs later on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                NSSService.this.m_ServiceDelegate.handleMatrixOperation(InData);
            }
        });
    }

    private void OnNotify_DS_ShareSessionStarted(HashMap<String, Object> gInData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(2, "OnNotify_DS_ShareSessionStarted");
        // Nothing is forwarded unless JoinerCount is present and positive. outData is never filled
        // either way.
        if (gInData.containsKey("JoinerCount"))
        {
            int joinerCount = (Integer) gInData.get("JoinerCount");
            if (joinerCount > 0)
            {
                PMSyncEvent CallFinishedEvent = new PMSyncEvent();
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HashMap<String, Object> map = new HashMap<>();
                        int fileCount = NSSService.toInt(gInData.get("FileCount"));
                        // File keys are zero-based, unlike the Item keys of the joiner list:
                        // FileCount 2 copies File0 and File1.
                        for (int i = 0; i < fileCount; i++)
                        {
                            String fileKey = "File" + i;
                            map.put(fileKey, gInData.get(fileKey));
                        }
                        map.put("FileCount", fileCount);
                        map.put("SessionID", NSSService.toInt(gInData.get("SessionID")));
                        map.put("FromJoinerID", (String) gInData.get("FromJoinerID"));
                        // Every listed joiner gets the same map. With JoinerCount 2, Joiner0 and
                        // Joiner1 are read, and a joiner with no playback controller is skipped.
                        for (int i = 0; i < joinerCount; i++)
                        {
                            String joinerKey = "Joiner" + i;
                            String joinerID = (String) gInData.get(joinerKey);
                            PMPlaybackController controller = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joinerID);
                            if (controller != null)
                            {
                                controller.IssueCommand2Peer("NotifyDS_ShareSessionStarted", map, null, 0);
                            }
                        }
                        CallFinishedEvent.doNotify();
                    }
                });
                CallFinishedEvent.doWait();
                return;
            }
        }
    }

    private void OnNotify_DS_ShareSessionStopped(HashMap<String, Object> gInData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(2, "OnNotify_DS_ShareSessionStopped");
        if (gInData.containsKey("JoinerCount"))
        {
            int joinerCount = (Integer) gInData.get("JoinerCount");
            if (joinerCount > 0)
            {
                PMSyncEvent CallFinishedEvent = new PMSyncEvent();
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Unlike the started notice, only SessionID and FromJoinerID are
                        // forwarded.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("SessionID", NSSService.toInt(gInData.get("SessionID")));
                        map.put("FromJoinerID", (String) gInData.get("FromJoinerID"));
                        for (int i = 0; i < joinerCount; i++)
                        {
                            String joinerKey = "Joiner" + i;
                            String joinerID = (String) gInData.get(joinerKey);
                            PMPlaybackController controller = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joinerID);
                            if (controller != null)
                            {
                                controller.IssueCommand2Peer("NotifyDS_ShareSessionStopped", map, null, 0);
                            }
                        }
                        CallFinishedEvent.doNotify();
                    }
                });
                CallFinishedEvent.doWait();
                return;
            }
        }
    }

    private void OnReleaseDisplayViewReturn(HashMap<String, Object> inData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(2, "OnReleaseDisplayViewReturn");
        // Same order as OnChangeDisplayModeReturn: the code is written first and published by
        // setting the flag.
        m_WorkingCallError = (Integer) inData.get("ErrorCode");
        m_CMDReturnEvent.set(true);
        new Handler(Looper.getMainLooper()).post(null);
    }

}
