package com.melvonex.garvodex

import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import java.io.File
import nss.translator.InformWall.NSInformWallManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.nss.engine.EngineStandIn
import stubs.nss.engine.ReceiverHost
import stubs.nss.engine.ShadowNSInformWallManager
import stubs.nss.engine.ShadowPMDisplayViewManager
import stubs.nss.engine.ShadowPMOperation

/** The receiver's desktop on the phone, from the dashboard of a logged-in receiver. */
@RunWith(RobolectricTestRunner::class)
class RemoteDesktopTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    @Test
    fun theRemoteDesktopPlaysIntoAWallViewOnThePhonesSurfaceAndArmsHid() {
        openRemoteDesktop()
        // Exactly one view is registered with the receiver host for the playback.
        assertEquals(1, ReceiverHost.viewIds().size)
        // Armed: the receiver's colour is read.
        await { hid().any { it["HIDType"] == 1 && it["HIDAction"] == 0x17 } }
        // Android makes the SurfaceView's surface (Robolectric does not by itself); the wall renders on it.
        val holder = shadowOf(surfaceView(activity.window.decorView)).fakeSurfaceHolder
        // Iterates over a copy of the callbacks, so a callback that adds or removes callbacks does
        // not disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // The wall renders onto the very Surface object of the phone's SurfaceView.
        assertSame(holder.surface, ShadowNSInformWallManager.wallRender()!!.GetRenderSurface())
    }

    @Test
    fun aWallRenderTheEngineReleasesEndsItsRenderThread() {
        openRemoteDesktop()
        val holder = shadowOf(surfaceView(activity.window.decorView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val render = ShadowNSInformWallManager.wallRender()!!
        // Releases the render through the engine's manager by its id, as the engine itself does.
        NSInformWallManager.defaultInformWallManager().ReleaseWallRender(render.m_ID)
        // The render thread is named after the render's id, so the test waits until no thread of
        // that name is left.
        await { Thread.getAllStackTraces().keys.none { it.name == "InformWallRender-${render.m_ID}" } }
    }

    @Test
    fun aDragInCollabSpotSendsTouchDownMovesAndUp() {
        openRemoteDesktop()
        // Waits for the first HID message, so touches are only drawn once HID is armed.
        await { hid().isNotEmpty() }
        drag()
        val touches = hid().filter { it["HIDType"] == 4 }
        // Each touch message holds numbered points; flattening them gives every action in order
        // across messages.
        val actions = touches.flatMap { m -> points(m).map { it["HIDAction"] } }
        assertEquals(0x11, actions.first())
        assertEquals(0x12, actions.last())
        assertTrue(actions.contains(0x10))
        // Every touch message carries 0x13 outside annotation, whatever its points hold.
        assertTrue(touches.all { it["HIDAction"] == 0x13 })
    }

    @Test
    fun avaNoteStrokesStayOnThePhone() {
        openRemoteDesktop()
        await { hid().isNotEmpty() }
        tap(AVANOTE)
        val sent = hid().size
        drag()
        // Strokes drawn in AvaNote send nothing, so the count of HID messages stays the same.
        assertEquals(sent, hid().size)
    }

    @Test
    fun thePaletteOffersTheReceiversColourAndPickingItAssignsItThere() {
        openRemoteDesktop()
        await { hid().isNotEmpty() }
        tap(BRUSH)
        // Two taps on the brush come before the swatch, which is then the clickable node after the
        // nine toolbar buttons.
        tap(BRUSH)
        tap(FIRST_SWATCH)
        val assigned = hid().last { it["HIDAction"] == 0x1D }
        // The receiver's colour comes back with a full alpha byte added by OPAQUE.
        assertEquals(ShadowPMOperation.RECEIVER_STROKE_COLOR or OPAQUE, assigned["MouseParam2"])
        // After the colour is assigned, the last message is the switch into annotation.
        assertEquals(0x14, hid().last()["HIDAction"])
    }

    @Test
    fun clearAsksFirstAndDeleteClearsTheReceiversAnnotations() {
        openRemoteDesktop()
        tap(CLEAR)
        compose.onNodeWithText(text(R.string.clear_annotations_message)).assertIsDisplayed()
        // Nothing is cleared while the question is still open.
        assertTrue(hid().none { it["HIDAction"] == 0x16 })
        // The delete button's text may differ in case from the string resource, so the match
        // ignores case.
        compose.onNode(hasText(text(R.string.delete), ignoreCase = true) and hasClickAction()).performClick()
        await { hid().any { it["HIDAction"] == 0x16 } }
        assertFalse(exists(hasText(text(R.string.clear_annotations_message))))
    }

    @Test
    fun saveWritesAPicture() {
        openRemoteDesktop()
        tap(SAVE)
        await { ShadowToast.getTextOfLatestToast()?.startsWith("Snap :") == true }
        val resolver = activity.contentResolver
        val picture = shadowOf(resolver).insertStatements.last()
        // The file name is GARVODEX, eight digits, an underscore, six digits and .jpeg.
        assertTrue(picture.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("GARVODEX\\d{8}_\\d{6}\\.jpeg")))
        val bytes = resolver.openInputStream(picture.uri)!!.use { it.readBytes() }
        // FF D8 is the JPEG start-of-image marker, so the written bytes form a JPEG.
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun aPlaybackThatCannotStartToastsAndGoesBack() {
        startOnDashboard()
        // The receiver stops answering: the stand-in engine finds nobody at its address.
        val receivers = System.getProperty(RECEIVERS)
        System.setProperty(RECEIVERS, File.createTempFile("receivers", ".txt").path)
        try {
            compose.onNodeWithText(text(R.string.remote_desktop_btn)).performClick()
            await { ShadowToast.getTextOfLatestToast() == text(R.string.remote_desktop_start_failed) }
            await { exists(hasText(text(R.string.mirror_btn))) }
        } finally {
            System.setProperty(RECEIVERS, receivers)
        }
    }

    @Test
    fun leavingStopsThePlayback() {
        openRemoteDesktop()
        compose.onNode(hasContentDescription(text(R.string.back))).performClick()
        await { exists(hasText(text(R.string.mirror_btn))) }
        // Leaving stops every playback and removes the view from the receiver host.
        await { ShadowPMDisplayViewManager.playingCount() == 0 && ReceiverHost.viewIds().isEmpty() }
        // The session with the receiver survives leaving, so one session handle remains.
        assertEquals(1, EngineStandIn.sessionHandles().size)
    }

    @Test
    fun aDisconnectGoesBackToTheDeviceList() {
        openRemoteDesktop()
        assertTrue(EngineStandIn.receiverEndsSession())
        await { exists(hasText(text(R.string.device_list_title))) }
    }

    // --- as the user does it ---------------------------------------------------------------------

    private fun startOnDashboard() {
        activity = launchApp()
        compose.mainClock.advanceTimeBy(1500)
        // Closes the remote-control guide through its textless clickable node under the guide's
        // title.
        compose.onNode(hasClickAction() and hasParent(hasText(text(R.string.remote_control_setting_title))) and NO_TEXT).performClick()
        ShadowSettings.setCanDrawOverlays(true)
        compose.waitForIdle()
        compose.onNodeWithText("Meeting Room").performClick()
        await { exists(hasText(text(R.string.mirror_btn))) }
    }

    private fun openRemoteDesktop() {
        startOnDashboard()
        compose.onNodeWithText(text(R.string.remote_desktop_btn)).performClick()
        // Opening counts as done once exactly one playback runs.
        await { ShadowPMDisplayViewManager.playingCount() == 1 }
    }

    /** A finger drawn across the middle of the desktop. */
    private fun drag() {
        compose.onRoot().performTouchInput {
            // From 30 % across and 60 % down to 70 % across and 70 % down, in 300 ms.
            swipe(Offset(width * 0.3f, height * 0.6f), Offset(width * 0.7f, height * 0.7f), 300)
        }
        compose.waitForIdle()
    }

    /**
     * Taps the toolbar's button [index] (back, CollabSpot, AvaNote, then the tools; pointer only in
     * CollabSpot) by its click action: on the test's narrow portrait screen the buttons overlap.
     */
    private fun tap(index: Int) {
        // The semantics action skips hit testing, so a button hidden under another one still
        // receives its own click.
        compose.onAllNodes(hasClickAction())[index].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Depth-first search of the view tree that returns the first SurfaceView found, or null if
     * there is none.
     */
    private fun surfaceView(view: View): SurfaceView? = view as? SurfaceView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { surfaceView(group.getChildAt(it)) } }

    private fun hid() = ShadowPMOperation.executed().filter { it.operation == "PMDT_OP_SendHIDEvent" }.map { it.args }

    @Suppress("UNCHECKED_CAST")
    private fun points(message: Map<String, Any?>) =
        (0 until message["Count"] as Int).map { message[it.toString()] as Map<String, Any?> }

    private fun await(done: () -> Boolean) = compose.waitUntil(timeoutMillis = TIMEOUT_MS) {
        compose.waitForIdle()
        done()
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun text(id: Int) = activity.getString(id)

    private companion object {
        const val TIMEOUT_MS = 5_000L
        const val RECEIVERS = "nss.stub.receivers"
        // Indices among the clickable nodes, in the order of the toolbar described for tap.
        const val AVANOTE = 2
        const val BRUSH = 4
        const val CLEAR = 7
        const val SAVE = 8
        /** The palette's first swatch, after the toolbar's nine buttons: the receiver's colour. */
        const val FIRST_SWATCH = 9
        // 0xFF shl 24 is the Int 0xFF000000, which is negative; OR-ing it into a colour sets the
        // alpha byte to FF and keeps the RGB bytes.
        const val OPAQUE = 0xFF shl 24
        val NO_TEXT = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
    }
}
