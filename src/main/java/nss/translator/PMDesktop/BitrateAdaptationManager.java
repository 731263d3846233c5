/*
 * Mirrors the screen into a virtual display backed by an ImageReader and copies each RGBA frame
 * into one of two direct byte buffers that a consumer selects by slot index. Init() takes the
 * capture size and MediaProjection from DisplayManager.defaultManager(), creates the display and
 * registers a frame listener on a dedicated handler thread. Each frame goes through
 * setVideoStride(), which reallocates both slots when the row stride changes, then setData(),
 * which copies into the current slot and raises the filled flag. Further frames are dropped until
 * the consumer calls SetCurrentBufferIndex(), which clears the flag. Dispose() tears everything
 * down.
 */
package nss.translator.PMDesktop;

import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

class BitrateAdaptationManager {
    private static final String TAG = "BitrateAdaptation";
    /**
     * lastBitrateChangeTimeMs starts at 0, so the first evaluation is never blocked by the
     * cooldown; it is updated only after setParameters succeeds.
     */
    private static final long BITRATE_COOLDOWN_MS = 8000;  // 8 seconds between bitrate changes

    private final MediaCodec mediaCodec;
    private final Handler handler;
    private final int intervalMs;
    private final int historySize;
    private final double[] bitrateLevels;
    private final float[] fpsDownThresholds;
    private final float[] fpsUpThresholds;
    private final int baseBitrate;
    private final AtomicBoolean m_running = new AtomicBoolean(false);

    /**
     * Sliding window of at most historySize per-interval fps samples; the oldest is evicted first,
     * so the average smooths short dips.
     */
    private final Deque<Double> fpsHistory = new ArrayDeque<>();

    private long windowStartTimeNs = 0;
    private int frameCount = 0;
    /**
     * Index into bitrateLevels and the threshold arrays; it is raised when the average fps falls
     * and lowered when it recovers, one step per evaluation.
     */
    private int currentLevel = 0;

    private long lastBitrateChangeTimeMs = 0L;  // cooldown tracking

    private final Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            evaluateAndAdjust();
        }
    };

    public BitrateAdaptationManager(
            MediaCodec mediaCodec,
            Handler handler,
            int baseBitrate,
            int intervalMs,
            int historySize,
            double[] bitrateLevels,
            float[] fpsDownThresholds,
            float[] fpsUpThresholds
    ) {
        this.mediaCodec = mediaCodec;
        this.handler = handler;
        this.intervalMs = intervalMs;
        this.historySize = historySize;
        this.bitrateLevels = bitrateLevels;
        this.fpsDownThresholds = fpsDownThresholds;
        this.fpsUpThresholds = fpsUpThresholds;
        this.baseBitrate = baseBitrate;
    }

    private void evaluateAndAdjust() {
        if (!m_running.get()) {
            Log.w(TAG, "⛔ Bitrate manager stopped — skipping adjustment.");
            return;
        }

        long now = System.nanoTime();
        long durationNs = now - windowStartTimeNs;
        // Example: 45 frames counted over 1,500,000,000 ns gives 45 × 1e9 / 1.5e9 = 30 fps; a
        // zero-length window yields 0.
        double fps = (durationNs > 0) ? (frameCount * 1_000_000_000.0 / durationNs) : 0.0;

        if (fpsHistory.size() == historySize) {
            fpsHistory.pollFirst();
        }
        fpsHistory.addLast(fps);

        frameCount = 0;
        windowStartTimeNs = now;

        double avgFps = fpsHistory.stream().mapToDouble(d -> d).average().orElse(fps);
        int newLevel = currentLevel;

        long nowMs = System.currentTimeMillis();
        if (nowMs - lastBitrateChangeTimeMs >= BITRATE_COOLDOWN_MS) {
            // Down thresholds are indexed by the current level and up thresholds by the level
            // below it. With down {20, 15, 10}, level 0 and an average of 18, the level becomes 1;
            // the highest reachable level is fpsDownThresholds.length - 1.
            if (currentLevel < fpsDownThresholds.length - 1 && avgFps <= fpsDownThresholds[currentLevel]) {
                newLevel = currentLevel + 1;
            } else if (currentLevel > 0 && avgFps >= fpsUpThresholds[currentLevel - 1]) {
                newLevel = currentLevel - 1;
            }

            if (newLevel != currentLevel) {
                // Example: base 4,000,000 with a multiplier of 0.75 gives 3,000,000 bps.
                int newBitrate = (int) (baseBitrate * bitrateLevels[newLevel]);
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate);
                try {
                    mediaCodec.setParameters(params);
                    Log.i(TAG, String.format("Bitrate changed: Level %d → %d (%d bps)", currentLevel, newLevel, newBitrate));
                    currentLevel = newLevel;
                    lastBitrateChangeTimeMs = nowMs;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "⚠️ Failed to update bitrate: " + e.getMessage(), e);
                }
            }
        }

        // Reschedules itself only while running; a stop() between posting and running is also
        // caught by the check at the top.
        if (m_running.get()) {
            handler.postDelayed(monitorRunnable, intervalMs);
        } else {
            Log.i(TAG, "Stopped — not rescheduling monitorRunnable.");
        }
    }

    public void onFrameEncoded() {
        frameCount++;
    }

    public void start() {
        // getAndSet makes a repeated start() a no-op, so the runnable is never posted twice.
        if (m_running.getAndSet(true)) return;
        windowStartTimeNs = System.nanoTime();
        handler.postDelayed(monitorRunnable, intervalMs);
    }

    public void stop() {
        if (!m_running.getAndSet(false)) return;
        handler.removeCallbacks(monitorRunnable);
    }
}
