package nss.model;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import nss.Vendor.SdkWrapper;
import nss.Vendor.SdkWrapperGeneTouchV6A1516;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;

public class NSSService implements PMConferenceObserver,  PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification{

    /**
     * OnJobFinish clears m_pOfferJob through this updater, and only while the field still holds
     * the finishing job. The updater finds the field by its name "m_pOfferJob" and needs it
     * volatile, so renaming it or removing volatile makes class initialisation fail.
     */
    private static final AtomicReferenceFieldUpdater<NSSService, NSSOfferJob> OFFER_JOB_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(NSSService.class, NSSOfferJob.class, "m_pOfferJob");

    private NSSHostJoiner fullscreenSpeakingJoiner=null;
    private boolean m_bRestoreStandbyWin = false;
    public NSInformWallManager m_InformWallManager = null;
    volatile NSSOfferJob m_pOfferJob = null;
    int m_ConferenceControlMode = 0;
    boolean m_MulticastMode = false;
    NSSActivity m_InformWallWindow = null;
    private volatile boolean m_InformWallParked = false;
    private final AtomicBoolean m_InformWallSurfaceReady = new AtomicBoolean(false);
    private volatile boolean m_InformWallParkInFlight = false;
    private volatile boolean m_InformWallPrewarmLaunching = false;
    NSSActivity m_StandbyWindow = null;
    Class<?> m_StandbyWindowClass = null;
    Class<?> m_InformWallWindowClass = null;
    private Object m_csJoiner = new Object();
    private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<String, Object>();
    private LinkedHashMap<String,Object> m_Presenters = new PresenterMap();
    private final AtomicInteger m_HDMIStopRequests = new AtomicInteger();
    AppSetting m_Setting = null;
    private AtomicBoolean m_PresenterJobCompleteEvent = new AtomicBoolean(true);
    private volatile NSSHostJoiner m_PendingStopPresenter = null;
    public volatile boolean m_PendingFullViewReplace = false;
    boolean m_WindowLaunching = false;
    NSSServiceDelegate m_ServiceDelegate = null;

    /**
     * This is true while at least one HDMI stop request is counted.
     */
    public boolean IsHDMIStopInProgress() {
        return m_HDMIStopRequests.get() > 0;
    }

    public boolean IsInformWallPrewarmLaunching() {
        return m_InformWallPrewarmLaunching;
    }

    public LinkedHashMap<String, Object> Joiners() {
        return joinersSnapshot();
    }

