package com.melvonex.garvodex.service

import android.view.View
import android.widget.RemoteViews
import com.melvonex.garvodex.R

/**
 * Sets the notification's mirror button: a stop icon while streaming, a play icon otherwise, each
 * in its disabled form when the button is not enabled or the session is moderated (taps are then
 * ignored).
 */
internal fun applyMirrorButton(
    views: RemoteViews,
    moderated: Boolean,
    isEnable: Boolean,
    isVisible: Boolean,
    isStreaming: Boolean,
) {
    val enabled = isEnable && !moderated
    val icon = when {
        isStreaming && enabled -> R.drawable.ic_stop
        isStreaming -> R.drawable.ic_stop_disable
        enabled -> R.drawable.ic_play
        else -> R.drawable.ic_play_disable
    }
    views.setImageViewResource(R.id.button_start_record, icon)
    views.setViewVisibility(R.id.button_start_record, if (isVisible) View.VISIBLE else View.GONE)
    views.setBoolean(R.id.button_start_record, "setEnabled", enabled)
}
