/*
 * Renders a device screen from caller-supplied state: a header, an address bar, and a weighted
 * area that shows either a lazy list of devices or an empty-state placeholder. The screen holds no
 * data of its own, and every tap is passed on to a lambda; per-device callbacks capture the row's
 * device before forwarding it. Pressed feedback is built by hand, with ripples turned off. Each
 * clickable element owns a remembered MutableInteractionSource, reads its pressed state and
 * changes its alpha or fill color. Sizes come from dimension resources and the Dp constants at the
 * end of the file.
 */
package com.melvonex.garvodex.ui.devicelist

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvonex.garvodex.R
import com.melvonex.garvodex.models.RxDevice
import com.melvonex.garvodex.ui.components.textSizeResource

/**
 * Device list screen: a header with help and settings icons, the address bar,
 * and below them either the list of devices or an empty-state placeholder.
 */
@Composable
fun DeviceListScreen(
    devices: List<RxDevice>,
    isNetworkAvailable: Boolean,
    onDeviceClick: (RxDevice) -> Unit,
    onFavoriteClick: (RxDevice) -> Unit,
    onAddressClick: () -> Unit,
    onQrCodeClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onHelpClick: () -> Unit,
) {
    // The header and address bar take their natural height, and the weighted Box below them
    // receives whatever height is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        DeviceListHeader(
            onHelpClick = onHelpClick,
            onSettingsClick = onSettingsClick,
        )
        AddressBar(
            onAddressClick = onAddressClick,
            onQrCodeClick = onQrCodeClick,
        )
        // Because this box fills only the leftover height, the empty state is centered within that
        // area rather than on the whole screen.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // Devices are listed only when the network is available and the list is non-empty, so
            // going offline hides the rows even if devices still holds entries. Every other case
            // falls to EmptyState, which picks its own message.
            if (isNetworkAvailable && devices.isNotEmpty()) {
                // The list is pinned to the top and narrowed by LIST_WIDTH_FRACTION, leaving equal
                // side margins because it is centered horizontally.
                LazyColumn(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth(LIST_WIDTH_FRACTION),
                ) {
                    // The key joins name and ip, so a device named "A" at ip "B" gets the key
                    // "A@B". Keys let each row's remembered interaction source follow its device
                    // when the list changes. Keys must be unique in a LazyColumn, so two entries
                    // with the same name and ip collide.
                    items(
                        devices,
                        key = { device -> "${device.name}@${device.ip}" },
                    ) { device ->
                        DeviceRow(
                            device = device,
                            onClick = { onDeviceClick(device) },
                            onFavoriteClick = { onFavoriteClick(device) },
                        )
                    }
                }
            } else {
                // EmptyState covers both the offline case and the online case with no devices.
                EmptyState(
                    isNetworkAvailable = isNetworkAvailable,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}

/**
 * Title bar with the help icon, the title and the settings icon, followed by
 * a divider line.
 */
@Composable
private fun DeviceListHeader(
    onHelpClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    // The title bar is stacked above a one-line divider.
    Column(modifier = Modifier) {
        // A Box lets the three children overlap and align independently. The title therefore stays
        // centered across the full width whatever the icon widths are.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(HEADER_HEIGHT),
        ) {
            // The default size of HEADER_HEIGHT makes the help icon's tap area as tall as the bar.
            HeaderIconButton(
                icon = R.drawable.not_found_device,
                onClick = onHelpClick,
                modifier = Modifier.align(Alignment.CenterStart),
            )
            Text(
                text = stringResource(R.string.device_list_title),
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            HeaderIconButton(
                icon = R.drawable.setting,
                onClick = onSettingsClick,
                modifier = Modifier.align(Alignment.CenterEnd),
            )
        }
        // The divider's thickness is the height taken from the section-line dimension.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(dimensionResource(R.dimen.listView_sectionLine_width))
                .background(colorResource(R.color.garvodex_gray)),
        )
    }
}

/**
 * Clickable icon of the given [size] that turns translucent while pressed.
 * The icon is inset so that it is drawn at [HEADER_ICON_SIZE].
 */
