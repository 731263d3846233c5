// Stands in for the native casting engine (libpmplayer): its receiver discovery (scan, probe, domain probe).
package stubs.nss.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import nss.translator.PMPlayer.BelongingsManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Reports through "PM_Notification_Belongings_Scan_Status" on the main looper, with every key
 * PMSystem.OnBelongingsScanReport reads. Status: 0 scan started, 1 a receiver (m_DiscoveringState 1
 * found, 0 lost), 2 scan stopped, 3 domain probe started, 4 a receiver seen by the domain probe,
 * 5 domain probe stopped. The scan is continuous: every SCAN_ROUND_MS of the main looper's clock
 * (idleFor / ShadowSystemClock) it reads the receivers file again and reports each receiver, and
 * the ones gone since the last round as lost, until StopScanBelongingsAN.
 */
@Implements(value = BelongingsManager.class, isInAndroidSdk = false)
public class ShadowBelongingsManager {
    public static final String SCAN_NOTIFICATION = "PM_Notification_Belongings_Scan_Status";
    public static final long SCAN_ROUND_MS = 3000;
    /** Port and version every stand-in receiver reports (the app's login port; version 3.0 packed). */
    public static final int RECEIVER_PORT = 6618;
    public static final int RECEIVER_VERSION = 3 << 16;

    private static final Object LOCK = new Object();
    private static final Object SCAN_ROUNDS = new Object();
    private static boolean scanning;
    private static int scanId;
    private static boolean probingDomain;
    /** Receivers of the last scan round, by name@address. */
    private static Map<String, ReceiverFile.Receiver> lastRound = new LinkedHashMap<>();

    @Implementation
    protected void StartScanBelongingsAN(long handledAN) {
        final int id;
        synchronized (LOCK) {
            // A second start restarts the scan.
            scanning = true;
            id = ++scanId;
        }
        EngineStandIn.cancel(SCAN_ROUNDS);
        EngineStandIn.post(() -> {
            synchronized (LOCK) {
                if (id != scanId) {
                    return;
                }
                lastRound = new LinkedHashMap<>();
            }
            ShadowNotificationManager.deliver(SCAN_NOTIFICATION, report(0, null, 0, 0));
            scanRound(id);
        });
    }

    private static void scanRound(int id) {
        synchronized (LOCK) {
            if (!scanning || id != scanId) {
                return;
            }
        }
        long domain = ShadowPMPlayerAndroid.lanDomainHandle();
        Map<String, ReceiverFile.Receiver> now = new LinkedHashMap<>();
        for (ReceiverFile.Receiver r : ReceiverFile.read()) {
            now.put(r.key(), r);
        }
        Map<String, ReceiverFile.Receiver> before;
        synchronized (LOCK) {
            before = lastRound;
            lastRound = now;
        }
        for (ReceiverFile.Receiver r : now.values()) {
            ShadowNotificationManager.deliver(SCAN_NOTIFICATION, report(1, r, 1, domain));
        }
        for (Map.Entry<String, ReceiverFile.Receiver> gone : before.entrySet()) {
            if (!now.containsKey(gone.getKey())) {
                ShadowNotificationManager.deliver(SCAN_NOTIFICATION, report(1, gone.getValue(), 0, domain));
            }
        }
        EngineStandIn.postDelayed(() -> scanRound(id), SCAN_ROUNDS, SCAN_ROUND_MS);
    }

    @Implementation
    protected void StopScanBelongingsAN(long handledAN) {
        synchronized (LOCK) {
            if (!scanning) {
                return;
            }
            scanning = false;
            scanId++;
        }
        EngineStandIn.cancel(SCAN_ROUNDS);
        EngineStandIn.post(() -> ShadowNotificationManager.deliver(SCAN_NOTIFICATION, report(2, null, 0, 0)));
    }

