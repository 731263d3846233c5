/*
 * Drives USB transmitter pairing from static state that is changed on the main thread: start,
 * stop, the setters, confirm and cancel go through runOnMainThread, blocking steps run on two
 * single-thread executors, and results come back through mainHandler. A connected device passes
 * through queryHotspotInfo and onHotspotInfoReady, which either starts pairing at once (AUTO) or
 * waits for confirm() or cancel() (MANUAL). startPairing validates the info, creates the one
 * activeSession and reads firmware versions. The device is then paired, or first upgraded through
 * switching, writing, restarting and reopening. Posted steps check that their session is still
 * activeSession and in the expected state (1 CHECKING to 7 PAIRING), so stale results are dropped.
 */
package com.dorrovik.libavacast.pairing;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valratro.ValratroSDK;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nss.pairing.GarvoDexTxPairingSystem;
import nss.pairing.PairingInfo;
import nss.translator.PMPlayer.PMPlayerAndroid;
import storage.AssetSource;
import storage.FileSource;
import storage.FirmwarePackages;
import storage.PackageSource;

/**
 * GarvoDex transmitter pairing entry point.
 */
public final class AVAPairing {
    /**
     * The "assets/" prefix makes createFirmwareSource read the "TxFirmware" folder from the
     * application assets rather than from the file system.
     */
    public static final String DEFAULT_FIRMWARE_DIRECTORY = "assets/TxFirmware";

    /**
     * All shared fields below are read and written on this handler's thread; background work posts
     * its results here instead of touching them directly.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Hotspot lookups run here, off the main thread, one at a time.
     */
    public static final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
    /**
     * Version reads, the update-mode switch, the firmware write and the post-restart check all run
     * here, so they execute strictly in submission order and never overlap.
     */
    public static final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();

    public static Context appContext;
    public static IPairCallback pairCallback;
    public static GarvoDexTxPairingSystem pairingSystem;
    /**
     * Volatile because getMode() can be called from any thread while the value is written on the
     * main thread.
     */
    public static volatile PairingMode pairingMode = PairingMode.AUTO;
    public static HotspotInfoProvider hotspotInfoProvider = new SystemHotspotInfoProvider();
    /**
     * Volatile for the same reason as pairingMode: getFirmwareDirectory() reads it from any
     * thread.
     */
    public static volatile String firmwareDirectory = DEFAULT_FIRMWARE_DIRECTORY;

    /**
     * Raw collections; in this file only stop() touches them, clearing both.
     */
    public static final HashMap sessionsByDevice = new HashMap<>();
    public static final HashSet seenDevices = new HashSet<>();
    /**
     * At most one pairing runs at a time. startPairing and onHotspotInfoReady refuse to start
     * while this is set, and failPairing and stop() clear it. Posted results compare their own
     * session with this field.
     */
    public static PairingSession activeSession;
    // The device waiting for confirm() after OnPairInfoRequired.
    public static UsbDevice pendingDevice;
    /**
     * Reset to null before each failure report from this file and in stop() and cancel().
     */
    public static String pendingError;

