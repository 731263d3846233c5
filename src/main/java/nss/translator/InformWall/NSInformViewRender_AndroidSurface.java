/*
 * Draws a video stream that a decoder writes into an Android SurfaceTexture onto the inform wall's
 * GL context, and can re-encode each drawn frame for native code when transcoding is enabled. A
 * SurfaceTextureThread owns the SurfaceTexture on its own looper. Its frame callbacks set
 * m_bFrameChanged, which RenderUpdate and Render consume under m_RunningLock and then m_DrawLock:
 * they latch the image, derive a crop from the transform matrix and draw. SetVideoAttributes and
 * UpdateVideoAttributes track the source size, rebuild the surface or audio renderer when
 * attributes change, and keep the encoder sized to the source. A static map from native handles to
 * instances lets native calls reach a render, and Dispose notifies native code, tears down the
 * surface, drawers and encoder, then unregisters the handle.
 */
package nss.translator.InformWall;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.Texture2dProgram;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import nss.HDMI.ThreadLogger;
import nss.model.NSSEvent;
import nss.translator.common.PMOperationManager;
import nss.utils.Logger;

import org.webrtc.GlRectDrawer;

/**
 * Inform view render backed by an Android SurfaceTexture.
 */
public class NSInformViewRender_AndroidSurface extends NSInformViewRender implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "NSInformViewRender_AndroidSurface";
    private static final String RENDERER_TYPE_ANDROIDSURFACE = "AndroidSurface";
    /**
     * Together with RETRY_DELAY_MS, this bounds tryRegisterNativeHandle to one attempt plus four
     * delayed retries 100 ms apart, since retries continue only while the count, starting at 1, is
     * below 5.
     */
    private static final int MAX_HANDLE_RETRIES = 5;
    private static final int RETRY_DELAY_MS = 100;
    /**
     * One-second window in nanoseconds over which CheckRenderFPS averages the frames counted by
     * AddRenderedFrameCount.
     */
    private static final long RENDER_FPS_WINDOW_NS = 1_000_000_000L;
    /**
     * Minimum gap between "not ready" warnings from RenderUpdate; calls inside the gap are only
     * counted and reported with the next warning.
     */
    private static final long NOT_READY_LOG_INTERVAL_MS = 5000L;


    /**
     * Receives each encoded frame from the listener installed in ensureEncoderMatchesSourceSize,
     * addressed by the handle that was current when the frame was delivered.
     */
    private static native void DeliverTranscodedDataAN(long nativeHandle, byte[] data, long pts, boolean isKey);

    /**
     * Called by Dispose with the handle it has just cleared, before any Java-side teardown; it is
     * skipped when no handle was registered.
     */
    private static native void NotifyJavaSideReleased(long nativeHandle);

    /**
     * Gate for drawing and for frame callbacks, changed only through EnableRendering; while it is
     * false, Activate(true) is remembered but not passed to the base class.
     */
    protected boolean m_bReadyForRendering = false;
    /**
     * The activation the caller last asked for, kept so that EnableRendering(true) can restore a
     * request that was deferred while rendering was not ready.
     */
    private boolean m_bRequestedActive = false;
    /**
     * Created lazily by resolveDisplayViewID; its ID is cached in m_DisplayViewID, and
     * m_bDisplayViewIDValid stops further lookups after the first success.
     */
    private NSInformView m_StatsInformView = null;
    private int m_DisplayViewID = -1;
    private boolean m_bDisplayViewIDValid = false;

    /**
     * The rate fields are volatile and the counter atomic so that readers on other threads see
     * current values without locking.
     */
    private volatile float m_RenderFPS = 0.0f;
    private volatile float m_MaxRenderFPS = 0.0f;
    private final AtomicInteger m_RenderFPSCount = new AtomicInteger(0);
    private volatile long m_RenderFPSTimeStart = 0;
    /**
     * Throttling state for logRenderUpdateNotReadyIfDue: the time of the last warning and how many
     * warnings were suppressed since then.
     */
    private long m_LastNotReadyLogMs = 0;
    private int m_SkippedNotReadyLogs = 0;

    @Override
    public void Activate(boolean bActive) {
        // Holding m_RunningLock keeps the ready flag and the remembered request consistent with
        // EnableRendering, which changes both under the same lock. The base class is told true
        // only when rendering is ready; otherwise the request is stored and the base is kept
        // inactive.
        synchronized (m_RunningLock){
            boolean bWasRequested = m_bRequestedActive;
            m_bRequestedActive = bActive;
            if (!bActive) {
                super.Activate(false);
            } else if (m_bReadyForRendering) {
                super.Activate(true);
            } else {
                // Logs only for a new request or when the base was still active, so repeated
                // Activate(true) calls while waiting do not flood the log.
                if (!bWasRequested || m_bActive) {
                    Log.i(TAG, "AndroidSurface Activate(true) deferred until ready id=" + m_ID);
                }
                super.Activate(false);
            }
        }
    }


    public  String GetRendererType() {
        return RENDERER_TYPE_ANDROIDSURFACE;
    }


    private GlRectDrawer mEncoderOesDrawer;
    private GlRectDrawer mEncoderRgbDrawer;
    /**
     * Maps native handles to their render; every access goes through the static synchronized
     * methods below, which share the class lock.
     */
    private final static Map<Long, NSInformViewRender_AndroidSurface> sInstances = new HashMap<>();

    /**
     * Zero means not registered. tryRegisterNativeHandle sets it on the main looper, Dispose
     * clears it under this instance's lock, and the encoder frame listener reads it at each
     * delivery.
     */
    private long nativeHandle = 0;

    public static synchronized NSInformViewRender_AndroidSurface getInstance(long nativeHandle) {
        return sInstances.get(nativeHandle);
    }

    /**
     * Entry point for native code; an unknown handle is only logged, and a known one switches
     * transcoding through enableTranscoding.
     */
    public static void SetTranscodingEnabled(long nativeHandle, boolean enabled) {
        NSInformViewRender_AndroidSurface instance = getInstance(nativeHandle);
        if (instance != null) {
            Log.i(TAG, String.format("SetTranscodingEnabled(0x%x, %b)", nativeHandle, enabled));
            instance.enableTranscoding(enabled);
        } else {
            Log.w(TAG, String.format("⚠️ No NSInformViewRender_AndroidSurface instance for handle 0x%x for SetTranscodingEnabled", nativeHandle));
        }
    }

    public static synchronized void registerNativeInstance(long nativeHandle, NSInformViewRender_AndroidSurface inst) {
        // A second registration of the same handle replaces the earlier instance, because
        // HashMap.put overwrites the key.
        sInstances.put(nativeHandle, inst);
        Log.i(TAG, String.format("registerNativeInstance 0x%x → %s", nativeHandle, inst));
    }

    public static synchronized void unregisterNativeInstance(long nativeHandle) {
        // Removing a handle that is absent just logs a null instance.
        NSInformViewRender_AndroidSurface inst = sInstances.remove(nativeHandle);
        Log.i(TAG, String.format("Unregistered 0x%x (%s)", nativeHandle, inst));
    }

    public static synchronized int getRegisteredCount() {
        return sInstances.size();
    }




    /**
     * Always false here; it is reported as DIRECT_RENDER in the status published with the frame
     * rate.
     */
    private final boolean m_bDirectRender = false;

    protected VideoSetting m_VideoSetting = new VideoSetting();
    /**
     * The SurfaceTexture whose image is latched and drawn; CreateSurface2 takes it from the thread
     * helper and DestroySurface2 clears it, and the render paths dereference it whenever
     * m_bReadyForRendering is true.
     */
    SurfaceTexture m_RenderSurface = null;

    /**
     * Display rectangle last accepted by UpdateVideoAttributes.
     */
    private Rect videoDstRect = new Rect(0, 0, 0, 0);

    private SimpleSurfaceEncoder surfaceEncoder = null;

    /**
     * Set by enableTranscoding; it gates encoder creation in ensureEncoderMatchesSourceSize and
     * the per-frame encode tasks posted by RenderUpdate.
     */
    private boolean encodingRequested = false;
    /**
     * Size the encoder was last initialized with, written on the encode thread only after init
     * succeeds, so a failed init still looks mismatched and is retried on the next size check.
     */
    private int lastEncoderWidth = 0, lastEncoderHeight = 0;
    /**
     * Coded source size used to size the encoder and passed to each encode task;
     * SetVideoAttributes and UpdateVideoAttributes both update it.
     */
    private int videoSrcWidth = 0;
    private int videoSrcHeight = 0;
    /**
     * Set when Dispose releases the encoder and cleared again after an encoder init succeeds.
     */
    private volatile boolean encoderExternallyReleased = false;

    /**
     * EGL handles of the wall render, captured only by the constructor that receives a program;
     * with the other constructor they stay null, and attachToGLContext then cannot rebind a
     * missing context.
     */
    private EGLContext androidEglContext = null;
    private EglCore androidEglCore = null;
    private EGLSurface androidEglSurface = null;

    /**
     * mTexMatrix is scratch for the current transform, mAppliedTexMatrix is the one the crop was
     * last computed from, and mTexMatrixApplied is false until the first computation, so the first
     * frame always computes a crop.
     */
    private final float[] mTexMatrix = new float[16];
    private final float[] mAppliedTexMatrix = new float[16];
    private boolean mTexMatrixApplied = false;
    /**
     * Largest horizontal fraction per side that widescreenInset will trim; a source further from
     * 16:9 gets no inset at all.
     */
    private static final float MAX_WIDESCREEN_INSET = 0.02f;
    /**
     * Visible size packed by UpdateVideoAttributes and read by applyTextureCrop; volatile makes
     * the single 64-bit read atomic and visible across threads.
     */
    private volatile long mDecodedVisibleSize = 0L;
    /**
     * Visible size the current crop was computed with, compared in applyTextureCrop to skip
     * recomputation.
     */
    private long mAppliedVisibleSize = 0L;

    @Override
    public void Dispose() {

        long handleToUnregister;

        // The handle is swapped to 0 under the instance lock, so the encoder listener stops
        // delivering to native code, and a second Dispose finds 0 and does not notify native code
        // again.
        synchronized (this) {
            handleToUnregister = nativeHandle;
            nativeHandle = 0;
        }

        if (handleToUnregister != 0) {
            NotifyJavaSideReleased(handleToUnregister);
        }

        long disposeStartMs = SystemClock.elapsedRealtime();

        // Stops wall surface events from reaching this render before its surface is torn down.
        m_WallRender.RemoveSurfaceEventHandler(m_WallSurfaceEventHandler);

        DestroySurface2();

        // The drawers are released on the encode thread that created them, after any queued
        // encode tasks.
        final CountDownLatch drawersReleased = new CountDownLatch(1);
        // Releases both drawers and always counts down, even if a release throws, so the waiting
        // Dispose thread is released.
        Runnable releaseDrawers = () -> {
            try {
                if (mEncoderOesDrawer != null) {
                    mEncoderOesDrawer.release();
                    mEncoderOesDrawer = null;
                }

                if (mEncoderRgbDrawer != null) {
                    mEncoderRgbDrawer.release();
                    mEncoderRgbDrawer = null;
                }
            } finally {
                drawersReleased.countDown();
            }
        };
        // When the encoder's handler accepts the task, Dispose blocks until it has run; if there
        // is no handler, or post returns false, the drawers are released inline on the current
        // thread.
        Handler drawerHandler = surfaceEncoder != null ? surfaceEncoder.getEncodeHandler() : null;
        if (drawerHandler != null && drawerHandler.post(releaseDrawers)) {
            try {
                drawersReleased.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; Dispose then continues without knowing whether the
                // drawers were released.
                Thread.currentThread().interrupt();
            }
        } else {
            releaseDrawers.run();
        }

        // The encoder is released only after the drawer task has run, so the queued encode tasks
        // have finished with the encoder before it goes away.
        if (surfaceEncoder != null) {
            surfaceEncoder.release();
            surfaceEncoder = null;
            encoderExternallyReleased = true;
        }

        Log.i(TAG, "Unregistering native handle: " + Long.toHexString(handleToUnregister));
        // Uses the handle captured before clearing; when none was registered, 0 is passed through
        // as the key.
        unregisterNativeInstance(handleToUnregister);

        long elapsed = SystemClock.elapsedRealtime() - disposeStartMs;
    }


    @Override
    public boolean RenderUpdate(float[] matrix) {
        // The rate check runs on every call, including calls that draw nothing, so each window
        // closes on time as long as render calls keep coming.
        CheckRenderFPS();

        // Lock order is m_RunningLock then m_DrawLock, the same as in Render.
        synchronized(m_RunningLock){
            if (!m_bReadyForRendering) {
                logRenderUpdateNotReadyIfDue();
                return false;
            }

            synchronized (m_DrawLock){
                // Draws only when a frame has arrived since the last draw; false tells the caller
                // nothing new was shown.
                if (m_bFrameChanged) {

                    try {
                        // updateTexImage latches the newest decoded frame into the external
                        // texture and must run on the thread whose GL context the SurfaceTexture
                        // is attached to. On failure m_bFrameChanged stays set, so the next call
                        // tries again.
                        m_RenderSurface.updateTexImage();
                    } catch (Exception ex) {
                        Log.e(TAG, "❌ updateTexImage failed in RenderUpdate: " + ex.getMessage());
                        return false;
                    }

                    // Runs after the latch so the transform matrix it reads belongs to the new
                    // frame.
                    applyTextureCrop();

                    mRect.draw(m_glProgram, matrix);
                    AddRenderedFrameCount();

                    // The texture id, source size and transform matrix are copied into finals on
                    // the render thread, so the queued task uses the values of this frame even if
                    // the fields change before it runs.
                    if (surfaceEncoder != null && encodingRequested) {
                        final float[] texCopy = new float[16];
                        m_RenderSurface.getTransformMatrix(texCopy);

                        final Handler encodeHandler = surfaceEncoder.getEncodeHandler();
                        if (encodeHandler != null) {
                            final int textureId = m_glTextureID;
                            final int width = videoSrcWidth;
                            final int height = videoSrcHeight;
                            final float[] finalTexMatrix = texCopy.clone();

                            encodeHandler.post(() -> {
                                // The encoder and the request flag are read again when the task
                                // runs, since transcoding may have been disabled or the encoder
                                // released between posting and running.
                                SimpleSurfaceEncoder enc = surfaceEncoder;
                                if (enc != null && encodingRequested) {
                                    // The drawers are created lazily on the encode thread so they
                                    // belong to that thread's GL context; Dispose releases them on
                                    // the same thread.
                                    if (mEncoderOesDrawer == null)
                                        mEncoderOesDrawer = new GlRectDrawer();
                                    if (mEncoderRgbDrawer == null)
                                        mEncoderRgbDrawer = new GlRectDrawer();

                                    enc.drawAndEncodeWithCopy(
                                            textureId,
                                            finalTexMatrix,
                                            width,
                                            height,
                                            mEncoderOesDrawer,
                                            mEncoderRgbDrawer
                                    );
                                } else {
                                    Log.w(TAG, "⚠️ encoderRef was null or encoding not requested at post time");
                                }
                            });
                        } else {
                            Log.w(TAG, "⚠️ encodeHandler was null — encoder may have been released");
                        }
                    }

                    // Cleared only after a successful draw; the notify wakes one thread, if any,
                    // waiting on m_DrawLock.
                    m_bFrameChanged = false;

                    m_DrawLock.notify();

                    return true;
                }else {
                    return false;
                }

            }
        }
    }


    @Override
    public boolean Render(float[] matrix, boolean needDraw) {

        CheckRenderFPS();

        synchronized (m_RunningLock){

            // Unlike RenderUpdate, returns false here without the rate-limited warning.
            if(!m_bReadyForRendering) {
                return false;
            }

            synchronized (m_DrawLock){
                // With a new frame but needDraw false, the frame is latched and cropped and true
                // is returned although nothing is drawn.
                if (m_bFrameChanged || needDraw) {
                    try {
                        m_RenderSurface.updateTexImage();
                    } catch (Exception ex) {
                        Log.e(TAG, "❌ updateTexImage failed in Render: " + ex.getMessage());
                        return false;
                    }

                    applyTextureCrop();

                    if (needDraw) {
                        mRect.draw(m_glProgram, matrix);
                        AddRenderedFrameCount();
                    }
                    m_DrawLock.notify();

                    return true;
                }else {
                    return false;
                }

            }
        }
    }

    @Override
    public void SetVideoAttributes(VideoSetting videoSetting) {
        // All attribute changes are ignored until the wall render reports it is ready.
        if (m_WallRender.IsReadyForRendering() == false) {
            return;
        }

        // A null setting means teardown, done only when the joint flow is 0: rendering is disabled
        // first so render calls stop before the cleaner, the release callback and the surface
        // destruction run, and the audio render is stopped and dropped.
        if(videoSetting == null) {
            if(m_JointRenderFlow == 0) {
                EnableRendering(false);
                if(m_Cleaner != null) {
                    m_Cleaner.Clean();
                }
                if(m_ReleaseCallback != null) {
                    m_ReleaseCallback.OnViewRenderRelease(m_ID);
                }
                DestroySurface2();

                if(m_AudioRender != null) {
                    m_AudioRender.Stop();
                    m_AudioRender.Cleanup();
                    m_AudioRender = null;
                    m_AudioOutputQueue.clear();
                }
            }
            return;
        }

        Log.i(TAG, String.format("SetVideoAttributes: %dx%d", videoSetting.Width, videoSetting.Height));

        // A nonzero source size is recorded even when Format is 0, so the encoder follows it
        // regardless of the change checks below.
        if (videoSetting.Width != 0) {
            videoSrcWidth = videoSetting.Width;
        }
        if (videoSetting.Height != 0) {
            videoSrcHeight = videoSetting.Height;
        }

        // Runs before the change checks, so the encoder follows the recorded source size even when
        // Format is 0 and nothing below is flagged.
        ensureEncoderMatchesSourceSize();

        boolean bVideoAttributeChanged = false;
        boolean bAudioAttributeChanged = false;
        // A zero field means "unchanged": only nonzero incoming values that differ are copied and
        // flagged, and video fields are considered only when Format is nonzero. For example, with
        // 1920x1080 stored and 1280x0 arriving in the same format, only Width changes, the video
        // flag is set and Height stays 1080.
        if(videoSetting.Format != 0) {
            if((videoSetting.Width != 0) && (m_VideoSetting.Width != videoSetting.Width)) {
                bVideoAttributeChanged = true;
                m_VideoSetting.Width = videoSetting.Width;
            }

            if((videoSetting.Height != 0) && (m_VideoSetting.Height != videoSetting.Height)) {
                bVideoAttributeChanged = true;
                m_VideoSetting.Height = videoSetting.Height;
            }

            if((videoSetting.Format != 0) && (m_VideoSetting.Format != videoSetting.Format)) {
                bVideoAttributeChanged = true;
                m_VideoSetting.Format = videoSetting.Format;
            }

            // VideoControlMode is copied without flagging a change, so it never causes a rebuild.
            if((videoSetting.VideoControlMode != 0) && (m_VideoSetting.VideoControlMode != videoSetting.VideoControlMode)) {
                m_VideoSetting.VideoControlMode = videoSetting.VideoControlMode;
            }
        }

        if(videoSetting.AudioFormat != 0) {
            if(m_VideoSetting.AudioFormat != videoSetting.AudioFormat) {
                bAudioAttributeChanged = true;
                m_VideoSetting.AudioFormat = videoSetting.AudioFormat;
            }

            if(videoSetting.AudioFormat == 100) {
                //下列参数在音频没有时，传递是非法值
                m_VideoSetting.SamplesPerSec = 0;
                // For AudioFormat 100 both values are zeroed without being compared, so only a
                // change of the format itself flags audio.
                m_VideoSetting.AudioFrameSize = 0;
            }
            else {
                if((videoSetting.SamplesPerSec != 0) && (m_VideoSetting.SamplesPerSec != videoSetting.SamplesPerSec)) {
                    bAudioAttributeChanged = true;
                    m_VideoSetting.SamplesPerSec = videoSetting.SamplesPerSec;
                }
                if((videoSetting.AudioFrameSize != 0) && (m_VideoSetting.AudioFrameSize != videoSetting.AudioFrameSize)) {
                    bAudioAttributeChanged = true;
                    m_VideoSetting.AudioFrameSize = videoSetting.AudioFrameSize;
                }
            }
        }

        // When the joint flow is nonzero, the new values are stored but neither the surface nor
        // the audio render is rebuilt.
        if((m_JointRenderFlow == 0) && (bVideoAttributeChanged || bAudioAttributeChanged)) {
            boolean bRet = true;
            Logger.OutputLog(Log.VERBOSE, "ViewRender, SetVideoAttributes - disable rendering");
            // Rendering is disabled for the rebuild, and do-while(false) lets any failing step
            // break out to the shared outcome check.
            EnableRendering(false);
            do{
                if(bVideoAttributeChanged) {
                    if(m_Cleaner != null) {
                        m_Cleaner.Clean();
                    }
                    // DestroySurface2 leaves m_Surface null, so a fresh surface is then created on
                    // the current m_glTextureID.
                    DestroySurface2();
                    if(m_Surface == null) {
                        bRet = CreateSurface2(m_glTextureID);
                        if(bRet == false) {
                            break;
                        }
                    }
                }

                if(bAudioAttributeChanged) {
                    // The old audio render is dropped on every audio change; a new one is created
                    // only for AudioFormat 101, as 16-bit PCM at the stored rate and frame size,
                    // and is cleaned up again if Init fails.
                    if(m_AudioRender != null) {
                        m_AudioRender.Stop();
                        m_AudioRender.Cleanup();
                        m_AudioRender = null;
                        m_AudioOutputQueue.clear();
                    }

                    if(m_VideoSetting.AudioFormat == 101) {
                        m_AudioRender = new AudioRenderHelper();
                        bRet = m_AudioRender.Init(m_VideoSetting.SamplesPerSec,m_VideoSetting.AudioFrameSize, AudioFormat.ENCODING_PCM_16BIT);
                        if(bRet == false) {
                            if(m_AudioRender != null) {
                                m_AudioRender.Cleanup();
                                m_AudioRender = null;
                            }
                            break;
                        }
                        m_AudioRender.Start();
                    }
                }
            }while(false);

            // Success re-enables rendering, which also restores a deferred activation; on failure
            // rendering stays disabled and a surface created during the attempt is destroyed.
            if(bRet == true) {
                Logger.OutputLog(Log.VERBOSE, "ViewRender, SetVideoAttributes - Enable rendering");
                EnableRendering(true);
            }
            else {
                Logger.OutputLog(Log.INFO, "ViewRender - SetVideoAttributes failed");
                if(bVideoAttributeChanged){
                    DestroySurface2();
                }
            }
        }
    }


