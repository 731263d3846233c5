package nss.model;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperation;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.LongPtr;
import nss.utils.MainLooperAssistant;
import nss.utils.PMSyncEvent;

public class NSSService implements PMConferenceObserver, PMGUIDisplayViewController, PMJobDelegate, PMOperationExecutor, PMNotification{

    /**
     * Identifies one stop request by joiner, handle and generation. These three are fixed at
     * creation.
     */
    public static final class StopSessionToken {
        final String joinerId;
        final NSSHostJoiner joiner;
        final long handle;
        final int generation;
        /**
         * Not final: filled in after construction, unlike the identifying fields above.
         */
        long completedAtMs;

        public StopSessionToken(String joinerId, NSSHostJoiner joiner, long handle, int generation) {
            this.joinerId = joinerId;
            this.joiner = joiner;
            this.handle = handle;
            this.generation = generation;
        }
    }

    public static final class SurfaceWaitRequest {
        final long generation;
        final String controller;
        final int featureID;
        final String outgoingJoiner;
        final int outgoingViewID;
        final NSSActivity activity;
        final IInformWall wall;
        long waitStartMs;
        long deadlineMs;
        /**
         * volatile so a cancellation written on one thread is seen by readers on another without
         * taking m_SurfaceWaitLock.
         */
        volatile String canceled;
        boolean claimed;
        boolean initializationSucceeded;
        /**
         * -1 means no incoming view has been assigned yet.
         */
        int incomingViewID = -1;
        Object incomingInform;

        /**
         * outgoing must be non-null. Its JoinerID and DisplayID are read once here, so later
         * changes on the joiner do not affect this request.
         */
        public SurfaceWaitRequest(long generation, String controller, int featureID,
                NSSHostJoiner outgoing, NSSActivity activity, IInformWall wall) {
            this.generation=generation; this.controller=controller; this.featureID=featureID;
            this.outgoingJoiner=outgoing.JoinerID; this.outgoingViewID=outgoing.DisplayID;
            this.activity=activity; this.wall=wall;
        }
    }

    /**
     * Guards m_SurfaceWaitRequest. ReleaseDisplayView reads the current request under this lock
     * before it pumps messages.
     */
    private final Object m_SurfaceWaitLock = new Object();
    private SurfaceWaitRequest m_SurfaceWaitRequest;

    public NSInformWallManager m_InformWallManager = null;
    NSSActivity m_InformWallWindow = null;

    /**
     * Guards the three HDMI attach fields, which are set and cleared together.
     */
    private final Object m_HDMIStopLock = new Object();
    private int m_HDMIAttachedSurfaceViewID = -1;
    private IInformWall m_HDMIAttachedSurfaceWall = null;
    private SurfaceView m_HDMIAttachedSurfaceView = null;


    /**
     * Clears the HDMI input attach record for the view and detaches its
     * surface if the current wall still owns it.
     */
    private void detachHDMISurfaceIfOwned(int viewID, String reason, boolean allowBridge) {
        String p = "[MATRIX] HDMIIn surface detach viewID=" + viewID;
        IInformWall owner;
        synchronized (m_HDMIStopLock) {
            // The cleared state uses -1, so a negative viewID never matches a live record.
            if (viewID < 0 || m_HDMIAttachedSurfaceViewID != viewID) {
                Logger.OutputLog(2, p + " result="
                        + (allowBridge ? "skipped" : "not_returned")
                        + " reason=" + reason
                        + " detail=no matching attach record");
                return;
            }
            // The owner is captured and the record is cleared under the lock, but the detach call
            // below runs outside it. The record is gone even when the detach is skipped or fails,
            // so a repeated call for the same view only logs.
            owner = m_HDMIAttachedSurfaceWall;
            m_HDMIAttachedSurfaceViewID = -1;
            m_HDMIAttachedSurfaceWall = null;
            m_HDMIAttachedSurfaceView = null;
        }
        // Without the bridge, the attach record is dropped but no detach request is sent to the
        // wall.
        if (!allowBridge) {
            Logger.OutputLog(3,
                    p + " result=not_returned reason=" + reason);
            return;
        }
        try {
            NSSActivity window = m_InformWallWindow;
            IInformWall current = window == null
                    ? null
                    : (IInformWall) window
                    .QueryInterface("IInformWall");
            // The owner is compared by identity with the wall the window reports now. If the
            // window is missing or now returns a different wall instance, the old owner's surface
            // is left alone.
            if (owner == null || current != owner) {
                Logger.OutputLog(2, p + " result=skipped reason="
                        + reason + " detail=owner instance changed");
                return;
            }
            owner.DeattachSurfaceFromView(viewID);
            Logger.OutputLog(2,
                    p + " result=requested reason=" + reason);
        } catch (RuntimeException e) {
            Logger.OutputLog(4,
                    p + " result=failed reason=" + reason + " error=" + e);
        }
    }

