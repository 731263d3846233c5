/*
 * Turns per-frame encode timings into frame-rate throttle requests for a Listener. Callers report
 * stage durations in nanoseconds through the note methods, which keep the latest value plus a
 * window of counts and maxima above hot thresholds, and noteExecTotal then classifies the cycle
 * from those latest values. Render samples from maybeNotifyRenderPressure are smoothed over a
 * five-entry history, while drain samples from maybeNotifyDrainPressure act alone. Both paths
 * share one current level, rate limit and calm timer. Pressure produces a 10 or 15 fps request,
 * and sustained calm produces a 30 fps release. Every public method locks the instance, so the
 * listener runs while that lock is held.
 */
package nss.translator.PMDesktop;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;

class EncodePressureTracker {
    /**
     * Receives a target frame rate and how long to hold it: 10 fps for 3000 ms at level 3, 15 fps
     * for 1800 ms at level 2, and 30 fps with 0 ms when pressure clears.
     */
    public interface Listener {
        void onPressureNotify(int targetFps, int durationMs);
    }

    /**
     * A sample is level 3 when any one of swap, EGL total or drain reaches its threshold, so a 140
     * ms swap alone is enough.
     */
    private static final long LEVEL3_SWAP_NS = 130_000_000L;
    private static final long LEVEL3_EGL_NS = 145_000_000L;
    private static final long LEVEL3_DRAIN_NS = 160_000_000L;
    /**
     * Level 2 thresholds, used only when no level-3 bound is met; the swap and EGL ones also mark
     * a cycle as render-bound in classifyCurrentExec.
     */
    private static final long LEVEL2_SWAP_NS = 85_000_000L;
    private static final long LEVEL2_EGL_NS = 95_000_000L;
    private static final long LEVEL2_DRAIN_NS = 110_000_000L;

    /**
     * Upper bounds a cycle must stay within to count as idle-like: little swap, EGL or draw time.
     */
    private static final long QUIET_SWAP_NS = 20_000_000L;
    private static final long QUIET_EGL_NS = 25_000_000L;
    private static final long QUIET_DRAW_NS = 15_000_000L;
    /**
     * Idle-like also needs a long frame fetch and a long exec total, meaning the time went to
     * waiting rather than rendering.
     */
    private static final long IDLE_LIKE_GET_FRAME_NS = 120_000_000L;
    private static final long IDLE_LIKE_EXEC_NS = 160_000_000L;

    /**
     * Per-stage hot thresholds; a duration counts only when strictly above, so a swap of exactly
     * 15 ms is not hot.
     */
    private static final long HOT_GET_FRAME_NS = 10_000_000L;
    private static final long HOT_MAKE_CURRENT_NS = 10_000_000L;
    private static final long HOT_DRAW_NS = 10_000_000L;
    private static final long HOT_SWAP_NS = 15_000_000L;
    private static final long HOT_EGL_TOTAL_NS = 20_000_000L;
    private static final long HOT_EXEC_TOTAL_NS = 30_000_000L;
    private static final long HOT_DRAIN_NS = 10_000_000L;

    /**
     * Intervals in milliseconds, compared against SystemClock.elapsedRealtime().
     */
    private static final long HOT_LOG_MIN_INTERVAL_MS = 3000L;
    private static final long PRESSURE_NOTIFY_MIN_INTERVAL_MS = 1000L;
    /**
     * Shorter gap allowed between notices when moving up from level 2 to level 3, instead of the
     * one-second default.
     */
    private static final long PRESSURE_ESCALATE_ALLOW_MS = 150L;
    /**
     * Pressure clears only after 6 s with no pressured sample and at least 2 s since the previous
     * clear.
     */
    private static final long CLEAR_CALM_REQUIRED_MS = 6000L;
    private static final long CLEAR_COOLDOWN_MS = 2000L;

    private static final int PRESSURE_HISTORY_SIZE = 5;

