/*
 * Shows a splash that fills the screen with the splash background color, draws a ground image
 * picked by orientation, and calls onFinished once after a fixed delay. FullScreenWindow gets the
 * same color for the navigation bar, so the bar matches the backdrop.
 */
package com.melvonex.garvodex.ui.splash

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.components.FullScreenWindow
import kotlinx.coroutines.delay

/**
 * How long the splash stays, in milliseconds, before onFinished runs.
 */
private const val LAUNCH_DURATION_MS = 1000L

@Composable
fun LaunchScreen(onFinished: () -> Unit) {
    val backgroundColor = colorResource(R.color.splash_bg)
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Keeps the latest callback without restarting the delay below
    val currentOnFinished by rememberUpdatedState(onFinished)

    FullScreenWindow(navigationBarColor = backgroundColor.toArgb())

    // Keyed on Unit, so the timer starts once when the screen enters composition; leaving the
    // screen earlier cancels it, and then onFinished is not called.
    LaunchedEffect(Unit) {
        delay(LAUNCH_DURATION_MS)
        currentOnFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        // Landscape takes ic_ground_2 and any other orientation takes ic_ground_1; Crop fills the
        // whole box and trims whatever overflows.
        val groundImageRes = if (isLandscape) R.drawable.ic_ground_2 else R.drawable.ic_ground_1
        Image(
            painter = painterResource(id = groundImageRes),
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