@Composable
private fun HeaderIconButton(
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = HEADER_HEIGHT,
) {
    // The remembered source survives recomposition, so a press in progress keeps being tracked.
    val interactionSource = remember { MutableInteractionSource() }
    // Reading isPressed through delegation recomposes the image on press and release, which
    // switches its alpha.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Modifier order matters here. size sets the tap area, alpha and clickable cover that full
    // area, and the trailing padding then shrinks only the drawn icon. At the default 48dp, each
    // side is padded by (48 - 24) / 2 = 12dp, leaving a 24dp icon. A size below HEADER_ICON_SIZE
    // would give a negative padding, which padding() rejects.
    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .alpha(if (isPressed) PRESSED_ALPHA else 1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding((size - HEADER_ICON_SIZE) / 2),
    )
}

/**
 * Row with the IP icon and a rounded, clickable address field that holds the
 * hint text and the QR-code button.
 */
@Composable
private fun AddressBar(
    onAddressClick: () -> Unit,
    onQrCodeClick: () -> Unit,
) {
    // A corner radius of half the 40dp height, 20dp, gives the field fully rounded ends.
    val fieldShape = RoundedCornerShape(ADDRESS_FIELD_HEIGHT / 2)
    val fieldInteractionSource = remember { MutableInteractionSource() }
    val isFieldPressed by fieldInteractionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ADDRESS_BAR_VERTICAL_PADDING),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The IP icon is drawn at 24dp with 16dp on each side, matching the header icon metrics.
        Image(
            painter = painterResource(R.drawable.ip),
            contentDescription = null,
            modifier = Modifier
                .padding(horizontal = HEADER_ICON_PADDING)
                .size(HEADER_ICON_SIZE),
        )
        // The pressed color replaces the transparent fill of the field.
        val fieldFillColor = if (isFieldPressed) {
            colorResource(R.color.list_item_pressed_bg)
        } else {
            Color.Transparent
        }
        // The end padding is applied before the clip, so it stays outside the rounded shape.
        // weight(1f) gives the field the row width left after the IP icon. Clipping before
        // background keeps the pressed fill inside the pill, and the border is drawn on the same
        // shape.
        Row(
            modifier = Modifier
                .padding(end = HEADER_ICON_PADDING)
                .weight(1f)
                .height(ADDRESS_FIELD_HEIGHT)
                .clip(fieldShape)
                .background(fieldFillColor)
                .border(
                    width = dimensionResource(R.dimen.stroke_width),
                    color = colorResource(R.color.address_field_stroke),
                    shape = fieldShape,
                )
                .clickable(
                    interactionSource = fieldInteractionSource,
                    indication = null,
                    onClick = onAddressClick,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the hint take the free width and pushes the QR button to the end,
            // and maxLines keeps the hint on one line.
            Text(
                text = stringResource(R.string.enter_IP_Address),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = ADDRESS_FIELD_TEXT_PADDING),
                color = colorResource(R.color.address_field_hint),
                fontSize = 15.sp,
                maxLines = 1,
            )
            // Passing the field height as size makes the QR tap area as tall as the field. The
            // icon is inset by (40 - 24) / 2 = 8dp on each side.
            HeaderIconButton(
                icon = R.drawable.btn_qr_code,
                onClick = onQrCodeClick,
                modifier = Modifier.padding(end = ADDRESS_FIELD_ICON_END_PADDING),
                size = ADDRESS_FIELD_HEIGHT,
            )
        }
    }
}

/**
 * One device row: the favorite icon, followed by the device name (bold) and
 * IP address stacked vertically, with a divider line below.
 */
