package com.taldavik.v4l2cam;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Service that hosts the native capture threads (RTSP server, V4L2 frame
 * pump) and exposes camera state to bound clients.
 *
 * <p><b>Threading model:</b> {@link CameraExistChangedCallback} is invoked
 * on a dedicated single-threaded delivery thread, not the binder thread,
 * the caller's thread, or the main thread. Camera state changes are
 * coalesced (consecutive identical states collapse to one). Callbacks are
 * never replayed after {@code onDestroy()} has completed.
 */
public class CamStreamer extends Service {

    private final static String TAG = "v4l2cam";

    /**
     * Camera backend selection, passed via {@link #EXTRA_CAMERA_BACKEND} in
     * the service {@code Intent}. {@code 0} (the default) selects the V4L2
     * backend; {@code 1} selects camera2.
     */
    public static final int BACKEND_V4L2 = 0;
    public static final int BACKEND_CAMERA2 = 1;
    /** Intent extra carrying the backend selection int. */
    public static final String EXTRA_CAMERA_BACKEND = "com.taldavik.v4l2cam.extra.CAMERA_BACKEND";

    /**
     * USB camera selection policy forwarded to the native backend via
     * {@link #EXTRA_CAMERA_SELECTION}. The default is
     * {@link #SELECTION_LEGACY_AUTO}; unknown values fall back to it.
     */
    public static final int SELECTION_LEGACY_AUTO = 0;
    public static final int SELECTION_EXTERNAL_ONLY = 1;
    /** Intent extra carrying the selection-policy int. */
    public static final String EXTRA_CAMERA_SELECTION = "com.taldavik.v4l2cam.extra.CAMERA_SELECTION";

    /**
     * Camera id forwarded to the native backend via {@link #EXTRA_CAMERA_ID}.
     * When non-empty, the USB presence monitor is not started. Obtain the
     * list of cameras via {@link #getCameraList()} after the service has bound.
     */
    public static final String EXTRA_CAMERA_ID = "com.taldavik.v4l2cam.extra.CAMERA_ID";

    /**
     * Capture parameters forwarded to the native backend. Absent or rejected
     * values are forwarded as {@code 0}, keeping the HAL default.
     *
     * <ul>
     *   <li>{@link #EXTRA_JPEG_QUALITY}: JPEG encoder quality, 1..100.</li>
     *   <li>{@code EXTRA_AE_FPS_MIN} / {@code EXTRA_AE_FPS_MAX}: AE target
     *       FPS range. Both must be supplied together, with
     *       {@code 0 < min <= max}.</li>
     *   <li>{@link #EXTRA_PREFERRED_WIDTH} / {@link #EXTRA_PREFERRED_HEIGHT}:
     *       preferred capture size. Both must be supplied together and be
     *       positive; otherwise the largest advertised size is used.</li>
     * </ul>
     */
    public static final String EXTRA_JPEG_QUALITY = "com.taldavik.v4l2cam.extra.JPEG_QUALITY";
    public static final String EXTRA_AE_FPS_MIN = "com.taldavik.v4l2cam.extra.AE_FPS_MIN";
    public static final String EXTRA_AE_FPS_MAX = "com.taldavik.v4l2cam.extra.AE_FPS_MAX";
    public static final String EXTRA_PREFERRED_WIDTH = "com.taldavik.v4l2cam.extra.PREFERRED_WIDTH";
    public static final String EXTRA_PREFERRED_HEIGHT = "com.taldavik.v4l2cam.extra.PREFERRED_HEIGHT";

    static {
        System.loadLibrary("v4l2cam");
    }

    /**
     * Static port handed to rtspStart when the RTSP thread starts.
     */
    private static int mPort = 5554;
    private final StatusNotifier mNotifier = new StatusNotifier();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Listener for loss of the camera preview; invoked on the main thread. */
    public interface PreviewListener {
        void onPreviewLost();
    }

    private volatile PreviewListener mPreviewListener;

    public void setPreviewListener(PreviewListener listener) {
        mPreviewListener = listener;
    }

    /** Called from native code when the preview stream is lost.
     * Dispatches {@code onPreviewLost} on the main thread. */
    public void OnPreviewLost() {
        Log.i(TAG, "preview lost");
        // The listener is read when the task runs, so one cleared before then is not called.
        mMainHandler.post(() -> {
            PreviewListener l = mPreviewListener;
            if (l != null) {
                l.onPreviewLost();
            }
        });
    }

