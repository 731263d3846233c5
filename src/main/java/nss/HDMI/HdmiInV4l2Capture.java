/*
 * Relays frames from a native V4L2 HDMI-in capture to up to two surfaces, a preview and an
 * encoder, through ImageWriter. One high-priority capture thread owns the native handle and both
 * outputs. Other threads post surface requests under m_ReqLock with a sequence number and block
 * until the thread applies them. In copy mode, native blits copy each kept capture buffer into
 * dequeued writer images. In direct mode, the capture fills the preview images' own hardware
 * buffers, which are then queued to the preview and replaced. Frames are thinned to 30 fps, and a
 * watchdog restarts stalled streams, reporting a final failure to FrameListener.
 */
package nss.HDMI;

import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageWriter;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.util.Locale;

/**
 * Instances come only from start(), which opens a copy-mode handle before the capture thread
 * exists.
 */
final class HdmiInV4l2Capture {
    private static final String TAG = "HdmiInV4l2Capture";

    // Buffers of the copy-mode capture.
    private static final int CAPTURE_BUFFERS = 4;

    // Buffers of the dmabuf capture in direct mode, each backed by a dequeued preview image.
    private static final int DIRECT_CAPTURE_BUFFERS = 3;

    // Maximum relay rate.
    private static final float MAX_FPS = 30f;

    // Images of the preview and encode writers.
    private static final int PREVIEW_IMAGES = 5;
    private static final int ENCODE_IMAGES = 3;

    // Debug property that stalls the stream ("always" re-arms the stall on every restart).
    private static final String STALL_INJECT_PROPERTY = "debug.garvodex.hdmiin.v4l2stall";
    /**
     * pollStallInjection reads the property at most once per this interval, so the property lookup
     * does not run on every loop.
     */
    private static final long STALL_INJECT_POLL_MS = 1000L;

    // A stream without a frame for STALL_TIMEOUT_MS while the source is locked is restarted,
    // at most MAX_STALL_RESTARTS times within STALL_WINDOW_MS before capture gives up.
    private static final long STALL_TIMEOUT_MS = 600L;
    private static final long STALL_WINDOW_MS = 10000L;
    /**
     * Example: restarts at 0 s, 2 s and 4 s are all inside the window, so a further stall at 6 s
     * keeps three entries and gives up, reporting 4 stalls.
     */
    private static final int MAX_STALL_RESTARTS = 3;

    private final Thread m_Thread;
    private final FrameListener m_Listener;
    private final int m_SourceWidth;
    private final int m_SourceHeight;
    /**
     * Guards the m_Req* fields and m_AppliedSeq, and is the monitor that awaitApplied waits on.
     */
    private final Object m_ReqLock = new Object();
    /**
     * Indexed by the capture buffer index that nativeQueueBuffer returns; in direct mode it holds
     * the preview image whose buffer the driver is filling, paired with m_PendingBuffer at the
     * same index.
     */
    private final Image[] m_Pending = new Image[3];

    // Requested output surfaces, set from other threads and applied on the capture thread.
    private Surface m_ReqPreview;
    private Surface m_ReqEncode;
    /**
     * Each request increments m_ReqSeq; a caller waits until m_AppliedSeq reaches its own
     * sequence, and the capture thread sets m_AppliedSeq to Long.MAX_VALUE when it ends.
     */
    private long m_ReqSeq;
    private long m_AppliedSeq;

    // Everything below is touched by the capture thread only.
    private Output m_Preview;
    private Output m_Encode;
    /**
     * Zero means no capture is open; the loop then idles and applyRequest restarts the capture.
     */
    private long m_Handle;
    /**
     * Set only in the constructor from the first handle's format; later restarts do not update it.
     */
    private int m_Width;
    private int m_Height;
    /**
     * stop() clears it from other threads, and the loop checks it once per iteration.
     */
    private volatile boolean m_Running = true;
    private boolean m_Direct;
    /**
     * Set when direct mode failed or lost its buffers; it keeps wantDirect false until a different
     * preview surface arrives.
     */
    private boolean m_DirectRefused;
    private final HardwareBuffer[] m_PendingBuffer = new HardwareBuffer[3];

