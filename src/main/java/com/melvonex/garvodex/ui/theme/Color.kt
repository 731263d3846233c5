/*
 * Fixed color constants for the app: brand colors plus matched light and dark sets for page, text,
 * stroke, field, label, icon and dialog roles, most of which Theme.kt maps onto Material roles.
 */
package com.melvonex.garvodex.ui.theme

import androidx.compose.ui.graphics.Color

// App signature
val GarvoDexNavy = Color(0xFF24507A)
/**
 * Each value is 0xAARRGGBB, and the leading FF makes every color here fully opaque.
 */
val GarvoDexBlue = Color(0xFF214F7C)
val GarvoDexOrange = Color(0xFFEE963F)
val GarvoDexGray = Color(0xFFA4A4A4)

val SplashBackground = Color(0xFFD9DDE3)

val PageBackgroundLight = Color(0xFFFFFFFF)
val PageTextLight = Color(0xFF000000)
val ButtonStrokeLight = Color(0xFFD9DEE3)
val FieldBackgroundLight = Color(0xFFF7F8F9)
val LabelTextLight = Color(0xFFA4A4A4)
val IconForegroundLight = Color(0xFF404040)
val DialogBackgroundLight = Color(0xFFFFFFFF)

val PageBackgroundDark = Color(0xFF000000)
val PageTextDark = Color(0xFFFFFFFF)
val ButtonStrokeDark = Color(0xFFFFFFFF)
val FieldBackgroundDark = Color(0xFF767680)
val LabelTextDark = Color(0xFFFFFFFF)
val IconForegroundDark = Color(0xFFFFFFFF)
val DialogBackgroundDark = Color(0xFF1F1F1F)
