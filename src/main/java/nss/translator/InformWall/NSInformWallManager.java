/*
 * Java front for a native wall manager. The constructor fetches a native handle into m_ManagerAN,
 * and most methods pass that handle into a matching native method and return its result.
 * SetInformWall wraps the app's wall in NSInformWall, registers it natively and subscribes
 * WallSurfaceEventHandler, which hands created and destroyed surfaces to the current wall render.
 * GetNewWallRender creates that render; StartWallRendering and StopWallRendering drive it before
 * the native side. GetAvailableView and GetInformViewFromHandle also bind their views to it, so
 * the render should exist before views or surfaces are used.
 */
package nss.translator.InformWall;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;

import nss.model.AppSetting;
import nss.model.NSSEvent;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.common.PMNotification;
import nss.utils.IntPtr;
import nss.utils.Logger;
import nss.utils.LongPtr;
import nss.utils.NSClassLoader;
import nss.utils.ParameterHelper;

public class NSInformWallManager {

    /**
     * Layout codes for SetWallLayout: -2 and -1 step to the next or previous layout, 0 is none,
     * and 1 to 12 name the number of views.
     */
    public enum NSIWWallLayoutType
    {
        kIWWL_Next(-2),
        kIWWL_Previous(-1),
        kIWWL_None(0),
        kIWWL_OneView(1),
        kIWWL_DualView(2),
        kIWWL_ThreeView(3),
        kIWWL_FourView(4),
        kIWWL_FiveView(5),
        kIWWL_SixView(6),
        kIWWL_SevenView(7),
        kIWWL_EightView(8),
        kIWWL_NightView(9),
        kIWWL_TenView(10),
        kIWWL_ElevenView(11),
        kIWWL_TwelveView(12);

        private final int value;

        NSIWWallLayoutType(int value) {
            this.value = value;
        }

        /**
         * Gives the int form that int-typed calls such as SetWallLayout take, e.g. kIWWL_FourView
         * gives 4.
         */
        public int getValue() {
            return value;
        }
    }

    public class NSIWRenderControlMode
    {
        public static final short kIWRC_Wait = 1;
        public static final short kIWRC_Bypass = 2;
    }

    /**
     * Format codes below 100 name video formats; 100 and above name audio formats.
     */
    public class NSIWRenderFormat
    {
        public static final short kIWRF_NoConfig = 0;
        public static final short kIWRF_platform = 1;
        public static final short kIWRF_h264 = 2;
        public static final short kIWRF_mjpeg = 3;
        public static final short kIWRF_yuv420 = 4;
        public static final short kIWRF_rgba = 5;
        public static final short kIWRF_h265 = 6;
        public static final short kIWRF_vp8 = 7;
        public static final short kIWRF_nv12 = 8;
        public static final short kIWRF_yuy2 = 9;
        public static final short kIWRF_AMediaCodecDirect = 10;
        public static final short kIWRF_NoAudio = 100;
        public static final short kIWRF_PCM = 101;
        public static final short kIWRF_AAC = 102;
    }


    /**
     * Singleton slot filled lazily by defaultInformWallManager and dropped by
     * ReleaseDefaultInformWallManager.
     */
    private static NSInformWallManager g_Manager = null;
    /**
     * Static, so every constructor call overwrites it and all instances then use the latest native
     * handle.
     */
    private static long m_ManagerAN = 0;
    private NSInformWallRender m_WallRender = null;
    private NSInformWall m_InformWall = null;

    /**
     * One handler instance per manager, so the same object is added to and removed from each wall
     * wrapper.
     */
    private NSSEvent.EventHandler m_WallSurfaceEventHandler = new WallSurfaceEventHandler();


    //static native methods
    private static native long GetInformWallManagerAN();

    //memeber native methods
    private native boolean SetInformWallAN(long handler, IInformWall iInformWall);
    private native boolean EnableAutoChangeLayoutAN(long handler, boolean enable);
    private native boolean IsAutoChangeLayoutAN(long handler);
    private native int GetCurrentLayoutAN(long handler);
    private native int SetWallLayoutAN(long handler, int nLayout, PMCommandHandler pmCommandHandler);

