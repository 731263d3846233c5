/*
 * Builds the app's whole navigation graph and the login dialogs that float over it, all driven by
 * one DeviceListViewModel. The user moves from a launch screen to the device list, and from there
 * to the QR scanner, settings, help or the dashboard, which in turn leads to remote desktop. The
 * view model's events are collected while the screen is started and become navigation, dialog
 * state or toasts. Local state variables decide which dialog is open. The current route decides
 * whether the title bar shows and whether device discovery runs while the screen is resumed.
 */
package com.melvonex.garvodex.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.melvonex.garvodex.R
import com.melvonex.garvodex.models.DeviceId
import com.melvonex.garvodex.models.RxDevice
import com.melvonex.garvodex.ui.components.AvaTitleBar
import com.melvonex.garvodex.ui.dashboard.DashboardRoute
import com.melvonex.garvodex.ui.devicelist.DeviceListScreen
import com.melvonex.garvodex.ui.devicelist.LoginByAddressDialog
import com.melvonex.garvodex.ui.devicelist.LoginCodeDialog
import com.melvonex.garvodex.ui.devicelist.LoginFailedDialog
import com.melvonex.garvodex.ui.help.HelpScreen
import com.melvonex.garvodex.ui.qrscanner.QrScannerScreen
import com.melvonex.garvodex.ui.remotedesktop.RemoteDesktopRoute
import com.melvonex.garvodex.ui.settings.SettingsScreen
import com.melvonex.garvodex.ui.splash.LaunchScreen
import com.melvonex.garvodex.viewmodels.DeviceListEvent
import com.melvonex.garvodex.viewmodels.DeviceListViewModel

/**
 * Duration in milliseconds shared by every slide and fade transition in the graph.
 */
private const val TRANSITION_MS = 300

/** Routes shown without the title bar. */
private val FULL_SCREEN_ROUTES = setOf("launch", "qr_scanner", "remote_desktop")

/**
 * Routes on which device discovery runs while the screen is resumed. Used by
 * [GarvoDexNavHost] to gate [DeviceListViewModel.startDiscovery].
 */
private val DISCOVERY_ROUTES = setOf("devices", "qr_scanner", "settings", "help")

/**
 * Hosts the navigation graph. onLaunchFinished runs right after the launch screen hands off to the
 * device list. onExit runs when Back is pressed on the device list, which is the bottom of the
 * stack by then.
 */
