/*
 * Composable route that connects the dashboard screen to DashboardViewModel. It starts CastService
 * once, watches UI state so it can exit on disconnect and move the task to the background when
 * capture begins, and turns one-shot view model events into the screen-capture prompt or toasts.
 * The prompt's result returns through projectionLauncher to viewModel.onProjectionResult, which
 * completes the cycle that a RequestProjection event begins.
 */
package com.melvonex.garvodex.ui.dashboard

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.melvonex.garvodex.R
import com.melvonex.garvodex.service.CastService
import com.melvonex.garvodex.ui.components.ToastHelper
import com.melvonex.garvodex.viewmodels.DashboardEvent
import com.melvonex.garvodex.viewmodels.DashboardViewModel

/**
 * Interval in milliseconds passed to ToastHelper.showThrottled for repeated TransitionBusy events.
 */
private const val BUSY_TOAST_INTERVAL_MS = 2000L

@Composable
internal fun DashboardRoute(
    onRemoteDesktop: () -> Unit,
    onExit: () -> Unit,
    viewModel: DashboardViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // Keyed on context, so the lookup runs again only when the context changes. It throws if no
    // Activity is found in the wrapper chain.
    val activity = remember(context) { context.findActivity() }
    val lifecycleOwner = LocalLifecycleOwner.current
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Lets the long-lived effects below call the latest onExit without restarting when the caller
    // passes a new lambda.
    val onExitState = rememberUpdatedState(onExit)
    val projectionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> viewModel.onProjectionResult(result.resultCode, result.data) }

    LaunchedEffect(Unit) {
        context.startService(Intent(context, CastService::class.java))
    }

    LaunchedEffect(viewModel) {
        // Seeded from the current value so that a state that is already capturing when collection
        // starts is not treated as a false-to-true change.
        var capturing = viewModel.uiState.value.isCapturing
        viewModel.uiState.collect { current ->
            if (!current.isConnected) {
                // Any disconnected state exits before the capture check, so a disconnected state
                // never moves the task to the background.
                onExitState.value()
                return@collect
            }
            // Send the app to the background once capturing starts
            if (current.isCapturing && !capturing) activity.moveTaskToBack(true)
            capturing = current.isCapturing
        }
    }

    LaunchedEffect(viewModel, lifecycleOwner) {
        // Events are collected only while the lifecycle is at least STARTED, so the prompt or a
        // toast is not launched while the screen is stopped. Collection resumes on the next start.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.events.collect { event ->
                when (event) {
                    DashboardEvent.RequestProjection -> launchProjectionRequest(projectionLauncher, context)
                    DashboardEvent.ProjectionDenied -> {
                        Toast.makeText(
                            context,
                            R.string.User_denied_screen_sharing_permission,
                            Toast.LENGTH_SHORT
                        ).show()
                        // A denial both shows the toast and leaves the dashboard.
                        onExitState.value()
                    }
                    DashboardEvent.TransitionBusy -> ToastHelper.showThrottled(
                        context,
                        resources.getString(R.string.mirror_transition_busy),
                        Toast.LENGTH_SHORT,
                        BUSY_TOAST_INTERVAL_MS
                    )
                    DashboardEvent.TransitionTimeout -> ToastHelper.show(
                        context,
                        resources.getString(R.string.mirror_transition_timeout),
                        Toast.LENGTH_LONG
                    )
                }
            }
        }
    }

    DashboardScreen(
        state = state,
        onMirrorClick = viewModel::onMirrorButtonClick,
        onRemoteDesktopClick = onRemoteDesktop,
        onDisconnectClick = onExit
    )
    // The progress dialog is shown only while state.transition is non-null.
    state.transition?.let { MirrorProgressDialog(it) }
}

internal fun launchProjectionRequest(launcher: ActivityResultLauncher<Intent>, context: Context) {
    val mgr = context.getSystemService(MediaProjectionManager::class.java)
    // From API 34 the intent carries a config for the default display. Older versions use the
    // plain capture intent.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        mgr.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
    } else {
        mgr.createScreenCaptureIntent()
    }
    // Any failure to launch is swallowed, and in that case the result callback is never invoked.
    runCatching { launcher.launch(intent) }
}

/**
 * Recurses through baseContext until it finds an Activity or reaches a context that is not a
 * wrapper.
 */
private fun Context.findActivity(): Activity = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> error("DashboardRoute must be hosted by an Activity")
}
