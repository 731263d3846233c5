/*
 * Reports what this device can do by matching Android build identifiers, reading /proc and sysfs
 * text files and querying the default display. The static checks are stateless apart from the
 * FPS-limit flag, which is set through its setter and read back by NeedsLimiteFPS.
 * GetSystemInspector stores one instance in g_defaultInspector, so the name passed on the first
 * call that yields an instance decides it for the rest of the process. Resolution lookups go
 * through getHDMIOutputResolution, which tries three sysfs files, then the Ultra-FHD setting, then
 * the display's own modes, and writes the result into the caller's Point.
 */
package nss.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nss.model.AppSetting;

/**
 * get system info for adapting
 */

public class SystemInspector {
    /**
     * Process-wide flag that starts false and changes only through setNeedsLimiteFPS.
     */
    static boolean m_LimiteFPS = false;
    /**
     * Once an instance is cached, the argument is ignored. Names are compared case-insensitively,
     * an unmatched name caches nothing and returns null so a later call can try again, and a null
     * name throws here while nothing is cached.
     */
    static public SystemInspector GetSystemInspector(String class_name) {
    	if (g_defaultInspector != null)
    		return g_defaultInspector;
    	
    	if (class_name.equalsIgnoreCase("generic")) {
    		g_defaultInspector = new SystemInspector();
    	} else if (class_name.equalsIgnoreCase("rtk1295_android6")) {
    		NSClassLoader loader = new NSClassLoader();
    		// The class is created by name through NSClassLoader and cast to this type.
    		g_defaultInspector = (SystemInspector) loader.newInstance("com.realtek.utils.rtkSystemInspector");
    	}
        return g_defaultInspector;
    }
    
    /**
     * Null, blank and the placeholders "unknown" and "n/a" in any case count as absent after
     * trimming, so " N/A " gives false.
     */
    private static boolean IsKnownBuildField(String value) {
    	if (value == null)
    		return false;
    	String normalized = value.trim();
    	return !normalized.isEmpty()
    		&& !"unknown".equalsIgnoreCase(normalized)
    		&& !"n/a".equalsIgnoreCase(normalized);
    }
    
