package nss.utils;

/**
 * Builds a device name as "<prefix><2 alphanumerics>". The 2-char suffix is derived from the
 * device MAC address and cached, so it stays stable across process restarts. If the MAC cannot
 * be read, a random suffix is used and not cached.
 */
public class DeviceNameUtil {
    /**
     * Cache for the context-free overload only.
     */
    private static final String PROP_MAC_SUFFIX =
            "persist.garvodex.mac_device_suffix";

    /**
     * Cache for the Context overload, kept separately from PROP_MAC_SUFFIX, so the two overloads
     * never read each other's cached value.
     */
    private static final String SETTINGS_MAC_SUFFIX = "garvodex_mac_device_suffix";

    private static final String TAG = "DeviceNameUtil";

    /** Returns prefix + a cached stable 2-char alphanumeric suffix from the device MAC address.
        The suffix is cached in a system property so the same device always gets the same name. */
    public static String buildDeviceName(String prefix) {
        return prefix + getSuffix();
    }

    /**
     * Maps 0..35 to '0'..'9' then 'A'..'Z', e.g. 10 -> 'A', 35 -> 'Z'.
     */
    private static char indexToChar36(int i) {
        return (char) (i < 10 ? '0' + i : 'A' + i - 10);
    }

    /**
     *  Read the MAC address of the first non-loopback interface that has a 6 byte hardware address
     * @return  a valid 6 byte array on success, null on failure
     */
    public static byte[] getStableMacBytes(){
        try {
            java.util.Enumeration<java.net.NetworkInterface> interfaces =
                    java.net.NetworkInterface.getNetworkInterfaces();
            // The first qualifying interface in enumeration order wins.
            while (interfaces != null && interfaces.hasMoreElements()) {
                java.net.NetworkInterface nif = interfaces.nextElement();
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length != 6) continue;
                if (nif.getName().equalsIgnoreCase("lo")) continue;
                return mac;
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "getStableMacBytes: failed to read MAC", e);
        }
        return null;
    }

    private static String getSuffix() {
        // Check the system property first
        String stored = SystemProperties.get(PROP_MAC_SUFFIX, "");
        // A cached suffix is returned even if the MAC has since changed.
        if (!stored.isEmpty()) return stored;
        byte[] mac = getStableMacBytes();
        if (mac == null) {
            android.util.Log.w(TAG, "getSuffix: MAC unavailable on this user's process, "
                    + "falling back to a random (uncached) suffix");
            java.util.Random rng = new java.util.Random();
            // Not stored, so each call can yield a different name until a MAC becomes readable.
            return "" + getRandomChar(rng) + getRandomChar(rng);
        }
        String suffix = macBytesToSuffix(mac);
        // Only a MAC-derived suffix is cached.
        SystemProperties.set(PROP_MAC_SUFFIX, suffix);
        return suffix;
    }

    private static String macBytesToSuffix(byte[] macBytes) {
        long hash = 0;
        for (byte b : macBytes) {
            // Base-131 hash. For 6 bytes the value stays below 1e13, so it cannot overflow a long
            // and is never negative.
            hash = hash * 131 + (b & 0xFF);
        }
        hash = Math.abs(hash);
        // The two lowest base-36 digits, e.g. hash 1000: 1000 % 36 = 28 -> 'S', (1000 / 36) % 36 =
        // 27 -> 'R', giving "SR".
        int v0 = (int) (hash % 36);
        int v1 = (int) ((hash / 36) % 36);
        return "" + indexToChar36(v0) + indexToChar36(v1);
    }

    private static char getRandomChar(java.util.Random rng) {
        return indexToChar36(rng.nextInt(36));
    }

    /** Context-aware overloads cache the suffix in Settings.Global */
    public static String buildDeviceName(android.content.Context context, String prefix) {
        return prefix + getSuffix(context);
    }

    private static String getSuffix(android.content.Context context) {
        android.content.ContentResolver cr = context.getContentResolver();
        String stored = android.provider.Settings.Global.getString(cr, SETTINGS_MAC_SUFFIX);
        // Both null and empty mean "not cached yet".
        if (stored != null && !stored.isEmpty()) return stored;

        // Try the MAC to get a stable suffix
        byte[] mac = getStableMacBytes();
        if (mac == null) {
            android.util.Log.w(TAG, "getSuffix: MAC unavailable on this user's process, "
                    + "falling back to a random (uncached) suffix");
            java.util.Random rng = new java.util.Random();
            return "" + getRandomChar(rng) + getRandomChar(rng);
        }
        String suffix = macBytesToSuffix(mac);
        // Writing Settings.Global needs WRITE_SECURE_SETTINGS; without it Android throws
        // SecurityException.
        android.provider.Settings.Global.putString(cr, SETTINGS_MAC_SUFFIX, suffix);
        return suffix;
    }
}
