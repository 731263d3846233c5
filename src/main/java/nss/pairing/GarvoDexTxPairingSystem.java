/*
 * Finds supported USB transmitter devices, opens each one through its own SDK instance keyed by
 * device name, and writes pairing settings into its configuration memory over I2C. start()
 * registers the attach/detach receiver and attaches devices that are already plugged in; stop()
 * unregisters it and closes every session. pair() checks the session on the caller's thread, then
 * a new worker thread waits for the asynchronous open and writes, in order, the pairing-mode flag,
 * device name, SSID, password, channel, receiver IP and a flash trigger byte. Length-prefixed
 * fields get a length byte plus null-terminated content, and content chunks are read back and
 * compared.
 */
package nss.pairing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.valratro.ValratroSDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches USB attach and detach, opens each supported device through its own ValratroSDK instance
 * keyed by device name, and writes pairing config over I2C. Delegate calls come from the broadcast
 * receiver, the SDK callback and the pairing worker thread.
 */
public class GarvoDexTxPairingSystem {
	/**
	 * Reasons passed to onPairingFailed; other failures carry the message of the exception thrown
	 * in the worker, such as the per-field write errors.
	 */
	public static final String REASON_DEVICE_NOT_ATTACHED = "Device not attached";
	public static final String REASON_OPEN_TIMEOUT = "Timed out waiting for device to open";
	public static final String REASON_OPEN_FAILED = "Device open failed";
	public static final String REASON_INVALID_IP = "Invalid IP Address Format";

    /**
     * Ids of a device in firmware update mode, matched exactly by isUpdateModeDevice.
     */
    public static final int UPDATE_MODE_VID = 0xEB1A;
    public static final int UPDATE_MODE_PID = 0x0018;
	public static final String REASON_UPDATE_MODE = "Device is in firmware update mode";

	private static final String TAG = "GarvoDexTxPairing";
	/**
	 * Upper bound a pairing worker waits for the open callback before failing with
	 * REASON_OPEN_TIMEOUT.
	 */
	private static final long   OPEN_TIMEOUT_MS = 10_000;
	// I2C slave address of the TX configuration memory.
	private static final int    I2C_SLAVE_ADDR  = 0xA0;
	// Flag that switches the TX into pairing mode.
	private static final int    ADDR_PAIRING_MODE = 0x0400;
	// Largest chunk sent in a single I2C write.
	private static final int    MAX_I2C_TRANSFER = 32;
	/**
	 * Progress step n is reported as n*100/7 percent with integer division, so step 3 gives 42 and
	 * step 7 gives 100.
	 */
	private static final int PAIRING_STEPS = 7;

	// Configuration layout. Each value is stored as a length byte followed by its content,
	// except the Wi-Fi channel, which is content-only.
	private static final int ADDR_DEV_NAME_LEN = 0x0300;
	/**
	 * Each field region runs up to the next start address: the name and SSID get 0x20 = 32 bytes
	 * each, while the password (0x0350 to 0x0390) and the receiver IP (0x0390 to 0x03D0) get 64
	 * bytes each.
	 */
	private static final int ADDR_DEV_NAME_START = 0x0310;
	/**
	 * The four length bytes sit at consecutive addresses 0x0300 to 0x0303, one for each
	 * length-prefixed field.
	 */
	private static final int ADDR_SSID_LEN = 0x0301;
	private static final int ADDR_SSID_START = 0x0330;
	private static final int ADDR_PASSWORD_LEN = 0x0302;
	private static final int ADDR_PASSWORD_START = 0x0350;
	private static final int ADDR_CHANNEL_START = 0x03D0;
	private static final int ADDR_RX_IP_LEN = 0x0303;
	private static final int ADDR_RX_IP_START = 0x0390;

	/**
	 * findSupportedDevice matches entries here by exact vendor and product id. The list is filled
	 * by the static block and by registerSupportedDevice. Devices not listed are ignored by both
	 * the receiver and start().
	 */
	private static final List<DeviceId> SUPPORTED_DEVICES = new ArrayList<>();