    /**
     * Returns {@code int[]{width, height}} for the preview surface that
     * {@link #startPreview(Surface)} targets, or {@code null} if the native
     * query fails.
     */
    public int[] getPreviewSize() {
        int[] size = new int[2];
        // Native code fills size[0] with width and size[1] with height only on success.
        return getPreviewSizeNative(size) ? size : null;
    }

    /**
     * @param surface the Surface that the camera preview is streamed into.
     */
    public boolean startPreview(Surface surface) {
        return startPreviewNative(surface);
    }

    public void stopPreview() {
        stopPreviewNative();
    }

    /**
     * Single-threaded delivery thread for {@link CameraExistChangedCallback}.
     *
     * <p><b>Contract:</b> every callback is posted to this thread's
     * {@link Handler} — never run on the native caller's thread, the
     * caller's thread ({@code addListener}), or the main thread. The
     * listener is replaced wholesale under {@link #mLock}, and the current
     * listener is read at delivery time, so a listener that was replaced or
     * cleared before the task runs never receives the event.
     *
     * <p><b>Coalescing:</b> a state identical to the most recently queued
     * state is not queued again.
     *
     * <p><b>Lifetime:</b> the queue is bounded; when it overflows the
     * oldest pending state is dropped (the newest is the one that matters
     * for a present/absent signal). After {@link #shutdown()} all posts are
     * dropped and the internal thread is quit; shutdown is idempotent.
     * Callers must not invoke {@link #setListener(CameraExistChangedCallback)}
     * expecting in-flight callbacks after shutdown.
     */
    private static final class StatusNotifier {
        /**
         * Caps the backlog while no listener is set or delivery lags; a ninth queued state evicts
         * the oldest, so with eight pending the queue keeps the newest eight.
         */
        private static final int MAX_PENDING = 8;
        /**
         * Sentinel that no real state matches, so the first post after construction or shutdown is
         * never treated as a repeat; a posted state of -1 in that window is dropped as one.
         */
        private static final int STATE_NONE = -1;
        private final Object mLock = new Object();
        private final ArrayDeque<Integer> mPending = new ArrayDeque<>();
        private CameraExistChangedCallback mListener = null;
        private boolean mShuttingDown = false;
        private int mLastQueued = STATE_NONE;
        private final HandlerThread mThread;
        private final Handler mHandler;

        StatusNotifier() {
            mThread = new HandlerThread("CamStatusNotifier");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }

        /**
         * Runs only on the notifier thread, so callbacks arrive one at a time and in queue order.
         */
        private final Runnable mDrain = new Runnable() {
            @Override
            public void run() {
                for (;;) {
                    CameraExistChangedCallback cb;
                    int state;
                    synchronized (mLock) {
                        if (mShuttingDown) return;
                        // The listener is re-read for every state, so replacing or clearing it
                        // mid-drain takes effect before the next delivery.
                        cb = mListener;
                        // With no listener, states stay queued (up to MAX_PENDING) and go to the
                        // next non-null listener.
                        if (cb == null || mPending.isEmpty()) return;
                        state = mPending.pollFirst();
                    }
                    try {
                        // Called outside mLock so the listener may call setListener or trigger
                        // post without deadlocking.
                        cb.onCameraExistChanged(state);
                    } catch (Throwable t) {
                        Log.e(TAG, "camera status listener threw", t);
                    }
                }
            }
        };

        void post(int state) {
            synchronized (mLock) {
                if (mShuttingDown) return;
                // Coalescing compares with the last state queued, not the last delivered, and the
                // value survives draining: post(1), delivery, then post(1) again is dropped, while
                // post(1), post(0), post(1) queues all three.
                if (state == mLastQueued) return;
                // Dropping the oldest keeps the newest state, which is the one a present/absent
                // signal needs; the newest is never dropped.
                if (mPending.size() >= MAX_PENDING) {
                    Log.w(TAG, "camera status queue full, dropping oldest pending state");
                    mPending.pollFirst();
                }
                mPending.addLast(state);
                mLastQueued = state;
            }
            // Posted outside the lock; several queued drain tasks are harmless because each runs
            // until the queue is empty and later ones find nothing.
            mHandler.post(mDrain);
        }

