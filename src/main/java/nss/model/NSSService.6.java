package nss.model;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.LongPtr;
import nss.utils.MainLooperAssistant;
import nss.utils.PMSyncEvent;
import nss.utils.ParameterHelper;

public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification
{
    /**
     * Describes one surface wait. It stays current only while it is the stored request, has the
     * current generation and canceled is null.
     */
    public static final class SurfaceWaitRequest
    {
        final long                generation;
        final String              controller;
        final int                 featureID;
        final String              outgoingJoiner;
        final int                 outgoingViewID;
        final NSSActivity         activity;
        final IInformWall         wall;
        int                       incomingViewID   = -1;
        Object                    incomingInform;
        long                      waitStartMs;
        long                      deadlineMs;
        boolean                   initializationSucceeded;
        boolean                   claimed;
        volatile String           canceled;

        public SurfaceWaitRequest(long generation, String controller, int featureID,
                                  NSSHostJoiner outgoingJoiner, NSSActivity activity,
                                  IInformWall wall)
        {
            this.generation     = generation;
            this.controller     = controller;
            this.featureID      = featureID;
            this.outgoingJoiner = outgoingJoiner.JoinerID;
            this.outgoingViewID = outgoingJoiner.DisplayID;
            this.activity       = activity;
            this.wall           = wall;
        }
    }

    /**
     * Records a completed StopFeature for one joiner object. The handle and generation it holds
     * are matched against the leave-time session.
     */
    public static final class StopSessionToken
    {
        final String          joinerId;
        final NSSHostJoiner   joiner;
        final long            handle;
        final int             generation;
        long                  completedAtMs;

        public StopSessionToken(String joinerId, NSSHostJoiner joiner, long handle, int generation)
        {
            this.joinerId   = joinerId;
            this.joiner     = joiner;
            this.handle     = handle;
            this.generation = generation;
        }
    }

    static volatile NSSService  g_NSSService;
    /**
     * Gives compare-and-set access to the volatile m_pOfferJob slot.
     */
    private final static AtomicReferenceFieldUpdater<NSSService, NSSOfferJob> OFFER_JOB_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(NSSService.class, NSSOfferJob.class, "m_pOfferJob");
    private final static Object offerJobLock = new Object();

    private long              m_SurfaceWaitGeneration;
    private SurfaceWaitRequest m_SurfaceWaitRequest;
    private final Object      m_SurfaceWaitLock = new Object();
    // Local source views: viewID → sourceName
    private final HashMap<Integer, String> m_LocalSourceViews = new HashMap<>();
    private final Object m_LocalSourceLock = new Object();
    public interface LocalSourceCloseListener
    {
        void onLocalSourceClosed(int viewID);
    }
    private final java.util.concurrent.ConcurrentHashMap<String, LocalSourceCloseListener> m_LocalSourceCloseListeners = new java.util.concurrent.ConcurrentHashMap<>();

    private boolean                   m_bRestoreStandbyWin      = false;
    public NSInformWallManager        m_InformWallManager       = null;
    volatile NSSOfferJob              m_pOfferJob               = null;
    int                               m_ConferenceControlMode   = 0;
    NSSActivity                       m_InformWallWindow        = null;
    private volatile boolean          m_InformWallParked        = false;
    private final AtomicBoolean       m_InformWallSurfaceReady  = new AtomicBoolean(false);
    private volatile boolean          m_InformWallParkInFlight  = false;
    NSSActivity                       m_StandbyWindow           = null;
    Class<?>                          m_StandbyWindowClass      = null;
    private Object                    m_csJoiner                = new Object();
    private LinkedHashMap<String, Object> m_Joiners             = new LinkedHashMap<>();
    /**
     * Maps joiner ID to its successful-stop token. Access is guarded by m_csJoiner.
     */
    private final HashMap<String, StopSessionToken> m_StopFeatureCompletedJoiners = new HashMap<>();
    private final HashMap<String, NSSHostJoiner>    m_LeavingJoiners              = new HashMap<>();
    private int                       m_WorkingCallError        = 0;
    AtomicBoolean                     m_CMDReturnEvent          = new AtomicBoolean(false);
    NSSEvent.EventHandler             m_FeatureStatusChangedHandler = null;
    AppSetting                        m_Setting                 = null;
    private final Object              m_StopMirrorWaitersLock   = new Object();
    /**
     * Holds one latch per offer job for callers waiting on its stop. Access is guarded by
     * m_StopMirrorWaitersLock.
     */
    private final HashMap<NSSOfferJob, CountDownLatch> m_StopMirrorWaiters = new HashMap<>();
    private AtomicBoolean             m_PresenterJobCompleteEvent = new AtomicBoolean(true);

    /**
     * The identity, cancel and generation checks run under m_SurfaceWaitLock. The window and
     * surface pool checks run after the lock is released.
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
     * Long and other Number values are narrowed, so 4294967297L becomes 1. A non-numeric String
     * throws NumberFormatException, and null or any other type throws IllegalArgumentException.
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
     * Removes a leaving joiner using Java state only. Every check must match the same object in
     * both m_Joiners and m_LeavingJoiners with status None. Otherwise nothing is changed and the
     * method returns false.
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

            // A rejection logs only when another object has taken the ID, because that is the case
            // where cleanup would have hit the wrong joiner.
            if (rejection != null)
            {
                Object registered = m_Joiners.get(joinerId);
                if (registered != null && registered != joiner)
                {
                    Logger.OutputLog(3,
                            "Joiner cleanup skipped for " + joinerId
                            + ": a different joiner object is current (expected="
                            + System.identityHashCode(joiner)
                            + ", current=" + System.identityHashCode(registered) + ").");
                }
                return false;
            }

            // A failed RemoveHandler is logged but does not stop the removal, so the joiner never
            // stays half-finalized.
            try
            {
                joiner.FeatureStatusChanged.RemoveHandler(m_FeatureStatusChangedHandler);
            }
            catch (Exception e)
            {
                Logger.OutputLog(4,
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
     * Finalizes a leave only when a StopFeature completed for this exact joiner object and feature
     * generation, recently enough, and the joiner is still registered and leaving. The method must
     * be entered without m_csJoiner held by another thread's ordering.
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
                // The token counts only within 5000 ms of the stop completing. A negative age (the
                // wall clock moved back) is rejected as well. For example, completedAtMs 1000 and
                // now 6200 gives age 5200, which is rejected.
                long age = System.currentTimeMillis() - token.completedAtMs;
                if (age < 0 || age > 5000)
                    rejection = "completion_window_expired";
                else if (joiner.FeatureStatus() !=
                         NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue())
                    rejection = "status_not_none";
            }

            // Java monitors are reentrant, so this nested call takes m_csJoiner again safely. When
            // it returns true it has already dropped the stop token through
            // forgetStopSessionForJoinerLocked.
            if (rejection == null &&
                !tryFinalizeJoinerLeaveJavaOnly(
                        joinerId,
                        joiner,
                        "owner-qualified StopFeature completed before leave cleanup"))
                rejection = "finalization_guard_rejected";

            // This is a diagnostic only. After a successful finalization the joiner is no longer
            // in m_Joiners, so the first clause cannot fire then.
            if (token != null &&
                ((m_Joiners.get(joinerId) != null && m_Joiners.get(joinerId) != joiner) ||
                 token.joiner != joiner ||
                 session.generation != token.generation ||
                 (session.handle != token.handle &&
                  (session.handle != 0 ||
                   session.state != NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()))))
            {
                Logger.OutputLog(3,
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
            // On any rejection the stop token is dropped, so a stale token cannot qualify a later
            // leave of the same joiner.
            if (rejection != null)
                forgetStopSessionForJoinerLocked(joiner);
        }
    }

    /**
     * Returns true once m_pOfferJob is null, or true immediately if no job is set. Returns false
     * if a job is still present after about timeoutMs.
     */
    private boolean waitForOfferJobIdle(String phase, int timeoutMs)
    {
        NSSOfferJob job = m_pOfferJob;
        if (job == null)
            return true;

        Logger.OutputLog(2, "[MATRIX] StopAllMirror " + phase + " waiting for job: " +
                            job.m_JobName + " jobHash:" + System.identityHashCode(job));
        long startMs = System.currentTimeMillis();
        // Off the main thread this polls every 200 ms, so the wait can run up to one poll interval
        // past timeoutMs.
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
                    // The interrupt status is kept and polling stops. The final check below still
                    // decides the result.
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
            Logger.OutputLog(4, "[MATRIX] StopAllMirror " + phase +
                                " job still pending after " + elapsedMs + "ms: " +
                                job.m_JobName + " jobHash:" + System.identityHashCode(job));
            return false;
        }
        Logger.OutputLog(2, "[MATRIX] StopAllMirror " + phase +
                            " job done after " + elapsedMs + "ms");
        return true;
    }

    /**
     * Blocks until stopDone reaches zero or timeoutMs passes. On the main thread it uses
     * MainLooperAssistant.Wait rather than blocking in await.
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
                // The interrupt flag is restored and the latch count is checked anyway. An
                // interrupted wait is treated like a timeout unless the stop already finished.
                Thread.currentThread().interrupt();
            }
        }

        // The waiter entry is removed on both success and timeout, so the map never keeps a dead
        // latch.
        synchronized (m_StopMirrorWaitersLock)
        {
            m_StopMirrorWaiters.remove(job);
        }
        if (stopDone.getCount() == 0)
            return 0;

        // The slot is cleared only if it still holds this job. A newer job stored after the
        // timeout is left in place.
        boolean cleared = OFFER_JOB_UPDATER.compareAndSet(this, job, null);
        Logger.OutputLog(3, "[MATRIX] StopMirror timed out joiner:" +
                            joiner.JoinerID + ", jobHash:" +
                            System.identityHashCode(job) + ", elapsed:" +
                            (System.currentTimeMillis() - startMs) +
                            "ms, slotCleared:" + cleared);
        // -9 signals a timeout, and 0 means the stop completed within timeoutMs.
        return -9;
    }
    //     This inner class peek up especial display view and store them
    //  in local temp. So it can be queried by outside user when needed
    public class DisplayViewData
    {
        public NSInformViewInform InformView = null;
        public LongPtr            ViewHandle = null;

        private DisplayViewData()
        {
        }
    }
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
    HashMap<Integer, DisplayViewData>   m_DisplayViewCache   = new HashMap<Integer, DisplayViewData>();
    boolean                   m_WindowLaunching     = false;
    NSSServiceDelegate                  m_ServiceDelegate     = null;

    // implementation of virtual method in PMGUIDisplayViewController interface
    public boolean AcquireDisplayView(int iDisplayID, LongPtr pResHandle)
    {
        Logger.OutputLog(2, "[MATRIX] NSSService.AcquireDisplayView: " + iDisplayID);
        DisplayViewData data = m_DisplayViewCache.get(iDisplayID);
        if (data == null)
            return false;
        pResHandle.Set(data.ViewHandle.Get());
        m_DisplayViewCache.remove(iDisplayID);
        return true;
    }

    /**
     * Acquire a display view for a local source in Mode 0 or Mode 3.
     *
     * Lock ordering: offerJobLock → m_LocalSourceLock.
     * m_pOfferJob and m_PresenterJobCompleteEvent are read under offerJobLock.
     */
    public int AcquireLocalSourceView(String sourceName)
    {
        // Holding offerJobLock means no offer job can start between the busy check and storing the
        // new view.
        synchronized (offerJobLock)
        {
            // Check if we already have a view for this source
            synchronized (m_LocalSourceLock)
            {
                // Each source gets at most one view, so a repeated call returns the existing ID
                // instead of taking a second view.
                int existing = localSourceViewLocked(sourceName);
                if (existing != -1)
                    return existing;
            }

            // Only when no transfer or join is in progress, and only in Mode 0 or Mode 3.
            if (m_pOfferJob != null || !m_PresenterJobCompleteEvent.get())
            {
                Logger.OutputLog(2, "[MATRIX] AcquireLocalSourceView(" + sourceName + "): wall busy (transfer or join in progress)");
                return -1;
            }
            if (ConferenceControlMode() != 0 && ConferenceControlMode() != 3)
            {
                Logger.OutputLog(2, "[MATRIX] AcquireLocalSourceView(" + sourceName + "): not in conference control mode " + ConferenceControlMode());
                return -1;
            }

            NSInformViewInform informView = Get_AcquireNewDisplayView2(
                    0, 0, 0, 0, new ParameterHelper.Ref<>(Boolean.FALSE));
            if (informView == null)
            {
                Logger.OutputLog(3, "[MATRIX] AcquireLocalSourceView(" + sourceName + "): no view available");
                return -1;
            }

            int viewID = informView.ID();
            synchronized (m_LocalSourceLock)
            {
                m_LocalSourceViews.put(viewID, sourceName);
            }

            // Notify the InformWall that its layout changed.
            IInformWall informWall = (IInformWall) m_InformWallWindow.QueryInterface("IInformWall");
            informWall.LayoutDidChanged(viewID + 1);

            Logger.OutputLog(2, "[MATRIX] Local source view acquired, source=" + sourceName + " viewID=" + viewID);
            return viewID;
        }
    }

    @Override
    public boolean ChangeAppearance(int workID, HashMap<String, Object> settings)
    {
        Logger.OutputLog(2, "[MATRIX] NSSService.ChangeAppearance on: "+workID);
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            return m_InformWallManager.ChangeAppearance(workID, settings);
        }
        else
        {
            // Off the main thread, the work is posted to the main looper and the caller blocks
            // until it has run.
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
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            // The error code is preset to -1, so the call counts as failed unless the return
            // handler changes it.
            m_WorkingCallError = -1;
            m_CMDReturnEvent.set(false);
            boolean result = m_InformWallManager.ChangeDisplayMode(iModeID, new ReturnHandlerChangeDisplayMode(this));
            MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
            if (!result || m_WorkingCallError < 0)
            {
                Logger.OutputLog(4, "Change display mode failed!!!");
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
                    MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
                    if (!result || m_WorkingCallError < 0)
                    {
                        Logger.OutputLog(4, "Change display mode failed!!!");
                    }
                    outError.set(Boolean.TRUE);
                    CallFinishedEvent.doNotify();
                    return ;
                }
            });
            CallFinishedEvent.doWait();
            return outError.get();
        }
    }

    /**
     * Returns false for a view that is not a local-source view. A registered listener takes over
     * the release; otherwise the view is released here.
     */
    public boolean CloseLocalSourceView(int viewID)
    {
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
        // The restore flag is cleared first so a later dismissal of the inform wall does not
        // reopen the standby window.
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
        boolean result = false;
        // With no window there is nothing to close. The park and surface flags are still reset so
        // they cannot outlive the window.
        if (m_InformWallWindow == null)
        {
            m_InformWallParked = false;
            m_InformWallSurfaceReady.set(false);
            m_InformWallParkInFlight = false;
            return true;// just give true
        }
        // m_WindowLaunching keeps a second open or close from running while this one is in
        // progress. It is cleared on every path after this point.
        if (m_WindowLaunching)
        {
            Logger.OutputLog(2, "Can not launch standby. Other Window launching now!!!");
            return false;
        }
        m_WindowLaunching = true;

        final AtomicBoolean activityFinished = new AtomicBoolean(false);
        // A state event whose first value is 3 is taken as the activity having finished.
        m_InformWallWindow.StateChanged.AddHandler(new NSSEvent.EventHandler()
        {
            public void OnEvent(Object sender, Object eventData)
            {
                ArrayList<Integer> params = (ArrayList<Integer>) eventData;
                if (params.get(0) == 3)
                {
                    activityFinished.set(true);
                    Logger.OutputLog(2,"activityFinished.set");
                }
            }
        });
        // The active state is read before the activity is closed, because the close and the field
        // reset below change what it would report.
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
            // On this SoC or when running as the home app, the wall is detached without waiting
            // for the finish event.
            if (m_Setting.SOC_SDK().equalsIgnoreCase("rtk1295_android6") || m_Setting.isHomeApp())
            {
                result = m_InformWallManager.SetInformWall(null);
            }
            else
            {
                // There is no upper bound here. The loop keeps waiting in steps of 3 until the
                // finish event arrives.
                while(!activityFinished.get())
                {
                    Logger.OutputLog(2,"activityFinished is false");
                    MainLooperAssistant.Wait(activityFinished, 3);
                }
                result = m_InformWallManager.SetInformWall(null);

                // The standby window is reopened only on the path that waited for the finish
                // event.
                if (isActive && m_bRestoreStandbyWin)
                {
                    Logger.OutputLog(2,"Restore stand by window");
                    m_StandbyWindow = m_ServiceDelegate.OpenActivity(m_StandbyWindowClass);
                    m_bRestoreStandbyWin = false;
                }
                Logger.OutputLog(2,"activityFinished is true");
            }
        }
        if (!result)
        {
            Logger.OutputLog(4, "Open InformWall activity failed!!!");
        }
        m_WindowLaunching = false;
        return result;
    }

    /**
     * The restore flag is cleared even when no standby window was open.
     */
    public boolean DismissStanbyWindowActivity()
    {
        if (m_StandbyWindow != null)
        {
            m_ServiceDelegate.CloseAcitivty(m_StandbyWindow);
        }
        m_StandbyWindow = null;
        m_bRestoreStandbyWin = false;
        return true;
    }

}