	private final Context context;
	/**
	 * Keyed by UsbDevice.getDeviceName(), so any UsbDevice object describing the same attached
	 * device finds the session; an entry lives from attach until detach or stop.
	 */
	private final Map<String, DeviceSession> sessions = new HashMap<String, DeviceSession>();
	private GarvoDexTxPairingDelegate delegate;

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a device extra, and devices with unsupported ids, are dropped
			// before the action is checked, so they cause no delegate calls.
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null) {
				return;
			}
			final DeviceId id = findSupportedDevice(device);
			if (id == null) {
				return; // not an GarvoDex TX device
			}
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				attach(device, id);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Detach looks the session up by device name, so a device that never got a session
				// produces no onDeviceDetached.
				detach(device);
			}
		}
	};

	public GarvoDexTxPairingSystem(Context context) {
		this.context = context.getApplicationContext();
	}

	private void attach(UsbDevice device, DeviceId deviceId) {
		// A device attached twice (start()'s scan racing the ATTACHED broadcast) keeps its session.
		if (sessions.containsKey(device.getDeviceName())) return;
		// The delegate is copied into a local once, so a concurrent setDelegate(null) cannot slip
		// in between the null check and the call.
		final GarvoDexTxPairingDelegate dg = this.delegate;
		if (dg != null) {
			dg.onDeviceAttached(device, deviceId);
		}

		// A fresh SDK instance per attach; open() reports its result through the callback.
		ValratroSDK sdk = new ValratroSDK(context, new ValratroSDK.Callback() {
			@Override public void OnOpenCompleted(boolean success) {
				// The session is looked up when the callback fires; if the device was detached
				// meanwhile, the result is ignored and the delegate hears nothing.
				DeviceSession session = GarvoDexTxPairingSystem.this.sessions.get(device.getDeviceName());
				if (session != null) {
					// The result is recorded first, which wakes any pair() worker blocked in
					// awaitOpened before the delegate is told.
					session.setOpenResult(success);
					final GarvoDexTxPairingDelegate current = delegate;
					if (success) {
						if (current != null) {
							current.onDeviceOpened(device, deviceId);
						}
					} else {
						if (current != null) {
							current.onError(device, deviceId, "Open failed");
						}
					}
				}
			}
			@Override public void OnError(String msg) {
				final GarvoDexTxPairingDelegate current = delegate;
				if (current != null) {
					current.onError(device, deviceId, msg);
				}
			}
		});
		// The session is stored before open() is called, so a callback that arrives during or
		// right after open() finds it instead of being ignored.
		DeviceSession session = new DeviceSession(device, deviceId, sdk);
		sessions.put(device.getDeviceName(), session);
		sdk.open(deviceId.vid, deviceId.pid);
	}

	/**
	 * Close failures are only logged, so detach and stop still drop the session.
	 */
	private static void closeQuietly(DeviceSession s) {
		try {
			s.valratro.close();
		} catch (Exception e) {
			Log.w(TAG, "ValratroSDK close failed: " + e);
		}
	}

	/**
	 * Encodes the text as UTF-8 and appends a zero byte that the length byte counts. For example,
	 * "ab" becomes {0x61, 0x62, 0} with length 3, and null becomes a lone zero byte with length 1.
	 */
	private byte[] convertToHardwareBytes(String text) {
		if (text == null) {
			return new byte[]{ 0 };
		}

		final byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		final byte[] out = new byte[plain.length + 1];
		System.arraycopy(plain, 0, out, 0, plain.length);
		out[plain.length] = 0; // null terminator counted by the length byte
		return out;
	}

	private void detach(UsbDevice device) {
		// Removing the session before closing it means later lookups by pair, read or write
		// already treat the device as gone.
		final DeviceSession session = sessions.remove(device.getDeviceName());
		if (session != null) {
			closeQuietly(session);
		}
		final GarvoDexTxPairingDelegate dg = this.delegate;
		if (session != null && dg != null) {
			dg.onDeviceDetached(device, session.deviceId);
		}
	}

	/**
	 * Writes 0x01 to the pairing-mode flag and reads it back, for up to 10 attempts with 100 ms
	 * between them (about one second). Returns true only when the read-back byte equals 0x01.
	 */
	private boolean enablePairingMode(DeviceSession session) {
		// Register addresses are sent big-endian, so 0x0400 becomes {0x04, 0x00}.
		final byte[] addr = { (byte) ((ADDR_PAIRING_MODE >> 8) & 0xff), (byte) (ADDR_PAIRING_MODE & 0xff) };
		final byte[] value = { 0x01 };

		for (int i = 0; i < 10; i++) {
			final byte[] check = { 0 };

			// && short-circuits, so a failed write skips the read and goes straight to the pause.
			if (
				session.valratro.i2cWrite(I2C_SLAVE_ADDR, addr, addr.length, value, value.length) &&
					session.valratro.i2cRead(I2C_SLAVE_ADDR, addr, addr.length, check, check.length, false)
			) {
				if (check[0] == value[0]) {
					return true;
				}
			}
			// An interrupt only cuts the pause short; the retry loop keeps going.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// ignored; retry
			}
		}
		return false;
	}

	/**
	 * Linear scan that returns the list's own DeviceId instance, or null when no entry matches.
	 */
	private DeviceId findSupportedDevice(UsbDevice device) {
		final int vid = device.getVendorId();
		final int pid = device.getProductId();

		for (DeviceId id : SUPPORTED_DEVICES) {
			if (id.vid == vid && id.pid == pid) {
				return id;
			}
		}
		return null;
	}

	/**配置 Channel: 2 Bytes.
	 * High Byte = (Channel >> 8) & 0xFF
	 * Low Byte = Channel & 0xFF
	 */
	private byte[] formatChannel(int channel) {
		// Big-endian 16 bits: channel 6 gives {0x00, 0x06}. Higher bits are dropped, so 65542 also
		// gives {0x00, 0x06}.
		return new byte[] {
			(byte) ((channel >> 8) & 0xFF),
			(byte) (channel & 0xFF)
		};
	}

	private byte[] formatIpAddress(String ip) {
		if (ip == null) {
			return null;
		}

		try {
			// split drops trailing empty strings, so "1.2.3.4." still yields four parts, while
			// "1.2..4" yields an empty part that parseInt rejects.
			final String[] parts = ip.split("\\.");
			if (parts.length == 4) {
				final int[] octets = new int[4];
				for (int i = 0; i < 4; i++) {
					octets[i] = Integer.parseInt(parts[i]);
					if (octets[i] < 0 || octets[i] > 255) {
						return null;
					}
				}
				final String content = String.format("%03d%03d%03d%03d",
					octets[0],
					octets[1],
					octets[2],
					octets[3]
				);

				return convertToHardwareBytes(content);
			}
		} catch (Exception ignored) {
			// Malformed address; treated as invalid.
		}
		return null;
	}

	/**
	 * Static, so callers can recognise an update-mode device without an instance; null gives
	 * false.
	 */
	public static boolean isUpdateModeDevice(UsbDevice device) {
		return
			device != null &&
				device.getVendorId() == UPDATE_MODE_VID &&
				device.getProductId() == UPDATE_MODE_PID;
	}

	/**
	 * Duplicates are skipped through DeviceId.equals. The list is static, so a registration
	 * applies to every instance.
	 */
	public static void registerSupportedDevice(int vid, int pid) {
		DeviceId other = new DeviceId(vid, pid);
		if (!SUPPORTED_DEVICES.contains(other)) {
			SUPPORTED_DEVICES.add(other);
		}
	}

	private void reportProgress(UsbDevice device, DeviceSession s, int step) {
		final GarvoDexTxPairingDelegate dg = this.delegate;
		if (dg != null) {
			dg.onPairingProgress(device, s.deviceId, (step * 100) / PAIRING_STEPS);
		}
	}

	/**
	 * 寫入 Content (通用型)，支援長字串 (如 Device Name)
	 * 加入迴圈重試與驗證機制
	 */
	private boolean writeContentConfig(DeviceSession s, int startAddress, byte[] data) {
		// Writes data in chunks of at most 32 bytes, each at startAddress plus its offset. For
		// example, 13 bytes at 0x0390 take one chunk, while 40 bytes at 0x0310 take 32 bytes at
		// 0x0310 and then 8 at 0x0330. Each chunk is written, read back and compared, for up to 10
		// tries with a 100 ms pause after every failed try. A chunk that never verifies ends the
		// call with false, and earlier chunks stay written.
		final byte[] addr = new byte[2];
		int offset = 0;
		final byte[] buf = new byte[MAX_I2C_TRANSFER];
		final byte[] checkBuf = new byte[MAX_I2C_TRANSFER];

		while (offset < data.length) {
			final int currentAddr = startAddress + offset;

			addr[0] = (byte) ((currentAddr >> 8) & 0xFF);
			addr[1] = (byte) (currentAddr & 0xFF);

			final int chunkSize = Math.min(MAX_I2C_TRANSFER, data.length - offset);

			// Prepare buffer
			Arrays.fill(buf, (byte) 0);
			// Both buffers are zeroed per chunk, so bytes a read leaves unfilled compare as zero
			// rather than as leftovers from the previous chunk.
			Arrays.fill(checkBuf, (byte) 0);
			System.arraycopy(data, offset, buf, 0, chunkSize);

			// retry for 10 times
			boolean success = false;
			for (int i = 0; i < 10; i++) {
				// 1. Write Chunk
				if (s.valratro.i2cWrite(I2C_SLAVE_ADDR, addr, addr.length, buf, chunkSize)) {

					// 2. Read Chunk back
					if (s.valratro.i2cRead(I2C_SLAVE_ADDR, addr, addr.length, checkBuf, chunkSize, false)) {

						// 3. Verify Data
						boolean match = true;
						// Stops at the first mismatching byte, so each attempt logs at most one
						// mismatch.
						for (int k = 0; k < chunkSize; k++) {
							if (buf[k] != checkBuf[k]) {
								Log.e(
									TAG,
									"verify mismatch at 0x" + Integer.toHexString(currentAddr + k) +
										" wrote=" + (buf[k] & 0xff) +
										" read=" + (checkBuf[k] & 0xff)
								);
								match = false;
								break;
							}
						}

						if (match) {
							success = true;
							break; // Chunk success
						}
					}
					else {
						Log.e(TAG, "i2cRead failed at index 0x" + Integer.toHexString(currentAddr));
					}
				}
				else {
					Log.e(
						TAG,
						"i2cWrite content failed at index 0x" + Integer.toHexString(currentAddr) +
							" bytes=" + chunkSize
					);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// ignored; retry
				}
			}

			if (!success) {
				return false;
			}

			offset += chunkSize;
		}
		return true;
	}

	/**
	 * Writes the low byte of data at address, for up to 10 attempts with 100 ms between them. No
	 * read-back is done, so success means only that i2cWrite returned true. Values above 255 wrap,
	 * so 300 is stored as 44.
	 */
	private boolean writeLengthConfig(DeviceSession s, int address, int data) {
		byte[] addr = {
			(byte) ((address >> 8) & 0xFF),
			(byte) (address & 0xFF)
		};
		byte[] val = { (byte) (data & 0xFF) };

		for (int i = 0; i < 10; i++) {
			if (s.valratro.i2cWrite(I2C_SLAVE_ADDR, addr, addr.length, val, val.length)) {
				return true;
			}
			Log.e(TAG, "i2cWrite length failed at index 0x" + Integer.toHexString(address) + " data=" + data + " attempt " + (i + 1));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// ignored; retry
			}
		}

		return false;
	}

	// Direct access to the device's ValratroSDK once it is opened.
	public ValratroSDK getValratroSDK(UsbDevice device) {
		// Returns null until the open callback has reported success, and also after a failed open.
		DeviceSession s = sessions.get(device.getDeviceName());
		return s != null && s.opened ? s.valratro : null;
	}

	public boolean isConnected(UsbDevice device) {
		DeviceSession s = sessions.get(device.getDeviceName());
		// True only after a successful open callback; a pending or failed open counts as not
		// connected.
		return s != null && s.opened;
	}

	public void pair(final UsbDevice device, final PairingInfo info) {
		// Only the session lookup and the update-mode check run on the caller's thread, and a
		// failure there is reported once and ends the call. Every later outcome comes through the
		// delegate from the worker thread.
		final DeviceSession session = sessions.get(device.getDeviceName());
		if (session == null) {
			final GarvoDexTxPairingDelegate dg = this.delegate;
			if (dg != null) {
				// The DeviceId is null because there is no session to take it from.
				dg.onPairingFailed(device, null, REASON_DEVICE_NOT_ATTACHED);
			}
			return;
		}
		if (isUpdateModeDevice(device)) {
			GarvoDexTxPairingDelegate dg = this.delegate;
			if (dg != null) {
				dg.onPairingFailed(device, session.deviceId, REASON_UPDATE_MODE);
			}
			return;
		}
		final GarvoDexTxPairingDelegate dg = this.delegate;
		if (dg != null) {
			dg.onPairingStarted(device, session.deviceId);
		}

		// The worker blocks on the open and sleeps between retries, so this work runs off the
		// caller's thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// Provisioning is a multi-step I2C sequence, so wait for the open to complete.
					if (!session.awaitOpened(OPEN_TIMEOUT_MS)) {
						// openCompleted tells a failed open apart from one that never reported. An
						// interrupt while waiting also lands here and reads as a timeout when no
						// result has arrived yet.
						throw new Exception(session.openCompleted ? REASON_OPEN_FAILED : REASON_OPEN_TIMEOUT);
					}

					reportProgress(device, session, 0);

					// Switch the TX into pairing mode. If the device never confirms the flag,
					// the Wi-Fi config is written anyway.
					boolean pairingMode = enablePairingMode(session);
					if (!pairingMode) {
						Log.w(TAG, "pairing mode flag not accepted by the device; continuing");
					}
					reportProgress(device, session, 1);


					// 1. Write Device Name
					byte[] nameData = convertToHardwareBytes(info.deviceName);
					// The name gets 32 bytes (0x0330 - 0x0310), terminator included.
					final int nameMax = ADDR_SSID_START - ADDR_DEV_NAME_START;
					if (nameData.length > nameMax) {
						int end = nameMax - 1;
						// Steps back over UTF-8 continuation bytes (10xxxxxx) so no character is
						// split, then puts the terminator at that boundary. If byte 31 starts a
						// character, bytes 0..30 are kept and the length is 32. If byte 31
						// continues a character that starts at byte 30, the length is 31.
						while (end > 0 && (nameData[end] & 0xC0) == 0x80) {
							end--;
						}
						nameData = Arrays.copyOf(nameData, end + 1);
						nameData[end] = 0;
					}
					// The length byte is written before the content, and || stops at the first
					// failure, so a failed length write skips the content.
					if (!writeLengthConfig(session, ADDR_DEV_NAME_LEN, nameData.length) || !writeContentConfig(session, ADDR_DEV_NAME_START, nameData)) {
						throw new Exception("Write Device Name Failed");
					}
					reportProgress(device, session, 2);
					// If write sequential, a little wait is needed.
					Thread.sleep(100);

					// 2. Write SSID
					byte[] ssidData = convertToHardwareBytes(info.ssid);
					if (!writeLengthConfig(session, ADDR_SSID_LEN, ssidData.length) || !writeContentConfig(session, ADDR_SSID_START, ssidData)) {
						throw new Exception("Write SSID Failed");
					}
					reportProgress(device, session, 3);

					Thread.sleep(100);

					// 3. Write Password
					byte[] passData = convertToHardwareBytes(info.password);
					if (!writeLengthConfig(session, ADDR_PASSWORD_LEN, passData.length) || !writeContentConfig(session, ADDR_PASSWORD_START, passData)) {
						throw new Exception("Write Password Failed");
					}
					reportProgress(device, session, 4);

					Thread.sleep(100);

					// 4. Write Channel (Content Only)
					final byte[] chData = formatChannel(info.channel);
					// Channel is stored as content with no length byte. This write is best-effort,
					// so a failure here is logged rather than aborting pairing.
					if (!writeContentConfig(session, ADDR_CHANNEL_START, chData)) {
						Log.w(TAG, "Wi-Fi channel content not accepted by the device; continuing, as the reference implementation does");
					}
					reportProgress(device, session, 5);

					Thread.sleep(100);

					// 5. Write IP Address
					byte[] ipData = formatIpAddress(info.ipAddress);
					// The IP is only checked here, after the name, SSID, password and channel have
					// already been written.
					if (ipData == null) {
						throw new Exception(REASON_INVALID_IP);
					}
					if (!writeLengthConfig(session, ADDR_RX_IP_LEN, ipData.length) || !writeContentConfig(session, ADDR_RX_IP_START, ipData)) {
						throw new Exception("Write IP Address Failed");
					}
					reportProgress(device, session, 6);

					Thread.sleep(100);

					// 6. Trigger Flash Write: a zero byte written just past the IP content.
					int flashAddress = ADDR_RX_IP_START + ipData.length;
					// The trigger byte goes just past the IP content: a 13-byte IP at 0x0390 puts
					// it at 0x039D. It is a single zero byte with no read-back.
					if (!writeLengthConfig(session, flashAddress, 0)) {
						throw new Exception("Trigger Flash Write Failed");
					}
					reportProgress(device, session, 7);

					final GarvoDexTxPairingDelegate current = delegate;
					if (null != current) {
						current.onPairingSucceeded(device, session.deviceId);
					}
				}
				catch (Exception e) {
					// Any exception thrown above, including an interrupted sleep, ends the worker
					// with onPairingFailed carrying that exception's message.
					final GarvoDexTxPairingDelegate current = delegate;
					if (null != current) {
						current.onPairingFailed(device, session.deviceId, e.getMessage());
					}
				}
			}
		}).start();
	}

	// Raw I2C passthrough.
	public boolean read(UsbDevice device, int slaveAddr, byte[] reg, byte[] buf, boolean useRepeatedStart) {
		final DeviceSession session = sessions.get(device.getDeviceName());
		// Passthroughs need a successful open; otherwise they return false without calling the
		// SDK. Transfer lengths are taken from the arrays passed in.
		return session != null && session.opened
			? session.valratro.i2cRead(slaveAddr, reg, reg.length, buf, buf.length, useRepeatedStart)
			: false;
	}
	public void setDelegate(GarvoDexTxPairingDelegate delegate) {
		// Read at call time by the receiver, the SDK callbacks and the pairing workers, so a
		// change also affects callbacks already under way.
		this.delegate = delegate;
	}

	public void start() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// The receiver is registered before the scan, so a device plugged in during the scan is
		// not missed; attach skips the second report by device name.
		context.registerReceiver(usbReceiver, filter);

		final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : usb.getDeviceList().values()) {
			DeviceId id = findSupportedDevice(device);
			if (id != null) {
				attach(device, id);
			}
		}
	}

	public void stop() {
		try {
			// Unregistering a receiver that is not registered throws; swallowing it lets stop()
			// run before start() or run twice.
			context.unregisterReceiver(usbReceiver);
		} catch (Exception ignored) {
			// the receiver may not be registered
		}

		// Sessions are closed here without any onDeviceDetached calls.
		for (DeviceSession s : sessions.values()) {
			closeQuietly(s);
		}
		sessions.clear();
	}

	// Raw I2C passthrough.
	public boolean write(UsbDevice device, int slaveAddr, byte[] reg, byte[] data) {
		final DeviceSession session = sessions.get(device.getDeviceName());
		return session != null && session.opened
			? session.valratro.i2cWrite(slaveAddr, reg, reg.length, data, data.length)
			: false;
	}

	static {
		// VID/PID pairs handled by this pairing system; every device goes through the same
		// I2C pairing routine.
		SUPPORTED_DEVICES.add(new DeviceId(0x1DE1, 0x0001));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0x1002));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0x0226));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0xE122));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0xE123));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0xE12D));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0xE12E));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0xE12F));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0xE130));
		SUPPORTED_DEVICES.add(new DeviceId(0xEB1A, 0xE131));
		// The update-mode id is listed, so such a device is attached and opened, and pair() then
		// refuses it with REASON_UPDATE_MODE.
		SUPPORTED_DEVICES.add(new DeviceId(UPDATE_MODE_VID, UPDATE_MODE_PID));
	}
}
