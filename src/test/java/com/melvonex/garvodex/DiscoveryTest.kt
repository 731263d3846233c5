/*
 * Tests how the receivers the engine reports reach the device list and the discovery repository.
 * Each test writes a receivers file into a temporary folder and points the nss.stub.receivers
 * system property at it; the property is put back after every test. The UI tests launch the app
 * and compare the screen positions of rows. The scan test drives a DiscoveryRepository directly
 * and polls its devices flow while idling the main looper.
 */
package com.melvonex.garvodex

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.melvonex.garvodex.models.RxDevice
import com.melvonex.garvodex.repository.DiscoveryRepository
import com.melvonex.garvodex.repository.SettingsRepository
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.nss.engine.ShadowBelongingsManager

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Read when the test instance is built, before receivers() changes the property, so
     * restoreReceivers can put the earlier value back.
     */
    private val defaultReceivers = System.getProperty(RECEIVERS)

    @After
    fun restoreReceivers() {
        System.setProperty(RECEIVERS, defaultReceivers)
    }

    /** The stand-in engine finds these receivers: `name address login-code attr features commway`. */
    private fun receivers(vararg lines: String) {
        // Each call replaces the file's contents, so only the lines of the latest call are in it.
        val file = File(folder.root, "receivers.txt")
        file.writeText(lines.joinToString("\n"))
        System.setProperty(RECEIVERS, file.path)
    }

    @Test
    fun deviceListShowsTheReceiversOfTheStubsFileByName() {
        // Zeta comes first in the file, yet the check below wants it below Alpha on screen.
        receivers("Zeta 127.0.0.5 - 0x01 1 1", "Alpha 127.0.0.6 1234 0x00 1 1")
        launchApp()
        compose.mainClock.advanceTimeBy(1500)
        val alpha = compose.onNodeWithText("Alpha").assertIsDisplayed().fetchSemanticsNode().positionInRoot.y
        val zeta = compose.onNodeWithText("Zeta").assertIsDisplayed().fetchSemanticsNode().positionInRoot.y
        compose.onNodeWithText("127.0.0.6").assertIsDisplayed()
        // A smaller y in the root means higher on screen.
        assertTrue("Alpha is listed above Zeta", alpha < zeta)
    }

    @Test
    fun deviceListShowsTheNetworkDisconnectedStateOffWifi() {
        receivers("Zeta 127.0.0.5 - 0x01 1 1")
        // launchApp is told the phone is off Wi-Fi, and the list must show the disconnected hint.
        val app = launchApp(onWifi = false)
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText(app.getString(R.string.network_disconnected_hint)).assertIsDisplayed()
    }

    @Test
    fun scanKeepsDesktopReceiversAndListsFavouritesFirstThenByName() {
        receivers(
            "Zeta 127.0.0.5 - 0x01 1 1",
            "Alpha 127.0.0.6 - 0x01 1 1",
            "CameraOnly 127.0.0.7 - 0x01 2 1", // found on the LAN without the desktop feature: dropped
            "Manual 127.0.0.8 - 0x01 2 0", // a manual entry keeps any positive feature set
            "Nothing 127.0.0.9 - 0x01 0 0", // no feature at all: dropped
        )
        val app = RuntimeEnvironment.getApplication() as GarvoDexApplication
        val discovery = DiscoveryRepository(app, SettingsRepository(app.preferences))
        discovery.startDiscovery()
        // Exactly three of the five lines must survive: Alpha, Zeta and Manual.
        awaitDevices(discovery, 3)
        // With no favourite set, the order is by name.
        assertEquals(listOf("Alpha", "Manual", "Zeta"), discovery.devices.value.map { it.name })

        // Making Zeta a favourite moves it to the front, while the others keep their name order.
        discovery.setFavorite(discovery.devices.value.first { it.name == "Zeta" }, true)
        assertEquals(listOf("Zeta", "Alpha", "Manual"), discovery.devices.value.map(RxDevice::name))

        discovery.stopDiscovery()
        // After stopDiscovery, the same polling loop waits for ShadowBelongingsManager to report
        // that the scan has ended.
        awaitIdle { !ShadowBelongingsManager.isScanning() }
    }

    private fun awaitDevices(discovery: DiscoveryRepository, count: Int) = awaitIdle { discovery.devices.value.size == count }

    /** Lets the repository's IO threads and the main looper run until [done] holds. */
    private fun awaitIdle(done: () -> Boolean) {
        // At most 500 rounds with a 10 ms sleep each, so about 5 s plus idling time, before it
        // fails with "timed out".
        repeat(500) {
            // Idling runs the work posted to the main looper; the sleep gives the repository's
            // other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private companion object {
        const val RECEIVERS = "nss.stub.receivers"
    }
}
