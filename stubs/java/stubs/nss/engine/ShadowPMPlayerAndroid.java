// Stands in for the native casting engine (libpmplayer): the player instance, host name, LAN domain and login.
package stubs.nss.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nss.translator.PMPlayer.PMDefs;
import nss.translator.PMPlayer.PMPlayerAndroid;
import nss.utils.IntPtr;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * CreatePMPlayerAN gives a player with its belongings and command manager; loginDomain reports the
 * LAN domain up (PM_Notification_Domain_Status_Changed {STATE 1, DOMAINHANDLE}) before it returns;
 * ConnectAN logs in to the receiver of the receivers file at the record's address; with option
 * PBC_MultiMode it also plays the receiver's desktop (ShadowPMDisplayViewManager.play).
 */
@Implements(value = PMPlayerAndroid.class, isInAndroidSdk = false)
public class ShadowPMPlayerAndroid {
    public static final String DOMAIN_NOTIFICATION = "PM_Notification_Domain_Status_Changed";
    public static final String LAN_DOMAIN = "LiveDomain_Lan";
    /** ConnectAN's code when no receiver answers at the record's address (kPMSError_PeerUnreachable). */
    public static final int ERROR_PEER_UNREACHABLE = PMDefs.PMPlayerError.kPMSError_PeerUnreachable;
    /** ConnectAN's code when the login code is wrong (kPMSError_AuthenticationFailed). */
    public static final int ERROR_AUTHENTICATION_FAILED = PMDefs.PMPlayerError.kPMSError_AuthenticationFailed;

    private static volatile long player;
    private static volatile long belongingsManager;
    private static volatile long commandManager;
    private static volatile String hostName;
    private static final Map<String, Long> domains = new ConcurrentHashMap<>();

    @Implementation
    protected static long CreatePMPlayerAN() {
        belongingsManager = EngineStandIn.newHandle();
        commandManager = EngineStandIn.newHandle();
        player = EngineStandIn.newHandle();
        return player;
    }

    @Implementation
    protected long GetBelongingsManagerAN(long playerAN) {
        return playerAN == 0 ? 0 : belongingsManager;
    }

    @Implementation
    protected long GetCommandManagerAN(long playerAN) {
        return playerAN == 0 ? 0 : commandManager;
    }

    @Implementation
    protected static void setHostName(String name, String serialNumber) {
        hostName = name;
    }

    @Implementation
    protected static void updateHostName(String name) {
        hostName = name;
    }

    /** The LAN domain needs no round trip: its status reaches the observers before this returns. */
    @Implementation
    protected void loginDomain(long playerAN, String domainName, String domainPassword, String userExtra, String userName) {
        if (playerAN == 0 || domainName == null) {
            return;
        }
        long handle = domains.computeIfAbsent(domainName, n -> EngineStandIn.newHandle());
        HashMap<String, Object> status = new HashMap<>();
        status.put("STATE", 1);
        status.put("DOMAINHANDLE", Long.valueOf(handle));
        ShadowNotificationManager.deliver(DOMAIN_NOTIFICATION, status);
    }

    /**
     * Returns 0 and writes the PMPlaybackController handle to error (Connect wraps error.Get()), or
     * returns ERROR_PEER_UNREACHABLE / ERROR_AUTHENTICATION_FAILED and writes nothing.
     */
    @Implementation
    protected int ConnectAN(long playerAN, long beltRecordAN, String option, IntPtr error) {
        ReceiverFile.Receiver r = ReceiverFile.find(ShadowBelongingsRecord.stringOf(beltRecordAN, "m_Address"));
        if (playerAN == 0 || r == null) {
            return ERROR_PEER_UNREACHABLE;
        }
        if (r.loginCode != null && !r.loginCode.equals(ShadowBelongingsRecord.stringOf(beltRecordAN, "m_Password"))) {
            return ERROR_AUTHENTICATION_FAILED;
        }
        EngineStandIn.Session s = EngineStandIn.openSession(r);
        int played = "PBC_MultiMode".equals(option) ? ShadowPMDisplayViewManager.play(s.pbc, ShadowBelongingsRecord.mapOf(beltRecordAN, "m_PlayArgs")) : 0;
        if (played != 0) {
            EngineStandIn.closeSession(s.pbc);
            return played;
        }
        error.Set(s.pbc);
        return 0;
    }

    @Implementation
    protected void DisconnectAN(long playerAN, long playbackControllerAN) {
        ShadowPMDisplayViewManager.stop(playbackControllerAN);
        EngineStandIn.closeSession(playbackControllerAN);
    }

    /** The host name the engine was given (setHostName / updateHostName), or null. */
    public static String hostName() {
        return hostName;
    }

    /** The handle of the LAN domain once loginDomain ran, else 0. */
    public static long lanDomainHandle() {
        Long h = domains.get(LAN_DOMAIN);
        return h == null ? 0 : h;
    }

    static void reset() {
        player = 0;
        belongingsManager = 0;
        commandManager = 0;
        hostName = null;
        domains.clear();
    }
}
