/*
 * Tracks the IPv4 addresses of Wi-Fi, Ethernet, p2p and usb interfaces and classifies the device's
 * connection as hotspot, Wi-Fi, Ethernet or none. Two ConnectivityManager callbacks and a one-off
 * interface scan keep ifaceMap in step, and they notify registered listeners when an IP is gained,
 * lost or its interface vanishes. Separately, the CheckNetworkStatus_* methods poll the platform
 * and write m_NetworkState and the name fields. getRouterName, computeLocalIpAddress and the
 * hotspot-state fallbacks read those fields, so the checks must run first for the results to be
 * current. When called on the main thread, getLocalIpAddress passes the lookup to one daemon
 * worker, waits a bounded time, and otherwise falls back to the last known address.
 */
package nss.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import nss.HDMI.ThreadLogger;
import nss.Vendor.SdkWrapper;
import nss.Vendor.SdkWrapperJectorFme6511T982;
import nss.utils.Logger;
import nss.utils.SystemInspector;

/**
 * {@link Network} watcher. Registers two
 * {@link ConnectivityManager.NetworkCallback}s (WiFi + Ethernet) and tracks
 * the IPv4 address of each interface.
 *
 * <p>Threading: callbacks arrive on a system Binder thread. State is kept in
 * {@link ConcurrentHashMap}s.
 *
 * <p>Also holds the current network state
 * ({@link #getNetworkStatus}, {@link #getLocalIpAddress}, …).
 */
public class NetworkMonitor {

    static final String TAG = "NetworkMonitor";

    /**
     * Listeners run synchronously on whichever thread detected the change: the network-callback
     * thread for callback events, or the caller of start() for scan events. A slow listener
     * therefore delays every later listener and the next callback.
     */
    public interface Listener {
        /** IP is up for a tracked interface (new or changed). */
        void onIpAvailable(String iface, IfaceType type, String ip);
        /** IP removed but interface still exists. */
        void onIpLost(String iface, IfaceType type);
        /** Interface gone entirely. */
        void onInterfaceGone(String iface, IfaceType type);
    }

    public enum IfaceType { ETHERNET, WIFI, OTHER }

    /**
     * Callbacks and the scan replace an entry with a new object instead of mutating it, so readers
     * of ifaceMap never see a half-updated ip/network pair. The network field is null for entries
     * created by scanAllInterfaces.
     */
    public static class IfaceState {
        final IfaceType type;
        String ip;
        Network network;
        public IfaceState(IfaceType type, String ip, Network network) {
            this.type = type; this.ip = ip; this.network = network;
        }
    }

    /**
     * Holds the most recent address computed by a lookup, including multi-line or default values.
     * cachedLocalIpAddress returns it when a main-thread query cannot finish in time.
     */
    public static final class IpSnapshot {
        final String address;
        final long updatedAtMs;

        public IpSnapshot(String address) {
            this.address = address;
            this.updatedAtMs = SystemClock.elapsedRealtime();
        }

    }

    /**
     * Longest time the main thread blocks waiting for an outstanding query, counted from when that
     * query was first requested, not from the current call.
     */
    private static final long IP_QUERY_BUDGET_MS = 250L;
    /**
     * Once a query has been outstanding this long, cachedLocalIpAddress is no longer used and the
     * fixed default address is returned instead.
     */
    private static final long IP_QUERY_STALE_MS = 10000L;

    /**
     * One pending local-IP lookup. Its FutureTask runs on the worker thread and stores the result
     * in m_LastKnownIp as a side effect. The three flags make each kind of warning log at most
     * once per query, however often the main thread polls it.
     */
    public final class IpQuery {
        final long requestedAtMs = SystemClock.elapsedRealtime();
        final FutureTask<String> result = new FutureTask<String>(() -> rememberLocalIpAddress(computeLocalIpAddress()));
        boolean stuckWarned;
        boolean timeoutWarned;
        boolean staleDefaultWarned;

        private IpQuery() {}
    }

    /**
     * Only some values are assigned in this class: kNS_NotConnect, kNS_WIFI, kNS_STATION and the
     * three hotspot states. The hotspot states are preserved by the Ethernet and Wi-Fi checks when
     * those checks find no connection.
     */
    public enum NetwordState {
        kNS_NotConnect,
        kNS_WIFI,
        kNS_LAN,
        kNS_STATION,
        kNS_NSS,
        kNS_WIFI_HOTSPOT,
        kNS_WIFI_HOTSPOT_WITH_STATION,
        kNS_WIFI_HOTSPOT_WITH_WIFI
    }

