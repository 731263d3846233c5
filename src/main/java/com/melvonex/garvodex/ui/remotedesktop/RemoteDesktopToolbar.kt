/*
 * Draws a remote-desktop annotation bar with a back arrow at the left edge, two mode toggles in
 * the centre and a tool row at the right edge, all in one full-width Box. Mode, pointer and eraser
 * selection are read from and written to the shared AnnotationToolbarState. Brush colour, lock
 * state and palette visibility come from the caller, and brush, palette, undo, clear, capture and
 * back actions are reported back through callbacks. One button size is computed from the display
 * metrics and reused by every button and as the palette popup's offset.
 */
package com.melvonex.garvodex.ui.remotedesktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.melvonex.garvodex.R
import com.melvonex.garvodex.models.AnnotatingMode
import com.melvonex.garvodex.ui.annotation.AnnotationToolbarState
import com.melvonex.garvodex.ui.annotation.BrushButton
import com.melvonex.garvodex.ui.annotation.ModeButton
import com.melvonex.garvodex.ui.annotation.PaletteSwatch
import com.melvonex.garvodex.ui.annotation.ToolbarButton
import com.melvonex.garvodex.ui.annotation.ToolbarStyle
import com.melvonex.garvodex.ui.annotation.isSameColor
import com.melvonex.garvodex.ui.annotation.paletteColors
import com.melvonex.garvodex.ui.annotation.paletteElevation
import com.melvonex.garvodex.ui.annotation.paletteShape
import com.melvonex.garvodex.ui.components.singlePointer

private const val BUTTON_SLOTS = 7
private const val PALETTE_COLUMNS = 3
private const val BACK_ICON_INSET_RATIO = 0.25f
private const val BACK_PRESSED_ALPHA = 0.5f
private val BAR_EDGE_PADDING = 16.dp
private const val BAR_GAP_RATIO = 0.01f
private const val BUTTON_RATIO = 0.122f

// FLAG_FULLSCREEN | FLAG_WATCH_OUTSIDE_TOUCH
private const val PALETTE_WINDOW_FLAGS = 263168

@Composable
fun RemoteDesktopToolbar(
    state: AnnotationToolbarState,
    brushColor: Int,
    rxColor: Int,
    isLocked: Boolean,
    isPaletteVisible: Boolean,
    onBrushClick: () -> Unit,
    onColorSelected: (Int) -> Unit,
    onDismissPalette: () -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
    onCapture: () -> Unit,
    onBack: () -> Unit
) {
    // Locking disables every mode and tool button, but BackButton takes no enabled flag, so back
    // stays usable while locked.
    val enabled = !isLocked
    val buttonColorSize = rememberToolbarButtonSize()
    // Any mode other than CollabSpot counts as not CollabSpot, so the AvaNote toggle shows as
    // selected and the pointer tool is hidden.
    val isCollabSpot = state.annotatingMode == AnnotatingMode.CollabSpot
    val toolStyle = ToolbarStyle(
        iconColor = colorResource(R.color.back_icon),
        background = Color.Transparent
    )

    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = BAR_EDGE_PADDING)
    ) {
        BackButton(
            size = buttonColorSize,
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart)
        )
        Row(
            Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            ModeButton(
                icon = R.drawable.collabspot,
                size = buttonColorSize,
                selected = isCollabSpot,
                onClick = { state.selectAnnotatingMode(AnnotatingMode.CollabSpot) },
                enabled = enabled
            )
            ModeButton(
                icon = R.drawable.avanote,
                size = buttonColorSize,
                selected = !isCollabSpot,
                onClick = { state.selectAnnotatingMode(AnnotatingMode.AvaNote) },
                enabled = enabled
            )
        }
        Row(
            Modifier
                .align(Alignment.CenterEnd)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (isCollabSpot) {
                ToolbarButton(
                    icon = R.drawable.ic_mouse_control,
                    size = buttonColorSize,
                    style = toolStyle,
                    onClick = state::selectPointer,
                    selected = state.isPointerSelected,
                    enabled = enabled
                )
            }
            // The palette is composed inside the brush button's own Box so that the Popup is
            // placed relative to the brush button rather than the whole row.
            Box {
                // Only the brush tap goes through the caller, which decides palette visibility.
                // The pointer and eraser taps go straight to the state.
                BrushButton(
                    color = brushColor,
                    selected = state.isBrushSelected,
                    showChevron = state.isBrushSelected,
                    size = buttonColorSize,
                    style = toolStyle,
                    enabled = enabled,
                    onClick = onBrushClick
                )
                if (isPaletteVisible) {
                    ColorPalette(
                        anchorSize = buttonColorSize,
                        rxColor = rxColor,
                        selectedColor = brushColor,
                        onColorSelected = onColorSelected,
                        onDismiss = onDismissPalette
                    )
                }
            }
            ToolbarButton(R.drawable.ic_annotator_undo, buttonColorSize, toolStyle, onUndo, enabled = enabled)
            ToolbarButton(
                icon = R.drawable.ic_annotator_eraser,
                size = buttonColorSize,
                style = toolStyle,
                onClick = state::enableEraser,
                selected = state.eraserEnabled,
                enabled = enabled
            )
            ToolbarButton(R.drawable.ic_annotator_clear, buttonColorSize, toolStyle, onClear, enabled = enabled)
            // The row's IntrinsicSize.Min height gives fillMaxHeight a finite bound, so this 1 dp
            // divider is as tall as the buttons beside it.
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(colorResource(R.color.garvodex_blue))
            )
            ToolbarButton(R.drawable.collabspot_save, buttonColorSize, toolStyle, onCapture, enabled = enabled)
        }
    }
}

