package nss.translator.InformWall;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.Texture2dProgram;

import org.webrtc.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;

import nss.model.NSSEvent;

/**
 * The wall compositor. One render thread owns the EGL context and the window surface on the
 * wall's SurfaceHolder; on each vsync while rendering it clears the wall and draws every active
 * view render into it, with wall coordinates (origin bottom-left, m_WallWidth x m_WallHeight)
 * mapped onto the whole surface.
 *
 * The render thread also raises the wall surface events to the view renders, with the context
 * current: "wallSurfaceAppeared" [name, texture id, width, height] once the surface is up, each
 * handler getting its own external texture that the wall deletes again after
 * "wallSurfaceDisappear" [name, wall render id]; "wallSurfaceChanged" [name, width, height] on a
 * new size. View renders are made there too, so their GL objects belong to this context; their
 * other GL work is meant for this thread as well.
 */
public class NSInformWallRender {
    private static final String TAG = "NSInformWallRender";
    private static int g_NextID = 1;

    public int m_ID;
    public int m_WallWidth = 0;
    public int m_WallHeight = 0;
    public int m_RenderWidth = 0;
    public int m_RenderHeight = 0;

    protected NSInformWall m_InformWall;

    private final ArrayList<NSSEvent.EventHandler> m_SurfaceEventHandlers = new ArrayList<>();

    // Render thread only
    private final HashMap<Long, NSInformViewRender> m_ViewRenders = new HashMap<>();
    private final ArrayList<Integer> m_HandedTextures = new ArrayList<>();
    private final float[] m_Projection = new float[16];
    private final Choreographer.FrameCallback m_FrameCallback = frameTimeNanos -> DrawFrame();
    private boolean m_bFrameScheduled = false;
    private Texture2dProgram m_TextureProgram = null;

    private HandlerThread m_RenderThread = null;
    private Handler m_RenderHandler = null;
    private volatile EglCore m_EglCore = null;
    private volatile EncoderWindowSurface m_WindowSurface = null;
    private volatile SurfaceHolder m_SurfaceHolder = null;
    private volatile boolean m_bSurfaceReady = false;
    private volatile boolean m_bRendering = false;

    /**
     * informWall must not be null.
     */
    public NSInformWallRender(NSInformWall informWall) {
        m_ID = g_NextID++;
        m_InformWall = informWall;
    }

    /**
     * Starts the render thread; calling it again does nothing.
     */
    public void Init() {
        if (m_RenderThread != null) {
            return;
        }
        Rect wallRect = GetWallRect();
        m_WallWidth = wallRect.width();
        m_WallHeight = wallRect.height();
        m_RenderThread = new HandlerThread("InformWallRender-" + m_ID);
        m_RenderThread.start();
        m_RenderHandler = new Handler(m_RenderThread.getLooper());
    }

    /**
     * Ends the render when its wall is discarded: drops the surface, disposes the view renders,
     * releases the EGL context and quits the render thread. Init may start it again.
     */
    public void Release() {
        if (m_RenderHandler == null) {
            return;
        }
        m_bRendering = false;
        ThreadUtils.invokeAtFrontUninterruptibly(m_RenderHandler, () -> {
            ReleaseRenderSurface();
            for (NSInformViewRender render : m_ViewRenders.values()) {
                render.Dispose();
            }
            m_ViewRenders.clear();
            if (m_EglCore != null) {
                m_EglCore.release();
                m_EglCore = null;
            }
        });
        m_RenderThread.quitSafely();
        m_RenderThread = null;
        m_RenderHandler = null;
    }

    /**
     * Drawing begins with the next vsync once a surface is set. False before Init.
     */
    public boolean StartWallRendering() {
        if (m_RenderHandler == null) {
            return false;
        }
        m_bRendering = true;
        m_RenderHandler.post(this::ScheduleFrame);
        return true;
    }

    /**
     * The last frame drawn stays on the surface.
     */
    public boolean StopWallRendering() {
        m_bRendering = false;
        return true;
    }

    /**
     * A null holder drops the surface; it is gone when this returns, as surfaceDestroyed demands.
     * width and height are the size the wall is drawn at.
     */
    public void SetRenderSurface(Context context, SurfaceHolder holder, int width, int height) {
        if (m_RenderHandler == null) {
            Log.w(TAG, "SetRenderSurface before Init ignored");
            return;
        }
        ThreadUtils.invokeAtFrontUninterruptibly(m_RenderHandler, () -> {
            if (holder != null && holder == m_SurfaceHolder) {
                if (width != m_RenderWidth || height != m_RenderHeight) {
                    m_RenderWidth = width;
                    m_RenderHeight = height;
                    UpdateWallSize();
                    m_WindowSurface.makeCurrent();
                    RaiseSurfaceEvent("wallSurfaceChanged", width, height);
                }
                return;
            }
            ReleaseRenderSurface();
            if (holder != null) {
                CreateRenderSurface(holder, width, height);
            }
        });
    }

