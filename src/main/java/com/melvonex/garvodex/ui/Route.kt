/*
 * Collects the string keys naming each navigation destination as compile-time constants, each
 * value unique.
 */
package com.melvonex.garvodex.ui

/** Navigation route names. */
object Route {
    const val LAUNCH = "launch"
    const val DASHBOARD = "dashboard"
    const val DEVICES = "devices"
    const val REMOTE_DESKTOP = "remote_desktop"
    const val QR_SCANNER = "qr_scanner"
    const val SETTINGS = "settings"
    const val HELP = "help"
}
