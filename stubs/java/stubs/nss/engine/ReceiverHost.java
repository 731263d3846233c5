// Stands in for the native casting engine (libpmplayer) on a receiver: the senders that join it, their jobs, the wall's views and the media sinks.
package stubs.nss.engine;

import android.graphics.Rect;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import nss.nativepeer.NativePeer;
import nss.nativepeer.PacketReceiver;
import nss.nativepeer.PeerRegistry;
import nss.nativepeer.VideoFormatReceiver;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMDefs;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJob;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.PMPlayer.PMJobImpl;
import nss.translator.PMPlayer.PMPBCGUIDelegate;
import org.robolectric.Shadows;

/**
 * The receiver's half of the engine. The Java host registers itself through the shadows
 * (conference observer, job delegate, wall, display-view controller); the public methods here play
 * a sender: they call those callbacks from an engine thread, as the engine does, while the calling
 * (main) thread keeps running the main looper, which the callbacks wait on.
 */
public final class ReceiverHost {
    /** The engine's view ids start at 1, in the order the wall hands them out. */
    private static final AtomicInteger NEXT_VIEW = new AtomicInteger(1);
    private static final long PUMP_MS = 10_000;

    static volatile PMConferenceObserver observer;
    static volatile PMJobDelegate jobDelegate;
    static volatile PMGUIDisplayViewController viewController;
    static volatile IInformWall wall;
    /** Joiner id -> its session (the pbc GetJoinerPBC gives out). */
    static final Map<String, EngineStandIn.Session> joiners = new ConcurrentHashMap<>();
    static final Map<String, Long> epochs = new ConcurrentHashMap<>();
    /** Feature handle (hDT) of the joiner's running feature. */
    static final Map<String, Long> features = new ConcurrentHashMap<>();
    /** Joiner id -> the view its feature renders on. */
    static final Map<String, Integer> featureViews = new ConcurrentHashMap<>();
    /** View id -> the sinks the engine made for it. */
    static final Map<Integer, List<Long>> sinks = new ConcurrentHashMap<>();
    static final Map<Long, HashMap<String, Object>> jobParameters = new ConcurrentHashMap<>();
    static final Map<Long, PMJobImpl> jobImpls = new ConcurrentHashMap<>();
    static final Map<Long, List<HashMap<String, Object>>> jobEvents = new ConcurrentHashMap<>();
    static final java.util.Set<Long> freedJobs = ConcurrentHashMap.newKeySet();
    /** View handle -> view. */
    static final Map<Long, NSInformViewInform> views = new LinkedHashMap<>();
    static final List<Long> keyFrameRequests = new ArrayList<>();
    static volatile int layout = 1;

    private ReceiverHost() {}

    // --- a sender, as the engine reports it -----------------------------------------------------

    /** A sender logs in: OnStatusChange(kJoinerNew) with the joiner's map. Returns false without an observer. */
    public static boolean senderJoins(String joinerId, String userName, String ip) {
        PMConferenceObserver o = observer;
        if (o == null) {
            return false;
        }
        joiners.put(joinerId, EngineStandIn.openSession(null));
        long epoch = epochs.merge(joinerId, 1L, Long::sum);
        HashMap<String, Object> info = new HashMap<>();
        info.put("SessionEpoch", epoch);
        info.put("JoinerID", joinerId);
        info.put("UserName", userName);
        info.put("IPAddress", ip);
        info.put("RoleType", 1);
        info.put("DefaultFeature", (int) PMDefs.FeatureType.kFeatureTypeDesktopFlag);
        info.put("DeviceType", 4);
        return pump("joiner-new", () -> o.OnStatusChange(1, info));
    }

