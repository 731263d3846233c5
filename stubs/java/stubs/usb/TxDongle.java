// Stands in for the USB transmitter dongle (HID register/I2C access, mass-storage firmware update mode) on Robolectric's USB host.
package stubs.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;

/**
 * One dongle. In normal mode it is a HID device: feature reports 0x87 (register commands), 0x97
 * (I2C packets) and 0x93 (data) reach its registers and the I2C memories behind it. Writing 1 to
 * register 1 makes it re-enumerate as the mass-storage update device (EB1A:0018), which takes
 * bulk-only command/status blocks: chip id, I2C to the MCU, boot/rootfs writes and reads, the
 * start/complete blocks and the reboot, after which it comes back in normal mode. Everything
 * written is kept and read back; plug() and unplug() attach and detach it as Android would.
 */
public final class TxDongle {
    public static final int UPDATE_VID = 0xEB1A;
    public static final int UPDATE_PID = 0x0018;
    /** The chip id the mass-storage device reports (the one that takes the vendor start block). */
    public static final int CHIP_ID = 0x010700B3;
    /** I2C slave of the MCU behind the update device, and its registers. */
    static final int MCU = 0x1A, MCU_READY = 224, MCU_STATUS = 225, MCU_COMMAND = 226, MCU_BOOT = 238;

    private static final Map<String, TxDongle> byDeviceName = new HashMap<>();
    private static int nextAddress = 2;

    public final int vendorId;
    public final int productId;
    public int rootVersion;
    public int auxVersion;
    public int mcuVersion;
    /** Versions the images carry: taken as running ones when the dongle reboots after an update. */
    public int upgradedRootVersion;
    public int upgradedMcuVersion;

    /** Every I2C transfer, in order (both modes). */
    public final List<I2cOp> i2cLog = new ArrayList<>();
    private final Map<Integer, byte[]> i2c = new HashMap<>();
    private final Map<Integer, byte[]> registers = new HashMap<>();
    private final Map<Integer, Integer> badCells = new HashMap<>();
    private byte[] bootFlash = new byte[0];
    private byte[] rootfsFlash = new byte[0];
    private final byte[] mcuFlash = new byte[64 * 1024];
    private boolean mcuBootMode;
    private int mcuStatus;
    private boolean updateCompleted;

    private UsbDevice device;
    private boolean updateMode;
    // HID: the command awaiting its 0x93 report, and the reply a GET of 0x93 returns.
    private int pendingCommand;
    private byte[] reply = new byte[0];
    // Bulk-only: the command block whose data phase or status is due.
    private byte[] cdb;
    private boolean dataIn;
    private byte[] dataInBuffer;
    private boolean statusDue;