    // Prefer SOC_* fields on Android 12+; fall back to Build.HARDWARE otherwise.
    public static boolean IsAllwinnerH618SOC() {
    	// SOC_MANUFACTURER and SOC_MODEL exist only from API 31; if either is absent the check
    	// falls through to Build.HARDWARE instead of returning false.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    		String soc_manufacturer = Build.SOC_MANUFACTURER;
    		String soc_model = Build.SOC_MODEL;
    		if (IsKnownBuildField(soc_manufacturer) && IsKnownBuildField(soc_model)) {
    			return "allwinner".equalsIgnoreCase(soc_manufacturer.trim())
    				&& "h618".equalsIgnoreCase(soc_model.trim());
    		}
    	}
    	String hardware = Build.HARDWARE;
    	return IsKnownBuildField(hardware)
    		&& "sun50iw9p1".equalsIgnoreCase(hardware.trim());
    }
    
    /**
     * Each test is an exact, case-sensitive match, and any one of the four board/device
     * combinations is enough.
     */
    public static boolean IsMStartChip848SOC() {
    	if ((Build.BOARD.equals("sugarcane") && Build.DEVICE.equals("sugarcane")))
    		return true;
    	
    	if (Build.DEVICE.equals("MS848"))
    		return true;
    	
    	if (Build.BOARD.equals("ktc_v2") && Build.DEVICE.equals("IFP"))
    		return true;
    	
    	if (Build.BOARD.equals("i3touch") && (Build.DEVICE.equals("ES86_i3_0") || Build.DEVICE.equals("ES75_i3_0") || Build.DEVICE.equals("ES98_i3_0")))
    		return true;
    	return false;
    }
    
    public static boolean IsMStartChipSOC() {
    	if ((Build.ID.equals("MRA58K") && Build.BOARD.equals("almond") && Build.DEVICE.equals("almond")))
    		return true;
    	return false;
    }

    public static boolean IsMultiHardwareDecoderSupported() {
    	if (IsRealtekSOC())
    		return true;
    	return false;
    }

	public static boolean IsMultiSplitSupported() {
		// The multi-view setting overrides the device exclusions below.
		if (AppSetting.GetDefaultSetting().ForceMultiView())
			return true;

    	if ((Build.ID.equals("LRX22C") && Build.BOARD.equals("pitaya") && Build.DEVICE.equals("pitaya")))
    		return false;

    	if ((Build.ID.equals("NRD90M") && Build.BOARD.equals("bigfish") && Build.DEVICE.equals("Hi3751V551")))
    		return false;
		
    	if ((Build.ID.equals("MRA58K") && Build.BOARD.equals("almond") && Build.DEVICE.equals("almond")))
    		return false;
		
    	// Builds not listed above default to supported.
    	return true;
    }
    
    public static boolean IsRealtekSOC() {
    	// String.matches needs the whole string to match, so the leading and trailing .* turn this
    	// into a case-insensitive substring search.
    	return Build.MANUFACTURER.matches("(?i).*realtek.*");
    }

	public static boolean IsRockChipSOC() {
		return Build.MANUFACTURER.matches("(?i).*rockchip.*");
	}

    public static boolean Needs2IFrame() {
    	if ((Build.ID.equals("NRD90M") && Build.BOARD.equals("bigfish") && Build.DEVICE.equals("Hi3751V551")))
    		return true;
    	return false;
    }
    
	// Decoded frames are never cropped here.
	public static boolean NeedsDecodedFrameCropping() {
		// Both branches return false.
		if (IsRockChipSOC())
			return false;

		return false;
	}

    public static boolean NeedsLimiteFPS() {
        return m_LimiteFPS;
    }

    public static void setNeedsLimiteFPS(boolean limite) {
        m_LimiteFPS = limite;
    }

    // Reads "key: value" lines of /proc/cpuinfo.
    static public Map<String, String> getCpuInfo() {
        // Each core's block repeats keys such as "processor", so later lines overwrite earlier
        // ones and the map keeps the last value seen per key. Lines without a colon are skipped,
        // and text after a second colon is dropped. On any failure the error is logged and
        // whatever was read so far is returned, possibly an empty map.
        Map<String, String> cpuInfoMap = new HashMap<String, String>();

        try {
            Scanner s = new Scanner(new File("/proc/cpuinfo"));
            while (s.hasNextLine()) {
                String[] vals = s.nextLine().split(":");
                if (vals.length > 1) cpuInfoMap.put(vals[0].trim(), vals[1].trim());
            }
            s.close();
        } catch (Exception e) {
            Log.e("getCpuInfoMap", Log.getStackTraceString(e));
        }
        return cpuInfoMap;
    }

    public static int getDeviceOrientation(WindowManager windowManager, Context context) {
        // Returns a Configuration.ORIENTATION_* constant from the context's current configuration.
        return context.getResources().getConfiguration().orientation;
    }

    public boolean is4KTVSystem(WindowManager windowManager, Context context) {

        Point displaySize = new Point();
        getHDMIOutputResolution(windowManager, context, displaySize);
        // The comparison is strict, so 1920x1080 gives false while 2560x1440 or a portrait
        // 1080x1920 gives true.
        if (displaySize.x > 1920 || displaySize.y > 1080)
            return true;

        return false;
    }

    public boolean is1080TVSystem() {
        return false;
    }

    /**
     * Returns true on every path that finishes, because the last fallback also returns true.
     */
    public boolean getHDMIOutputResolution(WindowManager windowManager, Context context, Point output) {
        Scanner scanner = null;
        boolean hasValue = false;

        try {
            File file = new File("/sys/devices/platform/9800d000.hdmitx/hdmitx_info");
            if (file.exists()) {
                scanner = new Scanner(file).useDelimiter("[\r\n]");

                String line = "";
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    // If no line contains "Resolution", line keeps the last line read and the
                    // number parse below runs on that.
                    if (line.contains("Resolution")) {
                        break;
                    }
                }

                // The first two digit runs are taken as width and height, so "Resolution:
                // 3840x2160p60" gives 3840 and 2160 and ignores 60; with fewer than two runs
                // group() throws and hasValue stays false.
                Pattern pattern = Pattern.compile("[0-9]+");
                Matcher matcher = pattern.matcher(line);
                matcher.find();
                int x = Integer.valueOf(matcher.group());
                matcher.find();
                int y = Integer.valueOf(matcher.group());
                output.set(x, y);
                hasValue = true;
            }
        } catch (Exception e) {
            e.toString();
        }

        if (!hasValue) {
            try {
                File file = new File("/sys/class/display/HDMI/mode");
                if (file.exists()) {
                    // The scanner from the first file may still be open, so it is closed before
                    // the variable is reused.
                    if (null != scanner) scanner.close();
                    scanner = new Scanner(file);
                    // A delimiter of one non-digit plus any whitespace splits "1920x1080p60" into
                    // 1920, 1080 and 60, and the first two tokens are read.
                    scanner.useDelimiter("\\D\\s*");

                    int x = scanner.nextInt();
                    int y = scanner.nextInt();
                    output.set(x, y);
                    hasValue = true;
                }
            } catch (Exception e) {
            }
        }

        if (!hasValue) {
            try {
                File file = new File("/sys/devices/platform/display-subsystem/drm/card0/card0-HDMI-A-1/mode");
                if (file.exists()) {
                    if (null != scanner) scanner.close();
                    scanner = new Scanner(file);
                    scanner.useDelimiter("\\D\\s*");

                    int x = scanner.nextInt();
                    int y = scanner.nextInt();
                    output.set(x, y);
                    hasValue = true;
                }
            } catch (Exception e) {
            }
        }

        // Closes whichever scanner was opened last.
        if (null != scanner) {
            scanner.close();
        }

        if (hasValue) {
            return true;
        }

        // Ultra-FHD setting: assume 3840x2160 when no HDMI resolution could be read.
        if (AppSetting.GetDefaultSetting().EnableUFHD()) {
            // Used only when no HDMI file gave a value.
            output.x = 3840;
            output.y = 2160;
            return true;
        }

        //fallback.
        return getPhysicalResolution(windowManager, context, output);
    }

    /**
     * Swaps the coordinates in place.
     */
    private static void swapInt(Point point) {
        int tmp = point.x;
        point.x = point.y;
        point.y = tmp;
    }

    // Takes the first supported mode, then the current mode if it is wider than 2500 pixels,
    // swapping width and height to match the device orientation.
    private static boolean getPhysicalResolution(WindowManager windowManager, Context context, Point output) {
        Display display = windowManager.getDefaultDisplay();
        Display.Mode[] modes = display.getSupportedModes();

        if (modes.length > 0) {
            // The first mode the platform lists sets a starting size, oriented to match the
            // current configuration.
            Display.Mode resolution = modes[0];
            output.x = resolution.getPhysicalWidth();
            output.y = resolution.getPhysicalHeight();

            int orientation = getDeviceOrientation(windowManager, context);
            // Landscape forces width >= height and portrait the reverse, so 1080x1920 in landscape
            // becomes 1920x1080; other orientation values leave the order unchanged.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (output.x < output.y) {
                    swapInt(output);
                }
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (output.x > output.y) {
                    swapInt(output);
                }
            }
        }
        Display.Mode mode = display.getMode();
        // The current mode replaces the earlier value only when wider than 2500, so a current
        // 3840x2160 overrides a listed 1920x1080. With no listed modes and a narrow current mode,
        // output is left as passed in.
        if (mode.getPhysicalWidth() > 2500) {
            output.set(mode.getPhysicalWidth(), mode.getPhysicalHeight());

            int orientation = getDeviceOrientation(windowManager, context);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (output.x < output.y) {
                    swapInt(output);
                }
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (output.x > output.y) {
                    swapInt(output);
                }
            }
        }
        return true;
    }

    /**
     * Holds the instance returned by GetSystemInspector and is written only by that method.
     */
    static SystemInspector g_defaultInspector = null;
}
