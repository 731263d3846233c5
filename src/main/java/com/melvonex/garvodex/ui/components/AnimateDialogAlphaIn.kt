/*
 * Suspends the caller while animating a dialog's alpha Animatable up to fully opaque.
 */
package com.melvonex.garvodex.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fades the dialog in. */
internal suspend fun animateDialogAlphaIn(alpha: Animatable<Float, AnimationVector1D>) {
    // Animates from whatever value alpha currently holds, over 200 milliseconds with tween's
    // default easing.
    alpha.animateTo(1f, animationSpec = tween(200))
}
