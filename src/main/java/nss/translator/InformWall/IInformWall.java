/*
 * Contract between the translator and a video wall that hosts surfaces per view ID. It covers
 * callbacks, surface attach and detach, surface-view claims and view lifecycle notifications.
 */
package nss.translator.InformWall;

import android.graphics.Rect;

import nss.model.NSSEvent;

public interface IInformWall {
    /**
     * Receives the wall's new rectangle whenever its size changes.
     */
    interface Callback{
        void WallSizeChanged(Rect wallSize);
    }


    void SetCallBack(InformWallCallback callback);
    /**
     * Overload taking a raw handle, matching the long that InformWallCallback wraps for native
     * code.
     */
    void SetCallBack(long callback);
    void AddSurfaceEventHandler(NSSEvent.EventHandler eventHandler);
    void RemoveSurfaceEventHandler(NSSEvent.EventHandler eventHandler);

    /**
     * The defaults report no widescreen expectation and no parking support, with ParkSurfaceOfView
     * returning null and ReleaseParkedSurface doing nothing.
     */
    default boolean ExpectsWidescreenSource() {
        return false;
    }
    default Object ParkSurfaceOfView(int viewId) {
        return null;
    }
    default void ReleaseParkedSurface(Object surfaceObj) {
    }
    Object AttachSurfaceToView(int viewId);
    Object AttachProtectedSurfaceToView(int surfaceWidth);
    void DeattachSurfaceFromView(int viewId);
    void DeattachProtectedSurfaceFromView(int viewId);
    boolean isInformViewExist(int viewId);
    Rect GetWallRect();
    int GetWallWindowHandle();
    boolean IsSurfaceViewPoolValid();
    /**
     * Claims follow a sequence of try to claim, then bind with a surface size, then release with a
     * reason.
     */
    boolean TryClaimSurfaceView(Object claim);
    boolean BindSurfaceViewClaim(Object claim, int surfaceWxH);
    void ReleaseSurfaceViewClaim(Object claim, String reason);



    void ViewAcquired(NSInformViewInform view);
    void ViewAppearanceChanged(NSInformViewInform view);
    void ViewRelease(NSInformViewInform view);
    void LayoutDidChanged(int layout);


}