@Composable
private fun BackButton(
    size: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The press state is collected from this source, and the same source is passed to clickable.
    // This lets the whole image dim to BACK_PRESSED_ALPHA while held, and indication is null, so
    // no ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // The padding comes after clickable, so the full size stays the touch target while the arrow
    // is drawn inset by a quarter of the size on each side. For example, a 48 dp button leaves a
    // 24 dp arrow.
    Image(
        painter = painterResource(R.drawable.baseline_arrow_back_ios_new_24),
        contentDescription = stringResource(R.string.back),
        modifier = modifier
            .size(size)
            .alpha(if (pressed) BACK_PRESSED_ALPHA else 1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(all = size * BACK_ICON_INSET_RATIO)
    )
}

// The smaller of the shorter-edge-based size and what the bar can give each slot once the
// edge padding and gap are subtracted.
@Composable
private fun rememberToolbarButtonSize(): Dp {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val displayMetrics = LocalResources.current.displayMetrics
    // The width and height are taken by min and max rather than by orientation, so rotating the
    // screen gives the same result.
    return remember(configuration, density) {
        val shortestEdge = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val barWidth = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels) -
            with(density) { BAR_EDGE_PADDING.roundToPx() } * 2
        // For example, on a 2400x1080 px display at density 2, the 16 dp padding is 32 px per
        // side, so barWidth = 2336. preferredHeight = (1080 × 0.122).toInt() = 131.
        val preferredHeight = (shortestEdge * BUTTON_RATIO).toInt()
        // Half the bar, less a gap of 1 % of the bar, is split into seven slots. Continuing the
        // example, the gap is (2336 × 0.01).toInt() = 23, and (1168 − 23) / 7 = 163 by integer
        // division. The smaller value, 131 px, becomes 65.5 dp.
        val maxHeight = (barWidth / 2 - (barWidth * BAR_GAP_RATIO).toInt()) / BUTTON_SLOTS
        with(density) { minOf(preferredHeight, maxHeight).toDp() }
    }
}

@Composable
private fun ColorPalette(
    anchorSize: Dp,
    rxColor: Int,
    selectedColor: Int,
    onColorSelected: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // The button size in pixels is used as both offsets. The popup is shifted one button width to
    // the left and one button height down from the brush button's top-left corner.
    val offsetOnX = with(LocalDensity.current) { anchorSize.roundToPx() }
    val brush = paletteColors(rxColor)
    // The popup is shown only while the caller keeps isPaletteVisible true. A dismiss request just
    // calls onDismiss, so the caller has to clear that flag to close it.
    Popup(
        offset = IntOffset(x = -offsetOnX, y = offsetOnX),
        onDismissRequest = onDismiss,
        properties = PopupProperties(flags = PALETTE_WINDOW_FLAGS),
    ) {
        Column(
            modifier = Modifier
                .singlePointer()
                .shadow(elevation = paletteElevation, shape = paletteShape)
                .background(color = Color.White, shape = paletteShape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The colours from paletteColors are laid out three per row, and the last row may be
            // shorter. For example, eight colours give rows of 3, 3 and 2.
            for (row in brush.chunked(PALETTE_COLUMNS)) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    for (color in row) {
                        PaletteSwatch(
                            color = color,
                            selected = isSameColor(color, selectedColor),
                            onClick = { onColorSelected(color) }
                        )
                    }
                }
            }
        }
    }
}