    private final Context context;
    private final ConnectivityManager cm;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by interface name. Entries come from onLinkPropertiesChanged and from
     * scanAllInterfaces. stop() clears it without notifying listeners.
     */
    private final Map<String, IfaceState> ifaceMap = new ConcurrentHashMap<>();    // iface → state
    /**
     * Filled only by onLinkPropertiesChanged, so onLost can map a Network back to its interface. A
     * Network never seen there is ignored by onLost.
     */
    private final Map<Network, String> networkToIface = new ConcurrentHashMap<>(); // Network → iface

    private NetworkCallback wifiCallback;
    private NetworkCallback ethernetCallback;

    /**
     * Set after the first reflective getWifiApConfiguration failure. After that, every call
     * returns null without trying again, for the object's lifetime.
     */
    private boolean m_bNoWifiApConfig = false;
    /**
     * The latest query handed from the main thread to the worker. A new query replaces it only
     * when none exists or the previous one is done.
     */
    private final AtomicReference<IpQuery> m_IpQuery = new AtomicReference<>();
    private final AtomicReference<Thread> m_IpWorker = new AtomicReference<>();
    private volatile boolean m_IpWorkerStopped;
    private volatile IpSnapshot m_LastKnownIp;

    // ── Latest network state ──
    private volatile NetwordState m_NetworkState = NetwordState.kNS_NotConnect;
    /**
     * Name written by whichever check ran last: the hotspot SSID, the Ethernet extra info, or the
     * Wi-Fi SSID (possibly wrapped in quotes).
     */
    private String m_ExtraInfo = "";
    private String m_ExtraInfo_SoftAP = "";
    private String m_ExtraInfo_Ethernet = "";
    /**
     * Frequency in MHz of the connected Wi-Fi network, from WifiInfo, recorded by
     * CheckNetworkStatus_WiFi.
     */
    private int m_Frequency = 0;

    public NetworkMonitor(Context appContext) {
        this.context = appContext.getApplicationContext();
        this.cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // m_IpWorkerStopped starts false, so the worker thread already exists after construction,
        // before start() is called.
        ensureIpWorker();
    }

    // ────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ────────────────────────────────────────────────────────────────────

    /** Register callbacks and scan the current interfaces. */
    public void start() {
        // Clears the stop flag before ensureIpWorker, which returns without doing anything while
        // the flag is set. A worker still parked from before stop() is unparked and keeps running
        // instead of a second one being created.
        m_IpWorkerStopped = false;
        ensureIpWorker();
        registerCallback(NetworkCapabilities.TRANSPORT_WIFI,     IfaceType.WIFI);
        registerCallback(NetworkCapabilities.TRANSPORT_ETHERNET, IfaceType.ETHERNET);
        // Registration reports only future changes, so the scan seeds ifaceMap with interfaces
        // that already have an address.
        scanAllInterfaces();
    }

    /** Unregister callbacks. */
    public void stop() {
        // The flag must be set before unparking, so the woken worker sees it, leaves its loop and
        // clears m_IpWorker.
        m_IpWorkerStopped = true;
        LockSupport.unpark(m_IpWorker.get());
        safeUnregisterCallback(wifiCallback);
        safeUnregisterCallback(ethernetCallback);
        wifiCallback     = null;
        ethernetCallback = null;
        // Maps are cleared silently: listeners get no onInterfaceGone for interfaces that were
        // tracked at stop time.
        ifaceMap.clear();
        networkToIface.clear();
    }

    public void AddListener(Listener l)    { if (l != null) listeners.add(l); }
    public void RemoveListener(Listener l) { listeners.remove(l); }

    // ────────────────────────────────────────────────────────────────────
    // Query
    // ────────────────────────────────────────────────────────────────────

    /** IP for an iface, or null if absent. */
    public String currentIp(String iface)     { IfaceState s = ifaceMap.get(iface); return s != null ? s.ip : null; }

    /** Snapshot {iface → ip} for interfaces that currently have an IP. */
    public Map<String, String> currentSnapshot() {
        // Copies into a new map, so the caller's result does not change with later callbacks.
        // Interfaces whose IP was lost (ip null) are left out.
        ConcurrentHashMap<String, String> out = new ConcurrentHashMap<>();
        for (Map.Entry<String, IfaceState> e : ifaceMap.entrySet()) {
            if (e.getValue().ip != null) out.put(e.getKey(), e.getValue().ip);
        }
        return out;
    }

    // ────────────────────────────────────────────────────────────────────
    // Implementation
    // ────────────────────────────────────────────────────────────────────

    private void registerCallback(int transport, IfaceType type) {
        // Requests are filtered by transport type only, so the callback follows every network of
        // that transport.
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(transport).build();

        NetworkCallback callback = new NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "[" + type + "] network available: " + network);
                // Don't have IP yet — wait for onLinkPropertiesChanged
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
                String iface = lp.getInterfaceName();
                if (iface == null) return;