    public Surface GetRenderSurface() {
        SurfaceHolder holder = m_SurfaceHolder;
        return holder != null ? holder.getSurface() : null;
    }

    public boolean IsReadyForRendering() {
        return m_bSurfaceReady;
    }

    /**
     * The program for external textures that the AndroidSurface renders draw with; null while
     * there is no surface.
     */
    public Texture2dProgram GetTextureProgram() {
        return m_TextureProgram;
    }

    /**
     * The wall's rect, or the render size while the wall reports none.
     */
    public Rect GetWallRect() {
        Rect rect = m_InformWall.GetWallRect();
        if (rect == null || rect.isEmpty()) {
            rect = new Rect(0, 0, m_RenderWidth, m_RenderHeight);
        }
        return rect;
    }

    /**
     * The render of the engine's inform view viewAN, made on first request: formats 4 and 5 (raw
     * YUV420, RGBA) get an Image render, format 10 (decoder drawing straight into the view's own
     * SurfaceView) a ViewSurface render, and every other format an AndroidSurface render that the
     * engine's decoder fills and the wall composites. Null before Init.
     */
    public NSInformViewRender GetViewRender(long viewAN) {
        if (m_RenderHandler == null) {
            return null;
        }
        final NSInformViewRender[] render = new NSInformViewRender[1];
        ThreadUtils.invokeAtFrontUninterruptibly(m_RenderHandler, () -> {
            render[0] = m_ViewRenders.get(viewAN);
            if (render[0] == null) {
                render[0] = CreateViewRender(viewAN);
                m_ViewRenders.put(viewAN, render[0]);
            }
        });
        return render[0];
    }

    public void AddSurfaceEventHandler(NSSEvent.EventHandler handler) {
        synchronized (m_SurfaceEventHandlers) {
            if (!m_SurfaceEventHandlers.contains(handler)) {
                m_SurfaceEventHandlers.add(handler);
            }
        }
    }

    public void RemoveSurfaceEventHandler(NSSEvent.EventHandler handler) {
        synchronized (m_SurfaceEventHandlers) {
            m_SurfaceEventHandlers.remove(handler);
        }
    }

    public SurfaceView AttachSurfaceToView(int viewId) {
        return (SurfaceView) m_InformWall.AttachSurfaceToView(viewId);
    }

    public void DeattachSurfaceFromView(int viewId) {
        m_InformWall.DeattachSurfaceFromView(viewId);
    }

    public SurfaceView AttachProtectedSurfaceToView(int viewId) {
        return (SurfaceView) m_InformWall.AttachProtectedSurfaceToView(viewId);
    }

    public void DeattachProtectedSurfaceFromView(int viewId) {
        m_InformWall.DeattachProtectedSurfaceFromView(viewId);
    }

    public boolean ExpectsWidescreenSource() {
        return m_InformWall.ExpectsWidescreenSource();
    }

    public boolean isInformViewExist(int viewId) {
        return m_InformWall.isInformViewExist(viewId);
    }

    /**
     * The EGL objects of the wall; null while there is no surface yet.
     */
    public EGLContext getEGLContext() {
        EglCore eglCore = m_EglCore;
        return eglCore != null ? eglCore.mEGLContext : null;
    }

    public EGLSurface getEGLSurface() {
        EncoderWindowSurface windowSurface = m_WindowSurface;
        return windowSurface != null ? windowSurface.getRawEglSurface() : null;
    }

    public EglCore getEglCore() {
        return m_EglCore;
    }

    private void UpdateWallSize() {
        Rect wallRect = GetWallRect();
        m_WallWidth = wallRect.width();
        m_WallHeight = wallRect.height();
    }

