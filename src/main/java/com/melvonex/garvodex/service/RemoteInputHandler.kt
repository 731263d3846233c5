package com.melvonex.garvodex.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayList
import nss.translator.PMDesktop.HIDInputHandler
import nss.translator.PMDesktop.HIDManager
import nss.translator.PMDesktop.HIDTouchEvent

/**
 * Receives the input the receiver sends back (reverse control) and performs it on this device
 * through [RemoteControlService]. Without an enabled service the input is dropped.
 *
 * Touch positions use the same 3840×2160 space this app sends to the receiver, mouse positions the
 * 0..65535 range; the first argument of the mouse and keyboard events is the HID action code.
 */
object RemoteInputHandler : HIDInputHandler {

    private const val TAG = "RemoteInputHandler"

    private const val TOUCH_WIDTH = 3840f
    private const val TOUCH_HEIGHT = 2160f
    private const val MOUSE_RANGE = 65535f

    private const val ACTION_MOUSE_MOVE = 0x00
    private const val ACTION_MOUSE_LEFT_DOWN = 0x01
    private const val ACTION_MOUSE_LEFT_UP = 0x02
    private const val ACTION_KEY_DOWN = 0x08
    private const val ACTION_MOUSE_DOUBLE_CLICK = 0x0F
    private const val ACTION_TOUCH_MOVE = 0x10
    private const val ACTION_TOUCH_DOWN = 0x11
    private const val ACTION_TOUCH_UP = 0x12

    private const val SYMBOL_BACK = 1
    private const val NO_POINTER = -1

    private val mainHandler = Handler(Looper.getMainLooper())

    // Only touched on the main thread.
    private var touchId = NO_POINTER
    private var mouseDown = false

    /** Installs this handler on the default HID manager. */
    fun register(context: Context) {
        HIDManager.CreateDefaultHIDManager(context).SetHIDInputHandler(this)
    }

    override fun OnTouchEvent(events: ArrayList<HIDTouchEvent>, length: Int, offset: Int) {
        // Copied before posting, since the caller may reuse the list.
        val batch = events.drop(offset).take(length).map {
            TouchPoint(it.ID, it.HIDAction, it.TouchParam1 / TOUCH_WIDTH, it.TouchParam2 / TOUCH_HEIGHT)
        }
        onService { service -> batch.forEach { onTouch(service, it) } }
    }

    override fun OnMouseEvent(wheel: Int, x: Int, y: Int) {
        val fx = x / MOUSE_RANGE
        val fy = y / MOUSE_RANGE
        onService { service ->
            when (wheel) {
                ACTION_MOUSE_LEFT_DOWN -> {
                    mouseDown = true
                    service.pointerDown(fx, fy)
                }
                ACTION_MOUSE_MOVE -> if (mouseDown) service.pointerMove(fx, fy)
                ACTION_MOUSE_LEFT_UP -> if (mouseDown) {
                    mouseDown = false
                    service.pointerUp(fx, fy)
                }
                ACTION_MOUSE_DOUBLE_CLICK -> service.tap(fx, fy, 2)
            }
        }
    }

    override fun OnKeyboardEvent(wheel: Int, flag: Int) {
        if (wheel == ACTION_KEY_DOWN && flag == SYMBOL_BACK) onService { it.back() }
    }

    override fun OnTouchPadEvent(wheel: Int, HIDValue: Int, flag: Int) {
        // A touch pad has no counterpart on a touch screen.
        Log.d(TAG, "touch pad event ignored: $wheel $HIDValue $flag")
    }

    override fun OnRCEvent(wheel: Int, x: Int, y: Int) {
        // Remote-control keys (page up/down, slide show) have no counterpart here.
        Log.d(TAG, "RC event ignored: $wheel $x $y")
    }

    private fun onTouch(service: RemoteControlService, point: TouchPoint) {
        when (point.action) {
            ACTION_TOUCH_DOWN -> if (touchId == NO_POINTER) {
                // A single stroke is performed; further fingers are ignored.
                touchId = point.id
                service.pointerDown(point.x, point.y)
            }
            ACTION_TOUCH_MOVE -> if (point.id == touchId) service.pointerMove(point.x, point.y)
            ACTION_TOUCH_UP -> if (point.id == touchId) {
                touchId = NO_POINTER
                service.pointerUp(point.x, point.y)
            }
        }
    }

    private fun onService(block: (RemoteControlService) -> Unit) {
        mainHandler.post {
            val service = RemoteControlService.instance
            if (service == null) {
                // Remote control is off: forget any pointer that was down.
                touchId = NO_POINTER
                mouseDown = false
                return@post
            }
            block(service)
        }
    }

    private class TouchPoint(val id: Int, val action: Int, val x: Float, val y: Float)
}