    /** The sender leaves: OnStatusChange(kJoinerLeave). */
    public static boolean senderLeaves(String joinerId) {
        PMConferenceObserver o = observer;
        Long epoch = epochs.get(joinerId);
        if (o == null || epoch == null) {
            return false;
        }
        HashMap<String, Object> info = new HashMap<>();
        info.put("SessionEpoch", epoch);
        info.put("JoinerID", joinerId);
        info.put("RoleType", 1);
        boolean done = pump("joiner-leave", () -> {
            o.OnStatusChange(2, info);
            endRender(joinerId);
        });
        EngineStandIn.Session s = joiners.remove(joinerId);
        if (s != null) {
            EngineStandIn.closeSession(s.pbc);
        }
        return done;
    }

    /**
     * The engine lays the wall out anew: the views it has handed out share the wall side by side
     * (ViewAppearanceChanged for each), then LayoutDidChanged(layout).
     */
    public static boolean wallLayoutChanges(int newLayout) {
        IInformWall w = wall;
        if (w == null) {
            return false;
        }
        return pump("layout", () -> {
            layout = newLayout;
            List<NSInformViewInform> all;
            synchronized (views) {
                all = new ArrayList<>(views.values());
            }
            Rect r = w.GetWallRect();
            for (int i = 0; i < all.size(); i++) {
                int width = r.width() / all.size();
                all.get(i).setRect(new Rect(r.left + i * width, r.top, r.left + (i + 1) * width, r.bottom));
                w.ViewAppearanceChanged(all.get(i));
            }
            w.LayoutDidChanged(newLayout);
        });
    }

    /** Runs the main looper until the engine's threads are done (callbacks the Java side started). */
    public static boolean settle() {
        return pump("settle", () -> {});
    }

