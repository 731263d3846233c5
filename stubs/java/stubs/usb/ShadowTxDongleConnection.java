// Stands in for the USB transfers of a TxDongle: Robolectric's UsbDeviceConnection answered by the dongle it was opened on.
package stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/** Connections to other devices keep Robolectric's behaviour. */
@Implements(UsbDeviceConnection.class)
public class ShadowTxDongleConnection extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection realConnection;

    private UsbDevice device() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // For a dongle, index and timeout are ignored here, unlike Android, which sends them to
        // the device.
        TxDongle dongle = TxDongle.forDevice(device());
        return dongle == null
                ? super.controlTransfer(requestType, request, value, index, buffer, length, timeout)
                : dongle.controlTransfer(device(), requestType, request, value, buffer, length);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // For a dongle, timeout and endpoint address are ignored; only direction matters here.
        TxDongle dongle = TxDongle.forDevice(device());
        return dongle == null
                ? super.bulkTransfer(endpoint, buffer, length, timeout)
                : dongle.bulkTransfer(device(), endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, length);
    }
}