@Override
    public boolean Stop() {

        // Returns true at once when rendering is already disabled, so a repeated Stop does
        // nothing.
        if (!m_bReadyForRendering) {
            return true;
        }

        Log.i(TAG, "View Render, id " + m_ID + " Stop");
        Logger.OutputLog(Log.VERBOSE, "View Render, id " + m_ID + " Stop");

        // Disabling first stops the render paths and deactivates the base before the texture and
        // surface are released.
        EnableRendering(false);

        if (m_glTextureID != 0) {
            // glDeleteTextures acts on the GL context current on the calling thread.
            GLES20.glDeleteTextures(1, new int[] { m_glTextureID }, 0);
        }

        if (m_Cleaner != null) {
            m_Cleaner.Clean();
        }

        m_WallRender.RemoveSurfaceEventHandler(m_WallSurfaceEventHandler);

        DestroySurface2();

        // AudioRender stop and release
        if (m_AudioRender != null) {
            m_AudioRender.Stop();
            m_AudioRender.Cleanup();
            m_AudioRender = null;
            m_AudioOutputQueue.clear();
        }

        return true;
    }

    @Override
    public void UpdateVideoAttributes(int nWidth, int nHeight, int nDisplayRectLeft, int nDisplayRectTop, int nDisplayRectRight, int nDisplayRectBottom) {
        Logger.OutputLog(Log.VERBOSE,"UpdateVideoAttributes keyWidth " + nWidth + " keyHeight " + nHeight +
                " rectLeft " + nDisplayRectLeft + " rectTop " + nDisplayRectTop +
                " rectRight " + nDisplayRectRight + " rectBottom " + nDisplayRectBottom);
        int visibleW, visibleH;
        // The display rectangle is inclusive, so 0,0,1919,1079 gives 1920x1080; an empty or
        // inverted rectangle falls back to the coded size.
        if (nDisplayRectRight > nDisplayRectLeft && nDisplayRectBottom > nDisplayRectTop) {
            visibleW = nDisplayRectRight - nDisplayRectLeft + 1;
            visibleH = nDisplayRectBottom - nDisplayRectTop + 1;
        } else {
            visibleW = nWidth;
            visibleH = nHeight;
        }
        // Visible width in the high 32 bits, visible height in the low 32 bits
        mDecodedVisibleSize = ((long) visibleW << 32) | (visibleH & 0xffffffffL);

        // The coded size is adopted only when it is positive and at least the stored setting in
        // both dimensions; with 1920x1080 stored, a 1920x1088 coded size is accepted while
        // 1280x720 is ignored.
        if (m_VideoSetting != null && m_VideoSetting.Width <= nWidth &&
                m_VideoSetting.Height <= nHeight && nWidth > 0 && nHeight > 0) {
            videoSrcWidth = nWidth;
            videoSrcHeight = nHeight;
            videoDstRect.set(nDisplayRectLeft, nDisplayRectTop,
                    nDisplayRectRight, nDisplayRectBottom);

            ensureEncoderMatchesSourceSize();
        }
    }



    private NSSEvent.EventHandler m_WallSurfaceEventHandler = new WallSurfaceEventHandler();
    /**
     * Events arrive as a list whose first element is the event name, followed by integer arguments
     * whose count depends on the event.
     */
    public class WallSurfaceEventHandler implements NSSEvent.EventHandler{

        @Override
        public void OnEvent(Object sender, Object args) {
            ArrayList<Object> lParams = (ArrayList<Object>)args;
            String strEventName = (String)lParams.get(0);

            if (strEventName.equals("wallSurfaceAppeared")) {
                // The wall supplies a new texture id; the SurfaceTexture is re-attached to it only
                // when a surface exists, and the geometry and program are then refreshed from the
                // wall render.
                m_glTextureID = (Integer)lParams.get(1);

                int wViewport = (Integer)lParams.get(2);
                int hViewport = (Integer)lParams.get(3);

                if(m_Surface != null) {
                    m_SurfaceTextureThread.attachToGLContext(m_glTextureID);
                }

                mRect.textureId = m_glTextureID;
                mRect.textureUnit = 0;

                RecomputeGeometry();

                m_glProgram = m_WallRender.GetTextureProgram();

            } else if (strEventName.equals("wallSurfaceChanged")) {

            } else if (strEventName.equals("wallSurfaceDisappear")) {
                int timeId = (Integer)lParams.get(1);

                // Detaches only when a surface exists; the texture id and program are cleared in
                // every case, so nothing is bound until the next appear event.
                if(m_Surface != null) {
                    m_SurfaceTextureThread.detachFromGLContext();
                    mRect.textureId = 0;
                    mRect.textureUnit = 0;
                }


                m_glTextureID = 0;
                m_glProgram = null;
            }
        }
    }

    public boolean AttachGLTexture(int nTextureId) {
        // Refuses when a texture is already held; it records the id for the drawn rect only and
        // does not attach the SurfaceTexture.
        if(m_glTextureID != 0) {
            return false;
        }

        m_glTextureID = nTextureId;

        mRect.textureId = m_glTextureID;
        mRect.textureUnit = 0;

        return true;
    }

    public void DetachGLTexture() {

        // Does nothing when no texture is held; otherwise it forgets the id without deleting the
        // GL texture.
        if(m_glTextureID == 0) {
            return;
        }

        m_glTextureID = 0;
        mRect.textureId = 0;
        mRect.textureUnit = 0;
    }



    @Override
    public boolean SetInputServiceType(int serviceType) {
        return true;
    }

    @Override
    public NSVideoSurface GetVideoSurface() {
        // Logs whether the wrapper and its Surface exist and returns the wrapper, which may be
        // null.
        if (m_VideoSurface != null && m_VideoSurface.GetSurface() != null) {
            Log.i(TAG, String.format(
                    "GetVideoSurface: hashCode=%d, surface=%s, isValid=%b",
                    m_VideoSurface.hashCode(),
                    m_VideoSurface,
                    m_VideoSurface.GetSurface().isValid()
            ));
        } else {
            Log.w(TAG, "GetVideoSurface: m_VideoSurface is null or has no surface (" + m_VideoSurface + ")");
        }

        return m_VideoSurface;
    }

    private boolean CreateSurface2(int nTextureId) {

        long startTime = SystemClock.elapsedRealtime();
        Thread thread = Thread.currentThread();

        boolean bRet = true;
        try
        {
            // The first call starts the thread helper and creates its SurfaceTexture, then
            // attaches it to the texture in the GL context current on the calling thread; false
            // means no usable context or a failed attach.
            if(m_SurfaceTextureThread.attachToGLContext(nTextureId) == false) {
                Log.e(TAG, "CreateSurface2 attachToGLContext() with textureID="+nTextureId+" failed");
                bRet = false;
            } else {
                m_Surface = m_SurfaceTextureThread.getSurface();
                m_RenderSurface = m_SurfaceTextureThread.getSurfaceTexture();
                bRet = true;

                // From here on, frames reported by the helper are forwarded to this render's
                // onFrameAvailable instead of the helper's own wait flag.
                m_SurfaceTextureThread.SetFrameAvailableHandler(this);

                mRect.textureId = nTextureId;
                mRect.textureUnit = 0;
                m_VideoSurface = new NSVideoSurface_AndroidSurface(1, m_Surface, m_RenderSurface);

                // Registration is posted to the main looper, and tryRegisterNativeHandle retries
                // there while the wrapper has no native handle yet.
                new Handler(Looper.getMainLooper()).post(() -> {
                    tryRegisterNativeHandle(1);
                });

            }
        }
        catch (Exception e) {
            Logger.OutputLog(Log.INFO, e.getMessage());
            bRet = false;
        }

        // A failed or throwing attach destroys whatever was built; success starts a fresh
        // frame-rate window.
        if(false == bRet) {
            Log.e(TAG, "calling DestroySurface2() in CreateSurface2() due to error");
            DestroySurface2();
        }
        else {
            StartMeasure();
        }

        long elapsed = SystemClock.elapsedRealtime() - startTime;
        return bRet;
    }
    

    private void DestroySurface2() {

        long startTime = SystemClock.elapsedRealtime();

        // The rate is reset even when there is no surface, so GetRenderFPS reads 0 after teardown.
        StopMeasure();

        // Without a surface nothing was created, so there is nothing else to release.
        if(m_Surface == null) {
            return;
        }

        // Releasing the thread detaches and releases its SurfaceTexture and stops its looper
        if(m_SurfaceTextureThread != null) {
            m_SurfaceTextureThread.release();
        }

        m_Surface = null;
        m_RenderSurface = null;
        if(m_SurfaceTextureThread != null) {
            m_SurfaceTextureThread.SetFrameAvailableHandler(null);
        }
        mRect.textureId = 0;
        mRect.textureUnit = 0;

        m_VideoSurface = null;

        long elapsed = SystemClock.elapsedRealtime() - startTime;
    }

    public boolean IsDirectRender() { return m_bDirectRender; }

    /**
     * Closes one-second windows: the first call only records the start, a nonpositive elapsed time
     * restarts the window, and a shorter window just returns. Once a second has passed, the rate
     * is frames times 1e9 over elapsed nanoseconds, so 58 frames over 1.02e9 ns gives about 56.9.
     * The maximum is updated and the status published.
     */
    private void CheckRenderFPS() {
        long now = SystemClock.elapsedRealtimeNanos();

        if (m_RenderFPSTimeStart == 0) {
            m_RenderFPSTimeStart = now;
            m_RenderFPSCount.set(0);
            return;
        }

        long elapsed = now - m_RenderFPSTimeStart;
        if (elapsed <= 0) {
            m_RenderFPSTimeStart = now;
            m_RenderFPSCount.set(0);
            return;
        }

        if (elapsed < RENDER_FPS_WINDOW_NS) {
            return;
        }

        // getAndSet reads and resets the counter in one step, so a frame counted concurrently
        // lands in either this window or the next, not both or neither.
        int renderedFrames = m_RenderFPSCount.getAndSet(0);
        m_RenderFPSTimeStart = now;
        m_RenderFPS = (float) ((double) renderedFrames * 1_000_000_000.0 / (double) elapsed);
        if (m_RenderFPS > m_MaxRenderFPS) {
            m_MaxRenderFPS = m_RenderFPS;
        }

        PublishRenderStatus();
    }

    private void AddRenderedFrameCount() {
        m_RenderFPSCount.incrementAndGet();
    }

    /**
     * Starting the window at creation time means the first rate covers the first second after the
     * surface appeared.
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
        // A zero start makes the next CheckRenderFPS begin a fresh window instead of averaging
        // over the gap.
        m_RenderFPSTimeStart = 0;
    }

    public float GetRenderFPS() {
        return m_RenderFPS;
    }

    public float GetMaxRenderFPS() {
        return m_MaxRenderFPS;
    }

    /**
     * Needs a nonzero view handle and a wall render; the view ID is cached after the first
     * success, and a failure is logged and retried on the next publish.
     */
    private boolean resolveDisplayViewID() {
        if (m_bDisplayViewIDValid) {
            return true;
        }

        if (m_ViewRenderAN == 0 || m_WallRender == null) {
            return false;
        }

        try {
            if (m_StatsInformView == null) {
                m_StatsInformView = new NSInformView(m_ViewRenderAN, m_WallRender);
            }
            m_DisplayViewID = m_StatsInformView.ID();
            m_bDisplayViewIDValid = true;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "resolveDisplayViewID() failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs once per closed window and sends the display view ID, current and peak rate, renderer
     * type and direct-render flag to the status executor; failures are only logged.
     */
    private void PublishRenderStatus() {
        if (!resolveDisplayViewID()) {
            return;
        }

        HashMap<String, Object> BodyParam = new HashMap<>();
        HashMap<String, Object> Result = new HashMap<>();
        BodyParam.put("DisplayViewID", m_DisplayViewID);
        BodyParam.put("RENDER_FPS", m_RenderFPS);
        BodyParam.put("RENDER_FPS_MAX", m_MaxRenderFPS);
        BodyParam.put("RENDERER_TYPE", RENDERER_TYPE_ANDROIDSURFACE);
        BodyParam.put("DIRECT_RENDER", m_bDirectRender);

        try {
            PMOperationManager.defaultOperationManager().ExecSelfOperation("GUIStatusInfoExecutor",
                    "PM_OP_StatusInfo_Update_View_Render_FPS", BodyParam, Result);
        } catch (Exception e) {
            Log.w(TAG, "PublishRenderStatus() failed: " + e.getMessage());
        }
    }

    private void logRenderUpdateNotReadyIfDue() {
        long nowMs = SystemClock.elapsedRealtime();
        // The first call always logs because no time is stored yet; calls within five seconds of
        // the last warning are only counted, so 300 suppressed calls appear as
        // skippedSinceLast=300 in the next warning.
        if (m_LastNotReadyLogMs != 0 && nowMs - m_LastNotReadyLogMs < NOT_READY_LOG_INTERVAL_MS) {
            m_SkippedNotReadyLogs++;
            return;
        }

        int skipped = m_SkippedNotReadyLogs;
        m_SkippedNotReadyLogs = 0;
        m_LastNotReadyLogMs = nowMs;

        Log.w(TAG, "RenderUpdate skipped while AndroidSurface is not ready: id=" + m_ID +
                " active=" + m_bActive + " requestedActive=" + m_bRequestedActive +
                " skippedSinceLast=" + skipped);
    }

    /**
     * A non-null texture gets this render as its frame listener and is adopted; null instead
     * unhooks and releases the current SurfaceTexture before the field is cleared.
     */
    private void SetTexture(SurfaceTexture surface, int textureId) {
        mRect.textureId = textureId;
        mRect.textureUnit = 0;

        if (surface != null) {
            surface.setOnFrameAvailableListener(this);
        } else {
            if (m_RenderSurface != null) {
                m_RenderSurface.setOnFrameAvailableListener(null);
                m_RenderSurface.release();
            }
        }

        m_RenderSurface = surface;
    }

    /**
     * Runs on the main looper; the handle comes from the video surface wrapper, and a zero handle
     * schedules another attempt until the retry count reaches MAX_HANDLE_RETRIES.
     */
    private void tryRegisterNativeHandle(int retryCount) {
        if (m_VideoSurface == null) {
            Log.w(TAG, "⚠️ Failed to register nativeHandle: m_VideoSurface == null");
            return;
        }

        long handle = m_VideoSurface.getNativeHandle();

        if (handle != 0) {
            nativeHandle = handle;
            registerNativeInstance(handle, this);
        } else if (retryCount < MAX_HANDLE_RETRIES) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                tryRegisterNativeHandle(retryCount + 1);
            }, RETRY_DELAY_MS);
        } else {
            Log.w(TAG, "⚠️ Failed to register nativeHandle after retries");
        }
    }

    protected int m_glTextureID = 0;
    protected NSVideoSurface_AndroidSurface m_VideoSurface = null;
    protected Surface m_Surface = null;
    /**
     * Bounded to 5120 buffers; it is cleared whenever the audio render is dropped.
     */
    protected ArrayBlockingQueue<ByteBuffer> m_AudioOutputQueue = new ArrayBlockingQueue<>(1024 * 5);
    protected AudioRender m_AudioRender = null;
    /**
     * Read from the settings at construction; while nonzero, SetVideoAttributes neither tears down
     * nor rebuilds the surface or the audio render.
     */
    protected int m_JointRenderFlow = 0;
    /**
     * Guards m_bFrameChanged and the texture latch; it is notified after each latch and when
     * rendering is disabled.
     */
    private Object m_DrawLock = new Object();
    // Set when the SurfaceTexture reports a new frame; cleared once RenderUpdate has drawn it
    volatile boolean m_bFrameChanged = false;
    /**
     * Guards m_bReadyForRendering together with the activation state passed to the base class.
     */
    private Object m_RunningLock = new Object();
    /**
     * One helper per render, reused across surface rebuilds: after release clears its texture, the
     * next attachToGLContext starts a new thread.
     */
    private SurfaceTextureThread m_SurfaceTextureThread = new SurfaceTextureThread();

    /**
     * Creates the SurfaceTexture on its own looper thread, so frame callbacks are delivered on
     * that looper. It either forwards them to a handler or, when none is set, raises a flag that
     * waitAndUpdateTexImage waits on.
     */
    public class SurfaceTextureThread implements Runnable, SurfaceTexture.OnFrameAvailableListener {

        private SurfaceTexture mSurfaceTexture = null;
        private Surface mSurface = null;
        /**
         * Used only when no forward handler is set; it is set by onFrameAvailable and consumed by
         * waitAndUpdateTexImage.
         */
        private boolean mFrameAvailable = false;
        private Looper mLooper = null;
        private Thread mThread = null;
        /**
         * Handler on the helper's looper, used to run the detach on that thread.
         */
        private Handler mGLHandler;
        private boolean mIsAttached = false;

        private SurfaceTextureThread() {
        }

        private synchronized SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        private synchronized Surface getSurface() {
            return mSurface;
        }

        /**
         * With no texture yet, it starts the thread and waits on this monitor until run()
         * publishes the SurfaceTexture; wait releases the monitor so run() can enter its
         * synchronized block. An interrupt returns false while the started thread keeps running.
         */
        private synchronized boolean attachToGLContext(int texName) {
            if (mSurfaceTexture == null) {
                mThread = new Thread(this);
                mThread.setName("SurfaceTextureGLThread");
                mThread.start();
                while (mSurfaceTexture == null) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        return false;
                    }
                }
                mSurface = new Surface(mSurfaceTexture);
            }

            // A zero id only makes sure the texture and Surface exist, and the previous attach
            // state is returned.
            if (texName != 0) {
                EGLContext context = EGL14.eglGetCurrentContext();
                EGLDisplay display = EGL14.eglGetCurrentDisplay();
                EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

                // Attaching needs a current EGL context and draw surface on the calling thread;
                // when either is missing, the wall's EglCore is made current as a recovery,
                // provided the first constructor captured it.
                if (context == null || context == EGL14.EGL_NO_CONTEXT ||
                        drawSurface == null || drawSurface == EGL14.EGL_NO_SURFACE) {

                    if (androidEglCore == null) {
                        Log.w(TAG, "⚠️ No valid EGL context/surface before attach, and androidEglCore is null — skipping attach");
                        mIsAttached = false;
                        return false;
                    }

                    Log.w(TAG, "⚠️ No valid EGL context/surface — attempting makeCurrent() via androidEglCore...");
                    try {
                        androidEglCore.makeCurrent(androidEglSurface);
                        Log.i(TAG, "✅ makeCurrent() succeeded — EGL context rebound to thread");
                    } catch (RuntimeException e) {
                        Log.e(TAG, "❌ makeCurrent() failed — cannot recover EGL state", e);
                        mIsAttached = false;
                        return false;
                    }

                    context = EGL14.eglGetCurrentContext();
                    drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                    if (context == null || context == EGL14.EGL_NO_CONTEXT ||
                            drawSurface == null || drawSurface == EGL14.EGL_NO_SURFACE) {
                        Log.e(TAG, "❌ Still no valid EGL context/surface after makeCurrent() — aborting attach");
                        mIsAttached = false;
                        return false;
                    }
                }

                try {
                    // SurfaceTexture.attachToGLContext throws when the texture is already attached
                    // or no context is current; a pending frame flag is reset on success.
                    mSurfaceTexture.attachToGLContext(texName);
                    mFrameAvailable = false;
                    mIsAttached = true;
                } catch (RuntimeException e) {
                    Log.e(TAG, "❌ attachToGLContext with texName=" + texName + " failed", e);
                    mIsAttached = false;
                    return false;
                }
            }

            return mIsAttached;
        }



        private synchronized void detachFromGLContext() {
            // Runs on the caller's thread, which must hold the GL context the texture is attached
            // to.
            mSurfaceTexture.detachFromGLContext();
            mIsAttached = false;
        }

        /**
         * Runs the detach on the helper's looper and blocks until it has run. There, it detaches
         * if a context is current; otherwise it makes the captured EglCore current only when an
         * encoder exists and the captured core, context and surface are all valid, and skips the
         * detach when this is not possible.
         */
        private void detachFromGLContextSafely() {
            SurfaceTexture surfaceTexture = mSurfaceTexture;
            if (surfaceTexture == null) {
                Log.w(TAG, "⚠️ detachFromGLContextSafely() called but mSurfaceTexture is null");
                return;
            }

            if (!mIsAttached) {
                Log.i(TAG, "⚠️ detachFromGLContextSafely() skipped — not attached");
                return;
            }

            final NSInformViewRender_AndroidSurface ownerRef =
                    NSInformViewRender_AndroidSurface.this;

            // The EGL handles are read once before posting, so the task uses one consistent pair
            // even if the fields change meanwhile.
            final EglCore capturedCore = ownerRef.androidEglCore;
            final EGLSurface capturedSurface = ownerRef.androidEglSurface;

            if (mGLHandler != null) {
                final CountDownLatch latch = new CountDownLatch(1);

                mGLHandler.post(() -> {
                    try {
                        EGLContext currentContext = EGL14.eglGetCurrentContext();
                        EGLSurface currentSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                        EGLDisplay currentDisplay = EGL14.eglGetCurrentDisplay();

                        boolean contextValid = currentContext != null &&
                                !EGL14.EGL_NO_CONTEXT.equals(currentContext) &&
                                !EGL14.EGL_NO_SURFACE.equals(currentSurface);

                        if (contextValid) {
                            try {
                                surfaceTexture.detachFromGLContext();
                            } catch (RuntimeException e) {
                                Log.w(TAG, "⚠️ detachFromGLContext failed — possibly already detached or EGL context invalid", e);
                            }
                            return;
                        }

                        boolean hasEncoder = ownerRef.surfaceEncoder != null;
                        boolean hasCore = capturedCore != null;
                        boolean hasSurface = capturedSurface != null &&
                                !EGL14.EGL_NO_SURFACE.equals(capturedSurface);
                        boolean hasContext = false;

                        if (hasCore) {
                            EGLContext coreContext = capturedCore.mEGLContext;
                            hasContext = coreContext != null && !EGL14.EGL_NO_CONTEXT.equals(coreContext);
                        }

                        boolean canAttemptMakeCurrent = hasEncoder && hasCore && hasSurface && hasContext;

                        if (!canAttemptMakeCurrent) {
                            return;
                        }

                        Log.w(TAG, "⚠️ EGL not current — encoder active, attempting eglCore.makeCurrent()...");

                        try {
                            capturedCore.makeCurrent(capturedSurface);
                        } catch (Exception e) {
                            Log.e(TAG, "❌ makeCurrent() failed, skipping detach", e);
                            return;
                        }

                        currentContext = EGL14.eglGetCurrentContext();
                        currentSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                        contextValid = currentContext != null &&
                                !EGL14.EGL_NO_CONTEXT.equals(currentContext) &&
                                currentSurface != null &&
                                !EGL14.EGL_NO_SURFACE.equals(currentSurface);

                        if (!contextValid) {
                            Log.w(TAG, "⚠️ makeCurrent succeeded but context still invalid — skipping detach");
                            return;
                        }

                        try {
                            surfaceTexture.detachFromGLContext();
                        } catch (RuntimeException e) {
                            Log.w(TAG, "⚠️ detachFromGLContext failed after makeCurrent()", e);
                        }

                    } catch (RuntimeException e) {
                        Log.e(TAG, "❌ detachFromGLContext failed", e);
                    } finally {
                        // Counting down in finally covers every early return in the task, so the
                        // waiting caller is released whichever branch runs.
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Log.w(TAG, "⚠️ Interrupted while waiting for detach", e);
                    Thread.currentThread().interrupt();
                }

            } else {
                try {
                    surfaceTexture.detachFromGLContext();
                } catch (RuntimeException e) {
                    Log.e(TAG, "❌ detachFromGLContext failed (direct)", e);
                }
            }

            // Cleared on every path past the early checks, including when the detach was skipped
            // or failed.
            mIsAttached = false;
        }



        /**
         * The detach must come before the looper quits because it runs as a task on that looper.
         * The Surface is released before its SurfaceTexture, and join waits for Looper.loop to
         * return. The method holds the helper's monitor throughout, which is why onFrameAvailable
         * forwards without locking.
         */
        private synchronized void release() {
            if (mSurfaceTexture == null) {
                Log.w(TAG, "⚠️ release() called but mSurfaceTexture is null — skipping cleanup");
                return;
            }

            long releaseStart = SystemClock.elapsedRealtime();

            if (mIsAttached) {
                detachFromGLContextSafely();
                mIsAttached = false;
            }

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if (mSurfaceTexture != null) {
                try {
                    mSurfaceTexture.release();
                } catch (Exception e) {
                    Log.e(TAG, "❌ Exception during SurfaceTexture.release()", e);
                }
                mSurfaceTexture = null;
            }

            if (mLooper != null) {
                mLooper.quit();
                mLooper = null;
            }

            if (mThread != null) {
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    Log.w(TAG, "⚠️ Thread join interrupted", e);
                }
                mThread = null;
            }

            long releaseTime = SystemClock.elapsedRealtime() - releaseStart;
            ThreadLogger.logWithThreadName(new StringBuilder("SurfaceTextureThread.release() complete — took ").append(releaseTime)
                    .append(" ms on thread="), TAG);
        }

        /**
         * Waits once for up to 500 ms and returns false if no frame arrived; an interrupt is
         * swallowed and the wait repeats. The texture is latched and its matrix copied outside the
         * monitor.
         */
        private boolean waitAndUpdateTexImage(float[] stMatrix) {
            synchronized (this) {
                while (!mFrameAvailable) {
                    try {
                        wait(500);
                        if (!mFrameAvailable) {
                            return false;
                        }
                    } catch (InterruptedException ie) {
                    }
                }
                mFrameAvailable = false;
            }
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(stMatrix);
            return true;
        }

        SurfaceTexture.OnFrameAvailableListener m_FrameAvailableHandler = null;
        public void SetFrameAvailableHandler(SurfaceTexture.OnFrameAvailableListener onFrameAvailable) {
            m_FrameAvailableHandler = onFrameAvailable;
        }

        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            // Ignores callbacks from any SurfaceTexture other than the current one, such as one
            // released during a rebuild.
            if (st != mSurfaceTexture)
                return;

            // The forwarding path takes no lock, so a callback queued on the looper cannot block
            // behind release().
            SurfaceTexture.OnFrameAvailableListener handler = m_FrameAvailableHandler;
            if(handler != null) {
                handler.onFrameAvailable(st);
            }
            else synchronized (this) {
                // In wait mode a second frame arriving before the first was consumed is treated as
                // an error.
                if (mFrameAvailable) {
                    throw new IllegalStateException("An available frame was not updated");
                }
                mFrameAvailable = true;
                notify();
            }
        }

        @Override
        public void run() {
            // Prepares a looper on this thread and publishes the looper, handler and
            // SurfaceTexture under the monitor, then notifies the waiting attachToGLContext. The
            // texture is detached right away so it can later attach to the wall's texture, and
            // registering the listener here routes callbacks to this looper.
            Looper.prepare();
            synchronized (this) {
                mLooper = Looper.myLooper();
                mGLHandler = new Handler(mLooper);

                mSurfaceTexture = new SurfaceTexture(0);
                mSurfaceTexture.detachFromGLContext();
                mSurfaceTexture.setOnFrameAvailableListener(this);
                notify();
            }
            Looper.loop();
        }
    }

    /**
     * Builds a SurfaceTexture directly on the calling thread rather than through the thread
     * helper, then wraps it in a Surface and the video surface wrapper and schedules native
     * registration.
     */
    private boolean CreateSurface(int nTextureId){
        Log.i(TAG, "CreateSurface - " + nTextureId);

        SurfaceTexture surfaceTexture = new SurfaceTexture(nTextureId);
        if (nTextureId == 0) { // no GL texture yet: keep it detached
            surfaceTexture.detachFromGLContext();
        }

        SetTexture(surfaceTexture, nTextureId);
        m_Surface = new Surface(surfaceTexture);
        m_VideoSurface = new NSVideoSurface_AndroidSurface(
                1,
                m_Surface,
                m_RenderSurface
        );

        new Handler(Looper.getMainLooper()).post(() -> {
            tryRegisterNativeHandle(1);
        });

        StartMeasure();

        return true;
    }

    /**
     * Undoes CreateSurface: stops measuring, releases the SurfaceTexture through SetTexture, then
     * releases the Surface and drops the wrapper.
     */
    private void DestroySurface() {

        StopMeasure();

        if (m_Surface == null) {
            return;
        }

        SetTexture(null, 0);

        if (m_Surface != null) {
            m_Surface.release();
            m_Surface = null;
        }

        m_VideoSurface = null;
    }

    /**
     * Stores the texture id, reads the joint flow, subscribes to wall surface events, and captures
     * the wall's EGL handles used for encoder init and for recovering a missing context in
     * attachToGLContext.
     */
    public NSInformViewRender_AndroidSurface(Texture2dProgram glProgram, int glTextureID, NSInformWallRender wallRender) {
        super(glProgram, glTextureID, wallRender);

        m_glTextureID = glTextureID;

        m_JointRenderFlow = m_Setting.InformViewJointRenderingFlow();

        m_WallRender.AddSurfaceEventHandler(m_WallSurfaceEventHandler);

        androidEglContext = wallRender.getEGLContext();
        androidEglCore = wallRender.getEglCore();
        androidEglSurface = wallRender.getEGLSurface();

        Log.i(TAG, "NSInformViewRender_AndroidSurface created with program (thread=" + Thread.currentThread().getName() + ")");
        Log.i(TAG, String.format("   ↪ glTextureID=%d, EGLContext=%s, EGLCore=%s, EGLSurface=%s",
                glTextureID, androidEglContext, androidEglCore, androidEglSurface));
    }



    /**
     * This constructor itself subscribes to no surface events and captures no EGL handles, so the
     * EGL fields stay null.
     */
    public NSInformViewRender_AndroidSurface(NSInformWallRender WallRender) {
        super(WallRender);

        m_JointRenderFlow = m_Setting.InformViewJointRenderingFlow();

        Log.i(TAG, "NSInformViewRender_AndroidSurface created (no program)" + " (thread=" + Thread.currentThread().getName() + ")");
    }


    public static boolean RecreateEGLAndSurfaceTexture(long nativeHandle) {
        return true;
    }

    private void ensureEncoderMatchesSourceSize() {
        // Does nothing unless transcoding was requested.
        if (!encodingRequested) return;

        boolean dimsMatch = videoSrcWidth == lastEncoderWidth && videoSrcHeight == lastEncoderHeight;
        boolean validDims = videoSrcWidth > 0 && videoSrcHeight > 0;
        boolean needsInit = surfaceEncoder == null;

        // Rebuilds when the source size differs from the encoder's or no encoder exists, but not
        // for a nonpositive size. For example, with 1920x1080 last and 1280x720 now, the encoder
        // is released, reinitialized on its thread, and then records 1280x720.
        if (!dimsMatch || !validDims || needsInit) {
            if (!validDims) {
                Log.i(TAG, "⚠️ Encoder init skipped due to invalid dimensions: cur=" +
                        videoSrcWidth + "x" + videoSrcHeight + ", validDims=" + validDims);
                return;
            }

            if (surfaceEncoder == null) {
                surfaceEncoder = new SimpleSurfaceEncoder();
            }else {
                // An existing encoder is released and its handler recreated before it is
                // initialized again.
                surfaceEncoder.release();
                surfaceEncoder.createHandlerIfNeeded();
            }

            Handler handler = surfaceEncoder.getEncodeHandler();
            if (handler != null) {
                handler.post(() -> {
                    // The listener reads nativeHandle at each delivery, so frames stop reaching
                    // native code once Dispose has cleared the handle.
                    surfaceEncoder.setFrameListener((data, pts, isKey) -> {
                        long currentHandle = nativeHandle;
                        if (currentHandle != 0 && data != null) {
                            DeliverTranscodedDataAN(currentHandle, data, pts, isKey);
                        }
                    });

                    try {
                        // The task reads the source size when it runs, not when it was posted, so
                        // a size change in between is picked up by this init.
                        surfaceEncoder.initEncoderWithEGLContext(videoSrcWidth, videoSrcHeight, androidEglContext);
                        encoderExternallyReleased = false;
                        lastEncoderWidth = videoSrcWidth;
                        lastEncoderHeight = videoSrcHeight;
                    } catch (IOException e) {
                        Log.e(TAG, "❌ Failed to (re)initialize encoder", e);
                    }
                });
            } else {
                Log.w(TAG, "❌ surfaceEncoder.getEncodeHandler() returned null");
            }

        } else {
            Log.i(TAG, "⚠️ Encoder init skipped: dimsMatch=" + dimsMatch + " (cur=" + videoSrcWidth + "x" + videoSrcHeight +
                    ", last=" + lastEncoderWidth + "x" + lastEncoderHeight + "), validDims=" + validDims +
                    ", encoder=" + (surfaceEncoder == null ? "null" : "yes") +
                    ", encodingRequested=" + encodingRequested);
        }
    }

    /**
     * Disabling releases and drops the encoder at once; enabling creates or resizes it for the
     * current source size.
     */
    public void enableTranscoding(boolean enable) {
        Log.i(TAG, "enableTranscoding(enable=" + enable + ")");
        encodingRequested = enable;

        if (!enable) {
            if (surfaceEncoder != null) {
                surfaceEncoder.release();
                surfaceEncoder = null;
                Log.i(TAG, "Encoder released due to enableTranscoding(false)");
            }
        } else {
            ensureEncoderMatchesSourceSize();
        }
    }

    /**
     * Derives the crop of the drawn rect from the SurfaceTexture transform matrix.
     * Only scale+offset transforms are supported; anything else draws the full texture.
     */
    private void applyTextureCrop() {
        // The cache check skips recomputation while both the matrix and the visible size are
        // unchanged since the last crop.
        m_RenderSurface.getTransformMatrix(mTexMatrix);
        final long visibleSize = mDecodedVisibleSize;

        if (mTexMatrixApplied && visibleSize == mAppliedVisibleSize &&
                Arrays.equals(mTexMatrix, mAppliedTexMatrix)) {
            return;
        }
        System.arraycopy(mTexMatrix, 0, mAppliedTexMatrix, 0, mTexMatrix.length);
        mAppliedVisibleSize = visibleSize;
        mTexMatrixApplied = true;

        // The matrix is column-major: index 0 scales x, index 5 scales y and is negative when the
        // image is flipped, and indices 12 and 13 translate. The flip is undone by negating scaleY
        // and subtracting it from the y offset.
        final float scaleX = mTexMatrix[0];
        final float scaleY = -mTexMatrix[5];

        final float offsetX = mTexMatrix[12];
        final float offsetY = mTexMatrix[13] - scaleY;

        // Reset any scaling on the drawable before applying the crop
        if (mRectDrawable.scaleX != 1.0f || mRectDrawable.scaleY != 1.0f) {
            mRectDrawable.scaleX = 1.0f;
            mRectDrawable.scaleY = 1.0f;
            mRectDrawable.geometryChanged = true;
        }

        // Any shear term or nonpositive scale falls back to the full texture.
        boolean hasBadCropTransform =
                scaleX <= 0f || scaleY <= 0f || mTexMatrix[1] != 0f || mTexMatrix[4] != 0f;
        if (hasBadCropTransform) {
            Logger.OutputLog(Log.DEBUG, "applyTextureCrop: unsupported transform, drawing full texture" +
                    " (device " + Build.MANUFACTURER + " " + Build.MODEL +
                    ", video " + m_VideoSetting.Width + 'x' + m_VideoSetting.Height +
                    ", coded " + videoSrcWidth + 'x' + videoSrcHeight +
                    ", matrix " + Arrays.toString(mTexMatrix) + ')');
            mRectDrawable.setCrop(0f, 0f, 0f, 0f);
            return;
        }

        // The crops are fractions of the texture. With scaleX 1, offsetX 0, index 5 at -0.99 and
        // index 13 at 1, this gives left 0, right 0, top 0.01 and bottom 0.
        float leftCrop = offsetX;
        float topCrop = offsetY;
        float rightCrop = 1f - scaleX - leftCrop;
        float bottomCrop = 1f - scaleY - topCrop;

        float horizontalCompensation = 0f;
        // The inset is scaled by scaleX into texture units and added equally to both sides, which
        // trims the sides of a source slightly wider than 16:9.
        if (m_WallRender != null && m_WallRender.ExpectsWidescreenSource()) {
            horizontalCompensation = widescreenInset(visibleSize);
        }
        if (horizontalCompensation > 0f) {
            float inset = scaleX * horizontalCompensation;
            leftCrop += inset;
            rightCrop += inset;
        }

        // Each side is clamped to [0,1] before it is applied.
        mRectDrawable.setCrop(clampUnit(leftCrop), clampUnit(topCrop), clampUnit(rightCrop), clampUnit(bottomCrop));
        Logger.OutputLog(Log.VERBOSE, "applyTextureCrop: left=" + leftCrop + " top=" + topCrop +
                " right=" + rightCrop + " bottom=" + bottomCrop + " (visible " +
                ((int) (visibleSize >>> 32)) + 'x' + ((int) visibleSize) +
                ", widescreen inset " + horizontalCompensation + ')' +
                " (device " + Build.MANUFACTURER + " " + Build.MODEL +
                ", video " + m_VideoSetting.Width + 'x' + m_VideoSetting.Height +
                ", coded " + videoSrcWidth + 'x' + videoSrcHeight +
                ", matrix " + Arrays.toString(mTexMatrix) + ')');
    }

    /**
     * The width is unpacked from the high 32 bits and the height from the low bits. For 1928x1080
     * the 16:9 width is 1920, so 8 pixels are split across both sides: 8 / 3856 ≈ 0.0021. For
     * 2048x1080 the result is 0.031, above the limit, so 0 is returned; a source narrower than
     * 16:9 also gets 0.
     */
    private static float widescreenInset(long visibleSize) {
        int visibleWidth = (int) (visibleSize >>> 32);
        int visibleHeight = (int) visibleSize;
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return 0f;
        }

        float targetWidth = visibleHeight * 16f / 9f;
        float croppedPixels = visibleWidth - targetWidth;
        if (croppedPixels < 1f) {
            return 0f;
        }

        float horizontalCropPerSide = croppedPixels / (visibleWidth * 2f);
        if (horizontalCropPerSide > MAX_WIDESCREEN_INSET) {
            Logger.OutputLog(Log.DEBUG, "widescreenInset: " + visibleWidth + 'x' + visibleHeight +
                    " is too far from 16:9, not cropping");
            return 0f;
        }

        return horizontalCropPerSide;
    }

    private static float clampUnit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!m_bReadyForRendering) {
            return;
        }

        synchronized (m_DrawLock) {
            m_bFrameChanged = true;
        }
    }

    @Override
    public void EnableRendering(boolean bEnable) {
        // Does nothing when the state already matches.
        if(bEnable == m_bReadyForRendering) {
            return;
        }

        if(bEnable) {
            synchronized (m_RunningLock) {
                m_bReadyForRendering = true;
                // Restores an activation that Activate deferred while rendering was not ready.
                if (m_bRequestedActive) {
                    super.Activate(true);
                    Log.i(TAG, "AndroidSurface deferred active restored id=" + m_ID);
                }
            }
            Logger.OutputLog(Log.VERBOSE, "View Render, id " + m_ID +  " is ready for rendering");
        }
        else {
            synchronized (m_RunningLock) {
                m_bReadyForRendering = false;
                // The base is deactivated but m_bRequestedActive is kept, so the next enable can
                // restore it.
                if (m_bActive) {
                    super.Activate(false);
                    Log.i(TAG, "AndroidSurface active suppressed because rendering disabled id=" + m_ID);
                }
            }
            synchronized (m_DrawLock){
                // Wakes one thread, if any, waiting on m_DrawLock once rendering stops.
                m_DrawLock.notify();
            }
            Logger.OutputLog(Log.VERBOSE, "View Render, id " + m_ID +  " is not ready for rendering");
        }
    }

    @Override
    public int GetState() {
        // Returns 2 while rendering is not ready and 0 otherwise.
        return !m_bReadyForRendering ? 2 : 0;
    }

    public boolean isRendering() {
        return m_bReadyForRendering;
    }
}
