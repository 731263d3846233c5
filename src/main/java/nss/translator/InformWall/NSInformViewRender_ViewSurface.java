/*
 * Renders decoded video frames onto a SurfaceView taken from the wall, or onto the wall's own
 * render surface, through a private EGL context that lives on a HandlerThread owned by this
 * instance, and can also re-encode each drawn frame and pass the bitstream to native code.
 * Decoders write into a SurfaceTexture-backed Surface; its frame listener caches the newest frame
 * and draws it, while a watchdog on the helper handler redraws the cached frame when input stalls
 * and publishes render FPS. Encoder configuration is kept as immutable desired-state snapshots
 * with revision and epoch counters, applied by a single reconcile task on the GL owner thread. EGL
 * bring-up and teardown follow a lifecycle state machine with bounded waits, and Dispose hands the
 * SurfaceView back to the wall only when teardown is confirmed on the owner thread, then
 * unregisters and notifies the native binding. Native code reaches instances through a static
 * registry keyed by handle and generation.
 */
package nss.translator.InformWall;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.android.grafika.gles.Texture2dProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import nss.HDMI.ThreadLogger;
import nss.translator.common.PMOperationManager;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameObserver;

/**
 * ViewSurface variant of the renderer.
 *
 * Lifecycle contract:
 * - One Java instance is bound to one native binding (handle/generation).
 * - {@link #Dispose()} is idempotent; after releasing EGL, SurfaceTextureHelper,
 *   Surface and related resources it removes the native registration and sends
 *   NotifyJavaSideReleased().
 */
public class NSInformViewRender_ViewSurface extends NSInformViewRender {
    private static final String TAG = "NSInformViewRender_ViewSurface";
    private static final String RENDERER_TYPE_VIEWSURFACE = "ViewSurface";
    private static final boolean PREVIEW_BUFFER_AT_SOURCE_SIZE = true;

    /**
     * Last fixed-size request sent to the SurfaceHolder. drawFrame reads it on the GL thread to
     * log requested against actual size, and it is cleared when setFixedSize throws so the next
     * resize pass tries again.
     */
    private volatile PreviewBufferRequest previewBufferRequest;
    /**
     * Packed size, width in the high 32 bits and height in the low 32, of the picture area the
     * preview buffer should match; written under eglRenderLock and read on the main looper. For
     * example 1920x1080 packs to (1920L << 32) | 1080; zero means unknown, and fitPreviewBuffer
     * then returns 0 so nothing is requested.
     */
    private volatile long previewSourceSize;
    /**
     * Size from SetVideoAttributes in the same packing; visiblePreviewSize falls back to it when
     * the destination rectangle is not a proper sub-area of the source.
     */
    private long previewConfiguredSize;
    private final Handler previewSizeUi = new Handler(Looper.getMainLooper());
    /**
     * True while one previewResizeTask is queued on the main looper, so a burst of layout and
     * surface callbacks collapses into a single resize pass.
     */
    private final AtomicBoolean previewResizePosted = new AtomicBoolean();
    /**
     * Orders the isDisposed check and the post in schedulePreviewBufferSize against the callback
     * removal in detachPreviewSizing, so no resize task can be queued after detaching.
     */
    private final Object previewSizingLock = new Object();

    /**
     * Listener, the observer it was added to and the initial size task are kept so
     * detachPreviewSizing removes exactly these instances.
     */
    private ViewTreeObserver.OnGlobalLayoutListener previewLayoutListener;
    private ViewTreeObserver previewLayoutObserver;
    private Runnable previewInitialLayoutTask;

    /**
     * Holder that received previewSizeCallback; stays null when GL rendering is off or in the
     * legacy constructor, and detachPreviewSizing removes the callback from it.
     */
    private SurfaceHolder previewSizeHolder;
    /**
     * Written by the holder callbacks on the main thread and read by drawFrame on the GL thread;
     * drawing to the view is skipped while it is false.
     */
    private volatile boolean previewSurfaceAvailable = true;
    /**
     * Bumped on every surface create, change or destroy. drawFrame keeps the last value it saw in
     * previewObservedSerial, which only the GL thread touches, and drops the first frame after
     * each change.
     */
    private volatile int previewSurfaceSerial;
    private int previewObservedSerial;
    /**
     * One-element out arrays reused by eglQuerySurface, so drawFrame allocates nothing per frame
     * to learn the buffer size.
     */
    private final int[] previewEglWidth = new int[1];
    private final int[] previewEglHeight = new int[1];
    /**
     * Inform view id used only in preview buffer log lines; stays -1 unless the ViewSurface
     * constructor sets it.
     */
    private int previewBufferViewId = -1;
    /**
     * Last request and EGL size that were logged; drawFrame logs again only when one of the three
     * changes, not on every frame.
     */
    private PreviewBufferRequest previewLoggedRequest;
    private int previewLoggedWidth;
    private int previewLoggedHeight;
    /**
     * A single Runnable instance, so removeCallbacks in detachPreviewSizing matches what
     * schedulePreviewBufferSize posted.
     */
    private final Runnable previewResizeTask = this::applyPreviewBufferSize;