    private void CreateRenderSurface(SurfaceHolder holder, int width, int height) {
        try {
            // The context outlives surfaces, so renders holding it stay valid.
            if (m_EglCore == null) {
                m_EglCore = new EglCore();
            }
            m_WindowSurface = new EncoderWindowSurface(m_EglCore, holder.getSurface(), false);
            m_WindowSurface.makeCurrent();
            m_TextureProgram = new Texture2dProgram(Texture2dProgram.TEXTURE_EXT);
        } catch (RuntimeException e) {
            Log.e(TAG, "Wall surface setup failed", e);
            if (m_WindowSurface != null) {
                m_EglCore.makeNothingCurrent();
                m_WindowSurface.release();
                m_WindowSurface = null;
            }
            return;
        }
        m_SurfaceHolder = holder;
        m_RenderWidth = width;
        m_RenderHeight = height;
        UpdateWallSize();
        m_bSurfaceReady = true;
        Log.i(TAG, "Wall surface ready: render " + width + "x" + height + ", wall " + m_WallWidth + "x" + m_WallHeight);

        for (NSSEvent.EventHandler handler : HandlersSnapshot()) {
            ArrayList<Object> args = new ArrayList<>();
            args.add("wallSurfaceAppeared");
            args.add(NewHandedTexture());
            args.add(width);
            args.add(height);
            handler.OnEvent(this, args);
        }
        ScheduleFrame();
    }

    private void ReleaseRenderSurface() {
        if (m_WindowSurface == null) {
            return;
        }
        m_bSurfaceReady = false;
        try {
            m_WindowSurface.makeCurrent();
            RaiseSurfaceEvent("wallSurfaceDisappear", m_ID);
            for (int texture : m_HandedTextures) {
                GLES20.glDeleteTextures(1, new int[] {texture}, 0);
            }
            if (m_TextureProgram != null) {
                m_TextureProgram.release();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Wall surface teardown failed", e);
        }
        m_HandedTextures.clear();
        m_TextureProgram = null;
        m_EglCore.makeNothingCurrent();
        m_WindowSurface.release();
        m_WindowSurface = null;
        m_SurfaceHolder = null;
        Log.i(TAG, "Wall surface released");
    }

    private int NewHandedTexture() {
        int texture = m_TextureProgram.createTextureObject(0);
        m_HandedTextures.add(texture);
        return texture;
    }

    private NSInformViewRender CreateViewRender(long viewAN) {
        NSInformView view = new NSInformView(viewAN, this);
        int format = view.Format();
        NSInformViewRender render;
        if (format == NSInformWallManager.NSIWRenderFormat.kIWRF_rgba
                || format == NSInformWallManager.NSIWRenderFormat.kIWRF_yuv420) {
            render = new NSInformViewRender_Image(format, this);
        } else if (format == NSInformWallManager.NSIWRenderFormat.kIWRF_AMediaCodecDirect) {
            render = new NSInformViewRender_ViewSurface(this, viewAN);
        } else {
            int texture = 0;
            if (m_bSurfaceReady) {
                m_WindowSurface.makeCurrent();
                texture = NewHandedTexture();
            }
            render = new NSInformViewRender_AndroidSurface(m_TextureProgram, texture, this);
        }
        render.SetInformViewAN(viewAN);
        Rect rect = view.getRect();
        if (rect != null) {
            render.UpdateGeometry(rect.left, rect.top, rect.width(), rect.height());
        }
        Log.i(TAG, "View render " + render.m_ID + " (" + render.getClass().getSimpleName() + ") for format " + format);
        return render;
    }

    private ArrayList<NSSEvent.EventHandler> HandlersSnapshot() {
        synchronized (m_SurfaceEventHandlers) {
            return new ArrayList<>(m_SurfaceEventHandlers);
        }
    }

    private void RaiseSurfaceEvent(String name, Object... values) {
        for (NSSEvent.EventHandler handler : HandlersSnapshot()) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(name);
            for (Object value : values) {
                args.add(value);
            }
            handler.OnEvent(this, args);
        }
    }

    private void ScheduleFrame() {
        if (!m_bFrameScheduled && m_bRendering && m_bSurfaceReady) {
            m_bFrameScheduled = true;
            Choreographer.getInstance().postFrameCallback(m_FrameCallback);
        }
    }

    private void DrawFrame() {
        m_bFrameScheduled = false;
        if (!m_bRendering || !m_bSurfaceReady) {
            return;
        }
        try {
            m_WindowSurface.makeCurrent();
            GLES20.glViewport(0, 0, m_RenderWidth, m_RenderHeight);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            Matrix.orthoM(m_Projection, 0, 0f, m_WallWidth, 0f, m_WallHeight, -1f, 1f);
            for (NSInformViewRender render : m_ViewRenders.values()) {
                if (render.m_bActive) {
                    render.Render(m_Projection, true);
                }
            }
            m_WindowSurface.swapBuffers();
        } catch (RuntimeException e) {
            Log.e(TAG, "Wall frame failed", e);
        }
        ScheduleFrame();
    }
}
