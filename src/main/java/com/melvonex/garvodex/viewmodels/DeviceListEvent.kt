/*
 * Declares a closed set of device-list events: four data classes carrying a device, an ip or a
 * code, plus the payload-free OpenDashboard.
 */
package com.melvonex.garvodex.viewmodels

import com.melvonex.garvodex.models.DeviceId

sealed interface DeviceListEvent {
    data class RequestLoginCode(val device: DeviceId) : DeviceListEvent
    /**
     * InvalidAddress and DeviceNotFound both carry the raw ip string and a fromQrCode flag.
     */
    data class InvalidAddress(val ip: String, val fromQrCode: Boolean) : DeviceListEvent
    data class DeviceNotFound(val ip: String, val fromQrCode: Boolean) : DeviceListEvent
    data object OpenDashboard : DeviceListEvent
    data class LoginFailed(val code: Int) : DeviceListEvent
}
