package com.dorrovik.libavacast.cast;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.garvodex.sink.ConnectionManager;

import com.dorrovik.libavacast.byom.AVAByom;
import com.dorrovik.libavacast.byom.AVAByomConfig;
import com.dorrovik.libavacast.media.VSAudioFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nss.model.NSSEvent;
import nss.model.NSSService;
import nss.model.NSSServiceDelegate;
import nss.model.PMSystem;
import nss.nativepeer.NativePeer;
import nss.nativepeer.PeerFactory;
import nss.nativepeer.PeerRegistry;
import nss.nativepeer.VideoFormatReceiver;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.InformWallCallback;
import nss.translator.PMDesktop.DisplayManager;
import nss.translator.PMDesktop.SoundManager;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.translator.common.NotificationManager;
import nss.translator.common.PMNotification;

/**
 * GarvoDex is the facade: one class, one lifecycle.
 *
 * The whole host code is:
 *
 * <pre>
 *   GarvoDex.setWallSurface(holder);
 *   GarvoDex.start(ctx, new GarvoDexConfig.Builder()
 *       .deviceName("MyApp")
 *       .byom()                                                        // optional
 *       .build());
 *   // per content that wants to be castable:
 *   GarvoDex.setViewSurface(id, surfaceView);
 * </pre>
 *
 * Everything else is optional tuning: {@link #setListener}, {@link #cfg},
 * {@link #setWallSize}, {@link #enableDualDirectionControl}.
 */
public final class GarvoDex {

    /**
     * Events of the wall, all with empty default implementations.
     */
    public interface Listener {
        /**
         * A view on the wall changed.
         */
        default void onViewChanged(GarvoDexView view){}
        /**
         * A surface was bound to this wall view.
         */
        default void onViewSurfaceBound(int wallViewId, SurfaceView surface){}
        /**
         * A cast took this wall view.
         */
        default void onViewAcquired(GarvoDexView view){}
        /**
         * The wall view was released.
         */
        default void onViewReleased(GarvoDexView view){}
        /**
         * The wall layout changed.
         */
        default void onLayoutChanged(int slotId){}
        /**
         * A system warning delivered by the module notification {@code PM_SYSTEM_WARNING}.
         * {@code msg} names the warning; {@code data} is a copy of the whole notification.
         * Called on the main thread.
         */
        default void onSystemWarning(String msg, Map<String, Object> data){}
    }

    /**
     * Values of the MSG field passed to onSystemWarning. Only WARNING_PEER_CONNECTION_LOST is also
     * handed to the connection manager.
     */
    private static final String TAG = "GarvoDex";

    /**
     * Config keys of the user audio and video format.
     */
    private static final String CFG_USER_AUDIO_CODEC_ID = "PM_DESKTOP_CONFIG_UserAudio_CodecID";
    private static final String CFG_USER_AUDIO_SAMPLE_RATE = "PM_DESKTOP_CONFIG_UserAudio_SampleRate";
    private static final String CFG_USER_AUDIO_CHANNELS = "PM_DESKTOP_CONFIG_UserAudio_Channels";
    private static final String CFG_USER_AUDIO_BITS_PER_SAMPLE = "PM_DESKTOP_CONFIG_UserAudio_BitsPerSample";
    private static final String CFG_USER_AUDIO_FRAME_SIZE = "PM_DESKTOP_CONFIG_UserAudio_FrameSize";
    private static final String CFG_USER_VIDEO_CODEC_ID = "PM_DESKTOP_CONFIG_UserVideo_CodecID";

    public static final String WARNING_PEER_CONNECTION_LOST = "PeerConnectionLost";
    public static final String WARNING_CREATE_CHANNEL_FAILED = "CreateChannelFailed";
    public static final String WARNING_NO_HEARTBEAT_RESPONSE = "NoHeartbeatResponse";
    public static final String WARNING_READ_TIMEOUT = "ReadTimeout";

    /**
     * Bounds of the connection keepalive, in seconds.
     */
    public static final int CONNECTION_KEEPALIVE_MIN_SECONDS = 4;
    public static final int CONNECTION_KEEPALIVE_MAX_SECONDS = 60;

