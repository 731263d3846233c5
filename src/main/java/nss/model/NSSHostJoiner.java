/*
 * Tracks one conference joiner on the host side: its identity and source metadata, its peer event
 * subscriptions, and the lifecycle of its single screen-mirror feature (Desktop or DesktopCopy).
 * Feature callbacks from the playback layer are checked under the service's shared joiner-state
 * lock, turned into FeatureTransition records and queued. A drain on the Android main looper
 * dispatches them and raises FeatureStatusChanged with the old state, new state and generation. A
 * generation counter, bumped whenever a feature registers or the joiner leaves, lets queued work
 * from an older session be dropped or retired instead of announced. Callers off the main thread
 * block until their transition is dispatched, and onConfirmedLeave resets everything to None.
 */
package nss.model;

import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMDefs;
import nss.translator.PMPlayer.PMPBCGUIDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.utils.Converter;
import nss.utils.Logger;
import nss.utils.PMSyncEvent;

/**
 * Mutable feature state is read and written under m_Service.joinerStateLock(), while events and
 * service callbacks are raised after the lock is released.
 */
public class NSSHostJoiner implements PMPBCGUIDelegate {
    /**
     * One queued feature state change: terminal marks a stop or exit, and obsolete marks a stop
     * for a handle that is no longer the active one.
     */
    public static final class FeatureTransition {
        final long handle;
        final int generation;
        final int oldState;
        final int newState;
        final boolean terminal;
        final boolean obsolete;
        /**
         * Unmodifiable copy of the playback dictionary, kept only for running transitions; null
         * otherwise.
         */
        final Map<String,Object> info;
        /**
         * Set only when the caller is off the main thread; the drain notifies it after dispatch so
         * the caller can stop waiting.
         */
        final PMSyncEvent finished;

        public FeatureTransition(long handle, int generation, int oldState,
                int newState, boolean terminal, boolean obsolete,
                Map<String,Object> info, PMSyncEvent finished) {
            this.handle = handle;
            this.generation = generation;
            this.oldState = oldState;
            this.newState = newState;
            this.terminal = terminal;
            this.obsolete = obsolete;
            this.info = info;
            this.finished = finished;
        }
    }

    /**
     * Values captured by onConfirmedLeave before it resets state and bumps the generation.
     */
    public static final class FeatureSession {
        final long handle;
        final int generation;
        final int state;

        public FeatureSession(long handle, int generation, int state) {
            this.handle = handle;
            this.generation = generation;
            this.state = state;
        }
    }

    public NSSEvent FeatureStatusChanged;

    public String JoinerID;
    public String UserName;
    public int RoleType;
    public int JoinerDeviceType;
    public int CurrentFeatureID;
    public int DefaultFeature;
    public String CurrentVSrcType;
    public String CurrentVSrcUID;
    public PMPlaybackController JoinerPBC;
    public int DisplayID;          // DisplayID reported when the feature starts running, -1 when none
    public long LastPresentTime;   // System.currentTimeMillis() when the feature last entered running
    public String IPAddress;
    public boolean isOccupyingCamera;

