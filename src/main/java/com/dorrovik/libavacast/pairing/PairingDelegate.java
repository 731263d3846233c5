/*
 * Turns callbacks from a GarvoDexTxPairingSystem into changes of the shared static pairing state
 * in AVAPairing. Each callback except onPairingStarted is wrapped in runIfCurrent. That posts it
 * to AVAPairing.mainHandler and drops it once another pairing system instance has replaced this
 * one. Attach, detach, open and error events drive the firmware-upgrade state numbers of the
 * active PairingSession: 2 to 3 on an update-mode attach, 5 to 6 on a normal-mode attach, and 3
 * and 6 continue on open. Pairing progress, success and failure are only acted on in state 7 for
 * the session's own device. A device attached while idle is recorded by name and leads to a
 * hotspot query once it opens.
 */
package com.dorrovik.libavacast.pairing;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import nss.pairing.GarvoDexTxPairingDelegate;
import nss.pairing.GarvoDexTxPairingSystem;
import nss.pairing.DeviceId;

/**
 * Receives the events of the pairing system and handles them on the main handler.
 */
public final class PairingDelegate implements GarvoDexTxPairingDelegate {

    /**
     * Compared by identity with AVAPairing.pairingSystem in runIfCurrent, and passed to
     * queryHotspotInfo when an idle device opens.
     */
    public final GarvoDexTxPairingSystem system;

    public PairingDelegate(final GarvoDexTxPairingSystem system) {
        this.system = system;
    }

    /**
     * Reports the progress of the pairing write, which fills the range above 90 after an upgrade.
     */
    public static void updateProgress(final UsbDevice device, final int percent) {
        final PairingSession session = AVAPairing.activeSession;
        // Events for another device, with no session, or in any state other than 7 are ignored;
        // the same guard opens failPairing and completePairing.
        if (session != null && session.state == 7 && AVAPairing.isSameDevice(session.device, device)) {
            final PairingSession current = AVAPairing.activeSession;
            // After an upgrade the write's 0 to 100 percent is squeezed into 90 to 100. Percent 50
            // gives 10 * 50 / 100 + 90 = 95, and percent 33 gives 93 through integer division.
            // Without an upgrade the percent passes through unchanged.
            final int base = current.upgraded ? 90 : 0;
            AVAPairing.reportPairingProgress(current, (100 - base) * percent / 100 + base);
        }
    }

    /**
     * Maps the failure reason of the pairing system to an error code and fails the session.
     */
    public static void failPairing(final UsbDevice device, final String reason) {
        final PairingSession session = AVAPairing.activeSession;
        if (session != null && session.state == 7 && AVAPairing.isSameDevice(session.device, device)) {
            final String code;
            // Reasons are matched by exact string. Any reason not listed, including null, maps to
            // WriteFailed, and the original text is still passed on as the message.
            if ("Device not attached".equals(reason)) {
                code = "DeviceNotAttached";
            } else if ("Device open failed".equals(reason)
                    || "Timed out waiting for device to open".equals(reason)) {
                code = "OpenFailed";
            } else if ("Invalid IP Address Format".equals(reason)) {
                code = "InvalidPairInfo";
            } else if ("Device is in firmware update mode".equals(reason)) {
                code = "UpgradeFailed";
            } else {
                code = "WriteFailed";
            }
            AVAPairing.failPairing(AVAPairing.activeSession, code, reason, false);
        }
    }

    /**
     * Ends the session and reports the success.
     */
    public static void completePairing(final UsbDevice device) {
        final PairingSession session = AVAPairing.activeSession;
        if (session != null && session.state == 7 && AVAPairing.isSameDevice(session.device, device)) {
            final PairingSession current = AVAPairing.activeSession;
            // Timeouts are cancelled and activeSession and pendingError cleared before
            // OnPairSuccess runs. The callback therefore sees no pairing in progress, and a new
            // attach can be accepted by onDeviceAttached.
            AVAPairing.cancelTimeouts(current);
            AVAPairing.activeSession = null;
            AVAPairing.pendingError = null;
            Log.i("AVAPairing", "pairing succeeded".concat(current.upgraded ? " after firmware upgrade" : ""));
            final IPairCallback callback = AVAPairing.pairCallback;
            if (callback != null) {
                callback.OnPairSuccess();
            }
        }
    }

