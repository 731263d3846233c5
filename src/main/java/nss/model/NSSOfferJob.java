/*
 * Runs one conference-host feature command as a PMJobImpl job and reports its outcome to an
 * NSSService exactly once. DoJob picks the command from the job name: a transfer that acquires a
 * wall display view and starts a feature on it, or stop, suspend or resume of a feature. Each
 * command answers asynchronously. Its return handler posts to the main looper, cancels the PMJob
 * timeout, raises an EventDone event and finishes the job through FinishJobIfCurrent. An atomic
 * state (idle, running, then finished or timed out, then disposed) lets completion, timeout and
 * disposal race safely. Init must run before DoJob, and Dispose is deferred while DoJob is still
 * executing.
 */
package nss.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMJob;
import nss.translator.PMPlayer.PMJobImpl;
import nss.translator.common.NotificationManager;
import nss.utils.Converter;
import nss.utils.Logger;
import nss.utils.MainLooperAssistant;
import nss.utils.ParameterHelper;

/**
 * Lifecycle per use: Init resets the flags, DoJob runs at most once per Init, and the job then
 * ends through a command return, an issue failure, OnTimeOut or Dispose.
 */
public class NSSOfferJob implements PMJobImpl{
    private final String TAG = getClass().getSimpleName();
    /**
     * Stays -1 until a transfer acquires a view. It is then used to release that view when
     * StartFeature fails or the job times out, and ReportTimeOutOnce treats -1 as nothing to
     * release.
     */
    public int m_DisplayID = -1;

    // Job state flags
    private static final int STATE_IDLE = 0;
    /**
     * RUNNING is entered only by DoJob's compare-and-set from IDLE. GetServiceSnapshot and
     * IsServiceStillCurrent treat every other state as a job that must no longer act.
     */
    private static final int STATE_RUNNING = 1;
    /**
     * FINISHED and TIMED_OUT are terminal. TryTransitionToTerminal lets only one of them be
     * reached, so the service hears of the job once.
     */
    private static final int STATE_FINISHED = 2;
    private static final int STATE_TIMED_OUT = 3;
    /**
     * DISPOSED can be reached from any state by PerformRealDisposeNow and is never left until Init
     * runs again.
     */
    private static final int STATE_DISPOSED = 4;
    /**
     * Atomic because DoJob's thread, main-looper runnables and OnTimeOut all read and move the
     * state.
     */
    private final AtomicInteger m_State = new AtomicInteger(STATE_IDLE);
    // Dispose sync: Dispose() sets disposeRequested; when doJobActive is true, real dispose is deferred until DoJob() finishes.
    private final AtomicBoolean m_DoJobActive = new AtomicBoolean(false);
    private final AtomicBoolean m_DisposeRequested = new AtomicBoolean(false);

    /**
     * These three are volatile because main-looper runnables read them while PerformRealDisposeNow
     * may null them. Callers copy each one into a local once before use.
     */
    volatile String m_JobName;
    volatile NSSService m_Service;
    volatile PMJob m_Job;
    /**
     * Set to the service that acquired the display view and kept through dispose, which clears
     * m_Service. A late StartFeature failure or a timeout can still release the view through it.
     */
    private volatile NSSService m_DisplayViewOwnerService;
    /**
     * Passed into Get_AcquireNewDisplayView2 as the initial value of a Ref and replaced by
     * whatever that call leaves in it.
     */
    boolean m_bNeedToRestoreWallLayout = false;
    /**
     * Holds a copy of the parameters from the last DoJob. GetJobParameters returns this same map.
     */
    private HashMap<String, Object> m_JobParameters = new HashMap<String, Object>();
    /**
     * Preset to -1 before each wall-rendering call and overwritten by the return handler. A value
     * below zero after the wait means the call failed.
     */
    private int m_WorkingCallError = 0;
    /**
     * Cleared before a wall-rendering call and set by its return handler after the error code is
     * stored. MainLooperAssistant.Wait watches it.
     */
    AtomicBoolean m_CMDReturnEvent = new AtomicBoolean(false);
    /**
     * Read from AppSetting in Init. Only the value 1 makes feature commands stop wall rendering
     * before the command and restart it after the answer.
     */
    private int m_JointRenderFlow = 0;
    AppSetting m_Setting = null;