    /**
     * Starts detecting transmitter plug-in/pull-out events.
     */
    public static void start(Context context, final IPairCallback callback) {
        // Resolved on the caller's thread, so the static appContext holds the application context
        // rather than the context passed in.
        final Context applicationContext = context.getApplicationContext();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The callback is replaced even when the system already runs. A second start()
                // only swaps the callback and keeps the existing pairing system and sessions.
                pairCallback = callback;
                if (pairingSystem != null) {
                    return;
                }

                appContext = applicationContext;
                pairingSystem = new GarvoDexTxPairingSystem(applicationContext);
                pairingSystem.setDelegate(new PairingDelegate(pairingSystem));
                pairingSystem.start();
            }
        });
    }

    /**
     * Stops transmitter detection and drops all pending state. The SDK will be
     * started again on the next start().
     */
    public static void stop() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling the timers first keeps a timeout or progress task from firing for a
                // session that no longer exists.
                if (activeSession != null) {
                    cancelTimeouts(activeSession);
                }
                activeSession = null;

                if (pairingSystem != null) {
                    pairingSystem.stop();
                }
                // With pairingSystem null, posted results that compare their system with it, such
                // as onHotspotInfoReady, return without acting.
                pairingSystem = null;
                pairCallback = null;

                sessionsByDevice.clear();
                seenDevices.clear();
                pendingDevice = null;
                pendingError = null;
            }
        });
    }

    /**
     * Sets where firmware images are searched, null or empty restores the default.
     *
     * A path starting with "/" is read from the file system, anything else is
     * read from the assets of the application. The path is resolved each time
     * firmware is looked up.
     */
    public static void setFirmwareDirectory(String directory) {
        // Trimmed on the caller's thread, so a blank string such as "  " becomes empty and
        // restores the default. " /sdcard/fw " is stored as "/sdcard/fw" and read from the file
        // system.
        final String value = directory == null ? "" : directory.trim();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                firmwareDirectory = value.isEmpty() ? DEFAULT_FIRMWARE_DIRECTORY : value;
            }
        });
    }

    /**
     * Selects the pairing mode for transmitters connected from now on.
     *
     * The default mode is AUTO. In MANUAL mode OnPairInfoRequired asks the
     * application for the pair info, which is then passed to confirm().
     */
    public static void setMode(PairingMode mode) {
        // The mode is captured per device in queryHotspotInfo, so a change does not affect a
        // lookup already running.
        final PairingMode value = mode == null ? PairingMode.AUTO : mode;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pairingMode = value;
            }
        });
    }

    /**
     * Replaces the provider of the hotspot configuration, null restores the
     * default provider which reads it from the Android system.
     */
    public static void setHotspotInfoProvider(final HotspotInfoProvider provider) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A new system provider is created for null instead of keeping a shared default
                // instance.
                hotspotInfoProvider = provider == null ? new SystemHotspotInfoProvider() : provider;
            }
        });
    }

    /**
     * Continues the pairing of the device waiting after OnPairInfoRequired.
     */
    public static void confirm(final PairInfo info) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only one device can wait at a time; pendingDevice holds the latest one set by
                // onHotspotInfoReady.
                UsbDevice device = pendingDevice;
                if (device == null) {
                    Log.w("AVAPairing", "confirm ignored, no device is waiting for pairing info");
                    return;
                }
                // Cleared before anything else, so a second confirm() or a later cancel() for the
                // same request finds nothing and does nothing.
                pendingDevice = null;

                // A null info ends the request with INVALID_PAIR_INFO and creates no session.
                if (info == null) {
                    pendingError = null;
                    notifyPairFail(PairError.INVALID_PAIR_INFO, "pairing info is null");
                    return;
                }
                // hotspotAutomatic is false here, so an empty ssid from the application is
                // reported as INVALID_PAIR_INFO, not HOTSPOT_INFO_UNAVAILABLE.
                startPairing(device, info, false);
            }
        });
    }

    /**
     * Drops the pair info request of the device waiting after OnPairInfoRequired
     * and reports OnPairFail with CANCELLED for it.
     */
    public static void cancel() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Without a waiting device, cancel() reports nothing.
                if (pendingDevice == null) {
                    return;
                }
                pendingDevice = null;
                pendingError = null;
                notifyPairFail(PairError.CANCELLED, "cancelled by the application");
            }
        });
    }

    public static void registerSupportedDevice(int productId, int vendorId) {
        // Uses no state of this class, so it can be called before start(). The arguments are
        // handed on as vendorId, then productId.
        GarvoDexTxPairingSystem.registerSupportedDevice(vendorId, productId);
    }

    /** Returns the directory configured by setFirmwareDirectory(). */
    public static String getFirmwareDirectory() {
        // If the setter was called off the main thread, its post may not have run yet, so this can
        // still return the previous value.
        return firmwareDirectory;
    }

    /** Returns the mode applied to transmitters connected from now on. */
    public static PairingMode getMode() {
        return pairingMode;
    }

    /**
     * On the main thread the runnable runs inline, so callers there see the change at once, and
     * re-entrant calls from callbacks take effect immediately. From other threads it is posted and
     * runs in posting order.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    public static void queryHotspotInfo(
            final GarvoDexTxPairingSystem system,
            final UsbDevice device) {
        // Mode, provider and context are read here on the calling thread, so setters that run
        // during the lookup do not change how this device is handled.
        final PairingMode mode = pairingMode;
        final HotspotInfoProvider provider = hotspotInfoProvider;
        final Context appContext = AVAPairing.appContext;
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PairInfo hotspot;
                try {
                    // The provider runs on workExecutor. Any exception becomes null, which AUTO
                    // mode reports as HOTSPOT_INFO_UNAVAILABLE once validation finds the ssid
                    // empty.
                    hotspot = provider.getHotspotInfo(appContext);
                } catch (Exception exception) {
                    Log.w("AVAPairing", "hotspot info provider failed", exception);
                    hotspot = null;
                }
                final PairInfo hotspotInfo = hotspot;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onHotspotInfoReady(system, device, mode, hotspotInfo);
                    }
                });
            }
        });
    }

    public static void onHotspotInfoReady(
            GarvoDexTxPairingSystem system,
            UsbDevice device,
            PairingMode mode,
            PairInfo hotspot) {
        // Drops the result if stop() or a new start() replaced the system during the lookup, or if
        // the device was unplugged meanwhile.
        if (system != pairingSystem || !system.isConnected(device)) {
            return;
        }
        if (activeSession != null) {
            Log.w("AVAPairing", "pairing info ignored, another transmitter is pairing");
            return;
        }

        // In AUTO, a null hotspot yields an empty PairInfo, and hotspotAutomatic is true only
        // then. That makes the empty ssid fail as HOTSPOT_INFO_UNAVAILABLE instead of
        // INVALID_PAIR_INFO.
        if (mode == PairingMode.AUTO) {
            PairInfo info;
            if (hotspot != null) {
                info = hotspot;
            } else {
                info = new PairInfo();
            }
            startPairing(device, info, hotspot == null);
            return;
        }

        // Copied so that the application can edit the defaults it receives without changing the
        // provider's object.
        PairInfo info = hotspot != null ? new PairInfo(hotspot) : new PairInfo();
        // Fallback address: first the WifiManager lookup, then the first IPv4 address of an active
        // interface whose name starts with "wlan" or "eth", otherwise an empty string. For
        // example, with "lo" and "wlan0" active, "lo" is skipped and wlan0's address is used.
        if (TextUtils.isEmpty(info.ipAddress)) {
            String ipAddress = SystemHotspotInfoProvider.findHotspotAddress(
                    (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            if (ipAddress == null) {
                for (Object item : SystemHotspotInfoProvider.listActiveInterfaces()) {
                    NetworkInterface networkInterface = (NetworkInterface) item;
                    if (!networkInterface.getName().startsWith("wlan") && !networkInterface.getName().startsWith("eth")) {
                        continue;
                    }
                    ipAddress = SystemHotspotInfoProvider.firstIpv4Address(networkInterface);
                    if (ipAddress != null) {
                        break;
                    }
                }
                if (ipAddress == null) {
                    ipAddress = "";
                }
            }
            info.ipAddress = ipAddress;
        }
        // A missing name is filled from getDeviceName(), which returns "GarvoDex" when the player
        // reports nothing.
        if (TextUtils.isEmpty(info.deviceName)) {
            info.deviceName = getDeviceName();
        }
        // Set before the callback, so a confirm() made synchronously inside OnPairInfoRequired on
        // the main thread runs inline and finds the device.
        pendingDevice = device;
        if (pairCallback != null) {
            pairCallback.OnPairInfoRequired(info);
        }
    }

    public static void startPairing(
            UsbDevice device,
            PairInfo requestedInfo,
            final boolean hotspotAutomatic) {
        // Captured so it can be compared after OnPairStart, which runs application code.
        final GarvoDexTxPairingSystem system = pairingSystem;
        if (system == null) {
            return;
        }
        if (activeSession != null) {
            Log.w("AVAPairing", "pairing request ignored, another transmitter is pairing");
            return;
        }

        // Works on a copy, so filling in deviceName never changes the caller's object.
        final PairInfo info = new PairInfo(requestedInfo);
        if (TextUtils.isEmpty(info.deviceName)) {
            info.deviceName = getDeviceName();
        }
        if (pairCallback != null) {
            pairCallback.OnPairStart(info);
        }
        if (system != pairingSystem) {
            // stop() may have run inside OnPairStart().
            return;
        }

        // Repeated after OnPairStart because the application may have cleared the name in the
        // object it received.
        if (TextUtils.isEmpty(info.deviceName)) {
            info.deviceName = getDeviceName();
        }
        String validationError;
        // An empty ssid fails before the address is looked at.
        if (TextUtils.isEmpty(info.ssid)) {
            validationError = "ssid is empty";
        } else {
            // The error is preset and cleared only when all four parts pass.
            validationError = "invalid ipAddress: " + info.ipAddress;
            if (!TextUtils.isEmpty(info.ipAddress)) {
                // A dotted IPv4 address: four decimal parts of up to three digits, each at most 255.
                String[] parts = info.ipAddress.split("\\.", -1);
                if (parts.length == 4) {
                    boolean valid = true;
                    for (String part : parts) {
                        // isDigitsOnly rejects signs such as "-1", and the three-digit limit keeps
                        // parseInt in range. "256" fails the 255 check.
                        if (part.isEmpty() || part.length() > 3 || !TextUtils.isDigitsOnly(part)
                                || Integer.parseInt(part) > 255) {
                            valid = false;
                            break;
                        }
                    }
                    if (valid) {
                        validationError = null;
                    }
                }
            }
        }
        if (validationError != null) {
            pendingError = null;
            // Only an automatically read configuration with no ssid counts as unavailable; a bad
            // address from it is still INVALID_PAIR_INFO.
            if (hotspotAutomatic && TextUtils.isEmpty(info.ssid)) {
                notifyPairFail(PairError.HOTSPOT_INFO_UNAVAILABLE, "cannot read the hotspot configuration");
            } else {
                notifyPairFail(PairError.INVALID_PAIR_INFO, validationError);
            }
            return;
        }

        // A second copy, so later changes to the object handed to OnPairStart do not reach the
        // session.
        final PairInfo pairInfo = new PairInfo(info);
        Log.i("AVAPairing", "start pairing " + pairInfo);
        final PairingSession session = new PairingSession(device, pairInfo);
        // The session is registered before any asynchronous step, so every later posted step can
        // be matched against it.
        activeSession = session;
        reportPairingProgress(session, 0);

        final ValratroSDK valratroSDK = system.getValratroSDK(device);
        // A null SDK fails with OPEN_FAILED; the session is cleared by failPairing.
        if (valratroSDK == null) {
            failPairing(session, PairError.OPEN_FAILED, "device is not open", false);
            return;
        }

        final PackageSource firmwareSource = createFirmwareSource();
        // A device already in update mode skips the version read, which it cannot answer, and
        // resumes the upgrade.
        if (GarvoDexTxPairingSystem.isUpdateModeDevice(device)) {
            resumeUpdateMode(session, firmwareSource);
            return;
        }

        updateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int[] deviceInfo = null;
                int[] packageInfo = null;
                try {
                    FirmwareUpdater firmwareUpdater = new FirmwareUpdater(valratroSDK, firmwareSource);
                    deviceInfo = firmwareUpdater.getVersions();
                    // checkFirmwareInfo picks the package matching the versions read; the next
                    // check keeps it only if it is newer.
                    packageInfo = FirmwarePackages.checkFirmwareInfo(firmwareSource, deviceInfo);
                } catch (Throwable throwable) {
                    Log.w("AVAPairing", "cannot read the transmitter version", throwable);
                    packageInfo = null;
                }
                final int[] deviceVersions = deviceInfo;
                // newerPackageVersions is non-null only when the package is newer. A failed version read also
                // leaves it null, so the transmitter is paired without an upgrade.
                final int[] newerPackageVersions = FirmwarePackages.isNewerThan(packageInfo, deviceInfo) ? packageInfo : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, where the session's state is checked again
                        // before acting.
                        onVersionsChecked(session, deviceVersions, newerPackageVersions);
                    }
                });
            }
        });
    }

    public static void resumeUpdateMode(final PairingSession session, PackageSource firmwareSource) {
        // The transmitter is already in update mode from an earlier attempt and
        // cannot report the version running before the upgrade.
        final int deviceType = appContext != null
                ? appContext.getSharedPreferences("garvodex_pairing", Context.MODE_PRIVATE)
                .getInt("pending_upgrade_device_type", -1)
                : -1;
        // The type is -1 when no context exists or nothing was stored by onVersionsChecked; if
        // deviceName gives null for it, the upgrade cannot resume.
        final String deviceName = FirmwarePackages.deviceName(deviceType);
        if (deviceName == null) {
            failPairing(session, PairError.UPGRADE_FAILED,
                    "transmitter is stuck in firmware update mode and its model is unknown", false);
            return;
        }
        Log.i("AVAPairing", "transmitter is in firmware update mode, resuming the " + deviceName + " upgrade");
        final PackageSource source = firmwareSource;
        final int type = deviceType;
        updateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Without a readable device version, the package is loaded by the stored device
                // type alone.
                final int[] packageInfo = FirmwarePackages.loadFirmwareInfo(source, type);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The session may have failed or been stopped while the package was
                        // loading.
                        if (session != activeSession || session.state != 1) {
                            return;
                        }
                        if (packageInfo == null) {
                            failPairing(session, PairError.UPGRADE_FAILED,
                                    "no firmware package for " + deviceName + " in " + source, false);
                            return;
                        }
                        // Passed to FirmwareUpdater.mDeviceType for the write, as in onVersionsChecked().
                        session.deviceType = type;
                        // State 3 is brief, because beginFirmwareWrite moves it to 4 right away.
                        session.state = 3;
                        if (pairCallback != null) {
                            // The old version is reported as "unknown" because it was never read.
                            pairCallback.OnUpgradeStart(deviceName, "unknown",
                                    FirmwarePackages.formatVersion(packageInfo[0]));
                        }
                        // 50 in PREPARING maps to overall pairing progress 50 * 3 / 100 = 1.
                        reportUpgradeProgress(session, 50, UpgradeStage.PREPARING);
                        beginFirmwareWrite(session);
                    }
                });
            }
        });
    }

    public static void onVersionsChecked(
            final PairingSession session,
            int[] deviceInfo,
            int[] packageInfo) {
        // Stops if the session was replaced or has moved past CHECKING while versions were read.
        if (session != activeSession || session.state != 1) {
            return;
        }
        // Index 2 of the version array holds the device type used to choose the package and later
        // the write.
        if (deviceInfo != null && deviceInfo.length > 2) {
            session.deviceType = deviceInfo[2];
        }

        // No newer package, including a failed version read, means pairing goes straight to state
        // 7 (PAIRING) without an upgrade.
        if (packageInfo == null) {
            if (pairingSystem == null) {
                return;
            }
            session.state = 7;
            PairInfo pairInfo = session.info;
            PairingInfo pairingInfo = new PairingInfo(
                    pairInfo.ssid,
                    pairInfo.password,
                    pairInfo.deviceName,
                    pairInfo.ipAddress,
                    0);
            // hidden is not a constructor argument, so it is copied separately.
            pairingInfo.hidden = pairInfo.hidden;
            pairingSystem.pair(session.device, pairingInfo);
            return;
        }

        final ValratroSDK valratroSDK = pairingSystem != null
                ? pairingSystem.getValratroSDK(session.device)
                : null;
        if (valratroSDK == null) {
            failPairing(session, PairError.UPGRADE_FAILED, "device closed before the upgrade", false);
            return;
        }

        final String deviceName = FirmwarePackages.deviceName(session.deviceType);
        final String oldVersion = FirmwarePackages.formatVersion(deviceInfo[0]);
        final String newVersion = FirmwarePackages.formatVersion(packageInfo[0]);
        Log.i("AVAPairing", "firmware upgrade required for " + deviceName + " "
                + oldVersion + " -> " + newVersion + " from " + createFirmwareSource());
        // State 2 (SWITCHING) is what switchToUpdateMode's result checks for.
        session.state = 2;

        final int deviceType = session.deviceType;
        // Stored before switching, so if the transmitter reconnects in update mode on a later
        // attempt, resumeUpdateMode can read its model. apply() writes asynchronously.
        if (appContext != null) {
            appContext.getSharedPreferences("garvodex_pairing", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("pending_upgrade_device_type", deviceType)
                    .apply();
        }
        if (pairCallback != null) {
            pairCallback.OnUpgradeStart(deviceName, oldVersion, newVersion);
        }
        reportUpgradeProgress(session, 0, UpgradeStage.PREPARING);
        // The switch to update mode has 20 seconds before the timeout fails the session.
        scheduleUpgradeTimeout(session, 20000);
        final ValratroSDK sdk = valratroSDK;
        updateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                switchToUpdateMode(sdk, session);
            }
        });
    }

    public static void beginFirmwareWrite(final PairingSession session) {
        final ValratroSDK valratroSDK = pairingSystem != null
                ? pairingSystem.getValratroSDK(session.device)
                : null;
        if (valratroSDK == null) {
            failPairing(session, PairError.UPGRADE_FAILED, "update device is not open", false);
            return;
        }

        // Removes the switch timeout; no timeout covers the write itself until onFirmwareWritten
        // schedules the next one.
        cancelTimeouts(session);
        // State 4 (UPDATING) gates onUpgradeProgress and onFirmwareWritten.
        session.state = 4;
        // 100 in PREPARING maps to pairing progress 3, where the write range starts.
        reportUpgradeProgress(session, 100, UpgradeStage.PREPARING);
        final int deviceType = session.deviceType;
        final PackageSource source = createFirmwareSource();
        updateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeFirmware(valratroSDK, source, deviceType, session);
            }
        });
    }

    public static void writeFirmware(
            ValratroSDK valratroSDK,
            PackageSource source,
            int deviceType,
            final PairingSession session) {
        boolean success;
        try {
            FirmwareUpdater firmwareUpdater = new FirmwareUpdater(valratroSDK, source);
            firmwareUpdater.mDeviceType = deviceType;
            // The listener is called from the updater's thread, so each update is posted rather
            // than applied here.
            success = firmwareUpdater.updateTxFirmwareViaMSD(new ReadingListener() {
                @Override
                public void onReading(
                        final boolean verifying,
                        final double progress,
                        final double duplicateProgress,
                        final int currentRound,
                        final int totalRounds) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onUpgradeProgress(session, verifying, progress,
                                    duplicateProgress, currentRound, totalRounds);
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            Log.w("AVAPairing", "firmware upgrade crashed", throwable);
            success = false;
        }

        final boolean result = success;
        // Posted after all progress updates from the write on the same handler, so the main thread
        // handles them before the result.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFirmwareWritten(session, result);
            }
        });
    }

    public static void onUpgradeProgress(
            PairingSession session,
            boolean verifying,
            double progress,
            double duplicateProgress,
            int currentRound,
            int totalRounds) {
        if (session != activeSession || session.state != 4) {
            return;
        }
        // Keeps the last reported verifying flag; onFirmwareWritten uses it to report a failure as
        // UPGRADE_VERIFY_FAILED.
        session.cancelled = verifying;
        // Progress is clamped to 0..100, so 120 is reported as 100.
        int percent = (int) Math.max(0, Math.min(100, progress));
        // Maps duplicateProgress onto pairing progress 3..85: 50 gives 3 + 4100 / 100 = 44, and
        // 100 gives 85.
        int pairPercent = 3 + (int) (Math.max(0, Math.min(100, duplicateProgress)) * 82 / 100);
        reportUpgrading(
                session,
                percent,
                verifying ? UpgradeStage.VERIFYING : UpgradeStage.WRITING,
                currentRound,
                totalRounds);
        reportPairingProgress(session, pairPercent);
    }

    /**
     * Ends the firmware write and waits for the transmitter to restart.
     */
    public static void onFirmwareWritten(PairingSession session, boolean success) {
        if (session != activeSession || session.state != 4) {
            return;
        }
        // A failure during verifying becomes UPGRADE_VERIFY_FAILED, any other UPGRADE_FAILED.
        if (!success) {
            failPairing(
                    session,
                    session.cancelled ? PairError.UPGRADE_VERIFY_FAILED : PairError.UPGRADE_FAILED,
                    "firmware upgrade failed",
                    false);
            return;
        }

        Log.i("AVAPairing", "firmware written, waiting for the transmitter to restart");
        // The stored type is removed only after a successful write, so an interrupted write can
        // still be resumed.
        if (appContext != null) {
            appContext.getSharedPreferences("garvodex_pairing", Context.MODE_PRIVATE)
                    .edit()
                    .remove("pending_upgrade_device_type")
                    .apply();
        }
        session.upgraded = true;
        // State 5 (WAIT_REBOOT). The transmitter gets 120 seconds to come back.
        session.state = 5;
        // 0 in RESTARTING maps to pairing progress 85.
        reportUpgradeProgress(session, 0, UpgradeStage.RESTARTING);
        scheduleUpgradeTimeout(session, 120000);
        PairingProgressTask pairingProgressTask = new PairingProgressTask(session);
        // Stored on the session so cancelTimeouts removes the task when the session fails or a new
        // timeout is scheduled.
        session.progressTask = pairingProgressTask;
        mainHandler.postDelayed(pairingProgressTask, 3000);
    }

    /**
     * Pairs the transmitter once it is back in normal mode after the upgrade.
     */
    public static void onUpgradeRestarted(PairingSession session) {
        // Runs only in state 6 (REOPENING).
        if (session != activeSession || session.state != 6) {
            return;
        }
        // 100 in RESTARTING maps to pairing progress 85 + 5 = 90.
        reportUpgradeProgress(session, 100, UpgradeStage.RESTARTING);
        if (pairCallback != null) {
            pairCallback.OnUpgradeEnd();
        }

        final GarvoDexTxPairingSystem system = pairingSystem;
        if (system == null) {
            return;
        }
        // Pairs the same way as onVersionsChecked does when no upgrade is needed.
        session.state = 7;
        PairInfo pairInfo = session.info;
        PairingInfo pairingInfo = new PairingInfo(
                pairInfo.ssid,
                pairInfo.password,
                pairInfo.deviceName,
                pairInfo.ipAddress,
                0);
        pairingInfo.hidden = pairInfo.hidden;
        system.pair(session.device, pairingInfo);
    }

    public static void reopenUpdatedDevice(final PairingSession session) {
        final ValratroSDK valratroSDK = pairingSystem != null
                ? pairingSystem.getValratroSDK(session.device)
                : null;
        // A null SDK means the restarted transmitter was not opened; the session fails.
        if (valratroSDK == null) {
            failPairing(session, PairError.UPGRADE_FAILED, "restarted device is not open", false);
            return;
        }

        final PackageSource source = createFirmwareSource();
        updateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                checkUpgradedVersion(valratroSDK, source, session);
            }
        });
    }

    public static void checkUpgradedVersion(
            ValratroSDK valratroSDK,
            PackageSource source,
            final PairingSession session) {
        try {
            // Waits one second before reading the versions of the restarted transmitter.
            Thread.sleep(1000);
            FirmwareUpdater firmwareUpdater = new FirmwareUpdater(valratroSDK, source);
            int[] normalDeviceInfo = firmwareUpdater.getVersions();
            int[] packageInfo = FirmwarePackages.checkFirmwareInfo(source, normalDeviceInfo);
            // A package still newer only leads to a warning. The version check never stops the
            // pairing, and read errors are just logged.
            if (FirmwarePackages.isNewerThan(packageInfo, normalDeviceInfo)) {
                Log.w("AVAPairing", "transmitter still reports an older firmware after the upgrade");
            }
        } catch (Throwable throwable) {
            Log.w("AVAPairing", "cannot read the transmitter version after the upgrade", throwable);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onUpgradeRestarted(session);
            }
        });
    }

    public static void switchToUpdateMode(ValratroSDK valratroSDK, final PairingSession session) {
        boolean switched = false;
        try {
            // Sends the "switch to update mode" control to the transmitter.
            if (valratroSDK != null) {
                // A four-byte request with the first byte 1 and the rest zero, written to register
                // 1.
                byte[] request = new byte[4];
                Arrays.fill(request, (byte) 0);
                request[0] = 1;
                switched = valratroSDK.regWrite(1, request, request.length);
            }
            Log.d("f", "switchDeviceToMassStorage, result = " + switched);
        } catch (Throwable throwable) {
            Log.w("AVAPairing", "switch to update mode failed", throwable);
        }

        final boolean result = switched;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A false result fails the session only while it is still in state 2 and the
                // device is still connected. Otherwise the timeout or a later step decides the
                // outcome.
                if (session != activeSession || session.state != 2 || result || !session.deviceConnected) {
                    return;
                }
                failPairing(session, PairError.UPGRADE_FAILED, "cannot switch the transmitter to update mode", false);
            }
        });
    }

    public static void reportPairingProgress(PairingSession session, int targetProgress) {
        // Clamped and never decreasing: a target at or below the last reported value, such as 44
        // after 85, is not reported.
        int progress = Math.max(0, Math.min(100, targetProgress));
        if (progress <= session.targetProgress) {
            return;
        }
        session.targetProgress = progress;
        if (pairCallback != null) {
            pairCallback.OnPairing(progress);
        }
    }

    /**
     * The upgrade stage is always reported, then mapped into pairing progress: PREPARING covers
     * 0..3 and RESTARTING 85..90. For example, 50 in RESTARTING gives 85 + 250 / 100 = 87. WRITING
     * and VERIFYING are mapped in onUpgradeProgress.
     */
    public static void reportUpgradeProgress(PairingSession session, int targetProgress, UpgradeStage stage) {
        reportUpgrading(session, targetProgress, stage, 0, 0);

        int progress = Math.max(0, Math.min(100, targetProgress));
        if (stage == UpgradeStage.PREPARING) {
            reportPairingProgress(session, progress * 3 / 100);
        } else if (stage == UpgradeStage.RESTARTING) {
            reportPairingProgress(session, 85 + progress * 5 / 100);
        }
    }

    public static void reportUpgrading(
            PairingSession session,
            int targetProgress,
            UpgradeStage stage,
            int currentRound,
            int totalRounds) {
        // A new stage or round resets the comparison, so progress may drop back, for example to 0
        // when verifying starts after writing reached 100.
        boolean sameStage = stage == session.stage && currentRound == session.attempts;
        int progress = Math.max(0, Math.min(100, targetProgress));
        if (sameStage && progress <= session.progress) {
            return;
        }

        session.progress = progress;
        session.stage = stage;
        // session.attempts holds the current round that the next call compares against.
        session.attempts = currentRound;
        if (pairCallback != null) {
            pairCallback.OnUpgrading(progress, stage, currentRound, totalRounds);
        }
    }

    public static PackageSource createFirmwareSource() {
        // Read on every call, so a new setFirmwareDirectory value applies to the next lookup.
        String directory = firmwareDirectory;
        if (directory.startsWith("/")) {
            return new FileSource(new File(directory));
        }

        // "assets/TxFirmware" becomes asset path "TxFirmware", and "assets" alone becomes the
        // asset root "".
        directory = AssetSource.normalizePath(directory);
        if (directory.equals("assets")) {
            directory = "";
        } else if (directory.startsWith("assets/")) {
            directory = directory.substring("assets/".length());
        }
        return new AssetSource(appContext, directory);
    }

    public static void scheduleUpgradeTimeout(final PairingSession session, long timeout) {
        // Clears both the previous timeout and any pending progress task, so a session has at most
        // one timer.
        cancelTimeouts(session);
        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                // A timeout for a session that already failed or was stopped does nothing.
                if (session != activeSession) {
                    return;
                }
                // A connected device that stalled reports UPGRADE_TIMEOUT. A disconnected one
                // reports UPGRADE_INTERRUPTED, and OnDeviceOutput is also sent below.
                String errorDescription = session.deviceConnected ? PairError.UPGRADE_TIMEOUT : PairError.UPGRADE_INTERRUPTED;
                String stateDescription;
                switch (session.state) {
                    case 1:
                        stateDescription = "CHECKING";
                        break;
                    case 2:
                        stateDescription = "SWITCHING";
                        break;
                    case 3:
                        stateDescription = "UPDATE_DEVICE_OPENING";
                        break;
                    case 4:
                        stateDescription = "UPDATING";
                        break;
                    case 5:
                        stateDescription = "WAIT_REBOOT";
                        break;
                    case 6:
                        stateDescription = "REOPENING";
                        break;
                    case 7:
                        stateDescription = "PAIRING";
                        break;
                    default:
                        stateDescription = "null";
                        break;
                }
                // concat builds text such as "transmitter did not come back in WAIT_REBOOT" for
                // the log only.
                failPairing(session, errorDescription, "transmitter did not come back in ".concat(stateDescription), !session.deviceConnected);
            }
        };
        session.timeoutTask = timeoutTask;
        mainHandler.postDelayed(timeoutTask, timeout);
    }

    public static void cancelTimeouts(PairingSession session) {
        Runnable runnable = session.timeoutTask;
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
            session.timeoutTask = null;
        }
        PairingProgressTask progressTask = session.progressTask;
        if (progressTask != null) {
            mainHandler.removeCallbacks(progressTask);
            session.progressTask = null;
        }
    }

    public static void failPairing(
            PairingSession session,
            String errorDescription,
            String detail,
            boolean outputChanged) {
        // Only the first failure of the active session is reported; later ones for the same
        // session are ignored.
        if (session != activeSession) {
            return;
        }
        cancelTimeouts(session);
        // Cleared before the callbacks, so the application can start another pairing from inside
        // OnPairFail.
        activeSession = null;
        pendingError = null;
        notifyPairFail(errorDescription, detail);
        if (outputChanged && pairCallback != null) {
            pairCallback.OnDeviceOutput();
        }
    }

    public static void notifyPairFail(String errorDescription, String detail) {
        // The detail goes only to the log; the callback receives just the PairError code.
        Log.w("AVAPairing", "pairing failed: " + errorDescription + " (" + detail + ")");
        if (pairCallback != null) {
            pairCallback.OnPairFail(errorDescription);
        }
    }

    public static boolean isSameDevice(UsbDevice device, UsbDevice otherDevice) {
        // Devices are equal when their USB device names match; a null on either side is never
        // equal.
        return device != null
                && otherDevice != null
                && device.getDeviceName().equals(otherDevice.getDeviceName());
    }

    public static String getDeviceName() {
        try {
            // Any failure or empty name from the player falls back to "GarvoDex".
            String str = PMPlayerAndroid.getDeviceRepresentName();
            if (!TextUtils.isEmpty(str)) {
                return str;
            }
        } catch (Throwable throwable) {
            Log.w("AVAPairing", "cannot read the device name: " + throwable);
        }
        return "GarvoDex";
    }
}
