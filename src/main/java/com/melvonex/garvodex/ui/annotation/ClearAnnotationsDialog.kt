/*
 * Shows one confirmation card, with a warning title, a message and Cancel and Delete buttons, in
 * two hosts: a dialog built on AvaDialog, or an overlay Box drawn inside the caller's layout. In
 * both hosts a tap on the dimmed area outside the card calls onCancel, and the card itself calls
 * onCancel from Cancel and onConfirm from Delete. Nothing here keeps a shown or hidden flag, so
 * the caller decides when either host is composed.
 */
package com.melvonex.garvodex.ui.annotation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.components.AvaButton
import com.melvonex.garvodex.ui.components.AvaDialog
import com.melvonex.garvodex.ui.components.AvaDialogCard
import com.melvonex.garvodex.ui.components.AvaOutlinedButton
import com.melvonex.garvodex.ui.components.textSizeResource

@Composable
fun ClearAnnotationsDialog(onCancel: () -> Unit, onConfirm: () -> Unit) {
    // Dismiss requests and outside clicks both go to onCancel, so the caller handles every way of
    // backing out in the same callback as the Cancel button.
    AvaDialog(
        onDismissRequest = onCancel,
        scrimColor = colorResource(R.color.dialog_translucent_gray),
        dismissOnClickOutside = true
    ) {
        ClearAnnotationsCard(onCancel, onConfirm)
    }
}

@Composable
fun ClearAnnotationsOverlay(onCancel: () -> Unit, onConfirm: () -> Unit) {
    // Remembered so one instance survives recomposition; it is passed with indication = null so
    // that a tap on the scrim shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Fills the whole parent and takes taps on the tinted backdrop as a cancel, giving the overlay
    // the same tap-outside behaviour as the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.dialog_translucent_gray))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        ClearAnnotationsCard(onCancel, onConfirm)
    }
}

@Composable
private fun ClearAnnotationsCard(onCancel: () -> Unit, onConfirm: () -> Unit) {
    // The message and the button row both use this padding, so their left and right edges line up.
    val horizontalPadding = dimensionResource(R.dimen.margin_large)
    val buttonHeight = dimensionResource(R.dimen.login_btn_height)
    AvaDialogCard(
        title = stringResource(R.string.warning),
        width = dimensionResource(R.dimen.dialog_width),
    ) {
        Text(
            text = stringResource(R.string.clear_annotations_message),
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = horizontalPadding,
                    top = dimensionResource(R.dimen.margin_xlarge),
                    end = horizontalPadding
                ),
            fontSize = textSizeResource(R.dimen.txt_normal),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface
        )

        // This fixed 20dp gap does not come from a dimension resource, unlike the spacing around
        // it.
        Spacer(modifier = Modifier.height(20.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(
                dimensionResource(R.dimen.margin_normal)
            ),
            verticalAlignment = Alignment.Top
        ) {
            // With weight(1f) on both buttons, they split the row width equally after the
            // margin_normal gap is taken out.
            AvaOutlinedButton(
                text = stringResource(R.string.cancel),
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .height(buttonHeight)
            )
            AvaButton(
                text = stringResource(R.string.delete),
                onClick = onConfirm,
                modifier = Modifier
                    .weight(1f)
                    .height(buttonHeight)
            )
        }

        // Adds space below the buttons that matches the margin_xlarge above the message.
        Spacer(modifier = Modifier.height(dimensionResource(R.dimen.margin_xlarge)))
    }
}
