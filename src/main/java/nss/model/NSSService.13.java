package nss.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import nss.HDMI.HDMIIn;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperation;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.ParameterHelper;

public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor,PMNotification {

    
    /**
     * Fixed copy of one joiner's id, device type and feature status, taken under m_csJoiner.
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
     * Holds the state of one surface wait; the joiner id and display id are copied when the
     * request is built, so later changes to the joiner do not affect it.
     */
    public static final class SurfaceWaitRequest {
        final long generation;
        final String controller;
        final int featureID;
        final String outgoingJoiner;
        final int outgoingViewID;
        int incomingViewID = -1;
        final NSSActivity activity;
        final IInformWall wall;
        boolean claimed;
        boolean initializationSucceeded;
        long waitStartMs;
        long deadlineMs;
        volatile String canceled;
        Object incomingInform;

        public SurfaceWaitRequest(long generation, String controller, int featureID,
                NSSHostJoiner outgoingJoiner, NSSActivity activity, IInformWall wall) {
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
     * Identifies which joiner object, feature handle and generation a presenter entry belongs to,
     * so an obsolete feature can be told apart from the current one.
     */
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

    public interface LocalSourceCloseListener {
        void onLocalSourceClosed(int viewID);
    }

    private static volatile boolean sMultiViewAudio = false;

    private volatile boolean m_IsIllumiNet = false;

    public NSSEvent ConferenceControlModeChanged = new NSSEvent();

    private NSSHostJoiner fullscreenSpeakingJoiner = null;
    private final Object FullscreenLock = new Object();
    private final Object m_SurfaceWaitLock = new Object();
    private long m_SurfaceWaitGeneration;
    private SurfaceWaitRequest m_SurfaceWaitRequest;
    private final ConcurrentHashMap<String, LocalSourceCloseListener> m_LocalSourceCloseListeners =
            new ConcurrentHashMap<>();
    private boolean m_bRestoreStandbyWin = false;
    
    public NSInformWallManager m_InformWallManager = null;
    
    volatile NSSOfferJob m_pOfferJob = null;

    // conference control mode
    int m_ConferenceControlMode = 0;

    // multicast mode
    boolean m_MulticastMode = false;

    // inform wall window
    NSSActivity m_InformWallWindow = null;

    private volatile boolean m_InformWallParked = false;
    private final AtomicBoolean m_InformWallSurfaceReady = new AtomicBoolean(false);
    private volatile boolean m_InformWallParkInFlight = false;
    
    
    // standby window
    NSSActivity m_StandbyWindow = null;
    
    Class<?> m_StandbyWindowClass = null;

    private Object m_csJoiner = new Object();
    private Object m_csPlaybackDevice = new Object();

    // maps joiner id to joiner object
    private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<String, Object>();
    private final HashMap<String, Long> m_LatestHostSessionEpoch = new HashMap<String, Long>();

    // maps joiner id to presenter object
    private LinkedHashMap<String, Object> m_Presenters = new PresenterMap();
    private final HashMap<String, PresenterOwner> m_PresenterOwners = new HashMap<String, PresenterOwner>();

    private LinkedHashMap<String, Object> m_PlaybackDevices = new LinkedHashMap<String, Object>();
    private final HashMap<String, NSSHostJoiner> m_LeavingJoiners = new HashMap<String, NSSHostJoiner>();
    private final Object m_HDMISourceChangeLock = new Object();
    
    PMOperation m_AirViewOperation = null;
    
    AppSetting m_Setting = null;
    
    NSSServiceDelegate m_ServiceDelegate = null;
    private final Object matrixServiceToServerLock = new Object();
    private final HashMap<String, ExecutorService> matrixServiceToServerExecutors = new HashMap<String, ExecutorService>();

    public boolean SuspendHDMIForSourceChange() {
        synchronized (m_HDMISourceChangeLock) {
            int viewID = HDMIIn.getInstance().getInforViewID();
            // -1 means HDMI input is bound to no inform view, so there is nothing to suspend.
            if (viewID == -1) {
                return false;
            }

            Logger.OutputLog((int) 2, "[MATRIX] HDMIIn source change suspend viewID=" + viewID);
            return HDMIIn.getInstance().suspendForSourceChange();
        }
    }

    /**
     * Suspends the joiner's feature audio and notifies the view change.
     */
    public int SuspendSound(NSSHostJoiner joiner) {
        Logger.OutputLog((int) 2, "SuspendSound - joiner id:" + joiner.JoinerID);
        // The matrix audio list is updated before the suspend command is sent, and stays updated
        // even when the command then fails.
        if (this.m_ServiceDelegate != null) {
            this.m_ServiceDelegate.udpateMatrixAudioList(joiner.JoinerID, "1");
        }
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        
        params.put("FeatureID", (short) 1);
        params.put("JoinerID", joiner.JoinerID);
        
        boolean ret = PMConferenceHost.defaultConferenceHost().Command("PM_PBC_CMD_SuspendFeatureAudio", params, null);
        Logger.OutputLog((int) 2, "Issue suspend feature audio command to peer");
        // When the command fails, -1 is returned and no view-change notification is posted.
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
        HashMap<String, Object> inputParams = new HashMap<String, Object>();
        HashMap<String, Object> results = new HashMap<String, Object>();
        // Air View is enabled only when at least one inform view exists and the setting allows it.
        if ( ( this.m_InformWallManager.GetInformViewCount() > 0) && this.m_Setting.IsAllowAirView() )
            inputParams.put("Enabled", true);
        else
            inputParams.put("Enabled", false);
        
        if ( this.m_AirViewOperation != null )
            this.m_AirViewOperation.ExecOperation(inputParams, results);
    }
    
    public void stopBrowserTx(String joinerID, ParameterHelper.Out<PMPlaybackController> pbc, NSInformViewInform iv) {
        PMSystem.GetDefaultPMSystem().m_PMPlayer.Disconnect(pbc.get());
    }
   
    
    public int StopRtspMirror(String joinerID, int displayID){
        // Only one offer job may run at a time; while one is pending the stop is refused with -7
        // and no job is created.
        if( this.m_pOfferJob != null )
        {
            Logger.OutputLog((int) 4, "StopRtspMirror Failed -- " + "kNSS_ErrorCode_OtherTaskInprogress" + ", " + joinerID + ", " + displayID); 
            return -7;
        }
        
        HashMap<String, Object> job_params = new HashMap<String, Object>();
        job_params.put("JoinerID", joinerID);
        job_params.put("FeatureID", Integer.valueOf(displayID));
        
        NSSOfferJob newjob = new NSSOfferJob();
        newjob.Init("NSS_CMD_StopFeature", null, this);
        // The stop session is captured before the job becomes m_pOfferJob and starts running.
        this.captureStopSessionForJob(newjob, joinerID, null);
        this.m_pOfferJob = newjob;
        this.m_pOfferJob.DoJob(job_params);
        
        Logger.OutputLog((int) 2,"StopRtspMirror Success -- " + "kNSS_ErrorCode_Success" + ", " + joinerID + ", " + displayID);
        
        return 0;
    }

    
    public boolean notifyTxScreenMirroring(String joiner_id) {
        
        PMPlaybackController pbc = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joiner_id);
        // Returns false when the joiner has no playback controller.
        if ( pbc == null )
            return false;
        
        HashMap<String, Object> inputParams = new HashMap<String, Object>();
        
        return pbc.IssueCommand2Peer("NotifyTxScreenMirroring", inputParams, null, 0);
    }

    public void execPlaybackDeviceLeave(String uniqueID)
    {
        Logger.OutputLog((int) 2, "[MATRIX] NSSService.execPlaybackDeviceLeave DeviceID:" + uniqueID);
        synchronized (m_csPlaybackDevice) {
            this.m_PlaybackDevices.remove(uniqueID);   
        }
    }
    
    public void execPlaybackDeviceNew(String uniqueID, NSPlaybackDevice device)
    {
        Logger.OutputLog((int) 2, "[MATRIX] NSSService.execPlaybackDeviceNew DeviceID:" + uniqueID);
        synchronized (m_csPlaybackDevice) {
            this.m_PlaybackDevices.put(uniqueID, device);
        }
        
    }
    
    public void execShowInformWall(ParameterHelper.Out<Boolean> result)
    {
        boolean bret = false;
        
        if ( this.m_InformWallWindow == null )
           bret = this.LaunchInformWallActivity();
        else if (this.m_InformWallParked)
        {
           // A parked InformWall is resumed rather than relaunched; if resuming fails, the parked
           // instance is dismissed first so the cold launch does not leave two instances.
           bret = this.execResumeParkedInformWall();
           if (!bret)
           {
              // Resume failed: discard the parked instance and fall back to a cold launch.
              Logger.OutputLog((int) 3, "Resume parked InformWall failed; falling back to cold launch");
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

        // The joiner map is checked by object identity, so a late exit from an older joiner object
        // with the same id cannot mark a newer joiner as leaving.
        synchronized (m_csJoiner) {
            Object current = m_Joiners.get(expectedJoiner.JoinerID);
            if (current != expectedJoiner) {
                if (current != null) {
                    Logger.OutputLog(3,
                            "PBC exit ignored for joiner " + expectedJoiner.JoinerID
                            + ": a different joiner object is current (expected="
                            + System.identityHashCode(expectedJoiner) + ", current="
                            + System.identityHashCode(current) + ").");
                }
                return;
            }
            // The joiner is recorded as leaving under m_csJoiner before finalization is scheduled,
            // so isJoinerGone and the Tx snapshot treat it as gone right away.
            m_LeavingJoiners.put(expectedJoiner.JoinerID, expectedJoiner);
        }

        Runnable finalizeLeave = new Runnable() {
            @Override
            public void run() {
                execFinalizeJoinerLeave(expectedJoiner, reason);
            }
        };
        // Finalization always runs on the main thread; it runs inline when already there, so it is
        // not queued behind later main-thread work.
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
        String activityName = null;
        // The InformWall window takes precedence: when it exists but is inactive the result is
        // null, even if the standby window is active.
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
            List<TxJoinerSnapshot> joiners = new ArrayList<TxJoinerSnapshot>();
            for (Map.Entry<String, Object> entry : joinersSnapshot().entrySet()) {
                NSSHostJoiner joiner = (NSSHostJoiner)entry.getValue();
                NSSHostJoiner leaving = (NSSHostJoiner)m_LeavingJoiners.get(entry.getKey());
                // A joiner is left out only when the leaving entry is this same object; a rejoined
                // joiner with the same id but a new object is still listed.
                if (leaving != joiner) {
                    joiners.add(new TxJoinerSnapshot(joiner.JoinerID, joiner.JoinerDeviceType, joiner.FeatureStatus()));
                }
            }
            return Collections.unmodifiableList(joiners);
        }
    }

    public String getlastActivity() {
        Logger.OutputLog(2, "NSSService - getlastActivity is called " + new Exception().getStackTrace()[0].toString());

        String activityName = null;
        // Only checks which window exists, not whether it is active.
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
        // Callers must hold m_csJoiner (see joinerStateLock); the check is by reference, so an
        // older object with the same id is not current.
        return m_Joiners.get(joiner.JoinerID) == joiner;
    }

    public boolean isCurrentJoinerSessionLocked(NSSHostJoiner joiner) {
        // True only for the current joiner object whose epoch is positive and equal to the latest
        // epoch recorded for its id; a missing record gives false.
        Long latestEpoch = (Long)m_LatestHostSessionEpoch.get(joiner.JoinerID);
        return isCurrentJoinerLocked(joiner)
                && joiner.HostSessionEpoch > 0
                && latestEpoch != null
                && latestEpoch.longValue() == joiner.HostSessionEpoch;
    }

    public boolean isIllumiNetMode() {
        // True if either this service's flag or the default setting turns IllumiNet on.
        return this.m_IsIllumiNet || AppSetting.GetDefaultSetting().EnableIllumiNet();
    }

    public boolean isJoinerExist(String joinerId) {
        synchronized (m_csJoiner) {
            return m_Joiners.get(joinerId) != null;
        }
    }

    public boolean isJoinerGone(NSSHostJoiner joiner) {
        // A null joiner counts as gone.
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
        return m_csJoiner;
    }

    public void registryNSSActivityEventHandler(NSSEvent.EventHandler handler, String activityName) {
        Logger.OutputLog(
                2, "registryNSSActivityEventHandler is called - handler = " + handler + " name = " + activityName);
         if (handler != null && activityName != null && activityName.equals("") == false)
         {
             if(activityName.equals("PlayerActivity")){
                 // Registration goes to the InformWall window's event; if no such window exists,
                 // the handler is not registered.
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
        synchronized (matrixServiceToServerLock) {
            ExecutorService executor = (ExecutorService)matrixServiceToServerExecutors.remove(joinerID);
            if (executor != null) {
                // shutdownNow interrupts tasks that are running and drops queued ones for this
                // joiner.
                executor.shutdownNow();
            }
        }
    }

    public void retireJoinerPresentation(NSSHostJoiner joiner) {
        synchronized (m_csJoiner) {
            if (m_Presenters.get(joiner.JoinerID) == joiner) {
                removePresenterBookkeepingLocked(joiner);
            }
        }
    }

    public void retireObsoleteFeaturePresentation(
            NSSHostJoiner observedJoiner, long observedHandle, int observedGeneration) {
        synchronized (m_csJoiner) {
            PresenterOwner owner = (PresenterOwner)m_PresenterOwners.get(observedJoiner.JoinerID);
            long currentHandle = observedJoiner.m_hFeatureDT;
            observedJoiner.stateGeneration();
            // The presentation is retired only when this exact joiner, handle and generation still
            // own the presenter entry and the joiner's feature handle has since changed; any newer
            // owner or a disconnected joiner leaves it in place.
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
        int oldControlMode = this.m_ConferenceControlMode;
        // Setting the same mode again does nothing, so ConferenceControlModeChanged fires only on
        // a real change, with arguments old mode then new mode.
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
        // A null listener removes the entry for this reason; the reason must not be null, since
        // ConcurrentHashMap rejects null keys.
        if (listener != null) {
            m_LocalSourceCloseListeners.put(reason, listener);
        } else {
            m_LocalSourceCloseListeners.remove(reason);
        }
    }

    public void setMultiViewAudioEnabled(boolean enabled) {
        Logger.OutputLog(2, "setMultiViewAudioEnabled - " + enabled);
        sMultiViewAudio = enabled;

        // Enabling resumes sound for every presenter; disabling only clears the flag and suspends
        // nothing.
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
        Logger.OutputLog((int) 2, "unRegistryNSSActivityEventHandler is called - handler = " + handler + " name = " + activityName);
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

      // The parked flag is set before any reorder or launch, so a second call made while this one
      // is running returns early through the check above.
      this.m_InformWallParked = true;
      // Records whether the InformWall surface was ready when parking began; if it was not, no
      // park is treated as in flight.
      m_InformWallParkInFlight = m_InformWallSurfaceReady.get();

      // The task is only sent to the back when neither the caller nor the pending
      // m_bRestoreStandbyWin asks for standby to be restored.
      final boolean sendToBack = !restoreStandby && !this.m_bRestoreStandbyWin;

      Logger.OutputLog((int) 2,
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
          Logger.OutputLog((int) 4, "NSSService.ParkInformWallActivity - standby reorder failed: " + e);
        }
      }
      // When the standby window cannot be brought forward by reordering, a new standby window is
      // opened, and m_StandbyWindow is kept only if the open returned one.
      if (!reordered) {
        NSSActivity standby = this.m_ServiceDelegate.OpenActivity(this.m_StandbyWindowClass);
        if (standby != null) {
          this.m_StandbyWindow = standby;
        }
      }

      if (sendToBack) {
        // The standby window is the preferred activity for moving the task; the InformWall window
        // is used only when no standby window is known.
        Activity taskActivity = this.m_StandbyWindow;
        if (taskActivity == null) {
          taskActivity = this.m_InformWallWindow;
        }
        if (taskActivity != null) {
          taskActivity.moveTaskToBack(true);
        }
      }

      // The pending standby-restore request is used up by this park, so the next park starts from
      // false.
      this.m_bRestoreStandbyWin = false;
      return true;
    }

    /**
     * Cancels the pending surface wait. When a request is given, it is canceled
     * only if it is still the pending one; a null request cancels whatever is pending.
     */
    private void cancelSurfaceWait(SurfaceWaitRequest request, String reason) {
      SurfaceWaitRequest released = null;
      // The pending request is cleared and the generation bumped under the lock, so any waiter
      // that checks its generation or identity afterwards sees it is stale even before the wall
      // releases its claim.
      synchronized (m_SurfaceWaitLock) {
        // A specific request is canceled only while it is still the pending one; a stale request
        // returns here without touching a newer wait.
        if (request != null && m_SurfaceWaitRequest != request) {
          return;
        }
        released = m_SurfaceWaitRequest;
        m_SurfaceWaitGeneration++;
        m_SurfaceWaitRequest = null;
        if (released != null) {
          // The reason is written under the lock, but the field is volatile so code holding the
          // request can read it without taking m_SurfaceWaitLock.
          released.canceled = reason;
        }
      }
      if (released == null) {
        return;
      }
      logSurfaceWait(released, "cancellation: " + reason);
      // The wall's claim is released outside m_SurfaceWaitLock, so the wall never runs while that
      // lock is held.
      released.wall.ReleaseSurfaceViewClaim(released, reason);
      new Handler(Looper.getMainLooper()).post(() -> {});
    }
}
