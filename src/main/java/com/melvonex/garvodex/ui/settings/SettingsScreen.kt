/*
 * Builds the settings screen: the device IP and version are shown read-only, the device name can
 * be edited and applied, and a remote-control setting sits below them. The view model's deviceName
 * flow supplies the stored name, while a separate local buffer holds what the user types. Apply is
 * enabled only when that buffer differs from the stored name and is not blank; pressing it sends
 * the buffer to the view model and shows a toast. SettingField draws every entry the same way: a
 * title above a text field, with optional content to the right.
 */
package com.melvonex.garvodex.ui.settings

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.components.AvaButton
import com.melvonex.garvodex.ui.components.AvaTextField
import com.melvonex.garvodex.ui.components.ToastHelper
import com.melvonex.garvodex.ui.components.textSizeResource
import com.melvonex.garvodex.viewmodels.SettingsViewModel

/**
 * Passed as maxLength to the text field of every SettingField, so it applies to the IP and version
 * fields as well as the device name.
 */
private const val DEVICE_NAME_MAX_LENGTH = 24
val SETTING_BUTTON_WIDTH = 90.dp

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    model: SettingsViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Collected with the lifecycle, so it updates only while the screen is at least started. It is
    // compared against the edit buffer to decide whether Apply is enabled.
    val storedName by model.deviceName.collectAsStateWithLifecycle()
    // Seeded once from the flow's current value. rememberSaveable keeps the user's typing across
    // recreation, and later emissions of deviceName do not overwrite the buffer.
    var editedName by rememberSaveable { mutableStateOf(model.deviceName.value) }
    // Recomputed on every recomposition. With stored "Cam1", an edit of "Cam1" or "   " disables
    // Apply and "Cam2" enables it. If deviceName later emits the applied name, the two match again
    // and Apply disables.
    val canApply = editedName.isNotBlank() && editedName != storedName

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The bottom padding is zero because the content column below adds its own top margin.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    dimensionResource(R.dimen.margin_large),
                    dimensionResource(R.dimen.margin_large),
                    dimensionResource(R.dimen.margin_large),
                    0.dp
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = stringResource(R.string.setting_dialog_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = textSizeResource(R.dimen.txt_large),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The Box overlays this icon on the centred full-width title, pinned to the end edge.
            // Tapping it only invokes onBack.
            Icon(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .height(25.dp)
                    .clickable(onClick = onBack),
                painter = painterResource(R.drawable.close),
                contentDescription = stringResource(R.string.back),
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    dimensionResource(R.dimen.margin_large),
                    dimensionResource(R.dimen.margin_xlarge),
                    dimensionResource(R.dimen.margin_large),
                    0.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // No onValueChange is passed, so SettingField renders the IP disabled and read-only.
            SettingField(
                title = stringResource(R.string.setting_device_ip_title),
                value = model.deviceIp
            )
            SettingField(
                modifier = Modifier.padding(top = dimensionResource(R.dimen.margin_large)),
                title = stringResource(R.string.setting_version_title),
                value = model.version
            )
            // Shows the edit buffer rather than storedName, so typing is visible before it is
            // applied.
            SettingField(
                modifier = Modifier.padding(top = dimensionResource(R.dimen.margin_large)),
                title = stringResource(R.string.setting_tx_device_name_title),
                value = editedName,
                onValueChange = { editedName = it },
                trailing = {
                    AvaButton(
                        text = stringResource(R.string.apply),
                        onClick = {
                            model.setDeviceName(editedName)
                            ToastHelper.show(context, context.getString(R.string.setting_applied), Toast.LENGTH_SHORT)
                        },
                        enabled = canApply,
                        modifier = Modifier
                            .padding(start = dimensionResource(R.dimen.margin_small))
                            .size(
                                width = SETTING_BUTTON_WIDTH,
                                height = dimensionResource(R.dimen.edTxt_height)
                            )
                    )
                }
            )
            RemoteControlSetting(
                modifier = Modifier.padding(top = dimensionResource(R.dimen.margin_large))
            )
        }
    }
}

// Title above a text field, with optional trailing content to its right.
// The field is read-only when no onValueChange is given.
@Composable
private fun SettingField(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    onValueChange: ((String) -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = title, color = MaterialTheme.colorScheme.onBackground, fontSize = textSizeResource(R.dimen.txt_normal))
        Row(
            modifier = Modifier.padding(top = dimensionResource(R.dimen.margin_small)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field whatever row width the trailing content leaves. A missing
            // callback becomes a no-op lambda, and enabled is set to false, so the value cannot
            // change.
            AvaTextField(
                value = value,
                onValueChange = onValueChange ?: {},
                modifier = Modifier.weight(1f),
                maxLength = DEVICE_NAME_MAX_LENGTH,
                enabled = onValueChange != null
            )
            // When trailing is null, nothing is drawn and the field fills the whole row.
            trailing?.invoke()
        }
    }
}
