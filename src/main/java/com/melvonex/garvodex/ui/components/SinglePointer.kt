package com.melvonex.garvodex.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Ignore any extra pointer events by consuming them in the Initial phase.
 * Keeps only the very first finger that went down.
 */
fun Modifier.singlePointer(): Modifier = pointerInput(Unit) {
    // Each gesture ends when every finger lifts, so the primary finger is chosen again per
    // gesture.
    awaitEachGesture {
        // Track the first finger down (Initial ensures we see it first)
        val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

        while (true) {
            // The Initial pass reaches this parent before descendants, so consumed changes are
            // already marked when they see them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Consume any non-primary fingers so child gesture detectors
            // never see them.
            event.changes.forEach { change ->
                if (change.id != first.id) change.consume()
            }
            // Exit when no pointer is pressed anymore so the next tap can start fresh.
            if (event.changes.none { it.pressed }) break
        }
    }
}
