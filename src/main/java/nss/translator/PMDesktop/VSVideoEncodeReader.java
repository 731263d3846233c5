/*
 * Encodes video frames from a VideoFrameReader to H.264 with a surface-input MediaCodec, and
 * passes encoded access units to native code through DeliverEncodedDataAN, with the codec config
 * bytes placed before each key frame. Init starts a dedicated exec thread that owns the encoder,
 * EGL context and drawer, then waits until Start before pumping its own message queue. Frames are
 * drawn on that thread onto the encoder's input surface, and each draw posts a DequeueOutputBuffer
 * call to a separate drain thread. Frames come either from Encode polling the reader (pollingMode)
 * or from the reader pushing them through OnFrame; when an HDMI-in V4L2 capture writes the encoder
 * surface itself, drawing is skipped and a self-reposting drain loop empties the encoder. The
 * encoder reference is shared by the exec, drain and caller threads under mEncoderLock; Stop quits
 * and joins both threads, and the exec thread releases the reader and encoder on its way out.
 */
package nss.translator.PMDesktop;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import nss.HDMI.HDMIIn;
import nss.HDMI.ThreadLogger;
import nss.Vendor.SdkWrapperAvaA10;
import nss.Vendor.SdkWrapperGeneTouchV5T982;
import nss.model.ObjectCommunicator;
import nss.translator.common.NotificationManager;
import nss.utils.Logger;
import nss.utils.PMSyncEvent;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoFrameObserver;

/**
 * Registered as the reader's frame observer only when pollingMode is false; OnFrame then posts
 * each pushed frame to the exec thread, where execEncode2 draws it.
 */
public class VSVideoEncodeReader  implements VideoFrameObserver
{
    /**
     * Start posts STATUS_DEVICE_PLAYING and Stop posts STATUS_DEVICE_CONNECTED to the standby
     * activity through the main thread.
     */
    static public int STATUS_DEVICE_DISCONNECTED = 0;
    static public int STATUS_DEVICE_CONNECTED = 1;
    static public int STATUS_DEVICE_PLAYING = 2;
    /**
     * Describes one encoded access unit handed to DeliverEncodedDataAN. The buffer is a pooled
     * direct buffer that DequeueOutputBuffer returns to m_OutputBufferPool as soon as the native
     * call returns, so its bytes are only valid during that call.
     */
    static public class OutputBufferInfo {

        public OutputBufferInfo(int index, ByteBuffer buffer, int size,

                                boolean isKeyFrame, long presentationTimestampUs) {

            this.index = index;

            this.buffer = buffer;

            this.size = size;

            this.isKeyFrame = isKeyFrame;

            this.presentationTimestampUs = presentationTimestampUs;

        }

        public int getIndex() {

            return index;

        }

        public ByteBuffer getBuffer() {

            return buffer;

        }

        public int getSize() {

            return size;

        }

        public boolean isKeyFrame() {

            return isKeyFrame;

        }

        public long getPresentationTimestampUs() {

            return presentationTimestampUs;

        }

        /**
         * MediaCodec output buffer index; that codec buffer is released right after delivery.
         */
        public final int index;

        public final ByteBuffer buffer;

        /**
         * Byte count of the buffer's readable region, which on a key frame includes the prefixed
         * config data.
         */
        public final int size;

        public final boolean isKeyFrame;

        public final long presentationTimestampUs;

    }
    private static final String TAG = "VSVideoEncodeReader";

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264 Advanced Video Coding

    private static final int BIT_RATE = 6000000;            // 6Mbps
    private static final int FRAME_RATE = 30;               // 30fps
    private static final int IFRAME_INTERVAL = 2;          // 2 seconds between I-frames
    /**
     * A negative timeout makes dequeueOutputBuffer wait without limit, so outside direct HDMI mode
     * each posted drain blocks the drain thread until the encoder emits something.
     */
    private static int DEQUEUE_TIMEOUT = -1;
    /**
     * 20 ms wait used in direct HDMI mode so the drain loop wakes regularly to re-check
     * m_DirectHdmi; ReleaseEncoder waits only 200 ms for that loop to finish a pass.
     */
    private static final long DIRECT_DRAIN_TIMEOUT_US = 20_000;
    private static final long EGL_WARNING_THRESHOLD_NS = 5_000_000L;
    /**
     * Read only for HDMI-in sources; the value "source" makes RelaySizeOverride return the
     * capture's own size.
     */
    private static final String RELAY_SIZE_PROPERTY = "debug.garvodex.hdmiin.relaysize";

    // Window of repeated sync frames after an encoder restart.
    private static final long FORCE_SYNC_WINDOW_MS = 2000L;
    /**
     * With the 2000 ms window and this 300 ms gap, a 30 fps stream after a restart gets forced
     * sync frames at about 0, 300, 600 … 1800 ms, about seven in all.
     */
    private static final long FORCE_SYNC_MIN_GAP_MS = 300L;
    private final int MAX_POOL_SIZE = 10;
    /**
     * Reused by every DequeueOutputBuffer call, so two drains must not run at once; InitEncoder
     * replaces it.
     */
    private MediaCodec.BufferInfo m_BufferInfo;
    /**
     * Native handle passed back unchanged to both native methods.
     */
    private long m_EncoderAN = 0;// native encoder handle
    /**
     * Set by SetVideoFrameReader, which must happen before Init because InitEncoder reads it to
     * choose direct HDMI mode and Init initializes and starts it.
     */
    private volatile VideoFrameReader m_Reader = null;
    /**
     * The exec thread owns the encoder, EGL context and drawer; its handler is created only after
     * InitEncoder succeeds, so it is null until then and again after Stop.
     */
    Thread m_execThread = null;
    Handler m_execThreadHandler = null;
    /**
     * Reset before each draw so frames are drawn without a transform.
     */
    private final Matrix m_drawMatrix = new Matrix();
        // Output handler
    private HandlerThread m_drainThread;
    private Handler m_drainHandler;
        // Width and Height to encode
    int m_Width, m_Height;
    /**
     * Frame rate kept so a MediaProjection-driven rebuild can call ReStart with the same rate.
     */
    int m_fps;
    /**
     * The exec thread's message loop runs only while the state is kState_Running; Stop moves it to
     * kState_Stopping, ProcessMessages to kState_Exception or kState_Exit, and the exec thread's
     * cleanup ends in kState_Stopped.
     */
    public enum State {
        kState_Uninit,
        kState_Init,
        kState_Running,
        kState_Stopping,
        kState_Stopped,
        kState_Paused,
        kState_Exception,
        kState_Exit,
    }
    private volatile State m_State = State.kState_Uninit;
    /**
     * The exec thread's MessageQueue and its hidden next method, reached by reflection so
     * ProcessMessages can take one message at a time and the loop can check the state between
     * messages instead of running Looper.loop.
     */
    MessageQueue m_MsgQueue = null;
    Class m_MsgQueueClass = null;
    Method m_MsgQueueMethod_Next = null;
    /**
     * The exec thread waits on this after a successful init, so no posted work, including
     * Encode's, runs before Start signals it.
     */
    final PMSyncEvent m_StartEvent = new PMSyncEvent();
    /**
     * Read on the exec, drain and caller threads; readers copy the reference under mEncoderLock
     * and use the copy.
     */
    private MediaCodec m_Encoder = null;
    private final Object mEncoderLock = new Object();
    /**
     * Parameters of the running encoder; -1 means none, and ReStart returns early only when all
     * three match.
     */
    private int m_activeWidth = -1;
    private int m_activeHeight = -1;
    private int m_activeFps = -1;
    /**
     * EGL context shared with DisplayManager's, with a window surface on the encoder input
     * surface; left null in direct HDMI mode.
     */
    private EglBase m_eglBase = null;
    private GlRectDrawer m_Drawer = null;
    private Surface m_encoderInputSurface = null;
    private boolean m_hasPendingTexture = false;
    /**
     * Copy of the last codec config buffer, written into each key frame ahead of its data.
     */
    private ByteBuffer m_264ConfigData = null;

    /**
     * Passed unchanged to BitrateAdaptationManager when bitrate control is enabled.
     */
    double[] levels = new double[] {1.0, 0.75, 0.5, 0.25};
    float[] downThresholds = new float[] {25f, 15f, 5f};
    float[] upThresholds =   new float[] {28f, 22f, 16f};
    BitrateAdaptationManager bitrateManager = null;

    /**
     * The capability lookup is cached per process; the queried flag is set even when no AVC
     * encoder was found, so a failed lookup is not repeated.
     */
    private static volatile boolean s_avcEncoderCapsQueried = false;
    private static volatile MediaCodecInfo.VideoCapabilities s_avcEncoderCaps = null;
    /**
     * Number of instances with a started encoder; each instance adds at most one, guarded by
     * m_encoderCountAccounted, and computePolicyBitrateBps halves a MediaProjection bitrate when
     * it exceeds 1.
     */
    private static final AtomicInteger s_activeEncoderCount = new AtomicInteger(0);
    private final DirectByteBufferPool m_OutputBufferPool = new DirectByteBufferPool();
    /**
     * m_configuredBitrateBps is the bitRateFor result of the latest InitEncoder;
     * m_lastAppliedBitrateBps is what the encoder is running with, so the policy calls
     * setParameters only on a change.
     */
    private int m_lastAppliedBitrateBps = BIT_RATE;
    private int m_configuredBitrateBps = BIT_RATE;
    private boolean m_encoderCountAccounted = false;

    /**
     * Time of the last bitrate policy check; the encode paths run the check when more than 2000 ms
     * have passed.
     */
    private long m_lastPolicyCheckMs = 0L;
    /**
     * true: Encode pulls frames from the reader and waits for each; false: the reader pushes
     * frames through OnFrame and Encode only records the sync request.
     */
    private boolean pollingMode = true;
    private boolean enableBitRateControl = false;
    private boolean enableFPSStats = false;

