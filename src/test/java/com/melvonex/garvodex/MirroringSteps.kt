/*
 * Drives the started app through the screens that lead to mirroring the phone's screen, so
 * subclasses can write tests on top of it. startOnDashboard sets the encoder, launches the
 * activity and answers the start-up permission request. It then closes the remote-control guide,
 * logs in to a receiver and creates the services the login asked for. startMirroring adds the
 * screen-capture consent and waits for the projecting status. Robolectric only records the
 * services the app starts, so runStartedServices builds and starts them and keeps their
 * controllers for castService and castWindows. Every wait goes through await, which lets Compose
 * settle before each check.
 */
package com.melvonex.garvodex

import android.Manifest
import android.app.Service
import android.content.pm.PackageManager
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melvonex.garvodex.service.CastService
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.device.SystemScreenCapture

/** The user's way from the app's start to a mirror of the phone's screen, for MirrorTest and AnnotationOverlayTest. */
abstract class MirroringSteps {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app = RuntimeEnvironment.getApplication() as GarvoDexApplication
    protected val system = SystemScreenCapture()
    /**
     * Controllers of every service built so far, in start order; their count also gives the next
     * start id.
     */
    private val services = mutableListOf<ServiceController<out Service>>()
    protected lateinit var activity: MainActivity

    /** Starts the app with the microphone allowed (audio on) or not, and logs in to Meeting Room. */
    protected fun startOnDashboard(audio: Boolean = true, encoder: Int = 0) {
        // Set before launch, so the app uses the chosen encoder from its first screen on.
        app.preferences.encoderType = encoder
        activity = launchApp()
        // Moves the virtual clock past the launch screen, so the start-up permission request has
        // been made before it is read below.
        compose.mainClock.advanceTimeBy(1500)
        val request = shadowOf(activity).lastRequestedPermission
        // Granted before the result is delivered, so any later permission check in the app agrees
        // with the answer it received.
        if (audio) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val answer = if (audio) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every entry of the two-element array gets the same answer, so each permission in the
        // request is either all allowed or all refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { answer })
        // The guide's close control is the clickable node without text whose parent carries the
        // guide's title.
        compose.onNode(hasClickAction() and hasParent(hasText(text(R.string.remote_control_setting_title))) and NO_TEXT).performClick()
        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithText("Meeting Room").performClick()
        // The mirror button only appears on the dashboard of a logged-in receiver.
        await { exists(text(R.string.mirror_btn)) }
        // Logging in can start services, and none of them run until they are built here.
        runStartedServices()
    }

    protected fun startMirroring(audio: Boolean = true, encoder: Int = 0) {
        startOnDashboard(audio, encoder)
        answerConsent(granted = true)
        compose.onNodeWithText(text(R.string.mirror_btn)).performClick()
        awaitStatus(R.string.rx_status_projecting)
    }

    /** The user answers the system's screen-capture dialog the dashboard opened. */
    protected fun answerConsent(granted: Boolean) {
        val shadow = shadowOf(activity)
        var asked: ShadowActivity.IntentForResult? = null
        await {
            // The queue is drained lazily, up to the first screen-capture consent request; intents
            // before it are used up, and once the request is found it is kept, so later polls take
            // nothing more from the queue.
            asked = asked ?: generateSequence { shadow.nextStartedActivityForResult }
                .firstOrNull { it.intent.component?.className?.endsWith("MediaProjectionPermissionActivity") == true }
            asked != null
        }
        val request = asked!!
        if (granted) {
            shadow.receiveResult(request.intent, SystemScreenCapture.GRANTED, system.grant())
        } else {
            shadow.receiveResult(request.intent, SystemScreenCapture.DENIED, null)
        }
        compose.waitForIdle()
        // The consent result can start services, so they are built between two idles: the first
        // lets the result arrive, the second lets the new services take effect.
        runStartedServices()
        compose.waitForIdle()
    }

    /** Android creates and starts the services the app asked for. */
    private fun runStartedServices() {
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        for (intent in started) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // Start ids count up from 1, one per built service; an intent without an explicit
            // component fails at the !! above.
            services += Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1)
        }
    }

    /**
     * Throws unless exactly one built service is a CastService.
     */
    protected fun castService() = services.map { it.get() }.filterIsInstance<CastService>().single()

    /** The windows the cast service shows over other apps. */
    protected fun castWindows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(castService().getSystemService(WindowManager::class.java)).views

    protected fun awaitStatus(id: Int) = await { exists(text(id)) }

    /**
     * Polls for up to ten seconds, and each poll first lets Compose settle so that done sees the
     * latest state.
     */
    protected fun await(done: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.waitForIdle()
        done()
    }

    protected fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    protected fun text(id: Int) = app.getString(id)

    private companion object {
        // Matches only nodes without any text, such as an icon button inside a titled row.
        val NO_TEXT = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
    }
}
