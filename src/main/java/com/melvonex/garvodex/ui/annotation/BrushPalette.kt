/*
 * Builds the annotation brush controls: a toolbar button tinted with the current brush colour, and
 * a vertical palette of round colour swatches. paletteColors puts the caller's colour ahead of
 * five fixed colours. PaletteColumn marks a swatch as selected by comparing its colour with the
 * selected colour through isSameColor, which ignores alpha, so a translucent brush colour still
 * matches its opaque swatch. The selected swatch gets two grey rings drawn behind it.
 */
package com.melvonex.garvodex.ui.annotation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.melvonex.garvodex.R

val paletteShape = RoundedCornerShape(20.dp)
val paletteElevation = 8.dp

/**
 * Or-ing this sets the alpha byte to 0xFF and keeps the RGB bits, e.g. 0x3300FF00 becomes
 * 0xFF00FF00.
 */
private const val OPAQUE = 0xFF000000.toInt()
private const val RGB_MASK = 0x00FFFFFF

/**
 * Duplicates are not removed, so if the first colour is pure red then red appears twice and both
 * swatches show as selected.
 */
private val PaletteFixedColors = listOf(
    0xFFFF0000.toInt(), // red
    0xFFFFFF00.toInt(), // yellow
    0xFF00FF00.toInt(), // green
    0xFF74DEFF.toInt(), // light blue
    0xFFD4B3F2.toInt(), // lavender
)

// The given colour, made opaque, leads the fixed colours.
fun paletteColors(firstColor: Int): List<Int> =
    listOf(firstColor or OPAQUE) + PaletteFixedColors

private val RING_OUTER = Color(0xFFB8B8C2)
private val RING_INNER = Color(0xFF94949E)

@Composable
fun BrushButton(
    color: Int,
    showChevron: Boolean,
    selected: Boolean,
    size: Dp,
    style: ToolbarStyle,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The overlay that is passed to ToolbarButton fills the button with the chevron, tinted with
    // the style's icon colour. It draws nothing when showChevron is false.
    val palette: @Composable BoxScope.() -> Unit = {
        if (showChevron) {
            Image(
                painter = painterResource(id = R.drawable.ic_annotator_chevron),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                colorFilter = ColorFilter.tint(style.iconColor),
            )
        }
    }

    // The icon tint is forced opaque, so a brush colour with a low alpha still shows clearly on
    // the button.
    ToolbarButton(
        icon = R.drawable.ic_annotator,
        activeColor = Color(OPAQUE or color),
        size = size,
        style = style,
        onClick = onClick,
        selected = selected,
        enabled = enabled,
        overlay = palette,
    )
}

@Composable
fun PaletteColumn(
    colors: List<Int>,
    selectedColor: Int,
    onColorSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .shadow(elevation = paletteElevation, shape = paletteShape)
            .background(color = Color.White, shape = paletteShape)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The click lambda is remembered per callback and colour, so recomposition reuses the same
        // lambda until either of them changes.
        colors.forEach { argb ->
            PaletteSwatch(
                color = argb,
                selected = isSameColor(argb, selectedColor),
                onClick = remember(onColorSelected, argb) { { onColorSelected(argb) } },
                cellHeight = 38.dp,
            )
        }
    }
}

@Composable
fun PaletteSwatch(color: Int, selected: Boolean, onClick: () -> Unit, cellHeight: Dp = 48.dp) {
    Box(
        modifier = Modifier.size(width = 38.dp, height = cellHeight),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            // Each ring's radius is reduced by half its stroke width so the stroke stays inside
            // the canvas. At 38dp with a 2dp ring, the outer ring has an 18dp radius and covers 17
            // to 19dp. The inner ring has a 14dp radius, which is centred on the 28dp swatch's
            // edge.
            Canvas(modifier = Modifier.size(38.dp)) {
                val ring = 2.dp.toPx()
                drawCircle(
                    color = RING_OUTER,
                    radius = (size.minDimension - ring) / 2f,
                    style = Stroke(width = ring),
                )
                drawCircle(
                    color = RING_INNER,
                    radius = (size.minDimension - ring) / 2f - 4.dp.toPx(),
                    style = Stroke(width = ring),
                )
            }
        }
        // This swatch is drawn after the rings, so it covers the inner half of the inner ring.
        // Only this 28dp circle responds to clicks.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(Color(color))
                .clickable(onClick = onClick),
        )
    }
}

// Compares two colours ignoring alpha.
fun isSameColor(first: Int, second: Int): Boolean = (first and RGB_MASK) == (second and RGB_MASK)