    private static final boolean ENABLE_PRESSURE_NOTIFY_LOGS = true;
    private static final boolean ENABLE_REPEAT_SAME_LEVEL_NOTIFY = false;
    private static final boolean ENABLE_HOT_SUMMARY_LOGS = false;

    private final String tag;
    private final Listener listener;
    private boolean enabled = true;

    /**
     * Millisecond timestamps; a calmSinceMs of 0 means the calm timer has not started.
     */
    private long lastPressureNotifyMs = 0L;
    private long lastHotLogMs = 0L;
    private long calmSinceMs = 0L;
    private long lastClearNotifyMs = 0L;

    /**
     * Last level sent to the listener: 0, 2 or 3.
     */
    private int currentPressureLevel = 0;

    /**
     * Hot window of per-stage maxima and counts of durations above the hot thresholds, zeroed by
     * clearHotWindow.
     */
    private long hotSwapMaxNs = 0L;
    private long hotDrawMaxNs = 0L;
    private long hotMakeCurrentMaxNs = 0L;
    private long hotEglTotalMaxNs = 0L;
    private long hotExecTotalMaxNs = 0L;
    private long hotDrainMaxNs = 0L;
    private long hotGetFrameMaxNs = 0L;
    private int hotSwapCount = 0;
    private int hotDrawCount = 0;
    private int hotMakeCurrentCount = 0;
    private int hotEglTotalCount = 0;
    private int hotExecTotalCount = 0;
    private int hotDrainCount = 0;
    private int hotGetFrameCount = 0;

    /**
     * Latest duration of each stage, read by classifyCurrentExec.
     */
    private long lastGetFrameNs = 0L;
    private long lastMakeCurrentNs = 0L;
    private long lastDrawNs = 0L;
    private long lastSwapNs = 0L;
    private long lastEglTotalNs = 0L;
    private long lastExecTotalNs = 0L;
    private long lastDrainNs = 0L;
    /**
     * Cycle classification tallies for the current hot window.
     */
    private int idleLikeCount = 0;
    private int renderPressureCount = 0;
    private int mixedCount = 0;
    private int missingFrameCount = 0;
    /**
     * Levels of the last five render samples, oldest first; calm samples are stored as 0, so they
     * dilute the window.
     */
    private final ArrayDeque<Integer> renderPressureHistory = new ArrayDeque<>();

    /**
     * A null listener is allowed; notices then only update state and logs.
     */
    public EncodePressureTracker(String tag, Listener listener) {
        this.tag = tag;
        this.listener = listener;
    }

    /**
     * Returns 3, 2 or 0, never 1. Example: a 90 ms swap with 50 ms EGL gives 2, because the swap
     * passes 85 ms but meets no level-3 bound.
     */
    private int computePressureLevel(long swapNs, long eglNs, long drainNs) {
        boolean level3 = swapNs >= LEVEL3_SWAP_NS
            || eglNs >= LEVEL3_EGL_NS
            || drainNs >= LEVEL3_DRAIN_NS;

        boolean level2 = swapNs >= LEVEL2_SWAP_NS
            || eglNs >= LEVEL2_EGL_NS
            || drainNs >= LEVEL2_DRAIN_NS;

        if (level3) {
            return 3;
        }
        if (level2) {
            return 2;
        }
        return 0;
    }

    private void appendRenderPressureSample(int level) {
        // Dropping the oldest entry keeps at most five samples.
        if (renderPressureHistory.size() >= PRESSURE_HISTORY_SIZE) {
            renderPressureHistory.removeFirst();
        }
        renderPressureHistory.addLast(level);
    }

    /**
     * Level 2 needs at least two samples of level 2 or higher among the last five, so one isolated
     * 2 yields 0. Example: [2, 0, 3, 0, 0] gives 2, because the latest is 0 but two entries are
     * elevated.
     */
    private int getRenderSmoothedLevel() {
        if (renderPressureHistory.isEmpty()) {
            return 0;
        }

        // Level 3 is decided by the most recent sample only.
        int latest = 0;
        int elevatedCount = 0;
        for (int level : renderPressureHistory) {
            latest = level;
            if (level >= 2) {
                elevatedCount++;
            }
        }

        if (latest >= 3) {
            return 3;
        }
        if (elevatedCount >= 2) {
            return 2;
        }
        return 0;
    }