@Composable
fun GarvoDexNavHost(
    onLaunchFinished: () -> Unit,
    onExit: () -> Unit,
    viewModel: DeviceListViewModel = hiltViewModel(),
) {
    val navController = rememberNavController()
    val devices by viewModel.devices.collectAsStateWithLifecycle()
    val isNetworkAvailable by viewModel.isNetworkAvailable.collectAsStateWithLifecycle()
    // Held with remember, unlike showLoginByAddress and loginFailedCode, so a pending code dialog
    // for a listed device does not survive activity recreation.
    var loginTarget by remember { mutableStateOf<RxDevice?>(null) }
    var showLoginByAddress by rememberSaveable { mutableStateOf(false) }
    // Set when the view model asks for a login code for a device reached by address.
    // Drives the same code dialog as [loginTarget], but logs in with loginByAddress.
    var addressLoginTarget by remember { mutableStateOf<DeviceId?>(null) }
    // Set when a login attempt fails; shows LoginFailedDialog until dismissed.
    var loginFailedCode by rememberSaveable { mutableStateOf<Int?>(null) }
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Before the graph has a current entry the route is null and falls back to "launch", so the
    // first frame has no title bar and no discovery.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
        ?: "launch"
    val hasTitleBar = currentRoute !in FULL_SCREEN_ROUTES
    // For example, "dashboard" gives hasTitleBar = true and autoRefresh = false, while
    // "qr_scanner" gives hasTitleBar = false and autoRefresh = true.
    val autoRefresh = currentRoute in DISCOVERY_ROUTES

    // Keyed on autoRefresh, so a route change that flips it disposes this effect. Going from
    // "devices" to "dashboard" runs the old onPauseOrDispose, which captured true, and calls
    // stopDiscovery. The new effect then starts nothing. Pausing the activity stops discovery in
    // the same way.
    LifecycleResumeEffect(viewModel, autoRefresh) {
        if (autoRefresh) viewModel.startDiscovery()
        onPauseOrDispose {
            if (autoRefresh) viewModel.stopDiscovery()
        }
    }

    LaunchedEffect(viewModel, lifecycleOwner) {
        // Collection is cancelled when the lifecycle drops below STARTED and restarted when it
        // returns, so events are never handled while the UI is stopped.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.events.collect { event ->
                // Any event other than opening the dashboard closes a visible QR scanner.
                if (event !is DeviceListEvent.OpenDashboard &&
                    navController.currentDestination?.route == "qr_scanner"
                ) {
                    // Popping inclusively removes the scanner and reveals the device list beneath
                    // it.
                    navController.popBackStack("qr_scanner", inclusive = true)
                }
                when (event) {
                    is DeviceListEvent.RequestLoginCode -> {
                        // Opens the second code dialog further down, which logs in with
                        // loginByAddress instead of login.
                        addressLoginTarget = event.device
                    }
                    // OpenDashboard skips the scanner check above. popUpTo("devices"), which is
                    // not inclusive, pops anything above the list, the scanner included, so the
                    // stack ends as devices then dashboard. launchSingleTop stops a second
                    // dashboard entry being added when the dashboard is already on top.
                    DeviceListEvent.OpenDashboard -> navController.navigate("dashboard") {
                        popUpTo("devices")
                        launchSingleTop = true
                    }
                    is DeviceListEvent.LoginFailed -> loginFailedCode = event.code
                    is DeviceListEvent.InvalidAddress -> {
                        // QR-scan rejections use a hardcoded message.
                        val message = if (event.fromQrCode) {
                            "${event.ip} is not IP address."
                        } else {
                            resources.getString(R.string.invalid_ip_address)
                        }
                        showToast(context, message)
                    }
                    is DeviceListEvent.DeviceNotFound -> {
                        val message = if (event.fromQrCode) {
                            "Not found any Rx for ${event.ip}"
                        } else {
                            // The device's ip is passed as the format argument of the localized
                            // string.
                            resources.getString(R.string.oncollab_not_found, event.ip)
                        }
                        showToast(context, message)
                    }
                }
            }
        }
    }

    // The title bar and the NavHost are stacked vertically, so the bar sits above every route
    // except those in FULL_SCREEN_ROUTES.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (hasTitleBar) {
            AvaTitleBar()
        }
        // By default, forward navigation slides toward the start edge and pops slide toward the
        // end edge. Individual destinations below override this.
        NavHost(
            navController = navController,
            startDestination = "launch",
            // Take the space left below the title bar.
            modifier = Modifier.weight(1f),
            enterTransition = { slideIntoContainer(SlideDirection.Start, tween(TRANSITION_MS)) },
            exitTransition = { slideOutOfContainer(SlideDirection.Start, tween(TRANSITION_MS)) },
            popEnterTransition = { slideIntoContainer(SlideDirection.End, tween(TRANSITION_MS)) },
            popExitTransition = { slideOutOfContainer(SlideDirection.End, tween(TRANSITION_MS)) },
        ) {
            // The launch screen fades out, matching the fade-in that "devices" uses when it is
            // entered from "launch".
            composable(
                route = "launch",
                exitTransition = { fadeOut(animationSpec = tween(TRANSITION_MS)) },
            ) {
                // Swallow system Back while the launch screen is showing. Once
                // LaunchScreen calls onFinished we navigate away and this composable
                // leaves the back stack.
                BackHandler(enabled = true) { /* swallow */ }
                LaunchScreen(
                    onFinished = {
                        navController.navigate("devices") {
                            // Removing "launch" leaves "devices" as the root, so Back from the
                            // list reaches its own handler and never returns to the launch screen.
                            popUpTo("launch") { inclusive = true }
                        }
                        onLaunchFinished()
                    },
                )
            }
            composable(
                route = "devices",
                enterTransition = {
                    if (initialState.destination.route == "launch") {
                        fadeIn(animationSpec = tween(TRANSITION_MS))
                    } else {
                        slideIntoContainer(SlideDirection.Start, tween(TRANSITION_MS))
                    }
                },
            ) {
                // Back on the root list leaves through onExit rather than popping, since there is
                // nothing beneath it.
                BackHandler(enabled = true) { onExit() }
                DeviceListScreen(
                    devices = devices,
                    isNetworkAvailable = isNetworkAvailable,
                    onDeviceClick = { device ->
                        // Every connect needs the overlay permission first.
                        if (ensureOverlayPermission(context)) {
                            // Devices that need a code open LoginCodeDialog first. Other devices
                            // log in straight away without a dialog.
                            if (device.needsLoginCode) {
                                loginTarget = device
                            } else {
                                viewModel.login(device, "")
                            }
                        }
                    },
                    onFavoriteClick = { device ->
                        viewModel.setFavorite(device, !device.isFavorite)
                    },
                    onAddressClick = {
                        if (ensureOverlayPermission(context)) {
                            showLoginByAddress = true
                        }
                    },
                    onQrCodeClick = {
                        if (ensureOverlayPermission(context)) {
                            navController.navigate("qr_scanner") { launchSingleTop = true }
                        }
                    },
                    onSettingsClick = {
                        navController.navigate("settings") { launchSingleTop = true }
                    },
                    onHelpClick = {
                        navController.navigate("help") { launchSingleTop = true }
                    },
                )
            }
            composable(route = "qr_scanner") {
                QrScannerScreen(
                    onScanned = viewModel::loginByQrCode,
                    onClose = {
                        navController.popBackStack("qr_scanner", inclusive = true)
                    },
                )
            }
            composable(route = "help") {
                HelpScreen(
                    onBack = { navController.popBackStack("help", inclusive = true) },
                )
            }
            composable(route = "settings") {
                SettingsScreen(
                    onBack = { navController.popBackStack() },
                )
            }
            composable(route = "dashboard") {
                // The dashboard takes no devices directly. It is reached only through the
                // OpenDashboard event after a successful login.
                DashboardRoute(
                    onRemoteDesktop = {
                        navController.navigate("remote_desktop") { launchSingleTop = true }
                    },
                    // Removes the dashboard and leaves the device list on top.
                    onExit = {
                        navController.popBackStack("dashboard", inclusive = true)
                    },
                )
            }
            composable(route = "remote_desktop") {
                RemoteDesktopRoute(
                    onBack = {
                        navController.popBackStack("remote_desktop", inclusive = true)
                    },
                    // Pops the dashboard as well, back to the device list.
                    onExit = {
                        navController.popBackStack("dashboard", inclusive = true)
                    },
                )
            }
        }
    }

    // Dialogs are composed after the Column so they show over whichever route is current. Each
    // onConfirm clears its state before calling the view model, so the dialog closes whatever the
    // result. A failure returns later as a LoginFailed event.
    loginTarget?.let { target ->
        LoginCodeDialog(
            deviceName = target.name,
            onConfirm = { code ->
                loginTarget = null
                viewModel.login(target, code)
            },
            onDismiss = { loginTarget = null },
        )
    }

    // Confirming hands the typed address to connectByAddress. If that device needs a code, the
    // view model replies with RequestLoginCode, which fills addressLoginTarget.
    if (showLoginByAddress) {
        LoginByAddressDialog(
            onConfirm = { ip ->
                showLoginByAddress = false
                viewModel.connectByAddress(ip)
            },
            onDismiss = { showLoginByAddress = false },
        )
    }

    // Uses the same dialog as loginTarget, but the typed code goes to loginByAddress together with
    // the DeviceId supplied by the event.
    addressLoginTarget?.let { target ->
        LoginCodeDialog(
            deviceName = target.name,
            onConfirm = { code ->
                addressLoginTarget = null
                viewModel.loginByAddress(target, code)
            },
            onDismiss = { addressLoginTarget = null },
        )
    }

    // Shows the failure code from the last LoginFailed event. It is saveable, so the dialog stays
    // open across recreation until dismissed.
    loginFailedCode?.let { errno ->
        LoginFailedDialog(
            errorCode = errno,
            onDismiss = { loginFailedCode = null },
        )
    }
}

/**
 * Check SYSTEM_ALERT_WINDOW and, if missing, open the system settings page and
 * show a hint toast. The user has to tap again once the permission is granted.
 */
private fun ensureOverlayPermission(context: Context): Boolean {
    // When the permission is already granted the caller goes ahead at once and nothing is shown.
    if (Settings.canDrawOverlays(context)) return true
    // The intent carries no package data, so it opens the general overlay-permission settings
    // screen.
    context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
    // The short duration overrides showToast's default of LENGTH_LONG.
    showToast(context, context.getString(R.string.over_top_permission), Toast.LENGTH_SHORT)
    return false
}

/** Shows a toast on the application context. */
private fun showToast(context: Context, message: String, length: Int = Toast.LENGTH_LONG) {
    // Using the application context keeps the toast independent of the composable's context, which
    // is usually the activity.
    Toast.makeText(context.applicationContext, message, length).show()
}
