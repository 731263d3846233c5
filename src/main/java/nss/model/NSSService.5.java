package nss.model;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import nss.Vendor.SdkWrapperIQboardRK3576Box;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.LongPtr;
import nss.utils.MainLooperAssistant;

public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification {

    /**
     * State of one surface wait. The outgoing joiner's ID and display ID are copied at
     * construction, so later changes to the joiner do not affect the request.
     */
    public static final class SurfaceWaitRequest {
        final long generation;
        final String controller;
        final int featureID;
        final String outgoingJoiner;
        final int outgoingViewID;
        final NSSActivity activity;
        final IInformWall wall;
        boolean claimed;
        boolean initializationSucceeded;
        Object incomingInform;
        /**
         * Stays -1 until an incoming view is acquired.
         */
        int incomingViewID = -1;
        /**
         * Volatile so a cancellation written on another thread is seen by the waiting thread
         * without locking.
         */
        volatile String canceled;
        long waitStartMs;
        long deadlineMs;

        public SurfaceWaitRequest(
                final long generation,
                final String controller,
                final int featureID,
                final NSSHostJoiner outgoingJoiner,
                final NSSActivity activity,
                final IInformWall wall) {
            this.generation = generation;
            this.controller = controller;
            this.featureID = featureID;
            this.outgoingJoiner = outgoingJoiner.JoinerID;
            this.outgoingViewID = outgoingJoiner.DisplayID;
            this.activity = activity;
            this.wall = wall;
        }
    }

    public boolean isProject= false;
    public NSInformWallManager m_InformWallManager=null;
    volatile NSSOfferJob m_pOfferJob=null;
    NSSActivity m_InformWallWindow =null;


    private Object m_csJoiner=new Object();
    private LinkedHashMap<String,Object> m_Joiners=new LinkedHashMap<>();
    private LinkedHashMap<String,Object> m_Presenters=new PresenterMap();
    private final HashMap<String,PresenterOwner> m_PresenterOwners=new HashMap<>();
    private final HashMap<String,NSSHostJoiner> m_LeavingJoiners=new HashMap<>();
    private final Object m_HDMIStopLock = new Object();
    /**
     * -1 means no reservation or no attached view. These HDMI fields are read and written under
     * m_HDMIStopLock.
     */
    private int m_HDMIReservedDirectRenderViewID = -1;
    private int m_HDMIAttachedSurfaceViewID = -1;
    private IInformWall m_HDMIAttachedSurfaceWall = null;
    private SurfaceView m_HDMIAttachedSurfaceView = null;
    private boolean m_HDMIReleasingDirectRenderCapacity = false;
    private final Object m_StopMirrorWaitersLock = new Object();
    /**
     * Keyed by job object identity. stopMirrorImpl registers an entry before dispatching the job.
     */
    private final HashMap<NSSOfferJob, CountDownLatch> m_StopMirrorWaiters = new HashMap<>();
    private final AtomicBoolean m_StopAllMirrorInProgress = new AtomicBoolean(false);
    HashMap<Integer, DisplayViewData> m_DisplayViewCache = new HashMap<Integer, DisplayViewData>();
    NSSServiceDelegate m_ServiceDelegate = null;

    public class DisplayViewData {
        public NSInformViewInform InformView = null;
        public LongPtr ViewHandle = null;

        /**
         * Private, so only NSSService creates these.
         */
        private DisplayViewData() {}
    }

    private ParkedHDMISurface parkHDMISurfaceIfOwned(final int viewID) {
        // No parking is attempted on this model; the result is always null.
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
            // Called outside m_HDMIStopLock, so the attached state may change meanwhile and is
            // checked again below.
            token = ownerWall.ParkSurfaceOfView(viewID);
        } catch (final RuntimeException e) {
            Logger.OutputLog(4, "[MATRIX] HDMIIn surface park failed viewID=" + viewID + " error=" + e);
            return null;
        }
        if (token == null) {
            return null;
        }
        synchronized (m_HDMIStopLock) {
            // Attached state is cleared only if it still names this view; a view attached in the
            // meantime is kept.
            if (m_HDMIAttachedSurfaceViewID == viewID) {
                m_HDMIAttachedSurfaceViewID = -1;
                m_HDMIAttachedSurfaceWall = null;
                m_HDMIAttachedSurfaceView = null;
            }
        }
        Logger.OutputLog(2,
                "[MATRIX] HDMIIn surface parked viewID=" + viewID + ", releasing the view before the camera close");
        // The token stays paired with the wall it was parked on.
        return new ParkedHDMISurface(ownerWall, token);
    }

    private static boolean pumpSurfaceMessages(
            final MainLooperAssistant.ConditionTester tester,
            final long deadlineMs) {
        // Only the main thread can dispatch its own queue, so any other caller gets false at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final AtomicBoolean pumpRunnable = new AtomicBoolean(false);
        final Runnable runnable = () -> pumpRunnable.set(true);
        // The posted runnable is the only thing that ends the wait below, which has no timeout of
        // its own. When the deadline has already passed the delay is 0; for example, a deadline
        // 500 ms ago gives 0.
        if (!mainHandler.postDelayed(
                runnable,
                Math.max(0L, deadlineMs - SystemClock.elapsedRealtime()))) {
            return false;
        }
        try {
            // True only when the condition held before both the deadline and the wake-up. If the
            // wake-up has fired or the time is up, the result is false even when the condition is
            // also true at that moment.
            return MainLooperAssistant.Wait(
                    () -> pumpRunnable.get() ||
                            SystemClock.elapsedRealtime() >= deadlineMs ||
                            tester.Test(),
                    -1) &&
                    !pumpRunnable.get() &&
                    SystemClock.elapsedRealtime() < deadlineMs &&
                    tester.Test();
        } catch (final RuntimeException exception) {
            Logger.OutputLog(
                    4,
                    "[SurfaceViewWait] message dispatch failed: " + exception);
            return false;
        } finally {
            // Removes the wake-up, so a wait that ended early leaves nothing queued on the main
            // thread.
            mainHandler.removeCallbacks(runnable);
        }
    }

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
            // The owner records the featureDT handle and generation at this moment.
            // retireCurrentFeaturePresentation later removes the entry only for this same joiner
            // object with a matching generation, or once it is disconnected.
            m_Presenters.put(joiner.JoinerID, joiner);
            m_PresenterOwners.put(
                    joiner.JoinerID,
                    new PresenterOwner(joiner, joiner.m_hFeatureDT, stateGeneration));
            // isProject mirrors whether any presenter is recorded.
            isProject = !m_Presenters.isEmpty();
            return true;
        }
    }

    private boolean releaseHDMIDirectRenderCapacityIfOwned(
            final int displayID,
            final String reason) {
        final int ownerDisplayID;
        synchronized (m_HDMIStopLock) {
            ownerDisplayID = m_HDMIReservedDirectRenderViewID;
            // A negative displayID releases whichever view holds the reservation. A non-negative
            // one releases only its own reservation.
            if ((ownerDisplayID == -1) ||
                    ((displayID >= 0) && (ownerDisplayID != displayID))) {
                Logger.OutputLog(
                        2,
                        "[MATRIX] HDMIIn direct capacity release skipped viewID=" +
                                displayID + " owner=" + ownerDisplayID + " reason=" + reason);
                return false;
            }
            // This flag keeps two releases from calling the manager at once. Every exit path below
            // clears it again.
            if (m_HDMIReleasingDirectRenderCapacity) {
                Logger.OutputLog(
                        2,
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
            Logger.OutputLog(
                    4,
                    "[MATRIX] HDMIIn direct capacity release deferred, manager null viewID=" +
                            ownerDisplayID + " reason=" + reason);
            return false;
        }
        try {
            manager.ReleaseDirectRenderSurfaceViewCapacity();
        } catch (final RuntimeException e) {
            Logger.OutputLog(
                    4,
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
            // Cleared only if the reservation is unchanged, so a reservation made during the
            // release survives.
            if (m_HDMIReservedDirectRenderViewID == ownerDisplayID) {
                m_HDMIReservedDirectRenderViewID = -1;
            }
            m_HDMIReleasingDirectRenderCapacity = false;
        }
        Logger.OutputLog(
                2,
                "[MATRIX] HDMIIn direct capacity released viewID=" +
                        ownerDisplayID + " reason=" + reason);
        return true;
    }

    /**
     * Rolls back only an acquisition still cached under the same inform object. An entry already
     * replaced by another acquisition is left untouched.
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
        // The view is released after leaving the lock.
        ReleaseDisplayView(request.incomingViewID);
    }

    /**
     * Case-sensitive substring match. A type containing " relay " (with spaces) is excluded even
     * if it also names one of the three, and null gives false.
     */
    public static boolean releasesOwnViewOnReplace(final String joinerType) {
        return joinerType != null &&
                (!joinerType.contains(" relay ") &&
                        (joinerType.contains("chromecast") ||
                                joinerType.contains("airplay") ||
                                joinerType.contains("miracast")));
    }

    /**
     * Caller must hold m_csJoiner. Passing an empty string clears the joiner's matrix audio entry.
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

    private void retireCurrentFeaturePresentation(
            final NSSHostJoiner joiner,
            final int stateGeneration) {
        synchronized (m_csJoiner) {
            final PresenterOwner owner = m_PresenterOwners.get(joiner.JoinerID);
            // Identity comparison, so a newer joiner object stored under the same ID is left
            // alone.
            if ((m_Presenters.get(joiner.JoinerID) == joiner) &&
                    (joiner.isDisconnected() ||
                            ((owner != null) &&
                                    (owner.joiner == joiner) &&
                                    (owner.generation == stateGeneration)))) {
                removePresenterBookkeepingLocked(joiner);
            }
            // Recomputed even when nothing was removed.
            isProject = !m_Presenters.isEmpty();
        }
    }

    private void scheduleDelayedJoinerLeaveCleanup(
            final String joinerId,
            final NSSHostJoiner joiner) {
        // Runs on the main thread after 2000 ms and is never canceled here. The joiner object is
        // passed along with its ID.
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
                2000);
    }

    private int stopAllMirrorImpl(final boolean irmOnly, final boolean stopHDMI) {
        // Surface waits are canceled before the busy check, so even a dropped call ends them.
        cancelSurfaceWait("Stop All");
        if (!m_StopAllMirrorInProgress.compareAndSet(false, true)) {
            Logger.OutputLog(
                    3,
                    "[MATRIX] StopAllMirror ignored - another StopAllMirror is in progress, " +
                            "dropped call excludeIOS:" + irmOnly + ", stopHDMI:" + stopHDMI);
            // Same busy code that stopMirrorImpl uses. The call is dropped, not queued.
            return -7;
        }
        try {
            final long startAtMs = System.currentTimeMillis();
            // Overall deadline for the whole pass; each stop waits between 3s and 10s of what remains.
            final long deadlineMs = startAtMs + 30000;
            final java.util.List<String> failedJoiners = new java.util.ArrayList<String>();
            // Joiners whose stop or leave is still pending; they are checked again at the end.
            final java.util.List<NSSHostJoiner> suspendDeferredJoiners = new java.util.ArrayList<NSSHostJoiner>();
            int stoppedCount = 0;
            int notStartedCount = 0;
            int notifiedCount = 0;
            int skippedCount = 0;
            // The first nonzero code wins; later failures are only logged and listed. The result
            // is 0 only when nothing failed.
            int firstError = 0;
            try {
                if (!waitForOfferJobIdle("before start", idleWaitMs(deadlineMs))) {
                    Logger.OutputLog(3,
                            "[MATRIX] StopAllMirror job still pending before start, continue with joiners: " + m_Joiners.size());
                }
                // Iterates a copy so joiners leaving during the long stop sequence do not disturb
                // the loop. Joiners that arrive later are not covered by this pass.
                final java.util.LinkedHashMap<String, Object> joinersSnapshot = new java.util.LinkedHashMap<String, Object>(m_Joiners);
                final int totalJoiners = joinersSnapshot.size();
                Logger.OutputLog(2, "[MATRIX] StopAllMirror total joiners: " + totalJoiners);
                int index = 0;
                boolean deadlinePassed = false;
                for (final Map.Entry<String, Object> entry : joinersSnapshot.entrySet()) {
                    final NSSHostJoiner joiner = (NSSHostJoiner) entry.getValue();
                    index++;
                    if (!deadlinePassed && System.currentTimeMillis() >= deadlineMs) {
                        deadlinePassed = true;
                        Logger.OutputLog(3,
                                "[MATRIX] StopAllMirror overall deadline " + 30000 + "ms exceeded at " + index + "/" + totalJoiners
                                        + ", remaining joiners get one attempt without idle wait or retry");
                    }
                    Logger.OutputLog(2,
                            "[MATRIX] StopAllMirror " + index + "/" + totalJoiners
                                    + " joiner:" + joiner.JoinerID
                                    + ", deviceType:" + joiner.JoinerDeviceType
                                    + ", displayID:" + joiner.DisplayID);

                    // Joiners of type 14 get a notification instead of a stop job, and only when
                    // irmOnly is false and their feature is running. A failed notification reports
                    // -10.
                    if (joiner.JoinerDeviceType == 14) {
                        if (!irmOnly && (joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue())) {
                            if (notifyTxScreenMirroring(joiner.JoinerID)) {
                                notifiedCount++;
                            } else {
                                Logger.OutputLog(3,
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
                    if ("stop or leave still pending".equals(reason)) {
                        suspendDeferredJoiners.add(joiner);
                        continue;
                    }
                    if (reason != null) {
                        skippedCount++;
                        Logger.OutputLog(2,
                                "[MATRIX] StopAllMirror skip " + index + "/" + totalJoiners
                                        + " joiner:" + joiner.JoinerID
                                        + ", displayID:" + joiner.DisplayID
                                        + ", reason:" + reason);
                        continue;
                    }
                    boolean attempted = false;
                    boolean failed = false;
                    // Sampled before the stop because stopMirrorImpl returns 0 without issuing a
                    // job when DisplayID < 0. That 0 is then counted as not started rather than
                    // stopped.
                    boolean displayIDUninitialized = (joiner.DisplayID < 0);
                    int ret = stopMirrorImpl(joiner, true, stopWaitMs(deadlineMs));
                    int retryCount = 0;
                    // Retry only while busy (-7), at most 3 times and before the deadline.
                    while (ret == -7 && retryCount < 3 && System.currentTimeMillis() < deadlineMs) {
                        if (!waitForOfferJobIdle(index + "/" + totalJoiners + " joiner:" + joiner.JoinerID, idleWaitMs(deadlineMs))) break;
                        retryCount++;
                        final String retryReason = alreadyStoppedReason(joiner);
                        if ("stop or leave still pending".equals(retryReason)) {
                            suspendDeferredJoiners.add(joiner);
                            ret = 0;
                            attempted = true;
                            break;
                        }
                        if (retryReason != null) {
                            Logger.OutputLog(2,
                                    "[MATRIX] StopAllMirror skip retry " + retryCount + " at " + index + "/" + totalJoiners
                                            + " joiner:" + joiner.JoinerID
                                            + ", displayID:" + joiner.DisplayID
                                            + ", reason:" + retryReason);
                            skippedCount++;
                            ret = 0;
                            attempted = true;
                            break;
                        }
                        Logger.OutputLog(2,
                                "[MATRIX] StopAllMirror retry " + retryCount + " at " + index + "/" + totalJoiners
                                        + " joiner:" + joiner.JoinerID + ", displayID:" + joiner.DisplayID);
                        // Sampled again because DisplayID can change while waiting for the offer
                        // job to go idle.
                        displayIDUninitialized = (joiner.DisplayID < 0);
                        ret = stopMirrorImpl(joiner, true, stopWaitMs(deadlineMs));
                    }
                    // The retry found the joiner still pending or already stopped. It is counted
                    // in the pending list or as skipped, never as stopped.
                    if (attempted) {
                        continue;
                    } else if (ret != 0) {
                        failed = true;
                    }

                    if (failed) {
                        final NSSOfferJob blocker = m_pOfferJob;
                        Logger.OutputLog(3,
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
                        Logger.OutputLog(3,
                                "[MATRIX] StopAllMirror not started at " + index + "/" + totalJoiners
                                        + " joiner:" + joiner.JoinerID
                                        + ", displayID<0, no stop job issued");
                    } else {
                        stoppedCount++;
                    }
                }
            } finally {
                // Runs in finally, so HDMI is stopped even when the joiner loop throws.
                if (stopHDMI) {
                    StopMedia("HDMI", -1);
                }
            }
            // Joiners still pending after the pass count as failed.
            for (final NSSHostJoiner joiner : suspendDeferredJoiners) {
                final String reason = alreadyStoppedReason(joiner);
                if ((reason == null) || "stop or leave still pending".equals(reason)) {
                    Logger.OutputLog(3,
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
            Logger.OutputLog(2,
                    "[MATRIX] StopAllMirror summary: stopped=" + stoppedCount
                            + " notStarted=" + notStartedCount
                            + " notified=" + notifiedCount
                            + " skipped=" + skippedCount
                            + " failed=" + failedJoiners.size()
                            + " failedIds=" + failedJoiners
                            + " elapsedMs=" + (System.currentTimeMillis() - startAtMs));
            return firstError;
        } finally {
            // Cleared in finally so an exception cannot block every later StopAllMirror call.
            m_StopAllMirrorInProgress.set(false);
        }
    }

    /**
     * Dispatches one StopFeature job and, when asked to, waits for it to finish.
     */
    private int stopMirrorImpl(final NSSHostJoiner joiner, final boolean handleCompatibility, final int waitTimeoutMs) {
        // Only one offer job may be in flight. -7 means busy, and StopAllMirror retries on that
        // code.
        if (m_pOfferJob != null) {
            return -7;
        }
        // No job is dispatched for a joiner that never got a display. The 0 returned here is what
        // StopAllMirror counts as not started.
        if (joiner.DisplayID < 0) {
            return 0;
        }
        final HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("JoinerID", joiner.JoinerID);
        // 2048 is passed through unchanged; every other feature ID is stopped as feature 1.
        args.put("FeatureID", (joiner.CurrentFeatureID != 2048) ? 1 : 2048);
        final NSSOfferJob stopJob = new NSSOfferJob();
        stopJob.Init("NSS_CMD_StopFeature", null, this);
        captureStopSessionForJob(stopJob, joiner.JoinerID, joiner);
        final CountDownLatch stopDone;
        if (handleCompatibility) {
            stopDone = new CountDownLatch(1);
            // The waiter is registered before DoJob, so a completion reported during DoJob already
            // finds its latch.
            synchronized (m_StopMirrorWaitersLock) {
                m_StopMirrorWaiters.put(stopJob, stopDone);
            }
        } else {
            stopDone = null;
        }
        m_pOfferJob = stopJob;
        stopJob.DoJob(args);
        // Without compatibility handling the caller gets 0 right after dispatch, not after the
        // stop has finished.
        if (!handleCompatibility) {
            return 0;
        }
        return waitForStopMirrorDone(joiner, stopJob, stopDone, waitTimeoutMs);
    }

    /**
     * Remaining time is clamped to 3000..10000 ms. For example, 25000 left gives 10000, 1200 left
     * gives 3000, and past the deadline it still gives 3000.
     */
    private static int stopWaitMs(final long deadlineMs) {
        final long remainingMs = deadlineMs - System.currentTimeMillis();
        return (int) Math.max(3000L, Math.min(10000L, remainingMs));
    }

    /**
     * The joiner object, featureDT handle and state generation that a presenter entry was recorded
     * with.
     */
    public static final class PresenterOwner {
        final NSSHostJoiner joiner;
        final long handle;
        final int generation;

        public PresenterOwner(final NSSHostJoiner joiner, final long handle, final int generation) {
            this.joiner = joiner;
            this.handle = handle;
            this.generation = generation;
        }
    }

    public static final class ParkedHDMISurface {
        final IInformWall owner;
        final Object token;

        public ParkedHDMISurface(final IInformWall owner, final Object token) {
            this.owner = owner;
            this.token = token;
        }
    }
}
