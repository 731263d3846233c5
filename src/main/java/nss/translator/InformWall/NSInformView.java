/*
 * Wraps a view handle held by the native layer. The view's ID, rectangle and format are read
 * through native calls keyed by that handle, while its render, protected surface and existence
 * come from the owning wall render. The protected SurfaceView is attached by view ID, and this
 * object registers itself as that view's holder callback, whose handlers do nothing. Release
 * notices from the view render are relayed to a callback stored here.
 */
package nss.translator.InformWall;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class NSInformView implements SurfaceHolder.Callback
{
    public interface ReleaseCallback
    {
        void OnViewRelease(int id);
    };
    private native int getIDAN(long view_an);
    private native Rect getRectAN(long view_an);
    private native int getFormatAN(long view_an);

    private native void SetVideoAttributesAN(long view_an, NSIWVideoSetting video_setting);

    public void finalize(  ) throws Throwable
    {
        super.finalize();
    }

    private ReleaseCallback m_ReleaseCallback = null;

    private NSInformWallRender m_WallRender;
    private long m_ViewAN = 0;/* Inform view addr in native layer */
    private SurfaceView m_ProtectedView = null;

    public NSInformView(long view_an, NSInformWallRender wall){
        m_ViewAN = view_an;
        m_WallRender = wall;
    }

    public int ID(){
        return getIDAN(m_ViewAN);
    }

    public Rect getRect(){
        return getRectAN(m_ViewAN);
    }

    public int Format(){
        return getFormatAN(m_ViewAN);
    }

    public NSVideoSurface GetVideoSurface(){
        // The render is looked up by handle on every call rather than cached.
        NSInformViewRender render =  m_WallRender.GetViewRender(m_ViewAN);
        return render.GetVideoSurface();
    }

    public SurfaceHolder GetProtectedSurface(){
        if(m_ProtectedView == null)
            return null;
        return m_ProtectedView.getHolder();
    }

    public void SetVideoAttributes(NSIWVideoSetting video_setting){
        SetVideoAttributesAN(m_ViewAN, video_setting);
    }

    /**
     * Repeating the current state returns true and changes nothing. False comes only when the wall
     * gives no surface for this ID; then no callback is registered and the field stays null.
     */
    public boolean EnableProtectedView(boolean enable){
        if(enable){
            if(m_ProtectedView != null)
                return true;
            m_ProtectedView = m_WallRender.AttachProtectedSurfaceToView(ID());
            if(m_ProtectedView == null)
                return false;
            m_ProtectedView.getHolder().addCallback(this);
        }
        else
        {
            if(m_ProtectedView == null)
                return true;
            // The callback is removed before the reference is cleared, so the holder stops
            // reporting to this object. Detaching by ID is done last.
            m_ProtectedView.getHolder().removeCallback(this);
            m_ProtectedView = null;
            m_WallRender.DeattachProtectedSurfaceFromView(ID());
        }
        return true;
    }
    public void EnableRendering(boolean enable) {
	    NSInformViewRender render =  m_WallRender.GetViewRender(m_ViewAN);
	    render.EnableRendering(enable);
    }
    public boolean isReady(){
        // Readiness is the wall's lookup of this view's ID, which is re-read from native code on
        // each call.
        return m_WallRender.isInformViewExist(ID());
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
    }
    public void surfaceCreated(SurfaceHolder holder){
    }
    public void surfaceDestroyed(SurfaceHolder holder){
    }

    /**
     * The forwarding callback reads the field only when the render fires. Passing null later
     * silences notices without unhooking the render, and each call installs a fresh forwarder.
     */
    public void SetReleaseCallback(ReleaseCallback releaseCallback){
        m_ReleaseCallback = releaseCallback;
        NSInformViewRender render =  m_WallRender.GetViewRender(m_ViewAN);
        render.SetReleaseCallback(new NSInformViewRender.ReleaseCallback(){
            public void OnViewRenderRelease(int viewid){
                if(m_ReleaseCallback != null)
                    m_ReleaseCallback.OnViewRelease(viewid);
            }
        });
    }
}
