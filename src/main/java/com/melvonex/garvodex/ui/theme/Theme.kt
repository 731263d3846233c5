/*
 * Builds the app's Material 3 theme: two fixed color schemes map the constants from Color.kt onto
 * Material roles, and GarvoDexTheme picks one by the dark flag and wraps the content with the
 * shared Typography. Roles not set here keep the defaults that lightColorScheme or darkColorScheme
 * supply.
 */
package com.melvonex.garvodex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = GarvoDexBlue,
    onPrimary = Color.White,
    secondary = GarvoDexOrange,
    onSecondary = Color.White,
    tertiary = GarvoDexNavy,
    background = PageBackgroundLight,
    onBackground = PageTextLight,
    surface = PageBackgroundLight,
    onSurface = PageTextLight,
    surfaceVariant = FieldBackgroundLight,
    onSurfaceVariant = LabelTextLight,
    outline = ButtonStrokeLight,
    surfaceContainerHigh = DialogBackgroundLight
)

/**
 * In dark mode primary flips to white with black drawn on it, and tertiary uses the gray instead
 * of the navy.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color.White,
    onPrimary = Color.Black,
    secondary = GarvoDexOrange,
    onSecondary = Color.White,
    tertiary = GarvoDexGray,
    background = PageBackgroundDark,
    onBackground = PageTextDark,
    surface = PageBackgroundDark,
    onSurface = PageTextDark,
    surfaceVariant = FieldBackgroundDark,
    onSurfaceVariant = LabelTextDark,
    outline = ButtonStrokeDark,
    surfaceContainerHigh = DialogBackgroundDark
)

@Composable
fun GarvoDexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme defaults to the system setting, so callers pass it only to force one mode.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content
    )
}