    /**
     * This returns true without opening anything when the window already exists or no class is
     * configured. m_WindowLaunching rejects a launch while another window is opening.
     */
    public boolean LaunchInformWallActivity() {
        if (m_InformWallWindow != null) {
            return true;
        }
        if (m_InformWallWindowClass == null) {
            return true;
        }
        if( m_WindowLaunching) {
            Logger.OutputLog(2, "Can not LaunchInformWallActivity. Other Window launching now!!!");
            return false;
        }

        m_WindowLaunching = true;
        boolean standbyHidden = false;
        // A prewarm launch leaves the standby window open. Otherwise standby is closed, and
        // whether it was active is recorded first.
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
        // A freshly opened window starts unparked and is treated as surface-ready. A failed open
        // leaves both flags false.
        m_InformWallParked = false;
        m_InformWallSurfaceReady.set(m_InformWallWindow != null);
        m_InformWallParkInFlight = false;
        boolean launched = m_InformWallWindow != null;
        if (!launched) {
            Logger.OutputLog(4, "Open InformWall activity failed!!!");
            // Standby is reopened only if it was active and was closed by this call. The reopen is
            // posted to the main looper rather than run inline.
            if (standbyHidden && m_bRestoreStandbyWin) {
                m_bRestoreStandbyWin = false;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.OutputLog(2, "Restore stand by window after InformWall launch failed");
                        LaunchStandbyActivity(null);
                    }
                });
            }
        }
        // The guard is released on both the success and the failure path.
        m_WindowLaunching = false;
        return launched;
    }

    /**
     * A recorded last activity is resumed only when its window exists and is inactive. For
     * standby, it is also resumed when running as home app. defNextWin is used only when nothing
     * is recorded, and only the value "StandbyActivity" acts.
     */
    public void LaunchLastActivity(String defNextWin , Bundle data){
        Logger.OutputLog(2, "NSSService - LaunchLastActivity is called " + new Exception().getStackTrace()[0].toString());
        String name = this.getlastActivity();
        Logger.OutputLog(2, "NSSService - LaunchLastActivity is called - name = " + name);
        if( name != null ){
            if(name.equals("InformWallWindow") ){
                Logger.OutputLog(2, String.format("NSSService - LaunchLastActivity is called - name =%s %s %s" , name , " m_InformWallWindow = " , m_InformWallWindow , new Exception().getStackTrace()[0].toString()));
                if( m_InformWallWindow != null && !m_InformWallWindow.IsActive() ){
                    m_ServiceDelegate.ResumeActivity("com.kworld.nss.multiview.PlayerActivity");
                }
            }
            else if( name.equals("StandbyWindow") ){
                Logger.OutputLog(2, String.format("NSSService - LaunchLastActivity is called - name = %s %s %s" , name , " m_StandbyWindow = " , m_StandbyWindow , new Exception().getStackTrace()[0].toString()));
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

    /**
     * Standby opens only when there is no InformWall window or it is parked. If standby already
     * exists it is resumed only when inactive. The result is always true.
     */
    public boolean LaunchStandbyActivity(Bundle data) {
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
        NSSHostJoiner Related_Joiner = (NSSHostJoiner) _joiner;
        ArrayList<Integer> Features_SNTable = (ArrayList<Integer>) _organizer;

        // The table is old state at index 0, new state at index 1 and, when present, the joiner's
        // state generation at index 2.
        int old_state = (int) Features_SNTable.get(0);
        int new_state = (int) Features_SNTable.get(1);

        // Only the staleness check holds m_csJoiner. Everything after it runs unlocked.
        synchronized(m_csJoiner){
            // Drop events for replaced joiners, mismatched states or stale generations
            boolean inferredRunning =
                    new_state == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()
                            && Related_Joiner.FeatureStatus() == NSSFeature.FeatureState.kNSSServer_FeatureState_Suspend.getValue();
            // The event is dropped when another object now holds this JoinerID, when the joiner's
            // state differs from new_state (except for the inferred resume), when there is no
            // generation entry, or when the generation is stale. The size check must stay before
            // get(2) so short-circuiting avoids an out-of-range read.
            if (m_Joiners.get(Related_Joiner.JoinerID) != Related_Joiner
                    || (Related_Joiner.FeatureStatus() != new_state && !inferredRunning)
                    || Features_SNTable.size() < 3
                    || Related_Joiner.stateGeneration() != ((Integer) Features_SNTable.get(2)).intValue()) {
                // The drop is logged only for a replaced joiner. A joiner that is no longer in the
                // map is dropped silently.
                Object current = m_Joiners.get(Related_Joiner.JoinerID);
                if (current != null && current != Related_Joiner) {
                    Logger.OutputLog(3, "Ignoring feature status event for joiner " + Related_Joiner.JoinerID
                            + ": a different joiner object is current (callback=" + System.identityHashCode(Related_Joiner)
                            + ", current=" + System.identityHashCode(current) + ").");
                }
                return;
            }
        }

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
                    SendCMD2Joiner((String)entry.getKey() , "UpdateAdmUIStop" , data );
                }
            }
            Logger.OutputLog(2, "[MATRIX] NSSService.MirrorStatusChanged presenter OUT, joiner id: " + Related_Joiner.JoinerID);
            if( AppSetting.GetDefaultSetting().EnableGesture() ) {
                Intent in = new Intent("ACTION_CLEAR_MULTICAST");
                // The broadcast is skipped when there is no current activity to supply a context.
                if( GetCurrentActivity() != null)
                    LocalBroadcastManager.getInstance(GetCurrentActivity().getApplicationContext()).sendBroadcast(in);
            }

            if(AppSetting.GetDefaultSetting().EnableMTR()) {
                ArrayList<NSSHostJoiner> presenters = GetCurrentPresenters();
                ArrayList<NSPlaybackDevice> devices = GetCurrentPlaybackDevices();
                NSSHostJoiner longestPresenter = GetLongestPresenter(presenters);
                // HDMI out stays on only with a one-presenter limit, exactly one presenter, no
                // playback devices and a known longest presenter. Otherwise "off" is written to
                // the DRM status node through su, and a failure is only logged.
                boolean donotHideHdmi = (m_Setting.MaxConcurrentPresenter() == 1 && presenters.size()==1 && devices.isEmpty() && longestPresenter!= null);
                Logger.OutputLog(2, "[MATRIX] NSSService.MirrorStatusChanged donotHideHDMIout: " + donotHideHdmi);

                if(!donotHideHdmi){
                    try {
                        String [] cmd = {"su","-c", "echo off > /sys/class/drm/card0-HDMI-A-1/status" };
                        Runtime.getRuntime().exec(cmd);
                    } catch (IOException e) {
                        Log.e("NSSService", e.getMessage());
                    }
                }
            }

            // Presenter counts below are read after the ownership is retired, so they reflect that
            // outcome.
            retireCurrentFeaturePresentation(Related_Joiner, Features_SNTable.get(2));
            // A single remaining presenter gets its sound restored without any view-change
            // notification.
            if(m_Presenters.size() == 1){
                Iterator<Entry<String, Object>> it = m_Presenters.entrySet().iterator();
                Entry<String, Object> entry = it.next();
                ResumeSound((NSSHostJoiner) entry.getValue());
            }
            else if (m_Presenters.size() > 1) {
                NSSHostJoiner fullscreenSpeakingJoiner = getFullscreenSpeakingJoiner();
                // If the joiner leaving was the fullscreen speaker, every remaining presenter gets
                // its sound back.
                if( fullscreenSpeakingJoiner != null && ( (NSSHostJoiner)fullscreenSpeakingJoiner ).JoinerID == ((NSSHostJoiner)Related_Joiner).JoinerID){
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
            // A Suspend to Running change is a resume. It only re-records ownership, with no admin
            // update and no view-change notification. This test must stay ahead of the general
            // Running branch, which would otherwise catch it.
            recordPresenterOwnership(Related_Joiner, Features_SNTable.get(2));
        } else if(new_state == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) {

            // Full-view replace: new presenter is now RUNNING, safe to stop the old one
            if (m_PendingFullViewReplace && m_PendingStopPresenter != null
                    && !Related_Joiner.JoinerID.equals(m_PendingStopPresenter.JoinerID)) {
                Logger.OutputLog(2, "[MATRIX] FullViewReplace: stopping old presenter AFTER new presenter RUNNING: " + m_PendingStopPresenter.JoinerID);
                StopMirror(m_PendingStopPresenter, true);
                if (releasesOwnViewOnReplace(m_PendingStopPresenter.JoinerID.toLowerCase())) {
                    ReleaseDisplayView(m_PendingStopPresenter.DisplayID);
                }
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
                    SendCMD2Joiner((String)entry.getKey() , "UpdateAdmUIPlay" , data );
                }
            }
            // This is read before recordPresenterOwnership, so it is non-null only when exactly
            // one presenter was present before this one. In that case the multi-view notification
            // below is not posted.
            NSSHostJoiner longestPresenter = null;
            if(m_Presenters.size() == 1){
                Iterator<Entry<String, Object>> it = m_Presenters.entrySet().iterator();
                Entry<String, Object> entry = it.next();
                longestPresenter = (NSSHostJoiner) entry.getValue();
            }
            Logger.OutputLog(2, "[MATRIX] NSSService.MirrorStatusChanged presenter IN, joiner id: " + Related_Joiner.JoinerID);
            // The broadcast, the sound and view notifications and the completion flag all depend
            // on ownership being recorded for this generation.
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
                    // With a single presenter, the view is announced as full view showing this
                    // joiner.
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
            output.put("AirViewAddress", m_Setting.AirVIewIPAddress());
        }
    }

    public void OnGetAudioMute(HashMap<String, Object> input, HashMap<String, Object> output) {
        boolean my_OutputStream=SoundUtils.GetMute();
        // Mute is reported as the integer 1 or 0, not as a boolean.
        if( my_OutputStream )
            output.put("Mute", 1);
        else
            output.put("Mute", 0);
    }

    public void OnGetAudioVolume(HashMap<String, Object> input, HashMap<String, Object> output) {
        // The volume is reported multiplied by 30 as a float. For example, 0.5 is reported as
        // 15.0.
        float volume = SoundUtils.GetVolume();
        output.put("Volume", volume * 30.0f);
    }

    public void OnGetPlayerAttributes(HashMap<String, Object> input, HashMap<String, Object> output) {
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

    /**
     * Callbacks from any activity other than the current window are ignored. This keeps a late
     * destroy from an older instance from clearing the state of a newer one.
     */
    public void OnInformWallActivityDestroyed(NSSActivity instance) {
        if (instance != null && instance == m_InformWallWindow) {
            cancelSurfaceWait("activity destroyed");
            Logger.OutputLog(2, "NSSService.OnInformWallActivityDestroyed - clearing retained InformWall state");
            m_InformWallWindow = null;
            m_InformWallParked = false;
            m_InformWallSurfaceReady.set(false);
            m_InformWallParkInFlight = false;
        }
    }

    /**
     * The window reference is kept when the surface goes away. Only readiness and the in-flight
     * park are reset.
     */
    public void OnInformWallSurfaceDestroyed(NSSActivity instance) {
        if (instance != null && instance == m_InformWallWindow) {
            m_InformWallSurfaceReady.set(false);
            m_InformWallParkInFlight = false;
        }
    }

    public void OnInformWallSurfaceReady(NSSActivity instance) {
        if (instance != null && instance == m_InformWallWindow) {
            m_InformWallSurfaceReady.set(true);
            m_InformWallParkInFlight = false;
        }
    }

    public void OnJobFinish(NSSOfferJob Job, int Result, HashMap<String, Object> Output, String JobType) {
        Logger.OutputLog(2, "OnJobFinish - " + JobType+" is finished");
        // Only the job still held in m_pOfferJob clears the slot. A late finish from a replaced
        // job leaves the newer job in place, and a null Job never matches.
        boolean isCurrentJob = Job != null && OFFER_JOB_UPDATER.compareAndSet(this, Job, null);
        if (isCurrentJob) {
            Logger.OutputLog(2,
                    new StringBuilder("[SEQ][MATRIX] OnJobFinish current job matched. jobName:")
                            .append(JobType)
                            .append(", jobHash:")
                            .append(System.identityHashCode(Job))
                            .toString());
        } else {
            NSSOfferJob currentJob = m_pOfferJob;
            Logger.OutputLog(2,
                    new StringBuilder("[SEQ][MATRIX] OnJobFinish stale job finish ignored as current. finishedJobName:")
                            .append(JobType)
                            .append(", finishedJobHash:")
                            .append(Job != null ? System.identityHashCode(Job) : 0)
                            .append(", currentJobHash:")
                            .append(currentJob != null ? System.identityHashCode(currentJob) : 0)
                            .toString());
        }
        if (JobType.equals("NS_CMD_Transfer")) {
            // Transfer side effects run only for the current job, so a stale transfer cannot act
            // on state owned by its successor. Stop completions below run whether or not the job
            // is current.
            if (isCurrentJob) {
                OnTransferJobFinish(Job, Result, Output);
            } else {
                Logger.OutputLog(4,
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
        // Every finished job is disposed, current or stale, and only after its handler has run.
        if (Job != null) {
            Job.Dispose();
        }
    }


}