    NSSService                  m_Service;
    /**
     * Feature state value from NSSFeature.FeatureState, guarded by the joiner-state lock.
     */
    private int                 m_FeatureStatue;
    private boolean             m_Disconnected;
    /**
     * Incremented by each feature registration and by onConfirmedLeave, so a transition whose
     * generation no longer matches is stale.
     */
    private int                 m_StateGeneration;
    /**
     * True only until the first feature registers; it lets a running callback with no prior
     * BeforeFeatureStart register the feature once.
     */
    private boolean             m_BootstrapAvailable;
    /**
     * Generation assigned to each registered feature handle; an entry is removed when that handle
     * stops, or when the joiner leaves.
     */
    private final java.util.HashMap<Long, Integer> m_FeatureGenerations =
            new java.util.HashMap<>();
    /**
     * FIFO of transitions waiting for the main-thread drain, guarded by the joiner-state lock.
     */
    private final java.util.ArrayDeque<FeatureTransition> m_PendingFeatureTransitions =
            new java.util.ArrayDeque<>();
    /**
     * True from the moment a drain is posted until a drain finds the queue empty, so at most one
     * post is outstanding per batch.
     */
    private boolean             m_FeatureDrainScheduled;
    /**
     * Reentrancy guard: if dispatch raises an event whose handler queues another transition, the
     * nested drain returns and the outer loop picks that transition up.
     */
    private boolean             m_FeatureDrainRunning;
    long                        m_hFeatureDT;       //Only one feature running concurrently for now
    boolean                     m_bObserveJoinerStatus;  //If listen to JoinersEntered/JoinerLeaving now
    NSSEvent.EventHandler       m_HandlerJoinerEnter;
    NSSEvent.EventHandler       m_HandlerJoinerLeave;
    public final long           HostSessionEpoch;
    public final int            JoinerOrigin;

    public  int FeatureStatus(){ synchronized (m_Service.joinerStateLock()) { return m_FeatureStatue;  } }

    /**
     * Sets the state directly, without touching the handle or generation, and announces the change
     * with the current generation.
     */
    public void setFeatureStatus(int status) {
        int old;
        int generation;
        synchronized (m_Service.joinerStateLock()) {
            old = m_FeatureStatue;
            // An unchanged status raises no event.
            if (old == status) {
                return;
            }
            m_FeatureStatue = status;
            generation = m_StateGeneration;
        }
        // Raised outside the lock so handlers can call back into this object without deadlock.
        raiseFeatureStatusChanged(old, status, generation);
    }

    /**
     * Comparing on the literal keeps a null CurrentVSrcType from throwing.
     */
    public boolean IsIncomingRelaySource() {
        return "RELAY".equals(CurrentVSrcType) || "HDMI".equals(CurrentVSrcType);
    }

    public void ClearSourceMetadata() {
        CurrentVSrcType = "";
        CurrentVSrcUID = "";
    }

    public boolean isDisconnected() {
        synchronized (m_Service.joinerStateLock()) { return m_Disconnected; }
    }

    public int stateGeneration() {
        synchronized (m_Service.joinerStateLock()) { return m_StateGeneration; }
    }

    /**
     * Unknown names map to 0, the same value used when no feature is set; for example
     * "PM_Feature_Cam" gives 2 and "PM_Feature_AudioInputOutput" gives 4096.
     */
    private int FeatureName2ID(String strFeature) {
        int val = 0x00;

        if ( strFeature.equals("PM_Feature_Desktop"))
            val = 1;
        else if (strFeature.equals("PM_Feature_Cam"))
            val = 2;
        else if (strFeature.equals("PM_Feature_AudioInputOutput"))
            val = 4096;
        else if (strFeature.equals("PM_Feature_DesktopCopy"))
            val = 2048;

        return val;
    }

    /**
     * Handlers receive an ArrayList of three Integers in this order: old state, new state,
     * generation.
     */
    private void raiseFeatureStatusChanged(int oldState, int newState, int generation) {
        java.util.ArrayList<Object> args = new java.util.ArrayList<>();
        args.add(Integer.valueOf(oldState));
        args.add(Integer.valueOf(newState));
        args.add(Integer.valueOf(generation));
        FeatureStatusChanged.Raise(this, args);
    }

    /**
     * Caller must hold the joiner-state lock; it starts a new generation for hDT and puts the
     * state at Preparing without raising any event.
     */
    private int registerFeatureLocked(String strFeatureName, long hDT) {
        int generation = ++m_StateGeneration;
        m_hFeatureDT = hDT;
        m_FeatureGenerations.put(hDT, generation);
        CurrentFeatureID = FeatureName2ID(strFeatureName);
        m_FeatureStatue =
                NSSFeature.FeatureState.kNSSServer_FeatureState_Preparing.getValue();
        m_BootstrapAvailable = false;
        return generation;
    }