@Composable
internal fun DeviceRow(
    device: RxDevice,
    onClick: () -> Unit,
    onFavoriteClick: () -> Unit,
) {
    // The name and the IP share this single theme color.
    val favoriteColor = MaterialTheme.colorScheme.onBackground
    val itemInteractionSource = remember { MutableInteractionSource() }
    val isItemPressed by itemInteractionSource.collectIsPressedAsState()
    // This shape clips the row so the pressed fill gets rounded corners.
    val itemShape = RoundedCornerShape(dimensionResource(R.dimen.list_item_corner_radius))
    Column(modifier = Modifier.fillMaxWidth()) {
        val itemFillColor = if (isItemPressed) {
            colorResource(R.color.list_item_pressed_bg)
        } else {
            Color.Transparent
        }
        // The outer inset padding comes before the clip, so the pressed highlight stops short of
        // the row edges. The inner vertical padding comes after clickable, so it lies inside the
        // highlighted, tappable area.
        Row(
            modifier = Modifier
                .padding(
                    horizontal = dimensionResource(R.dimen.list_item_inset_horizontal),
                    vertical = dimensionResource(R.dimen.list_item_inset_vertical),
                )
                .fillMaxWidth()
                .clip(itemShape)
                .background(itemFillColor)
                .clickable(
                    interactionSource = itemInteractionSource,
                    indication = null,
                    onClick = onClick,
                )
                .padding(vertical = dimensionResource(R.dimen.padding_small)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isFavorite picks the icon. Its own clickable sits inside the row, so taps on the
            // icon call onFavoriteClick, while taps elsewhere in the row call onClick.
            Image(
                painter = painterResource(
                    if (device.isFavorite) {
                        R.drawable.rx_list_favorite_icon
                    } else {
                        R.drawable.rx_list_normal_icon
                    },
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onFavoriteClick,
                    ),
            )
            // The bold name is stacked above the IP, and each line has 5dp of top spacing.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = device.name,
                    modifier = Modifier.padding(top = 5.dp),
                    color = favoriteColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = device.ip,
                    modifier = Modifier.padding(top = 5.dp),
                    color = favoriteColor,
                    fontSize = 15.sp,
                )
            }
        }
        // Divider under each item.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(dimensionResource(R.dimen.listView_sectionLine_width))
                .background(colorResource(R.color.garvodex_gray)),
        )
    }
}

/**
 * Placeholder shown when there are no devices to list or the network is
 * unavailable: an icon over a centered hint text.
 */
@Composable
private fun EmptyState(
    isNetworkAvailable: Boolean,
    modifier: Modifier = Modifier,
) {
    // The text size is resolved once so fontSize and lineHeight scale from the same value.
    val hintTextSize = textSizeResource(R.dimen.txt_small)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = dimensionResource(R.dimen.margin_xlarge)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and the text follow the same flag. When the network is available they show the
        // no-devices variant; otherwise they show the disconnected variant.
        Image(
            painter = painterResource(
                if (isNetworkAvailable) {
                    R.drawable.dev_not_found
                } else {
                    R.drawable.network_disconnected
                },
            ),
            contentDescription = null,
        )
        // lineHeight is the text size times EMPTY_STATE_LINE_HEIGHT. For example, a 14sp size
        // gives 14 × 1.55 = 21.7sp between lines of wrapped hint text.
        Text(
            text = stringResource(
                if (isNetworkAvailable) {
                    R.string.device_not_found_hint
                } else {
                    R.string.network_disconnected_hint
                },
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = dimensionResource(R.dimen.margin_large)),
            color = colorResource(R.color.empty_state_txt),
            fontSize = hintTextSize,
            textAlign = TextAlign.Center,
            lineHeight = hintTextSize * EMPTY_STATE_LINE_HEIGHT,
        )
    }
}

/** Fraction of the available width the device list occupies. */
private const val LIST_WIDTH_FRACTION = 0.9119119f

/**
 * The bar height is also the default tap-area size for HeaderIconButton.
 */
private val HEADER_HEIGHT: Dp = 48.dp
/**
 * This is the drawn icon size; every HeaderIconButton insets its image to reach it.
 */
private val HEADER_ICON_SIZE: Dp = 24.dp
/**
 * This horizontal spacing is used around the IP icon and after the address field.
 */
private val HEADER_ICON_PADDING: Dp = 16.dp

private val ADDRESS_BAR_VERTICAL_PADDING: Dp = 12.dp
/**
 * The field height sets both the pill's corner radius (half of it) and the QR button's tap-area
 * size.
 */
private val ADDRESS_FIELD_HEIGHT: Dp = 40.dp

/**
 * This is the start inset of the hint text inside the address field.
 */
private val ADDRESS_FIELD_TEXT_PADDING: Dp = 16.dp
private val ADDRESS_FIELD_ICON_END_PADDING: Dp = 6.dp

/**
 * This is the alpha applied to a HeaderIconButton while it is pressed.
 */
private const val PRESSED_ALPHA = 0.5f

/**
 * This multiplier on the hint text size sets the empty-state line height.
 */
private const val EMPTY_STATE_LINE_HEIGHT = 1.55f
