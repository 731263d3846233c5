package mirror;

import android.content.Context;

import nss.model.NSSFeature;
import nss.model.NSSScreenMirror;
import nss.model.NSSServer;
import nss.translator.PMPlayer.BelongingsRecord;

/**
 * An {@link NSSServer} logged in with a given ID, together with a multicast
 * {@link NSSScreenMirror}.
 */
public final class ScreenMirrorSession {
    public final NSSServer server = new NSSServer(null);
    public final NSSScreenMirror screenMirror;

    public BelongingsRecord belongings;
    /**
     * volatile so a change written by one thread is visible to others without locking.
     */
    public volatile boolean active;

    public ScreenMirrorSession(Context context, String loginId) {
        server.setLoginID(loginId);
        screenMirror = new NSSScreenMirror(context, NSSFeature.FeatureID.kNSSServer_Feature_ScreenMirrorMulticast);
    }
}
