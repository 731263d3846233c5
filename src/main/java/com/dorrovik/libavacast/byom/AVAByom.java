package com.dorrovik.libavacast.byom;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldavik.v4l2cam.CamStreamer;
import com.dorrovik.libavacast.media.VSAudioFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import nss.model.NSSService;
import nss.model.PMSystem;
import nss.translator.PMPlayer.PMCommandManager;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.translator.common.NotificationManager;

/**
 * Entry point of the BYOM (Bring Your Own Media) integration.
 * <p>
 * Binds to the {@link CamStreamer} service, registers the PMPlayer camera
 * commands ({@code GetCameraList}, {@code AcquireCamera}, {@code ReleaseCamera}),
 * follows the NSS {@code JoinerLeaving} event and optionally polls the
 * speakerphone state.
 *
 * <pre>
 * AVAByom.start(context, new AVAByomConfig.Builder()
 *         .backend(AVAByom.Backend.CAMERA2)
 *         .listener(myListener)
 *         .build());
 * </pre>
 */
public final class AVAByom {

    /**
     * Tag shared by every class in this package, which log under the same literal "AVAByom".
     */
    private static final String TAG = "AVAByom";

    /** Connection-like states passed to the listener callbacks. */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_PLAYING = 2;

    /**
     * Guards started, appContext, config, streamer, speakerThread, speakerConnected, occupiers and
     * commandHandlers.
     */
    public static final Object lock = new Object();
    /**
     * Camera and speaker notifiers are posted here, so listener callbacks from them run on the
     * main looper thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** PMPlayer command subscriptions registered by {@link #registerCommandHandlers}. */
    public static final java.util.LinkedHashMap<String, Long> commandHandlers = new java.util.LinkedHashMap<>();
    /** Current occupier id, keyed by {@code "0"}. */
    public static final java.util.HashMap<String, String> occupiers = new java.util.HashMap<>();

    public static Context appContext;
    public static AVAByomConfig config;
    public static CamStreamer streamer;
    public static boolean started;
    public static Thread speakerThread;
    public static boolean speakerConnected;

    /**
     * Starts BYOM: binds to the {@link CamStreamer} service.
     *
     * @param context any context, the application context is kept internally
     * @return {@code true} if the service bind was started, {@code false} when already
     * started or when the bind failed
     */
    public static boolean start(Context context, AVAByomConfig byomConfig) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (byomConfig == null) {
            // A null config means defaults: CAMERA2 backend, no listener, speaker poll every 1000
            // ms, default camera.
            byomConfig = new AVAByomConfig.Builder().build();
        }

        synchronized (lock) {
            if (started) {
                Log.w(TAG, "start() ignored, already started");
                return false;
            }

            // Keeps the application context so this static field does not hold on to the caller's
            // Activity or Service.
            appContext = context.getApplicationContext();
            config = byomConfig;

            Intent intent = new Intent(appContext, CamStreamer.class);
            intent.putExtra("com.taldavik.v4l2cam.extra.CAMERA_BACKEND", byomConfig.getBackend().backendType);
            if (byomConfig.getCameraId() != null) {
                intent.putExtra("com.taldavik.v4l2cam.extra.CAMERA_ID", byomConfig.getCameraId());
            }

            // Only the bind is started here; command handlers, the speaker poll and the
            // JoinerLeaving subscription are set up later in
            // CamServiceConnection.onServiceConnected.
            started = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!started) {
                Log.e(TAG, "bindService(CamStreamer) failed");
                // Cleared on failure so a later start() can try again.
                appContext = null;
                config = null;
                return false;
            }

