package sdktest.pairing

import android.os.Looper
import com.dorrovik.libavacast.pairing.AVAPairing
import com.dorrovik.libavacast.pairing.IPairCallback
import com.dorrovik.libavacast.pairing.PairInfo
import com.dorrovik.libavacast.pairing.PairingMode
import com.dorrovik.libavacast.pairing.UpgradeStage
import java.io.File
import java.util.Collections
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.FileSource
import storage.FirmwarePackages
import stubs.usb.TxDongle

/** Pairing a stand-in transmitter dongle through AVAPairing, and keeping its firmware current. */
@RunWith(RobolectricTestRunner::class)
class TxPairingTest {
    /**
     * Synchronized lists, so appends from the callbacks and the test's reads never overlap
     * unguarded.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val progress = Collections.synchronizedList(mutableListOf<Int>())
    private val stages = Collections.synchronizedList(mutableListOf<UpgradeStage>())
    private val callback = object : IPairCallback {
        override fun OnDeviceInput() { events += "input" }
        override fun OnDeviceOutput() { events += "output" }
        override fun OnPairStart(pairInfo: PairInfo) { events += "start ${pairInfo.ssid}" }
        override fun OnPairing(percent: Int) { progress += percent }
        override fun OnPairSuccess() { events += "success" }
        override fun OnPairFail(errorDescription: String) { events += "fail $errorDescription" }
        override fun OnPairInfoRequired(pairInfo: PairInfo) { events += "required ${pairInfo.ssid} ${pairInfo.ipAddress}" }
        override fun OnDeviceRejected(reason: String) { events += "rejected $reason" }
        override fun OnUpgradeStart(deviceName: String, oldVersion: String, newVersion: String) {
            events += "upgrade $deviceName $oldVersion -> $newVersion"
        }
        override fun OnUpgrading(percent: Int, stage: UpgradeStage, attempts: Int, maxRetry: Int) {
            // A stage is recorded only when it differs from the last one, so many progress calls
            // within one stage collapse to one entry, while a stage entered again later shows
            // again.
            if (stages.lastOrNull() != stage) stages += stage
        }
        override fun OnUpgradeEnd() { events += "upgrade end" }
    }

    /** A CT1291 (device type 4) transmitter running 1.4.016 with MCU 0x0102. */
    private fun dongle(productId: Int = 0xE122) = TxDongle(0xEB1A, productId, 0x01040010, 0x0102)

    /** The firmware package folder: CT1291 1.4.017 with MCU 0x0103. */
    private val packages = File("stubs/firmware/TxFirmware")

    private fun start(mode: PairingMode = PairingMode.AUTO) {
        AVAPairing.setMode(mode)
        AVAPairing.setHotspotInfoProvider { PairInfo("Lab-AP", "secret-pass", "192.168.43.1", false, "Room TX") }
        AVAPairing.start(RuntimeEnvironment.getApplication(), callback)
    }

    @After
    fun stop() {
        AVAPairing.stop()
        // Resetting mode, provider and folder lets the next test begin in AUTO with no hotspot and
        // no firmware, which the hotspot-less test relies on.
        AVAPairing.setMode(PairingMode.AUTO)
        AVAPairing.setHotspotInfoProvider(null)
        AVAPairing.setFirmwareDirectory(null)
    }

    /** Runs the main looper until the callback has had the event (the SDK's work runs on its own threads). */
    private fun awaitEvent(event: String) {
        val end = System.currentTimeMillis() + 30_000
        while (event !in events) {
            shadowOf(Looper.getMainLooper()).idle()
            // A 30-second limit; the failure message lists the events heard so far.
            if (System.currentTimeMillis() > end) fail("no $event: $events")
            Thread.sleep(20)
        }
    }