    /**
     * Clears the active flag before consuming the dispose request. A Dispose that arrives later
     * then sees DoJob inactive and disposes directly. The compare-and-set lets only one deferred
     * dispose be posted. If both paths still run, PerformRealDisposeNow does nothing the second
     * time because the state is already DISPOSED.
     */
    private void FinishDoJobActive() {
        m_DoJobActive.set(false);
        if (m_DisposeRequested.compareAndSet(true, false)) {
            // Teardown is posted to the main looper instead of running on the thread that executed
            // DoJob.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PerformRealDisposeNow();
                }
            });
        }
    }

    /**
     * Reports to the service only if the snapshot is still the current m_Service and the job is
     * RUNNING, and then only if this call wins the move to FINISHED. An issue failure followed by
     * a late callback, or a callback after a timeout, therefore reports nothing the second time. A
     * null snapshot is rejected by IsServiceStillCurrent.
     */
    private void FinishJobIfCurrent(NSSService service, int errorCode, HashMap<String, Object> commandReturnValue, String source) {
        if (!IsServiceStillCurrent(service, source)) {
            return;
        }
        // The state can change between the check above and here, for example when a timeout runs
        // on the main looper. The atomic transition decides which path reports.
        if (!TryTransitionToTerminal(STATE_FINISHED)) {
            Logger.OutputLog(Log.DEBUG, JobDebugInfo(source + " ignored, job already finished"));
            return;
        }
        service.OnJobFinish(this, errorCode, commandReturnValue, m_JobName);
    }

    /**
     * Reads m_Service once and returns it only while the job is RUNNING, otherwise null. Callers
     * keep this snapshot and later compare it by identity to detect a dispose or a re-Init.
     */
    private NSSService GetServiceSnapshot(String source) {
        NSSService service = m_Service;
        if (service == null) {
            Logger.OutputLog(Log.INFO, JobDebugInfo(source + " - m_Service is null"));
            return null;
        }

        int state = m_State.get();
        if (state != STATE_RUNNING) {
            Logger.OutputLog(Log.INFO, JobDebugInfo(source + " - job no longer running (state:" + state + ")"));
            return null;
        }

        return service;
    }

    /**
     * The identity comparison fails when dispose has cleared m_Service or Init has installed
     * another service between asynchronous steps. The state check also rejects a job that has
     * already finished or timed out.
     */
    private boolean IsServiceStillCurrent(NSSService expectedService, String source) {
        if (expectedService == null) {
            Logger.OutputLog(Log.INFO, JobDebugInfo(source + " - service snapshot is null"));
            return false;
        }

        if (m_Service != expectedService) {
            Logger.OutputLog(Log.INFO, JobDebugInfo(source +
                    " - m_Service changed or was cleared, oldServiceHash:" + System.identityHashCode(expectedService) +
                    ", currentServiceHash:" + (m_Service == null ? 0 : System.identityHashCode(m_Service))));
            return false;
        }

        int state = m_State.get();
        if (state != STATE_RUNNING) {
            Logger.OutputLog(Log.INFO, JobDebugInfo(source + " - job no longer running (state:" + state + ")"));
            return false;
        }

        return true;
    }

    /**
     * Identity hashes print as 0 for null fields, so log lines from one job instance, its PMJob
     * and its service can be matched while fields are being cleared.
     */
    private String JobDebugInfo(String message) {
        return "[SEQ][MATRIX] NSSOfferJob " + message +
                ", jobName:" + m_JobName +
                ", jobHash:" + System.identityHashCode(this) +
                ", pmJobHash:" + (m_Job == null ? 0 : System.identityHashCode(m_Job)) +
                ", serviceHash:" + (m_Service == null ? 0 : System.identityHashCode(m_Service)) +
                ", state:" + m_State.get() +
                ", doJobActive:" + m_DoJobActive.get() +
                ", thread:" + Thread.currentThread().getName();
    }

    /**
     * Conference-host answer to ResumeFeature. The work runs on the main looper: cancel the PMJob
     * timeout with SetTimeOut(0), translate the error code, raise EventDone, then finish the job
     * if it is still current.
     */
    private void OnResumeFeatureReturn(final HashMap<String,Object> gInData, final HashMap<String,Object> data){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // m_Job is read once so that a dispose nulling it mid-run cannot break the later
                // RaiseEvent call.
                PMJob d = m_Job;
                if(d!=null)
                    d.SetTimeOut(0);
                // Expects the answer map to hold an Integer under ErrorCode, because the cast
                // unboxes it.
                int errorCode = (int)gInData.get("ErrorCode");
                errorCode = TranslateErrorCode(errorCode);
                Logger.OutputLog(Log.VERBOSE, "Get return from ResumeFeature!!!,error code:" + errorCode);

                HashMap<String,Object> evtObj = new HashMap<String, Object>();
                evtObj.put("ErrorCode",errorCode);
                evtObj.put("EventName", "EventDone");
                if(d!=null){
                    d.RaiseEvent(evtObj);
                }
                // After a dispose or timeout the snapshot is null. EventDone is still raised on
                // the PMJob, but the service is not told again.
                NSSService service = GetServiceSnapshot("OnResumeFeatureReturn runnable");
                FinishJobIfCurrent(service, errorCode, gInData, "OnResumeFeatureReturn runnable");
            }

        });
    }

    /**
     * Stores the error code before setting the flag, so a waiter that sees the flag also sees the
     * code.
     */
    private void OnSetWallLayoutReturn(final HashMap<String, Object> param, final HashMap<String, Object> data) {
        Logger.OutputLog(Log.VERBOSE, "OnSetWallLayoutReturn");

        m_WorkingCallError = (int) param.get("ErrorCode");
        m_CMDReturnEvent.set(true);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }
    /**
     * Answer to the StartFeature command issued by the transfer branch of DoJob, handled on the
     * main looper.
     */
    private void OnStartFeatureReturn(final HashMap<String,Object> gInData, final HashMap<String,Object> data){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                PMJob d = m_Job;
                if(d!=null)
                    d.SetTimeOut(0);
                int errorCode = (int)gInData.get("ErrorCode");
                errorCode = TranslateErrorCode(errorCode);
                Logger.OutputLog(Log.VERBOSE, "OfferJob - Get return from StartFeature!!!,error code:" + errorCode);
                // A negative translated code releases the view DoJob acquired, while zero and
                // positive codes keep it. For example, -3 becomes -5 and triggers the release. If
                // dispose has already cleared m_Service, the owner service recorded at acquisition
                // is used instead.
                if(errorCode != 0 && errorCode < 0) {
                    NSSService service = m_Service;
                    if (service == null) {
                        service = m_DisplayViewOwnerService;
                        if (service != null) {
                            Logger.OutputLog(Log.VERBOSE, JobDebugInfo("StartFeature failed after job disposed; releasing acquired viewID:" + m_DisplayID));
                        }
                    }
                    if (service != null)
                        service.Release_AcquiredDisplayView(m_DisplayID);
                }

                HashMap<String,Object> evtObj = new HashMap<String, Object>();
                evtObj.put("ErrorCode",errorCode);
                evtObj.put("EventName", "EventDone");
                if(d!=null){
                    d.RaiseEvent(evtObj);
                }
                // Under joint render flow 1, wall rendering stopped in DoJob is restarted here
                // before the finish is reported. StartWallRendering waits on the main looper for
                // its own answer.
                NSSService service = GetServiceSnapshot("OnStartFeatureReturn runnable");
                //Joint Render
                if(service != null && service.m_InformWallManager != null && m_JointRenderFlow == 1)
                    StartWallRendering();


                FinishJobIfCurrent(service, errorCode, gInData, "OnStartFeatureReturn runnable");
            }

        });
    }

    /**
     * Returns true only when the wall manager accepted the request and the answer carried a code
     * of zero or more. The error code and flag are reset first so that a result left from an
     * earlier call is not read.
     */
    private boolean StartWallRendering() {
        NSSService service = GetServiceSnapshot("StartWallRendering enter");
        if (service == null) {
            Logger.OutputLog(Log.INFO, JobDebugInfo("StartWallRendering aborted - service/wall manager null"));
            return false;
        }

        NSInformWallManager wallManager = service.m_InformWallManager;
        if (wallManager == null) {
            Logger.OutputLog(Log.INFO, JobDebugInfo("StartWallRendering aborted - service/wall manager null"));
            return false;
        }

        m_WorkingCallError = -1;
        m_CMDReturnEvent.set(false);
        final NSSOfferJob self = this;
        boolean bRet = wallManager.StartWallRendering(new PMCommandHandler() {
            @Override
            public void OnCommand(String name, HashMap<String, Object> keyValues, HashMap<String, Object> options) {
                self.OnStartWallRenderingReturn(keyValues, options);
            }

            @Override
            public void OnCommandError(String name, int errorCode) {

            }
        });

        if (bRet) {
            // Waits until OnStartWallRenderingReturn sets the flag. For example, an answer with
            // ErrorCode -2 turns bRet to false, while 0 leaves it true.
            MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
            if (m_WorkingCallError < 0) {
                Logger.OutputLog(Log.INFO, "StartWallRendering failed!!!");
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * The error code is written before the flag, so StartWallRendering reads the code belonging to
     * this answer.
     */
    private void OnStartWallRenderingReturn(final HashMap<String, Object> param, final HashMap<String, Object> data) {
        Logger.OutputLog(Log.VERBOSE, "OnStartWallRenderingReturn");

        m_WorkingCallError = (int) param.get("ErrorCode");
        m_CMDReturnEvent.set(true);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Same handling as the resume answer, with one addition: under joint render flow 1 it restarts
     * the wall rendering that DoJob stopped before StopFeature.
     */
    private void OnStopFeatureReturn(final HashMap<String,Object> gInData, final HashMap<String,Object> data){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                PMJob d = m_Job;
                if(d!=null)
                    d.SetTimeOut(0);
                int errorCode = (int)gInData.get("ErrorCode");
                errorCode = TranslateErrorCode(errorCode);
                Logger.OutputLog(Log.VERBOSE, "Get return from StopFeature!!!,error code:" + errorCode);

                HashMap<String,Object> evtObj = new HashMap<String, Object>();
                evtObj.put("ErrorCode",errorCode);
                evtObj.put("EventName", "EventDone");
                if(d!=null){
                    d.RaiseEvent(evtObj);
                }
                NSSService service = GetServiceSnapshot("OnStopFeatureReturn runnable");
                //Joint Render
                if(service != null && service.m_InformWallManager != null && m_JointRenderFlow == 1)
                    StartWallRendering();

                FinishJobIfCurrent(service, errorCode, gInData, "OnStopFeatureReturn runnable");
            }

        });
    }

    /**
     * Mirror of StartWallRendering. It gives true only if the request was accepted and the answer
     * code is not negative, and it blocks until OnStopWallRenderingReturn sets the flag.
     */
    private boolean StopWallRendering() {
        NSSService service = GetServiceSnapshot("StopWallRendering enter");
        if (service == null) {
            Logger.OutputLog(Log.INFO, JobDebugInfo("StopWallRendering aborted - service/wall manager null"));
            return false;
        }

        NSInformWallManager wallManager = service.m_InformWallManager;
        if (wallManager == null) {
            Logger.OutputLog(Log.INFO, JobDebugInfo("StopWallRendering aborted - service/wall manager null"));
            return false;
        }

        m_WorkingCallError = -1;
        m_CMDReturnEvent.set(false);
        final NSSOfferJob self = this;
        boolean bRet = wallManager.StopWallRendering(new PMCommandHandler() {
            @Override
            public void OnCommand(String name, HashMap<String, Object> keyValues, HashMap<String, Object> options) {
                self.OnStopWallRenderingReturn(keyValues, options);
            }

            @Override
            public void OnCommandError(String name, int errorCode) {

            }
        });

        if (bRet) {
            MainLooperAssistant.Wait(m_CMDReturnEvent, -1);
            if (m_WorkingCallError < 0) {
                Logger.OutputLog(Log.INFO, "StopWallRendering failed!!!");
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Stores the answer's error code and then raises the flag that StopWallRendering waits on.
     */
    private void OnStopWallRenderingReturn(final HashMap<String, Object> param, final HashMap<String, Object> data) {
        Logger.OutputLog(Log.VERBOSE, "OnStopWallRenderingReturn");

        m_WorkingCallError = (int) param.get("ErrorCode");
        m_CMDReturnEvent.set(true);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Answer to SuspendFeature. It cancels the timeout, raises EventDone with the translated code
     * and finishes the job if it is still current. No wall-rendering step is involved.
     */
    private void OnSuspendFeatureReturn(final HashMap<String,Object> gInData, final HashMap<String,Object> data){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                PMJob d = m_Job;
                if(d!=null)
                    d.SetTimeOut(0);
                int errorCode = (int)gInData.get("ErrorCode");
                errorCode = TranslateErrorCode(errorCode);
                Logger.OutputLog(Log.VERBOSE, "Get return from SuspendFeature!!!,error code:" + errorCode);

                HashMap<String,Object> evtObj = new HashMap<String, Object>();
                evtObj.put("ErrorCode",errorCode);
                evtObj.put("EventName", "EventDone");
                if(d!=null){
                    d.RaiseEvent(evtObj);
                }
                NSSService service = GetServiceSnapshot("OnSuspendFeatureReturn runnable");
                FinishJobIfCurrent(service, errorCode, gInData, "OnSuspendFeatureReturn runnable");
            }

        });
    }

    /**
     * Resets the state and both dispose flags, so one object can be reused for another job. It
     * also clears the owner service, so a timeout in the new run does not release a view acquired
     * by an earlier one.
     */
    public boolean Init(String sJobName, PMJob Job, NSSService Service){
        m_State.set(STATE_IDLE);
        m_DoJobActive.set(false);
        m_DisposeRequested.set(false);
        m_Job = Job;
        m_Service = Service;
        m_DisplayViewOwnerService = null;
        m_JobName = sJobName;
        m_Setting = AppSetting.GetDefaultSetting();
        // The joint-rendering choice is taken from the default settings at each Init and stays
        // fixed for the rest of the run.
        m_JointRenderFlow = m_Setting.InformViewJointRenderingFlow();
        Logger.OutputLog(Log.VERBOSE, JobDebugInfo("Init"));
        return true;
    }

    @Override
    public void DoJob(HashMap<String, Object> jobParameters){
        // The active flag is set before the dispose request is read, while Dispose sets the
        // request before reading the active flag. Whichever runs second sees the other, so a
        // dispose is never both skipped and deferred.
        m_DoJobActive.set(true);
        // The compare-and-set from IDLE lets DoJob start only once per Init. A second call, or a
        // call after Dispose was requested, only clears the active flag and runs any deferred
        // dispose.
        if (m_DisposeRequested.get() || !m_State.compareAndSet(STATE_IDLE, STATE_RUNNING)) {
            Logger.OutputLog(Log.DEBUG, JobDebugInfo("DoJob skipped, job not idle or dispose requested"));
            FinishDoJobActive();
            return;
        }
        // Every return path below passes through the finally block, which clears the active flag
        // and runs a deferred dispose.
        try {
            // Returning here reports nothing and leaves the job RUNNING, so only the timeout path
            // or a dispose ends it.
            if (jobParameters == null) {
                Logger.OutputLog(Log.INFO, JobDebugInfo("DoJob aborted - JobParameters is null"));
                return;
            }

            NSSService jobService = GetServiceSnapshot("DoJob enter");
            if (jobService == null) {
                return;
            }

            // A JobName entry in the parameters overrides the name given to Init when choosing the
            // branch, while log lines keep using m_JobName.
            String jobName = m_JobName;
            if (jobParameters.containsKey("JobName")) {
                jobName = (String) jobParameters.get("JobName");
            }
            Logger.OutputLog(Log.VERBOSE, "NSSOfferJob::execDoJob --" + jobName +
                    ", jobHash:" + System.identityHashCode(this) +
                    ", serviceHash:" + System.identityHashCode(jobService));

            // clear previous parameters
            m_JobParameters.clear();
            // The copy is taken before the transfer branch writes LayoutAction and LayoutTarrget
            // back into jobParameters, so those later writes do not appear in GetJobParameters.
            m_JobParameters.putAll(jobParameters);

            String logMessage = "";
            Iterator<Map.Entry<String, Object>> iter = m_JobParameters.entrySet().iterator();

            while (iter.hasNext()) {
                HashMap.Entry<String, Object> entry = iter.next();
                logMessage += entry.getKey() + ": " + entry.getValue() + ", ";
            }
            Log.i(TAG, "[SEQ][MATRIX] NSSOfferJob[" + m_JobName + "] DoJob w options: " + logMessage);

            // Transfer branch: check the joiner, acquire a display view for the requested layout,
            // fill the StartFeature parameters and issue the command. Its result arrives in
            // OnStartFeatureReturn.
            if(jobName.equals("NS_CMD_Transfer")){
                //check parameters
                String sJoinerID = "";
                // Without NextName the joiner ID stays empty and is still checked by
                // isJoinerExist.
                if(jobParameters.containsKey("NextName"))
                    sJoinerID = (String)jobParameters.get("NextName");
                Logger.OutputLog(Log.VERBOSE, "Transfer - to transfer to " + sJoinerID);

                //check if joiner exist
                if(!jobService.isJoinerExist(sJoinerID)){
                    // An unknown joiner finishes the job with -3 before any view is acquired, so
                    // nothing needs releasing.
                    FinishJobIfCurrent(jobService, -3, null, "Transfer joiner not exist");
                    return;
                }

                int nFeatuerID = 0;
                // An explicit FeatureID wins. Otherwise the service supplies the joiner's default
                // feature.
                if(jobParameters.containsKey("FeatureID"))
                    nFeatuerID = Converter.intValueOf(jobParameters.get("FeatureID"));
                else
                     nFeatuerID = jobService.GetJoinerDefaultFeature(sJoinerID);

                int nDisplayMode = 0;
                if(jobParameters.containsKey("DisplayMode"))
                    nDisplayMode = Converter.intValueOf(jobParameters.get("DisplayMode"));

                int nViewID = 0;
                if(jobParameters.containsKey("DisplayID"))
                    nViewID = Converter.intValueOf(jobParameters.get("DisplayID"));

                int nAction = 0;
                int nTargetViewId = 0;
                // LayoutTarrget is read only when LayoutAction is present. Without an action the
                // target stays 0.
                if(jobParameters.containsKey("LayoutAction")) {
                    nAction = Converter.intValueOf(jobParameters.get("LayoutAction"));
                    if(jobParameters.containsKey("LayoutTarrget"))
                        nTargetViewId = Converter.intValueOf(jobParameters.get("LayoutTarrget"));
                }

                // A pending full-view replace on the service overrides any requested layout with
                // action 6 and the service's target. The values are also written back into the
                // caller's map.
                if (jobService.m_PendingFullViewReplace) {
                    Logger.OutputLog(Log.VERBOSE, "[MATRIX] NSSOfferJob: applying pending FullViewReplace action=6 target=" + jobService.m_PendingFullViewTargetDisplayID);
                    nAction = 6;
                    nTargetViewId = jobService.m_PendingFullViewTargetDisplayID;
                    jobParameters.put("LayoutAction", nAction);
                    jobParameters.put("LayoutTarrget", nTargetViewId);
                }

                // The Ref carries the current restore flag into the acquire call and brings its
                // possibly updated value back.
                ParameterHelper.Ref<Boolean> boolRef = new ParameterHelper.Ref<Boolean>(m_bNeedToRestoreWallLayout);

                Logger.OutputLog(Log.VERBOSE, "[MATRIX] Setup Wall Layout: " + nAction + " on View# " + nTargetViewId);

                // Checking before the acquire avoids taking a view for a job that was already
                // disposed, re-initialised or timed out.
                if (!IsServiceStillCurrent(jobService, "Before Get_AcquireNewDisplayView2")) {
                    return;
                }
                NSInformViewInform informView = jobService.Get_AcquireNewDisplayView2(nDisplayMode, nViewID, nAction, nTargetViewId, boolRef);
                // A failed acquire finishes the job with -12. No view is held, so none is
                // released.
                if(informView == null){
                    Logger.OutputLog(Log.INFO, "Enable auto layout failed!!!");
                    FinishJobIfCurrent(jobService, -12, null, "Get_AcquireNewDisplayView2 returned null");
                    return;
                }
                // The acquire may take long enough for the job to be disposed or to time out. The
                // view just taken is then released here, and nothing is reported because the job
                // is no longer current.
                if (!IsServiceStillCurrent(jobService, "After Get_AcquireNewDisplayView2")) {
                    Logger.OutputLog(Log.INFO, JobDebugInfo("Transfer aborted after acquiring display view; releasing acquired viewID:" + informView.ID()));
                    jobService.Release_AcquiredDisplayView(informView.ID());
                    return;
                }
                // The restore flag is kept only once the acquired view will actually be used.
                m_bNeedToRestoreWallLayout = boolRef.get();

                int nWidth, nHeight;
                nWidth  = informView.Rect().width();
                nHeight = informView.Rect().height();
                // The ID of the view actually acquired replaces the requested DisplayID for
                // StartFeature and for any later release.
                nViewID = informView.ID();
                int nFormat = informView.Format();
                Logger.OutputLog(Log.VERBOSE, "[MATRIX] Get available inform view, viewID:" + informView.ID()
                        + ", width:" + informView.Rect().width()
                        + ", height:" + informView.Rect().height()
                        + ", format:" + informView.Format());

                // The wall manager is read again from the service after the acquire. If it is
                // null, the view is released and the job finishes with -1.
                NSInformWallManager informViewMgr = jobService.m_InformWallManager;
                if (informViewMgr == null) {
                    Logger.OutputLog(Log.INFO, JobDebugInfo("Transfer aborted - m_InformWallManager is null after view acquire"));
                    jobService.Release_AcquiredDisplayView(informView.ID());
                    FinishJobIfCurrent(jobService, -1, null, "WallManager null after view acquire");
                    return;
                }
                Logger.OutputLog(Log.VERBOSE, "Feature to start, feature id:" + nFeatuerID);
                HashMap<String, Object> featureParams = new HashMap<String, Object>();
                featureParams.put("FeatureID", nFeatuerID);
                featureParams.put("UseHostResolution", true);
                featureParams.put("UseTxResolution", false);
                featureParams.put("DisplayMode", nDisplayMode);
                featureParams.put("DisplayID", nViewID);

                // When multi-view audio is disabled and the wall is not in the single-view layout,
                // the feature is asked to start with its audio suspended.
                if (!NSSService.isMultiViewAudioEnabled() && informViewMgr.GetCurrentLayout() != NSInformWallManager.NSIWWallLayoutType.kIWWL_OneView.getValue())
                    featureParams.put("InitAudioSuspend", true);

                // VSrcUID and VSrcType are forwarded to the feature and also recorded on the
                // acquired view.
                if(jobParameters.containsKey("VSrcUID")){
                    featureParams.put("FeatureSrcUID", (String)jobParameters.get("VSrcUID"));
                    informView.SetVewSrcName((String)jobParameters.get("VSrcUID"));
                }

                if(jobParameters.containsKey("VSrcType")){
                    featureParams.put("FeatureSrcType", (String)jobParameters.get("VSrcType"));
                    informView.SetVewSrcType((String)jobParameters.get("VSrcType"));
                }

                // Action 6, the value the pending full-view replace sets, is announced by a
                // PM_Notify_MCast_View notification carrying the view ID and the action.
                if(nAction == 6) {
                    Logger.OutputLog(Log.VERBOSE, "[MATRIX] do job eAction_FullView");
                    NotificationManager nm = NotificationManager.defaultNotificationManager();
                    HashMap<String, Object> params = new HashMap<String, Object>();

                    params.put("MCast_View_ID", informView.ID());
                    params.put("MCast_View_Action", 6);

                    nm.PostNotification("PM_Notify_MCast_View", params);
                }

                // The view and its owner are recorded only now. Earlier failure paths release by
                // informView.ID(), while from here on timeouts and negative StartFeature answers
                // release through these fields.
                m_DisplayID = nViewID;
                m_DisplayViewOwnerService = jobService;

                // A zero width or height is left out of the command rather than sent as 0.
                if(nWidth != 0)
                    featureParams.put("Width", nWidth);

                if(nHeight != 0)
                    featureParams.put("Height", nHeight);

                Logger.OutputLog(Log.VERBOSE, "[MATRIX] Command(PBC_CMD_STARTFEATURE) " + nWidth + "x" + nHeight);

                // GetNearestVideoResolution always returns 10, whatever the view size.
                featureParams.put("RTD1185_ResIndex", GetNearestVideoResolution());

                // Requirement is 8196 only when the view format is 3, and 0 for any other format.
                featureParams.put("Requirement",
                        (nFormat == 3 ? 8196 : 0));

                featureParams.put("JoinerID", sJoinerID);
                // Under joint render flow 1, wall rendering is stopped and awaited before
                // StartFeature. Currency is checked again after the wait, because a dispose or
                // timeout may have run in the meantime. A key frame is then requested from the
                // joiner's presenters.
                if (m_JointRenderFlow == 1) {
                    boolean bRetStopRendering = StopWallRendering();
                    if (!IsServiceStillCurrent(jobService, "After StopWallRendering (Transfer)")) {
                        return;
                    }
                    if (!bRetStopRendering) {
                        // If rendering could not be stopped, the job finishes with -1 and the
                        // acquired view is released without issuing StartFeature.
                        FinishJobIfCurrent(jobService, -1, null, "StopWallRendering failed before StartFeature");
                        jobService.Release_AcquiredDisplayView(m_DisplayID);
                        return;
                    }
                    jobService.PresentersSendVideoKeyFrame(sJoinerID);
                }

                PMConferenceHost conferenceHost = PMConferenceHost.defaultConferenceHost();
                // The answer goes to OnStartFeatureReturn. OnCommandError only logs and does not
                // finish the job.
                boolean bRetStartFeature = conferenceHost.Command("PM_PBC_CMD_StartFeature", featureParams, new PMCommandHandler() {
                    @Override
                    public void OnCommand(String name, HashMap<String, Object> keyValues, HashMap<String, Object> options) {
                        OnStartFeatureReturn(keyValues, options);
                    }

                    @Override
                    public void OnCommandError(String name, int errorCode) {
                        Logger.OutputLog(Log.INFO, "Start Feature commnad failed!!! Set wall layout as previous one");
                    }
                });

                // If the command could not be issued, the job finishes with -1 and the view is
                // released. Under joint render flow 1, the wall rendering stopped above is started
                // again.
                if (!bRetStartFeature) {
                    Logger.OutputLog(Log.INFO, "Start Feature commnad failed!!! Set wall layout as previous one");
                    FinishJobIfCurrent(jobService, -1, null, "StartFeature command issue failed");
                    jobService.Release_AcquiredDisplayView(m_DisplayID);
                    if (m_JointRenderFlow == 1) {
                        StartWallRendering();
                    }
                    return;
                }

                Logger.OutputLog(Log.VERBOSE,"execDoJob - job, " + m_JobName +  " has issued command success");

                // After a successful issue, a PBC_Using_Miracast notification is posted with VALUE
                // false.
                HashMap<String, Object> MiracastInfo = new HashMap<String, Object >();
                MiracastInfo.put("VALUE", false );
                NotificationManager.defaultNotificationManager().PostNotification("PBC_Using_Miracast", MiracastInfo);
            }else if(jobName.equals("NSS_CMD_StopFeature")){
                //check parameters
                String sJoinerID = (String)jobParameters.get("JoinerID");
                // JoinerID is read without a containsKey check, so it is null when absent and is
                // passed on unchanged.
                Logger.OutputLog(Log.VERBOSE,"StopFeature - to stop " + sJoinerID);
                String sRequester = "";
                if(jobParameters.containsKey("Requester"))
                    sRequester = (String)jobParameters.get("Requester");

                int nFeatuerID = 0;
                if(jobParameters.containsKey("FeatureID"))
                    nFeatuerID = Converter.intValueOf(jobParameters.get("FeatureID"));
                Logger.OutputLog(Log.VERBOSE,"Feature to stop, feature id:" + nFeatuerID);

                HashMap<String, Object> featureParams = new HashMap<String, Object>();
                featureParams.put("FeatureID", nFeatuerID);
                featureParams.put("JoinerID", sJoinerID);

                // As in the transfer branch, wall rendering is stopped and awaited first under
                // joint render flow 1. On failure the job finishes with -1, and there is no view
                // to release here.
                if (m_JointRenderFlow == 1) {
                    boolean bRetStopRendering = StopWallRendering();
                    if (!IsServiceStillCurrent(jobService, "After StopWallRendering (StopFeature)")) {
                        return;
                    }
                    if (!bRetStopRendering) {
                        FinishJobIfCurrent(jobService, -1, null, "StopWallRendering failed before StopFeature");
                        return;
                    }
                    jobService.PresentersSendVideoKeyFrame(sJoinerID);
                }

                PMConferenceHost conferenceHost = PMConferenceHost.defaultConferenceHost();
                // The answer arrives in OnStopFeatureReturn, which restarts wall rendering under
                // joint render flow 1.
                boolean bRetStopFeature = conferenceHost.Command("PM_PBC_CMD_StopFeature", featureParams, new PMCommandHandler() {

                    @Override
                    public void OnCommand(String name, HashMap<String, Object> keyValues, HashMap<String, Object> options) {
                        OnStopFeatureReturn(keyValues, options);
                    }

                    @Override
                    public void OnCommandError(String name, int errorCode) {
                    }
                });

                Logger.OutputLog(Log.VERBOSE,"Issue stop feature command to conf host");

                // If the command could not be issued, wall rendering is restarted first and the -1
                // finish is reported after it.
                if(!bRetStopFeature){
                    if (jobService.m_InformWallManager != null && m_JointRenderFlow == 1) {
                        StartWallRendering();
                    }
                    FinishJobIfCurrent(jobService, -1, null, "StopFeature command issue failed");
                }
            }else if(jobName.equals("NSS_CMD_SuspendFeature")){
                //check parameters
                String sJoinerID = (String)jobParameters.get("JoinerID");
                Logger.OutputLog(Log.VERBOSE,"SuspendFeature - to suspend " + sJoinerID);
                String sRequester = "";
                if(jobParameters.containsKey("Requester"))
                    sRequester = (String)jobParameters.get("Requester");

                int nFeatuerID = 0;
                if(jobParameters.containsKey("FeatureID"))
                    nFeatuerID = Converter.intValueOf(jobParameters.get("FeatureID"));
                Logger.OutputLog(Log.VERBOSE,"Feature to suspend, feature id:" + nFeatuerID);

                HashMap<String, Object> featureParams = new HashMap<String, Object>();
                featureParams.put("FeatureID", nFeatuerID);
                featureParams.put("JoinerID", sJoinerID);

                PMConferenceHost conferenceHost = PMConferenceHost.defaultConferenceHost();
                // Suspend has no wall-rendering steps. Its answer is handled by
                // OnSuspendFeatureReturn.
                boolean bRetSuspendFeature = conferenceHost.Command("PM_PBC_CMD_SuspendFeature", featureParams,
                        new PMCommandHandler() {
                            @Override
                            public void OnCommand(String name, HashMap<String, Object> keyValues, HashMap<String, Object> options) {
                                OnSuspendFeatureReturn(keyValues, options);
                            }

                            @Override
                            public void OnCommandError(String name, int errorCode) {
                            }
                        });

                Logger.OutputLog(Log.VERBOSE,"Issue suspend feature command to conf host");

                if(!bRetSuspendFeature){
                    FinishJobIfCurrent(jobService, -1, null, "Feature command issue failed");
                }
            }else if(jobName.equals("NSS_CMD_ResumeFeature")){
                //check parameters
                String sJoinerID = (String)jobParameters.get("JoinerID");
                Logger.OutputLog(Log.VERBOSE,"ResumeFeature - to resume " + sJoinerID);
                String sRequester = "";
                if(jobParameters.containsKey("Requester"))
                    sRequester = (String)jobParameters.get("Requester");

                int nFeatuerID = 0;
                if(jobParameters.containsKey("FeatureID"))
                    nFeatuerID = Converter.intValueOf(jobParameters.get("FeatureID"));
                Logger.OutputLog(Log.VERBOSE,"Feature to resume, feature id:" + nFeatuerID);

                HashMap<String, Object> featureParams = new HashMap<String, Object>();
                featureParams.put("FeatureID", nFeatuerID);
                featureParams.put("JoinerID", sJoinerID);

                PMConferenceHost conferenceHost = PMConferenceHost.defaultConferenceHost();
                // Resume is issued the same way as suspend, and its answer goes to
                // OnResumeFeatureReturn.
                boolean bRetResumeFeature = conferenceHost.Command("PM_PBC_CMD_ResumeFeature", featureParams,
                        new PMCommandHandler() {
                            @Override
                            public void OnCommand(String name, HashMap<String, Object> keyValues, HashMap<String, Object> options) {
                                OnResumeFeatureReturn(keyValues, options);
                            }

                            @Override
                            public void OnCommandError(String name, int errorCode) {
                            }
                        });

                Logger.OutputLog(Log.VERBOSE,"Issue suspend feature command to conf host");

                if(!bRetResumeFeature){
                    FinishJobIfCurrent(jobService, -1, null, "Feature command issue failed");

                }
            }

        }
        finally {
            // Runs after every branch and early return, ending the active period and carrying out
            // a dispose requested meanwhile.
            FinishDoJobActive();
        }
    }

    /**
     * Records the request and disposes immediately unless DoJob is executing. In that case
     * FinishDoJobActive posts the teardown when DoJob returns. Once the job is DISPOSED, further
     * calls do nothing.
     */
    public void Dispose(){
        Logger.OutputLog(Log.VERBOSE, JobDebugInfo("Dispose"));
        if (!(m_State.get() == STATE_DISPOSED)) {
            m_DisposeRequested.set(true);
            if (!m_DoJobActive.get()) {
                PerformRealDisposeNow();
            }
        }
    }

    /**
     * The loop moves any state to DISPOSED and returns if it is already there, so the PMJob is
     * disposed by one caller only. Clearing m_Service and m_Job makes later snapshots null, which
     * silences late callbacks. m_DisplayID and the owner service are kept so a late StartFeature
     * failure can still release the view.
     */
    private void PerformRealDisposeNow() {
        // Only logs. The teardown proceeds even if DoJob is still running.
        if (m_DoJobActive.get()) {
            Logger.OutputLog(Log.INFO, JobDebugInfo("teardown while DoJob active"));
        }
        int state;
        do {
            state = m_State.get();
            if (state == STATE_DISPOSED) {
                return;
            }
        } while (!m_State.compareAndSet(state, STATE_DISPOSED));
        PMJob job = m_Job;
        if (job != null) {
            job.Dispose();
        }
        m_Job = null;
        m_Service = null;
        m_JobName = null;
    }

    /**
     * Returns the internal map itself, so the caller sees later DoJob copies and its own changes
     * affect this job.
     */
    public HashMap<String, Object> GetJobParameters() {return m_JobParameters;}

    @Override
    public void OnControl(HashMap<String, Object> controlParameters,
                          HashMap<String, Object> result) {

    }

    /**
     * Succeeds only from IDLE or RUNNING. The loop retries when another thread changes the state
     * between the read and the compare-and-set. For example, RUNNING becomes FINISHED and returns
     * true, while a later call sees FINISHED and returns false.
     */
    private boolean TryTransitionToTerminal(int terminalState) {
        int state;
        do {
            state = m_State.get();
            if (state != STATE_IDLE && state != STATE_RUNNING) {
                return false;
            }
        } while (!m_State.compareAndSet(state, terminalState));
        return true;
    }

    /**
     * After winning the move to TIMED_OUT, it releases any acquired view through the owner service
     * and then reports code 1. The report is made only if the service captured when the timeout
     * fired is still m_Service.
     */
    private void ReportTimeOutOnce(NSSService service, String jobName) {
        if (!TryTransitionToTerminal(STATE_TIMED_OUT)) {
            Logger.OutputLog(Log.DEBUG, JobDebugInfo("timeout ignored, job already finished"));
            return;
        }

        Logger.OutputLog(Log.DEBUG, JobDebugInfo("timed out"));

        NSSService ownerService = m_DisplayViewOwnerService;
        if (ownerService != null && m_DisplayID != -1) {
            Logger.OutputLog(Log.DEBUG, JobDebugInfo("timed out before StartFeature returned; releasing acquired viewID:" + m_DisplayID));
            ownerService.Release_AcquiredDisplayView(m_DisplayID);
        }

        if (service != null && service == m_Service) {
            service.OnJobFinish(this, 1, null, jobName);
        } else {
            Logger.OutputLog(Log.INFO, JobDebugInfo("OnTimeOut - service stale/null, cannot report"));
        }
    }

    /**
     * The job name and service are captured when the timeout fires, before a dispose can clear
     * them. The report runs inline on the main thread and is posted to the main looper from any
     * other thread.
     */
    @Override
    public void OnTimeOut(int nTImes) {
        Logger.OutputLog(Log.VERBOSE, JobDebugInfo("OnTimeOut: " + nTImes));
        final String sJobName = m_JobName;
        final NSSService theService = m_Service;
        final NSSOfferJob self = this;
        final Runnable reportTimeout = new Runnable() {
            public void run() {
                self.ReportTimeOutOnce(theService, sJobName);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            reportTimeout.run();
        } else {
            new Handler(Looper.getMainLooper()).post(reportTimeout);
        }
    }

    /**
     * Nothing is set up here. Init must be called before DoJob.
     */
    public NSSOfferJob(){}

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Always gives 10, which DoJob sends as RTD1185_ResIndex.
     */
    private int GetNearestVideoResolution() {
        return 10;
    }

    /**
     * Applied to every feature answer before EventDone, the view-release decision and the finish
     * report. -4 becomes -6 and -3 becomes -5, while every other code passes through unchanged,
     * such as -1 staying -1 and 0 staying 0.
     */
    private int TranslateErrorCode(int InErrorCode){
        if(InErrorCode == -4)
            return -6;
        else if(InErrorCode == -3)
            return -5;
        return InErrorCode;
    }
}
