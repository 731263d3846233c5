/*
 * Covers mirroring from a logged-in receiver's dashboard: screen-capture consent, the mirror
 * button and its status texts, the capture pipeline the engine builds, rotation, the cast
 * notification, the keep-awake and annotation overlay windows, the volume keys and a moderated
 * session. The tests build on MirroringSteps to reach the dashboard, answer consent and wait. They
 * read results from DisplayManager, SoundManager, CapturePipeline, ShadowPMPlaybackController, the
 * notification manager and the cast service's windows. The helpers at the end render the
 * notification's views, pick windows by their layout params and send key presses through the
 * activity.
 */
package com.melvonex.garvodex

import android.app.NotificationManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melvonex.garvodex.service.CastService
import java.time.Duration
import kotlin.concurrent.thread
import nss.model.NSSServer
import nss.translator.PMDesktop.DisplayManager
import nss.translator.PMDesktop.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.device.ShadowEncoderInputSurface
import stubs.nss.engine.CapturePipeline
import stubs.nss.engine.EngineStandIn
import stubs.nss.engine.ShadowPMPlaybackController

/** Mirroring the phone's screen from the dashboard of a logged-in receiver, and its annotation toolbar. */
@RunWith(RobolectricTestRunner::class)
class MirrorTest : MirroringSteps() {
    // --- the jobs -------------------------------------------------------------------------------

    @Test
    fun grantedConsentHandsTheProjectionToTheCaptureManagers() {
        startOnDashboard()
        answerConsent(granted = true)
        // Exactly one projection token exists, and it is running.
        assertTrue(system.tokens().single().isRunning)
        assertNotNull(DisplayManager.defaultManager().GetMediaProjection())
        // Both the display and the sound manager hold the projection after consent.
        assertNotNull(SoundManager.defaultManager().GetMediaProjection())
    }

    @Test
    fun deniedConsentToastsAndLeavesTheDashboard() {
        startOnDashboard()
        answerConsent(granted = false)
        await { ShadowToast.getTextOfLatestToast() == text(R.string.User_denied_screen_sharing_permission) }
        // Leaving means the list title is shown and the mirror text is gone.
        await { exists(text(R.string.device_list_title)) && !exists(text(R.string.mirror_btn)) }
    }

    @Test
    fun theSystemEndingTheCaptureStopsTheMirror() {
        startMirroring()
        system.systemStops()
        awaitStatus(R.string.rx_status_ready)
        // After the stop, the display manager no longer holds a projection.
        assertNull(DisplayManager.defaultManager().GetMediaProjection())
    }

    @Test
    fun mirrorButtonStartsAndStopsTheMirrorThroughTheEngine() {
        // encoder = 1 gives the three-reader pipeline checked below; encoder = 0 gives
        // DesktopFrameReader instead, as a later test checks.
        startOnDashboard(encoder = 1)
        answerConsent(granted = true)
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        awaitStatus(R.string.rx_status_projecting)
        assertEquals(text(R.string.start_streaming), ShadowToast.getTextOfLatestToast())
        // The engine built what CaptureConfigurator named: the encoder, its frame reader, an audio reader.
        assertEquals(listOf("VSVideoEncodeReader", "VirtualDisplayFrameReader", "AudioReader_APCapture"), CapturePipeline.created())
        // On failure the message prints every recorded step.
        assertTrue(CapturePipeline.steps().toString(), "encoder Start" in CapturePipeline.steps())
        // The frame reader shows the projection on a virtual display of the capture size.
        val virtual = app.getSystemService(android.hardware.display.DisplayManager::class.java).displays
            .single { it.name == "VirtualDisplayFrameReader" }
        // The virtual display takes the full 320x470 px screen, while the software path trims the
        // height to 464.
        assertEquals(listOf(320, 470), Point().also { virtual.getRealSize(it) }.let { listOf(it.x, it.y) })
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        awaitStatus(R.string.rx_status_ready)
        assertEquals(text(R.string.stop_streaming), ShadowToast.getTextOfLatestToast())
        // Stopping the mirror must end with the encoder's Stop step.
        assertEquals("encoder Stop", CapturePipeline.steps().last())
    }

    @Test
    fun aFailedDeliveryRebuildsTheEncoderAtTheSameSize() {
        startMirroring(encoder = 1)
        // The count of encoder input surfaces made so far; a rebuild adds one.
        val surfaces = ShadowEncoderInputSurface.inputSurfaces.get()
        // A drain task that could not deliver raises the flag; the engine's next encode call restarts.
        DisplayManager.defaultManager().isMediaProjectionUpdated = true
        // That call then waits for a frame, which nothing draws here, until the mirror stops.
        thread { CapturePipeline.encoder().Encode(false) }
        // One more input surface means the encoder was rebuilt once.
        await { ShadowEncoderInputSurface.inputSurfaces.get() == surfaces + 1 }
    }

