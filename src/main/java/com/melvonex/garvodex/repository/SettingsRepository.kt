package com.melvonex.garvodex.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import nss.translator.PMDesktop.SoundManager
import nss.translator.PMPlayer.PMPlayerAndroid

/**
 * The settings the app layer reads and changes, kept in [AppPreferences]. Changes are pushed on to
 * the engine: the cast volume is the capture gain of the sound manager, and the device name is the
 * name the engine reports and logs in with.
 */
@Singleton
class SettingsRepository @Inject constructor(
    private val preferences: AppPreferences,
) {

    val encoderType: Int
        get() = preferences.encoderType

    val audioOn: Boolean
        get() = preferences.audioOn

    /** The favourite receivers as a JSON list; written through on every change. */
    var favorites: String?
        get() = preferences.favorites
        set(value) {
            preferences.favorites = value
            preferences.save()
        }

    private val _castVolume = MutableStateFlow(preferences.castVolume.coerceIn(0f, 1f))
    val castVolume: StateFlow<Float> = _castVolume.asStateFlow()

    private val _deviceName =
        MutableStateFlow(preferences.deviceName ?: PMPlayerAndroid.getDeviceRepresentName())
    val deviceName: StateFlow<String> = _deviceName.asStateFlow()

    init {
        // The stored volume and name are applied at once, so the first capture and the first
        // login already use them.
        SoundManager.SetCaptureGain(_castVolume.value)
        preferences.deviceName?.let { pushDeviceName(it) }
    }

    fun setAudioOn(on: Boolean) {
        preferences.audioOn = on
        preferences.save()
    }

    /** Sets the cast volume, clamped to 0..1, as the capture gain and stores it. */
    fun setCastVolume(volume: Float) {
        val clamped = volume.coerceIn(0f, 1f)
        SoundManager.SetCaptureGain(clamped)
        preferences.castVolume = clamped
        preferences.saveCastVolume()
        _castVolume.value = clamped
    }

    /** Raises (direction > 0) or lowers (direction < 0) the cast volume by one step. */
    fun stepCastVolume(direction: Int) {
        setCastVolume(_castVolume.value + direction * CAST_VOLUME_STEP)
    }

    /** Stores the name and hands it to the engine, which logs in under it from now on. */
    fun setDeviceName(name: String) {
        preferences.deviceName = name
        preferences.save()
        pushDeviceName(name)
        _deviceName.value = name
    }

    private fun pushDeviceName(name: String) {
        // SetDeviceName keeps the name before it tells the native side, so a missing native module
        // only loses the host name update.
        runCatching { PMPlayerAndroid.SetDeviceName(name) }
            .onFailure { Log.w(TAG, "SetDeviceName failed: $it") }
    }

    private companion object {
        const val TAG = "SettingsRepository"
        const val CAST_VOLUME_STEP = 0.1f
    }
}
