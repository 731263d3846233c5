/*
 * Tracks one joiner's feature session through the statuses None, Preparing, Running and Stopping.
 * StartFeature and StopFeature send jobs through a PBCCommandAssistant to the playback controller
 * and wait for them. OnFeatureStatusChanged applies status reports on the main thread. Every
 * status change goes through setFeatureStatus, which raises FeatureStatusChanged. A successful
 * StartFeature leaves the status at Preparing, and only a later Running report from
 * OnFeatureStatusChanged sets Running.
 */
package nss.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nss.translator.PMPlayer.PMJob;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.utils.PMSyncEvent;
import nss.utils.ParameterHelper;

public class NSSJoiner {
    /**
     * Raised by setFeatureStatus with a two-element list of Integer values: the previous status,
     * then the new one.
     */
    public NSSEvent FeatureStatusChanged = new NSSEvent();
    /**
     * Raised when a Running report arrives and no feature is current; the list holds the feature
     * ID's int value and an Out holder that a handler can fill with the NSSFeature to adopt.
     */
    public NSSEvent FeatureIncoming = new NSSEvent();

    private int m_FeatureStatus = NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue();

    PMPlaybackController m_CSPBC = null;
    PMJob m_pWorkingJob = null;
    NSSFeature m_CurrentFeature = null;
    PBCCommandAssistant m_CommandAssistant = new PBCCommandAssistant();
    /**
     * Cleared at the start of StartFeature and StopFeature and read again after the status change,
     * so a CancelOperation call made in between skips the job and returns that code.
     */
    int m_OperationError = 0;

    private String m_JoinerID;

    public NSSJoiner(String JoinerID, PMPlaybackController ctrlBC) {
        super();
        m_CSPBC = ctrlBC;
        m_JoinerID = JoinerID;
    }



    private void execSetScreenMirrorStoppedContextInGUIThread(String FeatureName, Object arg) {
        setFeatureStatus(NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue());
        setCurrentFeature(null);
    }

    private void execSetScreenMirroringContextInGUIThread(String FeatureName, Object arg, HashMap<String, Object> dictPara) {

        // A report naming a different feature than the current one is ignored and the status is
        // left unchanged.
        if(m_CurrentFeature != null && m_CurrentFeature.m_FeatureID != NSSFeature.TranslateFeatureName(FeatureName)) {
            return;
        }

        if(m_CurrentFeature == null) {

            ParameterHelper.Out<NSSFeature> sfDelegate = new ParameterHelper.Out<NSSFeature>();

            ArrayList<Object> arrPara = new ArrayList<Object>();

            arrPara.add(new Integer(NSSFeature.TranslateFeatureName(FeatureName).getValue()));
            arrPara.add(sfDelegate);

            // If no handler fills the holder, a plain NSSFeature for the translated ID is created
            // instead.
            FeatureIncoming.Raise(this, arrPara);

            NSSFeature sf = sfDelegate.get();
            if(sf == null) {
                m_CurrentFeature = new NSSFeature(NSSFeature.TranslateFeatureName(FeatureName));
            } else {
                m_CurrentFeature = sf;
            }

        }

        setFeatureStatus(NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue());
    }

    public NSSFeature CurrentFeature() {
        return m_CurrentFeature;
    }

    public int FeatureStatus() {
        return m_FeatureStatus;
    }

    public String JoinerID() {
        return m_JoinerID;
    }

    public void CancelOperation(int nError) {
        m_OperationError = nError;
    }