    @Override
    public void onDeviceAttached(final UsbDevice device, final DeviceId deviceId) {
        runIfCurrent(() -> {

            final PairingSession session = AVAPairing.activeSession;

            if (session != null) {
                // Decides which transition applies: the session's transmitter is expected back in
                // update mode after state 2 and in normal mode after state 5.
                final boolean updateMode = GarvoDexTxPairingSystem.isUpdateModeDevice(device);

                if (updateMode && session.state == 2) {
                    // The transmitter re-enumerated in the update mode, wait for it to be opened.
                    session.device = device;
                    // The re-enumerated device replaces the old handle so isSameDevice matches the
                    // later events, and its name is stored in pendingError as in the idle attach
                    // path below.
                    session.deviceConnected = true;
                    AVAPairing.pendingError = device.getDeviceName();
                    session.state = 3;
                    // A 30000 ms upgrade timeout is scheduled while waiting for onDeviceOpened,
                    // which in state 3 calls beginFirmwareWrite.
                    AVAPairing.scheduleUpgradeTimeout(session, 30000L);
                    Log.i("AVAPairing", "transmitter entered update mode");
                    AVAPairing.reportUpgradeProgress(session, 50, UpgradeStage.PREPARING);
                    return;

                } else if (!updateMode && session.state == 2
                        && !session.deviceConnected) {

                    // The transmitter came back in normal mode instead of the update mode.
                    AVAPairing.failPairing(session, "UpgradeInterrupted",
                            "transmitter re-plugged before entering update mode", false);

                } else if (!updateMode && session.state == 5) {
                    // The transmitter restarted with the new firmware.
                    AVAPairing.cancelTimeouts(session);
                    // In state 5 the timeouts are cancelled first, then the new handle is adopted
                    // the same way as in the update-mode branch.
                    session.device = device;
                    session.deviceConnected = true;
                    AVAPairing.pendingError = device.getDeviceName();
                    // Continued in onDeviceOpened.
                    session.state = 6;
                    Log.i("AVAPairing", "transmitter restarted after the upgrade");
                    AVAPairing.reportUpgradeProgress(session, 90, UpgradeStage.RESTARTING);
                    return;
                }
            }

            // Reached when there is no session or no transition matched. The normal-mode re-plug
            // branch above also reaches it, since it does not return after failPairing.
            final IPairCallback callback = AVAPairing.pairCallback;
            // A new device is accepted only when nothing is claimed, that is when pendingError and
            // activeSession are both null. Its entry in sessionsByDevice lets onDeviceOpened start
            // the hotspot query. A rejected device goes into seenDevices instead, so its later
            // detach is swallowed.
            if (AVAPairing.pendingError == null && AVAPairing.activeSession == null) {
                AVAPairing.pendingError = device.getDeviceName();
                AVAPairing.sessionsByDevice.put(device.getDeviceName(), device);
                if (callback != null) {
                    callback.OnDeviceInput();
                }
            } else {
                Log.w("AVAPairing", "transmitter rejected, another transmitter is pairing");
                AVAPairing.seenDevices.add(device.getDeviceName());
                if (callback != null) {
                    callback.OnDeviceRejected("Busy");
                }
            }
        });
    }