    /**
     * Works from whatever stage values were recorded before noteExecTotal, so the other note calls
     * for the same cycle have to come first for it to judge that cycle.
     */
    private void classifyCurrentExec() {
        // Example: fetch 130 ms, exec 170 ms, swap 10 ms, EGL 20 ms and draw 5 ms is idle-like.
        boolean idleLike = lastGetFrameNs >= IDLE_LIKE_GET_FRAME_NS
            && lastExecTotalNs >= IDLE_LIKE_EXEC_NS
            && lastSwapNs <= QUIET_SWAP_NS
            && lastEglTotalNs <= QUIET_EGL_NS
            && lastDrawNs <= QUIET_DRAW_NS;

        // Make-current is the only render signal that idle-like does not bound.
        boolean render = lastSwapNs >= LEVEL2_SWAP_NS
            || lastEglTotalNs >= LEVEL2_EGL_NS
            || lastDrawNs >= 25_000_000L
            || lastMakeCurrentNs >= 25_000_000L;

        if (idleLike && !render) {
            idleLikeCount++;
            return;
        }
        if (render && !idleLike) {
            renderPressureCount++;
            return;
        }
        // Reached when both hold or neither does; mixed counts only the both case, which needs a
        // make-current of 25 ms or more.
        if (idleLike || render) {
            mixedCount++;
        }
    }

    /**
     * Called only with a level above 0, after the caller has reset the calm timer.
     */
    private void notifyPressureIfAllowed(
        int smoothedLevel,
        int sampleLevel,
        long swapNs,
        long eglNs,
        long drainNs,
        boolean fromRender
    ) {
        long now = SystemClock.elapsedRealtime();

        // 更高档位允许更快升级；同档或降档不再通知。
        if (smoothedLevel <= 0 || smoothedLevel == currentPressureLevel) {
            return;
        }
        // Blocks a drop from 3 to 2; decreases happen only through maybeNotifyClear.
        if (currentPressureLevel != 0 && smoothedLevel < currentPressureLevel) {
            return;
        }

        long minGap = PRESSURE_NOTIFY_MIN_INTERVAL_MS;
        // Example: level 2 sent at 10000 ms lets level 3 through at 10200 ms, past the 150 ms gap;
        // starting from level 0 the full one-second gap applies.
        if (currentPressureLevel != 0 && smoothedLevel > currentPressureLevel) {
            minGap = PRESSURE_ESCALATE_ALLOW_MS;
        }
        if (now - lastPressureNotifyMs < minGap) {
            return;
        }

        int targetFps;
        int durationMs;
        if (smoothedLevel == 3) {
            targetFps = 10;
            durationMs = 3000;
        } else if (smoothedLevel == 2) {
            targetFps = 15;
            durationMs = 1800;
        } else {
            return;
        }

        // Storing the level keeps repeated samples at the same level silent until a clear or an
        // escalation.
        currentPressureLevel = smoothedLevel;
        lastPressureNotifyMs = now;
        // The calm requirement restarts from the next calm sample.
        calmSinceMs = 0L;

        if (ENABLE_PRESSURE_NOTIFY_LOGS) {
            String mode = fromRender ? "render" : "drain";
            Log.i(
                tag,
                String.format(
                    "Pressure notify: fps=%d dur=%dms | source=%s sampleLevel=%d smoothedLevel=%d renderWindow=%s | swap=%.1f egl=%.1f drain=%.1f ms",
                    targetFps,
                    (long) durationMs,
                    mode,
                    sampleLevel,
                    smoothedLevel,
                    renderPressureHistory.toString(),
                    swapNs / 1_000_000.0,
                    eglNs / 1_000_000.0,
                    drainNs / 1_000_000.0
                )
            );
        }

        if (listener != null) {
            listener.onPressureNotify(targetFps, durationMs);
        }
    }