    /** Waits until nothing happens for a while. */
    private fun settle() = repeat(15) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** Plugs in the transmitter at 1.4.016, to be upgraded from the package folder given, and waits until it is paired. */
    private fun upgradeFrom(folder: File): TxDongle {
        // Set before start, so the folder is in place when the dongle is plugged.
        AVAPairing.setFirmwareDirectory(folder.absolutePath)
        start()
        val dongle = dongle().apply { upgradedRootVersion = 0x01040011; upgradedMcuVersion = 0x0103 }
        dongle.plug()
        awaitEvent("success")
        // Upgrade start and end fall between the pair start and success, so the upgrade runs
        // before the pairing completes.
        assertEquals(listOf("input", "start Lab-AP", "upgrade CT1291 1.4.016 -> 1.4.017", "upgrade end", "success"), events)
        return dongle
    }

    /**
     * Lists address and length of each write to slave 0xA0 in the half-open range from until to.
     */
    private fun writesTo(dongle: TxDongle, from: Int, to: Int) =
        dongle.i2cLog.filter { it.write && it.slave == 0xA0 && it.address in from until to }.map { it.address to it.data.size }

    @Test
    fun autoModeWritesTheHotspotConfigAndReadsItBack() {
        start()
        val dongle = dongle().apply { plug() }
        awaitEvent("success")
        assertEquals(listOf("input", "start Lab-AP", "success"), events)
        // The values match i*100/7 rounded down for i from 0 to 7.
        assertEquals(listOf(0, 14, 28, 42, 57, 71, 85, 100), progress)
        // Device name, SSID, password and IP address sit at 0x0310, 0x0330, 0x0350 and 0x0390.
        assertEquals(listOf("Room TX", "Lab-AP", "secret-pass", "192168043001"),
            listOf(0x0310, 0x0330, 0x0350, 0x0390).map(dongle::i2cString))
        val memory = dongle.i2cMemory(0xA0)
        // Each byte is one more than a value's length: Room TX 7, Lab-AP 6, secret-pass 11, the
        // address 12.
        assertEquals(listOf(8, 7, 12, 13), (0x0300..0x0303).map { memory[it].toInt() })
        assertEquals(1, memory[0x0400].toInt())
        // each content chunk written is read back at the same address; the flash trigger after the
        // address (0x039D) is not
        val writes = dongle.i2cLog.filter { it.write && it.address in 0x0310 until 0x03E0 }.map { it.address }
        val reads = dongle.i2cLog.filter { !it.write && it.address in 0x0310 until 0x03E0 }.map { it.address }
        assertEquals(writes - 0x039D, reads)
    }

    @Test
    fun manualModeAsksForThePairInfoAndPairsWithTheConfirmedOne() {
        start(PairingMode.MANUAL)
        val dongle = dongle().apply { plug() }
        awaitEvent("required Lab-AP 192.168.43.1")
        AVAPairing.confirm(PairInfo("Office-AP", "office-pass", "10.0.0.2", false, "Desk TX"))
        awaitEvent("success")
        assertEquals(listOf("input", "required Lab-AP 192.168.43.1", "start Office-AP", "success"), events)
        assertEquals("Office-AP", dongle.i2cString(0x0330))
        assertEquals("010000000002", dongle.i2cString(0x0390))
    }

    @Test
    fun cancellingTheRequestFailsItWithNothingWritten() {
        start(PairingMode.MANUAL)
        val dongle = dongle().apply { plug() }
        awaitEvent("required Lab-AP 192.168.43.1")
        AVAPairing.cancel()
        settle()
        // Cancelling fails the request with Cancelled, and no I2C write happens.
        assertEquals(listOf("input", "required Lab-AP 192.168.43.1", "fail Cancelled"), events)
        assertEquals(emptyList<Any>(), dongle.i2cLog.filter { it.write })
    }

    @Test
    fun aWriteThatReadsBackDifferentFailsThePairing() {
        start()
        // The cell at 0x0332 never reads back the same.
        val dongle = dongle().apply { badCell(0x0332, Int.MAX_VALUE) }
        dongle.plug()
        awaitEvent("fail WriteFailed")
        assertEquals(listOf("input", "start Lab-AP", "fail WriteFailed"), events)
        // The chunk covering that cell is written ten times before the pairing fails, and nothing
        // is written at 0x0390.
        assertEquals(10, writesTo(dongle, 0x0330, 0x0350).size)
        assertEquals("", dongle.i2cString(0x0390))
    }

