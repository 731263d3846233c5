/*
 * Closed set of connection session states; only Connected carries a device, mirror state and
 * moderation flag.
 */
package com.melvonex.garvodex.models

sealed interface SessionState {
    data object Disconnected : SessionState
    data class Connecting(val target: String) : SessionState
    data class Connected(
        val device: DeviceId,
        val mirror: MirrorState,
        val isModerated: Boolean,
    ) : SessionState
    data object Disconnecting : SessionState
}
