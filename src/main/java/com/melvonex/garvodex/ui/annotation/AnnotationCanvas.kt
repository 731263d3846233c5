package com.melvonex.garvodex.ui.annotation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

/**
 * Transparent pointer layer that draws [state]'s shapes and, when an eraser cursor is set,
 * a circle showing the eraser's footprint.
 *
 * Reads [AnnotationState.revision] inside the draw block so the canvas redraws after each
 * committed change; keep the draw body to a single `nativeCanvas.draw(...)` call plus the cursor.
 */
@Composable
fun AnnotationCanvas(state: AnnotationState, modifier: Modifier = Modifier) {
    // Ends any stroke still in progress when the canvas leaves composition or gets a new state.
    DisposableEffect(state) { onDispose { state.endLocalStroke() } }

    Canvas(
        modifier = modifier
            .onSizeChanged { state.resize(it.width, it.height) }
            .pointerInput(state) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consumed so parent gesture handlers don't also act on this touch.
                    down.consume()
                    var lastX = down.position.x
                    var lastY = down.position.y
                    state.onDown(lastX, lastY, down.uptimeMillis)

                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first pointer of the gesture is tracked; other fingers are
                        // ignored.
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change == null) {
                            // The tracked pointer vanished; finish the stroke at its last position.
                            state.onUp(lastX, lastY)
                            break
                        }

                        // Ignores consumption so the stroke still finishes if another handler
                        // consumed the up.
                        if (change.changedToUpIgnoreConsumed()) {
                            change.consume()
                            state.onUp(change.position.x, change.position.y)
                            break
                        }
                        if (change.positionChanged()) {
                            // Batched samples are replayed in order so fast strokes keep every
                            // intermediate point.
                            for (historical in change.historical) {
                                state.onMove(historical.position.x, historical.position.y, historical.uptimeMillis)
                            }
                            lastX = change.position.x
                            lastY = change.position.y
                            state.onMove(lastX, lastY, change.uptimeMillis)
                            // Committed once per event, after all of its samples.
                            state.commitMoves()
                        }
                        change.consume()
                    }
                }
            },
    ) {
        // Read only so this draw block re-runs after every committed state change.
        @Suppress("UNUSED_VARIABLE")
        val _revision = state.revision
        state.draw(drawContext.canvas.nativeCanvas)

        state.eraserCursor?.let { (cx, cy) ->
            val eraserRadius = state.eraserRadius
            drawCircle(color = ERASER_FILL, radius = eraserRadius, center = Offset(cx, cy))
            // Light outer ring, with a dark ring drawn just inside it.
            drawCircle(
                color = ERASER_OUTER_RING,
                radius = eraserRadius + ERASER_RING_WIDTH.toPx(),
                center = Offset(cx, cy),
                style = Stroke(width = ERASER_RING_WIDTH.toPx()),
            )
            // Both rings use the same width, and their radii differ by one width, so they touch
            // without overlapping. With 1.5dp, the dark ring spans r±0.75dp and the light ring
            // spans r+0.75dp to r+2.25dp.
            drawCircle(
                color = ERASER_RING,
                radius = eraserRadius,
                center = Offset(cx, cy),
                style = Stroke(width = ERASER_RING_WIDTH.toPx()),
            )
        }
    }
}

private val ERASER_FILL = Color.White.copy(alpha = 0.35f)
private val ERASER_RING = Color(0xFF404040)
private val ERASER_OUTER_RING = Color(0xFFFFFFFF)
private val ERASER_RING_WIDTH = 1.5.dp
