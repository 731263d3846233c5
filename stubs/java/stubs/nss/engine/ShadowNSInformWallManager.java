// Stands in for the native casting engine (libpmplayer): the wall manager (the Java wall it reports to, its views, wall rendering), on a receiver and for the sender's remote desktop.
package stubs.nss.engine;

import java.util.ArrayList;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.NSInformViewInform;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.InformWall.NSInformWallRender;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.utils.IntPtr;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Views are handed out by ReceiverHost, which tells the wall (ViewAcquired / ViewRelease). A wall
 * that is set gets a callback handle, and the first one has the Java side build the wall render
 * (GetNewWallRender), which the engine keeps.
 */
@Implements(value = NSInformWallManager.class, isInAndroidSdk = false)
public class ShadowNSInformWallManager {
    private static volatile NSInformWallRender wallRender;

    @RealObject private NSInformWallManager realManager;

    @Implementation
    protected static long GetInformWallManagerAN() {
        return EngineStandIn.newHandle();
    }

    @Implementation
    protected boolean SetInformWallAN(long handler, IInformWall iInformWall) {
        ReceiverHost.wall = iInformWall;
        if (iInformWall != null) {
            iInformWall.SetCallBack(EngineStandIn.newHandle());
            if (wallRender == null) {
                wallRender = realManager.GetNewWallRender(new IntPtr());
            }
        }
        return true;
    }

    @Implementation
    protected boolean EnableAutoChangeLayoutAN(long handler, boolean enable) {
        return true;
    }

    @Implementation
    protected int GetCurrentLayoutAN(long handler) {
        return ReceiverHost.layout;
    }

    @Implementation
    protected boolean StartAN(long handler) {
        return true;
    }

    @Implementation
    protected void AcquireDisplayViewAsyncAN(long handler, int viewInformID, int nWidth, int nHeight, PMCommandHandler pmCommandHandler) {
        EngineStandIn.engineThread("acquire-view", () -> ReceiverHost.acquireView(pmCommandHandler));
    }

    @Implementation
    protected NSInformViewInform GetInformViewInformAN(long handler, long HInformView) {
        return ReceiverHost.view(HInformView);
    }

    @Implementation
    protected ArrayList<NSInformViewInform> GetInformViewInformListAN(long handler) {
        ArrayList<NSInformViewInform> list = new ArrayList<>();
        synchronized (ReceiverHost.views) {
            list.addAll(ReceiverHost.views.values());
        }
        return list;
    }

    @Implementation
    protected int GetInformViewCountAN(long handler) {
        synchronized (ReceiverHost.views) {
            return ReceiverHost.views.size();
        }
    }

    @Implementation
    protected void ReleaseDisplayViewAN(long handler, int viewInformID, PMCommandHandler pmCommandHandler) {
        EngineStandIn.engineThread("release-view", () -> ReceiverHost.releaseView(viewInformID, pmCommandHandler));
    }

    /** The wall render the Java side built for the wall, or null. */
    public static NSInformWallRender wallRender() {
        return wallRender;
    }

    static void reset() {
        wallRender = null;
    }
}