    /**
     * Pressure reports from the tracker go straight to native code with this instance's handle.
     */
    public VSVideoEncodeReader(long encoderAN) {
        this.m_EncoderAN = encoderAN;
        mPressureTracker = new EncodePressureTracker("VSVideoEncodeReader", new EncodePressureTracker.Listener() {
            @Override
            public void onPressureNotify(int pressureLevel, int pressureKind) {
                NotifyEncodePressureAN(m_EncoderAN, pressureLevel, pressureKind);
            }
        });
    }
    /**
     * Sync request stored by Encode in push mode and read by execEncode2 for each pushed frame.
     */
    private boolean wantSyncFrame = false;

    /**
     * Set during Init from the reader; only MediaProjection sources get the multi-encoder bitrate
     * halving.
     */
    private boolean isMediaProjectionSource = false;
    // HDMI-in direct encode: while HDMI-in is the source the V4L2 capture writes the
    // MediaCodec encoder's input Surface directly. A self-reposting drain loop keeps
    // the encoder's output draining.
    private volatile boolean m_DirectHdmi = false;
    /**
     * Each run drains at most one output buffer with the 20 ms timeout and posts itself again, so
     * the drain thread stays in this loop while direct HDMI mode lasts. A negative result raises
     * isMediaProjectionUpdated, which makes the next execEncode rebuild the encoder. Clearing
     * m_DirectHdmi or m_drainHandler ends the loop after the current pass.
     */
    private final Runnable m_DirectDrainLoop = new Runnable() {
        @Override
        public void run() {
            if (!m_DirectHdmi)
                return;
            int result = DequeueOutputBuffer(true);
            if (result < 0) {
                DisplayManager.defaultManager().isMediaProjectionUpdated = true;
            }
            // Read once into a local so the check and the post use the same handler even if Stop
            // clears the field in between.
            Handler drainHandler = m_drainHandler;
            if (m_DirectHdmi && drainHandler != null)
                drainHandler.post(this);
        }
    };
    /**
     * End of the forced-sync window, set by ReStart and notifyReaderMediaProjectionUpdated and
     * read by consumeForcedSyncFrame.
     */
    private volatile long m_forceSyncUntilMs = 0L;
    private long m_lastForcedSyncMs = 0L;
    /**
     * While true, the next texture frame is not drawn and the flag is cleared instead.
     */
    private boolean m_bFirstTime = false;

    // Fps logging
    private long m_totalInputFrames = 0;
    /**
     * Input-side counters for the [STATS ENCODE IN] log, counted only when enableFPSStats is set;
     * the encoded-side counters below feed [STATS ENCODE OUT].
     */
    private long m_totalInputBytes = 0;
    private long m_inputWindowStartMs = 0;

    private long m_totalEncodedBytes = 0;
    private int m_totalEncodedFrames = 0;
    private long m_lastStatsLogTimeMs = 0;
    private static final int STATS_INTERVAL_MS = 3000;

    /**
     * Collects timings for getting, drawing, swapping and draining frames and reports pressure to
     * native code through the constructor's listener.
     */
    private final EncodePressureTracker mPressureTracker;

    /**
     * Apply the bitrate policy to the running encoder on the execHandler thread
     * when the target bitrate differs from the last applied one.
     */
    private void applyBitratePolicyIfNeeded() {
        // Nothing to do before Init has created the exec handler or after Stop has cleared it.
        if (m_execThreadHandler == null) return;

        // Hopping to the exec thread keeps setParameters and m_lastAppliedBitrateBps on one
        // thread; execEncode calls this from that thread, so there it runs inline.
        if (Looper.myLooper() != m_execThreadHandler.getLooper()) {
            m_execThreadHandler.post(() -> applyBitratePolicyIfNeeded());
            return;
        }

        final MediaCodec encoder;
        synchronized (mEncoderLock) {
            encoder = m_Encoder;
        }
        if (encoder == null) return;

        int target = computePolicyBitrateBps();
        // Example: configured 6,000,000 bps, a MediaProjection source and two active encoders give
        // a target of 3,000,000, which differs and is applied; when the other encoder stops, the
        // target returns to 6,000,000 and is applied at the next check.
        if (target == m_lastAppliedBitrateBps) return;

        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, target);
            encoder.setParameters(params);
            // Recorded only after setParameters succeeds, so a failure is retried at the next
            // policy check.
            m_lastAppliedBitrateBps = target;

