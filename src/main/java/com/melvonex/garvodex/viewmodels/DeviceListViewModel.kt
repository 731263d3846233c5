package com.melvonex.garvodex.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvonex.garvodex.models.AddressProbeResult
import com.melvonex.garvodex.models.DeviceId
import com.melvonex.garvodex.models.LoginResult
import com.melvonex.garvodex.models.RxDevice
import com.melvonex.garvodex.repository.CastRepository
import com.melvonex.garvodex.repository.DiscoveryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

@HiltViewModel
class DeviceListViewModel @Inject constructor(
    private val discovery: DiscoveryRepository,
    private val cast: CastRepository,
) : ViewModel() {

    val devices: StateFlow<List<RxDevice>> = discovery.devices
    val isNetworkAvailable: StateFlow<Boolean> = discovery.isNetworkAvailable

    /**
     * BUFFERED keeps events sent while no collector is active, and send suspends once the buffer
     * is full. receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<DeviceListEvent>(Channel.BUFFERED)
    val events: Flow<DeviceListEvent> = _events.receiveAsFlow()

    /**
     * The in-flight login check (manual connect, device tap, QR login).
     * A new request is dropped while this job is still active.
     */
    private var loginJob: Job? = null

    fun startDiscovery() = discovery.startDiscovery()
    fun stopDiscovery() = discovery.stopDiscovery()
    fun setFavorite(device: RxDevice, favorite: Boolean) = discovery.setFavorite(device, favorite)

    /** Login to a discovered device. */
    fun login(device: RxDevice, loginCode: String) {
        launchLogin(device.ip, fromQrCode = false) { cast.login(device, loginCode) }
    }

    /**
     * Probe-and-connect to a host given by address. If a login code is
     * required this resolves to RequestLoginCode; otherwise it connects with
     * an empty code.
     */
    fun connectByAddress(ip: String) {
        // This uses the same loginJob guard as launchLogin, so a probe and a login never overlap.
        // A request made meanwhile is dropped without sending any event.
        if (loginJob?.isActive == true) return
        loginJob = viewModelScope.launch {
            val event = when (val found = cast.probeAddress(ip)) {
                // Probe failures always report fromQrCode as false.
                AddressProbeResult.InvalidAddress -> DeviceListEvent.InvalidAddress(ip, false)
                AddressProbeResult.DeviceNotFound -> DeviceListEvent.DeviceNotFound(ip, false)
                is AddressProbeResult.Found ->
                    if (found.needsLoginCode) {
                        DeviceListEvent.RequestLoginCode(found.device)
                    } else {
                        // No code needed: complete with an empty login code.
                        toEvent(cast.loginProbed(found.device, ""), ip, false)
                    }
            }
            _events.send(event)
        }
    }

    /** Completes a connect by address after a login code was entered. */
    fun loginByAddress(device: DeviceId, loginCode: String) {
        launchLogin(device.ip, fromQrCode = false) {
            cast.loginProbed(device, loginCode)
        }
    }

    /** Completes a connect from a scanned QR login code. */
    fun loginByQrCode(ip: String, loginCode: String) {
        launchLogin(ip, fromQrCode = true) {
            cast.loginByAddress(ip, loginCode, true)
        }
    }

    // ---- internal ----

    /** Drops the request while a login check is already in flight. */
    private fun launchLogin(
        ip: String,
        fromQrCode: Boolean,
        login: suspend () -> LoginResult,
    ) {
        if (loginJob?.isActive == true) return
        loginJob = viewModelScope.launch {
            // ip and fromQrCode only affect the InvalidAddress and DeviceNotFound events.
            val event = toEvent(login(), ip, fromQrCode)
            _events.send(event)
        }
    }

    /**
     * Because this when is an expression, any new LoginResult case must be mapped here before the
     * code compiles.
     */
    private fun toEvent(
        result: LoginResult,
        ip: String,
        fromQrCode: Boolean,
    ) = when (result) {
        LoginResult.Success ->
            DeviceListEvent.OpenDashboard
        is LoginResult.Failed ->
            DeviceListEvent.LoginFailed(result.code)
        LoginResult.InvalidAddress ->
            DeviceListEvent.InvalidAddress(ip, fromQrCode)
        LoginResult.DeviceNotFound ->
            DeviceListEvent.DeviceNotFound(ip, fromQrCode)
    }
}
