/*
 * Drives a firmware update of a USB device through the sdk's bulk and register calls, packaging
 * most requests as a 31-byte bulk-only command wrapper, an optional data phase and a 13-byte
 * status read. Vendor opcodes built by buildScsiCdb tunnel I2C register reads and writes to chips
 * behind the device. The update methods use that tunnel to erase, program and read back flash in
 * 16- or 32-byte chunks and an MCU in 128-byte pages, while updateDevice and verifyDevice stream
 * two large images in 16 KiB blocks. updateTxFirmwareViaMSD chains these stages in a fixed order;
 * it needs mDeviceType from readTxFirmwareVersion or getVersions, and getTotalBinFilesSize to set
 * the asset paths and sizes every stage reads. Each stage reports through reportProgress, which
 * weights it by the stage counter and the weight arrays the run builds; only the version reads
 * take the lock.
 */
package com.dorrovik.libavacast.pairing;

import android.util.Log;

import com.valratro.ValratroSDK;
import storage.PackageSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One instance carries the state of one update run. Its public fields are written by
 * getTotalBinFilesSize, readTxFirmwareVersion and updateTxFirmwareViaMSD and read by the stage
 * methods, so a stage method called on its own sees whatever the last run or scan left behind.
 */
public final class FirmwareUpdater {
    /**
     * The five asset paths are null until getTotalBinFilesSize matches a file name in the device
     * directory. lt7911FilePath serves both flash routines: the updateLt7911d pair of
     * writeLt7911dFlash and readLt7911dFlash, and updateLt6911uxe.
     */
    public String lt7911FilePath;
    public String mcuFilePath;
    public String bootFilePath;
    public String rootfsFilePath;
    public String edidFilePath;
    public final String tag;
    /**
     * Replaced by every updateTxFirmwareViaMSD call once the chip id read succeeds; while it is
     * null, reportProgress returns at once.
     */
    public ReadingListener listener;
    /**
     * Weight of each stage's write pass, indexed by stage - 1. updateTxFirmwareViaMSD builds five
     * entries for device types 3, 5, 7 and 8 and three entries for the others, in the same order
     * the stages run.
     */
    public double[] writeWeights;
    /**
     * Same length and index as writeWeights. A zero entry, as for the EDID stage, gives that stage
     * no verify share of the overall bar.
     */
    public double[] verifyWeights;
    /**
     * Sum of every write and verify weight. reportProgress divides by it and reports 0 overall
     * while it is not positive.
     */
    public double totalWeight;
    /**
     * Monitor held by getVersions and readTxFirmwareVersion. getVersions calls
     * readTxFirmwareVersion while already holding it, which works because Java monitors are
     * reentrant; none of the flash or stream methods take it.
     */
    public final Object lock;
    /**
     * Chooses the image for updateDevice and verifyDevice: true selects the boot file, its size
     * and command byte 0x11, false the rootfs file and 0x10. updateTxFirmwareViaMSD sets it right
     * before each pair of calls, so the write and the readback of one image always see the same
     * value.
     */
    public boolean write_ResetKey_m_flag;
    /**
     * Counts the files recognized by getTotalBinFilesSize; it starts again from 0 at each
     * updateTxFirmwareViaMSD run, and it is reported as the stage total.
     */
    public int mTotalFiles;
    /**
     * One-based number of the stage in progress, raised just before each stage starts; 0 means no
     * stage has started. reportProgress turns it into an index into the weight arrays.
     */
    public int stage;
    /**
     * Sum of available() over every file listed for the device type, including files whose names
     * match no pattern, so it can exceed the sum of the five size fields.
     */
    public int mTotalFirmwareSize;
    /**
     * Byte sizes from getTotalBinFilesSize. The stage methods use them as loop bounds, as the read
     * length of the whole image and as the denominator of their percentages.
     */
    public int mLT7911Size;
    public int mMcuSize;
    public int mBootSize;
    public int mRootfsSize;
    public int mEdidSize;
    /**
     * These version fields hold Integer.MAX_VALUE until readTxFirmwareVersion stores a read
     * result, and they get it again when a register read fails.
     */
    public int mRootVersion;
    public int mMajorVersion;
    public int mDeviceType;
    public int mFirmwareVersion;
    public int mAuxChipVersion;
    public int mMcuVersion;
    /**
     * Opened afresh by each stage for its file, and listed once per run by getTotalBinFilesSize.
     */
    public final PackageSource assetSource;
    /**
     * Every bulk and register transfer goes through this object; readTxFirmwareVersion and
     * getVersions check it for null, the transfer methods call it directly.
     */
    public final ValratroSDK sdk;

    /**
     * Does no I/O. Device type starts at Integer.MAX_VALUE, so getTotalBinFilesSize returns 0 and
     * an update run stops until the versions have been read once.
     */
    public FirmwareUpdater(ValratroSDK sdk, PackageSource assetSource) {
        tag = "f";
        listener = null;
        writeWeights = new double[0];
        verifyWeights = new double[0];
        totalWeight = 0.0;
        lock = new Object();
        write_ResetKey_m_flag = false;
        mTotalFiles = 0;
        stage = 0;
        mTotalFirmwareSize = 0;
        mLT7911Size = 0;
        mMcuSize = 0;
        mBootSize = 0;
        mRootfsSize = 0;
        mEdidSize = 0;
        mRootVersion = Integer.MAX_VALUE;
        mMajorVersion = Integer.MAX_VALUE;
        mDeviceType = Integer.MAX_VALUE;
        mFirmwareVersion = Integer.MAX_VALUE;
        mAuxChipVersion = Integer.MAX_VALUE;
        mMcuVersion = Integer.MAX_VALUE;
        this.assetSource = assetSource;
        this.sdk = sdk;
    }

