package storage;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the transmitter firmware versions carried by an install package
 * ({@code <device name>/tx_firmware_info.json}) and compares them with the
 * versions a device reports.
 */
public abstract class FirmwarePackages {

    /**
     * Reads the {@code source}'s firmware info for the device type in
     * {@code deviceVersion[2]} and logs the device's versions.
     *
     * @return the package's versions {@code [root, major, firmware, bridge, mcu]},
     * or {@code null} when {@code deviceVersion} is too short or the source
     * carries no valid package for the device
     */
    public static int[] checkFirmwareInfo(PackageSource source, int[] deviceVersion) {
        // deviceVersion is [root, major, type, firmware, bridge, mcu]; fewer than six entries give
        // null.
        if (deviceVersion.length < 6) {
            return null;
        }

        int deviceProductId = deviceVersion[2];

        int[] versionInfo = loadFirmwareInfo(source, deviceProductId);

        // Device versions are logged only when a package was loaded.
        if (versionInfo != null) {
            String deviceName = deviceName(deviceProductId);

            Log.i(TAG, deviceName + " device: " + " root=0x" + Integer.toHexString(deviceVersion[0]) +
                    " major=" + deviceVersion[1] + " fw=" + deviceVersion[3] +
                    " bridge=0x" + Integer.toHexString(deviceVersion[4]) +
                    " mcu=0x" + Integer.toHexString(deviceVersion[5]));
        }

        return versionInfo;
    }

    public static String deviceName(int type) {
        // Unknown types give null, which loadFirmwareInfo treats as no update.
        return switch (type) {
            case 3 -> "CT1293";
            case 5 -> "CT1293Lite";
            case 4 -> "CT1291";
            case 6 -> "CT1291Lite";
            case 7 -> "CT1291D";
            case 8 -> "CT1291D_Lite";
            default -> null;
        };
    }

    public static int[] loadFirmwareInfo(PackageSource source, int deviceProductId) {
        if (source == null) {
            return null;
        }

        String deviceName = deviceName(deviceProductId);
        if (deviceName == null) {
            Log.i(TAG, "no firmware update for device type " + deviceProductId);
            return null;
        }

        JSONObject json;
        try {
            // Any failure opening or parsing means the source has no package for this device.
            json = readJson(source, deviceName + "/" + FILE_FIRMWARE_INFO);
        } catch (Exception e) {
            Log.i(TAG, "no firmware package for " + deviceName + " in " + source + ": " + e);
            return null;
        }

        try {
            // Integer.decode accepts "0x" hex as well as decimal; a missing key or bad number
            // throws and ends in null below.
            int rootVersion = Integer.decode(json.getString("RV1126RootVersion"));
            int majorVersion = json.getInt("MajorVersion");
            int firmwareVersion = json.getInt("FirmwareVersion");
            int mcuVersion = Integer.decode(json.getString("MCUVersion"));

            // Only types 3/5 and 7/8 read a bridge version; other types keep Integer.MAX_VALUE.
            int bridgeVersion = Integer.MAX_VALUE;
            if (deviceProductId == 3 || deviceProductId == 5) {
                bridgeVersion = Integer.decode(json.getString("LT7911DVersion"));
            } else if (deviceProductId == 7 || deviceProductId == 8) {
                bridgeVersion = Integer.decode(json.getString("LT6911UXEVersion"));
            }

            Log.i(TAG, deviceName + " package: root=0x" + Integer.toHexString(rootVersion) +
                    " major=" + majorVersion + " fw=" + firmwareVersion +
                    " bridge=0x" + Integer.toHexString(bridgeVersion) +
                    " mcu=0x" + Integer.toHexString(mcuVersion));

            // Same order as deviceVersion but without its type entry, so indices 2 to 4 here pair
            // with 3 to 5 there.
            return new int[] {
                    rootVersion,
                    majorVersion,
                    firmwareVersion,
                    bridgeVersion,
                    mcuVersion,
            };

        } catch (Exception e) {
            Log.w(TAG, "invalid firmware info for " + deviceName + ": " + e);
            return null;
        }
    }

    /**
     * Whether the package carries any part newer than the device's running part.
     * {@code packageVersion} is as returned by {@link #loadFirmwareInfo};
     * {@code deviceVersion} is {@code [root, major, type, firmware, bridge, mcu]}.
     */
    public static boolean isNewerThan(int[] packageVersion, int[] deviceVersion) {
        if (packageVersion == null || deviceVersion == null || deviceVersion.length < 6) {
            return false;
        }

        // Any single newer part is enough, even if others are older; parts are compared one by
        // one, not as one ordered version.
        return (packageVersion[0] > deviceVersion[0] ||
                packageVersion[1] > deviceVersion[1] ||
                packageVersion[2] > deviceVersion[3] ||
                packageVersion[3] > deviceVersion[4] ||
                packageVersion[4] > deviceVersion[5]);
    }

    public static String formatVersion(int version) {
        // Packed as 8-bit major, 8-bit minor, 16-bit patch: 0x0102000A prints "1.2.010". Locale.US
        // keeps the digits ASCII.
        int major = (version >> 24) & 0xFF;
        int minor = (version >> 16) & 0xFF;
        int patch = version & 0xFFFF;

        return String.format(Locale.US, "%d.%d.%03d", major, minor, patch);
    }

    public static JSONObject readJson(PackageSource source, String filename)
            throws IOException, JSONException {

        // Both streams close on every path; the whole file is read in 1 KB chunks and decoded as
        // UTF-8.
        try (InputStream is = source.open(filename);
             ByteArrayOutputStream baos = new ByteArrayOutputStream(); ) {
            int chunk;
            byte[] data = new byte[1024];

            while ((chunk = is.read(data)) != -1) {
                baos.write(data, 0, chunk);
            }

            return new JSONObject(new String(baos.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static final String TAG = "AVAPairing";

    /** Firmware info file inside a device's package directory. */
    public static final String FILE_FIRMWARE_INFO = "tx_firmware_info.json";
}