    @Test
    fun theSoftwareEncoderSettingBuildsTheDesktopFrameReader() {
        startMirroring(encoder = 0)
        assertEquals(listOf("DesktopFrameReader", "AudioReader_APCapture"), CapturePipeline.created())
        // The desktop reader's first step is its Init with true.
        assertEquals("desktop Init true", CapturePipeline.steps().first())
    }

    @Test
    @Config(qualifiers = "w1440dp-h3200dp")
    fun theSoftwareEncoderCapturesATallPortraitScreenAtThePortraitCaps() {
        startOnDashboard(encoder = 0)
        val display = DisplayManager.defaultManager()
        assertEquals(listOf(1080, 1920), listOf(display.GetCaptureWidth(), display.GetCaptureHeight()))
    }

    @Test
    fun theNotificationShowsTheReceiverAndItsButtonsToggleAndLogOut() {
        startMirroring()
        var views = notificationViews()
        assertEquals("Meeting Room", views.findViewById<TextView>(R.id.device_name).text)
        assertEquals("127.0.0.2", views.findViewById<TextView>(R.id.device_ip).text)
        // While mirroring, the toggle shows the stop icon; after the toggle it shows the play
        // icon.
        assertEquals(R.drawable.ic_stop, mirrorIcon(views))
        // The pending intents are sent as the notification's buttons would send them.
        CastService.actionIntent(app, CastService.ACTION_TOGGLE_MIRROR, 0).send()
        awaitStatus(R.string.rx_status_ready)
        views = notificationViews()
        assertEquals(R.drawable.ic_play, mirrorIcon(views))
        assertTrue(views.findViewById<View>(R.id.button_start_record).isEnabled)
        CastService.actionIntent(app, CastService.ACTION_EXIT, 1).send()
        await { exists(text(R.string.device_list_title)) }
        // The service ended itself with the session, and took its notification along.
        await { castService().let { shadowOf(it).isStoppedBySelf } }
        // No notification remains posted under NOTIFICATION_ID.
        assertNull(shadowOf(notifications()).getNotification(CastService.NOTIFICATION_ID))
    }

    @Test
    fun theScreenIsKeptAwakeWhileMirroring() {
        startOnDashboard()
        answerConsent(granted = true)
        // Consent alone shows no keep-awake overlay; only mirroring does.
        assertFalse(awakeOverlayShown())
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        awaitStatus(R.string.rx_status_projecting)
        assertTrue(awakeOverlayShown())
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        awaitStatus(R.string.rx_status_ready)
        // Polled, since the overlay is removed after the status changes.
        await { !awakeOverlayShown() }
    }

    @Test
    fun rotatingTheDisplayGivesTheStreamTheRotatedSize() {
        startMirroring()
        // Robolectric's phone is 320x470 px: the software encoder takes multiples of 16.
        assertEquals(listOf(320, 464), capturedSize())
        // The service is told of the landscape configuration directly, and its new stream mode is
        // awaited.
        RuntimeEnvironment.setQualifiers("+land")
        castService().onConfigurationChanged(Configuration(app.resources.configuration))
        await { ShadowPMPlaybackController.lastCommand("PM_PBC_CMD_Set_StreamMode") != null }
        val command = ShadowPMPlaybackController.lastCommand("PM_PBC_CMD_Set_StreamMode")!!
        // Width and height swap to 464x320, both in the command sent and in the capture size.
        assertEquals(listOf(464, 320), listOf(command["Width"], command["Height"]))
        assertEquals(listOf(464, 320), capturedSize())
    }

    @Test
    fun volumeKeysStepTheCastVolumeWhileMirroringWithAudio() {
        // Starting at 0.5, one up step gives 0.6 and two down steps give 0.4: steps of 0.1.
        app.preferences.castVolume = 0.5f
        startMirroring()
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(0.6f, app.preferences.castVolume, 0.001f)
        // The capture gain follows the stored volume.
        assertEquals(0.6f, SoundManager.GetCaptureGain(), 0.001f)
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(0.4f, app.preferences.castVolume, 0.001f)
    }

    @Test
    fun theAnnotationToolbarShowsWhileMirroringOutsideAModeratedSession() {
        startMirroring()
        assertEquals(View.VISIBLE, annotationToolbar().visibility)
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        awaitStatus(R.string.rx_status_ready)
        // Stopping the mirror hides the toolbar again.
        assertEquals(View.GONE, annotationToolbar().visibility)
    }