    /**
     * Bounds of a video bitrate set through cfg(), in bps.
     */
    public static final int VIDEO_BITRATE_MIN_BPS = 1000000;
    public static final int VIDEO_BITRATE_MAX_BPS = 100000000;

    /**
     * Guards service, the stored cfg() values, the wall fields and both maps. synchronized is
     * reentrant, so code holding it may call other methods that take it.
     */
    public static final Object lock = new Object();

    /**
     * The main thread handler; listener calls are posted to it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static volatile NSSService service;
    public static volatile Listener listener;

    /**
     * Set by start() and cleared by stop() or a failed start(); null otherwise.
     */
    public static Context appContext;
    public static SurfaceHolder wallSurface;
    /**
     * Defaults until start() copies the config's wall size; setWallSize() changes them afterwards.
     */
    public static int wallWidth = 1920;
    public static int wallHeight = 1080;

    public static InformWallCallback wallCallback;
    public static final LinkedHashMap<Integer, SurfaceView> viewSurfaces = new LinkedHashMap<>();
    /** View id -> GarvoDexView. */
    public static final LinkedHashMap<Integer, GarvoDexView> viewRegistry = new LinkedHashMap<>();

    /** Raises the wall surface events. */
    public static final NSSEvent wallEvent = new NSSEvent();

    /**
     * Tracks the cast connections.
     */
    public static final ConnectionManager connectionController = new ConnectionManager();

    public static AVAByomConfig byomConfig;
    /** The audio format set through cfg(), null = not set. */
    public static VSAudioFormat audioFormat;
    /** The video codec set through cfg(), null = not set. */
    public static Integer videoCodecId;
    /** Bitrates in bps, 0 = automatic, null = not set. */
    public static Integer bitrate4K;
    public static Integer bitrate2K;
    /** Connection heartbeat timeout in seconds, null = not set. */
    public static Integer connectionKeepaliveSeconds;
    /** The handle of our warning observer, zero = not registered. */
    public static long warningNotificationId = 0;
    /**
     * stop() leaves this set, so every later start() allows silent projection again.
     */
    public static volatile boolean dualDirectionControl = false;