    @Override
    public void onDeviceDetached(final UsbDevice device, final DeviceId deviceId) {
        runIfCurrent(() -> {

            // A rejected device was never claimed, so a true result from remove means its detach
            // only clears that entry and reports nothing.
            if (AVAPairing.seenDevices.remove(device.getDeviceName())) {
                return;
            }

            // The record left by an unopened attach and a matching pendingDevice are dropped
            // before the session checks.
            AVAPairing.sessionsByDevice.remove(device.getDeviceName());

            final UsbDevice pendingDevice = AVAPairing.pendingDevice;
            if (pendingDevice != null && pendingDevice.getDeviceName().equals(device.getDeviceName())) {
                AVAPairing.pendingDevice = null;
            }

            final PairingSession session = AVAPairing.activeSession;
            if (session != null && AVAPairing.isSameDevice(session.device, device)) {

                // State 2 and state 5 expect the device to vanish before it comes back, so they
                // only mark it disconnected. Removal in states 3, 4 or 6 counts as an interrupted
                // upgrade.
                switch (session.state - 1) { // case n is state n + 1: states 1 and 7 fall to default
                    case 1:
                        // Wait for the transmitter to re-enumerate.
                        session.deviceConnected = false;
                        // The 12000 ms timeout is scheduled for the re-enumeration. Clearing
                        // deviceConnected is what makes a later normal-mode attach in state 2 fail
                        // the session in onDeviceAttached.
                        AVAPairing.scheduleUpgradeTimeout(session, 12000L);
                        break;

                    case 2:
                    case 3:
                    case 5:
                        AVAPairing.failPairing(session, "UpgradeInterrupted",
                                "transmitter removed during the upgrade", true);
                        break;

                    // No timeout is scheduled here; the normal-mode attach in onDeviceAttached
                    // cancels timeouts and moves the session to state 6.
                    case 4:
                        // The transmitter is expected to restart.
                        session.deviceConnected = false;
                        break;

                    default:
                        AVAPairing.failPairing(session, "DeviceNotAttached",
                                "transmitter removed during pairing", true);
                        break;
                }
                // A detach of the session's own device never reaches OnDeviceOutput.
                return;
            }

            // pendingError is cleared only while it still names this device, so the detach of any
            // other device leaves the claim in place.
            if (device.getDeviceName().equals(AVAPairing.pendingError)) {
                AVAPairing.pendingError = null;
            }

            final IPairCallback callback = AVAPairing.pairCallback;
            if (callback != null) {
                callback.OnDeviceOutput();
            }
        });
    }

    @Override
    public void onDeviceOpened(final UsbDevice device, final DeviceId deviceId) {
        runIfCurrent(() -> {

            final PairingSession session = AVAPairing.activeSession;

            if (session != null && AVAPairing.isSameDevice(session.device, device)) {
                if (session.state == 3) {
                    AVAPairing.beginFirmwareWrite(session);
                    return;
                }

                if (session.state == 6) {
                    AVAPairing.reopenUpdatedDevice(session);
                    return;
                }
            }

            // The remove both tests and consumes the record made by onDeviceAttached, so each
            // accepted attach triggers at most one queryHotspotInfo. Devices attached during a
            // session or rejected were never recorded.
            if (AVAPairing.sessionsByDevice.remove(device.getDeviceName()) != null) {
                AVAPairing.queryHotspotInfo(system, device);
            }
        });
    }

    @Override
    public void onPairingStarted(final UsbDevice device, final DeviceId deviceId) {

    }

    @Override
    public void onPairingProgress(final UsbDevice device, final DeviceId deviceId, final int percent) {
        // The static handler repeats its own device and state 7 check when the posted event runs.
        runIfCurrent(() -> updateProgress(device, percent));
    }

    @Override
    public void onPairingSucceeded(final UsbDevice device, final DeviceId deviceId) {
        runIfCurrent(() -> completePairing(device));
    }

    @Override
    public void onPairingFailed(final UsbDevice device, final DeviceId deviceId, final String reason) {
        runIfCurrent(() -> failPairing(device, reason));
    }

    @Override
    public void onError(final UsbDevice device, final DeviceId deviceId, final String reason) {
        runIfCurrent(() -> {

            final PairingSession session = AVAPairing.activeSession;
            // Errors on the session's device in state 3 or 6 fail the upgrade with the pairing
            // system's reason text.
            if (session != null && AVAPairing.isSameDevice(session.device, device)
                    && (session.state == 3
                    || session.state == 6)) {

                AVAPairing.failPairing(session, "UpgradeFailed", reason, false);
                return;
            }

            // An error on a device still waiting to open releases its claim and reports
            // OpenFailed; errors on any other device are only logged.
            if (AVAPairing.sessionsByDevice.remove(device.getDeviceName()) != null) {
                if (device.getDeviceName().equals(AVAPairing.pendingError)) {
                    AVAPairing.pendingError = null;
                }
                AVAPairing.notifyPairFail("OpenFailed", reason);
            } else {
                Log.w("AVAPairing", "device error: " + reason);
            }
        });
    }

    /**
     * Ensures that the events are only handled when this instance is still the current pairing
     * system instance.
     */
    public void runIfCurrent(final Runnable event) {
        // Posting defers the identity check to when the event runs, so an event queued before the
        // pairing system was replaced is dropped even though it arrived while this delegate was
        // current.
        AVAPairing.mainHandler.post(() -> {
            if (system == AVAPairing.pairingSystem) {
                event.run();
            }
        });
    }
}