    /**
     * The first calm sample after pressure only starts the timer, and any pressured sample resets
     * it to 0. Example: a notice at 0 ms and calm samples at 1000 ms and 7000 ms clear at 7000 ms
     * if the last clear was at least 2 s earlier.
     */
    private void maybeNotifyClear(long now) {
        if (currentPressureLevel == 0) {
            return;
        }

        if (calmSinceMs == 0L) {
            calmSinceMs = now;
            return;
        }

        if ((now - calmSinceMs) < CLEAR_CALM_REQUIRED_MS) {
            return;
        }
        if ((now - lastClearNotifyMs) < CLEAR_COOLDOWN_MS) {
            return;
        }

        currentPressureLevel = 0;
        lastClearNotifyMs = now;
        // Emptying the history keeps old elevated samples from raising level 2 again right after
        // the release.
        renderPressureHistory.clear();
        if (ENABLE_PRESSURE_NOTIFY_LOGS) {
            Log.i(tag, "Pressure cleared: relax to normal polling/render cadence");
        }
        if (listener != null) {
            listener.onPressureNotify(30, 0);
        }
    }

    /**
     * While disabled, both maybeNotify methods return at once, so history, calm timer and notices
     * stay unchanged; the note methods still record.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns to the initial state, re-enables the tracker, and clears the hot window together
     * with its classification tallies.
     */
    public synchronized void reset() {
        lastPressureNotifyMs = 0L;
        lastHotLogMs = 0L;
        calmSinceMs = 0L;
        lastClearNotifyMs = 0L;
        currentPressureLevel = 0;
        enabled = true;
        renderPressureHistory.clear();
        clearHotWindow();
    }

    /**
     * Each note method stores the latest value and, above its hot threshold, raises the window
     * count and maximum.
     */
    public synchronized void noteSwap(long ns) {
        lastSwapNs = ns;
        if (ns > HOT_SWAP_NS) {
            hotSwapCount++;
            if (ns > hotSwapMaxNs) hotSwapMaxNs = ns;
        }
    }

    public synchronized void noteDraw(long ns) {
        lastDrawNs = ns;
        if (ns > HOT_DRAW_NS) {
            hotDrawCount++;
            if (ns > hotDrawMaxNs) hotDrawMaxNs = ns;
        }
    }

    public synchronized void noteMakeCurrent(long ns) {
        lastMakeCurrentNs = ns;
        if (ns > HOT_MAKE_CURRENT_NS) {
            hotMakeCurrentCount++;
            if (ns > hotMakeCurrentMaxNs) hotMakeCurrentMaxNs = ns;
        }
    }

    public synchronized void noteEglTotal(long ns) {
        lastEglTotalNs = ns;
        if (ns > HOT_EGL_TOTAL_NS) {
            hotEglTotalCount++;
            if (ns > hotEglTotalMaxNs) hotEglTotalMaxNs = ns;
        }
    }

    /**
     * Classification runs before the hot check and pairs this exec total with the other stages'
     * latest values.
     */
    public synchronized void noteExecTotal(long ns) {
        lastExecTotalNs = ns;
        classifyCurrentExec();
        if (ns > HOT_EXEC_TOTAL_NS) {
            hotExecTotalCount++;
            if (ns > hotExecTotalMaxNs) hotExecTotalMaxNs = ns;
        }
    }

    public synchronized void noteGetFrame(long ns) {
        lastGetFrameNs = ns;
        if (ns > HOT_GET_FRAME_NS) {
            hotGetFrameCount++;
            if (ns > hotGetFrameMaxNs) hotGetFrameMaxNs = ns;
        }
    }

    public synchronized void noteMissingFrame() {
        missingFrameCount++;
    }

