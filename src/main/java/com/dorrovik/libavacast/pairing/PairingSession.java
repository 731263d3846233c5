package com.dorrovik.libavacast.pairing;

import android.hardware.usb.UsbDevice;

/**
 * Created with state 1 and the device connected; device and state change as the transmitter
 * re-enumerates during an upgrade.
 */
public final class PairingSession {

    /** The session state. */
    public int state = 1;

    /** The device that is currently attached, can be replaced on reconnections. */
    public UsbDevice device;

    /** Whether the device is currently attached, the system reboots during the update. */
    public boolean deviceConnected = true;

    /** The info used to initialize the pairing system of the device. */
    public final PairInfo info;

    public int attempts;

    /** Whether the transmitter was upgraded, continues the progress of the firmware update. */
    public boolean upgraded;

    public boolean cancelled;

    /**
     * The transmitter's device type (bits 23..16 of its version word) while upgrading; progress
     * values start at -1, below any reported percentage.
     */
    public int deviceType = -1;
    public int targetProgress = -1;
    public int progress = -1;

    /** The current stage of the firmware update. */
    public UpgradeStage stage;

    /** The pending timeout task. */
    public Runnable timeoutTask;

    /** The task updating the progress while the transmitter is restarting. */
    public PairingProgressTask progressTask;

    public PairingSession(final UsbDevice device, final PairInfo info) {

        this.device = device;
        this.info = info;
    }
}
