package nss.model;
import android.os.Looper;
import android.os.SystemClock;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import nss.HDMI.HDMIIn;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.MainLooperAssistant;

public class NSSService implements
        PMConferenceObserver,
        PMGUIDisplayViewController,
        PMJobDelegate,
        PMOperationExecutor,
        PMNotification {
    /**
     * One surface wait, identified by its generation. The outgoing joiner's id and display id are
     * copied at construction, so later changes on that joiner do not affect the request. canceled
     * is volatile so that a write from another thread is seen without the lock.
     */
    public static final class SurfaceWaitRequest {
        final long generation;
        final String controller;
        final int featureID;
        final String outgoingJoiner;
        final int outgoingViewID;
        final NSSActivity activity;
        final IInformWall wall;
        Object incomingInform;
        int incomingViewID = -1;
        boolean claimed;
        boolean initializationSucceeded;
        long waitStartMs;
        long deadlineMs;
        volatile String canceled;
        public SurfaceWaitRequest(long generation, String controller, int featureID,
                           NSSHostJoiner outgoingJoiner, NSSActivity activity,
                           IInformWall wall) {
            this.generation = generation;
            this.controller = controller;
            this.featureID = featureID;
            this.outgoingJoiner = outgoingJoiner.JoinerID;
            this.outgoingViewID = outgoingJoiner.DisplayID;
            this.activity = activity;
            this.wall = wall;
        }
    }
    /**
     * A snapshot of a joiner's feature handle and state generation, taken when a stop is captured.
     * completedAtMs is compared against System.currentTimeMillis().
     */
    public static final class StopSessionToken {
        final String joinerId;
        final NSSHostJoiner joiner;
        final long handle;
        final int generation;
        long completedAtMs;
        public StopSessionToken(String joinerId, NSSHostJoiner joiner,
                                long handle, int generation) {
            this.joinerId = joinerId;
            this.joiner = joiner;
            this.handle = handle;
            this.generation = generation;
        }
    }
    public static final class PresenterOwner {
        final NSSHostJoiner joiner;
        final long handle;
        final int generation;
        public PresenterOwner(NSSHostJoiner joiner, long handle, int generation) {
            this.joiner = joiner;
            this.handle = handle;
            this.generation = generation;
        }
    }
    public static final class ParkedHDMISurface {
        final IInformWall owner;
        final Object token;
        public ParkedHDMISurface(IInformWall owner, Object token) {
            this.owner = owner;
            this.token = token;
        }
    }
    /**
     * Guards m_SurfaceWaitRequest and m_SurfaceWaitGeneration.
     */
    private final Object m_SurfaceWaitLock = new Object();
    private SurfaceWaitRequest m_SurfaceWaitRequest;
    private long m_SurfaceWaitGeneration;
    public NSInformWallManager m_InformWallManager = null;
    volatile NSSOfferJob m_pOfferJob = null;
    private LinkedHashMap<String, Object> m_PlaybackDevices = new LinkedHashMap<>();
    private final HashMap<NSSOfferJob, StopSessionToken> m_StopSessionsByJob = new HashMap<>();
    private final HashMap<String, StopSessionToken> m_LatestStopSessions = new HashMap<>();
    private final HashMap<String, StopSessionToken> m_StopFeatureCompletedJoiners = new HashMap<>();
    private final HashMap<String, PresenterOwner> m_PresenterOwners = new HashMap<>();
    String m_AdminName = "";
    private NSSHostJoiner m_AdminNameJoiner;
    NSSActivity m_InformWallWindow = null;
    private final HashMap<String, NSSHostJoiner> m_LeavingJoiners = new HashMap<>();
    /**
     * Held here around reads and changes of the joiner, leaving, presenter-owner and stop-session
     * maps.
     */
    private Object m_csJoiner = new Object();
    private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<>();
    private LinkedHashMap<String, Object> m_Presenters = new PresenterMap();
    public boolean m_HDMIPlayback = false;
    private final Object m_HDMIStopLock = new Object();
    private final Object m_HDMISourceChangeLock = new Object();
    /**
     * The view id currently being stopped, or -1. It is read and written under m_HDMIStopLock.
     */
    private int m_StoppingHDMIViewID = -1;
    /** Wall display id reserved for HDMI direct rendering, or -1. */
    private int m_HDMIReservedDirectRenderViewID = -1;
    private final AtomicInteger m_HDMIStopRequests = new AtomicInteger();
    private int m_WorkingCallError = 0;
    AtomicBoolean m_CMDReturnEvent = new AtomicBoolean(false);
    NSSEvent.EventHandler m_FeatureStatusChangedHandler = null;
    NSSServiceDelegate m_ServiceDelegate = null;
    private void StopMediaInternal(String controller, int featureID,
                                   boolean parkHDMISurface) {
        SurfaceWaitRequest pendingSurfaceWait;
        synchronized (m_SurfaceWaitLock) {
            pendingSurfaceWait = m_SurfaceWaitRequest;
        }
        // A negative featureID cancels a pending wait for any feature of this controller. This
        // runs for every controller, before the HDMI-only filter.
        if (pendingSurfaceWait != null
                && pendingSurfaceWait.controller.equals(controller)
                && (featureID < 0
                || pendingSurfaceWait.featureID == featureID)) {
            cancelSurfaceWait(pendingSurfaceWait, "Java StopMedia");
        }
        if ((m_pOfferJob != null && !"HDMI".equals(controller))) {
            return;
        }
        if (!"HDMI".equals(controller)) {
            return;
        }
        // The view id is read before taking m_HDMISourceChangeLock. If the active view changed
        // while this call waited for the lock, the request is stale and is dropped, so a newer
        // view is not stopped.
        int requestedViewID = HDMIIn.getInstance().getInforViewID();
        m_HDMIStopRequests.incrementAndGet();
        try {
            synchronized (m_HDMISourceChangeLock) {
                int currentViewID = HDMIIn.getInstance().getInforViewID();
                if (currentViewID != requestedViewID) {
                    Logger.OutputLog(2,
                            "[MATRIX] Skip stale StopMedia(HDMI), requested viewID="
                                    + requestedViewID + " active=" + HDMIIn.getInstance().getInforViewID());
                    return;
                }
                int activeViewID;
                int viewID;
                // m_HDMIStopLock covers the read of the active view, the duplicate check and the
                // reset to -1 together, so two concurrent stops of the same view cannot both
                // proceed.
                synchronized (m_HDMIStopLock) {
                    activeViewID = HDMIIn.getInstance().getInforViewID();
                    viewID = activeViewID;
                    // With no active HDMI view, release a still-reserved direct-render id instead.
                    if (viewID == -1 && m_HDMIReservedDirectRenderViewID != -1) {
                        viewID = m_HDMIReservedDirectRenderViewID;
                        Logger.OutputLog(3,
                                "[MATRIX] HDMIIn direct capacity recovery release, activeView=-1 owner="
                                        + viewID + " reason=StopMedia(HDMI)");
                    }
                    if (viewID == -1) {
                        return;
                    }
                    if (m_StoppingHDMIViewID == viewID) {
                        Logger.OutputLog(2,
                                "[MATRIX] Skip duplicate StopMedia(HDMI), viewID=" + viewID);
                        return;
                    }
                    m_StoppingHDMIViewID = viewID;
                    if (activeViewID != -1) {
                        // Once the active id is cleared here, a later StopMedia(HDMI) finds -1 and
                        // either falls back to the reserved id or returns.
                        HDMIIn.getInstance().setInforViewID(-1);
                    }
                }
                ParkedHDMISurface parked = null;
                // A close is attempted only when an HDMI view was active. The reserved-id recovery
                // path only releases the view and the capacity.
                boolean closeInitiated = activeViewID != -1;
                boolean closed = true;
                try {
                    if (parkHDMISurface && closeInitiated) {
                        parked = parkHDMISurfaceIfOwned(viewID);
                    }
                    if (parked == null) {
                        if (closeInitiated) {
                            // If the close throws, the surface is still detached before the throw
                            // propagates. The preview end and view release below are skipped on
                            // that path.
                            try {
                                closed = HDMIIn.getInstance().closeHDMIIn();
                            } catch (Throwable t) {
                                detachHDMISurfaceIfOwned(
                                        viewID, "StopMedia(HDMI) close threw", false);
                                throw t;
                            }
                        }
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
                        // The preview end and the view release run on all three non-parked
                        // outcomes, including a close that reported the producer still connected.
                        HDMIIn.getInstance().endHostedPreview(viewID);
                        Release_AcquiredDisplayView(viewID);
                        m_HDMIPlayback = false;
                        m_PlaybackDevices.remove("HDMI");
                        return;
                    }
                    // The surface is parked: release the view first, then close the HDMI input.
                    Release_AcquiredDisplayView(viewID);
                    m_HDMIPlayback = false;
                    m_PlaybackDevices.remove("HDMI");
                    long closeStart = SystemClock.elapsedRealtime();
                    try {
                        closed = HDMIIn.getInstance().closeHDMIIn();
                    } catch (Throwable t) {
                        Logger.OutputLog(
                                4,
                                "[MATRIX] HDMIIn parked surface kept out of the pool, close threw or producer still connected, viewID="
                                        + viewID);
                        Logger.OutputLog(2,
                                "[MATRIX] HDMIIn stopped behind released view viewID="
                                        + viewID + " closeMs="
                                        + (SystemClock.elapsedRealtime() - closeStart));
                        throw t;
                    }
                    // The parked surface goes back only once the input has closed.
                    if (closed) {
                        parked.owner.ReleaseParkedSurface(parked.token);
                    } else {
                        Logger.OutputLog(
                                4,
                                "[MATRIX] HDMIIn parked surface kept out of the pool, close threw or producer still connected, viewID="
                                        + viewID);
                    }
                    Logger.OutputLog(2,
                            "[MATRIX] HDMIIn stopped behind released view viewID="
                                    + viewID + " closeMs="
                                    + (SystemClock.elapsedRealtime() - closeStart));
                } finally {
                    // This runs on every exit from the try, including a throw from closeHDMIIn.
                    // The stopping marker is reset only if no other stop has replaced it.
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
            // This is decremented on every path, including stale and duplicate skips. The counter
            // therefore matches the number of StopMedia(HDMI) calls still in progress.
            m_HDMIStopRequests.decrementAndGet();
        }
    }
    private boolean StopWallRendering() {
        NSInformWallManager wallMgr = m_InformWallManager;
        final NSSService self = this;
        // The error code is preset to -1 and the event cleared before the command is sent. After
        // the wait, any value still below zero makes the call report failure.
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
                Logger.OutputLog(4, "StopWallRendering failed!!!");
                IsSuccess = false;
            }
        }
        return IsSuccess;
    }
    /**
     * Returns why the joiner counts as already stopped, or null if it is still active. The checks
     * run in this order: identity in m_Joiners, disconnection, pending leave, a stop completed
     * within 5 s, then a terminal feature state.
     */
    private String alreadyStoppedReason(NSSHostJoiner joiner) {
        synchronized (m_csJoiner) {
            Object current = m_Joiners.get(joiner.JoinerID);
            if (current != joiner) {
                return current == null ? "removed" : "stop or leave still pending";
            }
            PresenterOwner presenterOwner = m_PresenterOwners.get(joiner.JoinerID);
            if (joiner.isDisconnected()) {
                // A disconnected joiner that still holds a display or presenter slot is not stopped yet.
                if (joiner.DisplayID >= 0 || m_Presenters.get(joiner.JoinerID) == joiner
                        || presenterOwner != null && presenterOwner.joiner == joiner) {
                    return "stop or leave still pending";
                }
                return "disconnected";
            }
            if (m_LeavingJoiners.get(joiner.JoinerID) == joiner) {
                return "stop or leave still pending";
            }
            StopSessionToken session = m_StopFeatureCompletedJoiners.get(joiner.JoinerID);
            if (session != null && session.joiner == joiner
                    && session.generation == joiner.stateGeneration()) {
                long elapsedMs = System.currentTimeMillis() - session.completedAtMs;
                // A negative elapsed time, such as from the wall clock moving back, does not count
                // as a recent stop. Neither does anything over 5000 ms.
                if (elapsedMs >= 0 && elapsedMs <= 5000L) {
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
    private SurfaceWaitRequest beginSurfaceWait(
            String controller, int featureID, NSSHostJoiner outgoingJoiner) {
        NSSActivity activity = m_InformWallWindow;
        // A wait starts only on the main looper with an activity present and a valid surface pool.
        // Null means no wait was started.
        if (activity == null
                || Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        IInformWall wall = (IInformWall) activity.QueryInterface("IInformWall");
        if (wall == null || !wall.IsSurfaceViewPoolValid()) {
            return null;
        }
        synchronized (m_SurfaceWaitLock) {
            // The generation is incremented under the lock. The new request replaces any previous
            // one without canceling it.
            SurfaceWaitRequest request = new SurfaceWaitRequest(
                    ++m_SurfaceWaitGeneration, controller, featureID,
                    outgoingJoiner, activity, wall);
            m_SurfaceWaitRequest = request;
            return request;
        }
    }
    /**
     * Splits seconds into zero-padded "Min" and "Sec" strings. For example, 125 gives "02" and
     * "05", and 45 gives "00" and "45". Minutes are not capped: 6000 gives "100" and "00". A
     * negative input gives "00" and the unpadded value, so -5 gives "-5".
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
    private void cancelSurfaceWait(String reason) {
        cancelSurfaceWait(null, reason);
    }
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
                // Any earlier stop session for this joiner is forgotten before the handle check. A
                // joiner with no feature handle therefore ends up with no session at all.
                forgetStopSessionForJoinerLocked(current);
                if (current.m_hFeatureDT == 0) {
                    rejection = "no_current_feature_handle";
                }
            }
            // Every rejection returns silently without recording a session.
            if (rejection != null) {
                return;
            }
            // The token fixes the feature handle and state generation at capture time. A later
            // comparison can then tell whether the joiner has moved on.
            StopSessionToken session = new StopSessionToken(
                    joiner, current, current.m_hFeatureDT,
                    current.stateGeneration());
            m_StopSessionsByJob.put(job, session);
            m_LatestStopSessions.put(joiner, session);
        }
    }
    /**
     * Returns 0 to admit and -7 to reject. Controllers that are not external mirrors are always
     * admitted.
     */
    private int checkExternalMirrorPlayMediaAdmission(String controller, int featureID) {
        if (!isExternalMirrorPlayMediaController(controller))
            return 0;
        NSSHostJoiner blockingRelayPresenter = GetActiveIncomingRelayPresenter();
        if (blockingRelayPresenter != null) {
            Logger.OutputLog(2,
                    "[MATRIX] NSSService.PlayMedia rejected external mirror: active incoming relay presenter exists, controller="
                            + controller + ", featureId=" + featureID
                            + ", reason=activeIncomingRelayPresenter"
                            + ", blockingRelayJoiner=" + blockingRelayPresenter.JoinerID
                            + ", blockingRelayVSrcType=" + blockingRelayPresenter.CurrentVSrcType
                            + ", blockingRelayVSrcUID=" + blockingRelayPresenter.CurrentVSrcUID);
            return -7;
        }
        NSSServiceDelegate delegate = m_ServiceDelegate;
        // With no delegate set, the outgoing-relay check is skipped.
        if (delegate != null && !delegate.canAcceptIncomingMirrorDuringRelayState()) {
            Logger.OutputLog(2,
                    "[MATRIX] NSSService.PlayMedia rejected external mirror: outgoing relay in progress, controller="
                            + controller + ", featureId=" + featureID
                            + ", reason=outgoingRelay"
                            + ", blockingRelayMetadata=unavailable");
            return -7;
        }
        return 0;
    }
    private boolean claimSurfaceForReplacement(SurfaceWaitRequest request) {
        logSurfaceWait(request, "claim predicate start");
        // The predicate returns true as soon as the request stops being current, so a cancel ends
        // the pump early. Once a claim succeeds it is not retried. The final check rejects a claim
        // that was canceled after it landed.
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
    private void detachHDMISurfaceIfOwned(int viewID, String reason) {
        detachHDMISurfaceIfOwned(viewID, reason, true);
    }
    /**
     * This does nothing if a different joiner object is registered under the same id, so a stale
     * leave cannot tear down a joiner that rejoined.
     */
    private void execFinalizeJoinerLeave(NSSHostJoiner joiner, String reason) {
        String joinerID = joiner.JoinerID;
        synchronized (m_csJoiner) {
            Object current = m_Joiners.get(joinerID);
            if (current != joiner) {
                if (current != null) {
                    Logger.OutputLog(3,
                            "PBC cleanup skipped for joiner " + joinerID
                                    + " before leave finalization: a different joiner object is current (expected="
                                    + System.identityHashCode(joiner) + ", current="
                                    + System.identityHashCode(current) + ").");
                }
                return;
            }
        }
        joiner.onConfirmedLeave();
        // onConfirmedLeave runs outside m_csJoiner, so the identity check is repeated before the
        // joiner's entries are removed.
        synchronized (m_csJoiner) {
            // The joiner may have been replaced while the leave was being confirmed.
            Object current = m_Joiners.get(joinerID);
            if (current != joiner) {
                if (current != null) {
                    Logger.OutputLog(3,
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
        // A failure in SetGUIDelegate is logged and does not undo the map removals above.
        joiner.FeatureStatusChanged.RemoveHandler(m_FeatureStatusChangedHandler);
        try {
            PMPlaybackController playbackController = joiner.JoinerPBC;
            if (playbackController != null) {
                playbackController.SetGUIDelegate(null);
            }
        } catch (Exception e) {
            Logger.OutputLog(4, "[MATRIX] finalizeJoinerLeave SetGUIDelegate(null) failed, id:"
                    + joinerID + ", err:" + e);
        }
    }
    /**
     * Type 2 switches to conference control mode 1. Type 3 gives the joiner RoleType 3 under mode
     * 3. Any other type returns to mode 0.
     */
    private void execJoinerAttributeChanged(String joiner, int type, NSSHostJoiner dispatchedJoiner) {
        if (!isCurrentHostSession(joiner, dispatchedJoiner))
            return;
        Logger.OutputLog(2, "Pc2TvServer.execOnJoinerAttributeChange");
        if (type == 2) {
            String oldAdminName = m_AdminName;
            NSSHostJoiner oldAdminJoiner = m_AdminNameJoiner;
            m_AdminName = joiner;
            m_AdminNameJoiner = dispatchedJoiner;
            // The new admin is recorded before StopAllMirror runs. If the session changed
            // meanwhile, the previous admin is restored only when no other call has since replaced
            // m_AdminNameJoiner.
            StopAllMirror();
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
                // The new admin is not sent ChangeToConfCtrl; every other joiner is.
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
            Logger.OutputLog(2,"execJoinerAttributeChanged, RoleType = kRoleMix");
        }
        else {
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
                // Unlike the type 2 branch, this sends ChangeToNormal to every joiner, including
                // the one that triggered the change.
                SendCMD2Joiner(entry.getKey(), "ChangeToNormal", commandObject);
            }
        }
    }
}
