package com.melvonex.garvodex.ui.components

/**
 * Available button color palettes.
 */
enum class AvaButtonColor { Orange, Blue }
