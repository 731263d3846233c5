/*
 * Wraps an android.opengl EGLContext as a WebRTC EglBase.Context; getEglContext returns it and
 * getNativeEglContext returns 0.
 */
package nss.translator.InformWall;

import android.opengl.EGLContext;

import org.webrtc.EglBase;

class WebRTCEglContextWrapper implements EglBase.Context
{
	private final EGLContext eglContext;

    public WebRTCEglContextWrapper(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    public EGLContext getEglContext() {
        return eglContext;
    }

	@Override
	public long getNativeEglContext() {
		return 0;
	}
}