    @Test
    fun aSecondDongleWhileOneIsPairingIsRejected() {
        start(PairingMode.MANUAL)
        dongle().plug()
        awaitEvent("required Lab-AP 192.168.43.1")
        // Product id 0xE123 is supported too, so it is rejected as Busy rather than ignored.
        val second = dongle(0xE123).apply { plug() }
        awaitEvent("rejected Busy")
        second.unplug()
        settle()
        // Unplugging the rejected dongle reports no output event.
        assertEquals(listOf("input", "required Lab-AP 192.168.43.1", "rejected Busy"), events)
    }

    @Test
    fun unpluggingTheDongleReportsOutput() {
        start(PairingMode.MANUAL)
        val dongle = dongle().apply { plug() }
        awaitEvent("required Lab-AP 192.168.43.1")
        dongle.unplug()
        awaitEvent("output")
        assertEquals(listOf("input", "required Lab-AP 192.168.43.1", "output"), events)
    }

    @Test
    fun aDeviceOutsideTheSupportedListIsIgnoredUntilRegistered() {
        start(PairingMode.MANUAL)
        // Vendor and product ids outside the supported list: plugging produces no event at all.
        val other = TxDongle(0x1234, 0x5678, 0x01040010, 0x0102).apply { plug() }
        settle()
        assertEquals(emptyList<String>(), events)
        other.unplug()
        // registerSupportedDevice takes the second TxDongle id first and the first second; only
        // the plug after it starts pairing.
        AVAPairing.registerSupportedDevice(0x5678, 0x1234)
        other.plug()
        awaitEvent("required Lab-AP 192.168.43.1")
    }

    @Test
    fun olderFirmwareIsUpgradedFromThePackageBeforePairing() {
        val dongle = upgradeFrom(packages)
        // One preparing stage, three writing and verifying rounds, as many as the images compared
        // below, then a restart.
        assertEquals(listOf(UpgradeStage.PREPARING, UpgradeStage.WRITING, UpgradeStage.VERIFYING,
            UpgradeStage.WRITING, UpgradeStage.VERIFYING, UpgradeStage.WRITING, UpgradeStage.VERIFYING,
            UpgradeStage.RESTARTING), stages)
        assertEquals(100, progress.last())
        val images = File(packages, "CT1291")
        assertArrayEquals(File(images, "boot.img").readBytes(), dongle.bootFlash())
        assertArrayEquals(File(images, "rootfs.img").readBytes(), dongle.rootfsFlash())
        assertArrayEquals(File(images, "CT1291_MM32_APP.bin").readBytes(), dongle.mcuProgram(300))
        assertEquals(0x01040011, dongle.rootVersion)
        // The dongle has left update mode and is then paired with the hotspot.
        assertFalse(dongle.inUpdateMode())
        assertEquals("Lab-AP", dongle.i2cString(0x0330))
    }

    @Test
    fun imagesWhoseSizeIsNoMultipleOf512AreWrittenAndVerified() {
        val folder = createTempDirectory().toFile()
        val images = File(folder, "CT1291")
        File(packages, "CT1291").copyRecursively(images)
        // Fixed seeds keep the random images the same on every run.
        val boot = Random(1).nextBytes(3000).also { File(images, "boot.img").writeBytes(it) }
        val rootfs = Random(2).nextBytes(40000).also { File(images, "rootfs.img").writeBytes(it) }
        val dongle = upgradeFrom(folder)
        // Each chunk goes out padded to 512 bytes, as its command block announces.
        assertArrayEquals(boot.copyOf(3072), dongle.bootFlash())
        // 40000 bytes pad to 40448, 79 blocks of 512; the boot image's 3000 pad to 3072, six
        // blocks.
        assertArrayEquals(rootfs.copyOf(40448), dongle.rootfsFlash())
        assertEquals(0x01040011, dongle.rootVersion)
        folder.deleteRecursively()
    }