    /** The joiner's stream ends: its sinks are removed (PeerRegistry.removePeer) and its view released to the wall. */
    private static void endRender(String joinerId) {
        features.remove(joinerId);
        Integer viewId = featureViews.remove(joinerId);
        if (viewId == null) {
            return;
        }
        List<Long> ptrs = sinks.remove(viewId);
        if (ptrs != null) {
            for (long ptr : ptrs) {
                PeerRegistry.removePeer(ptr);
            }
        }
        // The render gives its view back to the host, which releases it on the wall.
        PMGUIDisplayViewController c = viewController;
        if (c != null) {
            try {
                c.ReleaseDisplayView(viewId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The sender sends the host a command (e.g. AcquireCamera {JoinerID}): the engine hands it to
     * the handlers the host registered, from an engine thread. Returns their reply, or null when
     * no handler is registered.
     */
    public static HashMap<String, Object> senderCommands(String name, HashMap<String, Object> params) {
        List<PMCommandHandler> handlers = ShadowPMCommandManager.handlers(name);
        if (handlers.isEmpty()) {
            return null;
        }
        HashMap<String, Object> reply = new HashMap<>();
        pump("sender-" + name, () -> {
            for (PMCommandHandler h : handlers) {
                h.OnCommand(name, new HashMap<>(params), reply);
            }
        });
        return reply;
    }

    /** The sender asks to mirror its screen: job NS_CMD_Transfer. Returns the job's handle (jobEvents tell the outcome). */
    public static long senderMirrors(String joinerId) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("NextName", joinerId);
        p.put("FeatureID", (int) PMDefs.FeatureType.kFeatureTypeDesktopFlag);
        return job("NS_CMD_Transfer", p);
    }

    /** The sender stops mirroring: job NSS_CMD_StopFeature. */
    public static long senderStopsMirror(String joinerId) {
        return featureJob("NSS_CMD_StopFeature", joinerId);
    }

    /** The sender pauses its mirror: job NSS_CMD_SuspendFeature. */
    public static long senderPausesMirror(String joinerId) {
        return featureJob("NSS_CMD_SuspendFeature", joinerId);
    }

    /** The sender resumes its mirror: job NSS_CMD_ResumeFeature. */
    public static long senderResumesMirror(String joinerId) {
        return featureJob("NSS_CMD_ResumeFeature", joinerId);
    }

    private static long featureJob(String name, String joinerId) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("JoinerID", joinerId);
        p.put("Requester", joinerId);
        p.put("FeatureID", (int) PMDefs.FeatureType.kFeatureTypeDesktopFlag);
        return job(name, p);
    }

    /** OnNewJob, then DoJob if the host took the job and set its implementation; returns the job's handle, 0 without a delegate. */
    private static long job(String name, HashMap<String, Object> params) {
        PMJobDelegate d = jobDelegate;
        if (d == null) {
            return 0;
        }
        long handle = EngineStandIn.newHandle();
        jobParameters.put(handle, params);
        boolean[] accepted = new boolean[1];
        pump("job-" + name, () -> {
            accepted[0] = d.OnNewJob(name, new PMJob(handle));
            PMJobImpl impl = jobImpls.get(handle);
            if (accepted[0] && impl != null) {
                impl.DoJob(new HashMap<>(params));
            }
        });
        return handle;
    }

    /** The events the host raised on a job (e.g. {EventName EventDone, ErrorCode 0}). */
    public static List<HashMap<String, Object>> jobEvents(long job) {
        List<HashMap<String, Object>> e = jobEvents.get(job);
        return e == null ? new ArrayList<>() : new ArrayList<>(e);
    }

    /** Whether the host freed the job (PMJob.Dispose), which ends it on the engine's side. */
    public static boolean jobFreed(long job) {
        return freedJobs.contains(job);
    }

    /**
     * The engine's decoder hands a cast's video to a Java sink: PeerRegistry.createPeer with the
     * view, onVideoFormat (codec 5 = H.264), then each packet as stream 0. Returns the peer.
     */
    public static NativePeer sinkDelivers(int viewId, int codec, int width, int height, List<byte[]> packets) {
        long ptr = EngineStandIn.newHandle();
        NativePeer peer = PeerRegistry.createPeer("PM_VS_RECORDER_ANDROID_CUSTOMAVSINK", ptr, viewId);
        sinks.computeIfAbsent(viewId, v -> new ArrayList<>()).add(ptr);
        if (peer instanceof VideoFormatReceiver) {
            ((VideoFormatReceiver) peer).onVideoFormat(codec, width, height);
        }
        long pts = 0;
        for (byte[] p : packets) {
            if (!(peer instanceof PacketReceiver)) {
                break;
            }
            ((PacketReceiver) peer).onPacketReceived(p, 0, pts);
            pts += 33_333;
        }
        return peer;
    }

    /**
     * The engine hands the BYOM audio it records to the Java sink: PeerRegistry.createPeer, then
     * onAudioFormat (codec, rate, channels, bits per sample, samples per frame) and each packet as
     * stream 1. Returns the peer.
     */
    public static NativePeer byomAudioDelivers(int codec, int sampleRate, int channels, int bits, int frame, List<byte[]> packets) {
        long ptr = EngineStandIn.newHandle();
        NativePeer peer = PeerRegistry.createPeer("PM_AS_RECORDER_ANDROID_CUSTOMBYOMSINK", ptr);
        ((nss.nativepeer.AudioFormatReceiver) peer).onAudioFormat(codec, sampleRate, channels, bits, frame);
        long pts = 0;
        for (byte[] p : packets) {
            ((PacketReceiver) peer).onPacketReceived(p, 1, pts);
            pts += 21_333;
        }
        return peer;
    }

    /**
     * An H.264 access unit as the engine's depacketizer hands it over (Annex B): an SPS for a
     * width x height 4:2:0 progressive picture (written by jcodec, escaped) and a slice NAL.
     */
    public static byte[] h264KeyFrame(int width, int height) {
        org.jcodec.codecs.h264.io.model.SeqParameterSet sps = new org.jcodec.codecs.h264.io.model.SeqParameterSet();
        sps.profileIdc = 66;
        sps.levelIdc = 40;
        sps.chromaFormatIdc = org.jcodec.common.model.ColorSpace.YUV420J;
        sps.picWidthInMbsMinus1 = (width + 15) / 16 - 1;
        sps.picHeightInMapUnitsMinus1 = (height + 15) / 16 - 1;
        sps.frameMbsOnlyFlag = true;
        sps.direct8x8InferenceFlag = true;
        sps.numRefFrames = 1;
        int cropRight = ((width + 15) / 16 * 16 - width) / 2;
        int cropBottom = ((height + 15) / 16 * 16 - height) / 2;
        sps.frameCroppingFlag = cropRight != 0 || cropBottom != 0;
        sps.frameCropRightOffset = cropRight;
        sps.frameCropBottomOffset = cropBottom;
        java.nio.ByteBuffer raw = java.nio.ByteBuffer.allocate(64);
        sps.write(raw);
        raw.flip();
        java.nio.ByteBuffer escaped = java.nio.ByteBuffer.allocate(128);
        org.jcodec.codecs.h264.H264Utils.escapeNAL(raw, escaped);
        escaped.flip();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[] {0, 0, 0, 1, 0x67}, 0, 5);
        while (escaped.hasRemaining()) {
            out.write(escaped.get());
        }
        out.write(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, (byte) 0xa0}, 0, 9);
        return out.toByteArray();
    }

