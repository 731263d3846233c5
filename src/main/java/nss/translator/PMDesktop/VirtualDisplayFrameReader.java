/*
 * Supplies WebRTC video frames captured either from a MediaProjection virtual display or from an
 * HDMI input, both of which render into one encode Surface backed by a SurfaceTextureHelper
 * texture. Init creates a dedicated capture handler thread and builds the helper and the Surface
 * on it. Start then attaches the source (the virtual display, the HDMI encode surface, or a drawn
 * placeholder while screen-sharing permission is pending) and begins either a self-rescheduling
 * poll loop or the helper's listener mode, as chosen by SetFrameObserver. The poll loop fills a
 * one-slot cache guarded by latestFrameLock; GetVideoFrame takes from it on the consumer thread
 * and resends the last delivered frame as a keepalive when the source goes quiet. Public entry
 * points serialize on mutex and hand their work to the capture thread, while Stop and
 * cleanupLocked tear everything down and balance the shared MediaProjection count.
 */
package nss.translator.PMDesktop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import nss.HDMI.HDMIIn;
import nss.HDMI.ThreadLogger;
import nss.utils.ImageSaver;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameObserver;

/**
 * Expected call order is construct, SetSource, Init, SetFrameObserver, Start, then GetVideoFrame
 * calls, then Stop. Start, ReStart and SetFrameObserver do nothing useful until Init has created
 * the capture handler, and Start reads the source and mode chosen by the earlier calls.
 */
public class VirtualDisplayFrameReader implements VideoFrameReader {

    private static final String TAG = "VirtualDisplayFrameReader";
    /**
     * Compile-time switch that gates the extra RequestStopReading and SetFrameObserver logs.
     */
    private static final boolean ENABLE_CAPTURE_DEBUG_LOGS = true;
    private static final boolean ENABLE_CAPTURE_STATS_LOGS = false;
    private static final boolean ENABLE_CAPTURE_WARN_LOGS = false;
    private static final boolean ENABLE_CAPTURE_CACHE_LOGS = false;
    private static final boolean ENABLE_GET_FRAME_FLOW_LOGS = false;
    private static final boolean ENABLE_NON_NULL_INTERVAL_WARN = false;
    /**
     * Static, so one pending capture request is shared by every instance. setTriggerCapture raises
     * it, and getTriggerCaptureState returns and clears it in one atomic step, so one request is
     * reported to exactly one caller.
     */
    private static AtomicBoolean triggerCapture = new AtomicBoolean(false);
    /**
     * Capture size, written by Init, ReStart and createVirtualDisplayOnCaptureThread. The capture
     * thread reads it when sizing the texture and the virtual display.
     */
    int m_captureWidth;
    int m_captureHeight;

    /**
     * Surface wrapping the helper's SurfaceTexture. It is the single render target for the virtual
     * display, the HDMI pipeline and the placeholder canvas. It is replaced by
     * recreateEncodeSurfaceOnCaptureThread and released by Stop and cleanupLocked.
     */
    private Surface m_encodeSurface = null;
    // Newest-frame-first cache: the poll loop stores frames via replaceLatestFrame()
    // and GetVideoFrame() consumes them.
    // If no fresh frame is currently available, consumers re-send the
    // last delivered frame at 200ms intervals instead of growing a queue.
    private long m_lastNewFrameNs = 0;
    /**
     * Count of fresh frames stored since the current stats window began; cleared with the window.
     */
    private long m_newFrameCount = 0;
    /**
     * Largest gap in ms between two consecutive fresh frames within the current stats window.
     */
    private long m_newFrameDeltaMaxMs = 0;
    /**
     * Monitor that GetVideoFrame waits on. replaceLatestFrame, RequestStopReading, Stop, ReStart
     * and cleanupLocked notify it so a waiting consumer re-checks the cache or the started flag
     * without waiting out its full timeout.
     */
    private final Object firstFrameWaitLock = new Object();
    /**
     * Serializes the public lifecycle calls (Init, Start, ReStart, Stop, SetFrameObserver,
     * OnMediaProjectionUpdated) against each other.
     */
    private final Object mutex = new Object();
    /**
     * Guards mLatestFrame, mLastDeliveredFrame and the timestamps and counters that decide fresh
     * versus keepalive returns. The producer and consumer threads both go through it.
     */
    private final Object latestFrameLock = new Object();
    /**
     * Number of fresh frames handed out since the last reset. The keepalive resend is considered
     * only when this is above zero, so nothing stale is sent before the first real frame.
     */
    private long mReturnedFreshFrameCount = 0;
    /**
     * Defaults to screen capture until SetSource chooses otherwise.
     */
    private int m_CaptureSource = MEDIA_PROJECTION_SOURCE;

    // Placeholder shown while VirtualDisplay is waiting for MediaProjection.
    private static final int VIRTUAL_DISPLAY_DPI = 400;
    private static final String PLACEHOLDER_TEXT_ZH = "請在裝置上點選「分享螢幕」";
    private static final String PLACEHOLDER_TEXT_EN = "Please allow screen sharing on your device";
    /**
     * Redraw period of the placeholder while permission is pending, so the texture keeps receiving
     * new content.
     */
    private static final long PLACEHOLDER_INTERVAL_MS = 200;

    // Capture source constants for clarity.
    private static final int MEDIA_PROJECTION_SOURCE = 0;
    /**
     * Selected by SetSource only when "HDMI" is requested and the HDMI input allows it.
     */
    private static final int HDMI_SOURCE = 1;
    /**
     * Placeholder loop: draws the prompt into the encode surface through a CPU canvas, then
     * reposts itself every PLACEHOLDER_INTERVAL_MS. It ends when mPlaceholderRunning is cleared or
     * the surface or handler is gone. removeCallbacks in stopPlaceholderOnCaptureThread drops any
     * pending run.
     */
    private final Runnable mPlaceholderRunnable = new Runnable() {
        @Override
        public void run() {
            // A run already queued when the placeholder is stopped or torn down exits here without
            // reposting, which ends the chain.
            if (!mPlaceholderRunning || m_encodeSurface == null || mCaptureHandler == null) {
                return;
            }
            try {
                Canvas canvas = m_encodeSurface.lockCanvas(null);
                try {
                    drawPlaceholder(canvas);
                } finally {
                    // Unlocking in finally releases the canvas lock even when drawing throws;
                    // posting the buffer is what feeds a new frame to the texture.
                    m_encodeSurface.unlockCanvasAndPost(canvas);
                }
            } catch (Throwable t) {
                Log.w(TAG, "draw placeholder failed", t);
            }
            // Reposts even after a failed draw, so one bad frame does not stop the placeholder.
            mCaptureHandler.postDelayed(this, PLACEHOLDER_INTERVAL_MS);
        }
    };

    /**
     * Base poll period, roughly 30 polls per second, used while there is no slow-update pressure.
     */
    private static final long POLL_INTERVAL_MS = 33;

