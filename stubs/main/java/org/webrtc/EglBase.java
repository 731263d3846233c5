// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLExt;
import android.view.Surface;

/**
 * An EGL context plus at most one surface. Contexts made from the same Context share their GL
 * objects (textures, programs).
 */
public interface EglBase {
    /** Held around makeCurrent and swapBuffers; callers take it to keep a draw in one piece. */
    Object lock = new Object();

    int[] CONFIG_RGBA = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE};
    /** For window surfaces that feed a MediaCodec input surface. */
    int[] CONFIG_RECORDABLE = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
    /** For contexts that only need a 1x1 pbuffer to be current. */
    int[] CONFIG_PIXEL_BUFFER = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};

    /** A context to share with. */
    interface Context {
        long getNativeEglContext();
        EGLContext getEglContext();
    }

    /** sharedContext may be null for a context that shares nothing. */
    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase14(sharedContext == null ? null : sharedContext.getEglContext(), configAttributes);
    }

    static EglBase createEgl14(EglBase14.Context sharedContext, int[] configAttributes) {
        return create(sharedContext, configAttributes);
    }

    void createSurface(Surface surface);
    void createDummyPbufferSurface();
    boolean hasSurface();
    void releaseSurface();
    void makeCurrent();
    void detachCurrent();
    void swapBuffers();
    /** Stamps the frame with a presentation time before swapping, as encoders read it. */
    void swapBuffers(long presentationTimeNs);
    void release();
    Context getEglBaseContext();
}