        void setListener(CameraExistChangedCallback listener) {
            synchronized (mLock) {
                if (mShuttingDown) return;
                mListener = listener;
                // Setting a listener flushes states queued while none was set; clearing it posts
                // nothing.
                if (listener == null || mPending.isEmpty()) return;
            }
            mHandler.post(mDrain);
        }

        void shutdown() {
            synchronized (mLock) {
                // Shutdown is one-way: post and setListener do nothing afterwards, and the thread
                // is not restarted.
                if (mShuttingDown) return;
                mShuttingDown = true;
                mPending.clear();
                // Reset together with the queue so no stale state is left behind for coalescing.
                mLastQueued = STATE_NONE;
                mListener = null;
            }
            // Drain tasks are removed before quitting the looper so none runs after shutdown.
            mHandler.removeCallbacksAndMessages(null);
            mThread.quit();
        }
    }

    private static final int MESSAGE_USB_CAMERA_CONNECTED = 1;

    private Toast usbCameraConnectedToast = null;
    private static final long THREAD_STOP_TIMEOUT_MS = 3_000;
    private static final int USB_STATE_DISCONNECTED = 0;
    private static final int USB_STATE_CONNECTED = 1;
    /**
     * Grace period before reporting the UVC camera absent when native code
     * defers the detach, giving a reconnect time to arrive.
     */
    private static final long UVC_DISCONNECT_GRACE_MS = 5_500;