    /**
     * Builds a bulk-only CBW: signature, tag, little-endian data transfer length, flags byte (0x80
     * is device to host, 0 is host to device), LUN 0 and a command length of 16, with CB copied
     * from offset 15. CB may hold at most 16 bytes or the put overflows the 31-byte array; a
     * shorter CB leaves the tail zero.
     */
    public static byte[] buildCbw(byte[] CB, int flags, int dataTransferLength) {
        byte[] cbw = new byte[31];
        ByteBuffer buffer = ByteBuffer.wrap(cbw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // CBW signature "USBC"
        buffer.putInt(0x43425355);
        // The command tag is always 1, so every wrapper this class sends carries the same tag.
        buffer.putInt(1);
        buffer.putInt(dataTransferLength);
        buffer.put((byte) flags);
        buffer.put((byte) 0);
        // The command-block length byte is 16 whatever CB holds; buildScsiCdb always returns 16
        // bytes, which fills the wrapper to exactly 31 bytes.
        buffer.put((byte) 16);

        for (int i = 0; i < CB.length; ++i)
            buffer.put(CB[i]);

        return cbw;
    }

    /**
     * Writes dataLen bytes to register regAddr of I2C device slaveAddr in three bulk transfers: a
     * 31-byte wrapper, the data, then a 13-byte status. It returns false at the first transfer
     * that fails and logs which step it was.
     */
    public final boolean massStorageI2CWrite(int slaveAddr, int regAddr, byte[] data, int dataLen) {
        // With slaveAddr 26, regAddr 226 and dataLen 20, the block reads EF 01 00 1A 01 00 E2 00
        // 00 00 14 followed by five zeros.
        byte[] cdb = buildScsiCdb(239, 256, slaveAddr, 1, regAddr, dataLen);
        byte[] cbw = buildCbw(cdb, 0, dataLen);
        if (!this.sdk.bulkWrite(cbw, 31)) {
            Log.d(tag, "Error: Step1: massStorageI2CWrite");
            return false;
        } else if (!this.sdk.bulkWrite(data, dataLen)) {
            Log.d(tag, "Error: Step2: massStorageI2CWrite");
            return false;
        } else {
            // The status bytes are read but never inspected, so true only means all three
            // transfers returned true, not that the device accepted the write.
            byte[] csw = new byte[13];
            Arrays.fill(csw, (byte) 0);
            if (!this.sdk.bulkRead(csw, 13)) {
                Log.d(tag, "Error: Step3: massStorageI2CWrite");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Mirror of massStorageI2CWrite with opcode 238 and flags 128, device to host. The data phase
     * fills data, which must hold at least dataLen bytes, and the same three-step failure logging
     * applies.
     */
    public final boolean massStorageI2CRead(int slaveAddr, int regAddr, byte[] data, int dataLen) {
        byte[] cdb = buildScsiCdb(238, 256, slaveAddr, 1, regAddr, dataLen);
        byte[] cbw = buildCbw(cdb, 128, dataLen);
        if (!this.sdk.bulkWrite(cbw, 31)) {
            Log.d(tag, "Error: Step1: massStorageI2CRead");
            return false;
        } else if (!this.sdk.bulkRead(data, dataLen)) {
            Log.d(tag, "Error: Step2: massStorageI2CRead");
            return false;
        } else {
            byte[] csw = new byte[13];
            Arrays.fill(csw, (byte) 0);
            if (!this.sdk.bulkRead(csw, 13)) {
                Log.d(tag, "Error: Step3: massStorageI2CRead");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Sends one MCU page as a frame of command byte 119, a zero byte, the 32-bit big-endian flash
     * address and two zero bytes, followed by programLen data bytes. The frame goes to register
     * 226 of slave 26, and the call then blocks in waitForReady until the MCU reports its status.
     */
    public final boolean mcuProgram(byte[] buffer128, int offset, int programLen) {
        // Page offsets are relative to the image, and the flash address is 4096 past them; offset
        // 256 becomes 4352, sent as 00 00 11 00. The erase and blank-check frames in updateMcu
        // start at that same 4096.
        offset += 4096;
        byte[] buf = new byte[8 + programLen];
        buf[0] = 119;
        buf[1] = 0;
        buf[2] = (byte) (offset >> 24);
        buf[3] = (byte) (offset >> 16);
        buf[4] = (byte) (offset >> 8);
        buf[5] = (byte) offset;
        buf[6] = buf[7] = 0;
        // buffer128 must hold at least programLen bytes; only those bytes are copied, so stale
        // bytes past them in the caller's page never reach the frame.
        System.arraycopy(buffer128, 0, buf, 8, programLen);

        boolean ok = massStorageI2CWrite(26, 226, buf, 8 + programLen);
        if (ok) ok = waitForReady();
        return ok;
    }

    /**
     * Same frame as mcuProgram with command byte 118 and the same data bytes. Whether the flash
     * matches is learnt only from the status that waitForReady reads; no data comes back here.
     */
    public final boolean mcuVerify(byte[] buffer128, int offset, int programLen) {
        offset += 4096;
        byte[] buf = new byte[8 + programLen];
        buf[0] = 118;
        buf[1] = 0;
        buf[2] = (byte) (offset >> 24);
        buf[3] = (byte) (offset >> 16);
        buf[4] = (byte) (offset >> 8);
        buf[5] = (byte) offset;
        buf[6] = buf[7] = 0;
        System.arraycopy(buffer128, 0, buf, 8, programLen);

        boolean ok = massStorageI2CWrite(26, 226, buf, 8 + programLen);
        if (ok) ok = waitForReady();
        return ok;
    }

    /**
     * Polls the one-byte status in register 225 of slave 26 after an MCU command. Status 1 or a
     * failed read sleeps 1 ms and retries; any other value ends the loop. A status of 0 is the
     * only path to true, and running through the retry budget returns false.
     */
    public final boolean waitForReady() {
        boolean isReady = true;
        byte[] data = new byte[1];
        int timeout = 1000;
        while (true) {
            // The read must succeed and show something other than 1 to leave the polling branch; a
            // failed read is treated like a busy status and retried.
            if (massStorageI2CRead(26, 225, data, 1) && data[0] != 1) {
                // 0 means done, any other status is an error
                if (data[0] == 0) {
                    break;
                }
            } else {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // The post-decrement allows about 1000 retries, roughly a second of sleeping plus
                // the time of each I2C read. Once the count is spent, the code falls through to
                // isReady = false.
                if (timeout-- > 0) {
                    continue;
                }
            }
            isReady = false;
            break;
        }

        if (timeout == 0) return false;
        return isReady;
    }

    /**
     * Sends the 512-byte completion message and returns nothing; each failure is only logged, so
     * the caller cannot tell whether it arrived.
     */
    public final void sendUpdateComplete() {
        byte[] buffer = new byte[512];
        byte[] message = "fw_update_comp\n".getBytes();
        System.arraycopy(message, 0, buffer, 0, message.length);
        // Any chip id other than this one goes through writeBuffer10, including the -1 that
        // readMassStorageChipId2 returns on a failed read.
        int chipId = readMassStorageChipId2();
        if (chipId != 0x010700B3) {
            if (!writeBuffer10(buffer)) {
                Log.e(tag, "CT1290UpdateComplete: Failed to Send Fw Update Complete Command");
                return;
            }
        } else {
            // Builds the same wrapper as the start command in updateDevice: 512 bytes host to
            // device, a block of 0xEF and 0x13, then 0x02 at block offset 9 and zeros elsewhere.
            // The message follows in the data phase.
            byte[] cbw = new byte[31];
            byte[] csw = new byte[13];

            ByteBuffer dataCdb = ByteBuffer.wrap(cbw);
            dataCdb.order(ByteOrder.LITTLE_ENDIAN);
            dataCdb.putInt(0x43425355);
            dataCdb.putInt(1);
            dataCdb.putInt(512);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 16);
            dataCdb.put((byte) 0xEF);
            dataCdb.put((byte) 0x13);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0x02);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            if (!this.sdk.bulkWrite(cbw, 31)) {
                Log.d(tag, "Error: CT1290UpdateStart");
                return;
            } else {
                if (!this.sdk.bulkWrite(buffer, 512)) {
                    Log.d(tag, "Error: Step2: CT1290UpdateStart");
                    return;
                } else {
                    // The status buffer is cleared before the read, but its content is not
                    // examined afterwards.
                    Arrays.fill(csw, (byte) 0);
                    if (!this.sdk.bulkRead(csw, 13)) {
                        Log.d(tag, "Error: Step3: CT1290UpdateStart");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends buffer as one 512-byte SCSI WRITE(10) to logical block 0. It reports false at the
     * first failed transfer of the three-step exchange.
     */
    public final boolean writeBuffer10(byte[] buffer) {
        byte[] cbw = new byte[31];
        ByteBuffer buf = ByteBuffer.wrap(cbw);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(0x43425355);
        buf.putInt(1);
        buf.putInt(512);
        buf.put((byte) 0);
        buf.put((byte) 0);
        // A 12-byte command length, unlike the 16 used by the vendor commands.
        buf.put((byte) 12);
        // 42 is the standard WRITE(10) opcode. Block bytes 2 to 5 hold the logical block address
        // and bytes 7 and 8 the block count; the 1 put next lands at block byte 8, so one block is
        // written.
        buf.put((byte) 42);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 1);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        byte[] data = new byte[512];
        Arrays.fill(data, (byte) 0);
        // These absolute puts set wrapper bytes 17 to 20, the block address bytes, to zero again.
        // Absolute puts leave the buffer position alone.
        buf.put(17, (byte) 0);
        buf.put(18, (byte) 0);
        buf.put(19, (byte) 0);
        buf.put(20, (byte) 0);

        // buffer must hold at least 512 bytes or arraycopy throws; bytes past 512 are ignored.
        System.arraycopy(buffer, 0, data, 0, 512);
        if (!this.sdk.bulkWrite(cbw, 31)) {
            Log.d(tag, "Error: Step1: do_Write10WithBuffer");
            return false;
        } else if (!this.sdk.bulkWrite(data, 512)) {
            Log.d(tag, "Error: Step2: do_Write10WithBuffer");
            return false;
        } else {
            byte[] csw = new byte[13];
            Arrays.fill(csw, (byte) 0);
            if (!this.sdk.bulkRead(csw, 13)) {
                Log.d(tag, "Error: Step3: do_Write10WithBuffer");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Puts the MCU into boot mode, erases and blank-checks the whole range, programs the image
     * page by page, then reopens the file and verifies each page. It returns false at the first
     * failed step and true only after both passes cover mMcuSize bytes.
     */
    public final boolean updateMcu() {
        Log.i(tag, "CT1290_VenCmd_UpdateMcu: start, mcuFile=" + this.mcuFilePath + ", size=" + this.mMcuSize + " bytes");
        byte[] head = new byte[1];
        byte[] page = new byte[128];
        byte[] buffer;

        // Up to 20 tries, 100 ms apart, or about 2 seconds. Each try reads register 224; zero ends
        // the wait, any other value makes the code write 1 to register 238 and try again. A failed
        // read skips that write but still sleeps.
        int retry = 20;
        boolean ready = false;

        do {
            if (this.massStorageI2CRead(26, 224, head, 1)) {
                if (head[0] == 0) {
                    ready = true;
                    break;
                }

                head[0] = 1;
                this.massStorageI2CWrite(26, 238, head, 1);
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (--retry > 0);

        if (!ready) {
            Log.e(tag, "CT1290_VenCmd_UpdateMcu: Failed to enter boot mode");
            return false;
        } else {
            if (this.mMcuSize > 0) {
                // Page count is the ceiling of size / 128. For example, 10000 bytes give 78 full
                // pages plus a partial one, 79, sent as the bytes 0x00 0x4F.
                int command_num = this.mMcuSize / page.length;
                command_num += (this.mMcuSize % page.length != 0) ? 1 : 0;

                // Erase frame: command 0x65, a zero byte, the start address 0x00001000 (4096,
                // where mcuProgram places page 0), then the page count big-endian.
                buffer = new byte[]{0x65, 0x00, 0x00, 0x00, 0x10, 0x00, (byte) (command_num >> 8), (byte) command_num};
                boolean ok = this.massStorageI2CWrite(0x1A, 0xE2, buffer, buffer.length);
                if (ok) ok = waitForReady();

                if (!ok) {
                    Log.e(tag, "CT1290_VenCmd_UpdateMcu: Failed to Send Erase CMD");
                    return false;
                }

                command_num = this.mMcuSize / page.length;
                command_num += (this.mMcuSize % page.length != 0) ? 1 : 0;
                // Blank-check frame with the same layout and command 0x62; command_num is
                // recomputed to the same value as above.
                buffer = new byte[]{0x62, 0x00, 0x00, 0x00, 0x10, 0x00, (byte) (command_num >> 8), (byte) command_num};
                ok = this.massStorageI2CWrite(0x1A, 0xE2, buffer, buffer.length);
                if (ok) ok = waitForReady();

                if (!ok) {
                    Log.e(tag, "CT1290_VenCmd_UpdateMcu: Failed to Send Blank Check CMD");
                    return false;
                }

                Arrays.fill(page, (byte) 0);
                int len;
                int cur_offset = 0;
                int programmed_bytes = 0;
                int verified_bytes = 0;

                InputStream inputStream = null;
                try {
                    Arrays.fill(page, (byte) 0);
                    inputStream = this.assetSource.open(this.mcuFilePath);

                    // Each page is min(128, remaining) bytes; cur_offset steps by a full 128, so
                    // the partial last page ends the loop.
                    while (cur_offset < this.mMcuSize) {
                        len = this.mMcuSize - cur_offset;
                        len = len >= page.length ? page.length : len;

                        // readFully returns fewer than len bytes only when the stream ends.
                        int readLen = readFully(inputStream, page, len);

                        boolean pageProgrammed = mcuProgram(page, cur_offset, readLen);

                        if (!pageProgrammed) {
                            Log.e(tag, "CT1290_VenCmd_UpdateMcu: Failed to Send Program CMD");
                            return false;
                        }

                        programmed_bytes += readLen;
                        if (this.mMcuSize > 0) {
                            // Share of the MCU image programmed so far; 5000 of 10000 bytes
                            // reports 50 to reportProgress as a write percentage.
                            double percentage = (double) programmed_bytes / (double) this.mMcuSize * 100.0;
                            this.reportProgress(false, percentage);
                        }

                        cur_offset += page.length;
                    }

                    // Closed here because the variable is reassigned for the verify pass; the
                    // finally block below only sees the second stream.
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    Log.i(tag, "CT1290_VenCmd_UpdateMcu: program phase done, bytesWritten=" + programmed_bytes + "/" + this.mMcuSize);

                    cur_offset = 0;
                    Arrays.fill(page, (byte) 0);
                    // Reopened so the verify pass reads the file from its start and its pages line
                    // up with the same offsets as the program pass.
                    inputStream = this.assetSource.open(this.mcuFilePath);
                    while (cur_offset < this.mMcuSize) {
                        len = this.mMcuSize - cur_offset;
                        len = len >= page.length ? page.length : len;

                        int readLen = readFully(inputStream, page, len);

                        boolean pageVerified = mcuVerify(page, cur_offset, readLen);

                        if (!pageVerified) {
                            Log.e(tag, "MCU Verify Flash Err:%d , addr = 0x" + Integer.toHexString(cur_offset));
                            return false;
                        }

                        verified_bytes += readLen;

                        if (this.mMcuSize > 0) {
                            double percentage = (double) verified_bytes / (double) this.mMcuSize * 100.0;
                            this.reportProgress(true, percentage);
                        }

                        cur_offset += page.length;
                    }

                    Log.i(tag, "CT1290_VenCmd_UpdateMcu: verify phase done, bytesVerified=" + verified_bytes + "/" + this.mMcuSize);

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.i(tag, "CT1290_VenCmd_UpdateMcu: completed successfully");
                return true;
            } else {
                // An empty or unmatched MCU file fails the stage, which makes
                // updateTxFirmwareViaMSD abort before the boot image.
                Log.e(tag, "CT1290_VenCmd_UpdateMcu: CT129X_MM32.bin size is 0 bytes !!!");
                return false;
            }
        }
    }

    /**
     * Checks the chip id, writes the update configuration and reads the 286-byte HDCP key before
     * erasing, then erases, writes either that key or the default one back, writes the firmware
     * image and reads it back. Because the key is read before the erase, a non-blank key survives
     * the update.
     */
    public final boolean updateLt7911d() {
        byte[] hdcp_read_data, I2C_buffer;

        // placeholder for the default HDCP key written when the chip holds none
        byte[] hdcp_write_data = new byte[286];

        if (!checkLt7911dChipId()) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT7911D: Failed to Check Chip ID");
            return false;
        }

        // Register and value pairs written in order to slave 0x56; the first failed write aborts
        // the stage with both values logged.
        int[][] writeCommands = new int[][]{
                {0xFF, 0x80}, {0xEE, 0x01}, {0x5A, 0x82}, {0x5E, 0xC0},
                {0x58, 0x00}, {0x59, 0x51}, {0x5A, 0x92}, {0x5A, 0x82},
        };

        for (int i = 0; i < writeCommands.length; i++) {
            int regAddress = writeCommands[i][0];
            byte[] value = new byte[]{(byte) writeCommands[i][1]};
            boolean ok = massStorageI2CWrite(0x56, regAddress, value, 1);
            if (!ok) {
                Log.e(tag, "LT7911D_CheckChipID: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                        " ---> 0x" + Integer.toHexString(value[0] & 0xff));
                Log.e(tag, "CT1290_VenCmd_UpdateLT7911D: LT7911D firmware update configuration failed");
                return false;
            }
        }

        hdcp_read_data = new byte[286];
        I2C_buffer = new byte[]{(byte) 0x80};
        boolean readOk = false;

        // Any failed transfer in this block breaks out past readOk = true, so the check below
        // reports a read failure.
        readHdcpKey:
        {
            // Shared lead-in: register 2 is read, written with bit 0x20 cleared, then written with
            // it set, keeping its other bits. writeLt7911dFlash, readLt7911dFlash and writeHdcpKey
            // open with the same sequence.
            if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) break readHdcpKey;
            I2C_buffer[0] = (byte) 0x01;
            if (!massStorageI2CWrite(0x56, 238, I2C_buffer, 1)) break readHdcpKey;
            I2C_buffer[0] = (byte) 0x90;
            if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) break readHdcpKey;
            I2C_buffer[0] = (byte) 0x00;
            if (!massStorageI2CRead(0x56, 2, I2C_buffer, 1)) break readHdcpKey;
            I2C_buffer[0] &= (byte) 0xDF;
            if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) break readHdcpKey;
            I2C_buffer[0] |= (byte) 0x20;
            if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) break readHdcpKey;
            I2C_buffer[0] = (byte) 0x80;
            if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) break readHdcpKey;
            I2C_buffer[0] = (byte) 0x86;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) break readHdcpKey;
            I2C_buffer[0] = (byte) 0x82;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) break readHdcpKey;

            // the HDCP key is stored from flash address 0x6000
            int Additional_address = 0x6000;
            byte[] Additional_address_control_data = new byte[]{0x00, 0x60, 0x00};
            byte[] buf = new byte[128];
            int remaining = hdcp_read_data.length;

            // 18 chunks of up to 16 bytes: 17 full chunks cover 272 bytes, and the last takes the
            // remaining 14, for 286 in all.
            for (int i = 0; i < 18; i++) {
                I2C_buffer[0] = 0x6F;
                if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) break readHdcpKey;

                I2C_buffer[0] = (byte) 0xA2;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) break readHdcpKey;
                I2C_buffer[0] = (byte) 0x82;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) break readHdcpKey;

                // The 24-bit flash address goes big-endian into registers 91, 92 and 93 before
                // each read.
                I2C_buffer[0] = Additional_address_control_data[0];
                if (!massStorageI2CWrite(0x56, 91, I2C_buffer, 1)) break readHdcpKey;
                I2C_buffer[0] = Additional_address_control_data[1];
                if (!massStorageI2CWrite(0x56, 92, I2C_buffer, 1)) break readHdcpKey;
                I2C_buffer[0] = Additional_address_control_data[2];
                if (!massStorageI2CWrite(0x56, 93, I2C_buffer, 1)) break readHdcpKey;

                I2C_buffer[0] = (byte) 0x92;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) break readHdcpKey;
                I2C_buffer[0] = (byte) 0x82;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) break readHdcpKey;

                I2C_buffer[0] = (byte) 0x01;
                if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) break readHdcpKey;

                int bytes_to_read = remaining >= 16 ? 16 : remaining;

                Arrays.fill(buf, (byte) 0);
                if (!massStorageI2CRead(0x56, 95, buf, bytes_to_read)) break readHdcpKey;

                // Address minus 0x6000 is the number of key bytes read so far, so the third chunk,
                // at 0x6020, lands at offset 32.
                System.arraycopy(buf, 0, hdcp_read_data, Additional_address - 0x6000, bytes_to_read);
                Additional_address += bytes_to_read;
                // After the first chunk the address is 0x6010 and the three bytes become 0x00 0x60
                // 0x10.
                Additional_address_control_data[0] = (byte) (Additional_address >> 16);
                Additional_address_control_data[1] = (byte) (Additional_address >> 8);
                Additional_address_control_data[2] = (byte) Additional_address;
                remaining -= bytes_to_read;
            }

            readOk = true;
        }

        if (!readOk) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT7911D: Failed to Read HDCP Key");
            return false;
        }

        int i;
        // The scan stops at the first byte that is neither 0x00 nor 0xFF, so i reaches the array
        // length only for a blank key.
        for (i = 0; i < hdcp_read_data.length; i++) {
            if (hdcp_read_data[i] != 0 && hdcp_read_data[i] != (byte) 0xFF) {
                break;
            }
        }

        // a blank key (all 0x00 / 0xFF) gets replaced by the default one
        boolean flag_write_reset_key = (i == hdcp_read_data.length);

        // Erase sequence; 0x5B, 0x5C and 0x5D are the registers the chunk loops load with the
        // address bytes, and here they are set to 0.
        int[][] blockEraseCommands = new int[][]{
                {0xFF, 0x80}, {0xEE, 0x01}, {0x5A, 0x82}, {0x5A, 0x86}, {0x5A, 0x82},
                {0x5B, 0x00}, {0x5C, 0x00}, {0x5D, 0x00}, {0x5A, 0x83}, {0x5A, 0x82},
        };

        for (i = 0; i < blockEraseCommands.length; i++) {
            int regAddress = blockEraseCommands[i][0];
            byte[] value = new byte[]{(byte) blockEraseCommands[i][1]};
            if (!massStorageI2CWrite(0x56, regAddress, value, 1)) {
                Log.e(tag, "LT7911D_BlockErase: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                        " ---> 0x" + Integer.toHexString(value[0] & 0xff));
                Log.e(tag, "CT1290_VenCmd_UpdateLT7911D: Failed to Erase Block");
                return false;
            }
        }

        try {
            // Gives the erase 600 ms before any write. An interrupt ends the update with a
            // RuntimeException rather than a false result.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // The key is written before the firmware image and goes to 0x6000, while the image is
        // written from address 0.
        if (flag_write_reset_key) {
            if (!writeHdcpKey(hdcp_write_data)) {
                Log.e(tag, "CT1290_VenCmd_UpdateLT7911D: Failed to Write HDCP Key");
                return false;
            }
        } else {
            if (!writeHdcpKey(hdcp_read_data)) {
                Log.e(tag, "CT1290_VenCmd_UpdateLT7911D: Failed to Write HDCP Key");
                return false;
            }
        }

        // The readback compares the chip with the same file the write used, so a failure here
        // means the flash differs from the asset.
        if (!writeLt7911dFlash()) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT7911D: Failed to Write Flash");
            return false;
        } else if (!readLt7911dFlash()) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT7911D: Failed to Read Flash");
            return false;
        }

        return true;
    }

    /**
     * Selects the chip's register page through three writes, reads ID bytes from registers 0 and
     * 1, and accepts only 0x16 followed by 0x05. Both updateLt7911d and updateLt7911dEdid call it
     * first.
     */
    public final boolean checkLt7911dChipId() {
        int[][] arr = new int[][]{{0xFF, 0x80}, {0xEE, 0x01}, {0xFF, 0xA0}};
        for (int i = 0; i < 3; i++) {
            int regAddress = arr[i][0];
            byte[] value = new byte[]{(byte) arr[i][1]};
            boolean ok = massStorageI2CWrite(0x56, regAddress, value, 1);
            if (!ok) {
                Log.e(tag, "LT7911D_CheckChipID: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                        " ---> 0x" + Integer.toHexString(value[0] & 0xff));
                return false;
            }
        }

        byte[] id0 = new byte[1];
        byte[] id1 = new byte[1];

        int[] regs = {0x00, 0x01};
        byte[][] buffers = {id0, id1};
        for (int i = 0; i < regs.length; i++) {
            int regAddress = regs[i];
            if (!massStorageI2CRead(0x56, regAddress, buffers[i], 1)) {
                Log.e(tag, "LT7911D_CheckChipID: Failed to read I2C data, reg 0x" + Integer.toHexString(regAddress));
                return false;
            }
        }

        Log.d(tag, "LT7911D Chip ID0: 0x" + Integer.toHexString(id0[0] & 0xff) +
                ", ID1: 0x" + Integer.toHexString(id1[0] & 0xff));

        // Any other pair, including a successful read of wrong values, returns false and the
        // caller aborts its stage.
        if (!(id0[0] == 0x16 && id1[0] == 0x05)) {
            Log.d(tag, "LT7911D_CheckChipID: id0 != 0x16, id1 != 0x05");
            return false;
        }

        return true;
    }

    /**
     * Writes the firmware file to flash from address 0 in 16-byte chunks and returns true only
     * when the closing register writes succeed after the whole file has gone out.
     */
    private boolean writeLt7911dFlash() {
        byte[] I2C_buffer = new byte[]{(byte) 0x80};
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;

        I2C_buffer[0] = 1;
        if (!massStorageI2CWrite(0x56, 238, I2C_buffer, 1)) return false;

        I2C_buffer[0] = (byte) 0x90;
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;

        I2C_buffer[0] = 0;
        if (!massStorageI2CRead(0x56, 2, I2C_buffer, 1)) return false;

        I2C_buffer[0] &= (byte) 0xDF;
        if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) return false;

        I2C_buffer[0] |= (byte) 0x20;
        if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) return false;

        I2C_buffer[0] = (byte) 0x80;
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x86;
        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x82;
        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;

        byte[] Additional_address_control_data = new byte[]{0, 0, 0};
        int Additional_address = 0;
        byte[] buf = new byte[16];
        // Prefilled with 0xFF and refilled after every chunk, so a short last chunk goes out
        // padded with 0xFF to 16 bytes.
        Arrays.fill(buf, (byte) 0xFF);
        InputStream inputStream = null;
        try {
            inputStream = this.assetSource.open(this.lt7911FilePath);
            int overall_progress = 0;

            while (true) {
                // -1 means the stream had no bytes left, which triggers the closing writes. A
                // 100-byte file gives six full chunks, then a 4-byte chunk padded with 12 bytes of
                // 0xFF, then -1.
                int readLen = readFully(inputStream, buf, 16);
                if (readLen == -1) {
                    // Closing sequence: 0x8A then 0x82 to register 90. The result of the last
                    // write is the method's result.
                    I2C_buffer[0] = (byte) 0x8A;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        return false;
                    }

                    I2C_buffer[0] = (byte) 0x82;
                    return massStorageI2CWrite(0x56, 90, I2C_buffer, 1);
                }

                overall_progress += readLen;

                I2C_buffer[0] = (byte) 0x86;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0x82;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0xEF;
                if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0xA2;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0x82;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0x01;
                if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) {
                    return false;
                }

                // Always 16 bytes, even when readLen is smaller.
                if (!massStorageI2CWrite(0x56, 89, buf, 16)) {
                    return false;
                }

                Arrays.fill(buf, (byte) 0xFF);

                // The address bytes written after the data are still those of this chunk; the
                // address only advances below, so the first chunk uses address 0.
                I2C_buffer[0] = Additional_address_control_data[0];
                if (!massStorageI2CWrite(0x56, 91, I2C_buffer, 1)) {
                    return false;
                }
                I2C_buffer[0] = Additional_address_control_data[1];
                if (!massStorageI2CWrite(0x56, 92, I2C_buffer, 1)) {
                    return false;
                }
                I2C_buffer[0] = Additional_address_control_data[2];
                if (!massStorageI2CWrite(0x56, 93, I2C_buffer, 1)) {
                    return false;
                }
                I2C_buffer[0] = (byte) 0xE0;
                if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0x92;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }
                I2C_buffer[0] = (byte) 0x82;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                // Advances by the bytes actually read. In the 100-byte example the chunks start at
                // 0, 16, 32, 48, 64, 80 and 96.
                Additional_address += readLen;
                Additional_address_control_data[0] = (byte) (Additional_address >> 16);
                Additional_address_control_data[1] = (byte) (Additional_address >> 8);
                Additional_address_control_data[2] = (byte) Additional_address;

