/*
 * Builds the three login dialogs of the device list: numeric login code entry, IP address entry
 * and a login-failure warning, all made from the shared Ava dialog, card, field and button
 * components. Both entry dialogs keep their text in rememberSaveable state and filter keystrokes
 * through AvaTextField's allowedCharacters. When the button is pressed, they pass the text to
 * onConfirm. The button turns Orange when the input looks complete but is never disabled.
 * rememberAutoFocus gives each entry field focus and raises the keyboard when the dialog first
 * appears. The warning dialog turns a numeric error code into a message through loginErrorMessage.
 */
package com.melvonex.garvodex.ui.devicelist

import android.util.Patterns
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvonex.garvodex.R
import com.melvonex.garvodex.ui.components.AvaButton
import com.melvonex.garvodex.ui.components.AvaButtonColor
import com.melvonex.garvodex.ui.components.AvaDialog
import com.melvonex.garvodex.ui.components.AvaDialogCard
import com.melvonex.garvodex.ui.components.AvaTextField
import com.melvonex.garvodex.ui.components.textSizeResource

/**
 * Scrim opacity for the failure warning: black at 40% alpha behind the card, unlike the gray color
 * resource used behind the two entry dialogs.
 */
private const val WARNING_SCRIM_ALPHA = 0.4f

