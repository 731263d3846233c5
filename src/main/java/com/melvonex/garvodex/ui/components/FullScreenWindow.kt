package com.melvonex.garvodex.ui.components

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Configures the host [android.app.Window] for a full-screen experience (hidden status bar,
 * cutout support, optional navigation bar color) while the caller is composed and restores the
 * previous state when it is disposed.
 *
 * No-op when there is no [androidx.activity.compose.LocalActivity] or it has no window.
 */
@Composable
fun FullScreenWindow(navigationBarColor: Int? = null) {
    val window = LocalActivity.current?.window ?: return
    // Keyed on the window, so a new window gets its own setup and the old one is restored on
    // dispose.
    DisposableEffect(window) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)

        // Captured before any change so onDispose puts back exactly what was there.
        val prevNavColor = window.navigationBarColor
        val prevCutoutMode = window.attributes.layoutInDisplayCutoutMode
        val prevBarBehavior = controller.systemBarsBehavior

        // Null leaves the color alone, but dispose still writes the captured color back.
        if (navigationBarColor != null) {
            window.navigationBarColor = navigationBarColor
        }

        // Allow the window to extend into the display cutout.
        val lp = window.attributes
        // Editing the params has no effect until they are assigned back to the window.
        lp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        @Suppress("DEPRECATION")
        window.attributes = lp

        // Hide status bar with transient-swipe behavior.
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.statusBars())

        // Each change above is undone, restoring the captured bar behavior, cutout mode and
        // navigation color.
        onDispose {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            controller.systemBarsBehavior = prevBarBehavior
            controller.show(WindowInsetsCompat.Type.statusBars())

            val restore = window.attributes
            restore.layoutInDisplayCutoutMode = prevCutoutMode
            @Suppress("DEPRECATION")
            window.attributes = restore
            window.navigationBarColor = prevNavColor
        }
    }
}