    /**
     * Asks the address of the record directly: false when no receiver of the file is there. Else
     * the engine fills the record with what the receiver tells about itself (not the login code,
     * owner, address or comm way the caller set) and reports it like a scan finding (Status 1).
     */
    @Implementation
    protected boolean ProbeBelongingAN(long handleAN, long RecordAN) {
        ReceiverFile.Receiver r = ReceiverFile.find(ShadowBelongingsRecord.stringOf(RecordAN, "m_Address"));
        if (r == null) {
            return false;
        }
        HashMap<String, Object> found = report(1, r, 1, ShadowBelongingsRecord.longOf(RecordAN, "DomainHandle"));
        for (String key : new String[] {"m_Name", "m_Attr", "m_SupportedFeatures", "m_Port", "m_Version",
                "m_UID", "m_MAC", "m_DeviceType", "m_Options"}) {
            ShadowBelongingsRecord.put(RecordAN, key, found.get(key));
        }
        EngineStandIn.post(() -> ShadowNotificationManager.deliver(SCAN_NOTIFICATION, found));
        return true;
    }

    /** One sweep of the LAN domain: Status 3, then a Status 4 report per receiver. */
    @Implementation
    protected boolean StartProbeDomainAN(long handledAN, long domainHandle) {
        if (domainHandle == 0) {
            return false;
        }
        synchronized (LOCK) {
            probingDomain = true;
        }
        List<ReceiverFile.Receiver> receivers = new ArrayList<>(ReceiverFile.read());
        EngineStandIn.post(() -> {
            ShadowNotificationManager.deliver(SCAN_NOTIFICATION, report(3, null, 0, 0));
            for (ReceiverFile.Receiver r : receivers) {
                ShadowNotificationManager.deliver(SCAN_NOTIFICATION, report(4, r, 1, domainHandle));
            }
        });
        return true;
    }

    @Implementation
    protected void StopProbeDomainAN(long handledAN, long domainHandle) {
        synchronized (LOCK) {
            if (!probingDomain) {
                return;
            }
            probingDomain = false;
        }
        EngineStandIn.post(() -> ShadowNotificationManager.deliver(SCAN_NOTIFICATION, report(5, null, 0, 0)));
    }

    /** A scan report; with a receiver it carries every key PMSystem reads (a missing one would NPE). */
    static HashMap<String, Object> report(int status, ReceiverFile.Receiver r, int discoveringState, long domainHandle) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("Status", status);
        if (r == null) {
            return m;
        }
        m.put("m_SupportedFeatures", r.supportedFeatures);
        m.put("m_WantedFeature", 0);
        m.put("m_Name", r.name);
        m.put("m_Password", ""); // a receiver never tells its login code
        m.put("m_Address", r.address);
        m.put("m_Options", "");
        m.put("m_Port", RECEIVER_PORT);
        m.put("m_DeviceType", 0);
        m.put("m_DiscoveringState", discoveringState);
        m.put("m_CommWay", r.commWay);
        m.put("m_Attr", r.attr);
        m.put("m_UID", "stub-" + r.address);
        m.put("m_MAC", fakeMac(r.address));
        m.put("jid", "");
        m.put("serverType", "");
        m.put("xmppSupport", Boolean.FALSE);
        m.put("xfOptions", 0);
        m.put("wanIP", 0);
        m.put("wanAuthPort", 0);
        m.put("wanAudioPort", 0);
        m.put("wanVideoPort", 0);
        m.put("DomainHandle", Long.valueOf(domainHandle));
        m.put("m_Version", RECEIVER_VERSION);
        return m;
    }

    /** A locally administered MAC (02:...) built from the address, so each receiver has its own. */
    private static String fakeMac(String address) {
        int h = address.hashCode();
        return String.format("02:00:%02x:%02x:%02x:%02x", (h >>> 24) & 0xff, (h >>> 16) & 0xff, (h >>> 8) & 0xff, h & 0xff);
    }

    /** Whether a scan is running (started and not stopped). */
    public static boolean isScanning() {
        synchronized (LOCK) {
            return scanning;
        }
    }

    static void reset() {
        synchronized (LOCK) {
            scanning = false;
            probingDomain = false;
            scanId++;
            lastRound = new LinkedHashMap<>();
        }
    }
}