/** Login code entry; only digits are accepted, up to loginCode_maxLength. */
@Composable
fun LoginCodeDialog(
    deviceName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val maxLength = integerResource(R.integer.loginCode_maxLength)
    val textSize = textSizeResource(R.dimen.txt_dialog_content)
    val margin = dimensionResource(R.dimen.margin_xlarge)
    // rememberSaveable keeps the typed code across configuration changes such as rotation. It
    // starts empty, so pressing OK at once sends "" to onConfirm.
    var code by rememberSaveable { mutableStateOf("") }
    // The requester is created here and passed to AvaTextField below; the effect inside
    // rememberAutoFocus asks for focus after this composition is applied.
    val focusRequester = rememberAutoFocus()

    AvaDialog(
        onDismissRequest = onDismiss,
        scrimColor = colorResource(R.color.dialog_translucent_gray),
        false
    ) {
        AvaDialogCard(
            title = deviceName,
            dimensionResource(R.dimen.login_dialog_width),
            onClose = onDismiss
        ) {
            Spacer(modifier = Modifier.height(30.dp))
            Text(
                text = stringResource(R.string.please_enter_the_login_code),
                color = colorResource(R.color.dialog_content_txt),
                fontSize = textSize,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Char::isDigit tests the Unicode digit category, so digits from non-Latin scripts
            // also pass the filter, not only 0-9.
            AvaTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.padding(horizontal = margin),
                hint = stringResource(R.string.enter_the_login_code),
                textSize = textSize,
                keyboardType = KeyboardType.Number,
                maxLength = maxLength,
                allowedCharacters = Char::isDigit,
                focusRequester = focusRequester
            )
            Spacer(modifier = Modifier.height(20.dp))
            // OK is always clickable: a partial code is still sent to onConfirm, and only the
            // color signals completeness.
            AvaButton(
                text = stringResource(R.string.ok),
                onClick = { onConfirm(code) },
                modifier = Modifier
                    .padding(horizontal = margin)
                    .fillMaxWidth()
                    .height(dimensionResource(R.dimen.login_btn_height)),
                color = if (code.length >= maxLength) AvaButtonColor.Orange else AvaButtonColor.Blue,
                Color.White
            )
            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

/** Login by IP address; accepts `[0-9.]` and highlights OK when the trimmed input matches IP_ADDRESS. */
@Composable
fun LoginByAddressDialog(
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val ipMaxLength = integerResource(R.integer.ip_maxLength)
    val textSize = textSizeResource(R.dimen.txt_dialog_content)
    val margin = dimensionResource(R.dimen.margin_xlarge)
    val edgeGap = dimensionResource(R.dimen.login_ip_gap_edge)
    val labelGap = dimensionResource(R.dimen.login_ip_gap_label)
    val fieldGap = dimensionResource(R.dimen.login_ip_gap_field)
    var address by rememberSaveable { mutableStateOf("") }
    val focusRequester = rememberAutoFocus()
    val addressValid = Patterns.IP_ADDRESS.matcher(address.trim()).matches()

    AvaDialog(
        onDismissRequest = onDismiss,
        scrimColor = colorResource(R.color.dialog_translucent_gray),
        false,
        contentPadding = PaddingValues(vertical = dimensionResource(R.dimen.margin_large))
    ) {
        AvaDialogCard(
            title = stringResource(R.string.search_ip),
            dimensionResource(R.dimen.login_dialog_width),
            modifier = Modifier.verticalScroll(rememberScrollState()),
            titleTextSize = 15.sp,
            titleVerticalPadding = dimensionResource(R.dimen.padding_normal),
            onClose = onDismiss
        ) {
            Spacer(modifier = Modifier.height(edgeGap))
            DialogLabel(R.string.please_enter_the_IP)
            Spacer(modifier = Modifier.height(labelGap))
            AvaTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.padding(horizontal = margin),
                hint = stringResource(R.string.enter_IP_Address),
                textSize = textSize,
                keyboardType = KeyboardType.Decimal,
                maxLength = ipMaxLength,
                allowedCharacters = { it.isDigit() || it == '.' },
                focusRequester = focusRequester
            )
            Spacer(modifier = Modifier.height(fieldGap))
            AvaButton(
                text = stringResource(R.string.connect),
                onClick = { onConfirm(address.trim()) },
                modifier = Modifier
                    .padding(horizontal = margin)
                    .fillMaxWidth()
                    .height(dimensionResource(R.dimen.login_btn_height)),
                color = if (addressValid) AvaButtonColor.Orange else AvaButtonColor.Blue
            )
            Spacer(modifier = Modifier.height(edgeGap))
        }
    }
}

/** Login failure warning with a single OK button; the message is chosen by [loginErrorMessage]. */
@Composable
fun LoginFailedDialog(
    errorCode: Int,
    onDismiss: () -> Unit
) {
    val margin = dimensionResource(R.dimen.margin_xlarge)
    AvaDialog(
        onDismissRequest = onDismiss,
        scrimColor = Color.Black.copy(alpha = WARNING_SCRIM_ALPHA),
        true
    ) {
        AvaDialogCard(
            title = stringResource(R.string.warning),
            dimensionResource(R.dimen.dialog_width)
        ) {
            Text(
                text = stringResource(loginErrorMessage(errorCode)),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = textSizeResource(R.dimen.txt_normal),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = dimensionResource(R.dimen.margin_large),
                        top = dimensionResource(R.dimen.margin_xlarge),
                        end = dimensionResource(R.dimen.margin_large)
                    )
            )
            Spacer(modifier = Modifier.height(20.dp))
            AvaButton(
                text = stringResource(R.string.ok),
                onClick = onDismiss,
                modifier = Modifier
                    .padding(horizontal = margin)
                    .fillMaxWidth()
                    .height(dimensionResource(R.dimen.login_btn_height))
            )
            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

/** Maps a login error code to its warning string resource; unknown codes get the default warning. */
fun loginErrorMessage(errorCode: Int): Int = when (errorCode) {
    // Codes 1–8, 11, 12 and 15 have their own messages. Codes 9, 10, 13, 14, zero, negatives and
    // anything above 15 fall to the default warning. For example, 4 gives the
    // authentication-failed text and 9 gives the default.
    1 ->
        R.string.kpmserrormessage_featurenotsupport_warning
    2 ->
        R.string.kpmserrormessage_peerunreachable_warning
    3 ->
        R.string.kpmserrormessage_peernotaccept_warning
    4 ->
        R.string.kpmserrormessage_authenticationfailed_warning
    5 ->
        R.string.kpmserrormessage_command_handlernotfound_warning
    6 ->
        R.string.kpmserrormessage_command_parseerror_warning
    7 ->
        R.string.kpmserrormessage_other_error_warning
    8 ->
        R.string.kpmserrormessage_peernotaccept_maxclient_warning
    11 ->
        R.string.kpmserrormessage_peernotaccept_joinerexist_warning
    12 ->
        R.string.kpmserrormessage_peernotaccept_notcompatible_warning
    15 ->
        R.string.kpmserrormessage_peernotaccept_notallow_warning
    else -> R.string.kpmserrormessage_default_warning
}

/** Centered dialog body label. */
@Composable
private fun DialogLabel(textRes: Int) {
    // Same color, size and centering as the prompt written inline in LoginCodeDialog; only
    // LoginByAddressDialog uses this helper.
    Text(
        text = stringResource(textRes),
        color = colorResource(R.color.dialog_content_txt),
        fontSize = textSizeResource(R.dimen.txt_dialog_content),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

/** Remembers a FocusRequester that takes focus, and shows the soft keyboard, once on first composition. */
@Composable
private fun rememberAutoFocus(): FocusRequester {
    // remember keeps a single requester for the caller's lifetime, so the field receives the same
    // instance on every recomposition.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on Unit, the effect runs once when the dialog enters composition, not on
    // recomposition. Closing and reopening the dialog runs it again.
    LaunchedEffect(Unit) {
        // Compose throws IllegalStateException if this requester is not attached through a
        // focusRequester modifier when the effect runs, which is why each dialog passes it to its
        // text field.
        focusRequester.requestFocus()
        // LocalSoftwareKeyboardController can be null, so the safe call skips showing the keyboard
        // rather than failing.
        keyboardController?.show()
    }
    return focusRequester
}