                // Write percentage of the image so far; skipped when the size is 0 to avoid
                // dividing by it.
                if (this.mLT7911Size > 0) {
                    double percentage = (double) overall_progress / (double) this.mLT7911Size * 100.0;
                    this.reportProgress(false, percentage);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the flash back from address 0 in 16-byte chunks and compares each chunk with the same
     * bytes from the file. It stops with false at the first failed transfer, short file read or
     * differing byte.
     */
    public final boolean readLt7911dFlash() {
        byte[] I2C_buffer = new byte[1];
        boolean result = false;
        byte[] Additional_address_control_data = new byte[3];
        int Additional_address = 0;

        I2C_buffer[0] = (byte) 0x80;
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;

        I2C_buffer[0] = 1;
        if (!massStorageI2CWrite(0x56, 238, I2C_buffer, 1)) return false;

        I2C_buffer[0] = (byte) 0x90;
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;

        I2C_buffer[0] = 0;
        if (!massStorageI2CRead(0x56, 2, I2C_buffer, 1)) return false;

        I2C_buffer[0] &= (byte) 0xDF;
        if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) return false;

        I2C_buffer[0] |= (byte) 0x20;
        if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) return false;

        I2C_buffer[0] = (byte) 0x80;
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x86;
        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x82;
        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;

        Additional_address_control_data[0] = Additional_address_control_data[1] = Additional_address_control_data[2] = 0;

        // Chunk count is the ceiling of size / 16; a 100-byte image takes 7 reads, the last of 4
        // bytes.
        int remaining = this.mLT7911Size;
        int m_loop_nums = remaining / 16;
        m_loop_nums += (remaining % 16 != 0) ? 1 : 0;

