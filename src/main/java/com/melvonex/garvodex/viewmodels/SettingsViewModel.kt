package com.melvonex.garvodex.viewmodels

import androidx.lifecycle.ViewModel
import com.melvonex.garvodex.models.MirrorState
import com.melvonex.garvodex.models.SessionState
import com.melvonex.garvodex.repository.CastRepository
import com.melvonex.garvodex.repository.DeviceInfoRepository
import com.melvonex.garvodex.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * deviceIp and version are read once when the view model is built, so a later address change is
 * not reflected.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settings: SettingsRepository,
    private val cast: CastRepository,
    deviceInfo: DeviceInfoRepository,
) : ViewModel() {

    /** Our local IP, or UNKNOWN_IP when none is available. */
    val deviceIp: String = deviceInfo.localIpAddress() ?: UNKNOWN_IP

    /** App version name. */
    val version: String = deviceInfo.versionName

    val deviceName: StateFlow<String> = settings.deviceName

    /** Persist a new advertised name. */
    fun setDeviceName(name: String) = settings.setDeviceName(name)

    /** Persist the audio toggle. */
    fun setAudioOn(on: Boolean) = settings.setAudioOn(on)

    /**
     * Handle a hardware volume-key press. We only intercept during a live mirror
     * with audio on, so the normal system volume still works otherwise. Returns
     * whether we handled it.
     */
    fun onVolumeKey(direction: Int): Boolean {
        // A session that is not Connected gives null here, which never equals Mirroring, so any
        // other state counts as not mirroring.
        val mirroring = (cast.session.value as? SessionState.Connected)?.mirror ==
            MirrorState.Mirroring
        if (mirroring && settings.audioOn) {
            // Direction is passed through unchanged.
            settings.stepCastVolume(direction)
            return true
        }
        return false
    }

    private companion object {
        const val UNKNOWN_IP = "-"
    }
}
