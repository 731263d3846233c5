/*
 * Builds a PairInfo from the phone's own Wi-Fi hotspot and returns null whenever a piece is
 * missing. getHotspotInfo first checks through reflection that the hotspot is on. It then reads
 * the SSID, passphrase and hidden flag with the reflective reader that suits the SDK level.
 * Finally it looks up the hotspot's IPv4 address among the active network interfaces.
 */
package com.dorrovik.libavacast.pairing;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the SSID, password and IP address of the hotspot from the system Wi-Fi and network APIs.
 */
public class SystemHotspotInfoProvider implements HotspotInfoProvider {

    /**
     * Prefixes of the network interfaces used by the hotspot on different firmware.
     */
    public static final String[] HOTSPOT_INTERFACE_PREFIXES = {"ap", "swlan", "softap", "wlan1"};

    /**
     * Returns null when the WifiManager is unavailable, the hotspot is reported off, the
     * configuration cannot be read, the SSID is empty, or no interface address is found. A failure
     * to query the on/off state alone does not stop it.
     */
    @Override
    public PairInfo getHotspotInfo(final Context context) {
        final WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }

        try {
            final Method isWifiApEnabled = wifiManager.getClass().getMethod("isWifiApEnabled");
            isWifiApEnabled.setAccessible(true);
            final Object enabled = isWifiApEnabled.invoke(wifiManager);
            // Only an explicit false stops here; a null or non-Boolean result, or a reflection
            // failure, lets reading continue.
            if (Boolean.FALSE.equals(enabled)) {
                Log.w("AVAPairing", "hotspot is not enabled");
                return null;
            }
        } catch (final Exception e) {
            Log.w("AVAPairing", "cannot query hotspot state: " + e);
        }

        final PairInfo pairInfo;
        try {
            // API 30+ exposes getSoftApConfiguration(), older releases getWifiApConfiguration().
            pairInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? readSoftApConfig(wifiManager) : readWifiApConfig(wifiManager);
        } catch (final Exception e) {
            // InvocationTargetException wraps whatever the reflected method threw, so its cause is
            // logged when present.
            Log.w("AVAPairing", "cannot read hotspot configuration: "
                    + (e instanceof InvocationTargetException && e.getCause() != null
                    ? e.getCause() : e));
            return null;
        }
        // A null SSID from either reader also ends here, because TextUtils.isEmpty treats null as
        // empty.
        if (pairInfo == null || TextUtils.isEmpty(pairInfo.ssid)) {
            Log.w("AVAPairing", "hotspot configuration has no SSID");
            return null;
        }

        pairInfo.ipAddress = findHotspotAddress(wifiManager);
        if (TextUtils.isEmpty(pairInfo.ipAddress)) {
            Log.w("AVAPairing", "cannot find the hotspot interface address");
            return null;
        }
        return pairInfo;
    }

    /**
     * On API 30+ the configuration is read from {@code getSoftApConfiguration()}.
     */
    public static PairInfo readSoftApConfig(final WifiManager wifiManager)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        final Method getSoftApConfiguration = wifiManager.getClass().getMethod("getSoftApConfiguration");
        getSoftApConfiguration.setAccessible(true);
        final Object softApConfiguration = getSoftApConfiguration.invoke(wifiManager);
        if (softApConfiguration == null) {
            return null;
        }

        final PairInfo pairInfo = new PairInfo();
        final Method getSsid = softApConfiguration.getClass().getMethod("getSsid");
        getSsid.setAccessible(true);
        // getSsid may return null; stripQuotes passes null through and getHotspotInfo then rejects
        // it.
        pairInfo.ssid = stripQuotes((String) getSsid.invoke(softApConfiguration));

        final Method getPassphrase = softApConfiguration.getClass().getMethod("getPassphrase");
        getPassphrase.setAccessible(true);
        final String passphrase = (String) getPassphrase.invoke(softApConfiguration);
        // An open hotspot has no passphrase, stored as an empty string. Unlike the older path, the
        // passphrase is not passed through stripQuotes.
        pairInfo.password = passphrase != null ? passphrase : "";

        final Method isHiddenSsid = softApConfiguration.getClass().getMethod("isHiddenSsid");
        isHiddenSsid.setAccessible(true);
        // Comparing against Boolean.TRUE turns a null result into false.
        pairInfo.hidden = Boolean.TRUE.equals(isHiddenSsid.invoke(softApConfiguration));
        return pairInfo;
    }

    /**
     * On API below 30 the configuration is read from the hidden {@code getWifiApConfiguration()}.
     */
    public static PairInfo readWifiApConfig(final WifiManager wifiManager)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        final Method getWifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
        getWifiApConfiguration.setAccessible(true);
        final Object wifiConfiguration = getWifiApConfiguration.invoke(wifiManager);
        // The instanceof test also rejects a null return.
        if (!(wifiConfiguration instanceof WifiConfiguration)) {
            return null;
        }

        final PairInfo pairInfo = new PairInfo();
        pairInfo.ssid = stripQuotes(((WifiConfiguration) wifiConfiguration).SSID);
        // A null preSharedKey becomes an empty string; otherwise the surrounding quotes are
        // removed.
        pairInfo.password = ((WifiConfiguration) wifiConfiguration).preSharedKey != null
                ? stripQuotes(((WifiConfiguration) wifiConfiguration).preSharedKey) : "";
        pairInfo.hidden = ((WifiConfiguration) wifiConfiguration).hiddenSSID;
        return pairInfo;
    }

    /**
     * Finds the IPv4 address bound to the hotspot interface of the system.
     */
    public static String findHotspotAddress(final WifiManager wifiManager) {
        final List<NetworkInterface> interfaces = listActiveInterfaces();

        // Prefixes are the outer loop, so an ap interface with an IPv4 address wins over swlan
        // whatever the enumeration order. Within one prefix the first interface that has an
        // address wins. Because matching uses startsWith, names such as ap0 or wlan10 also match.
        for (final String prefix : HOTSPOT_INTERFACE_PREFIXES) {
            for (final NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.getName().startsWith(prefix)) {
                    continue;
                }
                final String address = firstIpv4Address(networkInterface);
                if (address != null) {
                    return address;
                }
            }
        }

        // With the Wi-Fi client mode off, the hotspot may run on wlan0.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            // Only an interface named exactly wlan0 is checked, and its result is returned even
            // when null, without looking further.
            for (final NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equals("wlan0")) {
                    return firstIpv4Address(networkInterface);
                }
            }
        }
        // Also reached when Wi-Fi client mode is on, since wlan0 is then not considered.
        return null;
    }

    public static List<NetworkInterface> listActiveInterfaces() {
        try {
            final List<NetworkInterface> active = new ArrayList<>();
            for (final NetworkInterface networkInterface
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are dropped before any prefix matching.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    active.add(networkInterface);
                }
            }
            return active;
        } catch (final Exception e) {
            // Any exception, such as a SocketException from isUp or from the interface query,
            // yields an empty list, and findHotspotAddress then returns null.
            return Collections.emptyList();
        }
    }

    public static String firstIpv4Address(final NetworkInterface networkInterface) {
        for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
            // IPv6 and loopback addresses are skipped; getHostAddress gives the textual IPv4 form.
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                return address.getHostAddress();
            }
        }
        return null;
    }

    public static String stripQuotes(final String value) {
        // Only one outer pair of double quotes is removed. A lone quote is shorter than 2 and is
        // returned as is, two quotes alone become an empty string, and null passes through.
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