    @Test
    fun firmwareEqualToThePackageIsLeftAlone() {
        AVAPairing.setFirmwareDirectory(packages.absolutePath)
        start()
        // Root and MCU versions equal to the package's: no upgrade events and nothing flashed.
        val dongle = TxDongle(0xEB1A, 0xE122, 0x01040011, 0x0103).apply { plug() }
        awaitEvent("success")
        assertEquals(listOf("input", "start Lab-AP", "success"), events)
        assertEquals(0, dongle.bootFlash().size)
    }

    @Test
    fun packageMetadataIsReadFromTheFolder() {
        val source = FileSource(packages)
        // Device type 4 has a package in the folder, type 3 none, so its info is null.
        assertArrayEquals(intArrayOf(0x01040011, 1, 17, Int.MAX_VALUE, 0x0103), FirmwarePackages.loadFirmwareInfo(source, 4))
        assertEquals(null, FirmwarePackages.loadFirmwareInfo(source, 3))
    }

    // rules the jobs rest on

    @Test
    fun valuesGoOutIn32ByteChunksEachRetriedUntilItReadsBackTheSame() {
        // A 40-character password needs two chunks: 32 bytes at 0x0350 and 9 at 0x0370, 41 in all.
        val password = "p".repeat(40)
        AVAPairing.setHotspotInfoProvider { PairInfo("Lab-AP", password, "192.168.43.1", false, "Room TX") }
        // start() is bypassed so this provider stays; the mode is the AUTO that stop() restores.
        AVAPairing.start(RuntimeEnvironment.getApplication(), callback)
        // 0x0372 falls in the second chunk, which goes out three times before it reads back the
        // same, while the first goes out once.
        val dongle = dongle().apply { badCell(0x0372, 2) }
        dongle.plug()
        awaitEvent("success")
        assertEquals(listOf(0x0350 to 32, 0x0370 to 9, 0x0370 to 9, 0x0370 to 9), writesTo(dongle, 0x0350, 0x0390))
        assertEquals(password, dongle.i2cString(0x0350))
        // The password's length byte is 41, one more than its 40 characters.
        assertEquals(41, dongle.i2cMemory(0xA0)[0x0302].toInt())
    }

    @Test
    fun aPackageIsNewerWhenAnyOfItsPartsIs() {
        val device = intArrayOf(0x01040010, 1, 4, 16, Int.MAX_VALUE, 0x0102)
        // First and last entries equal to the device's: not newer.
        assertFalse(FirmwarePackages.isNewerThan(intArrayOf(0x01040010, 1, 16, Int.MAX_VALUE, 0x0102), device))
        // Only the last entry raised: newer.
        assertTrue(FirmwarePackages.isNewerThan(intArrayOf(0x01040010, 1, 16, Int.MAX_VALUE, 0x0103), device))
        // A raised first entry is enough, even with the last one lower.
        assertTrue(FirmwarePackages.isNewerThan(intArrayOf(0x01040011, 1, 15, Int.MAX_VALUE, 0x0101), device))
        // Missing package info is never newer.
        assertFalse(FirmwarePackages.isNewerThan(null, device))
    }

    @Test
    fun withoutAHotspotAutoModeFailsBeforeAnythingIsWritten() {
        // No provider is set, so auto mode has no hotspot to write.
        AVAPairing.start(RuntimeEnvironment.getApplication(), callback)
        val dongle = dongle().apply { plug() }
        awaitEvent("fail HotspotInfoUnavailable")
        // OnPairStart still fires, with nothing after its label, before the failure.
        assertEquals(listOf("input", "start ", "fail HotspotInfoUnavailable"), events)
        // The log is empty: not even a read reaches the dongle.
        assertEquals(emptyList<Any>(), dongle.i2cLog)
    }
}