    public int StopAllMirror(boolean flag) {
        return stopAllMirrorImpl(flag, false);
    }

    public int StopMirror(NSSHostJoiner joiner, boolean flag) {
        return stopMirrorImpl(joiner, flag, 10000);
    }

    @Override
    public void ExecOperation(PMOperation operation, boolean bExecInline) {

    }

    public void OnGetResolution(HashMap<String, Object> InData, HashMap<String, Object> OutData) {

    }

    public void OnSetResolution(HashMap<String, Object> InData, HashMap<String, Object> OutData) {

    }

    /**
     * Forwards the return to the service. OnCommandError is empty, so on an error no return is
     * delivered and nothing is logged.
     */
    public class ReturnHandlerSetWallLayout implements PMCommandHandler {
        NSSService m_Self = null;

        public ReturnHandlerSetWallLayout(NSSService self){
            m_Self = self;
        }

        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnSetWallLayoutReturn(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    /**
     * Forwards the release return to the service. Errors are dropped, as in the other handlers.
     */
    public class ReturnHandlerReleaseDisplayView implements PMCommandHandler {
        NSSService m_Self = null;

        public ReturnHandlerReleaseDisplayView(NSSService self){
            m_Self = self;
        }

        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnReleaseDisplayViewReturn(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }

    /**
     * This helper handles one release at a time. The error and event fields belong to the
     * instance, so overlapping calls on the same helper would overwrite each other's result.
     */
    public class ReleaseDisplayHelper {
        NSSService m_Service = null;
        private int m_WorkingReleaseDisplayViewError = 0;
        AtomicBoolean m_ReleaseDisplayViewEvent = new AtomicBoolean(false);
        NSInformWallManager m_InformWallManager;

        public ReleaseDisplayHelper(NSSService service, NSInformWallManager informWallManager) {
            m_Service = service;
            m_InformWallManager = informWallManager;
        }

        public void ReleaseDisplayView(int iViewID) {
            // Both are reset before the request is issued, because the callback may run on another
            // thread before ReleaseDisplayView returns. Without the reset, an earlier call's
            // result could be read as this one's.
            m_WorkingReleaseDisplayViewError = -1;
            m_ReleaseDisplayViewEvent.set(false);
            m_InformWallManager.ReleaseDisplayView(iViewID, new PMCommandHandler() {

                @Override
                public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
                    Logger.OutputLog(2, "OnReleaseDisplayViewReturn");
                    m_WorkingReleaseDisplayViewError = (Integer)InData.get("ErrorCode");
                    // The event is set before the wake-up post, so the main-thread pump sees it as
                    // true when it re-checks its condition.
                    m_ReleaseDisplayViewEvent.set(true);
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    // Empty post only wakes the main looper.
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void OnCommandError(String cmd, int errorCode) {
                    m_ReleaseDisplayViewEvent.set(true);
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    // Empty post only wakes the main looper.
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            });
            // On the main thread, pump its messages until the release returns, the surface wait is
            // no longer current, or the deadline passes; other threads block on the event.
            if(Looper.myLooper()==Looper.getMainLooper()){ long d=SystemClock.elapsedRealtime()+10000L; SurfaceWaitRequest held; synchronized(m_SurfaceWaitLock){held=m_SurfaceWaitRequest; if(held!=null&&held.deadlineMs>0)d=Math.min(d,held.deadlineMs);} if(!pumpSurfaceMessages(()->m_ReleaseDisplayViewEvent.get()||(held!=null&&!surfaceWaitCurrent(held)),d)||(held!=null&&!surfaceWaitCurrent(held))){Logger.OutputLog(3,"[SurfaceViewWait] logical release timeout/canceled viewID="+iViewID);m_WorkingReleaseDisplayViewError=-1;} }else MainLooperAssistant.Wait(m_ReleaseDisplayViewEvent,10000);
            // The error starts at -1 and OnCommandError never overwrites it, so a timeout, a
            // cancellation or a command error all end up logged here. Only a successful return
            // with a non-negative ErrorCode avoids the log.
            if(m_WorkingReleaseDisplayViewError < 0)
                Logger.OutputLog(4, "ReleaseDisplayView failed!!!");
        }
    }
    public class ReturnHandlerChangeDisplayMode implements PMCommandHandler {
        NSSService m_Self = null;

        public ReturnHandlerChangeDisplayMode(NSSService self){
            m_Self = self;
        }

        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnChangeDisplayModeReturn(InData,OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }

    /**
     * getValue gives the fixed int for each state: 0 for inactive, 1 for active.
     */
    public enum WindowState {
        kInactive(0),
        kActive(1);

        private final int value;

        WindowState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface IConferenceWindow
    {
        public Class<?> GetClass();
        public boolean SwitchTo(Class<?> targetClass);
        public Context GetContext();
    }
    public interface IInformWallWindow
    {
        public Class<?> GetClass();
        public boolean SwitchTo(Class<?> targetClass);
        public Context GetContext();
        public IInformWall GetIInformWall();
        public WindowState GetState();
    }
    public interface IStandbyWindow
    {
        public Class<?> GetClass();
        public boolean SwitchTo(Class<?> targetClass);
        public Context GetContext();
    }

    public interface LocalSourceCloseListener { void onLocalSourceClosed(int viewID); }

    /**
     * Pairs a parked surface token with the wall that owned it, so it can later be checked against
     * the current wall.
     */
    public static final class ParkedHDMISurface { final IInformWall owner; final Object token; public ParkedHDMISurface(IInformWall o,Object t){owner=o;token=t;} }

    /**
     * Records which joiner presented, along with the handle and generation used to tell one
     * presenting session from a later one.
     */
    public static final class PresenterOwner { final NSSHostJoiner joiner; final long handle; final int generation; public PresenterOwner(NSSHostJoiner j,long h,int g){joiner=j;handle=h;generation=g;} }

    /**
     * Every accessor synchronizes on the map itself. entrySet, keySet and values return
     * insertion-ordered copies made under that lock, so iterating them holds no lock and never
     * sees a concurrent change. Writes through those views do not reach this map.
     */
    public static final class PresenterMap extends LinkedHashMap<String, Object>{private PresenterMap(){} private LinkedHashMap<String,Object> snapshot(){LinkedHashMap<String,Object> copy=new LinkedHashMap<>();for(Map.Entry<String,Object> e:super.entrySet())copy.put(e.getKey(),e.getValue());return copy;} @Override public synchronized void clear(){super.clear();} @Override public synchronized boolean containsKey(Object key){return super.containsKey(key);} @Override public synchronized Set<Map.Entry<String,Object>> entrySet(){return snapshot().entrySet();} @Override public synchronized Object get(Object key){return super.get(key);} @Override public synchronized boolean isEmpty(){return super.isEmpty();} @Override public synchronized Set<String> keySet(){return snapshot().keySet();} @Override public synchronized Object put(String key,Object value){return super.put(key,value);} @Override public synchronized Object remove(Object key){return super.remove(key);} @Override public synchronized int size(){return super.size();} @Override public synchronized Collection<Object> values(){return snapshot().values();}}

    /**
     * The constructor is private, so only NSSService creates snapshots. All fields are final once
     * built.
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
     * The constructor is private, so instances come only from NSSService.
     */
    public class DisplayViewData{
        public NSInformViewInform InformView = null;
        public LongPtr ViewHandle = null;

        private DisplayViewData() {}
    }

    NSSServiceDelegate m_ServiceDelegate = null;

    public class CmdHandlerSetResolution implements PMCommandHandler {
        NSSService m_Self = null;
        public CmdHandlerSetResolution(NSSService self){
            m_Self = self;
        }

        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnSetResolution(InData,OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    public class CmdHandlerSetAudioVolume implements PMCommandHandler {
        NSSService m_Self = null;
        public CmdHandlerSetAudioVolume(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnSetAudioVolume(InData,OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    public class CmdHandlerSetAudioMute implements PMCommandHandler {
        NSSService m_Self = null;
        public CmdHandlerSetAudioMute(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnSetAudioMute(InData,OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    public class CmdHandlerSetAdmPassword implements PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerSetAdmPassword(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnSetAdmPassword(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    public class CmdHandlerResetAdmPassword implements  PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerResetAdmPassword(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnResetAdmPassword(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    public class CmdHandlerRemoveJoinerStatusObserver implements PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerRemoveJoinerStatusObserver(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnRemoveJoinerStatusObserver(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }

    /**
     * Forwards the share-session stopped notification to the service. Errors are ignored.
     */
    public class CmdHandlerNotify_DS_ShareSessionStopped implements PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerNotify_DS_ShareSessionStopped(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnNotify_DS_ShareSessionStopped(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    /**
     * Forwards the share-session started notification to the service. Errors are ignored.
     */
    public class CmdHandlerNotify_DS_ShareSessionStarted implements PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerNotify_DS_ShareSessionStarted(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnNotify_DS_ShareSessionStarted(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }
    /**
     * Forwards matrix operations from the server to the service. Errors are ignored.
     */
    public class CmdHandlerMatrixOperationServerToService implements PMCommandHandler{
        NSSService m_Self = null;
        public CmdHandlerMatrixOperationServerToService(NSSService self){
            m_Self = self;
        }
        @Override
        public void OnCommand(String cmd, HashMap<String, Object> InData, HashMap<String, Object> OutData) {
            m_Self.OnHandleMatrixOperationServerToService(InData, OutData);
        }

        @Override
        public void OnCommandError(String cmd, int errorCode) {

        }
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it. The unchecked cast is
     * erased, and the declared return type lets callers write "throw sneakyThrow(e)" so the
     * compiler treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    public static class SoundUtils {
        /**
         * Without an AudioManager, the delegate answers. Otherwise mute means the STREAM_MUSIC
         * volume is exactly 0.
         */
        public static boolean GetMute(){
            if(NSSService.GetDefaultNSSService().GetAudioManager() == null)
                return NSSService.GetDefaultNSSService().m_ServiceDelegate.GetMute();
            else
                return NSSService.GetDefaultNSSService().GetAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        }
        /**
         * Returns a fraction from 0 to 1. For example, volume 7 of a maximum of 15 gives about
         * 0.467.
         */
        public static float GetVolume(){
            if(NSSService.GetDefaultNSSService().GetAudioManager() == null)
                return NSSService.GetDefaultNSSService().m_ServiceDelegate.GetVolume();
            else return (float)NSSService.GetDefaultNSSService().GetAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) / (float) NSSService.GetDefaultNSSService().GetAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        public static void SetVolume(float volume){
            if(NSSService.GetDefaultNSSService().GetAudioManager() == null) {
                NSSService.GetDefaultNSSService().m_ServiceDelegate.SetVolume(volume);
                return ;
            }
            // The int cast truncates. For example, 0.5 with a maximum of 15 gives 7, not 8, and
            // any volume below 1/15 gives 0.
            int dtIntVolume =(int) (NSSService.GetDefaultNSSService().GetAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume);

            // FLAG_SHOW_UI makes the system show its volume UI on each change.
            NSSService.GetDefaultNSSService().GetAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, dtIntVolume, AudioManager.FLAG_SHOW_UI);
        }
        public static void setMute(boolean mute){
            if(NSSService.GetDefaultNSSService().GetAudioManager() == null){
                NSSService.GetDefaultNSSService().m_ServiceDelegate.setMute(mute);
                return ;
            }
            // Mute and unmute are done by adjusting the stream volume in a direction, not by
            // restoring a saved level.
            if(mute)
                NSSService.GetDefaultNSSService().GetAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,-100,0);
            else NSSService.GetDefaultNSSService().GetAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,100,0);
        }
    }

    public class GUIRunJoinerNew implements Runnable {
        private HashMap<String, Object> m_DetailInfo;
        private long m_SessionEpoch;
        private PMSyncEvent m_DoneEvent;

        public GUIRunJoinerNew(HashMap<String, Object> detailInfo, long sessionEpoch, PMSyncEvent emDoneEvent) {
            m_DetailInfo = detailInfo;
            m_SessionEpoch = sessionEpoch;
            m_DoneEvent = emDoneEvent;
        }

        @Override
        public void run() {
            execJoinerNew(m_DetailInfo, m_SessionEpoch);
            // The event is notified only after the work finishes, so a thread waiting on it
            // resumes once the joiner is fully handled.
            m_DoneEvent.doNotify();
        }
    }

    public class GUIRunPlaybackDeviceNew implements Runnable {
        private String m_DeviceID;
        private NSPlaybackDevice m_Device;
        private PMSyncEvent m_DoneEvent;

        public GUIRunPlaybackDeviceNew(String devID, NSPlaybackDevice dev, PMSyncEvent emDoneEvent) {
            m_DeviceID = devID;
            m_Device = dev;
            m_DoneEvent = emDoneEvent;
        }

        @Override
        public void run() {
            execPlaybackDeviceNew(m_DeviceID, m_Device);
            m_DoneEvent.doNotify();
        }
    }

    public class GUIRunJoinerLeave implements Runnable {
        private String m_JoinerID;
        private int m_RoleType;
        private NSSHostJoiner m_ExpectedJoiner;
        private boolean m_MarkedAtReceipt;
        private PMSyncEvent m_DoneEvent;

        public GUIRunJoinerLeave(String joinerID, int roleType, NSSHostJoiner expectedJoiner, boolean markedAtReceipt, PMSyncEvent emDoneEvent) {
            m_JoinerID = joinerID;
            m_RoleType = roleType;
            m_ExpectedJoiner = expectedJoiner;
            m_MarkedAtReceipt = markedAtReceipt;
            m_DoneEvent = emDoneEvent;
        }

        @Override
        public void run() {
            // The matrix executor for this joiner is released only when the leave was actually
            // carried out.
            if(execJoinerLeave(m_JoinerID, m_RoleType, m_ExpectedJoiner, m_MarkedAtReceipt))
                releaseMatrixServiceToServerExecutor(m_JoinerID);
            m_DoneEvent.doNotify();
        }
    }

    public class GUIRunJoinerAttributeChanged implements Runnable {
        private String m_JoinerID;
        private int m_RoleType;
        private NSSHostJoiner m_ExpectedJoiner;
        private PMSyncEvent m_DoneEvent;

        public GUIRunJoinerAttributeChanged(String joinerID, int roleType, NSSHostJoiner expectedJoiner, PMSyncEvent emDoneEvent) {
            m_JoinerID = joinerID;
            m_RoleType = roleType;
            m_ExpectedJoiner = expectedJoiner;
            m_DoneEvent = emDoneEvent;
        }

        @Override
        public void run() {
            execJoinerAttributeChanged(m_JoinerID, m_RoleType, m_ExpectedJoiner);
            m_DoneEvent.doNotify();
        }
    }

    public class GUIRunPlaybackDeviceLeave implements Runnable {
        private String m_DeviceID;
        private PMSyncEvent m_DoneEvent;

        public GUIRunPlaybackDeviceLeave(String devID, PMSyncEvent emDoneEvent) {
            m_DeviceID = devID;
            m_DoneEvent = emDoneEvent;
        }

        @Override
        public void run() {
            execPlaybackDeviceLeave(m_DeviceID);
            m_DoneEvent.doNotify();
        }
    }
}