    public NSSHostJoiner(NSSService ref) {
        this(ref, 0L);
    }

    public NSSHostJoiner(NSSService ref, long hostSessionEpoch) {
        this(ref, hostSessionEpoch, 0);
    }

    /**
     * The shorter constructors pass hostSessionEpoch 0 and origin 0; origin 0 is not one of the
     * cast origins, so bootstrap never applies to such joiners.
     */
    public NSSHostJoiner(NSSService ref, long hostSessionEpoch, int origin) {
        FeatureStatusChanged    = new NSSEvent();
        m_FeatureStatue         = NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue();
        m_Disconnected          = false;
        m_StateGeneration       = 0;
        m_BootstrapAvailable    = true;
        m_FeatureDrainScheduled = false;
        m_FeatureDrainRunning   = false;
        m_hFeatureDT            = 0;
        m_bObserveJoinerStatus  = false;
        m_HandlerJoinerEnter    = null;
        m_HandlerJoinerLeave    = null;
        HostSessionEpoch        = hostSessionEpoch;
        JoinerOrigin            = origin;
        RoleType                = 0;
        DefaultFeature          = 0;
        JoinerDeviceType        = 4;
        isOccupyingCamera       = false;

        CurrentVSrcType     = "";
        CurrentVSrcUID      = "";
        JoinerPBC           = null;
        DisplayID           = -1;
        LastPresentTime     = 0;
        IPAddress           = "";

        m_Service           = ref;

        // The handlers are built once and kept, so ObserveJoinerStatus can remove exactly the
        // instances it added.
        final NSSHostJoiner self = this;
        m_HandlerJoinerEnter = new NSSEvent.EventHandler(){
            @Override
            public void OnEvent(Object sender, Object args) {
                self.OnJoinersEntered(sender, args);
            }
        };
        m_HandlerJoinerLeave = new NSSEvent.EventHandler(){
            @Override
            public void OnEvent(Object sender, Object args) {
                self.OnJoinerLeaving(sender, args);
            }
        };
    }

    /**
     * Unhooks the service events only if they are still hooked, since removing a handler that was
     * never added is not needed.
     */
    @Override
    public void finalize() throws Throwable {
        if ( m_bObserveJoinerStatus ) {
            m_Service.JoinersEntered.RemoveHandler(m_HandlerJoinerEnter);
            m_Service.JoinerLeaving.RemoveHandler(m_HandlerJoinerLeave);
            m_HandlerJoinerEnter      = null;
            m_HandlerJoinerLeave      = null;
        }

        FeatureStatusChanged        = null;

        super.finalize();
    }

    /**
     * Handlers are added only on a false-to-true change and removed only on true-to-false, so
     * repeated calls with the same value never register twice.
     */
    public void ObserveJoinerStatus(boolean bObserve)
    {
        if ( bObserve && !m_bObserveJoinerStatus ) {
            m_Service.JoinersEntered.AddHandler(m_HandlerJoinerEnter);
            m_Service.JoinerLeaving.AddHandler(m_HandlerJoinerLeave);
        }

        if ( !bObserve && m_bObserveJoinerStatus ) {
            m_Service.JoinersEntered.RemoveHandler(m_HandlerJoinerEnter);
            m_Service.JoinerLeaving.RemoveHandler(m_HandlerJoinerLeave);
        }

        m_bObserveJoinerStatus = bObserve;
    }

    /**
     * Tells this joiner's peer to add the joiner; nothing is sent when the conference host has no
     * playback controller for JoinerID.
     */
    public void OnJoinersEntered(Object sender, Object args) {
        PMConferenceHost  host  = PMConferenceHost.defaultConferenceHost();
        PMPlaybackController    pbc     = host.GetJoinerPBC(JoinerID);

        if ( pbc == null )
            return;

        java.util.HashMap<String, Object> dict = new java.util.HashMap<String,Object>();
        dict.put("JoinerID",JoinerID);
        pbc.IssueCommand2Peer("AddJoiner", dict, null, 0);
    }

