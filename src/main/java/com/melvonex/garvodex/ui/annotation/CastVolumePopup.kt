package com.melvonex.garvodex.ui.annotation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melvonex.garvodex.R

private val TRACK_COLOR = Color(0xFFDDDDDD)
private val THUMB_RADIUS = 9.dp
/**
 * Round caps add half the stroke past each end, which stays inside the thumb-radius margin at top
 * and bottom.
 */
private val TRACK_WIDTH = 6.dp

/**
 * The on-screen volume slider: a white rounded panel holding a tall
 * vertical track with an accent-colored fill and a round thumb.
 *
 * The whole bar is a dragging handle. Every y inside it maps back to volume
 * as if the thumb sat on the track, so the level can be scrubbed by sweeping
 * the panel straight up or down.
 */
@Composable
fun CastVolumePopup(
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // Touches in the 12dp vertical padding fall outside the canvas and do not change the volume.
    Box(
        modifier = modifier
            .size(width, height)
            .shadow(paletteElevation, paletteShape)
            .background(Color.White, paletteShape)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        VerticalVolumeBar(
            volume = volume,
            onVolumeChange = onVolumeChange,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
private fun VerticalVolumeBar(
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = colorResource(R.color.garvodex_orange)

    // read the callback through rememberUpdatedState so the gesture handler,
    // keyed on Unit, always calls the latest one without restarting a drag
    val setVolume by rememberUpdatedState(onVolumeChange)

    Canvas(
        modifier = modifier
            .pointerInput(Unit) {
                val thumbRadiusPx = THUMB_RADIUS.toPx()

                // the thumb travels from the top radius to the point that keeps it whole
                fun valueAt(y: Float): Float {
                    val top = thumbRadiusPx
                    // Inverse of the thumb position drawn below: track runs from radius to height
                    // minus radius, top is 1. With height 200px and radius 20px, y=100 gives 1 -
                    // 80/160 = 0.5; y above 20 clamps to 1, below 180 to 0.
                    return 1f - ((y - top) / (size.height - top * 2)).coerceIn(0f, 1f)
                }

                awaitEachGesture {
                    // Take the press even if something else already consumed it, so the bar always
                    // starts a drag.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A tap alone jumps the volume to the touched point.
                    setVolume(valueAt(down.position.y))
                    down.consume()

                    // Only the first pointer is followed; the loop ends when it lifts or its
                    // change is no longer reported.
                    do {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                            ?: break
                        // Skip events without movement so the callback fires only on real position
                        // changes.
                        if (change.pressed && change.positionChanged()) {
                            setVolume(valueAt(change.position.y))
                            change.consume()
                        }
                    } while (change.pressed)
                }
            },
        onDraw = {
            val thumbRadiusPx = THUMB_RADIUS.toPx()
            val strokePx = TRACK_WIDTH.toPx()
            val centerX = this.size.width / 2
            val bottomY = this.size.height - thumbRadiusPx
            val topY = thumbRadiusPx
            val thumbY = bottomY - (bottomY - topY) * volume.coerceIn(0f, 1f)

            drawLine(
                color = TRACK_COLOR,
                start = Offset(centerX, topY),
                end = Offset(centerX, bottomY),
                strokeWidth = strokePx,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = accent,
                start = Offset(centerX, thumbY),
                end = Offset(centerX, bottomY),
                strokeWidth = strokePx,
                cap = StrokeCap.Round,
            )
            drawCircle(
                color = accent,
                radius = thumbRadiusPx,
                center = Offset(centerX, thumbY),
            )
        },
    )
}
