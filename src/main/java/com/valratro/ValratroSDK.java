/*
 * Drives a USB device from Android through HID feature-report control transfers or through a pair
 * of bulk endpoints. open() finds the device by vendor and product ID and asks for permission when
 * it is missing. The registered UsbReceiver finishes the open once permission is granted, and
 * openAndClaimInterface claims the first usable HID or mass-storage interface and reports through
 * the Callback. The I2C and register methods build a small command packet, send it as one or two
 * feature reports and, for reads, fetch the reply with a GET_REPORT. bulkRead and bulkWrite use
 * the bulk endpoints directly, most public entry points return false while no connection is open,
 * and close() releases the device and unregisters the receiver.
 */
package com.valratro;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class ValratroSDK {
    /**
     * Used to get the USB service and to register and unregister the receiver; open() refuses to
     * run when it is null.
     */
    private Context context;
    /**
     * Receives every error message and the open outcome; open() refuses to run when it is null,
     * since later code calls it without checks.
     */
    private Callback callback;
    private final String tag = getClass().getSimpleName();
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    /**
     * Shared monitor for the connection, device, receiver and every transfer, so an open, close or
     * transfer never runs while another is in progress.
     */
    private final Object lock = new Object();
    /**
     * Remembered by open() so the receiver can tell whether an attach or detach broadcast concerns
     * this device.
     */
    private int vendorId;
    private int productId;
    private BroadcastReceiver receiver;
    /**
     * Built in open() and reused by the receiver when the device is plugged in again, so the
     * permission result always comes back with the same action.
     */
    private PendingIntent permissionIntent;

    /**
     * The claimed interface; its ID addresses the HID control transfers, and closeDevice releases
     * it.
     */
    private UsbInterface usbInterface;
    /**
     * Set only when a mass-storage interface is scanned; bulkRead and bulkWrite return false while
     * these are null.
     */
    private UsbEndpoint bulkInEndpoint = null;
    private UsbEndpoint bulkOutEndpoint = null;

    public ValratroSDK(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }
    /**
     * Sends data as a Feature report with HID SET_REPORT (request type 0x21, request 0x09, report
     * type 3 in the high byte of wValue). Byte 0 carries the report ID and the payload follows, so
     * with reportId 0x97 and dataSize 40 the transfer is 41 bytes; 40 is therefore the largest
     * payload the 41-byte buffer holds. Returns the controlTransfer result, negative on failure,
     * with a one-second timeout.
     */
    private int hidSetReport(final int reportId, final byte[] data, final int dataSize) {
        byte[] bytes = new byte[41];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = (byte) (reportId & 0x00ff);
        System.arraycopy(data, 0, bytes,1, dataSize);
        //send data through usb
        int result = connection.controlTransfer(0x21, 0x9, (0x03 << 8 | reportId), usbInterface.getId(), bytes, dataSize + 1, 1000);
        return result;
    }
    /**
     * Linear scan of the attached devices; returns the first one matching both IDs, or null when
     * none does.
     */
    private UsbDevice findDevice(int vendorId, int productId) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                return usbDevice;
            }
        }
        return null;
    }
    /**
     * Must run with usbDevice already set, as open() and the receiver do. Claims with force so a
     * kernel driver holding the interface is detached. A HID interface is taken as soon as its
     * claim succeeds; a mass-storage interface is taken only if both a bulk IN and a bulk OUT
     * endpoint are known, otherwise the loop moves on to the next interface.
     */
    private void openAndClaimInterface() {
        boolean result = false;
        synchronized (lock) {
            //open Device
            connection = usbManager.openDevice(usbDevice);
            if (connection != null) {
                //find correct USB interface
                for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = usbDevice.getInterface(i);
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                        if (connection.claimInterface(usbInterface, true)) {
                            this.usbInterface = usbInterface;
                            result = true;
                            break;
                        }
                        // A failed claim does not stop the search; the next interface is tried.
                        callback.OnError("Can not claim interface on the device.");

                    } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        // find the endpoint
                        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                            UsbEndpoint ep = usbInterface.getEndpoint(j);
                            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                bulkInEndpoint = ep;
                            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                bulkOutEndpoint = ep;
                            }
                        }
                        if(bulkInEndpoint == null || bulkOutEndpoint == null){
                            callback.OnError("BULK Endpoints not found.");
                            continue;
                        }
                        if (connection.claimInterface(usbInterface, true)) {
                            this.usbInterface = usbInterface;
                            result = true;
                            break;
                        }
                        callback.OnError("Can not claim interface on the device.");
                    }
                }
                // With nothing claimed the connection is closed and nulled, so every transfer
                // method afterwards sees "not ready" and returns false.
                if (!result) {
                    callback.OnError("Can't find USB HID Device.");
                    connection.close();
                    connection = null;
                }
            } else {
                callback.OnError("Failed to open device 0x" +
                        Integer.toHexString(usbDevice.getVendorId()) + " 0x" +
                        Integer.toHexString(usbDevice.getProductId()));
            }
            // Reached on both success and failure, including when openDevice returned null, and
            // called while still holding the lock.
            callback.OnOpenCompleted(result);
        }
    }
    /**
     * Returns false without any callback when no connection is open; the caller already holds the
     * lock.
     */
    private boolean i2cWriteGuarded(int slaveAddress, byte[] index, int indexSize, byte[] data, int dataSize) {
        if (connection == null) {
            // not ready
            return false;
        }
        return hidRequestI2cWrite(slaveAddress , index, indexSize, data, dataSize);
    }
    private boolean i2cReadGuarded(int slaveAddressRead, byte[] index, int indexSize, byte[] data, int dataSize, boolean is16bit) {
        if (connection == null) {
            // not ready
            return false;
        }
        return hidRequestI2cRead(slaveAddressRead , index, indexSize, data, dataSize, is16bit);
    }
    /**
     * Sends a GET_REPORT request (request type 0xA1, request 0x01) for a Feature report. On
     * failure the negative result is returned and data is left unchanged; on success the first
     * dataSize bytes received are copied back into data starting at index 0, so the caller sees
     * the reply exactly as the device laid it out.
     */
    private int hidGetReport(final int reportId, final byte[] data, final int dataSize) {
        byte[] bytes = new byte[41];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = (byte) reportId;
        System.arraycopy(data, 0, bytes,1, dataSize);
        //get data from usb
        int result = connection.controlTransfer(0xA1, 0x01, (0x03 << 8 | reportId), usbInterface.getId(), bytes, dataSize + 1, 1000);
        if(result < 0)
            return result;
        System.arraycopy(bytes, 0, data,0, dataSize);
        return result;
    }
    /**
     * Releases the interface before closing the connection. Nulling connection is what makes the
     * guarded methods report "not ready"; usbInterface and the bulk endpoints keep their old
     * values.
     */
    private void closeDevice() {
        synchronized (lock) {
            if (connection != null) {
                if (usbInterface != null) {
                    connection.releaseInterface(usbInterface);
                }
                connection.close();
                connection = null;
                usbDevice = null;
            }
        }
    }
    /**
     * Builds a 40-byte packet: command byte, a zero, slave address, a zero flag, index length, the
     * index bytes, data length, then the data. With indexSize 2 and dataSize 4 the index sits at
     * bytes 5-6, the length at 7 and the data at 8-11. The 34-byte cap in i2cWrite keeps the last
     * byte at 6 + 34 - 1 = 39, inside the buffer. The packet is sent under report 0x97 and then
     * again under 0x93, and either failure returns false.
     */
    private boolean hidRequestI2cWrite(int slaveAddress, byte[] index, int indexSize, byte[] data, int dataSize) {
        byte[] bytes = new byte[40];
        Arrays.fill(bytes, (byte) 0);
        try{
            bytes[0] = (byte) 0x0D; // cmd = i2c write mode
            bytes[1] = 0;
            bytes[2] = (byte) (slaveAddress & 0xff);
            int temp = 0;
            bytes[3] = (byte) (temp & 0xff);
            //rsize
            temp = indexSize;
            bytes[4] = (byte) (temp & 0xff);
            System.arraycopy(index, 0, bytes,5, indexSize);
            //wsize
            temp = dataSize;
            bytes[5 + indexSize] = (byte) (temp & 0xff);
            System.arraycopy(data, 0, bytes,6 + indexSize, dataSize);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }
        //step1 : send data to usb
        int result = hidSetReport(0x97, bytes, 40);
        if(result < 0) {
            Log.e(tag, "hidRequestI2cWrite step1 failed!!!");
            return false;
        }
        //step2 : send data to usb
        result = hidSetReport(0x93, bytes, 40);
        if(result < 0){
            Log.e(tag, "hidRequestI2cWrite step2 failed!!!");
            return false;
        }
        return true;
    }
    /**
     * Same packet layout as the write, except that byte 3 is 1 for 16-bit register addressing. The
     * packet goes out as report 0x97, and the reply is then read back into the same buffer as
     * report 0x93.
     */
    private boolean hidRequestI2cRead(int slaveAddress, byte[] index, int indexSize, byte[] data, int dataSize, boolean is16bit) {

        byte[] bytes = new byte[40];
        Arrays.fill(bytes, (byte) 0);
        try {
            bytes[0] = (byte) 0x0C; // cmd read
            bytes[1] = 0;
            bytes[2] = (byte) (slaveAddress & 0xff);
            bytes[3] = (byte)(is16bit?1:0);
            //rsize
            int temp = indexSize;
            bytes[4] = (byte) (temp & 0xff);
            System.arraycopy(index, 0, bytes,5, indexSize);
            //wsize
            temp = dataSize;
            bytes[5 + indexSize] = (byte) (temp & 0xff);
            System.arraycopy(data, 0, bytes,6 + indexSize, dataSize);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;

        }
        //step1 : send data to usb
        int result = hidSetReport(0x97, bytes, 40);
        if(result < 0) {
            Log.e(tag, "hidRequestI2cRead step1 failed!!!");
            return false;
        }
        //step2 : get data from usb
        result = hidGetReport(0x93, bytes, 40);
        if(result < 0){
            Log.e(tag, "hidRequestI2cRead step2 failed!!!");
            return false;
        } else {
        //step3 : parse from bytes
            int returnDataSize = bytes[0] & 0x00ff;
            if(returnDataSize > 0){
                System.arraycopy(bytes, 1, data, 0, dataSize);
            } else {
                Log.e(tag, "hidRequestI2cRead step3 failed!!! returnDataSize " +returnDataSize);
            }
        }
        return true;
    }

    /**
     * Reads into data with a three-second timeout. Only a negative count is treated as a failure,
     * so a short read still returns true; a dataSize of zero passes the size check.
     */
    public boolean bulkRead(byte[] data, int dataSize){
        synchronized (lock) {
            if (dataSize < 0) {
                callback.OnError("The dataSize must be greater than 0.");
                return false;
            } else if (data.length < dataSize) {
                callback.OnError("The dataSize larger than the data buffer size.");
                return false;
            }

            if (connection == null) {
                // not ready
                return false;
            };
            if(bulkInEndpoint == null){
                return false;
            }
            // receive response
            int transferedLength = connection.bulkTransfer(bulkInEndpoint, data, dataSize, 3000);
            if (transferedLength < 0) {
                String SendFail = "BULK Read: Failed to receive data. result = " + transferedLength;
                callback.OnError(SendFail);
                return false;
            }
            return true;
        }
    }
    /**
     * Writes through the OUT endpoint; payloads up to 4096 bytes get 3000 ms, and larger ones get
     * 5000 ms, so 8192 bytes waits up to five seconds. As with the read, only a negative result
     * counts as failure.
     */
    public boolean bulkWrite(byte[] data, int dataSize) {
        synchronized (lock) {
            if (dataSize < 0) {
                callback.OnError("The dataSize must be greater than 0.");
                return false;
            } else if (data.length < dataSize) {
                callback.OnError("The dataSize larger than the data buffer size.");
                return false;
            }

            if (connection == null) {
                // not ready
                return false;
            }
            ;
            if (bulkOutEndpoint == null) {
                return false;
            }
            // send command
            int timeout;
            if (dataSize <= 4096) {
                timeout = 3000;
            } else {
                timeout = 5000;
            }
            int transferedLength = connection.bulkTransfer(bulkOutEndpoint, data, dataSize, timeout);
            if (transferedLength < 0) {
                String SendFail = "BULK Write: Failed to send data. result = " + transferedLength;
                callback.OnError(SendFail);
                return false;
            }
            return true;
        }
    }

    /**
     * OnOpenCompleted reports the end of openAndClaimInterface, an open() that cannot find the
     * device, or a denied permission.
     */
    public interface Callback {
        void OnError(final String errorMessage);
        void OnOpenCompleted(final boolean result);
    }

    /**
     * Closes the device first, then unregisters the receiver and nulls it, so a later open()
     * registers a fresh one.
     */
    public void close(){
        closeDevice();
        synchronized (lock) {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }
    /**
     * Sends a 4-byte request (command 8, register low byte, high byte, length) as report 0x87,
     * then reads report 0x93. For reg 0x1234 the request bytes are 8, 0x34, 0x12, dataSize. Unlike
     * the I2C read, the reply is copied starting at its byte 0, with no leading count byte
     * skipped.
     */
    public boolean hidRequestRegRead(int reg, byte[] data, int dataSize) {

        byte[] bytes = new byte[4];
        Arrays.fill(bytes, (byte) 0);

        int temp;
        bytes[0] = 8; //cmd read
        temp = (reg & 0x00ff);
        bytes[1] = (byte) temp; //reg_l
        temp = ((reg >> 8) & 0x00ff);
        bytes[2] = (byte) temp; //reg_h
        bytes[3] = (byte) (dataSize & 0xff); //length
        int result = hidSetReport(0x87, bytes, 4);
        if(result < 0) {
            Log.e(tag, "hidRequestRegRead step1 failed!!!");
            return false;
        }
        bytes = new byte[40];
        Arrays.fill(bytes, (byte) 0);
        result = hidGetReport(0x93, bytes, 40);
        if(result < 0){
            Log.e(tag, "hidRequestRegRead step2 failed!!!");
            return false;
        } else {
            System.arraycopy(bytes, 0, data, 0, dataSize);
        }
        return true;
    }
    /**
     * Two steps: report 0x87 carries only the write command 9, then report 0x93 carries register
     * low byte, high byte, length and the data. For reg 0x0102 with two data bytes the payload
     * starts 0x02, 0x01, 0x02 followed by the data. An ArrayIndexOutOfBoundsException while
     * filling the payload makes the method return false.
     */
    public boolean hidRequestRegWrite(int reg, byte[] data, int dataSize) {
        // set sub-command
        byte[] bytes = new byte[4];
        Arrays.fill(bytes, (byte) 0);

        int temp;
        bytes[0] = 9; //cmd write
        int result = hidSetReport(0x87, bytes, 4);

        if(result < 0) {
            Log.e(tag, "hidRequestRegWrite step1 failed!!!");
            return false;
        }

        // write
        bytes = new byte[40];
        Arrays.fill(bytes, (byte) 0);
        try {
            bytes[0] = (byte) (reg & 0x00ff); //reg_l
            temp = ((reg >> 8) & 0x00ff);
            bytes[1] = (byte) temp; //reg_h
            bytes[2] = (byte) (dataSize & 0xff); //length
            System.arraycopy(data, 0, bytes, 3, dataSize);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;

        }
        result = hidSetReport(0x93, bytes, 40);
        if(result < 0){
            Log.e(tag, "hidRequestRegWrite step2 failed!!!");
            return false;
        }

        return true;
    }
    /**
     * The checks run in order and the first one that fails is reported through OnError; indexSize
     * + dataSize must stay at or below 34 so the packet fits the 40-byte buffer. The lock is held
     * for the whole exchange.
     */
    public boolean i2cRead(int slaveAddress, byte[] index, int indexSize, byte[] data, int dataSize, boolean is16bit) {

        synchronized (lock) {
            if (dataSize < 0) {
                callback.OnError("The dataSize must be greater than 0.");
                return false;
            } else if (indexSize < 0) {
                callback.OnError("The indexSize must be greater than 0.");
                return false;
            } else if (data.length < dataSize) {
                callback.OnError("The dataSize larger than the data buffer size.");
                return false;
            } else if (index.length < indexSize) {
                callback.OnError("The indexSize larger than the index buffer size.");
                return false;
            }else if (indexSize + dataSize > 34) {
                callback.OnError("The Size(indexSize + dataSize) cannot be greater than 34 bytes.");
                return false;
            }

            return i2cReadGuarded(slaveAddress, index, indexSize, data, dataSize, is16bit);
        }
    }
    /**
     * Same argument checks and 34-byte limit as i2cRead, then the guarded write under the lock.
     */
    public boolean i2cWrite(int slaveAddress, byte[] index, int indexSize, byte[] data, int dataSize) {

        synchronized (lock) {
            if (dataSize < 0) {
                callback.OnError("The dataSize must be greater than 0.");
                return false;
            } else if (indexSize < 0) {
                callback.OnError("The indexSize must be greater than 0.");
                return false;
            } else if (data.length < dataSize) {
                callback.OnError("The dataSize larger than the data buffer size.");
                return false;
            } else if (index.length < indexSize) {
                callback.OnError("The indexSize larger than the index buffer size.");
                return false;

            }else if (indexSize + dataSize > 34) {
                callback.OnError("The Size(indexSize + dataSize) cannot be greater than 34 bytes.");
                return false;
            }

            return i2cWriteGuarded(slaveAddress, index, indexSize, data, dataSize);
        }
    }
    /**
     * Returns with only a log entry when context or callback is null, so no OnOpenCompleted is
     * delivered in that case.
     */
    public void open(int vendorId, int productId) {
        if (context == null) {
            Log.e(tag, "Context is null.");
            return;
        }

        if (callback == null) {
            Log.e(tag, "ValratroSDKCallback is null.");
            return;
        }

        this.vendorId = vendorId;
        this.productId = productId;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        //find device
        UsbDevice usbDevice = findDevice(vendorId, productId);
        if (usbDevice == null) {
            callback.OnError("Cannot find the device.");
            callback.OnOpenCompleted(false);
            return;
        }
        //permission check
        IntentFilter filter = new IntentFilter("com.valratro.sdk.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is registered only once per SDK instance. On Android 13 and later a runtime
        // receiver must state whether it is exported, so it is marked not exported there.
        if (receiver == null) {
            receiver = new UsbReceiver();
            context.registerReceiver(receiver, filter, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_NOT_EXPORTED : 0);
        }
        // From Android 12 a PendingIntent must declare its mutability; it is mutable so the system
        // can add the device and grant extras. The intent is limited to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
               permissionIntent = PendingIntent.getBroadcast(context, 0,
                       new Intent("com.valratro.sdk.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent("com.valratro.sdk.USB_PERMISSION"), 0);
        }
        // With permission already held, the open happens synchronously here; otherwise the result
        // arrives later as the permission broadcast handled by UsbReceiver.
        if (usbManager.hasPermission(usbDevice)) {
            this.usbDevice = usbDevice;
            openAndClaimInterface();
        } else {
            //get permission
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
    }
    /**
     * Holds the lock across the whole register exchange; with no connection it returns false
     * without calling OnError.
     */
    public boolean regWrite(final int register, final byte[] data, final int dataSize) {
        boolean result = false;
        synchronized (lock) {
            if (dataSize < 0) {
                callback.OnError("The dataSize must be greater than 0.");
                return false;
            }
            if (connection != null) {
                return hidRequestRegWrite(register, data, dataSize);
            }
        }
        return result;
    }
    /**
     * Same pattern as regWrite: the size check, then a read only while a connection exists.
     */
    public boolean regRead(final int register, final byte[] data, final int dataSize) {
        boolean result = false;
        synchronized (lock) {
            if (dataSize < 0) {
                callback.OnError("The dataSize must be greater than 0.");
                return false;
            }
            if (connection != null) {
                return hidRequestRegRead(register, data, dataSize);
            }
        }
        return result;
    }

    /**
     * Handles the three actions registered in open(). Its synchronized blocks lock the receiver
     * itself, while openAndClaimInterface and closeDevice take the SDK lock on their own.
     */
    public class UsbReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if ("com.valratro.sdk.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    // A grant stores the device and opens it, and a denial reports a failed open;
                    // a grant without a device extra does neither.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            usbDevice = device;
                            openAndClaimInterface();
                        }
                    } else {
                        callback.OnOpenCompleted(false);
                    }
                }
            }
            // Only the device matching the stored IDs is closed, so unplugging another USB device
            // has no effect.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {//for plug out
                synchronized (this) {
                    if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                        closeDevice();
                    }
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {//for plug in
                synchronized (this) {
                    if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                        // On re-plug, permission is requested again only if it is missing; a
                        // device that still has permission is not reopened here.
                        if (!usbManager.hasPermission(device)) {
                            usbDevice = device;
                            usbManager.requestPermission(device, permissionIntent);
                        }
                    }
                }
            }
        }
    }
}
