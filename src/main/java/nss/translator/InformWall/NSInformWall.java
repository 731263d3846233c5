/*
 * Wraps an app-supplied IInformWall and forwards every interface call to it unchanged, except
 * callback registration. The manager creates this wrapper in SetInformWall, registers it with
 * native code and subscribes its surface event handler through it. A native callback arrives as a
 * long, and SetCallBack(long) turns it into an InformWallCallback installed on the inner wall. The
 * manager later uses GetIInformWall to tell whether a newly offered wall is the one already
 * wrapped.
 */
package nss.translator.InformWall;

import android.graphics.Rect;

import nss.model.NSSEvent;

public class NSInformWall implements IInformWall {

    /**
     * Target of every forwarded call; set once by the constructor and never replaced, so one
     * wrapper always serves one inner wall.
     */
    private IInformWall m_InformWall = null;
    /**
     * The wrapper's own reference to the callback currently installed on the inner wall; replaced
     * on each nonzero SetCallBack and cleared on zero.
     */
    private InformWallCallback m_Callback = null;


    /**
     * No null check here; the manager only constructs this with a non-null wall.
     */
    public NSInformWall(IInformWall inFormWall) {
        m_InformWall = inFormWall;
    }
    /**
     * Returns the wrapped object itself, so the manager can compare it by identity with a wall it
     * is given.
     */
    public IInformWall GetIInformWall() {
        return m_InformWall;
    }

    @Override
    public void SetCallBack(long cb) {
        // A zero value means no callback: the inner wall is told to drop its callback and the
        // local reference is cleared too.
        if (cb == 0) {
            m_InformWall.SetCallBack(null);
            m_Callback =  null;
        } else {
            // Each nonzero value builds a fresh InformWallCallback, which replaces the previous
            // one on both this wrapper and the inner wall.
            m_Callback = new InformWallCallback(cb);
            m_InformWall.SetCallBack(m_Callback);
        }
    }

    @Override
    public void ViewAcquired(NSInformViewInform viewInform) {
        m_InformWall.ViewAcquired(viewInform);
    }

    @Override
    public void ViewRelease(NSInformViewInform viewInform) {
        m_InformWall.ViewRelease(viewInform);
    }

    @Override
    public void ViewAppearanceChanged(NSInformViewInform viewInform) {
        m_InformWall.ViewAppearanceChanged(viewInform);
    }

    @Override
    public void LayoutDidChanged(int nLayout) {
        m_InformWall.LayoutDidChanged(nLayout);
    }

    @Override
    public void SetCallBack(InformWallCallback informWallCallback) {

    }

    @Override
    public boolean ExpectsWidescreenSource() {
        return m_InformWall.ExpectsWidescreenSource();
    }

    @Override
    public Rect GetWallRect() {
        return m_InformWall.GetWallRect();
    }

    @Override
    public boolean isInformViewExist(int informViewID) {
        return m_InformWall.isInformViewExist(informViewID);
    }

    @Override
    public int GetWallWindowHandle() {
        return m_InformWall.GetWallWindowHandle();
    }

    /**
     * Returns whatever object the inner wall produces for the view ID; the wrapper adds no
     * handling.
     */
    @Override
    public Object AttachSurfaceToView(int informViewID) {
        return m_InformWall.AttachSurfaceToView(informViewID);
    }

    @Override
    public void DeattachSurfaceFromView(int informViewID) {
        m_InformWall.DeattachSurfaceFromView(informViewID);
    }

    @Override
    public Object AttachProtectedSurfaceToView(int informViewID) {
        return m_InformWall.AttachProtectedSurfaceToView(informViewID);
    }

    @Override
    public void DeattachProtectedSurfaceFromView(int informViewID) {
        m_InformWall.DeattachProtectedSurfaceFromView(informViewID);
    }

    /**
     * The claim object is passed through untouched; the same object is later given to
     * BindSurfaceViewClaim or ReleaseSurfaceViewClaim.
     */
    @Override
    public boolean TryClaimSurfaceView(Object claimPtr) {
        return m_InformWall.TryClaimSurfaceView(claimPtr);
    }

    @Override
    public void ReleaseSurfaceViewClaim(Object claimPtr, String s) {
        m_InformWall.ReleaseSurfaceViewClaim(claimPtr, s);
    }

    @Override
    public boolean IsSurfaceViewPoolValid() {
        return m_InformWall.IsSurfaceViewPoolValid();
    }

    @Override
    public boolean BindSurfaceViewClaim(Object claimPtr, int informViewID) {
        return m_InformWall.BindSurfaceViewClaim(claimPtr, informViewID);
    }

    @Override
    public void AddSurfaceEventHandler(NSSEvent.EventHandler handler) {
        m_InformWall.AddSurfaceEventHandler(handler);
    }

    @Override
    public void RemoveSurfaceEventHandler(NSSEvent.EventHandler handler) {
        m_InformWall.RemoveSurfaceEventHandler(handler);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
