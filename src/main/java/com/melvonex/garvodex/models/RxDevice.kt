/*
 * Describes one device by name, address and three capability flags.
 */
package com.melvonex.garvodex.models

/**
 * A discovered or saved device.
 */
data class RxDevice(
    val name: String,
    val ip: String,
    val needsLoginCode: Boolean,
    val supportsReverseControl: Boolean,
    val isFavorite: Boolean,
) {
    /**
     * Recomputed on each read from name and ip alone, so devices differing only in flags get equal
     * ids.
     */
    val id: DeviceId get() = DeviceId(name, ip)
}
