package com.melvonex.garvodex.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.accessibility.AccessibilityEvent

/**
 * Accessibility service that performs the receiver's remote input on this device. Positions come
 * in as fractions (0..1) of the screen and are turned into one continued gesture stroke per
 * down/move/up sequence.
 *
 * Only the main thread may call the input methods; [RemoteInputHandler] posts there.
 */
class RemoteControlService : AccessibilityService() {

    private var stroke: GestureDescription.StrokeDescription? = null
    private var lastX = 0f
    private var lastY = 0f

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    fun pointerDown(x: Float, y: Float) {
        val (px, py) = toScreen(x, y)
        lastX = px
        lastY = py
        val path = Path().apply { moveTo(px, py) }
        dispatch(GestureDescription.StrokeDescription(path, 0, SEGMENT_MS, true))
    }

    fun pointerMove(x: Float, y: Float) {
        val current = stroke ?: return
        val (px, py) = toScreen(x, y)
        dispatch(current.continueStroke(segment(px, py), 0, SEGMENT_MS, true))
    }

    fun pointerUp(x: Float, y: Float) {
        val current = stroke ?: return
        val (px, py) = toScreen(x, y)
        stroke = null
        dispatch(current.continueStroke(segment(px, py), 0, SEGMENT_MS, false))
    }

    /** [count] short taps at the given position, as one gesture. */
    fun tap(x: Float, y: Float, count: Int = 1) {
        val (px, py) = toScreen(x, y)
        stroke = null
        val builder = GestureDescription.Builder()
        repeat(count) { i ->
            val path = Path().apply { moveTo(px, py) }
            builder.addStroke(GestureDescription.StrokeDescription(path, i * 2 * TAP_MS, TAP_MS))
        }
        dispatchGesture(builder.build(), null, null)
    }

    fun back() {
        performGlobalAction(GLOBAL_ACTION_BACK)
    }

    private fun dispatch(description: GestureDescription.StrokeDescription) {
        if (description.willContinue()) stroke = description
        dispatchGesture(GestureDescription.Builder().addStroke(description).build(), null, null)
    }

    /** The path from the last point to the given one; a point stays put when nothing moved. */
    private fun segment(px: Float, py: Float): Path {
        val path = Path().apply {
            moveTo(lastX, lastY)
            lineTo(px, py)
        }
        lastX = px
        lastY = py
        return path
    }

    private fun toScreen(x: Float, y: Float): Pair<Float, Float> {
        val size = Point()
        getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)?.getRealSize(size)
        return Pair(
            (x.coerceIn(0f, 1f) * (size.x - 1)).coerceAtLeast(0f),
            (y.coerceIn(0f, 1f) * (size.y - 1)).coerceAtLeast(0f),
        )
    }

    companion object {
        private const val SEGMENT_MS = 16L
        private const val TAP_MS = 50L

        /** The connected service, or null while remote control is not enabled. */
        @Volatile
        var instance: RemoteControlService? = null
            private set
    }
}
