/*
 * Draws the dashboard for a connected unit and a separate blocking dialog shown while mirroring
 * starts or stops. DashboardScreen stacks a header row, a status row and a button area, and passes
 * the state and click callbacks down to DashboardButtons. DashboardButtons picks a side-by-side or
 * stacked layout from a boolean resource and builds two DashboardButton calls. Each button keeps
 * only a remembered interaction source and derives its look from its parameters. Apart from that
 * layout resource, everything shown comes from DashboardUiState or MirrorTransition, so the screen
 * changes only when the caller recomposes it with new values.
 */
package com.melvonex.garvodex.ui.dashboard

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.components.textSizeResource
import com.melvonex.garvodex.ui.theme.GarvoDexTheme
import com.melvonex.garvodex.viewmodels.DashboardUiState
import com.melvonex.garvodex.viewmodels.MirrorTransition

@Composable
fun DashboardScreen(
    state: DashboardUiState,
    onMirrorClick: () -> Unit,
    onRemoteDesktopClick: () -> Unit,
    onDisconnectClick: () -> Unit,
) {
    // Read once so the device name and the status text use the same theme colour.
    val textColor = MaterialTheme.colorScheme.onBackground
    val margin = dimensionResource(R.dimen.margin_normal)

    // The two header rows take their natural height, and the button area's weight(1f) gives it all
    // the height that is left.
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = margin, end = margin, top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painter = painterResource(R.drawable.unit_icon), contentDescription = null)
            // weight(1f) lets the name fill the free width and keeps the disconnect icon at the
            // end. A long name is cut to one line with an ellipsis instead of pushing the icon off
            // screen.
            Text(
                text = state.deviceName,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = margin),
                color = textColor,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With indication = null the icon shows no ripple. A tap calls onDisconnectClick
            // directly, with no confirmation step here.
            val interaction = remember { MutableInteractionSource() }
            Image(
                painter = painterResource(R.drawable.unit_disconnect),
                contentDescription = null,
                modifier = Modifier.clickable(interactionSource = interaction, indication = null, onClick = onDisconnectClick),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = margin, end = margin, top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is always status_ready; only the text below reflects mirroring.
            Image(painter = painterResource(R.drawable.status_ready), contentDescription = null)
            // showsMirroring true picks rx_status_projecting, false picks rx_status_ready.
            Text(
                text = stringResource(
                    if (state.showsMirroring) R.string.rx_status_projecting
                    else R.string.rx_status_ready,
                ),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = margin),
                color = textColor,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The bottom padding keeps the buttons off the screen edge. The weight here is what lets
        // the buttons settle at the bottom of the remaining space.
        DashboardButtons(
            state = state,
            onMirrorClick = onMirrorClick,
            onRemoteDesktopClick = onRemoteDesktopClick,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(bottom = dimensionResource(R.dimen.margin_large)),
        )
    }
}

@Composable
private fun DashboardButtons(
    state: DashboardUiState,
    onMirrorClick: () -> Unit,
    onRemoteDesktopClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The resource system can give this boolean different values for different configurations. So
    // the same state can lay out as a row or a column without any code change.
    val sideBySide = booleanResource(R.bool.dashboard_buttons_side_by_side)
    val margin = dimensionResource(R.dimen.margin_normal)

    if (sideBySide) {
        // Both buttons have weight(1f), so they split the row width equally and sit at its bottom.
        Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
            // Mirroring stays clickable unless isModerated is set. For example, showsMirroring =
            // true and isModerated = false give the ic_mirror_play_start icon, orange text and an
            // enabled button.
            DashboardButton(
                icon = if (state.showsMirroring) R.drawable.ic_mirror_play_start else R.drawable.ic_mirror_play,
                text = stringResource(R.string.mirror_btn),
                textColor = colorResource(
                    if (state.showsMirroring) R.color.garvodex_orange else R.color.dashboard_btn_txt,
                ),
                enabled = !state.isModerated,
                onClick = onMirrorClick,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = margin),
            )
            // Disabled whenever showsMirroring is true, so remote desktop cannot be started from
            // here while projection is shown.
            DashboardButton(
                icon = R.drawable.ic_rx_remote_desktop_start,
                text = stringResource(R.string.remote_desktop_btn),
                textColor = colorResource(R.color.dashboard_btn_txt),
                enabled = !state.showsMirroring,
                onClick = onRemoteDesktopClick,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = margin),
            )
        }
    } else {
        // Arrangement.Bottom pushes the stacked buttons to the bottom of the weighted area.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            // Same rules as the side-by-side branch; any change to either button must be made in
            // both branches.
            DashboardButton(
                icon = if (state.showsMirroring) R.drawable.ic_mirror_play_start else R.drawable.ic_mirror_play,
                text = stringResource(R.string.mirror_btn),
                textColor = colorResource(
                    if (state.showsMirroring) R.color.garvodex_orange else R.color.dashboard_btn_txt,
                ),
                enabled = !state.isModerated,
                onClick = onMirrorClick,
                modifier = Modifier.fillMaxWidth().padding(horizontal = margin),
            )
            // Only the stacked layout needs this gap; in the row layout the horizontal padding
            // separates the buttons.
            Spacer(Modifier.height(dimensionResource(R.dimen.margin_large)))
            DashboardButton(
                icon = R.drawable.ic_rx_remote_desktop_start,
                text = stringResource(R.string.remote_desktop_btn),
                textColor = colorResource(R.color.dashboard_btn_txt),
                enabled = !state.showsMirroring,
                onClick = onRemoteDesktopClick,
                modifier = Modifier.fillMaxWidth().padding(horizontal = margin),
            )
        }
    }
}

