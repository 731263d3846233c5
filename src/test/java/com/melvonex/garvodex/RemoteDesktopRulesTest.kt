package com.melvonex.garvodex

import android.os.Looper
import com.melvonex.garvodex.models.AnnotatingMode
import com.melvonex.garvodex.repository.RemoteDesktopRepository
import com.melvonex.garvodex.ui.annotation.AnnotationToolbarState
import nss.translator.common.PMOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.nss.engine.ShadowPMOperation

/** The HID messages the remote desktop sends the receiver, and the toolbar's mode switches. */
@RunWith(RobolectricTestRunner::class)
class RemoteDesktopRulesTest {
    private val remote = RemoteDesktopRepository()

    @Test
    fun touchPointsAreScaledTo3840x2160AndSentAtMost64AMessage() {
        arm()
        // 150 floats make 75 x,y pairs of (0.5, 0.25): 64 go into the first message and 11 into
        // the second. Point "10" of the second message is the 75th point overall, at 0.5×3840 =
        // 1920 and 0.25×2160 = 540.
        remote.sendTouches(FloatArray(150) { if (it % 2 == 0) 0.5f else 0.25f }, RemoteDesktopRepository.ACTION_TOUCH_MOVE)
        val messages = sent()
        assertEquals(listOf(64, 11), messages.map { it["Count"] })
        assertTrue(messages.all { it["HIDType"] == 4 && it["HIDAction"] == 0x13 })
        assertEquals(mapOf("ID" to 0, "HIDAction" to 0x10, "TouchParam1" to 1920, "TouchParam2" to 540), messages[1]["10"])
    }

    @Test
    fun eachCommandSendsItsMouseActionAndAnnotationModeMarksTheTouches() {
        arm()
        remote.undo()
        remote.clear()
        remote.setAnnotationMode(true)
        remote.sendTouch(0f, 1f, RemoteDesktopRepository.ACTION_TOUCH_DOWN)
        remote.setAnnotationMode(false)
        // Undo, clear and the switch into annotation each send a type-1 message. The touch sent
        // while annotating carries 0x14, where touches outside annotation carry 0x13, and
        // switching off sends 0x13.
        assertEquals(listOf(1 to 0x15, 1 to 0x16, 1 to 0x14, 4 to 0x14, 1 to 0x13), sent().map { it["HIDType"] to it["HIDAction"] })
    }

    @Test
    fun theEraserEntersAnnotationFirstAndAColourAssignsTheOwnerHashThenAnnotates() {
        arm()
        remote.setEraser(true)
        // The eraser first sends the switch into annotation and then 0x1C with 1. The colour sends
        // 0x1D with the value in MouseParam2, followed by another 0x14.
        remote.assignColor(0x123456)
        assertEquals(
            listOf(listOf(0x14, 0, 0), listOf(0x1C, 0, 1), listOf(0x1D, 0, 0x123456), listOf(0x14, 0, 0)),
            sent().map { listOf(it["HIDAction"], it["MouseParam1"], it["MouseParam2"]) },
        )
    }

    @Test
    fun nothingIsSentUnarmedAndArmingReplaysAnnotationAndEraser() {
        remote.setAnnotationMode(true)
        remote.setEraser(true)
        remote.undo()
        assertTrue(sent().isEmpty())
        arm()
        // Only the annotation mode and the eraser are replayed on arming; the undo made while
        // unarmed is lost.
        assertEquals(listOf(0x14, 0x1C), sent().map { it["HIDAction"] })
    }

    @Test
    fun avaNoteForcesTheBrushAndDropsTheEraserAndCollabSpotKeepsTheControlMode() {
        val heard = mutableListOf<String>()
        val toolbar = AnnotationToolbarState(object : AnnotationToolbarState.Listener {
            override fun onBrushEnabledChanged(enabled: Boolean) { heard += "brush $enabled" }
            override fun onEraserChanged(enabled: Boolean) { heard += "eraser $enabled" }
            override fun onAnnotatingModeChanged(mode: AnnotatingMode) { heard += "$mode" }
        })
        toolbar.enableEraser()
        toolbar.selectAnnotatingMode(AnnotatingMode.AvaNote)
        // Enabling the eraser turns the brush on first. Choosing AvaNote then drops the eraser
        // before the mode change and turns the brush on again afterwards.
        assertEquals(listOf("brush true", "eraser true", "eraser false", "AvaNote", "brush true"), heard)
        assertTrue(toolbar.selectBrush())
        heard.clear()
        toolbar.selectAnnotatingMode(AnnotatingMode.CollabSpot)
        assertEquals(listOf("CollabSpot", "brush true"), heard)
        toolbar.selectPointer()
        assertFalse(toolbar.isBrushSelected)
    }

    /** The engine hands the HID operation over; the receiver's colour read comes back first. */
    private fun arm() {
        remote.SetOperation(PMOperation(ShadowPMOperation.create("PMDT_OP_SendHIDEvent")), 0)
        val deadline = System.currentTimeMillis() + 5_000
        // The colour reply is handled on the main looper, so the loop idles it and sleeps 10 ms
        // between checks, for up to five seconds.
        while (remote.rxBrushColor.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(ShadowPMOperation.RECEIVER_STROKE_COLOR, remote.rxBrushColor.value)
    }

    /** What was sent, without the colour read. */
    private fun sent() = ShadowPMOperation.executed().map { it.args }.filter { it["HIDAction"] != 0x17 }
}