            Log.i(TAG, "started with backend " + byomConfig.getBackend());
            return true;
        }
    }

    /**
     * Stops BYOM: unbinds from the {@link CamStreamer} service and releases the
     * internal references. Safe to call when not started.
     */
    public static void stop() {
        Context ctx;
        synchronized (lock) {
            if (!started) {
                return;
            }
            ctx = appContext;
            // Cleared first under the lock, so a second stop() returns at once.
            started = false;
        }

        // Removes the JoinerLeaving handler, interrupts the poll thread and drops the command
        // handlers before the service is unbound.
        stopMonitoring();

        if (ctx != null) {
            try {
                ctx.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unbindService failed: " + e.getMessage());
            }
        }

        synchronized (lock) {
            // Dropped here because onServiceDisconnected is not called for an explicit unbind.
            streamer = null;
            appContext = null;
            config = null;
            speakerConnected = false;
            occupiers.clear();
        }
        Log.i(TAG, "stopped");
    }

    /** @return the bound {@link CamStreamer} service or {@code null}. */
    public static CamStreamer getStreamer() {
        synchronized (lock) {
            return streamer;
        }
    }

    /** @return {@code true} between {@link #start} and {@link #stop}. */
    public static boolean isStarted() {
        synchronized (lock) {
            return started;
        }
    }

    /** @return {@code true} if a speakerphone is currently available. */
    public static boolean isSpeakerConnected() {
        return isSpeakerAvailable(getStreamer());
    }

    /** @return {@code true} if the camera device reported by the streamer exists. */
    public static boolean isCameraConnected() {
        CamStreamer s = getStreamer();
        return s != null && s.checkCamDeviceExist();
    }

    /** @return width of the camera device, {@code 0} when the streamer is not bound. */
    public static int getCameraWidth() {
        CamStreamer s = getStreamer();
        return s != null ? s.getCamDeviceWidth() : 0;
    }

    /** @return height of the camera device, {@code 0} when the streamer is not bound. */
    public static int getCameraHeight() {
        CamStreamer s = getStreamer();
        return s != null ? s.getCamDeviceHeight() : 0;
    }

    /** @return the id of the current camera occupier, or {@code null}. */
    public static String getOccupierId() {
        synchronized (lock) {
            // Occupiers are stored under the single key "0".
            return occupiers.get("0");
        }
    }

    /**
     * Returns the cameras reported by {@link CamStreamer#getCameraList()}.
     * <p>
     * Use the `id` of one of the returned entries as {@link AVAByomConfig.Builder#cameraId(String)}
     * to select which camera to open.
     *
     * @return the list of cameras the bound {@link CamStreamer} reports,
     * or an empty list when the streamer is not bound yet.
     */
    public static List<AVAByomCamera> getAvailableCameras() {
        CamStreamer s = getStreamer();
        if (s == null) {
            return Collections.emptyList();
        }
        String raw = s.getCameraList();
        List<AVAByomCamera> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        // Rows are separated by ';', fields by '|': id|facing|hwLevel|width|height
        for (String entry : raw.split(";")) {
            // Consecutive separators such as ";;" give empty rows, which are skipped.
            if (entry.isEmpty()) {
                continue;
            }
            String[] parts = entry.split("\\|");
            // Extra fields after the fifth are ignored; e.g. "0|1|2|1920|1080" becomes id "0",
            // facing 1, level 2, 1920x1080.
            if (parts.length < 5) {
                Log.w(TAG, "ignoring malformed camera row: " + entry);
                continue;
            }
            // A non-numeric field drops only that row; the other rows are still returned.
            try {
                out.add(new AVAByomCamera(
                        parts[0],
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]),
                        Integer.parseInt(parts[4])));
            } catch (NumberFormatException e) {
                Log.w(TAG, "ignoring unparsable camera row: " + entry);
            }
        }
        return out;
    }

    /**
     * Enumerates the cameras through the Camera2 {@link CameraManager}, without a
     * bound {@link CamStreamer}. The size of each entry is the largest JPEG output
     * size not above 2040 in either dimension.
     *
     * @return the cameras found, or an empty list.
     */
    public static List<AVAByomCamera> getAvailableCameras(Context context) {
        List<AVAByomCamera> out = new ArrayList<>();
        if (context == null) {
            return out;
        }
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) {
            return out;
        }
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics chars = cm.getCameraCharacteristics(id);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                Integer hwLevel = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                int w = 0, h = 0;
                if (map != null) {
                    android.util.Size[] sizes = map.getOutputSizes(android.graphics.ImageFormat.JPEG);
                    if (sizes != null) {
                        long bestArea = 0;
                        for (android.util.Size s : sizes) {
                            // Sizes above 2040 on either side are skipped, then the largest area
                            // wins: 1920x1080 (2,073,600) beats 1600x1200 (1,920,000), and
                            // 2048x1536 is never considered. If none fit, the size stays 0x0.
                            if (s.getWidth() > 2040 || s.getHeight() > 2040) continue;
                            long area = (long) s.getWidth() * s.getHeight();
                            if (area > bestArea) {
                                bestArea = area;
                                w = s.getWidth();
                                h = s.getHeight();
                            }
                        }
                    }
                }
                out.add(new AVAByomCamera(
                        id,
                        facing != null ? facing : -1,
                        hwLevel != null ? hwLevel : -1,
                        w, h));
            }
        } catch (CameraAccessException e) {
            Log.w(TAG, "cannot enumerate cameras: " + e.getMessage());
        }
        return out;
    }

    /**
     * Posts the given audio format to the PMPlayer user audio configuration.
     *
     * @param format the microphone format, or {@code null} to reset all values to 0.
     */
    public static void setAudioFormat(VSAudioFormat format) {
        // Each value is posted as its own notification, so if no NotificationManager exists, every
        // key is logged and skipped separately.
        postConfigValue("PM_AUDIOINPUTOUTPUT_CONFIG_UserAudio_CodecID",
                format != null ? format.getCodecId() : 0);
        postConfigValue("PM_AUDIOINPUTOUTPUT_CONFIG_UserAudio_SampleRate",
                format != null ? format.getSampleRate() : 0);
        postConfigValue("PM_AUDIOINPUTOUTPUT_CONFIG_UserAudio_Channels",
                format != null ? format.getChannelCount() : 0);
        postConfigValue("PM_AUDIOINPUTOUTPUT_CONFIG_UserAudio_BitsPerSample",
                format != null ? format.getBitsPerSample() : 0);
        postConfigValue("PM_AUDIOINPUTOUTPUT_CONFIG_UserAudio_FrameSize",
                format != null ? format.getFrameSize() : 0);
    }

    /**
     * The value is sent under the "VALUE" key; it is dropped, not queued, when no
     * NotificationManager exists yet.
     */
    public static void postConfigValue(String key, Integer value) {
        NotificationManager nm = NotificationManager.defaultNotificationManager();
        if (nm == null) {
            Log.e(TAG, "No NotificationManager yet, \"" + key + "\" was not applied");
            return;
        }
        java.util.HashMap<String, Object> map = new java.util.HashMap<>();
        map.put("VALUE", value);
        nm.PostNotification(key, map);
        Log.d(TAG, "Config " + key + " = " + value);
    }

    /** Returns the listener currently attached to the active config (or {@code null}). */
    public static Listener currentListener() {
        synchronized (lock) {
            return config != null ? config.getListener() : null;
        }
    }

    /**
     * Returns the PMPlayer command manager held by the running {@link PMPlayerAndroid}
     * instance, or {@code null} when no manager is available yet.
     */
    public static PMCommandManager getCommandManager() {
        // Any exception while reaching the player is turned into null, so callers only see "not
        // available".
        try {
            PMSystem pmSystem = PMSystem.GetDefaultPMSystem();
            if (pmSystem == null) {
                return null;
            }
            PMPlayerAndroid player = pmSystem.m_PMPlayer;
            return player != null ? player.GetCommandManager() : null;
        } catch (Exception e) {
            Log.e(TAG, "cannot reach the command manager: " + e.getMessage());
            return null;
        }
    }

    /**
     * Registers the {@code GetCameraList}/{@code AcquireCamera}/{@code ReleaseCamera}
     * handlers on the PMPlayer command manager.
     */
    public static void registerCommandHandlers() {
        PMCommandManager mgr = getCommandManager();
        if (mgr == null) {
            Log.e(TAG, "PMPlayer command manager unavailable, BYOM commands not registered");
            return;
        }
        synchronized (lock) {
            // A non-empty map marks the handlers as registered, so repeated connects add no
            // duplicates. The stored ids are what RemoveCommandHandler needs later.
            if (!commandHandlers.isEmpty()) {
                // Already registered.
                return;
            }
            commandHandlers.put("GetCameraList",
                    mgr.AddCommandHandler("GetCameraList", new CameraStatusHandler()));
            commandHandlers.put("AcquireCamera",
                    mgr.AddCommandHandler("AcquireCamera", new CameraAcquireHandler()));
            commandHandlers.put("ReleaseCamera",
                    mgr.AddCommandHandler("ReleaseCamera", new CameraReleaseHandler()));
        }
    }

    /** Removes the PMPlayer command subscriptions previously added by {@link #registerCommandHandlers}. */
    public static void unregisterCommandHandlers() {
        PMCommandManager mgr = getCommandManager();
        java.util.LinkedHashMap<String, Long> snapshot;
        synchronized (lock) {
            if (commandHandlers.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock; the removal calls run outside it.
            snapshot = new java.util.LinkedHashMap<>(commandHandlers);
            commandHandlers.clear();
        }
        // The ids are discarded even without a manager, so a later register adds the handlers
        // again.
        if (mgr == null) {
            return;
        }
        for (java.util.Map.Entry<String, Long> e : snapshot.entrySet()) {
            mgr.RemoveCommandHandler(e.getKey(), e.getValue());
        }
    }

    /**
     * Starts the periodic speakerphone poll; only when
     * {@link AVAByomConfig.Builder#monitorSpeakerphone(boolean)} is enabled and no
     * poll thread is running yet.
     */
    public static void startSpeakerMonitor() {
        long pollMs;
        synchronized (lock) {
            // Nothing starts when not started (no config), when monitoring is disabled, or when a
            // poll thread already exists.
            if (config == null || !config.isMonitorSpeakerphone() || speakerThread != null) {
                return;
            }
            // The builder keeps this above 0 (default 1000).
            pollMs = config.getSpeakerPollIntervalMs();
        }
        Thread t = new Thread(new SpeakerMonitor(pollMs), "AVAByom-speaker");
        // A daemon thread does not keep the process's VM alive on its own.
        t.setDaemon(true);
        synchronized (lock) {
            // Published under the lock before start() so stopMonitoring can find and interrupt it.
            speakerThread = t;
        }
        t.start();
    }

    public static void stopMonitoring() {
        // Unsubscribe from JoinerLeaving, stop the speaker poll and drop the command handlers.
        NSSService nss = NSSService.GetDefaultNSSService();
        if (nss != null) {
            nss.JoinerLeaving.RemoveHandler(joinerLeaveHandler);
        }
        Thread t;
        synchronized (lock) {
            // Taken and cleared under the lock, so only one caller interrupts the thread and a new
            // monitor can be started afterwards.
            t = speakerThread;
            speakerThread = null;
        }
        if (t != null) {
            t.interrupt();
        }
        unregisterCommandHandlers();
    }

    /**
     * Checks whether a speakerphone is available.
     * <p>
     * On the Camera2 backend a USB device or USB headset must expose both an input
     * and an output with the same address (or product name); otherwise a built-in
     * microphone together with a built-in speaker is accepted. On other backends,
     * or before {@link #start}, the check is delegated to
     * {@link CamStreamer#checkSpeakerDeviceExist}.
     */
    public static boolean isSpeakerAvailable(CamStreamer s) {
        if (s == null) {
            return false;
        }
        Context ctx;
        AVAByomConfig cfg;
        synchronized (lock) {
            ctx = appContext;
            cfg = config;
        }
        // Delegates to the streamer when not started or when the backend is not CAMERA2.
        if (cfg == null || cfg.getBackend() != Backend.CAMERA2 || ctx == null) {
            return s.checkSpeakerDeviceExist();
        }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        // Match a USB input and a USB output by address or product name.
        HashSet<String> busNames = new HashSet<>();
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_USB_DEVICE
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                String key = d.getAddress();
                // The key is the address, else the product name, else "". Two USB devices with
                // neither value both map to "" and therefore match.
                if (key == null || key.isEmpty()) {
                    CharSequence product = d.getProductName();
                    key = product != null ? product.toString() : "";
                }
                busNames.add(key);
            }
        }
        // Outputs are scanned only when a USB input was found. The built-in fallback below also
        // runs when no USB output matched.
        if (!busNames.isEmpty()) {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t != AudioDeviceInfo.TYPE_USB_DEVICE
                        && t != AudioDeviceInfo.TYPE_USB_HEADSET) {
                    continue;
                }
                String key = d.getAddress();
                if (key == null || key.isEmpty()) {
                    CharSequence product = d.getProductName();
                    key = product != null ? product.toString() : "";
                }
                if (busNames.contains(key)) {
                    return true;
                }
            }
        }
        // Fallback: built-in mic + built-in speaker.
        AudioDeviceInfo[] mics = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo d : mics) {
            if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo o : outs) {
                    if (o.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        return true;
                    }
                }
                // The first built-in mic decides the result; other mics cannot change it because
                // the output list is the same.
                return false;
            }
        }
        return false;
    }

    /** Connection to the {@link CamStreamer} service. */
    public static final CamServiceConnection serviceConnection = new CamServiceConnection();

    /** Handler of the NSS {@code JoinerLeaving} event. */
    public static final JoinerLeaveHandler joinerLeaveHandler = new JoinerLeaveHandler();

    /** Camera backend used by {@link CamStreamer}. */
    public enum Backend {
        /** V4L2 camera backend. */
        V4L2(0),
        /** Android Camera2 backend. */
        CAMERA2(1);

        /** Value passed to {@link CamStreamer} as the backend extra. */
        public final int backendType;

        /**
         * backendType is the int sent as the CAMERA_BACKEND intent extra.
         */
        Backend(int backendType) {
            this.backendType = backendType;
        }
    }

    /** Receives BYOM-specific events. */
    public interface Listener {

        /**
         * The connection-like state of the camera changed.
         *
         * @param state one of {@value AVAByom#STATE_DISCONNECTED},
         *              {@value AVAByom#STATE_CONNECTED} or {@value AVAByom#STATE_PLAYING}.
         */
        default void onCameraStateChanged(int state) {
        }

        /**
         * The connection-like state of the speaker changed.
         *
         * @param state one of {@value AVAByom#STATE_DISCONNECTED} or
         *              {@value AVAByom#STATE_CONNECTED}.
         */
        default void onSpeakerStateChanged(int state) {
        }

        /** The occupier holding the camera left; the camera is released. */
        default void onCameraReleased(String occupierId) {
        }

        /** A new occupier took the camera. */
        default void onCameraAcquired(String occupierId, String cameraId) {
        }
    }
}
