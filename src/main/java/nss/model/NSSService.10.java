package nss.model;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.BelongingsRecord;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.PMSyncEvent;
import nss.utils.ParameterHelper;

/**
 * Implements the native conference callbacks and opens browser or RTSP sources through the default
 * player.
 */
public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification {

    public NSInformWallManager m_InformWallManager = null;
    /**
     * Volatile so the open methods see the current value without locking; while it is non-null,
     * both open methods refuse to start.
     */
    volatile NSSOfferJob m_pOfferJob = null;
    /**
     * Lock for m_Joiners and m_LeavingJoiners in the status callback.
     */
    private Object m_csJoiner = new Object();
    private LinkedHashMap<String, Object> m_Joiners = new LinkedHashMap<>();
    /**
     * Records the joiner instance whose leave is already being handled, so a repeated leave for
     * the same instance is not finalized twice.
     */
    private final HashMap<String, NSSHostJoiner> m_LeavingJoiners = new HashMap<>();
    private int m_WorkingCallError = 0;
    AtomicBoolean m_CMDReturnEvent = new AtomicBoolean(false);

    AppSetting m_Setting = null;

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

        /**
         * Runs on the main thread; notifying the event lets the blocked callback thread continue.
         */
        public void run()
        {
            execJoinerNew(m_DetailInfo, m_SessionEpoch);
            m_DoneEvent.doNotify();
        }
    }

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

    /**
     * Must not be called on the main thread: each case posts work to the main looper and then
     * blocks until that work signals its event.
     */
    public void OnStatusChange(int status, HashMap<String, Object> detailInfo) {

        // A missing map, a non-Long epoch or an epoch of zero or less drops the event before any
        // work is posted.
        long sessionEpoch = 0;
        Object sessionEpochObject = detailInfo == null ? null : detailInfo.get("SessionEpoch");
        if (sessionEpochObject instanceof Long) {
            sessionEpoch = (Long)sessionEpochObject;
        }
        if (sessionEpoch <= 0) {
            Logger.OutputLog(3, "Ignoring joiner status without a valid native session epoch: " + status);
            return;
        }

        // Values present in the map must have the cast types; a value of another type throws
        // ClassCastException.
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

        Logger.OutputLog(2, "[MATRIX] NSSService.OnStatusChange Joiner:" + joinerID + ", Status: " + status);

        // Each change is handled on the UI thread; wait until it is done.
        switch (status) {
            case 1:
                {
                    Logger.OutputLog(2, "Joiner:" + joinerID + ", RoleType:" + roleType +", DefaultFeature:" + defaultFeature + " join!!!");

                    PMSyncEvent event = new PMSyncEvent();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new GUIRunJoinerNew(detailInfo, sessionEpoch, event));
                    event.doWait();
                    break;
                }

            case 2:
                {
                    Logger.OutputLog(2, "Joiner:" + joinerID + ", RoleType:" + roleType + " leave!!!");

                    PMSyncEvent event = new PMSyncEvent();
                    Handler handler = new Handler(Looper.getMainLooper());

                    NSSHostJoiner expectedJoiner;
                    boolean finalizeLiveGeneration = false;
                    synchronized (m_csJoiner) {
                        expectedJoiner = (NSSHostJoiner) m_Joiners.get(joinerID);
                        // A leave for a joiner not in the map, or for an older session epoch, is
                        // stale and is dropped without posting or waiting.
                        if (expectedJoiner == null || expectedJoiner.HostSessionEpoch != sessionEpoch) {
                            Logger.OutputLog(3, "Ignoring stale native leave for " + joinerID + ", epoch:" + sessionEpoch);
                            return;
                        }
                        // Only the first leave for a given joiner instance sets
                        // finalizeLiveGeneration; later leaves for the same instance pass false.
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
                    Logger.OutputLog(2, "Joiner:" + joinerID + ", RoleType:" + roleType + " ChangeAttribute!!!");

                    PMSyncEvent event = new PMSyncEvent();
                    Handler handler = new Handler(Looper.getMainLooper());

                    NSSHostJoiner expectedJoiner = null;
                    synchronized (m_csJoiner) {
                        expectedJoiner = (NSSHostJoiner) m_Joiners.get(joinerID);
                        // Same staleness check as leave; the matched joiner is passed on so the UI
                        // work can act on this exact instance.
                        if (expectedJoiner == null || expectedJoiner.HostSessionEpoch != sessionEpoch) {
                            Logger.OutputLog(3, "Ignoring stale native attribute for " + joinerID + ", epoch:" + sessionEpoch);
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
        int resultCode = 0;

        // Returns null while an offer job exists or when no display view can be acquired.
        if (m_pOfferJob != null)
            return null;

        NSInformViewInform informView = Get_AcquireNewDisplayView2(0, 0, 0, 0, new ParameterHelper.Ref<>(false));
        if (informView == null)
            return null;

        int viewID = informView.ID();
        Rect viewRect = informView.Rect();
        informView.Format();

        Logger.OutputLog(2,
                "Get available inform view, viewID:" + informView.ID() + ", width:" + informView.Rect().width() + ", height:" +
                        informView.Rect().height() + ", format:" + informView.Format());

        BelongingsRecord browserRequest = new BelongingsRecord();
        browserRequest.setM_bValid(true);
        AppSetting appSetting = AppSetting.GetDefaultSetting();
        // A port setting of 0 means unset, so 6618 is used.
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
        // Only 12 bits remain above bit 20, so the view ID must stay below 4096. For example, view
        // 3 gives 0x300000, and OR-ing in 0xFFFF gives 0x30FFFF.
        int shiftBits = (wallID << 20);
        featureOptions = featureOptions | shiftBits;

        browserRequest.setM_FeatureOptions(featureOptions);

        // Attach view rect.
        browserRequest.setVideoWidth(viewRect.width());
        browserRequest.setVideoHeight(viewRect.height());

        // Connect.
        browserRequest.setM_WantedFeature(1);

        if ((resultCode = PMSystem.GetDefaultPMSystem().m_PMPlayer.Connect(browserRequest, pmUrl, pbc)) != 0) {
            // On a nonzero Connect result the error is recorded, the command event is cleared and
            // the acquired view is released.
            m_WorkingCallError = -1;

            // Reset.
            m_CMDReturnEvent.set(false);

            Release_AcquiredDisplayView(viewID);
        }

        if (m_InformWallManager != null && this.m_Setting.InformViewJointRenderingFlow() == 1) {
            StartWallRendering();
        }

        return informView;
    }

    public int OpenRtsp(String rtspUrl, int wantedFeature)
    {
        int resultCode = 0;

        // Returns 13 while an offer job exists; otherwise it returns Connect's result. No view is
        // attached and the controller is discarded.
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

    /**
     * Returns false when the joiner has no playback controller; otherwise returns the result of
     * the peer command.
     */
    public boolean PerformMatrixOperationServiceToServer(String joinerID, HashMap<String, Object> args) {
        PMPlaybackController pbc = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joinerID);
        if (pbc == null) {
            return false;
        }
        return pbc.IssueCommand2Peer("MatrixOperationServiceToServer", args, null, 0);
    }

    public boolean PerformMatrixOperationServiceToServerAsync(String joinerID, HashMap<String, Object> args) {
        PMPlaybackController pbc = PMConferenceHost.defaultConferenceHost().GetJoinerPBC(joinerID);
        if (pbc == null) {
            return false;
        }

        // The arguments are copied so the caller's later changes do not affect the queued command.
        final HashMap<String, Object> dataCopy = new HashMap<>(args);
        getMatrixServiceToServerExecutor(joinerID).execute(new Runnable() {
            @Override
            public void run() {
                pbc.IssueCommand2Peer("MatrixOperationServiceToServer", dataCopy, null, 0);
            }
        });
        // True means the command was queued; the peer command's own result is not reported.
        return true;
    }
}