    /**
     * Receives the system warnings, logs them and forwards them to the
     * listener on the main thread.
     */
    public static final PMNotification systemWarningHandler = (name, m) -> {
        // A null notification map yields an empty message and empty data instead of failing.
        Object rawMsg = m == null ? null : m.get("MSG");
        String msg = rawMsg != null ? rawMsg.toString() : "";
        // The listener gets its own copy, so later changes to the module's map do not reach the
        // posted call.
        Map<String, Object> data = m != null ? new HashMap<>(m) : new HashMap<>();

        Log.w(TAG,"System warning: "+msg+" "+data);

        // Only a lost peer connection goes to the connection manager; every warning still reaches
        // the listener.
        if (WARNING_PEER_CONNECTION_LOST.equals(msg)) {
            connectionController.onHeartbeat(data);
        }

        // The volatile listener is read once; the posted call uses this value even if
        // setListener() runs before it executes.
        Listener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onSystemWarning(msg, data));
        }
    };

    public static final InformWallAdapter wallInformer = new InformWallAdapter();

    /** Starts the player service of the default PMSystem. */
    public static void startService(){
        // Does nothing when there is no default PMSystem or it has no player.
        PMSystem system = PMSystem.GetDefaultPMSystem();
        if (system == null)
            return;

        PMPlayerAndroid mPlayer = system.m_PMPlayer;
        if (mPlayer == null)
            return;

        mPlayer.StartService();
    }

    /** Stops the player service of the default PMSystem. */
    public static void stopService(){
        PMSystem system = PMSystem.GetDefaultPMSystem();
        if (system == null)
            return;

        PMPlayerAndroid mPlayer = system.m_PMPlayer;
        if (mPlayer == null)
            return;

        mPlayer.StopService();
    }

    /** Register a custom VideoSink by providing its factory first. */
    public static <TCustomVideoSinkRecorder extends NativePeer>
    void enableVideoSink(PeerFactory<TCustomVideoSinkRecorder> factory) {
        // The factory is registered under the same recorder name that enableVideoSink() posts
        // next.
        PeerRegistry.registerFactory("PM_VS_RECORDER_ANDROID_CUSTOMAVSINK", factory);
        enableVideoSink();
    }

    /**
     * Enables the custom videosink.
     */
    public static void enableVideoSink(){
        // putConfig takes the value first and the key second.
        putConfig(true,"PM_VS_CONFIG_ENABLE_CUSTOMAVSINK");
        putConfig("PM_VS_RECORDER_ANDROID_CUSTOMAVSINK","PM_VS_Config_EnableRecord");
    }

    /**
     * Disables the custom video sink.
     */
    public static void disableVideoSink(){
        putConfig(false,"PM_VS_CONFIG_ENABLE_CUSTOMAVSINK");
        putConfig("","PM_VS_Config_EnableRecord");
    }

    /** Register a custom AudioSink by providing its factory first. */
    public static <TCustomAudioSinkRecorder extends NativePeer>
    void enableByomAudioSink(PeerFactory<TCustomAudioSinkRecorder> factory, boolean recordFlowRaw) {
        // Registered under the name that enableByomAudioSink() posts as the recorder name.
        PeerRegistry.registerFactory("PM_AS_RECORDER_ANDROID_CUSTOMBYOMSINK", factory);
        enableByomAudioSink(recordFlowRaw);
    }

    /**
     * Enables or disables the recorder and names the custom audio sink as its recorder.
     */
    public static void enableByomAudioSink(boolean recordFlowRaw) {
        // recordFlowRaw only switches the recorder; the recorder name is posted either way.
        putConfig(recordFlowRaw,"PM_AS_Config_EnableRecorder");
        putConfig("PM_AS_RECORDER_ANDROID_CUSTOMBYOMSINK","PM_AS_Config_Recorder_Name");
    }

    /**
     * Disables the custom audio sink.
     */
    public static void disableByomAudioSink(){
        putConfig(false,"PM_AS_Config_EnableRecorder");
        putConfig("","PM_AS_Config_Recorder_Name");
    }

    /**
     * Stops an active connection.
     * @param connectionId the id of the connection to stop.
     * @return true if stop action was sent, false otherwise.
     */
    public static boolean StopCast(int connectionId){
        return connectionController.stopCast(connectionId);
    }

    /**
     * Sets the audio format of the casts. Passing null posts zeros for every field.
     * @param format - the audio format, or null.
     */
    public static void setCastAudioFormat(VSAudioFormat format){
        // With null every field posts 0; the format stored by cfg() is left as it was.
        putConfig(format != null ? format.getCodecId() : 0, CFG_USER_AUDIO_CODEC_ID);
        putConfig(format != null ? format.getSampleRate() : 0, CFG_USER_AUDIO_SAMPLE_RATE);
        putConfig(format != null ? format.getChannelCount() : 0, CFG_USER_AUDIO_CHANNELS);
        putConfig(format != null ? format.getBitsPerSample() : 0, CFG_USER_AUDIO_BITS_PER_SAMPLE);
        putConfig(format != null ? format.getFrameSize() : 0, CFG_USER_AUDIO_FRAME_SIZE);
    }

    /**
     * Sets the connection callback. While one is set and the service runs,
     * the cast media goes to the callback.
     * @param callback - the callback, or null to release.
     */
    public static void setConnectionCallback(IConnectionCallback callback){
        // Stored even when null. A null callback only clears it and changes no sink config.
        connectionController.callback = callback;
        // The dispatcher is started each time a non-null callback is set.
        if(callback != null)
            connectionController.callbackDispatcher.start();
        if(callback == null)
            return;
        // Before start() only the callback is stored; start() applies the same four settings once
        // the service exists.
        synchronized (lock) {
            if (service != null) {
                setCollabSpotEnabled(false);
                enableVideoSink();
                setMultiViewAudioEnabled(true);
                enableByomAudioSink(true);

                Log.i(TAG,"Cast media goes to the connection callback");
            }
        }
    }

    /**
     * Enables or disables the Collab Spot mode on desktop side.
     * @param enabled - true to enable the Collab Spot mode, false to disable it.
     */
    public static void setCollabSpotEnabled(boolean enabled){
        putConfig(enabled,"PM_Desktop_Enable_CollabSpot");
    }

    /**
     * Sets the limit of views rendered directly by the AMediaCodec renderer.
     */
    public static void setDirectRenderViewLimit(int limit){
        putConfig(limit,"VS_VIDEO_Render_AMediaCodec_DirectRenderViewLimit");
    }

    /**
     * Applies a config value, see {@link GarvoDexCfg} for the keys. A value
     * set before start() is applied when the service starts.
     * @param key - the config key, case insensitive.
     * @param value - the value, a string or a number.
     * @return true if the value was accepted.
     */
    public static boolean cfg(String key, Object value){
        if(key == null){
            Log.w(TAG,"cfg ignored, key is null");
            return false;
        }
        // Keys match regardless of surrounding spaces and case, so " AUD-Cast-Format " selects the
        // audio format.
        String normalizedKey = key.trim().toLowerCase(Locale.ROOT);

        if(normalizedKey.equals(GarvoDexCfg.AUD_CAST_FORMAT)){
            String name = value != null ? value.toString().trim().toLowerCase(Locale.ROOT) : "";
            VSAudioFormat format = null;
            if(name.equals(GarvoDexCfg.FORMAT_AAC))
                format = new VSAudioFormat(13, 48000, 2, 16, 1024);
            else if(name.equals(GarvoDexCfg.FORMAT_PCM))
                format = new VSAudioFormat(15, 48000, 2, 16, 0);
            else if(name.equals(GarvoDexCfg.FORMAT_OPUS))
                format = new VSAudioFormat(16, 48000, 2, 16, 0);

            // Any other name, null included, is rejected and leaves the stored format unchanged.
            if(format == null){
                Log.w(TAG,"cfg "+key+" = "+value+" ignored, expected aac, pcm or opus");
                return false;
            }
            // Stored even before start(), which replays it. With a running service it goes to both
            // the casts and BYOM.
            synchronized (lock){
                audioFormat = format;
                if(service != null){
                    setCastAudioFormat(format);
                    AVAByom.setAudioFormat(format);
                }
            }
            return true;
        }

        // This constant holds an uppercase letter, so it is lowercased before the compare. The
        // other keys are compared as they are.
        if(normalizedKey.equals(GarvoDexCfg.CONNECTION_KEEPALIVE.toLowerCase(Locale.ROOT))){
            Integer seconds = parseInteger(value);
            // 0 is accepted and posts 0; negatives are rejected. The raw value is stored and only
            // clamped when applied, e.g. 100 is kept as 100 and posts 60000 ms.
            if(seconds != null && seconds >= 0){
                synchronized (lock){
                    connectionKeepaliveSeconds = seconds;
                    if(service != null)
                        setConnectionKeepalive(seconds);
                }
                return true;
            }
            Log.w(TAG,"cfg "+key+" = "+value+" ignored, expected seconds");
            return false;
        }

        if(normalizedKey.equals(GarvoDexCfg.VID_CAST_FORMAT)){
            String name = value != null ? value.toString().trim().toLowerCase(Locale.ROOT) : "";
            Integer codecId = null;
            if(name.equals(GarvoDexCfg.FORMAT_H264))
                codecId = 5;
            else if(name.equals(GarvoDexCfg.FORMAT_H265))
                codecId = 7;

            if(codecId == null){
                Log.w(TAG,"cfg "+key+" = "+value+" ignored, expected h264 or h265");
                return false;
            }

            // the codec is only accepted when this device can decode it
            String mime = VideoFormatReceiver.mimeOf(codecId);
            // Encoders are skipped and MIME types compare case-insensitively. The first decoder
            // found stores the codec; without one the previous codec stays.
            for(MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()){
                if(info.isEncoder())
                    continue;
                for(String type : info.getSupportedTypes()){
                    if(type.equalsIgnoreCase(mime)){
                        synchronized (lock){
                            videoCodecId = codecId;
                            if(service != null)
                                putConfig(codecId, CFG_USER_VIDEO_CODEC_ID);
                        }
                        return true;
                    }
                }
            }
            Log.w(TAG,"cfg "+key+" = "+value+" ignored, this device has no "+mime+" decoder");
            return false;
        }

        // Past this check the key is one of the two bitrate keys.
        if(!normalizedKey.equals(GarvoDexCfg.VID_CAST_4K_BITRATE) && !normalizedKey.equals(GarvoDexCfg.VID_CAST_2K_BITRATE)){
            Log.w(TAG,"cfg "+key+" ignored, unknown key");
            return false;
        }

        Integer bitrate = parseInteger(value);
        // 0 means automatic; otherwise 1000000 to 100000000 inclusive. Numbers pass through
        // intValue(), so 2.5e6 becomes 2500000.
        if(bitrate != null
                && (bitrate == 0 || bitrate >= VIDEO_BITRATE_MIN_BPS && bitrate <= VIDEO_BITRATE_MAX_BPS)){
            boolean is4K = normalizedKey.equals(GarvoDexCfg.VID_CAST_4K_BITRATE);
            synchronized (lock){
                if(is4K)
                    bitrate4K = bitrate;
                else
                    bitrate2K = bitrate;
                if(service != null)
                    putConfig(bitrate, is4K ? "PM_DESKTOP_CONFIG_UserVideo_Bitrate4K" : "PM_DESKTOP_CONFIG_UserVideo_Bitrate2K");
            }
            return true;
        }
        Log.w(TAG,"cfg "+key+" = "+value+" ignored, expected 0 or 1000000 ~ 100000000 bps");
        return false;
    }

    /**
     * Start the cast service.
     * @param context - the application or activity context.
     * @param config - the {@link GarvoDexConfig}, built with {@link GarvoDexConfig.Builder}.
     * @return true on success, false if it could not be started.
     */
    public static boolean start(Context context, GarvoDexConfig config){
        synchronized (lock){
            // A second start() returns false and leaves the first configuration in force.
            if(service != null){ // singleton garvodex class
                Log.w(TAG,"Already started, ignoring");
                return false;
            }
            // The application context is kept rather than the given one, so an activity passed in
            // is not held by this static field.
            appContext = context.getApplicationContext();
            // This replaces any listener set through setListener() before start(), null included.
            listener = config.listener;

            wallWidth = config.wallWidth;
            wallHeight = config.wallHeight;

            // Picks up enableDualDirectionControl() calls made before start().
            DisplayManager.SetSilentProjectionAllowed(dualDirectionControl);

            PMSystem.Init(config.deviceName,appContext);

            SoundManager.CreateDefaultSoundManager(appContext);

            NSSServiceDelegate serviceDelegate = config.serviceDelegate;
            if(serviceDelegate == null)
                serviceDelegate = new GarvoDexServiceDelegate(appContext);

            String logPath = config.logPath;
            if(logPath == null)
                logPath = appContext.getFilesDir().getAbsolutePath();

            service = NSSService.CreateDefaultNSSService(logPath, serviceDelegate);
            // On failure service stays null, so start() may be called again. The wall size and
            // PMSystem.Init are not undone.
            if(service == null){
                Log.e(TAG,"CreateDefaultNSSService failed");
                appContext = null;
                listener = null;
                return false;
            }

            IInformWall informWall = config.informWall;
            if(informWall == null)
                informWall = wallInformer;
            service.SetInformWall(informWall);

            // system warnings arrive as a notification; the handler logs and forwards them
            NotificationManager notificationManager = NotificationManager.defaultNotificationManager();
            // Without a NotificationManager no observer is registered and warningNotificationId
            // stays 0, so stop() skips the removal.
            if(notificationManager != null) {
                warningNotificationId = notificationManager.AddNotification("PM_SYSTEM_WARNING", systemWarningHandler);
            }

            int keepalive = config.connectionKeepalive;
            // 0 keeps the module default; a negative value still posts 0 through
            // setConnectionKeepalive().
            if(keepalive != 0) {
                setConnectionKeepalive(keepalive);
            }

            // Apply the settings that cfg() stored while the service did not exist
            Integer cKSec = connectionKeepaliveSeconds;
            // Applied after the config value, so a cfg() keepalive wins, e.g. config 30 and cfg 10
            // end at 10000 ms.
            if(cKSec != null) {
                setConnectionKeepalive(cKSec);
            }

            VSAudioFormat fmt = audioFormat;
            if(fmt != null) {
                setCastAudioFormat(fmt);
                AVAByom.setAudioFormat(fmt);
            }

            Integer vCodecId = videoCodecId;
            if(vCodecId != null) {
                putConfig(vCodecId, CFG_USER_VIDEO_CODEC_ID);
            }

            Integer v4kBR = bitrate4K;
            if(v4kBR != null) {
                putConfig(v4kBR, "PM_DESKTOP_CONFIG_UserVideo_Bitrate4K");
            }

            Integer v2kBR = bitrate2K;
            if(v2kBR != null) {
                putConfig(v2kBR, "PM_DESKTOP_CONFIG_UserVideo_Bitrate2K");
            }

            // hand the service to the connection manager
            connectionController.attachService(service);

            // with a connection callback already set, the cast media goes to the host
            if(connectionController.callback != null) {
                // A callback set before start() gets the same routing here that
                // setConnectionCallback() gives a running service.
                setCollabSpotEnabled(false);
                enableVideoSink();
                setMultiViewAudioEnabled(true);
                enableByomAudioSink(true);

                Log.i(TAG,"Cast media goes to the connection callback");
            }

            // A non-null value marks BYOM as started; stop() and setByomCamera() test it.
            byomConfig = config.byomConfig;
            if(byomConfig != null)
                AVAByom.start(appContext, byomConfig);

            Log.i(TAG,"Started as \""+config.deviceName+"\", wall "+wallWidth+"x"+wallHeight+", BYOM "+(byomConfig != null ? "on" : "off"));
            return true;
        }
    }

    /**
     * Applies the connection heartbeat timeout.
     * @param seconds - 0 or less posts 0, a positive value is clamped
     *                  between 4 and 60.
     * @return the value that was actually applied, in seconds.
     */
    public static int setConnectionKeepalive(int seconds){
        // Worked values: -5 or 0 give 0, 2 gives 4, 30 gives 30, 90 gives 60. The result is posted
        // in milliseconds, at most 60000.
        int applied = seconds <= 0 ? 0 : Math.max(CONNECTION_KEEPALIVE_MIN_SECONDS,
                Math.min(CONNECTION_KEEPALIVE_MAX_SECONDS, seconds));
        // Only positive inputs warn; non-positive ones map to 0 silently.
        if(applied != seconds && seconds > 0)
            Log.w(TAG,"Connection keepalive "+seconds+"s clamped to "+applied+"s");
        putConfig(applied * 1000, "PM_LanDomain_Config_HostPeerTimeout_Ms");
        return applied;
    }

    /**
     * Enables dual direction control and announces the screen resolution.
     */
    public static void enableDualDirectionControl(Context context) {
        dualDirectionControl = true;

        DisplayManager.SetSilentProjectionAllowed(true);

        // Empty names clear the encoder and audio entries.
        putConfig("VS_VIDEO_READER_EncodeAN", "PM_VSP_VSVideoReader_Name");
        putConfig("VideoFrame_Reader_VirtualDisplayAN", "PM_VSP_VSVideoFrameReader_Name");
        putConfig("", "PM_VSP_VSVideoEncoder_Name");
        putConfig("", "PM_VSP_VSAudio_Name");

        // SET ACTUAL SCREEN RESOLUTION
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the flag and reader names above stay applied; only the
        // resolution is skipped.
        if(windowManager == null) {
            Log.w(TAG,"No WindowManager, screen resolution not announced");
            return;
        }
        int realWidth;
        int realHeight;

        // getCurrentWindowMetrics() exists from API 30; older releases read the real metrics of
        // the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            realWidth = bounds.width();
            realHeight = bounds.height();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            realWidth = metrics.widthPixels;
            realHeight = metrics.heightPixels;
        }

        Log.i(TAG,"Dual direction control on, screen "+realWidth+"x"+realHeight);
        PMPlayerAndroid.setScreenResolution(realWidth, realHeight);
    }

    /**
     * Returns the current listener.
     */
    public static Listener getListener(){
        synchronized (lock){
            return listener;
        }
    }

    /**
     * Sets the listener, or null to remove it.
     */
    public static void setListener(Listener listener){
        synchronized (lock){
            GarvoDex.listener = listener;
        }
    }

    /**
     * Publishes the wall surface to the displays. A surface whose backing
     * Surface is not valid yet is ignored and the previous one is kept.
     * @param holder - the wall surface, or null to remove it.
     */
    public static void setWallSurface(SurfaceHolder holder){
        SurfaceHolder newSurface = null;
        SurfaceHolder previousSurface;
        Context context;
        int width;
        int height;

        synchronized (lock){
            // A null holder means removal. A non-null holder with no valid Surface leaves the
            // previous wall surface untouched.
            if(holder != null && holder.getSurface() != null && holder.getSurface().isValid()){
                newSurface = holder;
            }
            if(newSurface == null && holder != null) {
                Log.w(TAG,"Wall surface is not valid yet, holding the previous one");
                return;
            }
            previousSurface = wallSurface;
            // Republishing the same holder, or removing when none is set, raises no events.
            if(newSurface == previousSurface)
                return;

            wallSurface = newSurface;
            // Values are copied under the lock and the events are raised after leaving it, so
            // wallEvent handlers do not run while lock is held.
            context = appContext;
            width = wallWidth;
            height = wallHeight;
        }

        // surfaceDestroyed for the old holder always precedes surfaceCreated for the new one.
        if(previousSurface != null) {
            Log.i(TAG,"Releasing the previous wall surface");
            ArrayList<Object> args = new ArrayList<>();
            args.add("surfaceDestroyed");
            args.add(previousSurface);
            wallEvent.Raise(wallInformer, args);
        }
        if(newSurface == null) {
            Log.i(TAG,"No wall surface published");
            return;
        }

        Log.i(TAG,"Publishing the wall surface");
        ArrayList<Object> args = new ArrayList<>();
        args.add("surfaceCreated");
        args.add(newSurface);
        // The size sent is the wall size, not the surface size. Before start() and after stop()
        // the context sent is null.
        args.add(width);
        args.add(height);
        args.add(context);
        wallEvent.Raise(wallInformer, args);
    }

    /**
     * Removes the surface of a wall view, the same as setViewSurface(id, null).
     * @param wallViewId - the wall view id.
     */
    public static void removeViewSurface(int wallViewId){
        setViewSurface(wallViewId, null);
    }

    /**
     * Returns whether the cast service is running.
     */
    public static boolean isStarted(){
        synchronized (lock) {
            return service != null;
        }
    }

    /**
     * Returns a copy of the views of the wall.
     */
    public static Map<Integer, GarvoDexView> views(){
        synchronized (lock) {
            // A copy, so callers can iterate without holding lock.
            return new LinkedHashMap<>(viewRegistry);
        }
    }

    /**
     * Returns the running NSSService, or null when not started.
     */
    public static NSSService service(){
        synchronized (lock) {
            return service;
        }
    }

    /**
     * Stops the cast service and releases what start() set up.
     * It is safe to be called when the cast was not started.
     */
    public static void stop(){
        synchronized (lock) {
            if(service == null)
                return;

            // BYOM is stopped before the service is detached and dropped.
            if(byomConfig != null) {
                AVAByom.stop();
                byomConfig = null;
            }

            connectionController.detachService();

            if(warningNotificationId != 0) {
                NotificationManager notificationManager = NotificationManager.defaultNotificationManager();
                if(notificationManager != null) {
                    notificationManager.RemoveNotification("PM_SYSTEM_WARNING", warningNotificationId);
                }
                warningNotificationId = 0;
            }

            // Values stored through cfg(), the wall size, dualDirectionControl and the connection
            // callback survive stop(), so the next start() applies them again.
            service.SetInformWall(null);
            service = null;
            listener = null;
            appContext = null;
            // Cleared without raising surfaceDestroyed. After a restart the same holder passes the
            // identity check and is published again.
            wallSurface = null;
            wallCallback = null;
            viewSurfaces.clear();
            viewRegistry.clear();

            Log.i(TAG,"Stopped");
        }
    }

    public static void setViewSurface(int wallViewId, SurfaceView surfaceView) {
        synchronized (lock) {
            // Only the map changes; no listener is called here.
            if (surfaceView == null)
                viewSurfaces.remove(wallViewId);
            else
                viewSurfaces.put(wallViewId, surfaceView);
        }
    }

    public static boolean setByomCamera(String cameraId) {
        synchronized (lock) {
            // Requires a running service that was started with BYOM.
            if(service == null || byomConfig == null){
                Log.w(TAG, "setByomCamera ignored, BYOM is not enabled");
                return false;
            }
            // The stored config is replaced even when the restart below fails, so stop() still
            // stops BYOM.
            byomConfig = new AVAByomConfig.Builder(byomConfig).cameraId(cameraId).build();

            // BYOM is restarted to apply the camera
            AVAByom.stop();
            boolean started = AVAByom.start(appContext, byomConfig);

            String summary;
            // A null camera id is logged as auto.
            summary = byomConfig.getCameraId() != null ? byomConfig.getCameraId() : "auto";
            Log.i(TAG,"BYOM restarted with camera "+summary+", started="+started);

            return started;
        }
    }

    public static boolean setMultiViewAudioEnabled(boolean enabled) {
        NSSService localService;
        synchronized (lock) {
            // The service is read under the lock and used after it. setConnectionCallback() calls
            // this while holding lock, which reentrancy allows. Before start() the value is not
            // stored.
            localService = service;
        }

        if(localService == null) {
            Log.w(TAG, "setMultiViewAudioEnabled before start()");
            return false;
        }

        localService.setMultiViewAudioEnabled(enabled);
        return true;
    }

    public static void setWallSize(int width, int height){
        InformWallCallback callback;
        synchronized (lock) {
            // Non-positive sizes and an unchanged size are ignored without notifying the callback.
            if(width <= 0 || height <= 0) {
                Log.w(TAG, "Ignoring wall size "+width+"x"+height);
                return;
            }
            if(width == wallWidth && height == wallHeight)
                return;

            wallWidth = width;
            wallHeight = height;
            callback = wallCallback;
        }

        Log.i(TAG,"Wall size "+width+"x"+height);
        // The callback runs outside the lock; getWallRect() takes it again for the current size.
        if(callback != null)
            callback.WallSizeChanged(getWallRect());
    }

    public static Rect getWallRect(){
        synchronized (lock) {
            // A new Rect each call, e.g. a 3840x2160 wall gives Rect(0, 0, 3840, 2160).
            return new Rect(0, 0, wallWidth, wallHeight);
        }
    }

    public static Integer parseInteger(Object value){
        // Numbers are truncated by intValue(): 2.9 gives 2 and 5000000000L gives 705032704.
        if(value instanceof Number)
            return ((Number)value).intValue();
        if(value instanceof String) {
            try{
                // Surrounding spaces are trimmed, so " 30 " gives 30. "30s", null and other types
                // give null.
                return Integer.parseInt(((String)value).trim());
            }
            catch(NumberFormatException ignored){
            }
        }
        return null;
    }

    public static void runOnMainThread(Runnable runnable) {
        // on the main thread already, run it directly
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // Waiting on the main thread for a posted task would block the looper that has to run
            // it.
            runnable.run();
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        // The latch is released in finally, so a throwing runnable does not keep the caller
        // waiting.
        mainHandler.post(() -> {
            try
            {
                runnable.run();
            }
            finally
            {
                latch.countDown();
            }
        });

        try
        {
            // After 2000 ms the caller returns while the runnable stays queued and may still run
            // later.
            if(!latch.await(2000, TimeUnit.MILLISECONDS))
            {
                Log.w(TAG,"Main thread did not answer within 2000ms");
            }
        }
        catch(InterruptedException e)
        {
            // The interrupt flag is restored and the caller returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    public static void putConfig(Object value, String key){
        // Nothing is queued when there is no NotificationManager; the value is dropped apart from
        // the log. cfg() stores its values and start() replays them once the service exists.
        NotificationManager notificationManager = NotificationManager.defaultNotificationManager();
        if(notificationManager == null) {
            Log.e(TAG,"No NotificationManager yet, \""+key+"\" was not applied");
            return;
        }
        HashMap<String,Object> params = new HashMap<>();
        // Every config notification carries its value under VALUE.
        params.put("VALUE", value);
        notificationManager.PostNotification(key, params);

        Log.d(TAG,"Config "+key+" = "+value);
    }

}
