package nss.model;

import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import nss.translator.PMPlayer.BelongingsRecord;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMCommandManager;
import nss.translator.PMPlayer.PMDefs;
import nss.translator.PMPlayer.PMPBCGUIDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.translator.common.NSSDefs;
import nss.utils.Logger;
import nss.utils.ParameterHelper;

/**
 * The sender's session with one receiver: login and logout over one playback controller, the
 * receiver's control mode, and one current feature, which an NSSJoiner starts and stops.
 * ConnectStatusChanged, ControlModeChanged and FeatureStatusChanged carry [old, new] as Integer.
 */
public class NSSServer implements PMPBCGUIDelegate {

    public enum ConnectionState {
        kNSSServer_Out(0),
        kNSSServer_In(1),
        kNSSServer_LoginProgress(2),
        kNSSServer_LogoutProgress(3);

        private final int value;
        private ConnectionState(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }

    public enum ControlMode {
        kNSSServer_Mode_Basic(0),
        kNSSServer_Mode_ConferenceControl(1);

        private final int value;
        private ControlMode(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }

    public NSSEvent ConnectStatusChanged = new NSSEvent();
    public NSSEvent ControlModeChanged = new NSSEvent();
    public NSSEvent FeatureStatusChanged = new NSSEvent();
    public NSSEvent FeatureIncoming = new NSSEvent();

    static NSSServer g_NSSServer = null;

    private int m_ConnectStatus = ConnectionState.kNSSServer_Out.getValue();
    private volatile int m_ControlMode = ControlMode.kNSSServer_Mode_Basic.getValue();

    PMSystem m_PMSystem;
    volatile PMPlaybackController m_PBC = null;
    volatile NSSJoiner m_Joiner;
    volatile BelongingsRecord m_LoginRecord = null;
    volatile boolean m_bExitPending = false;
    NSSFeature m_StartedFeature = null;
    String m_LoginID = null;
    boolean m_bIsAdm = false;
    long m_hConfCtrlHandler = 0;
    long m_hConfNormalHandler = 0;

