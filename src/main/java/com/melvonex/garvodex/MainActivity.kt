/*
 * Hosts the Compose screen tree and ties the window to app state: while the activity is started it
 * collects the cast session and keeps the display awake only while connected. Hardware volume keys
 * go first to the settings view model, and its answer on key down also decides the matching key
 * up. Permission prompts wait until the nav host reports that launch has finished. The guide
 * dialog is driven by a Compose state flag that the startup checks set and that either dialog
 * button clears, with the answer persisted in preferences.
 */
package com.melvonex.garvodex

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.content.Intent
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.melvonex.garvodex.repository.AppPreferences
import com.melvonex.garvodex.repository.CastRepository
import com.melvonex.garvodex.models.SessionState
import com.melvonex.garvodex.service.RemoteControlAccess
import com.melvonex.garvodex.ui.GarvoDexNavHost
import com.melvonex.garvodex.ui.components.singlePointer
import com.melvonex.garvodex.ui.settings.RemoteControlGuideDialog
import com.melvonex.garvodex.ui.theme.GarvoDexTheme
import com.melvonex.garvodex.viewmodels.SettingsViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.system.exitProcess
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /** Whether the last volume key down was consumed for the cast session. */
    private var isHandlingCastVolume = false

    /**
     * Hilt fills these during super.onCreate, so they must not be read before that call.
     */
    @Inject lateinit var preferences: AppPreferences
    @Inject lateinit var castRepository: CastRepository
    private val settingsViewModel: SettingsViewModel by viewModels()
    /**
     * This is Compose state, so changing it recomposes the Box and shows or hides the dialog; as a
     * plain property it resets to false when the activity is recreated.
     */
    private var showRemoteControlGuide by mutableStateOf(false)

    // Runtime permissions requested at startup; the microphone result toggles audio in the settings.
    private val startupPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            grants[Manifest.permission.RECORD_AUDIO]?.let { settingsViewModel.setAudioOn(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Opt out of the system's automatic dark rendering for this window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // isForceDarkAllowed only exists from API 29, hence the version guard.
            window.decorView.isForceDarkAllowed = false
        }

        setContent {
            GarvoDexTheme {
                // Fill the screen while keeping the content clear of the system bars.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .singlePointer()
                        .systemBarsPadding()
                ) {
                    // Exit only sends the task to the back without finishing, so the exitProcess
                    // branch in onDestroy is not reached this way.
                    GarvoDexNavHost(
                        onLaunchFinished = { onLaunchFinished() },
                        onExit = { moveTaskToBack(true) }
                    )
                    // Drawn after the nav host inside the Box, so the dialog sits on top of it.
                    if (showRemoteControlGuide) {
                        RemoteControlGuideDialog(
                            onConfirm = {
                                answerRemoteControlGuide()
                                RemoteControlAccess.openSettings(this@MainActivity)
                            },
                            onDismiss = { answerRemoteControlGuide() }
                        )
                    }
                }
            }
        }

        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts on the next
            // start, so the flag is not updated while stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                castRepository.session.collect { keepScreenOn(it is SessionState.Connected) }
            }
        }
    }

    /** Keep the display awake while a cast session is connected. */
    private fun keepScreenOn(on: Boolean) {
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Route the hardware volume keys to [SettingsViewModel]; keys it consumes skip the default
     * handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys other than volume return here and leave isHandlingCastVolume untouched.
        val delta = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> 1
            KeyEvent.KEYCODE_VOLUME_DOWN -> -1
            else -> return super.dispatchKeyEvent(event)
        }
        // Key repeats also arrive as ACTION_DOWN, so each repeat asks the view model again.
        if (event.action == KeyEvent.ACTION_DOWN) {
            isHandlingCastVolume = settingsViewModel.onVolumeKey(delta)
            // The || short-circuits: default handling runs only when the view model declined the
            // key.
            return isHandlingCastVolume || super.dispatchKeyEvent(event)
        }
        // ACTION_UP reuses the last down decision, so a press is consumed or passed on as a whole:
        // if onVolumeKey(1) returned true on down, the up is consumed too; if it returned false,
        // both reach the system.
        return isHandlingCastVolume || super.dispatchKeyEvent(event)
    }

    /** Invoked from [GarvoDexNavHost] when the launch has finished. */
    private fun onLaunchFinished() {
        // Replace the launch window background with the page background.
        window.setBackgroundDrawableResource(R.color.page_bg)
        requestStartupPermissions()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only when finishing, not on a configuration change recreate; the whole process ends,
        // including anything else running in it.
        if (isFinishing) exitProcess(0)
    }

    // region Permissions
    /** Request the runtime and special permissions the app needs once launch has finished. */
    private fun requestStartupPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val needed = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            // The result callback runs only when the dialog is launched, so if every permission is
            // already granted the audio setting is left as it is.
            if (needed.any { !isGranted(it) }) startupPermissions.launch(needed.toTypedArray())
        } else {
            // Before Android Q audio is switched off.
            settingsViewModel.setAudioOn(false)
        }

        // Draw-over-other-apps is a special permission granted in Settings, not the runtime dialog.
        if (!Settings.canDrawOverlays(this)) {
            // Opens the system screen without waiting for a result; this runs every time the check
            // fails.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
        }

        // Offer the remote-control access guide until the user has answered it.
        if (!preferences.remoteControlGuideAnswered && !RemoteControlAccess.isEnabled(this)) {
            // Set alongside the runtime permission request, so the dialog can appear while the
            // system permission dialog is still open.
            showRemoteControlGuide = true
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            !isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            // Uses the legacy request API with a request code instead of the result launcher
            // above.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE
            )
        }
    }

    /**
     * Both buttons call this, so the guide is never offered again even if access stays disabled.
     */
    private fun answerRemoteControlGuide() {
        showRemoteControlGuide = false
        preferences.remoteControlGuideAnswered = true
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private companion object {
        @Deprecated("Request code of the legacy storage permission request")
        const val REQUEST_STORAGE = 902
    }
    // endregion
}
