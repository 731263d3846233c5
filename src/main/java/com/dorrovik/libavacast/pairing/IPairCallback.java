package com.dorrovik.libavacast.pairing;

/**
 * Callback for the transmitter pairing events.
 */
public interface IPairCallback {
    /**
     * A transmitter is attached.
     */
    public abstract void OnDeviceInput();

    /**
     * The transmitter is detached.
     */
    public abstract void OnDeviceOutput();

    /**
     * The transmitter pairing starts with the configuration to send.
     */
    public abstract void OnPairStart(PairInfo pairInfo);

    /**
     * The pairing progress in percentage.
     */
    public abstract void OnPairing(int progress);

    /**
     * The pairing succeeded.
     */
    public abstract void OnPairSuccess();

    /**
     * The pairing failed, errorDescription is one of PairError.
     */
    public abstract void OnPairFail(String errorDescription);

    /**
     * Pair info is needed in MANUAL mode, pairInfo holds the defaults found.
     *
     * Call confirm() to pair the device or cancel() to drop it.
     */
    public default void OnPairInfoRequired(PairInfo pairInfo) {
    }

    /**
     * The attached device is not accepted as a transmitter.
     */
    public default void OnDeviceRejected(String reason) {
    }

    /**
     * A firmware upgrade of the transmitter starts before it is paired.
     */
    public default void OnUpgradeStart(String deviceName, String oldVersion, String newVersion) {
    }

    /**
     * The firmware upgrade reports its progress in percentage for the current stage.
     */
    public default void OnUpgrading(int progress, UpgradeStage stage, int attempts, int maxRetry) {
    }

    /**
     * The firmware upgrade finished, the transmitter is pairing right after this.
     */
    public default void OnUpgradeEnd() {
    }
}
