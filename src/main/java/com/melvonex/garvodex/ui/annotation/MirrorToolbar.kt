/*
 * Draws a vertical annotation toolbar whose button column sits at the right of a row, with a
 * colour palette and a cast volume popup opening to its left. Every button's size comes from the
 * height it is given. The top toggle hides or shows everything else and also works as a drag
 * handle that reports vertical offsets to the caller. Local state only records whether the toolbar
 * is expanded; the selected tool, brush colour, volume and popup visibility all come from the
 * caller and go back to it through callbacks.
 */
package com.melvonex.garvodex.ui.annotation

import android.content.res.Configuration
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.components.singlePointer
import kotlin.math.abs

/**
 * Eight slots hold the toggle, five tool buttons, the volume button and the save button. The
 * height is always split by eight, even when the volume button is hidden.
 */
private const val TOOLBAR_SLOTS = 8
/**
 * Zero-based slot of the volume button in the column, counting the toggle as slot 0. The popup's
 * offset is computed from this value.
 */
private const val VOLUME_BUTTON_INDEX = 6
/**
 * The popup's height measured in button heights. Landscape uses a shorter popup.
 */
private const val VOLUME_POPUP_BUTTONS = 4f
private const val VOLUME_POPUP_BUTTONS_LANDSCAPE = 2.5f
private val PALETTE_SHADOW_SPACE = 8.dp
private val DIVIDER_HEIGHT = 1.dp

/**
 * Most taps first call onDismissPopups and then their own action, so an open palette or volume
 * popup closes. The brush and volume buttons pass their clicks straight to the caller instead.
 */
@Composable
fun MirrorToolbar(
    state: AnnotationToolbarState,
    maxButtonSize: Dp,
    availableHeight: Dp,
    brushColor: Int,
    paletteColors: List<Int>,
    isPaletteVisible: Boolean,
    showsVolume: Boolean,
    castVolume: Float,
    isVolumeVisible: Boolean,
    onBrushClick: () -> Unit,
    onVolumeClick: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onColorSelected: (Int) -> Unit,
    onDismissPopups: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (delta: Float) -> Unit,
    onUndo: () -> Unit,
    onClear: () -> Unit,
    onCapture: () -> Unit,
) {
    // Starts expanded. Because it is remembered, collapsing survives recomposition. It is not
    // saved across configuration changes.
    var showPalette by remember { mutableStateOf(true) }
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val volumeSlots = if (isLandscape)
        VOLUME_POPUP_BUTTONS_LANDSCAPE else VOLUME_POPUP_BUTTONS
    // Fit all toolbar slots and the divider inside the available height.
    val buttonSize =
        minOf(maxButtonSize, (availableHeight - DIVIDER_HEIGHT) / (TOOLBAR_SLOTS.toFloat()))
    val style = ToolbarStyle(
        background = colorResource(R.color.ctrl_bar_icon_normal),
        iconColor = Color.White,
    )
    Box {
        // Row order puts the palette and the volume popup to the left of the button column.
        Row(
            modifier = Modifier
                .singlePointer(),
        horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both this flag and the caller's flag must be true, so collapsing hides the palette
            // even if the caller still marks it visible.
            if (showPalette && isPaletteVisible) {
                PaletteColumn(
                    colors = paletteColors,
                    selectedColor = brushColor,
                    onColorSelected = onColorSelected,
                    modifier = Modifier.padding(
                        start = PALETTE_SHADOW_SPACE,
                        top = buttonSize * 2,
                        end = PALETTE_SHADOW_SPACE,
                        bottom = PALETTE_SHADOW_SPACE,
                    ),
                )
            }
            if (showPalette && showsVolume && isVolumeVisible) {
                val popupHeight = buttonSize * volumeSlots
                // The popup's bottom edge lines up with the volume button's bottom edge. With 48dp
                // buttons in portrait, the top is 48 × (6 + 1 - 4) + 1 = 145dp and the height is
                // 192dp, so the bottom is at 337dp. The volume button spans 289–337dp because the
                // 1dp divider sits above it. In landscape, 2.5 slots give a top of 217dp, a height
                // of 120dp and the same 337dp bottom.
                val popupTop = buttonSize * (VOLUME_BUTTON_INDEX + 1 - volumeSlots) + DIVIDER_HEIGHT
                CastVolumePopup(
                    volume = castVolume,
                    onVolumeChange = onVolumeChange,
                    width = buttonSize,
                    height = popupHeight,
                    modifier = Modifier.padding(
                        start = PALETTE_SHADOW_SPACE,
                        top = popupTop,
                        end = PALETTE_SHADOW_SPACE,
                        bottom = PALETTE_SHADOW_SPACE,
                    ),
                )
            }
            // The column is exactly one button wide, so the divider's fillMaxWidth matches the
            // button width.
            Column(
                modifier = Modifier.width(buttonSize),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The toggle is always shown. Collapsing removes every other button and both
                // popups.
                DraggableToggle(
                    expanded = showPalette,
                    size = buttonSize,
                    onToggle = {
                        onDismissPopups()
                        showPalette = !showPalette
                    },
                    onDragStart = onDragStart,
                    onDrag = onDrag,
                )
                if (showPalette) {
                    ToolbarButton(
                        icon = R.drawable.ic_mouse_cursor,
                        size = buttonSize,
                        style = style,
                        onClick = {
                            onDismissPopups()
                            state.selectPointer()
                        },
                        selected = state.isPointerSelected,
                    )
                    // showChevron follows the brush selection, so the chevron only appears on the
                    // active brush.
                    BrushButton(
                        color = brushColor,
                        selected = state.isBrushSelected,
                        showChevron = state.isBrushSelected,
                        size = buttonSize,
                        style = style,
                        enabled = true,
                        onClick = onBrushClick,
                    )
                    ToolbarButton(
                        icon = R.drawable.ic_annotator_undo,
                        size = buttonSize,
                        style = style,
                        onClick = {
                            onDismissPopups()
                            onUndo()
                        },
                    )
                    ToolbarButton(
                        icon = R.drawable.ic_annotator_eraser,
                        size = buttonSize,
                        style = style,
                        onClick = {
                            onDismissPopups()
                            state.enableEraser()
                        },
                        selected = state.eraserEnabled,
                    )
                    ToolbarButton(
                        icon = R.drawable.ic_annotator_clear,
                        size = buttonSize,
                        style = style,
                        onClick = {
                            onDismissPopups()
                            onClear()
                        },
                    )
                    // The 1dp line between the clear button and the volume button. Its height is
                    // included in the button-size calculation.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(DIVIDER_HEIGHT)
                            .background(colorResource(R.color.garvodex_blue)),
                    )
                    if (showsVolume) {
                        // Zero or a negative volume shows the muted icon. Example: 0f gives the
                        // muted icon and 0.01f gives the normal one.
                        val volumeIcon = if (castVolume <= 0f)
                            R.drawable.ic_cast_volume_off else R.drawable.ic_cast_volume
                        ToolbarButton(
                            icon = volumeIcon,
                            size = buttonSize,
                            style = style,
                            onClick = onVolumeClick,
                            selected = isVolumeVisible,
                        )
                    }
                    ToolbarButton(
                        icon = R.drawable.collabspot_save,
                        size = buttonSize,
                        style = style,
                        onClick = {
                            onDismissPopups()
                            onCapture()
                        },
                    )
                }
            }
        }
    }
}

