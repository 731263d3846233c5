// Stands in for the native casting engine (libpmplayer): the receiver's conference host (its observer, the joiners' playback controllers, feature commands).
package stubs.nss.engine;

import java.util.HashMap;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMConferenceHost;
import nss.translator.PMPlayer.PMConferenceObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The observer hears ReceiverHost's senders; a joiner's pbc is the session opened when it joined. */
@Implements(value = PMConferenceHost.class, isInAndroidSdk = false)
public class ShadowPMConferenceHost {
    @Implementation
    protected long GetConferenceHostAN() {
        return EngineStandIn.newHandle();
    }

    @Implementation
    protected long AddObserverAN(long hostAN, PMConferenceObserver observer) {
        ReceiverHost.observer = observer;
        return EngineStandIn.newHandle();
    }

    @Implementation
    protected void RemoveObserverAN(long hostAN, long observerHandle) {
        ReceiverHost.observer = null;
    }

    @Implementation
    protected boolean SetRxControlBackChannel(long hostAN, boolean isSet) {
        return true;
    }

    @Implementation
    protected long GetJoinerPBC(long hostAN, String joinerID) {
        EngineStandIn.Session s = joinerID == null ? null : ReceiverHost.joiners.get(joinerID);
        return s == null ? 0 : s.pbc;
    }

    @Implementation
    protected boolean IsJoinerExistAN(long hostAN, String joinerID) {
        return joinerID != null && ReceiverHost.joiners.containsKey(joinerID);
    }

    @Implementation
    protected boolean CommandAN(long hostAN, String commandName, HashMap<String, Object> params, PMCommandHandler handler) {
        return ReceiverHost.command(commandName, params, handler);
    }
}
