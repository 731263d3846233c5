package com.melvonex.garvodex.ui.annotation

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Colors for the annotation toolbar's buttons and their background. */
@Immutable
data class ToolbarStyle(
    val iconColor: Color,
    val background: Color
)