        int overall_progress = 0;
        byte[] buf = new byte[128];
        byte[] writeBuf = new byte[16];
        InputStream inputStream = null;
        try {
            Arrays.fill(writeBuf, (byte) 0);
            inputStream = this.assetSource.open(this.lt7911FilePath);
            for (int i = 0; i < m_loop_nums; i++) {
                I2C_buffer[0] = (byte) 0x6F;
                if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0xA2;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0x82;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = Additional_address_control_data[0];
                if (!massStorageI2CWrite(0x56, 91, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = Additional_address_control_data[1];
                if (!massStorageI2CWrite(0x56, 92, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = Additional_address_control_data[2];
                if (!massStorageI2CWrite(0x56, 93, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0x92;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0x82;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    return false;
                }

                I2C_buffer[0] = (byte) 0x01;
                if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) {
                    return false;
                }

                // Reads min(16, remaining) bytes, so nothing is compared past the image's end.
                int bytes_to_read = (remaining >= 16) ? 16 : remaining;

                Arrays.fill(buf, (byte) 0);
                if (!massStorageI2CRead(0x56, 95, buf, bytes_to_read)) {
                    return false;
                }

                // The file must yield exactly as many bytes as were read from flash; fewer means
                // the file is shorter than mLT7911Size.
                int readLen = readFully(inputStream, writeBuf, bytes_to_read);
                if (readLen != bytes_to_read) {
                    Log.e(tag, "LT7911D_ReadFlash: File content mismatch: Data lengths are not equal! PageReadLen = " +
                            bytes_to_read + " inputStreamReadLen = " + readLen);
                    return false;
                }
                overall_progress += bytes_to_read;

                // The log names the chunk's start address, not the position of the differing byte
                // inside it.
                for (int j = 0; j < bytes_to_read; j++) {
                    if (writeBuf[j] == buf[j]) continue;
                    Log.e(tag, "LT7911D_ReadFlash: File content mismatch at index 0x" + Integer.toHexString(Additional_address));
                    Log.e(tag, "0x" + Integer.toHexString(writeBuf[j]) + " --- 0x" + Integer.toHexString(buf[j]));
                    return false;
                }

                Additional_address += bytes_to_read;

                Additional_address_control_data[0] = (byte) (Additional_address >> 16);
                Additional_address_control_data[1] = (byte) (Additional_address >> 8);
                Additional_address_control_data[2] = (byte) Additional_address;

                remaining -= bytes_to_read;
                // Reported as verify progress, so reportProgress adds this stage's full write
                // weight first.
                if (this.mLT7911Size > 0) {
                    double percentage = (double) overall_progress / (double) this.mLT7911Size * 100.0;
                    this.reportProgress(true, percentage);
                }
            }

            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Checks the chip id, writes a 15-entry erase and setup table, waits 600 ms, runs the lead-in,
     * then writes the EDID file in 16-byte chunks from address 0x18000. It returns true only when
     * the closing writes succeed; every failure just leaves result false.
     */
    public final boolean updateLt7911dEdid() {
        if (!checkLt7911dChipId()) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT7911D_EDID: Failed to Check Chip ID");
            return false;
        }

        byte[] I2C_buffer = new byte[1];
        boolean result = false;

        // The 0x5B to 0x5D entries 0x01, 0x80 and 0x00 name the same 0x18000 the chunk loop starts
        // from.
        int[][] cmds = new int[][]{
                {0xFF, 0x80}, {0xEE, 0x01}, {0x5A, 0x80}, {0x5E, 0xC0}, {0x58, 0x00},
                {0x59, 0x51}, {0x5A, 0x90}, {0x5A, 0x80}, {0x5A, 0x84}, {0x5A, 0x80},
                {0x5B, 0x01}, {0x5C, 0x80}, {0x5D, 0x00}, {0x5A, 0x81}, {0x5A, 0x00},
        };

        writeEdid:
        {
            for (int i = 0; i < cmds.length; i++) {
                int regAddress = cmds[i][0];
                I2C_buffer[0] = (byte) cmds[i][1];
                boolean ok = massStorageI2CWrite(0x56, regAddress, I2C_buffer, 1);
                if (!ok) {
                    Log.e(tag, "LT7911D_WriteEDID: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                            " ---> 0x" + Integer.toHexString(I2C_buffer[0] & 0xff));
                    break writeEdid;
                }
            }

            // Unlike the other stage methods, an interrupt here is only printed and the write goes
            // on.
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The lead-in starts at the 0x90 page select because the table above already wrote
            // 0xFF←0x80 and 0xEE←0x01; it uses 0x84/0x80 where the firmware path uses 0x86/0x82.
            I2C_buffer[0] = (byte) 0x90;
            if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) break writeEdid;

            I2C_buffer[0] = 0;
            if (!massStorageI2CRead(0x56, 2, I2C_buffer, 1)) break writeEdid;

            I2C_buffer[0] &= (byte) 0xDF;
            if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) break writeEdid;

            I2C_buffer[0] |= (byte) 0x20;
            if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) break writeEdid;

            I2C_buffer[0] = (byte) 0x80;
            if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) break writeEdid;

            I2C_buffer[0] = (byte) 0x84;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) break writeEdid;
            I2C_buffer[0] = (byte) 0x80;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) break writeEdid;

            // the EDID is stored from flash address 0x18000
            byte[] Additional_address_control_data = new byte[]{0x01, (byte) 0x80, 0x00};
            // Kept in step with the three control bytes above: 0x18000 big-endian is 0x01 0x80
            // 0x00.
            int Additional_address = 0x18000;

            int overall_progress = 0;
            byte[] buf = new byte[16];
            Arrays.fill(buf, (byte) 0xFF);
            InputStream inputStream = null;
            try {
                inputStream = this.assetSource.open(this.edidFilePath);
                while (true) {
                    // Same chunk and padding rules as writeLt7911dFlash, with 0xA0/0x90 and
                    // 0x84/0x80 written to register 90 in place of that method's values.
                    int readLen = readFully(inputStream, buf, 16);
                    if (readLen == -1) {
                        I2C_buffer[0] = (byte) 0x88;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break;
                        }

                        I2C_buffer[0] = (byte) 0x80;
                        // The only assignment that can make result true, after 0x88 then 0x80 go
                        // to register 90.
                        result = massStorageI2CWrite(0x56, 90, I2C_buffer, 1);
                        break;
                    }

                    overall_progress += readLen;

                    I2C_buffer[0] = (byte) 0x84;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break;
                    }

                    I2C_buffer[0] = (byte) 0x80;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break;
                    }