    /** Sink pointers whose key frame was asked for through NativeSinkControl.requestKeyFrame. */
    public static List<Long> keyFrameRequests() {
        synchronized (keyFrameRequests) {
            return new ArrayList<>(keyFrameRequests);
        }
    }

    /** The ids of the wall's views the engine has handed out and not released. */
    public static List<Integer> viewIds() {
        List<Integer> ids = new ArrayList<>();
        synchronized (views) {
            for (NSInformViewInform v : views.values()) {
                ids.add(v.ID());
            }
        }
        return ids;
    }

    // --- engine side of the shadows -------------------------------------------------------------

    /** A view for the wall: ViewAcquired on the wall, then the handler hears {ErrorCode 0, ViewHandle}. */
    static void acquireView(PMCommandHandler handler) {
        long handle = EngineStandIn.newHandle();
        NSInformViewInform v = new NSInformViewInform();
        v.setID(NEXT_VIEW.getAndIncrement());
        Rect r = wall != null && wall.GetWallRect() != null ? wall.GetWallRect() : new Rect(0, 0, 1920, 1080);
        v.setRect(new Rect(r));
        v.setEnable(true);
        v.setOccuppied(true);
        synchronized (views) {
            views.put(handle, v);
        }
        IInformWall w = wall;
        if (w != null) {
            w.ViewAcquired(v);
        }
        HashMap<String, Object> reply = new HashMap<>();
        reply.put("ErrorCode", 0);
        reply.put("ViewHandle", handle);
        if (handler != null) {
            handler.OnCommand("AcquireDisplayView", reply, new HashMap<>());
        }
    }

    static NSInformViewInform view(long handle) {
        synchronized (views) {
            return views.get(handle);
        }
    }

    static void releaseView(int viewId, PMCommandHandler handler) {
        NSInformViewInform released = null;
        synchronized (views) {
            for (Map.Entry<Long, NSInformViewInform> e : views.entrySet()) {
                if (e.getValue().ID() == viewId) {
                    released = e.getValue();
                    views.remove(e.getKey());
                    break;
                }
            }
        }
        IInformWall w = wall;
        if (released != null && w != null) {
            w.ViewRelease(released);
        }
        if (handler != null) {
            HashMap<String, Object> reply = new HashMap<>();
            reply.put("ErrorCode", released != null ? 0 : -1);
            handler.OnCommand("ReleaseDisplayView", reply, new HashMap<>());
        }
    }