                // Recorded before any IP check, so onLost can resolve the interface even if it
                // never obtained an IPv4 address.
                networkToIface.put(network, iface);

                String newIp = extractIpv4(lp);
                IfaceState old = ifaceMap.get(iface);

                if (newIp != null) {
                    boolean ipChanged = (old == null || !newIp.equals(old.ip));
                    ifaceMap.put(iface, new IfaceState(type, newIp, network));

                    if (ipChanged) {
                        Log.i(TAG, "[" + type + "] " + iface + " ip=" + newIp
                                + (old == null ? " (new)" : " (changed from " + old.ip + ")"));
                        for (Listener l : listeners) l.onIpAvailable(iface, type, newIp);
                    }
                } else if (old != null && old.ip != null) {
                    // Had IP → now lost
                    ifaceMap.put(iface, new IfaceState(type, null, network));
                    Log.i(TAG, "[" + type + "] " + iface + " lost IP");
                    for (Listener l : listeners) l.onIpLost(iface, type);
                }
                // If old had no IP and newIp is null — no-op (no IP transition to fire on)
            }

            @Override
            public void onLost(Network network) {
                // remove, not get, so a repeated onLost for the same Network finds nothing and
                // notifies no one a second time.
                String iface = networkToIface.remove(network);
                if (iface == null) return;
                IfaceState old = ifaceMap.remove(iface);
                Log.i(TAG, "[" + type + "] " + iface + " gone");
                // The type stored in ifaceMap is preferred. If no state was stored, the transport
                // this callback was registered for is used.
                for (Listener l : listeners) l.onInterfaceGone(iface, old != null ? old.type : type);
            }

            @Override
            public void onUnavailable() {
                Log.d(TAG, "[" + type + "] transport unavailable");
            }
        };

        // Stored before registration so that stop() can unregister it. Any transport other than
        // Wi-Fi is kept as the Ethernet callback.
        if (transport == NetworkCapabilities.TRANSPORT_WIFI)     wifiCallback     = callback;
        else ethernetCallback = callback;
        cm.registerNetworkCallback(request, callback);
    }

    /**
     * Returns the first IPv4 address in link-address order. An interface with only IPv6 addresses
     * yields null, which the callback treats as a lost IP.
     */
    private static String extractIpv4(LinkProperties lp) {
        if (lp == null) return null;
        for (LinkAddress la : lp.getLinkAddresses()) {
            if (la.getAddress() instanceof java.net.Inet4Address) {
                return la.getAddress().getHostAddress();
            }
        }
        return null;
    }

    private void safeUnregisterCallback(NetworkCallback cb) {
        if (cb == null) return;
        // Exceptions are logged and swallowed, so stop() always goes on to clear the state.
        try { cm.unregisterNetworkCallback(cb); }
        catch (Exception e) { Log.w(TAG, "unregisterCallback: " + e.getMessage()); }
    }

    private void safeUnregisterReceiver(BroadcastReceiver r) {
        if (r == null) return;
        try { context.unregisterReceiver(r); }
        catch (Exception e) { Log.w(TAG, "unregisterReceiver: " + e.getMessage()); }
    }

    /**
     * Scans all tracked interfaces and syncs ifaceMap with what is found.
     * Listeners are notified only on real IP changes or removed interfaces.
     */
    private void scanAllInterfaces() {
        // Any exception, such as a SocketException while listing interfaces, abandons the whole
        // scan after logging. ifaceMap may then be partly updated.
        try {
            ConcurrentHashMap<String, String> snap = new ConcurrentHashMap<>();
            for (java.net.NetworkInterface ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped, so a down interface counts as
                // gone in the removal pass below.
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName();
                if (!isTracked(name)) continue;
                for (java.net.InetAddress ia : Collections.list(ni.getInetAddresses())) {
                    if (ia instanceof java.net.Inet4Address) {
                        snap.put(name, ia.getHostAddress());
                        // Only the first IPv4 address of each interface is kept, matching
                        // extractIpv4.
                        break;
                    }
                }
            }

            // Apply: only log/fire on real IP change
            for (Map.Entry<String, String> e : snap.entrySet()) {
                String iface = e.getKey();
                String newIp = e.getValue();
                IfaceType type = typeFor(iface);
                IfaceState old = ifaceMap.get(iface);
                if (old == null || !newIp.equals(old.ip)) {
                    // Scan entries carry no Network, and the scan never fires onIpLost. An
                    // interface that is up without IPv4 is absent from snap and is reported as
                    // gone instead.
                    ifaceMap.put(iface, new IfaceState(type, newIp, null));
                    Log.i(TAG, "[scan][" + type + "] " + iface + " ip=" + newIp);
                    for (Listener l : listeners) l.onIpAvailable(iface, type, newIp);
                }
            }

            // Detect gone interfaces
            for (String iface : ifaceMap.keySet()) {
                if (!snap.containsKey(iface)) {
                    IfaceState old = ifaceMap.remove(iface);
                    if (old != null) {
                        Log.i(TAG, "[scan][" + old.type + "] " + iface + " gone");
                        for (Listener l : listeners) l.onInterfaceGone(iface, old.type);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "scanAllInterfaces failed: " + e.getMessage());
        }
    }

    /**
     * Prefix match on the name, so eth0, wlan1, p2p-wlan0-0 and usb0 all count as tracked.
     */
    private static boolean isTracked(String iface) {
        return iface.startsWith("eth") || iface.startsWith("wlan")
                || iface.startsWith("p2p") || iface.startsWith("usb");
    }

    /**
     * usb interfaces count as Ethernet and p2p as Wi-Fi. Every name accepted by isTracked matches
     * one of the four prefixes, so the scan never produces OTHER.
     */
    private static IfaceType typeFor(String iface) {
        if (iface.startsWith("wlan") || iface.startsWith("p2p")) return IfaceType.WIFI;
        if (iface.startsWith("eth") || iface.startsWith("usb")) return IfaceType.ETHERNET;
        return IfaceType.OTHER;
    }

    public boolean CheckNetworkStatus_ETHERNET()
    {
        NetworkInfo ethernet = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        // On Rockchip devices, a NetworkInfo whose type or type name is not the expected one
        // returns false at once, leaving m_NetworkState and m_ExtraInfo untouched.
        if(SystemInspector.IsRockChipSOC() && ethernet != null) {
            String net_type_name = ethernet.getTypeName();
            int net_type = ethernet.getType();
            if (net_type != ConnectivityManager.TYPE_ETHERNET || !net_type_name.equals("Ethernet")) {
                Log.i(TAG, String.format("20180518 - CheckNetworkStatus_ETHERNET - type is wrong - net_type = " + net_type + " net_type_name = " + net_type_name));
                return false;
            }
        }

        boolean is_connected = false;
        if (ethernet != null && ethernet.getState() == NetworkInfo.State.CONNECTED)
        {
            // A hotspot state is never downgraded to kNS_STATION. CheckNetworkStatus_SoftAP relies
            // on this when it calls this method after setting kNS_WIFI_HOTSPOT.
            if( (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT) &&
                    (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT_WITH_STATION) &&
                    (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT_WITH_WIFI))
            {
                m_NetworkState = NetwordState.kNS_STATION;
            }
            // m_ExtraInfo is overwritten even in hotspot states, which is why
            // CheckNetworkStatus_SoftAP saves the hotspot SSID in m_ExtraInfo_SoftAP beforehand.
            m_ExtraInfo = ethernet.getExtraInfo();
            is_connected = true;
        }

        if(is_connected)
        {
            Log.i(TAG, String.format("20180518 - CheckNetworkStatus_ETHERNET - connected"));
        }
        else
        {
            // When disconnected, state and name are reset only outside hotspot states, so a
            // hotspot with a failed Ethernet check keeps its state.
            if( (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT) &&
                    (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT_WITH_STATION) &&
                    (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT_WITH_WIFI))
            {
                m_NetworkState = NetwordState.kNS_NotConnect;
                m_ExtraInfo = "";
                Log.i(TAG, String.format("20180518 - CheckNetworkStatus_ETHERNET - No connected"));
            }
        }
        return is_connected;
    }

    public boolean CheckNetworkStatus_SoftAP()
    {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(HotSpot_isEnable(mWifiManager))
        {
            // The order matters. The hotspot state is set first so the Ethernet and Wi-Fi checks
            // preserve it. A connected Ethernet then raises it to WITH_STATION, and a connected
            // Wi-Fi overrides to WITH_WIFI, because the Wi-Fi check first sets kNS_WIFI and this
            // line then replaces it.
            m_NetworkState = NetwordState.kNS_WIFI_HOTSPOT;

            GetSoftApInfo(mWifiManager);

            if(CheckNetworkStatus_ETHERNET()){
                // m_ExtraInfo holds the Ethernet info at this point. A later connected Wi-Fi check
                // replaces m_ExtraInfo with the SSID but leaves this copy.
                m_ExtraInfo_Ethernet = m_ExtraInfo;
                m_NetworkState = NetwordState.kNS_WIFI_HOTSPOT_WITH_STATION;
            }
            if(CheckNetworkStatus_WiFi()){
                m_NetworkState = NetwordState.kNS_WIFI_HOTSPOT_WITH_WIFI;
            }

            return true;
        }
        else {
            // A disabled hotspot resets the state unconditionally, which lets the following
            // Ethernet and Wi-Fi checks in UpdateBackgroundInfo_Priority write their own states.
            m_NetworkState = NetwordState.kNS_NotConnect;
            m_ExtraInfo = "";
            return false;
        }
    }

    private void GetSoftApInfo(WifiManager mWifiManager)
    {
        // Uses the hidden getWifiApConfiguration through reflection. A null result, including
        // after the one-time failure latch, gives the placeholder name.
        WifiConfiguration configPw = getWifiApConfiguration(mWifiManager);
        if (configPw != null) {
            String ap_SSID = configPw.SSID;
            if (ap_SSID != null) {
                m_ExtraInfo = ap_SSID;
            } else if (SdkWrapper.isAVA()) {
                Log.i(TAG, "Reboot hotspot failed");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                pm.reboot(null);
            } else {
                m_ExtraInfo = "OnCollab_unknown";
            }
            Logger.OutputLog(Log.VERBOSE, "Get ap inform using getWifiApConfiguration. SSID:" + m_ExtraInfo);
        } else {
            m_ExtraInfo = "OnCollab_unknown";
        }
        // Always copied, so getHotspotName and getRouterName can read the hotspot name even after
        // m_ExtraInfo has been overwritten by the Ethernet or Wi-Fi checks.
        m_ExtraInfo_SoftAP = m_ExtraInfo;
    }

    private WifiConfiguration getWifiApConfiguration(WifiManager mWifiManager) {
        try {
            // Skip the hidden API once it has failed
            if (mWifiManager != null && !m_bNoWifiApConfig) {
                // Reflection is used because the method is not part of the public WifiManager API.
                // Any failure, from a missing method to a security error, latches
                // m_bNoWifiApConfig.
                Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
                method.setAccessible(true);
                return (WifiConfiguration) method.invoke(mWifiManager);
            }
        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
            m_bNoWifiApConfig = true;
        }
        return null;
    }

    public boolean CheckNetworkStatus_WiFi()
    {
        NetworkInfo mWifi = this.cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if(SystemInspector.IsRockChipSOC() && mWifi != null) {
            String net_type_name = mWifi.getTypeName();
            int net_type = mWifi.getType();
            if (net_type != ConnectivityManager.TYPE_WIFI || !net_type_name.equals("WIFI")) {
                Log.i(TAG, String.format("20180518 - CheckNetworkStatus_WiFi - type is wrong - net_type = " + net_type + " net_type_name = " + net_type_name));
                return false;
            }
        }

        boolean is_connected = false;
        // isAvailable and a CONNECTED state are both required. A Wi-Fi network that is connecting,
        // or not available, takes the disconnected branch.
        if (mWifi != null && mWifi.isAvailable() && mWifi.getState() == NetworkInfo.State.CONNECTED)
        {
            m_NetworkState = NetwordState.kNS_WIFI;
            m_ExtraInfo = (mWifi.getExtraInfo() != null) ? mWifi.getExtraInfo() : "";

            // When NetworkInfo gives no extra info, the SSID is looked up by matching the current
            // networkId against configured networks. If several entries match, the last one wins.
            // The SSID may keep its surrounding quotes, which getRouterName strips.
            if(m_ExtraInfo.isEmpty())
            {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                List<WifiConfiguration> lstConfig = wifiManager.getConfiguredNetworks();
                if (lstConfig != null)
                    for (WifiConfiguration config : lstConfig)
                        if (config.networkId == info.getNetworkId())
                            m_ExtraInfo = config.SSID;
            }

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo is called again here, so the frequency reflects the connection at
            // this moment rather than the info read above.
            if(wifiManager != null)
                m_Frequency = wifiManager.getConnectionInfo().getFrequency();

            is_connected = true;
        }

        if(is_connected)
        {
            Log.i(TAG, String.format("20180518 - CheckNetworkStatus_WiFi - connected and name: %s", m_ExtraInfo));
        }
        else
        {
            if( (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT) &&
                    (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT_WITH_STATION) &&
                    (m_NetworkState != NetwordState.kNS_WIFI_HOTSPOT_WITH_WIFI))
            {
                m_NetworkState = NetwordState.kNS_NotConnect;
                m_ExtraInfo = "";
                Log.i(TAG, String.format("20180518 - CheckNetworkStatus_WiFi - No connected"));
            }
        }
        return is_connected;
    }

    public boolean HotSpot_isEnable(WifiManager mWifiManager)
    {
        if (null != mWifiManager)
        {
            int state = 0x00;
            try
            {
                Method method = mWifiManager.getClass().getMethod("getWifiApState");
                method.setAccessible(true);

                // Reflection again reaches a non-public method. Any failure is logged and reported
                // as hotspot disabled.
                state = (Integer) method.invoke(mWifiManager);
            } catch (Exception e) {
                Log.e(this.getClass().toString(), "", e);
                return false;
            }
            // Only the reflected states 12 and 13 count as enabled. Every other value, including
            // the initial 0, means disabled.
            return state == 13 || state == 12;
        }
        else return false;
    }

    public void UpdateBackgroundInfo_Priority(AppSetting appSetting)
    {
        // Priority runs hotspot, then Ethernet, then Wi-Fi. Because of short-circuiting, Wi-Fi is
        // checked on its own here only when neither hotspot nor Ethernet is active. The appSetting
        // argument is not read.
        if( CheckNetworkStatus_SoftAP() ) {
            //has softap

        } else if( CheckNetworkStatus_ETHERNET() ) {
            //eth0

        } else
        {
            //Lan
            CheckNetworkStatus_WiFi();		//Check network if WIFI enable
        }
    }

    public NetwordState getNetworkStatus()
    {
        return m_NetworkState;
    }

    public String getRouterName()
    {
        // Each state picks its own source: the saved hotspot SSID, the current m_ExtraInfo, or the
        // literal "LAN". Any state or empty name not handled below falls through to an empty
        // string.
        if(m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT_WITH_STATION)
        {
            if( SdkWrapper.isIQBoard() ) return "LAN";
            else if( !m_ExtraInfo_SoftAP.equals("")){
                return m_ExtraInfo_SoftAP;
            }
        }
        else if(m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT)
        {
            if( !m_ExtraInfo.equals(""))
                return m_ExtraInfo;
        }
        else if(m_NetworkState == NetwordState.kNS_STATION)
        {
            return "LAN";
        }
        else if(m_NetworkState == NetwordState.kNS_WIFI)
        {
            if( (m_ExtraInfo != null) && !m_ExtraInfo.equals(""))	{
                // Strips one pair of surrounding quotes, so a stored value of "Office" in quotes
                // is returned as Office. An unquoted name is returned unchanged.
                if((m_ExtraInfo.startsWith("\"")) && (m_ExtraInfo.endsWith("\"")) ){
                    return m_ExtraInfo.substring(1, m_ExtraInfo.length()-1);
                } else {
                    return m_ExtraInfo;
                }
            }
        }
        else if(m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT_WITH_WIFI)
        {
            if( SdkWrapper.isIQBoard() )
            {
                if( (m_ExtraInfo != null) && !m_ExtraInfo.equals("")) {
                    if((m_ExtraInfo.startsWith("\"")) && (m_ExtraInfo.endsWith("\"")) ){
                        return m_ExtraInfo.substring(1, m_ExtraInfo.length()-1);
                    } else {
                        return m_ExtraInfo;
                    }
                }
            }
            else {
                // On boards other than IQBoard, a hotspot with Wi-Fi reports the hotspot SSID
                // rather than the Wi-Fi network the device joined.
                return m_ExtraInfo_SoftAP;
            }
        }
        return "";
    }

    public String getLocalIpAddress() {
        // Off the main thread the lookup runs inline and updates the cache. Only main-thread
        // callers go through the worker and its time budget.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            return rememberLocalIpAddress(computeLocalIpAddress());
        }

        return queryLocalIpAddressOnMain();
    }

    private String queryLocalIpAddressOnMain() {
        // After stop() the worker is not guaranteed to run, so only the cache or the fixed default
        // is returned and no new query is posted.
        if (m_IpWorkerStopped) {
            return cachedLocalIpAddress();
        }

        IpQuery query = m_IpQuery.get();
        // A finished query is never reused, so each main-thread call after completion starts a
        // fresh lookup and wakes the worker to run it.
        if (query == null || query.result.isDone()) {
            query = new IpQuery();
            m_IpQuery.set(query);
            LockSupport.unpark(m_IpWorker.get());
        }

        // Example: a query requested at t=0 and polled again at t=100 waits at most 150 ms. If it
        // is polled at t=300 and is still pending, it skips waiting and logs IPQ_STUCK once.
        long pendingMs = SystemClock.elapsedRealtime() - query.requestedAtMs;
        if (query.result.isDone() || pendingMs < IP_QUERY_BUDGET_MS) {
            long waitStartMs = SystemClock.elapsedRealtime();
            try {
                return query.result.get(
                        Math.max(0, IP_QUERY_BUDGET_MS - pendingMs), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (!query.timeoutWarned) {
                    query.timeoutWarned = true;
                    Log.w(TAG, "IPQ_TIMEOUT waitedMs=" + (SystemClock.elapsedRealtime() - waitStartMs));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and answers from the cache instead of
                // propagating the interruption.
                Thread.currentThread().interrupt();
                return cachedLocalIpAddress();
            } catch (ExecutionException e) {
                // The failure from the worker is rethrown on the main thread: unchecked exceptions
                // and errors as they are, anything else wrapped in IllegalStateException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        } else if (!query.stuckWarned) {
            query.stuckWarned = true;
            Log.w(TAG, "IPQ_STUCK outstandingMs=" + pendingMs);
        }

        return stalledLocalIpAddress(query);
    }

    private String stalledLocalIpAddress(IpQuery query) {
        long queryAgeMs = SystemClock.elapsedRealtime() - query.requestedAtMs;
        // Below 10 s (for example, age 3000 ms) the last computed address is still returned. At 10
        // s or more with the query unfinished, the fixed default is returned, chosen by the
        // current hotspot state.
        if (query.result.isDone() || queryAgeMs < IP_QUERY_STALE_MS) {
            return cachedLocalIpAddress();
        }

        String staleDefault = (m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT)
                ? "192.168.43.1"
                : "0.0.0.0";
        if (!query.staleDefaultWarned) {
            query.staleDefaultWarned = true;
            Log.w(TAG, "IPQ_STALE_DEFAULT outstandingMs=" + queryAgeMs
                    + " returned=" + staleDefault);
        }
        return staleDefault;
    }

    private String rememberLocalIpAddress(String localIpAddress) {
        m_LastKnownIp = new IpSnapshot(localIpAddress);
        return localIpAddress;
    }

    private String cachedLocalIpAddress() {
        IpSnapshot cached = m_LastKnownIp;
        if (cached != null) {
            return cached.address;
        }
        // Before any lookup has finished, this fallback uses the same default rule as
        // computeLocalIpAddress.
        if (m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT) {
            return "192.168.43.1";
        }
        return "0.0.0.0";
    }

    private void ensureIpWorker() {
        if (m_IpWorkerStopped) {
            return;
        }

        Thread worker = m_IpWorker.get();
        if (worker == null) {
            worker = new Thread(this::runIpQueries, "NetMon-IpQuery");
            worker.setDaemon(true);
            // compareAndSet means at most one worker is started even if two threads race here. The
            // loser unparks whichever thread won.
            if (m_IpWorker.compareAndSet(null, worker)) {
                worker.start();
                return;
            }
            worker = m_IpWorker.get();
        }
        // An existing worker is unparked in case a query is waiting and the worker is parked.
        LockSupport.unpark(worker);
    }

    private void runIpQueries() {
        ThreadLogger.logWithThreadName(new StringBuilder("IP query worker started thread="), TAG);
        try {
            while (!m_IpWorkerStopped) {
                IpQuery query = m_IpQuery.get();
                // park can return spuriously or after an unpark, so the loop checks the pending
                // query and the stop flag again each time.
                if (query == null || query.result.isDone()) {
                    LockSupport.park(this);
                    continue;
                }
                // FutureTask.run stores exceptions from the lookup inside the future rather than
                // throwing, so a failing lookup does not end this loop.
                query.result.run();
            }
        } finally {
            // Clears the slot only if it still holds this thread, then restarts a worker unless
            // stop() was requested, for example if the loop ends by an exception.
            m_IpWorker.compareAndSet(Thread.currentThread(), null);
            if (!m_IpWorkerStopped) {
                ensureIpWorker();
            }
        }
    }

    private String computeLocalIpAddress() {
        String ipAddress = "0.0.0.0";
        // The default depends on state at call time. Only the plain hotspot state starts from the
        // fixed hotspot address, and that default survives when no interface yields an IPv4
        // address.
        if(m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT) ipAddress = "192.168.43.1";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                String str = intf.getName().toString();

                // p2p interfaces are skipped unless IsFMP. In hotspot or Wi-Fi state only names
                // containing wlan or ap (or p2p when IsFMP) pass, and in station state only eth.
                // Other states keep every non-p2p interface.
                if( ((str.toLowerCase().contains("p2p")) && !SdkWrapperJectorFme6511T982.IsFMP()) ||
                        ((m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT) && !(str.toLowerCase().contains("wlan")) && !(str.toLowerCase().contains("ap")) && !( (str.toLowerCase().contains("p2p")) && SdkWrapperJectorFme6511T982.IsFMP()) ) ||
                        ((m_NetworkState == NetwordState.kNS_WIFI) && !(str.toLowerCase().contains("wlan")) && !(str.toLowerCase().contains("ap")) && !( (str.toLowerCase().contains("p2p")) && SdkWrapperJectorFme6511T982.IsFMP()) ) ||
                        ((m_NetworkState == NetwordState.kNS_STATION) && !str.toLowerCase().contains("eth")) )
                    continue;

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        // The exclusion list is read again for each candidate address. A match is
                        // a substring test, so a value of 192.168.43 excludes 192.168.43.1.
                        HashMap<String, String> excludingLocalIPs = AppSetting.GetDefaultSetting().ExcludingIPs();

                        boolean bExe = true;
                        if (excludingLocalIPs != null && excludingLocalIPs.size() > 0)
                        {
                            for( HashMap.Entry<String, String> entry : excludingLocalIPs.entrySet()) {
                                if ((entry.getValue() != null) && inetAddress.getHostAddress().contains(entry.getValue())) {
                                    bExe = false;
                                    break;
                                }
                            }
                            if( bExe )
                                ipAddress = inetAddress.getHostAddress();
                            // With a non-empty exclusion list, the last non-excluded address wins,
                            // and the multi-address joining below never applies.
                            continue;
                        }

                        // In the two combined hotspot states, addresses accumulate newest first: a
                        // first address A becomes the result, then a second address B makes it
                        // "B\nA". In other states the last address found wins.
                        if( ((m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT_WITH_STATION) || (m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT_WITH_WIFI)) && !ipAddress.equals("0.0.0.0") ) {
                            ipAddress = inetAddress.getHostAddress() + "\n" + ipAddress;
                        } else {
                            ipAddress = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // A failure while listing interfaces keeps whatever address was found so far, or the
            // default.
            ex.printStackTrace();
        }
        return ipAddress;
    }

    public String getLocalIpAddressCastTo() {
        String ipAddress = "0.0.0.0";
        try
        {
            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                Log.i(TAG, "20181206 - getLocalIpAddress - loop - NetworkInterface name = " + intf.getName());

                String str = intf.getName().toString().toLowerCase();
                // Filters more simply than computeLocalIpAddress: it ignores the exclusion list
                // and IsFMP, never joins addresses, and does not update the cache. The last
                // matching IPv4 address wins.
                if(((m_NetworkState == NetwordState.kNS_WIFI_HOTSPOT) || (m_NetworkState == NetwordState.kNS_WIFI)) && !str.contains("wlan"))
                    continue;
                else if((m_NetworkState == NetwordState.kNS_STATION) && !str.contains("eth"))
                    continue;

                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress()&& inetAddress instanceof Inet4Address)
                    {
                        Log.i(TAG, "20181206 - getLocalIpAddress - loop - ipAddress = " + inetAddress.getHostAddress());
                        ipAddress = inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            ex.printStackTrace();
        }
        Log.i(TAG, "20181206 - getLocalIpAddress - ipAddress = " + ipAddress);
        return ipAddress;
    }

    public String getHotspotName()
    {
        // Empty until CheckNetworkStatus_SoftAP has run while the hotspot was enabled.
        return m_ExtraInfo_SoftAP;
    }

    public String getwifiAPPassword()
    {
        WifiManager mgr = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // The pre-shared key is returned only while the hotspot is enabled and the reflective
        // configuration call succeeds. Otherwise the result is null.
        if (!HotSpot_isEnable(mgr))
            return null;

        final WifiConfiguration config = getWifiApConfiguration(mgr);
        if(config!=null){
            return config.preSharedKey;
        }else{
            return null;
        }
    }

    public int getWifiAPFrequency(){
        WifiManager mgr = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if(!HotSpot_isEnable(mgr))
            return 0;

        int channel = 0;
        try {
            WifiConfiguration wifi = getWifiApConfiguration(mgr);
            // apChannel is read through reflection. A null configuration or a missing field lands
            // in the catch, which yields 0.
            Field field = wifi.getClass().getField("apChannel");
            channel = field.getInt(wifi);
            return convertChannelToFrequency(channel);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getWifiFrequency(){
        // Holds the value recorded by the last connected CheckNetworkStatus_WiFi. It is 0 before
        // one has run and is not reset on disconnect.
        return m_Frequency;
    }

    private int convertChannelToFrequency(int channel)
    {
        int frenquency = 0;
        // Channels map to MHz: channel 6 gives 6*5+2407 = 2437 and channel 36 gives 36*5+5000 =
        // 5180. Channel 14 is a fixed 2484. Zero, negative values and channels outside these
        // ranges give 0.
        if (channel <= 0)
            return frenquency;
        if ((1 <= channel) && (channel <= 13))
            return (channel * 5 + 2407);
        else if (channel == 14)
            return 2484;
        else if ((36 <= channel) && (channel <= 165))
            return (channel * 5 + 5000);

        return frenquency;
    }
}
