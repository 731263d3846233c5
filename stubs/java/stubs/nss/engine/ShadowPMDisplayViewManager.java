// Stands in for the native casting engine (libpmplayer): the display-view manager (its mode and the Java view controller), and playing a receiver's desktop into a view of the sender's wall.
package stubs.nss.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewRender;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.InformWall.NSInformWallRender;
import nss.translator.InformWall.NSVideoSurface;
import nss.translator.InformWall.NSVideoSurface_AndroidSurface;
import nss.translator.PMPlayer.PMDefs;
import nss.translator.PMPlayer.PMDisplayViewManager;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.common.PMOperation;
import nss.translator.common.PMOperationExecutor;
import nss.utils.LongPtr;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A connect that plays (PBC_MultiMode, see play) asks the view controller for the record's
 * PM_Display_DisplayViewID, decodes into the view (the wall's own SurfaceView for the view when
 * its pool is valid, else the video surface of the view's render in the wall render, once the wall
 * has a surface) and hands a "PMDT_OP_SendHIDEvent" operation to the "GUIHIDExecutor" executors;
 * the disconnect gives the view back (ReleaseDisplayView). Nothing is decoded: the picture stays
 * as the renders leave it.
 */
@Implements(value = PMDisplayViewManager.class, isInAndroidSdk = false)
public class ShadowPMDisplayViewManager {
    public static final String HID_OPERATION = "PMDT_OP_SendHIDEvent";
    public static final String HID_EXECUTOR = "GUIHIDExecutor";
    /** The receiver's desktop stream. */
    private static final int STREAM_WIDTH = 1920;
    private static final int STREAM_HEIGHT = 1080;
    private static final int STREAM_FORMAT = NSInformWallManager.NSIWRenderFormat.kIWRF_h264;

    /** pbc -> the view it plays into */
    private static final Map<Long, Playback> playing = new ConcurrentHashMap<>();

    private int mode = -1;

    private static final class Playback {
        final int viewId;
        final boolean attached;

        Playback(int viewId, boolean attached) {
            this.viewId = viewId;
            this.attached = attached;
        }
    }

    @Implementation
    protected long GetDisplayViewManagerAN() {
        return EngineStandIn.newHandle();
    }

    @Implementation
    protected boolean SetDisplayMode(long managerAN, int mode) {
        this.mode = mode;
        return true;
    }

    @Implementation
    protected int GetDisplayMode(long managerAN) {
        return mode;
    }

    @Implementation
    protected long SetDisplayViewController(long managerAN, PMGUIDisplayViewController viewController) {
        ReceiverHost.viewController = viewController;
        return EngineStandIn.newHandle();
    }

    @Implementation
    protected void UnsetDisplayViewController(long managerAN, long viewControllerHandle) {
        ReceiverHost.viewController = null;
    }

    /**
     * The playing half of a connect of session pbc with the record's play arguments: 0, or
     * kPMSError_OtherError when the controller has no view for the wanted id. The view's render is
     * made at once; the decoder waits (on an engine thread, up to 10 s) for the wall render to have
     * a surface, as it can only decode into a view whose render is ready (see startDecoding).
     */
    static int play(long pbc, HashMap<String, Object> playArgs) {
        PMGUIDisplayViewController c = ReceiverHost.viewController;
        Object id = playArgs == null ? null : playArgs.get("PM_Display_DisplayViewID");
        LongPtr handle = new LongPtr();
        if (c == null || !(id instanceof Integer) || !c.AcquireDisplayView((Integer) id, handle)) {
            return PMDefs.PMPlayerError.kPMSError_OtherError;
        }
        int viewId = (Integer) id;
        IInformWall wall = ReceiverHost.wall;
        boolean attached = wall != null && wall.IsSurfaceViewPoolValid() && wall.AttachSurfaceToView(viewId) != null;
        Playback p = new Playback(viewId, attached);
        playing.put(pbc, p);
        NSInformWallRender wallRender = ShadowNSInformWallManager.wallRender();
        if (!attached && wallRender != null) {
            // The view's render is made now; the decoder starts once the wall has its surface.
            wallRender.GetViewRender(handle.Get());
            EngineStandIn.engineThread("decoder", () -> {
                for (int i = 0; i < 100 && playing.get(pbc) == p; i++) {
                    if (wallRender.IsReadyForRendering()) {
                        startDecoding(wallRender, handle.Get());
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
        }
        PMOperation hid = new PMOperation(ShadowPMOperation.create(HID_OPERATION));
        for (PMOperationExecutor executor : ShadowPMOperationManager.executors(HID_EXECUTOR)) {
            executor.SetOperation(hid, 0);
        }
        return 0;
    }

    /**
     * The stream's attributes go to the view's render (which makes its surface), the render is
     * activated, and the decoder takes the render's video surface (giving it a native handle).
     * Under Robolectric the render's surface stays unmade (EGL reports no current context).
     */
    private static void startDecoding(NSInformWallRender wallRender, long viewHandle) {
        NSInformViewRender render = wallRender.GetViewRender(viewHandle);
        NSInformViewRender.VideoSetting setting = render.new VideoSetting();
        setting.Width = STREAM_WIDTH;
        setting.Height = STREAM_HEIGHT;
        setting.Format = STREAM_FORMAT;
        setting.AudioFormat = NSInformWallManager.NSIWRenderFormat.kIWRF_NoAudio;
        render.SetVideoAttributes(setting);
        render.Activate(true);
        NSVideoSurface surface = render.GetVideoSurface();
        if (surface instanceof NSVideoSurface_AndroidSurface && ((NSVideoSurface_AndroidSurface) surface).GetSurface() != null) {
            ((NSVideoSurface_AndroidSurface) surface).setNativeHandle(EngineStandIn.newHandle());
        }
    }

    /** The stopping half of a disconnect: the view goes back to the controller. */
    static void stop(long pbc) {
        Playback p = playing.remove(pbc);
        if (p == null) {
            return;
        }
        for (PMOperationExecutor executor : ShadowPMOperationManager.executors(HID_EXECUTOR)) {
            executor.RemoveOperation(0);
        }
        IInformWall wall = ReceiverHost.wall;
        if (p.attached && wall != null) {
            wall.DeattachSurfaceFromView(p.viewId);
        }
        PMGUIDisplayViewController c = ReceiverHost.viewController;
        if (c != null) {
            try {
                c.ReleaseDisplayView(p.viewId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The number of connects playing into a view now. */
    public static int playingCount() {
        return playing.size();
    }

    static void reset() {
        playing.clear();
    }
}