    // Stall fault injection: frames are consumed without requeueing their buffers.
    private boolean m_InjectAlways;
    private boolean m_InjectStall;
    private long m_InjectCheckMs;
    private String m_InjectValue = "";

    /**
     * Zero until keepFrame keeps its first frame.
     */
    private long m_NextDueNs;

    // Stall watchdog.
    private long m_LastFrameMs;
    private final long[] m_StallRestartMs = new long[MAX_STALL_RESTARTS + 1];
    private int m_StallRestartCount;
    /**
     * Nonzero from the first stall restart until a frame arrives, so the recovery log measures
     * from the earliest detection.
     */
    private long m_StallSinceMs;

    /**
     * These counters cover the current statistics window and are reset by logStats.
     */
    private long m_Captured;
    private long m_Dropped;
    private double m_PreviewMs;
    private double m_EncodeMs;
    private int m_PreviewJobs;
    private int m_EncodeJobs;
    private long m_StatsStart;

    /**
     * The handle from start() is in copy mode with no outputs; a later request with a preview may
     * rebuild it in direct mode.
     */
    private HdmiInV4l2Capture(long handle, int sourceWidth, int sourceHeight, FrameListener listener) {
        m_SourceWidth = sourceWidth;
        m_SourceHeight = sourceHeight;
        m_Listener = listener;
        m_Handle = handle;
        // The first two entries are taken as the negotiated width and height.
        int[] format = nativeFormat(handle);
        m_Width = format[0];
        m_Height = format[1];
        // A value other than "always" that is present at construction does not arm a stall,
        // because pollStallInjection only acts when the value changes.
        m_InjectValue = readInjectProperty();
        m_InjectAlways = "always".equalsIgnoreCase(m_InjectValue);
        m_InjectStall = m_InjectAlways;
        m_Thread = new Thread(this::run, "HdmiInV4l2");
        m_Thread.setPriority(Thread.MAX_PRIORITY);
        m_Thread.start();
        Log.i(TAG, "capturing " + m_Width + "x" + m_Height + ", relay cap " + MAX_FPS + " fps");
    }

    /**
     * Runs on the capture thread. It copies the request under the lock and does the slow work
     * outside it, so other threads can post a newer request meanwhile.
     */
    private void applyRequest() {
        final long seq;
        final Surface preview;
        final Surface encode;
        synchronized (m_ReqLock) {
            seq = m_ReqSeq;
            // Nothing new since the last applied request.
            if (seq == m_AppliedSeq) return;
            preview = m_ReqPreview;
            encode = m_ReqEncode;
        }
        // Surfaces are compared by reference, so passing the same Surface again keeps the existing
        // writer.
        boolean previewChanged = (m_Preview != null ? m_Preview.surface : null) != preview;
        if (previewChanged) {
            // A new preview gets another chance at direct mode.
            m_DirectRefused = false;
            // Direct capture holds images from the old preview writer in m_Pending, so they are
            // released here, before the writer that produced them is closed.
            if (m_Direct) closeCapture();
            m_Preview = closeOutput(m_Preview);
            m_Preview = openOutput(preview, PREVIEW_IMAGES, "preview");
        }
        // The encode writer is reopened only when its own surface changes.
        Surface currentEncode = m_Encode != null ? m_Encode.surface : null;
        if (currentEncode != encode) {
            m_Encode = closeOutput(m_Encode);
            m_Encode = openOutput(encode, ENCODE_IMAGES, "encode");
        }
        // Restarts when no capture is open, or when a preview change flips the wanted mode.
        // Example: in copy mode without a preview, setting one makes wantDirect true while
        // m_Direct is false, so direct mode is tried.
        if (m_Handle == 0 || previewChanged && wantDirect() != m_Direct) restartCapture();
        // Publishes the sequence number read above, not the latest one, so a request posted during
        // this call stays pending for the next loop.
        synchronized (m_ReqLock) {
            m_AppliedSeq = seq;
            m_ReqLock.notifyAll();
        }
    }

