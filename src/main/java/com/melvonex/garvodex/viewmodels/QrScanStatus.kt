package com.melvonex.garvodex.viewmodels

/** Result of a QR scan. */
sealed interface QrScanStatus {
    /** A well-formed login code was read. */
    data class LoginCode(val ip: String, val loginCode: String) : QrScanStatus

    /** A QR was read but its content is not a login code. */
    data class NotLoginCode(val raw: String) : QrScanStatus

    /** Still looking for a QR code. */
    data object Scanning : QrScanStatus
}
