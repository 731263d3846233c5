package com.melvonex.garvodex.models

/**
 * Identity of a device. Equality is by (name, ip).
 */
data class DeviceId(val name: String, val ip: String)
