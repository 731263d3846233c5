/*
 * Closed set of three remote desktop events: disconnection, failed start and mirroring started.
 */
package com.melvonex.garvodex.viewmodels

sealed interface RemoteDesktopEvent {
    data object Disconnected : RemoteDesktopEvent
    data object StartFailed : RemoteDesktopEvent
    data object MirrorStarted : RemoteDesktopEvent
}