@Composable
private fun DashboardButton(
    @DrawableRes icon: Int,
    text: String,
    textColor: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by background, border and clip so their corners line up.
    val shape = RoundedCornerShape(dimensionResource(R.dimen.dashboard_btn_corner_radius))
    val interaction = remember { MutableInteractionSource() }
    // Because the clickable below has no indication, swapping the background colour is the only
    // visual press feedback.
    val pressed by interaction.collectIsPressedAsState()
    val background = colorResource(
        if (pressed) R.color.dashboard_btn_pressed_bg else R.color.dashboard_btn_bg,
    )

    // When disabled, the whole button is drawn at ALPHA_DISABLED and the clickable is turned off.
    // It then ignores taps, so its pressed colour cannot appear.
    Column(
        modifier = modifier
            .height(dimensionResource(R.dimen.dashboard_btn_height))
            .alpha(if (enabled) ALPHA_ENABLED else ALPHA_DISABLED)
            .background(background, shape)
            .border(
                width = dimensionResource(R.dimen.stroke_width),
                color = colorResource(R.color.dashboard_btn_stroke),
                shape = shape,
            )
            .clip(shape)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative; the Text below carries the label.
        Image(painter = painterResource(icon), contentDescription = null)
        Text(
            text = text,
            modifier = Modifier.padding(top = dimensionResource(R.dimen.dashboard_btn_drawable_padding)),
            color = textColor,
            fontSize = textSizeResource(R.dimen.txt_normal),
        )
    }
}

/** Non-dismissable progress dialog shown while mirroring starts or stops. */
@Composable
fun MirrorProgressDialog(transition: MirrorTransition) {
    // The dismiss callback is empty and both dismiss flags are false, so the user cannot close the
    // dialog. It goes away only when the caller stops composing MirrorProgressDialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // Inside a Dialog the content view's parent normally implements DialogWindowProvider. If
        // it does not, window is null and the safe calls leave the dim unchanged.
        val view = LocalView.current
        val window = (view.parent as? DialogWindowProvider)?.window
        // Keyed on window, so the lambda is rebuilt only if the dialog window changes.
        val dim = remember(window) { { window?.setDimAmount(DIM_AMOUNT) } }
        // SideEffect runs after every successful composition, so the dim amount is applied again
        // on each recomposition.
        SideEffect { dim() }
        // The colors below come from the colorScheme that GarvoDexTheme provides here.
        GarvoDexTheme {
            // A rounded surface panel with wider horizontal than vertical padding holds the
            // spinner and its text side by side.
            Row(
                modifier = Modifier
                    .background(
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                        RoundedCornerShape(dimensionResource(R.dimen.dialog_corner_radius)),
                    )
                    .padding(
                        horizontal = dimensionResource(R.dimen.margin_xlarge),
                        vertical = dimensionResource(R.dimen.margin_large),
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No progress value is passed, so the indicator spins indeterminately.
                CircularProgressIndicator(modifier = Modifier.size(PROGRESS_SIZE), color = colorResource(R.color.garvodex_orange))
                // MirrorTransition.Starting shows mirror_starting; any other value shows
                // mirror_stopping.
                Text(
                    text = stringResource(
                        if (transition == MirrorTransition.Starting) R.string.mirror_starting else R.string.mirror_stopping,
                    ),
                    modifier = Modifier.padding(start = dimensionResource(R.dimen.margin_large)),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = textSizeResource(R.dimen.txt_normal),
                )
            }
        }
    }
}

/**
 * Full opacity for an enabled DashboardButton.
 */
private const val ALPHA_ENABLED = 1f
/**
 * A disabled button is drawn at a quarter of full opacity.
 */
private const val ALPHA_DISABLED = 0.25f
/**
 * Passed to Window.setDimAmount, which takes 0 for no dimming up to 1 for full. So 0.4 darkens the
 * screen behind the dialog partly.
 */
private const val DIM_AMOUNT = 0.4f
/**
 * Fixed size of the dialog's progress indicator.
 */
private val PROGRESS_SIZE = 48.dp
