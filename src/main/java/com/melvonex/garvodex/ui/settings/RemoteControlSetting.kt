/*
 * Shows a settings row that reports whether remote control access is on, using
 * RemoteControlAccess.isEnabled as the source of truth. When access is off, the row shows a button
 * that opens RemoteControlGuideDialog, and confirming the dialog calls
 * RemoteControlAccess.openSettings. The status is held in Compose state and queried again on every
 * resume, so returning from the system settings updates the row without any callback from there.
 */
package com.melvonex.garvodex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.melvonex.garvodex.R
import com.melvonex.garvodex.service.RemoteControlAccess
import com.melvonex.garvodex.ui.components.AvaButton
import com.melvonex.garvodex.ui.components.AvaDialog
import com.melvonex.garvodex.ui.components.AvaDialogCard
import com.melvonex.garvodex.ui.components.textSizeResource

/**
 * Settings row that shows whether remote control access is enabled.
 *
 * When it is off, the button opens a guide dialog that leads to the system settings.
 * The state is re-checked every time the screen resumes.
 */
@Composable
fun RemoteControlSetting(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Plain remember, so the status is computed once per composition instance; later changes
    // arrive only through the resume effect below.
    val enabledState = remember { mutableStateOf(RemoteControlAccess.isEnabled(context)) }
    // rememberSaveable keeps the dialog open across configuration changes, while the enabled flag
    // is simply re-queried.
    val showGuideState = rememberSaveable { mutableStateOf(false) }

    // Runs on each ON_RESUME, including the first, and restarts if the context changes.
    LifecycleResumeEffect(context) {
        enabledState.value = RemoteControlAccess.isEnabled(context)
        // Required by LifecycleResumeEffect; there is nothing to release on pause or dispose.
        onPauseOrDispose {}
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(id = R.string.remote_control_setting_title),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = textSizeResource(id = R.dimen.txt_normal)
        )

        // The status text and the button share one fixed size, so the title column keeps the same
        // width when the state flips.
        val actionModifier = Modifier.size(
            width = SETTING_BUTTON_WIDTH,
            height = dimensionResource(id = R.dimen.edTxt_height)
        )
        // When access is on, the row only shows the status text and offers no action to turn it
        // off.
        if (enabledState.value) {
            Box(
                modifier = actionModifier,
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(id = R.string.remote_control_status_on),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = textSizeResource(id = R.dimen.txt_normal),
                    maxLines = 1
                )
            }
        } else {
            AvaButton(
                text = stringResource(id = R.string.remote_control_turn_on),
                onClick = { showGuideState.value = true },
                modifier = actionModifier
            )
        }
    }

    if (showGuideState.value) {
        // The dialog is hidden before leaving for settings, so it is gone when the user comes back
        // and the resume check refreshes the row.
        RemoteControlGuideDialog(
            onConfirm = {
                showGuideState.value = false
                RemoteControlAccess.openSettings(context)
            },
            onDismiss = { showGuideState.value = false }
        )
    }
}

/**
 * Stateless guide dialog whose visibility is owned by the caller through onConfirm and onDismiss.
 */
@Composable
fun RemoteControlGuideDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val horizontalPadding = dimensionResource(id = R.dimen.margin_xlarge)
    AvaDialog(onDismiss, colorResource(id = R.color.dialog_translucent_gray), false) {
        // Closing the card uses the same onDismiss as the dialog; verticalScroll lets long guide
        // text scroll when the card is taller than the screen.
        AvaDialogCard(
            title = stringResource(id = R.string.remote_control_setting_title),
            width = dimensionResource(id = R.dimen.login_dialog_width),
            modifier = Modifier.verticalScroll(rememberScrollState()),
            onClose = onDismiss
        ) {
            Text(
                text = stringResource(id = R.string.remote_control_guide_text),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = horizontalPadding,
                        end = horizontalPadding,
                        top = 24.dp
                    ),
                color = colorResource(id = R.color.dialog_content_txt),
                fontSize = textSizeResource(id = R.dimen.txt_normal)
            )
            // These 24dp spacers match the text's 24dp top padding, so the button has equal space
            // above and below it.
            Spacer(modifier = Modifier.height(24.dp))
            AvaButton(
                text = stringResource(id = R.string.remote_control_go_to_settings),
                onClick = onConfirm,
                modifier = Modifier
                    .padding(horizontal = horizontalPadding)
                    .fillMaxWidth()
                    .height(dimensionResource(id = R.dimen.login_btn_height))
            )
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
