/*
 * Loads and persists app settings in a SharedPreferences file named by the config parser's Product
 * entry. load must run before save, saveCastVolume or remoteControlGuideAnswered, because
 * preferences is lateinit and is only assigned there. Defaults come from the CustomerPreSet
 * section. Stored values replace them only once the auto-save key exists, and the encoder type and
 * audio flag are restored only when auto-save is on. save then writes or removes the
 * auto-save-governed keys to match autoSave.
 */
package com.melvonex.garvodex.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import nss.model.AppSetting
import nss.model.ConfigXMLParser
import nss.translator.PMPlayer.PMPlayerAndroid
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppPreferences @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    private val modelSetting = AppSetting.GetDefaultSetting()
    private lateinit var preferences: SharedPreferences

    var deviceName: String? = null
    var favorites: String? = null
    var autoSave: Boolean = false
        private set
    var autoPlay: Boolean = false
        private set
    var audioOn: Boolean = false
    var encoderType: Int = 0
    var castVolume: Float = DEFAULT_CAST_VOLUME

    fun load(parser: ConfigXMLParser) {
        // Uses DEFAULT_PREFERENCE_NAME when the functions section or its Product entry is missing.
        val preferenceName =
            parser.GetSection("functions", "Information")?.get("Product")
                ?: DEFAULT_PREFERENCE_NAME
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

        AppSetting.LoadSetting(modelSetting, context, parser)

        // Cast volume is restored on every load, even on first run or with auto-save off,
        // defaulting to 1.0.
        castVolume = preferences.getFloat(KEY_CAST_VOLUME, DEFAULT_CAST_VOLUME)

        val customerPreSet =
            parser.GetSection("functions", "CustomerPreSet") ?: mapOf()
        // autoSave is always reset from the preset, to false when the key is absent, whereas the
        // following presets only overwrite their fields when the key is present.
        autoSave = customerPreSet["AutoSaveEnable"] == "1"
        customerPreSet["AutoPlayEnable"]?.let { autoPlay = it == "1" }
        customerPreSet["AudioOn"]?.let { audioOn = it == "1" }
        // toInt throws NumberFormatException if the preset value is not a plain integer.
        customerPreSet["EncoderType"]?.let { encoderType = it.toInt() }

        // First run: only store the preset auto-save flag
        if (!preferences.contains(KEY_AUTO_SAVE)) {
            // commit writes synchronously, so the key exists before returning and the next load
            // takes the stored path; on this run deviceName and favorites stay null.
            val editor = preferences.edit()
            editor.putBoolean(KEY_AUTO_SAVE, autoSave)
            editor.commit()
            return
        }

        // Stored name wins; PMPlayerAndroid.getDeviceRepresentName() is used only when none was
        // saved.
        deviceName = preferences.getString(KEY_DEVICE_NAME, PMPlayerAndroid.getDeviceRepresentName())
        autoSave = preferences.getBoolean(KEY_AUTO_SAVE, false)
        favorites = preferences.getString(KEY_FAVORITES, null)

        // With auto-save off, the preset encoder type and audio flag stay in effect.
        if (!autoSave) return

        // The contains check keeps the preset encoder type when none has been stored yet.
        if (preferences.contains(KEY_ENCODER_TYPE)) {
            encoderType = preferences.getInt(KEY_ENCODER_TYPE, 0)
        }
        audioOn = preferences.getBoolean(KEY_AUDIO_ON, false)
    }

    fun save() {
        val editor = preferences.edit()
        if (autoSave) {
            editor.putBoolean(KEY_AUTO_PLAY, autoPlay)
            editor.putInt(KEY_ENCODER_TYPE, encoderType)
            editor.putBoolean(KEY_AUDIO_ON, audioOn)
            editor.putString(KEY_DEVICE_NAME, deviceName)
            editor.putString(KEY_FAVORITES, favorites)
        } else {
            editor.remove(KEY_AUTO_PLAY)
            editor.remove(KEY_ENCODER_TYPE)
            editor.remove(KEY_AUDIO_ON)
        }
        editor.putBoolean(KEY_AUTO_SAVE, autoSave)
        editor.commit()
        Log.d(TAG, "SaveSetting")
    }

    fun saveCastVolume() {
        val editor = preferences.edit()
        editor.putFloat(KEY_CAST_VOLUME, castVolume)
        // apply writes asynchronously, unlike the commit used by load and save.
        editor.apply()
    }

    /**
     * Not cached: every read and write goes straight to preferences, so load must have run first.
     */
    var remoteControlGuideAnswered: Boolean
        get() = preferences.getBoolean(KEY_REMOTE_CONTROL_GUIDE_ANSWERED, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(KEY_REMOTE_CONTROL_GUIDE_ANSWERED, value)
            editor.apply()
        }

    private companion object {
        const val TAG = "AppSetting"

        const val DEFAULT_PREFERENCE_NAME = "nScreenShare"

        const val DEFAULT_CAST_VOLUME = 1.0f

        const val KEY_CAST_VOLUME = "CastVolume"
        const val KEY_AUTO_PLAY = "AutoPlay"
        const val KEY_ENCODER_TYPE = "EncoderType"
        const val KEY_AUDIO_ON = "AudioOn"
        const val KEY_DEVICE_NAME = "DeviceName"
        const val KEY_AUTO_SAVE = "AutoSave"
        const val KEY_FAVORITES = "RxFavoriteList"
        const val KEY_REMOTE_CONTROL_GUIDE_ANSWERED = "RemoteControlGuideAnswered"
    }
}
