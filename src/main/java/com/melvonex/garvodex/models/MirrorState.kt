package com.melvonex.garvodex.models

/**
 * Lifecycle state of screen mirroring.
 */
enum class MirrorState {
    /**
     * Reordering these constants changes their ordinal values.
     */
    Idle,
    Starting,
    Mirroring,
    Stopping,
    Suspended,
}
