/*
 * Draws one lazy-list row: the index selects a device from items, and DeviceRow receives click
 * callbacks that hand that device to the constructor's handlers.
 */
package com.melvonex.garvodex.ui.devicelist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melvonex.garvodex.models.RxDevice

class DeviceListItemContent(
    private val items: List<RxDevice>,
    private val onDeviceClick: (RxDevice) -> Unit,
    private val onFavoriteClick: (RxDevice) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val item = items[index]
        val device = item
        DeviceRow(
            device = device,
            onClick = { onDeviceClick(device) },
            onFavoriteClick = { onFavoriteClick(device) },
        )
    }
}
