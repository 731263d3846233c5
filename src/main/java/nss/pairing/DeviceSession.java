package nss.pairing;

import android.hardware.usb.UsbDevice;

import com.valratro.ValratroSDK;

/**
 * Mutable state for one connected TX device. The ValratroSDK open() is asynchronous; the SDK
 * callback flips {@link #opened} and wakes {@link #openLock}, which the pair() worker
 * waits on before issuing I2C.
 */
class DeviceSession {
	final Object openLock = new Object();
	final UsbDevice usbDevice;
	final DeviceId deviceId;
	final ValratroSDK valratro;
	boolean opened;
	boolean openCompleted;

	public DeviceSession(UsbDevice usbDevice, DeviceId deviceId, ValratroSDK valratro) {
		this.usbDevice = usbDevice;
		this.deviceId = deviceId;
		this.valratro = valratro;
	}

	/**
	 * True only if open finished successfully before the deadline. A timeout or an interrupt
	 * returns false, and the interrupt status is set again.
	 */
	public boolean awaitOpened(long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;

		synchronized (openLock) {
			// Looping handles spurious wakeups, and the remaining wait is recomputed on each pass.
			while (!openCompleted) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}

				try {
					openLock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}

			return opened;
		}
	}

	/**
	 * Both flags are set under the lock before notifyAll, so waiters never see completion without
	 * its result.
	 */
	public void setOpenResult(boolean success) {
		synchronized (openLock) {
			opened = success;
			openCompleted = true;
			openLock.notifyAll();
		}
	}
}