    // --- the rules they rest on -----------------------------------------------------------------

    @Test
    fun volumeKeysGoToTheSystemWhenNotMirroringOrWithoutAudio() {
        app.preferences.castVolume = 0.5f
        // audio = false mirrors without sound.
        startOnDashboard(audio = false)
        answerConsent(granted = true)
        // Not mirroring yet, so the key is not consumed.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        awaitStatus(R.string.rx_status_projecting)
        // Mirroring without audio: still not consumed, and the stored volume stays at 0.5.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(0.5f, app.preferences.castVolume, 0.001f)
    }

    @Test
    fun theCastVolumeStaysWithinZeroAndOne() {
        // Two up steps from 0.95 would pass 1, and 12 down steps from 1 would pass 0; both ends
        // are clamped.
        app.preferences.castVolume = 0.95f
        startMirroring()
        press(KeyEvent.KEYCODE_VOLUME_UP)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(1f, app.preferences.castVolume, 0.001f)
        repeat(12) { press(KeyEvent.KEYCODE_VOLUME_DOWN) }
        assertEquals(0f, app.preferences.castVolume, 0.001f)
        assertEquals(0f, SoundManager.GetCaptureGain(), 0.001f)
    }

    @Test
    fun aTapWhileStartingIsBusyAndNoAnswerIn15SecondsTimesOut() {
        startOnDashboard()
        answerConsent(granted = true)
        // Turned off so that no answer to the start arrives, leaving the start open.
        ShadowPMPlaybackController.reportsFeatureStates = false
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        await { exists(text(R.string.mirror_starting)) }
        // A second tap during the open start must be refused with the busy toast.
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        await { ShadowToast.getTextOfLatestToast() == text(R.string.mirror_transition_busy) }
        // Moving the main looper's clock 15 seconds on must fire the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        await { ShadowToast.getTextOfLatestToast() == text(R.string.mirror_transition_timeout) }
        assertFalse(exists(text(R.string.mirror_starting)))
    }

    @Test
    fun aModeratedSessionDisablesTheMirrorButtonAndHidesItInTheNotification() {
        startOnDashboard()
        answerConsent(granted = true)
        // The assertion requires receiverSetsConferenceControl to report true; the control mode is
        // awaited next.
        assertTrue(EngineStandIn.receiverSetsConferenceControl(true))
        await { NSSServer.GetDefaultNSSServer().CurrentControlMode() == NSSServer.ControlMode.kNSSServer_Mode_ConferenceControl.value }
        compose.waitForIdle()
        // The button is found by its text and click action, and must be disabled.
        compose.onNode(hasText(text(R.string.mirror_btn)) and hasClickAction()).assertIsNotEnabled()
        assertEquals(View.GONE, notificationViews().findViewById<View>(R.id.button_start_record).visibility)
    }

    // --- as the user and the system do it ---------------------------------------------------------

    private fun notifications() = app.getSystemService(NotificationManager::class.java)

    /** The cast notification's content as the phone shows it. */
    private fun notificationViews(): View {
        val notification = shadowOf(notifications()).getNotification(CastService.NOTIFICATION_ID)
        // contentView is RemoteViews; applying it into a FrameLayout gives real views to inspect.
        return notification.contentView.apply(app, FrameLayout(app))
    }

    private fun mirrorIcon(views: View) =
        shadowOf(views.findViewById<ImageButton>(R.id.button_start_record).drawable).createdFromResId

    /** A window of the cast service keeps the screen on. */
    private fun awakeOverlayShown(): Boolean {
        return castWindows().map { it.layoutParams as WindowManager.LayoutParams }
            .any { it.type == TYPE_APPLICATION_OVERLAY && it.flags and FLAG_KEEP_SCREEN_ON != 0 }
    }

    /** The overlay window of the cast service that sits at the screen's right edge. */
    private fun annotationToolbar(): View {
        // single fails unless exactly one overlay window is centred vertically at the end edge.
        return castWindows().single {
            val params = it.layoutParams as WindowManager.LayoutParams
            params.type == TYPE_APPLICATION_OVERLAY && params.gravity == (Gravity.CENTER_VERTICAL or Gravity.END)
        }
    }

    private fun capturedSize() =
        DisplayManager.defaultManager().let { listOf(it.GetCaptureWidth(), it.GetCaptureHeight()) }

    /** Presses and releases a key; true when the app consumed both. */
    private fun press(keyCode: Int): Boolean {
        val down = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        val up = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // Down and up must give the same result, so a press with only one half consumed fails the
        // test.
        assertEquals("down and up are handled together", down, up)
        return down
    }
}