    /**
     * surfaceCreated and surfaceChanged both mark the surface usable, bump the serial and ask for
     * a resize check, because either can change the buffer size drawFrame must use.
     */
    private final SurfaceHolder.Callback previewSizeCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (isDisposed) {
                return;
            }
            previewSurfaceAvailable = true;
            previewSurfaceSerial++;
            schedulePreviewBufferSize();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (isDisposed) {
                return;
            }
            previewSurfaceAvailable = true;
            previewSurfaceSerial++;
            schedulePreviewBufferSize();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Not gated on isDisposed: the surface is gone whatever the renderer state, and
            // drawFrame must stop drawing to it.
            previewSurfaceAvailable = false;
            previewSurfaceSerial++;
        }
    };

    // 保護 GL/EGL 操作
    private final Object eglRenderLock = new Object();

    // Serializes Dispose and EGL recreation within this instance.
    private final Object eglOperationLock = new Object();

    /**
     * Pairs an instance with the generation it was registered under; sInstances keeps one per
     * handle, so a call carrying an older generation resolves to nothing.
     */
    public static final class NativeRegistration {
        final NSInformViewRender_ViewSurface instance;
        final long generation;

        public NativeRegistration(NSInformViewRender_ViewSurface instance, long generation) {
            this.instance = instance;
            this.generation = generation;
        }
    }

    /**
     * Guarded by the class monitor, since every method that touches it is static synchronized. An
     * entry is replaced only by a strictly newer generation for the same handle and removed only
     * by an exact instance-and-generation match.
     */
    private static final Map<Long, NativeRegistration> sInstances = new HashMap<>();

    // --- Native binding ---
    private volatile long nativeHandle = 0;
    /**
     * Both become nonzero only when registerNativeHandle succeeds. The encoder frame listener
     * delivers only when it reads both as nonzero, and Dispose zeroes them under the instance
     * monitor before teardown starts.
     */
    private volatile long nativeGeneration = 0;
    /**
     * Receives each encoded buffer with its presentation time in microseconds and key-frame flag,
     * addressed by the registered handle and generation.
     */
    private static native void DeliverTranscodedDataAN(
            long handle, long generation, byte[] outBitstream, long timeUs, boolean keyFrame);
    /**
     * Called once by Dispose, after the registry entry is removed.
     */
    private static native void NotifyJavaSideReleased(long handle, long generation);

    /**
     * Surface wrapping the helper's SurfaceTexture; decoders write into it when GL rendering is
     * on. It is created and released only on the GL owner thread.
     */
    private Surface decoderInputSurface = null;
    /**
     * Wrapper returned by GetVideoSurface. cleanupEGLResources nulls it on confirmed teardown, and
     * recreateEGLAndSurfaceTexture reattaches the previous object to the new decoder surface.
     */
    private volatile NSVideoSurface_ViewSurface m_VideoSurface = null;
    /**
     * Window surface the EGL context draws into; in the ViewSurface constructor it is the
     * SurfaceView holder's surface, and init replaces it with whichever valid surface it picked.
     */
    private Surface displaySurface;

    private NSInformView m_InformView = null;
    private NSInformWallRender m_WallRender;

    /**
     * Texture id from the legacy constructor; Stop deletes it once and zeroes it so a second Stop
     * does nothing.
     */
    protected int m_glTextureID = 0;
    private GlRectDrawer drawer;
    /**
     * View EGL context and window surface, created and released on the owner thread; the encoder
     * owner context is created sharing it.
     */
    private EglBase eglBase;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * glHandler and eglOwnerHandler point at the same GL owner handler once init is queued.
     * encoderHandler is set only after a successful init and cleared by invalidateEncoderOwner;
     * glHandler is cleared by Dispose and by confirmed teardown.
     */
    private Handler glHandler;
    private Handler encoderHandler;
    /**
     * useGLRendering picks between drawing through EGL and handing the display surface straight to
     * the video surface; shouldInjectOldFrame gates the stale-frame watchdog and its retries.
     */
    private boolean useGLRendering = true;
    private boolean encoderEnabled = true;
    private boolean shouldInjectOldFrame = true;

    /**
     * Source size, written under eglRenderLock. drawFrame passes it to drawOes and drawAndEncode,
     * and each encoder session is sized from it.
     */
    private int videoSrcWidth = 0;
    private int videoSrcHeight = 0;
    /**
     * Destination rectangle from UpdateVideoAttributes, kept as given.
     */
    private final android.graphics.Rect videoDstRect = new android.graphics.Rect(0, 0, 0, 0);

    /**
     * Fallback viewport size: seeded from the wall render size in the legacy constructor and
     * updated from layout. In ViewSurface mode drawFrame overrides it with the queried EGL surface
     * size.
     */
    private int surfaceViewWidth = 0;
    private int surfaceViewHeight = 0;

    private int lastKnownSurfaceWidth = 0; // tracks last view size to detect changes
    private int lastKnownSurfaceHeight = 0;

    // internal safety flag
    private volatile boolean isDisposed = false;

    /**
     * Encoder of the published session; set and cleared together with publishedEncoder under
     * eglRenderLock, and drawFrame calls it only after isEncoderReady confirms that session is
     * admitted.
     */
    private SimpleSurfaceEncoder surfaceEncoder = null;

    // Transcoding enable flag: default OFF. Caller must explicitly enable transcoding.
    private boolean encodingRequested = false;

    // Last known encoder dims for change detection
    private int lastEncoderWidth = 0;
    private int lastEncoderHeight = 0;

    private SurfaceView surfaceView = null;

    // flags to avoid over-release / native released
    private volatile boolean encoderExternallyReleased = false;

    // Checked before encoder draws; encoder work is skipped while set
    private volatile boolean encoderShuttingDown = false;

    // Small watchdog handler for dispatcher stall detection
    private android.os.Handler watchdogHandler = null;

    // 👇 interval & staleness tuning knobs
    private static final int STALE_FRAME_INTERVAL_MS = 250; // how often to run check
    private static final int FRAME_TIMEOUT_MS = 2000; // when do we consider frame stale

    private static final int STALE_INJECT_LOG_INTERVAL_MS = 5000;

    private static final long RENDER_FPS_WINDOW_NS = 1_000_000_000L; // 1 second

    /**
     * Newest decoded frame, replaced in OnFrame under lastKnownFrameLock; the watchdog redraws it
     * when frames stop arriving.
     */
    private VideoFrame lastKnownFrame = null;
    // Debug: timestamp of last frame arrival
    private long lastFrameTime = 0;
    /**
     * Starts one interval in the past so the first idle injection always logs: at elapsedRealtime
     * 0, 0 - (-5000) = 5000 meets the 5000 ms threshold.
     */
    private long lastIdleInjectLogTimeMs = -STALE_INJECT_LOG_INTERVAL_MS;

    // Number of in-flight encoder draws; a new encoder draw is skipped while one is running.
    private final java.util.concurrent.atomic.AtomicInteger inflightDraws = new java.util.concurrent.atomic.AtomicInteger(
            0);

    /**
     * Guards lastKnownFrame and staleFrameTasks, so caching a frame, retaining it for a task and
     * cancelling tasks never interleave.
     */
    private final Object lastKnownFrameLock = new Object();

    /**
     * Immutable snapshot of what the encoder should be, taken under eglRenderLock. revision
     * changes with each request, stop with each disable or owner invalidation, owner with each GL
     * owner change, and terminal is set once Dispose invalidates. wantsSession needs all four
     * flags right and positive size: requested and enabled at 1280x720 wants a session, at 0x720
     * it does not.
     */
    public static final class EncoderDesired {
        final boolean requested;
        final boolean enabled;
        final int width, height;
        final long revision, stop, owner;
        final boolean terminal;
        public EncoderDesired(boolean requested, boolean enabled, int width, int height, long revision, long stop,
                              long owner, boolean terminal) {
            this.requested = requested;
            this.enabled = enabled;
            this.width = width;
            this.height = height;
            this.revision = revision;
            this.stop = stop;
            this.owner = owner;
            this.terminal = terminal;
        }

        public boolean wantsSession() { return requested && enabled && !terminal && width > 0 && height > 0; }
    }

    /**
     * Recordable EGL context sharing the view context, tied to the GL handler and owner epoch it
     * was created for. destroyAttempted is set before release, so a failed release is never
     * retried; such an owner then blocks new sessions and later teardown attempts.
     */
    public static final class EncoderOwner {
        final EglBase base;
        final android.os.Handler handler;
        final long epoch;
        boolean destroyAttempted;
        public EncoderOwner(EglBase base, android.os.Handler handler, long epoch) {
            this.base = base;
            this.handler = handler;
            this.epoch = epoch;
        }
    }

    /**
     * One encoder instance for one desired request. admitted is read by the frame listener off the
     * lock; retiring marks that a stop began. matches ignores revision, so 1280x720 stays running
     * after an unrelated attribute update, while a change to 1920x1080, a disable or a new owner
     * epoch replaces it.
     */
    public static final class EncoderSession {
        final long id;
        final EncoderDesired request;
        final SimpleSurfaceEncoder encoder = new SimpleSurfaceEncoder(false);
        volatile boolean admitted;
        boolean retiring;
        public EncoderSession(EncoderDesired request, long id) { this.request = request; this.id = id; }
        public boolean matches(EncoderDesired other) {
            return other.wantsSession() && request.owner == other.owner && request.stop == other.stop &&
                    request.width == other.width && request.height == other.height;
        }
    }

    /**
     * Initial snapshot wants no session, so nothing is created until transcoding is enabled and a
     * size is known.
     */
    private volatile EncoderDesired encoderDesired = new EncoderDesired(false, false, 0, 0, 0, 0, 0, false);
    /**
     * encoderOwner and encoderSession are touched only on the GL owner thread, enforced by
     * requireEncoderThread; publishedEncoder is the session currently allowed to receive frames
     * and is switched under eglRenderLock.
     */
    private EncoderOwner encoderOwner;
    private EncoderSession encoderSession;
    private volatile EncoderSession publishedEncoder;
    /**
     * All written under eglRenderLock. encoderRevision grows per request change, encoderStopEpoch
     * per disable or invalidation, encoderOwnerEpoch per owner change, and nextEncoderSession
     * hands out session ids starting at 1.
     */
    private long encoderRevision, encoderStopEpoch, encoderOwnerEpoch, nextEncoderSession;
    /**
     * encoderTerminal is sticky once Dispose invalidates the owner; encoderOwnerReady is true only
     * between a successful EGL init and the next invalidation.
     */
    private boolean encoderTerminal, encoderOwnerReady;
    /**
     * At most one reconcile task exists at a time; it clears this slot itself when it ends, or
     * cancel clears it.
     */
    private EncoderReconcileTask encoderReconcile;
    /**
     * Tasks that still hold a retained frame, so invalidation can cancel them and release their
     * frames.
     */
    private final ArrayList<StaleFrameTask> staleFrameTasks = new ArrayList<>();

    /**
     * Holds one retained frame for one draw on the owner handler. claimed lets exactly one of run
     * or cancel remove the task and release the frame, so the reference taken in injectStaleFrame
     * is released once, whichever happens first.
     */
    public final class StaleFrameTask implements Runnable {
        final Handler handler;
        final long epoch;
        final VideoFrame frame;
        final AtomicBoolean claimed = new AtomicBoolean();
        public StaleFrameTask(Handler handler, long epoch, VideoFrame frame) { this.handler = handler; this.epoch = epoch; this.frame = frame; }
        public void cancel() {
            handler.removeCallbacks(this);
            // removeCallbacks drops a still-queued run; if run already claimed the task, cancel
            // leaves the frame to run's finally.
            if (claimed.compareAndSet(false, true)) { synchronized (lastKnownFrameLock) { staleFrameTasks.remove(this); } frame.release(); }
        }
        @Override public void run() {
            if (!claimed.compareAndSet(false, true)) return;
            synchronized (lastKnownFrameLock) { staleFrameTasks.remove(this); }
            try {
                // Skips the draw if the owner was invalidated or replaced after the task was
                // posted; the finally below still releases the frame.
                synchronized (eglRenderLock) {
                    if (isDisposed || encoderTerminal || !encoderOwnerReady || encoderOwnerEpoch != epoch) return;
                }
                if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
                    Log.e(TAG, "❌ injectStaleFrame(): cached frame is not a TextureBuffer");
                    // A failed injection re-arms the watchdog loop after 500 ms through
                    // repostStaleFrameRetry rather than redrawing here.
                    repostStaleFrameRetry(); return;
                }
                if (drawer == null) {
                    Log.w(TAG, "⚠️ injectStaleFrame(): drawer was null — recreating...");
                    try { drawer = new GlRectDrawer(); }
                    catch (Exception e) { Log.e(TAG, "❌ injectStaleFrame(): drawer recreate failed", e); repostStaleFrameRetry(); return; }
                }
                drawFrame(frame);
            } catch (Exception e) { Log.e(TAG, "❌ Exception during stale frame injection", e); repostStaleFrameRetry(); }
            finally { frame.release(); }
        }
    }

    /**
     * Runs on the GL owner handler for one owner epoch. It applies the latest desired snapshot and
     * loops while the revision moved during that apply, so a request arriving mid-reconcile is not
     * lost. revision records encoderRevision at creation and is used only to decide whether to try
     * again after a rejected post.
     */
    public final class EncoderReconcileTask implements Runnable {
        final Handler handler;
        final long epoch;
        final long revision;
        volatile boolean cancelled;
        public EncoderReconcileTask(Handler handler, long epoch) { this.handler = handler; this.epoch = epoch; this.revision = encoderRevision; }
        /**
         * Marks the task cancelled and frees the slot under eglRenderLock, so
         * scheduleEncoderReconcile can create a replacement, then removes any queued run.
         */
        public void cancel() { synchronized (eglRenderLock) { cancelled = true; if (encoderReconcile == this) encoderReconcile = null; } handler.removeCallbacks(this); }
        @Override public void run() {
            long seenRevision = -1L;
            try {
                // Trace: the task reads revision 5 and reconciles; meanwhile enableTranscoding
                // makes it 6; the check after reconcile sees 6 != 5 and loops once more with the
                // new snapshot. It exits when the revision is unchanged or the owner epoch moved.
                while (true) {
                    EncoderDesired desired; synchronized (eglRenderLock) {
                        if (cancelled || !encoderOwnerReady || encoderOwnerEpoch != epoch || encoderTerminal) return;
                        desired = encoderDesired;
                        seenRevision = desired.revision;
                    }
                    reconcileEncoderOnGlThread(desired, handler);
                    synchronized (eglRenderLock) {
                        if (cancelled || encoderOwnerEpoch != epoch || encoderDesired.revision == seenRevision) return;
                    }
                }
            } finally {
                // If the task left with work outstanding, either the owner epoch changed or the
                // revision moved past what it applied, and the owner is still ready, a fresh task
                // is scheduled; that works because this task has already left the slot.
                boolean reschedule;
                synchronized (eglRenderLock) {
                    if (encoderReconcile == this) encoderReconcile = null;
                    reschedule = !cancelled && encoderOwnerReady && !encoderTerminal &&
                            (encoderOwnerEpoch != epoch || encoderDesired.revision != seenRevision);
                }
                if (reschedule) scheduleEncoderReconcile();
            }
        }
    }

    /**
     * Safely repost staleFrameRunnable with null check.
     * Called when retry failed (frame/drawer/exception).
     * Does nothing if already disposed or watchdogHandler is null.
     */
    private void repostStaleFrameRetry() {
        if (!shouldInjectOldFrame || isDisposed || watchdogHandler == null) {
            // Already disposed or watchdog disabled → don't repost
            return;
        }
        // staleFrameRunnable reposts itself on each run, so this single delayed post restarts the
        // periodic check.
        watchdogHandler.postDelayed(staleFrameRunnable, 500);
        Log.i(TAG, "staleFrameRunnable re-scheduled for retry");
    }

    /**
     * eglInitSucceeded is set by the init task on the GL thread and read by the blocking waiter
     * and registerNativeHandle. renderReady is what IsRenderReady reports and is cleared at the
     * start of every teardown.
     */
    private volatile boolean eglInitSucceeded = false;
    private volatile boolean renderReady = false;
    /**
     * m_RenderFPSCount grows after each successful swap and is folded into m_RenderFPS once per
     * second by CheckRenderFPS, which the watchdog runs; m_MaxRenderFPS keeps the peak since the
     * last StartMeasure or StopMeasure.
     */
    private volatile float m_RenderFPS = 0.0f;
    private volatile float m_MaxRenderFPS = 0.0f;
    private final AtomicInteger m_RenderFPSCount = new AtomicInteger(0);
    private volatile long m_RenderFPSTimeStart = 0;
    private final boolean m_bDirectRender = true;
    /**
     * Display view id is read from m_InformView once by resolveDisplayViewID and cached behind the
     * valid flag.
     */
    private int m_DisplayViewID = -1;
    private boolean m_bDisplayViewIDValid = false;

    /**
     * Registration is tried up to MAX_HANDLE_RETRIES attempts, 100 ms apart. The millisecond
     * bounds cap waits for another caller's teardown (5000), for the owner's teardown (3000), for
     * EGL init (3000) and for joining the GL thread (1000).
     */
    private static final int MAX_HANDLE_RETRIES = 5;
    private static final int RETRY_DELAY_MS = 100;
    private static final int EGL_RELEASING_WAIT_TIMEOUT_MS = 5000;
    private static final int EGL_TEARDOWN_TIMEOUT_MS = 3000;
    private static final int EGL_INIT_TIMEOUT_MS = 3000;
    private static final int EGL_JOIN_TIMEOUT_MS = 1000;

    /**
     * EMPTY to INITIALIZING in beginEglInit, to ACTIVE once init is queued on its owner, to
     * RELEASING when a cleanup claims it, then EMPTY on confirmed teardown or FAILED otherwise.
     * FAILED is final: init and cleanup both refuse it, so a stack that may still hold the window
     * is never replaced.
     */
    public enum EglLifecycle { EMPTY, INITIALIZING, ACTIVE, RELEASING, FAILED }

    /**
     * Guards eglState, eglTeardownLatch, eglLastTeardownSucceeded, eglOwnerHandler and
     * handlerThread.
     */
    private final Object eglLifecycleLock = new Object();
    private EglLifecycle eglState = EglLifecycle.EMPTY;
    /**
     * Counted down when the RELEASING teardown finishes; concurrent cleanups wait on it and then
     * read eglLastTeardownSucceeded as their own result.
     */
    private CountDownLatch eglTeardownLatch;
    private boolean eglLastTeardownSucceeded;
    private android.os.Handler eglOwnerHandler;
    private HandlerThread handlerThread;

    /**
     * Reports the EGL release result from the owner thread before deferred helper cleanup runs, so
     * a waiting caller is released early.
     */
    public interface WindowReleaseCallback { void onReleased(boolean ok); }

    /**
     * Waits until the deadline even when interrupted, then restores the interrupt flag. If
     * interrupted 1000 ms into a 3000 ms wait it resumes for the remaining 2000 ms; at expiry it
     * returns true only if the latch already reached zero.
     */
    private static boolean awaitBounded(CountDownLatch latch, int timeoutMs) {
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        boolean interrupted = false;
        try {
            while (true) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) return latch.getCount() == 0;
                try {
                    if (latch.await(remaining, TimeUnit.MILLISECONDS)) return true;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * runStep logs the failing step and rethrows, aborting init into its catch; runStepTracked
     * below catches any Throwable and returns false, so every teardown step still runs.
     */
    public interface StepBlock { void run() throws Exception; }
    private static void runStep(String name, StepBlock step) throws Exception {
        try { step.run(); }
        catch (Exception e) { Log.e(TAG, "⚠️ Exception during EGL init at step: " + name, e); throw e; }
    }

    private static boolean runStepTracked(String name, StepBlock step) {
        try { step.run(); return true; }
        catch (Throwable t) { Log.e(TAG, "⚠️ Teardown step FAILED (continuing): " + name, t); return false; }
    }

    // === Constructor (OLD / legacy path): no SurfaceView, wall-owned surface ===
    public NSInformViewRender_ViewSurface(Texture2dProgram shaderProgram, int glTextureID,
            NSInformWallRender wallRender) {
        // Legacy path: draws into the wall's render surface and never posts
        // tryRegisterNativeHandle, so such an instance is not registered for native lookup by this
        // constructor.
        super(shaderProgram, glTextureID, wallRender);
        long startMs = SystemClock.elapsedRealtime();

        this.m_glTextureID = glTextureID;
        this.displaySurface = wallRender.GetRenderSurface();
        this.m_WallRender = wallRender;
        Rect wallRect = wallRender.GetWallRect();
        String rectStr = wallRect != null ? wallRect.toShortString() : "null";
        Log.i(TAG, String.format(
                "NSInformViewRender_ViewSurface() — glTextureID=0x%d, wallRender=%s [Wall=%dx%d, Render=%dx%d, Rect=%s]",
                glTextureID, wallRender.toString(), wallRender.m_WallWidth,
                wallRender.m_WallHeight, wallRender.m_RenderWidth,
                wallRender.m_RenderHeight, rectStr));
        // Use the wall render size as the initial view size.
        surfaceViewWidth = m_WallRender.m_RenderWidth;
        surfaceViewHeight = m_WallRender.m_RenderHeight;

        if (useGLRendering) {
            // On failure the partial stack is torn down and the constructor returns with
            // renderReady false and m_VideoSurface null.
            if (!initEGLAndSurfaceTextureHelperBlocking("constructor(Texture2dProgram)")) {
                Log.e(TAG, "❌ EGL init failed — renderer is NOT ready (constructor(Texture2dProgram))");
                if (!cleanupEGLResources("constructor(Texture2dProgram)-failed")) {
                    Log.e(TAG, "❌ partial EGL stack could not be released on its owner thread");
                }
                return;
            }
            // With GL, decoders get decoderInputSurface and frames are redrawn to the window;
            // without it they write to the display surface directly, and readiness then depends
            // only on that surface existing.
            m_VideoSurface = new NSVideoSurface_ViewSurface(4, decoderInputSurface, this);
            renderReady = true;
        } else {
            m_VideoSurface = new NSVideoSurface_ViewSurface(4, displaySurface, this);
            renderReady = (displaySurface != null);
        }
        Log.i(TAG, String.format(
                "NSInformViewRender_ViewSurface() constructor finished in %d ms — m_VideoSurface=%s, renderReady=%b",
                (SystemClock.elapsedRealtime() - startMs), String.valueOf(m_VideoSurface), renderReady));
    }

    // === ViewSurface Constructor: renders into a SurfaceView taken from the wall ===
    public NSInformViewRender_ViewSurface(NSInformWallRender wallRender, long informViewRenderAN) {
        // Creates the inform view for the native pointer, takes a SurfaceView from the wall for
        // that view id, hooks layout and surface callbacks, brings EGL up, then registers with
        // native code from the main looper.
        super(wallRender);
        long startMs = SystemClock.elapsedRealtime();

        // wall rect as a string for logging
        Rect wallRect = wallRender.GetWallRect();
        String rectStr = wallRect != null ? wallRect.toShortString() : "null";
        Log.i(TAG, String.format(
                "NSInformViewRender_ViewSurface() — viewRenderAN=0x%x, wallRender=%s [Wall=%dx%d, Render=%dx%d, Rect=%s]",
                informViewRenderAN, wallRender.toString(), wallRender.m_WallWidth, wallRender.m_WallHeight,
                wallRender.m_RenderWidth, wallRender.m_RenderHeight, rectStr));

        this.m_InformView = new NSInformView(informViewRenderAN, wallRender);
        this.m_WallRender = wallRender;

        // 使用 WallRenderView's Surface
        this.surfaceView = wallRender.AttachSurfaceToView(this.m_InformView.ID());
        // m_InformView is cleared so a later Dispose does not try to detach a view that was never
        // attached.
        if (surfaceView == null) {
            Log.e(TAG, "❌ AttachSurfaceToView returned null for viewId=" + m_InformView.ID()
                    + " — renderer is NOT ready");
            this.m_InformView = null;
            return;
        }
        try {
            previewBufferViewId = m_InformView.ID();
            // Every layout pass requests a resize check, since the preview buffer size depends on
            // the view size; the view size fields update only when positive and changed.
            previewLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isDisposed) {
                        return;
                    }
                    schedulePreviewBufferSize();

                    int width = surfaceView.getWidth();
                    int height = surfaceView.getHeight();

                    // Don't do anything if dimensions are still invalid
                    if (width <= 0 || height <= 0) {
                        Log.w(TAG, "surfaceView dimensions not ready yet (w=" + width + ", h=" + height + ")");
                        return;
                    }

                    // Only update if dimensions changed
                    if (width != lastKnownSurfaceWidth || height != lastKnownSurfaceHeight) {
                        Log.w(TAG, "SurfaceView dimensions changed via onGlobalLayout: " +
                                lastKnownSurfaceWidth + "x" + lastKnownSurfaceHeight +
                                " → " + width + "x" + height);

                        lastKnownSurfaceWidth = width;
                        lastKnownSurfaceHeight = height;
                        surfaceViewWidth = width;
                        surfaceViewHeight = height;
                    }
                }
            };

            previewLayoutObserver = surfaceView.getViewTreeObserver();
            previewLayoutObserver.addOnGlobalLayoutListener(previewLayoutListener);
            if (useGLRendering) {
                previewSizeHolder = surfaceView.getHolder();
                // Seeds availability from the holder's current surface, since surfaceCreated may
                // have fired before the callback was added.
                previewSurfaceAvailable = previewSizeHolder.getSurface().isValid();
                previewSizeHolder.addCallback(previewSizeCallback);
                schedulePreviewBufferSize();
            }

            // Initial post for immediate size capture
            previewInitialLayoutTask = () -> {
                if (isDisposed) {
                    return;
                }
                int width = surfaceView.getWidth();
                int height = surfaceView.getHeight();

                if (width > 0 && height > 0 &&
                        (width != lastKnownSurfaceWidth || height != lastKnownSurfaceHeight)) {
                    Log.w(TAG, "SurfaceView dimensions changed via post: " +
                            lastKnownSurfaceWidth + "x" + lastKnownSurfaceHeight +
                            " → " + width + "x" + height);

                    lastKnownSurfaceWidth = width;
                    lastKnownSurfaceHeight = height;
                    surfaceViewWidth = width;
                    surfaceViewHeight = height;
                }
            };
            previewSizeUi.post(previewInitialLayoutTask);

            // Taken from the holder now; init re-checks validity and picks the holder surface
            // again if it is valid.
            this.displaySurface = surfaceView.getHolder().getSurface();

            if (useGLRendering) {
                if (!initEGLAndSurfaceTextureHelperBlocking("constructor(viewRenderAN)")) {
                    Log.e(TAG, "❌ EGL init failed — renderer is NOT ready (constructor(viewRenderAN))");
                    if (!cleanupEGLResources("constructor(viewRenderAN)-failed")) {
                        Log.e(TAG, "❌ partial EGL stack could not be released on its owner thread");
                    }
                    return;
                }
                m_VideoSurface = new NSVideoSurface_ViewSurface(4, decoderInputSurface, this);
                renderReady = true;

                // Register the native handle from the main looper
                new Handler(Looper.getMainLooper()).post(() -> tryRegisterNativeHandle(1));
            } else {
                m_VideoSurface = new NSVideoSurface_ViewSurface(4, displaySurface, this);
                renderReady = (displaySurface != null);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "❌ constructor(viewRenderAN) threw after taking SurfaceView for viewId="
                    + (m_InformView != null ? m_InformView.ID() : -1) + " — releasing it", e);
            try {
                Dispose();
            } catch (RuntimeException disposeError) {
                Log.e(TAG, "❌ Dispose after constructor failure threw", disposeError);
            }
            throw e;
        }

        Log.i(TAG, String.format(
                "NSInformViewRender_ViewSurface() constructor finished in %d ms — m_VideoSurface=%s, renderReady=%b",
                (SystemClock.elapsedRealtime() - startMs), String.valueOf(m_VideoSurface), renderReady));
    }

    /**
     * Returns the packed size of the displayed area. A rectangle with inclusive edges inside the
     * source wins: source 1920x1080 with (0,0,959,539) gives 960x540. (0,0,1920,1080) fails the
     * bounds check, so a configured 1280x720 is used if it fits the source; with no configured
     * size the source 1920x1080 is returned, and with no source either, 0.
     */
    public static long visiblePreviewSize(int sourceWidth, int sourceHeight, int left,
            int top, int right, int bottom, long configuredSize) {
        if (left >= 0 && top >= 0 && right > left && bottom > top
                && right < sourceWidth && bottom < sourceHeight) {
            long visibleWidth = (long) (right - left + 1);
            long visibleHeight = (long) (bottom - top + 1);
            return (visibleWidth << 32) | (visibleHeight & 0xffffffffL);
        }
        int configuredWidth = (int) (configuredSize >>> 32);
        int configuredHeight = (int) configuredSize;
        if (configuredWidth > 0 && configuredHeight > 0
                && (sourceWidth <= 0 || configuredWidth <= sourceWidth)
                && (sourceHeight <= 0 || configuredHeight <= sourceHeight)) {
            return configuredSize;
        }
        return sourceWidth > 0 && sourceHeight > 0
                ? (((long) sourceWidth) << 32) | (sourceHeight & 0xffffffffL)
                : 0L;
    }

    /**
     * Packed buffer size that fits the source inside the display without upscaling, both sides
     * even and at least 2. Source 1920x1080 on a 960x1080 view: scale min(1, 0.5, 1.0) = 0.5,
     * giving 960x540. Source 640x480 on a 1920x1080 view keeps 640x480. Any side below 2 returns
     * 0.
     */
    public static long fitPreviewBuffer(int sourceWidth, int sourceHeight,
            int displayWidth, int displayHeight) {
        if (sourceWidth < 2 || sourceHeight < 2 || displayWidth < 2 || displayHeight < 2) {
            return 0L;
        }
        double scale = Math.min(1d, Math.min(displayWidth / (double) sourceWidth,
                displayHeight / (double) sourceHeight));
        // & ~1 clears the low bit, so 1001x601 at scale 1 becomes 1000x600.
        int width = Math.max(2, ((int) Math.floor(sourceWidth * scale)) & ~1);
        int height = Math.max(2, ((int) Math.floor(sourceHeight * scale)) & ~1);
        return (((long) width) << 32) | (height & 0xffffffffL);
    }

    /**
     * No-op without a SurfaceView or GL rendering. The compare-and-set allows only one queued
     * task; if the post is rejected the flag is reset so a later trigger can post again.
     */
    private void schedulePreviewBufferSize() {
        if (surfaceView == null || !useGLRendering) {
            return;
        }
        synchronized (previewSizingLock) {
            if (isDisposed) {
                return;
            }
            if (previewResizePosted.compareAndSet(false, true)
                    && !previewSizeUi.post(previewResizeTask)) {
                previewResizePosted.set(false);
            }
        }
    }

    /**
     * Runs on the main looper. The flag is cleared first, so a trigger arriving while this runs
     * queues another pass instead of being lost.
     */
    private void applyPreviewBufferSize() {
        previewResizePosted.set(false);

        if (surfaceView == null || !useGLRendering || isDisposed) {
            return;
        }

        long sourceSize = previewSourceSize;
        int sourceWidth = (int) (sourceSize >>> 32);
        int sourceHeight = (int) sourceSize;
        int displayWidth = surfaceView.getWidth();
        int displayHeight = surfaceView.getHeight();
        long bufferSize = fitPreviewBuffer(sourceWidth, sourceHeight,
                displayWidth, displayHeight);
        // Zero means the source size is unknown or the view is not laid out yet; a later layout or
        // attribute update retries.
        if (bufferSize == 0L) {
            return;
        }

        // Same source and view size as the last request: setFixedSize is not called again.
        PreviewBufferRequest current = previewBufferRequest;
        if (current != null && current.matches(sourceWidth, sourceHeight,
                displayWidth, displayHeight)) {
            return;
        }

        PreviewBufferRequest request = new PreviewBufferRequest(sourceWidth, sourceHeight,
                displayWidth, displayHeight,
                (int) (bufferSize >>> 32), (int) bufferSize);
        previewBufferRequest = request;
        try {
            // The holder allocates buffers of this size; the resulting surfaceChanged bumps the
            // serial, and drawFrame then reads the new size from EGL.
            surfaceView.getHolder().setFixedSize(request.width, request.height);
        } catch (RuntimeException e) {
            previewBufferRequest = null;
            Log.e(TAG, "[PreviewBuffer] request failed view=" + previewBufferViewId, e);
        }
    }

    /**
     * Records the inputs, source size and view frame size, with the buffer size computed from
     * them; matches compares only the inputs.
     */
    public static final class PreviewBufferRequest {
        final int sourceWidth;
        final int sourceHeight;
        final int frameWidth;
        final int frameHeight;
        final int width;
        final int height;

        public PreviewBufferRequest(int sourceWidth, int sourceHeight, int frameWidth,
                int frameHeight, int width, int height) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.width = width;
            this.height = height;
        }

        public boolean matches(int sourceW, int sourceH, int frameW, int frameH) {
            return sourceWidth == sourceW && sourceHeight == sourceH
                    && frameWidth == frameW && frameHeight == frameH;
        }
    }

    /**
     * Requires the exact generation: with handle H registered at generation 3, getInstance(H, 2)
     * and getInstance(H, 4) both return null.
     */
    public static synchronized NSInformViewRender_ViewSurface getInstance(long handle, long generation) {
        NativeRegistration registration = sInstances.get(handle);
        return registration != null && registration.generation == generation
                ? registration.instance
                : null;
    }

    public static synchronized int getRegisteredCount() {
        return sInstances.size();
    }

    /**
     * Sends current and peak FPS with the view id to the status executor; an error from the
     * operation manager is logged and the update dropped. Nothing is sent until a display view id
     * is known.
     */
    private void PublishRenderStatus() {
        if (!resolveDisplayViewID()) {
            return;
        }

        HashMap<String, Object> inParam = new HashMap<>();
        HashMap<String, Object> outParam = new HashMap<>();
        inParam.put("DisplayViewID", m_DisplayViewID);
        inParam.put("RENDER_FPS", m_RenderFPS);
        inParam.put("RENDER_FPS_MAX", m_MaxRenderFPS);
        inParam.put("RENDERER_TYPE", RENDERER_TYPE_VIEWSURFACE);
        inParam.put("DIRECT_RENDER", Boolean.TRUE);

        try {
            PMOperationManager.defaultOperationManager().ExecSelfOperation(
                    "GUIStatusInfoExecutor",
                    "PM_OP_StatusInfo_Update_View_Render_FPS",
                    inParam,
                    outParam);
        } catch (Exception e) {
            Log.w(TAG, "PublishRenderStatus() failed: " + e.getMessage());
        }
    }

    /**
     * StartMeasure runs at each EGL init; StopMeasure at each teardown zeroes the start time, so
     * the next CheckRenderFPS seeds a fresh window.
     */
    private void StartMeasure() {
        m_RenderFPSCount.set(0);
        m_RenderFPS = 0.0f;
        m_MaxRenderFPS = 0.0f;
        m_RenderFPSTimeStart = SystemClock.elapsedRealtimeNanos();
    }

    private void StopMeasure() {
        m_RenderFPSCount.set(0);
        m_RenderFPS = 0.0f;
        m_MaxRenderFPS = 0.0f;
        m_RenderFPSTimeStart = 0L;
    }

    private void AddRenderedFrameCount() {
        m_RenderFPSCount.incrementAndGet();
    }

    /**
     * Called every watchdog tick, it recomputes FPS only once a full second has passed. 45 frames
     * over 1.5e9 ns give 45 * 1e9 / 1.5e9 = 30 fps. A zero start seeds the window; a non-positive
     * elapsed time restarts it.
     */
    private void CheckRenderFPS() {
        long nowTime = SystemClock.elapsedRealtimeNanos();
        if (m_RenderFPSTimeStart == 0) {
            m_RenderFPSTimeStart = nowTime;
            m_RenderFPSCount.set(0);
            return;
        }

        long elapsedTime = nowTime - m_RenderFPSTimeStart;
        if (elapsedTime <= 0) {
            m_RenderFPSTimeStart = nowTime;
            m_RenderFPSCount.set(0);
            return;
        }

        if (elapsedTime < RENDER_FPS_WINDOW_NS) {
            return;
        }

        // getAndSet takes the count and zeroes it in one step, so frames counted after this read
        // go into the next window.
        int internalCount = m_RenderFPSCount.getAndSet(0);
        m_RenderFPSTimeStart = nowTime;
        m_RenderFPS = (float) (internalCount * 1_000_000_000d / elapsedTime);

        if (m_RenderFPS > m_MaxRenderFPS) {
            m_MaxRenderFPS = m_RenderFPS;
        }

        PublishRenderStatus();
    }

    /**
     * Caches the id after the first success; while the view is absent or ID() throws, it returns
     * false and is tried again next call.
     */
    private boolean resolveDisplayViewID() {
        if (m_bDisplayViewIDValid) {
            return true;
        }

        if (m_InformView == null) {
            return false;
        }

        try {
            m_DisplayViewID = m_InformView.ID();
            m_bDisplayViewIDValid = true;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "resolveDisplayViewID() failed: " + e.getMessage());
            return false;
        }
    }

    public float GetRenderFPS() {
        return m_RenderFPS;
    }

    public float GetMaxRenderFPS() {
        return m_MaxRenderFPS;
    }

    /**
     * Fixed reporting values: the same type string used in status updates, and direct rendering
     * always reported as true.
     */
    public String GetRendererType() {
        return RENDERER_TYPE_VIEWSURFACE;
    }

    public boolean IsDirectRender() {
        return true;
    }

    /**
     * Copies the list under the lock and cancels outside it, because cancel takes the lock again
     * to remove itself.
     */
    private void cancelStaleFrameTasks() {
        StaleFrameTask[] pending;
        synchronized (lastKnownFrameLock) {
            pending = staleFrameTasks.toArray(new StaleFrameTask[0]);
        }
        for (StaleFrameTask task : pending) task.cancel();
    }

    /**
     * Moves every epoch forward and drops the published session, so queued reconcile and
     * stale-frame tasks for the old owner exit and drawFrame stops encoding at once. terminal is
     * ORed in and never cleared, which makes the Dispose path final.
     */
    private void invalidateEncoderOwner(boolean terminal) {
        EncoderReconcileTask pendingReconcile;
        synchronized (eglRenderLock) {
            encoderTerminal |= terminal;
            encoderOwnerReady = false;
            encoderHandler = null;
            encoderOwnerEpoch++;
            encoderStopEpoch++;
            encoderRevision++;
            if (publishedEncoder != null) publishedEncoder.admitted = false;
            publishedEncoder = null;
            surfaceEncoder = null;
            snapshotEncoderDesired();
            pendingReconcile = encoderReconcile;
        }
        if (pendingReconcile != null) pendingReconcile.cancel();
        cancelStaleFrameTasks();
    }

    /**
     * Callers hold eglRenderLock. A published session that no longer matches is unpublished right
     * away, so drawFrame stops feeding an encoder of the wrong size or stop epoch before the GL
     * thread gets to stop it.
     */
    private void snapshotEncoderDesired() {
        encoderDesired = new EncoderDesired(encodingRequested, encoderEnabled, videoSrcWidth, videoSrcHeight,
                encoderRevision, encoderStopEpoch, encoderOwnerEpoch, encoderTerminal);
        if (publishedEncoder != null && !publishedEncoder.matches(encoderDesired)) {
            publishedEncoder.admitted = false;
            publishedEncoder = null;
            surfaceEncoder = null;
        }
    }

    /**
     * Creates the single reconcile task for the current owner epoch. With the owner not ready or
     * its thread dead it only logs; the request stays in encoderDesired and the post-init
     * scheduleEncoderReconcile picks it up.
     */
    private void scheduleEncoderReconcile() {
        EncoderReconcileTask task;
        synchronized (eglRenderLock) {
            if (encoderTerminal || encoderReconcile != null) return;
            if (!encoderOwnerReady || encoderHandler == null || !encoderHandler.getLooper().getThread().isAlive()) {
                if (encoderDesired.requested) Log.w(TAG, "encoder reconcile deferred reason=GL owner unavailable");
                else if (encoderDesired.stop != 0 && !encoderTerminal)
                    Log.w(TAG, "enableTranscoding(false): no GL thread — skipping deferred encoder release");
                return;
            }
            task = new EncoderReconcileTask(encoderHandler, encoderOwnerEpoch);
            encoderReconcile = task;
        }
        // Rejected post: the task is cancelled, and if the revision moved since it was created,
        // another attempt is made.
        if (!task.handler.post(task)) {
            Log.w(TAG, "WARN encoder reconcile deferred reason=GL post rejected");
            task.cancel();
            if (encoderDesired.revision != task.revision) scheduleEncoderReconcile();
        } else if (task.cancelled) task.handler.removeCallbacks(task);
    }

    /**
     * Encoder EGL objects belong to the GL owner thread; calling from elsewhere throws instead of
     * touching them.
     */
    private void requireEncoderThread(android.os.Handler handler) {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("Encoder resources require their owner GL thread");
        }
    }

    /**
     * Stops the session, then releases the owner context once. Returns false when the session stop
     * is unconfirmed or a release was already attempted, and releaseEglOnOwnerThread then
     * withholds the whole EGL teardown.
     */
    private boolean retireEncoderOwnerOnGlThread(String reason) {
        EncoderOwner owner = encoderOwner;
        if (owner == null) return true;
        requireEncoderThread(owner.handler);
        if (!stopEncoderSession(reason)) return false;
        if (owner.destroyAttempted) return false;
        try {
            // Makes the view context current before releasing the shared encoder context; a
            // failure is logged and the release still goes ahead.
            if (eglBase != null && eglBase.hasSurface()) eglBase.makeCurrent();
        } catch (RuntimeException e) {
            Log.w(TAG, "WARN binding view context before encoder owner release failed; continuing", e);
        }
        owner.destroyAttempted = true;
        try {
            owner.base.release();
            encoderOwner = null;
            Log.i(TAG, "encoder owner destroyed epoch=" + owner.epoch + " reason=" + reason);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "WARN encoder owner cleanup unconfirmed epoch=" + owner.epoch, e);
            return false;
        }
    }

    /**
     * Unpublishes the session under the lock first so drawFrame stops using it, then releases the
     * encoder on the owner thread. encoderSession is cleared only when the encoder reports its
     * release complete; otherwise false is returned and the session stays for a later attempt.
     */
    private boolean stopEncoderSession(String reason) {
        EncoderSession session = encoderSession;
        if (session == null) return true;
        requireEncoderThread(encoderOwner.handler);
        synchronized (eglRenderLock) {
            session.admitted = false;
            if (publishedEncoder == session) {
                publishedEncoder = null;
                surfaceEncoder = null;
            }
        }
        if (!session.retiring) {
            session.retiring = true;
            if ("dispose".equals(reason)) Log.i(TAG, "Releasing encoder");
            Log.i(TAG, "Waiting for inflight encoder jobs to finish...");
        }
        try {
            if (eglBase != null && eglBase.hasSurface()) eglBase.makeCurrent();
        } catch (RuntimeException e) {
            Log.w(TAG, "WARN binding view context before encoder session release failed; continuing", e);
        }
        try { session.encoder.release(); }
        catch (RuntimeException e) { Log.w(TAG, "WARN encoder session release failed", e); }
        if (!session.encoder.isReleaseComplete()) {
            Log.w(TAG, "WARN encoder session cleanup incomplete epoch=" + session.request.owner +
                    " session=" + session.id + " reason=" + reason);
            return false;
        }
        encoderSession = null;
        Log.i(TAG, "encoder session stopped epoch=" + session.request.owner +
                " session=" + session.id + " reason=" + reason);
        Log.i(TAG, "Encoder released safely after GL fence");
        return true;
    }

    /**
     * A session may receive frames only while admitted, still the published one and still matching
     * the newest desired snapshot.
     */
    private boolean admitsEncoder(EncoderSession session) {
        return session != null && session.admitted && publishedEncoder == session &&
                session.matches(encoderDesired);
    }

    /**
     * Brings the encoder to the desired state on the owner thread: stop a mismatched or retiring
     * session, return if no session is wanted, create the owner context lazily, then start and
     * publish a new session.
     */
    private void reconcileEncoderOnGlThread(EncoderDesired desired, android.os.Handler handler) {
        requireEncoderThread(handler);
        // An owner from an older epoch whose release was never confirmed blocks new sessions
        // rather than being replaced.
        if (encoderOwner != null && encoderOwner.epoch != desired.owner) {
            Log.w(TAG, "WARN encoder reconcile skipped reason=old owner cleanup unconfirmed");
            return;
        }
        if (encoderSession != null && !encoderSession.matches(desired) || encoderSession != null && encoderSession.retiring) {
            if (!stopEncoderSession(desired.wantsSession() ? "resize" : "disable")) return;
        }
        if (!desired.wantsSession()) {
            if (desired.requested && !desired.terminal && (desired.width <= 0 || desired.height <= 0)) {
                Log.i(TAG, "⚠️ Encoder init skipped due to invalid dimensions: cur=" + desired.width + "x" +
                        desired.height + ", validDims=false");
            }
            return;
        }
        if (encoderSession != null) {
            Log.i(TAG, "⚠️ Encoder init skipped: dimsMatch=true (cur=" + desired.width + "x" + desired.height +
                    ", last=" + lastEncoderWidth + "x" + lastEncoderHeight + "), validDims=true, encoder=yes, encodingRequested=true");
            return;
        }
        long start = SystemClock.elapsedRealtime();
        boolean published = false;
        try {
            if (encoderOwner == null) {
                // Shares the view context so the encoder can sample the same OES texture;
                // CONFIG_RECORDABLE selects a configuration usable for a codec input surface.
                EglBase base = EglBase.create(eglBase.getEglBaseContext(), EglBase.CONFIG_RECORDABLE);
                encoderOwner = new EncoderOwner(base, handler, desired.owner);
                Log.i(TAG, "encoder owner created epoch=" + desired.owner + " in " + (SystemClock.elapsedRealtime() - start));
            }
            if (encoderOwner.destroyAttempted) {
                Log.w(TAG, "WARN encoder reconcile skipped reason=owner cleanup unconfirmed");
                return;
            }
            // Identity check: a newer snapshot replaced this one, so nothing is started; the
            // reconcile loop sees the moved revision and runs again.
            if (encoderDesired != desired) {
                return;
            }
            EncoderSession session = new EncoderSession(desired, ++nextEncoderSession);
            encoderSession = session;
            // Encoded output reaches native code only while this session is admitted and a binding
            // is registered.
            session.encoder.setFrameListener((buffer, ptsUs, keyFrame) -> {
                if (admitsEncoder(session)) {
                    long handle = nativeHandle;
                    long generation = nativeGeneration;
                    if (handle != 0 && generation != 0 && buffer != null) {
                        DeliverTranscodedDataAN(handle, generation, buffer, ptsUs, keyFrame);
                    }
                }
            });
            // The session borrows the owner's context rather than creating its own, so retiring
            // the owner releases the shared context once.
            session.encoder.initEncoderWithBorrowedEglBase(desired.width, desired.height, encoderOwner.base);
            // Published only if the request is still the current one and the owner is still live;
            // otherwise the new encoder is stopped at once.
            synchronized (eglRenderLock) {
                published = encoderDesired == desired && encoderOwnerReady && !encoderTerminal;
                if (published) {
                    session.admitted = true;
                    surfaceEncoder = session.encoder;
                    publishedEncoder = session;
                    encoderExternallyReleased = false;
                    lastEncoderWidth = desired.width;
                    lastEncoderHeight = desired.height;
                }
            }
            if (published) {
                Log.i(TAG, "Encoder (re)initialized with " + desired.width + "x" + desired.height);
                Log.i(TAG, "encoder session started epoch=" + desired.owner +
                        " session=" + session.id + " " + desired.width + "x" + desired.height +
                        " in " + (SystemClock.elapsedRealtime() - start));
                // Redraws the cached frame so the new encoder gets a picture without waiting for
                // the next decoded frame.
                injectStaleFrame("publish");
            } else {
                Log.i(TAG, "encoder reconcile skipped reason=request superseded during init");
                stopEncoderSession("failed");
            }
        } catch (Exception e) {
            Log.w(TAG, "WARN encoder owner creation or session initialization failed", e);
            Log.e(TAG, "❌ Failed to (re)initialize encoder", e);
            stopEncoderSession("failed");
        } finally {
            // Encoder setup may leave another context current; the view context is made current
            // again for the next draw.
            try {
                if (eglBase != null && eglBase.hasSurface()) eglBase.makeCurrent();
            } catch (RuntimeException e) {
                Log.w(TAG, "WARN restoring view context after reconcile failed", e);
            }
        }
    }

    /**
     * Ready only when the published session is admitted and the view EGL surface exists for
     * drawAndEncode.
     */
    private boolean isEncoderReady() {
        return admitsEncoder(publishedEncoder) && eglBase != null && eglBase.hasSurface();
    }

    private final Runnable staleFrameRunnable = new Runnable() {
        /**
         * Executed periodically every 250ms.
         * If no new frame has been received for too long (>2sec),
         * inject the last known good frame to keep the display alive.
         */
        @Override
        public void run() {
            CheckRenderFPS();
            long now = System.currentTimeMillis();
            // With the last frame at 10000 ms, a tick at 12250 ms sees 2250 > 2000 and injects;
            // each later tick injects again until a new frame arrives.
            boolean needInject = lastKnownFrame != null && (now - lastFrameTime > FRAME_TIMEOUT_MS);

            android.os.Handler wh = watchdogHandler; // local copy
            if (needInject && wh != null) {
                // Injection runs as its own message on the same handler, so a failure there does
                // not stop this loop from reposting.
                wh.post(() -> {
                    try {
                        injectStaleFrame("idle");
                    } catch (Exception e) {
                        Log.e(TAG, "injectStaleFrame() threw exception: " + e.getMessage(), e);
                    }
                });
            }

            // Keeps looping every 250 ms until Dispose removes it or the handler is cleared at
            // teardown.
            if (wh != null) {
                wh.postDelayed(this, STALE_FRAME_INTERVAL_MS); // continue looping
            } else {
                Log.w(TAG, "injectStaleFrame() watchdogHandler is null when trying to re-post");
            }
        }
    };

    /**
     * Drops the cache's reference under the lock, so a concurrent OnFrame or injectStaleFrame sees
     * either the old frame or null.
     */
    private void releaseLastKnownFrame() {
        synchronized (lastKnownFrameLock) {
            if (lastKnownFrame != null) {
                lastKnownFrame.release();
                lastKnownFrame = null;
                Log.i(TAG, "lastKnownFrame released");
            }
        }
    }

    /**
     * Re-posts the cached last frame ({@code lastKnownFrame}) to the encoder's GL
     * owner thread so the display and encoder keep receiving frames while no new
     * frame arrives. The frame is retained for the posted task, which releases it
     * when it runs or is cancelled.
     */
    private void injectStaleFrame(String reason) {
        android.os.Handler handler;
        long epoch;
        synchronized (eglRenderLock) {
            if (encoderTerminal || !encoderOwnerReady || encoderHandler == null) return;
            handler = encoderHandler;
            epoch = encoderOwnerEpoch;
        }
        StaleFrameTask task;
        synchronized (lastKnownFrameLock) {
            if (lastKnownFrame == null) return;
            // Takes an extra reference owned by the task; the task releases it when it runs or is
            // cancelled.
            lastKnownFrame.retain();
            task = new StaleFrameTask(handler, epoch, lastKnownFrame);
            staleFrameTasks.add(task);
        }
        // The owner may have changed between the first check and now; posting only under the same
        // epoch keeps a task from reaching a retired owner.
        synchronized (eglRenderLock) {
            if (!encoderTerminal && encoderOwnerReady && encoderOwnerEpoch == epoch) {
                if (handler.post(task)) {
                    long now = SystemClock.elapsedRealtime();
                    if (!"idle".equals(reason) || now - lastIdleInjectLogTimeMs >= STALE_INJECT_LOG_INTERVAL_MS) {
                        if ("idle".equals(reason)) lastIdleInjectLogTimeMs = now;
                        EncoderSession session = publishedEncoder;
                        Log.i(TAG, "stale inject reason=" + reason + " epoch=" + epoch +
                                " session=" + (session == null ? 0 : session.id) +
                                " frameAgeMs=" + (System.currentTimeMillis() - lastFrameTime));
                    }
                    return;
                }
                Log.w(TAG, "WARN stale frame post rejected");
            }
        }
        // Rejected or stale: cancel removes the task and releases the reference taken above.
        task.cancel();
    }

    @Override
    public boolean RenderUpdate(float[] pImg) {
        return false;
    }

    @Override
    public NSVideoSurface GetVideoSurface() {
        // Logs the surface state and returns the wrapper, which is null after a failed init or a
        // confirmed teardown.
        if (m_VideoSurface != null && m_VideoSurface.GetSurface() != null) {
            Log.i(TAG, String.format("GetVideoSurface: hashCode=%d, surface=%s, isValid=%b",
                    m_VideoSurface.hashCode(), String.valueOf(m_VideoSurface),
                    m_VideoSurface.GetSurface().isValid()));
        } else {
            Log.w(TAG, "GetVideoSurface: m_VideoSurface is null or has no surface (" + m_VideoSurface + ")");
        }
        return m_VideoSurface;
    }

    @Override
    public void EnableRendering(boolean bEnable) {
        // Stub
    }

    @Override
    public boolean Render(float[] pImg, boolean bFastRendering) {

        return false;
    }

    @Override
    public boolean IsRenderReady() {
        // Set after EGL init or direct-surface setup succeeds; cleared at the start of any
        // teardown.
        return renderReady;
    }

    @Override
    public int GetState() {
        return 0;
    }

    @Override
    public boolean SetInputServiceType(int json) {
        Log.i(TAG, "SetInputServiceType called with: " + json);
        return false;
    }

    public void SetVideoAttributes(VideoSetting videoSetting) {
        // Null settings are ignored. The size becomes both the configured and the current preview
        // source size, and a new encoder snapshot is taken before reconcile and resize are
        // scheduled outside the lock.
        if (videoSetting == null) {
            Log.w(TAG, "⚠️ SetVideoAttributes called with null setting");
            return;
        }
        Log.i(TAG, String.format("SetVideoAttributes: %dx%d", videoSetting.Width, videoSetting.Height));
        synchronized (eglRenderLock) {
            videoSrcWidth = videoSetting.Width;
            videoSrcHeight = videoSetting.Height;
            previewConfiguredSize = videoSrcWidth > 0 && videoSrcHeight > 0
                    ? (((long) videoSrcWidth) << 32) | (videoSrcHeight & 0xffffffffL) : 0L;
            previewSourceSize = previewConfiguredSize; encoderRevision++; snapshotEncoderDesired();
        }
        scheduleEncoderReconcile();
        schedulePreviewBufferSize();
    }

    public void UpdateVideoAttributes(int videoSrcWidth, int videoSrcHeight, int videoDstPixelRect_Left,
            int videoDstPixelRect_Top, int videoDstPixelRect_Right, int videoDstPixelRect_Bottom) {

        // The visible preview size is derived from the destination rectangle with the configured
        // size as fallback, and the encoder snapshot is refreshed in the same critical section so
        // both see one consistent source size.
        synchronized (eglRenderLock) {
            this.videoSrcWidth = videoSrcWidth;
            this.videoSrcHeight = videoSrcHeight;
            previewSourceSize = visiblePreviewSize(videoSrcWidth, videoSrcHeight,
                    videoDstPixelRect_Left, videoDstPixelRect_Top, videoDstPixelRect_Right,
                    videoDstPixelRect_Bottom, previewConfiguredSize); videoDstRect.set(videoDstPixelRect_Left, videoDstPixelRect_Top, videoDstPixelRect_Right, videoDstPixelRect_Bottom); encoderRevision++; snapshotEncoderDesired();
        }

        Log.i(TAG, "UpdateVideoAttributes: " + videoSrcWidth + "x" + videoSrcHeight + " rect: [" + videoDstPixelRect_Left
                + "," + videoDstPixelRect_Top + "," + videoDstPixelRect_Right + "," + videoDstPixelRect_Bottom + "]");
        scheduleEncoderReconcile();
        schedulePreviewBufferSize();
    }

    @Override
    public boolean Stop() {
        ThreadLogger.logWithThreadName(new StringBuilder("Stop() called on thread: "), TAG);
        if (m_glTextureID != 0) {
            Log.i(TAG, "Deleting GL texture ID: " + m_glTextureID);
            GLES20.glDeleteTextures(1, new int[] { m_glTextureID }, 0);
            m_glTextureID = 0;
        }
        return true;
    }

    /**
     * Ignored after Dispose. Disabling bumps the stop epoch, so a running session stops matching
     * and is unpublished right away; enabling only records the wish, and reconcile starts a
     * session once a size is known.
     */
    public void enableTranscoding(boolean enable) {
        Log.i(TAG, "enableTranscoding(enable=" + enable + ")");
        synchronized (eglRenderLock) {
            if (encoderTerminal) return;
            encodingRequested = enable; encoderEnabled = enable; if (!enable) encoderStopEpoch++;
            encoderRevision++; snapshotEncoderDesired();
        }
        scheduleEncoderReconcile();
    }

    /**
     * Holding eglOperationLock keeps Dispose out for the whole cycle. The old wrapper is captured
     * first because confirmed teardown nulls m_VideoSurface; re-init is attempted only after
     * teardown is confirmed, so a window still held by the old stack is never reused.
     */
    private boolean recreateEGLAndSurfaceTexture() {
        synchronized (eglOperationLock) {
            long startMs = SystemClock.elapsedRealtime();

            Log.i(TAG, "recreateEGLAndSurfaceTexture() on thread: " + Thread.currentThread().getName());

            synchronized (this) {
                if (isDisposed) {
                    Log.w(TAG, "recreateEGLAndSurfaceTexture(): already disposed — not re-initialising");
                    return false;
                }
            }

            NSVideoSurface_ViewSurface old = m_VideoSurface;
            if (!cleanupEGLResources("recreateEGLAndSurfaceTexture()")) {
                Log.e(TAG, "❌ recreateEGLAndSurfaceTexture(): teardown was not confirmed on the owner thread — refusing to re-initialise EGL on a surface the old stack may still hold");
                return false;
            }
            if (!initEGLAndSurfaceTextureHelperBlocking("recreateEGLAndSurfaceTexture")) {
                Log.e(TAG, "❌ EGL re-init failed — cleaning the partial new stack before returning");
                if (!cleanupEGLResources("recreateEGLAndSurfaceTexture()-failed-init")) {
                    Log.e(TAG, "❌ Partial re-init cleanup was not confirmed; renderer remains fail-closed");
                }
                return false;
            }
            if (old != null) {
                // Reattaching the old wrapper to the new decoder surface lets holders of the
                // previous GetVideoSurface result keep using the same object.
                old.replaceSurface(decoderInputSurface);
                m_VideoSurface = old;
            } else {
                m_VideoSurface = new NSVideoSurface_ViewSurface(4, decoderInputSurface, this);
            }
            renderReady = true;
            // Registration restarts at attempt 2, so at most four attempts follow a recreate.
            new Handler(Looper.getMainLooper()).post(() -> tryRegisterNativeHandle(2));
            Log.i(TAG, "recreateEGLAndSurfaceTexture completed in "
                    + (SystemClock.elapsedRealtime() - startMs) + " ms — m_VideoSurface=" + m_VideoSurface);
            return true;
        }
    }

    /**
     * Native entry point: resolves the exact handle and generation, and returns false when that
     * binding is no longer registered.
     */
    public static boolean RecreateEGLAndSurfaceTexture(long handle, long generation) {
        var instance = getInstance(handle, generation);
        if (instance == null) {
            Log.w(TAG, String.format(
                    "⚠️ No NSInformViewRender_ViewSurface instance for binding 0x%x/%d for RecreateEGLAndSurfaceTexture",
                    handle, generation));
            return false;
        }
        return instance.recreateEGLAndSurfaceTexture();
    }

    public static void SetTranscodingEnabled(long handle, long generation, boolean enable) {
        var instance = getInstance(handle, generation);
        if (instance != null) {
            instance.enableTranscoding(enable);
            return;
        }

        Log.w(TAG, String.format(
                "⚠️ No NSInformViewRender_ViewSurface instance for binding 0x%x/%d for SetTranscodingEnabled",
                handle, generation));
    }

    /**
     * Only an EMPTY stack may start initialising; FAILED and every other state refuse, so one
     * instance never owns two EGL stacks.
     */
    private boolean beginEglInit(String reason) {
        synchronized (eglLifecycleLock) {
            if (eglState != EglLifecycle.EMPTY) {
                Log.e(TAG, "❌ EGL init refused (" + reason + ") — state=" + eglState
                        + (eglState == EglLifecycle.FAILED
                                ? ": a previous teardown did not complete, the EGL stack may still hold the surface"
                                : ": the EGL stack is not EMPTY"));
                return false;
            }
            eglState = EglLifecycle.INITIALIZING;
            return true;
        }
    }

    private String currentEglState() {
        synchronized (eglLifecycleLock) {
            return eglState.name();
        }
    }

    /**
     * Picks the window surface, starts a fresh HandlerThread and queues the EGL bring-up on it.
     * Ownership is recorded under eglLifecycleLock only while the state is still INITIALIZING; the
     * latch is counted down on every path so the blocking caller never waits for a task that was
     * not queued.
     */
    private void initEGLAndSurfaceTextureHelper(CountDownLatch latch) {
        StartMeasure();
        final Surface surface;
        long startMs = SystemClock.elapsedRealtime();
        boolean decoderSurfaceValid = displaySurface != null && displaySurface.isValid();
        SurfaceHolder holder = (surfaceView != null) ? surfaceView.getHolder() : null;
        Surface holderSurface = (holder != null) ? holder.getSurface() : null;
        boolean holderSurfaceValid = holderSurface != null && holderSurface.isValid();
        boolean sameSurfaceUsed = (displaySurface != null && displaySurface == holderSurface);
        // With a SurfaceView only its holder surface is accepted; otherwise the wall surface is
        // used if valid. With neither, init logs and reports failure.
        if (surfaceView != null) {
            surface = holderSurfaceValid ? holderSurface : null;
        } else {
            surface = decoderSurfaceValid ? displaySurface : null;
        }
        if (surface != null)
            displaySurface = surface;
        // A new thread per init, so a recreated stack never shares an owner with the one just torn
        // down.
        HandlerThread localThread = new HandlerThread("SurfaceTextureHelperHandlerThread");
        localThread.start();
        android.os.Handler localGlHandler = new android.os.Handler(localThread.getLooper());
        Runnable initializationTask = () -> {
            try {
                boolean willCreateEglSurface = (surface != null && surface.isValid());
                Log.i(TAG, "cachedValid=" + decoderSurfaceValid
                        + ", holderValid=" + holderSurfaceValid
                        + ", sameObject=" + sameSurfaceUsed
                        + ", attemptedEglCreate=" + willCreateEglSurface);
                if (willCreateEglSurface) {
                    runStep("Create EglBase",
                            () -> eglBase = EglBase.create(null, EglBase.CONFIG_RGBA));
                    runStep("Create EGL surface",
                            () -> eglBase.createSurface(surface));
                    runStep("Make EGL current",
                            () -> eglBase.makeCurrent());
                    runStep("Create SurfaceTextureHelper",
                            () -> {
                                surfaceTextureHelper = SurfaceTextureHelper.create(
                                        "SurfaceTextureHelperHandlerThread",
                                        eglBase.getEglBaseContext(),
                                        localGlHandler);
                                // The watchdog runs on the helper's handler, so stale-frame checks
                                // and redraws share its thread.
                                watchdogHandler = surfaceTextureHelper.getHandler();
                            });
                    runStep("Configure SurfaceTextureHelper", () -> {
                        surfaceTextureHelper.setMode(SurfaceTextureHelper.Mode.LISTENER);
                        surfaceTextureHelper.setAutoRelease(true);
                        surfaceTextureHelper.setTextureSize(
                                m_WallRender.m_WallWidth, m_WallRender.m_RenderHeight);
                    });
                    runStep("Create decoderInputSurface",
                            () -> decoderInputSurface = new Surface(surfaceTextureHelper.getSurfaceTexture()));
                    runStep("Initialize GlRectDrawer",
                            () -> drawer = new GlRectDrawer());
                    runStep("Start SurfaceTextureHelper listening",
                            () -> surfaceTextureHelper.startListening(new VideoFrameObserver() {
                                @Override
                                public void OnFrame(VideoFrame frame) {
                                    // Caches this frame and draws it under the references taken
                                    // here; the previous cached frame is released first under the
                                    // same lock the watchdog uses to retain it.
                                    lastFrameTime = System.currentTimeMillis();
                                    // Release the previously cached frame before caching this one
                                    synchronized (lastKnownFrameLock) {
                                        if (lastKnownFrame != null) {
                                            lastKnownFrame.release();
                                            lastKnownFrame = null;
                                        }
                                        frame.retain();
                                        lastKnownFrame = frame; // cache latest frame
                                        lastKnownFrame.retain();
                                    }
                                    try {
                                        drawFrame(frame);
                                    } finally {
                                        frame.release();
                                        frame.release();
                                    }
                                }

                                @Override
                                public int GetMode() {
                                    return 0;
                                }

                                @Override
                                public void OnFrameAvailable() {
                                }
                            }));

                    runStep("Start stale frame watchdog", () -> {
                        if (!shouldInjectOldFrame || watchdogHandler == null) {
                            Log.w(TAG, "❌ watchdogHandler is null or stale frame injection disabled");
                        } else {
                            Log.i(TAG, "Posting staleFrameRunnable watchdog from EGL init");
                            watchdogHandler.postDelayed(staleFrameRunnable, FRAME_TIMEOUT_MS);
                        }
                    });
                    // Success requires the decoder surface, which is what callers hand to
                    // decoders.
                    eglInitSucceeded = (decoderInputSurface != null);
                } else {
                    Log.e(TAG,
                            "❌ No valid display surface — skipped EGL surface creation (lifecycle-aware continuation may be required later)");
                }
            } catch (Exception e) {
                eglInitSucceeded = false;
                Log.e(TAG, "⚠️ Exception during EGL init", e);
            } finally {
                // The encoder owner goes live only if init succeeded and the state is still
                // ACTIVE; a concurrent cleanup has already moved it to RELEASING, and the encoder
                // is then not set up on a stack being torn down.
                synchronized (eglLifecycleLock) {
                    if (eglInitSucceeded && eglState == EglLifecycle.ACTIVE) {
                        synchronized (eglRenderLock) {
                            if (!encoderTerminal) { encoderHandler = localGlHandler; encoderOwnerReady = true;
                                encoderOwnerEpoch++; encoderRevision++; snapshotEncoderDesired(); }
                        }
                    }
                }
                // Always scheduled and counted down, so the waiter returns and any pending encoder
                // request is retried when the owner is ready.
                scheduleEncoderReconcile(); latch.countDown();
                long elapsedMs = SystemClock.elapsedRealtime() - startMs;
                Log.i(TAG, String.format(
                        "EGL + SurfaceTextureHelper init finished in %d ms: "
                                + "success=%b, resolution=%dx%d, "
                                + "decoderInputSurface=%s (hash=%s), thread=%s",
                        elapsedMs, eglInitSucceeded, m_WallRender.m_WallWidth, m_WallRender.m_RenderHeight,
                        decoderInputSurface,
                        decoderInputSurface != null ? decoderInputSurface.hashCode() : "null",
                        Thread.currentThread().getName()));
            }
        };
        boolean claimed;
        boolean queued = false;
        // The post and the move to ACTIVE happen under the lifecycle lock, so a cleanup sees
        // either INITIALIZING with no owner, which this method then abandons, or ACTIVE with the
        // owner fields set.
        synchronized (eglLifecycleLock) {
            claimed = eglState == EglLifecycle.INITIALIZING;
            if (claimed) {
                queued = localGlHandler.post(initializationTask);
                if (queued) {
                    handlerThread = localThread;
                    glHandler = localGlHandler;
                    eglOwnerHandler = localGlHandler;
                    eglInitSucceeded = false;
                    eglState = EglLifecycle.ACTIVE;
                } else {
                    // The GL thread never ran the initialisation; nothing is bound.
                    eglState = EglLifecycle.EMPTY;
                }
            }
        }
        if (claimed && queued) {
            Log.i(TAG, "EGL init queued — caller=" + Thread.currentThread().getName()
                    + ", glOwner=" + localThread.getName() + "#" + localThread.getId());
            return;
        }
        if (!claimed) {
            Log.e(TAG, "❌ EGL init abandoned — the lifecycle was claimed by a concurrent teardown (state="
                    + currentEglState() + "); discarding the fresh GL thread");
        } else {
            Log.e(TAG, "❌ EGL init failed — could not queue initialisation on "
                    + localThread.getName() + " (looper already quit); discarding the GL thread");
        }
        // Abandoned thread: asked to quit and joined for up to 1000 ms; a thread still alive is
        // only logged.
        localThread.quitSafely();
        try {
            localThread.join(EGL_JOIN_TIMEOUT_MS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        if (localThread.isAlive()) {
            Log.w(TAG, "⚠️ abandoned GL thread " + localThread.getName() + " still alive after "
                    + EGL_JOIN_TIMEOUT_MS + " ms");
        }
        latch.countDown();
    }

    /**
     * Waits up to 3000 ms for the queued init. On failure or timeout the state is left as it is,
     * so the caller must run cleanupEGLResources to tear down whatever was built.
     */
    private boolean initEGLAndSurfaceTextureHelperBlocking(String reason) {
        long startMs = SystemClock.elapsedRealtime();
        if (!beginEglInit(reason)) {
            return false;
        }

        CountDownLatch latch = new CountDownLatch(1);
        initEGLAndSurfaceTextureHelper(latch);

        boolean completed;
        try {
            completed = latch.await(EGL_INIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "❌ EGL init interrupted (" + reason + ")", e);
            return false;
        }

        // A timed-out latch counts as failure even if the GL thread finishes later.
        boolean resultSuccess = completed
                && eglInitSucceeded
                && decoderInputSurface != null;
        if (!resultSuccess) {
            Log.w(TAG, "EGL init did not complete (" + reason + ") — state=" + currentEglState()
                    + ", partial stack must still be torn down");
        }

        long elapsedMs = SystemClock.elapsedRealtime() - startMs;
        String msg = "EGL init result=" + (resultSuccess ? "SUCCESS" : "FAILED")
                + " (" + reason + ")"
                + ", latch=" + (completed ? "completed" : "TIMEOUT")
                + ", eglInitSucceeded=" + eglInitSucceeded
                + ", decoderInputSurface=" + (decoderInputSurface != null)
                + ", elapsedMs=" + elapsedMs
                + ", caller=" + Thread.currentThread().getName();
        if (resultSuccess) {
            Log.i(TAG, msg);
        } else {
            Log.e(TAG, msg);
        }
        return resultSuccess;
    }

    /**
     * The instance monitor is shared with Dispose, which sets isDisposed and captures the binding
     * under it, so a registration either lands before Dispose and is unregistered by it, or sees
     * isDisposed and refuses. Fields are written only after the registry accepts the pair.
     */
    public synchronized boolean registerNativeHandle(NSVideoSurface_ViewSurface vs, long handle, long generation) {
        synchronized (eglLifecycleLock) {
            if (isDisposed || !renderReady || vs == null || vs != m_VideoSurface
                    || handle == 0 || generation == 0
                    || (useGLRendering && (eglState != EglLifecycle.ACTIVE || !eglInitSucceeded))) {
                return false;
            }
            if (registerNativeInstance(handle, generation, this)) {
                nativeGeneration = generation;
                nativeHandle = handle;
                return true;
            }
            return false;
        }
    }

    /**
     * Runs on the main looper. Stops when disposed or already registered; otherwise registers once
     * the video surface reports a nonzero handle and generation. Attempts 1 to 5 span about 400
     * ms, since attempt 5 does not schedule another; the retry is posted after leaving the
     * monitor.
     */
    private void tryRegisterNativeHandle(int attempt) {
        boolean shouldRetry = false;

        // Atomic gate is released before retry post/scheduling.
        synchronized (this) {
            if (isDisposed) {
                Log.i(TAG, "tryRegisterNativeHandle(" + attempt
                        + "): renderer already disposed — self-cancelling, no registration and no further retry");
                return;
            }
            if (!(nativeHandle == 0 || nativeGeneration == 0)) {
                return;
            }

            NSVideoSurface_ViewSurface vs = m_VideoSurface;
            if (vs != null) {
                long handle = vs.getNativeHandle();
                long generation = vs.getNativeGeneration();
                if (handle != 0 && generation != 0) {
                    registerNativeHandle(vs, handle, generation);
                    return;
                }
                else {
                    shouldRetry = attempt < MAX_HANDLE_RETRIES;
                    if (!shouldRetry) {
                        Log.w(TAG, "⚠️ Failed to register nativeHandle after retries");
                        return;
                    }
                }
            } else {
                Log.w(TAG, "⚠️ Failed to register nativeHandle: m_VideoSurface == null");
                return;
            }
        }

        if (shouldRetry) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> tryRegisterNativeHandle(attempt + 1),
                    RETRY_DELAY_MS);
        }
    }

    /**
     * Same instance and generation again returns true without change. For handle H at generation
     * 3, generation 4 replaces the entry, while 3 from another instance or 2 is refused as stale.
     */
    public static synchronized boolean registerNativeInstance(long handle, long generation,
                                                              NSInformViewRender_ViewSurface instance) {
        NativeRegistration existing = sInstances.get(handle);
        if (existing != null) {
            if (existing.generation == generation && existing.instance == instance) {
                return true;
            }
            if (existing.generation >= generation) {
                Log.w(TAG, String.format(
                        "Ignoring stale registration 0x%x/%d; current generation=%d",
                        handle, generation, existing.generation));
                return false;
            }
        }

        sInstances.put(handle, new NativeRegistration(instance, generation));
        Log.i(TAG, String.format("registerNativeInstance 0x%x/%d → %s", handle, generation, instance));
        return true;
    }

    /**
     * Removes the entry only on an exact match, so a Dispose for an older generation cannot remove
     * a newer registration.
     */
    public static synchronized boolean unregisterNativeInstance(long handle, long generation,
                                                                NSInformViewRender_ViewSurface instance) {
        NativeRegistration existing = sInstances.get(handle);
        if (existing != null && existing.instance == instance && existing.generation == generation) {
            sInstances.remove(handle);
            Log.i(TAG, String.format("Unregistered 0x%x/%d (%s)", handle, generation, instance));
            return true;
        }
        Log.w(TAG, String.format("Ignoring stale unregister 0x%x/%d", handle, generation));
        return false;
    }

    /**
     * Draws a decoded or stale frame to the view surface and, when an encoder
     * session is published, into the encoder as well.
     *
     * @param frame decoded frame
     */
    private void drawFrame(VideoFrame frame) {
        // Everything runs under eglRenderLock, so decoded frames, stale redraws and attribute or
        // encoder updates never interleave with a draw. The view is drawn and swapped first; the
        // encoder is fed only afterwards.
        synchronized (eglRenderLock) {
            // Skip if instance is being disposed or EGL state partially invalid
            if (isDisposed || eglBase == null || !eglBase.hasSurface() || drawer == null) {
                Log.w(TAG, "⚠️ drawFrame(): Skipped — EGL or drawer invalid or disposed");
                return;
            }
            // Defensive check: verify EGL context exists
            android.opengl.EGLContext ctx = android.opengl.EGL14.eglGetCurrentContext();
            // No current context on this thread: the context is made current for the next frame
            // and this frame is skipped.
            if (ctx == android.opengl.EGL14.EGL_NO_CONTEXT) {
                Log.w(TAG, "⚠️ drawFrame(): EGL NO_CONTEXT — Will SKIP this time.");
                eglBase.makeCurrent();
                // Check for EGL errors on this thread
                int error = android.opengl.EGL14.eglGetError();
                Log.w(TAG,
                        "after makeCurrent: ctx=" + android.opengl.EGL14.eglGetCurrentContext() +
                                " error=0x" + Integer.toHexString(error));
                return;
            }

            // Refresh view size dynamically if windowed
            if (surfaceViewWidth <= 0 || surfaceViewHeight <= 0) {
                if (surfaceView == null) {
                    Log.w(TAG, "⚠️ mSurfaceView is null — skipping draw.");
                    return;
                }
                if (surfaceView.getHolder() == null) {
                    Log.w(TAG, "⚠️ SurfaceHolder is null — skipping draw.");
                    return;
                }
                int curWidth = surfaceView.getWidth();
                int curHeight = surfaceView.getHeight();
                if (curWidth <= 0 || curHeight <= 0) {
                    Log.w(TAG, "⚠️ Still invalid surfaceView size, skipping draw frame.");
                    return;
                }
                surfaceViewWidth = curWidth;
                surfaceViewHeight = curHeight;
                Log.i(TAG, "Retrieved surfaceView size on-demand: " + surfaceViewWidth + "x" + surfaceViewHeight);
            }

            // ✅ Make EGL current — after display/surface ready and valid
            try {
                eglBase.makeCurrent();
            } catch (RuntimeException e) {
                Log.e(TAG, "⚠️ eglBase.makeCurrent() failed — EGL surface/context might be released", e);
                return;
            }

            // ✅ Set viewport after makeCurrent()
            int surfaceWidth = surfaceViewWidth;
            int surfaceHeight = surfaceViewHeight;
            if (surfaceView != null) {
                // In SurfaceView mode, drawing waits for a live surface and skips exactly one
                // frame after each surface change.
                if (!previewSurfaceAvailable) {
                    return;
                }
                int serial = previewSurfaceSerial;
                if (serial != previewObservedSerial) {
                    previewObservedSerial = serial;
                    return; // surface was recreated or changed; skip one frame
                }
                // Uses the actual size of the current draw surface rather than the view size,
                // because setFixedSize can make the buffer smaller than the view.
                android.opengl.EGLDisplay display = android.opengl.EGL14.eglGetCurrentDisplay();
                android.opengl.EGLSurface writeSurface = android.opengl.EGL14.eglGetCurrentSurface(
                        android.opengl.EGL14.EGL_DRAW);
                if (!android.opengl.EGL14.eglQuerySurface(display, writeSurface,
                        android.opengl.EGL14.EGL_WIDTH, previewEglWidth, 0)
                        || !android.opengl.EGL14.eglQuerySurface(display, writeSurface,
                        android.opengl.EGL14.EGL_HEIGHT, previewEglHeight, 0)) {
                    return; // size of the current EGL_DRAW surface is unknown
                }
                surfaceWidth = previewEglWidth[0];
                surfaceHeight = previewEglHeight[0];
                if (surfaceWidth < 2 || surfaceHeight < 2) {
                    return;
                }
                // Logs only when the request or actual size changes; settled is true once the EGL
                // buffer equals the requested size.
                PreviewBufferRequest request = previewBufferRequest;
                if (request != null && (request != previewLoggedRequest
                        || surfaceWidth != previewLoggedWidth
                        || surfaceHeight != previewLoggedHeight)) {
                    previewLoggedRequest = request;
                    previewLoggedWidth = surfaceWidth;
                    previewLoggedHeight = surfaceHeight;
                    Log.i(TAG, "[PreviewBuffer] view=" + previewBufferViewId
                            + " source=" + request.sourceWidth + "x" + request.sourceHeight
                            + " displayFrame=" + request.frameWidth + "x" + request.frameHeight
                            + " requested=" + request.width + "x" + request.height
                            + " actualEgl="
                            + surfaceWidth + "x" + surfaceHeight
                            + " settled="
                            + (surfaceWidth == request.width && surfaceHeight == request.height));
                }
            }
            // The viewport covers the whole buffer; drawOes below is given the same size and the
            // source size.
            android.opengl.GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

            // Clear background each draw
            android.opengl.GLES20.glClearColor(0f, 0f, 0f, 1f);
            android.opengl.GLES20.glClear(android.opengl.GLES20.GL_COLOR_BUFFER_BIT);

            // Extract texture buffer and transform matrix
            VideoFrame.Buffer buffer = frame.getBuffer();
            // Only OES texture buffers can be drawn by drawOes; other buffer kinds are skipped
            // without a swap.
            if (!(buffer instanceof VideoFrame.TextureBuffer)) {
                Log.w(TAG, "⚠️ Non-texture buffer");
                return;
            }
            VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) buffer;
            if (textureBuffer.getType() != VideoFrame.TextureBuffer.Type.OES) {
                Log.w(TAG, "⚠️ Non-OES texture buffer");
                return;
            }

            // Capture current video source resolution at time of frame
            int currentVideoWidth = this.videoSrcWidth;
            int currentVideoHeight = this.videoSrcHeight;

            // Render frame to screen
            try {
                android.graphics.Matrix texMatrix = textureBuffer.getTransformMatrix();
                drawer.drawOes(
                        textureBuffer.getTextureId(),
                        RendererCommon.convertMatrixFromAndroidGraphicsMatrix(texMatrix),
                        currentVideoWidth,
                        currentVideoHeight,
                        0, 0,
                        surfaceWidth,
                        surfaceHeight);
            } catch (Exception e) {
                Log.e(TAG, "⚠️ drawer.drawOes() failed", e);
                return;
            }

            try {
                // A failed swap skips the frame count and the encoder path.
                eglBase.swapBuffers();
            } catch (RuntimeException e) {
                Log.e(TAG, "⚠️ eglBase.swapBuffers() failed — EGL surface/context might be released", e);
                return;
            }

            AddRenderedFrameCount();

            // Encoding happens only with an admitted, published session; with a draw already in
            // flight this frame is not encoded.
            if (!encoderEnabled || encoderExternallyReleased || !isEncoderReady())
                return;
            if (inflightDraws.get() > 0 || encoderShuttingDown) {
                Log.w(TAG, "⚠️ drawFrame: encoder busy (inflight=" + inflightDraws.get() + ")");
                return;
            }

            // Increment inflight counter so other code can detect active draws.
            inflightDraws.incrementAndGet();
            try {
                // Ensure this thread's EGL context is current before using GL calls.
                try {
                    eglBase.makeCurrent();
                } catch (RuntimeException e) {
                    Log.e(TAG, "❌ drawFrame: makeCurrent() failed before encode", e);
                    return;
                }
                if (android.opengl.EGL14.eglGetCurrentContext() != android.opengl.EGL14.EGL_NO_CONTEXT) {
                    surfaceEncoder.drawAndEncode(
                            textureBuffer.getTextureId(),
                            RendererCommon.convertMatrixFromAndroidGraphicsMatrix(
                                    textureBuffer.getTransformMatrix()),
                            videoSrcWidth,
                            videoSrcHeight,
                            drawer);
                } else {
                    Log.e(TAG, "❌ No EGL context current — skipping drawAndEncode()");
                }

            } catch (Exception enc) {
                Log.e(TAG, "⚠️ surfaceEncoder.drawAndEncode() failed", enc);
            } finally {
                // Always restore the view context.
                try {
                    eglBase.makeCurrent();
                } catch (RuntimeException restoreError) {
                    // The view context could not be restored; un-admitting the session stops its
                    // output and makes isEncoderReady false for later frames.
                    if (publishedEncoder != null) publishedEncoder.admitted = false;
                    Log.w(TAG, "WARN restoring view context after encoder draw failed", restoreError);
                }
                // Decrement inflight counter after drawAndEncode and unbinding are done.
                inflightDraws.decrementAndGet();
            }
        }
    }

    /**
     * Dispose all EGL, SurfaceHelper and Surface resources.
     * Safe to call multiple times — idempotent by design.
     **/
    @Override
    public void Dispose() {
        // Order matters: mark disposed and capture the binding under both locks, stop preview
        // sizing and encoder work, release EGL on the owner thread, return the SurfaceView only on
        // confirmed teardown, and unregister and notify native code last. A second call returns at
        // once.
        long bindingHandle;
        long bindingGeneration;
        synchronized (eglOperationLock) {
            synchronized (this) {
                if (isDisposed) {
                    Log.w(TAG, "⚠️ Dispose called again — already disposed!");
                    return;
                }
                // ✅ Defensive: Mark as disposed first so ViewTreeObservers stop triggering
                isDisposed = true;

                bindingHandle = nativeHandle;
                bindingGeneration = nativeGeneration;
                NSVideoSurface_ViewSurface liveSurface = m_VideoSurface;
                // If the handle never got registered, the video surface's own handle is used so
                // native code is still notified.
                if ((bindingHandle == 0 || bindingGeneration == 0) && liveSurface != null) {
                    bindingHandle = liveSurface.getNativeHandle();
                    bindingGeneration = liveSurface.getNativeGeneration();
                }
                if (bindingHandle == 0 || bindingGeneration == 0) {
                    bindingHandle = 0;
                    bindingGeneration = 0;
                }
                nativeHandle = 0;
                nativeGeneration = 0;
            }
        }
        // Runs after isDisposed is set, so schedulePreviewBufferSize cannot post again once the
        // tasks are removed.
        detachPreviewSizing();

        long startMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "Dispose() called on thread: " + Thread.currentThread().getName()
                + ", binding=0x" + Long.toHexString(bindingHandle)
                + "/" + bindingGeneration);

        // Terminal invalidation: no encoder session or stale-frame task can start after this
        // point.
        invalidateEncoderOwner(true);
        // Stop injecting old frames when disposing.
        if (shouldInjectOldFrame && useGLRendering) {
            android.os.Handler wh = watchdogHandler;
            if (wh != null) {
                wh.removeCallbacks(staleFrameRunnable);
                Log.i(TAG, "watchdogHandler removed");
            }
        }

        // Flush GL handler
        android.os.Handler localGlHandler = glHandler;
        // Drops queued messages on the GL handler before teardown; teardown itself is posted
        // afterwards through the separately captured owner handler.
        if (localGlHandler != null) {
            localGlHandler.removeCallbacksAndMessages(null);
            glHandler = null;
            Log.i(TAG, "glHandler removeCallbacksAndMessages");
        }

        // Release EGL-related resources on the GL owner thread
        boolean eglTeardownConfirmed = cleanupEGLResources("Dispose", true);
        if (!eglTeardownConfirmed) {
            Log.w(TAG, "WARN encoder owner cleanup unconfirmed; retained for owner-thread teardown");
        }

        // Release cached frame reference
        releaseLastKnownFrame();

        // Check if informView may be reused before returning to pool
        if (m_InformView != null && m_WallRender != null) {
            // Unconfirmed teardown keeps the SurfaceView out of the pool, because the old EGL
            // surface may still be connected to it.
            if (!eglTeardownConfirmed) {
                // Fail closed: the EGL surface may still be connected, so the pool slot is
                // leaked instead of being returned.
                Log.e(TAG, "❌ NOT returning SurfaceView to the pool (viewId=" + m_InformView.ID()
                        + "): EGL teardown was not confirmed on the owner thread, the surface may still be connected. Leaking the pool slot deliberately.");
                m_InformView = null;
            } else {
                Log.i(TAG, "Detaching surface view from wall (viewId=" + m_InformView.ID() + ")");
                m_WallRender.DeattachSurfaceFromView(m_InformView.ID());
                m_InformView = null;
            }
        } else {
            Log.i(TAG, "InformView or WallRender already null");
        }

        // Runs even when teardown was unconfirmed, so native code stops calling into this
        // instance.
        if (bindingHandle != 0) {
            Log.i(TAG, "Unregistering native binding: " + Long.toHexString(bindingHandle)
                    + "/" + bindingGeneration);
            unregisterNativeInstance(bindingHandle, bindingGeneration, this);
            NotifyJavaSideReleased(bindingHandle, bindingGeneration);
            Log.i(TAG, "NotifyJavaSideReleased(0x" + Long.toHexString(bindingHandle)
                    + "/" + bindingGeneration + ") sent");
        }

        long elapsed = SystemClock.elapsedRealtime() - startMs;
        Log.i(TAG, "Dispose complete for ViewSurface instance: " + this + " (took "
                + elapsed + " ms)");
    }

    /**
     * Removes queued resize and initial-size tasks, the layout listener and the holder callback,
     * so no sizing work runs after disposal.
     */
    private void detachPreviewSizing() {
        synchronized (previewSizingLock) {
            previewSizeUi.removeCallbacks(previewResizeTask);
            if (previewInitialLayoutTask != null) {
                previewSizeUi.removeCallbacks(previewInitialLayoutTask);
            }
            previewResizePosted.set(false);
        }
        ViewTreeObserver observer = previewLayoutObserver;
        previewLayoutObserver = null;
        removePreviewLayoutListener(observer);
        View view = surfaceView;
        if (view != null) {
            ViewTreeObserver current = view.getViewTreeObserver();
            // The view may now report a different observer; the listener is removed from that one
            // too.
            if (current != observer) {
                removePreviewLayoutListener(current);
            }
        }
        SurfaceHolder holder = previewSizeHolder;
        previewSizeHolder = null;
        if (holder != null && previewSizeCallback != null) {
            try {
                holder.removeCallback(previewSizeCallback);
            } catch (RuntimeException e) {
                Log.w(TAG, "Preview holder callback cleanup failed", e);
            }
        }
    }

    private void removePreviewLayoutListener(ViewTreeObserver observer) {
        // A dead observer is skipped, because ViewTreeObserver throws IllegalStateException when
        // used after it is no longer alive.
        if (observer == null || previewLayoutListener == null || !observer.isAlive()) {
            return;
        }
        try {
            observer.removeOnGlobalLayoutListener(previewLayoutListener);
        } catch (RuntimeException e) {
            Log.w(TAG, "Preview layout observer changed during disposal", e);
        }
    }

    /**
     * Centralized EGL/SurfaceTextureHelper cleanup.
     * Executes on the GL thread when possible, never waits forever, and tracks
     * every teardown step. Callers must not proceed with window ownership actions
     * unless the returned boolean confirms that all required EGL resources were
     * released on the owner thread.
     */
    private boolean cleanupEGLResources(String reason) { return cleanupEGLResources(reason, false); }

    /**
     * Claims teardown under the lifecycle lock: EMPTY returns true, FAILED false, RELEASING joins
     * the teardown in progress, and INITIALIZING or ACTIVE move to RELEASING and take the owner
     * fields. Only the caller that claimed it sets the final state and counts the latch down.
     */
    private boolean cleanupEGLResources(String reason, boolean deferHelperCleanup) {
        CountDownLatch latch;
        CountDownLatch pending;
        HandlerThread localHandlerThread;
        android.os.Handler localEglOwnerHandler;

        synchronized (eglLifecycleLock) {
            switch (eglState) {
                case EMPTY:
                    Log.i(TAG, "cleanupEGLResources(" + reason + ") skipped — already EMPTY, caller="
                            + Thread.currentThread().getName());
                    return true;
                case FAILED:
                    Log.e(TAG, "cleanupEGLResources(" + reason + ") refused — state=FAILED, a previous "
                            + "teardown did not complete; staying failed closed");
                    return false;
                case RELEASING:
                    pending = eglTeardownLatch;
                    if (pending == null) {
                        Log.e(TAG, "cleanupEGLResources(" + reason + ") refused — RELEASING with no teardown"
                                + " latch; inconsistent lifecycle state");
                        // RELEASING without a latch cannot be joined, so the stack is marked
                        // FAILED.
                        eglState = EglLifecycle.FAILED;
                        eglLastTeardownSucceeded = false;
                        return false;
                    }
                    latch = null;
                    localEglOwnerHandler = null;
                    localHandlerThread = null;
                    break;
                case INITIALIZING:
                case ACTIVE:
                default:
                    eglState = EglLifecycle.RELEASING;
                    latch = eglTeardownLatch = new CountDownLatch(1);
                    localEglOwnerHandler = eglOwnerHandler;
                    localHandlerThread = handlerThread;
                    // Clear the owner fields so a later cleanup can never reuse this owner.
                    eglOwnerHandler = null;
                    handlerThread = null;
                    pending = null;
                    break;
            }
        }

        // Joiner path: waits up to 5000 ms for the owning caller and returns its shared result; on
        // timeout it returns false and leaves the state to that caller.
        if (pending != null) {
            // Another caller is tearing down. Join it with a bounded wait; on timeout the
            // lifecycle stays RELEASING (owned by the other caller) and we report failure.
            ThreadLogger.logWithThreadName(new StringBuilder("cleanupEGLResources(" + reason
                    + ") — teardown already in progress, waiting up to " + EGL_RELEASING_WAIT_TIMEOUT_MS
                    + " ms, caller="), TAG);
            if (!awaitBounded(pending, EGL_RELEASING_WAIT_TIMEOUT_MS)) {
                Log.e(TAG, "❌ cleanupEGLResources(" + reason + ") FAILED: timed out after "
                        + EGL_RELEASING_WAIT_TIMEOUT_MS + " ms waiting for the in-flight teardown; "
                        + "state left as " + currentEglState()
                        + " and owned by the other caller");
                return false;
            }
            boolean sharedResult;
            synchronized (eglLifecycleLock) {
                sharedResult = eglLastTeardownSucceeded;
            }
            Log.i(TAG, "cleanupEGLResources(" + reason + ") — shared teardown result="
                    + (sharedResult ? "SUCCESS" : "FAILED"));
            return sharedResult;
        }

        // Encoder work stops before teardown; only the Dispose path makes it terminal, so after a
        // recreate the encoder can return.
        invalidateEncoderOwner(deferHelperCleanup);

        // Prevent new draws to avoid sync issues
        renderReady = false;
        StopMeasure();

        Thread caller = Thread.currentThread();
        Thread glOwner = localHandlerThread != null
                ? localHandlerThread
                : (localEglOwnerHandler != null ? localEglOwnerHandler.getLooper().getThread() : null);
        boolean sameThread = glOwner == caller;
        long startMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "cleanupEGLResources(" + reason + ") begin — caller=" + caller.getName()
                + ", glOwner=" + (glOwner != null ? glOwner.getName() + "#" + glOwner.getId() : "none")
                + ", sameThread=" + sameThread);

        boolean threadConfirmed;
        // Owner fields are only set together with ACTIVE, so empty fields mean init was still
        // INITIALIZING and will abandon its own thread.
        if (localEglOwnerHandler == null && localHandlerThread == null) {
            // EGL bring-up has not published an owner yet. The INITIALIZING -> RELEASING
            // transition above makes that bring-up abandon itself, so nothing is bound here.
            Log.i(TAG, "cleanupEGLResources(" + reason + "): no EGL owner recorded yet (state was INITIALIZING)"
                    + " — nothing is bound, treating as released");
            threadConfirmed = true;
        } else {
            // Teardown is confirmed only by the release running on the recorded GL owner thread.
            threadConfirmed = runTeardownOnOwnerThread(
                    localEglOwnerHandler, glOwner, reason, deferHelperCleanup);
        }

        // Deferred cleanup quits the looper itself, so quitting here is done only in non-deferred
        // mode. A GL thread still alive after a 1000 ms join turns the result into a failure.
        if (threadConfirmed && localHandlerThread != null && !deferHelperCleanup) {
            // quitSafely asks the owner to stop after its current message. Joining is
            // done only when the caller is not the owner thread itself.
            localHandlerThread.quitSafely();
            if (!sameThread) {
                try {
                    localHandlerThread.join(EGL_JOIN_TIMEOUT_MS);
                } catch (InterruptedException ignored) {
                    Log.w(TAG, "⚠️ handlerThread.join() interrupted", ignored);
                    Thread.currentThread().interrupt();
                }
                if (localHandlerThread.isAlive()) {
                    Log.e(TAG, "❌ cleanupEGLResources(" + reason + ") FAILED: GL thread "
                            + localHandlerThread.getName()
                            + " still alive after " + EGL_JOIN_TIMEOUT_MS + " ms"); threadConfirmed = false;
                }
            }
        }

        // These handles belong to the torn-down owner and are dropped only when teardown was
        // confirmed.
        if (threadConfirmed) {
            m_VideoSurface = null;
            glHandler = null;
            watchdogHandler = null;
        }
        // The state and result are published before the latch is counted down, so joiners read the
        // final result.
        synchronized (eglLifecycleLock) {
            eglState = threadConfirmed ? EglLifecycle.EMPTY : EglLifecycle.FAILED;
            eglLastTeardownSucceeded = threadConfirmed;
            eglTeardownLatch = null;
        }
        latch.countDown();
        Log.i(TAG, "cleanupEGLResources(" + reason + ") " + (threadConfirmed ? "SUCCESS" : "FAILED")
                + " in " + (SystemClock.elapsedRealtime() - startMs) + " ms — state="
                + (threadConfirmed ? "EMPTY" : "FAILED")
                + ", glThreadAlive=" + (localHandlerThread != null && localHandlerThread.isAlive()));
        return threadConfirmed;
    }

    /**
     * Runs the EGL teardown on the recorded GL owner thread, inline when the caller
     * already is that thread.
     *
     * <p>Returns {@code true} only when {@code releaseEglOnOwnerThread} ran on the
     * owner thread and confirmed the release. An unavailable owner, a rejected post
     * or a timeout all return {@code false}; on timeout the GL thread is left alone.
     */
    private boolean runTeardownOnOwnerThread(android.os.Handler glHandler, Thread glThread,
            String reason, boolean deferHelperCleanup) {
        // The caller already is the owner thread: release inline; in deferred mode the helper
        // cleanup is queued at the front of this same looper.
        Thread caller = Thread.currentThread();
        if (glThread != null && glThread == caller) {
            Log.i(TAG, "EGL teardown (" + reason + ") running inline on the owner thread itself");
            return releaseEglOnOwnerThread(deferHelperCleanup, ignored -> {},
                    deferHelperCleanup ? glHandler : null);
        }

        // Without a live owner thread nothing is torn down here, since EGL objects are released
        // only on the thread that owns them.
        if (glHandler == null || glThread == null || !glThread.isAlive()) {
            // No provable owner: no foreign thread may touch the EGL tree.
            Log.e(TAG, "❌ EGL teardown (" + reason + ") FAILED: owner thread unavailable (handler="
                    + (glHandler != null) + ", thread="
                    + (glThread != null ? glThread.getName() + " alive=" + glThread.isAlive() : "null")
                    + "). Refusing to tear down EGL on " + caller.getName());
            return false;
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean released = new AtomicBoolean(false);
        // In deferred mode the callback counts the latch down as soon as EGL is released, before
        // helper disposal; the finally also counts it in every mode, including when the release
        // throws, so the waiter never hangs.
        boolean postAccepted = glHandler.post(() -> {
            try {
                released.set(releaseEglOnOwnerThread(deferHelperCleanup, ok -> {
                    released.set(ok);
                    latch.countDown();
                }, null));
            } finally {
                latch.countDown();
            }
        });
        if (!postAccepted) {
            // The owner looper has quit, so the release can never run on the owner.
            Log.e(TAG, "❌ EGL teardown (" + reason
                    + ") FAILED: owner looper already quit, message rejected. Refusing foreign-thread teardown.");
            return false;
        }

        if (!awaitBounded(latch, EGL_TEARDOWN_TIMEOUT_MS)) {
            // Timeout: do NOT assume the GL thread finished.
            Log.e(TAG, "❌ EGL teardown (" + reason + ") FAILED: owner thread "
                    + glThread.getName() + " did not finish within "
                    + EGL_TEARDOWN_TIMEOUT_MS + " ms");
            return false;
        }
        // The flag carries the release result: set first by the callback in deferred mode, then
        // overwritten with the method's return value.
        return released.get();
    }

    /**
     * Runs on the owner thread. Retires the encoder owner first and withholds all teardown if that
     * is unconfirmed; then stops listening, drops the cached frame and drawer, handles helper and
     * decoder surface, detaches and releases the view context, and confirms that no context is
     * still current.
     */
    private boolean releaseEglOnOwnerThread(boolean deferHelperCleanup,
            WindowReleaseCallback callback, android.os.Handler helperOwner) {
        String thread = Thread.currentThread().getName();
        if (!retireEncoderOwnerOnGlThread(deferHelperCleanup ? "dispose" : "recreate")) {
            Log.w(TAG, "WARN EGL teardown withheld: encoder cleanup unconfirmed");
            return false;
        }
        boolean makeCurrentOk = true;
        boolean stopListeningOk;
        boolean drawerOk;
        boolean detachOk;
        boolean releaseEglOk;
        boolean eglGone;
        boolean contextOk;
        // Bind the view context before releasing GL resources.
        try {
            if (eglBase != null && eglBase.hasSurface()) eglBase.makeCurrent();
        } catch (RuntimeException e) {
            Log.w(TAG, "⚠️ Teardown makeCurrent() failed — continuing", e);
            makeCurrentOk = false;
        }
        stopListeningOk = runStepTracked("Stop SurfaceTextureHelper listening",
                () -> { if (surfaceTextureHelper != null) surfaceTextureHelper.stopListening(); });
        // Release the frame
        runStepTracked("Release lastKnownFrame", this::releaseLastKnownFrame);
        drawerOk = runStepTracked("Release GlRectDrawer",
                () -> {
                    if (drawer != null) {
                        drawer.release();
                        drawer = null;
                    }
                });
        // Fields are cleared before disposal so no other code path reaches the helper or decoder
        // surface while they are being released.
        final SurfaceTextureHelper localHelper = surfaceTextureHelper;
        final Surface localDecoderSurface = decoderInputSurface;
        // decoderInputSurface wraps the helper's SurfaceTexture; both are released together below.
        surfaceTextureHelper = null;
        decoderInputSurface = null;
        AtomicBoolean helperResult = new AtomicBoolean(false);
        AtomicBoolean surfaceResult = new AtomicBoolean(false);
        String f = thread + "#" + Thread.currentThread().getId();
        AtomicBoolean helperCompleted = new AtomicBoolean(false);
        // In deferred mode a main-looper watchdog warns if helper disposal has not finished within
        // 3000 ms.
        android.os.Handler finishHandler = deferHelperCleanup ? new android.os.Handler(Looper.getMainLooper()) : null;
        Runnable helperTimeout = () -> {
            if (!helperCompleted.get()) {
                Log.w(TAG, "Dispose helper cleanup still pending after " + EGL_TEARDOWN_TIMEOUT_MS
                        + " ms on " + f + " — possible helper/decoder resource leak");
            }
        };
        // Disposes the helper and releases the decoder surface, recording each result. In deferred
        // mode it also marks completion, cancels the watchdog and quits the looper of the thread
        // it runs on, which is the owner thread.
        Runnable locallyReleaseNativeResources = () -> {
            try {
                helperResult.set(runStepTracked("Dispose SurfaceTextureHelper",
                    () -> { if (localHelper != null) localHelper.dispose(); }));
                surfaceResult.set(runStepTracked("Release decoderInputSurface",
                    () -> { if (localDecoderSurface != null) localDecoderSurface.release(); }));
            } finally {
                if (deferHelperCleanup) {
                    try {
                        helperCompleted.set(true);
                        finishHandler.removeCallbacks(helperTimeout);
                        Log.i(TAG, "Dispose helper cleanup complete on " + f
                                + ": helperOk=" + helperResult.get()
                                + ", decoderSurfaceOk=" + surfaceResult.get());
                    } finally {
                        // Quit the owner looper once the deferred cleanup is done.
                        Looper.myLooper().quitSafely();
                    }
                }
            }
        };
        // Non-deferred mode disposes the helper before the context is released and requires both
        // results for confirmation.
        if (!deferHelperCleanup) locallyReleaseNativeResources.run();
        detachOk = runStepTracked("Detach EGL context",
                () -> { if (eglBase != null) eglBase.detachCurrent(); });
        releaseEglOk = runStepTracked("Release EglBase",
                () -> { if (eglBase != null) { eglBase.release(); eglBase = null; } });
        //Final guard: verify EGL state is fully clean 
        eglGone = (eglBase == null);
        // Confirms that releasing left no context current on this thread.
        contextOk = (android.opengl.EGL14.eglGetCurrentContext() == android.opengl.EGL14.EGL_NO_CONTEXT);
        boolean released = releaseEglOk && eglGone && contextOk;
        // Deferred mode confirms on the EGL release alone; the helper results arrive later and are
        // only logged.
        boolean synchronousRelease = released
                && (deferHelperCleanup || (helperResult.get() && surfaceResult.get()));
        String m = "thread=" + thread
                + ", makeCurrent=" + makeCurrentOk
                + ", stopListening=" + stopListeningOk
                + ", drawer=" + drawerOk
                + ", helperDeferred=" + deferHelperCleanup
                + ", detach=" + detachOk
                + ", eglRelease=" + releaseEglOk
                + ", eglGone=" + eglGone
                + ", contextUnbound=" + contextOk;
        if (synchronousRelease)
            Log.i(TAG, "EGL teardown CONFIRMED on GL owner thread — " + m);
        else
            Log.e(TAG, "❌ EGL teardown NOT confirmed — " + m
                    + " (the window surface may still be connected or synchronous helper cleanup failed)");
        // The waiter is released first through the callback; helper disposal then runs at the
        // front of the owner queue, or inline when no owner handler was given or that post was
        // rejected.
        if (deferHelperCleanup) {
            if (!finishHandler.postDelayed(helperTimeout, EGL_TEARDOWN_TIMEOUT_MS)) {
                Log.w(TAG, "Could not schedule Dispose helper cleanup watchdog on main looper");
            }
            callback.onReleased(released);
            if (helperOwner == null || !helperOwner.postAtFrontOfQueue(locallyReleaseNativeResources)) {
                if (helperOwner != null) {
                    Log.w(TAG, "Dispose helper continuation rejected — completing cleanup inline");
                }
                locallyReleaseNativeResources.run();
            }
        }
        return synchronousRelease;
    }

}
