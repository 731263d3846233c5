/*
 * Runs the host side of a screen-sharing conference: it admits and retires the joiners reported by
 * the native conference host, tracks which of them are presenting, and places their video, HDMI
 * input and local sources into views of the InformWall activity. Native callbacks arrive on worker
 * threads and are mostly re-run on the main looper while the caller blocks on a PMSyncEvent.
 * Joiner, leave and stop-session maps are guarded by m_csJoiner and compared by object identity,
 * so events for a replaced joiner object are dropped. Start, stop, suspend and resume work flows
 * through the single m_pOfferJob slot, which OnJobFinish clears. Init must run before any other
 * call.
 */
package nss.model;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nss.HDMI.HDMIIn;
import nss.Vendor.SdkWrapper;
import nss.Vendor.SdkWrapperAvaA10;
import nss.Vendor.SdkWrapperGeneTouchV5T982;
import nss.Vendor.SdkWrapperGeneTouchV6A1516;
import nss.Vendor.SdkWrapperIQboardRK3576Box;
import nss.Vendor.SdkWrapperJectorFmc863A311d2;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformView;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.BelongingsRecord;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMCommandManager;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMDisplayViewManager;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJob;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMJobRunner;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperation;
import nss.translator.common.PMOperationExecutor;
import nss.translator.common.PMOperationManager;
import nss.utils.HIDEventSender;
import nss.utils.Logger;
import nss.utils.LongPtr;
import nss.utils.MainLooperAssistant;
import nss.utils.PMSyncEvent;
import nss.utils.ParameterHelper;
import nss.utils.SystemInspector;

/**
 * NSSService manages the Joiners (connected clients) of the host and the InformWall window
 * that shows their content.
 *
 * Implements the native conference callbacks and opens browser or RTSP sources through the default
 * player.
 *
 * Nested handler classes route named commands to the matching On* methods of this service.
 */
public class NSSService
    implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification
{

    // Atomic access to m_pOfferJob, looked up by field name
    private static final AtomicReferenceFieldUpdater<NSSService,NSSOfferJob> OFFER_JOB_UPDATER=AtomicReferenceFieldUpdater .newUpdater(NSSService.class,NSSOfferJob.class,"m_pOfferJob");

    /**
     * Static, so every instance shares it. PlayMedia, AcquireLocalSourceView and OnNewJob hold it
     * for their whole body, so their admission checks on m_pOfferJob and
     * m_PresenterJobCompleteEvent, and the job or view they then create, cannot interleave with
     * each other. When both are needed, this lock is taken before m_LocalSourceLock.
     */
    private static final Object offerJobLock=new Object();

    /**
     * The process-wide instance. CreateDefaultNSSService sets it, Init sets it again on every exit
     * path including failures, and ReleaseDefaultNSSService clears it. OnStopJobFinish and the
     * leave-finalizing methods compare it with this, so work that finishes after a release is
     * rejected.
     */
    static volatile NSSService g_NSSService;

    /**
     * Upper bound, in milliseconds, that execResumeParkedInformWall waits for the reordered
     * InformWall to report a ready Surface before it gives up; execShowInformWall then falls back
     * to a cold launch.
     */
    private static final int kInformWallResumeTimeoutMs=5000;

    /**
     * How long execResumeParkedInformWall lets a park that is still in flight settle before it
     * clears the in-flight flag anyway and goes on with the resume.
     */
    private static final int kInformWallParkSettleTimeoutMs=1000;

    /**
     * Static, so it outlives any one instance. setMultiViewAudioEnabled writes it; PlayMedia reads
     * it through isMultiViewAudioEnabled when it chooses the feature options for a new connection.
     */
    private static volatile boolean sMultiViewAudio=false;

    /**
     * Longest time one stop waits for its StopFeature job. StopMirror(joiner, true) uses it as it
     * is, and stopWaitMs uses it as the ceiling for each stop inside StopAllMirror.
     */
    private static final int STOP_MIRROR_WAIT_MS=10000;

    /**
     * Budget for one whole StopAllMirror pass. Once it has passed, the remaining joiners still get
     * one stop attempt each, but no idle wait and no retry.
     */
    private static final int STOP_ALL_MIRROR_TOTAL_MS=30000;

    /**
     * Ceiling for each wait for the job slot to empty during StopAllMirror; idleWaitMs never
     * returns more. It equals the 16000 ms timeout that OnNewJob sets on transfer and stop jobs.
     */
    private static final int STOP_ALL_MIRROR_BLOCKING_JOB_WAIT_MS=16000;

    /**
     * Sentinel returned by alreadyStoppedReason. stopAllMirrorImpl compares it with equals to
     * defer a joiner to the end-of-pass recheck instead of stopping or skipping it.
     */
    private static final String STOP_ALL_MIRROR_PENDING="stop or leave still pending";

    /**
     * At most this many retries of a stop that came back busy (-7), each one after waiting for the
     * job slot to empty.
     */
    private static final int STOP_ALL_MIRROR_MAX_RETRY=3;

    /**
     * Floor for a single stop wait in StopAllMirror, so a stop issued after the overall deadline
     * still waits 3 seconds for its job.
     */
    private static final int STOP_ALL_MIRROR_LATE_STOP_WAIT_MS=3000;

    /**
     * Delay before the Java-side leave cleanup that execJoinerLeave schedules; it gives a
     * StopFeature completion time to arrive and finalize the leave first.
     */
    private static final long JOINER_LEAVE_CLEANUP_DELAY_MS=2000L;

    /**
     * How long a completed stop token stays valid. alreadyStoppedReason and
     * tryFinalizeSuccessfulStopLeave ignore tokens older than this, and tokens whose completion
     * time lies in the future.
     */
    private static final long STOP_FEATURE_COMPLETION_CLEANUP_WINDOW_MS=5000L;

    /**
     * Snapshot of the joiner object, featureDT handle and state generation that were current when
     * recordPresenterOwnership added a presenter. The retire methods remove presenter bookkeeping
     * only when a later event still matches this owner, so a late event from an older feature
     * session cannot drop a newer one.
     */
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

    /**
     * Identifies one StopFeature request: the joiner ID and object, the feature handle and the
     * generation captured by captureStopSessionForJob. completedAtMs stays 0 until OnStopJobFinish
     * accepts the completion, and then holds the wall-clock time used for the five-second cleanup
     * window.
     */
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

    /**
     * State of one PlayMedia replacement that must wait for a direct-render surface freed by the
     * outgoing presenter. A request is current only while it is m_SurfaceWaitRequest, its
     * generation equals m_SurfaceWaitGeneration and canceled is null. incomingViewID stays -1 and
     * deadlineMs 0 until PlayMedia fills them; claimed and initializationSucceeded decide what the
     * finally block of PlayMedia rolls back.
     */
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
         * The outgoing joiner's ID and DisplayID are copied now, so the wait logs keep the values
         * from the start of the wait even if the joiner changes afterwards.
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

    /**
     * A view acquired from the wall manager but not yet taken by the native display view manager.
     * It is cached per inform view ID in m_DisplayViewCache; AcquireDisplayView moves the handle
     * out, and Release_AcquiredDisplayView drops the entry and the view.
     */
    public class DisplayViewData
    {
        public NSInformViewInform InformView = null;
        public LongPtr ViewHandle = null;

        private DisplayViewData()
        {
        }
    }

    /**
     * Public source names; this class itself only stores whatever source name callers pass to
     * AcquireLocalSourceView and setLocalSourceCloseListener.
     */
    public static final String LOCAL_SOURCE_CAMERA = "CAMERA";
    public static final String LOCAL_SOURCE_RTSP = "RTSP";

    /**
     * Time the incoming source has, once the outgoing presenter has stopped, to claim a surface.
     * ReleaseDisplayHelper also uses it as the default limit while it pumps main-thread messages.
     */
    private static final int SURFACE_VIEW_WAIT_TIMEOUT_MS = 10000;

    /**
     * Registered per source name through setLocalSourceCloseListener. CloseLocalSourceView calls
     * it instead of releasing the view itself, so the owner can stop its source first and then
     * release the view with ReleaseLocalSourceView.
     */
    public static interface LocalSourceCloseListener
    {
        void onLocalSourceClosed(int informID);
    }

    /**
     * The joiner object that became admin together with m_AdminName. execJoinerAttributeChanged
     * compares it to decide whether the previous admin may be restored when the new one is
     * replaced during StopAllMirror.
     */
    private NSSHostJoiner m_AdminNameJoiner;
    /**
     * Bumped under m_SurfaceWaitLock on every begin and every cancel. surfaceWaitCurrent requires
     * a request's generation to equal it, so any cancel invalidates the request in flight.
     */
    private long m_SurfaceWaitGeneration;
    private SurfaceWaitRequest m_SurfaceWaitRequest;
    /**
     * Render rate statistics updated by OnNotified. Init sets the four rates to -1 to mean no
     * sample yet, which lets the first sample set both the minimum and the maximum.
     */
    float m_fpsAvg;
    float m_fpsMax;
    float m_fpsMin;
    float m_fpsReal;
    int m_fpsTotal;
    int m_fpsTotalTimeElapsed;
    /**
     * Set by ConfigVideoPipeline from the board query or the setting; isIllumiNetMode ORs it with
     * the setting again.
     */
    private volatile boolean m_IsIllumiNet = false;
    public NSSEvent ConferenceControlModeChanged = new NSSEvent();
    public NSSEvent JoinersEntered = new NSSEvent();
    public NSSEvent JoinerLeaving = new NSSEvent();
    /**
     * The joiner whose audio plays while a view is full screen, or null. Read and written only
     * under FullscreenLock, through getFullscreenSpeakingJoiner and setFullscreenSpeakingJoiner.
     */
    private NSSHostJoiner fullscreenSpeakingJoiner = null;
    private final Object FullscreenLock = new Object();
    /**
     * Kept equal to !m_Presenters.isEmpty() by every method that adds or removes presenter
     * bookkeeping.
     */
    public boolean isProject = false;
    private final Object m_SurfaceWaitLock = new Object();
    /**
     * Inform view ID to local source name, guarded by m_LocalSourceLock. A view stays in here from
     * AcquireLocalSourceView until ReleaseLocalSourceView.
     */
    private final HashMap<Integer, String> m_LocalSourceViews = new HashMap<>();
    private final Object m_LocalSourceLock = new Object();
    private final ConcurrentHashMap<String, LocalSourceCloseListener> m_LocalSourceCloseListeners = new ConcurrentHashMap<>();
    /**
     * True when the standby window was active as the InformWall came forward, so dismissing or
     * parking should bring standby back. Set by the launch and resume paths and cleared once it
     * has been used.
     */
    private boolean m_bRestoreStandbyWin = false;
    public NSInformWallManager m_InformWallManager = null;
    boolean m_bOwnPMS = false;
    PMJobRunner m_JobRunner = null;
    /**
     * The single in-flight job. While it is non-null, StartMirror, StopMirror, OpenRtsp, PlayMedia
     * and the stop paths refuse new work. OnJobFinish clears it only by compare-and-set against
     * the finishing job, and a timed-out stop does the same, both through OFFER_JOB_UPDATER, which
     * needs the field to stay volatile and keep this name.
     */
    volatile NSSOfferJob m_pOfferJob = null;
    String m_AdminName = "";
    /**
     * 0, 1, 2 or 3; the case labels of SetConferenceControlMode name 0, 1 and 2. Change it only
     * through setConferenceControlMode, so that ConferenceControlModeChanged is raised.
     */
    int m_ConferenceControlMode = 0;
    boolean m_MulticastMode = false;
    /**
     * The InformWall activity instance, or null. It stays set while the wall is parked behind the
     * standby window.
     */
    NSSActivity m_InformWallWindow = null;
    /**
     * True while the InformWall is kept alive but sent behind standby; ShowInformWall then resumes
     * this instance instead of launching a new one.
     */
    private volatile boolean m_InformWallParked = false;
    /**
     * Whether the InformWall currently has a usable Surface, set from the surface callbacks and at
     * launch. execResumeParkedInformWall waits on it when it is false.
     */
    private final AtomicBoolean m_InformWallSurfaceReady = new AtomicBoolean(false);
    /**
     * True while a park that began with a ready Surface has not yet seen the Surface reported
     * ready or destroyed again; execResumeParkedInformWall waits for it to clear.
     */
    private volatile boolean m_InformWallParkInFlight = false;
    /**
     * Makes PrewarmInformWall start its thread at most once per instance.
     */
    private final AtomicBoolean m_InformWallPrewarmRequested = new AtomicBoolean(false);
    /**
     * True while execPrewarmInformWall is launching the wall; LaunchInformWallActivity then leaves
     * the standby window alone.
     */
    private volatile boolean m_InformWallPrewarmLaunching = false;
    NSSActivity m_StandbyWindow = null;
    Class<?> m_StandbyWindowClass = null;
    Class<?> m_InformWallWindowClass = null;
    /**
     * Guards m_Joiners, m_LatestHostSessionEpoch, m_LeavingJoiners, m_PresenterOwners and the
     * three stop-session maps. joinerStateLock hands it out so callers of the *Locked methods can
     * hold it.
     */
    private Object m_csJoiner = new Object();
    private Object m_csPlaybackDevice = new Object();
    /**
     * Joiner ID to NSSHostJoiner in join order. A rejoin puts a new object under the same ID, so
     * the checks throughout compare objects, not IDs.
     */
    private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<>();
    /**
     * Highest native session epoch admitted per joiner ID; execJoinerNew ignores any join whose
     * epoch is not greater than this.
     */
    private final HashMap<String, Long> m_LatestHostSessionEpoch = new HashMap<>();
    /**
     * Self-synchronizing map of the joiners that currently own a presenter slot. Its entrySet,
     * keySet and values return copies, so it can be iterated without holding m_csJoiner.
     */
    private LinkedHashMap<String, Object> m_Presenters = new PresenterMap();
    /**
     * Stop token per StopFeature job, removed when that job finishes.
     */
    private final HashMap<NSSOfferJob, StopSessionToken> m_StopSessionsByJob = new HashMap<>();
    /**
     * Newest stop token per joiner ID. A finishing job whose token is no longer the newest is
     * treated as superseded.
     */
    private final HashMap<String, StopSessionToken> m_LatestStopSessions = new HashMap<>();
    /**
     * Stop tokens whose StopFeature finished successfully for the same joiner session, stamped
     * with the completion time.
     */
    private final HashMap<String, StopSessionToken> m_StopFeatureCompletedJoiners = new HashMap<>();
    /**
     * Owner record per presenter, written together with its m_Presenters entry and removed
     * together with it.
     */
    private final HashMap<String, PresenterOwner> m_PresenterOwners = new HashMap<>();
    /**
     * Device ID to NSPlaybackDevice for host-side playback such as the HDMI input, guarded by
     * m_csPlaybackDevice.
     */
    private LinkedHashMap<String, Object> m_PlaybackDevices = new LinkedHashMap<>();
    /**
     * Joiners whose leave was reported but not yet finalized. An entry counts only while it holds
     * the same object as m_Joiners.
     */
    private final HashMap<String, NSSHostJoiner> m_LeavingJoiners = new HashMap<>();
    public boolean m_HDMIPlayback = false;
    private final Object m_HDMIStopLock = new Object();
    /**
     * View being stopped by StopMediaInternal, or -1; a second stop for the same view returns at
     * once.
     */
    private int m_StoppingHDMIViewID = -1;
    /**
     * View for which direct-render surface capacity was reserved when HDMI playback started, or -1
     * once the capacity is released.
     */
    private int m_HDMIReservedDirectRenderViewID = -1;
    /**
     * View, wall and SurfaceView that the HDMI input renders into; the three are set and cleared
     * together under m_HDMIStopLock.
     */
    private int m_HDMIAttachedSurfaceViewID = -1;
    private IInformWall m_HDMIAttachedSurfaceWall = null;
    private SurfaceView m_HDMIAttachedSurfaceView = null;
    /**
     * Serializes HDMI stops with SuspendHDMIForSourceChange and ResumeHDMIAfterSourceChange.
     */
    private final Object m_HDMISourceChangeLock = new Object();
    /**
     * Number of HDMI stop calls entered and not yet returned, including those still waiting for
     * the source-change lock.
     */
    private final AtomicInteger m_HDMIStopRequests = new AtomicInteger();
    /**
     * True while one caller is releasing direct-render capacity, so a second caller skips instead
     * of releasing twice.
     */
    private boolean m_HDMIReleasingDirectRenderCapacity = false;
    /**
     * Views whose release is running right now; guarded by the set itself.
     */
    private final HashSet<Integer> m_ReleasingDisplayViews = new HashSet<>();
    /**
     * Shared reply slot for the wall commands issued by StartWallRendering, StopWallRendering and
     * ChangeDisplayMode: the caller sets the error to -1 and the flag to false, the return handler
     * stores ErrorCode and sets the flag, and the caller waits on the flag. Only one such command
     * can use the pair at a time.
     */
    private int m_WorkingCallError = 0;
    AtomicBoolean m_CMDReturnEvent = new AtomicBoolean(false);
    NSSEvent.EventHandler m_FeatureStatusChangedHandler = null;
    /**
     * HID operations and HID attribute operations per protocol type, filled by SetOperation and
     * removed by RemoveOperation.
     */
    HashMap<Integer, Object> m_HIDOperations = new HashMap<>();
    HashMap<Integer, Object> m_HIDAttributes = new HashMap<>();
    PMOperation m_AirViewOperation = null;
    AppSetting m_Setting = null;
    private final Object m_StopMirrorWaitersLock = new Object();
    /**
     * Latch per stop job for callers that wait for its completion; guarded by
     * m_StopMirrorWaitersLock.
     */
    private final HashMap<NSSOfferJob, CountDownLatch> m_StopMirrorWaiters = new HashMap<>();
    /**
     * Lets only one StopAllMirror pass run at a time.
     */
    private final AtomicBoolean m_StopAllMirrorInProgress = new AtomicBoolean(false);
    /**
     * Gate for presenter changes. It starts open (true); OnNewJob closes it when a transfer
     * begins, and it opens again when the transfer fails or the new presenter's ownership is
     * recorded. PlayMedia, AcquireLocalSourceView and HDMIPlaybackFitsOnWall refuse while it is
     * closed.
     */
    private AtomicBoolean m_PresenterJobCompleteEvent = new AtomicBoolean(true);
    /**
     * Presenter to stop once the replacing presenter reports Running, used with
     * m_PendingFullViewReplace and the display the new presenter should take in full view.
     */
    private volatile NSSHostJoiner m_PendingStopPresenter = null;
    public volatile boolean m_PendingFullViewReplace = false;
    public volatile int m_PendingFullViewTargetDisplayID = -1;
    /**
     * Observer handle returned when Init registers this service with the conference host.
     */
    long m_ConferenceHostObsHandle = 0L;
    boolean isShowFps = false;
    /**
     * Guarded by this, not by m_csJoiner.
     */
    HashMap<Integer, DisplayViewData> m_DisplayViewCache = new HashMap<>();
    /**
     * Set while an InformWall launch or dismiss runs, so a second one returns false instead of
     * overlapping.
     */
    boolean m_WindowLaunching = false;
    NSSServiceDelegate m_ServiceDelegate = null;
    /**
     * Start time of the previous ExecSelfOperation call, used by its throttle.
     */
    private long lastCallTime = 0L;
    /**
     * Counts render rate notifications; OnNotified logs one line on each 31st report and resets
     * it.
     */
    private int m_dumpLoop = 0;
    private final Object matrixServiceToServerLock = new Object();
    /**
     * One single-thread executor per joiner ID, guarded by matrixServiceToServerLock.
     */
    private final HashMap<String, ExecutorService> matrixServiceToServerExecutors = new HashMap<>();

    /**
     * Only on the boards matched by these two checks is this instance handed to the HDMIIn
     * singleton; elsewhere HDMIIn is never told about the service.
     */
    public NSSService()
    {
        if (!SdkWrapper.isAVA() && !SdkWrapperIQboardRK3576Box.IsThisModel())
        {
            return;
        }
        HDMIIn.getInstance().setM_NSSService(this);
    }

    /**
     * Asks the wall manager for a view and blocks until it answers, then copies the handle into
     * viewHandle and caches it under the inform view ID for the native side to pick up in
     * AcquireDisplayView. Returns null and caches nothing on failure. The two int arguments go
     * straight through as the manager's extra arguments; PlayMedia uses them to pass layout action
     * 6 and a target display.
     */
    private NSInformViewInform AcquireDisplayViewToCache(LongPtr viewHandle, int wallID, int featureID)
    {
        Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.AcquireDisplayViewToCache <<<");
        LongPtr acquiredHandle = new AcquireDisplayHelper(this, m_InformWallManager).AcquireDisplayView(wallID, featureID);
        if (acquiredHandle == null)
        {
            return null;
        }
        NSInformViewInform inform = m_InformWallManager.GetInformViewInform(acquiredHandle.Get());
        // The caller's holder gets the handle before the entry is cached, so AcquireDisplayView
        // never reads an unset handle.
        viewHandle.Set(acquiredHandle.Get());
        DisplayViewData data = new DisplayViewData();
        data.InformView = inform;
        data.ViewHandle = viewHandle;
        synchronized (this)
        {
            m_DisplayViewCache.put(inform.ID(), data);
        }
        // Runs after caching because the view count has just grown.
        UpdateAirViewStatus();
        Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.AcquireDisplayViewToCache >>>");
        return inform;
    }

