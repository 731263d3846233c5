// Stand-in for WebRTC's Android classes (org.webrtc), written for this project's callers.
package org.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EglBase on android.opengl.EGL14. Every method throws RuntimeException when EGL refuses.
 */
public final class EglBase14 implements EglBase {
    public interface Context extends EglBase.Context {}

    private final EGLDisplay display;
    private final EGLConfig config;
    private EGLContext context;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    EglBase14(EGLContext sharedContext, int[] configAttributes) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL display: " + error());
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            throw new RuntimeException("No EGL config matches: " + error());
        }
        config = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        synchronized (EglBase.lock) {
            context = EGL14.eglCreateContext(display, config,
                    sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, contextAttributes, 0);
        }
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Failed to create EGL context: " + error());
        }
    }

    private static String error() {
        return "0x" + Integer.toHexString(EGL14.eglGetError());
    }

    private void checkNotReleased() {
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("EglBase has been released");
        }
    }

    @Override
    public void createSurface(Surface windowSurface) {
        checkNotReleased();
        if (hasSurface()) {
            throw new RuntimeException("EglBase already has a surface");
        }
        int[] attributes = {EGL14.EGL_NONE};
        synchronized (EglBase.lock) {
            surface = EGL14.eglCreateWindowSurface(display, config, windowSurface, attributes, 0);
        }
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            surface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("Failed to create window surface: " + error());
        }
    }

    @Override
    public void createDummyPbufferSurface() {
        checkNotReleased();
        if (hasSurface()) {
            throw new RuntimeException("EglBase already has a surface");
        }
        int[] attributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(display, config, attributes, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            surface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("Failed to create pbuffer surface: " + error());
        }
    }

    @Override
    public boolean hasSurface() {
        return surface != EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void releaseSurface() {
        if (!hasSurface()) {
            return;
        }
        synchronized (EglBase.lock) {
            // Unbinds the surface first when it is this thread's current draw surface; WebRTC's
            // releaseSurface destroys the surface without unbinding it.
            if (surface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(display, surface);
        }
        surface = EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void makeCurrent() {
        checkNotReleased();
        if (!hasSurface()) {
            throw new RuntimeException("No EGL surface to make current");
        }
        synchronized (EglBase.lock) {
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent failed: " + error());
            }
        }
    }

    @Override
    public void detachCurrent() {
        synchronized (EglBase.lock) {
            if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
                throw new RuntimeException("eglDetachCurrent failed: " + error());
            }
        }
    }

    @Override
    public void swapBuffers() {
        checkNotReleased();
        if (!hasSurface()) {
            throw new RuntimeException("No EGL surface to swap");
        }
        synchronized (EglBase.lock) {
            EGL14.eglSwapBuffers(display, surface);
        }
    }

    @Override
    public void swapBuffers(long presentationTimeNs) {
        checkNotReleased();
        if (!hasSurface()) {
            throw new RuntimeException("No EGL surface to swap");
        }
        synchronized (EglBase.lock) {
            EGLExt.eglPresentationTimeANDROID(display, surface, presentationTimeNs);
            EGL14.eglSwapBuffers(display, surface);
        }
    }

    /**
     * Drops the surface and the context; the context is detached first if this thread has it
     * current. The display stays initialized, since other contexts use it.
     */
    @Override
    public void release() {
        checkNotReleased();
        releaseSurface();
        synchronized (EglBase.lock) {
            if (context.equals(EGL14.eglGetCurrentContext())) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroyContext(display, context);
        }
        context = EGL14.EGL_NO_CONTEXT;
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        final EGLContext shared = context;
        return new Context() {
            @Override
            public long getNativeEglContext() {
                return shared.getNativeHandle();
            }

            @Override
            public EGLContext getEglContext() {
                return shared;
            }
        };
    }
}
