/*
 * Video surface carrying an Android Surface and its SurfaceTexture as given to the constructor,
 * plus a native handle set separately.
 */
package nss.translator.InformWall;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

public class NSVideoSurface_AndroidSurface extends NSVideoSurface {

    Surface m_Surface = null;
    SurfaceTexture m_SurfaceTexture = null;
    /**
     * Zero means no handle yet; setNativeHandle logs and overwrites any earlier value.
     */
    private long nativeHandle = 0;
    public NSVideoSurface_AndroidSurface(int surfaceType, Surface surface, SurfaceTexture surfaceTexture) {
        super(surfaceType);
        m_Surface = surface;
        m_SurfaceTexture = surfaceTexture;
    }
    public Surface GetSurface() {
        return m_Surface;
    }
    public SurfaceTexture GetSurfaceTexture() {return m_SurfaceTexture; }
    public long getNativeHandle() {
        return nativeHandle;
    }
    public void setNativeHandle(long handle) {
        Log.i("NSVideoSurface_AndroidSurface", "setNativeHandle handle = " + handle);
        nativeHandle = handle;
    }
}
