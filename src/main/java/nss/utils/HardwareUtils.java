/*
 * Decides whether the device counts as matrix compatible. An AppSetting flag returns true at once.
 * Otherwise, only when SdkWrapper.isAVA() holds, it runs an external command and looks for a
 * marker in the first line of its output.
 */
package nss.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import nss.Vendor.SdkWrapper;
import nss.model.AppSetting;

/**
 * Contains methods to help check specific device hardware capabilities.
 */
public class HardwareUtils {
    private static final String TAG = "HardwareUtils";

    /**
     * Check if the device is matrix compatible
     * @return true if the device is matrix compatible, false otherwise
     */
    public static boolean isDeviceMatrixCompatiable() {
        if (AppSetting.GetDefaultSetting().EnableIllumiNet()) {
            return true;
        }
        if (SdkWrapper.isAVA()) {
            Process process = null;
            BufferedReader in = null;
            try {
                process = Runtime.getRuntime().exec("vendor_storage 27");
                in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Only the first output line is read, so the marker must appear there; a line
                // containing "is_A10_matrix" anywhere gives true.
                String line = in.readLine();
                if (line != null && line.contains("is_A10_matrix"))
                    return true;

            } catch (Exception e) {
                // Any failure to start the command or read its output is logged, and the method
                // falls through to false.
                Log.e(TAG, "Failed to check IllumiNet device", e);
            } finally {
                // The finally block also runs on the early return above, so the reader is closed
                // and the process destroyed on every path.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to close BufferedReader", e);
                    }
                }
                if (process != null)
                    process.destroy();
            }
        }
        return false;
    }
}