    public void OnFeatureStatusChanged(final String FeatureName, int status) {

        if( status == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue() ) {
            // On the main thread the update runs directly, since posting to the main looper and
            // then waiting would block the thread that has to run the task.
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                execSetScreenMirroringContextInGUIThread(FeatureName, null, null);
            } else {
                // Off the main thread the update is posted to the main looper, and the caller
                // blocks on this event until the task has finished, so the status is already
                // applied when this method returns.
                final PMSyncEvent CallFinishedEvent = new PMSyncEvent();

                Handler GUIHandler = new Handler(Looper.getMainLooper());
                GUIHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        execSetScreenMirroringContextInGUIThread(FeatureName, null, null);

                        CallFinishedEvent.doNotify();
                    }
                });

                CallFinishedEvent.doWait();
            }

        } else if( m_CurrentFeature != null && m_CurrentFeature.m_FeatureID == NSSFeature.TranslateFeatureName(FeatureName) && status == NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue() ) {

            // Stop reports apply only when they carry None and name the current feature; Preparing
            // or Stopping reports match neither branch and are ignored.
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                execSetScreenMirrorStoppedContextInGUIThread(FeatureName, null);
            } else {
                final PMSyncEvent CallFinishedEvent = new PMSyncEvent();

                Handler GUIHandler = new Handler(Looper.getMainLooper());
                GUIHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        execSetScreenMirrorStoppedContextInGUIThread(FeatureName, null);

                        CallFinishedEvent.doNotify();
                    }
                });

                CallFinishedEvent.doWait();
            }

        }

    }

    /**
     * Returns -1 unless the status is None; otherwise it builds the NS_CMD_Transfer parameters,
     * moves to Preparing, records sender as the current feature and issues the job, waiting for
     * it.
     */
    public int StartFeature(NSSFeature sender, HashMap<String, Object> dictPara) {

        if(m_FeatureStatus != NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()) {
            return -1;
        }

        int nError = 0;

        HashMap<String, Object> dictPara_startFeature = new HashMap<String, Object>();

        dictPara_startFeature.put(new String("JobName"), new String("NS_CMD_Transfer"));
        dictPara_startFeature.put(new String("NextName"), m_JoinerID);

        dictPara_startFeature.put(new String("FeatureID"), NSSFeature.TranslateFeatureID(sender.m_FeatureID));

        // Caller entries are copied after the defaults, so a caller key such as FeatureID or
        // NextName replaces the value set above.
        if( dictPara != null ) {
            for( Map.Entry<String, Object> entry : dictPara.entrySet()) {
                dictPara_startFeature.put(entry.getKey(), entry.getValue());
            }
        }

        m_OperationError = 0;

        setFeatureStatus(NSSFeature.FeatureState.kNSSServer_FeatureState_Preparing.getValue());



        if((nError = m_OperationError) == 0) {

            // Set before the job is issued, so a Running report handled after this point matches
            // this feature instead of going through FeatureIncoming.
            setCurrentFeature(sender);

            if(m_pWorkingJob != null) {
                m_pWorkingJob = null;
            }
            boolean bWait = true;

            ParameterHelper.Out<PMJob> dummyJob = new ParameterHelper.Out<PMJob>();

            nError = m_CommandAssistant.IssueJobTo(m_CSPBC, "NS_CMD_Transfer", dictPara_startFeature, dummyJob, bWait, 20);

        }

        // Covers both a cancelled start and a failed job; either way the current feature is
        // cleared and the status goes from Preparing back to None.
        if(nError != 0) {
            setCurrentFeature(null);
            setFeatureStatus(NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue());

        }

        return nError;
    }





    /**
     * Returns -1 unless the status is Running; otherwise it moves to Stopping and issues
     * NSS_CMD_StopFeature, waiting for it.
     */
    public int StopFeature(NSSFeature sender) {
        if(m_FeatureStatus != NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) {
            /*We have to check the sender is the running feature.*/
            return -1;
        }

        int nOldStatus = m_FeatureStatus;

        int nError = 0;

        HashMap<String, Object> dictPara_stopFeature = new HashMap<String, Object>();

        dictPara_stopFeature.put(new String("JobName"), new String("NSS_CMD_StopFeature"));
        dictPara_stopFeature.put(new String("JoinerID"), m_JoinerID);
        dictPara_stopFeature.put(new String("Requester"), PMPlayerAndroid.getDeviceRepresentName());
        dictPara_stopFeature.put(new String("FeatureID"), NSSFeature.TranslateFeatureID(sender.m_FeatureID));

        m_OperationError = 0;

        setFeatureStatus(NSSFeature.FeatureState.kNSSServer_FeatureState_Stopping.getValue());

        if((nError = m_OperationError) == 0) {
            if(m_pWorkingJob != null) {
                m_pWorkingJob = null;
            }

            boolean bWait = true;
            ParameterHelper.Out<PMJob> dummyJob = new ParameterHelper.Out<PMJob>();
            nError = m_CommandAssistant.IssueJobTo(m_CSPBC, "NSS_CMD_StopFeature", dictPara_stopFeature, dummyJob, bWait);
        }

        if(nError != 0) {
            // On failure the previous status, Running, is restored and the error is returned.
            setFeatureStatus(nOldStatus);
            return nError;
        }

        // Runs on the calling thread rather than through the main looper; it ignores its
        // arguments, sets None and clears the current feature.
        execSetScreenMirrorStoppedContextInGUIThread(null, null);

        return nError;

    }

    public void setCurrentFeature(NSSFeature currentFeature) {
        m_CurrentFeature = currentFeature;
    }

    public void setFeatureStatus(int featureStatus) {

        // A repeated status is a no-op and raises no event; for example Preparing to Preparing
        // sends nothing, while Preparing to Running sends [Preparing, Running].
        if(m_FeatureStatus == featureStatus) {
            return;
        }

        int nStatusBackup = m_FeatureStatus;

        m_FeatureStatus = featureStatus;

        ArrayList<Object> arra = new ArrayList<Object>();

        Integer nptrOld = new Integer(nStatusBackup);
        Integer nptrNew = new Integer(featureStatus);

        arra.add(nptrOld);
        arra.add(nptrNew);

        FeatureStatusChanged.Raise(this, arra);
    }

}
