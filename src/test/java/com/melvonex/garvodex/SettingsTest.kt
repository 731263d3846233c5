/*
 * These Robolectric Compose tests cover the settings screen, which is opened from the device list.
 * Each test starts the real app with launchApp and moves the Compose test clock past the launch
 * screen before it looks for any nodes. One test edits the device name and checks that the new
 * name reaches the stored preferences, the engine and a toast. The other two tests check the
 * remote-control row and its guide dialog. Preferences are set before launch to shape what the app
 * shows, and the static engine name is reset after each test.
 */
package com.melvonex.garvodex

import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.melvonex.garvodex.repository.DeviceInfoRepository
import nss.translator.PMPlayer.PMPlayerAndroid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.nss.engine.ShadowPMPlayerAndroid

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty rule starts no activity. launchApp creates MainActivity, and the rule then finds
     * its composition and drives its clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication() as GarvoDexApplication

    /** The engine's name is static: later tests in this JVM start with none set again. */
    @After
    fun forgetDeviceName() {
        // The fields are private statics, so they are written by reflection with a null receiver.
        listOf("m_DeviceName" to null, "m_DeviceNameHash" to 0L).forEach { (field, value) ->
            PMPlayerAndroid::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
    }

    /** Launches the app and taps the settings icon, the second clickable node of the device list (after help). */
    private fun openSettings() {
        launchApp()
        // The launch screen needs 1500 ms of Compose clock time before the device list appears.
        compose.mainClock.advanceTimeBy(1500)
        // The index depends on the order of the clickable nodes: help is 0 and settings is 1. Any
        // clickable node added earlier on the device list would make this tap the wrong target.
        compose.onAllNodes(hasClickAction())[1].performClick()
        compose.mainClock.advanceTimeBy(500)
        // The test fails here, rather than later, if the tap did not open settings.
        compose.onNodeWithText(app.getString(R.string.setting_dialog_title)).assertIsDisplayed()
    }

    @Test
    fun showsAddressAndVersionAndAppliesANewDeviceNameToTheEngine() {
        // Marking the guide as answered keeps the guide dialog from showing after launch and
        // covering the settings screen.
        app.preferences.remoteControlGuideAnswered = true
        openSettings()
        // A new repository over the same app gives the expected values. With no local address, the
        // screen shows "-".
        val info = DeviceInfoRepository(app)
        compose.onNodeWithText(info.localIpAddress() ?: "-").assertIsDisplayed()
        compose.onNodeWithText(info.versionName).assertIsDisplayed()
        // Button labels are matched in upper case, as the screen shows them.
        val apply = compose.onNodeWithText(app.getString(R.string.apply).uppercase())
        // Apply starts disabled because nothing has been edited yet.
        apply.assertIsNotEnabled()
        // Only the editable name field is both settable and enabled.
        val name = compose.onNode(hasSetTextAction() and isEnabled()) // the address and version fields are read-only
        name.assertTextEquals(PMPlayerAndroid.getDeviceRepresentName())

        // A name of spaces only does not count as a change, so Apply stays disabled.
        name.performTextReplacement("   ")
        apply.assertIsNotEnabled()
        name.performTextReplacement("Meeting Room Tablet Number 42")
        // The 29-character input keeps only its first 24 characters, which cuts it off after
        // "Numb".
        name.assertTextEquals("Meeting Room Tablet Numb") // at most 24 characters
        apply.assertIsEnabled().performClick()

        // One tap on Apply stores the name in the preferences, hands it to the engine's host name,
        // updates the representative name and shows a toast.
        assertEquals("Meeting Room Tablet Numb", app.preferences.deviceName)
        assertEquals("Meeting Room Tablet Numb", ShadowPMPlayerAndroid.hostName())
        assertEquals("Meeting Room Tablet Numb", PMPlayerAndroid.getDeviceRepresentName())
        assertEquals(app.getString(R.string.setting_applied), ShadowToast.getTextOfLatestToast())
        // Apply is disabled again because the field now matches the applied name.
        apply.assertIsNotEnabled()

        compose.onNodeWithContentDescription(app.getString(R.string.back)).performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText(app.getString(R.string.device_list_title)).assertIsDisplayed()
    }

    @Test
    fun remoteControlRowShowsOnWhenTheServiceIsEnabled() {
        // This puts the app's service into the secure setting that lists enabled accessibility
        // services, in package/.class form.
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.melvonex.garvodex/.service.RemoteControlService",
        )
        openSettings()
        compose.onNodeWithText(app.getString(R.string.remote_control_status_on)).assertIsDisplayed()
        assertEquals(0, compose.onAllNodes(hasText(app.getString(R.string.remote_control_turn_on))).fetchSemanticsNodes().size)
    }

    @Test
    fun remoteControlTurnOnLeadsThroughTheGuideToAccessibilitySettings() {
        app.preferences.remoteControlGuideAnswered = true
        openSettings()
        compose.onNodeWithText(app.getString(R.string.remote_control_turn_on).uppercase()).performClick()
        compose.onNodeWithText(app.getString(R.string.remote_control_guide_text)).assertIsDisplayed()
        // The drain is needed so the next assertion sees only the activity that the tap started.
        startedActions() // drops what the start-up asked for
        compose.onNodeWithText(app.getString(R.string.remote_control_go_to_settings).uppercase()).performClick()
        // This lets the click, and the activity start it causes, finish before the check.
        compose.waitForIdle()
        assertEquals(listOf(Settings.ACTION_ACCESSIBILITY_SETTINGS), startedActions())
        assertEquals(0, compose.onAllNodes(hasText(app.getString(R.string.remote_control_guide_text))).fetchSemanticsNodes().size)
    }
}
