package com.melvonex.garvodex

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the app as Android does (GarvoDexApplication, then MainActivity created, started and
 * resumed), on a phone whose active network is Wi-Fi unless told otherwise, and leaves it running:
 * finishing MainActivity ends the whole process (its onDestroy), which here would end the test JVM.
 */
fun launchApp(onWifi: Boolean = true): MainActivity {
    if (onWifi) setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Gives the phone's active network the transport given (Robolectric's default is a mobile one). */
fun setActiveNetwork(transport: Int) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(transport)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