// Toggle button that doubles as the toolbar's drag handle: a press starts a
// drag, a vertical move past the touch slop reports the offset, and a release
// without dragging toggles the toolbar.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun DraggableToggle(
    expanded: Boolean,
    size: Dp,
    onToggle: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
) {
    // The slop is in pixels, matching rawY, so the comparison below needs no conversion.
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // The event handler reads .value at event time, so it always calls the newest callbacks passed
    // in.
    val currentOnToggle = rememberUpdatedState(onToggle)
    val currentOnDragStart = rememberUpdatedState(onDragStart)
    val currentOnDrag = rememberUpdatedState(onDrag)
    // Remembered so the press position and the dragging flag persist between separate motion
    // events.
    val gesture = remember { DragGesture() }
    val icon = rememberDrawable(
        if (expanded) R.drawable.ic_collab_collapse else R.drawable.ic_collabspot,
    )
    DrawableImage(
        drawable = icon,
        modifier = Modifier
            .size(size)
            .pointerInteropFilter { event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // rawY is a screen coordinate. It stays steady while the toolbar itself
                        // moves under the finger, which local coordinates would not.
                        gesture.downRawY = event.rawY
                        gesture.dragging = false
                        // This fires on every press, including presses that end as a simple tap.
                        currentOnDragStart.value()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The offset is measured from the press point, not from the last move, so
                        // onDrag always receives the total offset. Example: with a press at 500px
                        // and an 8px slop, a move to 505 is ignored, 512 starts dragging and sends
                        // 12, and a later move back to 503 still sends 3.
                        val deltaY = event.rawY - gesture.downRawY
                        if (!gesture.dragging && abs(deltaY) > touchSlop) {
                            gesture.dragging = true
                        }
                        if (gesture.dragging) currentOnDrag.value(deltaY)
                    }
                    MotionEvent.ACTION_UP -> {
                        // A release after the slop was crossed ends the drag without toggling.
                        if (!gesture.dragging) currentOnToggle.value()
                    }
                }
                // Returning true for every event means this filter consumes the whole gesture, so
                // views underneath never see it.
                true
            },
    )
}
