package nss.translator.InformWall;

import android.opengl.EGLSurface;
import android.view.Surface;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.EglSurfaceBase;
import com.android.grafika.gles.WindowSurface;

import java.lang.reflect.Field;

/**
 * Window surface that exposes the underlying EGLSurface
 */
class EncoderWindowSurface extends WindowSurface {
    /**
     * Read once in the constructor, so getRawEglSurface never touches reflection.
     */
    private final EGLSurface rawEglSurface;
    public EncoderWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore, surface, releaseSurface);
        try {
            // Read the private EGLSurface field via reflection
            rawEglSurface = getUnderlyingEglSurface();
        }
        catch (RuntimeException e) {
            try {
                // If that failed, release what we've allocated so far
                super.release();
            }
            catch (RuntimeException suppressed) {
                // A failure during release is attached to the original error instead of replacing
                // it.
                e.addSuppressed(suppressed);
            }
            // Notify the caller
            throw e;
        }
    }

    private EGLSurface getUnderlyingEglSurface() {
        try {
            final String EGL_SURFACE_FIELD_NAME = "mEGLSurface";

            // getDeclaredField searches EglSurfaceBase alone, so renaming or moving its private
            // mEGLSurface field makes every construction throw.
            Field field = EglSurfaceBase.class.getDeclaredField(EGL_SURFACE_FIELD_NAME);
            field.setAccessible(true);
            return (EGLSurface)field.get(this);
        }
        catch (Exception ex) {
            // We might receive IllegalAccessException
            // We might receive ClassCastException
            // We might receive NoSuchFieldException
            throw new RuntimeException("Failed to access EGLSurface via reflection", ex);
        }
    }

    /**
     * Returns the value read at construction and does not follow later changes to the base class
     * field.
     */
    public EGLSurface getRawEglSurface() {
        return rawEglSurface;
    }
}
