package com.melvonex.garvodex.ui.components

import android.content.Context
import android.os.SystemClock
import android.widget.Toast

/**
 * Cancels any previous toast before showing a new one to prevent overlaps.
 * Also supports simple throttling by suppressing the same message if shown too recently.
 */
object ToastHelper {
    /**
     * Process-wide state, so throttling and cancelling span every caller.
     */
    private var lastToast: Toast? = null
    private var lastText: CharSequence? = null
    private var lastShownMs: Long = 0L

    fun show(context: Context, text: CharSequence, duration: Int) {
        lastToast?.cancel()
        // Application context keeps an activity from being held through lastToast.
        val toast = Toast.makeText(context.applicationContext, text, duration)
        toast.show()
        lastToast = toast
        lastText = text
        // Uptime ignores wall-clock changes.
        lastShownMs = SystemClock.uptimeMillis()
    }

    /**
     * Shows a toast only if the same text hasn't been shown within [minIntervalMs].
     */
    fun showThrottled(
        context: Context,
        text: CharSequence,
        duration: Int,
        minIntervalMs: Long
    ) {
        val now = SystemClock.uptimeMillis()
        // Compared as strings. Example: minIntervalMs 2000, the same text 1500 ms later is
        // dropped; different text always shows.
        val sameText = lastToast != null && text.toString() == lastText?.toString()
        if (!sameText || now - lastShownMs >= minIntervalMs) {
            show(context, text, duration)
        }
    }
}