    /**
     * Async form: reports its outcome through the command handler instead of a return value.
     */
    private native void AcquireDisplayViewAsyncAN(long handler, int viewInformID, int nWidth, int nHeight, PMCommandHandler pmCommandHandler);

    /**
     * Sync form: native code writes the view handle into viewHandler.
     */
    private native boolean AcquireDisplayViewAN(long handler, int viewInformID, LongPtr viewHandler);
    private native int GetInformViewCountAN(long handler);
    private native boolean GetAvailableViewAN(long handler, LongPtr viewHandler);
    private native void ReleaseDisplayViewAN(long handler, int viewInformID, PMCommandHandler pmCommandHandler);
    private native int EnterFullViewModeAN(long handler, int viewInformID);
    private native int LeaveFullViewModeAN(long handler);
    private native int EnableViewAN(long handler, int viewInformID, boolean enable);
    private native boolean ChangeDisplayModeAN(long handler, int viewInformID, PMCommandHandler pmCommandHandler);
    private native boolean ChangeAppearanceAN(long handler, int viewInformID, HashMap<String, Object> appearance);
    private native NSInformViewInform GetInformViewInformAN(long handler, long HInformView);
    private native ArrayList<NSInformViewInform> GetInformViewInformListAN(long handler);
    private native void EnableStatisticsAN(long handler, boolean enable, PMNotification pmNotification);
    private native int StartWallRenderingAN(long handler, PMCommandHandler pmCommandHandler);
    private native int StopWallRenderingAN(long handler, PMCommandHandler pmCommandHandler);
    private native boolean StartAN(long handler);
    private native void StopAN(long handler);
    private native boolean AcquireDirectRenderSurfaceViewCapacityAN();
    private native void ReleaseDirectRenderSurfaceViewCapacityAN();


    public NSInformWallManager() {
        m_ManagerAN = GetInformWallManagerAN();
    }

    /**
     * Only forgets the Java reference; the next defaultInformWallManager call builds a new manager
     * and fetches the native handle again.
     */
    public static void ReleaseDefaultInformWallManager() {
        g_Manager = null;
    }

    public static NSInformWallManager defaultInformWallManager() {
        if (g_Manager != null)
            return g_Manager;

        g_Manager = new NSInformWallManager();
        return g_Manager;
    }

    /**
     * Four cases by what is held and what is given: nothing held and null given, or the same wall
     * again, are no-ops returning true. A first wall is wrapped, registered natively and
     * subscribed. A different wall or null replaces the held one.
     */
    public boolean SetInformWall(IInformWall iInformWall) {
        boolean ret;
        if (iInformWall == null && m_InformWall == null) {
            ret = true;
        } else if(iInformWall != null && m_InformWall == null) {
            m_InformWall = new NSInformWall(iInformWall);
            ret = SetInformWallAN(m_ManagerAN, m_InformWall);
            // Native rejection leaves no wall held, so a later call starts again from the
            // first-wall case.
            if (ret == false)
                m_InformWall = null;
            else
                m_InformWall.AddSurfaceEventHandler(m_WallSurfaceEventHandler);
        } else if(m_InformWall != null && m_InformWall.GetIInformWall() != iInformWall) {
            // The old inner wall's callback is cleared and the handler unsubscribed before
            // registration, so the old wall is detached even if the native call fails.
            m_InformWall.GetIInformWall().SetCallBack((InformWallCallback)null);
            m_InformWall.RemoveSurfaceEventHandler(m_WallSurfaceEventHandler);
            m_InformWall = null;
            if (iInformWall != null)
                m_InformWall = new NSInformWall(iInformWall);
            // When iInformWall is null this registers null, which detaches the wall natively;
            // success then leaves nothing to subscribe.
            ret = SetInformWallAN(m_ManagerAN, m_InformWall);
            if (ret == false)
                m_InformWall = null;
            else if (m_InformWall != null) {
                m_InformWall.AddSurfaceEventHandler(m_WallSurfaceEventHandler);
            }
        } else {
            ret = true;
        }

        return ret;
    }

