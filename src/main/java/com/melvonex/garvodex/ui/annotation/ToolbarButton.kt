/*
 * Builds the annotation toolbar's square buttons, which show state by color or by drawable state.
 * ToolbarButton tints a painter resource: it uses activeColor when active and the style's icon
 * color otherwise. ModeButton loads an Android Drawable through rememberDrawable and paints it
 * with DrawableImage, so the drawable's own state list chooses how pressed and selected look. Each
 * button keeps a remembered MutableInteractionSource with no ripple, so presses show only through
 * color or drawable state. A disabled button is dimmed with LOCKED_ALPHA.
 */
package com.melvonex.garvodex.ui.annotation

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import com.melvonex.garvodex.R

/**
 * Opacity for disabled buttons in both ToolbarButton and ModeButton.
 */
private const val LOCKED_ALPHA = 0.4f

@Composable
fun rememberDrawable(@DrawableRes id: Int): Drawable {
    val context = LocalContext.current
    // The drawable is reloaded only when the context or id changes. mutate() means setting state
    // and bounds here does not change other drawables loaded from the same resource.
    // requireNotNull throws if the resource cannot be loaded.
    return remember(context, id) { requireNotNull(ContextCompat.getDrawable(context, id)).mutate() }
}

@Composable
fun DrawableImage(
    drawable: Drawable,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    pressed: Boolean = false
) {
    Canvas(modifier = modifier) {
        // The state is set again on every draw. Pressed and selected gives both attributes, and an
        // empty array returns the drawable to its default look.
        drawable.state = when {
            pressed && selected -> intArrayOf(android.R.attr.state_pressed, android.R.attr.state_selected)
            pressed -> intArrayOf(android.R.attr.state_pressed)
            selected -> intArrayOf(android.R.attr.state_selected)
            else -> intArrayOf()
        }
        // Bounds fill the canvas, cut down to whole pixels, so a width of 48.7 becomes 48.
        drawable.setBounds(0, 0, size.width.toInt(), size.height.toInt())
        drawable.draw(drawContext.canvas.nativeCanvas)
    }
}

@Composable
fun ToolbarButton(
    @DrawableRes icon: Int,
    size: Dp,
    style: ToolbarStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    activeColor: Color = colorResource(R.color.garvodex_orange),
    overlay: @Composable BoxScope.() -> Unit = {}
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Active = the tool is selected, OR enabled and actively pressed.
    val isActive = selected || (isPressed && enabled)
    // A selected button uses activeColor even when disabled, because selected alone makes it
    // active.
    val iconColor = if (isActive) activeColor else style.iconColor

    // The alpha applies to the whole box, so the overlay is dimmed along with the icon.
    Box(
        modifier = modifier
            .size(size)
            .background(style.background)
            .alpha(if (enabled) 1f else LOCKED_ALPHA)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            colorFilter = ColorFilter.tint(iconColor)
        )
        // The overlay is drawn after the image, so it sits on top of the icon.
        overlay()
    }
}

@Composable
fun ModeButton(
    @DrawableRes icon: Int,
    size: Dp,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    val drawable = rememberDrawable(icon)
    val modifier = Modifier
        .size(size)
        .alpha(if (enabled) 1f else LOCKED_ALPHA)
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // As in ToolbarButton, a press counts only while the button is enabled.
    DrawableImage(
        drawable = drawable,
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClick = onClick
        ),
        selected = selected,
        pressed = isPressed && enabled
    )
}