    public synchronized void noteDrain(long ns) {
        lastDrainNs = ns;
        if (ns > HOT_DRAIN_NS) {
            hotDrainCount++;
            if (ns > hotDrainMaxNs) hotDrainMaxNs = ns;
        }
    }

    /**
     * Drain samples skip smoothing: a single drain of 110 ms or more asks for level 2, and one of
     * 160 ms or more asks for level 3.
     */
    public synchronized void maybeNotifyDrainPressure(long drainNs) {
        if (!enabled) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        int sampleLevel = computePressureLevel(0L, 0L, drainNs);
        int smoothedLevel = sampleLevel;

        if (smoothedLevel <= 0) {
            maybeNotifyClear(now);
            return;
        }

        // A pressured drain sample restarts the shared calm wait even while render samples are
        // calm.
        calmSinceMs = 0L;
        notifyPressureIfAllowed(smoothedLevel, sampleLevel, 0L, 0L, drainNs, false);
    }

    public synchronized void maybeNotifyRenderPressure(long swapNs, long eglNs) {
        if (!enabled) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        int sampleLevel = computePressureLevel(swapNs, eglNs, 0L);

        // A calm render sample is still stored as 0 before a clear is attempted.
        if (sampleLevel <= 0) {
            appendRenderPressureSample(0);
            maybeNotifyClear(now);
            return;
        }

        // A pressured sample resets the calm timer even when smoothing then holds back the notice.
        calmSinceMs = 0L;
        appendRenderPressureSample(sampleLevel);
        int smoothedLevel = getRenderSmoothedLevel();
        // A lone level-2 sample waits until a second elevated one lands within the window.
        if (smoothedLevel <= 0) {
            return;
        }

        notifyPressureIfAllowed(smoothedLevel, sampleLevel, swapNs, eglNs, 0L, true);
    }

    /**
     * At most once every 3 s, and only when some stage was hot, the hot window and tallies are
     * zeroed; between those points they accumulate.
     */
    public synchronized void flushHotLogsIfNeeded() {
        long now = SystemClock.elapsedRealtime();
        if ((now - lastHotLogMs) < HOT_LOG_MIN_INTERVAL_MS) {
            return;
        }
        lastHotLogMs = now;

        boolean hasAnyHotEvent =
            hotGetFrameCount != 0
                || hotMakeCurrentCount != 0
                || hotDrawCount != 0
                || hotSwapCount != 0
                || hotEglTotalCount != 0
                || hotExecTotalCount != 0
                || hotDrainCount != 0;

        if (!hasAnyHotEvent) {
            return;
        }

        if (idleLikeCount >= 10 && renderPressureCount == 0 && mixedCount == 0) {
            clearHotWindow();
            return;
        }

        clearHotWindow();
    }

    /**
     * Also zeroes the latest stage values, so classification after a flush sees 0 for any stage
     * not yet noted again.
     */
    private void clearHotWindow() {
        hotGetFrameCount = 0;
        hotMakeCurrentCount = 0;
        hotDrawCount = 0;
        hotSwapCount = 0;
        hotEglTotalCount = 0;
        hotExecTotalCount = 0;
        hotDrainCount = 0;

        hotGetFrameMaxNs = 0L;
        hotMakeCurrentMaxNs = 0L;
        hotDrawMaxNs = 0L;
        hotSwapMaxNs = 0L;
        hotEglTotalMaxNs = 0L;
        hotExecTotalMaxNs = 0L;
        hotDrainMaxNs = 0L;

        lastGetFrameNs = 0L;
        lastMakeCurrentNs = 0L;
        lastDrawNs = 0L;
        lastSwapNs = 0L;
        lastEglTotalNs = 0L;
        lastExecTotalNs = 0L;
        lastDrainNs = 0L;
        idleLikeCount = 0;
        renderPressureCount = 0;
        mixedCount = 0;
        missingFrameCount = 0;
    }
}