    public TxDongle(int vendorId, int productId, int rootVersion, int mcuVersion) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.rootVersion = rootVersion;
        this.mcuVersion = mcuVersion;
        this.upgradedRootVersion = rootVersion;
        this.upgradedMcuVersion = mcuVersion;
    }

    /** One I2C transfer as the dongle saw it. */
    public static final class I2cOp {
        public final boolean write;
        public final int slave;
        public final int address;
        public final byte[] data;

        I2cOp(boolean write, int slave, int address, byte[] data) {
            this.write = write;
            this.slave = slave;
            this.address = address;
            this.data = data;
        }

        @Override
        public String toString() {
            return String.format("I2C %-5s %02X@0x%04X %2d bytes %s", write ? "write" : "read", slave, address,
                    data.length, text(data));
        }
    }

    /** Bytes as text, non-printable ones as \xNN. */
    public static String text(byte[] data) {
        StringBuilder s = new StringBuilder("\"");
        for (byte b : data) {
            s.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("\\x%02X", b & 0xFF));
        }
        return s.append('"').toString();
    }

    /** The dongle a connection's device was (names are not reused), or null for another device. */
    static synchronized TxDongle forDevice(UsbDevice device) {
        return device == null ? null : byDeviceName.get(device.getDeviceName());
    }

    /** The USB device the dongle is attached as now (null when unplugged). */
    public synchronized UsbDevice device() {
        return device;
    }

    public synchronized boolean inUpdateMode() {
        return updateMode;
    }

    /** Attaches the dongle (in normal mode), with the user's permission given, and broadcasts it. */
    public void plug() {
        attach(false);
    }

    /** Detaches the dongle and broadcasts it. */
    public void unplug() {
        UsbDevice gone;
        synchronized (this) {
            gone = device;
            device = null;
        }
        if (gone == null) {
            return;
        }
        shadowOf(usbManager()).removeUsbDevice(gone);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, gone));
    }

    private void attach(boolean asUpdateDevice) {
        UsbDevice attached;
        synchronized (TxDongle.class) {
            String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
            attached = asUpdateDevice
                    ? build(name, UPDATE_VID, UPDATE_PID, UsbConstants.USB_CLASS_MASS_STORAGE)
                    : build(name, vendorId, productId, UsbConstants.USB_CLASS_HID);
            byDeviceName.put(name, this);
        }
        synchronized (this) {
            device = attached;
            updateMode = asUpdateDevice;
            pendingCommand = 0;
            cdb = null;
            statusDue = false;
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(attached, true);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, attached));
    }

    /** Leaves the bus and comes back in the other mode a moment later, as the hardware restarts. */
    private void reenumerate(boolean asUpdateDevice) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            main.post(() -> {
                unplug();
                attach(asUpdateDevice);
            });
        }, "TxDongle restart").start();
    }

    private static UsbDevice build(String name, int vid, int pid, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "TX", interfaceClass, 0, 0);
        usbInterface.setEndpoints(interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                ? new Parcelable[] {
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)}
                : new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "TX", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "Valratro", "GarvoDex TX", "1.00",
                new UsbConfiguration[] {configuration}, "TX0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "TX0001";
                    }
                });
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    // ---- memory, as a test sees it

    /** The I2C memory of a slave (0xA0: the pairing configuration EEPROM). */
    public synchronized byte[] i2cMemory(int slave) {
        return i2c.computeIfAbsent(slave, s -> new byte[64 * 1024]);
    }

    /** The NUL-terminated string at an I2C address of slave 0xA0. */
    public synchronized String i2cString(int address) {
        byte[] memory = i2cMemory(0xA0);
        int end = address;
        while (end < memory.length && memory[end] != 0) {
            end++;
        }
        return new String(memory, address, end - address, StandardCharsets.UTF_8);
    }

    /** The byte at this I2C address of slave 0xA0 reads back wrong (inverted) the next times reads. */
    public synchronized void badCell(int address, int times) {
        badCells.put(address, times);
    }

    public synchronized byte[] bootFlash() {
        return bootFlash.clone();
    }

    public synchronized byte[] rootfsFlash() {
        return rootfsFlash.clone();
    }

    /** The MCU's program memory from its application base (0x1000), length bytes. */
    public synchronized byte[] mcuProgram(int length) {
        return Arrays.copyOfRange(mcuFlash, 0x1000, 0x1000 + length);
    }

    // ---- HID feature reports (normal mode)

    synchronized int controlTransfer(UsbDevice via, int requestType, int request, int value, byte[] buffer, int length) {
        int reportId = value & 0xFF;
        if (!via.equals(device) || updateMode || (value >> 8) != 3) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x09) {
            byte[] payload = Arrays.copyOfRange(buffer, 1, length);
            setReport(reportId, payload);
            return length;
        }
        if (requestType == 0xA1 && request == 0x01 && reportId == 0x93) {
            Arrays.fill(buffer, 0, length, (byte) 0);
            System.arraycopy(reply, 0, buffer, 0, Math.min(reply.length, length));
            return length;
        }
        return -1;
    }

    private void setReport(int reportId, byte[] p) {
        if (reportId == 0x87) {
            if (p[0] == 8) {
                int register = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                reply = readRegister(register, p[3] & 0xFF);
            }
            pendingCommand = p[0] == 9 ? 0x87 : 0;
        } else if (reportId == 0x97) {
            int indexSize = p[4] & 0xFF;
            int address = index(p, indexSize);
            int size = p[5 + indexSize] & 0xFF;
            if (p[0] == 0x0C) {
                byte[] data = i2cRead(p[2] & 0xFF, address, size);
                reply = new byte[1 + size];
                reply[0] = (byte) size;
                System.arraycopy(data, 0, reply, 1, size);
            }
            pendingCommand = p[0] == 0x0D ? 0x97 : 0;
        } else if (reportId == 0x93 && pendingCommand == 0x97) {
            int indexSize = p[4] & 0xFF;
            int size = p[5 + indexSize] & 0xFF;
            i2cWrite(p[2] & 0xFF, index(p, indexSize), Arrays.copyOfRange(p, 6 + indexSize, 6 + indexSize + size));
            pendingCommand = 0;
        } else if (reportId == 0x93 && pendingCommand == 0x87) {
            int register = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
            writeRegister(register, Arrays.copyOfRange(p, 3, 3 + (p[2] & 0xFF)));
            pendingCommand = 0;
        }
    }

    private static int index(byte[] p, int indexSize) {
        int address = 0;
        for (int i = 0; i < indexSize; i++) {
            address = address << 8 | (p[5 + i] & 0xFF);
        }
        return address;
    }

    private byte[] readRegister(int register, int length) {
        int value;
        switch (register) {
            case 0x80: value = rootVersion; break;
            case 0x81: case 0x93: value = auxVersion; break;
            case 0xB1: value = mcuVersion; break;
            default:
                return Arrays.copyOf(registers.getOrDefault(register, new byte[0]), length);
        }
        return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), length);
    }

    private void writeRegister(int register, byte[] data) {
        if (register == 1 && data.length > 0 && data[0] == 1) {
            // switch to the firmware update mode
            reenumerate(true);
        } else if (register != 0x81 && register != 0x93 && register != 0xB1) {
            // 0x81/0x93/0xB1 writes only ask for the version that the next read returns
            registers.put(register, data);
        }
    }

    private byte[] i2cRead(int slave, int address, int length) {
        byte[] data = Arrays.copyOfRange(i2cMemory(slave), address, address + length);
        if (slave == MCU) {
            data[0] = (byte) (address == MCU_READY ? (mcuBootMode ? 0 : 1) : address == MCU_STATUS ? mcuStatus : 0);
        }
        for (int i = 0; i < length && slave == 0xA0; i++) {
            Integer times = badCells.get(address + i);
            if (times != null && times > 0) {
                data[i] = (byte) ~data[i];
                badCells.put(address + i, times - 1);
            }
        }
        i2cLog.add(new I2cOp(false, slave, address, data.clone()));
        return data;
    }

    private void i2cWrite(int slave, int address, byte[] data) {
        i2cLog.add(new I2cOp(true, slave, address, data.clone()));
        if (slave == MCU && address == MCU_BOOT) {
            mcuBootMode = data[0] == 1;
        } else if (slave == MCU && address == MCU_COMMAND) {
            mcuStatus = mcuCommand(data);
        } else {
            System.arraycopy(data, 0, i2cMemory(slave), address, data.length);
        }
    }

    /** MCU boot loader commands: [opcode, 0, address (4 bytes, big-endian), page count (2)] + data. */
    private int mcuCommand(byte[] c) {
        int address = ByteBuffer.wrap(c, 2, 4).getInt();
        int pages = (c[6] & 0xFF) << 8 | (c[7] & 0xFF);
        switch (c[0]) {
            case 0x65: // erase
                Arrays.fill(mcuFlash, address, address + pages * 128, (byte) 0xFF);
                return 0;
            case 0x62: // blank check
                for (int i = address; i < address + pages * 128; i++) {
                    if (mcuFlash[i] != (byte) 0xFF) {
                        return 2;
                    }
                }
                return 0;
            case 0x77: // program
                System.arraycopy(c, 8, mcuFlash, address, c.length - 8);
                return 0;
            case 0x76: // verify
                return Arrays.equals(Arrays.copyOfRange(c, 8, c.length),
                        Arrays.copyOfRange(mcuFlash, address, address + c.length - 8)) ? 0 : 2;
            default:
                return 3;
        }
    }

    // ---- bulk-only mass storage (update mode)

    synchronized int bulkTransfer(UsbDevice via, boolean in, byte[] buffer, int length) {
        if (!via.equals(device) || !updateMode) {
            return -1;
        }
        if (!in) {
            if (cdb == null && length == 31 && ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 0x43425355) {
                commandBlock(buffer);
            } else if (cdb != null && !dataIn) {
                execute(Arrays.copyOf(buffer, length));
            } else {
                return -1;
            }
            return length;
        }
        if (dataInBuffer != null) {
            System.arraycopy(dataInBuffer, 0, buffer, 0, Math.min(length, dataInBuffer.length));
            dataInBuffer = null;
            statusDue = true;
            return length;
        }
        if (statusDue && length >= 13) {
            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(1).putInt(0).put((byte) 0);
            statusDue = false;
            return 13;
        }
        return -1;
    }

    private void commandBlock(byte[] cbw) {
        ByteBuffer b = ByteBuffer.wrap(cbw).order(ByteOrder.LITTLE_ENDIAN);
        int dataLength = b.getInt(8);
        dataIn = (cbw[12] & 0x80) != 0;
        cdb = Arrays.copyOfRange(cbw, 15, 31);
        dataInBuffer = null;
        statusDue = false;
        if (dataLength == 0 || dataIn) {
            execute(null);
        }
    }

    private void execute(byte[] dataOut) {
        byte[] c = cdb;
        cdb = null;
        int op = c[0] & 0xFF;
        int sub = c[1] & 0xFF;
        int length = ByteBuffer.wrap(c, 7, 4).getInt();
        if (op == 0xEE && sub == 0x00) {
            dataInBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(CHIP_ID).array();
        } else if (op == 0xEE && sub == 0x01) {
            dataInBuffer = i2cRead(c[3] & 0xFF, (c[5] & 0xFF) << 8 | (c[6] & 0xFF), length);
        } else if (op == 0xEF && sub == 0x01) {
            i2cWrite(c[3] & 0xFF, (c[5] & 0xFF) << 8 | (c[6] & 0xFF), dataOut);
        } else if ((op == 0xEE || op == 0xEF) && (sub == 0x10 || sub == 0x11)) {
            int address = ByteBuffer.wrap(c, 3, 4).getInt();
            byte[] flash = sub == 0x11 ? bootFlash : rootfsFlash;
            if (op == 0xEF) {
                flash = Arrays.copyOf(flash, Math.max(flash.length, address + dataOut.length));
                System.arraycopy(dataOut, 0, flash, address, dataOut.length);
                if (sub == 0x11) {
                    bootFlash = flash;
                } else {
                    rootfsFlash = flash;
                }
            } else {
                dataInBuffer = Arrays.copyOf(Arrays.copyOfRange(flash, Math.min(address, flash.length),
                        Math.min(address + length, flash.length)), length);
            }
        } else if ((op == 0xEF && sub == 0x13) || op == 0x2A) {
            // the "fw_update_start" / "fw_update_comp" block
            updateCompleted = new String(dataOut, StandardCharsets.US_ASCII).startsWith("fw_update_comp");
        } else if (op == 0xEF && sub == 0x12) {
            if (updateCompleted) {
                rootVersion = upgradedRootVersion;
                mcuVersion = upgradedMcuVersion;
            }
            reenumerate(false);
            return;
        }
        statusDue = dataInBuffer == null;
    }
}