    /**
     * Same lookup as OnJoinersEntered, but sends "RemoveJoiner".
     */
    public void OnJoinerLeaving(Object sender, Object args) {
        PMConferenceHost  host  = PMConferenceHost.defaultConferenceHost();
        PMPlaybackController    pbc     = host.GetJoinerPBC(JoinerID);

        if ( pbc == null )
            return;

        java.util.HashMap<String, Object> dict = new java.util.HashMap<String,Object>();
        dict.put("JoinerID",JoinerID);
        pbc.IssueCommand2Peer("RemoveJoiner", dict, null, 0);
    }

    //For Video Playback status
    @Override
    public void OnPBCStatusChanged(long hDT, int newStatus, HashMap<String, Object> dict) {
        int kState_Stopped = PMDefs.PMState.kState_Stopped.getValue();
        int kState_Exit    = PMDefs.PMState.kState_Exit.getValue();

        // Only an exit ends the joiner; any other playback status is ignored here.
        if (kState_Exit == newStatus) {
            if (m_Service != null) {
                m_Service.finalizeJoinerLeave(this, "PBC kState_Exit");
            }
        }
    }

    /**
     * Requires JoinerPBC to be set; the command is sent with an empty parameter map.
     */
    public boolean SendVideoKeyFrame() {
        Logger.OutputLog(Log.VERBOSE,"Joiner, " + JoinerID + " SendVideoKeyFrame.");

        java.util.HashMap<String, Object> dict = new java.util.HashMap<String,Object>();
        return this.JoinerPBC.Command("PM_VS_CMD_RequestKeyFrame", dict, null);
    }

    @Override
    public void OnFeatureStatusChanged(String featureName, long hDT, int newStatus, HashMap<String, Object> dict) {
        // Only the two screen-mirror features are tracked; any other feature name is ignored.
        if ( !featureName.equals("PM_Feature_Desktop") &&
                !featureName.equals("PM_Feature_DesktopCopy")) {
            return;
        }
        HandleScreenMirrorFeature(featureName, hDT, newStatus, dict);
    }

    @Override
    public void OnFeatureRequirementChanged(String featureName, int typeOfChange, int value) {
    }

    /**
     * Every feature is allowed to start.
     */
    @Override
    public boolean CanFeatureStart(String featureName) {
        return true;
    }

    @Override
    public void BeforeFeatureStart(String strFeatureName, long hDT)
    {
        // Same feature filter as OnFeatureStatusChanged, so other features never register a
        // handle.
        if (!strFeatureName.equals("PM_Feature_Desktop") &&
                !strFeatureName.equals("PM_Feature_DesktopCopy")) {
            return;
        }
        int oldState;
        int generation;
        synchronized (m_Service.joinerStateLock()) {
            // Registration is skipped for a joiner that is no longer current, is leaving, has
            // disconnected, or for a zero handle.
            if (!m_Service.isCurrentJoinerLocked(this)
                    || m_Service.isJoinerLeavingLocked(this)
                    || m_Disconnected || hDT == 0) return;
            oldState = m_FeatureStatue;
            generation = registerFeatureLocked(strFeatureName, hDT);
        }
        int preparing = NSSFeature.FeatureState.kNSSServer_FeatureState_Preparing.getValue();
        // Preparing is announced only when the state actually changed, for example None to
        // Preparing; a joiner already Preparing raises nothing.
        if (oldState != preparing) raiseFeatureStatusChanged(oldState, preparing, generation);
    }

    private boolean isCastBootstrapOrigin() {
        return JoinerOrigin == 1 || JoinerOrigin == 2 || JoinerOrigin == 3;
    }

