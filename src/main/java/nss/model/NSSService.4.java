package nss.model;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.MainLooperAssistant;

/**
 * NSSService manages the Joiners (connected clients) of the host and the InformWall window
 * that shows their content.
 */
public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController,
        PMJobDelegate, PMOperationExecutor, PMNotification {
    /**
     * raised with the list of newly admitted joiners
     */
    public NSSEvent JoinersEntered = new NSSEvent();
    /**
     * raised with the list of IDs of the leaving joiners
     */
    public NSSEvent JoinerLeaving = new NSSEvent();

    private final HashMap<Integer, String> m_LocalSourceViews = new HashMap<>();
    private boolean m_bRestoreStandbyWin = false;
    public NSInformWallManager m_InformWallManager = null;
    String m_AdminName = "";
    int m_ConferenceControlMode = 0;
    NSSActivity m_InformWallWindow = null;
    private volatile boolean m_InformWallParked = false;
    /**
     * Whether the InformWall window currently owns a usable Surface.
     */
    private final AtomicBoolean m_InformWallSurfaceReady = new AtomicBoolean(false);
    private volatile boolean m_InformWallParkInFlight = false;
    /**
     * True while the InformWall is being shown ahead of time by {@link #execPrewarmInformWall}.
     */
    private volatile boolean m_InformWallPrewarmLaunching = false;
    NSSActivity m_StandbyWindow = null;
    Class<?> m_InformWallWindowClass = null;
    private Object m_csJoiner = new Object();
    private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<String, Object>();
    /**
     * Latest admitted host session epoch per JoinerID; older native joins are ignored.
     */
    private final HashMap<String, Long> m_LatestHostSessionEpoch = new HashMap<String, Long>();
    private LinkedHashMap<String, Object> m_Presenters = new PresenterMap();
    private final HashMap<String, StopSessionToken> m_LatestStopSessions = new HashMap<String, StopSessionToken>();
    private final HashMap<String, StopSessionToken> m_StopFeatureCompletedJoiners = new HashMap<String, StopSessionToken>();
    private final HashMap<String, NSSHostJoiner> m_LeavingJoiners = new HashMap<String, NSSHostJoiner>();
    NSSEvent.EventHandler m_FeatureStatusChangedHandler = null;
    boolean m_WindowLaunching = false;
    NSSServiceDelegate m_ServiceDelegate = null;
    /**
     * Each joiner owns a single-thread executor so its commands run in arrival order;
     * independent joiners never block on each other.
     */
    private final Object matrixServiceToServerLock = new Object();
    private final HashMap<String, ExecutorService> matrixServiceToServerExecutors = new HashMap<String, ExecutorService>();

    public static final class SurfaceWaitRequest {
        final long generation;
        final String controller;
        final int featureID;
        final String outgoingJoiner;
        final int outgoingViewID;
        final NSSActivity activity;
        final IInformWall wall;
        boolean claimed;
        long deadlineMs;
        int incomingViewID = -1;
        Object incomingInform;
        long waitStartMs;
        boolean initializationSucceeded;
        volatile String canceled;

        public SurfaceWaitRequest(long generation, String controller, int featureID,
                                  NSSHostJoiner outgoingJoiner, NSSActivity activity, IInformWall wall) {
            this.generation = generation;
            this.controller = controller;
            this.featureID = featureID;
            // The joiner's ID and DisplayID are copied at construction, so later changes to the
            // joiner are not reflected here.
            this.outgoingJoiner = outgoingJoiner.JoinerID;
            this.outgoingViewID = outgoingJoiner.DisplayID;
            this.activity = activity;
            this.wall = wall;
        }
    }

    /**
     * The token keeps the joiner object so that matches can be made by identity rather than by ID
     * alone.
     */
    public static final class StopSessionToken {
        final String joinerId;
        final NSSHostJoiner joiner;
        final long handle;
        final int generation;
        long completedAtMs;

        public StopSessionToken(String joinerId, NSSHostJoiner joiner, long handle, int generation) {
            this.joinerId = joinerId;
            this.joiner = joiner;
            this.handle = handle;
            this.generation = generation;
        }
    }

    private boolean execJoinerLeave(String joinerID, int epoch, NSSHostJoiner expected, boolean allowDuringStopLeaving) {
        Logger.OutputLog(2, "[MATRIX]" + " NSSService.execJoinerLeave: " + "id: " + joinerID);

        NSSHostJoiner joiner = null;
        boolean matchingTail;

        synchronized (m_csJoiner) {
            joiner = (NSSHostJoiner) m_Joiners.get(joinerID);
            // A leave counts only for the exact joiner object it was issued for. If the ID has
            // since been re-admitted with a new object, the leave is stale and is dropped without
            // touching the newer joiner.
            if (joiner == null || joiner != expected) {
            // Joiner has already left, or a different joiner object is current
                if (joiner != null && joiner != expected) {
                    Logger.OutputLog(3,
                            "Ignoring stale leave for joiner " + joinerID
                            + ": a different joiner object is current (expected="
                            + System.identityHashCode(expected)
                            + ", current=" + System.identityHashCode(joiner) + ").");
                }
                return false;
            }

            // The leave goes on only when the caller allows it during a stop-leave and
            // m_LeavingJoiners holds this same object. The decision is made under the lock, but
            // the work after it runs outside the lock.
            matchingTail = allowDuringStopLeaving && m_LeavingJoiners.get(joinerID) == joiner;
            if (!matchingTail) {
                Logger.OutputLog(2, "[MATRIX] execJoinerLeave already leaving, id:" + joinerID);
            }
        }
        if (!matchingTail) {
            return false;
        }
        tryFinalizeSuccessfulStopLeave(joinerID, joiner, joiner.onConfirmedLeave());
        if(this.m_ConferenceControlMode == 1)//mode 1
        {
            // When the admin leaves in mode 1, every mirror is stopped and the mode falls back to
            // 0. Each other joiner is then told to return to normal.
            if (m_AdminName.equals(joinerID)) {
                StopAllMirror();
                setConferenceControlMode(0);
                HashMap<String, Object> request = new HashMap<String, Object>();
                // The joiner is not removed from m_Joiners here, so the snapshot still holds the
                // leaving ID and it must be skipped. Iterating a copy keeps SendCMD2Joiner calls
                // outside m_csJoiner.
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

                // Only joiners with RoleType 3 receive RemoveJoiner, but the loop logs every other
                // joiner, whatever its role.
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
        // Removal from the joiner tables is left to the delayed cleanup, so the entry stays
        // visible until that cleanup runs.
        scheduleDelayedJoinerLeaveCleanup(joinerID, joiner);

        return true;
    }

    /**
     * Admits a new joiner, replacing any previous joiner object registered under the same ID
     * unless a newer host session epoch has already been admitted.
     */
    private void execJoinerNew(HashMap<String, Object> param, long hostSessionEpoch) {
        String joinerDeviceName = "";
        // Missing keys fall back to empty strings, role 0, feature 0 and device type 4. A numeric
        // value stored as anything other than Integer makes its (int) cast throw
        // ClassCastException.
        if (param.get("UserName") != null)
            joinerDeviceName = (String) param.get("UserName");

        String joinerID = "";
        // A missing JoinerID leaves the key as "", and that empty ID is then used like any other
        // key.
        if ((String) param.get("JoinerID") != null)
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
        Logger.OutputLog(2, "[MATRIX]" + " NSSService.execJoinerNew: "
                + "id: " + joinerID + " name: " + joinerDeviceName
                + ", role: " + iJoinerRoleType + ", devType: "
                + iJoinerDevType + ", defFeature: " + iJoinerDefFeature
                + ", ipAddress: " + sIPAddress);


        synchronized (m_csJoiner){
            Long latest = m_LatestHostSessionEpoch.get(joinerID);
            // An epoch equal to the latest one is rejected as well, so a duplicate delivery of the
            // same join is dropped.
            if (latest != null && hostSessionEpoch <= latest.longValue()) {
                Logger.OutputLog(3,
                        "Ignoring delayed native join for " + joinerID
                        + ", epoch:" + hostSessionEpoch + ", latest:" + latest);
                return;
            }
            previous = (NSSHostJoiner) m_Joiners.get(joinerID);
        }
        //create NSSHostJoiner instance for installation
        int origin = param.get("JoinerOrigin") instanceof Integer ? (int) param.get("JoinerOrigin") : 0;
        if (origin != 1 && origin != 2 && origin != 3) origin = 0;
        final NSSHostJoiner info = new NSSHostJoiner(this, hostSessionEpoch, origin);
        info.JoinerID = joinerID;
        info.RoleType = iJoinerRoleType;
        info.UserName = joinerDeviceName;
        info.DefaultFeature = iJoinerDefFeature;
        info.JoinerDeviceType = iJoinerDevType;
        info.IPAddress = sIPAddress;
        info.FeatureStatusChanged.AddHandler(m_FeatureStatusChangedHandler);
        if (previous != null)
        {
            // retire the joiner object previously registered under this ID
            previous.onConfirmedLeave();
            previous.FeatureStatusChanged.RemoveHandler(m_FeatureStatusChangedHandler);
        }
        int superseded;
        synchronized (m_csJoiner) {
            Long latest = m_LatestHostSessionEpoch.get(joinerID);
            // The epoch is checked again because another join for this ID may have been admitted
            // while the new object was being built outside the lock.
            if (latest != null && hostSessionEpoch <= latest.longValue()) {
                Logger.OutputLog(3,
                        "Ignoring superseded native join for " + joinerID
                        + ", epoch:" + hostSessionEpoch + ", latest:" + latest);
                return;
            }
            m_LatestHostSessionEpoch.put(joinerID, hostSessionEpoch);
            // Only stop-session tokens tied to the replaced object are dropped. Tokens that belong
            // to other objects stay in place.
            forgetStopSessionForJoinerLocked(previous);
            // The leaving entry is cleared so that a pending stop-leave for the replaced object no
            // longer matches.
            superseded = m_LeavingJoiners.remove(joinerID) == null ? 0 : 1;
            m_Joiners.put(joinerID, info);
        }
        if (superseded != 0) {
            Logger.OutputLog(2, "[MATRIX] execJoinerNew cleared stale leaving state, id:" + joinerID);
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
            // The new joiner is already in m_Joiners, so a newcomer with RoleType 3 also receives
            // AddJoiner for itself.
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
                        // The 3000 ms delay runs on a fresh thread, so this method never blocks.
                        // Any exception in the loop is only logged, and the remaining presenters
                        // are skipped.
                        Thread.sleep(3000);
                        Iterator iter2 = m_Presenters.entrySet().iterator();
                        while (iter2.hasNext()) {
                            Map.Entry<String, Object> entry2 = (Map.Entry<String, Object>) iter2.next();

                            NSSHostJoiner value=(NSSHostJoiner)entry2.getValue();
                            HashMap<String, Object> ShareParam = new HashMap<String, Object>();
                            ShareParam.put("Presenter", entry2.getKey());
                            ShareParam.put("FeatureName",FeatureID2Name(value.CurrentFeatureID));
                            SendCMD2Joiner(info.JoinerID, "UpdateAdmUIPlay", ShareParam);
                            Logger.OutputLog(1, "CMD_UpdateAdmUIPlay send to joiner =" + info.JoinerID + ", JoinerID =" + entry2.getKey() + "JoinerRoleType=" + info.RoleType);

                        }
                    }
                    catch(Exception e)
                    {
                        Logger.OutputLog(1, e+"NewJoinerID refresh presenter errorJoinerID ="+info.JoinerID);

                    }
                }
            }).start();
        }
        Logger.OutputLog(2, "Pc2TvServer.execOnJoinerNew - joiner name:" + joinerID + ", type:" + info.RoleType + ", user name:" + info.UserName);
        //attach the playback controller for this joiner

        PMPlaybackController playbackController = null;
        playbackController = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joinerID);
        playbackController.SetGUIDelegate(info);
        info.JoinerPBC = playbackController;

        ArrayList<NSSHostJoiner> joinerInfoList = new ArrayList<NSSHostJoiner>();
        joinerInfoList.add(info);
        JoinersEntered.Raise(this, joinerInfoList);

        // Device type 10 sends the collab-spot broadcast, and only when a current activity exists
        // to supply a context.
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
        // Prewarming happens only from a fully cold state: no window, and no launch under way.
        if (m_InformWallWindow != null || m_WindowLaunching) {
            Logger.OutputLog(2,
                    "NSSService.execPrewarmInformWall - skipped, InformWall already present or launching");
            return;
        }
        final NSInformWallManager manager = m_InformWallManager;
        if (manager == null || manager.GetInformViewCount() > 0) {
            Logger.OutputLog(2,
                    "NSSService.execPrewarmInformWall - skipped, display view already in use");
            return;
        }
        Logger.OutputLog(2,
                "NSSService.execPrewarmInformWall - warming InformWall");
        // The flag is cleared in finally, so it cannot stay set if ShowInformWall throws.
        m_InformWallPrewarmLaunching = true;
        boolean shown;
        try {
            shown = ShowInformWall();
        } finally {
            m_InformWallPrewarmLaunching = false;
        }
        if (!shown) {
            Logger.OutputLog(3,
                    "NSSService.execPrewarmInformWall - ShowInformWall failed; leaving cold path in place");
            return;
        }
        // A source may have claimed a view while the wall was being shown. In that case the wall
        // stays presented and only leaves its prewarm mode.
        if (m_InformWallManager.GetInformViewCount() > 0) {
            Logger.OutputLog(2,
                    "NSSService.execPrewarmInformWall - source claimed the wall during prewarm; leaving it active");
            MainLooperAssistant.RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    leaveInformWallPrewarmPresentation();
                }
            });
            return;
        }

        MainLooperAssistant.RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                NSInformWallManager current = m_InformWallManager;
                // This check repeats on the main thread because a claim can arrive between posting
                // this runnable and running it.
                if (current != null && current.GetInformViewCount() > 0) {
                    Logger.OutputLog(2,
                            "NSSService.execPrewarmInformWall - source claimed the wall before parking; leaving it active");
                    leaveInformWallPrewarmPresentation();
                    return;
                }
                ParkInformWallActivity();
            }
        });
    }

    private void execReleaseDisplayView(int displayViewID) {
        Logger.OutputLog(2, "execReleaseDisplayView enter");
        ReleaseDisplayHelper releaseDisplayHelper = new ReleaseDisplayHelper(this, m_InformWallManager);
        releaseDisplayHelper.ReleaseDisplayView(displayViewID);
        // The wall is parked only once its last view is released. UpdateAirViewStatus runs only in
        // that case.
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
        // Resuming needs both the parked window and its class to build the reorder intent.
        if (m_InformWallWindow == null || m_InformWallWindowClass == null)
            return false;
        if (m_InformWallParkInFlight) {
            long waitStartMs = SystemClock.elapsedRealtime();
            // The wait lasts at most 1000 ms. The flag is then forced to false even on a timeout,
            // so the resume goes ahead anyway.
            boolean drained = MainLooperAssistant.Wait(() -> !m_InformWallParkInFlight, 1000);
            m_InformWallParkInFlight = false;
            Logger.OutputLog(2, new StringBuilder()
                    .append("[PARK] execResumeParkedInformWall waited ")
                    .append(SystemClock.elapsedRealtime() - waitStartMs)
                    .append(" ms for the in-flight park to settle").append(drained ? "" : " (timeout, Surface kept)")
                    .toString());
        }
        // Surface readiness is read before the reorder. If a Surface is already attached, no wait
        // follows.
        boolean needSurfaceCallback = !m_InformWallSurfaceReady.get();
        Logger.OutputLog(2, "NSSService.execResumeParkedInformWall - reusing InformWall"
                + ", needSurface=" + needSurfaceCallback);
        // Whether the standby window was active is recorded so it can be brought back later.
        m_bRestoreStandbyWin = m_StandbyWindow != null && m_StandbyWindow.IsActive();
        try {
            Intent it = new Intent(m_InformWallWindow, m_InformWallWindowClass);
            // REORDER_TO_FRONT brings the existing InformWall instance forward instead of starting
            // a new one.
            it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            m_InformWallWindow.startActivity(it);
        } catch (Exception e) {
            Logger.OutputLog(4, "NSSService.execResumeParkedInformWall - reorder failed: " + e);
            return false;
        }
        if (needSurfaceCallback) {
            // If no Surface arrives within 5000 ms, the method returns false and the wall stays
            // marked as parked.
            if (!MainLooperAssistant.Wait(m_InformWallSurfaceReady, 5000)) {
                Logger.OutputLog(4, "NSSService.execResumeParkedInformWall - timed out waiting for surface");
                return false;
            }
        }
        // The window can be cleared while the Surface is awaited, so it is checked again before
        // the parked flag is dropped.
        if (m_InformWallWindow == null) {
            return false;
        }
        m_InformWallParked = false;
        return true;
    }

    /**
     * The caller must hold m_csJoiner. Tokens match by object identity, so an entry owned by a
     * newer joiner with the same ID survives. A null joiner does nothing.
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
        // One executor is created per joiner ID on first use and reused for every later call with
        // that ID. Nothing here removes it.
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
        // Example: a deadline 20000 ms away gives 16000, 5000 ms away gives 5000, and a deadline
        // already past gives 0. The clamp keeps the int cast in range.
        return (int) Math.max(0L, Math.min(16000L, deadline - System.currentTimeMillis()));
    }

    private boolean isCurrentHostSession(String joinerID, NSSHostJoiner expected) {
        synchronized (m_csJoiner) {
            // A session is current only if its epoch is positive and the registered object is this
            // exact instance.
            return expected != null && expected.HostSessionEpoch > 0 && m_Joiners.get(joinerID) == expected;
        }
    }

    private boolean isExternalMirrorPlayMediaController(String controllerName) {
        // Names must match exactly, and null gives false.
        return controllerName != null
                && (controllerName.equals("PBC_ConferenceServiceAirplay")
                        || controllerName.equals("PBC_ConferenceServiceChromecast")
                        || controllerName.equals("PBC_ConferenceMiracastRTSP"));
    }

    /**
     * Static and volatile, so the value is shared across all instances and read without a lock.
     */
    private static volatile boolean sMultiViewAudio;

    public static boolean isMultiViewAudioEnabled() {
        return sMultiViewAudio;
    }

    private LinkedHashMap<String, Object> joinersSnapshot() {
        synchronized (m_csJoiner) {
            // The copy keeps insertion order, and callers can iterate it without holding
            // m_csJoiner.
            return new LinkedHashMap<String, Object>(m_Joiners);
        }
    }

    private void leaveInformWallPrewarmPresentation() {
        NSSActivity window = m_InformWallWindow;
        if (window != null) {
            window.LeavePrewarmPresentation();
        }
    }

    private int localSourceViewLocked(String sourceID) {
        // This is a linear scan that returns the first view ID mapped to the source, or -1 if
        // there is none. If several views map to the same source, HashMap order decides which one
        // is returned.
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
}