    /**
     * On the capture thread itself nobody could answer the wait, so the request is applied inline.
     */
    private void awaitApplied(long seq) {
        if (Thread.currentThread() == m_Thread) {
            applyRequest();
            return;
        }
        final int APPLY_WAIT_MS = 1500;
        long deadline = SystemClock.elapsedRealtime() + APPLY_WAIT_MS;
        synchronized (m_ReqLock) {
            // The loop ends once the request is applied or the thread has died; on timeout the
            // request stays pending and is applied later.
            while (m_AppliedSeq < seq && m_Thread.isAlive()) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    Log.w(TAG, "outputs not applied within " + APPLY_WAIT_MS + " ms");
                    return;
                }
                try {
                    // wait releases the lock, and the loop re-checks its condition after each
                    // wakeup.
                    m_ReqLock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Called only after a dequeue returned no frame. Quiet time counts from the last frame or
     * stream start. Example: the last frame at 1000 ms and now at 1650 ms give 650 ms, which is at
     * least 600, so a stall is considered.
     */
    private void checkStall() {
        if (m_Handle == 0) return;
        long now = SystemClock.elapsedRealtime();
        long quiet = now - m_LastFrameMs;
        if (quiet < STALL_TIMEOUT_MS) return;

        FrameListener listener = m_Listener;
        if (listener != null && !listener.isSourceLocked(m_SourceWidth, m_SourceHeight)) {
            // No source signal: the missing frames are not a stall.
            m_LastFrameMs = now;
            return;
        }
        // Compacts the history in place, keeping restarts still inside the window in their
        // original order.
        int keep = 0;
        for (int i = 0; i < m_StallRestartCount; i++) {
            if (now - m_StallRestartMs[i] < STALL_WINDOW_MS) m_StallRestartMs[keep++] = m_StallRestartMs[i];
        }
        m_StallRestartCount = keep;
        // Three restarts already inside the window make this the fourth stall.
        if (keep >= MAX_STALL_RESTARTS) {
            giveUp("stalled " + (keep + 1) + " times within " + (STALL_WINDOW_MS / 1000) + " s");
            return;
        }
        m_StallRestartMs[m_StallRestartCount++] = now;
        if (m_StallSinceMs == 0) m_StallSinceMs = now;
        Log.w(TAG, "stall: no frame for " + quiet + " ms with the source locked, "
                + "restarting the stream (" + m_StallRestartCount + " within "
                + (STALL_WINDOW_MS / 1000) + " s)");
        restartCapture();
        // restartCapture leaves the handle at zero when both the direct and the copy open failed.
        if (m_Handle == 0) giveUp("stream restart after a stall failed");
    }

    /**
     * Closes the native handle first, then any preview images held for direct capture. A second
     * call finds nothing left to release.
     */
    private void closeCapture() {
        if (m_Handle != 0) {
            nativeClose(m_Handle);
            m_Handle = 0;
        }
        for (int index = 0; index < m_Pending.length; index++) {
            if (m_PendingBuffer[index] != null) m_PendingBuffer[index].close();
            if (m_Pending[index] != null) m_Pending[index].close();
            m_Pending[index] = null;
            m_PendingBuffer[index] = null;
        }
        // m_DirectRefused is left as it is, so a refusal outlives the restart.
        m_Direct = false;
    }

    /**
     * Returns null so callers can write m_X = closeOutput(m_X). A failed close is logged and
     * teardown carries on.
     */
    private static Output closeOutput(Output output) {
        if (output == null) return null;
        try {
            output.writer.close();
        } catch (RuntimeException e) {
            Log.w(TAG, output.name + " writer close failed: " + e.getMessage());
        }
        Log.i(TAG, output.name + " detached");
        return null;
    }

    /**
     * A null output and a failing writer both yield null, which callers treat as a vanished
     * surface.
     */
    private static Image dequeue(Output output) {
        if (output == null) return null;
        try {
            return output.writer.dequeueInputImage();
        } catch (RuntimeException e) {
            // The surface was released.
            Log.w(TAG, output.name + " surface gone: " + e.getMessage());
            return null;
        }
    }

    /**
     * Ends the loop after the current iteration, and the finally block of run releases everything.
     * The listener is called on the capture thread.
     */
    private void giveUp(String reason) {
        Log.e(TAG, "giving up V4L2 capture: " + reason);
        m_Running = false;
        FrameListener listener = m_Listener;
        if (listener != null) listener.onCaptureFailed(reason);
    }

    /**
     * Example: the first frame at 0 ms is kept, with the next due at 33.3 ms. A frame at 15 ms
     * falls before 33.3 − 13.3 = 20 ms and is dropped. A frame at 25 ms is kept, with the next due
     * at 66.7 ms. A 60 fps source therefore relays every second frame.
     */
    private boolean keepFrame() {
        long now = System.nanoTime();
        final long FRAME_NS = 33_333_333L;
        // Frames arriving more than 0.4 of a period before the due time are dropped. Each
        // due time advances from the previous one, so relay jitter and drift cancel out.
        if (m_NextDueNs != 0 && now < m_NextDueNs - 13_333_333L) {
            m_Dropped++;
            return false;
        }
        m_NextDueNs = m_NextDueNs == 0 ? now + FRAME_NS : m_NextDueNs + FRAME_NS;
        // Example: the next due time is 66.7 ms and a frame arrives at 500 ms. The advanced due
        // time of 100 ms is already past, so it restarts at 533.3 ms and no burst of catch-up
        // frames passes.
        if (m_NextDueNs < now) m_NextDueNs = now + FRAME_NS;      // caught up after a stall
        return true;
    }

    /**
     * Called after each captured frame. Example: 300 frames over 5000 ms log 60.0 fps in.
     */
    private void logStats() {
        long now = SystemClock.elapsedRealtime();
        final int STATS_INTERVAL_MS = 5000;
        long window = now - m_StatsStart;
        if (window < STATS_INTERVAL_MS) return;
        Log.i(TAG, String.format(Locale.US,
                "%s: in %.1f fps, kept %.1f fps (dropped %d) | RGA ms/frame: preview %.1f, encode %.1f",
                m_Direct ? "direct" : "copy", m_Captured * 1000f / window,
                (m_Captured - m_Dropped) * 1000f / window, m_Dropped,
                m_PreviewJobs > 0 ? m_PreviewMs / m_PreviewJobs : 0, m_EncodeJobs > 0 ? m_EncodeMs / m_EncodeJobs : 0));
        m_StatsStart = now;
        m_PreviewMs = 0;
        m_EncodeMs = 0;
        m_PreviewJobs = 0;
        m_EncodeJobs = 0;
        m_Captured = 0;
        m_Dropped = 0;
    }

    /**
     * The buffer goes back to the driver whether or not the frame was kept, but only after
     * writeOutputs has returned.
     */
    private void onCopyFrame(int buffer) {
        if (keepFrame()) writeOutputs(buffer, System.nanoTime());
        nativeRequeue(m_Handle, buffer);
    }

    /**
     * The slot is cleared first so this method owns the image and its buffer; an empty slot leaves
     * nothing to relay.
     */
    private void onDirectFrame(int buffer) {
        Image image = m_Pending[buffer];
        HardwareBuffer hardwareBuffer = m_PendingBuffer[buffer];
        m_Pending[buffer] = null;
        m_PendingBuffer[buffer] = null;
        if (image == null) return;
        if (!keepFrame()) {
            // A dropped frame sends the same hardware buffer straight back to the driver. The
            // returned index may differ, so the pair is stored under that new index.
            int now = nativeQueueBuffer(m_Handle, hardwareBuffer);
            if (now >= 0) {
                m_Pending[now] = image;
                m_PendingBuffer[now] = hardwareBuffer;
            } else {
                hardwareBuffer.close();
                image.close();
            }
            return;
        }
        long t = System.nanoTime();
        if (m_Encode != null) {
            Image encode = dequeue(m_Encode);
            if (encode == null) {
                m_Encode = closeOutput(m_Encode);
            } else {
                HardwareBuffer target = encode.getHardwareBuffer();
                // A negative result means the blit failed and the encode image is discarded.
                double ms = target != null ? nativeBlitBuffer(hardwareBuffer, target) : -1;
                if (target != null) target.close();
                if (ms < 0) {
                    encode.close();
                } else {
                    m_EncodeMs += ms;
                    m_EncodeJobs++;
                    // Preview and encode images get the same timestamp t, so consumers can pair
                    // them.
                    encode.setTimestamp(t);
                    try {
                        m_Encode.writer.queueInputImage(encode);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "encode gone: " + e.getMessage());
                        encode.close();
                    }
                }
            }
        }
        image.setTimestamp(t);
        try {
            m_Preview.writer.queueInputImage(image);
        } catch (RuntimeException e) {
            Log.w(TAG, "preview gone: " + e.getMessage());
            image.close();
        }
        // Releases this method's hardware buffer reference; the image itself now belongs to the
        // writer or is already closed.
        hardwareBuffer.close();
        // Hand the capture another preview buffer to fill.
        if (!queuePreviewBuffer()) {
            // The preview no longer supplies capture buffers: rebuild in copy mode.
            Log.w(TAG, "direct mode lost its preview buffers, switching to copy mode");
            m_DirectRefused = true;
            restartCapture();
        }
    }

    /**
     * restartCapture calls this before opening, so a new stream gets a full STALL_TIMEOUT_MS
     * before checkStall counts it as quiet.
     */
    private void onStreamStarted() {
        m_LastFrameMs = SystemClock.elapsedRealtime();
        // A one-shot fault injection ends with the restart; "always" re-arms it.
        m_InjectStall = m_InjectAlways;
    }

    /**
     * Opens a dmabuf capture, gives every capture buffer a preview image, and only then starts
     * streaming. It needs m_Preview to be set. Any failure sets m_DirectRefused, so restartCapture
     * falls back to copy mode and later restarts do not retry until the preview changes.
     */
    private boolean openDirect() {
        long handle = nativeOpenDmabuf(m_SourceWidth, m_SourceHeight, DIRECT_CAPTURE_BUFFERS);
        if (handle == 0) return false;
        m_Handle = handle;
        m_Direct = true;
        for (int i = 0; i < DIRECT_CAPTURE_BUFFERS; i++) {
            if (!queuePreviewBuffer()) {
                // The preview's buffers cannot take the capture: fall back to copy mode.
                Log.i(TAG, "preview buffers do not fit the capture, copy mode");
                m_DirectRefused = true;
                closeCapture();
                return false;
            }
        }
        if (!nativeStreamOn(handle)) {
            m_DirectRefused = true;
            closeCapture();
            return false;
        }
        Log.i(TAG, "direct mode: capture into the preview's buffers"
                + (m_Encode != null ? ", the RGA scales the encoder frame" : ""));
        return true;
    }

    /**
     * Returns null for a null or invalid surface and for a writer that cannot be created, so the
     * output is just absent.
     */
    private static Output openOutput(Surface surface, int images, String name) {
        if (surface == null || !surface.isValid()) return null;
        try {
            Output output = new Output(surface, images, name);
            Log.i(TAG, name + " attached");
            return output;
        } catch (RuntimeException e) {
            Log.w(TAG, name + " surface not usable: " + e.getMessage());
            return null;
        }
    }

    /**
     * Acts only when the value changes. An empty value or "0" arms nothing and clears "always", so
     * the next stream start ends any injected stall.
     */
    private void pollStallInjection() {
        long now = SystemClock.elapsedRealtime();
        if (now - m_InjectCheckMs < STALL_INJECT_POLL_MS) return;
        m_InjectCheckMs = now;
        String value = readInjectProperty();
        if (value.equals(m_InjectValue)) return;
        m_InjectValue = value;
        m_InjectAlways = "always".equalsIgnoreCase(value);
        if (!value.isEmpty() && !value.equals("0")) {
            m_InjectStall = true;
            Log.w(TAG, "fault injection: stalling the stream (" + STALL_INJECT_PROPERTY + "=" + value + ")");
        }
    }

    /**
     * The driver returns the index under which the image and buffer are stored until their frame
     * arrives. On failure both are released and false is returned.
     */
    private boolean queuePreviewBuffer() {
        Image image = dequeue(m_Preview);
        if (image == null) return false;
        HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
        int buffer = hardwareBuffer != null ? nativeQueueBuffer(m_Handle, hardwareBuffer) : -1;
        if (buffer < 0) {
            if (hardwareBuffer != null) hardwareBuffer.close();
            image.close();
            return false;
        }
        m_Pending[buffer] = image;
        m_PendingBuffer[buffer] = hardwareBuffer;
        return true;
    }

    /**
     * A missing property reads as an empty string.
     */
    private static String readInjectProperty() {
        String value = HDMIIn.readSystemProperty(STALL_INJECT_PROPERTY);
        return value != null ? value.trim() : "";
    }

    /**
     * Order matters: close, reset the stall timer and injection, try direct mode, then fall back
     * to a copy-mode open with CAPTURE_BUFFERS.
     */
    private void restartCapture() {
        closeCapture();
        onStreamStarted();
        if (wantDirect() && openDirect()) return;
        m_Handle = nativeOpen(m_SourceWidth, m_SourceHeight, CAPTURE_BUFFERS);
        m_Direct = false;
        if (m_Handle == 0) {
            Log.e(TAG, "capture restart failed");
        } else {
            Log.i(TAG, "copy mode: the RGA writes "
                    + (m_Preview != null ? "preview" : "") + (m_Preview != null && m_Encode != null ? " + " : "")
                    + (m_Encode != null ? "encode" : ""));
        }
    }

    private void run() {
        m_StatsStart = SystemClock.elapsedRealtime();
        m_LastFrameMs = m_StatsStart;
        try {
            while (m_Running) {
                applyRequest();
                pollStallInjection();
                long handle = m_Handle;
                // With no capture open, the loop polls every 20 ms so new requests are still
                // applied.
                if (handle == 0) {
                    SystemClock.sleep(20);
                    continue;
                }
                // Waits up to 100 ms. -1 is handled as a plain timeout, while other negative
                // values are logged and back off 50 ms.
                int buffer = nativeDequeue(handle, 100);
                if (buffer < 0) {
                    if (buffer != -1) {
                        Log.w(TAG, "capture error, retrying");
                        SystemClock.sleep(50);
                    }
                    // No frame this time: checkStall decides whether the stream has stalled.
                    checkStall();
                    continue;
                }
                // An injected stall neither updates m_LastFrameMs nor counts the frame, so
                // checkStall later restarts the stream, which ends a one-shot injection.
                if (m_InjectStall) {
                    swallowFrame(buffer);
                    continue;
                }
                long now = SystemClock.elapsedRealtime();
                if (m_StallSinceMs != 0) {
                    Log.w(TAG, "stall recovered: first frame " + (now - m_StallSinceMs)
                            + " ms after the stall was detected");
                    m_StallSinceMs = 0;
                }
                m_LastFrameMs = now;
                m_Captured++;
                FrameListener listener = m_Listener;
                // The listener runs on the capture thread before the frame is relayed.
                if (listener != null) listener.onFrameCaptured();
                if (m_Direct) {
                    onDirectFrame(buffer);
                } else {
                    onCopyFrame(buffer);
                }
                logStats();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "capture thread failed", e);
        } finally {
            // Runs on every exit path, including giveUp and stop, so the native capture and both
            // writers are released by this thread.
            closeCapture();
            m_Preview = closeOutput(m_Preview);
            m_Encode = closeOutput(m_Encode);
            synchronized (m_ReqLock) {
                // Callers parked in awaitApplied must not wait out the full timeout.
                m_AppliedSeq = Long.MAX_VALUE;
                m_ReqLock.notifyAll();
            }
        }
    }

    // Drops a captured frame without requeueing its buffer, so the stream runs dry as in a
    // stall. In direct mode the preview image and its HardwareBuffer are released.
    private void swallowFrame(int buffer) {
        // In copy mode there is nothing to release; the index is simply not requeued.
        if (!m_Direct) return;
        HardwareBuffer hardwareBuffer = m_PendingBuffer[buffer];
        if (hardwareBuffer != null) hardwareBuffer.close();
        Image image = m_Pending[buffer];
        if (image != null) image.close();
        m_Pending[buffer] = null;
        m_PendingBuffer[buffer] = null;
    }

    /**
     * Also false after a refusal, until applyRequest sees a new preview surface.
     */
    private boolean wantDirect() {
        // No direct mode without a preview to own a capture buffer.
        return m_Preview != null && !m_DirectRefused;
    }

    /**
     * Dequeues, blits and queues images for both outputs. The locals track what is still owned, so
     * the finally block releases whatever was not handed to a writer.
     */
    private void writeOutputs(int buffer, long t) {
        Image preview = null;
        HardwareBuffer previewBuffer = null;
        Image encode = null;
        HardwareBuffer encodeBuffer = null;
        try {
            if (m_Preview != null) {
                preview = dequeue(m_Preview);
                if (preview == null) {
                    // The preview surface is gone; stop writing to it.
                    m_Preview = closeOutput(m_Preview);
                } else {
                    previewBuffer = preview.getHardwareBuffer();
                    double ms = previewBuffer == null ? -1 : nativeBlitCapture(m_Handle, buffer, previewBuffer);
                    if (ms < 0) {
                        preview.close();
                        preview = null;
                    } else {
                        m_PreviewMs += ms;
                        m_PreviewJobs++;
                    }
                }
            }
            if (m_Encode != null) {
                encode = dequeue(m_Encode);
                if (encode == null) {
                    m_Encode = closeOutput(m_Encode);
                } else {
                    encodeBuffer = encode.getHardwareBuffer();
                    double ms = -1;
                    if (encodeBuffer != null) {
                        // Scale from the preview frame when it is at least as large as the
                        // encode frame, else from the captured buffer.
                        if (previewBuffer != null && preview != null
                                && (long) preview.getWidth() * preview.getHeight() >= (long) encode.getWidth() * encode.getHeight()) {
                            ms = nativeBlitBuffer(previewBuffer, encodeBuffer);
                        } else {
                            ms = nativeBlitCapture(m_Handle, buffer, encodeBuffer);
                        }
                    }
                    if (ms < 0) {
                        encode.close();
                        encode = null;
                    } else {
                        m_EncodeMs += ms;
                        m_EncodeJobs++;
                    }
                }
            }
            // Clearing the local after queueing tells the finally block that the writer now owns
            // the image.
            if (encode != null) {
                encode.setTimestamp(t);
                m_Encode.writer.queueInputImage(encode);
                encode = null;
            }
            if (preview != null) {
                preview.setTimestamp(t);
                m_Preview.writer.queueInputImage(preview);
                preview = null;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "writing outputs failed: " + e.getMessage());
        } finally {
            // Hardware buffer references are closed in every case, queued or not.
            if (previewBuffer != null) previewBuffer.close();
            if (encodeBuffer != null) encodeBuffer.close();
            if (preview != null) preview.close();
            if (encode != null) encode.close();
        }
    }

    /**
     * Opening the copy-mode capture first means a missing native library or a device that fails to
     * open returns null before any thread starts.
     */
    public static HdmiInV4l2Capture start(int sourceWidth, int sourceHeight, FrameListener listener) {
        long handle;
        try {
            handle = nativeOpen(sourceWidth, sourceHeight, CAPTURE_BUFFERS);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "native V4L2 capture missing: " + e.getMessage());
            return null;
        }
        return handle != 0 ? new HdmiInV4l2Capture(handle, sourceWidth, sourceHeight, listener) : null;
    }

