package nss.pairing;

import android.hardware.usb.UsbDevice;

/** Callbacks the host receives as GarvoDex TX hardware attaches, pairs, and detaches. */
public interface GarvoDexTxPairingDelegate {

	/** A supported GarvoDex TX device was attached; the SDK is opening it. */
	void onDeviceAttached(UsbDevice device, DeviceId id);

	/** A supported GarvoDex TX device was detached. */
	void onDeviceDetached(UsbDevice device, DeviceId id);

	/** The SDK finished opening the device and it is ready to pair. */
	void onDeviceOpened(UsbDevice device, DeviceId id);

	/** The SDK reported an error, or opening the device failed. */
	void onError(UsbDevice device, DeviceId id, String message);

	/** Provisioning failed at some point. */
	void onPairingFailed(UsbDevice device, DeviceId id, String reason);

	/**
	 * optional hook
	 * @param percent 0..100
	 */
	default void onPairingProgress(UsbDevice device, DeviceId id, int percent) {
	}

	/** Provisioning has started. */
	void onPairingStarted(UsbDevice device, DeviceId id);

	/** Provisioning completed successfully. */
	void onPairingSucceeded(UsbDevice device, DeviceId id);
}