    public boolean EnableAutoChangeLayout(boolean enable) {
        return EnableAutoChangeLayoutAN(m_ManagerAN, enable);
    }

    public boolean IsAutoChangeLayout() {
        return IsAutoChangeLayoutAN(m_ManagerAN);
    }

    public int GetCurrentLayout() {
        return GetCurrentLayoutAN(m_ManagerAN);
    }

    public int SetWallLayout(int nLayout, PMCommandHandler pmCommandHandler) {
        return SetWallLayoutAN(m_ManagerAN, nLayout, pmCommandHandler);
    }

    /**
     * Async overload; the result comes through pmCommandHandler.
     */
    public void AcquireDisplayView(int displayID, int nWidth, int nHeight, PMCommandHandler pmCommandHandler)  {
        AcquireDisplayViewAsyncAN(m_ManagerAN, displayID, nWidth, nHeight, pmCommandHandler);
    }

    public boolean AcquireDisplayView(int displayID, LongPtr viewHandler) {
        return AcquireDisplayViewAN(m_ManagerAN, displayID, viewHandler);
    }


    public int GetInformViewCount() {
        return GetInformViewCountAN(m_ManagerAN);
    }

    /**
     * outView is left untouched when native code has no view; otherwise the native handle is
     * wrapped in a new NSInformView bound to the current render.
     */
    public boolean GetAvailableView(ParameterHelper.Out<NSInformView> outView)  {
        LongPtr ren = new LongPtr();
        if (GetAvailableViewAN(m_ManagerAN, ren) == false) {
            return  false;
        }

        outView.set(new NSInformView(ren.Get(), m_WallRender));
        return true;
    }

    public void ReleaseDisplayView(int viewHandler, PMCommandHandler pmCommandHandler) {
        ReleaseDisplayViewAN(m_ManagerAN, viewHandler, pmCommandHandler);
    }

    public int EnterFullViewMode(int viewHandler) {
        return EnterFullViewModeAN(m_ManagerAN, viewHandler);
    }

    public int LeaveFullViewMode() {
        return LeaveFullViewModeAN(m_ManagerAN);
    }

    public int EnableView(int viewHandler, boolean enable) {
        return EnableViewAN(m_ManagerAN, viewHandler, enable);
    }

    public boolean ChangeDisplayMode(int viewHandler, PMCommandHandler pmCommandHandler) {
        return ChangeDisplayModeAN(m_ManagerAN, viewHandler, pmCommandHandler);
    }

    public boolean ChangeAppearance(int viewHandler, HashMap<String, Object> appearance) {
        return ChangeAppearanceAN(m_ManagerAN, viewHandler, appearance);
    }

    public NSInformViewInform GetInformViewInform(long HInformView) {
        return  GetInformViewInformAN(m_ManagerAN, HInformView);
    }

    /**
     * Builds a fresh wrapper on each call without asking native code whether the handle is valid.
     */
    public NSInformView GetInformViewFromHandle(long handle) {
        return new NSInformView(handle, m_WallRender);
    }

    public ArrayList<NSInformViewInform> GetInformViewInformList() {
        return GetInformViewInformListAN(m_ManagerAN);
    }

    public void EnableStatistics(boolean enable, PMNotification pmNotification) {
        EnableStatisticsAN(m_ManagerAN, enable, pmNotification);
    }

