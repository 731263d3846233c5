package com.melvonex.garvodex.models

/**
 * Discrete mirror lifecycle events.
 *
 * The `*Failed(code)` variants carry the error code.
 */
sealed interface CastEvent {
    data object MirrorStarted : CastEvent

    data object MirrorStopped : CastEvent

    /**
     * Two failures with the same code compare equal.
     */
    data class MirrorStartFailed(val code: Int) : CastEvent

    data class MirrorStopFailed(val code: Int) : CastEvent

    data object ProjectionLost : CastEvent
}
