/*
 * Implements the wall callback by passing each size change to native code together with the stored
 * native handle.
 */
package nss.translator.InformWall;

import android.graphics.Rect;

public class InformWallCallback implements IInformWall.Callback{
    private long m_CallbackAN;
    public InformWallCallback(long callbackAN) {
        m_CallbackAN = callbackAN;
    }

    @Override
    public void WallSizeChanged(Rect wallSize) {
        WallSizeChangedAN(m_CallbackAN, wallSize);
    }
    /**
     * The handle is passed back unchanged so the native side can find its own callback target.
     */
    private native void WallSizeChangedAN(long callbackAN, Rect wallSize);
}