                    I2C_buffer[0] = (byte) 0xEF;
                    if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) {
                        break;
                    }

                    I2C_buffer[0] = (byte) 0xA0;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break;
                    }

                    I2C_buffer[0] = (byte) 0x80;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break;
                    }

                    I2C_buffer[0] = (byte) 0x01;
                    if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) {
                        break;
                    }

                    if (!massStorageI2CWrite(0x56, 89, buf, 16)) {
                        break;
                    }

                    Arrays.fill(buf, (byte) 0xFF);

                    I2C_buffer[0] = Additional_address_control_data[0];
                    if (!massStorageI2CWrite(0x56, 91, I2C_buffer, 1)) {
                        break;
                    }
                    I2C_buffer[0] = Additional_address_control_data[1];
                    if (!massStorageI2CWrite(0x56, 92, I2C_buffer, 1)) {
                        break;
                    }
                    I2C_buffer[0] = Additional_address_control_data[2];
                    if (!massStorageI2CWrite(0x56, 93, I2C_buffer, 1)) {
                        break;
                    }
                    I2C_buffer[0] = (byte) 0xE0;
                    if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) {
                        break;
                    }

                    I2C_buffer[0] = (byte) 0x90;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break;
                    }
                    I2C_buffer[0] = (byte) 0x80;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break;
                    }

                    Additional_address += readLen;

                    Additional_address_control_data[0] = (byte) (Additional_address >> 16);
                    Additional_address_control_data[1] = (byte) (Additional_address >> 8);
                    Additional_address_control_data[2] = (byte) Additional_address;

                    if (this.mEdidSize > 0) {
                        double percentage = (double) overall_progress / (double) this.mEdidSize * 100.0;
                        this.reportProgress(false, percentage);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!result) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT7911D_EDID: Failed to Write EDID");
        }

        return result;
    }

    /**
     * Checks the chip id, configures and erases the chip, then writes the firmware as a full 32
     * KiB image with a CRC in its last byte, reconfigures and reads back the file's bytes. It
     * returns true only after the readback matches.
     */
    public final boolean updateLt6911uxe() {
        if (!checkLt6911uxeChipId()) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT6911UXE: Failed to Check Chip ID");
            return false;
        }

        if (!configureLt6911uxeFwUpdate()) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT6911UXE: LT6911UXE firmware update configuration failed");
            return false;
        }

        // 0x5B to 0x5D are set to 0, the address the image write below starts from.
        int[][] arr = new int[][]{
                {0xFF, 0xE0},
                {0x5A, 0x04},
                {0x5A, 0x00},
                {0x5B, 0x00},
                {0x5C, 0x00},
                {0x5D, 0x00},
                {0x5A, 0x01},
                {0x5A, 0x00},
        };
        for (int i = 0; i < 8; i++) {
            int regAddress = arr[i][0];
            byte[] value = new byte[]{(byte) arr[i][1]};
            boolean ok = massStorageI2CWrite(0x56, regAddress, value, 1);
            if (!ok) {
                Log.e(tag, "LT6911UXE_BlockErase: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                        " ---> 0x" + Integer.toHexString(value[0] & 0xff));
                Log.e(tag, "CT1290_VenCmd_UpdateLT6911UXE: Failed to Erase Block");
                return false;
            }
        }

        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        Log.d(tag, "LT6911UXE_BlockErase done.");

        byte[] I2C_buffer = new byte[1];
        boolean flashWritten = false;

        // I2C is enabled again before the write; if that fails, flashWritten stays false and the
        // stage fails.
        if (enableLt6911uxeI2c()) {
            byte[] m_customer_address_control_data = new byte[]{0, 0, 0};
            byte[] LT_buffer_0 = new byte[32];
            // The whole image is staged in memory and prefilled with 0xFF. The file has to fit in
            // the first 32767 bytes, because the last byte is set to the CRC.
            byte[] LT_buffer = new byte[32 * 1024];
            int m_customer_address = 0;

            Arrays.fill(LT_buffer_0, (byte) 0xFF);
            Arrays.fill(LT_buffer, (byte) 0xFF);
            InputStream inputStream = null;
            try {
                inputStream = this.assetSource.open(this.lt7911FilePath);
                // The count returned is not checked; a file shorter than mLT7911Size leaves 0xFF
                // in the gap.
                readFully(inputStream, LT_buffer, this.mLT7911Size);

                // computeCrc8 pads with 0xFF to 32767 bytes, which equals the buffer's own 0xFF
                // fill, so the CRC covers exactly bytes 0 to 32766 of what is written.
                byte crc = computeCrc8(LT_buffer, this.mLT7911Size);
                LT_buffer[LT_buffer.length - 1] = crc; // crc assign to last byte

                Log.d(tag, "LT6911UXE CRC: " + String.format("%x", crc));

                int m_octets = 0;

                writeFlash:
                {
                    // 1024 chunks of 32 bytes whatever the file size, so all 32768 bytes, CRC
                    // included, are written.
                    while (m_octets < LT_buffer.length) {
                        int m_loop_nums = 32;

                        System.arraycopy(LT_buffer, m_octets, LT_buffer_0, 0, m_loop_nums);

                        I2C_buffer[0] = (byte) 0xE1;
                        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0xBF;
                        if (!massStorageI2CWrite(0x56, 3, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0xFF;
                        if (!massStorageI2CWrite(0x56, 3, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0xE0;
                        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0x04;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0x00;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0xDF;
                        if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0x20;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break writeFlash;
                        }
                        I2C_buffer[0] = (byte) 0x00;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0x21;
                        if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        if (!massStorageI2CWrite(0x56, 89, LT_buffer_0, 32)) {
                            break writeFlash;
                        }

                        Arrays.fill(LT_buffer_0, (byte) 0xFF);

                        // The address bytes name this chunk's start; chunk 5 is written at 160,
                        // sent as 0x00 0x00 0xA0.
                        I2C_buffer[0] = m_customer_address_control_data[0];
                        if (!massStorageI2CWrite(0x56, 91, I2C_buffer, 1)) {
                            break writeFlash;
                        }
                        I2C_buffer[0] = m_customer_address_control_data[1];
                        if (!massStorageI2CWrite(0x56, 92, I2C_buffer, 1)) {
                            break writeFlash;
                        }
                        I2C_buffer[0] = m_customer_address_control_data[2];
                        if (!massStorageI2CWrite(0x56, 93, I2C_buffer, 1)) {
                            break writeFlash;
                        }
                        I2C_buffer[0] = (byte) 0x10;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        I2C_buffer[0] = (byte) 0x00;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break writeFlash;
                        }

                        m_customer_address += m_loop_nums;
                        m_customer_address_control_data[0] = (byte) (m_customer_address >> 16);
                        m_customer_address_control_data[1] = (byte) (m_customer_address >> 8);
                        m_customer_address_control_data[2] = (byte) (m_customer_address);

                        // Computed before m_octets advances, so reports run from 0 up to 32736 /
                        // 32768, about 99.9 percent.
                        double percentage = m_octets / 32768.0 * 100.0;
                        this.reportProgress(false, percentage);
                        m_octets += m_loop_nums;
                    }

                    // Closing writes after the last chunk: 0xE0 page select, then 0x08 and 0x00 to
                    // register 90, then 0x00 to register 88.
                    I2C_buffer[0] = (byte) 0xE0;
                    if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) {
                        break writeFlash;
                    }
                    I2C_buffer[0] = (byte) 0x08;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break writeFlash;
                    }
                    I2C_buffer[0] = (byte) 0x00;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break writeFlash;
                    }
                    I2C_buffer[0] = (byte) 0x00;
                    if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) {
                        break writeFlash;
                    }

                    flashWritten = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!flashWritten) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT6911UXE: Failed to Write Flash");
            return false;
        }

        Log.d(tag, "LT6911UXE_WriteFlash done.");

        // The readback needs the update configuration again; if it fails, control falls through to
        // the read-failure log and false.
        if (!configureLt6911uxeFwUpdate()) {
            Log.e(tag, "LT6911UXE ReadFlash: FwUpdate_Config fail.");
        } else {
            byte[] Additional_address_control_data = new byte[]{0, 0, 0};
            int remaining = this.mLT7911Size;
            // Only the file's bytes are compared, in ceil(size / 32) chunks; the padding and the
            // CRC byte are not read back.
            int loop_number = remaining / 32;
            loop_number += (remaining % 32 != 0) ? 1 : 0;
            byte[] buf = new byte[128];
            byte[] writeBuf = new byte[32];
            int k = 0;
            int overall_progress = 0;
            boolean verified = false;

            InputStream inputStream0 = null;
            try {
                Arrays.fill(writeBuf, (byte) 0);
                inputStream0 = this.assetSource.open(this.lt7911FilePath);
                readFlash:
                {
                    for (int i = 0; i < loop_number; i++) {
                        I2C_buffer[0] = (byte) 0xE1;
                        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0xBF;
                        if (!massStorageI2CWrite(0x56, 3, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0xFF;
                        if (!massStorageI2CWrite(0x56, 3, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0xE0;
                        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0x04;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0x00;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0x5F;
                        if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0x20;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0x00;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = Additional_address_control_data[0];
                        if (!massStorageI2CWrite(0x56, 91, I2C_buffer, 1)) {
                            break readFlash;
                        }
                        I2C_buffer[0] = Additional_address_control_data[1];
                        if (!massStorageI2CWrite(0x56, 92, I2C_buffer, 1)) {
                            break readFlash;
                        }
                        I2C_buffer[0] = Additional_address_control_data[2];
                        if (!massStorageI2CWrite(0x56, 93, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0x10;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        I2C_buffer[0] = (byte) 0x00;
                        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                            break readFlash;
                        }

                        int len = (remaining >= 32) ? 32 : remaining;

                        Arrays.fill(buf, (byte) 0);
                        if (!massStorageI2CRead(0x56, 95, buf, len)) {
                            break readFlash;
                        }

                        // The file must supply exactly len bytes for the comparison to run.
                        int inputStreamReadLen = readFully(inputStream0, writeBuf, len);
                        if (inputStreamReadLen != len) {
                            Log.e(tag, "LT6911UXE_ReadFlash: File content mismatch: Data lengths are not equal! PageReadLen = " +
                                    len + " inputStreamReadLen = " + inputStreamReadLen);
                            break readFlash;
                        }

                        overall_progress += len;

                        for (int j = 0; j < len; j++) {
                            if (writeBuf[j] != buf[j]) {
                                Log.e(tag, "LT6911UXE_ReadFlash: File content mismatch at index 0x" + Integer.toHexString(k) + "PageIdx: " + overall_progress);
                                Log.e(tag, "0x" + Integer.toHexString(writeBuf[j]) + " --- 0x" + Integer.toHexString(buf[j]));
                                break readFlash;
                            }
                        }

                        // k counts verified bytes and doubles as the next flash address.
                        k += len;

                        Additional_address_control_data[0] = (byte) (k >> 16);
                        Additional_address_control_data[1] = (byte) (k >> 8);
                        Additional_address_control_data[2] = (byte) (k);

                        remaining -= len;
                        if (this.mLT7911Size > 0) {
                            double percentage = (double) overall_progress / (double) this.mLT7911Size * 100.0;
                            this.reportProgress(true, percentage);
                        }
                    }

                    verified = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream0 != null) {
                    try {
                        inputStream0.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (verified) {
                Log.d(tag, "LT6911UXE_ReadFlash done.");
                return true;
            }
        }

        Log.e(tag, "CT1290_VenCmd_UpdateLT6911UXE: Failed to Read Flash");
        return false;
    }

    /**
     * Checks the chip id, configures and erases the EDID block, then writes the EDID file from
     * address 0x8000 in 32-byte chunks padded with 0xFF. It returns true only when the closing
     * writes succeed after the whole file has gone out.
     */
    private boolean updateLt6911uxeEdid() {
        if (!checkLt6911uxeChipId()) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT6911UXE_EDID: Failed to Check Chip ID");
            return false;
        }

        if (!configureLt6911uxeFwUpdate()) {
            Log.e(tag, "LT6911UXE WriteEDID: FwUpdate_Config fail.");
            return false;
        }

        int[][] arr = new int[][]{
                {0x5A, 0x04}, {0x5A, 0x00}, {0x5B, 0x00}, {0x5C, 0x80},
                {0x5D, 0x00}, {0x5A, 0x01}, {0x5A, 0x00},
        };
        // A 1 ms pause precedes every write to register 0x5A in this erase table.
        for (int i = 0; i < 7; i++) {
            int regAddress = arr[i][0];
            byte[] value = new byte[]{(byte) arr[i][1]};
            if (regAddress == 0x5A) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (!massStorageI2CWrite(0x56, regAddress, value, 1)) {
                Log.e(tag, "LT6911UXE_BlockErase_EDID: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                        " ---> 0x" + Integer.toHexString(value[0] & 0xff));
                Log.e(tag, "LT6911UXE WriteEDID: Failed to Erase EDID Block");
                return false;
            }
        }

        try {
            Thread.sleep(600L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        Log.d(tag, "LT6911UXE_BlockErase done.");

        byte[] I2C_buffer = new byte[1];
        // the EDID is stored from flash address 0x8000
        byte[] Additional_address_control_data = new byte[]{0x00, (byte) 0x80, 0x00};
        // Matches the 0x5C←0x80 entry of the erase table: 0x8000 big-endian is 0x00 0x80 0x00.
        int Additional_address = 0x8000;
        byte[] buf = new byte[32];
        Arrays.fill(buf, (byte) 0xFF);
        boolean result = false;

        InputStream inputStream = null;
        try {
            inputStream = this.assetSource.open(this.edidFilePath);
            int overall_progress = 0;
            while (true) {
                // Same end-of-file rule as the other chunk loops: -1 starts the closing sequence,
                // and a short chunk is sent padded with 0xFF.
                int readLen = readFully(inputStream, buf, 32);
                if (readLen == -1) {
                    I2C_buffer[0] = (byte) 0xE0;
                    if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) {
                        break;
                    }
                    I2C_buffer[0] = (byte) 0x08;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break;
                    }
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    I2C_buffer[0] = (byte) 0x00;
                    if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                        break;
                    }
                    I2C_buffer[0] = (byte) 0x00;
                    if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) {
                        break;
                    }
                    result = true;
                    break;
                }

                overall_progress += readLen;

                I2C_buffer[0] = (byte) 0xE1;
                if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = (byte) 0xBF;
                if (!massStorageI2CWrite(0x56, 3, I2C_buffer, 1)) {
                    break;
                }
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                I2C_buffer[0] = (byte) 0xFF;
                if (!massStorageI2CWrite(0x56, 3, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = (byte) 0xE0;
                if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = (byte) 0x04;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    break;
                }
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                I2C_buffer[0] = (byte) 0x00;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = (byte) 0xDF;
                if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = (byte) 0x20;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    break;
                }
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                I2C_buffer[0] = (byte) 0x00;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = (byte) 0x21;
                if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) {
                    break;
                }
                if (!massStorageI2CWrite(0x56, 89, buf, 32)) {
                    break;
                }

                Arrays.fill(buf, (byte) 0xFF);

                I2C_buffer[0] = Additional_address_control_data[0];
                if (!massStorageI2CWrite(0x56, 91, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = Additional_address_control_data[1];
                if (!massStorageI2CWrite(0x56, 92, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = Additional_address_control_data[2];
                if (!massStorageI2CWrite(0x56, 93, I2C_buffer, 1)) {
                    break;
                }
                I2C_buffer[0] = (byte) 0x10;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    break;
                }
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                I2C_buffer[0] = (byte) 0x00;
                if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) {
                    break;
                }

                Additional_address += readLen;
                // Masking before the shift gives the same three bytes as the plain shifts and
                // casts in the other loops.
                Additional_address_control_data[0] = (byte) ((0xFF0000 & Additional_address) >> 16);
                Additional_address_control_data[1] = (byte) ((0xFF00 & Additional_address) >> 8);
                Additional_address_control_data[2] = (byte) (Additional_address & 0xFF);

                if (this.mEdidSize > 0) {
                    double percentage = (double) overall_progress / (double) this.mEdidSize * 100.0;
                    this.reportProgress(false, percentage);
                }

                // Each chunk sleeps 1 + 1 + 1 + 5 + 10 = 18 ms, so a 256-byte EDID in 8 chunks
                // spends at least 144 ms sleeping.
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!result) {
            Log.e(tag, "CT1290_VenCmd_UpdateLT6911UXE_EDID: Failed to Write EDID");
            return false;
        }

        Log.d(tag, "LT6911UXE_WriteEDID done.");
        return true;
    }

    /**
     * Enables I2C, selects page 0xE1, reads registers 0 and 1, and accepts only 0x21 followed by
     * 0x02. Any failed transfer or other pair returns false.
     */
    public final boolean checkLt6911uxeChipId() {
        boolean result = false;

        if (!enableLt6911uxeI2c()) return false;

        int[][] cmds = new int[][]{{0xFF, 0xE1}};

        for (int i = 0; i < cmds.length; i++) {
            int regAddress = cmds[i][0];
            byte[] value = new byte[]{(byte) cmds[i][1]};
            if (!massStorageI2CWrite(0x56, regAddress, value, 1)) {
                Log.e(tag, "LT6911UXE_CheckChipID: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                        " ---> 0x" + Integer.toHexString(value[0] & 0xff));
                return false;
            }
        }

        byte[] id0 = new byte[1];
        byte[] id1 = new byte[1];

        int[] regs = {0x00, 0x01};
        byte[][] buffers = {id0, id1};
        for (int i = 0; i < regs.length; i++) {
            int regAddress = regs[i];
            if (!massStorageI2CRead(0x56, regAddress, buffers[i], 1)) {
                Log.e(tag, "LT6911UXE_CheckChipID: Failed to read I2C data, reg 0x" + Integer.toHexString(regAddress));
                return false;
            }
        }

        Log.d(tag, "LT6911UXE Chip ID0: 0x" + Integer.toHexString(id0[0] & 0xff) +
                ", ID1: 0x" + Integer.toHexString(id1[0] & 0xff));

        if (id0[0] != 0x21 || id1[0] != 0x02) {
            Log.d(tag, "LT6911UXE_CheckChipID: id0 != 0x21, id1 != 0x02");
            return false;
        }
        result = true;
        return result;
    }

    /**
     * Writes 0xE0 to register 0xFF and then 0x01 to register 0xEE, stopping at the first failure.
     * The chip-id check, the configuration and the image write all depend on it.
     */
    public final boolean enableLt6911uxeI2c() {
        boolean result = false;

        int[][] cmds = new int[][]{
                {0xFF, 0xE0},
                {0xEE, 0x01},
        };

        for (int i = 0; i < cmds.length; i++) {
            int regAddress = cmds[i][0];
            byte[] value = new byte[]{(byte) cmds[i][1]};
            boolean ok = massStorageI2CWrite(0x56, regAddress, value, 1);
            if (!ok) {
                Log.e(tag, "LT6911UXE_I2C_Enable: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                        " ---> 0x" + Integer.toHexString(value[0] & 0xff));
                return false;
            }
        }

        result = true;
        return result;
    }

    /**
     * Enables I2C first, then writes six register values in order; any failed write returns false
     * with the register and value logged.
     */
    public final boolean configureLt6911uxeFwUpdate() {
        int[][] arr = new int[][]{
                {0x5E, 0xDF},
                {0x58, 0x00},
                {0x59, 0x50},
                {0x5A, 0x10},
                {0x5A, 0x00},
                {0x58, 0x21},
        };

        boolean result = false;

        if (!enableLt6911uxeI2c()) {
            return result;
        }

        for (int i = 0; i < 6; i++) {
            int regAddress = arr[i][0];
            byte[] value = new byte[]{(byte) arr[i][1]};
            boolean ok = massStorageI2CWrite(0x56, regAddress, value, 1);
            if (!ok) {
                Log.e(tag, "LT6911UXE_FwUpdate_Config: Failed to write I2C data, reg 0x" + Integer.toHexString(regAddress) +
                        " ---> 0x" + Integer.toHexString(value[0] & 0xff));
                return false;
            }
        }

        result = true;
        return result;
    }

    /**
     * Writes 286 key bytes to flash from 0x6000 in 18 chunks of 16. key must hold at least 286
     * bytes or arraycopy throws.
     */
    public final boolean writeHdcpKey(byte[] key) {
        byte[] I2C_buffer = new byte[1];
        byte[] buf = new byte[16];

        I2C_buffer[0] = (byte) 0x80;
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x01;
        if (!massStorageI2CWrite(0x56, 238, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x90;
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x00;
        if (!massStorageI2CRead(0x56, 2, I2C_buffer, 1)) return false;
        I2C_buffer[0] &= (byte) 0xDF;
        if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) return false;
        I2C_buffer[0] |= (byte) 0x20;
        if (!massStorageI2CWrite(0x56, 2, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x80;
        if (!massStorageI2CWrite(0x56, 255, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x86;
        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x82;
        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;

        // the HDCP key is stored from flash address 0x6000
        byte[] Additional_address_control_data = new byte[]{0x00, 0x60, 0x00};
        int Additional_address = 0x6000;
        int remaining = 286;
        int m_octets = 0;
        for (int i = 0; i < 18; i++) {
            I2C_buffer[0] = (byte) 0x86;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
            I2C_buffer[0] = (byte) 0x82;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
            I2C_buffer[0] = (byte) 0xEF;
            if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) return false;
            I2C_buffer[0] = (byte) 0xA2;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
            I2C_buffer[0] = (byte) 0x82;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
            I2C_buffer[0] = (byte) 0x01;
            if (!massStorageI2CWrite(0x56, 88, I2C_buffer, 1)) return false;

            // The last chunk carries 14 key bytes, and buf was refilled with 0xFF, so its final
            // two bytes are 0xFF.
            int bytes_to_write = remaining >= 16 ? 16 : remaining;
            Arrays.fill(buf, (byte) 0xFF);
            System.arraycopy(key, m_octets, buf, 0, bytes_to_write);
            if (!massStorageI2CWrite(0x56, 89, buf, 16)) return false;

            I2C_buffer[0] = Additional_address_control_data[0];
            if (!massStorageI2CWrite(0x56, 91, I2C_buffer, 1)) return false;
            I2C_buffer[0] = Additional_address_control_data[1];
            if (!massStorageI2CWrite(0x56, 92, I2C_buffer, 1)) return false;
            I2C_buffer[0] = Additional_address_control_data[2];
            if (!massStorageI2CWrite(0x56, 93, I2C_buffer, 1)) return false;
            I2C_buffer[0] = (byte) 0xE0;
            if (!massStorageI2CWrite(0x56, 94, I2C_buffer, 1)) return false;
            I2C_buffer[0] = (byte) 0x92;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
            I2C_buffer[0] = (byte) 0x82;
            if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;

            // Chunks land at 0x6000, 0x6010 and so on up to 0x6110 for the eighteenth, since 17 ×
            // 16 = 0x110.
            Additional_address += bytes_to_write;
            Additional_address_control_data[0] = (byte) (Additional_address >> 16);
            Additional_address_control_data[1] = (byte) (Additional_address >> 8);
            Additional_address_control_data[2] = (byte) Additional_address;
            remaining -= bytes_to_write;
            m_octets += bytes_to_write;
        }

        // Same closing writes as writeLt7911dFlash: 0x8A then 0x82 to register 90.
        I2C_buffer[0] = (byte) 0x8A;
        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
        I2C_buffer[0] = (byte) 0x82;
        if (!massStorageI2CWrite(0x56, 90, I2C_buffer, 1)) return false;
        return true;
    }

    /**
     * Picks the asset directory for mDeviceType, opens every file listed there, adds up their
     * available() counts, and records path and size for each file whose name matches a known
     * pattern. Unknown device types return 0, which the run treats as failure.
     */
    public final int getTotalBinFilesSize() throws IOException {
        String dir;
        switch (this.mDeviceType) {
            case 3:
                dir = "CT1293/";
                break;
            case 4:
                dir = "CT1291/";
                break;
            case 5:
                dir = "CT1293Lite/";
                break;
            case 6:
                dir = "CT1291Lite/";
                break;
            case 7:
                dir = "CT1291D/";
                break;
            case 8:
                dir = "CT1291D_Lite/";
                break;
            default:
                Log.e(tag, "getTotalBinFilesSize: Unsupported device type: " + this.mDeviceType);
                return 0;
        }

        // A null listing is an error, not an empty directory; an empty listing returns 0.
        String[] files = this.assetSource.list(dir);
        if (files == null) {
            throw new IOException("Failed to list assets in directory: " + dir);
        }

        int total = 0;
        for (String name : files) {
            InputStream inputStream = null;
            try {
                String path = dir + name;
                inputStream = this.assetSource.open(path);
                // Sizes come from available() on a freshly opened stream, so they equal the file
                // length only when the stream reports its whole length there.
                int available = inputStream.available();
                total += available;
                // Patterns are tried in this order and the first match wins. A second file
                // matching the same pattern overwrites the path and size but still adds to
                // mTotalFiles.
                if (name.contains("LT7911D") || name.contains("LT6911UXE")) {
                    this.mLT7911Size = available;
                    this.lt7911FilePath = path;
                    this.mTotalFiles++;
                    Log.d(tag, path + " size: " + available + " bytes");
                } else if (name.contains("CT1291_EDID") || name.contains("CT1293_EDID")) {
                    this.mEdidSize = available;
                    this.edidFilePath = path;
                    this.mTotalFiles++;
                    Log.d(tag, path + " size: " + available + " bytes");
                } else if (name.contains("CT1293_MM32_APP") || name.contains("CT1291_MM32_APP")) {
                    this.mMcuSize = available;
                    this.mcuFilePath = path;
                    this.mTotalFiles++;
                    Log.d(tag, path + " size: " + available + " bytes");
                } else if (name.contains("boot")) {
                    this.mBootSize = available;
                    this.bootFilePath = path;
                    this.mTotalFiles++;
                    Log.d(tag, path + " size: " + available + " bytes");
                } else if (name.contains("rootfs")) {
                    this.mRootfsSize = available;
                    this.rootfsFilePath = path;
                    this.mTotalFiles++;
                    Log.d(tag, path + " size: " + available + " bytes");
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        return total;
    }

    /**
     * Refreshes the versions when an sdk is present, then returns them in the order root, major,
     * device type, firmware, auxiliary chip and MCU. A failed read shows up as Integer.MAX_VALUE
     * in the array.
     */
    public final int[] getVersions() {
        synchronized (this.lock) {
            if (this.sdk != null) {
                readTxFirmwareVersion();
            }
            return new int[] {mRootVersion, mMajorVersion, mDeviceType, mFirmwareVersion, mAuxChipVersion, mMcuVersion};
        }
    }

    /**
     * Reads a 4-byte chip id with the same three-step exchange as the I2C calls. It returns -1 if
     * any transfer fails.
     */
    public final int readMassStorageChipId2() {
        int chip_id;
        byte[] data = new byte[4];

        // Opcode 238 with every field zero except the length, so block bytes 7 to 10 are 00 00 00
        // 04.
        byte[] cdb = buildScsiCdb(238, 0, 0, 0, 0, 4);
        byte[] cbw = buildCbw(cdb, 0x80, 4);
        if (!this.sdk.bulkWrite(cbw, 31)) {
            Log.d(tag, "Error: bulkWrite failed in readMassStorageChipId()");
            return -1;
        } else {
            try {
                // A 100 ms pause sits between the command wrapper and the data read.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (!this.sdk.bulkRead(data, 4)) {
                Log.d(tag, "Error: bulkRead failed in readMassStorageChipId()");
                return -1;
            } else {
                byte[] csw = new byte[13];
                Arrays.fill(csw, (byte) 0);
                if (!this.sdk.bulkRead(csw, 13)) {
                    Log.d(tag, "Error: bulkRead CSW failed in readMassStorageChipId()");
                    return -1;
                } else {
                    // Bytes are assembled little-endian: data 0xB3 0x00 0x07 0x01 gives
                    // 0x010700B3.
                    chip_id = 0x00000000;
                    chip_id += (data[3] & 0xFF) << 24;
                    chip_id += (data[2] & 0xFF) << 16;
                    chip_id += (data[1] & 0xFF) << 8;
                    chip_id += (data[0] & 0xFF);
                    return chip_id;
                }
            }
        }
    }

    /**
     * Under the lock, reads the 32-bit root version and splits it into major version, device type
     * and firmware version. For known device types it then reads the auxiliary chip and MCU
     * versions, sleeping at least 400 ms over the whole call.
     */
    public final void readTxFirmwareVersion() {
        synchronized (this.lock) {
            int version;
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            byte[] buffer = new byte[4];

            if (this.sdk != null) {
                Arrays.fill(buffer, (byte) 0);
                // Register 0x80 holds the root version, assembled little-endian like the chip id.
                if (this.sdk.regRead(0x80, buffer, 4)) {
                    version = 0x00000000;
                    version += (buffer[3] & 0xFF) << 24;
                    version += (buffer[2] & 0xFF) << 16;
                    version += (buffer[1] & 0xFF) << 8;
                    version += buffer[0] & 0xFF;
                } else {
                    version = Integer.MAX_VALUE;
                }
            } else {
                version = Integer.MAX_VALUE;
            }

            this.mRootVersion = version;

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            Log.d(tag, "getTxFirmwareVersion: RV1126 Root Version 0x" + Integer.toHexString(this.mRootVersion));

            // 0x0305000A splits into major 3, device type 5 and firmware 10. A failed read leaves
            // 0x7FFFFFFF, which gives device type 255, so none of the branches below runs.
            this.mMajorVersion = this.mRootVersion >> 24 & 255;
            this.mDeviceType = this.mRootVersion >> 16 & 255;
            this.mFirmwareVersion = this.mRootVersion & 0xFFFF;

            Log.d(tag, "getTxFirmwareVersion: Major Version " + this.mMajorVersion);
            Log.d(tag, "getTxFirmwareVersion: Device Type " + this.mDeviceType);
            Log.d(tag, "getTxFirmwareVersion: Firmware Version " + this.mFirmwareVersion);

            // The auxiliary version comes from 0x81 on types 3 and 5 and from 147 (0x93) on types
            // 7 and 8. It is requested by writing four zero bytes, waiting 100 ms and reading back
            // the same register.
            if (this.mDeviceType == 3 || this.mDeviceType == 5 || this.mDeviceType == 7 || this.mDeviceType == 8) {
                switch (this.mDeviceType) {
                    case 3:
                    case 5:
                        version = Integer.MAX_VALUE;
                        byte[] param = new byte[4];

                        if (this.sdk != null) {
                            Arrays.fill(param, (byte) 0);
                            if (this.sdk.regWrite(0x81, param, 4)) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }

                                // Only the two low bytes are kept, little-endian, so the bytes
                                // 0x34 0x12 give 0x1234.
                                if (this.sdk.regRead(129, param, 4)) {
                                    version = 0x00000000;
                                    version += (param[1] & 0xFF) << 8;
                                    version += param[0] & 0xFF;
                                }
                            }
                        }

                        this.mAuxChipVersion = version;
                        Log.d(tag, "getTxFirmwareVersion: LT7911D Version 0x" + Integer.toHexString(this.mAuxChipVersion));
                        break;
                    case 7:
                    case 8:
                        version = Integer.MAX_VALUE;
                        byte[] param2 = new byte[4];

                        if (this.sdk != null) {
                            Arrays.fill(param2, (byte) 0);
                            if (this.sdk.regWrite(147, param2, 4)) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }

                                if (this.sdk.regRead(147, param2, 4)) {
                                    version = 0x00000000;
                                    version += (param2[1] & 0xFF) << 8;
                                    version += param2[0] & 0xFF;
                                }
                            }
                        }

                        this.mAuxChipVersion = version;
                        Log.d(tag, "getTxFirmwareVersion: LT6911UXE Version 0x" + Integer.toHexString(this.mAuxChipVersion));
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // Every type from 3 to 8 has an MCU version: 0xA1 in the first byte is written to 0xB1
            // and, after 100 ms, the two low bytes read back form the version.
            if (this.mDeviceType == 3 || this.mDeviceType == 4 || this.mDeviceType == 5 || this.mDeviceType == 6 || this.mDeviceType == 7 || this.mDeviceType == 8) {
                version = Integer.MAX_VALUE;
                byte[] param2 = new byte[4];

                if (this.sdk != null) {
                    Arrays.fill(param2, (byte) 0);
                    param2[0] = (byte) 0xA1;
                    if (this.sdk.regWrite(0xB1, param2, 4)) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }

                        if (this.sdk.regRead(0xB1, param2, 4)) {
                            version = 0x00000000;
                            version += param2[0] & 0xFF;
                            version += (param2[1] & 0xFF) << 8;
                        }
                    }

                }
                this.mMcuVersion = version;
                Log.d(tag, "getTxFirmwareVersion: MCU Version 0x" + Integer.toHexString(this.mMcuVersion));
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Sends the start command, then streams the boot or rootfs image, as chosen by
     * write_ResetKey_m_flag, in 16 KiB blocks padded to 512 bytes. It returns false at the first
     * failed transfer or I/O error and true once every block has been sent.
     */
    public final boolean updateDevice() {
        byte[] buffer;
        final int SCSI_Buf_Size = 512;

        buffer = new byte[SCSI_Buf_Size];
        String cmd = "fw_update_start\n";
        byte[] message = cmd.getBytes();
        System.arraycopy(message, 0, buffer, 0, message.length);

        // Same chip-id branch as sendUpdateComplete; a failed start command is only logged and the
        // block transfer below runs regardless.
        int chipId = readMassStorageChipId2();
        if (chipId != 0x010700B3) {
            if (!writeBuffer10(buffer)) {
                Log.e(tag, "CT1290UpdateStart: Failed to Send Fw Update Start Command");
                Log.e(tag, "CT1290UpdateStart failed to start");
            }
        } else {
            byte[] cbw = new byte[31];
            byte[] csw = new byte[13];

            ByteBuffer dataCdb = ByteBuffer.wrap(cbw);
            dataCdb.order(ByteOrder.LITTLE_ENDIAN);
            dataCdb.putInt(0x43425355);
            dataCdb.putInt(1);
            dataCdb.putInt(SCSI_Buf_Size);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 16);
            dataCdb.put((byte) 0xEF);
            dataCdb.put((byte) 0x13);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0x02);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            dataCdb.put((byte) 0);
            if (!this.sdk.bulkWrite(cbw, 31)) {
                Log.d(tag, "Error: CT1290UpdateStart");
                Log.e(tag, "CT1290UpdateStart failed to start");
            } else if (!this.sdk.bulkWrite(buffer, SCSI_Buf_Size)) {
                Log.d(tag, "Error: Step2: CT1290UpdateStart");
                Log.e(tag, "CT1290UpdateStart failed to start");
            } else {
                Arrays.fill(csw, (byte) 0);
                if (!this.sdk.bulkRead(csw, 13)) {
                    Log.d(tag, "Error: Step3: CT1290UpdateStart");
                    Log.e(tag, "CT1290UpdateStart failed to start");
                }
            }
        }

        int written, len, ESC_PACKET_SIZE;
        byte[] cbw;

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        cbw = new byte[31];
        // Blocks are 16 KiB, and every wrapper declares the block's padded length in its
        // transfer-length field.
        ESC_PACKET_SIZE = 16 * 1024;

        ByteBuffer dataCdb = ByteBuffer.wrap(cbw);
        dataCdb.order(ByteOrder.LITTLE_ENDIAN);
        dataCdb.putInt(0x43425355);
        dataCdb.putInt(1);
        dataCdb.putInt(ESC_PACKET_SIZE);
        dataCdb.put((byte) 0);
        dataCdb.put((byte) 0);
        dataCdb.put((byte) 16);
        dataCdb.put((byte) 0xEF);

        String fileName;
        int fileSize;
        // The block's second byte selects the image, 0x10 for rootfs and 0x11 for boot, matching
        // the opcode 0xEE wrapper in verifyDevice.
        if (!write_ResetKey_m_flag) {
            dataCdb.put((byte) 0x10);
            dataCdb.put((byte) 0);
            fileName = this.rootfsFilePath;
            fileSize = this.mRootfsSize;
        } else {
            dataCdb.put((byte) 0x11);
            dataCdb.put((byte) 0);
            fileName = this.bootFilePath;
            fileSize = this.mBootSize;
        }

        Log.i(tag, "CT1290_VenCmd_UpdateDevice: start, isBurning_Boot=" + write_ResetKey_m_flag
                + ", file=" + fileName + ", fileSize=" + fileSize + " bytes");

        written = 0;
        byte[] transParam = new byte[ESC_PACKET_SIZE];
        byte[] param = new byte[13];
        Arrays.fill(transParam, (byte) 0);

        InputStream inputStream = null;
        try {
            inputStream = this.assetSource.open(fileName);
            int cur_offset = 0;
            int address = 0;
            int remaining = fileSize;
            while (cur_offset < fileSize) {
                len = remaining >= ESC_PACKET_SIZE ? ESC_PACKET_SIZE : remaining;

                // Rounds up to a multiple of 512: a 7232-byte last block becomes 7680, while a
                // full 16384-byte block stays as it is.
                int padded_len = (len % 512 > 0) ? (((len / 512) + 1) * 512) : len; // pad len with 512bytes align

                // The padded length appears twice: little-endian at wrapper byte 8 and big-endian
                // at block bytes 7 to 10.
                dataCdb.putInt(8, padded_len);

                // The image offset goes big-endian into block bytes 3 to 6.
                dataCdb.put(18, (byte) (address >> 24));
                dataCdb.put(19, (byte) (address >> 16));
                dataCdb.put(20, (byte) (address >> 8));
                dataCdb.put(21, (byte) (address));

                dataCdb.put(22, (byte) (padded_len >> 24));
                dataCdb.put(23, (byte) (padded_len >> 16));
                dataCdb.put(24, (byte) (padded_len >> 8));
                dataCdb.put(25, (byte) (padded_len));

                dataCdb.put(26, (byte) 0);
                dataCdb.put(27, (byte) 0);
                dataCdb.put(28, (byte) 0);
                dataCdb.put(29, (byte) 0);

                // Cleared before each read so the padding sent after a short last block is zero.
                Arrays.fill(transParam, (byte) 0);

                // Asks for a full block; on the last block only the remainder arrives, and written
                // counts what was actually read.
                int readLen = readFully(inputStream, transParam, ESC_PACKET_SIZE);

                written += readLen;

                if (!this.sdk.bulkWrite(cbw, 31)) {
                    Log.d(tag, "Error: Step1: CT1290_VenCmd_UpdateDevice");
                    return false;
                } else if (!this.sdk.bulkWrite(transParam, padded_len)) {
                    Log.d(tag, "Error: Step2: CT1290_VenCmd_UpdateDevice");
                    return false;
                } else {
                    Arrays.fill(param, (byte) 0);
                    if (!this.sdk.bulkRead(param, 13)) {
                        Log.d(tag, "Error: Step3: CT1290_VenCmd_UpdateDevice");
                        return false;
                    }
                }

                // The address advances by the unpadded length; a 40000-byte image is sent at 0,
                // 16384 and 32768.
                remaining -= len;
                address += len;
                if (fileSize > 0) {
                    double percentage = (double) written / (double) fileSize * 100.0;
                    this.reportProgress(false, percentage);
                }
                // Steps by a full block, so the short last block ends the loop.
                cur_offset += ESC_PACKET_SIZE;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(tag, "CT1290_VenCmd_UpdateDevice: completed, bytesWritten=" + written + "/" + fileSize);

        return true;
    }

    /**
     * Checks the chip id, scans the asset files, builds the progress weights, then runs the
     * auxiliary-chip firmware and EDID stages (device types 3, 5, 7 and 8), the MCU, then boot and
     * rootfs, each written and verified. It sends the completion and reboot commands only after
     * the rootfs verify passes. Any failure breaks out of the block and returns false.
     */
    public final boolean updateTxFirmwareViaMSD(ReadingListener listener) {
        // Runs before the listener is replaced, so a failed id read leaves the previous listener
        // and stage in place.
        int chipId = readMassStorageChipId2();
        if (chipId < 0) {
            Log.e(tag, "Failed to Read Mass Storage Chip ID: " + chipId + " !!!");
            return false;
        }
        Log.d(tag, "Mass Storage Chip ID: 0x" + Integer.toHexString(chipId));

        this.listener = listener;
        long totalStartTime = System.currentTimeMillis();
        this.stage = 0;
        this.mTotalFiles = 0;

        Log.i(tag, "updateTxFirmwareViaMSD: start, deviceType=" + this.mDeviceType);

        stages:
        {
            try {
                // Also sets the paths and sizes every stage reads. A zero total, including the one
                // for an unsupported device type, stops the run here.
                this.mTotalFirmwareSize = this.getTotalBinFilesSize();
                Log.i(tag, "updateTxFirmwareViaMSD: getTotalBinFilesSize -> totalFirmwareSize=" + this.mTotalFirmwareSize
                        + " bytes, totalFiles=" + this.mTotalFiles
                        + " [lt7911d/lt6911uxe=" + this.mLT7911Size
                        + ", edid=" + this.mEdidSize
                        + ", mcu=" + this.mMcuSize
                        + ", boot=" + this.mBootSize
                        + ", rootfs=" + this.mRootfsSize + "]");
                if (this.mTotalFirmwareSize <= 0) {
                    Log.e(tag, "updateTxFirmwareViaMSD, getTotalBinFilesSize: totalFirmwareSize: " + this.mTotalFirmwareSize);
                    break stages;
                }
            } catch (IOException e) {
                Log.e(tag, "Error calculating bin files size", e);
                break stages;
            }

            // device types 7/8 (CT1291D) carry an LT6911UXE, 3/5 (CT1293) an LT7911D
            boolean isLt6911uxe = this.mDeviceType == 7 || this.mDeviceType == 8;
            // Per-byte weight of the firmware stage: 0.93 for types 7 and 8, 1.85 for types 3 and
            // 5.
            double lt6911uxe_weight = isLt6911uxe ? 0.93D : 1.85D;
            boolean hasLt6911Firmware = isLt6911uxe || this.mDeviceType == 3 || this.mDeviceType == 5;
            if (hasLt6911Firmware) {
                // Five entries in stage order: auxiliary firmware, EDID, MCU, boot, rootfs. The
                // EDID verify weight is 0 because that stage reports no verify progress.
                this.writeWeights = new double[]{(double) this.mLT7911Size * lt6911uxe_weight, (double) this.mEdidSize * 4.7D, (double) this.mMcuSize * 0.18D, (double) this.mBootSize * 0.0166D, (double) this.mRootfsSize * 0.0166D};
                this.verifyWeights = new double[]{(double) this.mLT7911Size * lt6911uxe_weight, 0.0D, (double) this.mMcuSize * 0.18D, (double) this.mBootSize * 0.000113D, (double) this.mRootfsSize * 0.000113D};
            } else {
                // Types 4 and 6 run only the MCU, boot and rootfs stages, so stage numbers 1 to 3
                // index these three entries.
                this.writeWeights = new double[]{(double) this.mMcuSize * 0.18D, (double) this.mBootSize * 0.0166D, (double) this.mRootfsSize * 0.0166D};
                this.verifyWeights = new double[]{(double) this.mMcuSize * 0.18D, (double) this.mBootSize * 0.000113D, (double) this.mRootfsSize * 0.000113D};
            }
            this.totalWeight = 0.0D;

            long startTime;

            // With MCU 10000, boot 1000000 and rootfs 10000000 bytes, the write weights are 1800,
            // 16600 and 166000, the verify weights 1800, 113 and 1130, and the total is 187443.
            for (int i = 0; i < this.writeWeights.length; ++i) {
                this.totalWeight += this.writeWeights[i] + this.verifyWeights[i];
            }

            // The two chip families take different update paths; the other device types skip
            // straight to the MCU.
            if (this.mDeviceType == 3 || this.mDeviceType == 5) {
                ++this.stage;
                startTime = System.currentTimeMillis();
                boolean lt7911d_dwlRes = this.updateLt7911d();
                Log.i(tag, "updateTxFirmwareViaMSD: CT1290_VenCmd_UpdateLT7911D result=" + lt7911d_dwlRes + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
                if (!lt7911d_dwlRes) {
                    Log.e(tag, "CT1290_VenCmd_UpdateDevice: Failed to update LT7911D");
                    break stages;
                }

                ++this.stage;
                startTime = System.currentTimeMillis();
                boolean edid_lt7911d_dwlRes = this.updateLt7911dEdid();
                Log.i(tag, "updateTxFirmwareViaMSD: CT1290_VenCmd_UpdateLT7911D_EDID result=" + edid_lt7911d_dwlRes + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
                if (!edid_lt7911d_dwlRes) {
                    Log.e(tag, "CT1290_VenCmd_UpdateLT7911D_EDID: Failed to update LT7911D");
                    break stages;
                }
            } else if (this.mDeviceType == 7 || this.mDeviceType == 8) {
                ++this.stage;
                startTime = System.currentTimeMillis();
                boolean lt6911uxe_dwlRes = this.updateLt6911uxe();
                Log.i(tag, "updateTxFirmwareViaMSD: CT1290_VenCmd_UpdateLT6911UXE result=" + lt6911uxe_dwlRes + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
                if (!lt6911uxe_dwlRes) {
                    Log.e(tag, "CT1290_VenCmd_UpdateDevice: Failed to update LT6911UXE");
                    break stages;
                }

                ++this.stage;
                startTime = System.currentTimeMillis();
                boolean lt6911uxe_edid = this.updateLt6911uxeEdid();
                Log.i(tag, "updateTxFirmwareViaMSD: CT1290_VenCmd_UpdateLT6911UXE_EDID result=" + lt6911uxe_edid + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
                if (!lt6911uxe_edid) {
                    Log.e(tag, "CT1290_VenCmd_UpdateLT6911UXE_EDID: Failed to update LT6911UXE");
                    break stages;
                }
            }

            // Every run that gets this far updates the MCU before the images, and an MCU failure
            // stops the run.
            ++this.stage;
            startTime = System.currentTimeMillis();
            boolean dwlRes = this.updateMcu();
            Log.i(tag, "updateTxFirmwareViaMSD: CT1290_VenCmd_UpdateMcu result=" + dwlRes + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
            if (!dwlRes) {
                Log.e(tag, "CT1290_VenCmd_UpdateDevice: Failed to update MCU");
                break stages;
            }

            // Set before the boot write so that updateDevice and verifyDevice both use the boot
            // file, its size and selector 0x11.
            this.write_ResetKey_m_flag = true;
            ++this.stage;
            Log.i(tag, "updateTxFirmwareViaMSD: begin Boot stage (" + this.stage + "/" + this.mTotalFiles + ")");
            startTime = System.currentTimeMillis();
            dwlRes = this.updateDevice();
            Log.i(tag, "updateTxFirmwareViaMSD: Boot write result=" + dwlRes + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
            if (!dwlRes) {
                Log.e(tag, "CT1290_VenCmd_UpdateDevice: Boot: Failed to update device");
                break stages;
            }

            startTime = System.currentTimeMillis();
            boolean vrfRes = this.verifyDevice();
            Log.i(tag, "updateTxFirmwareViaMSD: Boot verify result=" + vrfRes + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
            if (!vrfRes) {
                Log.e(tag, "CT1290_VenCmd_VerifyDevice: Boot: Failed to verify device");
                break stages;
            }

            // Cleared so the next write and verify use the rootfs file; after an earlier failure
            // the flag is left as it was, and the next run sets it again.
            this.write_ResetKey_m_flag = false;
            ++this.stage;
            Log.i(tag, "updateTxFirmwareViaMSD: begin RootFS stage (" + this.stage + "/" + this.mTotalFiles + ")");
            startTime = System.currentTimeMillis();
            dwlRes = this.updateDevice();
            Log.i(tag, "updateTxFirmwareViaMSD: RootFS write result=" + dwlRes + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
            if (!dwlRes) {
                Log.e(tag, "CT1290_VenCmd_UpdateDevice: RootFS: Failed to update device");
                break stages;
            }

            startTime = System.currentTimeMillis();
            vrfRes = this.verifyDevice();
            Log.i(tag, "updateTxFirmwareViaMSD: RootFS verify result=" + vrfRes + ", elapsed=" + (System.currentTimeMillis() - startTime) + "ms");
            if (vrfRes) {
                // Sent only after the rootfs image has been verified; its own failures are only
                // logged.
                this.sendUpdateComplete();

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                // MSC reboot command
                byte[] CB = new byte[31];
                // Reboot wrapper with zero data length, host to device, and block bytes 0xEF,
                // 0x12, 0x00, 0x01. No data phase and no status read follow.
                ByteBuffer dataCdb = ByteBuffer.wrap(CB);
                dataCdb.order(ByteOrder.LITTLE_ENDIAN);
                dataCdb.putInt(0x43425355);
                dataCdb.putInt(1);
                dataCdb.putInt(0);
                dataCdb.put((byte) 0);
                dataCdb.put((byte) 0);
                dataCdb.put((byte) 16);
                dataCdb.put((byte) 0xEF);
                dataCdb.put((byte) 0x12);
                dataCdb.put((byte) 0);
                dataCdb.put((byte) 1);
                dataCdb.put((byte) 0);
                dataCdb.put((byte) 0);
                dataCdb.put((byte) 0);

                boolean resetFlag;
                if (!this.sdk.bulkWrite(CB, 31)) {
                    Log.d(tag, "Error: CT1290_MSC_Reboot");
                    resetFlag = false;
                } else {
                    resetFlag = true;
                }

                Log.i(tag, "updateTxFirmwareViaMSD: MSC reboot command sent=" + resetFlag);
                Log.i(tag, "updateTxFirmwareViaMSD: all stages completed successfully, totalElapsed=" + (System.currentTimeMillis() - totalStartTime) + "ms");
                // Returns true even when the reboot command could not be sent; resetFlag only
                // reaches the log.
                return true;
            }

            Log.e(tag, "CT1290_VenCmd_VerifyDevice: RootFS: Failed to verify device");
        }

        // Logs the stage reached out of the number of matched files.
        Log.e(tag, "updateFirmware: updateTxFirmwareViaMSD failed, aborting at stage " + this.stage + "/" + this.mTotalFiles);
        return false;
    }

    /**
     * Reads the boot or rootfs image back in 16 KiB blocks and compares each block with the asset
     * file. It returns false at the first failed transfer, short file read or differing byte.
     */
    public final boolean verifyDevice() {
        final int SCSI_Buf_Size = 16 * 1024;
        int len, verified, i;

        byte[] cbw = new byte[31];
        byte[] csw = new byte[13];

        ByteBuffer dataCdb = ByteBuffer.wrap(cbw);
        dataCdb.order(ByteOrder.LITTLE_ENDIAN);
        dataCdb.putInt(0x43425355);
        dataCdb.putInt(1);
        dataCdb.putInt(SCSI_Buf_Size);
        // Flags 0x80 and opcode 0xEE make this a device-to-host read, with the same image selector
        // and block layout as updateDevice.
        dataCdb.put((byte) 0x80);
        dataCdb.put((byte) 0);
        dataCdb.put((byte) 16);
        dataCdb.put((byte) 0xEE);

        String fileName;
        int fileSize;
        if (!write_ResetKey_m_flag) {
            dataCdb.put((byte) 0x10);
            dataCdb.put((byte) 0);
            fileName = this.rootfsFilePath;
            fileSize = this.mRootfsSize;
        } else {
            dataCdb.put((byte) 0x11);
            dataCdb.put((byte) 0);
            fileName = this.bootFilePath;
            fileSize = this.mBootSize;
        }

        Log.i(tag, "CT1290_VenCmd_VerifyDevice: start, isBurning_Boot=" + write_ResetKey_m_flag
                + ", file=" + fileName + ", fileSize=" + fileSize + " bytes");

        verified = 0;
        byte[] transParam = new byte[SCSI_Buf_Size];
        byte[] param = new byte[SCSI_Buf_Size];
        Arrays.fill(transParam, (byte) 0);

        InputStream inputStream = null;
        try {
            inputStream = this.assetSource.open(fileName);
            int cur_offset = 0;
            int address = 0;
            int remaining = fileSize;
            while (cur_offset < fileSize) {
                len = remaining >= SCSI_Buf_Size ? SCSI_Buf_Size : remaining;

                int padded_len = (len % 512 > 0) ? (((len / 512) + 1) * 512) : len; // pad len with 512bytes align

                dataCdb.putInt(8, padded_len);

                dataCdb.put(18, (byte) (address >> 24));
                dataCdb.put(19, (byte) (address >> 16));
                dataCdb.put(20, (byte) (address >> 8));
                dataCdb.put(21, (byte) (address));

                dataCdb.put(22, (byte) (padded_len >> 24));
                dataCdb.put(23, (byte) (padded_len >> 16));
                dataCdb.put(24, (byte) (padded_len >> 8));
                dataCdb.put(25, (byte) (padded_len));

                dataCdb.put(26, (byte) 0);
                dataCdb.put(27, (byte) 0);
                dataCdb.put(28, (byte) 0);
                dataCdb.put(29, (byte) 0);

                if (!this.sdk.bulkWrite(cbw, 31)) {
                    Log.d(tag, "Error: Step1: CT1290_VenCmd_VerifyDevice");
                    return false;
                } else if (!this.sdk.bulkRead(transParam, padded_len)) {
                    Log.d(tag, "Error: Step2: CT1290_VenCmd_VerifyDevice");
                    return false;
                } else {
                    Arrays.fill(csw, (byte) 0);
                    if (!this.sdk.bulkRead(csw, 13)) {
                        Log.d(tag, "Error: Step3: CT1290_VenCmd_VerifyDevice");
                        return false;
                    } else {
                        Arrays.fill(param, (byte) 0);
                        // The status is read before the file, and its content is not checked.
                        int readLen = readFully(inputStream, param, SCSI_Buf_Size);

                        verified += readLen;
                        // Every block except the last needs a full 16 KiB from the file; the last
                        // needs exactly the remainder.
                        if (readLen != len) {
                            Log.e(tag, "CT1290_VenCmd_VerifyDevice: File content mismatch: Data lengths are not equal! PageReadLen = " + len + " inputStreamReadLen = " + readLen);
                            return false;
                        } else {
                            // The log gives the block offset, not the index of the differing byte.
                            for (i = 0; i < len; i++) {
                                if (param[i] != transParam[i]) {
                                    Log.e(tag, "CT1290_VenCmd_VerifyDevice: File content mismatch at index 0x" + Integer.toHexString(cur_offset));
                                    Log.e(tag, "0x" + Integer.toHexString(param[i]) + " --- 0x" + Integer.toHexString(transParam[i]));
                                    return false;
                                }
                            }
                            remaining -= len;
                            address += len;
                            if (fileSize > 0) {
                                double percentage = (double) verified / (double) fileSize * 100.0;
                                this.reportProgress(true, percentage);
                            }
                        }
                    }
                }

                cur_offset += SCSI_Buf_Size;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(tag, "CT1290_VenCmd_VerifyDevice: completed, bytesVerified=" + verified + "/" + fileSize);
        return true;
    }

    /**
     * Turns a stage-local percentage into an overall one. Weights of all earlier stages are added,
     * then the current stage's share: during writing a fraction of its write weight, during
     * verification its full write weight plus a fraction of its verify weight. The result is
     * scaled by totalWeight.
     */
    public final void reportProgress(boolean isVerify, double percentage) {
        if (this.listener == null) return;
        double clampedPercentage = Math.min(100.0, percentage);
        clampedPercentage = Math.max(0.0, clampedPercentage);

        // stage is one-based, so stage 1 reads index 0 of both weight arrays.
        int currentStage = this.stage - 1;
        double overallProgress;
        // Out-of-range stages or an empty total report 0 overall but still pass the stage
        // percentage to the listener.
        if (this.totalWeight <= 0.0 || currentStage < 0 || currentStage >= this.writeWeights.length) {
            overallProgress = 0.0;
        } else {
            overallProgress = 0.0;

            for (int i = 0; i < currentStage; ++i) {
                overallProgress += this.writeWeights[i] + this.verifyWeights[i];
            }

            if (isVerify) {
                // In the example weights, the boot stage at 50 percent write adds 3600 + 0.5 ×
                // 16600 = 11900, which is about 6.35 percent of 187443.
                overallProgress += this.writeWeights[currentStage] + clampedPercentage / 100.0 * this.verifyWeights[currentStage];
            } else {
                overallProgress += clampedPercentage / 100.0 * this.writeWeights[currentStage];
            }

            // Capped at 100 in case rounding pushes the sum past the total.
            overallProgress = Math.min(100.0, overallProgress * 100.0 / this.totalWeight);
        }

        this.listener.onReading(isVerify, clampedPercentage, overallProgress, this.stage, this.mTotalFiles);
    }

    /**
     * Reads until len bytes are in buf or the stream ends. It returns the count, or -1 when the
     * stream ended before any byte; asking for 16 with 10 bytes left returns 10, and the next call
     * returns -1.
     */
    public static int readFully(InputStream stream, byte[] buf, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int read = stream.read(buf, total, len - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        // len 0 returns 0, not -1, so -1 only ever means the stream ended with nothing read.
        if (total == 0 && len > 0) {
            return -1;
        }
        return total;
    }

    /**
     * Lays out a 16-byte vendor block: command byte, param1 as two big-endian bytes, the low bytes
     * of param2 and param3, param4 as two big-endian bytes, param5 as four big-endian bytes, then
     * five zeros.
     */
    public static byte[] buildScsiCdb(int command, int param1, int param2, int param3, int param4, int param5) {
        byte[] CB = new byte[16];
        ByteBuffer dataCdb = ByteBuffer.wrap(CB);
        // Only single bytes are put, so the byte order setting changes nothing.
        dataCdb.order(ByteOrder.LITTLE_ENDIAN);
        dataCdb.put((byte)command);
        dataCdb.put((byte)(param1 >> 8));
        dataCdb.put((byte)param1);
        dataCdb.put((byte)param2);
        dataCdb.put((byte)param3);
        dataCdb.put((byte)(param4 >> 8));
        dataCdb.put((byte)param4);
        dataCdb.put((byte)(param5 >> 24));
        dataCdb.put((byte)(param5 >> 16));
        dataCdb.put((byte)(param5 >> 8));
        dataCdb.put((byte)param5);

        return CB;
    }

    // CRC-8 with polynomial 0x31; only the low 8 bits of the result are kept
    public static long crc8Update(Crc8Value lpCrc8, byte[] amt, long len) {
        // The running value comes in through lpCrc8.value and goes back as the return value; the
        // caller stores it.
        long crc8 = lpCrc8.value;
        // The loop runs len times from index 0, so amt must hold at least len bytes.
        int index = 0;
        while (len-- > 0) {
            // Casting a negative byte sign-extends it, but only bits above bit 7 change; they
            // never shift back into the low byte, and the mask at the end drops them.
            crc8 ^= (long) amt[index++];
            for (int i = 0; i < 8; i++) {
                long topBit = crc8 & 0x80;
                crc8 <<= 1;
                // Starting from 0, the byte 0x01 moves up to 0x80 after seven shifts; the eighth
                // shift sets the top bit and XORs in 0x31, so the CRC of that byte is 0x31.
                if (topBit > 0) {
                    crc8 ^= 0x31;
                }
            }
        }

        return crc8 & 0xFF;
    }

    // CRC over the data padded with 0xFF up to 32767 bytes
    public static byte computeCrc8(byte[] buff, int len) {
        // The running value starts at 0 and is fed back through crc8.value on every call.
        Crc8Value crc8 = new Crc8Value();
        crc8.value = 0;
        byte[] byte_address = new byte[] {
                (byte)0xFF,
        };

        crc8.value = crc8Update(crc8, buff, len);
        // Adds one 0xFF byte at a time until 32767 bytes in all have been covered; with len at or
        // above 32767 no padding is added.
        for (long i = 32767L - len; i > 0; --i) {
            crc8.value = crc8Update(crc8, byte_address, 1);
        }
        // The cast keeps the low byte, which updateLt6911uxe stores in the last byte of its image.
        return (byte)crc8.value;
    }
}
