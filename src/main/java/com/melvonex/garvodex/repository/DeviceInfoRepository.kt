/*
 * Reports device details from the application context: the active network's first non-loopback
 * IPv4 address and the app's version name.
 */
package com.melvonex.garvodex.repository

import android.content.Context
import android.net.ConnectivityManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.Inet4Address
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceInfoRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Returns null when connectivity service or link properties are unavailable or no non-loopback
     * IPv4 address exists; IPv6 addresses are skipped.
     */
    fun localIpAddress(): String? {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork) ?: return null
        return linkProperties.linkAddresses
            .map { it.address }
            .firstOrNull { address ->
                address is Inet4Address && !address.isLoopbackAddress
            }
            ?.hostAddress
    }

    /**
     * Looked up once on first access; yields an empty string if the package lookup throws or
     * versionName is null.
     */
    val versionName: String by lazy {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull()
            .orEmpty()
    }
}
