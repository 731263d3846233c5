/*
 * Keeps a live, sorted list of receivers found on the local network and publishes it, together
 * with a Wi-Fi/Ethernet availability flag, as state flows. startDiscovery registers a
 * default-network callback and calls refresh. Refresh clears old results, re-probes saved
 * favorites, and starts the library's scan and LAN-domain probe on separate one-at-a-time IO
 * dispatchers; each network reconnect repeats this while discovery is active. Records from the
 * scan observer or from favorite probes pass a feature filter and are stored under lock, keyed by
 * name and IP. Every change calls publish, and favorites are persisted as JSON in settings.
 */
package com.melvonex.garvodex.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.melvonex.garvodex.models.DeviceId
import com.melvonex.garvodex.models.RxDevice
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.NetworkInterface
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import nss.model.BelongingsScanObserver
import nss.model.PMSystem
import nss.translator.PMPlayer.BelongingsRecord
import nss.translator.PMPlayer.PMPlayerAndroid
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DiscoveryRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val settings: SettingsRepository,
) {
    private companion object {
        private const val TAG = "DiscoveryRepository"

        private const val KEY_NAME = "DeviceName"

        private const val KEY_IP = "IpAddress"
        private const val LOGIN_PORT = 6618

        /**
         * Bit of m_Attr that toRxDevice turns into supportsReverseControl.
         */
        private const val REVERSE_CONTROL_BIT = 0x20
    }
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val probeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Each of these two views runs its tasks one at a time, so scan start and stop calls never
     * overlap each other, while a slow LAN probe cannot hold up the scan.
     */
    private val scanDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val lanProbeDispatcher = Dispatchers.IO.limitedParallelism(1)

    private val pmSystem: PMSystem
        get() = PMSystem.GetDefaultPMSystem()
    /**
     * Guards discovered and favorites; publish reads both and is only called while this lock is
     * held.
     */
    private val lock = Any()
    private val discovered = LinkedHashMap<DeviceId, BelongingsRecord>()
    private val favorites = mutableListOf<DeviceId>()
    private val _devices = MutableStateFlow<List<RxDevice>>(emptyList())
    val devices = _devices.asStateFlow()
    private val _isNetworkAvailable = MutableStateFlow(isLocalNetworkConnected())
    val isNetworkAvailable = _isNetworkAvailable.asStateFlow()
    /**
     * Written by startDiscovery and stopDiscovery, and read by network callback coroutines on the
     * main dispatcher.
     */
    @Volatile
    private var active = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Only additions are handled, so an entry leaves discovered only through clear, never through
     * a removal event.
     */
    private val scanObserver = object : BelongingsScanObserver {
        override fun OnScanEvent(status: Int) = Unit

        override fun addDiscoverBelongingRecord(record: BelongingsRecord) {
            onRecordDiscovered(record)
        }

        override fun delDiscoverBelongingRecord(record: BelongingsRecord) = Unit
    }
    init {
        favorites += readFavorites()
        // The getter fetches the default PMSystem on every use; the observer is installed on that
        // shared instance.
        pmSystem.m_BelongingsScanObserver = scanObserver
    }
    fun startDiscovery() {
        if (active) return
        active = true
        registerNetworkCallback()
        refresh()
    }
    fun stopDiscovery() {
        if (!active) return
        active = false
        unregisterNetworkCallback()
        // Stops are queued asynchronously, so this returns before the library has actually
        // stopped.
        probeScope.launch(scanDispatcher) {
            pmSystem.StopScanBelongings()
        }
        probeScope.launch(lanProbeDispatcher) {
            pmSystem.StopProbeLanDomain()
        }
    }

    fun clear() {
        synchronized(lock) {
            discovered.clear()
            publish()
        }
    }

    fun setFavorite(device: RxDevice, favorite: Boolean) {
        synchronized(lock) {
            // Removing first prevents duplicates and moves a re-favorited id to the end of the
            // list; writeFavorites takes the lock itself, so it runs outside this block.
            favorites -= device.id
            if (favorite) {
                favorites += device.id
            }
            publish()
        }
        writeFavorites()
    }

    fun addFavorite(id: DeviceId) {
        synchronized(lock) {
            // Returning from inside synchronized leaves the whole function and also skips
            // writeFavorites.
            if (favorites.contains(id)) {
                return
            }
            favorites += id
            publish()
        }
        writeFavorites()
    }
    
    fun record(id: DeviceId): BelongingsRecord? = synchronized(lock) {
        discovered[id]
    }
    
    /**
     * Direct probe of one address with a login code: returns the record only when ProbeBelonging
     * reports true, otherwise null, and does not add it to discovered.
     */
    suspend fun probe(ip: String, loginCode: String): BelongingsRecord? = withContext(
        Dispatchers.IO
    ) {
        val record = createRecord(ip, loginCode)
        record.takeIf { pmSystem.ProbeBelonging(record) }
    }

    private fun refresh() {
        // Clearing before anything else removes devices seen on the previous network.
        clear()
        restoreFavorites()
        probeScope.launch(scanDispatcher) {
            pmSystem.StartScanBelongings()
        }
        probeScope.launch(lanProbeDispatcher) {
            startLanProbe()
        }
        _isNetworkAvailable.value = isLocalNetworkConnected()
    }

    private fun startLanProbe() {
        // One interface with a prefix such as /20 (20 % 8 = 4) is enough to skip the LAN probe;
        // /24 or /16 pass.
        val unsafePrefixes = unsafePrefixInterfaces()
        if (unsafePrefixes.isNotEmpty()) {
            Log.w(
                TAG,
                "skip LAN direct probe, prefix length not a multiple of 8: $unsafePrefixes",
            )
            return
        }
        pmSystem.StartProbeLanDomain()
    }

    /**
     * Enumeration failures yield an empty list, which lets the LAN probe proceed.
     */
    private fun unsafePrefixInterfaces(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().flatMap { intf ->
            intf.interfaceAddresses.filter { address ->
                address.networkPrefixLength % 8 != 0
            }.map { address ->
                "${intf.name} ${address.address?.hostAddress}/${address.networkPrefixLength}"
            }
        }
    }.getOrDefault(emptyList())

    private fun restoreFavorites() {
        // Copies the ids under lock, then probes each favorite concurrently with an empty login
        // code.
        synchronized(lock) { favorites.toList() }.forEach { id ->
            probeScope.launch {
                val record = createRecord(id.ip, "")
                val exists = pmSystem.ProbeBelonging(record)
                if (exists) {
                    onRecordDiscovered(record)
                }
                Log.d(TAG, "favorite restore exist($exists): ${id.name} IP: ${id.ip}")
            }
        }
    }

    private fun onRecordDiscovered(record: BelongingsRecord) {
        val supportedFeatures = record.m_SupportedFeatures()
        val commWay = record.m_CommWay()
        // A record with a nonzero comm way is dropped unless bit 0 of its features is set; e.g.
        // comm way 1 with features 2 is rejected, while comm way 0 with features 2 is kept.
        if (commWay != 0 && (supportedFeatures and 1) != 1) {
            return
        }
        // Zero or negative feature values are never listed.
        if (supportedFeatures <= 0) {
            return
        }

        // Features 2 or 3 request feature 2; any other positive value, such as 1 or 5, requests 1.
        record.setM_WantedFeature(if (supportedFeatures == 2 || supportedFeatures == 3) 2 else 1)
        val id = DeviceId(name = record.m_Name(), ip = record.m_Address())

        synchronized(lock) {
            val existed = discovered[id]
            // A repeat with unchanged attributes is ignored; changed attributes replace the
            // record. Remove-then-put also moves the key to the end of insertion order.
            if (existed != null && existed.m_Attr() == record.m_Attr()) {
                return
            }
            discovered.remove(id)
            discovered[id] = record
            publish()
        }
        Log.d(TAG, "addDiscoverBelongingRecord ${id.name} ,${id.ip}")
    }

    private fun publish() {
        val favoriteSet = favorites.toSet()
        // Favorites sort first, then names ascending, so map order never affects the output.
        _devices.value = discovered.values.map { record ->
            record.toRxDevice(favoriteSet)
        }.sortedWith(
            compareByDescending<RxDevice> { it.isFavorite }.thenBy { it.name },
        )
    }

    private fun BelongingsRecord.toRxDevice(favorites: Set<DeviceId>): RxDevice {
        val id = DeviceId(name = m_Name(), ip = m_Address())
        return RxDevice(
            name = id.name,
            ip = id.ip,
            needsLoginCode = needsLoginCode,
            supportsReverseControl = (m_Attr() and REVERSE_CONTROL_BIT) != 0,
            isFavorite = id in favorites,
        )
    }

    /**
     * Builds a record for a direct probe on the fixed login port; comm way 0 lets it pass the
     * first filter in onRecordDiscovered.
     */
    private fun createRecord(ip: String, loginCode: String): BelongingsRecord {
        return BelongingsRecord().apply {
            setM_bValid(true)
            setM_Password(loginCode)
            setM_OwnerID(PMPlayerAndroid.getDeviceRepresentName())
            setM_Address(ip)
            setM_Port(LOGIN_PORT)
            setM_MAC("")
            setM_DiscoveringState(1)
            setM_CommWay(0)
        }
    }

    /**
     * Any parse failure yields no favorites.
     */
    private fun readFavorites(): List<DeviceId> = runCatching {
        val encoded = settings.favorites
        val array = JSONArray(encoded)
        buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    DeviceId(
                        name = item.getString(KEY_NAME),
                        ip = item.getString(KEY_IP),
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())

    private fun writeFavorites() {
        val json = synchronized(lock) {
            // With no favorites an empty string is stored instead of a JSON array; readFavorites
            // then falls back to an empty list.
            if (favorites.isEmpty()) {
                ""
            } else {
                JSONArray().apply {
                    favorites.forEach { id ->
                        put(
                            JSONObject()
                                .put(KEY_NAME, id.name)
                                .put(KEY_IP, id.ip)
                        )
                    }
                }.toString()
            }
        }
        settings.favorites = json
    }

    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Refreshes only while discovery is active, so a late callback after stopDiscovery
            // does nothing.
            override fun onAvailable(network: Network) {
                mainScope.launch {
                    if (active) {
                        refresh()
                    }
                }
            }

            // Clears results even when discovery is inactive.
            override fun onLost(network: Network) {
                mainScope.launch {
                    clear()
                    _isNetworkAvailable.value = isLocalNetworkConnected()
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                mainScope.launch {
                    _isNetworkAvailable.value = isLocalNetworkConnected()
                }
            }
        }
        // A default-network callback, so it reports changes only to the system's current default
        // network.
        connectivity.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        networkCallback = null
        // Failures while unregistering are ignored; networkCallback is already null, so the next
        // start registers again.
        runCatching {
            connectivity.unregisterNetworkCallback(callback)
        }
    }

    private fun isLocalNetworkConnected(): Boolean {
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        // Only Wi-Fi or Ethernet count as local; for example, a cellular-only default network
        // returns false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}

/**
 * True when bit 0 of the record's attribute flags is clear; such a receiver is treated as needing a Login Code.
 */
val BelongingsRecord.needsLoginCode: Boolean get() = m_Attr() and 0x01 == 0
