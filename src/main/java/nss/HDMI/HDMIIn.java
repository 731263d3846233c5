package nss.HDMI;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import nss.Vendor.SdkWrapperIQboardRK3576Box;
import nss.Vendor.sdkwrapper.utils.HdmiCall;
import nss.model.AppSetting;
import nss.model.NSSService;
import nss.translator.common.PMOperationManager;
import nss.utils.HIDEventSender;

import org.webrtc.SurfaceTextureHelper;

/**
 * getInstance builds the instance through the private constructor, which reads the RkCamera2App
 * setting; the public Context constructor leaves that flag false, so the two ways of creating an
 * instance differ in whether camera use is disabled.
 */
public class HDMIIn {
    /**
     * System property read by useV4l2Capture: "v4l2" or "camera2", compared without case,
     * overrides the app setting; any other value, including the empty string returned on failure,
     * falls through to the setting.
     */
    private static final String CAPTURE_PATH_PROPERTY = "debug.garvodex.hdmiin.capture";
    /**
     * awaitClosingSessions drops entries whose close was requested more than this long ago, so a
     * session whose onClosed never arrived cannot stall every later wait.
     */
    private static final long CLOSING_SESSION_STALE_MS = 2000;
    /**
     * Bound used after a hosted preview surface goes away, and available to callers that must wait
     * for a session to finish closing before releasing its surfaces.
     */
    public static final long CLOSING_SESSION_WAIT_MS = 300;
    /**
     * ensureMediaNodeAccess checks this node before V4L2 capture starts and tries to widen its
     * permissions when it is not both readable and writable.
     */
    private static final String MEDIA_NODE = "/dev/media0";
    private static final long RK3566_NO_FRAME_TIMEOUT_MS = 5000;
    /**
     * closeRK3566CameraBeforeBackgroundStop waits at most this long for a close started by a
     * terminal camera callback; timing out or being interrupted makes it return false.
     */
    private static final long RK3566_TERMINAL_CLOSE_WAIT_MS = 3000;
    private static final String TAG = "HDMIIn";
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static HDMIIn instance;
    /**
     * Static and volatile so every thread sees host registration at once; a non-null host switches
     * usePreviewHost to true and makes hosted-preview calls notify it.
     */
    private static volatile PreviewHost s_PreviewHost;
    /**
     * The device accepted by an onOpened callback; close, terminal and shutdown paths null it so
     * later code sees no open camera.
     */
    protected CameraDevice cameraDevice;
    /**
     * Set in onConfigured; stop paths read and null it in one step so only one of them closes a
     * given session.
     */
    protected CameraCaptureSession cameraCaptureSessions;
    protected CaptureRequest.Builder captureRequestBuilder;
    private HDMIInAudioStream mAudioStream;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * Replaceable through SetContext; used for camera, window and permission services.
     */
    Context m_Context;
    private HDMIInCallback m_Callback;
    /**
     * Volatile open flag: true from openHDMIIn until close, suspend or a failed open; late
     * callbacks and recovery check it before acting.
     */
    private volatile boolean m_HDMIisOpen;
    /**
     * Installed by setM_NSSService; called when the non-RK3576 path decides a source produces no
     * frames or recovery is exhausted.
     */
    private volatile SourceFailureListener m_SourceFailureListener;
    /**
     * Holder whose reported frame size the preview gate compares with the source size before
     * building a session.
     */
    private volatile SurfaceHolder m_PreviewSurfaceHolder;
    /**
     * Set by close, suspend, stopBackgroundThread and setInforViewID(-1), cleared only in
     * openHDMIIn; while set, no preview gate is installed and any pending gate drops itself.
     */
    private volatile boolean m_RK3566PreviewStopping;
    /**
     * CheckHDMIExist reads the first line of this sysfs file on the RK3576 box; the trimmed text
     * must equal "1" for the input to count as present.
     */
    private final String IQBoard_RK3576Box_HDMI_IN_STATUS_PATH = "/sys/bus/i2c/devices/5-002b/lt6911_hdmiinstatus";
    Size m_HDMI_Resolution = new Size(0, 0);
    SurfaceTextureHelper m_TextureHelper = null;
    /**
     * Volatile closed flag consulted by stopHDMIProducer and the preview gate; set on every close
     * path and cleared only when an onOpened is accepted.
     */
    private volatile boolean isCameraClosed = false;
    /**
     * Guards the RK3566 generation counters, the recovery plan, the close waiters, the
     * terminal-close fields and the stream bookkeeping.
     */
    private final Object m_RK3566CameraLock = new Object();
    /**
     * Bumped on each fresh open, recovery open and final close; any callback or posted task
     * carrying an older value is treated as stale.
     */
    private int m_RK3566OpenGeneration = 0;
    /**
     * Generation whose onOpened was accepted; a terminal callback for the current generation that
     * differs from this one means the open failed before any onOpened.
     */
    private int m_RK3566OpenedGeneration = -1;
    /**
     * Generation of the last recovery open; when its onOpened arrives, the open time is recorded
     * so a long-lived recovery can refund the attempt budget.
     */
    private int m_RK3566RecoveryOpenGeneration = -1;
    /**
     * Generation for which a loss was already handled, so only the first terminal callback of a
     * generation can schedule a recovery; repeats just report the existing status.
     */
    private int m_RK3566RecoveryLossGeneration = -1;
    /**
     * Recovery attempts since the last fresh open, capped at three; reset by openHDMIIn or by a
     * recovered device staying open more than 10 s.
     */
    private int m_RK3566RecoveryAttempts = 0;
    private long m_RK3566RecoveryOpenedMs = 0;
    /**
     * The single pending recovery; RK3566Recovery.run proceeds only while it is still this field's
     * value.
     */
    private RK3566Recovery m_RK3566Recovery = null;
    /**
     * Waiters registered by final close; the RK3566 onClosed callback counts down those whose
     * camera matches the closed device.
     */
    private final List<RK3566CloseWaiter> m_RK3566CloseWaiters = new ArrayList<>();
    /**
     * Device being closed by closeRK3566TerminalCallbackDevice and the latch released when that
     * close returns; final close waits on the latch so it does not race that close.
     */
    private CameraDevice m_RK3566TerminalClosing = null;
    private CountDownLatch m_RK3566TerminalClosed = null;
    /**
     * Set by every completed capture and every V4L2 frame, cleared when a new repeating request is
     * issued; the watchdog and recovery read it to tell a silent stream from a working one.
     */
    private volatile boolean m_RK3566FrameSeen = false;
    /**
     * Generation and sequence number of the last repeating request; the watchdog fires only if
     * both are unchanged when it runs.
     */
    private int m_RK3566StreamGeneration = -1;
    private int m_RK3566StreamSeq = 0;
    /**
     * Remembers that an earlier stream of the same open delivered frames, so a later silent
     * rebuild is not mistaken for a source that never worked.
     */
    private boolean m_RK3566OpenHadFrames = false;
    private Surface m_PreviewSurface = null;
    /**
     * Main-looper handler used only by the preview gate, which exists only off the RK3576 box, so
     * it is null there.
     */
    private final Handler m_PreviewMainHandler = !isRK3576Box() ? new Handler(Looper.getMainLooper()) : null;
    /**
     * Holds at most one pending gate; compareAndSet lets exactly one caller, the gate or a
     * canceller, claim it.
     */
    private final AtomicReference<RK3566PreviewGate> m_PreviewGate = new AtomicReference<>();
    /**
     * Relay encode surface from setEncode_Surface; m_Encodeing says whether it should be attached.
     */
    private volatile Surface m_EncodeSurface = null;
    private volatile boolean m_Encodeing = false;
    private boolean m_bHDMIIn_UseRkCamera2App = false;
    private int m_InforViewID = -1;
    private NSSService m_NSSService = null;
    private Timer timer = null;
    private final Object m_TimerLock = new Object();
    private boolean m_hdmiIn_Valid = false;
    /**
     * Source size; width and height of zero fall back to 1920x1080 wherever a size is needed, and
     * GetVideoDimension hands out this same Rect.
     */
    private Rect m_VideoDimension = new Rect();
    /**
     * Off by default; when off, ensureImageReader adds no probe output.
     */
    private boolean m_EnableImageReaderProbe = false;
    private ImageReader m_ImageReader = null;
    private Surface m_ImageReaderSurface = null;
    /**
     * Full-size JPEG reader; readers replaced after a size change are kept in the retired list
     * until final close because a configured session may still hold their surfaces.
     */
    private ImageReader m_FullCaptureReader = null;
    private final List<ImageReader> m_RetiredFullCaptureReaders = new ArrayList<>();
    /**
     * JPEG output sizes read at open; fullCaptureSurface adds its reader only when the source size
     * is one of these.
     */
    private Size[] m_JpegOutputSizes = new Size[0];
    private final Object m_ProbeReaderLock = new Object();
    /**
     * Probe readers replaced by a size change, each closed after the next session configures or
     * after a one-second fallback.
     */
    private final List<RetiredProbeReader> m_RetiredProbeReaders = new ArrayList<>();
    /**
     * Weak keys let closed readers be collected; the map only makes the skip message appear once
     * per reader.
     */
    private final WeakHashMap<ImageReader, Boolean> m_ProbeListenerSkippedReaders = new WeakHashMap<>();
    /**
     * Last size seen by the probe listener, so the feed size is logged only when it changes.
     */
    private int lastProbedWidth = -1;
    private int lastProbedHeight = -1;
    /**
     * First id from the camera list; recovery and RK3576 reopen use it, and RK3576 onOpened
     * rejects any other id.
     */
    private String m_SelectedCameraId = null;
    private volatile RK3576TopologyReopenState m_RK3576TopologyReopenState = RK3576TopologyReopenState.IDLE;
    /**
     * Device whose onClosed ends the WAITING_FOR_CLOSE step of a topology reopen.
     */
    private CameraDevice m_RK3576ClosingDevice = null;
    /**
     * Bumped under the instance lock for every RK3576 open and on shutdown; an onOpened whose
     * generation differs is rejected.
     */
    private volatile int m_RK3576OpenGeneration = 0;
    /**
     * Whether the session submitted during WAITING_FOR_SESSION included the encode surface;
     * onConfigured compares it with the current wish to decide on another reopen.
     */
    private boolean m_RK3576SubmittedEncode = false;
    /**
     * Set when the encode surface changes while a reopen waits for its session, so onConfigured
     * starts one more reopen.
     */
    private volatile boolean m_RK3576TopologyChangedAfterSubmit = false;
    /**
     * Set by Remove_Encode_Surface so the next stopHDMIProducer called from outside the camera
     * thread returns at once, leaving the session for the queued reopen to replace.
     */
    private volatile boolean m_RK3576SuppressNextExternalProducerStop = false;
    /**
     * True from closeHDMIIn until openHDMIIn; RK3576 callbacks then only release devices instead
     * of reopening.
     */
    private volatile boolean m_RK3576FinalShutdown = false;
    /**
     * Device already handed to a close during shutdown or after a terminal callback, so later
     * callbacks do not close it a second time.
     */
    private CameraDevice m_RK3576ShutdownClosingDevice = null;
    /**
     * Guards stopRK3576BackgroundThreadAfterCallbacks against a second concurrent stop.
     */
    private boolean m_RK3576BackgroundStopInProgress = false;
    /**
     * Number of RK3576 camera callbacks and async closes still running; a background stop is
     * deferred while it is above zero.
     */
    private int m_RK3576ActiveCameraOperations = 0;
    private Runnable m_RK3576DeferredBackgroundStop = null;
    /**
     * Frames counted since the last timer tick; CheckHdmiInputFPS swaps it to zero each second.
     */
    private final AtomicInteger m_HdmiInputFrameCount = new AtomicInteger(0);
    private volatile long m_HdmiInputFPSTimeStart = 0;
    private volatile float m_HdmiInputFPS = 0.0f;
    /**
     * Repeating-request callback: each completed capture counts one input frame and marks the
     * stream as live for the watchdog and recovery.
     */
    private final CameraCaptureSession.CaptureCallback m_HdmiInputFrameCounter = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            HDMIIn.this.m_HdmiInputFrameCount.incrementAndGet();
            HDMIIn.this.m_RK3566FrameSeen = true;
        }
    };
    /**
     * Non-null while direct V4L2 capture runs; createCameraPreview and stopHDMIProducer then route
     * to it and skip Camera2.
     */
    private volatile HdmiInV4l2Capture m_V4l2 = null;
    /**
     * Set when V4L2 capture fails, so useV4l2Capture picks Camera2 until closeHDMIIn clears it.
     */
    private volatile boolean m_V4l2GaveUp = false;
    /**
     * Encoder input surface; preferred over the relay surface, used by V4L2 output and by the
     * non-RK3576 Camera2 session.
     */
    private volatile Surface m_DirectEncodeSurface = null;
    /**
     * Last buffer size told to the preview host; zeroed by beginHostedPreview so the next sizing
     * always notifies.
     */
    private int m_HostedPreviewWidth = 0;
    private int m_HostedPreviewHeight = 0;
    /**
     * Preview host view id, or -1 when no hosted preview is active.
     */
    private volatile int m_HostedViewID = -1;
    /**
     * Sessions whose close was requested, keyed by session; onClosed removes the entry and
     * releases its latch.
     */
    private final HashMap<CameraCaptureSession, ClosingSession> m_ClosingSessions = new HashMap<>();
    /**
     * Counter of sessions configured without an encode surface, with its lock;
     * removeEncodeSurfaceAndRebuild waits for it to move past a snapshot.
     */
    private final Object m_SessionConfigLock = new Object();
    private long m_NoEncodeSessionsConfigured = 0;
    /**
     * Probe listener: logs the real frame size delivered to the probe reader and closes each image
     * so the two-slot reader keeps flowing.
     */
    private final ImageReader.OnImageAvailableListener m_ProbeImageListener = reader -> {
        synchronized (this.m_ProbeReaderLock) {
            // A reader closed by retirement or final close may still deliver a callback; it is
            // ignored here because touching a closed reader would throw.
            if (!isProbeReaderLiveLocked(reader)) {
                if (this.m_ProbeListenerSkippedReaders.put(reader, Boolean.TRUE) == null) {
                    Log.i(TAG, "ImageReader probe listener skipped closed reader=" + System.identityHashCode(reader));
                }
                return;
            }
            Image image = null;
            try {
                // acquireLatestImage discards any older queued image, and the finally closes the
                // one taken, so both slots are free for the next frame.
                image = reader.acquireLatestImage();
                if (image != null) {
                    int w = image.getWidth();
                    int h = image.getHeight();
                    if (w != this.lastProbedWidth || h != this.lastProbedHeight) {
                        this.lastProbedWidth = w;
                        this.lastProbedHeight = h;
                        Log.w(TAG, "ImageReader actual feed size = " + w + " x " + h);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ImageReader error: " + e.getMessage());
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }
    };
    /**
     * Session callback shared by every path; the wrappers from noteSessionConfigured and
     * probeReaderSessionCallback forward to it.
     */
    CameraCaptureSession.StateCallback camperCaptureSession_callback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSessions) {
            // Only during an RK3576 reopen waiting for its session does the device of the
            // configured session matter.
            boolean liveSessionCallback = HDMIIn.this.isRK3576Box() && HDMIIn.this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_SESSION;
            // A session from a device replaced during the reopen is closed rather than adopted.
            if (liveSessionCallback && cameraCaptureSessions.getDevice() != HDMIIn.this.cameraDevice) {
                Log.w(HDMIIn.TAG, "Ignoring stale CameraCaptureSession callback");
                cameraCaptureSessions.close();
            } else if (HDMIIn.this.cameraDevice != null) {
                Log.i(HDMIIn.TAG, "CameraCaptureSession.StateCallback onConfigured");
                HDMIIn.this.cameraCaptureSessions = cameraCaptureSessions;
                if (HDMIIn.this.captureRequestBuilder != null) {
                    HDMIIn.this.updatePreview();
                }
                if (liveSessionCallback) {
                    // Topology changed while this session was being built: reopen once more.
                    boolean reopenAgain = HDMIIn.this.m_RK3576TopologyChangedAfterSubmit || HDMIIn.this.m_RK3576SubmittedEncode != HDMIIn.this.rk3576EncodeDesired();
                    HDMIIn.this.m_RK3576TopologyChangedAfterSubmit = false;
                    // State returns to IDLE first because requestRK3576TopologyReopen does nothing
                    // unless the state is IDLE.
                    HDMIIn.this.clearRK3576ReopenState();
                    if (reopenAgain && HDMIIn.this.m_HDMIisOpen) {
                        HDMIIn.this.requestRK3576TopologyReopen();
                    }
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.i(HDMIIn.TAG, "CameraCaptureSession.StateCallback onConfigureFailed");
            // Only a failure of the session being awaited for the current device ends the reopen;
            // failures from older devices are just logged.
            if (HDMIIn.this.isRK3576Box() && HDMIIn.this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_SESSION && session.getDevice() == HDMIIn.this.cameraDevice) {
                HDMIIn.this.failRK3576Session(session.getDevice());
            }
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            Log.i(HDMIIn.TAG, "CameraCaptureSession.StateCallback onClosed");
            // Releases any thread in awaitClosingSessions waiting for this session.
            HDMIIn.this.markSessionClosed(session);
        }
    };

    /**
     * RK3576 reopen stages in order; every failure or cancellation returns to IDLE.
     */
    public enum RK3576TopologyReopenState {
        IDLE,
        WAITING_FOR_CLOSE,
        WAITING_FOR_OPEN,
        WAITING_FOR_SESSION
    }

    public interface SourceFailureListener {
        void onCameraNoFrames(String str);
    }

    /**
     * A probe reader retired by a size change; assignedToSession ensures only one session wrapper
     * closes it, and fallback closes it after one second if no session does.
     */
    public static final class RetiredProbeReader {
        boolean assignedToSession;
        Runnable fallback;
        final Handler handler;
        final ImageReader reader;

        public RetiredProbeReader(ImageReader reader, Handler handler) {
            this.reader = reader;
            this.handler = handler;
        }
    }

    /**
     * Delayed camera reopen for the non-RK3576 path, posted by scheduleRK3566Recovery; run checks
     * again that it is still wanted before opening.
     */
    public final class RK3566Recovery implements Runnable {
        final int attempt;
        final long delayMs;
        final int deviceHash;
        final int generation;
        final Handler handler;

        public RK3566Recovery(int generation, int attempt, long delayMs, int deviceHash, Handler handler) {
            this.generation = generation;
            this.attempt = attempt;
            this.delayMs = delayMs;
            this.deviceHash = deviceHash;
            this.handler = handler;
        }

        @Override
        public void run() {
            String skipped;
            String cameraId;
            int openGeneration;
            synchronized (HDMIIn.this.m_RK3566CameraLock) {
                // Checks in order: a newer plan replaced this one, HDMI was closed, a newer open
                // happened, or a device is already present; any of these cancels the reopen.
                skipped = HDMIIn.this.m_RK3566Recovery != this ? "superseded" : !HDMIIn.this.m_HDMIisOpen ? "not_open" : this.generation != HDMIIn.this.m_RK3566OpenGeneration ? "stale_generation" : HDMIIn.this.cameraDevice != null ? "camera_present" : null;
                // Clears the field even when skipping, so a later loss can schedule a new plan.
                if (HDMIIn.this.m_RK3566Recovery == this) {
                    HDMIIn.this.m_RK3566Recovery = null;
                }
                if (skipped != null) {
                    HDMIIn.this.logRK3566RecoveryCancelled(skipped, this.generation, this.attempt, this.delayMs, this.deviceHash);
                    return;
                }
                // A fresh generation makes callbacks from the lost device stale for the new open.
                openGeneration = HDMIIn.this.m_RK3566OpenGeneration + 1;
                HDMIIn.this.m_RK3566OpenGeneration = openGeneration;
                HDMIIn.this.m_RK3566RecoveryOpenGeneration = openGeneration;
                cameraId = HDMIIn.this.m_SelectedCameraId;
            }
            if (!HDMIIn.this.isRK3576Box()) {
                // A gate waiting on the old device would build a session on it, so it is dropped.
                HDMIIn.this.cancelRK3566PreviewGate();
            }
            ThreadLogger.logWithThreadName(new StringBuilder("HDMI camera recovery open requested gen=").append(openGeneration).append(" attempt=").append(this.attempt).append(" delayMs=").append(this.delayMs).append(" device=").append(this.deviceHash).append(" thread="), HDMIIn.TAG);
            Exception failure;
            try {
                ((CameraManager) HDMIIn.this.m_Context.getSystemService(Context.CAMERA_SERVICE)).openCamera(cameraId, HDMIIn.this.createRK3566OpenCallback(openGeneration), this.handler);
                return;
            } catch (CameraAccessException | IllegalArgumentException | SecurityException error) {
                failure = error;
            }
            Log.w(HDMIIn.TAG, "HDMI camera recovery open failed gen=" + openGeneration + " attempt=" + this.attempt + " delayMs=" + this.delayMs + " device=" + this.deviceHash + " thread=" + Thread.currentThread().getName() + " error=" + failure.getClass().getSimpleName());
            // A synchronous open failure is treated as a loss of the new generation; because that
            // generation was never seen as lost, it may consume another attempt.
            HDMIIn.this.scheduleRK3566Recovery(openGeneration, "open_failed", this.deviceHash);
        }
    }

    // Waits until the preview SurfaceHolder reports the source size before building the session.
    public final class RK3566PreviewGate {
        /**
         * Filled on the main thread by readFrameOnMain and read on the camera thread by onFrame
         * and createCameraPreview.
         */
        int attempt;
        int frameHeight;
        int frameWidth;
        final CameraDevice camera;
        final Handler handler;
        final SurfaceHolder holder;
        final int generation;
        final int sourceWidth;
        final int sourceHeight;
        /**
         * Preview surface captured at construction; current() fails if the preview surface has
         * since been replaced.
         */
        final Surface surface = HDMIIn.this.m_PreviewSurface;
        final long startedMs = SystemClock.uptimeMillis();
        /**
         * Method references kept as fields so removeCallbacks can remove exactly these posted
         * instances.
         */
        final Runnable mainRead = this::readFrameOnMain;
        final Runnable continuation = this::onFrame;
        final Runnable retry = this::requestFrame;

        public RK3566PreviewGate(CameraDevice camera, SurfaceHolder holder, Handler handler, int generation, int sourceWidth, int sourceHeight) {
            this.camera = camera;
            this.holder = holder;
            this.handler = handler;
            this.generation = generation;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
        }

        /**
         * Hops to the main thread to read the holder's frame; a stale gate or a failed post drops
         * the gate.
         */
        public void requestFrame() {
            if (!current()) {
                drop();
            } else if (!HDMIIn.this.m_PreviewMainHandler.post(this.mainRead)) {
                drop();
            }
        }

        /**
         * Reads the holder on the main thread, then returns to the camera handler with the size;
         * if the handler has quit the gate is dropped.
         */
        public void readFrameOnMain() {
            Rect frame = this.holder.getSurfaceFrame();
            this.frameWidth = frame.width();
            this.frameHeight = frame.height();
            if (!this.handler.post(this.continuation)) {
                drop();
            }
        }

        /**
         * Builds when the holder frame equals the source size, or after 1000 ms anyway; otherwise
         * retries every 100 ms. Example: source 1920x1080, frame 1280x720 at 300 ms waits; the
         * same at 1000 ms or later builds with a warning.
         */
        public void onFrame() {
            if (!current()) {
                drop();
                return;
            }
            long elapsedMs = SystemClock.uptimeMillis() - this.startedMs;
            boolean ready = this.frameWidth == this.sourceWidth && this.frameHeight == this.sourceHeight;
            boolean timeout = !ready && elapsedMs >= 1000;
            String message = "HDMI preview gate frame=" + this.frameWidth + "x" + this.frameHeight + " source=" + this.sourceWidth + "x" + this.sourceHeight + " attempt=" + this.attempt + " elapsedMs=" + elapsedMs + " -> " + (ready ? "build" : timeout ? "build-after-timeout" : "wait");
            if (timeout) {
                Log.w(HDMIIn.TAG, message);
            } else {
                Log.i(HDMIIn.TAG, message);
            }
            if (ready || timeout) {
                try {
                    // createCameraPreview(gate) claims the gate itself; the finally still clears
                    // and unposts it if that call returned before claiming.
                    HDMIIn.this.createCameraPreview(this);
                } finally {
                    if (HDMIIn.this.m_PreviewGate.compareAndSet(this, null)) {
                        removeCallbacks();
                    }
                }
                return;
            }
            this.attempt++;
            // Removing the retry before posting keeps at most one retry queued.
            this.handler.removeCallbacks(this.retry);
            if (!this.handler.postDelayed(this.retry, 100)) {
                drop();
            }
        }

        /**
         * True only while every captured input still matches live state: same gate, open and not
         * stopping, camera still current, same generation, holder and valid surface unchanged, and
         * the same camera handler with a live thread.
         */
        public boolean current() {
            int openGeneration;
            synchronized (HDMIIn.this.m_RK3566CameraLock) {
                openGeneration = HDMIIn.this.m_RK3566OpenGeneration;
            }
            if (HDMIIn.this.m_PreviewGate.get() == this && HDMIIn.this.m_HDMIisOpen && !HDMIIn.this.m_RK3566PreviewStopping && !HDMIIn.this.isCameraClosed && this.camera == HDMIIn.this.cameraDevice && this.generation == openGeneration && this.holder == HDMIIn.this.m_PreviewSurfaceHolder && this.surface == HDMIIn.this.m_PreviewSurface && this.surface != null && this.surface.isValid() && this.handler == HDMIIn.this.mBackgroundHandler) {
                return this.handler.getLooper().getThread().isAlive();
            }
            return false;
        }

        /**
         * Clears the gate only if it is still this one, so a newer gate is never cancelled by an
         * older one.
         */
        public void drop() {
            HDMIIn.this.m_PreviewGate.compareAndSet(this, null);
            removeCallbacks();
            Log.d(HDMIIn.TAG, "HDMI preview gate dropped (stale token or unavailable handler)");
        }

        public void removeCallbacks() {
            HDMIIn.this.m_PreviewMainHandler.removeCallbacks(this.mainRead);
            this.handler.removeCallbacks(this.continuation);
            this.handler.removeCallbacks(this.retry);
        }
    }

    /**
     * With no camera the latch starts at zero, so waiting on it returns at once.
     */
    public static final class RK3566CloseWaiter {
        final CameraDevice camera;
        final CountDownLatch closed;

        public RK3566CloseWaiter(CameraDevice camera) {
            this.camera = camera;
            this.closed = new CountDownLatch(camera != null ? 1 : 0);
        }
    }

    /**
     * Host that shows the hosted preview; buffer-size notification is optional through its default
     * method.
     */
    public interface PreviewHost {
        void onHostedPreviewStarted(int i, int i2, int i3);

        void onHostedPreviewStopped(int i);

        default void onHostedPreviewBufferSize(int viewID, int width, int height) {
        }
    }

    /**
     * Records when the close was requested, for stale pruning, and a latch released by onClosed.
     */
    public static final class ClosingSession {
        final long closeRequestedAt = SystemClock.elapsedRealtime();
        final CountDownLatch closed = new CountDownLatch(1);

        private ClosingSession() {
        }
    }

    /**
     * V4L2 capture callbacks: frames feed the same counters as Camera2 captures, and failure
     * switches the session to Camera2.
     */
    public final class V4l2Listener implements HdmiInV4l2Capture.FrameListener {
        volatile HdmiInV4l2Capture capture;

        private V4l2Listener() {
        }

        @Override
        public void onFrameCaptured() {
            HDMIIn.this.m_HdmiInputFrameCount.incrementAndGet();
            HDMIIn.this.m_RK3566FrameSeen = true;
        }

        @Override
        public boolean isSourceLocked(int width, int height) {
            int[] source = HDMIIn.this.readSourceFormat();
            // Example: source reports 1920, 1080, locked and capture asks 1920x1080, so it counts
            // as locked; a 1280x720 source or an unlocked one reports not locked.
            boolean locked = source[2] != 0 && source[0] == width && source[1] == height;
            if (!locked) {
                Log.i(HDMIIn.TAG, "V4L2 capture silent, source " + source[0] + "x" + source[1] + (source[2] != 0 ? " locked" : " not locked") + ": no stall restart");
            }
            return locked;
        }

        @Override
        public void onCaptureFailed(String reason) {
            final HdmiInV4l2Capture failed = this.capture;
            // The fallback suspends and reopens the whole session, so it runs on its own thread
            // rather than inside the capture callback.
            new Thread(() -> HDMIIn.this.fallBackToCamera2(failed, reason), "HdmiInV4l2Fallback").start();
        }
    }

    public HDMIIn(Context m_Context) {
        this.m_Context = m_Context;
    }

    /**
     * Fits the source to the display's longer side. Example: source 3840x2160 on a 1920x1080
     * display gives screenMax 1920 and height 2160*1920/3840 = 1080, so 1920x1080; if the display
     * size is unknown the source size is returned as is.
     */
    private int[] screenFitSize() {
        int screenMax;
        int[] source = sourceSize();
        try {
            WindowManager windowManager = (WindowManager) this.m_Context.getSystemService(Context.WINDOW_SERVICE);
            Point screen = new Point();
            windowManager.getDefaultDisplay().getRealSize(screen);
            screenMax = Math.max(screen.x, screen.y);
        } catch (RuntimeException ignored) {
            Log.w(TAG, "Display size unknown: " + ignored.getMessage());
            screenMax = 0;
        }
        if (screenMax > 0 && source[0] > screenMax) {
            // Scale down to the screen's long side, keeping the height even.
            source[1] = (int) ((long) source[1] * screenMax / source[0]) & ~1;
            source[0] = screenMax;
        }
        return source;
    }

    /**
     * Tells the host the fitted buffer size, only when a host and view are active and only when
     * the size differs from the last one sent.
     */
    private void sizeHostedPreview() {
        PreviewHost host = s_PreviewHost;
        int viewID = this.m_HostedViewID;
        if (host == null || viewID < 0) {
            return;
        }
        int[] fit = screenFitSize();
        int width = fit[0];
        int height = fit[1];
        if (width != this.m_HostedPreviewWidth || height != this.m_HostedPreviewHeight) {
            this.m_HostedPreviewWidth = width;
            this.m_HostedPreviewHeight = height;
            Log.i(TAG, "Hosted preview buffers " + width + "x" + height);
            host.onHostedPreviewBufferSize(viewID, width, height);
        }
    }

    /**
     * Each dimension falls back separately: width 0 and height 720 gives 1920x720.
     */
    private int[] sourceSize() {
        return new int[]{this.m_VideoDimension.width() > 0 ? this.m_VideoDimension.width() : 1920, this.m_VideoDimension.height() > 0 ? this.m_VideoDimension.height() : 1080};
    }

    public static void setPreviewHost(PreviewHost host) {
        s_PreviewHost = host;
        Log.i(TAG, "Preview host " + (host != null ? "set" : "cleared"));
    }

    /**
     * Whether HDMI-in is shown through a preview host rather than on a wall surface.
     */
    public boolean usePreviewHost() {
        return s_PreviewHost != null;
    }

    /**
     * Clears the wall preview surface first so the next session waits for the host's surface, and
     * zeroes the cached size so the first sizing notifies the host.
     */
    public void beginHostedPreview(int viewID) {
        setPreview_Surface(null);
        this.m_HostedViewID = viewID;
        this.m_HostedPreviewWidth = 0;
        this.m_HostedPreviewHeight = 0;
        Rect dim = this.m_VideoDimension;
        PreviewHost host = s_PreviewHost;
        Log.i(TAG, "Hosted preview begin viewID=" + viewID + " source=" + dim.width() + "x" + dim.height());
        if (host != null) {
            host.onHostedPreviewStarted(viewID, dim.width(), dim.height());
        }
    }

    public void endHostedPreview(int viewID) {
        // Ignores a stale view id so ending an old view cannot stop the current one.
        if (viewID >= 0 && this.m_HostedViewID == viewID) {
            this.m_HostedViewID = -1;
            setPreview_Surface(null);
            Log.i(TAG, "Hosted preview end viewID=" + viewID);
            PreviewHost host = s_PreviewHost;
            if (host != null) {
                host.onHostedPreviewStopped(viewID);
            }
        }
    }

    /**
     * A null surface stops the session on the camera thread (waiting up to 500 ms) and then waits
     * for its onClosed; a new surface triggers a rebuild on the camera thread; the same surface
     * again does nothing.
     */
    public void setHostedPreviewSurface(int viewID, Surface surface) {
        if (viewID >= 0 && viewID == this.m_HostedViewID) {
            if (surface == null) {
                if (this.m_PreviewSurface != null) {
                    setPreview_Surface(null);
                    Log.i(TAG, "Hosted preview surface gone viewID=" + viewID + ", stopping the session");
                    runOnCameraThreadAndWait(this::stopHDMIProducer, 500L);
                    // Waiting for onClosed keeps the host from releasing its surface while the
                    // camera may still write into it.
                    awaitClosingSessions(CLOSING_SESSION_WAIT_MS, "hosted preview surface gone");
                }
            } else if (surface != this.m_PreviewSurface) {
                setPreview_Surface(surface);
                Log.i(TAG, "Hosted preview surface set viewID=" + viewID);
                Handler handler = this.mBackgroundHandler;
                if (handler != null) {
                    handler.post(this::createCameraPreview);
                }
            }
        }
    }

    public boolean use_RkCamera2App() {
        return this.m_bHDMIIn_UseRkCamera2App;
    }

    public Surface getPreview_Surface() {
        Log.d(TAG, "getPreview_Surface " + this.m_PreviewSurface);
        return this.m_PreviewSurface;
    }

    public void SetContext(Context context) {
        this.m_Context = context;
    }

    public Rect GetVideoDimension() {
        Log.i(TAG, "GetVideoDimension " + this.m_VideoDimension);
        // Returns the live Rect, so callers see later size updates and changes they make reach
        // this object.
        return this.m_VideoDimension;
    }

    public void setVideoDimension(int nWidth, int nHeight) {
        this.m_VideoDimension.set(0, 0, nWidth, nHeight);
    }

    /**
     * Synchronized on the class so concurrent first calls create only one instance.
     */
    public static synchronized HDMIIn getInstance() {
        if (instance == null) {
            instance = new HDMIIn();
        }
        return instance;
    }

    /**
     * Reads a platform property by reflection; any failure, including the class being absent,
     * yields the empty string, as does an unset key.
     */
    public static String readSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    private boolean isRK3576Box() {
        return SdkWrapperIQboardRK3576Box.IsThisModel();
    }

    /**
     * Order matters: RK3576, the RkCamera2App mode or an earlier V4L2 failure rule V4L2 out before
     * the property override is read, and the app setting decides only when the property names
     * neither path.
     */
    private boolean useV4l2Capture() {
        if (isRK3576Box() || this.m_bHDMIIn_UseRkCamera2App || this.m_V4l2GaveUp) {
            return false;
        }
        String override = readSystemProperty(CAPTURE_PATH_PROPERTY);
        if ("v4l2".equalsIgnoreCase(override)) {
            return true;
        }
        if ("camera2".equalsIgnoreCase(override)) {
            return false;
        }
        return AppSetting.GetDefaultSetting().HDMIIn_V4L2DirectCapture();
    }

    /**
     * Returns early when the node is missing or already readable and writable; otherwise it tries
     * chmod through su, waiting at most 2 s, and logs whether access changed.
     */
    private static void ensureMediaNodeAccess() {
        File media = new File(MEDIA_NODE);
        if (!media.exists()) {
            return;
        }
        if (media.canRead() && media.canWrite()) {
            return;
        }
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "chmod 0666 /dev/media0"});
            // A process still running after 2 s is destroyed so opening HDMI is not blocked.
            if (!process.waitFor(2L, TimeUnit.SECONDS)) {
                process.destroy();
                Log.w(TAG, "su chmod /dev/media0 timed out");
                return;
            }
        } catch (IOException | InterruptedException failure) {
            Log.w(TAG, "su chmod /dev/media0: " + failure);
            return;
        }
        Log.i(TAG, "/dev/media0" + ((media.canRead() && media.canWrite()) ? " made 0666 via su for V4L2 capture" : " still not accessible after su chmod"));
    }

    /**
     * Creates or reuses the probe reader at the source size (1920x1080 when unknown). The RK3576
     * path creates one reader and keeps it until stopHDMIProducer closes it; the other path
     * replaces the reader on a size change and retires the old one.
     */
    private void ensureImageReader() {
        if (!this.m_EnableImageReaderProbe) {
            return;
        }
        if (isRK3576Box()) {
            if (this.m_ImageReader == null) {
                int w = this.m_VideoDimension.width();
                int h = this.m_VideoDimension.height();
                int probeWidth = w > 0 && h > 0 ? w : 1920;
                int probeHeight = w > 0 && h > 0 ? h : 1080;
                Log.i(TAG, "Creating ImageReader probe = " + probeWidth + "x" + probeHeight);
                this.m_ImageReader = ImageReader.newInstance(probeWidth, probeHeight, ImageFormat.YUV_420_888, 2);
                this.m_ImageReader.setOnImageAvailableListener(this.m_ProbeImageListener, this.mBackgroundHandler);
                this.m_ImageReaderSurface = this.m_ImageReader.getSurface();
            }
            return;
        }
        synchronized (this.m_ProbeReaderLock) {
            int width = this.m_VideoDimension.width();
            int height = this.m_VideoDimension.height();
            int probeWidth = width > 0 && height > 0 ? width : 1920;
            int probeHeight = width > 0 && height > 0 ? height : 1080;
            ImageReader oldReader = this.m_ImageReader;
            // Same size: the reader is kept and its listener reattached to the current handler,
            // which may belong to a newly started thread.
            if (oldReader != null && oldReader.getWidth() == probeWidth && this.m_ImageReader.getHeight() == probeHeight) {
                this.m_ImageReader.setOnImageAvailableListener(this.m_ProbeImageListener, this.mBackgroundHandler);
                Log.i(TAG, "ImageReader probe reused reader=" + System.identityHashCode(this.m_ImageReader) + " size=" + this.m_ImageReader.getWidth() + "x" + this.m_ImageReader.getHeight());
                return;
            }
            ImageReader reader = ImageReader.newInstance(probeWidth, probeHeight, ImageFormat.YUV_420_888, 2);
            Surface readerSurface;
            try {
                reader.setOnImageAvailableListener(this.m_ProbeImageListener, this.mBackgroundHandler);
                readerSurface = reader.getSurface();
            } catch (RuntimeException error) {
                // Closing the new reader before rethrowing keeps a half-set-up reader from
                // leaking.
                reader.close();
                throw error;
            }
            this.m_ImageReader = reader;
            this.m_ImageReaderSurface = readerSurface;
            String reason = oldReader == null ? "first" : "sizeChange";
            Log.i(TAG, "ImageReader probe created reader=" + System.identityHashCode(reader) + " size=" + probeWidth + "x" + probeHeight + " reason=" + reason);
            if (oldReader != null) {
                // The old reader stays alive until the next session is configured, or this fallback fires.
                RetiredProbeReader retired = new RetiredProbeReader(oldReader, this.mBackgroundHandler);
                this.m_RetiredProbeReaders.add(retired);
                Runnable fallback = () -> closeRetiredProbeReader(retired, "fallback");
                retired.fallback = fallback;
                Handler old = retired.handler;
                // postDelayed fails once the handler's looper has quit; the reader then stays
                // retired until final close.
                if (old == null || !old.postDelayed(fallback, 1000L)) {
                    Log.w(TAG, "ImageReader probe fallback unavailable; retained until final camera close");
                }
            }
        }
    }

    /**
     * The remove makes this idempotent: the session trigger and the fallback may both call it, and
     * only the first closes the reader.
     */
    private void closeRetiredProbeReader(RetiredProbeReader retired, String trigger) {
        synchronized (this.m_ProbeReaderLock) {
            if (this.m_RetiredProbeReaders.remove(retired)) {
                Handler handler = retired.handler;
                if (handler != null) {
                    handler.removeCallbacks(retired.fallback);
                }
                try {
                    retired.reader.close();
                    Log.i(TAG, "ImageReader probe old closed after new session reader=" + System.identityHashCode(retired.reader) + " trigger=" + trigger);
                } catch (RuntimeException closeError) {
                    Log.w(TAG, "ImageReader close failed: " + closeError.getMessage());
                }
            }
        }
    }

    /**
     * Collects the current and every retired probe reader under the lock, cancels pending
     * fallbacks and closes them all; run only after the camera is closed so no session still
     * writes into them.
     */
    private void closeProbeReadersAfterFinalCameraClose() {
        synchronized (this.m_ProbeReaderLock) {
            List<ImageReader> readers = new ArrayList<>();
            if (this.m_ImageReader != null) {
                readers.add(this.m_ImageReader);
            }
            this.m_ImageReader = null;
            this.m_ImageReaderSurface = null;
            for (RetiredProbeReader retired : this.m_RetiredProbeReaders) {
                Handler handler = retired.handler;
                if (handler != null) {
                    handler.removeCallbacks(retired.fallback);
                }
                readers.add(retired.reader);
            }
            this.m_RetiredProbeReaders.clear();
            for (ImageReader reader : readers) {
                try {
                    reader.close();
                    Log.i(TAG, "ImageReader probe closed on final camera close reader=" + System.identityHashCode(reader));
                } catch (RuntimeException closeError) {
                    Log.w(TAG, "ImageReader close failed: " + closeError.getMessage());
                }
            }
        }
    }

    public void setEnableImageReaderProbe(boolean enable) {
        this.m_EnableImageReaderProbe = enable;
        Log.i(TAG, "ImageReader probe set to: " + enable);
    }

    /**
     * Does nothing while the thread is alive, so repeated opens reuse one camera thread.
     */
    public void startBackgroundThread() {
        if (this.mBackgroundThread != null && this.mBackgroundThread.isAlive()) {
            return;
        }
        this.mBackgroundThread = new HandlerThread("Camera Background");
        this.mBackgroundThread.setPriority(Thread.MAX_PRIORITY);
        this.mBackgroundThread.start();
        this.mBackgroundHandler = new Handler(this.mBackgroundThread.getLooper());
        Log.i(TAG, "creating Camera background thread");
    }

    /**
     * Joins without a time limit, so it blocks until queued work on the camera thread has
     * finished.
     */
    public void stopBackgroundThread() {
        if (!isRK3576Box()) {
            this.m_RK3566PreviewStopping = true;
            cancelRK3566PreviewGate();
        }
        if (this.mBackgroundThread != null) {
            this.mBackgroundThread.quitSafely();
            try {
                this.mBackgroundThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                this.mBackgroundThread = null;
                this.mBackgroundHandler = null;
            }
            Log.i(TAG, "Camera background thread shut down.");
            return;
        }
        Log.w(TAG, "stopBackgroundThread - Camera background thread is null.");
    }

    public void setM_NSSService(NSSService m_NSSService) {
        this.m_NSSService = m_NSSService;
        // A source that gives no frames counts as unplugged, as an invalid input does on the timer.
        this.m_SourceFailureListener = reason -> m_NSSService.StopMedia("HDMI", -1);
        // Starting the timer here lets presence checks run before any open.
        startHdmiStatusTimer();
    }

    /**
     * Creates the one-second presence and FPS timer once; the first run is immediate, and later
     * calls return while it exists.
     */
    private void startHdmiStatusTimer() {
        synchronized (this.m_TimerLock) {
            if (this.timer != null) {
                return;
            }
            this.timer = new Timer();
            TimerTask hdmiTask = new TimerTask() {
                @Override
                public void run() {
                    boolean hdmiValid = HDMIIn.this.CheckHDMIExist();
                    HDMIIn.this.CheckHdmiInputFPS(hdmiValid);
                    // An invalid input stops HDMI media through the default service, if one
                    // exists.
                    if (!hdmiValid && NSSService.GetDefaultNSSService() != null) {
                        NSSService.GetDefaultNSSService().StopMedia("HDMI", -1);
                    }
                }
            };
            this.timer.scheduleAtFixedRate(hdmiTask, 0L, 1000L);
        }
    }

    private void stopHdmiStatusTimer() {
        synchronized (this.m_TimerLock) {
            if (this.timer == null) {
                return;
            }
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Takes the stream under the instance lock but stops it outside, so a slow stop does not hold
     * that lock.
     */
    private void stopHDMIAudio() {
        HDMIInAudioStream hDMIInAudioStream;
        synchronized (this) {
            hDMIInAudioStream = this.mAudioStream;
        }
        if (hDMIInAudioStream != null) {
            if (!hDMIInAudioStream.stop()) {
                Log.w(TAG, "HDMI audio shutdown incomplete; see session cleanup status");
            }
        }
    }

    public interface HDMIInCallback {
        SurfaceTextureHelper GetSurfaceTextureHelper();
    }

    /**
     * Entry used by callbacks and posted rebuilds; passing no gate lets the non-RK3576 path start
     * one.
     */
    public void createCameraPreview() {
        createCameraPreview(null);
    }

    /**
     * Rebuilds the capture session: V4L2 short-circuits to output routing; otherwise it checks
     * camera and preview, applies the gate, stops the old session, collects valid surfaces, builds
     * the request and asks for a new session. On the RK3576 reopen path, every early exit ends the
     * reopen through failRK3576Session.
     */
    private void createCameraPreview(RK3566PreviewGate gate) {
        Log.i(TAG, "createCameraPreview");
        HdmiInV4l2Capture v4l2 = this.m_V4l2;
        if (v4l2 != null) {
            // With V4L2 running, outputs are only rerouted; no Camera2 session exists to rebuild.
            applyV4l2Outputs(v4l2);
            return;
        }
        try {
            CameraDevice camera = this.cameraDevice;
            if (camera == null) {
                Log.w(TAG, "Cannot create preview — cameraDevice is null.");
                failRK3576Session(null);
                return;
            }
            Surface previewSurface = this.m_PreviewSurface;
            if (previewSurface == null || !previewSurface.isValid()) {
                Log.w(TAG, "Cannot create preview — m_PreviewSurface is null or abandoned.");
                failRK3576Session(camera);
                return;
            }
            if (!isRK3576Box()) {
                // Without a gate, gateRK3566Preview decides whether to defer; with one, the build
                // proceeds only if that gate is still current and is claimed here.
                if (gate == null) {
                    if (gateRK3566Preview(camera)) {
                        return;
                    }
                } else if (!gate.current() || !this.m_PreviewGate.compareAndSet(gate, null)) {
                    gate.drop();
                    return;
                }
            }
            // The old session is stopped and marked closing before the new one is requested.
            stopHDMIProducer();
            ensureImageReader();
            List<Surface> surfaceList = new ArrayList<>();
            if (this.m_PreviewSurface != null && this.m_PreviewSurface.isValid()) {
                surfaceList.add(this.m_PreviewSurface);
                Log.i(TAG, "Added m_PreviewSurface to surfaceList");
            } else {
                Log.w(TAG, "⚠️ Skipped m_PreviewSurface — not valid");
            }
            boolean recordingSurface = false;
            // Template 1 is CameraDevice.TEMPLATE_PREVIEW and 3 is TEMPLATE_RECORD; the record
            // template is chosen only off the RK3576 box when an encode surface is attached.
            int template = 1;
            if (this.m_Encodeing) {
                Surface directSurface = this.m_DirectEncodeSurface;
                // The encoder's own surface wins over the relay surface off RK3576.
                if (!isRK3576Box() && directSurface != null && directSurface.isValid()) {
                    surfaceList.add(directSurface);
                    Log.i(TAG, "Added the encoder's input surface to surfaceList (V4L2 fallback)");
                    recordingSurface = true;
                    template = 3;
                } else if (this.m_EncodeSurface == null || !this.m_EncodeSurface.isValid()) {
                    Log.w(TAG, "⚠️ Skipped m_EncodeSurface — null or abandoned");
                    // An abandoned relay surface turns encoding off, so later rebuilds stop trying
                    // to attach it.
                    this.m_EncodeSurface = null;
                    this.m_Encodeing = false;
                } else {
                    surfaceList.add(this.m_EncodeSurface);
                    recordingSurface = true;
                    if (isRK3576Box()) {
                        template = 1;
                    } else {
                        template = 3;
                    }
                    Log.i(TAG, "Added m_EncodeSurface to surfaceList");
                }
            }
            // Checked before the probe surface is added, so a probe alone never justifies a
            // session.
            if (surfaceList.isEmpty()) {
                Log.e(TAG, "❌ Cannot create session — surfaceList is empty");
                failRK3576Session(camera);
                return;
            }
            if (!isRK3576Box()) {
                sizeHostedPreview();
            }
            if (this.m_ImageReaderSurface != null) {
                surfaceList.add(this.m_ImageReaderSurface);
                Log.i(TAG, "Added ImageReader surface for probing");
            }
            // Surfaces can be abandoned between the checks above and here; any invalid one aborts
            // rather than letting createCaptureSession fail.
            for (Surface surface : surfaceList) {
                if (surface == null || !surface.isValid()) {
                    Log.e(TAG, "❌ Found invalid surface in surfaceList just before session creation, aborting.");
                    failRK3576Session(camera);
                    return;
                }
            }
            if (isRK3576Box() && this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_SESSION && camera == this.cameraDevice) {
                // Records what this reopen submitted so onConfigured can compare it with what is
                // wanted by then.
                this.m_RK3576SubmittedEncode = recordingSurface;
            }
            this.captureRequestBuilder = camera.createCaptureRequest(template);
            // Every surface so far, including the probe, is a request target.
            for (Surface s : surfaceList) {
                this.captureRequestBuilder.addTarget(s);
            }
            if (!isRK3576Box()) {
                // Configured but not targeted by the request.
                Surface full = fullCaptureSurface();
                if (full != null) {
                    surfaceList.add(full);
                }
            }
            // Off RK3576, the callback may be wrapped to close retired probe readers once this
            // session settles.
            CameraCaptureSession.StateCallback probeSessionCallback = isRK3576Box() ? this.camperCaptureSession_callback : probeReaderSessionCallback();
            // Sessions without an encode surface are counted on configure for
            // removeEncodeSurfaceAndRebuild.
            camera.createCaptureSession(surfaceList, noteSessionConfigured(probeSessionCallback, recordingSurface), this.mBackgroundHandler);
            Log.i(TAG, "createCaptureSession requested with " + surfaceList.size() + " surfaces (flag=" + template + ")");
            if (!isRK3576Box()) {
                int frameWidth = gate == null ? 0 : gate.frameWidth;
                int frameHeight = gate == null ? 0 : gate.frameHeight;
                int sourceWidth = gate == null ? this.m_VideoDimension.width() : gate.sourceWidth;
                int sourceHeight = gate == null ? this.m_VideoDimension.height() : gate.sourceHeight;
                Log.i(TAG, "HDMI preview session built on frame=" + frameWidth + "x" + frameHeight + " source=" + sourceWidth + "x" + sourceHeight);
            }
        } catch (CameraAccessException e) {
            // Every failure ends a pending RK3576 reopen for the current device so its state
            // returns to IDLE.
            Log.e(TAG, "CameraAccessException in createCameraPreview", e);
            failRK3576Session(this.cameraDevice);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException — likely abandoned surface", e);
            failRK3576Session(this.cameraDevice);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected exception in createCameraPreview", e);
            failRK3576Session(this.cameraDevice);
        }
    }

    /**
     * Stops V4L2 capture and closes the current device without waiting for onClosed; off RK3576 it
     * first stops and cancels the preview gate.
     */
    public void closeCamera() {
        if (!isRK3576Box()) {
            this.m_RK3566PreviewStopping = true;
            cancelRK3566PreviewGate();
        }
        stopV4l2Capture();
        CameraDevice camera = this.cameraDevice;
        if (camera != null) {
            camera.close();
            this.cameraDevice = null;
            Log.d(TAG, "cameraDevice close");
        }
    }

    /**
     * Waits, with one shared deadline, for onClosed of every session still marked closing.
     * Example: maxWaitMs 300 and two sessions; if the first closes after 200 ms the second gets
     * 100 ms. Returns false on timeout, interruption, or when called on the camera thread.
     */
    public boolean awaitClosingSessions(long maxWaitMs, String who) {
        Handler handler = this.mBackgroundHandler;
        // onClosed is delivered on the camera thread, so waiting there would only time out.
        if (handler != null && handler.getLooper() == Looper.myLooper()) {
            Log.w(TAG, who + ": on the camera thread, not waiting for onClosed");
            return false;
        }
        long start = SystemClock.elapsedRealtime();
        List<ClosingSession> sessions = new ArrayList<>();
        synchronized (this.m_ClosingSessions) {
            // Pruning stale entries first means a session whose onClosed was lost more than 2 s
            // ago no longer counts.
            this.m_ClosingSessions.values().removeIf(session -> start - session.closeRequestedAt > CLOSING_SESSION_STALE_MS);
            sessions.addAll(this.m_ClosingSessions.values());
        }
        if (sessions.isEmpty()) {
            return true;
        }
        try {
            for (ClosingSession session : sessions) {
                long remaining = (start + maxWaitMs) - SystemClock.elapsedRealtime();
                if (remaining <= 0 || !session.closed.await(remaining, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, who + ": capture session onClosed not received within " + maxWaitMs + " ms (" + sessions.size() + " closing), releasing anyway");
                    return false;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        Log.i(TAG, who + ": capture session onClosed after " + (SystemClock.elapsedRealtime() - start) + " ms (" + sessions.size() + " closing)");
        return true;
    }

    /**
     * Called before close so onClosed always finds an entry; a session already marked keeps its
     * original request time.
     */
    private void markSessionClosing(CameraCaptureSession session) {
        synchronized (this.m_ClosingSessions) {
            if (!this.m_ClosingSessions.containsKey(session)) {
                this.m_ClosingSessions.put(session, new ClosingSession());
            }
        }
    }

    /**
     * Removes the entry before releasing its latch, so later waits no longer see it.
     */
    private void markSessionClosed(CameraCaptureSession session) {
        ClosingSession closing;
        synchronized (this.m_ClosingSessions) {
            closing = this.m_ClosingSessions.remove(session);
        }
        if (closing != null) {
            closing.closed.countDown();
        }
    }

    /**
     * Caller holds m_ProbeReaderLock; a reader counts as live when it is current or still retired.
     */
    private boolean isProbeReaderLiveLocked(ImageReader reader) {
        if (reader == this.m_ImageReader) {
            return true;
        }
        for (RetiredProbeReader retired : this.m_RetiredProbeReaders) {
            if (reader == retired.reader) {
                return true;
            }
        }
        return false;
    }

    /**
     * Routes V4L2 output: preview if valid, and for encoding the direct encoder surface if valid,
     * else the relay surface, dropped when encoding is off or the surface is invalid. A routing
     * without encode counts as a no-encode configuration, as a Camera2 session would.
     */
    private void applyV4l2Outputs(HdmiInV4l2Capture capture) {
        sizeHostedPreview();
        Surface preview = (this.m_PreviewSurface == null || !this.m_PreviewSurface.isValid()) ? null : this.m_PreviewSurface;
        Surface direct = this.m_DirectEncodeSurface;
        Surface encode = direct != null && direct.isValid() ? direct : this.m_EncodeSurface;
        if (!this.m_Encodeing || encode == null || !encode.isValid()) {
            encode = null;
        }
        capture.setOutputs(preview, encode);
        Log.i(TAG, "V4L2 capture outputs: preview=" + (preview != null) + " encode=" + (encode == null ? "none" : encode == direct ? "encoder (direct)" : "relay texture"));
        if (encode == null) {
            synchronized (this.m_SessionConfigLock) {
                this.m_NoEncodeSessionsConfigured++;
                this.m_SessionConfigLock.notifyAll();
            }
        }
    }

    // Counts configured sessions that carry no encode surface, for removeEncodeSurfaceAndRebuild.
    private CameraCaptureSession.StateCallback noteSessionConfigured(final CameraCaptureSession.StateCallback inner, boolean encoding) {
        // Encoding sessions are not wrapped, so only sessions without an encode surface advance
        // the counter.
        if (encoding) {
            return inner;
        }
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                inner.onConfigured(session);
                // Counted after the inner callback, so a waiter woken here sees the new session
                // already adopted.
                synchronized (HDMIIn.this.m_SessionConfigLock) {
                    HDMIIn.this.m_NoEncodeSessionsConfigured++;
                    HDMIIn.this.m_SessionConfigLock.notifyAll();
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                inner.onConfigureFailed(session);
            }

            @Override
            public void onClosed(CameraCaptureSession session) {
                inner.onClosed(session);
            }
        };
    }

    /**
     * Hands every retired probe reader not yet assigned to this session's callback, which closes
     * them on configure or configure failure; with none retired the shared callback is returned as
     * is.
     */
    private CameraCaptureSession.StateCallback probeReaderSessionCallback() {
        final List<RetiredProbeReader> retiredForSession = new ArrayList<>();
        synchronized (this.m_ProbeReaderLock) {
            for (RetiredProbeReader retired : this.m_RetiredProbeReaders) {
                if (!retired.assignedToSession) {
                    retired.assignedToSession = true;
                    retiredForSession.add(retired);
                }
            }
        }
        if (retiredForSession.isEmpty()) {
            return this.camperCaptureSession_callback;
        }
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                closeOldReaders("onConfigured");
                HDMIIn.this.camperCaptureSession_callback.onConfigured(session);
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                closeOldReaders("onConfigureFailed");
                HDMIIn.this.camperCaptureSession_callback.onConfigureFailed(session);
            }

            @Override
            public void onClosed(CameraCaptureSession session) {
                HDMIIn.this.camperCaptureSession_callback.onClosed(session);
            }

            private void closeOldReaders(String trigger) {
                for (RetiredProbeReader retired : retiredForSession) {
                    HDMIIn.this.closeRetiredProbeReader(retired, trigger);
                }
            }
        };
    }

    /**
     * Synchronized so the increment and read return a value no other open received.
     */
    private synchronized int nextRK3576OpenGeneration() {
        this.m_RK3576OpenGeneration++;
        return this.m_RK3576OpenGeneration;
    }

    /**
     * Bumps only when the given generation is still current, so a failed open cannot skip past a
     * newer one.
     */
    private synchronized void invalidateRK3576OpenGeneration(int generation) {
        if (generation == this.m_RK3576OpenGeneration) {
            this.m_RK3576OpenGeneration++;
        }
    }

    /**
     * RK3576 device callback for one generation; reopening says whether it belongs to a topology
     * reopen, which changes the state onOpened expects.
     */
    private CameraDevice.StateCallback createRK3576OpenCallback(final int generation, final boolean reopening) {
        return new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                boolean accepted;
                // Counting the callback as active makes a concurrent background stop wait until it
                // returns.
                HDMIIn.this.beginRK3576CameraOperation();
                try {
                    Log.d(HDMIIn.TAG, "CameraDevice.StateCallback onOpened");
                    RK3576TopologyReopenState expectedState = reopening ? RK3576TopologyReopenState.WAITING_FOR_OPEN : RK3576TopologyReopenState.IDLE;
                    synchronized (HDMIIn.this) {
                        // Accepted only if this is still the newest open, HDMI is open, shutdown
                        // is not in progress, the id matches and the reopen state is the one this
                        // open expects.
                        accepted = generation == HDMIIn.this.m_RK3576OpenGeneration && HDMIIn.this.m_HDMIisOpen && !HDMIIn.this.m_RK3576FinalShutdown && camera.getId().equals(HDMIIn.this.m_SelectedCameraId) && HDMIIn.this.m_RK3576TopologyReopenState == expectedState;
                        if (accepted) {
                            HDMIIn.this.cameraDevice = camera;
                            HDMIIn.this.isCameraClosed = false;
                            if (reopening) {
                                HDMIIn.this.m_RK3576TopologyChangedAfterSubmit = false;
                                HDMIIn.this.m_RK3576TopologyReopenState = RK3576TopologyReopenState.WAITING_FOR_SESSION;
                            }
                        }
                    }
                    if (!accepted) {
                        Log.w(HDMIIn.TAG, "Ignoring stale CameraDevice onOpened callback");
                        // A rejected device is still open and must be closed; during shutdown the
                        // shutdown helper avoids closing one already being closed.
                        if (HDMIIn.this.m_RK3576FinalShutdown) {
                            HDMIIn.this.closeRK3576CallbackDeviceDuringShutdown(camera);
                        } else {
                            HDMIIn.this.closeRK3576TerminalCameraAsync(camera);
                        }
                    } else {
                        HDMIIn.this.createCameraPreview();
                    }
                } finally {
                    HDMIIn.this.endRK3576CameraOperation();
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                HDMIIn.this.beginRK3576CameraOperation();
                try {
                    Log.d(HDMIIn.TAG, "CameraDevice.StateCallback onDisconnected");
                    HDMIIn.this.handleRK3576TerminalDeviceFailure(camera, generation, reopening, -1);
                } finally {
                    HDMIIn.this.endRK3576CameraOperation();
                }
            }

            @Override
            public void onClosed(CameraDevice camera) {
                HDMIIn.this.beginRK3576CameraOperation();
                try {
                    Log.d(HDMIIn.TAG, "CameraDevice.StateCallback onClosed");
                    // During final shutdown onClosed only clears whichever reference points at
                    // this device; no reopen follows.
                    if (HDMIIn.this.m_RK3576FinalShutdown) {
                        synchronized (HDMIIn.this) {
                            if (camera == HDMIIn.this.cameraDevice) {
                                HDMIIn.this.cameraDevice = null;
                            }
                            if (camera == HDMIIn.this.m_RK3576ClosingDevice) {
                                HDMIIn.this.m_RK3576ClosingDevice = null;
                            }
                            if (camera == HDMIIn.this.m_RK3576ShutdownClosingDevice) {
                                HDMIIn.this.m_RK3576ShutdownClosingDevice = null;
                            }
                            HDMIIn.this.isCameraClosed = true;
                        }
                        Log.i(HDMIIn.TAG, "CameraDevice onClosed observed");
                        return;
                    }
                    // The old device's onClosed during a reopen moves the state machine on to
                    // opening.
                    if (HDMIIn.this.isRK3576ClosingDeviceCallback(camera)) {
                        HDMIIn.this.handleRK3576ClosedDevice(camera);
                    } else if (generation == HDMIIn.this.m_RK3576OpenGeneration) {
                        if (camera != HDMIIn.this.cameraDevice) {
                            // The current generation closed before becoming current, so the reopen
                            // failed; the generation is invalidated and the state reset.
                            if (reopening && HDMIIn.this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_OPEN) {
                                HDMIIn.this.invalidateRK3576OpenGeneration(generation);
                                HDMIIn.this.isCameraClosed = true;
                                HDMIIn.this.clearRK3576ReopenState();
                            }
                            return;
                        }
                        HDMIIn.this.cameraDevice = null;
                        HDMIIn.this.isCameraClosed = true;
                        if (HDMIIn.this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_SESSION) {
                            HDMIIn.this.clearRK3576ReopenState();
                        }
                    }
                } finally {
                    HDMIIn.this.endRK3576CameraOperation();
                }
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                HDMIIn.this.beginRK3576CameraOperation();
                try {
                    Log.i(HDMIIn.TAG, "CameraDevice.StateCallback onError : " + error);
                    HDMIIn.this.handleRK3576TerminalDeviceFailure(camera, generation, reopening, error);
                } finally {
                    HDMIIn.this.endRK3576CameraOperation();
                }
            }
        };
    }

    /**
     * Device callback for the non-RK3566-generation path; it accepts only the current generation
     * while open, closes stale devices, and routes terminal callbacks to
     * closeRK3566TerminalCallbackDevice.
     */
    private CameraDevice.StateCallback createRK3566OpenCallback(final int generation) {
        return new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                int currentGeneration;
                boolean accepted;
                Log.d(HDMIIn.TAG, "CameraDevice.StateCallback onOpened");
                synchronized (HDMIIn.this.m_RK3566CameraLock) {
                    currentGeneration = HDMIIn.this.m_RK3566OpenGeneration;
                    accepted = generation == currentGeneration && HDMIIn.this.m_HDMIisOpen;
                    if (accepted) {
                        HDMIIn.this.cameraDevice = camera;
                        HDMIIn.this.isCameraClosed = false;
                        HDMIIn.this.m_RK3566OpenedGeneration = generation;
                        // When this open was started by recovery, its open time is recorded for
                        // the ten-second budget refund.
                        if (HDMIIn.this.m_RK3566OpenedGeneration == HDMIIn.this.m_RK3566RecoveryOpenGeneration) {
                            HDMIIn.this.m_RK3566RecoveryOpenedMs = SystemClock.elapsedRealtime();
                            Log.i(HDMIIn.TAG, "HDMI camera recovery opened" + (" attempt=" + HDMIIn.this.m_RK3566RecoveryAttempts) + (" gen=" + generation) + " delayMs=0 device=" + System.identityHashCode(camera) + " thread=" + Thread.currentThread().getName());
                        }
                    }
                }
                if (accepted) {
                    HDMIIn.this.createCameraPreview();
                    return;
                }
                try {
                    // A stale device is closed at once so it does not hold the camera against the
                    // current open.
                    camera.close();
                    Log.w(HDMIIn.TAG, "stale onOpened closed device=" + System.identityHashCode(camera) + " gen=" + generation + " current=" + currentGeneration + " thread=" + Thread.currentThread().getName());
                } catch (RuntimeException cleanupError) {
                    Log.w(HDMIIn.TAG, "stale onOpened close failed device=" + System.identityHashCode(camera) + " thread=" + Thread.currentThread().getName(), cleanupError);
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                Log.d(HDMIIn.TAG, "CameraDevice.StateCallback onDisconnected");
                HDMIIn.this.closeRK3566TerminalCallbackDevice(camera, "onDisconnected", generation);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                Log.i(HDMIIn.TAG, "CameraDevice.StateCallback onError : " + error);
                HDMIIn.this.closeRK3566TerminalCallbackDevice(camera, "onError(" + error + ")", generation);
            }

            @Override
            public void onClosed(CameraDevice camera) {
                Log.d(HDMIIn.TAG, "CameraDevice.StateCallback onClosed");
                synchronized (HDMIIn.this.m_RK3566CameraLock) {
                    boolean matched = false;
                    // Two passes under the lock: the first only finds whether a waiter matches for
                    // the log, the second releases every matching waiter.
                    for (RK3566CloseWaiter waiter : HDMIIn.this.m_RK3566CloseWaiters) {
                        if (waiter.camera == camera) {
                            matched = true;
                        }
                    }
                    Log.i(HDMIIn.TAG, "HDMI lifecycle camera onClosed device=" + System.identityHashCode(camera) + " waiter=" + (matched ? "matched" : "none") + " thread=" + Thread.currentThread().getName());
                    for (RK3566CloseWaiter waiter : HDMIIn.this.m_RK3566CloseWaiters) {
                        if (waiter.camera == camera) {
                            waiter.closed.countDown();
                        }
                    }
                }
            }
        };
    }

    /**
     * Handles onDisconnected or onError: drops a gate tied to the device, forgets the device if
     * current, closes it while publishing a latch final close can wait on, then asks for recovery.
     */
    private void closeRK3566TerminalCallbackDevice(CameraDevice device, final String callback, final int generation) {
        boolean stale;
        boolean openFailed;
        CameraDevice current;
        int attempt;
        if (!isRK3576Box()) {
            RK3566PreviewGate gate = this.m_PreviewGate.get();
            // compareAndSet leaves a newer gate for another device untouched.
            if (gate != null && gate.camera == device && this.m_PreviewGate.compareAndSet(gate, null)) {
                gate.removeCallbacks();
            }
        }
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (this.m_RK3566CameraLock) {
            this.m_RK3566TerminalClosing = device;
            this.m_RK3566TerminalClosed = latch;
            current = this.cameraDevice;
            attempt = this.m_RK3566RecoveryAttempts;
            // Stale means a newer open exists; openFailed means the current generation never got
            // onOpened.
            stale = generation != this.m_RK3566OpenGeneration;
            openFailed = !stale && generation != this.m_RK3566OpenedGeneration;
            if (device == current) {
                this.isCameraClosed = true;
                this.cameraDevice = null;
                this.cameraCaptureSessions = null;
                this.captureRequestBuilder = null;
            }
        }
        if (stale) {
            Log.w(TAG, "stale " + (callback.startsWith("onError(") ? "onError" : callback) + " ignored device=" + System.identityHashCode(device) + " current=" + System.identityHashCode(current) + " thread=" + Thread.currentThread().getName());
        } else if (openFailed) {
            Log.w(TAG, "HDMI camera open failed gen=" + generation + " callback=" + callback + " attempt=" + attempt + " delayMs=0 device=" + System.identityHashCode(device) + " thread=" + Thread.currentThread().getName());
        }
        try {
            device.close();
        } catch (RuntimeException error) {
            Log.w(TAG, "CameraDevice close failed after " + callback + " thread=" + Thread.currentThread().getName(), error);
        } finally {
            synchronized (this.m_RK3566CameraLock) {
                // Only clears the fields if no newer terminal close replaced this latch.
                if (this.m_RK3566TerminalClosed == latch) {
                    this.m_RK3566TerminalClosing = null;
                    this.m_RK3566TerminalClosed = null;
                }
            }
            latch.countDown();
        }
        // Called for stale generations too; scheduleRK3566Recovery itself reports them as stale
        // and does nothing else.
        scheduleRK3566Recovery(generation, callback, System.identityHashCode(device));
    }

    /**
     * Decides what a loss means: not open, stale, already handled, no frames ever, budget
     * exhausted, no signal, or a delayed reopen. Attempts 1, 2 and 3 wait 500, 1000 and 2000 ms.
     * No-frame and exhausted outcomes are reported to the failure listener outside the lock.
     */
    private void scheduleRK3566Recovery(final int generation, String callback, final int deviceHash) {
        int delayMs;
        boolean noFrames = false;
        boolean exhausted = false;
        synchronized (this.m_RK3566CameraLock) {
            RK3566Recovery plan = null;
            String status;
            if (!this.m_HDMIisOpen) {
                status = "not_open";
            } else if (generation != this.m_RK3566OpenGeneration) {
                status = "stale";
            } else if (this.m_RK3566RecoveryLossGeneration == generation) {
                // A repeated loss of the same generation reports "scheduled" while a plan is
                // pending, "exhausted" once three attempts were used, and otherwise "not_open".
                status = this.m_RK3566Recovery != null ? "scheduled" : this.m_RK3566RecoveryAttempts >= 3 ? "exhausted" : "not_open";
            } else {
                this.m_RK3566RecoveryLossGeneration = generation;
                long nowMs = SystemClock.elapsedRealtime();
                // A recovery that stayed open long enough resets the attempt budget.
                if (this.m_RK3566RecoveryOpenedMs > 0 && nowMs - this.m_RK3566RecoveryOpenedMs > 10000L) {
                    this.m_RK3566RecoveryAttempts = 0;
                    this.m_RK3566RecoveryOpenedMs = 0L;
                }
                // Losing the stream of this generation before any frame, with no earlier stream of
                // the same open having frames, treats the source as absent rather than retrying.
                if (generation == this.m_RK3566StreamGeneration && !this.m_RK3566FrameSeen && !this.m_RK3566OpenHadFrames) {
                    status = "no_frames";
                    noFrames = true;
                } else if (this.m_RK3566RecoveryAttempts >= 3) {
                    status = "exhausted";
                    exhausted = true;
                } else if (readSourceFormat()[2] == 0) {
                    status = "no_signal";
                } else {
                    Handler handler = this.mBackgroundHandler;
                    if (handler == null) {
                        status = "not_open";
                        logRK3566RecoveryCancelled("no_handler", generation, this.m_RK3566RecoveryAttempts, 0L, deviceHash);
                    } else {
                        this.m_RK3566RecoveryAttempts++;
                        switch (this.m_RK3566RecoveryAttempts) {
                            case 1:
                                delayMs = 500;
                                break;
                            case 2:
                                delayMs = 1000;
                                break;
                            default:
                                delayMs = 2000;
                                break;
                        }
                        long delay = delayMs;
                        plan = new RK3566Recovery(generation, this.m_RK3566RecoveryAttempts, delay, deviceHash, handler);
                        this.m_RK3566Recovery = plan;
                        // If the handler's looper has quit, the plan is abandoned and the field
                        // cleared.
                        if (handler.postDelayed(plan, delay)) {
                            status = "scheduled";
                        } else {
                            this.m_RK3566Recovery = null;
                            status = "not_open";
                            logRK3566RecoveryCancelled("handler_unavailable", generation, this.m_RK3566RecoveryAttempts, delay, deviceHash);
                            plan = null;
                        }
                    }
                }
            }
            long recoveryDelayMs = this.m_RK3566Recovery == null ? 0L : this.m_RK3566Recovery.delayMs;
            Log.i(TAG, "HDMI camera loss gen=" + generation + " callback=" + callback + " recovery=" + status + " attempt=" + this.m_RK3566RecoveryAttempts + " delayMs=" + recoveryDelayMs + " device=" + deviceHash + " thread=" + Thread.currentThread().getName());
            if (plan != null) {
                Log.i(TAG, "HDMI camera recovery attempt=" + plan.attempt + " delayMs=" + plan.delayMs + " gen=" + generation + " device=" + deviceHash + " thread=" + Thread.currentThread().getName());
            }
            if (exhausted) {
                Log.w(TAG, "HDMI camera recovery exhausted gen=" + generation + " attempt=" + this.m_RK3566RecoveryAttempts + " delayMs=0 device=" + deviceHash + " thread=" + Thread.currentThread().getName());
            }
        }
        // Called outside the lock so the listener can stop media, which may close the camera and
        // take the lock.
        SourceFailureListener failureListener = this.m_SourceFailureListener;
        if (failureListener != null) {
            if (noFrames) {
                failureListener.onCameraNoFrames("camera " + callback + " before any frame");
            } else if (exhausted) {
                failureListener.onCameraNoFrames("camera recovery exhausted");
            }
        }
    }

    private void logRK3566RecoveryCancelled(String reason, int generation, int attempt, long delayMs, int deviceHash) {
        ThreadLogger.logWithThreadName(new StringBuilder("HDMI camera recovery cancelled reason=").append(reason).append(" gen=").append(generation).append(" attempt=").append(attempt).append(" delayMs=").append(delayMs).append(" device=").append(deviceHash).append(" thread="), TAG);
    }

    /**
     * Caller holds m_RK3566CameraLock; removes the posted plan from its handler and clears the
     * field.
     */
    private void cancelRK3566RecoveryLocked(String reason) {
        RK3566Recovery pending = this.m_RK3566Recovery;
        if (pending != null) {
            pending.handler.removeCallbacks(pending);
            this.m_RK3566Recovery = null;
            logRK3566RecoveryCancelled(reason, pending.generation, pending.attempt, pending.delayMs, pending.deviceHash);
        }
    }

    private void cancelRK3566PreviewGate() {
        // getAndSet claims the gate so no other thread can also claim it.
        RK3566PreviewGate gate = this.m_PreviewGate.getAndSet(null);
        if (gate != null) {
            gate.removeCallbacks();
        }
    }

    /**
     * Only the non-RK3576 path gates on the holder; any pending gate for the old holder is
     * dropped. setPreview_Surface clears the holder, so this must be called after it for the gate
     * to work.
     */
    public void setPreview_SurfaceHolder(SurfaceHolder surfaceHolder) {
        if (!isRK3576Box()) {
            cancelRK3566PreviewGate();
            this.m_PreviewSurfaceHolder = surfaceHolder;
        }
    }

    // Returns true when session creation is deferred to (or dropped by) the preview gate.
    private boolean gateRK3566Preview(CameraDevice camera) {
        SurfaceHolder holder = this.m_PreviewSurfaceHolder;
        int sourceWidth = this.m_VideoDimension.width();
        int sourceHeight = this.m_VideoDimension.height();
        // With no holder or an unknown source size there is nothing to compare, so the session
        // builds at once.
        if (holder == null || sourceWidth <= 0 || sourceHeight <= 0) {
            Log.i(TAG, "HDMI preview gate frame=0x0 source=" + sourceWidth + "x" + sourceHeight + " attempt=0 elapsedMs=0 -> build");
            return false;
        }
        // When stopping, closed or already gating, returns true so the caller builds nothing; a
        // pending gate will build on its own.
        if (!this.m_HDMIisOpen || this.m_RK3566PreviewStopping || this.isCameraClosed || this.m_PreviewGate.get() != null) {
            return true;
        }
        Handler handler = this.mBackgroundHandler;
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            Log.d(TAG, "HDMI preview gate dropped (unavailable handler)");
            return true;
        }
        int openGeneration;
        synchronized (this.m_RK3566CameraLock) {
            openGeneration = this.m_RK3566OpenGeneration;
        }
        RK3566PreviewGate gate = new RK3566PreviewGate(camera, holder, handler, openGeneration, sourceWidth, sourceHeight);
        // Only the caller that installs the gate starts it.
        if (this.m_PreviewGate.compareAndSet(null, gate)) {
            gate.requestFrame();
        }
        return true;
    }

    /**
     * Starts the repeating request on the adopted session, after updating the stream bookkeeping
     * the recovery and watchdog read, and then arms the no-frame watchdog.
     */
    public void updatePreview() {
        Log.i(TAG, "updatePreview");
        if (this.cameraDevice == null) {
            Log.e(TAG, "❌ cameraDevice is null — cannot update preview");
            return;
        }
        if (this.cameraCaptureSessions == null) {
            Log.e(TAG, "❌ cameraCaptureSessions is null — cannot update preview");
            return;
        }
        CaptureRequest.Builder builder = this.captureRequestBuilder;
        if (builder == null) {
            Log.e(TAG, "❌ captureRequestBuilder is null — cannot update preview");
            return;
        }
        try {
            // CONTROL_MODE 1 is CaptureRequest.CONTROL_MODE_AUTO.
            builder.set(CaptureRequest.CONTROL_MODE, 1);
            int streamSeq;
            synchronized (this.m_RK3566CameraLock) {
                // Example: a rebuild within the same open after frames were seen sets
                // OpenHadFrames true; the first stream of a new generation resets it to false.
                // FrameSeen then clears so the new stream must prove itself.
                if (this.m_RK3566StreamGeneration != this.m_RK3566OpenGeneration) {
                    this.m_RK3566OpenHadFrames = false;
                } else if (this.m_RK3566FrameSeen) {
                    this.m_RK3566OpenHadFrames = true;
                }
                this.m_RK3566StreamGeneration = this.m_RK3566OpenGeneration;
                this.m_RK3566StreamSeq++;
                streamSeq = this.m_RK3566StreamSeq;
                this.m_RK3566FrameSeen = false;
            }
            this.cameraCaptureSessions.setRepeatingRequest(this.captureRequestBuilder.build(), this.m_HdmiInputFrameCounter, this.mBackgroundHandler);
            Log.i(TAG, "setRepeatingRequest issued stream=" + streamSeq);
            armRK3566NoFrameWatchdog(streamSeq);
        } catch (CameraAccessException e) {
            Log.e(TAG, "CameraAccessException during updatePreview", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException during updatePreview — session likely closed", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException — maybe surface abandoned?", e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected exception in updatePreview", e);
        }
    }

    /**
     * Five seconds after a repeating request, if the same open and stream are still current and no
     * frame arrived, cancels any pending recovery and reports the source as unplugged. RK3576 has
     * no watchdog.
     */
    private void armRK3566NoFrameWatchdog(final int streamSeq) {
        if (isRK3576Box()) {
            return;
        }
        Handler handler = this.mBackgroundHandler;
        if (handler == null) {
            return;
        }
        int openGeneration;
        synchronized (this.m_RK3566CameraLock) {
            openGeneration = this.m_RK3566OpenGeneration;
        }
        handler.postDelayed(() -> {
            synchronized (this.m_RK3566CameraLock) {
                if (!this.m_HDMIisOpen || openGeneration != this.m_RK3566OpenGeneration || streamSeq != this.m_RK3566StreamSeq || this.m_RK3566FrameSeen) {
                    return;
                }
                cancelRK3566RecoveryLocked("no_frames");
            }
            Log.w(TAG, "HDMI no frame within 5000ms of setRepeatingRequest gen=" + openGeneration + " stream=" + streamSeq + ", treating the source as unplugged thread=" + Thread.currentThread().getName());
            SourceFailureListener listener = this.m_SourceFailureListener;
            if (listener != null) {
                listener.onCameraNoFrames("no frame within 5000ms");
            }
        }, 5000L);
    }

    /**
     * Replacing the surface drops V4L2's preview output and, off RK3576, cancels the gate and
     * clears the holder.
     */
    public void setPreview_Surface(Surface surface) {
        if (!isRK3576Box()) {
            cancelRK3566PreviewGate();
            this.m_PreviewSurfaceHolder = null;
        }
        HdmiInV4l2Capture v4l2 = this.m_V4l2;
        if (v4l2 != null && surface != this.m_PreviewSurface) {
            v4l2.dropPreview();
        }
        this.m_PreviewSurface = surface;
        Log.i(TAG, "setPreview_Surface");
    }

    /**
     * Marks encoding on and rebuilds: directly off RK3576, through a posted topology reopen on
     * RK3576. A reopen already waiting for its session is flagged to run again.
     */
    public void setEncode_Surface(Surface surface) {
        this.m_EncodeSurface = surface;
        this.m_Encodeing = true;
        if (this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_SESSION) {
            this.m_RK3576TopologyChangedAfterSubmit = true;
        }
        if (!isRK3576Box()) {
            createCameraPreview();
        } else {
            postRK3576TopologyReopen(false);
        }
        Log.d(TAG, "setEncode_Surface");
    }

    /**
     * Posts the reopen to the camera thread; when posting fails the suppression flag is withdrawn
     * so a later stop is not swallowed.
     */
    private void postRK3576TopologyReopen(boolean suppressExternalStop) {
        Handler handler = this.mBackgroundHandler;
        if (suppressExternalStop) {
            this.m_RK3576SuppressNextExternalProducerStop = true;
        }
        if (handler == null || !handler.post(this::requestRK3576TopologyReopen)) {
            this.m_RK3576SuppressNextExternalProducerStop = false;
            Log.e(TAG, "Unable to schedule camera topology change");
        }
    }

    /**
     * Encoding is wanted only while the flag is on and the relay surface is still valid.
     */
    private boolean rk3576EncodeDesired() {
        Surface encodeSurface = this.m_EncodeSurface;
        return this.m_Encodeing && encodeSurface != null && encodeSurface.isValid();
    }

    private boolean isRK3576ClosingDeviceCallback(CameraDevice device) {
        return device == this.m_RK3576ClosingDevice && this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_CLOSE;
    }

    // RK3576 changes the output topology by closing and reopening the camera device.
    private void requestRK3576TopologyReopen() {
        if (!isRK3576Box()) {
            return;
        }
        // An abandoned encode surface is dropped first, so the reopen restores a preview-only
        // topology.
        if (this.m_Encodeing && !rk3576EncodeDesired()) {
            Log.w(TAG, "Invalid encode surface; restoring preview topology");
            this.m_EncodeSurface = null;
            this.m_Encodeing = false;
        }
        // Only one reopen runs at a time; a request while not IDLE is dropped, and onConfigured
        // catches up through the change flag.
        if (!this.m_HDMIisOpen || this.m_RK3576FinalShutdown || this.m_RK3576TopologyReopenState != RK3576TopologyReopenState.IDLE) {
            return;
        }
        CameraDevice current = this.cameraDevice;
        if (current == null) {
            Log.e(TAG, "CameraDevice reopen failed: current camera is null");
            return;
        }
        this.m_RK3576ClosingDevice = current;
        this.m_RK3576TopologyReopenState = RK3576TopologyReopenState.WAITING_FOR_CLOSE;
        closeCurrentSessionForRK3576Reopen();
        // The device is forgotten before closing so its onClosed is handled as the closing device,
        // not as a loss of the current one.
        this.cameraDevice = null;
        this.isCameraClosed = true;
        try {
            current.close();
        } catch (RuntimeException error) {
            Log.e(TAG, "CameraDevice close failed during topology change", error);
            // If close throws, no onClosed is expected, so the reopen is abandoned.
            clearRK3576ReopenState();
        }
    }

    /**
     * Claims and closes the current session, tolerating a session that is already unusable, and
     * marks it closing so waiters can track its onClosed.
     */
    private void closeCurrentSessionForRK3576Reopen() {
        CameraCaptureSession session = claimCurrentRK3576CaptureSession();
        if (session != null) {
            try {
                session.stopRepeating();
            } catch (CameraAccessException | IllegalStateException error) {
                Log.w(TAG, "stopRepeating failed during topology change", error);
            }
            try {
                session.abortCaptures();
            } catch (CameraAccessException | IllegalStateException error) {
                Log.w(TAG, "abortCaptures failed during topology change", error);
            }
            markSessionClosing(session);
            try {
                session.close();
            } catch (RuntimeException error) {
                Log.w(TAG, "Capture session close failed during topology change", error);
            }
        }
    }

    /**
     * The awaited device closed: reopen if HDMI is still open, otherwise just return to IDLE.
     */
    private void handleRK3576ClosedDevice(CameraDevice device) {
        if (device == this.m_RK3576ClosingDevice && this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_CLOSE) {
            this.m_RK3576ClosingDevice = null;
            if (!this.m_HDMIisOpen) {
                clearRK3576ReopenState();
            } else {
                requestRK3576CameraReopen();
            }
        } else {
            Log.w(TAG, "Ignoring stale CameraDevice onClosed callback");
        }
    }

    /**
     * Any missing precondition ends the reopen in IDLE; otherwise the state moves to
     * WAITING_FOR_OPEN under a fresh generation.
     */
    private void requestRK3576CameraReopen() {
        if (!this.m_HDMIisOpen || this.m_RK3576FinalShutdown) {
            clearRK3576ReopenState();
            return;
        }
        Handler handler = this.mBackgroundHandler;
        if (handler == null) {
            Log.e(TAG, "CameraDevice reopen failed: background handler is null");
            clearRK3576ReopenState();
            return;
        }
        if (this.m_SelectedCameraId == null) {
            Log.e(TAG, "CameraDevice reopen failed: camera ID is unavailable");
            clearRK3576ReopenState();
            return;
        }
        this.m_RK3576TopologyReopenState = RK3576TopologyReopenState.WAITING_FOR_OPEN;
        int generation = nextRK3576OpenGeneration();
        CameraManager manager = (CameraManager) this.m_Context.getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(this.m_SelectedCameraId, createRK3576OpenCallback(generation, true), handler);
        } catch (CameraAccessException | IllegalArgumentException | SecurityException error) {
            Log.e(TAG, "CameraDevice reopen failed", error);
            invalidateRK3576OpenGeneration(generation);
            clearRK3576ReopenState();
        }
    }

    private void clearRK3576ReopenState() {
        this.m_RK3576TopologyReopenState = RK3576TopologyReopenState.IDLE;
        this.m_RK3576ClosingDevice = null;
    }

    /**
     * Ends a pending reopen when session creation fails for the current device; stale devices and
     * other states are left alone.
     */
    private void failRK3576Session(CameraDevice device) {
        if (isRK3576Box() && this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_SESSION && device == this.cameraDevice) {
            clearRK3576ReopenState();
        }
    }

    /**
     * Classifies the failing device as current, the one closing for a reopen, the one closing for
     * shutdown, the one still being opened, or stale; invalidates the generation, resets the
     * reopen, and closes the device on another thread unless a close is already under way.
     */
    private void handleRK3576TerminalDeviceFailure(CameraDevice device, int generation, boolean reopening, int error) {
        boolean alreadyReleased;
        boolean stale;
        if (error < 0) {
            Log.e(TAG, reopening ? "CameraDevice disconnected during topology change" : "CameraDevice disconnected during open");
        }
        synchronized (this) {
            boolean current = device == this.cameraDevice;
            boolean closing = device == this.m_RK3576ClosingDevice;
            boolean shutdown = device == this.m_RK3576ShutdownClosingDevice;
            // A device still being opened is live when its generation is newest and the state
            // matches: WAITING_FOR_OPEN when reopening, otherwise IDLE with no current device.
            boolean live = generation == this.m_RK3576OpenGeneration && (reopening ? this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_OPEN : this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.IDLE && !current);
            stale = !current && !live && !closing && !shutdown;
            alreadyReleased = closing || shutdown;
            if (generation == this.m_RK3576OpenGeneration) {
                this.m_RK3576OpenGeneration++;
            }
            if (current) {
                this.cameraDevice = null;
            }
            if (closing) {
                this.m_RK3576ClosingDevice = null;
            }
            if (closing || (reopening && (this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_OPEN || this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_SESSION))) {
                this.m_RK3576TopologyReopenState = RK3576TopologyReopenState.IDLE;
            }
            // Records the device as being closed so its later onClosed and a shutdown do not close
            // it again.
            if (!alreadyReleased && (current || live || this.m_RK3576FinalShutdown)) {
                this.m_RK3576ShutdownClosingDevice = device;
            }
            this.isCameraClosed = true;
        }
        if (stale) {
            Log.w(TAG, "Ignoring stale CameraDevice terminal callback");
        }
        if (alreadyReleased) {
            Log.i(TAG, "Terminal callback released exact device without duplicate close");
        } else {
            closeRK3576TerminalCameraAsync(device);
            Log.i(TAG, "Terminal callback released exact device; close deferred");
        }
    }

    /**
     * Rejected onOpened during shutdown: closes the device on another thread unless it is already
     * being closed for a reopen or shutdown.
     */
    private void closeRK3576CallbackDeviceDuringShutdown(CameraDevice device) {
        boolean closeNeeded;
        synchronized (this) {
            boolean current = device == this.cameraDevice;
            if (current) {
                this.cameraDevice = null;
            }
            closeNeeded = device != this.m_RK3576ClosingDevice && device != this.m_RK3576ShutdownClosingDevice;
            if (closeNeeded && (current || this.m_RK3576ShutdownClosingDevice == null)) {
                this.m_RK3576ShutdownClosingDevice = device;
            }
            this.isCameraClosed = true;
        }
        if (!closeNeeded) {
            return;
        }
        closeRK3576TerminalCameraAsync(device);
        Log.i(TAG, "Callback CameraDevice close deferred");
    }

    /**
     * Consumed only when called off the camera thread, so stops the camera thread itself issues
     * during a reopen are never skipped.
     */
    private synchronized boolean consumeRK3576ExternalProducerStopSuppression() {
        Handler handler = this.mBackgroundHandler;
        if (isRK3576Box() && this.m_RK3576SuppressNextExternalProducerStop && (handler == null || Looper.myLooper() != handler.getLooper())) {
            this.m_RK3576SuppressNextExternalProducerStop = false;
            return true;
        }
        return false;
    }

    /**
     * Stores the first deferred stop while camera work is active; endRK3576CameraOperation runs it
     * when the count reaches zero.
     */
    private synchronized boolean deferRK3576BackgroundStopIfCameraWorkActive(Runnable stop) {
        if (this.m_RK3576ActiveCameraOperations == 0) {
            return false;
        }
        if (this.m_RK3576DeferredBackgroundStop == null) {
            this.m_RK3576DeferredBackgroundStop = stop;
            Log.i(TAG, "Background stop deferred until Camera work exits");
        }
        return true;
    }

    private synchronized void beginRK3576CameraOperation() {
        this.m_RK3576ActiveCameraOperations++;
    }

    /**
     * The last exiting operation runs the deferred stop on a new thread, because that stop joins
     * the camera thread and cannot run on it.
     */
    private void endRK3576CameraOperation() {
        Runnable deferred;
        synchronized (this) {
            if (this.m_RK3576ActiveCameraOperations > 0) {
                this.m_RK3576ActiveCameraOperations--;
            }
            deferred = this.m_RK3576ActiveCameraOperations == 0 ? this.m_RK3576DeferredBackgroundStop : null;
            if (deferred != null) {
                this.m_RK3576DeferredBackgroundStop = null;
            }
        }
        if (deferred != null) {
            Log.i(TAG, "Active Camera work exited");
            new Thread(deferred, "HDMI Camera Shutdown").start();
        }
    }

    /**
     * Quits the thread after queued work, joins up to 1 s, and if it is still busy with camera
     * work defers the stop; otherwise forces quit and joins 250 ms more. Handler fields are
     * cleared only if they still refer to this thread.
     */
    private void stopCapturedRK3576BackgroundThread(final HandlerThread thread, final Handler handler) {
        thread.quitSafely();
        if (Thread.currentThread() != thread) {
            try {
                thread.join(1000L);
                if (thread.isAlive()) {
                    if (deferRK3576BackgroundStopIfCameraWorkActive(() -> stopCapturedRK3576BackgroundThread(thread, handler))) {
                        return;
                    }
                    Log.w(TAG, "Graceful Handler stop timed out; forcing quit");
                    thread.quit();
                    thread.join(250L);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        boolean stopped = !thread.isAlive();
        synchronized (this) {
            if (this.mBackgroundThread == thread) {
                this.mBackgroundThread = null;
            }
            if (this.mBackgroundHandler == handler) {
                this.mBackgroundHandler = null;
            }
            this.m_RK3576ClosingDevice = null;
            this.m_RK3576ShutdownClosingDevice = null;
            this.m_RK3576DeferredBackgroundStop = null;
            this.m_RK3576BackgroundStopInProgress = false;
        }
        if (stopped) {
            Log.i(TAG, "Camera background thread stopped");
        } else {
            Log.e(TAG, "Camera background thread did not stop within bounds");
        }
    }

    // Stops the camera thread only after already queued camera callbacks have run.
    private void stopRK3576BackgroundThreadAfterCallbacks() {
        final HandlerThread thread;
        final Handler handler;
        synchronized (this) {
            if (this.m_RK3576BackgroundStopInProgress) {
                return;
            }
            this.m_RK3576BackgroundStopInProgress = true;
            thread = this.mBackgroundThread;
            handler = this.mBackgroundHandler;
        }
        if (thread == null) {
            synchronized (this) {
                this.mBackgroundHandler = null;
                this.m_RK3576BackgroundStopInProgress = false;
                this.m_RK3576ClosingDevice = null;
                this.m_RK3576ShutdownClosingDevice = null;
            }
            return;
        }
        final Runnable stop = () -> stopCapturedRK3576BackgroundThread(thread, handler);
        // On the camera thread itself, the stop is posted behind the current callback and then
        // started on a new thread, since a thread cannot join itself.
        if (handler != null && Looper.myLooper() == handler.getLooper()) {
            if (!handler.post(() -> new Thread(() -> stopRK3576BackgroundThreadWhenCameraWorkExits(stop), "HDMI Camera Shutdown").start())) {
                Log.w(TAG, "Callback barrier unavailable; using bounded fallback");
                new Thread(() -> stopRK3576BackgroundThreadWhenCameraWorkExits(stop), "HDMI Camera Shutdown").start();
                return;
            }
            Log.i(TAG, "Background stop deferred until callback returns");
            return;
        }
        final CountDownLatch ready = new CountDownLatch(1);
        final AtomicBoolean started = new AtomicBoolean(false);
        // The flag lets whichever of the barrier or the fallback runs first start the stop thread,
        // and only once.
        final Runnable startAfterBarrier = () -> {
            if (started.compareAndSet(false, true)) {
                new Thread(() -> stopRK3576BackgroundThreadWhenCameraWorkExits(stop), "HDMI Camera Shutdown").start();
            }
        };
        if (handler != null && handler.post(() -> {
            ready.countDown();
            startAfterBarrier.run();
        })) {
            try {
                // Waits up to 1 s for the barrier; if it has not run yet, the stop still starts
                // when it does.
                if (!ready.await(1000L, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "Callback barrier timed out; stop deferred until callback exit");
                }
                return;
            } catch (InterruptedException interrupt) {
                Thread.currentThread().interrupt();
                Log.w(TAG, "Interrupted while waiting for Camera callback barrier", interrupt);
                return;
            }
        }
        Log.w(TAG, "Callback barrier unavailable; using bounded fallback");
        startAfterBarrier.run();
    }

    private void stopRK3576BackgroundThreadWhenCameraWorkExits(Runnable stop) {
        if (!deferRK3576BackgroundStopIfCameraWorkActive(stop)) {
            stop.run();
        }
    }

    /**
     * Stops media FPS measurement and, off RK3576, runs the RK3566 close. On RK3576 it marks final
     * shutdown, invalidates pending opens, resets reopen state, closes the camera and stops the
     * thread after queued callbacks; audio and timer stop either way.
     */
    public boolean closeHDMIIn() {
        this.m_HDMIisOpen = false;
        this.m_V4l2GaveUp = false;
        if (!isRK3576Box()) {
            this.m_RK3566PreviewStopping = true;
            cancelRK3566PreviewGate();
            this.m_PreviewSurfaceHolder = null;
        }
        StopHdmiInputMeasure();
        if (!isRK3576Box()) {
            return closeRK3566HDMIIn();
        }
        try {
            synchronized (this) {
                this.m_RK3576FinalShutdown = true;
            }
            Log.i(TAG, "Final shutdown requested");
            // The bump makes any in-flight onOpened stale, so it is closed instead of adopted.
            nextRK3576OpenGeneration();
            if (this.m_RK3576TopologyReopenState != RK3576TopologyReopenState.IDLE) {
                Log.w(TAG, "Camera topology change cancelled during shutdown");
            }
            this.m_RK3576TopologyReopenState = RK3576TopologyReopenState.IDLE;
            this.m_RK3576SubmittedEncode = false;
            this.m_RK3576TopologyChangedAfterSubmit = false;
            this.m_RK3576SuppressNextExternalProducerStop = false;
            closeRK3576CameraBeforeBackgroundStop();
            stopRK3576BackgroundThreadAfterCallbacks();
        } finally {
            stopHDMIAudio();
            stopHdmiStatusTimer();
        }
        return true;
    }

    /**
     * Shutdown only forgets the session; closing the device ends the session, so stop and abort
     * are skipped.
     */
    private void clearCurrentSessionForRK3576FinalShutdown() {
        if (claimCurrentRK3576CaptureSession() != null) {
            Log.i(TAG, "Terminal session cleanup skipped stop/abort");
        }
    }

    /**
     * Synchronized so the session and builder are taken and cleared together by only one caller.
     */
    private synchronized CameraCaptureSession claimCurrentRK3576CaptureSession() {
        CameraCaptureSession session = this.cameraCaptureSessions;
        this.cameraCaptureSessions = null;
        this.captureRequestBuilder = null;
        return session;
    }

    /**
     * Stops V4L2, invalidates the generation and cancels recovery, registers a close waiter before
     * closing the device, waits up to 200 ms for onClosed and up to 3 s for any terminal close,
     * closes probe and full-capture readers, then stops the thread. Returns false only if the
     * terminal close wait failed.
     */
    private boolean closeRK3566CameraBeforeBackgroundStop() {
        CameraDevice terminalClosing;
        CountDownLatch terminalClosed;
        HandlerThread thread;
        Handler handler;
        RK3566CloseWaiter waiter;
        stopV4l2Capture();
        boolean cleanupSucceeded = true;
        synchronized (this.m_RK3566CameraLock) {
            this.m_RK3566OpenGeneration++;
            cancelRK3566RecoveryLocked("final_close");
            // The waiter is registered before close so an onClosed arriving immediately still
            // finds it.
            waiter = new RK3566CloseWaiter(this.cameraDevice);
            this.m_RK3566CloseWaiters.add(waiter);
            terminalClosing = this.m_RK3566TerminalClosing;
            terminalClosed = this.m_RK3566TerminalClosed;
            thread = this.mBackgroundThread;
            handler = this.mBackgroundHandler;
        }
        Log.i(TAG, "HDMI lifecycle close begin thread=" + Thread.currentThread().getName() + " device=" + System.identityHashCode(waiter.camera));
        try {
            long cameraCloseStartedAt = SystemClock.elapsedRealtime();
            try {
                if (waiter.camera != null) {
                    waiter.camera.close();
                    synchronized (this.m_RK3566CameraLock) {
                        // A device opened meanwhile is left in place.
                        if (this.cameraDevice == waiter.camera) {
                            this.cameraDevice = null;
                            this.cameraCaptureSessions = null;
                            this.captureRequestBuilder = null;
                        }
                    }
                    Log.d(TAG, "cameraDevice close");
                }
            } finally {
                Log.i(TAG, "HDMI lifecycle step=cameraDevice.close elapsedMs=" + (SystemClock.elapsedRealtime() - cameraCloseStartedAt) + " thread=" + Thread.currentThread().getName());
            }
            long waitStartedAt = SystemClock.elapsedRealtime();
            String closedOutcome = "ok";
            if (waiter.camera == null) {
                closedOutcome = "no_device";
            } else if (Thread.currentThread() == thread) {
                // Waiting on the callback thread would block the onClosed we are waiting for.
                closedOutcome = "skipped_on_callback_thread";
            } else {
                try {
                    // A slow onClosed only changes the logged outcome; the return value depends on
                    // the terminal close wait.
                    if (!waiter.closed.await(200L, TimeUnit.MILLISECONDS)) {
                        closedOutcome = "timeout";
                    }
                } catch (InterruptedException interrupt) {
                    Thread.currentThread().interrupt();
                    closedOutcome = "timeout";
                }
            }
            Log.i(TAG, "HDMI lifecycle step=onClosed.wait elapsedMs=" + (SystemClock.elapsedRealtime() - waitStartedAt) + " outcome=" + closedOutcome + " thread=" + Thread.currentThread().getName());
            if (terminalClosed != null) {
                long ccWaitStartedAt = SystemClock.elapsedRealtime();
                String terminalOutcome;
                if (Thread.currentThread() == thread) {
                    terminalOutcome = "skipped_on_callback_thread";
                } else {
                    terminalOutcome = "ok";
                    try {
                        if (!terminalClosed.await(RK3566_TERMINAL_CLOSE_WAIT_MS, TimeUnit.MILLISECONDS)) {
                            terminalOutcome = "timeout";
                            cleanupSucceeded = false;
                        }
                    } catch (InterruptedException unused) {
                        Thread.currentThread().interrupt();
                        terminalOutcome = "interrupted";
                        cleanupSucceeded = false;
                    }
                }
                String message = "HDMI lifecycle step=terminalClose.wait elapsedMs=" + (SystemClock.elapsedRealtime() - ccWaitStartedAt) + " outcome=" + terminalOutcome + " device=" + System.identityHashCode(terminalClosing) + " thread=" + Thread.currentThread().getName();
                if (cleanupSucceeded) {
                    Log.i(TAG, message);
                } else {
                    Log.w(TAG, message);
                }
            }
        } finally {
            // The waiter is removed in every case so the list does not grow across closes.
            synchronized (this.m_RK3566CameraLock) {
                this.m_RK3566CloseWaiters.remove(waiter);
            }
        }
        long probeStartedAt = SystemClock.elapsedRealtime();
        try {
            // Readers are closed only after the camera close so no live session still writes into
            // them.
            closeProbeReadersAfterFinalCameraClose();
            closeFullCaptureReadersAfterFinalCameraClose();
        } finally {
            ThreadLogger.logWithThreadName(new StringBuilder("HDMI lifecycle step=probeReader.close elapsedMs=").append(SystemClock.elapsedRealtime() - probeStartedAt).append(" thread="), TAG);
        }
        stopRK3566BackgroundThread(thread, handler);
        return cleanupSucceeded;
    }

    /**
     * Quits the thread after queued work and joins for at most 300 ms (not when called on that
     * thread); fields are cleared only if they still refer to it.
     */
    private void stopRK3566BackgroundThread(HandlerThread thread, Handler handler) {
        if (!isRK3576Box()) {
            cancelRK3566PreviewGate();
        }
        long joinStartedAt = SystemClock.elapsedRealtime();
        boolean stopped = true;
        if (thread != null) {
            thread.quitSafely();
            try {
                if (Thread.currentThread() != thread) {
                    thread.join(300L);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                stopped = !thread.isAlive();
                synchronized (this.m_RK3566CameraLock) {
                    if (this.mBackgroundThread == thread) {
                        this.mBackgroundThread = null;
                    }
                    if (this.mBackgroundHandler == handler) {
                        this.mBackgroundHandler = null;
                    }
                }
            }
        }
        String message = "HDMI lifecycle step=background.join elapsedMs=" + (SystemClock.elapsedRealtime() - joinStartedAt) + " outcome=" + (stopped ? "ok" : "timeout") + " thread=" + Thread.currentThread().getName();
        if (stopped) {
            Log.i(TAG, message);
        } else {
            Log.w(TAG, message);
        }
    }

    /**
     * Runs the camera close, then always stops audio and the status timer, logging each step's
     * duration.
     */
    private boolean closeRK3566HDMIIn() {
        long cleanupStartedAt = SystemClock.elapsedRealtime();
        try {
            return closeRK3566CameraBeforeBackgroundStop();
        } finally {
            long audioStartedAt = SystemClock.elapsedRealtime();
            try {
                stopHDMIAudio();
            } finally {
                ThreadLogger.logWithThreadName(new StringBuilder("HDMI lifecycle step=audio.stop elapsedMs=").append(SystemClock.elapsedRealtime() - audioStartedAt).append(" thread="), TAG);
                stopHdmiStatusTimer();
                ThreadLogger.logWithThreadName(new StringBuilder("HDMI lifecycle close end totalMs=").append(SystemClock.elapsedRealtime() - cleanupStartedAt).append(" thread="), TAG);
            }
        }
    }

    /**
     * Forgets the session, closes the probe reader, then hands the current device, or the one
     * still closing for a reopen, to the shutdown slot before closing it.
     */
    private void closeRK3576CameraBeforeBackgroundStop() {
        clearCurrentSessionForRK3576FinalShutdown();
        ImageReader reader = this.m_ImageReader;
        this.m_ImageReader = null;
        this.m_ImageReaderSurface = null;
        if (reader != null) {
            try {
                reader.close();
            } catch (RuntimeException error) {
                Log.w(TAG, "ImageReader close failed during final shutdown", error);
            }
        }
        CameraDevice close;
        synchronized (this) {
            close = this.cameraDevice;
            if (close != null) {
                this.cameraDevice = null;
                this.m_RK3576ShutdownClosingDevice = close;
            } else if (this.m_RK3576ClosingDevice != null) {
                this.m_RK3576ShutdownClosingDevice = this.m_RK3576ClosingDevice;
            }
            this.isCameraClosed = true;
        }
        if (close != null) {
            try {
                close.close();
                Log.i(TAG, "CameraDevice close issued before Handler stop");
            } catch (RuntimeException error) {
                Log.w(TAG, "CameraDevice close failed during final shutdown", error);
            }
        }
    }

    /**
     * Closes a device on a new thread, counted as camera work so the background stop waits for it.
     */
    private void closeRK3576TerminalCameraAsync(final CameraDevice closingDevice) {
        beginRK3576CameraOperation();
        Thread thread = new Thread(() -> {
            try {
                closingDevice.close();
            } catch (RuntimeException closeError) {
                Log.w(TAG, "CameraDevice close failed after terminal callback", closeError);
            } finally {
                endRK3576CameraOperation();
            }
        }, "HDMI Camera Close");
        try {
            thread.start();
        } catch (RuntimeException error) {
            // If the thread cannot start, the operation count is released here because the
            // thread's own finally never runs.
            endRK3576CameraOperation();
            Log.w(TAG, "Unable to defer CameraDevice close after terminal callback", error);
        }
    }

    /**
     * Takes the current and all retired full-capture readers under the list lock and closes them
     * outside it.
     */
    private void closeFullCaptureReadersAfterFinalCameraClose() {
        List<ImageReader> readersToClose;
        synchronized (this.m_RetiredFullCaptureReaders) {
            readersToClose = new ArrayList<>(this.m_RetiredFullCaptureReaders);
            this.m_RetiredFullCaptureReaders.clear();
            if (this.m_FullCaptureReader != null) {
                readersToClose.add(this.m_FullCaptureReader);
            }
            this.m_FullCaptureReader = null;
        }
        for (ImageReader reader : readersToClose) {
            try {
                reader.close();
            } catch (RuntimeException error) {
                Log.w(TAG, "Full-size capture reader close failed: " + error.getMessage());
            }
        }
    }

    /**
     * Stops the current producer: V4L2 outputs are detached, otherwise the Camera2 session is
     * claimed, stopped, aborted, marked closing and closed. On RK3576 a pending suppression may
     * skip it, and the probe reader is closed here.
     */
    public void stopHDMIProducer() {
        if (!isRK3576Box()) {
            cancelRK3566PreviewGate();
        }
        Log.i(TAG, "stopHDMIProducer:");
        HdmiInV4l2Capture v4l2 = this.m_V4l2;
        if (v4l2 != null) {
            v4l2.setOutputs(null, null);
            return;
        }
        if (consumeRK3576ExternalProducerStopSuppression()) {
            return;
        }
        if (isRK3576Box() && this.m_ImageReader != null) {
            try {
                this.m_ImageReader.close();
            } catch (Exception e) {
                Log.w(TAG, "ImageReader close failed: " + e.getMessage());
            }
            this.m_ImageReader = null;
            this.m_ImageReaderSurface = null;
        }
        // After a device close the session is already unusable, so it is left unclaimed.
        if (this.isCameraClosed) {
            Log.w(TAG, "stopHDMIProducer: Camera already marked as closed — skipping");
            return;
        }
        CameraCaptureSession cameraCaptureSessions = this.cameraCaptureSessions;
        this.cameraCaptureSessions = null;
        this.captureRequestBuilder = null;
        if (cameraCaptureSessions == null) {
            Log.w(TAG, "stopHDMIProducer: cameraCaptureSessions already null.");
            return;
        }
        try {
            cameraCaptureSessions.stopRepeating();
            // The 10 ms pauses space the stop, abort and close calls.
            Thread.sleep(10L);
            cameraCaptureSessions.abortCaptures();
            Thread.sleep(10L);
        } catch (CameraAccessException e) {
            Log.w(TAG, "Camera access error during stop: " + e.getMessage());
        } catch (InterruptedException ie) {
            Log.w(TAG, "Interrupted during stopHDMIProducer: " + ie.getMessage());
            Thread.currentThread().interrupt();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Camera already closed, skipping stop: " + e.getMessage());
        } finally {
            // Marked before close so onClosed always finds the entry, even if stop or abort threw.
            markSessionClosing(cameraCaptureSessions);
            try {
                cameraCaptureSessions.close();
            } catch (Exception closeError) {
                Log.w(TAG, "Session close failed: " + closeError.getMessage());
            }
            Log.i(TAG, "previous cameraCaptureSessions close requested.");
        }
    }

    /**
     * Reads the setting once; in RkCamera2App mode open, presence checks and source reads all
     * refuse.
     */
    private HDMIIn() {
        this.m_bHDMIIn_UseRkCamera2App = false;
        this.m_bHDMIIn_UseRkCamera2App = AppSetting.GetDefaultSetting().HDMIIn_UseRkCamera2App();
    }

    /**
     * On the RK3576 box presence comes from the status file; otherwise from HdmiCall.getFormat,
     * whose first two values become the source size and whose third must equal 1. Any read failure
     * counts as absent.
     */
    public boolean CheckHDMIExist() {
        if (this.m_bHDMIIn_UseRkCamera2App) {
            return false;
        }
        if (SdkWrapperIQboardRK3576Box.IsThisModel()) {
            File file = new File(IQBoard_RK3576Box_HDMI_IN_STATUS_PATH);
            if (!file.exists()) {
                return false;
            }
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line = br.readLine();
                if (line == null) {
                    return false;
                }
                String status = line.trim();
                if (!status.equals("1")) {
                    return false;
                }
                // The status file gives no size, so an empty dimension is filled with 1920x1080.
                if (this.m_VideoDimension.isEmpty()) {
                    this.m_VideoDimension.set(0, 0, 1920, 1080);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            int[] info;
            try {
                info = HdmiCall.getFormat();
            } catch (Throwable th) {
                // A failed or short read becomes 0x0 and not present, so the dimension also
                // becomes empty.
                info = new int[]{0, 0, 0};
            }
            if (info == null || info.length < 3) {
                info = new int[]{0, 0, 0};
            }
            this.m_VideoDimension.top = 0;
            this.m_VideoDimension.left = 0;
            this.m_VideoDimension.right = info[0];
            this.m_VideoDimension.bottom = info[1];
            return info[2] == 1;
        }
    }

    /**
     * Thin wrappers over HdmiCall source-change events: failures are logged and turned into
     * neutral results.
     */
    public static void wakeSourceChangeListener() {
        try {
            HdmiCall.wakeEventListener();
        } catch (Throwable th) {
            Log.w(TAG, "wakeSourceChangeListener failed: " + th);
        }
    }

    public static int[] waitSourceChange() {
        try {
            return HdmiCall.waitSourceChange();
        } catch (Throwable th) {
            Log.w(TAG, "waitSourceChange failed: " + th);
            // On failure the first element is -1, which callers can tell from a real event.
            return new int[]{-1, 0, 0, 0};
        }
    }

    public static boolean openSourceChangeListener() {
        try {
            return HdmiCall.openEventListener();
        } catch (Throwable th) {
            Log.w(TAG, "openSourceChangeListener failed: " + th);
            return false;
        }
    }

    public static void closeSourceChangeListener() {
        try {
            HdmiCall.closeEventListener();
        } catch (Throwable th) {
            Log.w(TAG, "closeSourceChangeListener failed: " + th);
        }
    }

    /**
     * Returns the raw format array; RK3576, RkCamera2App mode or any failure yields {0, 0, 0},
     * which recovery reads as no signal.
     */
    public int[] readSourceFormat() {
        if (this.m_bHDMIIn_UseRkCamera2App || isRK3576Box()) {
            return new int[]{0, 0, 0};
        }
        try {
            int[] format = HdmiCall.getFormat();
            if (format != null && format.length >= 3) {
                return format;
            }
        } catch (Throwable th) {
            Log.w(TAG, "readSourceFormat failed: " + th);
        }
        return new int[]{0, 0, 0};
    }

    /**
     * Closes the non-RK3576 camera and audio for a source change while keeping the timer and
     * thread state ready for resumeAfterSourceChange; returns false when not open or not
     * applicable.
     */
    public boolean suspendForSourceChange() {
        if (isRK3576Box() || this.m_bHDMIIn_UseRkCamera2App || !this.m_HDMIisOpen) {
            return false;
        }
        long suspendStartedAt = SystemClock.elapsedRealtime();
        this.m_HDMIisOpen = false;
        this.m_RK3566PreviewStopping = true;
        cancelRK3566PreviewGate();
        StopHdmiInputMeasure();
        try {
            closeRK3566CameraBeforeBackgroundStop();
        } finally {
            stopHDMIAudio();
            ThreadLogger.logWithThreadName(new StringBuilder("HDMI source change: camera suspended totalMs=").append(SystemClock.elapsedRealtime() - suspendStartedAt).append(" thread="), TAG);
        }
        return true;
    }

    /**
     * Reopens only if the session is closed and a status view id is still set, i.e. after a
     * suspend.
     */
    public boolean resumeAfterSourceChange() {
        if (isRK3576Box() || this.m_bHDMIIn_UseRkCamera2App || this.m_HDMIisOpen || this.m_InforViewID == -1) {
            return false;
        }
        Log.i(TAG, "HDMI source change: reopen at " + this.m_VideoDimension.width() + "x" + this.m_VideoDimension.height());
        return openHDMIIn();
    }

    /**
     * Resets RK3566 recovery and starts a new generation, starts measuring, the timer and the
     * camera thread, then tries V4L2 or opens the first camera; audio starts on success. A runtime
     * failure clears the open flag and is rethrown.
     */
    public boolean openHDMIIn() {
        if (this.m_bHDMIIn_UseRkCamera2App) {
            return false;
        }
        if (!isRK3576Box()) {
            cancelRK3566PreviewGate();
            this.m_RK3566PreviewStopping = false;
        }
        int openGeneration = 0;
        if (!isRK3576Box()) {
            synchronized (this.m_RK3566CameraLock) {
                cancelRK3566RecoveryLocked("fresh_open");
                this.m_RK3566RecoveryAttempts = 0;
                this.m_RK3566RecoveryOpenedMs = 0L;
                this.m_RK3566RecoveryLossGeneration = -1;
                this.m_RK3566RecoveryOpenGeneration = -1;
                this.m_RK3566OpenedGeneration = -1;
                // Each fresh open gets a new generation, so callbacks from previous opens are
                // stale.
                this.m_RK3566OpenGeneration++;
                openGeneration = this.m_RK3566OpenGeneration;
            }
        }
        if (isRK3576Box()) {
            synchronized (this) {
                this.m_RK3576FinalShutdown = false;
                this.m_RK3576ShutdownClosingDevice = null;
            }
        }
        Log.i(TAG, "openHDMIIn");
        StartHdmiInputMeasure();
        startHdmiStatusTimer();
        startBackgroundThread();
        // Set after the thread starts and before opening, because open callbacks reject anything
        // while the flag is false.
        this.m_HDMIisOpen = true;
        if (useV4l2Capture()) {
            ensureMediaNodeAccess();
            int[] fit = sourceSize();
            V4l2Listener sink = new V4l2Listener();
            HdmiInV4l2Capture v4l2 = HdmiInV4l2Capture.start(fit[0], fit[1], sink);
            if (v4l2 != null) {
                sink.capture = v4l2;
                this.m_V4l2 = v4l2;
                Log.i(TAG, "openHDMIIn: V4L2 capture " + v4l2.getWidth() + "x" + v4l2.getHeight());
                Handler handler = this.mBackgroundHandler;
                if (handler != null) {
                    // The outputs are applied on the camera thread, as Camera2 sessions are.
                    handler.post(this::createCameraPreview);
                }
                synchronized (this) {
                    if (this.mAudioStream == null) {
                        this.mAudioStream = new HDMIInAudioStream(this.m_Context);
                    }
                    if (!this.mAudioStream.start(2)) {
                        Log.e(TAG, "HDMI audio start rejected; previous workers stopping or cleanup failed");
                    }
                    return true;
                }
            }
            Log.w(TAG, "openHDMIIn: V4L2 capture unavailable, using Camera2");
        }
        CameraManager manager = (CameraManager) this.m_Context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = manager.getCameraIdList();
            // An empty camera list throws ArrayIndexOutOfBoundsException, which the catch below
            // rethrows after clearing the open flag.
            String cameraId = cameraIdList[0];
            this.m_SelectedCameraId = cameraId;
            Log.i(TAG, "cameraId : " + cameraId);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            for (Size s : sizes) {
                Log.d(TAG, "supported stream size: " + s.toString());
            }
            Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
            this.m_JpegOutputSizes = jpegSizes == null ? new Size[0] : jpegSizes;
            // Zero is PackageManager.PERMISSION_GRANTED.
            if (ActivityCompat.checkSelfPermission(this.m_Context, "android.permission.CAMERA") != 0) {
                Log.e(TAG, "openCamera fail. Permission denied.");
                this.m_HDMIisOpen = false;
                return false;
            }
            CameraDevice.StateCallback openCallback = isRK3576Box() ? createRK3576OpenCallback(nextRK3576OpenGeneration(), false) : createRK3566OpenCallback(openGeneration);
            manager.openCamera(cameraId, openCallback, this.mBackgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            this.m_HDMIisOpen = false;
            if (isRK3576Box()) {
                // Bumping the RK3576 generation makes any callback from a failed open stale.
                nextRK3576OpenGeneration();
            }
            e.printStackTrace();
            // The callers roll back on a runtime exception.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            return false;
        }
        Log.i(TAG, "openCamera end");
        synchronized (this) {
            if (this.mAudioStream == null) {
                this.mAudioStream = new HDMIInAudioStream(this.m_Context);
            }
            if (!this.mAudioStream.start(2)) {
                Log.e(TAG, "HDMI audio start rejected; previous workers stopping or cleanup failed");
            }
            return true;
        }
    }

    /**
     * Off RK3576, clearing the view id also stops the preview gate; changing the id resets FPS
     * measurement.
     */
    public void setInforViewID(int viewID) {
        if (!isRK3576Box() && viewID == -1) {
            this.m_RK3566PreviewStopping = true;
            cancelRK3566PreviewGate();
        }
        if (this.m_InforViewID != viewID) {
            StopHdmiInputMeasure();
        }
        this.m_InforViewID = viewID;
    }

    public int getInforViewID() {
        return this.m_InforViewID;
    }

    private void StartHdmiInputMeasure() {
        this.m_HdmiInputFrameCount.set(0);
        this.m_HdmiInputFPS = 0.0f;
        this.m_HdmiInputFPSTimeStart = SystemClock.elapsedRealtimeNanos();
    }

    private void StopHdmiInputMeasure() {
        this.m_HdmiInputFrameCount.set(0);
        this.m_HdmiInputFPS = 0.0f;
        this.m_HdmiInputFPSTimeStart = 0L;
    }

    /**
     * Timer tick: frames counted since the last tick divided by elapsed time. Example: 59 frames
     * over 983,000,000 ns gives about 60.02 fps; an invalid input or a non-finite or negative
     * result publishes 0. A missing start only starts the window.
     */
    private void CheckHdmiInputFPS(boolean hdmiValid) {
        long nowNs = SystemClock.elapsedRealtimeNanos();
        if (this.m_HdmiInputFPSTimeStart == 0) {
            this.m_HdmiInputFPSTimeStart = nowNs;
            this.m_HdmiInputFrameCount.set(0);
            return;
        }
        long durationNs = nowNs - this.m_HdmiInputFPSTimeStart;
        if (durationNs <= 0) {
            this.m_HdmiInputFPSTimeStart = nowNs;
            this.m_HdmiInputFrameCount.set(0);
            return;
        }
        int frameCount = this.m_HdmiInputFrameCount.getAndSet(0);
        this.m_HdmiInputFPSTimeStart = nowNs;
        float fps = (float) (frameCount * 1.0E9 / durationNs);
        if (!hdmiValid || Float.isNaN(fps) || Float.isInfinite(fps) || fps < 0.0f) {
            this.m_HdmiInputFPS = 0.0f;
        } else {
            this.m_HdmiInputFPS = fps;
        }
        PublishHdmiInputStatus();
    }

    /**
     * Publishes FPS and size for the status view; does nothing without a view id and logs
     * failures.
     */
    private void PublishHdmiInputStatus() {
        int viewID = this.m_InforViewID;
        if (viewID < 0) {
            return;
        }
        HashMap<String, Object> requestParam = new HashMap<>();
        HashMap<String, Object> result = new HashMap<>();
        requestParam.put("DisplayViewID", Integer.valueOf(viewID));
        requestParam.put("HDMI_INPUT_FPS", Float.valueOf(this.m_HdmiInputFPS));
        HIDEventSender.putIntPair(this.m_VideoDimension.width(), requestParam, "HDMI_WIDTH", this.m_VideoDimension.height(), "HDMI_HEIGHT");
        try {
            PMOperationManager.defaultOperationManager().ExecSelfOperation("GUIStatusInfoExecutor", "PM_OP_StatusInfo_Update_HDMI_Input_FPS", requestParam, result);
        } catch (Exception ex) {
            Log.w(TAG, "PublishHdmiInputStatus() failed: " + ex.getMessage());
        }
    }

    public boolean Get_Valid() {
        return this.m_hdmiIn_Valid;
    }

    public void Set_Valid(boolean valid) {
        this.m_hdmiIn_Valid = valid;
    }

    /**
     * Turns encoding off, drops V4L2's encode output, and rebuilds without the encode surface: a
     * posted reopen on RK3576, a rebuild 200 ms later elsewhere.
     */
    public void Remove_Encode_Surface() {
        Log.i(TAG, "Remove_Encode_Surface");
        this.m_Encodeing = false;
        HdmiInV4l2Capture v4l2 = this.m_V4l2;
        if (v4l2 != null) {
            v4l2.dropEncode();
        }
        if (this.m_RK3576TopologyReopenState == RK3576TopologyReopenState.WAITING_FOR_SESSION) {
            this.m_RK3576TopologyChangedAfterSubmit = true;
        }
        if (this.m_EncodeSurface != null) {
            Log.i(TAG, "Clearing encode surface reference");
            this.m_EncodeSurface = null;
        }
        if (isRK3576Box()) {
            postRK3576TopologyReopen(true);
            return;
        }
        Handler handler = this.mBackgroundHandler;
        if (handler != null) {
            handler.postDelayed(() -> createCameraPreview(), 200L);
        } else {
            Log.w(TAG, "Background handler is null, cannot recreate preview");
        }
    }

    /**
     * Off RK3576 and off the camera thread, drops the encode surface and waits up to timeoutMs for
     * a session without it to configure. Returns true once one did (or at once for V4L2), false on
     * timeout or when it fell back to Remove_Encode_Surface.
     */
    public boolean removeEncodeSurfaceAndRebuild(long timeoutMs, String who) {
        Handler handler = this.mBackgroundHandler;
        if (isRK3576Box() || handler == null || handler.getLooper() == Looper.myLooper()) {
            Remove_Encode_Surface();
            return false;
        }
        long noEncodeBase;
        synchronized (this.m_SessionConfigLock) {
            // Taken before the rebuild is posted, so only configurations after this call count.
            noEncodeBase = this.m_NoEncodeSessionsConfigured;
        }
        Log.i(TAG, "Remove_Encode_Surface (rebuild without it first): " + who);
        this.m_Encodeing = false;
        this.m_EncodeSurface = null;
        HdmiInV4l2Capture v4l2 = this.m_V4l2;
        if (v4l2 != null) {
            v4l2.dropEncode();
            return true;
        }
        long start = SystemClock.elapsedRealtime();
        if (!handler.post(this::createCameraPreview)) {
            Log.w(TAG, who + ": camera thread gone, cannot rebuild the session");
            return false;
        }
        boolean rebuilt = false;
        try {
            synchronized (this.m_SessionConfigLock) {
                long remaining = timeoutMs;
                // The loop tolerates spurious wakeups and counts from other sessions, recomputing
                // the remaining time from one deadline.
                while (this.m_NoEncodeSessionsConfigured == noEncodeBase && remaining > 0) {
                    this.m_SessionConfigLock.wait(remaining);
                    remaining = (start + timeoutMs) - SystemClock.elapsedRealtime();
                }
                rebuilt = this.m_NoEncodeSessionsConfigured != noEncodeBase;
            }
        } catch (InterruptedException interrupt) {
            Thread.currentThread().interrupt();
        }
        long waited = SystemClock.elapsedRealtime() - start;
        if (rebuilt) {
            Log.i(TAG, who + ": session without the encode surface configured after " + waited + " ms");
        } else {
            Log.w(TAG, who + ": no session without the encode surface configured within " + timeoutMs + " ms, falling back to closing the session");
        }
        return rebuilt;
    }

    /**
     * Under V4L2 with encoding on, a new direct surface is routed at once on the camera thread.
     */
    public void setDirectEncodeSurface(Surface surface) {
        this.m_DirectEncodeSurface = surface;
        Log.i(TAG, "Direct encode surface " + (surface != null ? "set" : "cleared"));
        Handler handler = this.mBackgroundHandler;
        if (this.m_V4l2 != null && this.m_Encodeing && handler != null) {
            handler.post(this::createCameraPreview);
        }
    }

    /**
     * Clears only if the given surface is the current one, so a stale caller cannot remove a newer
     * surface.
     */
    public void clearDirectEncodeSurface(Surface surface) {
        if (surface != null && this.m_DirectEncodeSurface == surface) {
            this.m_DirectEncodeSurface = null;
            HdmiInV4l2Capture v4l2 = this.m_V4l2;
            if (v4l2 != null) {
                v4l2.dropEncode();
            }
            Log.i(TAG, "Direct encode surface cleared");
        }
    }

    public boolean isV4l2Capturing() {
        return this.m_V4l2 != null;
    }

    /**
     * Runs the task on the camera thread and waits up to timeoutMs; on that thread, with no
     * thread, or when posting fails it runs inline.
     */
    private void runOnCameraThreadAndWait(Runnable task, long timeoutMs) {
        Handler handler = this.mBackgroundHandler;
        if (handler == null || handler.getLooper() == Looper.myLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        if (!handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        })) {
            task.run();
            return;
        }
        try {
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "Camera thread did not finish within " + timeoutMs + " ms");
            }
        } catch (InterruptedException interrupt) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Clears the field before stopping so createCameraPreview and stopHDMIProducer fall back to
     * Camera2.
     */
    private void stopV4l2Capture() {
        HdmiInV4l2Capture v4l2 = this.m_V4l2;
        this.m_V4l2 = null;
        if (v4l2 != null) {
            v4l2.stop();
        }
    }

    /**
     * Only the capture still current may trigger the switch; it marks V4L2 as given up and
     * suspends and resumes HDMI through the service at the current source size.
     */
    private void fallBackToCamera2(HdmiInV4l2Capture failed, String reason) {
        if (failed == null || this.m_V4l2 != failed) {
            return;
        }
        this.m_V4l2GaveUp = true;
        Log.e(TAG, "V4L2 capture gave up (" + reason + "): switching this session to Camera2");
        NSSService service = NSSService.GetDefaultNSSService();
        if (service == null) {
            Log.e(TAG, "V4L2 fallback: no NSSService, HDMI-in stays without capture");
            return;
        }
        int[] source = sourceSize();
        boolean suspended = service.SuspendHDMIForSourceChange();
        if (!suspended) {
            Log.w(TAG, "V4L2 fallback: no running HDMI session to switch");
            return;
        }
        boolean reopened = service.ResumeHDMIAfterSourceChange(source[0], source[1]);
        Log.i(TAG, "V4L2 fallback: Camera2 " + (reopened ? "reopened" : "could not be reopened"));
    }

    /**
     * Adds an untargeted JPEG reader at the full source size when the source exceeds 2,073,600
     * pixels, the preview buffer is smaller and the size is a JPEG output size. Example: 3840x2160
     * is 8,294,400 pixels, so it qualifies; 1920x1080 is exactly 2,073,600 and does not.
     */
    private Surface fullCaptureSurface() {
        int[] source = sourceSize();
        long sourcePixels = (long) source[0] * source[1];
        long previewPixels = (long) this.m_HostedPreviewWidth * this.m_HostedPreviewHeight;
        boolean wantFull = sourcePixels > 2073600 && previewPixels < sourcePixels;
        Size[] jpegSizes = this.m_JpegOutputSizes;
        boolean isJpegSize = false;
        for (Size s : jpegSizes) {
            if (s.getWidth() == source[0] && s.getHeight() == source[1]) {
                isJpegSize = true;
                break;
            }
        }
        if (!wantFull || !isJpegSize) {
            return null;
        }
        synchronized (this.m_RetiredFullCaptureReaders) {
            if (this.m_FullCaptureReader != null) {
                // A reader of another size is retired rather than closed, since the running
                // session may still hold its surface.
                if (this.m_FullCaptureReader.getWidth() != source[0] || this.m_FullCaptureReader.getHeight() != source[1]) {
                    this.m_RetiredFullCaptureReaders.add(this.m_FullCaptureReader);
                    this.m_FullCaptureReader = null;
                }
            }
            if (this.m_FullCaptureReader == null) {
                // Format 256 is ImageFormat.JPEG; one image slot suffices because the reader is
                // never a request target.
                this.m_FullCaptureReader = ImageReader.newInstance(source[0], source[1], 256, 1);
                Log.i(TAG, "Full-size capture output " + source[0] + "x" + source[1] + " (untargeted, keeps the HAL from cropping the source)");
            }
            return this.m_FullCaptureReader.getSurface();
        }
    }
}
