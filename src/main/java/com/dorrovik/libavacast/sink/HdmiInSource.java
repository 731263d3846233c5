package com.dorrovik.libavacast.sink;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import nss.HDMI.HDMIIn;

/**
 * One hosted HDMI-in preview, on the wall view it was started for. The host shows it by handing
 * a SurfaceHolder to {@link #setSurfaceHolder}; the holder gets the buffer size HDMIIn renders at.
 */
public final class HdmiInSource {

    /** Start and stop of the hosted previews. */
    public interface Listener {
        void onHdmiInStarted(HdmiInSource source);

        void onHdmiInStopped(HdmiInSource source);
    }

    public final int viewId;
    /** The source size when the preview started, 0 when HDMIIn did not know it yet. */
    public final int sourceWidth;
    public final int sourceHeight;
    /** The buffer size HDMIIn renders at, 0 until it reports one. */
    public volatile int bufferWidth;
    public volatile int bufferHeight;
    /** Set once the preview has stopped; a stopped source takes no more surfaces. */
    public volatile boolean stopped;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceHolder holder;

    public HdmiInSource(int viewId, int sourceWidth, int sourceHeight) {
        this.viewId = viewId;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }

    /** The buffer size HDMIIn renders at; applied to the holder, if one is set. */
    public void setBufferSize(int width, int height) {
        SurfaceHolder current;
        synchronized (this) {
            bufferWidth = width;
            bufferHeight = height;
            current = holder;
        }
        if (current != null) applyBufferSize(current, width, height);
    }

    /**
     * Shows the preview on the holder's surface, or stops showing it with null. Returns false
     * when the source has stopped and the holder was not taken.
     */
    public boolean setSurfaceHolder(SurfaceHolder surfaceHolder) {
        int width;
        int height;
        synchronized (this) {
            if (stopped && surfaceHolder != null) return false;
            holder = surfaceHolder;
            width = bufferWidth;
            height = bufferHeight;
        }
        if (surfaceHolder != null && width > 0 && height > 0) {
            applyBufferSize(surfaceHolder, width, height);
        }
        HDMIIn.getInstance().setHostedPreviewSurface(viewId,
                surfaceHolder != null ? surfaceHolder.getSurface() : null);
        return true;
    }

    private void applyBufferSize(SurfaceHolder surfaceHolder, int width, int height) {
        // setFixedSize belongs to the main thread.
        mainHandler.post(() -> surfaceHolder.setFixedSize(width, height));
    }

    @Override
    public String toString() {
        return "HDMI-in source (view " + viewId + ", " + sourceWidth + "x" + sourceHeight
                + (stopped ? ", stopped)" : ")");
    }
}