    /**
     * Posts the video and audio pipeline settings as single-value notifications. One map is reused
     * and cleared before each post, so every notification carries only its own VALUE key.
     */
    private void ConfigVideoPipeline()
    {
        HashMap<String, Object> map = new HashMap<>();
        NotificationManager manager = NotificationManager.defaultNotificationManager();
        map.put("VALUE", Boolean.TRUE);
        manager.PostNotification("VS_VideoStream_NativeLayerDecode", map);
        map.clear();
        map.put("VALUE", m_Setting.HardwareDecoder());
        manager.PostNotification("PBC_All_hwDecoderNum", map);
        // On boards matched by SdkWrapper.isAVA only the first output line of the vendor storage
        // query decides, and the setting is not read; elsewhere the setting decides. Any
        // exception, including a failing process, leaves the flag false.
        boolean enableIllumiNet;
        try
        {
            AppSetting setting = AppSetting.GetDefaultSetting();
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
        // Stored before the notification is posted, so isIllumiNetMode already sees the new value.
        m_IsIllumiNet = enableIllumiNet;
        map.clear();
        map.put("VALUE", enableIllumiNet);
        manager.PostNotification("PBC_Enable_IllumiNet", map);
        map.clear();
        // Model value chosen from the vendor model checks, 0 for every other model.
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
        // Only the SoC check below adds this extra hardware decoder limit.
        if (SystemInspector.IsMStartChip848SOC())
        {
            map.clear();
            map.put("VALUE", m_Setting.AirplayHardwareDecoderNum());
            manager.PostNotification("PBC_Airplay_Constraint_hwDecoderNum", map);
        }
    }

    /**
     * Not synchronized. Returns the existing instance if there is one; otherwise stores the new
     * instance before Init runs and returns it whatever Init returns, so a failed Init still
     * leaves a registered service.
     */
    public static NSSService CreateDefaultNSSService(String initParam, NSSServiceDelegate delegate)
    {
        if (g_NSSService != null)
        {
            return g_NSSService;
        }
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

    /**
     * Always posts TRUE, unlike EnableCMS and EnableTxReverseCtrl, which post their settings.
     */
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

    /**
     * Maps 1, 2 and 4096 to the native feature names; every other ID, for example 2048, gives the
     * empty string.
     */
    private String FeatureID2Name(int featureID)
    {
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

    /**
     * Scans the current presenters (Running or Suspend joiners) in join order and returns the
     * first one reporting an incoming relay source, or null. PlayMedia, OnNewJob and the external
     * mirror admission use a non-null result to refuse new mirrors.
     */
    private NSSHostJoiner GetActiveIncomingRelayPresenter()
    {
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

    /**
     * Runs on the main looper while the caller blocks until it finishes. For a known observer it
     * turns status observation on and lists every current joiner ID as Item1, Item2 and so on in
     * join order; for example joiners A and B give Item1=A and Item2=B. An unknown observer ID
     * leaves the output empty.
     */
    private void OnAddJoinerStatusObserver(HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(Log.VERBOSE, "Command - AddJoinerStatusObserver");
        PMSyncEvent CallFinishedEvent = new PMSyncEvent();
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
                        CallFinishedEvent.doNotify();
                        return;
                    }
                    ((NSSHostJoiner) NSSService.this.m_Joiners.get(observerID)).ObserveJoinerStatus(true);
                }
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

    /**
     * ErrorCode is stored before the flag is set, because the waiter reads m_WorkingCallError as
     * soon as it sees the flag. A missing ErrorCode makes the Integer unboxing throw.
     */
    private void OnChangeDisplayModeReturn(HashMap<String, Object> inData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(Log.VERBOSE, "OnChangeDisplayModeReturn");
        m_WorkingCallError = (Integer) inData.get("ErrorCode");
        m_CMDReturnEvent.set(true);
        new Handler(Looper.getMainLooper()).post(null);
    }

    /**
     * Any mode above 0 counts as having an admin, modes 2 and 3 included.
     */
    private void OnCheckAdmExist(HashMap<String, Object> inData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(Log.VERBOSE, "Command - OnCheckAdmExist");
        if (m_ConferenceControlMode > 0)
        {
            outData.put("AdminExist", Boolean.TRUE);
            return;
        }
        outData.put("AdminExist", Boolean.FALSE);
    }

    /**
     * Lists all joiner IDs as Item1 to ItemN in join order, built on the main looper while the
     * caller waits.
     */
    private void OnGetJoinerList(HashMap<String, Object> inData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(Log.VERBOSE, "Command - GetJoinerList");
        PMSyncEvent CallFinishedEvent = new PMSyncEvent();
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

    /**
     * Hands the data to the delegate on the main looper and returns at once, without waiting and
     * without writing any output.
     */
    private void OnHandleMatrixOperationServerToService(HashMap<String, Object> InData, HashMap<String, Object> outData)
    {
        new PMSyncEvent();
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                NSSService.this.m_ServiceDelegate.handleMatrixOperation(InData);
            }
        });
    }

    /**
     * Forwards a share-session start to each listed joiner. Nothing happens unless JoinerCount is
     * present and above 0. Joiners are read from keys Joiner0 to Joiner(n-1) and files from File0
     * to File(FileCount-1); SessionID and FileCount go through toInt, so Integer, Long or numeric
     * String values work. Joiners without a playback controller are skipped.
     */
    private void OnNotify_DS_ShareSessionStarted(HashMap<String, Object> gInData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(Log.VERBOSE, "OnNotify_DS_ShareSessionStarted");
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
                        for (int i = 0; i < fileCount; i++)
                        {
                            String fileKey = "File" + i;
                            map.put(fileKey, gInData.get(fileKey));
                        }
                        map.put("FileCount", fileCount);
                        map.put("SessionID", NSSService.toInt(gInData.get("SessionID")));
                        map.put("FromJoinerID", (String) gInData.get("FromJoinerID"));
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

    /**
     * Same relay as the start notice, forwarding only SessionID and FromJoinerID; the caller waits
     * until the main looper has sent to every listed joiner.
     */
    private void OnNotify_DS_ShareSessionStopped(HashMap<String, Object> gInData, HashMap<String, Object> outData)
    {
        Logger.OutputLog(Log.VERBOSE, "OnNotify_DS_ShareSessionStopped");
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
        Logger.OutputLog(Log.VERBOSE, "OnReleaseDisplayViewReturn");
        m_WorkingCallError = (Integer) inData.get("ErrorCode");
        m_CMDReturnEvent.set(true);
        new Handler(Looper.getMainLooper()).post(null);
    }

    /**
     * Turns status observation off for a known observer on the main looper; an unknown ID only
     * releases the waiting caller.
     */
    @SuppressWarnings("unchecked")
    private void OnRemoveJoinerStatusObserver(final HashMap<String, Object> gInData, final HashMap<String, Object> gOutData) {
        Logger.OutputLog(Log.VERBOSE, "Command - RemoveJoinerStatusObserver");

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

    /**
     * Clears the password on the joiners first, then sets the host setting back to the same
     * default that SetupAdminPassword falls back to.
     */
    @SuppressWarnings("unchecked")
    private void OnResetAdmPassword(HashMap<String, Object> InData, HashMap<String, Object> OutData)
    {
        Logger.OutputLog(Log.VERBOSE, "Command - OnResetAdmPassword");

        // Clear admin password from Joiner
        HashMap<String, Object> IssueData = new HashMap<String, Object>();
        PMConferenceHost.defaultConferenceHost().Command("ResetAdminPassword", IssueData, null);

        // Clear admin password from Host
        if (m_Setting != null) {
            m_Setting.setAdminPWD("adminpwd");
        }
    }

    /**
     * A missing Password entry sends and stores null.
     */
    @SuppressWarnings("unchecked")
    private void OnSetAdmPassword(HashMap<String, Object> InData, HashMap<String, Object> OutData)
    {
        Logger.OutputLog(Log.VERBOSE, "Command - OnSetAdmPassword");

        // Set admin password to Joiner
        String AdmPassword = (String)InData.get("Password");
        HashMap<String, Object> IssueData = new HashMap<String, Object>();
        IssueData.put("PM_PBC_CMD_Set_Host_Password", AdmPassword);
        PMConferenceHost.defaultConferenceHost().Command("SetAdminPassword", IssueData, null);

        // Set admin password to Host
        if (m_Setting != null) {
            m_Setting.setAdminPWD(AdmPassword);
        }
    }

    private void OnSetWallLayoutReturn(HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(Log.VERBOSE, "NSSService.OnSetWallLayoutReturn");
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

    /**
     * StartWallRendering waits on the flag set here; a negative ErrorCode makes it log and return
     * false.
     */
    private void OnStartWallRenderingReturn(HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
    {
        Logger.OutputLog(Log.VERBOSE, "OnStartWallRenderingReturn");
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
        Logger.OutputLog(Log.VERBOSE, "OnStopWallRenderingReturn");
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

    /**
     * Runs only for the current transfer job. On success with a display assigned, the joiner named
     * by NextName gets that DisplayID and a fresh LastPresentTime, which makes it the newest
     * presenter for the longest-presenter replacement choice. On failure the presenter gate is
     * reopened so the next transfer need not wait, and in mode 1 the admin is told the presenter
     * stopped.
     */
    private void OnTransferJobFinish(final NSSOfferJob JobRef, int ErrorCode, final HashMap<String, Object> InData)
    {
        if (ErrorCode == 0) {
            if (JobRef.m_DisplayID != -1) {
                HashMap<String, Object> JobParameters = JobRef.GetJobParameters();
                String nextName = "";
                if (JobParameters.containsKey("NextName")) {
                    nextName = (String)JobParameters.get("NextName");
                }
                if (!"".equals(nextName)) {
                    NSSHostJoiner NextJoiner = (NSSHostJoiner) m_Joiners.get(nextName);
                    if (NextJoiner != null) {
                        NextJoiner.DisplayID = JobRef.m_DisplayID;
                        NextJoiner.LastPresentTime = System.currentTimeMillis();
                    }
                }
            }
        }
        else {
            m_PresenterJobCompleteEvent.set(true);
            if (m_ConferenceControlMode == 1) {
                HashMap<String, Object> JobParameters = JobRef.GetJobParameters();
                String FeatureName = "";
                String CurrName = "";
                try {
                    // Any cast failure lands in the catch; because FeatureName is read first, a
                    // failure there also leaves CurrName empty.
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

            Logger.OutputLog(Log.INFO, "Transfer failed! error:" + ErrorCode);
        }
    }

    /**
     * Decides whether a finished StopFeature can be trusted as ending the session it was issued
     * for. The checks run in order and the first failure names the reason; only when none fails is
     * the token stamped and stored as completed, where alreadyStoppedReason and the leave cleanup
     * use it for five seconds. The job's token is removed in every case, and any waiter for the
     * job is released after the joiner lock is dropped.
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
                    Logger.OutputLog(Log.DEBUG,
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
                        Logger.OutputLog(Log.DEBUG,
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
            Logger.OutputLog(Log.INFO, "Stop failed! error:" + ErrorCode);
        }

        // The waiter is removed before counting down, so a second finish for the same job finds
        // nothing to release.
        synchronized (m_StopMirrorWaitersLock) {
            CountDownLatch waiter = m_StopMirrorWaiters.remove(JobRef);
            if (waiter != null) {
                waiter.countDown();
            }
        }
    }

    /**
     * The PMSystem and its player service are torn down only if Init created them. g_NSSService is
     * cleared last, after the native singletons are released.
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
     * Returns false when no controller exists for m_AdminName, which includes the empty name used
     * before any admin is set.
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

    /**
     * Posts the platform configuration before the services start: the video pipeline first, then
     * the desktop, streaming-service, RTSP and audio settings. The screen size sent is 3840x2160
     * on the model checked by SdkWrapperAvaA10.IsThisModel and 1920x1080 otherwise.
     */
    private void SetPreference() {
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
        KData.put("ScreenWidth", isD10 == true ? 3840 : 1920);
        KData.put("ScreenHeight", isD10 == true ? 2160 : 1080);
        if(m_Setting.AllowAirplayPasscode())
            KData.put("EnablePassCode", true);
        
        if(isD10 || m_Setting.Testairplayonly() == 0)
            KData.put("EnableYoutube", true);
        
        KData.put("ExclusiveMode", m_Setting.AirplayexclusiveMode());
        nm.PostNotification("AirplayService_Attributes", KData);
        KData.clear();
        // The cast receiver is enabled only when it is both allowed and enabled and its mode
        // setting read just below is 0.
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
        if(vendor.equalsIgnoreCase("rtk1295_android6") && m_Setting.EnableUFHD()){
            KData.clear();
            KData.put("VALUE", "NSIW_VideoRenderAN6_rtk1295");
            nm.PostNotification("InformWall_VideoRender_Name", KData);
        }

        // Frame-rate table for pure-software builds on the generic SoC. HdmiTxFrameRate 30 gives
        // 30/20/15/10, 20 gives 20/10/7/5, anything else 15/8/5/3; the first special value is
        // twice the first presentation value, so 60 for a 30 fps setting.
        if(AppSetting.GetDefaultSetting().getPureSoftware() && vendor.equalsIgnoreCase("generic")) {
            KData.clear();
            int  fps1 = 0, fps2= 0, fps3 = 0, fps4 = 0;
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
            HIDEventSender.putFpsPair(fps1 * 2, KData, "RTSPService_Config_FPS_1_Special", fps2, "RTSPService_Config_FPS_2_Special");
            HIDEventSender.putFpsPair(fps3, KData, "RTSPService_Config_FPS_3_Special", fps4, "RTSPService_Config_FPS_4_Special");
            nm.PostNotification("RTSPService_Configs", KData);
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
            // Capped table when the system inspector asks for limited frame rates, the full table
            // otherwise; both end with the resize flag from the settings.
            boolean needLimite = SystemInspector.NeedsLimiteFPS();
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

    /**
     * Falls back to the literal default password when there is no setting object.
     */
    private void SetupAdminPassword() {
        HashMap<String, Object> KData = new HashMap<String, Object>();
        String Password = "adminpwd";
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

    /**
     * Resets the shared reply slot, issues the command and, if the manager accepted it, waits for
     * the return handler. Returns false when the manager refused or the reply carried a negative
     * ErrorCode; 0 or above counts as success.
     */
    private boolean StartWallRendering() {
        NSInformWallManager informWall = m_InformWallManager;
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
        if (result) {
            MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
            if (m_WorkingCallError < 0) {
                // The Command has failed for some reason. Use the logging mechanism to
                // record the error
                Logger.OutputLog(Log.INFO, "StartWallRendering failed!!!");
                return false;
            }
        }
        return result;
    }
    /**
     * Cancels a pending surface wait of the same controller (any feature when featureID is
     * negative), then stops the HDMI input; for other controllers nothing else happens. The HDMI
     * stop is counted in m_HDMIStopRequests, serialized with source changes, and marks its view in
     * m_StoppingHDMIViewID so a second stop for that view returns. With parkHDMISurface the
     * surface is parked so the view can be released before the slower camera close.
     */
    private void StopMediaInternal(String controller, int featureID,
                                   boolean parkHDMISurface) {
        SurfaceWaitRequest pendingSurfaceWait;
        synchronized (m_SurfaceWaitLock) {
            pendingSurfaceWait = m_SurfaceWaitRequest;
        }
        if (pendingSurfaceWait != null
                && pendingSurfaceWait.controller.equals(controller)
                && (featureID < 0
                || pendingSurfaceWait.featureID == featureID)) {
            cancelSurfaceWait(pendingSurfaceWait, "Java StopMedia");
        }
        // Any controller other than HDMI returns at one of these two checks.
        if ((m_pOfferJob != null && !"HDMI".equals(controller))) {
            return;
        }
        if (!"HDMI".equals(controller)) {
            return;
        }
        // Read before taking the source-change lock; if another request changed the active view
        // while this one waited, the stop is stale. For example a stop requested for view 3 that
        // finds view 5 active returns without touching it.
        int requestedViewID = HDMIIn.getInstance().getInforViewID();
        // Counted before the lock, so PlayMedia already refuses a new HDMI start while this stop
        // waits.
        m_HDMIStopRequests.incrementAndGet();
        try {
            synchronized (m_HDMISourceChangeLock) {
                int currentViewID = HDMIIn.getInstance().getInforViewID();
                if (currentViewID != requestedViewID) {
                    Logger.OutputLog(Log.VERBOSE,
                            "[MATRIX] Skip stale StopMedia(HDMI), requested viewID="
                                    + requestedViewID + " active=" + HDMIIn.getInstance().getInforViewID());
                    return;
                }
                int activeViewID;
                int viewID;
                synchronized (m_HDMIStopLock) {
                    activeViewID = HDMIIn.getInstance().getInforViewID();
                    viewID = activeViewID;
                    // With no active HDMI view, release a still-reserved direct-render id instead.
                    if (viewID == -1 && m_HDMIReservedDirectRenderViewID != -1) {
                        viewID = m_HDMIReservedDirectRenderViewID;
                        Logger.OutputLog(Log.DEBUG,
                                "[MATRIX] HDMIIn direct capacity recovery release, activeView=-1 owner="
                                        + viewID + " reason=StopMedia(HDMI)");
                    }
                    if (viewID == -1) {
                        return;
                    }
                    if (m_StoppingHDMIViewID == viewID) {
                        Logger.OutputLog(Log.VERBOSE,
                                "[MATRIX] Skip duplicate StopMedia(HDMI), viewID=" + viewID);
                        return;
                    }
                    m_StoppingHDMIViewID = viewID;
                    if (activeViewID != -1) {
                        // Cleared before closing, so source-change calls and later stops see no
                        // active view.
                        HDMIIn.getInstance().setInforViewID(-1);
                    }
                }
                ParkedHDMISurface parked = null;
                // False when only a reserved direct-render view is being recovered; then nothing
                // is closed and the surface is only detached.
                boolean closeInitiated = activeViewID != -1;
                boolean closed = true;
                try {
                    // Parking is tried only when the caller asked for it and a live view is being
                    // closed.
                    if (parkHDMISurface && closeInitiated) {
                        parked = parkHDMISurfaceIfOwned(viewID);
                    }
                    if (parked == null) {
                        if (closeInitiated) {
                            try {
                                closed = HDMIIn.getInstance().closeHDMIIn();
                            } catch (Throwable t) {
                                detachHDMISurfaceIfOwned(
                                        viewID, "StopMedia(HDMI) close threw", false);
                                throw t;
                            }
                        }
                        // After a clean close the surface is detached from the view; if the
                        // producer may still be connected, or no close ran in this call, only the
                        // attach record is cleared.
                        if (closeInitiated && closed) {
                            detachHDMISurfaceIfOwned(
                                    viewID, "StopMedia(HDMI)");
                        } else if (closeInitiated) {
                            detachHDMISurfaceIfOwned(
                                    viewID,
                                    "StopMedia(HDMI) producer still connected",
                                    false);
                        } else {
                            detachHDMISurfaceIfOwned(
                                    viewID,
                                    "StopMedia(HDMI) no close in this call",
                                    false);
                        }
                        // Release order on this path: end the hosted preview, release the view,
                        // then drop the HDMI playback device.
                        HDMIIn.getInstance().endHostedPreview(viewID);
                        Release_AcquiredDisplayView(viewID);
                        m_HDMIPlayback = false;
                        synchronized (m_csPlaybackDevice) {
                            m_PlaybackDevices.remove("HDMI");
                        }
                        return;
                    }
                    // The surface is parked: release the view first, then close the HDMI input.
                    Release_AcquiredDisplayView(viewID);
                    m_HDMIPlayback = false;
                    synchronized (m_csPlaybackDevice) {
                        m_PlaybackDevices.remove("HDMI");
                    }
                    long closeStart = SystemClock.elapsedRealtime();
                    try {
                        closed = HDMIIn.getInstance().closeHDMIIn();
                    } catch (Throwable t) {
                        Logger.OutputLog(Log.INFO,
                                "[MATRIX] HDMIIn parked surface kept out of the pool, close threw or producer still connected, viewID="
                                        + viewID);
                        Logger.OutputLog(Log.VERBOSE,
                                "[MATRIX] HDMIIn stopped behind released view viewID="
                                        + viewID + " closeMs="
                                        + (SystemClock.elapsedRealtime() - closeStart));
                        throw t;
                    }
                    // The parked surface goes back only once the input has closed.
                    if (closed) {
                        parked.owner.ReleaseParkedSurface(parked.token);
                    } else {
                        Logger.OutputLog(Log.INFO,
                                "[MATRIX] HDMIIn parked surface kept out of the pool, close threw or producer still connected, viewID="
                                        + viewID);
                    }
                    Logger.OutputLog(Log.VERBOSE,
                            "[MATRIX] HDMIIn stopped behind released view viewID="
                                    + viewID + " closeMs="
                                    + (SystemClock.elapsedRealtime() - closeStart));
                } finally {
                    // Runs on every exit, including a throwing close, so the reserved capacity and
                    // the stopping marker are never left behind.
                    releaseHDMIDirectRenderCapacityIfOwned(
                            viewID, "StopMedia(HDMI)");
                    synchronized (m_HDMIStopLock) {
                        if (m_StoppingHDMIViewID == viewID) {
                            m_StoppingHDMIViewID = -1;
                        }
                    }
                }
            }
        } finally {
            m_HDMIStopRequests.decrementAndGet();
        }
    }
    /**
     * Same request-and-wait pattern as StartWallRendering, against the stop command.
     */
    private boolean StopWallRendering() {
        NSInformWallManager wallMgr = m_InformWallManager;
        final NSSService self = this;
        m_WorkingCallError = -1;
        m_CMDReturnEvent.set(false);
        boolean IsSuccess = wallMgr.StopWallRendering(new PMCommandHandler() {
            @Override
            public void OnCommandError(String AES, int zERR) {
            }
            @Override
            public void OnCommand(String AES, HashMap<String, Object> args, HashMap<String, Object> reply) {
                self.OnStopWallRenderingReturn(args, reply);
            }
        });
        if (IsSuccess) {
            MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
            if (m_WorkingCallError < 0) {
                Logger.OutputLog(Log.INFO, "StopWallRendering failed!!!");
                IsSuccess = false;
            }
        }
        return IsSuccess;
    }
    /**
     * Tells StopAllMirror whether a joiner still needs a stop: null means stop it, the pending
     * sentinel means a stop or leave is in flight, and any other text is why nothing is needed. A
     * replaced object, a disconnected joiner still holding a display or presenter slot, and a
     * leaving joiner are all pending. A stop completed 1200 ms ago for the same generation returns
     * "stop completed 1200ms ago"; after 5000 ms that token no longer counts.
     */
    private String alreadyStoppedReason(NSSHostJoiner joiner) {
        synchronized (m_csJoiner) {
            Object current = m_Joiners.get(joiner.JoinerID);
            if (current != joiner) {
                return current == null ? "removed" : STOP_ALL_MIRROR_PENDING;
            }
            PresenterOwner presenterOwner = m_PresenterOwners.get(joiner.JoinerID);
            if (joiner.isDisconnected()) {
                // A disconnected joiner that still holds a display or presenter slot is not stopped yet.
                if (joiner.DisplayID >= 0 || m_Presenters.get(joiner.JoinerID) == joiner
                        || presenterOwner != null && presenterOwner.joiner == joiner) {
                    return STOP_ALL_MIRROR_PENDING;
                }
                return "disconnected";
            }
            if (m_LeavingJoiners.get(joiner.JoinerID) == joiner) {
                return STOP_ALL_MIRROR_PENDING;
            }
            StopSessionToken session = m_StopFeatureCompletedJoiners.get(joiner.JoinerID);
            if (session != null && session.joiner == joiner
                    && session.generation == joiner.stateGeneration()) {
                long elapsedMs = System.currentTimeMillis() - session.completedAtMs;
                if (elapsedMs >= 0 && elapsedMs <= STOP_FEATURE_COMPLETION_CLEANUP_WINDOW_MS) {
                    return "stop completed " + elapsedMs + "ms ago";
                }
            }
            if (joiner.FeatureStatus()
                    == NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()
                    && joiner.m_hFeatureDT == 0) {
                return "feature terminal";
            }
            return null;
        }
    }
    /**
     * Starts a surface wait only on the main thread and only when the InformWall exists and its
     * surface pool is valid; otherwise returns null and PlayMedia refuses. The new request takes
     * the next generation and replaces m_SurfaceWaitRequest.
     */
    private SurfaceWaitRequest beginSurfaceWait(
            String controller, int featureID, NSSHostJoiner outgoingJoiner) {
        NSSActivity activity = m_InformWallWindow;
        if (activity == null
                || Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        IInformWall wall = (IInformWall) activity.QueryInterface("IInformWall");
        if (wall == null || !wall.IsSurfaceViewPoolValid()) {
            return null;
        }
        synchronized (m_SurfaceWaitLock) {
            SurfaceWaitRequest request = new SurfaceWaitRequest(
                    ++m_SurfaceWaitGeneration, controller, featureID,
                    outgoingJoiner, activity, wall);
            m_SurfaceWaitRequest = request;
            return request;
        }
    }
    /**
     * Splits seconds into two-digit minute and second strings: 125 gives "02" and "05", 45 gives
     * "00" and "45", 600 gives "10" and "00". Negative input below 60 keeps its sign without
     * padding, for example "-5".
     */
    private HashMap<String, String> calculateTimerUnit(int timerSec) {
        HashMap<String, String> timerUnitTemp = new HashMap<String, String>();
        if (timerSec >= 60) {
            int convertToMin = timerSec / 60;
            if (convertToMin >= 0 && convertToMin < 10) {
                timerUnitTemp.put("Min", "0" + String.valueOf(convertToMin));
            } else {
                timerUnitTemp.put("Min", String.valueOf(convertToMin));
            }
            int oddSec = timerSec - (convertToMin * 60);
            if (oddSec >= 0 && oddSec < 10) {
                timerUnitTemp.put("Sec", "0" + String.valueOf(oddSec));
            } else {
                timerUnitTemp.put("Sec", String.valueOf(oddSec));
            }
        } else {
            timerUnitTemp.put("Min", "00");
            if (timerSec >= 0 && timerSec < 10) {
                timerUnitTemp.put("Sec", "0" + String.valueOf(timerSec));
            } else {
                timerUnitTemp.put("Sec", String.valueOf(timerSec));
            }
        }
        return timerUnitTemp;
    }
    /**
     * A null request cancels whatever wait is pending.
     */
    private void cancelSurfaceWait(String reason) {
        cancelSurfaceWait(null, reason);
    }
    /**
     * Records the session a StopFeature job is meant to end, so OnStopJobFinish can check the
     * completion against it. With expectedJoiner given, the current object must be that one; with
     * null, whatever object is current is used. Nothing is recorded for an empty ID, a missing,
     * disconnected or leaving joiner, or a joiner without a feature handle. Older tokens of the
     * same object are dropped first, so a joiner without a handle also loses its earlier ones.
     */
    private void captureStopSessionForJob(
            NSSOfferJob job, String joiner, NSSHostJoiner expectedJoiner) {
        synchronized (m_csJoiner) {
            NSSHostJoiner current = joiner == null ? null : (NSSHostJoiner) m_Joiners.get(joiner);
            String rejection = null;
            if (job == null || joiner == null || joiner.isEmpty()) {
                rejection = "invalid_job_or_joiner_id";
            } else if (expectedJoiner != null && current != expectedJoiner) {
                rejection = "expected_joiner_replaced";
            } else if (current == null || current.isDisconnected()
                    || m_LeavingJoiners.get(joiner) == current) {
                rejection = "joiner_absent_or_leaving";
            } else {
                forgetStopSessionForJoinerLocked(current);
                if (current.m_hFeatureDT == 0) {
                    rejection = "no_current_feature_handle";
                }
            }
            if (rejection != null) {
                return;
            }
            StopSessionToken session = new StopSessionToken(
                    joiner, current, current.m_hFeatureDT,
                    current.stateGeneration());
            m_StopSessionsByJob.put(job, session);
            m_LatestStopSessions.put(joiner, session);
        }
    }
    /**
     * Only the three external mirror controllers are checked; every other controller is admitted
     * with 0. They get -7 while an incoming relay presenter exists, or while the delegate says an
     * outgoing relay forbids incoming mirrors.
     */
    private int checkExternalMirrorPlayMediaAdmission(String controller, int featureID) {
        if (!isExternalMirrorPlayMediaController(controller))
            return 0;
        NSSHostJoiner blockingRelayPresenter = GetActiveIncomingRelayPresenter();
        if (blockingRelayPresenter != null) {
            Logger.OutputLog(Log.VERBOSE,
                    "[MATRIX] NSSService.PlayMedia rejected external mirror: active incoming relay presenter exists, controller="
                            + controller + ", featureId=" + featureID
                            + ", reason=activeIncomingRelayPresenter"
                            + ", blockingRelayJoiner=" + blockingRelayPresenter.JoinerID
                            + ", blockingRelayVSrcType=" + blockingRelayPresenter.CurrentVSrcType
                            + ", blockingRelayVSrcUID=" + blockingRelayPresenter.CurrentVSrcUID);
            return -7;
        }
        NSSServiceDelegate delegate = m_ServiceDelegate;
        if (delegate != null && !delegate.canAcceptIncomingMirrorDuringRelayState()) {
            Logger.OutputLog(Log.VERBOSE,
                    "[MATRIX] NSSService.PlayMedia rejected external mirror: outgoing relay in progress, controller="
                            + controller + ", featureId=" + featureID
                            + ", reason=outgoingRelay"
                            + ", blockingRelayMetadata=unavailable");
            return -7;
        }
        return 0;
    }
    /**
     * Pumps main-thread messages until the wall grants the claim, the request stops being current,
     * or its deadline passes. TryClaimSurfaceView is retried on each check until it succeeds,
     * after which claimed stays true. The wait also ends early once the request is no longer
     * current, so the final checks return true only for a claim that is still current.
     */
    private boolean claimSurfaceForReplacement(SurfaceWaitRequest request) {
        logSurfaceWait(request, "claim predicate start");
        boolean claimed = pumpSurfaceMessages(() -> {
            if (!surfaceWaitCurrent(request))
                return true;
            if (!request.claimed)
                request.claimed = request.wall.TryClaimSurfaceView(request);
            return request.claimed;
        }, request.deadlineMs) && request.claimed
                && surfaceWaitCurrent(request);
        logSurfaceWait(request, "wait end durationMs="
                + (SystemClock.elapsedRealtime() - request.waitStartMs) + " result="
                + (claimed ? "claimed" : !surfaceWaitCurrent(request)
                ? "canceled/activity invalid" : "timeout/dispatch failure"));
        return claimed;
    }
    /**
     * Detaches the surface as well, not only the record.
     */
    private void detachHDMISurfaceIfOwned(int viewID, String reason) {
        detachHDMISurfaceIfOwned(viewID, reason, true);
    }
    /**
     * Finalizes a leave for exactly this joiner object. The identity check runs twice because
     * onConfirmedLeave runs outside the lock and a new joiner can be admitted under the same ID
     * meanwhile; only if the object is still current are its stop tokens, map entry and leaving
     * mark removed. Its executor, status handler and GUI delegate are released afterwards, and a
     * failing SetGUIDelegate is only logged.
     */
    private void execFinalizeJoinerLeave(NSSHostJoiner joiner, String reason) {
        String joinerID = joiner.JoinerID;
        synchronized (m_csJoiner) {
            Object current = m_Joiners.get(joinerID);
            if (current != joiner) {
                if (current != null) {
                    Logger.OutputLog(Log.DEBUG,
                            "PBC cleanup skipped for joiner " + joinerID
                                    + " before leave finalization: a different joiner object is current (expected="
                                    + System.identityHashCode(joiner) + ", current="
                                    + System.identityHashCode(current) + ").");
                }
                return;
            }
        }
        joiner.onConfirmedLeave();
        synchronized (m_csJoiner) {
            // The joiner may have been replaced while the leave was being confirmed.
            Object current = m_Joiners.get(joinerID);
            if (current != joiner) {
                if (current != null) {
                    Logger.OutputLog(Log.DEBUG,
                            "PBC cleanup skipped for joiner " + joinerID
                                    + " after leave invalidation: a different joiner object is current (expected="
                                    + System.identityHashCode(joiner) + ", current="
                                    + System.identityHashCode(current) + ").");
                }
                return;
            }
            forgetStopSessionForJoinerLocked(joiner);
            m_Joiners.remove(joinerID);
            m_LeavingJoiners.remove(joinerID);
        }
        releaseMatrixServiceToServerExecutor(joinerID);
        joiner.FeatureStatusChanged.RemoveHandler(m_FeatureStatusChangedHandler);
        try {
            PMPlaybackController playbackController = joiner.JoinerPBC;
            if (playbackController != null) {
                playbackController.SetGUIDelegate(null);
            }
        } catch (Exception e) {
            Logger.OutputLog(Log.INFO, "[MATRIX] finalizeJoinerLeave SetGUIDelegate(null) failed, id:"
                    + joinerID + ", err:" + e);
        }
    }
    /**
     * Applies a role change reported by the native host for the expected joiner object. Type 2
     * makes it admin, stops every mirror and switches to mode 1; type 3 switches to mode 3 and
     * gives that joiner role 3; any other type stops every mirror and returns to mode 0. After
     * each StopAllMirror the session is checked again, because the stop can block for many
     * seconds.
     */
    private void execJoinerAttributeChanged(String joiner, int type, NSSHostJoiner dispatchedJoiner) {
        if (!isCurrentHostSession(joiner, dispatchedJoiner))
            return;
        Logger.OutputLog(Log.VERBOSE, "Pc2TvServer.execOnJoinerAttributeChange");
        if (type == 2) {
            String oldAdminName = m_AdminName;
            NSSHostJoiner oldAdminJoiner = m_AdminNameJoiner;
            m_AdminName = joiner;
            m_AdminNameJoiner = dispatchedJoiner;
            StopAllMirror();
            // If the joiner was replaced during the stop, the old admin is restored, but only when
            // nobody else changed the admin meanwhile.
            if (!isCurrentHostSession(joiner, dispatchedJoiner)) {
                if (m_AdminNameJoiner == dispatchedJoiner) {
                    m_AdminName = oldAdminName;
                    m_AdminNameJoiner = oldAdminJoiner;
                }
                return;
            }
            setConferenceControlMode(1);
            HashMap<String, Object> theObject = new HashMap<String, Object>();
            theObject.put("VALUE", 0);
            NotificationManager.defaultNotificationManager().PostNotification("PM_Desktop_SupportMultiCast", theObject);
            HashMap<String, Object> commandObject = new HashMap<String, Object>();
            LinkedHashMap<String, Object> currentJoiners = joinersSnapshot();
            for (Map.Entry<String, Object> entry : currentJoiners.entrySet()) {
                if (!entry.getKey().equals(joiner)) {
                    SendCMD2Joiner(entry.getKey(), "ChangeToConfCtrl", commandObject);
                }
            }
        }
        else if (type == 3) {
            m_AdminName =  joiner;
            m_AdminNameJoiner = dispatchedJoiner;
            setConferenceControlMode(3);
            LinkedHashMap<String, Object> joiners = joinersSnapshot();
            for(Map.Entry<String,Object> entry : joiners.entrySet()) {
                if(entry.getKey().equals(joiner)) {
                    new NSSHostJoiner(this);
                    NSSHostJoiner jo = (NSSHostJoiner)entry.getValue();
                    jo.RoleType = 3;
                    synchronized(m_csJoiner){
                        m_Joiners.put(joiner,jo);
                    }
                }
            }
            Logger.OutputLog(Log.VERBOSE,"execJoinerAttributeChanged, RoleType = kRoleMix");
        }
        else {
            // The ChangeToNormal command below goes to every joiner, including the one that
            // reported the change.
            StopAllMirror();
            if (!isCurrentHostSession(joiner, dispatchedJoiner))
                return;
            setConferenceControlMode(0);
            HashMap<String, Object> theObject = new HashMap<String, Object>();
            theObject.put("VALUE", 1);
            NotificationManager.defaultNotificationManager().PostNotification("PM_Desktop_SupportMultiCast", theObject);
            HashMap<String, Object> commandObject = new HashMap<String, Object>();
            LinkedHashMap<String, Object> currentJoiners = joinersSnapshot();
            for (Map.Entry<String, Object> entry : currentJoiners.entrySet()) {
                SendCMD2Joiner(entry.getKey(), "ChangeToNormal", commandObject);
            }
        }
    }

    /**
     * Runs the host-side reaction to a native leave on the main looper. It proceeds only when the
     * expected object is current, marked leaving, and the caller marked it at receipt; a leave
     * already marked by finalizeJoinerLeave returns false here. It then tries immediate
     * finalization on the strength of a recent successful stop, notifies the admin or the role-3
     * joiners depending on the mode, raises JoinerLeaving and schedules the delayed cleanup.
     * Returns true only when it ran.
     */
    private boolean execJoinerLeave(String joinerID, int epoch, NSSHostJoiner expected, boolean allowDuringStopLeaving) {
        Logger.OutputLog(Log.VERBOSE, "[MATRIX]" + " NSSService.execJoinerLeave: " + "id: " + joinerID);

        NSSHostJoiner joiner = null;
        boolean matchingTail;

        synchronized (m_csJoiner) {
            joiner = (NSSHostJoiner) m_Joiners.get(joinerID);
            if (joiner == null || joiner != expected) {
            // Joiner has already left, or a different joiner object is current
                if (joiner != null && joiner != expected) {
                    Logger.OutputLog(Log.DEBUG,
                            "Ignoring stale leave for joiner " + joinerID
                            + ": a different joiner object is current (expected="
                            + System.identityHashCode(expected)
                            + ", current=" + System.identityHashCode(joiner) + ").");
                }
                return false;
            }

            matchingTail = allowDuringStopLeaving && m_LeavingJoiners.get(joinerID) == joiner;
            if (!matchingTail) {
                Logger.OutputLog(Log.VERBOSE, "[MATRIX] execJoinerLeave already leaving, id:" + joinerID);
            }
        }
        if (!matchingTail) {
            return false;
        }
        // onConfirmedLeave runs first, and the session it returns is what the completed stop token
        // is compared with.
        tryFinalizeSuccessfulStopLeave(joinerID, joiner, joiner.onConfirmedLeave());
        if(this.m_ConferenceControlMode == 1)//mode 1
        {
            if (m_AdminName.equals(joinerID)) {
                StopAllMirror();
                setConferenceControlMode(0);
                HashMap<String, Object> request = new HashMap<String, Object>();
                LinkedHashMap<String, Object> tmpLink = joinersSnapshot();
                Iterator iter = tmpLink.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
                    if (entry.getKey().equals(joinerID)) {
                        continue;
                    }
                    SendCMD2Joiner(entry.getKey(), "ChangeToNormal", request);

                }
            } else {
                HashMap<String, Object> request = new HashMap<String, Object>();
                request.put("JoinerID", joinerID);
                SendCMD2Admin("RemoveJoiner", request);
            }

        }
        else if(this.m_ConferenceControlMode == 2) //mode 2
        {

        }
        else if(this.m_ConferenceControlMode == 3) //mode 3
        {
            HashMap<String, Object> request = new HashMap<String, Object>();
            request.put("JoinerID", joinerID);
            LinkedHashMap<String, Object> tmpLink = joinersSnapshot();
            Iterator iter = tmpLink.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
                if (entry.getKey().equals(joinerID)) {
                    continue;
                }
                NSSHostJoiner temp = (NSSHostJoiner) entry.getValue();

                if (temp.RoleType == 3)
                {
                    SendCMD2Joiner(entry.getKey(), "RemoveJoiner", request);
                }
                LogHelper.appendAndLog(new StringBuilder()
                        .append("RemoveJoiner send to joiner =")
                        .append(entry.getKey()).append(", JoinerID =").append(joinerID)
                        .append("JoinerRoleType="), temp.RoleType, 1);

            }

        }

        //announce event JoinerLeaving
        ArrayList<String> joinerIDs = new ArrayList<String>();
        joinerIDs.add(joinerID);
        JoinerLeaving.Raise(this, joinerIDs);

        // Notify the custom handler for Miracast disconnection, except for relayed joiners
        if (joinerID.contains("Miracast") && !joinerID.contains(" RELAY ")) {
            m_ServiceDelegate.handleMiracastExit(joinerID);
        }
        // Finalizes later on the main looper if the immediate path did not, provided the joiner is
        // still leaving and its feature has reached None.
        scheduleDelayedJoinerLeaveCleanup(joinerID, joiner);

        return true;
    }

    /**
     * Admits a new joiner, replacing any previous joiner object registered under the same ID
     * unless a newer host session epoch has already been admitted.
     */
    private void execJoinerNew(HashMap<String, Object> param, long hostSessionEpoch) {
        String joinerDeviceName = "";
        if (param.get("UserName") != null)
            joinerDeviceName = (String) param.get("UserName");

        String joinerID = "";
        if (param.get("JoinerID") != null)
            joinerID = (String) param.get("JoinerID");

        int iJoinerRoleType = 0;
        if (param.get("RoleType") != null)
            iJoinerRoleType = (int) param.get("RoleType");

        int iJoinerDefFeature = 0;
        if (param.get("DefaultFeature") != null)
            iJoinerDefFeature = (int) param.get("DefaultFeature");

        int iJoinerDevType = 4;
        if (param.get("DeviceType") != null)
            iJoinerDevType = (int) param.get("DeviceType");

        String sIPAddress = "";
        if (param.get("IPAddress") != null)
            sIPAddress = (String) param.get("IPAddress");

        NSSHostJoiner previous;
        Logger.OutputLog(Log.VERBOSE, "[MATRIX]" + " NSSService.execJoinerNew: "
                + "id: " + joinerID + " name: " + joinerDeviceName
                + ", role: " + iJoinerRoleType + ", devType: "
                + iJoinerDevType + ", defFeature: " + iJoinerDefFeature
                + ", ipAddress: " + sIPAddress);


        // The epoch check runs twice: here to find the previous object, and again after that
        // object is retired outside the lock, because a newer join may commit in between. With a
        // latest epoch of 7, a join with epoch 7 or less is ignored and one with 8 is admitted.
        synchronized (m_csJoiner){
            Long latest = m_LatestHostSessionEpoch.get(joinerID);
            if (latest != null && hostSessionEpoch <= latest.longValue()) {
                Logger.OutputLog(Log.DEBUG,
                        "Ignoring delayed native join for " + joinerID
                        + ", epoch:" + hostSessionEpoch + ", latest:" + latest);
                return;
            }
            previous = (NSSHostJoiner) m_Joiners.get(joinerID);
        }
        //create NSSHostJoiner instance for installation
        int origin = param.get("JoinerOrigin") instanceof Integer ? (int) param.get("JoinerOrigin") : 0;
        // Any origin other than 1, 2 or 3, including a non-Integer value, becomes 0.
        if (origin != 1 && origin != 2 && origin != 3) origin = 0;
        final NSSHostJoiner info = new NSSHostJoiner(this, hostSessionEpoch, origin);
        info.JoinerID = joinerID;
        info.RoleType = iJoinerRoleType;
        info.UserName = joinerDeviceName;
        info.DefaultFeature = iJoinerDefFeature;
        info.JoinerDeviceType = iJoinerDevType;
        info.IPAddress = sIPAddress;
        info.FeatureStatusChanged.AddHandler(m_FeatureStatusChangedHandler);
        // The previous object under this ID is retired and unhooked before the new one is
        // published, so its late status events no longer reach MirrorStatusChanged.
        if (previous != null)
        {
            // retire the joiner object previously registered under this ID
            previous.onConfirmedLeave();
            previous.FeatureStatusChanged.RemoveHandler(m_FeatureStatusChangedHandler);
        }
        int superseded;
        synchronized (m_csJoiner) {
            Long latest = m_LatestHostSessionEpoch.get(joinerID);
            if (latest != null && hostSessionEpoch <= latest.longValue()) {
                Logger.OutputLog(Log.DEBUG,
                        "Ignoring superseded native join for " + joinerID
                        + ", epoch:" + hostSessionEpoch + ", latest:" + latest);
                return;
            }
            m_LatestHostSessionEpoch.put(joinerID, hostSessionEpoch);
            forgetStopSessionForJoinerLocked(previous);
            // A leave still pending for the old object is dropped, since the new object replaces
            // it.
            superseded = m_LeavingJoiners.remove(joinerID) == null ? 0 : 1;
            m_Joiners.put(joinerID, info);
        }
        if (superseded != 0) {
            Logger.OutputLog(Log.VERBOSE, "[MATRIX] execJoinerNew cleared stale leaving state, id:" + joinerID);
        }
        if(this.m_ConferenceControlMode == 1) //mode 1
        {
            HashMap<String, Object> request = new HashMap<String, Object>();
            request.put("JoinerID", joinerID);
            SendCMD2Admin("AddJoiner", request);


        }
        else if(this.m_ConferenceControlMode == 2)// mode 2
        {


        }
        else if(this.m_ConferenceControlMode == 3) //mode 3
        {
            HashMap<String, Object> request = new HashMap<String, Object>();
            request.put("JoinerID", joinerID);
            LinkedHashMap<String, Object> tmpLink = joinersSnapshot();
            Iterator iter = tmpLink.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
                NSSHostJoiner temp = (NSSHostJoiner) entry.getValue();
                if (temp.RoleType == 3) {
                    SendCMD2Joiner(entry.getKey(), "AddJoiner", request);
                }
                LogHelper.appendAndLog(new StringBuilder()
                        .append("AddJoiner send to joiner =")
                        .append(entry.getKey()).append(", JoinerID =").append(joinerID)
                        .append("JoinerRoleType="), temp.RoleType, 1);

            }
            // after a short delay, tell the new joiner about the current presenters
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on a plain thread after 3 seconds; PresenterMap's copying entrySet
                        // lets it iterate while presenters change.
                        Thread.sleep(3000);
                        Iterator presenterIter = m_Presenters.entrySet().iterator();
                        while (presenterIter.hasNext()) {
                            Map.Entry<String, Object> presenterEntry = (Map.Entry<String, Object>) presenterIter.next();

                            NSSHostJoiner value=(NSSHostJoiner)presenterEntry.getValue();
                            HashMap<String, Object> ShareParam = new HashMap<String, Object>();
                            ShareParam.put("Presenter", presenterEntry.getKey());
                            ShareParam.put("FeatureName",FeatureID2Name(value.CurrentFeatureID));
                            SendCMD2Joiner(info.JoinerID, "UpdateAdmUIPlay", ShareParam);
                            Logger.OutputLog(1, "CMD_UpdateAdmUIPlay send to joiner =" + info.JoinerID + ", JoinerID =" + presenterEntry.getKey() + "JoinerRoleType=" + info.RoleType);

                        }
                    }
                    catch(Exception e)
                    {
                        Logger.OutputLog(1, e+"NewJoinerID refresh presenter errorJoinerID ="+info.JoinerID);

                    }
                }
            }).start();
        }
        Logger.OutputLog(Log.VERBOSE, "Pc2TvServer.execOnJoinerNew - joiner name:" + joinerID + ", type:" + info.RoleType + ", user name:" + info.UserName);
        //attach the playback controller for this joiner

        PMPlaybackController playbackController = null;
        // Used without a null check, so the native host must already have a controller for this
        // joiner ID.
        playbackController = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joinerID);
        playbackController.SetGUIDelegate(info);
        info.JoinerPBC = playbackController;

        ArrayList<NSSHostJoiner> joinerInfoList = new ArrayList<NSSHostJoiner>();
        joinerInfoList.add(info);
        JoinersEntered.Raise(this, joinerInfoList);

        // Device type 10 makes the current activity broadcast the collab-spot mode action.
        if (info.JoinerDeviceType == 10) {
            Intent collabSpotIntent = new Intent("ACTION_COLLABSPOT_MODE");
            if(GetCurrentActivity()!=null) {

                LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext()).sendBroadcast(collabSpotIntent);
            }
        }
    }

    /**
     * Shows the InformWall ahead of time and then parks it, unless a source has claimed
     * the wall in the meantime.
     */
    private void execPrewarmInformWall() {
        // Runs on the prewarm thread, so ShowInformWall below blocks while the main looper
        // launches the wall. Only a cold wall with no views in use is prewarmed.
        if (m_InformWallWindow != null || m_WindowLaunching) {
            Logger.OutputLog(Log.VERBOSE,
                    "NSSService.execPrewarmInformWall - skipped, InformWall already present or launching");
            return;
        }
        final NSInformWallManager manager = m_InformWallManager;
        if (manager == null || manager.GetInformViewCount() > 0) {
            Logger.OutputLog(Log.VERBOSE,
                    "NSSService.execPrewarmInformWall - skipped, display view already in use");
            return;
        }
        Logger.OutputLog(Log.VERBOSE,
                "NSSService.execPrewarmInformWall - warming InformWall");
        // Tells LaunchInformWallActivity not to close the standby window; reset in finally even if
        // the launch throws.
        m_InformWallPrewarmLaunching = true;
        boolean shown;
        try {
            shown = ShowInformWall();
        } finally {
            m_InformWallPrewarmLaunching = false;
        }
        if (!shown) {
            Logger.OutputLog(Log.DEBUG,
                    "NSSService.execPrewarmInformWall - ShowInformWall failed; leaving cold path in place");
            return;
        }
        if (m_InformWallManager.GetInformViewCount() > 0) {
            Logger.OutputLog(Log.VERBOSE,
                    "NSSService.execPrewarmInformWall - source claimed the wall during prewarm; leaving it active");
            MainLooperAssistant.RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    leaveInformWallPrewarmPresentation();
                }
            });
            return;
        }

        // The view count is checked again on the main looper, because a source may have claimed a
        // view between the check above and this task.
        MainLooperAssistant.RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                NSInformWallManager current = m_InformWallManager;
                if (current != null && current.GetInformViewCount() > 0) {
                    Logger.OutputLog(Log.VERBOSE,
                            "NSSService.execPrewarmInformWall - source claimed the wall before parking; leaving it active");
                    leaveInformWallPrewarmPresentation();
                    return;
                }
                ParkInformWallActivity();
            }
        });
    }

    /**
     * Runs on the main looper. After releasing the view, an empty wall is parked with
     * restoreStandby false, so the task goes to the back unless standby was interrupted, and
     * AirView is switched off. While views remain, nothing else happens.
     */
    private void execReleaseDisplayView(int displayViewID) {
        Logger.OutputLog(Log.VERBOSE, "execReleaseDisplayView enter");
        ReleaseDisplayHelper releaseDisplayHelper = new ReleaseDisplayHelper(this, m_InformWallManager);
        releaseDisplayHelper.ReleaseDisplayView(displayViewID);
        if (m_InformWallManager.GetInformViewCount() > 0) {
            return;
        }
        ParkInformWallActivity(false);
        UpdateAirViewStatus();
    }

    /**
     * Brings the parked InformWall Activity back to the front. A park still in flight is
     * waited out first; if the wall has no usable Surface, waits for one to be attached.
     */
    private boolean execResumeParkedInformWall() {
        // Without the activity or its class nothing can be reordered; returns false and
        // execShowInformWall then dismisses and cold-launches.
        if (m_InformWallWindow == null || m_InformWallWindowClass == null)
            return false;
        if (m_InformWallParkInFlight) {
            long waitStartMs = SystemClock.elapsedRealtime();
            boolean drained = MainLooperAssistant.Wait(() -> !m_InformWallParkInFlight, kInformWallParkSettleTimeoutMs);
            // Cleared even after a timeout, so a lost Surface callback cannot block later resumes.
            m_InformWallParkInFlight = false;
            Logger.OutputLog(Log.VERBOSE, new StringBuilder()
                    .append("[PARK] execResumeParkedInformWall waited ")
                    .append(SystemClock.elapsedRealtime() - waitStartMs)
                    .append(" ms for the in-flight park to settle").append(drained ? "" : " (timeout, Surface kept)")
                    .toString());
        }
        boolean needSurfaceCallback = !m_InformWallSurfaceReady.get();
        Logger.OutputLog(Log.VERBOSE, "NSSService.execResumeParkedInformWall - reusing InformWall"
                + ", needSurface=" + needSurfaceCallback);
        // Remembers whether standby was active, so a later park or dismiss can bring it back.
        m_bRestoreStandbyWin = m_StandbyWindow != null && m_StandbyWindow.IsActive();
        try {
            Intent it = new Intent(m_InformWallWindow, m_InformWallWindowClass);
            it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            m_InformWallWindow.startActivity(it);
        } catch (Exception e) {
            Logger.OutputLog(Log.INFO, "NSSService.execResumeParkedInformWall - reorder failed: " + e);
            return false;
        }
        // Waits for a Surface only when none was ready. The activity may be destroyed during the
        // wait, which OnInformWallActivityDestroyed reports by nulling the window, hence the check
        // after it.
        if (needSurfaceCallback) {
            if (!MainLooperAssistant.Wait(m_InformWallSurfaceReady, kInformWallResumeTimeoutMs)) {
                Logger.OutputLog(Log.INFO, "NSSService.execResumeParkedInformWall - timed out waiting for surface");
                return false;
            }
        }
        if (m_InformWallWindow == null) {
            return false;
        }
        m_InformWallParked = false;
        return true;
    }

    /**
     * Caller holds m_csJoiner. Removes the completed and latest stop tokens only when they belong
     * to this exact object, so a newer object under the same ID keeps its own. Tokens keyed by job
     * stay until their job finishes. Null does nothing.
     */
    private void forgetStopSessionForJoinerLocked(NSSHostJoiner joiner) {
        if (joiner != null) {
            StopSessionToken completedTail = m_StopFeatureCompletedJoiners.get(joiner.JoinerID);
            if (completedTail != null && completedTail.joiner == joiner) {
                m_StopFeatureCompletedJoiners.remove(joiner.JoinerID);
            }
            StopSessionToken token = m_LatestStopSessions.get(joiner.JoinerID);
            if (token != null && token.joiner == joiner) {
                m_LatestStopSessions.remove(joiner.JoinerID);
            }
        }
    }

    /**
     * Single-thread executor per joiner so its server commands run in arrival order.
     */
    private ExecutorService getMatrixServiceToServerExecutor(final String joinerID) {
        // Created lazily under the lock and kept until releaseMatrixServiceToServerExecutor shuts
        // it down; its thread name carries the joiner ID.
        synchronized (matrixServiceToServerLock) {
            ExecutorService executor = matrixServiceToServerExecutors.get(joinerID);
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable);
                        thread.setName("MatrixSvcToSrv-" + joinerID);
                        return thread;
                    }
                });
                matrixServiceToServerExecutors.put(joinerID, executor);
            }
            return executor;
        }
    }

    /**
     * Milliseconds left until the deadline, clamped to the range 0..16000.
     */
    private static int idleWaitMs(long deadline) {
        // For example a deadline 30 s away gives 16000, 5 s away gives 5000, and a passed deadline
        // gives 0.
        return (int) Math.max(0L, Math.min(STOP_ALL_MIRROR_BLOCKING_JOB_WAIT_MS, deadline - System.currentTimeMillis()));
    }

    /**
     * True only for a real native session (epoch above 0) whose object is still the one registered
     * under the ID.
     */
    private boolean isCurrentHostSession(String joinerID, NSSHostJoiner expected) {
        synchronized (m_csJoiner) {
            return expected != null && expected.HostSessionEpoch > 0 && m_Joiners.get(joinerID) == expected;
        }
    }

    /**
     * Exactly these three controller names count as external mirrors; a null name does not.
     */
    private boolean isExternalMirrorPlayMediaController(String controllerName) {
        return controllerName != null
                && (controllerName.equals("PBC_ConferenceServiceAirplay")
                        || controllerName.equals("PBC_ConferenceServiceChromecast")
                        || controllerName.equals("PBC_ConferenceMiracastRTSP"));
    }

    public static boolean isMultiViewAudioEnabled() {
        return sMultiViewAudio;
    }

    /**
     * Shallow copy taken under the lock; callers iterate it without the lock, so joiners in it may
     * be retired meanwhile.
     */
    private LinkedHashMap<String, Object> joinersSnapshot() {
        synchronized (m_csJoiner) {
            return new LinkedHashMap<String, Object>(m_Joiners);
        }
    }

    private void leaveInformWallPrewarmPresentation() {
        NSSActivity window = m_InformWallWindow;
        if (window != null) {
            window.LeavePrewarmPresentation();
        }
    }

    /**
     * Caller holds m_LocalSourceLock. Linear scan of the view map; returns -1 when the source has
     * no view.
     */
    private int localSourceViewLocked(String sourceID) {
        for (Map.Entry<Integer, String> entry : m_LocalSourceViews.entrySet()) {
            if (entry.getValue().equals(sourceID)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    private void logSurfaceWait(SurfaceWaitRequest request, String stage) {
        LogHelper.appendAndLog(new StringBuilder()
                .append("[SurfaceViewWait] ").append(stage)
                .append(" generation=").append(request.generation)
                .append(" token=").append(System.identityHashCode(request))
                .append(" controller=").append(request.controller)
                .append(" feature=").append(request.featureID)
                .append(" outgoing=").append(request.outgoingJoiner)
                .append("/").append(request.outgoingViewID)
                .append(" incomingViewID="), request.incomingViewID, 2);
    }

    /**
     * Parks the HDMI surface of the view so the view can be released before the camera closes.
     * Returns null, meaning use the normal stop order, on the model checked first, when the view
     * is not the attached one, when the window's wall is not the wall owning the surface, or when
     * parking throws or yields no token. On success the attach record is cleared and the caller
     * gets the owner and token to hand the surface back after the close.
     */
    private ParkedHDMISurface parkHDMISurfaceIfOwned(final int viewID) {
        if (SdkWrapperIQboardRK3576Box.IsThisModel()) {
            return null;
        }
        final IInformWall ownerWall;
        synchronized (m_HDMIStopLock) {
            if ((viewID < 0) || (m_HDMIAttachedSurfaceViewID != viewID)) {
                return null;
            }
            ownerWall = m_HDMIAttachedSurfaceWall;
        }
        final NSSActivity window = m_InformWallWindow;
        final IInformWall currentWall = (window == null) ? null
                : (IInformWall) window.QueryInterface("IInformWall");
        // Only park when the attached surface still belongs to the current inform wall.
        if ((ownerWall == null) || (currentWall != ownerWall)) {
            return null;
        }
        final Object token;
        try {
            token = ownerWall.ParkSurfaceOfView(viewID);
        } catch (final RuntimeException e) {
            Logger.OutputLog(Log.INFO, "[MATRIX] HDMIIn surface park failed viewID=" + viewID + " error=" + e);
            return null;
        }
        if (token == null) {
            return null;
        }
        synchronized (m_HDMIStopLock) {
            if (m_HDMIAttachedSurfaceViewID == viewID) {
                m_HDMIAttachedSurfaceViewID = -1;
                m_HDMIAttachedSurfaceWall = null;
                m_HDMIAttachedSurfaceView = null;
            }
        }
        Logger.OutputLog(Log.VERBOSE,
                "[MATRIX] HDMIIn surface parked viewID=" + viewID + ", releasing the view before the camera close");
        return new ParkedHDMISurface(ownerWall, token);
    }

    /**
     * Waits on the main looper until the tester passes or the deadline passes, dispatching other
     * main-thread messages meanwhile. A runnable posted to fire at the deadline guarantees a
     * message then, so the condition is re-evaluated even if nothing else arrives. Returns true
     * only when the tester passed before the deadline and before that runnable ran; off the main
     * thread, on a failed post or on a dispatch exception it returns false. The runnable is always
     * removed.
     */
    private static boolean pumpSurfaceMessages(
            final MainLooperAssistant.ConditionTester tester,
            final long deadlineMs) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final AtomicBoolean pumpRunnable = new AtomicBoolean(false);
        final Runnable runnable = () -> pumpRunnable.set(true);
        if (!mainHandler.postDelayed(
                runnable,
                Math.max(0L, deadlineMs - SystemClock.elapsedRealtime()))) {
            return false;
        }
        try {
            return MainLooperAssistant.Wait(
                    () -> pumpRunnable.get() ||
                            SystemClock.elapsedRealtime() >= deadlineMs ||
                            tester.Test(),
                    -1) &&
                    !pumpRunnable.get() &&
                    SystemClock.elapsedRealtime() < deadlineMs &&
                    tester.Test();
        } catch (final RuntimeException exception) {
            Logger.OutputLog(Log.INFO,
                    "[SurfaceViewWait] message dispatch failed: " + exception);
            return false;
        } finally {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Adds the joiner to m_Presenters with an owner record of its current handle and the given
     * generation, but only while it is current, connected, not leaving, in that generation,
     * Running or Suspended, and holding a live handle. Returns whether it recorded, which
     * MirrorStatusChanged uses to reopen the presenter gate.
     */
    private boolean recordPresenterOwnership(final NSSHostJoiner joiner, final int stateGeneration) {
        synchronized (m_csJoiner) {
            // Record ownership only while the joiner is current, its feature is running or
            // suspended in the expected generation, and the featureDT handle is still alive.
            if (!isCurrentJoinerLocked(joiner) ||
                    joiner.isDisconnected() ||
                    (m_LeavingJoiners.get(joiner.JoinerID) == joiner) ||
                    (joiner.stateGeneration() != stateGeneration) ||
                    ((joiner.FeatureStatus() !=
                            NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) &&
                            (joiner.FeatureStatus() !=
                                    NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue())) ||
                    (joiner.m_hFeatureDT == 0L)) {
                return false;
            }
            m_Presenters.put(joiner.JoinerID, joiner);
            m_PresenterOwners.put(
                    joiner.JoinerID,
                    new PresenterOwner(joiner, joiner.m_hFeatureDT, stateGeneration));
            isProject = !m_Presenters.isEmpty();
            return true;
        }
    }

    /**
     * Releases the direct-render capacity reserved for HDMI. A negative displayID releases
     * whatever is reserved; otherwise only a matching owner is released. The releasing flag lets
     * one caller make the manager call outside the lock. On a RuntimeException, or with no
     * manager, the reservation is kept so a later stop can retry; other throwables clear the flag
     * and propagate. The reserved ID is cleared only if it did not change meanwhile.
     */
    private boolean releaseHDMIDirectRenderCapacityIfOwned(
            final int displayID,
            final String reason) {
        final int ownerDisplayID;
        synchronized (m_HDMIStopLock) {
            ownerDisplayID = m_HDMIReservedDirectRenderViewID;
            if ((ownerDisplayID == -1) ||
                    ((displayID >= 0) && (ownerDisplayID != displayID))) {
                Logger.OutputLog(Log.VERBOSE,
                        "[MATRIX] HDMIIn direct capacity release skipped viewID=" +
                                displayID + " owner=" + ownerDisplayID + " reason=" + reason);
                return false;
            }
            if (m_HDMIReleasingDirectRenderCapacity) {
                Logger.OutputLog(Log.VERBOSE,
                        "[MATRIX] HDMIIn direct capacity release skipped viewID=" +
                                displayID + " owner=" + ownerDisplayID + " reason=" + reason +
                                " releasing=true");
                return false;
            }
            m_HDMIReleasingDirectRenderCapacity = true;
        }

        final NSInformWallManager manager = m_InformWallManager;
        if (manager == null) {
            synchronized (m_HDMIStopLock) {
                m_HDMIReleasingDirectRenderCapacity = false;
            }
            Logger.OutputLog(Log.INFO,
                    "[MATRIX] HDMIIn direct capacity release deferred, manager null viewID=" +
                            ownerDisplayID + " reason=" + reason);
            return false;
        }
        try {
            manager.ReleaseDirectRenderSurfaceViewCapacity();
        } catch (final RuntimeException e) {
            Logger.OutputLog(Log.INFO,
                    "[MATRIX] HDMIIn direct capacity release deferred viewID=" +
                            ownerDisplayID + " reason=" + reason + " error=" + e);
            synchronized (m_HDMIStopLock) {
                m_HDMIReleasingDirectRenderCapacity = false;
            }
            return false;
        } catch (final Throwable e) {
            synchronized (m_HDMIStopLock) {
                m_HDMIReleasingDirectRenderCapacity = false;
            }
            throw e;
        }

        synchronized (m_HDMIStopLock) {
            if (m_HDMIReservedDirectRenderViewID == ownerDisplayID) {
                m_HDMIReservedDirectRenderViewID = -1;
            }
            m_HDMIReleasingDirectRenderCapacity = false;
        }
        Logger.OutputLog(Log.VERBOSE,
                "[MATRIX] HDMIIn direct capacity released viewID=" +
                        ownerDisplayID + " reason=" + reason);
        return true;
    }

    /**
     * Undoes only a view this request acquired that is still cached with the same inform object; a
     * view the native side already took through AcquireDisplayView is left alone.
     */
    private void releaseSurfaceLogicalView(final SurfaceWaitRequest request) {
        if (request.incomingInform == null) {
            return;
        }
        synchronized (this) {
            final DisplayViewData view = m_DisplayViewCache.get(request.incomingViewID);
            if ((view == null) || (view.InformView != request.incomingInform)) {
                return;
            }
            m_DisplayViewCache.remove(request.incomingViewID);
        }
        logSurfaceWait(request, "logical acquisition rollback");
        ReleaseDisplayView(request.incomingViewID);
    }

    /**
     * Expects a lower-case joiner ID, as every caller lower-cases it first. True when the ID
     * contains one of the three service names and not " relay "; such presenters release their own
     * view when they are replaced.
     */
    public static boolean releasesOwnViewOnReplace(final String joinerType) {
        return joinerType != null &&
                (!joinerType.contains(" relay ") &&
                        (joinerType.contains("chromecast") ||
                                joinerType.contains("airplay") ||
                                joinerType.contains("miracast")));
    }

    /**
     * Caller holds m_csJoiner. The empty string clears the joiner from the delegate's audio list,
     * where ResumeSound writes "0" and SuspendSound writes "1".
     */
    private void removePresenterBookkeepingLocked(final NSSHostJoiner joiner) {
        m_Presenters.remove(joiner.JoinerID);
        m_PresenterOwners.remove(joiner.JoinerID);
        final NSSServiceDelegate delegate = m_ServiceDelegate;
        if (delegate != null) {
            delegate.udpateMatrixAudioList(joiner.JoinerID, "");
        }
        isProject = !m_Presenters.isEmpty();
    }

    /**
     * Removes the presenter only if the entry is this object and either the joiner is disconnected
     * or its owner record comes from the generation carried by the None event.
     */
    private void retireCurrentFeaturePresentation(
            final NSSHostJoiner joiner,
            final int stateGeneration) {
        synchronized (m_csJoiner) {
            final PresenterOwner owner = m_PresenterOwners.get(joiner.JoinerID);
            if ((m_Presenters.get(joiner.JoinerID) == joiner) &&
                    (joiner.isDisconnected() ||
                            ((owner != null) &&
                                    (owner.joiner == joiner) &&
                                    (owner.generation == stateGeneration)))) {
                removePresenterBookkeepingLocked(joiner);
            }
            isProject = !m_Presenters.isEmpty();
        }
    }

    /**
     * Posts to the main looper after the cleanup delay, whatever thread calls it.
     */
    private void scheduleDelayedJoinerLeaveCleanup(
            final String joinerId,
            final NSSHostJoiner joiner) {
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        tryFinalizeJoinerLeaveJavaOnly(
                                joinerId,
                                joiner,
                                "delayed cleanup after leave");
                    }
                },
                JOINER_LEAVE_CLEANUP_DELAY_MS);
    }

    /**
     * Stops every joiner's mirror within an overall deadline and returns the first error, or 0.
     * Only one pass runs at a time; a concurrent call returns -7 at once. Joiners of device type
     * 14 are only notified, and skipped when irmOnly is true. Joiners whose stop or leave is
     * pending are rechecked after the loop and count as failed if still pending. With stopHDMI the
     * HDMI input is stopped in a finally, even if the loop throws.
     */
    private int stopAllMirrorImpl(final boolean irmOnly, final boolean stopHDMI) {
        // Cancels before the in-progress check, so even a dropped call ends a pending surface
        // wait.
        cancelSurfaceWait("Stop All");
        if (!m_StopAllMirrorInProgress.compareAndSet(false, true)) {
            Logger.OutputLog(Log.DEBUG,
                    "[MATRIX] StopAllMirror ignored - another StopAllMirror is in progress, " +
                            "dropped call excludeIOS:" + irmOnly + ", stopHDMI:" + stopHDMI);
            return -7;
        }
        try {
            final long startAtMs = System.currentTimeMillis();
            // Overall deadline for the whole pass; each stop waits between 3s and 10s of what remains.
            final long deadlineMs = startAtMs + STOP_ALL_MIRROR_TOTAL_MS;
            final java.util.List<String> failedJoiners = new java.util.ArrayList<String>();
            // Joiners whose stop or leave is still pending; they are checked again at the end.
            final java.util.List<NSSHostJoiner> suspendDeferredJoiners = new java.util.ArrayList<NSSHostJoiner>();
            int stoppedCount = 0;
            int notStartedCount = 0;
            int notifiedCount = 0;
            int skippedCount = 0;
            int firstError = 0;
            try {
                // A job left over from an earlier request would make every stop return -7; the
                // pass waits for it once, then carries on either way.
                if (!waitForOfferJobIdle("before start", idleWaitMs(deadlineMs))) {
                    Logger.OutputLog(Log.DEBUG,
                            "[MATRIX] StopAllMirror job still pending before start, continue with joiners: " + m_Joiners.size());
                }
                final java.util.LinkedHashMap<String, Object> joinersSnapshot = joinersSnapshot();
                final int totalJoiners = joinersSnapshot.size();
                Logger.OutputLog(Log.VERBOSE, "[MATRIX] StopAllMirror total joiners: " + totalJoiners);
                int index = 0;
                boolean deadlinePassed = false;
                for (final Map.Entry<String, Object> entry : joinersSnapshot.entrySet()) {
                    final NSSHostJoiner joiner = (NSSHostJoiner) entry.getValue();
                    index++;
                    if (!deadlinePassed && System.currentTimeMillis() >= deadlineMs) {
                        deadlinePassed = true;
                        Logger.OutputLog(Log.DEBUG,
                                "[MATRIX] StopAllMirror overall deadline " + STOP_ALL_MIRROR_TOTAL_MS + "ms exceeded at " + index + "/" + totalJoiners
                                        + ", remaining joiners get one attempt without idle wait or retry");
                    }
                    Logger.OutputLog(Log.VERBOSE,
                            "[MATRIX] StopAllMirror " + index + "/" + totalJoiners
                                    + " joiner:" + joiner.JoinerID
                                    + ", deviceType:" + joiner.JoinerDeviceType
                                    + ", displayID:" + joiner.DisplayID);

                    // Device type 14 joiners get a notification instead of a StopFeature, and only
                    // while Running; a failed notification records -10 as the first error if none
                    // is set yet.
                    if (joiner.JoinerDeviceType == 14) {
                        if (!irmOnly && (joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue())) {
                            if (notifyTxScreenMirroring(joiner.JoinerID)) {
                                notifiedCount++;
                            } else {
                                Logger.OutputLog(Log.DEBUG,
                                        "[MATRIX] StopAllMirror notify failed at " + index + "/" + totalJoiners
                                                + " joiner:" + joiner.JoinerID + ", continue with next joiner");
                                failedJoiners.add(joiner.JoinerID);
                                if (firstError == 0) {
                                    firstError = -10;
                                }
                            }
                        } else {
                            skippedCount++;
                        }
                        continue;
                    }

                    final String reason = alreadyStoppedReason(joiner);
                    if (STOP_ALL_MIRROR_PENDING.equals(reason)) {
                        suspendDeferredJoiners.add(joiner);
                        continue;
                    }
                    if (reason != null) {
                        skippedCount++;
                        Logger.OutputLog(Log.VERBOSE,
                                "[MATRIX] StopAllMirror skip " + index + "/" + totalJoiners
                                        + " joiner:" + joiner.JoinerID
                                        + ", displayID:" + joiner.DisplayID
                                        + ", reason:" + reason);
                        continue;
                    }
                    boolean attempted = false;
                    boolean failed = false;
                    // Read before the stop, because stopMirrorImpl returns 0 without issuing a job
                    // for a joiner with no display; such joiners are counted as not started.
                    boolean displayIDUninitialized = (joiner.DisplayID < 0);
                    int ret = stopMirrorImpl(joiner, true, stopWaitMs(deadlineMs));
                    int retryCount = 0;
                    // Retry only while busy (-7), at most 3 times and before the deadline.
                    while (ret == -7 && retryCount < STOP_ALL_MIRROR_MAX_RETRY && System.currentTimeMillis() < deadlineMs) {
                        if (!waitForOfferJobIdle(index + "/" + totalJoiners + " joiner:" + joiner.JoinerID, idleWaitMs(deadlineMs))) break;
                        retryCount++;
                        // Before each retry the joiner is classified again, so one stopped or
                        // claimed meanwhile is skipped or deferred instead of stopped twice.
                        final String retryReason = alreadyStoppedReason(joiner);
                        if (STOP_ALL_MIRROR_PENDING.equals(retryReason)) {
                            suspendDeferredJoiners.add(joiner);
                            ret = 0;
                            attempted = true;
                            break;
                        }
                        if (retryReason != null) {
                            Logger.OutputLog(Log.VERBOSE,
                                    "[MATRIX] StopAllMirror skip retry " + retryCount + " at " + index + "/" + totalJoiners
                                            + " joiner:" + joiner.JoinerID
                                            + ", displayID:" + joiner.DisplayID
                                            + ", reason:" + retryReason);
                            skippedCount++;
                            ret = 0;
                            attempted = true;
                            break;
                        }
                        Logger.OutputLog(Log.VERBOSE,
                                "[MATRIX] StopAllMirror retry " + retryCount + " at " + index + "/" + totalJoiners
                                        + " joiner:" + joiner.JoinerID + ", displayID:" + joiner.DisplayID);
                        displayIDUninitialized = (joiner.DisplayID < 0);
                        ret = stopMirrorImpl(joiner, true, stopWaitMs(deadlineMs));
                    }
                    // The retry loop already settled this joiner.
                    if (attempted) {
                        continue;
                    } else if (ret != 0) {
                        failed = true;
                    }

                    if (failed) {
                        final NSSOfferJob blocker = m_pOfferJob;
                        Logger.OutputLog(Log.DEBUG,
                                "[MATRIX] StopAllMirror failed at " + index + "/" + totalJoiners
                                        + " joiner:" + joiner.JoinerID
                                        + ", ret:" + ret
                                        + ", retry:" + retryCount
                                        + ", blocking job:" + (blocker != null ? blocker.m_JobName + " jobHash:" + System.identityHashCode(blocker) : "null")
                                        + ", continue with next joiner");
                        failedJoiners.add(joiner.JoinerID);
                        if (firstError == 0) {
                            firstError = ret;
                        }
                    } else if (displayIDUninitialized) {
                        notStartedCount++;
                        Logger.OutputLog(Log.DEBUG,
                                "[MATRIX] StopAllMirror not started at " + index + "/" + totalJoiners
                                        + " joiner:" + joiner.JoinerID
                                        + ", displayID<0, no stop job issued");
                    } else {
                        stoppedCount++;
                    }
                }
            } finally {
                if (stopHDMI) {
                    StopMedia("HDMI", -1);
                }
            }
            // Joiners still pending after the pass count as failed.
            for (final NSSHostJoiner joiner : suspendDeferredJoiners) {
                final String reason = alreadyStoppedReason(joiner);
                // For example, if joiner A failed with -9 and joiner B is still pending here, the
                // pass returns -9, since only the first error is kept.
                if ((reason == null) || STOP_ALL_MIRROR_PENDING.equals(reason)) {
                    Logger.OutputLog(Log.DEBUG,
                            "[MATRIX] StopAllMirror joiner:" + joiner.JoinerID +
                                    " still pending at end, reason:" + (reason != null ? reason : "not stopped"));
                    failedJoiners.add(joiner.JoinerID);
                    if (firstError == 0) {
                        firstError = -7;
                    }
                } else {
                    skippedCount++;
                }
            }
            Logger.OutputLog(Log.VERBOSE,
                    "[MATRIX] StopAllMirror summary: stopped=" + stoppedCount
                            + " notStarted=" + notStartedCount
                            + " notified=" + notifiedCount
                            + " skipped=" + skippedCount
                            + " failed=" + failedJoiners.size()
                            + " failedIds=" + failedJoiners
                            + " elapsedMs=" + (System.currentTimeMillis() - startAtMs));
            return firstError;
        } finally {
            // Cleared in the outer finally, so a throwing pass does not block later calls.
            m_StopAllMirrorInProgress.set(false);
        }
    }

    /**
     * Dispatches one StopFeature job and, when asked to, waits for it to finish.
     */
    private int stopMirrorImpl(final NSSHostJoiner joiner, final boolean handleCompatibility, final int waitTimeoutMs) {
        // -7 while another job holds the slot; 0 without any job for a joiner that has no display.
        if (m_pOfferJob != null) {
            return -7;
        }
        if (joiner.DisplayID < 0) {
            return 0;
        }
        final HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("JoinerID", joiner.JoinerID);
        // Feature 2048 is kept; every other feature is stopped as feature 1.
        args.put("FeatureID", (joiner.CurrentFeatureID != 2048) ? 1 : 2048);
        final NSSOfferJob stopJob = new NSSOfferJob();
        stopJob.Init("NSS_CMD_StopFeature", null, this);
        // The session and the waiter are registered before the job is published and started, so
        // OnStopJobFinish can never run before they exist.
        captureStopSessionForJob(stopJob, joiner.JoinerID, joiner);
        final CountDownLatch stopDone;
        if (handleCompatibility) {
            stopDone = new CountDownLatch(1);
            synchronized (m_StopMirrorWaitersLock) {
                m_StopMirrorWaiters.put(stopJob, stopDone);
            }
        } else {
            stopDone = null;
        }
        m_pOfferJob = stopJob;
        stopJob.DoJob(args);
        // Without handleCompatibility the call returns as soon as the job starts, with no wait.
        if (!handleCompatibility) {
            return 0;
        }
        return waitForStopMirrorDone(joiner, stopJob, stopDone, waitTimeoutMs);
    }

    /**
     * Clamps the remaining time to 3000..10000 ms: 25000 left gives 10000, 6000 gives 6000, and
     * 1000 or a passed deadline gives 3000.
     */
    private static int stopWaitMs(final long deadlineMs) {
        final long remainingMs = deadlineMs - System.currentTimeMillis();
        return (int) Math.max(STOP_ALL_MIRROR_LATE_STOP_WAIT_MS, Math.min(STOP_MIRROR_WAIT_MS, remainingMs));
    }

    /**
     * Owner wall and park token returned by parkHDMISurfaceIfOwned; the token goes back to that
     * wall through ReleaseParkedSurface once the input has closed.
     */
    public static final class ParkedHDMISurface {
        final IInformWall owner;
        final Object token;

        public ParkedHDMISurface(final IInformWall owner, final Object token) {
            this.owner = owner;
            this.token = token;
        }
    }

    /**
     * The request's own fields are checked under the wait lock; the window and surface pool checks
     * run after it is released.
     */
    private boolean surfaceWaitCurrent(SurfaceWaitRequest request)
    {
        synchronized (m_SurfaceWaitLock)
        {
            if (m_SurfaceWaitRequest != request || request.canceled != null ||
                request.generation != m_SurfaceWaitGeneration)
                return false;
        }
        return m_InformWallWindow == request.activity &&
               request.wall.IsSurfaceViewPoolValid();
    }

    /**
     * Integer and Long convert directly, a String is parsed, and any other Number is truncated: 5L
     * gives 5, "12" gives 12 and 3.7 gives 3. A non-numeric String throws NumberFormatException,
     * and null or any other type throws IllegalArgumentException.
     */
    private static int toInt(Object value)
    {
        if (value instanceof Integer)
            return (Integer) value;
        if (value instanceof Long)
            return ((Long) value).intValue();
        if (value instanceof String)
            return Integer.parseInt((String) value);
        if (value instanceof Number)
            return ((Number) value).intValue();
        throw new IllegalArgumentException("This Object doesn't represent an int");
    }

    /**
     * Finalizes a leave on the Java side only: the joiner leaves the maps and its status handler
     * is removed, but onConfirmedLeave, the GUI delegate and the executor are not touched. It
     * requires this service to be current, the same object registered and marked leaving, and
     * feature state None. Returns whether it finalized. tryFinalizeSuccessfulStopLeave calls it
     * while holding m_csJoiner; Java monitors are reentrant, so that is allowed.
     */
    private boolean tryFinalizeJoinerLeaveJavaOnly(String joinerId, NSSHostJoiner joiner,
                                                   String reason)
    {
        synchronized (m_csJoiner)
        {
            String rejection = null;
            if (g_NSSService != this)
                rejection = "service_not_current";
            else if (joinerId == null || joinerId.isEmpty())
                rejection = "invalid_joiner_id";
            else if (joiner == null)
                rejection = "expected_joiner_null";
            else
            {
                Object registered = m_Joiners.get(joinerId);
                Object leaving    = m_LeavingJoiners.get(joinerId);
                if (registered != joiner)
                    rejection = "joiner_replaced_or_removed";
                else if (leaving == null)
                    rejection = "not_leaving";
                else if (leaving != joiner)
                    rejection = "leaving_joiner_replaced";
                else if (joiner.FeatureStatus() !=
                         NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue())
                    rejection = "status_not_none";
            }

            if (rejection != null)
            {
                Object registered = m_Joiners.get(joinerId);
                if (registered != null && registered != joiner)
                {
                    Logger.OutputLog(Log.DEBUG,
                            "Joiner cleanup skipped for " + joinerId
                            + ": a different joiner object is current (expected="
                            + System.identityHashCode(joiner)
                            + ", current=" + System.identityHashCode(registered) + ").");
                }
                return false;
            }

            try
            {
                joiner.FeatureStatusChanged.RemoveHandler(m_FeatureStatusChangedHandler);
            }
            catch (Exception e)
            {
                Logger.OutputLog(Log.INFO,
                        "[MATRIX] Java-only leave cleanup RemoveHandler failed, id:"
                        + joinerId + ", err:" + e);
            }
            forgetStopSessionForJoinerLocked(joiner);
            m_Joiners.remove(joinerId);
            m_LeavingJoiners.remove(joinerId);
            return true;
        }
    }

    /**
     * Finalizes a leave at once when a successful stop for the same object and feature session
     * completed within the last five seconds, and both the session before the leave and the joiner
     * now are in state None. Any rejection drops the joiner's stop tokens, leaving the delayed
     * cleanup as the only path. The second condition below only logs a mismatch.
     */
    private void tryFinalizeSuccessfulStopLeave(String joinerId,
                                                NSSHostJoiner joiner,
                                                NSSHostJoiner.FeatureSession session)
    {
        synchronized (m_csJoiner)
        {
            StopSessionToken token = m_StopFeatureCompletedJoiners.get(joinerId);
            String rejection = null;
            if (g_NSSService != this || m_Joiners.get(joinerId) != joiner ||
                m_LeavingJoiners.get(joinerId) != joiner)
                rejection = "joiner_replaced_or_not_leaving";
            else if (token == null)
                rejection = "no_successful_stop_token";
            else if (token.joiner != joiner)
                rejection = "token_joiner_replaced";
            else if (session.generation != token.generation)
                rejection = "feature_generation_changed";
            else if (session.handle != token.handle &&
                     (session.handle != 0 ||
                      session.state != NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()))
                rejection = "feature_handle_changed";
            else if (session.state !=
                     NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue())
                rejection = "pre_leave_status_not_none";
            else
            {
                // An age below 0 means the wall clock moved back; it is rejected like an expired
                // one.
                long age = System.currentTimeMillis() - token.completedAtMs;
                if (age < 0 || age > STOP_FEATURE_COMPLETION_CLEANUP_WINDOW_MS)
                    rejection = "completion_window_expired";
                else if (joiner.FeatureStatus() !=
                         NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue())
                    rejection = "status_not_none";
            }

            if (rejection == null &&
                !tryFinalizeJoinerLeaveJavaOnly(
                        joinerId,
                        joiner,
                        "owner-qualified StopFeature completed before leave cleanup"))
                rejection = "finalization_guard_rejected";

            if (token != null &&
                ((m_Joiners.get(joinerId) != null && m_Joiners.get(joinerId) != joiner) ||
                 token.joiner != joiner ||
                 session.generation != token.generation ||
                 (session.handle != token.handle &&
                  (session.handle != 0 ||
                   session.state != NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()))))
            {
                Logger.OutputLog(Log.DEBUG,
                        "Successful-stop token for joiner " + joinerId
                        + " does not match the leaving joiner session (token object="
                        + System.identityHashCode(token.joiner)
                        + ", current object="
                        + System.identityHashCode(m_Joiners.get(joinerId))
                        + ", token handle=0x" + Long.toHexString(token.handle)
                        + ", leave handle=0x" + Long.toHexString(session.handle)
                        + ", token generation=" + token.generation
                        + ", leave generation=" + session.generation + ").");
            }
            if (rejection != null)
                forgetStopSessionForJoinerLocked(joiner);
        }
    }

    /**
     * Waits up to timeoutMs for the job slot to empty: off the main thread by sleeping 200 ms
     * between checks, on it by pumping the looper so the finishing job can clear the slot there.
     * An interrupt restores the flag and ends the wait. Returns true only if the slot is empty
     * afterwards.
     */
    private boolean waitForOfferJobIdle(String phase, int timeoutMs)
    {
        NSSOfferJob job = m_pOfferJob;
        if (job == null)
            return true;

        Logger.OutputLog(Log.VERBOSE, "[MATRIX] StopAllMirror " + phase + " waiting for job: " +
                            job.m_JobName + " jobHash:" + System.identityHashCode(job));
        long startMs = System.currentTimeMillis();
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            while (m_pOfferJob != null &&
                   System.currentTimeMillis() - startMs < timeoutMs)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        else
        {
            MainLooperAssistant.Wait(new MainLooperAssistant.ConditionTester()
            {
                @Override
                public boolean Test()
                {
                    return m_pOfferJob == null;
                }
            }, timeoutMs);
        }

        job = m_pOfferJob;
        long elapsedMs = System.currentTimeMillis() - startMs;
        if (job != null)
        {
            Logger.OutputLog(Log.INFO, "[MATRIX] StopAllMirror " + phase +
                                " job still pending after " + elapsedMs + "ms: " +
                                job.m_JobName + " jobHash:" + System.identityHashCode(job));
            return false;
        }
        Logger.OutputLog(Log.VERBOSE, "[MATRIX] StopAllMirror " + phase +
                            " job done after " + elapsedMs + "ms");
        return true;
    }

    /**
     * Waits for the stop job's latch, pumping on the main thread or blocking elsewhere, and
     * returns 0 if it counted down. On timeout the slot is cleared only if it still holds this
     * job, so the next stop can start, and -9 is returned. A late finish of this job then no
     * longer matches the slot, but OnStopJobFinish still runs for it.
     */
    private int waitForStopMirrorDone(NSSHostJoiner joiner, NSSOfferJob job,
                                      CountDownLatch stopDone, int timeoutMs)
    {
        long startMs = System.currentTimeMillis();
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            MainLooperAssistant.Wait(new MainLooperAssistant.ConditionTester()
            {
                @Override
                public boolean Test()
                {
                    return stopDone.getCount() == 0;
                }
            }, timeoutMs);
        }
        else
        {
            try
            {
                stopDone.await(timeoutMs, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }

        synchronized (m_StopMirrorWaitersLock)
        {
            m_StopMirrorWaiters.remove(job);
        }
        if (stopDone.getCount() == 0)
            return 0;

        boolean cleared = OFFER_JOB_UPDATER.compareAndSet(this, job, null);
        Logger.OutputLog(Log.DEBUG, "[MATRIX] StopMirror timed out joiner:" +
                            joiner.JoinerID + ", jobHash:" +
                            System.identityHashCode(job) + ", elapsed:" +
                            (System.currentTimeMillis() - startMs) +
                            "ms, slotCleared:" + cleared);
        return -9;
    }
    /**
     * Routes the display-mode reply into OnChangeDisplayModeReturn, which fills the shared reply
     * slot ChangeDisplayMode waits on.
     */
    public class ReturnHandlerChangeDisplayMode implements PMCommandHandler
    {
        NSSService m_Self;
        public ReturnHandlerChangeDisplayMode(NSSService self)
        {
            m_Self = self;
        }
        public void OnCommand(String command, HashMap<String, Object> params, HashMap<String, Object> result)
        {
            m_Self.OnChangeDisplayModeReturn(params, result);
        }
        public void OnCommandError(String command, int error)
        {
        }
    }

    // implementation of virtual method in PMGUIDisplayViewController interface
    public boolean AcquireDisplayView(int iDisplayID, LongPtr pResHandle)
    {
        // Hands a cached view to the native side once: the entry is removed, so a later
        // Release_AcquiredDisplayView for the same ID does nothing and the view must be released
        // through ReleaseDisplayView. Returns false for an uncached ID.
        Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.AcquireDisplayView: " + iDisplayID);
        synchronized (this)
        {
            DisplayViewData data = m_DisplayViewCache.get(iDisplayID);
            if (data == null)
                return false;
            pResHandle.Set(data.ViewHandle.Get());
            m_DisplayViewCache.remove(iDisplayID);
            return true;
        }
    }

    /**
     * Acquire a display view for a local source in Mode 0 or Mode 3.
     *
     * Lock ordering: offerJobLock → m_LocalSourceLock.
     * m_pOfferJob and m_PresenterJobCompleteEvent are read under offerJobLock.
     */
    public int AcquireLocalSourceView(String sourceName)
    {
        synchronized (offerJobLock)
        {
            // Check if we already have a view for this source
            synchronized (m_LocalSourceLock)
            {
                // A source asking again gets its existing view back, so repeated calls do not take
                // more views.
                int existing = localSourceViewLocked(sourceName);
                if (existing != -1)
                    return existing;
            }

            // Only when no transfer or join is in progress, and only in Mode 0 or Mode 3.
            if (m_pOfferJob != null || !m_PresenterJobCompleteEvent.get())
            {
                Logger.OutputLog(Log.VERBOSE, "[MATRIX] AcquireLocalSourceView(" + sourceName + "): wall busy (transfer or join in progress)");
                return -1;
            }
            if (ConferenceControlMode() != 0 && ConferenceControlMode() != 3)
            {
                Logger.OutputLog(Log.VERBOSE, "[MATRIX] AcquireLocalSourceView(" + sourceName + "): not in conference control mode " + ConferenceControlMode());
                return -1;
            }

            // May show the wall on the main looper while offerJobLock is held.
            NSInformViewInform informView = Get_AcquireNewDisplayView2(
                    0, 0, 0, 0, new ParameterHelper.Ref<>(Boolean.FALSE));
            if (informView == null)
            {
                Logger.OutputLog(Log.DEBUG, "[MATRIX] AcquireLocalSourceView(" + sourceName + "): no view available");
                return -1;
            }

            int viewID = informView.ID();
            synchronized (m_LocalSourceLock)
            {
                m_LocalSourceViews.put(viewID, sourceName);
            }

            // Notify the InformWall that its layout changed.
            IInformWall informWall = (IInformWall) m_InformWallWindow.QueryInterface("IInformWall");
            // The view ID plus one is the same value PlayMedia passes to LayoutDidChanged.
            informWall.LayoutDidChanged(viewID + 1);

            Logger.OutputLog(Log.VERBOSE, "[MATRIX] Local source view acquired, source=" + sourceName + " viewID=" + viewID);
            return viewID;
        }
    }

    @Override
    public boolean ChangeAppearance(int workID, HashMap<String, Object> settings)
    {
        Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.ChangeAppearance on: "+workID);
        // On the main thread calls straight through; otherwise runs there and blocks for the
        // result.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            return m_InformWallManager.ChangeAppearance(workID, settings);
        }
        else
        {
            final PMSyncEvent CallFinishedEvent = new PMSyncEvent();
            final ParameterHelper.Out<Boolean> outError = new ParameterHelper.Out<Boolean>(Boolean.TRUE);
            final int viewID = workID;
            final HashMap<String, Object> setting = settings;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                public void run()
                {
                    boolean result = m_InformWallManager.ChangeAppearance(viewID, setting);
                    outError.set(result);
                    CallFinishedEvent.doNotify();
                }
            });
            CallFinishedEvent.doWait();
            return outError.get();
        }
    }

    @Override
    public boolean ChangeDisplayMode(int iModeID)
    {
        // Issues the display-mode change and waits for the reply, directly on the main thread or
        // by posting there and blocking. Returns true only when the manager accepted and the
        // reply's ErrorCode is 0 or above.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            m_WorkingCallError = -1;
            m_CMDReturnEvent.set(false);
            boolean result = m_InformWallManager.ChangeDisplayMode(iModeID, new ReturnHandlerChangeDisplayMode(this));
            if (result)
            {
                MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
            }
            if (!result || m_WorkingCallError < 0)
            {
                Logger.OutputLog(Log.INFO, "Change display mode failed!!!");
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            final PMSyncEvent CallFinishedEvent = new PMSyncEvent();
            final ParameterHelper.Out<Boolean> outError = new ParameterHelper.Out<Boolean>(Boolean.TRUE);
            final NSSService self = this;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                public void run()
                {
                    m_WorkingCallError = -1;
                    m_CMDReturnEvent.set(false);
                    boolean result = m_InformWallManager.ChangeDisplayMode(iModeID, new ReturnHandlerChangeDisplayMode(self));
                    if (result)
                    {
                        MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
                    }
                    if (!result || m_WorkingCallError < 0)
                    {
                        Logger.OutputLog(Log.INFO, "Change display mode failed!!!");
                    }
                    outError.set(result && m_WorkingCallError >= 0);
                    CallFinishedEvent.doNotify();
                    return ;
                }
            });
            CallFinishedEvent.doWait();
            return outError.get();
        }
    }

    public boolean CloseLocalSourceView(int viewID)
    {
        // Returns false for a view no local source holds. With a listener registered for the
        // source name, the listener decides when to release; otherwise the view is released here.
        String sourceName = GetLocalSourceOf(viewID);
        if (sourceName == null)
            return false;
        LocalSourceCloseListener listener = m_LocalSourceCloseListeners.get(sourceName);
        if (listener != null)
            listener.onLocalSourceClosed(viewID);
        else
            ReleaseLocalSourceView(viewID);
        return true;
    }

    public int ConferenceControlMode()
    {
        return m_ConferenceControlMode;
    }

    public void DestroyAllActivity()
    {
        // When standby was meant to be restored, the standby reference is dropped first, so
        // DismissStanbyWindowActivity below closes nothing. StopAllMirror here also stops HDMI.
        if (m_bRestoreStandbyWin)
        {
            m_StandbyWindow = null;
            m_bRestoreStandbyWin = false;
        }

        StopAllMirror();
        DismissStanbyWindowActivity();
    }

    public void DestroyStandbyActivity()
    {
        m_StandbyWindow = null;
    }

    public boolean DismissInformWallActivity()
    {
        // Closes the InformWall and detaches it from the wall manager. With no window, the parked
        // and surface flags are reset and true is returned. When the window was active, except for
        // the SDK name or home-app case checked below, the main looper is pumped until
        // StateChanged reports 3 as its first value, and standby is reopened if it had been
        // active. Returns the SetInformWall(null) result; false while another launch or dismiss
        // runs.
        boolean result = false;
        if (m_InformWallWindow == null)
        {
            m_InformWallParked = false;
            m_InformWallSurfaceReady.set(false);
            m_InformWallParkInFlight = false;
            return true;// just give true
        }
        if (m_WindowLaunching)
        {
            Logger.OutputLog(Log.VERBOSE, "Can not launch standby. Other Window launching now!!!");
            return false;
        }
        m_WindowLaunching = true;

        final AtomicBoolean activityFinished = new AtomicBoolean(false);
        m_InformWallWindow.StateChanged.AddHandler(new NSSEvent.EventHandler()
        {
            public void OnEvent(Object sender, Object eventData)
            {
                ArrayList<Integer> params = (ArrayList<Integer>) eventData;
                if (params.get(0) == 3)
                {
                    activityFinished.set(true);
                    Logger.OutputLog(Log.VERBOSE,"activityFinished.set");
                }
            }
        });
        boolean isActive = m_InformWallWindow.IsActive();
        m_ServiceDelegate.CloseAcitivty(m_InformWallWindow);
        m_InformWallWindow = null;
        m_InformWallParked = false;
        m_InformWallSurfaceReady.set(false);
        m_InformWallParkInFlight = false;
        if (!isActive)
        {
            result = m_InformWallManager.SetInformWall(null);
        }
        else
        {
            if (m_Setting.SOC_SDK().equalsIgnoreCase("rtk1295_android6") || m_Setting.isHomeApp())
            {
                result = m_InformWallManager.SetInformWall(null);
            }
            else
            {
                while(!activityFinished.get())
                {
                    Logger.OutputLog(Log.VERBOSE,"activityFinished is false");
                    MainLooperAssistant.Wait(activityFinished, 3);
                }
                result = m_InformWallManager.SetInformWall(null);

                if (isActive && m_bRestoreStandbyWin)
                {
                    Logger.OutputLog(Log.VERBOSE,"Restore stand by window");
                    m_StandbyWindow = m_ServiceDelegate.OpenActivity(m_StandbyWindowClass);
                    m_bRestoreStandbyWin = false;
                }
                Logger.OutputLog(Log.VERBOSE,"activityFinished is true");
            }
        }
        if (!result)
        {
            Logger.OutputLog(Log.INFO, "Open InformWall activity failed!!!");
        }
        m_WindowLaunching = false;
        return result;
    }

    public boolean DismissStanbyWindowActivity()
    {
        // Always returns true and clears the restore flag.
        if (m_StandbyWindow != null)
        {
            m_ServiceDelegate.CloseAcitivty(m_StandbyWindow);
        }
        m_StandbyWindow = null;
        m_bRestoreStandbyWin = false;
        return true;
    }
	/**
	 * Registered by Init for SetResolution and routed to OnSetResolution.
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
	
	/**
	 * Registered by Init for SetAudioVolume; OnSetAudioVolume applies the level asynchronously.
	 */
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
	
	/**
	 * Registered by Init for SetAudioMute; OnSetAudioMute applies the mute asynchronously.
	 */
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
	
	/**
	 * Registered by Init for SetAdminPassword; forwards to OnSetAdmPassword.
	 */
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
	
	/**
	 * Registered by Init for ResetAdminPassword; forwards to OnResetAdmPassword.
	 */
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
	
	/**
	 * Registered by Init for RemoveJoinerStatusObserver; forwards to OnRemoveJoinerStatusObserver.
	 */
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

	@Override
	public boolean ExecSelfOperation(final String sOperationName, final HashMap<String, Object> gInData,
									 final HashMap<String, Object> gOutData) {
		// Runs one of the four play operations on the main looper and stores its error code, where
		// 0 means success. A call less than 3 s after the previous one first sleeps 1 s; calls at
		// 0 ms and 1200 ms make the second one sleep. Unknown operation names return true with no
		// output. Off the main thread the caller blocks until the posted run completes.
		Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.ExecSelfOperation: " + sOperationName);
		long start = System.currentTimeMillis();
		if (start - lastCallTime < 3000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		lastCallTime = start;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			if (sOperationName.equals("PM_OP_PlayMedia")) {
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
		// May return null; SoundUtils then uses the delegate instead.
		return m_ServiceDelegate.GetAudioManager();
	}

	public PMSystem		GetPMSystem()
	{
		return PMSystem.GetDefaultPMSystem();
	}
	
	public int GetDisplayMode()
	{
		// 0 while auto layout is on, otherwise the manager's current layout.
		if (m_InformWallManager.IsAutoChangeLayout())
		{
			return 0;
		}
		return m_InformWallManager.GetCurrentLayout();
	}
	
	public ArrayList<NSSHostJoiner> GetCurrentPresenters()
	{
		// Built from all joiners whose feature is Running or Suspend, in join order, not from
		// m_Presenters; a joiner can be listed here before its ownership is recorded.
		ArrayList<NSSHostJoiner> presenterList = new ArrayList<NSSHostJoiner>();
		Iterator<Map.Entry<String, Object>> iter = joinersSnapshot().entrySet().iterator();
        while (iter.hasNext())
        {
        	Map.Entry<String, Object> entry = iter.next();
        	NSSHostJoiner joiner = (NSSHostJoiner)entry.getValue();
        	
        	if (joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue() ||
        	    joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue())
        	{
        		presenterList.add(joiner);
        	}		
        }
        
        Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.GetCurrentPresenters presenter count: "+presenterList.size());
        
		return presenterList;
	}
	
	public ArrayList<NSPlaybackDevice> GetCurrentPlaybackDevices()
	{
		// Copies the map under its lock and keeps only devices that report playing.
		ArrayList<NSPlaybackDevice> deviceList = new ArrayList<NSPlaybackDevice>();
		LinkedHashMap<String, Object> devices;
		synchronized (m_csPlaybackDevice)
		{
			devices = new LinkedHashMap<String, Object>(m_PlaybackDevices);
		}
		Iterator<Map.Entry<String, Object>> iter = devices.entrySet().iterator();
        while (iter.hasNext())
        {
        	Map.Entry<String, Object> entry = iter.next();
        	NSPlaybackDevice device = (NSPlaybackDevice) entry.getValue();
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
			if (null == lastDevice || device.LastPresentTime < lastDevice.LastPresentTime)
			{
				lastDevice = device;
			}
		}
	    return lastDevice;
	}
	
	public NSSHostJoiner GetLongestPresenter(ArrayList<NSSHostJoiner> presenterList)
	{
		// Same rule for joiners: the earliest LastPresentTime wins, so this is the presenter
		// replaced first.
		NSSHostJoiner lastPresenter = null;
		for (NSSHostJoiner joiner : presenterList)
		{
			if (null == lastPresenter || joiner.LastPresentTime < lastPresenter.LastPresentTime)
			{
				lastPresenter = joiner;
			}
		}
		Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.GetLongestPresenter joinerId: "+lastPresenter);
		
		return lastPresenter;
	}
	
	public NSPlaybackDevice GetPlaybackDevice(String deviceId)
	{
		return m_ServiceDelegate.GetPlaybackDevice(deviceId);
	}
	
	public NSInformView Get_AcquireNewDisplayView(int mode, int flags, ParameterHelper.Ref<Boolean> pbAutoChangeLayout)
	{
		// Mode 0 turns auto layout on and acquires a view; any other mode turns it off and returns
		// null. Unlike the second variant, a failed ShowInformWall does not stop the acquire.
		Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.Get_AcquireNewDisplayView");
		if (mode == 0)
		{
			if (!m_InformWallManager.EnableAutoChangeLayout(true))
			{
				Logger.OutputLog(Log.INFO, "Enable auto layout failed!!!");
				return null;
			}
		}
		else
		{
			if (!m_InformWallManager.EnableAutoChangeLayout(false))
			{
				Logger.OutputLog(Log.INFO, "Disable auto layout failed!!!");
				return null;
			}
		}

		/// Show the InformWall if needed.
		ShowInformWall();

		if (mode == 0)
		{
			LongPtr viewHandle = new LongPtr();
			NSInformViewInform newInformView = AcquireDisplayViewToCache(viewHandle, 0, 0);
			if (newInformView != null)
			{
				Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.Get_AcquireNewDisplayView Get available inform view, viewID:" + 
						newInformView.ID()+
						", width:"+newInformView.Rect().width() +
						", height:"+newInformView.Rect().height() +
						", format:"+newInformView.Format());

				return m_InformWallManager.GetInformViewFromHandle(viewHandle.Get());
			}
		}
		
		return null;
	}
	
	public NSInformViewInform Get_AcquireNewDisplayView2(int mode, int flags, int width, int height, ParameterHelper.Ref<Boolean> pbAutoChangeLayout)
	{
		// Returns null if the layout mode cannot be set, the wall cannot be shown, mode is not 0
		// or no view is free. width and height are forwarded unchanged as the manager's extra
		// arguments; PlayMedia passes 6 and a target display there for the full-view replace.
		Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.Get_AcquireNewDisplayView2");
		if (mode == 0)
		{
			if (!m_InformWallManager.EnableAutoChangeLayout(true))
			{
				Logger.OutputLog(Log.INFO, "Enable auto layout failed!!!");
				return null;
			}
		}
		else
		{
			if (!m_InformWallManager.EnableAutoChangeLayout(false))
			{
				Logger.OutputLog(Log.INFO, "Disable auto layout failed!!!");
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
			NSInformViewInform newInformView = AcquireDisplayViewToCache(new LongPtr(), width, height);
			if (newInformView != null)
			{
				Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.Get_AcquireNewDisplayView2 Got available inform view, viewID:" + 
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
		// 0 for an unknown joiner.
		synchronized (m_csJoiner)
		{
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
			return m_LocalSourceViews.get(viewId);
		}
	}

	public NSSActivity					GetCurrentActivity()
	{
		// Prefers the InformWall even when it is parked, then standby; null when neither exists.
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
		// True only when no job runs, the presenter gate is open, and presenters plus playing
		// devices stay below the maximum. With a maximum of 4, three presenters give true and four
		// give false.
		if (m_pOfferJob == null && m_PresenterJobCompleteEvent.get())
		{
			int availableCount = GetCurrentPresenters().size();
			ArrayList<NSPlaybackDevice> dctPlaybackDevices =  GetCurrentPlaybackDevices();
			int nHostPlaybackCount = dctPlaybackDevices.size();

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
		// Sets up the whole service, and the order matters. Settings and the PMSystem come first
		// (constructed here when none exists, which makes this instance its owner), then the
		// configuration notifications, login code, admin password, conference observer, display
		// view controller, command handlers and operation executors. The job runner and player
		// service start next, and the wall manager last. Each failure returns false but still
		// registers g_NSSService; on success the result is the wall manager's Start.
		m_ServiceDelegate = serviceDelegate;
		m_Setting = AppSetting.GetDefaultSetting();
		if( m_Setting.HostName() != null )
		{
			PMSystem.SetHostName(m_Setting.HostName());
		}
		
		/* initial pm system */
		PMSystem pms = PMSystem.GetDefaultPMSystem();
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
		
		
		NSSService self = this;
		PMConferenceHost cnfHost = PMConferenceHost.defaultConferenceHost();
		m_ConferenceHostObsHandle = cnfHost.AddObserver(this);
		cnfHost.SetRxControlBackChannel(true);
		
		
		PMDisplayViewManager pmDVM = PMDisplayViewManager.defaultDisplayViewManager();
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
		// The four job names registered here are the ones OnNewJob and OnJobFinish handle.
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
			if(m_InformWallManager.EnableAutoChangeLayout(true))
			{
				// the setup below runs whether or not Start() succeeded
				bStarted = m_InformWallManager.Start();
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
				// The iperf directory is created if missing before its path is published.
				File file = new File(IPerfServerPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				gParams.clear();
				gParams.put("VALUE", IPerfServerPath);
				noteManager.PostNotification("IPerfServer_Path", gParams);
				Logger.OutputLog(Log.VERBOSE, "IperfServerPath : " + IPerfServerPath);
				gParams.clear();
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
		return bStarted;
	}

    public boolean IsHDMIStopInProgress() {
        // True while any HDMI stop is running or waiting for its lock.
        return m_HDMIStopRequests.get() > 0;
    }

    public boolean IsInformWallPrewarmLaunching() {
        return m_InformWallPrewarmLaunching;
    }

    public LinkedHashMap<String, Object> Joiners() {
        return joinersSnapshot();
    }

    public boolean LaunchInformWallActivity() {
        // Launches the InformWall unless it already exists or no class was set, both of which
        // return true without launching. Except during prewarm the standby window is closed first,
        // remembering whether it was active. The new window counts as having a ready Surface. If
        // the launch fails after standby was closed, standby is reopened on a later main-looper
        // turn.
        if (m_InformWallWindow != null) {
            return true;
        }
        if (m_InformWallWindowClass == null) {
            return true;
        }
        if( m_WindowLaunching) {
            Logger.OutputLog(Log.VERBOSE, "Can not LaunchInformWallActivity. Other Window launching now!!!");
            return false;
        }

        m_WindowLaunching = true;
        boolean standbyHidden = false;
        if (!m_InformWallPrewarmLaunching) {
            m_bRestoreStandbyWin = m_StandbyWindow != null && m_StandbyWindow.IsActive();
            if (m_StandbyWindow != null) {
                m_ServiceDelegate.CloseAcitivty(m_StandbyWindow);
                m_StandbyWindow = null;
                standbyHidden = true;
            }
        }
        Bundle Data = new Bundle();
        Data.putBoolean("FromInformWall", true);
        m_InformWallWindow = m_ServiceDelegate.OpenActivity(m_InformWallWindowClass, Data);
        m_InformWallParked = false;
        m_InformWallSurfaceReady.set(m_InformWallWindow != null);
        m_InformWallParkInFlight = false;
        boolean launched = m_InformWallWindow != null;
        if (!launched) {
            Logger.OutputLog(Log.INFO, "Open InformWall activity failed!!!");
            if (standbyHidden && m_bRestoreStandbyWin) {
                m_bRestoreStandbyWin = false;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.OutputLog(Log.VERBOSE, "Restore stand by window after InformWall launch failed");
                        LaunchStandbyActivity(null);
                    }
                });
            }
        }
        m_WindowLaunching = false;
        return launched;
    }

    public void LaunchLastActivity(String defNextWin , Bundle data){
        // With a last activity known, resumes it by class name when it is not active (standby also
        // while running as home app); with none, opens standby only when defNextWin asks for it.
        Logger.OutputLog(Log.VERBOSE, "NSSService - LaunchLastActivity is called " + new Exception().getStackTrace()[0].toString());
        String name = this.getlastActivity();
        Logger.OutputLog(Log.VERBOSE, "NSSService - LaunchLastActivity is called - name = " + name);
        if( name != null ){
            if(name.equals("InformWallWindow") ){
                Logger.OutputLog(Log.VERBOSE, String.format("NSSService - LaunchLastActivity is called - name =%s %s %s" , name , " m_InformWallWindow = " , m_InformWallWindow , new Exception().getStackTrace()[0].toString()));
                if( m_InformWallWindow != null && !m_InformWallWindow.IsActive() ){
                    m_ServiceDelegate.ResumeActivity("com.kworld.nss.multiview.PlayerActivity");
                }
            }
            else if( name.equals("StandbyWindow") ){
                Logger.OutputLog(Log.VERBOSE, String.format("NSSService - LaunchLastActivity is called - name = %s %s %s" , name , " m_StandbyWindow = " , m_StandbyWindow , new Exception().getStackTrace()[0].toString()));
                if( m_StandbyWindow != null && (!m_StandbyWindow.IsActive() ||  AppSetting.GetDefaultSetting().isHomeApp() )){
                    m_ServiceDelegate.ResumeActivity("com.kworld.nss.multiview.StandByActivity");
                }
            }
        }
        else{
            if( defNextWin != null ){
                if( defNextWin.equals("StandbyActivity") ){
                    LaunchStandbyActivity(data);
                }
            }
        }
    }

    public boolean LaunchStandbyActivity(Bundle data) {
        // Does nothing while an unparked InformWall exists; otherwise opens standby or resumes an
        // inactive one. Always returns true.
        if (m_InformWallWindow == null || m_InformWallParked) {
            if (m_StandbyWindow == null) {
                m_StandbyWindow = m_ServiceDelegate.OpenActivity(m_StandbyWindowClass, data);
            } else {
                if (m_StandbyWindow.m_isActive == false) {
                    m_ServiceDelegate.ResumeActivity("com.kworld.nss.multiview.StandByActivity");
                }
            }
        }
        return true;
    }

    public void MakeViewFullScreen(int nViewID, boolean bMakeFull) {
        if (bMakeFull) {
            m_InformWallManager.EnterFullViewMode(nViewID);
        } else {
            m_InformWallManager.LeaveFullViewMode();
        }
    }

    public void MirrorStatusChanged(Object _joiner, Object _organizer)
    {
        // Handles a joiner's feature status change carried as [old state, new state, generation].
        // Events for a replaced object, with a stale generation, with fewer than three values, or
        // whose new state differs from the joiner's state are dropped; a new Running is still
        // taken while the joiner reports Suspend. None retires the presentation and rebalances
        // audio and view notices; Suspend to Running re-records ownership; Running completes a
        // deferred full-view replace, notifies, records ownership and reopens the presenter gate.
        NSSHostJoiner Related_Joiner = (NSSHostJoiner) _joiner;
        ArrayList<Integer> Features_SNTable = (ArrayList<Integer>) _organizer;

        int old_state = (int) Features_SNTable.get(0);
        int new_state = (int) Features_SNTable.get(1);

        synchronized(m_csJoiner){
            // Drop events for replaced joiners, mismatched states or stale generations
            boolean inferredRunning =
                    new_state == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()
                            && Related_Joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue();
            if (m_Joiners.get(Related_Joiner.JoinerID) != Related_Joiner
                    || (Related_Joiner.FeatureStatus() != new_state && !inferredRunning)
                    || Features_SNTable.size() < 3
                    || Related_Joiner.stateGeneration() != Features_SNTable.get(2).intValue()) {
                Object current = m_Joiners.get(Related_Joiner.JoinerID);
                if (current != null && current != Related_Joiner) {
                    Logger.OutputLog(Log.DEBUG, "Ignoring feature status event for joiner " + Related_Joiner.JoinerID
                            + ": a different joiner object is current (callback=" + System.identityHashCode(Related_Joiner)
                            + ", current=" + System.identityHashCode(current) + ").");
                }
                return;
            }
        }

        // Presenter left: the admin (mode 1) or every joiner (mode 3) is told.
        if(new_state == NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue() ) {

            if( m_ConferenceControlMode == 1 ) {
                HashMap<String , Object> data =  new HashMap<String , Object>();
                data.put("Presenter" , Related_Joiner.JoinerID );
                data.put("FeatureName" , FeatureID2Name(Related_Joiner.CurrentFeatureID));
                SendCMD2Admin("UpdateAdmUIStop" , data);
            }
            else if(m_ConferenceControlMode == 3){
                HashMap<String , Object> ReplyRet =  new HashMap<String , Object>();
                HashMap<String , Object> data =  new HashMap<String , Object>();
                data.put("Presenter" , Related_Joiner.JoinerID );
                data.put("FeatureName" , FeatureID2Name(Related_Joiner.CurrentFeatureID));
                LinkedHashMap<String, Object> joinerSnapshot = joinersSnapshot();
                for (Map.Entry<String, Object> entry : joinerSnapshot.entrySet()) {
                    SendCMD2Joiner(entry.getKey() , "UpdateAdmUIStop" , data );
                }
            }
            Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.MirrorStatusChanged presenter OUT, joiner id: " + Related_Joiner.JoinerID);
            if( AppSetting.GetDefaultSetting().EnableGesture() ) {
                Intent in = new Intent("ACTION_CLEAR_MULTICAST");
                if( GetCurrentActivity() != null)
                    LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext()).sendBroadcast(in);
            }

            // With the EnableMTR setting, off is written to the HDMI connector status file through
            // su, unless one presenter holds the only slot with no playback device.
            if(AppSetting.GetDefaultSetting().EnableMTR()) {
                ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
                ArrayList<NSPlaybackDevice> devices = GetCurrentPlaybackDevices();
                NSSHostJoiner longestPresenter = GetLongestPresenter(presenters);
                boolean donotHideHdmi = (m_Setting.MaxConcurrentPresenter() == 1 && presenters.size()==1 && devices.isEmpty() && longestPresenter!= null);
                Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.MirrorStatusChanged donotHideHDMIout: " + donotHideHdmi);

                if(!donotHideHdmi){
                    try {
                        String [] cmd = {"su","-c", "echo off > /sys/class/drm/card0-HDMI-A-1/status" };
                        Runtime.getRuntime().exec(cmd);
                    } catch (IOException e) {
                        Log.e("NSSService", e.getMessage());
                    }
                }
            }

            // With one presenter left its audio is resumed with a full-view notice; with several,
            // all are resumed when the leaving joiner held the full-screen audio, or when none
            // does on the two board families checked, and otherwise a multi-view notice is posted.
            retireCurrentFeaturePresentation(Related_Joiner, Features_SNTable.get(2));
            if(m_Presenters.size() == 1){
                Iterator<Entry<String, Object>> it = m_Presenters.entrySet().iterator();
                Entry<String, Object> entry = it.next();
                ResumeSound((NSSHostJoiner) entry.getValue());
            }
            else if (m_Presenters.size() > 1) {
                NSSHostJoiner fullscreenSpeakingJoiner = getFullscreenSpeakingJoiner();
                if( fullscreenSpeakingJoiner != null && fullscreenSpeakingJoiner.JoinerID == Related_Joiner.JoinerID){
                    //raise back all volume when left fullscreenSpeakingJoiner
                    for (Entry<String, Object> entry : m_Presenters.entrySet()){
                        ResumeSound((NSSHostJoiner)entry.getValue());
                    }
                }  else if(fullscreenSpeakingJoiner == null && (SdkWrapper.isAVA() || SdkWrapperGeneTouchV6A1516.IsThisModel()  )){
                    for (Entry<String, Object> entry : m_Presenters.entrySet()){
                        ResumeSound((NSSHostJoiner)entry.getValue());
                    }

                    NotificationManager.defaultNotificationManager().PostNotification(
                            "PM_Notify_View_Change",
                            new HashMap<String, Object>() {
                                {
                                    put("Count", m_Presenters.size());
                                    put("Full_View_Mode", false);
                                    put("Full_View_ID", "");
                                }
                            }
                    );
                } else{
                    NotificationManager.defaultNotificationManager().PostNotification(
                            "PM_Notify_View_Change",
                            new HashMap<String, Object>() {
                                {
                                    put("Count", m_Presenters.size());
                                    put("Full_View_Mode", false);
                                    put("Full_View_ID", "");
                                }
                            }
                    );
                }
            } else {
                NotificationManager.defaultNotificationManager().PostNotification(
                        "PM_Notify_View_Change",
                        new HashMap<String, Object>() {
                            {
                                put("Count", m_Presenters.size());
                                put("Full_View_Mode", false);
                                put("Full_View_ID", "");
                            }
                        }
                );
            }
        } else if(old_state == NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue() && new_state == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) {
            // Coming back from Suspend only re-records ownership; no notification is sent.
            recordPresenterOwnership(Related_Joiner, Features_SNTable.get(2));
        } else if(new_state == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) {

            // Full-view replace: new presenter is now RUNNING, safe to stop the old one
            if (m_PendingFullViewReplace && m_PendingStopPresenter != null
                    && !Related_Joiner.JoinerID.equals(m_PendingStopPresenter.JoinerID)) {
                Logger.OutputLog(Log.VERBOSE, "[MATRIX] FullViewReplace: stopping old presenter AFTER new presenter RUNNING: " + m_PendingStopPresenter.JoinerID);
                StopMirror(m_PendingStopPresenter, true);
                if (releasesOwnViewOnReplace(m_PendingStopPresenter.JoinerID.toLowerCase())) {
                    ReleaseDisplayView(m_PendingStopPresenter.DisplayID);
                }
                // The pending state is cleared after the old presenter was stopped, whatever
                // StopMirror returned.
                m_PendingStopPresenter = null;
                m_PendingFullViewReplace = false;
            }

            if( m_ConferenceControlMode == 1 ) {
                HashMap<String , Object> data =  new HashMap<String , Object>();
                data.put("Presenter" , Related_Joiner.JoinerID );
                data.put("FeatureName" , FeatureID2Name(Related_Joiner.CurrentFeatureID));
                SendCMD2Admin("UpdateAdmUIPlay" , data);
            }
            else if(m_ConferenceControlMode == 3){
                HashMap<String , Object> ReplyRet =  new HashMap<String , Object>();
                HashMap<String , Object> data =  new HashMap<String , Object>();
                data.put("Presenter" , Related_Joiner.JoinerID );
                data.put("FeatureName" , FeatureID2Name(Related_Joiner.CurrentFeatureID));
                LinkedHashMap<String, Object> joinerSnapshot = joinersSnapshot();
                for (Map.Entry<String, Object> entry : joinerSnapshot.entrySet()) {
                    SendCMD2Joiner(entry.getKey() , "UpdateAdmUIPlay" , data );
                }
            }
            // Captured before this joiner's ownership is recorded. It is non-null only when
            // exactly one presenter existed before, and then going from one to two posts no
            // view-change notice here. With two or more presenters before, a notice with the new
            // count is posted.
            NSSHostJoiner longestPresenter = null;
            if(m_Presenters.size() == 1){
                Iterator<Entry<String, Object>> it = m_Presenters.entrySet().iterator();
                Entry<String, Object> entry = it.next();
                longestPresenter = (NSSHostJoiner) entry.getValue();
            }
            Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.MirrorStatusChanged presenter IN, joiner id: " + Related_Joiner.JoinerID);
            if(recordPresenterOwnership(Related_Joiner, Features_SNTable.get(2))) {
                if (AppSetting.GetDefaultSetting().EnableGesture() && AppSetting.GetDefaultSetting().MulticastAll()) {
                    Intent in = new Intent("ACTION_START_MULTICAST");
                    if( GetCurrentActivity() != null)
                        LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext()).sendBroadcast(in);
                }

                if(m_Presenters.size() > 1) {
                    if((SdkWrapper.isAVA() || SdkWrapperGeneTouchV6A1516.IsThisModel() )  && getFullscreenSpeakingJoiner() == null ){
                        for (Entry<String, Object> entry : m_Presenters.entrySet()){
                            ResumeSound((NSSHostJoiner)entry.getValue());
                        }
                    }

                    if(longestPresenter == null){
                        NotificationManager.defaultNotificationManager().PostNotification(
                                "PM_Notify_View_Change",
                                new HashMap<String, Object>() {
                                    {
                                        put("Count", m_Presenters.size());
                                        put("Full_View_Mode", false);
                                        put("Full_View_ID", "");
                                    }
                                }
                        );
                    }
                } else if (m_Presenters.size() == 1){
                    NotificationManager.defaultNotificationManager().PostNotification(
                            "PM_Notify_View_Change",
                            new HashMap<String, Object>() {
                                {

                                    put("Count", m_Presenters.size());
                                    put("Full_View_Mode", true);
                                    put("Full_View_ID", Related_Joiner.JoinerID);
                                }
                            }
                    );
                }
                // Ownership recorded, so the transfer is complete and the next transfer or
                // PlayMedia may proceed.
                m_PresenterJobCompleteEvent.set(true);
            }
        } else if (new_state == NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue()){
        }

    }
    public boolean MulticastMode() {
        return m_MulticastMode;
    }

    public void OnGetAirViewAddress(HashMap<String, Object> input, HashMap<String, Object> output) {
        if (m_Setting.AirVIewIPAddress() != null) {
            // Only an address that is set is reported.
            output.put("AirViewAddress", m_Setting.AirVIewIPAddress());
        }
    }

    public void OnGetAudioMute(HashMap<String, Object> input, HashMap<String, Object> output) {
        boolean my_OutputStream=SoundUtils.GetMute();
        // 1 for muted, 0 otherwise.
        if( my_OutputStream )
            output.put("Mute", 1);
        else
            output.put("Mute", 0);
    }

    public void OnGetAudioVolume(HashMap<String, Object> input, HashMap<String, Object> output) {
        float volume = SoundUtils.GetVolume();
        // Reports volume on a 0 to 30 scale as a float; a stream fraction of 0.5 gives 15.0.
        output.put("Volume", volume * 30.0f);
    }

    public void OnGetPlayerAttributes(HashMap<String, Object> input, HashMap<String, Object> output) {
        // Mute, a fixed RadioBand of 0, the AirView address if set, and the 0 to 30 volume in one
        // reply.
        boolean my_OutputStream=SoundUtils.GetMute();
        if( my_OutputStream )
            output.put("Mute", 1);
        else
            output.put("Mute", 0);
        output.put("RadioBand", 0);
        if (m_Setting.AirVIewIPAddress() != null) {
            output.put("AirViewAddress", m_Setting.AirVIewIPAddress());
        }

        float volume = SoundUtils.GetVolume();
        output.put("Volume", volume * 30.0f);
    }

    public void OnInformWallActivityDestroyed(NSSActivity instance) {
        // Only the current instance clears state; a destroyed older instance is ignored. A pending
        // surface wait is canceled because its wall is gone.
        if (instance != null && instance == m_InformWallWindow) {
            cancelSurfaceWait("activity destroyed");
            Logger.OutputLog(Log.VERBOSE, "NSSService.OnInformWallActivityDestroyed - clearing retained InformWall state");
            m_InformWallWindow = null;
            m_InformWallParked = false;
            m_InformWallSurfaceReady.set(false);
            m_InformWallParkInFlight = false;
        }
    }

    public void OnInformWallSurfaceDestroyed(NSSActivity instance) {
        // Losing the Surface also ends any park in flight, so a resume will wait for a new
        // Surface.
        if (instance != null && instance == m_InformWallWindow) {
            m_InformWallSurfaceReady.set(false);
            m_InformWallParkInFlight = false;
        }
    }

    public void OnInformWallSurfaceReady(NSSActivity instance) {
        // A Surface report also ends any park in flight.
        if (instance != null && instance == m_InformWallWindow) {
            m_InformWallSurfaceReady.set(true);
            m_InformWallParkInFlight = false;
        }
    }

    public void OnJobFinish(NSSOfferJob Job, int Result, HashMap<String, Object> Output, String JobType) {
        // Clears the slot only if this job is the current one. Transfer side effects run only for
        // the current job, while stop completions are always processed because their tokens are
        // keyed by the job itself. The job is disposed in every case.
        Logger.OutputLog(Log.VERBOSE, "OnJobFinish - " + JobType+" is finished");
        boolean isCurrentJob = Job != null && OFFER_JOB_UPDATER.compareAndSet(this, Job, null);
        if (isCurrentJob) {
            Logger.OutputLog(Log.VERBOSE,
                    new StringBuilder("[SEQ][MATRIX] OnJobFinish current job matched. jobName:")
                            .append(JobType)
                            .append(", jobHash:")
                            .append(System.identityHashCode(Job))
                            .toString());
        } else {
            NSSOfferJob currentJob = m_pOfferJob;
            Logger.OutputLog(Log.VERBOSE,
                    new StringBuilder("[SEQ][MATRIX] OnJobFinish stale job finish ignored as current. finishedJobName:")
                            .append(JobType)
                            .append(", finishedJobHash:")
                            .append(Job != null ? System.identityHashCode(Job) : 0)
                            .append(", currentJobHash:")
                            .append(currentJob != null ? System.identityHashCode(currentJob) : 0)
                            .toString());
        }
        if (JobType.equals("NS_CMD_Transfer")) {
            if (isCurrentJob) {
                OnTransferJobFinish(Job, Result, Output);
            } else {
                Logger.OutputLog(Log.INFO,
                        new StringBuilder("[SEQ][MATRIX] Skip stale Transfer completion side effects. jobHash:")
                                .append(Job != null ? System.identityHashCode(Job) : 0)
                                .toString());
            }
        }
        else if(JobType.equals("NSS_CMD_StopFeature")) {
            OnStopJobFinish(Job, Result, Output);
        }
        else if(JobType.equals("NSS_CMD_SuspendFeature")) {

        }
        else if(JobType.equals("NSS_CMD_ResumeFeature")) {

        }
        if (Job != null) {
            Job.Dispose();
        }
    }

	@Override
	public boolean OnNewJob(String command, PMJob job) {
		// Accepts or rejects a job arriving from the native job runner and installs the
		// NSSOfferJob that will run it. A rejection raises EventDone with -7 or -8 on the job and
		// returns false. Each accepted job is published in m_pOfferJob without checking the slot
		// first, replacing whatever was there.
		synchronized (offerJobLock) {
			new PMSyncEvent();
			ParameterHelper.Out rejected = new ParameterHelper.Out<>(Boolean.FALSE);
			new Handler(Looper.getMainLooper());
			Logger.OutputLog(Log.VERBOSE, "[SEQ]    <<< NSSService.OnNewJob: " + command);
			setup: {
				if (command.equals("NS_CMD_Transfer")) {
					HashMap<String, Object> params = job.GetJobParameters();
					String vSrcType = "";
					String vSrcUID = "";
					String nextName = "";
					if (params.containsKey("VSrcType")) {
						Object value = params.get("VSrcType");
						if (value != null) {
							vSrcType = value.toString();
						}
					}
					if (params.containsKey("VSrcUID")) {
						Object value = params.get("VSrcUID");
						if (value != null) {
							vSrcUID = value.toString();
						}
					}
					if (params.containsKey("NextName")) {
						Object value = params.get("NextName");
						if (value != null) {
							nextName = value.toString();
						}
					}
					boolean noSrcType = vSrcType.isEmpty();
					NSSHostJoiner relayPresenter = GetActiveIncomingRelayPresenter();
					// A transfer without a source type is refused with -7 while an incoming relay
					// presenter exists, or while the delegate forbids incoming mirrors during an
					// outgoing relay.
					if (!noSrcType || relayPresenter == null) {
						NSSServiceDelegate delegate = this.m_ServiceDelegate;
						if (noSrcType && delegate != null && !delegate.canAcceptIncomingMirrorDuringRelayState()) {
							Logger.OutputLog(Log.VERBOSE,
									"[MATRIX] NSSService.OnNewJob(CMD_Transfer) rejected: outgoing relay in progress");
							HashMap<String, Object> event = new HashMap<>();
							event.put("EventName", "EventDone");
							event.put("ErrorCode", (short) -7);
							job.RaiseEvent(event);
							rejected.set(Boolean.TRUE);
						} else {
							// Wait a few rounds for the previous presenter job to complete.
							int retries = 6;
							// At most six 500 ms sleeps, 3 s in all; after that the transfer goes
							// ahead anyway and closes the gate itself.
							while (!m_PresenterJobCompleteEvent.get()) {
								int remaining = retries - 1;
								if (retries <= 0) {
									break;
								}
								Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.OnNewJob waiting prev job done");
								try {
									Thread.sleep(500L);
									retries = remaining;
								} catch (InterruptedException e) {
									throw new RuntimeException(e);
								}
							}
							m_PresenterJobCompleteEvent.set(false);
							if (SdkWrapper.isAVA() && HDMIIn.getInstance().use_RkCamera2App()) {
								Intent hdmiIntent = new Intent("ACTION_HDMI_DETECT_CHANGE");
								hdmiIntent.putExtra("hdmi_detect", false);
								if (GetCurrentActivity() != null) {
									LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext())
											.sendBroadcast(hdmiIntent);
								}
							}
							Intent clearIntent = new Intent("ACTION_ANNOTATOR_CLEAR");
							if (GetCurrentActivity() != null) {
								LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext())
										.sendBroadcast(clearIntent);
							}
							ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
							ArrayList<NSPlaybackDevice> playbackDevices = GetCurrentPlaybackDevices();
							// With AirplayexclusiveMode 0, a single presenter whose ID has the
							// prefix tested here blocks every other transfer with -8.
							if (m_Setting.AirplayexclusiveMode() == 0 && presenters.size() == 1
									&& presenters.get(0).JoinerID.startsWith("AirPlay")) {
								HashMap<String, Object> event = new HashMap<>();
								event.put("EventName", "EventDone");
								event.put("ErrorCode", (short) -8);
								job.RaiseEvent(event);
								rejected.set(Boolean.TRUE);
							} else {
								Iterator<Map.Entry<String, Object>> iterator = m_Presenters.entrySet().iterator();
								while (iterator.hasNext()) {
									Logger.OutputLog(Log.VERBOSE,
											"[MATRIX] NSSService.OnNewJob(CMD_Transfer) presenter feature: "
											+ ((NSSHostJoiner) iterator.next().getValue()).CurrentFeatureID);
								}
								NSSHostJoiner nextJoiner = (NSSHostJoiner) m_Joiners.get(nextName);
								int roleType;
								int currentFeature;
								if (nextJoiner != null) {
									roleType = nextJoiner.RoleType;
									currentFeature = nextJoiner.CurrentFeatureID;
									// The source type and UID are kept on the joiner object, where
									// the relay rejection logs read them back.
									nextJoiner.CurrentVSrcType = vSrcType;
									nextJoiner.CurrentVSrcUID = vSrcUID;
									Logger.OutputLog(Log.VERBOSE,
											"[MATRIX] NSSService.OnNewJob(CMD_Transfer) stored source metadata, joiner="
											+ nextName + ", vSrcType=" + vSrcType + ", vSrcUID=" + vSrcUID);
								} else {
									roleType = 1;
									currentFeature = 1;
								}
								// Relay and HDMI sources get extra presenter spots.
								int reservedSpots;
								if (!vSrcType.equals("RELAY") && !vSrcType.equals("HDMI")) {
									reservedSpots = 0;
								} else {
									Logger.OutputLog(Log.VERBOSE,
											"[MATRIX] NSSService.OnNewJob(CMD_Transfer) reserve an extra spot for RELAY source");
									reservedSpots = 2;
								}
								Logger.OutputLog(Log.VERBOSE,
										"[MATRIX] NSSService.OnNewJob(CMD_Transfer) checking MaxConcurrentPresenter: "
										+ m_Setting.MaxConcurrentPresenter() + ", presenters: " + presenters.size()
										+ ", devs: " + playbackDevices.size() + " reserved: " + reservedSpots
										+ ", vSrcType: " + vSrcType + ", vSrcUID: " + vSrcUID + ", role: " + roleType
										+ ", currFeature: " + currentFeature);
								// With the EnableMTR setting, a relay source writes on to the HDMI
								// connector status file through su.
								if (AppSetting.GetDefaultSetting().EnableMTR() && vSrcType.equals("RELAY")) {
									try {
										String[] cmd = {"su", "-c", "echo on > /sys/class/drm/card0-HDMI-A-1/status"};
										Runtime.getRuntime().exec(cmd);
									} catch (IOException e) {
										Log.e("NSSService", e.getMessage());
									}
								}
								// With a maximum of 4, four presenters and one playing device, a
								// plain transfer has 5 at or above 4 and must replace someone,
								// while a RELAY or HDMI source needs 6 and fits.
								if (presenters.size() + playbackDevices.size() >= m_Setting.MaxConcurrentPresenter()
										+ reservedSpots) {
									if (!m_Setting.OverwriteEnable()) {
										HashMap<String, Object> event = new HashMap<>();
										event.put("EventName", "EventDone");
										event.put("ErrorCode", (short) -8);
										job.RaiseEvent(event);
										rejected.set(Boolean.TRUE);
										break setup;
									}
									// Force may be Integer, Long or Boolean: a number means true
									// only when it is 1, so 1L is true and 2 is false, while any
									// other type is cast to Boolean and throws if it is not one.
									// Missing Force means false.
									HashMap jobParams = job.GetJobParameters();
									boolean forceReplace;
									if (jobParams.containsKey("Force")) {
										String forceText = "";
										if (jobParams.get("Force").getClass() == Integer.class) {
											forceText = Integer.toString(((Integer) jobParams.get("Force")).intValue());
										}
										if (jobParams.get("Force").getClass() == Long.class) {
											forceText = Long.toString(((Long) jobParams.get("Force")).longValue());
										}
										if (forceText.isEmpty()) {
											forceReplace = (Boolean) jobParams.get("Force");
										} else if (forceText.equals("1")) {
											forceReplace = true;
										} else {
											forceReplace = false;
										}
									} else {
										forceReplace = false;
									}
									Logger.OutputLog(Log.VERBOSE,
											"[MATRIX] NSSService.OnNewJob(CMD_Transfer) checking replace presenter: "
											+ forceReplace);
									if (!forceReplace) {
										HashMap<String, Object> event = new HashMap<>();
										event.put("EventName", "EventDone");
										event.put("ErrorCode", (short) -8);
										job.RaiseEvent(event);
										rejected.set(Boolean.TRUE);
										break setup;
									}
									NSSHostJoiner presenterCandidate = GetLongestPresenter(presenters);
									NSPlaybackDevice deviceCandidate = GetLongestPlaybackDevice(playbackDevices);
									// True when a relay is involved or an incoming mirror may not be accepted now.
									boolean relayContext;
									if (noSrcType && GetActiveIncomingRelayPresenter() == null) {
										NSSServiceDelegate currentDelegate = this.m_ServiceDelegate;
										if (currentDelegate == null
												|| currentDelegate.canAcceptIncomingMirrorDuringRelayState()) {
											relayContext = false;
										} else {
											relayContext = true;
										}
									} else {
										relayContext = true;
									}
									// In IllumiNet mode without a relay, an HDMI playback device
									// is preferred as the one to replace; otherwise only a
									// presenter is considered.
									if (isIllumiNetMode() && !relayContext) {
										if (deviceCandidate != null && deviceCandidate.DeviceID.contains("HDMI")) {
											presenterCandidate = null;
										} else {
											deviceCandidate = null;
										}
										Logger.OutputLog(Log.VERBOSE,
												new StringBuilder()
												.append("[MATRIX] NSSService.OnNewJob(CMD_Transfer) IllumiNet (no relay) replace candidate: ")
												.append(deviceCandidate != null ? deviceCandidate.DeviceID
												: presenterCandidate != null ? presenterCandidate.JoinerID : "none")
												.append(", presenters=").append(presenters.size())
												.append(", playbackDevices=").append(playbackDevices.size())
												.toString());
									}
									if (isIllumiNetMode() && relayContext) {
										// Only relayed presenters may be replaced.
										ArrayList<NSSHostJoiner> relayedPresenters = new ArrayList<>();
										for (NSSHostJoiner presenter : presenters) {
											if (presenter.IsIncomingRelaySource()) {
												relayedPresenters.add(presenter);
											}
										}
										if (relayedPresenters.isEmpty()) {
											presenterCandidate = null;
										} else {
											presenterCandidate = GetLongestPresenter(relayedPresenters);
										}
										Logger.OutputLog(Log.VERBOSE,
												new StringBuilder()
												.append("[MATRIX] NSSService.OnNewJob(CMD_Transfer) IllumiNet replace candidate: ")
												.append(presenterCandidate != null ? presenterCandidate.JoinerID
												: "none (only own sources)")
												.append(", presenters=").append(presenters.size()).append(", relayed=")
												.append(relayedPresenters.size()).append(", playbackDevices=")
												.append(playbackDevices.size()).toString());
										if (presenterCandidate == null) {
											HashMap<String, Object> event = new HashMap<>();
											event.put("EventName", "EventDone");
											event.put("ErrorCode", (short) -8);
											job.RaiseEvent(event);
											rejected.set(Boolean.TRUE);
											break setup;
										}
										deviceCandidate = null;
									}
									// The pending fields are read in MirrorStatusChanged once the
									// new joiner reports Running, and in the job setup below to
									// inject the full-view layout.
									if (m_Setting.MaxConcurrentPresenter() == 1 && presenters.size() == 1
											&& playbackDevices.isEmpty() && presenterCandidate != null) {
										// The old presenter is stopped later, after the new one has started in full view.
										Logger.OutputLog(Log.VERBOSE,
												"[MATRIX] NSSService FullViewReplace: will start new in FullView, stop old AFTER StartFeature. old="
												+ presenterCandidate.JoinerID + " displayID=" + presenterCandidate.DisplayID);
										m_PendingStopPresenter = presenterCandidate;
										m_PendingFullViewReplace = true;
										m_PendingFullViewTargetDisplayID = presenterCandidate.DisplayID;
										Logger.OutputLog(Log.VERBOSE,
												"[MATRIX] NSSService FullViewReplace: skip immediate StopMirror, continue to CMD_Transfer");
									} else if (presenterCandidate != null && deviceCandidate != null) {
										Logger.OutputLog(Log.VERBOSE,
												"[MATRIX] NSSService.OnNewJob(CMD_Transfer) StopMirror w candidate/playbackDevice_candidate");
										// The candidate with the earlier LastPresentTime is
										// stopped: a presenter at 800 and a device at 1000 stops
										// the presenter.
										if (presenterCandidate.LastPresentTime < deviceCandidate.LastPresentTime) {
											Logger.OutputLog(Log.VERBOSE,
													"[MATRIX] NSSService.OnNewJob(CMD_Transfer) stop Mirror candidate");
											StopMirror(presenterCandidate, true);
											if (releasesOwnViewOnReplace(presenterCandidate.JoinerID.toLowerCase())) {
												Logger.OutputLog(Log.VERBOSE,
														"[MATRIX] NSSService.OnNewJob(CMD_Transfer) release airplay view");
												ReleaseDisplayView(presenterCandidate.DisplayID);
											}
										} else {
											Logger.OutputLog(Log.VERBOSE,
													"[MATRIX] NSSService.OnNewJob(CMD_Transfer) stop playbackDevice_candidate: "
													+ deviceCandidate.DeviceID);
											deviceCandidate.Stop();
											if (deviceCandidate.DeviceID.contains("HDMI")) {
												StopMedia("HDMI", -1);
											}
										}
									} else if (presenterCandidate != null && deviceCandidate == null) {
										Logger.OutputLog(Log.VERBOSE,
												"[MATRIX] NSSService.OnNewJob(CMD_Transfer) StopMirror w/o playbackDevice_candidate");
										StopMirror(presenterCandidate, true);
										if (releasesOwnViewOnReplace(presenterCandidate.JoinerID.toLowerCase())) {
											ReleaseDisplayView(presenterCandidate.DisplayID);
										}
									} else if (presenterCandidate == null && deviceCandidate != null) {
										Logger.OutputLog(Log.VERBOSE,
												"[MATRIX] NSSService.OnNewJob(CMD_Transfer) stop playbackDevice_candidate hdmi");
										deviceCandidate.Stop();
										if (deviceCandidate.DeviceID.contains("HDMI")) {
											StopMedia("HDMI", -1);
										}
									}
								}
								Logger.OutputLog(Log.VERBOSE, "IPMJobDelegate.OnNewJob - Setup transfer job");
								// The full-view layout request is written into the native job's
								// own parameter map before the job is bound; transfer jobs time
								// out after 16 s.
								NSSOfferJob offerJob = new NSSOfferJob();
								offerJob.Init("NS_CMD_Transfer", job, this);
								if (m_PendingFullViewReplace) {
									Logger.OutputLog(Log.VERBOSE,
											"[MATRIX] NSSService FullViewReplace: injecting eAction_FullView target="
											+ m_PendingFullViewTargetDisplayID);
									params.put("LayoutAction", 6);
									params.put("LayoutTarrget", m_PendingFullViewTargetDisplayID);
								}
								job.SetJobImpl(offerJob);
								Logger.OutputLog(Log.VERBOSE, "[SEQ] IPMJobDelegate.OnNewJob - SetTimeOut 16s");
								job.SetTimeOut(16000);
								m_pOfferJob = offerJob;
							}
						}
					} else {
						Logger.OutputLog(Log.VERBOSE,
								"[MATRIX] NSSService.OnNewJob(CMD_Transfer) rejected: incoming Tx mirror while active incoming relay presenter exists, incomingVSrcType="
								+ vSrcType + ", incomingNextName=" + nextName + ", blockingRelayJoiner="
								+ relayPresenter.JoinerID + ", blockingRelayVSrcType=" + relayPresenter.CurrentVSrcType
								+ ", blockingRelayVSrcUID=" + relayPresenter.CurrentVSrcUID);
						HashMap<String, Object> event = new HashMap<>();
						event.put("EventName", "EventDone");
						event.put("ErrorCode", (short) -7);
						job.RaiseEvent(event);
						rejected.set(Boolean.TRUE);
					}
				} else if (command.equals("NSS_CMD_StopFeature")) {
					Intent clearIntent = new Intent("ACTION_ANNOTATOR_CLEAR");
					if (GetCurrentActivity() != null) {
						LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext())
								.sendBroadcast(clearIntent);
					}
					Logger.OutputLog(Log.VERBOSE, "IPMJobDelegate.OnNewJob - Setup stop job");
					NSSOfferJob offerJob = new NSSOfferJob();
					offerJob.Init("NSS_CMD_StopFeature", job, this);
					HashMap<String, Object> params = job.GetJobParameters();
					Object joinerID;
					if (params == null) {
						joinerID = null;
					} else {
						joinerID = params.get("JoinerID");
					}
					// The stop session is captured from whatever object is current for the
					// JoinerID parameter; a missing or non-String ID records nothing.
					captureStopSessionForJob(offerJob, joinerID instanceof String ? (String) joinerID : null, null);
					job.SetJobImpl(offerJob);
					Logger.OutputLog(Log.VERBOSE, "IPMJobDelegate.OnNewJob - SetTimeOut 16sec");
					job.SetTimeOut(16000);
					m_pOfferJob = offerJob;
				} else if (command.equals("NSS_CMD_SuspendFeature")) {
					// Suspend and resume jobs get neither a timeout nor a stop session.
					Logger.OutputLog(Log.VERBOSE, "IPMJobDelegate.OnNewJob - Setup suspend job");
					NSSOfferJob offerJob = new NSSOfferJob();
					offerJob.Init("NSS_CMD_SuspendFeature", job, this);
					job.SetJobImpl(offerJob);
					m_pOfferJob = offerJob;
				} else if (command.equals("NSS_CMD_ResumeFeature")) {
					Logger.OutputLog(Log.VERBOSE, "PMJobDelegate.OnNewJob - Setup resume job");
					NSSOfferJob offerJob = new NSSOfferJob();
					offerJob.Init("NSS_CMD_ResumeFeature", job, this);
					job.SetJobImpl(offerJob);
					m_pOfferJob = offerJob;
				}
			}
			Logger.OutputLog(Log.VERBOSE, "[SEQ]    >>> NSSService.OnNewJob: " + command);
			// True accepts the job.
			return !(Boolean) rejected.get();
		}
	}

	@Override
	public void OnNotified(String notification, HashMap<String, Object> params) {
		// Computes the render rate from one statistics report: 60 frames in 2000 ms give 30 fps.
		// The average is total frames over total seconds, so reports of 60 frames in 2000 ms and
		// 30 frames in 2000 ms average 22.5. A report with 0 ms gives an infinite or NaN rate by
		// float division. Every report is forwarded to the status info executor.
		int frameCount = (Integer) params.get("FrameCount");
		int elapsedMs = (Integer) params.get("TimeElasped");
		float fps = frameCount / (elapsedMs / 1000.0F);
		m_fpsReal = fps;
		if (fps < m_fpsMin || m_fpsMin < 0.0F) {
			m_fpsMin = fps;
		}
		if (fps > m_fpsMax || m_fpsMax < 0.0F) {
			m_fpsMax = fps;
		}
		m_fpsTotal += frameCount;
		m_fpsTotalTimeElapsed += elapsedMs;
		m_fpsAvg = m_fpsTotal / (m_fpsTotalTimeElapsed / 1000.0F);
		if (m_dumpLoop++ >= 30) {
			m_dumpLoop = 0;
			Logger.OutputLog(Log.VERBOSE, "fps = " + frameCount + " time = " + elapsedMs + " fpsReal = " + m_fpsReal);
		}
		HashMap<String, Object> opParams = new HashMap<>();
		HashMap<String, Object> opResult = new HashMap<>();
		opParams.put("FPS", m_fpsReal);
		PMOperationManager.defaultOperationManager()
				.ExecSelfOperation("GUIStatusInfoExecutor", "PM_OP_StatusInfo_Update_Render_FPS", opParams, opResult);
	}

	public void OnSetAudioMute(HashMap<String,Object > params, HashMap<String,Object > result) {
		// Index 0 unmutes and any other value mutes; applied later on the main looper, so the
		// reply does not wait for it.
		final boolean bMute = ((Integer)params.get("Index")).equals(0) ? false : true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SoundUtils.setMute(bMute);
			}
		});

	}

	public void OnSetAudioVolume(HashMap<String,Object > params, HashMap<String,Object > result) {
		// Maps the 0 to 30 index to a 0 to 1 fraction, so 15 gives 0.5; SetVolume then multiplies
		// by the stream maximum and truncates, giving 7 of 15.
		final float volume = ((Integer)params.get("Index")).floatValue() / 30.0f;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SoundUtils.SetVolume(volume);
			}
		});

	}

    /**
     * Runs a join on the main looper and then releases the native thread blocked in
     * OnStatusChange.
     */
    public class GUIRunJoinerNew implements Runnable {

        private HashMap<String, Object> m_DetailInfo;
        private long m_SessionEpoch;
        private PMSyncEvent m_DoneEvent;

        public GUIRunJoinerNew(HashMap<String, Object> detailInfo, long sessionEpoch, PMSyncEvent event)
        {
            m_DetailInfo = detailInfo;
            m_SessionEpoch = sessionEpoch;
            m_DoneEvent = event;
        }

        public void run()
        {
            execJoinerNew(m_DetailInfo, m_SessionEpoch);
            m_DoneEvent.doNotify();
        }
    }

    /**
     * Runs a role change on the main looper for the object that was current when the change
     * arrived, then releases the native thread.
     */
    public class GUIRunJoinerAttributeChanged implements Runnable {

        private String m_JoinerID;
        private int m_RoleType;
        private NSSHostJoiner m_ExpectedJoiner;
        private PMSyncEvent m_DoneEvent;

        public GUIRunJoinerAttributeChanged(String joinerID, int roleType, NSSHostJoiner expectedJoiner, PMSyncEvent event)
        {
            m_JoinerID = joinerID;
            m_RoleType = roleType;
            m_ExpectedJoiner = expectedJoiner;
            m_DoneEvent = event;
        }

        public void run()
        {
            execJoinerAttributeChanged(m_JoinerID, m_RoleType, m_ExpectedJoiner);
            m_DoneEvent.doNotify();
        }
    }

    public void OnStatusChange(int status, HashMap<String, Object> detailInfo) {

        // Native joiner status entry point: 1 is a join, 2 a leave and 3 a role change, and other
        // values are ignored. Every report needs a Long session epoch above 0 (a null map fails
        // this too), and leaves and role changes must match the epoch of the registered object.
        // Each accepted report runs on the main looper while this thread blocks.
        long sessionEpoch = 0;
        Object sessionEpochObject = detailInfo == null ? null : detailInfo.get("SessionEpoch");
        if (sessionEpochObject instanceof Long) {
            sessionEpoch = (Long)sessionEpochObject;
        }
        if (sessionEpoch <= 0) {
            Logger.OutputLog(Log.DEBUG, "Ignoring joiner status without a valid native session epoch: " + status);
            return;
        }

        String userName = "";
        if (detailInfo.get("UserName") != null)
            userName = (String)detailInfo.get("UserName");

        String joinerID = "";
        if (detailInfo.get("JoinerID") != null)
            joinerID = (String)detailInfo.get("JoinerID");

        int roleType = 0;
        if (detailInfo.get("RoleType") != null)
            roleType = (Integer)detailInfo.get("RoleType");

        int defaultFeature = 0;
        if (detailInfo.get("DefaultFeature") != null)
            defaultFeature = (Integer)detailInfo.get("DefaultFeature");

        Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.OnStatusChange Joiner:" + joinerID + ", Status: " + status);

        // Each change is handled on the UI thread; wait until it is done.
        switch (status) {
            case 1:
                {
                    Logger.OutputLog(Log.VERBOSE, "Joiner:" + joinerID + ", RoleType:" + roleType +", DefaultFeature:" + defaultFeature + " join!!!");

                    PMSyncEvent event = new PMSyncEvent();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new GUIRunJoinerNew(detailInfo, sessionEpoch, event));
                    event.doWait();
                    break;
                }

            case 2:
                {
                    Logger.OutputLog(Log.VERBOSE, "Joiner:" + joinerID + ", RoleType:" + roleType + " leave!!!");

                    PMSyncEvent event = new PMSyncEvent();
                    Handler handler = new Handler(Looper.getMainLooper());

                    NSSHostJoiner expectedJoiner;
                    boolean finalizeLiveGeneration = false;
                    synchronized (m_csJoiner) {
                        expectedJoiner = (NSSHostJoiner) m_Joiners.get(joinerID);
                        if (expectedJoiner == null || expectedJoiner.HostSessionEpoch != sessionEpoch) {
                            Logger.OutputLog(Log.DEBUG, "Ignoring stale native leave for " + joinerID + ", epoch:" + sessionEpoch);
                            return;
                        }
                        // The leave is marked here, before the main looper runs, and only this
                        // first marking lets execJoinerLeave proceed; a leave already marked by
                        // finalizeJoinerLeave or an earlier report is finalized elsewhere.
                        if (m_LeavingJoiners.get(joinerID) != expectedJoiner) {
                            m_LeavingJoiners.put(joinerID, expectedJoiner);
                            finalizeLiveGeneration = true;
                        }
                    }

                    handler.post(new GUIRunJoinerLeave(joinerID, roleType, expectedJoiner, finalizeLiveGeneration, event));
                    event.doWait();
                    break;
                }

            case 3:
                {
                    Logger.OutputLog(Log.VERBOSE, "Joiner:" + joinerID + ", RoleType:" + roleType + " ChangeAttribute!!!");

                    PMSyncEvent event = new PMSyncEvent();
                    Handler handler = new Handler(Looper.getMainLooper());

                    NSSHostJoiner expectedJoiner = null;
                    synchronized (m_csJoiner) {
                        expectedJoiner = (NSSHostJoiner) m_Joiners.get(joinerID);
                        if (expectedJoiner == null || expectedJoiner.HostSessionEpoch != sessionEpoch) {
                            Logger.OutputLog(Log.DEBUG, "Ignoring stale native attribute for " + joinerID + ", epoch:" + sessionEpoch);
                            return;
                        }
                    }

                    handler.post(new GUIRunJoinerAttributeChanged(joinerID, roleType, expectedJoiner, event));
                    event.doWait();
                    break;
                }

        }
    }

    public NSInformViewInform OpenBrowserTx(String pmUrl, int wantedFeature, ParameterHelper.Out<PMPlaybackController> pbc)
    {
        // Opens a browser source into a newly acquired view and returns that view; null while a
        // job runs, when no view is free, or when Connect fails, in which case the view is
        // released.
        int resultCode = 0;

        // Returns null while an offer job exists, when no display view can be acquired, or when
        // Connect fails.
        if (m_pOfferJob != null)
            return null;

        NSInformViewInform informView = Get_AcquireNewDisplayView2(0, 0, 0, 0, new ParameterHelper.Ref<>(false));
        if (informView == null)
            return null;

        int viewID = informView.ID();
        Rect viewRect = informView.Rect();
        informView.Format();

        Logger.OutputLog(Log.VERBOSE,
                "Get available inform view, viewID:" + informView.ID() + ", width:" + informView.Rect().width() + ", height:" +
                        informView.Rect().height() + ", format:" + informView.Format());

        BelongingsRecord browserRequest = new BelongingsRecord();
        browserRequest.setM_bValid(true);
        AppSetting appSetting = AppSetting.GetDefaultSetting();
        if (appSetting.ReceiptionPort() != 0)
            browserRequest.setM_Port(appSetting.ReceiptionPort());
        else
            browserRequest.setM_Port(6618);

        browserRequest.setM_WantedFeature(wantedFeature);

        browserRequest.setM_DiscoveringState(2);

        // Low 16 bits: all options set; view ID from bit 20 up.
        int featureOptions = 0;
        featureOptions = featureOptions | 65535;

        int wallID = viewID;
        int shiftBits = (wallID << 20);
        // The low 16 bits are all set and the view ID starts at bit 20, so view 3 gives 0x30FFFF.
        // View IDs from 2048 up reach the sign bit.
        featureOptions = featureOptions | shiftBits;

        browserRequest.setM_FeatureOptions(featureOptions);

        // Attach view rect.
        browserRequest.setVideoWidth(viewRect.width());
        browserRequest.setVideoHeight(viewRect.height());

        // Connect.
        browserRequest.setM_WantedFeature(1);

        if ((resultCode = PMSystem.GetDefaultPMSystem().m_PMPlayer.Connect(browserRequest, pmUrl, pbc)) != 0) {
            m_WorkingCallError = -1;

            // Reset.
            m_CMDReturnEvent.set(false);

            Release_AcquiredDisplayView(viewID);
            return null;
        }

        // Wall rendering starts only when the joint rendering flow setting is 1.
        if (m_InformWallManager != null && this.m_Setting.InformViewJointRenderingFlow() == 1) {
            StartWallRendering();
        }

        return informView;
    }

    public int OpenRtsp(String rtspUrl, int wantedFeature)
    {
        // Connects an RTSP source without acquiring a view; returns 13 while a job runs, otherwise
        // the Connect result. The playback controller it gets back is dropped.
        int resultCode = 0;

        if (m_pOfferJob != null)
            return 13;

        BelongingsRecord browserRequest = new BelongingsRecord();
        browserRequest.setM_bValid(true);
        AppSetting appSetting = AppSetting.GetDefaultSetting();
        if (appSetting.ReceiptionPort() != 0)
            browserRequest.setM_Port(appSetting.ReceiptionPort());
        else
            browserRequest.setM_Port(6618);

        browserRequest.setM_WantedFeature(wantedFeature);

        browserRequest.setM_DiscoveringState(2);

        int featureOptions = 0;
        featureOptions = featureOptions | 65535;
        browserRequest.setM_FeatureOptions(featureOptions);

        ParameterHelper.Out<PMPlaybackController> pbc = new ParameterHelper.Out<PMPlaybackController>();
        resultCode = PMSystem.GetDefaultPMSystem().m_PMPlayer.Connect(browserRequest, rtspUrl, pbc);

        return resultCode;
    }

    public boolean ParkInformWallActivity() { return ParkInformWallActivity(true); }

    public boolean PerformMatrixOperationServiceToServer(String joinerID, HashMap<String, Object> args) {
        // Sends synchronously on the caller's thread; false when the joiner has no controller.
        PMPlaybackController pbc = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joinerID);
        if (pbc == null) {
            return false;
        }
        return pbc.IssueCommand2Peer("MatrixOperationServiceToServer", args, null, 0);
    }

    public boolean PerformMatrixOperationServiceToServerAsync(String joinerID, HashMap<String, Object> args) {
        // Copies the arguments and queues the send on the joiner's own executor, so sends for one
        // joiner keep their order. True means queued, not delivered.
        PMPlaybackController pbc = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joinerID);
        if (pbc == null) {
            return false;
        }

        final HashMap<String, Object> dataCopy = new HashMap<>(args);
        getMatrixServiceToServerExecutor(joinerID).execute(new Runnable() {
            @Override
            public void run() {
                pbc.IssueCommand2Peer("MatrixOperationServiceToServer", dataCopy, null, 0);
            }
        });
        return true;
    }

	/*@description:
	 * StartMedia-Request
	 *
	 * @params:
	 * controller :    String
	 * the controller type of the StartMedia-Request.
	 *
	 * feature : int
	 * the feature type of the StartMedia-Request.
	 *
	 * */
	public int PlayMedia(String controller, int feature)
	{
		// Holds offerJobLock for the whole request. Returns 13 when busy or when a view cannot be
		// set up, -7 from the external mirror admission or a busy stop, -8 when the exclusive
		// presenter blocks, 11 when the wall is full and overwrite is off, 14 outside modes 0 and
		// 3, and otherwise the start result.
		synchronized (offerJobLock)
		{
			// A newer request always ends an older surface wait first.
			cancelSurfaceWait("newer Java PlayMedia request");
			SurfaceWaitRequest request = null;
			try
			{
				if (m_pOfferJob != null)
				{
					return 13;
				}
				if (!m_PresenterJobCompleteEvent.get())
				{
					Logger.OutputLog(Log.VERBOSE, "[MATRIX] PlayMedia presenter is joining, try later");
					return 13;
				}
				int admission = checkExternalMirrorPlayMediaAdmission(controller, feature);
				if (admission != 0)
				{
					return admission;
				}
				ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
				ArrayList<NSPlaybackDevice> devices = GetCurrentPlaybackDevices();
				Logger.OutputLog(Log.VERBOSE, "[MATRIX] PlayMedia controller: " + controller + " featureId: " + feature + " presenters: " + presenters.size() + " dev: " + devices.size());
				if (controller.equals("HDMI"))
				{
					// HDMI with a full wall returns 0 without playing anything.
					if (presenters.size() + devices.size() >= m_Setting.MaxConcurrentPresenter())
					{
						return 0;
					}
					m_HDMIPlayback = true;
				}
				if (controller.contains("PBC_ConferenceServiceAirplay"))
				{
					// For this controller, exclusive mode 0 stops every mirror, HDMI included,
					// before going on.
					if (m_Setting.AirplayexclusiveMode() == 0)
					{
						StopAllMirror();
					}
					else
					{
						for (Map.Entry<String, Object> entry : m_Presenters.entrySet())
						{
							String key = entry.getKey();
							((NSSHostJoiner) entry.getValue()).JoinerID.startsWith("AirPlay");
						}
					}
				}
				else if (m_Setting.AirplayexclusiveMode() == 0 && presenters.size() == 1 && presenters.get(0).JoinerID.startsWith("AirPlay"))
				{
					return -8;
				}

				ArrayList<NSSHostJoiner> currentPresenters = GetCurrentPresenters();
				ArrayList<NSPlaybackDevice> currentDevices = GetCurrentPlaybackDevices();
				// All slots are taken: make room by replacing a presenter or a playback device
				if ((ConferenceControlMode() == 0 || ConferenceControlMode() == 3)
						&& currentPresenters.size() + currentDevices.size() >= m_Setting.MaxConcurrentPresenter())
				{
					if (!m_Setting.OverwriteEnable())
					{
						return 11;
					}
					NSSHostJoiner joiner = GetLongestPresenter(currentPresenters);
					NSPlaybackDevice device = GetLongestPlaybackDevice(currentDevices);
					boolean replacePresenter = false;
					// Deferred replace: the pending fields make the acquire below ask for the
					// full-view layout on the old presenter's display.
					if (m_Setting.MaxConcurrentPresenter() == 1 && currentPresenters.size() == 1 && currentDevices.isEmpty() && joiner != null)
					{
						Logger.OutputLog(Log.VERBOSE, "[MATRIX] PlayMedia FullViewReplace: defer stopping old presenter " + joiner.JoinerID + " displayID=" + joiner.DisplayID);
						m_PendingStopPresenter = joiner;
						m_PendingFullViewReplace = true;
						m_PendingFullViewTargetDisplayID = joiner.DisplayID;
					}
					else if (joiner == null || device == null)
					{
						if (joiner != null)
						{
							Logger.OutputLog(Log.VERBOSE, "[MATRIX] PlayMedia Only presenter available to replace. ID: " + joiner.JoinerID);
							replacePresenter = true;
						}
						else if (device != null)
						{
							Logger.OutputLog(Log.VERBOSE, "[MATRIX] PlayMedia Only playback device available to stop.");
							device.Stop();
							if (device.DeviceID.contains("HDMI"))
							{
								StopMedia("HDMI", -1);
							}
						}
					}
					else if (joiner.LastPresentTime >= device.LastPresentTime)
					{
						Logger.OutputLog(Log.VERBOSE, "[MATRIX] PlayMedia Replacing playback device instead of presenter.");
						device.Stop();
						if (device.DeviceID.contains("HDMI"))
						{
							StopMedia("HDMI", -1);
						}
					}
					else
					{
						Logger.OutputLog(Log.VERBOSE, "[MATRIX] PlayMedia Replacing presenter: " + joiner.JoinerID);
						replacePresenter = true;
					}

					if (replacePresenter)
					{
						int outgoingDisplayID = joiner.DisplayID;
						// With direct-render views configured, the incoming source must wait for
						// the outgoing surface, which needs a surface wait started on the main
						// thread; without one the request is refused with 13.
						if (m_Setting.DirectRenderViewCount() > 0)
						{
							request = beginSurfaceWait(controller, feature, joiner);
							if (request == null)
							{
								return 13;
							}
						}
						// Waits up to 10 s for the old presenter's stop; -7 or -9 come back as the
						// result.
						int stopResult = StopMirror(joiner, true);
						if (stopResult != 0)
						{
							if (request != null)
							{
								logSurfaceWait(request, "StopMirror failed result=" + stopResult);
							}
							return stopResult;
						}
						if (request != null)
						{
							if (!surfaceWaitCurrent(request))
							{
								return 13;
							}
							// the incoming surface has 10 seconds to arrive
							request.deadlineMs = (request.waitStartMs = SystemClock.elapsedRealtime()) + SURFACE_VIEW_WAIT_TIMEOUT_MS;
							logSurfaceWait(request, "wait start / outgoing release");
						}
						if (releasesOwnViewOnReplace(joiner.JoinerID.toLowerCase()))
						{
							ReleaseDisplayView(outgoingDisplayID);
						}
					}
				}

				// Reached also when no replacement was needed.
				if (ConferenceControlMode() != 0 && ConferenceControlMode() != 3)
				{
					return 14;
				}
				if (request != null && !claimSurfaceForReplacement(request))
				{
					return 13;
				}
				ParameterHelper.Ref<Boolean> isPreview = new ParameterHelper.Ref<>(Boolean.FALSE);
				NSInformViewInform inform;
				// Layout action 6 and the target display travel in the width and height arguments.
				if (m_PendingFullViewReplace)
				{
					Logger.OutputLog(Log.VERBOSE, "[MATRIX] PlayMedia: acquiring view with FullView layoutAction=6");
					inform = Get_AcquireNewDisplayView2(0, 0, 6, m_PendingFullViewTargetDisplayID, isPreview);
				}
				else
				{
					inform = Get_AcquireNewDisplayView2(0, 0, 0, 0, isPreview);
				}
				if (inform == null)
				{
					if (request != null)
					{
						logSurfaceWait(request, "logical acquisition failed");
					}
					return 13;
				}
				int viewID = inform.ID();
				if (request != null)
				{
					request.incomingViewID = viewID;
					request.incomingInform = inform;
					// The logical view is bound to the claimed surface; if the wait was canceled
					// or the bind fails, the view is rolled back.
					if (!surfaceWaitCurrent(request) || !request.wall.BindSurfaceViewClaim(request, viewID))
					{
						logSurfaceWait(request, "logical bind canceled/failed");
						releaseSurfaceLogicalView(request);
						return 13;
					}
					logSurfaceWait(request, "bound logical view");
				}
				Rect rect = inform.Rect();
				inform.Format();
				Logger.OutputLog(Log.VERBOSE, "[MATRIX] Get available inform view, viewID:" + inform.ID() + ", width:" + inform.Rect().width() + ", height:" + inform.Rect().height() + ", format:" + inform.Format());
				// A new HDMI start is refused while an earlier HDMI stop is still running.
				if (controller.equals("HDMI") && IsHDMIStopInProgress())
				{
					Logger.OutputLog(Log.DEBUG, "[MATRIX] PlayMedia(HDMI) refused: previous HDMI stop still in progress, viewID=" + viewID);
					Release_AcquiredDisplayView(viewID);
					return 13;
				}

				int result;
				if (controller.equals("HDMI") && HDMIIn.getInstance().usePreviewHost())
				{
					// HDMI rendered through the hosted preview
					HDMIIn.getInstance().setInforViewID(viewID);
					((IInformWall) m_InformWallWindow.QueryInterface("IInformWall")).LayoutDidChanged(viewID + 1);
					// Any RuntimeException in the hosted setup clears the active view if it is
					// still this one, ends the preview and releases the view.
					try
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						{
							HDMIIn.getInstance().SetContext(GetCurrentActivity().getApplicationContext());
						}
						HDMIIn.getInstance().beginHostedPreview(viewID);
						Logger.OutputLog(Log.VERBOSE, "[MATRIX] HDMIIn hosted preview viewID=" + viewID);
						HDMIIn.getInstance().openHDMIIn();
						Rect dimension = HDMIIn.getInstance().GetVideoDimension();
						Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.PlayMedia HDMI dimension: " + dimension.width() + "x" + dimension.height());
						HashMap<String, Object> appearance = new HashMap<>();
						appearance.put("informview_dimension_width", dimension.width());
						appearance.put("informview_dimension_height", dimension.height());
						this.m_InformWallManager.ChangeAppearance(viewID, appearance);
						HDMIRxPlayer player = new HDMIRxPlayer();
						m_PlaybackDevices.put("HDMI", player);
						if (request != null)
						{
							request.initializationSucceeded = true;
						}
						result = 0;
					}
					catch (RuntimeException e)
					{
						Logger.OutputLog(Log.INFO, "[MATRIX] HDMIIn hosted setup failed viewID=" + viewID + ", error=" + e);
						synchronized (m_HDMIStopLock)
						{
							if (HDMIIn.getInstance().getInforViewID() == viewID)
							{
								HDMIIn.getInstance().setInforViewID(-1);
							}
						}
						HDMIIn.getInstance().endHostedPreview(viewID);
						Release_AcquiredDisplayView(viewID);
						return 13;
					}
				}
				else if (controller.equals("HDMI"))
				{
					// HDMI rendered directly into a surface attached to the view
					IInformWall wall = (IInformWall) m_InformWallWindow.QueryInterface("IInformWall");
					wall.LayoutDidChanged(viewID + 1);
					boolean openAttempted = false;
					try
					{
						NSInformWallManager wallManager = this.m_InformWallManager;
						// Capacity is reserved and recorded first, so every later failure can give
						// it back through releaseHDMIDirectRenderCapacityIfOwned.
						if (wallManager == null || !wallManager.AcquireDirectRenderSurfaceViewCapacity())
						{
							Logger.OutputLog(Log.DEBUG, "[MATRIX] HDMIIn direct capacity reserve failed viewID=" + viewID);
							Release_AcquiredDisplayView(viewID);
							return 13;
						}
						synchronized (m_HDMIStopLock)
						{
							m_HDMIReservedDirectRenderViewID = viewID;
						}
						Logger.OutputLog(Log.VERBOSE, "[MATRIX] HDMIIn direct capacity reserved viewID=" + viewID);
						SurfaceView view = (SurfaceView) wall.AttachSurfaceToView(viewID);
						if (view == null)
						{
							Logger.OutputLog(Log.INFO, "[MATRIX] HDMIIn AttachSurfaceToView failed after direct capacity reserve viewID=" + viewID);
							releaseHDMIDirectRenderCapacityIfOwned(viewID, "AttachSurfaceToView failed");
							Release_AcquiredDisplayView(viewID);
							return 13;
						}
						synchronized (m_HDMIStopLock)
						{
							m_HDMIAttachedSurfaceViewID = viewID;
							m_HDMIAttachedSurfaceWall = wall;
							m_HDMIAttachedSurfaceView = view;
						}
						Logger.OutputLog(Log.VERBOSE, "[MATRIX] HDMIIn surface attach viewID=" + viewID + " owner=" + System.identityHashCode(wall));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						{
							HDMIIn.getInstance().SetContext(GetCurrentActivity().getApplicationContext());
							HDMIIn.getInstance().setPreview_Surface(view.getHolder().getSurface());
							HDMIIn.getInstance().setPreview_SurfaceHolder(view.getHolder());
						}
						// The active view is set only after the surface is handed to HDMIIn, just
						// before the input opens.
						HDMIIn.getInstance().setInforViewID(viewID);

						openAttempted = true;
						HDMIIn.getInstance().openHDMIIn();
						Rect dimension = HDMIIn.getInstance().GetVideoDimension();
						Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.PlayMedia HDMI dimension: " + dimension.width() + "x" + dimension.height());
						HashMap<String, Object> appearance = new HashMap<>();
						appearance.put("informview_dimension_width", dimension.width());
						appearance.put("informview_dimension_height", dimension.height());
						this.m_InformWallManager.ChangeAppearance(viewID, appearance);
						view.getHolder().setFixedSize(dimension.width(), dimension.height());
						HDMIRxPlayer player = new HDMIRxPlayer();
						m_PlaybackDevices.put("HDMI", player);
						if (request != null)
						{
							request.initializationSucceeded = true;
						}
						result = 0;
					}
					catch (RuntimeException e)
					{
						Logger.OutputLog(Log.INFO, "[MATRIX] HDMIIn setup failed after direct capacity reserve viewID=" + viewID + ", error=" + e);
						// After an open attempt the producer may still hold the surface, so only
						// the attach record is cleared; before it, the surface is detached too.
						if (openAttempted)
						{
							detachHDMISurfaceIfOwned(viewID, "start rollback (camera open attempted)", false);
						}
						else
						{
							detachHDMISurfaceIfOwned(viewID, "start rollback (pre-open)");
						}
						releaseHDMIDirectRenderCapacityIfOwned(viewID, "start rollback");
						Release_AcquiredDisplayView(viewID);
						return 13;
					}
				}
				else
				{
					BelongingsRecord record = new BelongingsRecord();
					record.setM_bValid(true);
					AppSetting setting = AppSetting.GetDefaultSetting();
					if (setting.ReceiptionPort() != 0)
					{
						record.setM_Port(setting.ReceiptionPort());
					}
					else
					{
						record.setM_Port(6618);
					}
					record.setM_WantedFeature(feature);
					record.setM_DiscoveringState(2);
					// the view ID is carried in the bits from 20 upwards
					int viewBits = viewID << 20;
					// The view ID starts at bit 20 above all-ones low bits, and bit 24 is added
					// when multi-view audio is off and a full-screen speaker exists. View 2 gives
					// 0x20FFFF, or 0x120FFFF with the extra bit.
					record.setM_FeatureOptions(!isMultiViewAudioEnabled() && getFullscreenSpeakingJoiner() != null
							? 0x100ffff | viewBits : 0xffff | viewBits);
					record.setVideoWidth(rect.width());
					record.setVideoHeight(rect.height());
					PMPlayerAndroid pmPlayer = PMSystem.GetDefaultPMSystem().m_PMPlayer;
					ParameterHelper.Out<PMPlaybackController> playbackController = new ParameterHelper.Out<>();
					// Last check before connecting; a canceled wait rolls back instead.
					if (request != null && !surfaceWaitCurrent(request))
					{
						releaseSurfaceLogicalView(request);
						return 13;
					}
					result = pmPlayer.Connect(record, controller, playbackController);
					if (request != null)
					{
						request.initializationSucceeded = result == 0;
						logSurfaceWait(request, "Connect result=" + result);
					}
					// A failed connect resets the shared reply slot and releases the view, through
					// the wait rollback when there is a wait.
					if (result != 0)
					{
						m_WorkingCallError = -1;
						m_CMDReturnEvent.set(false);
						if (request != null)
						{
							releaseSurfaceLogicalView(request);
						}
						else
						{
							Release_AcquiredDisplayView(viewID);
						}
					}
				}

				// Runs after failed connects too, whenever the joint flow setting is 1.
				if (this.m_InformWallManager != null && m_Setting.InformViewJointRenderingFlow() == 1)
				{
					StartWallRendering();
				}
				return result;
			}
			finally
			{
				// roll back the surface wait on every exit once a request was started
				if (request != null)
				{
					try
					{
						// A view whose setup did not succeed is rolled back; the surface claim is
						// always given back, and the pending request is cleared only if it is
						// still this one.
						if (!request.initializationSucceeded)
						{
							releaseSurfaceLogicalView(request);
						}
					}
					finally
					{
						try
						{
							request.wall.ReleaseSurfaceViewClaim(request, "PlayMedia finished/rollback");
						}
						finally
						{
							synchronized (m_SurfaceWaitLock)
							{
								if (m_SurfaceWaitRequest == request)
								{
									m_SurfaceWaitRequest = null;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a playback device on the main looper, then releases the thread blocked in
	 * PlaybackDeviceNew.
	 */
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
			m_DoneEvent.doNotify();
		}
	}

	/**
	 * Removes a playback device on the main looper, then releases the thread blocked in
	 * PlaybackDeviceLeave.
	 */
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
		synchronized (m_LocalSourceLock) {
			if (viewID < 0)
				source = null;
			else
				source = m_LocalSourceViews.remove(viewID);
		}
		if (source == null)
			return;
		Logger.OutputLog(Log.VERBOSE, "[MATRIX] Local source view released, source=" + source + " viewID=" + viewID);
		Release_AcquiredDisplayView(viewID);
	}

	public void Release_AcquiredDisplayView(int iViewID)
	{
		// Releases only a view still in the cache; once the native side took it through
		// AcquireDisplayView this does nothing.
		synchronized (this) {
			if (m_DisplayViewCache.get(iViewID) == null) {
				Logger.OutputLog(Log.VERBOSE, "[MATRIX] Skip Release_AcquiredDisplayView, already released id=" + iViewID);
				return;
			}
			m_DisplayViewCache.remove(iViewID);
		}
		ReleaseDisplayView(iViewID);
	}

	/**
	 * Releases a view on the main looper, waiting for it when called from another thread. Negative
	 * IDs are ignored, and a second release of a view already being released returns at once; the
	 * ID leaves m_ReleasingDisplayViews in a finally, so a failing release does not block later
	 * ones.
	 */
	@Override
	public void ReleaseDisplayView(int iViewID) {
		if (iViewID < 0) {
			Logger.OutputLog(Log.DEBUG, "[MATRIX] ReleaseDisplayView ignored — invalid ViewID=" + iViewID + " (likely already released)");
			return;
		}
		Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.ReleaseDisplayView <<< id: " + iViewID);
		synchronized (m_ReleasingDisplayViews) {
			if (m_ReleasingDisplayViews.contains(Integer.valueOf(iViewID))) {
				Logger.OutputLog(Log.VERBOSE, "[MATRIX] Skip duplicate ReleaseDisplayView, already releasing id=" + iViewID);
				return;
			}
			m_ReleasingDisplayViews.add(Integer.valueOf(iViewID));
		}
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			try {
				this.execReleaseDisplayView(iViewID);
			} finally {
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
		CallFinishedEvent.doWait();
	}

	@Override
	public boolean RemoveOperation(int OPProtocolType)
	{
		// Always true; both maps drop the protocol type.
		this.m_HIDOperations.remove( OPProtocolType );
		this.m_HIDAttributes.remove( OPProtocolType );
		return true;
	}

	public void PlaybackDeviceLeave(String deviceID)
	{
		// Blocks until the main looper has removed the device.
		Logger.OutputLog(Log.VERBOSE, "DeviceID:" + deviceID + " Leave!!!");
		PMSyncEvent doneEvent = new PMSyncEvent();
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		mainHandler.post(new GUIRunPlaybackDeviceLeave(deviceID , doneEvent ));//run in window thread
		doneEvent.doWait();
	}

	public void PlaybackDeviceNew( String deviceID , NSPlaybackDevice dev) {
		// Blocks until the main looper has added the device.
		Logger.OutputLog(Log.VERBOSE, "PlaybackDeviceNew DeviceID:" + deviceID + " join!!!");

		PMSyncEvent doneEvent = new PMSyncEvent();
		Handler mainHandler = new Handler( Looper.getMainLooper() );
		mainHandler.post(new GUIRunPlaybackDeviceNew(deviceID , dev , doneEvent ));//run in window thread
		doneEvent.doWait();
	}

	public void PreSettActivatedFirstlyActivity( String contextName, NSSActivity context ) {
		// Only the standby name is recognized; it records the activity as the standby window and
		// clears the restore flag.
		if( contextName == null )
			return;

		if( contextName.equals( "StandbyActivity" ) ) {
			m_StandbyWindow = context;
			m_bRestoreStandbyWin = false;
		}
	}

	public int PresentersSendVideoKeyFrame(String doNotSendKeyFrameJoinerID) {
		// Asks every presenter except the named one for a key frame; always returns 0.
		Iterator<Map.Entry<String,Object>> iter = m_Presenters.entrySet().iterator();
		while( iter.hasNext() )
		{
			Map.Entry<String,Object> item = iter.next();
			String key = item.getKey();
			NSSHostJoiner joiner = (NSSHostJoiner)item.getValue();
			if( key.equals(doNotSendKeyFrameJoinerID) )
				continue;
			joiner.SendVideoKeyFrame();
		}//ended for
		
		return 0;
	}

	/** 在后台线程预热入驻屏，只执行一次。 */
	public void PrewarmInformWall() {
		// The daemon thread does not keep the process alive.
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

	public boolean ResumeHDMIAfterSourceChange(int width, int height) {
		// After an HDMI source change, records the new size and resumes the input. Returns false
		// without an active view or with a non-positive size. A direct-render surface gets the new
		// fixed size on the main looper; a hosted preview is restarted only when the size changed.
		// The view appearance is updated only when resume succeeded and the size changed, for
		// example from 1920x1080 to 1280x720.
		synchronized (this.m_HDMISourceChangeLock) {
			HDMIIn hdmiIn = HDMIIn.getInstance();
			int viewID = hdmiIn.getInforViewID();
			if (viewID == -1 || width <= 0 || height <= 0)
				return false;

			Rect srcDimension = hdmiIn.GetVideoDimension();
			boolean sizeChanged = srcDimension.width() != width || srcDimension.height() != height;

			hdmiIn.setVideoDimension(width, height);
			Logger.OutputLog(Log.VERBOSE, "[MATRIX] HDMIIn source change resume viewID=" + viewID +
					" " + width + "x" + height + (sizeChanged ? " (size changed)" : ""));

			SurfaceView attachedSurface = null;
			synchronized (this.m_HDMIStopLock) {
				if (this.m_HDMIAttachedSurfaceViewID == viewID)
					attachedSurface = this.m_HDMIAttachedSurfaceView;
			}

			if (attachedSurface != null) {
				final SurfaceView surface = attachedSurface;
				final int w = width, h = height;
				Handler mainHandler = new Handler(Looper.getMainLooper());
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
		// Marks the joiner's audio as active ("0") in the delegate list before the command, then
		// asks the host to resume feature 1 audio. Returns -1 if the command fails; on success
		// announces a full view of this joiner with the current presenter count.
		Logger.OutputLog(Log.VERBOSE, "ResumeSound - joiner id:" + resumeJoiner.JoinerID);
		if (m_ServiceDelegate != null)
			m_ServiceDelegate.udpateMatrixAudioList(resumeJoiner.JoinerID, "0");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("FeatureID", Short.valueOf((short) 1));
		params.put("JoinerID", resumeJoiner.JoinerID);

		boolean isOK = PMConferenceHost.defaultConferenceHost()
				.Command("PM_PBC_CMD_ResumeFeatureAudio", params, null);

		Logger.OutputLog(Log.VERBOSE, "Issue resume feature audio command to peer");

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
		// Sends an empty camera status command to every joiner.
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
		// Only in mode 1; the first joiner in join order showing the display is reported.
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

		// Leaving full view sends the Integer 0 as Presenter, not a joiner ID.
		theCMD.put("Presenter", Integer.valueOf(0));
		theCMD.put("Status", Integer.valueOf(0));
		this.SendCMD2Admin("UpdateAdmUIFullScreen", theCMD);
	}

	public boolean SetConferenceControlMode( int aMode )
	{
		// Switches the conference control mode and tells the desktop module whether multicast is
		// allowed. Mode 1 is entered only from 0, after stopping every mirror without HDMI and
		// without notifying type 14 joiners. Mode 2 from 0 and mode 0 from 2 need the host admin
		// switch to succeed, then send ChangeToConfCtrl or ChangeToNormal to every joiner. Asking
		// for the current mode 0 or 2 reposts the multicast value and returns true; any other
		// request ends in the default case with false.
		switch( aMode )
		{
		case 1: //NSS_ConfMode::kScreenMirrorMode
		{
			if( this.m_ConferenceControlMode != 0 ) {
				return false;
			}
			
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
		// Keeps HID, HID attribute and AirView operations by name; other operations are accepted
		// and ignored. Always true.
		String opName = operation.GetOperationName();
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
		Logger.OutputLog(Log.VERBOSE, "NSSService.ShowInformWall");
		// Fast path read on the calling thread: a shown, unparked wall needs nothing.
		if (m_InformWallWindow != null && !m_InformWallParked)
			return true;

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

	public int StartMirror(final NSSHostJoiner joiner) {
		//1. is there any current presenters?
		//2. Need limit the max presenter?
		ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
		ArrayList<NSPlaybackDevice> devs = GetCurrentPlaybackDevices();
		Logger.OutputLog(Log.VERBOSE, "[MATRIX] StartMirror presenters: " + presenters.size() + " playback_devs" + devs.size());
		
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
		if (this.m_pOfferJob != null) {
			Logger.OutputLog(Log.INFO, "StartRtspMirror Failed -- kNSS_ErrorCode_OtherTaskInprogress, " + rtspUrl + ", " + featureID);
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
		// Same replacement rule as StartMirror, but a full wall without overwrite returns 11 here.
		if (totalMirrorStreamsToStop + devs.size() >= this.m_Setting.MaxConcurrentPresenter()) {
			if (!this.m_Setting.OverwriteEnable()) {
				Logger.OutputLog(Log.INFO, "StartRtspMirror Failed -- kPMSError_PeerNotAccept_JoinerExist, " + rtspUrl + ", " + featureID);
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

		Logger.OutputLog(Log.VERBOSE, "StartRtspMirror Success -- kNSS_ErrorCode_Success, " + rtspUrl + ", " + featureID);
		return 0;
	}

	/**
	 * Stops every mirror and HDMI, and notifies type 14 joiners.
	 */
	public int StopAllMirror() { return stopAllMirrorImpl(false, true); }

	/**
	 * HDMI 信号丢失后停止 HDMI 媒体。
	 */
	public void StopHDMIMediaAfterSignalLoss() {
		// Parks the HDMI surface so its view can be released before the camera closes.
		StopMediaInternal("HDMI", -1, true);
	}
	
	/**
	 * 停止指定来源的媒体输出。
	 * @param joinerID Presenter JoinerID
	 * @param viewID 视图ID
	 */
	public void StopMedia(final String joinerID, final int viewID) {
		// Stops without parking the surface.
		StopMediaInternal(joinerID, viewID, false);
	}

	public int StopMirror(final NSSHostJoiner joiner) {
		
		// Fire-and-forget stop: -7 while a job runs, otherwise 0 as soon as the job starts;
		// nothing waits for its completion.
		if( this.m_pOfferJob != null )
		{
			return -7;
		}
		
		//Create offer job
		
		HashMap<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("JoinerID", joiner.JoinerID);
		arguments.put("FeatureID", Integer.valueOf(joiner.CurrentFeatureID != 2048 ? 1 : 2048));
		
		{
			NSSOfferJob job = new NSSOfferJob();
			job.Init("NSS_CMD_StopFeature", null, this);
			captureStopSessionForJob(job, joiner.JoinerID, joiner);
			this.m_pOfferJob = job;
		}
		
		m_pOfferJob.DoJob(arguments);
		return 0;
	}

    public boolean SuspendHDMIForSourceChange() {
        // False without an active HDMI view; otherwise the HDMIIn suspend result, taken under the
        // source-change lock.
        synchronized (m_HDMISourceChangeLock) {
            int viewID = HDMIIn.getInstance().getInforViewID();
            if (viewID == -1) {
                return false;
            }

            Logger.OutputLog(Log.VERBOSE, "[MATRIX] HDMIIn source change suspend viewID=" + viewID);
            return HDMIIn.getInstance().suspendForSourceChange();
        }
    }

    /**
     * Suspends the joiner's feature audio and notifies the view change.
     */
    public int SuspendSound(NSSHostJoiner joiner) {
        // Marks the joiner's audio as suspended ("1") before issuing the command; returns -1 if
        // the command fails, and on success announces a multi-view layout.
        Logger.OutputLog(Log.VERBOSE, "SuspendSound - joiner id:" + joiner.JoinerID);
        if (this.m_ServiceDelegate != null) {
            this.m_ServiceDelegate.udpateMatrixAudioList(joiner.JoinerID, "1");
        }
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        
        params.put("FeatureID", (short) 1);
        params.put("JoinerID", joiner.JoinerID);
        
        boolean ret = PMConferenceHost.defaultConferenceHost().Command("PM_PBC_CMD_SuspendFeatureAudio", params, null);
        Logger.OutputLog(Log.VERBOSE, "Issue suspend feature audio command to peer");
        if(ret == false){
            return -1;
        }
        NotificationManager nm = NotificationManager.defaultNotificationManager();
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("Count", m_Presenters.size());
        info.put("Full_View_Mode", false);
        info.put("Full_View_ID", "");
        nm.PostNotification("PM_Notify_View_Change", info);
        
        return 0;
    }
    
    /**
     * Enables Air View when inform views exist and the setting allows it, otherwise disables it.
     */
    public void UpdateAirViewStatus()
    {
        // The operation runs only after SetOperation has stored the AirView control operation.
        HashMap<String, Object> inputParams = new HashMap<String, Object>();
        HashMap<String, Object> results = new HashMap<String, Object>();
        if ( ( this.m_InformWallManager.GetInformViewCount() > 0) && this.m_Setting.IsAllowAirView() )
            inputParams.put("Enabled", true);
        else
            inputParams.put("Enabled", false);
        
        if ( this.m_AirViewOperation != null )
            this.m_AirViewOperation.ExecOperation(inputParams, results);
    }
    
    public void stopBrowserTx(String joinerID, ParameterHelper.Out<PMPlaybackController> pbc, NSInformViewInform iv) {
        // Only disconnects the controller; the view is not released here.
        PMSystem.GetDefaultPMSystem().m_PMPlayer.Disconnect(pbc.get());
    }
   
    
    public int StopRtspMirror(String joinerID, int displayID){
        // The second argument is sent as the FeatureID value of the stop job. Returns -7 while a
        // job runs and 0 once the job starts.
        if( this.m_pOfferJob != null )
        {
            Logger.OutputLog(Log.INFO, "StopRtspMirror Failed -- " + "kNSS_ErrorCode_OtherTaskInprogress" + ", " + joinerID + ", " + displayID); 
            return -7;
        }
        
        HashMap<String, Object> job_params = new HashMap<String, Object>();
        job_params.put("JoinerID", joinerID);
        job_params.put("FeatureID", Integer.valueOf(displayID));
        
        NSSOfferJob newjob = new NSSOfferJob();
        newjob.Init("NSS_CMD_StopFeature", null, this);
        this.captureStopSessionForJob(newjob, joinerID, null);
        this.m_pOfferJob = newjob;
        this.m_pOfferJob.DoJob(job_params);
        
        Logger.OutputLog(Log.VERBOSE,"StopRtspMirror Success -- " + "kNSS_ErrorCode_Success" + ", " + joinerID + ", " + displayID);
        
        return 0;
    }

    
    public boolean notifyTxScreenMirroring(String joiner_id) {
        
        // False when the joiner has no controller, otherwise the send result.
        PMPlaybackController pbc = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joiner_id);
        if ( pbc == null )
            return false;
        
        HashMap<String, Object> inputParams = new HashMap<String, Object>();
        
        return pbc.IssueCommand2Peer("NotifyTxScreenMirroring", inputParams, null, 0);
    }

    public void execPlaybackDeviceLeave(String uniqueID)
    {
        Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.execPlaybackDeviceLeave DeviceID:" + uniqueID);
        synchronized (m_csPlaybackDevice) {
            this.m_PlaybackDevices.remove(uniqueID);   
        }
    }
    
    public void execPlaybackDeviceNew(String uniqueID, NSPlaybackDevice device)
    {
        Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSService.execPlaybackDeviceNew DeviceID:" + uniqueID);
        synchronized (m_csPlaybackDevice) {
            this.m_PlaybackDevices.put(uniqueID, device);
        }
        
    }
    
    public void execShowInformWall(ParameterHelper.Out<Boolean> result)
    {
        // Runs on the main looper. Launches a wall when there is none, resumes a parked one and
        // accepts a shown one; a failed resume dismisses the parked instance and launches a new
        // one.
        boolean bret = false;
        
        if ( this.m_InformWallWindow == null )
           bret = this.LaunchInformWallActivity();
        else if (this.m_InformWallParked)
        {
           bret = this.execResumeParkedInformWall();
           if (!bret)
           {
              // Resume failed: discard the parked instance and fall back to a cold launch.
              Logger.OutputLog(Log.DEBUG, "Resume parked InformWall failed; falling back to cold launch");
              this.DismissInformWallActivity();
              bret = this.LaunchInformWallActivity();
           }
        }
        else
           bret = true;
        
        result.set(bret);
    }

    /**
     * Marks the joiner as leaving and finalizes its leave on the main thread,
     * unless a different joiner object is now current for the same id.
     */
    public void finalizeJoinerLeave(final NSSHostJoiner expectedJoiner, final String reason) {
        if (expectedJoiner == null) {
            return;
        }

        synchronized (m_csJoiner) {
            Object current = m_Joiners.get(expectedJoiner.JoinerID);
            if (current != expectedJoiner) {
                if (current != null) {
                    Logger.OutputLog(Log.DEBUG,
                            "PBC exit ignored for joiner " + expectedJoiner.JoinerID
                            + ": a different joiner object is current (expected="
                            + System.identityHashCode(expectedJoiner) + ", current="
                            + System.identityHashCode(current) + ").");
                }
                return;
            }
            // The leaving mark is set before finalization is posted, so a native leave report
            // arriving later for the same object is not processed again by execJoinerLeave.
            m_LeavingJoiners.put(expectedJoiner.JoinerID, expectedJoiner);
        }

        Runnable finalizeLeave = new Runnable() {
            @Override
            public void run() {
                execFinalizeJoinerLeave(expectedJoiner, reason);
            }
        };
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            finalizeLeave.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(finalizeLeave);
    }

    /**
     * Current acticated activity.
     */
    public String getCurrentActicatedActivity() {
        // An InformWall that exists but is inactive gives null; standby is checked only when there
        // is no InformWall.
        String activityName = null;
        if(m_InformWallWindow != null)
        {
            if(m_InformWallWindow.m_isActive)
            {
                activityName = "InformWallWindow";
            }
        }
        else if(m_StandbyWindow != null)
        {
            if(m_StandbyWindow.m_isActive)
            {
                activityName = "StandbyWindow";
            }
        }

        return activityName;
    }
    
    public NSSHostJoiner getFullscreenSpeakingJoiner() {
        synchronized (FullscreenLock) {
            return fullscreenSpeakingJoiner;
        }
    }

    public List<TxJoinerSnapshot> getTxJoinersSnapshot() {
        synchronized (m_csJoiner) {
            // Excludes joiners marked leaving and returns a read-only list. joinersSnapshot takes
            // the same lock again, which Java allows.
            List<TxJoinerSnapshot> joiners = new ArrayList<TxJoinerSnapshot>();
            for (Map.Entry<String, Object> entry : joinersSnapshot().entrySet()) {
                NSSHostJoiner joiner = (NSSHostJoiner)entry.getValue();
                NSSHostJoiner leaving = m_LeavingJoiners.get(entry.getKey());
                if (leaving != joiner) {
                    joiners.add(new TxJoinerSnapshot(joiner.JoinerID, joiner.JoinerDeviceType, joiner.FeatureStatus()));
                }
            }
            return Collections.unmodifiableList(joiners);
        }
    }

    public String getlastActivity() {
        Logger.OutputLog(Log.VERBOSE, "NSSService - getlastActivity is called " + new Exception().getStackTrace()[0].toString());

        // Chosen by existence, not by whether the window is active.
        String activityName = null;
        if(m_InformWallWindow != null)
        {
            activityName = "InformWallWindow";
        }
        else if(m_StandbyWindow != null)
        {
            activityName = "StandbyWindow";
        }
        
        Logger.OutputLog (
                2, String.format("NSSService - getlastActivity is called - name = %s" +activityName, new Exception().getStackTrace()[0].toString()));

        return activityName;
    }

    public boolean isCurrentJoinerLocked(NSSHostJoiner joiner) {
        // Caller must hold joinerStateLock.
        return m_Joiners.get(joiner.JoinerID) == joiner;
    }

    public boolean isCurrentJoinerSessionLocked(NSSHostJoiner joiner) {
        // Also requires the object's epoch to equal the latest epoch admitted for its ID.
        Long latestEpoch = m_LatestHostSessionEpoch.get(joiner.JoinerID);
        return isCurrentJoinerLocked(joiner)
                && joiner.HostSessionEpoch > 0
                && latestEpoch != null
                && latestEpoch.longValue() == joiner.HostSessionEpoch;
    }

    public boolean isIllumiNetMode() {
        // True if either the board query or the setting enabled it.
        return this.m_IsIllumiNet || AppSetting.GetDefaultSetting().EnableIllumiNet();
    }

    public boolean isJoinerExist(String joinerId) {
        synchronized (m_csJoiner) {
            return m_Joiners.get(joinerId) != null;
        }
    }

    public boolean isJoinerGone(NSSHostJoiner joiner) {
        // Null counts as gone.
        if (joiner == null) {
            return true;
        }

        synchronized (m_csJoiner) {
            return !isCurrentJoinerLocked(joiner)
                    || joiner.isDisconnected()
                    || isJoinerLeavingLocked(joiner);
        }
    }

    public boolean isJoinerLeavingLocked(NSSHostJoiner joiner) {
        return m_LeavingJoiners.get(joiner.JoinerID) == joiner;
    }

    public Object joinerStateLock() {
        // The lock guarding joiner state, for callers of the *Locked methods.
        return m_csJoiner;
    }

    public void registryNSSActivityEventHandler(NSSEvent.EventHandler handler, String activityName) {
        Logger.OutputLog(Log.VERBOSE, "registryNSSActivityEventHandler is called - handler = " + handler + " name = " + activityName);
         // Only PlayerActivity handlers are attached, and only while an InformWall exists.
         if (handler != null && activityName != null && activityName.equals("") == false)
         {
             if(activityName.equals("PlayerActivity")){
                 if(m_InformWallWindow != null)
                 {
                     m_InformWallWindow.StateChanged.AddHandler(handler);
                 }
             }
             else if (activityName.equals("StandbyActivity"))
             {
                 
             }
         }
     }

    public void releaseMatrixServiceToServerExecutor(String joinerID) {
        // shutdownNow interrupts a running send and drops the queued ones for this joiner.
        synchronized (matrixServiceToServerLock) {
            ExecutorService executor = matrixServiceToServerExecutors.remove(joinerID);
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    public void retireJoinerPresentation(NSSHostJoiner joiner) {
        // Removes the presenter bookkeeping when this exact object holds the entry, whatever its
        // generation.
        synchronized (m_csJoiner) {
            if (m_Presenters.get(joiner.JoinerID) == joiner) {
                removePresenterBookkeepingLocked(joiner);
            }
        }
    }

    public void retireObsoleteFeaturePresentation(
            NSSHostJoiner observedJoiner, long observedHandle, int observedGeneration) {
        // Drops a presenter whose feature handle has moved on: the owner must record exactly the
        // observed handle and generation while the joiner's current handle differs. An owner with
        // handle 0x10 and generation 4, observed as 0x10 and 4 while the joiner now holds 0x20, is
        // removed; still holding 0x10, it stays.
        synchronized (m_csJoiner) {
            PresenterOwner owner = m_PresenterOwners.get(observedJoiner.JoinerID);
            long currentHandle = observedJoiner.m_hFeatureDT;
            observedJoiner.stateGeneration();
            if (isCurrentJoinerLocked(observedJoiner)
                    && !observedJoiner.isDisconnected()
                    && observedGeneration >= 0
                    && currentHandle != observedHandle
                    && owner != null
                    && owner.joiner == observedJoiner
                    && owner.handle == observedHandle
                    && owner.generation == observedGeneration
                    && m_Presenters.get(observedJoiner.JoinerID) == observedJoiner) {
                removePresenterBookkeepingLocked(observedJoiner);
            }
        }
    }

    public void setConferenceControlMode(int controlMode) {
        // Raises ConferenceControlModeChanged with [old, new] only when the mode actually changes.
        int oldControlMode = this.m_ConferenceControlMode;
        if (oldControlMode == controlMode) {
            return;
        }

        this.m_ConferenceControlMode = controlMode;
        List<Object> argList = new ArrayList<Object>();
        argList.add(Integer.valueOf(oldControlMode));
        argList.add(Integer.valueOf(controlMode));
        this.ConferenceControlModeChanged.Raise(this, argList);
    }

    public void setFullscreenSpeakingJoiner(NSSHostJoiner joiner) {
        synchronized (FullscreenLock) {
            fullscreenSpeakingJoiner = joiner;
        }
    }

    public void setLocalSourceCloseListener(String reason, LocalSourceCloseListener listener) {
        // The key is the source name CloseLocalSourceView looks up; a null listener removes the
        // entry.
        if (listener != null) {
            m_LocalSourceCloseListeners.put(reason, listener);
        } else {
            m_LocalSourceCloseListeners.remove(reason);
        }
    }

    public void setMultiViewAudioEnabled(boolean enabled) {
        // Enabling resumes every presenter's audio; disabling suspends nothing and only affects
        // later connections.
        Logger.OutputLog(Log.VERBOSE, "setMultiViewAudioEnabled - " + enabled);
        sMultiViewAudio = enabled;

        if (enabled) {
            // resume speakers for all
            Iterator<Map.Entry<String, Object>> iterator = this.m_Presenters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entryPair = iterator.next();
                this.ResumeSound((NSSHostJoiner) entryPair.getValue());
            }
        }
    }

    public void setMulticastMode(boolean isMulticast) {
        this.m_MulticastMode = isMulticast;
    }

    public void unRegistryNSSActivityEventHandler(
        NSSEvent.EventHandler handler, String activityName) {
        Logger.OutputLog(Log.VERBOSE, "unRegistryNSSActivityEventHandler is called - handler = " + handler + " name = " + activityName);
        if (handler == null || activityName == null || activityName.equals("")) {
            return;
        }

        if (activityName.equals("PlayerActivity")) {
            if (m_InformWallWindow != null) {
                m_InformWallWindow.StateChanged.RemoveHandler(handler);
            }
        } else if (activityName.equals("StandbyActivity")) {
        }
    }
    /**
     * Parks the InformWall Activity instead of dismissing it: the standby window
     * is reordered to the front (or opened when reordering is not possible), and,
     * when the session did not interrupt standby, the task is then sent to the back.
     */
    private boolean ParkInformWallActivity(final boolean restoreStandby) {
      if (this.m_InformWallWindow == null) return true;
      if (this.m_InformWallParked) return true; // idempotent: already parked

      this.m_InformWallParked = true;
      // In flight only when a Surface was ready; the next Surface callback ends it.
      m_InformWallParkInFlight = m_InformWallSurfaceReady.get();

      // With restoreStandby false and standby not interrupted, the task goes behind other apps
      // after standby is brought forward.
      final boolean sendToBack = !restoreStandby && !this.m_bRestoreStandbyWin;

      Logger.OutputLog(Log.VERBOSE,
          sendToBack
          ? "NSSService.ParkInformWallActivity - retaining InformWall, session did not interrupt standby, reordering standby then sending task to back"
          : "NSSService.ParkInformWallActivity - retaining InformWall, restoring standby");

      boolean reordered = false;
      if (this.m_StandbyWindowClass != null) {
        try {
          Intent intent = new Intent(this.m_InformWallWindow, this.m_StandbyWindowClass);
          intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          this.m_InformWallWindow.startActivity(intent);
          reordered = true;
        } catch (Exception e) {
          Logger.OutputLog(Log.INFO, "NSSService.ParkInformWallActivity - standby reorder failed: " + e);
        }
      }
      // When standby cannot be reordered to the front, a new standby window is opened.
      if (!reordered) {
        NSSActivity standby = this.m_ServiceDelegate.OpenActivity(this.m_StandbyWindowClass);
        if (standby != null) {
          this.m_StandbyWindow = standby;
        }
      }

      if (sendToBack) {
        Activity taskActivity = this.m_StandbyWindow;
        if (taskActivity == null) {
          taskActivity = this.m_InformWallWindow;
        }
        if (taskActivity != null) {
          taskActivity.moveTaskToBack(true);
        }
      }

      // The restore request is used up by this park.
      this.m_bRestoreStandbyWin = false;
      return true;
    }

    /**
     * Cancels the pending surface wait. When a request is given, it is canceled
     * only if it is still the pending one; a null request cancels whatever is pending.
     */
    private void cancelSurfaceWait(SurfaceWaitRequest request, String reason) {
      SurfaceWaitRequest released = null;
      synchronized (m_SurfaceWaitLock) {
        if (request != null && m_SurfaceWaitRequest != request) {
          return;
        }
        released = m_SurfaceWaitRequest;
        // The generation moves on even when nothing is pending, so any request created earlier
        // stops being current.
        m_SurfaceWaitGeneration++;
        m_SurfaceWaitRequest = null;
        if (released != null) {
          released.canceled = reason;
        }
      }
      if (released == null) {
        return;
      }
      logSurfaceWait(released, "cancellation: " + reason);
      // The claim is given back outside the lock; the empty post wakes a looper pumped by
      // pumpSurfaceMessages so it notices the cancel.
      released.wall.ReleaseSurfaceViewClaim(released, reason);
      new Handler(Looper.getMainLooper()).post(() -> {});
    }


    /**
     * Clears the HDMI input attach record for the view and detaches its
     * surface if the current wall still owns it.
     */
    private void detachHDMISurfaceIfOwned(int viewID, String reason, boolean allowBridge) {
        String logPrefix = "[MATRIX] HDMIIn surface detach viewID=" + viewID;
        IInformWall owner;
        synchronized (m_HDMIStopLock) {
            if (viewID < 0 || m_HDMIAttachedSurfaceViewID != viewID) {
                Logger.OutputLog(Log.VERBOSE, logPrefix + " result="
                        + (allowBridge ? "skipped" : "not_returned")
                        + " reason=" + reason
                        + " detail=no matching attach record");
                return;
            }
            owner = m_HDMIAttachedSurfaceWall;
            m_HDMIAttachedSurfaceViewID = -1;
            m_HDMIAttachedSurfaceWall = null;
            m_HDMIAttachedSurfaceView = null;
        }
        // Without the bridge only the record is cleared and the surface stays attached, for cases
        // where the producer may still use it.
        if (!allowBridge) {
            Logger.OutputLog(Log.DEBUG,
                    logPrefix + " result=not_returned reason=" + reason);
            return;
        }
        try {
            NSSActivity window = m_InformWallWindow;
            IInformWall current = window == null
                    ? null
                    : (IInformWall) window
                    .QueryInterface("IInformWall");
            if (owner == null || current != owner) {
                Logger.OutputLog(Log.VERBOSE, logPrefix + " result=skipped reason="
                        + reason + " detail=owner instance changed");
                return;
            }
            owner.DeattachSurfaceFromView(viewID);
            Logger.OutputLog(Log.VERBOSE,
                    logPrefix + " result=requested reason=" + reason);
        } catch (RuntimeException e) {
            Logger.OutputLog(Log.INFO,
                    logPrefix + " result=failed reason=" + reason + " error=" + e);
        }
    }

    public int StopAllMirror(boolean flag) {
        // irmOnly comes from flag, and HDMI is never stopped.
        return stopAllMirrorImpl(flag, false);
    }

    public int StopMirror(NSSHostJoiner joiner, boolean flag) {
        // With flag true the stop waits up to 10 s and reports -9 on timeout.
        return stopMirrorImpl(joiner, flag, STOP_MIRROR_WAIT_MS);
    }

    @Override
    public void ExecOperation(PMOperation operation, boolean bExecInline) {

    }

    public void OnGetResolution(HashMap<String, Object> InData, HashMap<String, Object> OutData) {

    }

    public void OnSetResolution(HashMap<String, Object> InData, HashMap<String, Object> OutData) {

    }

    /**
     * Routes the wall layout reply into OnSetWallLayoutReturn, which fills the shared reply slot.
     */
    public class ReturnHandlerSetWallLayout implements PMCommandHandler {
        NSSService m_Self = null;

        public ReturnHandlerSetWallLayout(NSSService self){
            m_Self = self;
        }

        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnSetWallLayoutReturn(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    /**
     * Routes a release reply into the shared reply slot through OnReleaseDisplayViewReturn.
     */
    public class ReturnHandlerReleaseDisplayView implements PMCommandHandler {
        NSSService m_Self = null;

        public ReturnHandlerReleaseDisplayView(NSSService self){
            m_Self = self;
        }

        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnReleaseDisplayViewReturn(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }

    /**
     * Per-call helper with its own reply flag and error, so concurrent releases do not share
     * m_CMDReturnEvent.
     */
    public class ReleaseDisplayHelper {
        NSSService m_Service = null;
        private int m_WorkingReleaseDisplayViewError = 0;
        AtomicBoolean m_ReleaseDisplayViewEvent = new AtomicBoolean(false);
        NSInformWallManager m_InformWallManager;

        public ReleaseDisplayHelper(NSSService service, NSInformWallManager informWallManager) {
            m_Service = service;
            m_InformWallManager = informWallManager;
        }

        public void ReleaseDisplayView(int iViewID) {
            m_WorkingReleaseDisplayViewError = -1;
            m_ReleaseDisplayViewEvent.set(false);
            m_InformWallManager.ReleaseDisplayView(iViewID, new PMCommandHandler() {

                @Override
                public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
                    Logger.OutputLog(Log.VERBOSE, "OnReleaseDisplayViewReturn");
                    m_WorkingReleaseDisplayViewError = (Integer)InData.get("ErrorCode");
                    m_ReleaseDisplayViewEvent.set(true);
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    // Empty post only wakes the main looper.
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void OnCommandError(String cmd, int errorCode) {
                    m_ReleaseDisplayViewEvent.set(true);
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    // Empty post only wakes the main looper.
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            });
            // On the main thread, pump its messages until the release returns, the surface wait is
            // no longer current, or the deadline passes; other threads block on the event.
            if(Looper.myLooper()==Looper.getMainLooper()){ long d=SystemClock.elapsedRealtime()+SURFACE_VIEW_WAIT_TIMEOUT_MS; SurfaceWaitRequest held; synchronized(m_SurfaceWaitLock){held=m_SurfaceWaitRequest; if(held!=null&&held.deadlineMs>0)d=Math.min(d,held.deadlineMs);} if(!pumpSurfaceMessages(()->m_ReleaseDisplayViewEvent.get()||(held!=null&&!surfaceWaitCurrent(held)),d)||(held!=null&&!surfaceWaitCurrent(held))){Logger.OutputLog(Log.DEBUG,"[SurfaceViewWait] logical release timeout/canceled viewID="+iViewID);m_WorkingReleaseDisplayViewError=-1;} }else MainLooperAssistant.Wait(m_ReleaseDisplayViewEvent,10000);
            // A negative ErrorCode, an error callback, a timeout or a canceled surface wait all
            // arrive here as -1.
            if(m_WorkingReleaseDisplayViewError < 0)
                Logger.OutputLog(Log.INFO, "ReleaseDisplayView failed!!!");
        }
    }

    /**
     * Two window states with values 0 and 1.
     */
    public enum WindowState {
        kInactive(0),
        kActive(1);

        private final int value;

        WindowState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface IConferenceWindow
    {
        public Class<?> GetClass();
        public boolean SwitchTo(Class<?> targetClass);
        public Context GetContext();
    }
    public interface IInformWallWindow
    {
        public Class<?> GetClass();
        public boolean SwitchTo(Class<?> targetClass);
        public Context GetContext();
        public IInformWall GetIInformWall();
        public WindowState GetState();
    }
    public interface IStandbyWindow
    {
        public Class<?> GetClass();
        public boolean SwitchTo(Class<?> targetClass);
        public Context GetContext();
    }

    /**
     * Synchronizes the basic map operations on itself. entrySet, keySet and values return fresh
     * copies, so iterating never throws ConcurrentModificationException, but removing through them
     * leaves the map unchanged. snapshot reads super.entrySet to avoid the overridden copy. Only
     * NSSService can create one.
     */
    public static final class PresenterMap extends LinkedHashMap<String, Object>{private PresenterMap(){} private LinkedHashMap<String,Object> snapshot(){LinkedHashMap<String,Object> copy=new LinkedHashMap<>();for(Map.Entry<String,Object> e:super.entrySet())copy.put(e.getKey(),e.getValue());return copy;} @Override public synchronized void clear(){super.clear();} @Override public synchronized boolean containsKey(Object key){return super.containsKey(key);} @Override public synchronized Set<Map.Entry<String,Object>> entrySet(){return snapshot().entrySet();} @Override public synchronized Object get(Object key){return super.get(key);} @Override public synchronized boolean isEmpty(){return super.isEmpty();} @Override public synchronized Set<String> keySet(){return snapshot().keySet();} @Override public synchronized Object put(String key,Object value){return super.put(key,value);} @Override public synchronized Object remove(Object key){return super.remove(key);} @Override public synchronized int size(){return super.size();} @Override public synchronized Collection<Object> values(){return snapshot().values();}}

    /**
     * Read-only view of one joiner for getTxJoinersSnapshot.
     */
    public static final class TxJoinerSnapshot {
        public final String joinerId;
        public final int deviceType;
        public final int featureStatus;

        private TxJoinerSnapshot(String joinerId, int deviceType, int featureStatus) {
            this.joinerId = joinerId;
            this.deviceType = deviceType;
            this.featureStatus = featureStatus;
        }
    }

    /**
     * Registered by Init for NotifyDS_ShareSessionStopped.
     */
    public class CmdHandlerNotify_DS_ShareSessionStopped implements PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerNotify_DS_ShareSessionStopped(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnNotify_DS_ShareSessionStopped(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    /**
     * Registered by Init for NotifyDS_ShareSessionStarted.
     */
    public class CmdHandlerNotify_DS_ShareSessionStarted implements PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerNotify_DS_ShareSessionStarted(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnNotify_DS_ShareSessionStarted(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    /**
     * Registered by Init for MatrixOperationServerToService; the work is handed to the delegate
     * asynchronously.
     */
    public class CmdHandlerMatrixOperationServerToService implements PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerMatrixOperationServerToService(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnHandleMatrixOperationServerToService(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Static helpers that go through the current service: with an AudioManager they use the music
     * stream, and without one they defer to the delegate. All of them need g_NSSService to be set.
     */
    public static class SoundUtils {
        public static boolean GetMute(){
            if(NSSService.GetDefaultNSSService().GetAudioManager() == null)
                return NSSService.GetDefaultNSSService().m_ServiceDelegate.GetMute();
            else
                return NSSService.GetDefaultNSSService().GetAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        }
        public static float GetVolume(){
            // With an AudioManager the level is the current step over the maximum, so 7 of 15
            // reports about 0.47.
            if(NSSService.GetDefaultNSSService().GetAudioManager() == null)
                return NSSService.GetDefaultNSSService().m_ServiceDelegate.GetVolume();
            else return (float)NSSService.GetDefaultNSSService().GetAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) / (float) NSSService.GetDefaultNSSService().GetAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        public static void SetVolume(float volume){
            if(NSSService.GetDefaultNSSService().GetAudioManager() == null) {
                NSSService.GetDefaultNSSService().m_ServiceDelegate.SetVolume(volume);
                return ;
            }
            // Truncates: 0.5 of a 15-step stream sets 7, and FLAG_SHOW_UI shows the system volume
            // panel.
            int dtIntVolume =(int) (NSSService.GetDefaultNSSService().GetAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume);

            NSSService.GetDefaultNSSService().GetAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, dtIntVolume, AudioManager.FLAG_SHOW_UI);
        }
        public static void setMute(boolean mute){
            if(NSSService.GetDefaultNSSService().GetAudioManager() == null){
                NSSService.GetDefaultNSSService().m_ServiceDelegate.setMute(mute);
                return ;
            }
            if(mute)
                NSSService.GetDefaultNSSService().GetAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_MUTE,0);
            else NSSService.GetDefaultNSSService().GetAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_UNMUTE,0);
        }
    }

    /**
     * Runs a leave on the main looper and releases the joiner's executor only when the leave was
     * processed.
     */
    public class GUIRunJoinerLeave implements Runnable {
        private String m_JoinerID;
        private int m_RoleType;
        private NSSHostJoiner m_ExpectedJoiner;
        private boolean m_MarkedAtReceipt;
        private PMSyncEvent m_DoneEvent;

        public GUIRunJoinerLeave(String joinerID, int roleType, NSSHostJoiner expectedJoiner, boolean markedAtReceipt, PMSyncEvent emDoneEvent) {
            m_JoinerID = joinerID;
            m_RoleType = roleType;
            m_ExpectedJoiner = expectedJoiner;
            m_MarkedAtReceipt = markedAtReceipt;
            m_DoneEvent = emDoneEvent;
        }

        @Override
        public void run() {
            if(execJoinerLeave(m_JoinerID, m_RoleType, m_ExpectedJoiner, m_MarkedAtReceipt))
                releaseMatrixServiceToServerExecutor(m_JoinerID);
            m_DoneEvent.doNotify();
        }
    }

    /***
     * Get resolution callback
     */
    public class CmdHandlerGetResolution implements PMCommandHandler {
        /**
         * Registered by Init for GetResolution.
         */
        NSSService m_Self;
        public CmdHandlerGetResolution(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetResolution(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetResolution

    /***
     * Get PlayerAttributes callback
     */
    public class CmdHandlerGetPlayerAttributes implements PMCommandHandler {
        /**
         * Registered by Init for GetPlayerAttributes.
         */
        NSSService m_Self;
        public CmdHandlerGetPlayerAttributes(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetPlayerAttributes(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetPlayerAttributes

    /***
     * Get JoinerList callback
     */
    public class CmdHandlerGetJoinerList implements PMCommandHandler {
        /**
         * Registered by Init for GetJoinerList.
         */
        NSSService m_Self;
        public CmdHandlerGetJoinerList(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetJoinerList(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetJoinerList

    /***
     * Get AudioVolume callback
     */
    public class CmdHandlerGetAudioVolume implements PMCommandHandler {
        /**
         * Registered by Init for GetAudioVolume.
         */
        NSSService m_Self;
        public CmdHandlerGetAudioVolume(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetAudioVolume(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetAudioVolume

    /***
     * Get AudioMute callback
     */
    public class CmdHandlerGetAudioMute implements PMCommandHandler {
        /**
         * Registered by Init for GetAudioMute.
         */
        NSSService m_Self;
        public CmdHandlerGetAudioMute(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetAudioMute(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetAudioMute

    /***
     * Get Air-view address callback
     */
    public class CmdHandlerGetAirViewAddress implements PMCommandHandler {
        /**
         * Registered by Init for GetAirViewAddress.
         */
        NSSService m_Self;
        public CmdHandlerGetAirViewAddress(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetAirViewAddress(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetAirViewAddress

    /**
     * Registered by Init for CheckAdminExist.
     */
    public class CmdHandlerCheckAdmExist implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerCheckAdmExist(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifyName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnCheckAdmExist(gInData, gOutData);
        }

        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {
        }

    }

    /**
     * Registered by Init for AddJoinerStatusObserver.
     */
    public class CmdHandlerAddJoinerStatusObserver implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerAddJoinerStatusObserver(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifyName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnAddJoinerStatusObserver(gInData, gOutData);
        }

        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {
        }

    }

    /**
     * Wraps the manager's asynchronous acquire into a blocking call; the first manager argument is
     * always -1 and the two ints pass through unchanged.
     */
    public class AcquireDisplayHelper
    {
        private int m_WorkingAcquireDisplayViewError = 0;
        private LongPtr m_WorkingViewHandle = null;
        NSSService          m_Service;
        NSInformWallManager m_InformWallManager;

        public AcquireDisplayHelper(NSSService service, NSInformWallManager manager) {
            m_Service = service;
            m_InformWallManager = manager;
        }

        // Blocks until the asynchronous acquire request has answered
        public LongPtr AcquireDisplayView(int displayId, int dspViewId)
        {
            m_WorkingAcquireDisplayViewError = -1;
            m_WorkingViewHandle = null;
            // The latch has no timeout, so the caller blocks until the manager calls back; an
            // interrupt restores the flag and throws.
            final CountDownLatch cdl = new CountDownLatch(1);
            m_InformWallManager.AcquireDisplayView(-1, displayId, dspViewId, new PMCommandHandler() {
                @Override
                public void OnCommand(String identifierName, HashMap<String, Object> def, HashMap<String, Object> gOutData) {
                    Logger.OutputLog(Log.VERBOSE, "OnAcquireDisplayViewReturn");
                    m_WorkingAcquireDisplayViewError = (Integer) def.get("ErrorCode");
                    // Only a non-negative ErrorCode is success. The handle is replaced only when
                    // the reply also carries ViewHandle; otherwise it stays null.
                    if (m_WorkingAcquireDisplayViewError >= 0) {
                        if (def.containsKey("ViewHandle")) {
                            LongPtr ptr = new LongPtr();
                            ptr.Set((Long) def.get("ViewHandle"));
                            m_WorkingViewHandle = ptr;
                        }
                    }
                    cdl.countDown();

                    Handler mainThread = new Handler(Looper.getMainLooper()); // 获取主线程的Handler
                    mainThread.post(null);
                }
                @Override
                public void OnCommandError(String IdentifyName, int ErrorCode) {
                    // The error stays -1, so the caller gets null.
                    cdl.countDown();

                    Handler mainThread = new Handler(Looper.getMainLooper()); // 获取主线程的Handler
                    mainThread.post(null);
                }
            });

            try {
                cdl.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }

            if (m_WorkingAcquireDisplayViewError < 0) {
                Logger.OutputLog(Log.INFO, "NSSService.AcquireDisplayView failed!!!");
                return null;
            }
            return m_WorkingViewHandle;
        }
    }

}