    public int getWidth() {
        return m_Width;
    }

    public int getHeight() {
        return m_Height;
    }

    // Takes effect on the capture thread, which rebuilds the capture if it must.
    public void setOutputs(Surface preview, Surface encode) {
        long seq;
        synchronized (m_ReqLock) {
            m_ReqPreview = preview;
            m_ReqEncode = encode;
            seq = ++m_ReqSeq;
        }
        awaitApplied(seq);
    }

    // Stops writing encode frames.
    public void dropEncode() {
        long seq;
        synchronized (m_ReqLock) {
            // Already detached: no request is posted and nothing is waited for.
            if (m_ReqEncode == null) return;
            m_ReqEncode = null;
            seq = ++m_ReqSeq;
        }
        awaitApplied(seq);
    }

    // Stops writing preview frames; the encode output stays.
    public void dropPreview() {
        long seq;
        synchronized (m_ReqLock) {
            // Already detached: no request is posted and nothing is waited for.
            if (m_ReqPreview == null) return;
            m_ReqPreview = null;
            seq = ++m_ReqSeq;
        }
        awaitApplied(seq);
    }

    /**
     * The loop sees the flag after its current dequeue, which waits at most 100 ms. The join waits
     * up to 2 s and returns even if the thread is still running.
     */
    public void stop() {
        m_Running = false;
        try {
            m_Thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (m_Thread.isAlive()) Log.w(TAG, "capture thread did not stop within 2 s");
        Log.i(TAG, "capture stopped");
    }

    /**
     * All three methods are called on the capture thread. isSourceLocked returning false keeps a
     * silent stream from counting as a stall.
     */
    public interface FrameListener {
        void onFrameCaptured();

        boolean isSourceLocked(int expectedWidth, int expectedHeight);

        void onCaptureFailed(String reason);
    }

    /**
     * Pairs a surface, compared by reference in applyRequest, with a YUV_420_888 writer; maxImages
     * limits how many images can be dequeued at once.
     */
    public static final class Output {
        final Surface surface;
        final String name;
        final ImageWriter writer;

        public Output(Surface surface, int maxImages, String name) {
            this.surface = surface;
            this.name = name;
            writer = ImageWriter.newInstance(surface, maxImages, ImageFormat.YUV_420_888);
        }
    }

    /**
     * The open calls return a nonzero handle on success, and the code treats zero as failure.
     */
    private static native long nativeOpen(int width, int height, int numBuffers);

    private static native long nativeOpenDmabuf(int width, int height, int numBuffers);

    private static native int[] nativeFormat(long handle);

    /**
     * Returns a captured buffer index, or a negative value as handled in run.
     */
    private static native int nativeDequeue(long handle, int timeoutMs);

    /**
     * Returns the driver index the buffer was queued under, or a negative value on failure.
     */
    private static native int nativeQueueBuffer(long handle, HardwareBuffer buffer);

    private static native boolean nativeStreamOn(long handle);

    private static native boolean nativeRequeue(long handle, int buffer);

    /**
     * Both blit calls return the elapsed milliseconds, which feed the statistics, or a negative
     * value on failure.
     */
    private static native double nativeBlitCapture(long handle, int buffer, HardwareBuffer target);

    private static native double nativeBlitBuffer(HardwareBuffer source, HardwareBuffer target);

    /**
     * closeCapture zeroes m_Handle right after this call, so the closed handle is never passed
     * again.
     */
    private static native void nativeClose(long handle);
}
