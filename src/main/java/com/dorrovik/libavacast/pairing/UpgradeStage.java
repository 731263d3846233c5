package com.dorrovik.libavacast.pairing;

/**
 * Stages reported alongside the firmware update progress, in the order listed.
 */
public enum UpgradeStage {
    /** The transmitter is entering the firmware update mode. */
    PREPARING,
    /** The firmware is being written to the transmitter. */
    WRITING,
    /** The firmware is being verified on the transmitter. */
    VERIFYING,
    /** The transmitter is restarting with the new firmware. */
    RESTARTING,
}
