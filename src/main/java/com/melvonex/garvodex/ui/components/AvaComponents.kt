/*
 * Shared Compose pieces for screens: a title bar, a pressable image, two button styles, a filtered
 * single-line text field, and a dialog shell with a matching card layout. Each pressable piece
 * remembers its own MutableInteractionSource, reads the pressed state with
 * collectIsPressedAsState, and switches its drawable, fill or border on that state. The default
 * ripple is off (indication = null), so that switch is the only press feedback. AvaDialog supplies
 * the window, the fading scrim and outside-tap dismissal. When AvaDialogCard is placed inside it
 * as content, the card swallows its own taps, so the scrim's dismiss handler fires only outside
 * the card. Sizes and colors come from dimen and color resources.
 */
package com.melvonex.garvodex.ui.components

import android.view.WindowManager
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.theme.GarvoDexTheme

/**
 * Length of the dialog fade-in in milliseconds, passed to tween in AvaDialog.
 */
private const val DIALOG_FADE_MS = 200

// Reads a dimen resource in pixels and converts it to sp.
@Composable
fun textSizeResource(@DimenRes id: Int): TextUnit {
    // Despite its name, context holds Resources, not a Context.
    val context = LocalResources.current
    val density = LocalDensity.current
    // getDimension returns pixels already scaled by density, and toSp divides back by density and
    // font scale. With density 2, a 16dp dimen reads as 32 px and comes back as 16.sp when the
    // font scale is 1.
    return with(density) { context.getDimension(id).toSp() }
}

// Navy bar with the logo at the leading edge. Pass `actions` for any
// trailing controls.
@Composable
fun AvaTitleBar(
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier is applied first, so its padding or size constraints act before the
    // fixed height and navy background.
    Row(
        modifier
            .fillMaxWidth()
            .height(dimensionResource(R.dimen.title_bar_height))
            .background(colorResource(R.color.garvodex_navy)),
        verticalAlignment = Alignment.CenterVertically,
        // The logo weights to fill the bar, so trailing actions sit at the end.
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the logo all width left after the actions are measured, so actions only
        // get their intrinsic width. Fit with CenterStart keeps the logo's aspect ratio and pins
        // it to the leading side of the padded area.
        Image(
            painter = painterResource(R.drawable.syncast),
            contentDescription = null,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(dimensionResource(R.dimen.padding_normal)),
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit,
        )
        // Actions run in RowScope, so they can use weight or align themselves. With the default
        // empty lambda, the logo spans the whole bar.
        actions()
    }
}

// Tappable image that swaps to its pressed variant while pressed.
@Composable
fun PressableImage(
    @DrawableRes normal: Int,
    @DrawableRes pressed: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
) {
    // The source is remembered so one instance survives recomposition. A fresh one on each pass
    // would drop the pressed state mid-press.
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    // A null contentDescription leaves the image undescribed for accessibility services, and the
    // drawable swap is the only feedback on press.
    Image(
        painter = painterResource(if (isPressed) pressed else normal),
        contentDescription = null,
        modifier = modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick),
        alignment = alignment,
        contentScale = ContentScale.Fit,
    )
}

