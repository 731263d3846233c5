/*
 * These tests check what the app asks for and shows at its first screens. The permissions covered
 * are the combined microphone-and-notifications request, the overlay permission screen and the
 * remote-control guide. Each test launches the app, advances the Compose clock 1500 ms, then reads
 * Robolectric's record of the last permission request or of started activities through
 * startedActions. The answers land in app.preferences, which the tests assert on: audioOn follows
 * the microphone answer and remoteControlGuideAnswered follows the guide. One test rebuilds the
 * preferences from storage to imitate a restart.
 */
package com.melvonex.garvodex

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melvonex.garvodex.repository.AppPreferences
import com.melvonex.garvodex.repository.SettingsRepository
import nss.model.NSSConfigParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class StartupPermissionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication() as GarvoDexApplication

    /** Launches the app, lets the launch screen finish and answers the microphone/notification request. */
    private fun launchAndAnswerMicrophone(granted: Boolean) {
        val activity = launchApp()
        compose.mainClock.advanceTimeBy(1500)
        // The request is the one the activity made. The assertion fixes both permissions in this
        // order, which is why two answers are sent back.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            request.requestedPermissions.toList(),
        )
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Robolectric does not answer permission requests. The callback is called directly with
        // the request's own code, and both permissions get the same answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { answer })
    }

    @Test
    fun grantedMicrophoneSwitchesAudioOnAndMissingOverlayPermissionIsAskedFor() {
        // audioOn starts off, so switching it on can only come from the grant.
        app.preferences.audioOn = false
        launchAndAnswerMicrophone(granted = true)
        assertTrue(app.preferences.audioOn)
        // Overlay drawing is not allowed here, so the app opens the overlay permission screen. The
        // denied test allows it first to keep this start away.
        assertTrue(Settings.ACTION_MANAGE_OVERLAY_PERMISSION in startedActions())
    }

    @Test
    fun audioAllowedOnTheFirstStartIsStillOnAtTheNextStartWithTheNameAndFavourites() {
        launchAndAnswerMicrophone(granted = true)
        // These values are written through a repository over the running app's preferences.
        SettingsRepository(app.preferences).apply {
            setDeviceName("Lab Tablet")
            favorites = "[\"127.0.0.3\"]"
        }
        // A restart: the preferences and the settings read anew from the same file.
        val next = SettingsRepository(AppPreferences(app).apply { load(NSSConfigParser(app)) })
        // Each value is read from the second instance, so it must have been stored rather than
        // only held by the first.
        assertTrue(next.audioOn)
        assertEquals("Lab Tablet", next.deviceName.value)
        assertEquals("[\"127.0.0.3\"]", next.favorites)
    }

    @Test
    fun deniedMicrophoneSwitchesAudioOffAndGrantedOverlayIsNotAskedFor() {
        // audioOn starts on, so switching it off can only come from the denial.
        app.preferences.audioOn = true
        // With overlays already allowed, the app has no reason to open the overlay screen.
        ShadowSettings.setCanDrawOverlays(true)
        launchAndAnswerMicrophone(granted = false)
        assertFalse(app.preferences.audioOn)
        assertFalse(Settings.ACTION_MANAGE_OVERLAY_PERMISSION in startedActions())
    }

    @Test
    fun remoteControlGuideShowsAfterLaunchAndItsAnswerIsStored() {
        ShadowSettings.setCanDrawOverlays(true)
        launchApp()
        compose.mainClock.advanceTimeBy(1500)
        // The guide shows when it was never answered and the service is not enabled. The two tests
        // below remove each condition in turn.
        compose.onNodeWithText(app.getString(R.string.remote_control_guide_text)).assertIsDisplayed()
        // This empties the queue so the assertion below counts only the start caused by the tap.
        startedActions() // drops what the start-up asked for
        compose.onNodeWithText(app.getString(R.string.remote_control_go_to_settings).uppercase()).performClick()
        compose.waitForIdle()
        assertEquals(listOf(Settings.ACTION_ACCESSIBILITY_SETTINGS), startedActions())
        // Tapping "go to settings" both opens accessibility settings and records the guide as
        // answered.
        assertTrue(app.preferences.remoteControlGuideAnswered)
        assertEquals(0, compose.onAllNodes(hasText(app.getString(R.string.remote_control_guide_text))).fetchSemanticsNodes().size)
    }

    @Test
    fun remoteControlGuideStaysAwayOnceAnswered() {
        app.preferences.remoteControlGuideAnswered = true
        assertNoGuideAfterLaunch()
    }

    @Test
    fun remoteControlGuideStaysAwayWhileTheServiceIsEnabled() {
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.melvonex.garvodex/.service.RemoteControlService",
        )
        assertNoGuideAfterLaunch()
    }

    /**
     * After the launch screen, the device list must be showing, and no node anywhere may carry the
     * guide text.
     */
    private fun assertNoGuideAfterLaunch() {
        launchApp()
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText(app.getString(R.string.device_list_title)).assertIsDisplayed()
        assertEquals(0, compose.onAllNodes(hasText(app.getString(R.string.remote_control_guide_text))).fetchSemanticsNodes().size)
    }
}

/** The actions of the activities started since the last call, oldest first. */
fun startedActions(): List<String?> {
    // Each call to nextStartedActivity removes one intent from Robolectric's queue and returns
    // null once the queue is empty. This ends the sequence and leaves the queue empty for the next
    // call.
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // An intent without an action contributes null.
    return generateSequence { app.nextStartedActivity }.map { it.action }.toList()
}
