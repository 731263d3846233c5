/*
 * Tests that a touch sent from the receiver ends up as an accessibility gesture on the phone. The
 * application has registered RemoteInputHandler with the engine's HID manager, and the test builds
 * RemoteControlService and connects it as the system would. Three touch events go to the handler,
 * and the strokes the service dispatches are checked for how they continue and where they land on
 * the real display size.
 */
package com.melvonex.garvodex

import android.graphics.Point
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import com.melvonex.garvodex.service.RemoteControlService
import com.melvonex.garvodex.service.RemoteInputHandler
import java.util.ArrayList
import nss.translator.PMDesktop.HIDManager
import nss.translator.PMDesktop.HIDTouchEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteInputTest {
    @Test
    fun aTouchFromTheReceiverIsPerformedByTheRemoteControlServiceAsOneGesture() {
        // GarvoDexApplication.onCreate has run and registered the handler.
        val handler = HIDManager.defaultManager().GetHIDInputHandler()
        // The handler the engine calls is the app's own object.
        assertSame(RemoteInputHandler, handler)

        // The system connects the enabled accessibility service (onServiceConnected is protected).
        val controller = Robolectric.buildService(RemoteControlService::class.java).create()
        val service = controller.get()
        RemoteControlService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)

        // Down in the middle of the receiver's 3840×2160 touch space, a move to its right edge, up there.
        handler.OnTouchEvent(ArrayList(listOf(touch(0x11, 1920, 1080), touch(0x10, 3840, 1080), touch(0x12, 3840, 1080))), 3, 0)
        // Runs what the handler posted to the main looper, so the gestures have been dispatched
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        val strokes = shadowOf(service).gesturesDispatched.map { it.description().getStroke(0) }
        // The down and the move continue the stroke and the up ends it, which makes the three
        // strokes one gesture.
        assertEquals(listOf(true, true, false), strokes.map { it.willContinue() })
        val size = Point().also { service.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(it) }
        val down = RectF().also { strokes[0].path.computeBounds(it, true) }
        // The receiver's middle, 1920 of 3840, lands at (size.x − 1) / 2 to within one pixel, and
        // likewise vertically.
        assertEquals((size.x - 1) / 2f, down.left, 1f)
        assertEquals((size.y - 1) / 2f, down.top, 1f)
        val move = RectF().also { strokes[1].path.computeBounds(it, true) }
        // The receiver's right edge, 3840, lands on the last pixel column, size.x − 1.
        assertEquals((size.x - 1).toFloat(), move.right, 1f)
        controller.destroy() // the service lets go of its instance
    }

    private fun touch(action: Int, x: Int, y: Int) = HIDTouchEvent().apply {
        ID = 1
        HIDAction = action
        TouchParam1 = x
        TouchParam2 = y
    }
}
