// Stands in for the native casting engine (libpmplayer): one login's playback controller (GUI delegate, commands, jobs).
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMDefs;
import nss.translator.PMPlayer.PMJobEventHandler;
import nss.translator.PMPlayer.PMPBCGUIDelegate;
import nss.translator.PMPlayer.PMPlaybackController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Handles of sessions that ConnectAN opened. A job is answered from an engine thread: first
 * {EventName "EventDone", ErrorCode 0} to its PMJobEventHandler, then for NS_CMD_Transfer the GUI
 * delegate hears OnFeatureStatusChanged(feature, pbc, kState_Running) and for NSS_CMD_StopFeature
 * kState_Stopped (the Java side blocks that thread until the main looper has handled it).
 */
@Implements(value = PMPlaybackController.class, isInAndroidSdk = false)
public class ShadowPMPlaybackController {
    public static final String JOB_TRANSFER = "NS_CMD_Transfer";
    public static final String JOB_STOP_FEATURE = "NSS_CMD_StopFeature";

    private static final Map<String, HashMap<String, Object>> lastCommand = new ConcurrentHashMap<>();
    private static final List<String> jobs = new ArrayList<>();
    /** False: the receiver accepts jobs but never reports the feature's state (a receiver that hangs). */
    public static volatile boolean reportsFeatureStates = true;

    @Implementation
    protected long SetGUIDelegateAN(long pbcHandle, PMPBCGUIDelegate guiDelegate) {
        EngineStandIn.Session s = EngineStandIn.session(pbcHandle);
        if (s == null || guiDelegate == null) {
            return 0;
        }
        long handle = EngineStandIn.newHandle();
        s.delegate = guiDelegate;
        s.delegateHandle = handle;
        return handle;
    }

    @Implementation
    protected void UnsetGUIDelegateAN(long pbcHandle, long delegateHandle) {
        EngineStandIn.Session s = EngineStandIn.session(pbcHandle);
        if (s != null && s.delegateHandle == delegateHandle) {
            s.delegate = null;
            s.delegateHandle = 0;
        }
    }

    /** Accepted on an open session (recorded for lastCommand); a handler hears ErrorCode 0. */
    @Implementation
    protected boolean CommandAN(long pbcHandle, String commandName, HashMap<String, Object> args, PMCommandHandler cmdHandler) {
        EngineStandIn.Session s = EngineStandIn.session(pbcHandle);
        if (s == null || s.ended || commandName == null) {
            return false;
        }
        lastCommand.put(commandName, args == null ? new HashMap<>() : new HashMap<>(args));
        if (cmdHandler != null) {
            EngineStandIn.engineThread("command", () -> {
                HashMap<String, Object> reply = new HashMap<>();
                reply.put("ErrorCode", 0);
                cmdHandler.OnCommand(commandName, reply, new HashMap<>());
            });
        }
        return true;
    }

    @Implementation
    protected long IssueJob2PeerAN(long pbcHandle, String jobName, HashMap<String, Object> args, PMJobEventHandler jobEventHandler) {
        EngineStandIn.Session s = EngineStandIn.session(pbcHandle);
        if (s == null || s.ended || jobName == null) {
            return 0;
        }
        long job = EngineStandIn.newHandle();
        HashMap<String, Object> params = args == null ? new HashMap<>() : new HashMap<>(args);
        synchronized (jobs) {
            jobs.add(jobName);
        }
        int state = JOB_TRANSFER.equals(jobName) ? PMDefs.PMState.kState_Running.getValue()
                : JOB_STOP_FEATURE.equals(jobName) ? PMDefs.PMState.kState_Stopped.getValue() : 0;
        String feature = featureName(params.get("FeatureID"));
        EngineStandIn.engineThread("job-" + job, () -> {
            if (jobEventHandler != null) {
                HashMap<String, Object> done = new HashMap<>();
                done.put("EventName", "EventDone");
                done.put("ErrorCode", 0);
                jobEventHandler.OnJobEvent(String.valueOf(job), done, new HashMap<>());
            }
            if ("PM_Feature_Desktop".equals(feature) && state != 0) {
                // The engine builds (or tears down) the capture pipeline before it reports the state.
                if (state == PMDefs.PMState.kState_Running.getValue()) CapturePipeline.start(); else CapturePipeline.stop();
            }
            PMPBCGUIDelegate d = s.delegate;
            if (state != 0 && feature != null && d != null && EngineStandIn.isOpen(s) && reportsFeatureStates) {
                HashMap<String, Object> dict = new HashMap<>();
                dict.put("FeatureID", params.get("FeatureID"));
                d.OnFeatureStatusChanged(feature, pbcHandle, state, dict);
            }
        });
        return job;
    }

    /** The engine's feature name for a FeatureID flag of a job (PMDefs.FeatureType), or null. */
    static String featureName(Object featureId) {
        if (!(featureId instanceof Integer)) {
            return null;
        }
        switch ((int) (Integer) featureId) {
            case PMDefs.FeatureType.kFeatureTypeDesktopFlag:
                return "PM_Feature_Desktop";
            case PMDefs.FeatureType.kFeatureTypeCamFlag:
                return "PM_Feature_Cam";
            case PMDefs.FeatureType.kFeatureTypeDesktopCopyFlag:
                return "PM_Feature_DesktopCopy";
            case PMDefs.FeatureType.kFeatureTypeAudioInputOutputFlag:
                return "PM_Feature_AudioInputOutput";
            default:
                return null;
        }
    }

    /** The arguments of the last command of that name sent through CommandAN (a copy), or null. */
    public static HashMap<String, Object> lastCommand(String commandName) {
        HashMap<String, Object> args = lastCommand.get(commandName);
        return args == null ? null : new HashMap<>(args);
    }

    /** The names of the jobs issued, in order. */
    public static List<String> jobs() {
        synchronized (jobs) {
            return new ArrayList<>(jobs);
        }
    }

    static void reset() {
        reportsFeatureStates = true;
        lastCommand.clear();
        synchronized (jobs) {
            jobs.clear();
        }
    }
}