    /**
     * PM_PBC_CMD_StartFeature / StopFeature to the conference host: the joiner's GUI delegate
     * hears BeforeFeatureStart and the feature running on DisplayID (or stopped), then the
     * handler the reply {ErrorCode 0}.
     */
    static boolean command(String name, HashMap<String, Object> args, PMCommandHandler handler) {
        Object joinerId = args == null ? null : args.get("JoinerID");
        EngineStandIn.Session s = joinerId == null ? null : joiners.get(joinerId.toString());
        boolean start = "PM_PBC_CMD_StartFeature".equals(name);
        boolean stop = "PM_PBC_CMD_StopFeature".equals(name);
        boolean suspend = "PM_PBC_CMD_SuspendFeature".equals(name);
        boolean resume = "PM_PBC_CMD_ResumeFeature".equals(name);
        if ((start || stop || suspend || resume) && s == null) {
            return false;
        }
        EngineStandIn.engineThread("host-command", () -> {
            PMPBCGUIDelegate d = s == null ? null : s.delegate;
            String feature = ShadowPMPlaybackController.featureName(args.get("FeatureID"));
            if (d != null && feature != null && start) {
                long hDT = EngineStandIn.newHandle();
                features.put(joinerId.toString(), hDT);
                IInformWall w = wall;
                if (args.get("DisplayID") instanceof Integer) {
                    int viewId = (Integer) args.get("DisplayID");
                    featureViews.put(joinerId.toString(), viewId);
                    // The render takes the view the host acquired for this feature.
                    PMGUIDisplayViewController c = viewController;
                    if (c != null) {
                        c.AcquireDisplayView(viewId, new nss.utils.LongPtr());
                    }
                    // The view's renderer draws on the surface the wall gives it.
                    if (w != null) {
                        w.AttachSurfaceToView(viewId);
                    }
                }
                d.BeforeFeatureStart(feature, hDT);
                HashMap<String, Object> dict = new HashMap<>();
                dict.put("FeatureID", args.get("FeatureID"));
                dict.put("DisplayID", args.get("DisplayID"));
                d.OnFeatureStatusChanged(feature, hDT, PMDefs.PMState.kState_Running.getValue(), dict);
            } else if (d != null && feature != null && stop) {
                Long hDT = features.get(joinerId.toString());
                d.OnFeatureStatusChanged(feature, hDT == null ? 0 : hDT, PMDefs.PMState.kState_Stopped.getValue(), new HashMap<>());
                endRender(joinerId.toString());
            } else if (d != null && feature != null && (suspend || resume)) {
                Long hDT = features.get(joinerId.toString());
                HashMap<String, Object> dict = new HashMap<>();
                dict.put("FeatureID", args.get("FeatureID"));
                dict.put("DisplayID", featureViews.get(joinerId.toString()));
                d.OnFeatureStatusChanged(feature, hDT == null ? 0 : hDT,
                        (suspend ? PMDefs.PMState.kState_Paused : PMDefs.PMState.kState_Running).getValue(), dict);
            }
            if (handler != null) {
                HashMap<String, Object> reply = new HashMap<>();
                reply.put("ErrorCode", 0);
                handler.OnCommand(name, reply, new HashMap<>());
            }
        });
        return true;
    }

    /**
     * Runs r on an engine thread and, when called on the main looper's thread, runs the main
     * looper until r is done (r's callbacks post there and wait). Also waits for the engine
     * threads r started. Returns false after 10 s.
     */
    static boolean pump(String name, Runnable r) {
        Thread t = EngineStandIn.engineThread(name, r);
        long end = System.currentTimeMillis() + PUMP_MS;
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        try {
            while (System.currentTimeMillis() < end) {
                if (onMain) {
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                }
                if (!t.isAlive() && !EngineStandIn.busy()) {
                    if (onMain) {
                        Shadows.shadowOf(Looper.getMainLooper()).idle();
                    }
                    return true;
                }
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    static void reset() {
        observer = null;
        jobDelegate = null;
        viewController = null;
        wall = null;
        joiners.clear();
        epochs.clear();
        features.clear();
        featureViews.clear();
        sinks.clear();
        jobParameters.clear();
        jobImpls.clear();
        jobEvents.clear();
        freedJobs.clear();
        synchronized (views) {
            views.clear();
        }
        synchronized (keyFrameRequests) {
            keyFrameRequests.clear();
        }
        NEXT_VIEW.set(1);
        layout = 1;
    }
}