    /**
     * Composite UVC devices report the video class only on an interface, so both the device class
     * and every interface are checked.
     */
    private static boolean isUvcDevice(UsbDevice device) {
        if (device == null) return false;
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        for (int i = 0; i < device.getInterfaceCount(); ++i) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    private final Object mUsbLock = new Object();
    private final Set<String> mUvcDevices = new HashSet<>();
    private BroadcastReceiver mRegisteredUsbReceiver = null;
    private boolean mUvcDisconnectPending = false;
    /**
     * Runs on mHandler after the grace period; it reports absence only if no UVC device came back
     * in the meantime.
     */
    private final Runnable mUvcDisconnectTask = new Runnable() {
        @Override
        public void run() {
            final boolean stillAbsent;
            synchronized (mUsbLock) {
                mUvcDisconnectPending = false;
                // Re-checked under the lock because an attach may have raced with this task after
                // it was posted.
                stillAbsent = mUvcDevices.isEmpty();
            }
            if (stillAbsent) {
                Log.i(TAG, "USB UVC grace period elapsed with no device back, reporting absent");
                mNotifier.post(USB_STATE_DISCONNECTED);
            }
        }
    };

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (action == null) return;
            final boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action);
            final boolean detached = UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action);
            if (!attached && !detached) return;

            final UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (!isUvcDevice(device)) return;

            final int uvcCount;
            final boolean nowPresent;
            final boolean notifyAbsent;
            final boolean cancelGrace;
            synchronized (mUsbLock) {
                // Broadcasts arriving after stopUsbPresenceMonitor cleared the field are ignored,
                // so no state is posted after stop.
                if (mRegisteredUsbReceiver == null) return;
                if (attached) {
                    // Keyed by device name, so a repeated attach or a detach of an unknown device
                    // leaves the count unchanged.
                    mUvcDevices.add(device.getDeviceName());
                } else {
                    mUvcDevices.remove(device.getDeviceName());
                }
                uvcCount = mUvcDevices.size();
                nowPresent = uvcCount > 0;
                if (nowPresent) {
                    // A device came back while an absence was being deferred: the delayed report
                    // must be cancelled.
                    cancelGrace = mUvcDisconnectPending;
                    mUvcDisconnectPending = false;
                    notifyAbsent = false;
                } else {
                    cancelGrace = false;
                    // When a deferred absence is already pending, a further detach neither posts
                    // absence nor restarts the timer.
                    notifyAbsent = !mUvcDisconnectPending;
                }
            }

            Log.i(TAG, "USB UVC " + (attached ? "attached" : "detached")
                    + ": " + device.getDeviceName() + ", uvc devices=" + uvcCount);
            // Tell native code about the change; it reports whether the
            // absence should be deferred by a grace period.
            final boolean absentDeferredByNative = notifyCamera2UsbPresenceNative(attached);
            // No CONNECTED is posted here because absence was never reported for this gap.
            if (cancelGrace) {
                mHandler.removeCallbacks(mUvcDisconnectTask);
                Log.i(TAG, "USB UVC returned within the grace period, keeping the camera present");
                return;
            }
            if (nowPresent) {
                // Repeats from a second attached device are coalesced by mNotifier.
                mNotifier.post(USB_STATE_CONNECTED);
            } else if (notifyAbsent) {
                if (absentDeferredByNative) {
                    synchronized (mUsbLock) {
                        mUvcDisconnectPending = true;
                    }
                    Log.i(TAG, "USB UVC last device gone during open recovery, "
                            + "deferring absent for " + UVC_DISCONNECT_GRACE_MS + "ms");
                    mHandler.postDelayed(mUvcDisconnectTask, UVC_DISCONNECT_GRACE_MS);
                } else {
                    Log.i(TAG, "USB UVC last device gone, reporting absent immediately");
                    mNotifier.post(USB_STATE_DISCONNECTED);
                }
            }
        }
    };

    private void startUsbPresenceMonitor() {
        synchronized (mUsbLock) {
            // Idempotent start. The field is set before registering so broadcasts arriving right
            // after registration pass the check in onReceive.
            if (mRegisteredUsbReceiver != null) return;
            mRegisteredUsbReceiver = mUsbReceiver;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the receiver is registered as not exported, so only the system or this app
        // can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbReceiver, filter);
        }

        // The device list is read after registering so an attach between the two steps is not
        // missed; the set absorbs a device seen by both paths.
        final UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
        final Map<String, UsbDevice> devices =
                usb != null ? usb.getDeviceList() : null;
        final int initialUvcCount;
        if (devices != null) {
            synchronized (mUsbLock) {
                for (UsbDevice d : devices.values()) {
                    if (isUvcDevice(d)) mUvcDevices.add(d.getDeviceName());
                }
                initialUvcCount = mUvcDevices.size();
            }
        } else {
            if (usb == null) Log.w(TAG, "USB service unavailable, UVC presence starts from empty");
            initialUvcCount = 0;
        }
        Log.i(TAG, "USB UVC presence monitor started, uvc devices=" + initialUvcCount);
        // An initial state is always posted, so a listener learns the starting presence even if
        // nothing is plugged or unplugged later.
        mNotifier.post(initialUvcCount > 0 ? USB_STATE_CONNECTED : USB_STATE_DISCONNECTED);
    }

    private void stopUsbPresenceMonitor() {
        final BroadcastReceiver receiver;
        synchronized (mUsbLock) {
            receiver = mRegisteredUsbReceiver;
            mRegisteredUsbReceiver = null;
            mUvcDevices.clear();
            mUvcDisconnectPending = false;
        }
        // Removes a pending grace task so no absence is reported after the monitor stops.
        mHandler.removeCallbacks(mUvcDisconnectTask);
        // Null when the monitor was never started or was already stopped; state has still been
        // reset above.
        if (receiver == null) return;
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "USB UVC presence receiver was not registered");
        }
        Log.i(TAG, "USB UVC presence monitor stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Capture runs only while bound; the system does not recreate the service after it is
        // killed.
        return START_NOT_STICKY;
    }

    public class MyBinder extends Binder {
        public CamStreamer getService() {
            return CamStreamer.this;
        }

        public String getname() {
            return CamStreamer.this.getClass().getName();
        }

        public void addListener(CameraExistChangedCallback listener) {
            mNotifier.setListener(listener);
        }
    }

    /**
     * Static, so they outlive a single service instance in the process; onDestroy nulls them so
     * the next bind starts fresh threads.
     */
    private static Thread mRTSPThread;
    private static Thread mV4L2Thread;
    private MyBinder myBinder = new MyBinder();

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread constructing
     * the service, the main thread for a Service; the receiver and grace task run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CamStreamer.MESSAGE_USB_CAMERA_CONNECTED:
                    if (usbCameraConnectedToast != null) usbCameraConnectedToast.show();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("CamStreamer", "onBind");
        Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        // Threads must be created only once. Re-binds fall through to
        // re-register the callback and hand out myBinder again instead of
        // starting a second server.
        final boolean firstBind = mRTSPThread == null && mV4L2Thread == null;
        // Backend, selection, capture parameters and camera id are read only here, so a later bind
        // cannot change them until onDestroy has run.
        if (firstBind) {
            final int backend = intent != null
                ? intent.getIntExtra(EXTRA_CAMERA_BACKEND, BACKEND_V4L2)
                : BACKEND_V4L2;
            Log.i(TAG, "camera backend: " + (backend == BACKEND_CAMERA2 ? "camera2" : "v4l2"));
            setCameraBackendNative(backend);

            // Unknown selection policies fall back to legacy-auto.
            int selection = intent != null
                ? intent.getIntExtra(EXTRA_CAMERA_SELECTION, SELECTION_LEGACY_AUTO)
                : SELECTION_LEGACY_AUTO;
            if (selection != SELECTION_LEGACY_AUTO && selection != SELECTION_EXTERNAL_ONLY) {
                Log.w(TAG, "unknown camera selection policy " + selection + ", using legacy-auto");
                selection = SELECTION_LEGACY_AUTO;
            }
            Log.i(TAG, "camera selection policy: " + (selection == SELECTION_EXTERNAL_ONLY ? "external-only" : "legacy-auto"));
            setCameraSelectionPolicyNative(selection);

            // Capture parameters. Absent or rejected extras are forwarded
            // as 0, keeping the HAL default.
            int jpegQuality = 0;
            if (intent != null && intent.hasExtra(EXTRA_JPEG_QUALITY)) {
                final int q = intent.getIntExtra(EXTRA_JPEG_QUALITY, 0);
                // For example 85 is forwarded as 85, while 0 or 101 forwards 0.
                if (q >= 1 && q <= 100) {
                    jpegQuality = q;
                } else {
                    Log.w(TAG, "rejecting JPEG quality " + q + ": outside 1..100; keeping the HAL default");
                }
            }
            // Min and max are accepted only as a pair; a lone value names no range.
            final boolean hasAeMin = intent != null && intent.hasExtra(EXTRA_AE_FPS_MIN);
            final boolean hasAeMax = intent != null && intent.hasExtra(EXTRA_AE_FPS_MAX);
            int aeFpsMin = 0;
            int aeFpsMax = 0;
            if (hasAeMin != hasAeMax) {
                Log.w(TAG, "rejecting incomplete AE FPS range: only "
                    + (hasAeMin ? "EXTRA_AE_FPS_MIN" : "EXTRA_AE_FPS_MAX")
                    + " was supplied; keeping the HAL default");
            } else if (hasAeMin) {
                final int mn = intent.getIntExtra(EXTRA_AE_FPS_MIN, 0);
                final int mx = intent.getIntExtra(EXTRA_AE_FPS_MAX, 0);
                // For example min 15 and max 30 are forwarded; 30-15 or 0-30 forward 0-0.
                if (mn > 0 && mx >= mn) {
                    aeFpsMin = mn;
                    aeFpsMax = mx;
                } else {
                    Log.w(TAG, "rejecting AE FPS range " + mn + "-" + mx + ": need 0 < min <= max; keeping the HAL default");
                }
            }
            // Width and height are accepted only as a pair. A half-specified
            // size (or one side <= 0) is rejected here and both stay 0,
            // meaning the largest advertised size is used.
            final boolean hasWidth = intent != null && intent.hasExtra(EXTRA_PREFERRED_WIDTH);
            final boolean hasHeight = intent != null && intent.hasExtra(EXTRA_PREFERRED_HEIGHT);
            int preferredWidth = 0;
            int preferredHeight = 0;
            if (hasWidth != hasHeight) {
                Log.w(TAG, "rejecting incomplete preferred size: only "
                    + (hasWidth ? "EXTRA_PREFERRED_WIDTH" : "EXTRA_PREFERRED_HEIGHT")
                    + " was supplied; using the largest advertised size");
            } else if (hasWidth) {
                final int w = intent.getIntExtra(EXTRA_PREFERRED_WIDTH, 0);
                final int h = intent.getIntExtra(EXTRA_PREFERRED_HEIGHT, 0);
                // For example 1280x720 is forwarded; 1280x0 forwards 0x0.
                if (w > 0 && h > 0) {
                    preferredWidth = w;
                    preferredHeight = h;
                } else {
                    Log.w(TAG, "rejecting preferred size " + w + "x" + h + ": both sides must be positive; using the largest advertised size");
                }
            }
            Log.i(TAG, "camera capture config forwarded: jpegQuality="
                + (jpegQuality > 0 ? String.valueOf(jpegQuality) : "default")
                + " aeFpsRange=" + (aeFpsMin > 0 ? aeFpsMin + "-" + aeFpsMax : "default")
                + " preferredSize=" + (preferredWidth > 0 ? preferredWidth + "x" + preferredHeight : "default"));
            setCameraCaptureConfigNative(jpegQuality, aeFpsMin, aeFpsMax, preferredWidth, preferredHeight);

            // Camera id forwarded as a raw string.
            final String cameraId = intent != null
                ? intent.getStringExtra(EXTRA_CAMERA_ID)
                : null;
            // Null is forwarded when the extra is absent.
            setCameraIdNative(cameraId);

            // The USB presence monitor runs only for the camera2 backend with
            // external-only selection and no explicit camera id.
            if (backend == BACKEND_CAMERA2 && selection == SELECTION_EXTERNAL_ONLY
                    && (cameraId == null || cameraId.isEmpty())) {
                startUsbPresenceMonitor();
            }
        } else if (intent != null && (intent.hasExtra(EXTRA_CAMERA_BACKEND)
                || intent.hasExtra(EXTRA_CAMERA_SELECTION)
                || intent.hasExtra(EXTRA_JPEG_QUALITY)
                || intent.hasExtra(EXTRA_AE_FPS_MIN)
                || intent.hasExtra(EXTRA_AE_FPS_MAX))) {
            // Backend, selection policy, and capture parameters are applied
            // only when the capture threads are first created. Warn so a
            // request against already-running threads is not silently ignored.
            Log.w(TAG, "capture threads already running, ignoring requested backend "
                + intent.getIntExtra(EXTRA_CAMERA_BACKEND, BACKEND_V4L2)
                + " / selection policy "
                + intent.getIntExtra(EXTRA_CAMERA_SELECTION, SELECTION_LEGACY_AUTO)
                + " / jpegQuality "
                + (intent.hasExtra(EXTRA_JPEG_QUALITY) ? String.valueOf(intent.getIntExtra(EXTRA_JPEG_QUALITY, 0)) : "unset")
                + " / aeFpsRange "
                + (intent.hasExtra(EXTRA_AE_FPS_MIN) || intent.hasExtra(EXTRA_AE_FPS_MAX)
                    ? intent.getIntExtra(EXTRA_AE_FPS_MIN, 0) + "-" + intent.getIntExtra(EXTRA_AE_FPS_MAX, 0)
                    : "unset"));
        }

        // Register the callback via JNI
        registerCamStreamerCallBackNative(this);

        // Each thread is checked separately so a bind starts only the one that is not running.
        if(mRTSPThread == null){
            mRTSPThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    rtspStart(mPort);
                }
            }, "RTSPThread");
            mRTSPThread.start();
        }

        if (mV4L2Thread == null) {
            mV4L2Thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    v4l2ThreadStart();
                }
            }, "V4L2Thread");
            mV4L2Thread.start();
        }

        return myBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("CamStreamer", "onUnbind");
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        // The monitor stops first so the receiver and grace task post nothing into a notifier that
        // is shutting down.
        stopUsbPresenceMonitor();
        // Tear down delivery before stopping the threads: after this mNotifier
        // drops everything posted from here on.
        mNotifier.shutdown();

        // Both stop requests are issued before either join, so the two threads wind down in
        // parallel.
        rtspStop();
        v4l2ThreadStop();
        joinQuietly(mRTSPThread);
        joinQuietly(mV4L2Thread);
        // Nulled even if a join timed out, so the next bind starts new threads while the old ones
        // may still be running.
        mRTSPThread = null;
        mV4L2Thread = null;

        // Drop any pending messages and callbacks so they cannot fire after
        // the service is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private static void joinQuietly(Thread t) {
        if (t == null) return;
        try {
            // Waits at most THREAD_STOP_TIMEOUT_MS per thread, 6 s in the worst case for both, on
            // the calling thread.
            t.join(THREAD_STOP_TIMEOUT_MS);
            if (t.isAlive()) Log.w(TAG, t.getName() + " did not stop within " + THREAD_STOP_TIMEOUT_MS + "ms");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return whether the camera device is currently in use.
     * @throws IllegalStateException if the native method is not available
     *                               in the loaded libv4l2cam.so build. Callers must not
     *                               interpret that condition as "not in use".
     */
    public static boolean isCameraInUse() {
        try {
            // A library without this native method raises UnsatisfiedLinkError on the first call;
            // it is rethrown so it cannot be read as "not in use".
            return isCameraInUseNative();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "isCameraInUse: native query unavailable", e);
            throw new IllegalStateException("camera-in-use query unavailable in libv4l2cam", e);
        }
    }

    /**
     * @return true if a camera device is present and reachable.
     */
    public boolean checkCamDeviceExist() {
        // Any negative native result counts as absent; zero or above counts as present.
        return checkDeviceExist() >= 0;
    }

    public int getCamDeviceWidth(){
        return getCameraWidth();
    }

    public int getCamDeviceHeight(){
        return getCameraHeight();
    }

    /**
     * Called from native code when the camera device state changes.
     * Returns {@code 0} immediately and hands delivery to the
     * {@link StatusNotifier} thread — see it for the coalescing contract.
     */
    public int OnDeviceExistChanged(int device_exist) {
        // Shares one queue, and one coalescing state, with the USB presence states 0 and 1.
        mNotifier.post(device_exist);
        return 0;
    }

    /**
     * Creates a {@code 7}-character token comprised of alphanumeric
     * characters. A character is numeric with {@code 50%} probability,
     * otherwise a letter that is uppercase or lowercase with {@code 50%}
     * probability each.
     */
    private String GenerateRandomToken(){
        int count = 7;
        byte[] token = new byte[count];
        SecureRandom random = new SecureRandom();

        for (int index = 0; index < count; index++) {

            int is_alpha = random.nextInt(2/*max, exclusive*/);

            // Each digit has probability 1/2 * 1/10 = 1/20 per character, each letter 1/2 * 1/2 *
            // 1/26 = 1/104; the branches cover every nextInt result, so no byte stays zero.
            if (is_alpha == 0)
                token[index] = (byte) (random.nextInt(10/*max, exclusive*/) + '0');
            else if (is_alpha == 1){
                int is_uppercase = random.nextInt(2/*max, exclusive*/);

                if (is_uppercase == 0)
                    token[index] = (byte) (random.nextInt(26/*max, exclusive*/) + 'A');
                else if(is_uppercase == 1)
                    token[index] = (byte) (random.nextInt(26/*max, exclusive*/) + 'a');
            }// if

        }// for

        // All bytes are ASCII, so decoding yields exactly seven characters.
        return new String(token, Charset.forName("UTF-8"));
    }

    /**
     * Gets the {@code joiner_token} from native code.
     */
    public String getCamJoinerToken(){
        Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        return getJoinerToken();
    }

    /**
     * Clears the {@code joiner_token}.
     */
    public void clearCamJoinerToken(){
        Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        setJoinerToken("");
    }

    /**
     * A random {@code joiner_token} is generated and passed to native code.
     */
    public void setCamJoinerToken(){
        String JoinerToken = GenerateRandomToken();
        Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        setJoinerToken(JoinerToken);
    }

    /**
     * @return {@code true} if a speaker device is present and reachable.
     */
    public boolean checkSpeakerDeviceExist(){
        return checkSpeakerExist(0,0);
    }

    /**
     * Sets the toast shown when a USB camera connection message is handled.
     * <p>Passing <code>null</code> shows no toast.
     */
    public void setCustomToast(Toast toast){
        usbCameraConnectedToast = toast;
    }

    /**
     * @return the camera list reported by native code.
     */
    public String getCameraList(){
        return getCameraListNative();
    }

    private static native int checkDeviceExist();

    private static native String getJoinerToken();

    private static native void setJoinerToken(String joiner_token);

    private static native int v4l2ThreadStart();

    private static native int v4l2ThreadStop();

    private static native int rtspStart(int port);

    private static native int rtspStop();

    private static native int registerCamStreamerCallBackNative(CamStreamer p);

    private static native boolean checkSpeakerExist(long san, long asl);

    private static native int getCameraWidth();

    private static native int getCameraHeight();

    private static native boolean isCameraInUseNative();

    private static native void setCameraBackendNative(int backend);

    private static native void setCameraSelectionPolicyNative(int policy);

    private static native void setCameraIdNative(String cameraId);

    private static native void setCameraCaptureConfigNative(int jpegQuality, int aeFpsMin,
                                                           int aeFpsMax, int previewWidth,
                                                           int previewHeight);

    private static native boolean notifyCamera2UsbPresenceNative(boolean present);

    private static native String getCameraListNative();

    private static native boolean getPreviewSizeNative(int[] outWH);

    private static native boolean startPreviewNative(Surface surface);

    private static native void stopPreviewNative();

    public interface CameraExistChangedCallback {
        void onCameraExistChanged(int state);
    }
}