// Blue-outlined button with an uppercase label; the fill turns
// list_item_pressed_bg on press.
@Composable
fun AvaOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same remembered source pattern as PressableImage; the pressed state drives the fill instead
    // of the drawable.
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(dimensionResource(R.dimen.corner_radius))
    // Clip comes before background, so the pressed fill stays inside the rounded corners. The
    // border is drawn over that fill using the same shape.
    Box(
        modifier
            .clip(shape)
            .background(if (isPressed) colorResource(R.color.list_item_pressed_bg) else Color.Transparent)
            .border(
                dimensionResource(R.dimen.outlined_btn_stroke_width),
                colorResource(R.color.garvodex_blue),
                shape,
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is uppercased here, so callers pass normal-case text. With maxLines = 1 and
        // the default overflow, a long label is cut at the box edge.
        Text(
            text = text.uppercase(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

// Filled button: orange when enabled and Orange is chosen, blue otherwise.
// Pressed adds the btn_stroke_pressed border.
@Composable
fun AvaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: AvaButtonColor = AvaButtonColor.Orange,
    textColor: Color = colorResource(R.color.dialog_body_txt),
    enabled: Boolean = true,
) {
    // textColor's default is read from a color resource when the call is composed, so it follows
    // the current configuration.
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    val shape = RoundedCornerShape(dimensionResource(R.dimen.corner_radius))
    // A disabled button always gets garvodex_blue whatever color is passed, and its label color
    // stays the same. Disabled and blue buttons therefore look identical.
    Box(
        modifier
            .background(
                colorResource(
                    if (enabled && color == AvaButtonColor.Orange) R.color.garvodex_orange
                    else R.color.garvodex_blue
                ),
                shape,
            )
            .then(
                if (isPressed) Modifier.border(
                    dimensionResource(R.dimen.stroke_width),
                    colorResource(R.color.btn_stroke_pressed),
                    shape,
                ) else Modifier
            )
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text.uppercase(),
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

// Single-line text field on a rounded edit_bg box, with an edit_hint
// placeholder while empty.
@Composable
fun AvaTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "",
    textSize: TextUnit = textSizeResource(R.dimen.txt_normal),
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLength: Int = Int.MAX_VALUE,
    allowedCharacters: ((Char) -> Boolean)? = null,
    focusRequester: FocusRequester? = null,
    enabled: Boolean = true,
) {
    // Value is fully controlled: what shows is always the value passed in. If the caller does not
    // store the result of onValueChange, typing has no visible effect.
    BasicTextField(
        value = value,
        // Drops characters that are not allowed, then clamps to maxLength.
        onValueChange = { input ->
            val filtered = if (allowedCharacters != null) {
                input.filter { allowedCharacters(it) }
            } else input
            onValueChange(filtered.take(maxLength))
        },
        modifier = modifier
            .fillMaxWidth()
            .height(dimensionResource(R.dimen.edTxt_height))
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        enabled = enabled,
        textStyle = TextStyle(color = colorResource(R.color.edit_txt), fontSize = textSize),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(colorResource(R.color.edit_txt)),
        decorationBox = { innerTextField ->
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        if (enabled) colorResource(R.color.edit_bg)
                        else MaterialTheme.colorScheme.background,
                        RoundedCornerShape(dimensionResource(R.dimen.corner_radius)),
                    )
                    .padding(horizontal = dimensionResource(R.dimen.edit_txt_padding_horizontal)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint depends on the committed value, not on raw input. It sits in the same
                // start-aligned Box under innerTextField, so the cursor appears at the start of
                // the hint.
                if (value.isEmpty()) {
                    Text(
                        text = hint,
                        color = colorResource(R.color.edit_hint),
                        fontSize = textSize,
                        maxLines = 1,
                    )
                }
                innerTextField()
            }
        },
    )
}

// Centered dialog over a fading scrim. The window's own dim is turned off,
// and fullScreen adds FLAG_FULLSCREEN to the dialog window.
@Composable
fun AvaDialog(
    onDismissRequest: () -> Unit,
    scrimColor: Color,
    dismissOnClickOutside: Boolean,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    fullScreen: Boolean = false,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the content fill the whole dialog window, so the scrim
    // Box covers the screen rather than a default-width panel.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The dialog's window is found through the parent view. If that parent is not a
        // DialogWindowProvider, window is null and the effect below does nothing.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful recomposition, so these settings are reapplied
        // each time. A zero dim amount leaves scrimColor as the only darkening.
        SideEffect {
            window?.setDimAmount(0f)
            if (fullScreen) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        // Animatable is remembered and LaunchedEffect(Unit) starts once when the dialog enters
        // composition, so the fade plays only on open. Leaving composition removes the dialog at
        // once.
        val fade = remember { Animatable(0f) }
        LaunchedEffect(Unit) { fade.animateTo(1f, tween(DIALOG_FADE_MS)) }
        GarvoDexTheme {
            // Alpha sits before background, so scrim and content fade together. Clickable sits
            // before padding, so the whole Box area, padding included, triggers dismissal unless a
            // child consumes the tap.
            Box(
                Modifier
                    .fillMaxSize()
                    .singlePointer()
                    // The fade applies to the scrim as well.
                    .alpha(fade.value)
                    .background(scrimColor)
                    .then(
                        if (dismissOnClickOutside)
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onDismissRequest,
                            )
                        else Modifier
                    )
                    .padding(contentPadding),
                contentAlignment = Alignment.Center,
            ) { content() }
        }
    }
}

// Rounded dialog card: a navy title panel (title and optional close button)
// over a centered content column. The card's clickable consumes taps so a
// dismiss-on-outside-click scrim doesn't receive them.
@Composable
fun AvaDialogCard(
    title: String,
    width: Dp,
    modifier: Modifier = Modifier,
    titleTextSize: TextUnit = textSizeResource(R.dimen.txt_large),
    titleVerticalPadding: Dp = dimensionResource(R.dimen.padding_small),
    onClose: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One corner radius serves both the card and the top of the title panel. The Column is not
    // clipped, so the panel needs its own rounded top to match.
    val corner = dimensionResource(R.dimen.dialog_corner_radius)
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier
            .width(width)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(corner))
            .clickable(interactionSource = interaction, indication = null) { },
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.garvodex_navy), RoundedCornerShape(topStart = corner, topEnd = corner)),
            contentAlignment = Alignment.Center,
        ) {
            // The Box centers the title across the full panel width. Equal horizontal padding
            // keeps it centered while stopping it from running under the close icon, and long
            // titles end in an ellipsis.
            Text(
                text = title,
                // Horizontal margin leaves room for the close button only
                // when there is one.
                modifier = Modifier.padding(
                    horizontal = if (onClose != null) dimensionResource(R.dimen.margin_xlarge)
                    else 0.dp,
                    vertical = titleVerticalPadding,
                ),
                color = Color.White,
                fontSize = titleTextSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (onClose != null) {
                // The icon is aligned to the end over the title area, with a fixed 25dp height and
                // width from the drawable's aspect ratio. Its clickable keeps the default
                // indication, unlike the other controls in this file.
                Image(
                    painter = painterResource(R.drawable.close),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = dimensionResource(R.dimen.margin_small))
                        .height(25.dp)
                        .clickable(onClick = onClose),
                )
            }
        }
        // The inner Column wraps its content and sits at the start of the card's Column. Children
        // are centered against the widest child, and a child must fill width to be centered in the
        // card.
        Column(content = content, horizontalAlignment = Alignment.CenterHorizontally)
    }
}