    // Runs the disconnect of a session, after Logout or when the receiver ends it, so neither the
    // caller nor the engine's callback thread waits on the engine.
    private final ExecutorService m_Executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "NSSServer");
            t.setDaemon(true);
            return t;
        }
    });

    // The receiver sends these commands to every joiner when it enters or leaves conference control.
    private final PMCommandHandler m_ConfCtrlHandler = new PMCommandHandler() {
        @Override
        public void OnCommand(String IdentifierName, HashMap<String, Object> gInData, HashMap<String, Object> gOutData) {
            setControlMode(ControlMode.kNSSServer_Mode_ConferenceControl.getValue());
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    };
    private final PMCommandHandler m_ConfNormalHandler = new PMCommandHandler() {
        @Override
        public void OnCommand(String IdentifierName, HashMap<String, Object> gInData, HashMap<String, Object> gOutData) {
            setControlMode(ControlMode.kNSSServer_Mode_Basic.getValue());
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    };

    /**
     * pms gives the player to connect with; null uses the default PMSystem at login time.
     */
    public NSSServer(PMSystem pms) {
        m_PMSystem = pms;
        m_Joiner = newJoiner(null);
    }

    public static synchronized NSSServer GetDefaultNSSServer() {
        if (g_NSSServer == null) {
            g_NSSServer = new NSSServer(null);
        }
        return g_NSSServer;
    }

    private PMPlayerAndroid Player() {
        return (m_PMSystem != null ? m_PMSystem : PMSystem.GetDefaultPMSystem()).m_PMPlayer;
    }

    /**
     * A joiner without a controller fails every job with -10, so no job reaches a closed session.
     */
    private NSSJoiner newJoiner(PMPlaybackController pbc) {
        NSSJoiner joiner = new NSSJoiner(m_LoginID, pbc);
        joiner.FeatureStatusChanged.AddHandler(new NSSEvent.EventHandler() {
            @Override
            public void OnEvent(Object sender, Object args) {
                OnJoinerFeatureStatusChanged((NSSJoiner) sender, (ArrayList<Object>) args);
            }
        });
        joiner.FeatureIncoming.AddHandler(new NSSEvent.EventHandler() {
            @Override
            public void OnEvent(Object sender, Object args) {
                FeatureIncoming.Raise(NSSServer.this, args);
            }
        });
        return joiner;
    }

    private void OnJoinerFeatureStatusChanged(NSSJoiner joiner, ArrayList<Object> args) {
        int newStatus = (Integer) args.get(1);
        if (newStatus == NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) {
            if (m_StartedFeature == null && joiner.CurrentFeature() != null) {
                m_StartedFeature = joiner.CurrentFeature();
                m_StartedFeature.OnFeatureDidStart();
            }
        } else if (newStatus == NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()) {
            // The joiner clears its feature before reporting None, so the started one is kept here.
            if (m_StartedFeature != null) {
                m_StartedFeature.OnFeatureDidStop();
                m_StartedFeature = null;
            }
        }
        FeatureStatusChanged.Raise(this, args);
    }

    /**
     * Changes the status only when it is still from, so only one caller wins a transition.
     */
    private boolean changeConnectStatus(int from, int to) {
        synchronized (this) {
            if (m_ConnectStatus != from) {
                return false;
            }
            m_ConnectStatus = to;
        }
        ArrayList<Object> arra = new ArrayList<Object>();
        arra.add(Integer.valueOf(from));
        arra.add(Integer.valueOf(to));
        ConnectStatusChanged.Raise(this, arra);
        return true;
    }

    private void setControlMode(int controlMode) {
        int old;
        synchronized (this) {
            old = m_ControlMode;
            if (old == controlMode) {
                return;
            }
            m_ControlMode = controlMode;
        }
        ArrayList<Object> arra = new ArrayList<Object>();
        arra.add(Integer.valueOf(old));
        arra.add(Integer.valueOf(controlMode));
        ControlModeChanged.Raise(this, arra);
    }

    public synchronized int ConnectStatus() {
        return m_ConnectStatus;
    }

    public int CurrentControlMode() {
        return m_ControlMode;
    }

    public int FeatureStatus() {
        return m_Joiner.FeatureStatus();
    }

    public NSSFeature CurrentFeature() {
        return m_Joiner.CurrentFeature();
    }

    public void setCurrentFeature(NSSFeature currentFeature) {
        m_Joiner.setCurrentFeature(currentFeature);
    }

    public String getLoginID() {
        return m_LoginID;
    }

    /**
     * Used as the joiner ID of the next login.
     */
    public void setLoginID(String loginID) {
        m_LoginID = loginID;
    }

    /**
     * The record of the current login; null when logged out.
     */
    public BelongingsRecord GetCurrentLoginRecord() {
        return m_LoginRecord;
    }

    /**
     * Asks the receiver for the admin role (or the basic one) on the current session; a value set
     * while logged out is sent at the next login.
     */
    public void setIsAdm(boolean isAdm) {
        m_bIsAdm = isAdm;
        PMPlaybackController pbc = m_PBC;
        if (pbc != null) {
            SendRoleType(pbc);
        }
    }

    private void SendRoleType(PMPlaybackController pbc) {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("RoleType", (m_bIsAdm ? NSSDefs.NSSRoleType.kNSSRoleType_Adm : NSSDefs.NSSRoleType.kNSSRoleType_Basic).getValue());
        if (!pbc.Command("PM_PBC_CMD_Set_Attributes", dict, null)) {
            Logger.OutputLog(Log.INFO, "NSSServer set role type failed!!!");
        }
    }

    /**
     * Blocks while the engine connects. Returns 0 when logged in, else the engine's error code, or
     * -7 when the server is not logged out.
     */
    public int Login(BelongingsRecord record) {
        if (!changeConnectStatus(ConnectionState.kNSSServer_Out.getValue(), ConnectionState.kNSSServer_LoginProgress.getValue())) {
            return NSSDefs.NSS_ErrorCode_OtherTaskInprogress;
        }
        m_LoginRecord = record;
        m_bExitPending = false;

        ParameterHelper.Out<PMPlaybackController> pbc = new ParameterHelper.Out<PMPlaybackController>();
        int nError = Player().Connect(record, null, pbc);
        Logger.OutputLog(Log.VERBOSE, "NSSServer.Login " + m_LoginID + " result " + nError);

        if (nError != 0) {
            m_LoginRecord = null;
            changeConnectStatus(ConnectionState.kNSSServer_LoginProgress.getValue(), ConnectionState.kNSSServer_Out.getValue());
            return nError;
        }

        m_Joiner = newJoiner(pbc.get());
        m_PBC = pbc.get();
        if (!m_PBC.SetGUIDelegate(this)) {
            Logger.OutputLog(Log.INFO, "NSSServer set GUI delegate failed!!!");
        }
        PMCommandManager cmdManager = Player().GetCommandManager();
        m_hConfCtrlHandler = cmdManager.AddCommandHandler("ChangeToConfCtrl", m_ConfCtrlHandler);
        m_hConfNormalHandler = cmdManager.AddCommandHandler("ChangeToNormal", m_ConfNormalHandler);
        if (m_bIsAdm) {
            SendRoleType(m_PBC);
        }

        changeConnectStatus(ConnectionState.kNSSServer_LoginProgress.getValue(), ConnectionState.kNSSServer_In.getValue());
        if (m_bExitPending) {
            EndSession();
        }
        return 0;
    }

    /**
     * Returns once the disconnect is queued; ConnectStatus reads Out when it is done, so callers
     * poll it. Does nothing unless logged in. Nothing here blocks yet; the throws clause is the
     * form callers handle.
     */
    public void Logout() throws InterruptedException {
        EndSession();
    }

    private void EndSession() {
        if (!changeConnectStatus(ConnectionState.kNSSServer_In.getValue(), ConnectionState.kNSSServer_LogoutProgress.getValue())) {
            return;
        }
        m_Executor.execute(new Runnable() {
            @Override
            public void run() {
                CloseSession();
            }
        });
    }

    private void CloseSession() {
        PMPlaybackController pbc = m_PBC;
        pbc.SetGUIDelegate(null);
        Player().Disconnect(pbc);

        PMCommandManager cmdManager = Player().GetCommandManager();
        cmdManager.RemoveCommandHandler("ChangeToConfCtrl", m_hConfCtrlHandler);
        cmdManager.RemoveCommandHandler("ChangeToNormal", m_hConfNormalHandler);
        m_hConfCtrlHandler = 0;
        m_hConfNormalHandler = 0;

        // A feature still on ends with the session.
        NSSJoiner joiner = m_Joiner;
        if (joiner.FeatureStatus() != NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue()) {
            joiner.setCurrentFeature(null);
            joiner.setFeatureStatus(NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue());
        }
        m_Joiner = newJoiner(null);
        m_PBC = null;
        m_LoginRecord = null;
        setControlMode(ControlMode.kNSSServer_Mode_Basic.getValue());

        changeConnectStatus(ConnectionState.kNSSServer_LogoutProgress.getValue(), ConnectionState.kNSSServer_Out.getValue());
    }

    public void shutdownExecutor() {
        m_Executor.shutdown();
    }

    /**
     * Returns the joiner's result: 0 once the start job is done (the feature is Preparing until the
     * engine reports it running), -1 when a feature is already on, else the job's error.
     */
    public int StartFeature(NSSFeature feature, HashMap<String, Object> dictPara) {
        feature.OnFeatureStart();
        return m_Joiner.StartFeature(feature, dictPara);
    }

    /**
     * Returns 0 when stopped, -1 when the feature is not running, else the job's error.
     */
    public int StopFeature(NSSFeature feature) {
        feature.OnFeatureStop();
        return m_Joiner.StopFeature(feature);
    }

    /**
     * Gives the running stream a new size. Refused with -1 unless feature is the current one and
     * running, or when the engine rejects the command.
     */
    public int ChangeVideoDimension(NSSFeature feature, int width, int height) {
        NSSJoiner joiner = m_Joiner;
        PMPlaybackController pbc = m_PBC;
        if (pbc == null || joiner.CurrentFeature() != feature
                || joiner.FeatureStatus() != NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue()) {
            return -1;
        }
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("FeatureID", NSSFeature.TranslateFeatureID(feature.m_FeatureID));
        dict.put("Mode", (int) PMDefs.StreamMode.kSM_Presentation);
        dict.put("Width", width);
        dict.put("Height", height);
        return pbc.Command("PM_PBC_CMD_Set_StreamMode", dict, null) ? 0 : -1;
    }

    //PMPBCGUIDelegate
    @Override
    public void OnPBCStatusChanged(long hDT, int newStatus, HashMap<String, Object> dict) {
        // The receiver ended the session, or the connection to it is gone.
        if (newStatus == PMDefs.PMState.kState_Exit.getValue()) {
            m_bExitPending = true;
            EndSession();
        }
    }

    @Override
    public void OnFeatureStatusChanged(String featureName, long hDT, int newStatus, HashMap<String, Object> dict) {
        if (newStatus == PMDefs.PMState.kState_Running.getValue()) {
            m_Joiner.OnFeatureStatusChanged(featureName, NSSFeature.FeatureState.kNSSServer_FeatureState_Running.getValue());
        } else if (newStatus == PMDefs.PMState.kState_Stopped.getValue()
                || newStatus == PMDefs.PMState.kState_Exit.getValue()) {
            m_Joiner.OnFeatureStatusChanged(featureName, NSSFeature.FeatureState.kNSSServer_FeatureState_None.getValue());
        }
    }

    @Override
    public void OnFeatureRequirementChanged(String featureName, int typeOfChange, int value) {
    }

    @Override
    public boolean CanFeatureStart(String featureName) {
        return true;
    }

    @Override
    public void BeforeFeatureStart(String featureName, long hDT) {
    }
}