    /**
     * After STALE_FALLBACK_IDLE_MS without a fresh frame, the last delivered frame is resent at
     * most once per STALE_KEEPALIVE_INTERVAL_MS.
     */
    private static final long STALE_KEEPALIVE_INTERVAL_MS = 200;
    private static final long STALE_FALLBACK_IDLE_MS = 500;
    /**
     * Length of the window after which updatePollStatsWindow computes rates and clears its
     * counters.
     */
    private static final long POLL_STATS_INTERVAL_MS = 3000;
    /**
     * Upper bound on a single wait inside GetVideoFrame's blocking loop, so the started flag and
     * the keepalive timing are re-checked at least this often.
     */
    private static final long WAIT_FOR_FRESH_FRAME_MS = 120;
    private static final long SLOW_POLL_WARN_MS = 120;
    private static final long SLOW_NON_NULL_INTERVAL_WARN_MS = 120;
    private static final long SLOW_GET_FRAME_WARN_MS = 80;
    /**
     * Time budget handed to the HDMI pipeline when Stop rebuilds it without the encode surface.
     */
    private static final long REBUILD_WITHOUT_ENCODE_WAIT_MS = 500;
    /**
     * Polling pause applied when the helper reports a congestion held for 80 ms or more; the
     * medium value applies from 50 ms.
     */
    private static final long CONGESTION_COOLDOWN_MS_HIGH = 100;
    private static final long CONGESTION_COOLDOWN_MS_MEDIUM = 50;
    /**
     * Poll periods used once mSlowUpdateScore reaches the medium or high threshold below.
     */
    private static final long POLL_INTERVAL_MEDIUM_PRESSURE_MS = 50;
    private static final long POLL_INTERVAL_HIGH_PRESSURE_MS = 66;
    /**
     * Score thresholds and cap for mSlowUpdateScore. A score of 4 to 7 selects the 50 ms period, 8
     * and up selects 66 ms, and the score never exceeds 20.
     */
    private static final int SLOW_UPDATE_SCORE_MEDIUM = 4;
    private static final int SLOW_UPDATE_SCORE_HIGH = 8;
    private static final int SLOW_UPDATE_SCORE_MAX = 20;
    /**
     * Each full 500 ms without a slow-update callback lowers the score by one.
     */
    private static final long SLOW_UPDATE_SCORE_DECAY_IDLE_MS = 500;
    /**
     * Poll loop on the capture thread: pulls a frame from the helper when it is neither congested
     * nor busy, stores it in the one-slot cache, and schedules itself again.
     */
    private final Runnable mPollRunnable = new Runnable() {
        // Fixed-rate scheduling on the uptime clock. For example, with a 33 ms interval and the
        // last target at 1000 the next target is 1033. If the thread was stalled until 1100, the
        // target is clamped to 1100 so missed polls are not replayed in a burst.
        private void scheduleNextPoll() {
            if (!mPollLoopRunning.get() || mCaptureHandler == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long intervalMs = mAdaptivePollIntervalMs;
            // Zero means no target yet. startPollingLoopOnCaptureThread seeds it with the start
            // time, so the first reschedule normally takes the += branch.
            if (mNextPollUptimeMs == 0) {
                mNextPollUptimeMs = now + intervalMs;
            } else {
                mNextPollUptimeMs += intervalMs;
                // Avoid tight loop if system was blocked and schedule drifted far behind.
                if (mNextPollUptimeMs < now) {
                    mNextPollUptimeMs = now;
                }
            }
            // postAtTime takes an uptimeMillis base, which is why all scheduling here uses that
            // clock rather than elapsedRealtime.
            mCaptureHandler.postAtTime(this, mNextPollUptimeMs);
        }

        @Override
        public void run() {
            // After stopPollingLoopOnCaptureThread or teardown, a run that is still queued returns
            // here without rescheduling, which is how the loop ends.
            if (!mPollLoopRunning.get() || mCaptureHandler == null || m_textureHelper == null) {
                return;
            }
            long pollStartNs = System.nanoTime();
            // elapsedRealtime drives only the stats window. Uptime drives congestion, decay and
            // scheduling because those compare against postAtTime targets and callback timestamps
            // taken with the same clock.
            long wallNowMs = SystemClock.elapsedRealtime();
            long uptimeNowMs = SystemClock.uptimeMillis();
            // Decay runs first so a long quiet spell can lower the poll interval before this poll
            // reschedules.
            decaySlowUpdateScoreIfNeeded(uptimeNowMs);
            m_lastPollStartNs = pollStartNs;
            try {
                // During a congestion cooldown the poll is skipped but still rescheduled, so
                // polling resumes by itself once the cooldown has passed.
                if (uptimeNowMs < mCongestedUntilUptimeMs) {
                    m_pollCongestionCooldownSkipCount++;
                    Log.i(TAG, "Skip poll due to congestion cooldown remaining="
                            + (mCongestedUntilUptimeMs - uptimeNowMs) + " ms");
                    updatePollStatsWindow(wallNowMs);
                    scheduleNextPoll();
                    return;
                }

                // Skip poll if texture is busy - encoder hasn't finished rendering yet
                if (m_textureHelper.isTextureInUse()) {
                    m_pollBusySkipCount++;
                    Log.i(TAG, "Skip poll because texture is BUSY (encoder not done)");
                    updatePollStatsWindow(wallNowMs);
                    scheduleNextPoll();
                    return;
                }

                // A null result counts as an empty poll; a non-null frame is handed to the cache,
                // which then owns it.
                VideoFrame frame = m_textureHelper.GetVideoFrame(true);

                m_pollCount++;
                if (frame != null) {
                    m_lastPollNonNullFrameNs = pollStartNs;
                    replaceLatestFrame(frame);
                } else {
                    m_pollNullCount++;
                }
                updatePollStatsWindow(wallNowMs);
            } catch (Throwable t) {
                Log.w(TAG, "[CAPTURE] Polling GetVideoFrame failed", t);
            }
            scheduleNextPoll();
        }
    };

    /**
     * Non-null selects listener mode, in which Start calls startListening instead of running the
     * poll loop.
     */
    private VideoFrameObserver m_frameObserver = null;

    // Media Projection
    Context m_appContext = null;
    /**
     * Created on the capture thread by Init and disposed by Stop or cleanupLocked; null outside
     * that span.
     */
    private SurfaceTextureHelper m_textureHelper = null;
    private Intent m_PermissionResult = null;
    /**
     * Refreshed from DisplayManager by ReStart, switchToMediaProjectionOnCaptureThread and
     * OnMediaProjectionUpdated.
     */
    private MediaProjection m_mediaProjection = null;
    /**
     * Projection that the current virtual display was built with. OnMediaProjectionUpdated
     * compares it by identity to detect a replaced projection.
     */
    private MediaProjection m_vdProjection = null;
    /**
     * Non-null while a virtual display is attached to m_encodeSurface; cleared by
     * detachVirtualDisplayOnCaptureThread.
     */
    private VirtualDisplay m_VirtualDisplay = null;
    /**
     * Capture thread and its handler. They exist from Init until Stop or cleanupLocked, and most
     * capture-object work is marshalled onto them.
     */
    private HandlerThread mCaptureThread = null;
    private Handler mCaptureHandler = null;
    /**
     * True from Start until Stop, RequestStopReading or cleanupLocked. GetVideoFrame's blocking
     * loop gives up and returns null once it is false.
     */
    private final AtomicBoolean mStarted = new AtomicBoolean(false);
    /**
     * Makes a second startPollingLoopOnCaptureThread a no-op and tells queued poll runs to stop
     * rescheduling.
     */
    private final AtomicBoolean mPollLoopRunning = new AtomicBoolean(false);
    /**
     * True while placeholder frames replace real capture. Start, ReStart and
     * OnMediaProjectionUpdated check it to decide whether to switch over to a virtual display.
     */
    private volatile boolean mPlaceholderRunning = false;
    /**
     * Mirrors whether m_frameObserver is null; Start reads it to pick the poll loop or listener
     * mode.
     */
    private boolean mPollingMode = true;
    // Pairs addMediaProjectionCount() with removeMediaProjectionCount() so the
    // count stays balanced across Start/Stop cycles, including when
    // startPlaceholderOnCaptureThread() defers while no MediaProjection has
    // been granted yet.
    private boolean m_mediaProjectionCountAccounted = false;
    // Newest frame cache. The capture thread is the only owner/producer of
    // mLatestFrame; the consumer thread takes the current frame when it is ready.
    private VideoFrame mLatestFrame = null;
    /**
     * Time the pending frame was stored; zero when the slot is empty.
     */
    private long mLatestFrameSetNs = 0;
    private long m_lastPollStartNs = 0;
    private long m_lastPollNonNullFrameNs = 0;
    private long m_pollCount = 0;
    private long m_pollNullCount = 0;
    private long m_pollBusySkipCount = 0;
    private long m_pollCongestionCooldownSkipCount = 0;
    private long m_pollWindowStartMs = 0;
    private long m_replaceCount = 0;
    private long m_dropOldFrameCount = 0;
    /**
     * Absolute uptime at which the next poll is due; zero makes scheduleNextPoll start from the
     * current time.
     */
    private long mNextPollUptimeMs = 0;
    /**
     * Holds its own retained reference to the last fresh frame returned, so it can be resent as a
     * keepalive after the caller has released its copy.
     */
    private VideoFrame mLastDeliveredFrame = null;
    private long mLastDeliveredFrameSetNs = 0;
    /**
     * Set when a frame is stored and again when it is handed out, so staleness is measured from
     * the later of the two.
     */
    private long mLastFreshProducedUptimeMs = 0;
    /**
     * Zero means no keepalive has been sent since the last fresh frame. The gap from zero is then
     * huge, so the first resend is never throttled by the keepalive interval.
     */
    private long mLastStaleReturnUptimeMs = 0;
    private boolean mStaleCacheWarned = false;
    private long mLastStaleCacheWarnMs = 0;
    private static final long STALE_CACHE_WARN_LOG_INTERVAL_MS = 2000;
    private static final long STALE_CACHE_WARN_MS = 2000;
    /**
     * Pressure score from 0 to 20. Slow-update callbacks raise it, idle time lowers it, and
     * updateAdaptivePollIntervalLockedLikeCaptureThread maps it to the poll period.
     */
    private volatile int mSlowUpdateScore = 0;
    private volatile long mLastSlowUpdateUptimeMs = 0;
    /**
     * Current poll period read by scheduleNextPoll: 33, 50 or 66 ms.
     */
    private volatile long mAdaptivePollIntervalMs = POLL_INTERVAL_MS;
    /**
     * Polls that start before this uptime are skipped; it is extended by congestion callbacks.
     */
    private volatile long mCongestedUntilUptimeMs = 0;
    /**
     * Helper performance statistics gathered by the observer callbacks and cleared with each stats
     * window or pressure reset.
     */
    private long m_surfaceSlowUpdateCallbackCount = 0;
    private long m_surfaceCongestionCallbackCount = 0;
    private long m_surfaceAccumulatedMakeCurrentMs = 0;
    private long m_surfaceAccumulatedUpdateTexImageMs = 0;
    private long m_surfaceAccumulatedUpdateTotalMs = 0;
    private long m_surfaceMaxMakeCurrentMs = 0;
    private long m_surfaceMaxUpdateTexImageMs = 0;
    private long m_surfaceMaxUpdateTotalMs = 0;
    private long m_surfaceMaxCongestionHeldMs = 0;

    /**
     * Keeps the permission result Intent but no projection. Capture then relies on the projection
     * that DisplayManager provides.
     */
    public VirtualDisplayFrameReader(Context context, Intent mp_intent) {
        m_appContext = context;
        m_PermissionResult = mp_intent;
    }

    /**
     * Keeps a ready MediaProjection; ReStart and the switch path still replace it with
     * DisplayManager's current one.
     */
    public VirtualDisplayFrameReader(Context context, MediaProjection mp) {
        m_appContext = context;
        m_mediaProjection = mp;
    }

    /**
     * The reader is its own VideoFrameReader.
     */
    public VideoFrameReader GetVideoFrameReader() {
        return this;
    }

    /**
     * Reacts to a new or changed projection, blocking the caller until the capture thread has
     * handled it. If a placeholder is showing, it switches to real capture. If a virtual display
     * is already attached and DisplayManager's current projection differs from the one it was
     * built with, the display is rebuilt at the same size. Does nothing before Init or after Stop.
     */
    public void OnMediaProjectionUpdated() {
        synchronized (mutex) {
            Handler handler = mCaptureHandler;
            if (handler == null) {
                return;
            }
            ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
                if (mPlaceholderRunning) {
                    switchToMediaProjectionOnCaptureThread();
                    return;
                }
                // When VirtualDisplay already enabled, then need to create same again
                if (m_CaptureSource == MEDIA_PROJECTION_SOURCE && m_VirtualDisplay != null) {
                    // The comparison is by identity, so the same projection object reported again
                    // does not trigger a rebuild.
                    MediaProjection newMp = DisplayManager.defaultManager().CurrentMediaProjection();
                    if (newMp != null && newMp != m_vdProjection) {
                        m_mediaProjection = newMp;
                        Log.i(TAG, "MediaProjection replaced while capturing, re-acquire VirtualDisplay "
                                + m_captureWidth + " x " + m_captureHeight);
                        if (!createVirtualDisplayOnCaptureThread(m_captureWidth, m_captureHeight)) {
                            Log.e(TAG, "re-acquire VirtualDisplay after MediaProjection change failed");
                        }
                    }
                }
            });
        }
    }

    /**
     * Chooses the capture source that Start will use, so it must be called before Start. "HDMI" is
     * honoured only when HDMIIn reports use_RkCamera2App as false; every other value, including
     * "SCREENCAP", selects screen capture. A null source throws from equals.
     */
    public void SetSource(String source) {
        String NativeCodec = "SCREENCAP";

        if (source.equals(NativeCodec))
            m_CaptureSource = MEDIA_PROJECTION_SOURCE;
        else if (source.equals("HDMI") && !HDMIIn.getInstance().use_RkCamera2App())
            m_CaptureSource = HDMI_SOURCE;
        else
            m_CaptureSource = MEDIA_PROJECTION_SOURCE;
    }

    /**
     * Creates the capture thread and sets up the SurfaceTextureHelper and encode surface on it.
     *
     * @param w
     * @param h
     * @return
     */
    @Override
    public boolean Init(int w, int h) {
        ThreadLogger.logWithThreadName(new StringBuilder("Init - ").append(w).append(" x ").append(h)
                .append(" on thread: "), TAG);
        // Holding mutex for the whole setup blocks Start or Stop from running on half-built state.
        // A repeated Init first tears down the previous thread through cleanupLocked.
        synchronized (mutex) {
            m_captureWidth = w;
            m_captureHeight = h;
            try {
                if (mCaptureThread != null) {
                    Log.w(TAG, "Init called with existing capture thread. Cleaning up old state first.");
                    cleanupLocked();
                }
                mCaptureThread = new HandlerThread("VD-CaptureThread");
                mCaptureThread.start();
                mCaptureHandler = new Handler(mCaptureThread.getLooper());
                // The latch plus the one-element array carry completion and success back from the
                // capture thread. The caller waits up to 5 s, and a timeout or failure triggers
                // cleanupLocked and a false return.
                CountDownLatch initLatch = new CountDownLatch(1);
                boolean[] initOk = { true };
                mCaptureHandler.post(() -> {
                    try {
                        // The helper is created on the capture thread and given mCaptureHandler;
                        // the log below records which thread its handler runs on.
                        m_textureHelper = SurfaceTextureHelper.create("SurfaceTextureHelperThread-VirtualDisplay",
                                DisplayManager.defaultManager().GetEgl().getEglBaseContext(), mCaptureHandler);
                        if (m_textureHelper == null) {
                            throw new IllegalStateException("SurfaceTextureHelper.create returned null");
                        }
                        m_textureHelper.setPerformanceObserver(new SurfaceTextureHelper.PerformanceObserver() {
                            @Override
                            public void onSurfaceTextureCongestion(long preCongestionHeldMs) {
                                long uptimeNowMs = SystemClock.uptimeMillis();
                                m_surfaceCongestionCallbackCount++;
                                if (preCongestionHeldMs > m_surfaceMaxCongestionHeldMs) {
                                    m_surfaceMaxCongestionHeldMs = preCongestionHeldMs;
                                }
                                if (preCongestionHeldMs >= 80) {
                                    mCongestedUntilUptimeMs = Math.max(mCongestedUntilUptimeMs,
                                            uptimeNowMs + CONGESTION_COOLDOWN_MS_HIGH);
                                } else if (preCongestionHeldMs >= 50) {
                                    mCongestedUntilUptimeMs = Math.max(mCongestedUntilUptimeMs,
                                            uptimeNowMs + CONGESTION_COOLDOWN_MS_MEDIUM);
                                }
                            }

                            @Override
                            public void onSurfaceTextureUpdateSlow(long makeCurrentMs, long updateTexImageMs,
                                    long totalMs) {
                                long uptimeNowMs = SystemClock.uptimeMillis();
                                m_surfaceSlowUpdateCallbackCount++;
                                m_surfaceAccumulatedMakeCurrentMs += makeCurrentMs;
                                m_surfaceAccumulatedUpdateTexImageMs += updateTexImageMs;
                                m_surfaceAccumulatedUpdateTotalMs += totalMs;
                                if (makeCurrentMs > m_surfaceMaxMakeCurrentMs) {
                                    m_surfaceMaxMakeCurrentMs = makeCurrentMs;
                                }
                                if (updateTexImageMs > m_surfaceMaxUpdateTexImageMs) {
                                    m_surfaceMaxUpdateTexImageMs = updateTexImageMs;
                                }
                                if (totalMs > m_surfaceMaxUpdateTotalMs) {
                                    m_surfaceMaxUpdateTotalMs = totalMs;
                                }
                                mLastSlowUpdateUptimeMs = uptimeNowMs;
                                if (totalMs >= 80) {
                                    mSlowUpdateScore = Math.min(mSlowUpdateScore + 3, SLOW_UPDATE_SCORE_MAX);
                                } else if (totalMs >= 50) {
                                    mSlowUpdateScore = Math.min(mSlowUpdateScore + 2, SLOW_UPDATE_SCORE_MAX);
                                } else {
                                    mSlowUpdateScore = Math.min(mSlowUpdateScore + 1, SLOW_UPDATE_SCORE_MAX);
                                }
                                updateAdaptivePollIntervalLockedLikeCaptureThread();
                            }
                        });
                        // A diagnostic target of 30 fps, matching the 33 ms base poll period.
                        m_textureHelper.setDiagnosticTargetFps(30);
                        m_textureHelper.setTextureSize(m_captureWidth, m_captureHeight);
                        m_textureHelper.setAutoRelease(true);
                        // The encode Surface is built on the helper's texture; every capture
                        // source later renders into this Surface.
                        m_encodeSurface = new Surface(m_textureHelper.getSurfaceTexture());
                        // A fresh helper starts at the base poll period with no cooldown or score.
                        resetAdaptivePressureState();
                        // The helper's identity hash lets logs from Init and SetFrameObserver be
                        // matched to the same helper instance.
                        String helperTag = Integer.toHexString(System.identityHashCode(m_textureHelper));
                        Log.i(TAG, "Init(capture-thread): helper=" + helperTag + ", thread="
                                + Thread.currentThread().getName());
                        Log.i(TAG, "Init(capture-thread): helper=" + helperTag + ", handlerThread="
                                + m_textureHelper.getHandler().getLooper().getThread().getName());
                    } catch (Throwable t) {
                        initOk[0] = false;
                        Log.e(TAG, "Init on capture thread failed", t);
                    } finally {
                        initLatch.countDown();
                    }
                });
                // On timeout the capture-thread state is torn down and false returned, so the
                // caller never receives a half-built reader.
                if (!initLatch.await(5, TimeUnit.SECONDS)) {
                    Log.e(TAG, "Init timeout waiting for capture thread setup");
                    cleanupLocked();
                    return false;
                }
                if (!initOk[0]) {
                    cleanupLocked();
                    return false;
                }
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "Init failed", t);
                cleanupLocked();
                return false;
            }
        }
    }

    /**
     * Resizes capture without recreating the thread. It wakes waiters, drops both cached frames
     * and resets the return counters, then blocks while the capture thread resizes the texture and
     * refreshes the projection. The capture thread then switches a placeholder to real capture,
     * redraws the placeholder at the new size, or rebuilds the virtual display. For an HDMI source
     * only the texture is resized.
     */
    @Override
    public void ReStart(int screenWidth, int screenHeight) {
        Log.i(TAG, "ReStart");
        synchronized (mutex) {
            // Waking waiters first lets a blocked GetVideoFrame re-check state instead of sleeping
            // through the restart.
            synchronized (firstFrameWaitLock) {
                firstFrameWaitLock.notifyAll();
            }
            clearLatestFrame();
            clearLastDeliveredFrame();
            resetReturnedCacheState();
            m_captureWidth = screenWidth;
            m_captureHeight = screenHeight;
            Handler handler = mCaptureHandler;
            if (handler == null) {
                Log.e(TAG, "ReStart called but mCaptureHandler is null");
                return;
            }
            ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
                try {
                    resetAdaptivePressureState();
                    if (m_textureHelper != null) {
                        m_textureHelper.setTextureSize(screenWidth, screenHeight);
                    }
                    m_mediaProjection = DisplayManager.defaultManager().GetMediaProjection();
                    if (m_CaptureSource == MEDIA_PROJECTION_SOURCE && mPlaceholderRunning) {
                        if (m_mediaProjection != null) {
                            switchToMediaProjectionOnCaptureThread();
                        } else {
                            Log.i(TAG, "ReStart: still waiting for MediaProjection, redraw placeholder at "
                                    + screenWidth + " x " + screenHeight);
                            // A new Surface is made on the resized texture before the placeholder
                            // chain restarts drawing into it.
                            recreateEncodeSurfaceOnCaptureThread();
                            // Removing before posting leaves a single placeholder chain running
                            // instead of two interleaved ones.
                            mCaptureHandler.removeCallbacks(mPlaceholderRunnable);
                            mCaptureHandler.post(mPlaceholderRunnable);
                        }
                        return;
                    }
                    if (m_CaptureSource == MEDIA_PROJECTION_SOURCE) {
                        if (!createVirtualDisplayOnCaptureThread(screenWidth, screenHeight)) {
                            Log.e(TAG, "ReStart createVirtualDisplay failed");
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "ReStart failed on capture thread", t);
                }
            });
        }
    }

    /**
     * Attaches a virtual display of the given size to the encode surface at the fixed DPI and with
     * DisplayManager's default flags, then records the projection it was bound to. It fails
     * without an encode surface or when acquisition returns null, and in the null case it also
     * clears m_vdProjection. Every caller in this class invokes it from the capture thread.
     */
    public boolean createVirtualDisplayOnCaptureThread(int w, int h) {
        m_captureWidth = w;
        m_captureHeight = h;
        if (m_encodeSurface == null) {
            Log.e(TAG, "createVirtualDisplayOnCaptureThread: m_encodeSurface is null");
            return false;
        }
        // The display metrics appear only in the log line below; they do not affect the virtual
        // display size.
        DisplayMetrics dm = DisplayManager.defaultManager().GetDisplayMetrics();
        int vdDpi = VIRTUAL_DISPLAY_DPI;
        int flags = displayFlags();
        Log.i(TAG, String.format(
                "CreateVirtualDisplay: %d x %d (display %d x %d, flags 0x%x) on thread - %s",
                m_captureWidth, m_captureHeight, dm.widthPixels, dm.heightPixels, flags,
                Thread.currentThread().getName()));
        m_VirtualDisplay = DisplayManager.defaultManager().AcquireVirtualDisplay(
                "VirtualDisplayFrameReader", m_captureWidth, m_captureHeight, vdDpi, displayFlags(), m_encodeSurface);
        if (m_VirtualDisplay == null) {
            m_vdProjection = null;
            Log.e(TAG, "createVirtualDisplayOnCaptureThread: AcquireVirtualDisplay returned null");
            return false;
        }
        // Remembered so OnMediaProjectionUpdated can detect a replaced projection later.
        m_vdProjection = DisplayManager.defaultManager().GetVirtualDisplayProjection(m_encodeSurface);
        return true;
    }

    /**
     * Re-read on every call, so the flags come from DisplayManager's current default.
     */
    private int displayFlags() {
        return DisplayManager.defaultManager().DefaultVirtualDisplayFlags();
    }

    /**
     * Ends consumer waiting without tearing anything down: GetVideoFrame's blocking loop returns
     * null, while polling and capture continue until Stop. The flag is cleared and waiters
     * notified under the same monitor GetVideoFrame checks before waiting, so a waiter cannot miss
     * this wakeup.
     */
    public void RequestStopReading() {
        boolean wasStarted;
        synchronized (firstFrameWaitLock) {
            wasStarted = mStarted.getAndSet(false);
            firstFrameWaitLock.notifyAll();
        }
        if (ENABLE_CAPTURE_DEBUG_LOGS)
            ThreadLogger.logWithThreadName(new StringBuilder("RequestStopReading wasStarted=").append(wasStarted)
                    .append(" source=").append(m_CaptureSource).append(" thread="), TAG);
    }

    /**
     * Full teardown that blocks until the capture thread has released everything and exited, for
     * up to 5 s for the join.
     */
    @Override
    public void Stop() {
        long start = System.nanoTime();
        ThreadLogger.logWithThreadName(new StringBuilder("Stop() called on thread: "), TAG);
        synchronized (mutex) {
            mStarted.set(false);
            synchronized (firstFrameWaitLock) {
                firstFrameWaitLock.notifyAll();
            }
            if (mCaptureHandler != null) {
                try {
                    // Teardown order on the capture thread: stop the poll loop and placeholder so
                    // nothing renders, detach the source, balance the projection count, stop and
                    // dispose the helper, drop cached frames, and finally release the Surface the
                    // source was rendering into.
                    ThreadUtils.invokeAtFrontUninterruptibly(mCaptureHandler, () -> {
                        stopPollingLoopOnCaptureThread();
                        stopPlaceholderOnCaptureThread();
                        if (m_CaptureSource == HDMI_SOURCE) {
                            boolean removedDuringPipeline = false;
                            try {
                                // The HDMI pipeline is first asked to rebuild without the encode
                                // surface. If that did not happen, the producer is stopped and
                                // closing sessions are given up to 300 ms.
                                removedDuringPipeline = HDMIIn.getInstance()
                                        .removeEncodeSurfaceAndRebuild(
                                                REBUILD_WITHOUT_ENCODE_WAIT_MS,
                                                "relay encode stop");
                            } catch (Throwable t) {
                                Log.w(TAG, "removeEncodeSurfaceAndRebuild failed", t);
                            }
                            if (!removedDuringPipeline) {
                                try {
                                    Log.i(TAG, "stopSourceProducer HDMI");
                                    HDMIIn.getInstance().stopHDMIProducer();
                                } catch (Throwable t) {
                                }
                                try {
                                    HDMIIn.getInstance().awaitClosingSessions(
                                            300, "relay encode stop");
                                } catch (Throwable t) {
                                    Log.w(TAG, "awaitClosingSessions failed", t);
                                }
                            }
                        } else if (m_CaptureSource == MEDIA_PROJECTION_SOURCE) {
                            Log.i(TAG, "stopSourceProducer Media Projection");
                            detachVirtualDisplayOnCaptureThread();
                            // Removes the count only if this reader added it, so a Stop while the
                            // placeholder was still showing does not unbalance it.
                            if (m_mediaProjectionCountAccounted) {
                                DisplayManager.defaultManager().removeMediaProjectionCount();
                                m_mediaProjectionCountAccounted = false;
                            }
                        }
                        if (m_textureHelper != null) {
                            try {
                                Log.i(TAG, "m_textureHelper stopListening");
                                m_textureHelper.stopListening();
                                // Blocks until the helper's handler thread has run this empty
                                // task, so work already running there finishes before dispose.
                                ThreadUtils.invokeAtFrontUninterruptibly(
                                        m_textureHelper.getHandler(),
                                        () -> Log.i(TAG, "GL thread flushed before helper dispose"));
                                Log.i(TAG, "Releasing SurfaceTextureHelper on capture thread");
                                m_textureHelper.dispose();
                            } catch (Throwable t) {
                            } finally {
                                m_textureHelper = null;
                            }
                        } else {
                            Log.e(TAG, "stopListening but m_textureHelper is null");
                        }
                        // Clears both the pending and the delivered frame after the helper
                        // stopped, so no new frame can be stored behind this.
                        clearLatestFrame();
                        clearLastDeliveredFrame();
                        if (m_encodeSurface != null) {
                            try {
                                m_encodeSurface.release();
                                Log.i(TAG, "m_encodeSurface released");
                            } catch (Throwable t) {
                            } finally {
                                m_encodeSurface = null;
                            }
                        }
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "Stop sync to capture thread failed", t);
                }
            }
            // quitSafely lets already-due messages finish before the looper exits. A pending
            // interrupt is cleared so join waits its full time, then restored afterwards.
            if (mCaptureThread != null) {
                try {
                    mCaptureThread.quitSafely();
                    // Block current thread on capture handler thread until finishing quit task
                    boolean interrupted = Thread.interrupted();
                    try {
                        mCaptureThread.join(5000);
                    } finally {
                        if (interrupted)
                            Thread.currentThread().interrupt();
                    }
                    if (mCaptureThread.isAlive()) {
                        Log.w(TAG, "Capture thread did not terminate within timeout");
                    } else {
                        Log.i(TAG, "Capture thread terminated cleanly");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to stop capture thread", t);
                }
            }
            // If still alive (should not), nulling references anyway.
            mCaptureThread = null;
            mCaptureHandler = null;
        }
        long end = System.nanoTime();
        Log.i(TAG, "Stop() completed in " + ((end - start) / 1_000_000) + " ms");
    }

    /**
     * Stores a newly polled frame in the one-slot cache. A frame not yet consumed is displaced and
     * released, and counted as dropped. Notifying waiters happens after leaving latestFrameLock,
     * so the two locks are never nested. The gap statistic uses consecutive store times; for
     * example, stores at 100 ms and 140 ms give a 40 ms delta, which raises the maximum if it is
     * the largest so far.
     */
    private void replaceLatestFrame(VideoFrame frame) {
        long now = System.nanoTime();
        long uptimeMs = SystemClock.uptimeMillis();
        VideoFrame oldFrame;
        synchronized (latestFrameLock) {
            oldFrame = mLatestFrame;
            mLatestFrame = frame;
            mLatestFrameSetNs = now;
            mLastFreshProducedUptimeMs = uptimeMs;
            m_replaceCount++;
            // A fresh frame resets the stale-cache warning state.
            mStaleCacheWarned = false;
            mLastStaleCacheWarnMs = 0;
            if (m_lastNewFrameNs != 0) {
                long deltaMs = (now - m_lastNewFrameNs) / 1_000_000;
                if (deltaMs > m_newFrameDeltaMaxMs) {
                    m_newFrameDeltaMaxMs = deltaMs;
                }
            }
            m_lastNewFrameNs = now;
            m_newFrameCount++;
            if (oldFrame != null) {
                m_dropOldFrameCount++;
            }
        }
        synchronized (firstFrameWaitLock) {
            firstFrameWaitLock.notifyAll();
        }

        // Releasing outside the lock keeps a slow release from blocking the consumer.
        if (oldFrame != null) {
            try {
                oldFrame.release();
            } catch (Throwable t) {
                Log.w(TAG, "oldFrame.release failed", t);
            }
        }
    }

    /**
     * Releases both the pending and the last delivered frame and zeroes the staleness timestamps.
     * No keepalive can then fire until a new fresh frame has been returned.
     */
    private void clearLatestFrame() {
        synchronized (latestFrameLock) {
            if (mLatestFrame != null) {
                try {
                    mLatestFrame.release();
                } catch (Throwable t) {
                    Log.w(TAG, "mLatestFrame.release failed", t);
                }
                mLatestFrame = null;
                mLatestFrameSetNs = 0;
            }
            if (mLastDeliveredFrame != null) {
                try {
                    mLastDeliveredFrame.release();
                } catch (Throwable t) {
                    Log.w(TAG, "mLastDeliveredFrame.release failed", t);
                }
                mLastDeliveredFrame = null;
                mLastDeliveredFrameSetNs = 0;
            }
            mLastFreshProducedUptimeMs = 0;
            mLastStaleReturnUptimeMs = 0;
            mStaleCacheWarned = false;
            mLastStaleCacheWarnMs = 0;
        }
    }

    /**
     * Runs on the capture thread with a live handler. The projection count is not added here;
     * switchToMediaProjectionOnCaptureThread adds it once real capture begins.
     */
    private void startPlaceholderOnCaptureThread() {
        Log.i(TAG, "No MediaProjection, sending placeholder frames");
        mPlaceholderRunning = true;
        mCaptureHandler.post(mPlaceholderRunnable);
    }

    /**
     * Leaves the placeholder running if DisplayManager still has no projection. Otherwise it stops
     * the placeholder, gives the virtual display a new Surface (the old one was drawn with a CPU
     * canvas), and attaches the display. If attaching fails the placeholder resumes. The
     * projection count is added at most once per start.
     */
    private void switchToMediaProjectionOnCaptureThread() {
        m_mediaProjection = DisplayManager.defaultManager().GetMediaProjection();
        if (m_mediaProjection == null) {
            return;
        }
        Log.i(TAG, "MediaProjection granted, switch placeholder to screen capture "
                + m_captureWidth + " x " + m_captureHeight);
        stopPlaceholderOnCaptureThread();
        recreateEncodeSurfaceOnCaptureThread();
        if (!createVirtualDisplayOnCaptureThread(m_captureWidth, m_captureHeight)) {
            Log.e(TAG, "switch to screen capture failed, keep placeholder");
            startPlaceholderOnCaptureThread();
            return;
        }
        if (!m_mediaProjectionCountAccounted) {
            DisplayManager.defaultManager().addMediaProjectionCount();
            m_mediaProjectionCountAccounted = true;
        }
    }

    private void stopPlaceholderOnCaptureThread() {
        // Idempotent and safe to call with null handler: removeCallbacks on a
        // null handler would NPE if called directly, so guard inline.
        mPlaceholderRunning = false;
        if (mCaptureHandler != null) {
            mCaptureHandler.removeCallbacks(mPlaceholderRunnable);
        }
    }

    /**
     * The getAndSet makes a repeated start a no-op, although the log line above it is still
     * printed. Seeding mNextPollUptimeMs with the current time means that a start at 5000 polls
     * immediately and schedules the next poll at 5033.
     */
    private void startPollingLoopOnCaptureThread() {
        Log.i(TAG, "Polling loop started");
        if (mCaptureHandler == null || mPollLoopRunning.getAndSet(true)) {
            return;
        }
        resetPollStats();
        resetAdaptivePressureState();
        mNextPollUptimeMs = SystemClock.uptimeMillis();
        mCaptureHandler.post(mPollRunnable);
    }

    /**
     * Clearing the flag makes any run still in flight skip rescheduling; removeCallbacks drops the
     * queued one.
     */
    private void stopPollingLoopOnCaptureThread() {
        mPollLoopRunning.set(false);
        if (mCaptureHandler != null) {
            mCaptureHandler.removeCallbacks(mPollRunnable);
        }
    }

    /**
     * References are cleared even when the detach call throws, so a later start builds a new
     * display.
     */
    private void detachVirtualDisplayOnCaptureThread() {
        if (m_VirtualDisplay == null) {
            return;
        }
        try {
            DisplayManager.defaultManager().DetachVirtualDisplaySurface(m_encodeSurface);
        } catch (Throwable t) {
            Log.w(TAG, "DetachVirtualDisplaySurface failed", t);
        }
        m_VirtualDisplay = null;
        m_vdProjection = null;
    }

    /**
     * Requires a helper; the old Surface is released before a new one is built on the same
     * texture.
     */
    private void recreateEncodeSurfaceOnCaptureThread() {
        if (m_textureHelper == null) {
            return;
        }
        if (m_encodeSurface != null) {
            m_encodeSurface.release();
        }
        m_encodeSurface = new Surface(m_textureHelper.getSurfaceTexture());
    }

    /**
     * Fills the frame and centers the prompt in it. The size starts at a fourteenth of the shorter
     * side and is then fitted to 85 % of the width. For example, 1920 x 1080 starts at about 77 px
     * with a 1632 px width limit. The baseline is h/2 - (ascent + descent)/2; with h = 1080,
     * ascent -30 and descent 8 it is 540 + 11 = 551.
     */
    private void drawPlaceholder(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        canvas.drawColor(Color.rgb(36, 80, 122));
        String text = placeholderText();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        float maxTextSize = Math.min(w, h) / 14f;
        float maxTextWidth = w * 0.85f;
        fitTextSize(paint, text, maxTextSize, maxTextWidth);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = h / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, w / 2f, baseline, paint);
    }

    /**
     * Uses the app configuration's first locale, or the JVM default when there is no context. The
     * language "zh" selects the Chinese prompt and any other language the English one.
     */
    private String placeholderText() {
        Locale reportedLocale = m_appContext != null
                ? m_appContext.getResources().getConfiguration().getLocales().get(0)
                : Locale.getDefault();
        return "zh".equals(reportedLocale.getLanguage()) ? PLACEHOLDER_TEXT_ZH : PLACEHOLDER_TEXT_EN;
    }

    /**
     * Scales the size linearly when the measured text is too wide. For example, a maximum of 77 px
     * measuring 2000 px against a 1632 px limit gives 77 * 1632 / 2000, about 62.8 px.
     */
    private static void fitTextSize(Paint paint, String text, float maxSize, float maxWidth) {
        paint.setTextSize(maxSize);
        float width = paint.measureText(text);
        if (width > maxWidth) {
            paint.setTextSize(maxSize * maxWidth / width);
        }
    }

    /**
     * Releases only the keepalive copy; the pending fresh frame is left in place.
     */
    private void clearLastDeliveredFrame() {
        synchronized (latestFrameLock) {
            if (mLastDeliveredFrame != null) {
                try {
                    mLastDeliveredFrame.release();
                } catch (Throwable t) {
                    Log.w(TAG, "mLastDeliveredFrame.release failed", t);
                }
                mLastDeliveredFrame = null;
                mLastDeliveredFrameSetNs = 0;
            }
        }
    }

    /**
     * Resets counters without releasing frames. With mReturnedFreshFrameCount at zero, keepalive
     * resends wait for the next fresh return.
     */
    private void resetReturnedCacheState() {
        synchronized (latestFrameLock) {
            mReturnedFreshFrameCount = 0;
            mLastDeliveredFrameSetNs = 0;
            mLastFreshProducedUptimeMs = 0;
            mLastStaleReturnUptimeMs = 0;
        }
    }

    /**
     * Statistics cleared whenever a poll loop starts.
     */
    private void resetPollStats() {
        m_lastPollStartNs = 0;
        m_lastPollNonNullFrameNs = 0;
        m_pollCount = 0;
        m_pollNullCount = 0;
        m_pollBusySkipCount = 0;
        m_pollCongestionCooldownSkipCount = 0;
        m_pollWindowStartMs = 0;
        m_lastNewFrameNs = 0;
        m_newFrameCount = 0;
        m_newFrameDeltaMaxMs = 0;
    }

    /**
     * Back to the 33 ms period with no cooldown, no score and empty helper statistics.
     */
    private void resetAdaptivePressureState() {
        mSlowUpdateScore = 0;
        mLastSlowUpdateUptimeMs = 0;
        mAdaptivePollIntervalMs = POLL_INTERVAL_MS;
        mCongestedUntilUptimeMs = 0;
        m_surfaceSlowUpdateCallbackCount = 0;
        m_surfaceCongestionCallbackCount = 0;
        m_surfaceAccumulatedMakeCurrentMs = 0;
        m_surfaceAccumulatedUpdateTexImageMs = 0;
        m_surfaceAccumulatedUpdateTotalMs = 0;
        m_surfaceMaxMakeCurrentMs = 0;
        m_surfaceMaxUpdateTexImageMs = 0;
        m_surfaceMaxUpdateTotalMs = 0;
        m_surfaceMaxCongestionHeldMs = 0;
    }

    /**
     * The first call only opens the window. Once 3000 ms have passed, it computes per-second rates
     * (for example, 90 polls over 3000 ms gives 30) and clears the window counters and helper
     * statistics. The pressure score and the cooldown are left as they are.
     */
    private void updatePollStatsWindow(long wallNowMs) {
        if (m_pollWindowStartMs == 0) {
            m_pollWindowStartMs = wallNowMs;
            return;
        }
        long elapsedMs = wallNowMs - m_pollWindowStartMs;
        if (elapsedMs < POLL_STATS_INTERVAL_MS) {
            return;
        }
        long pollRate = (m_pollCount * 1000L) / Math.max(1, elapsedMs);
        long newFrameRate = (m_newFrameCount * 1000L) / Math.max(1, elapsedMs);
        m_pollWindowStartMs = wallNowMs;
        m_pollCount = 0;
        m_pollNullCount = 0;
        m_pollBusySkipCount = 0;
        m_pollCongestionCooldownSkipCount = 0;
        m_newFrameCount = 0;
        m_newFrameDeltaMaxMs = 0;
        m_surfaceSlowUpdateCallbackCount = 0;
        m_surfaceCongestionCallbackCount = 0;
        m_surfaceAccumulatedMakeCurrentMs = 0;
        m_surfaceAccumulatedUpdateTexImageMs = 0;
        m_surfaceAccumulatedUpdateTotalMs = 0;
        m_surfaceMaxMakeCurrentMs = 0;
        m_surfaceMaxUpdateTexImageMs = 0;
        m_surfaceMaxUpdateTotalMs = 0;
        m_surfaceMaxCongestionHeldMs = 0;
    }

    /**
     * Lowers the score by one for each full 500 ms since the last slow update. For example, a
     * score of 9 with the last slow update at 1000 and now at 2100 has 1100 ms idle, giving 2
     * steps and a score of 7, so the period becomes 50 ms and the idle window restarts at 2100,
     * dropping the spare 100 ms. A positive score with no timestamp is reset to zero outright.
     */
    private void decaySlowUpdateScoreIfNeeded(long uptimeNowMs) {
        if (mSlowUpdateScore <= 0) {
            return;
        }
        if (mLastSlowUpdateUptimeMs == 0) {
            mSlowUpdateScore = 0;
            updateAdaptivePollIntervalLockedLikeCaptureThread();
            return;
        }
        long idleMs = uptimeNowMs - mLastSlowUpdateUptimeMs;
        if (idleMs < SLOW_UPDATE_SCORE_DECAY_IDLE_MS) {
            return;
        }
        // Recover one level per 500ms idle window with no slow updates.
        long idleSteps = idleMs / SLOW_UPDATE_SCORE_DECAY_IDLE_MS;
        if (idleSteps <= 0) {
            return;
        }
        int decayedScore = mSlowUpdateScore - (int) idleSteps;
        if (decayedScore < 0) {
            decayedScore = 0;
        }
        if (decayedScore != mSlowUpdateScore) {
            mSlowUpdateScore = decayedScore;
            updateAdaptivePollIntervalLockedLikeCaptureThread();
        }
        if (mSlowUpdateScore == 0) {
            mLastSlowUpdateUptimeMs = 0;
            return;
        }
        // Restart the idle window from now.
        mLastSlowUpdateUptimeMs = uptimeNowMs;
    }

    /**
     * A score of 8 or more selects 66 ms, 4 to 7 selects 50 ms, and below 4 selects the 33 ms base
     * period.
     */
    private void updateAdaptivePollIntervalLockedLikeCaptureThread() {
        if (mSlowUpdateScore >= SLOW_UPDATE_SCORE_HIGH) {
            mAdaptivePollIntervalMs = POLL_INTERVAL_HIGH_PRESSURE_MS;
            return;
        }
        if (mSlowUpdateScore >= SLOW_UPDATE_SCORE_MEDIUM) {
            mAdaptivePollIntervalMs = POLL_INTERVAL_MEDIUM_PRESSURE_MS;
            return;
        }
        mAdaptivePollIntervalMs = POLL_INTERVAL_MS;
    }

    // Returns the newest captured frame. When waiting, the last delivered frame is
    // resent at ~200ms intervals once no fresh frame has arrived for a while.
    @Override
    public VideoFrame GetVideoFrame(boolean waitRendering) {
        // Non-blocking path: takes the pending frame if there is one, otherwise returns null at
        // once, with no keepalive resend here.
        if (waitRendering) {
            synchronized (latestFrameLock) {
                if (mLatestFrame != null) {
                    VideoFrame frame = mLatestFrame;
                    mLatestFrame = null;
                    mLatestFrameSetNs = 0;
                    mReturnedFreshFrameCount++;
                    if (mLastDeliveredFrame != null) {
                        try {
                            mLastDeliveredFrame.release();
                        } catch (Throwable t) {
                            Log.w(TAG, "mLastDeliveredFrame.release failed", t);
                        }
                        mLastDeliveredFrame = null;
                    }
                    // The slot's reference goes to the caller, who must release it; the extra
                    // retain is the copy kept for keepalive resends.
                    frame.retain();
                    mLastDeliveredFrame = frame;
                    mLastDeliveredFrameSetNs = System.nanoTime();
                    mLastFreshProducedUptimeMs = SystemClock.uptimeMillis();
                    mLastStaleReturnUptimeMs = 0;
                    return frame;
                }
            }
            return null;
        }

        // Stale-cache keepalive: return the last frame at 200ms intervals without polling.
        while (true) {
            // Blocking path: loops until a fresh frame arrives, a keepalive resend is due, the
            // reader is stopped or the thread is interrupted.
            long idleNowMs = SystemClock.uptimeMillis();
            synchronized (latestFrameLock) {
                if (mLatestFrame != null) {
                    VideoFrame frame = mLatestFrame;
                    mLatestFrame = null;
                    mLatestFrameSetNs = 0;
                    mReturnedFreshFrameCount++;
                    if (mLastDeliveredFrame != null) {
                        try {
                            mLastDeliveredFrame.release();
                        } catch (Throwable t) {
                            Log.w(TAG, "mLastDeliveredFrame.release failed", t);
                        }
                        mLastDeliveredFrame = null;
                    }
                    frame.retain();
                    mLastDeliveredFrame = frame;
                    mLastDeliveredFrameSetNs = System.nanoTime();
                    mLastFreshProducedUptimeMs = idleNowMs;
                    mLastStaleReturnUptimeMs = 0;
                    return frame;
                }
            }

            // A stop makes the loop return null instead of waiting on.
            if (!mStarted.get()) {
                Log.w(TAG, "GetVideoFrame abort wait because reader stopped");
                break;
            }

            VideoFrame fallback = null;
            synchronized (latestFrameLock) {
                // A resend needs at least one fresh frame returned since the reset, a kept frame,
                // at least 500 ms of staleness and at least 200 ms since the last resend. For
                // example, with a fresh frame returned at 1000 and nothing after it, resends go
                // out at about 1500, 1700 and 1900. Each resend carries a new retain that the
                // caller must release.
                if (mReturnedFreshFrameCount > 0 && mLastDeliveredFrame != null && mLastFreshProducedUptimeMs > 0) {
                    long staleMs = idleNowMs - mLastFreshProducedUptimeMs;
                    long sinceLastReturn = idleNowMs - mLastStaleReturnUptimeMs;
                    if (staleMs >= STALE_FALLBACK_IDLE_MS && sinceLastReturn >= STALE_KEEPALIVE_INTERVAL_MS) {
                        mLastDeliveredFrame.retain();
                        fallback = mLastDeliveredFrame;
                        mLastStaleReturnUptimeMs = idleNowMs;
                    }
                }
            }

            if (fallback != null) {
                return fallback;
            }

            long waitMs = WAIT_FOR_FRESH_FRAME_MS;
            synchronized (latestFrameLock) {
                // The wait is shortened to reach the next decision point. For example, 420 ms of
                // staleness waits 80 ms until the 500 ms mark, and 600 ms of staleness with the
                // last resend 150 ms ago waits 50 ms. Before any fresh frame the full 120 ms
                // applies, and a stored frame's notify wakes the wait early.
                if (mReturnedFreshFrameCount > 0 && mLastDeliveredFrame != null && mLastFreshProducedUptimeMs > 0) {
                    long staleMs = idleNowMs - mLastFreshProducedUptimeMs;
                    if (staleMs < STALE_FALLBACK_IDLE_MS) {
                        long remain = STALE_FALLBACK_IDLE_MS - staleMs;
                        waitMs = Math.max(1, Math.min(WAIT_FOR_FRESH_FRAME_MS, remain));
                    } else {
                        long keepaliveRemain = STALE_KEEPALIVE_INTERVAL_MS - (idleNowMs - mLastStaleReturnUptimeMs);
                        waitMs = keepaliveRemain > 0 ? Math.max(1, Math.min(WAIT_FOR_FRESH_FRAME_MS, keepaliveRemain)) : 1;
                    }
                }
            }
            synchronized (firstFrameWaitLock) {
                // Checked under the same monitor that the stop paths notify, so a stop after the
                // earlier check still ends this wait.
                if (!mStarted.get()) {
                    Log.w(TAG, "GetVideoFrame abort wait because reader stopped");
                    break;
                }
                try {
                    firstFrameWaitLock.wait(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.w(TAG, "GetVideoFrame interrupted while waiting for frame");
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public void saveBitmapToMediaStore(Bitmap bitmap) {
        if (m_appContext == null)
            return;

        // The name is "GARVODEX", then yyyyMMdd_HHmmss, then ".jpeg"; Locale.US keeps the digits
        // ASCII. Nothing is saved without a context.
        String NameTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())+".jpeg";
        String fileName = "GARVODEX"+NameTime;
        // ImageSaver receives the context, the bitmap, the timestamped name and the JPEG format.
        ImageSaver.saveBitmap(m_appContext, bitmap, fileName, Bitmap.CompressFormat.JPEG);
    }

    @Override
    public boolean getTriggerCaptureState() {
        // Reports whether a capture was requested and consumes the request in the same step.
        return triggerCapture.getAndSet(false);
    }

    /**
     * Static, so a request from anywhere is seen by whichever instance polls next.
     */
    public static void setTriggerCapture() {
        triggerCapture.set(true);
    }

    /**
     * Reflects SetSource's choice, so this is true only when the HDMI check there passed.
     */
    public boolean isSourceHdmi() {
        return m_CaptureSource == HDMI_SOURCE;
    }

    public boolean isSourceMediaProjection() {
        return m_CaptureSource == MEDIA_PROJECTION_SOURCE;
    }

    /**
     * Records the observer; null means polling mode. After Init the helper's mode is switched on
     * the capture thread before this returns, while before Init only the choice is stored. Start
     * reads the choice to start either the poll loop or startListening, so this should run before
     * Start.
     */
    @Override
    public void SetFrameObserver(VideoFrameObserver observer) {
        synchronized (mutex) {
            String observerTag = m_textureHelper != null
                    ? Integer.toHexString(System.identityHashCode(m_textureHelper))
                    : "null";
            if (ENABLE_CAPTURE_DEBUG_LOGS)
                Log.i(TAG, "SetFrameObserver: helper=" + observerTag
                        + ", mode=" + (observer == null ? "POLLING" : "LISTENER")
                        + ", thread=" + Thread.currentThread().getName());
            m_frameObserver = observer;
            mPollingMode = (observer == null);
            if (mCaptureHandler != null && m_textureHelper != null) {
                ThreadUtils.invokeAtFrontUninterruptibly(mCaptureHandler, () -> {
                    if (ENABLE_CAPTURE_DEBUG_LOGS)
                        Log.i(TAG, "SetFrameObserver(capture-thread): helper="
                                + Integer.toHexString(System.identityHashCode(m_textureHelper))
                                + ", applying mode=" + (mPollingMode ? "POLLING" : "LISTENER")
                                + ", helperThread=" + m_textureHelper.getHandler().getLooper().getThread().getName());
                    if (mPollingMode) {
                        if (ENABLE_CAPTURE_DEBUG_LOGS)
                            Log.i(TAG, "SetFrameObserver: switching to POLLING mode");
                        m_textureHelper.setMode(SurfaceTextureHelper.Mode.POLLING);
                    } else {
                        if (ENABLE_CAPTURE_DEBUG_LOGS)
                            Log.i(TAG, "SetFrameObserver: switching to LISTENER mode");
                        m_textureHelper.setMode(SurfaceTextureHelper.Mode.LISTENER);
                    }
                    m_textureHelper.setAutoRelease(true);
                });
            } else {
                Log.w(TAG, "SetFrameObserver called before capture objects ready");
            }
        }
    }

    /**
     * Requires Init and rejects a second Start. On the capture thread it resets statistics, then
     * attaches HDMI, the placeholder or a virtual display, and begins polling or listening. A
     * failure clears mStarted, so Start can be retried.
     */
    @Override
    public void Start() {
        ThreadLogger.logWithThreadName(new StringBuilder("Start on thread: "), TAG);
        synchronized (mutex) {
            if (mCaptureHandler == null) {
                Log.e(TAG, "Start called but mCaptureHandler is null");
                return;
            }
            if (mStarted.getAndSet(true)) {
                Log.w(TAG, "Start called but reader already started");
                return;
            }
            ThreadUtils.invokeAtFrontUninterruptibly(mCaptureHandler, () -> {
                try {
                    resetPollStats();
                    resetAdaptivePressureState();
                    resetReturnedCacheState();
                    if (m_CaptureSource == HDMI_SOURCE) {
                        HDMIIn.getInstance().setEncode_Surface(m_encodeSurface);
                        if (mPollingMode) {
                            startPollingLoopOnCaptureThread();
                            Log.i(TAG, "Started polling on HDMI");
                        } else if (m_frameObserver != null) {
                            m_textureHelper.startListening(m_frameObserver);
                            Log.i(TAG, "Started listening on HDMI");
                        }
                    } else if (m_CaptureSource == MEDIA_PROJECTION_SOURCE) {
                        DisplayManager dm = DisplayManager.defaultManager();
                        boolean waitingGranted = dm.IsWaitForProjection();
                        // The placeholder is used only while DisplayManager reports it is still
                        // waiting for permission and has no projection yet. Otherwise a virtual
                        // display is built directly.
                        if (waitingGranted && dm.GetMediaProjection() == null) {
                            startPlaceholderOnCaptureThread();
                        } else if (!createVirtualDisplayOnCaptureThread(m_captureWidth, m_captureHeight)) {
                            Log.e(TAG, "CreateVirtualDisplay failed");
                            mStarted.set(false);
                            return;
                        }
                        // The count is added only for real capture. With the placeholder it is
                        // deferred to switchToMediaProjectionOnCaptureThread.
                        if (!mPlaceholderRunning && !m_mediaProjectionCountAccounted) {
                            DisplayManager.defaultManager().addMediaProjectionCount();
                            m_mediaProjectionCountAccounted = true;
                        }
                        if (mPollingMode) {
                            startPollingLoopOnCaptureThread();
                            Log.i(TAG, "Started polling on Media Projection");
                        } else if (m_frameObserver != null) {
                            m_textureHelper.startListening(m_frameObserver);
                            Log.i(TAG, "Started listening on Media Projection");
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Start failed on capture thread", t);
                    mStarted.set(false);
                }
            });
        }
    }

    /**
     * Teardown used by Init's failure and re-init paths with mutex held. It runs on the calling
     * thread rather than the capture thread, ending with a 3 s join and the projection count
     * balanced.
     */
    private void cleanupLocked() {
        mStarted.set(false);
        synchronized (firstFrameWaitLock) {
            firstFrameWaitLock.notifyAll();
        }
        stopPollingLoopOnCaptureThread();
        stopPlaceholderOnCaptureThread();
        clearLatestFrame();
        clearLastDeliveredFrame();
        resetReturnedCacheState();
        if (m_textureHelper != null) {
            try {
                m_textureHelper.dispose();
            } catch (Throwable t) {
                Log.w(TAG, "cleanupLocked: m_textureHelper.dispose failed", t);
            }
            m_textureHelper = null;
        }
        detachVirtualDisplayOnCaptureThread();
        if (m_encodeSurface != null) {
            try {
                m_encodeSurface.release();
            } catch (Throwable t) {
                Log.w(TAG, "cleanupLocked: m_encodeSurface.release failed", t);
            }
            m_encodeSurface = null;
        }
        if (mCaptureThread != null) {
            try {
                mCaptureThread.quitSafely();
                // An interrupt during the join is restored and teardown continues with the
                // remaining steps.
                mCaptureThread.join(3000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                Log.w(TAG, "cleanupLocked: capture thread shutdown failed", t);
            }
        }
        mCaptureThread = null;
        mCaptureHandler = null;
        if (m_mediaProjectionCountAccounted) {
            try {
                DisplayManager.defaultManager().removeMediaProjectionCount();
            } catch (Throwable t) {
                Log.w(TAG, "cleanupLocked: removeMediaProjectionCount failed", t);
            }
            m_mediaProjectionCountAccounted = false;
        }
        resetAdaptivePressureState();
    }
}
