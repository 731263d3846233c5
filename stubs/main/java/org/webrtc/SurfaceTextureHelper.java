// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns a SurfaceTexture on an OES texture, with its own EGL context (a 1x1 pbuffer) that shares
 * with the given one, so frames latched here can be drawn in the sharing contexts. All work runs
 * on the handler's thread.
 *
 * There is one texture, so a latched frame holds it until returned; a newer picture waits in the
 * SurfaceTexture meanwhile. A frame returns the texture on its last release, or on its first one
 * when auto-release is on. In LISTENER mode each latched frame goes to the observer's OnFrame; in
 * POLLING mode GetVideoFrame latches on request.
 */
public class SurfaceTextureHelper {
    private static final String TAG = "SurfaceTextureHelper";

    public enum Mode { LISTENER, POLLING }

    /** Told about latching that is slow or blocked, so a consumer can ease its pace. */
    public interface PerformanceObserver {
        /** A new picture arrived while the texture had been held for preCongestionHeldMs. */
        void onSurfaceTextureCongestion(long preCongestionHeldMs);

        /** Latching a picture took longer than one frame at the diagnostic target rate. */
        void onSurfaceTextureUpdateSlow(long makeCurrentMs, long updateTexImageMs, long totalMs);
    }

    /**
     * With a null handler a thread named threadName is started and ends with dispose. Returns null
     * when the EGL context or the SurfaceTexture cannot be made.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext, Handler handler) {
        HandlerThread ownThread = null;
        if (handler == null) {
            ownThread = new HandlerThread(threadName);
            ownThread.start();
            handler = new Handler(ownThread.getLooper());
        }
        final Handler helperHandler = handler;
        final HandlerThread helperThread = ownThread;
        final SurfaceTextureHelper[] created = new SurfaceTextureHelper[1];
        try {
            ThreadUtils.invokeAtFrontUninterruptibly(helperHandler,
                    () -> created[0] = new SurfaceTextureHelper(sharedContext, helperHandler, helperThread));
        } catch (RuntimeException e) {
            Log.e(TAG, threadName + " create failure", e);
        }
        if (created[0] == null && helperThread != null) {
            helperThread.quitSafely();
        }
        return created[0];
    }

    private final Handler handler;
    private final HandlerThread ownThread;
    private final EglBase eglBase;
    private final int oesTextureId;
    private final SurfaceTexture surfaceTexture;

    private volatile Mode mode = Mode.LISTENER;
    private volatile boolean autoRelease = false;
    private volatile int diagnosticTargetFps = 0;
    private volatile PerformanceObserver performanceObserver;
    private volatile boolean textureInUse = false;

    // Touched on the handler thread only.
    private VideoFrameObserver listener;
    private boolean hasPendingFrame = false;
    private long textureHeldSinceMs = 0;
    private boolean disposed = false;

    private SurfaceTextureHelper(EglBase.Context sharedContext, Handler handler, HandlerThread ownThread) {
        this.handler = handler;
        this.ownThread = ownThread;
        eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PIXEL_BUFFER);
        try {
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();
        } catch (RuntimeException e) {
            eglBase.release();
            throw e;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        oesTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(st -> onFrameAvailable(), handler);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setAutoRelease(boolean autoRelease) {
        this.autoRelease = autoRelease;
    }

    /** 0 turns the slow-update report off. */
    public void setDiagnosticTargetFps(int fps) {
        diagnosticTargetFps = fps;
    }

    public void setPerformanceObserver(PerformanceObserver observer) {
        performanceObserver = observer;
    }

