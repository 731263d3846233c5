package com.dorrovik.libavacast.pairing;

/**
 * Error descriptions passed to IPairCallback.OnPairFail().
 */
public final class PairError {
    /**
     * The values are the exact strings passed to OnPairFail, so changing one changes what
     * applications compare against.
     */
    public static final String BUSY = "Busy";

    /** The transmitter is not open. */
    public static final String OPEN_FAILED = "OpenFailed";

    /** Firmware upgrading failed. */
    public static final String UPGRADE_FAILED = "UpgradeFailed";

    public static final String WRITE_FAILED = "WriteFailed";

    /** The firmware upgrade failed while verifying. */
    public static final String UPGRADE_VERIFY_FAILED = "UpgradeVerifyFailed";

    /** The transmitter did not come back in time during the upgrade. */
    public static final String UPGRADE_TIMEOUT = "UpgradeTimeout";

    /** The transmitter disconnected while a firmware upgrade was running. */
    public static final String UPGRADE_INTERRUPTED = "UpgradeInterrupted";

    public static final String DEVICE_NOT_ATTACHED = "DeviceNotAttached";

    /** The pair info is missing or invalid. */
    public static final String INVALID_PAIR_INFO = "InvalidPairInfo";

    /** The SDK cannot read the hotspot configuration. */
    public static final String HOTSPOT_INFO_UNAVAILABLE = "HotspotInfoUnavailable";

    /** The pairing was cancelled by the application. */
    public static final String CANCELLED = "Cancelled";
}