    /**
     * The render is built around whatever wall wrapper is registered at that moment, null if
     * SetInformWall has not succeeded.
     */
    public NSInformWallRender GetNewWallRender(IntPtr intPtr) {

        String ss=AppSetting.GetDefaultSetting().SOC_SDK();
        Point resolution=AppSetting.GetDefaultSetting().hdmiResolution();
         // The loaded render is chosen only when the SOC setting matches, ultra-HD is enabled and
         // either HDMI dimension exceeds 1080p, e.g. 3840x2160 qualifies since 3840>1920, while
         // 1920x1080 takes the default render.
         if(ss.equalsIgnoreCase("rtk1295_android6") && AppSetting.GetDefaultSetting().EnableUFHD() && (resolution.x>1920||resolution.y>1080))
         {
             // Realtek composer render is loaded by name for ultra-HD output
             NSClassLoader classLoader = new NSClassLoader();
             try {
                 // Loaded by class name with a constructor taking NSInformWall; any reflection or
                 // constructor failure ends in a null render.
                 Object object = classLoader.getConstructor("com.realtek.Composer.rtkComposerWallRender", NSInformWall.class).newInstance(m_InformWall);
                 m_WallRender=(NSInformWallRender) (object);

             } catch (Exception e) {
                 e.printStackTrace();
                 m_WallRender = null;
             }
         }
         else {
             m_WallRender = new NSInformWallRender(m_InformWall);
         }



       // On failure intPtr is not written and the previous m_WallRender reference has already been
       // replaced with null.
       if (m_WallRender == null) {
           Logger.OutputLog(Log.INFO, "Create wall render failed!!!");
           return null;
       }

        // The render's ID goes out through intPtr before Init runs.
        intPtr.Set(m_WallRender.m_ID);
        m_WallRender.Init();
        return m_WallRender;
    }

    /**
     * wallRenderID is not consulted; the single held render is released and cleared.
     */
    public void ReleaseWallRender(int wallRenderID) {
        // TODO: Should not assume one render instance
        if (m_WallRender != null) {
            m_WallRender.Release();
        }
        m_WallRender = null;
    }

    public boolean Start() {
        return StartAN(m_ManagerAN);
    }

    public void Stop() {
        StopAN(m_ManagerAN);
    }

    /**
     * The Java render starts first; native rendering starts only if that succeeds, and a native
     * result of 0 means success. A native failure returns false with the Java render still
     * started.
     */
    public boolean StartWallRendering(PMCommandHandler pmCommandHandler)
    {
        boolean ret = false;

        if (m_WallRender != null)
        {
            ret = m_WallRender.StartWallRendering();
            if (ret == true)
            {
                if (StartWallRenderingAN(m_ManagerAN, pmCommandHandler) == 0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Restarts only the native side, with no command handler, and returns the raw native code; the
     * Java render is not touched.
     */
    public int ResumeNativeWallRendering()
    {
        return StartWallRenderingAN(m_ManagerAN, null);
    }

    /**
     * Mirrors StartWallRendering: the Java render stops first, then the native side, where 0 means
     * success.
     */
    public boolean StopWallRendering(PMCommandHandler pmCommandHandler)
    {
        boolean ret = false;

        if (m_WallRender != null)
        {
            ret = m_WallRender.StopWallRendering();
            if (ret == true)
            {
                if (StopWallRenderingAN(m_ManagerAN, pmCommandHandler) == 0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike the other natives, these take no manager handle.
     */
    public boolean AcquireDirectRenderSurfaceViewCapacity()
    {
        return AcquireDirectRenderSurfaceViewCapacityAN();
    }

    public void ReleaseDirectRenderSurfaceViewCapacity()
    {
        ReleaseDirectRenderSurfaceViewCapacityAN();
    }

    /**
     * Receives surface events from the wall wrapper and assumes a render from GetNewWallRender is
     * in place.
     */
    public class WallSurfaceEventHandler implements NSSEvent.EventHandler {

        @Override
        public void OnEvent(Object sender, Object data) {
            // Event data is a list whose first element is the action name; surfaceCreated carries
            // holder, width, height and context at indexes 1 to 4.
            ArrayList<Object> params = (ArrayList<Object>)data;
            String action = (String)params.get(0);
            if (action.equals("surfaceCreated")) {
                SurfaceHolder holder = (SurfaceHolder)params.get(1);
                // The size arrives boxed as Integer, so the cast unboxes it.
                int w = (int)params.get(2);
                int h = (int)params.get(3);
                Context context = (Context)params.get(4);
                m_WallRender.SetRenderSurface(context, holder, w, h);
            } else if (action.equals("surfaceChanged")) {

            } else if (action.equals("surfaceDestroyed")) {
                SurfaceHolder holder = (SurfaceHolder)params.get(1);
                // Clearing the render's surface with nulls and a 0x0 size stops it drawing to the
                // destroyed holder.
                m_WallRender.SetRenderSurface(null, null, 0, 0);
            }
        }
    }
    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