    /** A size that is not positive is ignored and the previous one kept. */
    public void setTextureSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            Log.w(TAG, "Texture size ignored: " + width + "x" + height);
            return;
        }
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public boolean isTextureInUse() {
        return textureInUse;
    }

    public void startListening(VideoFrameObserver observer) {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
            listener = observer;
            deliverPendingFrame();
        });
    }

    public void stopListening() {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> listener = null);
    }

    /**
     * POLLING mode: latches the newest picture and returns it as a frame, or null when nothing new
     * arrived, the texture is still held or the mode is LISTENER. waitRendering makes the latch
     * finish on the GPU before returning, for consumers on other contexts.
     */
    public VideoFrame GetVideoFrame(boolean waitRendering) {
        final VideoFrame[] frame = new VideoFrame[1];
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
            if (mode == Mode.POLLING) {
                frame[0] = latchFrame(waitRendering);
            }
        });
        return frame[0];
    }

    /**
     * Releases the SurfaceTexture, the texture and the EGL context, and ends the helper's own
     * thread if it has one. Frames still out keep a texture id that is no longer valid.
     */
    public void dispose() {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
            if (disposed) {
                return;
            }
            disposed = true;
            listener = null;
            surfaceTexture.setOnFrameAvailableListener(null);
            try {
                eglBase.makeCurrent();
                GLES20.glDeleteTextures(1, new int[] {oesTextureId}, 0);
            } catch (RuntimeException e) {
                Log.w(TAG, "Texture not deleted: EGL context could not be made current", e);
            }
            surfaceTexture.release();
            eglBase.release();
        });
        if (ownThread != null) {
            ownThread.quitSafely();
        }
    }

    private void onFrameAvailable() {
        if (disposed) {
            return;
        }
        hasPendingFrame = true;
        PerformanceObserver observer = performanceObserver;
        if (textureInUse && observer != null) {
            observer.onSurfaceTextureCongestion(SystemClock.elapsedRealtime() - textureHeldSinceMs);
        }
        if (mode == Mode.LISTENER && listener != null) {
            listener.OnFrameAvailable();
            deliverPendingFrame();
        }
    }

    private void deliverPendingFrame() {
        VideoFrameObserver observer = listener;
        if (mode != Mode.LISTENER || observer == null) {
            return;
        }
        VideoFrame frame = latchFrame(false);
        if (frame != null) {
            observer.OnFrame(frame);
        }
    }

    private VideoFrame latchFrame(boolean waitRendering) {
        if (disposed || !hasPendingFrame || textureInUse) {
            return null;
        }
        long startMs = SystemClock.elapsedRealtime();
        eglBase.makeCurrent();
        long currentMs = SystemClock.elapsedRealtime();
        surfaceTexture.updateTexImage();
        if (waitRendering) {
            GLES20.glFinish();
        }
        long endMs = SystemClock.elapsedRealtime();
        hasPendingFrame = false;

        int fps = diagnosticTargetFps;
        PerformanceObserver observer = performanceObserver;
        if (fps > 0 && observer != null && endMs - startMs > 1000 / fps) {
            observer.onSurfaceTextureUpdateSlow(currentMs - startMs, endMs - currentMs, endMs - startMs);
        }

        float[] texMatrix = new float[16];
        surfaceTexture.getTransformMatrix(texMatrix);
        textureInUse = true;
        textureHeldSinceMs = endMs;

        final boolean returnOnFirstRelease = autoRelease;
        final AtomicBoolean returned = new AtomicBoolean(false);
        return new VideoFrame(new OesBuffer(oesTextureId, RendererCommon.convertMatrixToAndroidGraphicsMatrix(texMatrix)),
                remaining -> {
                    if ((returnOnFirstRelease || remaining == 0) && returned.compareAndSet(false, true)) {
                        handler.post(this::returnTexture);
                    }
                });
    }

    private void returnTexture() {
        textureInUse = false;
        if (!disposed && hasPendingFrame) {
            deliverPendingFrame();
        }
    }

    private static final class OesBuffer implements VideoFrame.TextureBuffer {
        private final int textureId;
        private final Matrix transformMatrix;

        OesBuffer(int textureId, Matrix transformMatrix) {
            this.textureId = textureId;
            this.transformMatrix = transformMatrix;
        }

        @Override
        public Type getType() {
            return Type.OES;
        }

        @Override
        public int getTextureId() {
            return textureId;
        }

        @Override
        public Matrix getTransformMatrix() {
            return transformMatrix;
        }
    }
}
