package com.melvonex.garvodex.models

/**
 * Outcome of probing a typed address. [Found] carries the discovered [device]
 * and whether it needs a login code.
 */
sealed interface AddressProbeResult {
    /**
     * As a data class, Found compares equal only when both device and flag match.
     */
    data class Found(val device: DeviceId, val needsLoginCode: Boolean) : AddressProbeResult

    data object InvalidAddress : AddressProbeResult

    data object DeviceNotFound : AddressProbeResult
}