            Log.i(TAG, String.format(
                    "PARAMETER_KEY_VIDEO_BITRATE=%d MP=%b active=%d",
                    target,
                    isMediaProjectionSource,
                    s_activeEncoderCount.get()));
        } catch (Exception e) {
            Log.w(TAG, "setParameters failed: " + e);
        }
    }
    /**
     * Leaves the bitrate alone up to 1920x1080 pixels; above that a positive system property value
     * wins, otherwise the rate scales with pixel count, capped at 10 Mbps. Example: 3840x2160 is
     * four times 1080p, so 6,000,000 would scale to 24,000,000 and is capped to 10,000,000.
     */
    private static int bitRateFor(int width, int height, int requestedBitRate) {
        // long arithmetic because requested times pixels, e.g. 6,000,000 × 8,294,400, is far
        // beyond int range.
        final long pixels = (long) width * (long) height;
        if (pixels <= 1920L * 1080L)
            return requestedBitRate;
        int override = 0;
        try {
            // SystemProperties is reached by reflection; any failure leaves override at 0 and
            // falls through to scaling.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method method =
                clazz.getMethod("getInt", String.class, int.class);
            Object returnValue = method.invoke(null,
                    "debug.garvodex.hdmiin.relaybitrate", 0);
            override = (int) returnValue;
        } catch (Exception e) {
            Log.w(TAG, "bitRateFor: " + e);
        }
        if (override > 0) {
            Log.i(TAG, "bitRateFor: " + width + "x" + height + " at " + override +
                    " bps (debug.garvodex.hdmiin.relaybitrate)");
            return override;
        }
        return (int) Math.min(10_000_000L, (long) requestedBitRate * pixels / (1920L * 1080L));
    }

    /**
     * Reads the current GL framebuffer, so it must run with the EGL context current and after
     * drawing; a 1920x1080 read allocates 8,294,400 bytes of RGBA.
     */
    private Bitmap captureCurrentGLFrame(int width, int height) {
        final ByteBuffer rgbaBuf = ByteBuffer.allocateDirect(width * height * 4);
        rgbaBuf.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuf);

        final Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        rgbaBuf.rewind();
        raw.copyPixelsFromBuffer(rgbaBuf);

        // glReadPixels returns rows bottom-up, so the bitmap is flipped vertically to come out
        // upright.
        final Matrix flip = new Matrix();
        flip.preScale(1f, -1f); // no center‑shift needed
        return Bitmap.createBitmap(raw, 0, 0, width, height, flip, true);
    }

    /**
     * Halves the configured rate only for a MediaProjection source while more than one encoder is
     * active in the process; 6,000,000 becomes 3,000,000.
     */
    private int computePolicyBitrateBps() {
        int requested = m_configuredBitrateBps;
        boolean multiEncoder = s_activeEncoderCount.get() > 1;
        if (isMediaProjectionSource && multiEncoder) {
            return requested / 2;
        }
        return requested;
    }

    /**
     * Returns true at most once per 300 ms and only before the window deadline; outside a window
     * it returns false without touching m_lastForcedSyncMs.
     */
    private boolean consumeForcedSyncFrame() {
        long now = SystemClock.elapsedRealtime();
        if (now >= m_forceSyncUntilMs)
            return false;
        if (now - m_lastForcedSyncMs < FORCE_SYNC_MIN_GAP_MS)
            return false;
        // Recording the time here is what spaces the forced frames apart.
        m_lastForcedSyncMs = now;
        return true;
    }

    /**
     * Returns the video capabilities of the first encoder in the regular codec list that lists the
     * AVC type, or null if none does or the query throws.
     */
    private static MediaCodecInfo.VideoCapabilities getAvcEncoderCapabilities() {
        if (s_avcEncoderCapsQueried) {
            return s_avcEncoderCaps;
        }
        MediaCodecInfo.VideoCapabilities caps = null;
        try {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : codecList.getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(MIME_TYPE)) {
                        caps = info.getCapabilitiesForType(MIME_TYPE).getVideoCapabilities();
                        Log.i(TAG, String.format(
                                "AVC encoder %s: alignment %d x %d",
                                info.getName(),
                                caps.getWidthAlignment(),
                                caps.getHeightAlignment()));
                        break;
                    }
                }
                // The inner break leaves only the type loop, so this stops the outer loop as well.
                if (caps != null) break;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Query AVC encoder capabilities failed", t);
        }
        s_avcEncoderCaps = caps;
        s_avcEncoderCapsQueried = true;
        return caps;
    }

    /**
     * Runs on the exec thread inside the draw block, after drawing and before swapBuffers, so the
     * read sees the frame about to be encoded; it acts only when the reader has a capture pending.
     */
    private void maybeCaptureScreenshot() {
        if (m_Reader == null) return;
        if (!m_Reader.getTriggerCaptureState()) return;

        Bitmap bmp = null;
        try {
            bmp = captureCurrentGLFrame(m_Width, m_Height);
            m_Reader.saveBitmapToMediaStore(bmp);
        } catch (Throwable t) {
            Log.w(TAG, "screenshot capture failed", t);
        } finally {
            // Recycled in finally so the full-size bitmap is freed whether or not saving
            // succeeded.
            if (bmp != null) bmp.recycle();
        }
    }

    private void notifyReaderMediaProjectionUpdated() {
        if (m_Reader instanceof VirtualDisplayFrameReader) {
            ((VirtualDisplayFrameReader) m_Reader).OnMediaProjectionUpdated();
        }
        // Opens a 2 s forced-sync window; zeroing m_lastForcedSyncMs lets the very next
        // consumeForcedSyncFrame call succeed.
        m_forceSyncUntilMs = SystemClock.elapsedRealtime() + FORCE_SYNC_WINDOW_MS;
        m_lastForcedSyncMs = 0L;
    }

    /**
     * Safely release GL/EGL resource on the HandlerThread that currently owns the
     * EGL context, avoiding "not current context" crashes.
     */
    private void safeReleaseOnThread(Handler ownerHandler, Runnable releaser, String resourceName) {
        // The three inline cases (no handler, dead looper thread, already on the owner thread) run
        // the releaser directly; only the cross-thread case posts and waits.
        if (ownerHandler == null) {
            Log.w(TAG, "⚠️ safeReleaseOnThread called with null handler for " + resourceName +
                    ", releasing inline");
            // Fallback: release inline on the current thread when handler is null
            try {
                releaser.run();
            } catch (Exception e) {
                Log.w(TAG, resourceName + " release failed: " + e.getMessage());
            }
            return;
        }

        // Check if handler's looper thread is still alive
        Thread looperThread = ownerHandler.getLooper().getThread();
        if (!looperThread.isAlive()) {
            Log.w(TAG, "⚠️ Handler thread for " + resourceName + " is not alive!" +
                    " Releasing inline (unsafe)");
            try {
                releaser.run();
            } catch (Exception e) {
                Log.w(TAG, resourceName + " release failed: " + e.getMessage());
            }
            return;
        }

        if (Looper.myLooper() == ownerHandler.getLooper()) {
            Log.i(TAG, "Release " + resourceName + " (inline - same thread: " +
                    looperThread.getName() + ")");
            try {
                releaser.run();
            } catch (Exception e) {
                Log.w(TAG, resourceName + " release failed: " + e.getMessage());
            }
            return;
        }

        // The caller blocks up to 5 s; on timeout it returns while the release may still run later
        // on the owner thread.
        CountDownLatch latch = new CountDownLatch(1);
        Log.i(TAG, "Posting release for " + resourceName + " to " + looperThread.getName());

        ownerHandler.post(() -> {
            try {
                Log.i(TAG, "Releasing " + resourceName + " on thread: " + Thread.currentThread().getName());
                releaser.run();
            } catch (Exception e) {
                Log.w(TAG, resourceName + " release failed on handler thread: " + e.getMessage());
            } finally {
                latch.countDown();
            }
        });

        try {
            if (!latch.await(5000, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "⚠️ Timeout waiting to release " + resourceName + " on thread: " + looperThread.getName());
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "❌ Interrupted while waiting to release " + resourceName, e);
        }
    }

    /**
     * Rounds each side down to the encoder's alignment (at least 2); if the encoder rejects that
     * size it falls back to multiples of 16, and if a side reaches 0 it keeps the input size.
     * Example: 1366x768 with 16x16 alignment gives 1360x768. The result packs the width in the
     * high 32 bits and the height in the low 32.
     */
    public long AlignVideoSize(int width, int height) {
        MediaCodecInfo.VideoCapabilities caps = getAvcEncoderCapabilities();
        int wAlign = 2;
        int hAlign = 2;
        if (caps != null) {
            wAlign = Math.max(2, caps.getWidthAlignment());
            hAlign = Math.max(2, caps.getHeightAlignment());
        }
        int alignedWidth = (width / wAlign) * wAlign;
        int alignedHeight = (height / hAlign) * hAlign;
        if (caps != null && !caps.isSizeSupported(alignedWidth, alignedHeight)) {
            int fallbackWidth = (width / 16) * 16;
            int fallbackHeight = (height / 16) * 16;
            Log.w(TAG, String.format(
                    "AlignVideoSize: %d x %d not supported, fall back to %d x %d",
                    alignedWidth, alignedHeight, fallbackWidth, fallbackHeight));
            alignedWidth = fallbackWidth;
            alignedHeight = fallbackHeight;
        }
        if (alignedWidth <= 0 || alignedHeight <= 0) {
            alignedWidth = width;
            alignedHeight = height;
        }
        Log.i(TAG, String.format(
                "AlignVideoSize: %d x %d -> %d x %d (alignment %d x %d)",
                width, height, alignedWidth, alignedHeight, wAlign, hAlign));
        // Masking the height keeps a negative int from spreading sign bits into the width half.
        return (((long) alignedWidth) << 32) | ((long) alignedHeight & 0xFFFFFFFFL);
    }

    /**
     * Returns 1 after delivering a frame (or, with sleep false, after copying it without
     * delivery), 0 for any negative dequeue code or after IllegalStateException recovery, and -1
     * when the encoder is gone, an output buffer is null, delivery fails or copying throws.
     * Callers treat -1 as a reason to rebuild the encoder.
     */
    public int DequeueOutputBuffer(boolean sleep) {
        final MediaCodec encoder;
        synchronized (mEncoderLock) {
            encoder = m_Encoder;
        }
        if (encoder == null) {
            Logger.OutputLog(Log.INFO, "m_Encoder is null in DequeueOutputBuffer()");
            return -1;
        }

        try {
            if (m_BufferInfo == null) {
                m_BufferInfo = new MediaCodec.BufferInfo();
            }

            long t1 = System.nanoTime();

            // In direct mode the 20 ms timeout keeps the loop responsive; otherwise this waits
            // until the encoder produces something.
            int result = encoder.dequeueOutputBuffer(
                    m_BufferInfo,
                    m_DirectHdmi ? DIRECT_DRAIN_TIMEOUT_US : DEQUEUE_TIMEOUT);

            long t3 = System.nanoTime();

            // A config buffer is copied aside, released and followed by a second dequeue, so one
            // call can still return a real frame; if that second dequeue gives a negative code,
            // the call returns 0 below.
            if (result >= 0 && (m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                Logger.OutputLog(Log.VERBOSE, "Config frame generated. Offset: " + m_BufferInfo.offset + ". Size: " + m_BufferInfo.size);

                final MediaCodec encoderRef;
                synchronized (mEncoderLock) {
                    encoderRef = m_Encoder;
                }

                if (encoderRef == null) {
                    Logger.OutputLog(Log.INFO, "m_Encoder is null while accessing output buffer");
                    return -1;
                }

                ByteBuffer configByteBuffer = encoderRef.getOutputBuffer(result);
                if (configByteBuffer == null) {
                    Logger.OutputLog(Log.INFO, "encoder.getOutputBuffer(result) returned null for config frame");

                    synchronized (mEncoderLock) {
                        MediaCodec enc = m_Encoder;
                        if (enc != null) enc.releaseOutputBuffer(result, false);
                    }
                    return -1;
                }

                // The saved buffer is reused when large enough and reallocated only when a larger
                // config arrives.
                if (m_264ConfigData == null || m_264ConfigData.capacity() < m_BufferInfo.size) {
                    m_264ConfigData = ByteBuffer.allocateDirect(m_BufferInfo.size);
                }
                m_264ConfigData.clear();

                // Position and limit cut the codec buffer down to its valid bytes before the bulk
                // copy.
                configByteBuffer.position(m_BufferInfo.offset);
                configByteBuffer.limit(m_BufferInfo.offset + m_BufferInfo.size);

                m_264ConfigData.put(configByteBuffer);
                m_264ConfigData.flip();

                String strU32 = "";
                // Logs up to the first 8 bytes in hex.
                for (int i = 0; i < Math.min(m_BufferInfo.size, 8); i++) {
                    int b = m_264ConfigData.get(i) & 0xFF;
                    strU32 += Integer.toHexString(b) + " ";
                }
                Logger.OutputLog(Log.VERBOSE, "sps data:" + strU32);

                synchronized (mEncoderLock) {
                    MediaCodec enc = m_Encoder;
                    if (enc != null) {
                        enc.releaseOutputBuffer(result, false);
                        long drainTimeout = m_DirectHdmi ? DIRECT_DRAIN_TIMEOUT_US : DEQUEUE_TIMEOUT;
                        result = enc.dequeueOutputBuffer(m_BufferInfo, drainTimeout);
                    }
                }
            }

            // Negative codes, including try-again, are not errors here; they return 0 so callers
            // do not trigger a rebuild.
            if (result < 0) {
                if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.i(TAG, "[MCDC] MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                } else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.i(TAG, "[MCDC] MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: "
                            + m_Encoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT, 0));
                }
                return 0;
            }

            boolean isSyncFrame = (m_BufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            ByteBuffer out = null;
            boolean releaseNeeded = false;

            try {
                int totalSize = m_BufferInfo.size;
                // Example: a 40,000-byte key frame with a 30-byte config needs a 40,030-byte
                // pooled buffer, config first and frame data after.
                if (isSyncFrame && m_264ConfigData != null) {
                    totalSize += m_264ConfigData.limit();
                }

                // clear widens the acquired buffer to full capacity for writing; flip below trims
                // it to the bytes actually written.
                out = m_OutputBufferPool.acquire(totalSize);
                out.clear();

                if (isSyncFrame && m_264ConfigData != null) {
                    m_264ConfigData.rewind();
                    out.put(m_264ConfigData);
                }

                ByteBuffer srcBuffer = null;
                MediaCodec enc;
                synchronized (mEncoderLock) {
                    enc = m_Encoder;
                }

                if (enc == null) {
                    Logger.OutputLog(Log.INFO, "m_Encoder is null while accessing output buffer");
                } else {
                    // Set before getOutputBuffer so the finally block hands the index back to the
                    // codec even when the buffer is null or copying throws.
                    releaseNeeded = true;
                    srcBuffer = enc.getOutputBuffer(result);
                    if (srcBuffer != null) {
                        srcBuffer.position(m_BufferInfo.offset);
                        srcBuffer.limit(m_BufferInfo.offset + m_BufferInfo.size);
                        out.put(srcBuffer);
                        out.flip();

                        boolean success = true;
                        long beginAN = 0;
                        long endAN = 0;
                        // With sleep false the frame is copied and dropped instead of delivered,
                        // and the call still returns 1; InitialPumpEncoder relies on this.
                        if (sleep) {
                            beginAN = System.nanoTime();
                            success = DeliverEncodedDataAN(m_EncoderAN, new OutputBufferInfo(
                                    result,
                                    out,
                                    out.remaining(),
                                    isSyncFrame,
                                    m_BufferInfo.presentationTimeUs));
                            endAN = System.nanoTime();
                            if (enableBitRateControl)
                                bitrateManager.onFrameEncoded();

                            if (enableFPSStats) {
                                // === Stats log ===
                                m_totalEncodedFrames++;
                                m_totalEncodedBytes += m_BufferInfo.size;

                                long nowMs = SystemClock.elapsedRealtime();
                                if (m_lastStatsLogTimeMs == 0L) {
                                    m_lastStatsLogTimeMs = nowMs;
                                }

                                long elapsedMs = nowMs - m_lastStatsLogTimeMs;
                                if (elapsedMs >= STATS_INTERVAL_MS) {
                                    int avgFrameSize = m_totalEncodedFrames == 0 ? 0
                                            : (int) (m_totalEncodedBytes / m_totalEncodedFrames);

                                    // Example: 90 frames over 3000 ms gives 90000 / 3001 = 29; the
                                    // +1 guards against a zero interval.
                                    long actualFps = (int) ((long) m_totalEncodedFrames * 1000L / (elapsedMs + 1L));

                                    Log.i(TAG, String.format(
                                            "[STATS ENCODE OUT] encoder=%s (MP=%b) fps=%d avgSize=%dB frames=%d bytes=%d thread=%s",
                                            m_Encoder != null ? Integer.toHexString(System.identityHashCode(m_Encoder)) : "null",
                                            isMediaProjectionSource,
                                            actualFps,
                                            avgFrameSize,
                                            m_totalEncodedFrames,
                                            m_totalEncodedBytes,
                                            Thread.currentThread().getName()
                                    ));

                                    m_lastStatsLogTimeMs = nowMs;
                                    m_totalEncodedFrames = 0;
                                    m_totalEncodedBytes = 0L;
                                }
                            }
                        }

                        // Returning here still runs the finally block, which releases the codec
                        // buffer and pools the copy after the native call has returned.
                        return success ? 1 : -1;
                    } else {
                        Logger.OutputLog(Log.INFO, "encoder.getOutputBuffer(result) returned null");
                    }
                }
            } catch (Exception ex) {
                Logger.OutputLog(Log.INFO, "Sync frame generation with error: " + ex);
            } finally {
                if (releaseNeeded) {
                    try {
                        synchronized (mEncoderLock) {
                            MediaCodec enc = m_Encoder;
                            if (enc != null) enc.releaseOutputBuffer(result, false);
                        }
                    } catch (Exception releaseEx) {
                        Logger.OutputLog(Log.INFO, "releaseOutputBuffer failed: " + releaseEx);
                    }
                }
                if (out != null) {
                    m_OutputBufferPool.release(out);
                }
            }

            // Reached when the encoder vanished, getOutputBuffer returned null, or copying or
            // delivery threw.
            return -1;

        } catch (IllegalStateException e) {
            // Recovery stops, resets and reconfigures the same codec instance. reset drops the
            // input surface, so a new one is made and handed to the EGL surface or the HDMI
            // capture that feeds it. 0 is returned whether or not recovery succeeds.
            final MediaCodec enc;
            synchronized (mEncoderLock) {
                enc = m_Encoder;
            }

            if (enc == null) {
                Logger.OutputLog(Log.INFO, "Encoder is null, cannot recover from IllegalStateException.");
                return 0;
            }

            try {
                Logger.OutputLog(Log.VERBOSE, "Attempting to recover encoder with safe reset.");

                // reset returns the codec to its unconfigured state, which is why configure and a
                // new input surface must come before start.
                enc.stop();
                enc.reset();

                int fps = FRAME_RATE;

                MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, m_Width, m_Height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                if (SdkWrapperAvaA10.IsThisModel()) {
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
                }
                else {
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
                }
                format.setInteger(MediaFormat.KEY_COMPLEXITY,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);

                enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The new surface is given to its producer before the old one is released, so the
                // producer is not left holding a released surface.
                Surface oldSurface = m_encoderInputSurface;
                m_encoderInputSurface = enc.createInputSurface();
                if (m_DirectHdmi) {
                    HDMIIn.getInstance().clearDirectEncodeSurface(oldSurface);
                    HDMIIn.getInstance().setDirectEncodeSurface(m_encoderInputSurface);
                } else if (m_eglBase != null) {
                    m_eglBase.releaseSurface();
                    m_eglBase.createSurface(m_encoderInputSurface);
                }
                if (oldSurface != null) oldSurface.release();
                enc.start();

                Logger.OutputLog(Log.VERBOSE, "Encoder recovered and restarted successfully.");
            } catch (IllegalStateException e2) {
                Logger.OutputLog(Log.INFO, "Failed to recover encoder after reset: " + e2);
            } catch (Exception ex) {
                Logger.OutputLog(Log.INFO, "Unexpected error during encoder recovery: " + ex);
            }

            return 0;
        }
    }
    /**
     * In polling mode posts execEncode to the exec thread and blocks the caller until it finishes,
     * returning its result (1, 10 after a rebuild, or 0). Requires a successful Init; before Start
     * the posted work waits with the exec thread, so the caller waits too.
     */
    public int Encode(boolean bSyn)
    {
        // Push mode only records the sync request for the next pushed frame.
        if (!pollingMode) {
            wantSyncFrame = bSyn;
            return 1;      // ⚡ lightning-fast return
        }

        long t1 = System.nanoTime();  // Encode() called

        PMSyncEvent CallFinishedEvent = new PMSyncEvent();
        final AtomicBoolean Finished = new AtomicBoolean(true);
        final int[] noerr = new int[1];
        noerr[0] = 0;
        final boolean finalSync = bSyn;
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                noerr[0] = execEncode(finalSync);
                CallFinishedEvent.doNotify();
            }
        };
        // doWait returns after the runnable's doNotify, so noerr[0] holds execEncode's result when
        // read below.
        m_execThreadHandler.post(runnable);
        CallFinishedEvent.doWait();

        long t2 = System.nanoTime();  // Encode() finished

        return noerr[0];
    }

    /**
     * Runs on the caller's thread and returns only after the exec thread has built the encoder and
     * initialized and started the reader, or failed. The exec thread then waits for Start, runs
     * its message loop until Stop, and releases everything on its way out.
     */
    public boolean Init(int iwidth, int iheight, int fps)
    {
        final long InitStartTime = System.nanoTime();
        m_State = State.kState_Init;
        final PMSyncEvent CallFinishedEvent = new PMSyncEvent();
        final AtomicBoolean Result = new AtomicBoolean(true);
        m_Width = iwidth;
        m_Height = iheight;
        m_fps = fps;
        mPressureTracker.reset();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Log.w(TAG, "Init sleep interrupted", e);
        }

        // Created before the exec thread so InitEncoder in direct HDMI mode can post the drain
        // loop to it.
        m_drainThread = new HandlerThread("DrainThread");
        m_drainThread.start();
        m_drainHandler = new Handler(m_drainThread.getLooper());

        m_execThread = new Thread(() -> {
            Looper.prepare();
            boolean initSuccess = false;

            // Looper.prepare above gives this thread a queue; the reflected next lets
            // ProcessMessages take from it one message at a time.
            m_MsgQueue = Looper.myQueue();
            m_MsgQueueClass = m_MsgQueue.getClass();

            try {
                m_MsgQueueMethod_Next = m_MsgQueueClass.getDeclaredMethod("next");
                m_MsgQueueMethod_Next.setAccessible(true);

                initSuccess = InitEncoder(iwidth, iheight, BIT_RATE, fps);
                if (!initSuccess) {
                    Log.e(TAG, "❌ InitEncoder failed");
                    throw new RuntimeException("InitEncoder failed");
                }

                // Created only after the encoder exists, so posting to the exec thread becomes
                // possible only once there is an encoder.
                m_execThreadHandler = new Handler(Looper.myLooper());
                if (m_Reader != null) {
                    initSuccess = m_Reader.Init(iwidth, iheight);
                    if (!initSuccess) {
                        Log.e(TAG, "❌ FrameReader Init failed");
                        throw new RuntimeException("FrameReader Init failed");
                    }

                    // Read here because the reader reports its source only after its Init.
                    if (m_Reader instanceof VirtualDisplayFrameReader) {
                        isMediaProjectionSource = ((VirtualDisplayFrameReader) m_Reader).isSourceMediaProjection();
                    }

                    // Polling mode detaches any observer; push mode registers this instance so
                    // frames arrive through OnFrame.
                    if (pollingMode)
                        m_Reader.SetFrameObserver(null);
                    else
                        m_Reader.SetFrameObserver(this);

                    m_Reader.Start();
                }
                // The manager receives the encoder and the exec handler; Stop stops it and drops
                // the reference.
                if (enableBitRateControl && bitrateManager == null) {
                    bitrateManager = new BitrateAdaptationManager(
                            m_Encoder,
                            m_execThreadHandler,
                            BIT_RATE,
                            5000,
                            3,
                            levels,
                            downThresholds,
                            upThresholds
                    );
                    bitrateManager.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ Exception during Init thread", e);
                initSuccess = false;
                // A frame reader failure comes after the encoder has started, so the encoder and
                // the drain thread are released here; after an InitEncoder failure this finds
                // nothing left to release.
                ReleaseEncoder();
                m_drainThread.quitSafely();
                m_MsgQueueMethod_Next = null;
                m_MsgQueueClass = null;
                m_MsgQueue = null;
            }

            // Unblocks Init, which returns this result; a failed thread returns right after.
            Result.set(initSuccess);
            CallFinishedEvent.doNotify();

            if (!initSuccess) return;

            // Blocks until Start; Start has already set kState_Running, so the loop below begins.
            m_StartEvent.doWait();

            try {
                // Each pass dispatches at most one message; the loop ends when Stop changes the
                // state, the thread is interrupted, or ProcessMessages reports an exception or
                // exit.
                while (m_State == State.kState_Running && !Thread.currentThread().isInterrupted()) {
                    ProcessMessages();
                    if (m_State == State.kState_Exception) break;
                }
            } catch (Exception ex) {
                Log.w(TAG, "⚠️ EncoderLoop: exception during message loop", ex);
            }

            Log.i(TAG, "Encoder loop exiting, cleaning up...");

            // Cleanup runs on the exec thread, so ReleaseEncoder's GL releases happen inline on
            // the thread that owns the context.
            try {
                if (m_Reader != null) {
                    m_Reader.Stop();
                    m_Reader = null;
                }
                ReleaseEncoder();
            } catch (Exception e) {
                Log.e(TAG, "⚠️ Error during encoder cleanup", e);
            } finally {
                m_MsgQueueMethod_Next = null;
                m_MsgQueueClass = null;
                m_MsgQueue = null;
                // The notification below reports that the encoder is no longer in use.
                m_State = State.kState_Stopped;

                {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("VALUE", Boolean.valueOf(false));
                    NotificationManager.defaultNotificationManager().PostNotification("PBC_Using_Encoder", hashMap);
                }
            }
        }, "EncodeExecThread");

        m_execThread.start();
        CallFinishedEvent.doWait();

        long endTime = System.nanoTime();
        Log.i(TAG, String.format("Init() completed in %d ms, result = %s, on thread: %s",
                (endTime - InitStartTime) / 1_000_000,
                Result.get(),
                Thread.currentThread().getName()));
        return Result.get();
    }

    /**
     * Creates and configures the AVC encoder with surface input at the bitRateFor rate, then
     * either hands the surface to the HDMI capture (direct mode) or wraps it in an EGL surface and
     * prepares the drawer, and starts the codec. On any exception it releases what was built and
     * returns false.
     */
    public boolean InitEncoder(int width, int height, int bitrate, int fps)
    {
        long t1 = System.nanoTime();
        // The caller's bitrate is only a base; above 1080p bitRateFor scales or overrides it.
        int targetBitrate = bitRateFor(width, height, bitrate);
        Log.i(TAG, String.format("InitEncoder() started with width=%d, height=%d, fps=%d, bitrate=%d",
                width, height, fps, targetBitrate));

        try {
            m_BufferInfo = new MediaCodec.BufferInfo();

            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            if (SdkWrapperAvaA10.IsThisModel()) {
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            }
            else {
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            }
            format.setInteger(MediaFormat.KEY_COMPLEXITY, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);

            Log.i(TAG, "Creating MediaCodec encoder...");
            m_Encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            if (m_Encoder == null) {
                Log.e(TAG, "❌ Failed to create MediaCodec encoder instance");
                throw new RuntimeException("Failed to create MediaCodec encoder");
            }

            Log.i(TAG, "Configuring encoder...");
            // configure must come before createInputSurface, and createInputSurface before start,
            // as MediaCodec requires.
            m_Encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Log.i(TAG, "Creating input surface...");
            m_encoderInputSurface = m_Encoder.createInputSurface();
            if (m_encoderInputSurface == null) {
                Log.e(TAG, "❌ Failed to create encoder input surface");
                throw new RuntimeException("Encoder input surface is null");
            }

            // HDMI-in direct encode: when the source is HDMI-in and the V4L2 capture is
            // running, the capture writes straight into the encoder's input Surface and
            // the drain loop empties the encoder.
            m_DirectHdmi = (m_Reader instanceof VirtualDisplayFrameReader)
                    && ((VirtualDisplayFrameReader) m_Reader).isSourceHdmi()
                    && HDMIIn.getInstance().isV4l2Capturing();
            // Direct mode needs an HDMI-in VirtualDisplayFrameReader and a V4L2 capture already
            // running; it starts the codec, counts it, starts the drain loop and hands the surface
            // to the capture, with no EGL or drawer.
            if (m_DirectHdmi) {
                Log.i(TAG, "HDMI-in direct encode: the V4L2 capture writes the encoder input");
                m_Encoder.start();
                if (!m_encoderCountAccounted) {
                    m_encoderCountAccounted = true;
                    s_activeEncoderCount.incrementAndGet();
                }
                Handler drainHandler = m_drainHandler;
                if (drainHandler != null)
                    drainHandler.post(m_DirectDrainLoop);
                HDMIIn.getInstance().setDirectEncodeSurface(m_encoderInputSurface);

                m_activeWidth  = width;
                m_activeHeight = height;
                m_activeFps    = fps;
                m_lastAppliedBitrateBps = targetBitrate;
                m_configuredBitrateBps = targetBitrate;
                long doneT = System.nanoTime();
                Log.i(TAG, "InitEncoder() DONE (direct) in " + (doneT - t1) / 1_000_000 + " ms");
                return true;
            }

            // The EGL context is shared with DisplayManager's so textures made there can be drawn
            // here; CONFIG_RECORDABLE is requested because the window surface feeds a video
            // encoder.
            if (m_eglBase == null) {
                EglBase.Context sharedCtx = DisplayManager.defaultManager()
                        .GetEgl()
                        .getEglBaseContext();

                if (sharedCtx == null) {
                    Log.e(TAG, "❌ EGL shared context is null");
                    throw new RuntimeException("EGL shared context is null");
                }

                Log.i(TAG, "Creating EGL base...");
                m_eglBase = EglBase.createEgl14((EglBase14.Context) sharedCtx, EglBase.CONFIG_RECORDABLE);
            }
            Log.i(TAG, "Creating EGL surface from encoder input surface...");
            m_eglBase.createSurface(m_encoderInputSurface);

            Log.i(TAG, "EGL surface created successfully");

            if (m_Drawer == null) {
                Log.i(TAG, "Creating GlRectDrawer...");
                m_Drawer = new GlRectDrawer();
            }

            Log.i(TAG, "Starting MediaCodec encoder...");
            // Started after the EGL surface exists, so an EGL failure above leaves a configured
            // but unstarted codec for ReleaseEncoder to tear down.
            m_Encoder.start();
            // Track active MediaCodec encoders for MediaProjection policy
            if (!m_encoderCountAccounted) {
                m_encoderCountAccounted = true;
                int count = s_activeEncoderCount.incrementAndGet();
                Log.i(TAG, "MediaCodec encoder started, active encoder count: " + count);
            }

        } catch (Exception e) {
            // ReleaseEncoder also undoes the encoder count and the direct-mode handover if either
            // happened.
            Log.e(TAG, "❌ init encoder/EglBase failed", e);
            ReleaseEncoder();
            return false;
        }

        m_activeWidth  = width;
        m_activeHeight = height;
        m_activeFps    = fps;
        m_lastAppliedBitrateBps = targetBitrate;
        m_configuredBitrateBps = targetBitrate;

        long t2 = System.nanoTime();
        Log.i(TAG, String.format(
                "InitEncoder() DONE in %d ms | thread=%s | instance=%s | encoder=%s | eglBase=%s | drawer=%s",
                (t2 - t1) / 1_000_000,
                Thread.currentThread().getName(),
                Integer.toHexString(System.identityHashCode(this)),
                m_Encoder != null ? Integer.toHexString(System.identityHashCode(m_Encoder)) : "null",
                m_eglBase != null ? Integer.toHexString(System.identityHashCode(m_eglBase)) : "null",
                m_Drawer != null ? Integer.toHexString(System.identityHashCode(m_Drawer)) : "null"
        ));

        return true;
    }


    /**
     * Draws the same texture repeatedly, asking for a sync frame each time, until delivered frames
     * outnumber empty dequeues. The counter rises on a 0 result and falls otherwise, and the loop
     * ends when it goes below zero. Example: results 0, 1, 1 take it to 1, 0, -1; the first 1 is
     * copied but not delivered because sleep is false while the counter is positive.
     */
    public boolean InitialPumpEncoder(VideoFrame.TextureBuffer buffer)
    {
        int timeout = 0;
        while (true) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            m_Encoder.setParameters(params);

            m_eglBase.makeCurrent();

            GLES20.glClear(16384);

            // Render new frame
            VideoFrameDrawer.drawTexture(m_Drawer, buffer, new Matrix(), m_Width, m_Height, 0, 0, m_Width, m_Height);

            m_eglBase.swapBuffers();

            // With DEQUEUE_TIMEOUT at -1, each call here blocks until the encoder outputs
            // something.
            int dequeueRet = DequeueOutputBuffer(( timeout <= 0 ));

            // Calculate timeout
            if (dequeueRet == 0) { timeout ++; }
            else { timeout --; }

            if (timeout < 0) {
                break;
            }
        }

        return true;
    }


    /**
     * The frame is handed to the exec thread, where execEncode2 releases it.
     */
    @Override
    public void OnFrame(VideoFrame frame) {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                execEncode2(frame);
            }
        };
        m_execThreadHandler.post(runnable);
    }

    /**
     * Only records that a texture is pending; nothing is drawn here.
     */
    @Override
    public void OnFrameAvailable() {
        m_hasPendingTexture = true;
    }

    @Override
    public int GetMode() {
        return 1;
    }

    /**
     * Blocks in the queue's next until a message is due, then dispatches it to its target handler
     * on this thread. A reflection failure sets kState_Exception and a message with no target sets
     * kState_Exit; either ends the exec thread's loop.
     */
    public void ProcessMessages()
    {
        Message msg;
        try {
            msg = (Message) m_MsgQueueMethod_Next.invoke(m_MsgQueue);
        } catch (Exception e) {
            m_State = State.kState_Exception;
            return;
        }

        // A null message dispatches nothing; after Stop the loop's state check then ends the loop.
        if (msg != null) {
            Class msgCls = msg.getClass();
            Handler target;

            try {
                Field declaredField = msgCls.getDeclaredField("target");
                declaredField.setAccessible(true);
                // Message.target is read by reflection because it is not public.
                target = (Handler) declaredField.get(msg);
            } catch (Exception e) {
                m_State = State.kState_Exception;
                return;
            }
            if (target == null) {
                m_State = State.kState_Exit;
                return;
            }

            target.dispatchMessage(msg);
        }
    }

    /**
     * Rebuilds the encoder at a new size or rate: opens a forced-sync window, releases the
     * encoder, restarts the reader at the new size and calls InitEncoder. Returns true at once
     * when nothing changed, and false, leaving no encoder, when there is no reader.
     */
    public boolean ReStart(int width, int height, int fps)
    {
        if ((width == m_activeWidth) && (height == m_activeHeight) && (fps == m_activeFps))
            return true;

        Log.i(TAG, String.format("ReStart() called with width=%d, height=%d, fps=%d", width, height, fps));
        // Allow repeated sync frames for a short burst after the restart.
        m_forceSyncUntilMs = SystemClock.elapsedRealtime() + FORCE_SYNC_WINDOW_MS;
        // Zeroing the last forced time lets the first frame after the restart be a sync frame.
        m_lastForcedSyncMs = 0L;
        // Runs on the caller's thread; from execEncode that is the exec thread, so GL resources
        // are released inline there.
        ReleaseEncoder();
        m_Width = width;
        m_Height = height;
        mPressureTracker.reset();
        if (m_Reader != null) {
            m_Reader.ReStart(width, height);
            return InitEncoder(width, height, BIT_RATE, fps);
        } else {
            Log.e(TAG, "m_Reader is null in ReStart()");
            return false;
        }
    }
    /**
     * Returns the HDMI-in capture size packed as width in the high 32 bits and height in the low
     * 32 when the source is HDMI-in and the relay size property is "source", otherwise 0. Example:
     * a 3840x2160 capture returns 3840 in the high half and 2160 in the low half.
     */
    public long RelaySizeOverride(int width, int height)
    {
        String override = "";
        if ((m_Reader instanceof VirtualDisplayFrameReader)
            && ((VirtualDisplayFrameReader) m_Reader).isSourceHdmi()) {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                java.lang.reflect.Method method =
                    clazz.getMethod("get", String.class, String.class);
                Object returnValue = method.invoke(null, RELAY_SIZE_PROPERTY, "");
                override = (String) returnValue;
            } catch (Exception e) {
                Log.w(TAG, "RelaySizeOverride: " + e);
            }
        }
        // Also covers non-HDMI sources and property lookup failures, since override then stays
        // empty.
        if (!"source".equalsIgnoreCase(override))
            return 0L;
        // A missing or zero-size capture also gives 0.
        Rect videoDim = HDMIIn.getInstance().GetVideoDimension();
        if (videoDim == null || videoDim.width() <= 0 || videoDim.height() <= 0)
            return 0L;
        Log.i(TAG, String.format("RelaySizeOverride: HDMI-in relay at the source size %d x %d (asked %d x %d)",
                videoDim.width(), videoDim.height(), width, height));
        long override_result = (((long) videoDim.width()) << 32)
                | ((long) videoDim.height() & 0xFFFFFFFFL);
        return override_result;
    }

    /**
     * Teardown order: leave direct HDMI mode, drain and release the codec under mEncoderLock,
     * release drawer, EGL base and input surface on the exec thread, then empty the output pool.
     * It tolerates partly built state, so InitEncoder's failure path and ReStart both use it.
     */
    public void ReleaseEncoder() {
        Log.i(TAG, "ReleaseEncoder enter");
        long t1 = System.nanoTime();

        // Ids are captured first because the fields are nulled below and the final log still names
        // them.
        final String instanceId = Integer.toHexString(System.identityHashCode(this));
        final String encoderId = (m_Encoder != null) ? Integer.toHexString(System.identityHashCode(m_Encoder)) : "null";
        final String eglId = (m_eglBase != null) ? Integer.toHexString(System.identityHashCode(m_eglBase)) : "null";
        final String drawerId = (m_Drawer != null) ? Integer.toHexString(System.identityHashCode(m_Drawer)) : "null";

        if (m_DirectHdmi) {
            m_DirectHdmi = false;
            // Let the endless drain loop quit itself (it re-posts only while m_DirectHdmi).
            // Wait for the HandlerThread to finish that final iteration; otherwise an
            // in-flight dequeue can still be using the MediaCodec while the encoder/EGL
            // teardown below runs.
            Handler drainHandler = m_drainHandler;
            // Skipped on the drain thread itself, where the latch could only run after this call
            // returns. The wait is up to 200 ms; the loop's 20 ms dequeue timeout keeps a pass
            // shorter than that.
            if (drainHandler != null && drainHandler.getLooper() != Looper.myLooper()) {
                CountDownLatch latch = new CountDownLatch(1);
                if (drainHandler.post(latch::countDown)) {
                    try {
                        latch.await(200, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Taken back from the capture before the surface is released further down.
            HDMIIn.getInstance().clearDirectEncodeSurface(m_encoderInputSurface);
        }

        // Drain-side readers copy the encoder reference under this lock, so once it is nulled here
        // their later calls return -1 without touching the codec.
        synchronized (mEncoderLock) {
            if (m_Encoder != null) {
                try {
                    // Up to three attempts, retried only when signalEndOfInputStream throws
                    // IllegalStateException; a finished drain, with or without end-of-stream,
                    // leaves the loop at the break below.
                    for (int i = 0; i < 3; ++i) {
                        try {
                            // Surface-input encoders are ended with signalEndOfInputStream rather
                            // than an input buffer flag.
                            m_Encoder.signalEndOfInputStream();

                            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
                            long drainStart = SystemClock.elapsedRealtime();
                            boolean eosSeen = false;

                            // Drains for at most 2 s with 30 ms dequeues, dropping output, until
                            // the end-of-stream buffer appears.
                            while (SystemClock.elapsedRealtime() - drainStart < 2000) {
                                if (Thread.interrupted()) {
                                    break;
                                }

                                try {
                                    final MediaCodec encoder = m_Encoder;

                                    int result = encoder.dequeueOutputBuffer(bi, 30_000);
                                    if (result >= 0) {
                                        Log.i(TAG, String.format("Release outputbuffer %d", result));
                                        m_Encoder.releaseOutputBuffer(result, false);
                                        if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                            eosSeen = true;
                                            Log.i(TAG, "✅ EOS received during drain");
                                            break;
                                        }
                                    } else if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        Log.v(TAG, "Still waiting for EOS output buffer...");
                                        Thread.sleep(10);
                                    } else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        Log.i(TAG, "Output format changed during drain — ignored");
                                    } else {
                                        Log.w(TAG, "Unrecognized dequeue result: " + result);
                                        break;
                                    }
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "dequeueOutputBuffer failed!!! " + e);
                                    break;
                                } catch (InterruptedException e) {
                                    Log.w(TAG, "⚠️ Thread interrupted during drain sleep");
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }

                            if (!eosSeen) {
                                Log.w(TAG, "⚠️ EOS not seen after draining encoder");
                            }

                            break;
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Retryable error: " + e);
                            try {
                                // Retries after a 50 ms pause; an interrupt during the pause ends
                                // the retries.
                                Thread.sleep(50);  // not ideal but gives time to recover
                            } catch (InterruptedException ignore) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Unexpected error during ReleaseEncoder()", e);
                            break;
                        }
                    }

                    // Completely release and nullify encoder instance
                    if (m_Encoder != null) {
                        try {
                            // stop and release are tried separately so a failing stop still lets
                            // the codec be released.
                            m_Encoder.stop();
                        } catch (Exception e) {
                            Log.w(TAG, "⚠️ m_Encoder.stop() failed", e);
                        }
                        try {
                            m_Encoder.release();
                        } catch (Exception e) {
                            Log.w(TAG, "⚠️ m_Encoder.release() failed", e);
                        }
                        m_Encoder = null;
                        // Decremented only if this instance counted itself, so repeated calls
                        // cannot push the shared count below its true value.
                        if (m_encoderCountAccounted) {
                            m_encoderCountAccounted = false;
                            int count = s_activeEncoderCount.decrementAndGet();
                            Log.i(TAG, "m_Encoder stopped, released, and set to null, active encoder count: " + count);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "❌ Exception during final cleanup", e);
                }
            }
        }

        // Release drawer
        if (m_Drawer != null) {
            // Fields are nulled before the release is posted, so nothing later on this path
            // reaches an object being released.
            final GlRectDrawer localDrawer = m_Drawer;
            m_Drawer = null;
            safeReleaseOnThread(m_execThreadHandler, () -> localDrawer.release(), "m_Drawer");
        }

        // Release EGL base and surfaces
        if (m_eglBase != null) {
            // Released after the drawer, so the drawer is released while its context still exists,
            // and before the input surface it renders into.
            final EglBase localEgl = m_eglBase;
            m_eglBase = null;
            safeReleaseOnThread(m_execThreadHandler, () -> localEgl.release(), "m_eglBase");
        }

        // Release encoder input surface
        if (m_encoderInputSurface != null) {
            final Surface localSurface = m_encoderInputSurface;
            m_encoderInputSurface = null;
            safeReleaseOnThread(m_execThreadHandler, () -> localSurface.release(), "m_encoderInputSurface");
        }

        // Pooled copies are dropped together with the encoder.
        m_OutputBufferPool.clear();

        long t2 = System.nanoTime();
        Log.i(TAG, String.format(
                "ReleaseEncoder() DONE in %d ms | thread=%s | instance=%s | encoder=%s | eglBase=%s | drawer=%s",
                (t2 - t1) / 1_000_000,
                Thread.currentThread().getName(),
                instanceId,
                encoderId,
                eglId,
                drawerId
        ));
    }

    /**
     * First-fit pool of direct buffers for output copies, holding at most 8; acquire removes a big
     * enough buffer or allocates one of exactly the needed size, and release puts it back if there
     * is room. Example: with a 50,000-byte buffer pooled, acquire(40,030) returns it with its
     * limit set to 40,030.
     */
    public static final class DirectByteBufferPool {
        private static final int MAX_POOL_SIZE = 8;
        private final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>();

        private DirectByteBufferPool() {
        }

        public ByteBuffer acquire(int requiredCapacity) {
            ByteBuffer buffer = null;
            // Takes the first fit, not the smallest, so a large buffer can serve a small frame.
            for (ByteBuffer b : pool) {
                if (b.capacity() >= requiredCapacity) {
                    buffer = b;
                    break;
                }
            }
            if (buffer != null) {
                pool.remove(buffer);
                buffer.clear();
                buffer.limit(requiredCapacity);
                return buffer;
            }

            ByteBuffer newBuffer = ByteBuffer.allocateDirect(requiredCapacity);
            newBuffer.clear();
            newBuffer.limit(requiredCapacity);
            return newBuffer;
        }

        public void release(ByteBuffer buffer) {
            if (buffer == null) return;
            buffer.clear();
            // Once 8 buffers are held, a released one is not kept.
            if (pool.size() < MAX_POOL_SIZE) {
                pool.addLast(buffer);
            }
        }

        public void clear() {
            pool.clear();
        }
    }

    /**
     * Must be called before Init, which reads the reader to pick direct HDMI mode and to
     * initialize and start it.
     */
    public void SetVideoFrameReader(VideoFrameReader Reader)
    {
        m_Reader = Reader;
    }
    /**
     * Lets the exec thread leave its wait and start its message loop; call only after Init
     * returned true.
     */
    public void Start()
    {
        long t1 = System.nanoTime();  // Start() was called

        // The state must be Running before the event fires, or the exec thread's loop check fails
        // at once and it goes straight to cleanup.
        m_State = State.kState_Running;
        m_StartEvent.doNotify();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity("screenShare", STATUS_DEVICE_PLAYING);
            }
        });
        {
            // Tells listeners whether the encoder is in use, with the value taken from a device
            // model check; the exec thread posts false when it stops.
            HashMap<String, Object> hashMap = new HashMap<>();
            NotificationManager notificationManager = NotificationManager.defaultNotificationManager();
            hashMap.put("VALUE", Boolean.valueOf(SdkWrapperGeneTouchV5T982.IsThisModel()));
            notificationManager.PostNotification("PBC_Using_Encoder", hashMap);
        }
        long t2 = System.nanoTime();  // Start() returned
        Log.i(TAG, String.format("Start() completed in %d ms on thread: %s",
                (t2 - t1) / 1_000_000,
                Thread.currentThread().getName()));
    }
    /**
     * Stops bitrate adaptation, quits and joins the exec thread (up to 10 s), then the drain
     * thread (up to 10 s), and reports the device as connected. The encoder is released by the
     * exec thread's own cleanup while the drain thread is still alive.
     */
    public void Stop() {
        long t1 = System.nanoTime();  // Stop() was called
        ThreadLogger.logWithThreadName(new StringBuilder("Stop() called on thread: "), TAG);

        // Setting the state first makes the exec loop exit after the message it is handling.
        m_State = State.kState_Stopping;
        mPressureTracker.setEnabled(false);

        if (bitrateManager != null) {
            bitrateManager.stop();
            bitrateManager = null;
        }

        // Posting quitSafely wakes the exec thread if it is blocked waiting for a message.
        if (m_execThreadHandler != null) {
            try {
                m_execThreadHandler.post(() -> {
                    Log.i(TAG, "Posting Looper.quitSafely() on exec thread");
                    Looper.myLooper().quitSafely();
                });
            } catch (Exception e) {
                Log.e(TAG, "Failed to post quitSafely() to m_execThreadHandler", e);
            }
        }

        try {
            if (m_execThread != null) {
                // The interrupt also ends the loop through its isInterrupted check.
                m_execThread.interrupt();
                m_execThread.join(10000);  // Wait up to 10 seconds

                if (m_execThread.isAlive()) {
                    Log.w(TAG, "⚠️ m_execThread did not terminate within timeout.");
                } else {
                    Log.i(TAG, "m_execThread terminated cleanly.");
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Stop() interrupted while joining m_execThread", e);
        }
        // Cleared even if the join timed out, so later posting finds no handler.
        m_execThread = null;
        m_execThreadHandler = null;

        // quitSafely lets drain posts that are already due run before the looper stops.
        if (m_drainThread != null) {
            try {
                m_drainThread.quitSafely();
                m_drainThread.join(10000);

                if (m_drainThread.isAlive()) {
                    Log.w(TAG, "⚠️ m_drainThread did not terminate within timeout.");
                } else {
                    Log.i(TAG, "m_drainThread terminated cleanly.");
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Stop() interrupted while joining m_drainThread", e);
            }
        }
        m_drainThread = null;
        m_drainHandler = null;

        // Posted to the main thread, matching the PLAYING report in Start.
        new Handler(Looper.getMainLooper()).post(() -> {
            ObjectCommunicator.getInstance().sendIsDeviceExistToStandByActivity("screenShare", STATUS_DEVICE_CONNECTED);
        });

        long t2 = System.nanoTime();  // Stop() returned
        Log.i(TAG, String.format("Stop() completed in %d ms on thread: %s, m_State = %s",
                (t2 - t1) / 1_000_000,
                Thread.currentThread().getName(), m_State));
    }
    /**
     * Polling-mode work on the exec thread: checks the bitrate policy every 2 s, requests a sync
     * frame when asked or inside a forced window, rebuilds the encoder after a MediaProjection
     * update, then pulls a frame, draws it onto the encoder surface and posts one drain. Returns
     * 1, 10 when the encoder was rebuilt, or 0 when no frame was available or drawing threw; the
     * pulled frame is released in finally.
     */
    public int execEncode(boolean bSyn) {
        if (Looper.myLooper() != m_execThreadHandler.getLooper()) {
            Log.e(TAG, "execEncode not running on m_execHandler thread!");
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - m_lastPolicyCheckMs > 2000L) {
            m_lastPolicyCheckMs = nowMs;
            applyBitratePolicyIfNeeded();
        }

        long tStart1 = System.nanoTime();
        VideoFrame frame = null;
        int dequeueResult = 1;

        try {
            // Step 1: Force I-frame if needed
            if (bSyn || consumeForcedSyncFrame()) {
                // The encoder is read under the lock because ReStart or ReleaseEncoder may null
                // it.
                MediaCodec encoder;
                synchronized (mEncoderLock) {
                    encoder = m_Encoder;
                }
                if (encoder != null) {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    encoder.setParameters(params);
                    Log.i(TAG, "PARAMETER_KEY_REQUEST_SYNC_FRAME");
                } else {
                    Log.w(TAG, "PARAMETER_KEY_REQUEST_SYNC_FRAME skipped: encoder is null");
                }
            }

            // The flag is also raised by drains returning -1, so a delivery or encoder failure
            // leads to a full rebuild here on the next call.
            if (DisplayManager.defaultManager().isMediaProjectionUpdated) {
                DisplayManager.defaultManager().isMediaProjectionUpdated = false;
                Log.i(TAG, "execEncode() isMediaProjectionUpdated -> restart enc for " + m_Width + "x" + m_Height);
                // Notify the reader that the MediaProjection has been updated.
                notifyReaderMediaProjectionUpdated();
                // Clearing the active width makes ReStart rebuild the encoder at the same size.
                m_activeWidth = -1;
                // ReStart runs here on the exec thread and returns after the new encoder and EGL
                // surface exist, so this frame is drawn into the new surface.
                ReStart(m_Width, m_Height, m_fps);
                // 10 tells the caller a rebuild happened during this call; the frame is still
                // encoded below.
                dequeueResult = 10;
            }

            // HDMI-in direct encode: the V4L2 capture already wrote this frame into
            // the encoder input surface, so there is nothing to draw here.
            if (m_DirectHdmi) {
                // Only timing is recorded; the drain loop already empties the encoder.
                long tEnd = System.nanoTime();
                mPressureTracker.noteExecTotal(tEnd - tStart1);
                return dequeueResult;
            }

            long getFrameStartNs = System.nanoTime();
            frame = m_Reader.GetVideoFrame(false);
            long getFrameEndNs = System.nanoTime();
            long getFrameCostNs = getFrameEndNs - getFrameStartNs;
            mPressureTracker.noteGetFrame(getFrameCostNs);

            // A missing frame is counted as pressure rather than failure, and no drain is posted.
            if (frame == null) {
                Log.w(TAG, "Frame is null in execEncode");
                long tEnd = System.nanoTime();
                mPressureTracker.noteExecTotal(tEnd - tStart1);
                mPressureTracker.noteMissingFrame();
                mPressureTracker.flushHotLogsIfNeeded();
                return 0;
            }

            VideoFrame.Buffer buffer = frame.getBuffer();
            if (buffer == null) {
                Log.w(TAG, "Frame buffer is null in execEncode");
                long tEnd = System.nanoTime();
                mPressureTracker.noteExecTotal(tEnd - tStart1);
                mPressureTracker.noteMissingFrame();
                mPressureTracker.flushHotLogsIfNeeded();
                return 0;
            }

            // Only texture buffers are drawn; other buffer types still lead to a drain post.
            if (buffer instanceof VideoFrame.TextureBuffer) {
                VideoFrame.TextureBuffer tex_buffer = (VideoFrame.TextureBuffer) buffer;

                if (!m_bFirstTime) {
                    long eglAllStartNs = System.nanoTime();

                    // EGL context 锁临界区
                    synchronized (EglBase.lock) {
                        // makeCurrent, clearing, drawing, the screenshot and the flush run under
                        // the shared EglBase.lock; swapBuffers is timed separately outside it.
                        long makeCurrentStartNs = System.nanoTime();
                        m_eglBase.makeCurrent();
                        long makeCurrentCostNs = System.nanoTime() - makeCurrentStartNs;
                        mPressureTracker.noteMakeCurrent(makeCurrentCostNs);

                        long drawStartNs = System.nanoTime();
                        GLES20.glClear(16384);
                        m_drawMatrix.reset();
                        VideoFrameDrawer.drawTexture(
                                m_Drawer,
                                tex_buffer,
                                m_drawMatrix,
                                m_Width,
                                m_Height,
                                0,
                                0,
                                m_Width,
                                m_Height
                        );
                        long drawCostNs = System.nanoTime() - drawStartNs;
                        mPressureTracker.noteDraw(drawCostNs);

                        maybeCaptureScreenshot();

                        // swapBuffers 前先 flush，避免后续阻塞被“算到 draw”上（更精确）
                        GLES20.glFlush();
                    }

                    // swapBuffers submits the drawn frame to the encoder's input surface; its cost
                    // and the whole EGL cost feed the render-pressure check.
                    long swapStartNs = System.nanoTime();
                    m_eglBase.swapBuffers();
                    long swapCostNs = System.nanoTime() - swapStartNs;
                    mPressureTracker.noteSwap(swapCostNs);

                    if (enableFPSStats) {
                        long statsNowMs = SystemClock.elapsedRealtime();
                        if (m_inputWindowStartMs == 0) {
                            m_inputWindowStartMs = statsNowMs;
                        }
                        m_totalInputFrames++;
                        long elapsedMs = statsNowMs - m_inputWindowStartMs;
                        if (elapsedMs >= STATS_INTERVAL_MS) {
                            // Example: 90 frames in 3000 ms gives 30 fps.
                            long fps = (m_totalInputFrames * 1000L) / elapsedMs;

                            Log.i(TAG, String.format(
                                    "[STATS ENCODE IN ] encoder=%s (MP=%b) fps=%d frames=%d thread=%s",
                                    m_Encoder != null ? Integer.toHexString(System.identityHashCode(m_Encoder)) : "null",
                                    isMediaProjectionSource,
                                    fps,
                                    m_totalInputFrames,
                                    Thread.currentThread().getName()
                            ));

                            m_totalInputFrames = 0;
                            m_inputWindowStartMs = statsNowMs;
                        }
                    }

                    long eglTotalCostNs = System.nanoTime() - eglAllStartNs;
                    mPressureTracker.noteEglTotal(eglTotalCostNs);
                    mPressureTracker.maybeNotifyRenderPressure(swapCostNs, eglTotalCostNs);
                } else {
                    m_bFirstTime = false;
                }
            }

            // Each encode call that reaches here posts one drain; with the unlimited dequeue
            // timeout that drain waits for the next output buffer.
            Handler drainHandler = m_drainHandler;
            if (drainHandler != null) {
                drainHandler.post(() -> {
                    long drainStartNs = System.nanoTime();
                    int result = DequeueOutputBuffer(true);
                    long drainCostNs = System.nanoTime() - drainStartNs;
                    mPressureTracker.noteDrain(drainCostNs);
                    mPressureTracker.maybeNotifyDrainPressure(drainCostNs);
                    // -1 means the encoder is gone or delivery failed; raising the flag makes the
                    // next encode call rebuild the encoder.
                    if (result < 0) {
                        DisplayManager.defaultManager().isMediaProjectionUpdated = true;
                    }
                    mPressureTracker.flushHotLogsIfNeeded();
                });
            }

            long tEnd = System.nanoTime();
            mPressureTracker.noteExecTotal(tEnd - tStart1);
            mPressureTracker.flushHotLogsIfNeeded();
            return dequeueResult;

        } catch (RuntimeException e) {
            // Draw or EGL failures return 0 for this frame without a rebuild.
            Log.e(TAG, "encodeFrame failed!!!", e);
            long tEnd = System.nanoTime();
            mPressureTracker.noteExecTotal(tEnd - tStart1);
            mPressureTracker.flushHotLogsIfNeeded();
            return 0;
        } finally {
            if (frame != null) {
                try {
                    frame.release();
                } catch (Exception e) {
                    Log.w(TAG, "frame.release() failed", e);
                }
            }
        }
    }
    /**
     * Push-mode counterpart of execEncode for a frame delivered through OnFrame. It takes the same
     * policy, sync and rebuild steps, draws without EglBase.lock and without pressure timing,
     * releases the frame itself and posts one drain. Returns 1, 10 after a rebuild, or 0.
     */
    public int execEncode2(VideoFrame frame) {
        if (Looper.myLooper() != m_execThreadHandler.getLooper()) {
            Log.e(TAG, "execEncode not running on m_execHandler thread!");
        }
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs - m_lastPolicyCheckMs > 2000L) {
            m_lastPolicyCheckMs = nowMs;
            applyBitratePolicyIfNeeded();
        }

        try {
            // wantSyncFrame is read, not cleared, so while it is true every pushed frame requests
            // a sync frame.
            if (wantSyncFrame || consumeForcedSyncFrame()) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                m_Encoder.setParameters(params);
                Log.i(TAG, "PARAMETER_KEY_REQUEST_SYNC_FRAME");
            }
            int dequeueResult = 1;
            if (DisplayManager.defaultManager().isMediaProjectionUpdated) {
                DisplayManager.defaultManager().isMediaProjectionUpdated = false;
                Logger.OutputLog(Log.VERBOSE, "[MCDC] VSVideoEncodeReader::execEncode() restart enc for " + m_Width + "x" + m_Height);
                notifyReaderMediaProjectionUpdated();
                // Clearing the active width makes ReStart rebuild the encoder at the same size.
                m_activeWidth = -1;
                ReStart(m_Width, m_Height, m_fps);
                dequeueResult = 10;
            }

            // A null frame returns before any drain is posted.
            if (frame == null) {
                Log.w(TAG, "Frame is null in execEncode");
                return 0;
            }
            VideoFrame.Buffer buffer = frame.getBuffer();
            if (buffer == null) {
                Log.w(TAG, "Frame buffer is null in execEncode");
                frame.release();
                return 0;
            }

            // Non-texture buffers are released below and still get a drain post.
            if (buffer instanceof VideoFrame.TextureBuffer) {
                VideoFrame.TextureBuffer tex_buffer = (VideoFrame.TextureBuffer) buffer;
                if (!m_bFirstTime) {
                    long begin = System.nanoTime();
                    m_eglBase.makeCurrent();
                    long end = System.nanoTime();
                    long dur = end - begin;
                    GLES20.glClear(16384);
                    end = System.nanoTime();
                    dur += (end - begin);
                    m_drawMatrix.reset();
                    VideoFrameDrawer.drawTexture(
                            m_Drawer,
                            tex_buffer,
                            m_drawMatrix,
                            m_Width, m_Height,
                            0, 0,
                            m_Width, m_Height);
                    end = System.nanoTime();
                    // Called after drawing and before swapBuffers, so a pending capture reads the
                    // frame being encoded.
                    maybeCaptureScreenshot();
                    long renderDur = end - begin;
                    m_eglBase.swapBuffers();
                    if (enableFPSStats) {
                        long statsNowMs = SystemClock.elapsedRealtime();
                        if (m_inputWindowStartMs == 0) {
                            m_inputWindowStartMs = statsNowMs;
                        }
                        m_totalInputFrames++;
                        long elapsedMs = statsNowMs - m_inputWindowStartMs;
                        if (elapsedMs >= STATS_INTERVAL_MS) {
                            long fps = (m_totalInputFrames * 1000L) / elapsedMs;

                            Log.i(TAG, String.format(
                                    "[STATS ENCODE IN ] encoder=%s (MP=%b) fps=%d frames=%d thread=%s",
                                    m_Encoder != null ? Integer.toHexString(System.identityHashCode(m_Encoder)) : "null",
                                    isMediaProjectionSource,
                                    fps,
                                    m_totalInputFrames,
                                    Thread.currentThread().getName()
                            ));

                            m_totalInputFrames = 0;
                            m_inputWindowStartMs = statsNowMs;
                        }
                    }
                    end = System.nanoTime();
                } else {
                    m_bFirstTime = false;
                }
            }
            // Released before the drain is posted; its texture has already been drawn into the
            // encoder surface.
            frame.release();
            if (m_drainHandler != null) {
                m_drainHandler.post(() -> {
                    long t1 = System.nanoTime();
                    int result = DequeueOutputBuffer(true);
                    long t2 = System.nanoTime();
                    if (result < 0) {
                        DisplayManager.defaultManager().isMediaProjectionUpdated = true;
                    }
                });
            }
            return dequeueResult;
        } catch (RuntimeException e) {
            Log.e(TAG, "encodeFrame failed!!!" + e);
            return 0;
        }
    }
    /**
     * A false return makes DequeueOutputBuffer return -1, which leads to an encoder rebuild on the
     * next encode call.
     */
    private native boolean DeliverEncodedDataAN(long EncoderAN, OutputBufferInfo Buf);
    /**
     * Called from the pressure tracker's listener with the level and kind it reports.
     */
    private native void NotifyEncodePressureAN(long EncoderAN, int level, int reason);

}