    /**
     * Accepts only Integer, Long or Short values from 0 to Integer.MAX_VALUE: Long 5 gives 5,
     * while Long -1, Long 3000000000 or a Double give null.
     */
    private static Integer bootstrapDisplayId(Map<String, Object> dict) {
        Object raw = dict == null ? null : dict.get("DisplayID");
        if (!(raw instanceof Integer) && !(raw instanceof Long) && !(raw instanceof Short)) {
            return null;
        }
        long value = ((Number) raw).longValue();
        if (value < 0L || value > Integer.MAX_VALUE) return null;
        return (int) value;
    }

    public void HandleScreenMirrorFeature(
            String strFeatureName,
            long hDT,
            int newState,
            HashMap<String,Object> dict)
    {
        // Stopped and Exit are both treated as a stop; every other playback state is ignored.
        boolean running = newState == PMDefs.PMState.kState_Running.getValue();
        boolean paused  = newState == PMDefs.PMState.kState_Paused.getValue();
        boolean stopped = newState == PMDefs.PMState.kState_Stopped.getValue()
                || newState == PMDefs.PMState.kState_Exit.getValue();
        if (!running && !paused && !stopped) return;

        // On the main thread there is no barrier and the queue is drained inline; on any other
        // thread the caller waits until the main-thread drain has handled this transition.
        PMSyncEvent barrier = Looper.getMainLooper().getThread() == Thread.currentThread()
                ? null : new PMSyncEvent();
        // Copied before taking the lock, so later changes to the caller's map do not reach the
        // dispatched transition.
        Map<String,Object> snapshot = running && dict != null
                ? Collections.unmodifiableMap(new HashMap<>(dict)) : null;
        boolean drain = false;
        synchronized (m_Service.joinerStateLock()) {
            if (!m_Service.isCurrentJoinerLocked(this)
                    || m_Service.isJoinerLeavingLocked(this)
                    || m_Disconnected) {
                return;
            }
            int generation = m_StateGeneration;
            int oldState = m_FeatureStatue;
            int nextState;
            // Bootstrap: a running Desktop callback for a cast-origin joiner (1, 2 or 3) that
            // arrives before any BeforeFeatureStart, while everything is still at its initial
            // values, registers the feature here instead.
            if (running && m_hFeatureDT == 0
                    && hDT != 0
                    && m_BootstrapAvailable
                    && generation == 0
                    && m_FeatureGenerations.isEmpty()
                    && m_PendingFeatureTransitions.isEmpty()
                    && m_FeatureStatue == NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()
                    && CurrentFeatureID == 0
                    && DisplayID == -1
                    && isCastBootstrapOrigin()
                    && "PM_Feature_Desktop".equals(strFeatureName)
                    && m_Service.isCurrentJoinerSessionLocked(this)) {
                // A bootstrap without a valid DisplayID is refused before any state changes, and
                // nothing is queued.
                Integer bootstrapId = bootstrapDisplayId(snapshot);
                if (bootstrapId == null) {
                    Logger.OutputLog(Log.DEBUG, "Cast feature bootstrap rejected: invalid DisplayID"
                            + " origin:" + JoinerOrigin
                            + " joiner:" + JoinerID);
                    return;
                }
                // After registration the handle matches and the generation equals the new one, so
                // the block below records this running state.
                generation = registerFeatureLocked(strFeatureName, hDT);
                DisplayID = bootstrapId;
                Logger.OutputLog(Log.VERBOSE, "Cast feature bootstrapped origin:" + JoinerOrigin
                        + " joiner:" + JoinerID
                        + " handle:0x" + Long.toHexString(hDT)
                        + " generation:" + generation
                        + " DisplayID:" + bootstrapId);
            }
            boolean obsolete;
            // A callback for the active handle updates the state at once: running becomes Running,
            // paused becomes Suspend, and a stop becomes None.
            if (m_hFeatureDT == hDT && hDT != 0) {
                Integer activeGeneration = m_FeatureGenerations.get(hDT);
                // A handle re-registered under a newer generation, or already removed, is stale
                // and produces no transition.
                if (activeGeneration == null || activeGeneration != generation) {
                    return;
                }
                nextState = running
                        ? NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()
                        : paused
                        ? NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue()
                        : NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue();
                m_FeatureStatue = nextState;
                // Clearing the handle on a stop is what dispatch later checks to confirm that a
                // terminal transition is still valid.
                if (stopped) {
                    m_FeatureGenerations.remove(hDT);
                    m_hFeatureDT = 0;
                }
                obsolete = false;
            } else if (stopped) {
                Integer removed = m_FeatureGenerations.remove(hDT);
                if (removed == null) return;
                generation = removed;
                obsolete = true;
                nextState = oldState;
            } else {
                return;
            }
            m_PendingFeatureTransitions.add(new FeatureTransition(hDT, generation, oldState,
                    nextState, stopped, obsolete, snapshot, barrier));
            // Only the first enqueue of a batch posts a drain; later ones ride on it.
            if (!m_FeatureDrainScheduled) {
                m_FeatureDrainScheduled = true;
                drain = true;
            }
        }
        if (drain) {
            // The posted drain may find the queue already empty when a main-thread caller drained
            // it inline; it then just clears the scheduled flag.
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() { drainFeatureTransitions(); }
            });
        }
        // The inline drain and the posted runnable both run on the main thread, so dispatch always
        // happens there.
        if (barrier == null) {
            drainFeatureTransitions();
        } else {
            barrier.doWait();
        }
    }

    /**
     * Polls transitions one at a time under the lock and dispatches each with the lock released,
     * so event handlers may reenter this object.
     */
    private void drainFeatureTransitions() {
        synchronized (m_Service.joinerStateLock()) {
            if (m_FeatureDrainRunning) return;
            m_FeatureDrainRunning = true;
        }
        try {
            for (;;) {
                FeatureTransition transition;
                synchronized (m_Service.joinerStateLock()) {
                    transition = m_PendingFeatureTransitions.poll();
                    // The scheduled flag is cleared in the same locked step that sees the queue
                    // empty, so a concurrent enqueue either lands in this loop or posts a new
                    // drain.
                    if (transition == null) {
                        m_FeatureDrainScheduled = false;
                        break;
                    }
                }
                try {
                    dispatchFeatureTransition(transition);
                } finally {
                    // Notified even if dispatch throws, so a waiting caller is never left blocked.
                    PMSyncEvent barrier = transition.finished;
                    if (barrier != null) barrier.doNotify();
                }
            }
        } finally {
            // Reset in finally so an exception during dispatch does not leave later drains
            // returning at once.
            synchronized (m_Service.joinerStateLock()) {
                m_FeatureDrainRunning = false;
            }
        }
    }

    /**
     * Announces a transition only if the joiner's state still matches it; otherwise a stop is
     * retired through the service without any event.
     */
    private void dispatchFeatureTransition(FeatureTransition transition) {
        // Obsolete stops never change this joiner's state; the service just retires the
        // presentation for that handle and generation.
        if (transition.obsolete) {
            m_Service.retireObsoleteFeaturePresentation(this, transition.handle, transition.generation);
            return;
        }
        boolean shouldRaise;
        synchronized (m_Service.joinerStateLock()) {
            // Stale when the generation moved on, the joiner left or disconnected, or the state
            // changed since queuing. A terminal transition also needs the handle cleared and the
            // state equal to newState, and a non-terminal one needs its handle still active and
            // the state Running or Suspend. A leaving joiner still gets terminal transitions.
            shouldRaise = m_Service.isCurrentJoinerLocked(this)
                    && (!m_Service.isJoinerLeavingLocked(this) || transition.terminal)
                    && !m_Disconnected && m_StateGeneration == transition.generation
                    && (transition.terminal
                        ? m_hFeatureDT == 0 && m_FeatureStatue == transition.newState
                        : m_hFeatureDT == transition.handle
                        && (m_FeatureStatue == NSSFeature.FeatureState
                            .kNSSServer_FeatureState_Running.getValue()
                            || m_FeatureStatue == NSSFeature.FeatureState
                            .kNSSServer_FeatureState_Suspend.getValue()));
            // DisplayID is read from the snapshot with Converter.intValueOf, and LastPresentTime
            // is stamped in the same locked step.
            if (shouldRaise && transition.newState == NSSFeature.FeatureState
                    .kNSSServer_FeatureState_Running.getValue()) {
                DisplayID = Converter.intValueOf(transition.info == null ? null : transition.info.get("DisplayID"));
                LastPresentTime = System.currentTimeMillis();
            }
        }
        if (!shouldRaise) {
            if (transition.terminal) {
                m_Service.retireObsoleteFeaturePresentation(this, transition.handle, transition.generation);
            }
            return;
        }
        // Obsolete entries have equal old and new states, but they returned above; here equality
        // means no visible change, so no event.
        if (transition.oldState != transition.newState) {
            raiseFeatureStatusChanged(transition.oldState, transition.newState, transition.generation);
        }
        if (transition.terminal) {
            // Rechecked after the event, because handlers may have started a new feature or the
            // joiner may have left in the meantime.
            synchronized (m_Service.joinerStateLock()) {
                if (m_Service.isCurrentJoinerLocked(this) && !m_Disconnected
                        && m_StateGeneration == transition.generation
                        && m_hFeatureDT == 0
                        && m_FeatureStatue == transition.newState) {
                    DisplayID = -1;
                    CurrentFeatureID = 0;
                    ClearSourceMetadata();
                }
            }
        }
    }

    /**
     * Marks the joiner disconnected and bumps the generation, so every queued transition fails its
     * checks. It forces the state to None, announces that once, and retires the joiner's
     * presentation.
     */
    public FeatureSession onConfirmedLeave() {
        FeatureSession session;
        int oldState;
        int generation;
        NSSFeature.FeatureState noneState;
        synchronized (m_Service.joinerStateLock()) {
            // Captured before the reset, so the caller gets the handle, generation and state that
            // were active at leave.
            session = new FeatureSession(m_hFeatureDT, m_StateGeneration, m_FeatureStatue);
            m_Disconnected = true;
            generation = ++m_StateGeneration;
            oldState = m_FeatureStatue;
            // If a stop was already applied but its transition is still queued, the state is None
            // here. The queued oldState is reported instead; for example Running then leave gives
            // Running to None, tagged with the new generation.
            if (oldState == NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()) {
                for (FeatureTransition transition : m_PendingFeatureTransitions) {
                    if (transition.terminal && !transition.obsolete
                            && transition.generation == session.generation
                            && transition.oldState != NSSFeature.FeatureState
                                    .kNSSServer_FeatureState_None.getValue()) {
                        oldState = transition.oldState;
                        break;
                    }
                }
            }
            noneState = NSSFeature.FeatureState.kNSSServer_FeatureState_None;
            m_FeatureStatue = noneState.getValue();
            m_hFeatureDT = 0;
            // Dropping all handle generations means later stop callbacks for old handles find no
            // entry and queue nothing.
            m_FeatureGenerations.clear();
        }
        // The event carries the post-leave generation, so listeners can tell it apart from the
        // session's earlier events.
        if (oldState != noneState.getValue()) {
            raiseFeatureStatusChanged(oldState, noneState.getValue(), generation);
        }
        // Called outside the lock; the display and source fields are cleared only afterwards, so
        // retirement still sees them.
        m_Service.retireJoinerPresentation(this);
        synchronized (m_Service.joinerStateLock()) {
            DisplayID = -1;
            CurrentFeatureID = 0;
            ClearSourceMetadata();
        }
        return session;
    }

}
